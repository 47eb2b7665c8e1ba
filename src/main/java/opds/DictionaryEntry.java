/*
 * Adapts RemoteProfile to an OPDS catalog. The constructors, parseServer and copySettings all set
 * the protocol to OPDS. The host, label and directory setters trim their text, and the host is
 * also passed through normalizeUrl. The remaining accessors map catalog terms onto profile fields:
 * name, host, label, account, token, the pinned flag and the show-hidden flag.
 */
package opds;

import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.ViewUtils;

public class DictionaryEntry extends RemoteProfile {

    public DictionaryEntry() {
        setProtocol(StorageType.OPDS);
    }
    public DictionaryEntry(DictionaryEntry other) {
        this();
        copyAll(other);
    }
    /**
     * Returns null for null or empty text, or when fillFromString returns false. The protocol is
     * applied again after filling, so the returned entry is OPDS whatever filling set.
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
        this.host = ViewUtils.normalizeUrl(text).trim();
    }
    @Override
    public void setLabel(String text) {
        // A null label throws on trim(); setTitle turns null into "" before calling this.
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
     * Copies every setting except the name through the setters, so host, directory and label are
     * trimmed again. The protocol is reset to OPDS last. copyAll adds the name before calling
     * this.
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
        setShowHidden(other.isShowHidden());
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

    /** The catalog's key: its stored name. */
    public String getKey() {
        return getName();
    }

    public String getSource() {
        return getName();
    }

    /** The key the catalog's feeds and search templates are cached under. */
    public String getMode() {
        return getName();
    }

    /** The catalog is known by its address (its feed and icon are stored under it). */
    public String getId() {
        return getHost();
    }

    public String getUrl() {
        return getHost();
    }

    public void setUrl(String url) {
        setHost(url);
    }

    public String getRootUrl() {
        return getHost();
    }

    public String getTitle() {
        return getLabel();
    }

    public void setTitle(String title) {
        setLabel(title == null ? "" : title);
    }

    /** The line under the title in the catalog lists: the address. */
    public String getSubtitle() {
        return getHost();
    }

    public String getUser() {
        return getAccount();
    }

    public String getUserName() {
        return getAccount();
    }

    public void setUser(String user) {
        setAccount(user);
    }

    public String getPassword() {
        return getToken();
    }

    public void setPassword(String password) {
        setToken(password);
    }

    /** The sign-in flag the downloads of this catalog use (the same flag CatalogLoader passes). */
    public boolean getAuthType() {
        return isPinned();
    }

    public void setOptionEnabled(boolean enabled) {
        setPinned(enabled);
    }

    /** Whether the catalog shows in the catalog list. */
    public boolean isShown() {
        return isShowHidden();
    }

    public void setShown(boolean shown) {
        setShowHidden(shown);
    }

    public boolean isVisible() {
        return isShowHidden();
    }

    public void setVisible(boolean visible) {
        setShowHidden(visible);
    }
}
