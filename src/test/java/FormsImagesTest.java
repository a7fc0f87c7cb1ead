/*
 * Drives a started emulator through two form pages and one image page, tapping controls by index,
 * editing the screens that open, issuing commands by label and checking the page text that /echo
 * sends back. The pages are put into Emulator.pages once, when the class loads; each test starts
 * its own emulator and exit() ends it after the test. The indexes passed to tap count the visible
 * controls in page order, so hidden inputs are skipped but reset, button and image inputs are
 * counted: in /form.html, control 8 is the Send submit and control 13 is the second form's submit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** Jobs 6 and 7: forms and images through the proxy stand-in. */
public class FormsImagesTest {
    /**
     * Set by each test so that exit() can end the same emulator after it.
     */
    Emulator emulator;

    static {
        // The first form posts and holds one field of each kind: the checkbox starts unchecked,
        // red is the checked radio, size preselects large and token is hidden. The second form
        // names no method, so its submit shows the GET path.
        Emulator.pages.put("/form.html", "<html><body><form action=\"/echo\" method=\"post\">"
                + "<input type=\"text\" name=\"user\" value=\"bob\"><input type=\"password\" name=\"pw\" value=\"secret\">"
                + "<textarea name=\"note\">hello note</textarea><input type=\"checkbox\" name=\"agree\" value=\"yes\">"
                + "<input type=\"radio\" name=\"color\" value=\"red\" checked><input type=\"radio\" name=\"color\" value=\"blue\">"
                + "<select name=\"size\"><option>small</option><option value=\"L\" selected>large</option></select>"
                + "<select name=\"extras\" multiple><option>ham</option><option>egg</option><option>jam</option></select>"
                + "<input type=\"hidden\" name=\"token\" value=\"t1\"><input type=\"submit\" name=\"go\" value=\"Send\">"
                + "<input type=\"reset\"><button type=\"submit\" name=\"btn\" value=\"pressed\">Push</button>"
                + "<input type=\"image\" name=\"pic\" src=\"/img/40-20-00ff00.png\" width=\"40\" height=\"20\"></form>"
                + "<form action=\"/echo\"><input type=\"text\" name=\"q\" value=\"query\"><input type=\"submit\"></form>"
                + "</body></html>");
        // An image input with no size and alt text "Go" placed after the text "Tap", and a
        // textarea left open up to the end of the form.
        Emulator.pages.put("/alt.html", "<html><body><form action=\"/echo\">Tap <input type=\"image\" name=\"pic\" alt=\"Go\""
                + " src=\"/none.png\">after<textarea name=\"t\"></form></body></html>");
        Emulator.pages.put("/images.html", "<html><body><p><img src=\"/img/500-100-888888.png\" width=\"500\" height=\"100\"></p>"
                + "<p><a href=\"/hist/1.html\"><img src=\"/img/30-20-ff0000.png\" width=\"30\" height=\"20\"></a></p>"
                + "<p><a href=\"/echo\"><img src=\"/img/50-40-0000ff.png\" width=\"50\" height=\"40\" ismap></a></p>"
                + "<map name=\"m\"><area shape=\"rect\" coords=\"0,0,20,20\" href=\"/hist/2.html\">"
                + "<area shape=\"circle\" coords=\"40,10,8\" href=\"/hist/3.html\"><area shape=\"default\" href=\"/hist/5.html\"></map>"
                + "<p><img src=\"/img/60-40-00ff00.png\" usemap=\"#m\"></p></body></html>");
    }

    @After
    public void exit() throws Exception {
        emulator.exit();
    }

