/*
 * Holds the settings' default values, the preference keys and the server paths as string
 * constants. As interface fields they are implicitly public static final, and CameraFragment
 * implements the interface to use them unqualified. The numeric defaults are strings because
 * CameraFragment parses them the same way as stored preference values.
 */
package irina.hsiloggermonitor;

public interface DefaultValues {

    String driverVersion = "1.2.2";
    String DEFAULT_SERVER_URL = "192.168.42.1";
    String DEFAULT_HTTP_PORT = "80";
    String DEFAULT_DRIVER_PORT = "27893";
    String DEFAULT_FREQ = "1";

    /**
     * Prefix of a camera's preview path; CameraFragment appends the trimmed camera name and
     * ".jpeg".
     */
    String PATH_PREVIEW = "/var/preview/";
    String PATH_HISTOGRAM = "/var/histogram/";
    String PATH_LEPTON_PREVIEW = "/var/preview/lepton_thermal.jpeg";

    /**
     * Keys into the default shared preferences that CameraFragment.onCreate reads; an empty stored
     * value falls back to the matching default.
     */
    String SERVER_KEY = "server_key";
    String FREQ_KEY = "freq_key";
    String HTTP_PORT_KEY = "http_port_key";
    String DRIVER_PORT_KEY = "driver_port_key";

    String DEFAULT_HISTOGRAM = "/opt/hsi-logger/web-ui/htdocs/var/histogram.png";
    String DEFAULT_PREVIEW = "/opt/hsi-logger/web-ui/htdocs/var/preview.jpeg";
    String DEFAULT_FRAMERATE =  "1";
    String DEFAULT_SOURCE = "/dev/ttyUSB0";
    String DEFAULT_ALLOCATOR_SIZE = "16";
    String DEFAULT_FILENAME = "/home/operator/data/${NAME}/%d%m%Y/%H%M%S/frame_${NUMBER}_${TIMESTAMP}.jpeg";
    String DEFAULT_INDEX = "0";
    String DEFAULT_QUEUE_SIZE = "4";
    String DEFAULT_LATENCY = "500";
    String DEFAULT_FRAMES_PER_FILE = "1";
    String DEFAULT_METAFILE = "/home/operator/data/${NAME}/%d%m%Y/%H%M%S/metadata.csv";
    String DEFAULT_ACQ_TIMING_MODE = "1";
    String DEFAULT_EXPOSURE = "10000";
    String DEFAULT_GAIN = "2";

}
