package kd.bos.form;

/** Stand-in of the Cosmic platform: kinds of confirm boxes. */
public enum ConfirmTypes {
    Default
}
