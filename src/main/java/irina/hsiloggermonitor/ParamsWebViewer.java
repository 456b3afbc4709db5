/*
 * Hosts a local HTML settings form in a WebView and moves task parameters between the launching
 * intent, the page and the HSI driver. When the page finishes loading, the intent's data string is
 * passed to the page's setJSON function. The save button makes the page call back into sendParams
 * with the result of its getJSON function. sendParams then sends that text to the server and
 * driver port read from preferences, and it is how the page reaches Java, since the activity
 * itself is registered as the JavaScript bridge.
 */
package irina.hsiloggermonitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONObject;

public class ParamsWebViewer extends Activity implements DefaultValues {

    public static final String TAG = "WebViewer";

    private String server;
    private int driverPort;

    private WebView webViewer;

    private Button btnSave;

    SharedPreferences preferences;
    WiFiCameraManager cameraManager;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.params_web_viewer_fragment);

        Context context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        server = preferences.getString(SERVER_KEY, DEFAULT_SERVER_URL);
        // Unlike LoggerActivity, an empty stored port is not replaced by the default here, so
        // Integer.parseInt throws NumberFormatException for it.
        driverPort = Integer.parseInt(preferences.getString(DRIVER_PORT_KEY, DEFAULT_DRIVER_PORT));

        handler = new Handler();

        webViewer = (WebView) findViewById(R.id.webViewer);
        webViewer.setWebViewClient(new ParamsWebViewClient());
        webViewer.addJavascriptInterface(this, "android"); // exposing this activity to the page's JavaScript
        webViewer.getSettings().setJavaScriptEnabled(true);
        webViewer.loadUrl("file:///android_asset/html/settings.html");


        btnSave =(Button) findViewById(R.id.btnWebParamsSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The javascript: URL runs the page's getJSON and passes its string result to
                // sendParams through the bridge registered under the name android.
                Runnable send = new Runnable() {
                    @Override
                    public void run() {
                        // sending task params from html settings form to Java application
                        webViewer.loadUrl("javascript:android.sendParams(getJSON())");
                    }
                };
                handler.post(send);
            }
        });
    }

    private class ParamsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // Keeps every navigation inside this WebView; returning true tells the WebView that
            // the load was handled here.
            view.loadUrl(url);
            return true;
        }
        /**
         * If the intent carries no data, String.valueOf turns null into the text "null", so
         * setJSON receives the string "null" rather than an empty value.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // getting task params from the intent as string and send to html settings page
            String params = getIntent().getDataString();
            // quoted as a JavaScript string literal so the data cannot inject script
            view.loadUrl("javascript:setJSON(" + JSONObject.quote(String.valueOf(params)) + ");");
        }
    }

    /******* JavaScript interface  ****************/
    // Send Task parameters to HSI
    @JavascriptInterface
    public void sendParams(String params) {

        Log.d(TAG, params);

        // Empty input from the page is ignored. The send runs on the bridge thread that called
        // this method, which is blocked until cameraManager.sendParams returns or throws.
        if (!params.isEmpty()) {

            WiFiCameraManager cameraManager = WiFiCameraManager.getInstance();

            try {
                cameraManager.sendParams(server, driverPort, params);

            } catch (final NoConnectionException e) {
                e.printStackTrace();
                // the page's script calls this off the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Parameters were not sent: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

}
