package oracle.xdo11g.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxNameHash;

/**
 * Base class for the classes of all the nodes in an 
 * XMLSchema DOM tree. 
 * 
 */
public class XSDNode implements XSDComponent, XSDConstantValues {

    /**
     * name of the schema component
     */
    String name;  
    /**
     * target namespace of this component
     */
    String targetNS;
    /**
     * ID of this component
     */
    String id;
    /**
     * the node type of this component
     *@see XSDConstantValues
     */
    int nodeType;
    /**
     * the parent of this component
     */
    XSDNode parent;
    /**
     * the annotation of this component
     */
    XSDAnnotation annotation; 
    /**
     * instructs whether the posvalue table needs to 
     * be rebuild for the tree rooted at this node
     */
    boolean isClean;
    /**
     * The node in MiniDOM tree corresponding to this node
     */ 
    XMLElement domNode;
    /**
     * instructs whether this component has been parsed from DOM tree
     * or has been copied from somewhere else 
     */
    boolean parsed;
    
    /*
     * This local string is used in printing the schema document.
     * The function indent uses it to return a substring based 
     * on the number of white spaces required.
     * 
     */
    private static final String _indent = 
        "                                                                     ";  
    
    /**
     * Leaves the name null and the target namespace empty. Subclasses set nodeType after this
     * runs.
     */
    XSDNode(){
        init();
    }
    
    XSDNode(String tns, String localname){
        init();
        targetNS = tns;
        name = localname;
    }
    
    /**
     * Called first by both constructors, so constructor arguments override these defaults.
     */
    private void init(){
        nodeType = 0;
        isClean = true;
        targetNS = "";
        name = null;
        id = null;
    }
   
    /**
    * gets the underlying DOM element

    * @return    XMLElement
    */
    public XMLElement getDomNode(){
        return domNode;
    }
    
    /**
    * This method returns the nodetype of the schema component
    * @return      the node type
     * @see XSDConstantValues
    */
    public int getNodeType(){
        return nodeType;
    }
      
    /**
     * Checks whether node type is same as that specified 
     * @return true is the node type is same as passed 
     * @param nt -node type to be compared
     * @see XSDConstantValues
     */
    public boolean isNodeType(int nt){
        return (nodeType == nt);
    }
    
    /**
     * differentiates between the parent being top level or anonymous.
     */
    boolean isTopLevel(){
        // True only when the direct parent is the schema node. Components nested inside other
        // components return false.
        return (parent instanceof XMLSchemaNode);
    }
    
    /**
     * The name is stored before the NCName check, so the field keeps the value even when
     * XSDException is thrown. A null argument fails at intern.
     */
    void setName(String s) throws XSDException {
        name = s.intern();
        if( !XSDSimpleType.isNCName(s) )
            throw new XSDException( 24507,  s, "name" );
    }
   
    /**
     * This method returns "name" attribute of the schema componets
     *
     *
     * @return    String
     */
    
    public String getName() {
        return name;
    }
    
    /**
     * This method returns fully qualified name of the schema node.
     * The returned QName has localname as the schema node's local name
     * and the namespace is the target namespace of  the schema
     * @return      QName
     */
    public QName getQName() {
        // Overwrites targetNS with the value from getTargetNS, so a namespace given to the
        // constructor or setNSName is replaced here.
        targetNS = getTargetNS();
        if(name!=null)
            return (QxNameHash.create(targetNS,name,"",name));
        // An unnamed node yields a QName only if it is the ur-type, which maps to anyType in the
        // XML Schema namespace. Any other anonymous node gives null.
        if(this == XSDComplexType.urType) {
            return (QxNameHash.create("http://www.w3.org/2001/XMLSchema","anyType","", 
                                                    "anyType"));
        }
        return null;
    }
    
    //    default implementation
    /**
    * This returns the built in data type  
    * or in case of complextype the type it is 
    * derived from
    *
    * @return      XSDNode
    */
   public XSDNode getNamedBaseType(){
       return null;
   }
   
   //    default implementation
   /**
    * This method returns the local name of the refer "ref"attribute 
    *
    * @return      String
    */
    public String getRefLocalname(){
        return null;
    }
    
    /* this method is used to return an informative string 
    * about the component in which this component exists
    * @returns "schema" for a node without parent, otherwise the name
    * of the nearest named ancestor
    */
    String getContainerName(){
        // Walks up past anonymous ancestors. The first named ancestor wins, and "schema" is
        // returned once a parentless node is reached.
        if(parent==null )
            return "schema";
        else if(parent.getName()!=null)
            return parent.getName();
        else 
            return parent.getContainerName();
    }    
   
    void setNSName(String namespace, String localname){
        targetNS = namespace;
        name = localname;
    }
    
    /**
    * This method returns the target namespace of the schema component

    * @return    String
    */
    public String getTargetNS(){
        // A node with a parent asks the parent. A parentless node returns its targetNS field.
        if(parent != null)
            // request for target namespace goes up the tree till schema is reached
            return parent.getTargetNS();
        else
            return targetNS;
    }
    
    /**
    * This method returns the schema in which this schemacomponent is defined
    *
    * @return      XMLSchema
    */
    public XMLSchema getOwnerSchema(){
        // Climbs parents until an XMLSchema is found. A tree with no schema at its top returns
        // null.
        if(this instanceof XMLSchema)
            return(XMLSchema)this;
        else if (parent != null)
            return parent.getOwnerSchema();
        return null;
    }
    
    /**
    * This method return the annotation of the schema component

    * @return    XSDAnnotation
    */
    public XSDAnnotation getAnnotation(){
        return annotation;
    }
    
