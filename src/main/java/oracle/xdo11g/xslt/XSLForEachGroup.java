/*
 * Implements xsl:for-each-group: the select sequence is split into groups by whichever one of
 * group-by, group-adjacent, group-starting-with or group-ending-with was given, and the body runs
 * once per group. processAction evaluates select, then process gathers the nodes into an array and
 * one of process01 to process04 builds groups on the context's grouping stack, with keys on its
 * grouping-key stack for the two key-based modes. processGroups can reorder the groups through the
 * xsl:sort child, then runs the children per group. processLazy is an alternative group-by path
 * for paged node lists, and processCache replays groups stored by an earlier run. The context
 * node, position, size and template index are saved and restored around all of this.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo11g.parser.v2.PagedNodeList;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xpath.XPathException;
import oracle.xdo11g.xpath.XPathItem;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * Holds one compiled expression per grouping attribute plus the first xsl:sort child. startContent
 * checks which attributes are present and finalizeXSLNode decides whether groups may be cached.
 */
class XSLForEachGroup extends XSLNode implements XSLConstants {

    /**
     * Constructs the node's implementation.
     *
     * @param xss the XSLStylesheet to add this node.
     * @throws XSLException
     */
    XSLForEachGroup(XSLStylesheet xss)
      throws XSLException {
        super(xss);
        elementType = 6;
    }


    /**
     * Processes the for-each-group node.
     *
     * @param  c     the XSLTContext to process this node with
     * @see XQException
     */
    public void processAction(XSLTContext c)
      throws XSLException, XQException {
        if (c.isInDebugMode())
            addJDWPDataBefore(c, this, "for-each-group", "",
                              (byte)-1);

        setContextBaseURL(c);
        setDefaultCollation(c);

        // The cache is keyed by the select expression object. A hit replays the stored groups and
        // returns early, so select is not evaluated again.
        if (cacheGroup) {
            GroupingCache cg =
                (GroupingCache)c.getCachedValue(select);
            if (cg != null) {
                processCache(cg, c);
                return;
            }
        }
        
        XMLNode savNode = c.getContextNode();
        // evaluate leaves the selected sequence on the context's expression stack. It is only
        // peeked here and is popped at the end of processAction.
        select.evaluate(c);
        OXMLSequence vNodes = c.peekExprValue();
        XPathSequence.removeWhiteSpace(vNodes);
        
        int savTmpl = c.getCurrentTmpl();
        c.setCurrentTmpl(-1);
        // setContextSize hands back the previous size, which is kept so it can be restored once
        // grouping finishes.
        int saveContextSize = c.setContextSize(XPathSequence.getLength(vNodes));
        int saveContextPosition = c.getContextPosition();        
        
        if (groupby != null) {
            // A lazy, paged grouping is used only for group-by over a lazily loaded node list when
            // caching is off, there is no sort child, the context node has flag 2048, a page
            // manager exists, and the stylesheet does not use the preceding axis. Every other case
            // gathers the nodes into an array.
            if (((XPathSequence)vNodes).lazyNode != null && 
                (!cacheGroup) && 
                sortnode == null &&
                savNode.isNodeFlag(2048) && 
                c.getPageManager() != null &&
                !xss.getPrecedingAxis())
                processLazy(GROUP_BY, vNodes, c, groupby);
            else
                process(GROUP_BY, vNodes, c, groupby);
        }
        else if (groupadjacent != null) 
            process(GROUP_ADJACENT, vNodes, c, groupadjacent);
        else if (groupstartingwith != null) 
            process(GROUP_STARTING_WITH, vNodes, c, groupstartingwith);
        else if (groupendingwith != null) 
            process(GROUP_ENDING_WITH, vNodes, c, groupendingwith);
        // The grouping paths overwrite the context node, position and size for every node and
        // group, so the caller's values are put back here.
        c.setContextSize(saveContextSize);        
        c.setContextPosition(saveContextPosition);
        c.setContextNode(savNode);
        c.setCurrentNode(savNode);
        c.setCurrentTmpl(savTmpl);
        c.popExprValue();

        if (c.isInDebugMode())
            addJDWPDataAfter(this, "for-each-group", "", (byte)-1, null);
    }


