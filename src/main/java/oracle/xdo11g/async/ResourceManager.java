/*
 * Counting gate over a static permit count. getResource takes one permit, releaseResource returns
 * one, and activeFound reports whether any permit is out.
 */
package oracle.xdo11g.async;

public class ResourceManager{

    static int size;
    static int initsize;
    
    public ResourceManager(int n){
	size = n;
	initsize = size;
    }
    
    public synchronized void getResource(){
	if (size > 0){
	    size--;
	}else{

	    // wait releases the lock so releaseResource can run; nothing calls notify, so the loop
	    // rechecks size every 100 ms, and interrupts are ignored.
	    while (size == 0){
		try{ wait(100); }catch(InterruptedException e){}
	    }
	    size--;
	}
    }
    
    public synchronized void releaseResource(){
	size++;
    }
    
    public boolean activeFound(){

	if (size < initsize){
	    return true;
	}
	else{
	    return false;
	}
    }
    
    public void sleep(int millisecond){
    	try{
	    Thread.sleep(millisecond);
	}catch(Exception e){}
    }

}
