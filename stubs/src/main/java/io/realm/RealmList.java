/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A plain list. Once the store has seen it on a stored object, adding an object to it stores that
 * object as well.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    transient RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    @Override
    public boolean add(E object) {
        boolean added = super.add(object);
        store(object);
        return added;
    }

    @Override
    public boolean addAll(Collection<? extends E> objects) {
        boolean added = super.addAll(objects);
        for (E object : objects) {
            store(object);
        }
        return added;
    }

    private void store(E object) {
        if (store != null && object instanceof RealmModel) {
            store.add(object);
        }
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, () -> new ArrayList<>(this));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, () -> RealmStore.sorted(new ArrayList<>(this), fieldName, sortOrder));
    }

    public E first() {
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }
}
