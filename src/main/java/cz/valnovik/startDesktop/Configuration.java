/*
 * Reads two key=value text files in windows-1250: a server-side file whose "desktop" lines become
 * Desktop objects, whose "resource" lines become a download list and whose other keys fill a map,
 * and a local file read into a second map. loadConfig(File, File) must run before any getter.
 * Until then the desktop and resource getters return null and the parameter getters return an
 * empty string. reloadConfigFiles reparses the same two files into new collections.
 * updateLocalConfig changes one local entry and then rewrites the whole local file from the map.
 */
package cz.valnovik.startDesktop;

import cz.valnovik.startDesktop.entity.Desktop;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.control.Alert;

import org.apache.log4j.Category;

/**
 *
 * This class represents configuration for program.
 *
 * Server params are loaded from startDesktop.txt, local params from startDesktop.conf.
 */
public class Configuration {
    /**
     * The logger uses Main's class name, so these messages are logged under Main's category.
     */
    protected Category cat = Category.getInstance(Main.class.getName());

    /**
     * enum holds all config params loaded from server based startDesktop.txt. Other params are configuration params loaded from local file startDesktop.conf
     */
    public enum ServerConfigParamsKey{
        /**
         * Lookups use the constant's toString(), so each constant name is the exact key expected
         * in the server file; renaming a constant changes the key that is read.
         */
        appbase,
        java32,
        startDesktopNew,
        apsoParamsPerm,
        exeUpdate
    }

    /**
     * enum holds all config params loaded from local file startDesktop.conf. Other params are configuration params loaded from remote file startDesktop.txt
     */
    public enum LocalConfigParamsKey{
        /**
         * As with the server keys, each constant name is used verbatim as the key in the local
         * file, both when reading and when saving.
         */
        lastUsedDesktop,
        mainFrameSize
    }

    /**
     * Holds the local file's entries and is the only source used when the local file is rewritten,
     * so whatever it holds is what ends up on disk.
     */
    private ConcurrentHashMap<String, String> startDesktopConfMap;
    private ConcurrentHashMap<String, String> startDesktopTxtMap;
    private ArrayList<Desktop> desktops;
    private ArrayList<String> filesToDownload;
    private File startDesktopTxt;
    private File startDesktopConf;
    /**
     * The single charset used for reading both files and for writing the local one; Main also uses
     * it for the first-install marker.
     */
    public static final String FILE_ENCODING = "windows-1250";

    /**
     * Stores both paths before parsing, so later reloads reread the same files.
     */
    public void loadConfig(File serverConfigFile, File programConfigFile){
        startDesktopTxt = serverConfigFile;
        startDesktopConf = programConfigFile;
        loadConfig();
    }

    private void loadConfig(){
        cat.info("Loading config file");
        try {
            // Fresh collections on every load mean a reload replaces earlier results instead of
            // appending duplicates to them.
            startDesktopTxtMap = new ConcurrentHashMap<>();
            startDesktopConfMap = new ConcurrentHashMap<>();
            filesToDownload = new ArrayList<>();
            desktops = new ArrayList<>();

            //make sure startDesktop.conf exists
            if (!startDesktopConf.exists()) {
                // Only reached when the file is missing, so a false result means creation failed;
                // this is only logged and the load goes on.
                if (!startDesktopConf.createNewFile()) {
                    cat.error("Unable to create " + startDesktopConf.getName());
                }
            }

            //load startDesktop.txt
            Scanner lineScanner = new Scanner(startDesktopTxt, FILE_ENCODING);
            while (lineScanner.hasNextLine()) {
                String nextLine = lineScanner.nextLine();
                if (nextLine.isEmpty()) {
                    continue;
                }
                Scanner scanner = new Scanner(nextLine);
                scanner.useDelimiter("=");
                // Whitespace-only lines strip to an empty key and, like "#" comments and "["
                // section headers, are skipped.
                String key = scanner.next().strip();
                if (key.startsWith("#") || key.startsWith("[") || key.isEmpty()) { //is not key=value
                    scanner.close();
                    continue;
                }
                // The value is only the text between the first and second "=", so "appbase=a?x=1"
                // yields "a?x". A key line with no "=" throws NoSuchElementException here, which
                // ends the whole load in the outer catch.
                String value = scanner.next();
                if (key.contentEquals("desktop")) {
                    // The desktop value is not stripped and needs at least three ";"-separated
                    // fields. For example, "a;b;c" gives Desktop("a","b","c"), and " a;b;c" keeps
                    // the leading space in the first field. Fewer than three fields throw, which
                    // ends the load.
                    String[] desktop = value.split(";");
                    desktops.add(new Desktop(desktop[0], desktop[1], desktop[2]));
                } else if (key.contentEquals("resource")) {
                    // Resource lines are kept in file order, and duplicates are kept too.
                    filesToDownload.add(value.strip());
                } else {
                    // A repeated key overwrites its earlier value.
                    startDesktopTxtMap.put(key, value.strip());
                }
                scanner.close();
            }
            lineScanner.close();

            //check config and show config error if config is busted
            if (desktops.isEmpty() || filesToDownload.isEmpty()) {
                cat.error("Nebyly získány žádné desktopy nebo zdroje ke stažení");
                MessageDialog.showDialog("Chyba", "Nebyly získány žádné desktopy nebo zdroje ke stažení", Alert.AlertType.ERROR, true);
            }

            //load startDesktop.conf
            if (startDesktopConf.exists()) {
                lineScanner = new Scanner(startDesktopConf, FILE_ENCODING);
                while (lineScanner.hasNextLine()) {
                    String line = lineScanner.nextLine();
                    if (line.isEmpty()) {
                        continue;
                    }
                    Scanner scanner = new Scanner(line);
                    scanner.useDelimiter("=");
                    // Local keys are not stripped. Keys starting with "validated" are dropped
                    // here, so they are also missing from any later rewrite of the file.
                    String key = scanner.next();
                    if (key.startsWith("validated")) {
                        continue;
                    }
                    startDesktopConfMap.put(key, scanner.next());
                }
                lineScanner.close();
            }
        } catch (Exception e) {
            // Any failure in either file stops parsing at that point; entries parsed before the
            // failure stay in the new collections.
            cat.error("Unable to read config file", e);
            MessageDialog.showDialog("Chyba", "Nelze načíst konfigurační soubor.", Alert.AlertType.ERROR, true);
        }
    }

