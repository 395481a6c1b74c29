/*
 * Implements fn:codepoint-equal. Two optional strings are compared with the codepoint collator
 * that FNUtil builds for the context's database character set. The outcome is returned as a single
 * boolean item. If either argument is empty, the result is an empty sequence rather than false.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * fn:codepoint-equal($comparand1 as xs:string?, $comparand2 as xs:string?) as xs:boolean?
 */
	
class CodepointEqual extends OXMLFunction {

        public String getFunctionName() {
                return "codepoint-equal";
        }

        public int getNumberArgs() {
                return 2;
        }

        public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TBOOLEAN_ZERO_OR_ONE;
        }

        public OXMLSequenceType getArgType(int i) {
                if (i == 1 || i == 0) {
                        return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
                } else {
                        return null;
                }
        }

        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg1, OXMLSequence arg2) throws XQException {
                // The collator is obtained before the emptiness checks, so it is looked up even
                // when the result ends up empty.
                OraCollator coll = FNUtil.getCollator("http://www.w3.org/2005/xpath-functions/collation/codepoint",
                                context.getDBCharSet());

                OXMLItem s1 = FNUtil.getEmptyOrSingleItem(arg1);
                // The first argument is checked before the second is read, so an empty first
                // argument returns without examining the second.
                if (s1 == null) {
                        return context.createSequence();
                }
                OXMLItem s2 = FNUtil.getEmptyOrSingleItem(arg2);
                if (s2 == null) {
                        return context.createSequence();
                }

                // Equality means compare returns zero; for example, "abc" against "abc" gives
                // true, and "abc" against "abd" gives false.
                boolean equal = coll.compare(s1.getString(), s2.getString()) == 0;

                OXMLSequence result = context.createSequence();
                OXMLItem item = context.createItem();
                item.setBoolean(OXMLSequenceType.TBOOLEAN, equal);
                result.appendItem(item);

                return result;
        }

        /**
         * Exactly two arguments are required; any other count raises FORT0001.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                if (args.length != 2) {
                        throw new XQException("FORT0001");
                }

                return invoke(context, args[0], args[1]);
        }

}
