/*
 * Checks the raw default message files against each other and against the app's string resources.
 * Both the English and the Swedish properties files must hold every key that strings.xml uses as a
 * dotted lower-case value. The loading format must take two size arguments in each language.
 * LocalizationManager must return each language's text for a string id once setLanguage has run.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.resources.AppResources.RawResources;

/**
 * LocalizationManager shows a string resource's value as a message key from the raw default
 * messages (English, or Swedish for "sv"), and shows the bare key when a file lacks it.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultMessagesTest {

    private static Properties load(int rawId) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Properties p = new Properties();
        // An explicit UTF-8 reader is used because Properties.load on a stream reads ISO-8859-1,
        // which would garble Swedish letters such as "å".
        p.load(new InputStreamReader(res.openRawResource(rawId), "UTF-8"));
        return p;
    }

    @Test
    public void everyMessageKeyHasEnglishAndSwedishText() throws Exception {
        Properties en = load(RawResources.default_messages_en);
        Properties sv = load(RawResources.default_messages_sv);
        assertEquals("Cancel", en.getProperty("button.cancel"));
        assertEquals("Avbryt", sv.getProperty("button.cancel"));

        // The path is relative to the working directory, so the test must run from the module
        // root.
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        // Only values made of two or more lower-case words joined by dots count as keys, e.g.
        // "button.cancel"; values with spaces, digits or capitals are not matched.
        Matcher m = Pattern.compile("<string name=\"\\w+\">([a-z]+(\\.[a-z]+)+)</string>").matcher(strings);
        int keys = 0;
        while (m.find()) {
            keys++;
            assertTrue("English text for " + m.group(1), en.containsKey(m.group(1)));
            assertTrue("Swedish text for " + m.group(1), sv.containsKey(m.group(1)));
        }
        // Requiring more than 40 matches keeps the loop from passing on zero keys if the pattern
        // stops matching.
        assertTrue(keys > 40);
    }

    @Test
    public void progressFormatTakesDownloadedAndTotalSize() throws Exception {
        // SyncService and UpgradeService format it with two sizes, e.g. "1.5 MB" of "3 MB".
        assertEquals("Loading content: 1.5 MB of 3 MB", String.format(
                load(RawResources.default_messages_en).getProperty("loading.content.format"), "1.5 MB", "3 MB"));
        assertEquals("Laddar inneh\u00e5ll: 1.5 MB av 3 MB", String.format(
                load(RawResources.default_messages_sv).getProperty("loading.content.format"), "1.5 MB", "3 MB"));
    }

    @Test
    public void localizationManagerShowsStringsInEnglishAndSwedish() {
        LocalizationManager.initialize(RuntimeEnvironment.getApplication());
        LocalizationManager messages = LocalizationManager.getInstance();
        messages.setLanguage("en");
        assertEquals("Cancel", messages.getString2(AppResources.StringIds.button_cancel));
        messages.setLanguage("sv");
        assertEquals("Avbryt", messages.getString2(AppResources.StringIds.button_cancel));
        // English is restored so the shared LocalizationManager does not keep Swedish for code run
        // after this test.
        messages.setLanguage("en");
    }
}
