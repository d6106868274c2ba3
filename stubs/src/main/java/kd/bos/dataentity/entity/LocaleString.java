package kd.bos.dataentity.entity;

/** Stand-in of the Cosmic platform: a text in the current language. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
