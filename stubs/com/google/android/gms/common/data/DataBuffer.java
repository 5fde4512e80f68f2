// Stand-in for Google Play services' DataBuffer (2013 client API): a loaded result list.
package com.google.android.gms.common.data;

import java.util.List;

public abstract class DataBuffer<T> {
    private final List<T> mItems;

    protected DataBuffer(List<T> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    /** Nothing is held outside the list, so there is nothing to release. */
    public void close() {
    }
}
