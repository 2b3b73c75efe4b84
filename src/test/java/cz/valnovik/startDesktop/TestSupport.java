/*
 * Every JavaFX access goes through onFx, which starts the toolkit on first use and runs the work
 * on the FX thread; the view and dialog helpers are built on it. The file helper, the
 * folder-backed HTTP server and the child-JVM launcher give the other tests real files, real HTTP
 * headers and real process output. All waits are bounded: polls and timed gets fail the test
 * instead of blocking forever.
 */
package cz.valnovik.startDesktop;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helpers: the JavaFX toolkit, open dialogs, a local update server and a launcher in a child JVM.
 */
final class TestSupport {
    /**
     * Time of the update server's files, whole seconds as HTTP sends them.
     */
    static final long SERVER_TIME = 1_700_000_000_000L;

    /**
     * Blocks the caller until the result arrives. An exception thrown by the callable comes back
     * wrapped in an ExecutionException.
     */
    static <T> T onFx(Callable<T> callable) throws Exception {
        try {
            // Platform.startup may run only once per JVM, and later calls throw
            // IllegalStateException, which is ignored here.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Otherwise closing the last window would end the FX thread, and later onFx calls would
        // never run.
        Platform.setImplicitExit(false);
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // The timed get throws TimeoutException if the FX thread does not finish within 30
        // seconds.
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Loads a view into a shown window, as Main does, and returns its controller.
     */
    static <C> C loadView(String fxml) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("/cz/valnovik/startDesktop/view/" + fxml));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return loader.getController();
        });
    }

    /**
     * Waits for an open dialog; a dialog that closes the app is left open.
     */
    static void awaitDialog(String title, String text) throws Exception {
        // 300 polls 100 ms apart give about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            // A dialog counts when a Stage has the given title and its scene root is a DialogPane
            // with exactly that content text.
            boolean shown = onFx(() -> Window.getWindows().stream().anyMatch(window -> window instanceof Stage
                    && title.equals(((Stage) window).getTitle())
                    && window.getScene().getRoot() instanceof DialogPane
                    && text.equals(((DialogPane) window.getScene().getRoot()).getContentText())));
            if (shown) {
                return;
            }
            Thread.sleep(100);
        }
        fail("No dialog " + title + ": " + text);
    }

    /**
     * Daemon threads do not keep the test JVM alive if the work never ends, for example when it
     * stays blocked on a dialog.
     */
    static void inBackground(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates the parent folders, stores the text in Configuration's encoding, sets the time in
     * milliseconds, and returns the same path.
     */
    static Path write(Path file, String content, long lastModified) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, Charset.forName(Configuration.FILE_ENCODING));
        Files.setLastModifiedTime(file, FileTime.fromMillis(lastModified));
        return file;
    }

    /**
     * Serves a folder on 127.0.0.1 with Content-Length and Last-Modified, as the update server does.
     */
    static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back from getAddress. A
        // backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path after its leading slash is resolved against root on each request,
            // so files added after start are served too.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                // RFC 1123 carries whole seconds only, so any milliseconds in the file time are
                // dropped from the header.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
                // The body length is sent as Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * startDesktop.jar from the build, started from X/commonFiles with JavaFX and log4j from target/lib.
     */
    static final class Launcher implements AutoCloseable {
        final List<String> log = new CopyOnWriteArrayList<>();
        private final Process process;

        Launcher(Path install) throws IOException {
            // The child uses the same java binary as the test JVM. JavaFX comes from the module
            // path, and log4j is placed on the class path next to the install's jar.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--module-path", "target/lib", "--add-modules", "javafx.controls,javafx.fxml",
                    "-cp", install.resolve("commonFiles/startDesktop.jar") + File.pathSeparator + "target/lib/log4j-1.2.17.jar",
                    "cz.valnovik.startDesktop.Main").redirectErrorStream(true).start();
            // Stderr is merged into stdout, and a daemon thread copies each line into log until
            // the stream ends.
            inBackground(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(log::add));
        }

        void await(String text) throws InterruptedException {
            // 600 polls of 100 ms give about a minute. Any line containing the text satisfies the
            // wait, even one logged before the call.
            for (int i = 0; i < 600 && log.stream().noneMatch(line -> line.contains(text)); i++) {
                Thread.sleep(100);
            }
            if (log.stream().noneMatch(line -> line.contains(text))) {
                fail("No log line '" + text + "' in:\n" + String.join("\n", log));
            }
        }

        @Override
        public void close() {
            // Descendants are destroyed before the JVM that started them.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }
}
