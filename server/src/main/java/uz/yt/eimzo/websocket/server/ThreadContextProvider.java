/*
 * Keeps string key/value pairs separately for each calling thread, keyed by thread id, in one
 * shared map guarded by a read/write lock. Reads take the read lock and find nothing for a thread
 * that has not written yet. Writes take the exclusive lock and create the thread's inner map on
 * first use.
 */
package uz.yt.eimzo.websocket.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import uz.yt.eimzo.kernel.ContextProvider;

public class ThreadContextProvider implements ContextProvider {

    final ReadWriteLock lock = new ReentrantReadWriteLock();
    final Map<Long, Map<String, String>> data = new HashMap<>();

    public String getContextValue(String key) {
        lock.readLock().lock();
        try {
            long tid = Thread.currentThread().getId();
            // A thread that never called setContextValue has no entry, so every key reads as null
            // for it.
            if (!data.containsKey(tid)) {
                return null;
            }
            Map<String, String> tdata = data.get(tid);
            return tdata.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setContextValue(String key, String value) {
        lock.writeLock().lock();
        try {
            long tid = Thread.currentThread().getId();
            if (!data.containsKey(tid)) {
                data.put(tid, new HashMap<>());
            }
            Map<String, String> tdata = data.get(tid);
            tdata.put(key, value);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
