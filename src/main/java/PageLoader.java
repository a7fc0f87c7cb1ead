import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * This class takes care of loading the requested page over HTTP, either from a
 * URL or as a response to a form submit.
 **/
class PageLoader implements Runnable {
    
    /** Service id sent in the request */
    private final static int SERVICE_GEN_CONTENT = 18;

    /** Tags that must be on their own lines */
    private final static String BLOCK_TAGS = "/p/br/div/form/center/li/ul/ol" +
            "/h1/h2/h3/h4/h5/h6/blockquote/dt/dd/pre/address/";
    
    private String userAgent;
    private String acceptLanguage;
    private boolean loadImages;
    private int viewWidth;
    private int viewHeight;
    private BrowserCanvas browser;
    private String pageUrl;
    private String formMethod;
    private String formEnctype;
    private FormField[] formFields;
    private String charset; // of the submitted form
    private String reference;
    private boolean noCache;
    private volatile boolean cancelled = false;
    private int imageCount = 0;
    private int lastProgress = 0;
    private int lastState = LoadListener.STATE_CONTACTING;
    private Vector items; // of Block
    private Vector controls; // of Drawable
    private Vector forms; // of RadioGroup
    private Hashtable anchors;

    PageLoader(BrowserCanvas browser, String url, String method,
            String enctype, FormField[] fields,  String charset,
            String reference, boolean noCache, Vector items,
            Vector controls, Vector forms, Hashtable anchors) {
        this.browser = browser;
        pageUrl = url;
        formMethod = method;
        formEnctype = enctype;
        formFields = fields;
        this.charset = charset;
        this.reference = reference;
        this.noCache = noCache;
        this.items = items;
        this.controls = controls;
        this.forms = forms;
        this.anchors = anchors;
        userAgent = browser.userAgentFull;
        acceptLanguage = browser.acceptLanguage;
        loadImages = browser.imagesEnabled;
        viewWidth = browser.width;
        viewHeight = browser.height;
        font = browser.font;
        lineHeight = font.getHeight();
    }
    
    /** Signal the load process to stop, typically because the user hits the
     *  Stop button. */
    void cancel() {
        cancelled = true;
    }
    
    /**
     * Writes the XML request. Any form fields are XML escaped.
     **/
    private void writeRequest(Writer outs) throws IOException {
        outs.write("<req vid=\"" + SERVICE_GEN_CONTENT +
                "\" ver=\"1.7\">");
        outs.write("<uri");
        if (reference != null) {
            outs.write(" ref=\"" + escapeXml(reference, true) + '\"');
        }
        if (noCache) {
            outs.write(" noCache=\"1\"");
        }
        outs.write('>' + escapeXml(pageUrl, false) + "</uri>");
        outs.write("<display width=\"" + viewWidth + "\" height=\"" + viewHeight
                + "\" images=\"" + loadImages + "\" cookies=\"" +
                browser.cookieMode + "\" isColor=\"" +
                browser.colorDisplay + "\" numColors=\"" +
                browser.numColors + "\"/>");
        if (formFields != null) {
            outs.write("<f");
            if (formMethod != null) {
                outs.write(" method=\"" + escapeXml(formMethod, true) +'\"');
            }
            if (formEnctype != null) {
                outs.write(" enctype=\"" + escapeXml(formEnctype, true) +'\"');
            }
            if (charset != null) {
                outs.write(" charset=\"" + escapeXml(charset, true) +'\"');
            }
            outs.write('>');
            for (int i = 0; i < formFields.length; i++) {
                outs.write("<nv n=\"");
                outs.write(escapeXml(formFields[i].name, true));
                outs.write("\" v=\"");
                outs.write(escapeXml(formFields[i].value, true));
                outs.write("\"/>");
            }
            formFields = null;
            outs.write("</f>");
        }
        outs.write("</req>");
    }
    
    /**
     * Simple URL decoding of the specified String, turning characters in the
     * form %XX to the corresponding byte.
     **/
    static String decodeUrl(String s) {
        // Strings without '%' are returned unchanged, which also skips allocating a buffer on the
        // common path.
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuffer result = new StringBuffer();
        for (int pos = 0; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            // A '%' needs two following characters to be decoded; the check is "pos + 2 < length",
            // so a "%41" that ends the string exactly is copied literally, e.g. "a%41" stays
            // "a%41" while "a%41b" becomes "aAb".
            if (c == '%' && pos + 2 < s.length()) {
                try {
                    // Each %XX pair becomes a single char with that value, not a multi-byte UTF-8
                    // sequence, so "%C3%A9" decodes to two chars.
                    result.append((char) Integer.parseInt(
                        s.substring(pos + 1, pos + 3), 16));
                    pos += 2;
                    continue;
                } catch (NumberFormatException nfe) {
                    // just print the % and move on
                }
            }
            result.append(c);
        }
        return result.toString();
    }
    
    /**
     * Search the given Set-Cookie header for the JSESSIONID, that is, the
     * session ID cookie of the web server.
     *
     * @return the Web server session ID, or null if not present
     */
    private String extractSessionId(String scHeader) {
        // Only the first "JSESSIONID=" in the header is used; the value runs up to the next ';' or
        // to the end of the header.
        int sessionIdStart = scHeader.indexOf("JSESSIONID=");
        if (sessionIdStart == -1) {
            return null; // no such cookie set
        }
        int sessionIdEnd = scHeader.indexOf(';', sessionIdStart);
        if (sessionIdEnd == -1) {
            // no semi-colon, session id runs to end of header
            return scHeader.substring(sessionIdStart + 11 /* = "JSESSIONID=" */);
        }
        // The offset 11 is the length of "JSESSIONID=", e.g. "JSESSIONID=abc; Path=/" yields
        // "abc".
        return scHeader.substring(sessionIdStart + 11, sessionIdEnd);
    }
    
    /**
     * @return true if the given URL is to be fetched in secure mode
     */
    private boolean isSecure(String url) {
        // The comparison ignores case, so "HTTPS:" and "Fullsize:https:" also count as secure.
        url = url.toLowerCase();
        return url.startsWith("https:")
                || url.startsWith("fullsize:https:"); // fullsize protocol
    }
    