    /**
     * Appends a child node implementation to this node.
     *
     * @param  child the node to be added as a child.
     */
    public void appendChild(XSLNode child)
      throws XSLException {
        super.appendChild(child);
        // Every xsl:sort child is taken out of children by trimming the last entry, including the
        // first one. The first becomes sortnode and later ones become its secondary keys, so sorts
        // never run as ordinary body instructions. The name checks compare by reference.
        if (child.namespace == "http://www.w3.org/1999/XSL/Transform" &&
            child.localName == "sort") {
            if (sortnode == null)
                sortnode = (XSLSort)child;
            else
                sortnode.addSecondaryKey((XSLSort)child);
            // Remove secondary or additional sort elements from the children
            // list as we know they have already been processed.
            children.setSize(children.size() - 1);
        }
    }

    
    /**
     * Sets a named attribute for this node. If the attribute is already set,
     * this method overwrites its value else creates a new entry.
     *
     * @param  namespace the namespace of the attribute.
     * @param  localname the local name of the attribute.
     * @param  qName     the qualified name of the attribute.
     * @param  value     the attribute's value.
     */
    public void setAttribute(String namespace,
                             String localname,
                             String qName,
                             String value)
      throws XSLException, XQException {
        // group-by and group-adjacent compile as expressions evaluated per node.
        // group-starting-with and group-ending-with compile as patterns matched against each node.
        // Every attribute is also passed to the superclass.
        if (namespace == "" && qName == "select")
            select = XSLExprBase.createExpression(value, this, xss);
        if (namespace == "" && qName == "group-by")
            groupby = XSLExprBase.createExpression(value, this, xss);
        if (namespace == "" && qName == "group-adjacent")
            groupadjacent = XSLExprBase.createExpression(value, this, xss);
        if (namespace == "" && qName == "group-starting-with")
            groupstartingwith = XSLExprBase.createPattern(value, this, false, xss);
        if (namespace == "" && qName == "group-ending-with")
            groupendingwith = XSLExprBase.createPattern(value, this, false, xss);
        super.setAttribute(namespace, localname, qName, value);
    }


    /**
     * Notifies the parser that the content of the node is next to be set.
     */
    public void startContent()
      throws XSLException {
        if (select == null) // missing mandatory attribute select
            xss.err.error2(1009, 1,
                           "select", getQualifiedName());
        // exactly one grouping attribute must be present
        int counter = 0;
        if (groupby != null)
            ++counter;
        if (groupadjacent != null)
            ++counter;
        if (groupstartingwith != null)
            ++counter;
        if (groupendingwith != null)
            ++counter;
        // Zero grouping attributes or more than one both raise error 1056.
        if (counter != 1)
            xss.err.error0(1056, 1);
    }


    public void finalizeXSLNode()
      throws XSLException, XQException {
        // without a sort child the select expression gets a for-each hint
        if (sortnode != null)
            sortnode.finalizeXSLNode();
        else  
            select.setEvaluationHints("for-each",
                                      Boolean.TRUE);
        
        // Caching is on only when select's value can be cached, the grouping expression is
        // rel-independent, and any sort key is rel-independent too.
        cacheGroup = false;
        if (select.canCacheValue()) {
            // The chain picks the single grouping attribute that startContent required, so grb is
            // expected to be non-null.
            XSLExprBase grb = groupby;
            if (grb == null)
                grb = groupadjacent;
            if (grb == null)
                grb = groupstartingwith;
            if (grb == null)
                grb = groupendingwith;
            
            if (grb.isRelIndependent()) {
                if (sortnode == null)
                    cacheGroup = true;
                else if (sortnode.m_selectexpr.isRelIndependent())
                    cacheGroup = true;
            }
        }
      super.finalizeXSLNode();
    }


