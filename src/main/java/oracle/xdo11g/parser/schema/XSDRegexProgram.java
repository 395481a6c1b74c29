/*
 * Holds a compiled regex instruction array, made of three-char records: an opcode, an operand, and
 * a relative jump. setInstructions scans the array once to extract a leading literal prefix and a
 * flag bit. checkChar is the extra test XSDRegexVM runs after repeated mismatches at one position:
 * it throws unless the character is covered by the wildcard flag, allChars or a character class.
 */
package oracle.xdo11g.parser.schema;

/**
 * is a container class for the intermediate language (with its peephole optimizations 
 * already performed) produced by XSDRegexCompiler.
 *
 */
public class XSDRegexProgram {
	
    char instruction[];

    int lenInstruction;

    char prefix[];
	
    int flags;

    public XSDRegexProgram (char instr[]) {
	this(instr, instr.length);
    }

    public XSDRegexProgram (char instr[], int length) {
	setInstructions(instr, length);
    }
    
    XSDCharClass chClass[] = null;
    /* These variables are added for DV check */
    
    char[] allChars = null;
    int charLen;
    boolean hasWildcard     = false;
    
    /**
     * Checks in order: the wildcard accepts everything, then the first charLen entries of
     * allChars, then each non-null class; if none accepts the character, error 24501 is thrown.
     */
    void checkChar(char chr) throws XSDException {
        if (hasWildcard){ return; }
        /* allChars is used by ".", so XSDCharClass is also checked.*/
        if (allChars != null) {
            for(int i=0; i<charLen; i++)
                if (chr == allChars[i])
                    return;
        }
        if (chClass != null) {
            for (int i=0; i<chClass.length; i++)	
                if (chClass[i] != null && chClass[i].match(chr))
                    return;
        }
        throw new XSDException( 24501,
                                "invalid character");
    }

    /**
     * The classes attached here are the ones that '[', '\\' and 'p' opcodes index by their
     * operand.
     */
    XSDRegexProgram (char instr[], int length, XSDCharClass cls[]) {
	this(instr, length);
	chClass = cls;
    }

    /**
     * Returns a copy trimmed to lenInstruction, so callers cannot change the program; null when
     * the length is 0.
     */
    public char[] getInstructions() {
	if (lenInstruction!=0) {
	    char[] instructions=new char[lenInstruction]; 
	    System.arraycopy(instruction, 0, instructions, 0, lenInstruction);
	    return instructions;
	}
	return null;
    }

    public void setInstructions(char instr[], int length) {
	instruction=instr;
	lenInstruction=length;

	flags=0;       
	prefix=null;
        if (instr!=null && length!=0) {
            // Compute prefix array
            if (length>=3 && (instr[0] =='|' && instr[instr[2]] == 'E')) {
                if (length>=6 && instr[3] == 'A' ) {
                    char lenPrefix=instr[4];
                    prefix=new char[lenPrefix];
                    System.arraycopy(instr, 6, prefix, 0,lenPrefix);
                }
            }
            // Compute flags
            for (int i=0; i<length; i=i+3) {
                char ch=instr[i];
                switch (ch) {
                case '|':
                    // ignore
                    break;
                case 'E':
                    // ignore
                    break;
                case '#':
                    flags=flags|1;
                    return;
                case 'A':
                    i+=instr[i+1];
                    break;
                case '[':
                    i+=instr[i+1]*2;
                    break;
                }
            }
        }
    }
}
