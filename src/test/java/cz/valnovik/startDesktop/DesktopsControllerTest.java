/*
 * Drives the Desktops view through a real FXML load. offer points Main's static folders into the
 * temporary directory, builds a Configuration from fresh startDesktop.txt and startDesktop.conf
 * files, and hands the configuration and its two desktops to the controller on the FX thread. The
 * tests then read or change lvDesktops on that thread and check the selection, the dialogs raised,
 * and what was written back to startDesktop.conf.
 */
package cz.valnovik.startDesktop;

import cz.valnovik.startDesktop.controller.DesktopsController;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cz.valnovik.startDesktop.TestSupport.awaitDialog;
import static cz.valnovik.startDesktop.TestSupport.loadView;
import static cz.valnovik.startDesktop.TestSupport.onFx;
import static cz.valnovik.startDesktop.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DesktopsControllerTest {
    @TempDir
    Path dir;

    /**
     * The Desktops scene as Main's worker sets it up, with startDesktop.conf holding the given text.
     */
    DesktopsController offer(String localConfig) throws Exception {
        // These static fields are shared with the code under test, so each call to offer points
        // them at this test's folder again.
        Main.pathToCommonFilesFolder = dir.resolve("commonFiles").toFile();
        Main.pathToCustomerHashFolder = dir.resolve("customer").toFile();
        Configuration configuration = new Configuration();
        configuration.loadConfig(write(dir.resolve("customer/startDesktop.txt"), "java32=jre17\n"
                        + "desktop=ucto;ucto-conf;Účetnictví\ndesktop=sklad;sklad-conf;Sklad a nákup\nresource=a.txt\n", 0).toFile(),
                write(dir.resolve("customer/startDesktop.conf"), localConfig, 0).toFile());
        DesktopsController controller = loadView("Desktops.fxml");
        // The controller calls touch JavaFX controls, so they run on the FX thread through onFx
        // and wait there for completion.
        onFx(() -> {
            controller.setConfiguration(configuration);
            controller.offerDesktops(configuration.getDesktops());
            return null;
        });
        return controller;
    }

    @Test
    void lastUsedDesktopIsPreselectedOnlyWithinList() throws Exception {
        DesktopsController controller = offer("lastUsedDesktop=1\n");
        assertEquals(1, controller.lvDesktops.getSelectionModel().getSelectedIndex());

        // With two desktops the valid indexes are 0 and 1. Index 2 leaves nothing selected, which
        // the selection model reports as -1.
        controller = offer("lastUsedDesktop=2\n");
        assertEquals(-1, controller.lvDesktops.getSelectionModel().getSelectedIndex());
    }

    @Test
    void enterRunsSelectedDesktopAndSecondRunGivesNotice() throws Exception {
        write(dir.resolve("commonFiles/jvm/java/bin/javaw.exe"), "stand-in", 0);
        DesktopsController controller = offer("");
        onFx(() -> {
            controller.lvDesktops.getSelectionModel().select(1);
            // Pressing ENTER on the list is what starts the selected desktop, here the one at
            // index 1.
            controller.lvDesktops.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });

        // javaw.exe is started with a Windows command line, which fails here
        awaitDialog("Nelze spustit aplikaci Desktop", "Problém se spuštěním aplikace Desktop: Sklad a nákup");
        // Although the launch fails, the chosen index and a frame size of 400.0,300.0 have already
        // been written to startDesktop.conf.
        assertTrue(Files.readAllLines(dir.resolve("customer/startDesktop.conf"), Charset.forName(Configuration.FILE_ENCODING))
                .containsAll(List.of("lastUsedDesktop=1", "mainFrameSize=400.0,300.0")));

        onFx(() -> {
            // A second run, this time of desktop 0, while the first run still counts as in
            // progress yields the notice dialog rather than a new launch.
            controller.runDesktop(controller.lvDesktops.getItems().get(0), false);
            return null;
        });
        awaitDialog("Upozornění", "Probíhá spuštění aplikace Desktop. Počkejte na dokončení předchozí operace.");
    }
}
