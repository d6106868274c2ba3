package kd.bos.form.control;

/** Stand-in of the Cosmic platform: a control of a form. */
public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The host clears listeners before each request, when the plug-ins register them again. */
    public void clearListeners() {
    }
}
