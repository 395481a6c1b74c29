/*
 * Implements fn:base-uri in two forms: a zero-argument form that reads the context item, and a
 * one-argument form that takes an optional node. The arity is fixed per instance by the
 * constructor. Both forms take the node's own base URI, fall back to its owner document's, and
 * return it as one xs:anyURI item, or an empty sequence when neither is set.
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

/**
 * fn:base-uri($arg as node()?) as xs:anyURI?
 * 2 fn:base-uri( ) as xs:anyURI?
 */
    
//issue: what about nodes not in XDK document, e.g. attribute, no base??
class BaseURI extends OXMLFunction {

        /**
         * Arity reported by getNumberArgs and enforced by the array form of invoke.
         */
        private int numParams;
	
	BaseURI(int numParams) {
		this.numParams=numParams;
	}

	public String getFunctionName() {
	    return "base-uri";
	}

	public int getNumberArgs() {
			return numParams;
	}

	public OXMLSequenceType getReturnType() {
		return OXMLSequenceType.getConstantType(2, 17);
	}

	public OXMLSequenceType getArgType(int i) {
		if (i == 0) {
			return OXMLSequenceType.NODE_ZERO_OR_ONE;
		} else {
			return null;
		}
	}

                public OXMLSequence invoke(OXMLFunctionContext context) throws XQException {
                        OXMLItem ci = context.getContextItem();
                        // A missing context item raises FONC0001; a context item that is not a
                        // node raises XPTY0004.
                        if (ci == null) {
                                throw new XQException("FONC0001");
                        }
                        if (!FNUtil.isNode(ci)) {
                                throw new XQException("XPTY0004");
                        }
                        String base = getBaseURI(context.getBaseURI(), ci.getNode());
                        OXMLSequence result = context.createSequence();
                        if (base != null) {
                                OXMLItem item = context.createItem();
                                item.setString(OXMLSequenceType.TANYURI, base);
                                result.appendItem(item);
                        }

                        return result;
                }

	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {
		OXMLSequence result = context.createSequence();

		OXMLItem i = FNUtil.getEmptyOrSingleItem(arg);

		// An empty argument yields an empty result before any node lookup.
		if (i == null) {
			return result;
		}
                String base = getBaseURI(context.getBaseURI(), i.getNode());
                if (base != null) {
                        OXMLItem item = context.createItem();
                        item.setString(OXMLSequenceType.TANYURI, base);
                        result.appendItem(item);
                }
		return result;
	}
	
        private String getBaseURI(String exprBaseURI, XMLNode node) {
                // The node's own base URI wins, and the owner document is consulted only when it
                // is null. A node with no owner document leaves the result null, which both invoke
                // forms turn into an empty sequence.
                String base = node.getBaseURI();
                
                if( base == null ) {
                        XMLDocument doc = (XMLDocument)node.getOwnerDocument();
                        if( doc != null )
                                base = doc.getBaseURI();
                }

                return base;
        }

	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
		// A null array is treated as a zero-argument call without comparing against numParams.
		if (args == null)
                        return invoke(context);
		if (args.length != numParams) {
			throw new XQException("FORT0001");
		}
                // After the count check, an instance built with 0 uses the context item, while one
                // built with 1 passes its single argument.
                return args.length == 0 ? invoke(context) : invoke(context, args[0]);
	}

}
