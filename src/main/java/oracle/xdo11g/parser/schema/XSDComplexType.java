/*
 * Models an XML Schema complex type: the particles it declares (typeGroup), its attributes
 * (attrGroup), an optional simple content type, its base type and derivation method, and its
 * block, final and abstract flags held in a BitSet. One shared urType instance, built in the
 * static initializer, stands for anyType. It is a single sequence holding a lax element wildcard
 * that may occur any number of times, plus an attribute wildcard and mixed content. Callers set
 * content, base and derivation while parsing, then call postProcess. postProcess wraps the
 * declared particles in a top-level group, resolves attributes, checks restrictions and passes the
 * path structures on to that group. Derivation and substitution queries walk up the base-type
 * chain.
 */
package oracle.xdo11g.parser.schema;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.util.FastVector;

/**
 * XMLSchema Type Definition.
 */
public class XSDComplexType extends XSDNode
{
    /**
     * Stays null until postProcess builds it, so getGroup returns null before then and
     * getChildElements cannot run yet.
     */
    XSDGroup        group;              // List of particle for this complexType
    /**
     * Set through initTypeGroup or setTypeGroup, and both make this type the group's parent.
     */
    XSDGroup        typeGroup;

    /**
     * Created in the constructor, so it is never null from there on. Its restriction flag is kept
     * in step with derivedBy by setDerivedBy.
     */
    XSDAttrGroup    attrGroup;
    XSDSimpleType   simpleType;

    /**
     * Indexed by the I* bit constants (0 to 7), which is why the constructor sizes it to 8.
     * isDerivedFrom ORs the bits of each base into the caller's set.
     */
    BitSet          properties;         // useful info are:
                                        // ABSTRACT, BLOCKEXT, BLOCKRST

    boolean         simpleContent;
    /**
     * One of EMPTY, TEXT_ONLY, ELEMENT_ONLY or MIXED, or UNDEF until setContent or setMixedContent
     * is called.
     */
    int             content;
    /**
     * Holds an interned _restriction, _extension or _undef, so the methods below compare it with
     * == rather than equals.
     */
    String          derivedBy;


    /**
     * Filled by setBaseRef and only printed here; resolving the name into base happens through
     * setBaseType.
     */
    String          refNamespace;
    String          refLocalname;
    String          includingNS;
    /**
     * May hold a complex or a simple type. isDerivedFrom hands off when it meets a simple base.
     */
    XSDNode              base;
    /**
     * Moves from BASE_RESOLVED to BASE_UNRESOLVED in setBaseRef, and back again in setBaseType.
     */
    int             refState;

    // index = 7 ==> BASE_UNRESOLVED
    boolean         parsed;

    
    /**
     * The shared anyType instance. Several methods stop their walk up the base chain when they
     * reach it.
     */
    static XSDComplexType urType;
    /**
     * BlockAll holds the three block bits and FinalAll the four final bits. BFNONE stays empty and
     * serves as the "nothing blocked" set in isValidRestriction.
     */
    static BitSet BlockAll;
    static BitSet FinalAll;
    static BitSet BFNONE;
    
    /**
     * The body is empty. Calling a static method forces class initialization, so after this
     * returns the static block below has run.
     */
    public static void init() throws XSDException
    {
    }
    
