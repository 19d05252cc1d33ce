/*
 * Keeps at most one task per pair of message class and message id, stored as an outer map from
 * class to an inner map from id to task. The task-taking forms of put, get and remove derive both
 * keys from the task's message. Tasks whose messages share an id but differ in class therefore
 * never collide.
 */
package org.bririlio.event;

import java.util.HashMap;

public class MergeMap<T> {
    
    /**
     * Inner maps are created lazily by put and are never removed, even when emptied, so only clear
     * drops them.
     */
    HashMap<Class<?>,HashMap<Object, TakeTask<T, ?>>> map = new HashMap<Class<?>,HashMap<Object, TakeTask<T, ?>>>(512,0.6f);

    public MergeMap(){
        super();
    }

    public TakeTask<T, ?> get(TakeTask<T, ?> task) {
        return get(task.getMessage().getClass(), task.getMessageId());
    }

    public TakeTask<T, ?> get( Class<?> cl, Object key) {
        HashMap<Object, TakeTask<T, ?>> m = map.get(cl);
        if(m==null)
            return null;
        return m.get(key);
    }

    public TakeTask<T, ?> remove(TakeTask<T, ?> task) {
        return remove(task.getMessage().getClass(), task.getMessageId());
    }

    public TakeTask<T, ?> remove( Class<?> cl, Object key) {
        HashMap<Object, TakeTask<T, ?>> m = map.get(cl);
        if(m==null)
            return null;
        return m.remove(key);
    }

    public TakeTask<T, ?> put(TakeTask<T, ?> task) {
        Class<?> cl = task.getMessage().getClass();
        Object key = task.getMessageId();

        HashMap<Object, TakeTask<T, ?>> m = map.get(cl);
        if(m==null) {
            m = new HashMap<Object, TakeTask<T, ?>>(512,0.6f);
            map.put(cl,m);
        }
        // Returns the task previously stored under the same class and id, or null, so a caller can
        // detect a replacement.
        return m.put(key,task);
    }

    /**
     * Sums every inner map, so the cost grows with the number of message classes seen.
     */
    public int size() {
        int size = 0;
        for(HashMap<Object, TakeTask<T, ?>> m: map.values()) {
            size+=m.size();
        }
        return size;
    }

    public void clear() {
        map.clear();
    }
}
