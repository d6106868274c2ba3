package kd.bos.entity.datamodel;

/** Stand-in of the Cosmic platform: the data model of a bill. */
public interface IBillModel extends IDataModel {
}
