/*
 * Returns fixed lists of four role and four role-type field keys, as a new array on each call,
 * whatever the number of roles in a dimension.
 */
package kd.scmc.ccm.common.helper;

/**
 * 信控单据的维度成员字段
 */
public class BillEntityHelper {

    /** 维度成员字段 role0..role3 */
    public static String[] getAllRoleFields() {
        return new String[]{"role0", "role1", "role2", "role3"};
    }

    /** 维度成员类型字段 roletype0..roletype3 */
    public static String[] getAllRoleTypeFields() {
        return new String[]{"roletype0", "roletype1", "roletype2", "roletype3"};
    }
}
