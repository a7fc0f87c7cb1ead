/*
 * Stand-in for WebViewer's proxy server, which cannot be had: it takes the
 * browser's XML requests, fetches the pages over HTTP from wherever they are,
 * and answers in the forms that PageLoader reads (a simplified page as
 * text/xml, multipart/related with the page's images, or one PNG image).
 * It uses only the JDK.
 *
 *   java stubs/ProxyStub.java <port> [<https-port> <keystore.p12> <password>]
 *
 * Listens on 127.0.0.1; https only when given a PKCS12 keystore. Prints one
 * line per request: listener, client id, session ids and the address fetched.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProxyStub {

    /** What one JSESSIONID keeps: the last page and the sites' cookies. */
    static class Session {
        volatile String lastPage;
        final Map<String, Map<String, String>> cookies = new HashMap<>(); // host -> name -> value
    }

    /** A fetched resource. */
    record Fetched(String address, String type, byte[] body) {}

    /** An image the client lays out: its key parts, the size it is drawn at, and the image if fetched already. */
    record Sized(String src, int width, int height, int drawWidth, int drawHeight, BufferedImage picture) {
        String key() { return src + '#' + width + ',' + height; }
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    static final Pattern ATTRIBUTE = Pattern.compile(
            "([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+)))?");
    static final Pattern TOKEN = Pattern.compile("<[^>]*>|[^<]+|<");
    static final Pattern TAG_NAME = Pattern.compile("^</?([a-zA-Z][a-zA-Z0-9]*)");
    static final Pattern MAP = Pattern.compile("(?is)<map\\b[^>]*>.*?</map\\s*>");

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        http.createContext("/", exchange -> handle(exchange, false));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (args.length >= 4) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", exchange -> handle(exchange, true));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        System.out.println("proxy stub listening on 127.0.0.1:" + args[0] + (args.length >= 4 ? " and " + args[1] + " (https)" : ""));
    }

    static String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ROOT);
    }

    static void handle(HttpExchange exchange, boolean secure) throws IOException {
        try (exchange) {
            Headers in = exchange.getRequestHeaders();
            Headers out = exchange.getResponseHeaders();
            String sessionId = cookieValue(in.getFirst("Cookie"), "JSESSIONID");
            if (sessionId == null) {
                sessionId = newId();
                out.add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
            }
            Session session = sessions.computeIfAbsent(sessionId, id -> new Session());
            String clientId = in.getFirst("X-RW-ClientID");
            if (clientId == null) {
                clientId = newId();
                out.set("X-RW-ClientID", clientId);
            }
            String secureId = in.getFirst("X-RW-SID");
            if (secure && secureId == null) {
                secureId = newId();
                out.set("X-RW-SID", secureId);
            }

            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            Element uri = first(request, "uri");
            Element display = first(request, "display");
            String u = uri.getTextContent().trim();
            String ref = uri.hasAttribute("ref") ? uri.getAttribute("ref") : null;
            boolean fullsize = u.startsWith("fullsize:");
            if (fullsize) {
                u = u.substring(9);
                if (ref == null) {
                    ref = session.lastPage;
                }
            }
            String address = resolve(ref, u);
            boolean images = "true".equals(display.getAttribute("images"));
            boolean cookies = "1".equals(display.getAttribute("cookies"));
            boolean color = !"false".equals(display.getAttribute("isColor"));
            int colors = intAttribute(display, "numColors", 1 << 24);
            int viewWidth = intAttribute(display, "width", 240);
            System.out.println((secure ? "https" : "http") + " client=" + clientId + " session=" + sessionId
                    + (secure ? " sid=" + secureId : "") + (fullsize ? " fullsize " : " ") + address);

            Fetched page;
            try {
                page = fetch(session, address, first(request, "f"), in.getFirst("User-Agent"),
                        in.getFirst("Accept-Language"), cookies, "1".equals(uri.getAttribute("noCache")));
            } catch (IOException e) {
                String reason = e.getClass().getSimpleName() + ": " + e.getMessage();
                page = new Fetched(address, "text/html", ("<html><head><title>Cannot load page</title></head><body>"
                        + "<h2>Cannot load page</h2><p>" + escape(address) + "</p><p>" + escape(reason)
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            if (!fullsize) {
                session.lastPage = page.address();
            }
            String type = page.type() == null ? "text/html" : page.type().toLowerCase(Locale.ROOT);
            BufferedImage image = type.startsWith("image/") || fullsize
                    ? ImageIO.read(new ByteArrayInputStream(page.body())) : null;
            if (image != null) {
                out.set("Content-Location", (fullsize ? "fullsize:" : "") + page.address());
                send(exchange, "image/png", png(reduce(image, color, colors)));
            } else if (type.startsWith("text/") || type.startsWith("application/xhtml")) {
                out.set("Content-Location", page.address());
                List<Sized> sized = new ArrayList<>();
                byte[] xml = simplify(decode(page.body(), type), session, page.address(), images, viewWidth, sized)
                        .getBytes(StandardCharsets.US_ASCII);
                if (sized.isEmpty()) {
                    send(exchange, "text/xml", xml);
                } else {
                    send(exchange, "multipart/related; boundary=part", multipart(session, page.address(), xml, sized, color, colors));
                }
            } else {
                // neither a page nor an image the stand-in can read: passed on as it came
                out.set("Content-Location", page.address());
                send(exchange, page.type(), page.body());
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(400, message.length);
            exchange.getResponseBody().write(message);
        }
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    static Element first(Document document, String name) {
        NodeList list = document.getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    static int intAttribute(Element element, String name, int fallback) {
        try {
            return Integer.parseInt(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String cookieValue(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Resolves u against base; an address with neither a scheme nor a base is taken as http. */
    static String resolve(String base, String u) throws IOException {
        if (u.matches("(?i)[a-z][a-z0-9+.-]*:.*")) {
            return u;
        }
        if (base == null) {
            return "http://" + u;
        }
        return new URL(new URL(base), u).toString();
    }

    /** Fetches an address, submitting the form if there is one, following redirects. */
    static Fetched fetch(Session session, String address, Element form, String userAgent, String language,
                         boolean cookies, boolean noCache) throws IOException {
        String method = "GET";
        byte[] body = null;
        if (form != null) {
            if (form.getAttribute("method").equalsIgnoreCase("post")) {
                method = "POST";
            }
            Charset charset = StandardCharsets.UTF_8;
            try {
                String[] names = form.getAttribute("charset").trim().split("[\\s,]+");
                if (!names[0].isEmpty()) {
                    charset = Charset.forName(names[0]);
                }
            } catch (IllegalArgumentException e) {
                // unknown charset: UTF-8
            }
            StringBuilder query = new StringBuilder();
            NodeList fields = form.getElementsByTagName("nv");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                query.append(i > 0 ? "&" : "").append(URLEncoder.encode(field.getAttribute("n"), charset))
                        .append('=').append(URLEncoder.encode(field.getAttribute("v"), charset));
            }
            if (method.equals("POST")) {
                body = query.toString().getBytes(StandardCharsets.US_ASCII);
            } else {
                int end = address.indexOf('?');
                address = (end >= 0 ? address.substring(0, end) : address) + '?' + query;
            }
        }
        for (int redirects = 0; ; redirects++) {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (language != null) {
                connection.setRequestProperty("Accept-Language", language);
            }
            if (noCache) {
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Pragma", "no-cache");
            }
            String host = url.getHost().toLowerCase(Locale.ROOT);
            if (cookies) {
                synchronized (session) {
                    Map<String, String> jar = session.cookies.get(host);
                    if (jar != null && !jar.isEmpty()) {
                        StringBuilder header = new StringBuilder();
                        jar.forEach((name, value) -> header.append(header.length() > 0 ? "; " : "").append(name).append('=').append(value));
                        connection.setRequestProperty("Cookie", header.toString());
                    }
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            List<String> setCookies = new ArrayList<>();
            connection.getHeaderFields().forEach((name, values) -> {
                if ("Set-Cookie".equalsIgnoreCase(name)) {
                    setCookies.addAll(values);
                }
            });
            if (cookies) {
                synchronized (session) {
                    Map<String, String> jar = session.cookies.computeIfAbsent(host, h -> new LinkedHashMap<>());
                    for (String setCookie : setCookies) {
                        String[] pair = setCookie.split(";", 2)[0].split("=", 2);
                        if (pair.length == 2) {
                            jar.put(pair[0].trim(), pair[1].trim());
                        }
                    }
                }
            }
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                address = new URL(url, location).toString();
                if (code != 307 && code != 308) {
                    method = "GET";
                    body = null;
                }
                connection.disconnect();
                continue;
            }
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = stream == null ? new byte[0] : stream.readAllBytes();
            return new Fetched(address, connection.getContentType(), data);
        }
    }

    static String decode(byte[] body, String type) {
        Matcher charset = Pattern.compile("charset=\"?([-\\w.:]+)").matcher(type);
        try {
            return new String(body, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String text) {
        Matcher entity = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|amp|lt|gt|quot|apos);").matcher(text);
        StringBuilder result = new StringBuilder();
        while (entity.find()) {
            String name = entity.group(1);
            String c = switch (name) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                default -> String.valueOf((char) (name.charAt(1) == 'x' || name.charAt(1) == 'X'
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))));
            };
            entity.appendReplacement(result, Matcher.quoteReplacement(c));
        }
        entity.appendTail(result);
        return result.toString();
    }

    static Map<String, String> attributes(String tag) {
        Map<String, String> result = new HashMap<>();
        Matcher name = TAG_NAME.matcher(tag);
        Matcher attribute = ATTRIBUTE.matcher(tag);
        int start = name.find() ? name.end() : 1;
        while (attribute.find(start)) {
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            result.putIfAbsent(attribute.group(1).toLowerCase(Locale.ROOT), value == null ? "" : unescape(value));
            start = attribute.end();
        }
        return result;
    }

    /**
     * Turns a page into the tag soup the client lays out: no scripts, styles
     * or comments, white space folded (line breaks in pre sent as br), each
     * map before the image that uses it, unsized images given their own size,
     * and every character above 127 as a numeric reference. The images the
     * client will lay out are added to sized.
     */
    static String simplify(String html, Session session, String base, boolean images, int viewWidth, List<Sized> sized) {
        html = html.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
        Map<String, String> maps = new HashMap<>();
        Matcher map = MAP.matcher(html);
        while (map.find()) {
            String name = attributes(map.group()).get("name");
            if (name != null) {
                maps.put(name, map.group().replaceAll("\\s+", " "));
            }
        }
        html = map.replaceAll("");
        StringBuilder result = new StringBuilder();
        Matcher token = TOKEN.matcher(html);
        int pre = 0;
        while (token.find()) {
            String text = token.group();
            Matcher name = TAG_NAME.matcher(text);
            if (!name.find()) {
                result.append(pre > 0 ? text.replaceAll("\r\n|\r|\n", "<br>") : text.replaceAll("\\s+", " "));
                continue;
            }
            String tag = name.group(1).toLowerCase(Locale.ROOT);
            boolean end = text.startsWith("</");
            text = text.replaceAll("\\s+", " ");
            if (tag.equals("pre")) {
                pre = Math.max(0, pre + (end ? -1 : 1));
            } else if (!end && (tag.equals("img") || tag.equals("input"))) {
                Map<String, String> attributes = attributes(text);
                String usemap = attributes.get("usemap");
                if (usemap != null && maps.containsKey(usemap.substring(usemap.indexOf('#') + 1))) {
                    result.append(maps.remove(usemap.substring(usemap.indexOf('#') + 1)));
                }
                String src = attributes.get("src");
                if (images && src != null && (tag.equals("img") || "image".equalsIgnoreCase(attributes.get("type")))) {
                    text = sizeImage(text, attributes, session, base, src, viewWidth, sized);
                }
            }
            result.append(text);
        }
        StringBuilder ascii = new StringBuilder(result.length());
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c > 127) {
                ascii.append("&#").append((int) c).append(';');
            } else {
                ascii.append(c);
            }
        }
        return ascii.toString();
    }

    /** Gives an image tag its own size when it has none, and notes the images the client lays out. */
    static String sizeImage(String tag, Map<String, String> attributes, Session session, String base, String src,
                            int viewWidth, List<Sized> sized) {
        String width = attributes.get("width");
        String height = attributes.get("height");
        BufferedImage image = null;
        if (width == null || height == null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(
                        fetch(session, resolve(base, src), null, null, null, false, false).body()));
                if (image == null) {
                    return tag;
                }
                width = String.valueOf(image.getWidth());
                height = String.valueOf(image.getHeight());
                String close = tag.endsWith("/>") ? "/>" : ">";
                tag = tag.substring(0, tag.length() - close.length()).replaceAll("(?i)\\s(width|height)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", "")
                        + " width=\"" + width + "\" height=\"" + height + "\"" + close;
            } catch (IOException e) {
                return tag;
            }
        }
        try {
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            if (w > 0 && h > 0) {
                // the client narrows an image wider than the display to its width
                int drawWidth = Math.min(w, viewWidth);
                int drawHeight = w > viewWidth ? Math.max(1, viewWidth * h / w) : h;
                sized.add(new Sized(src, w, h, drawWidth, drawHeight, image));
            }
        } catch (NumberFormatException e) {
            // not laid out by the client
        }
        return tag;
    }

    static byte[] multipart(Session session, String base, byte[] page, List<Sized> sized, boolean color, int colors)
            throws IOException {
        Map<String, Sized> distinct = new LinkedHashMap<>();
        for (Sized image : sized) {
            distinct.putIfAbsent(image.key(), image);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--part\nContent-Type: text/xml\nContent-Length: " + page.length + "\nX-Images: "
                + distinct.size() + "\n\n").getBytes(StandardCharsets.US_ASCII));
        out.write(page);
        for (Sized image : distinct.values()) {
            byte[] data;
            try {
                BufferedImage picture = image.picture() != null ? image.picture() : ImageIO.read(new ByteArrayInputStream(
                        fetch(session, resolve(base, image.src()), null, null, null, false, false).body()));
                if (picture == null) {
                    continue;
                }
                data = png(reduce(scale(picture, image.drawWidth(), image.drawHeight()), color, colors));
            } catch (IOException e) {
                continue;
            }
            out.write(("\n--part\nContent-Type: image/png\nContent-Location: " + image.key() + "\nContent-Length: "
                    + data.length + "\n\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
        }
        out.write("\n--part--\n".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    static BufferedImage scale(BufferedImage image, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    /** Reduces an image to grey levels, or to at most colors colors when that is 256 or fewer. */
    static BufferedImage reduce(BufferedImage image, boolean color, int colors) {
        if (color && colors > 256) {
            return image;
        }
        int levels = color ? Math.max(2, (int) Math.cbrt(colors + 0.5)) : Math.max(2, Math.min(colors, 256));
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                if (!color) {
                    r = g = b = quantize((r * 299 + g * 587 + b * 114) / 1000, levels);
                } else {
                    r = quantize(r, levels);
                    g = quantize(g, levels);
                    b = quantize(b, levels);
                }
                result.setRGB(x, y, (argb & 0xff000000) | (r << 16) | (g << 8) | b);
            }
        }
        return result;
    }

    static int quantize(int value, int levels) {
        return Math.round(Math.round(value * (levels - 1) / 255f) * 255f / (levels - 1));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
