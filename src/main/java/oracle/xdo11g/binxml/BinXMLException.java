package oracle.xdo11g.binxml;

import oracle.xdo11g.util.XMLError;

import org.xml.sax.Locator;

/** Common exception for the BinXML package **/
public class BinXMLException extends Exception {
    /** Force root cause to be embedded **/
    BinXMLException( Exception cause ) {
        // Passing the cause to Exception also sets the message to the cause's toString.
        super(cause);
    }
    /**
     * The int is not stored, so message and cause stay null.
     */
    BinXMLException( int cause ){}
    /**
        Exception with a message.
    **/
    BinXMLException( String msg ) {
        super(msg);
    }
    /**
       No locator is available; always returns null.
    **/
    public Locator getLocator() {
        return null;
    }

    /**
     * These accessors always return null, whichever constructor was used.
     */
    String getError() {
        return null;
    }
    String getWarning() {
        return null;
    }
    String getFatalError() {
        return null;
    }
    XMLError error;
}
