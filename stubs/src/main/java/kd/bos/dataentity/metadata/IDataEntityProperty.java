package kd.bos.dataentity.metadata;

/** Stand-in of the Cosmic platform: a property of an entity. */
public interface IDataEntityProperty {
    String getName();
}
