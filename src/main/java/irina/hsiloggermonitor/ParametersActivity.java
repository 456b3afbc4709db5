/*
 * Edits a JSON parameter document that arrives as the launching intent's data string, then sends
 * it back when the user leaves the screen. onCreate looks up each preference and attaches a change
 * listener that writes the new value straight into the shared `parameters` object, in most cases
 * into every camera entry whose key does not contain "lepton". initUI reads the document once to
 * set the initial widget values and to decide which optional categories appear.
 * changeIntegrationPreference rebuilds those categories and rewrites navigation and trigger
 * settings through one of four set…Integration methods. onBackPressed serializes the edited
 * document and sends it through WiFiCameraManager on a background task.
 */
package irina.hsiloggermonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unqualified constants SERVER_KEY, DEFAULT_SERVER_URL, DRIVER_PORT_KEY and
 * DEFAULT_DRIVER_PORT used in onBackPressed come from the implemented DefaultValues interface.
 */
public class ParametersActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        DefaultValues {


    public static final String TAG = "ParametersActivity";
    /*
     * Recording
     */
    PreferenceCategory catGeneral;
    /**
     * Two choices: index 1 stands for imgdataformat 6 with output_bit_depth 10, and index 0 for
     * every other combination.
     */
    ListPreference listBitPerPixel;
    /**
     * The list is indexed by FileFormat ordinal, so the entry order in the resource must stay RAW,
     * TIFF_NONE, TIFF_LZW, TIFF_LZMA.
     */
    ListPreference listFileFormat;
    SwitchPreference swExif;
    SwitchPreference swAutostart;
    /*
     * GPS
     */
    PreferenceCategory catGPS;
    /**
     * Text preference; its value is written to navigation.baudrate as a string, not as a number.
     */
    EditTextPreference etBaudrate;
    SwitchPreference swGPS;
    /**
     * Indexed by NavType ordinal; setFramerateIntegration and setNMEAEventIntegration lowercase
     * its value to build navigation.type.
     */
    ListPreference listNavType;
    /*
     * Integration
     */
    ListPreference listIntegration;
    /**
     * Shown only while the integration mode is Framerate; initUI and changeIntegrationPreference
     * add and remove it.
     */
    PreferenceCategory catFramerate;
    EditTextPreference etFramerate;
    PreferenceCategory catHardware;
    /**
     * Indexed by TriggerSource ordinal; a value containing "Rising" maps to trigger_source 1, and
     * any other value maps to 2.
     */
    ListPreference listTrigger;
    /*
     * Lepton
     */
    PreferenceCategory catLepton;
    SwitchPreference swLepton;

    private AbstractCameraManager cameraManager;

    /**
     * Default shared preferences, used for the change-listener registration and to read the server
     * address and driver port when sending.
     */
    SharedPreferences prefs;

    /**
     * The whole parameter document. Every listener mutates it in place, and it is what gets sent.
     * It stays null when parsing the intent data throws JSONException.
     */
    private JSONObject parameters;
    /**
     * Created on the UI thread in onCreate, so the background send can post its failure toast back
     * to that thread.
     */
    private Handler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because the preferences only exist once
        // the XML has been inflated.
        addPreferencesFromResource(R.xml.parameters_fragment);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        handler = new Handler();

        /*
         * General
         */

