package oracle.xdo11g.parser.v2;

import java.util.ArrayList;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetReader.Offset;
import oracle.xdo11g.scalable.PageManager;
import oracle.xdo11g.scalable.PageManager.PageId;
import oracle.xdo11g.util.ArrayPool;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLSort;
import oracle.xdo11g.xslt.XSLTContext;

// A PagedNodeList represents a list of nodes, optionally sorted with an
// XSLSort, where that list may be too long to fit into memory.
// It stores the node offsets in a set of pages managed by a PageManager.
// The fields are package-visible so that other classes in this package
// can work with the node list.
public class PagedNodeList
{

  InfosetReader 	reader;
  PageManager		pageMgr;
  XMLElement		parent;
  ArrayList<XMLNode>		parentList;
  ArrayList pageIds;
  int			pageNo;
  int			startPage;
  int			nodeListLen;
  /**
   * idxList[i] holds the exclusive upper page index of run i. Run i starts where run i-1 ends, and
   * the first run starts at startPage.
   */
  int[]			idxList;
  int			idxLen;
  XMLNode		currentNode;
    
  /**
   * Each page is a sequence of records: one length byte, then that many bytes of an encoded
   * Offset.
   */
  byte[]		buf;
  int			bufindex;
  int			bufsize;

  byte[]		sortbuf1;
  byte[]		sortbuf2;
    
  Object[]		keyArray;
  int			keyIndex;
  XSLSort			sort;
  XSLTContext	        context;
    
  Offset[]		keyOffset;


  public PagedNodeList(PageManager pmgr, // In: PageManager
                       InfosetReader reader, // In: InfosetReader, required to handle Offsets
                       XMLElement parent) // In: Root parent of these nodes
  {
    pageMgr = pmgr;
    this.reader = reader;
    pageIds = new ArrayList();
    // The buffer comes from the shared static pool and goes back to it in reset(). The list cannot
    // be used after that.
    buf = (byte[]) arrPool.allocByteArr ();
    bufindex = 0;
    nodeListLen = 0;
    this.startPage = 0;
    this.parent = parent;
    parentList = null;
  }


  public void setSort (XSLTContext context, XSLSort sort)
  {
    this.sort = sort;
    this.context = context;
    keyIndex = 0;
    // There is one key slot per eight buffer bytes, so a 65536-byte buffer would give 8192 slots.
    keyArray = new Object[buf.length/8];
    keyOffset = new Offset[buf.length/8];
  }



  // Add a node to the list - unsorted.  No sorting code may be called.
  public void addNode(XMLNode node) // In: node to add
  {
    // Whenever the parent changes, the previous parent is recorded in the
    // parent list, so that next() can find the parent to rebuild each
    // node from its offset. A sorted list records them in addNode(node, key)
    // instead, since the merge adds its nodes here out of document order.
    // If the offset does not fit into the current page, the page is
    // flushed first, which may leave unused space at its end.

    Offset offset = node.xdkGetOffset();
    
    if (sort == null)
      recordParent(node);
    // Encoding starts at bufindex+1 to leave the first byte for the record length. A result of -1
    // means the offset does not fit in the rest of the buffer. The length is stored in a byte and
    // read back as one, so it must stay below 128.
    byte nodeLen = reader.offsetToBytes(offset, buf, bufindex+1);
    if (nodeLen == -1)	
      {                		// No room - flush
        flushPage();
        // The retry result is used unchecked, so an encoded offset must always fit into an empty
        // buffer.
        nodeLen = reader.offsetToBytes(offset, buf, bufindex+1);
      }
    buf[bufindex] = nodeLen;
    bufindex += nodeLen + 1;
    nodeListLen ++;
  }


  // Records the previous parent in the parent list when node's parent differs from it.
  private void recordParent(XMLNode node)
  {
    XMLElement pnode = (XMLElement)node.getParentNode();
    if (pnode != parent)
      {
        if (parentList == null) parentList = new ArrayList<XMLNode>();
        parentList.add(parent);
        parent = pnode;
      }
  }

