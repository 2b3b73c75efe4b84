/*
 * Exercises Configuration on files in a temporary folder: loadConfig reads the server's
 * startDesktop.txt together with the local startDesktop.conf, and updateLocalConfig then rewrites
 * that local file. The first test checks how lines are parsed and what the local file holds after
 * two updates. The second test runs loading on a background thread so that the error dialog it
 * raises can be awaited through the JavaFX thread.
 */
package cz.valnovik.startDesktop;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static cz.valnovik.startDesktop.TestSupport.awaitDialog;
import static cz.valnovik.startDesktop.TestSupport.inBackground;
import static cz.valnovik.startDesktop.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigurationTest {
    @TempDir
    Path dir;

    @Test
    void parsesServerConfigAndRewritesLocalConfig() throws Exception {
        // The lastUsedDesktop=1 line here is what getDesktopIndexToRun returns later, and the
        // validatedJava line is no longer in the file after the rewrite checked at the end.
        Path conf = write(dir.resolve("startDesktop.conf"), "validatedJava=1\nlastUsedDesktop=1\n", 0);
        Configuration configuration = new Configuration();
        // Comment lines, the section header and blank or whitespace-only lines add nothing. For
        // java32 the last value wins, desktops keep file order, and resources keep both their
        // order and their duplicates.
        configuration.loadConfig(write(dir.resolve("startDesktop.txt"), "# comment=x\n[server]\n\n   \n"
                + "java32=old\njava32=jre17\ndesktop=ucto;ucto-conf;Účetnictví\ndesktop= sklad;sklad-conf;Sklad\n"
                + "resource=b.txt\nresource=a.txt\nresource=b.txt\n", 0).toFile(), conf.toFile());

        assertEquals("jre17", configuration.getJava32());
        assertEquals(2, configuration.getDesktops().size());
        assertEquals("Účetnictví", configuration.getDesktops().get(0).getDescription());
        // The space after desktop= stays part of the name, so these values are not trimmed.
        assertEquals(" sklad", configuration.getDesktops().get(1).getAdgName());
        assertEquals("sklad-conf", configuration.getDesktops().get(1).getAdgConfName());
        assertEquals(List.of("b.txt", "a.txt", "b.txt"), configuration.getFilesToDownload());
        assertEquals(1, configuration.getDesktopIndexToRun());

        configuration.updateLocalConfig(Configuration.LocalConfigParamsKey.mainFrameSize, "800.0,600.0");
        configuration.updateLocalConfig(Configuration.LocalConfigParamsKey.lastUsedDesktop, "0");
        // The lines are compared as a set because the test does not assert the order in which they
        // are written back.
        assertEquals(Set.of("lastUsedDesktop=0", "mainFrameSize=800.0,600.0"),
                Set.copyOf(Files.readAllLines(conf, Charset.forName(Configuration.FILE_ENCODING))));
    }

    @Test
    void configWithoutDesktopsShowsError() throws Exception {
        Path txt = write(dir.resolve("startDesktop.txt"), "java32=jre17\nresource=a.txt\n", 0);
        // Loading runs off the test thread because the failure shows a dialog. A file with a
        // resource but no desktop line is enough to raise it.
        inBackground(() -> new Configuration().loadConfig(txt.toFile(), dir.resolve("startDesktop.conf").toFile()));
        awaitDialog("Chyba", "Nebyly získány žádné desktopy nebo zdroje ke stažení");
    }
}
