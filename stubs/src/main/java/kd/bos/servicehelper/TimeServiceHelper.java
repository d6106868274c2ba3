package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in of the Cosmic platform: the server's time, here the machine's. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
