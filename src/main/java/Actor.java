import javax.microedition.lcdui.Graphics;

/**
 * A fighter on the map: the hero (kind 0), an enemy (1) or a neutral creature (2). x is its left edge,
 * y its feet (depth, 0 at the map's bottom); width is its horizontal extent, height its depth extent.
 */
public class Actor {
	public static MainGameCanvas game;
	public static TileMap map;
	/** The hero, whom enemies attack. */
	public static Actor focus;

	/** Per weapon: punch, kick, then the five shot weapons. */
	private static final byte[] DAMAGE = { 1, 2, 2, 2, 3, 3, 4 };
	private static final short[] REACH = { 30, 34, 100, 110, 120, 130, 140 } /* px */;
	/** Ms a mode lasts, 0 until changed: stand, walk, attack, hurt, dead, -, special. */
	private static final short[] DURATION = { 0, 0, 250, 300, 1000, 0, 800 };
	/** The first step of a knockback; each next one is half the last. */
	private static final int KNOCKBACK = 8 /* 1.5 px */;

	public int x;
	public int y;
	public int height;
	public int width;
	public int hp;
	public int maxHp;
	public int orientation; // 1 faces right
	public int kind;
	/** Its attack: 0 melee, 1 shooter, 2 none. */
	public int type;
	public int index; // slot in game.actors
	public int weapon;
	public int mode;
	public byte inputMask;
	public boolean alive;
	public boolean grounded; // false while knocked back
	public SpriteBank sprite;
	public SoundBank frame;
	public RandomUtil[] scripts;
	public ActionNode waypoint;
	/** When the current script step, or the pause after a script, ends. */
	public long timer;

	private RandomUtil script;
	private long modeEnd;
	private long comboStart;
	private int comboHits;
	private int push;
	private int homeX, homeY;
	private int goalX, goalY;

	/**
	 * The home spot set here is the centre that action 4 wanders around.
	 */
	public void place(int x, int y, int orientation, int kind) {
		this.x = homeX = x;
		this.y = homeY = y;
		this.orientation = orientation;
		this.kind = kind;
		alive = grounded = true;
		mode = 0;
		modeEnd = 0;
		waypoint = null;
		timer = 0;
	}

	public void bindSprites(SpriteBank bank) {
		sprite = bank;
		hp = maxHp = bank.hp;
		setMode(0, true, true);
		width = MainGameCanvas.scalePx(frame.w);
		height = 64 /* 6 px of depth */;
	}

	/** A timed mode (loop false) returns to stand when its time is up. */
	public void setMode(int m, boolean restart, boolean loop) {
		if (mode == m && !restart) {
			return;
		}
		mode = m;
		// Falls back to mode 0's frame when the bank has fewer frames than the mode number, e.g.
		// count 5 and mode 6 use frames[0].
		frame = game.soundBanks[sprite.frames[m < sprite.count ? m : 0]];
		// modeEnd 0 means the mode never times out. A looping mode, or one with no duration, gets
		// 0; hurt with loop false ends 300 ms from now.
		modeEnd = loop || DURATION[m] == 0 ? 0 : game.nowMillis + DURATION[m];
	}

	/** Switches once the current mode is over. */
	public void changeMode(int m) {
		// modeEnd 0 counts as over, so an untimed mode switches at once.
		if (game.nowMillis >= modeEnd) {
			setMode(m, false, true);
		}
	}

	public void resetState() {
		hp = maxHp;
		alive = grounded = true;
		setMode(0, true, false);
	}

	/** Camera back on this actor. */
	public void refresh() {
		game.cameraX = game.cameraY = 0;
	}

	public void paint(Graphics g) {
		int sx = map.toScreenX(MainGameCanvas.toScreenX(x));
		int sy = map.toScreenY(MainGameCanvas.toScreenY(y)) - frame.h;

		if (orientation == 1) {
			g.drawImage(MainGameCanvas.spriteImages[frame.image], sx, sy, Graphics.TOP | Graphics.LEFT);
		}
		else {
			game.drawTransformed(g, MainGameCanvas.spriteImages[frame.image], sx, sy, Graphics.TOP | Graphics.LEFT, 2 /* mirror */);
		}
	}

