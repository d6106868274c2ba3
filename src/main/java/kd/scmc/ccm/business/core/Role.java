/*
 * A role known only by its code: equality and hash use the code alone, which lets Role act as a
 * map key in DimensionValue. Two roles with null codes are equal.
 */
package kd.scmc.ccm.business.core;

import java.util.Objects;

/**
 * 信控角色（维度中的一个成员类型）
 */
public class Role {

    private final String roleType;

    /**
     * @param roleType 角色编码
     */
    public Role(String roleType) {
        this.roleType = roleType;
    }

    /** 角色编码 */
    public String getRoleType() {
        return roleType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Role && Objects.equals(roleType, ((Role) other).roleType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(roleType);
    }
}
