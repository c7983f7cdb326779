/*
 * Holds a string as a UTF-8 byte array, reads and writes it through the Var stream interface
 * either length-prefixed or zero-terminated, and renders it as quoted SQL or JSON literals.
 * Instances stay mutable until makeImmutable; after that, setBytes throws and getUTF8Bytes hands
 * out copies.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.Charset;
import java.util.Arrays;

public class VarString implements Var, Comparable<VarString> {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	/**
	 * Scratch area shared by every readZeroDelimeted call, grown by doubling and never shrunk;
	 * that method is synchronized because of it.
	 */
	private static byte[] buffer = new byte[1024];

	private byte[] bytes;
	private boolean immutable;

	public static final VarString EMPTY = new VarString().makeImmutable();
	/**
	 * Declared after CHARSET_UTF8 so the charset is set when this constructor runs; its bytes
	 * double as the unquoted null literal in both escapers.
	 */
	public static final VarString NULL = new VarString("null").makeImmutable();

	public VarString() {
		bytes = new byte[0];
	}

	/**
	 * The copy gets its own array but starts mutable, whatever this instance's state.
	 */
	public VarString copy() {
		VarString copy = new VarString();
		copy.bytes = Arrays.copyOf(this.bytes, this.bytes.length);
		return copy;
	}

	public VarString(String s) {
		if (null == s)
			bytes = new byte[0];
		else
			bytes = s.getBytes(CHARSET_UTF8);
	}

	public int length() {
		return bytes.length;
	}

	public boolean isEmpty() {
		return bytes.length == 0;
	}

	/**
	 * A mutable instance returns its own array, so caller writes change this string.
	 */
	public byte[] getUTF8Bytes() {
		if (immutable && null != bytes)
			return Arrays.copyOf(bytes, bytes.length);
		return bytes;
	}

	public VarString makeImmutable() {
		this.immutable = true;
		return this;
	}

	/**
	 * Keeps the given array itself; null becomes an empty array.
	 */
	public VarString setBytes(byte[] bytes) {
		if (this.immutable)
			throw new IllegalAccessError("Manipulation of immutable VarStrings not allowed");

		if (null == bytes)
			this.bytes = new byte[0];
		else
			this.bytes = bytes;
		return this;
	}

	/**
	 * Quick-n-dirty escaper for SQL
	 */
	public static byte[] toUTF8QuotedSqlBytes(VarString vs, boolean nullIfEmpty) {
		if (null == vs || null == vs.bytes || (nullIfEmpty && 0 == vs.bytes.length))
			return Arrays.copyOf(NULL.bytes, NULL.bytes.length);

		// Worst case every byte is doubled, plus two quotes; e.g. O'Br\ (5 bytes) becomes
		// 'O''Br\\', 9 of the 12 bytes allotted, then trimmed.
		byte[] qBytes = new byte[vs.bytes.length * 2 + 2];

		int n = 0, i = 0;
		byte b;

		qBytes[n++] = '\'';
		for (i = 0; i < vs.bytes.length; i++) {
			b = vs.bytes[i];
			if ('\\' == b)
				qBytes[n++] = '\\';
			if ('\'' == b)
				qBytes[n++] = '\'';
			qBytes[n++] = vs.bytes[i];
		}
		qBytes[n++] = '\'';

		return Arrays.copyOf(qBytes, n);
	}

	/**
	 * Quick-n-dirty escaper for JSON
	 */
	public static byte[] toUTF8QuotedJsonBytes(VarString vs, boolean nullIfEmpty) {
		if (null == vs || null == vs.bytes || (nullIfEmpty && 0 == vs.bytes.length))
			return Arrays.copyOf(NULL.bytes, NULL.bytes.length);

		// Same sizing as the SQL case; only double quote and backslash get a backslash in front.
		byte[] qBytes = new byte[vs.bytes.length * 2 + 2];

		int n = 0, i = 0;
		byte b;

		qBytes[n++] = '\"';
		for (i = 0; i < vs.bytes.length; i++) {
			b = vs.bytes[i];
			if ('\"' == b || '\\' == b)
				qBytes[n++] = '\\';
			qBytes[n++] = vs.bytes[i];
		}
		qBytes[n++] = '\"';

		return Arrays.copyOf(qBytes, n);
	}

	@Override
	public String toString() {
		if (null == bytes)
			return "";
		return new String(bytes, CHARSET_UTF8);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VarString))
			return false;
		if (obj == this)
			return true;

		VarString that = (VarString) obj;
		return Arrays.equals(this.bytes, that.bytes);
	}

	// ## IO ---------------------------------------------------------------

	@Override
	public Var readFromStream(InStream is) {
		// Layout is an unsigned VarLong length, cast to int, then that many raw bytes, matching
		// writeToStream.
		int len = (int) VarLong.readUnsigned(is);

		bytes = new byte[len];
		for (int i = 0; i < len; i++)
			bytes[i] = is.readByte();

		return this;
	}

	@Override
	public void writeToStream(OutStream os) {
		int len = bytes.length;
		VarLong.writeUnsigned(len, os);
		for (int i = 0; i < len; i++)
			os.writeByte(bytes[i]);
	}

	public static synchronized void readZeroDelimeted(VarString vs, InStream is) {
		byte b;
		int n = 0;
		b = is.readByte();

		// The terminating zero is consumed but not stored, so content containing a zero byte
		// cannot round-trip.
		while (b != 0) {
			if (buffer.length == n)
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			buffer[n++] = b;
			b = is.readByte();
		}
		vs.bytes = Arrays.copyOf(buffer, n);
	}

	public static void writeZeroDelimeted(VarString vs, OutStream os) {
		for (int n = 0; n < vs.bytes.length; n++)
			os.writeByte(vs.bytes[n]);
		os.writeByte((byte) 0);
	}

	@Override
	public int compareTo(VarString that) {
		int l1 = this.bytes.length;
		int l2 = that.bytes.length;
		int n = l1 < l2 ? l1 : l2;

		// Bytes compare as signed values, so bytes of 0x80 and up sort before ASCII; on a shared
		// prefix the shorter string is smaller.
		for (int i = 0; i < n; i++) {
			if (this.bytes[i] < that.bytes[i])
				return -1;
			else if (this.bytes[i] > that.bytes[i])
				return 1;
		}

		if (l1 == l2)
			return 0;
		return l1 < l2 ? -1 : 1;
	}
}
