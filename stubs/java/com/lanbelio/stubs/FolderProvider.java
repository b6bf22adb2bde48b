/*
 * Stand-in for the device's documents provider (the folder the system folder picker returns): a
 * DocumentsProvider whose documents are files under a temporary folder of this machine. Used by
 * the tests in place of the folder the user would pick.
 */
package com.lanbelio.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

public class FolderProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.lanbelio.stubs.documents";
    private static final String ROOT_ID = "root";
    private static File folder;

    /** Registers the provider over a new empty folder and returns the tree URI a picker would give. */
    public static Uri install() throws IOException {
        folder = Files.createTempDirectory("picked-folder").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
    }

    /** The folder behind the tree URI. */
    public static File folder() {
        return folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Null here, where a device's documents provider returns a cursor of rows. queryDocument
        // and queryChildDocuments do the same, so nothing can be listed or looked up.
        return null;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        return null;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        return null;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            if (!file.createNewFile()) throw new FileNotFoundException(displayName + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getName();
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return ROOT_ID.equals(parentDocumentId) && !ROOT_ID.equals(documentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private static File file(String documentId) {
        return ROOT_ID.equals(documentId) ? folder : new File(folder, documentId);
    }
}
