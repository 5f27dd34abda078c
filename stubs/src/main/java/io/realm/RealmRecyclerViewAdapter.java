/*
 * Stand-in for Realm Java (io.realm), not the real library. The real one needs its native core, which
 * is built only for Android CPUs, and its Gradle bytecode transformer, because the app reads and writes
 * public model fields directly. Here a store is kept in memory and its objects are the plain model
 * instances, so those field reads and writes just work. Only the members the app calls are here.
 */
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * With autoUpdate the adapter is told notifyDataSetChanged on the main looper after each commit to
 * its data's store; the data itself are live results, so they are read again then.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        adapterData = data;
        RealmStore store = data instanceof RealmResults ? ((RealmResults<T>) data).store
                : data instanceof RealmList ? ((RealmList<T>) data).store : null;
        if (autoUpdate && store != null) {
            store.addAdapter(this);
        }
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    /**
     * The number of rows before the data. The real adapter shifts its per-row notifications by it;
     * here every change is notifyDataSetChanged, so nothing reads it.
     */
    public int dataOffset() {
        return 0;
    }

    /**
     * Null when the adapter has no data.
     */
    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }
}
