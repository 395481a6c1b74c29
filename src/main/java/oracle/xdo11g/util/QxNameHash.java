package oracle.xdo11g.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * This class provides a hashtable of QxName instances keyed by qualified name
 * and namespace.  Uses weak references to the values so items will get
 * automatically garbage collected when no longer used.
 *
 */
public class QxNameHash {

    /*
      Define the default size of the lookup table.  May be changed during operation.
     */
    private static int length = 1024;
    /**
     * Counts the entries held in the chains, including ones whose referents have been collected
     * until rehash purges them.
     */
    private static float size = 0;
    private static WeakValue[] hashMap = new WeakValue[length];

    /**
     * Used only as the lock object for inserts; nothing ever polls it.
     */
    private static ReferenceQueue refQueue = new ReferenceQueue();

    // this class overides the default WeakReference so we can store information
    // about the hashtable value in here (it can be used to remove a hash table
    // entry when needed).
    static class WeakValue extends WeakReference {
        WeakValue next;
        int hashcode;

        WeakValue(Object obj) {
            super(obj);
        }

        /**
         * Caching the hash lets chains be scanned and rehashed without the referent, even after it
         * has been collected.
         */
        WeakValue(int hashcode, Object obj) {
            super(obj);
            this.hashcode = hashcode;
        }

    }

    private QxNameHash() {
    }

    /*
      Create a new QName in the hashtable if it isn't already there.
      @param namespace -- the namespace of the QName
      @param qname -- the qualified name of the QName
      @return -- the matching QName from the list (may be a new one)
     */
    public static QxName create(String namespace, String qname) {
        return create(namespace, null, null, qname);
    }

    /*
      Create a new QName in the hashtable if it isn't already there.
      @param namespace -- the namespace of the QName
      @param localName -- the local name of the QName
      @param prefix -- the prefix to store in the QName
      @param qname -- the qualified name of the QName
      @return -- the matching QName from the list (may be a new one)
     */
    public static QxName create(String namespace, String localName, String prefix, String qname) {

        // find matching key that is not null
        int lookup = qname.hashCode() & (length - 1);
        WeakValue curr = hashMap[lookup];
        // This lookup runs without the lock, so it can miss an entry that is being added at the
        // same moment.
        while (curr != null) {
            if (qname.hashCode() == curr.hashcode) {
                QxName currKey = (QxName)curr.get();
                if (currKey != null) {
                    String matchQName = currKey.getQName();
                    if (qname == matchQName || qname.equals(matchQName)) {
                        String matchName = currKey.getNamespaceURI();
                        if (namespace == matchName || namespace.equals(matchName)) {
                            return currKey;
                        }
                    }
                }
            }
            curr = curr.next;
        }

        // no match is found, so create a new element.
        synchronized (refQueue) {

            // we did a non-synchronized lookup above, 
            // it is possible that the item is added after the lookup
            // and before the lock is obtained. Thus need to try the lookup
            // again.
            curr = hashMap[lookup];
            // Only the head of the chain is checked again, where a concurrent insert would have
            // placed its entry.
            if (curr != null) {
                QxName old = (QxName)curr.get();
                if (qname.hashCode() == curr.hashcode && 
                    old!=null && 
                    qname.equals(old.getQName()) &&
                    namespace.equals(old.getNamespaceURI())){
                    return old;
                }
            }

            // If a localName is passed in instead of null, that means we know it
            // is different than the qname, so we just use it.  Else we need to parse
            // it from the qname. 
            if (localName == null) {
                // A null localName means the prefix is also taken from qname, and any prefix
                // passed in is ignored.
                localName = XMLUtil.getLocalName(qname);        
                prefix = XMLUtil.getPrefix(qname);
            }
            
            QxName key = new QxName(namespace, localName, prefix, qname);

            WeakValue newEntry = new WeakValue(qname.hashCode(), key);        
            newEntry.next = hashMap[lookup];
            hashMap[lookup] = newEntry;
            // The table rehashes once the entry count reaches the bucket count, which keeps the
            // average chain length around one.
            size++;

            // rehash if the hashmap size exceeds the actual size 
            if (size >= length) {
                rehash();
            }

            return key;
        }
    }

    public static QxName create(String namespace, String localName, String prefix) {
        String qname;
        if (prefix == null || prefix.equals(""))
            qname = localName;
        else
            qname = prefix + ':' + localName;
        return create(namespace, localName, prefix, qname);

    }

    private static void rehash() {

        WeakValue prev, curr;

        for (int i = 0; i < length; i++) {
            prev = null;
            curr = hashMap[i];
            while (curr != null) {
                // find the keys with null values and remove them from the list
                if (curr.get() == null) {
                    if (prev != null)
                        prev.next = curr.next;
                    else
                        hashMap[i] = curr.next;
                    size--;
                }
                else {
                    prev = curr;
                }
                curr = curr.next;
            }
        }

        // to be safe, we make sure the size is really over the length before
        // doing anything here
        if (size < length)
            return;

        // size is over length, so grow it to twice the length
        int newlength = length * 2;
        WeakValue[] newHashMap = new WeakValue[newlength];
        // Old buckets keep their indices, so each entry either stays at i or moves to i + length.
        System.arraycopy(hashMap, 0, newHashMap, 0, length);

        // loop through the existing array and re-assign the values to their new location */
        int newpos;
        for (int i = 0; i < length; i++) {
            prev = null;
            curr = newHashMap[i];
            while (curr != null) {

                // With doubling, newpos is either i or i + length; for example hash 1030 moves
                // from 6 to 1030 when length goes from 1024 to 2048.
                newpos = curr.hashcode & (newlength - 1); //get an index index in the reset table;

                // An entry moved to a higher index is not visited again, because the loop stops at
                // the old length.
                if (newpos != i) { // not in the same position, so move it to a new location
                    if (prev == null)
                        newHashMap[i] = curr.next;
                    else
                        prev.next = curr.next;
                    curr.next = newHashMap[newpos];
                    newHashMap[newpos] = curr;

                    // point curr to the next item to be processed
                    if (prev != null)
                        curr = prev.next;
                    else
                        curr = newHashMap[i];
                }
                else {
                    prev = curr;
                    curr = curr.next;
                }
            }
        }

        // The array and length are swapped in that order, so an unlocked reader can still pair the
        // new length with the old array and index past its end.
        hashMap = newHashMap;
        length = newlength;
    }

}
