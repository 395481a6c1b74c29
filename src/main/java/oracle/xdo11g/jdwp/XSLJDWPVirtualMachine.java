/*
 * Serves the JDWP VirtualMachine command set for the XSL debugger. execute stores the incoming
 * packet and its read stream, then dispatches on the command number to a handler that builds the
 * reply. Two tables map class names to reference-type IDs in both directions: IDs 1 to 4 are fixed
 * built-ins, and getClassID appends further names, which allClassesCmd then reports. Suspend and
 * shutdown commands act on the shared jdwpvm object, and createStringCmd needs
 * setJDWPObjectReference to have been called first.
 */
package oracle.xdo11g.jdwp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.xpath.XPathSequence;

/**
 * Virtual Machine Command Set for Java Debug Wire Protocol
 */
public class XSLJDWPVirtualMachine extends XSLJDWPCommandSet implements XSLJDWPConstants {

  /**
   * Holds the object ID tables and the XSLT context that createStringCmd uses.
   */
  private  XSLJDWPObjectReference or;
  /**
   * Kept in step with ids2Classes as a name-to-ID and ID-to-name pair; getClassID adds to both.
   */
  private  Hashtable classes2IDs;
  private  Hashtable ids2Classes;
  private  Vector    xmlclassids = new Vector(5);

  /**
   * IDs 1 to 4 are the built-in types; later names get the next numbers from getClassID.
   */
  public XSLJDWPVirtualMachine () {
    classes2IDs = new Hashtable(5, (float)0.2);
    ids2Classes = new Hashtable(5, (float)0.2);
    Integer i = new Integer(1);
    classes2IDs.put("XMLNode", i);
    ids2Classes.put(i, "XMLNode");

    i = new Integer(2);
    classes2IDs.put("XMLNode[]", i);
    ids2Classes.put(i, "XMLNode[]");

    i = new Integer(3);
    classes2IDs.put("XMLString", i);
    ids2Classes.put(i, "XMLString");

    i = new Integer(4);
    classes2IDs.put("char[]", i);
    ids2Classes.put(i, "char[]");
  }

  public  void setJDWPObjectReference (XSLJDWPObjectReference o) {
    or = o;
  }

  public Vector getXMLSourceClassIDs () {
    return xmlclassids;
  }

  public Hashtable getClasses2IDs () {
    return  classes2IDs;
  }

  public Hashtable getIDs2Classes () {
    return ids2Classes;
  }

  /**
   * Null or empty names map to 1, the XMLNode ID. An unknown name gets size()+1, which is free
   * only while IDs stay dense from 1; with the four built-ins in place, the first new name gets 5.
   */
  public int getClassID(String classname) {
    if (classname == null || classname.length() == 0) {
      return 1;
    }
    Integer i = (Integer)classes2IDs.get(classname);
    if ( i == null) {
      int j = classes2IDs.size() + 1;
      i = new Integer(j);
      classes2IDs.put(classname, i);
      ids2Classes.put(i, classname);
      return j;
    }
    return i.intValue();
  }

  public Hashtable getAllClassesByID() {
    return ids2Classes;
  }

