package oracle.xdo11g.parser.v2;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.ls.LSOutput;

/**
 * Destination of an LSSerializer: a character stream, byte stream or system id, with the encoding
 * to write in. All properties start out null.
 */
public class XMLLSOutput implements LSOutput {

    public XMLLSOutput() {
    }

    public Writer getCharacterStream() {
        return characterStream;
    }

    public void setCharacterStream(Writer characterStream) {
        this.characterStream = characterStream;
    }

    public OutputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(OutputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }


    /**
     * Setters store the given references as they are; nothing checks that only one destination is
     * set.
     */
    private Writer characterStream;
    private OutputStream byteStream;
    private String systemId;
    /**
     * Null until set.
     */
    private String encoding;
}
