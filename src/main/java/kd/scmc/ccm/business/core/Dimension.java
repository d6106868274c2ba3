/*
 * Builds the ordered role list of a credit dimension from its entry rows, one Role for each row
 * that has a role reference.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 信控维度：按分录顺序排列的角色
 */
public class Dimension {

    private final List<Role> roles = new ArrayList<>();

    /**
     * @param rawDimension 信控维度（ccm_dimension），为空时没有角色
     */
    public Dimension(DynamicObject rawDimension) {
        // A null dimension, or one without an entry collection, leaves the role list empty.
        DynamicObjectCollection entry = rawDimension == null ? null : rawDimension.getDynamicObjectCollection("entry");
        if (entry == null) {
            return;
        }
        for (DynamicObject row : entry) {
            DynamicObject role = row.getDynamicObject("role");
            // Rows without a role are skipped, so a role's index counts only rows that have one.
            // DimensionEntryFieldMapper skips the same rows, which keeps its role{i} keys aligned
            // with this list.
            if (role != null) {
                roles.add(new Role(role.getString("number")));
            }
        }
    }

    /** 角色（按维度分录顺序） */
    public List<Role> getRoles() {
        return Collections.unmodifiableList(roles);
    }
}
