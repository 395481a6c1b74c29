/*
 * Each call builds and returns a new database-backed metadata provider.
 */
package oracle.xdo11g.binxml;

public class BinXMLMetadataProviderFactory 
{
  public static DBBinXMLMetadataProvider createDBMetadataProvider() 
  throws BinXMLException {
    return new DBBinXMLMetadataProviderImpl();
  }
}
