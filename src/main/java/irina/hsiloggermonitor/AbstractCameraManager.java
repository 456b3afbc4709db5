/*
 * Defines the contract for controlling a remote logger host, addressed by IP and port, and turns
 * its status JSON into events for registered listeners. Subclasses implement the abstract network
 * operations. They can hand a status object to parseStatusFile, which reads the top-level fields,
 * forwards any navigation block, walks each camera entry and finally reports the overall system
 * state. Every notify helper loops over the same listener list, so a listener must be added before
 * a parse or update to receive its events.
 */
package irina.hsiloggermonitor;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCameraManager {

    /**
     * Port and relative request paths for the logger host; they are non-final instance fields, so
     * same-package code or subclasses can change them per object.
     */
    int HTTP_PORT = 80;
    String START_URL = "/start";
    String TEST_URL = "/test";
    String INIT_URL = "/init";
    String RELEASE_URL = "/release";
    String STOP_URL = "/stop";
    String UPDATE_URL = "/update";
    String RESET_CAMERAS_URL = "/cgi-bin/resetcameras.py";
    String CLEAR_FOLDER_URL = "/cgi-bin/clearfolder.py";
    String SHUT_DOWN_URL = "/cgi-bin/poweroff.py";
    String REBOOT_URL = "/cgi-bin/reboot.py";
    String FREE_SPACE = "/cgi-bin/getfreespace.py";
    String LOGGER_URL = "/var/hsi-logger.log";
    String PARAMS_URL = "/parameters";
    String STATUS_URL = "/status";
    String TAKE_FRAME_URL = "/take_frame";
    String TEST_FRAME_URL = "/test_frame";
    String DRIVER_VERSION_URL = "/var/software_version";
    String HARDWARE_VERSION_URL = "/var/hardware_version";

    /**
     * Shared by every notify helper; events go out in registration order.
     */
    protected List<CameraEventInterface> listeners = new ArrayList<>();

    public abstract void sendParams(String ipAddress, int port, String parameters) throws NoConnectionException;

    public abstract JSONObject readParams(String ipAddress, int port) throws NoConnectionException;

    public abstract JSONObject readStatus(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean init(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean test(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean start(String ipAddress, int port) throws NoConnectionException;


    public abstract boolean stop(String ipAddress, int port) throws NoConnectionException;

    public abstract void updateMode(String ipAddress, int port, String mode) throws NoConnectionException;

    public abstract void update(String ipAddress, int port, String sn, int exposure, int gain) throws NoConnectionException;

    public abstract void sendExposureAndGain(String ipAddress, int port, String sn, int exposure, int gain) throws NoConnectionException;

    public abstract boolean release(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean resetCameras(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean takeFrame(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean takeTestFrame(String ipAddress, int port) throws NoConnectionException;

    public abstract JSONObject getFreeSpace(String ipAddress, int port, String path) throws NoConnectionException, RootPathException;

    public abstract boolean clearFolder(String ipAddress, int port, String path) throws NoConnectionException, RootPathException;

    public abstract boolean shutdown(String ipAddress, int port) throws NoConnectionException;

    public abstract boolean reboot(String ipAddress, int port) throws NoConnectionException;

    public abstract String readLogFile(String ipAddress, int port) throws NoConnectionException;

    public abstract Bitmap readPreview(String ipAddress, int port, String path) throws NoConnectionException;

    public abstract String getSoftwareVersion(String ipAddress, int port) throws NoConnectionException;

    public abstract String getHardwareVersion(String ipAddress, int port) throws NoConnectionException;


    /**
     * Event order per call: navigation first, then one cameraStatusChanged per camera, then a
     * single systemStatusChanged.
     */
    protected void parseStatusFile(JSONObject status) {
        try {
            int nCameras = 0;

            String cpu_time = status.opt("cpu_time").toString();
            String sys_status = status.opt("status").toString();
            String root = status.opt("root").toString();
            String mode = status.opt("mode").toString();
            boolean cameras_status = false;
            // The navigation block is forwarded before the camera walk. If it is present but not
            // an object, the outer catch skips the system status event as well.
            if (status.has("navigation")) {
                navigationChanged(status.getJSONObject("navigation"));
            }
            try {
                // An uninitialized system reports zero cameras and cameras_status false without
                // touching "cameras".
                if (!sys_status.equals("uninitialized")) {
                    JSONObject cameras = status.getJSONObject("cameras");
                    // The count is taken before the walk, so a failure on a later camera still
                    // reports the full count.
                    nCameras = cameras.length();
                    int id = 0;
                    Iterator<String> keys = cameras.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject camera = cameras.optJSONObject(key);
                        // true as soon as any camera is not stopped
                        if (cameras_status || !camera.get("status").equals("stopped")) {
                            cameras_status = true;
                        }
                        // The id is the position in keys() iteration order. For example, with
                        // cameras {"a":{"status":"stopped"},"b":{"status":"running"}} iterated as
                        // a then b, the ids are 0 and 1, and cameras_status ends true.
                        cameraStatusChanged(id, key, camera);
                        id++;
                    }
                }
            } catch (JSONException e) {
                String msg = "Status reading error";
                Log.e("Camera Manager", msg);
            }

            systemStatusChanged(nCameras, cpu_time, sys_status, mode, root, cameras_status);
        } catch (JSONException e) {
            String msg = "Status reading error";
            Log.e("Camera Manager", msg);
        }
    }

    /**
     * No duplicate check: a listener added twice gets each event twice, and a single remove drops
     * only one copy.
     */
    public void addCameraEventListener(CameraEventInterface cameraIf) {
        listeners.add(cameraIf);
    }

    public void removeCameraEventListener(CameraEventInterface cameraIf) {
        listeners.remove(cameraIf);
    }

    protected void systemStatusChanged(int nCameras, String cpu_time, String sys_status,
                                       String mode, String root, boolean cameras_status) {
        for (CameraEventInterface l : listeners) {
            l.onSysStatusChanged(nCameras, cpu_time, sys_status, mode, root, cameras_status);
        }
    }

    protected void cameraStatusChanged(int id, String key, JSONObject camera) {
        for (CameraEventInterface l : listeners) {
            l.onCameraStatusChanged(id, key, camera);
        }
    }

    protected void navigationChanged(JSONObject navJson) {
        // A null block sends no event.
        if (navJson != null) {
            for (CameraEventInterface l : listeners) {
                l.onNavigationChanged(navJson);
            }
        }
    }

    protected void freeSpaceChanged(JSONObject freeSpace) {
        for (CameraEventInterface l : listeners) {
            // A missing or non-numeric "total" or "free" is reported as 0.
            l.onFreeSpaceChanged(freeSpace.optInt("total", 0), freeSpace.optInt("free", 0));
        }
    }

    protected void exposureChanged(int value, int camera) {
        for (CameraEventInterface l : listeners) {
            l.onExposureChanged(value, camera);
        }
    }

    protected void gainChanged(int value, int camera) {
        for (CameraEventInterface l : listeners) {
            l.onGainChanged(value, camera);
        }
    }
}
