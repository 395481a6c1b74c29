/*
 * Models XML Schema simple type definitions (atomic, list and union) and checks lexical values
 * against them. A type is either a built-in made in the static initializer or is derived by
 * restriction, list or union. For a restriction, setBaseType copies the base's basic type, flags,
 * facets and variety, and the type's own facets are then applied on top. When a referenced type is
 * not yet available, parsed/resolved go false and facet settings are buffered in facetVals until
 * resolveReference and parseDerivation replay them. validateValue dispatches on variety, and the
 * static initializer fills the 47-entry built-in table and the QName-to-id map.
 */
package oracle.xdo11g.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.XMLUtil;

public class XSDSimpleType extends XSDNode implements XSDParticleNode, XSDTypeConstants
{

    /**
     * Local name to built-in type; also holds untypedAtomic, which has no slot in builtInArray.
     */
    static final Hashtable builtInTypes;
    /**
     * QName to index in builtInArray, filled by the loop at the end of the static initializer.
     */
    static final HashMap typeIdTable;
    /**
     * Indexed by built-in id: 0..19 by primitive basicType, 20..21 the two duration subtypes,
     * 22..34 the integer family, 35..43 string-derived types, 44..46 the list types.
     */
    static final XSDSimpleType builtInArray[];
    /**
     * Built-in id to the id reported by getBasicType(int): 0..22 map to themselves, 23..34 to 22,
     * 35..43 to 1 and 44..46 to 0.
     */
    static final int bltToPrim[];
    XSDSimpleType baseType;
    XSDSimpleType itemType;
    Vector memberTypes;
    /**
     * "#undef" until a constructor or setDerivation sets "atomic", "list" or "union"; compared by
     * identity throughout, so it must hold one of these literals.
     */
    String variety;
    String derivedBy;
    String refNamespace;
    String refName;
    /**
     * Primitive id that selects the data value parser and the row of tfTable; restrictions inherit
     * it from their base, so xs:integer keeps the decimal id 5.
     */
    int basicType;
    /**
     * False while the base or members are not yet parsed; setFacet and setEnumeration only apply
     * facets when both this and resolved are true.
     */
    boolean parsed;
    boolean resolved;
    /**
     * Slots indexed by the facet ids of getFacetId; slot 0 is never assigned by that mapping.
     * setBaseType shares the base's facet objects rather than copying them.
     */
    XSDConstrainingFacet facets[];
    /**
     * Facet values saved before the type can take them: slots 0..12 by facet id, enumeration
     * elements appended from index 13 onward.
     */
    Vector facetVals;
    /**
     * Marks facets declared by this type itself, as opposed to those inherited through
     * setBaseType, so a second declaration of the same facet can be rejected.
     */
    boolean isNewFacet[];
    /**
     * Inherited enumeration facet, set aside when this type declares its own enumeration; new
     * values must be included in it.
     */
    XSDConstrainingFacet enumFacet;
    /**
     * Bit flags: bits 16..21 hold the built-in id, 8 triggers ID checking and 16 IDREF recording
     * in validateValue; restrictions inherit the whole word from their base.
     */
    int fundamentals;
    /**
     * Six bits, enough for built-in ids 0..46.
     */
    static final int TYPE_FLAGS = 0x3f0000;
    /**
     * Bit 5 blocks use as a list item type, bit 6 blocks use as a union member and bit 7 is
     * reported by isAbstract; OR-ed in from the base by setBaseType.
     */
    BitSet properties;
    /**
     * Enumeration lexical value to its annotation, created on first use by setEnumeration.
     */
    HashMap enumAnnotations;
    /**
     * The anySimpleType instance at built-in index 0 and the default base of list, union and
     * primitive types.
     */
    public static final XSDSimpleType urType;
    public static final XSDSimpleType yearMonthDuration;
    public static final XSDSimpleType dayTimeDuration;
    public static final XSDSimpleType untypedAtomic;

    /**
     * Placeholder type with no facet array; facets stay null until setDerivation("restriction") or
     * getFacets allocates them. nodeType 2 is what addMemberType and resolveReference test to tell
     * a real simple type from an unresolved node.
     */
    public XSDSimpleType()
    {
        parsed = true;
        resolved = true;
        nodeType = 2;
        variety = "#undef";
        baseType = null;
        properties = new BitSet(8);
        basicType = 0;
    }

    /**
     * True when any bit of i is set in fundamentals.
     */
    public boolean hasFlag(int i)
    {
        return (fundamentals & i) != 0;
    }

    void setFlag(int i)
    {
        fundamentals |= i;
    }

    /**
     * Types without a parent, such as the built-ins, report the XML Schema namespace.
     */
    public String getTargetNS()
    {
        if(parent != null)
            return parent.getTargetNS();
        else
            return "http://www.w3.org/2001/XMLSchema";
    }

    public boolean isEmptiable()
    {
        return false;
    }

    /**
     * Walks up baseType until it finds a named type, so an anonymous restriction of xs:int returns
     * the xs:int instance; null when no ancestor has a name.
     */
    public XSDNode getNamedBaseType()
    {
        if(name != null)
            return this;
        if(baseType != null)
            return (XSDNode)baseType.getNamedBaseType();
        else
            return null;
    }

    /**
     * Identity test against the table slot for basicType, so a restriction of xs:string shares
     * basicType 1 but is not primitive.
     */
    public boolean isPrimitive()
    {
        return this == builtInArray[basicType];
    }

    public boolean isBuiltInDataType()
    {
        // Identity comparison with the literal that the static initializer assigns to every
        // built-in in builtInArray.
        return targetNS == "http://www.w3.org/2001/XMLSchema";
    }

    /**
     * Built-in constructor. While anySimpleType itself is being built urType is still null, so its
     * base is null, which is where base-chain walks stop.
     */
    public XSDSimpleType(int t, String n)
    {
        this();
        name = n;
        basicType = t;
        variety = "atomic";
        isNewFacet = new boolean[13];
        facets = new XSDConstrainingFacet[13];
        baseType = urType;
    }

    /**
     * Must run before setBaseType, addMemberType or setItemType, since those rely on the facet
     * arrays, memberTypes vector and variety set here. For a restriction the arrays start empty
     * and are filled by setBaseType; for list the item type is set separately.
     */
    void setDerivation(String s)
    {
        derivedBy = s;
        if(derivedBy == "restriction")
        {
            isNewFacet = new boolean[13];
            facets = new XSDConstrainingFacet[13];
        } else
        if(derivedBy == "union")
        {
            memberTypes = new Vector(4);
            variety = "union";
            baseType = urType;
        } else
        if(derivedBy == "list")
        {
            variety = "list";
            baseType = urType;
        }
    }

