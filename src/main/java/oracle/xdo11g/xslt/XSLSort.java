package oracle.xdo11g.xslt;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.parser.v2.PagedNodeList;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * This class implements the XSLT element 'xsl:sort'.
 * 
 */
public class XSLSort extends XSLNode implements XSLConstants
{

  private static final String SELECT_ATTR = "select";
  private static final String ORDER_ATTR = "order";
  private static final String LANG_ATTR = "lang";
  private static final String STABLE_ATTR = "stable";
  private static final String DATA_TYPE_ATTR = "data-type";
  private static final String CASE_ORDER_ATTR = "case-order";
  private static final String UPPER_FIRST = "upper-first";
  private static final String LOWER_FIRST = "lower-first";
  private static final String ASCENDING_ORDER = "ascending";
  private static final String DESCENDING_ORDER = "descending";
  private static final String TEXT_TYPE = "text";
  private static final String NUMBER_TYPE = "number";

  /**
   * Constructor. Sets the element type.
   * 
   * @param stylesheet
   * @exception XSLException
   */
  XSLSort(XSLStylesheet stylesheet) throws XSLException
  {
    super(stylesheet);
    elementType = 3;
  }

  /**
   * Sets an attribute to the XSLSort object. Recognized attributes are "select", "collation", "data-type", "order",
   * "lang", "case-order" and "stable".
   * 
   * @param URI
   * @param prefix
   * @param localname
   * @param value
   * @exception XSLException
   */
  public void setAttribute(String URI, String prefix, String localname, String value) throws XSLException,
                                                                                             XQException
  {

    // Once any attribute is an attribute value template the flag stays true, so the case-order
    // rule table is rebuilt on every sort instead of once.
    m_isATV =
        new AttrValueTmpl(value, this).isAttrValueTmpl() ||
        m_isATV;

    // Identity comparisons: these tests match only when URI and localname are the same instances
    // as the literals, so callers must pass interned strings.
    if (URI == "")
    {

      if (localname == SELECT_ATTR)
      {
        m_selectexpr = XSLExprBase.createExpression(value, this, xss);
      } else if (localname == "collation" && version >= 20)
      {
        m_atvCollationURI = new AttrValueTmpl(value, this);
      } else if (localname == DATA_TYPE_ATTR)
      {
        m_strTextType = value;
        m_atvText = new AttrValueTmpl(m_strTextType, this);

      } else if (localname == ORDER_ATTR)
      {
        m_strAscending = value;
        m_atvAsc = new AttrValueTmpl(m_strAscending, this);
      } else if (localname == LANG_ATTR)
      {
        // Interned so that getLocale can test for the empty default by identity.
        m_strLang = value.intern();
      } else if (localname == CASE_ORDER_ATTR)
      {
        m_strCaseOrder = value;
        m_atvCaseOrder = new AttrValueTmpl(m_strCaseOrder, this);
      } else if (localname == STABLE_ATTR)
      {
        // On an element already marked as a secondary key, error 1068 is reported and the stable
        // value is not recorded.
        if (m_isSecKey)
          xss.err.error0(1068, 1);
        else
        {
          m_strStable = value;
          m_atvStable = new AttrValueTmpl(m_strStable, this);
        }
      }
    }

    super.setAttribute(URI, prefix, localname, value);
  }

  /**
   * Sets up the language collator and, for XSLT 2.0 and later, changes the element type.
   * 
   */
  public void startContent() throws XSLException, XQException
  {
    handleLanguageCollator();
    if (getXSLTVersion() >= 20)
      this.elementType = 6;
  }

  public void appendChild(XSLNode childNode) throws XSLException
  {
    super.appendChild(childNode);
    m_isNonEmptyContent = true;
  }

  void endContent() throws XSLException, XQException
  {
    super.endContent();
    // A select attribute and content are mutually exclusive; with neither, the key defaults to
    // ".", the context node's string value.
    if (m_isNonEmptyContent && m_selectexpr != null)
    {
      xss.err.error1(1066, 1, "xsl:sort");
    } else if (!m_isNonEmptyContent && m_selectexpr == null)
      m_selectexpr = XSLExprBase.createExpression(".", this, xss);
  }

