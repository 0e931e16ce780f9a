/*
 * Serves document IDs of the form primary:PATH from files under Environment's external storage
 * directory, so the documents calls can run under Robolectric.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents) on a host that has none: document "primary:PATH" is the
 * file PATH under the external storage directory.
 */
public class ExternalStorageProvider extends DocumentsProvider {
    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };

    public boolean onCreate() {
        return true;
    }

    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { Root.COLUMN_ROOT_ID });
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:");
        return cursor;
    }

    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, documentId, file(documentId));
        return cursor;
    }

    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children != null ? children : new File[0]) {
            addRow(cursor, parentDocumentId + "/" + child.getName(), child);
        }
        return cursor;
    }

    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Makes the file or folder; one that exists already is handed back as it is.
     */
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            // An existing name is handed back here, whereas the platform provider instead gives a
            // clashing name a new unique name.
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()) && !file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + displayName;
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }
}
