package oracle.xdo11g.xqxp.datamodel;

import oracle.xdo11g.xqxp.XQException;

/**
 * <code>OXMLSequence</code> represents in-memory 
 * representation of the XML data model.
 */
public abstract class OXMLSequence implements Cloneable, XMLSequence {

    // /////////////////////////////////////////////////////////////////////////
    // GENERIC METHODS
    // /////////////////////////////////////////////////////////////////////////

    /** Reinitialize the iterator */
    public abstract void reset() throws XQException;

    /**
     * Returns whether the Sequence is of a given sequence type.
     * 
     * The boolean value returned by this method is defined in the XPath
     * Specification.
     * 
     * @return <code>boolean</code> value
     * @param seqtype
     *            <code>OXMLSequenceType</code>
     * 
     * @see <a
     *      href="http://www.w3.org/TR/xpath20/#dt-sequence-type-matching">#dt-sequence-type-matching</a>
     */
    public abstract boolean isOfType(OXMLSequenceType seqtype)
            throws XQException;

    /**
     * Advances to next item in the Sequence moving forward from the current
     * cursor position. This moves the cursor forward by one item, and returns
     * <code>true</code> if there is an item at this new position. The user
     * can iterate over the sequence using this, or the <code>getItem()</code>
     * method.
     * <p>
     * When an instance of XMLSequence is first returned to the user, the
     * current position is set before the first item. Therefore the user must
     * call <code>next()</code> before calling <code>getItem()</code>.
     * 
     * @return <code>true</code> if the new current position is on an item;
     *         <code>false</code> if the new position is past the end of the
     *         sequence. Once the XMLSequence is positioned past the end, calls
     *         to <code>next</code> always return <code>false</code>.
     * @see #getItem
     */
    public abstract boolean next() throws XQException;

    /**
     * Returns the item at the current cursor position. 
     * 
     * @return <code>XMLItem</code>
     * @see #next
     */
    public abstract OXMLItem getItem() throws XQException;

    /**
     * Returns the item at the current cursor position.
     * 
     * @return <code>XMLItem</code>
     * @see #next
     */
    public final XMLItem getCurrentItem() {
      // Lets the XMLSequence interface be served by the abstract getItem; it inherits getItem's
      // rule that next() must be called first.
      return getItem();
    }

    /**
     * Appends a sequence item to the end of this <code> XMLSequence</code>.
     * Internal use only.
     * 
     * @param item
     *            <code>OXMLItem</code>
     */
    public abstract void appendItem(OXMLItem item) throws XQException;

    /**
     * Atomize the sequence in place.
     * 
     * @throws XQException
     */
    public abstract void atomizeInPlace() throws XQException;

    /**
     * Atomize the sequence.
     * 
     * @return <code>OXMLSequence</code>
     * @throws XQException
     */
    public abstract OXMLSequence atomize() throws XQException;

    /**
     * Get effective boolean value of a sequence.
     * 
     * @return <code>boolean</code>
     * @throws XQException
     */
    public abstract boolean getEffectiveBooleanValue() throws XQException;

    /**
     * Implement the <code>Cloneable</code> interface.
     * 
     * @return <code>Object</code>
     */
    public abstract Object clone();
    
    /**
     * Get item occurance: 1 for one, 2 for more than one, 0 for empty.
     *
     * @return item occurance
     */
    public abstract int getItemOccurrence() throws XQException;

    // /////////////////////////////////////////////////////////////////////////
    // SPECIFIC METHODS
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Tells the implementation the type of the sequence it knows of.
     * Sub-classes might choose not to implement it.
     * 
     * @param type <code>OXMLSequenceType</code>
     */
    public void setKnownType(OXMLSequenceType type) {
    }
}
