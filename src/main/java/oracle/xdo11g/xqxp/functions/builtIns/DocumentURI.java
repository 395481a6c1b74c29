/*
 * Returns the document URI of a node argument as one string item. The result is an empty sequence
 * when the argument is empty, when the node is not a document node, or when the document has no
 * URI. The array form requires exactly one argument and delegates to the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class DocumentURI extends OXMLFunction
{

       public DocumentURI()
    {
    }

    public String getFunctionName()
    {
        return "document-uri";
    }

    public int getNumberArgs()
    {
        return 1;
    }

    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.getConstantType(2, 17);
    }

    public OXMLSequenceType getArgType(int i)
    {
        if(i == 0)
            return OXMLSequenceType.NODE_ZERO_OR_ONE;
        else
            return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
        throws XQException
    {
        OXMLSequence seq = context.createSequence();
        // A null item here stands for an empty argument, which is answered with an empty sequence.
        OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);
        if(item == null)
            return seq;
        XMLNode node = item.getNode();
        // only document nodes carry a document URI
        if(node.getNodeType() == 9)
        {
            // The cast is guarded by the node-type check above, and a null URI also leaves the
            // sequence empty.
            String documentURI = ((XMLDocument)node).getDocumentURI();
            if(documentURI != null)
            {
                OXMLItem newi = context.createItem();
                newi.setString(OXMLSequenceType.TSTRING, documentURI);
                seq.appendItem(newi);
            }
        }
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
