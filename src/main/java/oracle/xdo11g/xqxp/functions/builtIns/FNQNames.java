/*
 * Maps a QName-function id to a new function object. Unlike the numeric and node factories, it
 * takes no argument count.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.functions.OXMLFunction;

class FNQNames {
	static final int resolve_QName = 0;
	static final int expanded_QName = 1;
	static final int get_local_name_from_QName = 2;
	static final int get_namespace_from_QName = 3;
	static final int get_namespace_uri_for_prefix = 4;
	static final int get_in_scope_prefixes = 5;
	static final int prefix_from_QName = 6;

	private FNQNames() {
		
	}
	
	/**
	 * Builds a fresh object on each call.
	 */
	static OXMLFunction getFunction(int id) {
		OXMLFunction result = null;
		switch(id) {
		case resolve_QName:
			result = new ResolveQName();
			break;
		case expanded_QName:
			result = new ExpandQName();
			break;
		case get_local_name_from_QName:
			result = new LocalNameFromQName();
			break;
		case get_namespace_from_QName:
			result = new NSFromQName();
			break;
		case get_namespace_uri_for_prefix:
			result = new NSURIForPrefix();
			break;
		case get_in_scope_prefixes:
			result = new InScopeNS();
			break;
		case prefix_from_QName:
			result = new PrefixFromQName();
			break;
		}
		return result;
	}
	
}
