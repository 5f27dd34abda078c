/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

/**
 * A stored object seen by field name.
 */
public class DynamicRealmObject {
    private final Object obj;

    DynamicRealmObject(Object obj) {
        this.obj = obj;
    }

    @SuppressWarnings("unchecked")
    public <E> RealmList<E> getList(String fieldName, Class<E> primitiveType) {
        return (RealmList<E>) RealmStore.get(obj, fieldName);
    }

    public void setBoolean(String fieldName, boolean value) {
        RealmStore.set(obj, fieldName, value);
    }

    public void setString(String fieldName, String value) {
        RealmStore.set(obj, fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        RealmStore.set(obj, fieldName, value);
    }
}
