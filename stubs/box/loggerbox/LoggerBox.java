/*
 * Stand-in for the HSI logger box, the camera logger device that the app drives over HTTP on its
 * Wi-Fi. It is not rebuilt: this plain server binds 127.0.0.1 only, on a driver port and an http
 * port, keeps the box's state (two cameras and a lepton camera, its parameters document, a data
 * folder of its own, a request log) and answers from that state and from what the app sends.
 */
package loggerbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggerBox {
    public static final int BINS = 16;
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    private final HttpServer driver;
    private final HttpServer http;
    private final File root;
    private final long started = System.nanoTime();

    /** Settings that the box reports as they are; tests may change them. */
    public String softwareVersion = "1.4.2";
    public String hardwareVersion = "rev B";
    public int sats = 9;

    private JSONObject parameters = new JSONObject();
    private JSONObject counters = new JSONObject();
    private final List<String> log = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private boolean initialized = true;
    private boolean poweredOn = true;
    private String cameraStatus = "stopped";
    private String mode = "acquisition";
    private int points;

    public LoggerBox(int driverPort, int httpPort) throws IOException {
        root = Files.createTempDirectory("loggerbox").toFile();
        try {
            parameters.put("cameras", new JSONObject()
                    .put("lepton_thermal", new JSONObject()
                            .put("common", new JSONObject().put("enabled", true))
                            .put("trigger", new JSONObject().put("enabled", false).put("frequency", "1")))
                    .put("cam_vnir", camera(10000, 2))
                    .put("cam_swir", camera(20000, 4)))
                    .put("navigation", new JSONObject().put("type", "nmea").put("enabled", true).put("baudrate", 115200))
                    .put("autostart", false);
            resetCounters(false);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        driver = HttpServer.create(new InetSocketAddress("127.0.0.1", driverPort), 0);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        driver.createContext("/", this::serveDriver);
        http.createContext("/", this::serveHttp);
        driver.start();
        http.start();
    }

    private static JSONObject camera(int exposure, int gain) throws JSONException {
        return new JSONObject()
                .put("acquisition", new JSONObject().put("exposure", exposure).put("gain", gain)
                        .put("imgdataformat", 6).put("output_bit_depth", 10).put("trigger_source", 3))
                .put("recording", new JSONObject().put("raw", false).put("compression", "none").put("exif", true))
                .put("trigger", new JSONObject().put("enabled", true).put("frequency", "1"));
    }

    public int getDriverPort() {
        return driver.getAddress().getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public String getRoot() {
        return root.getAbsolutePath();
    }

    public synchronized JSONObject getParameters() throws JSONException {
        return new JSONObject(parameters.toString());
    }

    /** The reset, reboot and power-off commands received, in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public void stop() {
        driver.stop(0);
        http.stop(0);
    }

    private synchronized void serveDriver(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!poweredOn) {
            reply(ex, 503, "powered off");
            return;
        }
        try {
            switch (path) {
                case "/status":
                    reply(ex, 200, status().toString());
                    return;
                case "/parameters":
                    if (ex.getRequestMethod().equals("POST")) {
                        if (query != null) {
                            for (String pair : query.split("&")) {
                                String[] kv = pair.split("=", 2);
                                setPath(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                            }
                        } else {
                            parameters = new JSONObject(new String(body, StandardCharsets.UTF_8));
                            resetCounters(true);
                        }
                    }
                    reply(ex, 200, parameters.toString());
                    return;
                case "/update":
                    update(query);
                    break;
                case "/init":
                    initialized = true;
                    break;
                case "/release":
                    initialized = false;
                    cameraStatus = "stopped";
                    break;
                case "/start":
                    cameraStatus = "recording";
                    break;
                case "/stop":
                    cameraStatus = "stopped";
                    break;
                case "/test":
                    cameraStatus = "testing";
                    break;
                case "/take_frame":
                    frame(true);
                    break;
                case "/test_frame":
                    frame(false);
                    break;
                default:
                    reply(ex, 404, "not found");
                    return;
            }
            reply(ex, 200, "ok");
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private synchronized void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!poweredOn) {
            reply(ex, 503, "powered off");
            return;
        }
        try {
            if (path.equals("/cgi-bin/getfreespace.py") && body.equals(getRoot())) {
                reply(ex, 200, new JSONObject().put("total", root.getTotalSpace() / 1024)
                        .put("free", root.getUsableSpace() / 1024).toString());
            } else if (path.equals("/cgi-bin/clearfolder.py") && body.equals(getRoot() + "/*")) {
                for (File f : root.listFiles()) {
                    f.delete();
                }
                reply(ex, 200, "ok");
            } else if (path.equals("/cgi-bin/resetcameras.py")) {
                commands.add("reset");
                cameraStatus = "stopped";
                resetCounters(false);
                reply(ex, 200, "ok");
            } else if (path.equals("/cgi-bin/reboot.py")) {
                commands.add("reboot");
                initialized = false;
                cameraStatus = "stopped";
                reply(ex, 200, "ok");
            } else if (path.equals("/cgi-bin/poweroff.py")) {
                commands.add("poweroff");
                poweredOn = false;
                reply(ex, 200, "ok");
            } else if (path.equals("/var/hsi-logger.log")) {
                reply(ex, 200, String.join("\n", log));
            } else if (path.equals("/var/software_version")) {
                reply(ex, 200, softwareVersion);
            } else if (path.equals("/var/hardware_version")) {
                reply(ex, 200, hardwareVersion);
            } else if (path.startsWith("/var/preview/") && path.endsWith(".jpeg")) {
                String name = path.substring("/var/preview/".length(), path.length() - ".jpeg".length());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image(name), "jpeg", out);
                reply(ex, 200, out.toByteArray());
            } else {
                reply(ex, 404, "not found");
            }
        } catch (JSONException | RuntimeException e) {
            reply(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    /** Counters for the cameras of the parameters; a camera that stays keeps its own unless reset. */
    private void resetCounters(boolean keep) throws JSONException {
        JSONObject old = counters;
        counters = new JSONObject();
        Iterator<String> keys = parameters.getJSONObject("cameras").keys();
        while (keys.hasNext()) {
            String name = keys.next();
            counters.put(name, keep && old.has(name) ? old.getJSONObject(name) : new JSONObject().put("total_frames", 0)
                    .put("failed_frames", 0).put("skipped_frames", 0).put("files_written", 0).put("bytes_written", 0L));
        }
    }

    private JSONObject status() throws JSONException, IOException {
        if (cameraStatus.equals("recording")) {
            frame(true);
        }
        double seconds = (System.nanoTime() - started) / 1e9;
        JSONObject nav = parameters.getJSONObject("navigation");
        boolean navOn = nav.optBoolean("enabled", false);
        if (navOn) {
            points++;
        }
        JSONObject status = new JSONObject()
                .put("cpu_time", String.valueOf(seconds / 10))
                .put("status", initialized ? "initialized" : "uninitialized")
                .put("root", getRoot())
                .put("mode", mode)
                .put("navigation", new JSONObject()
                        .put("info", navOn ? nav.optString("type") + " @ " + nav.optString("baudrate") : "off")
                        .put("lat", 46.5191 + points * 1e-5).put("lon", 6.5668 + points * 1e-5).put("alt", 372.5)
                        .put("roll", 0.5).put("pitch", -1.25).put("yaw", (points * 3) % 360)
                        .put("total_points", points).put("points_per_second", seconds > 0 ? points / seconds : 0)
                        .put("sats", navOn ? sats : 0));
        if (!initialized) {
            return status;
        }
        JSONObject cameras = new JSONObject();
        JSONObject params = parameters.getJSONObject("cameras");
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            JSONObject camera = new JSONObject(counters.getJSONObject(name).toString());
            camera.put("status", cameraStatus);
            camera.put("cpu_time", seconds / 20);
            JSONObject acquisition = params.getJSONObject(name).optJSONObject("acquisition");
            if (acquisition == null) {
                camera.put("device_name", "Lepton thermal core");
            } else {
                camera.put("device_name", "HSI " + name.toUpperCase())
                        .put("exposure", acquisition.optInt("exposure"))
                        .put("gain", acquisition.optInt("gain"))
                        .put("bpp", acquisition.optInt("output_bit_depth", 8))
                        .put("bandwidth", cameraStatus.equals("stopped") ? 0.0
                                : frameBytes(acquisition) * 8.0 / 1e6 * params.getJSONObject(name)
                                .getJSONObject("trigger").optDouble("frequency", 1))
                        .put("histogram", histogram(image(name)));
            }
            cameras.put(name, camera);
        }
        return status.put("cameras", cameras);
    }

    private static int frameBytes(JSONObject acquisition) {
        return WIDTH * HEIGHT * (acquisition.optInt("output_bit_depth", 8) > 8 ? 2 : 1);
    }

    /** One frame on every camera; a recorded frame is also written as a file to the folder. */
    private void frame(boolean write) throws JSONException, IOException {
        Iterator<String> keys = counters.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            JSONObject c = counters.getJSONObject(name);
            c.put("total_frames", c.getInt("total_frames") + 1);
            if (write) {
                JSONObject acquisition = parameters.getJSONObject("cameras").getJSONObject(name).optJSONObject("acquisition");
                int bytes = acquisition == null ? WIDTH * HEIGHT : frameBytes(acquisition);
                Files.write(new File(root, name + "_" + c.getInt("total_frames") + ".raw").toPath(), new byte[bytes]);
                c.put("files_written", c.getInt("files_written") + 1);
                c.put("bytes_written", c.getLong("bytes_written") + bytes);
            }
        }
    }

    private void update(String query) throws JSONException, IOException {
        String sn = null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("sn")) {
                sn = kv[1];
            } else if (kv[0].equals("mode") && "*".equals(sn)) {
                mode = kv[1];
            } else if (kv[0].equals("exposure") || kv[0].equals("gain")) {
                setPath("cameras." + sn + ".acquisition." + kv[0], kv[1]);
            }
        }
    }

    /** Sets a dotted path of the parameters document, e.g. cameras.cam_vnir.acquisition.gain. */
    private void setPath(String path, String value) throws JSONException {
        String[] parts = path.split("\\.");
        JSONObject node = parameters;
        for (int i = 0; i < parts.length - 1; i++) {
            node = node.getJSONObject(parts[i]);
        }
        try {
            node.put(parts[parts.length - 1], Integer.parseInt(value));
        } catch (NumberFormatException e) {
            node.put(parts[parts.length - 1], value);
        }
    }

    /** The camera's view: a gradient whose brightness follows its exposure and gain. */
    private BufferedImage image(String name) throws JSONException {
        JSONObject acquisition = parameters.getJSONObject("cameras").getJSONObject(name).optJSONObject("acquisition");
        double scale = acquisition == null ? 1.0
                : acquisition.optInt("exposure") / 20000.0 * Math.pow(2, acquisition.optInt("gain") / 6.0);
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int v = (int) Math.min(255, 255.0 * (x + y) / (WIDTH + HEIGHT - 2) * scale);
                img.setRGB(x, y, acquisition == null ? (v << 16) | (v / 2) : (v << 16) | (v << 8) | v);
            }
        }
        return img;
    }

    /** Counts of the image's levels in BINS bins, with the saturated and dark shares in percent. */
    private static JSONObject histogram(BufferedImage img) throws JSONException {
        int[] counts = new int[BINS];
        int saturated = 0;
        int dark = 0;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int v = img.getRGB(x, y) & 0xff;
                counts[v * BINS / 256]++;
                saturated += v == 255 ? 1 : 0;
                dark += v < 16 ? 1 : 0;
            }
        }
        JSONArray values = new JSONArray();
        int max = 0;
        for (int c : counts) {
            values.put(c);
            max = Math.max(max, c);
        }
        double total = WIDTH * HEIGHT;
        return new JSONObject().put("bins", BINS).put("max", max).put("values", values)
                .put("saturated", 100.0 * saturated / total).put("underexposed", 100.0 * dark / total);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
