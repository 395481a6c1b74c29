/*
 * Declares storage of byte pages named by comparable PageId handles: write, rewrite, read into a
 * buffer, delete and measure pages, and pack ids into bytes.
 */
package oracle.xdo11g.scalable;

public interface PageManager {
  public static interface PageId extends Comparable {
  }

  public PageId writePage(byte[] buf, int off, int len);

  public PageId writePage(PageId pageId, byte[] buf, int off, int len);

  public int readPage(PageId pageId, byte[] buf, int pos);

  public void deletePage(PageId pageId);
  
  public int pageLength(PageId pageId);

  public void close();

  byte pageIdToBytes(PageId pageId, byte[] buf, int pos);

  PageId pageIdFromBytes(byte[] buf, int pos);
}
