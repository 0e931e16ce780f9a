package com.dalmeria.i.p;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;

/**
 * A document of a tree that the user granted, read and written through the ContentResolver.
 */
public class DocumentFile {
    final Context context;
    final Uri uri;

    DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The child with this display name, or null.
     */
    public DocumentFile findFile(String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = query(children)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                }
            }
        }
        return null;
    }

    /**
     * Creates a child document, or returns null when that fails.
     */
    public DocumentFile createFile(String mimeType, String name) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
            return created == null ? null : new DocumentFile(context, created);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Creates a child folder.
     */
    public DocumentFile createFile(String folderName) {
        return createFile(Document.MIME_TYPE_DIR, folderName);
    }

    public boolean exists() {
        try (Cursor cursor = query(uri)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    // The Bundle overload: a DocumentsProvider may refuse the older selection form.
    private Cursor query(Uri target) {
        String[] projection = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME };
        return context.getContentResolver().query(target, projection, null, null);
    }
}
