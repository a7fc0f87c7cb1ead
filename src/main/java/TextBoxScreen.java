import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Popup text entry dialog for editing the value of an option.
 * <p>
 * <code>TextBoxScreen</code> also implements <code>CommandListener</code> that
 * receives whether the user entered and confirmed new value.
 */
class TextBoxScreen extends Drawable implements CommandListener
{
    private Option valueSource;
    private int index, maxSize, constraints;

    private TextBox textBox = null;
    private Displayable returnScreen = null;
    private Display display = null;

    TextBoxScreen(Option value, int index, int maxSize,
        int constraints)
    {
        valueSource = value;
        this.index = index;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    void paint(Graphics gr, Vector d, boolean focus)
    {
    }

    void activate(BrowserCanvas b, Display d, Displayable returnScreen,
        int x, int y, boolean linked)
    {
        // Creates TextBox
        String s = valueSource.getValue();
        // An option with neither a default nor a user-entered value opens empty.
        if (s == null)
            s = "";
        int ms = maxSize;
        // Zero or a negative size means no limit was given; 1024 characters is used instead.
        if (ms <= 0)
            ms = 1024;
        textBox = new TextBox(null, null, ms, constraints);

        // Truncates the current value, if necessary
        ms = textBox.getMaxSize();
        if (ms < s.length())
            s = s.substring(0, ms);
        textBox.setString(s);

        // Creates commands, and registers this as the listener
        textBox.addCommand(new Command("OK", Command.OK, 1));
	    textBox.addCommand(new Command("Cancel", Command.CANCEL, 69));
	    textBox.setCommandListener(this);

        this.returnScreen = returnScreen;
        this.display = d;

        d.setCurrent(textBox);
    }

    // From CommandListener
    public void commandAction(Command c, Displayable s)
    {
        // Only OK writes back; Cancel and any other command leave the option unchanged. Both
        // return to the previous screen.
        if (c.getCommandType() == Command.OK)
            valueSource.setValue(textBox.getString());

        display.setCurrent(returnScreen);
        // Fields are cleared so the dialog holds no screens between openings; activate() must run
        // again before the next command.
        returnScreen = null;
        textBox = null;
        display = null;
    }

    int getIndex()
    {
        return index;
    }

    // Number of lines this drawable spans
    int getLineCount()
    {
        return 1;
    }

    void setIndex(int idx)
    {
    }
}
