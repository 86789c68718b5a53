import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage map: 20x10 px tiles, viewed through a window of the screen.
 */
public class TileMap {
	public static MainGameCanvas game;
	/** Tiles of the stage's own tileset, numbered after the base ones. */
	public static Image overlay;

	public int width;
	public int height;
	public int columns;
	public int rows;
	public byte[][] tileIds;
	public byte[] flags;
	/**
	 * Masks off the front bit 0x80 so the id indexes the flags and the tilesets.
	 */
	public int tileMask = 0x7F;
	public int refreshFrames;

	private final int viewX, viewY, viewW, viewH;
	private final boolean buffered;
	private boolean dirty;
	private Image base;
	private int baseCount;
	private Image buffer;
	private int offsetX, offsetY; // camera offset
	private int left, top; // map px at the view's corner
	private int drawnLeft = -1, drawnTop;

	/** The game never wraps the map, so wrapX and wrapY are not kept. */
	public TileMap(int x, int y, int w, int h, boolean buffered, boolean wrapX, boolean wrapY) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
		this.buffered = buffered;
	}

	/** Tile flags are the base tileset's (layout) then the stage tileset's (index). */
	public void load(byte[] layout, byte[] index, int tiles, String baseName, String over) {
		// One flag per base tile, so the layout's length is the number of base tiles.
		baseCount = layout.length;
		flags = layout;

		if (index != null) {
			// The flag for stage tile i sits at baseCount + i.
			flags = new byte[baseCount + index.length];
			System.arraycopy(layout, 0, flags, 0, baseCount);
			System.arraycopy(index, 0, flags, baseCount, index.length);
		}
		try {
			base = Image.createImage(baseName);
			overlay = over == null ? null : Image.createImage(over);
		}
		catch (IOException x) {
		}
	}

	/** Reads the map block: [tileset][columns][rows], then the tile ids row by row from the top. */
	public void loadLayout(byte[] hdr) {
		// & 255 lets sizes go up to 255.
		columns = hdr[1] & 255;
		rows = hdr[2] & 255;
		tileIds = new byte[rows][columns];

		for (int r = 0; r < rows; r++) {
			// Tile (r, c) is at byte 3 + r * columns + c. With 140 columns, row 2 column 130 is at
			// 413.
			System.arraycopy(hdr, 3 + r * columns, tileIds[r], 0, columns);
		}
		width = columns * 20;
		height = rows * 10;
		// -1 forces the buffered view to redraw.
		drawnLeft = -1;
	}

	public void scroll(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	/** Centres the view on (px - dx, py - dy), kept inside the map. */
	public void focus(int px, int py) {
		// On a map narrower than the view, the max gives 0.
		left = Math.max(0, Math.min(width - viewW, px - offsetX - (viewW >> 1)));
		top = Math.max(0, Math.min(height - viewH, py - offsetY - (viewH >> 1)));
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int toScreenX(int px) {
		return px - left + viewX;
	}

	public int toScreenY(int py) {
		return py - top + viewY;
	}

	public void paint(Graphics g) {
		if (!buffered) {
			drawView(g, viewX, viewY);
			return;
		}
		if (buffer == null) {
			buffer = Image.createImage(viewW, viewH);
			drawnLeft = -1;
		}
		// The buffer is redrawn only after a scroll, setDirty, or while refreshFrames counts down.
		// Otherwise it is just copied.
		if (left != drawnLeft || top != drawnTop || dirty || refreshFrames > 0) {
			drawView(buffer.getGraphics(), 0, 0);
			drawnLeft = left;
			drawnTop = top;
			dirty = false;
			if (refreshFrames > 0) {
				refreshFrames--;
			}
		}
		g.drawImage(buffer, viewX, viewY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawView(Graphics g, int x, int y) {
		// Starts at the row and column holding the view's corner, and stops past the view or the
		// map's end.
		for (int r = top / 10; r < rows && r * 10 < top + viewH; r++) {
			for (int c = left / 20; c < columns && c * 20 < left + viewW; c++) {
				drawTile(g, r, c, x + c * 20 - left, y + r * 10 - top);
			}
		}
	}

	public void drawTile(Graphics g, int row, int col, int x, int y) {
		int id = tileIds[row][col] & tileMask;
		Image img = base;

		// Ids at or above baseCount come from the overlay, counted from 0. With baseCount 12, id
		// 14 is overlay tile 2.
		if (id >= baseCount) {
			img = overlay;
			id -= baseCount;
		}
		// Each tileset is one strip of 20x10 px tiles.
		g.drawRegion(img, id * 20, 0, 20, 10, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Redraws one tile of the buffered view. */
	public void updateTile(int row, int col) {
		if (buffer != null) {
			// Drawn at the spot the buffer was made for, not at the current view.
			drawTile(buffer.getGraphics(), row, col, col * 20 - drawnLeft, row * 10 - drawnTop);
		}
	}

	/** View back to the start. */
	public void reset() {
		left = top = offsetX = offsetY = 0;
		drawnLeft = -1;
	}

	public void clear() {
		buffer = null;
	}

	public void release() {
		clear();
		base = null;
		overlay = null;
	}
}
