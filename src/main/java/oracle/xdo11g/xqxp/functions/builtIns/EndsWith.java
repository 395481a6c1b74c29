/*
 * Implements ends-with in two forms. The two-argument form uses the default substring collator,
 * and the three-argument form takes the collation URI from its third argument. Both paths meet in
 * endsWith, which treats an empty argument as the empty string and returns one boolean item.
 * Matching uses plain String.endsWith when no collator is obtained, and otherwise uses the
 * collator's last match.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class EndsWith extends OXMLFunction
{

    /**
     * Registered arity; the array form rejects any other count with FORT0001.
     */
    private int numParams;

    EndsWith(int n)
    {
        numParams = -1;
        numParams = n;
    }

    public String getFunctionName()
    {
        return "ends-with";
    }

    public int getNumberArgs()
    {
        return numParams;
    }

    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TBOOLEAN;
    }

    public OXMLSequenceType getArgType(int i)
    {
        if(i == 0 || i == 1)
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        if(i == 2)
            return OXMLSequenceType.TSTRING;
        else
            return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence source, OXMLSequence searchStr)
        throws XQException
    {
        OraCollator collator = FNUtil.getSubstringCollator(context.getDefaultCollation(), context.getDBCharSet());
        OXMLSequence seq = endsWith(context, source, searchStr, collator);
        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[])
        throws XQException
    {
        if(args.length != numParams)
            throw new XQException("FORT0001");
        OXMLSequence seq = null;
        // A matching count other than two or three goes to the default branch and returns null.
        switch(args.length)
        {
        default:
            break;

        case 2:
            seq = invoke(context, args[0], args[1]);
            break;

        case 3:
            // The collation argument must be one item, and its string is the URI handed to FNUtil
            // to get a substring collator.
            OXMLItem item = FNUtil.getSingleItem(args[2]);
            String collationURI = item.getString();
            OraCollator collator = FNUtil.getSubstringCollator(collationURI, context.getDBCharSet());
            seq = endsWith(context, args[0], args[1], collator);
            break;
        }
        return seq;
    }

    private OXMLSequence endsWith(OXMLFunctionContext context, OXMLSequence source, OXMLSequence searchStr, OraCollator collator)
        throws XQException
    {
        boolean res = false;
        OXMLItem searchItem = FNUtil.getEmptyOrSingleItem(searchStr);
        OXMLItem sourceItem = FNUtil.getEmptyOrSingleItem(source);
        String searchString = searchItem == null ? "" : searchItem.getString();
        String sourceString = sourceItem == null ? "" : sourceItem.getString();
        // The order of the checks matters: an empty search string gives true even when the source
        // is also empty, so ends-with("", "") is true, and only after that does an empty source
        // give false.
        if(searchString.length() == 0)
            res = true;
        else
        if(sourceString.length() == 0)
            res = false;
        else
        if(collator == null)
            res = sourceString.endsWith(searchString);
        else
        {
            // the last match must end exactly at the end of the source
            int match[] = collator.matchLast(sourceString, searchString);
            // For source "abcbc" and search "bc", the last match ends at 5, which equals the
            // length, so the result is true; a match that ends earlier gives false, as does -1 in
            // the first slot.
            if(match[0] == -1 || match[1] != sourceString.length())
                res = false;
            else
                res = true;
        }
        OXMLSequence seq = context.createSequence();
        OXMLItem item = context.createItem();
        item.setBoolean(OXMLSequenceType.TBOOLEAN, res);
        seq.appendItem(item);
        return seq;
    }
}
