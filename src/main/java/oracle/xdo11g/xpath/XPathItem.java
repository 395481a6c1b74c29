/*
 * Holds one XPath/XSLT value, such as a node, string, boolean or number, on top of the shared item
 * base, and supplies the XPath 1.0 rules for converting and comparing it. The version and
 * compatibility flags set through setCompatibilityFlags choose the rules. In 2.0-compatible mode,
 * comparison, boolean and double conversion, and non-numeric string forms defer to the base class.
 * In 1.0 mode the looser rules here apply, for example an unparsable string becomes NaN. The
 * static converters rewrite the item passed to them to the target type, so callers see the
 * converted value afterwards.
 */
package oracle.xdo11g.xpath;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.XMLDocumentFragment;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;
import oracle.xdo11g.xslt.XSLNamespace;
import oracle.xdo11g.xslt.XSLTContext;

public class XPathItem extends OXMLItem  implements XSLExprConstants
{
    public XPathItem prevItem;

    public XPathItem nextItem;

    /**
     * Compared against 10 and 20 below; together with the two flags it selects 1.0 or
     * 2.0-compatible behaviour.
     */
    int version;
    boolean bkwdCompFlag;
    boolean fwdCompFlag;

    XSLTContext context;

    /**
     * Set when the node is a document fragment stored as a result tree value; below version 20,
     * nodeCheck then rejects the item as a node-set.
     */
    boolean typeResultTreeValue = false;

    public XPathItem()
    {
        super();
        nextItem = null;
        prevItem = null;
        stype    = OXMLSequenceType.TUNTYPED;
    }

    public void setContext(XSLTContext context) 
    {
        this.context=context;
    }

    public OXMLFunctionContext getContext()
    {
        return this.context;
    }
     
    public void reset()
    {
        // Returns the item to the untyped state of a new item and drops its node and object
        // values.
        stype = OXMLSequenceType.TUNTYPED;
        typeResultTreeValue = false;
        nodeValue = null;
        objValue  = null;
    }

    public void atomize(OXMLSequence regSequence)
        throws XQException
    {
        // Only a held node is atomized. Its text becomes the untyped lexical value, and this same
        // item is appended to the given sequence when one is supplied. Without a node, nothing
        // changes.
        if (nodeValue != null) {
            setUntypedLexical(nodeValue.getText());
            if (regSequence!=null)
                regSequence.appendItem(this);
        }
    }

    public void copyItem(OXMLItem item)
    {
        super.copyItem(item);
        // The result-tree marker is carried over only below version 20, where nodeCheck consults
        // it; the source item must be an XPathItem for the cast.
        if (getXSLTVersion() < 20)
            typeResultTreeValue = ((XPathItem) item).typeResultTreeValue;
    }

    public OXMLSequence atomize()
        throws XQException
    {
        return null;
    }

    public void setNode(XMLNode inpNode)
         throws XQException
    {
        super.setNode(inpNode);
        // A null node marks the item as NODE_ONE, which nodeCheck accepts instead of rejecting it
        // as a non-node.
        if (inpNode == null)
            stype = OXMLSequenceType.NODE_ONE;
    }

    public void setExternalObject(Object obj) throws XQException
    {
	// Maps Java objects onto XPath types. Document fragments become nodes, strings become strings,
	// and any Number becomes a double through doubleValue. Boolean becomes a boolean, and anything
	// else goes to the base class.
	if (obj instanceof XMLDocumentFragment)
	    setNode((XMLDocumentFragment) obj);
	else if (obj instanceof String) {
	    this.setString(OXMLSequenceType.TSTRING,
			   (String) obj);
	}
	else if (obj instanceof Number) {
	    double value = ((Number) obj).doubleValue();
	    this.setDouble(OXMLSequenceType.TDOUBLE,
			   value);
	}
	else if (obj instanceof Boolean) {
	    boolean value = ((Boolean) obj).booleanValue();
	    this.setBoolean(OXMLSequenceType.TBOOLEAN,
			    value);
	}
	else
	    super.setExternalObject(obj);
    }

    void setDocumentFragmentValue(XMLDocumentFragment docFrag)
        throws XQException
    {
        // The marker is set so that nodeCheck and copyItem treat this fragment as a result tree
        // value.
        typeResultTreeValue = true;
        setNode(docFrag);
    }

