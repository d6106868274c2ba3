package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/** Stand-in of the Cosmic platform: flat queries on the stand-in's store; a row's properties are named as selected. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String[] fields = selectFields.split(",");
        for (String field : fields) {
            rowType.getProperties().add(new DynamicProperty(field.trim(), "query"));
        }
        for (DynamicObject object : DataStore.query(entity, filters)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields) {
                row.set(field.trim(), DynamicObject.pkOf(object.get(field.trim())));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.query(entity, filters).isEmpty();
    }
}
