package oracle.xdo11g.binxml;

/**
 * create binary XML Processor, it can be serialize or parse structure
 */
public class BinXMLProcessorFactory 
{
  /**
   * With a provider, both managers resolve metadata through it. Without one, no provider is set
   * until setMetadataRepository is called.
   */
  public static BinXMLProcessor createProcessor (BinXMLMetadataProvider xdb) 
  throws BinXMLException {
    return new BinXMLProcessorImpl (xdb);
  }
  
  public static BinXMLProcessor createProcessor () 
  {
    return new BinXMLProcessorImpl();
  }
}
