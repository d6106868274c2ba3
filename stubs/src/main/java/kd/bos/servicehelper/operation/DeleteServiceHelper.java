package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/** Stand-in of the Cosmic platform: deletes stored objects. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
