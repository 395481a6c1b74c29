/*
 * Builds an xs:QName item from an optional namespace URI and a lexical "prefix:local" or "local"
 * string, as the two-argument function "QName". The array form of invoke checks the argument count
 * and forwards to the typed form. The typed form splits the lexical name, validates both parts,
 * and wraps the resulting javax.xml.namespace.QName in a one-item sequence created by the context.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import javax.xml.namespace.QName;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * <pre>
 * <b>fn:QName|OXML</b>       : (((item():0-1),item())->(item()))
 *            ::   ( )?       (item())
 * </pre>
 *
 */
 class ExpandQName extends OXMLFunction
{
    //////////////////////////////////////////////////////////
    // PUBLIC INTERFACE
    //////////////////////////////////////////////////////////

    public  String getFunctionName()
    {
        return "QName";
    }

    public  int    getNumberArgs()
    {
        return 2;
    }

    public  OXMLSequenceType  getReturnType()
    {
        return OXMLSequenceType.TQNAME;
    }

    public  OXMLSequenceType  getArgType(int argNumber)
    {
        if( argNumber == 0 )
            return  OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        else if( argNumber == 1 )
            return  OXMLSequenceType.TSTRING;

        // Only argument positions 0 and 1 exist; any other index yields null.
        return  null;
    }

    public   OXMLSequence invoke(OXMLFunctionContext context,
                               OXMLSequence         str1,
								 OXMLSequence         str2)
        throws XQException
    {
         OXMLItem         uriItem   = FNUtil.getEmptyOrSingleItem(str1);
         String  qName     = FNUtil.getSingleItem(str2).getString();

         // Only the first colon splits the name: for "a:b:c" the prefix is "a", and "b:c" becomes
         // the local part, which must then pass the NCName check on its own.
         int     colonPos  = qName.indexOf(':');
         String  prefix    = null;
         String  localPart = null;

         if( colonPos != -1 )
         {
             prefix    = qName.substring(0, colonPos);
             if( ! FNUtil.validateNCName(prefix) )
                 throw new XQException("FOCA0002");

             localPart = qName.substring(colonPos + 1);
         }
         else
         {
             localPart = qName;
         }

         if( ! FNUtil.validateNCName(localPart) )
             throw new XQException("FOCA0002");

         // An empty first argument and a null string value both mean no namespace, so uri is never
         // null after the next check.
         String  uri       = (uriItem==null) ?  "" : uriItem.getString();

         if( uri == null )
             uri  = "";

         // A prefix needs a namespace: "p:x" with URI "" raises FOCA0002, while "x" with URI ""
         // yields a QName with an empty URI and an empty prefix.
         if( prefix!=null && uri.length()==0 )
             throw new XQException("FOCA0002");

         // The three-argument QName constructor rejects a null prefix, so an unprefixed name gets
         // "".
         prefix                          = (prefix==null) ? "" : prefix;
         QName   qname                   = new QName(uri, localPart, prefix);
		 OXMLItem         item   = context.createItem();
         item.setQName(OXMLSequenceType.TQNAME, qname);
         OXMLSequence     retSeq = context.createSequence();
         retSeq.appendItem(item);
         return   retSeq;
    }

    public   OXMLSequence invoke(OXMLFunctionContext context,
                               OXMLSequence[]     args)
        throws XQException
    {
        if( args.length != 2 )
            throw new XQException("FORT0001");

        return this.invoke(context, args[0], args[1]);
    }
}
