/*
 * Callbacks the camera manager invokes on each registered listener when system, camera,
 * navigation, free-space, gain or exposure information is reported.
 */
package irina.hsiloggermonitor;

import org.json.JSONObject;

public interface CameraEventInterface {
    public void onFreeSpaceChanged(int total, int free);
    public void onSysStatusChanged(int nCameras, String cpuTime, String sysStatus,
                                   String mode, String root, boolean statuses);
    public void onCameraStatusChanged(int id, String name, JSONObject cameraStatus);
    public void onNavigationChanged(JSONObject navigation);
    public void onGainChanged(int gain, int id);
    public void onExposureChanged(int exposure, int id);
}
