package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * boolean($arg as item()*) as xs:boolean
 *    Compute the effective boolean value of the sequence $arg. 
 *
 * The effective boolean value is defined by the following rules:
1 If $arg is the empty sequence, fn:boolean returns false.

2 If $arg is a sequence whose first item is a node, fn:boolean returns true.

3 If $arg is a singleton value of type xs:boolean or a derived from xs:boolean, fn:boolean
returns $arg.

4 If $arg is a singleton value of type xs:string or a type derived from xs:string, xs:anyURI or a type
derived from xs:anyURI or xdt:untypedAtomic, fn:boolean returns false
if the operand value has zero length; otherwise it returns true.

5 If $arg is a singleton value of any numeric type or a type derived from a numeric type,
fn:boolean returns false if the operand value is NaN or is numerically
equal to zero; otherwise it returns true.

6 In all other cases, fn:boolean raises a type error [err:FORG0006].
 */

class Boolean extends OXMLFunction {

        public String getFunctionName() {
                return "boolean";
        }

        public int getNumberArgs() {
                return 1;
        }

        public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TBOOLEAN;
        }

        public OXMLSequenceType getArgType(int i) {
                if (i == 0) {
                        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
                } else {
                        return null;
                }
        }

        /**
         * Always returns a one-item sequence, including false for an empty argument.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {
                // The sequence computes the effective boolean value itself, including any FORG0006
                // for operands that have none.
                boolean isTrue = arg.getEffectiveBooleanValue();
                OXMLItem resultItem = context.createItem();
                resultItem.setBoolean(OXMLSequenceType.TBOOLEAN, isTrue);
                OXMLSequence result = context.createSequence();
                result.appendItem(resultItem);
                return result;
        }

        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                if (args.length != 1)
                        throw new XQException("FORT0001");

                return invoke(context, args[0]);
        }

}
