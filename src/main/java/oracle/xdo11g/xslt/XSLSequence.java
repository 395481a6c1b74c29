/*
 * Compiles the select attribute of an xsl:sequence element and evaluates it at run time, writing
 * the result to the output. At build time, children in the XSLT namespace other than fallback are
 * rejected, and startContent reports an error if select was never set. Node results go to the
 * context as nodes, and other results are written as text.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathItem;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;

class XSLSequence extends XSLNode implements XSLConstants {

	XSLSequence(XSLStylesheet xss) throws XSLException {
		super(xss);
		this.elementType = 7;
	}

	public void setAttribute(String namespace, String prefix, String localName,
			String value) throws XSLException, XQException {
		// Only a no-namespace select attribute is compiled, but every attribute, select included,
		// is still passed on to the superclass.
		if (namespace == "" && localName == "select")
			select = XSLExprBase.createExpression(value, this, xss);
		super.setAttribute(namespace, prefix, localName, value);
	}

	public void processAction(XSLTContext ctxt) throws XSLException, XQException {
		if (ctxt.isInDebugMode()) {
			addJDWPDataBefore(ctxt, this, "sequence", "", (byte) -1);
		}

		// The base URL and default collation go on the context before select is evaluated, so the
		// expression runs with them.
		setContextBaseURL(ctxt);
		setDefaultCollation(ctxt);
		getSelectValue(ctxt);

		if (ctxt.isInDebugMode()) {
			addJDWPDataAfter(this, "sequence", "", (byte) -1, null);
		}
	}

	public void appendChild(XSLNode child) throws XSLException {
		super.appendChild(child);
		if (child.localName != "fallback" && child.namespace == "http://www.w3.org/1999/XSL/Transform")
			xss.err.error1(1066, 1, "xsl:sequence");
	}

	public void startContent() throws XSLException {
		// This check matters because getSelectValue calls select.evaluate without testing for
		// null.
		if (select == null)
			xss.err.error2(1009, 1, "select",
					getQualifiedName());
	}

	// -----------------------------PRIVATE METHODS/CLASSES---------------

	private void getSelectValue(XSLTContext ctxt) throws XSLException,
			XQException {
		select.evaluate(ctxt);
		// evaluate leaves its result on the context's value stack, and popExprValue takes it off.
		OXMLSequence seq = ctxt.popExprValue();
		
		if (seq.isOfType(OXMLSequenceType.NODE_ZERO_OR_MORE)) {
			// With exactly one node, a document or fragment that has no parent is unwrapped into
			// its children.
			if (seq.getItemOccurrence() == 1) {
				seq.next();
				XMLNode xn = seq.getItem().getNode();
				// a parentless document or fragment contributes its children
				if ((xn.getNodeType() == XMLNode.DOCUMENT_NODE || xn.getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE) && xn.getParentNode() == null)
					for (XMLNode cchild = (XMLNode) xn.getFirstChild(); cchild != null; cchild = (XMLNode) cchild.getNextSibling())
						ctxt.reportNode(cchild);
				else
					ctxt.reportNode(xn);
			} else {
				while (seq.next()) {
					ctxt.reportNode(XPathSequence.nextNode(seq));
				}
			}
		} else {
			// atomic values are written as text, separated by single spaces
			XSLEventHandler eHandler = ctxt.getEventHandler();
			seq.next();
			OXMLItem i = seq.getItem();
			String prev = XPathItem.getStringValue(i);
			eHandler.characters(prev, false);
			// For the values 1, 2 and 3, the calls write "1", " ", "2", " ", "3", giving "1 2 3".
			while (seq.next()) {
				i = seq.getItem();
				eHandler.characters(" ", false);
				prev = XPathItem.getStringValue(i);
				eHandler.characters(prev, false);
			}
		}
	}

	// -----------------------------PRIVATE DATA MEMBERS------------------------
	private XSLExprBase select = null;
}
