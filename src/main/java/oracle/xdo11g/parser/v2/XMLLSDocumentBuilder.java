package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLLSDocumentBuilder extends DocumentBuilder
{
  public XMLLSDocumentBuilder()
  {
    // -1 means the skip stack is empty.
    currentSkip = -1;
  }

  public XMLLSDocumentBuilder(XMLParser parser)
  {
    currentSkip = -1;
    this.xmlParser = parser;
  }

  public void processingInstruction(String target, String data)
    throws SAXException
  {
    super.processingInstruction(target, data);
    // The new instruction is the last child of the current node, which an open node links through
    // lastChild until it closes; it is removed at once if the filter rejects it.
    XMLNode parent = (XMLNode) getCurrentNode();
    boolean open = (parent.flags & 3) == 1;
    Node clone = open ? lastChild : parent.getLastChild();
    if (clone != null)
    {
      if (clone.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
      {
        // call filter
        if (callBuilderFilter(clone))
        {
          // check showNode
          if ((builderFilter.acceptNode(clone) == LSParserFilter.FILTER_REJECT))
          {
            if (open)
              parent.xdkSetLastChild(lastChild);
            clone.getParentNode().removeChild(clone);
            if (open)
              lastChild = (XMLNode) parent.getLastChild();
            return;
          }
        }
      }
    }
  }
 
  public void startElement(
    String namespaceURI,
    String localName,
    String qname,
    Attributes attrs)
    throws SAXException
  {
    super.startElement(namespaceURI, localName, qname, attrs);
    XMLNode clone = (XMLNode) getCurrentNode();
    if (clone == null)
      return;
    if (!rejecting)
    {
      if ((clone instanceof XMLElement) && callBuilderFilter(clone))
      {
        short retVal = builderFilter.startElement((XMLElement) clone);
        if (retVal == LSParserFilter.FILTER_REJECT)
        {
          // While rejecting, a factory that creates no nodes is installed, so the rejected
          // element's whole subtree is never built.
          rejecting = true;
          rejectedNode = clone;
          // rejectedNode marks where rejection ends: endElement restores the normal factory and
          // removes the element when it closes.
          rejectedFactory = docf;
          this.setNodeFactory(new LSNodeFactorySkip());
        }
        else if (retVal == LSParserFilter.FILTER_SKIP)
        {
          pushSkipNode(clone);
        }
      }
    }
  }

  public void endElement(String namespaceURI, String localName, String qname)
    throws SAXException
  {
    // call NodeFilter here, once the element is closed and the builder is back at its parent; the
    // end tag of a child left unbuilt inside a rejected element closes nothing.
    XMLNode clone = (XMLNode) getCurrentNode();
    boolean built = !chopIt;
    super.endElement(namespaceURI, localName, qname);
    if (clone != null && built)
    {
      // The parent's last child is linked only when the parent closes; link it now so the DOM
      // methods below see the whole child list, and carry on after what they leave.
      XMLNode parent = (XMLNode) getCurrentNode();
      if ((parent.flags & 3) == 1)
        parent.xdkSetLastChild(lastChild);
      if (rejecting)
      {
        if (clone == rejectedNode)
        {
          rejecting = false;
          rejectedNode = null;
          docf = rejectedFactory;
          parent.removeChild(clone);
        }
      }
      else  // not rejecting
      {
        // A skipped element has its children moved to its own parent before it is removed, so only
        // the element itself disappears.
        if (clone == topSkipNode())
        {
          // skipped element: move its children up to the parent
          clone.getChildNodes();
          while (clone.getFirstChild() != null)
            parent.appendChild(clone.getFirstChild());
          parent.removeChild(clone);
          popSkipNode();
        }
        else
        {
          if (callBuilderFilter(clone))
          {
            if ((builderFilter.acceptNode(clone) == LSParserFilter.FILTER_REJECT))
            {
              parent.removeChild(clone);
            }
          }
        }
      }
      if ((parent.flags & 3) == 1)
        lastChild = (XMLNode) parent.getLastChild();
    }
  }

  public void setBuilderFilter(LSParserFilter builderFilter)
  {
    this.builderFilter = builderFilter;
  }

  boolean callBuilderFilter(Node n)
  {
    if (builderFilter == null)
      return false; // does not accept all Nodes
    int whatToShow = builderFilter.getWhatToShow();
    // Maps node type n to bit n-1 of the filter's whatToShow mask, e.g. element type 1 to bit 0
    // and processing instruction type 7 to bit 6.
    if (((1 << (n.getNodeType() - 1)) & whatToShow) != 0)
      return true;
    else
      return false;
  }

  /**
   * Returns null for every node so nothing inside a rejected element is created.
   */
  public class LSNodeFactorySkip extends NodeFactory
  {
    public XMLElement createElement(String tagname)
    {
      return null;
    }

    public XMLElement createElementNS(
      String uri,
      String qname,
      String tagname)
    {
      return null;
    }

    public XMLDocument createDocument() 
    {
      return null;
    }

    public XMLText createTextNode(String value) 
    {
      return null;
    }

    public XMLCDATA createCDATASection(String value) 
    {
      return null;
    }

    public XMLComment createComment(String value) 
    {
      return null;
    }

    public XMLPI createProcessingInstruction(String target, String data)
    {
      return null;
    }

    public XMLAttr createAttribute(String name, String value)
    {
      return null;
    }

    public XMLAttr createAttribute(
      String uri,
      String qname,
      String localPart,
      String value)
    {
      return null;
    }
  
    public XMLDocumentFragment createDocumentFragment()
    {
      return null;
    }

    public XMLEntityReference createEntityReference(String name)
    {
      return null;
    }

  }

  Node topSkipNode()
  {
    return (currentSkip >= 0 )?skipNodes[currentSkip]:null;  
  }

  void popSkipNode()
  {
    // Clears the slot so the popped node is not kept referenced.
    if (currentSkip >= 0 )
      skipNodes[currentSkip--] = null;
  }

  void pushSkipNode(Node n)
  {
    // The stack doubles when full, e.g. 16 slots grow to 32, keeping the existing entries.
    if (currentSkip < (stackSize-1))
      skipNodes[++currentSkip] = n;
    else
    {
      // grow the stack
      Node[] oldNode = skipNodes;
      skipNodes = new Node[stackSize*2];
      System.arraycopy(oldNode, 0, skipNodes, 0, stackSize);
      stackSize = stackSize*2;
      skipNodes[++currentSkip] = n;
    }
  }

  private boolean rejecting = false;
  private Node rejectedNode = null;
  private XMLDocument rejectedFactory = null;
  private LSParserFilter builderFilter = null;
  private int stackSize = 16;
  private int currentSkip;
  private Node[] skipNodes = new Node[16];
}
