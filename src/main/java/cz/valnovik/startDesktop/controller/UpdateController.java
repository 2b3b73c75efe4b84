/*
 * Runs the update step shown behind a JavaFX splash screen. It compares local files with server
 * copies by last-modified time and downloads changed ones on a background executor. It then
 * installs a Java runtime from a zip, first into a staging folder and then into the live folder,
 * replaces startDesktop.jar from startDesktop-new.jar, and can launch a configured installer exe.
 * Marker files named "<path>_valid" carry the modification times that decide whether each copy is
 * current. The static folder fields are set in initialize, which must run before the other
 * methods. Where a step would change the runtime or jar the process is running from, it starts the
 * other jar and exits.
 */
package cz.valnovik.startDesktop.controller;

import cz.valnovik.startDesktop.Configuration;
import cz.valnovik.startDesktop.DownloadTask;
import cz.valnovik.startDesktop.FileLockedException;
import cz.valnovik.startDesktop.Main;
import cz.valnovik.startDesktop.MessageDialog;
import cz.valnovik.startDesktop.entity.Desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.log4j.Category;

/**
 * FXML controller; the three public fields are injected from the FXML before initialize is called.
 */
public class UpdateController {
    @FXML
    public ProgressBar pbDownloading;
    @FXML
    public ImageView ivGif;
    @FXML
    public Label lblProgress;
    /**
     * log4j logger named after this class, used for every log line in the controller.
     */
    protected Category cat = Category.getInstance(UpdateController.class.getName());
    /**
     * Live runtime folder, used by runJar with false and by the deploy steps. Both folder fields
     * stay null until initialize runs, and being static they are shared by all instances.
     */
    static File javaFolder = null;
    /**
     * Staging runtime folder. The zip is unpacked here and then copied to javaFolder;
     * startDesktop-new.jar is launched with this runtime.
     */
    static File javaFolderNew = null;