    private void process(int type, 
                         OXMLSequence vNodes, 
                         XSLTContext c, 
                         XSLExprBase expr)
    throws XSLException, XQException {
        // An empty selection returns before any group is built or processGroups runs. The context
        // size then stays at the zero set by processAction.
        int count = XPathSequence.getLength(vNodes);
        if (count == 0) 
            return;
        
        // The sequence is copied into an array so each grouping method can index the nodes
        // directly.
        XMLNode[] array = new XMLNode[count];
        int i = 0;
        while (vNodes.next()) 
            array[i++] = XPathSequence.nextNode(vNodes);
        
        switch (type) {
        case GROUP_BY:
            process01(array, count, c, expr);
            break;
        case GROUP_ADJACENT:
            process02(array, count, c, expr);
            break;
        case GROUP_STARTING_WITH:
            process03(array, count, c, expr);
            break;
        case GROUP_ENDING_WITH:
            process04(array, count, c, expr);
            break;
        }
    }

    /**
     * Evaluates the grouping expression with the node as context and current node, and pops the
     * result straight off the expression stack. It returns either one string or, for group-by, a
     * Vector of strings.
     */
    private Object getKey(XMLNode node, 
                          int count,
                          XSLTContext c,
                          XSLExprBase expr,
                          boolean isGroupBy)
    throws XSLException, XQException {
        c.setContextNode(node);
        c.setCurrentNode(node);
        // Positions are 1-based, so the first node, with count 0, is evaluated at position 1.
        c.setContextPosition(count+1);
        expr.evaluate(c);
        OXMLSequence v = c.popExprValue();
        // For group-by, a result with item occurrence 2 is split into one key per item, so one
        // node can join several groups. Every other result collapses to a single string value.
        if (isGroupBy && (v.getItemOccurrence() == 2)) {
            Vector keys = new Vector(RATE, RATE);                
            while (v.next()) 
                keys.add(XPathItem.getStringValue(v.getItem()));
            return keys;
        }
        else 
            return XPathSequence.getStringValue(v);
    }

    
    /**
     * Handles group-by. The keys Vector records each distinct key in the order it first appears,
     * and that order is the group order.
     */
    private void process01(XMLNode[] array, int size,
                           XSLTContext c,
                           XSLExprBase expr)
    throws XSLException, XQException {
        
        int count = 0;
        // The capacity and growth step scale with input size. With 12 nodes, cap is 12/5 = 2.
        // Fewer than 5 nodes gives 0, which is raised to 1 because a zero step would make the
        // Vector double instead.
        int cap = array.length/RATE;
        if (cap == 0)
            cap = 1;                     
        Vector keys = new Vector(cap, cap);
        
        for (int i = 0; i < size; i++) {
            Object key = getKey(array[i], count, c, expr, true);
            String v = null;
            Vector vv = null;
            if (key instanceof String)
                push4Grouping(keys, c, (String)key, array, i);
            else {
                Vector temp = (Vector)key;
                for (int j = 0; j < temp.size(); j++) 
                    push4Grouping(keys, c, (String)temp.get(j), array, i);
            }
            // count is passed to getKey so each node sees its own position within the selected
            // sequence.
            count++;
        }
        processGroups(keys.size(), c, true);
    }


    /**
     * A new key pushes a new grouping sequence and pushes the key. A known key adds the node to
     * that key's existing sequence.
     */
    private void push4Grouping(Vector keys, XSLTContext c, String v, 
                               XMLNode[] array, int index) 
        throws XPathException, XQException {
        int ind = keys.indexOf(v);
        if (ind == -1) {
            keys.add(v);  
            OXMLSequence seq = c.pushExprValue4Grouping();
            XPathSequence.addNode(seq, array[index]);
            c.pushCurrentGroupingKey(v);
        }
        else {
            // Groups are pushed in key order, so the group for keys index ind lies
            // keys.size()-ind-1 below the top. With keys [a,b,c], key a is at depth 2.
            OXMLSequence seq = c.peekExprValue4Grouping(keys.size()-ind-1);
            XPathSequence.addNode(seq, array[index]);
        }
    }
    

