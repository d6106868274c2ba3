/*
 * Drives a bill form for requesting temporary credit quota, where each entry row names dimension
 * members under a credit scheme and is matched to a normal archive in ccm_archive. An archive
 * matches when its dimensionvalue equals the row's member keys joined by "-", each key being
 * masterid if the member's type has one and id otherwise, so keys 100 and 200 give "100-200".
 * After load or copy, all rows are filled from one batch query; after a member edit, one row is
 * filled from an archive valid today. Changing the scheme resets the entry, asking first when a
 * previous scheme existed, and the page cache keys cache_scheme and stopChange carry the old
 * scheme and a guard across the confirm callback. After each bind, captions, visibility and
 * mandatory flags of member, grade and check-type fields follow the scheme's dimension.
 */
package kd.scmc.ccm.formplugin.archive;

import java.util.Arrays;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.setting.BillFieldAssociatedCheckTypeMapper;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * @description 信控临时额度申请单据Form插件
 */
public class TempArchiveApplyEdit extends AbstractBillPlugIn {

    /** 信控方案--字段key */
    private final static String KEY_SCHEME = "scheme";

    /** 信控方案-信控维度--字段key */
    private final static String KEY_DIMENSION = "dimension";

    /** 币别--字段key */
    private final static String KEY_CURRENCY = "currency";

    /** 授信组织--字段key */
    private final static String KEY_ORG = "org";

    /** 信控等级 --字段key */
    private final static String KEY_GRADE = "grade";

    /** 基本计量单位 --字段key */
    private final static String KEY_MEASUREUNIT = "measureunit_qty";

    /** 缓存信控方案 --字段key */
    private final static String CACHE_SCHEME = "cache_scheme";


