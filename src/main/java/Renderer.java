import javax.microedition.lcdui.Graphics;

/**
 * Draws what lies over the actors: the map's front tiles and the hit effects, each at its depth.
 */
public class Renderer {
	/** Set when the map's front tiles must be listed again. */
	public static boolean dirty;
	/** Hit-effect kind per weapon. */
	public static byte[] hitEffects;

	private static final int[] COLOURS = { 0xffcc00, 0xff4400, 0xffffff, 0x44ccff, 0xff00ff, 0x00ff66, 0xff0000, 0x8888ff };
	private static final int EFFECTS = 8;

	public boolean ready;

	private final MainGameCanvas game;
	private short[] kind;
	private int[] life, age, fxX, fxY;
	private boolean[] fxDrawn;
	private byte[][] front; // per row, the columns of its front tiles
	private boolean[] rowDrawn;

	public Renderer(MainGameCanvas game) {
		this.game = game;
	}

	public void init() {
		kind = new short[EFFECTS];
		life = new int[EFFECTS];
		age = new int[EFFECTS];
		fxX = new int[EFFECTS];
		fxY = new int[EFFECTS];
		fxDrawn = new boolean[EFFECTS];
		ready = true;
	}

	/** An effect at world x, y: low byte of kind the radius in px, high byte the colour; life in 50 ms steps. */
	public void spawnEffect(short kind, int life, int x, int y) {
		// Takes the first expired slot. When all 8 are live, slot 0 is overwritten.
		int slot = 0;

		for (int i = 0; i < EFFECTS; i++) {
			if (age[i] >= this.life[i]) {
				slot = i;
				break;
			}
		}
		this.kind[slot] = kind;
		// Stored in ms: a life of 6 lasts 300 ms.
		this.life[slot] = life * 50;
		age[slot] = 0;
		fxX[slot] = x;
		fxY[slot] = y;
	}

	public void update(int delta, TileMap map) {
		for (int i = 0; i < EFFECTS; i++) {
			age[i] += delta;
		}
		if (dirty) {
			dirty = false;
			refresh();
		}
	}

	/** Lists the front tiles (id & 0x80) of each row. */
	public void refresh() {
		TileMap map = MainGameCanvas.tileMap;
		// A row without front tiles stays null and is skipped when drawing.
		front = new byte[map.rows][];
		rowDrawn = new boolean[map.rows];

		for (int r = 0; r < map.rows; r++) {
			int n = 0;
			byte[] cols = new byte[map.columns];

			for (int c = 0; c < map.columns; c++) {
				if ((map.tileIds[r][c] & 0x80) != 0) {
					// Columns are kept as bytes and read back with & 255, so columns up to 255
					// hold.
					cols[n++] = (byte) c;
				}
			}
			if (n > 0) {
				front[r] = new byte[n];
				System.arraycopy(cols, 0, front[r], 0, n);
			}
		}
	}

	public void reset() {
		for (int i = 0; i < EFFECTS; i++) {
			life[i] = 0;
		}
	}

	public void beginFrame() {
		for (int i = 0; i < EFFECTS; i++) {
			fxDrawn[i] = false;
		}
		for (int r = 0; front != null && r < front.length; r++) {
			rowDrawn[r] = false;
		}
	}

	/** Draws the front rows and effects not drawn yet at world depth depthY or farther. */
	public void drawLayer(Graphics g, TileMap map, int depthY) {
		for (int r = 0; front != null && r < front.length; r++) {
			// A row's depth is its bottom edge. It is drawn by the first call at that depth or
			// nearer, and rowDrawn stops a second draw in the same frame, so beginFrame must run
			// first.
			if (front[r] != null && !rowDrawn[r] && MainGameCanvas.toWorldY((r + 1) * 10) >= depthY) {
				rowDrawn[r] = true;

				for (int i = 0; i < front[r].length; i++) {
					int c = front[r][i] & 255;
					map.drawTile(g, r, c, map.toScreenX(c * 20), map.toScreenY(r * 10));
				}
			}
		}

		for (int i = 0; i < EFFECTS; i++) {
			if (age[i] < life[i] && !fxDrawn[i] && fxY[i] >= depthY) {
				fxDrawn[i] = true;
				int x = map.toScreenX(MainGameCanvas.toScreenX(fxX[i]));
				int y = map.toScreenY(MainGameCanvas.toScreenY(fxY[i]));
				// The ring grows from 1 px to 1 + the low byte over its life. For 0x106 at age 150
				// of 300, the radius is 1 + 6 * 150 / 300 = 4.
				int radius = 1 + ((kind[i] & 255) * age[i]) / life[i];
				// Only three bits of the high byte are used, giving one of 8 colours.
				g.setColor(COLOURS[(kind[i] >> 8) & 7]);
				g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
				// The filled core is half the ring's radius.
				radius >>= 1;
				g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
			}
		}
	}
}
