// Part of the stand-in for Couchbase Lite 1.x (com.couchbase.lite), which can't run on this JVM
// (its storage is native Android SQLite code): JSON values, their order, and the files they live in.
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts property values (maps, lists, strings, numbers, booleans, null) to and from org.json,
 * orders emitted keys like CouchDB (null, booleans, numbers, strings, arrays, objects) and reads
 * and writes JSON files.
 */
final class JsonValues {
    private JsonValues() {
    }

    /** Deep copy of a JSON-able value; anything else throws IllegalArgumentException. */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Not a JSON value: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        throw new JSONException("Not a JSON value: " + value.getClass().getName());
    }

    static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            JSONObject object = (JSONObject) json;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapFromJson(JSONObject json) {
        return json != null ? (Map<String, Object>) fromJson(json) : new LinkedHashMap<String, Object>();
    }

    /** CouchDB collation: null < false < true < numbers < strings < arrays < objects. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                // Strings compare here by UTF-16 code units, so "B" sorts before "a"; CouchDB and
                // Couchbase Lite collate strings by Unicode rules instead, which put "a" before
                // "B".
                return ((String) a).compareTo((String) b);
            case 4: {
                List<Object> listA = (List<Object>) a;
                List<Object> listB = (List<Object>) b;
                for (int i = 0; i < listA.size() && i < listB.size(); i++) {
                    int result = compare(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return listA.size() - listB.size();
            }
            case 5:
                // Objects compare here by the text that String.valueOf gives for them, whereas
                // CouchDB compares two objects by their keys and values, one pair at a time and in
                // order.
                return String.valueOf(a).compareTo(String.valueOf(b));
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        } else if (value instanceof List) {
            return 4;
        }
        return 5;
    }

    static JSONObject read(File file) throws IOException, JSONException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        } finally {
            in.close();
        }
    }

    /** Writes through a temporary file and renames it, so a reader never sees half a file. */
    static void write(File file, JSONObject json) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** File name for a document id or view name, which may hold any characters. */
    static String fileName(String name) {
        try {
            return hex(sha1().digest(name.getBytes("UTF-8"))) + ".json";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
