package oracle.xdo11g.async;

import java.util.EventListener;

public interface DOMBuilderErrorListener extends EventListener{
    /***
     * If the parsing fails with an exception, the method is called.
     * The received error message can be used with the getMessage() method
     * @param event DOMBuilderErrorEvent
     */
    public void domBuilderErrorCalled(DOMBuilderErrorEvent event);
}
