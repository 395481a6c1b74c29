/*
 * Shared static helpers for the XQuery/XPath function code. They cover a table from XML Schema
 * type local names to sequence types, one-item cardinality checks that raise XPTY0004, collation
 * checks and collator lookup through the Oracle i18n classes, and DOM navigation and naming
 * helpers. Deep equality runs recEqualNode, which normalizes node kinds with getNodeType and walks
 * element and text children through the two private child and sibling helpers. Hex, base64 and
 * percent-encoding helpers convert between bytes and strings. Failures are reported as XQException
 * carrying an error code, and the static tables are filled at class initialization and not written
 * afterwards.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.HashMap;
import java.util.HashSet;

import oracle.i18n.text.OraBoot;
import oracle.i18n.text.OraCollator;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;
import oracle.xdo11g.xslt.XSLNamespace;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class FNUtil
{
static HashMap XDTTYPE = new HashMap(3);
/**
 * Value types for the derived XML Schema types, each built from the schema namespace and a local
 * name; XSDTYPE below maps those local names to these constants, and to OXMLSequenceType's own
 * constants for the primitive types and integer.
 */
public static final OXMLSequenceType TNSTRING =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","normalizedString"), 1 );
public static final OXMLSequenceType TTOKEN =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","token"), 1 );
public static final OXMLSequenceType TLANGUAGE =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","language"), 1 );
public static final OXMLSequenceType TNMTOKEN =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","NMTOKEN"), 1 );
public static final OXMLSequenceType TNAME =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","Name"), 1 );
public static final OXMLSequenceType TNCNAME =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","NCName"), 1 );
public static final OXMLSequenceType TID =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","ID"), 1 );
public static final OXMLSequenceType TIDREF =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","IDREF"), 1 );
public static final OXMLSequenceType TENTITY =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","ENTITY"), 1 );
public static final OXMLSequenceType TNPINTEGER =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","nonPositiveInteger"), 1 );
public static final OXMLSequenceType TNINTEGER =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","negativeInteger"), 1 );
public static final OXMLSequenceType TLONG =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","long"), 1 );
public static final OXMLSequenceType TINT =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","int"), 1 );
public static final OXMLSequenceType TSHORT =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","short"), 1 );
public static final OXMLSequenceType TBYTE =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","byte"), 1 );
public static final OXMLSequenceType TNNINTEGER =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","nonNegativeInteger"), 1 );
public static final OXMLSequenceType TULONG =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","unsignedLong"), 1 );
public static final OXMLSequenceType TUINT =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","unsignedInt"), 1 );
public static final OXMLSequenceType TUSHORT =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","unsignedShort"), 1 );
public static final OXMLSequenceType TUBYTE =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","unsignedByte"), 1 );
public static final OXMLSequenceType TPINTEGER =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","positiveInteger"), 1 );
//list
public static final OXMLSequenceType TIDREFS =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","IDREFS"), 1 );
public static final OXMLSequenceType TENTITIES =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","ENTITIES"), 1 );
public static final OXMLSequenceType TNMTOKENS =
OXMLSequenceType.createValueType(
  new QxName("http://www.w3.org/2001/XMLSchema","NMTOKENS"), 1 );


/**
 * Lookup from an unprefixed XML Schema type local name, such as "int" or "gYearMonth", to its
 * sequence type; keys are case-sensitive, so a lookup of "Int" gets null from the map.
 */