    /**
     * Applies the XPath boolean() rules by primitive type and stores the result back into src as a
     * boolean. Non-empty strings, non-zero non-NaN numbers and non-null nodes are true, and
     * unlisted types give false.
     */
    public static boolean getBooleanValue(OXMLItem src)
        throws XQException
    {
        int sourceType = src.getPrimitiveType();
        boolean result = false;

        switch(sourceType) {

            // string
            case 1:
                result = src.getLexicalValue().length() == 0 ? false : true;
                break;

            // boolean
            case 2:
                return src.getBoolean();

            // float, double
            case 3:
            case 4:
                double doubleVal = src.getDouble();
                result = (Double.isNaN(doubleVal) ||
                          src.getDouble() == 0 ?
                          false : true);
                break;

            // decimal, integer
            case 5:
            case 22:
                // For decimal and integer items, the boolean slot tells whether the value is held
                // as a BigDecimal (true) or as an int, so it picks the accessor to read.
                if (src.getBoolean()) {
                    BigDecimal bigDecimalVal = src.getDecimal();
                    result = bigDecimalVal.signum() == 0 ? false : true;
                }
                else {
                    result = src.getInt() == 0 ? false : true;
                }
                break;

            // node
            case 90:
                result = (src.getNode() != null);
                break;
        }

        src.setBoolean(OXMLSequenceType.TBOOLEAN, result);

        return result;
    }

    public static String getStringValue(OXMLItem src)
        throws XQException
    {
        // Reads the lexical form and rewrites src as a string holding it.
        String result = src.getLexicalValue();
        src.setString(OXMLSequenceType.TSTRING, result);
        return result;
    }

    private boolean isNumericType(int sourceType)
    {
	if(sourceType == 4)
	    return true;
	if(sourceType == 3)
	    return true;
	if(sourceType == 22)
	    return true;
	if(sourceType == 5)
	    return true;
	
	return false;
    }
    

