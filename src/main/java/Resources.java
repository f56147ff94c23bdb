import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Packs, the byte readers over the current entry, and the record store.
 *
 * A pack is a folder of the jar named after it, one file per entry (/c/0, /c/1, ...). Multi-byte
 * values in entries are little-endian. Records 0-4 are record stores "rec0".."rec4", each with
 * one record.
 */
public final class Resources {
	public static String currentPack;
	public static byte[] entry;
	public static int pos;

	/** Opens a pack; its entries are read when sought, so the count and range need no work here. */
	public static void open(String pack, int entries, int[] range) {
		currentPack = pack;
	}

	public static void close() {
		currentPack = null;
		entry = null;
	}

	public static void seek(int index) {
		entry = readEntry(index);
		pos = 0;
	}

	public static byte[] readEntry(int index) {
		try {
			InputStream in = Resources.class.getResourceAsStream("/" + currentPack + "/" + index);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// A missing file makes getResourceAsStream return null; the read then throws and is
			// reported as the RuntimeException below.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("no entry " + currentPack + "/" + index);
		}
	}

	public static void clearCache() {
		entry = null;
	}

	/** All text is one resident file, so text blocks need no loading. */
	public static void loadBlock(int block) {
	}

	public static void unloadBlock(int block) {
	}

	public static byte readByte() {
		return entry[pos++];
	}

	public static short readUnsignedByte() {
		return (short) (entry[pos++] & 0xFF);
	}

	public static short readSignedShort() {
		// The cast puts back the sign the mask removed: bytes FE FF give 65534, then -2.
		return (short) readUnsignedShort();
	}

	public static int readUnsignedShort() {
		int v = getShort(entry, pos) & 0xFFFF;
		pos += 2;
		return v;
	}

	public static int readInt() {
		int v = readUnsignedShort();
		// Low half first: bytes 01 00 02 00 give 0x00020001.
		return v | readUnsignedShort() << 16;
	}

	public static byte[] readBytes(int n) {
		byte[] b = new byte[n];
		System.arraycopy(entry, pos, b, 0, n);
		pos += n;
		return b;
	}

	public static int getShort(byte[] data, int offset) {
		// Sign-extended: bytes 34 12 give 0x1234, bytes FF FF give -1.
		return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
	}

	// ---- records

	/** The record's bytes, or null when it was never written. */
	public static ByteArrayInputStream openRecord(int record) {
		try {
			RecordStore rs = RecordStore.openRecordStore("rec" + record, false);
			try {
				// Record ids start at 1, and saveBlob keeps only that record.
				if (rs.getNumRecords() == 0)
					return null;
				byte[] data = rs.getRecord(1);
				return new ByteArrayInputStream(data == null ? new byte[0] : data);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// A store that does not exist yet also reads as never written.
			return null;
		}
	}

	public static void saveBlob(int record, ByteArrayOutputStream data) {
		// The finally lowers pauseLock even when the write throws; a failed write is dropped
		// without notice.
		MainCanvas.pauseLock++;
		try {
			RecordStore rs = RecordStore.openRecordStore("rec" + record, true);
			byte[] b = data.toByteArray();
			// The first save adds record 1 and later saves overwrite it.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		} finally {
			MainCanvas.pauseLock--;
		}
	}
}