    /**
     * Handles group-adjacent. A new group starts at the first node and whenever a key differs from
     * the previous node's key. Keys a,a,b,a give three groups, [n1,n2], [n3] and [n4], and the key
     * a is pushed twice.
     */
    private void process02(XMLNode[] array, int size,
                           XSLTContext c,
                           XSLExprBase expr)
    throws XSLException, XQException {
        
        String key = null;
        int count = 0;
        int groupcount = 0;
        for (int i = 0; i < size; i++) {
            String temp = (String)getKey(array[i], count, c, expr, false);
            if ((key != null) && (temp.equals(key))) {
                OXMLSequence seq = c.peekExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
            } 
            else {
                ++groupcount;
                OXMLSequence seq = c.pushExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
                key = temp;
                c.pushCurrentGroupingKey(key);
            }
            count++;
        }
        processGroups(groupcount, c, true);
    }

    
    /**
     * Handles group-ending-with. A new group starts at the first node and at the node after a
     * match. If only n2 of four nodes matches, the groups are [n1,n2] and [n3,n4].
     */
    private void process04(XMLNode[] array, int size,
                           XSLTContext c,
                           XSLExprBase expr)
    throws XSLException, XQException {
        int count = 0;
        boolean isPreviousPositive = false;
        for (int i = 0; i < size; i++) {
            boolean isPositive = 
                (expr.matchPattern(array[i], 0.0f, c)!= null);
            // The else branch is only reached when isPreviousPositive is false, so it only ever
            // needs to set the flag to true.
            if ((count == 0) || isPreviousPositive){
                ++count;
                OXMLSequence seq = c.pushExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
                if (isPositive)
                    isPreviousPositive = true;                    
                else
                    isPreviousPositive = false;
            }
            else {
                if (isPositive)
                    isPreviousPositive = true;                
                OXMLSequence seq = c.peekExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
            }
        }
        processGroups(count, c, false);
    }

    
    /**
     * Handles group-starting-with. A new group starts at the first node, even when it does not
     * match, and at every matching node. If n1 and n3 of four nodes match, the groups are [n1,n2]
     * and [n3,n4].
     */
    private void process03(XMLNode[] array, int size,
                           XSLTContext c,
                           XSLExprBase expr)
    throws XSLException, XQException {
        int count = 0;
        for (int i = 0; i < size; i++) { 
            boolean isPositive = 
                (expr.matchPattern(array[i], 0.0f, c)!= null);
            if ((count == 0) || isPositive){
                ++count;
                OXMLSequence seq = c.pushExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
            }
            else {
                OXMLSequence seq = c.peekExprValue4Grouping();
                XPathSequence.addNode(seq, array[i]);
            }
        }
        processGroups(count, c, false);
    }


    
    /**
     * count groups lie on the grouping stack with the last group on top. sort is true for group-by
     * and group-adjacent, meaning count keys lie on the key stack in the same order. Both stacks
     * are reordered so the first group is on top, then the body runs once per group and each group
     * is popped.
     */
    private void processGroups(int count, XSLTContext c, boolean sort)
        throws XSLException, XQException {
        
        c.setContextSize(count);
        if (sortnode != null) {
            // The sort step sorts a pushed sequence of each group's leading node, with the groups
            // registered as sorting-group data, and reads the new group order back from the sorted
            // leaders.
            OXMLSequence newvNodes = c.pushExprValue();
            
            // leading as the 1st node in order
            XMLNode[] leadings = new XMLNode[count];
            XPathSequence[] groups = new XPathSequence[count];
            String[] groupKeys = new String[count];
            c.setSortingGroup(true, count);
            for (int j = 0; j < count; j++) {
                // Popping runs from the top, so index j here is the (count-j)th group. A clone is
                // kept because reading the leading node advances v.
                OXMLSequence v = c.popExprValue4Grouping();
                groups[j] = (XPathSequence)v.clone();
                v.next();
                leadings[j] = XPathSequence.nextNode(v);
                if (debug) {
                    try {    
                        System.out.println("unsortedleadings " + j);
                        leadings[j].print(System.out);
                    } catch (IOException ex) {
                    }
                }
                // The key is read at depth j, which matches group j as popped.
                if (sort)
                    groupKeys[j] = c.peekCurrentGroupingKey(j);
                XPathSequence.addNode(newvNodes, leadings[j]);
            }
            
            for (int j = 0; j < count; j++) {
                OXMLSequence seq = c.addSortingGroupData(j);
                OXMLSequence temp = (XPathSequence)groups[j].clone();
                while (temp.next()) 
                    XPathSequence.addNode(seq, XPathSequence.nextNode(temp));
            }
            
            if (debug) {
                for(int j = count-1; j >= 0; j--) {
                    OXMLSequence temp = c.pushExprValue4Grouping();
                    OXMLSequence v = (XPathSequence)groups[j].clone();
                    while (v.next()) 
                        XPathSequence.addNode(temp,
                                              XPathSequence.nextNode(v));
                }
            }
            
            if (debug)
                c.printExprValue4Grouping();
            // sortNodes reorders the sequence of leading nodes on top of the expression stack,
            // which is then read back and popped.
            sortnode.sortNodes(c);

            // find out the sorted order for each group
            XMLNode[] sortedleadings = new XMLNode[count];
            OXMLSequence temp = c.peekExprValue();
            for (int j = 0; j < count; j++) {
                temp.next();
                sortedleadings[j] = XPathSequence.nextNode(temp);
                if (debug) {
                    try {    
                        System.out.println("sortedleadings " + j);
                        sortedleadings[j].print(System.out);
                    } catch (IOException ex) {
                    }
                }
            }
            c.popExprValue();
            
            // get the sorted order
            int[] order = new int[count];
            // Leaders are matched by node identity. order[j] is the index in leadings of the group
            // that sorts into place j.
            for (int j = 0; j < count; j++) {
                for (int k = 0; k < count; k++) {
                    if (debug) {
                        try {    
                            leadings[k].print(System.out);
                        } catch (IOException ex) {
                        }
                        try {    
                            sortedleadings[j].print(System.out);
                        } catch (IOException ex) {
                        }
                    }
                    if (sortedleadings[j] == leadings[k]) {
                        order[j] = k;
                        break;
                    }
                }
            }

            // Pushing in sorted order leaves the first sorted group at the bottom, the same layout
            // the grouping methods produce. The keys are cleared and pushed again to match.
            for (int j = 0; j < count; j++) {
                OXMLSequence seq = c.pushExprValue4Grouping();
                while (groups[order[j]].next()) 
                    XPathSequence.addNode(seq, XPathSequence.nextNode(groups[order[j]]));
            }

            if (sort) {
                c.clearCurrentGroupingKey(count);
                for (int j = 0; j < count; j++) 
                    c.pushCurrentGroupingKey(groupKeys[order[j]]);
            }
            c.setSortingGroup(false, count);
        }
        
        // The top-first pop followed by a push in array order reverses both stacks. For a stack
        // [G1,G2,G3] from bottom to top, the arrays hold [G3,G2,G1] and the stack becomes
        // [G3,G2,G1] with G1 on top.
        XPathSequence[] groups = new XPathSequence[count];
        String[] groupKeys = new String[count];
        for (int j = 0; j < count; j++) {
            groups[j] = (XPathSequence)
                c.popExprValue4Grouping().clone();
            if (sort)
                groupKeys[j] = c.popCurrentGroupingKey();
        }
        
        for (int j = 0; j < count; j++) {
            c.pushExprValue4Grouping(groups[j]);
            if (sort)
                c.pushCurrentGroupingKey(groupKeys[j]);
        }
        
        // One cache slot per group. It is filled during the run below and stored under select only
        // after every group is processed.
        GroupingCache cg = null;
        if (cacheGroup)
            cg = new GroupingCache(count);        
        
        for (int j = 0; j < count; j++) {
            OXMLSequence seq = c.peekExprValue4Grouping();
            // Only non-empty groups are cached, run and popped.
            if (XPathSequence.getLength(seq) != 0) {
                if (cacheGroup) {
                    cg.addGroup(j, XPathSequence.getNodeArray(seq));
                    if (sort)
                        cg.addKey(j, c.peekCurrentGroupingKey());
                }
                // The group's first node becomes the context node, and its place in group order
                // becomes the context position.
                XMLNode node = ((XPathSequence)seq).getFirstItem().getNode();
                
                c.setContextNode(node);
                c.setCurrentNode(node);
                c.setContextPosition(j+1);
                processChildren(c);
                c.popExprValue4Grouping();
                if (sort)
                    c.popCurrentGroupingKey();
            }
        }
        if (cacheGroup)
            c.cacheValue(select, cg);
    }
    
    
    /**
     * The cached groups are replayed in stored order, with the same keys and positions as the
     * first run. The context size is set to the group count, as in the first run, and the
     * caller's size is restored afterwards.
     */
    private void processCache(GroupingCache cg, XSLTContext c)
        throws XSLException {

        // The same context fields that processAction saves are saved here, because this path
        // returns before processAction's own restore.
        int savTmpl = c.getCurrentTmpl();        
        c.setCurrentTmpl(-1);
        int saveContextSize = c.getContextSize();
        int saveContextPosition = c.getContextPosition();
        XMLNode savNode = c.getContextNode();
        
        int count = cg.getSize();
        c.setContextSize(count);
        boolean hasKey = cg.hasKey();
        // Each group is rebuilt as a fresh grouping sequence from the stored node array. ns[0]
        // serves as the context node, as in the first run.
        for (int i = 0; i < count; i++) {
            XMLNode[] ns = cg.getGroup(i);
            int size = ns.length;
            OXMLSequence seq = c.pushExprValue4Grouping();
            for (int j = 0; j < size; j++)
                XPathSequence.addNode(seq, ns[j]);
            if (hasKey)
                c.pushCurrentGroupingKey(cg.getKey(i));

            c.setContextNode(ns[0]);
            c.setCurrentNode(ns[0]);
            c.setContextPosition(i+1);
            processChildren(c);
            c.popExprValue4Grouping();
            if (hasKey)
                c.popCurrentGroupingKey();
        }
        c.setContextSize(saveContextSize);        
        c.setContextPosition(saveContextPosition);
        c.setContextNode(savNode);
        c.setCurrentNode(savNode);
        c.setCurrentTmpl(savTmpl); 
    }
    
