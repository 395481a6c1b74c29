package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * The XMLDOMMutationEvent interface provides specific contextual
 * information associated with Mutation events. 
 * To create an Event object, use the createEvent method of the 
 * DocumentEvent interface. 
 * 
 * @keywords dom, event, mutation, publishsubscribe
 */
class XMLDOMMutationEvent extends XMLDOMEvent implements MutationEvent
{
  Node        relatedNode=null;
  String      prevValue=null;
  String      newValue=null;
  String      attrName=null;
  /**
   * Attribute change kind; 0 when set through the seven-argument initializer.
   */
  short       attrChg;

  /**
  * Creates an Mutation object, used by the Oracle DOM implementation.
  * 
  * @param eventType the event type, as one of the various
  * constants defined by this or other event interfaces
  * @keywords dom, event
  */
  XMLDOMMutationEvent (String eventType)
  {
    super(eventType);
  }

  /**
  * Initializes the value of MutationEvent attributes
  * 
  * @param typeArg the event type, as one of the various
  * constants defined by this or other event interfaces
  * @param canBubbleArg  specifies whether the event is
  * bubbling or not
  * @param cancelableArg specifies whether the event is
  * can be canceled or not
  * @param relatedNodeArg the related node to listen to mutations on
  * @param prevValueArg the previous value of the related node
  * @param newValueArg the new value of the related node
  * @param attrNameArg the attribute name of the attribute that changed
  * @keywords dom, event, publishsubscribe, mutation
  */
  public void initMutationEvent(String typeArg, 
                                boolean canBubbleArg, 
                                boolean cancelableArg,
                                Node relatedNodeArg,
                                String prevValueArg,
                                String newValueArg,
                                String attrNameArg)
  {
    // The DOM form carries no attribute change kind, so 0 is passed.
    initMutationEvent(typeArg, canBubbleArg, cancelableArg,
                      relatedNodeArg, prevValueArg, newValueArg, attrNameArg,
                      (short) 0);
  }


  public void initMutationEvent(String typeArg, 
                                boolean canBubbleArg, 
                                boolean cancelableArg,
                                Node relatedNodeArg,
                                String prevValueArg,
                                String newValueArg,
                                String attrNameArg,
                                short attrChgArg)
  {
    // Event type and flags are set first; the mutation fields follow and replace any earlier
    // values.
    super.initEvent(typeArg, canBubbleArg, cancelableArg);
    relatedNode=relatedNodeArg;
    prevValue=prevValueArg;
    newValue=newValueArg;
    attrName=attrNameArg;
    attrChg=attrChgArg;
  }

  public Node getRelatedNode()
  {
    return relatedNode;
  }

  public String getPrevValue()
  {
    return prevValue;
  }

  public String getNewValue()
  {
    return newValue;
  }

  public String getAttrName()
  {
    return attrName;
  }

  public short getAttrChange()
  {
    return attrChg;
  }
}
