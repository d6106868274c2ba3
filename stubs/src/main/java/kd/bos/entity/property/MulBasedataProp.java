package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the Cosmic platform: a multi-select base data field; its rows hold fbasedataid and fbasedataid_id. */
public class MulBasedataProp extends DynamicProperty {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp(String name) {
        super(name, "mulbasedata");
        itemType = new DynamicObjectType(name);
        itemType.getProperties().add(new BasedataProp("fbasedataid", null, null));
        itemType.getProperties().add(new DynamicProperty("fbasedataid_id", "long"));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public MulBasedataProp clone() {
        MulBasedataProp copy = (MulBasedataProp) super.clone();
        try {
            copy.itemType = (DynamicObjectType) itemType.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
