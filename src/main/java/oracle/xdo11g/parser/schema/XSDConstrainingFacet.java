/*
 * Holds one XML Schema constraining facet, selected by the integer id iFacet, and checks values
 * against it. setValue parses a schema string into the stored form that the facet needs: an
 * integer for ids 5–9, a growing list of enumeration values or patterns for 10 and 11, a checked
 * whitespace keyword for 12, and a typed bound for 1–4. validateFacet, validateLength and
 * validateLexical then test a typed value, a length or a raw string against that stored form and
 * throw XSDException on failure. mergePattern, addEnumeration, includeEnum and compareTo combine
 * or compare facets of the same id.
 */
package oracle.xdo11g.parser.schema;

import java.util.Vector;

// A constraining facet is a predicate on an XML value resulting from 
// application of a lexical mapping. This is different from a [fundamental facet], 
// which roughly corresponds to a system-dependent characterization of an abstract value. 

public class XSDConstrainingFacet implements XSDConstantValues, XSDTypeConstants
{
    /**
     * Chooses the branch taken in every switch below and indexes sFacets to give the name.
     */
    int         iFacet;

    /**
     * Parsed integer, set by setValue only for ids 5–9.
     */
    int         intValue;

    String      name;

    String      strValue;

    /**
     * Last string given to setValue; for enumerations and patterns, later calls overwrite it, so
     * it holds only the latest entry.
     */
    String      lexical;

    boolean     isFixed;

    /**
     * Typed bound built by setValue for ids 1–4; null until then, which makes compareTo throw.
     */
    XSDDataValue  atomValue;

    // enumeration is used as vector

    Vector      patterns, enumeration;

    XSDConstrainingFacet (int i)
    {
        iFacet = i;
        // An id outside the bounds of sFacets throws ArrayIndexOutOfBoundsException here.
        name = sFacets[i];
    }

    public void setFixed (boolean b)
    {
        isFixed = b;
    }

    public boolean isFixed (boolean b)
    {
        return isFixed;
    }

    public String getName ()
    {
        return name;
    }

    public String getLexicalValue ()
    {
        return lexical;
    }

    public int getFacetId ()
    {
        return iFacet;
    }

    /**
     * Returns a new Vector of lexical strings, one per stored enumeration value in insertion
     * order, or null if this is not id 10 or nothing was added.
     */
    public Vector getLexicalEnumeration () {
      if ( iFacet != 10 || enumeration == null ) {
           return null;
      } else {
           Vector	vec = new Vector();
           int ittr, size = enumeration.size();
           for ( ittr = 0; ittr < size; ittr++)
                vec.addElement( ((XSDDataValue) enumeration.elementAt(ittr)).getLexicalValue() );
           return vec;
      }
    }
           

    /**
     * Enumeration and pattern values accumulate across calls, while the other ids replace their
     * stored value; an id outside 1–12 only records the lexical string.
     */
    void setValue (String value, int typeId) throws Exception
    {
        lexical = value;

        switch (iFacet)
        {
        // digit and length facets
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // A non-integer string such as "abc" throws NumberFormatException; "5" stores 5.
            intValue = Integer.parseInt (value);
            return;
        // enumeration
        case 10:
            if (enumeration == null)
                enumeration = new Vector ();
            enumeration.addElement (new XSDDataValue (typeId, value));
            return;
        // pattern
        case 11:
            if (patterns == null)
                patterns = new Vector ();
            patterns.addElement (new XSDPatternImpl (value));
            return;
        // whitespace
        case 12:
            // Interning lets != compare by identity against the string literals, which are
            // interned too, so a "collapse" read at runtime matches.
            String val = value.intern ();
            if (val != "preserve" && val != "replace" && val != "collapse")
                throw new XSDException (24505, val, name);
            return;
        // value bounds
        case 1:
        case 2:
        case 3:
        case 4:
            atomValue = new XSDDataValue (typeId, value);
            return;
        }
    }


    // used only when both name is "pattern".

    void mergePattern (XSDConstrainingFacet source) throws Exception
    {
        // Both facets must be patterns; the source's patterns are appended after this facet's own.
        if (source.iFacet != 11 || iFacet != 11)
            throw new XSDException (24000, "");
        // Created even when the source has none, so patterns is non-null after any successful
        // merge.
        if (patterns == null)
            patterns = new Vector ();
        if (source.patterns == null)
            return;
        Vector tmp = source.patterns;

        int i, count = tmp.size ();
        for (i = 0; i < count; i++)
            patterns.addElement (tmp.elementAt (i));
        return;
    }


    // used only when name is "enumeration"

    void addEnumeration (XSDDataValue value) throws XSDException
    {
        // Appends without checking for duplicates.
        if (iFacet != 10)
            throw new XSDException (24000, "");
        if (enumeration == null)
            enumeration = new Vector ();
        enumeration.addElement (value);
    }


    // used only when name is "enumeration"

