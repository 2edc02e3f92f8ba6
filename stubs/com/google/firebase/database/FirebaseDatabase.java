/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database).
 * A plain, working stand-in written for this project: the server is replaced by one in-process
 * tree of values shared by the whole process.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Stored values by path ("a/b/c"); a path holds either a value or children, never both. */
    private final Map<String, Object> values = new TreeMap<>();

    private FirebaseDatabase() { }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /** Drops leading and trailing slashes, so "" is the root and "a/b" a child of "a". */
    static String normalize(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    private static boolean isAtOrUnder(String key, String path) {
        return path.isEmpty() || key.equals(path) || key.startsWith(path + "/");
    }

    /**
     * The value at path: the stored value, or a map (nested maps for deeper levels) of what is
     * stored under it, or null when nothing is.
     */
    synchronized Object read(String path) {
        Object value = values.get(path);
        if (value != null) {
            return value;
        }
        Map<String, Object> tree = null;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key.equals(path) || !isAtOrUnder(key, path)) {
                continue;
            }
            if (tree == null) {
                tree = new HashMap<>();
            }
            String[] parts = (path.isEmpty() ? key : key.substring(path.length() + 1)).split("/");
            Map<String, Object> node = tree;
            for (int i = 0; i < parts.length - 1; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) node.get(parts[i]);
                if (next == null) {
                    next = new HashMap<>();
                    node.put(parts[i], next);
                }
                node = next;
            }
            node.put(parts[parts.length - 1], entry.getValue());
        }
        return tree;
    }

    /** Replaces everything at and under path with value (null removes it). */
    synchronized void write(String path, Object value) {
        values.keySet().removeIf(key -> isAtOrUnder(key, path));
        // a parent holding a plain value becomes a node with children
        String parent = path;
        while (!parent.isEmpty()) {
            int slash = parent.lastIndexOf('/');
            parent = slash < 0 ? "" : parent.substring(0, slash);
            values.remove(parent);
        }
        if (value != null) {
            values.put(path, value);
        }
    }
}
