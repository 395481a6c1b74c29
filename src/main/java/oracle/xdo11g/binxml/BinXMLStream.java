package oracle.xdo11g.binxml;

/**
 * A binary XML stream that hands out an encoder and decoders bound to it.
 */
public 
interface BinXMLStream 
{
  /** 
   * Get an encoder bound to this stream. The encoder automatically stores
   * the encoded data into the stream. 
   */
  public BinXMLEncoder getEncoder() throws BinXMLException;

  /**
   * Get a decoder bound to this stream
   */
  public BinXMLDecoder getDecoder() throws BinXMLException;
}
