package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Internal class to implement the 'translate' XQuery-builtin function.
 *
 */
class Translate extends OXMLFunction {    

    public String getFunctionName() {
        return "translate";
    }
    
    public int getNumberArgs() {
        return 3;
    }
    
    public OXMLSequenceType getReturnType() {
        return OXMLSequenceType.TSTRING;    
    }
    
    public OXMLSequenceType getArgType(int pos) {
        if (pos == 0) {
            return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
        }
        if (pos == 1 || pos == 2) {
            return OXMLSequenceType.TSTRING;
        }   
        return null;     
    }

    public OXMLSequence invoke(OXMLFunctionContext env, OXMLSequence[] params)
            throws XQException {
        if (params.length != 3) {
            throw new XQException("FORT0001");    
        }

/*        
    fn:translate($arg as xs:string?, $mapString as xs:string, $transString as xs:string) as xs:string
    Returns the value of $arg modified so that every character in the value of $arg that occurs at position N in the value of $mapString is replaced by the character that occurs at position N in the value $transString. If two or more characters in the value of $mapString have the same codepoint at position N, the first occurrence is used. If position N exceeds the length of the value of $transString, the character is removed from $arg.
*/        
        OXMLItem item = FNUtil.getEmptyOrSingleItem(params[0]);
            
        // An empty $arg gives the zero-length string, not an empty sequence.
        if (item == null) {
            OXMLSequence ret = env.createSequence(); 
            item = env.createItem();
            item.setString(OXMLSequenceType.TSTRING, "");
            ret.appendItem(item);
            return ret;
        }
            
        OXMLItem pattern = FNUtil.getSingleItem(params[1]);
        OXMLItem target  = FNUtil.getSingleItem(params[2]);    
            
        String inValue = item.getString();
        String pValue  = pattern.getString();
        String tValue  = target.getString();
        int len = inValue.length();
        int len2 = tValue.length();
        // The output is never longer than the input, because each character is kept, replaced or
        // dropped. So len chars is enough, and index marks the used length.
        char[] retValue = new char [len];
        int index = 0;
        for (int i = 0; i < len; i++) {
            char aChar = inValue.charAt(i);
            // indexOf finds the first match, so a repeated map character uses its first position.
            int pos = pValue.indexOf(aChar);
            if (pos == -1) {
                retValue[index++] = aChar;
                continue;    
            }
            // A mapped position past the end of tValue drops the character. For example,
            // translate("abcabc", "ab", "x") gives "xcxc".
            if (pos < len2) {
                retValue[index++] = tValue.charAt(pos);   
            }
        }
                           
        OXMLSequence ret = env.createSequence();
        item = env.createItem();    
        item.setString(OXMLSequenceType.TSTRING, new String(retValue, 0, index));
        ret.appendItem(item);                  
        return ret;        
    }
    
}
