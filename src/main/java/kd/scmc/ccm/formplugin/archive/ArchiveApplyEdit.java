/*
 * Drives the edit form of an archive application bill: it reacts to changes of scheme, grade,
 * apply year and role fields, shows or hides fields to suit the chosen scheme, and checks imported
 * data. Most paths start from the scheme value in the model, from which getMapper builds a
 * DimensionEntryFieldMapper that gives the role fields, base data types and captions that apply.
 * Replacing an existing scheme asks for confirmation first; confirmCallBack then either clears the
 * bill or restores the old scheme, using the page-cache keys CACHE_SCHEME and stopChange that it
 * shares with schemeChange and propertyChanged. The begindate and enddate fields are derived from
 * the scheme validity and applyyear by setDateRangeByScheme and setDateRange, and are derived
 * again just before save or submit.
 */
package kd.scmc.ccm.formplugin.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.setting.BillFieldAssociatedCheckTypeMapper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 档案申请单编辑插件
 */
public class ArchiveApplyEdit extends AbstractBillPlugIn {

    private static final String KEY_ARCHIVE_APPLY = "ccm_archive_apply";
    private static final String KEY_SCHEME = "scheme";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_ORG = "org";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_APPLYYEAR = "applyyear";
    private static final String KEY_DATERANGE = "daterange";
    private static final String KEY_ENTRY = "entry";
    private static final String KEY_GRADE = "grade";

    /**
     * Entity name of the credit scheme, queried in afterCreateNewData.
     */
    private static final String KEY_SCHEME_ID = "ccm_scheme";
    /**
     * Property on the scheme that references its dimension; getMapper builds the mapper from that
     * dimension's primary key.
     */
    private static final String KEY_SCHEME_DIMENSION = "dimension";

    /**
     * Page-cache key that holds the primary key, as a string, of the scheme in place before a
     * switch, so that a declined switch can restore it.
     */
    private static final String CACHE_SCHEME = "cache_scheme";
    /**
     * Last mapper built by getMapper. Each call replaces it while a scheme is set; when no scheme
     * is set it is left as is, and may be null.
     */
    private DimensionEntryFieldMapper mapper;

    @Override
    public void registerListener(EventObject e) {
        // Adds the click listener, the role F7 filters and the scheme F7 filter.
        // addRoleFiledListener and filterScheme read the scheme and org from the model at this
        // point, so they act on the values present when the listeners are registered.
        super.registerListener(e);
        addClickListeners(KEY_ARCHIVE_APPLY);
        addRoleFiledListener();
        filterScheme();
    }