static HashMap XSDTYPE = new HashMap(43);
static {
XSDTYPE.put("string", OXMLSequenceType.TSTRING);
XSDTYPE.put("boolean", OXMLSequenceType.TBOOLEAN);
XSDTYPE.put("decimal", OXMLSequenceType.TDECIMAL);
XSDTYPE.put("float", OXMLSequenceType.TFLOAT);
XSDTYPE.put("double", OXMLSequenceType.TDOUBLE);
XSDTYPE.put("QName", OXMLSequenceType.TQNAME);
XSDTYPE.put("duration", OXMLSequenceType.TDURATION);
XSDTYPE.put("dateTime", OXMLSequenceType.TDATETIME);
XSDTYPE.put("time", OXMLSequenceType.TTIME);
XSDTYPE.put("date", OXMLSequenceType.TDATE);
XSDTYPE.put("gYearMonth", OXMLSequenceType.TGYEARMONTH);
XSDTYPE.put("gYear", OXMLSequenceType.TGYEAR);
XSDTYPE.put("gMonthDay", OXMLSequenceType.TGMONTHDAY);
XSDTYPE.put("gDay", OXMLSequenceType.TGDAY);
XSDTYPE.put("gMonth", OXMLSequenceType.TGMONTH);
XSDTYPE.put("hexBinary", OXMLSequenceType.THEXBINARY);
XSDTYPE.put("base64Binary", OXMLSequenceType.TBASE64BINARY);
XSDTYPE.put("anyURI", OXMLSequenceType.TANYURI);
XSDTYPE.put("NOTATION", OXMLSequenceType.TNOTATION);
XSDTYPE.put("normalizedString", TNSTRING);
XSDTYPE.put("token", TTOKEN);
XSDTYPE.put("language", TLANGUAGE);
XSDTYPE.put("NMTOKEN", TNMTOKEN);
XSDTYPE.put("Name", TNAME);
XSDTYPE.put("NCName", TNCNAME);
XSDTYPE.put("ID", TID);
XSDTYPE.put("IDREF", TIDREF);
XSDTYPE.put("ENTITY", TENTITY);
XSDTYPE.put("integer", OXMLSequenceType.TINTEGER);
XSDTYPE.put("nonPositiveInteger", TNPINTEGER);
XSDTYPE.put("negativeInteger", TNINTEGER);
XSDTYPE.put("long", TLONG);
XSDTYPE.put("int", TINT);
XSDTYPE.put("short", TSHORT);
XSDTYPE.put("byte", TBYTE);
XSDTYPE.put("nonNegativeInteger", TNNINTEGER);
XSDTYPE.put("unsignedLong", TULONG);
XSDTYPE.put("unsignedInt", TUINT);
XSDTYPE.put("unsignedShort", TUSHORT);
XSDTYPE.put("unsignedByte", TUBYTE);
XSDTYPE.put("positiveInteger", TPINTEGER);

// These three keys map the two duration subtypes and untypedAtomic to OXMLSequenceType constants,
// resolved by local name like the schema types above.
XSDTYPE.put("yearMonthDuration", OXMLSequenceType.TYMDURATION);
XSDTYPE.put("dayTimeDuration",  OXMLSequenceType.TDTDURATION);
XSDTYPE.put("untypedAtomic",  OXMLSequenceType.TUNTYPED);
}

  /**
   * Prints the three isOfType results on one line separated by spaces: positiveInteger against
   * integer, language against string, and unsignedInt against short.
   */
  public static void main(String[] args){

    boolean b1 = TPINTEGER.isOfType(OXMLSequenceType.TINTEGER);
    boolean b2 = TLANGUAGE.isOfType(OXMLSequenceType.TSTRING);
    boolean b3 = TUINT.isOfType(TSHORT);
    System.out.println(b1 + " " +  b2 + " " + b3 );
  }

  /**
   * Get a single item
   */
  static OXMLItem getSingleItem( OXMLSequence seq )
    throws XQException {
    // Exactly one item is required: an empty sequence fails here with XPTY0004, and the second
    // next() below detects a second item and raises the same code. For (5) the result is 5; for ()
    // or (5, 6) it throws.
    if ( ! seq.next() ) {
      throw new XQException("XPTY0004");
    }

    OXMLItem it = seq.getItem();
    if ( seq.next() ) {
      throw new XQException("XPTY0004");
    }

    return it;
  }

  /**
   * Get an empty or a single item
   */
  static OXMLItem getEmptyOrSingleItem( OXMLSequence seq )
    throws XQException {
    // Same as getSingleItem except that an empty sequence yields null instead of an error, so
    // callers must null-check the result.
    if ( ! seq.next() ) {
      return null;
    }

    OXMLItem it = seq.getItem();
    if ( seq.next() ) {
      throw new XQException("XPTY0004");
    }

    return it;
  }

  /**
   * Get the first element node
   */
  public static  Node getFirstElement( Node node ) {
    // Text, comment and processing-instruction children are skipped; null comes back when node has
    // no element child, including when it has no children at all.
    for ( Node cn = node.getFirstChild(); cn != null; cn = cn.getNextSibling() ) {
      if ( cn.getNodeType() == Node.ELEMENT_NODE ) {
        return cn;
      }
    }
    return null;
  }

  /**
   * Get the only element child of the node.
   * Null is returned if there is no element child or more than one.
   */
  public static Node getOnlyElementChild( Node node ) {
    boolean hasElement = false;
    Node ret = null;
    // Non-element children are ignored, and the loop returns null at the second element child
    // without scanning further: for <a>x<b/><c/></a> the result is null, while <a>x<b/></a> yields
    // b.
    for ( Node cn = node.getFirstChild(); cn != null; cn = cn.getNextSibling() ) {
      if ( cn.getNodeType() == Node.ELEMENT_NODE ) {
        if ( ! hasElement ) {
          hasElement = true;
          ret = cn;
        } else {
          return null;
        }
      }
    }
    return ret;
  }

  /**
   * Get the next sibling that is either a text or element node
   */
  private static XMLNode getNextElementOrTextSibling( XMLNode node ) {
    // Siblings are tested after getNodeType normalization, so CDATA sections count as text;
    // comments, processing instructions and other kinds are stepped over. The cast requires the
    // sibling to be an XMLNode.
    Node sib = node.getNextSibling();
    while ( sib != null ) {
      switch ( FNUtil.getNodeType(sib) ) {
        case Node.ELEMENT_NODE :
        case Node.TEXT_NODE :
        return (XMLNode)sib;
      default:
        sib = sib.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Get the first child that is either a text or element node
   */
  private static XMLNode getFirstElementOrTextChild( Node node ) {
    // Same filtering as the sibling walk, applied to node's children; together the two helpers let
    // recEqualNode compare only element and text children, in order.
    Node n = node.getFirstChild();
    while ( n != null ) {
      switch ( FNUtil.getNodeType(n) ) {
      case Node.ELEMENT_NODE:
      case Node.TEXT_NODE:
        return (XMLNode) n;
      default:
        n = n.getNextSibling();
      }
    }
    return null;
  }

  /**
   * Check if collation is correct
   */
  public static void checkCollation( String collation )
    throws XQException {
    // The codepoint collation URI is accepted directly; any other name must resolve to a
    // linguistic definition file through OraBoot, or FOCH0002 is raised. Only validation happens
    // here; no collator is created.
    if ( ! collation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint") &&
         OraBoot.getInstance().getLinguisticFileName(collation) == null ) {
      throw new XQException("FOCH0002");
    }
  }

  public static  final String CODEPOINT_COLLA = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
  /**
   * Get an instance of OraCollator from collation string and charset
   */
  public static OraCollator getCollator( String collation, String charSet )
    throws XQException {
    // A null collation and the codepoint URI both get a BINARY collator over AL32UTF8, whatever
    // charSet is passed.
    if ( collation == null || collation.equals(CODEPOINT_COLLA) ) {
      return OraCollator.getInstance("BINARY","AL32UTF8");
    } else {
      try {

          // Other names go to OraCollator as given, with AL32UTF8 used when no charset is
          // supplied; any Throwable from the lookup, not only exceptions, becomes FOCH0002.
          return OraCollator.getInstance( collation, (charSet==null)?"AL32UTF8":charSet ) ;
    
      } catch (Throwable e) {
        throw new XQException("FOCH0002");
      }
    }
  }

  /**
   * Get an instance of OraCollator from collation string and charset
   */
  static OraCollator getSubstringCollator( String collation, String charSet )
    throws XQException {
    // Delegates unchanged to getCollator, so the substring functions accept the same collation
    // names and charsets.
    return getCollator( collation, charSet );
  }

  /**
   * Check if collation is correct for the substring functions
   * fn:substring-before, fn:substring-after, fn:starts-with, fn:ends-with, fn:contains
   * They support only a subset of the full collation set defined in the spec.
   */
  private static void checkSubstringCollation( OXMLFunctionContext ctx, String collation )
    throws XQException { 
      if ( collation == null )
      return ;
    
      if(collation != null) {
        if( collation.equals(CODEPOINT_COLLA)) {
		    return ;
		 }
        
        if( collation.compareToIgnoreCase("BINARY") == 0 ) {
            String charSet = ctx.getDBCharSet();
            if( charSet == null) {
                return;
            } else {
                if ( charSet.equals( "AL32UTF8") ||
                  charSet.equals("US7ASCII") ||
                  charSet.equals("WE8ISO8859P1") )
                  return ;
            }
        }
      }
      throw new XQException("FOCH0004");
  }

  /**
   * Return the normalization mode for the normalization form
   */
  static int getUNFMode( String mode )
    throws XQException {
    if ( mode != null ) {
      // The form name is trimmed and upper-cased before matching, so " nfkd " selects the NFKD
      // branch and returns 2. Null or any other name falls through to FOCH0003.
      mode = mode.trim().toUpperCase();
      if ( mode.equals("NFC") ) {
        return 1;
      } else if ( mode.equals("NFD") ) {
        return 0;
      } else if ( mode.equals("NFKC") ) {
        return 3;
      } else if ( mode.equals("NFKD") ) {
        return 2;
      } 
    }
    throw new XQException("FOCH0003");
  }

  private static QxName getQName( Node n ) {
    String name = n.getNodeName();
    if ( name == null ) {
      return null;
    }
    int i = name.indexOf(':');
    QxName qn = null;
    if ( i > 0 ) {
      qn = new QxName(n.getNamespaceURI(),name.substring(i+1));
    } else {
      qn = new QxName("",name);
    }
    return qn;
  }

  /**
   * Elements, attributes and processing instructions report the QName held by the XMLNode. For an
   * XSLNamespace node the QName comes from the declaration: "xmlns" gives empty URI and empty
   * local name, and "xmlns:p" gives local name p once the six characters of "xmlns:" are cut.
   * Other kinds yield null.
   */
  public static QxName getNodeQName( XMLNode node) {
    QxName ret = null;
    switch ( node.getNodeType() ) {
    case Node.ELEMENT_NODE:
    case Node.ATTRIBUTE_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
      ret = node.getQName();
      break;
    default :
      if ( node instanceof XSLNamespace ) {
        String name = node.getNodeName();
        if ( name.equals("xmlns") ) {
          ret = new QxName("","");
        } else if ( name.startsWith("xmlns:") ){
          ret = new QxName("",name.substring(6));
        }
      }
    }
    return ret;
    }

  /**
   * Strips the prefix at the first colon, so "xs:int" becomes "int"; a name with no colon, or with
   * a colon at position 0, is returned whole.
   */
  private static String getLocalPart( Node n ) {
    String name = n.getNodeName();
    if ( name == null ) {
      return null;
    }
    int i = name.indexOf(':');
    if ( i > 0 ) {
      name = name.substring(i+1);
    }
    return name;
    }

  /**
   * Comment, document, text and fragment nodes get the empty string, a processing instruction is
   * named by its target, and all other kinds fall back to the DOM node name, which keeps any
   * prefix, e.g. "xs:element".
   */
  static String getNodeName( Node n ) {
    String ret = null;
    switch ( n.getNodeType() ) {
      case Node.COMMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.TEXT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      ret = "";
      break;
      case Node.PROCESSING_INSTRUCTION_NODE:
      ret = ((ProcessingInstruction)n).getTarget();
      break;
    default:
    ret = n.getNodeName();
    }
    return ret;
  }

  /**
   * Same grouping as getNodeName, except that document fragments are not in the empty-name group
   * and the remaining kinds lose their prefix through getLocalPart.
   */
  static String getLocalName( Node n ) {
    String ret = null;
    switch ( n.getNodeType() ) {
      case Node.COMMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.TEXT_NODE:
      ret = "";
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      ret = ((ProcessingInstruction)n).getTarget();
      break;
    default :
    ret = getLocalPart(n);
    }
    return ret;
  }

  /**
   * Searches n and then each ancestor for the attribute and returns the nearest non-empty value;
   * an empty value counts as absent, so the search keeps climbing. Non-element nodes pass straight
   * to their parent. When nothing is found the result is null, or the empty string if the topmost
   * node is an element.
   */
  static String recGetAttribute( Node n, String nsuri, String name ) {
    String s = null;
    if ( n.getNodeType() == Node.ELEMENT_NODE  ) {
      s = ((Element)n).getAttributeNS( nsuri, name );
      if ( s != null && s.length() != 0 ) {
        return s;
      }
    }
    Node p = n.getParentNode();
    if ( p != null ) {
      s = recGetAttribute( p, nsuri, name );
    }
    return s;
  }

  /**
   * Climbs through getParentNode, which also steps from an attribute to its owner element where
   * the DOM parent link of an attribute is null; the recursion depth equals the node's depth in
   * the tree.
   */
  static Node getRoot( Node node ) {
    Node n = node;
    Node p = getParentNode(n);
    if ( p != null ) {
      n = getRoot(p);
    }
    return n;
  }

  private static Node getParentNode( Node n ) {
    if ( n.getNodeType() == Node.ATTRIBUTE_NODE ) {
      return ((Attr)n).getOwnerElement();
    }
    return n.getParentNode();
  }

  public static boolean isNode( OXMLItem item ) {
    return item.getPrimitiveType() == 90;
  }

  public static boolean isUntypedAtomic( OXMLItem item ) {
    return item.getPrimitiveType() == 0;
  }


  //fn:deep-equal 
  private static boolean recEqualNode( XMLNode n1, XMLNode n2 ) {

    // Both kinds go through getNodeType first, so a CDATA section can equal a text node with the
    // same value, a fragment compares as a document, and namespace declarations (kind 99) never
    // match ordinary attributes.
    int type = FNUtil.getNodeType(n1);
    if ( type != FNUtil.getNodeType(n2) ) {
      return false;
    }

    // Names are compared only when both nodes have one; if either QName is null this check is
    // skipped and the comparison continues on content.
    QxName qn1 = n1.getQName();
    QxName qn2 = n2.getQName();
    if ( qn1 != null && qn2 != null ) {
      if ( ! qn1.equals(qn2) ) {
        return false;
      }
    }

    switch ( type ) {
    case Node.ELEMENT_NODE:
      // Attributes are checked by walking whichever map exists and looking each name up on the
      // other element by qualified name. When only one side has a map, otherLen is 0, so any
      // non-namespace attribute on that side makes the nodes unequal.
      NamedNodeMap attrs1 = n1.getAttributes();
      NamedNodeMap attrs2 = n2.getAttributes();
      NamedNodeMap attrs = null;
      Element otherElem = null;
      int otherLen = -1;
      if ( attrs1 != null ) {
        attrs = attrs1;
        otherElem = (Element)n2;
        otherLen = (attrs2 == null ) ? 0 : attrs2.getLength();
      } else {
        if ( attrs2 != null ) {
          attrs = attrs2;
          otherElem = (Element)n1;
          otherLen = 0;
        }
      }
      if ( attrs != null ) {
        int len = attrs.getLength();
        int count = 0;
        for ( int i=0; i<len; ++i ) {
          Attr at = (Attr)attrs.item(i);
          String lname = at.getNodeName();
          // Namespace declarations are left out of both the lookup and the count, so <a
          // xmlns:p="u" x="1"/> and <a x="1"/> pass this check.
          if ( lname.equals("xmlns") || lname.startsWith("xmlns:") ) {
          } else {
            ++count;
            String s = otherElem.getAttribute( lname ); 
            if ( s == null || ! s.equals(at.getNodeValue())) {
              return false;
            }
          }
        }
        // Counting the other side's non-namespace attributes catches extras the lookup loop cannot
        // see: <a x="1"/> against <a x="1" y="2"/> passes every lookup but fails on count 1 versus
        // 2.
        int otherCount = 0;
        if ( otherLen != 0 ) {
          for ( int i=0; i<otherLen; ++i ) {
            Attr at = (Attr)attrs2.item(i);
            String lname = at.getNodeName();
            if ( lname.equals("xmlns") || lname.startsWith("xmlns:") ) {
            } else {
              ++otherCount;
            }
          }
        }
        if ( count != otherCount ) {
          return false;
        }
      }
    // Elements fall through into this case once their attributes match, so elements and documents
    // share the child comparison.
    case Node.DOCUMENT_NODE:
      // Only element and text children are compared, pairwise and in order, through recEqualNode;
      // comments and processing instructions are skipped. If one node has any child and the other
      // none, even a lone comment child, the result is false, while two nodes whose children are
      // all skipped kinds compare equal.
      boolean hasChildren = n1.hasChildNodes();
      boolean hasChildren2 = n2.hasChildNodes();
      if ( hasChildren && hasChildren2 ) {
        XMLNode cn1 = getFirstElementOrTextChild(n1);
        XMLNode cn2 = getFirstElementOrTextChild(n2);
        if ( cn1 == null || cn2 == null ) {
          return cn1 == cn2;
        }
        boolean ret = false;
        // The loop stops at the first unequal pair with ret still false; it returns true only when
        // both sibling walks run out together, so differing numbers of element and text children
        // are unequal.
        while ( true ) {
          if ( recEqualNode( cn1, cn2 ) == false ) {
            break;
          }
          cn1 = getNextElementOrTextSibling(cn1);
          cn2 = getNextElementOrTextSibling(cn2);
          if ( cn1 == null || cn2 == null ) {
            if ( cn1 == null && cn2 == null ) {
              ret = true;
            }
            break;
          }
        }
        return ret;
      } else if ( hasChildren || hasChildren2 ) {
        return false;
      }
      break;
    case Node.TEXT_NODE:
    case 99:
    case Node.ATTRIBUTE_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
    case Node.COMMENT_NODE:
      // These kinds compare by string value once kind and any names match, e.g. two comments whose
      // text is "x" are equal.
      String text1 = n1.getNodeValue();
      String text2 = n2.getNodeValue();
      return text1.equals(text2);

      default :
    }
    // Remaining kinds, and elements or documents with no children on either side, are equal once
    // kind and name match.
    return true;
  }

  static boolean isEqualNode( XMLNode n1, XMLNode n2 ) {
    return recEqualNode( n1, n2 );
  }

  /**
   * Maps DOM node types to the kinds this class compares: attributes named xmlns or xmlns:* become
   * 99 so namespace declarations form a kind of their own, CDATA sections become text, and
   * document fragments become documents; every other type is returned unchanged.
   */
  static int getNodeType( Node node ) {
    short type = -1;
    switch( node.getNodeType() ) {
      case Node. ATTRIBUTE_NODE: {
        String name = node.getNodeName();
        if ( name.startsWith("xmlns:") || name.equals("xmlns") ) {
          type = 99;
        } else {
          type = Node.ATTRIBUTE_NODE;
        }
        break;
      }
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        type = Node.TEXT_NODE;
        break;
      case Node.DOCUMENT_FRAGMENT_NODE:
        type = Node.DOCUMENT_NODE;
        break;
      default:
        type = node.getNodeType();
    }
    return type;
  }

  /**
   * Kind names follow the same folding as getNodeType: xmlns attributes are "namespace", CDATA is
   * "text" and fragments are "document"; entity references, doctypes and other kinds give null.
   */
  static String getNodeKind( Node node ) {
    String kind = null;
    switch ( node.getNodeType() ) {
    case Node.ELEMENT_NODE:
      kind = "element";
      break;
    case Node.ATTRIBUTE_NODE:
      String name = node.getNodeName();
      if ( name.startsWith("xmlns:") || name.equals("xmlns") ) {
        kind = "namespace";
      } else {
        kind = "attribute";
      } break;
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      kind = "text";
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
       kind = "processing-instruction";
      break;
    case Node.COMMENT_NODE:
      kind = "comment";
      break;
    case Node.DOCUMENT_NODE:
    case Node.DOCUMENT_FRAGMENT_NODE:
     kind = "document";
      break;
    default :
      break;
    }
    return kind;
  }

  static String getNamespaceURI( String prefix, Element node ) {
    // The attribute name is "xmlns" for a null or empty prefix, meaning the default namespace, and
    // "xmlns:" plus the prefix otherwise; the buffer capacity covers the prefix, the colon and the
    // five letters.
    int len = (prefix == null) ? 0 : prefix.length();
    StringBuffer sb = new StringBuffer(len + 6);
    sb.append("xmlns");
    if ( len != 0 ) {
      sb.append(':').append(prefix);
    }
    // look up the declaring attribute on the element and then on its ancestors
    String qname = sb.toString() ;
    String uri = node.getAttribute( qname ) ;
    if ( uri != null && uri.length()!=0 )
      return uri;

    // An empty value counts as undeclared, so an xmlns="" on the element does not stop the search
    // and an outer declaration may be returned. Non-element ancestors such as the document are
    // skipped; null means no ancestor declares the prefix.
    for(Node pn = node.getParentNode(); pn != null; pn = pn.getParentNode())
    {
      if ( pn.getNodeType() != Node.ELEMENT_NODE ){
        continue;
      }
      uri = ((Element)pn).getAttribute( qname );
      if ( uri != null && uri.length() != 0 ) {
        return uri;
      }

    }
    return null;
  }


  /**
   * Collects into set the prefixes along the ancestor chain: each element's own prefix when it has
   * a namespace URI, as the empty string when unprefixed, and each prefix declared by an xmlns or
   * xmlns:* attribute. Non-element nodes add nothing and pass on to their parent, so starting from
   * an attribute, whose DOM parent is null, adds nothing.
   */
  static void getPrefixes( Node node, HashSet set ) {
    if ( node == null ) {
      return;
    }
    if ( node.getNodeType() != Node.ELEMENT_NODE ) {
      getPrefixes( node.getParentNode(), set );
      return;
    }
    Element e = (Element)node;
    String prefix = e.getPrefix();
    String nsuri = e.getNamespaceURI();
    if ( nsuri != null && ! nsuri.equals("") ) {
      set.add((prefix == null) ? "" : prefix);
    }

    NamedNodeMap nm = e.getAttributes();
    int size = (nm == null) ? 0 : nm.getLength();
    for ( int i=0; i<size; ++i ) {
      Attr a = (Attr)nm.item(i);
      String name = a.getNodeName();
      if (name.equals("xmlns")) {
        set.add("");
      } else if ( name.startsWith("xmlns:") ) {
        set.add(name.substring(6));
      }
    }
    getPrefixes( node.getParentNode(), set );
  }

  /**
   * Compare 2 nodes in document order. Return -1, 0 or 1; 0 is returned if no order is known.
   */
  public static int compareNodeOrder(XMLNode n1, XMLNode n2) {
    // compareDocumentPosition describes n2 as seen from n1, and containment counts as order with
    // an ancestor before its descendants: if n2 is n1's parent the result is 1, and if n2 is n1's
    // child it is -1, which suits a comparator sorting in document order.
    short pos = n1.compareDocumentPosition(n2);
     
    if((pos & org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING) == org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING ||
       (pos & org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINS) == org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINS) {
      // n2 precedes n1, or n2 contains n1
      return 1;
    } else if((pos & org.w3c.dom.Node.DOCUMENT_POSITION_FOLLOWING) == org.w3c.dom.Node.DOCUMENT_POSITION_FOLLOWING ||
       (pos & org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINED_BY) == org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINED_BY) {
      // n2 follows n1, or n2 is contained by n1
          return -1;
    } else if((pos & org.w3c.dom.Node.DOCUMENT_POSITION_DISCONNECTED) == org.w3c.dom.Node.DOCUMENT_POSITION_DISCONNECTED) {
      // n1 and n2 are in separate trees: don't know the order
      return 0;
    }

    // same node or no known order
    return 0;
  }

  /**
   * Only space, line feed, carriage return and tab count, which is narrower than
   * Character.isWhitespace; form feed and the no-break space return false.
   */
  static boolean isWhitespace( char c ) {
    switch ( c ) {
    case ' ':
    case '\n':
    case '\r':
    case '\t':
      return true;
    default:
      return false;
    }
  }

  /**
   * Reads two hex digits per byte, high nibble first, in either letter case: "0aFf" gives the
   * bytes 0x0A and 0xFF, which is -1 as a Java byte. An odd length or a non-hex character raises
   * FORG0001, and an empty string gives an empty array. XQException is thrown without a throws
   * clause, so it is unchecked.
   */
  public static byte[] decodeHex( String s ) {
    char[] digits = s.toCharArray();
    if ( (digits.length & 0x01) != 0 ) {
      throw new XQException("FORG0001");
    }
    byte[] result = new byte[digits.length/2];
    int j = 0;
    for ( int i=0; i<digits.length; i+=2 ) {
      // Character.digit returns -1 for a non-hex character, which is rejected with FORG0001.
      int n1 = Character.digit(digits[i],16);
      int n2 = Character.digit(digits[i+1],16);
      if ( n1 < 0 || n2 < 0 ) {
        throw new XQException("FORG0001");
      }
      int m = ( n1 << 4 ) | n2;
      result[j++] = (byte)( m & 0xff );
    }
    return result;
  }

  /**
   * Upper-case digit table shared by encodeHex and escape, indexed by a nibble from 0 to 15.
   */
  private static char[] HEX_CHAR = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F' };
  /**
   * Writes two upper-case hex digits per byte; masking before the shift keeps negative bytes
   * unsigned, so the byte -1 becomes "FF" and 10 becomes "0A". The output is twice the input
   * length.
   */
  public static String encodeHex(  byte[] b ) {
    char[] c = new char[b.length*2];
    int j = 0;
    for (int i=0; i<b.length; ++i) {
      c[j++] = HEX_CHAR[( b[i] & 0xf0 ) >>> 4];
      c[j++] = HEX_CHAR[b[i] & 0x0f];
    }
    return new String(c);
  }

  /**
   * Percent-encode the characters of the string that are not allowed by the given scheme
   */
  public static String escape( String uriStr, int scheme)
  {
    // Walks the string by char, copying characters the selected scheme allows and writing
    // everything else as percent-encoded UTF-8 bytes. Scheme 18 keeps ASCII letters, digits and
    // -_.~, scheme 20 keeps every char from space through ~, and scheme 21 keeps the larger listed
    // set; any other scheme value escapes every character.
    int uriLength = uriStr.length();
    StringBuffer uri = new StringBuffer((uriLength * 2) );
    byte utf8[];
    char ch;


    for(int i=0; i < uriLength; ++i){
       ch= uriStr.charAt(i);
       if(scheme==18) // UrI
        {

            // With scheme 18 a space becomes "%20" and "a/b" becomes "a%2Fb".
            if(ch >= '0' && ch <= '9' ||  //30-39
               ch >= 'A' && ch <= 'Z' ||  //41-5a
               ch >= 'a' && ch <= 'z' ||  //61-7a
               ch=='-' ||   //2d
               ch=='_' ||   //5f
               ch=='.' ||   //2e
               ch=='~')     //7e
            {
               uri.append(ch);
              continue;
            }

         }

         //URI_iri
         else if ( scheme==20 )
         {

            // Printable ASCII including the space passes through, so "a b" stays unchanged under
            // scheme 20, while a tab or é is escaped.
            if(ch < ' ' || ch > '~')
             ;// escape Chars
           else {
             uri.append(ch);
             continue;
            }

         }
         //URI_iriRefSet
         else if ( scheme==21 )
         {

            // Reserved delimiters and % itself pass through, so an existing escape such as %20 is
            // not encoded again, and "a b" becomes "a%20b".
            if(ch >= '0' && ch <= '9' ||  //30-39
               ch >= 'A' && ch <= 'Z' ||  //41-5a
               ch >= 'a' && ch <= 'z' ||  //61-7a
               ch=='-' ||   //2d
               ch=='_' ||   //5f
               ch=='.' ||   //2e
               ch=='!' ||   //21
               ch=='~' ||   //7e
               ch=='*' ||   //2a
               ch=='\'' ||  //27
               ch=='(' ||   //28
               ch==')' ||   //29
               ch=='%' ||   //25
               ch=='#' ||   //23
               ch==';' ||   //3b
               ch=='/' ||   //2f
               ch=='?' ||   //3f
               ch==':' ||   //3a
               ch=='@' ||   //40
               ch=='&' ||   //26
               ch=='=' ||   //3d
               ch=='+' ||   //2b
               ch=='$' ||   //24
               ch==',' ||   //2c
               ch=='[' ||   //5b
               ch==']')     //5d
            {
               uri.append(ch); 
               continue;
            }

         }
 
        // Need to escape this character.
        try {

            // A high surrogate followed by another char is encoded together with it as one code
            // point and the index skips the second char, so U+1F600 becomes %F0%9F%98%80. Any
            // other char is encoded alone, e.g. é as UTF-8 C3 A9 gives %C3%A9.
            if ((0xFC00&ch) == 0xD800 && i + 1 < uriLength) {
                char low = uriStr.charAt(i + 1);
                utf8 = new String(new char[] { ch, low }).getBytes("UTF-8") ;
                ++i;
            }  else {
                utf8 = (uriStr.substring(i, i+1)).getBytes("UTF-8");
            }

            for ( int j=0; j < utf8.length; j++)
            {
                // Convert the signed byte to an unsigned value
                int val = utf8[j] & 0xff;

                // Append the '%'
                uri.append('%');

                // Append an uppercase two-digit hexidecimal representation
                // of the value
                uri.append(HEX_CHAR[ (val>>4) & 0x0F ]);
                uri.append(HEX_CHAR[ (val) & 0x0F ]);

            }
        }
          catch (Exception e)
        {
            // the character is left out
        }

    }

    return uri.toString();
  }

  /**
   * Base64 conversion is delegated to XMLUtil in both directions.
   */
  public static String encodeBase64( byte[] b ) {
    return XMLUtil.printBase64Binary(b);
  }
  public static byte[] decodeBase64( String s ) {
    return XMLUtil.parseBase64Binary(s);
  }

  /**
   * A name passes only if it has no colon and XMLUtil.validateName accepts it; any exception from
   * the validator counts as invalid, and "p:x" returns false whatever the validator says.
   */
  public static boolean validateNCName( String name ) {
    boolean ret = true;
    if ( name.indexOf(':') != -1 ) {
      ret = false;
    }
    try {
      XMLUtil.validateName(name);
    } catch (Exception e ) {
      ret = false;
    }
    return ret;
  }
}
