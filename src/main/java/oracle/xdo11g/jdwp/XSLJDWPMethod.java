/*
 * Answers the Method command set from per-method line and variable tables stored beforehand
 * through makeLineTable and makeVariableTable, both keyed by the class ID in the upper 32 bits
 * plus the method ID. execute keeps the command and a read stream over it in inherited fields,
 * which the two handlers then read, reference type first and method ID second.
 */
package oracle.xdo11g.jdwp;

import java.util.Hashtable;

/**
 * Handles the Method command set.
 *
 */
public class XSLJDWPMethod extends XSLJDWPCommandSet {

    Hashtable variableTables= new Hashtable();
    Hashtable lineTables=     new Hashtable();

    XSLJDWPPacket execute(XSLJDWPPacket cmd) {
        this.cmd     = cmd;
        cmdStrm      = new XSLJDWPPacketStream(this.cmd);

        XSLJDWPPacket reply = null;

        // Command 1 gives the line table, 2 the variable table; any other command gets an error
        // reply with code 99.
        switch (this.cmd.cmd) {
        case 1: // line table
            reply = lineTableCmd();
            break;
        case 2: // variable table
            reply = variableTableCmd();
            break;
        default:
            reply= this.cmd.createErrorReply((short) 99);
            break;
        }
        return reply;
    }

    XSLJDWPPacket lineTableCmd() {
      XSLJDWPPacketStream outStrm =
                   new XSLJDWPPacketStream(cmd.createReply());

      LineTable item=  (LineTable)
       getLineTable(cmdStrm.readReferenceType(),cmdStrm.readMethodID());

      // The reply lists the start and end code index, the entry count, then one code index and
      // line number per entry, so both arrays need at least that many entries.
      outStrm.writeLong(item.getStart()); //codeIndex 
      outStrm.writeLong(item.getEnd());   //codeIndex
      int lines= item.getLines();
      outStrm.writeInt(lines);   //line#

      long[] codeIndexArray= item.getLineCodeIndex() ; 
      int[] lineNumberArray=  item.getLineNumber() ; 

      for (int i=0; i< lines; i++ ) {
         outStrm.writeLong(codeIndexArray[i]);
         outStrm.writeInt(lineNumberArray[i]);  
      }
      outStrm.close();

      return outStrm.packet();
    }

    XSLJDWPPacket variableTableCmd() {
      XSLJDWPPacketStream outStrm =
                   new XSLJDWPPacketStream(cmd.createReply());

      try { 
         VariableTable item = 
	    (VariableTable)getVariableTable(cmdStrm.readReferenceType(),
	    			          cmdStrm.readMethodID());

       // The table returned here has already had setSignaturesAndArgCnt run by getVariableTable,
       // so the arg count and signatures are current.
       outStrm.writeInt(item.getArgCnt()); //argCnt

       int len= item.getSlots();
       outStrm.writeInt(len);   //slot length


       long[]     codeIndexArray= item.getCodeIndex(); 
       String[]     nameArray= item.getName() ; 
       String[]     sigArray= item.getSignature() ; 
       int[]        lengthArray= item.getLength() ; 
       int[]        slotArray= item.getSlot() ; 
 
       for (int i=0; i< len; i++ ) {
         outStrm.writeLong(codeIndexArray[i]);
         String str= nameArray[i];
         outStrm.writeString(str);
       
         outStrm.writeString(sigArray[i]); 
         outStrm.writeInt(lengthArray[i]);  
         outStrm.writeInt(slotArray[i]);  
       }
      } catch (XSLJDWPException xslexp) {
           // An XSLJDWPException from inside the try turns into an error reply carrying its code,
           // and the partly written reply is dropped.
           return this.cmd.createErrorReply(xslexp.errorCode());
      }
      outStrm.close();

      return outStrm.packet();
    }

    /**
    * Stores the LineTable of a method, keyed by its class ID and
    * method ID.
    */
    public synchronized void makeLineTable(LineTable lt) {
       // With class ID 2 and method ID 5 the key is 8589934592 + 5 = 8589934597; a table stored
       // again for the same pair replaces the old one.
       long methodKey
                      = ((long)lt.getClassID()<<32) + lt.getMethodID();
       Long key=  new Long(methodKey);

       lineTables.put(key, lt);
    }

    LineTable getLineTable(int classID, int methodID) {
      Long key=  new Long(((long)classID<<32) + methodID); //64-bit

      LineTable item=  (LineTable) lineTables.get(key);

      return item;
    }


    /**
    * Stores the VariableTable of a method, keyed by its class ID and
    * method ID.
    */
    public synchronized void makeVariableTable(VariableTable vt) {
       long methodKey
                      = ((long)vt.getClassID()<<32) + vt.getMethodID();
       Long key=  new Long(methodKey);

       variableTables.put(key, vt);
    }

    VariableTable getVariableTable(int classID, int methodID) {
      Long key=  new Long(((long)classID<<32) + methodID); //64-bit

      VariableTable item=  (VariableTable) variableTables.get(key);
      // Fills in signatures and the arg count on every lookup, not at storage time; a missing
      // table returns null untouched.
      if(item!=null) item.setSignaturesAndArgCnt();
      return item;
    }

    void clearVariableTable() {
      // Only the variable tables are dropped; line tables stay.
      variableTables.clear();
    }
}
