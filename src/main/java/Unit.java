/**
 * A unit of the stage: spawns its actor when its spot comes into view and its delay is over.
 */
public class Unit {
	public static MainGameCanvas game;
	/** When the stage began, 0 until its first update. */
	private static long stageStart;

	/** Spawn spot in map px, y from the top. */
	public short x;
	public short y;
	/** Ms after the stage's start. */
	public short delay;
	public byte spriteId;
	/** The actor's kind: 0 hero side, 1 enemy, 2 neutral. */
	public byte kind;
	/** Its attack: 0 melee, 1 shooter, 2 none. */
	public byte type;
	public boolean boss;
	public boolean enabled;
	public boolean visible;
	public RandomUtil spawnPoint;
	public RandomUtil[] actions;

	public static void clearAll() {
		stageStart = 0;
	}

	public void update(long now) {
		// The first update of a stage starts the clock. clearAll resets it for the next stage.
		if (stageStart == 0) {
			stageStart = now;
		}
		if (!enabled || now - stageStart < delay) {
			return;
		}
		if (!visible) {
			TileMap map = MainGameCanvas.tileMap;
			int sx = map.toScreenX(x), sy = map.toScreenY(y);
			// Once seen, a unit stays visible, so it can wait for a free slot after scrolling out
			// of view. The screen is 176x156.
			visible = sx >= 0 && sx < 176 && sy >= 0 && sy < 156;
		}
		int slot = 1;

		// Finds the first free slot from 1.
		while (slot < game.actors.length && game.actors[slot] != null) {
			slot++;
		}
		if (!visible || slot == game.actors.length) {
			return;
		}
		int px = x, py = y;

		if (spawnPoint != null) {
			px += spawnPoint.nextX();
			py += spawnPoint.nextY();
		}
		int wx = MainGameCanvas.scalePx(px);
		Actor a = new Actor();
		// Faces the hero. The spot's y counts from the top and is turned into depth.
		a.place(wx, MainGameCanvas.toWorldY(py), Actor.focus.x > wx ? 1 : 0, kind);
		a.bindSprites(game.spriteBanks[spriteId]);
		a.type = type;
		a.scripts = actions;
		a.index = slot;
		game.actors[slot] = a;
		game.placeActor(slot);
		// Spawns only once.
		enabled = false;

		if (boss) {
			game.bossActor = a;

			// The boss opens screen mode 2 only when the level has sequence 2.
			if (game.levelSeqs[2] != null) {
				game.screenMode = 2;
				game.subIndex = 0;
				game.advanceMenu(true);
			}
		}
	}
}