    /**
     * Builds urType and the shared flag sets once, when the class is loaded.
     */
    static 
    {
        try
        {
            XSDComplexType n, n1;
            n1 = n = new XSDComplexType();
            // SEQ gives the type group exactly one occurrence (minOccurs and maxOccurs both 1).
            n1.initTypeGroup(XSDConstantValues.SEQ);
            n.targetNS = XSDConstantValues.XSDRECNS; 

            // <any minOccurs='0' maxOccurs='unbounded' processContent='lax'/>
            
            XSDAny n2 = new XSDAny();
            // Unbounded and optional, with lax processing, so any sequence of elements is
            // accepted.
            n2.setMaxOccurs(XSDConstantValues.INFINITY); 
            n2.setMinOccurs(0);
            n2.setProcessContents(XSDConstantValues._lax);
            n1.typeGroup.addParticleNode(n2);
            // The attribute wildcard lets the ur-type accept any attribute.
            XSDAny anyAttr = new XSDAny(XSDConstantValues.ANY_ATTRIBUTE); 
            n1.attrGroup.setWildcard(anyAttr);
            n1.setContent(XSDConstantValues._mixed);
            // postProcess returns early for urType, but urType is still null at this point. The
            // full processing therefore runs and builds the wrapping group used on the next line.
            n1.postProcess(new FastVector(4),new Hashtable(10));
            n1.group.buildPathTable(null,null,0);
            // Assigned only after processing, for the reason given above.
            urType = n;
            
            BlockAll = new BitSet(8);
            FinalAll = new BitSet(8);
            BFNONE   = new BitSet(8);
            BlockAll.set(XSDConstantValues.IBLOCKSUB);
            BlockAll.set(XSDConstantValues.IBLOCKEXT);
            BlockAll.set(XSDConstantValues.IBLOCKRST);
            FinalAll.set(XSDConstantValues.IFINALEXT);
            FinalAll.set(XSDConstantValues.IFINALRST);
            FinalAll.set(XSDConstantValues.IFINALLIST);
            FinalAll.set(XSDConstantValues.IFINALUNION);
        }
        catch (Exception e)
        {    
        }
            
    }
    /**
     * Package-private. It starts a type with no base, an undefined derivation, content UNDEF, no
     * flags and its own attribute group.
     */
    XSDComplexType()
    {
        nodeType   = XSDConstantValues.TYPE;
        base       = null;
        derivedBy  = XSDConstantValues._undef;
        refState   = XSDConstantValues.BASE_RESOLVED;
        content    = XSDConstantValues.UNDEF;
        attrGroup  = new XSDAttrGroup(XSDConstantValues.ATTRIBUTE_GROUP);
        attrGroup.parent=this;
        properties = new BitSet(8);
        parsed     = true;
    }

    /**
     * SEQ gives occurrences 1..1 and CHOICE gives 0..INFINITY. For any other order, such as ALL,
     * the new group keeps its own default occurrence values.
     */
    void initTypeGroup(int order)
    {
        typeGroup    = new XSDGroup();
        typeGroup.order = order;

        if (order == XSDConstantValues.SEQ)
        {
            typeGroup.minOccurs = 1;
            typeGroup.maxOccurs = 1;
        }
        else if (order == XSDConstantValues.CHOICE)
        {
                typeGroup.minOccurs = 0;
                typeGroup.maxOccurs = XSDConstantValues.INFINITY;
        }
        
        typeGroup.parent = this;
    }

    void setTypeGroup(XSDGroup group)
    {
        typeGroup = group;
        typeGroup.parent = this;
    }
    
    public XSDSimpleType getSimpleType()
    {
        return simpleType;
    }
    
    /**
     * An anonymous type (name is null) other than urType defers to its base. For example, an
     * unnamed restriction of a named type T returns T. An unnamed type with no base returns null,
     * and a named type returns itself.
     */
    public XSDNode getNamedBaseType()
    {
        if (name == null && this != urType)
        {
            if (base != null)
                return ((XSDNode)base).getNamedBaseType();
            else
                return null;
        }
        else
                return this;
    }


    /**
     * Returns 0 at once for urType. Otherwise it creates the wrapper group only on the first call,
     * so repeated calls reuse it.
     */
    int postProcess(FastVector pathVector, Hashtable pathTable) throws Exception
    {
        if (this == urType)
            return 0;
        
        if (group == null)
        {
            group = new XSDGroup();
            group.topGroup = true;
            group.parent   = this;
            group.order    = XSDConstantValues.SEQ;
            group.minOccurs= 1;
            group.maxOccurs= 1;
            
            // With no particle group, the wrapper holds the simple type, after its derivation is
            // parsed. If there is no simple type either, the wrapper stays empty.
            if (typeGroup == null)
            {
                if (simpleType != null)
                {
                    simpleType.parseDerivation();
                    group.nodeVector.add(simpleType);
                    group.vectorSize = group.nodeVector.size();
                }
            }
            else
                group.addParticleNode(typeGroup);
        }
        // Attributes are resolved before the restriction check, because isValidRestriction
        // compares this type's attribute group with the base's.
        resolveAttrGroup();

        if (derivedBy == XSDConstantValues._restriction)
        {
            // The cast requires that a restriction base, when present, is an XSDComplexType.
            if (base != null && !isValidRestriction((XSDComplexType)base))
            {
                throw new XSDException(XSDConstants.INVALID_DERIVATION, 
                                       ((XSDNode)base).name, domNode);
            }
        }
        group.postProcess(pathVector,pathTable);
        return 0;
    }

