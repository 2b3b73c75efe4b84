/*
 * Tests UpdateController methods against a local HTTP server and a temporary folder, both created
 * fresh for each test. startServerAndView starts the server over dir/server, points
 * Main.pathToCommonFilesFolder at dir/commonFiles and loads Update.fxml to obtain a controller,
 * and stopServer shuts the server down after each test. Served files are written with SERVER_TIME
 * so that their Last-Modified header matches exactly, while local files get chosen times to steer
 * the download decisions.
 */
package cz.valnovik.startDesktop;

import com.sun.net.httpserver.HttpServer;
import cz.valnovik.startDesktop.controller.UpdateController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cz.valnovik.startDesktop.TestSupport.SERVER_TIME;
import static cz.valnovik.startDesktop.TestSupport.awaitDialog;
import static cz.valnovik.startDesktop.TestSupport.inBackground;
import static cz.valnovik.startDesktop.TestSupport.loadView;
import static cz.valnovik.startDesktop.TestSupport.serve;
import static cz.valnovik.startDesktop.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateControllerTest {
    @TempDir
    Path dir;
    HttpServer server;
    String appBase;
    UpdateController controller;

    @BeforeEach
    void startServerAndView() throws Exception {
        // The server folder need not exist yet, since serve resolves paths per request and the
        // tests write files into it afterwards.
        server = serve(dir.resolve("server"));
        appBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // This static field is also read by the code under test, so it is set before the view
        // loads.
        Main.pathToCommonFilesFolder = dir.resolve("commonFiles").toFile();
        controller = loadView("Update.fxml");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void serverConfigIsDownloadedOnlyWhenItsTimeDiffers() throws Exception {
        write(dir.resolve("server/startDesktop.txt"), "server", SERVER_TIME);
        // A local time 500 ms after the server's does not count as different, so nothing is
        // downloaded and the local text stays.
        File local = write(dir.resolve("customer/startDesktop.txt"), "local", SERVER_TIME + 500).toFile();

        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> controller.isRefreshConfigurationNeeded(appBase, local)));
        assertEquals("local", Files.readString(local.toPath()));

        // A time one whole second older does count as different, so the file is downloaded,
        // replaced and given the server time.
        local.setLastModified(SERVER_TIME - 1000);
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> controller.isRefreshConfigurationNeeded(appBase, local)));
        assertEquals("server", Files.readString(local.toPath()));
        assertEquals(SERVER_TIME, local.lastModified());
    }

    @Test
    void synchronizeSkipsValidResourceOfServerTimeOnly() throws Exception {
        write(dir.resolve("server/a.txt"), "server a", SERVER_TIME);
        write(dir.resolve("server/b.txt"), "server b", SERVER_TIME);
        // a.txt has a marker and the server time, so it is kept. b.txt has the server time but no
        // marker, so it is downloaded and gains one.
        write(dir.resolve("customer/a.txt"), "local a", SERVER_TIME);
        write(dir.resolve("customer/a.txt_valid"), "", SERVER_TIME);
        write(dir.resolve("customer/b.txt"), "local b", SERVER_TIME);

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> controller.synchronizeFiles(appBase,
                new ArrayList<>(List.of("a.txt", "b.txt")), dir.resolve("customer").toString()));
        assertEquals("local a", Files.readString(dir.resolve("customer/a.txt")));
        assertEquals("server b", Files.readString(dir.resolve("customer/b.txt")));
        assertTrue(Files.exists(dir.resolve("customer/b.txt_valid")));
    }

    /**
     * Builds a configuration whose java32 is jre17, with one desktop and one resource.
     * startDesktop.conf does not exist yet.
     */
    Configuration configuration() throws Exception {
        Configuration configuration = new Configuration();
        configuration.loadConfig(write(dir.resolve("customer/startDesktop.txt"),
                "java32=jre17\ndesktop=ucto;ucto-conf;Ucto\nresource=a.txt\n", 0).toFile(), dir.resolve("customer/startDesktop.conf").toFile());
        return configuration;
    }

    @Test
    void deployWithoutJavaArchiveShowsError() throws Exception {
        Configuration configuration = configuration();

        // This runs in the background because the failure shows a dialog. No jre17 archive exists
        // under commonFiles/jvm.
        inBackground(() -> controller.deployUpdates(configuration));
        awaitDialog("Chyba", "Nepodařilo se aktualizovat aplikaci.");
    }

    @Test
    void deployCopiesValidJavaNewWhenJavaIsMissing() throws Exception {
        Configuration configuration = configuration();
        // With an archive present, a valid java-new and no java folder, deploy copies java-new
        // into java.
        write(dir.resolve("commonFiles/jvm/jre17.zip"), "", SERVER_TIME);
        write(dir.resolve("commonFiles/jvm/java-new/bin/javaw.exe"), "new javaw", 0);
        write(dir.resolve("commonFiles/jvm/java-new_valid"), "", SERVER_TIME);

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> controller.deployUpdates(configuration));
        assertEquals("new javaw", Files.readString(dir.resolve("commonFiles/jvm/java/bin/javaw.exe")));
        // java_valid ends up with SERVER_TIME, the time given to both the archive and
        // java-new_valid.
        assertEquals(SERVER_TIME, dir.resolve("commonFiles/jvm/java_valid").toFile().lastModified());
    }
}
