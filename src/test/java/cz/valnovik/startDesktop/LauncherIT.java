/*
 * Runs the built launcher as a child JVM against install folders laid out by layInstall and a
 * local HTTP server fed from stubs/server, then checks its log output and the files it leaves
 * behind. startFreshInstall starts one shared install and Launcher, and stop closes them once all
 * tests are done. Most tests only wait for a log line of that single run, and because await
 * searches the whole log, a line logged before the test began still counts. Tests that need a
 * different folder lay out their own and start a separate Launcher, closed by try-with-resources.
 */
package cz.valnovik.startDesktop;

import com.sun.net.httpserver.HttpServer;
import cz.valnovik.startDesktop.TestSupport.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cz.valnovik.startDesktop.TestSupport.SERVER_TIME;
import static cz.valnovik.startDesktop.TestSupport.serve;
import static cz.valnovik.startDesktop.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The launcher from target/startDesktop.jar on a fresh install folder, against a local update server holding stubs/server.
 */
class LauncherIT {
    /**
     * layInstall writes this text into inst/valid, and the launcher stamps the archive and Java
     * times from it.
     */
    static final String FIRST_INSTALL = "2024-01-15T08:30:00+01:00[Europe/Prague]";
    /**
     * Epoch seconds times 1000 gives a millisecond value with no sub-second part, matching what
     * File.lastModified reports.
     */
    static final long FIRST_INSTALL_TIME = ZonedDateTime.parse(FIRST_INSTALL).toEpochSecond() * 1000;

    /**
     * The field is static so that one folder lives for the whole class and holds the server root
     * and every install.
     */
    @TempDir
    static Path dir;
    static HttpServer server;
    static Path install;
    static Launcher launcher;

    @BeforeAll
    static void startFreshInstall() throws Exception {
        Path root = Files.createDirectories(dir.resolve("server"));
        server = serve(root);
        try (var files = Files.list(Path.of("stubs/server"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // ISO-8859-1 maps each byte to one char and back, so every byte other than the
                // @PORT@ placeholder survives the replace unchanged.
                String content = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                        .replace("@PORT@", "" + server.getAddress().getPort());
                Files.write(root.resolve(file.getFileName()), content.getBytes(StandardCharsets.ISO_8859_1));
                // Every served file gets SERVER_TIME, which serve sends back as Last-Modified.
                Files.setLastModifiedTime(root.resolve(file.getFileName()), FileTime.fromMillis(SERVER_TIME));
            }
        }
        // layInstall copies server/startDesktop.txt, so the server root must be filled before this
        // call.
        install = layInstall("fresh", FIRST_INSTALL);
        // Only this install gets the file. The badDate install lacks it and is expected to log
        // Keystore not found.
        Files.createFile(install.resolve("commonFiles/customer_server_certstore.jks"));
        launcher = new Launcher(install);
    }

    @AfterAll
    static void stop() {
        // Destroys the child JVM and every process it started.
        launcher.close();
        server.stop(0);
    }

    /**
     * The folder as the installer leaves it: an older startDesktop.txt, the launcher and its next
     * version of one time, the stand-in Java archive and its unpacked copy.
     */
    static Path layInstall(String name, String firstInstall) throws IOException {
        Path x = dir.resolve(name);
        write(x.resolve("apso.properties"), "customer", 0);
        Files.createDirectories(x.resolve("customer"));
        // Files.copy without COPY_ATTRIBUTES gives the copy a fresh time, not SERVER_TIME, so the
        // launcher sees it as differing from the server and refreshes it.
        Files.copy(dir.resolve("server/startDesktop.txt"), x.resolve("customer/startDesktop.txt"));
        Path jvm = Files.createDirectories(x.resolve("commonFiles/jvm"));
        Files.copy(Path.of("target/startDesktop.jar"), x.resolve("commonFiles/startDesktop.jar"));
        // COPY_ATTRIBUTES keeps the same modification time on both jars.
        Files.copy(x.resolve("commonFiles/startDesktop.jar"), x.resolve("commonFiles/startDesktop-new.jar"), StandardCopyOption.COPY_ATTRIBUTES);
        // The archive is built from the unpacked java/bin files, so both hold the same bytes. The
        // bin/ directory entry is written first.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jvm.resolve("jre17-win32.zip")))) {
            zip.putNextEntry(new ZipEntry("bin/"));
            for (String exe : new String[]{"javaw.exe", "java.exe"}) {
                write(jvm.resolve("java/bin/" + exe), "stand-in for " + exe, 0);
                zip.putNextEntry(new ZipEntry("bin/" + exe));
                zip.write(Files.readAllBytes(jvm.resolve("java/bin/" + exe)));
            }
        }
        // inst/valid holds the first-install text. The badDate install passes text that does not
        // parse.
        write(x.resolve("inst/valid"), firstInstall, 0);
        return x;
    }

    File file(String path) {
        return install.resolve(path).toFile();
    }

