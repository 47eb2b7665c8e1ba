package app.prefs;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;

public class KeyValueStore {
    private final byte entryTerminator = (byte)1;
    private final byte keyValueSeparator = (byte)2;

    private final List keys;
    private final List values;
    private int maxSize;
    private boolean storeEmptyValues;
    private boolean ignoreCase;
    private String filePath;


    public KeyValueStore(){
        keys = new ArrayList();
        values = new ArrayList();
        this.maxSize = 0;
        storeEmptyValues =false;
        ignoreCase = false;
    }


    private void parseByteLine(ByteBuffer buffer, byte kvSeparator){
        try{
            String key;
            String value=null;
            if (buffer.size()==0)return;

            int pos = buffer.indexOf(0,kvSeparator,false);
            if (pos<=0)return;
            key = buffer.substring(0,pos);

            if (key.isEmpty()) return;

            pos++;
            int len = buffer.size()-pos;
            if (len>0) {
                value = buffer.substring(pos, len);
                this.store(key,value,true);
            } else {
                if (storeEmptyValues)putString(key,"");
            }
        } catch (Exception ex){}
    }

    private void parseCharLine(TextBuilder buffer,char kvSeparator){
        try{
            String key;
            String value=null;
            if (buffer.size()==0)return;

            int pos = buffer.indexOfChar(0,kvSeparator,false);
            if (pos<=0)return;
            key = buffer.substring(0,pos);

            if (key.isEmpty()) return;

            pos++;
            int len = buffer.size()-pos;
            if (len>0) {
                value = buffer.substring(pos, len);
                this.store(key,value,true);
            } else {
                if (storeEmptyValues)putString(key,"");
            }
        }catch (Exception ex) {}
    }



