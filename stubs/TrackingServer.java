/*
 * Each request passes through handle, which hands the body and Cookie header to answer; a
 * SecurityException becomes a 401 and any other failure a 400, with the exception text as the
 * body. answer skips the version and status bytes of the header. For a login it stores a new UUID
 * session for the user; for any other type it first looks the session up in users. A login at
 * another minor version than 1 gets status 1, which authenticate's checkEnvelope turns into a 407.
 * specsSent keeps the spec file's modification time from when specs were last written to each
 * session. specsChanged is therefore true for a session that has never fetched. writeSpecs rereads
 * the whole file on every call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the tracking server, which cannot be had: a small HTTP server in plain Java SE that
 * speaks TrackMe's wire format (MessageCodec, AlertCodec, DataCodec). It answers login (protocol
 * version 1 only), time sync, fetch-specs, location-update and alert-triggered requests, serves
 * the specs written in the spec file it is given (format in the README), and prints one line per
 * request it decodes. A request whose JSESSIONID cookie it does not know gets a 401. When the spec
 * file changes, the next location-update or alert-triggered answer carries it again, and a
 * location-update answer then also notifies "Specs changed".
 *
 * Usage: java TrackingServer PORT SPEC_FILE
 */
public final class TrackingServer {
    static final int VERSION = 1;
    static final byte LOGIN = 60, FETCH = 61, TRIGGERED = 63, SYNC = 64, UPDATE = 84;

