/*
 * Shows one camera's live status on a pager page: the exposure and gain editors, counters, preview
 * image and histogram. Settings come from the default shared preferences in onCreate. The fragment
 * registers itself with the WiFiCameraManager singleton, whose callbacks are posted to the
 * main-thread handler and filtered by page, so each page reacts only to the camera whose id equals
 * its page number. The first status for a page fixes cameraName and the preview path, and
 * parseCameraStatus renders every matching status, starting the preview download and redrawing the
 * histogram. Network calls run in AsyncTasks, and their errors reach the user through showError.
 */
package irina.hsiloggermonitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraFragment extends Fragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, DefaultValues, CameraEventInterface
{
    // The server
    private String server;
    private int httpPort;           // Port for getting preview
    /**
     * Port passed to every parameter call on the manager: readParams, update and
     * sendExposureAndGain.
     */
    private int driverPort;
    private float requestFreq;
    /**
     * Kept so that onDestroy can unregister the same listener that onCreate registered.
     */
    SharedPreferences preferences;

    // Fields
    private int page;

    /**
     * Empty until the first status whose id matches page arrives; after that it is kept for the
     * fragment's life and used as the camera name in every update and in the preview path.
     */
    public String cameraName;

    /**
     * Null until cameraName is set; built as PATH_PREVIEW + trimmed name + ".jpeg", so the name "
     * cam1 " gives /var/preview/cam1.jpeg.
     */
    private String pathPreview;
    private String pathHistogram;

    private TextView tvCameraDevice_Sn;
    private TextView tvCameraStatus;
    private TextView tvCameraCpuTime;
    private TextView tvFiles;
    private TextView tvExposure_Gain;
    private TextView tvFrames;
    private TextView tvBpp;
    private TextView tvStatusTitle;
    private TextView tvBandWidth;
    private EditText edExposure;
    private EditText edGain;
    private ImageButton btnSaveParams;

    private RelativeLayout rlPreview;
    private BarChart histogram;

    /**
     * Static, so every CameraFragment shares the activity passed to the most recent newInstance
     * call; it is used for page selection and as the Toast context.
     */
    private static MainActivity activity;
    /**
     * Created in onCreate on the main thread, so runnables posted from manager callbacks or worker
     * threads touch views on that thread.
     */
    Handler handler;
    WiFiCameraManager cameraManager;

    public static final String TAG = "CameraFragment";

    /**
     * The page index goes into the arguments bundle, which the framework restores when it
     * re-creates the fragment, while the activity lives only in the static field.
     */
    static CameraFragment newInstance(int page, MainActivity act)
    {
        CameraFragment camera = new CameraFragment();
        activity = act;

        Bundle arguments = new Bundle();
        arguments.putInt("page", page);
        camera.setArguments(arguments);

        return camera;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered here and removed in onDestroy; the callback body is empty, so new values are
        // picked up only when a fragment is created again.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // A stored empty string is treated like no value and replaced by the default.
        if (!preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL).equals("")) {
            server = preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL);
        } else {
            server = DEFAULT_SERVER_URL;
        }

        // Only the empty case falls back; a non-numeric stored string makes Float.valueOf and the
        // parseInt calls below throw NumberFormatException out of onCreate.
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

        handler = new Handler();
        cameraManager = WiFiCameraManager.getInstance();
        // Until onDestroy removes it, the manager's status, exposure and gain callbacks reach this
        // fragment.
        cameraManager.addCameraEventListener(this);

        Bundle args = getArguments();
        // Without arguments the page is 0, so the fragment follows the camera with id 0.
        page = args != null ? args.getInt("page") : 0;

        cameraName = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.camera_fragment, null);

        // Touching a blank part of the page makes it the current camera page; returning true
        // consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.setCurrentCameraPage(page);
                Log.d(TAG, "Touch" + page);
                return true;
            }
        });

        rlPreview = (RelativeLayout) view.findViewById(R.id.rlPreview);
        tvCameraDevice_Sn = (TextView) view.findViewById(R.id.tvCameraDevice_Sn);
        tvBandWidth = (TextView) view.findViewById(R.id.tvBandWidth);
        tvCameraStatus = (TextView) view.findViewById(R.id.tvCameraStatus);
        tvCameraCpuTime = (TextView) view.findViewById(R.id.tvCameraCpuTime);
        tvFiles = (TextView) view.findViewById(R.id.tvFiles);
        tvExposure_Gain = (TextView) view.findViewById(R.id.tvExposure_Gain);
        tvFrames = (TextView) view.findViewById(R.id.tvFrames);
        tvBpp = (TextView) view.findViewById(R.id.tvBpp);
        tvStatusTitle = (TextView) view.findViewById(R.id.tvStatusTitle);
        edExposure = (EditText) view.findViewById(R.id.edExposure);



        // Returns false so the EditText still handles the touch and takes focus after the page is
        // selected.
        edExposure.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.setCurrentCameraPage(page);
                Log.d(TAG, "Touch" + page + " exposure");
                return false;
            }
        });

        // Only the ACTION_DOWN of Enter is handled, so one key press sends one update; other keys
        // get the field's normal handling.
        edExposure.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                if (event.getAction() ==  KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        updateExposureAndGain();
                        res = true;
                    }
                }
                return res;
            }
        });
        edGain = (EditText) view.findViewById(R.id.edGain);

        edGain.clearFocus();

        edGain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.setCurrentCameraPage(page);
                Log.d(TAG, "Touch" + page + " gain");
                return false;
            }
        });

        edGain.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                if (event.getAction() ==  KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        updateExposureAndGain();
                        res = true;
                    }
                }
                return res;
            }
        });

        btnSaveParams = (ImageButton) view.findViewById(R.id.btnSaveParams);
        btnSaveParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsed on the main thread; a blank or non-numeric field is reported and no task
                // starts.
                Integer[] values = readExposureAndGain();
                if (values == null) {
                    return;
                }

                // The network call runs off the main thread; an error is shown on the main thread.
                AsyncTask<Integer, Void, Void> send = new AsyncTask<Integer, Void, Void>() {
                    @Override
                    protected Void doInBackground(Integer... params)
                    {
                        try {
                            // params holds exposure then gain, in the order readExposureAndGain
                            // built them.
                            cameraManager.sendExposureAndGain(server, driverPort, cameraName, params[0], params[1]);
                        }
                        catch (NoConnectionException e) {
                            e.printStackTrace();
                            // showError posts to the handler, so it can be called from this worker
                            // thread.
                            showError("Update error: " + e.getMessage());
                        }
                        return null;
                    }
                };
                send.execute(values);
            }
        });

        histogram = (BarChart) view.findViewById(R.id.chartHist);
        // All three axes, with their labels and grid lines, are turned off, so only the bars and
        // the description text are drawn.
        histogram.getAxisLeft().setDrawLabels(false);
        histogram.getAxisLeft().setDrawGridLines(false);
        histogram.getAxisLeft().setEnabled(false);
        histogram.getAxisRight().setDrawLabels(false);
        histogram.getAxisRight().setDrawGridLines(false);
        histogram.getAxisRight().setEnabled(false);

        histogram.getXAxis().setDrawLabels(false);
        histogram.getXAxis().setDrawGridLines(false);
        histogram.getXAxis().setEnabled(false);


        histogram.setDrawBorders(false);
        histogram.setDrawGridBackground(false);
        histogram.setDragEnabled(false);

        histogram.notifyDataSetChanged();

        // Reading the parameters again gives this page, however late the pager creates it, its
        // camera's exposure and gain.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A connection failure is only logged, and the fields keep their current text.
                    cameraManager.readParams(server, driverPort);
                } catch (NoConnectionException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both listeners registered in onCreate are removed here, so the manager and the
        // preferences stop calling into this fragment.
        cameraManager.removeCameraEventListener(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Downloads the image at pathPreview over httpPort and sets it as the preview layout's
     * background. Any Throwable during the download leaves the result null, and the old background
     * stays in place.
     */
    private void updatePreview()
    {
        AsyncTask<Void, Void, Bitmap> reader = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params)
            {
                Bitmap preview = null;
                try {
                    try {
                        preview = cameraManager.readPreview(server, httpPort, pathPreview);
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                        Toast.makeText(CameraFragment.this.getActivity(), "Preview error: " + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
                catch (Throwable e) {

                }
                return preview;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // The view check skips fragments whose view is gone; onPostExecute already runs on
                // the main thread, and the handler post defers the change to a later pass of its
                // loop.
                if (CameraFragment.this.getView() != null && result != null) {
                    handler.post(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void run() {
                            if (rlPreview != null) {
                                Drawable tmp = new BitmapDrawable(getResources(), result);
                                // View.setBackground needs API 16, hence the TargetApi annotation
                                // on run.
                                rlPreview.setBackground(tmp);
                            }
                        }
                    });
                }
            }
        };
        reader.execute();
    }

    /**
     * Sends the edited exposure and gain through the manager's update call; Enter in either field
     * uses this, while the save button sends the same values with sendExposureAndGain.
     */
    private void updateExposureAndGain() {
        Integer[] values = readExposureAndGain();
        if (values == null) {
            return;
        }

        AsyncTask<Integer, Void, Void> update = new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params)
            {
                try {
                    cameraManager.update(server, driverPort, cameraName, params[0], params[1]);
                }
                catch (NoConnectionException e) {
                    e.printStackTrace();
                    showError("Update error: " + e.getMessage());
                }
                return null;
            }
        };
        update.execute(values);
    }

    /**
     * The exposure and gain fields as numbers, or null once a blank or non-numeric field has been
     * reported.
     */
    private Integer[] readExposureAndGain() {
        try {
            // Exposure is parsed first, so when both fields are bad the message is about the
            // exposure text; a half-valid pair returns nothing.
            return new Integer[]{Integer.valueOf(edExposure.getText().toString()),
                    Integer.valueOf(edGain.getText().toString())};
        } catch (NumberFormatException e) {
            showError("Update error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Posting lets worker threads call this; the Toast uses the application context of the shared
     * static activity.
     */
    private void showError(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onSysStatusChanged(int cameras, String cpuTime, String sysStatus, String mode, String root, boolean camerasStatus) {
        return;
    }

    @Override
    public void onNavigationChanged(JSONObject navigation) {
        return;
    }

    /**
     * May be called for every camera; the work is posted to the main thread and ignored unless id
     * matches this page.
     */
    @Override
    public void onCameraStatusChanged(final int id, final String name, final JSONObject status)
    {

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (id == page) {

                    // Only the first matching status sets the name and preview path; later names
                    // for the same id are ignored.
                    if (cameraName.equals("")) {
                        cameraName = name;
                        pathPreview = PATH_PREVIEW + cameraName.trim() + ".jpeg";

                    }
                    parseCameraStatus(status);
                }
            }
        };
        handler.post(task);

    }

    @Override
    public void onFreeSpaceChanged(int total, int free) {
        return;
    }

    /**
     * Written on the main thread through the handler, only for the camera whose id equals page;
     * the new text replaces whatever the user typed.
     */
    @Override
    public void onExposureChanged(final int value, final int id) {
        if (id == page) {
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    edExposure.setText(String.valueOf(value));
                }
            };
            handler.post(r);
        }
        return;
    }

    @Override
    public void onGainChanged(final int value, final int id) {

        if (id == page) {
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    edGain.setText(String.valueOf(value));
                }
            };
            handler.post(r);
        }
        return;
    }



    /**
     * Fills the labels from one camera's status object; missing string keys show as "er" and
     * missing numbers as 0. Any exception stops it with a log line and leaves the labels already
     * set in this call as they are.
     */
    private void parseCameraStatus(JSONObject camera) {

        // A null status hides the status title and changes nothing else.
        if (camera == null) {
            Log.d(TAG, "Error of parsing JSON Status file: file is empty");
            tvStatusTitle.setVisibility(View.INVISIBLE);
            return;
        }
        // Get camera status

        try {
            // Names containing "lepton" get a reduced layout: the exposure and gain row and the
            // histogram frame are hidden, and only frames, files, status and device are shown.
            if (cameraName.contains("lepton")) {
                LinearLayout llExposureGain = (LinearLayout) getView().findViewById(R.id.llExposureGain);
                llExposureGain.setVisibility(View.INVISIBLE);

                FrameLayout frHist = (FrameLayout) getView().findViewById(R.id.frHist);
                frHist.setVisibility(View.INVISIBLE);

                String strFrames = "Total frames: %1$s Failed: %2$s";
                tvFrames.setText(String.format(strFrames, camera.optString("total_frames", "er"), camera.optString("failed_frames", "er")));

                tvStatusTitle.setVisibility(View.VISIBLE);

                // Display of camera status

                String status = camera.optString("status", "er");
                tvCameraStatus.setText(status);
                setStatusColor(status);


                // Every status other than "stopped", including the "er" fallback, starts another
                // preview download.
                if (status.equals("stopped") == false) {
                    updatePreview();
                }

                // Display of camera device name and camera name

                tvCameraDevice_Sn.setText(camera.optString("device_name", "er") + " # " + cameraName);

                // Display of camera files

                String strFiles = "Files: %1$s";
                tvFiles.setText(String.format(strFiles, camera.optString("files_written", "er")));
            } else {
                String strFrames = "Total frames: %1$s Failed: %2$s Skipped: %3$s";
                tvFrames.setText(String.format(strFrames, camera.optString("total_frames", "er"), camera.optString("failed_frames", "er"), camera.optString("skipped_frames", "er")));

                // Display of camera files

                String strFiles = "Files: %1$s / %2$.2f MB";
                // Bytes are shown in MiB: 3145728 / 2^20 gives 3.00 MB.
                double bytes = camera.optDouble("bytes_written", 0.0);
                tvFiles.setText(String.format(strFiles, camera.optString("files_written", "er"), bytes / Math.pow(2.0, 20.0)));

                // Display of camera exposure/gain

                String strExposureGain = "%1$s us / %2$s dB";
                tvExposure_Gain.setText(String.format(strExposureGain, camera.optString("exposure", "er"), camera.optString("gain", "er")));

                tvStatusTitle.setVisibility(View.VISIBLE);

                // Display of camera status

                String status = camera.optString("status", "er");
                tvCameraStatus.setText(status);
                setStatusColor(status);


                // For a running camera the histogram is redrawn from the same status object; a
                // stopped camera keeps its last chart.
                if (status.equals("stopped") == false) {
                    updatePreview();
                    // Display of histogram

                    JSONObject hist = camera.optJSONObject("histogram");
                    hist(hist);
                }

                // Display of camera device name and camera name

                tvCameraDevice_Sn.setText(camera.optString("device_name", "er") + " # " + cameraName);

                // Display of camera bandwidth

                double bandwidth = camera.optDouble("bandwidth", 0.0);
                tvBandWidth.setText(String.format("%.2f", bandwidth) + " Mb/s");

                // Display of camera cpu time

                tvCameraCpuTime.setText(String.format("%.2f", camera.optDouble("cpu_time", 0.0)) + " s");
                tvBpp.setText(camera.optString("bpp", "er") + " bpp");


            }

        } catch(Exception e){
            Log.d(TAG, "Status parsing error");
            return;
        }
    }

    /**
     * Fades the text in from transparent at 400 ms per cycle; a repeat count of n plays n + 1
     * cycles, and setFillAfter keeps the final opaque state. It also sets the text to bold.
     */
    private void animation(TextView textview, int count) {
        Animation animation = new AlphaAnimation(0, 1); // fade in from invisible to visible
        animation.setDuration(400); // 400 ms for each animation cycle
        animation.setRepeatCount(count);
        animation.setFillAfter(true);
        textview.setTypeface(textview.getTypeface(), Typeface.BOLD);
        textview.startAnimation(animation);
    }
    /**
     * Any status other than "testing" or "stopped" uses the normal status colour; "testing" also
     * flashes the text twice, since the repeat count is 1.
     */
    private void setStatusColor(String status) {
        int color = getResources().getColor(R.color.status_text);
        if (status.equals("testing")) {
            color = getResources().getColor(R.color.testing_status);
            animation(tvCameraStatus, 1);
        } else if (status.equals("stopped")) {
            color = getResources().getColor(R.color.stopped_status);
        }
        tvCameraStatus.setTextColor(color);
    }

    /**
     * Builds one bar per bin from the values array and tints the bars by exposure quality. A
     * values array shorter than bins throws JSONException, which is logged and leaves the previous
     * chart; a non-integer entry throws NumberFormatException, which reaches the catch in
     * parseCameraStatus.
     */
    private void hist(JSONObject hist) {
        if (hist != null) {
            try {
                int bins = Integer.parseInt(hist.get("bins").toString());
                Integer.parseInt(hist.get("max").toString());

                JSONArray values = hist.getJSONArray("values");

                List<BarEntry> entries = new ArrayList<BarEntry>();
                List<String> labels = new ArrayList<String>();

                for (int i = 0; i < bins; i++) {

                    // Each bar is the count plus one, so an empty bin with value 0 draws a bar of
                    // height 1.
                    int value = Integer.parseInt(values.get(i).toString()) + 1;

                    // In this chart API a BarEntry takes the value first and the x index second;
                    // the labels are the bin indices "0" to bins-1.
                    entries.add(new BarEntry(value, i));
                    labels.add(String.valueOf(i));
                }

                BarDataSet dataset = new BarDataSet(entries, "");
                // no value labels on top of the bars
                dataset.setDrawValues(false);

                double saturated = hist.optDouble("saturated", 0.0);
                double underexposure = hist.optDouble("underexposed", 0.0);
                String strSat_Under = String.format("Saturated: %1$.1f Underexposed: %2$.1f", saturated, underexposure);
                histogram.setDescription(strSat_Under);
                histogram.setDescriptionTextSize(15);
                histogram.setDescriptionTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                int color = getResources().getColor(R.color.black_hist);
                // Saturation is checked first: with saturated 0.6 and underexposed 95 the bars are
                // red, and yellow needs saturated at most 0.5 with underexposed above 90.
                if (saturated > 0.5) {
                    color = getResources().getColor(R.color.red_hist);
                } else if (underexposure > 90.0) {
                    color = getResources().getColor(R.color.yellow_hist);
                }
                dataset.setColor(color);
                histogram.setDescriptionColor(getResources().getColor(R.color.hist_description));

                BarData data = new BarData(labels, dataset);
                histogram.setData(data);
                histogram.getLegend().setEnabled(false);

                // notifyDataSetChanged followed by invalidate makes the chart recompute and redraw
                // with the new data.
                histogram.notifyDataSetChanged();
                histogram.invalidate();


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