    public void reloadConfigFiles() {
        loadConfig();
    }

    /**
     * An absent or empty value gives -1, and a non-numeric value throws NumberFormatException to
     * the caller.
     */
    public int getDesktopIndexToRun(){
        return getParamFromStartDesktopConf(LocalConfigParamsKey.lastUsedDesktop).isEmpty() ? -1 : Integer.parseInt(getParamFromStartDesktopConf(LocalConfigParamsKey.lastUsedDesktop));
    }

    public String getJava32(){
        return getParamFromStartDesktopTxt(ServerConfigParamsKey.java32);
    }

    public String getAppBase(){
        return getParamFromStartDesktopTxt(ServerConfigParamsKey.appbase);
    }

    public String getApsoParamsPerm() {
        return getParamFromStartDesktopTxt(ServerConfigParamsKey.apsoParamsPerm);
    }

    public String getMainFrameSize() {
        return getParamFromStartDesktopConf(LocalConfigParamsKey.mainFrameSize);
    }

    public String getExeInstallerFileName(){
        return getParamFromStartDesktopTxt(ServerConfigParamsKey.exeUpdate);
    }

    /**
     * Returns the live list. A reload swaps in a new list, so a reference obtained before the
     * reload keeps the old contents.
     */
    public ArrayList<Desktop> getDesktops() {
        return desktops;
    }

    public ArrayList<String> getFilesToDownload() {
        return filesToDownload;
    }


    /**
     * Missing keys return "" instead of null. The NullPointerException branch covers a map that is
     * still null because no load has happened yet.
     */
    private String getParamFromStartDesktopTxt(ServerConfigParamsKey key){
        try {
            if (startDesktopTxtMap.get(key.toString()) == null) {
                cat.warn("Missing property: " + key);
                return "";
            }
            return startDesktopTxtMap.get(key.toString());
        } catch (NullPointerException e){
            cat.warn("Missing property: " + key);
            cat.error(e,e);
            return "";
        }
    }

    private String getParamFromStartDesktopConf(LocalConfigParamsKey key){
        try{
            if (startDesktopConfMap.get(key.toString()) == null){
                cat.warn("Missing property: " + key);
                return "";
            }
            return startDesktopConfMap.get(key.toString());
        } catch (NullPointerException e){
            cat.warn("Missing property: " + key);
            cat.error(e,e);
            return "";
        }
    }

    /**
     * Synchronized so concurrent updates run one after another, each followed by its own full file
     * write. Either path ends with the key mapped to newValue, because ConcurrentHashMap entry
     * views write setValue through to the map.
     */
    public synchronized void updateLocalConfig(LocalConfigParamsKey localConfigParamsKey, String newValue){
        try {
            boolean found = false;
            Map.Entry<String,String> edited = null;
            for (Map.Entry<String, String> entry : startDesktopConfMap.entrySet()) {
                if (entry.getKey().equals(localConfigParamsKey.toString())) {
                    found = true;
                    edited = entry;
                    break;
                }
            }
            if (found){
                edited.setValue(newValue);
            } else {
                startDesktopConfMap.put(localConfigParamsKey.toString(), newValue);
            }
            saveLocalConfigFile();
        } catch (Exception e){
            cat.error("Unable to update config value: " + newValue + " for key: " + localConfigParamsKey);
            cat.error(e,e);
        }
    }

    /**
     * Writes one key=value line per map entry in the map's iteration order. Comments, blank lines
     * and "validated" lines from the original file are not carried over. A write failure is only
     * logged, and the new value stays in memory.
     */
    private void saveLocalConfigFile(){
        try {
            cat.info("Saving config file size");
            List<String> config = new ArrayList<>();
            for (Map.Entry<String, String> entry : startDesktopConfMap.entrySet()) {
                config.add(entry.getKey() + "=" + entry.getValue());
            }
            Files.write(startDesktopConf.toPath(), config, Charset.forName(FILE_ENCODING));
            cat.info("Saved config file");
        } catch (Exception e){
            cat.error(e,e);
        }
    }
}
