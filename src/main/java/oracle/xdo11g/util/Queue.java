package oracle.xdo11g.util;

/**
 * A simple queue of objects backed by a circular array that grows when full.
 *
 */
public class Queue {

    /**
     * One slot stays unused, so max is one more than the capacity.
     */
    private int max;
    private Object[] queue;
    private int front;
    private int rear;

    /*
      Create a queue of a specific size.
     */
    public Queue(int size) {
        // set the max int one more than it needs to be, so there is an empty
        // item and we know when the queue is full or emtpy
        max = size + 1;
        queue = new Object[max];
        front = 0;
        // rear starts one before front, which both isEmpty and isFull use as the empty state.
        rear = -1;
    }

    /*
      Insert an object into the queue.
     */
    public void insert(Object item) {
        // rear wraps to -1 so the increment below lands at index 0.
        if (!isFull()) { // not full
            if (rear == max - 1)
                rear = -1;
        }
        else { // full
            // increase the queue size
            int newmax = max - 1;
            // Capacity doubles; for example capacity 4 with max 5 becomes capacity 8 with max 9.
            Object[] newqueue = new Object[newmax * 2 + 1];
            // copy the items in queue order, starting at front
            for (int j = 0; j < newmax; j++)
                newqueue[j] = queue[(front + j) % max];
            front = 0;
            rear = newmax - 1;
            max = newmax * 2 + 1;
            queue = newqueue;
        }

        rear++;
        queue[rear] = item;
    }

    /*
      Return the front object in the queue and remove it.
      @return the front object in the queue.  Null is queue is empty.
     */
    public Object remove() {
        // An empty queue returns null and leaves front where it is.
        if (isEmpty())
            return null;
        Object tmp = queue[front++];
        if (front == max)
            front = 0;
        return tmp;
    }

    /*
      Return the front object in the queue and keep it.
      @return the front object in the queue.  Null is queue is empty.
     */
    public Object peek() {
        if (isEmpty())
            return null;
        return queue[front];
    }

    /*
      Return an object in the queue.  It is retrieved relative to the current
      front of the queue (i.e if the offset is 0, is is the front object, if
      it is 2, the object is the "front + 2").  The object is NOT removed
      from the queue.
      @return the object in the queue relative to the offset given.
     */
    public Object peek(int offset) {
        // offset is wrapped by max, so items that wrapped to the start of the array are found.
        return queue[(front + offset) % max];
    }

    /*
      Test if the queue is empty;
    */
    public boolean isEmpty() {
        // this is also true if the queue is full, so be careful where you use this
        if (rear + 1 == front || front + max - 1 == rear)
            return true;
        else
            return false;
    }

    /*
      Test if the queue is full.

      NOTE: as the queue is dynamically increased when needed, not sure this
             isFull call will be used, but it is kept.  However, the isEmpty() call can
             no longer be used, since when the queue is full it returns the == condition
             that they had previoslly for empty().
     */
    public boolean isFull() {
        // this is also true if the queue is empty, so be careful where you use this
        if (rear + 2 == front || front + max - 2 == rear)
            return true;
        else
            return false;
    }


    /*
      Return the number of objects in the queue.
     */
    public int size() {
        // The wrapped count uses max, which includes the spare slot.
        if (isEmpty())
            return 0;
        if (rear >= front)
            return rear - front + 1;
        else
            return max - front + rear + 1;
    }

}
