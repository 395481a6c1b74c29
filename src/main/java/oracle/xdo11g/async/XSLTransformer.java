/*
 * Runs one XSLProcessor transformation at a time on a worker thread. Each processXSL overload
 * waits for any earlier run, stores its inputs in fields, sets methodToCall to a value from 1 to 5
 * and starts the thread. The thread's run() makes the matching processor call and stores the
 * fragment in result. Listeners receive started, over and error events on the worker thread, and
 * error listeners also receive the exception. getResult and the three processor setters spin until
 * the run ends.
 */
package oracle.xdo11g.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XSLException;
import oracle.xdo11g.parser.v2.XSLProcessor;
import oracle.xdo11g.parser.v2.XSLStylesheet;

import org.w3c.dom.DocumentFragment;

public class XSLTransformer implements Serializable, XSLTransformerConstants, Runnable
{
  /**
   * Stays 0 until a processXSL call. With 0, run() matches no case and only fires the started and
   * over events.
   */
  protected int methodToCall = 0;

  /**
   * Only cases 1 to 4 set this. A failed run or a case 5 run leaves the previous value, which is
   * null if nothing has been set yet.
   */
  protected DocumentFragment result;

  private int id;

  /**
   * Inputs are not cleared after a run, so only the fields of the chosen case matter.
   */
  XMLDocument xmlDocument;
  XSLStylesheet xslStylesheet;
  Reader xmlReader;
  InputStream xmlInputStream;
  URL xmlURL;
  URL refURL;
  OutputStream xslOutputStream;

  /**
   * Every run uses this same processor, so settings made through the setters carry over from one
   * run to the next.
   */
  XSLProcessor processor;
  private Vector XSLEventListenerVect = new Vector();
  private Vector ErrorEventListenerVect = new Vector();

  /**
   * True from the start of the thread until run() ends. Every setter and getResult spins on it, so
   * none of them changes the processor or reads the result mid-run.
   */
  private volatile boolean workingFlag;

  Thread thrd;

  public XSLTransformer()
  {
    id = 0;
    processor = new XSLProcessor();
    // The first worker thread is created here and runs this object's run().
    thrd = new Thread(this);
    workingFlag = false;
  }

  public XSLTransformer(int id)
  {
    this.id = id;
    processor = new XSLProcessor();
    thrd = new Thread(this);
    workingFlag = false;
  }

  public int getId()
  {
    return id;
  }

  /**
   * Marks the transformer busy before its thread starts, so that getResult called right after
   * processXSL waits for the result. A used thread is replaced by a new one for each later run.
   */
  private void start()
  {
    // A Thread can be started only once, so any used thread is replaced. This includes a thread
    // that is still delivering its over event.
    if (thrd.getState() != Thread.State.NEW)
      thrd = new Thread(this);
    workingFlag = true;
    thrd.start();
  }

  public void run()
  {
    workingFlag = true;
    // Listeners run on the worker thread, not on the caller's thread.
    fireXSLTransformerEvent(0);

    try
    {
      // methodToCall selects the processXSL variant that was requested
      switch (methodToCall)
      {
      case 1:
        result = processor.processXSL(xslStylesheet, xmlDocument);
        break;
      case 2:
        result = processor.processXSL(xslStylesheet, xmlInputStream, refURL);
        break;
      case 3:
        result = processor.processXSL(xslStylesheet, xmlReader, refURL);
        break;
      case 4:
        result = processor.processXSL(xslStylesheet, xmlURL, refURL);
        break;
      case 5:
        processor.processXSL(xslStylesheet, xmlDocument, xslOutputStream);
      }
    }
    catch (Exception e)
    {
      System.out.println(e);
      fireXSLTransformerErrorEvent(new XSLTransformerErrorEvent(this, e));

      fireXSLTransformerEvent(2);
    }
    // The flag is cleared before the over event, so a listener that calls getResult from that
    // event returns at once instead of spinning forever on its own thread.
    workingFlag = false;
    fireXSLTransformerEvent(1);
  }

  public void addXSLTransformerListener(XSLTransformerListener listener)
  {
    XSLEventListenerVect.addElement(listener);
  }

  public void addXSLTransformerErrorListener(XSLTransformerErrorListener listener)
  {
    ErrorEventListenerVect.addElement(listener);
  }

  public synchronized void removeXSLTransformerListener(XSLTransformerListener listener)
  {
    XSLEventListenerVect.removeElement(listener);
  }

