package space.cymeria.clib.common;

import java.util.HashMap;

/**
 * A process-wide map for handing values from one screen to another.
 */
public class CStaticMapManager {
    private static final HashMap<String, Object> mMap = new HashMap<String, Object>();

    public static synchronized void put(String key, Object value) {
        mMap.put(key, value);
    }

    /**
     * Returns the value and removes it, so it is read once; null when none is held.
     */
    public static synchronized Object getOnce(String key) {
        return mMap.remove(key);
    }
}