    private int insertionPoint(List keys, String key) {
    // returns the index of the key, or the index where it should be inserted; -1 means append at the end
        int min,max,pos,dk,k;
        min = 0;
        max = keys.size()-1;
        if (max==-1) return -1;          //list empty

        pos =-1;
        while (max>=min){
            k = (min+max) / 2;
            dk = compareKeys((String) keys.get(k), key);
            if (dk==0) {
                pos =k; break;
            }
            if (max-min<=1) {
                if (dk<0) {
                    if (k==keys.size()-1)return -1;
                    if (compareKeys(key,(String)keys.get(k+1))<0) return k+1;
                }
                else {
                    if (k==0)return 0;
                    if (compareKeys((String)keys.get(k-1),key)<0)return k;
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
            dk = compareKeys(key,(String)keyList.get(k));
            if (dk==0)pos =k;
            if (dk<0) max =k-1;  else  min =k+1;
            if (pos>=0)break;
        }
        return pos;
    }

    private int compareKeys(String key1, String key2){
        if (isIgnoreCase()) return key1.compareToIgnoreCase(key2);
        else return key1.compareTo(key2);
    }

    public boolean isEmpty() {
        return size()==0;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean loadFromString(Context context, String paramText) {
        List lines;
        try {
            lines = ViewUtils.splitLines(paramText,'\n');
            if (lines==null || lines.isEmpty()) return false;
            String s, key, value;
            int pos;
            for (Object line : lines) {
                s = (String) line;
                if (s.isEmpty()) continue;

                pos = s.indexOf('=');
                if (pos == 0) pos = s.indexOf('=', 1);
                if (pos <= 0) continue;

                key = ViewUtils.substring(s, 0, pos).replace('\u000E', '=').trim();
                if (key.isEmpty()) continue;

                pos = pos + 1;

                value = ViewUtils.substringFrom(s, pos).trim();

                this.store(key, value, true);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean loadFromFile(Context context, String filename) {
        List lines;
        String s;
        try {
            lines = SafFileUtils.readLinesFiltered(context, filename, TextEncoding.ttUTF8, true);
            if (lines==null || lines.isEmpty()) return false;
            String key, value;
            int pos;

            for (Object line : lines) {
                s = (String) line;
                if (s.isEmpty()) continue;

                pos = s.indexOf('=');
                if (pos == 0) pos = s.indexOf('=', 1);
                if (pos <= 0) continue;

                key = ViewUtils.substring(s,0, pos).replace('\u000E', '=').trim();
                if (key.isEmpty()) continue;

                pos = pos + 1;

                value = ViewUtils.substringFrom(s,pos).trim();
                this.store(key, value, true);

            }
            filePath=filename;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public int loadBytes(byte[] data){
        this.clear();
        return parseBytes(data,this.entryTerminator,this.keyValueSeparator);
    }

    public int parseBytes(byte[] data,byte entrySeparator, byte kvSeparator) {
        ByteBuffer rem;
        ByteBuffer buffer;
        int next;
        try{
            buffer = new ByteBuffer(4096);
            int len = data.length;
            boolean terminated;

            rem = new ByteBuffer();
            rem.bytes = data;
            rem.length=len;

            rem.capacity=len;

            int i=0;
            while (i<len) {
                byte b=data[i];
                if (b == '\r' || b == '\n')i++;
                else {
                    next = rem.indexOf(i, entrySeparator, false);
                    if (next>=0){
                        terminated  = true;
                        buffer.clear();
                        while (i<next && i>=0) {
                            b = data[i];
                            if (b != '\r' && b != '\n')buffer.appendByte(b);
                            i++;
                        }
                        i=next+1;
                        parseByteLine(buffer, kvSeparator);
                    }
                    else {
                        terminated = false;
                        buffer.clear();
                        while (i<len && i>=0) {
                            b = data[i];
                            if (b != '\r' && b != '\n')buffer.appendByte(b);
                            i++;
                        }
                    }
                    if (!terminated) {
                        parseByteLine(buffer, kvSeparator);
                        break;
                    }
                }
            }
            return keys.size();
        } catch (Exception ex){
            return keys.size();
        }
    }

    public int loadChars(char[] data){
        this.clear();
        return parseCharsWithSeparators(data,(char)this.entryTerminator,(char) this.keyValueSeparator);
    }

    public int parseCharsWithSeparators(char[] data,char entrySeparator, char kvSeparator) {
        return parseCharsRange(data, -1, entrySeparator, kvSeparator);
    }

    public int parseCharsRange(char[] data,int len, char entrySeparator, char kvSeparator) {
        TextBuilder rem;
        TextBuilder buffer;
        int next;
        try{
            buffer = new TextBuilder(4096);
            if (len<0)len = data.length;

            boolean terminated;

            rem = new TextBuilder();
            rem.chars = data;
            rem.length=len;
            rem.capacity=len;

            int i=0;
            while (i<len) {
                char ch=data[i];
                if (ch == '\r' || ch == '\n')i++;
                else {
                    next = rem.indexOfChar(i, entrySeparator, false);
                    if (next>=0){
                        terminated  = true;
                        buffer.reset();
                        while (i<next && i>=0) {
                            ch = data[i];
                            if (ch != '\r' && ch != '\n')buffer.appendChar(ch);
                            i++;
                        }
                        i=next+1;
                        parseCharLine(buffer, kvSeparator);
                    }
                    else {
                        terminated = false;
                        buffer.reset();
                        while (i<len && i>=0) {
                            ch = data[i];
                            if (ch != '\r' && ch != '\n')buffer.appendChar(ch);
                            i++;
                        }
                    }
                    if (!terminated) {
                        parseCharLine(buffer, kvSeparator);
                        break;
                    }
                }
            }
            return this.keys.size();
        } catch (Exception ex) {
            return this.keys.size();
        }
    }



    public void removeAt(int pos) {
        try{
            if (pos>=0 && pos<keys.size()) {
                keys.remove(pos);
                values.remove(pos);
            }
        }catch (Exception exception) {}
    }

    public void removeKey(String key) {
        try{
            if (key==null || key.isEmpty()) return;
            int pos = indexOf(key);
            if (pos>=0) {
                keys.remove(pos);
                values.remove(pos);
            }
        }catch (Exception exception) {}
    }

    public boolean saveToFile(Context context, String filename) {
        String key,value;
        if (filename.isEmpty()) filename=filePath;

        try{
            if (keys.isEmpty()){
                File file = new File(filename);
                if (file.exists() && file.length()>0) file.delete();

                if (!file.exists())file.createNewFile();

                return true;
            } else {
                StringBuilder payload = new StringBuilder();
                for (int i = 0; i < keys.size(); i++) {
                    key = (String) keys.get(i);
                    key=key.replace('=','\u000E');
                    value = (String) values.get(i);
                    payload.append(key).append("=").append(value).append("\n");
                }
                SafFileUtils.ensureExists(context, filename);
                return SafFileUtils.writeTextWriter(context, filename, payload.toString());
            }
        }
        catch (Exception exception) {
            return false;
        }
    }
    public KeyValueStore putInt(String key,int value){
        String sval = String.valueOf(value);
        return store(key, sval, false);
    }

    public KeyValueStore putLong(String key,long value){
        String sval = String.valueOf(value);
        return store(key, sval, false);
    }

    public KeyValueStore putString(String key,String value){
        return store(key, value, false);
    }

    public KeyValueStore store(String key, String value, boolean trim) {
        try{
            String trKey = key.trim();
            return storeEntry(trKey, value, trim);

        }catch (Exception exception){
            return this;
        }
    }

    public KeyValueStore putBoolean(String key,boolean value){
        String sval = "0";
        if (value) sval = "1";

        return store(key, sval, false);
    }



    public KeyValueStore storeEntry(String key, String value, boolean trim) {
        try {
            if (trim && value != null && !value.isEmpty()) value = value.trim();

            if (!storeEmptyValues && (value==null || value.isEmpty()))
                removeKey(key);
            else {
                if (getMaxSize() > 0 && count() >= getMaxSize()) {
                    removeAt(0);
                }

                int pos = indexOf(key);
            if (pos >= 0) {
                keys.set(pos, key);
                values.set(pos, value);
            } else {
                pos = this.indexOfKey(key);
                if (pos < 0) {
                    keys.add(key);
                    values.add(value);
                } else {
                    keys.add(pos, key);
                    values.add(pos, value);
                }
            }
        }
    }catch (Exception exception) {}
    return this;
}

    public int size() {
        return keys.size();
    }

    public byte[] toByteArray(byte terminator, byte kvSeparator) {
        byte[] buffer;
        int blen;
        byte[] valueValue;
        try{
            blen=byteLength();
            buffer = new byte[blen];
            byte[] keyValue;
            int pos=0;


            for (int i = 0; i < keys.size(); i++) {
                keyValue = ((String) keys.get(i)).getBytes();
                valueValue = ((String)values.get(i)).getBytes();

                System.arraycopy(keyValue, 0, buffer, pos, keyValue.length);
                pos = pos + keyValue.length;
                buffer[pos] = kvSeparator;
                pos++;

                System.arraycopy(valueValue, 0, buffer, pos, valueValue.length);
                pos = pos + valueValue.length;

                buffer[pos] = terminator;
                pos++;
            }
            return buffer;
        } catch (Exception ex) {
          return new byte[0];
        }
   }


    public String toSerialString(byte terminator, byte kvSeparator) {
        try {
            byte[] buffer = this.toByteArray(terminator, kvSeparator);
            return new String(buffer);
        } catch (Exception ex) {
            return "";
        }
    }

    public void clear(){
        keys.clear();
        values.clear();
    }

    public  boolean putAll(KeyValueStore dic) {
        if (dic==null) return false;
        try{
            for (int i = 0; i < dic.count(); i++) {
                putString((String) dic.keys.get(i),(String) dic.values.get(i) );
            }
            return true;
        }   catch (Exception ex){
            return false;
        }

    }

    public int count(){
      return this.size();
    }

    @Override
    protected void finalize() {
        clear();
    }

    public String valueAt(int i) {
        return getValueAt(i);
    }

    public String getStringValue(String key){
        return getString(key);
    }

    public String[] toLines(){
        String s;
        String value;
        try{
            int len = keys.size();
            if (len==0)return null;

            String[] out=new String[len];

            for (int i = 0; i < len; i++) {
                s = (String)keys.get(i);
                value = (String)values.get(i);
                value=s+"="+value+"\n";
                out[i]=value;
            }
            return out;
        } catch (Exception ex){
            return null;
        }
    }

    public boolean getBoolean(String key) {
        String s = "";
        try{
            s = getString(key);
            if (s==null || s.isEmpty()) s = "0";

            return !s.equals("0");
        } catch (Exception ex){
            return false;
        }
    }

    protected int byteLength() {
        byte[] value;
        int out=0;
        try{
            for (int i = 0; i < keys.size(); i++) {
                out=out+((String)keys.get(i)).getBytes().length+1;
                value = ((String)values.get(i)).getBytes();
                out=out+value.length+1;
            }
        } catch (Exception ex){}
        return out;
    }

    public int indexOfKey(String key) {
        return insertionPoint(getKeys(), key);
    }

    public int getInt(String key) {
        return getIntOrDefault(key,0);
    }

    public int getIntOrDefault(String key,int defaultValue) {
        String s;
        try {
            s = getStringOrDefault(key,String.valueOf(defaultValue));
            if (s==null || s.isEmpty()) s = "0";
            return Integer.parseInt(s);
        } catch (Exception ex) {
            return 0;
        }
    }

    public long getLong(String key) {
        return getLongOrDefault(key,0);
    }

    public long getLongOrDefault(String key,long defaultValue) {
        String s;
        try {
            s = getStringOrDefault(key,String.valueOf(defaultValue));
            if (s==null || s.isEmpty()) s = "0";
            return Long.parseLong(s);
        }  catch (Exception ex) {
            return 0;
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String keyAt(int i) {
        try{
            String value="";
        if (i>=0 && i<keys.size()) {
            value = (String) keys.get(i);
        }
        return value;
        }catch (Exception ex){
            return "";
        }
    }

    public List getKeys() {
        return keys;
    }

    public String getValueAt(int i) {
        try{
            String value="";
            if (i>=0 & i<values.size()){
                value = (String) values.get(i);
            }
            return value;
        }   catch (Exception ex){
            return "";
        }
    }

    @Override
    public String toString() {
        return this.toSerialString(this.entryTerminator, this.keyValueSeparator);
    }

    public List getValues() {
        return values;
    }

    public String getString(String key) {
       return getStringOrDefault(key,"");
    }

    public String getStringOrDefault(String key, String defaultValue) {
        try {
            String value ="";
            int pos = indexOf(key);
            if (pos>=0) value = (String) values.get(pos);
            if (value==null || value.isEmpty()) value = defaultValue;
            return value;
        } catch (Exception ex) {
            return defaultValue;
        }
    }


    public String getStringIgnoreCase(String key) {
        return getStringIgnoreCaseOrDefault(key,"");
    }

    public String getStringIgnoreCaseOrDefault(String key, String defaultValue) {
        try {
            for (int i = 0; i < this.size(); i++) {
                if (((String) keys.get(i)).equalsIgnoreCase(key)) return (String) values.get(i);
            }
            return defaultValue;
        } catch (Exception ex) {
            return defaultValue;
        }
    }



    public int indexOf(String key) {
        return binarySearch(getKeys(), key);
    }

    /** Moves the value of oldKey to newKey; nothing happens when oldKey is not stored. */
    public void renameKey(String oldKey, String newKey) {
        int pos = indexOf(oldKey);
        if (pos < 0 || newKey == null || newKey.isEmpty()) return;
        String value = valueAt(pos);
        removeKey(oldKey);
        putString(newKey, value);
    }

    /** The value stored under key, its case ignored; empty when none. */
    public String lookup(String key) {
        return getStringIgnoreCase(key);
    }

    public KeyValueStore put(String key, String value) {
        return putString(key, value);
    }

    public String getKeyAt(int i) {
        return keyAt(i);
    }

    public boolean loadFromPath(Context context, String path) {
        return loadFromFile(context, path);
    }

    public boolean contains(String key) {
        return indexOf(key) >= 0;
    }

    public String get(String key) {
        return getString(key);
    }

    public String getKey(int i) {
        return keyAt(i);
    }

    public String getValue(int i) {
        return getValueAt(i);
    }

    /** Keys are kept in ascending order, so the store's own order is the sorted one. */
    public int sortedSize() {
        return size();
    }

    public String sortedValueAt(int i) {
        return valueAt(i);
    }

    /** The value stored under key; empty when none. */
    public String getValue(String key) {
        return getString(key);
    }
}
