/*
 * Supports the edit form of a credit control scheme bill by keeping field visibility and required
 * flags in step with chosen values, filling operation display names in the source-bill entry, and
 * limiting F7 pickers so a value already in an entry cannot be picked again. The load, new, copy
 * and bind events re-run the same helpers that propertyChanged runs on edits. Once archives or
 * archive applications reference the saved scheme, edits to key fields are reverted by
 * isFieldValueChangeCheck, which uses the page-cache flag "stopChange" to make propertyChanged
 * ignore its own revert. On submit, entry rows with no bill strategy are deleted.
 */
package kd.scmc.ccm.formplugin.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.MetadataUtils;

public class CreditSchemeEdit extends AbstractBillPlugIn {
	@Override
	public void registerListener(EventObject e) {
		// The F7 listeners are added here, but their filters are built when the picker opens, so
		// they see the entry rows as they are at that moment.
		super.registerListener(e);
		// 控制业务操作单据F7的过滤
		billStrategyFilter();
		// 控制特殊组织F7的过滤
		orgFilter();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if ("submit".equals(key)) {
			// Runs before the submit operation proceeds, so rows with an empty bill strategy are
			// removed from the model before the bill is submitted.
			setEntryByBillStrategyIsNull();
		}
	}
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Operation names are recomputed for every loaded entry row from each row's bill strategy.
		int rowCount = this.getModel().getEntryRowCount("entry"); 
		for (int i = 0; i < rowCount; i++) {
			setEntityOpNames(i);
		}
		// Filling the names uses setValue, so the changed flag is cleared to keep a just-loaded
		// bill from counting as modified.
		this.getModel().setDataChanged(false);
		// 控制有效期字段的开始日期必填
		setMustInputOfYearBegindate();
		// 组织范围为特定组织时控制组织字段必填
		setMustInputOfEntryOrg();
		// 设置默认额度或默认天数的可见与否
		setVisableOfDefaultQuota();
		// 根据币种隔离控制汇率表的显隐
		setVisibilityByExrateTable();
		setVisableOfDimension();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 控制有效期字段的开始日期必填
		setMustInputOfYearBegindate();
		// 组织范围为特定组织时控制组织字段必填
		setMustInputOfEntryOrg();
		// 设置默认额度或默认天数的可见与否
		setVisableOfDefaultQuota();
		// Clears the org field of the first org entry row.
		getModel().setValue("org", null, 0);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// isFieldValueChangeCheck sets this flag to "true" while it writes the old value back;
		// returning here keeps that revert from running the checks and side effects again.
		String stopChange = this.getPageCache().get("stopChange");
		if ("true".equals(stopChange)) {
			return;
		}
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is read; for entry fields its row index is used below.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		if ("singlecurcontrol".equals(key)) {
			// A true result means the change was rejected and already reverted, so the follow-up
			// steps run only for accepted changes.
			boolean isChange = this.isFieldValueChangeCheck(oldValue, key, ResManager.loadKDString("币种隔离",
					"CreditSchemeEdit_7", "scmc-ccm-formplugin", new Object[0]));
			if (!isChange) {
				// 根据币种隔离控制汇率表的显隐
				this.setVisibilityByExrateTable();

				// When single-currency control is on the exchange rate table is hidden and not
				// required, so any value it held is cleared.
				boolean singleCurcontrol = (boolean) this.getModel().getValue("singlecurcontrol");
				if (singleCurcontrol) {
					this.getModel().setValue("exratetable", null);
				}
			}
		} else if ("billstrategy".equals(key)) {
			int rowIndex = changeSet[0].getRowIndex();
			this.setEntityOpNames(rowIndex);
		} else if ("orgscope".equals(key)) {
			boolean isChange = this.isFieldValueChangeCheck(oldValue, key, ResManager.loadKDString("控制组织范围",
					"CreditSchemeEdit_8", "scmc-ccm-formplugin", new Object[0]));
			if (!isChange) {
				// String.valueOf turns a null scope into "null", which matches neither scope
				// value.
				String orgScope = String.valueOf(this.getModel().getValue("orgscope"));

				// 组织范围为特定组织时控制组织字段必填
				setMustInputOfEntryOrg();
				// A global scope needs no specific organisations, so all org entry rows are
				// removed.
				if ("GLOBAL".equals(orgScope)) {
					getModel().deleteEntryData("orgentry");
				}
			}
		} else if ("checktype".equals(key)) {
			boolean isChange = this.isFieldValueChangeCheck(oldValue, key, ResManager.loadKDString("信用控制形式",
					"CreditSchemeEdit_9", "scmc-ccm-formplugin", new Object[0]));
			if (!isChange) {
				// 信用控制形式切换，删除来源单据条目数据
				this.getModel().deleteEntryData("entry");
				this.getModel().createNewEntryRow("entry");
				// 设置默认额度或默认天数的可见与否
				setVisableOfDefaultQuota();
				// 清空默认额度或天数
				this.getModel().setValue("defaultquota", BigDecimal.ZERO);
				this.getModel().setValue("defaultdays", 0);
				getModel().setValue("autocreatearchive", false);
			}
		} else if ("validity".equals(key)) {
			boolean isChange = this.isFieldValueChangeCheck(oldValue, key,
					ResManager.loadKDString("有效期", "CreditSchemeEdit_10", "scmc-ccm-formplugin", new Object[0]));
			if (!isChange) {
				// 控制有效期字段的开始日期必填
				this.setMustInputOfYearBegindate();
				// 若选择有效期限为固定期限，则带出当年的年初和年底日期
				if ("YEAR".equals(String.valueOf(newValue))) {
					// The begin date is the first day of the current year and the end date is one
					// year after it, computed by getYearsLaterDate.
					Date defaultBeginDate = DateUtils.getYearFirst(DateUtils.getDateYear(new Date()));
					this.getModel().setValue("yearbegindate", defaultBeginDate);
					this.getModel().setValue("yearenddate", DateUtils.getYearsLaterDate(defaultBeginDate, 1));
				} else {
					this.getModel().setValue("yearbegindate", null);
					this.getModel().setValue("yearenddate", null);
				}
			}
		} else if ("yearbegindate".equals(key)) {
			// Clearing the begin date leaves the end date as it was.
			if (!ObjectUtils.isEmpty(newValue)) {
				this.getModel().setValue("yearenddate", DateUtils.getYearsLaterDate((Date) newValue, 1));
			}
		} else if ("autocreatearchive".equals(key)) {
			 setVisableOfDefaultQuota();
			 // Turning auto-create off resets both defaults to zero.
			 if (!(boolean)newValue) {
				this.getModel().setValue("defaultquota", BigDecimal.ZERO);
				this.getModel().setValue("defaultdays", 0);
			}
		}else if ("currency".equals(key)) {
			
			 // The result is not needed: the only effect wanted is the revert and tip when the
			 // scheme is in use.
			 this.isFieldValueChangeCheck(oldValue, key, ResManager.loadKDString("币种",
						"CreditSchemeEdit_11", "scmc-ccm-formplugin", new Object[0]));
		} 

