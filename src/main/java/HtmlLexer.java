import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits an HTML tag soup into start tags, end tags and text for
 * PageLoader.parseHtml. Comments, &lt;!DOCTYPE ...> and &lt;?...?> are
 * skipped; entities are decoded in text and attribute values.
 **/
class HtmlLexer {
    
    /**
     * One character of pushback lives in pushedBack, and -1 means none is pending. Every path that
     * sets it does so right after a read has emptied it.
     */
    private Reader reader;
    private int position = 0;
    private int pushedBack = -1;
    private String tagName;
    private String text;
    private Hashtable attributes = new Hashtable();
    
    HtmlLexer(Reader reader) {
        this.reader = reader;
    }
    
    /**
     * @return 1 at the end of the document, 2 for a start tag, 3 for an end
     *     tag and 4 for text
     **/
    int nextToken() throws IOException {
        while (true) {
            int c = read();
            if (c == -1) {
                return 1;
            }
            if (c != '<') {
                return readText(c);
            }
            c = read();
            if (c == '!' || c == '?') {
                skipMarkup(c);
            } else if (c == '/') {
                // "</>" gives an empty name. The end tag's attributes are skipped and the map is
                // not cleared, so getAttribute still answers for the last start tag.
                readTagName(read());
                skipTo('>');
                return 3;
            } else if (isLetter(c)) {
                readTagName(c);
                readAttributes();
                return 2;
            } else {
                // a lone '<' is text
                pushedBack = c;
                return readText('<');
            }
        }
    }
    
    /** @return the name of the last tag, in lower case */
    String getTagName() {
        return tagName;
    }
    
    /**
     * @return the decoded value of an attribute of the last start tag, an
     *     empty string for an attribute without a value, or null
     **/
    String getAttribute(String name) {
        return (String) attributes.get(name);
    }
    
    /** @return the decoded text of the last text token */
    String getText() {
        return text;
    }
    
    /** @return the number of characters read so far */
    int getPosition() {
        return position;
    }
    
    private int read() throws IOException {
        int c = pushedBack;
        if (c >= 0) {
            pushedBack = -1;
            return c;
        }
        c = reader.read();
        if (c >= 0) {
            position++;
        }
        return c;
    }
    
    private static boolean isLetter(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
    
    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }
    
    private int readText(int c) throws IOException {
        StringBuffer buffer = new StringBuffer();
        do {
            // Each whitespace character becomes one space and runs are not collapsed, so "a\n\tb"
            // gives "a  b". Entities are decoded after this, so &nbsp; stays U+00A0.
            buffer.append(isSpace(c) ? ' ' : (char) c);
            c = read();
        } while (c != -1 && c != '<');
        // Pushing back -1 at the end leaves nothing pending, since read treats negatives as empty.
        pushedBack = c;
        text = decodeEntities(buffer.toString());
        return 4;
    }
    
    /** Skips a comment, a declaration such as DOCTYPE, or a processing
     *  instruction; c is the character after '<'. */
    private void skipMarkup(int c) throws IOException {
        if (c == '!') {
            c = read();
            // A single '-' after "<!" leaves the next character in c, and the declaration is then
            // skipped up to '>'.
            if (c == '-' && (c = read()) == '-') {
                // comment: skip to "-->"
                int dashes = 0;
                while ((c = read()) != -1) {
                    // The comment ends at the first '>' after two or more dashes, so "--->" ends
                    // it and "<!-->" does not. Without "-->" everything to the end is skipped.
                    if (c == '>' && dashes >= 2) {
                        return;
                    }
                    dashes = (c == '-') ? dashes + 1 : 0;
                }
                return;
            }
        }
        // For "<!>" or "<?>" the '>' is already read, and skipping again would swallow the next
        // tag.
        if (c != '>') {
            skipTo('>');
        }
    }
    
    private void skipTo(int end) throws IOException {
        int c;
        do {
            c = read();
        } while (c != -1 && c != end);
    }
    
    private void readTagName(int c) throws IOException {
        StringBuffer buffer = new StringBuffer();
        while (c != -1 && c != '>' && c != '/' && !isSpace(c)) {
            buffer.append((char) c);
            c = read();
        }
        pushedBack = c;
        tagName = buffer.toString().toLowerCase();
    }
    
    /** Reads the attributes of a start tag up to and including its '>'. */
    private void readAttributes() throws IOException {
        attributes.clear();
        int c = read();
        while (true) {
            // Skipping '/' here lets "<br/>" end at its '>'.
            while (isSpace(c) || c == '/') {
                c = read();
            }
            if (c == -1 || c == '>') {
                return;
            }
            StringBuffer name = new StringBuffer();
            while (c != -1 && c != '>' && c != '=' && c != '/' && !isSpace(c)) {
                name.append((char) c);
                c = read();
            }
            while (isSpace(c)) {
                c = read();
            }
            StringBuffer value = new StringBuffer();
            // Without '=' the value is "", and c already holds the first character of the next
            // name, as in "<input checked name=x>".
            if (c == '=') {
                c = read();
                while (isSpace(c)) {
                    c = read();
                }
                // A quoted value may hold spaces and '>'. An unquoted one ends at a space or '>'
                // but keeps '/', so href=/a/ stays "/a/".
                if (c == '"' || c == '\'') {
                    int quote = c;
                    while ((c = read()) != -1 && c != quote) {
                        value.append((char) c);
                    }
                    c = read();
                } else {
                    while (c != -1 && c != '>' && !isSpace(c)) {
                        value.append((char) c);
                        c = read();
                    }
                }
            }
            // Names are lowercased and values are not. A repeated name keeps its last value.
            attributes.put(name.toString().toLowerCase(),
                    decodeEntities(value.toString()));
        }
    }
    
    /** Decodes the named entities of XML, &amp;nbsp; and numeric references;
     *  anything else is kept as it is. */
    private static String decodeEntities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer result = new StringBuffer(s.length());
        int pos = 0;
        while (amp >= 0) {
            result.append(s.substring(pos, amp));
            // The name runs to the next ';' anywhere later, so in "a & b &amp;" the first '&'
            // reads " b &amp", matches nothing and stays literal. Scanning resumes just after it.
            int semi = s.indexOf(';', amp);
            String name = (semi > amp) ? s.substring(amp + 1, semi) : "";
            int c = -1;
            if (name.equals("amp")) {
                c = '&';
            } else if (name.equals("lt")) {
                c = '<';
            } else if (name.equals("gt")) {
                c = '>';
            } else if (name.equals("quot")) {
                c = '"';
            } else if (name.equals("apos")) {
                c = '\'';
            } else if (name.equals("nbsp")) {
                c = '\u00A0';
            } else if (name.startsWith("#")) {
                try {
                    // "&#65;" and "&#x41;" both give 'A'. A negative or unparsable number such as
                    // "&#;" leaves c at -1 and the text as written.
                    c = (name.startsWith("#x") || name.startsWith("#X"))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                } catch (NumberFormatException nfe) {
                }
            }
            if (c >= 0) {
                result.append((char) c);
                // Decoding is a single pass, so "&amp;lt;" becomes "&lt;", not '<'.
                pos = semi + 1;
            } else {
                result.append('&');
                pos = amp + 1;
            }
            amp = s.indexOf('&', pos);
        }
        result.append(s.substring(pos));
        return result.toString();
    }
}
