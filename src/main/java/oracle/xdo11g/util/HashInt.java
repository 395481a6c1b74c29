package oracle.xdo11g.util;

/**
 * Int Hashtable
 */
public class HashInt {
    /**
     * Hash table.
     */
    private Entry[] entries;

    //Constructor
    public HashInt() {
        this(513);
    }

    public HashInt(int size) {
        // The bucket count is fixed for the table's life, and chains keep growing as entries are
        // added. The default is 513 buckets.
        entries = new Entry[size];
    }


    // Return the value for key
    public Object get(int key) {
        int offset;

        // Negative keys use their magnitude, so -7 and 7 share a bucket. With 513 buckets, key 520
        // lands in bucket 7.
        if (key < 0)
            offset = (-key) % entries.length;
        else
            offset = key % entries.length;

        Entry ptr = entries[offset];
        while (ptr != null) {
            if (ptr.key == key)
                return ptr.objVal;
            else
                ptr = ptr.next;
        }
        return null;
    }

    /**
    * Put a key-value pair into hash table. If key is aleady in hash table,
    * value is replaced.
    */
    public Object put(int key, Object objVal) {
        int offset;

        if (key < 0)
            offset = (-key) % entries.length;
        else
            offset = key % entries.length;

        Entry ptr = entries[offset];
        while (ptr != null) {
            if (ptr.key == key) {
                Object old = ptr.objVal;
                ptr.objVal = objVal;
                return old;
            } else {
                ptr = ptr.next;
            }
        }

        // New keys go at the head of their bucket's chain, and put then returns null.
        Entry newEntry = new Entry(key, objVal);
        newEntry.next = entries[offset];
        entries[offset] = newEntry;

        return null;
    }

    // Return the int value for key, or -1 if the key is absent
    public int getInt(int key) {
        int offset;

        if (key < 0)
            offset = (-key) % entries.length;
        else
            offset = key % entries.length;

        Entry ptr = entries[offset];
        while (ptr != null) {
            if (ptr.key == key)
                return ptr.intVal;
            else
                ptr = ptr.next;
        }
        // A stored -1 cannot be told apart from an absent key.
        return -1;
    }

  /**
   * Put a key-value pair into hash table. If key is aleady in hash table,
   * value is replaced.
   */
    public int putInt(int key, int value) {
        int offset;

        if (key < 0)
            offset = (-key) % entries.length;
        else
            offset = key % entries.length;

        Entry ptr = entries[offset];
        while (ptr != null) {
            if (ptr.key == key) {
                int old = ptr.intVal;
                ptr.intVal = value;
                return old;
            } else {
                ptr = ptr.next;
            }
        }

        // Object and int values share one Entry. A key first added by put reads 0 from getInt, not
        // -1, and putInt on that key keeps its object value.
        Entry newEntry = new Entry(key, value);
        newEntry.next = entries[offset];
        entries[offset] = newEntry;

        return -1;
    }

  /**
   * Entry of the hashtable
   */
    class Entry {
        /**
         * Integer value of the entry object.
         */
        int intVal;

        /**
         * Object value of the entry.
         */
        Object objVal;

        /**
         * Integer key.
         */
        int key;

        /**
         * next item in the hashtable
         */
        Entry next;

        /**
        * Constructor.
        */
        Entry(int key, Object objVal) {
            this.objVal = objVal;
            this.key = key;
        }

        /**
         * Constructor.
         */
        Entry(int key, int intVal) {
            this.intVal = intVal;
            this.key = key;
        }
    }
}