  public synchronized void removeDOMTransformerErrorListener(XSLTransformerErrorListener listener)
  {
    ErrorEventListenerVect.removeElement(listener);
  }

  synchronized void fireXSLTransformerEvent(int eventType)
  {
    Vector listeners;
    synchronized (this)
    {
      // Iterating a copy lets a listener remove itself without shifting the indexes of this loop.
      listeners = (Vector)XSLEventListenerVect.clone();
    }

    // All listeners share one event object, and it carries the id, not eventType.
    XSLTransformerEvent event = new XSLTransformerEvent(this, id);

    for (int i = 0; i < listeners.size(); i++)
    {
      XSLTransformerListener listener = (XSLTransformerListener)listeners.elementAt(i);

      // eventType follows the XSL_GEN_STARTED, XSL_GEN_ENDED and XSL_GEN_ERROR values, and any
      // other value reaches no listener.
      if (eventType == 0)
        listener.xslTransformerStarted(event);
      else if (eventType == 1)
        listener.xslTransformerOver(event);
      else if (eventType == 2)
        listener.xslTransformerError(event);
    }
  }

  synchronized void fireXSLTransformerErrorEvent(XSLTransformerErrorEvent event)
  {
    Vector listeners;
    synchronized (this)
    {
      listeners = (Vector)ErrorEventListenerVect.clone();
    }

    for (int i = 0; i < listeners.size(); i++)
    {
      XSLTransformerErrorListener listener = (XSLTransformerErrorListener)listeners.elementAt(i);

      listener.xslTransformerErrorCalled(event);
    }
  }

  /**
   * Returns as soon as the thread starts. Failures arrive through listeners and are never thrown
   * here as an XSLException.
   */
  public void processXSL(XSLStylesheet xslStylesheet, XMLDocument xmlDocument)
    throws XSLException
  {
    // wait until a running transformation has finished
    while (workingFlag)
    {
    }

    this.xslStylesheet = xslStylesheet;
    this.xmlDocument = xmlDocument;

    methodToCall = 1;

    start();
  }

  public void processXSL(XSLStylesheet xslStylesheet, InputStream xmlInputStream, URL refURL)
    throws XSLException
  {
    while (workingFlag)
    {
    }

    this.xslStylesheet = xslStylesheet;
    this.xmlInputStream = xmlInputStream;
    this.refURL = refURL;

    methodToCall = 2;

    start();
  }

  public void processXSL(XSLStylesheet xslStylesheet, Reader xmlReader, URL refURL)
    throws XSLException
  {
    while (workingFlag)
    {
    }

    this.xslStylesheet = xslStylesheet;
    this.xmlReader = xmlReader;
    this.refURL = refURL;

    methodToCall = 3;

    start();
  }

  public void processXSL(XSLStylesheet xslStylesheet, URL xmlURL, URL refURL)
    throws XSLException
  {
    while (workingFlag)
    {
    }

    this.xslStylesheet = xslStylesheet;
    this.xmlURL = xmlURL;
    this.refURL = refURL;

    methodToCall = 4;

    start();
  }

  /**
   * Writes to the stream and leaves result unchanged.
   */
  public void processXSL(XSLStylesheet xslStylesheet, XMLDocument xmlDocument, OutputStream xslOutputStream)
    throws XSLException
  {
    while (workingFlag)
    {
    }

    this.xslStylesheet = xslStylesheet;
    this.xmlDocument = xmlDocument;
    this.xslOutputStream = xslOutputStream;

    methodToCall = 5;

    start();
  }

  public final void setErrorStream(OutputStream stream)
    throws IOException
  {
    while (workingFlag)
    {
    }

    // Every exception from the processor is caught and dropped here, so none of them reaches the
    // caller.
    try
    {
      processor.setErrorStream(stream);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Waiting keeps a running transformation from seeing changed settings.
   */
  public final void showWarnings(boolean show)
  {
    while (workingFlag)
    {
    }

    processor.showWarnings(show);
  }

  public final void setXSLTVersion(XSLProcessor.XSLTVersion version)
  {
    while (workingFlag)
    {
    }

    processor.setXSLTVersion(version);
  }

  /**
   * Blocks until the current run ends. If processXSL was never called, it returns null at once.
   */
  public DocumentFragment getResult()
  {
    while (workingFlag)
    {
    }

    return result;
  }
}
