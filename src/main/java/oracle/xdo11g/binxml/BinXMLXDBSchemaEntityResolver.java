/*
 * Resolves schema references during parsing by fetching the compiled schema text for the system id
 * from the database metadata provider; the public id is ignored. setMetaRepos must be called
 * first.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class BinXMLXDBSchemaEntityResolver implements EntityResolver 
{
  DBBinXMLMetadataProviderImpl xdb;
  
  BinXMLXDBSchemaEntityResolver()
  {
  }
  
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
  {
    Reader resultStream;
    try {
     resultStream = xdb.getCompiledSchema(systemId);
    }
    catch (BinXMLException bxe) {
      // On a fetch failure the trace is printed and null is returned, so the parser falls back to
      // its default resolution.
      bxe.printStackTrace(System.out);
      return null;
    }
    InputSource sourceSchema = new InputSource(resultStream);
    return sourceSchema; 
  }
  
  public void setMetaRepos(DBBinXMLMetadataProvider db) throws BinXMLException
  {
    xdb = (DBBinXMLMetadataProviderImpl)db;
  }
}