    public void run() {
        HttpConnection connection = null;
        InputStream ins = null;
        OutputStreamWriter outs = null;
        try {
            // extract anchor from URI
            String anchor = null;
            // The fragment is stripped before the request is written, so the server never sees it,
            // and it is applied only after layout, through scrollToAnchor.
            int hashPos = pageUrl.indexOf('#');
            if (hashPos >= 0) {
                anchor = pageUrl.substring(hashPos + 1);
                pageUrl = pageUrl.substring(0, hashPos);
            }
            reportProgress(LoadListener.STATE_CONTACTING, 0, null);
            boolean secure = isSecure(pageUrl);
            // The request always goes to a proxy URL held by the browser rather than to pageUrl;
            // which field is used depends on whether the page URL is secure.
            String url = (secure) ? browser.secureServerUrl : browser.serverUrl;
            if (url == null) {
                throw new IOException((secure ? "Secure " : "")
                        + "ReqwirelessWeb server not set");
            }
            // This checks the proxy URL's own scheme, not the page's; only this flag decides
            // whether the X-RW-SID header is sent and stored.
            boolean isSecure = url.toLowerCase().startsWith("https:");
            // prepare connection
            try {
                connection = (HttpConnection) Connector.open(url);
            } catch (ConnectionNotFoundException cnfe) {
                // Only the secure case gets a clearer message; any other
                // ConnectionNotFoundException is rethrown unchanged.
                if (secure) {
                    throw new ConnectionNotFoundException("This resource "
                                + "requires a secure (HTTPS) connection, which "
                                + "is not supported by your device.");
                } else {
                    throw cnfe;
                }
            }
            // The request properties must all be set before openOutputStream, because
            // HttpConnection leaves Setup state once data is written.
            connection.setRequestMethod("POST");
            if (browser.smallScreen) {
                connection.setRequestProperty("Connection", "close");
            }
            String sessionId = browser.sessionId;
            if (sessionId != null) {
                // JSESSIONID: Stores session ID so web server can separate
                // visits
                connection.setRequestProperty("Cookie",
                                              "JSESSIONID=" + sessionId);
            }
            if (isSecure) {
                // Secure mode: Pass secure session ID
                String secureSessionId = browser.secureSessionId;
                if (secureSessionId != null) {
                    connection.setRequestProperty("X-RW-SID", secureSessionId);
                }
            }
            connection.setRequestProperty("Content-Type", "text/xml");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (acceptLanguage != null) {
                connection.setRequestProperty("Accept-Language",
                                              acceptLanguage);
            }
            String clientID = browser.clientId;
            if (clientID != null) {
                connection.setRequestProperty("X-RW-ClientID", clientID);
            }
            // The cancel flag is polled after each blocking step (setup, send, open reply) so that
            // Stop takes effect between network operations.
            Thread.yield();
            if (cancelled) {
                return;
            }
            // send request
            outs = new OutputStreamWriter(connection.openOutputStream());
            writeRequest(outs);
            // Closing the writer flushes the XML body; the response is read only after that.
            outs.close();
            Thread.yield();
            if (cancelled) {
                return;
            }
            reportProgress(LoadListener.STATE_CONTACTING, 100, null);
            reportProgress(LoadListener.STATE_WAITING, 0, null);
            ins = connection.openInputStream();
            Thread.yield();
            if (cancelled) {
                return;
            }
            // The session cookie is replaced whenever a Set-Cookie header is present, and becomes
            // null if that header carries no JSESSIONID.
            String scHeader = connection.getHeaderField("Set-Cookie");
            if (scHeader != null) {
                String scID = extractSessionId(scHeader);
                browser.sessionId = scID;
            }
            // Acquire client ID
            String clientHeader = connection.getHeaderField("X-RW-ClientID");
            if (clientHeader != null) {
                RecordStore rs = null;
                DataOutputStream dataout = null;
                try {
                    // The client ID is kept in record 1 of the "clientID" store; setRecord fails
                    // with InvalidRecordIDException on the first run, and the record is then added
                    // instead.
                    rs = RecordStore.openRecordStore("clientID", true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    dataout = new DataOutputStream(baos); // encodes write*()
                    dataout.writeUTF(clientHeader);
                    dataout.flush();
                    byte[] data = baos.toByteArray();
                    try {
                        rs.setRecord(1, data, 0, data.length);
                    } catch (InvalidRecordIDException irie) {
                        rs.addRecord(data, 0, data.length);
                    }
                    // browser.clientId is updated only after the record was written; if storing
                    // fails, it keeps its old value.
                    browser.clientId = clientHeader;
                } catch (Exception e) {
                    // ignore, storing is retried on every connect anyway
                } finally {
                    if (dataout != null) {
                        dataout.close();// closes underlying baos too
                    }
                    if (rs != null) {
                        try {
                            rs.closeRecordStore();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (isSecure) {
                // Secure mode: store assigned secure session ID
                String sidHeader = connection.getHeaderField("X-RW-SID");
                if (sidHeader != null) {
                    browser.secureSessionId = sidHeader;
                }
            }
            String location = connection.getHeaderField("Content-Location");
            // If no Content-Location header came back, location is null and this produces the
            // string "null#anchor".
            if (anchor != null) {
                location = location + '#' + anchor;
            }
            browser.setBasePath(location);
            reportProgress(LoadListener.STATE_WAITING, 100, null);
            // The reply's content type picks one of three loaders.
            String mimeType = connection.getType();
            if (mimeType == null) {
                throw new IOException("Unexpected server response");
            }
            if (mimeType.startsWith("multipart/related")) {
                // loads both HTML and images
                readMultipart(connection, ins);
                // Progress is forced to images at 100 ("Done loading") unless the multipart
                // reader already reported exactly that state.
                if (lastState != LoadListener.STATE_LOADING_IMAGES
                    || lastProgress != 100) {
                    reportProgress(LoadListener.STATE_LOADING_IMAGES, 100, null);
                }
            } else if (mimeType.startsWith("text/xml")) {
                // loads HTML only
                int contentLength = (int) connection.getLength();
                parseHtml(ins, contentLength);
                reportProgress(LoadListener.STATE_LOADING_IMAGES, 100, null);
            } else if (mimeType.startsWith("image/")) {
                // loads a single image
                anchor = null;
                reportProgress(LoadListener.STATE_LOADING_TEXT, 100, null);
                reportProgress(LoadListener.STATE_LOADING_IMAGES, 0, null);
                // note that the image loader does not close the stream
                browser.horizontalScroll = (location != null
                                        && location.startsWith("fullsize:"));
                loadImage(ins, location, (int) connection.getLength(), true);
                reportProgress(LoadListener.STATE_LOADING_IMAGES, 100, null);
            } else {
                throw new IOException("Unexpected server response");
            }
            Thread.yield();
            if (cancelled) {
                return;
            }
            // scroll to the requested anchor
            if (anchor != null) {
                browser.scrollToAnchor(decodeUrl(anchor));
                browser.repaint(0, 0, viewWidth, viewHeight);
            }
        } catch (OutOfMemoryError oome) {
            // trying to minimize the chance of another OOME within reportProg
            userAgent = null;
            acceptLanguage = null;
            pageUrl = null;
            formMethod = null;
            formEnctype = null;
            charset = null;
            reference = null;
            System.gc();
            // Errors are reported with the last state and percent, so the listener knows which
            // phase failed.
            reportProgress(lastState, lastProgress, oome);
        } catch (Exception exception) {
            Thread.yield();
            reportProgress(lastState, lastProgress, exception);
        } finally {
            // The streams and the connection are closed in that order; an IOException from any of
            // them skips the closes after it.
            try {
                if (ins != null) {
                    ins.close();
                }
                if (outs != null) {
                    outs.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ioe) {
            }
        }
    }
    
    /**
     * Read a multipart document synchronously. The data is passed along to the
     * BrowserCanvas.
     *
     * @param connection the Connection the stream belongs to
     * @param stream the stream to read data from
     * @throws java.io.IOException if reading from connection fails
     **/
    private void readMultipart(HttpConnection connection,
            InputStream stream) throws IOException {
        // Each part starts with a boundary line that hasMoreLines skips; the part's headers
        // follow, ending at the first line without a ':' after position 0.
        while (hasMoreLines(stream)) {
            // read headers
            String type = null;
            String location = null;
            int length = -1;
            String line;
            while (true) {
                line = readLine(stream);
                Thread.yield();
                if (cancelled) {
                    return;
                }
                int breakpoint = line.indexOf(':');
                // An empty line, or a line that starts with ':', ends the header block.
                if (breakpoint <= 0) {
                    break;
                }
                String key = line.substring(0, breakpoint);
                String value = line.substring(breakpoint + 1).trim();
                if (key.equals("Content-Type")) {
                    type = value;
                } else if (key.equals("Content-Length")) {
                    // A malformed Content-Length or X-Images value throws NumberFormatException,
                    // which aborts the whole load.
                    length = Integer.parseInt(value);
                } else if (key.equals("Content-Location")) {
                    location = value;
                } else if (key.equals("X-Images")) {
                    imageCount = Integer.parseInt(value);
                }
            }
            // read content
            if (type != null) {
                if (type.startsWith("image/")) {
                    loadImage(stream, location, length, false);
                    if (imageCount > 0) {
                        // Image progress is taken as the number of cached images
                        // (browser.images.size()) over the announced count, e.g. 3 of 4 gives 75.
                        reportProgress(LoadListener.STATE_LOADING_IMAGES, 100 *
                                browser.images.size() / imageCount, null);
                    }
                } else if (type.startsWith("text/xml")) {
                    // The text part is wrapped so that the parser cannot read past its
                    // Content-Length into the next part.
                    parseHtml(new LimitedInputStream(stream, length), length);
                    reportProgress(LoadListener.STATE_LOADING_IMAGES,
                            (imageCount == 0) ? 100 : 0, null);
                }
            }
            Thread.yield();
            if (cancelled) {
                return;
            }
            // peek for EOF
            if (stream.read() == -1) {
                break;
            }
        }
    }
    
    /**
     * @return the next line of text from the stream, excluding the LF. Stops
     * early at EOF or when loading is cancelled.
     */
    private String readLine(InputStream stream) throws IOException {
        StringBuffer result = new StringBuffer();
        while (true) {
            int ch = stream.read();
            // A CR before the LF is kept in the line; header values lose it through trim(), but
            // keys do not.
            if (cancelled || ch == -1 || ch == '\n') {
                break;
            }
            result.append((char) ch);
        }
        return result.toString();
    }
    
    /**
     * Skips the rest of the current line, typically a boundary. Returns false
     * if EOF is reached first or loading was cancelled.
     */
    private boolean hasMoreLines(InputStream stream) throws IOException {
        int ch;
        do {
            ch = stream.read();
            if (cancelled || ch == -1) {
                return false;
            }
        } while (ch != '\n');
        return true;
    }
    
    /**
     * Report the specified status of the loading operation to the load
     * listener.
     **/
    private void reportProgress(int what, int percent, Throwable error) {
        // Once cancelled, nothing more is reported, not even errors.
        if (cancelled) {
            return;
        }
        String message = null;
        switch (what) {
            case LoadListener.STATE_CONTACTING:
                message = "Contacting server";
                break;
            case LoadListener.STATE_WAITING:
                message = "Waiting for reply";
                break;
            case LoadListener.STATE_LOADING_TEXT:
                message = "Loading text";
                break;
            case LoadListener.STATE_LOADING_IMAGES:
                if (percent == 100) {
                    message = "Done loading";
                } else {
                    message = "Loading images";
                }
                break;
        }
        // The browser always gets the message, but the listener is only told when the percent
        // changes, on 100, on errors and on STATE_CONTACTING, which limits the calls made per byte.
        browser.reportProgress(message, percent, error);
        lastState = what;
        LoadListener listener = browser.getListener();
        if (listener != null && (percent != lastProgress
                || percent == 100 || error != null
                || what == LoadListener.STATE_CONTACTING)) {
            listener.reportState(what, percent, error);
            lastProgress = percent;
        }
    }
    
    /**
     * Read len bytes synchronously off the connection, yielding and reporting
     * on progress in the process. This causes lastProgress and such to be
     * updated if reportState >= 0.
     *
     * @return the buffer of len bytes, possibly only partly filled
     */
    private byte[] readBytes(InputStream stream, int len, int reportState)
            throws IOException {
        // The buffer has full length even if the stream ends early; the bytes that were not read
        // stay zero.
        byte[] bytes = new byte[len];
        int offset = 0;
        while (offset < len) {
            int read;
            // With the status bar visible, the data is read one byte at a time and the loop yields
            // every 128 bytes so progress keeps moving; otherwise it reads bulk chunks of at most
            // 256 bytes.
            if (browser.statusBarVisible) {
                // read byte by byte, yielding every 128 bytes
                while ((read = stream.read()) != -1) {
                    bytes[offset++] = (byte) read;
                    if (offset % 128 == 0 || offset >= len) {
                        break;
                    }
                }
                Thread.yield();
                if (cancelled || read == -1) {
                    break;
                }
            } else {
                // A chunk is never more than the bytes left, e.g. 600 bytes are read as 256, 256
                // and 88.
                int readlength = (len - offset < 256) ? len - offset : 256;
                read = stream.read(bytes, offset, readlength);
                Thread.yield();
                if (cancelled || read == -1) {
                    break;
                }
                offset += read;
            }
            if (reportState >= 0) {
                // Progress tops out at 95 during the read; the caller reports the final 100.
                // Overflow needs offset above about 22 million bytes.
                reportProgress(reportState, 95 * offset / len, null);
            }
        }
        return bytes;
    }
    
    /**
     * This method reads and parses an HTML tag soup document from the stream.
     * It is up to the caller to close the stream.
     *
     * @param stream the HTML tag soup to parse
     */
    private void parseHtml(InputStream stream, int contentLength)
            throws IOException {
            
        // initialize
        if (imageCount > 0) {
            // page uses images
            browser.images = new Hashtable();
            browser.addImageCommand();
        } else {
            // page does not use images
            browser.images = null;
        }
        try {
            // go through all the HTML items
            HtmlLexer lexer = new HtmlLexer(new InputStreamReader(stream));
            fontStack = new Stack();
            LinkSegment curLink = null;
            ImageButton curButton = null;
            RadioGroup form = null; // current form, if in one
            Option textFieldOption = null; // current textarea
            ListOption curListBox = null; // current select
            String curOptionValue = null; // value of the current option
            String curOptionText = null; // text of the current option
            MapArea mapAreas = null; // linked list
            MapArea lastArea = null; // trailing end of the linked list
            boolean curSelected = false; // current option selected?
            int ignoreLevel = 0; // non-zero inside <head>
            int titleLevel = 0; // non-zero inside <title>
            int preLevel = 0; // non-zero inside <pre>
            int listItem = -1; // current list item number, -1 if not in list
            Stack listNumberStack = null;
            
            while (true) {
                Thread.yield();
                if (cancelled) {
                    return;
                }
                // The token codes are 1 = end, 2 = start tag, 3 = end tag and 4 = text.
                switch (lexer.nextToken()) {
                    case 1:
                        // end of document
                        reportProgress(LoadListener.STATE_LOADING_TEXT, 100, null);
                        return;
                        
                    case 2:
                        if (contentLength > 0) {
                            reportProgress(LoadListener.STATE_LOADING_TEXT,
                                    100 * lexer.getPosition() / contentLength, null);
                        } else {
                            reportProgress(LoadListener.STATE_LOADING_TEXT, 69, null);
                        }
                        // process start tag
                        String tag = lexer.getTagName();
                        // Inside <head>, only <title> is tracked; every other tag is ignored until
                        // </head>.
                        if (ignoreLevel != 0) {
                            if (tag.equals("title")) {
                                titleLevel = 1;
                            }
                        } else {
                            if (tag.equals("head")) {
                                ignoreLevel = 1;
                            } else if (isBlockTag(tag)) {
                                // A block tag starts a new line only when the current line has
                                // content or the tag is inside <pre>; every block tag except <br>
                                // also adds a third of the font height as a gap.
                                if (currentX > 0 || preLevel != 0) {
                                    if (!tag.equals("br")) {
                                        currentY += font.getHeight() / 3;
                                    }
                                    newLine(font.getHeight());
                                }
                                if (tag.equals("li")) {
                                    // it's a list item, prefix with a bullet
                                    StringBuffer buffer = new StringBuffer(2);
                                    if (listNumberStack != null) {
                                        // Nested lists are indented by two non-breaking spaces per
                                        // level, up to four levels.
                                        for (int i = 0;
                                             i < listNumberStack.size()
                                             && i < 4; i++) {
                                            buffer.append('\u00A0');
                                            buffer.append('\u00A0');
                                        }
                                    }
                                    if (listItem > 0) {
                                        buffer.append(String.valueOf(listItem++));
                                        buffer.append('.');
                                    } else {
                                        buffer.append('*');
                                    }
                                    layoutText(buffer.toString(), null);
                                    currentX += font.charWidth(' ');
                                } else if (tag.equals("ul") || tag.equals("ol")) {
                                    // The number of the enclosing list is saved only when already
                                    // inside a list; listItem is 0 for <ul> and counts from 1 for
                                    // <ol>.
                                    if (listItem >= 0) {
                                        // stack a frame
                                        if (listNumberStack == null) {
                                            listNumberStack =
                                                    new Stack();
                                        }
                                        listNumberStack.push(
                                                new Integer(listItem));
                                    }
                                    listItem = (tag.equals("ol")) ? 1 : 0;
                                } else if (tag.charAt(0) == 'h') {
                                    // a heading, h1 - h6
                                    char last = tag.charAt(1);
                                    // Headings replace the font without pushing it; the closing
                                    // tag restores browser.font, so heading styles do not nest.
                                    font = Font.getFont(font.getFace(),
                                        browser.statusBarVisible ?
                                            Font.STYLE_PLAIN : Font.STYLE_BOLD,
                                        (last == '1' || last == '2') ?
                                            Font.SIZE_LARGE :
                                            Font.SIZE_MEDIUM);
                                } else if (tag.equals("form")) {
                                    // form
                                    form = new RadioGroup(
                                        lexer.getAttribute("action"),
                                        lexer.getAttribute("method"),
                                        lexer.getAttribute("enctype"),
                                        lexer.getAttribute("accept-charset"));
                                    if (forms != null) {
                                        forms.addElement(form);
                                    }
                                } else if (tag.equals("pre")) {
                                    preLevel = 1;
                                    pushMonospaceFont();
                                } else if (tag.equals("address")) {
                                    pushItalicFont();
                                }
                                
                            } else if (tag.equals("a")) {
                                // hyperlink
                                String href = lexer.getAttribute("href");
                                if (href != null) {
                                    // An <a> that was never closed is finished here, which pops
                                    // its underlined font so the font stack stays balanced.
                                    if (curLink != null) {
                                        // close off previous link that was
                                        // not explicitly closed by </a>
                                        finishLink(curLink);
                                    }
                                    curLink = new LinkSegment(href);
                                    fontStack.push(font);
                                    font = Font.getFont(font.getFace(),
                                            font.getStyle() | Font.STYLE_UNDERLINED,
                                            font.getSize());
                                    // Text laid out while a link is open gets textColor 255 (blue);
                                    // finishLink sets it back to 0.
                                    textColor = 255;
                                }
                                // handle local anchors
                                String anchor = lexer.getAttribute("name");
                                if (anchor != null && anchors != null) {
                                    // A named anchor records the top Y of the current line for
                                    // scrolling.
                                    anchors.put(anchor, new Integer(currentY));
                                }
                            } else if (loadImages && tag.equals("img")) {
                                // image
                                boolean isFresh = parseImage(lexer,
                                    (curLink != null) ? curLink
                                                      : curButton);
                                if (isFresh
                                        && lexer.getAttribute("usemap") == null) {
                                    if (curLink != null
                                            && lexer.getAttribute("ismap") != null) {
                                        curLink.setSendCoordinates(true);
                                    }
                                }
                            } else if (tag.equals("b")) {
                                // bold phrase
                                fontStack.push(font);
                                // In this mode the font is pushed but not changed, so </b> still
                                // pops a matching entry.
                                if (!browser.statusBarVisible) {
                                    font = Font.getFont(font.getFace(),
                                        font.getStyle() | Font.STYLE_BOLD,
                                        font.getSize());
                                }
                            } else if (tag.equals("i")) {
                                // italic phrase
                                pushItalicFont();
                            } else if (tag.equals("input")) {
                                // HTML form input box
                                String type = lexer.getAttribute("type");
                                if (type == null || type.equals("text")
                                        || type.equals("password")) {
                                    // text field displayed in form
                                    int maxLength = -1;
                                    int cols = 20;
                                    try {
                                        String maxLengthString =
                                            lexer.getAttribute("maxlength");
                                        if (maxLengthString != null) {
                                            maxLength = Integer.parseInt(
                                                    maxLengthString);
                                        }
                                        String colsString =
                                            lexer.getAttribute("size");
                                        if (colsString != null) {
                                            cols = Integer.parseInt(colsString);
                                        }
                                    } catch (NumberFormatException nfe) {
                                    }
                                    String value = lexer.getAttribute("value");
                                    if (value == null) {
                                        value = "";
                                    }
                                    addTextField(lexer.getAttribute("name"),
                                              value, 1, cols, maxLength,
                                              "password".equals(type) ?
                                                  TextField.PASSWORD
                                                  : 0, form);
                                } else if (type.equals("checkbox")) {
                                    // checkbox
                                    String value;
                                    if ((value = lexer.getAttribute("value")) == null) {
                                        value = "on";
                                    }
                                    BooleanOption op =
                                        new BooleanOption(
                                        lexer.getAttribute("name"),
                                        value,
                                        lexer.getAttribute("checked") != null);
                                    if (form != null) {
                                        form.addOption(op);
                                    }
                                    controls.addElement(
                                            new ControlEntry(op, items.size()));
                                    // Checkboxes are drawn two pixels smaller than the font
                                    // height, and radio buttons at the full font height.
                                    int side = font.getHeight() - 2;
                                    if (side > viewWidth - currentX) {
                                        newLine(side + 2);
                                    } else {
                                        ensureLineHeight(side + 2);
                                    }
                                    TextFieldItem cb =
                                            new TextFieldItem(op,
                                            currentX, computeY(side),
                                            side, side, 0, null);
                                    items.addElement(cb);
                                    currentX += side + 1;
                                } else if (type.equals("radio")) {
                                    // radio button
                                    String value = lexer.getAttribute("value");
                                    if (value == null) {
                                        value = "on";
                                    }
                                    RadioOption op =
                                        new RadioOption(form,
                                        lexer.getAttribute("name"),
                                        value,
                                        lexer.getAttribute("checked") != null);
                                    if (form != null) {
                                        form.addRadioButton(op);
                                    }
                                    controls.addElement(
                                            new ControlEntry(op, items.size()));
                                    int side = font.getHeight();
                                    if (side > viewWidth - currentX) {
                                        newLine(side + 2);
                                    } else {
                                        ensureLineHeight(side + 2);
                                    }
                                    TextFieldItem cb =
                                            new TextFieldItem(op,
                                            currentX, computeY(side),
                                            side, side, 0, null);
                                    items.addElement(cb);
                                    currentX += side + 1;
                                } else if (type.equals("submit")
                                        || type.equals("reset")) {
                                    // submit button
                                    Option op = null;
                                    String value = lexer.getAttribute("value");
                                    if (type.equals("reset")) {
                                        if (value == null || value.length() == 0) {
                                            value = "Reset";
                                        }
                                    } else {
                                        if (value == null || value.length() == 0) {
                                            value = "Submit";
                                        }
                                        op = new Option(lexer.getAttribute("name"),
                                                value, false);
                                        if (form != null) {
                                            form.addOption(op);
                                        }
                                    }
                                    value = '\u00A0' + value + '\u00A0';
                                    ImageButton button = new ImageButton(
                                            form, op, null);
                                    // The button wraps only if it would overflow and the line
                                    // already has content; a button wider than the view is left
                                    // for layoutText to split.
                                    if (font.stringWidth(value) > viewWidth - currentX && currentX > 0) {
                                        newLine(font.getHeight() + 1);
                                    }
                                    currentX = layoutText(value, button) + 1;
                                    controls.addElement(button);
                                    curButton = null;
                                } else if (type.equals("hidden")) {
                                    // hidden field
                                    if (form != null) {
                                        String name = lexer.getAttribute("name");
                                        if (name != null) {
                                            String value = lexer.getAttribute("value");
                                            if (value == null) {
                                                value = "";
                                            }
                                            form.addOption(
                                                new Option(name, value, true));
                                        }
                                    }
                                } else if (type.equals("image")) {
                                    String name = lexer.getAttribute("name");
                                    if (name == null) {
                                        name = "";
                                    }
                                    // Image input coordinates are named "name.x" and "name.y", or
                                    // just "x" and "y" when there is no name.
                                    if (name.length() > 0) {
                                        name = name + '.';
                                    }
                                    Option x = new Option(name + 'x',
                                        null, false);
                                    Option y = new Option(name + 'y',
                                        null, false);
                                    if (form != null) {
                                        form.addOption(x);
                                        form.addOption(y);
                                    }
                                    ImageButton imageButton =
                                            new ImageButton(form, x, y);
                                    // With images off, or when the image cannot be laid out, the
                                    // alt text is used as the clickable button instead.
                                    if (!loadImages
                                            || !parseImage(lexer, imageButton)) {
                                        // no image shown, add alt text
                                        String alt = lexer.getAttribute("alt");
                                        if (alt != null) {
                                            currentX = layoutText(
                                                alt, imageButton) + 1;
                                        }
                                    }
                                    controls.addElement(imageButton);
                                    curButton = null;
                                }
                            } else if (tag.equals("select")) {
                                // <select> drop-down list; multiple values
                                curListBox = 
                                    new ListOption(lexer.getAttribute("name"),
                                    lexer.getAttribute("multiple") != null);
                            } else if (tag.equals("option")) {
                                // <option> item in drop-down list
                                curOptionValue = lexer.getAttribute("value");
                                curSelected = (lexer.getAttribute("selected")
                                    != null);
                                // body set with the closing tag
                            } else if (tag.equals("textarea")) {
                                // <textarea> multi-line text input; the
                                // value attribute is ignored
                                int rows = 3;
                                int cols = 30;
                                try {
                                    String rowsString = lexer.getAttribute("rows");
                                    if (rowsString != null) {
                                        rows = Integer.parseInt(rowsString);
                                    }
                                    String colsString = lexer.getAttribute("cols");
                                    if (colsString != null) {
                                        cols = Integer.parseInt(colsString);
                                    }
                                } catch (NumberFormatException nfe) {
                                }
                                // body set with the closing tag
                                textFieldOption = addTextField(lexer.getAttribute(
                                    "name"), null, rows, cols, -1, 0, form);
                            } else if (tag.equals("area")) {
                                // client-side image map
                                if (loadImages) {
                                    String href = lexer.getAttribute("href");
                                    String shape = lexer.getAttribute("shape");
                                    // Unknown shapes keep areaType -1.
                                    short areaType = -1;
                                    if (shape == null || shape.equals("rect")) {
                                        areaType = MapArea.SHAPE_RECT;
                                    } else if (shape.equals("circle")) {
                                        areaType = MapArea.SHAPE_CIRCLE;
                                    } else if (shape.equals("poly")) {
                                        areaType = MapArea.SHAPE_POLY;
                                    } else if (shape.equals("default")) {
                                        areaType = MapArea.SHAPE_DEFAULT;
                                    }
                                    int[] coords = parseIntList(
                                            lexer.getAttribute("coords"));
                                    MapArea newArea = new MapArea(
                                            mapAreas, href, areaType,
                                            coords);
                                    if (mapAreas == null) {
                                        mapAreas = newArea;
                                    }
                                    if (lastArea != null) {
                                        lastArea.setNextArea(newArea);
                                    }
                                    lastArea = newArea;
                                    // link the area to the current item index
                                    newArea.setIndex(items.size());
                                    if (href != null) {
                                        controls.addElement(newArea);
                                    }
                                }
                            } else if (tag.equals("tt")) {
                                pushMonospaceFont();
                            } else if (tag.equals("button")) {
                                // <button> submit/reset button
                                String type = lexer.getAttribute("type");
                                Option op = null;
                                if (type == null || type.equals("submit")) {
                                    String value = lexer.getAttribute("value");
                                    if (value == null) value = "";
                                    op = new Option(lexer.getAttribute("name"),
                                            value, false);
                                    if (form != null) {
                                        form.addOption(op);
                                    }
                                }
                                curButton = new ImageButton(form, op, null);
                                // a <button> starts with a line break
                                if (currentX > 0) {
                                    newLine(font.getHeight() + 1);
                                }
                            }
                        }
                        break;
                        
                    case 3:
                        tag = lexer.getTagName();
                        if (ignoreLevel != 0) {
                            if (titleLevel != 0 && tag.equals("title")) {
                                titleLevel = 0;
                            } else if (tag.equals("head")) {
                                ignoreLevel = 0;
                            }
                        } else {
                            if (isBlockTag(tag)) {
                                if (tag.charAt(0) == 'h') {
                                    font = browser.font;
                                } else if (tag.equals("ul") || tag.equals("ol")) {
                                    if (listNumberStack != null) {
                                        // retrieve number of the outer list
                                        try {
                                            listItem = 
                                                ((Integer) listNumberStack.pop()).
                                                    intValue();
                                        } catch (EmptyStackException ese) {
                                        }
                                        if (listNumberStack.empty()) {
                                            listNumberStack = null;
                                        }
                                    } else {
                                        listItem = -1;
                                    }
                                } else if (tag.equals("pre")) {
                                    popFont();
                                    preLevel = 0;
                                } else if (tag.equals("address")) {
                                    popFont();
                                }
                                if (currentX > 0) {
                                    if (!tag.equals("br")) {
                                        currentY += font.getHeight() / 3;
                                    }
                                    newLine(font.getHeight());
                                }
                            } else if (tag.equals("a")) {
                                if (curLink != null) {
                                    finishLink(curLink);
                                    curLink = null;
                                }
                            } else if (tag.equals("b")
                                    || tag.equals("i")
                                    || tag.equals("tt")) {
                                popFont();
                            } else if (tag.equals("option")) {
                                if (curListBox != null) {
                                    // An <option> with no text gets an empty label, and its value
                                    // falls back to that label.
                                    if (curOptionText == null) {
                                        curOptionText = "";
                                    }
                                    curListBox.getOptions().addElement(
                                        new Request(
                                            curListBox,
                                            curOptionText,
                                            (curOptionValue == null ?
                                                curOptionText
                                                : curOptionValue),
                                            curSelected));
                                }
                                // value and text part of new Option
                                curOptionValue = null;
                                curOptionText = null;
                            } else if (tag.equals("select") && curListBox != null) {
                                // final values set by now
                                curListBox.getOptions().trimToSize();
                                int width = 0;
                                if (form != null) {
                                    form.addOption(curListBox);
                                }
                                controls.addElement(
                                    new SelectItem(
                                        curListBox,
                                        items.size(),
                                        font));
                                // calculate the width of the widest option
                                Enumeration elements =
                                        curListBox.getOptions().elements();
                                while (elements.hasMoreElements()) {
                                    int tmp = font.stringWidth(
                                        ((Request)
                                            elements.nextElement()).getText());
                                    if (tmp > width) {
                                        width = tmp;
                                        // The width is capped so the list plus its frame fits the
                                        // view; no later option needs measuring once the cap is
                                        // reached.
                                        if (width > viewWidth - font.getHeight()) {
                                            width = viewWidth - font.getHeight();
                                            break;
                                        }
                                    }
                                }
                                width += font.getHeight(); // for the frame
                                if (width > viewWidth - currentX) {
                                    newLine(font.getHeight() + 2);
                                } else {
                                    ensureLineHeight(font.getHeight() + 2);
                                }
                                TextFieldItem sl =
                                    new TextFieldItem(curListBox, currentX,
                                        computeY(font.getHeight()),
                                        width, font.getHeight(), 0,
                                        null);
                                items.addElement(sl);
                                currentX += width + 1;
                                curListBox = null;
                            } else if (tag.equals("textarea")) {
                                // <textarea>...
                                if (textFieldOption != null) {
                                    // an empty textarea gets an empty value
                                    if (textFieldOption.getValue() == null) {
                                        textFieldOption.setValue("");
                                    }
                                    textFieldOption = null;
                                }
                            } else if (tag.equals("button")) {
                                // submit/reset button body if any
                                if (curButton != null) {
                                    // An empty <button> body is never added as a control.
                                    if (curButton.getLineCount() > 0) {
                                        controls.addElement(curButton);
                                    }
                                    curButton = null;
                                    // a <button> ends with a line break
                                    if (currentX > 0) {
                                        newLine(font.getHeight());
                                    }
                                }
                            } else if (loadImages && tag.equals("map")) {
                                mapAreas = null;
                                lastArea = null;
                            }
                        }
                        break;
                        
                    case 4:
                        // plain, maybe multi-line text
                        if (ignoreLevel != 0) {
                            if (titleLevel != 0) {
                                // The text inside <title> is stored on the browser.
                                browser.pageTitle = lexer.getText();
                            }
                            break;
                        }
                        String str = lexer.getText();
                        if (str == null) {
                            str = "";
                        }
                        if (curListBox != null) {
                            // for when inside a <select><option>xyz</option></select>
                            curOptionText = str;
                        } else if (textFieldOption != null) {
                            textFieldOption.setValue(str);
                        } else {
                            // Leading whitespace is trimmed only at the start of a line and never
                            // inside <pre>.
                            if (currentX <= 0
                                    && preLevel == 0) {
                                // strip off leading whitespace unless <pre>
                                int i;
                                for (i = 0; i < str.length()
                                        && str.charAt(i) <= ' '; i++) {
                                }
                                if (i > 0) {
                                    str = str.substring(i);
                                }
                            }
                            layoutText(str, (curLink != null
                                ? curLink
                                : curButton));
                        }
                        break;
                            
                    default:
                        break;
                }
            } // end while
        } finally {
            // release unused capacity
            controls.trimToSize();
            items.trimToSize();
        }
    }
    
    // HTML interpretation helpers
    
    private Font font;
    private int textColor = 0;
    private int lineHeight; // current line's height
    private int currentX = 0;
    private int currentY = 0;
    private byte alignment = ALIGN_BOTTOM;
    private static final byte ALIGN_BOTTOM = 0;
    private static final byte ALIGN_TOP = 1;
    private static final byte ALIGN_MIDDLE = 2;
    private Stack fontStack; // of Font
    
    /** Change the current font to a monospace font, such as for the HTML
     *  &lt;tt> element, and for text inside &lt;pre> elements.
     */
    private void pushMonospaceFont() {
        fontStack.push(font);
        font = Font.getFont(Font.FACE_MONOSPACE,
                font.getStyle(), font.getSize());
    }

    /** Change the current font to an italic font, such as for the HTML
     *  &lt;i> and &lt;address> elements.
     */
    private void pushItalicFont() {
        fontStack.push(font);
        font = Font.getFont(font.getFace(), font.getStyle()
                | Font.STYLE_ITALIC, font.getSize());
    }

    private void finishLink(final LinkSegment link) {
        if (link.getLineCount() > 0) {
            controls.addElement(link);
        }
        textColor = 0;
        popFont();
    }

    /** @return true if tag is an HTML element that always appears on its own
                line. */
    private boolean isBlockTag(final String tag) {
        // we search for string instead of maintaining hash table
        return (BLOCK_TAGS.indexOf('/' + tag + '/') != -1);
    }

    /**
     * Parses a String into an int[] array. Comma delimited.
     * No spaces.
     *
     * @param str the string to parse as a comma-delimited list
     * @return int[] containing the numbers parsed from the specified string,
     *     or null if the string is null or not a valid list
     **/
    private int[] parseIntList(final String str) {
        if (str == null) {
            return null;
        }
        // The item count is the number of commas plus one, so "1,2,3" gives 3 and an empty string
        // gives 1.
        int numItems = 1;
        // Count the number of items in the list.
        for (int i = 0; i < str.length();) {
            // Find all the items till we're out of string.
            i = str.indexOf(',', i);
            if (i != -1) {
                numItems++;
                i++; // continue after the comma
            } else {
                break;
            }
        }
        final int[] numbers = new int[numItems];
        // Use the offsets of the commas to extract the substring.
        int currentLoc = 0;
        int newLoc = 0;
        for (int i = 0; i < numItems; i++) {
            newLoc = str.indexOf(',', currentLoc);
            try {
                final String s;
                if (newLoc >= 0) {
                    s = str.substring(currentLoc, newLoc);
                } else {
                    // Last item, just substring the chars from curLoc to the
                    // end.
                    s = str.substring(currentLoc);
                }
                // Now convert it into an int.
                numbers[i] = Integer.parseInt(s);
                // After the last item newLoc is -1, so currentLoc becomes 0, but the loop ends at
                // that point anyway.
                currentLoc = newLoc + 1;
            } catch (IndexOutOfBoundsException ioobe) {
                return null;
            } catch (NumberFormatException nfe) {
                return null;
            }
        } // next number in this string.
        return numbers;
    }

    /**
     * Parses out an image and puts it on the current item index together with
     * the 'width' and 'height' attributes of the image.
     *
     * @param lexer the lexer to use; must have the cursor at the img tag
     * @param associate the link or button the image belongs to, or null
     * @return true if the image was laid out, i.e. it has a 'src' and valid
     *     positive 'width' and 'height' attributes
     **/       
    private boolean parseImage(final HtmlLexer lexer,
                               final Drawable associate) {
        int width = 0;
        int height = 0;
        final String src = lexer.getAttribute("src");
        if (src != null) {
            try {
                String str = lexer.getAttribute("width");
                if (str != null) {
                    width = Integer.parseInt(str);
                }
                str = lexer.getAttribute("height");
                if (str != null) {
                    height = Integer.parseInt(str);
                }
                if (width > 0 && height > 0) {
                    // The image key is the src plus "#width,height", e.g. "a.gif#40,30".
                    String key = src + '#' + width + ',' + height;
                    int percentage = 100;
                    if (width > viewWidth) {
                        // A wide image is scaled to the view width with its aspect ratio kept; its
                        // height is computed before width is changed, e.g. 200x100 in a 100px view
                        // gives 100x50 at 50%.
                        percentage = 100 * viewWidth / width;
                        // note the conditional order
                        height = viewWidth * height / width;
                        width = viewWidth;
                        // A zero height is raised to 1 so that a very flat image keeps at least
                        // one row.
                        if (height == 0) {
                            height = 1;
                        }
                    }
                    if (width > viewWidth - currentX) {
                        newLine(height + 2);
                    } else {
                        ensureLineHeight(height + 2);
                    }
                    str = lexer.getAttribute("align");
                    if (str != null) {
                        if (str.equals("top")) {
                            setAlignment(ALIGN_TOP);
                        } else if (str.equals("middle")) {
                            setAlignment(ALIGN_MIDDLE);
                        } else {
                            setAlignment(ALIGN_BOTTOM);
                        }
                    } else {
                        setAlignment(ALIGN_BOTTOM);
                    }
                    if (associate != null) {
                        associate.setScale(percentage);
                        associate.setIndex(items.size());
                    }
                    ImageCell cell =
                        new ImageCell(browser.images, key, currentX,
                            computeY(height), width, height);
                    items.addElement(cell);
                    currentX += width + 2;
                    return true;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return false;
    }

    private Option addTextField(final String name,
                                final String value,
                                final int lines,
                                final int cols,
                                final int maxLength,
                                final int type,
                                final RadioGroup form) {
        // A text field always begins on a fresh line unless the line is already empty.
        if (currentX > 0) {
            newLine(lines * font.getHeight() + 2);
        } else {
            ensureLineHeight(lines * font.getHeight() + 2);
        }
        int width = cols * font.charWidth(' ');
        // The field is at most the view width.
        if (width >= viewWidth) {
            width = viewWidth;
        }
        final Option op = new Option(name, value, true);
        controls.addElement(new TextBoxScreen(
            op, items.size(), maxLength, type));
        items.addElement(new TextFieldItem(op, 
            currentX, currentY + 1,
            width, lines * font.getHeight(),
            type,
            font));
        if (form != null) {
            form.addOption(op);
        }
        currentX += width + 1;
        if (browser.atEnd) {
            browser.repaint(0, 0, viewWidth, viewHeight);
        }
        return op;
    }
    
    /** <p>Lays out a string of text, wrapping as necessary. Null passed as
     *  drawable means that no LinkSegment is assigned to the text.</p>
     *
     * @param str the non-null String to word-wrap and lay out.
     *
     * @param drawable The LinkSegment to assign this text to if any.
     *
     * @return the widest right edge of the text items laid out, in pixels
     */
    private int layoutText(final String str,
                           final Drawable drawable) {
        final int textLen = str.length();
        int width = 0;
        int p0 = 0; // beginning of current word
        int p1 = 0; // next space character
        int lineStart = 0; // beginning of text not yet added as an item
        int itemX = currentX; // x position of the pending item
        // Words are split on spaces only; a word that does not fit moves to a new line, and a word
        // wider than the whole line is cut down one char at a time until it fits.
        while (p0 < textLen) {
            p1 = str.indexOf(' ', p0);
            if (p1 < 0) {
                p1 = textLen;
            }
            if (p1 > 0) {
                int stringWidth = font.substringWidth(
                        str, p0, p1 - p0);
                if (stringWidth >= viewWidth - currentX) {
                    // not enough room, word-wrap the line
                    int lineEnd = p0 - 1; // line ends on previous space
                    if (lineStart == p0 && currentX == 0) {
                        // the word alone is wider than the line: chop it
                        int i = 1;
                        while (true) {
                            Thread.yield();
                            if (cancelled) {
                                return width;
                            }
                            stringWidth = font.substringWidth(str, p0,
                                    p1 - p0 - i);
                            if (stringWidth <= viewWidth - currentX) {
                                p0 = lineEnd = p1 - i;
                                break;
                            }
                            i++;
                        }
                    }
                    // Pending text is emitted before wrapping only when there is some; the chopped
                    // part of a long word is emitted here too.
                    if (lineEnd > lineStart) {
                        if (drawable != null) {
                            drawable.setIndex(items.size());
                        }
                        ensureLineHeight(font.getHeight());
                        items.addElement(
                            new TextItem(
                                str.substring(lineStart, lineEnd),
                                itemX,
                                computeYAligned(font.getHeight(), true),
                                font,
                                textColor));
                        if (currentX + stringWidth > width) {
                            width = currentX + stringWidth;
                        }
                    }
                    // wrap after the current line
                    newLine(font.getHeight());
                    itemX = 0;
                    // The word that did not fit is retried on the new line because p0 is left
                    // unchanged.
                    lineStart = p0;
                    continue;
                } else if (p1 + 1 >= textLen) {
                    // last word: add the pending text as an item
                    if (drawable != null) {
                        drawable.setIndex(items.size());
                    }
                    ensureLineHeight(font.getHeight());
                    items.addElement(new TextItem(str.substring(lineStart,
                            p1),
                            itemX,
                            computeYAligned(font.getHeight(), true),
                            font,
                            textColor));
                    currentX += stringWidth;
                    if (currentX > width) {
                        width = currentX;
                    }
                } else {
                    currentX += stringWidth;
                    // here the item continues on the current line
                }
            }
            // A space adds width only when a space actually follows the word.
            if (p1 < textLen) {
                currentX += font.charWidth(' ');
            }
            p0 = p1 + 1;
        } // end while
        if (browser.atEnd) {
            browser.repaint(0, 0, viewWidth, viewHeight);
        }
        return width;
    }

    /**
     * Loads an image.
     *
     * @param input the InputStream to read from
     * @param location the location of the image, used as its key
     * @param len the length of the image, if unknown -1 should be passed
     * @param reportProgress true to report progress while reading
     **/
    private void loadImage(final InputStream input,
                           final String location,
                           final int len,
                           final boolean reportProgress) throws IOException {
        // A zero-length image part is skipped without reading; a negative length means read until
        // EOF.
        if (len == 0) {
            return;
        }
        byte[] imageData = null;
        if (len <= 0) {
            // length unknown, read the stream in chunks
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read = 0;
            while (true) {
                Thread.yield();
                if (cancelled) {
                    return;
                }
                read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                baos.write(buffer, 0, read);
            }
            imageData = baos.toByteArray();
            baos.close();
        } else {
            int reportState = (reportProgress) ? LoadListener.STATE_LOADING_IMAGES : -1;
            imageData = readBytes(input, len, reportState);
        }
        if (imageData != null && imageData.length > 0) {
            Thread.yield();
            if (cancelled) {
                return;
            }
            try {
                Image image = Image.createImage(imageData, 0,
                                                imageData.length);
                Thread.yield();
                if (cancelled) {
                    return;
                }
                // With no page cache, the image is shown alone as the page, sized to the image.
                if (browser.images == null) {
                    // first received image without a page: show it alone
                    browser.images = new Hashtable();
                    browser.contentWidth = image.getWidth();
                    browser.maxScroll = image.getHeight();
                    if (!browser.horizontalScroll) {
                        browser.addImageCommand();
                    }
                    ImageCell cell =
                        new ImageCell(browser.images,
                            location, 0, 0,
                            image.getWidth(),
                            image.getHeight());
                    items.addElement(cell);
                }
                browser.images.put(location, image);
                browser.repaint(0, 0, viewWidth, viewHeight);
            } catch (IllegalArgumentException iae) {
                // image is presumably corrupted; only rethrow if there is
                // no page to show
                if (browser.images == null) {
                    throw iae;
                }
            }
        }
    }
    
    /**
     * Returns a copy of the specified string, escaping any invalid
     *     characters. '&', '<' and '>' are always escaped, '"' only in
     *     attributes, and characters above 127 as numeric references. Note
     *     that this method does not enclose the attribute text in quotes.
     *
     * @param s the text to escape
     * @param isAttribute true if string is part of an XML attribute
     */
    private final String escapeXml(final String s, final boolean isAttribute) {
        // Each character is escaped on its own: '&', '<' and '>' always become entities, '"'
        // becomes &quot; only when isAttribute is true, and any char above 127 becomes a decimal
        // reference, so 'é' (233) is written as "&#233;".
        StringBuffer result = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // A '"' outside an attribute deliberately falls through into default, where it is
                // copied as is because it is below 128; the default branch must stay directly
                // after this case for that to hold.
                case '"':
                    if (isAttribute) {
                        result.append("&quot;");
                        break;
                    }
                default:
                    if (c > 127) {
                        result.append("&#").append((int) c).append(';');
                    } else {
                        result.append(c);
                    }
                    break;
                // These cases come after default in the source, but a switch still matches them by
                // value, so their position does not change the result.
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
            }
        }
        return result.toString();
    }
    
    private void popFont() {
        try {
            font = (Font) fontStack.pop();
        } catch (EmptyStackException ese) {
        }
    }
    
    private void newLine(final int newHeight) {
        currentX = 0;
        // The new line starts below the full height of the old line, and the alignment goes back
        // to bottom.
        currentY += lineHeight;
        lineHeight = newHeight;
        alignment = ALIGN_BOTTOM;
        browser.maxScroll = currentY + lineHeight;
    }
    
    /**
     * Returns the Y coordinate for a non-text object of the specified height,
     * using the current alignment policy.
     **/
    private int computeY(final int itemHeight) {
        return computeYAligned(itemHeight, false);
    }

    /**
     * Aligns an object vertically and returns computed value.
     *
     * @param itemHeight the height of the item the computed position is for,
     * @param belowBaseline true for text lines, which are placed without the
     *     one-pixel gap used for other objects
     * @return the computed Y coordinate of the item the height whereof was
     *     passed
     */
    private int computeYAligned(final int itemHeight,
                                final boolean belowBaseline) {
        int y = 0;
        switch (alignment) {
            case ALIGN_TOP:
                y = currentY + ((belowBaseline) ? 0 : 1);
                break;
            case ALIGN_MIDDLE:
                // Middle alignment centers the item in the line, e.g. a 10px item on a 20px line
                // starting at Y 100 gets Y 105.
                y = currentY + lineHeight / 2 - itemHeight / 2;
                break;
            default:
                // Bottom alignment places the item on the line's bottom edge; objects other than
                // text sit one pixel higher.
                y = currentY + lineHeight - itemHeight
                        - ((belowBaseline) ? 0 : 1);
                break;
        }
        return y;
    }
    
    /**
     * When an item increases the current height of the line, call this to
     * update lineHeight, maxScroll, and re-layout previous items.
     */
    private void ensureLineHeight(final int requestedHeight) {
        if (requestedHeight > lineHeight) {
            lineHeight = requestedHeight;
            browser.maxScroll = currentY + lineHeight;
            // Items earlier on this line are moved down to match the taller line.
            if (currentX > 0) {
                relayoutItems();
            } // else we're on a fresh line, no need for relayout
        }
    }
    
    /**
     * Sets the current alignment policy. When entering a new alignment mode in
     * the middle of a line, this re-layouts previous items in the line
     * accordingly.
     **/
    private void setAlignment(final byte newAlignment) {
        if (alignment != newAlignment) {
            alignment = newAlignment;
            relayoutItems();
        }
    }
    
    /**
     * This method iterates the items currently on the line (as measured by
     * currentY at the time of call) and refreshes their Y coordinate.
     **/
    private void relayoutItems() {
        for (int i = items.size() - 1; i >= 0; --i) {
            Block block = (Block) items.elementAt(i);
            // This walks back from the newest item and stops at the first one that lies above the
            // current line.
            if (block.y < currentY) {
                // arrived back at a previous line; done
                break;
            }
            block.y = computeYAligned(block.getHeight(),
                                    (block instanceof TextItem));
        }
    }
}
