package oracle.xdo11g.scalable;

import java.io.IOException;

/**
 * A skeletal implementation of the PageManager interface for "seekable"
 * sources (where seek() operates in constant time.)
 *
 */
abstract class AbstractPageManager implements PageManager {
	/**
	 * The default size of the page table, also the amount it grows by.
	 * 
	 * @see #init()
	 */
	static final int TABLE_DEFAULT = 100;

	// -- Member variables --
	/**
	 * The current page index in the page table. The readPage() and
	 * writePage() methods change this value.
	 */
	int currentPage;

	/**
	 * The page id the next appended page gets (the number of page table
	 * entries in use).
	 */
	int lastPage;

	/** The current offset in the page source. */
	long currentOffset;

	/** The byte offset of the end of the last page */
	long lastOffset;

	/** <tt>pageOffset[p]</tt> is the beginning of the byte offset of page p. */
	long[] pageOffset;

	/** <tt>pageLength[p]</tt> is the byte length of page p. */
	int[] pageLength;

	/** The size of the page table (= the size of the arrays). */
	int tableSize;

	// -- PageManager interface -- (except writePage)
	public void init() {
		currentOffset = 0;
		currentPage = 0;
		tableSize = TABLE_DEFAULT;
		pageOffset = new long[tableSize];
		pageLength = new int[tableSize];
		lastPage = currentPage;
		lastOffset = currentOffset;
	}

	// -- PageManger interface: writePage --
	// See PageManager for the definition of this method.
	public PageManager.PageId writePage(byte[] b, int offs, int len) {
		final int pg;

		// Empty data allocates no page and returns null.
		if (len == 0)
			return null;

		try {
			// If the current offset is not the end, first move to the end.
			if (currentOffset != lastOffset) {
				seek(lastOffset);
				currentOffset = lastOffset;
				currentPage = lastPage;
			}
			pg = lastPage;
			write(b, offs, len);
		} catch (IOException ex) {
			// On failure the table and lastPage are left unchanged, so no page id is handed out.
			return null;
		}
		// The table grows by TABLE_DEFAULT entries at a time. Page 100 grows the tables from 100
		// to 200 entries.
		if (currentPage >= tableSize)
			appendPageTable();

		// Register the offset and length in the page table.
		pageOffset[currentPage] = currentOffset;
		pageLength[currentPage] = len;

		// Flush the current pointer to the end.
		++currentPage;
		currentOffset += len;
		lastPage = currentPage;
		lastOffset = currentOffset;

		return new PageId(pg);
	}

	// -- PageManger interface: writePage --
	// See PageManager for the definition of this method.
	// This method operates in O(NPAGE) time. ((n) possible times of
	// seek() calls.) Also, this method can assume that seek operates in
	// O(1) time.
	public PageManager.PageId writePage(final PageManager.PageId pid, final byte[] b, int offs, final int len) {
		final int maxBuf = 4096;

		final PageId thispid = (PageId) pid;
		final int pg = (int) thispid.getId();
		final long oldOffs = pageOffset(thispid);
		final int oldLen = pageLength(thispid);

		try {
			// If the page length changes, we need to move the data
			// between pg's end and lastOffset by len-lenOfPage(pg) bytes
			// to allocate len bytes on the page pg. Adjust other pages'
			// offsets accordingly.
			if (oldLen != len) {
				final long nedOffs = oldOffs + oldLen;
				final long endOffs = lastOffset;

				byte[] buf = new byte[maxBuf];
				long newOffs;
				int nLen;
				// This is the signed size change. For example, a page of 100 bytes rewritten with
				// 150 bytes gives 50, and every later page's offset and lastOffset grow by 50.
				final long moveSize = len - oldLen;

				if (moveSize > 0) {
					newOffs = endOffs;

					// Copy to right first.
					while (newOffs > nedOffs) {
						// The last chunk toward nedOffs may be shorter than maxBuf. It is clamped
						// so nothing before the end of page pg is moved.
						if (newOffs - maxBuf < nedOffs) {
							nLen = (int) (newOffs - nedOffs);
							newOffs = nedOffs;
						} else {
							nLen = maxBuf;
							newOffs -= nLen;
						}

						seek(newOffs);
						read(buf, 0, nLen);
						seek(newOffs + moveSize);
						write(buf, 0, nLen);
					}
				} else if (moveSize < 0) {
					newOffs = nedOffs;

					// Copy to left.
					for (; newOffs < endOffs; newOffs += maxBuf) {
						nLen = maxBuf;
						if (newOffs + maxBuf > endOffs)
							nLen = (int) (endOffs - newOffs);

						seek(newOffs);
						read(buf, 0, nLen);
						seek(newOffs + moveSize);
						write(buf, 0, nLen);
					}
				}

				// Shift the offsets of the following pages.
				for (int i = pg + 1; i < lastPage; ++i)
					pageOffset[i] += moveSize;
				lastOffset += moveSize;
			}

			// When the offsets already match, currentPage is taken to be pg. The length update
			// below indexes pageLength with currentPage.
			if (currentOffset != oldOffs) {
				currentOffset = oldOffs;
				currentPage = pg;
			}
			// The seek is always done, because moving the tail left the source positioned
			// elsewhere.
			seek(oldOffs);
			write(b, offs, len);
		} catch (IOException ex) {
			return null;
		}

		// Update the table to reflect the new data length.
		pageLength[currentPage] = len;

		// Flush the current pointer.
		++currentPage;
		currentOffset += len;

		return new PageId(pg);
	}

