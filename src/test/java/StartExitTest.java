/*
 * Starts the emulator and checks the splash screen's second item and its command labels, then
 * checks that the Exit command ends the started MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartExitTest {

    @Test
    public void splashShowsNameAndCommands() throws Exception {
        Emulator emulator = Emulator.start();
        Form splash = (Form) emulator.current();
        assertEquals("\nWebViewer 1.7\nTrial version\n\nby Examplesoft", ((StringItem) splash.get(1)).getText());
        assertTrue(emulator.commands().containsAll(
                Arrays.asList("URL", "Bookmarks", "Settings", "User's Guide", "About", "Exit")));
        emulator.exit();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator emulator = Emulator.start();
        emulator.command("Exit");
        // Polls for up to 10000 until the current MIDlet differs from the one started, instead of
        // checking at once.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != emulator.midlet, 10000);
        assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
