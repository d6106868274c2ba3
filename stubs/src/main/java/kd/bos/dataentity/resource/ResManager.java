package kd.bos.dataentity.resource;

/** Stand-in of the Cosmic platform: language resources; the text given is the text shown. */
public class ResManager {
    /**
     * The key is ignored here, while the platform looks the text up by it.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
