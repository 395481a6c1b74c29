/*
 * Listener event that carries the builder and the id given to that builder's constructor.
 */
package oracle.xdo11g.async;

import java.util.EventObject;

public class DOMBuilderEvent extends EventObject{
    protected int id;
    public DOMBuilderEvent(Object o, int id){
	super(o);
        this.id = id;
    }

    public int getID(){
	return id;
    }
}
