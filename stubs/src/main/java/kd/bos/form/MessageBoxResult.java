package kd.bos.form;

/** Stand-in of the Cosmic platform: the button that closed a message box. */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
