/*
 * Implements error with zero to three arguments, and every path ends by throwing an XQException.
 * With no argument the code is FOER0000, and with one argument it is the local part of the QName
 * argument. With two or three arguments the code is the first argument's local part, or FOER0000
 * when that argument is empty, and the second argument supplies the message. The third argument is
 * never read.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import javax.xml.namespace.QName;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Error extends OXMLFunction
{

    private int numParams;

    Error(int n)
    {
        numParams = -1;
        numParams = n;
    }

    public String getFunctionName()
    {
        return "error";
    }

    public int getNumberArgs()
    {
        return numParams;
    }

    public OXMLSequenceType getReturnType()
    {
        return null;
    }

    public OXMLSequenceType getArgType(int i)
    {
        OXMLSequenceType type = null;
        switch(i)
        {
        case 0:
            // The type of the first argument depends on arity: the one-argument form takes a plain
            // QName, and the forms where a message follows take another constant type.
            type = numParams != 1 ? OXMLSequenceType.getConstantType(2, 18) : OXMLSequenceType.TQNAME;
            break;

        case 1:
            type = OXMLSequenceType.TSTRING;
            break;

        case 2:
            type = OXMLSequenceType.ITEM_ZERO_OR_MORE;
            break;
        }
        return type;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
        throws XQException
    {
        OXMLItem errItem = FNUtil.getSingleItem(arg);
        QName errCode = errItem.getQName();
        throw new XQException(errCode.getLocalPart());
    }

    public OXMLSequence invoke(OXMLFunctionContext context)
        throws XQException
    {
        throw new XQException("FOER0000");
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[])
        throws XQException
    {
        // A null array is sent to the no-argument form, which throws, so the length check below is
        // never reached with null.
        if(args == null)
            invoke(context);
        if(args.length != numParams)
            throw new XQException("FORT0001");
        if(args.length == 0)
            invoke(context);
        else
        if(args.length == 1)
            invoke(context, args[0]);
        else
        {
            OXMLItem errItem = FNUtil.getEmptyOrSingleItem(args[0]);
            String errCode = "FOER0000";
            if(errItem != null)
                errCode = errItem.getQName().getLocalPart();
            String errString = FNUtil.getSingleItem(args[1]).getString();
            throw new XQException(errCode, errString);
        }
        // Every branch above throws, so this return is not reached.
        return null;
    }
}
