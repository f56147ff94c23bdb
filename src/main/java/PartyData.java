/**
 * The party and its progress: what a save record holds, in the order loadSaveData and
 * saveSaveData read and write it.
 */
public final class PartyData {
	public TileInfo[] units = new TileInfo[4];
	public short[][] itemSlots = new short[64][2]; // {id, count}, id 0 = free
	public short[] keyItemSlots = new short[20]; // key items
	public short locationId; // tile under the player
	public int gold;
	public int playSeconds;
	public int stepCount;
	public short mapId = -1; // 0 = world map, -1 = no position
	public int[] position = new int[3]; // x, y, direction on the world map
	public int[] shipPosition = new int[3];
	public int[] localPosition = new int[3]; // x, y, direction
	public int[] flyingShipPosition = new int[3];
	public short travelMode; // 0 walking, 1 canoe, 2 ship, 3 flying ship
	public boolean[] storyFlags = new boolean[256];
	public boolean[] cleared = new boolean[256]; // chests taken
	public short floorLayer;
	public short turn;
	/**
	 * Nine warps of four shorts each fit in the 36 slots.
	 */
	public short[] warpHistory = new short[36]; // map, x, y, layer per warp
	/**
	 * Index of the last short written, so one warp makes it 3.
	 */
	public byte warpHistoryTop = -1; // -1 = empty
	public char[] caption; // location caption, not saved

	/**
	 * Every unit exists from the start, so readers never meet a null member.
	 */
	public PartyData() {
		for (int i = 0; i < units.length; i++)
			units[i] = new TileInfo();
	}
}