    public String getLexicalValue()
    {
        // Outside 2.0-compatible mode, a node's string value is its text, and an item with no type
        // reads as the empty string.
        if (isNode() && !isXPath20Compatible()) {
            lexicalValue = nodeValue.getText();
            return lexicalValue;
        }
        else if ((stype == null) && !isXPath20Compatible()) {
            lexicalValue = "";
            return lexicalValue;
        }

        int sourceType = getPrimitiveType();
	
	// In 2.0-compatible mode only the numeric types are formatted here; every other type uses the
	// base class's lexical form.
	if(isXPath20Compatible() && !isNumericType(sourceType))
	    return super.getLexicalValue();

        switch(sourceType) {

            case 2:
                lexicalValue = (booleanValue == true ? "true" : "false");
                break;
       	    case 22:
	    case 5:
	    case 3:
            case 4:
                // In 2.0-compatible mode, NaN and the infinities are spelled NaN, INF and -INF,
                // and other floats and doubles choose between exponent and plain notation.
                if(isXPath20Compatible()) {
		    double doubleVal;
		    switch(sourceType) {
                        case 3:
			    
                        case 4:
                            if (Double.isNaN(doubleValue)){
                                lexicalValue = "NaN";
                                break;
                            }
                            if (Double.isInfinite(doubleValue)){
                                lexicalValue =  (doubleValue > 0 ?
                                                 "INF" : "-INF");
                                break;
                            }
                                
                            // Float values need to be converted
                            // to the nearest double value before
                            // being output
                            doubleVal = (sourceType ==
                                         4 ?
                                         doubleValue : 
                                         Double.parseDouble(
                                             Float.toString(
                                                 (float)doubleValue)));

                            // Going through Float.toString keeps the shortest float spelling, so a
                            // float 0.1 is formatted from 0.1 rather than from
                            // 0.10000000149011612.
                            double v;
                            // Non-zero magnitudes of at least 1000000 or below 0.000001 use
                            // exponent notation with US symbols, so 1234567.0 prints as
                            // 1.234567E6. Zero and everything in between use the current number
                            // format.
                            if (((v = Math.abs(doubleVal))!=0) && (v >= 1000000 ||
                                                                   v < .000001)){
                                lexicalValue = new DecimalFormat("0.0################E0##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(doubleVal);
                                break;

                            }
                            else{
                                lexicalValue = this.getDecimalFormat().format(doubleVal);
                                break;
                            }
                                

		    case 5:
		    case 22:
			// A true boolean slot means the decimal is held as a BigDecimal in objValue; otherwise
			// the int value is formatted.
			if(booleanValue)
			    lexicalValue = 
				getBigDecimalLexical((BigDecimal) objValue);
			else
			    lexicalValue = this.getDecimalFormat().format(intValue);
			break;
					}
                        // Leaves the outer switch, so the formatting below runs only outside
                        // 2.0-compatible mode.
                        break;
                }

                // XPath 1.0 formatting: NaN and the infinities use Java's names (NaN, Infinity,
                // -Infinity), and negative zero prints as 0. Doubles go straight through the
                // number format, and other numeric types are converted to double before
                // formatting.
                if(Double.isNaN(doubleValue) || 
                   Double.isInfinite(doubleValue))
                {
                    lexicalValue = Double.toString(doubleValue);
                }
                else if(new Double(doubleValue).equals
                        (new Double(-0.0)))
                {
                    lexicalValue = "0";
                }
                else if (sourceType == 4) {
                    lexicalValue = this.getDecimalFormat().format(doubleValue);
                }
                else {
                    convert(OXMLSequenceType.TDOUBLE);
                    lexicalValue = this.getDecimalFormat().format(doubleValue);
                }
                break;
        }

        return lexicalValue;
    }

    private DecimalFormat getDecimalFormat()
    {
        // The context's number format is used when a context is set; otherwise the inherited
        // numberFormat is used.
        if(context == null)
            return numberFormat;
        else
            return context.getNumberFormat();
    }

    /**
     * Applies the XPath number() rules and stores the result back into src as a double. Strings
     * and nodes are trimmed and parsed with Double.parseDouble, so " 12 " gives 12.0, and booleans
     * give 1 or 0. Decimals and integers read the BigDecimal or int slot, as the boolean flag
     * selects. src must be an XPathItem for the cast.
     */
    public static double getNumberValue(OXMLItem src)
        throws XQException
    {
        XPathItem xpathSrc = (XPathItem)src;
        int sourceType = src.getPrimitiveType();
        double result = -1;

        switch(sourceType) {

            case 1:
            case 90:
                String value = src.getLexicalValue().trim(); 
                try {
                    result = Double.parseDouble(value);
                }
                catch (NumberFormatException ne) {
                    // An unparsable string raises error 1036 under version 20 without backward
                    // compatibility, or under version 10 with forward compatibility; otherwise it
                    // becomes NaN.
                    if (xpathSrc.getXSLTVersion() == 20 && 
                        !xpathSrc.isBackwardCompatibilityMode() ||
                        xpathSrc.getXSLTVersion() == 10 && 
                        xpathSrc.isForwardCompatibilityMode()) 
                    {
                        throw new XQException(new XPathException(1036,    
                                                             value, "number"));
                    }
                    else
                        result = Double.NaN;
                }
                break;

            case 2:
                result = src.getBoolean() == true ? 1 : 0;
                break;

            case 4:
                // A double is returned as it is, without being rewritten.
                return src.getDouble();

            case 3:

                result = src.getDouble();
                break;

            case 5:
            case 22:
                result = (src.getBoolean() == true ?
                          src.getDecimal().doubleValue() : src.getInt());
                break;
        }

        src.setDouble(OXMLSequenceType.TDOUBLE, result);

        return result;
    }

    public Object getExternalObject()
    {
        if (stype == null)
            return super.getExternalObject();
        else
            return null;
    }

    public int compareValue(OXMLItem other)
        throws XQException
    {

	// 2.0-compatible items use the base comparison. Below that, the 1.0 rules convert both
	// operands in place to a common type: double if either is a double, else boolean if either is
	// a boolean, else string.
	if(isXPath20Compatible()) {
	    return super.compareValue(other);
	}

        int thisType = this.getPrimitiveType();
        int otherType = other.getPrimitiveType();
        if(thisType == 4 || 
           otherType == 4)
        {
            // convert both to Numbers
            if(thisType != 4)
                getNumberValue(this);
            if(otherType != 4)
                getNumberValue(other);
                
            // If either operand is NaN, the result is 2 without calling compareVal. In 1.0 mode,
            // comparing the string "abc" with 1.0 parses "abc" to NaN and so returns 2.
            if(Double.isNaN(this.getDouble())||
               Double.isNaN(other.getDouble()))
                return 2;
            else
                return super.compareVal(other, 4);
        }
        else if(thisType == 2 || 
                otherType == 2)
        {
            // convert both to Booleans
            getBooleanValue(this);
            getBooleanValue(other);
            return super.compareVal(other, 2);
        }
        else
        {
            // convert both to Strings
            getStringValue(this);
            getStringValue(other);
            return super.compareVal(other, 1);
        }
    }

    public void convert2Boolean()
        throws XQException
    {
	// Uses the same truth rules as getBooleanValue, but reads this item's own fields and converts
	// it in place. An untyped item (type 0) is treated like a string, and a boolean item is left
	// unchanged.
	if(isXPath20Compatible()) {
	    super.convert2Boolean();
	    return;
	}
        int sourceType = getPrimitiveType();
        boolean result = false;

        switch(sourceType) {
            case 1:
            case 0:
                result = this.getLexicalValue().length() == 0 ? false : true;
                break;

            case 2:
                return;

            case 3:
            case 4:
                result = (Double.isNaN(doubleValue) ||
                           doubleValue == 0 ?
                          false : true);
                break;

            case 5:
            case 22:
                if (booleanValue) {
                    result = ((BigDecimal)objValue).signum() == 0 ?
                        false : true;
                }
                else {
                    result = intValue == 0 ? false : true;
                }
                break;

            case 90:
                result = (nodeValue != null);
                break;

        }

        this.setBoolean(OXMLSequenceType.TBOOLEAN, result);
    }

    protected void convert2Double()
        throws XQException
    {
	if(isXPath20Compatible()) {
	    super.convert2Double();
	    return;
	}

        // Strings, untyped values and nodes are trimmed and parsed, and unparsable text becomes
        // NaN. Booleans map to 1 or 0, and a double is left unchanged.
        int sourceType = getPrimitiveType();
        double result = -1;

        switch(sourceType) {
            case 1:
            case 0:
            case 90:
                String value = this.getLexicalValue().trim();
                try {
                    result = Double.parseDouble(value);
                }
                catch (NumberFormatException ne) {
		    if(isXPath20Compatible())
			throw new XQException(new XPathException(1036,    
								 value, "number"));
		    else
			result = Double.NaN;
                }
                break;

            case 2:
                result = booleanValue == true ? 1 : 0;
                break;

            case 3:
                result = doubleValue;
                break;

            case 4:
                return;

            case 5:
            case 22:
                result = (booleanValue == true ?
                          ((BigDecimal)objValue).doubleValue() : intValue);
                break;
        }

        this.setDouble(OXMLSequenceType.TDOUBLE, result);
    }

    protected void convert2QName()
        throws XQException
    {
    }

    /**
     * Names the 1.0 type for error messages: string, boolean, number, node-set, or result tree
     * fragment when the node is a document fragment. Other types give null.
     */
    static String getTypeString(OXMLItem src)
    {
        String result = null;

        switch(src.getPrimitiveType()) {

            case 1:
                result = "string";
                break;

            case 2:
                result = "boolean";
                break;

            case 3:

            case 4:
            case 5:
            case 22:
                result = "number";
                break;

            case 90:
                 if (src.getNode().getNodeType() == XMLNode.DOCUMENT_FRAGMENT_NODE)
                     result="result tree fragment";
                 else
                    result = "node-set";
                break;
        }

        return result;
    }

    /**
     * These three values drive isXPath20Compatible and the rule for when an unparsable number is
     * an error.
     */
    public void setCompatibilityFlags(int version,
                                      boolean bkwdCompFlag,
                                      boolean fwdCompFlag)
    {
        this.version = version;
        this.bkwdCompFlag = bkwdCompFlag;
        this.fwdCompFlag = fwdCompFlag;
    }

    int getXSLTVersion()
    {
        return version;
    }

    boolean isBackwardCompatibilityMode()
    {
        return bkwdCompFlag;
    }

    boolean isForwardCompatibilityMode()
    {
        return fwdCompFlag;
    }

    /**
     * Items of different primitive types are never equal. Decimals compare with compareTo, so 1.0
     * and 1.00 match, and doubles use ==, so NaN never equals NaN. Three calendar types compare
     * full instants, while the others compare only selected fields, such as year and month. QNames
     * compare prefix, URI and local part, and nodes compare by identity. Unlisted types count as
     * equal once their types match.
     */
    static boolean isEqualValue(OXMLItem item1, OXMLItem item2)
    {

        int type1 = item1.getPrimitiveType();
        if (type1 != item2.getPrimitiveType())
            return false;

        switch(type1) {

            case 5:
                if (item1.getDecimal().compareTo(item2.getDecimal()) != 0)
                    return false;
                    break;
                    
            case 22:
                if (item1.getInt() != item2.getInt())
                    return false;
                break;

            case 2:
                if (item1.getBoolean() != item2.getBoolean())
                    return false;
                break;

            case 3:

            case 4:
                if (item1.getDouble() != item2.getDouble())
                    return false;
                break;

            case 7:

            case 8:

            case 9:
                if (item1.getCalendar().getTime().compareTo(item2.getCalendar().getTime()) != 0)
                    return false;
                break;

            case 10:
                GregorianCalendar cal1 = item1.getCalendar();
                GregorianCalendar cal2 = item2.getCalendar();
                if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
                    cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH))
                    return false;
                break;

            case 11:
                if (item1.getCalendar().get(Calendar.YEAR) !=
                    item2.getCalendar().get(Calendar.YEAR))
                    return false;
                break;

            case 13:
                cal1 = item1.getCalendar();
                cal2 = item2.getCalendar();
                if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) ||
                    cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH))
                    return false;
                break;

            case 14:
                if (item1.getCalendar().get(Calendar.DAY_OF_MONTH) !=
                    item2.getCalendar().get(Calendar.DAY_OF_MONTH))
                    return false;
                break;

            case 12:
                if (item1.getCalendar().get(Calendar.MONTH) !=
                    item2.getCalendar().get(Calendar.MONTH))
                    return false;
                break;

            case 20:
                if(item1.getYearMonthDuration() != 
                   item2.getYearMonthDuration()) 
                    return false;
                break;

            case 21:
                if(item1.getDayTimeDuration() != 
                   item2.getDayTimeDuration()) 
                    return false;
                break;

            case 18:
                QName qname1 = item1.getQName();
                QName qname2 = item2.getQName();
                if (!qname1.getPrefix().equals(qname2.getPrefix()) ||
                    !qname1.getNamespaceURI().equals(qname2.getNamespaceURI()) ||
                    !qname1.getLocalPart().equals(qname2.getLocalPart()))
                    return false;
                break;

            case 90:
                if (item1.getNode() != item2.getNode())
                    return false;
                break;

            default:
                break;

        }

        return true;
    }

    /**
     * Accepts namespace nodes and attribute, document, element, processing-instruction, comment,
     * text and document-fragment nodes; null and any other node type give false.
     */
    static boolean isValidXPathNode(XMLNode node) {

        if (node == null)
            return false;

        if (node instanceof XSLNamespace)
              return true;

        switch(node.getNodeType()) {

            case XMLNode.ATTRIBUTE_NODE:
                return true;
            case XMLNode.DOCUMENT_NODE:
            case XMLNode.ELEMENT_NODE:
            case XMLNode.PROCESSING_INSTRUCTION_NODE:
            case XMLNode.COMMENT_NODE:
            case XMLNode.TEXT_NODE:
            case XMLNode.DOCUMENT_FRAGMENT_NODE:
                return true;
        }

	return false;
    }

    /**
     * Raises error 1036, naming the item's type against NodeSet, when the item holds no node and
     * was not marked NODE_ONE by setNode(null). It does the same when the item holds a result tree
     * fragment below version 20.
     */
    static void nodeCheck(OXMLItem item)
        throws XQException
    {
        XPathItem xpahtItem = (XPathItem) item;
        XMLNode node = xpahtItem.getNode();
        if(( node == null && xpahtItem.stype != OXMLSequenceType.NODE_ONE)
           || ((node instanceof XMLDocumentFragment) && (xpahtItem.typeResultTreeValue == true && xpahtItem.version < 20))
            ) {
            throw new XQException(new XPathException(1036,    
                        getTypeString(xpahtItem), "NodeSet"));
        }
    }

    /**
     * True for version 20 without backward compatibility, or for version 10 with forward
     * compatibility; any other version number gives false.
     */
    private boolean isXPath20Compatible() {
	return ((getXSLTVersion() == 20 && !isBackwardCompatibilityMode()) 
		|| (getXSLTVersion() == 10 && isForwardCompatibilityMode()));
    }

}
