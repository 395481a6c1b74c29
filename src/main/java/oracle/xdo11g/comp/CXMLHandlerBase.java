/*
 * Turns SAX and parser document events into compressed XML records through a CXMLWriter obtained
 * from a CXMLStream; each event writes one record code from CXMLConstants followed by its payload.
 * Character data is collected in a buffer and written as one CHAR_DEF or CDATA_DEF record just
 * before the next element, comment, processing instruction or CDATA boundary. When PSVI is on and
 * a validator is set, the type of each element and attribute is written as a TYPE_DEF record
 * carrying the type name, or as a TYPE_TOKEN record holding only its index. Declaration properties
 * and setPSVI must be set before startDocument; endDocument writes END_CXMLDOC and closes the
 * writer.
 */
package oracle.xdo11g.comp;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.DefaultXMLDocumentHandler;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.XMLDocumentHandler;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.QxName;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class CXMLHandlerBase  extends DefaultXMLDocumentHandler implements ContentHandler, CXMLConstants, LexicalHandler {

    /**
     * Set only through setProperty with the DOMParser.Parser key; endDTD does nothing while it is
     * null.
     */
    XMLParser parser;                              // Parser instance passed in

    Locator locator;                               // To report the locations of parsing errors
    CXMLStream out;                                //out is the Stream in which the XML is converted into the compressed format
    CXMLWriter writer;                             //CXMLWriter
    /**
     * Becomes true once XMLVERSION is set; startDocument then hands version, encoding and
     * standalone to the stream, even if the last two were never set and are null.
     */
    boolean xmldecl_set = false;
    String version;
    String encoding;
    String standalone;
    XSDValidator validator;                        //XSDValidator

    /**
     * Maps a type QName to its index, while typeIndex holds the next index to hand out; setPSVI
     * creates the map and resets the counter.
     */
    HashMap typeNames;
    int typeIndex;
    CXMLContext cxmlContext;

    /**
     * Returned by getProperty until setProperty overrides it.
     */
    String compressed_stream_version = "2.0";

    /**
     * Buffer for pending character data.
     */
    char [] chars = new char[1024];
    /**
     * Always equals chars.length; charLen counts the pending characters at the front of the
     * buffer.
     */
    int charSize = 1024;
    int charLen = 0;

    /**
     * Set by any characters call, even one with zero length, so flushChars then writes a record,
     * using NULLSTR when the buffer is empty.
     */
    boolean seenChars;
    boolean retainCDATA = false;
    boolean psvi = false;
    /**
     * Counts nested startCDATA calls; only the outermost start and end flush pending text.
     */
    int cDATASectionDepth = 0;

    /**
     * Builds a private context and a stream over output; the writer is initialized before any
     * event arrives.
     */
    public CXMLHandlerBase(ObjectOutput output) throws IOException{
        cxmlContext = new CXMLContext();
        out = new CXMLStream(cxmlContext);
        out.setObjectOutput(output);
        writer = (CXMLWriter)out.getInfosetWriter();
        writer.init();
    }

    /**
     * Takes the stream's own context, so the code spaces are shared with that stream.
     */
    public CXMLHandlerBase(CXMLStream out){
        this.out = out;
        this.cxmlContext = this.out.cxmlContext;
        writer = (CXMLWriter)this.out.getInfosetWriter();
        writer.init();
    }

    /**
     * Creates only a context; out and writer stay null here.
     */
    public CXMLHandlerBase(){
        cxmlContext = new CXMLContext();
    }

    /**
     * Answers only COMPRESSED_STREAM_VERSION; every other key gives null.
     */
    public Object getProperty(String propertyId) {
        if (propertyId.equals(COMPRESSED_STREAM_VERSION))return compressed_stream_version;
        return null;
    }
    public void setProperty(String propertyId, Object o) {
        if (propertyId.equals(XMLVERSION)) {
            xmldecl_set = true;
            version = o.toString();
        } else if (propertyId.equals(STANDALONE)&&o!=null) {
            standalone = o.toString();
        } else if (propertyId.equals(ENCODING)&&o!=null) {
            encoding = o.toString();
        } else if (propertyId.equals(COMPRESSED_STREAM_VERSION)&&o!=null) {
            compressed_stream_version = o.toString();
        } else if (propertyId.equals("oracle.xdo11g.parser.DOMParser.Parser")){
            parser = (XMLParser)o;
        } else if (propertyId.equals( "oracle.xdo11g.parser.XMLParser.ParserCData" ) && o == Boolean.TRUE) {
            retainCDATA = true;
        }
    }
    public void setXSDValidator( XSDValidator v ){
        validator = v;
    }
    /**
     * Replaces the type table, so every type name seen after this call is numbered again from
     * zero.
     */
    public void setPSVI( boolean psvi ) {
        this.psvi = psvi;
        typeNames = new HashMap();
        typeIndex = 0;
    }

    public void setDocumentLocator(Locator locator){
        this.locator = locator;
    }

    public void startDocument()throws SAXException{
        try{
            if ( xmldecl_set ) {
                out.setVersion( version );
                out.setEncoding( encoding );
                out.setStandalone( standalone );
            }
            writer.writeDocument();
        }catch(IOException e){
            throw new SAXException( e );
        }
    }

    public void endDocument( ) throws SAXException{
        try {
            writer.writeByte( END_CXMLDOC );
            writer.close();
        }
        catch(IOException e) {
            throw new SAXException( e );
        }
    }
    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri) throws SAXException{
    }

    public void endPrefixMapping(java.lang.String prefix) throws SAXException{

    }

    /**
     * Records go out in a fixed order: pending text, the element name (true marks an element,
     * false an attribute), optional type info, the attributes, then the start of content.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException{
        flushChars();
        try {
            writer.writeQName( qName, namespaceURI, true );
            writeElemTypeInfo();
            if ( atts.getLength() !=0 )
                writeAttribute( atts );
            writer.startElementContent();

        }catch(IOException e){
            throw new SAXException( e );
        }
    }

    /**
     * IOException is wrapped in RuntimeException because this signature declares no SAXException.
     */
    public void endElement(String namespaceURI, String localName, String qName){
        flushChars();
        try {
            writer.endElementContent();

            writer.writeByte(END); //Indicates the end of an element

        }catch(IOException e){
            throw new RuntimeException( e );
        }
    }


    public void characters( char [] ch, int start, int length ) throws SAXException {
        seenChars = true;
        // Grows the buffer before copying, so the arraycopy always fits.
        ensureCharCapacity( length );
        System.arraycopy( ch, start, chars, charLen, length );
        charLen += length;
    }
    void flushChars(){
        if ( !seenChars )return;
        seenChars = false;
        try{
            // Uses CDATA_DEF only when CDATA is retained and the text came from inside a section;
            // for example text between startCDATA and endCDATA with retainCDATA off is still
            // written as CHAR_DEF.
            if ( retainCDATA&&cDATASectionDepth>0 ) writer.writeByte( CDATA_DEF );
            else writer.writeByte( CHAR_DEF );
            if ( charLen>0 ) writer.writeUTF( chars, 0, charLen );
            else writer.writeUTF( NULLSTR );
        }
        catch(IOException ioe){
            throw new RuntimeException( ioe );
        }
        charLen = 0;
    }
    /**
     * Doubles charSize until it is strictly greater than the needed length: with charSize 1024 and
     * charLen 1000, adding 100 gives 1100 and the buffer grows to 2048; adding exactly 24 gives
     * 1024, which also triggers growth.
     */
    void ensureCharCapacity( int len ){
        len += charLen;
        if ( len<charSize )return;
        while ( len>=charSize )charSize <<= 1;
        char [] newChars = new char[charSize];
        System.arraycopy( chars, 0, newChars, 0, charLen );
        chars = newChars;
    }
    /**
     * Ignorable whitespace is dropped and never reaches the stream.
     */
    public void ignorableWhitespace( char[] ch, int start, int length )throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException{
        flushChars();
        try{
            writer.writeByte( PI_DEF );         //Special token for Processing Instruction

            writer.writeUTF( target );

            if ( data!=null&&!data.equals( "" ) ) writer.writeUTF( data );
            else writer.writeUTF( NULLSTR );

            // The trailing false matches the flag written after comments.
            writer.writeBoolean( false );
        }catch(IOException e){
            throw new SAXException( e );
        }
    }

    private void writeAttribute(Attributes atts ) throws SAXException, IOException {
        ArrayList attrTypes = null;
        // Attribute types are read by position, so entry i of attrTypes is taken to describe
        // attribute i.
        if( psvi && validator != null ) attrTypes = validator.getAttrTypes();
        for( int i = 0; i < atts.getLength(); i++ ) {
            writer.writeQName( atts.getQName( i ), atts.getURI( i ), false );
            if( psvi && attrTypes != null && attrTypes.size() != 0 ) {
                XSDSimpleType type = (XSDSimpleType)attrTypes.get( i );
                // The type is narrowed to its named base type; a built-in id other than -1 adds
                // TYPE_SIMPLE, and an id of -1 means no id byte is written.
                if( type != null ) type = (XSDSimpleType)type.getNamedBaseType();
                if( type != null ) {
                    QName name = type.getQName();
                    byte flag = 0, id = -1;
                    if(( id = (byte)type.getBuiltInId()) != -1 )flag |= TYPE_SIMPLE;
                    if( name != null ) writeTypeInfo( flag, id, name );
                }
            }
            String val = atts.getValue( i );
            if( val != null&&!val.equals( "" ) ) writer.writeUTF( val );
            else writer.writeUTF( NULLSTR );
            // Only a SAXAttrList can report whether an attribute was specified; any other list
            // writes false.
            if( atts instanceof SAXAttrList ) writer.writeBoolean( ((SAXAttrList)atts).isSpecified( i ) );
            else writer.writeBoolean( false );
        }
    }

    private void writeElemTypeInfo() throws IOException {
        // Type info is written only in PSVI mode, with a validator whose current mode is the
        // strict mode.
        if( psvi && validator != null&&validator.getCurrentMode()=="strict" ) {
            byte flag = 0;
            byte id = -1;
            XSDElement element = validator.getElementDeclaration();
            if( element != null ) {
                if( element.isElementGlobal() ) flag |= TYPE_GLOBAL;
                if( validator.elementNilled() ) flag |= TYPE_NILLABLE;
            }
            XSDNode type = validator.getTypeDefinition();
            XSDSimpleType sType;
            // node type 2 is a simple type
            if( type.getNodeType() == 2 )sType = (XSDSimpleType)type;
            else sType = ((XSDComplexType)type).getSimpleType();
            if( sType != null ) {
                flag |= TYPE_SIMPLE;
                id = (byte)sType.getBuiltInId();
            }
            // The recorded name is that of the named base type of the definition, not of the
            // definition itself.
            writeTypeInfo( flag, id, type.getNamedBaseType().getQName() );
        }
    }

    /**
     * TYPE_DEF is chosen when the index is the most recently assigned one: a first name A gets 0
     * and typeIndex becomes 1, so TYPE_DEF; a new name B gets 1, TYPE_DEF; A again gives 0, which
     * is not 2-1, so TYPE_TOKEN with only the index.
     */
    private void writeTypeInfo( byte flag, byte id, QName name ) throws IOException {
        int index = getTypeIndex( name );
        // An index above 65535 cannot fit the two-byte short, so the flag tells the reader a
        // four-byte int follows.
        if( index>0xffff ) flag |= TYPE_4BYTES;
        if( index == typeIndex-1 ) writer.writeByte( TYPE_DEF );
        else writer.writeByte( TYPE_TOKEN );
        writer.writeByte( flag );
        if( id != -1 ) writer.writeByte( id );
        if( index>0xffff ) writer.writeInt( index );
        else writer.writeShort( index );
        if( index == typeIndex-1 ) {
            writer.writeUTF( name.getNamespaceURI() );
            // The cast requires the QName to be a QxName instance.
            writer.writeUTF( ((QxName)name).getQName() );
        }
    }

    /**
     * Returns the stored index for a known name, otherwise assigns typeIndex and advances it, so
     * indexes start at 0 and rise by one per new name.
     */
    private int getTypeIndex( QName name ) {
        Integer index = (Integer)typeNames.get( name );
        if( index == null ) {
            index = new Integer( typeIndex++ );
            typeNames.put( name, index );
        }
        return index;
    }




    /*				LEXICAL HANDLER METHODS
     */

    public void startDTD(String name, String publicId, String systemId) throws SAXException{
    }
    /**
     * The doctype is taken from the parser, and the event must be created before setDoctype and
     * save fill and store it.
     */
    public void endDTD() throws SAXException{
        if (parser != null) {
            // if XMLParser is used, we read the Doctype info from parser.
            DTD dtd = (DTD)parser.getAttribute("oracle.xdo11g.parser.XMLParser.ParserDTD");
            //we need to generate doctype event (11) for writer to store.
            writer.createEvent(11);
            writer.setDoctype(dtd);
            writer.save();
        }
    }

    public void startEntity(String name) throws SAXException{
    }
    public void endEntity(String name)throws SAXException{
    }

    /**
     * Text before the outermost section is flushed first, so it is not mixed into the CDATA
     * record.
     */
    public void startCDATA() throws SAXException{
        if (cDATASectionDepth == 0)flushChars();
        cDATASectionDepth++;
    }
    public void endCDATA() throws SAXException{
        // Flushes at the outermost end while the depth is still positive, so the text goes out as
        // CDATA_DEF.
        if (cDATASectionDepth == 1)flushChars();
        cDATASectionDepth--;
    }

    /**
     * A String built from a char array is never null, so only the empty check can pick NULLSTR.
     */
    public void comment(char [] ch, int start, int length) throws SAXException{
        flushChars();
        String comment = new String(ch, start, length);
        try{

            writer.writeByte(COMMENT_DEF);
            if (comment!=null&&!comment.equals(""))
                writer.writeUTF(comment);
            else
                writer.writeUTF(NULLSTR);

            writer.writeBoolean(false);

        }catch(IOException e){
            throw new SAXException( e );
        }
    }

    /**
     * Delegates to the SAX form, passing the namespace, local name and qualified name from NSName.
     */
    @Override
    public void startElement( NSName nm, SAXAttrList atts ) throws SAXException {
        startElement( nm.getNamespace(), nm.getLocalName(), nm.getQualifiedName(), atts );
    }
    @Override
    public void endElement( NSName nm ) throws SAXException {
        endElement( nm.getNamespace(), nm.getLocalName(), nm.getQualifiedName() );
    }
    @Override
    public void setTextDecl( String version, String encoding ) throws SAXException {
    }
    /**
     * Writes the same COMMENT_DEF record as the char-array form.
     */
    @Override
    public void comment( String value ) throws SAXException {
        flushChars();
        try{
            writer.writeByte( COMMENT_DEF );
            if ( value!=null&&!value.equals( "" ) ) writer.writeUTF( value );
            else writer.writeUTF( NULLSTR );
            writer.writeBoolean( false );
        }
        catch(IOException e){
            throw new SAXException( e );
        }
    }
    @Override
    public void setHandler( XMLDocumentHandler handler ) throws SAXException {
    }
    /**
     * No handler chaining: setHandler ignores its argument and this always returns null.
     */
    @Override
    public XMLDocumentHandler getHandler() {
        return null;
    }
    @Override
    public void setError( XMLError error ) throws SAXException {
    }
    @Override
    public void setXMLSchema( Object schemaElement ) throws SAXException {
    }
    /*==========================================================================*
     *      DocumentHandler
     */

    @Override
    public void setDoctype( DTD doctype ) throws SAXException {
        // Passes the doctype straight to the writer, without the doctype event that endDTD
        // creates.
        writer.setDoctype( doctype );
    }
    @Override
    public void endDoctype() throws SAXException {
    }
}
