/*
 * Wraps a Google Drive v3 client for a file browser: deleting, renaming and uploading files, and
 * listing a folder's children, with shared drives added as pseudo-folders at the root. Every
 * request sets the all-drives and team-drive flags, so items on shared drives are reachable. Most
 * methods swallow exceptions and report failure as false, an empty string or a partial list, so
 * callers must check those values instead of catching errors. Upload builds metadata with the
 * static helpers, creates an empty file when no id is given, then sends the content bytes read
 * from a content URI.
 */
package app.drive;

import app.catalog.SafFileUtils;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.TeamDrive;
import com.google.api.services.drive.model.TeamDriveList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.remote.ViewUtils;

import app.viewer.MimeResolver;

import com.google.api.client.http.ByteArrayContent;

public class DriveClient {
    private final Executor executor;
    private final Drive drive;

    public DriveClient(Drive drive) {
        this.executor = Executors.newSingleThreadExecutor();
        this.drive = drive;
    }

    /**
     * Uses the resolver's type when it gives a non-empty one; otherwise builds "application/"
     * followed by whatever ViewUtils.extensionOf returns for the name.
     */
    public static String mimeTypeOf(String name) {
        String mimeType = MimeResolver.mimeFromPath(name);
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "application/" + ViewUtils.extensionOf(name);
        }
        return mimeType;
    }

    /**
     * A null response becomes an IOException here; errors from execute itself also reach the
     * caller as IOException.
     */
    public static String createFile(Drive drive, File metadata) throws IOException {
        File file = drive.files().create(metadata).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
        if (file != null) {
            return file.getId();
        }
        throw new IOException("Null result when requesting file creation.");
    }

    public static File buildFileMetadata(String name, String mimeType) {
        File file = new File();
        file.setMimeType(mimeType);
        file.setName(name);
        return file;
    }

    /**
     * Returns false for a null or empty id without any request; any exception from the request
     * also yields false.
     */
    public boolean delete(Context context, String fileId) {
        if (fileId == null || fileId.isEmpty()) {
            return false;
        }
        boolean success = false;
        try {
            getDrive().files().delete(fileId).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
            success = true;
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * Pages through the folder's untrashed children, joining each page's files into one FileList;
     * on any request error the outer catch keeps the pages gathered so far.
     */
    public FileList listFiles(Context context, String fileId) {
        FileList result = new FileList();
        FileList fileList = null;
        TeamDriveList teamDriveList = null;
        String pageToken = null;
        try {
            // Escape the id so it cannot break out of the quoted query literal
            String quotedId = fileId.replace("\\", "\\\\").replace("'", "\\'");
            do {
                // The field mask keeps responses to these file properties plus the page token, so
                // other File getters on the results return null.
                fileList = getDrive().files().list()
                        .setIncludeTeamDriveItems(true)
                        .setSupportsAllDrives(true)
                        .setSupportsTeamDrives(true)
                        .setFields(
                            "nextPageToken, files(" +
                                    "id, " +
                                    "name, " +
                                    "kind, " +
                                    "size, " +
                                    "modifiedTime, " +
                                    "isAppAuthorized, " +
                                    "trashed, " +
                                    "parents, " +
                                    "mimeType, " +
                                    "webViewLink, " +
                                    "webContentLink" +
                            ")")
                        .setQ("trashed = false and '" + quotedId + "' IN parents")
                        .setPageToken(pageToken)
                        .execute();
                // A null page ends paging but keeps the files already joined.
                if (fileList == null) {
                    break;
                }
                try {
                    if (fileList.getFiles() != null && !fileList.getFiles().isEmpty()) {
                        if (result.getFiles() == null) {
                            // The first non-empty page's list becomes the result list itself, and
                            // later pages are appended to it.
                            result.setFiles(fileList.getFiles());
                        } else {
                            result.getFiles().addAll(fileList.getFiles());
                        }
                    }
                } catch (Exception ignored) {
                }
                // A null token means the last page was read and the loop stops.
                pageToken = fileList.getNextPageToken();
            } while (pageToken != null);
        } catch (Exception ignored) {
        }
        // At the root, shared drives are listed as folders prefixed with "@"
        if (fileId.equals("root")) {
            teamDriveList = listTeamDrives(context, fileId);
        }
        if (teamDriveList != null && teamDriveList.getTeamDrives() != null) {
            try {
                for (TeamDrive teamDrive : teamDriveList.getTeamDrives()) {
                    File file = new File();
                    file.setId(teamDrive.getId());
                    file.setName("@" + teamDrive.getName());
                    file.setKind(teamDrive.getKind());
                    file.setCreatedTime(teamDrive.getCreatedTime());
                    // Only createdTime is requested for shared drives, so it also serves as the
                    // modified time shown for the pseudo-folder.
                    file.setModifiedTime(teamDrive.getCreatedTime());
                    file.setIsAppAuthorized(true);
                    file.setMimeType("application/vnd.google-apps.folder");
                    // The result has no list yet when the root held no regular files, so one is
                    // created before the first shared drive is added.
                    if (result.getFiles() == null) {
                        result.setFiles(new ArrayList<>());
                    }
                    result.getFiles().add(file);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns false without any request for a null or empty id or name, and true only when the
     * update returns a file.
     */
    public boolean rename(Context context, String fileId, String name) throws IOException {
        if (fileId != null && !fileId.isEmpty() && name != null && !name.isEmpty()) {
            // The current metadata is fetched, and only the new name is sent in the update.
            // IOException from either call reaches the caller.
            getDrive().files().get(fileId).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
            File metadata = new File();
            metadata.setName(name);
            File file = getDrive().files().update(fileId, metadata).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
            if (file != null) {
                return true;
            }
        }
        return false;
    }

    public Drive getDrive() {
        return this.drive;
    }

    /**
     * Ids containing "-" return an empty list without any request; otherwise every page of shared
     * drives is joined, and on error the drives gathered so far are returned.
     */
    public TeamDriveList listTeamDrives(Context context, String fileId) {
        TeamDriveList result = new TeamDriveList();
        try {
            if (fileId != null && fileId.contains("-")) {
                return result;
            }
            String pageToken = null;
            do {
                TeamDriveList teamDriveList = this.getDrive().teamdrives().list()
                        .setFields("nextPageToken, teamDrives(id, name, kind, createdTime)")
                        .setPageToken(pageToken)
                        .execute();
                // A null page returns what earlier pages gave.
                if (teamDriveList == null) {
                    return result;
                }
                try {
                    if (teamDriveList.getTeamDrives() != null && !teamDriveList.getTeamDrives().isEmpty()) {
                        if (result.getTeamDrives() == null) {
                            result.setTeamDrives(teamDriveList.getTeamDrives());
                        } else {
                            result.getTeamDrives().addAll(teamDriveList.getTeamDrives());
                        }
                    }
                } catch (Exception ignored) {
                }
                // Paging continues while the response carries a next-page token.
                pageToken = teamDriveList.getNextPageToken();
            } while (pageToken != null);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Returns the id of the written file on success and an empty string on any failure, since the
     * outer catch turns every exception into "".
     */
    public String upload(Context context, String fileId, String name, String uri, String folderId) {

        try {
            String mimeType = DriveClient.mimeTypeOf(name);
            File metadata = DriveClient.buildFileMetadata(name, mimeType);
            if (fileId == null || fileId.isEmpty()) {
                // With no id given, an empty file is created first, in the folder when one is
                // given. The returned id is then the new one, not the argument.
                fileId = DriveClient.createFile(getDrive(), folderId == null || folderId.isEmpty() ? metadata : metadata.clone().setParents(Collections.singletonList(folderId)));
            }

            // The try-with-resources closes the stream after reading, whichever way the block
            // exits.
            try (InputStream in = SafFileUtils.openInputStream2(context, uri)) {
                if (in != null) {
                    var bytes = SafFileUtils.readAllBytes(context, in);
                    if (bytes != null) {
                        var content = new ByteArrayContent(mimeType, bytes);
                        // The metadata sent with the bytes carries the name and type, so an
                        // existing file is also renamed to name and retyped.
                        final File file = getDrive().files().update(fileId, metadata, content).setSupportsAllDrives(true).setSupportsTeamDrives(true).execute();
                        if (file != null) {
                            return fileId;
                        } else {
                            return "";
                        }
                    } else {
                        return "";
                    }
                } else {
                    // This exception is caught just below and turns into an empty-string result.
                    throw new IOException("File not found.");
                }
            }
        } catch (Exception ignored) {
            return "";
        }
    }
}
