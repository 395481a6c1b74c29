/*
 * Contract for the binary-XML processor. It creates streams over a Blob, an input stream, an
 * output stream, a file, a byte array, a URL or nothing at all. It configures page-manager pool,
 * entity resolver and metadata repository, and registers schemas and DTDs. It also maps between
 * numeric token ids and qualified names in both directions.
 */
package oracle.xdo11g.binxml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Blob;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.scalable.PageManagerPool;

import org.xml.sax.EntityResolver;

public interface BinXMLProcessor 
{
  BinXMLStream createBinXMLStream (Blob blob) throws BinXMLException;
  BinXMLStream createBinXMLStream (InputStream inputStream) throws BinXMLException;
  BinXMLStream createBinXMLStream (OutputStream outputStream) throws BinXMLException;
  BinXMLStream createBinXMLStream (File file) throws BinXMLException;
  BinXMLStream createBinXMLStream (byte[] bytes) throws BinXMLException;
  BinXMLStream createBinXMLStream (URL url) throws BinXMLException;
  BinXMLStream createBinXMLStream () throws BinXMLException;
  
  void setPageManagerPool (PageManagerPool pool) throws BinXMLException;
  
  void setEntityResolver(EntityResolver resolver) throws BinXMLException;
  
  void registerSchema (URL schemaUrl) throws BinXMLException;
  void registerSchema (InputStream in) throws BinXMLException;
  void registerSchema (URL url, Reader schemaReader) throws BinXMLException;
  void registerSchema (String targetNamespace, Reader schemaReader) throws BinXMLException;
  
  void registerDTD (URL dtdUrl, String publicId) throws BinXMLException;
  void registerDTD (DTD dtd) throws BinXMLException;
  
  /**
   * getTokenId maps namespace URI, local name and attribute flag to a numeric id, and getTokenName
   * maps an id back to a QName.
   */
  long getTokenId (String namespaceUri, String localName, boolean isAttr) throws BinXMLException;
  QName getTokenName (long tokenId) throws BinXMLException;
  /**
   * Replaces the provider used for metadata lookups after the processor has been created.
   */
  void setMetadataRepository(BinXMLMetadataProvider provider) throws BinXMLException;
}
