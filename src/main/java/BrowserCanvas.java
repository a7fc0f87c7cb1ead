import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A lightweight WWW browser component.
 */
public class BrowserCanvas
	extends
		Canvas
{
	/** Current WWW client version. */
	static final String VERSION="1.7";

	/** Default HTTP user agent: the client name and version, followed by the
	 * profiles and configuration reported by the runtime environment. */
	private static final String USER_AGENT=
		"PocketBrowser/"+VERSION+" "+System.getProperty("microedition.profiles")+" "+System.getProperty("microedition.configuration");

	/** Proxy server address for http pages, assigned through {@link #setServerUrl}. */
	volatile String serverUrl=null;

	/** Proxy server address for https pages, assigned through {@link #setSecureServerUrl}. */
	volatile String secureServerUrl=null;

	/** Whether the display supports color. */
	volatile boolean colorDisplay;

	/** The number of colors the display supports. */
	volatile int numColors;

	/** The complete HTTP user-agent including the platform name (if available). */
	volatile String userAgentFull;

	/** The accepted locale(s). */
	volatile String acceptLanguage;

	/** Title of the current document; cleared on reset. */
	volatile String pageTitle=null;

	/** Images of the current page by key; cleared on reset. */
	volatile Hashtable images=null;

	/** Whether images are enabled. */
	volatile boolean imagesEnabled=true;

	/** Whether the proxy keeps cookies, one of <ul>
	 * <li/><code>COOKIES_OFF</code>
	 * <li/><code>COOKIES_ON</code>
	 * </ul>. The default value is <code>COOKIES_ON</code>.
	 */
	volatile byte cookieMode=COOKIES_ON;

	/** Cookies off. */
	public static final byte COOKIES_OFF=0;

	/** Cookies on. */
	public static final byte COOKIES_ON=1;

	/** The proxy's JSESSIONID session id, or <code>null</code>. */
	volatile String sessionId=null;

	/** The secure proxy's session id, or <code>null</code>. */
	volatile String secureSessionId=null;

	/** The canvas width, in pixels. */
	volatile int width;

	/** The height of the canvas excluding the status bar, in pixels. */
	volatile int visibleHeight;

	/** The full canvas height. */
	volatile int height;

	/** Client identifier loaded from the record store, or <code>null</code>
	 * if none is stored. */
	volatile String clientId=null;

	/** Whether the current scroll position is the end of the page. */
	volatile boolean atEnd=true;

	/** The currently selected font. */
	volatile Font font=Font.getDefaultFont();

	/** Whether horizontal scrolling is enabled. */
	volatile boolean horizontalScroll=false;

	/** The width of the contents in pixels, or 0 if unknown. */
	volatile int contentWidth=0;

	/** The maximum scrolling position. */
	volatile int maxScroll=0;

	/** Whether a known small-screen device was detected; requests then close the connection. */
	volatile boolean smallScreen=false;

	/** Whether to display a page loading status bar at the bottom of the form. */
	volatile boolean statusBarVisible=false;

	/** Base path saved for the next load request. */
	private String pendingPath=null;

	/** Path of the current page, used to resolve relative addresses. */
	private String basePath=null;

	/** Vertical scroll position in pixels. */
	private int scrollY=0;

	/** Horizontal scroll position in pixels. */
	private int scrollX=0;

	/** Current position in the {@link #lines} vector, counting from
	 *  zero. Used to speed up paint calls. */
	private int currentLine=0;

	/** Index of the selected block in the {@link #blocks} vector, counting
	 *  from zero. */
	private int currentBlock=0;

	/** Vector of the {@link Block}s making up the laid out page. */
	private Vector lines=null;

	/** Vector of selectable {@link Drawable}s, in page order. */
	private Vector blocks=null;

	/** Vector of the page's forms ({@link RadioGroup}s); discarded when
	 * memory runs low. */
	private Vector forms=null;

	/** Hashtable mapping anchor names to {@link Integer} scroll positions. */
	private Hashtable anchorMap=null;

	/** True if {@link #currentBlock} should be changed in the next paint to
	 * match the current scroll position. */
	private boolean scrollPending=false;

	/** True if the next paint should search forward for the line at the
	 * current scroll position, after a jump to an anchor. */
	private boolean anchorPending=false;

	/** The <code>Display</code> associated with the <code>Canvas</code>. */
	private volatile Display display;

	/** The loading thread runnable, or <code>null</code> if none is running. */
	private PageLoader loader=null;
	
	/** An optional listener that can be used to receive reports for 
	 * loaded pages. */
	private LoadListener listener=null;
	
	/** Extra height reserved at the bottom of the screen on some small
	 * screens. */
	private int bottomMargin;

	/** Horizontal pointer position during a drag action. */
	private int pointerX;

	/** Vertical pointer position during a drag action. */
	private int pointerY;
	
	/** Optional command offered on pages with images, such as "Full Image". */
	private Command imageCommand=null;

	/** Alert used to report an asynchronous fatal error. */
	private volatile Alert errorAlert=new Alert("Error",null,null,AlertType.ERROR);

	/** Error message to display when the canvas is next shown, or
	 * <code>null</code> if no error is waiting. */
	private volatile String pendingError=null;
	
	/** Font used for status text. */
	private static final Font statusFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	/** Pixel height for status text. */
	private static final int statusBarHeight=statusFont.getHeight()+2;
	
	/** Progress value between 0 and 100. */
	private volatile int progress;
	
	/** Status text shown at the left of the status bar. */
	private volatile String statusMessage;
	
	/** Optional offscreen graphics buffer for flicker-free drawing. */
	private Graphics offscreenGraphics;
	
	/** The content offscreenImage if the offscreen graphics buffer is used. */
	private Image offscreenImage;
	
	/** Load the client ID from RMS. */
	private void loadClientId()
	{
		// Load the stored ID if any
		RecordStore rms=null;
		DataInputStream dis=null;
		try
		{
			// false means a missing store throws, and the catch below leaves clientId null.
			rms=RecordStore.openRecordStore("clientID",false);
			byte[] buf=rms.getRecord(1);
			ByteArrayInputStream in=new ByteArrayInputStream(buf);
			dis=new DataInputStream(in);
			clientId=dis.readUTF();
		}
		catch (Exception e2)
		{
			// No stored ID; leave it unset.
		}
		finally
		{
			if (dis!=null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e2) {}
			}
			if (rms!=null)
			{
				try
				{
					rms.closeRecordStore();
				}
				catch (Exception e2) {}
			}
		}
	}

	/** Creates a new WWW browser component.
	 * @param display the display used to show the component and its alerts */
	public BrowserCanvas(Display display)
	{
		super();
		
		// Initialize the error alert object.
		errorAlert.setTimeout(Alert.FOREVER);

		// Record the display.
		this.display=display;

		// Query the display.
		colorDisplay=display.isColor();
		numColors=display.numColors();
		
		// Calculate the user agent string.
		String platform=System.getProperty("microedition.platform");
		if (platform!=null)
			userAgentFull=USER_AGENT+' '+platform;
		else
			userAgentFull=USER_AGENT;
		
		// Get the preferred languages, adding the bare language part at
		// lower priority than the language+country part.
		acceptLanguage=System.getProperty("microedition.locale");
		// A locale such as "en-US" becomes "en-US, en;q=0.5". Locales of two characters or fewer
		// are left unchanged.
		if (acceptLanguage!=null && acceptLanguage.length()>2)
		{
			acceptLanguage=acceptLanguage+", "+acceptLanguage.substring(0,2)+";q=0.5";
		}

		// Set default sizes for different types of devices.
		width=getWidth();
		height=getHeight();
		// Small screens are recognised only when no platform name is reported, by exact width,
		// height and color depth.
		if ((platform==null) &&
			((width==111 && height==100 && numColors==4) || 
			 (width==120 && height==160 && numColors==256 && colorDisplay) ||
			 (width==119 && height==64 && numColors==2)))
		{
			// Known small-screen device.
			bottomMargin=10;
			smallScreen=true;
		}
		else
		{
			// Not a known small-screen device. Show the status bar unless
			// the platform is named or the screen matches one of the
			// excluded configurations.
			bottomMargin=0;
			statusBarVisible=(platform==null) && 
			                 !((height==238 && width==240 && numColors==4) || 
			                   (height==186 && width==208 && numColors==4096));
		}
		// The space for the status bar and the bottom margin is taken off the drawable page
		// height. The same formula is used again in reset.
		visibleHeight=height-statusBarHeight-bottomMargin;

		// Create the offscreen graphics buffer if the canvas is not double
		// buffered, or for one specific screen configuration.
		if ((!isDoubleBuffered()) || (height==238 && width==240 && numColors==4))
		{
			offscreenImage=Image.createImage(width,height);
			offscreenGraphics=offscreenImage.getGraphics();
		}

		// Load the stored client ID
		loadClientId();
	}

	/** Assigns the proxy server address for http pages.
	 */
	public void setServerUrl(String url)
	{
		serverUrl=url;
	}

	/** Assigns the proxy server address for https pages.
	 * @param url the server address
	 */
	public void setSecureServerUrl(String url)
	{
		secureServerUrl=url;
	}

	/** Assigns a listener for reporting load progress and completion.
	 */
	public void setListener(LoadListener l)
	{
		listener=l;
	}

	/** Returns the current LoadListener instance.
	 */
	LoadListener getListener()
	{
		return listener;
	}

	/** Specifies whether the display is color or black and white. The
	 * default setting is the display capability reported by the
	 * <code>Display</code> instance passed to the constructor.
	 * @param color <code>true</code> for color rendering
	 */
	public void setColorDisplay(boolean color)
	{
		colorDisplay=color;
	}

	/** Assigns the number of supported colors. To reset this value to the
	 * display default, pass the number of colors reported by the
	 * {@link Display} instance passed to the constructor.
	 * @param colors the number of colors to use
	 */
	public void setNumColors(int colors)
	{
		numColors=colors;
	}

	/** Assigns the font used to display pages.
	 * @param f the new font, or <code>null</code> for the default font
	 */
	public void setFont(Font f)
	{
		if (f==null)
			f=Font.getDefaultFont();
		font=f;
	}

	/** Returns the path of the current page, used to resolve relative URLs.
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/** Assigns a new base path.
	 */
	void setBasePath(String path)
	{
		basePath=path;
	}

	/** Returns the title of the current document.
	 */
	public String getPageTitle()
	{
		return pageTitle;
	}

	/** Returns the user agent sent with remote requests.
	 */
	public String getUserAgent()
	{
		return userAgentFull;
	}

	/** Assigns a new user agent for remote requests.
	 * @param ua the user agent string
	 */
	public void setUserAgent(String ua)
	{
		userAgentFull=ua;
	}

	/** Specifies whether images should be downloaded. Images are downloaded by
	 * default.
	 * @param enable <code>true</code> to enable image downloads, or
	 *               <code>false</code> to disable them
	 */
	public void setImagesEnabled(boolean enable)
	{
		imagesEnabled=enable;
	}

	/** Assigns whether the proxy keeps cookies.
	 * @param mode mode byte, one of<ul>
	 * <li/><code>COOKIES_OFF</code>
	 * <li/><code>COOKIES_ON</code>
	 * </ul>The default value is <code>COOKIES_ON</code>.
	 */
	public void setCookieMode(byte mode)
	{
		this.cookieMode=mode;
	}

	/** Selects and scrolls to the next lower or higher block. This is the
	 * same action performed when the client receives up / down key events.
	 * @param downward <code>true</code> to move down the page,
	 *   <code>false</code> to move up
	 */
	public void selectNextBlock(boolean downward)
	{
		try
		{
			if (downward)
			{
				if (blocks!=null && (currentBlock<blocks.size()-1))
				{
					// Is the end of the current block visible?
					Drawable b=(Drawable)blocks.elementAt(currentBlock);
					// Last line of the selected block, found as start index plus line count minus
					// 1.
					Block currentBottomLine=(Block)lines.elementAt(b.getIndex()+b.getLineCount()-1);
					// The next block is only selected if the current block ends at least one font
					// height above the bottom edge.
					if (currentBottomLine.y+currentBottomLine.getHeight()<scrollY+visibleHeight-font.getHeight())
					{
						// The bottom of the current block is visible, leaving
						// one line height of margin. Select the next block.
						currentBlock++;
						Block nextTopLine=(Block)lines.elementAt(((Drawable)blocks.elementAt(currentBlock)).getIndex());
						if (nextTopLine.y>=scrollY+visibleHeight && !atEnd)
						{
							// The next block is not visible. Scroll down a page.
							pageDown();
						}
						repaint(0,0,width,height);
					}
					else
					{
						// The bottom of the current block isn't visible. Is the
						// top of the next block visible?
						Block nextTopLine=(Block)lines.elementAt(((Drawable)blocks.elementAt(currentBlock+1)).getIndex());
						if (nextTopLine.y<scrollY+visibleHeight)
						{
							// Yes, the top of the next block is visible. Select it.
							currentBlock++;
							repaint(0,0,width,height);
						}
						else if (!atEnd)
						{
							// No; move down one page.
							pageDown();
							repaint(0,0,width,height);
						}
					}
				}
				else if (!atEnd)
				{
					// There are no further blocks, so just move down
					// a page.
					pageDown();
					repaint(0,0,width,height);
				}
			}
			else if (blocks!=null && currentBlock>0 && currentBlock<blocks.size())
			{
				Block currentTopLine=(Block)lines.elementAt(((Drawable)blocks.elementAt(currentBlock)).getIndex());
				if (currentTopLine.y<scrollY)
				{
					// The top of the current block is above the screen.
					pageUp();
				}
				else
				{
					// Select the previous block, scrolling up if its end is
					// above the screen.
					Drawable previous=(Drawable)blocks.elementAt(--currentBlock);
					Block previousBottomLine=(Block)lines.elementAt(previous.getIndex()+previous.getLineCount()-1);
					// If the previous block ends above the screen, the page scrolls up. If even
					// after that the block is still out of view, the selection is restored.
					if (previousBottomLine.y+previousBottomLine.getHeight()<=scrollY && scrollY>0)
					{
						pageUp();
						if (previousBottomLine.y+previousBottomLine.getHeight()<=scrollY)
							currentBlock++;
					}
				}
				repaint(0,0,width,height);
			}
			else if (scrollY>0)
			{
				pageUp();
				repaint(0,0,width,height);
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
	}

	/** Scrolls vertically by a number of pixels, subject to range
	 * checking.
	 * @param pixels number of pixels to scroll down (negative for scroll up)
	 */
	public void scrollBy(int pixels)
	{
		if (scrollY+pixels<=0)
		{
			if (scrollY!=0)
			{
				scrollY=0;
				repaint(0,0,width,height);
			}
		}
		else if (scrollY+pixels>=maxScroll)
		{
			if (scrollY!=maxScroll)
			{
				scrollY=maxScroll;
				repaint(0,0,width,height);
			}
		}
		else if (pixels!=0)
		{
			scrollY+=pixels;
			repaint(0,0,width,height);
		}
	}

	/** Scrolls up or down by a page of content.
	 * @param down <code>true</code> to move down; <code>false</code> to
	 *   move up
	 */
	public void scrollPage(boolean down)
	{
		if (down)
		{
			if (!atEnd)
			{
				pageDown();
				scrollPending=true;
				repaint(0,0,width,height);
			}
		}
		else
		{
			if (scrollY>0)
			{
				pageUp();
				scrollPending=true;
				repaint(0,0,width,height);
			}
		}
	}

	/** Scrolls horizontally by a number of pixels to the right or left.
	 * If {@link #horizontalScroll} is <code>false</code>, this method does
	 * nothing.
	 */
	public void scrollHorizontal(int pixels)
	{
		if (horizontalScroll)
		{
			if (scrollX+pixels<=0)
			{
				scrollX=0;
			}
			else if (contentWidth<=0 || scrollX+pixels<contentWidth-width)
			{
				scrollX+=pixels;
			}
			else
			{
				if (contentWidth>width)
					scrollX=contentWidth-width;
			}
			repaint(0,0,width,height);
		}
	}

	/** Activates the currently selected block.
	 */
	public void followLink()
	{
		try
		{
			if (blocks!=null && currentBlock>=0 && currentBlock<blocks.size())
			{
				Drawable b=(Drawable)blocks.elementAt(currentBlock);
				b.activate(this,display,this,0,0,false);
				repaint(0,0,width,height);
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {}
	}

	/** Handles game action key presses: up/down select blocks, left/right
	 * scroll by a page (or horizontally), fire follows the selected block
	 * and the game keys scroll by single pixels.
	 * @see #followLink
	 */
	protected void keyPressed(int keyCode)
	{
		try
		{
			switch (getGameAction(keyCode))
			{
			case UP:
				selectNextBlock(false);
				break;
			case LEFT:
				if (horizontalScroll)
					scrollHorizontal(8-width);
				else
					scrollPage(false);
				break;
			case RIGHT:
				if (horizontalScroll)
					scrollHorizontal(width-8);
				else
					scrollPage(true);
				break;
			case DOWN:
				selectNextBlock(true);
				break;
			case FIRE:
				followLink();
				break;
			case GAME_A:
				scrollBy(-1);
				break;
			case GAME_B:
				scrollHorizontal(1);
				break;
			case GAME_C:
				scrollHorizontal(-1);
				break;
			case GAME_D:
				scrollBy(1);
				break;
			}
		}
		catch (OutOfMemoryError e)
		{
			// Free some memory and try once more.
			try
			{
				// The key action is retried once after freeing memory; a second failure is
				// ignored.
				if (releaseCaches())
					keyPressed(keyCode);
			}
			catch (OutOfMemoryError e2) {}
		}
	}

	/** Discard unneeded content to reduce memory use.
	 * @return <code>true</code> if an object was successfully released,
	 *    or <code>false</code> if no content could be released
	 */
	private boolean releaseCaches()
	{
		// First, discard an empty anchor map.
		if (anchorMap!=null && (anchorMap.isEmpty()))
		{
			anchorMap=null;
			return true;
		}

		// Second, discard the forms.
		if (forms!=null)
		{
			forms=null;
			return true;
		}

		return false;
	}

	/** Same processing as {@link #keyPressed}.
	 */
	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	/** Scroll to the named anchor in the current page. */
	void scrollToAnchor(String name)
	{
		if (anchorMap!=null && (!anchorMap.isEmpty()))
		{
			Integer pos=(Integer)anchorMap.get(name);
			if (pos!=null)
			{
				scrollY=pos.intValue();
				anchorPending=true;
				scrollPending=true;
			}
		}
	}

	/** Save the base path so it can be associated with the next
	 * load request.
	 */
	void savePendingPath()
	{
		pendingPath=basePath;
	}

	/** Cancels the page loading process.
	 */
	public void cancelLoading()
	{
		// Stop the loader if one is running.
		if (loader!=null)
		{
			loader.cancel();
			loader=null;
		}
		statusMessage=STATUS_DONE;
		repaint(0,0,width,height);
	}

	/** Resets instance fields for a new HTML page.
	 */
	public void reset()
	{
		cancelLoading();
		
		lines=null;
		blocks=null;
		forms=null;
		anchorMap=null;
		images=null;
		pageTitle=null;
		atEnd=true;
		maxScroll=0;
		horizontalScroll=false;

		// Remove the image command if present
		if (imageCommand!=null)
			removeCommand(imageCommand);

		statusMessage=STATUS_CONTACTING;
		progress=0;
		visibleHeight=height-statusBarHeight-bottomMargin;

		// Reclaim the memory of the discarded page.
		System.gc();
	}

	/** Loads the page at the given address. An address starting with '#'
	 * only scrolls to that anchor in the current page.
	 * @param url the address to load
	 */
	public void loadPage(String url)
	{
		loadPageIn(url,false);
	}

	/** Loads the page at the given address. An address starting with '#'
	 * only scrolls to that anchor in the current page.
	 * @param url the address to load
	 * @param noCache true to load the page without a cached copy
	 */
	public void loadPageIn(String url,boolean noCache)
	{
		if (url.length()>0 && url.charAt(0)=='#')
		{
			// Anchor change - no server request is needed.
			pendingPath=null;
			cancelLoading();
			scrollToAnchor(PageLoader.decodeUrl(url.substring(1)));
			// The anchor replaces any existing fragment in the base path; otherwise it is
			// appended. basePath must be non-null here.
			int anchorPos=basePath.indexOf('#');
			if (anchorPos!=-1)
				basePath=basePath.substring(0,anchorPos)+url;
			else
				basePath=basePath+url;
		}
		else
			startLoad(url,null,null,null,null,noCache);
	}

	/** Submits form data to a web server.
	 * @param url the destination of the request
	 * @param method the request method, or null
	 * @param encoding the content type of the data, or null
	 * @param data the name/value pairs to send (must not be null)
	 * @param charset the character encoding for the data, or null
	 */
	public void loadForm(String url,String method,String encoding,FormField[] data,String charset)
	{
		loadForm(url,method,encoding,data,charset,false);
	}

	/** Submits form data to a web server.
	 * @param url the destination of the request
	 * @param method the request method, or null
	 * @param encoding the content type of the data, or null
	 * @param data the name/value pairs to send (must not be null)
	 * @param charset the character encoding for the data, or null
	 * @param noCache true to load the page without a cached copy
	 */
	public void loadForm(String url,String method,String encoding,FormField[] data,String charset,boolean noCache)
	{
		// validate arguments
		if (url==null || data==null) throw new NullPointerException();
		startLoad(url,method,encoding,data,charset,noCache);
	}

	/** Resets the page and starts a loading thread for the request.
	 * @param url the destination of the request
	 * @param method the request method, or null
	 * @param encoding the content type of the data, or null
	 * @param data the name/value pairs to send, or null
	 * @param charset the character encoding for the data, or null
	 * @param noCache true to load the page without a cached copy
	 */
	private void startLoad(String url,String method,String encoding,FormField[] data,String charset,boolean noCache)
	{
		// Discard the existing page.
		reset();

		// Reset display.
		scrollY=0;
		scrollX=0;
		currentLine=0;
		currentBlock=0;
		// New vectors are created for each load rather than cleared, because a cancelled loader
		// may still hold the old ones.
		lines=new Vector();
		blocks=new Vector();
		forms=new Vector();
		anchorMap=new Hashtable();

		// Start the loading thread running.
		loader=new PageLoader(this,url,method,encoding,data,charset,pendingPath,noCache,lines,blocks,forms,anchorMap);
		// The saved path belongs only to this request, so it is cleared once it has been handed to
		// the loader.
		pendingPath=null;
		new Thread(loader).start();
	}

	/** Scrolls down a whole page of content, less one line.
	 */
	private void pageDown()
	{
		// The page step is one font height shorter than the visible height, so one line overlaps
		// between pages.
		scrollY+=visibleHeight-font.getHeight();
	}

	/** Scrolls up a whole page of content, less one line.
	 */
	private void pageUp()
	{
		scrollY-=visibleHeight-font.getHeight();
		if (scrollY<0)
			scrollY=0;
	}

	/** Handles a pointer press by activating the block under the pointer.
	 */
	protected void pointerPressed(int x,int y)
	{
		pointerX=x;
		pointerY=y;
		if (blocks!=null)
		{
			try
			{
				// Content coordinate of the tap. The search starts at the selected block, and
				// direction is fixed by the first miss. A miss in the opposite direction
				// afterwards means that no line contains the point, and the tap is ignored.
				int pageY=scrollY+y;
				int pageX=scrollX+x;
				int i=currentBlock;
				boolean forward=true;
				boolean directionFixed=false;
				for (;i>=0 && i<blocks.size();)
				{
					// Get the container object.
					Drawable drawable=(Drawable)(blocks.elementAt(i));
					// Search each line, starting at the end matching
					// the current search direction.
					int j=drawable.getIndex();
					if (directionFixed && !forward)
						j=j+drawable.getLineCount()-1;
					while (j>=drawable.getIndex() && j<drawable.getIndex()+drawable.getLineCount())
					{
						Block item=(Block)lines.elementAt(j);
						if (pageY<item.y)
						{
							// Scan backwards; stop if already scanning forwards.
							if (!directionFixed)
							{
								forward=false;
								directionFixed=true;
							}
							else if (forward)
								return;
							j--;
						}
						else if (pageY>item.y+item.getHeight())
						{
							// Scan forwards; stop if already scanning backwards.
							if (!directionFixed)
							{
								forward=true;
								directionFixed=true;
							}
							else if (!forward)
								return;
							j++;
						}
						else if (pageX<item.x)
						{
							// The pointer is left of this line.
							if (!directionFixed)
							{
								forward=false;
								directionFixed=true;
							}
							else if (forward)
								return;
							j--;
						}
						else if (pageX>item.x+item.getWidth())
						{
							// The pointer is right of this line.
							if (!directionFixed)
							{
								forward=true;
								directionFixed=true;
							}
							else if (!forward)
								return;
							j++;
						}
						else
						{
							// This line is correct.
							drawable.activate(this,display,this,pageX-item.x,pageY-item.y,true);
							repaint(0,0,width,height);
							return;
						}
					}
					// Change loop index based on current traversal
					// direction.
					if (forward)
					{
						// Continue through list from the next cell.
						i++;
					}
					else
					{
						// Continue reversed through list from the previous
						// cell.
						i--;
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				// Free some memory and try once more.
				try
				{
					if (releaseCaches())
						pointerPressed(x,y);
				}
				catch (OutOfMemoryError e2) {}
			}
			catch (ArrayIndexOutOfBoundsException e) {}
		}
	}

	/** Handles a pointer drag action by scrolling the page.
	 */
	protected void pointerDragged(int x,int y)
	{
		// Handle vertical scrolling.
		if (y!=pointerY)
		{
			// The page scrolls by the pointer's movement since the last event; the stored position
			// is then updated for the next event.
			scrollBy(y-pointerY);
			pointerY=y;
		}
		if (x!=pointerX)
		{
			scrollHorizontal(x-pointerX);
			pointerX=x;
		}
	}

	/** Paints the page contents and the status bar.
	 */
	private void drawContent(Graphics g)
	{
		// Clear background to white, and draw current form data.
		if (statusMessage==STATUS_DONE)
			visibleHeight=height;
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,width,visibleHeight);
		g.setColor(0x000000);
		// Layout is skipped when the dirty area lies only in the status bar, or when there is
		// nothing to draw.
		if (g.getClipY()<visibleHeight && lines!=null && (!lines.isEmpty()))
		{
			// Translate. Note that the clip region setting includes the
			// translation as well.
			if (scrollY>0 || scrollX>0)
				g.translate(-scrollX,-scrollY);
			
			// Scan backwards and forwards for a line at the right scroll
			// position.
			boolean foundVisibleLine=false;
			boolean lineStartReached=false;
			boolean searchForward=false;
			// The line cache may point past a page that has since become shorter, so it is clamped
			// before the search starts.
			if (currentLine>=lines.size())
				currentLine=lines.size()-1;
			// Walks backward from the cached line to a line at the scroll position, then on to a
			// line starting at x 0, and from there forward to the first line that reaches below
			// scrollY. Painting then starts at the beginning of a row.
			for (;currentLine>=0 && currentLine<lines.size();)
			{
				Block l=(Block)(lines.elementAt(currentLine));
				if (lineStartReached)
				{
					if (l.y+l.getHeight()>scrollY)
						break;
				}
				else
				{
					if (l.y<=scrollY && l.y+l.getHeight()>scrollY)
						foundVisibleLine=true;
					else if (foundVisibleLine)
					{
						if (l.x==0)
						{
							lineStartReached=true;
							continue;
						}
					}
					else if (l.y+l.getHeight()<=scrollY)
					{
						// After an anchor jump, search forward from here.
						if (anchorPending)
						{
							searchForward=true;
							currentLine++;
							continue;
						}
						// Otherwise, treat it as visible.
						foundVisibleLine=true;
						if (l.x==0)
						{
							lineStartReached=true;
							continue;
						}
					}
				}
				if (lineStartReached)
					currentLine++;
				else if (!searchForward)
					currentLine--;
				else
					break;
			}
			anchorPending=false;
			if (currentLine<0)
				currentLine=0;
			else if (currentLine>=lines.size())
				currentLine=lines.size()-1;

			// Find the first block at the current line.
			int vi=findCurrentBlock();
			// After a page scroll or an anchor jump, the selection moves to the first block on the
			// newly visible line.
			if (scrollPending)
			{
				currentBlock=vi;
				scrollPending=false;
			}

			// Paint the links and other drawables.
			Drawable firstSelectable=null;
			Drawable cur=null;
			if (blocks!=null && blocks.size()>0)
			{
				// Get the current and first visible blocks.
				cur=(Drawable)(blocks.elementAt(currentBlock));
				firstSelectable=(Drawable)(blocks.elementAt(vi));
			}

			Block l=null;
			boolean oneOutsidePagePainted=false;
			while (currentLine<lines.size())
			{
				l=(Block)(lines.elementAt(currentLine));
				if (l.y>=scrollY+visibleHeight)
				{
					// This line is outside the visible region - finish
					// processing.
					if (oneOutsidePagePainted && l.x==0)
						break;
					oneOutsidePagePainted=true;
				}
				else
				{
					// Draw all items on the current line.
					l.paint(g,cur!=null && cur.getIndex()<=currentLine && currentLine<cur.getIndex()+cur.getLineCount());
					if (firstSelectable!=null)
					{
						// Draw the blocks that include this line.
						for (;firstSelectable!=null && firstSelectable.getIndex()<=currentLine && currentLine<firstSelectable.getIndex()+firstSelectable.getLineCount();)
						{
							firstSelectable.paint(g,lines,currentBlock==vi);
							// Draw the next visible drawable if any.
							if (vi<blocks.size()-1)
								firstSelectable=(Drawable)(blocks.elementAt(++vi));
							else
								firstSelectable=null;
						}
					}
				}
				currentLine++;
			}
			// The page counts as ended only when the last line was reached and its bottom fits
			// above the visible height less the bottom margin; when no line was drawn at all it also
			// counts as ended.
			atEnd=(l==null) || ((currentLine>=lines.size()) && l.y+l.getHeight()<=scrollY+visibleHeight-bottomMargin);

			// Undo the translation before drawing the status bar.
			if (scrollY>0 || scrollX>0)
				g.translate(scrollX,scrollY);
		}

		// Draw the status bar at the bottom of the display, unless loading
		// is done.
		if (statusMessage!=STATUS_DONE)
		{
			g.setColor(0xffffff);
			g.fillRect(0,height-statusBarHeight-bottomMargin,width,statusBarHeight+bottomMargin);
			if (statusMessage!=null)
			{
				g.setColor(0x000000);
				g.setStrokeStyle(Graphics.SOLID);
				g.drawRect(0,height-statusBarHeight-bottomMargin,width-1,statusBarHeight-1);
				g.setColor(0xff0000);
				g.setFont(statusFont);
				// Taken under the same lock as reportProgress, so progress and its fill width are
				// read while the loader thread cannot change them.
				synchronized(this)
				{
					// Width of the red progress fill, scaled to the inner bar width. For example,
					// progress 50 on a 130 pixel wide canvas gives 50*128/100 = 64 pixels.
					int fillx=progress*(width-2)/100;
					g.fillRect(1,height-statusBarHeight-bottomMargin+1,fillx,statusBarHeight-2);
					// The message is drawn twice under two clips, white over the filled part and
					// red over the rest, so the text stays readable on both sides of the fill
					// edge.
					if (progress>0)
					{
						g.setColor(0xffffff);
						g.setClip(1,height-statusBarHeight-bottomMargin+1,fillx,statusBarHeight-2);
						g.drawString(statusMessage,2,height-statusBarHeight-bottomMargin+1,Graphics.TOP|Graphics.LEFT);
					}
					if (progress<100)
					{
						g.setColor(0xff0000);
						g.setClip(1+fillx,height-statusBarHeight-bottomMargin+1,width-2-fillx,statusBarHeight-2);
						g.drawString(statusMessage,2,height-statusBarHeight-bottomMargin+1,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}
	}

	/** Handle paint calls by drawing form data.
	 */
	protected void paint(Graphics gc)
	{
		try
		{
			if (offscreenGraphics==null)
			{
				drawContent(gc);
			}
			else
			{
				// The offscreen buffer gets the same clip as the screen, so drawContent can still
				// skip work when only the status bar is dirty.
				offscreenGraphics.setClip(gc.getClipX(),gc.getClipY(),gc.getClipWidth(),gc.getClipHeight());
				drawContent(offscreenGraphics);
				gc.drawImage(offscreenImage,0,0,Graphics.TOP|Graphics.LEFT);
			}
		}
		catch (Throwable t) {}
	}

	/** Searches, starting at the current block, for the block containing
	 * the current line during a paint call.
	 */
	private int findCurrentBlock()
	{
		int vi=currentBlock;
		if (blocks!=null && blocks.size()>0 && currentLine<lines.size())
		{
			try
			{
				// Search forward if the current block starts above the
				// current line.
				boolean searchForward=((Drawable)blocks.elementAt(vi)).getIndex()<currentLine;
				for (;;)
				{
					Drawable d=(Drawable)blocks.elementAt(vi);
					int start=d.getIndex();
					if (start==currentLine)
						return vi;
					if (start<currentLine)
					{
						for (int j=1;j<d.getLineCount();j++)
						{
							start++;
							if (start==currentLine)
								return vi;
						}
						// In a backward search, a block that ends before the current line means
						// the wanted block is the one after it.
						if (!searchForward)
						{
							if (vi<blocks.size()-1)
								vi++;
							return vi;
						}
						if (vi<blocks.size()-1)
						{
							vi++;
							continue;
						}
						return vi;
					}
					if (searchForward || vi<=0)
						return vi;
					vi--;
				}
			}
			catch (Exception e) {}
		}
		return vi;
	}

	// ********************************************************************

	/** Status string used while contacting the server. */
	static final String STATUS_CONTACTING="Contacting server";
	/** Status string used while waiting for a server reply. */
	static final String STATUS_WAITING="Waiting for reply";
	/** Status string used while loading text. */
	static final String STATUS_LOADING_TEXT="Loading text";
	/** Status string used while loading images. */
	static final String STATUS_LOADING_IMAGES="Loading images";
	/** Status string used when loading has finished. */
	static final String STATUS_DONE="Done loading";
	/** Message reported for an out of memory error without a message. */
	private static final String STATUS_OUT_OF_MEMORY="Out of memory";

	/** Reports loading progress (0-100). If <code>error</code> is non-null,
	 * loading is marked as done and the error is shown in an alert, or
	 * kept until the canvas is next shown.
	 * @param message the status text
	 * @param progress percent processed 0-100
	 * @param error an optional error object
	 */
	void reportProgress(String message,int progress,Throwable error)
	{
		// The strings are compared by reference, because status messages are the shared STATUS_
		// constants; an error is always reported, even when nothing else changed.
		if (this.progress!=progress || statusMessage!=message || error!=null)
		{
			synchronized (this) // *** Start of lock ***
			{
				this.progress=progress;
				if (error!=null)
				{
					String em=error.getMessage();
					if (em==null)
					{
						if (error instanceof OutOfMemoryError)
							em=STATUS_OUT_OF_MEMORY;
						else
							em=error.toString();
					}
					// An alert can only replace the canvas while it is shown. Otherwise the
					// message is kept, and showNotify displays it once the canvas is shown again.
					if (isShown())
					{
						errorAlert.setString(em);
						display.setCurrent(errorAlert);
					}
					else
						pendingError=em;
					statusMessage=STATUS_DONE;
				}
				else
					statusMessage=message;
			} // *** End of lock ***
			// Only the status bar region is repainted, because only the progress and message
			// changed.
			repaint(0,visibleHeight,width,statusBarHeight);
		}
	}

	/** Shows a deferred error in an alert box when the canvas is shown.
	 */
	protected void showNotify()
	{
		if (pendingError!=null)
		{
			errorAlert.setString(pendingError);
			pendingError=null;
			display.setCurrent(errorAlert,this);
		}
	}
	
	// ********************************************************************

	/** Loads the full-size version of the image at the current scroll
	 * position.
	 * @return <code>true</code> if an image was found and its loading
	 *   was started
	 */
	public boolean openFullSizeImage()
	{
		try
		{
			if (lines!=null)
			{
				// Find the last image above the screen, or the first
				// visible one.
				ImageCell imageCell=null;
				Enumeration walk=lines.elements();
				while (walk.hasMoreElements())
				{
					Block item=(Block)walk.nextElement();
					if (item instanceof ImageCell)
					{
						// The last image that ends above the screen is remembered, but the first
						// image at or below scrollY replaces it when it is on screen or nothing
						// was found earlier.
						if (item.y+item.getHeight()<=scrollY)
							imageCell=(ImageCell)item; // Assign the last image
						else
						{
							if (imageCell==null || item.y<scrollY+visibleHeight)
								imageCell=(ImageCell)item; // Assign the first image
							break;
						}
					}
				}

				// Request the full-size version of the image.
				if (imageCell!=null)
				{
					// The full-size request uses the image key with a "fullsize:" prefix added
					// once, and any fragment removed.
					String src=imageCell.key;
					if (!src.startsWith("fullsize:"))
						src="fullsize:"+src;
					int anchorPos=src.indexOf('#');
					if (anchorPos>=0)
						src=src.substring(0,anchorPos);
					loadPage(src);
					return true;
				}
				return false;
			}
		}
		catch (Exception e) {}
		return false;
	}
	
	/** Assigns an optional command offered on pages with images.
	 * @param c the command
	 */
	public void setImageCommand(Command c)
	{
		imageCommand=c;
	}

	/** Add the image command if set.
	 */
	void addImageCommand()
	{
		if (imageCommand!=null)
			addCommand(imageCommand);
	}
}
