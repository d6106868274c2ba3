/*
 * Reads schemes and their credit archives effective today, and runs a two-step balance
 * recalculation. loadArchives turns dimension values into CreditArchive objects. recalculateNew
 * builds on it: it stores an unconfirmed record, computes quota minus journal sums for each
 * archive and saves one detail per archive, without touching the archives. recalculateConfirm then
 * takes that record id, copies each detail's new balance onto the stored archive and marks the
 * record confirmed, so it must follow recalculateNew. Apart from the scheme reader, the class
 * keeps no state between calls.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信控服务：信控方案、信用档案与信用重算
 */
public class CreditServiceFacade {

    private static final String ARCHIVE = "ccm_archive";
    private static final String JOURNAL = "ccm_journal";
    private static final String RECORD = "ccm_recalculaterecord";
    private static final String DETAIL = "ccm_recalculatedetail";
    /**
     * Compared case-sensitively; any other mode, null included, means the caller's own dimension
     * values are used.
     */
    private static final String MODE_ALL = "ALL";
    /** 重算记录状态：未确认、已确认 */
    private static final String UNCONFIRMED = "A";
    private static final String CONFIRMED = "B";

    private final SchemeReader schemeReader = new SchemeReader();

    /**
     * @param schemeId 方案 id
     * @return 信控方案；不存在时为 null
     */
    public CreditScheme getScheme(long schemeId) {
        return schemeReader.getScheme(schemeId);
    }

