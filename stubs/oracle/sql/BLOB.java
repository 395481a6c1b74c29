/*
 * Stand-in for the database vendor's client library (oracle.sql.BLOB), which cannot be had here.
 * A temporary BLOB is kept in a growable byte array; the connection is not used. Positions are
 * 1-based, as for every LOB.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB
{
  private byte[] data = new byte[0];

  private int length;

  public static BLOB createTemporary(Connection conn, boolean cache, int duration)
    throws SQLException
  {
    return new BLOB();
  }

  public static void freeTemporary(BLOB blob) throws SQLException
  {
    blob.data = null;
    blob.length = 0;
  }

  /**
   * Does nothing here; the vendor's BLOB opens the LOB in the given mode.
   */
  public void open(int mode) throws SQLException
  {
  }

  public void close() throws SQLException
  {
  }

  public InputStream getBinaryStream(long pos) throws SQLException
  {
    int start = (int)Math.min(pos - 1, length);
    return new ByteArrayInputStream(data, start, length - start);
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    return new OutputStream()
    {
      long off = pos - 1;

      public void write(int b)
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int o, int len)
      {
        int end = (int)(off + len);
        if (end > data.length)
          data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        System.arraycopy(b, o, data, (int)off, len);
        off = end;
        length = Math.max(length, end);
      }
    };
  }

  public void truncate(long len) throws SQLException
  {
    if (len < length)
    {
      Arrays.fill(data, (int)len, length, (byte)0);
      length = (int)len;
    }
  }
}
