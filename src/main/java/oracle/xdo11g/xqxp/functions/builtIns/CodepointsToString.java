package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
	* fn:codepoints-to-string ( $arg as xs:integer* ) as xs:string
	*
	* Returns a string created from a sequence of code points.
	* 
	*  http://www.unicode.org/versions/Unicode4.0.0/ch03.pdf
	*  3.7 Surrogates
	* (D62) Surrogate code point: A code point in the range U+D800..U+DFFF.
	* (D71) High-surrogate code point: A code point in the range U+D800..U+DBFF.
	* (D73) Low-surrogate code point: A code point in the range U+DC00..U+DFFF.
	*
	* Code points above U+FFFF are written as a high/low surrogate pair.
*/

class CodepointsToString extends OXMLFunction{
	
	public String getFunctionName()
	{
		return "codepoints-to-string";
	}
	
	public int getNumberArgs()
	{
		return 1;
	}
	
	public OXMLSequenceType getReturnType()
	{
		return OXMLSequenceType.TSTRING;
	}
	
	public OXMLSequenceType getArgType(int i)
	{
		if(i==0)
		{
			return OXMLSequenceType.getConstantType(4, 22);
		}
		else {
			return null;
		}
	}
	
	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException
	{
          OXMLSequence rvSeq;
          OXMLItem rvItem;
          StringBuffer buf;

          // An empty input gives a one-item sequence holding "", never an empty sequence.
          if ( !arg.next() ) {
                rvSeq = context.createSequence();
                rvItem = context.createItem();
                rvItem.setString(OXMLSequenceType.TSTRING, "");
                rvSeq.appendItem(rvItem);
                return rvSeq;
          }

          buf = new StringBuffer();
          do {
                // Each item is read as an int, with no check that it is an integer type.
                int codePoint = arg.getItem().getInt();
                // Accepts only XML Char code points. Controls other than tab, LF and CR,
                // surrogates, U+FFFE and U+FFFF raise FOCH0001.
                if( codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD ||
                		(0x20 <= codePoint && codePoint <= 0xD7FF) ||
                		(0xE000 <= codePoint && codePoint <= 0xFFFD)||
                		(0x10000 <= codePoint && codePoint <= 0x10FFFF) )
                {
                   if( codePoint <= 0xFFFF ) {
                         buf.append((char)codePoint);
                   }
                   else {
                         // Worked example: U+1F600 minus 0x10000 is 0xF600. 0xF600 >>> 10 is 0x3D,
                         // giving 0xD83D; 0xF600 & 0x3FF is 0x200, giving 0xDE00.
                         codePoint = codePoint - 0x10000;
                         buf.append((char)((codePoint >>> 10) | 0xd800));
                         buf.append((char)((codePoint & 0x3ff) | 0xdc00));
                   }
                }
                else {
                   throw new XQException("FOCH0001");
                }
          }
          while( arg.next() );
                
          rvSeq = context.createSequence();
          rvItem = context.createItem();
          rvItem.setString(OXMLSequenceType.TSTRING, buf.toString());
          rvSeq.appendItem(rvItem);
          return rvSeq;
	}
	
	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException
	{

          if (args.length != 1) {
                throw new XQException("FORT0001");
          }
          return this.invoke(context, args[0]);
	}

}
