/*
 * Matches a character that the positive class accepts and the negative class rejects, like a set
 * subtraction.
 */
package oracle.xdo11g.parser.schema;

/**
 * a subtraction class
 * 
 */
class XSDSubtractionClass extends XSDCharClass {
    XSDCharClass negClass, posClass;
    
    XSDSubtractionClass (XSDCharClass pc, XSDCharClass nc) {
	posClass = pc;
	negClass = nc;
    }
    
    boolean match (char c) {
	if (posClass.match(c) && !negClass.match(c)) 		
	    return true;
	return false;			
    }
}
