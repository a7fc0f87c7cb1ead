/*
 * Runs an HTTP and an HTTPS test site and a proxy stub child process once per JVM, writes a JAD
 * that points the MIDlet at the stub, and launches the MIDlet in headless MicroEmulator. Tests
 * then drive it as a user would, sending commands, key presses and pointer events through
 * DisplayAccess, and read its private fields through get, integer and call. The site answers from
 * pages, which test classes fill in their static blocks, draws PNGs from image paths, and echoes
 * requests at /echo. siteLog records each request the site got and stubLog each line the stub
 * printed. A test calls start, then open, command, key or pointer, then waitLoaded before reading
 * text or items, and finally exit.
 */
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real WebViewer MIDlet in MicroEmulator inside the test JVM, with
 * the proxy stand-in from stubs/ running beside it and a site served here.
 * The MIDlet's own classes come from the emulator's class loader, so they are
 * reached through reflection; lcdui classes are shared.
 */
class Emulator {
    /**
     * start deletes the .microemulator folder under this directory, where the file record stores
     * live, unless told to keep them.
     */
    static final File HOME = new File(System.getProperty("user.home"));
    /**
     * One generated key for localhost serves both the HTTPS site and the stub, and this JVM and
     * the stub both use it as their trust store.
     */
    static final File KEYSTORE = new File("target/test-keystore.p12");
    /**
     * Server threads append while tests read, hence the synchronized list.
     */
    static final List<String> siteLog = Collections.synchronizedList(new ArrayList<>());
    /**
     * One entry per output line of the stub; tests index into it to read the ids it logged for a
     * request.
     */
    static final List<String> stubLog = Collections.synchronizedList(new ArrayList<>());
    /**
     * Concurrent because test classes add pages while server threads look them up.
     */
    static final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Set by startServers; they are 0 until it has run.
     */
    static int sitePort, httpsSitePort, stubPort, stubHttpsPort;
    /**
     * Also marks that startServers has already run.
     */
    private static Process stub;

    static {
        // Each history page holds History page i and nothing more, so tests can match the number
        // followed by a space; that keeps page 1 from matching page 12.
        for (int i = 1; i <= 12; i++) {
            pages.put("/hist/" + i + ".html", "<html><body><p>History page " + i + "</p></body></html>");
        }
    }

