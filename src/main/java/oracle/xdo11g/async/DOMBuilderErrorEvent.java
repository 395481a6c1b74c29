package oracle.xdo11g.async;

import java.util.EventObject;

public class DOMBuilderErrorEvent extends EventObject{

    /**
     * Holds the exception caught by run.
     */
    protected Exception e;
    public DOMBuilderErrorEvent(Object o,Exception e){
	super(o);
	this.e = e;
    }

    /***
     * message for the error. Same as Exception's message is displayed
     * @return String message
     */
    public String getMessage(){
	return e.getMessage();
    }
    
    /***
     * Returns the exception that caused the error.
     * @return Exception Exception to give the error.
     */
    public Exception getException(){
	return e;
    }
}
