/*
 * Drives a camera-logging server over plain HTTP, given a host and port per call: it sends command
 * requests, posts and reads a parameters JSON, reads status, the log, free space, version strings
 * and a preview bitmap. Request paths come from the constants of DefaultValues. Most commands go
 * through getRequest and count as successful only on HTTP 200. Reads either return raw text or
 * parse JSON, and then push values to the inherited change callbacks (freeSpaceChanged,
 * exposureChanged, gainChanged, parseStatusFile) before returning. Connection, HTTP and parse
 * failures are mostly turned into NoConnectionException. The class keeps no per-server state, so
 * calls may come in any order.
 */
package irina.hsiloggermonitor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance is reached through getInstance; the private constructor stops other
 * code from creating more.
 */
public class WiFiCameraManager extends AbstractCameraManager implements DefaultValues{
    public static final String TAG = "WiFiCameraManager";

    private WiFiCameraManager(){}

    public static WiFiCameraManager getInstance(){
        return SingletonHolder.instance;
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation builds the instance exactly once, even when threads race.
     */
    private static class SingletonHolder{
        private static final WiFiCameraManager instance = new WiFiCameraManager();
    }

    /**
     * Returns the whole response body, with a "\n" after every line, using fixed 1000 ms connect
     * and read timeouts. An error status makes getInputStream throw before the status check runs,
     * and the outer catch turns that into NoConnectionException.
     */
    private String downloadJSON(String server, int port, String page, int timeOut) throws NoConnectionException {
        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = null;
            try {
                url = new URL("http", server, port, page);
            } catch (Exception e) {
                throw new NoConnectionException("No connection to the server");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            // The stream is opened before the status is checked. For 2xx codes other than 200, the
            // stream is open but the code still throws.
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                throw new NoConnectionException("No connection to the server");
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            }
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        } finally {
            connection.disconnect();
        }
        return builder.toString();
    }

