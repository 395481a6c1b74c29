/*
 * Implements exists: the result is one boolean item, true when the argument has at least one item.
 * The array form requires exactly one argument and delegates to the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Exists extends OXMLFunction
{

	
	public Exists()
    {
    }

    public String getFunctionName()
    {
        return "exists";
    }

    public int getNumberArgs()
    {
        return 1;
    }

    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TBOOLEAN;
    }

    public OXMLSequenceType getArgType(int i)
    {
        if(i == 0)
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        else
            return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
        throws XQException
    {
        // One next() call decides the answer, so only the first item is fetched. The result is the
        // negation of what Empty computes for the same input, and on a non-empty sequence the
        // cursor moves one step.
        boolean e = arg.next();
        OXMLSequence seq = context.createSequence();
        OXMLItem item = context.createItem();
        item.setBoolean(OXMLSequenceType.TBOOLEAN, e);
        seq.appendItem(item);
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
