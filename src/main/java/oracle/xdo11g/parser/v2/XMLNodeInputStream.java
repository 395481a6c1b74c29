/*
 * Reads bytes from a native binary stream that is opened at construction from a context and a
 * locator. Each read and close is forwarded to a native method with the stored context and stream
 * handle. Skipping is deferred: skip only records a count, and the next bulk read first reads and
 * discards that many bytes.
 */
package oracle.xdo11g.parser.v2;

import java.io.InputStream;
import java.sql.Connection;

class XMLNodeInputStream extends InputStream
{
    public final static int CONNTYPE_KPRB = 2;
    private long m_handle;
    private Connection m_conn;
    private long m_offset;  /* used to support skip */

    private long m_xctx;

    /* sctx value of the client side BinaryInputStream */

    private long m_sctx; 
   
    native long xdbcreateXMLBIS(long xctx, long locator);
   
    native int xdbreadBinaryInputStream(long xctx, long sctx, byte[] buf, int off, int len);
   
    native int xdbcloseBinaryInputStream(long xctx, long sctx);
  
   public XMLNodeInputStream(long xctx, long locator)
   {
        this.m_xctx = xctx;
        m_offset = 0;
        
        this.m_sctx = xdbcreateXMLBIS(m_xctx, locator);
   }
   
   public void close()
   {
      xdbcloseBinaryInputStream(m_xctx, m_sctx);
   }
   
   public boolean markSupported()
   {
        return false;
   }
   
   /**
    * Returns the byte as a value from 0 to 255, or -1 when the underlying read yields anything
    * other than one byte.
    */
   public int read()
   {
        byte[] buf = new byte[1];
        int read = read(buf, 0, 1);
        if (read == 1)
            return buf[0] & 0xFF;
        else return -1;
   }

   public int read(byte[] buf, int off, int len)
   {
        // If a read made while draining a pending skip returns zero or less, that result is
        // returned at once and the rest of the skip stays pending.
        while (m_offset > 0)
        {
            byte[] temp = new byte[(int)m_offset];
            int n = xdbreadBinaryInputStream(m_xctx, m_sctx, temp, 0, (int)m_offset);
            if (n <= 0)
                return n;
            m_offset -= n;
        }
        
        return xdbreadBinaryInputStream(m_xctx, m_sctx, buf, off, len);
   }
   
   /**
    * Reports the full requested count without consulting the stream.
    */
   public long skip(long toSkip)
   {
        this.m_offset = m_offset + toSkip;
        return toSkip;
   }
}
