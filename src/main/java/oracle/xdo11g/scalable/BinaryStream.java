/*
 * Caches fixed-size pages of a binary stream in NBUFFERS buffers and moves them to and from a
 * pluggable PagedIO store. The store can be memory, an input or output stream, object streams, a
 * byte array, a file or a JDBC Blob. Callers pin a page with load, read its data length with
 * getDataLength, and release it with unload. load maps a page number to a buffer through
 * reversePageIds and, on a miss, takes an unpinned buffer in round-robin order and fills it from
 * the store. Writing goes the other way: getWriteBuffer hands out one shared page, and
 * flushWriBuffer or flush appends it as the next page. The buffer tables are guarded by the
 * bufArray monitor, and the stream, object, file and Blob setters refuse to swap the store once
 * readers is non-empty.
 */
package oracle.xdo11g.scalable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import oracle.xdo11g.parser.v2.DTD;

/**
 * BinaryStream, Abstraction for IO.
 */
public class BinaryStream
{
  /**
   * Number of cached page buffers. The round-robin cursor wraps with & (NBUFFERS - 1), so this
   * must stay a power of two, and a change only affects streams built afterwards.
   */
  public static int NBUFFERS  = 16;

  /**
   * Page size in bytes for every buffer and every PagedIO. FilePagedIO also masks with BUFSIZE -
   * 1, so this must be a power of two as well.
   */
  public static int BUFSIZE  = 4096;

  /**
   * Backing store. It starts as MemoryPagedIO and is replaced by the set* methods.
   */
  protected PagedIO pagedio;

  /**
   * The page cache itself: NBUFFERS buffers of BUFSIZE bytes that load returns directly, so
   * callers read and change the cached bytes in place.
   */
  private byte[][] bufArray;

  /**
   * Pin count per buffer. load raises it and unload lowers it, and a buffer is only reused for
   * another page while its count is zero.
   */
  private int[] bufCount;

  /**
   * Bytes of data each buffer got from its page; the rest of the buffer is past the end of the
   * data.
   */
  private int[] bufLen;

  /**
   * Single output page shared by all writers; its contents reach the store only through
   * flushWriBuffer or flush.
   */
  private byte[] wriBuf = new byte[BUFSIZE];

  /**
   * Two-level map from page number to buffer index, with -1 meaning not cached: chunk fileId /
   * 1024, slot fileId & 1023. With 512 chunks, page numbers must stay below 524288.
   */
  private int[][] reversePageIds;
  
  /**
   * Page number held by each buffer, -1 while empty; load uses it to clear the old reverse entry
   * when the buffer is reused.
   */
  private int[] pageIds;

  /**
   * Last-use tick per buffer, stamped from pageTickCnt on a cache hit in load.
   */
  private int[] pageTicks;
  
  private int pageTickCnt;
  
  /**
   * Round-robin cursor into bufArray, advanced by getReplacementBuf1.
   */
  private int pageOrderIdx;

  private DTD dtd;
  
  private String version;  

  private String encoding;

  private String standalone;
  
  private String systemId;

  /**
   * Returned as-is by getTypeList, so callers share this very list.
   */
  private Vector typelist;

  /**
   * Only its size is read here: once it is non-empty, most setters refuse to change the store.
   */
  protected Vector readers;

  protected boolean writer;
  
  /**
   * True from getWriteBuffer until the next flush call, telling flush that wriBuf still holds an
   * unwritten page.
   */
  protected boolean updated;
  
  // Public methods ----------------------------------------------------------

