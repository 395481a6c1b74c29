package oracle.xdo11g.xpath;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

/**
 * Implements straight streaming evaluation independently, and without sharing
 * any code with the XPathSequence class.
 * Sequences are chained together to form composite cursors, one for each
 * location step.
 */
class StreamingSequence
{
    XMLNode           curNode;
    StreamingSequence ctxSeq;
    boolean           descAxis;
    XPathStep         step;
    XSLTContext       context;
    int               count;

    StreamingSequence( XPathStep step, XSLTContext ctx,
                       StreamingSequence ctxSeq, XMLNode node )
    {
        curNode = null;
        this.ctxSeq = null;
        count = 0;
        this.descAxis = false;
        this.step = null;
        if( step != null )
        {
            this.step = step;
            if( this.step.prevSeparator == 6 )
                this.descAxis = true;
        }
        this.context = ctx;
        this.ctxSeq = ctxSeq;
        if( node != null )
            curNode = node;
    }

    /**
     * This returns true with getNode() set to the next match. The root seed, which has no ctxSeq,
     * succeeds exactly once.
     */
    boolean next()
        throws XSLException
    {
        boolean         pass;
        XMLNode         toAddNode;
        XMLNode         stackNode;
        XMLNode         currentNode = null;
        if( ctxSeq == null )
        {
            if( count > 0 )
                return false;
            count++;
            return true;
        }

        // A null curNode means no traversal is in progress, so a new context node is pulled from
        // the parent first.
        if( curNode == null ) // fetch next root or node from context seq
            ctxSeq.next();

        XMLNode typedNode = ctxSeq.getNode();

        while( typedNode != null )
        {
            // there is a next context node (or just a root)
            // so straight traversal can begin.
            if( descAxis )
            {
                // Descendant axis: this is a depth-first walk of the subtree below typedNode. The
                // walk climbs through siblings and parents but never past typedNode, so it stays
                // inside that subtree. The walk resumes from the last node it returned.
                if( curNode == null )
                    curNode = typedNode;
                stackNode = curNode;
                do
                {
                    // try to descend:
                    curNode = (XMLNode) stackNode.getFirstChild();
                    while( curNode == null && // ascend tree:
                        stackNode != typedNode
                        // don't consider previous returned or root as siblings
                      )
                    {
                        curNode = (XMLNode) stackNode.getNextSibling();
                        if( curNode == null ) // no sibling, go up a level:
                            stackNode = (XMLNode) stackNode.getParentNode();
                    }
                    if( curNode != null ) // there's something more to see
                    {
                        // need to match some test:
                        pass = (step.anyNode
                                || curNode.checkTypeNSName(
                                                step.nodeType,
                                                step.nameSpace,
                                                step.name ) )
                            && // apply predicates:
                            (step.predicates == null
                             || step.predicates.filterNode( curNode, context )
                             );
                        if( pass ) // don't need more nodes from typedNode
                            return true;
                        // A node that fails the test is still descended into, because its own
                        // descendants may match.
                        stackNode = curNode;
                        continue;
                    }
                }
                while( curNode != null );
            }
            else // simple descend single child (apply filter relative to CTX)
            {
                // current node indicates previously selected node
                if( curNode == null )
                    toAddNode = (XMLNode) typedNode.getFirstChild();
                else
                    toAddNode = (XMLNode) curNode.getNextSibling();
                curNode = toAddNode;
                while( curNode != null )
                {
                    pass = (step.anyNode
                            || curNode.checkTypeNSName( step.nodeType,
                                                        step.nameSpace,
                                                        step.name ) )
                        && // apply predicates:
                        (step.predicates == null
                         || step.predicates.filterNode(curNode, context) );
                    if( pass ) // add this one and don't need more nodes
                    {
                        return true;
                    }
                    // else check next node
                    currentNode = (XMLNode) curNode.getNextSibling();
                    curNode = currentNode;
                }
            }
            // cannot expand this node anymore, get another from context
            if( ctxSeq.next() == true )
                typedNode = ctxSeq.getNode();
            else
                typedNode = null;
        }
        return false;
    }

    XMLNode getNode()
    {
        return curNode;
    }
}
