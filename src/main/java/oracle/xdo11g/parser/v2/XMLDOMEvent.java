package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * The <code>XMLDOMEvent</code> class represents a DOM Event. 
 * <p>
 */
public class XMLDOMEvent implements Event
{

  /**
   * Creates an event of the given type.
   */
  public XMLDOMEvent(String strType)
  {
    // Set before initEvent, which does not touch the phase, so a new event reports AT_TARGET until
    // setEventPhase changes it.
    this.eventPhase = AT_TARGET;
    initEvent(strType, true, true);
  }

  /**
   * Prevents an Event from traveling beyond the target Node for capturing.
   */
  public void preventCapture()
  {
    this.capturable = false;
  }


  /**
   * Initializes the values of an Event's attributes.
   *   @param strEventType A String, for the type of Event including the event module 
   *                       prefix, if applicable. 
   *   @param boolCanBubble Whether or not the Event has a bubbling phase. 
   *   @param boolCanVeto Whether or not any default action has a veto capability.
   */
  public void initEvent(String strEventType, boolean boolCanBubble, boolean boolCanVeto)
  {
    this.type = strEventType;
    this.bubbles = boolCanBubble;
    this.cancelable = boolCanVeto;
    // Each initEvent call restamps the event, so the time reflects the last initialization, not
    // creation.
    this.timeStamp = System.currentTimeMillis();
  }

  public void preventDefault()
  {
    // Ignored on an event that was initialized as not cancelable.
    if(cancelable)
      cancelled = true;
  }

  public boolean isPreventDefault()
  {
    return cancelled;
  }

  public void stopPropagation()
  {
    // Clears both capture and bubbling; the cancelled flag is untouched.
    this.capturable = false; 
    this.bubbles = false;
  }

  /*
   * Returns the type of event represented by it.
   */
  public String getType()
  {
    return this.type;
  }

  /*
   * Returns the node to which this event is related to. 
   */ 
  public EventTarget getTarget()
  {
    return target;
  }

  /*
   * Indicates the node currently propagating the event. 
   */
  public EventTarget getCurrentTarget()
  {
    // currentNode must implement EventTarget or this cast throws ClassCastException; null is
    // returned as null.
    return (EventTarget)currentNode;
  }

  /*
   * Gives the current node. 
   */
  public Node getCurrentNode()
  {
    return currentNode;
  }

  /*
   * Returns the event phase. 
   */
  public short getEventPhase()
  {
    return eventPhase;
  }

  /*
   * Indicates whether or not event is bubbling. 
   */
  public boolean getBubbles()
  {
    return bubbles;
  }

  /*
   * Indicates if the event can be cancelled. 
   */
  public boolean getCancelable()
  {
    return cancelable;
  }

  /*
   * Indicates the time (in milliseconds relative to a given reference) at 
   * which the event was created. 
   */
  public long getTimeStamp()
  {
    return timeStamp;
  }

  /*
   * Used to indicate for which node the event is related to. 
   */
  public void setTarget(EventTarget eventTarget)
  {
    // Only the first call takes effect, so later calls keep the first target.
    if (this.target == null)
      this.target = eventTarget;
  }

  void setEventPhase(short nCurrentPhase)
  {
    this.eventPhase = nCurrentPhase;
  }

  boolean isCapturable()
  {
    return capturable;
  }

  void setCurrentNode(Node curNode)
  {
    this.currentNode = curNode; 
  }

  String type;
  EventTarget target = null;
  Node currentNode = null;
  short eventPhase; 
  long timeStamp;
  boolean bubbles;
  boolean cancelable;
  boolean cancelled=false;
  boolean capturable = true;
}
