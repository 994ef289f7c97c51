package com.zentatec.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

/** <p>The interface specification for the system's File Transfer Service.
    All operations require the service to have been authenticated first.</p>
*/

public interface FileTransferService extends AuthenticatedCoreService {

    /** <p>Gets a list of files and directories under a given path.</p>

        <p>Note that the names in the lists are stripped of any type prefix.</p>

        @param dir The directory to get a list of files.
        @param files Any collection object that supports the add() method (such as a
               Vector) or null, which can be used to return a list of files.
        @param dirs Any collection object that supports the add() method (such as a
               Vector) or null, which can be used to return a list of directories.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if communication error occurs between the client
           and the server. */
    public void getList(String dir, Collection files, Collection dirs) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Gets a list of files under a given path.</p>

        @param dir The directory to get a list of files.

        @return A Vector of names of files in the directory referenced in dir.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if communication error occurs between the client
           and the server. */
    public Vector getFileList(String dir) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Gets a list of directories under a given path.</p>

        @param dir The directory to get a list of directories.

        @return A Vector of names of directories in the directory referenced in dir.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if communication error occurs between the client
           and the server. */
    public Vector getDirList(String dir) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Gets a file from the server, copying it into the given output stream.</p>

        @param name The name of the file to copy.
        @param os The output stream to write the file's data to.

        @return Returns true if the file was transferred successfully, false if
            errors occurred.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error reading the file data to
           the given stream.     */
    public boolean getFileToStream(String name, OutputStream os) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Gets a file from the server, returning the data in the file as a byte array.</p>

        @param name The name of the file to read.

        @return Returns a byte array holding the contents of the file at the specified
           path.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error reading the file data from
           the server. */
    public byte[] getFileToByteArray(String name) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Gets a file from the server, copying it to the given local path.</p>

        @param name The name of the file to copy.
        @param localname The local name of the file (which can include any path
               information).

        @return Returns true if the file was transferred successfully, false if
            errors occurred.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error reading the file data to
           the local file or if there is an error reading from the remote file.     */
    public boolean getFileToFile(String name, String localname) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Puts a file onto the server from the given input stream.</p>

        @param name The name of the file to copy.
        @param is The input stream to read the file's data from.
        @param limit The number of bytes to read from the stream.

        @return Returns true if the file was transferred successfully to the server,
            false if errors occurred.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error reading the file data from
           the stream or if there is an error writing the data to the remote file.     */
    public boolean putFileFromStream(String name, InputStream is, int limit) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Puts a file onto the server from the given byte array.</p>

        @param name The name of the file to copy.
        @param bytes The byte array to send to the server to put into the file.

        @return Returns true if the file was transferred successfully to the server,
            false if errors occurred.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error writing the data to
           the remote file.     */
    public boolean putFileFromByteArray(String name, byte[] bytes) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

    /** <p>Puts a file onto the server from a local path.</p>

        @param name The name of the file to copy.
        @param localname The local path (or name) of the file.

        @return Returns true if the file was transferred successfully to the server,
            false if errors occurred.

        @exception CoreServiceAccessUnauthenticatedException Thrown if proper security
           credentials were not supplied.
        @exception CoreServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if there is an error reading the file data from
           the local file or if there is an error writing the data to the remote file.     */
    public boolean putFileFromFile(String name, String localname) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException;

}
