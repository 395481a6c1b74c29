package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;

/**
 * <b>INTERNAL CLASS - Not Exposed</b>
 * Represents an event fired on a DOM range.
 */
class XMLRangeEvent extends XMLDOMMutationEvent {

    /**
     * Creates an DOM range events.
     *
     * @param eventType  the event type.
     */
    XMLRangeEvent(String eventType) {
	    super(eventType);
    }

    /**
     * Initializes an DOM range events.
     *
     * @param eventType  the event type.
     * @param canBubble  the can bubble flag.
     * @param cancelable the cancelable flag.
     * @param relatedNode the related node.
     * @param replacingNode the replacing node.
     * @param prevValue the previous value.
     * @param newValue  the new value.
     * @param attrName the attribute name.
     */
    void initRangeEvent(String      eventType, 
                        boolean     canBubble, 
                        boolean     cancelable,
                        Node        relatedNode, 
                        Node        replacingNode,
                        String      prevValue, 
                        String      newValue, 
                        String      attrName)
    {
        super.initMutationEvent(eventType, canBubble, cancelable,
                                relatedNode, prevValue, newValue, attrName);

        // The replacing node is the only field beyond a mutation event; offset and length are set
        // separately and default to 0.
        this.replacingNode = replacingNode;
    }

    /**
     * Sets the offset.
     *
     * @param offset  the offset.	      
     */
    void setOffset(int offset) {
	    // Offset and length are stored as given, with no check for negative values.
	    this.offset = offset;
    }

    /**
     * Sets the length.
     *
     * @param length  the length.
     */
    void setLength(int length) {
	    this.length = length;
    }

    /**
     * Returns the offset. 
     *
     * @return the offset.
     */
    int getOffset() {
	    return this.offset;
    }

    /**
     * Returns the length.
     *
     * @return the length.
     */
    int getLength() {
	    return this.length;
    }

    /**
     * Returns the replacing node.
     *
     * @return the replacing node.
     */
    Node getReplacingNode() {
	    return this.replacingNode;
    }

    /**
     * The offset.
     */
    int offset = 0;

    /**
     * The length.
     */
    int length = 0;

    /**
     * The replacing node.
     */
    Node replacingNode = null;
}
