// Helpers of the Cloud Firestore stand-in: stored values, object mapping (getters/setters, @PropertyName),
// field paths, set() merging and Firestore's value ordering.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.invoke.MethodType;
import java.lang.reflect.*;
import java.util.*;

final class Data {
    static final Object MISSING = new Object();

    /** A deep copy in stored form: Long, Double, String, Boolean, Timestamp, List, Map (objects become Maps). */
    static Object store(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Date) return new Timestamp((Date) v);
        // Any Collection, a Set included, becomes a list here, while the Firestore SDK's mapper
        // takes only Lists and throws on other collections.
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) v) l.add(store(e));
            return l;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (v instanceof Map) {
            // Keys go through String.valueOf here, whereas the SDK rejects maps with non-String
            // keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), store(e.getValue()));
            return m;
        }
        try {
            // Only getters are read here, while the SDK's mapper also stores public fields.
            for (Method g : v.getClass().getMethods()) {
                String name = getterName(g);
                if (name == null) continue;
                g.setAccessible(true);
                m.put(name, store(g.invoke(v)));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + v.getClass().getName(), e);
        }
        return m;
    }

    /** Builds an object by its no-arg constructor and setters (or the field behind a getter-only property). */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T o = ctor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            Set<String> getters = new HashSet<>();
            for (Method m : type.getMethods()) {
                String g = getterName(m);
                if (g != null) getters.add(g);
                else if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getName().startsWith("set") && m.getName().length() > 3)
                    setters.putIfAbsent(propertyName(m, m.getName().substring(3)), m);
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Method s = setters.get(e.getKey());
                Field f = s == null && getters.contains(e.getKey()) ? field(type, e.getKey()) : null;
                Type t = s != null ? s.getGenericParameterTypes()[0] : f != null ? f.getGenericType() : null;
                if (t == null) continue; // no setter or field: ignored, as Firestore does
                Object v = convert(e.getValue(), t);
                if (v == null && raw(t).isPrimitive()) continue;
                AccessibleObject target = s != null ? s : f;
                target.setAccessible(true);
                if (s != null) s.invoke(o, v);
                else f.set(o, v);
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type t) {
        Class<?> c = raw(t);
        if (v == null) return null;
        if (c == Object.class) return store(v);
        if (c.isPrimitive()) c = MethodType.methodType(c).wrap().returnType();
        if (v instanceof Number) {
            Number n = (Number) v;
            // intValue wraps here, so 3000000000 becomes -1294967296, while the SDK throws for
            // values outside the 32-bit range.
            if (c == Integer.class) return n.intValue();
            if (c == Long.class) return n.longValue();
            if (c == Double.class) return n.doubleValue();
        }
        if (c.isInstance(v) && !(v instanceof Map || v instanceof List)) return v;
        if (v instanceof List && c.isAssignableFrom(ArrayList.class)) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) l.add(convert(e, typeArg(t, 0)));
            return l;
        }
        if (v instanceof Map && c.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                m.put(e.getKey(), convert(e.getValue(), typeArg(t, 1)));
            return m;
        }
        if (v instanceof Map && !c.isInterface()) return toObject((Map<String, Object>) v, c);
        // A float or enum target ends here, while the SDK converts numbers to float and strings to
        // enum constants.
        throw new RuntimeException("Could not convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Class<?> raw(Type t) {
        if (t instanceof WildcardType) t = ((WildcardType) t).getUpperBounds()[0];
        if (t instanceof ParameterizedType) t = ((ParameterizedType) t).getRawType();
        return t instanceof Class ? (Class<?>) t : Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof WildcardType) t = ((WildcardType) t).getUpperBounds()[0];
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equals(name)) return f;
        return null;
    }

    /** The stored name of a public getter (getX or isX, as Kotlin names "is" properties) of a class, or null. */
    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class || m.getDeclaringClass().isInterface()) return null;
        String n = m.getName();
        Class<?> r = m.getReturnType();
        if (n.startsWith("get") && n.length() > 3 && r != void.class) return propertyName(m, n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && r != void.class) return propertyName(m, n.substring(2));
        return null;
    }

    private static String propertyName(Method m, String base) {
        PropertyName p = m.getAnnotation(PropertyName.class);
        if (p != null) return p.value();
        char[] c = base.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** The value at a dotted field path, or MISSING. */
    static Object get(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(part)) return MISSING;
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    /** The document after set(): replaced, deep-merged (merge()) or with only the given paths copied (mergeFields). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> old, Map<String, Object> data, SetOptions options) {
        if (options == null) return data;
        Map<String, Object> out = old == null ? new LinkedHashMap<>() : (Map<String, Object>) store(old);
        if (options.fields == null) {
            deepMerge(out, data);
            return out;
        }
        for (String path : options.fields) {
            Object v = get(data, path);
            if (v == MISSING) throw new IllegalArgumentException("Field '" + path + "' is in the field mask but not in the data");
            String[] parts = path.split("\\.");
            Map<String, Object> m = out;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(m.get(parts[i]) instanceof Map)) m.put(parts[i], new LinkedHashMap<String, Object>());
                m = (Map<String, Object>) m.get(parts[i]);
            }
            m.put(parts[parts.length - 1], v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void deepMerge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object cur = into.get(e.getKey());
            // An empty map merged onto an existing map leaves its old fields here, while with
            // merge() the SDK writes the empty map in its place.
            if (cur instanceof Map && e.getValue() instanceof Map) deepMerge((Map<String, Object>) cur, (Map<String, Object>) e.getValue());
            else into.put(e.getKey(), e.getValue());
        }
    }

    /** Firestore's type order: null, booleans, numbers, timestamps, strings, others, arrays, maps. */
    static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3
                : v instanceof String ? 4 : v instanceof List ? 8 : v instanceof Map ? 9 : 5;
    }

    /** Numbers compare numerically (Long vs Double), Timestamps by time, strings lexicographically. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare puts NaN above every number, while Firestore orders NaN before all other
        // numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        // String.compareTo orders by UTF-16 code unit, while Firestore orders strings by their
        // UTF-8 bytes, which can differ when supplementary characters are involved.
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Map) {
            a = flat(a);
            b = flat(b);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++)
                if ((c = compare(x.get(i), y.get(i))) != 0) return c;
            return Integer.compare(x.size(), y.size());
        }
        return 0;
    }

    /** A map as [key1, value1, key2, ...] in key order, so maps compare key by key. */
    @SuppressWarnings("unchecked")
    private static List<Object> flat(Object map) {
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) map).entrySet()) {
            l.add(e.getKey());
            l.add(e.getValue());
        }
        return l;
    }
}
