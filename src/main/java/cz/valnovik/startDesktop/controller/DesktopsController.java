/*
 * Fills a JavaFX list with desktops and starts the chosen one as a separate Java program.
 * offerDesktops must run after setConfiguration, because it reads the stored index to preselect
 * and scroll to. A double click or Enter calls runDesktop. On a background thread it saves the
 * last selection and window size, builds a JVM command line from fixed options, a classpath of two
 * jars and extra parameters, and hands it to the UpdateController loaded from Update.fxml. The
 * thread field is the shared state that blocks a second launch while one is still running.
 */
package cz.valnovik.startDesktop.controller;

import cz.valnovik.startDesktop.Configuration;
import cz.valnovik.startDesktop.Main;
import cz.valnovik.startDesktop.MessageDialog;
import cz.valnovik.startDesktop.entity.Desktop;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;

import org.apache.log4j.Category;

public class DesktopsController {

    protected Category cat = Category.getInstance(DesktopsController.class.getName());

    @FXML
    public ProgressIndicator piLoading;

    @FXML
    public ListView<Desktop> lvDesktops;

    private Configuration configuration = null;

    /**
     * Worker of the latest launch; runDesktop checks whether it is still alive before starting
     * another.
     */
    Thread thread = null;

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void offerDesktops(ArrayList<Desktop> desktops) {

        lvDesktops.setEditable(false);

        lvDesktops.setItems(FXCollections.observableList(desktops));

        // Cells show the description centred in 14-point font; empty or null items clear the text
        // so a reused cell does not keep an old label.
        lvDesktops.setCellFactory(param -> new ListCell<Desktop>() {
            @Override
            protected void updateItem(Desktop item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.getDescription());
                }
                setFont(Font.font(14));
                setAlignment(Pos.CENTER);
            }
        });

        lvDesktops.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) { //Checking double click
                // Holding Shift passes stayOpen as true, so the launcher stays open after the
                // start instead of exiting.
                runDesktop(lvDesktops.getSelectionModel().getSelectedItem(), event.isShiftDown());
            }
        });

        lvDesktops.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ENTER)) {
                runDesktop(lvDesktops.getSelectionModel().getSelectedItem(), event.isShiftDown());
            }
        });

        int scrollTo = configuration.getDesktopIndexToRun();
        // An index outside the list, such as 5 with three desktops or a negative value, leaves
        // nothing selected.
        if (scrollTo < 0 || scrollTo >= desktops.size()) {
            //Nic, empty
        } else {
            lvDesktops.getSelectionModel().select(scrollTo);
            lvDesktops.scrollTo(scrollTo);
        }


    }

    /**
     * Spustí Desktop
     */
    public void runDesktop(Desktop desktop, boolean stayOpen) {

        // A double click or Enter with no desktop selected starts nothing.
        if (desktop == null) {
            return;
        }

        // Only one launch at a time: while the previous worker is alive, the user just gets a
        // notice and nothing starts.
        if (thread != null && thread.isAlive()) {
            MessageDialog.showDialog("Upozornění",
                    "Probíhá spuštění aplikace Desktop. Počkejte na dokončení předchozí operace."
                    , Alert.AlertType.INFORMATION, false);
            return;
        }

        thread = new Thread(() -> {
            try {
                // The saved value is the list's current selection index as text, for example "2",
                // not derived from the desktop argument.
                configuration.updateLocalConfig(Configuration.LocalConfigParamsKey.lastUsedDesktop,
                    lvDesktops.getSelectionModel().getSelectedIndex() + "");
                // Width and height are doubles joined by a comma, giving for example
                // "800.0,600.0".
                configuration.updateLocalConfig(Configuration.LocalConfigParamsKey.mainFrameSize, lvDesktops.getScene().getWidth() + "," + lvDesktops.getScene().getHeight());

                FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/cz/valnovik/startDesktop/view/Update.fxml"));
                loader.load();
                UpdateController updateController = loader.getController();

                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("-Xmx1g ");                                            //Natvrdo nastaveno
                stringBuilder.append("-Dsun.java2d.noddraw=true ");                         //Natvrdo nastaveno
                stringBuilder.append("-Dsun.java2d.opengl=false ");                         //Natvrdo nastaveno
                stringBuilder.append("-Djava.util.Arrays.useLegacyMergeSort=false ");       //Natvrdo nastaveno
                stringBuilder.append("-Djava.net.preferIPv4Stack=true ");                   //Natvrdo nastaveno
                stringBuilder.append("-Dsun.java2d.uiScale=1.0 ");

                stringBuilder.append("-cp ");

                // Resolves to <common folder>/adg/<adg name>/adg.jar.
                File adg = new File(
                    Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator
                        + "adg" + File.separator
                        + desktop.getAdgName() + File.separator
                        + "adg.jar");

                // Each jar path is wrapped in quotes so spaces survive, and the two entries are
                // joined by the platform path separator, ';' on Windows.
                stringBuilder.append("\"").append(adg.getCanonicalPath()).append("\"");
                // Unlike the first entry, which is canonical, this path is absolute with
                // backslashes turned into forward slashes.
                stringBuilder.append(File.pathSeparator).append("\"").append(new File(
                    Main.pathToCommonFilesFolder.getAbsolutePath() + File.separator
                        + "adg-conf" + File.separator
                        + desktop.getAdgConfName() + File.separator
                        + "adg-conf.jar").getAbsolutePath().replace("\\", "/")).append("\"");

                stringBuilder.append(" cz.valnovik.desktop.gui.DesktopGuiMain ");

                String apsoParamsPerm = configuration.getApsoParamsPerm();

                // Permanent parameters are stored Base64-encoded
                if (!apsoParamsPerm.isEmpty()) {
                    // The decoded bytes become a string in the platform default charset and are
                    // appended as one block followed by a space.
                    byte[] bytes64 = Base64.getDecoder().decode(apsoParamsPerm);
                    stringBuilder.append(new String(bytes64));
                    stringBuilder.append(" ");
                }

                File apsoParamsTxt = new File(Main.pathToCustomerHashFolder + File.separator + "apsoparams.txt");
                if (apsoParamsTxt.exists()) {
                    // The optional customer file is read as windows-1250, and every line is
                    // appended with a trailing space, so each line adds its own arguments.
                    List<String> lines = Files.readAllLines(apsoParamsTxt.toPath(), Charset.forName("windows-1250"));
                    for (String line : lines) {
                        stringBuilder.append(line + " ");
                    }
                }

                // Only the controller from Update.fxml is used here; the loaded root is not
                // attached to any scene.
                updateController.runJavaFromCommand(false, stringBuilder.toString());

                //Simulace čekání
                Platform.runLater(() -> piLoading.setVisible(true));

                // UI changes go through Platform.runLater because this code runs off the JavaFX
                // thread; 25 steps of 100 ms give about 2.5 seconds of progress.
                for (int i = 1; i <= 25; i++) {
                    final int step = i;
                    Platform.runLater(() -> piLoading.setProgress(.05 * step));
                    Thread.sleep(100);
                }
                // Without Shift the launcher ends the JavaFX runtime and the JVM; with Shift it
                // only hides the indicator again.
                if (!stayOpen) {
                    Platform.exit();
                    System.exit(0);
                } else {
                    Platform.runLater(() -> piLoading.setVisible(false));
                }
            } catch (Exception e) {
                // Any failure, including I/O errors or a malformed Base64 string, is logged and
                // shown as an error dialog, and the launcher stays open.
                cat.error("Unable to run: " + desktop.toString());
                cat.error(e, e);

                MessageDialog.showDialog("Nelze spustit aplikaci Desktop",
                    "Problém se spuštěním aplikace Desktop: " + desktop.getDescription(),
                    Alert.AlertType.ERROR, true
                );

            }

        });
        thread.start();
    }

}
