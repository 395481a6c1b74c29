package oracle.xdo11g.jdwp;

 //
 // Modifier to specify that an event must occur at a particular 
 // location in the code
 //
class XSLJDWPLocationOnlyEventRequest extends XSLJDWPEventRequest {

    XSLJDWPLocation location= null;

    XSLJDWPLocationOnlyEventRequest(XSLJDWPLocation location) {
      super();
      // Modifier kind 7 marks this as a location-only filter.
      setModKind((byte)7);
      this.location= location;
    }

    XSLJDWPLocation getLocation() {
       return this.location;
    }

  }