    /**
     * urType is a valid base for anything. After that, the attributes must restrict the base's
     * attributes. If both types have simple content, the answer comes from simple-type derivation
     * with no blocks. Otherwise empty content needs a base that can be empty, and mixed content
     * needs a mixed base. Any other case passes.
     */
    boolean isValidRestriction(XSDComplexType base)
    {
        if (base  == urType)
            return true; 

        if (!attrGroup.isValidRestriction(base.attrGroup))
            return false;

        if (simpleContent && base.simpleContent)
        {
            return simpleType.isDerivedFrom(base.simpleType,
                                            BFNONE);
        }
        
        if (content == XSDConstants.EMPTY && !(base.isEmptiable()))
            return false;

        if (content == XSDConstants.MIXED &&
            base.content != XSDConstants.MIXED)
            return false;
        
        return true;
    }

    public XSDGroup getGroup()
    {
        return group;
    }

    /**
     * Reads the group's element list and builds the path table on demand if the list is missing.
     * It returns null when that build throws or still leaves no list; otherwise it copies the list
     * into a new array.
     */
    public XSDNode[] getChildElements()
    {
        FastVector nv = group.elemList;
        if (nv ==null)
        {
            try 
            {
                group.buildPathTable(null,null,0);
            }
            catch (Exception e) { return null; }
            nv = group.elemList;
        }
        if (nv == null) return null; 
        int length = nv.size();
        XSDNode [] nodes = new XSDNode[length]; 

        for (int i=0; i < length; i++)
        {
            nodes[i] = (XSDNode)nv.elementAt(i);
        }
        return nodes;
    }
    
    void resolveAttrGroup() throws XSDException
    {   
        attrGroup.resolveGroup();
    }

    public XSDGroup getTypeGroup()
    {
        return typeGroup;
    }
    
    XSDAttrGroup getAttrGroup()
    {
        return attrGroup;
    }

    /**
     * Marks the base as unresolved until setBaseType supplies the node.
     */
    void setBaseRef(String ns, String name)
    {
        refLocalname = name;
        refNamespace = ns;
        refState     = XSDConstantValues.BASE_UNRESOLVED;
    }
    
    void setBaseType(XSDNode base)
    {
        this.base = base;
        refState      = XSDConstantValues.BASE_RESOLVED;
    }
    
    public XSDNode getBaseType()
    {
        return (XSDNode) base;
    }

    public String getRefLocalname() { return refLocalname; }

    /**
     * Null input throws NullPointerException from intern. Interning lets the == comparisons below
     * match the constant literals. Any value other than restriction or extension throws.
     */
    void setDerivedBy(String der) throws XSDException
    {
        der = der.intern();

        if (der != XSDConstantValues._restriction && 
            der != XSDConstantValues._extension)
        {
            throw  new XSDException();
        } 
        
        derivedBy = (String) der;
        attrGroup.restriction = (der == XSDConstantValues._restriction);
    }
    
    /**
     * Maps the four content keywords to their int codes after interning the input; anything else
     * throws XSDException.
     */
    void setContent(String content) throws XSDException
    {
        content = content.intern(); 
        if (content == XSDConstantValues._textOnly)
            this.content = XSDConstants.TEXT_ONLY;
        else if (content == XSDConstantValues._mixed)
            this.content = XSDConstants.MIXED;
        else if (content == XSDConstantValues._elementOnly)
            this.content = XSDConstants.ELEMENT_ONLY;
        else if (content == XSDConstantValues._empty)
            this.content = XSDConstants.EMPTY;
        else
            throw new XSDException();
    }

    /**
     * Never yields EMPTY; false always means ELEMENT_ONLY.
     */
    void setMixedContent(boolean val)
    {
        if (val)
            content = XSDConstants.MIXED;
        else
            content = XSDConstants.ELEMENT_ONLY;
    }

    public int getContent()
    {
        return content;
    }
    
    BitSet getProperties()
    {
        return properties;
    }
    
    /**
     * Only sets the abstract bit, never clears it, so passing false leaves an earlier true in
     * place.
     */
    void setAbstract(boolean val)
    {
        if (val)
            properties.set(XSDConstantValues.IABSTRACT);
    }

    void setSimpleContent(boolean simpleContent)
    {
        this.simpleContent = simpleContent; 
    }
    
    boolean isParsed()
    {
        return parsed;
    }
    
    public boolean isAbstract()
    {
        return properties.get(XSDConstantValues.IABSTRACT);
    }

    public boolean isSimpleContent()
    {
        return simpleContent;
    }

