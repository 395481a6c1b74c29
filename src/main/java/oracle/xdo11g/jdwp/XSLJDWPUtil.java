/*
 * Static, stateless helpers for the XSL debugger's JDWP layer. Two methods classify an XPath
 * sequence by its type string (boolean, number, string, node-set or result tree fragment) into
 * either a tagged packet value or a type signature. getClassName and convertMethodName escape
 * names into underscore pairs, and getClassSignature wraps those names as class signatures. The
 * print methods write trace or test output only when the debug property flags allow it.
 */
package oracle.xdo11g.jdwp;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLTContext;

import org.w3c.dom.NodeList;

/**
 * Utility class for Java Debug Wire Protocol
 */
public class XSLJDWPUtil implements  XSLJDWPConstants{


  public static XSLJDWPPacketValue
  convertXPathSequence2PacketValue(oracle.xdo11g.xqxp.datamodel.OXMLSequence value) {

    try {
      // Interning makes the == tests below compare contents, since string literals are interned
      // too.
      String type = XPathSequence.getTypeString(value).intern();
      if( type == "boolean" ) {
        // Each inner catch keeps the default (false, 0.0 or null), so a failed read still produces
        // a tagged value.
        boolean bval = false;
        try {
          bval = XPathSequence.getBooleanValue(value);
        } catch (XQException e) {
        }
        // The tags are JDWP value tags: 'Z' for boolean, 'D' for double, 'L' for object and '['
        // for array.
        return new XSLJDWPPacketValue((byte)'Z', new Boolean(bval));
      } else if( type == "number" ) {
        double dval = 0.0;
        try {
          dval = XPathSequence.getNumberValue(value);
        } catch (XQException e) {
        }
        return new XSLJDWPPacketValue((byte)'D', new Double(dval));
      } else if( type == "string" ) {
        String sval = null;
        try {
          sval = XPathSequence.getStringValue(value);
        } catch (XQException e) {
        }
        return new XSLJDWPPacketValue((byte)'L', sval);
      } else if( type == "node-set" ) {
        NodeList nl = XPathSequence.getNodeList(value);
        return new XSLJDWPPacketValue((byte)'[', nl);
      } else if( type == "result tree fragment" ) {
        XMLDocumentFragment docf =
        XPathSequence.getResultTreeValue(value);
        return new XSLJDWPPacketValue((byte)'L', docf);
      }
    } catch (NullPointerException e) {
      // Out of scope case.
      return new XSLJDWPPacketValue((byte)'L', "out of scope");
    } catch (XQException e) {
      // Out of scope case.
      return new XSLJDWPPacketValue((byte)'L', "out of scope");
    }
    // Reached only when the type matches none of the five kinds; a NullPointerException or
    // XQException above yields "out of scope" instead.
    return null;
  }

  public static String getJNISignature(oracle.xdo11g.xqxp.datamodel.OXMLSequence value) {
    // If reading the type fails, vtype stays null, no branch matches and "s" is returned, as for
    // any unknown kind.
    String vtype = null;
    try {
      vtype = XPathSequence.getTypeString(value).intern();
    } catch  (XQException e) {
    }
    String val = "s";
    if( vtype == "boolean" ) {
      val = "Z";
    } else if( vtype == "number" ) {
      val = "D";
    } else if( vtype == "string" ) {
      val = "L$oracle/xdo11g/xslt/XMLString;";
    } else if( vtype == "node-set" ) {
      val = "[L$oracle/xdo11g/xslt/XMLNode;";
    } else if( vtype == "result tree fragment" ) {
      val = "L$oracle/xdo11g/xslt/XMLNode;";
    }
    return val;
  }

  /**
   * The class part is the escaped file path of the URL, so a file "/a.xsl" gives
   * "L$oracle/xdo11g/xslt/_Aa_Bxsl;".
   */
  public static String getClassSignature(URL url) {
    String fileName = getClassName(url);
    return ("L$oracle/xdo11g/xslt/" + fileName + ";");
  }

  public static String getClassSignature(String fileString) {
    // Only the two array names get array signatures; any other name is wrapped as given, without
    // escaping.
    if ( fileString.compareTo("XMLNode[]") == 0 ) {
      return  "[L$oracle/xdo11g/xslt/XMLNode;";
    } else if ( fileString.compareTo("char[]") == 0 ) {
      return  "[C";
    } else
      return ("L$oracle/xdo11g/xslt/" + fileString + ";");
  }


