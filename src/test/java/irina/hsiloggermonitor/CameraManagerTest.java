/*
 * Drives the shared WiFiCameraManager directly against the box that BoxTestBase starts. A listener
 * turns each callback into one line of text, and the tests compare the whole list, so both the
 * order and the content of the events count. The tests feed the manager status and parameter
 * documents, and they check that storage requests with an empty-looking root fail before any
 * request reaches the box. The manager is one shared instance, and BoxTestBase clears its listener
 * list after each test, so a recorder added in one test never sees another test's events.
 */
package irina.hsiloggermonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CameraManagerTest extends BoxTestBase {

    /** Writes each event down as one line. */
    private static class Recorder implements CameraEventInterface {
        /**
         * Events in arrival order; each test compares its toString with one expected string, so
         * the order and the spacing in every line matter.
         */
        final List<String> events = new ArrayList<>();

        public void onSysStatusChanged(int cameras, String time, String sysStatus, String mode, String root, boolean camerasStatus) {
            events.add("system " + cameras + " " + time + " " + sysStatus + " " + mode + " " + root + " " + camerasStatus);
        }

        public void onCameraStatusChanged(int id, String cameraName, JSONObject status) {
            events.add("camera " + id + " " + cameraName + " " + status.optString("status"));
        }

        public void onNavigationChanged(JSONObject navigation) {
            events.add("navigation " + navigation.optInt("sats"));
        }

        public void onFreeSpaceChanged(int total, int free) {
            events.add("space " + total + " " + free);
        }

        public void onExposureChanged(int value, int id) {
            events.add("exposure " + id + " " + value);
        }

        public void onGainChanged(int value, int id) {
            events.add("gain " + id + " " + value);
        }
    }

    /**
     * The same instance the activities use; listeners added here stay until stopBox in the base
     * class clears them.
     */
    private final WiFiCameraManager manager = WiFiCameraManager.getInstance();

    private Recorder listen() {
        Recorder recorder = new Recorder();
        manager.addCameraEventListener(recorder);
        return recorder;
    }

    @Test
    public void statusEventsNumberTheCamerasAndTellWhetherAnyRuns() throws Exception {
        Recorder recorder = listen();
        // From this document the test expects navigation first, then cameras numbered 0, 1 and 2
        // by their order in the object, and the system line last; camerasStatus is true because
        // camera b is recording.
        manager.parseStatusFile(new JSONObject("{cpu_time: '1.5', status: 'initialized', root: '/data', mode: 'auto',"
                + " navigation: {sats: 3}, cameras: {a: {status: 'stopped'}, b: {status: 'recording'}, c: {status: 'stopped'}}}"));
        // With status uninitialized, no camera event is expected and the system line carries 0
        // cameras and false, even though camera a is recording.
        manager.parseStatusFile(new JSONObject("{cpu_time: '2', status: 'uninitialized', root: '/data', mode: 'auto',"
                + " cameras: {a: {status: 'recording'}}}"));

        assertEquals("[navigation 3, camera 0 a stopped, camera 1 b recording, camera 2 c stopped,"
                + " system 3 1.5 initialized auto /data true, system 0 2 uninitialized auto /data false]", recorder.events.toString());
    }

    @Test
    public void parametersGiveExposureAndGainByCameraPosition() throws Exception {
        Recorder recorder = listen();
        // Reads the box's parameters over the driver port; the ids 1 and 2 show that ids follow
        // positions in the cameras object, counting the lepton camera at 0 even though it sends no
        // events.
        manager.readParams("127.0.0.1", box.getDriverPort());

        // the lepton camera, first, has no acquisition block but keeps its place
        assertEquals("[exposure 1 10000, gain 1 2, exposure 2 20000, gain 2 4]", recorder.events.toString());
    }

    @Test
    public void anEmptyStorageRootIsRefusedBeforeAnyRequest() throws Exception {
        // One frame is taken first, so the folder holds files that any clear request reaching the
        // box would remove.
        manager.takeFrame("127.0.0.1", box.getDriverPort());
        for (String root : new String[]{"", "."}) {
            assertThrows(RootPathException.class, () -> manager.getFreeSpace("127.0.0.1", box.getHttpPort(), root));
        }
        for (String root : new String[]{"", ".", "/", "*"}) {
            assertThrows(RootPathException.class, () -> manager.clearFolder("127.0.0.1", box.getHttpPort(), root));
        }
        // Still the three files of the one frame, so none of the refused clearFolder calls reached
        // the box.
        assertEquals(3, rootFiles().length);
    }
}
