/**
 * The party and its progress: what a save record holds, in the order loadSaveData and
 * saveSaveData read and write it.
 */
public final class PartyData {
	public TileInfo[] units = new TileInfo[4];
	public short[][] itemSlots = new short[64][2]; // {id, count}, id 0 = free
	public short[] accessorySlots = new short[20]; // key items
	public short locationId; // tile under the player
	public int gold;
	public int playSeconds;
	public int wins; // steps walked
	public short stageKind = -1; // map id, 0 = world map, -1 = no position
	public int[] position = new int[3]; // x, y, direction on the world map
	public int[] shades = new int[3]; // ship position
	public int[] palette = new int[3]; // position on a local map
	public int[] tints = new int[3]; // flying vehicle position
	public short lastEvent; // travel mode
	public boolean[] unlocked = new boolean[256]; // story flags
	public boolean[] cleared = new boolean[256]; // chests taken
	public short dayCount; // floor layer
	public short turn;
	public short[] stats = new short[36]; // warp history: map, x, y, layer per warp
	public byte mode = -1; // warp history top
	public char[] caption; // location caption, not saved

	public PartyData() {
		for (int i = 0; i < units.length; i++)
			units[i] = new TileInfo();
	}
}
