/*
 * Reads XML from an XMLReader using recursive descent and reports what it finds as SAX events to
 * content, lexical, DTD and declaration handlers. parseDocument drives the whole parse. It reads
 * the prolog (misc items and an optional DOCTYPE with internal and external subsets), then the
 * root element, then trailing misc items. Errors are collected in an XMLError and flushed at fixed
 * checkpoints. Element nesting is kept on a growable stack of reused ParserState objects, each
 * holding that element's attributes, namespace table and declared prefixes, so namespace lookup
 * walks the stack outward. Declarations fill a DTD object that is later consulted for default
 * attributes, attribute normalization and ignorable whitespace. The reader, handlers, resolver and
 * err fields are used without null checks, so they must be set before parsing.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.NamedNodeMap;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * The unqualified character-array tokens passed to tryRead, such as cPISTART and cDECLSTART, come
 * from the XMLConstants interface, because the class has no other supertype.
 */
class NonValidatingParser implements XMLConstants
  {

    //*************** Public methods ************************************

    /**
     * Constructor.
     */
    public NonValidatingParser()
      {
        // The element stack starts with stateSize slots (16 by default) and pushState grows it by
        // doubling. A stateIndex of -1 means no element is open, and a maxIndex of -1 means no
        // ParserState has been allocated yet.
        parserStates = new ParserState[stateSize ];
        stateIndex = -1;
        maxIndex = -1;
        // err is not created here, so a caller must assign it before init or any parse call.
        dtd = new DTD();
      }

    /**
     * Constructor for subclasses.
     */
    public NonValidatingParser( NonValidatingParser v2p ) {
        // The reader, state array, DTD, error object and handlers are shared by reference, not
        // copied. Changes made through either parser are seen by the other until one of them
        // reallocates the state array while growing it. attrHash is not copied and stays null
        // until init runs. The namespace features, charChunks and the externalDTD counter take
        // their field defaults.
        reader = v2p.reader;
        baseURL = v2p.baseURL;
        entResolver = v2p.entResolver;
        entResolution = v2p.entResolution;
        dtdHandler = v2p.dtdHandler;
        lexHandler = v2p.lexHandler;
        declHandler = v2p.declHandler;
        cntHandler = v2p.cntHandler;
        parserStates = v2p.parserStates;
        currentState = v2p.currentState;
        stateSize = v2p.stateSize;
        stateIndex = v2p.stateIndex;
        maxIndex = v2p.maxIndex;
        dtd = v2p.dtd;
        err = v2p.err;
        fixedDTD = v2p.fixedDTD;
        standalone = v2p.standalone;
        preserveWS = v2p.preserveWS;
        doctypePresent = v2p.doctypePresent;
        valMode = v2p.valMode;
        expanderef = v2p.expanderef;
        Object o = null;
    }

    /**
     * Reset parser for parse.
     */
    void init() throws SAXException, IOException
      {
        // doctypePresent becomes true again only when a fixed DTD is kept below or when
        // parseDoctypeDecl finds a DOCTYPE.
        doctypePresent = false;

        // The entity resolver link is cleared before a reader left over from an earlier parse is
        // closed.
        if ( reader != null )
          {
            reader.entResolver = null;
            reader.close();
          }
        // A fixed DTD survives across parses, so it counts as present even for a document without
        // a DOCTYPE.
        if ( !fixedDTD )
        {
            dtd = new DTD();
        }
        else
        {
            doctypePresent = true;
        }

        // attrHash is the scratch map that checkDefaultAttributes and expandNamespace clear and
        // refill for every element, so it must exist before any element is parsed.
        attrHash = new HashMap(20);

        // externalDTD is a nesting counter that is above zero while an external subset or an
        // external parameter entity is being read. Resetting it and stateIndex gives a clean start
        // even after an earlier parse stopped partway.
        externalDTD = 0;
        stateIndex = -1;
        err.reset();
      }

    /**
     * Release the reader, the DTD (unless fixed) and the parser states.
     */
    void reset()
      {
        // maxIndex is deliberately left alone, so the ParserState objects already allocated are
        // reset here and then reused by the next pushState rather than created again.
        if( this.reader != null )
            this.reader.entResolver = null;
        this.reader = null;
        // A fixed DTD is kept so that the next parse can reuse its declarations.
        if( !fixedDTD )
            this.dtd = null;
        for (int i = 0; i<this.stateSize ; i++)
            if (this.parserStates[i] != null)
                this.parserStates[i].reset(null,null,null,null);
        this.externalDTD = 0;
        this.currentState = null;
        this.stateIndex = -1;
    }

    /**
     * This method parses the external DTD subset specified
     * by the SystemID and PublicID in the DTD object.
     */
    final void parseDTD(String rootTag  ) throws SAXException, IOException
      {
        // Used to read an external subset on its own. The root tag and the current reader's public
        // and system ids are stored in the DTD first, because startDTD below reads them back from
        // the DTD.
        dtd.setRootTag( rootTag );
        dtd.xdkSetPublicId( reader.getPublicId() );
        dtd.xdkSetSystemId( reader.getSystemId() );

        // re-set the dtd reader with the new reader.
        reader.setLexicalHandler( lexHandler );
        // The external reader becomes the current reader and the error locator follows it, so
        // reported positions refer to the subset being read.
        reader = reader.getExternalReader();
        err.setLocator( reader );
        // While this counter is above zero, parseMarkupDecl accepts INCLUDE and IGNORE sections,
        // and its own '%' expansion loop is not entered.
        externalDTD++;

        lexHandler.startDTD( rootTag, dtd.getPublicId(),
                             dtd.getSystemId() );
        parseMarkupDecl();
        lexHandler.endDTD();

        externalDTD--;

        // parseMarkupDecl stops at a ']' or at unrecognised text, so any input left after it is
        // reported as error 100 with "EOF" expected.
        if ( !reader.isEOF() ) err.error1( 100, 0, "EOF" );

        err.flushErrors1();
      }

    /**
     * This method is the starting point for parsing a document.
     */
    void parseDocument()
         throws XMLParseException, SAXException, IOException
      {
        reader.setLexicalHandler( lexHandler );

        // The locator is installed before startDocument so the handler can ask for positions from
        // the very first event.
        cntHandler.setDocumentLocator( reader );
        try
          {
            cntHandler.startDocument();
            // A content handler that is an XSDValidator receives the base URL as a property. A
            // malformed base URL is ignored and leaves the property unset.
            if( cntHandler instanceof XSDValidator )
            {
                try
                {
                    ( (XSDValidator)cntHandler ).setXMLProperty( "baseURL" , getBaseURL() );
                }
                catch ( MalformedURLException e ) {}
            }
          }
        catch ( SAXException e )
          {
            // A SAXException thrown by startDocument is attached to err, recorded as error 180 and
            // flushed at once instead of escaping directly.
            err.setException( e );
            err.error0( 180, 1 );
            err.flushErrors1();
          }

        // While this flag is true, setFeature rejects changes to the namespaces,
        // namespace-prefixes, string-interning and validation features.
        parsing = true;
        parseProlog();
        parseRootElement();
        parseMisc();
        parsing = false;

        // parseMisc has already consumed trailing whitespace, comments and processing
        // instructions, so anything still unread here is extra content after the root element.
        if ( !reader.isEOF() ) err.error1( 100, 0, "EOF" );

        // checkNames does nothing in this class and is a hook for subclasses to check names once
        // the whole document has been read.
        checkNames( err );

        err.flushErrors1();

        // endDocument is sent only when no fatal message was recorded, so handlers see no document
        // end after a fatal error that did not throw.
        if ( err.getNumFatalMessages() == 0 )
          {
            cntHandler.endDocument();
          }
      }

    //*************** Private methods **********************************

    /**
     * This method parses the prolog of an XML document,
     * consisting if the XML Decl, Misc, Doc type decl, Misc.
     */
    void parseProlog() throws XMLParseException, SAXException, IOException
      {
        // The DOCTYPE is optional, because parseDoctypeDecl returns at once when no declaration
        // opener follows. The misc items on both sides of it may therefore run together.
        parseMisc();
        parseDoctypeDecl();
        parseMisc();
      }

    /**
     * This method parses the root element of the document
     */
    void parseRootElement()
         throws XMLParseException, SAXException, IOException
      {
        // The '<' is consumed here, so parseElement starts directly at the element name.
        if ( reader.tryRead( '<' ) )
          {
            parseElement();
          }
        else
          {
            // A document without a root element records error 108 and flushes at once.
            err.error0( 108, 0 );
            err.flushErrors1();
          }
      }

    /**
     * This method parses a Misc section.
     */
    void parseMisc() throws XMLParseException, SAXException, IOException
      {
        // The loop stops at the first item that is neither a processing instruction nor a comment.
        // Only the whitespace before that item is consumed, so a following '<!DOCTYPE' or root '<'
        // is left for the caller.
        while ( true )
          {
            reader.skipWhiteSpace();

            if ( reader.tryRead( cPISTART, 0, cPISTART.length ) )
              {
                parsePI();
              }
            else if ( reader.tryRead( cCOMMENTSTART, 0, cCOMMENTSTART.length ) )
              {
                parseComment();
              }
            else
              {
                break;
              }
          }
      }

    /**
     * This method parses a Processing Instruction.
     */
    void parsePI() throws XMLParseException, SAXException, IOException
      {
        String data;
        String target;
        boolean reserved = false;
        target = reader.scanQName();

        // The target "xml" in any letter case, such as "XML" or "Xml", is reserved. It raises
        // error 109, and the instruction's data is still consumed but never sent to the content
        // handler.
        if ( target.toLowerCase().equals( "xml" ) )
          {
            err.error0( 109, 0 );
            reserved = true;
          }

        // Whitespace is required between the target and non-empty data. For "<?a/b?>", scanQName
        // stops after "a", no whitespace follows and the data is non-empty, so error 190 is
        // recorded. For "<?a?>" the data is empty and no error is raised.
        boolean skipWhiteSpace = reader.skipWhiteSpace();
        data = reader.scanPI();

        if ( !skipWhiteSpace && data.length() != 0 )
          {
            err.error0( 190, 0 );
          }

        if ( reserved == false )
          {
            cntHandler.processingInstruction( target, data );
          }
      }

    /**
     * This method parses a comment.
     */
    void parseComment() throws XMLParseException, SAXException, IOException
      {
        char[] content;
        // scanComment returns a buffer and fills charLimits with the start offset in slot 0 and
        // the length in slot 1. An empty comment such as <!----> has length 0 and produces no
        // comment event.
        content = reader.scanComment( charLimits );

        if ( charLimits[1] != 0 )
          {
            lexHandler.comment( content, charLimits[0], charLimits[1]);
          }
      }

    /**
     * This method parses a document type declaration.
     */
    void parseDoctypeDecl() throws XMLParseException, SAXException, IOException
      {
        String publicId = null;
        String systemId = null;
        String rootTag = null;

        // Look for '<!DOCTYPE'.

        if ( !reader.tryRead( cDECLSTART, 0, cDECLSTART.length ) )
            return;

        // Once the declaration opener has been read, anything other than DOCTYPE is error 100 with
        // "DOCTYPE" expected, and it is flushed immediately.
        if ( !reader.tryRead( cDOCTYPE, 0, cDOCTYPE.length ) )
          {
            err.error1( 100, 0, "DOCTYPE" );
            err.flushErrors1();
          }

        // The flag is set before the ids are read, so it stays set even if the rest of the
        // declaration is malformed.
        doctypePresent = true;

        // Look for root tag.

        reader.requireWhiteSpace();
        // The root tag is the name that follows DOCTYPE. It is passed to startDTD and later stored
        // in the DTD unless the DTD is fixed.
        rootTag = reader.scanQName();

        // Look for PUBLIC or SYSTEM.

        if ( reader.skipWhiteSpace() )
          {
            // PUBLIC requires both a public literal and a system literal, while SYSTEM requires
            // only the system literal. When neither keyword follows the name, both ids stay null
            // and no external subset is read.
            if ( reader.tryRead( cPUBLIC, 0, cPUBLIC.length ) )
              {
                reader.requireWhiteSpace();
                publicId = reader.scanPubIdLiteral();
                reader.requireWhiteSpace();
                systemId = reader.scanQuotedString();
                reader.skipWhiteSpace();
              }
            else if ( reader.tryRead( cSYSTEM, 0, cSYSTEM.length ) )
              {
                reader.requireWhiteSpace();
                systemId = reader.scanQuotedString();
                reader.skipWhiteSpace();
              }
          }

        // Call startDTD
        lexHandler.startDTD( rootTag, publicId, systemId );

        // Look for optional internal DTD subset.

        if ( reader.tryRead( '[' ) )
            {
                // parseMarkupDecl reads the internal subset until it consumes the closing ']' or
                // reaches the end of input. Declarations therefore land in the DTD before the
                // external subset is read, and the external subset cannot overwrite them except
                // under a fixed DTD.
                dtd.setNodeFlag( 65536 );

            parseMarkupDecl();
          }

        // Look for the closing '>'.

        reader.skipWhiteSpace();

        // A missing '>' records error 191, but parsing continues and still tries the external
        // subset.
        if ( !reader.tryRead( '>' ) )
            err.error0( 191, 0 );

        // Look for optional external DTD subset.
        if ( systemId != null && !fixedDTD )
          {
            // When not standalone, a relative system id is resolved against the base URL. For
            // example, a base of file:/d/doc.xml and "a.dtd" give file:/d/a.dtd. A malformed
            // result keeps the literal id.
            try
            {
                if ( !standalone )
                systemId = (new URL( getBaseURL(), systemId )).toString();
            }
            catch ( MalformedURLException ex ) {
                //nothing
            }

            // The external subset is loaded only when this parser's standalone flag is off and
            // either the reader does not report the document as standalone or the reader's valMode
            // is non-zero.
            if ( !standalone && ( !reader.isStandalone() ||
                ( reader.valMode != 0 ) ) )
              {
                // If pushExternalDTD reports failure, the method returns at once and skips the
                // remaining steps below, including recording the ids in the DTD.
                if ( !pushExternalDTD( systemId, publicId ) ) return;

                // The reader pushed by pushExternalDTD becomes current through getExternalReader.
                // The matching getInternalReader call below switches back once the subset is
                // finished.
                reader = reader.getExternalReader();
                err.setLocator( reader );
                externalDTD++;

                // The external subset is framed by the entity name "[dtd]", the name that SAX2
                // lexical handlers use for it.
                lexHandler.startEntity( "[dtd]" );
                parseMarkupDecl();
                lexHandler.endEntity( "[dtd]" );

                // parseMarkupDecl should have consumed the whole subset, so leftover text records
                // error 192.
                if ( !reader.isEOF() )
                    err.error0(192,
                               0);

                // The counter, the reader and the error locator are restored in the reverse order
                // of the setup above.
                externalDTD--;
                reader = reader.getInternalReader();
                err.setLocator( reader );
              }
          }

        // A fixed DTD keeps its own root tag and ids, so the document's DOCTYPE cannot change
        // them.
        if ( !fixedDTD ) {
            this.dtd.setRootTag( rootTag );
            this.dtd.xdkSetSystemId( systemId );
            this.dtd.xdkSetPublicId( publicId );
        }
        // Call endDTD
        lexHandler.endDTD();
      }

    URL getBaseURL() throws MalformedURLException
      {
        // The explicit baseURL applies only while the top-level reader is active. Inside external
        // subsets or entities, the current reader's system id is the base, so relative references
        // resolve against the file that contains them. A system id that is null or not an absolute
        // URL makes the URL constructor throw MalformedURLException.
        if ( reader.isTopLevelReader() && baseURL != null )
            return baseURL;
        else
            return new URL( reader.getSystemId() );
      }

    //Pushed external DTD.
    //Returns TRUE noraml. Return FALSE if open faialed.
    boolean pushExternalDTD( String systemId, String publicId )
      throws SAXException, IOException
      {
        // The resolver is tried first and its InputSource is used in this order: character stream,
        // byte stream, then the resolver's system id. When the resolver returns null, the original
        // systemId is opened as a URL.
        InputSource is = entResolver.resolveEntity( publicId, systemId );

        if ( is != null )
          {
            Reader r;
            InputStream is0;
            if ( ( r = is.getCharacterStream() ) != null )
              {
                // A character stream takes priority, and any encoding set on the InputSource is
                // ignored.
                reader.pushXMLReader( r, is.getSystemId(), is.getPublicId() );
              }
            else if ( ( is0 = is.getByteStream() ) != null )
              {
                String encoding = is.getEncoding();
                if ( encoding == null )
                  {
                    // Without a declared encoding, the byte stream is handed to the reader
                    // unchanged. With an encoding, it is first wrapped in an InputStreamReader for
                    // that charset.
                    reader.pushXMLReader( is0, is.getSystemId(), is.getPublicId() );
                  }
                else
                  {
                    reader.pushXMLReader(
                        new InputStreamReader( is0, encoding ),
                        is.getSystemId(), is.getPublicId() );
                  }
              }
            else if ( ( systemId = is.getSystemId() ) != null )
              {
                // The systemId parameter has been replaced by the resolver's id, so error 112
                // names that id. Even after this error the method still returns true.
                try
                  {
                    reader.pushXMLReader( new URL( systemId ),
                                          systemId, is.getPublicId() );
                  }
                catch ( MalformedURLException e )
                  {
                    err.setException( e );
                    err.error1( 112, 0, systemId );
                    err.flushErrors1();
                  }
              }
            else
              {
                // An InputSource that has no stream and no system id records error 113.
                err.error1( 113, 0, systemId );
                err.flushErrors1();
              }
          }
        else
          {
            try
              {
                reader.pushXMLReader( new URL( systemId ), systemId, publicId );
              }
            catch ( MalformedURLException e )
              {
                err.setException( e );
                err.error1( 112, 0, systemId );
                err.flushErrors1();

                // Only this path returns false, which makes parseDoctypeDecl skip the external
                // subset.
                return false;
              }
          }

        return true;
      }

    /**
     * This method parses a markup declaration, as part of the document
     * type declaration
     */
    void parseMarkupDecl()
         throws XMLParseException, SAXException, IOException
      {
        // Reads declarations until the end of input or a consumed ']'. It calls itself for
        // parameter entities and INCLUDE sections, and each call ends where its entity or section
        // ends.
        reader.skipWhiteSpace();

        while ( !reader.isEOF() )
          {
            // Only when externalDTD is 0 are '%name;' references between declarations expanded
            // here, by pushing the entity and parsing its text as further declarations.
            while ( ( externalDTD == 0 ) && reader.tryRead( '%' ) )
              {
                // getEntity(true) looks up a parameter entity. An unknown name returns null, and
                // parsing continues after the reference.
                XMLEntity ent = reader.getEntity( true );

                if ( ent == null )
                  {
                    reader.skipWhiteSpace();
                    continue;
                  }
                // A non-null entResolution overrides the static default XMLParser.extValue. The
                // same choice is made wherever an entity is pushed.
                boolean extReplace = ( entResolution == null )
                  ? XMLParser.extValue
                  : entResolution.booleanValue();

                // When pushEntityRef declines to push the entity, the reference is skipped and no
                // text is inserted.
                if ( !reader.pushEntityRef( ent, extReplace, false ) )
                  {
                    reader.skipWhiteSpace();
                    continue;
                  }

                // An external parameter entity switches to the external reader and raises
                // externalDTD, so its text is parsed like an external subset. An internal one is
                // simply popped with popXMLReader afterwards.
                if ( ent.isExternalEntity() )
                  {
                    reader = reader.getExternalReader();
                    err.setLocator( reader );
                    externalDTD++;
                  }

                parseMarkupDecl();

                if ( ent.isExternalEntity() )
                  {
                    externalDTD--;
                    reader = reader.getInternalReader();
                    err.setLocator( reader );
                  }
                else
                  {
                    reader.popXMLReader();
                  }

                reader.skipWhiteSpace();
              }

            reader.skipWhiteSpace();

            // Each declaration opened through setMarkupDepth is closed by its parser with
            // checkMarkupDepth('>'). The two calls pair up, so an entity boundary cannot fall
            // inside one declaration unnoticed.
            if ( reader.setMarkupDepth( cDECLSTART, 0, cDECLSTART.length ) )
              {
                // Only the keyword after the opener chooses the parser. ELEMENT, ATTLIST, ENTITY,
                // NOTATION and comments are accepted in every subset.
                if ( reader.tryRead( cELEMENT, 0, cELEMENT.length ) )
                  {
                    parseElementDecl();
                  }
                else if ( reader.tryRead( cATTLIST, 0, cATTLIST.length ) )
                  {
                    parseAttlistDecl();
                  }
                else if ( reader.tryRead( cENTITY, 0, cENTITY.length ) )
                  {
                    parseEntityDecl();
                  }
                else if ( reader.tryRead( cNOTATION, 0, cNOTATION.length ) )
                  {
                    parseNotationDecl();
                  }
                else if ( reader.tryRead( cCOMMENTSTART,
                                          2, cCOMMENTSTART.length - 2 ) )
                  {
                    // The comment test starts at index 2 of cCOMMENTSTART because the declaration
                    // opener has already consumed the leading characters.
                    parseComment();
                  }
                // Conditional sections:
                else if ( ( externalDTD > 0 ) && reader.checkMarkupDepth( '[' ) )
                  {
                    // Conditional sections are recognised only while externalDTD is above zero. In
                    // the internal subset, a '[' after the opener therefore matches no branch.
                    reader.skipWhiteSpace();

                    if ( reader.tryRead( cINCLUDE, 0, cINCLUDE.length ) )
                      {
                        reader.skipWhiteSpace();

                        // INCLUDE must be followed by '['; otherwise error 114 is recorded and
                        // parsing continues anyway.
                        if ( !reader.checkMarkupDepth( '[' ) )
                            err.error0( 114, 0 );

                        // The reader's markupDepth is saved before the recursive call and restored
                        // afterwards, so the declarations inside the section do not disturb the
                        // check for the section's own closing. The cast requires the current
                        // reader to be an XMLExternalReader.
                        XMLByteReader mkdepth = ((XMLExternalReader) reader).markupDepth;
                        parseMarkupDecl();
                        ((XMLExternalReader) reader).markupDepth = mkdepth;

                        // The closing is matched from index 1 of cCDATAEND because the recursive
                        // call already consumed one ']' when it stopped. A mismatch records error
                        // 115.
                        if ( !reader.checkMarkupDepth( cCDATAEND, 1, cCDATAEND.length-1 ) )
                            err.error0( 115, 0 );
                      }
                    else if ( reader.tryRead( cIGNORE, 0, cIGNORE.length ) )
                      {
                        // The whole body of an IGNORE section is skipped without parsing, so
                        // declarations inside it never reach the DTD.
                        reader.skipIgnoreSection();
                        reader.skipWhiteSpace();
                      }
                    else
                      {
                        // An unknown keyword records error 101 listing both allowed keywords, and
                        // the section is then skipped as if it were IGNORE.
                        err.error2( 101,
                                    0, "IGNORE", "INCLUDE" );
                        reader.skipIgnoreSection();
                        reader.skipWhiteSpace();
                      }
                  }
              }
            else if ( reader.setMarkupDepth( cPISTART, 0, cPISTART.length ) )
              {
                parsePI();
              }
            else if ( reader.tryRead( ']' ) )
              {
                // A ']' ends the internal subset or an INCLUDE section. It is consumed here, which
                // is what the callers' closing checks rely on.
                break;
              }
            else
              {
                reader.skipWhiteSpace();

                // Trailing whitespace up to the end of input is accepted. Any other unrecognised
                // text records error 192 and flushes.
                if ( reader.isEOF() )
                    break;

                err.error0( 192, 0 );
                err.flushErrors();
              }

            reader.skipWhiteSpace();
          }
      }

    /**
     * This method parses an Element declaration, which is part of the
     * document type declaration
     */
    void parseElementDecl()
         throws XMLParseException, SAXException, IOException
      {
        reader.requireWhiteSpace();

        String tag = reader.scanQName();
        // An existing declaration is reused, such as a placeholder created by an earlier ATTLIST,
        // so its attribute declarations are kept.
        ElementDecl ed = dtd.findElementDecl( tag );

        if ( ed != null )
          {
            // parseAttlistDecl clears flag 65536 on the placeholders it creates and the branch
            // below sets it. A flag found here therefore means an earlier ELEMENT declaration, and
            // error 131 is recorded, passing 1 when the reader's valMode is 2 and 2 otherwise.
            if ( ed.isNodeFlag( 65536 ) )
              {
                err.error1( 131,
                   ( reader.valMode == 2 )
                   ? 1 : 2,
                             tag );
              }
          }

        if ( ed == null )
          {
            ed = dtd.createElementDecl( tag );
            dtd.addElementDecl( ed );
          }
        else
          {
            // A placeholder from ATTLIST gains the flag here, so a third ELEMENT for the same name
            // is reported as a redeclaration.
            ed.setNodeFlag( 65536 );
          }

        // Flag 128 is set on declarations read while externalDTD is above zero. Entities,
        // notations and attribute declarations receive the same flag.
        if ( externalDTD > 0 )
            ed.setNodeFlag( 128 );

        reader.requireWhiteSpace();
        // The content model is parsed into the declaration's own ContentModel object. Its string
        // form is then given to declHandler.
        parseContentModel( ed.xdkGetContentModel() );

        declHandler.elementDecl( tag,
                                 ed.xdkGetContentModel().getStringValue() );

        reader.skipWhiteSpace();

        if ( !reader.checkMarkupDepth( '>' ) )
            err.error1( 100, 0, ">" );
      }

    /**
     * This method parses a Content Model for an Element Declaration
     */
    void parseContentModel( ContentModel contentModel )
         throws XMLParseException, SAXException, IOException
      {
        // Type 1 marks EMPTY and type 2 marks ANY. For a group, the consumed '(' is handed back
        // with push so that ContentModel parses the complete parenthesised group itself.
        if ( reader.tryRead( cEMPTY, 0, cEMPTY.length ) )
            contentModel.type = 1;
        else if ( reader.tryRead( cANY, 0, cANY.length ) )
            contentModel.type = 2;
        else if ( reader.tryRead( '(' ) )
          {
            reader.push( '(' );
            contentModel.parseContentModel( err, reader );
          }
        else
          {
            // Anything else records error 102 with the three accepted starts and flushes
            // immediately.
            err.error3( 102,
                        0, "EMPTY", "ANY", "(" );
            err.flushErrors1();
          }
      }

    /**
     * This method parses an Attribute List Declaration, which is part
     * of the document type declaration
     */
    ElementDecl parseAttlistDecl()
         throws XMLParseException, SAXException, IOException
      {
        ElementDecl ed = null;
        AttrDecl ad = null;
        reader.requireWhiteSpace();

        String tag = reader.scanQName();
        ed = dtd.findElementDecl( tag );

        // An ATTLIST that comes before its ELEMENT creates a placeholder with type byte 2 and flag
        // 65536 cleared. A later ELEMENT declaration then fills it in without a redeclaration
        // error.
        if ( ed == null )
          {
            ed = dtd.createElementDecl( tag,
                                        (byte) 2 );
            ed.resetNodeFlag( 65536 );
            dtd.addElementDecl( ed );

            if ( externalDTD > 0 )
                ed.setNodeFlag( 128 );
          }

        boolean skipWhiteSpace = reader.skipWhiteSpace();

        // Definitions are read until the closing '>'. Each one must be preceded by whitespace, and
        // otherwise error 190 is recorded before the definition is parsed anyway.
        while ( !reader.checkMarkupDepth( '>' ) )
          {
            if ( !skipWhiteSpace )
                err.error0( 190, 0 );

            ad = parseAttrDecl( ed );
            String an = ad.getNodeName();

            int index = ed.getAttrDeclIndex( an );

            // A repeated attribute name keeps the first declaration and sends no attributeDecl
            // event. For example, two "id" definitions on one element record error 135 once, for
            // the second one.
            if ( index != -1 )
              {
                err.error1( 135, 2, an );

                // With a fixed DTD the new declaration replaces the old one.
                if( fixedDTD )
                {
                    ed.removeAttrDeclAt( index );
                    ed.addAttrDecl( ad );
                }
              }
            else
                {
                if ( externalDTD > 0 )
                    ad.setNodeFlag( 128 );

                // attributeDecl receives the presence text taken from AttrDecl.attrDeclPresence,
                // indexed by attpres in the range 0 to 3, as set by parseAttrDecl.
                ed.addAttrDecl( ad );

                //Add to DeclHandler
                declHandler.attributeDecl
                  ( tag,
                    an,
                    ad.getTypeString(),
                    AttrDecl.attrDeclPresence[ad.attpres],
                    ad.getDefaultValue() );
              }

            skipWhiteSpace = reader.skipWhiteSpace();
          }

        // The returned declaration may be a placeholder created above.
        return ed;
      }

    /**
     * This method parses an Attribute List declaration
     */
    AttrDecl parseAttrDecl( ElementDecl ed )
         throws XMLParseException, SAXException, IOException
      {
        AttrDecl ad = null;
        String name = null;
        int attval = 0;

        name = reader.scanQName();
        // The declaration object is created by the element's owner document with node type 14, so
        // it belongs to the same document as the element declaration.
        ad = (AttrDecl) ed.getDocument()
          .createNodeFromType( (short) 14 );

        ad.xdkSetQxName( QxNameHash.create("",name,"",name));

        reader.requireWhiteSpace();

        // Longer keywords are tried before their prefixes, IDREFS before IDREF before ID and
        // NMTOKENS before NMTOKEN. The resulting codes are CDATA 0, ID 1, IDREF 2, IDREFS 3,
        // ENTITY 4, ENTITIES 5, NMTOKEN 6, NMTOKENS 7, NOTATION 8 and enumeration 9.
        if ( reader.tryRead( cCDATA, 0, cCDATA.length ) )
          {
            ad.atttype = 0;
          }
        else if ( reader.tryRead( cIDREFS, 0, cIDREFS.length ) )
          {
            ad.atttype = 3;
          }
        else if ( reader.tryRead( cIDREF, 0, cIDREF.length ) )
          {
            ad.atttype = 2;
          }
        else if ( reader.tryRead( cID, 0, cID.length ) )
          {
            ad.atttype = 1;
          }
        else if ( reader.tryRead( cENTITY, 0, cENTITY.length ) )
          {
            ad.atttype = 4;
          }
        else if ( reader.tryRead( cENTITIES, 0, cENTITIES.length ) )
          {
            ad.atttype = 5;
          }
        else if ( reader.tryRead( cNMTOKENS, 0, cNMTOKENS.length ) )
          {
            ad.atttype = 7;
          }
        else if ( reader.tryRead( cNMTOKEN, 0, cNMTOKEN.length ) )
          {
            ad.atttype = 6;
          }
        else if ( reader.tryRead( cNOTATION, 0, cNOTATION.length ) )
          {
            ad.atttype = 8;
            // NOTATION must be followed by whitespace and then '(' opening the list of notation
            // names.
            reader.requireWhiteSpace();
          }
        else if ( reader.tryRead( '(' ) )
          {
            // For an enumeration, the '(' has already been consumed here, so the value loop starts
            // on the first token.
            ad.atttype = 9;
          }
        else
          {
            // An unrecognised type records error 133, and the attribute is treated as CDATA so
            // that parsing continues.
            err.error0( 133, 0 );
            ad.atttype = 0;
          }

        // Notation (8) and enumeration (9) types carry a list of values.
        if ( ad.atttype == 8 || ad.atttype == 9 )
          {
            Vector ev = new Vector();
            // The Vector is attached to the declaration before it is filled, so the values added
            // below appear on the declaration.
            ad.xdkSetEnumValue( ev );

            if ( ad.atttype == 8 )
              if ( !reader.tryRead( '(' ) )
                  err.error1( 100, 0, "(" );

            // Values separated by '|' are collected until ')'. NOTATION lists read names and
            // enumerations read name tokens, so "( a | b )" yields ["a", "b"]. The end of input
            // stops the loop without an error.
            while ( true )
              {
                if( reader.isEOF() )
                  break;

                reader.skipWhiteSpace();

                String value;

                if ( ad.atttype == 8 )
                    value = reader.scanQName();
                else
                    value = reader.scanNmToken();

                ev.addElement( value );

                reader.skipWhiteSpace();

                if ( reader.tryRead( '|' ) )
                  {
                    continue;
                  }
                else if ( reader.tryRead( ')' ) )
                  {
                    break;
                  }
                else
                  {
                    // Any other character records error 101 with ")" or "|" expected, and flushes.
                    err.error2( 101, 0, ")", "|" );
                    err.flushErrors1();
                  }
              }
          }

        // Whitespace is required between the type and the default declaration.
        reader.requireWhiteSpace();

        // The presence codes are #FIXED 3, which also needs whitespace before its value, #REQUIRED
        // 1 and #IMPLIED 2. Without '#', the code stays 0 and a default literal follows. An
        // unknown keyword after '#' records error 288 and leaves the code at 0, so a literal is
        // then expected.
        if ( reader.tryRead( '#' ) )
          {
            if ( reader.tryRead( cFIXED, 0, cFIXED.length ) )
              {
                attval = 3;
                reader.requireWhiteSpace();
              }
            else if ( reader.tryRead( cREQUIRED, 0, cREQUIRED.length ) )
              {
                attval = 1;
              }
            else if ( reader.tryRead( cIMPLIED, 0, cIMPLIED.length ) )
              {
                attval = 2;
              }
            else
              {
                err.error0( 288, 0 );
              }
          }
        ad.attpres = attval;
        // A fixed (3) or plain default (0) declaration is followed by its value.
        if ( attval == 3 ||
             attval == 0 ) {
            // The default literal is normalized according to the attribute type, so a CDATA
            // default is stored exactly as written.
            ad.xdkSetAttrDeclDefault
          ( normalizeAttrValue( parseAttrValue(), ad, true ) );
        }

        return ad;
      }

    String normalizeAttrValue( String attval, AttrDecl atd,
                               boolean   isDeclaration )
         throws XMLParseException, SAXException, IOException
      {
        //
        // If CData, no need to process further
        //
        if ( atd == null || atd.atttype == 0 )
          {
            // A null declaration or CDATA type returns the value unchanged. Every other type trims
            // leading and trailing spaces and collapses each run of spaces into one. Only the
            // space character is handled, not tabs or newlines.
            return attval;
          }

        int i0, j0, i, j, skips;
        char[] val = attval.toCharArray();
        skips = 0;

        // i0 ends at the first non-space character. For an all-space value it equals the length,
        // which yields "".
        for ( i0 = 0; i0 < val.length && val[i0] == ' '; i0++ );

        // The characters are compacted in place, each one moving left by the number of surplus
        // spaces seen so far. For "  a   b " this gives i0 = 2 and skips = 2, so j = 8 - 2 - 2 = 4
        // covers "a b ".
        for ( j0 = i0+1; j0 < val.length; j0++ )
          {
            if ( skips != 0 ) val[j0-skips] = val[j0];

            if ( val[j0] == ' ' &&
                 val[j0-1] == ' ' ) skips++;
          }

        i = i0;
        j = val.length - i0 - skips;

        // After collapsing, at most one trailing space can remain, and it is dropped. In the
        // example, j becomes 3 and the result is "a b".
        if ( j != 0 && val[i+j-1] == ' ' ) j--;

        return new String( val, i, j );
      }

    /**
     * This method parses an entity declaration, which is part of the
     * document type declaration
     */
    XMLEntity parseEntityDecl()
         throws XMLParseException, SAXException, IOException
      {
        int ndata =0;
        int type = 0; // 1: pub+sys, 2: pub, 3: sys
        int isRedeclare = 0;

        String publicID = null;
        String systemID = null;
        String entityName = null;

        Object o;
        XMLEntity ent = null;

        reader.requireWhiteSpace();
        boolean isParameterEntity = false;

        isParameterEntity = reader.checkParEntity();

        entityName = reader.scanQName();

        // A parameter entity is reported to the handlers with a '%' before its name, following the
        // SAX DeclHandler convention.
        String eid = (isParameterEntity? ( "%" +entityName ) : entityName);

        // A redeclaration records error 116, and the first declaration stays in effect. A new
        // object is still built so that the rest of the declaration is consumed, but it is stored
        // only under a fixed DTD, and isRedeclare suppresses the declHandler events.
        o = dtd.findEntity( entityName, isParameterEntity );
        if ( o != null )
          {
            err.error1( 116, 2, entityName );

            ent = dtd.createEntityDecl( entityName, isParameterEntity );

            isRedeclare = 1; //just redelcared
            // Only a fixed DTD takes the redeclared entity.
            if (fixedDTD)
            {
                dtd.addEntity( ent, isParameterEntity );
                ent.expanderef = this.expanderef;
                if( externalDTD > 0 )
                    ent.setNodeFlag(128);
            }
          }
        else
          {
            ent = dtd.createEntityDecl( entityName, isParameterEntity );
            // Each new entity takes the parser's current expanderef setting.
            ent.expanderef = this.expanderef;
            dtd.addEntity( ent, isParameterEntity );

            if ( externalDTD > 0 )
              {
                ent.setNodeFlag( 128 );
              }
          }
        reader.requireWhiteSpace();

        // PUBLIC sets both the public bit (2) and the system bit (1) of type, while SYSTEM sets
        // only bit 1. Only a non-zero type, meaning an external entity, is tested later.
        if ( reader.tryRead( cPUBLIC, 0, cPUBLIC.length ) )
          {
            reader.requireWhiteSpace();
            publicID = reader.scanPubIdLiteral();
            ent.xdkSetPublicId( publicID );
            type |= 2;

            reader.requireWhiteSpace();
            systemID = reader.scanQuotedString();
            ent.xdkSetSystemId( systemID );
            type |= 1;
          }
        else if ( reader.tryRead( cSYSTEM, 0, cSYSTEM.length ) )
          {
            reader.requireWhiteSpace();
            systemID = reader.scanQuotedString();
            ent.xdkSetSystemId( systemID );
            type |= 1;
          }


        // relSysId keeps the system id as written. That form goes to externalEntityDecl, while a
        // resolved form is stored as the entity URL.
        if ( type != 0 )
          {
            //Set URL
            String relSysId = ent.getSystemId();

            try
              {
                // For example, a base of file:/d/doc.dtd and "e.xml" store file:/d/e.xml. A
                // malformed result leaves the URL unset, and such an entity cannot be opened
                // later.
                URL url = new URL( getBaseURL(), relSysId );
                ent.setURL( url.toString() );
              }
            catch ( MalformedURLException e )
              {
                // here we take a lazy approach; if the URL is malformed, let getURL() be null.
                // also means we can't resolve it.
              }

            boolean skipWhiteSpace = reader.skipWhiteSpace();

            // NDATA makes the entity unparsed. It needs whitespace before it (error 190) and is
            // not allowed on a parameter entity (error 117). Even so, unparsedEntityDecl is sent
            // for both kinds, and it is also sent on a redeclaration.
            if ( reader.tryRead( cNDATA, 0, cNDATA.length ) )
              {
                ndata = 1;

                if ( !skipWhiteSpace )
                  err.error0( 190, 0 );

                if ( isParameterEntity )
                    err.error0( 117, 0 );

                reader.requireWhiteSpace();
                String notationName = reader.scanQName();
                ent.setNotationName( notationName );

                if ( !isParameterEntity )
                  {
                    // NOTATION= Name; Name refers to Notation always.
                    if ( ent.getNotationName() == null )
                        err.error0( 118, 0 );
                  }

                //Report UnParsedEntityDecl for both General and PE
                dtdHandler.unparsedEntityDecl( entityName,
                                               ent.getPublicId(),
                                               ent.getSystemId(),
                                               ent.getNotationName() );
              }
            //Report ExtenalEntityDecl for PE and external General Entity
            else if ( isRedeclare == 0 )
              {
                declHandler.externalEntityDecl(eid,
                                               ent.getPublicId(),
                                               relSysId);
              }

            // A parsed external entity is opened once, only to read its XML declaration, and only
            // when the document is not standalone, the system id is non-empty and external
            // resolution is enabled. Any exception is swallowed, leaving the encoding and version
            // unset.
            if( standalone == false && ndata == 0
                && !systemID.equals("")
                && ( ( entResolution == null )
                     ? XMLParser.extValue
                     : entResolution.booleanValue() ) )
              {
                InputStream is = null;

                // Read the external entity's XML declaration to record its encoding and version.
                try
                  {
                    URL url = new URL( getBaseURL(), ent.getSystemId() );
                    is = reader.openURL( url );

                    // A stream that reports no available bytes is not pushed, so its encoding and
                    // version stay unset.
                    if ( is.available() != 0 )
                      {
                        reader.pushXMLReader
                          ( is, ent.getSystemId(), ent.getPublicId() );

                        ent.setInputEncoding( reader.encoding );
                        ent.setXmlEncoding( reader.xmlDeclEncoding );
                        ent.setXmlVersion( reader.xmlDeclVersion );

                        // The probe reader is popped at once, so the current input position is not
                        // affected.
                        reader.popXMLReader();
                      }
                  }
                catch ( Exception e )
                  {
                  }
              }
          }
        else
          {
            // An internal entity keeps its literal replacement text as its node value and is
            // marked with flag 131072. External entities never receive this flag.
            String entitystring = parseEntityValue();
            ent.setNodeValue( entitystring );
            ent.setNodeFlag( 131072 );

            if ( isRedeclare == 0 )
              {
                declHandler.internalEntityDecl( eid, entitystring );
              }
          }

        reader.skipWhiteSpace();

        // A missing '>' records error 100, and the declaration is still returned.
        if ( !reader.checkMarkupDepth( '>' ) )
            err.error1( 100, 0, ">" );

        return ent;
      }

    String parseEntityValue() throws SAXException, IOException
      {
        String entityValue = "";
        String s1;

        // The first character must be a quote, and the same character ends the value. After error
        // 119 it is still used as the terminator.
        int ichar = reader.read();

        if ( ichar != '"' && ichar != '\'' )
          {
            err.error0( 119, 0 );
            err.flushErrors1();
          }

        while ( true )
          {
            // get the entity string.
            s1 = reader.scanEntityString( ichar );
            // The value is built in segments. scanEntityString returns the text up to the next
            // special character, and the branches below decide what that character was.
            entityValue = entityValue.concat( s1 );

            // check if its EOF, in which case throw an error.
            if ( reader.tryRead( ichar ) )
                return entityValue;
            else if ( reader.tryRead( '%' ) )
              {
                // Parameter references inside a value are expanded only in an external context. In
                // the internal subset a '%' records error 210, and the reference text is not
                // inserted.
                if( externalDTD > 0 )
                    entityValue = entityValue.concat( parseEntityRefValue() );
                else
                    err.error1( 210, 0, "%" );
              }
            else if ( reader.isEOF() )
              {
                // Reaching the end of input before the closing quote records error 193, flushes,
                // and returns whatever was collected.
                err.error0( 193, 0 );
                err.flushErrors1();
                return entityValue;
              }
          }
      }

    String parseEntityRefValue()
    throws XMLParseException, SAXException, IOException
    {
        String entityValue = "";
        // A parameter entity that is not found contributes an empty string, so the surrounding
        // value simply closes up around the reference.
        XMLEntity ent = reader.getEntity( true );

        if ( ent == null )
          {
            return "";
          }

        // An entity with length -1 is returned as its node value without pushing a reader.
        if ( ent.getLength() == -1 )
          {
            return ent.getNodeValue();
          }

        boolean extReplace = ( entResolution == null )
          ? XMLParser.extValue
          : entResolution.booleanValue();

        if ( !reader.pushEntityRef( ent, extReplace, true ) )
          {
            return "";
          }
        // The entity's text is scanned until its end, and nested '%' references are expanded by
        // recursion. The pushed reader is popped only at the end of input, which returns reading
        // to the enclosing value.
        while(true)
        {
            String entstr = reader.scanEntityString( 65535 );
            entityValue = entityValue.concat( entstr );

            if (reader.tryRead('%'))
                entityValue = entityValue.concat(parseEntityRefValue());
            else if (reader.isEOF())
            {
                reader.popXMLReader();
                break;
            }
        }

        return entityValue;
      }

    /**
     * This method parses a notation declaration, which is part of the
     * document type declaration
     */

    void parseNotationDecl()
         throws XMLParseException, SAXException, IOException
      {
        String publicID = null;
        XMLNotation no;

        reader.requireWhiteSpace();

        String name = reader.scanQName();

        Object su = dtd.findNotation( name );

        // A redeclared notation records error 136, passing 1 when this parser's valMode is 2 and 2
        // otherwise. The new object is filled and sent to dtdHandler but not added, so the DTD
        // keeps the first declaration.
        if ( su != null )
          {
            if ( valMode == 2 )
              {
                err.error1( 136, 1, name );
              }
            else
              {
                err.error1( 136, 2, name );
              }
            no = dtd.createNotationDecl( name );
          }
        else
          {
            no = dtd.createNotationDecl( name );
            dtd.addNotation( no );

            if ( externalDTD > 0 )
                no.setNodeFlag( 128 );
          }

        reader.skipWhiteSpace();

        // After PUBLIC the system literal is optional. When '>' follows the public id, no system
        // id is set. Otherwise whitespace must separate the two literals (error 190).
        if ( reader.tryRead( cPUBLIC, 0, cPUBLIC.length ) )
          {
            reader.requireWhiteSpace();
            publicID = reader.scanPubIdLiteral();
            no.setPublicId( publicID );

            boolean skipWhiteSpace = reader.skipWhiteSpace();

            if ( !reader.checkMarkupDepth( '>' ) )
              {
                if ( !skipWhiteSpace )
                  err.error0( 190, 0 );

                String systemID = reader.scanQuotedString();
                no.setSystemId( systemID );
                reader.skipWhiteSpace();

                if ( !reader.checkMarkupDepth( '>' ) )
                    err.error1( 100, 0, ">" );
              }
          }
        else if ( reader.tryRead( cSYSTEM, 0, cSYSTEM.length ) )
          {
            reader.requireWhiteSpace();

            String systemID = reader.scanQuotedString();
            no.setSystemId( systemID );

            reader.skipWhiteSpace();

            if ( !reader.checkMarkupDepth( '>' ) )
                err.error1( 100, 0, ">" );
          }
        else
          {
            // Without PUBLIC or SYSTEM the method records error 101, flushes and returns, so
            // dtdHandler is not told about this notation.
            err.error2( 101, 0, "PUBLIC", "SYSTEM" );
            err.flushErrors1();

            if ( reader.checkMarkupDepth( '>' ) ) {
              err.error1( 100, 0, ">" );
            }
            return;
          }

        // Unlike getBaseURL, a non-null baseURL is used here even inside external readers. A
        // malformed or missing system id leaves it as it was.
        try
          {
            URL url;
            if ( baseURL != null )
              {
                url = new URL( baseURL, no.getSystemId() );
              }
            else
              {
                url = new URL( (new URL(reader.getSystemId())),
                               no.getSystemId() );
              }
            no.setSystemId( url.toString() );
          }
        catch ( MalformedURLException e )
          {
            // here we take a lazy approach; if the URL is malformed, let getURL() be null.
            // also means we can't resolve it.
          }

        // notationDecl receives the resolved system id when resolution succeeded, and the literal
        // id otherwise.
        dtdHandler.notationDecl( name, no.getPublicId(), no.getSystemId() );

      }

    /**
     * This method parses an element and its content, returning the
     * qualified name of the root element.
     */
    String parseElement()
         throws XMLParseException, SAXException, IOException
      {
        // Nesting is handled with the state stack instead of recursion, so document depth does not
        // grow the Java call stack. Each pass of the outer loop starts at a start-tag name just
        // after its '<'. The method returns the root's qualified name once the root closes.
        String tag = "";
        String[] ans = new String[2];

        while ( true )
          {
            // scanQName fills ans with the prefix in slot 0 and the local name in slot 1. These
            // parts become the new state's names.
            tag = reader.scanQName( ans );
            pushState( ans[0], ans[1], tag );

            // Attributes, defaults and namespace resolution are all finished before startElement,
            // so the element's namespace is known when the event is sent.
            parseAttributes();

            cntHandler.startElement( currentState.namespace,
                currentState.localname,
                currentState.qname,
                currentState.attrlist );

            // An empty-element tag ends immediately. When it was the root, stateIndex is back to
            // -1 and the root's name is returned from slot 0 of the stack.
            if ( currentState.empty )
              {
                cntHandler.endElement( currentState.namespace,
                                       currentState.localname,
                                       currentState.qname);

                popState();

                if ( stateIndex == -1 )
                  {
                    return parserStates[ 0 ].qname ;
                  }
              }

            // The content loop runs while any element is open and leaves only when a child start
            // tag's '<' is read.
            while ( stateIndex >= 0 )
            {
                parseText();
                if ( reader.tryRead( '&' ) )
                {
                    // markupDepth counts the general entities pushed inside this element. It rises
                    // when parseContentEntityRef pushes one and falls when such an entity's end of
                    // input is reached.
                    if ( parseContentEntityRef() ) {
                      currentState.markupDepth++;
                    }
                }
                else if ( reader.tryRead( cENDTAGSTART, 0, cENDTAGSTART.length ) )
                {
                    parseEndTag();
                    // An end tag read while an entity pushed inside this element is still open
                    // records error 120.
                    if( currentState.markupDepth != 0 )
                        err.error0( 120, 0 );
                    cntHandler.endElement( currentState.namespace,
                                           currentState.localname,
                                           currentState.qname );
                    popState();
                    if ( stateIndex == -1 )
                        return parserStates[ 0 ].qname ;
                }
                else if ( reader.tryRead( cPISTART, 0, cPISTART.length ) )
                    parsePI();
                else if ( reader.tryRead( cCOMMENTSTART, 0, cCOMMENTSTART.length ) )
                  {
                    parseComment();
                  }
                else if ( reader.tryRead( cCDATASTART, 0, cCDATASTART.length ) )
                {
                    // When charChunks is true, CDATA text may arrive in several characters events.
                    // A chunk of zero length, or any chunk when chunking is off, ends the section.
                    lexHandler.startCDATA();
                  while(true)
                  {
                      char[] cdatabuf = reader.scanCDATA( charLimits,
                                                      charChunks );
                      if ( charLimits[1] != 0 )
                      {
                          reportCharacters(cdatabuf,
                                           charLimits[ 0 ],
                                           charLimits[ 1 ]);
                          if ( charChunks == false )
                            break;
                      }
                      else
                        break;
                  }
                  lexHandler.endCDATA();
                }
                else if ( reader.tryRead( '<' ) )
                  {
                    // A plain '<' starts a child element. The outer loop scans its name and pushes
                    // its state.
                    break;
                  }
                else if ( reader.isEOF() )
                {
                    // The end of input inside content is the end of a pushed entity. Its reader is
                    // popped and markupDepth goes down by one.
                    reader.popXMLReader();
                    currentState.markupDepth--;
                }
            }
          }
      }

    /**
     * This method parses an end tag for an element.
     */
    void parseEndTag() throws XMLParseException, SAXException, IOException
      {
        String PName = "";
        String LName = reader.scanName();

        // A colon splits the end-tag name, so "</a:b>" gives the prefix "a" and the local name
        // "b", while "</b>" keeps the prefix "".
        if ( reader.tryRead( ':' ) )
          {
            PName = LName ;
            LName = reader.scanName();
          }

        // The names are compared with !=, so a match requires the reader to return the same string
        // instances as the start tag. A mismatch records error 121 naming the expected qualified
        // name and flushes.
        if ( PName != currentState.prefix || LName  !=  currentState.localname )
        {
            err.error1( 121, 0, currentState.qname );
            err.flushErrors1();
        }

        reader.skipWhiteSpace();

        // Whitespace is allowed before '>', and a missing '>' records error 123.
        if ( !reader.tryRead( '>' ) )
            err.error0( 123, 0 );
      }

    /**
     * This method checks if the next character is a markup character,
     * and hence, any text event should be ignored
     */
    boolean isMarkup() throws SAXException, IOException
      {
        // Looks ahead without consuming anything. parseText uses it to tell whether whitespace is
        // immediately followed by markup.
        return reader.peek() == '<'
          || reader.peek( cPISTART, 0, cPISTART.length )
          || reader.peek( cCOMMENTSTART, 0, cCOMMENTSTART.length )
          || reader.peek( cCDATASTART, 0, cCDATASTART.length );
      }

    /**
     * This method parses a text for an element.
     */
    void parseText() throws XMLParseException, SAXException, IOException
      {
        // When whitespace is not preserved (preserveWS is not WS_TRUE), leading whitespace is
        // scanned separately. It is ignorable only when markup follows and either preserveWS is
        // WS_FALSE or the element's content type is 4. With WS_UNINIT and no declaration, "\n
        // <child>" is still reported as characters.
        if ( preserveWS != WS_TRUE )
          {
            char[] wsString = reader.scanWhiteSpace( charLimits );

            if ( charLimits[1] != 0 )
              {
                // Whitespace before markup is ignorable when whitespace is not
                // preserved or the element's content type is 4.
                ElementDecl ed = currentState.ed;

                if ( isMarkup() && ( preserveWS == WS_FALSE || ( ed != null && ed.getContentType() == 4 ) ) )
                  {
                    cntHandler.ignorableWhitespace( wsString,
                                                    charLimits[ 0 ], charLimits[ 1 ] );
                  }
                else
                    reportCharacters( wsString, charLimits[ 0 ], charLimits[ 1 ] );
              }
          }
        // scanChars sets embedFlag. Chunks keep being read only while charChunks is true and the
        // flag stays false.
        boolean[] embedFlag = new boolean[1];
        embedFlag[0] = false;

        while(true)
        {
            char[] pcData = reader.scanChars( charLimits, charChunks, embedFlag );

            if ( charLimits[1] != 0 )
              {
                reportCharacters(pcData, charLimits[0], charLimits[1]);

                if( charChunks && !embedFlag[0])
                    continue;
                break;
              }
              else
                  break;
        }
      }

    /*
     * This method parses the attributes of an element.
     **/
    void parseAttributes()
         throws XMLParseException, SAXException, IOException
      {

        boolean skipWhiteSpace;
        // Whitespace before the first attribute is optional here. The checks below enforce
        // whitespace only between attributes.
        skipWhiteSpace = reader.skipWhiteSpace();

        // A tag with no attributes still goes through checkDefaultAttributes and expandNamespace,
        // so declared defaults and the element's namespace apply.
        if ( reader.tryRead( '>' ) )
            {
              checkDefaultAttributes();
              expandNamespace();
              return;
          }

        if ( reader.tryRead( cEMPTYTAGEND, 0, cEMPTYTAGEND.length ) )
          {
            currentState.empty = true;
            checkDefaultAttributes();
            expandNamespace();
            return;
          }

        while ( true )
          {
            parseAttr();

            boolean skipWS = reader.skipWhiteSpace();

            if ( reader.tryRead( '>' ) )
                break; // End of tag.

            if ( reader.tryRead( cEMPTYTAGEND, 0, cEMPTYTAGEND.length ) )
              {
                currentState.empty = true;
                break;
              }

            // When two attributes are not separated by whitespace, error 190 is recorded and the
            // next attribute is parsed anyway.
            if ( !skipWS )
                err.error0( 190, 0 );
          }
        // Defaults and namespace resolution run after every attribute has been read. An xmlns
        // declaration anywhere in the tag therefore applies to the element and to all of its
        // attributes.
        checkDefaultAttributes();
        expandNamespace();
      }

    DocumentBuilder getDocumentBuilder()
      {
        // Returns the first DocumentBuilder among the handlers of an XMLMultiHandler. Any other
        // content handler, including a DocumentBuilder used directly, gives null.
        if( cntHandler instanceof XMLMultiHandler )
        {
            ContentHandler[] cs = ( (XMLMultiHandler)cntHandler ).getContentHandlers();
            int num = ( (XMLMultiHandler)cntHandler ).getNumContentHandlers();
            for(int k=0; k<num; k++ )
            {
                if( cs[k] instanceof DocumentBuilder )
                    return ( DocumentBuilder )cs[k];
            }
        }
        return null;
      }

    /**
     * A reused out-parameter for scanQName in parseAttr. Each call overwrites it, so its parts are
     * copied into locals straight away.
     */
    String[] parseAttrParts = new String[2];

    /**
     * This method parses a single attribute of an element.
     */
    AttrDecl parseAttr()
    throws XMLParseException, SAXException, IOException
    {
        AttrDecl ad = null;
        boolean nsFlag = false;

        // The attribute's declaration is looked up by its full qualified name on the current
        // element's declaration. An undeclared element leaves it null.
        String name = reader.scanQName( parseAttrParts );

        String PName = parseAttrParts[0];
        String LName = parseAttrParts[1];

        //Get AttributeDeclaration in the document. This is for check Validity

        if ( currentState.ed != null )
          {
            ad = (AttrDecl) currentState.ed.findAttrDecl( name );
          }

        // A value is normalized only when its declared type is not CDATA or its presence is #FIXED
        // (3). A #FIXED CDATA value still comes back unchanged from normalizeAttrValue.
        if ( ad != null )
          {
            if ( ad.atttype != 0 || ad.attpres == 3 )
              {
                nsFlag = true;
              }
          }

        //
        // Look for '='.
        //

        reader.skipWhiteSpace();

        // A missing '=' records error 122, but the value is still parsed so that reading
        // continues.
        if ( !reader.tryRead( '=' ) )
            err.error0( 122, 0 );

        reader.skipWhiteSpace();

        //
        // we are gona handle whitespace expansion etc. here,
        // so get the actual value of the attribute instead of the expanded
        // value, and then call the normalize function to get the final value
        //

        String val = parseAttrValue();

        if ( nsFlag )
            val = normalizeAttrValue( val, ad, false);

        // Namespace declarations are registered here, even when the attribute is left out of the
        // list below.
        addNamespaceDef( PName, LName, val );

        // The names are compared with the literal "xmlns" by reference. When
        // namespacePrefixFeature is false, xmlns:p="u" still triggers startPrefixMapping but is
        // not added as an attribute.
        if( namespacePrefixFeature == false && (LName == "xmlns" || PName == "xmlns" ) )
        {
        }
        else
          {
            // Specified attributes are added with true and a type of 0. checkDefaultAttributes
            // later copies the declared types onto them and adds defaults with false.
            currentState.attrlist.addAttr( PName, LName, name, val, true, 0 );

          }
        return ad;
    }

    void addNamespaceDef( String prefix, String name, String value )
      throws SAXException
      {
        // xmlns="u" maps the empty prefix and is stored under the key "xmlns", while xmlns:p="u"
        // maps "p" and is stored under "p". That is why resolveNS("xmlns") finds the default
        // namespace.
        if ( name == "xmlns" || prefix == "xmlns" )
          {
            if ( currentState.nameSpaceTable == null )
                currentState.nameSpaceTable = new Hashtable(20);

            // The URI is interned so that later identity checks, such as the comparison with "" in
            // expandNamespace, work on it.
            String nsattr = value.intern();

            // Each mapped prefix is recorded so that popState can send endPrefixMapping for it
            // when the element closes.
            if( prefix == "xmlns" )
              {
                cntHandler.startPrefixMapping( name, nsattr );
                currentState.prefixes.addElement( name );
              }
            else
              {
                cntHandler.startPrefixMapping( "", nsattr );
                currentState.prefixes.addElement( "" );
              }

            // A second declaration of the same prefix on one element replaces the first in the
            // table, but both are recorded in prefixes.
            currentState.nameSpaceTable.put( name, nsattr );
          }
    }

    //Check for default attribute and add as needed.
    void checkDefaultAttributes() throws XMLParseException, SAXException
      {
        // An element with no declaration, or a declaration without attributes, gets no defaults
        // and keeps the type 0 given to its specified attributes.
        if ( currentState.ed != null )
          {
            NamedNodeMap ads = currentState.ed.getAttrDecls();

            if ( ads != null )
              {
                SAXAttrList al = currentState.attrlist;

                // attrHash is shared with expandNamespace, and each method clears it before use.
                attrHash.clear();

                // First build a hash table of defined attributes.
                for ( int i=0; i<al.count; i++)
                  {
                    // The specified attributes are recorded by qualified name, and each one takes
                    // the type from its declaration when it has one.
                    attrHash.put( al.qname[i], al.qname[i] );
                    AttrDecl a =
                      (AttrDecl) ads.getNamedItem( al.qname[i] );
                    if ( a != null )
                        al.attrType[i] = a.atttype;
                  }

                int an = ads.getLength();

                for ( int i=0; i<an; i++ )
                 {
                  AttrDecl a = (AttrDecl)ads.item( i );

                  String name = a.getNodeName();

                  // Only declared attributes missing from the tag that have a non-null default are
                  // added. A defaulted xmlns declaration also registers its namespace mapping.
                  if ( attrHash.get( name ) == null )
                    {
                      String value = a.getDefaultValue();

                      if ( value != null )
                        {
                          String PName = XMLUtil.getPrefix( name );
                          String LName = XMLUtil.getLocalName( name );
                          addNamespaceDef( PName, LName, value );
                          currentState.attrlist.addAttr
                            ( PName, LName, name, value, false, a.atttype );
                        }
                    }
                 }
              }
          }
      }

    /**
     * This method parses an attribute value.
     */
    String parseAttrValue()
         throws XMLParseException, SAXException, IOException
      {
        String attval = null;
        String s1;
        // The first character must be a quote, and it ends the value. A bad opener records error
        // 125 and flushes.
        int ichar = reader.read();

        if ( ichar != '"' && ichar != '\'' )
          {
            err.error0( 125, 0 );
            err.flushErrors1();
          }

        while ( true )
          {
            if ( attval == null )
              {
                s1 = reader.scanAttrString( ichar );
                attval = s1;
              }
            else
              {
                s1 = reader.scanAttrString( ichar );
                attval = attval.concat( s1 );
              }

            // The matching quote ends the value. A '<' records error 126 and is dropped from the
            // value. '&' references are expanded inline, so with an entity e of "x", the value
            // 1&e;2 becomes "1x2".
            if( reader.tryRead( ichar ) )
                break;
            else if( reader.tryRead( '<') )
                err.error0( 126, 0 );
            else if ( reader.tryRead( '&' ) )
                attval = attval.concat( parseAttrEntityRef() );
            else if ( reader.isEOF() )
              {
                // Reaching the end of input before the closing quote records error 193, flushes,
                // and returns the partial value.
                err.error0( 193, 0 );
                err.flushErrors1();
                break;
              }
          }

        return attval;
    }

    /**
     * This method parses and expands an attribute value
     */
    String parseAttrEntityRef()
    throws XMLParseException, SAXException, IOException
    {
        String entityValue = "";
        // getEntity(false) looks up a general entity. An unknown one contributes an empty string.
        XMLEntity ent = reader.getEntity( false );

        if ( ent == null )
          return "";

        // Entities with a system id are external, and a reference to one in an attribute value
        // records error 127 and contributes nothing.
        if ( ent.getSystemId() != null )
          {
            err.error0( 127, 0 );
            return "";
          }

        // An entity with length -1 is returned as its node value without pushing a reader.
        if ( ent.getLength() == -1 )
            return ent.getNodeValue();

        // The entity is pushed with external replacement off, since external entities were already
        // rejected above.
        if ( !reader.pushEntityRef( ent, false, false ) )
            return "";

        while( true )
          {
            // The text is collected up to the entity's end of input, where the reader is popped. A
            // '<' records error 126, and nested '&' references are expanded by recursion.
            entityValue = entityValue.concat( reader.scanAttrString( 65535 ) );

            if ( reader.isEOF() )
                {
                 reader.popXMLReader();
                    break;
                }
            if ( reader.tryRead( '<' ) )
              {
                err.error0( 126, 0 );
              }
            else if( reader.tryRead('&') )
            {
                entityValue = entityValue.concat( parseAttrEntityRef() );
            }
          }

        return entityValue;
    }

    /**
     * This method parses and expands a content entity reference
     */
    boolean parseContentEntityRef()
         throws XMLParseException, SAXException, IOException
      {
        char[] ch = new char[1];
        // Returns true only when a reader was pushed, which the caller counts in markupDepth. An
        // unknown entity contributes nothing and returns false.
        XMLEntity ent = reader.getEntity( false );

        if ( ent == null )
          {
            return false;
          }

        // An entity with length -1 delivers only its first character, through getChar(0), as a
        // one-character characters event.
        if ( ent.getLength() == -1 )
          {
            ch[0] = ent.getChar( 0 );
            reportCharacters( ch, 0, 1 );
            return false;
          }

        // A reference to an unparsed entity, one that has a notation name, records error 128 and
        // inserts nothing.
        if ( ent.getNotationName() != null )
          {
            err.error0( 128, 0 );
            return false;
          }

        boolean extReplace = ( entResolution == null )
          ? XMLParser.extValue
          : entResolution.booleanValue();

            //remember the version and encoing of current reader;
            String version = reader.xmlDeclVersion;
            // The reader's XML declaration version and encoding are saved and cleared around the
            // push. Any text declaration in the entity therefore cannot replace the document's
            // values.
            String encoding = reader.xmlDeclEncoding;

            //ingore any chage in new reader
            reader.xmlDeclEncoding = null;
            reader.xmlDeclVersion = null;

            boolean ret = reader.pushEntityRef( ent, extReplace, true );

            reader.xmlDeclVersion = version;
            reader.xmlDeclEncoding = encoding;

        return ret;
      }

    void reportCharacters( char[] buffer, int start, int length )
    throws XMLParseException, SAXException, IOException
    {
        // Every characters event from text, whitespace, CDATA and single-character entities goes
        // through here. The method is not final, so a subclass can intercept them.
        cntHandler.characters( buffer, start, length );
    }

    /**
     * This method pushes a new state to the parserState array
     */
    void pushState( String prefix, String name, String qname )
    throws XMLParseException, SAXException, IOException
    {
        // The declaration is looked up by qualified name and is null for an undeclared element.
        ElementDecl ed = dtd.findElementDecl( qname );

            // Slots up to maxIndex already hold ParserState objects and are reset for reuse. Past
            // that, a new state is created.
            stateIndex++;
        if ( stateIndex > maxIndex )
        {
            // A full array doubles. With the default of 16 slots, opening a 17th nested element
            // makes stateIndex 16, and the array grows to 32.
            if ( stateIndex >= stateSize )
            {
                ParserState[] states = parserStates;
                parserStates = new ParserState[ 2 * stateSize ];
                System.arraycopy( states, 0, parserStates, 0, stateSize);
                stateSize *= 2;
            }
            // maxIndex rises together with stateIndex here, because stateIndex only ever grows by
            // one per call.
            currentState = new ParserState( prefix, name,qname, ed );
            parserStates[ stateIndex ] = currentState;
            maxIndex++;
        }
        else
        {
            currentState = parserStates[ stateIndex ];
            currentState.reset( prefix, name, qname, ed );
        }
    }

    /**
     * This method pops the current state from the parserState array
     */
    ParserState popState() throws XMLParseException, SAXException, IOException
    {
        // The popped state stays in the array for reuse, and the returned reference still holds
        // its data until that slot is pushed again.
        ParserState state = currentState;
        String pref;
        int size = currentState.prefixes.size();
        for (int i=0; i<size; i++)
        {
            pref = (String)currentState.prefixes.elementAt(i);
            cntHandler.endPrefixMapping( pref );
        }

        // endPrefixMapping has already been sent for every prefix declared on the element, in
        // declaration order, before the state is dropped.
        stateIndex--;
        if (stateIndex >= 0)
            currentState = parserStates[stateIndex];
        else
            currentState = null;
        return state;
    }

    // Resolves the namespaces of the current element and its attributes,
    // using attrHash to detect duplicate attributes.
    void expandNamespace() throws XMLParseException, SAXException, IOException
    {
        // The element's prefix is resolved through the stack. An unbound prefix records error 129,
        // passing 1.
        attrHash.clear();

        if ( currentState.prefix != "" )
        {
          currentState.namespace = resolveNS(currentState.prefix);
          if ( currentState.namespace == "" )
          {
              err.error1( 129,
                          1,
                          currentState.prefix );
          }
        }
        else
        {
          // An unprefixed element takes the default namespace stored under the "xmlns" key, or ""
          // when none is in scope.
          currentState.namespace =resolveNS("xmlns");
        }

        SAXAttrList attrlist = currentState.attrlist;

        // resolve the namespaces for all the qualified attributes.
        for (int i =0;i< attrlist.count;i++)
        {
            // attrHash detects a repeated qualified name, which records error 124 once for each
            // repeat.
            if ( attrHash.get(attrlist.qname[i]) == null )
            {
              attrHash.put( attrlist.qname[i], attrlist.qname[i] );
            }
            else
            {
                err.error0( 124, 0 );
            }
            if ( attrlist.prefix[i] != "" )
            {
                // The prefix "xmlns" gets the fixed xmlns namespace. Other prefixes resolve
                // through the stack, so for <p:a xmlns:p="u" p:x="1"> the attribute p:x is in "u".
                if ( attrlist.prefix[i] == "xmlns" )
                    attrlist.namespace[i]  = "http://www.w3.org/2000/xmlns/";
                else
                    attrlist.namespace[i] = resolveNS( attrlist.prefix[i] );

              if ( attrlist.namespace[i] == "" )
              {
                  err.error1( 129,
                              1,
                              attrlist.prefix[i] );
              }
            }
            else if ( attrlist.name[i] == "xmlns" )
            {
              // A plain xmlns attribute also gets the xmlns namespace. Other unprefixed attributes
              // keep whatever addAttr gave them, because the default namespace does not apply to
              // attributes.
              attrlist.namespace[i] = "http://www.w3.org/2000/xmlns/";
            }
        }

    }

    // this method resolves a namespace to its URI
    String  resolveNS( String tag )
    {
        String ns = null;
        int i = stateIndex;

        // The "xml" prefix is bound to its fixed namespace without searching. This check relies on
        // the tag being interned.
        if( tag == "xml" )
          {
            return "http://www.w3.org/XML/1998/namespace";
          }

        // The search starts with the current element, so declarations on the same tag apply to it.
        // It then walks outward, and the innermost binding wins.
        for ( ; i >= 0; i-- )
          {
            ParserState j = (ParserState) parserStates[i];

            if ( j.nameSpaceTable != null )
                ns = (String)j.nameSpaceTable.get( tag );

            if ( ns != null )
                return ns;
          }
        // "" means the prefix is unbound, and the callers turn that into error 129.
        return "";
      }

    /**
     * Hook for name checks after the document is parsed; does nothing here.
     */
    void checkNames( XMLError err )
         throws XMLParseException
      {
      }

    /**
     * This method returns the current value of the specified
     * Feature flag.  Supports the features namespaces,
     * namespace-prefixes, string-interning, validation,
     * external-general-entities, external-parameter-entities
     * and use-locator2.
     *
     * @param feature The name of the Feature flag as a fully qualified URI.
     *
     * @return The boolean state of the specified Feature.
     *
     * @throws SAXNotRecognizedException When the parser does not recognize
     *         the specified Feature.
     */
    public boolean getFeature( String feature)
         throws SAXNotRecognizedException, SAXNotSupportedException
      {
        // The name is interned so it can be compared by identity with the feature URI literals.
        String feature0 = feature.intern();

        if ( feature0 == "http://xml.org/sax/features/namespaces" )
          {
            return namespaceFeature;
          }
        if( feature0 == "http://xml.org/sax/features/namespace-prefixes" )
          {
            return namespacePrefixFeature;
          }
        if( feature0 == "http://xml.org/sax/features/string-interning" )
          {
            return stringInternFeature;
          }
        if( feature0 == "http://xml.org/sax/features/validation" )
          {
            return valMode != 0;
          }
        // External general entities, external parameter entities and use-locator2 are always
        // reported as true. setFeature refuses to turn them off.
        if( feature0 == "http://xml.org/sax/features/external-general-entities" )
          {
             return true;
          }
        if( feature0 == "http://xml.org/sax/features/external-parameter-entities" )
          {
             return true;
          }
        if( feature0 == "http://xml.org/sax/features/use-locator2" )
          {
            return true;
          }
        // An unknown feature throws SAXNotRecognizedException, using message 500 with the feature
        // name.
        throw new SAXNotRecognizedException
          (err.getMessage1( 500, feature0 ) );
      }

    /**
     * This method sets the current value of the specified
     * Feature flag.  Supports the features namespaces,
     * namespace-prefixes, string-interning, validation,
     * external-general-entities, external-parameter-entities
     * and use-locator2.
     *
     * @param feature the name of the Feature flag as a fully qualified URI.
     *
     * @param state the boolean state of the specified Feature.
     *
     * @throws SAXNotRecognizedException when the parser does not recognize
     *         the specified Feature.
     *
     * @throws SAXNotSupportedException when the parser recognizes but does
     *         not support the change to the specified Feature flag.
     */
    public void setFeature( String feature, boolean state)
         throws SAXNotRecognizedException, SAXNotSupportedException
      {
        String feature0 = feature.intern();

        // These four features are only toggled here. A change during a parse throws
        // SAXNotSupportedException with message 501. Setting validation passes that check but
        // changes no field in this method.
        if ( ( feature0 == "http://xml.org/sax/features/namespaces" )
             || ( feature0 == "http://xml.org/sax/features/namespace-prefixes" )
             || ( feature0 == "http://xml.org/sax/features/string-interning" )
             || ( feature0 == "http://xml.org/sax/features/validation" ) )
          {
            if ( parsing )
                throw new SAXNotSupportedException
                   (err.getMessage1( 501, feature0 ) );

            if( feature0 == "http://xml.org/sax/features/namespaces" )
              {
                namespaceFeature = state;
              }
            else if( feature0 == "http://xml.org/sax/features/namespace-prefixes" )
              {
                namespacePrefixFeature = state;
              }
            else if( feature0 == "http://xml.org/sax/features/string-interning" )
              {
                stringInternFeature = state;
              }
          }
        else if( feature0 == "http://xml.org/sax/features/external-general-entities" )
          {
            // Setting this feature to true is accepted and does nothing, since it is always on.
            if ( state == false )
              {
                throw new SAXNotSupportedException
                   ( err.getMessage1
                       ( 501, feature0 ) );
              }
          }
        else if( feature0 == "http://xml.org/sax/features/external-parameter-entities" )
          {
            if ( state == false )
              {
                throw new SAXNotSupportedException
                   ( err.getMessage1
                       ( 501, feature0 ) );
              }
          }
        else if( feature0 == "http://xml.org/sax/features/use-locator2" )
          {
            if ( state == false )
              {
                throw new SAXNotSupportedException
                   ( err.getMessage1
                       ( 501, feature0 ) );
              }
          }
        else
          {
            // Any other feature name throws SAXNotRecognizedException with message 500.
            throw new SAXNotRecognizedException
              ( err.getMessage1( 500, feature0 ) );
          }
      }

    //*************** Public variables *********************************

    boolean namespaceFeature = false;
    /**
     * Defaults to true, so xmlns attributes appear in the attribute list unless this is turned
     * off.
     */
    boolean namespacePrefixFeature = true;
    boolean stringInternFeature = true;

    /**
     * True only between parseProlog and the end of parseMisc inside parseDocument. setFeature
     * reads it.
     */
    boolean parsing;

    /**
     * pushExternalDTD calls this without a null check.
     */
    EntityResolver entResolver;
    DTDHandler dtdHandler;
    /**
     * Receives DTD boundaries, comments, CDATA boundaries and the "[dtd]" entity events.
     */
    LexicalHandler lexHandler;
    DeclHandler declHandler;
    /**
     * Receives document, element, prefix-mapping, character and processing-instruction events.
     */
    ContentHandler cntHandler;
    /**
     * Collects errors; the second argument of its error calls is passed through unchanged.
     */
    XMLError err;
    /**
     * The current input. It is swapped for external or internal readers while subsets and entities
     * are read, with err's locator updated to match.
     */
    XMLReader reader;
    /**
     * Used as the base for relative system ids only while the top-level reader is active, except
     * in parseNotationDecl, which uses it whenever it is set.
     */
    URL baseURL;

    /**
     * Holds every element, attribute, entity and notation declaration read so far.
     */
    DTD dtd;
    /**
     * Above zero while an external subset or an external parameter entity is being read.
     */
    int externalDTD;
    boolean doctypePresent = false;
    /**
     * When true, the DTD survives init and reset, the document's DOCTYPE ids and external subset
     * are ignored, and redeclared attributes and entities replace the earlier ones.
     */
    boolean   fixedDTD;

    /**
     * When true, the external subset is not loaded, external entities are not probed, and the
     * DOCTYPE system id is not resolved against the base URL.
     */
    boolean standalone = false;
    /**
     * Copied onto each entity as it is declared.
     */
    boolean expanderef = true;
    /**
     * When true, text and CDATA may be delivered in several characters events instead of one.
     */
    boolean charChunks = false;

    // For current parsed content node.
    ParserState currentState;
    // For whole parsed document.
    ParserState[] parserStates;
    /**
     * stateIndex is the slot of the current element, -1 when none is open. maxIndex is the highest
     * slot holding an allocated ParserState.
     */
    int stateIndex, maxIndex;
    /**
     * The current capacity of parserStates, doubled by pushState whenever it fills.
     */
    int stateSize = 16;

    // entity resolution flag for DTD rules
    Boolean entResolution = null;

    //***************** Private variables ******************************

    // for storage of some return values:
    int charLimits[] = new int[2];
    /**
     * A non-zero value makes the validation feature read true. A value of 2 changes the argument
     * passed with error 136 for redeclared notations.
     */
    int valMode = 0;


    /**
     * WS_TRUE reports all whitespace as characters. The other values make parseText check whether
     * leading whitespace is ignorable.
     */
    static final int WS_UNINIT  = -1;
    static final int WS_TRUE  = 0;
    static final int WS_FALSE = 1;

    /**
     * WS_UNINIT still checks leading whitespace, but treats it as ignorable only inside elements
     * whose declared content type is 4.
     */
    int preserveWS = WS_UNINIT;

    // temp var reused over invocations of parseAttributes:
    HashMap attrHash; // contains map between attr name and name
  }
