package kd.bos.form.field.events;

/** Stand-in of the Cosmic platform: hears that a base data list is about to open. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
