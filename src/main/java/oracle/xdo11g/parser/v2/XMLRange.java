package oracle.xdo11g.parser.v2;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

class XMLRange implements Range, EventListener
{

  /**
   * Starts collapsed, with no list links and with mutation tracking on. setCommonAncestorContainer
   * then decides whether the given points actually span anything.
   */
  void init(Node startNode, Node endNode, int startPos, int endPos,
            Document docPtr)
  {
    this.startContainer = (XMLNode)startNode;
    this.endContainer = (XMLNode)endNode;

    this.startOffset = startPos;
    this.endOffset = endPos;

    // The span length is kept for the split-text clone path. For example, positions 2 and 7 give
    // 5.
    this.difOffset = endPos - startPos;
    this.isTextNodeInserted = false;

    this.ownerDoc = (XMLDocument)docPtr;
    this.valid = true;
    this.collapsed = true;
    this.setCommonAncestorContainer(true);
    this.next = null;
    this.previous = null;

    this.mutation = true;
  }

  /**
   * The node within which the Range begins.
   * @exception DOMException
   *   INVALID_STATE_ERR: Raised if this method is invoked on a Range object 
   *   that has been detached (see <code>detach</code>).
   */
  public void setStart(Node refNode, int offset) throws DOMException, 
                                                        RangeException
  {
    // Validation runs before either field changes, so a rejected call leaves the range as it was.
    validateBoundary(refNode, offset);

    this.startContainer = (XMLNode)refNode;
    this.startOffset = offset;
    setCommonAncestorContainer(true);
  }

  /**
   * The node within which the Range ends.
   * @exception DOMException
   *   INVALID_STATE_ERR: Raised if this method is invoked on a Range object 
   *   that has been detached (see <code>detach</code>).
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>refNode</code> is an Entity,
   *   Notation or DocumentType node.
   */
  public void setEnd(Node refNode, int offset)
  {
    validateBoundary(refNode, offset);

    this.endContainer = (XMLNode)refNode;
    this.endOffset = offset;
    setCommonAncestorContainer(false);
  }

  /**
   * The detached check comes before the type and offset checks, so a detached range always reports
   * INVALID_STATE_ERR.
   */
  void validateBoundary(Node refNode, int offset)
  {
    int type = refNode.getNodeType();
    if (!valid)
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");

    checkType((XMLNode)refNode);

    validateBoundaryPoint(refNode, offset);
  }


  /**
   * Character-data nodes measure offsets in characters; all other nodes measure them in child
   * slots. The offset may equal the size, which means the position after the last item.
   */
  void validateBoundaryPoint(Node refNode, int offset)
  {
    int type = refNode.getNodeType();
    int size;

    if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE ||
        type == Node.PROCESSING_INSTRUCTION_NODE)
      size = ((CharData)refNode).getLength();
    else
      size = refNode.getChildNodes().getLength();

