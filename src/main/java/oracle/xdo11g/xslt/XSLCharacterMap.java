/*
 * Holds one xsl:character-map: its name, the maps it includes by use-character-maps, and its
 * xsl:output-character children. The map is registered with the stylesheet as soon as its name
 * attribute is set. Callers read the included map names through getMaps() and the output-character
 * nodes through getMap().
 */
package oracle.xdo11g.xslt;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.xqxp.XQException;

/**
 * <xsl:character-map> instruction
 */
class XSLCharacterMap extends XSLNode {

  XSLCharacterMap(XSLStylesheet xss) throws XSLException {
    super(xss);
    elementType = 4;
  }

  /**
   * Children are never passed to super. Only output-character nodes are collected, in order, and
   * any other child is reported as error 1057.
   */
  public void appendChild(XSLNode node) throws XSLException {
     if (node.namespace == "http://www.w3.org/1999/XSL/Transform"  && node.localName == "output-character") {
       if(ocnodes == null) ocnodes =  new Vector<XSLNode>(5,5);
       ocnodes.add((node));
     }
     else {
       xss.err.error2(1057, 1, "<xsl:character-map>", "<xsl:output-character>");
     }
   }

  public void setAttribute(String namespace, String qName, String localname,
                           String value) throws XSLException, XQException {
    if(namespace == "" && localname == "name") {
      name = resolveQname(value);
      // Registration happens while attributes are being set, before content is known, so ocnodes
      // may still be empty at that point.
      xss.addCharacterMap(name, this);
    }
    else if(namespace == "" && localname == "use-character-maps"){
      maps = getMaps(value);
    }
    super.setAttribute(namespace, qName, localname, value);
  }

  public void startContent() throws XSLException {
    //if the name attribute is not specified, error
    if(name == null)
      xss.err.error2(1009, 1, "name", getQualifiedName());
 }

  public void finalizeXSLNode() throws XSLException, XQException {
        super.finalizeXSLNode();
  }


  Vector getMaps(){
    return maps;
  }

  Vector getMap(){
    return ocnodes;
  }

  /**
   * Splits the value on spaces and tabs and resolves each token as a QName. Example: "a:m1 m2"
   * gives two names. An empty or blank value gives an empty vector.
   */
  private Vector getMaps(String usemaps) throws XSLException{
   Vector vector = new Vector(5,5);
   StringTokenizer st = new StringTokenizer(usemaps, " \t");
   while (st.hasMoreTokens()) {
     vector.add(resolveQname(st.nextToken()));
   }
   return vector;
 }
  private NSName name;
  private Vector ocnodes;

  private Vector maps;
  int importLevel;

}
