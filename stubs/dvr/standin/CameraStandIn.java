package dvr.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands in for the Wi-Fi dash camera, a device; it is not part of the app. A small HTTP server
 * that keeps the camera's state and an SD card folder, and answers what CameraUrlBuilder builds:
 * <ul>
 * <li>GET /cgi-bin/cam?cmd=NAME&amp;...: info, settings, status, remaining, heartbeat,
 * set&amp;Key=value (Wi-Fi keys wait for commit), commit, mode&amp;value=preview|playback|setting,
 * record&amp;value=start|stop, stream&amp;value=on|off, bitrate&amp;value=N,
 * camera&amp;value=front|rear, snapshot, lock, list&amp;folder=1|2|3&amp;from&amp;count&amp;format
 * [&amp;camera=0|1], delete&amp;path=/SD/..., format, reset,
 * firmware&amp;value=prepare|hold|flash, gpsdb&amp;value=0|1. Replies: a status line ("200 OK",
 * "709 Camera unchanged" for the rear camera while it isn't attached, "503 Service Unavailable"
 * while busy...) then "Camera.*=value" lines; lists are XML.</li>
 * <li>GET /SD/path (the files), GET /thumb/path (their thumbnails), PUT /upload/NAME (a
 * firmware file).</li>
 * <li>UDP notices to the phone that last spoke to it, port NOTICE_PORT: a first line SDFORMAT,
 * FWUPDATE, GPSDB, SDRESET or NEWFILE, then the result, the GPS lines, the reason or the path.</li>
 * </ul>
 * Every reply is computed from the state.
 * Run by hand: java stubs/dvr/standin/CameraStandIn.java [address [port [sd-folder]]]
 */
public class CameraStandIn {

    /** The UDP port of the phone's notice receiver (the app's UdpService). */
    public static final int NOTICE_PORT = 49500;

    /** List folder types 1, 2 and 3. */
    private static final String[] FOLDERS = {"Normal", "Photo", "Event"};
    private static final String[] PREFIXES = {"FILE", "IMG_", "EMER"};
    private static final String[] CAMERAS = {"F", "R"};
    private static final String PRODUCT = "DVR:XR1:B1:C1";
    /** Each setting: its key, its default, then its other values (none: any text). */
    private static final String[][] MENU = {
            {"VideoRes", "1080P", "720P"}, {"VideoClipTime", "1MIN", "2MIN", "3MIN"},
            {"GSensor", "LEVEL2", "OFF", "LEVEL0", "LEVEL4"},
            {"ParkingGuard", "OFF", "LOW", "MIDDLE", "HIGH"}, {"Flicker", "50Hz", "60Hz"},
            {"WDR", "OFF", "ON"}, {"ImageRes", "5MP", "3MP", "2MP"}, {"GesturePhoto", "OFF", "ON"},
            {"SoundRecord", "ON", "OFF"}, {"WarnSound", "ON", "OFF"}, {"SnapSound", "ON", "OFF"},
            {"RecStamp", "ON", "OFF"}, {"EmerVideo", "OFF", "ON"}, {"WiFiSSID", "DC-XR1-e-0001"},
            {"PWD", "12345678"}, {"Volume", "5", "0", "1", "9"}, {"EmerFileCycleDel", "OFF", "ON"}};

    private final String address;
    private final int port;
    private final File sd;
    private HttpServer server;
    private ScheduledExecutorService notices;
    private final Random random = new Random();

    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String> pendingWifi = new LinkedHashMap<>();
    private String mode = "preview";
    private String camera = "front";
    private String stream = "on";
    private String bitRate = "2500000";
    private String firmwareVersion = "1.0";
    private File firmware;
    private long recordingSince = -1;
    private int gpsSaves;
    private final int[] satellites = new int[12];
    private double lat = 22.5431;
    private double lon = 114.0579;
    private InetAddress phone;
    private volatile boolean busy;
    private volatile boolean rearAttached = true;
    private volatile boolean volumeLast;