    /** Starts the site and the stand-in once for the whole run. */
    static synchronized void startServers() throws Exception {
        // Together with synchronized, this makes repeated calls from every start return at once.
        if (stub != null) {
            return;
        }
        // The key is generated only when the file is missing and is then reused across runs.
        if (!KEYSTORE.exists()) {
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "proxy", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        }
        // HTTPS connections made in this JVM, the MIDlet's included, then trust the generated
        // localhost certificate.
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 lets the system pick a free port, read back just below.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        site.createContext("/", Emulator::serve);
        site.start();
        sitePort = site.getAddress().getPort();
        com.sun.net.httpserver.HttpsServer secureSite =
                com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        // The TLS context gets key managers from the keystore and no trust managers of its own.
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(new java.io.FileInputStream(KEYSTORE), "changeit".toCharArray());
        javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "changeit".toCharArray());
        ssl.init(factory.getKeyManagers(), null, null);
        secureSite.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
        secureSite.createContext("/", Emulator::serve);
        secureSite.start();
        httpsSitePort = secureSite.getAddress().getPort();
        stubPort = freePort();
        stubHttpsPort = freePort();
        // examplesoft.example (About, User's Guide) is served by the site: it is the stand-in's http proxy
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + sitePort, "-Dhttp.nonProxyHosts=",
                "-Djavax.net.ssl.trustStore=" + KEYSTORE.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=changeit",
                "stubs/ProxyStub.java", "" + stubPort, "" + stubHttpsPort, KEYSTORE.getPath(), "changeit")
                .redirectErrorStream(true).start();
        // Kills the stub when the test JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Copies the stub's output to the console and into stubLog line by line, until the stream
        // closes.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    System.out.println("stub: " + line);
                    stubLog.add(line);
                }
            } catch (IOException ignore) {
            }
        });
        // As a daemon thread it cannot keep the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The stub prints a line containing listening once it is ready; the minute allows for the
        // launcher compiling the source file first.
        waitFor(() -> stubLog.stream().anyMatch(l -> l.contains("listening")), 60000);
    }

    /**
     * Opens and closes a socket on a system-chosen port, returning that port number.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * inheritIO shows keytool's output, and a nonzero exit status fails the run.
     */
    static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            fail("failed: " + String.join(" ", command));
        }
    }

    /** The site: fixed pages, PNG images named /img/W-H-RRGGBB.png, and /echo, which lists what it got. */
    static void serve(HttpExchange exchange) throws IOException {
        // Each request is logged as method, path and raw query before it is answered, which tests
        // search for.
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        // The body is read in full first, so it is there for /echo whatever the path.
        byte[] body = exchange.getRequestBody().readAllBytes();
        siteLog.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        byte[] answer;
        String type = "text/html; charset=UTF-8";
        // A three-second delay before answering gives a test time to press Stop.
        if (path.startsWith("/slow")) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignore) {
            }
        }
        if (path.startsWith("/img/")) {
            // For /img/8-2-00FF00.png the substring is 8-2-00FF00, giving width 8, height 2 and
            // colour 0x00FF00 parsed as hex RGB.
            String[] size = path.substring(5, path.length() - 4).split("-");
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(size[2], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            answer = out.toByteArray();
            type = "image/png";
        } else if (path.equals("/echo") || path.endsWith("/guide/")) {
            StringBuilder page = new StringBuilder("<html><head><title>Echo</title></head><body><p>method="
                    + exchange.getRequestMethod() + "</p>");
            // Query and body are joined with an ampersand so both split the same way; empty
            // pieces, as from a missing query, are skipped.
            String fields = (query == null ? "" : query) + "&" + new String(body, StandardCharsets.US_ASCII);
            for (String field : fields.split("&")) {
                if (!field.isEmpty()) {
                    // Escaping ampersands and less-than signs keeps echoed values from being read
                    // as markup.
                    page.append("<p>").append(URLDecoder.decode(field, StandardCharsets.UTF_8)
                            .replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
                }
            }
            for (String header : new String[] {"User-Agent", "Cookie", "Cache-Control"}) {
                page.append("<p>").append(header).append(": ").append(exchange.getRequestHeaders().getFirst(header))
                        .append("</p>");
            }
            // The cookie value is the count of logged requests, so it differs on each response.
            exchange.getResponseHeaders().add("Set-Cookie", "visits=" + (siteLog.size()) + "; Path=/");
            answer = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        } else if (pages.containsKey(path)) {
            String page = pages.get(path);
            // A first line of the form type:... sets the content type, and the rest of the text is
            // the body.
            if (page.startsWith("type:")) {
                type = page.substring(5, page.indexOf('\n'));
                page = page.substring(page.indexOf('\n') + 1);
            }
            answer = page.getBytes(StandardCharsets.UTF_8);
        } else {
            // Unknown paths get a 404 with a short page and return early.
            answer = "<html><body>not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Builds a plain HTTP URL on the loopback site port; it is valid only after startServers.
     */
    static String site(String path) {
        return "http://127.0.0.1:" + sitePort + path;
    }

    // ---------------------------------------------------------------- the MIDlet

    MIDlet midlet;

    /** Starts WebViewer with the proxy properties pointing at the stand-in (or at server). */
    static Emulator start(boolean keepRecordStores, String server) throws Exception {
        // Servers come first because the JAD needs the stub's ports.
        startServers();
        if (!keepRecordStores) {
            deleteTree(new File(HOME, ".microemulator"));
        }
        // The JAD's name carries the stub port.
        File jad = new File("target/test-" + stubPort + ".jad");
        // The server URL points at the stub unless a test passes another; the secure server always
        // points at the stub's HTTPS port.
        Files.write(jad.toPath(), ("MIDlet-Name: WebViewer\nMIDlet-Vendor: Examplesoft\nMIDlet-Version: 1.7\n"
                + "MIDlet-1: WebViewer, /r.png, WebViewer\n"
                + "WebViewer-Server: " + (server != null ? server : "http://127.0.0.1:" + stubPort + "/Web") + "\n"
                + "WebViewer-Secure-Server: https://localhost:" + stubHttpsPort + "/Web\n").getBytes());
        // The MIDlet from an earlier start is remembered so the wait below waits for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad.getPath(), "WebViewer"});
        Emulator emulator = new Emulator();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("WebViewer"), 20000);
        emulator.midlet = MIDletBridge.getCurrentMIDlet();
        // Returns only once the MIDlet has shown its first screen.
        waitFor(() -> emulator.current() != null, 10000);
        return emulator;
    }

    static Emulator start() throws Exception {
        return start(false, null);
    }

    /**
     * Deletes depth first, since a directory must be empty first; failures to delete are ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Polls every 50 ms and fails with timed out after the deadline; a condition that already
     * holds returns at once.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Display display() {
        return Display.getDisplay(midlet);
    }

    /**
     * The page canvas is the MIDlet's browser field.
     */
    Canvas canvas() {
        return (Canvas) get(midlet, "browser");
    }

    /** The labels of the commands on the current screen. */
    List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Command command : commandList(current())) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    @SuppressWarnings("unchecked")
    static List<Command> commandList(Displayable displayable) {
        try {
            // getCommands is reached through reflection with access forced; the result is copied
            // into a new list, so callers get a snapshot.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return new ArrayList<>((Vector<Command>) method.invoke(displayable));
        } catch (Exception e) {
            // Any reflection failure becomes an assertion error that fails the test.
            throw new AssertionError(e);
        }
    }

    /** Chooses the command with this label on the current screen, as a user does from the menu. */
    void command(String label) {
        command(label, current());
    }

    /** Chooses the command with this label on this screen, which sends it. */
    void command(String label, Displayable screen) {
        // Only the first command with the label is sent; when none matches, the failure lists the
        // labels that were there.
        for (Command command : commandList(screen)) {
            if (command.getLabel().equals(label)) {
                access().commandAction(command, screen);
                try {
                    Thread.sleep(300); // the display changes screens asynchronously
                } catch (InterruptedException ignore) {
                }
                return;
            }
        }
        fail("no command " + label + " on " + screen + ": "
                + commandList(screen).stream().map(Command::getLabel).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Maps the game action to this canvas's key code, then presses and releases it, with a pause
     * for the MIDlet to react.
     */
    void key(int gameAction) throws InterruptedException {
        int code = canvas().getKeyCode(gameAction);
        access().keyPressed(code);
        access().keyReleased(code);
        Thread.sleep(100);
    }

    /** Presses the pointer at (x, y) on the screen, or drags it there when drag is true. */
    void pointer(int x, int y, boolean drag) throws InterruptedException {
        if (drag) {
            access().pointerDragged(x, y);
        } else {
            access().pointerPressed(x, y);
        }
        Thread.sleep(300);
    }

    /** Opens a URL through the URL box and waits for the page. */
    void open(String url) throws Exception {
        // Uses the same URL command and box a user would, so Back and history see an ordinary
        // load.
        command("URL");
        ((javax.microedition.lcdui.TextBox) current()).setString(url);
        command("OK");
        waitLoaded();
    }

    /** Waits until the current load has ended. */
    void waitLoaded() throws Exception {
        // the load has ended when the loader has also taken the Stop command away
        waitFor(() -> "Done loading".equals(get(canvas(), "statusMessage"))
                && commandList(canvas()).stream().noneMatch(c -> c.getLabel().equals("Stop")), 20000);
        // A short extra pause after the wait.
        Thread.sleep(200);
    }

    /** The laid-out blocks of the page. */
    Vector<?> lines() {
        return (Vector<?>) get(canvas(), "lines");
    }

    /** The text of the page as laid out, items joined by spaces. */
    String text() {
        StringBuilder text = new StringBuilder();
        for (Object item : lines()) {
            // Classes are compared by name; only TextItem entries count, each followed by a space.
            if (item.getClass().getName().equals("TextItem")) {
                text.append(get(item, "text")).append(' ');
            }
        }
        return text.toString();
    }

    /** The laid-out item whose text contains this. */
    Object item(String contains) {
        // Returns the first matching text item in layout order.
        for (Object item : lines()) {
            if (item.getClass().getName().equals("TextItem") && ((String) get(item, "text")).contains(contains)) {
                return item;
            }
        }
        fail("no item " + contains + " in " + text());
        // Never reached, since fail throws; it is there for the compiler.
        return null;
    }

    /** The drawables (links and controls), in page order. */
    Vector<?> controls() {
        // The canvas's blocks field.
        return (Vector<?>) get(canvas(), "blocks");
    }

    /**
     * Walks up from the object's class to find a field with this name, at any access level.
     */
    static Object get(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static javax.microedition.lcdui.Font font(Object object) {
        return (javax.microedition.lcdui.Font) get(object, "font");
    }

    /**
     * Unboxes, so a field that is not an Integer throws ClassCastException.
     */
    static int integer(Object object, String name) {
        return (Integer) get(object, name);
    }

    /**
     * Looks only at methods declared on the object's own class, not superclasses, and calls the
     * first one matching name and argument count.
     */
    static Object call(Object object, String name, Object... arguments) {
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(object, arguments);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Ends the MIDlet with its Exit command, if it is still running. */
    void exit() throws Exception {
        // Nothing happens when this MIDlet has already ended, as after an exit earlier in a test.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            Displayable screen = Display.getDisplay(midlet).getCurrent();
            // Exit is chosen from the canvas, so the canvas is made current first if another
            // screen is up.
            if (screen != canvas() && canvas() != null) {
                Display.getDisplay(midlet).setCurrent(canvas());
                waitFor(() -> current() == canvas(), 5000);
            }
            command("Exit");
            // Waits until the emulator no longer runs this MIDlet.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        }
    }
}
