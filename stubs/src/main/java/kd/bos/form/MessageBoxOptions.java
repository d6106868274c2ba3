package kd.bos.form;

/** Stand-in of the Cosmic platform: the buttons of a message box. */
public enum MessageBoxOptions {
    YesNo, OKCancel
}
