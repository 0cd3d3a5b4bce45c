// Stand-in for a DMNG PRO device, not its firmware: plain JDK, on loopback by default.
// It answers the app's JSON-RPC calls over UDP (port 4000) and serves its files and web pages over
// HTTP (port 8888), working on real files under the folder it is given:
//   <folder>/mmcblk1p1  the SD card (mounted when the folder exists)
//   <folder>/sda1       the USB key (mounted when the folder exists)
//   <folder>/forwarded  where forwarded files are copied
// Run alone: java stubs/dmng/DmngDevice.java <folder> [address]
package dmng;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DmngDevice {

    public static final int UDP_PORT = 4000;
    public static final int HTTP_PORT = 8888;
    /** The login the web pages ask for: the app's remote_user and remote_password strings. */
    public static final String USER = "remote", PASSWORD = "remote";

    public final File root;
    public volatile String product = "DMNG-PRO", identifier = "DMNG-PRO-0001", version = "2.3.1";
    public volatile String recordStatus = "0", liveStatus = "0";

    private final InetAddress mAddress;
    private final long mStart = System.currentTimeMillis();
    private final List<SocketAddress> mSubscribers = new ArrayList<>();
    private DatagramSocket mSocket;
    private HttpServer mHttp;
    private Thread mRpcThread, mForwardThread;
    private volatile String mForwardStatus = "0", mForwardList = "", mForwardFile = "", mFileStatus = "";

    public DmngDevice(File root, InetAddress address) {
        this.root = root;
        this.mAddress = address;
    }

    public static void main(String[] args) throws IOException {
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        new DmngDevice(new File(args.length > 0 ? args[0] : "dmng-files"), address).start();
        System.out.println("DMNG stand-in on " + address.getHostAddress() + " (UDP " + UDP_PORT + ", HTTP " + HTTP_PORT + ")");
    }

    public void start() throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(mAddress, UDP_PORT));
        mHttp = HttpServer.create(new InetSocketAddress(mAddress, HTTP_PORT), 0);
        mHttp.createContext("/", this::serve);
        mHttp.start();
        mRpcThread = new Thread(this::receive, "dmng-rpc");
        mRpcThread.start();
    }

    public void stop() {
        mSocket.close();
        mHttp.stop(0);
    }

    // ---- JSON-RPC over UDP ----

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                Map<String, Object> call = Json.parse(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (Integer.valueOf(4).equals(call.get("type_rpc"))) {
                    // A subscription gets no reply; its sender is sent the events.
                    synchronized (mSubscribers) {
                        if (!mSubscribers.contains(packet.getSocketAddress())) mSubscribers.add(packet.getSocketAddress());
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> params = (Map<String, Object>) call.getOrDefault("params", new LinkedHashMap<>());
                    send(packet.getSocketAddress(), "{\"result\":" + call(String.valueOf(call.get("method")), params) + "}");
                }
            } catch (IOException | RuntimeException e) {
                if (!mSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void send(SocketAddress to, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        mSocket.send(new DatagramPacket(data, data.length, to));
    }

    /** Sends the subscribers a coremng event carrying the fields of a JSON object. */
    private void event(String event, String fields) {
        String json = "{\"params\":{\"service\":\"coremng\",\"event\":\"" + event + "\"," + fields.substring(1) + "}";
        synchronized (mSubscribers) {
            for (SocketAddress subscriber : mSubscribers) {
                try {
                    send(subscriber, json);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String call(String method, Map<String, Object> params) {
        switch (method) {
            case "coremng.getDeviceInfo":
                return Json.object("product", product, "identifier", identifier, "version", version);
            case "coremng.getStatusForServer":
                return status();
            case "coremng.getElapsedTimeSinceStart":
                return Json.object("elapsedSeconds", String.valueOf((System.currentTimeMillis() - mStart) / 1000));
            case "coremng.startForward":
                return startForward(String.valueOf(params.get("fileList")));
            case "coremng.stopForward":
                if (mForwardThread != null) mForwardThread.interrupt();
                return "{}";
            case "coremng.getForwardFileList":
                return Json.object("fileList", mForwardList);
            case "coremng.statusForward":
                return Json.object("fileName", mForwardFile, "status", mFileStatus);
            case "hwmng.getMassStorageListing":
                return "{\"sdcard\":" + new File(root, "mmcblk1p1").isDirectory() + ",\"usb\":" + new File(root, "sda1").isDirectory() + "}";
            case "hwmng.deleteMassStorageFile":
                return "{\"done\":" + storageFile(params.get("path"), "/tmp/media/").delete() + "}";
            case "hwmng.renameMassStorageFile":
                return "{\"done\":" + storageFile(params.get("path"), "/tmp/media/").renameTo(storageFile(params.get("name"), "/tmp/media/")) + "}";
            default:
                return "{}";
        }
    }

    private String status() {
        return Json.object("recordStatus", recordStatus, "liveStatus", liveStatus, "forwardStatus", mForwardStatus);
    }

    /** Maps a path the app sends (prefix, storage folder, path inside it) to the real file. */
    private File storageFile(Object path, String prefix) {
        String relative = String.valueOf(path).replaceAll("/+", "/");
        return new File(root, relative.startsWith(prefix) ? relative.substring(prefix.length()) : relative);
    }

    private synchronized String startForward(String fileList) {
        if (mForwardThread != null && mForwardThread.isAlive()) return "{}";
        mForwardList = fileList;
        mForwardStatus = "1";
        mForwardThread = new Thread(() -> forward(Arrays.asList(fileList.split(";"))), "dmng-forward");
        mForwardThread.start();
        return "{}";
    }

    /** Copies each listed file into the forwarded folder in quarters, telling its progress. */
    private void forward(List<String> paths) {
        File target = new File(root, "forwarded");
        target.mkdirs();
        boolean failed = false;
        event("statusForServerChange", status());
        for (String path : paths) {
            File source = storageFile(path, "/media/");
            mForwardFile = source.getName();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(new File(target, source.getName()))) {
                long length = Math.max(source.length(), 1), copied = 0;
                byte[] chunk = new byte[(int) Math.max(1, length / 4)];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                    copied += n;
                    mFileStatus = String.valueOf(copied * 100 / length);
                    event("statusForwardChange", Json.object("fileName", mForwardFile));
                    Thread.sleep(100);
                }
                mFileStatus = "Success";
            } catch (IOException e) {
                mFileStatus = "Error";
                failed = true;
            } catch (InterruptedException e) {
                break;
            }
            event("statusForwardChange", Json.object("fileName", mForwardFile));
            // The file's outcome stays the status a while before the next file starts.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        mForwardStatus = failed ? "-1" : "0";
        event("statusForServerChange", status());
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/index.html") || path.equals("/index-pc-desktop.html")) {
            String login = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DMNG\"");
                reply(exchange, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "text/html", ("<html><body><div id=\"topheader\">DMNG</div><div id=\"content\">"
                        + path.substring(1) + "</div><div id=\"bottomheader\">" + product + "</div></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        File file = null;
        if (path.startsWith("/media")) file = new File(new File(root, "mmcblk1p1"), path.substring("/media".length()));
        else if (path.startsWith("/usb")) file = new File(new File(root, "sda1"), path.substring("/usb".length()));
        if (file == null || !file.exists()) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (file.isDirectory()) {
            reply(exchange, 200, "text/html", listing(file).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, type(file), java.nio.file.Files.readAllBytes(file.toPath()));
        }
    }

    /**
     * One line an entry, parent first: "name date time size type", a one-character type for a
     * folder.
     */
    private String listing(File folder) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder page = new StringBuilder("<html><body><pre>\n");
        page.append("<a href=\"../\">Parent</a>/ ").append(date.format(new Date(folder.lastModified()))).append(" - d\n");
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            page.append("<a href=\"").append(name).append(file.isDirectory() ? "/" : "").append("\">").append(name).append("</a>")
                    .append(file.isDirectory() ? "/ " : " ").append(date.format(new Date(file.lastModified()))).append(' ')
                    .append(file.isDirectory() ? "- d" : String.format("%.1fK", file.length() / 1024.0) + " " + type(file)).append('\n');
        }
        return page.append("</pre></body></html>\n").toString();
    }

    private static String type(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp4") || name.endsWith(".ts") || name.endsWith(".mov")) return "video/mp4";
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON for the app's calls: objects, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parse(String text) {
            return (Map<String, Object>) new Json(text).value();
        }

        static String object(String... keysAndValues) {
            StringBuilder json = new StringBuilder("{");
            for (int k = 0; k < keysAndValues.length; k += 2) {
                json.append(k > 0 ? "," : "").append('"').append(keysAndValues[k]).append("\":\"").append(escape(keysAndValues[k + 1])).append('"');
            }
            return json.append('}').toString();
        }

        static String escape(String text) {
            return text.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        private Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (true) {
                    while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',') i++;
                    if (s.charAt(i) == '}') {
                        i++;
                        return map;
                    }
                    String key = (String) value();
                    while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ':') i++;
                    map.put(key, value());
                }
            }
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                    }
                    text.append(ch);
                }
                i++;
                return text.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Integer.valueOf(word);
        }
    }
}
