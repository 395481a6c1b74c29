/*
 * Sends bytes either to a wrapped OutputStream or, once setTargetNode has run, to a native binary
 * stream opened on a node. The direction flag picks the route for write, flush and close, so
 * setTargetNode must come before any write meant for the native side.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Arrays;

/*
 * Transcoding binary stream class
 * It is used for writing decoded binary data of document to a output stream.
 */

class XMLNodeOutputStream extends OutputStream {

  private Connection m_conn;
  //Reference to the  infoset
  private long m_xctx;

  //sctx is opaque but known to the C-glue
  private long m_sctx;
  // Over here xstn is related to the native side
  private long m_xob;

  // Target output stream
  private OutputStream ostream;

  private long m_handle;
  private long m_offset = 0;

  private boolean isNodeSet = false;

  private boolean direction = false;

  private synchronized native long xdbcreateXMLBOS(long xctx, long xstn);

  private synchronized native int xdbwriteBinaryOutputStream(long xctx,
                                                             long sctx,
                                                             byte[] buff,
                                                             int toWrite,
                                                             int offslen);

  private synchronized native int xdbcloseBinaryOutputStream(long xctx,
                                                             long sctx);

  private synchronized native int xdbflushBinaryOutputStream(long xctx,
                                                             long sctx);


  private synchronized native void xdbgetNodeValueAsBinaryPushStreamNative
    (long xctx, long xstn);

  public
  XMLNodeOutputStream() {
    m_offset = 0;
    isNodeSet = false;
    direction = false;
  }

  public
  XMLNodeOutputStream(long m_xctx, long m_xob, OutputStream str) {
    this.m_xctx= m_xctx;
    this.direction = false;
    ostream = str;                  //  This is O/S stream
    this.m_xob = m_xob;
  }

  /**
   * Opens the native stream for the node and keeps its handle in m_sctx; after this, write, flush
   * and close go to the native calls instead of ostream.
   */
  public
  final void setTargetNode(long xctx, long xstn) {
    m_xctx = xctx;
    m_sctx = xdbcreateXMLBOS(m_xctx, xstn);
    direction = true;
  }

  /**
   * Passes the context and node handle given to the three-argument constructor to the native side;
   * no result comes back to this class.
   */
  public final void getNodeValueAsBinaryPushStream() {
    xdbgetNodeValueAsBinaryPushStreamNative(m_xctx, m_xob);
  }

  public void close() throws IOException {
    if (direction)
      xdbcloseBinaryOutputStream(m_xctx,m_sctx);
    else
      ostream.close();
  }

  /**
   * The int is cast to byte, so only its low eight bits are written: 0x1FF becomes 0xFF, then goes
   * through the array write as a one-element slice.
   */
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write( byte[] buff, int off, int len) throws IOException {
    if (direction) {
      // Only the requested slice is copied and sent: with off 2 and len 3, bytes 2 to 4 of buff
      // reach the native call along with m_offset cast to int.
      xdbwriteBinaryOutputStream(m_xctx,m_sctx,Arrays.copyOfRange(buff,off,off+len),(int)m_offset,len);
    }
    else
      ostream.write(buff,off,len);
  }

  public void flush() throws IOException {
    if (direction)
      xdbflushBinaryOutputStream(m_xctx,m_sctx);
    else
      ostream.flush();
  }

  private void throwIOException(int res) throws IOException {
    String msg = String.valueOf(res);
    throw new IOException( msg );
  }
}
