package oracle.xdo11g.binxml;

import oracle.xdo11g.scalable.InfosetWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
   <p>This interface specifies the methods available to invoke
   encoding on a stream of data.
   </p>

   <p>Encoding is done via SAX APIs or an <code>InfosetWriter</code>.</p>
**/
public interface BinXMLEncoder {

    /**
       List of property value constants
    **/
    public static final int ENC_SCHEMA_AWARE         = 1;
    /**
     * Property ids for setProperty, each switched on or off by its boolean argument; ids are
     * distinct and start at 1.
     */
    public static final int ENC_SAVE_VALIDATION_INFO = 2;
    public static final int ENC_IMPLICIT_SCHEMA_REG  = 3;
    public static final int ENC_INLINE_TOKEN_DEFS    = 4;
    public static final int ENC_MID_TIER_OPT         = 5;
    public static final int ENC_XDB_COMPATIBLE       = 6;

    /**
       Set a property value, as determined by the <code>ENC_*</code> constants.
     */
    public void setProperty(int PROPERTY, boolean VALUE)
        throws BinXMLException;

    /**
       Set unanchored schema specifier to encode with.
    */
    public void setSchema(String schemaURL) throws BinXMLException;

    public void setChunkMode(boolean mode);

    /**
       Get a <code>ContentHandler</code> that lets you encode data
       received by calling interface functions on the returned object.
    **/
    public ContentHandler getContentHandler() throws BinXMLException;
    /**
     * Further SAX handlers for the same encoding, beside getContentHandler.
     */
    public ErrorHandler   getErrorHandler() throws BinXMLException;
    public DTDHandler     getDTDHandler() throws BinXMLException;
    public DeclHandler    getDeclHandler()throws BinXMLException;
    public LexicalHandler getLexicalHandler() throws BinXMLException;

    /**
       Create an <code>InfosetWriter</code> that can be used to encode data
       in a DOM-like fashion.
    **/
    public InfosetWriter createInfosetWriter() throws BinXMLException;
}
