/**
 * Holds one character's record as public mutable fields: hit points, stats, experience, equipment
 * indices, eight spell slots with charges, sprite slots, name and class, with no checks on any
 * value. Its one method turns classId into a single-bit mask.
 */
public final class TileInfo {
	public short hitPoints;
	public short maxHitPoints;
	public byte statusBits;
	public byte memberLevel;
	public byte agilityStat;
	public byte strengthStat;
	public byte intelligenceStat;
	public int experiencePoints;
	public byte vitalityStat;
	public byte luckStat;
	public byte weaponIndex;
	public byte shieldIndex;
	public byte helmIndex;
	public byte glovesIndex;
	public byte armorIndex;
	public byte[][] knownSpells = new byte[8][3];
	public byte[] spellCharges = new byte[8];
	public byte[] maxSpellCharges = new byte[8];
	public int menuSpriteSlot;
	public int fieldSpriteSlot;
	public char[] nameChars;
	public short classId;
	public short baseAccuracy;
	public short baseEvasion;
	public short range;

	/**
	 * Returns 2^classId for classId below 6; from 6 up it starts again at 256, so 5 gives 32 but 6
	 * gives 256 and 7 gives 512.
	 */
	public final short getClassMask() {
		if (classId >= 6) {
			// The short cast keeps only the low 16 bits, so classId 13 yields -32768 and 14 or
			// more yields 0.
			return (short) (256 << classId - 6);
		}
		return (short) (1 << classId);
	}
}
