package kd.bos.entity;

import kd.bos.stub.MetadataLoader;

/** Stand-in of the Cosmic platform: entity types read from the metadata files. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityKey) {
        return MetadataLoader.get(entityKey);
    }
}
