/*
 * Loads metadata/<name>.json from the class path as field-ordered JSON and caches it per name; a
 * missing file yields null and is looked up again on the next call. get builds a MainEntityType
 * from that JSON's fields, entries (each a row type with a row count) and operations, and caches
 * it per name. Field kinds before a colon pick base-data, item-class, multi-base-data or plain
 * properties.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** Stand-in host: reads the metadata file of an entity or form (metadata/&lt;name&gt;.json on the class path). */
public final class MetadataLoader {
    private static final Map<String, JSONObject> RAW = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private MetadataLoader() {
    }

    /** The metadata file as it is, or null when the entity has none. */
    public static synchronized JSONObject raw(String name) {
        if (name == null) {
            return null;
        }
        return RAW.computeIfAbsent(name, key -> {
            try (InputStream in = MetadataLoader.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    return null;
                }
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    bytes.write(buffer, 0, read);
                }
                return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("metadata of " + key + " cannot be read", e);
            }
        });
    }

    /** The entity's type, or null when it has no metadata. */
    public static synchronized MainEntityType get(String name) {
        JSONObject meta = raw(name);
        if (meta == null) {
            return null;
        }
        return TYPES.computeIfAbsent(name, key -> {
            MainEntityType type = new MainEntityType(key, meta.getString("displayName"));
            addFields(type, meta.getJSONObject("fields"));
            JSONObject entries = meta.getJSONObject("entries");
            if (entries != null) {
                for (String entryKey : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(entryKey);
                    DynamicObjectType rowType = new DynamicObjectType(entryKey);
                    addFields(rowType, entry.getJSONObject("fields"));
                    type.getProperties().add(new EntryProp(entryKey, rowType, entry.getIntValue("rows")));
                }
            }
            JSONObject operations = meta.getJSONObject("operations");
            if (operations != null) {
                for (String op : operations.keySet()) {
                    type.getOperations().put(op, operations.getString(op));
                }
            }
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String kind = fields.getString(field);
            int colon = kind.indexOf(':');
            String arg = colon < 0 ? null : kind.substring(colon + 1);
            String base = colon < 0 ? kind : kind.substring(0, colon);
            DynamicProperty property;
            if ("basedata".equals(base)) {
                property = new BasedataProp(field, arg, null);
            } else if ("itemclass".equals(base)) {
                property = new BasedataProp(field, null, arg);
            } else if ("mulbasedata".equals(base)) {
                property = new MulBasedataProp(field);
            } else {
                property = new DynamicProperty(field, base);
            }
            type.getProperties().add(property);
        }
    }
}
