package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the Cosmic platform: an entry; its rows are of _collectionItemPropertyType. */
public class EntryProp extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;
    private final int defaultRows;

    public EntryProp(String name, DynamicObjectType rowType, int defaultRows) {
        super(name, "entry");
        this._collectionItemPropertyType = rowType;
        this.defaultRows = defaultRows;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    @Override
    public EntryProp clone() {
        EntryProp copy = (EntryProp) super.clone();
        try {
            copy._collectionItemPropertyType = (DynamicObjectType) _collectionItemPropertyType.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
