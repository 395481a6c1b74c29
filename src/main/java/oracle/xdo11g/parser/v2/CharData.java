/*
 * Implements DOM character-data reads and edits for a node whose storage is chosen by the low two
 * bits of flags. Value 1 edits a string held in Java through xdkGetNodeValue and xdkSetNodeValue,
 * value 2 forwards to native xdb calls keyed by the context and nodeId, and any other value reads
 * as null and ignores edits. Each in-memory edit checks read-only state, may consult the matching
 * can* check, validates offsets, may dispatch a range event and a mutation event, then stores the
 * new string. The can* checks report index errors for in-memory data and reject native storage as
 * unsupported.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.validation.CharacterDataEditVAL;

class CharData
  extends XMLNode
  implements CharacterData, CharacterDataEditVAL 
{
  static final short INDEX_SIZE_ERR = DOMException.INDEX_SIZE_ERR;
  static final short NOT_SUPPORTED_ERR = DOMException.NOT_SUPPORTED_ERR;
  CharData()
  {
    super();
  }

  CharData (XMLDocument doc) 
  {
    super (doc);
  }

  public String getData () throws DOMException 
  {
    return getNodeValue ();
  }

  public void setData (String value) throws DOMException 
  {
    setNodeValue (value);
  }

  public String getNodeValue () throws DOMException 
  {
    // Only the low two bits pick the backend; the other flag bits are read through isDocumentFlag
    // elsewhere.
    switch (flags & 3) 
    {
    case 1: return xdkGetNodeValue ();
    case 2: return xdbGetNodeValue (xdbGetCtx (), nodeId);
    default        : return null;
    }  
  }

  public void setNodeValue (String value) throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        checkReadOnly ();

        // With validity checking on, a 6 from canSetData aborts with code 16 before anything
        // changes; in this class canSetData returns 5 for in-memory data.
        if (getValidChecking ())
          if (canSetData (value) == 6)
            throw new XMLDOMException ((short) 16);

        boolean generateEvent = isDocumentFlag (65536);

        // Events are sent before xdkSetNodeValue so they can carry the old value from
        // xdkGetNodeValue next to the new one; the range event also needs document flag 131072.
        if (generateEvent) 
        {
          if (isDocumentFlag (131072)) 
          {
            XMLDocument doc = (XMLDocument) getDocument ();
            XMLRangeEvent rangeEvt =
              (XMLRangeEvent) doc.createRangeEvent ("RANGE_SETTEXT_EVENT");

            rangeEvt.initRangeEvent ("RANGE_SETTEXT_EVENT", false, false,
                                     this, null, xdkGetNodeValue (), value,
                                     null);
            rangeEvt.setTarget (doc);
            doc.dispatchEvent (rangeEvt);
          }

          fireCharDataModified (value, xdkGetNodeValue ());
        }

        xdkSetNodeValue (value);

        /* if about to be modified, preserve the data of this node */
        if (isScalable ()) xdkKeepNode ();
      }
      break;
    case 2:
      // Native storage takes the value directly, with no read-only, validity or event handling on
      // the Java side.
      xdbSetNodeValue (xdbGetCtx (), nodeId, value);
      break;
    default        : 
      break;
    }  
  }
  
  public int  getLength () 
  {
    // The length is that of the whole string from getNodeValue, so native storage fetches the full
    // value to measure it.
    return getNodeValue ().length ();  
  }

  public String substringData (int offset, int count) throws DOMException 
  {
    // A negative count is rejected before the backend is chosen, so both storage modes share this
    // check.
    if (count < 0)
      throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21000, getXMLError (), String.valueOf (count));
      
    switch (flags & 3) 
    {
    case 1:
      {
        String val = xdkGetNodeValue ();
        if (offset < 0 || offset > val.length ())
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset), String.valueOf (val.length ()));
        
        if (isScalable())
          xdkKeepNode();
        
        // A count running past the end is clamped: for "hello", offset 3 and count 10 give "lo",
        // and an offset equal to the length gives "".
        if (count > val.length () - offset) 
          return val.substring (offset);
        else
          return val.substring (offset, offset + count);
      }
    case 2:
      {
        // The native path checks only the lower bound of offset here.
        if (offset < 0)
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset));
        
        return xdbSubstringData (xdbGetCtx (), nodeId, offset, count);
      }
    default        : 
      return null;
    }
  }

  public void appendData (String arg) throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        checkReadOnly ();
        if (getValidChecking ())
          if (canAppendData (arg) == 6)
            throw new XMLDOMException ((short) 16);

        // The joined string is built before storing, so the mutation event gets both the new value
        // and the still-unchanged stored one; appends send no range event.
        String val    = xdkGetNodeValue ();
        val = val.concat (arg);
        boolean generateEvent = isDocumentFlag (65536);
        
        if (generateEvent) 
          fireCharDataModified (val, xdkGetNodeValue ());

        xdkSetNodeValue (val);
          
        /* if about to be modified, preserve the data of this node */
        if (isScalable()) xdkKeepNode();
      }
      break;
    case 2:  
      xdbAppendData (xdbGetCtx (), nodeId, arg);
      break;
    default        : 
      break;
    }
  }

  public void  insertData (int offset, String arg) throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        checkReadOnly ();
        if (getValidChecking ())
          if (canInsertData (offset, arg) == 6)
            throw new XMLDOMException ((short) 16);

        String val = xdkGetNodeValue ();
        // An offset equal to the length is allowed and appends arg at the end.
        if (offset < 0 || offset > val.length ())
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset), String.valueOf (val.length ()));
        
        /* if about to be modified, preserve the data of this node */
        if (isScalable()) xdkKeepNode();
        
        // Splitting at offset and rejoining inserts arg: "ab" with "X" at offset 1 gives pred "a",
        // succ "b" and val "aXb".
        String pred = val.substring (0, offset);
        String succ = val.substring (offset);
        val = pred + arg + succ;
        
        boolean generateEvent = isDocumentFlag (65536);
        if (generateEvent) 
        {
          if (isDocumentFlag (131072)) 
          {
            XMLDocument doc = (XMLDocument) getDocument ();
            XMLRangeEvent rangeEvt = (XMLRangeEvent) doc.createRangeEvent ("RANGE_INSERTTEXT_EVENT");

            // The range event's old value is pred + succ, which is the original text, and its
            // offset and length mark the inserted span.
            rangeEvt.initRangeEvent ("RANGE_INSERTTEXT_EVENT", false, false, this, null, pred + succ, val, null);

            rangeEvt.setTarget (doc);
            rangeEvt.setOffset (offset);
            rangeEvt.setLength (arg.length ());
            doc.dispatchEvent (rangeEvt);
          }

          fireCharDataModified (val, pred + succ);
        }

        xdkSetNodeValue (val);
      }
      break;
    case 2:
      if (offset < 0)
        throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset));
          
      xdbInsertData (xdbGetCtx (), nodeId, offset, arg);  
      break;
    default        : 
      break;
    }
  }

  public void deleteData (int offset, int count)throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
      checkReadOnly ();
      // Validity is checked before offsets, so canDeleteData throws for a bad offset or count
      // before the checks below run.
      if (getValidChecking ())
        if (canDeleteData (offset, count) == 6)
          throw new XMLDOMException ((short) 16);

      /* if about to be modified, preserve the data of this node */
      if (isScalable()) xdkKeepNode();

      String val = xdkGetNodeValue ();
      if (count < 0 || offset < 0 || offset > val.length ())
        throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset), String.valueOf (val.length ()));

      String pred, succ;
      pred = val.substring (0, offset);
      // A count reaching past the end deletes through the end: "abcdef" with offset 2 gives "abef"
      // for count 2 and "ab" for count 10.
      if (count > val.length () - offset)
        succ = "";
      else
        succ = val.substring (offset + count);

      XMLDocument doc;
      boolean generateEvent = isDocumentFlag (65536);
      if (generateEvent) 
      {
        if (isDocumentFlag (131072)) 
        {
          doc = (XMLDocument) getDocument ();

          XMLRangeEvent rangeEvt =
            (XMLRangeEvent) doc.createRangeEvent ("RANGE_DELETETEXT_EVENT");

          rangeEvt.initRangeEvent ("RANGE_DELETETEXT_EVENT", false, false,
                                   this, null, val, pred + succ, null);
          rangeEvt.setTarget (doc);
          rangeEvt.setOffset (offset);
          rangeEvt.setLength (count);
          doc.dispatchEvent (rangeEvt);
        }
        // The mutation event is passed the new value first and the original second, the order
        // fireCharDataModified expects.
        fireCharDataModified (pred + succ, val);
      }

      xdkSetNodeValue (pred + succ);
      }
      break;
    case 2:
      {
        // Only the signs of offset and count are checked before the native call.
        if (count < 0 || offset < 0)
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset));
        xdbDeleteData (xdbGetCtx (), nodeId, offset, count);  
      }
      break;
    default        : 
      break;
    }  
  }

  public void replaceData (int offset, int count, String arg)throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        checkReadOnly ();
        /* if about to be modified, preserve the data of this node */
        if (isScalable()) xdkKeepNode();
        if (getValidChecking ())
          if (canReplaceData (offset, count, arg) == 6)
            throw new XMLDOMException ((short) 16);

        String val = xdkGetNodeValue ();
        if (count < 0 || offset < 0 || offset > val.length ())
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset), String.valueOf (val.length ()));

        // this assumes that the semantics of replaceData(offset,count,arg) can
        // be simulated as deleteData(offset,count); insertData(offset,arg).
        String pred = val.substring (0, offset);
        // Replacing is built as prefix, then arg, then the text after the removed span, without a
        // range event.
        String result = pred + arg;
        
        // The tail is kept only when the removed span ends within the text: "abcdef" with offset
        // 1, count 2 and "XY" gives "aXYdef", while offset 4 and count 5 give "abcdXY".
        if (count + offset <= val.length ())
          result += val.substring (offset + count);
    
        if (isDocumentFlag (65536))
          fireCharDataModified (result, val);
        xdkSetNodeValue (result);
      }
      break;
    case 2:
      {
        if (count < 0 || offset < 0)
          throw new XMLDOMException ((short) INDEX_SIZE_ERR, 21001, getXMLError (), String.valueOf (offset));
          
        xdbReplaceData (xdbGetCtx (), nodeId, offset, count, arg);  
      }
      break;
    default        : 
      break;
    }  
  }

  public short isWhitespaceOnly()
  {
    switch (flags & 3) 
    {
    // In-memory and unknown storage return the fixed code 7 without inspecting the text.
    case 1: return (short) 7;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }  
  }

  public short canSetData(String arg)
  {
    switch (flags & 3) 
    {
    // The argument is not inspected; in-memory data always gets 5 and unknown storage 7.
    case 1: return (short) 5;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }  
  }

  public short canAppendData(String arg)
  {
    switch (flags & 3) 
    {
    case 1: return (short) 5;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }  
  }

  public short canReplaceData(int offset, int count, String arg)throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        String val = xdkGetNodeValue ();
        // Bad offsets throw here rather than returning 6, so a caller checking validity sees the
        // index error.
        if (count < 0 || offset < 0 || offset > val.length ())
          throw new XMLDOMException((short)INDEX_SIZE_ERR,21001,getXMLError(), String.valueOf(offset), String.valueOf(val.length()));
      }
      return (short) 5;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }  
  }

  public short canInsertData(int offset,String arg)throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        String val = xdkGetNodeValue ();
        if (offset < 0 || offset > val.length ())
          throw new XMLDOMException((short)INDEX_SIZE_ERR,21001,getXMLError(), String.valueOf(offset), String.valueOf(val.length()));
      }
      return (short) 5;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }
  }

  public short canDeleteData(int offset,int count)throws DOMException 
  {
    switch (flags & 3) 
    {
    case 1:
      {
        String val = xdkGetNodeValue ();
        if (count < 0 || offset < 0 || offset > val.length ())
          throw new XMLDOMException((short)INDEX_SIZE_ERR,21001,getXMLError(), String.valueOf(offset), String.valueOf(val.length()));
      }
      return (short) 5;
    case 2:
      throw new XMLDOMException((short)NOT_SUPPORTED_ERR,21997,getXMLError()); 
    default        : 
      return (short) 7;
    }  
  }

  public short nodeValidity(boolean traverseEntityRefs,short nodeValidation)
  {
    // nodeValidation is ignored; the result is 5 when isWellForm holds and 6 otherwise.
    return isWellForm(traverseEntityRefs, true)? 
      (short) 5 : (short) 6;
  }

  /**
   * Both parameters are ignored, e.g. a value of "a < b" returns false whatever is passed.
   */
  boolean isWellForm (boolean traverseXIncludes, boolean validated) 
  {
    // A text node by itself does not have the invalid ampersand, etc, so only
    // check for "<" in the node value
    return getNodeValue ().indexOf('<') < 0;
  }

  /**
   * Parameters take the new value first and the original second; the event bubbles, cannot be
   * cancelled and targets this node, and a parent, if any, then gets DOMSubtreeModified.
   */
  private void fireCharDataModified (String nodeValue, String origValue) 
  {
    MutationEvent modifiedEvt =
      (MutationEvent) getDocument ().createMutationEvent ("");
    modifiedEvt.initMutationEvent ("DOMCharacterDataModified", true, false, null,
                                  origValue, nodeValue, null, (short) 0);
    ((XMLDOMMutationEvent)modifiedEvt).setTarget (this);
    dispatchEvent(modifiedEvt);
    
    // a modification in a character node causes generation of a
    // DOMSubtreeModified event
    XMLNode parent = (XMLNode) this.getParentNode ();
    if (parent != null)
      fireDOMMutationEvent ("DOMSubtreeModified", parent, null, null, null, null,
                            true, false, (short) 0);
  }

  /**
   * These native calls edit the stored text identified by the context from xdbGetCtx and this
   * node's nodeId.
   */
  native String xdbSubstringData (long ctx, long nodeId, int offset, int count);
  native void xdbAppendData (long ctx, long nodeId, String nodeValue);
  native void xdbInsertData (long ctx, long nodeId, int offset, String value);
  native void xdbDeleteData (long ctx, long nodeId, int offset, int count);
  native void xdbReplaceData (long ctx,long nodeId,int offset,int count, String arg);
}
