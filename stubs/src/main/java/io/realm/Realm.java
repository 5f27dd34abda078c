/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A handle on the store of its configuration. Handles are cheap: each getInstance makes a new one,
 * and all handles of one configuration name share the same objects. A write transaction holds the
 * store's write lock, so writers on other threads wait as they do in Realm.
 */
public class Realm implements Closeable {
    private static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;
    private static ExecutorService asyncExecutor;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    /**
     * Test hook, not Realm API: the store with this name acts as if it was last opened at this
     * schema version, so the next getInstance of a newer configuration runs its migration.
     */
    public static void setStoredSchemaVersion(String realmName, long version) {
        RealmStore store = RealmStore.named(realmName);
        synchronized (store) {
            store.schemaVersion = version;
        }
    }

    public long getVersion() {
        synchronized (store) {
            return store.schemaVersion;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, () -> store.all(clazz));
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz, null, false);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue, true);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return RealmStore.copy(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> copied = new ArrayList<>();
        for (E object : objects) {
            copied.add(RealmStore.copy(object, copies));
        }
        return copied;
    }

    public void deleteAll() {
        store.clear();
    }

    public void beginTransaction() {
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        try {
            store.commit();
        } finally {
            store.writeLock.unlock();
        }
    }

    /**
     * Runs the transaction on a background thread with its own Realm, then commits it.
     */
    public void executeTransactionAsync(Transaction transaction) {
        asyncExecutor().execute(() -> {
            try (Realm realm = getInstance(configuration)) {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
            }
        });
    }

    private static synchronized ExecutorService asyncExecutor() {
        if (asyncExecutor == null) {
            asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "RealmAsyncTransaction");
                thread.setDaemon(true);
                return thread;
            });
        }
        return asyncExecutor;
    }

    /**
     * Closing inside a write transaction gives the write lock back; the changes made so far stay,
     * since the objects are the model instances themselves.
     */
    @Override
    public void close() {
        if (inTransaction) {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