	// -- PageManager interface: readPage --
	// See PageManager for the definition of this method.
	public int readPage(final PageManager.PageId pid, final byte[] b, final int offs) {
		int r;

		try {
			final PageId thispid = (PageId) pid;
			final int pg = (int) thispid.getId();
			final long pgOffs = pageOffset(thispid);
			// The seek is skipped when the position already sits at the page start, so sequential
			// reads avoid seeks.
			if (currentOffset != pgOffs) {
				currentOffset = pgOffs;
				currentPage = pg;
				seek(currentOffset);
			}
			r = read(b, offs, pageLength(thispid));
			currentOffset += r;
			++currentPage;
		} catch (IOException ex) {
			r = 0;
		}

		return r;
	}

	// -- PageManager interface: deletePage --
	// see PageManger for the definition.
	public void deletePage(final PageManager.PageId pid) {
		// Here we first set length -1 to mark the page is deleted
		// physically. We also update lastPage (and pageLength[]) to
		// remove unnecessary page entries.
		int pg = (int) ((PageId) pid).getId();
		pageLength[pg] = -1; // this marks the page is deleted.

		if (lastPage == pg + 1) {
			// the page was the last page
			for (; pg >= 0 && pageLength[pg] == -1; --pg) {
				pageLength[pg] = 0;
				pageOffset[pg] = 0; // this just looks nicer on printing.
			}
			lastPage = pg + 1;
		}

		// With lastPage different from before, we also need to
		// recalculate lastOffset.
		lastOffset = 0L;
		// lastOffset becomes the largest page end among the remaining entries, not simply the end
		// of page lastPage - 1.
		for (int i = 0; i < lastPage; ++i) {
			long offs;
			if ((offs = (pageOffset[i] + pageLength[i])) > lastOffset)
				lastOffset = offs;
		}

		// Update the currentPage (in addition to the currentOffset.)
		if (currentPage > lastPage) {
			currentPage = lastPage;
			currentOffset = lastOffset;
		}
	}

	// -- PageManager interface: pageLength --
	// see PageManger for the definition.
	public int pageLength(final PageManager.PageId pid) {
		final int pg = (int) ((PageId) pid).getId();
		try {
			return pageLength[pg];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Ids outside the table report length 0 instead of throwing.
			return 0;
		}
	}

	// -- PageManager interface: pageIdToBytes --
	// see PageManger for the definition.
	public byte pageIdToBytes(final PageManager.PageId pid, final byte[] b, int offs) {
		final int pg = (int) ((PageId) pid).getId();
		// Four bytes are required. Returns -1 if they do not fit, otherwise the number of bytes
		// written.
		if (offs + 4 > b.length)
			return -1;
		// The id is stored big-endian, so id 258 is written as 00 00 01 02.
		b[offs++] = (byte) ((pg >>> 24) & 0xff);
		b[offs++] = (byte) ((pg >>> 16) & 0xff);
		b[offs++] = (byte) ((pg >>> 8) & 0xff);
		b[offs++] = (byte) ((pg >>> 0) & 0xff);
		return 4;
	}

	// -- PageManager interface: pageIdFromBytes --
	// see PageManger for the definition.
	public PageManager.PageId pageIdFromBytes(final byte[] b, int offs) {
		if (offs + 4 > b.length)
			return null;
		// This reads back the big-endian layout written by pageIdToBytes. Masking with 0xff stops
		// sign extension of each byte.
		final int pg = ((b[offs++] & 0xff) << 24) + ((b[offs++] & 0xff) << 16) + ((b[offs++] & 0xff) << 8)
				+ ((b[offs++] & 0xff) << 0);
		return new PageId(pg);
	}

	// -- Utility --

	/**
	 * Returns the offset where the given page starts. This method returns
	 * 0 for a page id outside the page table.
	 */
	private long pageOffset(final PageManager.PageId pid) {
		final int pg = (int) ((PageId) pid).getId();
		try {
			return pageOffset[pg];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return 0;
		}
	}

	// -- Methods left to subclass --
	/** Moves the current offset to the given offset. */
	public abstract void seek(long offs) throws IOException;

	// Reads len bytes from the offset specified by seek
	public abstract int read(byte[] b, int offs, int len) throws IOException;

	/** Writes the content of the array to the given offset. */
	public abstract void write(byte[] b, int offs, int len) throws IOException;

	/** Closing the manager. */
	public abstract void close();

	// -- Private Utility --
	private void appendPageTable() {
		final long[] tmpPageOffset = pageOffset;
		pageOffset = new long[tableSize + TABLE_DEFAULT];
		// Only the first tableSize entries exist in the old arrays. The new tail starts at zero.
		System.arraycopy(tmpPageOffset, 0, pageOffset, 0, tableSize);
		final int[] tmpPageLength = pageLength;
		pageLength = new int[tableSize + TABLE_DEFAULT];
		System.arraycopy(tmpPageLength, 0, pageLength, 0, tableSize);
		tableSize += TABLE_DEFAULT;
	}

	/**
	 * A Page ID identifies a page by its index in the page table. The
	 * intention is to hide the implementation detail as much as possible.
	 */
	class PageId implements PageManager.PageId {
		int id;

		PageId(int b) {
			id = b;
		}

		int getId() {
			return id;
		}

		public String toString() {
			return "ID" + id;
		}

		public int compareTo(Object o) {
			PageId other = (PageId) o;
			// The ordering comes from subtracting ids, which relies on ids being non-negative
			// table indexes.
			return id - other.id;
		}

		public boolean equals(Object o) {
			if (o instanceof PageId)
				return ((PageId) o).id == id;
			return false;
		}
	}
}
