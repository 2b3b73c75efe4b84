/*
 * JavaFX entry point. init() runs before any window and locates folders relative to the running
 * jar. It takes an exclusive lock file, reads the customer folder name from apso.properties, loads
 * Configuration from that folder, applies first-install timestamps and sets the TLS trust store.
 * start() shows the Update scene and, once it is visible, runs the updater on a worker thread.
 * When the worker finishes or times out, it switches to the Desktops scene on the FX thread. The
 * public static folder paths are set in init() and read later by start()'s worker, so init() must
 * succeed first.
 */
package cz.valnovik.startDesktop;

import cz.valnovik.startDesktop.controller.DesktopsController;
import cz.valnovik.startDesktop.controller.UpdateController;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.Category;

public class Main extends Application {
    /**
     * Only written to the startup log.
     */
    private final String appVersion = "2020-04-03";
    /**
     * File in the parent of commonFiles; its entire content is used as the customer folder name.
     */
    private final String APSO_PROPERTIES = "apso.properties";
    public static final String START_DESKTOP_TXT = "startDesktop.txt";
    public static final String START_DESKTOP_CONF = "startDesktop.conf";
    /**
     * Trust store file looked up inside commonFiles.
     */
    private static final String CUSTOMER_SERVER_CERTSTORE = "customer_server_certstore.jks";
    private static final String INST_FOLDER = "inst";


    protected Category cat = Category.getInstance(Main.class.getName());

    private Configuration configuration = new Configuration();