    /**
     * Builds the URL text in the form it takes in the launcher's Downloaded log lines.
     */
    String server(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    @Test
    void startTakesLockAndTrustStoreAndRefusesSecondInstance() throws Exception {
        // Waiting for this line first means the first launcher is well into its start before a
        // second one is run on the same folder.
        launcher.await("Loaded encryption certificate.");
        assertTrue(file("customer/startDesktop.conf").exists());
        try (Launcher second = new Launcher(install)) {
            second.await("Multiple running instances of startDesktop.jar");
        }
    }

    @Test
    void firstInstallStampsArchiveAndJava() throws Exception {
        launcher.await("Loading encryption certificate.");
        // The archive, the unpacked java folder and the _valid marker of each all carry the
        // first-install time.
        for (String path : new String[]{"jre17-win32.zip", "jre17-win32.zip_valid", "java", "java_valid"}) {
            assertEquals(FIRST_INSTALL_TIME, file("commonFiles/jvm/" + path).lastModified(), path);
        }
    }

    @Test
    void outdatedServerConfigIsRefreshed() throws Exception {
        launcher.await("Downloaded: " + server("startDesktop.txt"));
        assertEquals(SERVER_TIME, file("customer/startDesktop.txt").lastModified());
        assertEquals(SERVER_TIME, file("customer/startDesktop.txt_valid").lastModified());
    }

    @Test
    void resourcesAreDownloaded() throws Exception {
        for (String resource : new String[]{"apsoparams.txt", "tisk.properties"}) {
            launcher.await("Downloaded: " + server(resource));
            // Each resource is byte-for-byte equal to the served copy and has a marker beside it.
            assertArrayEquals(Files.readAllBytes(dir.resolve("server/" + resource)), Files.readAllBytes(install.resolve("customer/" + resource)));
            assertTrue(file("customer/" + resource + "_valid").exists());
        }
    }

    @Test
    void javaArchiveIsUnpackedIntoJavaNew() throws Exception {
        launcher.await("Unpacked java archive");
        // Unpacking goes to java-new and leaves java in place. Its marker takes the first-install
        // time.
        assertEquals("stand-in for javaw.exe", Files.readString(install.resolve("commonFiles/jvm/java-new/bin/javaw.exe")));
        assertTrue(file("commonFiles/jvm/java-new/bin/java.exe").exists());
        assertEquals(FIRST_INSTALL_TIME, file("commonFiles/jvm/java-new_valid").lastModified());
    }

    @Test
    void truncatedJavaArchiveFailsUnpackWithoutMarker() throws Exception {
        Path x = layInstall("truncated", FIRST_INSTALL);
        Path zip = x.resolve("commonFiles/jvm/jre17-win32.zip");
        byte[] archive = Files.readAllBytes(zip);
        // Keeping only the first half of the bytes cuts off the zip's central directory, which
        // sits at the end, so unpacking fails.
        Files.write(zip, Arrays.copyOf(archive, archive.length / 2));
        try (Launcher start = new Launcher(x)) {
            start.await("FATAL UpdateController");
        }
        // A failed unpack leaves no java-new_valid marker.
        assertFalse(x.resolve("commonFiles/jvm/java-new_valid").toFile().exists());
    }

    @Test
    void desktopsAreOffered() throws Exception {
        // offerDesktops asks for the last used desktop, which a fresh startDesktop.conf lacks
        launcher.await("Missing property: lastUsedDesktop");
    }

    @Test
    void missingServerConfigStopsStart() throws Exception {
        Path x = layInstall("noConfig", FIRST_INSTALL);
        Files.delete(x.resolve("customer/startDesktop.txt"));
        try (Launcher start = new Launcher(x)) {
            start.await("java.io.IOException: Missing file startDesktop.txt");
        }
    }

    @Test
    void unparseableFirstInstallDateIsLoggedAndStartGoesOn() throws Exception {
        try (Launcher start = new Launcher(layInstall("badDate", "yesterday"))) {
            start.await("Unable to parse datetime format for first installation. Continue..");
            // After the bad date is logged, the start goes on far enough to look for the keystore.
            start.await("Keystore not found.");
        }
    }

    @Test
    void existingArchiveMarkerLeavesTimesAlone() throws Exception {
        Path x = layInstall("marker", FIRST_INSTALL);
        Path zip = x.resolve("commonFiles/jvm/jre17-win32.zip");
        // An existing jre17-win32.zip_valid marker makes the launcher skip the stamping.
        write(Path.of(zip + "_valid"), "", 0);
        long before = zip.toFile().lastModified();
        try (Launcher start = new Launcher(x)) {
            start.await("Java archive valid file already exists");
            start.await("Loading encryption certificate.");
        }
        // The archive keeps the time it had when laid out, and java_valid is never created.
        assertEquals(before, zip.toFile().lastModified());
        assertFalse(x.resolve("commonFiles/jvm/java_valid").toFile().exists());
    }
}
