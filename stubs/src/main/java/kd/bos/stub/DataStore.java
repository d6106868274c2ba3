package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: the in-memory database the service helpers work on, loaded from a JSON data file
 * ({"context": {...}, "&lt;entity&gt;": [rows]}). One instance a pk; references hold the referenced objects.
 */
public final class DataStore {
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    private static JSONObject context = new JSONObject();
    private static long nextId = 1L;

    private DataStore() {
    }

    /** Loads a data file in place of what the store held. */
    public static void load(String file) {
        JSONObject data;
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("data file cannot be read: " + file, e);
        }
        TABLES.clear();
        context = data.containsKey("context") ? data.getJSONObject("context") : new JSONObject();
        nextId = 1L;
        List<Object[]> pending = new ArrayList<>();
        for (String entity : data.keySet()) {
            if ("context".equals(entity) || entity.startsWith("_")) {
                continue;
            }
            MainEntityType type = MetadataLoader.get(entity);
            if (type == null) {
                throw new IllegalStateException("no metadata for entity " + entity);
            }
            for (Object row : data.getJSONArray(entity)) {
                JSONObject json = (JSONObject) row;
                DynamicObject object = new DynamicObject(type);
                Object id = json.get("id");
                object.set("id", id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id);
                if (id instanceof Number) {
                    nextId = Math.max(nextId, ((Number) id).longValue() + 1);
                }
                table(entity).put(String.valueOf(object.getPkValue()), object);
                pending.add(new Object[] {object, json});
            }
        }
        for (Object[] item : pending) {
            fill((DynamicObject) item[0], (JSONObject) item[1], (DynamicObject) item[0]);
        }
    }

    /** Sets an object's fields from the data file; item-class fields of entry rows read their type from the header. */
    private static void fill(DynamicObject object, JSONObject json, DynamicObject header) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object raw = json.get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                if (raw != null) {
                    for (Object row : (JSONArray) raw) {
                        DynamicObject entryRow = newObject(((EntryProp) property)._collectionItemPropertyType);
                        fill(entryRow, (JSONObject) row, header);
                        rows.add(entryRow);
                    }
                }
                object.set(property.getName(), rows);
            } else {
                object.set(property.getName(), toValue((DynamicProperty) property, raw, baseEntity(property, header)));
            }
        }
    }

    /** The entity a base data property refers to; an item-class field reads it from its type field. */
    public static String baseEntity(IDataEntityProperty property, DynamicObject header) {
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        if (!(property instanceof BasedataProp)) {
            return null;
        }
        BasedataProp prop = (BasedataProp) property;
        return prop.getTypeField() == null ? prop.getBaseEntityId() : (String) header.get(prop.getTypeField());
    }

    /** A new object with its fields' defaults and empty entries. */
    public static DynamicObject newObject(DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        if (type instanceof MainEntityType) {
            object.set("id", 0L);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            object.set(property.getName(), property instanceof EntryProp ? new DynamicObjectCollection()
                    : toValue((DynamicProperty) property, null, null));
        }
        return object;
    }

    /**
     * A raw value (text, number, date text, pk, {"number": ...}, pks of a multi-select) as the property holds it.
     * Base data are looked up in entity baseEntity.
     */
    public static Object toValue(DynamicProperty property, Object raw, String baseEntity) {
        if (raw instanceof String && ((String) raw).trim().isEmpty() && !"text".equals(property.getKind())
                && !"combo".equals(property.getKind())) {
            raw = null;
        }
        switch (property.getKind()) {
            case "boolean":
                return raw == null ? Boolean.FALSE : raw instanceof Boolean ? raw
                        : Boolean.valueOf("true".equalsIgnoreCase(raw.toString()) || "1".equals(raw.toString()));
            case "integer":
                return raw == null ? 0 : new BigDecimal(DynamicObject.pkOf(raw).toString()).intValue();
            case "long":
                return raw == null ? 0L : new BigDecimal(DynamicObject.pkOf(raw).toString()).longValue();
            case "decimal":
                return raw == null ? BigDecimal.ZERO : new BigDecimal(raw.toString());
            case "date":
                return raw == null || raw instanceof Date ? raw : parseDate(raw.toString());
            case "basedata":
            case "itemclass":
                return reference(baseEntity, raw);
            case "mulbasedata":
                return multiple((MulBasedataProp) property, raw, baseEntity);
            default:
                return raw == null ? null : String.valueOf(raw);
        }
    }

    private static DynamicObject reference(String entity, Object raw) {
        if (raw == null || raw instanceof DynamicObject) {
            return (DynamicObject) raw;
        }
        if (raw instanceof Map) {
            Map<?, ?> keys = (Map<?, ?>) raw;
            for (String key : new String[] {"id", "number", "name"}) {
                if (keys.get(key) != null) {
                    List<DynamicObject> found = query(entity, new QFilter[] {new QFilter(key, "=", keys.get(key))});
                    return found.isEmpty() ? null : found.get(0);
                }
            }
            return null;
        }
        return find(entity, raw);
    }

    private static MulBasedataDynamicObjectCollection multiple(MulBasedataProp property, Object raw, String entity) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
        Collection<?> items = raw == null ? Collections.emptyList()
                : raw instanceof Collection ? (Collection<?>) raw
                : raw instanceof Object[] ? Arrays.asList((Object[]) raw)
                : Arrays.asList(raw.toString().split(","));
        for (Object item : items) {
            DynamicObject value = reference(entity, item instanceof DynamicObject
                    && ((DynamicObject) item).get("fbasedataid") != null ? ((DynamicObject) item).get("fbasedataid") : item);
            if (value != null) {
                DynamicObject row = new DynamicObject(property.getItemType());
                row.set("fbasedataid", value);
                row.set("fbasedataid_id", value.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    /** The stored object of that pk (a number or its text), or null. */
    public static DynamicObject find(String entity, Object pk) {
        Object key = DynamicObject.pkOf(pk);
        if (entity == null || key == null) {
            return null;
        }
        String text = key.toString().trim();
        if (text.matches("-?\\d+(\\.0+)?")) {
            text = String.valueOf(new BigDecimal(text).longValue());
        }
        return table(entity).get(text);
    }

    /** The stored objects that match every filter (null filters match all). */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        if (entity == null) {
            return result;
        }
        for (DynamicObject object : table(entity).values()) {
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].matches(object);
            }
            if (match) {
                result.add(object);
            }
        }
        return result;
    }

    /** Stores an object: a new one gets a fresh id; a stored one takes the new values in place. */
    public static void save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            object.set("id", nextId++);
        }
        DynamicObject stored = find(entity, object.getPkValue());
        if (stored == null) {
            table(entity).put(String.valueOf(object.getPkValue()), object);
        } else if (stored != object) {
            stored.replaceValues(object);
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = query(entity, filters);
        for (DynamicObject object : found) {
            table(entity).remove(String.valueOf(object.getPkValue()));
        }
        return found.size();
    }

    /** The data file's "context": orgId (the user's org) and permOrgs (the orgs the user may use; none = all). */
    public static JSONObject context() {
        return context;
    }
}