    //  for lazy-node-list dom tree
    private void processLazy(int type, 
                             OXMLSequence vNodes, 
                             XSLTContext c, 
                             XSLExprBase expr)
        throws XSLException {

        // keys, leadings and groups are parallel Vectors indexed by first appearance of a key.
        // groups holds a PagedNodeList per key instead of an in-memory sequence.
        Vector keys = new Vector();
        Vector groups = new Vector();
        Vector leadings = new Vector();
        int count = 0;
        int size = 0;
        XMLDocument doc = null;
        while (vNodes.next()) {
            XMLNode node = XPathSequence.nextNode(vNodes);
            // The owner document is taken from the first node. It supplies the infoset reader for
            // every list built below.
            if (doc == null)
                doc = (XMLDocument) node.getOwnerDocument();
            
            Object key = getKey(node, count, c, expr, true);
            String v = null;
            Vector vv = null;
            if (key instanceof String) {
                v = (String)key;
                int ind = keys.indexOf(v);
                PagedNodeList list;
                if (ind == -1) {
                    keys.add(v);  
                    leadings.add(node);
                    // Each list is tied to the page manager, the document's infoset reader and the
                    // parent element of the group's leading node.
                    list = new PagedNodeList(c.getPageManager(),
                                             doc.getInfosetReader(),
                                             (XMLElement)node.getParentNode());
                    groups.addElement(list);
                    size++;
                }
                else 
                    list = (PagedNodeList)groups.elementAt(ind);
                list.addNode(node);
            }
            else {
                vv = (Vector)key;
                for (int j = 0; j < vv.size(); j++) { 
                    v = (String)vv.get(j);
                    int ind = keys.indexOf(v);
                    PagedNodeList list;
                    if (ind == -1) {
                        keys.add(v);  
                        leadings.add(node);
                        list = new PagedNodeList(c.getPageManager(),
                                                 doc.getInfosetReader(),
                                                 (XMLElement)node.getParentNode());
                        groups.addElement(list);
                        size++;
                    }
                    else 
                        list = (PagedNodeList)groups.elementAt(ind);
                    list.addNode(node);
                }
            }
            count++;
        }

        // size equals the number of distinct keys, so it is the group count and the context size
        // for the body.
        c.setContextSize(size);
        for (int i = 0; i < size; i++) {
            XMLNode node = (XMLNode)leadings.elementAt(i);
            XPathSequence gr = (XPathSequence)c.pushExprValue4Grouping();
            PagedNodeList list = (PagedNodeList)groups.elementAt(i);
            // Each list's last page is flushed and the list restarted before it backs the grouping
            // sequence. The key and the sequence are popped after the body runs.
            list.flushPage();
            list.start();
            gr.setPagedNodeList(list);
            c.pushCurrentGroupingKey((String)keys.elementAt(i));
            c.setContextNode(node);
            c.setCurrentNode(node);
            c.setContextPosition(i+1);
            processChildren(c);
            c.popExprValue4Grouping();
            c.popCurrentGroupingKey();
        }
    }