    /**
     * Null until init() assigns them; other code reads these static paths after startup.
     */
    public static File pathToCommonFilesFolder;
    public static File pathToCustomerHashFolder;
    public static File pathToInstFolder;
    ExecutorService executorService;
    /**
     * Kept in fields so the channel and its lock stay referenced while the app runs.
     */
    FileChannel lockChannel;
    FileLock lock;


    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() throws Exception {
        super.init();

        // Logs only the jar's file name; the path here comes from URL.getPath() and is still
        // percent-encoded.
        cat.info("Starting app from: " + new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName() + ", version: " + appVersion);

        File thisFile = null;
        try {
            // toURI().getPath() decodes escapes such as %20, so paths with spaces resolve
            // correctly.
            thisFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

            // The jar's grandparent plus "commonFiles": a jar at X/commonFiles/startDesktop.jar
            // and one at X/other/app.jar both resolve to X/commonFiles.
            pathToCommonFilesFolder = new File(thisFile.getParentFile().getParentFile().getAbsolutePath() + File.separator + "commonFiles");

            //exclusivity lock for startDesktop
            File lockFile = null;
            // Two attempts one second apart. tryLock does not block and returns null when another
            // process holds the lock. A second null throws FileLockedException, which is caught
            // below. The dialog there closes the app and blocks this non-FX thread until it exits.
            // AccessDeniedException is ignored and simply uses up that attempt.
            for (int i = 0; i<2; i++){
                try {
                    lockFile = new File(pathToCommonFilesFolder.getAbsolutePath() + File.separator + "startDesktop.lock");
                    lockChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    lock = lockChannel.tryLock();
                    if (lock == null) {
                        lockChannel.close();
                        if (i == 1){
                            throw new FileLockedException("Multiple running instances of startDesktop.jar");
                        }
                        Thread.sleep(1000l);
                        continue;
                    }
                    break;
                } catch (FileLockedException e){
                    cat.error(e.getMessage());
                    MessageDialog.showDialog("Chyba", "Detekována běžící instance startDesktop. Zavřete předchozí aplikaci.",
                            Alert.AlertType.WARNING, true);
                } catch (AccessDeniedException e){
                    // lock file not accessible, try again
                }
            }
            // lockFile is assigned at the top of each attempt, so it is non-null here; the file is
            // removed at normal JVM exit.
            lockFile.deleteOnExit();


            File apsoproperties = new File(pathToCommonFilesFolder.getParentFile().getAbsolutePath() + File.separator + APSO_PROPERTIES);
            pathToInstFolder = new File(pathToCommonFilesFolder.getParentFile().getAbsolutePath() + File.separator + INST_FOLDER);
            // The whole file content, decoded with the platform default charset and not trimmed,
            // becomes the folder name; a trailing newline would become part of the name.
            pathToCustomerHashFolder = new File(apsoproperties.getParent() + File.separator + new String(Files.readAllBytes(Paths.get(apsoproperties.getAbsolutePath()))));

            File settings = new File(pathToCustomerHashFolder + File.separator + START_DESKTOP_TXT);
            File localSettings = new File(pathToCustomerHashFolder + File.separator + START_DESKTOP_CONF);

            // Turns a missing server config into the IOException handled below, whose dialog
            // closes the app.
            if (!settings.exists()) {
                throw new IOException("Missing file " + START_DESKTOP_TXT);
            }
            configuration.loadConfig(settings, localSettings);
            executorService = Executors.newSingleThreadExecutor();

            // Optional marker inside the inst folder; if it exists, firstTimeConfiguration reads a
            // timestamp from it.
            File firstInstallFile = new File(pathToCommonFilesFolder.getParentFile().getAbsolutePath() + File.separator + INST_FOLDER + File.separator + "valid");

            if (firstInstallFile.exists()) {
                firstTimeConfiguration(firstInstallFile);
            }

        } catch (URISyntaxException | IOException e) {
            cat.error("Nepodařilo se nastavit systémové proměnné", e);
            MessageDialog.showDialog("Chyba aplikace", "Nepodařilo se nastavit systémové proměnné",
                    Alert.AlertType.ERROR, true);
        } catch (DateTimeParseException e){
            cat.error("Unable to parse datetime format for first installation. Continue..");
            cat.error(e,e);
        }
        // Separate try, so trust-store setup runs even after the date-parse failure above.
        try {
            cat.info("Loading encryption certificate.");
            File keyStore = new File(pathToCommonFilesFolder.getCanonicalPath() + File.separator + CUSTOMER_SERVER_CERTSTORE);
            if (keyStore.exists()){
                // JVM-wide properties, read when the default SSL context is first created, so they
                // must be set before the first HTTPS connection.
                System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
                cat.info("Loaded encryption certificate.");
            } else {
                cat.info("Keystore not found.");
            }
        } catch (Exception e) {
            cat.error(e,e);
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        Platform.setImplicitExit(true);

        // Closing the window exits the JVM outright, which also ends the updater thread if it is
        // still running.
        primaryStage.setOnCloseRequest((event) -> {
            Platform.exit();
            System.exit(0);
        });

        primaryStage.setTitle("ApSo Desktop start");
        primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/cz/valnovik/startDesktop/images/apso_icon_32.png")));

        //starting with update scene
        FXMLLoader loader = new FXMLLoader(getClass()
                .getResource("/cz/valnovik/startDesktop/view/Update.fxml"));
        Scene scene = new Scene(loader.load());
        UpdateController updateController = loader.getController();
        primaryStage.setScene(scene);
        // The worker starts only once the stage is shown, so the Update scene is visible during
        // network work. Running it off the FX thread keeps the UI responsive.
        primaryStage.setOnShown((event) -> {
            Thread t = new Thread(()-> {
                File thisDesktopJar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
                File startDesktop = new File(pathToCommonFilesFolder + File.separator + "startDesktop.jar");
                try {

                    //only a running startDesktop.jar refreshes configuration and synchronizes resources
                    if (thisDesktopJar.getName().equals(startDesktop.getName())) {
                        if (updateController.isRefreshConfigurationNeeded(configuration.getAppBase(), new File(pathToCustomerHashFolder.getAbsolutePath() + File.separator + START_DESKTOP_TXT))) {
                            // Replaces the parsed lists, so the getFilesToDownload call below sees
                            // the refreshed resources.
                            configuration.reloadConfigFiles();
                        }
                        updateController.synchronizeFiles(configuration.getAppBase(), configuration.getFilesToDownload(), pathToCustomerHashFolder.getAbsolutePath());
                    }
                    updateController.deployUpdates(configuration);

                } catch (SocketTimeoutException | TimeoutException e1) {
                    // desktops are still offered below
                } finally {
                    // Scene changes must happen on the FX thread, so they are queued with
                    // runLater.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FXMLLoader loader = new FXMLLoader(getClass()
                                        .getResource("/cz/valnovik/startDesktop/view/Desktops.fxml"));
                                Scene scene;
                                // The saved size has the form "width,height", for example
                                // "800,600", which gives an 800.0 by 600.0 scene. An empty value
                                // uses the FXML's preferred size. A malformed value throws
                                // NumberFormatException, which the IOException catch does not
                                // handle.
                                if (configuration.getMainFrameSize().isEmpty()) {
                                    scene = new Scene(loader.load());
                                } else {
                                    String[] sizes = configuration.getMainFrameSize().split(",");
                                    scene = new Scene(loader.load(), Double.parseDouble(sizes[0]), Double.parseDouble(sizes[1]));
                                }
                                primaryStage.setScene(scene);
                                DesktopsController desktopsController = loader.getController();
                                desktopsController.setConfiguration(configuration);

                                // No desktops shows an error that closes the app, exactly one is
                                // started directly, and more than one is offered for the user to
                                // choose.
                                if (configuration.getDesktops().isEmpty()) {
                                    MessageDialog.showDialog("Chyba", "Nebyla nalezena instalace Desktop.", Alert.AlertType.ERROR, true);
                                } else if (configuration.getDesktops().size() == 1) {
                                    desktopsController.runDesktop(configuration.getDesktops().get(0), false);
                                } else {
                                    desktopsController.offerDesktops(configuration.getDesktops());
                                }

                            } catch (IOException e) {
                                cat.error(e,e);
                            }
                        }
                    });
                }
            });
            t.start();
        });
        primaryStage.show();

    }

    @Override
    public void stop() throws Exception {
        cat.info("Closing");
        super.stop();
    }

    /**
     * Reads an ISO zoned date-time from the marker and stamps it as the last-modified time on the
     * Java archive, its _valid marker, the unpacked java folder and java_valid. The marker is
     * deleted at JVM exit, so a later start does not repeat this.
     */
    private void firstTimeConfiguration(File firstInstallFile) throws IOException, DateTimeParseException {
        cat.info("First run. Using " + firstInstallFile.getAbsolutePath() + " for timestamps to java archive, java and valid files");
        //delete valid file on exit
        firstInstallFile.deleteOnExit();

        //read the datetime
        String datetime = Files.readString(firstInstallFile.toPath(), Charset.forName(Configuration.FILE_ENCODING));

        //parse datetime to ZonedDateTime
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(datetime, DateTimeFormatter.ISO_ZONED_DATE_TIME);

        // The archive name comes from the server's java32 parameter, so an empty parameter looks
        // for "jvm/.zip".
        File javaArchive = new File(pathToCommonFilesFolder.getAbsolutePath() + File.separator + "jvm" + File.separator + configuration.getJava32() + ".zip");

        if (javaArchive.exists()) {
            File javaArchiveValid = new File(javaArchive.getAbsolutePath() + "_valid");
            // An existing archive marker is only logged, and none of the timestamps are changed.
            if (javaArchiveValid.exists()){
                cat.error("Something went wrong during .exe installation. Java archive valid file already exists");
            } else if (javaArchiveValid.createNewFile()){
                // toEpochSecond() times 1000 gives milliseconds and drops any fraction: an instant
                // 1.5 s after the epoch becomes 1000.
                javaArchiveValid.setLastModified(zonedDateTime.toEpochSecond() * 1000);
                javaArchive.setLastModified(zonedDateTime.toEpochSecond() * 1000);
                File java = new File(pathToCommonFilesFolder.getAbsolutePath() + File.separator + "jvm" + File.separator + "java");
                if (java.exists()){
                    java.setLastModified(zonedDateTime.toEpochSecond() * 1000);
                }
                File javaValid = new File(pathToCommonFilesFolder.getAbsolutePath() + File.separator + "jvm" + File.separator + "java_valid");
                // An existing java_valid keeps its current timestamp; only a newly created one is
                // stamped.
                if (!javaValid.exists()){
                    if (javaValid.createNewFile()){
                        javaValid.setLastModified(zonedDateTime.toEpochSecond() * 1000);
                    }
                }
            } else {
                cat.error("Unable to create java archive valid file. Archive will be downloaded again.");
            }
        } else {
            cat.error("Something went wrong during .exe installation. Missing java archive.");
        }

    }
}