    /**
     * Simple content or EMPTY content counts as emptiable. Otherwise the declared particle group
     * decides, and a type with no particles is emptiable.
     */
    boolean isEmptiable()
    {
        if (simpleContent)
            return true;
        if (content == XSDConstants.EMPTY)
            return true;
        if (typeGroup != null)
            return typeGroup.isEmptiable();
        else
            return true;
            // no particle contained 
    }
    
    /**
     * Returns null when the type declares no particle group; otherwise it copies the group's
     * direct nodes into a new array.
     */
    public XSDNode[] getElementSet()
    {
        if (typeGroup != null)
        {
            Vector nodeVector = typeGroup.getNodeVector();
            XSDNode[] nodes = new XSDNode[nodeVector.size()];
            nodeVector.copyInto(nodes); 
            return nodes;
        }
        return null;
    }
    
    public XSDNode[] getBaseElementSet()
  {
        if (base != null && base instanceof XSDComplexType
            && ((XSDComplexType) base).getTypeGroup() != null)
            {
            Vector nodeVector = ((XSDComplexType) base).getTypeGroup().getNodeVector();
                XSDNode[] nodes = new XSDNode[nodeVector.size()];
                nodeVector.copyInto(nodes);
                return nodes;
            }
        return null;
    }
    
    public XSDNode[] getAttributeSet()
    {
        int size = attrGroup.length();
        if (attrGroup.wildcard != null)
            size++;

        XSDNode[] attributes = new XSDNode[size];
        if (size > 0)
        {
            for (int i=0; i<size-1; i++)
                    attributes[i] = new XSDElement((XSDAttribute)attrGroup.item(i));
            if (attrGroup.wildcard != null)
                attributes[size-1] = attrGroup.wildcard;
            else
                attributes[size-1] = new XSDElement((XSDAttribute)attrGroup.item(size-1));
        }

            return attributes;
    }
    
    public XSDAttribute[] getAttributeDeclarations() // return all local and group declared attributes.
    {
        int size = attrGroup.length();
        XSDAttribute[] attributes = new XSDAttribute[size];
        System.arraycopy(attrGroup.nodeVector, 0, attributes, 0, size);
        return attributes;      
    }
    
    /**
     * A null namespace is turned into "" before the lookup.
     */
    public XSDAttribute getAttributeDeclaration(String ns, String voc)
    {
        if (ns == null)
            ns = "";
        return attrGroup.getAttributeDeclaration(ns, voc);
    }
  
    public XSDAny getAttributeWildcard()
    {
        return attrGroup.wildcard;
    }
    
    /**
     * Returns null for a type that is its own base, and for a missing base or a simple base.
     */
    public XSDNode[] getBaseAttributeSet()
    {
        if (base == this) return null;
            
        if (base != null && base instanceof XSDComplexType)
            {
            return ((XSDComplexType)base).getAttributeSet();
            } 
        return null;
    }
    
    /**
     * Returns 2 for restriction, 1 for extension and 0 when the derivation is undefined.
     */
    public short getDerivationMethod()
    { 
        if (derivedBy == XSDConstantValues._restriction)
            return 2;
        else if (derivedBy == XSDConstantValues._extension)
            return 1;
        else
            return 0;
    }

    public String getDerivedMethod()
    {
        return derivedBy;
    }

    public boolean isUrType()
    {
        if (this == urType)
            return true;
        else
            return false;
    }
    
    /**
     * Walks up the base type chain looking for tm, honouring the
     * extension/restriction blocks collected in subtype.
     */
    boolean isDerivedFrom(XSDNode tm, BitSet subtype)
    {
                    
        // Walks up the base chain from this type, ORing each base's properties into subtype, so
        // the caller's set is changed. For example, if A is derived from B and tm is B, the first
        // step moves to B and merges B's flags, and the second step matches.
        boolean baseTypeDerivedType = false;	
        boolean baseTypeRestrictedType = false;
        XSDComplexType tp = this;	
        while (tp != null) 
        {
                        
            if (tp == tm)
            {
                // At the target, a recorded restriction fails if IBLOCKRST is set, and a recorded
                // extension fails if IBLOCKEXT is set.
                return ( !baseTypeRestrictedType || 
                         !subtype.get(XSDConstantValues.IBLOCKRST)) &&
                    ( !baseTypeDerivedType || 
                      !subtype.get(XSDConstantValues.IBLOCKEXT)); 
            }
            else 
            {
                XSDNode btp = tp.getBaseType();
                if( btp instanceof XSDSimpleType) 
                {
                    // A simple base ends the walk, and the simple type's own check gives the
                    // answer.
                    return ( (XSDSimpleType)(btp) ).isDerivedFrom(tm, subtype);
                }
                else 
                {
                    if (derivedBy == XSDConstantValues._restriction )
                    {
                        baseTypeRestrictedType = true;
                    }
                    if (derivedBy == XSDConstantValues._extension )
                    {
                        baseTypeDerivedType = true;
                    }
                    // A null base, or a type that is its own base, ends the walk with false.
                    if ( btp != null  && tp != btp)
                    {
                        tp = ( XSDComplexType ) btp;
                        subtype.or(((XSDComplexType)tp).getProperties());
                    }
                    else 
                        return false;
                    }
            }
        }
        return false;
    }                   