  // Add a node and its key to the list in the correct sort
  // order.  May need to write pages if the key array fills up.
  public void addNode(XMLNode node, // In: Node to add
                      Object key) // In: Key for node
  {
    // Each page flushed here holds a sorted prefix of the key array, so every page is a sorted run
    // for finishSort to merge. Keys added later may still sort before nodes already written.
    // Nodes come in document order, so their parents are recorded here as in addNode(node); the
    // merge then rebuilds each node under its own parent.
    recordParent(node);
    if (keyIndex >= keyArray.length)
      {  // Write as many keyed nodes as fit into the page, then flush it.
        int i = 0;
        for (; i < keyIndex; i ++)
          {
            byte nodeLen = reader.offsetToBytes(keyOffset[i], buf, bufindex+1);
            if (nodeLen == -1)	break;
            buf[bufindex] = nodeLen;
            bufindex += nodeLen + 1;
          }
        flushPage();
        if (i < keyIndex)
          {
            // The keyed nodes that did not fit move to the front, keeping their order.
            keyIndex -= i;
            System.arraycopy (keyArray, i, keyArray, 0, keyIndex);
            System.arraycopy (keyOffset, i, keyOffset, 0, keyIndex);
          }
        else
          keyIndex = 0;
      }
        
    // Binary search for the insertion point of the key.
    int left = 0;
    int right =keyIndex;
    // This finds the first slot whose key is greater, so equal keys stay in arrival order.
    while (left < right)
      {
        int mid= (left+right)/2;
        if (sort.compareObjects (keyArray[mid], key) > 0)
          right = mid;
        else
          left = mid + 1;
      }
    if (right < keyIndex)
      {
        System.arraycopy (keyArray, right, keyArray, right+1, keyIndex-right);
	System.arraycopy (keyOffset, right, keyOffset,  right+1, keyIndex-right);
      }
    keyArray[right] = key;
    keyOffset[right] = node.xdkGetOffset();
    keyIndex ++;
    nodeListLen ++;
  }


  // Finish the key sort: write out the remaining keyed nodes and
  // merge-sort the pages.
  public void finishSort() throws XSLException
  {
    // Unlike the overflow path in addNode, this flushes and retries, so every remaining keyed node
    // is written.
    if (keyIndex > 0)
      {
        // Flush anything left in the key array to pages in key order.
        int i = 0;
        for (; i < keyIndex; i ++)
          {
            byte nodeLen = reader.offsetToBytes(keyOffset[i], buf, bufindex+1);
            if (nodeLen == -1)
              {
                flushPage();
                nodeLen = reader.offsetToBytes(keyOffset[i], buf, bufindex+1);
              }
            buf[bufindex] = nodeLen;
            bufindex += nodeLen + 1;
          }
        flushPage();
        keyIndex = 0;
      }

    sortbuf1= (byte[]) arrPool.allocByteArr ();
    sortbuf2= (byte[]) arrPool.allocByteArr ();

    // Create an array of pages to sort.
    idxLen = pageIds.size();
    // There is one extra slot because, with an odd run count, pageSort reads idxList[idxLen] after
    // the last run. For example, 3 pages give {1, 2, 3, 0}.
    idxList = new int[idxLen+1];

    for (int i = 0; i < idxLen; i ++)
      idxList[i] = i+1;		// Upper bound of each single-page run.
    startPage  = 0;

    // The merge re-adds every node through addNode, so the node count is kept aside.
    int len = nodeListLen;
    pageSort ();		// Disc sort the pages.
    nodeListLen = len;

    arrPool.freeByteArr (sortbuf1);
    arrPool.freeByteArr (sortbuf2);
  }


