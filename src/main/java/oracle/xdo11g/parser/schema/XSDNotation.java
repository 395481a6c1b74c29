/*
 * Holds a top-level notation component and its public and system identifiers, and prints it as an
 * indented tag. Each constructor runs the base initialisation first and then sets the node type to
 * 25.
 */
package oracle.xdo11g.parser.schema;

/**
 * corresponds to a top level notation element
 * 
 */
class XSDNotation extends XSDNode{
    
    String publicID;
    String systemID;
      
    XSDNotation(){
        init();
    }
    
    XSDNotation(String namespace, String localname){
        super(namespace, localname);
        // The base constructor has already stored the namespace and local name; this init only
        // sets the node type, so they are kept.
        init();
    }
    
    private void init(){
        nodeType = 25;
    }
    
    void setPublicID(String s){
        publicID = s;
    }
    
    void setSystemID(String s){
        systemID = s;
    }
    
    /**
     * Prints the shared start-tag lines, then one line for each identifier that is set, then the
     * start-tag end and the end tag.
     */
    void print(int numIndents){
        printSTag(numIndents);
        if( publicID != null){
            System.out.println(indent(numIndents)+"public ="+publicID);
        }
        if( systemID != null){
            System.out.println(indent(numIndents)+"system ="+systemID);
        }
        printSTagEnd(numIndents);
        printETag(numIndents);
    }
}
