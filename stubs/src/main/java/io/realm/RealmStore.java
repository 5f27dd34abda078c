/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

/**
 * One in-memory store per configuration name, shared by every Realm instance and thread that opens
 * that name. It keeps the stored objects by class, the stored schema version and a small schema
 * model for migrations. version goes up on every change, so live results know when to run again.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    long schemaVersion = -1;
    RealmSchema schema;
    long version;
    private final Map<Class<?>, List<Object>> objects = new LinkedHashMap<>();
    private final Map<Object, Boolean> members = new IdentityHashMap<>();
    private final List<WeakReference<RealmRecyclerViewAdapter<?, ?>>> adapters = new ArrayList<>();

    static synchronized RealmStore named(String name) {
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    /**
     * A new store takes the configured schema version. A store whose stored version is older runs
     * the configuration's migration first.
     */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store = named(configuration.name);
        synchronized (store) {
            if (store.schema == null) {
                store.schema = new RealmSchema(store, configuration.modules);
            }
            if (store.schemaVersion < 0) {
                store.schemaVersion = configuration.schemaVersion;
            } else if (store.schemaVersion < configuration.schemaVersion) {
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(store), store.schemaVersion,
                            configuration.schemaVersion);
                }
                store.schemaVersion = configuration.schemaVersion;
            }
        }
        return store;
    }

    /**
     * An unmanaged copy of obj, as copyFromRealm gives: the objects and lists it links to are
     * copied too, each once, and the copy belongs to no store.
     */
    @SuppressWarnings("unchecked")
    static <E> E copy(E obj, Map<Object, Object> copies) {
        if (!(obj instanceof RealmModel)) {
            return obj;
        }
        Object copied = copies.get(obj);
        if (copied != null) {
            return (E) copied;
        }
        try {
            Constructor<?> constructor = obj.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            copied = constructor.newInstance();
            copies.put(obj, copied);
            for (Field field : fields(obj.getClass()).values()) {
                Object value = read(field, obj);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(copy(element, copies));
                    }
                    value = list;
                }
                write(field, copied, copy(value, copies));
            }
            return (E) copied;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static synchronized RealmStore holding(Object obj) {
        for (RealmStore store : STORES.values()) {
            synchronized (store) {
                if (store.members.containsKey(obj)) {
                    return store;
                }
            }
        }
        return null;
    }

    /**
     * Builds the object through its no-argument constructor, so the model's defaults apply, and
     * sets the @PrimaryKey field when a key is given.
     */
    <E> E create(Class<E> clazz, Object primaryKey, boolean withKey) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E obj = constructor.newInstance();
            if (withKey) {
                for (Field field : fields(clazz).values()) {
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        field.set(obj, primaryKey);
                    }
                }
            }
            add(obj);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stores obj and every object it links to. Its null RealmList fields get empty lists, as a
     * managed Realm list is never null.
     */
    synchronized void add(Object obj) {
        if (members.put(obj, Boolean.TRUE) != null) {
            return;
        }
        objects.computeIfAbsent(obj.getClass(), c -> new ArrayList<>()).add(obj);
        version++;
        for (Field field : fields(obj.getClass()).values()) {
            if (field.getType() == RealmList.class && read(field, obj) == null) {
                write(field, obj, new RealmList<>());
            }
        }
        link(obj);
    }

    /**
     * Stores the objects that obj links to, and ties obj's lists to this store so that adding an
     * object to them stores it too.
     */
    private void link(Object obj) {
        for (Field field : fields(obj.getClass()).values()) {
            Object value = read(field, obj);
            if (value instanceof RealmModel) {
                add(value);
            } else if (value instanceof RealmList) {
                RealmList<?> list = (RealmList<?>) value;
                list.store = this;
                for (Object element : list) {
                    if (element instanceof RealmModel) {
                        add(element);
                    }
                }
            }
        }
    }

    /**
     * Removes obj, drops it from every stored list and clears every stored link to it.
     */
    synchronized void remove(Object obj) {
        if (members.remove(obj) == null) {
            return;
        }
        objects.get(obj.getClass()).removeIf(o -> o == obj);
        version++;
        for (Object other : members.keySet()) {
            for (Field field : fields(other.getClass()).values()) {
                Object value = read(field, other);
                if (value == obj) {
                    write(field, other, null);
                } else if (value instanceof RealmList) {
                    ((RealmList<?>) value).removeIf(e -> e == obj);
                }
            }
        }
    }

    synchronized void clear() {
        objects.clear();
        members.clear();
        version++;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> clazz) {
        List<Object> stored = objects.get(clazz);
        return stored == null ? new ArrayList<>() : new ArrayList<>((List<E>) stored);
    }

    synchronized List<Object> allNamed(String className) {
        List<Object> found = new ArrayList<>();
        for (Map.Entry<Class<?>, List<Object>> entry : objects.entrySet()) {
            if (entry.getKey().getSimpleName().equals(className)) {
                found.addAll(entry.getValue());
            }
        }
        return found;
    }

    /**
     * Stores what the committed objects now link to, then tells the auto-updating adapters on
     * the main looper.
     */
    void commit() {
        List<RealmRecyclerViewAdapter<?, ?>> toNotify = new ArrayList<>();
        synchronized (this) {
            for (Object obj : new ArrayList<>(members.keySet())) {
                link(obj);
            }
            version++;
            for (Iterator<WeakReference<RealmRecyclerViewAdapter<?, ?>>> it = adapters.iterator(); it.hasNext(); ) {
                RealmRecyclerViewAdapter<?, ?> adapter = it.next().get();
                if (adapter == null) {
                    it.remove();
                } else {
                    toNotify.add(adapter);
                }
            }
        }
        if (!toNotify.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (RealmRecyclerViewAdapter<?, ?> adapter : toNotify) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    synchronized void addAdapter(RealmRecyclerViewAdapter<?, ?> adapter) {
        adapters.add(new WeakReference<>(adapter));
    }

    /**
     * The persisted fields of a model class by name, its superclasses included.
     */
    static Map<String, Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            Map<String, Field> found = new LinkedHashMap<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    found.putIfAbsent(field.getName(), field);
                }
            }
            return found;
        });
    }

    static Object get(Object obj, String fieldName) {
        return read(field(obj, fieldName), obj);
    }

    static void set(Object obj, String fieldName, Object value) {
        write(field(obj, fieldName), obj, value);
    }

    private static Field field(Object obj, String fieldName) {
        Field field = fields(obj.getClass()).get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in "
                    + obj.getClass().getSimpleName());
        }
        return field;
    }

    private static Object read(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Numbers compare by value whatever their boxed type; null comes first.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    static <E> Comparator<E> order(String fieldName, Sort sort) {
        Comparator<E> order = (a, b) -> compare(get(a, fieldName), get(b, fieldName));
        return sort == Sort.DESCENDING ? order.reversed() : order;
    }

    static <E> List<E> sorted(List<E> items, String fieldName, Sort sort) {
        items.sort(order(fieldName, sort));
        return items;
    }
}