    /**
     * Called by FXMLLoader after field injection. Both folders resolve under <common files>/jvm,
     * so every later path check depends on Main.pathToCommonFilesFolder already being set.
     */
    public void initialize() {
        ivGif.setImage(new Image(Main.class.getResourceAsStream("/cz/valnovik/startDesktop/images/desktop_splash_loading.gif")));
        javaFolder = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator
                + "jvm" + File.separator
                + "java");
        javaFolderNew = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator
                + "jvm" + File.separator
                + "java-new");
    }

    /**
     * Zkontroluje, zda je verze startDesktop.txt správná a případně ho stáhne.
     *
     * @param appBase source download URL
     * @return Pokud soubor bylo potřeba stáhnout, tak vrací true.
     * Pokud ho nebylo potřeba stahovat, vrací false.
     */
    public boolean isRefreshConfigurationNeeded(String appBase, File startDesktopTxtPath) throws SocketTimeoutException, TimeoutException {

        // UI changes are queued with Platform.runLater so they run on the JavaFX thread whichever
        // thread calls this method.
        Platform.runLater(() -> {
            lblProgress.setText("Ověřování konfigurace...");
            pbDownloading.setProgress(0.5);
        });

        ExecutorService pool = null;
        URLConnection connection = null;
        try {
            // Only a 12-second connect timeout is set. The whole download is bounded separately by
            // the Future below.
            connection = new URL(appBase + "startDesktop.txt").openConnection();
            connection.setConnectTimeout(12000);
            connection.connect();

            // Local time is truncated to whole seconds before it is compared with the
            // Last-Modified header. Example: local 1000500 ms becomes 1000000; if that equals the
            // header, false is returned and nothing is downloaded. A missing header gives 0, which
            // only a local time under one second would match.
            if (stripMiliSecFromWindowsModifiedTime(startDesktopTxtPath.lastModified()) == connection.getLastModified()) {
                cat.info("startDesktop.txt is up-to-date.");
                Platform.runLater(() ->
                        pbDownloading.setProgress(1));

                return false;
            } else {
                cat.info("startDesktop.txt is outdated. Synchronizing...");
            }
            // The download runs on its own thread so f.get can cap it at 12 seconds. shutdown lets
            // the thread end once the single task finishes. A timeout raises TimeoutException.
            pool = Executors.newSingleThreadExecutor();
            Future<?> f = pool.submit(new DownloadTask(connection, startDesktopTxtPath));
            pool.shutdown();
            f.get(12, TimeUnit.SECONDS);
        } catch (SocketTimeoutException | TimeoutException e) {
            // Timeouts show a warning and are rethrown to the caller instead of returning a value.
            cat.error("Nelze se připojit k aktualizačnímu serveru. Spouštím Desktopy.");
            cat.error(e, e);
            MessageDialog.showDialog("Upozornění", "Nelze se připojit k aktualizačnímu serveru. Aplikace nemusí být aktuální.", Alert.AlertType.WARNING, false);
            throw e;
        } catch (Exception e) {
            // Any other failure, including an ExecutionException from the task, shows an error and
            // returns true, the same value as a completed download.
            cat.error(e, e);
            MessageDialog.showDialog("Chyba", "Nelze provést aktualizaci souboru startDesktop.txt", Alert.AlertType.ERROR, true);
            return true;
        } finally {
            // shutdownNow interrupts a download that is still running after a timeout; on the
            // success path the pool is already shut down.
            if (pool != null) {
                pool.shutdownNow();
            }
            // This cast needs appBase to be an http or https URL.
            if (connection != null) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        // Reached only when the download finished within 12 seconds.
        return true;
    }

    /**
     * Each relative path is checked in turn. Changed files are queued on a single-thread
     * completion service, so downloads run one at a time while the loop continues checking. The
     * method then waits for every queued result. It reports failure only through a dialog and a
     * log entry, never by a return value or exception.
     */
    public void synchronizeFiles(String appBase, ArrayList<String> filesToSynchronize, String customerHashDirectory) {
        try {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            CompletionService<Boolean> completionService = new ExecutorCompletionService<>(pool);
            ArrayList<Future<Boolean>> futures = new ArrayList<>();
            // The counter is advanced inside the queued lambda, which can only capture effectively
            // final variables. With 4 files the bar shows 0, 0.25, 0.5 and 0.75.
            AtomicInteger progress = new AtomicInteger(0);

            for (String file : filesToSynchronize) {

                // Progress bar
                Platform.runLater(() ->
                        pbDownloading.setProgress(progress.getAndIncrement() / (float) filesToSynchronize.size()));

                // Only the local path gets backslashes, for example "lib/a.jar" becomes
                // "lib\a.jar"; the URL keeps the original form.
                String windowsFile = file.replace("/", "\\");
                // A new connection is made per file; getLastModified below sends the request.
                URLConnection connection = new URL(appBase + file).openConnection();
                File localFile = new File(customerHashDirectory + File.separator + windowsFile);

                // Parent folders are created for every file, downloaded or not; createDirectories
                // succeeds when they already exist.
                boolean download = true;

                // Create parent directories
                Files.createDirectories(localFile.getParentFile().toPath());

                // File exists, it is valid and has same modified time, do not download.
                if (localFile.exists() && new File(localFile.getAbsolutePath() + "_valid").exists()
                        && stripMiliSecFromWindowsModifiedTime(localFile.lastModified()) == connection.getLastModified()) {
                    // Skipping needs all three: the file, its "_valid" sibling, and a modification
                    // time that matches the server to the second.
                    download = false;
                }

                if (download) {
                    // If file doesn't exist, just download it
                    if (!localFile.exists()) {
                        // A missing file needs no lock check and is queued directly.
                        Future<Boolean> f = completionService.submit(new DownloadTask(connection, localFile));
                        futures.add(f);
                    }
                    // File exists but is not valid or has different modified time, try to download (check for file locking)
                    else {
                        // Renaming the file onto its own name is used as an in-use probe, and
                        // failure is treated as a lock. The time is saved first and written back
                        // afterwards so the probe leaves it unchanged.
                        long lastModified = localFile.lastModified();
                        //noinspection ResultOfMethodCallIgnored
                        if (localFile.renameTo(localFile)) {
                            localFile.setLastModified(lastModified);
                            Future<Boolean> f = completionService.submit(new DownloadTask(connection, localFile));
                            futures.add(f);
                        }
                        // File in use
                        else {
                            // A locked file is only reported; the loop moves on and the file stays
                            // outdated.
                            cat.error("File in use: " + localFile + ". Unable to update.");
                            MessageDialog.showDialog("Chyba", "Soubor: " + localFile.getCanonicalPath() + System.lineSeparator() + "je právě používám a nelze ho aktualizovat. Ukončete práci se souborem a opakujte akci.", Alert.AlertType.ERROR, true);
                        }
                    }
                }
            }
            // No more tasks are accepted, but queued downloads keep running.
            pool.shutdown();

            int tasksHandled = 0;
            // Wait for each download task, max. 60 min per task
            while (tasksHandled < futures.size()) {
                // A copy is made for the lambda. The label shows the 1-based number of the task
                // being awaited, and the bar sits halfway through its slot: with 4 tasks the first
                // wait shows "1/4" and (1-0.5)/4 = 0.125.
                int finalTasksHandled = tasksHandled + 1;
                Platform.runLater(() -> {
                    lblProgress.setText("Stahování změn: " + finalTasksHandled + "/" + futures.size());
                    pbDownloading.setProgress((finalTasksHandled - 0.5) / futures.size());
                });
                // poll returns futures in completion order, not submission order, and returns null
                // if nothing finishes within 60 minutes.
                Future<Boolean> result = completionService.poll(60, TimeUnit.MINUTES);
                // The future is already done, so get does not block, but it throws if the task
                // threw. A false result, a timeout or an exception all cancel the remaining
                // downloads and reach the catch below.
                if (result == null || !result.get()) {
                    pool.shutdownNow();
                    throw new RuntimeException("Download task returned false or download time was exceeded. Aborting");
                }
                tasksHandled++;
            }
            // Set only after every queued download returned true.
            Platform.runLater(() -> pbDownloading.setProgress(1));
        } catch (Exception e) {
            cat.error(e, e);
            MessageDialog.showDialog("Chyba", "Nepodařilo se synchronizovat soubory aplikace", Alert.AlertType.ERROR, true);
        }
    }

    /**
     * Runs in this order: unpack the Java zip into java-new, copy java-new to java, replace
     * startDesktop.jar, then run the installer. The running jar's file name decides which steps
     * this process may do. Several branches end in System.exit, so code after them runs only in a
     * process that did not relaunch.
     */
    public void deployUpdates(Configuration configuration) {
        try {
            // Prepare files for use
            File javaFolderNewValid = new File(javaFolderNew.getAbsolutePath() + "_valid");
            File javaFolderValid = new File(javaFolder.getAbsolutePath() + "_valid");
            // The zip name comes from configuration.getJava32() and lives in the jvm folder beside
            // both runtime folders.
            File javaArchive = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator + "jvm" + File.separator + configuration.getJava32() + ".zip");
            // The modification time of this marker next to the archive is the reference that the
            // unpack checks below compare against.
            File javaArchiveValid = new File(javaArchive.getCanonicalPath() + "_valid");
            // The jar this process runs from; only its file name is compared with the two fixed
            // jar names.
            File thisDesktopJar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            File startDesktop = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator + "startDesktop.jar");
            File startDesktopNew = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator + "startDesktop-new.jar");

            // Without the zip, every later step is skipped through the catch below.
            if (!javaArchive.exists()) {
                throw new IOException("Nebyl nalezen .zip soubor pro Javu: " + javaArchive.getAbsolutePath());
            }

            // Unpack archives
            boolean unpackJava = false;

            // Java is only unpacked when running from startDesktop.jar
            // The java may be used by starting .jar so for update, it must not be in use!!
            if (thisDesktopJar.getName().equals(startDesktop.getName())) {
                // A missing staging folder or a missing staging marker forces an unpack.
                if (!javaFolderNewValid.exists() || !javaFolderNew.exists()) {
                    unpackJava = true;
                }

                // The archive marker is compared with the live marker, or with the staging marker
                // when the live one is absent. Example: archive marker 5000 ms, live marker 4000
                // ms, so unpack.
                if (javaFolderValid.exists()) {
                    if (stripMiliSecFromWindowsModifiedTime(javaArchiveValid.lastModified())
                            != stripMiliSecFromWindowsModifiedTime(javaFolderValid.lastModified())) {
                        unpackJava = true;
                    }
                } else if (javaFolderNewValid.exists()) {
                    if (stripMiliSecFromWindowsModifiedTime(javaArchiveValid.lastModified())
                            != stripMiliSecFromWindowsModifiedTime(javaFolderNewValid.lastModified())) {
                        unpackJava = true;
                    }
                }
            }

            // unpackJava can only become true while running from startDesktop.jar.
            if (unpackJava) {
                // Do not unpack java if running from new jar, because it may run from affected java folder.
                if (thisDesktopJar.getName().equals(startDesktopNew.getName())) {
                    cat.info("Java archive has changed during update. Starting " + startDesktop.getName() + " and running update process.");
                    runJar(startDesktop, false);
                    Platform.exit();
                    System.exit(0);
                }

                // The bar is reset here because unpacking reports its progress per zip entry.
                Platform.runLater(() -> {
                    lblProgress.setText("Připravuji Javu...");
                    pbDownloading.setProgress(0);
                });

                // Delete valid file, If archive was modified, java new would not be valid.
                Files.deleteIfExists(javaFolderNewValid.toPath());
                // The staging marker was deleted just before, so a failed delete or unpack leaves
                // java-new without a marker, and the check above unpacks again on the next run.
                if (javaFolderNew.exists()) {
                    cat.info("Deleting " + javaFolderNew.getName());
                    // After a 3-second pause, both launchers must open read-write or an exception
                    // aborts the step before anything is deleted. A missing launcher also aborts
                    // it.
                    Thread.sleep(3000);
                    isFileLocked(new File(javaFolderNew.getAbsolutePath() + File.separator + "bin" + File.separator + "javaw.exe"));
                    isFileLocked(new File(javaFolderNew.getAbsolutePath() + File.separator + "bin" + File.separator + "java.exe"));
                    // Reverse order deletes children before their parents, so each directory is
                    // empty when it is deleted. Any failure ends the JVM with status -1.
                    Files.walk(javaFolderNew.toPath())
                            .sorted(Comparator.reverseOrder())
                            .forEach(t -> {
                                try {
                                    Files.delete(t);
                                } catch (IOException e) {
                                    cat.error(e, e);
                                    Platform.exit();
                                    System.exit(-1);
                                }
                            });
                    cat.info("Deleted");
                }

                // This fails if the folder exists, which the delete above rules out.
                Files.createDirectory(javaFolderNew.toPath());
                cat.info("Unpacking java archive to " + javaFolderNew.getName());

                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(javaArchive.getAbsolutePath());

                ZipInputStream zis = new ZipInputStream(fis);
                // ZipFile is opened only to count entries for the progress denominator, and is
                // closed before the stream is read.
                ZipFile z = new ZipFile(javaArchive);
                int size = z.size();
                z.close();

                ZipEntry ze = zis.getNextEntry();
                Path javaFolderNewPath = javaFolderNew.toPath().toAbsolutePath().normalize();
                // 1-based entry number: with 200 entries, the third sets the bar to 3/200 = 0.015.
                int i = 1;
                while (ze != null) {
                    int finalI = i;
                    Platform.runLater(() ->
                            pbDownloading.setProgress(((double) finalI) / size));
                    i++;
                    String fileName = ze.getName();
                    File newFile = new File(javaFolderNew.getAbsolutePath() + File.separator + fileName);
                    // Each entry's normalized path must stay under java-new. An entry such as
                    // "../x" throws, which stops the unpack and leaves java-new without its
                    // marker.
                    if (!newFile.toPath().toAbsolutePath().normalize().startsWith(javaFolderNewPath)) {
                        throw new IOException("Zip entry is outside of the target folder: " + fileName);
                    }
                    // Both branches need the parent directory to exist already, so the archive
                    // must list each directory entry before the entries inside it.
                    if (ze.isDirectory()) {
                        Files.createDirectory(newFile.toPath());
                    } else {
                        FileOutputStream fos = new FileOutputStream(newFile);
                        int len;
                        // The stream returns only the bytes of the current entry, ending with -1
                        // at its end.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                    }
                    ze = zis.getNextEntry();
                }
                Platform.runLater(() ->
                        pbDownloading.setProgress(1));
                zis.closeEntry();
                zis.close();
                fis.close();

                // Write unpacked dir name _valid and change modify time
                if (!javaFolderNewValid.createNewFile()) {
                    throw new IOException("Unable to write modified time stamp for file: " + javaFolderNewValid.getAbsolutePath());
                }
                if (!javaFolderNewValid.setLastModified(javaArchive.lastModified())) {
                    throw new IOException("Unable to write modified time stamp for file: " + javaFolderNewValid.getAbsolutePath());
                }
                cat.info("Unpacked java archive");
            }

            // Copy new Java if it differs from the current one
            if (javaFolderNew.exists() && javaFolderNewValid.exists()
                    && stripMiliSecFromWindowsModifiedTime(javaFolderValid.lastModified())
                    != stripMiliSecFromWindowsModifiedTime(javaFolderNewValid.lastModified())) {
                // Copying runs when java-new is complete and its marker differs from the live
                // marker to the second. A missing live marker reads as 0, so it always differs.
                cat.info("Copying new Java from: " + javaFolderNew.getAbsolutePath()
                        + " to: " + javaFolder.getAbsolutePath());
                // If starting from JavaFolder and it needs to be altered for new one, close the app and start from Java-new folder
                if (thisDesktopJar.getName().equals(startDesktop.getName())) {
                    cat.warn("Java folder copy was initiated from " + startDesktop.getName() + ". "
                            + "Closing and starting again from " + startDesktopNew.getName() + " with Java: " + javaFolderNew.getAbsolutePath());
                    runJar(startDesktopNew, true);
                    Platform.exit();
                    System.exit(0);
                }

                Platform.runLater(() -> {
                    lblProgress.setText("Aktualizuji Java...");
                    pbDownloading.setProgress(0);
                });

                // Delete old java
                if (javaFolder.exists()) {
                    cat.info("Deleting old Java");
                    Thread.sleep(3000);
                    isFileLocked(new File(javaFolder.getAbsolutePath() + File.separator + "bin" + File.separator + "javaw.exe"));
                    isFileLocked(new File(javaFolder.getAbsolutePath() + File.separator + "bin" + File.separator + "java.exe"));
                    Files.deleteIfExists(javaFolderValid.toPath());
                    Files.walk(javaFolder.toPath())
                            .sorted(Comparator.reverseOrder())
                            .forEach(t -> {
                                try {
                                    Files.delete(t);
                                } catch (IOException e) {
                                    cat.error(e, e);
                                    Platform.exit();
                                    System.exit(-1);
                                }
                            });
                    cat.info("Deleted old Java");
                }

                Platform.runLater(() ->
                        pbDownloading.setProgress(0.5));

                // Copy NEW java
                Stream<Path> stream = Files.walk(javaFolderNew.toPath());
                cat.info("Copying new Java");
                stream.forEach(sourcePath -> {
                    try {
                        Files.copy(sourcePath, javaFolder.toPath().resolve(javaFolderNew.toPath().relativize(sourcePath)));
                    } catch (Exception e) {
                        cat.error(e, e);
                        Platform.exit();
                        System.exit(-1);
                    }
                });

                // java new copied, create valid and change modified time stamp
                if (!javaFolderValid.createNewFile()) {
                    throw new IOException("Unable to create valid file for: " + javaFolderValid.getAbsolutePath());
                }

                if (!javaFolderValid.setLastModified(stripMiliSecFromWindowsModifiedTime(javaArchive.lastModified()))) {
                    throw new IOException("Unable to write modified time stamp for file: " + javaFolderValid.getAbsolutePath());
                }
                cat.info("New java copied");
                Platform.runLater(() ->
                        pbDownloading.setProgress(1));
            }

            // Update startDesktop.jar
            if (startDesktop.lastModified() != startDesktopNew.lastModified()
                    && javaFolder.exists()
                    && javaFolderValid.exists()
                    && javaFolderNew.exists()
                    && javaFolderNewValid.exists()) {
                // Runs when the jar times differ to the millisecond and all four runtime folders
                // and markers exist. The copy below keeps attributes, so after it the times match
                // and the next run skips this step.
                cat.info("Updating " + startDesktop.getName());
                Thread.sleep(3000);
                // Copy from startDesktop-new.jar to startDesktop.jar
                if (thisDesktopJar.getName().equals(startDesktop.getName())) {
                    cat.info("Update of " + startDesktop.getName() + " was initiated from "
                            + startDesktop.getName() + ". "
                            + "Closing and starting again from " + startDesktopNew.getName() + " with Java: " + javaFolderNew.getAbsolutePath());
                    runJar(startDesktopNew, true);
                    Platform.exit();
                    System.exit(0);
                }

                Platform.runLater(() ->
                        lblProgress.setText("Aktualizuji StartDesktop..."));
                // Throws FileLockedException, caught below, if startDesktop.jar cannot be opened
                // read-write.
                isFileLocked(startDesktop);
                Files.copy(startDesktopNew.toPath(), startDesktop.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                cat.info("Updated " + startDesktop.getName());
                // The replaced jar is started on the live runtime and this process ends.
                runJar(startDesktop, false);
                Platform.exit();
                System.exit(0);
            }

            // Check if there needs to be an update from exe installer
            if (!configuration.getExeInstallerFileName().isEmpty() // Config file contains instructions to run exe installer
                    && Files.exists(Paths.get(Main.pathToInstFolder.getCanonicalPath() + File.separator + configuration.getExeInstallerFileName())) // Exe installer exists in inst folder
                    && javaFolderNew.exists() && javaFolderNewValid.exists() && javaFolder.exists() && javaFolderValid.exists() // All Java folders exist
            ) {
                // Reached only when the configuration names an installer, that file is in the inst
                // folder, and both runtimes and their markers exist.
                File exe = new File(Main.pathToInstFolder.getCanonicalPath() + File.separator
                        + configuration.getExeInstallerFileName());
                // Holds the name of the last installed installer. It is created empty when absent,
                // so any installer name then differs from it.
                File lastInstalledExeVersion = new File(Main.pathToInstFolder.getCanonicalPath() + File.separator
                        + "currentExe.txt");

                if (exe.exists()) {
                    if (!lastInstalledExeVersion.exists()) {
                        Files.createFile(lastInstalledExeVersion.toPath());
                    }

                    // The whole file content must equal the exe name exactly; a trailing newline
                    // would make them differ.
                    String exeVersionInstalled = Files.readString(lastInstalledExeVersion.toPath());
                    if (!exeVersionInstalled.contentEquals(exe.getName())) {
                        cat.info("Found: " + exe.getAbsolutePath() + ". Last installed version: " + exeVersionInstalled);
                        MessageDialog.showDialog(
                                "Nalezena aktualizace",
                                "Byla nalezena nová verze instalátoru Nordvia Desktop, který vyžaduje uživatelskou interakci."
                                        + System.lineSeparator() + System.lineSeparator()
                                        + "Zavřením tohoto okna spustíte instalační program. Než budete pokračovat, ukončete všechny spuštěné Desktopy a počkejte na zobrazení pokynů na obrazovce.",
                                Alert.AlertType.WARNING, false, true);

                        // Each desktop's adg.jar goes through the same self-rename probe, with its
                        // time restored. A failed probe shows an error naming that desktop.
                        for (Desktop desktop : configuration.getDesktops()) {
                            File adg = new File(Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator + "adg"
                                    + File.separator + desktop.getAdgName() + File.separator + "adg.jar");
                            long lastModified = adg.lastModified();
                            //noinspection ResultOfMethodCallIgnored
                            if (adg.renameTo(adg)) {
                                //noinspection ResultOfMethodCallIgnored
                                adg.setLastModified(lastModified);
                            } else {
                                MessageDialog.showDialog("Chyba aktualizace",
                                        "Nalezen spuštěný Desktop: " + desktop.getDescription() + System.lineSeparator() + System.lineSeparator() +
                                                "Nelze provést aktualizaci instalátoru. Ukončete všechny spuštěné Desktopy a opakujte akci.",
                                        Alert.AlertType.ERROR, true);
                            }
                        }
                        // The quoted path allows spaces. The installer runs with the inst folder
                        // as its working directory, and the app exits without waiting for it.
                        Runtime.getRuntime().exec("\"" + exe.getAbsolutePath() + "\"", null, exe.getParentFile());
                        Platform.exit();
                        System.exit(0);
                    } else {
                        cat.info("Found exe installer: " + exe.getName() + " matches already installed version.");
                    }
                }
            }
            // Reached only when no branch above restarted or exited the process.
            Platform.runLater(() -> lblProgress.setText("Spouštím Desktop..."));

        } catch (IOException | FileLockedException | InterruptedException e) {
            // Failures inside the walk lambdas never reach here; they end the JVM directly.
            cat.fatal(e, e);
            MessageDialog.showDialog("Chyba", "Nepodařilo se aktualizovat aplikaci.", Alert.AlertType.ERROR, true);
        }
    }

    /**
     * Returns nothing. It throws FileNotFoundException for a missing file and FileLockedException
     * when opening read-write fails, and otherwise closes the file and returns. Mode "rw" opens
     * without truncating.
     */
    private void isFileLocked(File file) throws FileNotFoundException, FileLockedException {
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        }
        RandomAccessFile fos = null;
        try {
            if (file.exists()) {
                fos = new RandomAccessFile(file, "rw");
            }
        } catch (FileNotFoundException | SecurityException e) {
            cat.error("File is locked: " + file.getAbsolutePath(), e);
            throw new FileLockedException("File is locked: " + file.getAbsolutePath());
        } catch (Exception e) {
            // Other errors are only logged, and the file is then treated as not locked.
            cat.error(e, e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                cat.error(e, e);
            }
        }
    }

    /**
     * Strip information about milliseconds (Windows stores no info about miliseconds for modified time)
     *
     * @param originalTime original time stamp
     * @return time stamp without miliseconds information
     */
    public static long stripMiliSecFromWindowsModifiedTime(long originalTime) {
        // Integer division drops the milliseconds: 12345 becomes 12000.
        return (originalTime / 1000) * 1000;
    }

    public void runJar(File jarToRun, boolean useNewJavaFolder) throws IOException {
        // The path is quoted because it is placed into one command string.
        String cmd = "-jar \"" + jarToRun.getAbsolutePath() + "\"";
        runJavaFromCommand(useNewJavaFolder, cmd);
    }

    public void runJavaFromCommand(boolean useNewJavaFolder, String cmd) throws IOException {
        // true selects java-new and false selects java, matching the two jars launched above.
        File javaFolderToUse = useNewJavaFolder ? javaFolderNew : javaFolder;

        // Only the folder is checked, not javaw.exe inside it.
        if (!javaFolderToUse.exists()) {
            throw new IOException("Java not found. Update Nordvia Desktop start and try again.");
        }

        File javawExe = new File(javaFolderToUse.getAbsolutePath() + File.separator + "bin" + File.separator + "javaw.exe");
        // The child is started without waiting for it; the caller exits right after.
        Runtime.getRuntime().exec("\"" + javawExe.getAbsolutePath() + "\" " + cmd);
    }
}
