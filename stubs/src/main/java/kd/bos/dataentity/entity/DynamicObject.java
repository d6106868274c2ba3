/*
 * In this stub a data object keeps its values in an insertion-ordered map by name, with the pk
 * under "id". Getters convert on read, and getString and getLong read a referenced object as its
 * pk. replaceValues shares the other object's map instead of copying it.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the Cosmic platform: a data object, its values by property name ("id" holds the pk). */
public class DynamicObject {
    private DynamicObjectType type;
    private Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A value by name; a dotted path (dimension.id, fbasedataid.masterid) walks the referenced objects. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = pkOf(get(name));
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = pkOf(get(name));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A copy whose entries are copied too; referenced base data stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object item = value.getValue();
            if (item instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = ((DynamicObjectCollection) item).emptyCopy();
                for (DynamicObject row : (DynamicObjectCollection) item) {
                    rows.add(row.copy());
                }
                item = rows;
            }
            copy.values.put(value.getKey(), item);
        }
        return copy;
    }

    /** Takes the values of another object (the store keeps one instance a pk). */
    public void replaceValues(DynamicObject other) {
        this.type = other.type;
        this.values = other.values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** A referenced object stands for its pk. */
    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
