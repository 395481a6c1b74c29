package oracle.xdo11g.parser.schema;

/**
 * Implementation of a VM that can execute the code of a given Regex pattern
 * 
 */
class XSDRegexVM implements XSDConstantValues {
    //XSDRegexProgram class will hold only the byte code stream after compiling
    //instruction stream proceeds according to the position given in it
    
    //externally set variables
    XSDRegexProgram program;
    String value;
    int idx;
    int len;
    private int fpos;
    private int count;
    /**
     * 2^24 repeats of the same mismatch position.
     */
    private static final int F_COUNT = 16777216; // 0x01 00 00 00 
  
    /**
     * Constructor. No need to have default constructor.
     */
    XSDRegexVM(XSDRegexProgram pgm){
        program=pgm;
    }
    
    /**
     * Returns true if the given character is one of the allowed 
     * whitespaces in Xml Schema document.
     */
    static boolean isXMLSpace(char ch){
        switch(ch){
            case 0x20 : // SPACE #x20 (decimal 32)
            case 0x9  : // TAB  #x9  (decimal 9)
            case 0xD  : // CR   #xD  (decimal 13)
            case 0xA  : // LF   #xA  (decimal 10)
                return true;
        }
        return false;
    }

    /**
     * Each mask holds one bit per Character.getType category. A character in any masked category
     * gives false.
     */
    static boolean isWEsc(char ch) {
    // Regex character class NEGATES, so the sets of
    // accepted characters are reversed!
        int chType = Character.getType(ch);
    // if not Other chars
        if (((1<<chType) & 0x61F00000) != 0) return false;
    // Separators
        if (((1<<chType) & 0x00007000) != 0) return false;
    // Other punctiation characters and CR and LF

        if (((1<<chType) & 0x00058001) != 0) return false;
        return true;
    }

   /**
    * This method is a workhorse which will blindly execute the instructions for
    * each XSDCharClass and validate the input character same as that given
    */
    protected int matchNodes(int pc, int relOp, int pos) throws XSDException {
         int position = pos;
     
        final        int lenT = len;
        final        char instr[] = program.instruction;
        final        XSDCharClass chClass[] = program.chClass;
        int          op;    // opcode
        int          tmp;   // tmp variable which is required again and again for many operations.
        char         ch;    // current character before switch
        final int limit = relOp;

        loop:
            for (int i = pc; i < limit;) {
                op = instr[i];
                // The jump is a signed 16-bit offset added to i. Values of 0x8000 and above become
                // negative and jump backward.
                pc = i + (short) instr[i + 2];
                ch = instr[i + 1];

                switch (op) {
                case 'G':
        	   break;// do nothing (except advance pc) 
                case '\\':
        	   // Match a special character (standand chClass like \w, \d ..)
        	   if (position >= lenT) return -1;
        	   if (!chClass[ch].match(value.charAt(position++)))
        	      return -1;
        	   break;  
                case 'p':
                case 'P':
        	   if (position >= len)
        	    return -1;
        	   // Check this character against the chClass
        	   if (!chClass[ch].match(value.charAt(position++)))
        	    return detect(position - 1);
        	   
        	   break;
                case '(':
                    // Group markers continue matching recursively and return that result directly,
                    // so nothing after them runs in this frame.
                    return matchNodes(pc, 65536, position);
                case ')':
                    return matchNodes(pc, 65536, position);
                case '[':  // [,]
                        if (position >= lenT)
                           return -1;
                        ch = value.charAt(position);
                         //validate the input character same as that given
                        if (!chClass[instr[i+3]].match(ch))
                            return detect(position);
                        // Any single character expression
                        position += 1;
                        break;
                case 'A':
                    /* Append case. optimized to deal characters in chunks and move pos accordingly */
                    if (position >= lenT) return -1;
                    // ch holds the number of characters to append.
                    int start = i + 3; // start points to the char to append now
                    // Fails early when fewer input chars remain than literals to compare, for
                    // example 3 literals with 2 chars left.
                    if (lenT - position < ch) {
                        return -1;
                    } else {
                        // check the prefix individually
                        for (int k = 0; k < ch; k++) {
                            if (value.charAt(position++) != instr[start + k]) {
                                return detect(position - 1);
                            }
                        }
                    }
                    break;

                case '.':  
                    /* Closure case. optimized tight closure */
                    if (position >= lenT) return -1;
                    // Matches any single character except '\n'.
                    if (value.charAt(position++)!='\n') {
                        break;
                        } 
                    return -1;

                case 'N':
                    break;  
                case 'E':
                    // Reached the end. match was ok
                    return position;

                case '|':
                    // Alternative
                    // grab jmp location (location of next OR or of 'E')
                    // tmp = location of next OR
                    tmp = pc; 
                    // With no further '|', the single alternative is entered inline at i + 3.
                    if (instr[tmp] != '|') {
                        // Not OR next means only 1 chr on left side of '|'
                        i = i + 3;
                        continue loop;
                    }
                    //
                    // This might be a '|' with many children so we need to loop over all children
                    //
                    // keeps looping while children remain
                    loopwhile:
                        while (true) {
                            // i points to the current child
                            int t = matchNodes(i + 3, 65536, position);
                            if (t == len) {
                                return t;
                            } 
                            // move to next child node
                            tmp = (short) instr[i + 2];
                            i = i + tmp;

                            // A zero offset ends the loop, since adding it would retry the same
                            // child forever.
                            if (tmp != 0 && instr[i] =='|') {
                            // point to next child and loop again
                               continue loopwhile;
                            } else {
                                // we've reached the end of OR's and no child matched
                               return -1;
                            }
                        }

                default:
                    error(24000, "Invalid opcode.");
                    break;
                }
                i = pc;
                
            }
        // Reached only when the limit passes without an 'E'.
        error(24000 ,"Reach an invalid state.");
        return -1;
    }    

    /**
     * returns a boolean indicating whether a particular string matches the 
     * regex represented by this particular Object or not.
     */
    boolean match(String value) throws XSDException {
        if(program == null){
            // error always throws, so a null program never reaches matchNodes.
            error(24000,"Invalid state.");
        }
        this.value = value;
        len = value.length();
        // Mismatch tracking is reset on every call.
        fpos = -1;
        count = 0;
        // Succeeds only if the end position equals the input length, so a partial match is false.
        return (matchNodes(0, 65536, 0) == len ? true :false);
    }
    //fpos holds the furthest position at which a mismatch occurred;
    //it is compared with the position of the current mismatch
    private int detect(int pos) throws XSDException {
        // A repeated mismatch at the furthest position raises count. At 10 the character is
        // checked against the program's sets, and past F_COUNT matching is stopped. A mismatch
        // earlier than fpos changes nothing.
        if (pos==fpos) {
            count++;
            if (count==10) {
                program.checkChar(value.charAt(pos));
            }
            if (count>F_COUNT) {        
        	error(24000, "Regex Error");
            }
            return -1;
        } else if (pos>fpos) {
            fpos=pos;
            count=0;
            return -1;
        }
    return -1;
    }
    
    private void error(int errCode, String argument) throws XSDException {
        throw new XSDException(errCode, argument);
    }
    
    private void error2(int errCode,String fileName,String lineNumber) throws XSDException {
        throw new XSDException(errCode,fileName,lineNumber);
    }
}
