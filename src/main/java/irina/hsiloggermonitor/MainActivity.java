/*
 * Drives the main monitoring screen for a set of networked cameras. It loads the server address,
 * two ports and a polling rate from shared preferences. While resumed, it polls system status and
 * free space on Timer threads. It sends camera commands from the options menu through
 * AbstractCameraManager in AsyncTasks. It registers as the manager's event listener, and those
 * callbacks post their view updates to a Handler created on the main thread. Failures funnel into
 * error(), which shows a disconnected state until the next successful status read. Start, stop,
 * test, init, release, frames, mode, parameters and status use driverPort. Reset, reboot,
 * shutdown, folder clearing, free space and version queries use httpPort.
 */
package irina.hsiloggermonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The *_KEY and DEFAULT_* constants used unqualified below come from DefaultValues, and the
 * on*Changed callbacks implement CameraEventInterface.
 */
public class MainActivity extends ActionBarActivity implements DefaultValues, SharedPreferences.OnSharedPreferenceChangeListener, CameraEventInterface {

    public static final String TAG = "MainActivity";

    /**
     * Obtained from WiFiCameraManager.getInstance(). This activity adds itself as a listener in
     * onCreate and removes itself in onDestroy.
     */
    private AbstractCameraManager cameraManager;
    private CameraPagerAdapter pagerAdapter;

    public ViewPager cameraPager;

    private Menu menu;
    public SharedPreferences preferences;

    /**
     * Connection settings copied from preferences by setConnectingSettings. Background tasks read
     * these fields when they run, so a changed server or port applies from the next request.
     */
    private String server;
    private int httpPort;
    private int driverPort;
    private float requestFreq;

    /**
     * Both start as "not found". onSysStatusChanged keeps requesting them while both still hold
     * that text, and getVersion displays them.
     */
    private String driverVersion;
    private String hardwareVersion;

    private TextView tvStorage;
    private TextView tvCPU_time;
    private TextView tvStatus;
    private TextView tvFreeSpace;
    private TextView tvTotalSpace;
    private TextView tvNavDevice;
    private TextView tvNavigation;
    private TextView tvOrientation;
    private TextView tvSats;
    private TextView tvPoints;

    /**
     * Latest parameter JSON from the driver, or null when the last read failed; the sensors menu
     * item refreshes it before opening ParametersActivity.
     */
    private JSONObject params;

    Switch modeSwitch;
    private String mode;

    Handler handler;
    /**
     * True between onResume and onPause; the Timer tasks check it before each request.
     */
    private boolean appStatus;

    /**
     * A single Toast is reused for errors and mode results, so a new message replaces the text
     * instead of queueing another toast.
     */
    private Toast toastError;
    /**
     * Last error text shown. error() and the root-path handlers toast only when a new message
     * differs from it, which keeps one repeating failure from toasting on every poll.
     */
    private String msgError = "";

