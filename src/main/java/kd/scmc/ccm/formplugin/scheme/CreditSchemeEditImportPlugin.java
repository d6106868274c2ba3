/*
 * Checks each row of a credit scheme import before it is written, and fills derived fields after
 * it is written. initImportData loads, once, the ids of the organizations the user may use for
 * this entity and keeps them in tempCache. beforeImportData then runs an ordered chain of row
 * checks: main org, validity and year start, currency isolation and exchange-rate table,
 * auto-created archives, default quota and days, quota-sharing orgs, and bill strategies. The
 * first failing check cancels the row, sets its message and stops afterImportData for that row.
 * afterImportData works on the model: it rejects duplicate sharing orgs and bill strategies by
 * throwing, appends the main org to the sharing rows, and sets status, org function, system flag
 * and year end. format4ImportAndApi turns raw cell values into maps that the other methods query
 * through their importprop key.
 */
package kd.scmc.ccm.formplugin.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.common.util.CommonUtils;
import kd.scmc.ccm.common.util.DateUtils;

public class CreditSchemeEditImportPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(CreditSchemeEditImportPlugin.class);
    /**
     * Holds two kinds of entries: "hasPermissionOrg", which is the permitted org id list written
     * by initImportData, and "mainorg_<value>", which is a loaded bos_org object keyed by the
     * identifying value of the main org cell. It lives on the plugin instance, so its entries last
     * as long as the instance does and are shared by every row that the instance handles.
     */
    private final Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // With no source rows there is nothing to validate, so the permission list is not loaded.
        if (sourceDataList.isEmpty()) {
            return;
        }

        IDataModel model = (IDataModel) e.getSource();
        // Only the first call queries the permission service. Later calls reuse the cached list.
        // If the service returns nothing, null is stored and the next call queries again.
        List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            // The list is scoped to this entity's name and the org view type "10", the same type
            // that beforeImportData passes to checkOrgFunction.
            hasPermissionOrg = getHasPermissionOrg(model.getDataEntityType().getName(), "10");
            this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();

        // Resolves the mainorg cell to a bos_org object. When the cell cannot be turned into a
        // map, or no org matches, the row passes through without any of the checks below.
        DynamicObject org = getOrgDataFromCache(sourceData);
        if (org == null) {
            return;
        }

        // The first check is the org-function test with type "10". Its failure message says that
        // the org is not an accounting organization.
        if (!checkOrgFunction((Long) org.getPkValue(), "10")) {
            e.setCancel(true);
            String errorMessage = String.format(
                    ResManager.loadKDString("授信组织“%1$s” 不是核算组织。", "CreditSchemeEditImportPlugin_10",
                            "scmc-ccm-formplugin"),
                    org.get("number"));
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        // The disabled-org test compares enable with the string "0". A row naming a disabled org
        // gets the generic "code wrong or filter not met" message rather than a specific one.
        if ("0".equals(org.get("enable"))) {
            e.setCancel(true);
            String errorMessage = String.format(
                    ResManager.loadKDString(
                            "“授信组织”下“授信组织编码：%1$s”导入失败。可能原因：1. 编码错误；2. 不符合基础资料字段查询条件。",
                            "CreditSchemeEditImportPlugin_20", "scmc-ccm-formplugin"),
                    org.get("number"));
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        // The cached list is filled by initImportData. If that never ran or found nothing, the
        // list is null, and every row with a resolvable main org fails here with the "does not
        // exist or no permission" message.
        List<Long> hasPermissionOrg = (List<Long>) this.tempCache.get("hasPermissionOrg");
        // contains compares the org's primary key object with the cached Long ids, so this only
        // matches when the key is a Long.
        if (hasPermissionOrg == null || !hasPermissionOrg.contains(org.getPkValue())) {
            e.setCancel(true);
            String errorMessage = String.format(
                    ResManager.loadKDString("授信组织“%1$s”不存在，或者没有权限。", "CreditSchemeEditImportPlugin_9",
                            "scmc-ccm-formplugin"),
                    org.get("number"));
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        //有效期是按年，请录入“年度起始日”
        Object validity = sourceData.get("validity");
        Object yearBeginDate = sourceData.get("yearbegindate");
        // The two validity rules mirror each other. YEAR requires a year start date and PERPETUAL
        // forbids one. Any other validity value, or a missing one, skips both rules.
        if ("YEAR".equals(validity) && CommonUtils.isNull(yearBeginDate)) {
            e.setCancel(true);
            String errorMessage = ResManager.loadKDString("“有效期”是按年，请录入“年度起始日”。", "CreditSchemeEditImportPlugin_7",
                    "scmc-ccm-formplugin");
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }
        //有效期是永久，不允许录入“年度起始日”
        else if ("PERPETUAL".equals(validity) && !CommonUtils.isNull(yearBeginDate)) {
            e.setCancel(true);
            String errorMessage =
                    ResManager.loadKDString("“有效期”是永久，不允许录入“年度起始日”。", "CreditSchemeEditImportPlugin_8", "scmc-ccm-formplugin");
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        //年度起始日不能超过系统的最大可选日期
        if (!CommonUtils.isNull(yearBeginDate)) {
            // The cell is cast to String and parsed as yyyy-MM-dd. A date later than the fixed
            // upper bound in the code cancels the row.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateBegin = format.parse((String) yearBeginDate);
                Date dateEnd = format.parse("2999-12-31");
                if (dateBegin.compareTo(dateEnd) > 0) {
                    e.setCancel(true);
                    String errorMessage = String.format(
                            ResManager.loadKDString("年度起始日的值 “%1$s”超出系统最大可选日期“2999-12-31”。",
                                    "CreditSchemeEditImportPlugin_21", "scmc-ccm-formplugin"),
                            yearBeginDate);
                    e.setCancelMessage(errorMessage);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            catch (ParseException exception) {
                logger.error(exception.getMessage());
            }
        }

        //“币种隔离”未开启，请录入“汇率表”，“币种隔离”已开启，不允许录入“汇率表”
        Boolean singlecurcontrol = (Boolean) sourceData.get("singlecurcontrol");
        Object exratetableObj = sourceData.get("exratetable");
        // Three cases apply. FALSE requires an exchange-rate table. TRUE forbids one. A null flag
        // skips both rules, whatever the exchange-rate cell holds.
        if (Objects.equals(singlecurcontrol, Boolean.FALSE)) {
            if (exratetableObj == null) {
                e.setCancel(true);
                String errorMessage = ResManager.loadKDString("“币种隔离”未开启，请录入“汇率表”。", "CreditSchemeEditImportPlugin_11",
                        "scmc-ccm-formplugin");
                e.setCancelMessage(errorMessage);
                e.setFireAfterImportData(false);
                return;
            }
        } else if (singlecurcontrol != null && exratetableObj != null) {
            e.setCancel(true);
            String errorMessage = ResManager.loadKDString("“币种隔离”已开启，不允许录入“汇率表”。", "CreditSchemeEditImportPlugin_12",
                    "scmc-ccm-formplugin");
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        // When the checktype cell cannot be turned into a map, the method returns at once. Every
        // later check is then skipped, including the archive, default, sharing-org and
        // bill-strategy checks, so the row is accepted.
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get("checktype"));
        if (propMap == null) {
            return;
        }
        // Only the number key is read. If the row names the check type by id or name,
        // checktypeNumber is null in the checks below.
        String checktypeNumber = (String) propMap.get("number");

        Boolean autocreatearchive = (Boolean) sourceData.get("autocreatearchive");
        if (Boolean.TRUE.equals(autocreatearchive)) {
            // Auto-created archives are allowed only for checktype numbers KZFW001 and KZFW002.
            // Any other number, including null, cancels the row.
            if (!"KZFW001".equals(checktypeNumber) && !"KZFW002".equals(checktypeNumber)) {
                //信用控制形式编码为“%1$s”，禁止自动创建档案。
                e.setCancel(true);
                String errorMessage = String.format(
                        ResManager.loadKDString("信用控制形式编码为“%1$s”，禁止自动创建档案。",
                                "CreditSchemeEditImportPlugin_13", "scmc-ccm-formplugin"),
                        checktypeNumber);
                e.setCancelMessage(errorMessage);
                e.setFireAfterImportData(false);
                return;
            }
            Map<?, ?> dimensionMap = format4ImportAndApi(sourceData.get("dimension"));
            if (dimensionMap != null) {
                // importprop names whichever of id, number or name was present in the dimension
                // cell. That same key and its value become the filter for loading the
                // ccm_dimension record.
                String dimensionImportPro = (String) dimensionMap.get("importprop");
                DynamicObject dimensionDO = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension",
                        "id,number,entry.role",
                        new QFilter[]{new QFilter(dimensionImportPro, "=", dimensionMap.get(dimensionImportPro))});
                if (dimensionDO != null) {
                    DynamicObjectCollection roleEntrys = dimensionDO.getDynamicObjectCollection("entry");
                    // Each role row of the dimension is inspected. The first row whose role
                    // basedata id is ccm_cusunicode cancels the import for this row.
                    if (roleEntrys != null && roleEntrys.size() > 0) {
                        for (DynamicObject row : roleEntrys) {
                            String basedataID = row.getString("role.basedata.id");
                            if ("ccm_cusunicode".equals(basedataID)) {
                                e.setCancel(true);
                                String errorMessage = ResManager.loadKDString("信控维度中包含客户统一码时，不允许自动创建档案。",
                                        "CreditSchemeEditImportPlugin_23", "scmc-ccm-formplugin");
                                e.setCancelMessage(errorMessage);
                                e.setFireAfterImportData(false);
                                return;
                            }
                        }
                    }
                }
            }
        }

        //信用控制形式为检查信用额度且自动创建档案时，方可录入默认额度。
        Object defaultquota = sourceData.get("defaultquota");
        // A default quota is accepted only when it is absent or equals the string "0", or when
        // autocreatearchive is not FALSE and the check type is KZFW001. For example, a quota of
        // "500" with autocreatearchive true and checktype KZFW002 is rejected. A null
        // autocreatearchive does not trigger the FALSE branch.
        if (defaultquota != null && !defaultquota.equals("0")
                && (Boolean.FALSE.equals(autocreatearchive) || !"KZFW001".equals(checktypeNumber))) {
            e.setCancel(true);
            String errorMessage = ResManager.loadKDString("信用控制形式为检查信用额度且自动创建档案时，方可录入默认额度。",
                    "CreditSchemeEditImportPlugin_14", "scmc-ccm-formplugin");
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        //信用控制形式为检查信用天数且自动创建档案时，方可录入默认信用天数。
        Object defaultdays = sourceData.get("defaultdays");
        // This applies the same rule as the default quota, but ties default days to checktype
        // KZFW002. A value of "0" always passes.
        if (defaultdays != null && !defaultdays.equals("0")
                && (Boolean.FALSE.equals(autocreatearchive) || !"KZFW002".equals(checktypeNumber))) {
            e.setCancel(true);
            String errorMessage = ResManager.loadKDString("信用控制形式为检查信用天数且自动创建档案时，方可录入默认信用天数。",
                    "CreditSchemeEditImportPlugin_15", "scmc-ccm-formplugin");
            e.setCancelMessage(errorMessage);
            e.setFireAfterImportData(false);
            return;
        }

        //控制组织范围是“集团范围”，不允许录入“额度共享范围”的组织
        List orgEntrySourceData = (List<?>) sourceData.get("orgentry");
        Object orgScope = sourceData.get("orgscope");
        // GLOBAL forbids sharing-org rows. Every other org scope, including a missing one,
        // requires at least one row, which the else branch enforces.
        if ("GLOBAL".equals(orgScope)) {
            if (orgEntrySourceData != null && orgEntrySourceData.size() > 0) {
                e.setCancel(true);
                String errorMessage =
                        ResManager.loadKDString("控制组织范围是“集团范围”时，不允许录入额度共享范围的“组织”。",
                                "CreditSchemeEditImportPlugin_16", "scmc-ccm-formplugin");
                e.setCancelMessage(errorMessage);
                e.setFireAfterImportData(false);
                return;
            }
        } else {
            //“控制组织范围”是“业务组织范围”时，请录入额度共享范围的”组织”。
            if (orgEntrySourceData == null || orgEntrySourceData.size() == 0) {
                e.setCancel(true);
                String errorMessage =
                        ResManager.loadKDString("控制组织范围是“业务组织范围”时，请录入额度共享范围的”组织”。",
                                "CreditSchemeEditImportPlugin_24", "scmc-ccm-formplugin");
                e.setCancelMessage(errorMessage);
                e.setFireAfterImportData(false);
                return;
            }

            // Sharing-org rows that are not maps, or whose org cell is empty, are skipped.
            // Duplicates are detected by number, so listing the same org number twice cancels the
            // row on the second occurrence.
            List<String> orgNums = new ArrayList(orgEntrySourceData.size());
            for (Object orgEntrySourceDatum : orgEntrySourceData) {
                if (orgEntrySourceDatum instanceof Map) {
                    Map<?, ?> orgEntryMap = (Map) orgEntrySourceDatum;
                    Map<?, ?> orgMap = (Map) orgEntryMap.get("org");
                    if (CommonUtils.isNull(orgMap)) {
                        continue;
                    }
                    String orgNum = (String) orgMap.get("number");

                    if (orgNums.contains(orgNum)) {
                        String errorMessage = String.format(
                                ResManager.loadKDString("额度共享范围的组织“%1$s”不能重复。",
                                        "CreditSchemeEditImportPlugin_17", "scmc-ccm-formplugin"),
                                orgNum);
                        e.setCancel(true);
                        e.setCancelMessage(errorMessage);
                        e.setFireAfterImportData(false);
                        return;
                    }

                    orgNums.add(orgNum);
                }
            }

            // The collected numbers are loaded from bos_org. Numbers that match no record are not
            // reported here.
            QFilter[] filters = {new QFilter("number", "in", orgNums)};
            Map<Object, DynamicObject> bos_orgFromDB =
                    BusinessDataServiceHelper.loadFromCache("bos_org", "enable,number", filters);
            // When none of the listed orgs exist, the method returns and the bill-strategy checks
            // below are skipped for this row.
            if (bos_orgFromDB == null || bos_orgFromDB.size() == 0) {
                return;
            }
            // Every loaded sharing org must pass the same org-function test, with type "10", that
            // the main org passed.
            for (DynamicObject orgDyObj : bos_orgFromDB.values()) {
                if (!checkOrgFunction((Long) orgDyObj.getPkValue(), "10")) {
                    e.setCancel(true);
                    String errorMessage = String.format(
                            ResManager.loadKDString("额度共享范围的组织“%1$s”不是核算组织。",
                                    "CreditSchemeEditImportPlugin_19", "scmc-ccm-formplugin"),
                            orgDyObj.get("number"));
                    e.setCancelMessage(errorMessage);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
        }

        // Bill strategy rows get the same duplicate-by-number check as the sharing orgs. Rows
        // without a billstrategy cell are ignored.
        List entrySourceData = (List<?>) sourceData.get("entry");
        if (entrySourceData != null && entrySourceData.size() > 0) {
            List<String> billStrategyNums = new ArrayList<>(entrySourceData.size());
            for (Object entryObj : entrySourceData) {
                if (entryObj instanceof Map) {
                    Map<?, ?> entryMap = (Map) entryObj;
                    Map<?, ?> billStrategyMap = (Map) entryMap.get("billstrategy");
                    if (CommonUtils.isNull(billStrategyMap)) {
                        continue;
                    }
                    String billStrategyNum = (String) billStrategyMap.get("number");
                    if (billStrategyNums.contains(billStrategyNum)) {
                        String errorMessage = String.format(
                                ResManager.loadKDString("单据策略编码“%1$s”不可重复。",
                                        "CreditSchemeEditImportPlugin_18", "scmc-ccm-formplugin"),
                                billStrategyNum);
                        e.setCancel(true);
                        e.setCancelMessage(errorMessage);
                        e.setFireAfterImportData(false);
                        return;
                    }
                    billStrategyNums.add(billStrategyNum);
                }
            }
            QFilter qFilter = new QFilter("number", "in", billStrategyNums);
            Map<Object, DynamicObject> billStrategyFromCache = BusinessDataServiceHelper.loadFromCache("ccm_billstrategy",
                    "number,status,checktype.number,entity.number,forwardaction,reduceops,increaseops,checkops",
                    new QFilter[]{qFilter});
            // When no listed strategy exists, the row is accepted without the status, check-type
            // and conflict checks.
            if (billStrategyFromCache == null || billStrategyFromCache.size() == 0) {
                return;
            }
            for (DynamicObject billStrategyObj : billStrategyFromCache.values()) {
                String status = (String) billStrategyObj.get("status");
                // Every loaded strategy must have status "C". Any other value cancels the row with
                // the "not available" message.
                if (!"C".equals(status)) {
                    String errorMessage = String.format(
                            ResManager.loadKDString("单据策略“%1$s”不可用。",
                                    "CreditSchemeEditImportPlugin_22", "scmc-ccm-formplugin"),
                            billStrategyObj.get("number"));
                    e.setCancel(true);
                    e.setCancelMessage(errorMessage);
                    e.setFireAfterImportData(false);
                    return;
                }
                String bschecktype = (String) billStrategyObj.get("checktype.number");
                // A strategy with an empty check type passes. A strategy with a non-empty check
                // type must match the scheme's checktype number.
                if (StringUtils.isNotEmpty(bschecktype) && !bschecktype.equals(checktypeNumber)) {
                    String errorMessage = String.format(
                            ResManager.loadKDString(
                                    "“单据策略”：编码“%1$s”的信用控制形式与当前信控方案的信用控制形式不一致，请修改。",
                                    "CreditSchemeEditImportPlugin_25", "scmc-ccm-formplugin"),
                            billStrategyObj.get("number"));
                    e.setCancel(true);
                    e.setCancelMessage(errorMessage);
                    e.setFireAfterImportData(false);
                    return;
                }
                // Every loaded strategy is paired with every other one, skipping itself by primary
                // key. The first pair that isSameBillStrategy reports as overlapping cancels the
                // row. Because pairs are tried in both orders, a conflict between A and B is found
                // when A is the outer item.
                for (DynamicObject otherBillStrategyObj : billStrategyFromCache.values()) {
                    if (!billStrategyObj.getPkValue().equals(otherBillStrategyObj.getPkValue())
                            && isSameBillStrategy(billStrategyObj, otherBillStrategyObj)) {
                        e.setCancel(true);
                        String errorMessage = String.format(
                                ResManager.loadKDString(
                                        "存在同一业务单据且操作相同（占用、返还、检查）的多个单据策略，不能导入。",
                                        "CreditSchemeEditImportPlugin_26", "scmc-ccm-formplugin"),
                                billStrategyObj.get("number"));
                        e.setCancelMessage(errorMessage);
                        e.setFireAfterImportData(false);
                        return;
                    }
                }

            }
        }

    }

    /**
     * Two strategies conflict only when they share the same business entity number and the same
     * forward action. Within that, they also need equal, non-empty reduce ops (when the action is
     * "reduce"), equal, non-empty increase ops (for any other action), or at least one common
     * check op.
     */
    private boolean isSameBillStrategy(DynamicObject billstrategy, DynamicObject otherBillstrategy) {
        if (billstrategy.getString("entity.number").equals(otherBillstrategy.getString("entity.number"))
                && billstrategy.getString("forwardaction").equals(otherBillstrategy.getString("forwardaction"))) {
            String forwardAction = billstrategy.getString("forwardaction");
            String reduceOps = billstrategy.getString("reduceops");
            String otherReduceops = otherBillstrategy.getString("reduceops");
            String increaseOps = billstrategy.getString("increaseops");
            String otherIncreaseOps = otherBillstrategy.getString("increaseops");
            boolean isReduceOpsEquals = false;
            boolean isIncreaseOpsEquals = false;
            if ("reduce".equals(forwardAction)) {
                if (StringUtils.isNotEmpty(reduceOps) && StringUtils.isNotEmpty(otherReduceops) && Objects.equals(reduceOps, otherReduceops)) {
                    isReduceOpsEquals = true;
                }
            } else {
                if (StringUtils.isNotEmpty(increaseOps) && StringUtils.isNotEmpty(otherIncreaseOps) && Objects.equals(increaseOps, otherIncreaseOps)) {
                    isIncreaseOpsEquals = true;
                }
            }
            // checkops is a comma-separated list and empty pieces are dropped. For example, "a,,b"
            // and "b,c" become [a, b] and [b, c]. They share b, so the method returns true even
            // when the reduce or increase ops differ.
            List<String> checkops = Stream.of(billstrategy.getString("checkops").split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            List<String> otherCheckOps = Stream.of(otherBillstrategy.getString("checkops").split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

            return isReduceOpsEquals || isIncreaseOpsEquals || !Collections.disjoint(checkops, otherCheckOps);
        } else {
            return false;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Runs after the row has been written into the model. Checks here read model values rather
        // than raw cells, and they fail by throwing KDBizException instead of cancelling the row.
        IDataModel model = this.getModel();

        DynamicObject mainOrg = (DynamicObject) model.getValue("mainorg");

        // Without a main org, none of the defaults below are set, including status, orgfunc, issys
        // and the year dates.
        if (mainOrg == null) {
            return;
        }

        String mainOrgNum = (String) mainOrg.get("number");

        DynamicObjectCollection orgEntrys = (DynamicObjectCollection) model.getValue("orgentry");
        if (orgEntrys != null && orgEntrys.size() != 0) {
            List<String> orgNumFromBill = new ArrayList<>(orgEntrys.size());
            boolean isEqual = false;
            // Repeats the duplicate sharing-org check against the model rows. Rows without an org
            // are skipped. The loop also records whether the main org's number is already among
            // the rows.
            for (DynamicObject orgEntry : orgEntrys) {
                DynamicObject org = (DynamicObject) orgEntry.get("org");
                if (org == null) {
                    continue;
                }

                String number = (String) org.get("number");
                if (orgNumFromBill.contains(number)) {
                    String errorMessage = String.format(
                            ResManager.loadKDString("额度共享范围的组织“%1$s”不能重复。",
                                    "CreditSchemeEditImportPlugin_17", "scmc-ccm-formplugin"),
                            number);
                    throw new KDBizException(errorMessage);
                }

                if (number.equals(mainOrgNum)) {
                    isEqual = true;
                }

                orgNumFromBill.add(number);
            }

            // add the main org to the sharing scope when it is not listed yet
            if (!isEqual) {
                // createNewEntryRow returns the index of the new row, and that index targets the
                // org value onto it.
                int row = this.getModel().createNewEntryRow("orgentry");
                model.setValue("org", mainOrg, row);
            }
        }

        DynamicObjectCollection bsEntryCol = (DynamicObjectCollection) model.getValue("entry");
        if (bsEntryCol != null && bsEntryCol.size() > 0) {
            // Repeats the duplicate bill-strategy check on the model. A repeated number throws,
            // which aborts the rest of this method.
            List<String> billStrategyNums = new ArrayList(bsEntryCol.size());
            for (DynamicObject billStrategyObj : bsEntryCol) {
                if (billStrategyObj != null && billStrategyObj.get("billstrategy") != null) {
                    DynamicObject billstrategy = (DynamicObject) billStrategyObj.get("billstrategy");
                    String billStrategyNum = billstrategy.getString("number");
                    if (billStrategyNums.contains(billStrategyNum)) {
                        String errorMessage = String.format(
                                ResManager.loadKDString("单据策略编码“%1$s”不可重复。",
                                        "CreditSchemeEditImportPlugin_18", "scmc-ccm-formplugin"),
                                billStrategyNum);
                        throw new KDBizException(errorMessage);
                    }

                    billStrategyNums.add(billStrategyNum);
                }
            }
        }

        // These values are fixed for every imported scheme and overwrite whatever the file
        // supplied for status, orgfunc and issys.
        model.setValue("status", "A");

        model.setValue("orgfunc", "HSZZ");

        model.setValue("issys", false);

        //年度截止日=年度起始日+1年

        Object validity = model.getValue("validity");

        // For YEAR validity, the end date is computed by DateUtils.getYearsLaterDate with an
        // offset of 1 from the start date, and only when a start date is present. For PERPETUAL
        // validity, both dates are cleared. Any other validity leaves both dates as they are.
        if ("YEAR".equals(validity)) {
            Object yearbegindate = model.getValue("yearbegindate");
            if (!CommonUtils.isNull(yearbegindate)) {
                model.setValue("yearenddate", DateUtils.getYearsLaterDate((Date) yearbegindate, 1));
            }
        } else if ("PERPETUAL".equals(validity)) {
            model.setValue("yearenddate", null);
            model.setValue("yearbegindate", null);
        }
    }

    /**
     * Normalizes an import cell into a map. A JSONObject is first re-parsed into a Map. A Map gets
     * an extra importprop entry naming the first non-null key among id, number and name, and it is
     * modified in place and returned. A JSONArray or ArrayList is wrapped under the key
     * sourceData. Anything else, including null, yields null.
     */
    private static Map<?, ?> format4ImportAndApi(Object sourceData) {
        if (sourceData instanceof JSONObject) {
            sourceData = SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        }
        if (sourceData instanceof Map) {
            Map<String, String> propMap = (Map) sourceData;
            // The order id, then number, then name decides which field callers filter on. For
            // example, a cell with both number and name uses number. When none of the three keys
            // is present, importprop is not added.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map) sourceData;
        } else if (sourceData instanceof JSONArray) {
            List list = new ArrayList(((JSONArray) sourceData).size());
            Map<String, Object> propMap = new HashMap(((JSONArray) sourceData).size());
            JSONArray Ids = (JSONArray) sourceData;
            for (int i = 0; i < Ids.size(); i++) {
                Object item = Ids.toArray()[i];
                list.add(item);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<String, Object> propMap = new HashMap<>(((ArrayList) sourceData).size());
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        return null;
    }

    /**
     * The cache key joins "mainorg_" with the identifying value. A lookup that finds no org stores
     * null, and null reads back as a miss, so a later row with the same value queries bos_org
     * again.
     */
    private DynamicObject getOrgDataFromCache(Map<String, Object> sourceData) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = format4ImportAndApi(sourceData.get("mainorg"));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) this.tempCache.get("mainorg_" + propMap.get(importProp));
            if (value == null) {
                QFilter[] qFilters = {new QFilter(importProp, "=", propMap.get(importProp))};
                value = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "enable,number", qFilters);
                this.tempCache.put("mainorg_" + propMap.get(importProp), value);
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * Converts the permission service's list of maps into Long ids parsed from each "id" string.
     * An empty or null result becomes null rather than an empty list, and beforeImportData treats
     * that as "no permission" for every row.
     */
    private static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
        List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);
        if (CommonUtils.isNull(hasPermissionOrgs)) {
            return null;
        }
        List<Long> orgs = new ArrayList<>(hasPermissionOrgs.size());
        for (Map<String, String> tempOrg : hasPermissionOrgs) {
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            orgs.add(tempOrgId);
        }
        return orgs;
    }

    /**
     * A thin static wrapper over OrgUnitServiceHelper.checkOrgFunction. Both callers in this class
     * pass the org type "10".
     */
    private static boolean checkOrgFunction(Long orgID, String orgType) {
        return OrgUnitServiceHelper.checkOrgFunction(orgID, orgType);
    }
}
