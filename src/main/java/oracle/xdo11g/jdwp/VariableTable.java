/*
 * Builds the local-variable table for one stylesheet method and passes it to the stylesheet's JDWP
 * method object in notifyEnd. Entries live in parallel arrays indexed by slot. The four-argument
 * constructor preloads context entries and set appends one variable per call.
 * setSignaturesAndArgCnt overwrites signatures from the stylesheet's latest frame values and
 * raises argCnt, and setEndCodeIndex derives each entry's length from a common end index, so it
 * should run after the last set.
 */
package oracle.xdo11g.jdwp;

import java.util.LinkedList;

import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLStylesheet;

public class VariableTable
{
    private int classID = -1;
    private int methodID = -1;
    private XSLStylesheet xss;
    /**
     * Index at which frame-value signatures start being written, and also the starting value of
     * argCnt.
     */
    private int offset = 3;
    private int argCnt = offset;
    private int slots = 0;
    private long[] codeIndex;
    private String[] name;
    private String[] signature;
    private int[] length;
    private int[] slot;
    private int size;
    private static final int SIZE = 10;

    public VariableTable(int classID, int methodID, XSLStylesheet xss) {
        init(classID, methodID, xss);
    }

    /**
     * Preloads slots 0 to 3 with the context position, size, node and match pattern, all starting
     * at the given code index, which leaves slots at 4.
     */
    public VariableTable(int classID, int methodID,
                         XSLStylesheet xss, int codeIndex)
    {
        init(classID, methodID, xss);
        // slots of $contextPosition, $contextSize, $contextNode and $matchPattern
        int offs = offset - 3;
        this.codeIndex[offs] = codeIndex;
        this.name[offs] = "$contextPosition";
        this.signature[offs] = "I";
        this.slot[offs] = slots++;
        this.codeIndex[offs + 1] = codeIndex;
        this.name[offs + 1] = "$contextSize";
        this.signature[offs + 1] = "I";
        this.slot[offs + 1] = slots++;
        this.codeIndex[offs + 2] = codeIndex;
        this.name[offs + 2] = "$contextNode";
        this.signature[offs + 2] = "L$oracle/xdo11g/xslt/XMLNode;";
        this.slot[offs + 2] = slots++;
        this.codeIndex[3] = codeIndex;
        this.name[3] = "$matchPattern";
        this.signature[3] = "L$oracle/xdo11g/xslt/XMLString;";
        this.slot[3] = slots++;
    }

    private void init(int classID, int methodID,XSLStylesheet xss) {
        this.classID = classID;
        this.methodID = methodID;
        this.xss = xss;
        codeIndex = new long[VariableTable.SIZE];
        name = new String[VariableTable.SIZE];
        signature = new String[VariableTable.SIZE];
        length = new int[VariableTable.SIZE];
        slot = new int[VariableTable.SIZE];
        size = VariableTable.SIZE;   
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

    public int getArgCnt() {
        return argCnt;
    }

    public int getSlots() {
        return slots;
    }

    public long[] getCodeIndex() {
        return codeIndex;
    }

    public String[] getName() {
        return name;
    }

    public String[] getSignature() {
        return signature;
    }

    public int[] getLength() {
        return length;
    }

    public int[] getSlot() {
        return slot;
    }

    /**
     * Does nothing when the stylesheet has no frame values. Otherwise it takes the last list of
     * frame values and writes the JNI signature of its i-th sequence into entry i plus offset. It
     * adds the last frame parameter count to argCnt only when that list is non-empty.
     */
    void setSignaturesAndArgCnt() {
        LinkedList ll = null;

        if ((xss.getFrameValues() != null) && (xss.getFrameValues().size() > 0)) {
            ll = ((LinkedList)(xss.getFrameValues().getLast()));
        }
        else {
            return;
        }

        if (ll != null)
        {
            int llSize = ll.size();
            for(int i = 0; i < llSize; i++)
            {
                OXMLSequence sequence = (OXMLSequence)(ll.get(i));
                signature[i + offset] = XSLJDWPUtil.getJNISignature(sequence);
            }
            if (llSize > 0) {
                Integer cnt = (Integer)xss.getFrameParams().getLast();
                // One slot per parameter, a double one too: set() numbers the slots one per
                // variable, and a client takes the slots below argCnt as the arguments.
                argCnt = argCnt + cnt.intValue();
            }
        }
    }

    public void set(long codeIndex, String name) {
        // Arrays grow by doubling when every slot is used: at 10 entries they become 20 and all 10
        // old entries are copied.
        if (slots == size) {
            size = size*2;
            long[] codeIndex_ = this.codeIndex;
            String[] name_ = this.name;
            String[] signature_ = this.signature;
            int[] length_ = this.length;
            int[] slot_ = this.slot;
            this.codeIndex = new long[size];
            this.name = new String[size];
            this.signature = new String[size];
            this.length = new int[size];
            this.slot = new int[size];
            System.arraycopy(codeIndex_, 0, this.codeIndex, 0, size/2);
            System.arraycopy(name_, 0, this.name, 0, size/2);
            System.arraycopy(signature_, 0, this.signature, 0, size/2);
            System.arraycopy(length_, 0, this.length, 0, size/2);
            System.arraycopy(slot_, 0, this.slot, 0, size/2);
        }

        // The variable is recorded as starting one past the given code index, so a variable set at
        // code index 5 starts at 6.
        this.codeIndex[slots] = codeIndex + 1;
        this.name[slots] = name;
        this.signature[slots] = "L$oracle/xdo11g/xslt/XMLString;";
        // Slot numbers equal the entry's position, so slot i is entry i.
        this.slot[slots] = slots;
        slots++; 
    }

    /**
     * Length counts both ends: an entry starting at 6 with end index 10 gets length 5. Entries
     * added after this call get no length.
     */
    public void setEndCodeIndex(long endCodeIndex)
    {
        for(int i = 0; i < slots; i++) {
            length[i] = (int)(endCodeIndex - codeIndex[i]);
            length[i] = length[i] + 1;
        }
    }

    public void notifyEnd()
    {
        XSLJDWPUtil.printTrace(xss.getXSLDebugProp(), "VariableTable: "+classID+":"+methodID+":"+argCnt+":"+slots);
        for(int i = 0; i < slots; i++)
            XSLJDWPUtil.printTrace(xss.getXSLDebugProp(), codeIndex[i]+":"+name[i]+":"+signature[i]+":"+length[i]+":"+slot[i]);
        // notify the stylesheet
        xss.getJDWPMethod().makeVariableTable(this);
    }
}
