/*
 * Removes duplicate atomic values from a sequence, with equality decided by a collator taken from
 * the default collation or from a collation URI given as a second argument. Items go into a
 * two-level store: an outer TreeMap keyed by a grouping type and ordered by primitive id, holding
 * inner TreeMaps whose comparator compares values through the collator. Untyped items are grouped
 * and compared as strings, and every numeric item shares one double group, so values of related
 * types can merge. The result lists the groups in primitive-id order and each group's values in
 * comparator order.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class DistinctValue extends OXMLFunction
{

    /**
     * Arity this instance was registered with; invoke(args[]) rejects any other argument count.
     */
    private int numParams;

    DistinctValue(int n)
    {
        numParams = -1;
        numParams = n;
    }

    public String getFunctionName()
    {
        return "distinct-values";
    }

    public int getNumberArgs()
    {
        return numParams;
    }

    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
    }

    public OXMLSequenceType getArgType(int n)
    {
        if(n == 0)
            return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
        if(n == 1)
            return OXMLSequenceType.TSTRING;
        else
            return null;
    }

    public OXMLSequence distinctValue(OXMLFunctionContext context, OXMLSequence arg0, OraCollator collator)
        throws XQException
    {
        OXMLSequence seq = context.createSequence();
        ItemTypeValueMap map = new ItemTypeValueMap(collator);
        while(arg0.next()) 
        {
            OXMLItem item = arg0.getItem();
            // The grouping key is the item's own type unless a rule below replaces it: untyped
            // goes under string and any numeric goes under double, so integer 1 and double 1.0
            // fall into one group and can compare equal.
            OXMLSequenceType t2 = item.getItemType();
            // Untyped input is compared through a string copy, but the original untyped item is
            // stored as the value, so the untyped item is what comes out unless a later equal item
            // replaces it.
            if(item.matchesType(OXMLSequenceType.TUNTYPED))
            {
                OXMLItem newi = context.createItem();
                newi.copyItem(item);
                newi.convert(OXMLSequenceType.TSTRING);
                map.put(OXMLSequenceType.TSTRING, newi, item);
            } else
            if(item.matchesType(OXMLSequenceType.NUMERIC_ONE))
                map.put(OXMLSequenceType.TDOUBLE, item, item);
            else
                map.put(t2, item, item);
        }
        // TreeMap.put keeps the first key but replaces the value when keys tie, so for untyped "a"
        // followed by string "a" the single output item comes from the string item.
        for(Iterator sets = map.values(); sets.hasNext();)
        {
            TreeMap valueMap = (TreeMap)sets.next();
            for(Iterator items = valueMap.values().iterator(); items.hasNext();)
            {
                OXMLItem orig = (OXMLItem)items.next();
                OXMLItem newi = context.createItem();
                // Output items are new items filled through copyItem, not the stored items
                // themselves.
                newi.copyItem(orig);
                seq.appendItem(newi);
            }
        }

        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence source)
        throws XQException
    {
        // In the one-argument form the collator comes from the context's default collation and
        // database character set.
        OraCollator collator = FNUtil.getCollator(context.getDefaultCollation(), context.getDBCharSet());
        OXMLSequence seq = distinctValue(context, source, collator);
        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence source, OXMLSequence collation)
        throws XQException
    {
        // The collation argument must hold one item, whose string is used as the collation URI.
        String collationURI = FNUtil.getSingleItem(collation).getString();
        OraCollator collator = FNUtil.getCollator(collationURI, context.getDBCharSet());
        OXMLSequence seq = distinctValue(context, source, collator);
        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[])
        throws XQException
    {
        // A count other than the registered arity throws FORT0001; a matching count other than one
        // or two falls to the default branch and returns null.
        if(args.length != numParams)
            throw new XQException("FORT0001");
        OXMLSequence seq = null;
        switch(args.length)
        {
        default:
            break;

        case 1:
            seq = invoke(context, args[0]);
            break;

        case 2:
            seq = invoke(context, args[0], args[1]);
            break;
        }
        return seq;
    }

    /**
     * Maps each grouping type to its own value map; put creates the inner map for a type the first
     * time that type is seen.
     */
    class ItemTypeValueMap
    {

        private TreeMap typeMap;
	private OraCollator collator;

        ItemTypeValueMap(OraCollator collator)
        {
            typeMap = new TreeMap(new ItemTypeComparator());
	    this.collator = collator;
        }

        void put(Object type, OXMLItem key, OXMLItem value)
        {
            TreeMap valueMap = (TreeMap)typeMap.get(type);
            if(valueMap == null)
            {
                valueMap = new TreeMap(new ItemValueComparator(collator));
                typeMap.put(type, valueMap);
            }
            valueMap.put(key, value);
        }

        Iterator values()
        {
            return typeMap.values().iterator();
        }
    }

    /**
     * Orders group keys by primitive id, so two types with the same id share one group.
     */
    class ItemTypeComparator
        implements Comparator
    {

        public int compare(Object o1, Object o2)
        {
            OXMLSequenceType type1 = (OXMLSequenceType)o1;
            OXMLSequenceType type2 = (OXMLSequenceType)o2;
            return type1.getPrimitiveId() - type2.getPrimitiveId();
        }
    }

    class ItemValueComparator
        implements Comparator
    {

        private OraCollator collator;

        public ItemValueComparator(OraCollator collator)
        {
            this.collator = collator;
        }

        /**
         * Two NaN values give zero, so repeated NaN collapses to one value; if compareValue fails
         * the result is -1, so items that cannot be compared are never reported equal.
         */
        public int compare(Object o1, Object o2)
        {
            OXMLItem i1 = (OXMLItem)o1;
            OXMLItem i2 = (OXMLItem)o2;
            int t1 = i1.getPrimitiveType();
            int t2 = i2.getPrimitiveType();
            // two NaN values count as equal
            if((t1 == 3 || t1 == 4) && Double.isNaN(i1.getDouble()) && (t2 == 3 || t2 == 4) && Double.isNaN(i2.getDouble()))
                return 0;
            int res = -1;
            try
            {
                res = i1.compareValue(i2, collator);
            }
            catch(XQException xqe)
            {
                return -1;
            }
            return res;
        }
    }

}
