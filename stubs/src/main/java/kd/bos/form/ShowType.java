package kd.bos.form;

/** Stand-in of the Cosmic platform: how a form is shown. */
public enum ShowType {
    Modal
}
