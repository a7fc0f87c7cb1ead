import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Jobs 2 to 5, 10 and 11: pages loaded through the proxy stand-in. */
public class BrowsingTest {
    Emulator emulator;

    static {
        Emulator.pages.put("/layout.html", "<html><head><title>Layout Page</title></head><body>"
                + "<h1>Big Heading</h1><p>Plain words and <b>strong</b> and <i>slanted</i> and"
                + " <a href=\"other.html\">a link</a> then enough further words to need wrapping on a phone.</p>"
                + "<ul><li>apple</li><li>pear</li></ul><ol><li>first</li><li>second</li></ol>"
                + "<pre>code line one\ncode line two</pre></body></html>");
        String filler = "<p>filler words on a line</p>".repeat(30);
        Emulator.pages.put("/nav/page.html", "<html><body><p><a href=\"other.html\">first link</a></p>"
                + "<p><a href=\"#end\">to the end</a></p><p><a href=\"other.html#part\">other part</a></p>"
                + filler + "<p><a name=\"end\">the end</a></p>" + filler + "</body></html>");
        Emulator.pages.put("/nav/other.html", "<html><body><p>Other page top</p>" + filler
                + "<p><a name=\"part\">part two</a></p>" + filler + "</body></html>");
        Emulator.pages.put("/wv-1.7/", "<html><body><p>About WebViewer here</p></body></html>");
    }

    @After
    public void exit() throws Exception {
        emulator.exit();
    }

    static Font font(Object item) {
        return (Font) Emulator.get(item, "font");
    }

    @Test
    public void openUrlLaysOutThePage() throws Exception {
        emulator = Emulator.start();
        emulator.command("URL");
        TextBox box = (TextBox) emulator.current();
        assertEquals("Enter URL", box.getTitle());
        assertEquals("http://", box.getString());
        box.setString(Emulator.site("/layout.html"));
        emulator.command("OK");
        emulator.waitLoaded();
        String text = emulator.text();
        assertTrue(text, text.contains("Big Heading") && text.contains("* apple") && text.contains("2. second"));
        assertTrue(font(emulator.item("Heading")).isBold() && font(emulator.item("strong")).isBold());
        assertTrue(font(emulator.item("slanted")).isItalic() && font(emulator.item("a link")).isUnderlined());
        assertTrue(Emulator.integer(emulator.item("code line two"), "y") > Emulator.integer(emulator.item("code line one"), "y"));
        for (Object item : emulator.lines()) {
            assertTrue((int) Emulator.call(item, "getWidth") + Emulator.integer(item, "x") <= emulator.canvas().getWidth());
        }
        assertEquals("Layout Page", Emulator.call(emulator.canvas(), "getPageTitle"));

        emulator.command("URL");
        assertEquals(Emulator.site("/layout.html"), ((TextBox) emulator.current()).getString());
        emulator.command("Clear");
        assertEquals("http://", ((TextBox) emulator.current()).getString());
        emulator.command("Cancel");
        assertEquals(emulator.canvas(), emulator.current());

        emulator.command("URL");
        ((TextBox) emulator.current()).setString(Emulator.site("/slow"));
        emulator.command("OK");
        Emulator.waitFor(() -> emulator.commands().contains("Stop"), 5000);
        assertNotEquals("Done loading", Emulator.get(emulator.canvas(), "statusMessage"));
        emulator.command("Stop");
        assertFalse(emulator.commands().contains("Stop"));
        Thread.sleep(3500);
        assertEquals("", emulator.text());
    }

    @Test
    public void loadErrorsEndInAnAlert() throws Exception {
        emulator = Emulator.start(false, "http://127.0.0.1:" + Emulator.freePort() + "/Web");
        emulator.open(Emulator.site("/layout.html"));
        Alert alert = (Alert) emulator.current();
        assertEquals("Error", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().toLowerCase().contains("refused"));
        emulator.exit();

        Emulator.pages.put("/data.bin", "type:application/octet-stream\n\u0001\u0002");
        emulator = Emulator.start();
        emulator.open(Emulator.site("/data.bin"));
        assertEquals("Unexpected server response", ((Alert) emulator.current()).getString());
        emulator.command("OK");
        emulator.open(Emulator.site("/layout.html"));
        assertTrue(emulator.text().contains("Big Heading"));
    }

    int scrollY() {
        return Emulator.integer(emulator.canvas(), "scrollY");
    }

    int anchor(String name) {
        return (Integer) ((java.util.Hashtable<?, ?>) Emulator.get(emulator.canvas(), "anchorMap")).get(name);
    }

