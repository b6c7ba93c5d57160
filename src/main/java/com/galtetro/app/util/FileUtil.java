package com.galtetro.app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the download folder, which may be a folder picked through the storage access
 * framework (a document tree) on a removable volume.
 */
public class FileUtil {

    private static final String PRIMARY_VOLUME = "primary";

    /**
     * Moves a file. It is renamed when both paths are on the same volume, copied and deleted
     * otherwise. When the destination can't be written as a plain file, it is written through the
     * document tree the user granted, if any. Returns true when the file is at dest.
     */
    public static boolean moveFile(Context context, File source, File dest, Uri treeUri) {
        if (source.renameTo(dest)) {
            return true;
        }
        try {
            FileInputStream in = new FileInputStream(source);
            FileOutputStream out;
            try {
                out = new FileOutputStream(dest);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            copy(in, out);
            source.delete();
            return true;
        } catch (IOException e) {
            Log.w("Plain copy failed, trying the document tree", e);
        }
        if (treeUri == null) {
            return false;
        }
        DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
        if (tree == null) {
            return false;
        }
        DocumentFile existing = tree.findFile(dest.getName());
        if (existing != null) {
            existing.delete();
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(dest).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        DocumentFile document = tree.createFile(mimeType != null ? mimeType : "application/octet-stream", dest.getName());
        if (document == null) {
            return false;
        }
        try {
            copy(new FileInputStream(source), context.getContentResolver().openOutputStream(document.getUri()));
            source.delete();
            return true;
        } catch (IOException e) {
            Log.e("Move through the document tree failed", e);
            document.delete();
            return false;
        }
    }

    /**
     * The file system path of a document tree, e.g. "primary:Podcasts" gives
     * "/storage/emulated/0/Podcasts" and "1A2B-3C4D:Music" gives "/storage/1A2B-3C4D/Music".
     * Returns null when the URI is not a tree.
     */
    public static String getFullPathFromTreeUri(Context context, Uri treeUri) {
        if (treeUri == null) {
            return null;
        }
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] parts = documentId.split(":", 2);
        String volumePath = PRIMARY_VOLUME.equals(parts[0])
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + parts[0];
        String documentPath = parts.length > 1 ? parts[1] : "";
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }
        return documentPath.isEmpty() ? volumePath : volumePath + File.separator + documentPath;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
