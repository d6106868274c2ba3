/*
 * Recalculates credit archives for a chosen credit scheme, shows the results in the "entry" grid
 * and later confirms them. The user picks a scheme, whose F7 list is filtered by check type and
 * permitted organizations. The user also picks a dimension range mode and, unless the mode is
 * "ALL", values in the multi-basedata filter fields whose names end in "_s". A successful
 * "recalculate" operation turns these into DimensionValue lists for
 * CreditServiceFacade.recalculateNew, and "confirm" passes the stored "recrecordid" to
 * recalculateConfirm. State between events lives in "recrecordid" and the page cache: old values,
 * the dimension id and the serialized archives. Prompts are asynchronous, so the methods that open
 * them cache any old value to restore, and confirmCallBack resumes the work by callback id.
 */
package kd.scmc.ccm.formplugin.recalculatenew;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.helper.PermissionHelper;
import kd.scmc.ccm.common.util.CommonUtils;

public class RecalculateNewEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,HyperLinkClickListener{

	/**
	 * Service entry used by recalculate() for recalculateNew and by confirm() for
	 * recalculateConfirm.
	 */
	private CreditServiceFacade serviceFacade = new CreditServiceFacade();
	/**
	 * Loads the CreditScheme for the selected scheme id before recalculating or confirming.
	 */
	private SchemeReader schemeReader = new SchemeReader();
	private static final String TOOLBARAP = "toolbarap";
	/**
	 * Page cache key for the previous scheme id, saved as a string when a scheme change needs
	 * confirmation and read back to restore it on No.
	 */
	private static final String CACHE_SCHEME="cache_scheme";
	/**
	 * Page cache key for the previous dimension range mode, restored when the user declines the
	 * mode change.
	 */
	private static final String CACHE_DIMENSIONRMODE="cache_dimensionrmode";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Shows or hides the filter and role fields for the dimension and mode that the new data
		// starts with; with no dimension, every filter and role field is hidden.
		setDimensionControlsVisibility();
	}	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The scheme F7 gets this plugin as its listener so beforeF7Select can filter the scheme
		// list; the toolbar and grid listeners feed beforeItemClick and hyperLinkClick.
		BasedataEdit schemeF7 = (BasedataEdit)this.getView().getControl("scheme");
		schemeF7.addBeforeF7SelectListener(this);
		this.addItemClickListeners(new String[]{TOOLBARAP});
		 EntryGrid control = (EntryGrid)this.getControl("entry");
	     control.addHyperClickListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Collected once per event because the role branch below compares the changed property
		// name against every "_s" multi-basedata filter field.
		List<String> roleFilterKeys=getAllFilterControlKeys();
		for (int i = 0; i < valueSet.length; i++) {
			// Only changes that CommonUtils.isRealChanged accepts are handled, so a change to the
			// same value opens no prompt and clears nothing.
			if (CommonUtils.isRealChanged(valueSet[i])) {
				ChangeData changeData = valueSet[i];
				Object oldValue = changeData.getOldValue();
				
				if ("scheme".equalsIgnoreCase(name)) {
					changeScheme(oldValue);
				} else if ("dimensionrangemode".equalsIgnoreCase(name)) {
					changeDimensionMode(oldValue);
				} else if ("dimension".equalsIgnoreCase(name)) {
					// The dimension id is cached for getEntityType and hyperLinkClick; removing it
					// when the dimension is cleared makes getEntityType keep the original entity
					// type.
					DynamicObject dimension=(DynamicObject)this.getModel().getValue("dimension");
					if(dimension==null) {
						this.getPageCache().remove("dimensionid");
					}else {
						this.getPageCache().put("dimensionid",dimension.getString("id"));
					}
					setDimensionControlsVisibility();
					// Role values chosen for the previous dimension are cleared because the filter
					// fields now stand for other roles.
					clearDimensionRoleValue();
				}else if(roleFilterKeys.contains(name)) {
					changeRoles(oldValue,name);
				}
			}
		}
		
	}
	/**
	 *切换“ 信控方案 ”值后： 
	 *如果明细中已经存在计算结果，则询问用户是否确认切换；用户确认，则清除计算结果，重新初始化后续相关参数；用户取消，则恢复原先的值； 
	 */
	private void changeScheme(Object oldValue) {
		DynamicObject scheme_old=(DynamicObject)oldValue;		
		if(this.getModel().getEntryRowCount("entry")>0) {		
			// The answer arrives later in confirmCallBack under "changeScheme", so the old scheme
			// id is cached here for the No branch to restore, and nothing is reset yet.
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeScheme", this);
			this.getView().showConfirm(ResManager.loadKDString("切换“信控方案”将清除重算信息，是否切换？",
					"RecalculateNewEditPlugin_0", "scmc-ccm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
			this.getView().getPageCache().put(CACHE_SCHEME, scheme_old==null?null:scheme_old.getPkValue().toString());
			return;		
		}else {
			// With an empty grid there is no result to lose, so the dependent fields are reset at
			// once.
			resetRecalParam("scheme");
		}
	}
	/**
	 *切换“ 维度范围 ”值后： 
	 *如果明细中已经存在计算结果，则询问用户是否确认切换；用户确认，则清除计算结果，重新初始化后续相关参数；用户取消，则恢复原先的值； 
	 */
	private void changeDimensionMode(Object oldValue) {
		String dimensionMode_old=(String)oldValue;
		if(this.getModel().getEntryRowCount("entry")>0) {		
			// Same flow as changeScheme, with "changeDimensionRMode" as the callback id and the
			// old mode cached under CACHE_DIMENSIONRMODE.
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeDimensionRMode", this);
			this.getView().showConfirm(ResManager.loadKDString("切换“维度范围”将清除重算信息，是否切换？",
					"RecalculateNewEditPlugin_1", "scmc-ccm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
			this.getView().getPageCache().put(CACHE_DIMENSIONRMODE, dimensionMode_old==null?null:dimensionMode_old);
			return;		
		}else {
			resetRecalParam("dimensionrangemode");
		}
	}
	/**
	 *切换“ 维度成员值 ”值后： 
	 *如果明细中已经存在计算结果，则询问用户是否确认切换；用户确认，则清除计算结果；用户取消，则恢复原先的值； 
	 */
	private void changeRoles(Object oldValue,String roleFilterKey) {
		MulBasedataDynamicObjectCollection roles_old=(MulBasedataDynamicObjectCollection)oldValue;		
		// When the grid is empty, the new selection simply stays and nothing else changes.
		if(this.getModel().getEntryRowCount("entry")>0) {		
			// The callback id is the filter field key itself, which is how confirmCallBack
			// recognizes the answer and knows which field to restore.
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(roleFilterKey, this);
			this.getView().showConfirm(ResManager.loadKDString("切换“维度成员值”将清除重算信息，是否切换？",
					"RecalculateNewEditPlugin_12", "scmc-ccm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
			if(roles_old!=null && roles_old.size()>0) {
				StringBuilder roleIds= new StringBuilder();
				for(DynamicObject role:roles_old) {
					if(role.getDynamicObject("fbasedataid")!=null) {
						roleIds.append(role.getDynamicObject("fbasedataid").getPkValue()).append(',');
					}
				}
				// Old selections are cached as a comma-separated id list; ids 101 and 102 build
				// "101,102," and the trailing comma is dropped to give "101,102". With no usable
				// id, null is cached.
				this.getView().getPageCache().put(roleFilterKey, roleIds.length()>1?roleIds.deleteCharAt(roleIds.length()-1).toString():null);
			}else {
				this.getView().getPageCache().put(roleFilterKey,null);
			}	
			return;		
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);	
		// Both branches react only to a successful operation.
		if(e.getOperationResult().isSuccess()) {
			String opkey = e.getOperateKey();
			switch(opkey) {
			    case "recalculate":
			    	// An earlier result whose record still has recstatus "A" must be deleted
			    	// before a new run, so the user is asked first; otherwise recalculate runs
			    	// straight away.
			    	if(this.checkIsExistLastUnsavedResult()) {
			    		ConfirmCallBackListener recalConfirmCallBack = new ConfirmCallBackListener("recal", this);
			    		// Custom captions replace the Cancel and Yes buttons; the "recal" callback
			    		// continues only when the result is Yes.
			    		Map<Integer,String> btnNameMaps=new HashMap<Integer,String>();
			    		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回确认",
			        			"RecalculateNewEditPlugin_3", "scmc-ccm-formplugin", new Object[0]));
			    		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续重算",
			        			"RecalculateNewEditPlugin_4", "scmc-ccm-formplugin", new Object[0]));
			        	this.getView().showConfirm(ResManager.loadKDString("上次重算结果未确认，继续重算将清除上次重算结果，是否继续重算？",
			        			"RecalculateNewEditPlugin_5", "scmc-ccm-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, recalConfirmCallBack, btnNameMaps);
			    	}else {					    		
			    		recalculate();
			    	}
			    	break;
			    case "confirm":
			    	// Confirming needs at least one result row; checkMustRecalFirst shows its own
			    	// tip when there is none.
			    	if(this.checkMustRecalFirst()) {		   
			    		ConfirmCallBackListener confirmCallBack =new ConfirmCallBackListener("confirm", this);
			        	this.getView().showConfirm(ResManager.loadKDString("信用重算结果将覆盖原先的信用流水和档案，是否继续？",
			        			"RecalculateNewEditPlugin_7", "scmc-ccm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBack);
			    	} 
			    	break;
			   }
			}				
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String barItemKey = e.getItemKey();
	    // Closing with an unconfirmed result is stopped and asked about; a Yes in the "close"
	    // callback deletes the result and closes the view. Without such a result, the close
	    // proceeds normally.
	    if("bar_close".equals(barItemKey) && this.checkIsExistLastUnsavedResult()) {
	    	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
	    	MessageBoxOptions options = MessageBoxOptions.YesNo;
			this.getView().showConfirm(ResManager.loadKDString("您上次重算结果未确认，退出将清除上次重算结果，是否继续退出？", 
					"RecalculateNewEditPlugin_6", "scmc-ccm-formplugin", new Object[0]), options, ConfirmTypes.Default, confirmCallBacks);
			// Cancelling the click keeps the form open until the user answers.
			e.setCancel(true);
			return;
	    }

	}
		
	//弹出框返回事件
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Role callbacks use the filter field key as their callback id, so the key list is needed
		// to recognize them.
		List<String> filterRoleControlKeys=getAllFilterControlKeys();
		String callBackId = e.getCallBackId();
		if ("recal".equals(callBackId)) {
			if (!e.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}
			// The earlier unconfirmed record and its details are deleted before recrecordid is
			// overwritten by the new run.
			clearLastUnsavedResult();
			recalculate();
		}else if ("confirm".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				confirm();
			}
		}else if (e.getCallBackId().equals("close")) {
			if (!e.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}
			clearLastUnsavedResult();
			this.getView().close();
		}else if ("changeScheme".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// The grid and stored result are cleared before the reset, so the dependent fields
				// start from an empty result.
				clearLastUnsavedResult();
				resetRecalParam("scheme");
			}else {
				String schemeID=this.getView().getPageCache().get(CACHE_SCHEME);
				// beginInit/endInit keep this restore from being treated as a user edit, so
				// propertyChanged does not prompt again; updateView then redraws the field.
				this.getModel().beginInit();
				// The cached id string is parsed back to a long; a null cache entry restores an
				// empty scheme.
				this.getModel().setValue("scheme",schemeID==null?null:Long.parseLong(schemeID));
				this.getModel().endInit();
				this.getView().updateView("scheme");
			}
		}else if ("changeDimensionRMode".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				clearLastUnsavedResult();
				resetRecalParam("dimensionrangemode");
			}else {
				String dimensionMode=this.getView().getPageCache().get(CACHE_DIMENSIONRMODE);
				this.getModel().beginInit();
				this.getModel().setValue("dimensionrangemode",dimensionMode==null?null:dimensionMode);
				this.getModel().endInit();
				this.getView().updateView("dimensionrangemode");
			}
		}else if (filterRoleControlKeys.contains(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				clearLastUnsavedResult();
			}else {
				String roleids_old=this.getView().getPageCache().get(callBackId);
				this.getModel().beginInit();
				if(roleids_old == null) {
					this.getModel().setValue(callBackId, null);
				}else{
					// The cached list, such as "101,102", is set back as an array of id strings.
					String[] roleidStrs=roleids_old.split(",");
					MulBasedataProp roleMulPro= (MulBasedataProp)this.getModel().getProperty(callBackId);
					roleMulPro.getBaseEntityId();
					this.getModel().setValue(callBackId, roleidStrs);
				}
				this.getModel().endInit();
				this.getView().updateView(callBackId);
			}
		}
	}
	
	/**
	 *切换“ 信控方案 ”值或“维度范围”值时重新初始化后续相关参数型的辅助方法
	 */	
	private void resetRecalParam(String paramKey) {
		switch (paramKey) {				
			case "scheme":
				// For a new scheme, the dimension is taken from the scheme's own dimension, and
				// the mode falls back to "ALL".
				DynamicObject scheme=(DynamicObject)this.getModel().getValue("scheme");
				if(scheme==null) {
					this.getModel().setValue("dimension", null);
				}else {
					this.getModel().setValue("dimension", scheme.getLong("dimension.id"));
				}				
				this.getModel().setValue("dimensionrangemode", "ALL");
				break;
			case "dimensionrangemode":
				// A mode change only affects which filter fields are shown and empties their
				// values; the dimension stays.
				setDimensionControlsVisibility();
				clearDimensionRoleValue();
				break;
		}
	}
	
	private void recalculate() {
		DynamicObject rawScheme = (DynamicObject)this.getModel().getValue("scheme");
		// Without a scheme there is nothing to recalculate, and the method returns quietly.
		if(rawScheme == null) {
			return;
		}
		long schemeId = rawScheme.getLong("id");
		CreditScheme scheme = schemeReader.getScheme(schemeId);
		// checkRolesValidate shows a tip and stops here for missing or multiple combined role
		// values before any transaction is opened; getDimensionValues applies the same rules by
		// throwing.
		if(!checkRolesValidate(scheme)) return;
		// Runs in its own new transaction; on any exception markRollback undoes it, and the
		// exception is rethrown to the form.
		try(TXHandle tx = TX.requiresNew()){
			try {
				List<DimensionValue> dimensionValues = getDimensionValues(scheme);
				String dimensionRangeMode = getDimensionRangeMode();
				Date beginDate = (Date)this.getModel().getValue("begindate");
				// The result maps each recalculation record id to its archives; showResults writes
				// the id to recrecordid and the archives to the grid.
				Map<Long, List<CreditArchive>> recalResult = serviceFacade.recalculateNew(scheme,
						dimensionRangeMode, dimensionValues,beginDate);
				showResults(recalResult);
				// A null or empty result leaves the grid empty and shows no success message.
				if(recalResult != null && !recalResult.isEmpty()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("计算完成。",
							"RecalculateNewEditPlugin_8", "scmc-ccm-formplugin", new Object[0]));
				}
								
			}catch(Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}
	
	private void confirm() {
		try(TXHandle tx = TX.requiresNew()){
			try {
				// The archives cached by showResults mark that a result is on screen; without them
				// confirm does nothing.
				String currentArchives = this.getPageCache().getBigObject("currentArchives");
				if(StringUtils.isBlank(currentArchives)) return;
				DynamicObject rawScheme = (DynamicObject)this.getModel().getValue("scheme");
				long schemeId = rawScheme.getLong("id");
				CreditScheme scheme = schemeReader.getScheme(schemeId);
				// Dimension values are rebuilt from the current fields; this path has no
				// checkRolesValidate call, so a bad selection surfaces as the KDBizException from
				// getDimensionValues, and the transaction is rolled back.
				List<DimensionValue> dimensionValues = getDimensionValues(scheme);
				String dimensionRangeMode = getDimensionRangeMode();
				
				Long currentRecalRecordID = (Long)this.getModel().getValue("recrecordid");
				// Only when the service reports success is the record id reset to 0 and the grid
				// emptied, so a later close or recalculate finds no unconfirmed result.
				if(this.serviceFacade.recalculateConfirm(currentRecalRecordID, scheme, dimensionRangeMode, dimensionValues)) {
					this.getModel().setValue("recrecordid", 0l);
					this.getModel().deleteEntryData("entry");
					this.getView().showSuccessNotification(ResManager.loadKDString("确认完成。",
							"RecalculateNewEditPlugin_9", "scmc-ccm-formplugin", new Object[0]));
				}
				
			}catch(Exception e) {
				tx.markRollback();
				throw e;
			}
		}		
	}
	
	private void clearLastUnsavedResult() {		
		// A recrecordid of 0 means no stored result; only a positive id has database rows to
		// delete.
		long lastRecordID = (Long)this.getModel().getValue("recrecordid");
		if(lastRecordID > 0) {
			// Details are deleted before the record they belong to, both selected by the same id.
			DeleteServiceHelper.delete("ccm_recalculatedetail",
					new QFilter[] { new QFilter("recrecordid", "=", lastRecordID)});
			DeleteServiceHelper.delete("ccm_recalculaterecord",
					new QFilter[] { new QFilter("id", "=", lastRecordID) });
			this.getModel().setValue("recrecordid", 0l);
		}
		// The grid is emptied and the view refreshed even when no record existed.
		this.getModel().deleteEntryData("entry");	
		this.getView().updateView();
	}
	
	private boolean checkIsExistLastUnsavedResult() {
		long lastRecordID = (Long)this.getModel().getValue("recrecordid");
		// A stored id alone is not enough: the record must still exist with recstatus "A" to count
		// as unconfirmed.
		if(lastRecordID > 0) {
			QFilter qFilter1=new QFilter("id", "=", lastRecordID);
			QFilter qFilter2=new QFilter("recstatus", "=", "A");
			return QueryServiceHelper.exists("ccm_recalculaterecord", new QFilter[] {qFilter1,qFilter2});
		}
		return false;
	}
	
	/**
	 * 将信控重算结果显示至分录
	 */
	private void showResults(Map<Long, List<CreditArchive>> recalResult) {
		// Old rows are removed first, so a null or empty result leaves an empty grid.
		this.getModel().deleteEntryData("entry");
		if(recalResult==null || recalResult.isEmpty()) return ;	
			
		DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
		// The mapper resolves, for the current dimension, which grid field holds each role's
		// value.
		DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
		
		for(Map.Entry<Long, List<CreditArchive>> entry : recalResult.entrySet()) {	
			// Each key is a record id; with several keys, the last one iterated stays in
			// recrecordid.
			this.getModel().setValue("recrecordid", entry.getKey());
			List<CreditArchive> allArchives = entry.getValue();
			if(allArchives!=null && allArchives.size()>0) {
				// Rows are created in one batch and then filled by index i.
				this.getModel().batchCreateNewEntryRow("entry", allArchives.size());		
				for (int i = 0; i < allArchives.size(); i++) {
					CreditArchive archive = allArchives.get(i);
					DimensionValue dimensionValue = archive.getDimensionValue();															
					List<Role> roles = dimensionValue.getDimension().getRoles();
					// Each row gets the dimension value's display value, the quota, the currency
					// unit, and the old and new balance from the archive.
					this.getModel().setValue("dimensionvalue", dimensionValue.getValue(), i);
					this.getModel().setValue("quota", archive.getQuota(), i);
					this.getModel().setValue("currency", archive.getUnit(), i);
					this.getModel().setValue("oldbalance", archive.getOldBalance(), i);
					this.getModel().setValue("newbalance", archive.getBalance(), i);	
					for (Role role : roles) {
						// Each role of the archive's dimension goes into its own column as a long
						// parsed from the stored value, so "1001" becomes 1001L.
						String fieldKey = roleFieldMapper.getRoleFieldKey(role.getRoleType());
								
						Object roleValue = dimensionValue.getValue(role);						
						this.getModel().setValue(fieldKey, Long.valueOf(roleValue.toString()), i);
					}
				}
			}			
			// The archives are cached as JSON in the page cache; confirm proceeds only when this
			// entry is not blank.
			this.getPageCache().putBigObject("currentArchives", SerializationUtils.toJsonString(allArchives));
		}			
	}
	
	private String getDimensionRangeMode() {
		return (String)this.getModel().getValue("dimensionrangemode");
	}
	
	/**
	 * 取得维度及维度取值
	 */
	private List<DimensionValue> getDimensionValues(CreditScheme scheme){
		List<DimensionValue> dimensionValues = new LinkedList<DimensionValue>();
		
		// For "ALL", the list stays empty and no filter field is read.
		if("ALL".equals(getDimensionRangeMode())) {
			return dimensionValues;
		}
		
		DynamicObject dimensionObj = scheme.getRawScheme().getDynamicObject("dimension");
		DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((dimensionObj.getPkValue()));

		
		List<String> roleTypes = roleFieldMapper.getRoleNumbers();
		Dimension dimension = scheme.getDimension();
		
		// A single-role dimension allows several selections, each becoming its own DimensionValue;
		// three selected items yield three values.
		if(roleTypes.size() == 1) {
			String roleFilterKey = roleFieldMapper.getRoleFilterKey(roleTypes.get(0));
			DynamicObjectCollection dimensionValueObjs = (DynamicObjectCollection)this.getModel().getValue(roleFilterKey);
			if(dimensionValueObjs.size()==0) {
				throw new KDBizException(ResManager.loadKDString("请选择维度取值。",
						"RecalculateNewEditPlugin_10", "scmc-ccm-formplugin", new Object[0]));			
			}
			for(DynamicObject customer : dimensionValueObjs) {
				DimensionValue dimensionValue = new DimensionValue(dimension);
				// The base data's masterid is stored as the value.
				dimensionValue.setValue(customer.getString("fbasedataid.masterid"));
				dimensionValues.add(dimensionValue);
			}
		}else {
			// A combined dimension yields one DimensionValue holding exactly one value per role;
			// two roles with one selection each give a list of one.
			DimensionValue dimensionValue = new DimensionValue(dimension);			
			List<Role> roles = dimension.getRoles();
			
			for (Role role : roles) {
				String roleFilterKey = roleFieldMapper.getRoleFilterKey(role.getRoleType());
				DynamicObjectCollection dimensionValueObjs = (DynamicObjectCollection)this.getModel().getValue(roleFilterKey);
				if(dimensionValueObjs.size()==0) {
					throw new KDBizException(ResManager.loadKDString("请选择维度取值。",
							"RecalculateNewEditPlugin_10", "scmc-ccm-formplugin", new Object[0]));
				}else if(dimensionValueObjs.size()>1){
					throw new KDBizException(ResManager.loadKDString("组合维度只能选择一个。",
							"RecalculateNewEditPlugin_11", "scmc-ccm-formplugin", new Object[0]));					
				}
				dimensionValue.putValue(role,dimensionValueObjs.get(0).getString("fbasedataid.masterid"));
			}
			dimensionValues.add(dimensionValue);
		}
		return dimensionValues;		
	}
	
	/**
	 * 验证依赖元素和对应维度成员值的合理性
	 */
	private boolean checkRolesValidate(CreditScheme scheme) {
		// Mirrors the checks of getDimensionValues but reports problems as tips and returns false
		// instead of throwing; "ALL", a null scheme or a scheme without a dimension pass
		// unchecked.
		if("ALL".equals(getDimensionRangeMode()) || scheme == null) {
			return true;
		}
		
		DynamicObject dimensionObj = scheme.getRawScheme().getDynamicObject("dimension");
		if(dimensionObj == null) return true;
		
		DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper((dimensionObj.getPkValue()));
		
		List<String> roleTypes = roleFieldMapper.getRoleNumbers();
		Dimension dimension = scheme.getDimension();
		
		// Single role: at least one selection is required.
		if(roleTypes.size() == 1) {
			String roleFilterKey = roleFieldMapper.getRoleFilterKey(roleTypes.get(0));
			DynamicObjectCollection dimensionValueObjs = (DynamicObjectCollection)this.getModel().getValue(roleFilterKey);
			if(dimensionValueObjs.size()==0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择维度取值。",
						"RecalculateNewEditPlugin_10", "scmc-ccm-formplugin", new Object[0]));
				return false;		
			}
		}else {						
			// Combined dimension: every role needs exactly one selection.
			List<Role> roles = dimension.getRoles();
			
			for (Role role : roles) {
				String roleFilterKey = roleFieldMapper.getRoleFilterKey(role.getRoleType());
				DynamicObjectCollection dimensionValueObjs = (DynamicObjectCollection)this.getModel().getValue(roleFilterKey);
				if(dimensionValueObjs.size()==0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择维度取值。",
							"RecalculateNewEditPlugin_10", "scmc-ccm-formplugin", new Object[0]));
					return false;		
				}else if(dimensionValueObjs.size()>1){
					this.getView().showTipNotification(ResManager.loadKDString("组合维度只能选择一个。",
							"RecalculateNewEditPlugin_11", "scmc-ccm-formplugin", new Object[0]));	
					return false;										
				}
			}
		}
		return true;						
	}
	
	/**
	 * 验证明细中是否已经存在重算结果
	 */
	private boolean checkMustRecalFirst() {	
		// True when the grid holds at least one row; otherwise the user is told to recalculate
		// first.
		if(this.getModel().getEntryEntity("entry")!=null && this.getModel().getEntryEntity("entry").getRowCount() >= 1) {
			return true;
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("重算结果为空，请先进行“重算”。",
					"RecalculateNewEditPlugin_14", "scmc-ccm-formplugin", new Object[0]));	
			return false;
		}				
	}
	
	private void clearDimensionRoleValue() {	
		List<String> filterRoleControlKeys=getAllFilterControlKeys();
		// Clears every "_s" filter field, not only those of the current dimension.
		for (String roleProKey : filterRoleControlKeys) {
			this.getModel().setValue(roleProKey, null);
		}
	}
	
	private void setDimensionControlsVisibility() {
		// Every filter field and every role field from BillEntityHelper starts on the hidden list;
		// the ones the current dimension uses are then moved to the visible list.
		List<String> hideableKeys = new LinkedList<>();
		List<String> visiableKeys = new LinkedList<>();
		List<String> filterControlKeys = getAllFilterControlKeys();
		hideableKeys.addAll(filterControlKeys);

		String[] allRoleFields = BillEntityHelper.getAllRoleFields();
		hideableKeys.addAll(Arrays.asList(allRoleFields));
		
		DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
		String dimensionRangeMode = getDimensionRangeMode();
		
		if(dimension != null) {
			DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			
			List<String> roleTypes = roleFieldMapper.getRoleNumbers();
			
			// Filter fields appear only when the mode is not "ALL", with captions taken from the
			// display name of the matching grid role field.
			if(!"ALL".equals(dimensionRangeMode)) {
				String[] visiableFilterKeys = new String[roleTypes.size()];
				for(int i=0;i<roleTypes.size();i++) {
					String roleType = roleTypes.get(i);
					String roleFilterKey = roleFieldMapper.getRoleFilterKey(roleType);
					FieldEdit control = (FieldEdit)this.getControl(roleFilterKey);
					control.setCaption(roleFieldMapper.getRoleDisplayName(roleFieldMapper.getRoleFieldKey(roleType)));	
					visiableFilterKeys[i] = roleFilterKey;
					hideableKeys.remove(roleFilterKey);
					visiableKeys.add(roleFilterKey);
				}				
			}
			
			// Grid role columns are shown for the dimension's roles in any mode; a two-role
			// dimension with a mode other than "ALL" shows two filter fields and two columns and
			// hides the rest.
			for(String roleType : roleTypes) {
				String fieldKey = roleFieldMapper.getRoleFieldKey(roleType);
				FieldEdit control = (FieldEdit)this.getControl(fieldKey);
				control.setCaption(roleFieldMapper.getRoleDisplayName(fieldKey));
				hideableKeys.remove(fieldKey);
				visiableKeys.add(fieldKey);
			}	
		}
				
		// Visibility is applied in two calls, hiding and then showing; empty lists are skipped.
		if(!hideableKeys.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, hideableKeys.toArray(new String[0]));
		}
		if(!visiableKeys.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
		}		
	}	
	
	private List<String> getAllFilterControlKeys() {
		// Filter fields come from the entity metadata: every MulBasedataProp whose name ends in
		// "_s", minus "mulbasedatafield".
		List<String> filterControlKeys = new LinkedList<>();		
		MainEntityType dataEntityType = (MainEntityType)this.getModel().getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		for(IDataEntityProperty prop : properties) {
			if(prop instanceof MulBasedataProp && prop.getName().endsWith("_s")) {
				filterControlKeys.add(prop.getName());
			}
		}		
		filterControlKeys.remove("mulbasedatafield");
		return filterControlKeys;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
	    // Opens the preview form modally for the clicked row, passing the scheme id, the cached
	    // dimension id, that row's dimension value and the record id as string parameters.
	    FormShowParameter fsp = new FormShowParameter();
	    fsp.setFormId("ccm_recdetailpreview");
	    fsp.getOpenStyle().setShowType(ShowType.Modal);

	    int rowIndex = e.getRowIndex(); 
	    DynamicObject scheme=(DynamicObject)this.getModel().getValue("scheme");	   
	    String dimensionValue = (String)this.getModel().getValue("dimensionvalue", rowIndex);
	    fsp.setCustomParam("schemeid", scheme.getString("id"));
	    long recrecordid = (Long)this.getModel().getValue("recrecordid");
	    fsp.setCustomParam("dimensionid", this.getPageCache().get("dimensionid"));
	    fsp.setCustomParam("dimensionvalue", dimensionValue);
	    fsp.setCustomParam("recrecordid", String.valueOf(recrecordid));
	    this.getView().showForm(fsp);
	}

	/**
	 * 以下代码用于处理动态基础资料类型的。
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = (MainEntityType)e.getOriginalEntityType();
		// Without a cached dimension id, the original entity type stays in use.
		String dimensionIdStr = getPageCache().get("dimensionid");
		if(kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
			return;
		}
		MainEntityType newEntityType = null;
		try {
			// Changes are made on a clone, which is handed back through setNewEntityType; a clone
			// failure is rethrown as a RuntimeException.
			newEntityType = (MainEntityType)originalEntityType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}
		
		DimensionEntryFieldMapper dimensionEntryFieldMapper  = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		for (String roleNumber : roleNumbers) {
			// For each role, the mapper gives the base data entity key, and both the role's filter
			// field and its grid column are pointed at that entity.
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String roleFieldKey = dimensionEntryFieldMapper.getRoleFieldKey(roleNumber);
			//动态赋予平台基础资料属性动态类型。
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			
			MulBasedataProp prop = (MulBasedataProp)newEntityType.getProperty(roleFilterKey);
			prop.setBaseEntityId(baseDataKey);
			// The "fbasedataid" item inside the multi-basedata collection needs the same base
			// entity, its complex type from EntityMetadataCache, and the "fbasedataid_id" property
			// as its reference id.
			BasedataProp bPropMul = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
			bPropMul.setBaseEntityId(baseDataKey);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataKey);
			bPropMul.setComplexType(dataEntityType);
			
			IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
			bPropMul.setRefIdProp(refProp);
			bPropMul.setRefIdPropName(refProp.getName());
			
			// The grid role column gets the same base entity and complex type, so showResults can
			// store role ids in it.
			EntryProp entryProp = (EntryProp)newEntityType.getProperty("entry");			
			BasedataProp roleProp = (BasedataProp)entryProp._collectionItemPropertyType.getProperty(roleFieldKey);
			roleProp.setBaseEntityId(baseDataKey);
			roleProp.setComplexType(dataEntityType);			
		}
		e.setNewEntityType(newEntityType);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
	    // Only the scheme F7 is filtered; other keys pass unchanged.
	    switch(key) {
	    case "scheme":
	    	// Schemes are limited to the given check type number and, unless the user has
	    	// permission on all organizations for this form's permission item, to the permitted
	    	// main organizations.
	    	QFilter filter = new QFilter("checktype.number","=","KZFW001");
	    	HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs("ccm_recalculate_new", "2PW4Y+SM8SOJ");
			if (!permOrgResult.hasAllOrgPerm()) {
				filter.and("mainorg", "in", permOrgResult.getHasPermOrgs());
			}
			ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();  
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
	        break;
	    }
		
	}
	

}
