/*
 * Maps a node-function id and an argument count to a new function object, passing the count to
 * each constructor.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

class FNNodes {
	static final int name = 0;
	static final int local_name = 1;
	static final int namespace_uri = 2;
	static final int number = 3;
	static final int lang = 4;
	static final int root = 5;

	private FNNodes() {
		
	}
	
	/**
	 * Builds a new object on every call; nothing is cached.
	 */
	static OXMLFunction getFunction(int id, int argLength) {
		OXMLFunction result = null;
		switch(id) {
		case name:
			result = new Name(argLength);
			break;
		case local_name:
			result = new LocalName(argLength);
			break;
		case namespace_uri:
			result = new NSURI(argLength);
			break;
		case number:
			result = new Number(argLength);
			break;
		case lang:
			result = new Lang(argLength);
			break;
		case root:
			result = new Root(argLength);
			break;
		// An id outside 0 to 5 returns null.
		default:
			break;
		}
		return result;
	}
}
