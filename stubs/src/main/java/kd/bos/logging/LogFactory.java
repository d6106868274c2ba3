package kd.bos.logging;

/** Stand-in of the Cosmic platform: logs write to standard error. */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return message -> System.err.println(owner.getSimpleName() + ": " + message);
    }
}
