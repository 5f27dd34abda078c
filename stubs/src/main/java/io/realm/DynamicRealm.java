/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

/**
 * What a migration sees: the store's schema model and its stored objects.
 */
public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }

    public void delete(String className) {
        for (Object obj : store.allNamed(className)) {
            store.remove(obj);
        }
    }
}