    private final File specFile;
    private final HttpServer server;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Long> specsSent = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        new TrackingServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("TrackingServer listening on port " + args[0] + " with specs " + args[1]);
    }

    public TrackingServer(int port, File specFile) throws IOException {
        this.specFile = specFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
        byte[] answer;
        int code = 200;
        try (InputStream body = exchange.getRequestBody()) {
            answer = answer(new DataInputStream(body), exchange.getRequestHeaders().getFirst("Cookie"));
        } catch (Exception e) {
            code = e instanceof SecurityException ? 401 : 400;
            System.out.println(code + " " + e.getMessage());
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(DataInputStream in, String cookie) throws IOException {
        in.readByte();
        int minor = in.readByte();
        byte type = in.readByte();
        in.readByte();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (type == LOGIN) {
            String user = in.readUTF();
            if (minor != VERSION) {
                System.out.println("login user=" + user + " version=" + minor + " refused");
                MessageCodec.writeHeader(out, 1, type, minor);
            } else {
                String session = UUID.randomUUID().toString();
                users.put(session, user);
                System.out.println("login user=" + user + " version=" + minor + " session=" + session);
                MessageCodec.writeHeader(out, 0, type, minor);
                out.writeUTF(session);
            }
            return bytes.toByteArray();
        }
        String session = cookie == null ? "" : cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1");
        String user = users.get(session);
        if (user == null) {
            throw new SecurityException("message " + type + " with unknown session " + session);
        }
        MessageCodec.writeHeader(out, 0, type, minor);
        if (type == SYNC) {
            long now = System.currentTimeMillis();
            System.out.println("sync user=" + user + " time=" + now);
            out.writeLong(now);
        } else if (type == FETCH) {
            System.out.println("fetch user=" + user + " policy=" + in.readByte());
            writeSpecs(out, session);
        } else if (type == UPDATE) {
            String position = in.readInt() == 1 ? readPosition(in) : "none";
            System.out.println("location user=" + user + " position=" + position);
            boolean changed = specsChanged(session);
            if (changed) {
                writeNotification(out, null, "Specs changed");
            } else {
                out.writeByte(0);
            }
            writeChangedSpecs(out, session, changed);
        } else if (type == TRIGGERED) {
            String position = readPosition(in);
            String application = null, alert = null;
            if (in.readByte() == 1) {
                application = in.readUTF();
                in.readByte();
                alert = in.readUTF();
            }
            System.out.println("alert user=" + user + " alert=" + alert + " application=" + application + " position=" + position);
            out.writeByte(1);
            writeNotification(out, application, "Alert " + alert + " triggered at " + position);
            writeChangedSpecs(out, session, specsChanged(session));
        } else {
            throw new IOException("unknown message type " + type);
        }
        return bytes.toByteArray();
    }

    /** A fix as DataCodec.encodeLocation writes it, then the cell as CellIdSerializer writes it. */
    private static String readPosition(DataInputStream in) throws IOException {
        String position = "none";
        if (in.readByte() == 1) {
            double latitude = in.readDouble(), longitude = in.readDouble();
            in.readFloat();
            float accuracy = in.readFloat();
            in.readFloat();
            in.readLong();
            float speed = in.readFloat(), course = in.readFloat();
            in.readByte();
            position = latitude + "," + longitude;
            System.out.print("accuracy=" + accuracy + " speed=" + speed + " course=" + course + " ");
        }
        System.out.print("cell=" + (in.readByte() == 1 ? String.valueOf(in.readInt()) : "none") + " ");
        return position;
    }

    /** One application group holding one notification. */
    private void writeNotification(DataOutputStream out, String application, String text) throws IOException {
        out.writeByte(1);
        writeNullable(out, application);
        out.writeByte(1);
        out.writeUTF("N" + counter.incrementAndGet());
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(text);
        out.writeUTF("");
        out.writeUTF("");
    }

    private boolean specsChanged(String session) {
        return !Long.valueOf(specFile.lastModified()).equals(specsSent.get(session));
    }

    private void writeChangedSpecs(DataOutputStream out, String session, boolean changed) throws IOException {
        out.writeByte(changed ? 1 : 0);
        if (changed) {
            writeSpecs(out, session);
        }
    }

    private static void writeNullable(DataOutputStream out, String value) throws IOException {
        out.writeByte(value == null ? 0 : 1);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /** The spec block that AlertCodec.decodeAlertSpecs reads, from the spec file. */
    private void writeSpecs(DataOutputStream out, String session) throws IOException {
        specsSent.put(session, specFile.lastModified());
        Map<String, List<List<String[]>>> alerts = new LinkedHashMap<>();
        Map<String, List<String>> deletions = new HashMap<>();
        List<String[]> periodic = new ArrayList<>();
        List<String[]> alert = null;
        for (String line : Files.readAllLines(specFile.toPath())) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("alert")) {
                alert = new ArrayList<>();
                alert.add(t);
                alerts.computeIfAbsent(t[2], k -> new ArrayList<>()).add(alert);
            } else if (t[0].equals("fence")) {
                alert.add(t);
            } else if (t[0].equals("delete")) {
                alerts.computeIfAbsent(t[2], k -> new ArrayList<>());
                deletions.computeIfAbsent(t[2], k -> new ArrayList<>()).add(t[1]);
            } else if (t[0].equals("periodic")) {
                periodic.add(t);
            }
        }
        out.writeByte(alerts.size());
        for (Map.Entry<String, List<List<String[]>>> group : alerts.entrySet()) {
            writeNullable(out, group.getKey());
            out.writeByte(group.getValue().size());
            for (List<String[]> spec : group.getValue()) {
                Map<String, String> o = options(spec.get(0));
                out.writeUTF(spec.get(0)[1]);
                out.writeUTF("");
                out.writeByte(spec.size() - 1);
                for (String[] fence : spec.subList(1, spec.size())) {
                    writeFence(out, fence);
                }
                out.writeLong(Long.parseLong(o.getOrDefault("start", "-1")));
                out.writeLong(Long.parseLong(o.getOrDefault("end", "-1")));
                out.writeShort(0);
            }
            List<String> deleted = deletions.getOrDefault(group.getKey(), new ArrayList<>());
            out.writeByte(deleted.size());
            for (String id : deleted) {
                out.writeUTF(id);
            }
        }
        out.writeByte(periodic.size());
        for (String[] spec : periodic) {
            Map<String, String> o = options(spec);
            out.writeUTF(spec[1]);
            out.writeLong(Long.parseLong(o.getOrDefault("start", "-1")));
            out.writeLong(Long.parseLong(o.getOrDefault("end", "-1")));
            writeDays(out, o);
            out.writeFloat(Float.parseFloat(o.getOrDefault("hacc", "-1")));
            out.writeFloat(Float.parseFloat(o.getOrDefault("vacc", "-1")));
            out.writeShort(Integer.parseInt(o.get("interval")));
            boolean adaptive = o.containsKey("fast");
            out.writeByte(adaptive ? 1 : 0);
            if (adaptive) {
                out.writeShort(Integer.parseInt(o.get("fast")));
                out.writeShort(Integer.parseInt(o.get("slow")));
            }
        }
    }

    /** Layout of DataCodec.decodeGeoFence with AreaReader's box (1) or polygon (2). */
    private static void writeFence(DataOutputStream out, String[] t) throws IOException {
        Map<String, String> o = options(t);
        writeDays(out, o);
        out.writeByte(1);
        List<Double> numbers = new ArrayList<>();
        for (int i = 2; i < t.length && !t[i].contains("="); i++) {
            for (String n : t[i].split(",")) {
                numbers.add(Double.parseDouble(n));
            }
        }
        if (t[1].equals("box")) {
            out.writeByte(1);
        } else {
            out.writeByte(2);
            out.writeInt(numbers.size() / 2);
        }
        for (double n : numbers) {
            out.writeDouble(n);
        }
        for (String range : new String[] {"speed", "direction"}) {
            String[] bounds = o.getOrDefault(range, "-1,-1").split(",");
            out.writeFloat(Float.parseFloat(bounds[0]));
            out.writeFloat(Float.parseFloat(bounds[1]));
        }
        out.writeByte(Integer.parseInt(o.getOrDefault("criteria", "0")));
        out.writeByte(Integer.parseInt(o.getOrDefault("policy", "1")));
        out.writeShort(Integer.parseInt(o.getOrDefault("break", "0")));
    }

    /** Days mask, then the time windows as hour and minute bytes; 00:00-00:00 is the whole day. */
    private static void writeDays(DataOutputStream out, Map<String, String> o) throws IOException {
        out.writeByte(Integer.parseInt(o.getOrDefault("days", "127")));
        String[] windows = o.getOrDefault("windows", "00:00-00:00").split(",");
        out.writeInt(windows.length);
        for (String window : windows) {
            for (String time : window.split("-")) {
                String[] hourMinute = time.split(":");
                out.writeByte(Integer.parseInt(hourMinute[0]));
                out.writeByte(Integer.parseInt(hourMinute[1]));
            }
        }
    }

    private static Map<String, String> options(String[] t) {
        Map<String, String> options = new HashMap<>();
        for (String token : t) {
            int at = token.indexOf('=');
            if (at > 0) {
                options.put(token.substring(0, at), token.substring(at + 1));
            }
        }
        return options;
    }
}