		else if ("dimension".equals(key)) {
			
			 this.isFieldValueChangeCheck(oldValue, key, ResManager.loadKDString("信用控制维度",
						"CreditSchemeEdit_12", "scmc-ccm-formplugin", new Object[0]));
			
			 // Runs after any revert, so it reads whichever dimension the model holds.
			 setVisableOfDimension();
		} 

	}
	
	@Override 
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);   
		int rowCount = this.getModel().getEntryRowCount("entry");
		for (int i = 0; i < rowCount; i++) {
			setEntityOpNames(i);
		}
		// 控制有效期字段的开始日期必填
		setMustInputOfYearBegindate();
		// 设置默认额度或默认天数的可见与否
		setVisableOfDefaultQuota();
		// 根据控制维度设置自动建档等字段的显隐
		setVisableOfDimension();
	}
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		// The new row is taken to be the last one, and its org is cleared.
		if ("orgentry".equals(entryName)) {
			int rowCount = getModel().getEntryRowCount("orgentry");
			this.getModel().setValue("org", null, rowCount - 1);
		}
	}
	/**
	 * 设置校验、减项、加项业务操作的显示名称
	 * 
	 * @param rowIndex 分录行号
	 */
	private void setEntityOpNames(int rowIndex) {
		// Rows without a bill strategy get all three names blanked.
		DynamicObject billStrategy = (DynamicObject) this.getModel().getValue("billstrategy", rowIndex);

		if (billStrategy == null) {
			this.getModel().setValue("checkopname", "", rowIndex);
			this.getModel().setValue("reduceopname", "", rowIndex);
			this.getModel().setValue("increaseopname", "", rowIndex);
			return;
		}

		// The entity id is the key passed to the metadata lookup of operation names.
		String entityKey = billStrategy.getString("entity.id");

		String checkOpDisplayName = this.getOpDisplayName(entityKey, billStrategy.getString("checkops"));

		this.getModel().setValue("checkopname", checkOpDisplayName, rowIndex);

		String reduceOpDisplayName = this.getOpDisplayName(entityKey, billStrategy.getString("reduceops"));

		this.getModel().setValue("reduceopname", reduceOpDisplayName, rowIndex);

		String increaseOpDisplayName = this.getOpDisplayName(entityKey, billStrategy.getString("increaseops"));

		this.getModel().setValue("increaseopname", increaseOpDisplayName, rowIndex);
	}

	private String getOpDisplayName(String entityKey, String ops) {
		List<String> displayOpNames = new LinkedList<>();

		// ops is a comma-separated list of operation keys; empty pieces are skipped, so "a,,b"
		// yields two names, joined as "A  B" with two spaces.
		String[] splitedOps = ops.split(",");

		for (String op : splitedOps) {
			if (StringUtils.isEmpty(op)) {
				continue;
			}
			String opDisplayName = MetadataUtils.getOpDisplayName(entityKey, op);
			displayOpNames.add(opDisplayName);
		}
		return String.join("  ", displayOpNames);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 根据币种隔离控制汇率表的显隐
		this.setVisibilityByExrateTable();
	}

	/**
	 * 控制业务操作单据反复选择
	 */
	private void billStrategyFilter() {
		BasedataEdit billStrategyF7 = (BasedataEdit) this.getView().getControl("billstrategy");

		IDataModel model = this.getModel();
		billStrategyF7.addBeforeF7SelectListener(beforeF7SelectListener -> {
			DynamicObject checktype = (DynamicObject) model.getValue("checktype");

			long checkTypeId = 0L;
			// With no check type chosen, a fixed check type id is written into the model and used
			// in the filter, so opening the picker also fills the check type.
			if (ObjectUtils.isEmpty(checktype)) {
				// 未选择信用控制形式时，给出默认的值
				model.setValue("checktype", 854840942480333824L);
				checkTypeId = 854840942480333824L;
			} else {
				checkTypeId = checktype.getLong("id");
			}

			// The picker lists only strategies of the current check type that no entry row already
			// uses.
			QFilter filter = new QFilter("checktype", "=", checkTypeId);

			List<Long> fieldValueIds = this.getViewFieldValueIds("entry", "billstrategy");

			filter.and(new QFilter("id", "not in", fieldValueIds));

			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectListener.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		});
	}

	/**
	 * 控制特殊组织F7的过滤
	 */
	private void orgFilter() {
		BasedataEdit orgF7 = (BasedataEdit) this.getView().getControl("org");
		orgF7.addBeforeF7SelectListener(beforeF7SelectListener -> {
			// Excludes organisations already present in any org entry row.
			List<Long> fieldValueIds = this.getViewFieldValueIds("orgentry", "org");

			QFilter filter = new QFilter("id", "not in", fieldValueIds);

			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectListener.getFormShowParameter();
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		});
	}

	/**
	 * 根据币种隔离控制汇率表的显隐及必填
	 */
	private void setVisibilityByExrateTable() {
		// The cast unboxes the flag, so the field must hold a boolean.
		boolean singleCurcontrol = (boolean) this.getModel().getValue("singlecurcontrol");
		BasedataEdit exrateTable = (BasedataEdit) getView().getControl("exratetable");
		if (singleCurcontrol) {
			exrateTable.setMustInput(false);
			getView().setVisible(Boolean.FALSE, "exratetable");
		} else {
			exrateTable.setMustInput(true);
			getView().setVisible(Boolean.TRUE, "exratetable");
		}
	}

	/**
	 * 控制有效期字段的开始日期必填
	 */
	private void setMustInputOfYearBegindate() {
		DateEdit control = (DateEdit) this.getControl("yearbegindate");
		String validity = (String) this.getModel().getValue("validity");
		// The begin date is required only for the "YEAR" validity.
		if ("YEAR".equals(validity)) {
			control.setMustInput(true);
		} else {
			control.setMustInput(false);
		}
	}

	/**
	 * 组织范围为特定组织时控制组织字段必填
	 */
	private void setMustInputOfEntryOrg() {
		String orgScope = (String) this.getModel().getValue("orgscope");
		BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
		// Scope values other than these two leave the required flag unchanged.
		if ("SINGLE".equals(orgScope)) {
			orgControl.setMustInput(true);
		} else if ("GLOBAL".equals(orgScope)) {
			orgControl.setMustInput(false);
		}
	}

	/**
	 * 设置默认额度或默认天数的可见与否
	 */
	private void setVisableOfDefaultQuota() {
		// Both fields stay hidden unless auto-create is on and a check type is chosen; "KZFW001"
		// shows the quota, "KZFW002" the days, and any other number leaves visibility unchanged.
		boolean isCreate = (boolean) this.getModel().getValue("autocreatearchive");
		DynamicObject checkType = (DynamicObject) this.getModel().getValue("checktype");
		if (isCreate && !ObjectUtils.isEmpty(checkType)) {
			if ("KZFW001".equals(checkType.getString("number"))) {
				getView().setVisible(Boolean.TRUE, "defaultquota");
				getView().setVisible(Boolean.FALSE, "defaultdays");
			} else if ("KZFW002".equals(checkType.getString("number"))) {
				getView().setVisible(Boolean.FALSE, "defaultquota");
				getView().setVisible(Boolean.TRUE, "defaultdays");
			}
		} else {

			getView().setVisible(Boolean.FALSE, "defaultquota", "defaultdays");
		}
	}

	/**
	 * 检验字段是否允许修改：方案已被档案或档案申请单使用时不允许修改，并还原旧值
	 */
	private boolean isFieldValueChangeCheck(Object oldValue, String fieldName, String message) {
		Object pkValue = this.getModel().getDataEntity().getPkValue();

		// 新建单据不需要判断是否存在使用
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			return false;
		}
		// Any archive or archive application whose scheme is this bill's primary key blocks the
		// change.
		boolean isExistsArchive = QueryServiceHelper.exists("ccm_archive",
				new QFilter[] { new QFilter("scheme", "=", pkValue) });
		boolean isExistsArchiveApply = QueryServiceHelper.exists("ccm_archive_apply",
				new QFilter[] { new QFilter("scheme", "=", pkValue) });

		if (isExistsArchive || isExistsArchiveApply) {
			String tipMessage = ResManager.loadKDString("后台档案或档案申请单中存在使用该信控方案的数据，不允许修改%s。", "CreditSchemeEdit_13",
					"scmc-ccm-formplugin", new Object[0]);

			this.getView().showTipNotification(String.format(tipMessage, message));
			// The flag is "true" only during the revert setValue, so propertyChanged skips that
			// call; it is set back to "false" so later edits are checked again.
			this.getPageCache().put("stopChange", "true");
			this.getModel().setValue(fieldName, oldValue);

			this.getPageCache().put("stopChange", "false");
			// Refreshes the control so it shows the restored value.
			this.getView().updateView(fieldName);
			return true;
		}
		return false;
	}

	/**
	 * 获取分录中指定F7字段已选的所有值的id
	 * 
	 * @param entryName 分录标识
	 * @param fieldName F7字段的标识
	 * @return 已选值的id列表
	 */
	private List<Long> getViewFieldValueIds(String entryName, String fieldName) {
		// Ids come in row order; empty fields are skipped and duplicates are kept.
		List<Long> fieldValueIds = new LinkedList<>();

		int rowCount = this.getModel().getEntryRowCount(entryName);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject fieldValue = (DynamicObject) this.getModel().getValue(fieldName, i);
			if (fieldValue != null) {
				fieldValueIds.add(fieldValue.getLong("id"));
			}
		}
		return fieldValueIds;
	}

	/**
	 * 提交时，删除单据策略为空的分录行
	 */
	private void setEntryByBillStrategyIsNull() {
		int rowCount = this.getModel().getEntryRowCount("entry");
		// Indexes are gathered first and deleted in one call, so removing a row cannot shift the
		// indexes still being read.
		List<Integer> deleteEntryRows = new ArrayList<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject billstrategy = (DynamicObject) this.getModel().getValue("billstrategy", i);
			if (ObjectUtils.isEmpty(billstrategy)) {
				deleteEntryRows.add(i);
			}
		}
		if (!ObjectUtils.isEmpty(deleteEntryRows)) {
			this.getModel().deleteEntryRows("entry", deleteEntryRows.stream().mapToInt(Integer::intValue).toArray());
		}
	}


	/**
	 * 根据控制维度设置自动建档，默认额度、默认天数的可见控制
	 */
	private void setVisableOfDimension() {
		DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension");
		// With no dimension chosen nothing changes here.
		if (!ObjectUtils.isEmpty(dimension)) {
			DynamicObjectCollection entry = dimension.getDynamicObjectCollection("entry");
			getView().setVisible(Boolean.TRUE, "autocreatearchive");

			// 判断该维度是否关联《客户统一编码》类型的角色
			Set<Long> roleIDSet = new HashSet<>(16);
			// Only positive role ids from the dimension's entry are kept; null or zero roles are
			// ignored.
			for (DynamicObject row : entry) {
				Long roleID = row.getLong("role.id");
				if (roleID != null && roleID > 0) {
					roleIDSet.add(roleID);
				}
			}
			
			// 如关联《客户统一编码》类型的角色，则隐藏自动建档，默认额度、默认天数字段
			boolean isContainsCusUnicodeRole = QueryServiceHelper.exists("ccm_role", new QFilter[] { new QFilter("id", "in", roleIDSet.toArray()), new QFilter("basedata.id", "=", "ccm_cusunicode") });
			if (isContainsCusUnicodeRole) {
				// Values are reset before hiding so the hidden fields do not keep an auto-create
				// setting or defaults.
				getModel().setValue("autocreatearchive", false);
				getModel().setValue("defaultquota", BigDecimal.ZERO);
				getModel().setValue("defaultdays", 0);
				getView().setVisible(Boolean.FALSE, "autocreatearchive", "defaultquota", "defaultdays");
			}
		}
	}
}