    /**
     * When true, the sort path prints leading nodes and the grouping stack to standard output.
     */
    private boolean debug = false;
    private XSLSort sortnode;
    private XSLExprBase select;
    private XSLExprBase groupby;
    private XSLExprBase groupadjacent;
    private XSLExprBase groupstartingwith;
    private XSLExprBase groupendingwith;
    /**
     * Set only by finalizeXSLNode. processGroups uses it to store groups and processAction uses it
     * to look them up.
     */
    private boolean cacheGroup = false;

    /**
     * Holds one node array and an optional key per group index, built by processGroups and
     * replayed by processCache.
     */
    static class GroupingCache {
        
        GroupingCache(int size) {
            this.size = size;
            groups = new XMLNode[this.size][];
            keys = new String[this.size];
        }

        int getSize() {
            return size;
        }
        
        boolean hasKey() {
            return withKey;
        }

        XMLNode[] getGroup(int i) {
            return groups[i];
        }

        String getKey(int i) {
            return keys[i];
        }
        
        void addGroup(int i, XMLNode[] group) {
            groups[i] = group;
        }

        void addKey(int i, String k) {
            // Keys are reported as present once any addKey call is made, which happens only for
            // the key-based grouping modes.
            withKey = true;
            keys[i] = k;
        }
        
        private int size;
        private boolean withKey = false;
        private XMLNode[][] groups;
        private String[] keys;
    }


    /**
     * Sets the initial capacity and growth step for the key Vectors in getKey, and is the divisor
     * for process01's Vector capacity.
     */
    private static final int RATE = 5;
    
    /**
     * Distinct flags passed as the type argument to process and processLazy and switched on in
     * process.
     */
    private static final byte
        GROUP_BY                =                0x01,
        GROUP_ADJACENT          =                0x02,
        GROUP_STARTING_WITH     =                0x04,
        GROUP_ENDING_WITH       =                0x08;
    
}