        catGeneral = (PreferenceCategory) findPreference("cat_general");
        listBitPerPixel = (ListPreference) findPreference(getResources().getString(R.string.bit_per_pixel_key));
        // Each listener returns the result of its change method; returning false rejects the
        // change, so the stored preference keeps its old value.
        listBitPerPixel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Entry values of this list must parse as integers such as "10" or "8"; parseInt
                // throws on anything else.
                return changeBpp(Integer.parseInt(newValue.toString()));
            }
        });
        listIntegration = (ListPreference) findPreference(getResources().getString(R.string.integretion_key));
        listIntegration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeIntegrationPreference(newValue.toString());
            }
        });
        listFileFormat = (ListPreference) findPreference(getResources().getString(R.string.file_format_key));
        listFileFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeFileFormat(newValue.toString());
            }
        });
        swExif = (SwitchPreference) findPreference(getResources().getString(R.string.exif_key));
        swExif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeExif(Boolean.parseBoolean(newValue.toString()));
            }
        });
        swAutostart = (SwitchPreference) findPreference(getResources().getString(R.string.autostart_key));
        swAutostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // autostart lives at the top level of the document, not inside a camera entry.
                    parameters.putOpt("autostart", Boolean.parseBoolean(newValue.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });

        /*
         * Framerate
         */
        catFramerate = (PreferenceCategory) findPreference("framerate_category");
        etFramerate = (EditTextPreference) findPreference(getResources().getString(R.string.framerate_key));
        etFramerate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeFramerate(newValue.toString());
            }
        });

        /*
         * GPS
         */
        catGPS = (PreferenceCategory) findPreference("gps_category");
        etBaudrate = (EditTextPreference) findPreference(getResources().getString(R.string.baudrate_key));
        etBaudrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // optJSONObject returns null when "navigation" is missing, so this line
                    // assumes the document has that object.
                    parameters.optJSONObject("navigation").putOpt("baudrate", newValue.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;

            }
        });
        listNavType = (ListPreference) findPreference(getResources().getString(R.string.navigation_type_key));
        listNavType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The raw list value is stored unchanged here, while the integration methods
                    // store it lowercased.
                    parameters.optJSONObject("navigation").putOpt("type", newValue.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
        swGPS = (SwitchPreference) findPreference(getResources().getString(R.string.gps_key));
        swGPS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The switch state is stored as the string "true" or "false", because newValue
                    // is converted with toString.
                    parameters.optJSONObject("navigation").putOpt("enabled", newValue.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });

        /*
         * Hardware integration
         */
        catHardware = (PreferenceCategory) findPreference("hardware_category");
        listTrigger = (ListPreference) findPreference(getResources().getString(R.string.trigger_key));
        listTrigger.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeHardwaeTrigger(newValue.toString());
            }
        });

        /*
         * Lepton
         */
        catLepton = (PreferenceCategory) findPreference("lepton_category");
        swLepton = (SwitchPreference) findPreference(getResources().getString(R.string.lepton_key));
        swLepton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Only the first camera key containing "lepton" is updated, because the loop
                    // breaks after it.
                    Iterator<String> keys = parameters.optJSONObject("cameras").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.contains("lepton")) {
                            parameters.optJSONObject("cameras").optJSONObject(key).optJSONObject("common").putOpt("enabled", newValue.toString());
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });

        // Opens ParamsWebViewer with the current serialized document as its data URI, or an empty
        // URI when nothing was loaded.
        Preference adv_settings = findPreference("adv_settings");
        adv_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getApplicationContext(), ParamsWebViewer.class);
                if (parameters != null)
                    i.setData(Uri.parse(parameters.toString()));
                else
                    i.setData(Uri.parse(""));

                startActivity(i);

                return true;
            }
        });


        try {
            // Parsing happens after all lookups because initUI uses the preference fields. On
            // failure, blockUI disables the screen and initSummary is skipped here; onResume still
            // runs it.
            parameters = new JSONObject(getIntent().getDataString());
            initUI(parameters);
        } catch (JSONException e) {
            blockUI();
            return;
        }
        initSummary();
    }

    /**
     * Scans the camera keys in iteration order. Each lepton key met before the first non-lepton
     * key shows the Lepton category and loads its switch. The first non-lepton key becomes the
     * camera whose settings fill the lists. The navigation type then picks which categories appear
     * and which integration mode is selected.
     */
    private void initUI(JSONObject parameters) {
        if (parameters == null) {
            blockUI();
        } else { // Parameters received successfully
            // Clear the UI
            getPreferenceScreen().removePreference(catFramerate);
            getPreferenceScreen().removePreference(catGPS);
            getPreferenceScreen().removePreference(catHardware);
            getPreferenceScreen().removePreference(catLepton);

            try {
                // Init UI components
                JSONObject cameras = parameters.getJSONObject("cameras");
                Iterator<String> keys = cameras.keys();
                String key = "";
                while (keys.hasNext()) {
                    String temp = keys.next();
                    if (temp.contains("lepton")) {
                        getPreferenceScreen().addPreference(catLepton);
                        swLepton.setChecked(cameras.optJSONObject(temp).optJSONObject("common").optBoolean("enabled", false));
                    } else {
                        key = temp;
                        break;
                    }
                }
                JSONObject camera = cameras.optJSONObject(key);

                // The defaults 6 and 10 mean that missing fields select index 1. For example,
                // imgdataformat 5 with output_bit_depth 8 selects index 0, matching what changeBpp
                // writes for 8 bits.
                int imgdataformat = camera.optJSONObject("acquisition").optInt("imgdataformat", 6);
                int output_bit_depth = camera.optJSONObject("acquisition").optInt("output_bit_depth", 10);
                if (imgdataformat == 6 && output_bit_depth == 10) {
                    listBitPerPixel.setValueIndex(1);
                } else {
                    listBitPerPixel.setValueIndex(0);
                }
                if (camera.optJSONObject("recording").optBoolean("raw", false)) {
                    listFileFormat.setValueIndex(FileFormat.RAW.ordinal());
                } else {
                    // A compression value other than none, lzw or lzma leaves the list at its
                    // previous selection.
                    String compression = camera.optJSONObject("recording").optString("compression", "none");
                    if (compression.equals("none")) {
                        listFileFormat.setValueIndex(FileFormat.TIFF_NONE.ordinal());
                    } else if (compression.equals("lzw")) {
                        listFileFormat.setValueIndex(FileFormat.TIFF_LZW.ordinal());
                    } else if (compression.equals("lzma")) {
                        listFileFormat.setValueIndex(FileFormat.TIFF_LZMA.ordinal());
                    }
                }
                swExif.setChecked(camera.optJSONObject("recording").optBoolean("exif", false));
                swAutostart.setChecked(parameters.optBoolean("autostart", false));

                // "sim" disables the whole screen, so onBackPressed sends nothing. "gamaya" keeps
                // GPS hidden. Any other type shows the GPS category filled from the navigation
                // object.
                String navType = parameters.optJSONObject("navigation").optString("type", "gamaya");
                if (navType.equals("sim")) {
                    getPreferenceScreen().setEnabled(false);
                    return;
                } else if (navType.equals("gamaya")) {
                    listIntegration.setValueIndex(IntegrationType.GAMAYA.ordinal());
                    return;
                } else {
                    getPreferenceScreen().addPreference(catGPS);
                    setNavigationParams(parameters.optJSONObject("navigation"));

                    if (navType.equals("nmea_event")) {
                        listIntegration.setValueIndex(IntegrationType.NMEA_EVENT.ordinal());
                    } else {

                        // Framerate mode needs trigger.enabled true and trigger_source 3, which is
                        // what setFramerateIntegration writes. With enabled true and source 1, the
                        // screen shows Hardware with Rising instead.
                        boolean enabled = camera.optJSONObject("trigger").optBoolean("enabled", false);
                        int trigger_source = camera.optJSONObject("acquisition").optInt("trigger_source", 3);
                        if (true == enabled && 3 == trigger_source) {// Framerate
                            listIntegration.setValueIndex(IntegrationType.FRAMERATE.ordinal());
                            getPreferenceScreen().addPreference(catFramerate);
                            etFramerate.setText(camera.optJSONObject("trigger").optString("frequency", "1"));
                            etFramerate.setSummary(etFramerate.getText());
                        } else // HW trigger
                        {
                            listIntegration.setValueIndex(IntegrationType.HARDWARE.ordinal());
                            getPreferenceScreen().addPreference(catHardware);
                            // optInt without a default yields 0 when the field is missing, so a
                            // missing source selects FALLING.
                            if (camera.optJSONObject("acquisition").optInt("trigger_source") == 1) {
                                listTrigger.setValueIndex(TriggerSource.RISING.ordinal());
                            } else {
                                listTrigger.setValueIndex(TriggerSource.FALLING.ordinal());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error leaves the widgets as far as they were set; categories removed at
                // the start stay hidden.
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the document cannot be used. It disables the advanced-settings entry and the
     * general category and removes all four optional categories. The screen itself stays enabled,
     * so back press with null parameters simply finishes.
     */
    private void blockUI() {
        Log.e(TAG, "Parameters Error");
        findPreference("adv_settings").setEnabled(false);
        findPreference("cat_general").setEnabled(false);
        getPreferenceScreen().removePreference(findPreference("framerate_category"));
        getPreferenceScreen().removePreference(findPreference("gps_category"));
        getPreferenceScreen().removePreference(findPreference("hardware_category"));
        getPreferenceScreen().removePreference(findPreference("lepton_category"));
    }

    /**
     * Fills the GPS widgets from the navigation object. Here a missing "enabled" defaults to true,
     * and a missing baudrate defaults to "115200".
     */
    private void setNavigationParams(JSONObject nav) {
        swGPS.setChecked(nav.optBoolean("enabled", true));
        etBaudrate.setText(nav.optString("baudrate", "115200"));
        etBaudrate.setSummary(etBaudrate.getText());
        // Any type other than nmea, epic or sbg, for example "nmea_event", falls back to the NMEA
        // entry.
        String navType = nav.optString("type", "nmea");
        if (navType.equals("nmea")) {
            listNavType.setValueIndex(NavType.NMEA.ordinal());
            listNavType.setSummary(listNavType.getEntry());
        } else if (navType.equals("epic")) {
            listNavType.setValueIndex(NavType.EPIC.ordinal());
            listNavType.setSummary(listNavType.getEntry());
        } else if (navType.equals("sbg")) {
            listNavType.setValueIndex(NavType.SBG.ordinal());
            listNavType.setSummary(listNavType.getEntry());
        } else {
            listNavType.setValueIndex(NavType.NMEA.ordinal());
            listNavType.setSummary(listNavType.getEntry());
        }
    }

    /**
     * The ordinals of these enums are used as list indices, so constant order must match the order
     * of the corresponding array resources.
     */
    enum TriggerSource {
        RISING,
        FALLING
    }

    enum FileFormat {
        RAW,
        TIFF_NONE,
        TIFF_LZW,
        TIFF_LZMA
    }

    /**
     * Its ordinal picks the integration list index in initUI, while changeIntegrationPreference
     * matches the entry values "GAMAYA", "Framerate", "Hardware Trigger" and "NMEA Event".
     */
    enum IntegrationType {
        GAMAYA,
        FRAMERATE,
        HARDWARE,
        NMEA_EVENT
    }

    enum NavType {
        NMEA,
        EPIC,
        SBG
    }

    /**
     * 10 writes imgdataformat 6 with bit depth 10; any other value writes 5 with depth 8. It
     * applies to every non-lepton camera. A JSON error returns false after earlier cameras may
     * already have been changed.
     */
    private boolean changeBpp(int bpp) {
        JSONObject cameras = parameters.optJSONObject("cameras");
        Iterator<String> keys = cameras.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.contains("lepton")) {
                continue;
            }
            JSONObject camera = cameras.optJSONObject(key);
            try {
                if (bpp == 10) {
                    camera.optJSONObject("acquisition").putOpt("imgdataformat", 6);
                    camera.optJSONObject("acquisition").putOpt("output_bit_depth", 10);
                } else { // 8
                    camera.optJSONObject("acquisition").putOpt("imgdataformat", 5);
                    camera.optJSONObject("acquisition").putOpt("output_bit_depth", 8);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * The widgets are loaded from the document before the matching set…Integration method runs,
     * because those methods read listTrigger, etFramerate, listNavType, swGPS and etBaudrate. The
     * method always returns true, so the new value is always stored.
     */
    private boolean changeIntegrationPreference(String value) {

        // Clear the UI
        getPreferenceScreen().removePreference(catFramerate);
        getPreferenceScreen().removePreference(catGPS);
        getPreferenceScreen().removePreference(catHardware);

        // The first non-lepton camera supplies the frequency and trigger source shown in the
        // widgets.
        Iterator<String> keys = parameters.optJSONObject("cameras").keys();
        String key = "";
        while (keys.hasNext()) {
            String temp = keys.next();
            if (temp.contains("lepton")) {
                continue;
            } else {
                key = temp;
                break;
            }
        }

        JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);

        // NMEA Event shows only the GPS category; Framerate and Hardware Trigger each add one
        // more.
        if (!value.equals("GAMAYA")) {
            getPreferenceScreen().addPreference(catGPS);
            setNavigationParams(parameters.optJSONObject("navigation"));

            if (value.equals("Framerate")) {
                getPreferenceScreen().addPreference(catFramerate);
                etFramerate.setText(camera.optJSONObject("trigger").optString("frequency", "1"));
                etFramerate.setSummary(etFramerate.getText());
            } else if (value.equals("Hardware Trigger")) {
                getPreferenceScreen().addPreference(catHardware);
                // A missing trigger_source defaults to 2, which selects FALLING.
                if (camera.optJSONObject("acquisition").optInt("trigger_source", 2) == 1) {
                    listTrigger.setValueIndex(TriggerSource.RISING.ordinal());
                    listTrigger.setSummary(listTrigger.getEntry());
                } else {
                    listTrigger.setValueIndex(TriggerSource.FALLING.ordinal());
                    listTrigger.setSummary(listTrigger.getEntry());
                }
            }
        }

        // The Lepton category is not touched here, so it keeps whatever visibility initUI gave it.
        if (value.equals("GAMAYA")) {
            setGamayaIntegration(parameters);
        } else if (value.equals("Framerate")) {
            setFramerateIntegration(parameters);
        } else if (value.equals("Hardware Trigger")) {
            setHardwareIntegration(parameters);
        } else if (value.equals("NMEA Event")) {
            setNMEAEventIntegration(parameters);
        }

        return true;
    }

    /**
     * Matches case-sensitive substrings of the entry value: "raw", "no compression", "LZW" and
     * "LZMA". Raw also forces compression "none". A TIFF value matching none of these keeps the
     * previous compression.
     */
    private boolean changeFileFormat(String format) {
        try {
            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            JSONObject cameras = parameters.optJSONObject("cameras");
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains("lepton")) {
                    continue;
                }
                JSONObject camera = cameras.optJSONObject(key);
                if (format.contains("raw")) {// Raw
                    camera.optJSONObject("recording").putOpt("raw", true);
                    camera.optJSONObject("recording").putOpt("compression", "none");
                } else { // Tiff
                    camera.optJSONObject("recording").putOpt("raw", false);
                    if (format.contains("no compression")) {
                        camera.optJSONObject("recording").putOpt("compression", "none");
                    } else if (format.contains("LZW")) {
                        camera.optJSONObject("recording").putOpt("compression", "lzw");
                    } else if (format.contains("LZMA")) {
                        camera.optJSONObject("recording").putOpt("compression", "lzma");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the exif flag as a boolean into the recording object of every non-lepton camera.
     */
    private boolean changeExif(boolean exif) {
        try {
            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            JSONObject cameras = parameters.optJSONObject("cameras");
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains("lepton")) {
                    continue;
                }
                cameras.optJSONObject(key).optJSONObject("recording").putOpt("exif", exif);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Unlike the other change methods, this writes the frequency string into every camera, lepton
     * entries included.
     */
    private boolean changeFramerate(String value) {
        try {
            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parameters.optJSONObject("cameras").optJSONObject(key).optJSONObject("trigger").putOpt("frequency", value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Maps the new value to trigger_source for every non-lepton camera: a value containing
     * "Rising" gives 1, anything else gives 2.
     */
    private boolean changeHardwaeTrigger(String value) {
        try {
            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains("lepton")) {
                    continue;
                }
                JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);
                // The listener runs before the preference is saved, so the new value is used.
                if (value.contains("Rising")) {
                    camera.optJSONObject("acquisition").putOpt("trigger_source", 1);
                } else {
                    camera.optJSONObject("acquisition").putOpt("trigger_source", 2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Forces navigation to type gamaya, enabled, with baudrate written as the number 115200. It
     * disables triggering on every camera. Lepton cameras take common.enabled from the switch; the
     * others get trigger_source 3.
     */
    private void setGamayaIntegration(JSONObject parameters) {
        try {
            parameters.optJSONObject("navigation").putOpt("type", "gamaya");
            parameters.optJSONObject("navigation").putOpt("enabled", true);
            parameters.optJSONObject("navigation").putOpt("baudrate", 115200);

            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);
                camera.optJSONObject("trigger").putOpt("enabled", false);
                if (key.contains("lepton")) {
                    camera.optJSONObject("common").put("enabled", swLepton.isChecked());
                } else {
                    camera.optJSONObject("acquisition").putOpt("trigger_source", 3);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigation is fixed to nmea, enabled, baudrate 115200. Triggering is disabled. Each
     * non-lepton camera takes its source from listTrigger, which changeIntegrationPreference has
     * just loaded from the document.
     */
    private void setHardwareIntegration(JSONObject parameters) {

        try {
            parameters.optJSONObject("navigation").putOpt("type", "nmea");
            parameters.optJSONObject("navigation").putOpt("enabled", true);
            parameters.optJSONObject("navigation").putOpt("baudrate", 115200);

            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);
                camera.optJSONObject("trigger").putOpt("enabled", false);
                if (key.contains("lepton")) {
                    camera.optJSONObject("common").put("enabled", swLepton.isChecked());
                } else {
                    if (listTrigger.getValue().contains("Rising")) {
                        camera.optJSONObject("acquisition").putOpt("trigger_source", 1);
                    } else {
                        camera.optJSONObject("acquisition").putOpt("trigger_source", 2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Navigation comes from the GPS widgets. Every camera gets the frequency from etFramerate with
     * triggering enabled. Non-lepton cameras get source 3, the combination initUI reads back as
     * Framerate.
     */
    private void setFramerateIntegration(JSONObject parameters) {
        try {
            parameters.optJSONObject("navigation").putOpt("type", listNavType.getValue().toLowerCase());
            parameters.optJSONObject("navigation").putOpt("enabled", swGPS.isChecked());
            parameters.optJSONObject("navigation").putOpt("baudrate", etBaudrate.getText());

            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);
                camera.optJSONObject("trigger").putOpt("frequency", etFramerate.getText());
                camera.optJSONObject("trigger").putOpt("enabled", true);
                if (key.contains("lepton")) {
                    camera.optJSONObject("common").put("enabled", swLepton.isChecked());
                } else {
                    camera.optJSONObject("acquisition").putOpt("trigger_source", 3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setNMEAEventIntegration(JSONObject parameters) {
        try {
            // For example, "NMEA" becomes "nmea" and then "nmea_event", while "EPIC" stays "epic".
            // When the screen is reopened, initUI maps only "nmea_event" back to NMEA Event.
            String type = listNavType.getValue().toLowerCase();
            if (type.equals("nmea")) {
                type = "nmea_event";
            }
            parameters.optJSONObject("navigation").putOpt("type", type);
            parameters.optJSONObject("navigation").putOpt("enabled", swGPS.isChecked());
            parameters.optJSONObject("navigation").putOpt("baudrate", etBaudrate.getText());

            Iterator<String> keys = parameters.optJSONObject("cameras").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject camera = parameters.optJSONObject("cameras").optJSONObject(key);
                camera.optJSONObject("trigger").putOpt("enabled", false);
                if (key.contains("lepton")) {
                    camera.optJSONObject("common").put("enabled", swLepton.isChecked());
                } else {
                    camera.optJSONObject("acquisition").putOpt("trigger_source", 3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registration here is paired with unregistration in onPause, so summary updates only run
     * while the screen is visible.
     */
    @Override
    public void onResume() {

        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(this);
        initSummary();
    }

    /**
     * Walks only the preferences currently on the screen, so removed categories get no summary
     * until they are added back.
     */
    private void initSummary() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initPrefsSummary(getPreferenceManager().getSharedPreferences(), getPreferenceScreen().getPreference(i));
        }
    }

    /**
     * Recurses through categories of any depth and updates summaries only on leaf preferences.
     */
    protected void initPrefsSummary(SharedPreferences sharedPreferences, Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) preference;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initPrefsSummary(sharedPreferences, pCat.getPreference(i));
            }
        } else {
            updatePrefsSummary(sharedPreferences, preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        prefs.edit();
        // Matches the registration in onResume; without it the listener would outlive the visible
        // screen.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These keys belong to switch preferences. getString on a stored boolean would throw
        // ClassCastException, so they are skipped before that call.
        if (key.equals(getResources().getString(R.string.lepton_key)) ||
                key.equals(getResources().getString(R.string.exif_key)) ||
                key.equals(getResources().getString(R.string.gps_key)) ||
                key.equals(getResources().getString(R.string.autostart_key))) {
            return;
        }

        // An empty text or list value shows an informational dialog whose buttons both just
        // dismiss it; the empty value is kept.
        if (sharedPreferences.getString(key, "").equals("")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.dialog_title);
            dialog.setMessage("Preference value is empty. Set value.");
            dialog.setPositiveButton(getResources().getString(R.string.dialog_posit_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.dialog_negative_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        }
        updatePrefsSummary(sharedPreferences, findPreference(key));
    }


    /**
     * Only text and list preferences get a summary: the entered text or the selected entry label.
     * Other types and a null preference are ignored.
     */
    private void updatePrefsSummary(SharedPreferences sharedPreferences, Preference preference) {
        if (preference == null) {
            return;
        }
        if (preference instanceof EditTextPreference) {
            EditTextPreference et = (EditTextPreference) preference;
            et.setSummary(et.getText());
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            list.setSummary(list.getEntry());
        }
    }

    @Override
    public void onBackPressed() {
        // A disabled screen, as in "sim" mode, skips sending entirely. With no parsed document,
        // the screen finishes without the message toast.
        if (getPreferenceScreen().isEnabled()) {
            if (parameters == null) {
                super.onBackPressed();
                return;
            } else {
                // The network send runs off the UI thread because of the network I/O. A failure is
                // toasted after the message below, as the activity finishes without waiting.
                AsyncTask<Void, Void, Void> send = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            WiFiCameraManager cameraManager = WiFiCameraManager.getInstance();
                            // The server address and port come from shared preferences, with
                            // defaults from DefaultValues when unset.
                            String server = prefs.getString(SERVER_KEY, DEFAULT_SERVER_URL);
                            // The port is stored as a string preference. A non-numeric value
                            // throws NumberFormatException, reported like a failed send.
                            int driverPort = Integer.parseInt(prefs.getString(DRIVER_PORT_KEY, DEFAULT_DRIVER_PORT));
                            // Serialized with an indent of 4 spaces per level.
                            String msg = parameters.toString(4);
                            cameraManager.sendParams(server, driverPort, msg);
                        } catch (final NoConnectionException | JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            // The toast must be shown from the UI thread, so it is posted through
                            // the handler created in onCreate.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Parameters were not sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return null;
                    }
                };
                send.execute();
            }
        }
        // The screen finishes and shows the message immediately, whether or not a send was started;
        // a failed send is toasted after it.
        super.onBackPressed();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.init_msg), Toast.LENGTH_LONG).show();
    }

}