    public CameraStandIn(String address, int port, File sd) {
        this.address = address;
        this.port = port;
        this.sd = sd;
        for (String[] m : MENU) {
            settings.put(m[0], m[1]);
        }
        for (int i = 0; i < satellites.length; i++) {
            satellites[i] = random.nextInt(4) == 0 ? 0 : 15 + random.nextInt(30);
        }
    }

    public static void main(String[] args) throws IOException {
        File sd = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("sd").toFile();
        CameraStandIn camera = new CameraStandIn(args.length > 0 ? args[0] : "127.0.0.10",
                args.length > 1 ? Integer.parseInt(args[1]) : 80, sd);
        camera.start();
        System.out.println("Camera stand-in on http://" + camera.address + ":" + camera.port
                + ", SD card " + sd);
    }

    /** Fills an empty SD card folder with clips and photos, then listens. */
    public void start() throws IOException {
        makeFolders();
        if (allFiles().isEmpty()) {
            long now = System.currentTimeMillis();
            for (String cam : CAMERAS) {
                for (int i = 0; i < 3; i++) {
                    newFile(0, cam, now - (60 - i) * 60000L);
                    newFile(1, cam, now - (40 - i) * 60000L);
                    newFile(2, cam, now - (20 - i) * 60000L);
                }
            }
        }
        notices = Executors.newSingleThreadScheduledExecutor();
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        notices.shutdownNow();
    }

    /** While busy, every command is answered "503 Service Unavailable" (another phone). */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Without the rear camera, a switch to it is answered "709 Camera unchanged". */
    public void setRearAttached(boolean attached) {
        rearAttached = attached;
    }

