/*
 * Turns the output of a BinXMLDecoder into XML text by running the decoder on a background thread
 * that writes through an XMLSAXSerializer into a pipe, while the caller gets the reading end of
 * that pipe. Settings given to setProperty(String, Object) are kept in fields and copied onto each
 * new serializer, so they must be set before getInputStream or getReader is called to take effect.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import oracle.xdo11g.parser.v2.XMLSAXSerializer;

public class BinXMLSerializer {
    BinXMLDecoder decoder;
    String encoding;
    Boolean indent;
    Boolean omit_decl;
    public static final String ENCODING = "oracle.xdo11g.parser.v2.XMLSAXSerializer.encoding";
    public static final String INDENT = "oracle.xdo11g.parser.v2.XMLSAXSerializer.indent";
    public static final String OMIT_XML_DECL = "oracle.xdo11g.parser.v2.XMLSAXSerializer.omit-xml-decl";
    BinXMLSerializer(BinXMLDecoder decoder){
	this.decoder = decoder;
    }
    public InputStream getInputStream() throws IOException, BinXMLException {
	PipedOutputStream pipeout = new PipedOutputStream();
	PipedInputStream pipein = new PipedInputStream(pipeout);
	XMLSAXSerializer ser = new XMLSAXSerializer(pipeout);
	setProperty(ser);
	DecodeThread dt = new DecodeThread(decoder, ser);
	dt.setOutputStream(pipeout);
	// A daemon thread does not keep the JVM alive if the caller stops reading the pipe before
	// decoding ends.
	dt.setDaemon(true);
	dt.start();
	return pipein;
    }
    public Reader getReader() throws IOException, BinXMLException {
	PipedWriter pipeout = new PipedWriter();
	PipedReader pipein = new PipedReader(pipeout);
	XMLSAXSerializer ser = new XMLSAXSerializer(new PrintWriter(pipeout));
	setProperty(ser);
	DecodeThread dt = new DecodeThread(decoder, ser);
	dt.setWriter(pipeout);
	dt.setDaemon(true);
	dt.start();
	return pipein;
    }
    /**
     * Only the three names above are accepted; an unknown name, or a value of the wrong type (the
     * cast fails), ends in IllegalArgumentException. A null value passes the cast and clears that
     * setting.
     */
    public void setProperty(String name, Object value)
    {
	try{
	    if(ENCODING.equals(name))
		encoding = (String)value;
	    else if(INDENT.equals(name))
		indent = (Boolean)value;
	    else if(OMIT_XML_DECL.equals(name))
		omit_decl = (Boolean)value;
	    else
	    throw new IllegalArgumentException();
	} catch(Exception e){
	    throw new IllegalArgumentException();
	}
    }
    /**
     * Only settings that have been given (non-null) are passed on, so the serializer keeps its own
     * defaults for the rest.
     */
    void setProperty(XMLSAXSerializer ser)
    {
	if(encoding != null)
	    ser.setProperty(ENCODING, encoding);
	if(indent != null)
	    ser.setProperty(INDENT, indent);
	if(omit_decl != null)
	    ser.setProperty(OMIT_XML_DECL, omit_decl);
    }
    /**
     * Each thread is given either an OutputStream or a Writer, not both; run closes whichever is
     * set, checking ostream first.
     */
    static class DecodeThread extends Thread 
    {
	XMLSAXSerializer ser;
	BinXMLDecoder decoder;
	DecodeThread(BinXMLDecoder binXMLDecoder, XMLSAXSerializer serializer){
	    decoder = binXMLDecoder;
	    ser = serializer;
	}
	Writer out;
	OutputStream ostream;
	void setOutputStream (OutputStream pstream) {
	    ostream = pstream;
	}
	void setWriter(Writer writer){
	    out = writer;
	}
  /**
   * Closing the pipe is what signals end of input to the reader. Any exception is swallowed, and
   * the pipe is closed all the same, so the reader ends where the decoding failed.
   */
  public void run(){
    try{ 
      // The same serializer object is passed as both handlers of decode.
      decoder.decode(ser, ser);
    } catch(Exception e){
    }
    try{
      if(ostream != null)
      {
        ostream.flush();
        ostream.close();
      }
      else if(out != null)
      {
        out.flush();
        out.close();
      }
    } catch(Exception e){
    }
  }
    }
}
