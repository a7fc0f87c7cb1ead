/*
 * Wraps another stream and stops delivering data once a fixed number of bytes has been consumed,
 * then reports end of stream. Every read and skip adds its count to one running total that is
 * checked against the cap.
 */
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends InputStream
{
    protected InputStream wrapped;
    protected int bytesRead = 0;
    protected int limit;

    public LimitedInputStream(InputStream is, int maxlen)
    {
        wrapped = is;
        limit = maxlen;
    }

    public int available() throws IOException
    {
        return wrapped.available();
    }

    public void close() throws IOException
    {
        wrapped.close();
    }

    public int read() throws IOException
    {
        if (bytesRead >= limit)
            return -1;

        int ret = wrapped.read();
        ++bytesRead;

        return ret;
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, final int off, final int len)
        throws IOException
    {
        // Once the total reaches the cap, end of stream is reported without touching the wrapped
        // stream.
        if (bytesRead >= limit)
            return -1;

        // Clamps the request to what remains; with limit 100, 90 already read and len 20, only 10
        // bytes are requested.
        int co = len;
        if (co + bytesRead > limit)
            co = limit - bytesRead;

        int ret = wrapped.read(b, off, co);
        bytesRead += ret;

        return ret;
    }

    public long skip(final long n) throws IOException
    {
        if (bytesRead >= limit)
            return -1;

        long co = n;
        if (co + bytesRead > limit)
            co = limit - bytesRead;

        long ret = wrapped.skip(co);
        bytesRead += ret;

        return ret;
    }
}