    /** A camera whose settings reply ends with its Volume key. */
    public void setVolumeLast(boolean last) {
        volumeLast = last;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            phone = ex.getRemoteAddress().getAddress();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/cam")) {
                String reply = busy ? "503 Service Unavailable\n" : command(query(ex));
                send(ex, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/upload/") && !"GET".equals(ex.getRequestMethod())) {
                File f = file("/SD/" + path.substring(8));
                try (InputStream in = ex.getRequestBody()) {
                    Files.write(f.toPath(), in.readAllBytes());
                }
                firmware = f;
                send(ex, 200, "text/plain", "200 OK\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/SD/") && file(path).isFile()) {
                send(ex, 200, path.endsWith(".JPG") ? "image/jpeg" : "video/mp4",
                        Files.readAllBytes(file(path).toPath()));
            } else if (path.startsWith("/thumb/") && file("/SD" + path.substring(6)).isFile()) {
                send(ex, 200, "image/jpeg", thumbnail(file("/SD" + path.substring(6))));
            } else {
                send(ex, 404, "text/plain", "404 Not Found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String command(Map<String, String> q) throws IOException {
        String cmd = String.valueOf(q.get("cmd"));
        String value = String.valueOf(q.get("value"));
        switch (cmd) {
            case "info":
                return "200 OK\nCamera.Menu.DeviceID=" + PRODUCT + ":" + firmwareVersion + "\n";
            case "settings":
                StringBuilder menu = new StringBuilder("200 OK\nCamera.Menu.DeviceID=" + PRODUCT
                        + ":" + firmwareVersion + "\nCamera.Menu.FWversion=" + firmwareVersion)
                        .append('\n');
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    menu.append("Camera.Menu.").append(e.getKey()).append('=').append(e.getValue())
                            .append('\n');
                }
                if (volumeLast) {
                    String volume = "Camera.Menu.Volume=" + settings.get("Volume") + "\n";
                    return menu.toString().replace(volume, "") + volume;
                }
                return menu.toString();
            case "status":
                return "200 OK\nCamera.Preview.MJPEG.status.record="
                        + (recordingSince < 0 ? "Standby" : "Recording")
                        + "\nCamera.Preview.MJPEG.status.mode=" + modeName()
                        + "\nCamera.Preview.Source=" + camera + "\nCamera.Preview.Stream=" + stream
                        + "\nCamera.Preview.BitRate=" + bitRate + "\n";
            case "remaining":
                long clip = 60L * Integer.parseInt(settings.get("VideoClipTime").substring(0, 1));
                long elapsed = (System.currentTimeMillis() - recordingSince) / 1000;
                return "200 OK\nCamera.Record.Remaining="
                        + (recordingSince < 0 ? 0 : clip - elapsed % clip) + "\n";
            case "heartbeat":
                return "200 OK\n";
            case "set":
                return set(q);
            case "commit":
                settings.putAll(pendingWifi);
                pendingWifi.clear();
                return "200 OK\n";
            case "mode":
                if (!value.matches("preview|playback|setting")) {
                    return "400 Bad mode\n";
                }
                mode = value;
                if (mode.equals("playback")) {
                    recordingSince = -1;
                }
                return "200 OK\n";
            case "record":
                if (value.equals("stop")) {
                    recordingSince = -1;
                } else if (!value.equals("start")) {
                    return "400 Bad value\n";
                } else if (!mode.matches("preview|setting")) {
                    return "409 Camera busy\n";
                } else if (!sd.isDirectory()) {
                    return sdError();
                } else if (recordingSince < 0) {
                    recordingSince = System.currentTimeMillis();
                }
                return "200 OK\n";
            case "stream":
                if (!value.matches("on|off")) {
                    return "400 Bad value\n";
                }
                stream = value;
                return "200 OK\n";
            case "bitrate":
                if (!value.matches("\\d+")) {
                    return "400 Bad value\n";
                }
                bitRate = value;
                return "200 OK\n";
            case "camera":
                if (!value.matches("front|rear")) {
                    return "400 Bad value\n";
                }
                if (value.equals("rear") && !rearAttached) {
                    return "709 Camera unchanged\n";
                }
                camera = value;
                return "200 OK\n";
            case "snapshot":
            case "lock":
                boolean photo = cmd.equals("snapshot");
                if (!sd.isDirectory()) {
                    return sdError();
                } else if (photo && !mode.matches("preview|setting")) {
                    return "409 Camera busy\n";
                } else if (!photo && recordingSince < 0) {
                    return "409 Not recording\n";
                }
                String made = cameraPath(newFile(photo ? 1 : 2, camera.equals("rear") ? "R" : "F",
                        System.currentTimeMillis()));
                notice("NEWFILE", made);
                return "200 OK\nCamera.Record.File=" + made + "\n";
            case "list":
                return list(q);
            case "delete":
                String path = String.valueOf(q.get("path"));
                File f = path.startsWith("/SD/") ? file(path) : null;
                return f != null && f.isFile() && f.delete() ? "200 OK\n" : "404 Not Found\n";
            case "format":
                recordingSince = -1;
                boolean formatted = delete(sd);
                makeFolders();
                notice("SDFORMAT", formatted ? "OK" : "FAIL");
                return "200 OK\n";
            case "reset":
                for (String[] m : MENU) {
                    if (!m[0].equals("WiFiSSID") && !m[0].equals("PWD")) {
                        settings.put(m[0], m[1]);
                    }
                }
                return "200 OK\n";
            case "firmware":
                return firmware(value);
            case "gpsdb":
                if (value.equals("1")) {
                    StringBuilder sky = new StringBuilder();
                    for (int s : satellites) {
                        sky.append(sky.length() > 0 ? ":" : "").append(s);
                    }
                    notice("GPSDB", "Camera.GPS.DbSaved=" + gpsSaves + "\nCamera.GPS.Satellites="
                            + sky + "\nCamera.GPS.Lat=" + lat + "\nCamera.GPS.Lon=" + lon);
                } else if (value.equals("0")) {
                    gpsSaves++;
                } else {
                    return "400 Bad value\n";
                }
                return "200 OK\n";
            default:
                return "400 Unknown command\n";
        }
    }

    /** Checks every key=value first; Wi-Fi keys wait for "commit". */
    private String set(Map<String, String> q) {
        Map<String, String> changes = new LinkedHashMap<>(q);
        changes.remove("cmd");
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String[] allowed = null;
            for (String[] m : MENU) {
                allowed = m[0].equals(e.getKey()) ? m : allowed;
            }
            if (allowed == null || e.getValue().isEmpty() || (allowed.length > 2
                    && !List.of(allowed).subList(1, allowed.length).contains(e.getValue()))) {
                return "400 Bad setting " + e.getKey() + "\n";
            }
        }
        StringBuilder reply = new StringBuilder("200 OK\n");
        for (Map.Entry<String, String> e : changes.entrySet()) {
            boolean wifi = e.getKey().equals("WiFiSSID") || e.getKey().equals("PWD");
            (wifi ? pendingWifi : settings).put(e.getKey(), e.getValue());
            reply.append("Camera.Menu.").append(e.getKey()).append('=').append(e.getValue())
                    .append('\n');
        }
        return changes.isEmpty() ? "400 Nothing to set\n" : reply.toString();
    }

