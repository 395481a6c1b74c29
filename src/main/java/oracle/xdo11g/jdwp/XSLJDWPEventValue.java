/*
 * Collects the details of one debugger event for a stylesheet (kind, URL, line, code indexes,
 * template name, instruction, context) and hands itself to the stylesheet's event manager. Each
 * constructor that gets a stylesheet runs init first, so the manager is known before any hand-off.
 * The kind-based constructor passes itself on at once only for the kinds reportASAP accepts, the
 * event-based one always does, and the plain one waits for the setters and an explicit add() call.
 * getSuspendPolicy looks the kind up in the debugger's request groups.
 */
package oracle.xdo11g.jdwp;

import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

public class XSLJDWPEventValue {
  /**
   * -1 until a constructor or setEventKind gives a kind; no kind in reportASAP matches it.
   */
  byte eventKind= -1;

  String baseURL;
  int line;
  long codeIndexBegin;
  long codeIndexEnd;
  long codeIndex;    
  String name;
  String ins;

  XSLStylesheet xss;
  XSLTContext context;

  XSLJDWPEventManager  manager;
  XSLJDWPEvent event;

  public XSLJDWPEventValue(byte eventKind, XSLStylesheet xss) {
    this.eventKind= eventKind;
    init(xss);
    if(reportASAP(eventKind))
      manager.addEventValue(this);
  }

  public XSLJDWPEventValue(XSLJDWPEvent event, XSLStylesheet xss) {
    if(event==null) return; //null checks...
    this.eventKind= event.getEventKind();
    init(xss);
    // Set before the hand-off so the manager can reach the event through getEvent.
    this.event= event;
    //add this eventValue to the list of values
    manager.addEventValue(this);
  }

  XSLJDWPEvent getEvent() {
    return this.event;
  }

  public XSLJDWPEventValue(XSLStylesheet xss) {
    init(xss);
  }

  public byte getSuspendPolicy() {
    XSLJDWPEventRequestManager erm=
             xss.getJDWPDebugger().getEventRequestManager();
    for (int i=0; i<erm.size();i++) {
      XSLJDWPEventRequestGroup erg=
         (XSLJDWPEventRequestGroup)erm.get(i);
      // The first group in list order whose kind matches decides; with none, the policy is 0.
      if (erg.getEventKind() == this.eventKind) 
        return erg.getSuspendPolicy();
    }
    return 0x0;
  }

  private void init(XSLStylesheet xss) {
    this.xss= xss;
    manager= xss.getEventManager();
  }
  
  public void add() {
    XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
               line+": "+ codeIndex
              +":"+codeIndexBegin+":"+codeIndexEnd);
    XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
               "ins : "+ ins);
    XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
               "name: "+ name);
    XSLJDWPUtil.printTrace(xss.getXSLDebugProp(),
               "url : "+ baseURL);
    // Interning makes the reference comparisons below work, since string literals are interned;
    // name must be set before this call.
    name= name.intern();
    //built-in patterns are not reported
    if (name == "*|/" ||
        name == "node()" ||
        name == "text()|@*") return;
    else manager.addEventValue(this);
  }

  XSLStylesheet getXSLStylesheet(){
    return this.xss;
  }

  public void setEventKind(byte kind) {
    this.eventKind= kind;
  }

  byte getEventKind() {
    return this.eventKind;
  }

  public void setInstructionName(String ins) {
    this.ins= ins;
  }

  String getInstructionName() {
    return this.ins;
  }

  //baseURL of the stylesheet
  public void setBaseURL(String baseURL) {
    this.baseURL= baseURL;
  }

  String getBaseURL() {
    return this.baseURL;
  }

  //name of the template that is being executed
  public void setName(String name) {
    this.name= name;
  }

  String getName() {
    return this.name;
  }

  int getLineNumber() {
    return this.line;
  }

  public void setLineNumber(int line) {
    this.line= line;
  }

  long getCodeIndexBegin() {
    return this.codeIndexBegin;
  }

  /**
   * Both this and setCodeIndexEnd overwrite codeIndex, so it holds whichever was set last: begin 5
   * then end 9 gives 9.
   */
  public void setCodeIndexBegin(long value) {
    this.codeIndexBegin= value;
    setCodeIndex(value);
  }

  long getCodeIndexEnd() {
    return this.codeIndexEnd;
  }

  public void setCodeIndexEnd(long value) {
    this.codeIndexEnd= value;
    setCodeIndex(value);
  }

  private void setCodeIndex(long value) {
    this.codeIndex= value;
  }

  long getCodeIndex() {
    return this.codeIndex;
  }

  public void setXSLTContext(XSLTContext ctx) {
    this.context= ctx;
  }

  XSLTContext getXSLTContext() {
    return this.context;
  }

  //true for the event kinds that are handed to the manager on construction
  private boolean reportASAP(byte eventKind) {
    // Kinds 6, 7, 8, 9, 90 and 99 return true; 20, 21, 40 and 41, the kinds the field and method
    // event classes set, fall to false like every other kind.
    switch (eventKind) {
      case 6  :
      case 7  :
      case 8  :
      case 9  : 
      case 90 :
      case 99 : return true;
      case 20 : 
      case 21 :
      case 40 :
      case 41 : return false;
      default : return false;
    }
  }
}