  /**
   * Adds a secondary key to the XSLSort object's chain of secondary keys.
   * 
   * @param nextsec secondary key
   * @exception XSLException
   */
  void addSecondaryKey(XSLSort nextsec) throws XSLException
  {
    // Appends at the tail: for A.addSecondaryKey(B) and then A.addSecondaryKey(C), the chain is
    // A->B->C, and every appended key is marked secondary.
    nextsec.m_isSecKey = true;
    if (m_seckey == null)
    {
      m_seckey = nextsec;
    } else
    {
      m_seckey.addSecondaryKey(nextsec);

    }
  }

  /**
   * Returns the secondary key of the current XSLSort object.
   * 
   * @return secondary key
   */
  XSLSort getSecondaryKey()
  {
    return m_seckey;
  }

  /**
   * Evaluates the "select" expression, if exists, or the child template and returns the result as an XPathSequence
   * object.
   * 
   * @param cont Current context.
   * @exception XSLException
   */
  private OXMLSequence getValue(XSLTContext cont) throws XSLException
  {
    OXMLSequence seq;
    if (m_selectexpr != null)
    {
      m_selectexpr.evaluate(cont);
      seq = cont.popExprValue();
    } else
    { // contents is the value(possibly empty)
      // The content is rendered into a result fragment, and that single fragment node becomes the
      // key value.
      seq = new XPathSequence(cont);
      XSLDocumentBuilder builder = cont.allocXSLDocumentBuilder();
      XSLEventHandler xeh = cont.allocXSLEventHandler();
      xeh.reset(builder, builder, cont);
      builder.setVariableContext(true);

      // Output is redirected into the fragment builder and restored once the children have run.
      XSLEventHandler old = cont.getEventHandler();
      cont.setEventHandler(xeh);

      processChildren(cont);
      // Buffered events must reach the builder before the fragment is read.
      xeh.flushEvents();

      OXMLItem value = cont.allocItem();
      value.setNode(builder.getResultFragment());
      seq.appendItem(value);

      cont.setEventHandler(old);

      builder.setVariableContext(false);
      cont.freeXSLDocumentBuilder(builder);
      cont.freeXSLEventHandler(xeh);

    }
    return seq;
  }