    /** prepare and hold keep the camera in update mode; flash installs the uploaded file. */
    private String firmware(String step) {
        if (step.equals("prepare") || step.equals("hold")) {
            mode = "update";
            recordingSince = -1;
            return "200 OK\n";
        }
        if (!step.equals("flash")) {
            return "400 Bad value\n";
        }
        if (firmware == null || !firmware.isFile()) {
            return "404 No firmware\n";
        }
        // A file named model_board_customer_version.bin for this camera flashes; others fail.
        String[] product = PRODUCT.split(":");
        String prefix = product[1] + "_" + product[2] + "_" + product[3] + "_";
        String name = firmware.getName();
        boolean fits = name.startsWith(prefix) && name.endsWith(".bin")
                && name.length() > prefix.length() + 4;
        if (fits) {
            firmwareVersion = name.substring(prefix.length(), name.length() - 4);
        }
        firmware.delete();
        firmware = null;
        mode = "preview";
        notice("FWUPDATE", fits ? "OK" : "FAIL");
        return "200 OK\n";
    }

    private String list(Map<String, String> q) throws IOException {
        int type = Integer.parseInt(q.getOrDefault("folder", "0"));
        if (type < 1 || type > FOLDERS.length) {
            return "400 Bad folder\n";
        }
        String format = q.getOrDefault("format", "all");
        String only = q.get("camera");
        List<File> files = new ArrayList<>();
        for (String cam : CAMERAS) {
            File[] in = new File(sd, FOLDERS[type - 1] + "/" + cam).listFiles();
            if (in == null || (only != null && !cam.equals(only.equals("1") ? "R" : "F"))) {
                continue;
            }
            for (File f : in) {
                String name = f.getName();
                if (format.equals("MP4") ? name.endsWith(".MP4")
                        : !format.equals("jpeg") || name.endsWith(".JPG")) {
                    files.add(f);
                }
            }
        }
        files.sort((a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified())
                : b.getName().compareTo(a.getName()));
        int from = Math.min(Integer.parseInt(q.getOrDefault("from", "0")), files.size());
        int count = Integer.parseInt(q.getOrDefault("count", String.valueOf(files.size())));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<filelist>\n");
        for (File f : files.subList(from, Math.min(files.size(), from + Math.max(count, 0)))) {
            String tag;
            if (f.getName().endsWith(".JPG")) {
                BufferedImage img = ImageIO.read(f);
                tag = "<format size=\"" + img.getWidth() + "x" + img.getHeight() + "\">jpeg";
            } else {
                // A clip file holds "CLIP size fps seconds".
                String[] clip = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .trim().split(" ");
                tag = "<format size=\"" + clip[1] + "\" fps=\"" + clip[2] + "\" time=\""
                        + clip[3] + "\">MP4";
            }
            xml.append("<file><name>").append(cameraPath(f)).append("</name>").append(tag)
                    .append("</format><size>").append(f.length()).append("</size><time>")
                    .append(time.format(new Date(f.lastModified()))).append("</time></file>\n");
        }
        return xml.append("</filelist>\n").toString();
    }

