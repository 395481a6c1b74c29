/*
 * Collects a mapping from code indexes to stylesheet line numbers for one method, identified by
 * class and method IDs, and hands it to the stylesheet's JDWP method object. With the stylesheet
 * constructor, entries are appended one at a time through setCodeIndexLineNumber into growing
 * arrays, and the line range is set through setStartLine and setEndLine. notifyEnd then trims the
 * arrays, traces them and passes the table on, so it relies on the stylesheet reference. The range
 * constructor instead fills the whole table at once.
 */
package oracle.xdo11g.jdwp;

import oracle.xdo11g.xslt.XSLStylesheet;

public class LineTable
{
    private int classID = -1;
    private int methodID = -1;
    private XSLStylesheet xss;
    private long start = -1;
    private long end = -1;
    private int startLine = -1;
    private int endLine = -1;
    private int lines = 0;
    private int lastVisitedLine = -1;
    /**
     * Parallel to lineNumber: entry i of both arrays forms one pair, and only the first pos
     * entries are filled when the table is built incrementally.
     */
    private long[] lineCodeIndex;
    private int[] lineNumber;
    private int pos;
    private int size;
    private static final int SIZE = 100;

    public LineTable(int classID, int methodID, XSLStylesheet xss)
    {
        this.classID = classID;
        this.methodID = methodID;
        this.xss = xss;
        lineCodeIndex = new long[LineTable.SIZE];
        lineNumber = new int[LineTable.SIZE];
        pos = 0;
        size = LineTable.SIZE;   
    }

    public LineTable(int classID, int methodID, int startLine, int endLine) {
        this.classID = classID;
        this.methodID = methodID;
        start = startLine;
        this.startLine = startLine;
        end = endLine;
        this.endLine = endLine;
        lines = endLine - startLine + 1;
        lineCodeIndex = new long[lines];
        lineNumber = new int[lines];
        for(int i = startLine; i <= endLine; i++) {
            int index = i - startLine;
            lineNumber[index] = i;
            lineCodeIndex[index] = i;
        }
    }

    int getClassID() {
        return classID;
    }

    int getMethodID() {
        return methodID;
    }

    void setMethodID(int methodID) {
        this.methodID = methodID;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getLines() {
        return lines;
    }
  
    public long[] getLineCodeIndex() {
        return lineCodeIndex;
    }
    
    public int[] getLineNumber() {
        return lineNumber;
    }
    
    public void setStart(long start) {
        this.start = start;
    }
    
    public void setEnd(long end) {
        this.end = end;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }
    
    public void setCodeIndexLineNumber(long codeIndex, int lastVisitedLine)
    {
        // Grows before the write when only one free slot is left: with size 100 and pos 99 the
        // arrays double to 200 and the first 100 old entries are copied.
        if (pos + 1 == size) {
            size = size*2;
            long[] lineCodeIndex = this.lineCodeIndex;
            int[] lineNumber = this.lineNumber;
            this.lineCodeIndex = new long[size];
            this.lineNumber = new int[size];
            System.arraycopy(lineCodeIndex, 0, this.lineCodeIndex, 0, size/2);
            System.arraycopy(lineNumber, 0, this.lineNumber, 0, size/2);
        }
        this.lineCodeIndex[pos] = codeIndex;
        this.lineNumber[pos++] = lastVisitedLine;
        this.lastVisitedLine = lastVisitedLine;
    }

    public int getLastVisitedLine() {
        return lastVisitedLine;
    }

    public void notifyEnd()
    {
        // lines is first taken from the line range, and deleteEmptySpots then replaces it with the
        // count of entries actually recorded if the two differ.
        this.lines = calculateLines();
        deleteEmptySpots(lineCodeIndex, lineNumber);
        XSLJDWPUtil.printTrace(xss.getXSLDebugProp(), "LineTable: "+classID+":"+methodID+":"+start+":"+end+":"+lines);
        for(int i = 0; i < lines; i++)
            XSLJDWPUtil.printTrace(xss.getXSLDebugProp(), lineNumber[i]+":"+lineCodeIndex[i]);
        // notify the stylesheet
        xss.getJDWPMethod().makeLineTable(this);
    }

    private int calculateLines() {
        return endLine - startLine + 1;
    }

    /**
     * Shrinks both arrays to exactly pos entries so the recipient sees no unused trailing slots;
     * the parameters are not read, the fields are used directly.
     */
    private void deleteEmptySpots(long[] codeIndexes, int[] numbers) {
        if (lines == pos) {
            return;
        }
        long[] newCodeIndex = new long[pos];
        int[] newLineNumber = new int[pos];
        System.arraycopy(lineCodeIndex, 0, newCodeIndex, 0, pos);
        System.arraycopy(lineNumber, 0, newLineNumber, 0, pos);
        lineCodeIndex = newCodeIndex;
        lineNumber = newLineNumber;
        lines = pos;
    }
}
