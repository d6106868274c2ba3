package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in of the Cosmic platform: rows of an entry or of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public int getRowCount() {
        return size();
    }

    DynamicObjectCollection emptyCopy() {
        return new DynamicObjectCollection();
    }
}
