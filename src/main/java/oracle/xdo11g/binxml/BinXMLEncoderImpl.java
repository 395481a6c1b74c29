/*
 * Turns SAX events into a binary XML opcode stream, writing opcodes and operands through an inner
 * page writer that fills the stream's write buffer. Text is gathered in a 4096-char buffer and
 * written before the next structural event, and a bare start tag is parked in a pending buffer so
 * that an element holding only text can become one simple-node opcode. Open elements live on a
 * stack of pooled records that detect runs of like siblings and, in schema mode, track child
 * numbers; the section state holds namespace ids and prefix mappings. Calls must follow SAX order,
 * since startDocument creates the section state later events use.
 */
package oracle.xdo11g.binxml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLLocator;
import oracle.xdo11g.scalable.BinaryStream;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.XMLUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2;

/**
 * Serves as its own content, error, DTD, declaration and lexical handler, so every handler getter
 * returns this object except getContentHandler in schema mode. All callbacks share the element
 * stack, text buffer, pending start tag and section state held in fields, so one instance encodes
 * one event stream and its events must arrive in document order.
 */
class BinXMLEncoderImpl
    implements BinXMLEncoder, ContentHandler, ErrorHandler, DTDHandler, DeclHandler, LexicalHandler, BinXMLConstants
{

    /**
     * Maps numeric keys to flags and ignores unknown keys. Key 1 sets schemaAware and, when true,
     * forces inlineTokenDefs on; setting it back to false leaves inlineTokenDefs as it was. These
     * flags are read when getContentHandler builds the validator and when startDocument writes the
     * section header, so they take effect only if set before those calls.
     */
    public void setProperty(int name, boolean value)
        throws BinXMLException
    {
        switch(name)
        {
        case 1: // '\001'
            schemaAware = value;
            if(schemaAware)
                inlineTokenDefs = true;
            break;

        case 2: // '\002'
            saveSchemaValidationInfo = value;
            break;

        case 3: // '\003'
            implicitSchemaReg = value;
            break;

        case 4: // '\004'
            // With schemaAware on, key 4 is ignored and inline token definitions stay on; only a
            // non-schema encoder can turn them off, which makes the section state collect
            // namespace ids (see addNamespaceId).
            if(schemaAware)
                inlineTokenDefs = true;
            else
                inlineTokenDefs = value;
            break;

        case 5: // '\005'
            midTierOpt = value;
            break;

        case 6: // '\006'
            xdbMode = value;
            break;

        default:
            break;
        }
    }

    /**
     * Only stores the URI; getContentHandler reads it when it builds the validator, so it must be
     * called before that to have any effect.
     */
    public void setSchema(String uri)
        throws BinXMLException
    {
        schemaURL = uri;
    }

    /**
     * Passes straight to the page writer; turning chunk mode on allocates the chunk buffers at
     * once from the current chunk size.
     */
    public void setChunkMode(boolean true_or_false)
    {
        writer.setChunkMode(true_or_false);
    }

    /**
     * The writer ignores sizes under 4096. Because the chunk buffers are allocated when chunk mode
     * is switched on, this must be called first for the new size to apply to them.
     */
    public void setChunkBufSize(int buffer_size)
    {
        writer.setChunkBufSize(buffer_size);
    }

    /**
     * In schema mode, or when validation info is to be saved, returns a new XSDValidator that
     * forwards checked events to this encoder, so the caller must feed events to the returned
     * handler rather than to the encoder; otherwise returns this. Each call builds a fresh
     * validator and resolver. XSDException and SAXException are rethrown as BinXMLException
     * carrying only the message.
     */
    public ContentHandler getContentHandler()
        throws BinXMLException
    {
        if(schemaAware || saveSchemaValidationInfo)
            try
            {
                validator = new XSDValidator();
                validator.addContentHandler(this);
                schemaResolver = new BinXMLSchemaResolver(vocabManager);
                schemaResolver.setXMLError(err);
                validator.setProperty("SCHEMA_RESOLVER", schemaResolver);
                // Clears messages left from an earlier document, because validate() fails as soon
                // as the error object holds any message.
                validatorErr.reset();
                validator.setError(validatorErr);
                BinXMLSchema binSchema;
                if(schemaURL != null)
                {
                    // A database-backed metadata provider resolves the schema by the URI string as
                    // given; any other provider first turns it into a URL through the resolver.
                    if(vocabManager.getMetadataProvider() instanceof DBBinXMLMetadataProviderImpl)
                    {
                        binSchema = schemaResolver.getSchema(schemaURL);
                    }else
                    {
                        URL url = schemaResolver.createURL(schemaURL);
                        binSchema = schemaResolver.getSchema(url);
                    }
                    validator.setXMLSchema(binSchema.getXMLSchema());
                    // The schema keeps this validator so the schemaLocation handling in
                    // startElement can attach it to the location tag it pushes.
                    binSchema.setValidator(validator);
                }
                return validator;
            }
            catch(XSDException ex)
            {
                throw new BinXMLException(ex.getMessage());
            }
            catch(SAXException ex)
            {
                throw new BinXMLException(ex.getMessage());
            }
        else
            return this;
    }

    public ErrorHandler getErrorHandler()
        throws BinXMLException
    {
        return this;
    }

    public DTDHandler getDTDHandler()
        throws BinXMLException
    {
        return this;
    }

    public DeclHandler getDeclHandler()
        throws BinXMLException
    {
        return this;
    }

    public LexicalHandler getLexicalHandler()
        throws BinXMLException
    {
        return this;
    }

    public InfosetWriter createInfosetWriter()
        throws BinXMLException
    {
        return new BinXMLInfosetWriter(this);
    }

    XSDValidator getValidator()
    {
        return validator;
    }

    /**
     * Raises the first error the validator has recorded as a BinXMLException. It runs at the start
     * of startElement, endElement, chars and startCDATA, so a recorded validation error stops
     * encoding at the next such event.
     */
    private void validate()
        throws BinXMLException
    {
        if(validatorErr.getNumMessages() > 0)
        {
            int errcode = validatorErr.getFirstError();
            throw new BinXMLException(validatorErr.getMessage(errcode));
        } else
        {
            return;
        }
    }

    /**
     * Casts the stream to BinXMLStreamImpl and its processor to BinXMLProcessorImpl, so other
     * implementations fail with ClassCastException here. The page writer is bound to the stream's
     * write buffer, and the token and vocabulary managers are taken from the processor.
     */
    BinXMLEncoderImpl(BinXMLStream binStream)
    {
        schemaAware = false;
        implicitSchemaReg = false;
        saveSchemaValidationInfo = false;
        inlineTokenDefs = true;
        midTierOpt = false;
        charBuffer = new char[4096];
        charLen = 0;
        elementStack = new Stack();
        freeElems = new Stack();
        this.binStream = (BinXMLStreamImpl)binStream;
        page = this.binStream.getWriteBuffer();
        writer = new BinXMLPageWriter(page, this.binStream);
        binXMLProcessor = (BinXMLProcessorImpl)this.binStream.getBinXMLProcessor();
        tokenManager = binXMLProcessor.getTokenManager();
        vocabManager = binXMLProcessor.getVocabularyManager();
        initSpaceTable();
        // In debug mode every opcode and operand is traced to encoder.log in the working
        // directory; an IOException while opening it is ignored.
        if(binXMLProcessor.getDebugMode())
        {
            File debugLogFile = new File("encoder.log");
            try
            {
                debugWriter = new PrintWriter(new FileWriter(debugLogFile));
            }
            catch(IOException ex) { }
        }
    }

    /**
     * Kept for startDocument, which reads the XML version from a Locator2 and the declared
     * encoding and standalone value from an XMLLocator.
     */
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    /**
     * Creates the section state, writes the section header and then the document opcode 158, a
     * one-byte encoding length, a two-byte flag word and the encoding name, all on the definition
     * side. Without a known XML version the flag stays 0 and no encoding bytes are written, even
     * if an encoding is set.
     */
    public void startDocument()
        throws SAXException
    {
        try
        {
            secState = new BinXMLSectionState(binStream);
            secState.encodeSectionHeader();
            if(locator != null && (locator instanceof Locator2))
            {
                xmlVersion = ((Locator2)locator).getXMLVersion();
                if(locator instanceof XMLLocator)
                {
                    // Values passed through setEncoding and setStandalone win; the locator fills
                    // them only while still null. The section header has already been written from
                    // the setter values, so locator values here affect only the flag word below.
                    if(encoding == null)
                        encoding = ((XMLLocator)locator).getDeclEncoding();
                    if(standalone == null)
                        standalone = ((XMLLocator)locator).getStandalone();
                }
            }
            short flag = 0;
            int enc_size = 0;
            byte encoding_buffer[] = null;
            if(xmlVersion != null)
            {
                flag |= 2;
                // Flag bits combine; for example a version, standalone yes and an encoding give 2
                // | 0x11 | 4 = 0x17.
                if(standalone != null && standalone.equalsIgnoreCase("yes"))
                    flag |= 0x11;
                if(xmlVersion == "1.1")
                    flag |= 0x1108;
                if(encoding != null)
                {
                    flag |= 4;
                    encoding_buffer = encoding.getBytes("UTF-8");
                    enc_size = encoding_buffer.length;
                }
            }
            writer.writeOpcode((short)158, true);
            // The length goes out as one byte, so only its low eight bits are kept.
            writer.writeByte((byte)enc_size, true);
            // In chunk mode this count is the number of leading definition-side bytes written
            // before the first chunk header; its default of 7 equals the three section header
            // bytes plus these four fixed document bytes when no docId or GUID is written.
            if(enc_size > 0)
                writer.doc_plus_strtsec_size += enc_size;
            writer.writeShort(flag, true);
            if(enc_size != 0)
                writer.writeByteArray(encoding_buffer, true);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * Writes the section end through the section state, which also flushes the page writer to the
     * stream; startDocument must have run, since it creates secState.
     */
    public void endDocument()
        throws SAXException
    {
        try
        {
            secState.encodeSectionEnd();
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * Writes an element's start in one of three forms: a short repeat opcode inside a run of like
     * siblings, a start by child number when a schema property gives one, or a start by name
     * token. Namespace and prefix definitions needed by the name are written first, and ordinary
     * attributes follow the start. A start with no attributes, flags or namespace output is only
     * parked in the pending buffer and written later by its flush.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
        throws SAXException
    {
        // Buffered text belongs before this element, so it is written first; in xdbMode text made
        // only of whitespace is dropped instead.
        if(charLen > 0)
        {
            if(!xdbMode || !BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen))
                chars(charBuffer, 0, charLen);
            charLen = 0;
        }
        try
        {
            validate();
            // The last two element events are kept for isValidLocation4WS.
            prev_event = curr_event;
            curr_event = 1;
            int attrCount = attributes.getLength();
            boolean sameAsPrev = false;
            BinXMLElement prevElem = null;
            // A parked start tag now has a child element, so it can no longer become a single
            // simple node and is written out in full.
            if(buffer != null && buffer.state != 1)
                buffer.flush();
            // Records come from the pool that endElement refills, so a reused record has already
            // been reset.
            if(freeElems.empty())
                currentElem = new BinXMLElement();
            else
                currentElem = (BinXMLElement)freeElems.pop();
            if(schemaAware)
                currentElem.binSchema = schemaResolver.getCurrentSchema();
            depth++;
            // 7 is the id used throughout this class for names with no namespace URI.
            long namespaceId = 7L;
            if(depth > 1)
                prevElem = (BinXMLElement)elementStack.peek();
            else
            if(schemaAware)
                writeSchemaScopeStart(currentElem.binSchema);
            elementStack.push(currentElem);
            boolean elementNamespaceFound = true;
            boolean xmlnsFound = false;
            boolean reqPfxNoNS = false;
            boolean wroteNs = false;
            long reqPfxNamespaceId = 0L;
            if(namespaceURI.length() > 0)
            {
                // Checked before the id is fetched, so it tells whether the token manager already
                // knew this URI.
                if(tokenManager.namespaceURITokens.get(namespaceURI) == null)
                    elementNamespaceFound = false;
                namespaceId = tokenManager.getNamespaceTokenId(namespaceURI);
                // With inline definitions off, addNamespaceId returns true only for an id new to
                // the section, so the definition is written once; with them on it returns false
                // and the inline paths below write it.
                if(secState.addNamespaceId(new Long(namespaceId)))
                    encodeNamespace(namespaceId, namespaceURI);
            }
            if(schemaAware)
            {
                // A null property, a wildcard property or a missing child number marks the element
                // as any, which forces the name-token form below.
                currentElem.prop = currentElem.binSchema.getCurrentProperty();
                if(currentElem.prop == null)
                {
                    currentElem.any = true;
                } else
                {
                    if(prevElem == null)
                    {
                        // The root has no parent property, so it gets no child number.
                        currentElem.kidNum = -1;
                    } else
                    {
                        BinXMLProperty prevElemProp = prevElem.prop;
                        if(prevElemProp != null)
                            currentElem.kidNum = currentElem.prop.getKidNum(prevElemProp);
                        else
                            currentElem.kidNum = -1;
                    }
                    if(currentElem.prop.isAnyElement() || currentElem.kidNum == -1)
                        currentElem.any = true;
                }
            }
            // Outside schema mode the name token is looked up or created; a new token's definition
            // is written when a metadata provider exists or definitions are inline.
            if(!schemaAware)
            {
                BinXMLQNameToken elementToken = tokenManager.getElementToken(localName, namespaceId, namespaceURI);
                if(elementToken == null)
                {
                    elementToken = tokenManager.putElement(localName, namespaceId);
                    if(tokenManager.metaProvider != null || inlineTokenDefs)
                        encodeToken(elementToken, false);
                }
                currentElem.qnameId = elementToken.getTokenId();
            }
            short pfxid = 0;
            boolean addType = false;
            int schTypeId = 0;
            // The first pass handles only schema locations, xsi:type and namespace declarations,
            // because they change the schema, type or prefixes the start opcode depends on;
            // ordinary attributes are written in the second pass after the start.
            for(int i = 0; i < attrCount; i++)
            {
                String tempLocal = attributes.getLocalName(i);
                String tempUri = attributes.getURI(i);
                String value = attributes.getValue(i);
                String tempPrefix = XMLUtil.getPrefix(attributes.getQName(i));
                if(schemaAware && tempUri.equals("http://www.w3.org/2001/XMLSchema-instance") && (tempLocal.equals("schemaLocation") || tempLocal.equals("noNamespaceSchemaLocation")))
                {
                    boolean hasSchemaLocation = false;
                    if(tempLocal.equals("schemaLocation"))
                        hasSchemaLocation = true;
                    try
                    {
                        // The resolver returns the schema the location names; on null its current
                        // schema is used instead, and a schema different from the element's opens
                        // a new scope.
                        BinXMLSchema schema = schemaResolver.getCurrentSchema(value, hasSchemaLocation, this);
                        if(schema != null)
                        {
                            if(schema != currentElem.binSchema)
                                writeSchemaScopeStart(schema);
                            currentElem.binSchema = schema;
                        } else
                        {
                            currentElem.binSchema = schemaResolver.getCurrentSchema();
                        }
                        // The tag records name and depth so that endElement's popSchLocTag, given
                        // the same name and depth, can hand back another validator when this
                        // element closes.
                        BinXMLSchLocTag schLocTag = new BinXMLSchLocTag(namespaceURI, localName, qName, depth);
                        schLocTag.setValidator(currentElem.binSchema.getValidator());
                        schemaResolver.pushSchLocTag(schLocTag);
                    }
                    catch(XSDException ex)
                    {
                        throw new BinXMLException(ex.getMessage());
                    }
                } else
                if(schemaAware && currentElem.binSchema != null && tempUri.equals("http://www.w3.org/2001/XMLSchema-instance") && tempLocal.equals("type"))
                {
                    // The element's own property id is saved before prop is replaced by the type
                    // property, so the start opcode can still name the element while schTypeId
                    // carries the xsi:type.
                    if(currentElem.prop != null)
                        currentElem.propId = currentElem.prop.getPropId();
                    addType = true;
                    currentElem.prop = currentElem.binSchema.getCurrentTypeProperty();
                    schTypeId = currentElem.prop.getTypeId();
                } else
                if(tempPrefix.equals("xmlns") || tempPrefix.length() == 0 && tempLocal.equals("xmlns"))
                {
                    // A prefix longer than 255 characters is rejected with message 35003.
                    if(tempLocal.length() > 255)
                        throw new BinXMLException(err.getMessage0(35003));
                    long attrNamespaceId = tokenManager.getNamespaceTokenId(value);
                    // xmlnsFound notes that the element's own namespace is declared on this
                    // element, so the fallback definition after the loop is not needed.
                    if(attrNamespaceId == namespaceId)
                        xmlnsFound = true;
                    secState.addNamespaceId(new Long(attrNamespaceId));
                    if(tempPrefix.length() > 0)
                    {
                        String qNamePrefix = XMLUtil.getPrefix(qName);
                        if(tempLocal.equals(qNamePrefix) && !value.equals(namespaceURI))
                            elementNamespaceFound = true;
                        // Each declaration adds a prefix mapping and writes its definition; a
                        // default declaration maps the empty prefix and sets reqPfxNoNS.
                        pfxid = secState.insertPrefix(tempLocal, value);
                    } else
                    {
                        reqPfxNoNS = true;
                        pfxid = secState.insertPrefix("", value);
                    }
                    // In inline mode each declaration also writes its namespace definition here.
                    if(inlineTokenDefs)
                        encodeNamespace(attrNamespaceId, value);
                }
            }

            // When the element's namespace was new to the token manager and not declared on this
            // element, an inline encoder writes the namespace and a prefix mapping for it itself;
            // reqPfxNamespaceId becomes -1 when a default declaration on this element already
            // mapped the empty prefix, which skips the prefix opcode below.
            if(!xmlnsFound && !elementNamespaceFound && inlineTokenDefs)
            {
                wroteNs = true;
                encodeNamespace(namespaceId, namespaceURI);
                String elemPrefix = XMLUtil.getPrefix(qName);
                if(elemPrefix.length() > 0)
                    reqPfxNamespaceId = secState.insertPrefix(elemPrefix, namespaceURI);
                else
                if(reqPfxNoNS)
                    reqPfxNamespaceId = -1L;
                else
                    reqPfxNamespaceId = secState.insertPrefix("", namespaceURI);
            }
            // check if this is a sequential property
            if((currentElem.prop != null) && (currentElem.prop.isSequential()))
            {
                // For a sequential property children are placed by child number, and maxKidNum
                // bounds how far ahead a child may skip.
                currentElem.schemaSeqMode = true;
                currentElem.maxKidNum = currentElem.prop.getMaxKidNum();
            }
            // The name-token form is used outside schema mode, for the root, for any elements and
            // for substitution group members; other schema elements get their name from the
            // property.
            if(!schemaAware || currentElem.prop == null || depth == 1 || currentElem.any || currentElem.prop.isSubstitutionGroupMember())
            {
                if(currentElem.prop == null || !currentElem.prop.isElement() && currentElem.propId <= 0)
                {
                    BinXMLQNameToken elementToken = tokenManager.getElementToken(localName, namespaceId, namespaceURI);
                    if(elementToken == null)
                    {
                        elementToken = tokenManager.putElement(localName, namespaceId);
                        if(tokenManager.metaProvider != null || inlineTokenDefs)
                            encodeToken(elementToken, false);
                    }
                    currentElem.qnameId = elementToken.getTokenId();
                } else
                {
                    // With xsi:type the saved element property id is used, since prop now holds
                    // the type property.
                    int sign_ext_qnameid = addType ? currentElem.propId : currentElem.prop.getPropId();
                    // (long)0xffffffff is -1L, so the mask keeps the sign-extended value: property
                    // id 5 gives qnameId -5, which later passes the 65535 test and is written as
                    // the short 0xFFFB.
                    currentElem.qnameId = -sign_ext_qnameid & (long)0xffffffff;
                }
            }
            boolean pfxid_used = false;
            short elemPfxId = 0;
            // With def false, getPfxId returns an id only when the mappings it walks for this
            // namespace are marked dup and one has this prefix, so a prefix id is written only
            // when the namespace is bound to more than one prefix.
            if(namespaceURI.length() > 0)
            {
                String prefix = XMLUtil.getPrefix(qName);
                elemPfxId = secState.getPfxId(prefix, namespaceId, false);
                if(elemPfxId >= 0)
                    pfxid_used = true;
            }
            // Start flag bits: 8 for a written prefix id, 2 for xsi:type, 1 for a sequential
            // property.
            byte flag = 0;
            if(pfxid_used)
                flag |= 8;
            if(addType)
                flag |= 2;
            if(currentElem.schemaSeqMode)
                flag |= 1;
            boolean writeELMST = false;
            // Run detection against the parent: the first child only clears firstChild and resets
            // the parent's kidNum; a later child equal to the previous one (same schema QName, or
            // with no property the same name id, flag, prefix and type) joins a run, where 215 is
            // written once on entry and 216 when a different sibling ends it.
            if(prevElem != null)
                if(prevElem.firstChild)
                {
                    prevElem.firstChild = false;
                    prevElem.kidNum = 0;
                } else
                if(!currentElem.any && currentElem.prop != null && prevElem.prevChildProp != null && currentElem.prop.getQName().equals(prevElem.prevChildProp.getQName()) || currentElem.prop == null && currentElem.qnameId == prevElem.prevChildQnameId && flag == prevElem.prevChildFlag && (!pfxid_used || elemPfxId == prevElem.prevChildPfxId) && schTypeId == prevElem.prevChildTypeId)
                {
                    sameAsPrev = true;
                    if(!prevElem.arrayMode)
                    {
                        writer.writeOpcode((short)215, false);
                        prevElem.arrayMode = true;
                    }
                } else
                if(prevElem.arrayMode)
                {
                    writer.writeOpcode((short)216, false);
                    prevElem.arrayMode = false;
                }
            // Outside a run the parent remembers this child for comparison; during a run these
            // stay as the first member's values.
            if(prevElem != null && !prevElem.arrayMode)
            {
                prevElem.prevChildQnameId = currentElem.qnameId;
                prevElem.prevChildProp = currentElem.prop;
                prevElem.prevChildFlag = flag;
                prevElem.prevChildPfxId = elemPfxId;
                prevElem.prevChildTypeId = schTypeId;
            }
            // A bare start is parked instead of written; buffer.arrayMode takes sameAsPrev so the
            // flush can still write the repeat form. Nothing else is written for this element
            // until the next event.
            if(!wroteNs && attrCount == 0 && flag == 0)
            {
                buffer.reset(currentElem.qnameId, pfxid_used, sameAsPrev, elemPfxId, flag, addType, schTypeId);
                return;
            }
            // Inside a run only the short repeat opcode is written: 214 when this element is
            // sequential, else 213.
            if(sameAsPrev)
            {
                writeELMST();
                writeELMST = true;
            } else
            if(prevElem != null && prevElem.schemaSeqMode)
            {
                // Under a sequential parent a child may use the short form only when its number is
                // ahead of the last one written, within maxKidNum, without prefix or type, and not
                // a substitution member; otherwise 218 is written and the full start follows.
                short maxKidNum = prevElem.maxKidNum;
                if(!currentElem.any && currentElem.prop != null && currentElem.kidNum > prevElem.kidNum && currentElem.kidNum <= maxKidNum && !pfxid_used && !addType && !currentElem.prop.isSubstitutionGroupMember())
                {
                    // One 144 opcode per skipped child number: with the parent at 2 and this child
                    // at 5, the loop writes two.
                    for(int i = 1; i < currentElem.kidNum - prevElem.kidNum; i++)
                        writer.writeOpcode((short)144, false);

                    writeELMST();
                    writeELMST = true;
                    // The parent's kidNum now holds the last child number written, the base for
                    // the next skip.
                    prevElem.kidNum = currentElem.kidNum;
                } else
                {
                    writer.writeOpcode((short)218, false);
                }
            }
            if(!writeELMST)
            {
                // A schema element with a child number is started by number; the root, any
                // elements and substitution members are started by name id.
                if(currentElem.prop != null && depth != 1 && !currentElem.any && !currentElem.prop.isSubstitutionGroupMember())
                    writeNodeStartKidnum(currentElem.kidNum, flag, pfxid_used, elemPfxId, addType, schTypeId);
                else
                    writeElementAttrStart(currentElem.qnameId, pfxid_used, flag, elemPfxId, addType, schTypeId);
            }
            BinXMLProperty prop = null;
            // Prefix mapping for the element's own namespace, set up by the fallback above.
            if(wroteNs && reqPfxNamespaceId >= 0L)
            {
                writer.writeOpcode((short)221, false);
                writer.writeShort((short)(int)reqPfxNamespaceId, false);
            }
            // Second pass: declarations only write the prefix opcode 221 with their id, while
            // other attributes are written after the start as its first children.
            for(int i = 0; i < attrCount; i++)
            {
                String tempLocal = attributes.getLocalName(i);
                String tempUri = attributes.getURI(i);
                String value = attributes.getValue(i);
                String tempPrefix = XMLUtil.getPrefix(attributes.getQName(i));
                if(tempPrefix.equals("xmlns") || tempPrefix.length() == 0 && tempLocal.equals("xmlns"))
                {
                    long attrNamespaceId;
                    // An empty declaration value maps to id 7, the no-namespace id.
                    if(value != null && value.length() == 0)
                        attrNamespaceId = 7L;
                    else
                        attrNamespaceId = tokenManager.getNamespaceTokenId(value);
                    if(tempPrefix.length() > 0)
                    {
                        // With def true the lookup matches by prefix among all mappings for the
                        // namespace; -1 means none was found and nothing is written.
                        pfxid = secState.getPfxId(tempLocal, attrNamespaceId, true);
                    } else
                    {
                        String empty_pfx = "";
                        pfxid = secState.getPfxId(empty_pfx, attrNamespaceId, true);
                    }
                    if(pfxid >= 0)
                    {
                        writer.writeOpcode((short)221, false);
                        writer.writeShort(pfxid, false);
                    }
                } else
                {
                    // In schema mode the attribute's property comes from the element's schema;
                    // null means the attribute is written by name token.
                    if(schemaAware)
                        prop = currentElem.binSchema.getAttrProperty(tempUri, tempLocal);
                    long attrNamespaceId;
                    boolean pfxid_used_attr;
                    if(tempUri.length() > 0)
                    {
                        attrNamespaceId = tokenManager.getNamespaceTokenId(tempUri);
                        secState.addNamespaceId(new Long(attrNamespaceId));
                        // As for elements, a prefix id is found only for a namespace with several
                        // prefixes; a no-namespace attribute never carries one.
                        pfxid = secState.getPfxId(tempPrefix, attrNamespaceId, false);
                        if(pfxid >= 0)
                            pfxid_used_attr = true;
                        else
                            pfxid_used_attr = false;
                    } else
                    {
                        attrNamespaceId = 7L;
                        pfxid_used_attr = false;
                    }
                    // Under a sequential element every attribute is preceded by 218.
                    if(currentElem.schemaSeqMode)
                        writer.writeOpcode((short)218, false);
                    short kidNum = -1;
                    BinXMLProperty elemProp = currentElem.prop;
                    // The child number comes from the attribute property, relative to the element
                    // property when there is one.
                    if(prop != null && elemProp != null)
                        kidNum = prop.getKidNum(elemProp);
                    else
                    if(prop != null)
                        kidNum = prop.getKidNum();
                    // Without a property, or with a wildcard one, the attribute is written by
                    // token; token id 18 goes straight to writeSimpleNode, whose branch for that
                    // id encodes the value as a QName when a validator exists.
                    if(prop == null || prop.isAnyAttr())
                    {
                        BinXMLQNameToken attrToken = tokenManager.getAttrToken(tempLocal, attrNamespaceId, tempUri);
                        if(attrToken == null)
                        {
                            attrToken = tokenManager.putAttr(tempLocal, attrNamespaceId);
                            if(tokenManager.metaProvider != null || inlineTokenDefs)
                                encodeToken(attrToken, true);
                        }
                        if(attrToken.getTokenId() == 18L)
                            writeSimpleNode(attrToken.getTokenId(), null, null, (short)0, value, (byte)1);
                        else
                            writeElementAttr(attrToken.getTokenId(), pfxid_used_attr, pfxid, value, false, 0);
                    } else
                    {
                        // A schema attribute is written by child number through writeNodeKidnum.
                        writeNodeKidnum(pfxid_used_attr, pfxid, false, 0, kidNum, (byte)0, currentElem.prop, prop, value);
                    }
                }
            }

            return;
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
        catch(BinXMLException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * Closes the current element: buffered text is written first, then either the parked start is
     * flushed as one whole simple node or an end opcode is written; in schema mode a changed
     * validator closes the schema scope, and the element's record returns to the pool.
     */
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        if(validator != null)
        {
            // When the validator reports a lexical value no longer than the buffered text, that
            // value is written instead and the raw text is dropped.
            String normalizedValue = validator.getLexicalValue();
            if(charLen > 0 && normalizedValue != null && normalizedValue.length() <= charLen)
            {
                char normalizedValueChars[] = normalizedValue.toCharArray();
                chars(normalizedValueChars, 0, normalizedValue.length());
                charLen = 0;
            }
        }
        if(charLen > 0)
        {
            // Unlike the other flush points, xdbMode keeps whitespace-only text here when
            // prev_event is 1.
            if(prev_event == 1 || !xdbMode || !BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen))
                chars(charBuffer, 0, charLen);
            charLen = 0;
        }
        prev_event = curr_event;
        curr_event = 2;
        try
        {
            validate();
            // A parked start (state 2 or 3) means the element held only text or nothing, so state
            // 4 makes the flush write the whole element as one simple node with no separate end
            // opcode.
            if(buffer != null && (buffer.state == 2 || buffer.state == 3))
            {
                buffer.state = 4;
                buffer.flush();
            } else
            {
                // A run among this element's children is closed with 216 before the end opcode
                // 217.
                if(currentElem.arrayMode)
                    writer.writeOpcode((short)216, false);
                writer.writeOpcode((short)217, false);
            }
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
        catch(BinXMLException ex)
        {
            throw new SAXException(ex);
        }
        depth--;
        if(schemaAware)
        {
            // popSchLocTag returns the validator for the enclosing scope; when it differs, 148 is
            // written and the encoder switches to it.
            XSDValidator newValidator = schemaResolver.popSchLocTag(namespaceURI, localName, qName, depth, validator);
            if(newValidator != validator)
            {
                try
                {
                    writer.writeOpcode((short)148, false);
                }
                catch(IOException ex)
                {
                    throw new SAXException(ex);
                }
                validator = newValidator;
            }
        }
        // The record is reset before pooling; the pop removes this element and the parent, or null
        // at depth 0, becomes current.
        currentElem.reset();
        freeElems.push(currentElem);
        currentElem = (BinXMLElement)elementStack.pop();
        if(depth > 0)
            currentElem = (BinXMLElement)elementStack.peek();
        else
            currentElem = null;
    }

    /**
     * Outside CDATA, text is gathered in charBuffer so SAX chunks of one text node are written
     * together; the buffer is written out first when the new chunk would overflow it, and a chunk
     * over 4096 chars bypasses it. For example, with 3000 chars buffered a 2000-char chunk writes
     * the 3000 and then buffers the 2000.
     */
    public void characters(char ch[], int start, int length)
        throws SAXException
    {
        if(cdataDepth > 0)
        {
            // Inside CDATA each chunk is written at once as its own CDATA node.
            chars(ch, start, length);
        } else
        {
            if(charLen > 0 && length + charLen > 4096)
            {
                chars(charBuffer, 0, charLen);
                charLen = 0;
            }
            if(length > 4096)
                chars(ch, start, length);
            else
            {
                System.arraycopy(ch, start, charBuffer, charLen, length);
                charLen += length;
            }
        }
    }

    /**
     * Writes one piece of text in the form its context allows: CDATA, text attached to a parked
     * start, whitespace opcodes, a data-only simple node, or a text opcode.
     */
    void chars(char ch[], int start, int length)
        throws SAXException
    {
        try
        {
            validate();
            if(cdataDepth > 0)
            {
                if(buffer != null && buffer.state != 1)
                    buffer.flush();
                writeCDATA(new String(ch, start, length));
                return;
            }
            // A parked start with no text yet takes up to 16383 chars as its text (state 3), so
            // the element can still become one simple node; longer text writes the start and a
            // separate text node.
            if(buffer != null && buffer.state == 2)
            {
                if(length <= 16383)
                {
                    buffer.state = 3;
                    buffer.textdata = new String(ch, start, length);
                    return;
                }
                buffer.flush();
                writeText(new String(ch, start, length));
                return;
            }
            if(buffer != null && buffer.state == 3)
            {
                // Further text is appended while the total stays within 16383 chars; past that the
                // start and held text are written and this piece follows through the paths below.
                if(length + buffer.textdata.length() <= 16383)
                {
                    buffer.textdata = buffer.textdata.concat(new String(ch, start, length));
                    return;
                }
                buffer.flush();
            }
            // Outside runs and sequential content, whitespace becomes space opcodes and other text
            // a data-only simple node.
            if(!currentElem.arrayMode && !currentElem.schemaSeqMode)
            {
                if(buffer != null && buffer.state == 1)
                    buffer.flush();
                if(BinXMLUtil.isPureWhiteSpace(ch, start, length))
                    writeWhiteSpace(ch, start, length);
                else
                    writeSimpleNode(0L, null, null, (short)0, new String(ch, start, length), (byte)3);
            } else
            if(BinXMLUtil.isPureWhiteSpace(ch, start, length))
            {
                // Inside runs or sequential content, whitespace gets space opcodes only when the
                // element has no child number yet or the last two events were both element events;
                // otherwise it is written as a text node.
                if(currentElem.kidNum < 1 || isValidLocation4WS())
                    writeWhiteSpace(ch, start, length);
                else
                    writeText(new String(ch, start, length));
            } else
            {
                writeText(new String(ch, start, length));
            }
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
        catch(BinXMLException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * startElement and endElement set these fields only to 1 or 2, so the result is false only
     * until two element events have been seen, while prev_event is still 0.
     */
    private boolean isValidLocation4WS()
    {
        if(prev_event == 1 && curr_event == 1)
            return true;
        if(prev_event == 1 && curr_event == 2)
            return true;
        if(prev_event == 2 && curr_event == 1)
            return true;
        return prev_event == 2 && curr_event == 2;
    }

    /**
     * Prefix mappings are taken from the xmlns attributes in startElement, so this and
     * endPrefixMapping do nothing.
     */
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
    }

    public void endPrefixMapping(String prefix)
        throws SAXException
    {
    }

    /**
     * Ignorable whitespace is dropped without being encoded.
     */
    public void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException
    {
    }

    /**
     * Target and data are joined without a separator and written together with the target's byte
     * length, which marks where the data starts. The short form 169 with one-byte sizes is used
     * when the joined bytes fit in 255; otherwise 170 with a four-byte size and a two-byte target
     * size.
     */
    public void processingInstruction(String target, String data)
        throws SAXException
    {
        if(charLen > 0)
        {
            if(!xdbMode || !BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen))
                chars(charBuffer, 0, charLen);
            charLen = 0;
        }
        try
        {
            if(buffer != null && buffer.state != 1)
                buffer.flush();
            byte piData[] = convTextToCSXString(target.concat(data));
            int piSize = piData.length;
            int targetSize = convTextToCSXString(target).length;
            if(piSize <= 255)
            {
                writer.writeOpcode((short)169, false);
                writer.writeByte((byte)piSize, false);
                writer.writeByte((byte)targetSize, false);
            } else
            {
                writer.writeOpcode((short)170, false);
                writer.writeInt(piSize, false);
                writer.writeShort(targetSize, false);
            }
            writer.writeByteArray(piData, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
        catch(BinXMLException ex)
        {
            throw new SAXException(ex);
        }
    }

    public void skippedEntity(String name)
        throws SAXException
    {
    }

    /**
     * Warnings are ignored; error and fatalError rethrow the exception, which ends the parse.
     */
    public void warning(SAXParseException exception)
        throws SAXException
    {
    }

    public void error(SAXParseException exception)
        throws SAXException
    {
        throw exception;
    }

    public void fatalError(SAXParseException exception)
        throws SAXException
    {
        throw exception;
    }

    /**
     * DTD declarations share one layout: an opcode, a two-byte total of the field lengths, then
     * each field as a two-byte length and its UTF-8 bytes; a null field is written as length 0
     * with no bytes.
     */
    public void notationDecl(String name, String publicId, String systemId)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte publicIdByteArray[] = null;
        byte systemIdByteArray[] = null;
        int nameLength = 0;
        int publicIdLength = 0;
        int systemIdLength = 0;
        try
        {
            writer.writeOpcode((short)154, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(publicId != null)
            {
                publicIdByteArray = publicId.getBytes("UTF-8");
                publicIdLength = publicIdByteArray.length;
            }
            if(systemId != null)
            {
                systemIdByteArray = systemId.getBytes("UTF-8");
                systemIdLength = systemIdByteArray.length;
            }
            writer.writeShort(nameLength + publicIdLength + systemIdLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            writeShortByteArray(publicIdLength, publicIdByteArray, false);
            writeShortByteArray(systemIdLength, systemIdByteArray, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * The three entity declarations share opcode 152 and five slots: name, internal value, public
     * id, system id, notation. An unparsed entity writes a zero length in the value slot.
     */
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte publicIdByteArray[] = null;
        byte systemIdByteArray[] = null;
        byte notationNameByteArray[] = null;
        int nameLength = 0;
        int publicIdLength = 0;
        int systemIdLength = 0;
        int notationNameLength = 0;
        try
        {
            writer.writeOpcode((short)152, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(publicId != null)
            {
                publicIdByteArray = publicId.getBytes("UTF-8");
                publicIdLength = publicIdByteArray.length;
            }
            if(systemId != null)
            {
                systemIdByteArray = systemId.getBytes("UTF-8");
                systemIdLength = systemIdByteArray.length;
            }
            if(notationName != null)
            {
                notationNameByteArray = notationName.getBytes("UTF-8");
                notationNameLength = notationNameByteArray.length;
            }
            writer.writeShort(nameLength + publicIdLength + systemIdLength + notationNameLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            // Empty internal-value slot.
            writer.writeShort(0, false);
            writeShortByteArray(publicIdLength, publicIdByteArray, false);
            writeShortByteArray(systemIdLength, systemIdByteArray, false);
            writeShortByteArray(notationNameLength, notationNameByteArray, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes the five attribute declaration fields in SAX order after opcode 151.
     */
    public void attributeDecl(String eName, String aName, String type, String valueDefault, String value)
        throws SAXException
    {
        byte eNameByteArray[] = null;
        byte aNameByteArray[] = null;
        byte typeByteArray[] = null;
        byte valueDefaultByteArray[] = null;
        byte valueByteArray[] = null;
        int eNameLength = 0;
        int aNameLength = 0;
        int typeLength = 0;
        int valueDefaultLength = 0;
        int valueLength = 0;
        try
        {
            writer.writeOpcode((short)151, false);
            if(eName != null)
            {
                eNameByteArray = eName.getBytes("UTF-8");
                eNameLength = eNameByteArray.length;
            }
            if(aName != null)
            {
                aNameByteArray = aName.getBytes("UTF-8");
                aNameLength = aNameByteArray.length;
            }
            if(type != null)
            {
                typeByteArray = type.getBytes("UTF-8");
                typeLength = typeByteArray.length;
            }
            if(valueDefault != null)
            {
                valueDefaultByteArray = valueDefault.getBytes("UTF-8");
                valueDefaultLength = valueDefaultByteArray.length;
            }
            if(value != null)
            {
                valueByteArray = value.getBytes("UTF-8");
                valueLength = valueByteArray.length;
            }
            writer.writeShort(eNameLength + aNameLength + typeLength + valueDefaultLength + valueLength, false);
            writeShortByteArray(eNameLength, eNameByteArray, false);
            writeShortByteArray(aNameLength, aNameByteArray, false);
            writeShortByteArray(typeLength, typeByteArray, false);
            writeShortByteArray(valueDefaultLength, valueDefaultByteArray, false);
            writeShortByteArray(valueLength, valueByteArray, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    /**
     * Writes name and content model after opcode 150.
     */
    public void elementDecl(String name, String model)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte modelByteArray[] = null;
        int nameLength = 0;
        int modelLength = 0;
        try
        {
            writer.writeOpcode((short)150, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(model != null)
            {
                modelByteArray = model.getBytes("UTF-8");
                modelLength = modelByteArray.length;
            }
            writer.writeShort(nameLength + modelLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            writeShortByteArray(modelLength, modelByteArray, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    public void externalEntityDecl(String name, String publicId, String systemId)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte publicIdByteArray[] = null;
        byte systemIdByteArray[] = null;
        int nameLength = 0;
        int publicIdLength = 0;
        int systemIdLength = 0;
        try
        {
            writer.writeOpcode((short)152, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(publicId != null)
            {
                publicIdByteArray = publicId.getBytes("UTF-8");
                publicIdLength = publicIdByteArray.length;
            }
            if(systemId != null)
            {
                systemIdByteArray = systemId.getBytes("UTF-8");
                systemIdLength = systemIdByteArray.length;
            }
            writer.writeShort(nameLength + publicIdLength + systemIdLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            // Empty internal-value slot.
            writer.writeShort(0, false);
            writeShortByteArray(publicIdLength, publicIdByteArray, false);
            writeShortByteArray(systemIdLength, systemIdByteArray, false);
            // Empty notation slot.
            writer.writeShort(0, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    public void internalEntityDecl(String name, String value)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte valueByteArray[] = null;
        int nameLength = 0;
        int valueLength = 0;
        try
        {
            writer.writeOpcode((short)152, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(value != null)
            {
                valueByteArray = value.getBytes("UTF-8");
                valueLength = valueByteArray.length;
            }
            writer.writeShort(nameLength + valueLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            writeShortByteArray(valueLength, valueByteArray, false);
            // An internal entity fills only name and value; the public id, system id and notation
            // slots are written empty.
            writer.writeShort(0, false);
            writer.writeShort(0, false);
            writer.writeShort(0, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    /**
     * Buffered text and a parked start are written first so the comment keeps its place. The size
     * form follows the UTF-8 byte count: up to 255 uses 171 and a byte, up to 65535 uses 172 and a
     * short, larger uses 173 and eight bytes.
     */
    public void comment(char ch[], int start, int length)
        throws SAXException
    {
        if(charLen > 0)
        {
            if(!xdbMode || !BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen))
                chars(charBuffer, 0, charLen);
            charLen = 0;
        }
        try
        {
            if(buffer != null && buffer.state != 1)
                buffer.flush();
            byte comment[] = (new String(ch, start, length)).getBytes("UTF-8");
            if(comment.length <= 255)
            {
                writer.writeOpcode((short)171, false);
                writer.writeByte((byte)comment.length, false);
            } else
            if(comment.length <= 65535)
            {
                writer.writeOpcode((short)172, false);
                writer.writeShort(comment.length, false);
            } else
            {
                writer.writeOpcode((short)173, false);
                writer.writeLong8(comment.length, false);
            }
            // An empty comment writes only the opcode and a zero length.
            if(comment.length > 0)
                writer.writeByteArray(comment, false);
        }
        catch(Exception ex)
        {
            // Any exception, including runtime ones, is wrapped as SAXException.
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    public void endCDATA()
        throws SAXException
    {
        // cdataDepth counts nesting; characters and chars treat text as CDATA while it is above
        // zero.
        cdataDepth--;
    }

    /**
     * Closes the DTD that startDTD opened with 149.
     */
    public void endDTD()
        throws SAXException
    {
        try
        {
            writer.writeOpcode((short)155, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    public void endEntity(String name)
        throws SAXException
    {
    }

    public void startCDATA()
        throws SAXException
    {
        // Only at the outermost CDATA start is buffered text written first, keeping it apart from
        // the CDATA; any parked start is then written because the element now has CDATA content.
        if(cdataDepth == 0 && charLen > 0)
        {
            if(!xdbMode || !BinXMLUtil.isPureWhiteSpace(charBuffer, 0, charLen))
                chars(charBuffer, 0, charLen);
            charLen = 0;
        }
        try
        {
            validate();
            if(buffer != null && buffer.state != 1)
                buffer.flush();
        }
        catch(IOException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
        catch(BinXMLException ex)
        {
            throw new SAXException(ex.getMessage(), ex);
        }
        cdataDepth++;
    }

    /**
     * Sets dtd and writes 149 with name, public and system ids in the shared declaration layout.
     */
    public void startDTD(String name, String publicId, String systemId)
        throws SAXException
    {
        byte nameByteArray[] = null;
        byte publicIdByteArray[] = null;
        byte systemIdByteArray[] = null;
        int nameLength = 0;
        int publicIdLength = 0;
        int systemIdLength = 0;
        try
        {
            dtd = true;
            writer.writeOpcode((short)149, false);
            if(name != null)
            {
                nameByteArray = name.getBytes("UTF-8");
                nameLength = nameByteArray.length;
            }
            if(publicId != null)
            {
                publicIdByteArray = publicId.getBytes("UTF-8");
                publicIdLength = publicIdByteArray.length;
            }
            if(systemId != null)
            {
                systemIdByteArray = systemId.getBytes("UTF-8");
                systemIdLength = systemIdByteArray.length;
            }
            writer.writeShort(nameLength + publicIdLength + systemIdLength, false);
            writeShortByteArray(nameLength, nameByteArray, false);
            writeShortByteArray(publicIdLength, publicIdByteArray, false);
            writeShortByteArray(systemIdLength, systemIdByteArray, false);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
    }

    public void startEntity(String name)
        throws SAXException
    {
    }

    /**
     * Run-length encodes whitespace with one space opcode per run of a single character. For "\n\n
     * " it writes a run of 2 newlines and then a run of 2 spaces. Callers pass only text that
     * isPureWhiteSpace accepts, since each character must match one of the four cases to be
     * consumed.
     */
    private void writeWhiteSpace(char cBuf[], int start, int len)
        throws IOException
    {
        int count = 0;
        int currentWS = 32;
        boolean newWS = true;
        for(int i = start; i < start + len; i++)
        {
            if(newWS)
            {
                switch(cBuf[i])
                {
                case 13: // '\r'
                    currentWS = 13;
                    break;

                case 10: // '\n'
                    currentWS = 10;
                    break;

                case 9: // '\t'
                    currentWS = 9;
                    break;

                case 32: // ' '
                    currentWS = 32;
                    break;
                }
            }
            // Counts the run; the i-- below undoes the for loop's own increment so the next run
            // starts on its first character.
            while(i < start + len && cBuf[i] == currentWS) 
            {
                count++;
                newWS = false;
                i++;
            }
            if(i < start + len)
            {
                writeSPACEx(count, (char)currentWS);
                count = 0;
                newWS = true;
                i--;
            }
        }

        // The last run, or a count of 0 for empty input, is written after the loop.
        writeSPACEx(count, (char)currentWS);
    }

    /**
     * Picks the size form from the count: up to 31 in one byte, 32 to 8191 in two bytes, more in
     * eight bytes. The character kind goes in the top three bits of the first byte: space 0, tab
     * 1, newline 2, carriage return 3.
     */
    void writeSPACEx(int count, char ct)
        throws IOException
    {
        int type = 1;
        if(count > 31 && count <= 8191)
            type = 2;
        else
        if(count > 8191)
            type = 8;
        int ctype = 0;
        switch(ct)
        {
        case 13: // '\r'
            ctype = 3;
            break;

        case 10: // '\n'
            ctype = 2;
            break;

        case 9: // '\t'
            ctype = 1;
            break;
        }
        switch(type)
        {
        case 1: // '\001'
            // In the one-byte form the count is added to the kind bits. Example: a tab run of 3
            // gives (1<<5)+3 = 35.
            byte code1 = (byte)((ctype << 5) & 255);
            code1 = (byte)(code1 + (byte)((count >>> 0) & 255));
            writer.writeOpcode((short)234, false);
            writer.writeByte(code1, false);
            break;

        // Two-byte form with 13 bits of count: a run of 100 newlines gives (2<<5)+0 = 64 and then
        // 100.
        case 2: // '\002'
            byte code2[] = new byte[2];
            code2[0] = (byte)((ctype << 5) & 255);
            code2[0] = (byte)(code2[0] + (byte)((count >>> 8) & 255));
            code2[1] = (byte)((count >>> 0) & 255);
            writer.writeOpcode((short)235, false);
            writer.writeByteArray(code2, false);
            break;

        // Eight-byte form: kind in byte 0, count in the last four bytes.
        case 8: // '\b'
            byte code8[] = new byte[8];
            code8[0] = (byte)((ctype << 5) & 255);
            code8[1] = 0;
            code8[2] = 0;
            code8[3] = 0;
            code8[4] = (byte)((count >>> 24) & 255);
            code8[5] = (byte)((count >>> 16) & 255);
            code8[6] = (byte)((count >>> 8) & 255);
            code8[7] = (byte)((count >>> 0) & 255);
            writer.writeOpcode((short)236, false);
            writer.writeByteArray(code8, false);
            break;
        }
    }

    /**
     * Repeat-start opcode for the element now current: 214 if it is sequential, 213 otherwise.
     * startElement and the buffer flush call it while the new element is current.
     */
    void writeELMST()
        throws IOException
    {
        if(currentElem.schemaSeqMode)
            writer.writeOpcode((short)214, false);
        else
            writer.writeOpcode((short)213, false);
    }

    /**
     * Chooses among nine start opcodes by form and id width: flag 0 gives 200-202, a flag without
     * prefix or type gives 205-207 followed by the flag, and a prefix or type gives 210-212 with
     * an inner flag byte (2 prefix, 4 type) before the id and the type id and prefix id after the
     * flag. Ids up to 65535 take two bytes, up to 0xffffffff four, else eight; negative property
     * ids always take two.
     */
    void writeElementAttrStart(long qtokid, boolean pfx, int flag, short pfxid, 
            boolean xsitype, int typeid)
        throws IOException
    {
        if(flag == 0)
        {
            if(qtokid <= 65535L)
            {
                writer.writeOpcode((short)200, false);
                writer.writeShort((int)qtokid, false);
            } else
            if(qtokid <= 0xffffffffL)
            {
                writer.writeOpcode((short)201, false);
                writer.writeLong4(qtokid, false);
            } else
            {
                writer.writeOpcode((short)202, false);
                writer.writeLong8(qtokid, false);
            }
        } else
        if(!pfx && !xsitype)
        {
            if(qtokid <= 65535L)
            {
                writer.writeOpcode((short)205, false);
                writer.writeShort((int)qtokid, false);
            } else
            if(qtokid <= 0xffffffffL)
            {
                writer.writeOpcode((short)206, false);
                writer.writeLong4(qtokid, false);
            } else
            {
                writer.writeOpcode((short)207, false);
                writer.writeLong8(qtokid, false);
            }
            writer.writeByte(flag, false);
        } else
        {
            byte innerFlag = 0;
            if(pfx)
                innerFlag += 2;
            if(xsitype)
                innerFlag += 4;
            if(qtokid <= 65535L)
            {
                writer.writeOpcode((short)210, false);
                writer.writeByte(innerFlag, false);
                writer.writeShort((int)(qtokid & 65535L), false);
            } else
            if(qtokid <= 0xffffffffL)
            {
                writer.writeOpcode((short)211, false);
                writer.writeByte(innerFlag, false);
                writer.writeLong4(qtokid, false);
            } else
            {
                writer.writeOpcode((short)212, false);
                writer.writeByte(innerFlag, false);
                writer.writeLong8(qtokid, false);
            }
            writer.writeByte(flag, false);
            // The type id comes before the prefix id, each only when present.
            if(xsitype)
                writer.writeInt(typeid, false);
            if(pfx)
                writer.writeShort(pfxid, false);
        }
    }

    /**
     * A short value without a prefix becomes one simple node; a prefixed value or one over 65535
     * chars is written as start, data-only text and end 217. The size test counts chars, not
     * bytes.
     */
    void writeElementAttr(long qtokid, boolean pfx, short pfxid, String attv, boolean xsitype, 
            int typeid)
        throws IOException, BinXMLException
    {
        long size = attv.length();
        if(pfx || size > 65535L)
        {
            writeElementAttrStart(qtokid, pfx, pfx ? 8 : 0, pfxid, xsitype, typeid);
            writeSimpleNode(0L, null, null, (short)0, attv, (byte)3);
            writer.writeOpcode((short)217, false);
        } else
        {
            writeSimpleNode(qtokid, null, null, (short)0, attv, (byte)1);
        }
    }

    /**
     * Child-number counterpart of writeElementAttr; prefix and type set attrBit 8 and 2 and force
     * the three-part form.
     */
    void writeNodeKidnum(boolean pfx, short pfxid, boolean xsitype, int typeid, short kidNum, 
            byte attrBit, BinXMLProperty attrProp, BinXMLProperty prop, String attv)
        throws IOException, BinXMLException
    {
        long size = attv.length();
        if(pfx || xsitype || size > 65535L)
        {
            if(pfx)
                attrBit |= 8;
            if(xsitype)
                attrBit |= 2;
            writeNodeStartKidnum(kidNum, attrBit, pfx, pfxid, xsitype, typeid);
            writeSimpleNode(0L, attrProp, prop, kidNum, attv, (byte)3);
            writer.writeOpcode((short)217, false);
        } else
        {
            writeSimpleNode(0L, attrProp, prop, kidNum, attv, (byte)4);
        }
    }

    /**
     * Child-number counterpart of writeElementAttrStart: numbers up to 255 take one byte and
     * larger ones two, using 198-199, 203-204 or 208-209.
     */
    void writeNodeStartKidnum(short kidNum, byte attrBit, boolean pfx, short pfxid, boolean xsitype, 
            int typeid)
        throws IOException
    {
        if(attrBit == 0)
        {
            if(kidNum <= 255)
            {
                writer.writeOpcode((short)198, false);
                writer.writeByte((byte)kidNum, false);
            } else
            {
                writer.writeOpcode((short)199, false);
                writer.writeShort(kidNum, false);
            }
        } else
        if(!pfx && !xsitype)
        {
            if(kidNum <= 255)
            {
                writer.writeOpcode((short)203, false);
                writer.writeByte((byte)kidNum, false);
                writer.writeByte(attrBit, false);
            } else
            {
                writer.writeOpcode((short)204, false);
                writer.writeShort(kidNum, false);
                writer.writeByte(attrBit, false);
            }
        } else
        {
            byte flag = 0;
            if(pfx)
                flag += 2;
            if(xsitype)
                flag += 4;
            if(kidNum <= 255)
            {
                writer.writeOpcode((short)208, false);
                writer.writeByte(flag, false);
                writer.writeByte((byte)kidNum, false);
                writer.writeByte(attrBit, false);
                if(xsitype)
                    writer.writeInt(typeid, false);
                if(pfx)
                    writer.writeShort(pfxid, false);
            } else
            {
                writer.writeOpcode((short)209, false);
                writer.writeByte(flag, false);
                writer.writeShort(kidNum, false);
                writer.writeByte(attrBit, false);
                if(xsitype)
                    writer.writeInt(typeid, false);
                if(pfx)
                    writer.writeShort(pfxid, false);
            }
        }
    }

    /**
     * Returns 13 for type id 18 and 1 for every other id; writeSimpleNode treats 13 as the QName
     * encoding and 1 as plain UTF-8 text.
     */
    static int bindXMLTypeToEncodingType(int t)
    {
        switch(t)
        {
        case 18: // '\022'
            return 13;
        }

        return 1;
    }

    /**
     * Writes a text value with its node header in one of the layouts chosen by nodeType: by name
     * id (1), data only (2, 3, 5) or by child number (4). The value is first turned into bytes,
     * then a length class picks the opcode, then comes a value-type opcode for short values or a
     * length word otherwise, then the id or child number, then the bytes.
     */
    void writeSimpleNode(long qtokid, BinXMLProperty prop, BinXMLProperty attrProp, short kidNum, 
            String text, byte nodeType)
        throws IOException, BinXMLException
    {
        byte rawValue[] = null;
        int rawValueLength = 0;
        int schemaDecodingType = 0;
        int propTypeId = 0;
        if(attrProp != null)
            propTypeId = attrProp.getTypeId();
        // bindXMLTypeToEncodingType gives only 1 or 13, so this branch runs only for property type
        // 18 and converts the text to the QName byte form.
        if(text != null && attrProp != null && (schemaDecodingType = bindXMLTypeToEncodingType(propTypeId)) != 1)
        {
            if(propTypeId != schemaDecodingType)
            {
                if(schemaDecodingType == 13)
                    rawValue = convTextToQName(text, attrProp, secState);
                else
                    rawValue = convTextToCSX(text, propTypeId, schemaDecodingType, attrProp);
            }
            rawValueLength = rawValue.length;
        } else
        if(validator != null && qtokid == 18L)
        {
            // Without a schema property, token id 18 under a validator also gets the QName form.
            schemaDecodingType = 13;
            rawValue = convTextToQName(text, null, secState);
            rawValueLength = rawValue.length;
        } else
        {
            // Otherwise the text is plain UTF-8; null text leaves a length of 0.
            schemaDecodingType = 1;
            if(text != null)
            {
                rawValue = convTextToCSXString(text);
                rawValueLength = rawValue.length;
            }
        }
        // Length class 1 for values up to 64 bytes (32 for encoding type 2), 2 up to 16383 bytes,
        // else 8; a 100-byte string is class 2.
        int length_type = 1;
        if(schemaDecodingType == 2 && (long)rawValueLength <= 32L || schemaDecodingType != 2 && (long)rawValueLength <= 64L)
            length_type = 1;
        else
        if((long)rawValueLength <= 16383L)
            length_type = 2;
        else
            length_type = 8;
        // The one-opcode forms have no 8-byte length, so a longer value is written as start,
        // data and end.
        if(length_type == 8 && (nodeType == 1 || nodeType == 4))
        {
            if(nodeType == 1)
                writeElementAttrStart(qtokid, false, 0, (short)0, false, 0);
            else
                writeNodeStartKidnum(kidNum, (byte)0, false, (short)0, false, 0);
            writeSimpleNode(0L, prop, attrProp, kidNum, text, (byte)3);
            writer.writeOpcode((short)217, false);
            return;
        }
        switch(nodeType)
        {
        // By name id: 192-193 for two-byte ids, 194-195 for four-byte ids, 196-197 for eight, per
        // length class 1 or 2.
        case 1: // '\001'
            if(qtokid <= 65535L)
            {
                if(length_type == 1)
                    writer.writeOpcode((short)192, false);
                else
                if(length_type == 2)
                    writer.writeOpcode((short)193, false);
            } else
            if(qtokid <= 0xffffffffL)
            {
                if(length_type == 1)
                    writer.writeOpcode((short)194, false);
                else
                if(length_type == 2)
                    writer.writeOpcode((short)195, false);
            } else
            if(length_type == 1)
                writer.writeOpcode((short)196, false);
            else
            if(length_type == 2)
                writer.writeOpcode((short)197, false);
            break;

        // Data-only types write no node opcode for class 1, since the value-type opcode that
        // follows stands alone; class 2 writes 138 and class 8 writes 139.
        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
            if(length_type == 2)
                writer.writeOpcode((short)138, false);
            else
            if(length_type != 1)
                writer.writeOpcode((short)139, false);
            break;

        // By child number: 188-189 for numbers up to 255, 190-191 above.
        case 4: // '\004'
            if(kidNum <= 255)
            {
                if(length_type == 1)
                    writer.writeOpcode((short)188, false);
                else
                if(length_type == 2)
                    writer.writeOpcode((short)189, false);
            } else
            if(length_type == 1)
                writer.writeOpcode((short)190, false);
            else
            if(length_type == 2)
                writer.writeOpcode((short)191, false);
            break;
        }
        // Class 1 writes one value-type opcode that encodes both kind and length; class 2 writes a
        // two-byte length with 0x4000 set for non-string encodings, and class 8 an eight-byte
        // length with 0x40 in its top byte for them.
        if(length_type == 1)
        {
            int valueTypeOpcode = 0;
            // An empty value, such as a parked element with no text, gets opcode 143.
            if((long)rawValueLength == 0L)
                valueTypeOpcode = 143;
            else
            switch(schemaDecodingType)
            {
            default:
                throw new BinXMLException(err.getMessage0(35005));

            case 1: // '\001'
                // Strings map lengths 1 to 64 onto 0 to 63; "hello" as attribute token 300 gives
                // 192, opcode 4, the short 300 and the five bytes.
                valueTypeOpcode = rawValueLength - 1;
                break;

            case 2: // '\002'
                // Binary values use 64 plus the length minus one.
                valueTypeOpcode = 64 + rawValueLength - 1;
                break;

            case 3: // '\003'
                valueTypeOpcode = 134;
                break;

            case 12: // '\f'
                if((long)rawValueLength == 1L)
                    valueTypeOpcode = 136;
                else
                    valueTypeOpcode = 137;
                break;

            case 4: // '\004'
                switch(propTypeId)
                {
                case 4: // '\004'
                    if(rawValueLength != 1 && rawValueLength != 2 && rawValueLength != 4)
                        throw new BinXMLException(err.getMessage0(35004));
                    // Integer widths 1, 2 and 4 give 117, 118 and 119.
                    valueTypeOpcode = 117 + rawValueLength / 2;
                    break;

                case 15: // '\017'
                    if(rawValueLength != 1)
                        throw new BinXMLException(err.getMessage0(35004));
                    valueTypeOpcode = 117;
                    break;

                case 16: // '\020'
                    if(rawValueLength != 2)
                        throw new BinXMLException(err.getMessage0(35004));
                    valueTypeOpcode = 118;
                    break;

                case 17: // '\021'
                    if(rawValueLength != 1 && rawValueLength != 2 && rawValueLength != 4 && rawValueLength != 8)
                        throw new BinXMLException(err.getMessage0(35004));
                    if(rawValueLength != 8)
                        valueTypeOpcode = 117 + rawValueLength / 2;
                    else
                        valueTypeOpcode = 120;
                    break;

                default:
                    throw new BinXMLException(err.getMessage0(35005));
                }
                break;

            case 9: // '\t'
                valueTypeOpcode = 132;
                break;

            case 8: // '\b'
                valueTypeOpcode = 131;
                break;

            case 6: // '\006'
                if(propTypeId == 6)
                {
                    if((long)rawValueLength != 4L)
                    {
                        throw new BinXMLException(err.getMessage0(35004));
                    } else
                    {
                        valueTypeOpcode = 125;
                        break;
                    }
                }
                if(propTypeId == 14)
                    if((long)rawValueLength != 8L)
                        throw new BinXMLException(err.getMessage0(35004));
                    else
                        valueTypeOpcode = 126;
                break;

            case 7: // '\007'
                if((long)rawValueLength > 22L)
                    throw new BinXMLException(err.getMessage0(35004));
                // Lengths 1 to 22 map onto 96 to 117.
                valueTypeOpcode = 96 + rawValueLength - 1;
                break;

            case 13: // '\r'
                valueTypeOpcode = 135;
                break;

            case 20: // '\024'
                switch(propTypeId)
                {
                case 18: // '\022'
                    if(rawValueLength != 1)
                        throw new BinXMLException(err.getMessage0(35004));
                    valueTypeOpcode = 121;
                    break;

                case 19: // '\023'
                    if(rawValueLength != 2)
                        throw new BinXMLException(err.getMessage0(35004));
                    valueTypeOpcode = 122;
                    break;

                case 20: // '\024'
                    if(rawValueLength != 1 && rawValueLength != 2 && rawValueLength != 4)
                        throw new BinXMLException(err.getMessage0(35004));
                    valueTypeOpcode = 121 + rawValueLength / 2;
                    break;

                case 21: // '\025'
                    if(rawValueLength != 1 && rawValueLength != 2 && rawValueLength != 4 && rawValueLength != 8)
                        throw new BinXMLException(err.getMessage0(35004));
                    if(rawValueLength != 8)
                        valueTypeOpcode = 121 + rawValueLength / 2;
                    else
                        valueTypeOpcode = 124;
                    break;

                default:
                    throw new BinXMLException(err.getMessage0(35005));
                }
                break;
            }
            writer.writeOpcode((short)(valueTypeOpcode & 65535), false);
        } else
        if(rawValueLength <= 16383)
            writer.writeShort(rawValueLength | (schemaDecodingType != 1 ? 16384 : 0), false);
        else
            writer.writeLong8((long)rawValueLength | (long)((long)(schemaDecodingType != 1 ? 64 : 0) << 56), false);
        // After the length comes the name id (2, 4 or 8 bytes) or the child number (1 or 2 bytes);
        // data-only types write neither.
        switch(nodeType)
        {
        case 1: // '\001'
            if(qtokid <= 65535L)
                writer.writeShort((int)qtokid, false);
            else
            if(qtokid <= 0xffffffffL)
                writer.writeLong4(qtokid, false);
            else
                writer.writeLong8(qtokid, false);
            break;

        case 4: // '\004'
            if(kidNum <= 255)
                writer.writeByte(kidNum, false);
            else
                writer.writeShort(kidNum, false);
            break;
        }
        if(rawValueLength > 0)
        {
            // The writer records the length before the bytes are written.
            writer.setBigLength(rawValueLength);
            writer.writeByteArray(rawValue, false);
        }
    }

    /**
     * Writes a two-byte length and, only when it is not zero, the bytes; a null array therefore
     * needs a zero length.
     */
    void writeShortByteArray(int length_attr, byte byteArray[], boolean def_or_dat)
        throws SAXException
    {
        try
        {
            writer.writeShort(length_attr, def_or_dat);
            if(length_attr != 0)
                writer.writeByteArray(byteArray, def_or_dat);
        }
        catch(IOException ex)
        {
            throw new SAXException(ex);
        }
    }

    /**
     * Size form from the UTF-8 byte count: 163 with one byte up to 255, 164 with a short up to
     * 65535, else 165 with eight bytes.
     */
    void writeText(String text)
        throws IOException
    {
        byte textData[] = convTextToCSXString(text);
        int textSize = textData.length;
        if(textSize <= 255)
        {
            writer.writeOpcode((short)163, false);
            writer.writeByte((byte)textSize, false);
        } else
        if(textSize <= 65535)
        {
            writer.writeOpcode((short)164, false);
            writer.writeShort(textSize, false);
            writer.setBigLength(textSize);
        } else
        {
            writer.writeOpcode((short)165, false);
            writer.writeLong8(textSize, false);
            writer.setBigLength(textSize);
        }
        writer.writeByteArray(textData, false);
    }

    /**
     * Same three size forms as writeText, using 166 to 168; in debug mode the raw CDATA is also
     * traced.
     */
    void writeCDATA(String cdata)
        throws IOException
    {
        byte cdataData[] = convTextToCSXString(cdata);
        int cdataSize = cdataData.length;
        if(cdataSize <= 255)
        {
            writer.writeOpcode((short)166, false);
            writer.writeByte((byte)cdataSize, false);
        } else
        if(cdataSize <= 65535)
        {
            writer.writeOpcode((short)167, false);
            writer.writeShort(cdataSize, false);
        } else
        {
            writer.writeOpcode((short)168, false);
            writer.writeLong8(cdataSize, false);
        }
        writer.writeByteArray(cdataData, false);
        if(this.binXMLProcessor.getDebugMode())
        {
            debugWriter.println("\t" + cdata);
            debugWriter.flush();
        }
    }

    /**
     * Writes a separate section that defines, for every namespace id collected in tokSecState, the
     * namespace and all its element and attribute tokens, then ends the section and flushes the
     * stream. Ids are collected only when inline definitions are off, since only then does the
     * section state create its id list.
     */
    void encodeSectionTokenSet(BinXMLSectionState tokSecState, BinXMLStreamImpl binStream)
        throws IOException, BinXMLException
    {
        BinXMLSectionState secState = new BinXMLSectionState(binStream);
        binStream.getWriteBuffer();
        secState.encodeSectionHeader();
        for(Enumeration enumeration = tokSecState.getNamespaceIdEnnumeration(); enumeration.hasMoreElements();)
            encodeTokenSet(((Long)enumeration.nextElement()).longValue(), binStream);

        secState.encodeSectionEnd();
        binStream.flush();
    }

    /**
     * Rejects URIs of 65535 UTF-8 bytes or more with 35006, then picks 174-177 by URI length (one
     * byte up to 255, else two) and id width (four bytes below 0xffffffff, else eight), all on the
     * definition side.
     */
    void encodeNamespace(long namespaceId, String namespaceURI)
        throws IOException, BinXMLException
    {
        byte namespaceURIBytes[] = convTextToCSXString(namespaceURI);
        int length_uri = namespaceURIBytes.length;
        if(length_uri >= 65535)
            throw new BinXMLException(err.getMessage0(35006));
        if(length_uri <= 255)
        {
            if(namespaceId < 0xffffffffL)
            {
                writer.writeOpcode((short)174, true);
                writer.writeByte((byte)length_uri, true);
                writer.writeInt((int)namespaceId, true);
            } else
            {
                writer.writeOpcode((short)176, true);
                writer.writeByte((byte)length_uri, true);
                writer.writeLong8(namespaceId, true);
            }
        } else
        if(namespaceId < 0xffffffffL)
        {
            writer.writeOpcode((short)175, true);
            writer.writeShort(length_uri, true);
            writer.writeInt((int)namespaceId, true);
        } else
        {
            writer.writeOpcode((short)177, true);
            writer.writeShort(length_uri, true);
            writer.writeLong8(namespaceId, true);
        }
        writer.writeByteArray(namespaceURIBytes, true);
    }

    /**
     * Namespace definition first, then its element tokens and its attribute tokens, the latter
     * with the attribute flag set.
     */
    void encodeTokenSet(long namespaceId, BinXMLStreamImpl binStream)
        throws IOException, BinXMLException
    {
        encodeNamespace(namespaceId, tokenManager.getNamespaceToken(namespaceId).getLocalName());
        BinXMLTokenList elementTokens = tokenManager.getElementTokens(namespaceId);
        if(elementTokens != null)
        {
            for(int i = 0; i < elementTokens.size(); i++)
            {
                BinXMLQNameToken qnameToken = (BinXMLQNameToken)elementTokens.get(i);
                encodeToken(qnameToken, false);
            }

        }
        BinXMLTokenList attributeTokens = tokenManager.getAttrTokens(namespaceId);
        if(attributeTokens != null)
        {
            for(int i = 0; i < attributeTokens.size(); i++)
            {
                BinXMLQNameToken qnameToken = (BinXMLQNameToken)attributeTokens.get(i);
                encodeToken(qnameToken, true);
            }

        }
    }

    /**
     * Picks one of eight opcodes, 180 to 187, from three choices: name length in one byte (up to
     * 255) or two, token id in four bytes or eight, namespace id in four bytes or eight. Operands
     * are the length, the attribute flag, the token id, the namespace id and the UTF-8 name. For
     * example name "item", token 300, namespace 7 gives 180, 4, the flag, 300 and 7 in four bytes
     * each, then "item".
     */
    void encodeToken(BinXMLQNameToken qnameToken, boolean isAttr)
        throws IOException
    {
        long tokenId = qnameToken.getTokenId();
        long namespaceId = qnameToken.getNamespaceId();
        String localName = qnameToken.getLocalName();
        byte localNameBytes[] = null;
        int localNameSize = 0;
        if(localName != null)
        {
            localNameBytes = localName.getBytes("UTF-8");
            localNameSize = localNameBytes.length;
        }
        if(localNameSize <= 255 && tokenId <= 0xffffffffL && namespaceId <= 0xffffffffL)
        {
            writer.writeOpcode((short)180, true);
            writer.writeByte((byte)localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong4(tokenId, true);
            writer.writeLong4(namespaceId, true);
        } else
        if(tokenId <= 0xffffffffL && namespaceId <= 0xffffffffL)
        {
            writer.writeOpcode((short)181, true);
            writer.writeShort(localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong4(tokenId, true);
            writer.writeLong4(namespaceId, true);
        } else
        if(localNameSize <= 255 && tokenId <= 0xffffffffL)
        {
            writer.writeOpcode((short)182, true);
            writer.writeByte((byte)localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong4(tokenId, true);
            writer.writeLong8(namespaceId, true);
        } else
        if(tokenId <= 0xffffffffL)
        {
            writer.writeOpcode((short)183, true);
            writer.writeShort(localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong4(tokenId, true);
            writer.writeLong8(namespaceId, true);
        } else
        if(localNameSize <= 255 && namespaceId <= 0xffffffffL)
        {
            writer.writeOpcode((short)184, true);
            writer.writeByte((byte)localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong8(tokenId, true);
            writer.writeLong4(namespaceId, true);
        } else
        if(namespaceId <= 0xffffffffL)
        {
            writer.writeOpcode((short)185, true);
            writer.writeShort(localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong8(tokenId, true);
            writer.writeLong4(namespaceId, true);
        } else
        if(localNameSize <= 255)
        {
            writer.writeOpcode((short)186, true);
            writer.writeByte((byte)localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong8(tokenId, true);
            writer.writeLong8(namespaceId, true);
        } else
        {
            writer.writeOpcode((short)187, true);
            writer.writeShort(localNameSize, true);
            writer.writeBoolean(isAttr, true);
            writer.writeLong8(tokenId, true);
            writer.writeLong8(namespaceId, true);
        }
        if(localNameSize > 0)
            writer.writeByteArray(localNameBytes, true);
    }

    /**
     * Writes the vocabulary id length, the schema version in one byte (145) or four (146), then
     * the vocabulary id bytes.
     */
    private void writeSchemaScopeStart(BinXMLSchema binSchema)
        throws IOException
    {
        byte vocabIdBuffer[] = binSchema.getSchemaId().getVocabID();
        int version = binSchema.getSchemaVer();
        if(version <= 255)
        {
            writer.writeOpcode((short)145, true);
            writer.writeByte(vocabIdBuffer.length, true);
            writer.writeByte(version, true);
            if(binXMLProcessor.getDebugMode())
            {
                debugWriter.println("\tSCHSST1");
                debugWriter.flush();
            }
        } else
        {
            writer.writeOpcode((short)146, true);
            writer.writeByte(vocabIdBuffer.length, true);
            writer.writeInt(version, true);
            if(binXMLProcessor.getDebugMode())
            {
                debugWriter.println("\tSCHSST4");
                debugWriter.flush();
            }
        }
        writer.writeByteArray(vocabIdBuffer, true);
    }

    /**
     * Builds the binary form of a QName value. The prefix is resolved through the validator, so
     * one must exist; an empty or unresolved URI gives namespace id 7. The attribute token for the
     * local name is created and defined if new. The array is 8 bytes, or 12 when the namespace id
     * needs eight: byte 0 is 4, the token id follows from byte 1, then a byte that is 2 when a
     * prefix is present, and the prefix id in the last two bytes big-endian.
     */
    byte[] convTextToQName(String qname, BinXMLProperty prop, BinXMLSectionState secState)
        throws BinXMLException, IOException
    {
        String prefix = XMLUtil.getPrefix(qname);
        String localName = XMLUtil.getLocalName(qname);
        String namespaceURI = validator.resolve(prefix);
        if(namespaceURI != null && namespaceURI.equals(""))
            namespaceURI = null;
        long namespaceId;
        if(namespaceURI == null)
            namespaceId = 7L;
        else
            namespaceId = tokenManager.getNamespaceTokenId(namespaceURI);
        BinXMLQNameToken attrToken = tokenManager.getAttrToken(localName, namespaceId, namespaceURI);
        if(attrToken == null)
        {
            attrToken = tokenManager.putAttr(localName, namespaceId);
            encodeToken(attrToken, true);
        }
        long tokenId = attrToken.getTokenId();
        secState.addNamespaceId(new Long(namespaceId));
        // A prefix with no mapping gives -1, which lands as 0xFF 0xFF in the last two bytes.
        short pfxId = secState.getPfxId(prefix, namespaceId, true);
        int size = 8;
        if(namespaceId >= 0xffffffffL)
            size = 12;
        byte content[] = new byte[size];
        if(size == 8)
        {
            content[0] = 4;
            writer.copyLong4ToArray(tokenId, content, 1);
        } else
        {
            content[0] = 4;
            writer.copyLong8ToArray(tokenId, content, 1);
        }
        if(prefix == null || prefix.equals(""))
            content[size - 3] = 0;
        else
        {
            content[size - 3] = 2;
            content[size - 1] = (byte)(pfxId & 255);
            content[size - 2] = (byte)((pfxId >> 8) & 255);
        }
        return content;
    }

    /**
     * UTF-8 is a charset every Java platform supports, so the catch is not reached and the bytes
     * are returned.
     */
    byte[] convTextToCSXString(String value)
    {
        byte byteArray[] = null;
        try
        {
            byteArray = value.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException ex) { }
        return byteArray;
    }

    /**
     * Converts a lexical value to the binary form for encType, given the schema type. Unknown
     * encoding types, and schema types an encoding does not cover, raise 35007.
     */
    byte[] convTextToCSX(String value, int schemaType, int encType, BinXMLProperty prop)
        throws BinXMLException
    {
        byte byteArray[] = null;
        switch(encType)
        {
        case 9: // '\t'
            // Timestamps need the connection of a database-backed metadata provider; without one
            // the result stays null, and a SQLException falls back to the UTF-8 text.
            if(tokenManager.metaProvider == null || !(tokenManager.metaProvider instanceof DBBinXMLMetadataProviderImpl))
                break;
            Connection conn = ((DBBinXMLMetadataProviderImpl)tokenManager.metaProvider).getConnection();
            try
            {
                byteArray = (new TIMESTAMPTZ(conn, value)).toBytes();
            }
            catch(SQLException sqle)
            {
                byteArray = convTextToCSXString(value);
            }
            break;

        case 4: // '\004'
        case 20: // '\024'
            switch(schemaType)
            {
            case 4: // '\004'
            case 15: // '\017'
            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
                try
                {
                    int intValue = Integer.parseInt(value);
                    // Int values take the smallest of one, two or four bytes; 300 gives the two
                    // bytes 0x01 0x2C.
                    if(intValue < 255)
                    {
                        byteArray = new byte[1];
                        byteArray[0] = (byte)intValue;
                    } else
                    if(intValue < 65535)
                    {
                        byteArray = new byte[2];
                        writer.copyInt2ToArray(intValue, byteArray, 0);
                    } else
                    {
                        byteArray = new byte[4];
                        writer.copyInt4ToArray(intValue, byteArray, 0);
                    }
                }
                catch(NumberFormatException nfe)
                {
                    try
                    {
                        // Values beyond int range take eight bytes, and beyond long range the
                        // BigInteger two's-complement bytes.
                        long longValue = Long.parseLong(value);
                        byteArray = new byte[8];
                        writer.copyLong8ToArray(longValue, byteArray, 0);
                    }
                    catch(NumberFormatException nfe1)
                    {
                        byteArray = (new BigInteger(value)).toByteArray();
                    }
                }
                break;

            default:
                throw new BinXMLException(err.getMessage0(35007));
            }
            break;

        case 6: // '\006'
            switch(schemaType)
            {
            case 6: // '\006'
                float floatValue = Float.parseFloat(value);
                // Floats and doubles are stored as their raw IEEE bits, four or eight bytes
                // big-endian.
                int intBits = Float.floatToRawIntBits(floatValue);
                byteArray = new byte[4];
                writer.copyInt4ToArray(intBits, byteArray, 0);
                break;

            case 14: // '\016'
                double doubleValue = Double.parseDouble(value);
                long longBits = Double.doubleToRawLongBits(doubleValue);
                byteArray = new byte[8];
                writer.copyLong8ToArray(longBits, byteArray, 0);
                break;

            default:
                throw new BinXMLException(err.getMessage0(35007));
            }
            break;

        case 7: // '\007'
            int scale = 0;
            // Scale counts the characters after the point: "12.345" gives 6 - 1 - 2 = 3.
            if(value.trim().indexOf('.') >= 0)
                scale = (value.length() - 1) - value.indexOf('.');
            try
            {
                // The NUMBER conversion falls back to UTF-8 text on SQLException.
                oracle.sql.NUMBER ora = new NUMBER(value, scale);
                byteArray = ora.toBytes();
            }
            catch(SQLException sqle)
            {
                byteArray = convTextToCSXString(value);
            }
            break;

        // Binary values decode hex for schema type 22 and base64 for 23.
        case 2: // '\002'
            switch(schemaType)
            {
            case 22: // '\026'
                byteArray = BinXMLUtil.convHexStringToBytes(value);
                break;

            case 23: // '\027'
                byteArray = BinXMLUtil.convBase64StringToBytes(value);
                break;

            default:
                throw new BinXMLException(err.getMessage0(35007));
            }
            break;

        default:
            throw new BinXMLException(err.getMessage0(35007));

        case 3: // '\003'
            byteArray = new byte[1];
            // Boolean.parseBoolean gives true only for "true" in any case, so only that text
            // becomes 1.
            if(Boolean.parseBoolean(value))
                byteArray[0] = 1;
            else
                byteArray[0] = 0;
            break;

        case 12: // '\f'
            String str_enumVal = value.trim();
            // The trimmed value's enum id takes one byte below 255 and two bytes otherwise.
            int enumValueId = prop.getEnumID(str_enumVal);
            if(enumValueId < 255)
            {
                byteArray = new byte[1];
                byteArray[0] = (byte)enumValueId;
            } else
            {
                byteArray = new byte[2];
                writer.copyInt2ToArray(enumValueId, byteArray, 0);
            }
            break;
        }
        return byteArray;
    }

    /**
     * This and the setters below are read when startDocument writes the section header, and set
     * encoding and standalone values block the locator values there, so they take effect only when
     * set before startDocument.
     */
    void setXMLVersion(String xmlVersion)
    {
        this.xmlVersion = xmlVersion;
    }

    /**
     * Supplies the message texts for every BinXMLException this class raises with a numeric
     * message id.
     */
    void setXMLError(oracle.xdo11g.util.XMLError err)
    {
        this.err = err;
    }

    void setStandalone(String standalone)
    {
        this.standalone = standalone;
    }

    void setEncoding(String charset)
    {
        encoding = charset;
    }

    /**
     * curr_event is the latest element event (1 start, 2 end) and prev_event the one before;
     * isValidLocation4WS reads both.
     */
    byte prev_event = 0;
    byte curr_event = 0;
    static final byte NO_EVENT = 0;
    static final byte START_ELEM_EVENT = 1;
    static final byte END_ELEM_EVENT = 2;
    static final byte CHARS_EVENT = 3;
    static final byte DTD_EVENT = 4;
    static final byte OTHER_EVENT = 5;
    boolean schemaAware;
    boolean inlineTokenDefs;
    boolean implicitSchemaReg;
    boolean saveSchemaValidationInfo;
    boolean midTierOpt;
    /**
     * When non-null, the section header writes its length and bytes and sets option bit 8.
     */
    byte docId[] = null;
    String schemaURL;
    Locator locator;
    BinXMLTokenManager tokenManager;
    BinXMLVocabularyManager vocabManager;
    BinXMLProcessorImpl binXMLProcessor;
    BinXMLStreamImpl binStream;
    BinXMLSectionState secState;
    BinXMLPageWriter writer;
    byte page[];
    BinXMLSchemaResolver schemaResolver;
    XSDValidator validator;
    boolean dtd;
    boolean xdbMode;
    int pfxsufix;
    /**
     * Pending text collected by characters; charLen counts the chars in use and is reset whenever
     * the text is written.
     */
    char charBuffer[];
    int charLen;
    /**
     * Open elements with the current one on top; freeElems holds reset records for reuse.
     */
    Stack elementStack;
    Stack freeElems;
    /**
     * Maps newline-plus-spaces strings to ids, built by initSpaceTable.
     */
    HashMap spcTable;
    String xmlVersion;
    String standalone;
    String encoding;
    PrintWriter debugWriter;
    /**
     * Collects the validator's messages for validate().
     */
    XMLError validatorErr = new XMLError();
    /**
     * Number of open elements; 1 means the root.
     */
    int depth;
    int cdataDepth;
    /**
     * The innermost open element, or null outside the root.
     */
    BinXMLElement currentElem;
    /**
     * The single pending start tag, created once and reused, so it is never null.
     */
    BinXMLEncBuffer buffer = new BinXMLEncBuffer();
    static final int CHAR_SIZE = 4096;
    oracle.xdo11g.util.XMLError err;

    /**
     * Pending-buffer states: 1 nothing parked, 2 start parked, 3 start parked with text, 4 end
     * arrived so the element is written whole; flush always returns to 1.
     */
    static final byte BUFSTATE_NONE = 1;
    static final byte BUFSTATE_GOTSTART = 2;
    static final byte BUFSTATE_GOTFIRSTTEXT = 3;
    static final byte BUFSTATE_GOTEND = 4;
    static final byte BUFSTATE_LAST = 5;
    /**
     * nodeType values accepted by writeSimpleNode.
     */
    static final byte SIMPLENODE_QNAMEID = 1;
    static final byte SIMPLENODE_ARRAY = 2;
    static final byte SIMPLENODE_DATAONLY = 3;
    static final byte SIMPLENODE_KIDNUM = 4;
    static final byte SIMPLENODE_SCHEMASEQ = 5;

    /**
     * Returns 0 for null or empty input, the table id for a newline followed by up to 126 spaces,
     * and -1 otherwise; "\n" plus four spaces gives 5.
     */
    private short getSpaceId(String spaces)
    {
        if(spaces != null && spaces.length() != 0)
        {
            Integer intId = (Integer)spcTable.get(spaces);
            if(intId == null)
                return -1;
            return (short)intId.intValue();
        }
        return 0;
    }

    private void initSpaceTable()
    {
        // Entry i is the first i chars, a newline then i-1 spaces, for i from 1 to 127.
        char spaces[] = new char[256];
        spaces[0] = '\n';
        for(int i = 1; i <= 127; i++)
            spaces[i] = ' ';

        spcTable = new HashMap(100);
        for(int i = 1; i <= 127; i++)
        {
            String tempStr = new String(spaces, 0, i);
            Integer intId = new Integer(i);
            spcTable.put(tempStr, intId);
        }

    }

    /**
     * Writes a space run with kind bits 0: one byte up to 31, two bytes otherwise; any exception
     * is ignored.
     */
    private void writeSpace(String nodeValue, int length)
    {
        try
        {
            if(length <= 31)
            {
                int val = 0 | length;
                writer.writeOpcode((short)234, false);
                writer.writeByte((byte)(val & 255), false);
            } else
            {
                int val = 0 | length;
                writer.writeOpcode((short)235, false);
                writer.writeShort((short)(val & 65535), false);
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Same as writeSpace with the top bit set: 128 in the one-byte form, 32768 in the two-byte
     * form.
     */
    private void writeCRSpace(String nodeValue, int length)
    {
        try
        {
            if(length <= 31)
            {
                int val = 128 | length;
                writer.writeOpcode((short)234, false);
                writer.writeByte((byte)(val & 255), false);
            } else
            {
                int val = 32768 | length;
                writer.writeOpcode((short)235, false);
                writer.writeShort((short)(val & 65535), false);
            }
        }
        catch(Exception ex) { }
    }

    private String writeSpaceStrings(String text)
    {
        char chars[] = text.toCharArray();
        return writeSpaceStrings(chars, 0, chars.length);
    }

    /**
     * Writes leading space runs as space opcodes and returns the rest as a string, or null when
     * all was written. A run ended by a newline, or longer than two, goes to writeSpace; a run
     * that begins with a newline goes to writeCRSpace and includes it. A short run before other
     * text, or any other character, stops the scan and returns the text from the run's start. For
     * "  \n   " it writes 2 spaces, then a newline run of 4, and returns null.
     */
    private String writeSpaceStrings(char chars[], int start, int length)
    {
        int count = 0;
        int st = start;
        int end = start + length;
        int lastPost = end - 1;
        boolean crspace = false;
        for(int i = start; i < end; i++)
            if(chars[i] != ' ')
            {
                count = i - st;
                if(count > 0)
                {
                    if(crspace)
                        writeCRSpace(new String(chars, st, count), count);
                    else
                    if(count > 2 || chars[i] == '\n')
                        writeSpace(new String(chars, st, count), count);
                    else
                        return new String(chars, st, end - st);
                    st = i;
                    crspace = false;
                    count = 0;
                }
                if(chars[i] == '\n')
                    crspace = true;
                else
                    return new String(chars, st, end - st);
            }

        if(st <= lastPost)
        {
            count = end - st;
            if(crspace)
                writeCRSpace(new String(chars, st, count), count);
            else
                writeSpace(new String(chars, st, count), count);
        }
        return null;
    }

    /**
     * Holds one parked start tag and any text after it, so an element with only text can be
     * written as one simple node. state moves from 1 to 2 on reset, to 3 on text, to 4 on the end
     * tag, and back to 1 after flush.
     */
    private class BinXMLEncBuffer
    {

        /**
         * Stores the start operands computed in startElement; arrayMode receives that element's
         * sameAsPrev.
         */
        void reset(long qnameid, boolean needpfxid, boolean arrayMode, short pfxid, byte flag, boolean needtypeid, 
                int typeid)
        {
            state = 2;
            this.qnameid = qnameid;
            this.flag = flag;
            this.needpfxid = needpfxid;
            this.pfxid = pfxid;
            this.arrayMode = arrayMode;
            this.needtypeid = needtypeid;
            xsitypeid = typeid;
            textdata = null;
        }

        /**
         * Writes the parked element. The element is the top of the stack and its parent sits at
         * index depth-2, so flush must run before any push or pop. States 2 and 3 write the start
         * the way startElement would and, for 3, the held text; state 4 writes the whole element
         * as one simple node.
         */
        void flush()
            throws IOException, BinXMLException
        {
            BinXMLElement currentElem = (BinXMLElement)elementStack.peek();
            BinXMLProperty prop = currentElem.prop;
            BinXMLElement prevElem = null;
            if(depth > 1)
                prevElem = (BinXMLElement)elementStack.get(depth - 2);
            switch(state)
            {
            case 1: // '\001'
                break;

            case 2: // '\002'
            case 3: // '\003'
                short maxKidNum;
                boolean writeELMST = false;
                // The same run and sequential-skip rules as in startElement.
                if(arrayMode)
                {
                    writeELMST();
                    writeELMST = true;
                } else
                if(prevElem != null && prevElem.schemaSeqMode)
                {
                    maxKidNum = prevElem.maxKidNum;
                    if(!currentElem.any && prop != null && currentElem.kidNum > prevElem.kidNum && currentElem.kidNum <= maxKidNum && !needpfxid && !needtypeid && !currentElem.prop.isSubstitutionGroupMember())
                    {
                        for(int i = 1; i < currentElem.kidNum - prevElem.kidNum; i++)
                            writer.writeOpcode((short)144, false);

                        writeELMST();
                        writeELMST = true;
                        prevElem.kidNum = currentElem.kidNum;
                    } else
                    {
                        writer.writeOpcode((short)218, false);
                    }
                }
                if(!writeELMST)
                {
                    if(prop != null && depth != 1 && !currentElem.any && !prop.isSubstitutionGroupMember())
                        writeNodeStartKidnum(BinXMLEncoderImpl.this.currentElem.kidNum, flag, needpfxid, pfxid, needtypeid, xsitypeid);
                    else
                        writeElementAttrStart(qnameid, needpfxid, flag, pfxid, needtypeid, xsitypeid);
                }
                // State 3 is flushed only when something other than the end tag follows the text,
                // such as a child, a comment, CDATA or text past the limit.
                if(state == 3)
                {
                    // Outside schema mode held whitespace becomes space opcodes; in schema mode
                    // all held text is a data-only simple node typed by the properties.
                    if(!schemaAware)
                    {
                        char textchars[] = textdata.toCharArray();
                        if(BinXMLUtil.isPureWhiteSpace(textchars, 0, textchars.length))
                            writeWhiteSpace(textchars, 0, textchars.length);
                        else
                            writeText(textdata);
                    } else
                    {
                        BinXMLProperty prevElemProp = prevElem != null ? prevElem.prop : null;
                        writeSimpleNode(qnameid, prevElemProp, prop, BinXMLEncoderImpl.this.currentElem.kidNum, textdata, (byte)3);
                    }
                    textdata = null;
                }
                break;

            case 4: // '\004'
                // An element whose end followed only text: inside a run only its data is written,
                // as type 2.
                if(arrayMode)
                {
                    writeSimpleNode(0L, null, null, (short)0, textdata, (byte)2);
                    break;
                }
                // Under a sequential parent the skip rule applies as in startElement: on success
                // the element becomes a type 5 simple node after any 144 opcodes; otherwise 218 is
                // written and the element goes by child number or by name.
                if(prevElem != null && prevElem.schemaSeqMode)
                {
                    maxKidNum = prevElem.maxKidNum;
                    if(!currentElem.any && currentElem.prop != null && currentElem.kidNum > prevElem.kidNum && currentElem.kidNum <= maxKidNum && !needpfxid && !needtypeid && !currentElem.prop.isSubstitutionGroupMember())
                    {
                        for(int i = 1; i < currentElem.kidNum - prevElem.kidNum; i++)
                            writer.writeOpcode((short)144, false);

                        writeSimpleNode(qnameid, prevElem.prop, currentElem.prop, currentElem.kidNum, textdata, (byte)5);
                        prevElem.kidNum = currentElem.kidNum;
                        break;
                    }
                    writer.writeOpcode((short)218, false);
                    if(currentElem.prop != null && depth != 1 && !currentElem.any && !currentElem.prop.isSubstitutionGroupMember())
                        writeSimpleNode(qnameid, prevElem.prop, currentElem.prop, currentElem.kidNum, textdata, (byte)4);
                    else
                        writeSimpleNode(qnameid, null, null, (short)0, textdata, (byte)1);
                    textdata = null;
                } else
                {
                    // All other cases write the element by name id with its text, or as an empty
                    // value when none was held.
                    writeSimpleNode(qnameid, null, null, (short)0, textdata, (byte)1);
                }
                break;
            }
            state = 1;
        }

        byte state;
        long qnameid;
        boolean needpfxid;
        boolean arrayMode;
        short pfxid;
        byte flag;
        boolean needtypeid;
        int xsitypeid;
        /**
         * Text held in state 3, at most 16383 chars; null otherwise.
         */
        String textdata;

        BinXMLEncBuffer()
        {
            state = 1;
        }
    }

    /**
     * State for one open element, used both as a child (its own number and property) and as a
     * parent (run and sequence tracking for its children).
     */
    private class BinXMLElement
    {

        /**
         * Clears every field before the record returns to the pool; the constructor sets only four
         * fields, and the rest start at Java defaults, which match these.
         */
        void reset()
        {
            arrayMode = false;
            firstChild = true;
            schemaSeqMode = false;
            kidNum = 0;
            maxKidNum = 0;
            qnameId = 0L;
            binSchema = null;
            prop = null;
            propId = 0;
            any = false;
            prevChildQnameId = 0L;
            prevChildProp = null;
            prevChildFlag = 0;
            prevChildPfxId = 0;
            prevChildTypeId = 0;
        }

        /**
         * True while this element's children form a run of like siblings opened with 215.
         */
        boolean arrayMode;
        /**
         * True until the first child starts.
         */
        boolean firstChild;
        /**
         * Values of the last child written outside a run, compared against the next child for run
         * detection.
         */
        long prevChildQnameId;
        BinXMLProperty prevChildProp;
        byte prevChildFlag;
        short prevChildPfxId;
        int prevChildTypeId;
        boolean schemaSeqMode;
        /**
         * As a child, its number in the parent's property (-1 for none); as a parent in sequential
         * mode, the number of the last child written.
         */
        short kidNum;
        short maxKidNum;
        /**
         * Name token id, or a negative property id in schema mode.
         */
        long qnameId;
        BinXMLSchema binSchema;
        BinXMLProperty prop;
        /**
         * Element property id saved when xsi:type replaces prop.
         */
        int propId;
        /**
         * Forces the name-token form.
         */
        boolean any;

        public BinXMLElement()
        {
            arrayMode = false;
            firstChild = true;
            schemaSeqMode = false;
            kidNum = 0;
        }
    }

    /**
     * One prefix mapping held in the section state.
     */
    private class BinXMLPrefix
    {

        /**
         * Writes opcode 178 (four-byte namespace id) or 179 (eight bytes, above 0xffffffff), then
         * the prefix length byte, the namespace id, the two-byte prefix id and the prefix bytes,
         * on the definition side.
         */
        private void writePrefixDef()
            throws IOException
        {
            boolean fourByteId = nspid <= 0xffffffffL;
            byte pfxBytes[] = null;
            int pfxSize = 0;
            if(pfx != null)
            {
                pfxBytes = pfx.getBytes("UTF-8");
                pfxSize = pfxBytes.length;
            }
            int opcode = fourByteId ? 178 : 179;
            writer.writeOpcode((short)opcode, true);
            writer.writeByte(pfxSize, true);
            if(fourByteId)
                writer.writeLong4(nspid, true);
            else
                writer.writeLong8(nspid, true);
            writer.writeShort(pfxid, true);
            if(pfxSize > 0)
                writer.writeByteArray(pfxBytes, true);
        }

        String pfx;
        String nsuri;
        long nspid;
        short pfxid;
        /**
         * Set when the namespace is also bound to another prefix; getPfxId with def false needs it
         * to return an id.
         */
        boolean dup;


        private BinXMLPrefix()
        {
        }

    }

    /**
     * Every write ends in flushByte, with def_or_dat true for definitions and false for node data.
     * Without chunk mode both go in order into buf, which is handed to the stream when it reaches
     * BinaryStream.BUFSIZE. In chunk mode they fill separate buffers that are written out in
     * chunks with a six-byte header when their combined size reaches boundary.
     */
    private class BinXMLPageWriter
    {

        /**
         * Allocates both chunk buffers at chunk_size and resets the positions and markers.
         */
        void chunk_init()
        {
            if(chunkmode)
            {
                tokdefbuf = new byte[chunk_size];
                noddatbuf = new byte[chunk_size];
                tokdefpos = 0;
                noddatpos = 0;
                chunkrefflag = false;
                lastopcode = -1;
                lasttokdefpos = 0;
                lastnoddatpos = 0;
                defordat = false;
                turnpoint = 0;
            }
        }

        void setChunkMode(boolean flag)
        {
            chunkmode = flag;
            if(chunkmode)
                chunk_init();
        }

        /**
         * Sizes below 4096 are ignored.
         */
        void setChunkBufSize(int size)
        {
            if(size >= 4096)
                chunk_size = size;
        }

        void setBigLength(long len)
        {
            biglength = len;
        }

        /**
         * Called by encodeSectionEnd; outside chunk mode it passes the bytes written so far to the
         * stream.
         */
        void flushToStream()
            throws IOException
        {
            if(chunkmode)
                flushInChunkMode();
            else
                bstream.flushWriBuffer(writePos);
        }

        void flushByte(byte flushbyte, boolean def_or_dat)
            throws IOException
        {
            if(chunkmode)
            {
                // The first side switch after a flush records in turnpoint where the side being
                // left stopped, so flushInChunkMode can split the data around the definitions.
                if(def_or_dat != defordat && turnpoint == 0)
                    if(!defordat)
                        turnpoint = noddatpos;
                    else
                        turnpoint = tokdefpos;
                // The check runs before the byte is stored, so a chunk is flushed once the two
                // buffers together hold boundary bytes.
                if(tokdefpos + noddatpos == boundary)
                {
                    flushInChunkMode();
                    defordat = def_or_dat;
                    turnpoint = 0;
                    lasttokdefpos = 0;
                    lastnoddatpos = 0;
                }
                if(def_or_dat)
                    tokdefbuf[tokdefpos++] = flushbyte;
                else
                    noddatbuf[noddatpos++] = flushbyte;
            } else
            {
                // Outside chunk mode a full buf is handed to the stream before the next byte goes
                // in.
                if(writePos == BinaryStream.BUFSIZE)
                {
                    bstream.flushWriBuffer();
                    writePos = 0;
                }
                buf[writePos++] = flushbyte;
            }
        }

        /**
         * flushLen is an end index, not a count: flushBytes(b, 7, 20) writes b[7] to b[19], 13
         * bytes, through buf to the stream.
         */
        private void flushBytes(byte flushBytes[], int initPos, int flushLen)
            throws IOException
        {
            int finalPos = flushLen - initPos;
            System.arraycopy(flushBytes, initPos, buf, 0, finalPos);
            bstream.flushWriBuffer(finalPos);
        }

        /**
         * Cuts each buffer where the most recent opcode began, writes the part before the cut and
         * carries the rest into new buffers. The first chunk writes the leading
         * doc_plus_strtsec_size definition bytes, then the header, the remaining definitions and
         * the data. Later chunks without a side switch write node data with no header; a switch
         * from data writes data up to turnpoint, then header, definitions and the rest of the
         * data; a chunk begun on the definition side writes header, definitions, data.
         */
        private void flushInChunkMode()
            throws IOException
        {
            // The chunk length counts the definition and data bytes up to the cut.
            int length = lasttokdefpos + lastnoddatpos;
            if(!chunkrefflag)
            {
                flushBytes(tokdefbuf, 0, doc_plus_strtsec_size);
                writeChunkHeader(length, 0);
                flushBytes(tokdefbuf, doc_plus_strtsec_size, lasttokdefpos);
                flushBytes(noddatbuf, 0, lastnoddatpos);
                noddatpos -= lastnoddatpos;
                tokdefpos -= lasttokdefpos;
                chunkrefflag = true;
            } else
            if(!defordat && turnpoint == 0)
            {
                if(lastnoddatpos == 0)
                {
                    flushBytes(noddatbuf, 0, noddatpos);
                    noddatpos = 0;
                } else
                {
                    flushBytes(noddatbuf, 0, lastnoddatpos);
                    noddatpos -= lastnoddatpos;
                }
            } else
            if(!defordat && turnpoint > 0)
            {
                flushBytes(noddatbuf, 0, turnpoint);
                writeChunkHeader(length, 0);
                flushBytes(tokdefbuf, 0, lasttokdefpos);
                flushBytes(noddatbuf, turnpoint, lastnoddatpos);
                noddatpos -= lastnoddatpos;
                tokdefpos -= lasttokdefpos;
            } else
            if(defordat)
            {
                writeChunkHeader(length, 0);
                flushBytes(tokdefbuf, 0, lasttokdefpos);
                flushBytes(noddatbuf, 0, lastnoddatpos);
                noddatpos -= lastnoddatpos;
                tokdefpos -= lasttokdefpos;
            }
            // The carried bytes move to the front of fresh chunk_size buffers.
            if(noddatpos > 0)
                noddatbuf = collectRemainingData(lastnoddatpos, noddatpos, noddatbuf);
            if(tokdefpos > 0)
                tokdefbuf = collectRemainingData(lasttokdefpos, tokdefpos, tokdefbuf);
            // 160 is the opcode encodeSectionEnd writes last; when it is the only data byte
            // carried, it is written right away.
            if(lastopcode == 160 && noddatpos == 1)
                flushBytes(noddatbuf, 0, 1);
        }

        /**
         * Copies length bytes from position into a new chunk_size array: with position 4000 and
         * length 90, bytes 4000 to 4089 become 0 to 89.
         */
        private byte[] collectRemainingData(int position, int length, byte origBytes[])
        {
            byte newBytes[] = new byte[chunk_size];
            int j = 0;
            for(int i = position; i < position + length; i++)
                newBytes[j++] = origBytes[i];

            return newBytes;
        }

        /**
         * Six-byte header in buf: the marker byte -95 (0xA1), a reference flag that is 0 for the
         * first chunk and 1 after, and the four-byte big-endian length; every call passes pos 0.
         */
        private void writeChunkHeader(int length, int pos)
            throws IOException
        {
            buf[pos++] = -95;
            byte ref_flag = (byte)(chunkrefflag ? 1 : 0);
            buf[pos++] = ref_flag;
            buf[pos++] = (byte)((length >>> 24) & 255);
            buf[pos++] = (byte)((length >>> 16) & 255);
            buf[pos++] = (byte)((length >>> 8) & 255);
            buf[pos++] = (byte)((length >>> 0) & 255);
            bstream.flushWriBuffer(pos);
        }

        void writeByte(int windex, boolean def_or_dat)
            throws IOException
        {
            byte towrite = (byte)(windex & 255);
            flushByte(towrite, def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + windex);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        void writeBoolean(boolean windex, boolean def_or_dat)
            throws IOException
        {
            byte towrite = (byte)(windex ? 1 : 0);
            flushByte(towrite, def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + windex);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        /**
         * Big-endian, high byte first, like writeInt, writeLong4, writeLong8 and the copy helpers.
         */
        void writeShort(int c, boolean def_or_dat)
            throws IOException
        {
            flushByte((byte)(c >>> 8 & 255), def_or_dat);
            flushByte((byte)(c >>> 0 & 255), def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + c);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        /**
         * Records the opcode and both buffer positions before writing it; these are the cut points
         * flushInChunkMode uses. Opcodes below 255 take one byte, others two. The opcode table is
         * indexed even outside debug mode, so windex must be a valid index.
         */
        void writeOpcode(short windex, boolean def_or_dat)
            throws IOException
        {
            lastopcode = windex;
            lasttokdefpos = tokdefpos;
            lastnoddatpos = noddatpos;
            if(windex < 255)
            {
                flushByte((byte)windex, def_or_dat);
            } else
            {
                flushByte((byte)(windex >>> 8), def_or_dat);
                flushByte((byte)(windex >>> 0), def_or_dat);
            }
            BinXMLOpcode op = BinXMLFormat.opcodes[windex];
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.print(def_or_dat);
                BinXMLEncoderImpl.this.debugWriter.print(' ');
                BinXMLEncoderImpl.this.debugWriter.println(op.name);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        /**
         * A null array writes nothing.
         */
        void writeByteArray(byte array[], boolean def_or_dat)
            throws IOException
        {
            if(array == null)
                return;
            for(int i = 0; i < array.length; i++)
                flushByte(array[i], def_or_dat);

            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + new String(array));
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        void writeInt(int c, boolean def_or_dat)
            throws IOException
        {
            flushByte((byte)(c >>> 24 & 255), def_or_dat);
            flushByte((byte)(c >>> 16 & 255), def_or_dat);
            flushByte((byte)(c >>> 8 & 255), def_or_dat);
            flushByte((byte)(c >>> 0 & 255), def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + c);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        void writeLong4(long value, boolean def_or_dat)
            throws IOException
        {
            byte b[] = new byte[4];
            copyLong4ToArray(value, b, 0);
            writeByteArray(b, def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + value);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        void writeLong8(long value, boolean def_or_dat)
            throws IOException
        {
            byte b[] = new byte[8];
            copyLong8ToArray(value, b, 0);
            writeByteArray(b, def_or_dat);
            if(BinXMLEncoderImpl.this.binXMLProcessor.getDebugMode())
            {
                BinXMLEncoderImpl.this.debugWriter.println("\t" + value);
                BinXMLEncoderImpl.this.debugWriter.flush();
            }
        }

        void copyByteArray(byte src[], int srcOffset, int length, byte dst[], int dstOffset)
        {
            for(; length > 0; length--)
                dst[dstOffset++] = src[srcOffset++];

        }

        /**
         * Low 16 bits, big-endian: 300 becomes 0x01 0x2C.
         */
        void copyInt2ToArray(int value, byte dst[], int dstOffset)
        {
            dst[dstOffset + 1] = (byte)(value & 255);
            dst[dstOffset + 0] = (byte)((value >> 8) & 255);
        }

        void copyInt4ToArray(int value, byte dst[], int dstOffset)
        {
            dst[dstOffset += 3] = (byte)(value & 255);
            value >>= 8;
            dst[--dstOffset] = (byte)(value & 255);
            value >>= 8;
            dst[--dstOffset] = (byte)(value & 255);
            value >>= 8;
            dst[--dstOffset] = (byte)(value & 255);
        }

        /**
         * Writes the low 32 bits big-endian; higher bits are dropped.
         */
        void copyLong4ToArray(long value, byte dst[], int dstOffset)
        {
            dst[dstOffset += 3] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
        }

        void copyLong8ToArray(long value, byte dst[], int dstOffset)
        {
            dst[dstOffset += 7] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
            value >>= 8;
            dst[--dstOffset] = (byte)(int)(value & 255L);
        }

        boolean chunkmode;
        int chunk_size;
        /**
         * Leading definition bytes written before the first chunk header; startDocument adds the
         * encoding length.
         */
        int doc_plus_strtsec_size;
        /**
         * Combined buffer size that triggers a chunk flush: chunk_size minus the six header bytes,
         * 4090 by default.
         */
        int boundary;
        /**
         * Fill positions of the definition and data buffers.
         */
        int tokdefpos;
        int noddatpos;
        byte tokdefbuf[];
        byte noddatbuf[];
        /**
         * False until the first chunk is written.
         */
        boolean chunkrefflag;
        short lastopcode;
        /**
         * Buffer positions at the last opcode, where the next chunk cut falls.
         */
        int lasttokdefpos;
        int lastnoddatpos;
        long biglength;
        /**
         * Side of the byte that started the current chunk.
         */
        boolean defordat;
        /**
         * Position in the first side where the first switch to the other side happened; 0 when
         * none.
         */
        int turnpoint;
        /**
         * The stream's write buffer; in chunk mode it is scratch space for each write to the
         * stream.
         */
        byte buf[];
        BinXMLStreamImpl bstream;
        /**
         * Fill position of buf outside chunk mode.
         */
        int writePos;


        BinXMLPageWriter(byte buf0[], BinXMLStreamImpl binStream)
        {
            chunkmode = false;
            chunk_size = 4096;
            doc_plus_strtsec_size = 7;
            boundary = chunk_size - 6;
            tokdefpos = 0;
            noddatpos = 0;
            chunkrefflag = false;
            lastopcode = -1;
            lasttokdefpos = 0;
            lastnoddatpos = 0;
            defordat = false;
            turnpoint = 0;
            buf = buf0;
            bstream = binStream;
            writePos = 0;
        }
    }

    /**
     * Per-section state: the section header and end, the namespace ids collected when definitions
     * are not inline, and the prefix mappings with their ids.
     */
    private class BinXMLSectionState
    {

        /**
         * Writes 159, a version byte of 1 and an options byte with bits set when: 1 definitions
         * are not inline, 2 not schema aware, 4 a GUID is written, 8 a docId is written, 0x40
         * standalone is known, 0x80 standalone is yes. 0x40 is always set in the byte written. The
         * docId length and bytes and then the GUID follow.
         */
        void encodeSectionHeader()
            throws IOException
        {
            // The id list exists only when definitions are not inline; addNamespaceId and
            // getNamespaceIdEnnumeration rely on it only then.
            if(!inlineTokenDefs)
                nsTokenIds = new Vector(5);
            byte options = 0;
            writer.writeOpcode((short)159, true);
            writer.writeByte(1, true);
            if(!inlineTokenDefs)
                options |= 1;
            if(!schemaAware)
                options |= 2;
            if(BinXMLEncoderImpl.this.binXMLProcessor.getGUID() != null)
                options |= 4;
            if(BinXMLEncoderImpl.this.docId != null)
                options |= 8;
            if(BinXMLEncoderImpl.this.standalone != null)
            {
                options |= 0x40;
                if(BinXMLEncoderImpl.this.standalone.equalsIgnoreCase("yes"))
                    options |= 0x80;
            }
            if(BinXMLEncoderImpl.this.encoding != null)
                options |= 0x100;
            writer.writeByte((byte)(options | 0x40), true);
            if(BinXMLEncoderImpl.this.docId != null)
            {
                writer.writeByte((byte)BinXMLEncoderImpl.this.docId.length, true);
                writer.writeByteArray(BinXMLEncoderImpl.this.docId, true);
            }
            if(BinXMLEncoderImpl.this.binXMLProcessor.getGUID() != null)
                writer.writeByteArray(BinXMLEncoderImpl.this.binXMLProcessor.getGUID(), true);
        }

        /**
         * In schema mode closes the schema scope with 148 before the section end 160, then
         * flushes.
         */
        void encodeSectionEnd()
            throws IOException
        {
            if(schemaAware)
                writer.writeOpcode((short)148, false);
            writer.writeOpcode((short)160, false);
            writer.flushToStream();
        }

        /**
         * Always false with inline definitions, leaving the list untouched; otherwise true only
         * the first time an id is added.
         */
        boolean addNamespaceId(Long namespaceId)
        {
            if(!inlineTokenDefs && !nsTokenIds.contains(namespaceId))
            {
                nsTokenIds.add(namespaceId);
                return true;
            } else
            {
                return false;
            }
        }

        Enumeration getNamespaceIdEnnumeration()
        {
            return nsTokenIds.elements();
        }

        /**
         * Fixed prefix ids for namespace ids 1 to 5: "xml" 1, "xmlns" 2, "xsi" 3, "xsd" 4, "xs" 5,
         * "csx" 6; any other pair gives -1. For example "xs" with namespace 4 gives 5.
         */
        short getReservedPrefixId(String pfx, long nspid)
        {
            if(nspid > 6L)
                return -1;
            switch((int)nspid)
            {
            default:
                break;

            case 1: // '\001'
                if(pfx.equals("xml"))
                    return 1;
                break;

            case 2: // '\002'
                if(pfx.equals("xmlns"))
                    return 2;
                break;

            case 3: // '\003'
                if(pfx.equals("xsi"))
                    return 3;
                break;

            case 4: // '\004'
                if(pfx.equals("xsd"))
                    return 4;
                if(pfx.equals("xs"))
                    return 5;
                break;

            case 5: // '\005'
                if(pfx.equals("csx"))
                    return 6;
                break;
            }
            return -1;
        }

        /**
         * Returns false when the token id is already recorded, else records it and returns true.
         */
        boolean addElemToken(BinXMLQNameToken qnameToken)
        {
            Long qnameTokenId = new Long(qnameToken.getTokenId());
            Object token = elemTokenIds.get(qnameTokenId);
            if(token != null)
            {
                return false;
            } else
            {
                elemTokenIds.put(qnameTokenId, qnameToken);
                return true;
            }
        }

        /**
         * Appends a new mapping for the prefix and writes its definition on every call. Existing
         * mappings for the same namespace are searched newest first, and one with another prefix
         * sets dup on the new mapping. The id is the reserved one if any, else the next from
         * nextPfxId.
         */
        short insertPrefix(String pfx, String nsuri)
            throws IOException, BinXMLException
        {
            BinXMLPrefix prefix = null;
            long nspid = 7L;
            boolean found = false;
            boolean dup = false;
            int i = 0;
            if(nsuri != null && nsuri.length() != 0)
                nspid = BinXMLEncoderImpl.this.tokenManager.getNamespaceTokenId(nsuri);
            for(i = BinXMLEncoderImpl.this.depth; i > 0; i--)
                if(prefixMap != null)
                {
                    for(int j = prefixMap.size() - 1; j >= 0; j--)
                    {
                        prefix = (BinXMLPrefix)prefixMap.elementAt(j);
                        if(prefix.nspid != nspid)
                            continue;
                        if(prefix.pfx.equals(pfx))
                        {
                            found = true;
                            break;
                        }
                        dup = true;
                        if(j == BinXMLEncoderImpl.this.depth - 1)
                            prefix.dup = true;
                    }

                    if(found)
                        break;
                } else
                {
                    prefixMap = new Vector();
                }

            prefix = new BinXMLPrefix();
            prefix.pfx = pfx;
            prefix.nsuri = nsuri;
            prefix.nspid = nspid;
            prefix.dup = dup;
            // nextPfxId is a short, so after 32767 it wraps negative and the next insert fails
            // with the exception below.
            if((prefix.pfxid = getReservedPrefixId(pfx, nspid)) < 0)
                prefix.pfxid = nextPfxId++;
            if(prefix.pfxid < 0)
                throw new BinXMLException("Maximum number of namespace prefix exceeded");
            prefixMap.add(prefix);
            prefix.writePrefixDef();
            return prefix.pfxid;
        }

        /**
         * Walks the mappings newest first. For a mapping on this namespace with def false and no
         * dup mark the answer is -1; otherwise a matching prefix returns its id. Example: a single
         * mapping "a" for namespace 70 gives -1 with def false and its id with def true.
         */
        short getPfxId(String pfx, long nsp, boolean def)
        {
            if(prefixMap == null)
                return -1;
            for(int i = prefixMap.size() - 1; i >= 0; i--)
            {
                BinXMLPrefix prefix = (BinXMLPrefix)prefixMap.elementAt(i);
                if(prefix.nspid == nsp)
                {
                    if(!prefix.dup && !def)
                        return -1;
                    if(prefix.pfx.equals(pfx))
                        return prefix.pfxid;
                }
            }

            return -1;
        }

        BinXMLStreamImpl binStream;
        /**
         * Namespace ids collected for encodeSectionTokenSet when definitions are not inline.
         */
        Vector nsTokenIds;
        HashMap elemTokenIds;
        HashMap attrTokenIds;
        /**
         * Prefix mappings of the section, oldest first; created by the first insertPrefix.
         */
        Vector prefixMap;
        /**
         * Starts at 65, above the reserved ids 1 to 6.
         */
        short nextPfxId = 65;



        /**
         * Only binds the stream; nsTokenIds and prefixMap are created by encodeSectionHeader and
         * insertPrefix.
         */
        BinXMLSectionState(BinXMLStreamImpl binStream1)
        {
            binStream = binStream1;
        }
    }
}
