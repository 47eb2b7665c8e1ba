/*
 * Keeps CacheEntry objects in two parallel lists: the keys sorted ascending by String.compareTo,
 * and the values at matching indexes, so lookups are binary searches over the key list. put trims
 * the key and looks it up with binarySearch. It then either replaces the entry in place or inserts
 * it at the slot insertionPoint gives, which keeps the order intact. remove and removeAt delete
 * from both lists at the same index. A read-write lock holder is exposed through lock() and
 * unlock(), but the list methods here do not take it, so callers pair those two calls around
 * access themselves.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.remote.ReadWriteLockHolder;

public class LockedSortedCache {
    private final List keys;
    private final List values;
    private int maxSize;
    /**
     * Reached only through lock() and unlock(); no other method in this class touches it.
     */
    private final ReadWriteLockHolder lock;

    public LockedSortedCache(){
        keys = new ArrayList();
        values = new ArrayList();
        this.maxSize = 0;
        lock = new ReadWriteLockHolder();
    }

    /**
     * Halves the range until it is at most two items wide, then picks the slot. For keys b,d and
     * key c: k=0, b sorts below c, the window check sees c below d and returns 1. Key e returns -1
     * (append) and key a returns 0. An equal key returns its own index.
     */
    private int insertionPoint(List keys, String key) {
        // returns the index of the key, or the index where it should be inserted; -1 means append at the end
        int min,max,pos,k;
        String cs;

        int len = keys.size();
        if (len==0) return -1;          //list empty

        max = len-1;
        min = 0;
        pos =-1;
        while (max>=min){
            k = (min+max) / 2;

            cs = (String) keys.get(k);

            int dk =cs.compareTo(key);
            if (dk==0) {
                pos =k;
                break;
            }

            if (max-min<=1) {
                if (dk<0) {
                    if (k==keys.size()-1)return -1;
                    if (key.compareTo((String)keys.get(k+1))<0) return k+1;
                }
                else {
                    if (k==0)return 0;
                    cs = (String)keys.get(k-1);
                    if (cs.compareTo(key)<0)return k;  //insertion point
                }
            }

            if (dk<0) min =k+1;  else  max=k-1;
        }
        return pos;
    }

    private int binarySearch(List keyList, String key){
        if (keyList==null)return -1;

        // A null or empty key is never found; an empty list also gives -1 because the loop does
        // not run.
        if (key==null || key.isEmpty())return -1;

        int min,max,pos,dk,k;

        min =0;
        max =keyList.size()-1;
        pos =-1;
        while (max>=min){
            k = (min+max) / 2;
            dk=key.compareTo((String)keyList.get(k));
            if (dk==0)pos =k;
            if (dk<0) max =k-1;  else  min =k+1;
            if (pos>=0)break;
        }
        return pos;
    }


    public void clear(){
        try{
            keys.clear();
            values.clear();
        }   catch (Exception exception) {}
    }

    public int size(){
      return count();
    }

    public CacheEntry get(String key) {
        CacheEntry entry = null;
        try{
            int pos = indexOf(key);
            if (pos>=0){
                Object value = values.get(pos);
                // A stored value that is not a CacheEntry throws ClassCastException, which the
                // catch turns into null.
                entry = (CacheEntry)value;
            }
            return entry;
        } catch (Exception exception){
            return null;
        }
    }

    public int insertionIndex(String key){
        return insertionPoint(getKeys(),key);
    }


    @Override
    protected void finalize() {
        clear();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public List getKeys() {
        return keys;
    }

    public int indexOf(String key) {
        return binarySearch(getKeys(), key);
    }

    public Lock lock() {
        return lock.readLock();
    }

    public void removeAt(int pos) {
        try{
            if (pos>=0 && pos<keys.size()) {
                keys.remove(pos);
                values.remove(pos);

            }
        }catch (Exception exception) {}
    }

    public void remove(String key){
        try{
            if (key==null || key.isEmpty()) return;
            int pos = indexOf(key);
            if (pos>=0) {
                keys.remove(pos);
                values.remove(pos);
            }
        } catch (Exception exception) {}
    }

    /**
     * Returns true only when a new key was inserted. Replacing, removing for a null entry, and any
     * exception (such as a null key at trim) all give false.
     */
    public boolean put(String key, CacheEntry entryData){
        try{
            String trKey = key.trim();

            if (entryData==null) {
                this.remove(trKey);
                return false;
            }

            // This eviction of index 0, the lowest key, runs before the presence check, so it also
            // fires when the key is already stored; it runs only when maxSize is positive.
            if (getMaxSize()>0 &&  size()>=getMaxSize())
                this.removeAt(0);


            int pos = indexOf(trKey);
            if (pos>=0){
                keys.set(pos,trKey);
                values.set(pos,entryData);
                return false;
            }else {
                // Only reached for an absent key, so the index is an insertion slot; -1 means
                // every stored key sorts below it.
                pos = this.insertionIndex(trKey);
                if (pos<0) {
                    keys.add(trKey);
                    values.add(entryData);
                } else {
                    keys.add(pos,trKey);
                    values.add(pos,entryData);
                }
                return true;
            }

        } catch (Exception exception) {
            return false;
        }
    }

    public int count(){
        return keys.size();
    }

    public void unlock(Lock l){
        lock.unlock(l);
    }

}
