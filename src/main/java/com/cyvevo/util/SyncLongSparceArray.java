/*
 * Wraps LongSparseArray so that each overridden read and write runs while holding this instance's
 * monitor, letting several threads share one long-keyed map. Each call is atomic on its own, but a
 * sequence such as indexOfKey then valueAt is not, so callers who need several calls to see one
 * consistent state must synchronize on the array themselves.
 */
package com.cyvevo.util;

import android.support.v4.util.LongSparseArray;

public class SyncLongSparceArray<E> extends LongSparseArray<E> {

    @Override
    public synchronized E get(long key) {
        return super.get(key);
    }

    @Override
    public synchronized E get(long key, E valueIfKeyNotFound) {
        return super.get(key, valueIfKeyNotFound);
    }

    @Override
    public synchronized void put(long key, E value) {
        super.put(key, value);
    }

    @Override
    public synchronized void append(long key, E value) {
        super.append(key, value);
    }

    @Override
    public synchronized void delete(long key) {
        super.delete(key);
    }

    @Override
    public synchronized void remove(long key) {
        super.remove(key);
    }

    @Override
    public synchronized void setValueAt(int index, E value) {
        super.setValueAt(index, value);
    }

    @Override
    public synchronized void removeAt(int index) {
        super.removeAt(index);
    }

    /**
     * The index is valid only for the current contents; a put or remove from another thread
     * between calls can shift what sits at that index.
     */
    @Override
    public synchronized E valueAt(int index) {
        return super.valueAt(index);
    }

    @Override
    public synchronized long keyAt(int index) {
        return super.keyAt(index);
    }

    @Override
    public synchronized int indexOfKey(long key) {
        return super.indexOfKey(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    /**
     * Only this array's monitor is held, not that of the object it is compared with.
     */
    @Override
    public synchronized boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public synchronized int hashCode() {
        return super.hashCode();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized int indexOfValue(E value) {
        return super.indexOfValue(value);
    }
}
