/*
 * Holds one shared instance of each axis implementation, indexed by the axis constants, along with
 * helpers those axes use. Each axis's getNodeList reads context nodes from the top of the
 * XSLTContext value stack and pushes work sequences. It then replaces the input with its result
 * before popping them. getDescNodeList runs a step's own axis over every node in each context
 * node's subtree by placing one node at a time on the stack. The forward flag on each instance is
 * set once at class init and passed to merges so that results keep the axis's direction.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLConstants;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

public class XPathAxis implements XSLConstants {
    /**
     * Filled in the static block with one instance per index from ANCESTOR to NAMESPACE;
     * getInstance hands out these shared objects.
     */
    static XPathAxis[] axes = null;
    static {
        if(axes==null) {
            axes = new XPathAxis[XPathAxis.NUM_AXES];

            axes[XPathAxis.ANCESTOR]= new XPathAncestorAxis();
            axes[XPathAxis.ANCESTOR_SELF]=new XPathAncestorOrSelfAxis();
            axes[XPathAxis.ATTRIBUTE]=new XPathAttributeAxis();
            axes[XPathAxis.CHILD]=new XPathChildAxis();
            axes[XPathAxis.DESCENDANT]=new XPathDescendantAxis();
            axes[XPathAxis.DESC_SELF]=new XPathDescOrSelfAxis();
            axes[XPathAxis.FOLLOWING]=new XPathFollowingAxis();
            axes[XPathAxis.FOLLOWING_SIBLING]=new XPathFollowingSiblingAxis();
            axes[XPathAxis.PARENT]=new XPathParentAxis();
            axes[XPathAxis.PRECEDING]=new XPathPrecedingAxis();
            axes[XPathAxis.PRECEDING_SIBLING]=new XPathPrecedingSiblingAxis();
            axes[XPathAxis.SELF]=new XPathSelfAxis();
            axes[XPathAxis.NAMESPACE]=new XPathNamespaceAxis();

            // Stamps each instance with its own index, so getAxisType on axes[PARENT] returns 8.
            for(int i=0; i<XPathAxis.NUM_AXES; i++)
        {
                axes[i].axisType = i;
        switch(i) {
          // The four reverse axes fall through to the ANCESTOR case, which sets forward to false;
          // every other index gets true.
          case XPathAxis.PRECEDING:
          case XPathAxis.ANCESTOR_SELF:
          case XPathAxis.PRECEDING_SIBLING:
                case XPathAxis.ANCESTOR: axes[i].forward = false;break;
          default:    axes[i].forward = true;
        }
      }
    }
    }
  
    final int getAxisType() { return axisType; }
    final boolean isForward() { return forward; }
    
    static XPathAxis getInstance(int axis) {
        // Returns null for any index outside 0 to 12, for example -1 or NUM_AXES itself.
        if(axis>=0 && axis<NUM_AXES)
            return axes[axis];
        return null;
    }

    /**
     * helper routine to retrieve the node preceding the node passed in:
     * the deepest last descendant of its previous sibling, or else its parent.
     *
     * @param node - the node whose preceding node is looked up.
     * @return the preceding node.
     * @exception XSLException
     **/
    public static XMLNode getProceedingNode(XMLNode node)throws XSLException {
        XMLNode  sib = null;
        // With a previous sibling, descends through last children down to a leaf. For example, for
        // siblings A then B, where A's last child C has no children, the result for B is C.
        // Without a previous sibling it returns the parent.
        if(node.getPreviousSibling()!=null) {
          sib = (XMLNode)node.getPreviousSibling();
          while(sib.hasChildNodes())
            sib = (XMLNode)sib.getLastChild();
        } else {
          sib = (XMLNode)node.getParentNode();
        }
        return sib;
    }

    static OXMLSequence getAncestor(OXMLSequence contextNodes, OXMLSequence result, XSLTContext ctx) throws XSLException, XQException {
        // Collects every ancestor of each context node into result with no node test or predicate.
        // It reuses one pushed scratch sequence that is cleared for each node, and returns the
        // same result object it was given.
        OXMLSequence   revlist = ctx.pushExprValue();

        while(contextNodes.next()) {
            XMLNode n = XPathSequence.nextNode(contextNodes);
            revlist.reset();
            if(n instanceof XMLAttr) {
                n = (XMLNode)((XMLAttr)n).getOwnerElement();
            } else {
                n = (XMLNode)n.getParentNode();
            }
            
            while(n!=null) {
                XPathSequence.addNode(revlist, n);
                n = (XMLNode)n.getParentNode();
            }
      
            XPathSequence.mergeOrderedList(result, revlist, false);
        }

        ctx.popExprValue();
        return result;
    }

    static OXMLSequence getAncestor(XMLNode node, OXMLSequence result) throws XSLException, XQException {
        // Single-node form that appends ancestors straight into result, nearest first, without the
        // merge step.
        if(node instanceof XMLAttr) {
            node = (XMLNode)((XMLAttr)node).getOwnerElement();
        } else {
            node = (XMLNode)node.getParentNode();
        }
        
        while(node!=null) {
            XPathSequence.addNode(result, node);
            node = (XMLNode)node.getParentNode();
        }
        return result;
    }

    static void getDescNodeList(XPathStep step, XSLTContext ctx) throws XSLException, XQException {
        // Feeds every node of each context node's subtree, starting with the node itself, through
        // the step's own axis, then merges the per-node results in that axis's direction.
        OXMLSequence contextNodes =  ctx.peekExprValue();
        XPathAxis subAxis = step.axisClass;
        boolean forward = subAxis.isForward();

        XMLNode node, root, next;
        // Three scratch sequences are pushed with concatList last, so it is on top of the stack
        // when subAxis.getNodeList peeks at it; that axis swaps the single node in concatList for
        // its result.
        OXMLSequence levelNodes = ctx.pushExprValue();
        OXMLSequence returnNodes = ctx.pushExprValue();
        OXMLSequence concatList = ctx.pushExprValue();

        // for each node in the input node-set, construct a new iterator of matching nodes
        while(contextNodes.next()) {
            node = XPathSequence.nextNode(contextNodes);
            next = node;
            root = node;
            // A node without children adds only its own sub-axis result (the subtree walk is
            // skipped), and the remaining context nodes are still processed.
            if(  !(root instanceof XMLElement) || !root.hasChildNodes() ) {
                next = null;
            }

            levelNodes.reset();
            concatList.reset();
            XPathSequence.addNode(concatList, node);
            subAxis.getNodeList(step, ctx);
            XPathSequence.mergeOrderedList(levelNodes, concatList, forward);
            
            // walk the subtree of root in document order
            while(next!=null) {
                // Moves in pre-order: to the first child, else the next sibling, else the next
                // sibling of the nearest ancestor below root. Climbing stops at root, so when no
                // such sibling exists next stays null and the walk ends without leaving the
                // subtree.
                next = (XMLNode)node.getFirstChild();
                if(next == null)
                    next = (XMLNode)node.getNextSibling();
                if(next == null) {
                    for(node = (XMLNode)node.getParentNode(); !node.isSameNode(root); node = (XMLNode)node.getParentNode()) {
                        next = (XMLNode)node.getNextSibling();
                        if(next != null) break;
                    }
                }

                if(next != null) {
                    concatList.reset();
                    XPathSequence.addNode(concatList, next);
                    subAxis.getNodeList(step, ctx);
                    XPathSequence.mergeOrderedList(levelNodes, concatList, forward);
                    node = next;
                }
            }
            // Each context node's subtree results are merged into the overall result in the
            // sub-axis direction.
            XPathSequence.mergeOrderedList(returnNodes, levelNodes, forward);
        }

        contextNodes.reset();
        XPathSequence.concatSequence(contextNodes, returnNodes);
        // Pops all three scratch sequences, leaving the result in the input's stack slot.
        ctx.popExprValue(3);
    }
    
    /**
     * Overridden by each axis: replaces the nodes on top of the context's
     * value stack with the nodes the step selects along this axis.
     **/
    void getNodeList( XPathStep step, XSLTContext ctx ) 
        throws XSLException, XQException
    {
    }
  
    /**
     * Index of this instance in axes, set during class init.
     */
    int axisType = 0;
    boolean forward = true;          // default is true; it gets updated at class init 
    
    static final int ANCESTOR = 0;
    static final int ANCESTOR_SELF = 1;
    static final int ATTRIBUTE = 2;
    static final int CHILD = 3;
    static final int DESCENDANT = 4;
    static final int DESC_SELF = 5;
    static final int FOLLOWING =6;
    static final int FOLLOWING_SIBLING=7;
    static final int PARENT=8;
    static final int PRECEDING=9;
    static final int PRECEDING_SIBLING=10;
    static final int SELF=11;
    static final int NAMESPACE=12;
    
    /**
     * Equals one more than the highest axis constant; it sizes the table and bounds getInstance.
     */
    static final int NUM_AXES=13;
 }
