package kd.bos.logging;

/** Stand-in of the Cosmic platform: a log. */
public interface Log {
    void error(String message);
}
