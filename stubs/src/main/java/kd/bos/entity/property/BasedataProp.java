/*
 * Passing a type field makes the property type "itemclass", otherwise "basedata"; the complex type
 * and ref id setters only store values that nothing here reads.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the Cosmic platform: a base data field. An item-class field names the header field that holds
 * its entity (typeField).
 */
public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private final String typeField;
    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public BasedataProp(String name, String baseEntityId, String typeField) {
        super(name, typeField == null ? "basedata" : "itemclass");
        this.baseEntityId = baseEntityId;
        this.typeField = typeField;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getTypeField() {
        return typeField;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