    public String getDerivedMethod()
    {
        return derivedBy;
    }

    /**
     * Defers the type lookup; resolveReference later finds the component by this namespace and
     * name.
     */
    void setReference(String ns, String rn)
    {
        refNamespace = ns;
        refName = rn;
        resolved = false;
        parsed = false;
    }

    boolean isValidRestriction(XSDSimpleType xsdsimpletype)
    {
        return true;
    }

    boolean isParsed()
    {
        return parsed;
    }

    boolean isResolved()
    {
        return resolved;
    }

    /**
     * Marks itself parsed first, which makes repeat calls no-ops and stops recursion through the
     * same type. For a restriction the base is parsed first so setBaseType can now copy its state,
     * then the saved facets are replayed. For example, slot 3 holding "100" becomes
     * setFacet(sFacets[3], "100"), and an entry at index 13 is replayed through setEnumeration
     * without an annotation. For a union each member, which must by now be a simple type, is
     * parsed.
     */
    void parseDerivation()
        throws XSDException
    {
        int n;
        if(parsed)
            return;
        parsed = true;
        if(derivedBy == "restriction")
        {
            if(baseType != null && !baseType.parsed)
                baseType.parseDerivation();
            if(baseType != null)
                setBaseType(baseType);
            if(facetVals != null)
            {
                n = facetVals.size();
                for(int i1 = 0; i1 < n; i1++)
                    if(facetVals.elementAt(i1) != null)
                        if(i1 < 13)
                            setFacet(sFacets[i1], (String)facetVals.elementAt(i1));
                        else
                            setEnumeration((XMLElement)facetVals.elementAt(i1), null);

            }
        } else
        if(derivedBy == "union")
        {
            for(int i = 0; i < memberTypes.size(); i++)
                ((XSDSimpleType)memberTypes.elementAt(i)).parseDerivation();

        }
    }

    /**
     * Looks up the referenced simple type (component kind 2) and returns null, leaving the type
     * unresolved, when it is absent. A restriction takes it as base, which may leave parsed false
     * if that base is unparsed. A list takes it as item type. A union swaps each placeholder
     * member for its looked-up type; any lookup that fails keeps resolved false, and an unparsed
     * member clears parsed. Returns the last type looked up, or null if none was.
     */
    XSDSimpleType resolveReference(XMLSchema xmlschema)
        throws XSDException
    {
        Object obj = null;
        if(derivedBy == "restriction")
        {
            obj = (XSDSimpleType)xmlschema.getComponent(refNamespace, refName, 2);
            if(obj == null)
                return null;
            resolved = true;
            setBaseType(((XSDSimpleType) (obj)));
        } else
        if(derivedBy == "list")
        {
            obj = (XSDSimpleType)xmlschema.getComponent(refNamespace, refName, 2);
            if(obj == null)
                return null;
            resolved = true;
            parsed = true;
            setItemType(((XSDSimpleType) (obj)));
        } else
        if(derivedBy == "union")
        {
            resolved = true;
            parsed = true;
            int m = memberTypes.size();
            for(int i = 0; i < m; i++)
            {
                XSDNode thisNode = (XSDNode)memberTypes.elementAt(i);
                if(thisNode.getNodeType() != 2)
                {
                    obj = (XSDSimpleType)xmlschema.getComponent(((XSDNode) (thisNode)).targetNS, thisNode.getName(), 2);
                    if(obj != null)
                    {
                        if(!((XSDSimpleType) (obj)).parsed)
                            parsed = false;
                        memberTypes.setElementAt(obj, i);
                    } else
                    {
                        resolved = false;
                    }
                }
            }

        }
        return ((XSDSimpleType) (obj));
    }

    /**
     * Only ids 0..19, the primitive slots, are accepted; anything else yields null.
     */
    public static XSDSimpleType getPrimitiveType(int btype)
    {
        if(btype >= 0 && btype < 20)
            return builtInArray[btype];
        else
            return null;
    }

    /**
     * Accepts all 47 built-in ids; out-of-range ids yield null.
     */
    public static XSDSimpleType getBuiltInType(int btype)
    {
        if(btype >= 0 && btype < 47)
            return builtInArray[btype];
        else
            return null;
    }

    /**
     * Builds a named type from assd. The method is compared by identity, and any string other than
     * the "list" and "union" literals, including null, yields a restriction.
     */
    public static XSDSimpleType derivedFrom(XSDSimpleType assd, String s, String method)
        throws XSDException
    {
        XSDSimpleType sd = new XSDSimpleType();
        sd.setName(s);
        if(method == "list")
        {
            sd.setDerivation("list");
            sd.setItemType(assd);
        } else
        if(method == "union")
        {
            sd.setDerivation("union");
            sd.addMemberType(assd);
        } else
        {
            sd.setDerivation("restriction");
            sd.setBaseType(assd);
        }
        return sd;
    }

    /**
     * If the base is not yet parsed, only the link is kept and this type is marked unparsed so
     * parseDerivation repeats the copy later. Otherwise basic type, flags, variety, item type and
     * member vector are taken over, and the base's facet references are copied into this type's
     * array. That array must already exist (from setDerivation("restriction")) whenever the base
     * has facets. isNewFacet is not touched, so each inherited facet can still be redeclared once.
     */
    void setBaseType(XSDSimpleType assd)
    {
        baseType = assd;
        if(!assd.parsed)
        {
            parsed = false;
            return;
        }
        basicType = assd.basicType;
        fundamentals = assd.fundamentals;
        if(assd.facets != null)
        {
            for(int i = 0; i < 13; i++)
                facets[i] = assd.facets[i];

        }
        variety = assd.variety;
        memberTypes = assd.memberTypes;
        itemType = assd.itemType;
        properties.or(assd.properties);
    }

    public Vector getMemberTypes()
    {
        return memberTypes;
    }

    public XSDSimpleType getItemType()
    {
        return itemType;
    }

    public Vector getEnumeration()
    {
        if(facets != null)
        {
            // Slot 10 is the enumeration facet.
            XSDConstrainingFacet enumFacet = facets[10];
            if(enumFacet != null)
                return enumFacet.getLexicalEnumeration();
        }
        return null;
    }

