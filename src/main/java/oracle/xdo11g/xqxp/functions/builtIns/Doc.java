/*
 * Registers the one-argument doc function with no declared argument or return type. Calls through
 * the argument-array form must pass exactly one argument, or FORT0001 is thrown; otherwise the
 * argument goes to the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Doc extends OXMLFunction
{

    public Doc()
    {
    }

    public String getFunctionName()
    {
        return "doc";
    }

    public int getNumberArgs()
    {
        return 1;
    }

    public OXMLSequenceType getReturnType()
    {
        return null;
    }

    public OXMLSequenceType getArgType(int i)
    {
        return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
    {
        return null;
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
