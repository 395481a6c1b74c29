package oracle.xdo11g.parser.schema;

/**
 * XMLSchema pattern class.
 * 
 */
class XSDPatternImpl  {
    
    private String pattern;
    private XSDRegexProgram program;

    XSDPatternImpl() { }
    
    /**
     * A null pattern throws NullPointerException. An empty pattern is not compiled, so program
     * stays null.
     */
    XSDPatternImpl(String p) throws XSDException {
        this();
        pattern = p;
        // an empty pattern is not compiled
        if (!pattern.equals(""))
            compilePattern();
    }

    /**
     * The no-arg constructor leaves pattern null, so matching on such an instance throws.
     */
    boolean matchPattern(String input) throws XSDException {
        if (pattern == null)
            throw new XSDException("No pattern to match");
        //For empty pattern return true if input is empty.
        //It may not work for NMTOKEN type or similar types.
        if(pattern.equals("")){
            if(input.equals(""))
                return true;
            else
                return false;
        }   
        // A new VM is made per call, so no match state carries over between inputs.
        return (new XSDRegexVM(program)).match(input);
    }
       
    void compilePattern() throws XSDException {
        program = (new XSDRegexCompiler()).compile(pattern);
    }
    
}
