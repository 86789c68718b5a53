import java.util.Random;

/**
 * Two ranges, an x range and a y range. As a spawn point: px offsets. As a script: usable while the
 * target is within the x range (px), followed by a pause drawn from the y range (tenths of a second).
 */
public class RandomUtil {
	public static Random random = new Random();
	/** The actor that the scripts follow: the hero. */
	public static Actor target;

	/** The first node of a script. */
	public ActionNode head;

	private byte minX, maxX, minY, maxY;

	public RandomUtil() {
	}

	public RandomUtil(byte[] src, int o) {
		minX = src[o];
		maxX = src[o + 1];
		minY = src[o + 2];
		maxY = src[o + 3];
	}

	private static int between(int min, int max) {
		return max > min ? min + random.nextInt(max - min + 1) : min;
	}

	public int nextX() {
		return between(minX, maxX);
	}

	public int nextY() {
		return between(minY, maxY);
	}

	/** True while the horizontal px distance from a to the target is in the x range. */
	public boolean usable(Actor a) {
		int d = Math.abs(MainGameCanvas.toScreenX(target.x - a.x));
		return d >= minX && d <= maxX;
	}
}
