package oracle.xdo11g.xqxp.datamodel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * DistinctArrayList: store the distinct objects of a set
 * in an array
 */
class DistinctArrayList {
  /**
   * Holds each element at most once, in first-insertion order.
   */
  private ArrayList myList;
  
  /**
   * Construct an empty list
   */
  DistinctArrayList() {
    myList = new ArrayList();
  }
  
  /**
   * Add an object to the list, only if it is not
   * already contained in it
   * @param o <code>Object</code>
   */
  void add(Object o) {
    // Linear scan using equals, so add costs O(n) per call; o must not be null.
    int size = myList.size();
    
    for (int i = 0; i < size; i++) {
      if (o.equals(myList.get(i))) {
        return;
      }
    }
    myList.add(o);
  }
  
  /**
   * Add all elements in the collection to the list 
   * 
   * @param c <code>Collection</code>
   */
  void addAll(Collection c) {
    // Copies first so each element goes through the duplicate check in add.
    Object[] u = c.toArray();
    
    for (int i = 0; i < u.length; i ++) {
      add(u[i]);
    }
  }
  
  /**
   * Get the object at specified position in the list
   * 
   * @param i <code>int</code>
   * @return <code>Object</code>
   */
  Object get(int i) {
    return myList.get(i);
  }
  
  /**
   * Get the list size
   * @return <code>int</code>
   */
  int size() {
    return myList.size();
  }
  
  /**
   * @return <code>ArrayList</code>
   */
  ArrayList getArrayList() {
    // Returns the backing list itself; adding to it directly bypasses the duplicate check.
    return myList;
  }
}
