import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet owns every screen. Splash, canvas, URL box and settings list all send commands here,
 * and browser load events arrive through reportState.
 */
public class WebViewer extends MIDlet implements CommandListener, LoadListener
{
	private static String userAgent;
	private static final String defaultServerUrl = "http://203.0.113.10:8080/Web";
	private static final String defaultSecureServerUrl = "https://ca.examplesoft.example/Web";
	private static final int MAX_HISTORY_SIZE = 10;
	
	// splash form shown at startup
	Form splashForm;
	
	// canvas for page display and navigation
	BrowserCanvas browser;
	
	// URL entry text box
	private TextBox urlBox;
	
	// current display for the MIDlet
	private Display display;
	
	// list of previous pages visited
	private Vector history;

	// bookmark manager
	private BookmarkManager bookmarks;
	
	// settings dialog box
	private List settingsList;
	
	// set when the next loaded page should not be added to the history
	private boolean skipHistoryPush = false;
	
	// holds values of settings which can be enabled or disabled
	private boolean[] settingFlags = {
		true, // enable images
		true, // enable cookies
		false, // identify as MSIE
		false, // use small font
		false // use fewer colors
	};
	
	// common commands
	private static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 99);
	private static final Command STOP_COMMAND = new Command("Stop", Command.STOP, 1);
	private static final Command BACK_COMMAND = new Command("Back", Command.BACK, 4);
	private static final Command URL_COMMAND = new Command("URL", Command.SCREEN, 8);
	private static final Command RELOAD_COMMAND = new Command("Reload", Command.SCREEN, 20);
	private static final Command BOOKMARKS_COMMAND = new Command("Bookmarks", Command.SCREEN, 24);
	private static final Command ADD_BOOKMARK_COMMAND = new Command("Add Bookmark", Command.SCREEN, 28);
	private static final Command FULL_IMAGE_COMMAND = new Command("Full Image", Command.SCREEN, 30);
	private static final Command SETTINGS_COMMAND = new Command("Settings", Command.SCREEN, 32);
	private static final Command GUIDE_COMMAND = new Command("User's Guide", Command.HELP, 48);
	private static final Command ABOUT_COMMAND = new Command("About", Command.SCREEN, 64);
	private static final Command OK_COMMAND = new Command("OK", Command.OK, 1);
	private static final Command CANCEL_COMMAND = new Command("Cancel", Command.CANCEL, 69);
	private static final Command CLEAR_COMMAND = new Command("Clear", Command.SCREEN, 48);
	
	// default user agent reported by the browser canvas
	private String defaultUserAgent;
	
	/**
	 * This runs once per class load, so the MSIE-style agent string is fixed for the session. A
	 * null platform property falls back to a generic name.
	 */
	static
	{
		// set user agent according to platform
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "J2ME";
		userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; " + platform + ") ExamplesoftWeb/1.7";
	}
	
	public WebViewer()
	{
        // show a simple splash screen while starting up
		splashForm = new Form(null);
		try
		{
			// A missing or unreadable splash image is ignored, so the splash still shows its text.
			splashForm.append(Image.createImage("/r.png"));
		}
		catch (IOException ignore) {}
		splashForm.append(
			"\nWebViewer 1.7\nTrial version\n\nby Examplesoft");
	}
	
	/**
	 * This is called on first start and on every resume. Each null check makes its setup run only
	 * once.
	 */
	public void startApp()
	{
        // get the display for this MIDlet
		display = Display.getDisplay(this);
        
        // initialize the bookmark manager
        if (bookmarks == null)
            bookmarks = new BookmarkManager(this, display);

        // add the splash screen commands and listener
		if (splashForm != null)
		{
			// These commands are added only while splashForm is non-null; it is cleared after it
			// is first shown.
			splashForm.addCommand(URL_COMMAND);
			splashForm.addCommand(EXIT_COMMAND);
			splashForm.addCommand(BOOKMARKS_COMMAND);
			splashForm.addCommand(SETTINGS_COMMAND);
			splashForm.addCommand(GUIDE_COMMAND);
			splashForm.addCommand(ABOUT_COMMAND);
			splashForm.setCommandListener(this);
		}

		if (browser == null)
		{
			// create and initialize the page display/navigation canvas
			browser = new BrowserCanvas(display);
			// The application properties, when set, name the proxy servers
			// for http and https pages in place of the built-in ones.
			String server = getAppProperty("WebViewer-Server");
			browser.setServerUrl(server != null ? server : defaultServerUrl);
			server = getAppProperty("WebViewer-Secure-Server");
			browser.setSecureServerUrl(server != null ? server : defaultSecureServerUrl);

			// populate the canvas' command set and set a listener
            browser.addCommand(URL_COMMAND);
            browser.addCommand(RELOAD_COMMAND);
            browser.addCommand(EXIT_COMMAND);
            browser.addCommand(BOOKMARKS_COMMAND);
            browser.addCommand(ADD_BOOKMARK_COMMAND);
            browser.addCommand(SETTINGS_COMMAND);
            browser.addCommand(GUIDE_COMMAND);
            browser.addCommand(ABOUT_COMMAND);
            browser.setImageCommand(FULL_IMAGE_COMMAND);
            browser.setCommandListener(this);

            // register as a listener for browser events
            browser.setListener(this);
			
			// store the current value of the user agent
			defaultUserAgent = browser.getUserAgent();
		}
		
        // set up the URL entry box (again, only needed the first startApp)
		if (urlBox == null)
		{
    		// The box holds at most 512 characters; the URL command checks the base path against
    		// this limit before presetting it.
    		urlBox = new TextBox("Enter URL", null, 512, TextField.URL);
    		urlBox.addCommand(OK_COMMAND);
            urlBox.addCommand(CLEAR_COMMAND);
    		urlBox.addCommand(CANCEL_COMMAND);
    		urlBox.setCommandListener(this);
        }
		
		// set up the settings list
        if (settingsList == null)
        {
            settingsList = new List("Settings", Choice.MULTIPLE);
            settingsList.append("Enable images", null);
            settingsList.append("Enable cookies", null);
            settingsList.append("Identify as MSIE", null);
            settingsList.append("Use small font", null);
            settingsList.append("Use fewer colors", null);
            settingsList.addCommand(OK_COMMAND);
            settingsList.addCommand(CANCEL_COMMAND);
            settingsList.setCommandListener(this);
            
            // This must run after the canvas exists and defaultUserAgent is captured, because
            // applySettings writes to the browser and reads defaultUserAgent.
            loadSettings();
        }
		
		// check if this is the first startApp, and show the splash screen if
		// that's the case. otherwise, show the canvas...
		if (display.getCurrent() == null)
		{
			if (splashForm != null)
			{
				display.setCurrent(splashForm);
				// Clearing the splash form releases it and keeps its commands from being added
				// again on resume.
				splashForm = null;
			}
			else
				display.setCurrent(browser);
		}
	}

	private void stopLoading()
	{
		if (browser != null)
		{
            // cancel loading and disable the stop command
			browser.cancelLoading();
			browser.removeCommand(STOP_COMMAND);
		}
	}
	
    // called when the MIDlet is paused
	public void pauseApp()
	{
        try
        {
            // Loading is stopped on pause only while the status bar is hidden. Running out of
            // memory here is ignored so the pause still completes.
            if (browser != null && !browser.statusBarVisible)
                stopLoading();
        }
        catch (OutOfMemoryError ignore) {}
	}

    // called when the MIDlet is about to exit
	public void destroyApp(boolean unconditional)
    {
		if (browser != null)
			browser.cancelLoading();
    }
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Running out of memory in any command handler releases browser data and shows an alert
		// instead of propagating.
		try
		{
			if (command == URL_COMMAND)
			{
				// preset the text box for URL entry
				String s = browser.getBasePath();
				// Setting a string longer than the box's maximum would throw, so overlong or
				// absent paths fall back to the scheme prefix.
				if (s == null || s.length() > urlBox.getMaxSize())
					urlBox.setString("http://");
				else
					urlBox.setString(s);
				display.setCurrent(urlBox);
			}
			else if (command == STOP_COMMAND)
			{
				stopLoading();
			}
			else if (command == BACK_COMMAND)
				goBack();
			else if (command == RELOAD_COMMAND)
				reloadPage();
			else if (command == FULL_IMAGE_COMMAND)
				browser.openFullSizeImage();
			else if (command == OK_COMMAND)
			{
				// if the displayable contained the text box for URL entry,
				// load the given URL. otherwise handle the command
				// depending on the displayable containing it
				if (displayable == urlBox)
					loadUrl(urlBox.getString(), false);
				else if (displayable == settingsList)
				{
					saveSettings();
					display.setCurrent(browser);
				}
			}
			else if (command == CANCEL_COMMAND)
			{
				// return back to the canvas if the user cancels a request
				// to enter a new URL, or just backs out of the dialog
				display.setCurrent(browser);
                // Restores the checkboxes from the stored flags, so cancelled edits in the
                // settings list are discarded.
                if (displayable == settingsList)
                    settingsList.setSelectedFlags(settingFlags);
			}
            else if (command == CLEAR_COMMAND)
                urlBox.setString("http://");
			else if (command == EXIT_COMMAND)
			{
				// exit and clean up
				destroyApp(false);
				// destroyApp runs first so any page load is cancelled before the MIDlet ends.
				notifyDestroyed();
			}
            else if (command == BOOKMARKS_COMMAND)
                bookmarks.show(displayable);
            else if (command == ADD_BOOKMARK_COMMAND)
            {
                // add the current URL to the bookmarks
                String name = browser.getPageTitle();
                String url = browser.getBasePath();
                // With no base path, meaning nothing is loaded, no bookmark is added.
                if (url != null)
                    bookmarks.addBookmark(name, url);
            }
            else if (command == SETTINGS_COMMAND)
                display.setCurrent(settingsList);
            else if (command == GUIDE_COMMAND)
            {
                // The canvas is shown before the guide request so load progress appears on it.
                display.setCurrent(browser);
                browser.loadForm("examplesoft.example/wv-1.7/guide/", null, null, new FormField[]{
                new FormField("A", browser.getKeyName(browser.getKeyCode(Canvas.GAME_A))),
                new FormField("B", browser.getKeyName(browser.getKeyCode(Canvas.GAME_B))),
                new FormField("C", browser.getKeyName(browser.getKeyCode(Canvas.GAME_C))),
                new FormField("D", browser.getKeyName(browser.getKeyCode(Canvas.GAME_D)))}, "UTF-8", false);
            }
			else if (command == ABOUT_COMMAND)
				loadUrl("examplesoft.example/wv-1.7/", false);
		}
		catch (OutOfMemoryError e)
		{
			showOutOfMemory();
		}
	}
	
	/**
	 * Browser data is released before the alert is created, so the alert allocation has memory to
	 * use.
	 */
	void showOutOfMemory()
	{
		// out of memory. release all browser data and show an alert
		// indicating this error
		browser.reset();
		Alert alert = new Alert("Error", "Out of memory", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
	
	public void loadUrl(String url, boolean isReload)
	{
		display.setCurrent(browser);
		browser.loadPageIn(url, isReload);
	}
	
    // called when the browser reports the state of a load operation
	public void reportState(int state, int percentComplete, Throwable throwable)
	{
		// ignore running out of memory while updating the commands
		try
		{
			if (state == STATE_CONTACTING && percentComplete == 0)
			{
				// a new page load has started, so enable the stop command
				browser.addCommand(STOP_COMMAND);
			}
			// A throwable removes the stop command, except an OutOfMemoryError reported while
			// loading text.
			if (throwable != null && (state != STATE_LOADING_TEXT || !(throwable instanceof OutOfMemoryError)))
				browser.removeCommand(STOP_COMMAND);
			// At 100 percent or more, loading images removes the stop command and contacting
			// records history; other states do nothing.
			if (percentComplete >= 100)
			{
                // the operation has completed
				if (state == STATE_LOADING_IMAGES)
					browser.removeCommand(STOP_COMMAND);
				else if (state == STATE_CONTACTING)
					pushHistory();
			}
		}
		catch (OutOfMemoryError ignore) {}
	}
	
	private void reloadPage()
	{
        // this is easy to do, just get the current URL and navigate to it
		if (browser != null)
		{
			String url = browser.getBasePath();
			if (url != null)
			{
				// The flag makes pushHistory skip the reloaded page, so a reload never adds an
				// entry.
				skipHistoryPush = true;
				loadUrl(url, true);
			}
		}
	}
	
	private void goBack()
	{
        // load the previous URL from the history. the skipHistoryPush flag
        // keeps pushHistory() from adding that page to the history again
		if (history != null && browser != null)
		{
			if (!history.isEmpty())
			{
				// History is used as a stack; the newest entry is taken first and removed before
				// loading.
				String url = (String)history.lastElement();
				history.removeElementAt(history.size() - 1);
				skipHistoryPush = true;
				// The Back command is removed as soon as the stack is empty, so it is never
				// offered with nothing to pop.
				if (history.isEmpty())
					browser.removeCommand(BACK_COMMAND);
				loadUrl(url, false);
			}
		}
	}
	
	private void pushHistory()
	{
        // this function is used to add a new entry to the navigation history
        // vector each time a new page is loaded from a URL. load operations
        // that occur in response to back navigation or reload are identified
        // by a special flag (skipHistoryPush), which is then cleared here
		if (skipHistoryPush)
		{
			// The flag is one-shot: only the next completed load is skipped, and later loads are
			// recorded again.
			skipHistoryPush = false;
			return;
		}
		
		if (browser != null)
		{
			// store the current base URL directly in the history vector
			String url = browser.getBasePath();
			if (url != null)
			{
				if (history == null)
					history = new Vector();
				
				history.addElement(url);
				
				// The size is capped at MAX_HISTORY_SIZE by dropping the oldest entry; the 11th
				// push removes element 0. Back is added only when the stack goes from empty to one
				// entry.
				if (history.size() > MAX_HISTORY_SIZE)
					history.removeElementAt(0);
				else if (history.size() == 1)
					browser.addCommand(BACK_COMMAND);
			}
		}
	}

	private void loadSettings()
	{
        // settings are saved and loaded from an RMS record store, which
        // persists when the MIDlet closes
		RecordStore records = null;
		
		// If the store does not exist yet or record 1 is missing, a RecordStoreException is thrown
		// and the built-in defaults stay.
		try
		{
			// open the settings record store, and read the flags from the
			// second byte of the first record if it is long enough
			records = RecordStore.openRecordStore("settings", false);
			byte[] data = records.getRecord(1);
			// Record layout: byte 0 is written as 2. Byte 1 holds flags 0 to 4 in bits 0x01 to
			// 0x10. Shorter records are ignored.
			if (data.length >= 2)
			{
				settingFlags[0] = (data[1] & 0x01) != 0;
				settingFlags[1] = (data[1] & 0x02) != 0;
				settingFlags[2] = (data[1] & 0x04) != 0;
				settingFlags[3] = (data[1] & 0x08) != 0;
				settingFlags[4] = (data[1] & 0x10) != 0;
			}
		}
		catch (RecordStoreException ignore) {}
		finally
		{
			try
			{
				// The store is closed in finally so it is released even when reading fails.
				if (records != null) records.closeRecordStore();
			}
			catch (RecordStoreException ignore) {}
		}
		
		// use the values just loaded as defaults in the settings form
		settingsList.setSelectedFlags(settingFlags);
        // This runs even when loading failed, so the defaults always reach the browser.
        applySettings();
	}

	private void saveSettings()
	{
		// update the setting flag array from the form
		settingsList.getSelectedFlags(settingFlags);
        applySettings( );
        
        // open the record store, and store the data in the first record
		RecordStore records = null;
		
		try
		{
			records = RecordStore.openRecordStore("settings", true);
			byte[] b = new byte[2];
			b[0] = 2;
			// Example: images enabled and small font give 0x01 | 0x08 = 0x09.
			b[1] = (byte)((settingFlags[0] ? 0x01 : 0) |
						  (settingFlags[1] ? 0x02 : 0) |
                          (settingFlags[2] ? 0x04 : 0) |
                          (settingFlags[3] ? 0x08 : 0) |
                          (settingFlags[4] ? 0x10 : 0));
            try
            {
			// On the first save record 1 does not exist yet. addRecord then creates it, and the
			// first record in a store gets ID 1.
			records.setRecord(1, b, 0, b.length);
            }
            catch (InvalidRecordIDException e)
            {
                records.addRecord(b, 0, b.length);
            }
		}
		catch (RecordStoreException ignore) {}
		finally
		{
			try
			{
				if (records != null) records.closeRecordStore();
			}
			catch (RecordStoreException ignore) {}
		}
	}
    
    private void applySettings( )
    {
        // apply the new settings to the appropriate display and browser settings
        browser.setImagesEnabled(settingFlags[0]);
        browser.setCookieMode(settingFlags[1] ? BrowserCanvas.COOKIES_ON : BrowserCanvas.COOKIES_OFF);
        // Flag 2 picks the static MSIE-style string; otherwise the canvas default captured in
        // startApp is restored.
        browser.setUserAgent(settingFlags[2] ? userAgent : defaultUserAgent);
        browser.setFont(settingFlags[3] ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        
        // start from the colors the display supports
        int colors = display.numColors();
        boolean color = display.isColor();
        
        // Reduction: more than 256 colors becomes 256 and keeps color. From 17 to 256 becomes 16
        // without color. Sixteen or fewer becomes 2 without color. Example: 65536 gives 256, 256
        // gives 16, 16 gives 2.
        if (settingFlags[4])
        {
            // reduce the number of colors used
            if (colors > 256)
                colors = 256;
            else if (colors > 16)
            {
                colors = 16;
                color = false;
            }
            else
            {
                colors = 2;
                color = false;
            }
        }
        
        browser.setColorDisplay(color);
        browser.setNumColors(colors);
    }
}