  // Merge the runs of pages starting at startPage a pair at a time,
  // appending the results to the page list.
  // Continue until only one run is left.
  void pageSort()
    throws XSLException
  {
    int i = 0;
    int lb1 = startPage;
    // Merged output is appended after every existing page, so runs still being read are never
    // overwritten. When the recursion ends, startPage is the first page of the single remaining
    // run, which reaches to the end of pageIds. start() and next() rely on this.
    startPage = pageIds.size();		// The merged runs start here.
    for (int j = 0; j < idxLen; j += 2)
      {
	int ub1 = idxList[j];
	int len1 = ub1 - lb1;
	if (j < idxLen-1)
          {
	    int ub2 = idxList[j+1];
            int len2 = ub2 - ub1;
            sortPages (lb1, ub1, len1, len2); // Do the actual sort
          }
        else        {		// Just copy the remaining pages.
          // An odd last run is carried over by appending its page references, so the same PageId
          // can appear twice in pageIds.
          for (; lb1 < ub1; lb1++)
            pageIds.add (pageIds.get(lb1));
        }
        // Set the upper bound of the sorted element.
        idxList[i] = pageIds.size ();
        i++;
        // Reading idxList[j+1] after writing idxList[i] is safe, since i = j/2 is always below
        // j+1.
        lb1 = idxList[j+1];
      }
    idxLen = i;		       // So inner sort picks these up
    // Each pass halves the run count, rounding up: 5 runs go to 3, then 2, then 1. With no pages,
    // idxLen is 0 and no pass recurses.
    if (idxLen > 1)
      pageSort ();
        
  }



  // Merge two runs of pages, appending the result
  // onto the end of the page Id list.
  void sortPages(int lb1,		// In: Lower bound/index of start of page 1
                 int ub1,		// In: Upper bound/index of end of page 1
                 int len1,		// In: Number of pages in first set
                 int len2		// In: Number of pages in second set (if any).
                 )
    throws XSLException
  {
    // off1 and off2 index the next record in sortbuf1 and sortbuf2. page1len and page2len hold the
    // current record's length byte. len1 and len2 count the pages of each run still unread, and -1
    // marks the run that ran out.
    int off1 = 0;
    int off2 = 0;
    int page1off = 0;
    int page1read = 0;
    int page1len = 0;
    int page2off = 0;
    int page2read = 0;
    int page2len = 0;
    Object key1 = null;
    Object key2 = null;
    XMLNode node1, node2;

    // Read the first node of each run.
    PageId pid = (PageId)pageIds.get(lb1++);
    page1read = pageMgr.readPage (pid, sortbuf1, 0);
    page1len = sortbuf1[page1off];
    Offset offset = reader.offsetFromBytes (sortbuf1, page1off+1);
    node1 = getParent (offset).createChildFromOffset (offset);
    
    key1 = sort.getKeyValue (context, node1);
    len1 --;			// We've read off the first page
        
    pid = (PageId)pageIds.get(ub1++);
    page2read = pageMgr.readPage (pid, sortbuf2, 0);
    page2len = sortbuf2[page2off];
    offset = reader.offsetFromBytes (sortbuf2, page2off+1);
    node2 = getParent (offset).createChildFromOffset (offset);
    
    key2 = sort.getKeyValue (context, node2);

    len2 --;			// We've read off the second page

    // Merge until one run is exhausted.
    for(;;)
      {
        // Ties take run 1, which came first, so the merge stays stable.
        if (sort.compareObjects (key1, key2) <= 0)
          {
            // addNode(node) writes into buf, the output page, and flushes it whenever it is full.
            addNode(node1); // Write the node to disc
            off1 += page1len + 1;
            // page1read is the byte count readPage returned, so reaching it ends this page.
            if (off1 >= page1read)
              {               // Read the next page to sort.
                if (len1 == 0)
                  {	// No more data
                    len1 = -1;
		    break;
                  }                                
                pid = (PageId)pageIds.get(lb1++);
                page1read = pageMgr.readPage (pid, sortbuf1, 0);
                off1 = 0;
                len1 --;
              }
            page1len = sortbuf1[off1];
            offset = reader.offsetFromBytes (sortbuf1, off1+1);
	    node1 = getParent (offset).createChildFromOffset (offset);
	    key1 = sort.getKeyValue (context, node1);
          }
        else
          {
            addNode(node2);
            off2 += page2len + 1;
            if (off2 >= page2read)
              {               // Read the next page to sort.
                if (len2 == 0)
                  {	// No more data
                    len2 = -1;
		    break;
                  }
                pid = (PageId)pageIds.get(ub1++);
                page2read = pageMgr.readPage (pid, sortbuf2, 0);
                off2 = 0;
                len2 --;
              }
            page2len = sortbuf2[off2];
            offset = reader.offsetFromBytes (sortbuf2, off2+1);
            node2 = getParent (offset).createChildFromOffset (offset);
            
            key2 = sort.getKeyValue (context, node2);
          }
      }

    // The other run's node was read but not yet written when the loop broke, so the do-while
    // writes it before advancing.
    if (len1 == -1)
      {		// Copy across the rest of the last nodes in stream 2.
	// Copy across the rest of the page, then the rest of the pages.
	do
	  {
	    addNode(node2);
	    off2 += page2len + 1;
	    if (off2 < page2read)
              {      // Read the next node on the page.
                page2len = sortbuf2[off2];
                offset = reader.offsetFromBytes (sortbuf2, off2+1);
                node2 = getParent (offset).createChildFromOffset (offset);
              }
	  }
	while (off2 < page2read);
	// Flushing ends the merged run on a page boundary, so the next run's output starts on its own
	// page.
	flushPage();			// Flush to disc.

	// Just append rest of 2nd page references to the end of the array.
	for(; len2 > 0; len2 --, ub1++)
	  pageIds.add (pageIds.get(ub1));
      }
    else if (len2 == -1)
      {
	// Copy across the rest of the last nodes in stream 1.
	// Copy across the rest of the page, then the rest of the pages.
	do
	  {
	    addNode(node1);
	    off1 += page1len + 1;
	    if (off1 < page1read)
              {
                page1len = sortbuf1[off1];
                offset = reader.offsetFromBytes (sortbuf1, off1+1);
                node1 = getParent (offset).createChildFromOffset (offset);
              }
	  }
	while (off1 < page1read);
	flushPage();		// and flush to disc.

	// Don't read any further - simply append page references to end of array.
	for(; len1 > 0; len1 --, lb1++)
	  pageIds.add (pageIds.get(lb1));
      }
  }


    
  // Write the buffer out as a page, if it holds anything.
  public void flushPage()
  {
    // An empty buffer writes no page, so pageIds never gets an empty page.
    if (bufindex != 0)
      {
        PageId pid = pageMgr.writePage (buf, 0, bufindex);
        pageIds.add (pid);
        bufindex = 0;
      }
  }


