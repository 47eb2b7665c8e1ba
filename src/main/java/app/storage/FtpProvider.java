/*
 * Holds an FTP client and tears its connection down on disconnect, after resetting the current
 * path and working directory.
 */
package app.storage;

import android.content.Context;

import app.remote.ViewUtils;
import app.remote.StorageType;

import org.apache.commons.net.ftp.FTPClient;

public class FtpProvider extends StorageProvider {
    private FTPClient ftpClient = null;

    public FtpProvider(StorageManager2 storageManager2) {
        super(storageManager2, StorageType.FTP, "FTP");
    }

    @Override
    public boolean disconnect(Context context) {
        // The path is reset to the root before the null check, so the reset happens even when no
        // client exists.
        changeDirectory(context, "/");
        setDirty(false);
        this.workingDir = "";
        FTPClient fTPClient = this.ftpClient;
        if (fTPClient == null) {
            return false;
        }
        // logout is attempted only when logged in or still connected; disconnect is attempted
        // regardless, and failures of either are ignored.
        if (this.loggedIn || fTPClient.isConnected()) {
            try {
                this.ftpClient.logout();
            } catch (Exception unused) {
            }
        }
        try {
            this.ftpClient.disconnect();
        } catch (Exception unused2) {
        }
        this.loggedIn = false;
        return true;
    }

    public void changeDirectory(Context context, String str) {
        // The path is the settings name joined with the decoded root segment of str.
        this.currentPath = ViewUtils.combinePath(getSettings().getName(), decodeName(context, str));
    }
}
