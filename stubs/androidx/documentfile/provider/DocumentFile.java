// Stands in for androidx.documentfile:documentfile (Google's repository, not on Maven Central):
// DocumentFile over a plain java.io.File or over a DocumentsContract single or tree URI, with the
// members the app calls.
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromFile(File file) {
        return new RawDocumentFile(null, file);
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new ContractDocumentFile(null, context, singleUri, false);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String id = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id);
        return documentUri == null ? null : new ContractDocumentFile(null, context, documentUri, true);
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    public DocumentFile getParentFile() {
        return parent;
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long lastModified();

    public abstract long length();

    public abstract boolean canWrite();

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract DocumentFile[] listFiles();

    public abstract DocumentFile createDirectory(String displayName);

    public abstract boolean renameTo(String displayName);

    static class RawDocumentFile extends DocumentFile {
        private File file;

        RawDocumentFile(DocumentFile parent, File file) {
            super(parent);
            this.file = file;
        }

        @Override
        public DocumentFile getParentFile() {
            DocumentFile known = super.getParentFile();
            File up = file.getParentFile();
            return known != null || up == null ? known : new RawDocumentFile(null, up);
        }

        public Uri getUri() {
            return Uri.fromFile(file);
        }

        public String getName() {
            return file.getName();
        }

        public boolean isDirectory() {
            return file.isDirectory();
        }

        public boolean isFile() {
            return file.isFile();
        }

        public long lastModified() {
            return file.lastModified();
        }

        public long length() {
            return file.length();
        }

        public boolean canWrite() {
            return file.canWrite();
        }

        public boolean delete() {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    new RawDocumentFile(this, child).delete();
                }
            }
            return file.delete();
        }

        public boolean exists() {
            return file.exists();
        }

        public DocumentFile[] listFiles() {
            List<DocumentFile> result = new ArrayList<>();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    result.add(new RawDocumentFile(this, child));
                }
            }
            return result.toArray(new DocumentFile[0]);
        }

        public DocumentFile createDirectory(String displayName) {
            File target = new File(file, displayName);
            return target.isDirectory() || target.mkdir() ? new RawDocumentFile(this, target) : null;
        }

        public boolean renameTo(String displayName) {
            File target = new File(file.getParentFile(), displayName);
            if (file.renameTo(target)) {
                file = target;
                return true;
            }
            return false;
        }
    }

    static class ContractDocumentFile extends DocumentFile {
        private final Context context;
        private Uri uri;
        private final boolean tree;

        ContractDocumentFile(DocumentFile parent, Context context, Uri uri, boolean tree) {
            super(parent);
            this.context = context;
            this.uri = uri;
            this.tree = tree;
        }

        public Uri getUri() {
            return uri;
        }

        private String queryString(String column) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getString(0);
                }
            } catch (Exception e) {
            }
            return null;
        }

        private long queryLong(String column) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            } catch (Exception e) {
            }
            return 0;
        }

        public String getName() {
            return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        }

        private String getType() {
            return queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
        }

        public boolean isDirectory() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(getType());
        }

        public boolean isFile() {
            String type = getType();
            return type != null && !type.isEmpty() && !DocumentsContract.Document.MIME_TYPE_DIR.equals(type);
        }

        public long lastModified() {
            return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        }

        public long length() {
            return queryLong(DocumentsContract.Document.COLUMN_SIZE);
        }

        public boolean canWrite() {
            long flags = queryLong(DocumentsContract.Document.COLUMN_FLAGS);
            return getType() != null && (flags & (DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                    | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) != 0;
        }

        public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Exception e) {
                return false;
            }
        }

        public boolean exists() {
            return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
        }

        public DocumentFile[] listFiles() {
            List<DocumentFile> result = new ArrayList<>();
            if (!tree) {
                return new DocumentFile[0];
            }
            ContentResolver resolver = context.getContentResolver();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try (Cursor c = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    Uri child = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0));
                    result.add(new ContractDocumentFile(this, context, child, true));
                }
            } catch (Exception e) {
            }
            return result.toArray(new DocumentFile[0]);
        }

        public DocumentFile createDirectory(String displayName) {
            try {
                Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri,
                        DocumentsContract.Document.MIME_TYPE_DIR, displayName);
                return created == null ? null : new ContractDocumentFile(this, context, created, true);
            } catch (Exception e) {
                return null;
            }
        }

        public boolean renameTo(String displayName) {
            try {
                Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
                if (renamed != null) {
                    uri = renamed;
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
}