    /**
     * 监听属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // confirmCallBack sets stopChange to "true" while it writes the old scheme back; returning
        // here keeps that write from calling schemeChange and opening another confirm dialog.
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }

        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row is handled separately; entries for which CommonUtils.isRealChanged
        // returns false are skipped.
        for (ChangeData data : changeSet) {
            if (CommonUtils.isRealChanged(data)) {
                Object oldValue = data.getOldValue();
                Object newValue = data.getNewValue();
                // The old value lets schemeChange choose between resetting at once, when there was
                // no previous scheme, and asking first.
                if (KEY_SCHEME.equals(key)) {
                    schemeChange(oldValue);

                } else if (KEY_GRADE.equals(key)) {
                    // Grade and role fields are entry fields, so the row index of the change
                    // selects the row to update.
                    gradeChange(data.getRowIndex());
                } else if (KEY_APPLYYEAR.equals(key)) {
                    setDateRange((String) newValue);
                } else if (key.contains("role") && newValue instanceof DynamicObject) {
                    DynamicObject role = (DynamicObject) newValue;
                    String roleName = role.getDataEntityType().getName();
                    if ("bd_material".equals(roleName)) {
                        materialChanged(role, data.getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 模型数据绑定后事件，初始化控件显隐性
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Everything below is derived from the bound scheme, in this order: visibility by
        // associated field lists, the apply-year combo, role field captions and visibility, grade
        // visibility, and finally required role fields.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
//        初始化设置控件显隐性
        setVisableByCheckType();
        setApplyYearCom(scheme);
        setControlRoleField();
        showHiddenControlByGrade();
        setMustInputDimensionMember();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The opener can pass a scheme as the custom parameter schemeId; it is applied only when
        // the new bill already has an org.
        DynamicObject org = (DynamicObject) getModel().getValue(KEY_ORG);
        final BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        final String schemeId = (String) parameter.getCustomParam("schemeId");
        if (StringUtils.isNotBlank(schemeId) && org != null) {
            // The scheme must be enabled, in status C, match the id and belong to the bill's org;
            // otherwise the new bill is left without a scheme.
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and("id", "=", Long.valueOf(schemeId));
            filter.and("mainorg", "=", org.getLong("id"));
            final DynamicObject scheme = QueryServiceHelper.queryOne(KEY_SCHEME_ID, "id,currency,validity,yearbegindate", new QFilter[]{filter});
            if (ObjectUtils.isEmpty(scheme)) {
                return;
            }
            // Currency is copied from the scheme as an id. The combo items are set before the date
            // range so that the applyyear rules of the scheme's validity are in place.
            getModel().setValue(KEY_SCHEME, scheme.getLong("id"));
            getModel().setValue(KEY_CURRENCY, scheme.getLong(KEY_CURRENCY));
            setApplyYearCom(scheme);
            setDateRangeByScheme(scheme);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        // Save and submit recompute begindate and enddate from the current scheme and applyyear,
        // so the stored dates match them; other operations pass through unchanged.
        switch (op.getOperateKey()) {
            case "save":
            case "submit":
                IDataModel model = this.getModel();
                DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
                setDateRangeByScheme(scheme);
                break;
            default:
                break;
        }
    }

    /**
     * 根据角色类型设置F7过滤范围
     */
    private void addRoleFiledListener() {
        // Filters are installed only for schemes whose validity is PERPETUAL; with any other
        // scheme, or none, the role F7s keep their default range.
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME);
        if (ObjectUtils.isEmpty(scheme)) {
            return;
        }
        String validity = scheme.getString("validity");
        if (!"PERPETUAL".equals(validity)) {
            return;
        }

