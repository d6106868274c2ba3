/*
 * Pairs a loaded scheme object with a Dimension that the constructor builds once from the scheme's
 * dimension reference.
 */
package kd.scmc.ccm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Dimension;

/**
 * 信控方案
 */
public class CreditScheme {

    private final DynamicObject rawScheme;
    private final Dimension dimension;

    /**
     * @param rawScheme 信控方案（ccm_scheme）
     */
    public CreditScheme(DynamicObject rawScheme) {
        this.rawScheme = rawScheme;
        // A null scheme throws here; a missing dimension reference gives a Dimension without
        // roles.
        this.dimension = new Dimension(rawScheme.getDynamicObject("dimension"));
    }

    /** 方案数据（ccm_scheme） */
    public DynamicObject getRawScheme() {
        return rawScheme;
    }

    /** 方案的信控维度 */
    public Dimension getDimension() {
        return dimension;
    }
}