    @Test
    public void keysPointerAndAnchorsMoveAroundThePage() throws Exception {
        emulator = Emulator.start();
        emulator.open(Emulator.site("/nav/page.html"));
        emulator.key(Canvas.DOWN);
        assertEquals(1, Emulator.integer(emulator.canvas(), "currentBlock"));
        emulator.key(Canvas.UP);
        assertEquals(0, Emulator.integer(emulator.canvas(), "currentBlock"));
        emulator.key(Canvas.RIGHT);
        int page = scrollY();
        assertEquals(Emulator.integer(emulator.canvas(), "visibleHeight") - Emulator.font(emulator.canvas()).getHeight(), page);
        emulator.key(Canvas.GAME_D);
        assertEquals(page + 1, scrollY());
        emulator.key(Canvas.GAME_A);
        emulator.key(Canvas.LEFT);
        assertEquals(0, scrollY());
        emulator.pointer(150, 200, false);
        emulator.pointer(150, 240, true);
        assertEquals(40, scrollY());
        emulator.pointer(150, 200, true);

        Object link = emulator.item("first link");
        emulator.pointer(Emulator.integer(link, "x") + 2, Emulator.integer(link, "y") + 2, false);
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("Other page top"));
        assertTrue(Emulator.siteLog.contains("GET /nav/other.html"));

        emulator.open(Emulator.site("/nav/page.html"));
        int requests = Emulator.stubLog.size();
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.FIRE);
        assertEquals(anchor("end"), scrollY());
        assertTrue(scrollY() > 0);
        assertEquals(requests, Emulator.stubLog.size());

        emulator.open(Emulator.site("/nav/page.html"));
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.FIRE);
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("part two"));
        assertEquals(anchor("part"), scrollY());
    }

    @Test
    public void backGoesThroughTenPagesAndReloadSkipsHistoryAndCache() throws Exception {
        emulator = Emulator.start();
        emulator.open(Emulator.site("/hist/1.html"));
        assertFalse(emulator.commands().contains("Back"));
        for (int i = 2; i <= 12; i++) {
            emulator.open(Emulator.site("/hist/" + i + ".html"));
        }
        for (int i = 11; i >= 2; i--) {
            emulator.command("Back");
            emulator.waitLoaded();
            assertTrue(emulator.text().contains("History page " + i + " "));
        }
        assertFalse(emulator.commands().contains("Back"));

        emulator.open(Emulator.site("/echo"));
        assertTrue(emulator.text().contains("Cache-Control: null"));
        emulator.command("Reload");
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("Cache-Control: no-cache"));
        emulator.command("Back");
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("History page 2 "));
    }

    @Test
    public void guideSendsGameKeyNamesAndAboutOpens() throws Exception {
        emulator = Emulator.start();
        emulator.command("User's Guide");
        emulator.waitLoaded();
        Canvas canvas = emulator.canvas();
        String text = emulator.text();
        assertTrue(text, text.contains("A=" + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_A)) + " ")
                && text.contains("D=" + canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_D)) + " "));
        emulator.command("About");
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("About WebViewer here"));
    }

    static String logged(int line, String key) {
        String entry = Emulator.stubLog.get(line);
        java.util.regex.Matcher value = java.util.regex.Pattern.compile(key + "=(\\w+)").matcher(entry);
        assertTrue(entry, value.find());
        return value.group(1);
    }

    @Test
    public void sessionClientAndSecureIdsAreKept() throws Exception {
        emulator = Emulator.start();
        emulator.open(Emulator.site("/echo"));
        int first = Emulator.stubLog.size() - 1;
        emulator.open(Emulator.site("/echo"));
        int second = Emulator.stubLog.size() - 1;
        assertTrue(emulator.text().contains("Cookie: visits="));
        assertEquals(logged(first, "session"), logged(second, "session"));
        String client = logged(first, "client");
        assertEquals(client, logged(second, "client"));
        emulator.exit();

        emulator = Emulator.start(true, null);
        emulator.open("https://localhost:" + Emulator.httpsSitePort + "/echo");
        first = Emulator.stubLog.size() - 1;
        assertTrue(emulator.text().contains("method=GET"));
        emulator.open("https://localhost:" + Emulator.httpsSitePort + "/echo");
        second = Emulator.stubLog.size() - 1;
        assertTrue(Emulator.stubLog.get(first).startsWith("https "));
        assertEquals(client, logged(first, "client"));
        assertEquals(logged(first, "sid"), logged(second, "sid"));
    }
}