  // Reset back to the start of the list.
  public void start()
  {
    // Only pages from startPage on belong to the list. After finishSort these are the final merged
    // run.
    pageNo = startPage;
    if (pageNo < pageIds.size())
      readPage ();
    else
      bufindex = bufsize = 0;
  }


 // Release the page list and the buffer.
  public void reset()
  {
    pageIds = null;
    arrPool.freeByteArr (buf);
  }


   // Read page into buffer
  void readPage()
  {
    PageId pid = (PageId)pageIds.get(pageNo);
    bufsize = pageMgr.readPage (pid, buf, 0);
    bufindex = 0;
  }


  // Get the proper parent
  private XMLNode getParent (Offset offset)
  {
    // If the parent never changed, all nodes share parent. The last parent is not in the list, so
    // nodes after it are its own.
    if (parentList == null || offset.compareTo (parent.xdkGetOffset()) > 0)
      return parent;
    // We assume it is a list ordered by parent node.  Find the *last*
    // parent before this offset.
    int left = 0;
    int middle = 0;
    int right = parentList.size();
    XMLNode node = null;
    middle = right / 2;
    while (middle != left)
      {
        node = parentList.get(middle);
        if (offset.compareTo (node.xdkGetOffset()) > 0)
          {
            left = middle;
            middle += (right - left) / 2;
          }
        else
          {
            right = middle;
            middle = left + (right - left) / 2;
          }
      }
    return parentList.get(middle);
  }



  public boolean next()
  {
    // bufsize is the byte count of the current page. Past it, move to the next page, or end with a
    // null current node.
    if (bufindex >= bufsize)
      {
        pageNo ++;
        if (pageNo >= pageIds.size())
          {
            currentNode = null;
            return false;
          }
        readPage ();
      }
    byte len = buf[bufindex++];
    Offset offset = reader.offsetFromBytes (buf, bufindex);
    bufindex += len;
    XMLNode pnode = getParent (offset);
    currentNode = pnode.createChildFromOffset (offset);
    return true;
  }

    
  public XMLNode getNode ()
  {
    return currentNode;
  }

    
  public int getLength ()
  {
    return nodeListLen;
  }
    


    
  static final private ArrayPool arrPool = new ArrayPool (65536);

    
}
