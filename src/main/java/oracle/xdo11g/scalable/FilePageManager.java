/*
 * Stores pages in a RandomAccessFile opened read-write on the given name, and cuts the file back
 * whenever deleting a page moves the inherited end offset.
 */
package oracle.xdo11g.scalable;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FilePageManager extends AbstractPageManager
{
  RandomAccessFile file;

  String fileName;

  public FilePageManager(String nm, String attr)
  {
    open(nm, attr);
  }

  public void seek(long addr) throws IOException
  {
    file.seek(addr);
  }

  public int read(byte[] buf, int off, int len) throws IOException
  {
    return file.read(buf, off, len);
  }

  public void write(byte[] buf, int off, int len) throws IOException
  {
    file.write(buf, off, len);
  }

  public void deletePage(PageManager.PageId id)
  {
    long lastOff = lastOffset;

    super.deletePage(id);
    try
    {
      if (lastOff != lastOffset)
        file.setLength(lastOffset);
    }
    catch (IOException ioe)
    {
      //ignore
    }
  }

  public void close()
  {
    if (file == null)
      return;
    try
    {
      file.close();
    }
    catch (IOException ioe)
    {
      // ignore
    }
  }

  private void open(String nm, String attr)
  {
    // If opening fails, the error is dropped and file stays null, which is why close checks for
    // null.
    try
    {
      fileName = nm;
      file = new RandomAccessFile(fileName, "rw");
      init();
      // A newly opened RandomAccessFile has its pointer at 0, so allocation starts from the file's
      // beginning.
      currentOffset = file.getFilePointer();
    }
    catch (IOException ioe)
    {
      // ignore
    }
  }
}
