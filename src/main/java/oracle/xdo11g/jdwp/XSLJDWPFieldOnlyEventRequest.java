package oracle.xdo11g.jdwp;

 // Modifier to specify that events must occur on a particular field
    // of the object.
class XSLJDWPFieldOnlyEventRequest extends XSLJDWPEventRequest
{
    /**
     * Both IDs stay -1 only if never passed; the constructor always sets them.
     */
    int declaring= -1;
    int fieldID=   -1;

    XSLJDWPFieldOnlyEventRequest(int declaring, int fieldID) {
      super();
      // Modifier kind 9 marks this as a field-only filter.
      setModKind((byte)9);
      this.declaring= declaring;
      this.fieldID= fieldID;
    }

  }
