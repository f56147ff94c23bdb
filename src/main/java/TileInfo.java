public final class TileInfo {
	public short width;
	public short height;
	public byte count;
	public byte flags;
	public byte kind;
	public byte mode;
	public byte level;
	public int offset;
	public byte phase;
	public byte speed;
	public byte hue;
	public byte intensity;
	public byte jitter;
	public byte comp;
	public byte stamina;
	public byte[][] data = new byte[8][3];
	public byte[] bufferA = new byte[8];
	public byte[] bufferB = new byte[8];
	public int x;
	public int y;
	public char[] chars;
	public short calls;
	public short mask;
	public short depth;
	public short range;

	/**
	 * Returns 2^calls for calls below 6; from 6 up it starts again at 256, so 5 gives 32 but 6
	 * gives 256 and 7 gives 512.
	 */
	public final short getSize() {
		if (calls >= 6) {
			return (short) (256 << calls - 6);
		}
		return (short) (1 << calls);
	}
}
