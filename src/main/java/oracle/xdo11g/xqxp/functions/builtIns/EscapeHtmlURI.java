/*
 * Escapes a string with FNUtil.escape, using the mode this function passes, and returns the result
 * as one string item. An empty argument gives a zero-length string item. The array form requires
 * exactly one argument and delegates to the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class EscapeHtmlURI extends OXMLFunction
{
	
	EscapeHtmlURI()
    {
    }

    public String getFunctionName()
    {
        return "escape-html-uri";
    }

    public int getNumberArgs()
    {
        return 1;
    }

    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TSTRING;
    }

    public OXMLSequenceType getArgType(int i)
    {
        if(i == 0)
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        else
            return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
        throws XQException
    {
        OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);
        // Empty input still yields one item, the empty string, not an empty sequence.
        if(item == null)
        {
            OXMLSequence seq = context.createSequence();
            OXMLItem newi = context.createItem();
            newi.setString(OXMLSequenceType.TSTRING, "");
            seq.appendItem(newi);
            return seq;
        }
        String old = item.getString();
        // This is the same routine EncodeForURI calls with a different mode, so a change to the
        // shared escaping changes both functions.
        old = FNUtil.escape(old, 20);
        OXMLSequence seq = context.createSequence();
        OXMLItem newi = context.createItem();
        newi.setString(OXMLSequenceType.TSTRING, old);
        seq.appendItem(newi);
        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[])
        throws XQException
    {
        if(args.length != 1)
            throw new XQException("FORT0001");
        else
            return invoke(context, args[0]);
    }
}
