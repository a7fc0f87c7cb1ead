/*
 * Exercises the MIDlet's bookmark list and settings list through Emulator by choosing commands,
 * ticking List entries and reading screens back. Each test starts with empty record stores,
 * changes and checks the lists, then exits and restarts with the stores kept to confirm the
 * changes were stored. The static block adds a titled page with one image to the pages that
 * Emulator.serve answers. entries and flags read the current List screen, fill submits the
 * two-field bookmark form, and the After hook ends whichever emulator the test left running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 8 and 9: bookmarks and settings, kept in record stores across restarts. */
public class BookmarksSettingsTest {
    /**
     * Reassigned when a test restarts the MIDlet, so the After hook acts on the latest instance.
     */
    Emulator emulator;

    static {
        // The image path carries its own size and colour for Emulator.serve, which draws a 4 by 4
        // PNG from it; the width and height attributes match it.
        Emulator.pages.put("/titled.html", "<html><head><title>Bookmarked Page</title></head><body><p>Titled text</p>"
                + "<p><img src=\"/img/4-4-123456.png\" width=\"4\" height=\"4\"></p></body></html>");
    }

    @After
    public void exit() throws Exception {
        // Runs after a failed assertion too; Emulator.exit does nothing once this MIDlet is no
        // longer current, so an exit earlier in a test does no harm here.
        emulator.exit();
    }

    /**
     * Returns the labels of the current screen in display order; the screen must be a List, or the
     * cast fails.
     */
    java.util.List<String> entries() {
        List list = (List) emulator.current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return Arrays.asList(entries);
    }

    /**
     * Expects the bookmark form with the title in field 0 and the URL in field 1; OK then returns
     * to the bookmark list, which the callers go on to read.
     */
    void fill(String title, String url) throws Exception {
        Form form = (Form) emulator.current();
        ((TextField) form.get(0)).setString(title);
        ((TextField) form.get(1)).setString(url);
        emulator.command("OK");
    }

    @Test
    public void bookmarksAreAddedOpenedEditedDeletedAndKept() throws Exception {
        // A fresh start deletes the stored records, so the bookmark list begins empty.
        emulator = Emulator.start();
        emulator.open(Emulator.site("/titled.html"));
        emulator.command("Add Bookmark");
        // This history page has no title, so its bookmark is listed as Untitled.
        emulator.open(Emulator.site("/hist/1.html"));
        emulator.command("Add Bookmark");
        emulator.command("Bookmarks");
        assertEquals(Arrays.asList("Bookmarked Page", "Untitled"), entries());
        assertTrue(emulator.commands().containsAll(Arrays.asList("Go", "Edit", "New", "Delete", "Back")));
        ((List) emulator.current()).setSelectedIndex(0, true);
        emulator.command("Go");
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("Titled text"));

        emulator.command("Bookmarks");
        emulator.command("New");
        // New must open an empty form rather than one filled from the selected entry.
        assertEquals("", ((TextField) ((Form) emulator.current()).get(0)).getString());
        fill("Fresh", Emulator.site("/hist/2.html"));
        ((List) emulator.current()).setSelectedIndex(2, true);
        // Index 2 is Fresh, appended after the two earlier bookmarks, so Edit must show its URL.
        emulator.command("Edit");
        assertEquals(Emulator.site("/hist/2.html"), ((TextField) ((Form) emulator.current()).get(1)).getString());
        fill("Edited", Emulator.site("/hist/3.html"));
        ((List) emulator.current()).setSelectedIndex(0, true);
        // Deleting index 0 removes Bookmarked Page, leaving the other two in their order.
        emulator.command("Delete");
        assertEquals(Arrays.asList("Untitled", "Edited"), entries());
        emulator.command("Back");
        assertEquals(emulator.canvas(), emulator.current());
        // the windowed emulator's soft-key menu is still current when the page's command arrives
        Form menu = new Form("Menu");
        // Puts another screen up so the Bookmarks command reaches the MIDlet while the canvas is
        // not current; the MIDlet must still switch to the list.
        emulator.display().setCurrent(menu);
        Emulator.waitFor(() -> emulator.current() == menu, 5000);
        // The command is sent for the canvas itself, since command(label) would look for it on the
        // menu form.
        emulator.command("Bookmarks", emulator.canvas());
        Emulator.waitFor(() -> emulator.current() instanceof List, 5000);
        emulator.command("Back");
        assertEquals(emulator.canvas(), emulator.current());
        emulator.exit();