  /**
   * AttrValueTmpl value prepessing function.
   * 
   * @param cont Current context.
   * @exception XSLException
   */
  private void prepareAttributeTemplateValue(XSLTContext cont) throws XSLException, XQException
  {

    String tmp_collationURI = null;
    //to handle collation if it is atv
    if (m_atvCollationURI != null)
    {
      tmp_collationURI = m_atvCollationURI.getValue(cont);
      // The codepoint collation URI maps to a binary collator, created once and reused; flag 1
      // selects it in compareObjects.
      if (tmp_collationURI.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint"))
      {
        m_iIsUserDefinedCollator = 1;
        if (m_oraCollator == null)
          m_oraCollator = OraCollator.getInstance("BINARY", "AL32UTF8");
      } else
      {
        try
        {
          // Relative collation URIs are resolved against baseURL when one is set.
          if (baseURL == null)
            m_collationURI = new URL(tmp_collationURI);
          else
            m_collationURI = new URL(baseURL, tmp_collationURI);
        } catch (MalformedURLException e)
        {
          // A malformed URI raises no error: the flag returns to 0 and the language-based collator
          // is used.
          m_collationURI = null;
          m_udCollator = null;
          m_iIsUserDefinedCollator = 0;
        }

        if (m_collationURI != null)
        {
          // The buffer doubles each time it fills: 1024 -> 2048 -> 4096. counter is the number of
          // bytes read.
          byte bytes[] = null;
          bytes = new byte[1024];
          byte tmparr[] = null;
          int size = 1024;
          int counter = 0;
          String encoding = "UTF-8";
          try
          {
            URLConnection urlconn = m_collationURI.openConnection();
            // The content encoding header is used as the charset name, with UTF-8 as the fallback.
            encoding = urlconn.getContentEncoding();
            if (encoding == null)
              encoding = "UTF-8";
            InputStream is = urlconn.getInputStream();
            int datum;
            while ((datum = is.read()) != -1)
            {
              bytes[counter++] = (byte) datum;
              if (counter == size)
              {
                // buffer full: double its size
                tmparr = new byte[size * 2];
                System.arraycopy(bytes, 0, tmparr, 0, size);
                size *= 2;
                bytes = tmparr;
                tmparr = null;
              }
            }
            is.close();
          } catch (NullPointerException ne)
          {
            m_collationURI = null;
            m_udCollator = null;
            m_iIsUserDefinedCollator = 0;
          } catch (IOException ie)
          {
            throw new XSLException(ie.getMessage());
          }

          try
          {
            // The fetched text is parsed as collation rules; flag 2 makes compareObjects prefer
            // this collator over all others. Parse errors become XSLException.
            String rules = new String(bytes, 0, counter, encoding);
            m_udCollator = new RuleBasedCollator(rules);
            m_iIsUserDefinedCollator = 2;
          } catch (UnsupportedEncodingException e)
          {
            throw new XSLException(e.getMessage());
          } catch (ParseException e)
          {
            throw new XSLException(e.getMessage());
          }
        }
      }
    }

    String str, str1;
    if (m_atvText != null)
      str = m_atvText.getValue(cont).intern();
    else
      str = m_strTextType;
    // Any data-type other than exactly "number" sorts as text. The identity test relies on the
    // intern above.
    m_blnTextType = (str != NUMBER_TYPE);

    if (m_atvAsc != null)
      str1 = m_atvAsc.getValue(cont).intern();
    else
      str1 = m_strAscending;

    // Values other than these two leave m_blnAscending as set by the previous call, because the
    // field persists across sorts.
    if (str1 == DESCENDING_ORDER)
      m_blnAscending = false;
    else if (str1 == ASCENDING_ORDER)
      m_blnAscending = true;

    if (m_atvCaseOrder != null)
      str1 = m_atvCaseOrder.getValue(cont).intern();
    else
      str1 = m_strCaseOrder;

    // As with order, unrecognised values keep the earlier case order. 0 means no case order.
    if (str1 == UPPER_FIRST)
      m_intCaseOrder = 1;
    else if (str1 == LOWER_FIRST)
      m_intCaseOrder = 2;
    // Must run after order and case-order are resolved, because the table chosen depends on both.
    if (m_usCollator == null || m_isATV)
      fillRuleBaseTables(cont);

    if (m_atvStable != null)
      str1 = m_atvStable.getValue(cont).intern();
    else
      str1 = m_strStable;
    // Only the exact value "no" changes m_isStable, and nothing here sets it back to true.
    if (str1 == "no")
    {
      m_isStable = false;
    }

  }

  /**
   * Performs sorting of an array of XMLNodes. The context's current node-set contains the nodes to be sorted. The
   * context's node-set is replaced with the sorted elements of the initial node-set.
   * 
   * @param cont Current context.
   * @exception XSLException
   */
  public void sortNodes(XSLTContext cont) throws XSLException, XQException
  {
    XPathSequence squDst;

    squDst = (XPathSequence) cont.peekExprValue();

    // The paged, lazy sort is taken only for a single key (no secondary key), with a page manager,
    // when the context node has flag 2048, outside group sorting, on a streaming sequence and
    // without the preceding axis.
    if ((m_seckey == null) && (cont.getPageManager() != null) &&
        cont.getContextNode().isNodeFlag(2048) &&
        !cont.isSortingGroup() && squDst.isStreaming() && !xss.getPrecedingAxis())
    {
      sortNodesLazy(cont);
    } else
    {
      setContextBaseURL(cont);
      ArrayList nodes = new ArrayList();

      while (squDst.next())
        nodes.add(XPathSequence.nextNode(squDst));

      int size = nodes.size();

      // The size is set before any key is evaluated, so last() inside the select expression sees
      // the full count.
      cont.setContextSize(size);

      int length = size;
      ArrayList sortednode = null;
      if (cont.isSortingGroup())
      {// pass the node indexes along for the group positions
        // Group sorting passes each node's original index, so the key expression can see the group
        // position.
        ArrayList index = new ArrayList();
        for (int i = 0; i < length; i++)
          index.add(Integer.valueOf(i));

        sortednode = sorting(cont, nodes, index);
      } else
      {
        sortednode = sorting(cont, nodes, null);
      }
      length = sortednode.size();
      // The sequence on the expression stack is emptied and refilled in sorted order, not
      // replaced.
      squDst.reset();

      for (int i = 0; i < length; i++)
        // move to reset and reuse seq
        XPathSequence.addNode(squDst, (XMLNode) sortednode.get(i));
    }

  }

  /**
   * Performs sorting of a list of XMLNodes. The nodes are grouped by their key value, the distinct key values are
   * sorted using sortObjects(), and groups with more than one node are sorted by the secondary key, if any. The sorted
   * list is returned as an ArrayList object with XMLNode members.
   * 
   * @param cont Current context.
   * @param nodes list with XMLNodes as elements
   * @param groupIdx indexes of the nodes when sorting groups, otherwise null
   * @exception XSLException
   */
  private ArrayList<XMLNode> sorting(XSLTContext cont, ArrayList<XMLNode> nodes, ArrayList<Integer> groupIdx) throws XSLException,
                                                                                                                     XQException
  {

    //to handle collation if it is atv
    prepareAttributeTemplateValue(cont);

    // Nodes are bucketed by key string, and only the distinct keys are sorted. Keys b, a, b on
    // nodes n1, n2, n3 give list1 [b, a], sorted to [a, b], output n2, n1, n3. Equal keys keep
    // their input order.
    Hashtable hs = new Hashtable(20);

    int length = nodes.size();
    String[] list1 = new String[length];
    int index = 0;
    Hashtable hsKey2 = null; // vars for key2
    ArrayList listKey2 = null;
    if (cont.isSortingGroup())
    {
      hsKey2 = new Hashtable(20);
    }
    for (int i = 0; i < length; i++)
    {
      XMLNode node = (XMLNode) nodes.get(i);

      cont.setContextPosition(i + 1);
      cont.setContextNode(node);
      if (cont.isSortingGroup())
      {
        // Precondition: groupIdx is non-null whenever the context is sorting a group.
        cont.setSortingGrpIdx(groupIdx.get(i).intValue());//pos,count ...
      }

      String str;

      //Key1Value could be nodeset with more than 1 node
      OXMLSequence value1 = this.getValue(cont);

      str = XPathSequence.getStringValue(value1);

      ArrayList list0 = (ArrayList) hs.get(str);

      if (list0 == null)
      {
        ArrayList listKey0 = new ArrayList();
        listKey0.add(node);
        hs.put(str, listKey0);
        list1[index++] = str;
        if (cont.isSortingGroup())
        {
          listKey2 = new ArrayList();
          listKey2.add(groupIdx.get(i));
          hsKey2.put(str, listKey2);
        }
      } else
      {
        list0.add(node);

        if (cont.isSortingGroup())
        {
          listKey2 = (ArrayList) hsKey2.get(str);
          listKey2.add(groupIdx.get(i));
        }
      }
    }

    // sort using Arrays.sort
    list1 = sortObjects(list1, index);

    ArrayList list1result = new ArrayList(); // arraylist which is used to collect
    // copies of current sorted nodeset

    int k = 0;
    // inside loop over all applicable regions

    for (int i = 0; i < index; i++)
    { // get the nodeset for kth key1
      // with expected sequential order
      ArrayList list0 = (ArrayList) hs.get(list1[i]);

      // if secondary key exists,sort the arraylist using secondary key
      if (cont.isSortingGroup())
      {
        listKey2 = (ArrayList) hsKey2.get(list1[i]);
      }
      int size_list0 = list0.size();
      if (m_seckey != null)
      {
        if (size_list0 > 1)
        {
          // The secondary key orders only the nodes sharing this primary key. listKey2 is null
          // unless grouping.
          ArrayList list2result = m_seckey.sorting(cont, list0, listKey2);
          // since sorting with secondary key is done,
          // copy nodes in arraylist to context node seq.

          for (int m = 0; m < size_list0; m++)
          {
            list1result.add((XMLNode) list2result.get(m));
          }
        } else
        {
          // just copy 1st node into context node seq
          // as there is only 1 region
          list1result.add((XMLNode) list0.get(0));
        }
      } else
      {
        for (int m = 0; m < size_list0; m++)
        {

          list1result.add((XMLNode) list0.get(m));
        }
      }
    }
    return list1result;
  }

  /**
   * Sorts the first len elements of the array with Arrays.sort(), comparing them by compareObjects().
   * 
   * @param po
   * @param len
   * @exception XSLException
   */
  private String[] sortObjects(String[] po, int len) throws XSLException
  {
    // Only entries 0..len-1 are filled; the rest of the array stays null.
    Arrays.sort(po, 0, len, new Comparator<String>()
    {
      public final int compare(String a, String b)
      {
        return compareObjects(a, b);
      }
    });
    return po;
  }

  /**
   * Sorts sequence of objects with a quicksort. This method sorts the Strings by means of different type of comparison
   * depending on the choices favour of "data-type" attribute of the XSLSort object.
   * 
   * @param po Array of objects.
   * @param len Length, up to which sequence should be sorted.
   * @exception XSLException
   */
  private String[] quicksortObjects(String[] po, int len) throws XSLException
  {
    quicksortObjects(0, len - 1, po);
    return po;
  }

  /**
   * Sorts sequence of objects using modified quicksort.
   * 
   * @param left
   *          First index of the range to sort.
   * @param right
   *          Last index of the range to sort.
   * @param po
   * @exception XSLException
   */
  private void quicksortObjects(int left, int right, String[] po) throws XSLException
  {

    // Ranges of zero or one element are already sorted.
    if (right - left <= 0)
    { // if size <= 1,
      return; // already sorted
    }

    // modification of quicksort
    int partition = partitionIt(left, right, po[right], po);

    // recursively sort left and right partitions
    quicksortObjects(left, partition - 1, po);
    quicksortObjects(partition + 1, right, po);
  }

  /**
   * Implements modified quicksort algorithm. If right-left>0 divides the table into two partitions. The partitioning is
   * done by alternate swapping of the elements on the both sides of the "pivot" so that they are placed in the correct
   * partition.
   * 
   * @param left
   * @param right
   * @param pivot Last element of the partitioned range
   * @param po
   * @exception XSLException
   */
  private int partitionIt(int left, int right, Object pivot, String[] po) throws XSLException
  {
    int leftPtr = left - 1; // right of first elem
    int rightPtr = right; // left of pivot
    while (true)
    {
      // The left scan always stops by index right, because the pivot sits there and compares equal
      // to itself.
      while (compareObjects(po[++leftPtr], pivot) < 0)
        ; // find bigger

      while (rightPtr > 0 && (compareObjects(po[--rightPtr], pivot) > 0))
        ; // find smaller

      if (leftPtr >= rightPtr) // if pointers cross,
        break; // partition done

      else
        // not crossed, so
        swap(leftPtr, rightPtr, po); // swap elements
    }

    // Moves the pivot between the partitions. Everything left of leftPtr compares below it.
    swap(leftPtr, right, po); // restore pivot
    return leftPtr; // return pivot location
  }

  private void sortNodesLazy(XSLTContext cont) throws XSLException
  {
    XMLNode node;
    PagedNodeList list;
    int position = 1;
    XPathSequence sequence = null;

    sequence = (XPathSequence) cont.peekExprValue();
    // to handle collation if it is atv
    prepareAttributeTemplateValue(cont);

    if (sequence.next())
    {
      node = XPathSequence.nextNode(sequence);
      XMLDocument doc = (XMLDocument) node.getOwnerDocument();
      list =
          new PagedNodeList(cont.getPageManager(), doc.getInfosetReader(), (XMLElement) node.getParentNode());
      list.setSort(cont, this);
      cont.setContextPosition(position++);
      cont.setContextNode(node);
      // Only m_selectexpr is evaluated here, never child content, so this path needs a select
      // expression (set by default in endContent).
      m_selectexpr.evaluate(cont);
      // The page list stores each node with its string key and orders the nodes through this
      // element, registered via setSort.
      list.addNode(node, XPathSequence.getStringValue(cont.popExprValue()));
      while (sequence.next())
      {
        node = XPathSequence.nextNode(sequence);

        cont.setContextPosition(position++);
        cont.setContextNode(node);
        m_selectexpr.evaluate(cont);
        list.addNode(node, XPathSequence.getStringValue(cont.popExprValue()));
      }

      list.flushPage();
      list.finishSort();
      list.start();
      sequence.reset();
      sequence.setPagedNodeList(list);
    }
  }

  /**
   * Return the keyValue of XMLNode (evaluation result of xsl:sort/@select value; "." by default)
   * 
   * @param cont
   * @param node
   * @return String keyValue
   * @exception XSLException
   */
  public String getKeyValue(XSLTContext cont, XMLNode node) throws XSLException
  {
    cont.setContextNode(node);
    m_selectexpr.evaluate(cont);
    return XPathSequence.getStringValue(cont.popExprValue());
  }

  /**
   * Compares two objects. Depending on whether the DataType is text or number calls for other methods for comparison
   * of the objects' values.
   * 
   * @param obj1 Object selected by sort element.
   * @param obj2 Object selected by sort element to compare the value with.
   */
  public int compareObjects(Object obj1, Object obj2)
  {

    String objectValue1 = "";
    String objectValue2 = "";
    // A null operand is compared as the empty string.
    if (obj1 != null)
      objectValue1 = obj1.toString();
    if (obj2 != null)
      objectValue2 = obj2.toString();

    int retval;
    if (m_blnTextType)
    {
      // Collator precedence: rules from the collation URI (2), then codepoint (1), then the
      // case-order rule table for English or no language, then the locale collator.
      if (m_iIsUserDefinedCollator == 2)
        retval = m_udCollator.compare(objectValue1, objectValue2);
      else if (m_iIsUserDefinedCollator == 1)
        retval = m_oraCollator.compare(objectValue1, objectValue2);
      else if (m_blnIsEnglish)
      {
        retval = m_usCollator.compare(objectValue1, objectValue2);
      } else
      {
        retval = m_collator.compare(objectValue1, objectValue2);
      }
    } else
    {
      // comparing as numbers
      retval = compareAsNumber(objectValue1, objectValue2);
    }
    // convert into negative value if descending
    if (!m_blnAscending)
    {
      // Descending order negates every comparison. fillRuleBaseTables compensates so that case
      // order survives the flip.
      retval = 0 - retval;
    }
    return retval;
  }

  /**
   * Change two elements of given array. They are specified in the parameters of the method
   * 
   * @param one elem position
   * @param second elem position
   * @param po array of objects
   */
  private void swap(int one, int two, String[] po)
  {
    String temp = po[one];
    po[one] = po[two];
    po[two] = temp;
  }

  /**
   * Compares two Strings ( converts it to double).
   * 
   * @param str1 String to be compared.
   * @param str2 String to be compared to.
   */
  private int compareAsNumber(String str1, String str2)
  {
    double coldbl1, coldbl2;

    try
    {
      // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" and
      // "Infinity".
      coldbl1 = Double.valueOf(str1).doubleValue();
    } catch (NumberFormatException ne)
    {
      // Non-numeric text counts as 0, so "abc" ties with "0" and sorts after "-1".
      coldbl1 = 0;
    }

    try
    {
      coldbl2 = Double.valueOf(str2).doubleValue();
    } catch (NumberFormatException ne)
    {
      coldbl2 = 0;
    }

    if (coldbl1 < coldbl2)
      return -1;
    else if (coldbl1 == coldbl2)
      return 0;
    else
      return 1;

  }

  /**
   * Returns the locale given by the "lang" attribute, filling missing parts from the default locale.
   */
  private Locale getLocale() throws XSLException
  {
    Locale defaultLocale = Locale.getDefault();
    String strDefaultLang = defaultLocale.getLanguage();
    String strDefaultCountry = defaultLocale.getCountry();

    // Identity test on the interned lang value: an absent or empty lang uses the JVM default
    // locale.
    if (m_strLang == "")
      return defaultLocale;
    // Only the first two hyphen-separated parts are used. "fr-CA" gives fr_CA, and "de" gives de
    // plus the default country.
    StringTokenizer sToken = new StringTokenizer(m_strLang, "-");
    String language = strDefaultLang;
    String country = strDefaultCountry;

    if (sToken.hasMoreTokens())
      language = sToken.nextToken();

    if (sToken.hasMoreTokens())
      country = sToken.nextToken();

    return new Locale(language, country);
  }

  /**
   * Sets Language/Collator-related variables
   * 
   * @throws XSLException
   */

  void handleLanguageCollator() throws XSLException
  {
    Locale locale = getLocale();
    String language = locale.getLanguage();

    // for language="" or language="en"
    if (language == null || language.length() == 0 || language.equals("en"))
    {
      m_blnIsEnglish = true;
    } else
    {
      m_collator = Collator.getInstance(locale);
      // Tertiary strength keeps case differences significant.
      m_collator.setStrength(Collator.TERTIARY);
      m_blnIsEnglish = false;
    }
  }

  /**
   * Fills Rule base Tables to handle case-order
   * 
   * @param cont Context of transformation
   * @throws XSLException
   */

  private void fillRuleBaseTables(XSLTContext cont) throws XSLException
  {
    String m_strTable = "";
    String strTmp = "";

    // Descending negates comparisons, so the opposite table is picked. For upper-first descending,
    // the lower-first table, once reversed, still puts 'A' before 'a'.
    if ((m_intCaseOrder == 1 && m_blnAscending) || (m_intCaseOrder == 2 && !m_blnAscending))
    {
      // table order [A-Za-z], upper case first
      m_strTable =
          " < ' ' < '!' < '\"' < '#' < '$' < '%' < '&' < ''' < '(' < ')' < '*' < '+'" +
          "< ',' < '-' < '.' < '/' < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9 < ':' < ';' < '<' < '='" +
          " < '>' < '?' < '@' < A < a < B < b < C < c < D < d < E < e < F < f < G < g < H < h < I" +
          " < i < J < j < K < k < L < l < M < m < N < n < O < o < P < p < Q < q < R < r < S < s < T" +
          " < t < U < u < V < v < W < w < X < x < Y < y < Z < z < '[' < '\\'" + " < ']' < '^' < '_' < '`'";
      strTmp = "upper-first";
    } else if ((m_intCaseOrder == 2 && m_blnAscending) || (m_intCaseOrder == 1 && !m_blnAscending))
    {
      // table order [a-zA-Z], lower case first
      m_strTable =
          " < ' ' < '!' < '\"' < '#' < '$' < '%' < '&' < ''' < '(' < ')' < '*' < '+'" +

          "< ',' < '-' < '.' < '/' < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9 < ':' < ';' < '<' < '='" +
          " < '>' < '?' < '@' < a < A < b < B < c < C < d < D < e < E < f < F < g < G < h < H < i" +
          " < I < j < J < k < K < l < L < m < M < n < N < o < O < p < P < q < Q < r < R < s < S < t" +
          " < T < u < U < v < V < w < W < x < X < y < Y < z < Z  < '[' < '\\'" + " < ']' < '^' < '_' < '`'";
      strTmp = "lower-first";
    } else
    {
      // With no case order, all capitals precede all lower-case letters, as in code point order.
      m_strTable =
          " < ' ' < '!' < '\"' < '#' < '$' < '%' < '&' < ''' < '(' < ')' < '*' < '+'" +

          "< ',' < '-' < '.' < '/' < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9 < ':' < ';' < '<' < '='" +
          " < '>' < '?' < '@' < A < B < C < D < E < F < G < H < I < J < K < L < M < N < O < P < Q" +
          " < R < S < T < U < V < W < X < Y < Z < '[' < '\\'" + " < ']' < '^' < '_' < '`' < a < b < c < d < e < f < g < h" +
          " < i < j < k < l < m < n < o < p < q < r < s < t < u < v < w < x < y < z ";
      strTmp = "no case-order";
    }
    try
    {
      m_usCollator = new RuleBasedCollator(m_strTable);
    } catch (java.text.ParseException e)
    {
      // On a parse failure error 1030 is reported and the previous m_usCollator, possibly null, is
      // kept.
      cont.getError().error2(1030, 2, strTmp, "case-order");
    }
  }

  public void finalizeXSLNode() throws XSLException, XQException
  {
    // Secondary keys are held in m_seckey rather than as children, so they are finalized and
    // printed here explicitly.
    if (m_seckey != null)
    {
      m_seckey.finalizeXSLNode();
    }

    super.finalizeXSLNode();
  }

  void printChildren(PrintWriter pw, int indentLevel)
  {
    if (m_seckey != null)
    {
      m_seckey.printXSLNode(pw, indentLevel);
    }

    super.printChildren(pw, indentLevel);
  }

  private boolean debug = false;
  private XSLSort m_seckey; // secondary sortkey
  XSLExprBase m_selectexpr; // expr; default=".",or
  // xsl:sort children is sortvalue

  private boolean m_blnTextType = true; // true: text
  private String m_strTextType = "text";

  private boolean m_blnAscending = true; // true:asc false:desc
  private String m_strAscending = "ascending";

  private int m_intCaseOrder = 0; // 1 for upperfirst or 2 for
  // lower first
  private String m_strCaseOrder = null;

  private URL m_collationURI;
  private String m_strStable = null;

  private RuleBasedCollator m_usCollator; // rulebasedCollator for US

  private java.text.Collator m_collator; // default collator ; null : none

  private RuleBasedCollator m_udCollator; // user defined collator

  private OraCollator m_oraCollator;

  private boolean m_blnIsEnglish = true;
  /**
   * 0 uses the language-based collator, 1 the codepoint collator, and 2 the rules fetched from the
   * collation URI.
   */
  private int m_iIsUserDefinedCollator = 0;
  private String m_strLang = ""; // lang="en"

  /**
   * Definition of the Unicode-sequence form bottom to top. The constants defines the alphabet related table.
   */
  private static final String UNICODE_TBL_BEFORE_ZERO =
    " < ' ' < '!' < '\"' < '#' < '$' < '%' < '&' < ''' < '(' < ')' " + "< '*' < '+'< ',' < '-' < '.' < '/'";
  private static final String UNICODE_TBL_BETWEEN_9_AND_A =
    " < ':' < ';' < '<' < '=' < '>' < '?' < '@'";

  private static final String UNICODE_TBL_BETWEEN_Z_AND_a =
    " < '[' < '\\' < ']' < '^' < '_' < '`'";
  private static final String UNICODE_TBL_BETWEEN_0_AND_9 =
    " < 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9";

  private AttrValueTmpl m_atvText;
  private AttrValueTmpl m_atvAsc;
  private AttrValueTmpl m_atvCaseOrder;
  private AttrValueTmpl m_atvCollationURI;
  private AttrValueTmpl m_atvStable;

  /**
   * Whether any attribute of this element is an attribute value template, so that the rule tables have to be rebuilt
   * on every sort.
   */
  private boolean m_isATV = false;

  private boolean m_isNonEmptyContent = false;
  private boolean m_isStable = true;
  private boolean m_isSecKey = false;

}
