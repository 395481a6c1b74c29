package oracle.xdo11g.jdwp;

/**
 * Represents a location in the code.
 *
 */
public class XSLJDWPLocation
{

    /**
     * type defaults to 1; line is -1 until setLine is called.
     */
    byte type= 1;
    int  classID;
    int  methodID;
    long index;         // same as XSL Code Index.
    int line= -1;       // initialized by default to invalid line# -1.

    XSLJDWPLocation() {
    }

    /**
     * line is not set here and stays -1.
     */
    XSLJDWPLocation(byte type, int classID, int methodID, long index) {
      this.type =type;
      this.classID= classID;
      this.methodID= methodID;
      this.index= index;
    }

    //type of the location.
    public byte getType() {
      return this.type;
    }

    void setType(byte type) {
      this.type= type;

    }
    public int getMethodID() {
      return this.methodID; //methodID - 4 bytes
    }

    void setMethodID(int methodID) {
      this.methodID= methodID;
    }

    //get the classID where the event occured.
    public int getClassID() {
      return this.classID;
    }
 
    void setClassID(int classID) {
      this.classID= classID;
    } 

    void setIndex(long index) {
      this.index= index;
    }

    public long getIndex() {
      return this.index; //codeIndex  - 8 bytes
    }

    int getLine() {
      return this.line;
    } 
     
    void setLine(int line) {
      this.line= line;
    }  
}