  /**
   * Reverse lookup that scans every entry; returns -1 when no class has that name.
   */
  public int  getRefType(String classname) {
    int classID = -1;

    for (Enumeration e = ids2Classes.keys() ; e.hasMoreElements() ;) {
      Integer i = (Integer)e.nextElement();
      String name = (String)ids2Classes.get(i);
      if (name.compareTo(classname) == 0) {
        classID = i.intValue();
        break;
      }
    }
    return classID;

  }

/* ===========================================================================
 *                v i r t u a l   m a c h i n e   c o m m a n d s
 * =========================================================================== */
  XSLJDWPPacket execute(XSLJDWPPacket cmd) {
    XSLJDWPPacket reply = null;
    // Handlers read their arguments from cmdStrm, so it must be set before dispatch.
    this.cmd = cmd;
    cmdStrm = new XSLJDWPPacketStream(this.cmd);

    switch (getCommand()) {
      case 1:
        reply = versionCmd();
        break;
      case 3:
        reply = allClassesCmd();
        break;
      case 4:
        reply = allThreadsCmd();
        break;
     case 5:
        reply = topLevelThreadGroupsCmd();
        break;
     case 6:
        reply = disposeCmd();
        break;
      case 7:
        reply = idSizesCmd();
        break;
      case 8:
        reply = suspendCmd();
        break;
      case 9:
        reply = resumeCmd();
        break;
      case 10:
        reply = exitCmd();
        break;
      case 11:
        reply = createStringCmd();
        break;
      case 12:
        reply = capabilitiesCmd();
        break;
      case 13:
        reply = classPathsCmd();
        break;
      // Unhandled commands, such as 2, get JDWP error 99 (not implemented).
      default:
        reply = this.cmd.createErrorReply((short)99);
    }
    return reply;
  }