    /** Taps a control of the page at (dx, dy) inside its first block, or at its middle. */
    void tap(int control, int dx, int dy) throws Exception {
        // A control's getIndex selects its first layout block in lines(), so the tap lands inside
        // that block.
        Object block = emulator.lines().get((Integer) Emulator.call(emulator.controls().get(control), "getIndex"));
        // A negative dx centres the tap and replaces dy as well: a block 40 wide and 20 high is
        // tapped at (20, 10) from its corner.
        if (dx < 0) {
            dx = (Integer) Emulator.call(block, "getWidth") / 2;
            dy = (Integer) Emulator.call(block, "getHeight") / 2;
        }
        // Block y is in page coordinates, and subtracting scrollY turns it into screen
        // coordinates: a block at y 300, with scrollY 250 and dy 7, is tapped at screen y 57.
        int scrollY = Emulator.integer(emulator.canvas(), "scrollY");
        emulator.pointer(Emulator.integer(block, "x") + dx, Emulator.integer(block, "y") - scrollY + dy, false);
    }

    void tap(int control) throws Exception {
        tap(control, -1, -1);
    }

    String value(int control) {
        // Reads the control's current value through its valueSource, so a reset can be checked
        // without opening the editor.
        Object option = Emulator.get(emulator.controls().get(control), "valueSource");
        return (String) Emulator.call(option, "getValue");
    }

    @Test
    public void formFieldsAreEditedSubmittedAndReset() throws Exception {
        emulator = Emulator.start();
        emulator.open(Emulator.site("/form.html"));
        // OK keeps "alice" in the user field; the Cancel that follows drops "changed", which is
        // why pw=secret is still posted.
        tap(0);
        assertEquals("bob", ((TextBox) emulator.current()).getString());
        ((TextBox) emulator.current()).setString("alice");
        emulator.command("OK");
        tap(1);
        ((TextBox) emulator.current()).setString("changed");
        emulator.command("Cancel");
        assertEquals(TextField.PASSWORD, Emulator.integer(emulator.lines().get(1), "echoMode"));
        // This checks the checkbox so that agree=yes is sent, and picking blue must clear red.
        tap(3);
        tap(5);
        tap(6);
        // The size list opens on large, index 1. Choosing small sends its label, because that
        // option has no value.
        List size = (List) emulator.current();
        assertEquals(1, size.getSelectedIndex());
        size.setSelectedIndex(0, true);
        emulator.command("OK");
        tap(7);
        ((List) emulator.current()).setSelectedFlags(new boolean[] {true, false, true});
        emulator.command("OK");
        tap(8);
        emulator.waitLoaded();
        // The leading space lets even the first field match the " name=value " pattern that the
        // checks require.
        String text = " " + emulator.text();
        for (String field : new String[] {"method=POST", "user=alice", "pw=secret", "note=hello note", "agree=yes",
                "color=blue", "size=small", "extras=ham", "extras=jam", "token=t1", "go=Send"}) {
            assertTrue(field + " in " + text, text.contains(" " + field + " "));
        }
        // An unchecked radio, an unpressed button and an image input that was not tapped must all
        // be left out.
        assertFalse(text, text.contains("color=red") || text.contains("btn=") || text.contains("pic.x"));

        emulator.command("Back");
        emulator.waitLoaded();
        tap(0);
        ((TextBox) emulator.current()).setString("zed");
        emulator.command("OK");
        tap(3);
        // Reset must restore the typed user field to bob and leave the checkbox unchecked.
        tap(9);
        assertEquals("bob", value(0));
        assertFalse((Boolean) Emulator.call(Emulator.get(emulator.controls().get(3), "owner"), "isChecked"));

        tap(10);
        emulator.waitLoaded();
        // Only the submitter that was pressed is sent: btn=pressed, and no go= pair.
        assertTrue(emulator.text(), emulator.text().contains(" btn=pressed ") && !emulator.text().contains("go="));
        emulator.command("Back");
        emulator.waitLoaded();
        // Tapping the image input 5 and 7 pixels into its block submits those offsets as pic.x and
        // pic.y.
        tap(11, 5, 7);
        emulator.waitLoaded();
        assertTrue(emulator.text(), emulator.text().contains(" pic.x=5 pic.y=7 "));
        emulator.command("Back");
        emulator.waitLoaded();
        tap(13);
        emulator.waitLoaded();
        // The form with no method submits by GET and sends only its own field, q.
        assertTrue(emulator.text(), emulator.text().contains("method=GET q=query"));

        // An image input shown as its alt text after other text on its line, and a textarea the
        // page never closes.
        emulator.open(Emulator.site("/alt.html"));
        Object alt = emulator.lines().get(1);
        // The block after the alt text starts one pixel past the alt text's right edge, on the
        // same line.
        assertEquals(Emulator.integer(alt, "x") + (Integer) Emulator.call(alt, "getWidth") + 1,
                Emulator.integer(emulator.lines().get(2), "x"));
        tap(1);
        // The textarea has no content, so its editor opens empty.
        assertEquals("", ((TextBox) emulator.current()).getString());
        emulator.command("Cancel");
        tap(0, 2, 3);
        emulator.waitLoaded();
        // Tapping the alt text at (2, 3) submits the click point and the empty textarea as t=, so
        // the textarea that was never closed still belongs to the form.
        assertTrue(emulator.text(), emulator.text().contains(" pic.x=2 pic.y=3 t= "));
    }

