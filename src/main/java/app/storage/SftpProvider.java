/*
 * Keeps a JSch session and its SFTP channel, and closes both on disconnect. It also tracks the
 * current remote path, built from the settings name and the decoded root segment.
 */
package app.storage;

import android.content.Context;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import app.remote.ViewUtils;
import app.remote.StorageType;

public class SftpProvider extends StorageProvider {
    private ChannelSftp channel = null;

    private final JSch jsch = new JSch();
    private Session session = null;

    public SftpProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.SFTP, "SFTP");
    }

    @Override
    public boolean disconnect(Context context) {
        setDirty(false);
        // The path is reset first. The channel is then closed before the session, each failure
        // ignored and each field nulled, so a repeated call skips both disconnect calls.
        changeDirectory("/");
        try {
            ChannelSftp channelSftp = this.channel;
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
        } catch (Exception unused) {
        }
        this.channel = null;
        try {
            Session session2 = this.session;
            if (session2 != null) {
                session2.disconnect();
            }
        } catch (Exception unused2) {
        }
        this.session = null;
        return true;
    }

    @Override
    public String resolvePath(boolean z) {
        return this.currentPath;
    }

    @Override
    public String getCurrentPath() {
        String str = this.currentPath;
        // A null path is replaced by an empty string, so callers never receive null.
        if (str == null || str.isEmpty()) {
            this.currentPath = "";
        }
        return this.currentPath;
    }

    public void changeDirectory(String str) {
        // Passes a null Context to decodeName, which hands it on to StoragePaths.getRootSegment.
        this.currentPath = ViewUtils.combinePath(getSettings().getName(), decodeName((Context) null, str));
    }
}
