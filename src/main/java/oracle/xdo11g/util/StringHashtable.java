package oracle.xdo11g.util;

/**
 * This class maintains a hashtable of strings.  The strings are used to
 * return a duplicate String from a list, or to add a new string to the
 * list if the string isn't in the list.  The interface for adding an element
 * to the list is the create() method.
 *
 */
public class StringHashtable {

    private Entry[] entries;

    public StringHashtable() {
        this(100);
    }

    public StringHashtable(int size) {
        entries = new Entry[size];
    }

    class Entry {
        Entry next;
        int hash;
        String key;
        char[] keyChars;

        Entry(String key, char[] keyChars, int hash) {
            this.key = key;
            this.keyChars = keyChars;
            this.hash = hash;
        }
    }

    /**
     * Creates a new String in the hashtable and returns the saved String,
     * or returns the String already in the list if it was the same String.
     * @param str
     * @return The String value from the hashtable.
     */
    public String create(String str) {

        // The same 31-based hash as String.hashCode is computed here over a copied char array.
        int h = 0;
        int i = 0;
        int size = str.length();

        char[] chars = new char[size];
        str.getChars(0, size, chars, 0);

        for (int l = size; l > 0; l--)
            h = 31 * h + chars[i++];

        // The sign bit is cleared so the modulo result is never negative.
        int entry = (h & 0x7fffffff) % entries.length;
        Entry e = entries[entry];
        while (e != null) {
            if (e.hash == h) {
               char[] keyChars = e.keyChars;
               int j = keyChars.length;
               if (j == size) {
                   while (--j >= 0) {
                       if (chars[j] != keyChars[j]) break;
                   }
                   if (j < 0) {
                      return e.key;
                   }
               }
            }
            e = e.next;
        }

        //add one String to the hashtable 
        String newkey = str.intern(); // create an interened String from the passed in string
        // The entry keeps its own char copy, so later comparisons do not depend on the caller's
        // data.
        e = new Entry(newkey, chars, h);
        e.next = entries[entry];
        entries[entry] = e;
        return newkey;
    }
    
    
    /**
     * Creates a new String in the hashtable and returns the saved String,
     * or returns the String already in the list if it was the same String.
     * @param chars the characters holding the string
     * @param start the offset of the string in chars
     * @param size the number of characters of the string
     * @return The String value from the hashtable.
     */
    public String create(char[] chars, int start, int size) {

        int h = 0;
        int i = start;

        // Only chars[start..start+size) is hashed, so the rest of the buffer does not matter.
        for (int l = size; l > 0; l--)
          h = 31 * h + chars[i++];

        int entry = (h & 0x7fffffff) % entries.length;
        Entry e = entries[entry];
        while (e != null) {
            if (e.hash == h) {
               char[] keyChars = e.keyChars;
               int j = keyChars.length;
               if (j == size) {
                   while (--j >= 0) {
                       if (chars[start + j] != keyChars[j]) break;
                   }
                   if (j < 0) {
                      return e.key;
                   }
               }
            }
            e = e.next;
        }

        //add one String to the hashtable
        char[] newKeyChars = new char[size];
        System.arraycopy(chars, start, newKeyChars, 0, size);
        String newkey = new String(newKeyChars, 0, size).intern(); // create an interened String from the passed in characters
        e = new Entry(newkey, newKeyChars, h);
        e.next = entries[entry];
        entries[entry] = e;
        return newkey;
    }
}
