package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.MetadataLoader;

/** Stand-in of the Cosmic platform: entity types from the metadata files. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityKey) {
        return MetadataLoader.get(entityKey);
    }
}
