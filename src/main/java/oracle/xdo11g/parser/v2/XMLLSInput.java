/*
 * A plain mutable holder for the properties an LSInput exposes: each setter stores its argument as
 * given in a private field, and the matching getter returns that same reference, with no
 * validation, copying or conversion. No property depends on another, so the object only carries
 * what a caller sets.
 */
package oracle.xdo11g.parser.v2;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * Input source of an LSParser: a character stream, byte stream, string, system id or public id,
 * with the base URI and encoding that go with it. All properties start out null (false for
 * certifiedText).
 */
public class XMLLSInput implements LSInput {

    public XMLLSInput() {
    }

    public Reader getCharacterStream() {
        return characterStream;
    }

    /**
     * Setting one source leaves the byte stream, string data and ids as they were, so several
     * sources can be set at once; this class does not choose among them.
     */
    public void setCharacterStream(Reader characterStream) {
        this.characterStream = characterStream;
    }

    public InputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(InputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean getCertifiedText() {
        return certifiedText;
    }

    public void setCertifiedText(boolean certifiedText) {
        this.certifiedText = certifiedText;
    }


    /**
     * These fields have no synchronisation, and each is written only by its own setter.
     */
    private Reader characterStream;
    private InputStream byteStream;
    private String stringData;
    private String systemId;
    private String publicId;
    private String baseURI;
    private String encoding;
    private boolean certifiedText;
}
