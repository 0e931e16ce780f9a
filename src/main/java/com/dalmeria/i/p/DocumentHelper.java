package com.dalmeria.i.p;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * From Android 11 on, Android/obb and Android/data of another package are reached only through the
 * external-storage documents provider, in trees that the user granted.
 */
public class DocumentHelper {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String OBB_TREE = "primary:Android/obb";
    public static final String DATA_TREE = "primary:Android/data";

    public static DocumentFile getObbRoot(Context context, String packageName) {
        return getRoot(context, OBB_TREE, packageName);
    }

    public static DocumentFile getDataRoot(Context context, String packageName) {
        return getRoot(context, DATA_TREE, packageName);
    }

    /**
     * The package's folder in the tree, created when it is missing.
     */
    static DocumentFile getRoot(Context context, String treeId, String packageName) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId);
        DocumentFile root = new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(tree, treeId));
        DocumentFile folder = root.findFile(packageName);
        return folder != null ? folder : root.createFile(packageName);
    }

    /**
     * Opened "wt", so an older, longer file leaves no tail.
     */
    public static ParcelFileDescriptor openFileDescriptor(Context context, DocumentFile file) throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(file.uri, "wt");
    }
}
