package kd.bos.orm.query;

/** Stand-in of the Cosmic platform: compare operators. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