    /**
    * This method is used to set annotation of the schema component to a given parameter

    * @param     XSDAnnotation a
    */
    public void  setAnnotation(XSDAnnotation a){
        annotation=a;
    }
    
    /**
     * This method prints the annotation of the schema component
     *     
     */ 
    void printAnnotation(){
    }
    
    /**
    * This method returns the annotation for the refered object 
    * from the current component. If it refers none, return null
    * 
    * @return    XSDAnnotation
    */
    public XSDAnnotation getRefAnnotation(){
        return null;
    }
    
    /**
    * This method returns the parent node of a schema component. Returns null for a schema
    *
    * @return      XSDNode
    **/
    public XSDNode getParent(){
        return parent;
    }
    
    /**
     * The base component matches itself whatever namespace and local name are asked for.
     */
    XSDNode getMatchingNode(XMLSchema xmlSchema, String nsURI, String localname){
        return this;
    }
    
    int getWidth() {
        return 1;
    }
    
    /**
     * Unlike setName, the id is checked first and stored only if it is an NCName.
     */
    void setID(String s) throws XSDException{
        if( !XSDSimpleType.isNCName(s) )
            throw new XSDException( 24507,  s, "id" );
        id = s.intern();
    }
    
    /**
     * This function adds other attribute to annotation object
     * Some attributes of the schema components cannot be parsed 
     * by the way other attributes are parsed, so this funtion handles it
     */
    void addAnnotationAttr(XMLAttr attr){
        // Namespace declarations, prefixed or the bare xmlns attribute, are skipped so they never
        // become annotation attributes. The annotation is created on the first attribute kept.
        String prefix = attr.getPrefix();
        /* this part is to neglect xmlns: prefix attributes */
        if( (prefix != null && prefix.equals("xmlns")) || 
            (attr.getNamespace().equals("") && attr.getName().equals("xmlns")) )
            return;
        if(annotation == null)
            annotation = new XSDAnnotation();
        annotation.addAttribute(attr);
    }
    
    /**
     * This method builds posValue table.
     */
    boolean buildPathTable(FastVector fv, byte[]value, int size) throws Exception{
        // The base node has no table to build and only marks itself clean.
        isClean = true;
        return true;
    }
    
    /*this method is used to fill up the table used for identity constraint of 
     * deterministic type.
     */
     void buildPaths(HashMap paths, int pos){
     
     }
     
     /*
      *this method is used to perform PSVI_ACTION on this component.
      */
      int postProcess(FastVector bookMark,Hashtable h)throws Exception {
        // Marks the node dirty so that its position table is built again.
        isClean = false;
        return 0;
      }
      
      boolean isParsed(){
        return false;
      }
    /**
     * This is a fundamental method to determine if this is 
     * derived from a type, not various other substitution 
     * groups introduced by derived elements. This function
     * checks whether type is derived from baseType given 
     * type axes               
     */       
    boolean isDerivedFrom(XSDNode baseType, BitSet derivations){
        return false;
    }
    
    /**
     * interface method for Simple and Complex type.
     */
    public boolean  isDerivedFrom(XSDNode baseType){
        return isDerivedFrom(baseType, XSDComplexType.BFNONE);
    }
    
    /**
     * returns if this type is builtin or not
     */
    public boolean isBuiltInDataType(){
        return false;
    }
    /**
     *This function returns whether two components (Element & Type)
     * substituatble or not when validating an instance document.
     */       
    boolean isSubstitutableFor(XSDNode obj,boolean block,boolean checkedDer) {
        return false;
    }
    
    /**
     * returns "disallowed substitutions", or "disallowed extension / restriction" 
                        for derivation control of element/choice block of types
     */
    BitSet getProperties(){
        return null;
    }
    
    /**
     * prints the tag name of this node to System.out
     */
    void print(){
       // Only the codes listed print a tag name. Other node types, such as 25, print nothing after
       // the bracket.
       switch(nodeType){
           case 0: System.out.print("any"); break;
           case 1: System.out.print("complexType"); break;
           case 2: System.out.print("simpleType"); break;
           case 3: System.out.print("element"); break;
           case 4: System.out.print("attribute"); break;
           case 5: System.out.print("group"); break;
           case 6: System.out.print("attributeGroup"); break;
           case 22: System.out.print("unique"); break;
           case 23: System.out.print("key"); break;
           case 24: System.out.print("keyref"); break;
           default: break;
       }
    }
    
    /**
     * Prints the bracket and tag name, then name and id on their own lines at the same indent. The
     * caller closes the tag with printSTagEnd or printEmptySTag.
     */
    void printSTag(int numIndents){
        System.out.print(indent(numIndents));
        System.out.print("<");
        print();
        System.out.println();
        if( name != null)
            System.out.println(indent(numIndents)+"name = "+name);
        if( id != null)
            System.out.println(indent(numIndents)+"id = "+id);
    }
    void printEmptySTag(int numIndents){
        System.out.print(indent(numIndents));
        System.out.println("/>");
    }
    void printSTagEnd(int numIndents){
        System.out.print(indent(numIndents));
        System.out.println(">");
    }
    void printETag(int numIndents){
        System.out.print(indent(numIndents));
        System.out.print("</");
        print();
        System.out.println(">");
    }
    void print(int numIndents){
        printSTag(numIndents);
    }
    //this method returns a substring based on the 
    //number of indents
    static String indent( int numIndents){
        // numIndents must lie between 0 and the length of the padding string. A larger or negative
        // value throws StringIndexOutOfBoundsException.
        return _indent.substring(0,numIndents);
    }
}
