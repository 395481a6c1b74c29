package oracle.xdo11g.jaxp;

import javax.xml.transform.sax.TransformerHandler;

/**
 * JAXP TransformerHandler type for a transform fed by SAX events. The handler owns its document
 * start and end, so XSLEventHandler does not pass them on to one used as its output.
 */
public abstract class JXTransformerHandler implements TransformerHandler {
}
