package opds;

import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.ViewUtils;

/**
 * Server profile whose protocol is always forced back to OPDS after copying or parsing.
 */
public class DictionaryEntry extends RemoteProfile {

    public DictionaryEntry() {
        setProtocol(StorageType.OPDS);
    }
    public DictionaryEntry(DictionaryEntry other) {
        this();
        copyAll(other);
    }
    /**
     * Returns null for empty text or when parsing fails.
     */
    public static DictionaryEntry parseServer(String text) {
        if (text == null || text.isEmpty()) return null;
        DictionaryEntry entry = new DictionaryEntry();
        if (fillFromString(entry, text, false)) {
            entry.setProtocol(StorageType.OPDS);
            return entry;
        }
        return null;
    }

    @Override
    public void setHost(String text) {
        // Hosts are normalised so that later URL joins are consistent; null input is not handled.
        this.host = ViewUtils.normalizeUrl(text).trim();
    }
    @Override
    public void setLabel(String text) {
        this.label = text.trim();
    }
    @Override
    public void setDirectory(String text) {
        this.directory = text.trim();
    }
    public void copyAll(DictionaryEntry other) {
        if (other == null) return;
        setName(other.getName());
        copySettings(other);
    }
    /**
     * Copies everything except the name; the protocol is then set to OPDS whatever the source
     * held.
     */
    public void copySettings(DictionaryEntry other) {
        if (other == null) return;
        setHost(other.getHost());
        setDirectory(other.getDirectory());
        setLabel(other.getLabel());
        setRememberLogin(other.isRememberLogin());
        setAccount(other.getAccount());
        setToken(other.getToken());
        setPinned(other.isPinned());
        setProtocol(StorageType.OPDS);
    }
    @Override
    public String getHost() {
        return host;
    }
    @Override
    public String getLabel() {
        return label;
    }
    @Override
    public String getDirectory() {
        return directory;
    }
}