    boolean includeEnum (XSDDataValue val) throws XSDException
    {
        // Unlike validateFacet, an enumeration with no values throws here rather than answering
        // false.
        if (iFacet != 10 || enumeration == null)
            throw new XSDException (24000, "");

        int i, count = enumeration.size ();
        for (i = 0; i < count; i++)
        {
            if (val.compareTo ((XSDDataValue) enumeration.elementAt (i)) == 0)
                return true;
        }
        return false;
    }


    /**
     * Only the sign is meaningful; for ids 5–9 the result is the difference, e.g. 10 against 3
     * gives 7, and every other id answers 0.
     */
    int compareTo (XSDConstrainingFacet tmp) throws XSDException
    {
        switch (iFacet)
        {
        case 1:
        case 2:
        case 3:
        case 4:
            if (tmp.atomValue == null || atomValue == null)
                throw new XSDException (24507, "");
            return atomValue.compareTo (tmp.atomValue);
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            return intValue - tmp.intValue;
        case 12:
            return 0;
        }
        return 0;
    }

    public void validateFacet (XSDDataValue data) throws XSDException
    {
        String lex = data.getLexicalValue ();
        int   typeId = data.getBasicType ();
        switch (iFacet)
        {
        case 1:
            // A value below the bound is rejected: with bound 5, data 4 fails and 5 passes; ids
            // 2–4 differ only in the comparison used.
            if (data.compareTo (atomValue) < 0)
                throw new XSDException (24502, lex, "", name);
            return;
        case 2:
            if (data.compareTo (atomValue) <= 0)
                throw new XSDException (24502, lex, "", name);
            return;
        case 3:
            if (data.compareTo (atomValue) > 0)
                throw new XSDException (24502, lex, "", name);
            return;
        case 4:
            if (data.compareTo (atomValue) >= 0)
                throw new XSDException (24502, lex, "", name);
            return;

        case 5:
            // The id 5 limit is checked against the value's precision, and id 6 against its scale.
            if (data.getPrecision () > intValue)
                throw new XSDException (24502, lex, "", name);
            return;
        case 6:
            if (data.getScale () > intValue)
                throw new XSDException (24502, lex, "", name);
            return;

        // length checks are skipped for basic types 18 and 19
        case 7:
            // For basic types 18 and 19 the length facets 7–9 accept any value.
            if (typeId == 18 || typeId == 19)
                return;
            if (data.getLength () != intValue)
                throw new XSDException (24502, lex, "", name);
            return;
        case 8:
            if (typeId == 18 || typeId == 19)
                return;
            if (data.getLength () > intValue)
                throw new XSDException (24502, lex, "", name);
            return;
        case 9:
            if (typeId == 18 || typeId == 19)
                return;
            if (data.getLength () < intValue)
                throw new XSDException (24502, lex, "", name);
            return;

        // Passes on the first equal entry; a missing or empty enumeration rejects every value.
        case 10:
            if (enumeration != null)
            {
                int i, count = enumeration.size ();
                for (i = 0; i < count; i++)
                    if (((XSDDataValue) enumeration.elementAt (i)).compareTo (data) == 0)
                        return;
            }
            throw new XSDException (24502, lex, "", name);

        case 11:
            if (patterns == null)
                return;
            int i, count = patterns.size ();
            // Every stored pattern must match, not just one of them.
            for (i = 0; i < count; i++)
            {
                if (!((XSDPatternImpl) patterns.elementAt (i)).matchPattern (lex))
                    throw new XSDException (24502, lex, "", name);
            }
            return;

        case 12: return;
        }
    }

    /**
     * Only length facets 7–9 apply, each with its own error code; any other id throws 24507.
     */
    void validateLength (int len) throws XSDException
    {
        switch (iFacet)
        {
        case 7:
            if (len != intValue)
                throw new XSDException (24076, "");
            return;
        case 8:
            if (len > intValue)
                throw new XSDException (24079, "");
            return;
        case 9:
            if (len < intValue)
                throw new XSDException (24082, "");
            return;
        }
        throw new XSDException (24507, "");
    }

    void validateLexical (String lex) throws XSDException
    {
        // Patterns are tested on the raw string exactly as in validateFacet.
        if (iFacet == 11)
        {
            if (patterns == null)
                return;
            int i, count = patterns.size ();
            for (i = 0; i < count; i++)
            {
                if (!((XSDPatternImpl) patterns.elementAt (i)).matchPattern (lex))
                    throw new XSDException (24502, lex, "", name);
            }
            return;
        }
        else if (iFacet == 10 && enumeration != null)
        {
            XSDDataValue data;
            int i, count = enumeration.size ();
            // Each entry is compared with a value built from lex using that entry's own basic
            // type, so the string is read the same way as the stored value.
            for (i = 0; i < count; i++)
                if ((data = (XSDDataValue) enumeration.elementAt (i)).compareTo
                (new XSDDataValue (data.getBasicType (), lex)) == 0)
                    return;
        }

        // Reached when no enumeration entry matches, when the enumeration is null, or when the
        // facet is neither enumeration nor pattern.
        throw new XSDException (24507, "");
    }

    String print ()
    {
        // Returns the empty string when setValue was never called.
        if (lexical != null)
        {
            return lexical;
        }
        return "";
    }
}
