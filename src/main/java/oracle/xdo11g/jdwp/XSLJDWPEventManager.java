package oracle.xdo11g.jdwp;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLStylesheet;

/**
 * XSLJDWPEventManager is in charge of maintaining events occurring while executing
 * the XSL stylesheet. It consumes the received data from the XSLTDriver and registers 
 * an event of the JDWPConstants that are fired: such as CLASS_PREPARE, BREAKPOINT,
 * SINGLE_STEP, METHOD_ENTRY and METHOD_EXIT event, etc. 
 * It provides the interface for removing, changing and adding a reported event by 
 * putting the reported event into the XSLJDWPEvents - which is a model maintaining 
 * the number of reported events occurring during a certain period.
 * 
 * While executing XSLTDriver, it also maintains event consumer lists, and 
 * suspends at the point registered into the event requests by users.
 */
public class XSLJDWPEventManager
{
  private final static int IS_CALL_TEMPLATE   = 1;
  private final static int IS_APPLY_TEMPLATES = 2;
  private final static int IS_NONE_TEMPLATE   = 3;
  private final static int IS_APPLY_IMPORTS   = 4;
  
  private XSLJDWPEvents events;
  private XSLJDWPLocation currentlocation;
  private boolean reportnextsinglestepevent = false;
  private int currentRequestID;
  private LinkedList haltpoints = new LinkedList();
  private long methodendpoint = -1;
  private boolean removeframe = false;
  private XSLJDWPEventValue ev;
  private boolean hitxmlbk = false;
  
  /**
   * XSLJDWPEventManager creates XSLJDWPEvents for maintaining debugging events.
   * @param stylesheet the XSL stylesheet to be examined.
   */
  public XSLJDWPEventManager(XSLStylesheet stylesheet)
  {
    events = new XSLJDWPEvents(stylesheet);
  }

