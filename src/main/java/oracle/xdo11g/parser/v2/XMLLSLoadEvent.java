/*
 * Load event named "ls-load" carrying the parsed Document and the LSInput it came from. Both are
 * filled through package-only setters and read as null until then.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSLoadEvent;

public class XMLLSLoadEvent
    extends XMLDOMEvent
    implements LSLoadEvent {

    public XMLLSLoadEvent() {
        super("ls-load");
    }

    public Document getNewDocument() {
        return doc;
    }

    public LSInput getInput() {
        return input;
    }
    
    void setNewDocument(Document doc) {
        this.doc = doc;
    }
    
    void setInputSource(LSInput input) {
        this.input = input;
    }


    private Document doc;
    private LSInput input;
}
