/*
 * Maps trimmed String keys to arbitrary objects using two parallel lists kept in ascending
 * String.compareTo order, so indexOf is a binary search and put inserts at the slot that preserves
 * that order. An optional size cap evicts the lowest-sorting key when a new key arrives at
 * capacity. serialize writes each pair in index order, and toString calls it with the default
 * separator bytes. The map has no locking of its own.
 */
package app.prefs;

import java.util.ArrayList;
import java.util.List;

public class SortedObjectMap {
    protected final byte entryTerminator = (byte)1;
    protected final byte keyValueSeparator = (byte)2;

    protected final List keys;
    protected final List values;
    protected int maxSize;
    /**
     * Key comparisons stay case-sensitive whatever this holds; in put it only decides whether a
     * null value is stored instead of removing the key.
     */
    protected boolean ignoreCase;


    public SortedObjectMap(){
        keys = new ArrayList();
        values = new ArrayList();
        this.maxSize = 0;
        ignoreCase = false;
    }

    /**
     * A cap of zero or below means no limit, since eviction in put requires a positive maxSize.
     */
    public SortedObjectMap(int maxItems){
        keys = new ArrayList();
        values = new ArrayList();
        this.maxSize = 0;
        ignoreCase = false;
        this.setMaxSize(maxItems);
    }

    /**
     * Returns the index of an equal key, or else the insertion slot found once the range shrinks
     * to two items. For keys b,d, key c returns 1, key e returns -1 (append) and key a returns 0.
     */
    private int insertionPoint(List keys, String key) {
        // returns the index of the key, or the index where it should be inserted; -1 means append at the end
        int min,max,pos,k;

        int len = keys.size();
        if (len<=0) return -1;          //list empty

        max = len-1;
        min = 0;
        pos =-1;
        while (max>=min){
            k = (min+max) / 2;

                String cs = (String) keys.get(k);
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
                        if (cs.compareTo(key)<0)return k;
                    }
                }

            if (dk<0) min =k+1;  else  max=k-1;
        }
        return pos;
    }


    private int binarySearch(List keyList, String key){
        if (keyList==null)return -1;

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
        keys.clear();
        values.clear();
    }

    public int size(){
      return count();
    }

    public Object getValueAt(int i) {
        try{
            if (i>=0 & i<values.size()){
              return values.get(i);
            }
             else return null;
        } catch (Exception exception){
          return null;
        }
    }

    public List getValues(){
        return values;
    }

    @Override
    protected void finalize() {
        clear();
    }

    protected int insertionIndex(String key){
        return insertionPoint(getKeys(),key);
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

    public SortedObjectMap put(String key, Object entryData) {
        try {
            // A null key throws here, and the catch leaves the map unchanged.
            String trKey = key.trim();

            // With ignoreCase false a null value deletes the key; with it true the null is stored
            // like any other value.
            if (!ignoreCase && entryData == null) {
                this.remove(trKey);
            } else {

                // Eviction removes index 0, the lowest-sorting key. It runs only when the key
                // is not already present, so overwriting at capacity keeps the map size.
                if (getMaxSize() > 0 && size() >= getMaxSize() && indexOf(trKey) < 0)
                    this.removeAt(0);


                int pos = indexOf(trKey);
                if (pos >= 0) {
                    keys.set(pos, trKey);
                    values.set(pos, entryData);
                } else {
                    // Reached only for an absent key, so this is always an insertion slot, never a
                    // match.
                    pos = this.insertionIndex(trKey);
                    if (pos < 0) {
                        keys.add(trKey);
                        values.add(entryData);
                    } else {
                        keys.add(pos, trKey);
                        values.add(pos, entryData);
                    }
                }
            }
        } catch (Exception exception) {}
        return this;
    }

    /**
     * Changing the cap does not trim existing entries; it is checked only when put adds a key.
     */
    public void setMaxSize(int newValue) {
        maxSize = newValue;
    }

    public int count() {
        return keys.size();
    }

    /**
     * StringBuilder has no append(byte), so each separator widens to int and is written as its
     * decimal digits; with the defaults from toString, key a with value x comes out as a2x1.
     * Values go through append(Object), so a null value prints as null.
     */
    public String serialize(byte entrySeparator, byte kvSeparator) {
        try {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                out.append((String) keys.get(i)).append(kvSeparator).append(values.get(i)).append(entrySeparator);
            }
            return out.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String toString() {
        return this.serialize(this.entryTerminator, this.keyValueSeparator);
    }

}