  /**
   * Adds an event value onto the current event manager. It stops at the
   * source xml breakpoint at the source node before starting execution
   * of a stylesheet execution. 
   * @param node the node registered as source node breakpoint. 
   */
  synchronized void addSourceNode(XSLJDWPEventValue4ContextNode node)
  {
    XSLJDWPLocation location = calculateSourceNodeLocation(node);
    XSLStylesheet xsl = node.getXSLStylesheet();
    int classid = location.getClassID();
    Vector xmlsrccls = xsl.getJDWPVirtualMachine().getXMLSourceClassIDs();
    
    if (!xmlsrccls.contains(new Integer(classid)))
    {
      return;
    }
    XSLJDWPEvent event = reportBreakpointEvent(node, location);
    if (event != null)
    {
      events.add(event);
      events.setCompositeDone();
      // add a frame
      addFrame(node, location);
      events.add();
      
      //halt now, unless the suspend policy is NONE
      if (events.getSuspendPolicy() != 0)
        xsl.suspendDebugger(true);
      // This makes the next addEventValue report the pending single step even when its code index
      // is not the start of a line.
      hitxmlbk = true;
      // This busy-waits on the calling thread while holding this manager's monitor, so any other
      // synchronized call on this manager blocks until the debugger leaves wait mode. The
      // interrupt is swallowed and the loop keeps polling every 50 ms.
      while(xsl.waitMode())
      {
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }   
      }
      events.reset();
      // This uses the last value passed to addEventValue, not node, so that a step request issued
      // while stopped at the source breakpoint is picked up.
      reportSingleStepEvent(ev);
    }    
  }
  
  /**
   * Adds an event value onto the current event manager.
   * @param ev the event value of event manager.
   */
  synchronized void addEventValue(XSLJDWPEventValue ev)
  {
    // This is kept so that addSourceNode can consume step requests against the most recent
    // stylesheet event.
    this.ev = ev;
    XSLJDWPLocation location = calculateGeneralLocation(ev);
    // This must be set before reportEvent, which calls updateFrameLocation and reads
    // currentlocation.
    currentlocation = location;
    // event without an location
    XSLJDWPEvent event = reportEvent(ev);
    if (event != null)
    {
      events.add(event);
    }
    // VM start (90), VM death (99), thread start (6) and thread death (7)
    if (event != null && 
        (event.getEventKind() == 90 ||
         event.getEventKind() == 99 ||
         event.getEventKind() == 6 ||
         event.getEventKind() == 7))
    {
      // These events carry no location and end the composite immediately. Nothing below runs for
      // them, so breakpoints, steps and halts are skipped.
      events.add();
      return;
    }
      
    event = reportClassPrepareEvent(ev);     
    if (event != null)
    {
      events.add(event);
      events.add();
      // halt after adding class prepare event
      halt(ev, location);
      events.reset(); 
    }
      
    // an event with an location
    event = reportBreakpointEvent(ev, location);
    if (event != null)
    {
      events.add(event);
    }
    // A pending step is reported only at the first code index of a line. Otherwise a single line
    // that spans several code indices would stop once per index.
    if (reportnextsinglestepevent && (isStartCodeIndex(ev, location) || hitxmlbk))
    {
      XSLJDWPSingleStepEvent singestepevent = new XSLJDWPSingleStepEvent(
        currentRequestID, location);
      events.add(singestepevent);
      reportnextsinglestepevent = false;
      hitxmlbk = false;
    }
    // the END
    events.setCompositeDone();
    events.add();
    // The frame is popped only after the halt, so a suspended debugger still sees the frame of the
    // exiting method or unloading class.
    halt(ev, location);
    if(removeframe)
    {
      removeFrame(ev, location);
    }
    events.reset();
    // This runs after the halt so it can consume any step request the debugger registered while
    // suspended.
    reportSingleStepEvent(ev);
    // This is the step-out target: the last line of the method. Reaching it arms the next line
    // start to report a step.
    if (ev.getCodeIndex() == methodendpoint)
    {
      reportnextsinglestepevent = true;
      methodendpoint = -1;
    }    
  }
  
  /**
   * Removes a frame of the xsl stylesheet in invocation stack. 
   * When the execution ends or an exception occurs, a frame is removed 
   * from the invocation stack.
   * @param ev the event value.
   * @param location the location information to remove from the stack.
   */
  private void removeFrame(XSLJDWPEventValue ev, XSLJDWPLocation location)
  {
    // Frames, frame values and frame params are parallel lists indexed alike. Each is popped only
    // if non-empty.
    XSLStylesheet xsl = ev.getXSLStylesheet();
    
    // remove the frame
    if (xsl.getFrames().size() > 0)
      xsl.getFrames().removeLast();
    
    // remove frame values
    if (xsl.getFrameValues().size() > 0)
      xsl.getFrameValues().removeLast();
      
    // remove frame params
    if (xsl.getFrameParams().size() > 0)
      xsl.getFrameParams().removeLast(); 
      
    XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Frame removed :" + location.getClassID() + ":" + location.getMethodID() + ":" + location.getIndex());
    
  }
  
  /**
   * Adds a frame of the xsl stylesheet in the invocation stack. When
   * a class is loaded or a method entry event is fired, a frame is added
   * into the invocation stack.
   * However in the case of adding a jdwp frame for xml source, we only keep one
   * file source frame not much frames (for example, file1.xml->file2.xml->file3.xml).
   * We only keep the latest one (file3-xml).
   * @param evt the event value.
   * @param location the location information to add into the stack.
   */
  private void addFrame(XSLJDWPEventValue4ContextNode evt, XSLJDWPLocation location)
  {
    XSLStylesheet xsl = evt.getXSLStylesheet();
    Vector xmlsrccls = xsl.getJDWPVirtualMachine().getXMLSourceClassIDs();
    LinkedList frames = xsl.getFrames();
    int classid ;
    // Only the topmost XML-source frame is found and replaced, so at most one source-file frame is
    // kept.
    int i = frames.size() - 1;
    int j = -1;
    for (; i >= 0; i --)
    {
      classid = ((XSLJDWPLocation) frames.get(i)).getClassID();
      if (xmlsrccls.indexOf(new Integer(classid)) != -1)
      {
        // we find it
        j = i;
        break;
      }
    }
    // remove the last "xml classes" frames
    if (j != -1)
    {
      remove3frames(xsl, j);
    }
    add3frames(xsl, location);    
  }
  
  private void remove3frames(XSLStylesheet xsl, int j)
  {
    // need to remove 3 frame info
    xsl.getFrames().remove(j);
    xsl.getFrameValues().remove(j);
    xsl.getFrameParams().remove(j);    
  }
  
  private void add3frames(XSLStylesheet xsl, XSLJDWPLocation location)
  {
    xsl.getFrames().add(location);
    xsl.getFrameValues().add(new LinkedList());
    // A new frame's params start at 1, and its values start as an empty list.
    xsl.getFrameParams().add(new Integer(1));    
  }
  
  /**
   * Adds a frame of the xsl stylesheet in the invocation stack. When
   * a class is loaded or a method entry event is fired, a frame is added
   * into the invocation stack.
   * @param ev the event value.
   * @param location the location information to add into the stack.
   * @param kind the kind of event: 10 for class load, 40 for method entry.
   */
  private void addFrame(XSLJDWPEventValue ev, XSLJDWPLocation location, byte kind)
  {
    // Locations with no class (for example, a null base URL gives 0) or no method are never
    // pushed.
    if (location.getClassID() <= 0 || location.getMethodID() <= 0)
    {
      return;
    }
    XSLStylesheet xsl = ev.getXSLStylesheet();
    LinkedList frames = xsl.getFrames();
    
    switch (kind)
    {
      case 40: // method entry
    	// A null top frame is reused in place instead of pushing a new one.
    	if(frames.getLast() == null)
    	{
    	  // just update the location 
    	  frames.set(frames.size() -1, location);
    	}
    	else
    	{
          // add a new frame
          add3frames(xsl, location);    
    	}
        break;
      case 10: // class load
        // add a new frame
          add3frames(xsl, location);    
        break;
	}    
    // k is the frame just pushed or updated. The event name becomes its first local value. If the
    // string value cannot be set, an empty sequence is stored instead.
    int k = xsl.getFrameValues().size() - 1;
    XPathSequence xseq = new XPathSequence(ev.getXSLTContext());
    // local value
    try{
      XPathSequence.setStringValue(xseq, ev.getName());
    }catch(XQException e){}
    ((LinkedList)xsl.getFrameValues().get(k)).
      add(0, xseq);
    XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Frame added :" + location.getClassID() + ":" + location.getMethodID() + ":" + location.getIndex());
  }

  private void updateFrameLocation(XSLStylesheet xsl)
  {
    if (xsl == null || xsl.getFrames() == null || xsl.getFrames().size() == 0)
    {
      return;
    }
    // Incomplete locations are ignored. A zero or negative id, index or line leaves the frames
    // unchanged.
    if (currentlocation == null || 
        currentlocation.getClassID() <= 0 || 
        currentlocation.getMethodID() <= 0 || 
        currentlocation.getIndex() <= 0 ||
        currentlocation.getLine() <= 0)
    {
      return;
    }
    Vector xmlsrccls = xsl.getJDWPVirtualMachine().getXMLSourceClassIDs();
    int classid = currentlocation.getClassID();
    int j = 0;
    j = xmlsrccls.indexOf(new Integer(classid));
    LinkedList frames = xsl.getFrames();

    // whether it's a xml source
    if (j != -1)
    {
      {
        int c = -1;
        int i = frames.size() - 1;
        for (; i >= 0; i --)
        {
          classid = ((XSLJDWPLocation) frames.get(i)).getClassID();
          if (xmlsrccls.indexOf(new Integer(classid)) != -1)
          {
            // we find it
            c = i;
            break;
          }
        }
        if (c != -1)
        {
          remove3frames(xsl, c);
        }
      }
      // keep only one frame
      add3frames(xsl, currentlocation);
      return;
    }
    // check any frame with the same location stored , otherwise, just update the last frame
    int i = frames.size() - 1;
    int j1 = -1;
    for (; i >= 0; i --)
    {
      XSLJDWPLocation l = (XSLJDWPLocation) frames.get(i);
      if (inSameLine(l, currentlocation))
      {
        j1 = i;
        break;
      }
    }
    if (j1 != -1)
    {
      int j2 = -1;
      {
        int i1 = frames.size() - 1;
        for (; i1 >= 0; i1 --)
        {
          classid = ((XSLJDWPLocation) frames.get(i1)).getClassID();
          if (xmlsrccls.indexOf(new Integer(classid)) != -1)
          {
            // we find it
            j2 = i1;
            break;
          }
        }
        if (j2 != -1)
        {
          // remove previous frame
          remove3frames(xsl, j2);
          if (j2 < j1)
            j1 --;
        }
      }
      // This replaces the matching frame with currentlocation, after dropping any XML-source
      // frame.
      frames.set(j1, currentlocation);
    }
    else
    {         
      XSLJDWPLocation l =
        (XSLJDWPLocation) xsl.getFrames().getLast();

      // This changes the stored top-frame object in place rather than replacing it in the list.
      l.setClassID(currentlocation.getClassID());
      l.setMethodID(currentlocation.getMethodID());
      l.setIndex(currentlocation.getIndex());
      l.setLine(currentlocation.getLine());
    }
  }
  
  /**
   * Is in the same line? 
   * @return the boolean representing if the two locations are in the same line
   */
  private boolean inSameLine(XSLJDWPLocation l1, XSLJDWPLocation l2)
  {
    if (l1.getClassID() != l2.getClassID())
      return false;
    if (l1.getMethodID() != l2.getMethodID())
      return false;
    if (l1.getLine() != l2.getLine())
      return false;    
    return true;
  }
  /**
   * Is current code index the start index for a new line? 
   * @return the boolean in order to tell the event manager to report singlestep event
   */
  private boolean isStartCodeIndex(XSLJDWPEventValue ev, XSLJDWPLocation location)
  {
    int classid  = location.getClassID();
    if (classid < 1)
      return false;
    int methodid = location.getMethodID();
    if (methodid < 0)
      return false;
    long codeindex = ev.getCodeIndex();
    if (codeindex < 1)
      return false;
    int i = 0;
    XSLJDWPMethod method = ev.getXSLStylesheet().getJDWPMethod();
    LineTable lt = method.getLineTable(classid, methodid);
    if (lt == null)
      return false;
    long[] lci = lt.getLineCodeIndex();
    // This stops at the first line entry not below codeindex. With entries {3, 7, 12}, a code
    // index of 7 gives true, while 8 stops at 12 and gives false.
    for (; i < lt.getLines(); i ++)
    {
      if (lci[i] < codeindex)
      {
        continue;
      }
      else
      {
        break;
      }
    }
    if (i < lt.getLines())
    {
      if (lci[i] == codeindex)
      {
        // put new single step here
        return true;
      }
    }
    return false;
  }

  
  /**
   * Calculates the location of the current event value
   */
  private XSLJDWPLocation calculateGeneralLocation(XSLJDWPEventValue ev)
  {
    int classID  = getClassID(ev);
    XSLJDWPMethod method = ev.getXSLStylesheet().getJDWPMethod();
    long codeIndex = ev.getCodeIndex();
    int methodID   = getMethodIDFromLineTable(classID, codeIndex, method);
    XSLJDWPLocation location =
      new XSLJDWPLocation((byte) 1, classID, methodID, codeIndex);
    location.setLine(ev.getLineNumber());
    return location;
  }
  
  /**
   * Calculates the location of a source node  
   */
  private XSLJDWPLocation calculateSourceNodeLocation(XSLJDWPEventValue4ContextNode node)
  {
    XSLStylesheet xsl = node.getXSLStylesheet();
    String baseurl = node.getBaseURL();
    int classid = xsl.getJDWPVirtualMachine().getClassID(baseurl);
    long l = node.getLineNumber();
    // Source-node locations always use method id 1, and their index is the line number. A source
    // breakpoint must be registered with exactly these values to match in compare().
    XSLJDWPLocation location = new XSLJDWPLocation((byte) 1, classid, 1, l);
    return location;
  }

  private void halt(XSLJDWPEventValue ev, XSLJDWPLocation currentLocation)
  {
    XSLStylesheet xsl = ev.getXSLStylesheet();
    int num = events.getEvents();
    // With no events pending, only a matching haltpoint stops execution. It is removed so it fires
    // once, and it is re-halted as a single-step event through the num == 1 path.
    if (num == 0)
    {
      int len = haltpoints.size();
      if (len == 0)
      {
        return;
      }
      long currentcodeindex = ev.getCodeIndex();
      int i = 0;
      for (; i < len; i ++)
      {
        long codeindex = ((Long) haltpoints.get(i)).longValue();
        if (codeindex == currentcodeindex)
        {
          break;
        }
      }
      if (i < len)
      {
        // remove current point
        haltpoints.remove(i);
        XSLJDWPSingleStepEvent singestepevent = new XSLJDWPSingleStepEvent(
          currentRequestID,
          currentLocation);
        events.add(singestepevent);
        events.add();
        halt(ev, currentLocation);
        events.reset();
        reportSingleStepEvent(ev); 
      }
    }
    else if (events.getSuspendPolicy() == 0)
    {
      // suspend policy NONE: the events are only reported
      return;
    }
    else if (num == 1)
    {
      XSLJDWPEvent ev1 = events.getEvent(0);
      switch (ev1.getEventKind())
      {
        case 1: // single step
          XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Single Step Event");
          xsl.suspendDebugger(true);
          break; 
        case 2: // breakpoint
          XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Breakpoint Event");
          xsl.suspendDebugger(true);
          break;
        case 8: // class prepare
          XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Class Prepare Event");
          xsl.suspendDebugger(true);
          break;
        case 40: // method entry
          xsl.suspendDebugger(true);
          XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Method Entry Event");
          break;
        case 41: // method exit
          xsl.suspendDebugger(true);
          XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Method Exit Event");
          break;
      }
    }
    else
    {
      xsl.suspendDebugger(true);
      XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Group Events");
    }
    // When num is 0 and no haltpoint matches, suspendDebugger is not called here, but the wait
    // loop still runs.
    XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "stopped & waiting ...");
    while(xsl.waitMode())
    {
      try
      {
        // waiting for resume is in another thread
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {}   
    }
  }
  
  /**
   * Add a haltpoint, ie. the code index the debugger breaks when meet 
   * a step over.  
   * 
   * @param x the code index need to stop
   */
  private void addHaltPoint(long x)
  {
    Long cindex = new Long(x);
    // Each code index is stored at most once.
    if (haltpoints.contains(cindex))
      return;
    haltpoints.add(cindex);
  }

  private XSLJDWPEvent reportSingleStepEvent(XSLJDWPEventValue ev)
  {
    long cindex = ev.getCodeIndex();
    // Code index 0 carries no position, so no step request is consumed.
    if (cindex == 0)
      return null; //no event to report
    XSLStylesheet xsl = ev.getXSLStylesheet();
    XSLJDWPDebugger deb = xsl.getJDWPDebugger();
    int classID = getClassID(ev);
    XSLJDWPMethod method = xsl.getJDWPMethod();
    long codeIndex =  ev.getCodeIndex();
    int methodID = getMethodIDFromLineTable(classID, codeIndex, method);
    XSLJDWPEventRequestManager erm = deb.getEventRequestManager();
    int size = erm.size();
    // Only the first single-step group holding a step modifier is used. It is removed, so each
    // step request acts once, and its id is kept for the step event reported later. This method
    // always returns null; its effect is through the fields it sets.
    for (int i = 0; i < size; i ++)
    {
      XSLJDWPEventRequestGroup group = (XSLJDWPEventRequestGroup) erm.get(i);
      if (group.getEventKind() == 1) // single step
      {
        XSLJDWPEventRequest[] reqs = group.getXSLJDWPEventRequests();
        //each group has many requests
        int len = group.getModifiers();
        for (int j = 0; j < len; j ++)
        {
          XSLJDWPEventRequest ereq = reqs[j];
          if (ereq == null)
          {
            continue;
          }
          if (ereq.getModKind() == 10) // step modifier
          {
            int depth = ((XSLJDWPStepEventRequest)ereq).getDepth();
            if (depth == 2) //step out
            {
              //no event needed to report
              reportnextsinglestepevent = false;
              // Step out disables the next-line report and instead waits until the code index
              // equals the method's last line entry.
              methodendpoint = calculateEndOfMethodLocation(classID, methodID, method); 
            }
            else
            {
              // xmlbk details: we persuade users to put breakpoint at
              // xmlbk points to do step into and step over.
              switch(getStatementType(ev))
              {
                // Only call-template and apply-imports distinguish step into from step over. Step
                // over becomes a haltpoint at the next line of the same method.
                case IS_CALL_TEMPLATE: 
                case IS_APPLY_IMPORTS:
                  switch(depth)
                  {
                    case 0: //step into
                      reportnextsinglestepevent = true;
                      break;
                    case 1: //step over
                      calculateStepOverLocation(classID, methodID, codeIndex, method);
                      break;
                  }
                  break;
                // For these statements, every step depth reports at the next line start.
                case IS_APPLY_TEMPLATES: 
                case IS_NONE_TEMPLATE:
                  reportnextsinglestepevent = true;
                  break;              
              }
            }
            currentRequestID = group.getRequestID();
            erm.remove(group);
            return null;
          }
        }
      }
    }
    return null; //no event generated
  }
  
  /**
   * Calculates the end location of a method in order to support 
   * step out on the fly
   */
  private long calculateEndOfMethodLocation(int classID, int currentmethodID, XSLJDWPMethod method)
  {
    LineTable ltable = method.getLineTable(classID, currentmethodID);
    // Without a line table, step out degrades to stopping at the next line start.
    if(ltable == null)
    {
      methodendpoint = -1;
      reportnextsinglestepevent = true;
      return methodendpoint;
    }
    // This is the code index of the method's last line. With entries {4, 9, 15}, it is 15.
    return ltable.getLineCodeIndex()[ltable.getLines() - 1];
  }

  /**
   * Calculates the haltpoint of a method in order to support 
   * step over on the fly. XSLTDriver needs to stop there. 
   */
  private void calculateStepOverLocation(int classID, int currentmethodID, 
                                         long currentcodeIndex, XSLJDWPMethod method)
  {
    LineTable ltable = method.getLineTable(classID, currentmethodID);
    // The current code index must be one of the table's line entries. With entries {4, 9, 15} and
    // current index 9, the haltpoint becomes 15. At 15, no later line exists, so the next line
    // start reports instead.
    long codeindex[] = ltable.getLineCodeIndex();
    
    int index = 0;
    while (index < codeindex.length)
    {
      if (currentcodeIndex == codeindex[index])
      {
        break;
      }
      index ++;
    }
    if (index + 1 < codeindex.length)
    {
      //mark the next statement codeindex as halt point
      addHaltPoint(codeindex[index + 1]);      
    }
    else
    {
      reportnextsinglestepevent = true;
    }
  }
  
  /**
   * Gets the type of a xsl statement. 
   */
  private int getStatementType(XSLJDWPEventValue ev)
  {
    // Interning makes the == comparisons against these string literals valid, since literals are
    // interned.
    String instrName = ev.getInstructionName().intern();
    String call = "xsl:call-template";
    String apply = "xsl:apply-templates";
    String applyimports = "xsl:apply-imports";
    if (instrName == apply)
    {
      return IS_APPLY_TEMPLATES;
    }
    if (instrName == applyimports)
    {
      return IS_APPLY_IMPORTS;
    }
    if (instrName  == call)
    {
      return IS_CALL_TEMPLATE;
    }
    return IS_NONE_TEMPLATE;
  }
  
  /**
   * Gets the methodid of a xsl statement 
   */
  private int getMethodIDFromLineTable(int classID, long cindex, XSLJDWPMethod method)
  {
    // method ids of line tables start at 2; 1 is returned when none matches
    int i = 2;
    // Ranges are inclusive and the lowest matching id wins. With method 2 spanning [1, 10] and
    // method 3 spanning [11, 20], index 11 gives 3, and 25 gives 1.
    while (true)
    {
      LineTable ltable = method.getLineTable(classID, i);
      if(ltable == null)
      {
        break;
      }
      long start = ltable.getStart();
      long end = ltable.getEnd();
      if(cindex >= start && cindex <= end) //between start and end
      {
        return i;
      }
      i ++;
    }
    return 1;
  }
  
  /** 
   * Reports the class prepare event requests and generate a class prepare event. 
   */
  private XSLJDWPEvent reportClassPrepareEvent(XSLJDWPEventValue ev)
  {
    XSLJDWPEvent event = null;
    XSLStylesheet xsl = ev.getXSLStylesheet();
    XSLJDWPDebugger deb = xsl.getJDWPDebugger();
    if (deb == null)
    {
      return null;
    }
    XSLJDWPEventRequestManager erm = deb.getEventRequestManager();
    int size = erm.size();
    for (int i = 0; i < size; i ++)
    {
      XSLJDWPEventRequestGroup group =
        (XSLJDWPEventRequestGroup) erm.get(i);
      if (group.getEventKind() == 8) // class prepare
      {
        int len = group.getModifiers();
        // Groups without modifiers never produce a class prepare event.
        if(len == 0) 
          continue;
        XSLJDWPEventRequest[] reqs = group.getXSLJDWPEventRequests();
        int j = 0;
        for (; j < len; j ++)
        {
          XSLJDWPEventRequest ereq = reqs[j];
          if (ereq == null)
          {
            continue;
          }
          if(ereq.getModKind() == 5) // class match modifier
          {
            String classname = null;
            String classid = "";
            // get class id
            Hashtable table = xsl.getJDWPVirtualMachine().getAllClassesByID();
            Enumeration ids = table.keys();
            URL url = null;
            while (ids.hasMoreElements())
            {
              try
              {
                classname = (String) table.
                  get((Integer) ids.nextElement());
                url = new URL(classname);
                classid = XSLJDWPUtil.getClassName(url);
              }
              catch (Exception e)
              {
                classid = "";
              }
              // The class name derived from each loaded class URL must equal the pattern exactly.
              // A URL that fails to parse cannot match a non-empty pattern.
              if (classid.equals((
                  (XSLJDWPClassMatchEventRequest) ereq).getClassPattern()))
              {
                events.setSuspendPolicy(group.getSuspendPolicy());
                int requestid = group.getRequestID();
                XSLJDWPClassPrepareEvent prepareevent = 
                  new XSLJDWPClassPrepareEvent(xsl, requestid, classid, classname);
                // The group is removed, so a class prepare request fires only once.
                erm.remove(group);
                return prepareevent;
              }
            } //while
          }
        }
      }
    }
    return event;
  }
  
  /**
   * Unlike the overload below, a source-node hit leaves haltpoints and the step-out target intact.
   * The group is not removed, so the breakpoint stays set.
   */
  private XSLJDWPEvent reportBreakpointEvent(XSLJDWPEventValue4ContextNode node, XSLJDWPLocation location)
  {
    XSLStylesheet xsl = node.getXSLStylesheet();
    XSLJDWPEventRequestManager erm = xsl.getJDWPDebugger().getEventRequestManager();
    XSLJDWPLocation templocation = null;
    int size = erm.size();
    for (int i = 0; i < size; i ++)
    {
      XSLJDWPEventRequestGroup group =
        (XSLJDWPEventRequestGroup) erm.get(i);
      if (group.getEventKind() == 2) // breakpoint
      {
        // add an event
        XSLJDWPEventRequest[] reqs = group.getXSLJDWPEventRequests();
        int len = group.getModifiers();
        for (int j = 0; j < len; j ++)
        {
          XSLJDWPEventRequest ereq = reqs[j];
          if (ereq.getModKind() == 7) // location-only modifier
          {      
            templocation = ((XSLJDWPLocationOnlyEventRequest) ereq).getLocation();
            if (!compare(templocation, location))
            {
              continue;
            }
            events.setSuspendPolicy(group.getSuspendPolicy());
            XSLJDWPBreakpointEvent  event = new XSLJDWPBreakpointEvent(templocation);
            event.setThreadID(1); //thread id 1
            event.setRequestID(group.getRequestID());
            XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "XML Source Breakpoint hit!");
            return event;
          }
        }
      }
    }
    return null;
  }
  
  /** 
   * Reports the breakpoint event requests and generates breakpoint event. 
   */
  private XSLJDWPEvent reportBreakpointEvent(XSLJDWPEventValue ev, XSLJDWPLocation location)
  {
    XSLStylesheet xsl = ev.getXSLStylesheet();
    XSLJDWPEventRequestManager erm = xsl.getJDWPDebugger().getEventRequestManager();
    XSLJDWPLocation templocation = null;
    int size = erm.size();
    for (int i = 0; i < size; i ++)
    {
      XSLJDWPEventRequestGroup group =
        (XSLJDWPEventRequestGroup) erm.get(i);
      if (group.getEventKind() == 2) // breakpoint
      {
        // add an event
        XSLJDWPEventRequest[] reqs = group.getXSLJDWPEventRequests();
        int len = group.getModifiers();
        for (int j = 0; j < len; j ++)
        {
          XSLJDWPEventRequest ereq = reqs[j];
          if (ereq.getModKind() == 7) // location-only modifier
          {      
            templocation = ((XSLJDWPLocationOnlyEventRequest) ereq).getLocation();
            if (!compare(templocation, location))
            {
              continue;
            }
            // Hitting a breakpoint cancels any pending step-over haltpoints and step-out target.
            haltpoints.clear();
            methodendpoint = -1;
            events.setSuspendPolicy(group.getSuspendPolicy());
            XSLJDWPBreakpointEvent  event = new XSLJDWPBreakpointEvent(templocation);
            event.setThreadID(1); //thread id 1
            event.setRequestID(group.getRequestID());
            XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "Breakpoint hit!");
            return event;
          }
        }
      }
    }
    return null;
  }
  
  /** 
   * Reports events without association of locations. 
   */
  private XSLJDWPEvent reportEvent(XSLJDWPEventValue ev)
  {
    XSLJDWPEvent event = null;
    XSLStylesheet xsl = ev.getXSLStylesheet();
    // This is reset on every event. Only class unload and method exit set it, telling
    // addEventValue to pop a frame after halting.
    removeframe = false;
    
    switch (ev.getEventKind())
    {
      case 10: // class load
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "CLASS_LOAD Event can be fired");  
        addFrame(ev, calculateGeneralLocation(ev), (byte) 10);
        break;
      case 90: // VM start
        event = new XSLJDWPVMStartEvent();
        // These are the JDWP suspend policies: 2 suspends all threads on VM start (0 with
        // suspend=false, where the run does not wait), and 0 suspends none on VM death.
        events.setSuspendPolicy(xsl.getJDWPDebugger().suspend ? (byte) 2 : (byte) 0);
        break;
      case 99: // VM death
        event = new XSLJDWPVMDeathEvent();
        events.setSuspendPolicy((byte) 0);
        break;
        // we need to remove a frame
      case 9: // class unload
        // do nothing but to remove current frame
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "CLASS_UNLOAD Event can be fired");  
        calculateGeneralLocation(ev);
        removeframe = true;
        break;
      case 6: // thread start
        event = ev.getEvent();
        events.setSuspendPolicy(ev.getSuspendPolicy());
        break;
      case 7: // thread death
        event = ev.getEvent();
        events.setSuspendPolicy(ev.getSuspendPolicy());
        break;
      case 40: // method entry
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "METHOD_ENTRY Event can be fired");
        XSLJDWPLocation location = calculateGeneralLocation(ev);
        addFrame(ev, location, (byte) 40);
        event = reportMethodEntryExitEvent(ev, location, true);
        break;
      case 41: // method exit
        XSLJDWPUtil.printTrace(xsl.getXSLDebugProp(), "METHOD_EXIT Event can be fired");
        location = calculateGeneralLocation(ev);
        removeframe = true;
        event = reportMethodEntryExitEvent(ev, location, false);
        break;
        
    }
    // update current frame location
    updateFrameLocation(xsl);
    return event;
  }
  
  /**
   * Gets the class id from XSLTContext: one instruction one class
   * @param ev XSLJDWPEventValue
   * @return int the id of the current file being interpreted.
   */
  private int getClassID(XSLJDWPEventValue ev)
  {
    XSLStylesheet xsl = ev.getXSLStylesheet();
    String url = ev.getBaseURL();
    // A missing base URL maps to class id 0, which the frame and line-start checks treat as no
    // location.
    if (url == null)
    {
      return 0;
    }
    return xsl.getJDWPVirtualMachine().getClassID(url);
  }

  private XSLJDWPEvent reportMethodEntryExitEvent(XSLJDWPEventValue ev, XSLJDWPLocation evlocation, boolean entry)
  {
    XSLStylesheet xsl = ev.getXSLStylesheet();
    XSLJDWPDebugger deb = xsl.getJDWPDebugger();
    XSLJDWPEventRequestManager erm = deb.getEventRequestManager();
    int size = erm.size();
    for (int i = 0; i < size; i ++)
    {
      XSLJDWPEventRequestGroup group =
        (XSLJDWPEventRequestGroup) erm.get(i);
      if (entry && group.getEventKind() != 40) // method entry
        continue;
      if (!entry && group.getEventKind() != 41) // method exit
        continue;        
      XSLJDWPEventRequest[] reqs = group.getXSLJDWPEventRequests();

      int len = group.getModifiers();
      int j = 0;
      for (; j < len; j ++)
      {
        XSLJDWPEventRequest ereq = reqs[j];
        if (ereq == null)
        {
          continue;
        }
        // do compare
        if (ereq.getModKind() == 5) // class match modifier
        {
          String classname = null;
          String classid = null;
          // get class id
          Hashtable table = xsl.getJDWPVirtualMachine().getAllClassesByID();
          Enumeration ids = table.keys();
          URL url = null;
          while (ids.hasMoreElements())
          {
            try
            {
              classname = (String) table.
                get((Integer) ids.nextElement());
              url = new URL(classname);
              classid = XSLJDWPUtil.getClassName(url);
            }
            catch (Exception e)
            {
              classid = "";
            }
            // A matching class-match group is removed, so it fires once.
            if (classid.equals((
                (XSLJDWPClassMatchEventRequest) ereq).getClassPattern()))
            {
              events.setSuspendPolicy(group.getSuspendPolicy());
              int requestid = group.getRequestID();
              XSLJDWPEvent event;
              if (entry)
              {
                event = new XSLJDWPMethodEntryEvent(requestid, 1, evlocation);
              }
              else
              {
                event = new XSLJDWPMethodExitEvent(requestid, 1, evlocation);  
              }
              erm.remove(group);
              return event;
            }
          } //while
        }
      }
      // When the modifier loop runs to the end without returning, the event is reported for this
      // group and the group stays registered.
      if (j == len)
      {
        events.setSuspendPolicy(group.getSuspendPolicy());
        int requestid = group.getRequestID();
        XSLJDWPEvent event;
        if (entry)
        {
          event = new XSLJDWPMethodEntryEvent(requestid, 1, evlocation);
        }
        else
        {
          event = new XSLJDWPMethodExitEvent(requestid, 1, evlocation);  
        }
        return event;
      }
    }
    return null;
  }
  
  /**
   * Compare two locations with only three parameters
   */
  private boolean compare(XSLJDWPLocation xsl, XSLJDWPLocation bl)
  {
    // do compare
    if (bl.getClassID() != xsl.getClassID())
    {
      return false;
    }
    if (bl.getMethodID() != xsl.getMethodID())
    {
      return false;
    }
    if (bl.getIndex() != xsl.getIndex())
    {
      return false; 
    }
    return true;
  }  
  
  
}