    /**
     * 方案下这些维度值今天生效的档案：每个有生效正式档案的维度值一个信用档案（含生效的临时档案），按维度值的顺序
     *
     * @param scheme          信控方案
     * @param dimensionValues 维度值
     * @return 信用档案集合
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        // Keyed by the joined text, so values with the same text collapse into one entry, which
        // keeps its first position but holds the last object given. A null list throws here.
        Map<String, DimensionValue> valueMap = new LinkedHashMap<>();
        for (DimensionValue dimensionValue : dimensionValues) {
            valueMap.put(dimensionValue.getValue(), dimensionValue);
        }
        List<CreditArchive> archives = new ArrayList<>(valueMap.size());
        // Returning early skips the query, which would otherwise run with an empty "in" list.
        if (valueMap.isEmpty()) {
            return new ArchiveCollection(archives);
        }
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("scheme", "=", scheme.getRawScheme().getPkValue());
        filter.and("dimensionvalue", "in", valueMap.keySet());
        // Both bounds use the edges of today, so an archive whose validity touches today at any
        // moment counts, such as one ending at 09:00 today or one starting at 18:00 today.
        filter.and("begindate", "<=", DateUtils.getEndOfDay(now));
        filter.and("enddate", ">=", DateUtils.getStartOfDay(now));
        DynamicObject[] rawArchives = BusinessDataServiceHelper.load(ARCHIVE,
                "id,scheme,archivetype,dimensionvalue,grade,quota,balance,quotatype,unit,begindate,enddate",
                new QFilter[]{filter});

        // 按维度值分组，正式档案排在前面
        Map<String, List<DynamicObject>> grouped = new HashMap<>();
        for (DynamicObject rawArchive : rawArchives) {
            // Groups by the exact stored text, so a value only matches when its joined text equals
            // the archive's dimensionvalue character for character.
            List<DynamicObject> group = grouped.computeIfAbsent(rawArchive.getString("dimensionvalue"),
                    key -> new ArrayList<>());
            if (isNormal(rawArchive)) {
                // Every normal row is moved to the front, so when there are two normal rows the
                // one read later ends up first and CreditArchive takes it as the normal archive.
                group.add(0, rawArchive);
            } else {
                group.add(rawArchive);
            }
        }
        for (Map.Entry<String, DimensionValue> entry : valueMap.entrySet()) {
            List<DynamicObject> group = grouped.get(entry.getKey());
            // Because any normal row sits at index 0, this keeps just the values with at least one
            // effective normal archive. A value with only temporary archives, or none, gets no
            // CreditArchive. The result follows valueMap order.
            if (group != null && isNormal(group.get(0))) {
                archives.add(new CreditArchive(entry.getValue(), group));
            }
        }
        return new ArchiveCollection(archives);
    }

    /**
     * 信用重算：新余额 = 额度 - 该方案、该维度值的信用流水金额之和（设了开始日期时只算业务日期不早于它的流水）。
     * 保存一条未确认的重算记录和每个维度值一条重算明细。
     *
     * @param scheme          信控方案
     * @param mode            维度范围：ALL 为方案的全部维度值，否则为 dimensionValues
     * @param dimensionValues 指定的维度值
     * @param beginDate       流水开始日期，可为空
     * @return {重算记录 id -> 带重算前后余额的信用档案}；没有可重算的档案时为空
     */
    public Map<Long, List<CreditArchive>> recalculateNew(CreditScheme scheme, String mode,
            List<DimensionValue> dimensionValues, Date beginDate) {
        Map<Long, List<CreditArchive>> result = new LinkedHashMap<>();
        List<DimensionValue> values = MODE_ALL.equals(mode) ? getAllDimensionValues(scheme) : dimensionValues;
        List<CreditArchive> archives = new ArrayList<>(loadArchives(scheme, values).values());
        // With no archives nothing is saved and the returned map is empty.
        if (archives.isEmpty()) {
            return result;
        }

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("scheme", scheme.getRawScheme());
        record.set("recstatus", UNCONFIRMED);
        record.set("begindate", beginDate);
        // The record is saved before the details so that its id exists to link each detail through
        // recrecordid.
        SaveServiceHelper.save(new DynamicObject[]{record});
        long recordId = record.getLong("id");

        // One query covers all archives. Values without journals are absent from the map and count
        // as zero used.
        Map<String, BigDecimal> journalAmounts = getJournalAmounts(scheme, archives, beginDate);
        DynamicObject[] details = new DynamicObject[archives.size()];
        for (int i = 0; i < archives.size(); i++) {
            CreditArchive archive = archives.get(i);
            String dimensionValue = archive.getDimensionValue().getValue();
            BigDecimal used = journalAmounts.getOrDefault(dimensionValue, BigDecimal.ZERO);
            // Example: a quota of 1000 (normal 800 plus temporary 200) and journals of 300 and 150
            // give a new balance of 550. The old balance is the normal archive's stored balance.
            archive.recalculated(archive.getQuota().subtract(used));

            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL);
            detail.set("recrecordid", recordId);
            // Only the normal archive's id is recorded, so a later confirmation writes to that
            // archive alone and temporary archives keep their balances.
            detail.set("archiveid", archive.getId());
            detail.set("dimensionvalue", dimensionValue);
            detail.set("oldbalance", archive.getOldBalance());
            detail.set("newbalance", archive.getBalance());
            details[i] = detail;
        }
        SaveServiceHelper.save(details);
        result.put(recordId, archives);
        return result;
    }

    /**
     * 确认重算：把每条重算明细的新余额写回其档案，重算记录置为已确认。
     * 明细已确定了档案，方案、维度范围和维度值不再使用。
     *
     * @param recordId        重算记录 id
     * @param scheme          信控方案
     * @param mode            维度范围
     * @param dimensionValues 指定的维度值
     * @return 确认成功为 true；记录不存在或不是未确认的记录时为 false
     */
    public boolean recalculateConfirm(Long recordId, CreditScheme scheme, String mode,
            List<DimensionValue> dimensionValues) {
        if (recordId == null) {
            return false;
        }
        // Only a record that is still unconfirmed matches. Confirming the same id a second time,
        // or passing an unknown id, returns false without writing anything.
        QFilter recordFilter = new QFilter("id", "=", recordId).and("recstatus", "=", UNCONFIRMED);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(RECORD, "id,recstatus",
                new QFilter[]{recordFilter});
        if (record == null) {
            return false;
        }

        // Details are read as plain query rows; the archives are loaded separately below as full
        // objects so that they can be saved.
        DynamicObjectCollection details = QueryServiceHelper.query(DETAIL, "archiveid,newbalance",
                new QFilter[]{new QFilter("recrecordid", "=", recordId)});
        // The set removes repeated ids, so each archive is loaded once.
        Set<Long> archiveIds = new LinkedHashSet<>();
        for (DynamicObject detail : details) {
            archiveIds.add(detail.getLong("archiveid"));
        }
        Map<Object, DynamicObject> archives = BusinessDataServiceHelper.loadFromCache(ARCHIVE, "id,balance",
                new QFilter[]{new QFilter("id", "in", archiveIds)});
        List<DynamicObject> changed = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            DynamicObject archive = archives.get(detail.getLong("archiveid"));
            // A detail whose archive no longer exists is skipped, and the record is still marked
            // confirmed.
            if (archive != null) {
                // The balance written is the one computed when the record was made; journals
                // posted since then are not counted here.
                archive.set("balance", detail.getBigDecimal("newbalance"));
                changed.add(archive);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));

        record.set("recstatus", CONFIRMED);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return true;
    }

    private static boolean isNormal(DynamicObject rawArchive) {
        return "normal".equals(rawArchive.getString("archivetype"));
    }

    /** 方案下全部正式档案的维度值 */
    private static List<DimensionValue> getAllDimensionValues(CreditScheme scheme) {
        // Takes every normal archive of the scheme whatever its dates; loadArchives later keeps
        // only those effective today. Each distinct text is parsed back with the scheme's
        // dimension.
        QFilter filter = new QFilter("scheme", "=", scheme.getRawScheme().getPkValue());
        filter.and("archivetype", "=", "normal");
        DynamicObjectCollection rows = QueryServiceHelper.query(ARCHIVE, "dimensionvalue", new QFilter[]{filter});
        Set<String> texts = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            texts.add(row.getString("dimensionvalue"));
        }
        List<DimensionValue> values = new ArrayList<>(texts.size());
        for (String text : texts) {
            DimensionValue value = new DimensionValue(scheme.getDimension());
            value.setValue(text);
            values.add(value);
        }
        return values;
    }

    /** 各维度值的信用流水金额之和 */
    private static Map<String, BigDecimal> getJournalAmounts(CreditScheme scheme, List<CreditArchive> archives,
            Date beginDate) {
        Set<String> texts = new LinkedHashSet<>();
        for (CreditArchive archive : archives) {
            texts.add(archive.getDimensionValue().getValue());
        }
        QFilter filter = new QFilter("scheme", "=", scheme.getRawScheme().getPkValue());
        filter.and("dimensionvalue", "in", texts);
        if (beginDate != null) {
            // Starting at midnight includes the whole begin day. There is no upper bound, so
            // journals dated after today also count.
            filter.and("bizdate", ">=", DateUtils.getStartOfDay(beginDate));
        }
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL, "dimensionvalue,amount",
                new QFilter[]{filter});
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject journal : journals) {
            BigDecimal amount = journal.getBigDecimal("amount");
            // Rows without an amount are skipped, and the rest are summed per dimension value
            // text.
            if (amount != null) {
                amounts.merge(journal.getString("dimensionvalue"), amount, BigDecimal::add);
            }
        }
        return amounts;
    }
}