  public BinaryStream()
  {
    bufArray = new byte[NBUFFERS][];
    bufCount = new int[NBUFFERS];
    bufLen = new int[NBUFFERS];
    pageIds = new int[NBUFFERS];
    // Only chunk 0 of the reverse map is built now, covering pages 0 to 1023; getBufferId and
    // setBufferId build the other chunks on first use.
    reversePageIds = new int[512][];
    reversePageIds[0] = new int[1024];
    for (int i = 0; i < 1024; i++)
      reversePageIds[0][i] = -1;
    pageTicks = new int[NBUFFERS];
    pageTickCnt = 0;
    pageOrderIdx = 0;
    for (int i = 0; i < NBUFFERS; i++)
    {
      bufArray[i] = new byte[BUFSIZE];
      pageIds[i] = -1;
      pageTicks[i] = -1;
    }
    // The default store keeps written pages in memory until another store is set.
    pagedio = new MemoryPagedIO();
    typelist = new Vector();
    readers = new Vector();
    writer = false;
    dtd = new DTD(); // Create an empty DTD.
  }

  public void setDTD(DTD dtd)
  {
    this.dtd = dtd;
  }

  public DTD getDTD()
  {
    return dtd;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public String getEncoding()
  {
    return this.encoding;
  }
  
  public void setStandalone(String standalone)
  {
    this.standalone = standalone;
  }

  public String getStandalone()
  {
    return this.standalone;
  }  
  
  public void setVersion(String version)
  {
    this.version = version;
  }

  public Vector getTypeList()
  {
    return typelist;
  }
  
  public void setObjectOutput(ObjectOutput objout)
  {
    // The store may only change while no reader is registered; otherwise a bare RuntimeException
    // is thrown.
    if (readers.size() > 0)
      throw new RuntimeException();
    // An existing ObjectPagedIO is kept, so the input and output from the two setters and any page
    // manager end up on the same object.
    if (!(pagedio instanceof ObjectPagedIO))
      pagedio = new ObjectPagedIO();
    ((ObjectPagedIO) pagedio).setObjectOutput(objout);
  }

  public void setObjectInput(ObjectInput objin)
  {
    if (readers.size() > 0)
      throw new RuntimeException();
    if (!(pagedio instanceof ObjectPagedIO))
      pagedio = new ObjectPagedIO();
    ((ObjectPagedIO) pagedio).setObjectInput(objin);
  }

  public ObjectOutput getObjectOutput()
  {
    // Null unless the store is an ObjectPagedIO.
    if (pagedio instanceof ObjectPagedIO)
      return ((ObjectPagedIO) pagedio).getObjectOutput();
    return null;
  }

  public ObjectInput getObjectInput()
  {
    if (pagedio instanceof ObjectPagedIO)
      return ((ObjectPagedIO) pagedio).getObjectInput();
    return null;
  }

  public String getVersion()
  {
    return version;
  }

  public void setOutputStream(OutputStream out)
  {
    if (readers.size() > 0)
      throw new RuntimeException();
    // An existing StreamPagedIO is kept, so input, output and page manager can be set in any order
    // on one object.
    if (!(pagedio instanceof StreamPagedIO))
      pagedio = new StreamPagedIO();
    ((StreamPagedIO) pagedio).setOutputStream(out);
  }

  public void setBlob(Blob blob) throws IOException
  {
    if (readers.size() > 0)
      throw new RuntimeException();
    // Each call builds a new BlobPagedIO whose page count comes from the Blob's current length.
    pagedio = new BlobPagedIO(blob);
  }

  public void setFile(File file) throws IOException
  {
    if (readers.size() > 0)
      throw new RuntimeException();
    // FilePagedIO opens the file read-write and counts the pages already in it, so earlier content
    // can be loaded at once.
    pagedio = new FilePagedIO(file);
  }

  public void setInputStream(InputStream in)
  {
    if (readers.size() > 0)
      throw new RuntimeException();
    if (!(pagedio instanceof StreamPagedIO))
      pagedio = new StreamPagedIO();
    ((StreamPagedIO) pagedio).setInputStream(in);
  }

  public void setByteArray(byte[] arr)
  {
    // Unlike the other store setters, this does not check readers. The page count is the array
    // length rounded up to whole pages.
    pagedio = new ArrayPagedIO(arr);
  }

  public void setPageManager(PageManager pageMgr)
  {
    // The memory store takes no page manager, so it gives way to an empty stream store. For an
    // array, file or Blob store the manager is not used.
    if (pagedio instanceof MemoryPagedIO)
      pagedio = new StreamPagedIO();
    if (pagedio instanceof StreamPagedIO)
      ((StreamPagedIO) pagedio).setPageManager(pageMgr);
    else if (pagedio instanceof ObjectPagedIO)
      ((ObjectPagedIO) pagedio).setPageManager(pageMgr);
  }

  // Private methods ------------------------------------------------------
  int getReplacementBuf1()
  {
    // Steps the round-robin cursor until it lands on an unpinned buffer, returns that index, and
    // leaves the cursor one past it. Example with NBUFFERS 16: cursor at 15, buffer 15 pinned and
    // buffer 0 free gives 0 and leaves the cursor at 1.
    int rep;
    do
    {
      rep = pageOrderIdx;
      pageOrderIdx = (pageOrderIdx+1) & (NBUFFERS - 1);
    }
    while(bufCount[rep] != 0);
    return rep;
  }
  
  int getReplacementBuf2()
  {
    int repTick = pageTickCnt;
    int repIdx = -1;
    for (int i = 0; i < NBUFFERS; i++)
    {
      if((pageTicks[i] < repTick) && (bufCount[i] != 0))
      {
        repIdx = i;
        repTick = pageTicks[i];
      }
    }
    pageTicks[repIdx] = ++pageTickCnt; // Increase tick and save to buffer.
    
    return repIdx;
  }

  int getBufferId(int fileId)
  {
    // Builds the 1024-slot chunk for this page on first use, so the lookup never meets a null
    // chunk; fileId 2050 uses chunk 2, slot 2.
    int bidx = fileId / 1024;
    if(reversePageIds[bidx] == null)
    {
      reversePageIds[bidx] = new int[1024];
      for (int i = 0; i < 1024; i++)
        reversePageIds[bidx][i] = -1;
    }
    return reversePageIds[bidx][fileId & 1023];
  }
  void setBufferId(int fileId, int bufId)
  {
    // Same chunk rule as getBufferId; this stores a buffer index, or -1 to forget the page.
    int bidx = fileId / 1024;
    if(reversePageIds[bidx] == null)
    {
      reversePageIds[bidx] = new int[1024];
      for (int i = 0; i < 1024; i++)
        reversePageIds[bidx][i] = -1;
    }
    reversePageIds[bidx][fileId & 1023] = bufId;
  }
  
  /*
   * Return byte[] of BUFSIZE
   * @param fileId - binary stream page number
   */
  public byte[] load(int fileId, boolean writable)
  {
    // Holding the bufArray monitor keeps the reverse map, pin counts and ticks consistent across
    // concurrent load, unload, getDataLength, reset and close calls.
    synchronized (bufArray)
    {
      try
      {
        // Besides the lookup, this creates the page's reverse-map chunk, which the direct array
        // stores further down rely on.
        int bufId = getBufferId(fileId);
        // Cache hit: the tick is refreshed and a pin is added, and the caller must balance it with
        // one unload.
        if (bufId != -1)
        {
          pageTicks[bufId] = ++pageTickCnt;
          bufCount[bufId]++;
          return bufArray[bufId];
        }
        // Miss: an unpinned buffer is taken, and its old page loses its reverse entry, so a later
        // load of that page reads it again from the store.
        bufId = getReplacementBuf1();
        byte[] buf = bufArray[bufId];
        int replacedFileId = pageIds[bufId];
        if(replacedFileId != -1)
          reversePageIds[replacedFileId>>10][replacedFileId&1023]=-1;
        reversePageIds[fileId>>10][fileId&1023]=bufId;
        pageIds[bufId]=fileId;
        bufCount[bufId] = 1;
        // Starts at zero so that a page at or past the store's size reports no data through
        // getDataLength.
        bufLen[bufId] = 0;
        // Only pages that already exist in the paged IO are read in.
        if(fileId < pagedio.size())
        {
          pagedio.seek(fileId);
          // The store returns the number of bytes it filled, which is BUFSIZE except on a short
          // last page; ArrayPagedIO on a 10000-byte array gives 1808 for page 2.
          bufLen[bufId] = pagedio.read(buf);
        }
        
        return buf;
      }
      catch (IOException ioe)
      {
        RuntimeException rte= new RuntimeException(ioe);
        rte.initCause(ioe);
        throw rte;
      }
    }
  }
  
  public void unload(int fileId, boolean writable)
  {
    synchronized(bufArray)
    {
      int bufId = getBufferId(fileId);
      // Releases one pin taken by load. The page must still be pinned by that load, which also
      // keeps it cached.
      bufCount[bufId]--;
    }
  }

  /**
   * The number of bytes of data in a page, which must be loaded.
   */
  public int getDataLength(int fileId)
  {
    synchronized(bufArray)
    {
      // Returns the count stored by load: 0 for pages at or past the store's size, otherwise what
      // the store read.
      return bufLen[getBufferId(fileId)];
    }
  }

  public byte[] getWriteBuffer()
  {
    // Marks the page as unwritten so flush will append it; the caller fills wriBuf and then calls
    // one of the flush methods.
    updated = true;
    return wriBuf;
  }

  public void flushWriBuffer() throws IOException
  {
    // Appends a full BUFSIZE page to the store.
    pagedio.write(wriBuf);
    updated = false;
  }

  public void flushWriBuffer(int len) throws IOException
  {
    // Appends only the first len bytes; the memory store still keeps a whole BUFSIZE page whose
    // tail is zero.
    pagedio.write(wriBuf, len);
    updated = false;
  }

  public void flush() throws IOException
  {
    // Appends the whole write buffer, even if only part of it was filled, and then flushes the
    // store.
    if (updated)
      pagedio.write(wriBuf);
    updated = false;
    pagedio.flush();
  }

  public void reset()
  {
    synchronized (bufArray)
    {
      // Moves the store's read position back to page 0. Stream and object stores without a page
      // manager refuse this once they have read past page 0.
      pagedio.seek(0);
    }
  }
  
  public void setSystemId(String uri)
  {
    this.systemId= uri;
  }
  
  public String getSystemId()
  {
    return this.systemId;
  }

  public void close()
  {
    synchronized (bufArray)
    {
      // File stores close the file, stream and object stores delete every page they put in the
      // page manager, and memory, array and Blob stores do nothing.
      pagedio.close();
    }
  }
  
  /**
   * Page-addressed store: seek picks a page number, read fills one page and returns its byte
   * count, write appends one page, and size tells load how many pages exist.
   */
  interface PagedIO
  {
    int read(byte[] buf) throws IOException;

    void write(byte[] buf) throws IOException;

    void write(byte[] buf, int length) throws IOException;
    
    void seek(int page);

    int size();

    void flush();

    void close();

  }
  
  /**
   * Keeps each written page as its own BUFSIZE copy in a list; read copies a whole page back and
   * always reports BUFSIZE.
   */
  static class MemoryPagedIO implements PagedIO
  {
    ArrayList buffers;

    int seekBuf;

    MemoryPagedIO()
    {
      buffers = new ArrayList();
    }

    public void close()
    {
      /* Data can just be garbage collected */
    }

    public void seek(int page)
    {
      seekBuf = page;
    }

    public int size()
    {
      return buffers.size();
    }

    public int read(byte[] buf) throws IOException
    {
      if (buffers == null)
        return -1;
      // seekBuf must be below size(), which load ensures by checking size first.
      System.arraycopy((byte[]) buffers.get(seekBuf), 0, buf, 0, BUFSIZE);
      seekBuf++;
      return BUFSIZE;
    }

    public void write(byte[] buf) throws IOException
    {
      // A copy is stored so later changes to the shared write buffer leave stored pages unchanged.
      byte[] buf1 = new byte[BUFSIZE];
      System.arraycopy(buf, 0, buf1, 0, BUFSIZE);
      buffers.add(buf1);
    }

    public void write(byte[] buf, int length) throws IOException
    {
      byte[] buf1 = new byte[BUFSIZE];
      System.arraycopy(buf, 0, buf1, 0, length);
      buffers.add(buf1);
    }

    public void flush()
    {
      // Do nothing
    }
  }

  /**
   * Reads pages in sequence from an InputStream and writes them to an OutputStream. With a
   * PageManager it also keeps a copy of every page, so earlier pages can be read again after
   * seeking back.
   */
  static class StreamPagedIO implements PagedIO
  {
    OutputStream oos;

    InputStream ois;

    PageManager pageMgr;

    ArrayList pageIdList;

    /**
     * Number of pages consumed from the input so far.
     */
    int streamPos;

    /**
     * Page that the next read returns.
     */
    int seekPos;

    /**
     * Data length of each short page read from the input, keyed by page index.
     */
    HashMap shortLens = new HashMap();

    public void setOutputStream(OutputStream out)
    {
      oos = out;
    }

    public void setInputStream(InputStream in)
    {
      ois = in;
    }

    public void setPageManager(PageManager pageManager)
    {
      this.pageMgr = pageManager;
      pageIdList = new ArrayList();
    }

    /**
     * Reads forward from the input until the wanted page arrives, storing the pages it passes in
     * the manager, and serves earlier pages from the manager. Example: after page 0 (streamPos 1),
     * seek(3) and read consume pages 1 and 2 into the manager and return page 3 with seekPos 4; a
     * later seek(1) and read fetch page 1 from the manager.
     */
    public int read(byte[] buf) throws IOException
    {
      int tot = 0;

      while ((seekPos >= streamPos) && (ois != null))
      {
        // Either a stream needs to be read or there is no stream => error
        tot = 0;
        // Fills the page with repeated reads because one InputStream.read may return fewer bytes.
        // At end of input it stops early, so tot is the page's real length, 0 past the end.
        for (int numRead = BUFSIZE; numRead != 0;)
        {
          int r = ois.read(buf, tot, numRead);
          if (r == -1)
            break;
          numRead -= r;
          tot += r;
        }
        streamPos++;
        if (pageMgr != null)
        {
          PageManager.PageId pageId = pageMgr.writePage(buf, 0, tot);
          pageIdList.add(pageId);
          // Full pages are read back at the default length, so only shorter pages need an entry.
          if (tot < BUFSIZE)
            shortLens.put(Integer.valueOf(pageIdList.size() - 1), Integer.valueOf(tot));
        }
        if (seekPos == (streamPos - 1))
        {
          // Already positioned correctly
          seekPos++;
          return tot;
        }
      }

      // Buffer is available via PageManager
      PageManager.PageId pageId = (PageManager.PageId) pageIdList.get(seekPos);
      // Pages behind the stream position come from the manager. A short page read from the input
      // keeps its recorded length.
      pageMgr.readPage(pageId, buf, 0);
      Integer len = (Integer) shortLens.get(Integer.valueOf(seekPos));
      seekPos++;
      return len != null ? len.intValue() : BUFSIZE;
    }

    public void write(byte[] buf) throws IOException
    {
      if (oos != null)
        oos.write(buf);
      if (pageMgr != null)
      {
        // Written pages go to the manager at full size; with no input set, read returns them by
        // index.
        PageManager.PageId pageId = pageMgr.writePage(buf, 0, BUFSIZE);
        pageIdList.add(pageId);
      }
    }

    public void write(byte[] buf, int length) throws IOException
    {
      if (oos != null)
        oos.write(buf, 0, length);
      if (pageMgr != null)
      {
        PageManager.PageId pageId = pageMgr.writePage(buf, 0, length);
        pageIdList.add(pageId);
      }
    }

    public void seek(int page)
    {
      // Going backwards needs the manager's copies, while moving forward or staying put is always
      // accepted.
      if (pageMgr == null && page < streamPos)
        throw new RuntimeException("Seek not supported");
      seekPos = page;
    }

    public int size()
    {
      // With an input the page count is unknown, so load is told every page exists and read
      // decides by what the input yields.
      if (ois != null)
        return Integer.MAX_VALUE;
      else if (pageMgr != null)
        return pageIdList.size();
      else
        return 0;
    }

    public void flush()
    {
      try
      {
        if (oos != null)
          oos.flush();
      }
      catch (IOException ioe)
      {
      }
    }

    public void close()
    {
      if (pageMgr != null)
      {
        // Deletes every stored page, newest first, leaving the id list empty.
        for (int i = pageIdList.size() - 1; i >= 0; --i)
          pageMgr.deletePage((PageManager.PageId) pageIdList.remove(i));
      }
    }

  }
  /*
   * This class is used to wrap an ObjectOutput and an ObjectInput
   * forming a streaming paged IO.
   */
  static class ObjectPagedIO implements PagedIO
  {
    ObjectOutput oos;

    ObjectInput ois;

    PageManager pageMgr;

    ArrayList pageIdList;

    int streamPos;

    int seekPos;

    HashMap shortLens = new HashMap();

    public void setObjectOutput(ObjectOutput out)
    {
      oos = out;
    }

    public void setObjectInput(ObjectInput in)
    {
      ois = in;
    }

    public ObjectOutput getObjectOutput()
    {
      return oos;
    }

    public ObjectInput getObjectInput()
    {
      return ois;
    }

    public void setPageManager(PageManager pageManager)
    {
      this.pageMgr = pageManager;
      pageIdList = new ArrayList();
    }

    /**
     * Same paging scheme as StreamPagedIO.read, with pages taken from the ObjectInput.
     */
    public int read(byte[] buf) throws IOException
    {
      int tot = 0;

      while ((seekPos >= streamPos) && (ois != null))
      {
        // Either a stream needs to be read or there is no stream => error
        tot = 0;
        for (int numRead = BUFSIZE; numRead != 0;)
        {
          {
            int r = ois.read(buf, tot, numRead);
            if (r == -1)
              break;
            numRead -= r;
            tot += r;
          }
        }
        streamPos++;
        if (pageMgr != null)
        {
          PageManager.PageId pageId = pageMgr.writePage(buf, 0, tot);
          pageIdList.add(pageId);
          if (tot < BUFSIZE)
            shortLens.put(Integer.valueOf(pageIdList.size() - 1), Integer.valueOf(tot));
        }
        if (seekPos == (streamPos - 1))
        {
          // Already positioned correctly
          seekPos++;
          return tot;
        }
      }

      // Buffer is available via PageManager
      PageManager.PageId pageId = (PageManager.PageId) pageIdList.get(seekPos);
      pageMgr.readPage(pageId, buf, 0);
      Integer len = (Integer) shortLens.get(Integer.valueOf(seekPos));
      seekPos++;
      return len != null ? len.intValue() : BUFSIZE;
    }

    public void write(byte[] buf) throws IOException
    {
      if (oos != null)
        oos.write(buf);
      if (pageMgr != null)
      {
        PageManager.PageId pageId = pageMgr.writePage(buf, 0, BUFSIZE);
        pageIdList.add(pageId);
      }
    }

    public void write(byte[] buf, int length) throws IOException
    {
      if (oos != null)
        oos.write(buf, 0, length);
      if (pageMgr != null)
      {
        PageManager.PageId pageId = pageMgr.writePage(buf, 0, length);
        pageIdList.add(pageId);
      }
    }

    public void seek(int page)
    {
      if (pageMgr == null && page < streamPos)
        throw new RuntimeException("Seek not supported");
      seekPos = page;
    }

    public int size()
    {
      if (ois != null)
        return Integer.MAX_VALUE;
      else if (pageMgr != null)
        return pageIdList.size();
      else
        return 0;
    }

    public void flush()
    {
      try
      {
        if (oos != null)
          oos.flush();
      }
      catch (IOException ioe)
      {
      }
    }

    public void close()
    {
      if (pageMgr != null)
      {
        for (int i = pageIdList.size() - 1; i >= 0; --i)
          pageMgr.deletePage((PageManager.PageId) pageIdList.remove(i));
      }
    }

  }

  /*
   * This class is used to provide access to a byte array.
   */
  static class ArrayPagedIO implements PagedIO
  {
    int readPos = 0;

    int wriPos = 0;
    
    byte[] data;

    int size;

    /**
     * Page count is the length rounded up: 10000 bytes give 2 full pages plus one partial page, so
     * 3.
     */
    ArrayPagedIO(byte[] arr)
    {
      data = arr;
      size = data.length/BUFSIZE;
      if(data.length % BUFSIZE != 0)
        size++;
    }

    public void close()
    {
    }

    public void seek(int page)
    {
      // Only the read position moves; writes keep their own position, starting at 0.
      readPos = page*BUFSIZE;
    }

    public int size()
    {
      return size;
    }

    public int read(byte[] buf) throws IOException
    {
      int count = 0;

      // Returns -1 once past the data; load does not ask for such pages because it checks size
      // first.
      if(data == null || readPos >= data.length)
        return -1;
      count = BUFSIZE;
      // On the last, partial page only the remaining bytes are copied and counted.
      if(readPos + BUFSIZE > data.length)
        count = data.length - readPos;
      System.arraycopy(data, readPos, buf, 0, count);
      readPos += count;
      return count;
    }

    public void write(byte[] buf) throws IOException
    {
      // Writes overwrite the array in place from the start. They must fit, since System.arraycopy
      // throws IndexOutOfBoundsException otherwise, and size does not change.
      System.arraycopy(buf, 0, data, wriPos, BUFSIZE);
      wriPos += BUFSIZE;
    }

    public void write(byte[] buf, int length) throws IOException
    {
      System.arraycopy(buf, 0, data, wriPos, length);
      wriPos += length;
    }

    public void flush()
    {
      // Do nothing
    }
  }

  /**
   * Page p lives at file offset p * BUFSIZE in a file opened read-write; writes always go after
   * the last page.
   */
  static class FilePagedIO implements PagedIO
  {
    RandomAccessFile file;

    int sz;

    int offset;

    FilePagedIO(File f) throws IOException
    {
      file = new RandomAccessFile(f, "rw");
      long len = file.length();
      // Rounds the length up to whole pages: 5000 bytes give 5000 / 4096 = 1 and 5000 & 4095 =
      // 904, so 2 pages. The mask acts as % only because BUFSIZE is a power of two.
      sz = (int) (len / BUFSIZE);
      if ((len & ((BUFSIZE) - 1)) != 0) // Excess bytes. Add one page.
        sz++;
    }

    public void close()
    {
      try
      {
        file.close();
      }
      catch (IOException ioe)
      {
      }
    }

    public void seek(int page)
    {
      try
      {
        // offset records the page the file pointer is on, and write compares it with sz.
        offset = page;
        file.seek(page * BUFSIZE);
      }
      catch (IOException ae)
      {
        RuntimeException rte = new RuntimeException(ae);
        rte.initCause(ae);
        throw rte;
      }
    }

    public int size()
    {
      return sz;
    }

    /**
     * Loops because RandomAccessFile.read may return fewer bytes than asked, and returns the bytes
     * filled, which is short at end of file.
     */
    public int read(byte[] buf) throws IOException
    {
      int count = 0;
      int curRead = BUFSIZE;
      while (curRead != 0)
      {
        int r = file.read(buf, count, curRead);
        if (r == -1)
          return count;
        curRead -= r;
        count += r;
      }
      return count;
    }

    public void write(byte[] buf) throws IOException
    {
      // seek(sz) makes offset equal sz, so each write appends after the last page and grows the
      // count by one.
      seek(sz);
      file.write(buf);
      if (offset == sz)
      {
        offset++;
        sz++;
      }
    }

    public void write(byte[] buf, int length) throws IOException
    {
      seek(sz);
      // A short write still counts as a whole page, and the next write starts at the following
      // page boundary.
      file.write(buf, 0, length);
      if (offset == sz)
      {
        offset++;
        sz++;
      }
    }

    public void flush()
    {
    }

  };

  /**
   * Pages of a JDBC Blob: reads take a page's bytes with getBytes, and writes stream from the
   * Blob's start through one OutputStream opened on the first write.
   */
  static class BlobPagedIO implements PagedIO
  {
    Blob blob;

    OutputStream os;

    int offset;

    int sz;

    BlobPagedIO(Blob blob) throws IOException
    {
      try
      {
        this.blob = blob;
        long len = blob.length();
        // Page count is the Blob length rounded up, as in ArrayPagedIO.
        sz = (int) (len / BUFSIZE);
        if (len % BUFSIZE != 0)
          sz++;
      }
      catch (SQLException se)
      {
        IOException ioe = new IOException(se.getMessage());
        ioe.initCause(se);
        throw ioe;
      }
    }

    public void close()
    {
    }

    public void seek(int page)
    {
      offset = page;
    }

    public int size()
    {
      return sz;
    }

    public int read(byte[] buf) throws IOException
    {
      try
      {
        // Blob positions start at 1, hence pos + 1 in getBytes below.
        int pos = offset * BUFSIZE, len = BUFSIZE;
        // Only the last page can be short: with a 10000-byte Blob, sz is 3 and page 2 starts at
        // 8192, so len becomes 10000 - 8192 = 1808.
        if (offset == sz - 1)
        {
          int sqllen = (int) blob.length();
          if (pos + len > sqllen)
            len = sqllen - pos;
        }
        byte[] buf1 = blob.getBytes(pos + 1, len);
        System.arraycopy(buf1, 0, buf, 0, len);
        offset++;
        return len;
      }
      catch (SQLException se)
      {
        IOException ioe = new IOException(se.getMessage());
        ioe.initCause(se);
        throw ioe;
      }
    }

    public void write(byte[] buf) throws IOException
    {
      // The stream starts at Blob position 1 and then only moves forward, so pages are written in
      // order from the start whatever page was last sought.
      if (os == null)
      {
        try
        {
          os = blob.setBinaryStream(1);
        }
        catch (SQLException se)
        {
          IOException ioe = new IOException(se.getMessage());
          ioe.initCause(se);
          throw ioe;
        }
      }
      for (int i = 0; i < BUFSIZE; i++)
        os.write(buf[i]);
      sz++;
    }

    public void write(byte[] buf, int length) throws IOException
    {
      if (os == null)
      {
        try
        {
          os = blob.setBinaryStream(1);
        }
        catch (SQLException se)
        {
          IOException ioe = new IOException(se.getMessage());
          ioe.initCause(se);
          throw ioe;
        }
      }
      for (int i = 0; i < length; i++)
        os.write(buf[i]);
      // Counts one page per call, even for a short one.
      sz++;
    }

    public void flush()
    {
      try
      {
        if (os != null)
          os.flush();
      }
      catch (IOException ioe1)
      {
        //ignore
      }
    }

  }

}