    /**
     * Sends a GET with the given timeout for connect and read, and returns only the status code;
     * the body is never read. Unreachable hosts, timeouts and a malformed URL all become
     * NoConnectionException, so callers see either a code or that exception.
     */
    private int getRequest(String server, int port, String page, int timeOut) throws NoConnectionException {
        int responseCode;

        try {
            URL url = new URL("http", server, port, page);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            responseCode = connection.getResponseCode();
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
        return responseCode;
    }

    @Override
    public JSONObject getFreeSpace(String server, int port, String path) throws NoConnectionException, RootPathException {
        if(path.equals("") || path.equals(".")){
            throw new RootPathException("The root is empty");
        }
        StringBuilder builder = new StringBuilder();
        try {
            URL url = new URL("http", server, port, FREE_SPACE);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            OutputStream stream = conn.getOutputStream();
            // The path is sent as the raw POST body, encoded with the platform default charset,
            // with no key or form encoding.
            stream.write(path.getBytes());
            stream.flush();
            stream.close();

            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // Lines are joined with no separator, unlike downloadJSON, which keeps line breaks;
            // JSON parsing does not depend on them.
            while((line = reader.readLine())!=null){
                builder.append(line);
            }
            conn.disconnect();
            JSONObject json = new JSONObject(builder.toString());
            // Listeners are notified before the caller gets the same object. A parse error here is
            // caught below and reported as NoConnectionException, not JSONException.
            freeSpaceChanged(json);
            return json;
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
    }

    @Override
    public boolean start(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, START_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean test(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, TEST_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public void updateMode(String server, int port, String mode) throws NoConnectionException {
        try {
            // mode is appended unencoded, so spaces or '&' in it change the query. With mode
            // "run", the path becomes UPDATE_URL + "?sn=*&mode=run".
            String url = UPDATE_URL + "?sn=*&mode=" + mode;
            URL urlUpdate = new URL("http", server, port, url);
            HttpURLConnection conn = (HttpURLConnection) urlUpdate.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            // Reading the response code is what sends the request and waits for it. The code
            // itself is ignored, so a non-200 answer does not count as an error. No timeouts are
            // set, so the connection's defaults apply.
            conn.getResponseCode();
            conn.disconnect();

        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
    }

    @Override
    public boolean init(String server, int port) throws NoConnectionException {
        // init allows 10000 ms, the longest timeout in the class; shutdown and reboot allow only
        // 1000 ms.
        int responseCode = getRequest(server, port, INIT_URL, 10000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean resetCameras(String server, int port) throws NoConnectionException{
        try {
            int responseCode = getRequest(server, port, RESET_CAMERAS_URL, 5000);
            if(responseCode!=HttpURLConnection.HTTP_OK) throw new NoConnectionException("No connection to the server");
        } catch (NoConnectionException e) {
            // a failed reset is ignored
        }
        return true;
    }

    @Override
    public boolean release(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, RELEASE_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean stop(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, STOP_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean shutdown(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, SHUT_DOWN_URL, 1000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean reboot(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, REBOOT_URL, 1000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public JSONObject readParams(String server, int port) throws NoConnectionException {
        JSONObject json = null;
        try{
            String content = downloadJSON(server, port, PARAMS_URL, 1000);
            json = new JSONObject(content);
            parseParams(json);
        }catch (JSONException | NoConnectionException e){
            json = null;
        }
        return json;
    }

    /**
     * Each key of "cameras" gets an index, counting up from 0 in key order, as parseStatusFile
     * numbers the cameras of the status. The index rises for every key,
     * including ones without an "acquisition" object, so a camera without it leaves a gap instead
     * of shifting the others. A JSONException stops the loop silently, so cameras already reported
     * stay changed.
     */
    private void parseParams(JSONObject json){

        try {
            JSONObject jsonCameras = json.getJSONObject("cameras");
            Iterator<String> iterator = jsonCameras.keys();
            // cameras are numbered from 0 up, in key order
            int number = 0;
            while (iterator.hasNext()){
                String sn = iterator.next();
                if(jsonCameras.getJSONObject(sn).optJSONObject("acquisition")!=null){
                    // optInt gives 0 when the key is missing or not numeric, so an acquisition
                    // object without "exposure" reports exposure 0.
                    int exposureTime = jsonCameras.getJSONObject(sn).getJSONObject("acquisition").optInt("exposure", 0);
                    int gain = jsonCameras.getJSONObject(sn).getJSONObject("acquisition").optInt("gain", 0);
                    exposureChanged(exposureTime, number);
                    gainChanged(gain, number);
                }
                // Example: for keys "A" (with acquisition), "B" (without) and "C" (with),
                // callbacks fire for indices 0 and 2, and index 1 gets none.
                number++;
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void sendParams(String server, int port, String json) throws NoConnectionException {
        try {
            URL url = new URL("http", server, port, PARAMS_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            OutputStream stream = conn.getOutputStream();
            stream.write(json.getBytes());
            stream.flush();
            stream.close();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            throw new NoConnectionException(e.getMessage());
        }
    }

    @Override
    public void sendExposureAndGain(String server, int port, String sn, int exposure, int gain) throws NoConnectionException {
        // For sn "S1", exposure 100 and gain 5, the path becomes PARAMS_URL +
        // "?cameras.S1.acquisition.exposure=100&cameras.S1.acquisition.gain=5"; sn is not
        // URL-encoded.
        String params = PARAMS_URL + "?" + "cameras."+sn+".acquisition.exposure=" + String.valueOf(exposure) +
                "&" + "cameras."+sn+".acquisition.gain=" + String.valueOf(gain);
        try {
            URL url = new URL("http", server, port, params);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            conn.setRequestMethod("POST");
            // The POST has no body and no output stream; only the query string carries the values.
            conn.connect();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
    }

    @Override
    public void update(String server, int port, String sn, int exposure, int gain) throws NoConnectionException {
        try {
            // For sn "S1", exposure 100 and gain 5, the path becomes UPDATE_URL +
            // "?sn=S1&exposure=100&gain=5". No timeouts are set, and the response status is
            // ignored.
            String url =  UPDATE_URL + "?sn=" + sn + "&exposure=" + String.valueOf(exposure) +
                    "&gain=" + String.valueOf(gain);
            URL urlUpdate = new URL("http", server, port, url);
            HttpURLConnection conn = (HttpURLConnection) urlUpdate.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
    }

    @Override
    public boolean clearFolder(String server, int port, String path) throws NoConnectionException, RootPathException{
        // Refuses "", ".", "/" and "*" before any request, so the wildcard added below can never
        // apply to just those values. A null path throws NullPointerException here.
        if(path.equals("") || path.equals(".") || path.equals("/")|| path.equals("*")){
            throw new RootPathException("The root is empty");
        }
        String toSend = path + "/*";
        try {
            URL url = new URL("http", server, port, CLEAR_FOLDER_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.connect();
            OutputStream stream = conn.getOutputStream();
            stream.write(toSend.getBytes());
            stream.flush();
            stream.close();
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // This exception is thrown inside the try, so the catch below replaces it with one
                // carrying the same message. Either way, the method returns true only on HTTP 200.
                throw new NoConnectionException("No connection to the server");
            }
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public String readLogFile(String server, int port) throws NoConnectionException {
        String str;
        try {
            // Returns the log text as received, with a "\n" after every line. The inner
            // exception's message is kept.
            str = downloadJSON(server, port, LOGGER_URL, 1000);
        } catch (Exception e) {
            throw new NoConnectionException(e.getMessage());
        }
        return str;
    }

    @Override
    public JSONObject readStatus(String server, int port) throws NoConnectionException {
        JSONObject json;
        try {
            String str = downloadJSON(server, port, STATUS_URL, 1000);
            json = new JSONObject(str);
            // Called only after the body parses. A body that is not a JSON object makes the method
            // return null, while connection failures are rethrown instead.
            parseStatusFile(json);
        } catch (JSONException e) {
            json = null;

        } catch (NoConnectionException e){
            throw new NoConnectionException(e.getMessage());
        }
        return json;
    }

    @Override
    public Bitmap readPreview(String server, int port, String path) throws NoConnectionException {
        Bitmap img;
        try {
            // path is a server-relative path that is used as given, not a constant. No timeouts
            // are set.
            URL url = new URL("http", server, port, path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.getResponseCode();
            InputStream in = conn.getInputStream();
            // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so a 200
            // response that is not an image yields null, not an exception.
            img = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new NoConnectionException(e.getMessage());
        }
        return img;
    }

    @Override
    public boolean takeFrame(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, TAKE_FRAME_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public boolean takeTestFrame(String server, int port) throws NoConnectionException {
        int responseCode = getRequest(server, port, TEST_FRAME_URL, 5000);
        if(responseCode!=HttpURLConnection.HTTP_OK){
            throw new NoConnectionException("No connection to the server");
        }
        return true;
    }

    @Override
    public String getSoftwareVersion(String server, int port) throws NoConnectionException {
        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = null;
            try {
                url = new URL("http", server, port, DRIVER_VERSION_URL);
            } catch (Exception e) {
                throw new NoConnectionException("No connection to the server");
            }
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                throw new NoConnectionException("No connection to the server");
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            }
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        } finally {
            connection.disconnect();
        }
        return builder.toString();
    }

    @Override
    public String getHardwareVersion(String server, int port) throws NoConnectionException {
        StringBuilder builder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = null;
            try {
                url = new URL("http", server, port, HARDWARE_VERSION_URL);
            } catch (Exception e) {
                throw new NoConnectionException("No connection to the server");
            }
            connection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                throw new NoConnectionException("No connection to the server");
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
            }
        } catch (Exception e) {
            throw new NoConnectionException("No connection to the server");
        } finally {
            connection.disconnect();
        }
        return builder.toString();
    }
}
