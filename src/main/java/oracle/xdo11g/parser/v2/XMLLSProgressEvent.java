package oracle.xdo11g.parser.v2;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSProgressEvent;

/**
 * Carries byte progress for PROGRESS_EVENT. position and totalSize stay 0 until they are set, and
 * a totalSize of 0 means the size is unknown.
 */
public class XMLLSProgressEvent extends XMLDOMEvent implements 
    LSProgressEvent
{
    int position = 0;
    int totalSize = 0;
    LSInput inputStream ;
    
    public XMLLSProgressEvent (String type)
    {
	super(type);
    }
    
    /**
     * The event type defaults to XMLLSParser.PROGRESS_EVENT.
     */
    public XMLLSProgressEvent ()
    {
	super(XMLLSParser.PROGRESS_EVENT);
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Input loaded so far until the event was generated. 
     */
    public LSInput getInput()
    {
	 return inputStream;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Current position in the input stream in bytes. 
     */
    public int getPosition()
    {
	return position;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Total size of the input stream in bytes, or 0 if unknown. 
     */
    public int getTotalSize()
    {
	return totalSize;
    }
    
    void setPostion(int pos)
    {
	position = pos;
    }
    
    void setTotalSize(int size)
    {
	totalSize = size;
    }

    void setInputStream(LSInput pInputStream)
    {
	inputStream = pInputStream;
    }
}
