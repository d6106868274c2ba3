package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the Cosmic platform: an entity's type with its display name and operations (key -> name). */
public class MainEntityType extends DynamicObjectType {
    private final LocaleString displayName;
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, String> getOperations() {
        return operations;
    }
}
