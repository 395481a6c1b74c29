/*
 * Base for the regex functions, with a factory that chooses matches, replace or tokenize and a
 * parser for flag strings.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.functions.OXMLFunction;

abstract class FNPatternMatch extends OXMLFunction
{

	FNPatternMatch()
	{
	}
	
	final static OXMLFunction createFunction(int node_tag, boolean hasFlag)
	{
		try {
			if(node_tag == 0)
				return new FNMatches(hasFlag);
			// Any tag other than 0 or 1 builds tokenize, and a class that fails to load yields
			// null.
			if(node_tag == 1)
				return new FNReplace(hasFlag);
			else
				return new FNTokenize(hasFlag);
		}
		catch(NoClassDefFoundError e) {
			return null;
		}
	}
	
	
	static int getFlag(String flags) throws XQException
	{
		int flag = 0;
		// Each of s, m, i and x ORs in the DOTALL, MULTILINE, CASE_INSENSITIVE or COMMENTS bit, so
		// "im" gives 10 and an empty string gives 0. Any other character throws FORX0001.
		for(int i = flags.length() - 1; i >= 0; i--) 
		{
			char a = flags.charAt(i);
			try {
				switch(a)
				{
				default:
					throw new XQException("FORX0001");
				case 115: // 's'
					flag |= 0x20;
					break;
	
				case 109: // 'm'
					flag |= 8;
					break;
	
				case 105: // 'i'
					flag |= 2;
					break;
	
				case 120: // 'x'
					flag |= 4;
					break;
				}
			}
			catch(NoClassDefFoundError ncdferror)
			{
			}
		}

		return flag;
	}
}
