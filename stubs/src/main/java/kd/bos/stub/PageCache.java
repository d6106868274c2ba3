package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

/** Stand-in host: the page cache of an open form (kept across its requests). */
public class PageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String getBigObject(String key) {
        return values.get(key);
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }
}
