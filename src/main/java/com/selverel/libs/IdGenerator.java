package com.selverel.libs;

import java.util.HashMap;
import java.util.Map;

/**
 * Request codes that do not collide: each key (a class with a number or name, an object, an object
 * with a tag) gets its own id, the same one each time it is asked for, counting up from FIRST, above
 * the small fixed request codes that screens use beside them (PhotoSelectActivity's 1 to 9). Ids stay
 * below 0xFFFF, the request-code limit of support FragmentActivity.
 */
public class IdGenerator {
    private static final int LIMIT = 0xFFFF;
    private static final int FIRST = 0x100;
    private static final Map<String, Integer> ids = new HashMap<String, Integer>();

    private static synchronized int idFor(String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = ids.size() % (LIMIT - FIRST) + FIRST;
            ids.put(key, id);
        }
        return id;
    }

    private static String objectKey(Object o) {
        return o.getClass().getName() + "@" + System.identityHashCode(o);
    }

    public static int generateId(Class<?> owner, int number) {
        return idFor(owner.getName() + "#" + number);
    }

    public static int generateId(Class<?> owner, String name) {
        return idFor(owner.getName() + "#" + name);
    }

    public static int getId(Object o) {
        return idFor(objectKey(o));
    }

    public static int getId(Class<?> owner, Object o) {
        return idFor(owner.getName() + "/" + objectKey(o));
    }

    /** The id of an object inside its host (an activity or fragment). */
    public static int getId(Class<?> owner, Object host, Object o) {
        return idFor(owner.getName() + "/" + objectKey(host) + "/" + objectKey(o));
    }

    public static int getIdForTag(Object o, Integer tag) {
        return idFor(objectKey(o) + "#" + tag);
    }
}
