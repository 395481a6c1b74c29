/*
 * Turns a numeric-function id into a new function object, or returns null for an id outside 0 to
 * 4.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

class FNNumerics {
		static final int floor = 0;
		static final int ceiling = 1;
		static final int round = 2;
		static final int round_half_to_even = 3;
		static final int abs = 4;
	
		private FNNumerics() {
			
		}
		
		static OXMLFunction getFunction(int id, int argLength) {
			OXMLFunction result = null;
			switch(id) {
			case ceiling:
				result = new Ceiling();
				break;
			case floor:
				result = new Floor();
				break;
			case round:
				result = new Round();
				break;
			case round_half_to_even:
				// Only this case uses argLength; the other objects are built without it.
				result = new RoundHalfToEven(argLength);
				break;
			case abs:
				result = new Abs();
				break;
			default:
				break;
			}
			return result;
		}
}
