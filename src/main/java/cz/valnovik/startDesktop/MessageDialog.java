/*
 * Shows a JavaFX Alert from any thread by queuing it with Platform.runLater. After the user closes
 * it, the dialog can exit the JVM, and it can also park a non-FX caller until that point. Parking
 * sleeps the caller for Long.MAX_VALUE ms. The queued callback interrupts it after the dialog
 * closes, unless the app exits first.
 */
package cz.valnovik.startDesktop;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;

import org.apache.log4j.Category;

/**
 * This class is used to show dialog to user.
 */
public class MessageDialog {
    protected static Category cat = Category.getInstance(MessageDialog.class.getName());

    /**
     * This static method shows dialog to user. If closeApp is true, the app is closed after the dialog and the calling thread is frozen until then. See showDialog(String title, String message, AlertType type, boolean closeApp, boolean freezeApp).
     * @param title title shown in title and header of the dialog.
     * @param message defines content of dialog.
     * @param type type of dialog to be window icon, header icon in dialog.
     * @param closeApp signals to close app after user closes dialog.
     */
    public static void showDialog(String title, String message, Alert.AlertType type, boolean closeApp){
        // freezeApp mirrors closeApp, so a closing dialog also holds a background caller until the
        // JVM exits.
        showDialog(title, message, type, closeApp, closeApp);

    }

    /**
     * This static method shows dialog to user on the fx application thread.
     * @param title title of the dialog.
     * @param message message displayed in dialog
     * @param type Type of dialog
     * @param closeApp Defines if window will exit after pressing dialog ok
     * @param freezeApp Defines if dialog will block calling thread. If this method is called on fx application thread then this method does not block.
     */
    public static void showDialog(String title, String message, Alert.AlertType type, boolean closeApp, boolean freezeApp){
        // Captured only off the FX thread; on the FX thread it is null, so the callback has no
        // thread to interrupt.
        final Thread currentNonFXApplicationThread = Platform.isFxApplicationThread() ? null : Thread.currentThread();

        Platform.runLater(()-> {
            Alert alertDialog = new Alert(type);
            alertDialog.setTitle(title);
            alertDialog.setHeaderText(title);
            alertDialog.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alertDialog.setContentText(message);
            // showAndWait blocks inside the queued callback until the user closes the dialog, so
            // the steps below run only after that.
            alertDialog.showAndWait();
            if (closeApp) {
                // With closeApp the JVM exits here, so the interrupt below is never reached.
                Platform.exit();
                System.exit(0);
            }

            if (freezeApp && currentNonFXApplicationThread != null){
                // Wakes the caller that is sleeping below; it resumes after its
                // InterruptedException is caught.
                currentNonFXApplicationThread.interrupt();
            }

        });

        //calling method not from platform and signals to freeze this thread
        if (freezeApp && !Platform.isFxApplicationThread()){
            try {
                cat.info("App freeze request. Blocking this thread");
                Thread.sleep(Long.MAX_VALUE);
            }catch (InterruptedException e){
                //interrupted when the dialog has been closed
                cat.warn("Thread interrupted. Maybe because app was frozen by dialog: " + e);
            }
        }
    }

}