	public void update() {
		long now = game.nowMillis;

		// A timed mode that ends in dead calls die instead of going back to stand. The return
		// keeps a removed actor from acting.
		if (modeEnd != 0 && now >= modeEnd) {
			if (mode == 4 /* dead */) {
				die();
				return;
			}
			setMode(0, true, true);
		}
		// Knockback halves each tick: 8, 4, 2, 1, then 0, which moves 15 in all. Integer division
		// also takes -1 to 0, so both directions land again.
		if (!grounded) {
			move(push, 0);
			push /= 2;
			grounded = push == 0;
		}
		// While a timed mode runs (attack, hurt, dead, special), neither keys nor scripts act.
		if (modeEnd == 0) {
			if (kind == 0) {
				control(now);
			}
			else {
				think(now);
			}
		}
	}

	/** The hero follows the keys: inputMask bits 1 fire, 2 up, 4 down, 8 left, 0x10 right, 0x20 star, 0x40 pound. */
	private void control(long now) {
		int dx = ((inputMask & 0x10) != 0 ? 1 : 0) - ((inputMask & 8) != 0 ? 1 : 0);
		// Up is positive because y grows away from the map's bottom. Opposite keys held together
		// cancel to 0.
		int dy = ((inputMask & 2) != 0 ? 1 : 0) - ((inputMask & 4) != 0 ? 1 : 0);
		int step = MainGameCanvas.scalePx(sprite.speed); // depth moves at half speed

		if (dx != 0) {
			orientation = dx > 0 ? 1 : 0;

			// A return of 2 means the map's end was passed, which leaves the stage.
			if (move(dx * step, 0) == 2) {
				game.nextState = 7; // stage exit
			}
		}
		// Being blocked by a tile while moving up counts as a door. move only runs when dy is not
		// 0.
		if (dy != 0 && move(0, dy * step) == 1 && dy > 0) {
			game.atDoor = true; // a door
			game.nextState = 7;
		}
		// restart false keeps the walk animation running instead of restarting it every tick.
		setMode(dx != 0 || dy != 0 ? 1 : 0, false, true);

		if ((inputMask & 1) != 0) {
			game.inputMask &= ~1;
			attack(now);
		}
		else if ((inputMask & 0x20) != 0) {
			game.inputMask &= ~0x20;
			int w = game.selectedWeapon;

			do {
				// Wraps past the last weapon back to 0 until an unlocked one is found.
				w = (w + 1) % MainGameCanvas.weaponNameIds.length;
			} while (game.weaponUnlocks[w] == 0);
			selectWeapon(w);
			game.showToast(game.strings[MainGameCanvas.weaponNameIds[w]], w > 1);
		}
		else if ((inputMask & 0x40) != 0) {
			game.inputMask &= ~0x40;

			if (game.ammoCount > 0) {
				game.ammoCount--;
				game.redrawFlag = true;
				setMode(6, true, false);
				game.renderer.spawnEffect((short) 0x250, 10, x + (width >> 1), y);

				// Slot 0 is skipped, since spawned actors fill slots from 1. Null slots give sx -1
				// and are passed over.
				for (int i = 1; i < game.actors.length; i++) {
					Actor t = game.actors[i];
					int sx = t == null ? -1 : map.toScreenX(MainGameCanvas.toScreenX(t.x));

					if (sx >= 0 && sx < 176 && t.kind == 1) {
						t.hit(5, this);
					}
				}
			}
		}
	}

	private void selectWeapon(int w) {
		game.selectedWeapon = (byte) w;
		weapon = w;
		game.redrawFlag = true;
	}

