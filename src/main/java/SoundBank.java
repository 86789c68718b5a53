/**
 * A sprite frame: its image, size and flags.
 */
public class SoundBank {
	public int image;
	public int w;
	public int h;
	/** Bit 0: a hurt frame. */
	public int flags;

	/** Block id of bp: [image][w][h][flags]. */
	public SoundBank(LevelFile bp, int id) {
		byte[] b = bp.readBlock(id);
		image = b[0] & 255;
		w = b[1] & 255;
		h = b[2] & 255;
		flags = b[3];
	}
}
