package irina.hsiloggermonitor;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import loggerbox.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh logger-box stand-in on 127.0.0.1, with the app's preferences
 * pointed at its ports, and stops the screens' polling and the box afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestBase {
    protected LoggerBox box;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startBox() throws Exception {
        box = new LoggerBox(0, 0);
        pointAt(box.getDriverPort(), box.getHttpPort());
    }

    @After
    public void stopBox() {
        for (ActivityController<?> controller : opened) {
            controller.pause();
        }
        WiFiCameraManager.getInstance().listeners.clear();
        box.stop();
    }

    protected static void pointAt(int driverPort, int httpPort) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_key", "127.0.0.1")
                .putString("driver_port_key", String.valueOf(driverPort))
                .putString("http_port_key", String.valueOf(httpPort))
                .commit();
    }

    /** Points the app at a port of this machine where nothing listens. */
    protected static void pointAtNothing() throws IOException {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        pointAt(closed, closed);
    }

    protected <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller);
        return controller.setup().get();
    }

    protected MainActivity openMain() {
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    /** Runs the main looper while the background requests go on, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** How many timer threads run now that were not among the given ones. */
    protected static long newTimers(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)).count();
    }

    /** The box's parameters of one camera, as they stand now. */
    protected JSONObject camera(String name) throws JSONException {
        return box.getParameters().getJSONObject("cameras").getJSONObject(name);
    }

    /** The files in the box's storage folder. */
    protected String[] rootFiles() {
        return new File(box.getRoot()).list();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String latestDialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
