package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Stand-in of the Cosmic platform: stores objects; new ones get a fresh id. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DataStore.save(objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }
}
