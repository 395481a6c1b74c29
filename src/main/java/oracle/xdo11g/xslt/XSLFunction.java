package oracle.xdo11g.xslt;

import java.util.LinkedList;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/**
 * Node for an xsl:function declaration; its xsl:param children are kept apart from the body so
 * that only the body runs when the function is called.
 */
public class XSLFunction extends XSLNode implements XSLConstants
{
  XSLFunction (XSLStylesheet xss)
    throws XSLException
  {
    super (xss);
    elementType = 6;
  }

  /**
   * Runs one call: expects the argument values already on the expression stack in declaration
   * order, and leaves exactly one result sequence on that stack in their place.
   */
  public void processAction (XSLTContext  context)
    throws XSLException, XQException
  {
    if (context.isInDebugMode())
    {
      addJDWPDataBefore(context, this, "xsl:function", "function call",
                        (byte)40);
      // Done before the pops below, because it peeks the argument values off the expression stack.
      addParamValuesNums(context);
    }

    setContextBaseURL(context);
    setDefaultCollation(context);

    XPathSequence [] params = new XPathSequence[this.nParams];

    // At the time of calling this function, the parameters have been evaluated
    // and are on the stack.  Here we pop them off the stack and then push them
    // back on the variable stack so that during the function evaluation, all
    // the parameters may be referred to as regular variables.  The parameters
    // are popped off in the reverse order of their being pushed.
    for (int i=this.nParams-1; i>=0; i--)
    {
      // The last argument is on top, so popping from nParams-1 down to 0 puts params[0] back at
      // the first declared parameter.
      params[i] = (XPathSequence)(context.popExprValue().clone());
    }
    for (int i=0; i<this.nParams; i++)
    {
      // Pushed in declaration order so that the params finalized in declaration order resolve to
      // the matching argument.
      context.pushVariable(params[i]);
    }

    // Push one more item on the stack for the result of this function call.
    OXMLSequence result = context.pushExprValue();

    // The body is run into a temporary result tree and appended to this sequence as a single node
    // item.
    this.getValue(context, result);
    if (context.isInDebugMode())
    {
      addJDWPDataAfter(this, (byte)41, null);
    }
  }

  /**
   * Runs after the base class has already appended the child to children.
   */
  public void appendChild (XSLNode child)
    throws XSLException
  {
    super.appendChild(child);

    // xsl:param is allowed as a child element in an xsl:function declaration.
    if (child instanceof XSLVariable &&
        child.namespace == "http://www.w3.org/1999/XSL/Transform" &&
        child.localName == "param")
    {
      if (paramList == null)
        paramList = new FastVector(4);
      paramList.addElement(child);
      nParams ++;
      // Drops the param just appended by super.appendChild, so processChildren never executes it
      // as body content.
      children.setSize(children.size()-1);
    }
  }

  //
  // Attributes of this XSLF node.
  //
  public void setAttribute (String namespace, String prefix,
                            String name, String value)
    throws XSLException, XQException
  {
    // The == comparisons rely on attribute names and namespaces arriving as interned strings;
    // equal but non-interned strings would not match.
    if (namespace == "" && name == "name")
    {
      funcstruc.funcqname = resolveQname (value);
    }
    else if (namespace == "" && name == "override")
    {
      // Any value other than exactly "no" turns override on, and override is also true when the
      // attribute is absent.
      override = !value.equals("no");
    }

    // Every attribute is still passed to the base class, including name and override.
    super.setAttribute(namespace, prefix, name, value);
  }

  public void startContent()
    throws XSLException
  {
    // A missing name attribute is reported here, once all attributes have been set.
    if (this.funcstruc.funcqname == null)
    {
      xss.err.error2(1009, 1,
                     "name", this.getQualifiedName());
    }
  }

  // Aside from the usual clean-up work, this endContent() method records the
  // arity and node of this XSLF node and adds it to its stylesheet.
  void endContent()
    throws XSLException, XQException
  {
    super.endContent();

    // The arity counts only xsl:param children, so two functions with one name but a different
    // param count are kept as separate entries.
    funcstruc.arity = this.nParams;
    funcstruc.node = this;

    // Finally, add this XSLF node to the stylesheet's user-defined function pool.
    xss.addUserDefinedFunctionToPool(funcstruc);
  }

  // This method is called when the stylesheet is being processed.  Here we can
  // be sure that all modules to be imported and included have been imported
  // and included, and no more modules will come.  Here we finalize the param
  // child nodes.
  public void finalizeXSLNode()
    throws XSLException, XQException
  {
    // Params are finalized in declaration order, the same order in which processAction pushes
    // their values.
    for (int i=0; i<nParams; i++)
    {
      XSLNode child = (XSLNode)(paramList.elementAt(i));
      child.finalizeXSLNode();
    }

    super.finalizeXSLNode();
  }

  public boolean getOverride ()
  {
    return override;
  }

  private void getValue(XSLTContext  context,
                         OXMLSequence sequence)
    throws XSLException, XQException
  {
    // Builder and handler come from the context pool and must be freed below. If processChildren
    // throws, neither they nor the original event handler are restored.
    XSLDocumentBuilder xdb = context.allocXSLDocumentBuilder();
    XSLEventHandler xeh = context.allocXSLEventHandler();

    xeh.reset(xdb, xdb, context);
    xdb.setVariableContext(true);

    // Output of the body is redirected into the builder and not the caller's output; the original
    // handler is put back below.
    XSLEventHandler origHandler = context.getEventHandler();
    context.setEventHandler(xeh);
    this.processChildren(context);
    // Pending events must be flushed before the fragment is read, or its content could be
    // incomplete.
    xeh.flushEvents();
    OXMLItem item = context.allocItem();

    item.setNode(xdb.getResultFragment());
    sequence.appendItem(item);

    // Set back the event handler and then do the cleanup.
    context.setEventHandler(origHandler);
    xdb.setVariableContext(false);
    context.freeXSLDocumentBuilder(xdb);
    context.freeXSLEventHandler(xeh);
  }

  /**
   * Records the call for the debugger: replaces the newest frame's param count with nParams+1 and
   * appends copies of the arguments.
   */
  private void addParamValuesNums (XSLTContext context)
  {
    // Add the number of args to the last frame's param list.
    LinkedList paramsList = context.xsl.getFrameParams();
    paramsList.set(paramsList.size()-1, new Integer(this.nParams+1));

    // Now add the arg values to the last frame's values list.
    LinkedList values = (LinkedList)context.xsl.getFrameValues().
      get(context.xsl.getFrames().size()-1);
    for (int i=0; i<this.nParams; i++)
    {
      // Reads without popping, so the argument values stay on the stack for processAction.
      OXMLSequence result = context.peekExprValue(i);

      values.add((XPathSequence)(result.clone()));
    }
  }

  private boolean override = true;

  // Data structure for storing the non-Node part of information.
  XSLFunctionDS funcstruc = new XSLFunctionDS();

  private FastVector paramList;
  private int nParams;
}
