/*
 * Exercises MainActivity end to end against the box. Each test opens the screen, lets the
 * background requests run through waitFor, and checks what the status header, the camera pages in
 * cameraPager and the menu commands show and change in the box. Camera pages are CameraFragment
 * instances found by cameraName. The helpers give null or an empty string while a page or its view
 * does not exist yet, so waitFor conditions can be polled before the pager fills. Menu items go
 * straight to onOptionsItemSelected, and confirmations press the positive button of the latest
 * alert dialog.
 */
package irina.hsiloggermonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BoxTestBase {

    /**
     * Goes through the activity's menu handling with a bare item that carries only the id, without
     * inflating or showing a menu.
     */
    private static void select(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void confirm() {
        // A dialog must already have been shown; with none, getLatestAlertDialog gives null and
        // the call throws, which fails the test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static CameraFragment page(MainActivity activity, String camera) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matching by cameraName keeps lookups independent of where a page sits in the pager.
            if (fragment instanceof CameraFragment && camera.equals(((CameraFragment) fragment).cameraName)) {
                return (CameraFragment) fragment;
            }
        }
        return null;
    }

    private static View pageView(MainActivity activity, String camera, int id) {
        CameraFragment page = page(activity, camera);
        // Null while the page is missing or has no view yet, so callers inside waitFor keep
        // polling instead of failing.
        return page == null || page.getView() == null ? null : page.getView().findViewById(id);
    }

    private static String pageText(MainActivity activity, String camera, int id) {
        View view = pageView(activity, camera, id);
        // Gives an empty string instead of throwing when the view is missing, so equals and length
        // checks can be polled.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    @Test
    public void startShowsTheBoxStatus() throws Exception {
        MainActivity activity = openMain();
        // The checks below wait for both the status word and the satellite count to be filled in.
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("INITIALIZED") && !text(activity, R.id.tvSats).isEmpty());

        assertTrue(activity.getApplication() instanceof HSILoggerMonitorApp);
        assertTrue(text(activity, R.id.tvCPU_time).matches("\\d+\\.\\d\\d"));
        assertEquals(box.getRoot(), text(activity, R.id.tvStorage));
        assertEquals("nmea @ 115200", text(activity, R.id.tvDevice));
        // Latitude and longitude carry five decimals and a degree sign, and the altitude carries
        // one decimal and m.
        assertTrue(text(activity, R.id.tvNavigation).matches("46\\.5\\d{5}°/ 6\\.5\\d{5}°/ 372\\.5 m"));
        assertTrue(text(activity, R.id.tvOrientation).startsWith("0.50° / -1.25° / "));
        assertTrue(text(activity, R.id.tvPoints).matches("\\d+ / \\d+\\.\\d"));
        assertEquals("9", text(activity, R.id.tvSats));
    }

    @Test
    public void freeSpaceOfTheStorageRoot() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> text(activity, R.id.tvTotalSpace).startsWith("/ "));

        // Recomputes the shown total from the same folder: 549755813888 bytes / 1024 = 536870912
        // (a long division that drops any remainder), then / 2^20 = 512.0, shown as "/ 512.0Gb ".
        double total = new File(box.getRoot()).getTotalSpace() / 1024 / Math.pow(2, 20);
        assertEquals(String.format("/ %1$.1fGb ", total), text(activity, R.id.tvTotalSpace));
        // Allows a dot or a comma as the decimal separator, since the number is formatted in the
        // default locale.
        assertTrue(text(activity, R.id.tvFreeSpace).matches("\\d+[.,]\\dGb "));
    }

    @Test
    public void onePagePerCameraWithHistogramAndPreview() throws Exception {
        MainActivity activity = openMain();
        // Besides the three pages, the wait needs text on two of them, so the checks below run
        // only once those pages' views exist and are filled.
        waitFor(() -> activity.cameraPager.getAdapter().getCount() == 3
                && pageText(activity, "cam_vnir", R.id.tvExposure_Gain).length() > 0
                && pageText(activity, "lepton_thermal", R.id.tvFiles).length() > 0);

        assertEquals("HSI CAM_VNIR # cam_vnir", pageText(activity, "cam_vnir", R.id.tvCameraDevice_Sn));
        assertEquals("10000 us / 2 dB", pageText(activity, "cam_vnir", R.id.tvExposure_Gain));
        assertEquals("10 bpp", pageText(activity, "cam_vnir", R.id.tvBpp));
        assertEquals("stopped", pageText(activity, "cam_vnir", R.id.tvCameraStatus));
        assertEquals("Total frames: 0 Failed: 0 Skipped: 0", pageText(activity, "cam_vnir", R.id.tvFrames));
        // the lepton camera gets its own branch: no exposure, gain or histogram
        assertEquals("Lepton thermal core # lepton_thermal", pageText(activity, "lepton_thermal", R.id.tvCameraDevice_Sn));
        assertEquals("Files: 0", pageText(activity, "lepton_thermal", R.id.tvFiles));
        assertEquals(View.INVISIBLE, pageView(activity, "lepton_thermal", R.id.llExposureGain).getVisibility());
        assertEquals(View.INVISIBLE, pageView(activity, "lepton_thermal", R.id.frHist).getVisibility());

        // Selects position 2, the cam_swir page, then waits for its exposure and gain text.
        activity.setCurrentCameraPage(2);
        waitFor(() -> pageText(activity, "cam_swir", R.id.tvExposure_Gain).equals("20000 us / 4 dB"));

        // Once recording starts, the vnir page is expected to get histogram data and a bitmap
        // preview background.
        select(activity, R.id.start_action);
        waitFor(() -> ((BarChart) pageView(activity, "cam_vnir", R.id.chartHist)).getData() != null
                && pageView(activity, "cam_vnir", R.id.rlPreview).getBackground() instanceof BitmapDrawable);
        BarChart chart = (BarChart) pageView(activity, "cam_vnir", R.id.chartHist);
        // The histogram data set is expected to hold 16 bars.
        assertEquals(16, chart.getData().getDataSet().getEntries().size());
        assertTrue(chart.getDescription().startsWith("Saturated: 0.0 Underexposed: "));
        assertTrue(pageText(activity, "cam_vnir", R.id.tvBandWidth).endsWith(" Mb/s"));
    }

    @Test
    public void exposureAndGainAreSentAndShown() throws Exception {
        MainActivity activity = openMain();
        // The edit fields start from the box's parameters, 10000 and 2 for cam_vnir.
        waitFor(() -> "10000".equals(pageText(activity, "cam_vnir", R.id.edExposure)));
        assertEquals("2", pageText(activity, "cam_vnir", R.id.edGain));

        ((EditText) pageView(activity, "cam_vnir", R.id.edExposure)).setText("30000");
        ((EditText) pageView(activity, "cam_vnir", R.id.edGain)).setText("6");
        // Sends both edited values; afterwards the box holds 30000 and 6 for cam_vnir while
        // cam_swir keeps 20000, so the update changes one camera only.
        pageView(activity, "cam_vnir", R.id.btnSaveParams).performClick();

        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvExposure_Gain).equals("30000 us / 6 dB"));
        JSONObject acquisition = camera("cam_vnir").getJSONObject("acquisition");
        assertEquals(30000, acquisition.getInt("exposure"));
        assertEquals(6, acquisition.getInt("gain"));
        assertEquals(20000, camera("cam_swir").getJSONObject("acquisition").getInt("exposure"));

        // Enter in a field sends both through /update
        EditText exposure = (EditText) pageView(activity, "cam_vnir", R.id.edExposure);
        exposure.setText("15000");
        // Enter in the exposure field alone sends both fields, so the gain in the shown text stays
        // 6.
        exposure.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvExposure_Gain).equals("15000 us / 6 dB"));

        // a blank field is reported, by the button and by Enter, and nothing is sent
        exposure.setText("");
        pageView(activity, "cam_vnir", R.id.btnSaveParams).performClick();
        // Both attempts fail to parse the empty field, and a toast shows the number-format
        // message; the box keeps 15000.
        exposure.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update error: For input string"));
        assertEquals(15000, camera("cam_vnir").getJSONObject("acquisition").getInt("exposure"));

        exposure.setText("15000");
        // With the box stopped, the same valid click fails on the connection instead, and the
        // toast names that error.
        box.stop();
        pageView(activity, "cam_vnir", R.id.btnSaveParams).performClick();
        waitFor(() -> ShadowToast.showedToast("Update error: No connection to the server"));
    }

    @Test
    public void startAndStopRecording() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("stopped"));

        select(activity, R.id.start_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("recording"));
        // Recording writes files into the box's storage root.
        assertTrue(rootFiles().length > 0);

        select(activity, R.id.stop_action);
        // Stop asks first; nothing is sent until confirm presses the positive button.
        assertTrue(latestDialogMessage().contains("stop cameras"));
        confirm();
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("stopped"));
        int files = rootFiles().length;
        // The file count stays the same 1.5 s later, so recording has ended on the box as well as
        // in the shown status.
        Thread.sleep(1500);
        assertEquals(files, rootFiles().length);
    }

    @Test
    public void testModeFromTheMenuAndTheSwitch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = open(controller);
        // The switch may not be there at first, so its lookup is part of the wait.
        waitFor(() -> activity.findViewById(R.id.test_switch) != null
                && pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("stopped"));

        select(activity, R.id.test_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("testing"));

        Switch modeSwitch = (Switch) activity.findViewById(R.id.test_switch);
        // After the switch goes on and then off, both the latest toast and the box's mode say
        // testing.
        modeSwitch.setChecked(true);
        modeSwitch.setChecked(false);
        waitFor(() -> "testing mode activated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("testing", WiFiCameraManager.getInstance().readStatus("127.0.0.1", box.getDriverPort()).getString("mode"));

        // paused, so no status poll toasts meanwhile
        controller.pause();
        box.stop();
        modeSwitch.setChecked(true);
        waitFor(() -> "Mode was not updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Resumed again before stopBox in the base class pauses every opened controller.
        controller.resume();
    }

    @Test
    public void takeFrameAndTestFrame() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 0 "));

        // A test frame counts in the frame total but writes no file to the root.
        select(activity, R.id.take_test_frame_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 1 "));
        assertEquals(0, rootFiles().length);

        select(activity, R.id.take_frame_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 2 "));
        // A real frame adds one counted file of 0.01 MB on the page and three entries in the
        // folder.
        assertEquals("Files: 1 / 0.01 MB", pageText(activity, "cam_vnir", R.id.tvFiles));
        assertEquals(3, rootFiles().length);
    }

    @Test
    public void releaseInitAndResetCameras() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> activity.cameraPager.getAdapter().getCount() == 3);

        select(activity, R.id.release_action);
        // Release leaves the box uninitialized and removes every camera page.
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("UNINITIALIZED"));
        assertEquals(0, activity.cameraPager.getAdapter().getCount());

        select(activity, R.id.init_action);
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("INITIALIZED")
                && pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 0 "));

        select(activity, R.id.take_test_frame_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 1 "));
        // Reset sends the reset command to the box and brings the frame count back to 0.
        select(activity, R.id.reset_cameras_action);
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvFrames).startsWith("Total frames: 0 "));
        assertTrue(box.getCommands().contains("reset"));
    }

    @Test
    public void clearTheStorageFolderAfterConfirming() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> text(activity, R.id.tvStorage).equals(box.getRoot()));
        select(activity, R.id.take_frame_action);
        waitFor(() -> rootFiles().length == 3);

        select(activity, R.id.clear_action);
        assertTrue(latestDialogMessage().contains(box.getRoot() + "/*"));
        confirm();
        waitFor(() -> rootFiles().length == 0);
    }

    @Test
    public void rebootAndShutDownAfterConfirming() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("INITIALIZED"));

        select(activity, R.id.reboot_action);
        assertTrue(latestDialogMessage().contains("reboot"));
        confirm();
        // After reboot the box reports uninitialized; after shutdown it no longer answers, so the
        // header falls to DISCONNECTED.
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("UNINITIALIZED"));

        select(activity, R.id.shutdown_action);
        assertTrue(latestDialogMessage().contains("shut down"));
        confirm();
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("DISCONNECTED"));
        // Exactly these two commands, in this order; no other command reaches the box.
        assertEquals("[reboot, poweroff]", box.getCommands().toString());
    }

    @Test
    public void infoShowsTheVersionsAndANewerDriverNeedsNoUpdate() throws Exception {
        box.softwareVersion = "1.10.0";
        MainActivity activity = openMain();
        // Opens the info dialog again on each poll until its message includes the version set on
        // the box.
        waitFor(() -> {
            select(activity, R.id.info_action);
            return latestDialogMessage().contains("Driver Version: 1.10.0");
        });
        assertTrue(latestDialogMessage().contains("Hardware Revision: rev B"));
        String update = activity.getString(R.string.driver_update_msg);
        // 1.10.0 is newer than 1.3.9 only when the parts are compared as numbers, 10 > 3; compared
        // as text it would look older. Among all shown dialogs, none may carry the update message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && update.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())));
        }
    }

    @Test
    public void anOlderDriverAsksForAnUpdate() throws Exception {
        box.softwareVersion = "1.3.9";
        MainActivity activity = openMain();
        // With 1.3.9 the update message becomes the latest dialog without any menu action.
        waitFor(() -> latestDialogMessage().equals(activity.getString(R.string.driver_update_msg)));
    }

    @Test
    public void histogramColourFollowsSaturationThenUnderexposure() throws Exception {
        MainActivity activity = openMain();
        waitFor(() -> pageText(activity, "cam_vnir", R.id.tvCameraStatus).equals("stopped"));
        select(activity, R.id.start_action);
        WiFiCameraManager manager = WiFiCameraManager.getInstance();
        // Each row holds exposure, gain and the expected bar colour: 10000/2 gives black, 40000/12
        // red for saturation, and 100/0 yellow for underexposure; the loop waits for each colour
        // in turn.
        int[][] settings = {{10000, 2, R.color.black_hist}, {40000, 12, R.color.red_hist}, {100, 0, R.color.yellow_hist}};
        for (int[] setting : settings) {
            // Sent through the manager directly, bypassing the page's edit fields.
            manager.sendExposureAndGain("127.0.0.1", box.getDriverPort(), "cam_vnir", setting[0], setting[1]);
            int colour = activity.getResources().getColor(setting[2]);
            waitFor(() -> {
                BarChart chart = (BarChart) pageView(activity, "cam_vnir", R.id.chartHist);
                return chart != null && chart.getData() != null && chart.getData().getDataSet().getColor() == colour;
            });
        }
    }

    @Test
    public void aRequestFrequencyUnderHalfASecondStillPolls() throws Exception {
        // A frequency of 0.3 s must still give status updates, as the INITIALIZED wait shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("freq_key", "0.3").commit();
        MainActivity activity = openMain();
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("INITIALIZED"));
    }

    @Test
    public void pausingStopsThePollingUntilResumeAndClosingLeavesNoListeners() throws Exception {
        // The threads that exist before the activity, so newTimers counts only the timers it
        // starts.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> pageText(controller.get(), "cam_vnir", R.id.tvCameraStatus).equals("stopped"));

        // A quick pause, resume and pause in a row must leave no timer running.
        controller.pause().resume().pause();
        waitFor(() -> newTimers(threads) == 0);
        controller.resume();
        // A resumed screen runs three timers.
        waitFor(() -> newTimers(threads) == 3);

        controller.pause().stop().destroy();
        waitFor(() -> newTimers(threads) == 0);
        // Destroying the activity removes its listeners from the shared manager.
        assertTrue(WiFiCameraManager.getInstance().listeners.isEmpty());
    }

    @Test
    public void anUnreachableBoxShowsDisconnected() throws Exception {
        // Points at a port that was just freed, so the connection is refused.
        pointAtNothing();
        MainActivity activity = openMain();
        waitFor(() -> text(activity, R.id.tvCameraStatus).equals("DISCONNECTED"));
        assertTrue(ShadowToast.showedToast("No connection to the server"));
        // With no answer from the box, no camera page is created.
        assertEquals(0, activity.cameraPager.getAdapter().getCount());
    }
}
