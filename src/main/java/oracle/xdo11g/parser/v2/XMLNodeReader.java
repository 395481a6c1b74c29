package oracle.xdo11g.parser.v2;

import java.io.Reader;
import java.sql.Connection;

/*
 * Transcoding character stream class
 * It is used for producing existing document as character stream usually
 * stream of wides
 */

class XMLNodeReader extends Reader
{
  //Default connection type.
  public static final int CONNTYPE_KPRB = 2;
  /**
   * Reader over a native character input stream created for node xstn.
   */
  private Connection m_conn;
  //Referenceto  the  infoset
  private long m_xctx;

  //sctx is opaque but known to the C-glue
  private long m_sctx;
  private long m_handle ;
  private long m_offset = 0;

  native  long xdbcreateXMLCIS(long xctx, long xstn);

  native  int xdbreadCharacterInputStream(long xctx, long sctx,
                                          char[] buff,
                                          int offset, int len,
                                          boolean atomize);

  native int xdbcloseCharacterInputStream(long xctx, long sctx);

  public XMLNodeReader(long xctx, long xstn)
  {
    this.m_xctx = xctx;
    m_offset = 0;
    // The native stream is opened here. close() is what releases it.
    m_sctx = xdbcreateXMLCIS(m_xctx,xstn);
  }

  public void close()
  {
    xdbcloseCharacterInputStream(m_xctx,m_sctx);
  }

  public boolean markSupported()
  {
    return false;
  }

  /**
   * A pending skip is honoured first, by reading that many characters into a scratch buffer and
   * discarding them. For example, skip(5) then read(buf, 0, 10) pulls 5 then 10 characters.
   */
  public int read( char[] cbuf, int off, int len)
  {
    // Consume the characters skipped earlier
    if( m_offset  > 0 )
    {
      char cbuf1[] = new char[(int)m_offset];
      xdbreadCharacterInputStream(m_xctx, m_sctx, cbuf1, 0, (int)m_offset, true);
      m_offset = 0;
    }

    // Populate buffer from C-Side Character Input Stream
    return (
       xdbreadCharacterInputStream( m_xctx, m_sctx, cbuf, off, len ,true)
    );
  }

  /**
   * Lazy: nothing is read now, and n is reported as skipped even if fewer characters remain.
   */
  public long skip(long n)
  {
    // 'm_offset' is in number of characters;
    // n is in number of characters....
    m_offset += n;

    return n;
  }

}
