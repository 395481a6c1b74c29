/*
 * Recycles fixed-size char and byte arrays in two stacks of at most 10 each: alloc pops a pooled
 * array or makes a new one, and free pushes one back if there is room and the length matches. The
 * static methods use one shared pool whose arrays hold 0x4000 + 4 = 16388 elements.
 */
package oracle.xdo11g.util;

public class ArrayPool
{
	/**
	 * Create an ArrayPool from which char[]s can be allocated and
	 * returned by clients
	 */
	public ArrayPool (int arrsize)
	{
		this.charArrArr = new char[MAX_POOL_SIZE][];
		this.byteArrArr = new byte[MAX_POOL_SIZE][];
		this.emptyChars = new char[arrsize];
		this.chsize = 0;
		this.bysize = 0;
		this.arrsize = arrsize;
	}


	public char[] allocCharArr ()
	{
                // The size is read without the lock as a shortcut and checked again inside it,
                // since another thread may empty the stack in between.
                if (chsize == 0)
                    return new char[this.arrsize];

		char[] arr = null;
                synchronized(charArrArr) {
                        if (chsize > 0){
                                arr = charArrArr[--chsize];
                        }
                }
		if (arr == null)
		    return new char[this.arrsize];
		else {
		    // A reused char array is cleared from emptyChars so it looks newly allocated; byte
		    // arrays come back with their old contents.
		    System.arraycopy (this.emptyChars,0,arr,0,arrsize);
		    return arr;
		}
	}


	public void freeCharArr (char[] arr)
	{
		// Arrays of another length, or beyond the tenth, are not kept.
		if (chsize < MAX_POOL_SIZE && arr.length == this.arrsize){
                    synchronized(charArrArr) {
                        if (chsize < MAX_POOL_SIZE){
                            charArrArr[chsize++] = arr;
                        }
                    }
                }
	}


	public byte[] allocByteArr()
	{
		if (bysize == 0)
		    return new byte[arrsize];
		synchronized(byteArrArr)
                {
                        if (bysize > 0){
                                return byteArrArr[--bysize];
                    }
                }
                return new byte[arrsize];
	}


	public void freeByteArr(byte[] arr)
	{
		if (bysize < MAX_POOL_SIZE && arr.length == arrsize)
		synchronized(byteArrArr){
                        if (bysize < MAX_POOL_SIZE){
                            byteArrArr[bysize++] = arr;
                        }
		}
	}


	public static char[] allocCharArrDefault ()
	{
		return arrPool.allocCharArr();
	}


	public static void freeCharArrDefault (char[] arr)
	{
		arrPool.freeCharArr(arr);
	}


	public static byte[] allocByteArrDefault()
	{
		return arrPool.allocByteArr();
	}


	public static void freeByteArrDefault(byte[] arr)
	{
		arrPool.freeByteArr(arr);
	}


	//-------------------------------------- private fields

	private char[][] charArrArr;
	private byte[][] byteArrArr;
        private int chsize;
        private int bysize;
	private int arrsize;
        /**
         * Zero-filled source of arrsize chars for clearing reused arrays.
         */
        private final char[] emptyChars;
	
	/**
	 * The maximum number of arrays which will be stored within this pool.
	 */
	private final static int MAX_POOL_SIZE = 10;
	
	/**
	 * The array size of the shared default pool.
	 */
	public final static int DEFAULT_BUFSIZE = 0x4000 + 4;

	private static final ArrayPool arrPool =
	new ArrayPool (DEFAULT_BUFSIZE);
}