	/** Hits the nearest enemy ahead within the weapon's reach. */
	private void attack(long now) {
		int w = game.selectedWeapon;
		setMode(2, true, false);
		game.playEffect(60 + w * 2, 60);

		// A shot weapon spends one use. This shot still uses weapon w; once the uses reach 0 the
		// hero falls back to punching.
		if (w > 1 && --game.weaponUnlocks[w] == 0) {
			selectWeapon(0);
		}
		game.redrawFlag = true;
		Actor target = null;

		for (int i = 1; i < game.actors.length; i++) {
			Actor t = game.actors[i];

			if (t != null && t.kind == 1 && t.hp > 0 && inReach(t, REACH[w])
					&& (target == null || Math.abs(t.x - x) < Math.abs(target.x - x))) {
				target = t;
			}
		}
		if (target != null) {
			target.hit(DAMAGE[w], this);
			game.renderer.spawnEffect(Renderer.hitEffects[w], 6, target.x + (target.width >> 1), target.y);
			game.hoverActor = target;
			game.scoreValue++;

			// Three hits within 1000 ms of the first make one combo. For example, hits at 0, 400
			// and 900 ms count; a hit at 1200 ms starts a new count.
			if (comboHits == 0 || now - comboStart > 1000) {
				comboHits = 0;
				comboStart = now;
			}
			if (++comboHits == 3) {
				game.comboCount++;
				comboHits = 0;
			}
		}
	}

	/** True when t is ahead within reach px (centre to centre) and a few px of depth. */
	private boolean inReach(Actor t, int reach) {
		// Centre-to-centre distance in screen px, positive when t is to the right.
		int d = MainGameCanvas.toScreenX(t.x + (t.width >> 1)) - MainGameCanvas.toScreenX(x + (width >> 1));
		// Allows 4 px behind the centre. Depth must lie within this actor's own height.
		return (orientation == 1 ? d >= -4 : d <= 4) && Math.abs(d) <= reach && Math.abs(t.y - y) <= height;
	}

	private void hit(int damage, Actor from) {
		// Once hp is 0, further hits are ignored, so the dead mode is not restarted.
		if (kind == 2 || hp <= 0) {
			return; // neutral actors are never hit
		}
		hp -= damage;
		game.redrawFlag = true;
		waypoint = null;

		if (hp <= 0) {
			hp = 0;
			setMode(4, true, false);
		}
		else {
			setMode(3, true, false);
			grounded = false;
			// Pushed away from the attacker: one standing to the left pushes toward +x.
			push = from.x < x ? KNOCKBACK : -KNOCKBACK;
		}
	}

	/** The end of the dead mode: game over for the hero, else the actor leaves. */
	private void die() {
		if (kind == 0) {
			game.insertScore();
			MainGameCanvas.pendingText = game.strings[47];
			game.screenMode = 6;
			game.dialogText = null;
			game.scheduledAt = game.nowMillis + 4000;
			return;
		}
		alive = false;
		// Clearing the slot frees it for Unit to spawn into.
		game.removeActor(index);
		game.actors[index] = null;
		game.killCount++;
		game.scoreValue += 10;
		game.redrawFlag = true;

		if (this == game.bossActor) {
			// Raises difficulty to levelIndex + 2, capped at 7, and never lowers it. Level 0 gives
			// 2; level 6 gives 7.
			if (game.difficulty < game.levelIndex + 2) {
				game.difficulty = (byte) Math.min(game.levelIndex + 2, 7);
			}
			game.screenMode = 3;
			game.subIndex = 0;
			game.advanceMenu(true);
		}
	}

	/** Runs the scripts: a usable one is picked at random (any when none is), its nodes in turn, then a pause. */
	private void think(long now) {
		if (waypoint == null) {
			if (now < timer) {
				setMode(0, false, true);
				return;
			}
			int n = 0;
			script = null;

			for (int i = 0; i < scripts.length; i++) {
				// Keeps the n-th usable script with chance 1/n, so each of the usable scripts is
				// equally likely.
				if (scripts[i].usable(this) && RandomUtil.random.nextInt(++n) == 0) {
					script = scripts[i];
				}
			}
			if (script == null) {
				script = scripts[RandomUtil.random.nextInt(scripts.length)];
			}
			start(script.head, now);
		}
		ActionNode node = waypoint;
		// Every step also ends at its timer, even if the walk has not arrived.
		boolean done = now >= timer;

		switch (node.action) {
		case 1:
			done |= walk(focus.x, focus.y, node.p1);
			break;
		case 2:
			// A strike happens once, and its step ends at once.
			strike();
			done = true;
			break;
		case 3:
		case 4:
			done |= walk(goalX, goalY, 0);
			break;
		}
		if (done) {
			start(node.next, now);

			if (waypoint == null) {
				timer = now + script.nextY() * 100;
			}
		}
	}