        // 维度成员动态字段映射器
        final DimensionEntryFieldMapper mapper = this.getMapper();
        //遍历所有维度对应的字段名
        final String[] allValidRoleFields = BillEntityHelper.getAllRoleFields();
        // The loop stops at the first role field that has no control on the form, so fields after
        // it get no listener.
        for (final String fieldKey : allValidRoleFields) {
            // 获取字段对应的基础数据编辑器
            final BasedataEdit roleValueF7 = (BasedataEdit) this.getControl(fieldKey);
            if (roleValueF7 == null) {
                return;
            }
            // Runs each time the F7 opens. When the scheme's dimension has exactly one role field,
            // values already in use are excluded from the list: those saved on ccm_archive rows of
            // the same scheme and those entered in this bill's rows. Example: two saved archives
            // and one row give three ids, and duplicates collapse in the key set.
            roleValueF7.addBeforeF7SelectListener(event -> {
                //如果已经存在，则不能再次添加
                boolean isOnlyDimensionMember = getIsOnlyDimensionMember();
                if (isOnlyDimensionMember) {
                    List<Long> existValues = getArchiveData(fieldKey);
                    List<Long> viewData = getViewData(fieldKey);
                    //合并
                    List<Long> allValues = new LinkedList<>();
                    allValues.addAll(existValues);
                    allValues.addAll(viewData);

                    // Loads the combined ids from the base data entity mapped to this field, to
                    // learn whether that entity carries masterid.
                    String baseDataKey = mapper.getFieldBaseDataKey(fieldKey);
                    DynamicObject[] roleValues = BusinessDataServiceHelper.load(baseDataKey,
                            "id",
                            new QFilter[]{new QFilter("id", "in", allValues)});
                    String filterField = "id";
                    final Set<Long> roleValueKeys = new HashSet<>(roleValues.length);
                    if (!ObjectUtils.isEmpty(roleValues)) {
                        // Only the first loaded object is checked for the property. If masterid
                        // exists, the exclusion uses masterid values instead of id.
                        DynamicProperty property = roleValues[0].getDynamicObjectType().getProperty("masterid");
                        if (!ObjectUtils.isEmpty(property)) {
                            filterField = "masterid";
                        }
                        for (DynamicObject roleValue : roleValues) {
                            roleValueKeys.add(roleValue.getLong(filterField));
                        }
                    }
                    // When nothing is loaded the key set is empty, and the not in filter is still
                    // added.
                    final QFilter filter = new QFilter(filterField, "not in", roleValueKeys);
                    final ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                    final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                    listFilterParameter.getQFilters().add(filter);
                }
            });
        }
    }

    /**
     * 获取数据库档案信息
     *
     * @return
     */
    private List<Long> getArchiveData(final String fieldKey) {
        // Reads the given role field from every ccm_archive whose scheme id equals the bill's
        // scheme. It needs a scheme to be set; the F7 listener calls it only after
        // getIsOnlyDimensionMember has seen one.
        final IBillModel model = (IBillModel) this.getModel();
        final ArrayList<Long> existValues = new ArrayList<>();
        final DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
        final QFilter qFilter = new QFilter("scheme.id", "=", scheme.getLong("id"));
        final DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", fieldKey, new QFilter[]{qFilter});
        for (DynamicObject archive : archives) {
            existValues.add(archive.getLong(fieldKey));
        }
        return existValues;
    }

    /**
     * 获取界面行
     *
     * @return
     */
    private List<Long> getViewData(final String key) {
        // Collects the ids of the non-null values of the given field across all rows of the entry,
        // in row order.
        final IBillModel model = (IBillModel) this.getModel();
        final int entryRowCount = model.getEntryRowCount(KEY_ENTRY);
        final List<Long> roleValueIds = new LinkedList<Long>();
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject roleValue = (DynamicObject) model.getValue(key, i);
            if (roleValue != null) {
                roleValueIds.add(roleValue.getLong("id"));
            }
        }
        return roleValueIds;
    }


    /**
     * 信用等级变化，额度和天数跟着变
     */
    private void gradeChange(final int index) {
        final IBillModel model = (IBillModel) this.getModel();
        // The quota comes from the first row of the grade's own entry: its balance goes to
        // quota_amount and its day to quota_days on the same bill row. A grade with no entry rows
        // leaves both values unchanged.
        final DynamicObject grade = (DynamicObject) model.getValue(KEY_GRADE, index);
        if (ObjectUtils.isEmpty(grade)) {
            return;
        }

        final DynamicObjectCollection entryList = grade.getDynamicObjectCollection("entry");
        if (entryList == null || entryList.size() <= 0) {
            return;
        }

        model.setValue("quota_amount", entryList.get(0).get("balance"), index);
        model.setValue("quota_days", entryList.get(0).get("day"), index);
    }

    /**
     * 信控方案变化
     *
     * @param oldValue
     */
    private void schemeChange(final Object oldValue) {
        // With no previous scheme the reset runs without asking: currency and dates come from the
        // new scheme, the entry is emptied and one blank row added, the role type fields present
        // on the model are cleared, and visibility is recomputed.
        if (oldValue == null) {
            final DynamicObject newValue = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
            this.getModel().setValue(KEY_CURRENCY, newValue.get(KEY_CURRENCY));
            setApplyYearCom(newValue);
            setDateRangeByScheme(newValue);
            this.getModel().deleteEntryData(KEY_ENTRY);
            this.getModel().createNewEntryRow(KEY_ENTRY);
            String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
            for (String clearFiledTypeKey : allRoleTypeFields) {
                // getProperty is checked so that only role type fields that exist on this bill are
                // written.
                if (StringUtils.isNotBlank(this.getModel().getProperty(clearFiledTypeKey))) {
                    this.getModel().setValue(clearFiledTypeKey, null);
                }
            }
//            切换信控方案应该重新设置控件显隐性
            setVisableByCheckType();
            showHiddenControlByGrade();
            setMustInputDimensionMember();
            setControlRoleField();
            return;
        }

        // With a previous scheme, the model already holds the new one. The dialog is shown and the
        // old key is stored; the reset or the rollback happens in confirmCallBack under the id
        // changeScheme.
        final DynamicObject scheme_old = (DynamicObject) oldValue;
        final ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeScheme", this);
        this.getView().showConfirm(ResManager.loadKDString("切换“信控方案”将清除单据信息，是否切换？", "ArchiveApplyEdit_4", "scmc-ccm-formplugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
        this.getView().getPageCache().put(CACHE_SCHEME, scheme_old.getPkValue().toString());
    }


    /**
     * 切换信控方案确认窗口回调监听
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String callBackId = e.getCallBackId();
        if ("changeScheme".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Yes: the same reset as a first scheme choice, except that currency is cleared
                // when the scheme was emptied. applyyear is also cleared before the date range is
                // rebuilt, so a YEAR scheme leaves begindate and enddate empty until a year is
                // chosen.
                final IBillModel model = (IBillModel) this.getModel();
                DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
                if (scheme == null) {
                    model.setValue(KEY_CURRENCY, null);
                } else {
                    model.setValue(KEY_CURRENCY, scheme.get(KEY_CURRENCY));
                }
                model.deleteEntryData(KEY_ENTRY);
                model.createNewEntryRow(KEY_ENTRY);
                setApplyYearCom(scheme);
                this.getModel().setValue(KEY_APPLYYEAR, null);
                setDateRangeByScheme(scheme);
                String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
                for (String clearFiledTypeKey : allRoleTypeFields) {
                    if (StringUtils.isNotBlank(this.getModel().getProperty(clearFiledTypeKey))) {
                        this.getModel().setValue(clearFiledTypeKey, null);
                    }
                }
                setVisableByCheckType();
                showHiddenControlByGrade();
                setMustInputDimensionMember();
                setControlRoleField();
            } else {
                // No: the old scheme is written back while stopChange is set, so propertyChanged
                // ignores the write; the flag is then reset to false. A missing cached key
                // restores an empty scheme.
                this.getPageCache().put("stopChange", "true");
                String schemeID = this.getView().getPageCache().get(CACHE_SCHEME);
                this.getModel().setValue(KEY_SCHEME, schemeID == null ? null : Long.parseLong(schemeID));
                this.getPageCache().put("stopChange", "false");
            }
        }
    }

    /**
     * 物料变化，单位跟着变
     *
     * @param role
     */
    private void materialChanged(final DynamicObject role, final int index) {
        // Looks up the material's base unit by id and writes it to measureunit_qty on the changed
        // row.
        final DynamicObject material = QueryServiceHelper.queryOne("bd_material", "baseunit",
                new QFilter[]{new QFilter("id", "=", role.getLong("id"))});
        this.getModel().setValue("measureunit_qty", material.get("baseunit"), index);
    }

    /**
     * 根据维度成员展示等级字段
     */
    private void showHiddenControlByGrade() {
        // The grade field is shown only when isDimensionContainsCustomer finds a bd_customer field
        // type.
        final boolean containsCustomer = isDimensionContainsCustomer();
        if (containsCustomer) {
            //维度包含客户时显示信用等级
            this.getView().setVisible(Boolean.TRUE, new String[]{"grade"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"grade"});
        }
    }

    /**
     * Returns true when any field type key of the scheme's dimension maps to bd_customer base
     * data, and false when no scheme is set.
     */
    private boolean isDimensionContainsCustomer() {
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        if (!ObjectUtils.isEmpty(scheme)) {
            final DimensionEntryFieldMapper fieldMapper = this.getMapper();
            final List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            for (String fieldTypeKey : fieldTypeKeys) {
                String baseDataKey = fieldMapper.getBaseDataKey(fieldTypeKey);
                if ("bd_customer".equals(baseDataKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setVisableByCheckType() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The mapper, built from the bill's data entity, gives an associated field list, whose
        // fields are shown, and a non-associated list, whose fields are hidden.
        BillFieldAssociatedCheckTypeMapper billMapper = new BillFieldAssociatedCheckTypeMapper(dataEntity);

        List<String> associatedFieldList = billMapper.getAssociatedFieldList();
        for (String associatedField : associatedFieldList) {
            this.getView().setVisible(Boolean.TRUE, new String[]{associatedField});
        }

        List<String> noAssociatedFieldList = billMapper.getNoAssociatedFieldList();
        for (String noAssociatedField : noAssociatedFieldList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{noAssociatedField});
        }

    }


    /**
     * True only when a scheme is set and its dimension mapper reports exactly one role field key;
     * this decides whether the role F7 excludes used values.
     */
    private boolean getIsOnlyDimensionMember() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        //非空
        if (!ObjectUtils.isEmpty(scheme)) {
            final DimensionEntryFieldMapper roleFieldMapper = this.getMapper();
            final List<String> fieldKeys = roleFieldMapper.getRoleFieldKeys();
            if (fieldKeys.size() == 1) {
                return true;
            }
        }
        return false;
    }

    private void setMustInputDimensionMember() {
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        if (ObjectUtils.isEmpty(scheme)) {
            return;
        }
        // Marks every role field of the scheme's dimension as required; fields outside the
        // dimension keep their current setting.
        final DimensionEntryFieldMapper roleFieldMapper = this.getMapper();
        final List<String> fieldKeys = roleFieldMapper.getRoleFieldKeys();

        for (final String fieldKey : fieldKeys) {
            BasedataEdit dimensionMemberControl = (BasedataEdit) this.getControl(fieldKey);
            dimensionMemberControl.setMustInput(true);
        }
    }

    /**
     * 信控方案字段数据范围按主业务组织过滤
     */
    private void filterScheme() {
        // The org is read once, when the listener is registered. Each opening of the scheme F7
        // adds a mainorg filter for that org, or mainorg equal to null when no org was set.
        final DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
        final BasedataEdit schemeF7 = (BasedataEdit) this.getControl(KEY_SCHEME);
        schemeF7.addBeforeF7SelectListener(beforeF7SelectListener -> {
            QFilter orgFilter = new QFilter("mainorg", "=", null);
            if (!ObjectUtils.isEmpty(org)) {
                orgFilter = new QFilter("mainorg", "=", org.getLong("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectListener.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(orgFilter);
        });
    }

    /**
     * 引入数据后校验
     *
     * @param e
     */
    @Override
    public void afterImportData(final ImportDataEventArgs e) {
        super.afterImportData(e);
        // Checks run in order and the first failure throws KDBizException: begin date after end
        // date, then a scheme org that differs from the bill org. Missing dates, or a missing
        // scheme or org, end the checks without error.
        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (beginDate == null || endDate == null) {
            return;
        }
        if (beginDate.compareTo(endDate) > 0) {
            final String errorMessage = ResManager.loadKDString("生效日期范围的开始时间不能大于结束时间。",
                    "ArchiveApplyEdit_0", "scmc-ccm-formplugin");
            throw new KDBizException(errorMessage);
        }
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
        if (scheme == null || org == null) {
            return;
        }
        DynamicObject schemeOrg = scheme.getDynamicObject("mainorg");
        if (!Objects.equals(schemeOrg.getPkValue(), org.getPkValue())) {
            final String errorMessage = ResManager.loadKDString("档案申请单授信组织与信用方案授信组织不一致。",
                    "ArchiveApplyEdit_1", "scmc-ccm-formplugin");
            throw new KDBizException(errorMessage);
        }
        // Currency is set to the scheme's currency id when the scheme has one.
        if (null != scheme.getDynamicObject(KEY_CURRENCY)) {
            this.getModel().setValue(KEY_CURRENCY,
                    scheme.getDynamicObject(KEY_CURRENCY).getLong("id"));
        }
        final DimensionEntryFieldMapper roleFieldMapper = this.getMapper();
        final List<String> roleNumbers = roleFieldMapper.getRoleNumbers();
        // For each role number of the dimension, the bill's type field must hold exactly the base
        // data key that the mapper gives. Example: with role R mapped to type field T and key
        // bd_customer, the check passes only when T holds bd_customer. An empty T gives the
        // message asking to select the type; any other key gives the message naming both types.
        for (int i = 0; i < roleNumbers.size(); i++) {
            final String roleType = roleNumbers.get(i);
            final String fieldTypeKey = roleFieldMapper.getFieldTypeKey(roleType);
            final String baseDataKey = roleFieldMapper.getBaseDataKey(fieldTypeKey);
            final String actualRoleBaseDataKey = (String) this.getModel().getValue(fieldTypeKey);
            if (Objects.equals(actualRoleBaseDataKey, baseDataKey)) {
                continue;
            }

            // Display names come from the entity metadata, so the messages show readable type
            // names instead of keys.
            final String aimBaseDataName = MetadataServiceHelper.getDataEntityType(baseDataKey).getDisplayName().getLocaleValue();
            if (StringUtils.isBlank(actualRoleBaseDataKey)) {
                final String messageTemplate = ResManager.loadKDString("维度成员类型“%1$s”设置不正确，请选择“%2$s”。",
                        "ArchiveApplyEdit_2", "scmc-ccm-formplugin");
                throw new KDBizException(String.format(messageTemplate, roleType, aimBaseDataName));
            }

            // 维度成员类型与方案不一致时，提示应选类型和实际类型
            final String actualBaseDataName = MetadataServiceHelper.getDataEntityType(actualRoleBaseDataKey).getDisplayName().getLocaleValue();
            final String errorMessage = ResManager.loadKDString("维度成员类型“%1$s”设置不正确。请选择“%2$s”，而非“%3$s”。",
                    "ArchiveApplyEdit_3", "scmc-ccm-formplugin");
            throw new KDBizException(String.format(errorMessage, roleType, aimBaseDataName, actualBaseDataName));
        }
    }

    /**
     * 生效日期配置
     *
     * @param scheme
     */
    private void setApplyYearCom(final DynamicObject scheme) {
        final ComboEdit applyYearControl = (ComboEdit) this.getControl(KEY_APPLYYEAR);
        // With no scheme, or a scheme whose id is 0, applyyear is optional and both it and
        // daterange are hidden.
        if (scheme == null || scheme.getLong("id") == 0L) {
            applyYearControl.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_APPLYYEAR, KEY_DATERANGE});
            return;
        }
        final String validity = scheme.getString("validity");
        if ("YEAR".equals(validity)) {
            applyYearControl.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_APPLYYEAR, KEY_DATERANGE});
            // YEAR validity: applyyear becomes required and visible, with five items from last
            // year to three years ahead. Example: if DateUtils.getDateYear returns Y, the items
            // are Y-1, Y, Y+1, Y+2 and Y+3, each using the year string as both caption and value.
            final List<ComboItem> applyYearList = new ArrayList<>(5);
            final int applyYear = DateUtils.getDateYear(new Date());
            // 从上一年开始，共五个年份
            int i = applyYear - 1;
            while (i < applyYear + 4) {
                final ComboItem comboItem = new ComboItem();
                final LocaleString caption = new LocaleString(String.valueOf(i));
                comboItem.setCaption(caption);
                comboItem.setValue(String.valueOf(i));
                applyYearList.add(comboItem);
                ++i;
            }
            // 设置申请年控件的下拉项
            applyYearControl.setComboItems(applyYearList);
        } else if ("PERPETUAL".equals(validity)) {
            // PERPETUAL hides the year and makes it optional; any other validity leaves the
            // control as it was.
            applyYearControl.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_APPLYYEAR, KEY_DATERANGE});
        }
    }

    private void setDateRangeByScheme(final DynamicObject scheme) {
        // Clears applyyear, begindate and enddate when there is no usable scheme.
        if (scheme == null || scheme.getLong("id") == 0L) {
            this.getModel().setValue("applyyear", null);
            this.getModel().setValue("begindate", null);
            this.getModel().setValue("enddate", null);
            return;
        }
        final String validity = scheme.getString("validity");
        if ("PERPETUAL".equals(validity)) {
            // PERPETUAL: there is no year, begindate is now, and enddate is what
            // DateUtils.getYearsLaterDate returns for now with 100.
            this.getModel().setValue("applyyear", null);
            this.getModel().setValue("begindate", new Date());
            this.getModel().setValue("enddate", DateUtils.getYearsLaterDate(new Date(), 100));
        } else if ("YEAR".equals(validity)) {
            // 申请年
            final String applyYear = (String) this.getModel().getValue("applyyear");
            // YEAR: the dates follow the year already chosen, and a blank year clears them.
            setDateRange(applyYear);
        }
    }

    private void setDateRange(final String applyYear) {
        // A blank year clears both dates before the scheme is even checked.
        if (StringUtils.isBlank(applyYear)) {
            this.getModel().setValue("begindate", null);
            this.getModel().setValue("enddate", null);
            return;
        }
        // 信控方案
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        if (ObjectUtils.isEmpty(scheme)) {
            return;
        }
        // 信控有效性
        final String validity = scheme.getString("validity");
        // Only YEAR schemes get dates here. The month and day of yearbegindate are applied to the
        // chosen year, and the end date is getYearsLaterDate of the begin date with 1. Example:
        // year N with a year-begin of month M, day D gives a begin of N/M/D and an end one step of
        // 1 later. The year values come from the combo built in setApplyYearCom, which holds
        // numeric strings for parseInt.
        if ("YEAR".equals(validity)) {
            //            获取信控方案的年初开始日期
            // 年初开始日期
            final Date yearBeginDate = scheme.getDate("yearbegindate");
            // 月、日
            final int month = DateUtils.getDateMonth(yearBeginDate);
            final int day = DateUtils.getDateDay(yearBeginDate);
            final Date beginDate = DateUtils.getSpecialDate(Integer.parseInt(applyYear), month, day);
            // 所选时间的下一年的年初开始时间
            final Date endDate = DateUtils.getYearsLaterDate(beginDate, 1);
            this.getModel().setValue("begindate", beginDate);
            this.getModel().setValue("enddate", endDate);
        }
    }

    /**
     * 获取维度成员动态字段映射器
     *
     * @return
     */
    private DimensionEntryFieldMapper getMapper() {

        // Builds a fresh mapper from the primary key of the scheme's dimension on every call while
        // a scheme is set.
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        if (!ObjectUtils.isEmpty(scheme)) {
            DynamicObject dimension = scheme.getDynamicObject(KEY_SCHEME_DIMENSION);
            mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        }
        return mapper;
    }

    private void setControlRoleField() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(KEY_SCHEME);
        // Every role field from BillEntityHelper starts in the hidden list; each role field of the
        // scheme's dimension then moves to the visible list.
        List<String> unvisiableKeys = new LinkedList<>();
        //遍历所有维度对应的字段名
        final String[] allRoleFields = BillEntityHelper.getAllRoleFields();
        unvisiableKeys.addAll(Arrays.asList(allRoleFields));
        List<String> visiableKeys = new LinkedList<>();
        EntryGrid grid = (EntryGrid) this.getControl("entry");
        if (scheme != null) {

            // Reads the dimension id through the scheme's dimension.id path and builds its own
            // mapper instead of calling getMapper.
            Object dimensionId = scheme.get("dimension.id");
            DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);
            final List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            // Writes each field type's base data key into the model so that the type fields match
            // the dimension; afterImportData checks the same pairing.
            for (String filedKey : fieldTypeKeys) {
                String baseDataKey = fieldMapper.getBaseDataKey(filedKey);
                this.getModel().setValue(filedKey, baseDataKey);
            }
            final List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
            for (String fieldKey : roleFieldKeys) {
                // Each shown role field takes the caption the mapper gives for its role.
                FieldEdit control = (FieldEdit) this.getControl(fieldKey);
                LocaleString roleDisplayName = fieldMapper.getRoleDisplayName(fieldKey);
                control.setCaption(roleDisplayName);
                visiableKeys.add(fieldKey);
                unvisiableKeys.remove(fieldKey);
            }
        }
        // Visibility calls are skipped for empty lists.
        if (!visiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

    }
}
