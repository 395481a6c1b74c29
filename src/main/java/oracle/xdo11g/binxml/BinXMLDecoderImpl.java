/*
 * Decodes a binary XML stream, either pushing SAX events to a content and error handler or giving
 * pull-style access through an InfosetReader or a serializer. The constructor takes the processor
 * from the stream, along with its vocabulary and token managers. The optional DTD, declaration and
 * lexical handlers are held as fields rather than passed to decode. Each decode, reader or
 * serializer request builds a fresh object over the same stream and this decoder.
 */
package oracle.xdo11g.binxml;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.XMLError;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

class BinXMLDecoderImpl implements BinXMLDecoder, BinXMLConstants {
    /* State info */
    BinXMLProcessorImpl binXMLProc;
    BinXMLTokenManager tokenMngr;
    BinXMLVocabularyManager vocabMngr;

    /* Global state info */
    DTDHandler dtdHdlr;
    DeclHandler decHdlr;
    LexicalHandler lexHdlr;

    BinXMLStreamImpl    stream;

    XMLError err;

    /* Header info */
    byte version;
    byte hdrflg;
    byte[] docid;
    byte[] rguid;
    byte[] pathid;
    boolean bigeflt;

    BinXMLDecoderImpl(BinXMLStreamImpl stream) throws BinXMLException {
        this.stream = stream;
        // The cast requires the stream's processor to be a BinXMLProcessorImpl, or construction
        // fails with a ClassCastException.
        binXMLProc = (BinXMLProcessorImpl)stream.getBinXMLProcessor();
        vocabMngr = binXMLProc.getVocabularyManager();
        tokenMngr = binXMLProc.getTokenManager();
        // These extra handlers stay null until a setter is called.
        dtdHdlr = null;
        lexHdlr = null;
        decHdlr = null;
        reset();
    }

    public void decode(
        ContentHandler cntHdlr,
        ErrorHandler errHdlr
    ) throws BinXMLException {
        // A new BinXMLDecodeReader is built per call, so no reader state carries over between
        // decodes.
        new BinXMLDecodeReader(stream, this).decode(cntHdlr, errHdlr);
    }

    public void setDTDHandler(DTDHandler dtdHdlr) {
        this.dtdHdlr = dtdHdlr;
    }
    public void setDeclHandler(DeclHandler decHdlr) {
        this.decHdlr = decHdlr;
    }
    public void setLexicalHandler(LexicalHandler lexHdlr) {
        this.lexHdlr = lexHdlr;
    }

    public InfosetReader getReader() throws BinXMLException {
        return new BinXMLInfosetReader(stream, this);
    }

    /**
       Get a serializer bound to this decoder.
    **/
    public BinXMLSerializer getSerializer() {
        return new BinXMLSerializer(this);
    }

    void setXMLError(XMLError err) {
        this.err = err;
    }
    XMLError getXMLError() {
        return err;
    }

    private void reset() {
    }

    void decodeVocabDoc(BinXMLTokenManager tokenMgr)
        throws BinXMLException {
        // The caller's token manager is passed through, and it need not be the processor's own
        // tokenMngr.
        BinXMLDecodeReader reader = new BinXMLDecodeReader(stream, this);
        reader.decodeVocabDoc(tokenMgr);
    }

}
