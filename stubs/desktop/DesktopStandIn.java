/*
 * Stand-in for the desktop measurement program that the app remote-controls: a host program that
 * is not rebuilt here, only played plainly enough for every screen of the app to run against it.
 * JDK only; start it from the repository's root with
 *
 *     java stubs/desktop/DesktopStandIn.java [http-port] [folder]
 *
 * (defaults 28081 and stubs/desktop). It serves the projects of projects.json at GET /projects,
 * accepts the app's connection on each project's port, sends the pages of pages.xml, follows
 * links.properties when a button, item or back-to-page touch names a page to show, echoes setting
 * changes, sends a PNG frame with dots and lines for each view size, and writes every message of
 * the app on standard output, one decoded line each. Lines typed on standard input send the
 * other server messages: type "help".
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DesktopStandIn {

    /** Every byte the server sends is XORed with this key; the app's Sockets undoes it. */
    private static final int KEY = 0x55;
    /** The protocol version sent first: 21 bytes with its line end. */
    private static final String VERSION = "Talisman 001.003.000\n";
    private static final int SAVED_NAVIGATION_PAGE = 2;

    private static String projectsJson;
    private static String pagesXml;
    private static final CountDownLatch projectsEnded = new CountDownLatch(1);
    private static final Properties links = new Properties();
    private static volatile Client client;
    private static volatile boolean answerPings = true;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 28081;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/desktop");
        projectsJson = Files.readString(folder.resolve("projects.json")).replaceAll("\\s*\\n\\s*", "");
        pagesXml = Files.readString(folder.resolve("pages.xml"));
        try (BufferedReader reader = Files.newBufferedReader(folder.resolve("links.properties"))) {
            links.load(reader);
        }

        serveProjects(httpPort);
        Set<Integer> ports = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("\"port\"\\s*:\\s*\"(\\d+)\"").matcher(projectsJson);
        while (matcher.find()) {
            ports.add(Integer.parseInt(matcher.group(1)));
        }
        for (int port : ports) {
            ServerSocket serverSocket = new ServerSocket(port);
            Thread thread = new Thread(() -> acceptClients(serverSocket), "project " + port);
            thread.setDaemon(true);
            thread.start();
        }
        log("project server on HTTP port " + httpPort + ", projects on ports " + ports);
        readCommands();
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ----------------------------------------------------------------
    // HTTP: the project list, one JSON line, sent again every 10 s so the app's read stays alive
    // ----------------------------------------------------------------

    private static void serveProjects(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/projects", exchange -> {
            String address = exchange.getLocalAddress().getAddress().getHostAddress();
            byte[] line = (projectsJson.replace("${ip}", address)
                    .replace("${hostname}", InetAddress.getLocalHost().getHostName()) + "\n").getBytes(StandardCharsets.UTF_8);
            log("http: GET /projects from " + exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                do {
                    body.write(line);
                    body.flush();
                } while (!projectsEnded.await(10, TimeUnit.SECONDS));
            } catch (IOException | InterruptedException e) {
                // The app closed the list.
            }
        });
        server.start();
    }

    // ----------------------------------------------------------------
    // TCP: the message socket, then the video socket, to the same port
    // ----------------------------------------------------------------

    private static void acceptClients(ServerSocket serverSocket) {
        while (true) {
            try {
                Socket messages = serverSocket.accept();
                Socket video = serverSocket.accept();
                Client newClient = new Client(messages, video);
                client = newClient;
                Thread thread = new Thread(newClient::run, "client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                log("accept failed: " + e.getMessage());
            }
        }
    }

    private static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ KEY);
        }
        return result;
    }

    private static byte[] packet(int type, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put((byte) type).putInt(5 + payload.length).put(payload).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    static class Client {
        private final Socket messageSocket;
        private final Socket videoSocket;
        private final DataInputStream in;

        Client(Socket messageSocket, Socket videoSocket) throws IOException {
            this.messageSocket = messageSocket;
            this.videoSocket = videoSocket;
            this.in = new DataInputStream(messageSocket.getInputStream());
        }

        synchronized void send(byte[]... parts) throws IOException {
            OutputStream out = messageSocket.getOutputStream();
            for (byte[] part : parts) {
                out.write(xor(part));
            }
            out.flush();
        }

        synchronized void sendVideo(byte[]... parts) throws IOException {
            OutputStream out = videoSocket.getOutputStream();
            for (byte[] part : parts) {
                out.write(xor(part));
            }
            out.flush();
        }

        void run() {
            try {
                handshake();
                while (true) {
                    int type = in.readUnsignedByte();
                    int size = in.readInt();
                    byte[] payload = new byte[size - 5];
                    in.readFully(payload);
                    handle(type, ByteBuffer.wrap(payload));
                }
            } catch (IOException e) {
                log("client gone: " + e.getMessage());
            } finally {
                close();
            }
        }

        void close() {
            try {
                messageSocket.close();
                videoSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void handshake() throws IOException {
            send(VERSION.getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
                line.write(b);
            }
            log("client version: " + line.toString(StandardCharsets.US_ASCII));
            byte[] clientInit = new byte[in.readInt()];
            in.readFully(clientInit);
            log("client init: " + new String(clientInit, StandardCharsets.ISO_8859_1));
            byte[] serverInit = ("<serverinit><server>Measurement stand-in</server><username>operator</username>"
                    + "<extra1>Demo workspace</extra1><extra2>Stand-in project</extra2><type>2</type>"
                    + "<language>0</language><ping><interval>3000</interval><count>3</count></ping></serverinit>")
                    .getBytes(StandardCharsets.UTF_8);
            send(ints(serverInit.length), serverInit);
            sendPages(pagesXml);
            send(packet(0x10, new byte[0]));
            showPage(Integer.parseInt(links.getProperty("start", "1")), SAVED_NAVIGATION_PAGE, 0);
        }

        void sendPages(String pages) throws IOException {
            // With the byte order mark, as the app's UnicodeBOMInputStream expects it may come.
            byte[] xml = ByteBuffer.allocate(2 + utf16(pages).length).put((byte) 0xFF).put((byte) 0xFE).put(utf16(pages)).array();
            send(packet(0x06, ByteBuffer.allocate(5).put((byte) 0).putInt(xml.length).array()), xml);
        }

        void showPage(int pageId, int savedPage, int subPage) throws IOException {
            send(packet(0x0C, ints(pageId, savedPage, subPage)));
        }

        private void follow(String kind, int id) throws IOException {
            String target = links.getProperty(kind + "." + id);
            if (target != null) {
                log("  -> show page " + target);
                showPage(Integer.parseInt(target), 0, 0);
            }
        }

        private String text(int length) throws IOException {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_16LE);
        }

        private void handle(int type, ByteBuffer p) throws IOException {
            switch (type) {
                case 0x02:
                    log("ping" + (answerPings ? "" : " (not answered)"));
                    if (answerPings) {
                        send(packet(0x01, new byte[0]));
                    }
                    break;
                case 0x05: {
                    p.get();
                    short x = p.getShort();
                    short y = p.getShort();
                    p.get();
                    log("tap page " + p.getInt() + " at " + x + "," + y);
                    break;
                }
                case 0x0A: {
                    p.order(ByteOrder.LITTLE_ENDIAN);
                    log("accelerometer " + p.getDouble() + " " + p.getDouble() + " " + p.getDouble());
                    break;
                }
                case 0x0C: {
                    byte state = p.get();
                    int x = p.getInt();
                    int y = p.getInt();
                    log("pan page " + p.getInt() + " by " + x + "," + y + " state " + state);
                    break;
                }
                case 0x0D: {
                    p.order(ByteOrder.LITTLE_ENDIAN);
                    byte state = p.get();
                    p.getShort();
                    float scale = p.getFloat();
                    float rotation = p.getFloat();
                    p.order(ByteOrder.BIG_ENDIAN);
                    log("pinch and rotate page " + p.getInt() + " scale " + scale + " rotation " + rotation + " state " + state);
                    break;
                }
                case 0x0E: {
                    int id = p.getInt();
                    log("button touch " + id);
                    follow("button", id);
                    break;
                }
                case 0x0F: {
                    byte update = p.get();
                    byte orientation = p.get();
                    byte highResolution = p.get();
                    short width = p.getShort();
                    short height = p.getShort();
                    int pageId = p.getInt();
                    log("view size page " + pageId + " " + width + "x" + height + " orientation " + orientation
                            + " high resolution " + highResolution + " update " + update);
                    if (pageId >= 0 && width > 0 && height > 0) {
                        sendFrame(pageId, Math.min(width, 2048), Math.min(height, 2048));
                    }
                    break;
                }
                case 0x10: {
                    p.order(ByteOrder.LITTLE_ENDIAN);
                    log("compass magnetic " + p.getDouble() + " true " + p.getDouble());
                    break;
                }
                case 0x11:
                    log("alert button " + p.getInt() + " of alert " + p.getInt());
                    break;
                case 0x12: {
                    int pageId = p.getInt();
                    int groupId = p.getInt();
                    int parameterId = p.getInt();
                    int length = p.getInt();
                    byte[] value = new byte[length];
                    in.readFully(value);
                    log("setting page " + pageId + " group " + groupId + " parameter " + parameterId
                            + " = " + new String(value, StandardCharsets.UTF_16LE));
                    send(packet(0x0F, ints(pageId, groupId, parameterId, length)), value);
                    break;
                }
                case 0x13:
                    log("page shown " + p.getInt());
                    break;
                case 0x14:
                    log("page hidden " + p.getInt());
                    break;
                case 0x15:
                    log("selection xml " + text(p.getInt()));
                    break;
                case 0x16:
                    log("dialog xml " + text(p.getInt()));
                    break;
                case 0x17: {
                    int id = p.getInt();
                    log("item touch " + id);
                    follow("item", id);
                    break;
                }
                case 0x18: {
                    int id = p.getInt();
                    log("back to page " + id);
                    follow("back", id);
                    break;
                }
                case 0x1A: {
                    byte global = p.get();
                    log("client settings" + (global == 1 ? " (all) " : " (changed) ") + text(p.getInt()));
                    break;
                }
                default:
                    log("unknown message " + type + " of " + (p.capacity() + 5) + " bytes");
            }
        }

        /** One PNG rectangle for the page, then two dots and two lines over it. */
        void sendFrame(int pageId, int width, int height) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0x1E, 0x2A, 0x38));
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(new Color(0x90, 0xA4, 0xAE));
            graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            byte[] pngBytes = png.toByteArray();
            byte[] rectangle = ByteBuffer.allocate(16).putShort((short) 0).putShort((short) 0)
                    .putShort((short) width).putShort((short) height).putInt(0x07).putInt(pngBytes.length).array();
            sendVideo(packet(0x00, ByteBuffer.allocate(6).putShort((short) 1).putInt(pageId).array()), rectangle, pngBytes);

            ByteBuffer dots = ByteBuffer.allocate(24);
            dot(dots, width / 2, height / 2, 0xFF, 0x00, 0x00, 12);
            dot(dots, width / 4, height / 4, 0x00, 0xFF, 0x00, 8);
            sendVideo(packet(0x19, ints(2, 12)), dots.array());

            ByteBuffer lines = ByteBuffer.allocate(8 + 32).putInt(2).putInt(16);
            line(lines, 0, 0, width, height, 0xFF, 0xFF, 0x00, 3);
            line(lines, 0, height, width, 0, 0x00, 0xFF, 0xFF, 3);
            sendVideo(packet(0x1A, lines.array()));
            log("  -> frame " + width + "x" + height + " with 2 dots and 2 lines for page " + pageId);
        }

        private static void dot(ByteBuffer buffer, int x, int y, int red, int green, int blue, int diameter) {
            buffer.putShort((short) x).putShort((short) y);
            buffer.put((byte) red).put((byte) green).put((byte) blue).put((byte) 0xFF).putShort((short) 0);
            buffer.putShort((short) diameter);
        }

        private static void line(ByteBuffer buffer, int x1, int y1, int x2, int y2, int red, int green, int blue, int width) {
            buffer.putShort((short) x1).putShort((short) y1).putShort((short) x2).putShort((short) y2);
            buffer.put((byte) red).put((byte) green).put((byte) blue).put((byte) 0xFF).putShort((short) 0);
            buffer.putShort((short) width);
        }
    }

    // ----------------------------------------------------------------
    // Commands on standard input
    // ----------------------------------------------------------------

    private static final String HELP = String.join("\n",
            "show <page> [sub-page]             show a page",
            "pages [<pages>...</pages>]         send the pages again, or these pages instead",
            "close <page>                       close a page",
            "alert <id> <message>|<button>|...  show an alert",
            "dismiss <id>                       dismiss an alert",
            "image <image>                      upload a generated image",
            "button-image <button> <image>      set a button's image",
            "button-label <button> <label>      set a button's label",
            "sound <sound>                      upload a generated tone",
            "play <sound> [loop]                play an uploaded sound",
            "status <left>|<center>|<right>|<top>  set the status bar",
            "top-status <text>                  set the top status bar",
            "indicator on|off                   show or hide the activity indicator",
            "server-info <name>|<workspace>|<extra>  set the server info",
            "language <id>                      set the language (0 English, 1 French, ...)",
            "region <decimal separator>         set the region format",
            "ping on|off                        answer the pings or not",
            "end-projects                       end the project lists the app reads",
            "disconnect [message]               disconnect the client");

    private static void readCommands() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                if (words[0].equals("help")) {
                    log(HELP);
                } else if (words[0].equals("end-projects")) {
                    projectsEnded.countDown();
                    log("project lists ended");
                } else if (words[0].equals("ping")) {
                    answerPings = rest.equals("on");
                    log("pings " + (answerPings ? "answered" : "not answered"));
                } else if (client == null) {
                    log("no client connected");
                } else {
                    command(client, words[0], rest);
                }
            } catch (IOException | RuntimeException e) {
                log("command failed: " + e);
            }
        }
    }

    private static void command(Client c, String name, String rest) throws IOException {
        String[] args = rest.split("\\s+", 2);
        String[] parts = rest.split("\\|", -1);
        switch (name) {
            case "show":
                c.showPage(Integer.parseInt(args[0]), 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
                break;
            case "pages":
                c.sendPages(rest.isEmpty() ? pagesXml : rest);
                break;
            case "close":
                c.send(packet(0x11, ints(Integer.parseInt(args[0]))));
                break;
            case "alert": {
                String[] alert = args[1].split("\\|");
                // The count covers the message and the buttons.
                c.send(packet(0x0A, ByteBuffer.allocate(7).put((byte) 0).putShort((short) alert.length)
                        .putInt(Integer.parseInt(args[0])).array()));
                for (String text : alert) {
                    c.send(ints(utf16(text).length), utf16(text));
                }
                break;
            }
            case "dismiss":
                c.send(packet(0x0B, ints(Integer.parseInt(args[0]))));
                break;
            case "image": {
                int id = Integer.parseInt(args[0]);
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.getHSBColor((id * 0.17f) % 1, 0.8f, 0.9f));
                graphics.fillRect(0, 0, 48, 48);
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                c.send(packet(0x05, ints(id, png.size())), png.toByteArray());
                break;
            }
            case "button-image":
                c.send(packet(0x0D, ints(Integer.parseInt(args[0]), Integer.parseInt(args[1].trim()))));
                break;
            case "button-label": {
                byte[] label = utf16(args[1]);
                c.send(packet(0x0E, ByteBuffer.allocate(8 + label.length).putInt(Integer.parseInt(args[0]))
                        .putInt(args[1].length()).put(label).array()));
                break;
            }
            case "sound": {
                byte[] wav = tone();
                byte[] header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(Integer.parseInt(args[0])).putInt(wav.length).array();
                c.send(packet(0x04, ints(1)), header, wav);
                break;
            }
            case "play":
                c.send(packet(0x07, ByteBuffer.allocate(5).putInt(Integer.parseInt(args[0]))
                        .put((byte) (args.length > 1 && args[1].trim().equals("loop") ? 1 : 0)).array()));
                break;
            case "status": {
                byte[] xml = utf16("<text><lt>" + part(parts, 0) + "</lt><ct>" + part(parts, 1) + "</ct><rt>"
                        + part(parts, 2) + "</rt><tt>" + part(parts, 3) + "</tt></text>");
                c.send(packet(0x09, ints(xml.length)), xml);
                break;
            }
            case "top-status": {
                // Colours as #RRGGBBAA; the length counts UTF-16 characters.
                byte[] xml = utf16("<text><t>" + rest + "</t><tc>#FFFFFFFF</tc><bc>#263238FF</bc></text>");
                c.send(packet(0x1B, ByteBuffer.allocate(4 + xml.length).putInt(xml.length / 2).put(xml).array()));
                break;
            }
            case "indicator":
                c.send(packet(0x18, new byte[]{(byte) (args[0].equals("on") ? 1 : 0)}));
                break;
            case "server-info": {
                byte[] xml = ("<serverinfo><server>" + part(parts, 0) + "</server><extra1>" + part(parts, 1)
                        + "</extra1><extra2>" + part(parts, 2) + "</extra2></serverinfo>").getBytes(StandardCharsets.UTF_8);
                c.send(packet(0x12, ints(xml.length)), xml);
                break;
            }
            case "language":
                c.send(packet(0x17, new byte[]{Byte.parseByte(args[0])}));
                break;
            case "region": {
                byte[] xml = ("<regionformat><decimalseparator>" + rest + "</decimalseparator></regionformat>")
                        .getBytes(StandardCharsets.UTF_8);
                c.send(packet(0x1C, ByteBuffer.allocate(4 + xml.length).putInt(xml.length).put(xml).array()));
                break;
            }
            case "disconnect":
                if (rest.isEmpty()) {
                    c.send(packet(0x15, ints(-1)));
                } else {
                    c.send(packet(0x15, ints(utf16(rest).length)), utf16(rest));
                }
                break;
            default:
                log("unknown command, type help");
                return;
        }
        log("sent " + name + " " + rest);
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /** A 0.3 s 440 Hz tone as a 16-bit mono WAV file. */
    private static byte[] tone() {
        int rate = 8000;
        int samples = rate * 3 / 10;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }
}
