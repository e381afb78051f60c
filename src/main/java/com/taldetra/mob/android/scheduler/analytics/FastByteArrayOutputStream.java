/*
 * Buffers written bytes in one array that starts at 512 and grows on demand; toByteArray copies
 * out only the bytes written so far.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized byte array output stream, for a single thread reading a response.
 */
public class FastByteArrayOutputStream extends OutputStream {

	private byte[] buf = new byte[512];
	private int count = 0;

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	private void ensureCapacity(int size) {
		if (size > buf.length) {
			// The new length is double the old or the size asked, whichever is larger: 512 held
			// plus a 1000-byte write asks for 1512, which is above 1024, so the array becomes 1512
			// long.
			buf = Arrays.copyOf(buf, Math.max(size, buf.length * 2));
		}
	}
}