    /**
     * All three are created anew on each resume and cancelled in onPause, because a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    private Timer msgTimer;
    private Timer statusTimer;
    private Timer freeSpaceTimer;


    /**
     * Sets up in a fixed order: views, then connection settings, then the manager listener and
     * pager, and finally a first parameter read, which needs server and driverPort. Polling starts
     * in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setIsStarted(false);
        handler = new Handler();

        msgError = "";
        // Created once with empty text; later calls only change the text and show it again.
        toastError = Toast.makeText(getApplicationContext(), msgError, Toast.LENGTH_SHORT);

        tvCPU_time = (TextView) findViewById(R.id.tvCPU_time);
        tvStatus = (TextView) findViewById(R.id.tvCameraStatus);
        tvStorage = (TextView) findViewById(R.id.tvStorage);
        tvFreeSpace = (TextView) findViewById(R.id.tvFreeSpace);
        tvTotalSpace = (TextView) findViewById(R.id.tvTotalSpace);
        tvNavDevice = (TextView) findViewById(R.id.tvDevice);
        tvNavigation = (TextView) findViewById(R.id.tvNavigation);
        tvOrientation = (TextView) findViewById(R.id.tvOrientation);
        tvPoints = (TextView) findViewById(R.id.tvPoints);
        tvSats = (TextView) findViewById(R.id.tvSats);

        Context context = getApplicationContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Must run before readParams at the end of this method and before any callback uses server
        // or the ports.
        setConnectingSettings();

        cameraManager = WiFiCameraManager.getInstance();
        cameraManager.addCameraEventListener(this);
        cameraPager = (ViewPager) findViewById(R.id.cameraPager);

        cameraPager.setPageMargin(0);

        float scale = 1;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // For a 1080×1920 phone, x is below 1200, so it is locked to portrait at scale 1. A
        // 2560×1600 landscape tablet gets scale 0.5, and a 1600×2560 portrait tablet keeps scale 1
        // with free rotation.
        if (size.x < 1200) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (size.x > size.y) {
            scale = 0.5f;
        }

        pagerAdapter = new CameraPagerAdapter(getSupportFragmentManager(), this, context, 0, scale);
        cameraPager.setAdapter(pagerAdapter);

        cameraPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected, position = " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // One parameter read at start; onSysStatusChanged reads them again whenever the reported
        // camera count changes.
        readParams();

        // These are set after readParams returns but before any status callback can read them.
        // Callbacks are posted to the main-thread Handler, and a posted runnable cannot run until
        // onCreate has returned.
        driverVersion = "not found";
        hardwareVersion = "not found";


    }

    /**
     * Compares ver with HSILoggerMonitorApp.driverVersion as major.minor.patch integers and shows
     * a dialog when ver is older. For "1.4.9" against "1.5.0", the majors tie and 4 < 5, so the
     * dialog shows; "2.0.0" or "1.5.0" show nothing. Every compared part must parse as an int, and
     * the third part is read only when the first two tie.
     */
    private void checkDriverVersion(final String ver) {
        if (ver != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

            dialog.setTitle("Information");

            dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
            dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming ends the whole process with System.exit rather than just
                    // dismissing the dialog.
                    System.exit(0);
                }
            });

            dialog.setMessage(getResources().getString(R.string.driver_update_msg));

            String[] arr = ver.trim().split("\\.");
            String[] minVers = HSILoggerMonitorApp.driverVersion.trim().split("\\.");

            if (Integer.parseInt(arr[0]) < Integer.parseInt(minVers[0])) {
                dialog.show();
            } else {
                if (Integer.parseInt(arr[0]) == Integer.parseInt(minVers[0])) {
                    if (Integer.parseInt(arr[1]) < Integer.parseInt(minVers[1])) {
                        dialog.show();
                    } else {
                        if (Integer.parseInt(arr[1]) == Integer.parseInt(minVers[1])) {
                            if (Integer.parseInt(arr[2]) < Integer.parseInt(minVers[2])) {
                                dialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appStatus = true;
        // periodically forget the last error so it can be shown again
        msgTimer = new Timer();
        // The first run is immediate and then every 7000 ms, so an identical error can toast again
        // at most about 7 s after its last toast.
        msgTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                msgError = "";
            }
        }, 0, 7000);
        // Both pollers fire at once, so status and free space are requested immediately on every
        // resume.
        readStatus();
        getFreeSpace();
    }

    @Override
    public void onPause() {
        appStatus = false;
        // onResume starts the three timers again
        msgTimer.cancel();
        statusTimer.cancel();
        freeSpaceTimer.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops both the manager and the preferences from calling back into this
        // activity after it is destroyed.
        cameraManager.removeCameraEventListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void setIsStarted(boolean isStarted) {
        setStartActionIcon(isStarted);
    }

    /**
     * Shows exactly one of Start and Stop, depending on whether the cameras run. The two frame
     * items follow the same state only when the mode contains "auto"; otherwise their visibility
     * is left as it was. Nothing happens before the menu exists.
     */
    private void setStartActionIcon(boolean isStarted) {
        if (menu != null) {
            menu.findItem(R.id.start_action).setVisible(!isStarted);
            menu.findItem(R.id.stop_action).setVisible(isStarted);
            if (mode != null && mode.contains("auto")) {
                menu.findItem(R.id.take_frame_action).setVisible(isStarted);
                menu.findItem(R.id.take_test_frame_action).setVisible(isStarted);
            }
        }
    }

    /**
     * Enables or disables the command items as a group. Sensors, info, reboot, init, release and
     * reset are not listed, so they stay enabled. The menu starts disabled, a successful status
     * read enables it, and error() disables it again.
     */
    private void setMenuEnabled(Menu m, boolean status) {
        if (m != null) {
            m.findItem(R.id.test_action).setEnabled(status);
            if (modeSwitch != null) {
                modeSwitch.setEnabled(status);
            }

            m.findItem(R.id.take_frame_action).setEnabled(status);
            m.findItem(R.id.take_test_frame_action).setEnabled(status);
            m.findItem(R.id.start_action).setEnabled(status);
            m.findItem(R.id.stop_action).setEnabled(status);

            m.findItem(R.id.shutdown_action).setEnabled(status);

            m.findItem(R.id.log_action).setEnabled(status);
            m.findItem(R.id.clear_action).setEnabled(status);
        }
    }

    /**
     * true, used for "uninitialized", shows Init and Reset Cameras and hides Release; false shows
     * only Release. menu must be non-null, and callers check this first.
     */
    private void setInitVisible(boolean status) {
        menu.findItem(R.id.release_action).setVisible(!status);
        menu.findItem(R.id.init_action).setVisible(status);
        menu.findItem(R.id.reset_cameras_action).setVisible(status);
    }

    /**
     * Stores the mode for setStartActionIcon. In "auto" mode the test/acquisition item is hidden.
     * Otherwise it is shown and checked only for "acquisition". mode must be non-null once the
     * menu exists.
     */
    private void setModeVisibility(String mode) {
        this.mode = mode;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.test_action);
            boolean status = true;
            if (mode.equals("auto")) {
                status = false;
            } else {
                if (mode.equals("acquisition")) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
            }
            item.setVisible(status);
        }
    }

    /**
     * Any count of zero or below empties the pager: -1 becomes 0 pages, while 3 gives three. The
     * adapter is then told to rebuild.
     */
    private void updateUI(int numOfCameras) {
        if (numOfCameras > 0) {
            pagerAdapter.setPagesCount(numOfCameras);
        } else {
            pagerAdapter.setPagesCount(0);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    public void setCurrentCameraPage(int page) {
        cameraPager.setCurrentItem(page);
    }

    /**
     * Keeps the menu for later state updates and starts with the command items disabled until a
     * status read succeeds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setMenuEnabled(menu, false);
        MenuItem test = menu.findItem(R.id.test_action);
        // The test item's action view is a Switch, and toggling it sends the new mode to the
        // driver.
        test.setActionView(R.layout.test_switch_layout);

        modeSwitch = (Switch) test.getActionView().findViewById(R.id.test_switch);
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean status) {
                Log.d(TAG, "switch " + status);
                final String msg;
                // Checked means acquisition and unchecked means testing. Turning it off sends
                // "testing" and, on success, toasts "testing mode activated".
                if (status) {
                    msg = "acquisition";
                } else {
                    msg = "testing";
                }
                AsyncTask<Void, Void, Void> updateModeTask = new AsyncTask<Void, Void, Void>() {
                    private String outcome = msg + " mode activated";

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // doInBackground runs off the main thread, so the switch is disabled
                            // through the Handler. onPostExecute re-enables it, which keeps it
                            // from being toggled again while an update runs.
                            handler.post(new Runnable() {
                                public void run() {
                                    modeSwitch.setEnabled(false);
                                }
                            });
                            // Only NoConnectionException is caught here, and it replaces the
                            // default outcome text with the failure message.
                            cameraManager.updateMode(server, driverPort, msg);
                        } catch (NoConnectionException e) {
                            outcome = "Mode was not updated";
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        handler.post(new Runnable() {
                            public void run() {
                                modeSwitch.setEnabled(true);
                            }
                        });
                        // The outcome is shown on the main thread after the task ends.
                        toastError.setText(outcome);
                        toastError.show();
                        super.onPostExecute(result);
                    }
                };
                updateModeTask.execute();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for each handled item and false otherwise, so unknown ids fall through to
        // the system; the superclass result is ignored.
        boolean processed = false;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.start_action:
                processed = true;
                startCamera();
                break;
            case R.id.stop_action:
                processed = true;
                stopCamera();
                break;
            case R.id.take_frame_action:
                processed = true;
                takeFrame();
                break;
            case R.id.take_test_frame_action:
                processed = true;
                takeTestFrame();
                break;
            case R.id.test_action:
                processed = true;
                testCamera();
                break;
            case R.id.sensors_menu:
                processed = true;
                // Re-reads parameters before opening the screen. Any failure yields null without
                // calling error(). The JSON text, or an empty string, travels to
                // ParametersActivity as the Intent's data Uri.
                AsyncTask<Void, Void, JSONObject> paramsTask = new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        JSONObject obj = null;
                        try {
                            obj = cameraManager.readParams(server, driverPort);
                        } catch (NoConnectionException e) {
                        } catch (Exception e) {
                        }
                        return obj;
                    }

                    @Override
                    protected void onPostExecute(final JSONObject obj) {
                        params = obj;
                        Intent i = new Intent(getApplicationContext(), ParametersActivity.class);
                        if (params != null) {
                            i.setData(Uri.parse(params.toString()));
                        } else {
                            i.setData(Uri.parse(""));
                        }
                        startActivity(i);
                    }
                };
                paramsTask.execute();
                break;
            case R.id.init_action:
                initCamera();
                processed = true;
                break;
            case R.id.release_action:
                releaseCamera();
                processed = true;
                break;
            case R.id.reset_cameras_action:
                resetCameras();
                processed = true;
                break;
            case R.id.log_action:
                Intent logIntent = new Intent(this, LoggerActivity.class);
                startActivity(logIntent);
                processed = true;
                break;
            case R.id.clear_action:
                clearFolder();
                processed = true;
                break;
            case R.id.reboot_action:
                rebootCamera();
                processed = true;
                break;
            case R.id.shutdown_action:
                shutdownCamera();
                processed = true;
                break;
            case R.id.info_action:
                processed = true;
                getVersion();
                break;
            default:
        }
        return processed;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the four connection keys reload settings; changes to other keys are ignored here.
        if (key.equals(SERVER_KEY) || key.equals(FREQ_KEY) || key.equals(HTTP_PORT_KEY) || key.equals(DRIVER_PORT_KEY)) {
            setConnectingSettings();
        }
    }

    /**
     * Shows app, driver and hardware versions on three lines. Versions not yet fetched read "not
     * found", and a missing package entry leaves only the app line with "not found".
     */
    private void getVersion() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setTitle("Information");

        dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
        dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        try {
            // The fetch tasks store whatever the manager returns, which may be null. Resetting to
            // "not found" keeps the trim() calls below from throwing.
            if (driverVersion == null) {
                driverVersion = "not found";
            }

            if (hardwareVersion == null) {
                hardwareVersion = "not found";
            }

            String ver = "GAMAYA Monitor Version: " + getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\nDriver Version: " + driverVersion.trim() + "\nHardware Revision: " + hardwareVersion.trim();
            dialog.setMessage(ver);

        } catch (PackageManager.NameNotFoundException e1) {
            dialog.setMessage("GAMAYA Monitor Version: not found");
        }
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Starts a background fetch and returns driverVersion as it stands now, not the fetched value.
     * The result reaches driverVersion in onPostExecute, which also runs checkDriverVersion when a
     * real version came back. A failure leaves "not found"; the next status report retries only if
     * the hardware version is also still "not found".
     */
    private String getDriverVersion() {
        AsyncTask<Void, Void, String> driverTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String version = "not found";
                    try {
                        version = cameraManager.getSoftwareVersion(server, httpPort);
                    } catch (NoConnectionException e) {
                        // A lost connection also goes through error(), so the screen switches to
                        // its disconnected state.
                        error(e.getMessage() + ": not found driver version");
                    } catch (Throwable t) {
                    }
                return version;
            }

            @Override
            protected void onPostExecute(final String version) {
                driverVersion = version;
                if (driverVersion != null && !driverVersion.contains("not found")) {
                    handler.post(new Runnable() {
                        public void run() {
                            checkDriverVersion(driverVersion);
                        }
                    });
                }
            }
        };
        driverTask.execute();
        return driverVersion;
    }

    /**
     * Follows the same pattern as getDriverVersion, but for the hardware revision, and applies no
     * version check to the result.
     */
    private String getHardwareVersion() {
        AsyncTask<Void, Void, String> hardwareTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String version = "not found";
                    try {
                        version = cameraManager.getHardwareVersion(server, httpPort);
                    } catch (NoConnectionException e) {
                        error(e.getMessage());
                    } catch (Throwable t) {
                    }

                return version;
            }

            @Override
            protected void onPostExecute(final String version) {
                hardwareVersion = version;
            }
        };
        hardwareTask.execute();
        return hardwareVersion;
    }


    /**
     * Polls free space every 5000 ms from a Timer thread, starting at once. The free-space request
     * itself sends nothing to the view; only its exceptions are handled here.
     */
    private void getFreeSpace() {
        freeSpaceTimer = new Timer();
        TimerTask reading = new TimerTask() {
            public void run() {
                // Polling skips its request while the activity is pausing; onPause then cancels
                // the timer.
                if (appStatus) {
                    // The root is whatever onSysStatusChanged last displayed, so before the first
                    // status arrives it is the view's initial text.
                    String root = tvStorage.getText().toString();
                    try {
                        try {
                            // A lost connection goes through error(). A bad root path only toasts,
                            // once per distinct message, and leaves the connection state and menus
                            // untouched.
                            cameraManager.getFreeSpace(server, httpPort, root);
                        } catch (NoConnectionException e) {
                            e.printStackTrace();
                            error(e.getMessage());
                        } catch (RootPathException e) {
                            e.printStackTrace();
                            if (!msgError.equals(e.getMessage())) {
                                msgError = e.getMessage();

                                final String rootMsg = msgError;
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rootMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        };
        freeSpaceTimer.scheduleAtFixedRate(reading, 0, 5000);
    }

    /**
     * Polls the driver for system status. A successful call is how the screen recovers after
     * error(): the menu is re-enabled and the last error forgotten.
     */
    private void readStatus() {
        statusTimer = new Timer();
        TimerTask reading = new TimerTask() {
            public void run() {
                if (appStatus) {
                    try {
                        cameraManager.readStatus(server, driverPort);
                        // Emptying the last error lets the same message toast again the next time
                        // the connection drops.
                        msgError = "";
                        handler.post(new Runnable() {
                            public void run() {
                                setMenuEnabled(menu, true);
                            }
                        });
                    } catch (NoConnectionException e) {
                        error(e.getMessage());
                    } catch (Throwable t) {
                    }
                }
            }
        };
        // The period is the request frequency rounded to whole seconds, at least one. The default
        // "1" polls every 1000 ms, 2.6 polls every 3000 ms and 0.3 every 1000 ms. The value is read
        // when the timer is created on resume, so a later preference change applies from the next
        // resume.
        statusTimer.scheduleAtFixedRate(reading, 0, Math.max(1, Math.round(requestFreq)) * 1000);
    }

    /**
     * Fetches parameters in the background into params. A connection failure goes through error(),
     * and a null result is only logged.
     */
    private void readParams() {
        AsyncTask<Void, Void, JSONObject> paramsReader = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject obj = null;
                try {
                    obj = cameraManager.readParams(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return obj;
            }

            @Override
            protected void onPostExecute(final JSONObject obj) {
                if (obj == null) {
                    String msg = "Parameters are empty";
                    Log.d(TAG, msg);
                }
                params = obj;
            }
        };
        paramsReader.execute();
    }

    /**
     * start, test, init, reset, release, stop, shutdown, reboot and both frame commands share one
     * pattern. The call runs in doInBackground, a lost connection goes to error(), and any other
     * Throwable is swallowed and reported as false. A true result is only logged, so these methods
     * never change the screen themselves.
     */
    private void startCamera() {
        AsyncTask<Void, Void, Boolean> taskStart = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.start(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                    Log.e(TAG, e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    String msg = "Camera has been started";
                    Log.d(TAG, msg);
                }
            }
        };
        taskStart.execute();
    }

    private void testCamera() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.test(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    String msg = "Test has been started";
                    Log.d(TAG, msg);
                }
            }
        };
        task.execute();
    }

    /**
     * The menu offers Init only while the status is "uninitialized" (see setInitVisible). The swap
     * to Release happens when a later status report says "initialized".
     */
    private void initCamera() {
        AsyncTask<Void, Void, Boolean> initTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.init(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    String msg = "Camera has been initialized";
                    Log.d(TAG, msg);
                }
            }
        };
        initTask.execute();
    }

    /**
     * This command goes to httpPort, unlike init and release, and its item is visible only
     * alongside Init.
     */
    private void resetCameras() {
        AsyncTask<Void, Void, Boolean> resetTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.resetCameras(server, httpPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    String msg = "Camera has been reset";
                    Log.d(TAG, msg);
                }
            }
        };
        resetTask.execute();
    }

    /**
     * Its item is visible only while the status is "initialized"; a later "uninitialized" report
     * brings Init back.
     */
    private void releaseCamera() {
        AsyncTask<Void, Void, Boolean> releaseTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.release(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    String msg = "Camera has been started release";
                    Log.d(TAG, msg);
                }
            }
        };
        releaseTask.execute();
    }

    /**
     * Asks for confirmation first. The stop request is built and run only from the positive
     * button; the negative button or back just closes the dialog.
     */
    private void stopCamera() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
        dialog.setTitle(R.string.dialog_title);

        dialog.setMessage("Are you sure you want to stop cameras?");
        dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AsyncTask<Void, Void, Boolean> stopTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean status = false;
                        try {
                            status = cameraManager.stop(server, driverPort);
                        } catch (NoConnectionException e) {
                            error(e.getMessage());
                        } catch (Throwable t) {
                        }
                        return status;
                    }

                    @Override
                    protected void onPostExecute(final Boolean status) {
                        if (status) {
                            String msg = "Camera has been stopped";
                            Log.d(TAG, msg);
                        }
                    }
                };
                stopTask.execute();

            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_negative_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Uses the same confirm-then-send flow as stopCamera, but sent to httpPort.
     */
    private void shutdownCamera() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
        dialog.setTitle(R.string.dialog_title);

        dialog.setMessage("Are you sure you want to shut down cameras?");
        dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AsyncTask<Void, Void, Boolean> shutdownTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean status = false;
                        try {
                            status = cameraManager.shutdown(server, httpPort);
                        } catch (NoConnectionException e) {
                            error(e.getMessage());
                        } catch (Throwable t) {
                        }
                        return status;
                    }

                    @Override
                    protected void onPostExecute(final Boolean status) {
                        if (status) {
                            String msg = "Camera has been shut down";
                            Log.d(TAG, msg);
                        }
                    }
                };
                shutdownTask.execute();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_negative_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Uses the same confirm-then-send flow to httpPort. setMenuEnabled does not touch this item,
     * so it stays usable while disconnected.
     */
    private void rebootCamera() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
        dialog.setTitle(R.string.dialog_title);

        dialog.setMessage("Are you sure you want to reboot cameras?");
        dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AsyncTask<Void, Void, Boolean> rebootTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean status = false;
                        try {
                            status = cameraManager.reboot(server, httpPort);
                        } catch (NoConnectionException e) {
                            error(e.getMessage());
                        } catch (Throwable t) {
                        }
                        return status;
                    }

                    @Override
                    protected void onPostExecute(final Boolean status) {
                        if (status) {
                            String msg = "Camera has been rebooted";
                            Log.d(TAG, msg);
                        }
                    }
                };
                rebootTask.execute();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_negative_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void clearFolder() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

        dialog.setIcon(MainActivity.this.getResources().getDrawable(R.drawable.gamaya_logo));
        dialog.setTitle(R.string.dialog_title);

        // The root is captured when the dialog opens. The folder named in the prompt is the one
        // sent, even if a status report changes tvStorage before confirmation.
        final String root = tvStorage.getText().toString();

        dialog.setMessage("Are you sure you want to clear \n" + root + "/* ?");

        dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AsyncTask<Void, Void, Boolean> clearTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean status = false;
                        try {
                            try {
                                status = cameraManager.clearFolder(server, httpPort, root);
                            } catch (NoConnectionException e) {
                                error(e.getMessage());
                            } catch (RootPathException e) {
                                // not a lost connection: onCancelled replaces onPostExecute
                                cancel(false);
                                // Toasts once per distinct message, as getFreeSpace does, without
                                // marking the system disconnected.
                                if (!msgError.equals(e.getMessage())) {
                                    msgError = e.getMessage();
                                    final String rootMsg = msgError;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), rootMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } catch (Throwable t) {
                        }
                        return status;
                    }

                    @Override
                    protected void onPostExecute(final Boolean status) {
                        // Any false result reports "No connection to the server" through error().
                        // That includes a lost connection, a false return from the manager or a
                        // swallowed Throwable. The root-path case never reaches here because that
                        // task was cancelled.
                        if (status) {
                            String msg = "The folder was been clear";
                            Log.d(TAG, msg);
                        } else {
                            error("No connection to the server");
                        }
                    }
                };
                clearTask.execute();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_negative_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Its item is visible only while started in a mode containing "auto"; the request goes to
     * driverPort.
     */
    private void takeFrame() {
        AsyncTask<Void, Void, Boolean> frameTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.takeFrame(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    Log.d(TAG, "take frame");
                }
            }
        };
        frameTask.execute();
    }

    /**
     * Works like takeFrame but asks the manager for a test frame.
     */
    private void takeTestFrame() {
        AsyncTask<Void, Void, Boolean> frameTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean status = false;
                try {
                    status = cameraManager.takeTestFrame(server, driverPort);
                } catch (NoConnectionException e) {
                    error(e.getMessage());
                } catch (Throwable t) {
                }
                return status;
            }

            @Override
            protected void onPostExecute(final Boolean status) {
                if (status) {
                    Log.d(TAG, "take test frame");
                }
            }
        };
        frameTask.execute();
    }

    /**
     * Copies the four connection settings from preferences, falling back to the defaults when a
     * value is missing or stored as "". Ports must parse as integers and the frequency as a float,
     * or parsing throws. For example, a driver port saved as "" uses DEFAULT_DRIVER_PORT.
     */
    private void setConnectingSettings() {
        if (!preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL).equals("")) {
            server = preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL);
        } else {
            server = DEFAULT_SERVER_URL;
        }

        if (!preferences.getString(FREQ_KEY, DEFAULT_FREQ).equals("")) {
            requestFreq = Float.valueOf(preferences.getString(FREQ_KEY, DEFAULT_FREQ));
        } else {
            requestFreq = Float.valueOf(DEFAULT_FREQ);
        }

        if (!preferences.getString(HTTP_PORT_KEY, DEFAULT_HTTP_PORT).equals("")) {
            httpPort = Integer.parseInt(preferences.getString(HTTP_PORT_KEY, DEFAULT_HTTP_PORT));
        } else {
            httpPort = Integer.parseInt(DEFAULT_HTTP_PORT);
        }

        if (!preferences.getString(DRIVER_PORT_KEY, DEFAULT_DRIVER_PORT).equals("")) {
            driverPort = Integer.parseInt(preferences.getString(DRIVER_PORT_KEY, DEFAULT_DRIVER_PORT));
        } else {
            driverPort = Integer.parseInt(DEFAULT_DRIVER_PORT);
        }
    }

    /**
     * Can be called from background tasks and Timer threads because all view work is posted to the
     * Handler. Shows a red DISCONNECTED status and the stopped state, disables commands, hides
     * Init, Release and Reset, and empties the camera pages. The toast appears only when msg
     * differs from the last error, so a failure reported by every poll toasts once until that
     * error is forgotten.
     */
    private void error(final String msg) {
        final Runnable t = new Runnable() {
            public void run() {
                tvStatus.setText("DISCONNECTED");
                tvStatus.setTextColor(Color.RED);
                setIsStarted(false);
                setMenuEnabled(menu, false);
                if (menu != null) {
                    menu.findItem(R.id.release_action).setVisible(false);
                    menu.findItem(R.id.init_action).setVisible(false);
                    menu.findItem(R.id.reset_cameras_action).setVisible(false);
                }
                updateUI(0);
                if (!msgError.equals(msg)) {
                    msgError = msg;
                    toastError.setText(msgError);
                    toastError.show();
                }
                Log.e(TAG, msg);
            }
        };
        handler.post(t);
    }

    /**
     * Applies one status report on the main thread: run state, camera pages, CPU time, status text
     * and colour, storage root and mode. time must parse as a float; "3.14159" shows as "3.14".
     */
    @Override
    public void onSysStatusChanged(final int cameras, final String time, final String sysStatus, final String mode, final String root, final boolean camerasStatus) {
        Runnable t = new Runnable() {
            public void run() {
                setIsStarted(camerasStatus);
                // Pages are rebuilt and parameters re-read only when the count differs from the
                // adapter's. Going from 0 to 2 cameras rebuilds once, and later reports of 2
                // change nothing.
                if (cameras != pagerAdapter.getCount()) {
                    Log.d(TAG, "update cameras count");
                    updateUI(cameras);
                    readParams();
                }
                tvCPU_time.setText(String.format("%1$.2f", Float.valueOf(time)));
                // Black is set first, so any status other than the two handled in setStatusColor
                // ends up black.
                tvStatus.setTextColor(Color.BLACK);
                // Only "uninitialized" and "initialized" change the Init/Release items; any other
                // status leaves them as they are.
                if (sysStatus.equals("uninitialized") && menu != null) {
                    setInitVisible(true);
                } else {
                    if (sysStatus.equals("initialized") && menu != null) {
                        setInitVisible(false);
                    }
                }
                // Version requests go out only while both versions read "not found", so each
                // report in that state starts two more background fetches. Once either version is
                // known, no more requests are made.
                if ((driverVersion.equals("not found") || driverVersion == null) &&
                        (hardwareVersion.equals("not found") || hardwareVersion == null)) {
                    driverVersion = getDriverVersion();
                    hardwareVersion = getHardwareVersion();
                }
                setStatusColor(sysStatus);
                // Shown upper-cased, so "initialized" appears as "INITIALIZED".
                tvStatus.setText(sysStatus.toUpperCase());
                tvStorage.setText(root);
                setModeVisibility(mode);
            }
        };
        handler.post(t);
    }

    /**
     * This screen ignores per-camera status, exposure and gain events.
     */
    @Override
    public void onCameraStatusChanged(final int id, final String cameraName, final JSONObject status) {
    }

    @Override
    public void onExposureChanged(int value, int id) {

    }

    @Override
    public void onGainChanged(int value, int id) {

    }

    /**
     * Divides both values by 2^20 (1,048,576) and labels them Gb. For example, free = 5,242,880
     * gives 5.0, which is below 10, so the figure turns red and bold and blinks 11 times (10
     * repeats). An int input caps the result near 2048.0.
     */
    @Override
    public void onFreeSpaceChanged(final int total, final int free) {
        Runnable t = new Runnable() {
            public void run() {
                double k = Math.pow(2, 20);
                double t = total / k;
                double f = free / k;
                tvFreeSpace.setTextColor(Color.BLACK);
                // Style is reset to normal each time, so a value back at 10 or more no longer
                // shows bold.
                tvFreeSpace.setTypeface(tvFreeSpace.getTypeface(), Typeface.NORMAL);
                if (f < 10) {
                    tvFreeSpace.setTextColor(Color.RED);
                    animation(tvFreeSpace, 10);
                }
                // String.format uses the default locale, so the decimal separator may be a comma.
                tvFreeSpace.setText(String.format("%1$.1fGb ", f));
                tvTotalSpace.setText(String.format("/ %1$.1fGb ", t));
            }
        };
        handler.post(t);
    }

    /**
     * Renders one navigation report and ignores null reports. Missing keys fall back to 0, or to
     * "error" for the device, so a partial report still fills every field.
     */
    @Override
    public void onNavigationChanged(final JSONObject obj) {
        if (obj != null) {
            Runnable t = new Runnable() {
                public void run() {
                    String device = obj.optString("info", "error");
                    tvNavDevice.setText(device);

                    // Latitude 10.5, longitude 20.25 and altitude 100 show as "10.500000°/
                    // 20.250000°/ 100.0 m".
                    String nav = "%1$.6f°/ %2$.6f°/ %3$.1f m";
                    tvNavigation.setText(String.format(nav, obj.optDouble("lat", 0.0),
                            obj.optDouble("lon", 0.0),
                            obj.optDouble("alt", 0.0)));

                    String orien = "%1$.2f° / %2$.2f° / %3$.2f°";
                    tvOrientation.setText(String.format(orien, obj.optDouble("roll", 0.0),
                            obj.optDouble("pitch", 0.0),
                            obj.optDouble("yaw", 0.0)));

                    // 1200 total points at 12.5 per second show as "1200 / 12.5".
                    String points = "%1$d / %2$.1f";
                    int totalPoints = obj.optInt("total_points", 0);
                    double pointsPerSecond = obj.optDouble("points_per_second", 0.0);
                    tvPoints.setText(String.format(points, totalPoints, pointsPerSecond));

                    int sats = obj.optInt("sats", 0);
                    int color = Color.BLACK;
                    // Fewer than 4 satellites turns the count red and bold and blinks it twice
                    // (one repeat). With 4 or more it is black with normal weight.
                    if (sats < 4) {
                        color = Color.RED;
                        animation(tvSats, 1);
                    } else {
                        tvSats.setTypeface(tvSats.getTypeface(), Typeface.NORMAL);
                    }
                    tvSats.setTextColor(color);
                    tvSats.setText(String.valueOf(sats));
                }
            };
            handler.post(t);
        }
    }

    /**
     * Fades the view in from fully transparent and repeats count extra times, keeping the final
     * opaque state. It also makes the text bold, and callers set the typeface back to normal once
     * the alarm clears.
     */
    private void animation(TextView v, int count) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the time of the blink with this parameter
        anim.setRepeatCount(count);
        anim.setFillAfter(true);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.startAnimation(anim);
    }

    /**
     * Only the two named states set a colour: "uninitialized" is red and "initialized" black. Any
     * other status keeps the colour set just before it.
     */
    private void setStatusColor(String status) {
        if (status.equals("initialized")) {
            tvStatus.setTextColor(Color.BLACK);
        } else {
            if (status.equals("uninitialized")) {
                tvStatus.setTextColor(Color.RED);
            }
        }
    }
}
