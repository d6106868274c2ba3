package kd.bos.dataentity.entity;

/** Stand-in of the Cosmic platform: the rows of a multi-select base data field (fbasedataid, fbasedataid_id). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    @Override
    DynamicObjectCollection emptyCopy() {
        return new MulBasedataDynamicObjectCollection();
    }
}