  /**
   * Each '_' is doubled, and '\\' or '/', '.', '-', space and ':' become "_A", "_B", "_C", "_D"
   * and "_E"; for example "a/b_c.xsl" becomes "a_Ab__c_Bxsl".
   */
  public static String getClassName(String fileString) {
    int sbSize = fileString.length();
    StringBuffer sb = new StringBuffer (sbSize);
    for (int i=0; i < sbSize; i++) {
      if ( fileString.charAt(i) == '_')
        sb.append("_" + '_');
      else if ( fileString.charAt(i) == '\\')
        sb.append("_" + 'A');
      else if ( fileString.charAt(i) == '/')
        sb.append("_" + 'A');
      else if ( fileString.charAt(i) == '.')
        sb.append("_" + 'B');
      else if ( fileString.charAt(i) == '-')
        sb.append("_" + 'C');
      else if ( fileString.charAt(i) == ' ')
        sb.append("_" + 'D');
      else if ( fileString.charAt(i) == ':')
        sb.append("_" + 'E');
      else
        sb.append(fileString.charAt(i));
    }
    return (sb.toString());
  }

  public static String getClassName(URL url) {
    return (getClassName(url.getFile()));
  }

  /**
   * Escapes like getClassName, except that ':' becomes "_D" and a space is kept as is.
   */
  public static String convertMethodName(String methodName) {
    int sbSize = methodName.length();
    StringBuffer sb = new StringBuffer (sbSize);
    for (int i=0; i < sbSize; i++) {
      if ( methodName.charAt(i) == '_')
        sb.append("_" + '_');
      else if ( methodName.charAt(i) == '\\')
        sb.append("_" + 'A');
      else if ( methodName.charAt(i) == '/')
        sb.append("_" + 'A');
      else if ( methodName.charAt(i) == '.')
        sb.append("_" + 'B');
      else if ( methodName.charAt(i) == '-')
        sb.append("_" + 'C');
      else if ( methodName.charAt(i) == ':')
        sb.append("_" + 'D');
      else
        sb.append(methodName.charAt(i));
    }
    return (sb.toString());
  }

  /**
   * Grows at most once, to exactly twice the current length, copying the old entries and leaving
   * the rest null; for length 4 and size 5 it returns a new array of 8, otherwise the same array.
   */
  public static Hashtable [] ensureHashtableSize (Hashtable[] hlist, int size) {
    int length = hlist.length;
    Hashtable [] temp = hlist;
    if (size > length) {
      hlist = new Hashtable [length * 2];
      System.arraycopy(temp, 0, hlist, 0, length);
    }

    return hlist;
  }

  /**
   * Boxes the index of the first element equal to id, or -1 when there is none.
   */
  public static Integer pos(Integer id, Vector vec) {
    return new Integer(vec.indexOf(id));
  }

  /**
   * Wraps a Java string as an XPath string value bound to the given context.
   */
  public static OXMLSequence toOXMLSequence(String str, XSLTContext context) {
    XPathSequence result = new XPathSequence(context);
    XPathSequence.setStringValue(result, str);
    return result;
  }

  /**
   * A sequence gives its XPath string value, a string returns itself, null gives null and anything
   * else gives its toString().
   */
  public static String toString(Object obj) {
    if (obj instanceof OXMLSequence) {
      return XPathSequence.getStringValue((OXMLSequence)obj);
    } else if (obj instanceof String) {
      return (String)obj;
    } else {
      if (obj == null) {
        return null;
      } else {
        return obj.toString();
      }
    }
  }

  /**
   * Builds fresh debug properties on each call and prints to standard error only if both debug and
   * trace are on.
   */
  public static void printTrace(String message) {
    XSLDebugProp dp = new XSLDebugProp();
    if (dp.debug() && dp.getTrace()) {
      System.err.println(message);
    }
  }

  /**
   * Checks only the trace flag of the given properties, not debug().
   */
  public static void printTrace (XSLDebugProp dp, String message) {
    if (dp.getTrace()) {
      System.err.println(message);
    }
  }

  /**
   * Like printTrace, but it needs the test flag and writes to standard out.
   */
  public static void printForTest(String message) {
    XSLDebugProp dp = new XSLDebugProp();
    if (dp.debug() && dp.getTest()) {
      System.out.println(message);
    }
  }

  public static void printForTest (XSLDebugProp dp, String message) {
    if (dp.getTest()) {
      System.out.println(message);
    }
  }

}