    /**
     * A node that is not yet a simple type is stored as a placeholder and marks the union
     * unresolved for resolveReference. A simple type with property bit 6 is rejected. A union
     * member is flattened into its own members, so adding A and then a union of B and C gives [A,
     * B, C].
     */
    void addMemberType(XSDNode xsdnode)
        throws XSDException
    {
        if(xsdnode.getNodeType() != 2)
        {
            resolved = false;
            memberTypes.addElement(xsdnode);
            return;
        }
        XSDSimpleType xsdsimpletype = (XSDSimpleType)xsdnode;
        if(xsdsimpletype.properties.get(6))
            throw new XSDException();
        if(xsdsimpletype.variety == "union")
        {
            Vector obj = xsdsimpletype.memberTypes;
            int n = obj.size();
            for(int i = 0; i < n; i++)
                addMemberType((XSDNode)obj.elementAt(i));

        } else
        {
            memberTypes.addElement(xsdsimpletype);
        }
    }

    /**
     * Only a list type may take an item type, and the item may be neither a list nor a type with
     * property bit 5.
     */
    void setItemType(XSDSimpleType assd)
        throws XSDException
    {
        if(variety != "list")
            throw new XSDException();
        if(assd.variety == "list")
            throw new XSDException();
        if(assd.properties.get(5))
            throw new XSDException();
        else
            itemType = assd;
    }

    public int getBasicType()
    {
        return basicType;
    }

    /**
     * No range check: ids outside 0..46 raise ArrayIndexOutOfBoundsException.
     */
    public static int getBasicType(int btype)
    {
        return bltToPrim[btype];
    }

    /**
     * Extracts bits 16..21. For xs:int (id 27) the static loop ORs in 27 << 16 = 0x1B0000, and
     * masking and shifting gives back 27. A user restriction of xs:int inherits fundamentals and
     * reports 27 as well.
     */
    public int getBuiltInId()
    {
        return (fundamentals & 0x3f0000) >> 16;
    }

    public boolean isAbstract()
    {
        return properties.get(7);
    }

    public XSDSimpleType getBase()
    {
        return baseType;
    }

    /**
     * Lists always collapse. String-based types (basicType 1) use their own whitespace facet or
     * default to preserve, so normalizedString reports "replace". anySimpleType yields an empty
     * string, and every other basic type yields collapse.
     */
    public String getWSFacetValue()
    {
        if(variety.equals("list"))
            return "collapse";
        switch(basicType)
        {
        case 1: // '\001'
            if(facets != null && facets[12] != null)
                return facets[12].getLexicalValue();
            else
                return "preserve";
        case 0: // '\0'
            return "";
        }
        return "collapse";
    }

    /**
     * Allocates an empty array for types that never had one, such as list or union types.
     */
    public XSDConstrainingFacet[] getFacets()
    {
        if(facets == null)
            facets = new XSDConstrainingFacet[13];
        return facets;
    }

    public String getVariety()
    {
        return variety;
    }

    /**
     * Returns the shared table itself, not a copy.
     */
    public static Hashtable getBuiltInDatatypes()
        throws XSDException
    {
        return builtInTypes;
    }

    /**
     * Returns -1 for any QName that is not one of the 47 indexed built-ins, including
     * untypedAtomic.
     */
    public static int getBuiltInTypeId(QName qname)
    {
        Object obj = (Integer)typeIdTable.get(qname);
        if(obj != null)
            return ((Integer) (obj)).intValue();
        else
            return -1;
    }

    /**
     * Only ids up to 22 (primitives, the two duration subtypes and integer) pass; unknown names
     * are already -1.
     */
    public static int getTypeId(QName qname)
    {
        int i = getBuiltInTypeId(qname);
        if(i <= 22)
            return i;
        else
            return -1;
    }

    /**
     * Looks up by local part, and only in the XML Schema namespace; untypedAtomic is found this
     * way though it has no id.
     */
    public static XSDSimpleType getBuiltInDatatype(QName qname)
    {
        String ns = qname.getNamespaceURI();
        String s = qname.getLocalPart();
        if(ns.equals("http://www.w3.org/2001/XMLSchema"))
            return (XSDSimpleType)builtInTypes.get(s);
        else
            return null;
    }

    BitSet getProperties()
    {
        return properties;
    }

    /**
     * A complex target matches only the complex ur-type. An atomic type against a union target
     * matches if it derives from any member. Otherwise the base chain is walked from this type.
     * Reaching the target succeeds unless a step has been taken and bit 2 of bitset is set. fl is
     * set from this type's own derivedBy, so for a restriction every ancestor after the first is
     * reached with fl 1. The walk ends at a null base or a type that is its own base.
     */
    boolean isDerivedFrom(XSDNode xsdnode, BitSet bitset)
    {
        int fl = 0;
        XSDSimpleType sd = null;
        if(xsdnode instanceof XSDComplexType)
        {
            if(xsdnode == XSDComplexType.urType)
                return true;
            else
                return false;
        }
        sd = (XSDSimpleType)xsdnode;
        if(variety == "atomic" && sd.variety == "union")
        {
            int n = sd.memberTypes.size();
            for(int i = 0; i < n; i++)
                if(isDerivedFrom((XSDSimpleType)sd.memberTypes.elementAt(i), bitset))
                    return true;

            return false;
        }
        XSDSimpleType bt;
        for(XSDSimpleType sd1 = this; sd1 != null; sd1 = bt)
        {
            bt = (XSDSimpleType)sd1.getBase();
            if(sd1 == sd)
            {
                if(fl == 0 || !bitset.get(2))
                    return true;
                else
                    return false;
            }
            if(derivedBy == "restriction")
                fl = 1;
            if(bt == null || sd1 == bt)
                break;
        }

        return false;
    }

    /**
     * Identity and the complex ur-type always qualify. Otherwise an atomic type recurses up its
     * base chain with blocking off, the simple ur-type accepts anything, and a union target
     * accepts a type substitutable for any one of its members.
     */
    boolean isSubstitutableFor(XSDNode xsdnode, boolean block, boolean checkedDer)
    {
        if(this == xsdnode || xsdnode == XSDComplexType.urType)
            return true;
        // When block is true, only identity or the complex ur-type qualifies.
        if(block)
            return false;
        if(variety == "atomic" && baseType != null && baseType.isSubstitutableFor(xsdnode, false, false))
            return true;
        if(xsdnode == urType || xsdnode == XSDComplexType.urType)
            return true;
        if((xsdnode instanceof XSDSimpleType) && ((XSDSimpleType)xsdnode).variety == "union")
        {
            XSDSimpleType xsdsimpletype = (XSDSimpleType)xsdnode;
            int n = xsdsimpletype.memberTypes.size();
            for(int i = 0; i < n; i++)
                if(isSubstitutableFor((XSDSimpleType)xsdsimpletype.memberTypes.elementAt(i), false, false))
                    return true;

        }
        return false;
    }

