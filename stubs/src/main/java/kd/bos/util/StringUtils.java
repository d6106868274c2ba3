package kd.bos.util;

/** Stand-in of the Cosmic platform: text checks. */
public class StringUtils {
    public static boolean isBlank(String value) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return !kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }
}
