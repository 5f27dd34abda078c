/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Remembers how it was made (a query, or a sort of a list or of other results) and makes itself
 * again when it is read after its store has changed, so it stays live like Realm's results.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final RealmStore store;
    private final Supplier<List<E>> source;
    private List<E> items;
    private long version = -1;

    RealmResults(RealmStore store, Supplier<List<E>> source) {
        this.store = store;
        this.source = source;
        if (store == null) {
            items = source.get();
        } else {
            items();
        }
    }

    private List<E> items() {
        if (store == null) {
            return items;
        }
        synchronized (store) {
            if (version != store.version) {
                items = source.get();
                version = store.version;
            }
            return items;
        }
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(items()).iterator();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, () -> RealmStore.sorted(new ArrayList<>(items()), fieldName, sortOrder));
    }

    public E first() {
        return get(0);
    }
}