	private void start(ActionNode node, long now) {
		waypoint = node;

		if (node == null) {
			return;
		}
		// A 3000 ms limit applies to any step whose case does not set its own.
		timer = now + 3000;

		switch (node.action) {
		case 0:
			timer = now + node.p1 * 100;
			break;
		case 1:
			timer = now + node.p2 * 100;
			break;
		case 3:
			goalX = x + MainGameCanvas.scalePx(node.p1);
			// Depth is given in px and scaled by 32/3. For example, p2 6 gives 64, which is the
			// actor's height.
			goalY = y + ((node.p2 << 5) / 3);
			break;
		case 4:
			// A random goal within ±30 px of home across and ±30 px of depth.
			goalX = homeX + MainGameCanvas.scalePx(RandomUtil.random.nextInt(61) - 30);
			goalY = homeY + (((RandomUtil.random.nextInt(61) - 30) << 5) / 3);
			break;
		}
	}

	/** A step toward (gx, gy) until within px of it horizontally and level with it; true once there or blocked. */
	private boolean walk(int gx, int gy, int px) {
		int step = MainGameCanvas.scalePx(sprite.speed);
		int r = MainGameCanvas.scalePx(px);
		int dx = gx - x, dy = gy - y;
		// Steps toward gx but stops within r. With step 4 and r 20, dx 50 gives 4 and dx 22 gives
		// 2.
		int mx = dx > r ? Math.min(step, dx - r) : dx < -r ? -Math.min(step, -dx - r) : 0;
		int my = Math.max(-step, Math.min(step, dy));

		if (mx != 0) {
			orientation = mx > 0 ? 1 : 0;
		}
		// The non-short-circuit | tries both axes in the same tick.
		boolean moved = (mx != 0 && move(mx, 0) == 0) | (my != 0 && move(0, my) == 0);
		setMode(moved ? 1 : 0, false, true);
		// True when neither axis moved, whether because it arrived or was blocked on both.
		return !moved;
	}

	/** Attacks the hero once, by type: melee when close, shooter when level with him. */
	private void strike() {
		orientation = focus.x > x ? 1 : 0;

		if (type == 2 || kind != 1) {
			return;
		}
		setMode(2, true, false);
		game.playEffect(40, 60);

		// Melee reaches 24 px; a shooter reaches 176 px.
		if (inReach(focus, type == 0 ? 24 : 176)) {
			focus.hit(1, this);
			game.renderer.spawnEffect((short) (type == 0 ? 0x106 : 0x608), 6, focus.x + (focus.width >> 1), focus.y);
		}
	}

	/** Moves unless blocked: 0 moved, 1 blocked by a tile whose flag is not 0, 2 by the map's end. */
	private int move(int dx, int dy) {
		int px = MainGameCanvas.toScreenX(x + dx), py = MainGameCanvas.toScreenY(y + dy);
		int w = MainGameCanvas.toScreenX(width);

		if (px < 0 || px + w > map.width || py <= 0 || py >= map.height) {
			return 2;
		}
		// Only the feet row is checked, at the left and right edges. The - 1 keeps a right edge
		// lying on a tile boundary from testing the next tile: px 15 with w 5 checks column 0
		// only.
		byte[] row = map.tileIds[py / 10];

		// tileMask strips the front bit 0x80 before the flag lookup.
		if (map.flags[row[px / 20] & map.tileMask] != 0 || map.flags[row[(px + w - 1) / 20] & map.tileMask] != 0) {
			return 1;
		}
		x += dx;
		y += dy;

		if (dy != 0) {
			// A change of depth re-sorts the actor among the others.
			game.sortActor(index);
		}
		return 0;
	}
}
