/*
 * Combines the stored archive rows of one dimension value into one credit archive. The constructor
 * picks the normal row, which supplies id, unit and starting balance, while the quota adds up
 * every row. The balance is kept in memory only: recalculated shifts the current value into
 * oldBalance, and the service later writes both values into a recalculation detail. Nothing here
 * changes the stored rows.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.DimensionValue;

/**
 * 信用档案：信控方案下一个维度值的档案，即正式档案（normal）与生效中的临时档案（temp）
 */
public class CreditArchive {

    private final DimensionValue dimensionValue;
    private final List<DynamicObject> rawArchives;
    private final DynamicObject normalArchive;
    /**
     * Starts equal to balance and only moves when recalculated is called.
     */
    private BigDecimal oldBalance;
    private BigDecimal balance;

    /**
     * @param dimensionValue 维度值
     * @param rawArchives    该维度值的档案（ccm_archive），其中有一个正式档案
     */
    public CreditArchive(DimensionValue dimensionValue, List<DynamicObject> rawArchives) {
        this.dimensionValue = dimensionValue;
        this.rawArchives = new ArrayList<>(rawArchives);
        DynamicObject normal = null;
        // The first row whose archivetype is "normal" wins and later normal rows are ignored. With
        // none, the archive has id 0, a null unit and a zero balance.
        for (DynamicObject archive : rawArchives) {
            if ("normal".equals(archive.getString("archivetype"))) {
                normal = archive;
                break;
            }
        }
        this.normalArchive = normal;
        // A missing stored balance reads as zero.
        this.balance = normal == null ? BigDecimal.ZERO : nonNull(normal.getBigDecimal("balance"));
        this.oldBalance = this.balance;
    }

    /**
     * 重算后的余额：原余额记为重算前余额，新余额成为余额（档案本身不变）
     *
     * @param newBalance 重算出的余额
     */
    public void recalculated(BigDecimal newBalance) {
        // Calling this twice keeps only the last step: after recalculated(500) and then
        // recalculated(450), oldBalance is 500, not the stored balance.
        this.oldBalance = this.balance;
        this.balance = newBalance;
    }

    /** 正式档案与生效中的临时档案 */
    public List<DynamicObject> getRawArchives() {
        return Collections.unmodifiableList(rawArchives);
    }

    /** 正式档案 id */
    public long getId() {
        return normalArchive == null ? 0L : normalArchive.getLong("id");
    }

    /** 额度：各档案额度之和 */
    public BigDecimal getQuota() {
        BigDecimal quota = BigDecimal.ZERO;
        // Temporary rows add to the quota and a missing quota counts as zero; for example, a
        // normal quota of 800 plus a temporary 200 gives 1200.
        for (DynamicObject archive : rawArchives) {
            quota = quota.add(nonNull(archive.getBigDecimal("quota")));
        }
        return quota;
    }

    /** 余额：正式档案的余额（重算后为新余额） */
    public BigDecimal getBalance() {
        return balance;
    }

    /** 重算前的余额（未重算时同余额） */
    public BigDecimal getOldBalance() {
        return oldBalance;
    }

    /** 正式档案的单位（币别或计量单位）id */
    public Long getUnit() {
        return normalArchive == null ? null : normalArchive.getLong("unit");
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    private static BigDecimal nonNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
