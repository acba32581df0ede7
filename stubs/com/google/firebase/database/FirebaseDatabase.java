/*
 * Stand-in for FirebaseDatabase of firebase-database (the Realtime Database): a small working
 * replacement that keeps a tree of values in memory for the life of the process. A node is a
 * value or a map of child names to nodes; setting null or an empty map removes a node, and a map
 * left with no children goes too.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, copy(value));
    }

    /** A copy of the node at the path, so a snapshot does not change with later writes. */
    synchronized Object read(List<String> path) {
        return copy(find(root, path));
    }

    /** The names in a path such as "users/12/settings". */
    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys;
    }

    static Object find(Object node, List<String> path) {
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** Returns the node with the value put at the path, or null when nothing is left of it. */
    private static Object put(Object node, List<String> path, Object value) {
        if (path.isEmpty())
            return value;
        @SuppressWarnings("unchecked")
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = put(map.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null)
            map.remove(path.get(0));
        else
            map.put(path.get(0), child);
        return map.isEmpty() ? null : map;
    }

    /** Copies maps deeply, leaving out null children and empty maps; other values stay as they are. */
    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null)
                map.put(String.valueOf(entry.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }
}
