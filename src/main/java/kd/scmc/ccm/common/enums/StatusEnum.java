/*
 * Two bill statuses, each carrying the one-letter code that getValue returns.
 */
package kd.scmc.ccm.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
