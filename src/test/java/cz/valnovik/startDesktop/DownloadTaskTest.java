/*
 * Checks DownloadTask.call for a single file against two sources: an anonymous URLConnection whose
 * body is shorter than its declared length, and a real HTTP connection to the folder server from
 * serve. The tests expect the complete download to return true and the short one to return false.
 * Afterwards they inspect the target file and its companion marker, which is the file name with
 * _valid appended.
 */
package cz.valnovik.startDesktop;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cz.valnovik.startDesktop.TestSupport.SERVER_TIME;
import static cz.valnovik.startDesktop.TestSupport.serve;
import static cz.valnovik.startDesktop.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DownloadTaskTest {
    @TempDir
    Path dir;

    @Test
    void bodyShorterThanContentLengthDeletesFileAndMarker() throws Exception {
        File target = write(dir.resolve("a.txt"), "old", 0).toFile();
        File valid = write(dir.resolve("a.txt_valid"), "", 0).toFile();
        // connect does nothing and only these three methods are overridden, so no network is used.
        // The connection declares 100 bytes and delivers 10.
        URLConnection shortBody = new URLConnection(new URL("http://127.0.0.1/a.txt")) {
            @Override
            public void connect() {
            }

            @Override
            public int getContentLength() {
                return 100;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[10]);
            }
        };

        // The preemptive timeout turns a read that waits forever for the missing 90 bytes into a
        // test failure instead of a hang.
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DownloadTask(shortBody, target).call()));
        // Both the earlier content and the marker are removed, rather than left behind in a stale
        // state.
        assertFalse(target.exists());
        assertFalse(valid.exists());
    }

    @Test
    void downloadTakesServerTimeForFileAndMarker() throws Exception {
        write(dir.resolve("server/a.txt"), "from server", SERVER_TIME);
        HttpServer server = serve(dir.resolve("server"));
        try {
            File target = dir.resolve("a.txt").toFile();
            URLConnection connection = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt").openConnection();

            assertTrue(new DownloadTask(connection, target).call());
            assertEquals("from server", Files.readString(target.toPath()));
            // The file's time comes from the server's Last-Modified header, which is why
            // SERVER_TIME is a whole number of seconds.
            assertEquals(SERVER_TIME, target.lastModified());
            assertEquals(SERVER_TIME, new File(target + "_valid").lastModified());
        } finally {
            server.stop(0);
        }
    }
}
