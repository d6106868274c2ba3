/*
 * Runs the credit balance adjustment bill form. It limits the scheme and dimension-member (role)
 * lookups, and it shows and captions only the role fields that the selected scheme's dimension
 * defines. Once every role of an entry row has a value, it joins their ids into a dimension value
 * and loads the matching credit archive to fill in the archive id and balance. Changing the scheme
 * resets the entry and asks for confirmation when it replaces an earlier scheme; a page-cache flag
 * keeps the restore of the old scheme from re-entering propertyChanged. Import runs in order:
 * initImportData caches the permitted orgs, beforeImportData validates each bill and trims its
 * roles, and afterImportData matches each row to an archive and sets its balances.
 */
package kd.scmc.ccm.formplugin.journal;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.BillEntityHelper;
import kd.scmc.ccm.common.helper.BillImportHelper;
import kd.scmc.ccm.common.util.CommonUtils;

/**
 * <p>信用余额调整表单插件</p>
 */
public class BalanceAdjustmentEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Page cache key holding the primary key of the scheme that was selected before a change that
     * still awaits confirmation. schemeChange writes it, and the "No" branch of confirmCallBack
     * reads it to put the old scheme back.
     */
    private static final String CACHE_SCHEME = "cache_scheme";
    // 导入过程中使用的本地临时缓存
    private Map<String, Object> tempCache = new HashMap<>();

    /**
     * Registers this plugin as the F7 listener for the scheme field and for the role fields. Role
     * listeners are only added for the scheme already in the model at registration time, because
     * getMapper returns null without one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schemeF7 = this.getControl("scheme");
        if (schemeF7 != null) {
            schemeF7.addBeforeF7SelectListener(this);
        }
        roleFieldListener();
    }

    /** 维度成员F7监听 */
    private void roleFieldListener() {
        DimensionEntryFieldMapper mapper = this.getMapper();
        if (mapper == null) {
            return;
        }
        List<String> roleNumbers = mapper.getRoleNumbers();
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = mapper.getRoleFieldKey(roleNumber);
            BasedataEdit roleValueF7 = this.getControl(roleFieldKey);
            if (roleValueF7 != null) {
                roleValueF7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Prefills scheme and currency when the form was opened with a "schemeId" custom parameter and
     * an org is already set on the new bill.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        String schemeId = (String) parameter.getCustomParam("schemeId");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (StringUtils.isNotBlank(schemeId) && org != null) {
            // The scheme must match enable "1", status "C", the passed id and a main org equal to
            // the bill's org. If no row matches, the bill stays blank (see the isEmpty check
            // below).
            QFilter filter = new QFilter("enable", QCP.equals, "1");
            filter.and(new QFilter("status", QCP.equals, "C"));
            filter.and("id", QCP.equals, Long.valueOf(schemeId));
            filter.and("mainorg", QCP.equals, org.getLong("id"));
            DynamicObject scheme = QueryServiceHelper.queryOne("ccm_scheme", "id,currency", new QFilter[] { filter });
            if (ObjectUtils.isEmpty(scheme)) {
                return;
            }
            this.getModel().setValue("scheme", scheme.getLong("id"));
            this.getModel().setValue("currency", scheme.getLong("currency"));
        }
    }

    /**
     * After a copy, each row's archive balance is refreshed from current archive data, and the
     * adjusted balance is recomputed as balance plus amount. For example, balance 1000 and amount
     * -200 give 800. A null balance or amount counts as zero, so a null balance with amount 50
     * gives 50.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
        if (scheme == null || entry == null || entry.size() <= 0) {
            return;
        }
        // Gathers the non-blank dimension values of all copied rows so that every archive is
        // loaded in one facade call instead of one call per row.
        List<String> dimensionValueStrList = new ArrayList<>(16);
        for (DynamicObject row : entry) {
            String dimensionValueStr = row.getString("dimensionvalue");
            if (StringUtils.isBlank(dimensionValueStr)) {
                continue;
            }
            dimensionValueStrList.add(dimensionValueStr);
        }
        ArchiveCollection archives = getArchives(dimensionValueStrList, scheme);
        for (final DynamicObject row : entry) {
            final long archiveID = row.getLong("archiveid");
            // Rows whose archive id is zero or less skip the lookup and keep their copied balance,
            // but they still get their adjusted balance recomputed below.
            if (archiveID > 0L) {
                // Linear scan that matches the row's archive id against each loaded archive's id;
                // the first match sets the balance.
                for (final CreditArchive archive : archives.values()) {
                    if (archiveID == archive.getId()) {
                        row.set("balance", archive.getBalance());
                        break;
                    }
                }
            }
            final BigDecimal balance = (row.getBigDecimal("balance") != null) ? row.getBigDecimal("balance")
                    : BigDecimal.ZERO;
            final BigDecimal amount = (row.getBigDecimal("amount") != null) ? row.getBigDecimal("amount")
                    : BigDecimal.ZERO;
            row.set("adjustedbalance", balance.add(amount));
        }
    }

    /**
     * Re-applies role field visibility, captions and required flags whenever data is bound, for
     * example when an existing bill is opened. Both calls read the scheme from the model.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setControlRoleField();
        this.setRoleValueMustInput();
    }

    /**
     * Handles two cases. For the scheme field, an org is required and the list is limited to
     * schemes of that main org with one of two fixed check type numbers. For a role field of the
     * current scheme, the list is limited to values found in the scheme's normal archives that
     * agree with the other roles already filled in the focused row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        final DynamicObject org = (DynamicObject) model.getValue("org");
        final DynamicObject scheme = (DynamicObject) model.getValue("scheme");
        if ("scheme".equals(fieldKey)) {
            // Without an org the lookup is cancelled and a tip is shown, because the scheme filter
            // depends on the org id.
            if (ObjectUtils.isEmpty(org)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请录入授信组织。",
                                "BalanceAdjustmentEdit_6", "scmc-ccm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            final QFilter orgFilter = new QFilter("mainorg", QCP.equals, org.getLong("id"));
            final Set<String> checkType = new HashSet<String>();
            checkType.add("KZFW001");
            checkType.add("KZFW010");
            final QFilter checkTypeFilter = new QFilter("checktype.number", QCP.in, checkType);
            final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // orgFilter.and adds the check type condition to orgFilter and returns it. setFilter
            // then replaces whatever filter the list parameter carried.
            listFilterParameter.setFilter(orgFilter.and(checkTypeFilter));
        } else if (!ObjectUtils.isEmpty(scheme)) {
            final DimensionEntryFieldMapper mapper = this.getMapper();
            if (mapper != null) {
                final List<String> roleNumbers = mapper.getRoleNumbers();
                for (final String roleNumber : roleNumbers) {
                    final String roleFieldKey = mapper.getRoleFieldKey(roleNumber);
                    // The field key is compared ignoring case. Fields that are not a role of the
                    // scheme's dimension fall through and get no extra filter.
                    if (roleFieldKey.equalsIgnoreCase(fieldKey)) {
                        final DynamicObjectCollection archives = this.getArchivesByRoleListener(roleFieldKey, mapper);
                        // Gathers the ids of this role from the matching archive rows; the Set
                        // collapses duplicates when several archives share a value.
                        final Set<Long> roleIds = archives.stream().map(archive -> archive.getLong(roleFieldKey)).collect(Collectors.toSet());
                        // Loads the base data records of the role's entity. This shows whether
                        // that entity has a masterid, which decides how the list is filtered.
                        final DynamicObject[] roles = BusinessDataServiceHelper.load(mapper.getFieldBaseDataKey(roleFieldKey), "id", new QFilter[] { new QFilter("id", QCP.in, roleIds) });
                        final Set<Long> roleValueKeys = new HashSet<Long>(roles.length);
                        String filterField = "id";
                        if (!ObjectUtils.isEmpty(roles)) {
                            // All loaded records come from one entity, so the first record's type
                            // decides whether masterid exists. When it does, the filter uses
                            // master ids so the list matches the same key that roleValueChanged
                            // stores.
                            final DynamicProperty property = roles[0].getDynamicObjectType().getProperty("masterid");
                            if (property != null) {
                                filterField = "masterid";
                            }
                            for (final DynamicObject role : roles) {
                                roleValueKeys.add(role.getLong(filterField));
                            }
                        }
                        final QFilter qFilter = new QFilter(filterField, QCP.in, roleValueKeys);
                        final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        listFilterParameter.setFilter(qFilter);
                        // Stops after the first role field that matches; each field key maps to
                        // one role.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Skips all work while "stopChange" is "true", which confirmCallBack sets while it restores
     * the old scheme. Only changes that CommonUtils.isRealChanged accepts are handled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String stopChange = getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        final ChangeData[] changeSet = e.getChangeSet();
        final String key = e.getProperty().getName();
        for (final ChangeData data : changeSet) {
            if (!CommonUtils.isRealChanged(data)) {
                continue;
            }

            final Object oldValue = data.getOldValue();
            final Object newValue = data.getNewValue();
            // Role value fields start with "role". The "roletype" fields hold the base data keys
            // written by setControlRoleField and are excluded here.
            if (key.startsWith("role") && !key.startsWith("roletype")) {
                // Clearing a role value empties the row's balance, amount and adjusted balance,
                // because the row no longer points to a full dimension value.
                if (ObjectUtils.isEmpty(newValue)) {
                    this.getModel().setValue("balance", null, data.getRowIndex());
                    this.getModel().setValue("amount", null, data.getRowIndex());
                    this.getModel().setValue("adjustedbalance", null, data.getRowIndex());
                    continue;
                }
                final DimensionEntryFieldMapper fieldMapper = this.getMapper();
                if (fieldMapper == null) {
                    // With no scheme there is no mapper, and the method returns, so the remaining
                    // entries of the change set are not handled.
                    return;
                }
                final List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
                for (final String roleField : roleFieldKeys) {
                    if (!Objects.equals(roleField, key)) {
                        continue;
                    }
                    // Recomputes from all role fields of the row, not only the one that changed,
                    // because the dimension value joins every role.
                    this.roleValueChanged(roleFieldKeys, data.getRowIndex());
                    break;
                }
            } else {
                if (!"scheme".equals(key)) {
                    continue;
                }
                // Passes the old value so that schemeChange can tell a first selection from a
                // replacement.
                schemeChange(oldValue);
            }
        }
    }

    /**
     * With no previous scheme, the change applies at once: currency is taken from the new scheme,
     * the entry is reset, the role type fields are cleared, and required flags and visibility are
     * refreshed. When an earlier scheme existed, the model already holds the new scheme while a
     * Yes/No confirmation is shown, and confirmCallBack finishes or reverts the change.
     */
    private void schemeChange(final Object oldValue) {
        if (oldValue == null) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue("scheme");
            this.getModel().setValue("currency", newValue.get("currency"));
            // Deleting and then creating a row leaves the entry with exactly one blank row.
            this.getModel().deleteEntryData("entry");
            this.getModel().createNewEntryRow("entry");
            // Clears the role type header fields the entity defines so that setControlRoleField,
            // called after this, can refill them from the new dimension.
            final String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
            for (final String clearFiledTypeKey : allRoleTypeFields) {
                if (StringUtils.isNotBlank(this.getModel().getProperty(clearFiledTypeKey))) {
                    this.getModel().setValue(clearFiledTypeKey, null);
                }
            }
            this.setRoleValueMustInput();
            this.setControlRoleField();
        } else {
            DynamicObject scheme_old = (DynamicObject) oldValue;
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("changeScheme", this);
            this.getView().showConfirm(ResManager.loadKDString("切换“信控方案”将清除单据信息，是否切换？",
                    "BalanceAdjustmentEdit_7", "scmc-ccm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBack);
            // The old scheme's pk is cached for the "No" branch. The dialog result comes back
            // later through confirmCallBack, so saving it after showConfirm is in time.
            this.getView().getPageCache().put(CACHE_SCHEME, scheme_old.getPkValue().toString());
        }
    }

    /**
     * On "Yes", does the same reset as a first selection, and sets currency to null if the scheme
     * was cleared. On "No", sets the cached old scheme back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("changeScheme".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                IBillModel model = (IBillModel) this.getModel();
                DynamicObject scheme = (DynamicObject) model.getValue("scheme");
                if (scheme == null) {
                    getModel().setValue("currency", null);
                } else {
                    getModel().setValue("currency", scheme.get("currency"));
                }
                this.getModel().deleteEntryData("entry");
                this.getModel().createNewEntryRow("entry");
                final String[] allRoleTypeFields = BillEntityHelper.getAllRoleTypeFields();
                for (final String clearFiledTypeKey : allRoleTypeFields) {
                    if (StringUtils.isNotBlank(this.getModel().getProperty(clearFiledTypeKey))) {
                        this.getModel().setValue(clearFiledTypeKey, null);
                    }
                }
                this.setRoleValueMustInput();
                this.setControlRoleField();
            } else {
                // Raises the flag so that setting the old scheme back does not go through
                // propertyChanged again and open a second confirmation. The flag is lowered right
                // after.
                getPageCache().put("stopChange", "true");
                String schemeID = this.getView().getPageCache().get(CACHE_SCHEME);
                getModel().setValue("scheme",
                        schemeID == null ? null : Long.parseLong(schemeID));
                getPageCache().put("stopChange", "false");
            }
        }
    }

    /**
     * 设置动态字段
     */
    private void setControlRoleField() {
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        final List<String> unvisiableKeys = new LinkedList<>();
        final String[] allRoleFields = BillEntityHelper.getAllRoleFields();
        unvisiableKeys.addAll(Arrays.asList(allRoleFields));
        final List<String> visiableKeys = new LinkedList<>();
        if (scheme != null) {
            final Object dimensionId = scheme.get("dimension.id");
            final DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);
            final List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            for (final String filedKey : fieldTypeKeys) {
                final String baseDataKey = fieldMapper.getBaseDataKey(filedKey);
                this.getModel().setValue(filedKey, baseDataKey);
            }
            final List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
            for (final String fieldKey : roleFieldKeys) {
                final FieldEdit control = this.getControl(fieldKey);
                final LocaleString roleDisplayName = fieldMapper.getRoleDisplayName(fieldKey);
                control.setCaption(roleDisplayName);
                visiableKeys.add(fieldKey);
                unvisiableKeys.remove(fieldKey);
            }
        }
        if (!visiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * 维度成员变化改变维度值, 并关联对应的信用档案
     * 
     * @param roleFieldKeys 维度成员字段列表
     * @param currentRowIndex 变化的行
     */
    private void roleValueChanged(final List<String> roleFieldKeys, final int currentRowIndex) {
        if (ObjectUtils.isEmpty(roleFieldKeys)) {
            return;
        }
        final List<String> pkValues = new LinkedList<>();
        for (final String roleFieldKey : roleFieldKeys) {
            final DynamicObject roleFieldValue = (DynamicObject) this.getModel().getValue(roleFieldKey, currentRowIndex);
            if (roleFieldValue != null) {
                final DynamicProperty property = roleFieldValue.getDynamicObjectType().getProperty("masterid");
                if (property == null) {
                    pkValues.add(roleFieldValue.getString("id"));
                } else {
                    pkValues.add(roleFieldValue.getString("masterid"));
                }
            } else {
                return;
            }
        }
        String dimensionValue = "";
        if (pkValues.size() > 0) {
            dimensionValue = String.join("-", pkValues);
        }
        // The dimension value is written before the lookup, so the row keeps it even when no
        // archive matches.
        this.getModel().setValue("dimensionvalue", dimensionValue, currentRowIndex);
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        final ArchiveCollection archives = this.getArchive(dimensionValue, scheme);
        this.getModel().setValue("archiveid", null, currentRowIndex);
        this.getModel().setValue("balance", null, currentRowIndex);
        for (final CreditArchive archive : archives.values()) {
            this.getModel().setValue("archiveid", archive.getId(), currentRowIndex);
            this.getModel().setValue("balance", archive.getBalance(), currentRowIndex);
        }
    }

    /**
     * 返回信用档案
     * 
     * @param dimensionValueStr 维度值
     * @param schemeObj         信用方案
     * @return 信用档案集合
     */
    private ArchiveCollection getArchive(final String dimensionValueStr, final DynamicObject schemeObj) {
        final CreditServiceFacade facade = new CreditServiceFacade();
        final CreditScheme scheme = facade.getScheme(schemeObj.getLong("id"));
        final List<DimensionValue> dimensionValues = new LinkedList<>();
        final Dimension dimension = scheme.getDimension();
        final DimensionValue dimensionValue = new DimensionValue(dimension);
        dimensionValue.setValue(dimensionValueStr);
        dimensionValues.add(dimensionValue);
        final ArchiveCollection archives = facade.loadArchives(scheme, dimensionValues);
        return archives;
    }

    /**
     * 返回信用档案
     * 
     * @param dimensionValueStrList 维度值列表
     * @param schemeObj             信用方案
     * @return 信用档案集合
     */
    private ArchiveCollection getArchives(final List<String> dimensionValueStrList, final DynamicObject schemeObj) {
        final CreditServiceFacade facade = new CreditServiceFacade();
        final CreditScheme scheme = facade.getScheme(schemeObj.getLong("id"));
        final List<DimensionValue> dimensionValues = new LinkedList<>();
        final Dimension dimension = scheme.getDimension();
        for (final String dimensionValueStr : dimensionValueStrList) {
            final DimensionValue dimensionValue = new DimensionValue(dimension);
            dimensionValue.setValue(dimensionValueStr);
            dimensionValues.add(dimensionValue);
        }
        final ArchiveCollection archives = facade.loadArchives(scheme, dimensionValues);
        return archives;
    }

    /** 设置维度成员为必录项 */
    private void setRoleValueMustInput() {
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        if (ObjectUtils.isEmpty(scheme)) {
            return;
        }
        final DimensionEntryFieldMapper fieldMapper = this.getMapper();
        if (fieldMapper == null) {
            return;
        }
        final List<String> roleFieldKeys = fieldMapper.getRoleFieldKeys();
        for (final String roleFieldKey : roleFieldKeys) {
            final BasedataEdit dimensionMemberControl = this.getControl(roleFieldKey);
            dimensionMemberControl.setMustInput(true);
        }
    }

    /** 返回信控方案维度的字段映射 */
    private DimensionEntryFieldMapper getMapper() {
        DimensionEntryFieldMapper mapper = null;
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        if (!ObjectUtils.isEmpty(scheme)) {
            final DynamicObject dimension = scheme.getDynamicObject("dimension");
            mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        }
        return mapper;
    }

    /** 根据录入的值, 返回过滤条件, 显示可录入的维度成员数据 */
    private DynamicObjectCollection getArchivesByRoleListener(final String roleFieldKey, final DimensionEntryFieldMapper roleFieldMapper) {
        final List<String> roleFieldKeys = roleFieldMapper.getRoleFieldKeys();
        final int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        final DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        final QFilter filter = new QFilter("scheme", QCP.equals, scheme.getLong("id"));
        filter.and(new QFilter("archivetype", QCP.equals, "normal"));
        for (final String roleKey : roleFieldKeys) {
            final DynamicObject role = (DynamicObject) this.getModel().getValue(roleKey, rowIndex);
            if (!ObjectUtils.isEmpty(role) && !Objects.equals(roleKey, roleFieldKey)) {
                if (role.getDynamicObjectType().getProperty("masterid") != null) {
                    filter.and(new QFilter(roleKey, QCP.equals, role.getLong("masterid")));
                } else {
                    filter.and(new QFilter(roleKey, QCP.equals, role.getLong("id")));
                }
            }
        }
        final DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", roleFieldKey, new QFilter[] { filter });
        return archives;
    }

    /**
     * <p>
     * 导入之前的初始化方法, 此时引入的数据为原始数据
     * </p>
     */
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }
        IDataModel model = (IDataModel) e.getSource();
        List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            hasPermissionOrg = this.getHasPermissionOrg(model.getDataEntityType().getName(), "10");
            this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    /**
     * <p>
     * 信控余额调整表导入之前会调用此方法
     * 注 此时的引入数据为原始数据(非bills)
     * 每次导入单据都会进行如下校验
     * 1. 业务单据编号是否存在
     * 2. 授信组织是否为核算组织
     * 3. 授信组织是否在该用户权限范围内
     * 4. 信控方案是否有效, 授信组织是否对应同一个
     * 5. 按信控维度填充维度类型, 并清除多余的维度成员
     * </p>
     * 
     * @param e 导入之前事件参数
     */
    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        // Each failed check below cancels the bill, sets a message where one applies and turns off
        // afterImportData for that bill, so later checks can rely on the earlier ones having
        // passed.
        super.beforeImportData(e);

        final Map<String, Object> sourceData = e.getSourceData();
        // A bill with no source data is cancelled without a message.
        if (sourceData == null) {
            e.setCancel(true);
            e.setFireAfterImportData(false);
            return;
        }
        final String billno = (String) sourceData.get("billno");
        final Map<String, Object> opMap = e.getOption();
        final String type = (String) opMap.get("importtype");
        // The duplicate bill number check runs only for import type "new"; other import types let
        // an existing number through.
        if ("new".equals(type)
                && QueryServiceHelper.exists("ccm_balanceadjustment",
                        new QFilter[] { new QFilter("billno", "=", billno) })) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("单据编号已存在，请重新输入。", "BalanceAdjustmentEdit_2", "scmc-ccm-formplugin",
                    new Object[0]));
            e.setFireAfterImportData(false);
            return;
        }
        // Resolves the org from the property the import used (its "importprop") and loads id,
        // number and masterid, which the later checks need.
        final DynamicObject org = this.getBaseDataFromCache(sourceData, "org", "bos_org", "id,number,masterid", null);
        if (org == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请录入授信组织。", "BalanceAdjustmentEdit_6", "scmc-ccm-formplugin",
                    new Object[0]));
            e.setFireAfterImportData(false);
            return;
        }
        // Uses the same function code "10" that initImportData passed to the permission lookup.
        if (!checkOrgFunction((Long) org.getPkValue(), "10")) {
            e.setCancel(true);
            e.setCancelMessage(
                    String.format(ResManager.loadKDString("授信组织“%1$s” 不是核算组织。", "BalanceAdjustmentEdit_1",
                            "scmc-ccm-formplugin", new Object[0]), org.get("number")));
            e.setFireAfterImportData(false);
            return;
        }
        final List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
        // If the permission list is null, for example when initImportData did not run or the
        // service returned nothing, every bill fails here. The message shows the raw imported org
        // value.
        if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            final Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get("org"));
            e.setCancel(true);
            e.setCancelMessage(
                    String.format(ResManager.loadKDString("授信组织“%1$s”不在用户权限范围内。",
                            "BalanceAdjustmentEdit_5", "scmc-ccm-formplugin", new Object[0]),
                            propMap.get(propMap.get("importprop"))));
            e.setFireAfterImportData(false);
            return;
        }
        final DynamicObject scheme = this.getBaseDataFromCache(sourceData, "scheme", "ccm_scheme",
                "enable,status,mainorg,dimension.id", null);
        // The scheme must have enable "1" and a status equal to StatusEnum.AUDIT's value.
        if (scheme == null || !"1".equals(scheme.getString("enable"))
                || !StatusEnum.AUDIT.getValue().equals(scheme.getString("status"))) {
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("请检查信控方案是否为“审核态”，并且“已启用”。", "BalanceAdjustmentEdit_0",
                            "scmc-ccm-formplugin", new Object[0]));
            e.setFireAfterImportData(false);
            return;
        }
        final DynamicObject schemeOrg = scheme.getDynamicObject("mainorg");
        // The two orgs are compared by masterid, not by id.
        if (!Objects.equals(schemeOrg.get("masterid"), org.get("masterid"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("授信组织与信控方案的授信组织不一致。", "BalanceAdjustmentEdit_3", "scmc-ccm-formplugin",
                    new Object[0]));
            e.setFireAfterImportData(false);
            return;
        }
        List<String> fieldTypeKeys = new ArrayList<String>();
        if (scheme != null) {
            final Object dimensionId = scheme.get("dimension.id");
            final DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);
            fieldTypeKeys = fieldMapper.getFieldTypeKeys();
            // Writes each of the dimension's field type keys with its base data key into the
            // source data, so the imported bill carries the role types of the scheme's dimension.
            for (final String filedKey : fieldTypeKeys) {
                final String baseDataKey = fieldMapper.getBaseDataKey(filedKey);
                e.getSourceData().put(filedKey, baseDataKey);
            }
        }
        // Rebuilds the entry as a JSONArray of the row maps found under "sourceData" of the
        // formatted entry value.
        final Map<?, ?> schemeEntryMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("entry"));
        if (schemeEntryMap != null) {
            final List<Map<String, Map>> schemeEntry = (List<Map<String, Map>>) schemeEntryMap.get("sourceData");
            final JSONArray billEntryArray = new JSONArray();
            for (final Map<String, Map> entry : schemeEntry) {
                final int roleNum = fieldTypeKeys.size();
                // Nulls the role fields beyond the dimension's role count, counting down from
                // role3. With two roles, role3 and role2 are cleared and role0 and role1 stay;
                // with four roles the loop does not run.
                for (int i = 3; i >= roleNum; --i) {
                    entry.put("role" + i, null);
                }
                billEntryArray.add(entry);
            }
            e.getSourceData().put("entry", billEntryArray);
        }
    }

    /**
     * 根据基础资料属性, 从缓存中获取基础资料
     * 
     * @param sourceData     原始数据
     * @param propName       属性
     * @param propEntityName 基础资料属性
     * @return 基础资料DO
     */
    private DynamicObject getBaseDataFromCache(final Map<String, Object> sourceData, final String propName,
            final String propEntityName, String select, QFilter[] qFilters) {
        if (sourceData == null) {
            return null;
        }
        final Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) this.tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                if (qFilters == null) {
                    qFilters = new QFilter[] { new QFilter(importProp, QCP.equals, propMap.get(importProp)) };
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select, qFilters);
            }
            return value;
        }
        return null;
    }

    /**
     * 获得所有有权限组织
     * 
     * @param entityName  实体标识
     * @param orgViewType 权限类型
     * @return List<Long> 数据权限范围信息
     */
    private List<Long> getHasPermissionOrg(final String entityName, final String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        final List<Long> orgs = new ArrayList<Long>(hasPermissionOrgs.size());
        for (final Map<String, String> tempOrg : hasPermissionOrgs) {
            final Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }
        return orgs;
    }

    /**
     * 校验组织是否存在某个组织职能
     * 
     * @param orgID   组织ID
     * @param orgType 组织职能
     * @return 校验布尔值
     */
    private static boolean checkOrgFunction(final Long orgID, final String orgType) {
        return OrgUnitServiceHelper.checkOrgFunction(orgID, orgType);
    }

    /**
     * <p>
     * 完善调整表单的数据, 创建档案显示, 如果导入的维度成员信息无法匹配到对应的信用档案, 则取消业务单据引入。
     * 单据未引入, 维度成员填写错误的时候信用档案为空
     * </p>
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Each imported bill is set to the SAVE status value whatever the file contained.
        super.afterImportData(e);
        getModel().setValue("billstatus", StatusEnum.SAVE.getValue());
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null || scheme == null) {
            return;
        }
        final Object dimensionId = scheme.get("dimension.id");
        final DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimensionId);
        final List<String> fieldTypeKeys = fieldMapper.getFieldTypeKeys();
        // Starts at -1 and is increased before any other step, so it holds the 0-based index of
        // the current row. Null rows still advance it, which keeps cancel messages on the right
        // row.
        int rowCount = -1;
        final DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (final DynamicObject row : entry) {
            ++rowCount;
            if (row == null) {
                continue;
            }
            final int roleNum = fieldTypeKeys.size();
            // Clears the role fields beyond the dimension's role count again, on the built row,
            // the same way beforeImportData does on the source map.
            for (int i = 3; i >= roleNum; --i) {
                row.set("role" + i, null);
            }
            final List<String> pkValues = new LinkedList<String>();
            for (int i = 0; i < roleNum; ++i) {
                final DynamicObject roleObj = (DynamicObject) row.get("role" + i);
                if (roleObj != null) {
                    final DynamicProperty property = roleObj.getDynamicObjectType().getProperty("masterid");
                    pkValues.add(
                            (property == null) ? String.valueOf(roleObj.get("id")) : String.valueOf(roleObj.get("masterid")));
                }
            }
            final int inputRoleValSize = pkValues.size();
            // A row is rejected when fewer role values were resolved than the dimension has roles.
            // For example, three roles with two filled fail. The zero check also rejects a row
            // when the dimension has no roles.
            if (inputRoleValSize == 0 || inputRoleValSize < roleNum) {
                e.setCancel(true);
                e.addCancelMessage(rowCount, 0,
                        ResManager.loadKDString("导入的维度成员值与信控方案的信控维度不匹配。", "BalanceAdjustmentEdit_8",
                                "scmc-ccm-formplugin", new Object[0]));
                continue;
            }
            final String dimensionValue = String.join("-", pkValues);
            row.set("dimensionvalue", dimensionValue);
            // 设置维度成员对应的额度
            final ArchiveCollection archives = getArchive(dimensionValue, scheme);

            // A complete dimension value that matches no archive cancels the import with a message
            // on this row.
            if (archives.size() == 0) {
                e.setCancel(true);
                e.addCancelMessage(rowCount, 0,
                        ResManager.loadKDString("导入的维度和信控方案无法匹配有效的信用档案。", "BalanceAdjustmentEdit_4",
                                "scmc-ccm-formplugin", new Object[0]));
                continue;
            }
            // The archive id is set only for an archive whose raw archives include a "normal" one.
            // Balance and adjusted balance are set for every archive returned, so with several
            // archives the last one wins. For example, amount 300 and balance 1000 give an
            // adjusted balance of 1300.
            for (final CreditArchive archive : archives.values()) {
                List<DynamicObject> rawArchives = archive.getRawArchives();
                for (DynamicObject rawArchive : rawArchives) {
                    if ("normal".equals(rawArchive.getString("archivetype"))) {
                        row.set("archiveid", archive.getId());
                    }
                }
                row.set("balance", archive.getBalance());
                row.set("adjustedbalance", row.getBigDecimal("amount").add(archive.getBalance()));
            }
        }
    }
}
