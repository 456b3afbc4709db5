package irina.hsiloggermonitor;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class for parsing task params to JSON format
 */

public class JSONParser implements DefaultValues {

    private static final String TAG = "JSONParser";

    public static final String RECORDING_PARAMS = "recording";
    public static final String ACQUISITION_PARAMS = "acquisition";
    public static final String TRIGGER_PARAMS = "trigger";
    public static final String TRACKING_PARAMS = "tracking";

    /*
     * Parsing received JSON file to list of parameters.
     * @params JSONObject params - parameters read from the settings file or set by user in the application.
     * @return List of pair of parameters. Each pair includes name of parameter and value.
     */
    public List<Pair<String, Object>> parseParamsJSONFile(JSONObject params) {
        List<Pair<String, Object>> paramsList = new ArrayList<>();

        // Return empty params list if received params are empty
        if (params == null || params.length() == 0) {
            Log.d(TAG, "Parameters are empty");
            return paramsList;
        }

        try {
            // Get a list of connected cameras
            JSONArray paramsCamera = params.getJSONArray("cameras");

            // Parse parameters of each camera and put them to list of parameters
            for (int i = 0; i < paramsCamera.length(); i++) {
                JSONObject param = paramsCamera.getJSONObject(i);
                List<Pair<String, Object>> cameraParam = parseJSONObject(param);
                String cameraName = searchCameraName(cameraParam);

                // set name or number of camera to it
                Pair<String, Object> paramCamera = new Pair<String, Object>(cameraName, cameraParam);

                paramsList.add(paramCamera);
            }
            // At the end put the navigation parameters
            JSONObject navigation = params.getJSONObject("navigation");
            paramsList.add(new Pair<String, Object>("navigation", parseJSONObject(navigation)));
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return paramsList;
        }
        return paramsList;
    }

    /*
     * Parsing list of parameters to JSON file for sending to HSI
     * @params List<Pair<String, Object>> paramsList - list of HSI parameters
     * @return String represents parameters in JSON format
     */
    public String parseParamsListToString(List<Pair<String, Object>> paramsList) {
        JSONObject params = new JSONObject();
        JSONArray paramsCamera = new JSONArray();
        JSONObject navigation = new JSONObject();

        for (Pair<String, Object> param: paramsList) {
            if (param.first.equals("navigation")) {
                List<Pair<String, Object>> camParamsList = (List<Pair<String, Object>>) param.second;
                navigation = parseParamsListToJSONObject(camParamsList);
            } else {
                List<Pair<String, Object>> camParamsList = (List<Pair<String, Object>>) param.second;
                JSONObject camera = parseParamsListToJSONObject(camParamsList);
                paramsCamera.put(camera);
            }
        }
        try {
            params.put("cameras", paramsCamera);
            params.put("navigation", navigation);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return params.toString();
    }

    private JSONObject parseParamsListToJSONObject(List<Pair<String, Object>> paramsList) {
        JSONObject camera = new JSONObject();

        for(Pair<String, Object> param:paramsList ) {
            Object obj = null;
            if (param.first.equals(ACQUISITION_PARAMS) ||
                param.first.equals(RECORDING_PARAMS) ||
                param.first.equals(TRACKING_PARAMS) ||
                param.first.equals(TRIGGER_PARAMS)) {
                List<Pair<String, Object>> subParamList = (List<Pair<String, Object>>)param.second;
                obj = parseParamsListToJSONObject(subParamList);
            } else {
                obj = param.second;
            }

            try {
                camera.put(param.first, obj);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return camera;
    }

    /*
     * Parsing JSON object to list of parameters
     * @params JSONObject obj
     * @return List<Pair<String, Object>> - list of all parameters of object
     */
    private List<Pair<String, Object>> parseJSONObject(JSONObject obj) {
        List<Pair<String, Object>> result = new ArrayList<>();
        Pair<String, Object> pair;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = null;
            try {
                if (key.equals(ACQUISITION_PARAMS) || key.equals(TRACKING_PARAMS)) {
                    List<Pair<String, Object>> param = parseJSONObject(obj.getJSONObject(key));
                    result.add(new Pair<String, Object>(key, param));
                } else if (key.equals(TRIGGER_PARAMS)) {
                    List<Pair<String, Object>> param = parseJSONObject(obj.getJSONObject(key));
                    Pair<String, Object> trigger = new Pair<String, Object>(key, param);
                    result.add(trigger);
                } else if (key.equals(RECORDING_PARAMS)) {
                    List<Pair<String, Object>> recording = parseJSONObject(obj.getJSONObject(key));
                    result.add(new Pair<String, Object>(key, recording));
                } else {
                    value = obj.get(key);
                    pair = new Pair<>(key, value);
                    result.add(pair);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return result;
    }
    /*
      * Parsing Status received from HSI as JSON file to list of parameters.
      * @params JSONObject status - Status received from HSI
      * @return List of pair of parameters. Each pair includes name of parameter and value.
      */
    public List<Pair<String, Object>> parseJSONStatus(JSONObject status) {
        List<Pair<String, Object>> statusList = new ArrayList<>();
        try {

            if (status == null) {
                Log.d(TAG, "Error of parsing JSON Status file: file is empty");
                return statusList;
            }
            JSONArray statusArray = status.getJSONArray("cameras");

            for (int i = 0; i < statusArray.length(); i++) {
                Pair<String, Object> item = new Pair<String, Object>(String.valueOf(i),
                                                       parseJSONObject(statusArray.getJSONObject(i)));
                statusList.add(item);
            }
        } catch (JSONException e) {
        }
        return statusList;
    }

    private String searchCameraName(List<Pair<String, Object>> camera) {
        for (Pair<String, Object> param:camera) {
            String key = param.first;
            if (key.equals("name")) return param.second.toString();
            else if (key.equals("index")) return param.second.toString();
            else if (key.equals("sn")) return param.second.toString();
            else if (key.equals("instance")) return param.second.toString();
            else if (key.equals("user_id")) return param.second.toString();
        }
        return "";
    }
}
