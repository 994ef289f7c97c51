/*
 * Client and server end of the file transfer service. Every public operation first calls
 * checkAuth, so authenticate must have succeeded on this endpoint, and then delegates to the
 * inherited listFiles, getFile or putFile helper. For the methods that return boolean, a helper
 * status of 0 becomes true. Listings arrive as names prefixed with F for a file or D for a
 * directory, and copyFilesAndDirs sorts them into the caller's collections.
 */
package com.zentatec.fcs;

import com.zentatec.args.ArgDesc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The File Transfer Service Endpoint.
 */
class FileTransferServiceEndpoint extends AuthenticatedCoreServiceEndpoint implements FileTransferService {

    private static Logger logger = Logger.getLogger("com.zentatec.fcs.FileTransferServiceEndpoint");

    public FileTransferServiceEndpoint (InputStream inStream, OutputStream outStream, boolean clientSide) {
        super(inStream, outStream, clientSide);
        // Only the server end enables listing, fetching and storing of files.
        if (!client) {
                allowListFiles = true;
                allowGetFile = true;
                allowPutFile = true;
        }
    }

    public void getList(String dir, Collection files, Collection dirs) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        copyFilesAndDirs(listFiles(dir), files, dirs);
    }

    public Vector getFileList(String dir) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        Vector v = new Vector();
        // The flags ask listFiles for files only, and copyFilesAndDirs still strips the F prefix.
        copyFilesAndDirs(listFiles(dir, true, false), v, null);
        return v;
    }

    public Vector getDirList(String dir) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        Vector v = new Vector();
        copyFilesAndDirs(listFiles(dir, false, true), null, v);
        return v;
    }

    public boolean getFileToStream(String name, OutputStream os) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        // Any nonzero status from getFile is reported as false.
        return getFile(name, os) == 0;
    }

    public byte[] getFileToByteArray(String name) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        // Returns getFile's array as it is, with no status check.
        return getFile(name);
    }

    public boolean getFileToFile(String name, String localname) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        return getFile(name, localname) == 0;
    }

    public boolean putFileFromStream(String name, InputStream is, int limit) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        // The limit is passed to putFile unchanged, and a nonzero status becomes false.
        return putFile(name, is, limit) == 0;
    }

    public boolean putFileFromByteArray(String name, byte[] bytes) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        return putFile(name, bytes) == 0;
    }

    public boolean putFileFromFile(String name, String localname) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException {
        checkAuth();
        return putFile(name, localname) == 0;
    }

// NOTE: Copies the names without the prefixed 'F' (file) or 'D' (directory)

    private void copyFilesAndDirs(String[] list, Collection files, Collection dirs) {
        // A null list adds nothing. Names starting with neither F nor D are skipped, and a null
        // collection drops its kind; for example, "Freport.txt" adds "report.txt" to files and
        // "Dlogs" adds "logs" to dirs.
        if (list == null) return;
        for (int i=0; i<list.length; i++) {
            String name = list[i];
            if (name.startsWith("F")) {
                if (files != null) files.add(name.substring(1));
            } else if (name.startsWith("D")) {
                if (dirs != null) dirs.add(name.substring(1));
            }
        }
    }

    private static final ArgDesc[] argDescs = new ArgDesc[] {
        new ArgDesc("-server", 4),
        new ArgDesc("-client", 4)
    };

}
