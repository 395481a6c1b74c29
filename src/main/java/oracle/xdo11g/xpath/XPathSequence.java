/*
 * Holds an XPath/XQuery value as a doubly linked list of XPathItem objects taken from the
 * XSLTContext item pool (allocItem, freeItem). Besides the list, a sequence can instead read from
 * a lazily walked sibling element, a PagedNodeList or a StreamingSequence. Callers iterate with
 * next() followed by getItem() or nextNode(), and those methods dispatch on whichever source is
 * set. The static helpers act on sequences in place: set operations that splice or merge item
 * chains in document order, value, general and node comparisons that look up optable, arithmetic,
 * conversions to and from Java objects, and string utilities for XPath functions. Most helpers
 * that produce a result overwrite their first argument with reset() followed by appendItem(),
 * which returns that sequence's old items to the pool.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.PagedNodeList;
import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLNodeList;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.builtIns.FNUtil;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathSequence extends OXMLSequence implements XSLExprConstants {
  /**
   * Counts only the linked items. getLength() asks lazyNode and pagedNodeList first, because items
   * read from those sources are not counted here.
   */
  int length;

  /**
   * Head of the chain that runs through nextItem and prevItem. Both ends are null when the
   * sequence is empty, and the splice and merge helpers rely on that.
   */
  XPathItem firstItem;
  XPathItem lastItem;
  XSLTContext ctx;
  /**
   * While started is false, the next call to next() positions iterItem on firstItem instead of
   * advancing it.
   */
  boolean started;
  XPathItem iterItem;

  /**
   * At most one of these two sources, or lazyNode, drives next() after its first call. They are
   * checked in the order lazyNode, streamResult, pagedNodeList.
   */
  PagedNodeList pagedNodeList;
  StreamingSequence streamResult;

  /**
   * When set, next() and nextNode() walk this element and the siblings returned by
   * getNextSiblingByName, instead of the linked items.
   */
  public XMLElement lazyNode;

  /**
   * Short aliases that keep the optable rows readable.
   */
  private final static boolean T = true;
  private final static boolean F = false;
  /**
   * The op code minus this base gives the optable column. From the table's rows, column 0 is true
   * only for an equal result, column 1 for unequal, column 2 for less, column 3 for less or equal,
   * column 4 for greater and column 5 for greater or equal. Results of -2 or 2 make every column
   * false.
   */
  private final static int OPBASE_GEN = 216;
  private final static int OPBASE_VAL = 210;

  /**
   * Items of this sequence are allocated from and returned to the pool of this context, so it must
   * stay the same for the sequence's lifetime.
   */
  public XPathSequence (XSLTContext ctx) {
    this.ctx = ctx;
    lastItem = firstItem = iterItem = null;
    started = false;
    iterItem = null;
  }

  /**
   * Returns the whole chain from firstItem to lastItem to the pool in one call. The length guard
   * skips freeing when no item was ever counted. The rest of the method clears every source and
   * the iteration state.
   */
  public void reset() throws XQException {
    started = false;
    streamResult = null;
    if (length > 0)
      ctx.freeItem(firstItem, lastItem);
    lastItem = firstItem = iterItem = null;
    length = 0;
    lazyNode = null;
    pagedNodeList = null;
  }

  public XPathItem getFirstItem () {
    return firstItem;
  }

  /**
   * Truncates the list to its head and returns the rest to the pool. On an empty list both ends
   * are null and equal, so the method just returns null.
   */
  XPathItem retainFirstItem() {
    if (firstItem != lastItem) {
      // free all but first item
      ctx.freeItem(firstItem.nextItem, lastItem);

      length = 1;
      lastItem = firstItem;
      lastItem.nextItem = null;
    }
    return firstItem;
  }

  /**
   * The first item's node must be an XMLElement, because of the cast. From then on, iteration
   * moves through same-name siblings of that element instead of the linked items.
   */
  void setLazyLoad() throws XQException {
    if (firstItem != null) {
      lazyNode = (XMLElement) firstItem.getNode();
    }
  }

  /**
   * Moves the paged list to its first node and wraps that node as firstItem. length stays
   * unchanged, and getLength() delegates to the paged list instead. If the list is empty,
   * firstItem is left as it was.
   */
  public void setPagedNodeList(PagedNodeList pgdNL) {
    pagedNodeList = pgdNL;

    if (pgdNL.next()) {
      XMLNode ele = pgdNL.getNode();
      firstItem = ctx.allocItem();
      firstItem.setNode(ele);
    }
  }

  /**
   * Matches the occurrence code first and then the item types. With no items, codes 0, 2 and 4
   * succeed. With one item, code 0 fails. With several items, codes 0, 1 and 2 fail and every item
   * must match the type while ignoring occurrence.
   */
  public boolean isOfType (OXMLSequenceType required) throws oracle.xdo11g.xqxp.XQException {
    int min = required.getOccurence();
    if (length == 0) {
      return min==0||min==2||min==4;
    } else if (length == 1) {
      if (min == 0) return false;
      // A single node is checked with matchNode, because a node carries no atomic item type to
      // compare.
      if (firstItem.isNode()) {
        return required.matchNode(firstItem.getNode());
      }
      OXMLSequenceType first = firstItem.getItemType();
      if ((first != null) && (required != null)) {
        return firstItem.matchesType(required);
      } else if ((first == null) && (required == null)) {
        return T;
      } else {
        return F;
      }
    } else if ((min == 0) || (min == 2) || (min == 1)) {
      return F;
    } else {
      XPathItem item = firstItem;
      boolean rc = T;
      OXMLSequenceType type = null;
      // Stops at the first item whose type does not match, so rc is false as soon as one item
      // fails.
      while ((item != null) && (rc == T)) {
        type = item.getItemType();
        rc = type.isOfTypeIgnoreOccurence(required);
        item = item.nextItem;
      }
      return rc;
    }
  }

  /**
   * Returns false only for a streaming sequence whose step selects one specific node type other
   * than text. Every non-streaming sequence reports true.
   */
  public boolean hasTextNode () {
    if (streamResult != null) {
	XPathStep step = streamResult.step ;
	if (! step.anyNode) {
		if (step.nodeType != Node.TEXT_NODE)
			return false;
	}
    }
    return true ;
  }

  public boolean isStreaming() {
    return streamResult != null;
  }

  /**
   * The first call after construction, reset() or restart() always lands on firstItem, whatever
   * the source. In lazy and paged modes, firstItem was built from the first node. Later calls
   * advance the lazy element or the paged cursor, and nextNode() reads the current node from
   * there.
   */
  public boolean next () throws XQException {
    if (! started) {
      started = true;
      iterItem = firstItem ;
    } else if (lazyNode != null) {
      lazyNode = lazyNode.getNextSiblingByName();
      if (lazyNode != null)
        return true;
      iterItem = null;
      return false;
    } else if (streamResult != null) {
      try {
        return streamResult.next();
      }catch (XSLException exception) {
        throw new XQException(exception);
      }
    } else if (pagedNodeList != null) {
      if (pagedNodeList.next()) {
        return true;
      }
      iterItem = null;
      return false;
    } else {
      // Once iteration has run past the end, further calls keep returning false instead of failing
      // on a null item.
      if (iterItem == null)
        return false;
      iterItem = iterItem.nextItem;
    }
    if (iterItem == null)
      return false;
    return true;
  }

  /**
   * In streaming mode each call allocates a new pooled item around the current streamed node. In
   * the other modes the current linked item is returned as it is.
   */
  public OXMLItem getItem () throws oracle.xdo11g.xqxp.XQException {
    if (streamResult != null) {
      iterItem = ctx.allocItem();
      iterItem.setNode(streamResult.getNode());
    }
    return iterItem;
  }

  /**
   * Streaming mode reads the node text directly, so no pooled item is allocated.
   */
  public String getItemString () throws XQException {
    if (streamResult != null) {
      return streamResult.getNode().getText() ;
    }
    return XPathItem.getStringValue(iterItem) ;
  }

  /**
   * Appends at the tail in constant time. nextItem is cleared, so any chain the item was still
   * linked into is cut off after it. The argument must be an XPathItem.
   */
  public void appendItem (OXMLItem item1) throws oracle.xdo11g.xqxp.XQException {
    XPathItem item = (XPathItem) item1;
    if ((firstItem == null) || (lastItem == null)) {
      lastItem = firstItem = item;
    } else {
      lastItem.nextItem = item;
      item.prevItem = lastItem;
      lastItem = item;
    }
    item.nextItem = null;
    length++;
  }

  /**
   * Each item is atomized where it sits, so nodes become atomic values without allocating a new
   * sequence or changing the links.
   */
  public void atomizeInPlace () throws oracle.xdo11g.xqxp.XQException {
    XPathItem item = firstItem;
    do {
      if (item == null) break;
      item.atomize(null);
      item = item.nextItem;
    } while (true);
  }

  public OXMLSequence atomize () throws oracle.xdo11g.xqxp.XQException {
    return null;
  }

  /**
   * Has two rule sets, chosen by the parser's compatibility flag. In the first, an empty sequence
   * is false, a single node is true, and a single atomic value is judged by its primitive type
   * code. More than one item raises error 23034.
   */
  public boolean getEffectiveBooleanValue ()
      throws oracle.xdo11g.xqxp.XQException {
    if (!XMLParser.getIs1010Compatible()) {
      boolean       rc;
    if (length == 0) {
      rc = false;
    } else if (length == 1) {
      if (FNUtil.isNode(firstItem)) {
        rc = true;
      } else {
        // Codes 0 and 1 are tested as non-empty strings and code 2 as the stored boolean. Codes 3
        // and 4 are tested as doubles, where NaN is false. Codes 5 and 22 use the int value when
        // withinRange() holds and otherwise the decimal's double value. Any other code raises
        // 23034.
        int p = firstItem.getPrimitiveType();
        switch (p) {
        case 0:
        case 1: {
          rc = firstItem.getString().length() != 0;
        }
        break;
        case 2: {
          rc = firstItem.getBoolean();
        }
        break;
        case 3:
        case 4: {
          double d = firstItem.getDouble();
          if (Double.isNaN(d)) {
            rc = false;
          } else {
            rc = d != 0;
          }
        }
        break;
        case 5:
        case 22:{
          if (firstItem.withinRange()) {
            rc = firstItem.getInt() != 0;
          } else {
            rc = firstItem.getDecimal().doubleValue() != 0;
          }
        }
        break;
        default:{
          throw new XQException(new XPathException(23034));
        }
        }
      }
    } else {
      // more than one item
      throw new XQException(new XPathException(23034));
    }
    return rc;

    } else {
    
    
    // The compatibility rules: an empty sequence is false and more than one item is true without
    // further checks. A single item runs through each type test in turn, and the first test that
    // finds a false, empty, zero or NaN value returns false.
    if (length == 0) {
      return false;
    }
    if (length == 1) {
      if (isOfType(OXMLSequenceType.TBOOLEAN) && !firstItem.getBoolean()) {
        return false;
      }
      if (isOfType(OXMLSequenceType.TSTRING) || isOfType(OXMLSequenceType.ANYATOMIC_ONE)) {
        if (firstItem.getString() != null
            && firstItem.getString().equals("")) {
          return false;
        }
      }
      if (isOfType(OXMLSequenceType.TDECIMAL)) {
        if (firstItem.getDecimal().intValue() == 0) {
          return false;
        }
      }
      if (isOfType(OXMLSequenceType.TINTEGER)) {
        if (firstItem.getInt() == 0) {
          return false;
        }
      }
      if (isOfType(OXMLSequenceType.TDOUBLE) || isOfType(OXMLSequenceType.TFLOAT)) {
        if (Double.isNaN(firstItem.getDouble())
            || firstItem.getDouble() == 0.0) {
          return false;
        }
      }
    }
    return true;
    }
  }


  /**
   * Makes a deep copy of each linked item into fresh pooled items of the same context. A paged
   * source is handled by copyInto() instead.
   */
  public Object clone () {
    XPathSequence rslt = new XPathSequence(ctx);
    copyInto(rslt);
    return rslt;
  }

  /**
   * Adds to result's existing content and does not reset it first. A paged source is not copied:
   * the same PagedNodeList is rewound and shared, so both sequences move one cursor.
   */
  public void copyInto (XPathSequence result) {
    if (pagedNodeList != null) {
      pagedNodeList.start();
      result.setPagedNodeList(pagedNodeList);
      return;
    }

    if (firstItem == null) {
      return ;
    }

    XPathItem item = firstItem;
    do {
      XPathItem newItem = ctx.allocItem();
      newItem.copyItem(item);
      try {
        result.appendItem(newItem);
      } catch (XQException xqe) {
        // should not happen
      }
      item = item.nextItem;
    } while(item != null);
  }

  /**
   * Appends a Java value to this sequence without clearing it first. A NodeList adds one node item
   * per entry, and each entry must be an XMLNode. A Node, String, Double or Boolean adds one item.
   * It returns false for null or any other class and then adds nothing.
   */
  boolean setObjectValue (Object obj) {
    if (obj == null)
      return false;

    if (obj instanceof NodeList) {
      NodeList nl = (NodeList) obj;
      int length = nl.getLength();
      for (int i = 0; i < length; i++) {
        XMLNode ele = (XMLNode) nl.item(i);
        OXMLItem item = ctx.allocItem();
        item.setNode(ele);
        try {
          appendItem(item);
        } catch ( XQException xqe) {
          // should not happen
        }
      }
    } else if (obj instanceof Node) {
      // just one node
      OXMLItem item = ctx.allocItem();
      item.setNode((XMLNode) obj);
      try {
        appendItem(item);
      } catch ( XQException xqe) {
        // should not happen
      }
    } else if (obj instanceof String) {
      OXMLItem item = ctx.allocItem();
      item.setString(OXMLSequenceType.TSTRING, (String) obj);
      try {
        appendItem(item);
      } catch ( XQException xqe) {
        // should not happen
      }
    } else if (obj instanceof Double) {
      OXMLItem item = ctx.allocItem();
      item.setDouble(OXMLSequenceType.TDOUBLE, ((Double) obj).doubleValue());
      try {
        appendItem(item);
      } catch ( XQException xqe) {
        // should not happen
      }
    } else if (obj instanceof Boolean) {
      OXMLItem item = ctx.allocItem();
      item.setBoolean(OXMLSequenceType.TBOOLEAN, ((Boolean) obj).booleanValue());
      try {
        appendItem(item);
      } catch ( XQException xqe) {
        // should not happen
      }
    } else return false;

    return true;
  }

  /**
   * Returns 0 for empty, 1 for a single item and 2 for more than one, based only on the
   * linked-item count.
   */
  public int getItemOccurrence () throws XQException {
    if (length == 0) {
      return 0;
    }
    if (length == 1) {
      return 1;
    }
    return 2;
  }

  /**
   * Rewinds iteration without touching the items or the lazy, paged or streaming source.
   */
  static void restart (OXMLSequence seq) {
    ((XPathSequence) seq).started = false;
    ((XPathSequence) seq).iterItem = null;
  }

  /**
   * In lazy mode it counts from the current lazy element through its same-name siblings. For
   * example, lazyNode followed by two further siblings gives 3, so the result shrinks as iteration
   * advances.
   */
  public static int getLength (OXMLSequence seq) {
    XPathSequence ss = ((XPathSequence) seq);
    XMLElement ele = ss.lazyNode;
    if (ele != null) {
      int count = 0;
      while (ele != null) {
        ele = ele.getNextSiblingByName();
        count++;
      }
      return count;
    }

    if (ss.pagedNodeList != null)
      return ss.pagedNodeList.getLength();

    return (((XPathSequence) seq).length);
  }

  /**
   * Appends one node item, allocated from the sequence's own context pool.
   */
  public static void addNode(OXMLSequence seq, XMLNode e) throws XQException {
    XPathItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setNode(e);
    seq.appendItem(item);
  }

  /**
   * Returns the node at the current iteration position and follows the same source priority as
   * next(). A linked item must hold a node, which nodeCheck enforces.
   */
  public static XMLNode nextNode(OXMLSequence seq) throws XQException {
    XPathSequence ss = ((XPathSequence) seq);
    XMLNode ele = ss.lazyNode;
    
    if (ele != null) {
      return ele;
    } else if (ss.pagedNodeList != null) {
      return ss.pagedNodeList.getNode();
    } else if (ss.streamResult != null) {
      return ss.streamResult.getNode ();
    } else {
    	XPathItem itm = (XPathItem) seq.getItem();
	XPathItem.nodeCheck(itm) ;
      return itm.getNode();
    }
  }

  /**
   * Splices seq2's whole chain onto seq1's tail in constant time. seq2 is then emptied without
   * freeing its items, because seq1 now owns them.
   */
  public static void concatSequence (OXMLSequence seq1, OXMLSequence seq2) {
    XPathSequence ss1 = (XPathSequence) seq1;
    XPathSequence ss2 = (XPathSequence) seq2;

    // empty sequences should always have both first/last item as null
    // non-empty sequences shoud at least have firstItem non-null.
    if (ss2.firstItem == null) {
      return ;
    }

    if (ss1.firstItem == null) {
      ss1.firstItem = ss2.firstItem;
      ss1.lastItem = ss2.lastItem;
    } else {
      ss1.lastItem.nextItem = ss2.firstItem;
      ss2.firstItem.prevItem = ss1.lastItem;
      ss1.lastItem = ss2.lastItem;
    }
    ss1.length += ss2.length;

    ss2.firstItem = null;
    ss2.lastItem = null;
    ss2.length = 0;
  }

  /**
   * Merges two lists that are already in document order into seq1, inserting each seq2 item before
   * the first seq1 item it precedes. A node that equals a seq1 node in the same document is
   * dropped and its item is freed.
   */
  static void mergeSequence (OXMLSequence seq1, OXMLSequence seq2) {
    XPathSequence ss1 = (XPathSequence) seq1;
    XPathSequence ss2 = (XPathSequence) seq2;

    // empty sequences should always have both first/last item as null
    // non-empty sequences shoud at least have firstItem non-null.
    if (ss2.firstItem == null) {
      return ;
    }

    if (ss1.firstItem != null) {
      XPathItem item1 = ss2.firstItem;
      XPathItem item2 = ss1.firstItem;
      // Counts the seq2 items not yet placed, so that the tail of seq2 can be appended in one step
      // with the right length.
      int remaining2 = ss2.length;

      // walk through each sequence
      do {
        if (item1 == null) break;
        // item2 is never null here: the list tail is handled below, before item2 could move past
        // it.
        int result = item1.getNode().compareDocOrder(item2.getNode()) ;
        if (result < 0) {
          XPathItem current = item1;
          // continue on next of seq2
          item1 = item1.nextItem;
          current.nextItem = item2;
          current.prevItem = item2.prevItem;
          item2.prevItem = current;
          if (current.prevItem != null) {
            current.prevItem.nextItem = current;
          }
          // increment length
          ss1.length++;
          remaining2--;
          // continue wiht same on seq1
        } else {
          if ((result == 0) && (item1.getNode().getDocument() == item2.getNode().getDocument())) {
            // surpress this item.
            ss1.ctx.freeItem(item1);
            item1 = item1.nextItem;
            remaining2--;
          }
          // result==0 with different document is fine
          if ((item2.nextItem == null) && (item1 != null)) {
            item2.nextItem = item1;
            item1.prevItem = item2;
            ss1.length += remaining2;
            break;
          } else {
            item2 = item2.nextItem;
          }
        }
      } while (true);
      // If something was inserted before the old head, the new head is seq2's first item.
      // Likewise, a link after the old tail means seq2's last item became the tail.
      if ((ss1.firstItem.prevItem != null)) {
        ss1.firstItem = ss2.firstItem;
      }
      if ((ss1.lastItem.nextItem != null)) {
        ss1.lastItem = ss2.lastItem;
      }
    } else {
      ss1.firstItem = ss2.firstItem;
      ss1.lastItem = ss2.lastItem;
      ss1.length = ss2.length;
    }


    // seq2 is emptied without freeing, because its remaining items now belong to seq1.
    ss2.firstItem = null;
    ss2.lastItem = null;
    ss2.length = 0;
  }

  /**
   * Compares only the first and last nodes. If the head comes after the tail in document order,
   * the list is taken to be in reverse order and is reversed by swapping every item's links and
   * then the two ends.
   */
  static void makeDocOrder(OXMLSequence seq) {
    XPathSequence ss = (XPathSequence) seq;
    if (ss.firstItem == null || ss.firstItem == ss.lastItem) {
      return ;
    }
    if (ss.firstItem.getNode().compareDocOrder(ss.lastItem.getNode()) > 0) {
      XPathItem item = ss.firstItem;
      do {
        if (item == null) {
          break;
        }
        // swap pointers in item
        XPathItem next = item.nextItem;
        item.nextItem = item.prevItem;
        item.prevItem = next;
        item = next;
      }
      while (true);
      // swap
      item = ss.firstItem;
      ss.firstItem = ss.lastItem;
      ss.lastItem = item;
    }
  }

  // note: two lists are already sorted, merged duplicates
  static void mergeOrderedList (OXMLSequence seq1, OXMLSequence seq2, boolean unordered) {
    XPathSequence ss1 = (XPathSequence) seq1;
    XPathSequence ss2 = (XPathSequence) seq2;

    if (unordered) {
      mergeSequence (seq1, seq2);
      return ;
    }
    // empty sequences should always have both first/last item as null
    // non-empty sequences shoud at least have firstItem non-null.
    if (ss2.firstItem == null) {
      return ;
    }

    if (ss1.firstItem != null) {
      XPathItem item1 = ss2.firstItem;
      XPathItem item2 = ss1.firstItem;
      int remaining2 = ss2.length;

      // walk through each sequence
      do {
        if (item1 == null) break;
        int result = item1.getNode().compareDocOrder(item2.getNode()) ;
        if (result > 0) {
          XPathItem current = item1;
          // continue on next of seq2
          item1 = item1.nextItem;
          current.nextItem = item2;
          current.prevItem = item2.prevItem;
          item2.prevItem = current;
          if (current.prevItem != null) {
            current.prevItem.nextItem = current;
          }
          // increment length
          ss1.length++;
          remaining2--;
          // continue wiht same on seq1
        } else {
          if (result == 0) {
            // surpress this item.
            ss1.ctx.freeItem(item1);
            item1 = item1.nextItem;
            remaining2--;
          }
          if ((item2.nextItem == null) && (item1 != null)) {
            item2.nextItem = item1;
            item1.prevItem = item2;
            ss1.length += remaining2;
            break;
          } else {
            item2 = item2.nextItem;
          }
        }
      } while (true);
      if ((ss1.firstItem.prevItem != null)) {
        ss1.firstItem = ss2.firstItem;
      }
      if ((ss1.lastItem.nextItem != null)) {
        ss1.lastItem = ss2.lastItem;
      }
    } else {
      ss1.firstItem = ss2.firstItem;
      ss1.lastItem = ss2.lastItem;
      ss1.length = ss2.length;
    }


    ss2.firstItem = null;
    ss2.lastItem = null;
    ss2.length = 0;
  }

  /**
   * Keeps in s1 only the items whose node is the same node as some node in s2. Each s1 item scans
   * all of s2, so the cost is the product of the two lengths. s2 is not changed.
   */
  static void intersectSequence (OXMLSequence s1, OXMLSequence s2) {
    XPathSequence ss1 = (XPathSequence) s1;

    XPathItem item1 = ss1.firstItem;

    // walk through each sequence
    do {
      if (item1 == null) break;
      XPathSequence ss2 = (XPathSequence) s2;
      XPathItem item2 = ss2.firstItem;
      boolean eliminate = true;
      do {
        if (item2 == null) break;
        if (item1.getNode().isSameNode(item2.getNode())) {
          eliminate = false;
          break;
        }
        item2 = item2.nextItem;
      } while (true);
      if (eliminate) {
        ((XPathSequence) s1).removeItem(item1);
      }
      item1 = item1.nextItem;
    } while (true);

  }

  /**
   * Removes from s1 each item whose node is the same node as one in s2, using the same nested scan
   * as intersectSequence(). s2 is not changed.
   */
  static void exceptSequence (OXMLSequence s1, OXMLSequence s2) {
    XPathSequence ss1 = (XPathSequence) s1;

    XPathItem item1 = ss1.firstItem;

    // walk through each sequence
    do {
      if (item1 == null) break;
      XPathSequence ss2 = (XPathSequence) s2;
      XPathItem item2 = ss2.firstItem;
      boolean eliminate = false;
      do {
        if (item2 == null) break;
        if (item1.getNode().isSameNode(item2.getNode())) {
          eliminate = true;
          break;
        }
        item2 = item2.nextItem;
      } while (true);
      if (eliminate) {
        ((XPathSequence) s1).removeItem(item1);
      }
      item1 = item1.nextItem;
    } while (true);

  }


  /**
   * This and the following setters clear the sequence first, which returns its old items to the
   * pool, and then leave exactly one new item.
   */
  public static void setBooleanValue(OXMLSequence seq, boolean value) throws XQException {
    seq.reset();

    XPathItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, value);
    seq.appendItem(item);
  }

  public static void setNumberValue(OXMLSequence seq, double value) throws XQException {
    seq.reset();

    OXMLItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setDouble(OXMLSequenceType.TDOUBLE, value);
    seq.appendItem(item);
  }

  public static void setStringValue(OXMLSequence seq, String value) throws XQException {
    seq.reset();

    OXMLItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setString(OXMLSequenceType.TSTRING, value);
    seq.appendItem(item);
  }

  /**
   * A NodeList becomes one node item per entry. Any other value, including null, is kept as a
   * single external-object item.
   */
  public static void setExtensionValue (OXMLSequence seq, Object value) throws XQException {
    if (value instanceof NodeList) {
      int length = ((NodeList) value).getLength();
      seq.reset();

      for (int i = 0; i < length; i++) {
        XMLNode ele = (XMLNode) ((NodeList) value).item(i);
        OXMLItem item = ((XPathSequence) seq).ctx.allocItem();
        item.setNode(ele);
        seq.appendItem(item);
      }
    } else {
      seq.reset();

      XPathItem item = ((XPathSequence) seq).ctx.allocItem();
      item.setExternalObject(value);
      seq.appendItem(item);
    }
  }

  public static void setDocumentFragmentValue(OXMLSequence seq, XMLDocumentFragment ele) throws XQException {
    seq.reset();

    XPathItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setDocumentFragmentValue(ele);
    seq.appendItem(item);
  }

  public static void setNodeValue(OXMLSequence seq, XMLNode e) throws XQException {
    seq.reset();

    XPathItem item = ((XPathSequence) seq).ctx.allocItem();
    item.setNode(e);
    seq.appendItem(item);
  }

  /**
   * Only the first item is read and any later items are ignored. An empty sequence yields false,
   * while the two getters below yield the empty string and NaN.
   */
  public static boolean getBooleanValue(OXMLSequence seq) throws XQException{
    XPathItem item = ((XPathSequence) seq).firstItem;
    if (item == null)
      return false;

    return XPathItem.getBooleanValue(item);
  }

  public static String getStringValue(OXMLSequence seq) throws XQException {
    XPathItem item = ((XPathSequence) seq).firstItem;
    if (item == null)
      return "";

    return XPathItem.getStringValue(item);
  }

  public static double getNumberValue(OXMLSequence seq) throws XQException {
    XPathItem item = ((XPathSequence) seq).firstItem;
    if (item == null)
      return Double.NaN;

    return XPathItem.getNumberValue(item);
  }

  /**
   * Reads only the first item. An empty sequence raises error 1900 instead of returning null.
   */
  static Object getExtensionValue(OXMLSequence seq) throws XQException
  {
    OXMLItem xi = ((XPathSequence) seq).firstItem;

    if (xi == null)
      throw new XQException(new XPathException(1900));

    Object obj = xi.getExternalObject();

    return obj;
  }

  /**
   * Consumes the iteration state through next(). One node is returned as the node itself, and two
   * or more nodes are gathered into an XMLNodeList. The first atomic item ends the loop and
   * becomes the result, and another item after it raises FOTY0001. An empty sequence yields an
   * empty XMLNodeList.
   */
  static Object getObjectValue (OXMLSequence seq) throws XQException {
    Object rc = null;
    XMLNodeList nl = null;

    while (seq.next()) {
      OXMLItem nextItem = seq.getItem();
      if (nextItem.isNode()) {
        if (rc == null) {
          rc = nextItem.getNode();
        } else if (nl == null) {
          nl = new XMLNodeList();
          nl.addNode((XMLNode) rc);
          nl.addNode(nextItem.getNode());
          rc = nl;
        } else {
          nl.addNode(nextItem.getNode());
        }
      } else {
        // Code 2 gives a Boolean and codes 3 and 4 give a Double. Codes 5 and 22 give a Double
        // from the int or the decimal value, and code 1 gives a String. Other codes leave rc
        // unchanged.
        int primitiveType = nextItem.getPrimitiveType() ;
        if (primitiveType == 2)
          rc = new Boolean(nextItem.getBoolean());
        if (primitiveType == 3 || primitiveType == 4) {
          rc = new Double(nextItem.getDouble());
        } else if (primitiveType == 5 || primitiveType == 22) {
          rc = (nextItem.withinRange()) ? (new Double(nextItem.getInt())) :
                new Double(nextItem.getDecimal().doubleValue());
        } else if (primitiveType == 1) {
          rc = nextItem.getString();
        }
        if (seq.next()) {
          throw new XQException("FOTY0001");
        }
        break;
      }
    }

    if (rc == null)
      rc = new XMLNodeList();
    return rc;
  }

  /**
   * Returns the first item's node only when it is a document fragment, and otherwise null.
   */
  public static XMLDocumentFragment getResultTreeValue(OXMLSequence seq){
    XPathItem item = ((XPathSequence) seq).firstItem;
    if (item != null) {
      XMLNode node = item.getNode();
      if (node instanceof XMLDocumentFragment) return (XMLDocumentFragment) node;
    }
    return null;
  }

  /**
   * Walks the linked items directly, so the lazy, paged and streaming sources are not read. A
   * non-node item fails in nodeCheck.
   */
  public static NodeList getNodeList(OXMLSequence seq) {
    XMLNodeList rsList = new XMLNodeList();
    XPathItem item = ((XPathSequence) seq).firstItem;
    while (item != null) {
      XPathItem.nodeCheck(item) ;
      rsList.addNode(item.getNode());
      item = item.nextItem;
    }
    return rsList;
  }

  /**
   * The array is sized by getLength() and filled from the linked items in list order.
   */
  public static XMLNode[] getNodeArray (OXMLSequence seq) {
    XMLNode[] rsList = new XMLNode[getLength(seq)];
    XPathItem item = ((XPathSequence) seq).firstItem;
    int i = 0;
    while (item != null) {
      XPathItem.nodeCheck(item) ;
      XMLNode v = item.getNode();
      rsList[i++] = v;
      item = item.nextItem;
    }
    return rsList;
  }

  /**
   * Drains the iteration through next() and nextNode(), so it works with every source. It
   * continues from the current position and does not rewind.
   */
  NodeList getNodeList() {
    XMLNodeList rsList = new XMLNodeList();
    while (next()) {
      rsList.addNode(nextNode(this));
    }
    return rsList;
  }

  /**
   * Appends the parent of each seq2 node to seq3, in seq2's order and without removing duplicates.
   * An attribute uses its owner element, because DOM gives attributes no parent node.
   */
  static void getParentList (OXMLSequence seq2, OXMLSequence seq3) throws XSLException, XQException {
    XPathItem item = ((XPathSequence) seq2).firstItem;
    while (item != null) {
      XPathItem.nodeCheck(item) ;
      XMLNode v = item.getNode();
      XMLNode parent;

      if (v instanceof XMLAttr) {
        parent = (XMLNode) ((XMLAttr) v).getOwnerElement();
      } else {
        parent = (XMLNode) v.getParentNode();
      }
      OXMLItem item1 = ((XPathSequence) seq2).ctx.allocItem();
      item1.setNode(parent);
      seq3.appendItem(item1);
      item = item.nextItem;
    }
  }

  /**
   * Both sides must hold exactly one item, or error 1900 is raised. After atomizing, untyped
   * values are compared as strings. The result is written into seq1. For example, an equal result
   * gives 0, which reads row 2 of optable, and op 210 reads column 0, giving true.
   */
  public static void compareValue (OXMLSequence seq1, OXMLSequence seq2, int op)
      throws oracle.xdo11g.xqxp.XQException {
    if ((seq1.getItemOccurrence() == 1) && (seq2.getItemOccurrence() == 1)) {
      XPathSequence seqA = (XPathSequence) seq1;
      XPathSequence seqB = (XPathSequence) seq2;

      seqA.atomizeInPlace();
      seqB.atomizeInPlace();

      XPathItem itemC = seqA.firstItem;
      XPathItem itemD = seqB.firstItem;

      if (itemC.matchesType(OXMLSequenceType.TUNTYPED)) {
        // promote to xs:string
        String s = XPathItem.getStringValue(itemC);
        itemC.setString(OXMLSequenceType.TSTRING, s);
      }
      if (itemD.matchesType(OXMLSequenceType.TUNTYPED)) {
        // promote to xs:string
        String s = XPathItem.getStringValue(itemD);
        itemD.setString(OXMLSequenceType.TSTRING, s);
      }
      int res = itemC.compareValue(itemD);
      setBooleanValue(seq1, optable[res+2][op-OPBASE_VAL]);
      return;
    }
    throw new XQException(new XPathException(1900));
  }

  /**
   * An existential comparison: the result is true if any pair from the two sequences satisfies op.
   * In order mode, a single node compared with a boolean is replaced by a boolean before
   * comparing, and numeric pairs are cast to double.
   */
  public static void _compareGeneral(OXMLSequence seq1, OXMLSequence seq2, int op, boolean order)
      throws oracle.xdo11g.xqxp.XQException {
    XPathSequence seqA = (XPathSequence) seq1;
    XPathSequence seqB = (XPathSequence) seq2;

    boolean eval = false;

    if (order) {
      if ((seq1.isOfType(OXMLSequenceType.NODE_ONE)) && (seq2.isOfType(OXMLSequenceType.TBOOLEAN))) {
        XPathItem item2 = seqA.firstItem;
        // seqA holds one node here, so b is true. The node item is overwritten with that boolean
        // in place.
        boolean b = (seqA.length > 0);
        item2.setBoolean(OXMLSequenceType.TBOOLEAN, b);

        XPathItem item1 = seqB.firstItem;
        item1.getBooleanValue(item1);
        int res = item2.compareVal(item1, 2);
        if (optable[res+2][op-OPBASE_GEN]) {
          eval = true;
        }
        setBooleanValue(seq1, eval);
        return ;
      } else if ((seq1.isOfType(OXMLSequenceType.TBOOLEAN)) && (seq2.isOfType(OXMLSequenceType.NODE_ONE))) {
        XPathItem item2 = seqB.firstItem;
        boolean b = (seqB.length > 0);
        item2.setBoolean(OXMLSequenceType.TBOOLEAN, b);
        XPathItem item1 = seqA.firstItem;
        item1.getBooleanValue(item1);
        int res = item1.compareVal(item2, 2);
        if (optable[res+2][op-OPBASE_GEN]) {
          eval = true;
        }
        setBooleanValue(seq1, eval);
        return ;
      }
    }

    seqA.atomizeInPlace();
    seqB.atomizeInPlace();

    XPathItem itemA = seqA.firstItem;
    while (itemA != null) {
      XPathItem itemB = seqB.firstItem;
      while (itemB != null) {
        // differences between order based and value based semantics
        if ((itemA.matchesType(OXMLSequenceType.TUNTYPED)) && (itemB.matchesType(OXMLSequenceType.TUNTYPED))) {
          itemA.setString(OXMLSequenceType.TSTRING, itemA.getLexicalValue());
          itemB.setString(OXMLSequenceType.TSTRING, itemB.getLexicalValue());
          // string
        } else if (itemA.matchesType(OXMLSequenceType.TUNTYPED)) {
          // untyped1
          if (itemB.matchesType(OXMLSequenceType.NUMERIC_ONE)) {
            itemA.convert(OXMLSequenceType.TDOUBLE);
          } else {
            itemA.convert(itemB.getItemType());
          }
        } else if (itemB.matchesType(OXMLSequenceType.TUNTYPED)) {
          // untyped
          if (itemA.matchesType(OXMLSequenceType.NUMERIC_ONE)) {
            itemB.convert(OXMLSequenceType.TDOUBLE);
          } else {
            itemB.convert(itemA.getItemType());
          }
        }
        if ((order) && ( (itemA.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) ) ||
                         itemB.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE) )) {
          // cast to double
          itemA.convert(OXMLSequenceType.TDOUBLE);
          itemB.convert(OXMLSequenceType.TDOUBLE);
        }
        int res = itemA.compareValue(itemB);
        if (optable[res+2][op-OPBASE_GEN]) {
          eval = true;
          break;
        }
        itemB = itemB.nextItem;
      }
      itemA = itemA.nextItem;
    }

    setBooleanValue(seq1, eval);
  }

  /**
   * Compares every item of seq1 with every item of seq2 and stops at the first pair that satisfies
   * op. Items are converted in place, so the input items are changed, and the boolean result
   * replaces seq1.
   */
  public static void compareGeneral(OXMLSequence seq1, OXMLSequence seq2, int op, boolean order)
      throws XQException {
    XPathSequence seqA = (XPathSequence) seq1;
    XPathSequence seqB = (XPathSequence) seq2;

    boolean eval = false;

    // XPath 1.0: a node-set compared with a boolean is compared as boolean(node-set)
    if (order && seq1.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE) && seq2.isOfType(OXMLSequenceType.TBOOLEAN))
      setBooleanValue(seq1, getLength(seq1) > 0);
    else if (order && seq1.isOfType(OXMLSequenceType.TBOOLEAN) && seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE))
      setBooleanValue(seq2, getLength(seq2) > 0);

    XPathItem itemA = seqA.firstItem;
    while (itemA != null) {
      int a = itemA.getPrimitiveType();
      // node items are atomized first
      if (a == 90) {
        itemA.atomize(null);
        a = itemA.getPrimitiveType();
      }
      XPathItem itemB = seqB.firstItem;
      while (itemB != null) {
        int b = itemB.getPrimitiveType();
        if (b == 90) {
          itemB.atomize(null);
          b = itemB.getPrimitiveType();
        }
        // rule a promotion rules
        if (a == 0) {
          switch (b) {
            case 0 : {
              itemA.setString(OXMLSequenceType.TSTRING, itemA.getLexicalValue());
              itemB.setString(OXMLSequenceType.TSTRING, itemB.getLexicalValue());
              break ;
            }
            case 22 :
            case 3 : {
              itemA.convert(OXMLSequenceType.TDOUBLE);
              break;
            }
            default: {
              itemA.convert(itemB.getItemType());
            }
          }
        } else if (b == 0) {
          // rule c promotion rules
          switch (a) {
            case 22 :
            case 3 : {
              itemB.convert(OXMLSequenceType.TDOUBLE);
              break;
            }
            default: {
              itemB.convert(itemA.getItemType());
            }
          }
        }
        // rule b promotion rules
        if (order) {
          // In order mode, as soon as either side reports code 4, 22 or 3, the other side is
          // converted to double as well.
          if ( (a != 4) && (a != 22) && (a != 3) ) {
            if ( (b == 4) || (b == 22) || (b == 3) ) {
              itemA.convert(OXMLSequenceType.TDOUBLE);
            }
          } else {
            itemB.convert(OXMLSequenceType.TDOUBLE);
          }
        }
        int res = itemA.compareValue(itemB);
        if (optable[res+2][op-OPBASE_GEN]) {
          eval = true;
          break;
        }
        itemB = itemB.nextItem;
      }
      if (eval) break;
      itemA = itemA.nextItem;
    }

    if (!eval) {
      // special cases for empty sequences
      if (seqA.length == 0) {
        // special case for order based comparisons
        if (order && seq2.isOfType(OXMLSequenceType.TBOOLEAN)) {
          XPathItem item = new XPathItem();
          item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
          itemA = seqB.firstItem;
          int res = item.compareValue(itemA);
          eval = optable[res+2][op-OPBASE_GEN];
        }
      } else if (seqB.length == 0) {
        // special case for order based comparisons
        if (order && seq1.isOfType(OXMLSequenceType.TBOOLEAN)) {
          XPathItem item = new XPathItem();
          item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
          itemA = seqA.firstItem;
          int res = itemA.compareValue(item);
          eval = optable[res+2][op-OPBASE_GEN];
        }
      }
    }

    setBooleanValue(seq1, eval);
  }

  /**
   * Both sides must be zero or one node, or error 1900 is raised. If either side is empty, seq1 is
   * left empty. Otherwise compareNodes writes the outcome into a newly created item that replaces
   * seq1's content.
   */
  public static void compareNodeAndOrder(OXMLSequence seq1, OXMLSequence seq2, int op) throws XQException {
    if (seq1.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE) && seq2.isOfType(OXMLSequenceType.NODE_ZERO_OR_ONE)) {
      if ((seq1.getItemOccurrence() != 0) && (seq2.getItemOccurrence() != 0)) {
        OXMLItem item = ( (XPathSequence) seq1).ctx.createItem();
        ( (XPathSequence) seq1).firstItem.compareNodes( ( (XPathSequence) seq2).firstItem, op, item);
        seq1.reset();
        seq1.appendItem(item);
        return;
      }
      // empty seq is result
      seq1.reset();
      return;
    }
    throw new XQException(new XPathException(1900));
  }

  /**
   * Orders false before true. For example, false and true give -1, true and false give 1, and
   * equal values give 0.
   */
  private static int compareBoolean(boolean b1, boolean b2) {
    if (b1 == b2) return 0;
    return ( (!b1) && b2) ? -1 : 1;
  }

  /**
   * XPath 1.0 arithmetic: each side is reduced to its first item's number, NaN when empty, and
   * seq1 receives the double result.
   */
  public static void arithmetic(OXMLSequence seq1, OXMLSequence seq2, int op) throws XQException {
    double arg1 = getNumberValue(seq1);
    double arg2 = getNumberValue(seq2);
    double result = arithmetic(arg1, arg2, op);
    setNumberValue(seq1, result);
  }

  /**
   * Codes 200 to 205 select add, subtract, multiply, divide, integer division and remainder,
   * following the Java double operators. Any other code returns 0.
   */
  public static double arithmetic(double arg1, double arg2, int op) throws XQException {
    switch (op) {
      case 200 : return arg1+arg2;
      case 201 : return arg1-arg2;
      case 202 : return arg1*arg2;
      case 203 : return arg1/arg2;
      // Both operands are truncated to int before dividing. For example, 7 and 2 give (7 - 1) / 2
      // = 3, and -7 and 2 give (-7 + 1) / 2 = -3. If the divisor truncates to 0, as 0.5 does, the
      // plain double quotient is returned, so 7 and 0.5 give 14.0.
      case 204 : {
        // integer division
        Double arg1I = new Double(arg1);
        Double arg2I = new Double(arg2);
        int a1 = arg1I.intValue();
        int a2 = arg2I.intValue();
        if (a2 == 0) return arg1/arg2;
        return ((a1 - a1%a2)/a2);
      }
      case 205 : return arg1%arg2;
    }
    return 0;
  }

  /**
   * Atomizes both sides first. If either is empty, seq1 becomes empty. If either holds more than
   * one item, error 23006 is thrown. Otherwise the item arithmetic result replaces seq1's content.
   */
  public static void arithmetic20(OXMLSequence seq1, OXMLSequence seq2, int op) throws XSLException,
      XQException {
    seq1.atomizeInPlace();
    seq2.atomizeInPlace();

    if ((seq1.getItemOccurrence() == 0) || seq2.getItemOccurrence() == 0) {
      seq1.reset(); // clear
      return;
    }
    if ((seq1.getItemOccurrence() == 2) || seq2.getItemOccurrence() == 2) {
      // error
      throw new XPathException(23006);
    }

    XPathItem itemC = ( (XPathSequence) seq1).firstItem;
    XPathItem itemD = ( (XPathSequence) seq2).firstItem;

    // An untyped operand becomes an integer for op 204 and a double for every other op.
    if (seq1.isOfType(OXMLSequenceType.TUNTYPED)) {
      // rule 1
      if (op == 204)
        itemC.convert(OXMLSequenceType.TINTEGER);
      else
        itemC.convert(OXMLSequenceType.TDOUBLE);
    }
    if (seq2.isOfType(OXMLSequenceType.TUNTYPED)) {
      // rule 2
      if (op == 204)
        itemD.convert(OXMLSequenceType.TINTEGER);
      else
        itemD.convert(OXMLSequenceType.TDOUBLE);
    }

    OXMLItem item = ( (XPathSequence) seq1).ctx.createItem();
    itemC.arithmetic(itemD, op, item);
    seq1.reset();
    seq1.appendItem(item);
  }

  /**
   * The order of tests matters: a single document-fragment node also matches the node-set test, so
   * it is checked first. The final fallback names the external object's class and calls
   * getExtensionValue(), which raises 1900 on an empty sequence.
   */
  public static String getTypeString(OXMLSequence seq) throws oracle.xdo11g.xqxp.XQException {
    if ( (seq.isOfType(OXMLSequenceType.NODE_ONE)) &&
        ( ( (XPathSequence) seq).firstItem.getNode() instanceof XMLDocumentFragment)) {
      return RESULTTREE;
    }

    if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
      return NODESET;
    }

    if (seq.isOfType(OXMLSequenceType.TSTRING)) {
      return STRING;
    }

    if (seq.isOfType(OXMLSequenceType.TBOOLEAN)) {
      return BOOLEAN;
    }

    if (seq.isOfType(OXMLSequenceType.TDOUBLE)) {
      return NUMBER;
    }

    if (getExtensionValue(seq) != null) {
      return getExtensionValue(seq).getClass().getName();
    }

    return null;
  }

  /**
   * Tells whether convertType() can supply the requested Java type. A single external object is
   * checked by assignability. Any target that can hold a String, Float, Double, Integer or
   * Boolean, or a primitive int, float, double or boolean, is accepted, so java.lang.Object is
   * always accepted. Node sets need an XMLDocumentFragment or XMLNodeList target.
   */
  public static boolean checkType(OXMLSequence seq, Class type)
      throws XPathException {
    String cName = type.getName();
    try {
      if ( ( ( (XPathSequence) seq).length == 1) &&
          (((XPathSequence) seq).firstItem.getExternalObject() != null)) {
        if (type.isAssignableFrom( ( ( (XPathSequence) seq).firstItem.getExternalObject().
                                    getClass()))) {
          return true;
        }
        return false;
      } else if (type.isAssignableFrom(Class.forName("java.lang.String")) ||
                 type.isAssignableFrom(Class.forName("java.lang.Float")) ||
                 type.isAssignableFrom(Class.forName("java.lang.Double")) ||
                 type.isAssignableFrom(Class.forName("java.lang.Integer")) ||
                 type.isAssignableFrom(Class.forName("java.lang.Boolean")) ||
                 cName.equals("int") || cName.equals("float") ||
                 cName.equals("double") || cName.equals("boolean")) {
        return true;
      } else if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
        if ( ( (XPathSequence) seq).firstItem.getNode() instanceof XMLDocumentFragment) {
          if (type.isAssignableFrom(Class.forName(
              "oracle.xdo11g.parser.v2.XMLDocumentFragment"))) {
            return true;
          }
          return false;
        } else if (type.isAssignableFrom(Class.forName(
            "oracle.xdo11g.parser.v2.XMLNodeList"))) {
          return true;
        }
      }
    } catch (Exception e) {
      XPathException pe =
          new XPathException(1900,
                             e.getMessage());
      pe.setException(e);
      throw pe;
    }
    return false;
  }

  /**
   * Chooses the conversion by the target class name. Integer targets truncate the number, so 3.9
   * becomes 3.
   */
  static Object convertType(OXMLSequence seq, Class type)
      throws XPathException {
    String cName = type.getName();
    try {
      if (cName.equals("java.lang.String")) {
        return getStringValue(seq);
      } else if (cName.equals("java.lang.Float") || cName.equals("float")) {
        return new Float(getNumberValue(seq));
      } else if (cName.equals("java.lang.Double") || cName.equals("double")) {
        return new Double(getNumberValue(seq));
      } else if (cName.equals("java.lang.Integer") || cName.equals("int")) {
        return new Integer((int) getNumberValue(seq));
      } else if (cName.equals("java.lang.Boolean") || cName.equals("boolean")) {
        return new Boolean(getBooleanValue(seq));
      } else if (cName.equals("java.lang.Object")) {
        if (seq == null)
          return getExtensionValue(seq);
        else if (getLength(seq) == 0)
          return new XMLNodeList();
        else if (seq.isOfType(OXMLSequenceType.TSTRING)) {
          return getStringValue(seq);
        } else if (seq.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_MORE)) {
          return new Double(getNumberValue(seq));
        } else if (seq.isOfType(OXMLSequenceType.TBOOLEAN)) {
          return new Boolean(getBooleanValue(seq));
        } else if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
          if ( ( (XPathSequence) seq).firstItem.getNode() instanceof
              XMLDocumentFragment) {
            return ( (XPathSequence) seq).firstItem.getNode();
          } else {
            return getNodeList(seq);
          }
        } else if (seq.isOfType(OXMLSequenceType.TBOOLEAN)) {
          return getExtensionValue(seq);
        }
      }
      // Targets not named above get the fragment or the node list for node content, and otherwise
      // the external object.
      if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
        if ( ( (XPathSequence) seq).firstItem.getNode() instanceof
            XMLDocumentFragment) {
          return ( (XPathSequence) seq).firstItem.getNode();
        } else {
          return getNodeList(seq);
        }
      } else {
        return getExtensionValue(seq);
      }
    } catch (Exception e) {
      XPathException pe =
          new XPathException(1900,
                             e.getMessage());
      pe.setException(e);
      throw pe;
    }
  }

  /**
   * Removes items whose nodes the context reports as strippable whitespace, using the context's
   * whitespace rules.
   */
  public static void removeWhiteSpace (OXMLSequence seq1) throws XSLException {
    XPathItem item1 = ((XPathSequence) seq1).firstItem;
    while (item1 != null) {
      if (((XPathSequence) seq1).ctx.isStrippedWS(item1.getNode())) {
        ((XPathSequence) seq1).removeItem(item1);
      }
      item1 = item1.nextItem;
    }
  }

  /**
   * Inserts node into a document-ordered list at its place and ignores it if an equal node is
   * already present. For example, adding C to [A, B, D] stops at D and links C before it, while
   * adding B changes nothing.
   */
  public static void mergeNode(OXMLSequence seq, XMLNode node) throws oracle.xdo11g.xqxp.XQException {
    XPathSequence seq1 = (XPathSequence) seq;
    XPathItem item = seq1.firstItem;

    while (item != null) {
      int res = item.getNode().compareDocOrder(node) ;
      if (res < 0) {
        // continue with next item
        item = item.nextItem;
      } else if (res == 0) {
        return;
      } else {
        break;
      }
    }

    // item at the pos or null (item == null at end of sequence)
    XPathItem newItem = seq1.ctx.allocItem();
    newItem.setNode(node);
    if (item == null) {
      seq.appendItem(newItem);
    } else {
      // insert before item
      newItem.nextItem = item;
      newItem.prevItem = item.prevItem;
      if (item.prevItem != null) {
        item.prevItem.nextItem = newItem;
      } else {
        // item was first item
        seq1.firstItem = newItem;
      }
      item.prevItem = newItem;
      seq1.length++;
    }
  }

  /**
   * Implements whitespace normalization: leading and trailing whitespace are dropped and each
   * inner run becomes one space. For example, "  a \t b  " becomes "a b". Character.isWhitespace
   * decides which characters count as whitespace. The output is never longer than the input, so
   * one buffer of the input's size is enough.
   */
  public static String normalizeString(String value) throws oracle.xdo11g.xqxp.XQException {
    char[] data1 = value.toCharArray();
    int length1 = data1.length;
    char[] data2 = new char[length1];
    int i = 0;
    int j = 0;

    // skip leading whitespace
    while ( (i < length1) && (Character.isWhitespace(data1[i])))
      i++;

    // copy non whitespace chars
    while ( (i < length1) && (!Character.isWhitespace(data1[i]))) {
      data2[j++] = data1[i++];
    }

    // squeeze spaces
    while (i < length1) {
      // skip whitespace
      while ( (i < length1) && (Character.isWhitespace(data1[i])))
        i++;

      if (i == length1)
        break;

      // copy one space char
      data2[j++] = ' ';

      // copy the non-whistespace segment
      while ( (i < length1) && (!Character.isWhitespace(data1[i]))) {
        data2[j++] = data1[i++];
      }
    }
    return new String(data2, 0, j);
  }

  /**
   * Each character found in map1 is replaced by the map2 character at the same index, or removed
   * when map2 is too short. indexOf uses the first occurrence, so later duplicates in map1 have no
   * effect. For example, "abc" with map1 "abc" and map2 "AB" gives "AB".
   */
  public static String translateString(String arg, String map1, String map2)
      throws oracle.xdo11g.xqxp.XQException {
    char[] data = arg.toCharArray();
    int length = data.length;
    char[] data2 = new char[length];
    int i = 0;
    int j = 0;
    int l2 = map2.length();
    int k;

    // copy each chacter according to the character map
    while ( (i < length)) {
      if ( (k = map1.indexOf(arg.charAt(i))) != -1) {
        // char is in map1
        if (k <= l2 - 1)
          data2[j++] = map2.charAt(k);
      } else {
        // Identity translation
        data2[j++] = data[i];
      }
      i++;
    }

    return new String(data2, 0, j);
  }

  /**
   * Splits on runs of whitespace and appends each token to the vector. Empty or all-whitespace
   * input adds nothing.
   */
  static void tokenize(String str, FastVector node) throws
      oracle.xdo11g.xqxp.XQException {
    char[] data1 = str.toCharArray();
    int length1 = data1.length;
    int start;
    int i;

    i = 0;
    do {
      // skip the initial space characters
      while ( (i < length1) && (Character.isWhitespace(data1[i])))
        i++;

      if (i == length1)
        break;

      start = i;
      // scan to the next space
      while ( (i < length1) && (!Character.isWhitespace(data1[i])))
        i++;
      node.addElement(new String(data1, start, i - start));
    } while (i < length1);
  }

  /**
   * The namespace is looked up only when getPrefix returns a prefix. Otherwise the name keeps an
   * empty namespace.
   */
  public static NSNameImpl resolveQname (String qname, NSResolver resolver) {
    String prefix = XMLUtil.getPrefix(qname);
    String ns = "";
    if (prefix != "") {
      ns = resolver.resolveNamespacePrefix(prefix);
    }
    return new NSNameImpl(prefix, XMLUtil.getLocalName(qname), ns);
  }

  /**
   * A linear search by node identity. Every item must hold a node, which nodeCheck enforces.
   */
  static boolean contains(OXMLSequence seq, XMLNode e) throws XQException {
    XPathItem item = ((XPathSequence) seq).firstItem;

    while (item != null) {
      XPathItem.nodeCheck(item) ;
      XMLNode v = item.getNode();
      if (e.isSameNode(v))
        return true;
      item = item.nextItem;
    }
    return false;
  }

  /**
   * Unlinks an item that must belong to this list, fixes the head or tail if needed, and returns
   * it to the pool. The first branch covers the one-item list.
   */
  private void removeItem (XPathItem item1) {
    length--;
    if (firstItem == lastItem) {
      firstItem = lastItem = null;
    } else if (item1 == firstItem) {
      firstItem = firstItem.nextItem;
      firstItem.prevItem = null;
    } else if (item1 == lastItem) {
      lastItem = lastItem.prevItem;
      lastItem.nextItem = null;
    } else {
      item1.prevItem.nextItem = item1.nextItem;
      item1.nextItem.prevItem = item1.prevItem;
    }
    ctx.freeItem(item1);
  }

  // rows: comparison result + 2, columns: operator minus the operator base
  final static boolean [][] optable = {
      {F, F, F, F, F, F},
      {F, T, T, T, F, F},
      {T, F, F, T, F, T},
      {F, T, F, F, T, T},
      {F, F, F, F, F, F}
  };

  /**
   * The XPath 1.0 type names that getTypeString() returns.
   */
  public final static String BOOLEAN = "boolean";
  public final static String NODESET = "node-set";
  public final static String NUMBER = "number";
  public final static String STRING = "string";
  public final static String RESULTTREE = "result tree fragment";

  /**
   * Writes the linked-item count and each item's node name to standard error, with null for
   * non-node items.
   */
  static void print (OXMLSequence seq, String note) {
    XPathSequence seq1 = (XPathSequence) seq;
    System.err.print(note + " NL " + "[" + seq1.length + "] ");
    XPathItem item = seq1.firstItem;
    while (item != null) {
      if (item.getNode() != null)
      System.err.print(item.getNode().getNodeName() + " ");
      else System.err.print("null ");
      item = item.nextItem;
    }
	System.err.println() ;
    
  }
}
