/*
 * Binds a BinaryStream to a BinXML processor and hands out encoders and decoders that work on it,
 * giving each the processor's XMLError. Reads and skips are delegated to a BinXMLDecodeReader,
 * which is passed this stream. Static helpers pack and unpack big-endian numbers in byte arrays.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.net.URL;

import oracle.xdo11g.scalable.BinaryStream;
import oracle.xdo11g.util.XMLError;

/** 
 * Main representation of a stream. Root class is in package scalable.
 */
public 
class BinXMLStreamImpl extends BinaryStream implements BinXMLStream
{
  BinXMLEncoderImpl encoder;
  BinXMLProcessorImpl binXMLProcessor;
  String streamURI;
  XMLError err;

  /**
   * A new encoder is returned and recorded in the encoder field; only one encoder may be out at a time.
   */
  public 
  BinXMLEncoder getEncoder () throws BinXMLException 
  {
    if (encoder != null)
      throw new BinXMLException("Encoder already out");
    BinXMLEncoderImpl newEncoder = new BinXMLEncoderImpl(this);
    newEncoder.setXMLError(err);
    encoder = newEncoder;
    return newEncoder;
  }


  /**
   * A new decoder is made on each call. If an encoder has been handed out, the stream is flushed
   * first, and an IOException from the flush is wrapped in a BinXMLException.
   */
  public 
  BinXMLDecoder getDecoder () throws BinXMLException 
  {
    BinXMLDecoderImpl dec = new BinXMLDecoderImpl(this);
    dec.setXMLError(err);

    if (encoder != null) // need to flush
    {
      try
      {
        flush ();
      }
      catch (java.io.IOException ie)
      {
        throw new BinXMLException (ie);
      }
    }
    return dec;
  }


  public 
  void setStreamURI (String uri)
  {
    streamURI = uri;
  }

  public 
  String getStreamURI ()
  {
    return streamURI;
  }


  /**
   * The processor must be a BinXMLProcessorImpl, or the cast throws ClassCastException; its
   * XMLError is taken once, here.
   */
  BinXMLStreamImpl (BinXMLProcessor binXMLProc)
  {
    this.binXMLProcessor = (BinXMLProcessorImpl) binXMLProc;
    this.err = binXMLProcessor.getXMLError();
  }

  public BinXMLProcessor
  getBinXMLProcessor ()
  {
    return binXMLProcessor;
  }

  void setURL (URL url) throws IOException
  {
    setInputStream (url.openStream ());
  }


  long readBytes (BinXMLDecodeReader decReader, byte buff[], long len)
	 throws BinXMLException
  {
    return decReader.readBytes (this, buff, len);
  }


  long skipBytes (BinXMLDecodeReader decReader, long skip)
	 throws BinXMLException
  {
    return decReader.skipBytes (this, skip);
  }


  /**
   * Stores the low 16 bits big-endian, and higher bits are dropped: for example, 0x1234 gives
   * buff[offset]=0x12 and buff[offset+1]=0x34.
   */
  static 
  void writeNum2 (int num, byte buff[], int offset)
  {
    buff[offset+1] = (byte) num;
    num>>= 8;
    buff[offset] = (byte) num;
  }

  /**
   * Both bytes are masked, so the result is unsigned, from 0 to 65535: for example, bytes FF FF
   * give 65535, not -1.
   */
  static 
  int readNum2 (byte buff[], int offset)
  {
    int value = buff[offset++];
    value = (value & 0xff) << 8;
    value |= (buff[offset] & 0xff);
    return value;
  }

  /**
   * Writes from the last byte back to the first, so the low 32 bits land big-endian across
   * offset..offset+3.
   */
  static 
  void writeNum4 (long num, byte buff[], int offset)
  {
    offset += 3;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset] = (byte) num;
  }

  /**
   * The first byte is masked before shifting, so the result is unsigned: bytes FF FF FF FF give
   * 4294967295, not -1.
   */
  static 
  long readNum4 (byte buff[], int offset)
  {
    long lvalue = buff[offset++];
    lvalue = (lvalue & 0xff) << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    return lvalue;
  }

  static 
  void writeNum8 (long num, byte buff[], int offset)
  {
    offset += 7;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset--] = (byte) num;
    num>>= 8;
    buff[offset] = (byte) num;
  }

  /**
   * The first byte ends up in bits 56 to 63, so a set top bit yields a negative long, matching
   * what writeNum8 stored.
   */
  static 
  long readNum8 (byte buff[], int offset)
  {
    long lvalue = buff[offset++];
    lvalue = (lvalue & 0xff) << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    lvalue = lvalue << 8;
    lvalue |= (buff[offset++] & 0xff);
    return lvalue;
  }

  /**
   * Copies len bytes one at a time in ascending index order; a len of zero or less copies nothing.
   */
  static 
  void copyByteArray (byte src[], int srcOffset, int len,
	  byte target[], int targOffset)
  {
    while (len>0)
    {
      target[targOffset++] = src[srcOffset++];
      len--;
    }
  }

}