    @Test
    public void imagesShowLinkMapAndOpenFullSize() throws Exception {
        emulator = Emulator.start();
        emulator.open(Emulator.site("/images.html"));
        // Waits up to 10000 until the canvas holds four images, one for each img element on the
        // page.
        Emulator.waitFor(() -> ((Hashtable<?, ?>) Emulator.get(emulator.canvas(), "images")).size() == 4, 10000);
        Hashtable<?, ?> images = (Hashtable<?, ?>) Emulator.get(emulator.canvas(), "images");
        Object wide = emulator.lines().get(0);
        assertTrue(images.get(Emulator.get(wide, "key")) instanceof Image);
        // The 500x100 image is narrowed to the canvas width and keeps its ratio: on a 240-wide
        // canvas it is 240 by 100*240/500 = 48.
        assertEquals(emulator.canvas().getWidth(), Emulator.call(wide, "getWidth"));
        assertEquals(100 * emulator.canvas().getWidth() / 500, Emulator.call(wide, "getHeight"));
        assertEquals("/img/60-40-00ff00.png#60,40", Emulator.get(emulator.lines().get(3), "key"));

        tap(0);
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("History page 1 "));
        emulator.command("Back");
        emulator.waitLoaded();
        // An ismap image appends the tap offset to its link as "?7,9".
        tap(1, 7, 9);
        emulator.waitLoaded();
        assertTrue(Emulator.siteLog.toString(), Emulator.siteLog.contains("GET /echo?7,9"));
        emulator.command("Back");
        emulator.waitLoaded();
        // The point (40, 12) lies outside the rect 0..20 but within 8 of the circle's centre (40,
        // 10), so page 3 opens.
        tap(2, 40, 12);
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("History page 3 "));
        emulator.command("Back");
        emulator.waitLoaded();
        // Two DOWN presses and FIRE must reach the rect area, the only area that links to page 2.
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.DOWN);
        emulator.key(Canvas.FIRE);
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("History page 2 "));

        emulator.command("Back");
        emulator.waitLoaded();
        emulator.command("Full Image");
        emulator.waitLoaded();
        // The full image is shown at its natural 500 width, not narrowed to the canvas.
        assertEquals(500, Emulator.call(emulator.lines().get(0), "getWidth"));
        emulator.key(Canvas.RIGHT);
        // One RIGHT press scrolls by the canvas width less 8: 232 on a 240-wide canvas.
        assertEquals(emulator.canvas().getWidth() - 8, Emulator.integer(emulator.canvas(), "scrollX"));

        emulator.command("Settings");
        ((List) emulator.current()).setSelectedIndex(0, false);
        emulator.command("OK");
        // The log is cleared so that it records only the requests made by the next open.
        Emulator.siteLog.clear();
        emulator.open(Emulator.site("/images.html"));
        assertEquals("[GET /images.html]", Emulator.siteLog.toString());
        for (Object item : emulator.lines()) {
            assertFalse(item.getClass().getName().equals("ImageCell"));
        }
    }
}
