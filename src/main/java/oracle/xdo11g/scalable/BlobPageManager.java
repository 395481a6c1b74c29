/*
 * Stores paged IO pages in a temporary database BLOB, turning the inherited page bookkeeping into
 * reads and writes at blobOffset. The constructor creates and opens the BLOB, and close closes and
 * frees it.
 */
package oracle.xdo11g.scalable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class BlobPageManager extends AbstractPageManager
{
  BLOB blob;

  long blobOffset;

  public BlobPageManager(Connection conn) throws SQLException
  {
    blob = BLOB.createTemporary(conn, true, 12);
    blob.open(1);
    init();
  }

  public void seek(long pos) throws IOException
  {
    blobOffset = pos;
  }

  public int read(byte[] buf, int off, int len) throws IOException
  {
    try
    {
      int length = len;
      // BLOB stream positions start at 1, so offset 0 maps to position 1. blobOffset advances by
      // each chunk read, and the return value is the count read, which is short at the BLOB's end.
      InputStream is = blob.getBinaryStream(blobOffset + 1);
      while (len > 0)
      {
        int r = is.read(buf, off, len);
        if (r == -1)
          break;
        blobOffset += r;
        len -= r;
        off += r;
      }
      is.close();
      return length - len;
    }
    catch (SQLException se)
    {
      IOException ioe = new IOException(se.getMessage());
      ioe.initCause(se);
      throw ioe;
    }
  }

  public void write(byte[] buf, int off, int len) throws IOException
  {
    try
    {
      // Writes at the current position and moves it past the written bytes, so consecutive writes
      // are contiguous.
      OutputStream os = blob.setBinaryStream(blobOffset + 1);
      os.write(buf, off, len);
      blobOffset += len;
      os.close();
    }
    catch (SQLException se)
    {
      IOException ioe = new IOException(se.getMessage());
      ioe.initCause(se);
      throw ioe;
    }

  }

  public void deletePage(PageManager.PageId pageId)
  {
    // Truncates only when super.deletePage moved lastOffset. SQL failures leave the BLOB size
    // unchanged. A position past the new end moves to it, as with FilePageManager's setLength.
    long lastOff = lastOffset;

    super.deletePage(pageId);
    try
    {
      if (lastOff != lastOffset)
      {
        blob.truncate(lastOffset);
        blobOffset = Math.min(blobOffset, lastOffset);
      }
    }
    catch (SQLException se)
    {
      //ignore
    }
  }

  public void close()
  {
    try
    {
      blob.close();
      BLOB.freeTemporary(blob);
    }
    catch (SQLException se)
    {
      //ignore
    }
  }

}
