/*
 * Implements the matches function in its two- and three-argument forms, compiling the pattern with
 * java.util.regex and reporting whether it is found anywhere in the text. The array invoke
 * dispatches on the argument count and hands the two-argument case to the sequence-pair invoke;
 * flag letters are parsed by getFlag.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class FNMatches extends FNPatternMatch {

	FNMatches(boolean hasFlag)
	{
		super();
		this.hasFlag = hasFlag;
	}
	
	public String getFunctionName()
	{
		return "matches";
	}
	
	public int getNumberArgs()
	{
		return hasFlag ? 3 : 2;
	}
	
	public OXMLSequenceType getReturnType()
	{
		return OXMLSequenceType.getConstantType(1, 2);
	}
	
	public OXMLSequenceType getArgType(int num_arg)
	{
		if(num_arg == 0)
			return OXMLSequenceType.getConstantType(2, 1);
		// Parsed as num_arg == 1 || (num_arg == 2 && hasFlag), so index 2 has a type only in the
		// flagged form; every other index returns null.
		if(num_arg == 1 || num_arg == 2 && hasFlag)
			return OXMLSequenceType.getConstantType(1, 1);
		else
			return null;
	}
	
	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args, OXMLSequence keyword) throws XQException
	{
		OXMLSequence sequence = context.createSequence();
		OXMLItem super_text = FNUtil.getEmptyOrSingleItem(args);
		OXMLItem reg_exp = FNUtil.getEmptyOrSingleItem(keyword);
		// An empty text is matched as an empty string, but an empty pattern raises FORG0005.
		if(reg_exp == null)
			throw new XQException("FORG0005");
		String text = "";
		if(super_text != null)
			text = super_text.getString();
		try {
			// True when the pattern matches some substring of the text.
			boolean result = Pattern.compile(reg_exp.getString()).matcher(text).find();
			OXMLItem item = context.createItem();
			item.setBoolean(getReturnType(), result);
			sequence.appendItem(item);
			return sequence;
		}
		catch(PatternSyntaxException e)
		{
			throw new XQException("FORX0002");
		}
	}
	
	public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[]) throws XQException
	{
		Pattern pattern;
		if(args.length == 2)
			return invoke(context, args[0], args[1]);
		if(args.length == 3)
		{
			OXMLSequence sequence = context.createSequence();
			OXMLItem super_text = FNUtil.getEmptyOrSingleItem(args[0]);
			OXMLItem reg_exp = FNUtil.getEmptyOrSingleItem(args[1]);
			OXMLItem flags = FNUtil.getEmptyOrSingleItem(args[2]);
			// An empty pattern or empty flags argument raises FORG0005.
			if(reg_exp == null | flags == null)
				throw new XQException("FORG0005");
			String text = "";
			if(super_text != null)
				text = super_text.getString();
			try {
				// An unknown flag letter makes getFlag throw FORX0001, which passes straight out
				// because only PatternSyntaxException is caught here.
				pattern = Pattern.compile(reg_exp.getString(), getFlag(flags.getString()));
				// Substring match, the same as the two-argument path.
				boolean matches = pattern.matcher(text).find();
				OXMLItem item = context.createItem();
				item.setBoolean(getReturnType(), matches);
				sequence.appendItem(item);
				return sequence;
			}
			catch(PatternSyntaxException exception)
			{
				throw new XQException("FORX0002");
			}
		} else
		{
			// Any argument count other than two or three raises FORT0001.
			throw new XQException("FORT0001");
		}
	}
	
	boolean hasFlag;
}
