/*
 * Shows the logger text read over HTTP from the camera server and keeps it refreshed. onCreate
 * loads connection settings from shared preferences and wires the auto-update checkbox and reload
 * button. It also starts a one-second timer that calls updateLogger while auto-update is on.
 * updateLogger fetches the log on an AsyncTask worker thread and writes it to the text view on the
 * UI thread. msgError is shared between the fetch and a five-second timer started in onResume that
 * empties it, so a repeated connection error is toasted again only after it has been cleared.
 */
package irina.hsiloggermonitor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LoggerActivity extends Activity implements DefaultValues {

    public static final String TAG = "LoggerActivity";

    private String server;
    private int httpPort;
    private int driverPort;
    private float requestFreq;

    private TextView tvLogger;
    private Button btnReload;
    private CheckBox chLogUpdate;

    SharedPreferences preferences;
    WiFiCameraManager cameraManager;

    private Handler handler;

    /**
     * Holds the last connection error message that was toasted; updateLogger compares new errors
     * against it, and it is reset to empty by a successful fetch and by errorTimer.
     */
    private String msgError= "";

    private Timer updateTimer;
    private Timer errorTimer;

    /**
     * Written by the checkbox listener on the UI thread and read by the update timer task on the
     * timer's own thread; when true, the timer fetches every second and the manual reload button
     * is disabled.
     */
    boolean autoupdate;

    int page;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logger_fragment);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Settings must be loaded before any fetch, since updateLogger reads server and httpPort.
        setConnectingSettings();

        handler = new Handler();

        cameraManager = WiFiCameraManager.getInstance();

        msgError = "";
        tvLogger = (TextView) findViewById(R.id.tvLogger);
        tvLogger.setMovementMethod(new ScrollingMovementMethod());

        chLogUpdate = (CheckBox) findViewById(R.id.chLogAutoUpdate);
        chLogUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoupdate = chLogUpdate.isChecked();
                btnReload.setEnabled(!autoupdate);
            }
        });

        btnReload = (Button) findViewById(R.id.btnLogReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLogger();
            }
        });
        // Syncs the flag and the button with the checkbox's initial state, which the click
        // listener alone would not cover until the first click.
        autoupdate = chLogUpdate.isChecked();
        btnReload.setEnabled(!autoupdate);

        updateTimer = new Timer();
        TimerTask update = new TimerTask() {
            @Override
            public void run() {
                if (autoupdate) {
                    updateLogger();
                }
            }
        };

        // First run is immediate (delay 0), then every 1000 ms for the life of the activity, until
        // onDestroy cancels the timer.
        updateTimer.scheduleAtFixedRate(update, 0, 1000);

        final ScrollView scroller = (ScrollView) findViewById(R.id.scroller);
        // Posted so the scroll runs after layout, when the scroll view has measured content to
        // scroll to.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });


        // Fetches once at start so the log appears even while auto-update is off.
        updateLogger();
    }


    public void onResume(){  // After a pause OR at startup
        super.onResume();

        // A cancelled Timer cannot be scheduled again, so a new one is created on each resume to
        // pair with the cancel in onPause.
        errorTimer = new Timer();
        TimerTask errorDelays = new TimerTask() {
            @Override
            public void run() {
                msgError = "";
            }
        };

        // Clears msgError every five seconds, which re-enables the toast for an error message that
        // has not changed.
        errorTimer.scheduleAtFixedRate(errorDelays, 0, 5000);
    }

    public void onPause(){  // Another activity is taking focus
        errorTimer.cancel();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        updateTimer.cancel();
        super.onDestroy();
    }

    private void updateLogger() {
        AsyncTask<Void, Void, String> logger = new AsyncTask<Void, Void, String> () {
            @Override
            protected String doInBackground(Void... params) {
                String log = null;
                try{
                    log = cameraManager.readLogFile(server, httpPort);
                    msgError = "";
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                    // Example: the server is down and every one-second attempt fails with the same
                    // message. The first failure toasts and stores the message, and the following
                    // ones match it and stay silent until errorTimer empties msgError, so the
                    // toast repeats about once per five seconds.
                    if (!msgError.equals(e.getMessage())) {
                        msgError = e.getMessage();
                        // kept here, as the timer in onResume may clear msgError before the toast
                        final String reason = msgError;
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Logger error: " + reason, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                return log;
            }

            @Override
            protected void onPostExecute(String log) {
                // Runs on the UI thread; a null log from a failed fetch, or an empty one, leaves
                // the previous text in place and is only logged.
                if (log == null || log.isEmpty()) {
                    String msg = "Logger is empty";
                    Log.d(TAG, msg);
                } else {
                    tvLogger.setText(log);
                }
            }
        };

        logger.execute();
    }

    private void setConnectingSettings() {
        // For each setting, an empty stored string falls back to its default; a non-empty value
        // that is not a number makes Float.valueOf or Integer.parseInt throw
        // NumberFormatException.
        if (!(preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL).equals(""))) {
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
            driverPort =  Integer.parseInt(DEFAULT_DRIVER_PORT);
        }
   }
}