  /**
   * The reply holds the release description, JDWP version 1.3, a VM version cut from the
   * description and a VM name.
   */
  XSLJDWPPacket versionCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    char c;
    String description = XMLParser.getReleaseVersion();
    try {
      stream.writeString(description);
      stream.writeInt(1);
      stream.writeInt(3);
      // Skip to the first digit of the release string
      int i;
      // Stops at the first digit. The VM version runs from there to the next space, and the VM
      // name is all text before "11."; for "Parser 11.1 Prod" these are "11.1" and "Parser ".
      for (i = 0; (c = description.charAt(i)) != 0 && !Character.isDigit(c); i++) {
      }
      stream.writeString(description.substring(i, description.indexOf(" ",i)));
      stream.writeString(description.substring(0, description.indexOf("11.")));
    } catch (XSLJDWPException e) {
      return cmd.createErrorReply(e.errorCode());
    }
    stream.close();
    return stream.packet();
  }

  /**
   * The reply lists every entry of ids2Classes with its type tag, reference-type ID, signature and
   * status.
   */
  XSLJDWPPacket allClassesCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    Hashtable ic =  getAllClassesByID();
    // The count precedes the entries, so each ID in the table must produce exactly one entry.
    stream.writeInt(ic.size());

    for (Enumeration e = ic.keys() ; e.hasMoreElements() ;) {
      Integer id = (Integer)e.nextElement();
      int idval = id.intValue();
      // Tag 3 marks the two array types and tag 1 a class, as JDWP reference type tags.
      if ( (idval == getRefType("XMLNode[]"))
          || (idval ==  getRefType("char[]"))) {
        stream.writeByte((byte)3);
    } else {
      stream.writeByte((byte)1);
    }
    stream.writeReferenceTypeID(idval);
    String fileString =(String)ic.get(id);

    try {
      // Names that parse as URLs are reduced to their escaped file path; others, such as the
      // built-ins, are signed by name.
      URL url = null;
      try {
        url = new URL(fileString);
        stream.writeString(XSLJDWPUtil.getClassSignature(url));
      } catch (MalformedURLException me) {
        stream.writeString(XSLJDWPUtil.getClassSignature(fileString));
      }
    } catch (XSLJDWPException exp) {
      return cmd.createErrorReply(exp.errorCode());
    }
    // Every class reports the same status, taken from the XSL debugger.
    int status = jdwpvm.xsl.getClassStatus();
    stream.writeInt(status);
  }
  stream.close();
  return stream.packet();
}

  /**
   * Reports a single thread with ID 1.
   */
  XSLJDWPPacket allThreadsCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.writeInt(1);
    stream.writeThreadID(1);
    stream.close();
    return stream.packet();
  }

  XSLJDWPPacket topLevelThreadGroupsCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.writeInt(1);
    stream.writeThreadGroupID(11);
    stream.close();
    return stream.packet();
  }

  /**
   * Sets the dispose flag, waits for the writer and XSL threads to end, then closes the
   * connection, ignoring close errors.
   */
  XSLJDWPPacket disposeCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    jdwpvm.setDispose(true);

    // Wait for the writer and XSL threads to finish
    Thread socketWriterThread  = jdwpvm.getSocketWriterThread();
    Thread xslThread = jdwpvm.getXSLThread();
    // Polls every 20 ms with no timeout; an interrupt is swallowed and the wait goes on.
    while (socketWriterThread.isAlive() || xslThread.isAlive()) {
       try {
        Thread.sleep(20);
       } catch (InterruptedException e) {
      }
    }
    try {
      jdwpvm.closeConnection();
    } catch (XSLJDWPException e) {
    }

    stream.close();
    return stream.packet();
  }

  /**
   * Declares all five JDWP ID sizes (field, method, object, reference type and frame) as 4 bytes.
   */
  XSLJDWPPacket idSizesCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.writeInt(4);
    stream.writeInt(4);
    stream.writeInt(4);
    stream.writeInt(4);
    stream.writeInt(4);

    stream.close();
    return stream.packet();
  }

  XSLJDWPPacket suspendCmd() {
    jdwpvm.xsl.suspendDebugger(true);

    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.close();
    return stream.packet();
  }

  XSLJDWPPacket resumeCmd() {

    // Resume the XSL debugger; with nothing suspended (as after the VM start
    // event with suspend=false) the count stays at 0
    if (jdwpvm.xsl.getSuspendCount() > 0)
      jdwpvm.xsl.suspendDebugger(false);

    XSLJDWPUtil.printTrace(jdwpvm.xsl.getXSLDebugProp(), "Resume command, status set to RUNNING");

    // Send the reply
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.close();
    return stream.packet();
  }

  XSLJDWPPacket exitCmd() {
    // The exit code sent by the debugger is read and discarded.
    cmdStrm.readInt();

    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    // The reply is finished before the writer is disconnected and the threads are awaited, and it
    // is returned only after the connection closes.
    stream.close();

      jdwpvm.disconnectWriter();

     // Wait for the writer and XSL threads to finish
    Thread socketWriterThread  = jdwpvm.getSocketWriterThread();
    Thread xslThread = jdwpvm.getXSLThread();
    while (socketWriterThread.isAlive() || xslThread.isAlive()) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
      }
    }

    // Close the connection
    try {
      jdwpvm.closeConnection();
    } catch (XSLJDWPException e) {
    }

    return stream.packet();
  }

  /**
   * All seven JDWP capability flags are false, which tells the debugger that none of those
   * features is offered.
   */
  XSLJDWPPacket capabilitiesCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.writeBoolean(false);
    stream.close();
    return stream.packet();
  }

  /**
   * Reports an empty base directory, no class paths and no boot class paths.
   */
  XSLJDWPPacket classPathsCmd() {
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());
    try {
      stream.writeString("");
      stream.writeInt(0);
      stream.writeInt(0);
    } catch (XSLJDWPException e) {
      return cmd.createErrorReply(e.errorCode());
    }
    stream.close();
    return stream.packet();
  }

  XSLJDWPPacket createStringCmd() {
    String value = null;

    // A string that cannot be read gives an error reply carrying the exception's code.
    try {
      value = cmdStrm.readString();
    } catch (XSLJDWPException e) {
      return cmd.createErrorReply(e.errorCode());
    }

    // The new ID is the string base plus the size of the hash-code table of or; with 3 entries it
    // is 33554435.
    XSLJDWPPacketStream stream = new XSLJDWPPacketStream(cmd.createReply());

    // XSL Strings start at 2^25;

    Integer index = new Integer(or.getHashCodes().size() + 33554432);

    XPathSequence str = new XPathSequence(or.context);
    XPathSequence.setStringValue(str, value);
    // Registered in both directions so that later lookups by ID or by object find it.
    or.getIds2Objs().put(index, str);
    or.getObjs2Ids().put(str, index);

    stream.writeStringID(index.intValue());

    stream.close();
    return stream.packet();
  }
}