        // Restart keeping the record stores; the two remaining bookmarks must be read back.
        emulator = Emulator.start(true, null);
        emulator.command("Bookmarks");
        // the order follows the record store's enumeration
        assertEquals(new java.util.HashSet<>(Arrays.asList("Untitled", "Edited")), new java.util.HashSet<>(entries()));
        ((List) emulator.current()).setSelectedIndex(entries().indexOf("Edited"), true);
        // Sends the List's select command, as a select key does, to check that it opens the entry
        // just as Go does.
        emulator.access().commandAction(List.SELECT_COMMAND, emulator.current());
        emulator.waitLoaded();
        assertTrue(emulator.text().contains("History page 3 "));
        emulator.command("Bookmarks");
        emulator.command("Delete");
        emulator.command("Delete");
        // After both entries are deleted, only New and Back remain on the empty list.
        assertEquals(Arrays.asList("New", "Back"), emulator.commands());
    }

    /**
     * The settings list has five entries, so five flags are read.
     */
    boolean[] flags() {
        boolean[] flags = new boolean[5];
        ((List) emulator.current()).getSelectedFlags(flags);
        return flags;
    }

    @Test
    public void settingsApplyAreStoredAndCancelDiscards() throws Exception {
        // A fresh start shows the default settings, with the first two entries ticked.
        emulator = Emulator.start();
        emulator.command("Settings");
        assertArrayEquals(new boolean[] {true, true, false, false, false}, flags());
        ((List) emulator.current()).setSelectedFlags(new boolean[] {true, false, true, true, true});
        emulator.command("OK");
        // OK writes the choices to record 1 of the settings store, whose exact bytes are compared
        // here.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertArrayEquals(new byte[] {2, 0x1D}, store.getRecord(1));
        store.closeRecordStore();

        // Opening /echo twice lets the second response show whether the cookie from the first was
        // sent back; with these settings it is not, and another User-Agent is sent.
        emulator.open(Emulator.site("/echo"));
        emulator.open(Emulator.site("/echo"));
        String text = emulator.text();
        assertTrue(text, text.contains("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0;") && text.contains("Cookie: null"));
        // Under these settings the page text is laid out in the small font.
        assertEquals(Font.SIZE_SMALL, Emulator.font(emulator.item("method=")).getSize());
        emulator.open(Emulator.site("/titled.html"));
        // Images arrive after the page, so this waits for the canvas's image cache; its key is the
        // path followed by #width,height.
        Emulator.waitFor(() -> ((java.util.Hashtable<?, ?>) Emulator.get(emulator.canvas(), "images")).size() == 1, 5000);
        Image image = (Image) ((java.util.Hashtable<?, ?>) Emulator.get(emulator.canvas(), "images")).get("/img/4-4-123456.png#4,4");
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        int colors = emulator.display().numColors();
        // The canvas takes 256, 16 or 2 colours depending on what the display reports, and the
        // decoded pixel differs accordingly.
        assertEquals(colors > 256 ? 256 : colors > 16 ? 16 : 2, Emulator.integer(emulator.canvas(), "numColors"));
        assertEquals(colors > 256 ? 0x003366 : 0x333333, pixel[0] & 0xffffff);

        emulator.command("Settings");
        ((List) emulator.current()).setSelectedIndex(0, false);
        // Cancel must drop the unticked first entry, so reopening shows the stored choices again.
        emulator.command("Cancel");
        emulator.command("Settings");
        assertArrayEquals(new boolean[] {true, false, true, true, true}, flags());
        emulator.command("Cancel");
        emulator.exit();

        // A second restart with stores kept must show the same choices.
        emulator = Emulator.start(true, null);
        emulator.command("Settings");
        assertArrayEquals(new boolean[] {true, false, true, true, true}, flags());
    }
}
