package kd.bos.bill;

/** Stand-in of the Cosmic platform: whether a bill is new or stored. */
public enum OperationStatus {
    ADDNEW, EDIT
}
