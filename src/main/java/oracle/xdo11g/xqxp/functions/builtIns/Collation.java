/*
 * Implements the zero-argument fn:default-collation, returning one string item that is never
 * empty. The array form accepts either a null array or an empty one.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * fn:default-collation( ) as xs:string
 *     Returns the default collation of the context, or the Unicode codepoint
 *     collation if none is set.
 */
class Collation extends OXMLFunction {

        public String getFunctionName() {
                return "default-collation";
        }

        public int getNumberArgs() {
                return 0;
        }

        public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.TSTRING;
        }

        /**
         * No parameters exist, so every index yields null.
         */
        public OXMLSequenceType getArgType(int i) {
                return null;
        }

        public OXMLSequence invoke(OXMLFunctionContext context) throws XQException {
          String collname = context.getDefaultCollation();
          // A null from the context selects the codepoint collation URI, the same one
          // CodepointEqual compares with.
          if( collname == null ) {
             collname = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
          }
          OXMLSequence result = context.createSequence();
          OXMLItem item = context.createItem();
          item.setString(OXMLSequenceType.TSTRING, collname);
          result.appendItem(item);
          return result;
        }
              
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
          // Unlike the one-argument built-ins, a null array is allowed here and treated as no
          // arguments; any non-empty array raises FORT0001.
          if (args != null && args.length != 0) {
                  throw new XQException("FORT0001");
          }
          return invoke(context);        
        }
        
}