    /**
     * Simple types act as particles that occur exactly once; the occurrence setters below ignore
     * their argument.
     */
    public int getMinOccurs()
    {
        return 1;
    }

    public int getMaxOccurs()
    {
        return 1;
    }

    public void setMinOccurs(int i)
    {
    }

    public void setMaxOccurs(int i)
    {
    }

    /**
     * Takes the other simple type's 13 facet references; this type's facet array must already be
     * allocated.
     */
    public void setSource(XSDNode xsdnode)
        throws XSDException
    {
        XSDSimpleType sd = (XSDSimpleType)xsdnode;
        for(int i = 0; i < 13; i++)
            facets[i] = sd.facets[i];

    }

    /**
     * Without a validator, no whitespace processing, QName resolution or ID/IDREF bookkeeping is
     * done.
     */
    public void validateValue(String s)
        throws Exception {
        validateValue(s, null);
    }

    /**
     * Returns the type that accepted the value, which for a union is the matching member;
     * setEnumeration and getCanonicalForm use it to pick the data value's basic type.
     */
    XSDSimpleType validateValue(String s, XSDValidator validator)
        throws Exception
    {

        XSDDataValue dv = null;
        // The union's own pattern and enumeration are checked first, then members are tried in
        // order. The first member that accepts wins and every failure is swallowed, so error 24507
        // is raised only when no member accepts.
        if (variety == "union") {
            // pattern (11) and enumeration (10) facets of the union itself
            if (facets != null && facets[11] != null)
                facets[11].validateLexical(s);
            if (facets != null && facets[10] != null)
                facets[10].validateLexical(s);
            int n = memberTypes.size();
            int i = 0;
            while (i < n) {
                XSDSimpleType st = (XSDSimpleType) memberTypes.elementAt(i);
                try {
                    return st.validateValue(s, validator);
                } catch (Exception xre) {
                    i++;
                }
            }
            throw new XSDException(24507, s,
                                   name);
        } else if (variety == "list") {
            if (itemType == null)
                throw new XSDException(24507, s,
                                       name);
            // Items are split on StringTokenizer's default whitespace delimiters and each is
            // checked against the item type; n counts them. Pattern and enumeration apply to the
            // whitespace-processed text, and other facets apply to the count. For "a b c" with
            // maxLength 2, n is 3 and the length check fails.
            int n = 0;
            StringTokenizer tk = new StringTokenizer(s);
            while (tk.hasMoreTokens()) {
                String val = tk.nextToken();
                itemType.validateValue(val, validator);
                n++;
            }
            String textWs = processWS(s);
            if (facets != null) {
                for (int i = 1; i < 13; i++) {
                    if (facets[i] != null) {
                        if ( (i == 11) ||
                            (i == 10))
                            facets[i].validateLexical(textWs);
                        else
                            facets[i].validateLength(n);
                    }
                }
            }
        } else {
            // The data value object is reused from the validator when one is supplied, otherwise a
            // new one is made. Atomic types are assumed to have a facet array, since it is read
            // without a null check.
            String value = s;
            if (validator != null) {
                value = processWS(s);
            }

            if (validator != null) {
                dv = validator.getDataValue();
            }
            if (dv != null) {
                dv.setValue(basicType, value);
            } else {
                dv = new XSDDataValue(basicType, value);
            }
            // QName (18) or NOTATION (19)
            if (basicType == 18 ||
                basicType == 19) {
                if (validator != null) {
                    validator.checkQName(value, dv);
                }
            }

            for (int i = 1; i < 13; i++) {
                if (facets[i] != null)
                    facets[i].validateFacet(dv);
            }
            // Flag 8 marks ID and flag 16 IDREF; a type with both is only checked as ID.
            if (hasFlag(0x0008) && validator != null) {
                validator.checkID(value);
            } else if (hasFlag(0x0010) && validator != null) {
                validator.addIDRef(value);
            }

        }
        return this;
    }

    /**
     * Both strings are parsed with this type's basic type; 2 is returned when either fails to
     * parse.
     */
    public int compareValues(String s, String s1)
    {
        try
        {
            XSDDataValue xsddatavalue = new XSDDataValue(basicType, s);
            return xsddatavalue.compareTo(new XSDDataValue(basicType, s1));
        }
        catch(Exception exception)
        {
            return 2;
        }
    }

