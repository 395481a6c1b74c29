package oracle.xdo11g.xslt;

import oracle.xdo11g.xqxp.XQException;

/**
 * This class represents an
 * <a href="http://www.w3.org/TR/xslt#output">xsl:output-character</a>
 * element within an XSL stylesheet. The character and string
 * attributes of an xsl:output-character declaration define
 * substitutions to be applied to output characters.
 *
 * The character substition map is a Properties object consisting of a
 * list of &lt;character, string&gt; pairs, where the map maps a
 * Unicode character to a Unicode string. It is possible for the
 * stylesheet to specify an invalid string (a string that the output
 * method could not render) because no such restriction is specified
 * by this specification.  The name attribute of xsl:character-map
 * specifies the name by which a character map is referenced by an
 * xsl:output element using the use-character-maps attribute.
 */

public class XSLOutputCharacter  extends XSLNode {
  /** The unicode char that needs to be replaced by the string */
  private String character;

  /** The string that replaces the character thru substition */
  private String replaced;
  
  /**
   * Creates a new XSLOutputCharacter object that represents an
   * xsl:output-character element. 
   */
  XSLOutputCharacter(XSLStylesheet xss)
       throws XSLException
  {
    super (xss);
    elementType = 3;
  }

  public void setAttribute (String namespaceURI, 
                            String localName, 
                            String name, 
                            String value)
    throws XSLException, XQException 
  {
    // Attribute names are compared by reference and so must be interned; every attribute is still
    // passed on to the superclass below.
    if(namespaceURI == "") {
      if(name == "character") character = value;
      else if(name == "string") replaced = value;
    }
    super.setAttribute (namespaceURI, localName, name, value);
  }

  /**
   * Both attributes are required; each missing one is reported separately with the same error
   * code.
   */
  public void startContent() throws XSLException {
    if(character == null) {
        xss.err.error2(1009, 1,
                      "character", getQualifiedName());
    }
    if(replaced == null) {
        xss.err.error2(1009, 1,
                      "string", getQualifiedName());
    }
  }


  public void finalizeXSLNode()
              throws XSLException, XQException 
  {
    super.finalizeXSLNode();
  }

  String getCharacter() {
    return character;
  }
 
  String getString() { 
    return replaced;
  }
}
