package oracle.xdo11g.util;

/**
 * Class for holding a vector of objects in a faster manner, since sync is not needed
 */
public class FastVector {
    /** the internal array */
    private Object[] array;
    /** the current number of elements held within the array */
    private int curCount;
  /**
   * create a FastVector of size 5
   */
  public FastVector() {
    this(5);
  }

  /**
   * Create a Vector of size capacity
   */
  public FastVector(int capacity) {
    this.array = new Object[capacity];
  }

  /**
   * Add the element to the vector
   */
  public void addElement(Object o) {
    // Capacity doubles when the array is full, e.g. 5 to 10 to 20.
    int length = this.array.length;
    if (length <= this.curCount) {
      Object[] temparray = new Object[2 * length];
      System.arraycopy(this.array, 0, temparray, 0, length);
      this.array = temparray;
    }
    this.array[this.curCount++] = o;
  }

  /**
   * Pop the top element from the vector
   */
  public Object popElement() {
    // There is no bounds check: popping an empty vector throws ArrayIndexOutOfBoundsException.
    return this.array[--this.curCount];
  }


    /**
     * Return the element at index i
     */
  public Object elementAt(int i) {
    // Reads the backing array directly, so indexes between size() and the capacity return old or
    // null slots instead of failing.
    return this.array[i];
  }


    /**
     * Return the index of the object that exists within array
     */
  public int indexOf(Object obj) {
      // Compares by identity (==), not by equals.
      for (int i = 0; i < this.curCount; i++)
          if (this.array[i] == obj)
                 return i;
      return -1;
  }


    /**
     * Set the element at index i to object o
     */
  public void setElementAt(Object o, int i) {
    this.array[i] = o;
  }


    /**
     * Set the number of elements current placed in the vector to length
     */
    public void setSize(int length) {
      // Only the count changes. The array is neither grown nor cleared, so length must not exceed
      // the current capacity.
      this.curCount = length;
    }


    /**
     * Return the number of elements within the vector
     */
    public int size() {
      return this.curCount;
    }


    /**
     * Insert the elements on the list adv into the vector directly after the
     * occurence of the Object thing
     */

    public void insertAfter(FastVector adv, Object thing){
	// if the vector to be combined has no elements then simply return
	if (adv.curCount ==0)
	  return;
	for (int i = 0; i < this.curCount; i++) {
	  if (this.array[i] == thing) {
	    int length = this.array.length;
	    // When the merged count does not fit, the new capacity is the larger of double the old
	    // capacity and the merged count. With 10 slots holding 8, adding 5 gives 20 and adding 15
	    // gives 23.
	    if (length <= this.curCount + adv.curCount) {
	      int newLength = 2 * length;
	      if (newLength <= this.curCount + adv.curCount)
		newLength = this.curCount + adv.curCount;
	      Object[] temparray = new Object[newLength];
	      // The new array is built in three pieces: everything up to and including thing, then
	      // adv's elements, then the rest.
	      System.arraycopy(this.array, 0, temparray, 0, i + 1);
	      System.arraycopy(adv.array, 0, temparray, i + 1, adv.curCount);
	      System.arraycopy(this.array, i + 1, temparray, i + 1 + adv.curCount,
			       this.curCount - i - 1);
	      this.array = temparray;
	      this.curCount += adv.curCount;
	    }
	    else {
	      // The tail is shifted right before adv is copied in. Copying adv first would overwrite
	      // elements that had not moved yet.
	      System.arraycopy(this.array, i + 1, this.array, i + 1 + adv.curCount,
			       this.curCount - i - 1);
	      System.arraycopy(adv.array, 0, this.array, i + 1, adv.curCount);
	      this.curCount += adv.curCount;
	    }
	    return;
	  }
	}
      }
}
