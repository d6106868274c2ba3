package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.MetadataLoader;

/** Stand-in of the Cosmic platform: whole stored objects (the select list is not needed here). */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        // Unlike the platform, which reads new objects from the database, this returns stored
        // instances, so unsaved edits reach later loads.
        return DataStore.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.query(entity, filters)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = MetadataLoader.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return DataStore.newObject(type);
    }
}
