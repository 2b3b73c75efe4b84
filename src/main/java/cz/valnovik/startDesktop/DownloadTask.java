/*
 * Downloads the body of one URLConnection into a target file as a Callable that returns true on
 * success and false on any exception. Next to the target it uses a marker file named "<canonical
 * path>_valid". The marker is deleted before the transfer and recreated only after the file size
 * matches Content-Length and the remote last-modified time has been copied to the file. The same
 * timestamp is then copied to the marker, so the marker's existence and time reflect a completed
 * download.
 */
package cz.valnovik.startDesktop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.log4j.Category;

/**
 * Task is responsible for downloading file specified by parameters.
 * This downloader is using fileChannel.transferFrom(readableByteChannel)
 */
public class DownloadTask implements Callable<Boolean> {
    protected Category cat = Category.getInstance(DownloadTask.class.getName());


    private URLConnection urlConnection;
    private File toPath;
    /**
     * Set on each download from the target's canonical path plus "_valid".
     */
    private File validFile;


    /**
     *
     * @param urlConnection represents URL connection to file to be downloaded.
     * @param toPath represents path where file will be downloaded
     */
    public DownloadTask(URLConnection urlConnection, File toPath){
        this.urlConnection = urlConnection;
        this.toPath = toPath;
    }

    private void downloadFile (URLConnection urlConnection, File toPath) throws Exception {
        cat.info("Downloading: " + urlConnection.getURL());
        ReadableByteChannel inputReadableByteChannel = null;
        FileOutputStream fileOutputStream = null;
        FileChannel outputFileChannel = null;
        try {
            // Removing the marker first means an aborted or failed download never leaves a marker
            // beside a partial file.
            validFile = new File(toPath.getCanonicalPath()+"_valid");
            Files.deleteIfExists(validFile.toPath());
            // An unknown length comes back as -1. transferFrom rejects a negative count with an
            // exception, so such a download fails.
            long fileLength = urlConnection.getContentLength();
            inputReadableByteChannel = Channels.newChannel(urlConnection.getInputStream());
            fileOutputStream = new FileOutputStream(toPath, false);
            outputFileChannel = fileOutputStream.getChannel();

            long read =0;
            long readerPosition=0;
            // transferFrom runs before the position check. For a length of 1000: the first call
            // returns 600 (position 600), the second returns 400 (position 1000), and a third call
            // returns 0 and the loop ends. transferFrom returns 0, never -1, at the end of the
            // stream, so a body shorter than Content-Length also ends the loop.
            while ((read = outputFileChannel.transferFrom(inputReadableByteChannel, readerPosition, fileLength)) > 0 && readerPosition < fileLength) {
                readerPosition+=read;
            }

            // Check if files are valid
            if (fileLength != Files.size(toPath.toPath())){
                Files.deleteIfExists(toPath.toPath());
                throw new IOException(String.format("File %s did not download correctly, deleting file artifact!", urlConnection.getURL()));
            }

            // Explicit closes before the timestamps are set. The finally block closes them again,
            // which has no effect on already-closed channels and streams.
            outputFileChannel.close();
            fileOutputStream.close();
            inputReadableByteChannel.close();

            // getLastModified returns 0 when the server sends no date, and both files then get an
            // epoch-zero timestamp.
            long lastModifiedRemote = urlConnection.getLastModified();
            if (!toPath.setLastModified(lastModifiedRemote)){
                throw new IOException("Unable to write modified time stamp for file: " + toPath.getAbsolutePath());
            }
            // createFile fails if the marker exists, but it was deleted at the start.
            Files.createFile(validFile.toPath());
            if (!validFile.setLastModified(lastModifiedRemote)){
                throw new IOException("Unable to write modified time stamp for file: " + validFile.getAbsolutePath());
            }

        } finally {
            // Each resource is closed in its own try, so a failure closing one does not skip
            // closing the others.
            try {
                if (outputFileChannel != null) {
                    outputFileChannel.close();
                }
            } catch (Exception e) {
                cat.fatal("OutputFileChannel was not closed properly during download: " + e, e);
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                cat.fatal("FileOutputStream was not closed properly during download: " + e, e);
            }
            try {
                if (inputReadableByteChannel!=null){
                    inputReadableByteChannel.close();
                }
            } catch (Exception e) {
                cat.fatal("InputReadableByteChannel was not closed properly during download: " + e, e);
            }
        }
    }

    @Override
    public Boolean call() {
        try {
            downloadFile(urlConnection, toPath);
            cat.info("Downloaded: " + urlConnection.getURL());
            return true;
        } catch (Exception e) {
            cat.fatal(e, e);
            return false;
        }
    }
}
