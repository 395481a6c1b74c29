/*
 * Holds the state for one compressed stream: the format version and four separate code spaces, for
 * namespaces, element names, prefixes and attribute names, so each kind of name gets its own
 * numbering from zero. CXMLHandlerBase and the CXMLStream it writes to share one context.
 */
package oracle.xdo11g.comp;

/**	Represents current XML Context.
 */
public class CXMLContext implements CXMLConstants{

    byte cxml_version;
    CXMLCodeSpace nsCodeSpace;
    CXMLCodeSpace elemCodeSpace;
    CXMLCodeSpace prefixCodeSpace;
    CXMLCodeSpace attrCodeSpace;


    public CXMLContext(){
        cxml_version = CXML_VERSION_2;
        nsCodeSpace = new CXMLCodeSpace();
        elemCodeSpace = new CXMLCodeSpace();
        prefixCodeSpace = new CXMLCodeSpace();
        attrCodeSpace = new CXMLCodeSpace();
    }

    public CXMLCodeSpace getNSCodeSpace(){
        return nsCodeSpace;
    }

    public CXMLCodeSpace getElemCodeSpace(){
        return elemCodeSpace;
    }

    public CXMLCodeSpace getPrefixCodeSpace(){
        return prefixCodeSpace;
    }

    public CXMLCodeSpace getAttrCodeSpace(){
        return attrCodeSpace;
    }

    /**
     * Stores the byte as given, without checking it against the known versions.
     */
    public void setVersion(byte version){
        cxml_version = version;
    }

    public byte getVersion(){
        return cxml_version;
    }
}