    /**
     * A new clip (folder 0 or 2) or photo (folder 1) of camera F or R, named after its time:
     * FILE250131-083005F.MP4, IMG_250131-083005F.JPG, EMER250131-083005F.MP4.
     */
    private File newFile(int folder, String cam, long time) throws IOException {
        SimpleDateFormat stamp = new SimpleDateFormat("yyMMdd-HHmmss");
        File f;
        do {
            f = new File(sd, FOLDERS[folder] + "/" + cam + "/" + PREFIXES[folder]
                    + stamp.format(new Date(time)) + cam + (folder == 1 ? ".JPG" : ".MP4"));
            time += 1000;
        } while (f.exists());
        if (folder == 1) {
            Files.write(f.toPath(), jpeg(64, 48, f.getName().hashCode()));
        } else {
            String size = settings.get("VideoRes").equals("720P") ? "1280x720" : "1920x1080";
            int seconds = 60 * Integer.parseInt(settings.get("VideoClipTime").substring(0, 1));
            Files.write(f.toPath(), ("CLIP " + size + " 30 " + seconds + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        f.setLastModified(time - 1000);
        return f;
    }

    /** A photo is its own thumbnail; a clip gets a small picture of its own. */
    private byte[] thumbnail(File f) throws IOException {
        return f.getName().endsWith(".JPG") ? Files.readAllBytes(f.toPath())
                : jpeg(32, 18, f.getName().hashCode());
    }

    private static byte[] jpeg(int width, int height, int seed) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(new Random(seed).nextInt(0xffffff));
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The card asks the phone for a reset when its folder is gone. */
    private String sdError() {
        notice("SDRESET", "SD card not found");
        return "507 SD card error\n";
    }

    private void notice(String kind, String text) {
        final InetAddress to = phone;
        final byte[] data = (kind + "\n" + text).getBytes(StandardCharsets.UTF_8);
        notices.schedule(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(data, data.length, to, NOTICE_PORT));
            } catch (IOException e) {
                System.err.println("notice " + kind + ": " + e);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    private String modeName() {
        switch (mode) {
            case "playback":
                return "Idlemode";
            case "setting":
                return "Menumode";
            case "update":
                return "Updatemode";
            default:
                return "Videomode";
        }
    }

    private void makeFolders() {
        for (String folder : FOLDERS) {
            for (String cam : CAMERAS) {
                new File(sd, folder + "/" + cam).mkdirs();
            }
        }
    }

    private List<File> allFiles() {
        List<File> files = new ArrayList<>();
        for (String folder : FOLDERS) {
            for (String cam : CAMERAS) {
                File[] in = new File(sd, folder + "/" + cam).listFiles();
                files.addAll(in == null ? List.of() : List.of(in));
            }
        }
        return files;
    }

    /** Empties a folder, keeping the folder itself. */
    private static boolean delete(File dir) {
        boolean ok = true;
        File[] in = dir.listFiles();
        for (File f : in == null ? new File[0] : in) {
            ok &= (!f.isDirectory() || delete(f)) && f.delete();
        }
        return ok;
    }

    /** "/SD/a/b" to the file in the card folder; nothing outside it. */
    private File file(String cameraPath) throws IOException {
        File f = new File(sd, cameraPath.substring(4));
        if (!f.getCanonicalPath().startsWith(sd.getCanonicalPath())) {
            throw new IOException("outside the card: " + cameraPath);
        }
        return f;
    }

    private String cameraPath(File f) {
        return "/SD/" + sd.toPath().relativize(f.toPath()).toString().replace('\\', '/');
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
