package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;

/*
 * Transcoding character stream class
 * It is used for writing decoded character data from stream to be
 * converted into tree of nodes.
 */

class XMLNodeWriter extends Writer {
  //Default connection type.
  public static final int CONNTYPE_KPRB = 2;
  /**
   * Writer with two modes. While direction is false, calls pass through to writer. After
   * setTargetNode, text goes to a native character stream.
   */
  private Connection m_conn;
  //Reference to the  infoset
  private long m_xctx;

  //sctx is opaque but known to the C-glue
  private long m_sctx;
  // Over here xstn is related to the native side
  private long m_xob;

  // Target output stream
  private Writer writer;

  private long m_handle;
  private long m_offset = 0;

  protected boolean isNodeSet = false;

  private boolean direction = false;

  private synchronized native long xdbcreateXMLCOS(long xctx, long xob);

  private synchronized native int xdbwriteCharacterOutputStream(long xctx,
                                                                long sctx,
                                                                String buff,
                                                                int toWrite,
                                                                int offslen);

  private synchronized native int xdbcloseCharacterOutputStream(long xctx,
                                                                long sctx);

  private synchronized native int xdbflushCharacterOutputStream(long xctx,
                                                                long sctx);

  private synchronized native void xdbreadNodeValueNative(long xctx,
    long m_xob);

  /**
   * No target writer is set here. setTargetNode must be called before write, flush or close, or
   * they dereference a null writer.
   */
  public
  XMLNodeWriter() {
    m_offset = 0;
    isNodeSet = false;
    direction = false;
  }

  public
  XMLNodeWriter(long m_xctx, long m_xob, Writer str) {
    this.m_xctx= m_xctx;
    this.direction = false;
    writer = str;                 //  This is O/S stream
    this.m_xob = m_xob;
  }

  public final void setTargetNode(long xctx, long xob) {
    m_xctx = xctx;
    // From here on, write, flush and close use the native stream m_sctx instead of writer.
    m_sctx = xdbcreateXMLCOS(m_xctx,xob);
    direction = true;
  }

  public final void readNodeValue()
  {
    // m_xob is set only by the three-argument constructor.
    xdbreadNodeValueNative(m_xctx,m_xob);
  }

  public void close() throws IOException {
    // Closes only the side chosen by direction; the other is left untouched.
    if (direction)
      xdbcloseCharacterOutputStream(m_xctx,m_sctx);
    else
      writer.close();
  }

  public void write( char[] cbuff, int off, int len)
    throws IOException
  {
    // The native call takes a String, so the requested slice is copied out of the array first.
    String strbuff = new String(cbuff, off, len);
    if (direction) {
      xdbwriteCharacterOutputStream(m_xctx, m_sctx, strbuff, (int)m_offset, len);
    }
    else
      // strbuff already holds only the requested characters
      writer.write(strbuff, 0, len);
  }

  public void write(String strbuff, int off, int len)
    throws IOException
  {
    if (direction) {
      xdbwriteCharacterOutputStream(m_xctx, m_sctx, strbuff.substring(off, off + len), (int)m_offset, len);
    }
    else
      writer.write(strbuff, off, len);
  }

  public void flush() throws IOException {
    if (direction)
      xdbflushCharacterOutputStream(m_xctx, m_sctx);
    else
      writer.flush();
  }

  private void throwIOException(int res) throws IOException {
    String msg = String.valueOf(res);
    throw new IOException( msg );
  }
}