    /**
     * Returns true at tm. It returns false as soon as this type's derivation method is one of the
     * blocked kinds; otherwise it recurses into the base, stopping with false at urType or at a
     * missing base.
     */
    boolean isSubstitutableFor(XSDNode tm, 
                               boolean baseTypeRestrictedType,
                               boolean baseTypeExtendedType)
    {
        if (this == tm)
            return true;                
        if (baseTypeRestrictedType && (derivedBy == XSDConstantValues._restriction) )
            return false;
        if (baseTypeExtendedType && (derivedBy == XSDConstantValues._extension) )
            return false; 
        if (base != null && this != XSDComplexType.urType)
        {
            return  base.isSubstitutableFor(tm, baseTypeRestrictedType, baseTypeExtendedType);
        }
        else 
        {
                return false;
        }
    } 
        
    /**
     * Both block bits give "#all" and a single bit gives its keyword. With neither bit set it
     * returns "", which print uses to skip the line.
     */
    String getBlockString()
    {
        if (properties.get(XSDConstantValues.IBLOCKEXT))
        {
            if (properties.get(XSDConstantValues.IBLOCKRST))
            {
                return XSDConstantValues._nall;
            }
            else
            {
                return XSDConstantValues._extension;
            }
        }
        else
        {
            if (properties.get(XSDConstantValues.IBLOCKRST))
            {    
                return XSDConstantValues._restriction; 
            }
            else
            {
                return "";
            }
        }
    }
    
    
        
    /**
     * Both final bits give "extension restriction". The list and union bits are not reflected
     * here.
     */
    String getFinalString()
    {
        if (properties.get(XSDConstantValues.IFINALEXT))
        {
            if (properties.get(XSDConstantValues.IFINALRST))
            {
                String a = XSDConstantValues._extension;
                String b = XSDConstantValues._restriction; 
                a = a.concat(" "); 
                return a.concat(b); 
            }
            else
            {
                return XSDConstantValues._extension;   
            }
        }
        else
        {
            if (properties.get(XSDConstantValues.IFINALRST))
            {    
                return XSDConstantValues._restriction; 
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Writes to standard output at indent n, with the attribute group, particle group and simple
     * type nested at n+3.
     */
    void print(int n)
  {
        printSTag(n);
        if (isAbstract())
                System.out.println(indent(n) + "abstract = true");
            else
                System.out.println(indent(n) + "abstract = false");
        switch (content)
        {
            case XSDConstants.ELEMENT_ONLY :
                System.out.println(indent(n) + "content = " + "elementOnly");
                break;
                case XSDConstants.TEXT_ONLY:
                System.out.println(indent(n) + "content = " + "textOnly");
                break;
            case XSDConstants.EMPTY :
                System.out.println(indent(n) + "content = " + "empty");
                break;
            case XSDConstants.MIXED :
                System.out.println(indent(n) + "content = " + "mixed");
                break;
            default :
                break;
        }
        // The derivation line is skipped while the derivation is still undefined.
        if (derivedBy != XSDConstantValues._undef)
                System.out.println(indent(n)+"derivedBy = " + derivedBy);
        String blockAtt = getBlockString();
        if (!blockAtt.equals(""))
                System.out.println(indent(n)+"block =" + blockAtt);
        String finalAtt = getFinalString();
        if (!finalAtt.equals(""))
                System.out.println(indent(n)+"final =" + finalAtt);
        if (refLocalname != null)
        {
                System.out.print(indent(n)+"ref = " + refNamespace);
                System.out.println(":"+refLocalname);
        }
        printSTagEnd(n);
    	super.printAnnotation();

        if (attrGroup != null)
            attrGroup.print(n+3);        
        if (typeGroup != null)
            typeGroup.print(n+3);
        if (simpleType != null)
                simpleType.print(n+3);
        printETag(n);
  }
}