    if (offset < 0 || offset > size)
      throw new XMLDOMException(DOMException.INDEX_SIZE_ERR, 21001,
                                XMLDocument.defErr, String.valueOf(offset),
                                String.valueOf(size));
  }


  /**
   * refNode itself must not be a Document, fragment, Attr, Entity or Notation. The topmost
   * ancestor, by contrast, must be one of those types. A parentless refNode makes tmp null, so the
   * root check would dereference null.
   */
  void checkAncestorType(XMLNode refNode)
  {
    int type = refNode.getNodeType();
    XMLNode ancestor, tmp;
    if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE ||
        type == Node.ATTRIBUTE_NODE || type == Node.ENTITY_NODE ||
        type == Node.NOTATION_NODE)
      throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);

    ancestor = (XMLNode)refNode.getParentNode(); // ancestor of refNode
    tmp = ancestor;
    up:
      {

      while (ancestor != null)
      {
        tmp = ancestor;
        ancestor = (XMLNode)ancestor.getParentNode();
      }
      type = tmp.getNodeType();

      // the root container must be one of these node types
      if (type != Node.DOCUMENT_NODE && type != Node.DOCUMENT_FRAGMENT_NODE &&
          type != Node.ATTRIBUTE_NODE && type != Node.ENTITY_NODE &&
          type != Node.NOTATION_NODE)
        throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);
    }

  }

  /**
   * get position of child from beginning of parentNode
   */
  int getPosition(Node refNode)
  {
    int nodeCnt = 0, nodePos = 0;
    NodeList nodeArray = ((XMLNode)refNode.getParentNode()).getChildNodes();
    nodeCnt = nodeArray.getLength();
    Node child = nodeArray.item(0);
    while (child != null)
    {
      if (refNode == child)
        return nodePos;
      else
      {
        child = child.getNextSibling();
        nodePos++;
      }
    }
    return -1;
  }


  /**
   * Places a boundary in refNode's parent at refNode's index plus difOffset. difOffset 0 means
   * before refNode and 1 means after it: a node at index 2 gives offset 2 or 3.
   */
  void set(Node refNode, int difOffset, boolean isStart) throws DOMException,
                                                                RangeException
  {
    if (!valid)
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");

    checkAncestorType((XMLNode)refNode);
    // getPosition returns -1 if refNode is not found among its parent's children.
    // validateBoundaryPoint then rejects a resulting negative offset.
    int offset = getPosition(refNode);
    offset += difOffset;
    refNode = refNode.getParentNode();
    validateBoundaryPoint(refNode, offset);


    if (isStart)
    {
      this.startContainer = (XMLNode)refNode;
      this.startOffset = offset;

      setCommonAncestorContainer(true);
    }
    else
    {
      this.endContainer = (XMLNode)refNode;
      this.endOffset = offset;
      setCommonAncestorContainer(false);
    }
  }


  /**
   * Sets the start position to be before a node.
   * @param refNode Range starts before refNode
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>refNode</code> or its root
   *   container has an unsupported node type
   */
  public void setStartBefore(Node refNode) throws DOMException, RangeException
  {
    int offset = 0;
    set(refNode, offset, true);
  }


  /**
   * Sets the Range start position to be after a node.
   * @param refNode Range starts after refNode
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>refNode</code> or its root
   *   container has an unsupported node type
   */
  public void setStartAfter(Node refNode) throws DOMException, RangeException
  {
    int offset = 1; // +1 because refNode is at last (offset-1).
    set(refNode, offset, true);
  }


  /**
   * Sets the end position to be before a node.
   * @param refNode Range ends before refNode
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>refNode</code> or its root
   *   container has an unsupported node type
   */
  public void setEndBefore(Node refNode) throws DOMException, RangeException
  {
    int offset = 0;
    set(refNode, offset, false);
  }


  /**
   * Sets the end of the range to be after a node.
   * @param refNode Range ends after refNode
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>refNode</code> or its root
   *   container has an unsupported node type
   */
  public void setEndAfter(Node refNode) throws DOMException, RangeException
  {
    int offset = 1;
    set(refNode, offset, false);
  }


  /**
   * Called to indicate that the range is no longer in use.
   * @exception DOMException
   *   INVALID_STATE_ERR: Raised if this method is invoked on a Range object 
   *   that has been detached (see <code>detach</code>).
   */
  public void detach()
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    // Once valid is false, every public accessor throws INVALID_STATE_ERR, and a second detach
    // throws as well.
    this.valid = false;

    this.startContainer = null;
    this.endContainer = null;
    this.commonAncestorContainer = null;
    this.ownerDoc = null;

    // Unlinks this range from the neighbouring ranges in the list, then clears both links so a
    // detached range holds no references into it.
    if (this.previous != null) this.previous.next = this.next;
    if (this.next != null) this.next.previous = this.previous;

    this.next = null;
    this.previous = this.next;
  }


  /**
   * Collapses the range to its start (or end) boundary-point.
   */
  public void collapse(boolean toStart)
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    if (toStart)
    {
      this.endContainer = this.startContainer;
      this.endOffset = this.startOffset;
    }
    else
    {
      this.startContainer = this.endContainer;
      this.startOffset = this.endOffset;
    }
    // After collapsing, both boundaries share one container, which also serves as the common
    // ancestor.
    this.commonAncestorContainer = this.startContainer;
    this.collapsed = true;
  }


  /**
   * Returns a clone of a range
   */
  public Range cloneRange() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    // The copy goes through setStart and setEnd, so its common ancestor and collapsed state are
    // recomputed rather than copied.
    Range range = ownerDoc.createRange();

    range.setStart(startContainer, startOffset);
    range.setEnd(endContainer, endOffset);

    return (Range)range;
  }


  /**
   * Removes the contents between the boundary-points of the range.
   * @exception DOMException
   *   NO_MODIFICATION_ALLOWED_ERR: Raised if any of the ancestors of the 
   *   <code>startContainer</code> cannot have children.
   */
  public void deleteContents() throws DOMException
  {
    deleteContents(ownerDoc.createDocumentFragment());
  }

  /**
   * Called by deleteContents()
   * start point and endpoint are same node(sibling nodes).
   * startOffset is to be less than endOffset.
   */
  void delete_when_StartEqualToEnd(DocumentFragment removedFrag)
  {
    XMLNode charDataTag = null;

    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      // Clear mutation so the setNodeValue below does not make setTextNotify clamp this range's
      // own offsets mid-delete. It is restored once the text and the fragment copy are done.
      mutation = false;
      String text = startContainer.getNodeValue();
      startContainer.setNodeValue(text.substring(0, startOffset) +
                                  text.substring(endOffset, text.length()));
      if (removedFrag != null)
      {
        charDataTag = (XMLNode)startContainer.cloneNode(true);
        charDataTag.setNodeValue(text.substring(startOffset, endOffset));
        removedFrag.appendChild(charDataTag);
      }
      mutation = true;
    }
    else
    {
      Node child;
      NodeList nodeArray = startContainer.getChildNodes();
      int childPos = startOffset;
      child = nodeArray.item(childPos);

      // The next sibling is captured before removal, because once child is detached its sibling
      // links no longer point into this list. The end is captured too, since each removal makes
      // deleteNotify lower endOffset.
      Node nextSibling = child.getNextSibling();
      int end = endOffset;
      while (childPos < end)
      {
        startContainer.removeChild(child);

        if (removedFrag != null)
          removedFrag.appendChild(child);

        // Stops early if the children run out before endOffset.
        if ((child = nextSibling) == null) break;
        nextSibling = nextSibling.getNextSibling();
        childPos++;
      }
    }

    // re-initialize selection
    collapse(true);
  }


  /**
   * Called by deleteContents() when the start container is an ancestor of
   * the end container.
   */
  void delete_when_StartAncestorOfEnd(DocumentFragment removedFrag)
  {
    XMLNode charDataTag = null;
    XMLNode startAncestor = null;
  
    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      mutation = false;
      String text = startContainer.getNodeValue();
      startContainer.setNodeValue(text.substring(0, startOffset));
      if (removedFrag != null)
      {
        charDataTag = (XMLNode)startContainer.cloneNode(true);
        charDataTag.setNodeValue(text.substring(startOffset, text.length()));
        removedFrag.appendChild(charDataTag);
      }
      mutation = true;
    }
    else
    {
      NodeList nodeArray = startContainer.getChildNodes();
      int childPos = startOffset;
      startAncestor = (XMLNode)nodeArray.item(childPos);

      Node nextSibling = startAncestor.getNextSibling();

      // remove the children lying before the branch that leads to the end container
      while (selectivity(startAncestor) < 1)
      {
        startContainer.removeChild(startAncestor);

        if (removedFrag != null)
          removedFrag.appendChild(startAncestor);

        startAncestor = (XMLNode)nextSibling;
        nextSibling = nextSibling.getNextSibling();
      }
    }

    takeEndSide(removedFrag, startAncestor, true);
    // re-initialize selection
    collapse(true);
  }


  /**
   * Called by deleteContents() when the end container is an ancestor of
   * the start container.
   */
  void delete_when_EndAncestorOfStart(DocumentFragment removedFrag)
  {
    XMLNode charDataTag = null;
    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      mutation = false;
      String text = startContainer.getNodeValue();
      startContainer.setNodeValue(text.substring(0, startOffset));
      if (removedFrag != null)
      {
        charDataTag = (XMLNode)startContainer.cloneNode(true);
        charDataTag.setNodeValue(text.substring(startOffset, text.length()));
        removedFrag.appendChild(charDataTag);
      }
      mutation = true;
    }
    else
    {
      NodeList nodeArray = startContainer.getChildNodes();
      Node child = nodeArray.item(startOffset);

      if (child != null)
      {
        Node nextSibling = child.getNextSibling();
        while (child != null)
        {
          startContainer.removeChild(child);
          if (removedFrag != null)
            removedFrag.appendChild(child);
          if ((child = nextSibling) == null) break;
          nextSibling = nextSibling.getNextSibling();
        }
      }
      wrapInCopy(removedFrag, startContainer);
    }

    Node cursor = startContainer;
    XMLNode startAncestor = (XMLNode)startContainer.getParentNode();//ancestor of startNode
    Node nextSibling = null;
    Node fwdSib = null;

    // Climbs from startContainer to just below commonAncestorContainer, taking every later sibling
    // at each level because those follow the start boundary.
    while (startAncestor != commonAncestorContainer)
    {
      nextSibling = cursor.getNextSibling();
      while (nextSibling != null)
      {
        fwdSib = nextSibling.getNextSibling();
        XMLNode prtNode = (XMLNode)nextSibling.getParentNode();
        prtNode.removeChild(nextSibling);
        if (removedFrag != null)
          removedFrag.appendChild(nextSibling);
        nextSibling = fwdSib;
      }
      wrapInCopy(removedFrag, startAncestor);
      cursor = cursor.getParentNode();
      startAncestor = (XMLNode)startAncestor.getParentNode();
    }

    // After the climb, cursor is the child of the common ancestor that holds the start. The
    // children after it, up to endOffset, are wholly inside the range. Each removal lowers
    // endOffset, so it is read first.
    int cursorPos = getPosition(cursor);
    cursorPos++;
    nextSibling = cursor.getNextSibling();
    int end = endOffset;

    while (cursorPos < end)
    {
      fwdSib = nextSibling.getNextSibling();
      XMLNode prtNode = (XMLNode)nextSibling.getParentNode();
      prtNode.removeChild(nextSibling);
      if (removedFrag != null)
        removedFrag.appendChild(nextSibling);
      nextSibling = fwdSib;
      cursorPos++;
    }

    // re-initialize selection
    collapse(true);
  }


  /**
   * Called by deleteContents()
   */
  void delete(DocumentFragment removedFrag)
  {
    XMLNode charDataTag = null;

    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      mutation = false;
      String text = startContainer.getNodeValue();
      startContainer.setNodeValue(text.substring(0, startOffset));
      if (removedFrag != null)
      {
        charDataTag = (XMLNode)startContainer.cloneNode(true);
        charDataTag.setNodeValue(text.substring(startOffset, text.length()));
        removedFrag.appendChild(charDataTag);
      }
      mutation = true;
    }
    else
    {
      Node child;
      NodeList nodeArray = startContainer.getChildNodes();
      int childPos = startOffset;
      child = nodeArray.item(childPos);

      Node nextSibling = (child != null) ? child.getNextSibling() : null;
      while (child != null)
      {
        startContainer.removeChild(child);

        if (removedFrag != null)
          removedFrag.appendChild(child);

        child = nextSibling;
        if (nextSibling != null)
          nextSibling = nextSibling.getNextSibling();
      }
      wrapInCopy(removedFrag, startContainer);
    }

    Node cursor = startContainer;
    XMLNode startAncestor = (XMLNode)startContainer.getParentNode();//ancestor of startNode
    Node nextSibling = null;
    Node fwdSib = null;

    while (startAncestor != commonAncestorContainer)
    {
      nextSibling = cursor.getNextSibling();
      while (nextSibling != null)
      {
        fwdSib = nextSibling.getNextSibling();
        XMLNode prtNode = (XMLNode)nextSibling.getParentNode();
        prtNode.removeChild(nextSibling);
        if (removedFrag != null)
          removedFrag.appendChild(nextSibling);
        nextSibling = fwdSib;
      }
      wrapInCopy(removedFrag, startAncestor);
      cursor = cursor.getParentNode();
      startAncestor = (XMLNode)startAncestor.getParentNode();
    }

    takeEndSide(removedFrag, cursor.getNextSibling(), true);

    // re-initialize selection
    collapse(true);
  }


  /**
   * removedFrag receives what is removed, in the form cloneContents would copy it, which is how
   * extractContents reuses this path; a plain delete passes a fragment that is then dropped.
   */
  void deleteContents(DocumentFragment removedFrag) throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    // A collapsed range holds nothing, so the document is left untouched and a passed fragment
    // stays empty.
    if (collapsed) return;

    if (startContainer == endContainer)
    {
      delete_when_StartEqualToEnd(removedFrag);
      return;
    }

    // Dispatch order matters. Same-container and nested cases must be caught before delete, which
    // assumes startContainer and endContainer hang under different branches of
    // commonAncestorContainer.
    if (isAncestor(startContainer, endContainer))
    {
      delete_when_StartAncestorOfEnd(removedFrag);
      return;
    }

    if (isAncestor(endContainer, startContainer))
    {
      delete_when_EndAncestorOfStart(removedFrag);
      return;
    }

    delete(removedFrag);
    return;
  }


  /**
   * Counts how many boundary containers have node on their ancestor-or-self chain: 0, 1 or 2. For
   * example, a node above both containers gives 2, and one above only startContainer gives 1.
   */
  int selectivity(XMLNode node)
  {
    int nodeLevel = 0;

    XMLNode child = startContainer;
    down:
      {
      while (child != null)
      {
        if (node == child)
        {
          nodeLevel++;
          break;
        }
        else
          child = (XMLNode)child.getParentNode();
      }
    }
    child = endContainer;
    up:
      {
      while (child != null)
      {
        if (node == child)
        {
          nodeLevel++;
          break;
        }
        else
          child = (XMLNode)child.getParentNode();
      }
    }
    return nodeLevel;
  }


  /**
   * Moves the contents of a range into a new DocumentFragment.
   * @return A DocumentFragment containing the extracted contents.
   * @exception DOMException
   *   NO_MODIFICATION_ALLOWED_ERR: Raised if any of the ancestors of the 
   *   <code>startContainer</code> cannot have children.
   */
  public DocumentFragment extractContents()
  {
    XMLDocumentFragment removedFrag =
      (XMLDocumentFragment)ownerDoc.createDocumentFragment();
    deleteContents(removedFrag);

    return (DocumentFragment)removedFrag;
  }

  /**
   * Counts the node itself plus every ancestor, so a parentless node has depth 1. It also throws
   * INVALID_NODE_TYPE_ERR if any ancestor is an Entity, Notation or DocumentType.
   */
  int depth(Node node)
  {
    int cnt = 0;

    Node ancestor = node;
    while (ancestor != null)
    {
      ancestor = ancestor.getParentNode();
      if (ancestor != null)
      {
        checkType((XMLNode)ancestor);
      }
      cnt++;
    }

    return cnt;
  }

  /**
   * Both boundaries share a node here, so the range is non-empty only when startOffset <
   * endOffset. Equal offsets also collapse, for example 3 and 3.
   */
  void setCommonAncestorContainer_when_StartEqualToEnd(boolean isStart)
  {
    if (startOffset >= endOffset)
    {
      collapse(isStart);
      return;
    }

    this.commonAncestorContainer = this.startContainer;
    this.collapsed = false;
  }

  void setCommonAncestorContainer_when_StartAncestorOfEnd(boolean isStart)
  {
    Node child = endContainer;

    Node endContainerAncestor = endContainer.getParentNode();

    while (endContainerAncestor != startContainer)
    {
      child = endContainerAncestor;
      endContainerAncestor = endContainerAncestor.getParentNode();
    }

    // child is the child of startContainer that leads down to endContainer. If it sits before
    // startOffset, the end precedes the start and the range collapses.
    if (getPosition(child) < this.startOffset)
    {
      collapse(isStart);
      return;
    }
    this.commonAncestorContainer = this.startContainer;
    this.collapsed = false;
  }

  void setCommonAncestorContainer_when_EndAncestorOfStart(boolean isStart)
  {
    Node child = startContainer;

    Node startContainerAncestor = startContainer.getParentNode();

    while (startContainerAncestor != endContainer)
    {
      child = startContainerAncestor;
      startContainerAncestor = startContainerAncestor.getParentNode();
    }

    /*The list of children of the common ancestor is zero-origin, so 1 is subtracted.*/
    if (getPosition(child) > this.endOffset - 1)
    {
      collapse(isStart);
      return;
    }
    this.commonAncestorContainer = this.endContainer;
    this.collapsed = false;
  }

  /**
   * Recomputes commonAncestorContainer and collapsed after one boundary moved. isStart says which
   * boundary was just set, so collapse keeps that one when start would fall after end.
   */
  void setCommonAncestorContainer(boolean isStart) throws RangeException,
                                                           DOMException
  {
    XMLNode nodeFrom=null, nodeTo=null, ancestorFrom=null, ancestorTo=null;

    if (this.startContainer == this.endContainer)
    {
      setCommonAncestorContainer_when_StartEqualToEnd(isStart);
      return;
    }

    if (isAncestor(this.startContainer, this.endContainer))
    {
      setCommonAncestorContainer_when_StartAncestorOfEnd(isStart);
      return;
    }

    if (isAncestor(this.endContainer, this.startContainer))
    {
      setCommonAncestorContainer_when_EndAncestorOfStart(isStart);
      return;
    }

    nodeFrom = this.startContainer;
    nodeTo = this.endContainer;

    int startDepth = depth(this.startContainer);
    int endDepth = depth(this.endContainer);

    int h;

    // bring both containers to the same depth; h is the remaining depth
    if (startDepth > endDepth)
    {
      h = endDepth;
      ancestorTo = this.endContainer;
      ancestorFrom = this.startContainer;
      for (int i = 0; i < startDepth - endDepth; i++)
      {
        nodeFrom = ancestorFrom;
        ancestorFrom = (XMLNode)ancestorFrom.getParentNode();
      }

    }
    else if (startDepth < endDepth)
    {
      h = startDepth;
      ancestorTo = this.endContainer;
      ancestorFrom = this.startContainer;
      for (int i = 0; i < endDepth - startDepth; i++)
      {
        nodeTo = ancestorTo;
        ancestorTo = (XMLNode)ancestorTo.getParentNode();
      }

    }
    else
    {
      h = startDepth;
      ancestorTo = this.endContainer;
      ancestorFrom = this.startContainer;
    }

    int startIdx = 0, endIdx = 0;

    up:
      {
      // Walks both chains up in lockstep. The first shared ancestor becomes
      // commonAncestorContainer, provided start's branch does not come after end's branch;
      // otherwise the range collapses toward the side just set.
      for (int tmpDepth = 0; tmpDepth <= h; tmpDepth++)
      {

        if (ancestorFrom == ancestorTo)
        {
          startIdx = getPosition(nodeFrom);
          endIdx = getPosition(nodeTo);
          if (startIdx > endIdx)
            collapse(isStart);
          else
          {
            this.commonAncestorContainer = ancestorFrom;
            this.collapsed = false;
          }
          return;
        }
        else
        {
          nodeFrom = ancestorFrom;
          nodeTo = ancestorTo;

          ancestorTo = (XMLNode)ancestorTo.getParentNode();
          ancestorFrom = (XMLNode)ancestorFrom.getParentNode();
        }
      }
    }
    // Reached only when the chains never meet within h steps, meaning the containers are in
    // different trees. The range is then collapsed rather than left spanning them.
    collapse(isStart);
    return;
  }

  /**
   * The deepest common container of the Range (first common ancestor node)
   */
  public Node getCommonAncestorContainer() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return this.commonAncestorContainer;
  }


  /**
   * TRUE if just a DocPoint (end at beginning)
   */
  public boolean getCollapsed() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return collapsed;
  }


  /**
   * The node within which the range ends
   */
  public Node getEndContainer() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return this.endContainer;
  }


  /**
   * The node within which the range begins
   */
  public Node getStartContainer() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return this.startContainer;
  }


  /**
   * Offset in start-node
   */
  public int getStartOffset() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return this.startOffset;
  }


  /**
   * Offset in end-node
   */
  public int getEndOffset() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    return this.endOffset;
  }


  /**
   * Compares the boundary-points of two ranges in a document.
   * @param how Specifies how the boundary-points of this range are compared
   *   with that of the other range.
   * @param sourceRange A Range to compare.
   * @return -1, 0 or 1, depending on whether the range part being compared in 
   *   this range is before, equal to, or after the corresponding part of 
   *   <code>sourceRange</code>.
   * @exception DOMException
   *   INVALID_STATE_ERR: Raised if this range has been detached (see 
   *   <code>detach</code>).
   *   
   *   <br>WRONG_DOCUMENT_ERR: Raised if <code>sourceRange</code> does not 
   *   exist in the same document tree as this range.
   */
  public short compareBoundaryPoints(short how, Range sourceRange)
  {
    XMLNode thisBoundaryContainer = null, sourceBoundaryContainer = null;
    int thisBoundaryOffset = 0, sourceBoundaryOffset = 0;

    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    // Boundaries can only be ordered within one tree. Ranges whose start containers reach
    // different roots are rejected.
    XMLNode rootContainer1 = this.getRootContainer();
    XMLNode rootContainer2 = ((XMLRange)sourceRange).getRootContainer();
    if (rootContainer1 != rootContainer2)
      throw new XMLDOMException(DOMException.WRONG_DOCUMENT_ERR, 21006,
                                XMLDocument.defErr);

    if (how == Range.START_TO_START)
    {
      thisBoundaryContainer = this.startContainer;
      sourceBoundaryContainer = ((XMLRange)sourceRange).startContainer;

      thisBoundaryOffset = this.startOffset;
      sourceBoundaryOffset = ((XMLRange)sourceRange).startOffset;
    }
    else if (how == Range.END_TO_START)
    {
      thisBoundaryContainer = this.startContainer;
      sourceBoundaryContainer = ((XMLRange)sourceRange).endContainer;

      thisBoundaryOffset = this.startOffset;
      sourceBoundaryOffset = ((XMLRange)sourceRange).endOffset;
    }
    else if (how == Range.END_TO_END)
    {
      thisBoundaryContainer = this.endContainer;
      sourceBoundaryContainer = ((XMLRange)sourceRange).endContainer;

      thisBoundaryOffset = this.endOffset;
      sourceBoundaryOffset = ((XMLRange)sourceRange).endOffset;
    }
    else if (how == Range.START_TO_END)
    {
      thisBoundaryContainer = this.endContainer;
      sourceBoundaryContainer = ((XMLRange)sourceRange).startContainer;

      thisBoundaryOffset = this.endOffset;
      sourceBoundaryOffset = ((XMLRange)sourceRange).startOffset;
    }

    if (thisBoundaryContainer == sourceBoundaryContainer)
    {
      if (thisBoundaryOffset < sourceBoundaryOffset)
        return -1;
      else if (thisBoundaryOffset > sourceBoundaryOffset)
        return 1;
      else
        return 0;
    }

    // If sourceBoundaryContainer is an ancestor of this boundary, the index of the branch holding
    // this boundary is compared with the source offset. A branch index below the offset means this
    // boundary comes first.
    XMLNode child = thisBoundaryContainer, tmpNode = null;
    down:
      {
      while (child != null)
      {
        tmpNode = child;
        child = (XMLNode)child.getParentNode();
        if (child == sourceBoundaryContainer)
        {
          if (getPosition(tmpNode) < sourceBoundaryOffset)
            return -1;
          else
            return 1;
        }
      }
    }

    // The reverse case: this container is an ancestor of the source boundary. An offset past the
    // source branch index means this boundary comes after it.
    child = sourceBoundaryContainer;

    up:
      {
      while (child != null)
      {
        tmpNode = child;
        child = (XMLNode)child.getParentNode();
        if (child == thisBoundaryContainer)
        {
          if (thisBoundaryOffset > getPosition(tmpNode))
            return 1;
          else
            return -1;
        }
      }
    }

    // Neither contains the other, so the walk goes forward in document order from this container.
    // Meeting the source container first means this boundary is before it. Running off the end
    // means it is after.
    child = thisBoundaryContainer;
    forward:
      {
      while (child != null)
      {
        // Passing the root as the limit keeps the walk within this tree.
        child = (XMLNode)child.getSuccessor(getRootContainer(), true);
        if (child == sourceBoundaryContainer)
          return -1;
      }
    }
    return 1;
  }


  /**
   * Inserts a node at the start of the range.
   * @param newNode The node to insert at the start of the range
   * @exception DOMException
   *   NO_MODIFICATION_ALLOWED_ERR: Raised if an ancestor container of the 
   *   start of the Range is read-only.
   *   
   *   <br>WRONG_DOCUMENT_ERR: Raised if <code>newNode</code> and the start of 
   *   the Range were not created from the same document.
   *   
   *   <br>INVALID_STATE_ERR: Raised if this method is invoked on a Range 
   *   object that has been detached (see <code>detach</code>).
   * @exception RangeException
   *   INVALID_NODE_TYPE_ERR: Raised if <code>newNode</code> is an Attr, 
   *   DocumentFragment, Notation, or Document node.
   */
  public void insertNode(Node newNode) throws DOMException, RangeException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }
    int type = newNode.getNodeType();
    if (type == Node.ATTRIBUTE_NODE ||
        type == Node.NOTATION_NODE ||
        type == Node.DOCUMENT_FRAGMENT_NODE ||
        type == Node.DOCUMENT_NODE)
    {
      throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);
    }
    // Only Text start containers are split; comments and processing instructions fall through to
    // the child-index branch. After the split, the start moves to offset 0 of the node just before
    // the second half, which is the inserted node itself.
    if (startContainer.getNodeType() == Node.TEXT_NODE)
    {
      this.mutation = false;
      XMLText refNode = (XMLText)startContainer;
      // Remembers the original span length. clone_when_StartInsertedEnd_Text later uses it to cut
      // the end text after the split has renumbered offsets.
      this.difOffset = this.endOffset - this.startOffset;

      Node node = (Node)refNode.splitText(this.startOffset);

      ((XMLNode)node.getParentNode()).insertBefore(newNode, node);
      this.startContainer = (XMLNode)node.getPreviousSibling();
      this.startOffset = 0;
      this.mutation = true;
      // Marks that start and end now sit in separate sibling nodes. cloneContents uses this to
      // choose the text-run cloning path.
      isTextNodeInserted = true;
      this.collapsed = false;

    }
    else
    {
      NodeList list = startContainer.getChildNodes();
      // item(startOffset) is null when startOffset equals the child count, and insertBefore with a
      // null reference appends at the end.
      startContainer.insertBefore(newNode, list.item(startOffset));
    }
  }


  /**
   * Reset boundary-points of the Range from an XMLNode
   */
  public void selectNodeContents(Node refNode) throws DOMException, 
                                                      RangeException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }
    int type = refNode.getNodeType();
    if (type == Node.DOCUMENT_NODE)
      throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);

    // Only the ancestors are type-checked here, while refNode's own type is limited to not being a
    // Document.
    XMLNode tmpNode = (XMLNode)refNode.getParentNode();
    while (tmpNode != null)
    {
      this.checkType(tmpNode);

      tmpNode = (XMLNode)tmpNode.getParentNode();
    }

    // The range spans all of refNode's content: 0 up to the character count or the child count. An
    // empty node leaves it collapsed.
    this.commonAncestorContainer = (XMLNode)refNode;
    this.startContainer = (XMLNode)refNode;
    this.endContainer = (XMLNode)refNode;
    this.startOffset = 0;
    type = refNode.getNodeType();

    if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE ||
        type == Node.PROCESSING_INSTRUCTION_NODE)
      this.endOffset = ((CharData)refNode).getLength();
    else
      this.endOffset = refNode.getChildNodes().getLength();

    if (this.startOffset == this.endOffset)
      this.collapsed = true;
    else
      this.collapsed = false;
  }


  /**
   * Select a node
   */
  public void selectNode(Node refNode) throws RangeException, DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }
    XMLNode tmpNode = (XMLNode)refNode;

    while (tmpNode != null)
    {
      this.checkType(tmpNode);

      tmpNode = (XMLNode)tmpNode.getParentNode();
    }

    // Selects refNode as one child slot in its parent. For a node at index 4, the result is 4 to
    // 5.
    this.startContainer = (XMLNode)refNode.getParentNode();
    this.endContainer = this.startContainer;
    this.commonAncestorContainer = this.startContainer;

    this.startOffset = getPosition(refNode);
    this.endOffset = this.startOffset + 1;
    this.collapsed = false;
  }


  /**
   * The contents of the range as string 
   */
  public String toString() throws DOMException
  {
    // cloneContents returns null for a collapsed range, so toString returns null rather than an
    // empty string.
    DocumentFragment docFrag = cloneContents();
    if (docFrag != null)
      return ((XMLDocumentFragment)docFrag).getText();
    return null;
  }

  /**
   * Entity, Notation and DocumentType nodes cannot hold or contain a boundary.
   */
  void checkType(XMLNode node) throws RangeException
  {
    int type = node.getNodeType();
    if (type == Node.ENTITY_NODE ||
        type == Node.NOTATION_NODE ||
        type == Node.DOCUMENT_TYPE_NODE)
    {
      throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);
    }
  }


  XMLNode getRootContainer()
  {
    XMLNode node, tmpNode;
    node = tmpNode = this.startContainer;
    up:
      {
      while (tmpNode != null)
      {
        node = tmpNode;
        tmpNode = (XMLNode)tmpNode.getParentNode();
      }
    }
    return node;
  }


  boolean isAncestor(XMLNode ancestor, XMLNode pointer)
  {
    XMLNode tmpNode = pointer, parent;

    up:
      {
      while (tmpNode != null)
      {
        parent = (XMLNode)tmpNode.getParentNode();
        if (parent == ancestor)
          return true;
        else
          tmpNode = parent;
      }
    }
    return false;
  }

  /**
   * the start container and end container are the same.
   */
  void clone_when_StartEqualToEnd(DocumentFragment clonedFrag)
  {
    XMLNode charDataTag = null;

    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      String text = startContainer.getNodeValue();
      charDataTag = (XMLNode)startContainer.cloneNode(true);
      charDataTag.setNodeValue(text.substring(startOffset, endOffset));
      clonedFrag.appendChild(charDataTag);
    }
    else
    {
      Node child;
      NodeList nodeArray = startContainer.getChildNodes();
      int childPos = startOffset;
      child = nodeArray.item(childPos);
      while (childPos < endOffset)
      {
        clonedFrag.appendChild(child.cloneNode(true));
        child = (XMLNode)child.getNextSibling();
        childPos++;
      }
    }
  }


  /**
   * The start container is an ancestor of the end container.
   */
  void clone_when_StartAncestorOfEnd(DocumentFragment clonedFrag)
  {
    XMLNode charDataTag = null;
    XMLNode startAncestor = null;

    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      String text = startContainer.getNodeValue();
      charDataTag = (XMLNode)startContainer.cloneNode(true);
      charDataTag.setNodeValue(text.substring(startOffset, text.length()));
      clonedFrag.appendChild(charDataTag);
    }
    else
    {
      NodeList nodeArray = startContainer.getChildNodes();
      int childPos = startOffset;
      startAncestor = (XMLNode)nodeArray.item(childPos);

      // Copies whole children until reaching the branch that contains endContainer.
      while (selectivity(startAncestor) < 1)
      {
        clonedFrag.appendChild(startAncestor.cloneNode(true));
        startAncestor = (XMLNode)startAncestor.getNextSibling();
      }
    }

    takeEndSide(clonedFrag, startAncestor, false);
  }


  /**
   * The end container is an ancestor of the start container.
   */
  void clone_when_EndAncestorOfStart(DocumentFragment clonedFrag)
  {
    XMLNode charDataTag = null;

    int startNodeType = startContainer.getNodeType();

    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      String text = startContainer.getNodeValue();
      charDataTag = (XMLNode)startContainer.cloneNode(true);
      charDataTag.setNodeValue(text.substring(startOffset, text.length()));
      clonedFrag.appendChild(charDataTag);
    }
    else
    {
      NodeList nodeArray = startContainer.getChildNodes();
      Node child = nodeArray.item(startOffset);

      while (child != null)
      {
        clonedFrag.appendChild(child.cloneNode(true));
        child = child.getNextSibling();
      }
      wrapInCopy(clonedFrag, startContainer);
    }

    Node cursor = startContainer;
    XMLNode startAncestor = (XMLNode)startContainer.getParentNode(); //ancestor of startNode
    Node nextSibling = null;

    // cursor moves up along the branch until it reaches the common ancestor
    while (startAncestor != commonAncestorContainer)
    {
      nextSibling = cursor.getNextSibling();
      while (nextSibling != null)
      {
        clonedFrag.appendChild(nextSibling.cloneNode(true));
        nextSibling = nextSibling.getNextSibling();
      }
      wrapInCopy(clonedFrag, startAncestor);
      cursor = cursor.getParentNode();
      startAncestor = (XMLNode)startAncestor.getParentNode();
    }

    int cursorPos = getPosition(cursor);
    cursorPos++;
    nextSibling = cursor.getNextSibling();

    while (cursorPos < endOffset)
    {
      clonedFrag.appendChild(nextSibling.cloneNode(true));

      nextSibling = nextSibling.getNextSibling();
      cursorPos++;
    }
  }

  /**
   * common case
   */
  void clone(DocumentFragment clonedFrag)
  {
    XMLNode charDataTag = null;

    int startNodeType = startContainer.getNodeType();
    if (startNodeType == Node.TEXT_NODE ||
        startNodeType == Node.COMMENT_NODE ||
        startNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      String text = startContainer.getNodeValue();
      charDataTag = (XMLNode)startContainer.cloneNode(true);
      charDataTag.setNodeValue(text.substring(startOffset, text.length()));
      clonedFrag.appendChild(charDataTag);
    }
    else
    {
      NodeList nodeArray = startContainer.getChildNodes();
      Node child = nodeArray.item(startOffset);
      Node startCopy = clonedFrag.appendChild(startContainer.cloneNode(false));
      while (child != null)
      {
        startCopy.appendChild(child.cloneNode(true));
        child = child.getNextSibling();
      }
    }

    Node cursor = startContainer;
    XMLNode startAncestor = (XMLNode)startContainer.getParentNode();//ancestor of startNode
    Node nextSibling = null;

    //cursor moves up along the branch until it reaches the common ancestor
    while (startAncestor != commonAncestorContainer)
    {
      if (cursor != null)
        nextSibling = cursor.getNextSibling();
      while (nextSibling != null)
      {
        clonedFrag.appendChild(nextSibling.cloneNode(true));
        nextSibling = nextSibling.getNextSibling();
      }
      wrapInCopy(clonedFrag, startAncestor);
      cursor = cursor.getParentNode();
      startAncestor = (XMLNode)startAncestor.getParentNode();
    }

    takeEndSide(clonedFrag, cursor.getNextSibling(), false);
  }


  /**
   * node is partly selected: a copy of it without its children takes in what frag holds so far.
   */
  void wrapInCopy(Node frag, Node node)
  {
    Node copy = node.cloneNode(false);
    while (frag.getFirstChild() != null)
      copy.appendChild(frag.getFirstChild());
    frag.appendChild(copy);
  }


  /**
   * Takes the end side of the range into frag, from node, the first child of the common ancestor
   * not yet taken. Whole children before the branch that holds endContainer are taken; each partly
   * selected node on that branch, endContainer included, goes in as a copy without its children,
   * which takes the whole children before the next branch, and the deepest copy takes the end part.
   * move takes the nodes out of the document, as extractContents does; otherwise they are copied.
   */
  void takeEndSide(Node frag, Node node, boolean move)
  {
    // Removing a child of endContainer lowers endOffset, so it is read first.
    int end = endOffset;
    while (selectivity((XMLNode)node) < 1)
      node = takeNode(frag, node, move);

    Node endCopy = frag;
    while (node != endContainer)
    {
      endCopy = endCopy.appendChild(node.cloneNode(false));
      node = node.getFirstChild();
      while (selectivity((XMLNode)node) < 1)
        node = takeNode(endCopy, node, move);
    }

    int endNodeType = endContainer.getNodeType();
    if (endNodeType == Node.TEXT_NODE ||
        endNodeType == Node.COMMENT_NODE ||
        endNodeType == Node.PROCESSING_INSTRUCTION_NODE)
    {
      mutation = false;
      String text = endContainer.getNodeValue();
      endCopy.appendChild(endContainer.cloneNode(true)).setNodeValue(text.substring(0, end));
      if (move)
        endContainer.setNodeValue(text.substring(end, text.length()));
      mutation = true;
    }
    else
    {
      endCopy = endCopy.appendChild(endContainer.cloneNode(false));
      Node child = endContainer.getFirstChild();
      for (int i = 0; i < end; i++)
        child = takeNode(endCopy, child, move);
    }
  }


  /**
   * Takes node into copy, moved out of the document or copied, and returns its next sibling.
   */
  Node takeNode(Node copy, Node node, boolean move)
  {
    Node next = node.getNextSibling();
    copy.appendChild(move ? node.getParentNode().removeChild(node) : node.cloneNode(true));
    return next;
  }


  /**
   * Used after insertNode() has split the start text node; clones the text
   * nodes from the start container up to the end container.
   */
  void clone_when_StartInsertedEnd_Text(DocumentFragment clonedFrag)
  {
    int type = startContainer.getNodeType();

    XMLText charDataTag;
    XMLText startContainer = (XMLText)this.startContainer;
    if (type == Node.TEXT_NODE)
    {
      // Since insertNode() function was called, startContainer and endContainer is isolated.
      while (startContainer != endContainer)
      {
        String text = startContainer.getNodeValue();
        charDataTag = (XMLText)startContainer.cloneNode(true);
        charDataTag.setNodeValue(text);
        clonedFrag.appendChild(charDataTag);
        startContainer = (XMLText)startContainer.getNextSibling();
      }

      String text = startContainer.getNodeValue();
      charDataTag = (XMLText)startContainer.cloneNode(true);
      // difOffset was taken before the split. It counts characters from the start of this last
      // node, for example the first 5 characters when the original span was 5 long.
      charDataTag.setNodeValue(text.substring(0, difOffset));
      clonedFrag.appendChild(charDataTag);
    }
  }

  /**
   * Returns the contents of a range as a document fragment.
   * @return A DocumentFragment containing the cloned contents, or null if
   *   the range is collapsed.
   * @exception DOMException
   *   INVALID_STATE_ERR: Raised if this method is invoked on a Range 
   *   object that has been detached (see <code>detach</code>).
   */
  public DocumentFragment cloneContents() throws DOMException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }
    DocumentFragment clonedFrag =
      (DocumentFragment)ownerDoc.createDocumentFragment();

    // A collapsed range yields null rather than an empty fragment.
    if (collapsed)
      return null;

    if (startContainer == endContainer)
    {
      clone_when_StartEqualToEnd(clonedFrag);
      return clonedFrag;
    }

    if (isAncestor(startContainer, endContainer))
    {
      clone_when_StartAncestorOfEnd(clonedFrag);
      return clonedFrag;
    }

    if (isAncestor(endContainer, startContainer))
    {
      clone_when_EndAncestorOfStart(clonedFrag);
      return clonedFrag;
    }

    // Tested only after the ancestor cases. The flag set by insertNode routes sibling text runs to
    // the special text clone.
    if (isTextNodeInserted)
    {
      clone_when_StartInsertedEnd_Text(clonedFrag);
      return clonedFrag;
    }

    clone(clonedFrag);

    return clonedFrag;
  }


  /**
   * Reparents the contents of the range to the given node and inserts the node
   * at the position of the start of the range.
   * @param newNode A node to insert the contents of the range into
   * @exception DOMException
   *   NO_MODIFICATION_ALLOWED_ERR: Raised if an ancestor container of either 
   *   boundary-point of the Range is read-only.
   *   
   *   <br>WRONG_DOCUMENT_ERR: Raised if <code>newNode</code> and the 
   *   container of the start of the Range were not created from the same 
   *   document.
   *   
   *   <br>INVALID_STATE_ERR: Raised if this method is invoked on a Range 
   *   object that has been detached (see <code>detach</code>).
   * @exception RangeException
   *   BAD_BOUNDARYPOINTS_ERR: Raised if the Range partially selects a non-text
   *    node.
   *   
   *   <br>INVALID_NODE_TYPE_ERR: Raised if <code>newNode</code> is an Attr, 
   *   DocumentType, Document, DocumentFragment, or Notation node.
   */
  public void surroundContents(Node newNode) throws DOMException, RangeException
  {
    if (!valid)
    {
      throw new XMLDOMException(DOMException.INVALID_STATE_ERR, 21019,
                                XMLDocument.defErr, "range");
    }

    // A non-character-data ancestor lying on only one boundary's chain is partially selected, and
    // that case is refused before anything is modified.
    XMLNode child = (XMLNode)this.startContainer.getParentNode();
    short type;
    while (child != this.commonAncestorContainer && child != null)
    {
      type = child.getNodeType();

      if (selectivity(child) == 1 && type != Node.TEXT_NODE &&
          type != Node.COMMENT_NODE && type != Node.PROCESSING_INSTRUCTION_NODE)
        throw new XMLRangeException(XMLRangeException.BAD_BOUNDARYPOINTS_ERR);
      child = (XMLNode)child.getParentNode();
    }
    child = (XMLNode)this.endContainer.getParentNode();
    while (child != this.commonAncestorContainer && child != null)
    {
      type = child.getNodeType();

      if (selectivity(child) == 1 && type != Node.TEXT_NODE &&
          type != Node.COMMENT_NODE && type != Node.PROCESSING_INSTRUCTION_NODE)
        throw new XMLRangeException(XMLRangeException.BAD_BOUNDARYPOINTS_ERR);
      child = (XMLNode)child.getParentNode();
    }

    type = newNode.getNodeType();

    if (type == Node.ATTRIBUTE_NODE || type == Node.DOCUMENT_TYPE_NODE ||
        type == Node.NOTATION_NODE || type == Node.DOCUMENT_NODE ||
        type == Node.DOCUMENT_FRAGMENT_NODE)
      throw new XMLRangeException(XMLRangeException.INVALID_NODE_TYPE_ERR);

    else
    {

      // The contents are moved out first. Then newNode is detached and emptied, receives the moved
      // contents, and is inserted at the collapsed start.
      XMLDocumentFragment physicalDoc = (XMLDocumentFragment)extractContents();

      if (newNode.getParentNode() != null)
        newNode.getParentNode().removeChild(newNode);

      Node oldChild = newNode.getChildNodes().item(0);
      Node nextChild = null;

      if (oldChild != null)
        nextChild = oldChild.getNextSibling();

      while (oldChild != null)
      {

        // The next child is captured before removal, because a detached node's sibling link no
        // longer leads through newNode.
        newNode.removeChild(oldChild);

        oldChild = nextChild;

        if (nextChild != null)
          nextChild = nextChild.getNextSibling();

      }

      newNode.appendChild(physicalDoc);

      this.insertNode(newNode);
      // the range is left selecting newNode
      this.selectNode(newNode);
    }
  }


  public void handleEvent(Event evt)
  {
    XMLRangeEvent refEvt = (XMLRangeEvent)evt;

    String evtName = refEvt.getType();

    // Event names are matched exactly. Unknown names change nothing but are still stopped.
    if (evtName.equals("RANGE_SETTEXT_EVENT"))
      setTextNotify((XMLNode)refEvt.getRelatedNode(), refEvt.getNewValue());
    else if (evtName.equals("RANGE_INSERTTEXT_EVENT"))
      insertTextNotify((XMLNode)refEvt.getRelatedNode(), refEvt.getOffset(),
                       refEvt.getLength());
    else if (evtName.equals("RANGE_DELETETEXT_EVENT"))
      deleteTextNotify((XMLNode)refEvt.getRelatedNode(), refEvt.getOffset(),
                       refEvt.getLength());
    else if (evtName.equals("RANGE_INSERT_EVENT"))
      insertNotify((XMLNode)refEvt.getRelatedNode());
    else if (evtName.equals("RANGE_DELETE_EVENT"))
      deleteNotify((XMLNode)refEvt.getRelatedNode());
    else if (evtName.equals("RANGE_REPLACE_EVENT"))
      replaceNotify((XMLNode)refEvt.getRelatedNode(),
                    (XMLNode)refEvt.getReplacingNode());

    // Events are handled here only; propagation and the default action are stopped.
    refEvt.stopPropagation();
    evt.preventDefault();
  }


  void setTextNotify(XMLNode refNode, String newValue)
  {
    int txtLen = 0;

    // Updates only happen while mutation is true. The delete paths clear it around their own
    // setNodeValue calls, so a range does not re-adjust its boundaries for text changes it is
    // making itself.
    if (this.mutation)
    {
      if (refNode == startContainer)
      {
        txtLen = (int)newValue.length();
        // Clamps to the new length. For example, a new value of 4 characters with
        // startOffset 6 leaves startOffset 4. An empty value yields 0.
        if (txtLen < this.startOffset)
          this.startOffset = txtLen;
      }

      if (refNode == endContainer)
      {
        txtLen = (int)newValue.length();
        if (txtLen < this.endOffset)
          this.endOffset = txtLen;
      }
    }
  }


  void insertTextNotify(XMLNode refNode, int offset, int count)
  {
    // The event offset is compared after subtracting one. With startOffset 2, an event offset of 3
    // becomes 2, and since 2 < 2 is false the start stays put; an event offset of 2 becomes 1 and
    // shifts the start by count.
    offset--;
    if (refNode == startContainer && offset < this.startOffset)
      this.startOffset += count;

    if (refNode == endContainer && offset < this.endOffset)
      this.endOffset += count;
  }


  void deleteTextNotify(XMLNode refNode, int offset, int count)
  {
    // Same one-lower comparison as insertTextNotify. If the deleted span reaches the boundary, the
    // boundary snaps to the adjusted offset; otherwise it moves back by count. For example, offset
    // 1 becomes 0, and with count 2 and startOffset 5 the result is 3.
    offset--;
    if (refNode == startContainer && offset <= this.startOffset)
    {
      if ((offset + count) >= this.startOffset)
        this.startOffset = offset;
      else
        this.startOffset -= count;
    }

    if (refNode == endContainer && offset <= this.endOffset)
    {
      if ((offset + count) >= this.endOffset)
        this.endOffset = offset;
      else
        this.endOffset -= count;
    }

  }


  void insertNotify(XMLNode refNode)
  {
    Node child = null;

    XMLNode parent = (XMLNode)refNode.getParentNode();
    if (parent == startContainer)
    {
      NodeList childArray = parent.getChildNodes();

      int i = 0, len = (int)childArray.getLength();
      child = childArray.item(i);
      while (i < len)
      {
        if (child == refNode)
          break;

        else
        {
          child = child.getNextSibling();
          i++;
        }
      }

      // A node inserted at or before the start slot pushes the start one slot right. With start
      // and end in the same node, the end moves as well when the insertion falls at or before it.
      if (i <= this.startOffset)
        this.startOffset++;

      if (i <= this.endOffset && this.startContainer == this.endContainer)
        this.endOffset++;
    }
    else if (parent == endContainer)
    {
      NodeList childArray = parent.getChildNodes();

      int i = 0, len = (int)childArray.getLength();
      child = childArray.item(i);
      while (i < len)
      {
        if (child == refNode)
          break;

        else
        {
          child = child.getNextSibling();
          i++;
        }
      }

      if (i <= this.endOffset)
        this.endOffset++;
    }
  }


  void deleteNotify(XMLNode refNode)
  {
    Node child = null;
    XMLNode stPtr = null, endPtr = null;

    int i = 0, offset = 0;

    XMLNode parent = (XMLNode)refNode.getParentNode();

    // Result 0 means refNode is on neither boundary's ancestor chain. Result 1 means it lies on
    // exactly one chain. Result 2 means it contains both boundaries.
    int nodeLevel = selectivity(refNode);

    // A removal outside both boundary chains and outside both containers leaves the offsets
    // unchanged.
    if (nodeLevel == 0 && parent != this.startContainer &&
        parent != this.endContainer)
    {
      return;
    }
   
    if ((nodeLevel != 2) && (this.commonAncestorContainer != refNode))
    {
      stPtr = this.startContainer;
      down:
      {
        // If the removed node holds the start but not the end, the start is lost and the range
        // collapses onto the end. The next loop mirrors this for the end.
        while (stPtr != this.commonAncestorContainer)
        {
          if (stPtr == refNode)
          {
            collapse(false);
            return;
          }
          else
            stPtr = (XMLNode)stPtr.getParentNode();
        }
      }
      endPtr = this.endContainer;
      up:
      {
        while (endPtr != this.commonAncestorContainer)
        {
          if (endPtr == refNode)
          {
            collapse(true);
            return;
          }
          else
            endPtr = (XMLNode)endPtr.getParentNode();
        }
      }
      if (parent == this.startContainer)
      {
        NodeList childArray = parent.getChildNodes();
        i = 0;
        int len = (int)childArray.getLength();
        child = childArray.item(i);

        while (i < len)
        {
          if (child == refNode)
            break;

          else
          {
            child = child.getNextSibling();
            i++;
          }
        }

        // Removing a child before the start slot shifts the start one slot left.
        if (i < this.startOffset)
          this.startOffset--;

        if ((parent == this.endContainer) && (i < this.endOffset))
          this.endOffset--;
      }
      else if (parent == this.endContainer)
      {
        NodeList childArray = parent.getChildNodes();
        i = 0;
        int len = (int)childArray.getLength();
        child = childArray.item(i);

        while (i < len)
        {
          if (child == refNode)
            break;
          else
          {
            child = child.getNextSibling();
            i++;
          }
        }

        if (i < this.endOffset)
          this.endOffset--;
      }
      return;
    }
    NodeList childArray = parent.getChildNodes();
    i = 0;
    int len = (int)childArray.getLength();
    child = childArray.item(i);

    while (i < len)
    {
      if (child == refNode)
        break;

      else
      {
        child = child.getNextSibling();
        i++;
      }
    }
    // The removed node held both boundaries, or was the common ancestor. The range collapses in
    // its parent at the slot it occupied.
    offset = i;
    this.startContainer = parent;
    this.endContainer = parent;
    this.commonAncestorContainer = parent;
    this.startOffset = offset;
    this.endOffset = offset;
    this.collapsed = true;
  }

  void replaceNotify(XMLNode refNode, XMLNode replaceNode)
  {
    int i = 0;
    int txtLen = 0;

    // Replacing the common ancestor, or a node above it, collapses the range to offset 0 of the
    // replacement.
    if (this.commonAncestorContainer != refNode &&
        !this.commonAncestorContainer.isAncestor(refNode))
    {

      // A replaced node above only one boundary drops that side, and the range collapses onto the
      // other boundary.
      if (this.startContainer.isAncestor(refNode))
      {
        collapse(false);
        return;
      }
      else if (this.endContainer.isAncestor(refNode))
      {
        collapse(true);
        return;
      }

      if (this.startContainer == refNode)
      {
        this.startContainer = replaceNode;

        int type = startContainer.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE ||
            type == Node.PROCESSING_INSTRUCTION_NODE)
        {
          txtLen = (startContainer.getNodeValue()).length();
          // The offset is clamped to the length of the replacement. For example, 3
          // characters with startOffset 5 gives 3.
          if (txtLen < (int)this.startOffset)
            this.startOffset = txtLen;
        }
        else
        {
          NodeList childArray = this.startContainer.getChildNodes();
          i = childArray.getLength();

          if (i < (int)this.startOffset)
            this.startOffset = i;
        }

        this.setCommonAncestorContainer(true);
      }
      else if (this.endContainer == refNode)
      {
        this.endContainer = replaceNode;

        int type = endContainer.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE ||
            type == Node.PROCESSING_INSTRUCTION_NODE)
        {
          txtLen = (endContainer.getNodeValue()).length();
          if (txtLen < (int)this.endOffset)
            this.endOffset = txtLen;
        }
        else
        {
          NodeList childArray = this.endContainer.getChildNodes();
          i = childArray.getLength();
          if (i < (int)this.endOffset)
            this.endOffset = i;
        }

        this.setCommonAncestorContainer(false);
      }
    }
    else
    {
      this.commonAncestorContainer = replaceNode;
      this.startContainer = replaceNode;
      this.endContainer = replaceNode;
      this.startOffset = 0;
      this.endOffset = 0;
      this.collapsed = true;
    }
  }

  /**
   * Boundary points, as node and offset. Text-like nodes count offsets in characters; other nodes
   * count them in child slots.
   */
  XMLNode startContainer, endContainer;

  XMLDocument ownerDoc;
  int startOffset, endOffset;
  /**
   * Set by init and by insertNode, and read only by the text-run clone.
   */
  int difOffset;
  boolean isTextNodeInserted;
  boolean collapsed;
  XMLNode commonAncestorContainer;
  boolean valid;
  /**
   * Links to neighbouring ranges; detach splices this range out of that list.
   */
  XMLRange next, previous;
  /**
   * When false, setTextNotify ignores text changes. The delete paths toggle it around their own
   * edits.
   */
  boolean mutation;
}
