/*
 * Declares the callbacks a printer implements to write a DOM tree out. There is one method per
 * node kind, plus methods for the doctype, the walk over child nodes and over attributes, the
 * output encoding, and flushing and closing. Any of these may throw IOException from the
 * underlying output.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;

public interface PrintDriver 
{
  public void setEncoding (String  encoding) throws IOException;
  public void printDoctype (DTD dtd) throws IOException;
  public void printDocument (XMLDocument xmldoc) throws IOException;
  public void printElement (XMLElement xmlelem) throws IOException;
  public void printDocumentFragment (XMLDocumentFragment xfrag) throws IOException;
  public void printTextNode (XMLText xtext) throws IOException;
  public void printComment (XMLComment xcomment) throws IOException;
  public void printCDATASection (XMLCDATA xcdata) throws IOException;
  public void printProcessingInstruction (XMLPI xpi) throws IOException;
  public void printAttribute (XMLAttr xattr) throws IOException;
  public void printEntityReference (XMLEntityReference xer) throws IOException;
  public void printChildNodes (XMLNode xnode) throws IOException;
  
  /**
   * Kept apart from printElement, so a printer can write an element's attributes on their own.
   */
  public void printAttributeNodes (XMLElement xelement) throws IOException;
  public void flush() throws IOException;
  public void close() throws IOException;

}
