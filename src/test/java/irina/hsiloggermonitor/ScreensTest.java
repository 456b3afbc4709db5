/*
 * Covers the log viewer, the parameters screen and the advanced parameters web page against the
 * box. The log tests count how often the shown text holds the log request line, which tells one
 * load from the next, and they count Timer threads to see when polling stops. The parameter tests
 * pass a document to ParametersActivity as intent data and change preferences the way their
 * dialogs would. On back, they check what the box received, and a blank or sim document must leave
 * the box unchanged.
 */
package irina.hsiloggermonitor;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends BoxTestBase {

    private static int requests(String log) {
        // Split with limit -1 keeps trailing empty parts, so "a GET /var/hsi-logger.log b GET
        // /var/hsi-logger.log" gives 3 parts, that is 2 requests, even when the text ends with the
        // line.
        return log.split("GET /var/hsi-logger.log", -1).length - 1;
    }

    private ParametersActivity openParameters(String data) {
        // The document travels as the intent's data URI; openParameters("") gives a document that
        // cannot be read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParametersActivity.class).setData(Uri.parse(data));
        return open(Robolectric.buildActivity(ParametersActivity.class, intent));
    }

    /** As the preference dialogs do: the value is kept when the change listener accepts it. */
    private static void change(PreferenceActivity activity, String key, String value) {
        Preference preference = activity.findPreference(key);
        // Fails the test if the listener rejects the value, because a dialog would then not store
        // it.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else {
            ((EditTextPreference) preference).setText(value);
        }
    }

    private static String value(PreferenceActivity activity, String key) {
        return ((ListPreference) activity.findPreference(key)).getValue();
    }

    @Test
    public void logViewerLoadsReloadsAndAutoUpdates() throws Exception {
        LoggerActivity activity = open(Robolectric.buildActivity(LoggerActivity.class));
        // The text the box serves lists each request for the log, so the count tells how many
        // loads have happened.
        waitFor(() -> requests(text(activity, R.id.tvLogger)) == 1);

        activity.findViewById(R.id.btnLogReload).performClick();
        waitFor(() -> requests(text(activity, R.id.tvLogger)) == 2);

        CheckBox autoUpdate = (CheckBox) activity.findViewById(R.id.chLogAutoUpdate);
        autoUpdate.performClick();
        // Manual reload stays disabled while auto update is on.
        assertFalse(activity.findViewById(R.id.btnLogReload).isEnabled());
        // At least two more loads arrive without any click.
        waitFor(() -> requests(text(activity, R.id.tvLogger)) >= 4);
        autoUpdate.performClick();
        assertTrue(activity.findViewById(R.id.btnLogReload).isEnabled());
    }

    @Test
    public void logViewerTimersStopWhenPausedAndClosed() throws Exception {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<LoggerActivity> controller = Robolectric.buildActivity(LoggerActivity.class).setup();
        // After this pause the test expects one timer still running; a resume makes two, and
        // stopping and destroying leaves none.
        controller.pause().resume().pause();
        waitFor(() -> newTimers(threads) == 1);
        controller.resume();
        waitFor(() -> newTimers(threads) == 2);
        controller.pause().stop().destroy();
        waitFor(() -> newTimers(threads) == 0);
    }

    @Test
    public void logViewerToastsTheConnectionError() throws Exception {
        pointAtNothing();
        open(Robolectric.buildActivity(LoggerActivity.class));
        waitFor(() -> ShadowToast.showedToast("Logger error: No connection to the server"));
    }

    @Test
    public void parametersScreenShowsTheBoxParametersAndSendsTheEditsOnBack() throws Exception {
        MainActivity main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.sensors_menu));
        Intent[] started = new Intent[1];
        // The started intent is polled, since it may appear only after background work.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ParametersActivity.class.getName(), started[0].getComponent().getClassName());
        // Opens the very intent the main screen started.
        ParametersActivity activity = open(Robolectric.buildActivity(ParametersActivity.class, started[0]));

        assertEquals("10", value(activity, "bit_per_pixel"));
        assertEquals("Framerate", value(activity, "integration"));
        assertEquals("TIFF no compression", value(activity, "file_format"));
        assertEquals("nmea", value(activity, "navigation_type"));
        assertEquals("1", ((EditTextPreference) activity.findPreference("framerate")).getText());
        assertTrue(((SwitchPreference) activity.findPreference("exif")).isChecked());
        assertTrue(((SwitchPreference) activity.findPreference("lepton")).isChecked());
        // This document gives the screen no hardware category.
        assertNull(activity.findPreference("hardware_category"));

        change(activity, "bit_per_pixel", "8");
        change(activity, "file_format", "TIFF LZW");
        change(activity, "framerate", "2.5");
        activity.onBackPressed();
        // Back shows the init message at once, but the box gets the changes later, so the box's
        // state is awaited.
        assertEquals(activity.getString(R.string.init_msg), ShadowToast.getTextOfLatestToast());
        waitFor(() -> camera("cam_swir").getJSONObject("recording").getString("compression").equals("lzw"));
        assertEquals(8, camera("cam_vnir").getJSONObject("acquisition").getInt("output_bit_depth"));
        // Choosing 8 bits also sets imgdataformat to 5 for cam_vnir.
        assertEquals(5, camera("cam_vnir").getJSONObject("acquisition").getInt("imgdataformat"));
        assertEquals("2.5", camera("lepton_thermal").getJSONObject("trigger").getString("frequency"));
        // The lepton camera gets the frame rate but no recording block, so the file format is not
        // written to it.
        assertFalse(camera("lepton_thermal").has("recording"));
    }

    @Test
    public void integrationChoiceRewritesNavigationAndTriggersAndReadsBack() throws Exception {
        ParametersActivity activity = openParameters(box.getParameters().toString());
        // The test expects NMEA Event to give navigation type nmea_event, a disabled trigger and
        // trigger_source 3.
        change(activity, "integration", "NMEA Event");
        activity.onBackPressed();
        waitFor(() -> box.getParameters().getJSONObject("navigation").getString("type").equals("nmea_event"));
        assertFalse(camera("cam_vnir").getJSONObject("trigger").getBoolean("enabled"));
        assertEquals(3, camera("cam_vnir").getJSONObject("acquisition").getInt("trigger_source"));

        // Reopening from the updated document must show the same choice, so the mapping also reads
        // back.
        assertEquals("NMEA Event", value(openParameters(box.getParameters().toString()), "integration"));
    }

    @Test
    public void hardwareTriggerEdgeMapsToTheTriggerSource() throws Exception {
        JSONObject document = box.getParameters();
        for (String name : new String[]{"cam_vnir", "cam_swir"}) {
            JSONObject camera = document.getJSONObject("cameras").getJSONObject(name);
            // A disabled trigger with source 2 on both cameras is expected to read as Hardware
            // Trigger with a falling edge.
            camera.getJSONObject("trigger").put("enabled", false);
            camera.getJSONObject("acquisition").put("trigger_source", 2);
        }
        ParametersActivity activity = openParameters(document.toString());
        assertEquals("Hardware Trigger", value(activity, "integration"));
        assertEquals("Falling edge", value(activity, "trigger"));

        // Rising edge writes trigger_source 1 to both cameras.
        change(activity, "trigger", "Rising edge");
        activity.onBackPressed();
        waitFor(() -> camera("cam_vnir").getJSONObject("acquisition").getInt("trigger_source") == 1);
        assertEquals(1, camera("cam_swir").getJSONObject("acquisition").getInt("trigger_source"));
    }

    @Test
    public void navigationTypeShowsInTheGpsListAndSimLocksTheScreen() throws Exception {
        JSONObject document = box.getParameters();
        document.getJSONObject("navigation").put("type", "sbg");
        ParametersActivity activity = openParameters(document.toString());
        assertEquals("sbg", value(activity, "navigation_type"));
        // A type such as sbg keeps the screen enabled.
        assertTrue(activity.getPreferenceScreen().isEnabled());

        String before = box.getParameters().toString();
        document.getJSONObject("navigation").put("type", "sim");
        activity = openParameters(document.toString());
        // With sim the whole screen is disabled, and back sends nothing: 500 ms later the box's
        // document is still the same text.
        assertFalse(activity.getPreferenceScreen().isEnabled());
        activity.onBackPressed();
        Thread.sleep(500);
        assertEquals(before, box.getParameters().toString());
    }

    @Test
    public void unreadableParametersBlockTheScreenAndSendNothing() throws Exception {
        String before = box.getParameters().toString();
        ParametersActivity activity = openParameters("");

        assertFalse(activity.findPreference("adv_settings").isEnabled());
        assertFalse(activity.findPreference("cat_general").isEnabled());
        // With an unreadable document the GPS category is absent, the general and advanced entries
        // are disabled, and back only finishes.
        assertNull(activity.findPreference("gps_category"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Thread.sleep(500);
        assertEquals(before, box.getParameters().toString());
    }

    @Test
    public void advancedParametersPageGetsTheDocumentAndSendsItBack() throws Exception {
        ParametersActivity parameters = openParameters(box.getParameters().toString());
        Preference advanced = parameters.findPreference("adv_settings");
        // The click listener is expected to start ParamsWebViewer with an intent.
        advanced.getOnPreferenceClickListener().onPreferenceClick(advanced);
        Intent intent = shadowOf(parameters).getNextStartedActivity();
        ParamsWebViewer activity = open(Robolectric.buildActivity(ParamsWebViewer.class, intent));

        WebView webView = (WebView) activity.findViewById(R.id.webViewer);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/html/settings.html", page.getLastLoadedUrl());
        try (InputStream html = activity.getAssets().open("html/settings.html")) {
            String source = new Scanner(html, "UTF-8").useDelimiter("\\A").next();
            // The page must define setJSON and call android.sendParams, the two names that the
            // viewer's URLs and interface use.
            assertTrue(source.contains("function setJSON") && source.contains("android.sendParams"));
        }
        // Once the page has loaded, the viewer passes the document to setJSON as one quoted JSON
        // string.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertEquals("javascript:setJSON(" + JSONObject.quote(box.getParameters().toString()) + ");", page.getLastLoadedUrl());

        activity.findViewById(R.id.btnWebParamsSave).performClick();
        // Save asks the page to call back into the viewer with its edited JSON.
        waitFor(() -> page.getLastLoadedUrl().equals("javascript:android.sendParams(getJSON())"));
        // what the page's script then does with the edited text
        JSONObject edited = box.getParameters().put("autostart", true);
        ((ParamsWebViewer) page.getJavascriptInterface("android")).sendParams(edited.toString());
        // The text handed to sendParams reaches the box.
        assertTrue(box.getParameters().getBoolean("autostart"));

        box.stop();
        ((ParamsWebViewer) page.getJavascriptInterface("android")).sendParams(edited.toString());
        // With the box stopped, the send fails and the toast begins with the not-sent message.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Parameters were not sent: "));
    }
}
