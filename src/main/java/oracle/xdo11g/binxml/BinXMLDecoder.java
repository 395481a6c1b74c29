/*
 * Declares a decoder that reports its input as SAX events: decode sends content to a
 * ContentHandler and problems to an ErrorHandler. DTD, declaration and lexical handlers have their
 * own setters. getReader returns an InfosetReader instead, and both decode and getReader can throw
 * BinXMLException.
 */
package oracle.xdo11g.binxml;

import oracle.xdo11g.scalable.InfosetReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public abstract interface BinXMLDecoder
{
  public abstract void decode(ContentHandler contentHandler, ErrorHandler errorHandler)
    throws BinXMLException;

  public abstract void setDTDHandler(DTDHandler dtdHandler);

  public abstract void setDeclHandler(DeclHandler declHandler);

  public abstract void setLexicalHandler(LexicalHandler lexicalHandler);

  public abstract InfosetReader getReader()
    throws BinXMLException;

  public abstract BinXMLSerializer getSerializer();
}