    /**
     * Listeners are attached here, and the dimension and org they use are read from the model at
     * this moment, not when the F7 opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 过滤信控维度
        filterDimension();

        // 过滤信控方案
        filterScheme();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Fills grade and quota-related columns of saved rows from current archives; it expects a
        // scheme to be set, since it reads the dimension key directly. The values written are not
        // user edits, so the changed flag is reset afterwards and the loaded bill is not treated
        // as modified.
        setValueByQueryArchives();
        // 取消datachanged标记
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A schemeId custom parameter, when the form is opened with one, preselects the scheme on
        // a new bill.
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();

        String schemeId = (String) parameter.getCustomParam("schemeId");

        DynamicObject org = (DynamicObject) getModel().getValue(KEY_ORG);

        // The scheme is applied only when it is enabled, has status C and belongs to the current
        // org; otherwise the new bill is left as created.
        if (StringUtils.isNotBlank(schemeId) && org != null) {
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("status", "=", "C"));
            filter.and("id", "=", Long.valueOf(schemeId));
            filter.and("mainorg", "=", org.getLong("id"));

            DynamicObject scheme = QueryServiceHelper.queryOne("ccm_scheme", "id,currency", new QFilter[] {filter});
            if (ObjectUtils.isEmpty(scheme)) {
                return;
            }

            // Setting scheme and currency and then calling schemeChange with null takes its
            // no-prompt branch, which rebuilds the entry with one blank row and refreshes field
            // display.
            getModel().setValue(KEY_SCHEME, scheme.getLong("id"));
            getModel().setValue(KEY_CURRENCY, scheme.getLong("currency"));

            // 对表体已有档案行上的档案进行清空
            schemeChange(null);
        }
    }

    /**
     * 表体信控维度成员匹配到档案
     * 
     * @param rowIndex
     * @param archives
     */
    private DynamicObject matchArchive(int rowIndex, DynamicObjectCollection archives, List<String> roleFieldKeys) {
        // Builds keys from the non-empty member fields only, in roleFieldKeys order, using
        // masterid when the member's type has that property and id otherwise; the joined string is
        // compared exactly with dimensionvalue, so both order and separator matter.
        LinkedList<String> roleValue = new LinkedList<>();
        for (String roleField : roleFieldKeys) {
            DynamicObject role = (DynamicObject) getModel().getValue(roleField, rowIndex);
            if (ObjectUtils.isEmpty(role)) {
                continue;
            }
            DynamicProperty property = role.getDynamicObjectType().getProperty("masterid");
            if (property == null) {
                roleValue.add(role.getString("id"));
            } else {
                roleValue.add(role.getString("masterid"));
            }
        }
        // Linear scan that returns the first archive whose dimensionvalue equals the joined keys,
        // or null when none does.
        for (DynamicObject archive : archives) {
            if (archive.getString("dimensionvalue").equals(String.join("-", roleValue))) {
                return archive;
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // stopChange is "true" only while confirmCallBack restores the old scheme, so that restore
        // does not raise a second scheme-change prompt.
        String stopChange = getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }

        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        for (ChangeData data : valueSet) {
            // Change entries that CommonUtils.isRealChanged does not count as real changes are
            // skipped.
            if (!CommonUtils.isRealChanged(data)) {
                continue;
            }
            final Object oldValue = data.getOldValue();

            // 信控方案
            if (KEY_SCHEME.equals(key)) {
                // A null oldValue means the scheme was empty before, so the entry is reset at
                // once; otherwise the user is asked first.
                schemeChange(oldValue);

            } else if (key.startsWith("role")) {
                // Only member fields of the scheme's dimension react; a field starting with "role"
                // that is not in the mapper's list is ignored. Without a scheme the method
                // returns, which also skips any remaining change entries.
                DynamicObject dimension = getDimension();
                if (dimension == null) {
                    return;
                }
                DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
                List<String> roleFieldKeys = roleFieldMapper.getRoleFieldKeys();
                for (String roleField : roleFieldKeys) {
                    if (!Objects.equals(roleField, key)) {
                        continue;
                    }
                    roleValueChanged(roleFieldKeys, data.getRowIndex());
                    break;
                }
            }
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill keeps its member values, so grade and quota columns are refreshed from
        // current archives after the copy.
        super.afterCopyData(e);

        // 对表体已有档案行进行赋值
        setValueByQueryArchives();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Display settings depend on the scheme bound to the model, so they are reapplied on every
        // bind and not only when the scheme changes.
        super.afterBindData(e);

        // 信控维度成员动态标签名称
        setControlRoleField();

        // 设置信控等级动态显隐
        showHiddenControlByGrade();

        // 设置信控方案关联的检查方式对应字段动态显隐
        setVisableByCheckType();

        // 设置信控维度成员必录
        setMustInputDimensionMember();

        // The upper limit comes from DateUtils.getDateBySpecifyValue; the control may be absent
        // from the layout, hence the null check.
        DateRangeEdit date = (DateRangeEdit) this.getView().getControl("daterangefield");
        if (date != null) {
            date.setMaxDate(DateUtils.getDateBySpecifyValue(2999, 12, 31));
        }
    }

    /**
     * 信控维度成员变化值(唯一性，单选不考虑下级)
     * 
     * @param roleFieldKeys 设置字段集合
     * @param currentRowIndex 变化的行
     */
    private void roleValueChanged(List<String> roleFieldKeys, int currentRowIndex) {

        IDataModel model = getModel();

        // 查询字段对应的关联检查方式集合
        BillFieldAssociatedCheckTypeMapper billMapper = new BillFieldAssociatedCheckTypeMapper(model.getDataEntity());
        // The associated field list is derived from the scheme's check types as read from the bill
        // entity, and is used both for clearing and for filling below.
        List<String> associatedFieldList = billMapper.getAssociatedFieldList();

        DynamicObject schemeObj = (DynamicObject) getModel().getValue(KEY_SCHEME);
        if (schemeObj == null) {
            return;
        }

        List<QFilter> filters = new LinkedList<>();
        List<String> pkValues = new LinkedList<>();

        // Collects one key per member field in dimension order; as soon as any member is empty,
        // the row's grade, mainarchiveid and associated fields are cleared and no query runs,
        // because the lookup needs every member.
        for (String roleField : roleFieldKeys) {
            DynamicObject roleObj = (DynamicObject) getModel().getValue(roleField, currentRowIndex);
            if (roleObj != null) {
                DynamicProperty property = roleObj.getDynamicObjectType().getProperty("masterid");
                pkValues
                    .add(property == null ? String.valueOf(roleObj.get("id")) : (String.valueOf(roleObj.get("masterid"))));
            } else {
                model.setValue(KEY_GRADE, null, currentRowIndex);
                model.setValue("mainarchiveid", null, currentRowIndex);
                for (String associatedField : associatedFieldList) {
                    model.setValue(associatedField, null, currentRowIndex);
                }
                return;
            }
        }

        // Dates are cleared only once all members are filled, before the lookup; if no archive is
        // found they stay empty.
        model.setValue("begindate", null, currentRowIndex);
        model.setValue("enddate", null, currentRowIndex);

        // Example: members with keys 100 and 200 give dimensionvalue "100-200". The filters keep
        // normal archives of this scheme whose period covers today: begindate no later than the
        // end of today and enddate no earlier than the start of today.
        filters.add(new QFilter("dimensionvalue", "=", String.join("-", pkValues)));
        filters.add(new QFilter("scheme", "=", schemeObj.getLong("id")));
        filters.add(new QFilter("archivetype", "=", "normal"));
        // 有效期间
        filters.add(new QFilter("begindate", "<=", DateUtils.getEndOfDay(TimeServiceHelper.now())).and(
            new QFilter("enddate", ">=", DateUtils.getStartOfDay(TimeServiceHelper.now()))));

        QFilter[] archiveFilers = filters.toArray(new QFilter[0]);

        // Only a single archive is read, and its grade and id are written to the row.
        DynamicObject archive = QueryServiceHelper.queryOne("ccm_archive",
            "id,grade,quota,begindate,enddate,quotatype,unit", archiveFilers);
        if (archive != null) {
            model.setValue("grade", archive.get(KEY_GRADE), currentRowIndex);
            model.setValue("mainarchiveid", archive.getLong("id"), currentRowIndex);
            // For each associated field, measureunit_qty receives the archive's unit, fields
            // starting with "temp" are left untouched, and every other associated field receives
            // the archive's quota.
            for (String associatedField : associatedFieldList) {
                if (KEY_MEASUREUNIT.equals(associatedField)) {
                    model.setValue(KEY_MEASUREUNIT, archive.get("unit"), currentRowIndex);
                } else if (!associatedField.startsWith("temp")) {
                    model.setValue(associatedField, archive.get("quota"), currentRowIndex);
                }
            }
            // When the archive has either date, the range control's earliest selectable date
            // becomes the archive's begindate, which is null if only enddate is set.
            if (!ObjectUtils.isEmpty(archive.getDate("begindate"))
                || !ObjectUtils.isEmpty(archive.getDate("enddate"))) {
                DateRangeEdit date = (DateRangeEdit) this.getControl("daterangefield");
                date.setMinDate(archive.getDate("begindate"));
            }
        }
    }

    /**
     * With oldValue null it resets at once: it copies the new scheme's currency, so a scheme must
     * be set here, replaces the entry with one blank row, clears the role type fields present on
     * the model and refreshes display. With an old value it only shows a Yes/No confirm; the reset
     * or rollback happens in confirmCallBack.
     */
    private void schemeChange(Object oldValue) {

        // 序时簿新增时regstaration方法
        if (oldValue == null) {
            DynamicObject newValue = (DynamicObject) getModel().getValue(KEY_SCHEME);
            getModel().setValue(KEY_CURRENCY, newValue.get(KEY_CURRENCY));
            getModel().deleteEntryData("temparchiveentry");
            getModel().createNewEntryRow("temparchiveentry");

            // 清空职能角色
            String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
            for (String clearFiledTypeKey : allRoleTypeFields) {
                // getProperty is passed to isNotBlank, so only keys that exist as properties on
                // this bill are cleared.
                if (StringUtils.isNotBlank(getModel().getProperty(clearFiledTypeKey))) {
                    getModel().setValue(clearFiledTypeKey, null);
                }
            }

            // 设置信控方案关联的检查方式对应字段动态显隐
            setVisableByCheckType();

            // 设置信控等级动态显隐
            showHiddenControlByGrade();

            // 设置信控维度成员动态标签名称
            setControlRoleField();

            // 设置信控维度成员必录
            setMustInputDimensionMember();
        } else { // 弹窗确认是否清除表体解析
            DynamicObject schemeOld = (DynamicObject) oldValue;
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeScheme", this);
            this.getView().showConfirm(
                ResManager.loadKDString("切换“信控方案”将清除单据信息，是否切换？", "TempArchiveApplyEdit_1", "scmc-ccm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBack);
            // The old scheme id is cached so a No answer can restore it; the callback arrives only
            // after the user answers, so this put runs first.
            this.getView().getPageCache().put(CACHE_SCHEME, schemeOld.getPkValue().toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        // Yes repeats the reset of schemeChange's first branch for the newly chosen scheme, and a
        // cleared scheme also clears the currency.
        if ("changeScheme".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                IBillModel model = (IBillModel) this.getModel();
                DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
                if (scheme == null) {
                    getModel().setValue(KEY_CURRENCY, null);
                } else {
                    getModel().setValue(KEY_CURRENCY, scheme.get(KEY_CURRENCY));
                }
                getModel().deleteEntryData("temparchiveentry");
                getModel().createNewEntryRow("temparchiveentry");
                // 清空职能角色信息
                String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
                for (String clearFiledTypeKey : allRoleTypeFields) {
                    if (StringUtils.isNotBlank(getModel().getProperty(clearFiledTypeKey))) {
                        getModel().setValue(clearFiledTypeKey, null);
                    }
                }
                // 设置信控等级动态显隐
                showHiddenControlByGrade();
                // 设置信控方案关联的检查方式对应字段动态显隐
                setVisableByCheckType();
                // 设置信控维度成员动态标签名称
                setControlRoleField();
                // 设置信控维度成员必录
                setMustInputDimensionMember();
            } else {
                // No puts the cached old scheme back, or clears the scheme if nothing was cached;
                // stopChange wraps the setValue so propertyChanged ignores this change instead of
                // prompting again.
                this.getPageCache().put("stopChange", "true");
                String schemeID = this.getView().getPageCache().get(CACHE_SCHEME);
                getModel().setValue(KEY_SCHEME, schemeID == null ? null : Long.parseLong(schemeID));
                this.getPageCache().put("stopChange", "false");
            }
        }
    }

    /**
     * 设置信控维度成员动态标签名称
     */
    private void setControlRoleField() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME);
        // 隐藏集合
        List<String> unvisiableKeys = new LinkedList<>();
        // Every role field starts in the hidden list; those of the scheme's dimension are moved to
        // the visible list with captions from the mapper, so with no scheme all member columns are
        // hidden.
        String[] allRoleFields = BillEntityHelper.getAllRoleFields();
        unvisiableKeys.addAll(Arrays.asList(allRoleFields));
        // 显示集合
        List<String> visiableKeys = new LinkedList<>();
        if (scheme != null) {
            Object dimensionId = scheme.get("dimension.id");
            DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);

            // 设置单据体表格列显示类型-默认基础资料
            List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            // Each field type key is set to the base data entity key its member column should use,
            // for example bd_customer.
            for (String filedKey : fieldTypeKeys) {
                String baseDataKey = fieldMapper.getBaseDataKey(filedKey);
                getModel().setValue(filedKey, baseDataKey);
            }

            // 设置动态标签名称
            List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
            for (String fieldKey : roleFieldKeys) {
                // Each role field key of the dimension is expected to have a FieldEdit control on
                // the form.
                FieldEdit control = (FieldEdit) this.getControl(fieldKey);
                LocaleString roleDisplayName = fieldMapper.getRoleDisplayName(fieldKey);
                control.setCaption(roleDisplayName);
                visiableKeys.add(fieldKey);
                unvisiableKeys.remove(fieldKey);
            }
        }
        // 批量设置显示
        if (!visiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        // 批量设置隐藏
        if (!unvisiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * 单据体信控维度过滤子项方法
     */
    private void filterDimension() {
        // 所有的信控维度
        String[] allRoleFields = BillEntityHelper.getAllRoleFields();
        // Listeners are attached only when a scheme with a dimension is present at registration,
        // and each captures that dimension and mapper.
        DynamicObject dimension = getDimension();
        if (dimension != null) {
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            for (String roleFieldKey : allRoleFields) {
                BasedataEdit roleF7 = (BasedataEdit) this.getControl(roleFieldKey);
                if (roleF7 != null) {
                    roleF7.addBeforeF7SelectListener(beforeF7SelectListener -> {
                        // Candidate values come from normal archives of the scheme that agree with
                        // the other members already filled on the current row; picking the second
                        // member after the first is set offers only values archived together with
                        // the first.
                        DynamicObjectCollection archives = getArchivesByRoleListener(roleFieldKey, dimension, mapper);

                        // 获得role的id集
                        Set<Long> roleIds = new HashSet<>();
                        archives.stream().forEach(archive -> roleIds.add(archive.getLong(roleFieldKey)));

                        // Archive column values are loaded as base data by id, and the filter then
                        // uses masterid when that type has it and id otherwise.
                        DynamicObject[] roles = BusinessDataServiceHelper.load(mapper.getFieldBaseDataKey(roleFieldKey),
                            "id", new QFilter[] {new QFilter("id", "in", roleIds)});
                        Set<Long> roleValueKeys = new HashSet<>(roles.length);

                        String filterField = "id";

                        // With no matching archives the key set stays empty, and a filter on an
                        // empty set is added.
                        if (!ObjectUtils.isEmpty(roles)) {
                            DynamicProperty property = roles[0].getDynamicObjectType().getProperty("masterid");
                            if (property != null) {
                                filterField = "masterid";
                            }

                            for (DynamicObject role : roles) {
                                roleValueKeys.add(role.getLong(filterField));
                            }
                        }

                        QFilter qFilter = new QFilter(filterField, "in", roleValueKeys);

                        ListShowParameter showParameter =
                            (ListShowParameter)beforeF7SelectListener.getFormShowParameter();
                        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        // The filter is appended to the list's existing filters, not put in their
                        // place.
                        listFilterParameter.getQFilters().add(qFilter);
                    });
                }
            }
        }
    }

    /**
     * 获得信控方案-信控维度
     * 
     * @return 信控维度
     */
    private DynamicObject getDimension() {
        // Returns the dimension of the chosen scheme, or null when no scheme is chosen.
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
        if (scheme == null) {
            return null;
        }
        return scheme.getDynamicObject(KEY_DIMENSION);
    }

    /**
     * 设置信控等级动态显隐 注：若信控维度不含客户隐藏
     */
    private void showHiddenControlByGrade() {
        // Grade is shown only when some field type of the dimension maps to bd_customer.
        boolean containsCustomer = isDimensionContainsCustomer();
        if (containsCustomer) {
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_GRADE});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_GRADE});
        }
    }

    /**
     * 信控方案关联信控维度是否包含客户
     * 
     * @return 是/否
     */
    private boolean isDimensionContainsCustomer() {
        // Checks each field type key of the scheme's dimension for the base data key bd_customer;
        // returns false without a scheme.
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME);
        if (!ObjectUtils.isEmpty(scheme)) {
            DynamicObject dimension = scheme.getDynamicObject(KEY_DIMENSION);
            DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            for (String fieldTypeKey : fieldTypeKeys) {
                String baseDataKey = fieldMapper.getBaseDataKey(fieldTypeKey);
                if ("bd_customer".equals(baseDataKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 信控方案过滤子项方法
     * 
     */
    private void filterScheme() {
        // 授信组织
        DynamicObject org = (DynamicObject) getModel().getValue(KEY_ORG);
        // 信控方案控件
        BasedataEdit schemeF7 = (BasedataEdit) this.getControl(KEY_SCHEME);
        // Without an org the F7 is cancelled with a tip; otherwise only schemes whose mainorg is
        // that org are listed.
        schemeF7.addBeforeF7SelectListener(beforeF7SelectListener -> {
            // 判断是否缺少授信组织
            if (ObjectUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入授信组织。", "TempArchiveApplyEdit_0",
                    "scmc-ccm-formplugin", new Object[0]));
                beforeF7SelectListener.setCancel(true);
                return;
            }
            QFilter orgFilter = new QFilter("mainorg", "=", org.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectListener.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(orgFilter);
        });
    }

    /**
     * 设置信控方案关联的检查方式对应字段动态显隐
     */
    private void setVisableByCheckType() {
        // 获取信控方案关联的检查方式,通过对应关系map设置字段显隐
        DynamicObject dataEntity = getModel().getDataEntity();
        // Fields associated with the scheme's check types are shown and the others hidden, one
        // setVisible call per field.
        BillFieldAssociatedCheckTypeMapper billMapper = new BillFieldAssociatedCheckTypeMapper(dataEntity);

        List<String> associatedFieldList = billMapper.getAssociatedFieldList();
        for (String associatedField : associatedFieldList) {
            this.getView().setVisible(Boolean.TRUE, new String[] {associatedField});
        }

        List<String> noAssociatedFieldList = billMapper.getNoAssociatedFieldList();
        for (String noAssociatedField : noAssociatedFieldList) {
            this.getView().setVisible(Boolean.FALSE, new String[] {noAssociatedField});
        }
    }

    /**
     * 设置单据体信控维度成员必录
     */
    private void setMustInputDimensionMember() {
        // Marks every member field of the dimension as mandatory; nothing happens without a
        // scheme, and fields marked earlier are not unmarked here.
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME);
        if (ObjectUtils.isEmpty(scheme)) {
            return;
        }
        Object dimensionId = scheme.get("dimension.id");
        DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper(dimensionId);
        List<String> fieldKeys = roleFieldMapper.getRoleFieldKeys();
        for (String fieldKey : fieldKeys) {
            BasedataEdit dimensionMemberControl = (BasedataEdit)this.getControl(fieldKey);
            dimensionMemberControl.setMustInput(true);
        }
    }

    /**
     * 根据信控方案-信控维度对表体成员进行查询（仅普通的）
     * 
     * @param roleFieldKey
     * @param dimension
     * @param roleFieldMapper
     * @return 档案集合
     */
    private DynamicObjectCollection getArchivesByRoleListener(String roleFieldKey, DynamicObject dimension,
        DimensionEntryFieldMapper roleFieldMapper) {
        // The filter ANDs scheme, normal type and one equality per other filled member on the
        // current entry row; the field being selected and empty members are skipped. A scheme must
        // be set, and only the selected field's column is returned.
        List<String> roleFieldKeys = roleFieldMapper.getRoleFieldKeys();

        // 表体已填信控职能角色
        int rowIndex = getModel().getEntryCurrentRowIndex("temparchiveentry");
        DynamicObject scheme = (DynamicObject) getModel().getValue(KEY_SCHEME);
        QFilter filter = new QFilter("scheme", "=", scheme.getLong("id"));
        filter.and(new QFilter("archivetype", "=", "normal"));
        for (String roleKey : roleFieldKeys) {
            DynamicObject role = (DynamicObject) getModel().getValue(roleKey, rowIndex);
            if (ObjectUtils.isEmpty(role)) {
                continue;
            }

            if (Objects.equals(roleKey, roleFieldKey)) {
                continue;
            }

            // Member values are compared by masterid when the type has it, else by id.
            if (role.getDynamicObjectType().getProperty("masterid") != null) {
                filter.and(new QFilter(roleKey, "=", role.getLong("masterid")));
            } else {
                filter.and(new QFilter(roleKey, "=", role.getLong("id")));
            }

        }

        DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", roleFieldKey, new QFilter[] {filter});

        return archives;
    }

    /**
     * 获得表体行的信控维度值，维度成员未填全时返回null
     * 
     * @param fieldKeys
     * @param row
     * @return
     */
    private String getDimensionValue(List<String> fieldKeys, DynamicObject row) {
        // Unlike matchArchive, returns null as soon as any member is missing or has no type, so
        // incomplete rows are left out of the batch query.
        List<String> pkValues = new LinkedList<>();
        for (String fieldKey : fieldKeys) {
            if (row.getDynamicObject(fieldKey) == null || row.getDynamicObject(fieldKey).getDynamicObjectType() == null) {
                return null;
            } else {
                DynamicProperty property = row.getDynamicObject(fieldKey).getDynamicObjectType().getProperty("masterid");
                if (property == null) {
                    pkValues.add(row.getDynamicObject(fieldKey).getString("id"));
                } else {
                    pkValues.add(row.getDynamicObject(fieldKey).getString("masterid"));
                }
            }

        }
        return String.join("-", pkValues);
    }

    /**
     * Gathers complete rows' dimension values, queries normal archives of the scheme with those
     * values in one call and no date filter, then matches each row by index through matchArchive.
     * Grade and associated fields are written the same way as in roleValueChanged, but
     * mainarchiveid and dates are not set.
     */
    private void setValueByQueryArchives() {
        IDataModel model = getModel();
        DynamicObject scheme = (DynamicObject) model.getValue(KEY_SCHEME);
        // 当前单据表体行
        DynamicObjectCollection temparchiveentrys =
            (DynamicObjectCollection)model.getValue("temparchiveentry");
        DynamicObject dimension = getDimension();
        DimensionEntryFieldMapper roleFieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleFieldKeys = roleFieldMapper.getRoleFieldKeys();
        List<String> dimensionValues = new LinkedList<>();
        // 获得所有表体行的信控维度值
        for (DynamicObject row : temparchiveentrys) {
            String dimensionValue = getDimensionValue(roleFieldKeys, row);
            if (dimensionValue != null) {
                dimensionValues.add(dimensionValue);
            }
        }
        // 批量查询
        List<QFilter> filters = new LinkedList<>();
        List<String> selectors = new LinkedList<>();

        // Selects the member columns plus grade, quota, quotatype, dimensionvalue and unit.
        for (String roleField : roleFieldKeys) {
            selectors.add(roleField);
        }
        // 信控等级-
        selectors.add(KEY_GRADE);
        // 取值判断关联检查方式
        selectors.add("quota");
        selectors.add("quotatype");
        selectors.add("dimensionvalue");
        selectors.add("unit");
        filters.add(new QFilter("scheme", "=", scheme.getLong("id")));
        filters.add(new QFilter("archivetype", "=", "normal"));
        filters.add(new QFilter("dimensionvalue", "in", dimensionValues));

        DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", String.join(",", selectors),
            filters.toArray(new QFilter[0]));
        // Rows are indexed through the model, since matchArchive reads members with getModel by
        // row index.
        int rowCount = getModel().getEntryRowCount("temparchiveentry");

        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = matchArchive(i, archives, roleFieldKeys);
            if (row != null) {
                model.setValue(KEY_GRADE, row.get(KEY_GRADE), i);
                // 查询字段对应的关联检查方式集合
                BillFieldAssociatedCheckTypeMapper billMapper =
                    new BillFieldAssociatedCheckTypeMapper(model.getDataEntity());
                List<String> associatedFieldList = billMapper.getAssociatedFieldList();
                for (String associatedField : associatedFieldList) {
                    if (KEY_MEASUREUNIT.equals(associatedField)) {
                        model.setValue(KEY_MEASUREUNIT, row.get("unit"), i);
                    } else if (!associatedField.startsWith("temp")) {
                        model.setValue(associatedField, row.get("quota"), i);
                    }
                }

            }
        }
    }

}