    /**
     * Whitespace is processed before validation, and the canonical value is built with the
     * accepting type's basic type, which matters for unions; any failure yields null.
     */
    String getCanonicalForm(String s)
    {

        String value = processWS(s);
        try
        {
            XSDSimpleType sd = validateValue(value, null);
            XSDDataValue dv = new XSDDataValue(sd.basicType, value);
            return dv.getCanonicalValue();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Only string-based types (basicType 1) consult the whitespace facet, and they return the
     * input unchanged when it is absent or "preserve". All other types collapse. For example, "
     * a\t\tb \n" becomes "  a  b  " after replacement, "a  b" after trim, and "a b" after the run
     * of spaces is squeezed.
     */
    String processWS(String s)
    {
        String ws = "collapse";
        if(basicType == 1)
            if(facets[12] == null)
                return s;
            else
            {
                ws = facets[12].getLexicalValue();
                if(ws.equals("preserve"))
                    return s;
            }

        s = s.replace('\t', ' ');
        s = s.replace('\n', ' ');
        s = s.replace('\r', ' ');
        // Identity comparison with the literal; the facet's lexical value must be that same string
        // instance for replace mode to stop here.
        if(ws == "replace")
            return s;
        s = s.trim();
        // The in-place compaction is possible because the write index never passes the read index.
        char cToAppend[] = s.toCharArray();
        int from = 0;
        int index = 0;
        boolean wasLastWhite = false;
        while(from < s.length())
            if(cToAppend[from] == ' ' && wasLastWhite)
            {
                from++;
            } else
            {
                cToAppend[index++] = cToAppend[from++];
                if(cToAppend[from - 1] == ' ')
                    wasLastWhite = true;
                else
                    wasLastWhite = false;
            }
        return new String(cToAppend, 0, index);
    }

    /**
     * The first call makes 13 empty slots. A second declaration of any facet other than
     * enumeration throws. Enumeration values are appended past slot 12 so they replay in order,
     * giving indices 13, 14 and so on for two values.
     */
    void saveFacet(String s, Object o)
        throws XSDException
    {
        if(facetVals == null)
        {
            facetVals = new Vector(23);
            facetVals.setSize(13);
        }
        int i = getFacetId(s);
        if(i >= 13 || facetVals.elementAt(i) != null)
            throw new XSDException();
        if(i == 10)
            facetVals.addElement(o);
        else
            facetVals.setElementAt(o, i);
    }

    /**
     * Once the type is parsed and resolved, the facet must be allowed for the variety. Atomic
     * types use the tfTable row for basicType: decimal (5) allows fractionDigits (6), while string
     * (1) rejects maxInclusive (3) with error 24504. Unions allow only enumeration and pattern,
     * and lists use uTable. Non-schema exceptions raised while applying the facet are reported as
     * 24504. Before that point the value is only saved for parseDerivation.
     */
    public void setFacet(String fid, String value)
        throws XSDException
    {
        if(parsed && resolved)
        {
            int facetId = getFacetId(fid);
            boolean isValid;
            if(variety == "atomic")
                isValid = tfTable[basicType][facetId] == 1;
            else
            if(variety == "union")
                isValid = facetId == 10 || facetId == 11;
            else
                isValid = (uTable[facetId] == 1);
            if(!isValid)
                throw new XSDException(24504, value, name, fid);
            try
            {
                setFacet(facetId, value);
            }
            catch(XSDException xsdexception)
            {
                throw xsdexception;
            }
            catch(Exception exception)
            {
                throw new XSDException(24504, value, name, fid);
            }
            return;
        } else
        {
            saveFacet(fid, value);
            return;
        }
    }

    /**
     * Null when no enumeration value was given an annotation.
     */
    public XSDAnnotation getEnumAnnotation(String lexValue)
    {
        if(enumAnnotations != null)
            return (XSDAnnotation)enumAnnotations.get(lexValue);
        else
            return null;
    }

    /**
     * The annotation is recorded even when the value is only saved, since the replay passes no
     * annotation. The first enumeration this type declares starts a new facet, dropping any
     * inherited one. For QName and NOTATION, the prefix is resolved on the element, with an empty
     * prefix looked up as "#default", and NOTATION values are registered with the owning schema.
     * The value must validate against the base, and for a union the data value is rebuilt with the
     * accepting member's basic type. Requires a non-null baseType.
     */
    void setEnumeration(XMLElement xmlelement, XSDAnnotation xsdannotation)
        throws XSDException
    {
        String value = xmlelement.getAttribute("value");
        if(xsdannotation != null)
        {
            if(enumAnnotations == null)
                enumAnnotations = new HashMap(20);
            enumAnnotations.put(value, xsdannotation);
        }
        if(parsed && resolved)
        {
            if(facets[10] == null || !isNewFacet[10])
            {
                facets[10] = new XSDConstrainingFacet(10);
                facets[10].lexical = value;
                isNewFacet[10] = true;
            }
            XSDDataValue dv = new XSDDataValue(basicType, value);
            // QName (18) or NOTATION (19)
            if(basicType == 18 || basicType == 19)
            {
                String prefix = XMLUtil.getPrefix(value);
                String uri = xmlelement.resolveNamespacePrefix(prefix != "" ? prefix : "#default");
                String localName = XMLUtil.getLocalName(value);
                dv.setQNameValue(value, uri, localName );
                if(basicType == 19)
                {
                   XMLSchema ownerSchema = getOwnerSchema();
                   if(ownerSchema != null)
                           ownerSchema.addNotationValue(new QxName(uri, XMLUtil.getLocalName(value), prefix, value));
                }
            }
            try
            {
                XSDSimpleType sd = baseType.validateValue(value, null);
                if(variety == "union")
                    dv = new XSDDataValue(sd.basicType, value);
            }
            catch(Exception exception)
            {
                throw new XSDException(24505, sFacets[10], value);
            }
            facets[10].addEnumeration(dv);
        } else
        {
            saveFacet("enumeration", xmlelement);
        }
    }

    /**
     * Rejects a second own declaration of any facet except enumeration, and any change to an
     * inherited fixed facet. The new value is parsed with this type's basic type before the
     * per-facet rules below.
     */
    private void setFacet(int facetId, String facetValue)
        throws Exception
    {
        if(isNewFacet[facetId] && facetId != 10)
            throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
        if(facets[facetId] != null && ((XSDConstrainingFacet) (facets[facetId])).isFixed)
            throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
        XSDConstrainingFacet cf = new XSDConstrainingFacet(facetId);
        cf.setValue(facetValue, basicType);
        XSDDataValue dv;
        switch(facetId)
        {
        // An own pattern is combined with the inherited one through mergePattern.
        case 11: // '\013'
            if(!isNewFacet[facetId] && facets[facetId] != null)
                cf.mergePattern(facets[facetId]);
            facets[facetId] = cf;
            isNewFacet[facetId] = true;
            break;

        // Types that are not string-based and whose base is not the simple ur-type may only take
        // "collapse".
        case 12: // '\f'
            if(basicType != 1 && baseType != urType && !facetValue.equals("collapse"))
                throw new XSDException();
            facets[facetId] = cf;
            isNewFacet[facetId] = true;
            break;

        // A lower bound replaces the existing one only when the existing compares below it, and is
        // silently ignored otherwise. Deriving int from long, -9223372036854775808 compares below
        // -2147483648, so the int bound is taken.
        case 1: // '\001'
        case 2: // '\002'
            if(facets[facetId] == null || facets[facetId].compareTo(cf) < 0)
            {
                facets[facetId] = cf;
                isNewFacet[facetId] = true;
            }
            break;

        // An upper bound is kept only when it is below the existing one.
        case 3: // '\003'
            if(facets[facetId] == null || facets[facetId].compareTo(cf) > 0)
            {
                facets[facetId] = cf;
                isNewFacet[facetId] = true;
            }
            break;

        // A new exclusive upper bound must compare below the existing one, or error 24504 is
        // raised.
        case 4: // '\004'
            if(facets[facetId] != null && facets[facetId].compareTo(cf) <= 0)
                throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
            facets[facetId] = cf;
            isNewFacet[facetId] = true;
            break;

        // Digit limits are replaced only by a smaller value.
        case 5: // '\005'
        case 6: // '\006'
            if(facets[facetId] == null || cf.compareTo(facets[facetId]) < 0)
            {
                facets[facetId] = cf;
                isNewFacet[facetId] = true;
            }
            break;

        // minLength may not drop below the inherited value.
        case 9: // '\t'
            if(facets[facetId] != null && facets[facetId].compareTo(cf) > 0)
                throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
            facets[facetId] = cf;
            isNewFacet[facetId] = true;
            break;

        // The first own value moves any inherited enumeration to enumFacet. Later values outside
        // that inherited set are dropped without error, and the first kept value becomes the facet
        // itself.
        case 10: // '\n'
            if(!isNewFacet[facetId])
            {
                if(facets[facetId] != null)
                {
                    enumFacet = facets[facetId];
                    facets[facetId] = null;
                }
                isNewFacet[facetId] = true;
            }
            dv = new XSDDataValue(basicType, facetValue);
            if(enumFacet == null || enumFacet.includeEnum(dv))
                if(facets[facetId] != null)
                {
                    facets[facetId].addEnumeration(dv);
                } else
                {
                    facets[facetId] = cf;
                }
            break;

        // length must equal any inherited length.
        case 7: // '\007'
            if(facets[facetId] == null || facets[facetId].compareTo(cf) == 0)
            {
                facets[facetId] = cf;
                isNewFacet[facetId] = true;
            } else
            {
                throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
            }
            break;

        // maxLength may not exceed the inherited value.
        case 8: // '\b'
            if(facets[facetId] == null || facets[facetId].compareTo(cf) >= 0)
            {
                facets[facetId] = cf;
                isNewFacet[facetId] = true;
            } else
            {
                throw new XSDException(24504, sFacets[facetId], sFacets[facetId]);
            }
            break;
        }
        return;
    }

    /**
     * Compared by identity, so callers must pass the same constant instances. precision and
     * totalDigits both map to 5, and scale and fractionDigits both map to 6. Unknown names raise
     * error 24000.
     */
    static int getFacetId(String facetString)
        throws XSDException
    {
        if(facetString == MININCLUSIVE)
            return 1;
        if(facetString == MINEXCLUSIVE)
            return 2;
        if(facetString == MAXINCLUSIVE)
            return 3;
        if(facetString == MAXEXCLUSIVE)
            return 4;
        if(facetString == "precision")
            return 5;
        if(facetString == "scale")
            return 6;
        if(facetString == TOTAL_DIGITS)
            return 5;
        if(facetString == FRACTION_DIGITS)
            return 6;
        if(facetString == LENGTH)
            return 7;
        if(facetString == MAXLENGTH)
            return 8;
        if(facetString == MINLENGTH)
            return 9;
        if(facetString == ENUMERATION)
            return 10;
        if(facetString == PATTERN)
            return 11;
        if(facetString == WHITESPACE)
            return 12;
        throw new XSDException(24000, "05");
    }

    /**
     * Prints the start tag, annotation, abstract flag and variety (omitted while "#undef"), then
     * each non-null facet as an element indented three more places.
     */
    void print(int i)
    {
        printSTag(i);
        super.printAnnotation();
        if(isAbstract())
            System.out.println(indent(i) + "abstract = true");
        else
            System.out.println(indent(i) + "abstract = false");
        if(variety != "#undef")
            System.out.println(indent(i) + "variety = " + variety);
        printSTagEnd(i);
        if(facets != null)
        {
            for(int j = 0; j < 13; j++)
                if(facets[j] != null)
                {
                    System.out.print(indent(i + 3));
                    System.out.print("<" + sFacets[j] + " ");
                    System.out.println("value = " + facets[j].print() + "/>");
                }

        }
        printETag(i);
    }

    /**
     * Returns the shared array itself.
     */
    public static XSDSimpleType[] getBuiltInArray() {
        return builtInArray;
    }

    /**
     * Allocates the tables first, because the later static block fills them and static
     * initializers run in textual order.
     */
    static 
    {
        builtInTypes = new Hashtable();
        builtInArray = new XSDSimpleType[47];
        bltToPrim = new int[47];
    }

    // Facets allowed per primitive type, indexed by facet id (1 = allowed)
    static final byte tfTable[][] = new byte[0x14][];
    // Facets allowed on list types, indexed by facet id (1 = allowed)
    static final byte uTable[] = {
        0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
        1, 1, 0
    };

    /**
     * Fills a facet permission row for each primitive basicType (columns are facet ids 0..12),
     * then builds the built-ins. Derived built-ins are made in dependency order because
     * setBaseType copies the base's facets at call time. Their facets are set with setFacet(int,
     * String) directly, bypassing the permission tables.
     */
    static 
    {
        tfTable[0] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[1] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1
        });
        tfTable[2] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 1, 1
        });
        tfTable[3] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[4] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[5] = (new byte[] {
            0, 1, 1, 1, 1, 1, 1, 0, 0, 0,
            1, 1, 1
        });
        tfTable[6] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[7] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[8] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[9] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[10] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[11] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[12] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[13] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[14] = (new byte[] {
            0, 1, 1, 1, 1, 0, 0, 0, 0, 0,
            1, 1, 1
        });
        tfTable[15] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1
        });
        tfTable[16] = (new byte[] {
            0, 0, 0, 0, 0, 0, 1, 1, 1, 1,
            1, 1, 1
        });
        tfTable[17] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1
        });
        tfTable[18] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1
        });
        tfTable[19] = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 1
        });
        // Primitives get their own basicType and the simple ur-type as base; the slot index always
        // equals that basicType, even though gMonthDay is built before gMonth.
        XSDSimpleType sd = null;
        sd = urType = new XSDSimpleType(0, ANY_SIMPLE);
        builtInArray[0] = sd;
        builtInTypes.put(ANY_SIMPLE, sd);
        sd = new XSDSimpleType(1, STRING);
        sd.setFlag(2);
        builtInTypes.put(STRING, sd);
        builtInArray[1] = sd;
        sd = new XSDSimpleType(2, BOOLEAN);
        builtInTypes.put(BOOLEAN, sd);
        builtInArray[2] = sd;
        sd = new XSDSimpleType(3, FLOAT);
        sd.setFlag(2);
        sd.setFlag(1);
        builtInTypes.put(FLOAT, sd);
        builtInArray[3] = sd;
        sd = new XSDSimpleType(4, DOUBLE);
        sd.setFlag(2);
        sd.setFlag(1);
        builtInTypes.put(DOUBLE, sd);
        builtInArray[4] = sd;
        sd = new XSDSimpleType(5, DECIMAL);
        sd.setFlag(2);
        sd.setFlag(1);
        builtInTypes.put(DECIMAL, sd);
        builtInArray[5] = sd;
        sd = new XSDSimpleType(6, DURATION);
        builtInTypes.put(DURATION, sd);
        builtInArray[6] = sd;
        sd = new XSDSimpleType(7, DATE_TIME);
        sd.setFlag(2);
        builtInTypes.put(DATE_TIME, sd);
        builtInArray[7] = sd;
        sd = new XSDSimpleType(8, TIME);
        sd.setFlag(2);
        builtInTypes.put(TIME, sd);
        builtInArray[8] = sd;
        sd = new XSDSimpleType(9, DATE);
        sd.setFlag(2);
        builtInTypes.put(DATE, sd);
        builtInArray[9] = sd;
        sd = new XSDSimpleType(10, GYEAR_MONTH);
        sd.setFlag(2);
        builtInTypes.put(GYEAR_MONTH, sd);
        builtInArray[10] = sd;
        sd = new XSDSimpleType(11, GYEAR);
        sd.setFlag(2);
        builtInTypes.put(GYEAR, sd);
        builtInArray[11] = sd;
        sd = new XSDSimpleType(13, GMONTH_DAY);
        sd.setFlag(2);
        builtInTypes.put(GMONTH_DAY, sd);
        builtInArray[13] = sd;
        sd = new XSDSimpleType(14, GDAY);
        sd.setFlag(2);
        builtInTypes.put(GDAY, sd);
        builtInArray[14] = sd;
        sd = new XSDSimpleType(12, GMONTH);
        sd.setFlag(2);
        builtInTypes.put(GMONTH, sd);
        builtInArray[12] = sd;
        sd = new XSDSimpleType(15, HEX_BINARY);
        builtInTypes.put(HEX_BINARY, sd);
        builtInArray[15] = sd;
        sd = new XSDSimpleType(16, BASE64_BINARY);
        builtInTypes.put(BASE64_BINARY, sd);
        builtInArray[16] = sd;
        sd = new XSDSimpleType(17, ANY_URI);
        builtInTypes.put(ANY_URI, sd);
        builtInArray[17] = sd;
        sd = new XSDSimpleType(18, QNAME);
        builtInTypes.put(QNAME, sd);
        builtInArray[18] = sd;
        sd = new XSDSimpleType(19, SNOTATION);
        builtInTypes.put(SNOTATION, sd);
        builtInArray[19] = sd;
        // Reachable only by name: it has no builtInArray slot, so it receives no id, QName entry
        // or namespace from the final loop.
        untypedAtomic = new XSDSimpleType(0, "untypedAtomic");
        builtInTypes.put("untypedAtomic", untypedAtomic);
        // Any exception here stops the remaining derivations without propagating out of the
        // initializer.
        try
        {
            // Each pattern below is set on a fresh derivation whose isNewFacet is still false, so
            // it is merged with the inherited pattern rather than replacing it.
            sd = derivedFrom((XSDSimpleType)builtInTypes.get(STRING), "normalizedString", "restriction");
            sd.setFacet(12, "replace");
            sd.setFacet(11, "[^\\n\\t\\r]*");
            builtInTypes.put("normalizedString", sd);
            builtInArray[35] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("normalizedString"), "token", "restriction");
            sd.setFacet(12, "collapse");
            sd.setFacet(11, "([^ ]+( [^ ]+)*)?");
            builtInTypes.put("token", sd);
            builtInArray[36] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("token"), "language", "restriction");
            sd.setFacet(11, "([a-zA-Z]{2}|[iI]-[a-zA-Z]+|[xX]-[a-zA-Z]+)(-[a-zA-Z]+)*");
            builtInTypes.put("language", sd);
            builtInArray[37] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("token"), "NMTOKEN", "restriction");
            sd.setFacet(11, "\\c+");
            builtInTypes.put("NMTOKEN", sd);
            builtInArray[40] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("token"), "Name", "restriction");
            sd.setFacet(11, "\\i\\c*");
            builtInTypes.put("Name", sd);
            builtInArray[42] = sd;
            // Derived from decimal, so basicType stays 5; flag 32 is set and fractionDigits fixed
            // at 0.
            sd = derivedFrom((XSDSimpleType)builtInTypes.get(DECIMAL), "integer", "restriction");
            sd.setFlag(32);
            sd.setFacet(6, "0");
            builtInTypes.put("integer", sd);
            builtInArray[22] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("Name"), "NCName", "restriction");
            sd.setFacet(11, "[\\i-[:]][\\c-[:]]*");
            builtInTypes.put("NCName", sd);
            builtInArray[43] = sd;
            XSDSimpleType xsdsimpletype = (XSDSimpleType)builtInTypes.get("NCName");
            sd = derivedFrom(xsdsimpletype, "ID", "restriction");
            sd.setFlag(8);
            builtInTypes.put("ID", sd);
            builtInArray[38] = sd;
            sd = derivedFrom(xsdsimpletype, "IDREF", "restriction");
            builtInTypes.put("IDREF", sd);
            sd.setFlag(16);
            builtInArray[39] = sd;
            sd = derivedFrom(xsdsimpletype, "ENTITY", "restriction");
            builtInTypes.put("ENTITY", sd);
            builtInArray[41] = sd;
            XSDSimpleType xsdsimpletype1 = (XSDSimpleType)builtInTypes.get("integer");
            // Each integer subtype narrows the inherited bounds under the rules of setFacet(int,
            // String).
            sd = derivedFrom(xsdsimpletype1, "nonPositiveInteger", "restriction");
            sd.setFacet(3, "0");
            builtInTypes.put("nonPositiveInteger", sd);
            builtInArray[23] = sd;
            sd = derivedFrom(xsdsimpletype1, "long", "restriction");
            sd.setFacet(1, "-9223372036854775808");
            sd.setFacet(3, "9223372036854775807");
            builtInTypes.put("long", sd);
            builtInArray[24] = sd;
            sd = derivedFrom(xsdsimpletype1, "nonNegativeInteger", "restriction");
            sd.setFacet(1, "0");
            builtInTypes.put("nonNegativeInteger", sd);
            builtInArray[25] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("nonPositiveInteger"), "negativeInteger", "restriction");
            sd.setFacet(3, "-1");
            builtInTypes.put("negativeInteger", sd);
            builtInArray[26] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("long"), "int", "restriction");
            sd.setFacet(1, "-2147483648");
            sd.setFacet(3, "2147483647");
            builtInTypes.put("int", sd);
            builtInArray[27] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("int"), "short", "restriction");
            sd.setFacet(1, "-32768");
            sd.setFacet(3, "32767");
            builtInTypes.put("short", sd);
            builtInArray[28] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("short"), "byte", "restriction");
            sd.setFacet(1, "-128");
            sd.setFacet(3, "127");
            builtInTypes.put("byte", sd);
            builtInArray[29] = sd;
            XSDSimpleType xsdsimpletype2 = (XSDSimpleType)builtInTypes.get("nonNegativeInteger");
            sd = derivedFrom(xsdsimpletype2, "unsignedLong", "restriction");
            sd.setFacet(3, "18446744073709551615");
            builtInTypes.put("unsignedLong", sd);
            builtInArray[30] = sd;
            sd = derivedFrom(xsdsimpletype2, "positiveInteger", "restriction");
            sd.setFacet(1, "1");
            builtInTypes.put("positiveInteger", sd);
            builtInArray[31] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("unsignedLong"), "unsignedInt", "restriction");
            sd.setFacet(3, "4294967295");
            builtInTypes.put("unsignedInt", sd);
            builtInArray[32] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("unsignedInt"), "unsignedShort", "restriction");
            sd.setFacet(3, "65535");
            builtInTypes.put("unsignedShort", sd);
            builtInArray[33] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("unsignedShort"), "unsignedByte", "restriction");
            sd.setFacet(3, "255");
            builtInTypes.put("unsignedByte", sd);
            builtInArray[34] = sd;
            // List built-ins take their item type through setItemType.
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("NMTOKEN"), "NMTOKENS", "list");
            builtInTypes.put("NMTOKENS", sd);
            builtInArray[46] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("IDREF"), "IDREFS", "list");
            builtInTypes.put("IDREFS", sd);
            builtInArray[44] = sd;
            sd = derivedFrom((XSDSimpleType)builtInTypes.get("ENTITY"), "ENTITIES", "list");
            builtInTypes.put("ENTITIES", sd);
            builtInArray[45] = sd;
            // Both restrict duration by pattern and take the fixed ids 20 and 21, with flags 64
            // and 128 respectively.
            XSDSimpleType durationType = (XSDSimpleType)builtInTypes.get(DURATION);
            sd = derivedFrom(durationType, "yearMonthDuration", "restriction");
            sd.setFacet(11, "[^DTHS]+");
            sd.setFlag(64);
            builtInTypes.put("yearMonthDuration", sd);
            builtInArray[20] = sd;
            sd = derivedFrom(durationType, "dayTimeDuration", "restriction");
            sd.setFacet(11, "\\-?P([0-9]+D)?(T.+)?");
            sd.setFlag(128);
            builtInTypes.put("dayTimeDuration", sd);
            builtInArray[21] = sd;
        }
        catch(Exception exception) { }
        typeIdTable = new HashMap(50);

        // Published after the derivations so they refer to the filled slots.
        yearMonthDuration = builtInArray[20];
        dayTimeDuration = builtInArray[21];

        // For each of the 47 slots, the namespace literal is assigned before getQName builds the
        // map key, and the id is stored in bits 16..21. For example, i = 30 (unsignedLong) maps to
        // 22, i = 40 (NMTOKEN) maps to 1 and i = 45 (ENTITIES) maps to 0.
        for (int i = 0; i < 47; i++) {
          sd = builtInArray[i];
          //Put targetNS etc. into basic types.
          sd.targetNS = "http://www.w3.org/2001/XMLSchema";
          sd.setFlag(i << 16);
          typeIdTable.put(sd.getQName(), new Integer(i));
          if (i <= 22)
            bltToPrim[i] = i;
          else if (i <= 34)
            bltToPrim[i] = 22;
          else if (i <= 43)
            bltToPrim[i] = 1;
          else
            bltToPrim[i] = 0;
        }
    }

	/**
	 * An empty string is rejected. The first character must be a name-start character and every
	 * character a name character, with no colon anywhere, so "a:b" is rejected.
	 */
	static boolean isNCName(String aName) {
		if (aName.equals(""))
			return false;
		char ch = aName.charAt(0);
		if (XMLUtil.isFirstNameChar(ch) && ch != ':') {
			int len = aName.length();
			for (int i = 1; i < len; i++) {
				ch = aName.charAt(i);
				if (ch == ':')
					return false;
				if (!XMLUtil.isNameChar(ch)) { return false; }
			}
			return true;
		}
		return false;
	}

    /**
     * Indexed by character code for codes below 0xA0; a space at a position marks that character
     * as not allowed.
     */
    private static final String LEGAL_ASCII_CHARACTER_STRING = 
        "                                _! #$%&'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[ ] _ abcdefghijklmnopqrstuvwxyz   ~                                 ";

    private static final char[] LEGAL_ASCII_CHARACTERS = 
        LEGAL_ASCII_CHARACTER_STRING.toCharArray();

    /**
     * Accepts the empty string. Characters below 0xA0 are checked against the table, with at most
     * one '#'. 0xA0..0xD7FF pass, and 0xF900 and above pass only in 0xF900..0xFDCF or
     * 0xFDF0..0xFFEF. A lone trail surrogate or any code in 0xDC00..0xF8FF fails. A lead surrogate
     * needs a trail surrogate; for example, D83D DE00 combines to ((0x3D) << 10) + 0x200 + 0x10000
     * = 0x1F600, which is within range and accepted.
     */
    public static boolean isURI(String value)
    {
        boolean foundNumber = false;
        for (int i = 0, len = value.length(); i < len; i++) {
            char currentChar = value.charAt(i);

            if (currentChar < 0xA0) {
                if (LEGAL_ASCII_CHARACTERS[currentChar] == ' ') {
                    return false; 
                }
                else if (currentChar == '#') {
                    if (foundNumber) {
                        return false;
                    }
                    foundNumber = true;
                }
            }
            else if (currentChar <= 0xD7FF) {
            }
            else if (currentChar >= 0xF900) {
                if (currentChar <= 0xFDCF ||
                        (0xFDF0 <= currentChar && currentChar <= 0xFFEF)) {
                }
                else {
                    return false;
                }
            }
            else if (currentChar >= 0xDC00) {
                return false;
            }
            else {
                // Maybe it is one of surrogates
                if (i + 1 >= len) {
                    // missing trail surrogate
                    return false;
                }
                char trailSurrogate = value.charAt(i + 1);

                if (trailSurrogate < 0xDC00 || trailSurrogate >= 0xE000) {
                    // trailSurrogate is out of range
                    return false;
                }
                else {
                    // found a surrogate pair
                    int surrogatePair = ((currentChar - 0xD800) << 10) +
                            (trailSurrogate - 0xDC00) + 0x10000;
                    // Code points above 0xEFFFD are rejected, as are those whose low 16 bits are
                    // 0xFFFE or 0xFFFF.
                    if (surrogatePair > 0xEFFFD) {
                        // surrogate pair is out of range
                        return false;
                    }
                    else if ((surrogatePair & 0xFFFF) > 0xFFFD) {
                        // noncharacter at the end of a plane
                        return false;
                    }
                }
                // Skips the trail surrogate already consumed as part of the pair.
                i++;
            }
        }
        return true;
    }

}
