/**
 * A sprite bank: an actor's hp and speed and its frame for each mode.
 */
public class SpriteBank {
	public static MainGameCanvas owner;

	public int id;
	public int count;
	public byte[] frames;
	public boolean boss;
	public int hp;
	/** Px a tick. */
	public int speed;

	/** Block id of sp: [flags bit0 boss][hp][speed][count][count frame ids]. */
	public SpriteBank(LevelFile sp, int id) {
		byte[] b = sp.readBlock(id);
		this.id = id;
		boss = (b[0] & 1) != 0;
		// hp, speed and count are signed bytes, so they hold 0 to 127.
		hp = b[1];
		speed = b[2];
		count = b[3];
		frames = new byte[count];
		// The frame ids start at byte 4, one per mode.
		System.arraycopy(b, 4, frames, 0, count);
	}

	/** Asks for the images of its frames. */
	public void load() {
		for (int i = 0; i < count; i++) {
			owner.spriteImageNeeded[owner.soundBanks[frames[i]].image] = true;
		}
	}
}
