// Stand-in for the Firebase Realtime Database entry point (firebase-database): an in-process tree
// of maps, shared by the whole app, with value listeners called on the main looper. No server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serialises objects through public fields only, while Firebase also reads getters and fills
 * setters when rebuilding them; numbers are stored as their own type, not turned into Long or
 * Double as Firebase does. Every write posts to each listener whose path is above, at or under it,
 * even when the value stays the same, whereas Firebase raises no event for an unchanged value.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final Map<String, Object> mRoot = new LinkedHashMap<>();
    private final Map<ValueEventListener, String> mListeners = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }

    @SuppressWarnings("unchecked")
    synchronized Object get(String path) {
        Object node = mRoot;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        Map<String, Object> node = mRoot;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        Object tree = toTree(value);
        if (tree == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], tree);
        }
        for (Map.Entry<ValueEventListener, String> entry : mListeners.entrySet()) {
            String watched = entry.getValue();
            if (watched.isEmpty() || watched.equals(path) || path.startsWith(watched + "/") || watched.startsWith(path + "/")) {
                post(entry.getKey(), watched);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        mListeners.put(listener, path);
        post(listener, path);
    }

    synchronized void removeListener(ValueEventListener listener) {
        mListeners.remove(listener);
    }

    private void post(final ValueEventListener listener, final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (path.equals(mListeners.get(listener))) {
                    listener.onDataChange(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), get(path)));
                }
            }
        });
    }

    /**
     * Objects are stored as maps of their public fields; nulls are left out.
     */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                try {
                    Object child = Modifier.isStatic(field.getModifiers()) ? null : toTree(field.get(value));
                    if (child != null) {
                        map.put(field.getName(), child);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Rebuilds a stored value as the given class, filling its public fields by name.
     */
    static Object fromTree(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            } else if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
        }
        if (!(value instanceof Map) || type.isInstance(value)) {
            return value;
        }
        try {
            Object object = type.getConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object child = fromTree(((Map<?, ?>) value).get(field.getName()), field.getType());
                if (child != null && !Modifier.isStatic(field.getModifiers())) {
                    field.set(object, child);
                }
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Cannot convert to " + type.getName(), e);
        }
    }
}
