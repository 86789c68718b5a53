/*
 * Runs a small mobile platform game on one canvas: each call to run either performs one pending
 * screen transition chosen by nextState (title, new game, pause, resume, stage change, next level)
 * or advances one frame of play, updating actors and units, scrolling the tile map, timing the
 * toast and repainting synchronously. Loading a level runs a fixed chain, loadLevel to loadStage
 * to buildUnits to loadSprites to loadSpriteImages, and every step calls advanceLoad so paint can
 * show a progress bar while loading is set. Key events only set or clear bits in inputMask, which
 * run copies into the hero actor on each frame. Other classes share the static tileMap, player and
 * images, and the static coordinate helpers convert between world units and map pixels. Sound and
 * music switches, a start-level limit and five high scores are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main Midlet Gamecanvas
 */
public final class MainGameCanvas extends GameCanvasBase implements Runnable {
	/** List of fixed games images. */
	public static Image[] images = new Image[31];

	/**
	 * Created by startLoader with this canvas and 35, and halted and dropped by stopLoader.
	 */
	public LoaderThread loader;

	/**
	 * True while the menu is shown: keys go to handleMenuKey, paint draws the title HUD and menu
	 * label, and keyReleased leaves inputMask alone.
	 */
	public boolean onTitle = true;
	/**
	 * True while the title level plays in the background; set false by startGame and showTitle,
	 * and resumeGame does nothing while it is true.
	 */
	public boolean freePlay = true;
	/**
	 * Pending transition for run; 0 means none. run handles 1 and 3 (back to title), 4 (title with
	 * music), 5 and 6 (start a level), 7 (stage move), 8 (next level), 9 (pause) and 10 (resume).
	 */
	public byte nextState = 0;
	/**
	 * Level index passed to startGame when nextState is 5 or 6.
	 */
	public byte nextArg;
	/**
	 * Stays false until the first play frame has run; until then paint shows the splash and draws
	 * the load bar in its lower position.
	 */
	public boolean frameDrawn = false;

	/**
	 * Menu item texts indexed by item id; slots 5 to 7 are never filled, and setMenuMode never
	 * enables them.
	 */
	public String[] menuLabels;
	/**
	 * Per item list of selectable values, or null when the item has none; item 8 shares item 4's
	 * on/off list.
	 */
	public String[][] menuValues;
	public byte[] menuValueIndex;
	/**
	 * Which items UP and DOWN may land on; rewritten by setMenuMode.
	 */
	public boolean[] menuEnabled;
	public byte menuSelection;
	/**
	 * Title sequence page, moved on every 4000 ms by drawCutscene; -1 means the sequence restarts
	 * on the next call.
	 */
	public byte cutsceneStep;
	public long cutsceneTimer;
	/**
	 * Horizontal scroll passed to tileMap.scroll on every frame; drawDialog sets it while the
	 * current sequence flag is 512.
	 */
	public int cameraX;
	public byte cameraY;
	public boolean busy = false;
	/**
	 * Stage index that state 7 passes to moveToTarget; moveToTarget sets it back to -1 once a move
	 * is done.
	 */
	public byte pendingStage = -1;
	public int tickCount = 0;
	public int attempts = 0;
	public int retries = 0;
	public Font labelFont;
	public Font titleFont;
	/**
	 * One slot per sprite bank (34); spriteNeeded marks the banks the current stage uses, and
	 * loadSprites frees the rest.
	 */
	public SpriteBank[] spriteBanks;
	public boolean[] spriteNeeded;
	/**
	 * Banks read from /res/bp, 45 slots; soundRefs counts how many frame entries of the needed
	 * sprite banks name each one, and a bank with a count of 0 is freed.
	 */
	public SoundBank[] soundBanks;
	public byte[] soundRefs;
	/**
	 * 236 decoded images, read 32 per file by loadSpriteImages; spriteImageNeeded marks which ones
	 * the stage keeps.
	 */
	public static Image[] spriteImages;
	public boolean[] spriteImageNeeded;
	/**
	 * Shown until the first paint after loading ends; while it is non-null keyPressed ignores all
	 * keys.
	 */
	public static Image splashImage;
	/**
	 * Map size in world units, from scalePx of the tile map's pixel size.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Blink state of the message icon in drawMessage; fxNextTime is when it flips next and
	 * fxEndTime is when the message ends, with 0 meaning the timer has not started.
	 */
	public boolean fxActive;
	public long fxNextTime;
	public long fxEndTime;
	/**
	 * Static because the static coordinate helpers read its height; toScreenY, toWorldY and rowToY
	 * need it loaded first.
	 */
	public static TileMap tileMap;
	public int viewWidth;
	public int viewHeight;
	public Renderer renderer;
	/**
	 * Seven actor slots; slot 0 always holds the hero, which unloadStage never clears.
	 */
	public Actor[] actors;
	/**
	 * Actor indices in draw order, sorted by descending world y, with -1 in every unused slot
	 * after the last used one.
	 */
	public byte[] actorOrder;
	public static Actor player;
	/**
	 * Actor the camera follows; its hp also drives the HUD health gauge.
	 */
	public Actor cameraTarget;
	public Actor bossActor;
	/**
	 * Units of the current stage, rebuilt by buildUnits; unitCount is how many run updates.
	 */
	public Unit[] units;
	public byte unitCount;
	public char[] textBuffer = new char[6];
	/**
	 * Game clock in milliseconds: wall time minus pausedMillis, so paused time and long stalls are
	 * left out.
	 */
	public long nowMillis;
	/**
	 * Milliseconds since the previous frame, capped at 200 by updateTime.
	 */
	public int frameDelta;
	public int pausedMillis;
	/**
	 * Wall time when the pause menu opened; resumeGame adds the time since then to pausedMillis.
	 */
	public long startMillis;
	/**
	 * During play the HUD is only redrawn when this is set; paint sets it again on every frame
	 * that shows a dialog.
	 */
	public boolean redrawFlag = true;
	/**
	 * Stored as points divided by ten: the HUD and high score list append a literal 0, and the
	 * stage bonus is divided by 10 before it is added.
	 */
	public int scoreValue = 0;
	/**
	 * Each kill and each combo is worth 500 on the stage stats screen.
	 */
	public int killCount;
	public int comboCount;
	/**
	 * Seven score digits plus the trailing '0' written by formatScore.
	 */
	public char[] digitBuffer = new char[8];
	/**
	 * Drawn as a single digit from the HUD digit strip, so only 0 to 9 display correctly.
	 */
	public byte ammoCount = 2;
	/**
	 * One entry per weapon: -1 for weapons 0 and 1, and 6 or 0 for the others depending on the
	 * level's unlock bits; drawHud shows the selected entry as up to six bullet icons.
	 */
	public byte[] weaponUnlocks;
	public byte selectedWeapon;
	public static String pendingText;
	/**
	 * Only its length (7) is used here, as the end of the weapon unlock loop in startGame.
	 */
	public static final byte[] weaponNameIds = { 19, 20, 21, 22, 23, 24, 25 };
	/**
	 * x and y byte pairs for the seven weapon slot markers, y measured from the HUD top at 156;
	 * read from /res/aG.
	 */
	public byte[] slotCoords;
	public int[] highScores; // 5 hiscores
	/**
	 * Locale block 0; levelLines holds block 1 + level for the current level's dialog.
	 */
	public String[] strings;
	public String[] levelLines;
	public int levelIndex;
	public int stageIndex;
	/**
	 * -1 when no dialog is shown; 0 to 3 select a sequence in levelSeqs, 4 is the stage stats
	 * screen and 6 shows pendingText.
	 */
	public int screenMode;
	public int subIndex;
	/**
	 * Built lazily by drawDialog; setting it to null makes the next paint rebuild it from the
	 * current sequence entry.
	 */
	public StringBuffer dialogText;
	/**
	 * High byte of the current sequence entry: 256 and 512 pick HUD icons 3 and 9, 512 also turns
	 * on the dialog autoscroll, and -99 marks a finished sequence.
	 */
	public short currentFlag = -2;
	public short prevFlag = -1;
	public Font currentFont;
	public boolean transitioning;
	/**
	 * nowMillis deadline after which run sets nextState to 4; -1 turns it off.
	 */
	public long scheduledAt = -1;
	/**
	 * Held input bits: 1 fire, 2 up, 4 down, 8 left, 0x10 right, 0x20 star, 0x40 pound.
	 */
	public byte inputMask;
	public int lastKey;
	public int lastGameAction;
	public String toastText;
	/**
	 * nowMillis when the toast appeared; 0 or -1 means no toast is showing.
	 */
	public long toastStart = 0;
	/**
	 * 0 draws the toast at the top right, any other value at the top left; showToast copies the
	 * player's orientation here.
	 */
	public int toastSide=0;
	public boolean toastBullets;
	/**
	 * Toast box height in pixels, eased between 0 and lineHeight by run.
	 */
	public int toastHeight;
	public int lineHeight;
	/**
	 * Tile the player is placed on when a stage loads.
	 */
	public int targetCol;
	public int targetRow;
	/**
	 * Actor whose health bar paint draws at the top of the screen.
	 */
	public Actor hoverActor;
	/**
	 * At step 17 the health bar may also be drawn for the player.
	 */
	public int tutorialStep;
	public int stepCounter;
	/**
	 * Upper bound for the start level menu item: values at or above it are skipped; saved with the
	 * settings.
	 */
	public byte difficulty = 1;
	private boolean loading;
	private int loadProgress;
	private int loadProgressMax;
	/**
	 * Makes moveToTarget match door exits near the player instead of the left or right map edge;
	 * cleared after each search.
	 */
	public boolean atDoor;
	/**
	 * Limits state 7 to one moveToTarget call every 250 ms of game time.
	 */
	public long nextStageTry;
	public static int instances = 0;
	/**
	 * Bits 2 to 6 unlock weapons 2 to 6 in startGame.
	 */
	public byte unlockedFlags;
	public byte startStage;
	public byte startRow;
	public byte startCol;
	/**
	 * Tileset of the loaded tile map; loadStage rebuilds the map only when a stage needs a
	 * different one.
	 */
	public byte loadedTileset = -1;
	/**
	 * Four optional dialog sequences per level; each short holds a levelLines index in its low
	 * byte and a flag in its high byte.
	 */
	public short[][] levelSeqs;
	public byte stageCount;
	/**
	 * Per stage key; a stage's header block in /res/p<level> is at twice its key minus the first
	 * key.
	 */
	public short[] stageKeys;
	/**
	 * Per stage exit records packed as side << 16 | target stage << 8 | entry record.
	 */
	public int[][] stageData;
	public int messageX;
	public int messageY;
	public long messageTimer;
	/**
	 * Text whose line layout is cached in wrapWidth, wrapHeight, wrapBreaks and wrapLines;
	 * drawSpeechBubble redoes the layout only when the text changes.
	 */
	private String cachedText;
	private int wrapWidth;
	private int wrapHeight;
	private int[] wrapBreaks;
	private String[] wrapLines;

	/**
	 * The static hooks on Renderer, Actor, SpriteBank and Unit are set before any loading;
	 * settings load before initMenus because the menu's initial values read musicOn, sfxOn and
	 * difficulty, and strings must exist before the labels are taken from it.
	 */
	public MainGameCanvas(Joe midlet) {
		this.midlet = midlet;

		try {
			// If the splash cannot be read it stays null, and paint then just skips it.
			splashImage = Image.createImage("/res/kj.png");
		}
		catch (Exception x) {
		}

		renderer = new Renderer(this);
		Actor.game = this;
		SpriteBank.owner = this;
		Unit.game = this;

		spriteBanks = new SpriteBank[34];
		spriteNeeded = new boolean[34];
		soundBanks = new SoundBank[45];
		soundRefs = new byte[45];
		spriteImages = new Image[236];
		spriteImageNeeded = new boolean[236];
		// unloadStage's clearing loop stops before index 0, so the hero's bank 0 is never
		// unloaded.
		spriteNeeded[0] = true;
		weaponUnlocks = new byte[6 + 1];
		weaponUnlocks[0] = -1;
		weaponUnlocks[1] = -1;
		actors = new Actor[7];
		actorOrder = new byte[7];
		loadSettings();
		strings = loadLocaleStrings(0);
		initMenus();
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		currentFont = labelFont;

		// Six pixels of padding over the font height; this is the full height the toast grows to.
		lineHeight = labelFont.getHeight() + 6;
		// The first call to run then sets up the title screen.
		nextState = 4;
	}

	/**
	 * Synchronized with stopLoader so that at most one loader is ever held here.
	 */
	public synchronized void startLoader() {
		stopLoader();
		loader = new LoaderThread(this, 35);
	}

	public synchronized void stopLoader() {
		if (loader != null) {
			loader.halt();
			// Gives the halted thread a chance to run before the reference is dropped.
			Thread.yield();
			loader = null;
		}
	}

	public void hideNotify() {
		pauseIfActive();
	}

	/**
	 * A pause is only requested during play and outside loading; inputMask is cleared so keys held
	 * when focus went away do not stay pressed.
	 */
	public void pauseIfActive() {
		if (!onTitle && !loading)
			nextState = 9 /* StateMachine_Paused */;
		inputMask=0;
	}

	public void showNotify() {
		inputMask=0;
	}

	/**
	 * A call that finds nextState set performs only that transition and returns without updating
	 * or drawing; otherwise it runs one frame. Exceptions are swallowed so a failed frame does not
	 * end the caller.
	 */
	public void run() {
		try {
			if (nextState != 0) {
				int oldState = nextState;

				switch (nextState) {
				case 1 /* StateMachine_Quiting */:
				case 3 /* StateMachine_Ending */:
					returnToTitle();
					break;
				case 4 /* StateMachine_Menu */:
					returnToTitle();
					playMusic(0);
					break;
				case 5 /* StateMachine_Preshow */:
					startGame(nextArg);
					break;
				case 6 /* StateMachine_Begining */:
					startGame(nextArg);
					break;
				case 7:
					if (nowMillis > nextStageTry) {
						nextStageTry = nowMillis + 250;
						moveToTarget(pendingStage);
					}
					break;
				case 8 /* StateMachine_Await */:
					advanceLevel();
					break;
				case 9 /* StateMachine_Paused */:
					showTitle();
					break;
				case 10 /* StateMachine_Resuming */:
					resumeGame();
					break;
				}
				// A handler that set a different state, as advanceLevel does with 3, keeps it for
				// the next call; otherwise the request is done.
				if (oldState == nextState) {
					nextState = 0;
				}
				return;
			}

			// Refreshes nowMillis and frameDelta before anything that depends on game time.
			updateTime();
			// The hero reads held keys from its own copy of the mask.
			actors[0 /* Values_HeroStart */].inputMask = inputMask;

			int diff;

			// actors and units only move while no dialog is shown
			if (freePlay || screenMode == -1 || (screenMode < 4 /* Values_MenuNoGame */ && levelSeqs[screenMode] == null)) {
				// Actors and units are updated from the highest index down.
				for (int i = actors.length - 1; i >= 0; i--) {
					Actor a = actors[i];
					if (a != null && a.alive) {
						a.update();
					}
				}

				for (int i = unitCount - 1; i >= 0; i--) {
					units[i].update(nowMillis);
				}
				// Without a map there is nothing to scroll or draw yet.
				if (tileMap == null) {
					return;
				}
			}
			if (tileMap != null) {
				renderer.update(frameDelta, tileMap);
			}
			// Scroll first, then focus the view on the camera target's map pixel position.
			tileMap.scroll(cameraX, cameraY);
			tileMap.focus(toScreenX(cameraTarget.x), toScreenY(cameraTarget.y));

			tileMap.setDirty(false);

			if (scheduledAt >= 0 && (nowMillis > scheduledAt)) {
				nextState = 4 /* StateMachine_Menu */;
				scheduledAt = -1;
			}

			// The toast grows over 250 ms, holds, and shrinks over the last 250 ms of 2500. With
			// lineHeight 20: diff 125 gives 10, diff 1000 gives 20, diff 2375 gives 20 * (250 -
			// 125) / 250 = 10, and past 2500 it is cleared.
			if (toastStart > 0) {
				diff = (int) (nowMillis - toastStart);
				if (diff > 2500 /* TOAST_DUR */) {
					toastHeight = 0;
					toastStart = -1;
					toastText = null;
				}
				else if (diff < 250 /* TOAST_STEP */) {
					toastHeight = (lineHeight * diff) / 250 /* TOAST_STEP */;
				}
				else if (diff < 2250 /* TOAST_DUR - TOAST_STEP */) {
					toastHeight = lineHeight;
				}
				else {
					toastHeight = (lineHeight * (250 /* TOAST_STEP */ - (diff - (2250 /* TOAST_DUR - TOAST_STEP */)))) / 250 /* TOAST_STEP */;
				}
			}

			// serviceRepaints waits until paint has finished, so the frame is drawn before the
			// next call.
			frameDrawn = true;
			repaint();
			serviceRepaints();
		}
		catch (Exception x) {
		}
	}

	/**
	 * Before the first play frame and during any load it draws only the splash and progress bar;
	 * after that it draws the map, actors in depth order, the health bar, the HUD or menu, dialogs
	 * and the toast.
	 */
	public void paint(Graphics g) {
		boolean first = false;

		// First paint: a white screen with the splash centred at x 88.
		if (!frameDrawn) {
			first = true;

			if (splashImage != null) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 204 /* GAME_HEIGHT */);
				g.drawImage(splashImage, 88, 62, Graphics.TOP | Graphics.HCENTER);
			}

			// When not loading, the bar is drawn with whatever progress is recorded and painting
			// stops here until a frame has run.
			if (!loading) {
				drawLoadBar(g, first);
				return;
			}
		}

		if (loading) {
			drawLoadBar(g, first);
			return;
		}
		// Reached only once loading is over, so the splash is freed for good.
		splashImage = null; // Stop splashing
		if (tileMap == null) {
			return; // waiting to start
		}

		tileMap.paint(g);
		// Actors and map layers are clipped to the 156 pixel play area above the HUD.
		g.setClip(0, 0, 176, 156);
		g.setColor(0xffffff);

		renderer.beginFrame();

		// Renderer layers up to each actor's top edge (y minus half its height) are drawn before
		// that actor, so map layers and sprites overlap in depth order.
		for (int i = 0; i < actors.length; i++) {
			if (actorOrder[i] >= 0) {
				Actor a = actors[actorOrder[i]];
				renderer.drawLayer(g, tileMap, (a.y - (a.height >> 1)));

				// Dead actors are skipped, and the player is hidden while screenMode is 6.
				if (a.alive && (a != player || screenMode != 6)) {
					a.paint(g);
				}
			}
		}

		// draw overlay
		renderer.drawLayer(g, tileMap, 0);
		g.setClip(0, 0, 176, 204 /* GAME_HEIGHT */);

		// Drawn only for a living, damaged actor with hp above 0; the player's own bar shows only
		// at tutorial step 17.
		if (hoverActor != null && hoverActor.alive && hoverActor.hp > 0 && hoverActor.hp != hoverActor.maxHp
				&& (hoverActor != player || tutorialStep == 17 /* STEP_HP */)) {
			// Red when one hit point is left and bit 0 of the current frame's flags is set, green
			// otherwise.
			if (hoverActor.hp <= 1 && (hoverActor.frame.flags & 1) == 1) {
				g.setColor(0xff0000);
			}
			else {
				g.setColor(0x00ff00);
			}

			// 16 pixels wide, or 50 for an actor whose sprite is a boss.
			int w = 16;

			if (hoverActor.sprite != null && hoverActor.sprite.boss) {
				w = 50;
			}

			// Centres the bar over the actor: with w 16 it starts 6 pixels left of the actor's
			// screen centre.
			int x = tileMap.toScreenX(toScreenX(hoverActor.x + (hoverActor.width / 2))) - ((w / 2) - 2);
			// Fill length scales with health: 3 of 10 hp on a 16 pixel bar gives 4 pixels.
			g.fillRect(x, 5, (hoverActor.hp * w) / hoverActor.maxHp, 5);
			g.setColor(0xffffff);
			g.drawRect(x - 2, 3, w + 4, 8);
		}

		// On the title the HUD is drawn every frame; during play only when redrawFlag is set.
		if (onTitle) {
			drawHud(g);

			if (freePlay) {
				drawCutscene(g);
			}

			drawMenuLabel(g);
		}
		else {
			if (redrawFlag) {
				redrawFlag = false;
				drawHud(g);
			}
			// A dialog is open when screenMode is 4 or more, or names a sequence this level has.
			if (screenMode != -1 && (screenMode >= 4 /* Values_MenuNoGame */ || (levelSeqs[screenMode] != null))) {
				drawDialog(g);
				redrawFlag = true;
			}
		}

		// Requires the bullet image, which is loaded by loadFrontImages.
		if (toastStart > 0 && images[2/* bullet */] != null) {
			// Text width plus 10 pixels of padding, plus 30 for six bullet icons 5 pixels apart.
			int w = labelFont.stringWidth(toastText) + 10;

			if (toastBullets) {
				w += 5 * 6;
			}

			g.setColor(0);
			int x;

			// Side 0 anchors the box to the right screen edge, any other side to the left edge; a
			// grey 2 pixel strip marks its bottom.
			if (toastSide == 0) {
				g.fillRect(176 - w, 0, w, toastHeight + 4);
				g.setColor(0x999999);
				g.fillRect(176 - w, toastHeight + 4, w, 2);
				g.setColor(0xffffff);
				g.setFont(labelFont);
				x = 176 - w + 5;
			}
			else {
				g.fillRect(0, 0, w, toastHeight + 4);
				g.setColor(0x999999);
				g.fillRect(0, toastHeight + 4, w, 2);
				g.setColor(0xffffff);
				g.setFont(labelFont);
				x = 5;
			}

			if (toastBullets) {

				for (int i = 0; i < 6; i++) {
					g.drawImage(images[2 /* bullet */], x, toastHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
					x += 5;
				}
			}
			// Text sits on the box's bottom edge, so it slides in and out with toastHeight.
			g.drawString(toastText, x, toastHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Sets the bar's full length to 23 steps for a whole level load; moveToTarget uses 10 for a
	 * single stage.
	 */
	public void beginLoad(int type) {
		TileMap.game = this;
		loadProgressMax = 23;
	}

	/**
	 * Clamped to the maximum; the synchronous repaint updates the bar while the load keeps the
	 * calling thread busy.
	 */
	public void advanceLoad(int amount) {
		if (loading) {
			loadProgress += amount;

			if (loadProgress > loadProgressMax) {
				loadProgress = loadProgressMax;
			}
			repaint(0, 0, 176, 204 /* GAME_HEIGHT */);
			serviceRepaints();
		}
	}

	/**
	 * Reads block level of /res/pr, loads its start stage and opens dialog sequence 0 in play. The
	 * block starts with an ignored byte, then unlock flags, start stage, row and column; then four
	 * sequences, each a length byte and that many big-endian shorts; then a stage count and per
	 * stage a skipped byte, key, skipped byte, exit count and per exit a skipped byte plus side,
	 * target and entry.
	 */
	public void loadLevel(int level) {
		inputMask=0;
		loading = true;
		loadProgress = 0;
		beginLoad(level);
		levelIndex = level;
		killCount = 0;
		comboCount = 0;

		// The renderer is set up once and reused for later levels.
		if (!renderer.ready) {
			renderer.init();
		}

		LevelFile lvl = new LevelFile("/res/pr");
		byte[] data = lvl.readBlock(level);
		int o = 0;

		lvl.close();
		advanceLoad(1);
		// Pre-increment on every read, so byte 0 of the block is never used.
		unlockedFlags = data[++o];
		startStage = data[++o];
		startRow = data[++o];
		startCol = data[++o];
		levelSeqs = new short[4][];

		for (int m = 0; m < 4; m++) {
			byte len = data[++o];

			if (len > 0) {
				levelSeqs[m] = new short[len];

				for (int i = 0; i < len; i++) {
					// Big-endian: bytes 0x02 and 0x05 give 0x0205, text 5 with flag 512.
					levelSeqs[m][i] = (short) ((data[++o] << 8) | (data[++o] & 255));
				}
			}
		}
		stageCount = data[++o];
		stageKeys = new short[stageCount];
		stageData = new int[stageCount][];

		for (int i = 0; i < stageCount; i++) {
			o++;
			stageKeys[i] = data[++o];
			o++;
			byte copies = data[++o];
			stageData[i] = new int[copies];
			for (int c = 0; c < copies; c++) {
				o++;
				byte side = data[++o];
				byte target = data[++o];
				byte entry = data[++o];
				// Side, target and entry are packed into one int; side 3, target 2 and entry 1
				// give 0x030201. A negative side also sets the bits above bit 23, but decoding
				// masks with 0xFF0000.
				stageData[i][c] = (side << 16) | (target << 8) | entry;
			}
		}

		advanceLoad(1);
		targetRow = startRow;
		targetCol = startCol;
		levelLines = loadLocaleStrings(1 + level);
		advanceLoad(1);

		// Only level 0 may reuse the tile map already loaded; any other level forces loadStage to
		// rebuild it.
		if (level != 0) {
			loadedTileset = -1;
		}
		loadStage(startStage);
		updateTime();
		subIndex = 0;
		// Sequence 0 opens the level; in the title's free play it is left inactive.
		screenMode = 0;

		if (!freePlay) {
			advanceMenu(true);
		}
		// Cleared only now, after the whole chain has finished.
		loading = false;

	}

	/**
	 * Frees the current stage, reads the new stage's header and unit data from /res/p<level>,
	 * reuses or rebuilds the tile map, builds units and sprites, and places the player on
	 * targetCol and targetRow.
	 */
	public void loadStage(int stage) {
		stageIndex = stage;
		unloadStage();

		// Two blocks per stage, counted from the first key: keys 4, 5, 6 give blocks 0, 2 and 4.
		int offs = (stageKeys[stage] - stageKeys[0]) << 1;
		LevelFile pfil = new LevelFile("/res/p" + levelIndex);
		byte[] hdr = pfil.readBlock(offs);
		advanceLoad(1);

		// Read after the header; this is the unit data handed to buildUnits.
		final byte[] map = pfil.readAll();
		pfil.close();
		pfil = null;
		advanceLoad(1);
		byte tiles = hdr[0];

		// Same tileset: only the layout is replaced and the map is marked dirty when there is an
		// overlay.
		if (loadedTileset == tiles) {
			tileMap.loadLayout(hdr);

			if (TileMap.overlay != null) {
				tileMap.setDirty(true);
			}
			advanceLoad(1);
		}
		else {
			loadedTileset = tiles;
			// Reads the shared layout from /res/tl and, for tileset numbers above 0, that
			// tileset's index block and overlay image /res/ti<n>.
			LevelFile tfil = new LevelFile("/res/tl");
			byte[] layout = tfil.readAll();
			byte[] index = null;
			advanceLoad(1);

			if (tiles > 0) {
				index = tfil.readBlock(tiles);
			}
			tfil.close();
			tfil = null;
			String over = null;

			if (tiles > 0) {
				over = "/res/ti" + tiles;
			}
			System.gc();

			// Frees the old map before allocating the new one to keep peak memory low.
			if (tileMap != null) {
				tileMap.release();
				tileMap = null; // if exception, keeps null
				System.gc();
			}
			// The map view covers the 176 by 156 play area.
			tileMap = new TileMap(0, 0, 176, 156, true, false, false);
			tileMap.load(layout, index, hdr[0], "/res/ti0", over);
			layout = null;
			index = null;
			tileMap.loadLayout(hdr);
			System.gc();
			advanceLoad(1);
		}

		// scalePx turns map pixels into world units: 352 pixels gives (352 << 4) / 3 = 1877.
		mapPixelWidth = scalePx(tileMap.width);
		mapPixelHeight = scalePx(tileMap.height);
		Actor.map = tileMap;
		viewWidth = scalePx(tileMap.width);
		viewHeight = toWorldY(tileMap.height);

		buildUnits(map, 0);
		advanceLoad(1);
		System.gc();

		// The player is placed on the target tile and re-entered in the draw order, which
		// unloadStage emptied.
		player.alive = true;
		player.x = columnToX(targetCol);
		player.y = rowToY(targetRow);
		placeActor(0);
		advanceLoad(1);
		renderer.reset();
		renderer.refresh();
		Renderer.dirty = true;
		advanceLoad(1);
		hoverActor = null;
		messageTimer = 0;
		updateTime();

		// Entering the last stage starts sequence 1 when the level has one.
		if (stage == stageCount - 1 && levelSeqs[1] != null) // Last stage
		{
			screenMode = 1;
			subIndex = 0;
			advanceMenu(true);
		}

		// On the title the stage's units are replaced by one unit using sprite 31, 60 pixels right
		// of the player, with two action lists of a single action-4 node each; loadSprites loads
		// bank 31 in free play for it.
		if (onTitle) {
			Unit u = units[0] = new Unit();
			unitCount = 1;
			u.enabled = true;
			u.visible = true;
			u.kind = 2;
			u.type = 2;
			u.spriteId = 31;
			u.x = (short) (toScreenX(player.x) + 60);
			u.y = (short) (toScreenY(player.y));
			ActionNode a = new ActionNode();
			a.action = 4;
			RandomUtil r = new RandomUtil();
			r.head = a;
			u.actions = new RandomUtil[2];
			u.actions[0] = r;
			a = new ActionNode();
			a.action = 4;
			r = new RandomUtil();
			r.head = a;
			u.actions[1] = r;
		}
	}

	/**
	 * Slot 0 (the hero) and actors of kind 0 are kept; everything else is unlinked so it can be
	 * collected. All need flags except sprite bank 0 and all sound counts are reset, so the next
	 * load counts only what the new stage uses.
	 */
	public void unloadStage() {
		Unit.clearAll();

		if (units != null) {
			for (int i = units.length - 1; i >= 0; i--) {
				units[i] = null;
			}
			units = null;
		}
		bossActor = null;

		for (int i = 1; i < actors.length; i++) {
			Actor a = actors[i];

			if (a != null && a.kind != 0 /* Values_UnitBlock */) {
				a.frame = null;
				a.scripts = null;
				a.waypoint = null;
				a.sprite = null;
				a.grounded = false;
				a.alive = false;
				a.timer = 0;
				actors[i] = null;
			}
		}

		for (int i = actorOrder.length - 1; i >= 0; i--) {
			actorOrder[i] = -1;
		}

		System.gc();

		for (int i = 33; i > 0; i--) {
			spriteNeeded[i] = false;
		}

		for (int i = 44; i >= 0; i--) {
			soundRefs[i] = 0;
		}

		for (int i = 235; i >= 0; i--) {
			spriteImageNeeded[i] = false;
		}
	}

	/**
	 * A new hero is made when there is none or stage 0 loads, keeping the selected weapon. Each
	 * unit record is 7 bytes (flags, y, x, type, kind, delay, sprite), a 4 byte spawn point, an
	 * action count, and per action 4 bytes, a node count and 5 bytes per node; one action of 2
	 * nodes makes 27 bytes.
	 */
	public void buildUnits(byte[] src, int offset) {
		if (player == null || stageIndex == 0) {
			player = new Actor();
			player.place(0, 0, 0, 0);
			cameraTarget = player;
			actors[0 /* Values_HeroStart */] = player;
			player.weapon = selectedWeapon;
			RandomUtil.target = player;
			Actor.focus = player;
		}
		advanceLoad(1);

		int o = offset;
		unitCount = src[o++];
		units = new Unit[unitCount];

		for (int i = 0; i < unitCount; i++) {
			Unit u = units[i] = new Unit();
			// Bit 1 of the flags byte marks a boss and bit 0 an enabled unit; o is advanced only
			// on the second read.
			u.boss = (src[o] & 2) != 0;
			u.enabled = (src[o++] & 1) != 0;
			// Row becomes 10 pixels per row and column 20 pixels per column; the delay byte is in
			// seconds.
			u.y = (short) (src[o++] * 10);
			u.x = (short) (src[o++] * 20);
			u.type = src[o++];
			u.kind = src[o++];
			u.delay = (short) (src[o++] * 1000);
			u.spriteId = src[o++];
			// Marks the sprite bank this unit needs for loadSprites.
			spriteNeeded[u.spriteId] = true;
			u.spawnPoint = new RandomUtil(src, o);
			o += 4;
			byte actions = src[o++];
			u.actions = new RandomUtil[actions];

			for (int a = 0; a < actions; a++) {
				u.actions[a] = new RandomUtil(src, o);
				o += 4;
				byte nodes = src[o++];
				ActionNode node = null;

				for (int nI = 0; nI < nodes; nI++) {
					ActionNode n = new ActionNode(null, src, o);
					o += 5;

					// Nodes are chained in file order, the first becoming the head of the action
					// list.
					if (node == null) {
						u.actions[a].head = n;
					}
					else {
						node.next = n;
					}
					node = n;
				}
			}
		}
		advanceLoad(1);
		loadSprites();
	}

	/**
	 * Frees sprite banks the stage no longer needs, loads the missing ones, counts the /res/bp
	 * entries their frames name, then frees and loads those the same way. Freeing always comes
	 * before loading to keep peak memory low; last it loads each needed bank's data and binds the
	 * hero's sprites if it has none.
	 */
	public void loadSprites() {
		int i = 33;

		for (; i >= 0; i--) {

			if (!spriteNeeded[i] && spriteBanks[i] != null) {
				spriteBanks[i] = null;
			}
		}
		System.gc();

		if (freePlay) {
			spriteNeeded[31] = true;
		}

		LevelFile sfil = new LevelFile("/res/sp");

		for (i = 0; i < 34; i++) {
			if (spriteNeeded[i]) {
				SpriteBank b = spriteBanks[i];

				if (b == null) {
					b = new SpriteBank(sfil, i);
					// Stored under the id the bank reports.
					spriteBanks[b.id] = b;
				}

				int j = b.count - 1;

				for (; j >= 0; j--) {
					// Counts accumulate across calls, so unloadStage must reset them before each
					// stage.
					soundRefs[b.frames[j]]++;
				}
			}
		}
		sfil.close();
		sfil = null;
		advanceLoad(1);

		for (i = 44; i >= 0; i--) {
			if (soundRefs[i] == 0 && soundBanks[i] != null) {
				soundBanks[i] = null;
			}
		}
		System.gc();

		sfil = new LevelFile("/res/bp");

		for (i = 0; i < 45; i++) {
			if (soundRefs[i] != 0 && soundBanks[i] == null) {
				soundBanks[i] = new SoundBank(sfil, i);
			}
		}
		sfil.close();
		sfil = null;
		advanceLoad(1);

		for (i = 33; i >= 0; i--) {
			if (spriteNeeded[i]) {
				spriteBanks[i].load();
			}
		}

		// Only a hero without a current frame is bound to bank 0.
		if (actors[0 /* Values_HeroStart */] != null && actors[0 /* Values_HeroStart */].frame == null) {
			actors[0 /* Values_HeroStart */].bindSprites(spriteBanks[0]);
		}
		advanceLoad(1);
		loadSpriteImages();
	}

	/**
	 * Images are packed 32 to a file: image 70 is entry 6 of /res/si2. A run of consecutive images
	 * is read sequentially; a gap seeks by index within the block. After a block switch the next
	 * consecutive image is still read sequentially, which works because image 32 is entry 0 of the
	 * freshly opened /res/si1.
	 */
	public void loadSpriteImages() {
		int i = 235;

		for (; i >= 0; i--) {
			if (!spriteImageNeeded[i] && spriteImages[i] != null) {
				spriteImages[i] = null;
				System.gc();
			}
		}
		System.gc();

		LevelFile sfil = null;
		int last = -1, block = 0, step = 5, len;
		// One buffer serves all reads; each image is decoded from it before the next read
		// overwrites it.
		byte[] buf = new byte[2096];
		advanceLoad(1);

		for (i = 0; i < 236; i++) {
			if (spriteImageNeeded[i]) {
				if (spriteImages[i] == null) {
					if (sfil == null || block != ((i) >> step)) {
						if (sfil != null) {
							sfil.close();
							sfil = null;
							System.gc();
						}
						block = ((i) >> step);
						sfil = new LevelFile("/res/si" + block);
					}

					// consecutive images are read sequentially, others by index within the block
					if ((i == (last + 1))) {
						len = sfil.read(buf);
					}
					else {
						len = sfil.read(((i) - (block << step)), buf);
					}
					spriteImages[i] = Image.createImage(buf, 0, len);
					last = i;
					advanceLoad(1);
				}
			}
		}

		if (sfil != null) {
			sfil.close();
		}
		sfil = null;
		buf = null;
		advanceLoad(1);
		System.gc();

	}

	/**
	 * Returns at once when image 10 is already loaded. Reads seven entries of /res/aU into slots
	 * 10 to 16; slots 10 and 11 are loaded only in free play, and skip keeps the file position in
	 * step for entries that are not read.
	 */
	public void loadHudImages() {
		if (images[10] != null) {
			return;
		}
		System.gc();

		LevelFile sfil = new LevelFile("/res/aU");

		for (int i = 10; i < 17; i++) {
			if (images[i] == null && (i > 11 || freePlay)) {
				images[i] = Image.createImage(sfil.readAll(), 0, sfil.data.length);
			}
			else {
				sfil.skip();
			}
			System.gc();
		}

		sfil.close();
	}

	/**
	 * Frees the title images in slots 10 to 16, reads the weapon slot coordinates and the
	 * renderer's hit effect table, then fills any empty slot 0 to 9 from /res/aG.
	 */
	public void loadFrontImages() {
		int i = 10;

		for (; i < 17; i++) {
			images[i] = null;
			System.gc();
		}
		System.gc();

		LevelFile sfil = new LevelFile("/res/aG");
		slotCoords = sfil.readAll();
		Renderer.hitEffects = sfil.readAll();
		sfil.data = null;
		System.gc();

		byte[] buf = new byte[0x1000];

		for (i = 0; i < 10; i++) {
			if (images[i] == null) {
				int len = sfil.read(buf);
				images[i] = Image.createImage(buf, 0, len);
				System.gc();
			}
			else {
				sfil.skip();
			}
			System.gc();
		}
		buf = null;
		sfil.close();
		sfil = null;
		System.gc();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Key 21 confirms in menus and dialogs and key 22 pauses in play; both are kept out of the
	 * game-action mapping. Keys are ignored while loading or while the splash is up.
	 */
	protected void keyPressed(int keyCode) {
		lastKey = keyCode;

		if (keyCode != 22) {
			lastGameAction = getGameAction(keyCode);
		}
		else {
			lastGameAction = 0;
		}
		if (loading || splashImage != null)
			return; // only key clearing splash screen

		if (onTitle) {
			handleMenuKey(keyCode);
		}
		else if (keyCode != 22 && screenMode != -1) {
			// While a dialog is open, fire, 5 or key 21 move it on and other keys are ignored.
			if (lastGameAction == FIRE || keyCode == KEY_NUM5 || keyCode == 21) {
				advanceMenu(false);
			}
		}
		else if (lastGameAction != 0 && lastGameAction < 9 && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != 22) {
			switch (lastGameAction) {
			case UP:
				inputMask |= 2;
				break;
			case LEFT:
				inputMask |= 8;
				break;
			case RIGHT:
				inputMask |= 0x10;
				break;
			case DOWN:
				inputMask |= 4;
				break;
			case FIRE:
				inputMask |= 1;
				break;
			}
		}
		else {
			switch (keyCode) {
			case 22:
				nextState = 9 /* StateMachine_Paused */;
				break;
			case KEY_POUND:
				inputMask |= 0x40;
				break;
			case KEY_STAR:
				inputMask |= 0x20;
				break;
			// Corner number keys set two direction bits for diagonals.
			case KEY_NUM1:
				inputMask |= 2;
				inputMask |= 8;
				break;
			case KEY_NUM2:
				inputMask |= 2;
				break;
			case KEY_NUM3:
				inputMask |= 2;
				inputMask |= 0x10;
				break;
			case KEY_NUM4:
				inputMask |= 8;
				break;
			case KEY_NUM5:
				inputMask |= 1;
				break;
			case KEY_NUM6:
				inputMask |= 0x10;
				break;
			case KEY_NUM7:
				inputMask |= 4;
				inputMask |= 8;
				break;
			case KEY_NUM8:
				inputMask |= 4;
				break;
			case KEY_NUM9:
				inputMask |= 4;
				inputMask |= 0x10;
				break;
			}
		}
	}

	/**
	 * Clears the same bits keyPressed set for this key; on the title nothing is cleared because
	 * inputMask is not used there.
	 */
	protected void keyReleased(int keyCode) {
		lastKey = 0;
		lastGameAction = 0;
		if (onTitle)
			return;

		int action = 0;

		if (keyCode != 22) {
			action = getGameAction(keyCode);
		}
		if (action != 0 && action < 9 && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != 22) {
			switch (getGameAction(keyCode)) {
			case UP:
				inputMask &= ~2;
				break;
			case LEFT:
				inputMask &= ~8;
				break;
			case RIGHT:
				inputMask &= ~0x10;
				break;
			case DOWN:
				inputMask &= ~4;
				break;
			case FIRE:
				inputMask &= ~1;
				break;
			}
		}
		else {
			if (keyCode == KEY_POUND)
				inputMask &= ~0x40;
			else if (keyCode == KEY_STAR)
				inputMask &= ~0x20;
			else if (keyCode == KEY_NUM1) {
				inputMask &= ~2;
				inputMask &= ~8;
			}
			else if (keyCode == KEY_NUM3) {
				inputMask &= ~2;
				inputMask &= ~0x10;
			}
			else if (keyCode == KEY_NUM7) {
				inputMask &= ~4;
				inputMask &= ~8;
			}
			else if (keyCode == KEY_NUM9) {
				inputMask &= ~4;
				inputMask &= ~0x10;
			}
			else if (keyCode == KEY_NUM2) {
				inputMask &= ~2;
			}
			else if (keyCode == KEY_NUM8) {
				inputMask &= ~4;
			}
			else if (keyCode == KEY_NUM4) {
				inputMask &= ~8;
			}
			else if (keyCode == KEY_NUM6) {
				inputMask &= ~0x10;
			}
			else if (keyCode == KEY_NUM5) {
				inputMask &= ~1;
			}
		}
	}

	/**
	 * Writes seven digits by counting subtractions of 1000000 down to 1, keeping leading zeros,
	 * then a fixed '0' in slot 7. A scoreValue of 1234 becomes 00012340.
	 */
	private void formatScore() {
		int n = scoreValue;
		int c = 0, count = 0;
		int base = 1000000;

		for (; base > 0; base /= 10) {
			while (n >= base) {
				n -= base;
				c++;
			}

			digitBuffer[count++] = (char) ('0' + c);
			c = 0;
		}

		digitBuffer[count] = '0';
	}

	/**
	 * UP and DOWN skip disabled items and wrap; LEFT and RIGHT cycle the item's values and apply
	 * music, sound or start-level rules. With items 0, 2, 3, 4 and 8 enabled, UP from 0 wraps to
	 * 8, UP from 8 skips 7 to 5 and lands on 4, and DOWN from 8 wraps to 0.
	 */
	public void handleMenuKey(int keyCode) {
		redrawFlag = true;

		if (keyCode == 21)
		{
			activateMenuItem();
		}
		else if (menuLabels != null) {
			int action = getGameAction(keyCode);

			switch (action) {
			case UP:
				menuSelection--;

				while (menuSelection >= 0 && !menuEnabled[menuSelection]) {
					menuSelection--;
				} // select first enabled

				if (menuSelection < 0) {
					menuSelection = (byte) (menuLabels.length - 1);
				}

				while (menuSelection >= 0 && !menuEnabled[menuSelection]) {
					menuSelection--;
				} // select last enabled
				break;
			case DOWN:
				menuSelection++;

				while (menuSelection < menuEnabled.length && !menuEnabled[menuSelection]) {
					menuSelection++;
				} // select first enabled

				if (menuSelection >= menuLabels.length) {
					menuSelection = 0;
				}

				while (menuSelection < menuEnabled.length && !menuEnabled[menuSelection]) {
					menuSelection++;
				} // select last enabled
				break;
			case LEFT:
			case RIGHT:
				if (menuValues[menuSelection] != null) {
					if (action == RIGHT) {
						menuValueIndex[menuSelection]++;

						if (menuValueIndex[menuSelection] >= menuValues[menuSelection].length) {
							menuValueIndex[menuSelection] = 0;
						}
					}
					else {
						menuValueIndex[menuSelection]--;

						if (menuValueIndex[menuSelection] < 0) {
							menuValueIndex[menuSelection] = (byte) (menuValues[menuSelection].length - 1);
						}
					}
				}

				// Items 4 and 8 have two values, so each step flips the setting along with the
				// shown value.
				if (menuSelection == 4) {
					musicOn = !musicOn;

					if (musicOn) {
						playMusic(4);
					}
					else {
						stopMusic();
					}
				}
				else if (menuSelection == 8) {
					sfxOn = !sfxOn;
					playEffect(50, 300);
				}
				else {
					// Start levels at or above difficulty are skipped: with difficulty 3, RIGHT
					// from index 2 wraps to 0 and LEFT from 0 wraps to index 2.
					if (menuSelection == 3) {
						if (menuValueIndex[menuSelection] >= difficulty) {
							menuValueIndex[menuSelection] = (action == RIGHT ? 0 : (byte) (difficulty - 1));
						}
					}
				}
				break;
			case FIRE:
				activateMenuItem();
				break;
			}
		}

		// Outside free play the menu is repainted here.
		if (!freePlay) {
			repaint(0, 0, 176, 204 /* GAME_HEIGHT */);
		}
	}

	/**
	 * Item 2 starts at level 0 and item 3 at the chosen level through the next call to run;
	 * resumeGame first restores play state when a pause is open.
	 */
	public void activateMenuItem() {
		switch (menuSelection) {
		case 0:
			exitApp();
			break;
		case 1:
			resumeGame();
			break;
		case 2:
			resumeGame();
			nextState = 5 /* StateMachine_Preshow */;
			nextArg = 0;
			break;
		case 3:
			resumeGame();
			nextState = 6 /* StateMachine_Begining */;
			nextArg = menuValueIndex[menuSelection];
			break;
		case 4:
			// Stepping the two-entry value list back with wrap flips it, keeping the label in step
			// with musicOn.
			menuValueIndex[menuSelection]--;

			if (menuValueIndex[menuSelection] < 0) {
				menuValueIndex[menuSelection] = (byte) (menuValues[menuSelection].length - 1);
			}
			musicOn = !musicOn;

			if (musicOn) {
				playMusic(4);
			}
			else {
				stopMusic();
			}
			break;
		case 8:
			menuValueIndex[menuSelection]--;

			if (menuValueIndex[menuSelection] < 0) {
				menuValueIndex[menuSelection] = (byte) (menuValues[menuSelection].length - 1);
			}
			sfxOn = !sfxOn;
			playEffect(50, 300);
			break;
		}
	}

	/**
	 * Pages change every 4000 ms: 0 resets the hero and spawns an effect once, 1 and 2 show title
	 * images 11 and 10 (skipped if not loaded), 3 the high scores, 4 and 5 text pages; step 6
	 * shows nothing and step 7 sets -1 with timer 0, so the next call starts page 0 at once.
	 */
	public void drawCutscene(Graphics g) {
		int i;
		
		g.setColor(0);
		g.setFont(labelFont);

		if ((nowMillis - cutsceneTimer) >= 4000) {
			cutsceneStep++;
			cutsceneTimer = nowMillis;
		}

		switch (cutsceneStep) {
		case 0:
			// True only on the call that just advanced the step, so the effect spawns once.
			if (cutsceneTimer == nowMillis) {
				player.resetState();
				renderer.spawnEffect((short) 1058, 20, player.x + 300, player.y - 10);
			}
			break;
		case 1:
			if (images[11] == null) {
				cutsceneStep++;
				break;
			}
			g.drawImage(images[11], 88 - (images[11].getWidth() >> 1), 10, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			if (images[10] == null) {
				cutsceneStep++;
				break;
			}
			g.drawImage(images[10], 88, 22, Graphics.HCENTER | Graphics.TOP);
			break;
		case 3:

			// HI - SCORE
			drawOutlinedText(g, strings[18], 88, 5, Graphics.HCENTER | Graphics.TOP, 0xffffff);

			for (i = 0; i < 5; i++) {
				// Scores are stored divided by ten, so a 0 is appended; rows sit 22 pixels apart
				// from y 55.
				drawOutlinedText(g, String.valueOf(highScores[i]) + "0", 88, 55 + i * 22, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
			}
			break;
		case 4:
			int yy = 28;

			drawOutlinedText(g, strings[26], 88, 5, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			drawOutlinedText(g, strings[30], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[32], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[28], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[34], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[31], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[36], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			yy += 16;
			drawOutlinedText(g, strings[37], 40, yy, Graphics.TOP | Graphics.LEFT, 0xffffff);
			break;
		case 5:
			drawOutlinedText(g, strings[39], 88, 10, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			drawOutlinedText(g, strings[40], 88, 40, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			drawOutlinedText(g, strings[41], 88, 60, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			drawOutlinedText(g, strings[42], 88, 76, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			drawOutlinedText(g, strings[43], 88, 92, Graphics.HCENTER | Graphics.TOP, 0xffffff);
			break;
		case 7:
			cutsceneStep = -1;
			cutsceneTimer = 0;
			break;
		}

	}

	/**
	 * Puts the current value into the label's %U placeholder and centres it between the two frame
	 * images at the bottom.
	 */
	public void drawMenuLabel(Graphics g) {
		String label = menuLabels[menuSelection];

		if (menuValues[menuSelection] != null) {
			label = replacePlaceholder(label, menuValues[menuSelection][menuValueIndex[menuSelection]]);
		}

		int w = titleFont.stringWidth(label);
		g.setFont(titleFont);
		g.setColor(0xffffff);
		g.drawString(label, 88 - (w >> 1), 171, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[13], 88 - (images[13].getWidth() >> 1), 169, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(images[14], 88 - (images[14].getWidth() >> 1), 191, Graphics.TOP | Graphics.LEFT);

		// Arrows appear only for items with more than one value, and for the start level only once
		// more than one level is allowed.
		if (menuValues != null && menuValues[menuSelection] != null && menuValues[menuSelection].length != 1 && (menuSelection != 3 || difficulty > 1)) {
			int h = titleFont.getHeight() >> 1;
			g.drawImage(images[15], 88 - (w >> 1) - 5, 171 + h, Graphics.VCENTER + Graphics.RIGHT);
			g.drawImage(images[16], 88 + (w >> 1) + 4, 171 + h, Graphics.VCENTER + Graphics.LEFT);	}
	}

	/**
	 * On the title draws the black menu band with image 12 at both edges. During play draws the
	 * panel, sequence icon, health gauge, score, ammo, bullet count and weapon slot markers.
	 */
	public void drawHud(Graphics g) {
		g.setClip(0, 0, 176, 204 /* GAME_HEIGHT */);

		if (onTitle) {
			g.setColor(0);
			g.fillRect(0, 156, 176, 48);
			g.setColor(0xEECC44);
			g.drawLine(0, 156, 176, 156);
			g.setColor(0xDD5500);
			g.drawLine(0, 157, 176, 157);
			g.setColor(0xDD7700);
			g.drawLine(5, 203, 171, 203);
			g.setColor(0xDD5500);
			g.drawLine(5, 202, 171, 202);
			g.drawImage(images[12], 1, 156, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 204 /* GAME_HEIGHT */);
			drawTransformed(g, images[12], 174, 156, Graphics.TOP | Graphics.RIGHT, 2);
			return;
		}
		g.drawImage(images[0], 0, 156, Graphics.TOP | Graphics.LEFT);

		if (screenMode != -1 && screenMode < 4 /* Values_MenuNoGame */) {
			int index = -1;

			if (currentFlag == 256/* 0100h */) {
				index = 3;
			}
			else if (currentFlag == 512 /* 0200h */) {
				index = 9;
			}

			if (index != -1) {
				g.drawImage(images[index], 126, 159, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(0);
		// Black covers 4 pixels per missing hit point from the top of the gauge: 7 hp leaves 12
		// pixels covered.
		g.fillRect(168, 160, 7, (10 - cameraTarget.hp) * 4);
		formatScore();

		int px = 63;

		// images[1] is a strip of 5 pixel digits; each digit is drawn through a 5 pixel clip with
		// the strip shifted left by 5 times its value, so 3 is drawn 15 pixels left.
		for (int i = 0; i < digitBuffer.length; i++) {
			int num = digitBuffer[i] - '0';
			g.setClip(px, 170, 5, 16);
			g.drawImage(images[1], px - (5 * num), 170, Graphics.TOP | Graphics.LEFT);
			px += 6;
		}


		g.setClip(97, 189, 5, 16);
		g.drawImage(images[1], 97 - (5 * ammoCount), 189, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 176, 204 /* GAME_HEIGHT */);

		if (weaponUnlocks != null) {
			// -1 or any value above 6 shows six bullets.
			byte maxVal = weaponUnlocks[selectedWeapon];

			if (maxVal < 0 || maxVal > 6) {
				maxVal = 6;
			}

			for (int i = 0; i < maxVal; i++) {
				g.drawImage(images[2], 8 + (i * 5), 187, Graphics.TOP | Graphics.LEFT);
			}
		}

		int color = 0;
		// Green marks the selected weapon, orange any other with a nonzero entry, including -1.
		for (int i = 0; i < 7; i++) {
			if (i == selectedWeapon) {
				color = 0x00ff00; 
			} else if (weaponUnlocks[i]!=0) {
				color = 0xff8800; 
			}
			if (color!=0) {
				g.setColor(color);
				g.fillRect(slotCoords[(i << 1)], 156 + slotCoords[(i << 1) + 1], 4,4);
				color = 0; 
			}
		}
	}

	/**
	 * Bar length is progress times 155 over the maximum: 10 of 23 gives 67 pixels. The first
	 * position sits under the splash, the other higher up.
	 */
	public void drawLoadBar(Graphics g, boolean first) {
		g.setClip(0, 0, 176, 204 /* GAME_HEIGHT */);
		int w = 0;

		if (loadProgressMax != 0) {
			w = (loadProgress * 155) / (loadProgressMax);
		}

		if (first) {
			g.setColor(0xffffff);
			g.fillRect(5, 157, 176 - 5 * 2, 18);
			g.setColor(0);
			g.drawRect(8, 160, 176 - 8 * 2, 12);
			g.fillRect(11, 163, w, 7);
		}
		else {
			g.setColor(0xffffff);
			g.fillRect(5, 127, 176 - 5 * 2, 18);
			g.setColor(0);
			g.drawRect(8, 130, 176 - 8 * 2, 12);
			g.fillRect(11, 133, w, 7);
		}
	}

	/**
	 * Runs a dialog entry of the form $ digit letter. L shows jittering text for 5 s; E spawns an
	 * effect and switches a tile block once, then waits 3 s. Other letters place an icon above the
	 * actor picked by the digit (0 camera target, 1 boss, 2 a fixed map point), blink it and move
	 * on after 3 s.
	 */
	public void drawMessage(Graphics graphics,int index,  char anchorType) {
		if (anchorType == 'L') {
			if (nowMillis > messageTimer) {
				// A new random spot every 250 ms.
				messageX = Math.abs(RandomUtil.random.nextInt()) % 176;
				messageY = Math.abs(RandomUtil.random.nextInt()) % 156;
				messageTimer = nowMillis + 250;
			}
			graphics.drawString(strings[15], messageX, messageY, Graphics.TOP | Graphics.LEFT);

			if (fxEndTime == 0) {
				fxEndTime = nowMillis + 5000;
			}
			else if (nowMillis > fxEndTime) {
				fxEndTime = 0;
				advanceMenu(false);
			}
			return;
		}

		if (anchorType == 'E') {
			if (fxEndTime == 0) {
				renderer.spawnEffect((short) 18, 20, scalePx(302), toWorldY(50));

				// Raises the ids of rows 2 to 6 in columns 14 and 15 by 8 and redraws those tiles.
				for (int row = 2; row <= 6; row++) {
					for (int col = 14; col <= 15; col++) {
						tileMap.tileIds[row][col] += 8;
						tileMap.updateTile(row, col);
					}
				}
				fxEndTime = nowMillis + 3000;
			}
			else if (nowMillis > fxEndTime) {
				fxActive = false;
				fxEndTime = 0;
				advanceMenu(false);
			}
			return;
		}

		Actor a = cameraTarget;

		if (index == 1) {
			a = bossActor;
		}
		else if (index == 2) {
			a = null;
		}

		if (a == null) {
			messageX = tileMap.toScreenX(302);
			messageY = tileMap.toScreenY(26);
		}
		else {
			messageX = tileMap.toScreenX(toScreenX(a.x)) + (a.frame.w >> 1);
			messageY = tileMap.toScreenY(toScreenY(a.y)) - a.frame.h;
		}

		// SWITCH MESSAGE TYPE
		int i = -1;

		switch (anchorType) {
		case 'S':
			i = 4;
			break;
		case 'M':
			i = 4;
			break;
		case 'A':
			// messageTimer -1 marks that the boss was already put in mode 6 for this message.
			if (messageTimer != -1) {
				bossActor.setMode(6, true, false);
				messageTimer = -1;
			}
			bossActor.changeMode(0);
			break;
		case 'P':
			i = 5;
			break;
		case '!':
			i = 7;
			break;
		}

		Image m = null;

		if (i >= 0) {
			m = images[i];
		}

		// blink the icon
		if (nowMillis > fxNextTime) {
			fxActive = !fxActive;
			// Visible for 400 ms, hidden for 100 ms.
			fxNextTime = nowMillis + (fxActive ? 400 : 100);
		}

		if (fxEndTime == 0) {
			fxEndTime = nowMillis + 3000;
		}
		else if (nowMillis > fxEndTime) {
			fxActive = false;
			fxEndTime = 0;
			advanceMenu(false);
		}

		if (fxActive && m != null) {
			graphics.drawImage(m, messageX, messageY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Builds the text once per entry: nothing for the stats screen, pendingText for mode 6,
	 * otherwise the line named by the low byte of the sequence entry. Lines starting with $ become
	 * messages, mode 4 shows the stats and other text a speech bubble pointing at 136, 147.
	 */
	public void drawDialog(Graphics g) {
		if (dialogText == null) {
			dialogText = new StringBuffer();
			switch (screenMode) {
			case 4: // STAGE END
				dialogText = null;
				break;
			case 6: 
				// STAGE START
				dialogText.append(pendingText);
				break;
			default:
				int textId = levelSeqs[screenMode][subIndex] & 255;
				dialogText.append(levelLines[textId]);
			}
		}

		if (currentFlag == 512) {

			// AUTOSCROLL
			if (bossActor != null) {
				// Flag 512 keeps the view following the distance to the boss, or to map x 302 with
				// no boss.
				cameraX = toScreenX(player.x - bossActor.x);
			}
			else {
				cameraX = toScreenX(player.x) - 302;
			}
		}
		else {
			cameraTarget.refresh();
		}

		if (dialogText != null && dialogText.length() > 0 && dialogText.charAt(0) == '$') {
			drawMessage(g, (dialogText.charAt(1) - '0'), dialogText.charAt(2));
		}
		else if (screenMode == 4 /* Values_MenuNoGame */) {
			// level stats
			String fmt = replacePlaceholder(strings[44], String.valueOf(levelIndex + 1));

			int lblColor = 0xffffff;
			g.setFont(labelFont);
			drawOutlinedText(g, fmt, 88, 15, Graphics.TOP + Graphics.HCENTER, lblColor);
			fmt = replacePlaceholder(strings[45], String.valueOf(killCount));

			// 3 kills and 2 combos show 1500 and 1000 with a total of 2500; advanceMenu later adds
			// 250 to scoreValue.
			String val = String.valueOf(killCount * 500);
			drawOutlinedText(g, fmt, 10, 45, Graphics.TOP | Graphics.LEFT, lblColor);
			drawOutlinedText(g, val, 166, 45, Graphics.TOP | Graphics.RIGHT, lblColor);

			fmt = replacePlaceholder(strings[46], String.valueOf(comboCount));
			val = String.valueOf(comboCount * 500);
			drawOutlinedText(g, fmt, 10, 65, Graphics.TOP | Graphics.LEFT, lblColor);
			drawOutlinedText(g, val, 166, 65, Graphics.TOP | Graphics.RIGHT, lblColor);
			g.setColor(lblColor);
			g.fillRect(10, 85, 156, 3);

			drawOutlinedText(g, strings[52], 10, 100, Graphics.TOP | Graphics.LEFT, lblColor);
			drawOutlinedText(g, String.valueOf(comboCount * 500 + killCount * 500), 166, 100, Graphics.TOP | Graphics.RIGHT, lblColor);
		}
		else if (dialogText != null && dialogText.length() > 0) {
			drawSpeechBubble(g, 88, 137, dialogText.toString(), true, true, 136, 147);
		}

		tileMap.refreshFrames = 8;
	}

	/**
	 * Inserts actor id into actorOrder by descending y, shifting later entries one slot back. With
	 * [A y 50, B y 20, -1], inserting C at y 30 gives [A, C, B, -1]. The id must not be in the
	 * list already.
	 */
	public void placeActor(int id) {
		boolean flag = false;
		byte swap = -1;

		for (int i = 0; i < actorOrder.length; i++) {
			if (!flag && actorOrder[i] < 0) {
				actorOrder[i] = (byte) id;
				break;
			}

			if (!flag && (i >= 0) && (actors[actorOrder[i]].y < actors[id].y)) {
				swap = actorOrder[i];
				actorOrder[i] = (byte) id;
				flag = true;
			}
			else if (flag) {
				byte slot = actorOrder[i];
				actorOrder[i] = swap;
				swap = slot;

				if (actorOrder[i] < 0) {
					break;
				}
			}
		}
	}

	/**
	 * Bubbles one actor toward the front while its predecessor has a lower y, or toward the back
	 * while its successor has a higher y, one swap at a time, stopping when order holds or an end
	 * is reached.
	 */
	public void sortActor(int index) {
		int dir = 0;
		int node = -1;
		int posY = actors[index].y;

		for (int i = actors.length - 1; i >= 0; i--) {
			if (actorOrder[i] == index) {
				if ((i > 0) && (actors[actorOrder[i - 1]].y < posY)) {
					dir = -1;
					node = i;
				}
				else if ((i < (actors.length - 2)) && (actorOrder[(i + 1)] >= 0) && (actors[actorOrder[(i + 1)]].y > posY)) {
					dir = 1;
					node = i;
				}
			}
		}

		while (dir != 0) {
			byte tmp = actorOrder[node];
			actorOrder[node] = actorOrder[node + dir];
			actorOrder[(node + dir)] = tmp;
			node += dir;
			if ((node != 0) && (node != (actors.length - 2))) {
				if (actors[actorOrder[(node - 1)]].y >= posY) {
					dir = 0;
					continue;
				}
				if ((actors[actorOrder[(node + 1)]].y > posY) && (actorOrder[(node + 1)] >= 0)) {
					continue;
				}
				dir = 0;
				continue;
			}
			dir = 0;
		}
	}

	/**
	 * Shifts every entry after the removed index one slot forward and ends the list with -1;
	 * without a match only the last slot is cleared.
	 */
	public void removeActor(int index) {
		boolean flag = false;

		for (int i = 0; i < actors.length - 1; i++) {
			if ((flag) || (actorOrder[i] == index)) {
				actorOrder[i] = actorOrder[(i + 1)];
				flag = true;
			}
		}
		actorOrder[(actorOrder.length - 1)] = -1;
	}

	/**
	 * The argument is a level index for loadLevel. Leaves the title, loads the play images and
	 * level, and resets health 10, ammo 2, weapon 0 and score.
	 */
	public void startGame(int stage) {

		if (tileMap != null) {
			tileMap.clear();
			System.gc();
		}
		setSoftKey(null);
		dialogText = null;
		screenMode = -1;
		freePlay = false;
		onTitle = false;
		loadFrontImages();
		loadLevel(stage);
		ammoCount = 2;
		player.hp = 10;
		selectedWeapon = 0;
		player.weapon = selectedWeapon;
		player.setMode(0 /* Mode_Stand */, true, false);
		int a = 4;
		weaponUnlocks[0] = -1;
		weaponUnlocks[1] = -1;

		// Mask 4 unlocks weapon 2, 8 weapon 3, up to 64 for weapon 6: flags 0x0C unlock only
		// weapons 2 and 3.
		for (int i = 2; i < weaponNameIds.length; i++) {
			if ((unlockedFlags & a) == a) {
				weaponUnlocks[i] = 6;
			}
			else {
				weaponUnlocks[i] = 0;
			}
			a <<= 1;
		}
		setSoftKey(strings[49]);

		scoreValue = 0;
		redrawFlag = true;
		transitioning = false;
		scheduledAt = -1;
		System.gc();
		tileMap.reset();
	}

	/**
	 * Goes back to the attract mode: level 0 plays in the background behind menu mode 0 and the
	 * title sequence restarts from its first page.
	 */
	public void returnToTitle() {
		setSoftKeys(null, null);
		if (tileMap != null) {
			tileMap.clear();
		}
		freePlay = true;
		onTitle = true;
		redrawFlag = true;
		tutorialStep = 0;
		stepCounter = 0;
		loadHudImages();
		setMenuMode(0);
		ammoCount = 2;
		scoreValue = 0;
		loadLevel(0);
		renderer.reset();
		player.setMode(0 /* Mode_Stand */, true, false);
		System.gc();
		tileMap.reset();
		setSoftKeys(strings[50], strings[5]);
		updateTime();
		cutsceneTimer = 0;
		cutsceneStep = -1;
	}

	/**
	 * Opens the pause menu over the loaded level with menu mode 1, which adds item 1 and selects
	 * it; the time is recorded so resumeGame can take the pause out of game time.
	 */
	public void showTitle() {
		startMillis = System.currentTimeMillis();
		loadHudImages();
		setSoftKeys(strings[50], strings[5]);
		setMenuMode(1);
		onTitle = true;
		freePlay = false;
		redrawFlag = true;
		repaint(0, 0, 176, 204 /* GAME_HEIGHT */);
		serviceRepaints();
		stopLoader();
	}

	/**
	 * Only leaves a pause (free play off): reloads the play images, adds the paused time to
	 * pausedMillis and restarts the loader.
	 */
	public void resumeGame() {
		if (!freePlay) {
			loadFrontImages();
			onTitle = false;
			redrawFlag = true;
			inputMask=0;
			setSoftKey(strings[49]);
			pausedMillis += (int) (System.currentTimeMillis() - startMillis);
			startLoader();
		}
	}

	public void exitApp() {
		midlet.destroyApp(true);
	}

	/**
	 * With target -1, looks for an exit of the current stage that fits the player's position: side
	 * -1 in the left half and -2 in the right half when not at a door, or a door at the player's
	 * column or one column left when at a door. Then loads the target stage and places the player
	 * by the destination stage's entry record. The last stage and target 10 are ignored.
	 */
	public void moveToTarget(int target) {
		if (this.stageIndex == stageCount - 1 || target == 10) return; 
		boolean ok = false;
		byte s = 0;
		int enter = 0;

		if (target == -1) {
			int i = stageData[this.stageIndex].length - 1;

			for (; i >= 0 && !ok; i--) {
				enter = stageData[this.stageIndex][i];
				// The cast recovers the signed side byte: 0xFF0000 becomes -1.
				s = (byte) ((enter & 16711680) >> 16);
				int c = tileColumn(player.x);

				// A door matches when the player's column c has side in [c, c + 1]: side 3 matches
				// columns 2 and 3.
				if ((s == -1 && c < (tileMap.columns >> 1) && !atDoor) || (s == -2 && c > (tileMap.columns >> 1) && !atDoor) || (s >= c && s <= (c + 1) && atDoor)) {
					ok = true;
				}
			}
			atDoor = false;
		}

		if (ok || target != -1) {
			int stage = (target == -1) ? (enter & 65280) >> 8 : target;

			if (stage == 10 /* Levels.Count */) {
				return;
			}
			inputMask=0;
			int lastY = player.y;
			loading = true;
			loadProgress = 0;
			loadProgressMax = 10;
			loadStage(stage);
			loading = false;
			redrawFlag = true;

			// An explicit move to stage 0 uses the level start tile.
			if (stage == 0 && target != -1) {
				this.targetCol = startCol;
				this.targetRow = startRow;
			}
			else {
				// An exit uses the entry record it names; an explicit target uses the stage's
				// first record.
				int index = (target == -1) ? (enter & 255) : 0;

				targetCol = (byte) ((stageData[stage][index] & 16711680) >> 16);

				// A non-negative side is a column; the player lands on the first free tile (flag
				// 0) from row 0.
				if (targetCol >= 0) {
					for (int c = 0; c < tileMap.rows; c++) {
						int ii = (tileMap.tileIds[c][targetCol] & tileMap.tileMask);
						byte id = tileMap.flags[ii];

						if (id == 0) {
							targetRow = c;
							break;
						}
					}
					// Restarts the clock from now so the load time does not become the next
					// frame's step.
					nowMillis = System.currentTimeMillis() - pausedMillis;
					inputMask=0; 
				} else {
					// Side -1 enters at column 1 facing orientation 1, any other negative side at
					// the second-to-last column facing orientation 0.
					if (targetCol == -1) { 
						targetCol = 1;
						player.orientation = 1;
					} else { 
						targetCol = tileMap.columns - 2;
						player.orientation = 0;
					}
					int o = tileRow(lastY);
					boolean goUp = true, goDown = true;
					byte id = tileMap.flags[((tileMap.tileIds[o][targetCol]) & tileMap.tileMask)];
					if (id != 0) {
						// search outwards from the current position for a free tile
						int c = 0;
						targetRow = o;
						// Checks rows alternately above and below the player's old row, one step
						// further each turn, until a free tile turns up or both map edges are
						// passed; if none is free the old row is kept.
						while (goUp || goDown) {
							if (goUp) {
								int scan = o + c;
								if (scan >= tileMap.rows) {
									goUp = false;
								} else {
									id = tileMap.flags[((tileMap.tileIds[scan][targetCol]) & tileMap.tileMask)];
									if (id == 0) {
										targetRow = scan;
										break;
									}
								}
							}
							if (goDown) {
								int scan = o - c;
								if (scan < 0) {
									goDown = false;
								} else {
									id = tileMap.flags[((tileMap.tileIds[scan][targetCol]) & tileMap.tileMask)];
									if (id == 0) {
										targetRow = scan;
										break;
									}
								}
							}
							c++;
						}
					} else {
						targetRow = o;
					}
				}
			}
			pendingStage = -1; // stop pending request
			inputMask=0;
			player.alive = true;
			player.x = columnToX(targetCol);
			player.y = rowToY(targetRow);
			player.setMode(0/* Mode_Stand */, true, false);
		}
	}

	/**
	 * After level index 6 the game ends and the score enters the high score table; otherwise the
	 * next level loads.
	 */
	public void advanceLevel() {
		if (levelIndex >= 6) {
			nextState = 3 /* StateMachine_Ending */;
			insertScore();
		}
		else {
			levelIndex++;
			loadLevel(levelIndex);
			tileMap.reset();
		}
	}

	/**
	 * Steps longer than 200 ms are capped and the excess added to pausedMillis: with nowMillis
	 * 10000, pausedMillis 0 and wall time 10500, frameDelta becomes 200, pausedMillis 300 and
	 * nowMillis 10200.
	 */
	public void updateTime() {
		long now = System.currentTimeMillis();
		frameDelta = (int) ((now - pausedMillis) - nowMillis);

		// longer stalls are not counted as game time
		if (frameDelta > 200) {
			pausedMillis += (frameDelta - 200);
			frameDelta = 200;
		}
		nowMillis = now - pausedMillis;
	}

	/**
	 * Only the first %U is replaced: "LEVEL %U" with "3" gives "LEVEL 3".
	 */
	public static final String replacePlaceholder(String input, String replacement) {
		int i = input.indexOf("%U"); // HUD.STRING;

		if (i == -1) {
			return input;
		}
		return input.substring(0, i) + replacement + input.substring(i + 2 /* HUD.STRING.Length */);
	}

	/**
	 * x/4 - x/16 is 3x/16 by shifts, the inverse of scalePx: 1600 gives 400 - 100 = 300.
	 */
	public static final int toScreenX(int x) {
		return (x >> 2) - (x >> 4);
	}

	/**
	 * World y counts up from the map bottom: 3y/32 subtracted from the map height. On a 156 pixel
	 * map 1066 gives 156 - (133 - 33) = 56, undoing toWorldY(56).
	 */
	public static final int toScreenY(int y) {
		return tileMap.height - ((y >> 3) - (y >> 5));
	}

	public static final int toScreenXCoarse(int x) {
		return (x >> 2) - (x >> 4);
	}

	/**
	 * Six world units to the right, then 20 pixel columns: x 1600 gives 301, so column 15.
	 */
	public static final int tileColumn(int x) {
		return toScreenX(x + 6) / 20;
	}

	/**
	 * Rows are 10 pixels high.
	 */
	public static final int tileRow(int y) {
		return toScreenY(y) / 10;
	}

	/**
	 * Scales before multiplying by 20, so rounding differs from columnPixel: column 1 gives 100
	 * here and 106 there, column 15 gives 1600 in both.
	 */
	public static final int columnToX(int col) {
		return scalePx(col) * 20;
	}

	public static final int columnPixel(int col) {
		return scalePxBy3(col * 20);
	}

	public static final int rowToY(int row) {
		return toWorldY(row * 10);
	}

	public static final int scalePx(int value) {
		return (value << 4) / 3;
	}

	/**
	 * Map pixel rows from the top become world y from the bottom: on a 156 pixel map 56 gives (100
	 * << 5) / 3 = 1066.
	 */
	public static final int toWorldY(int value) {
		return (((tileMap.height - value) << 5) / 3);
	}

	public static final int scalePxBy3(int value) {
		return (value << 4) / 3;
	}

	/**
	 * Black copies at the four diagonal one-pixel offsets give the text an outline before the
	 * coloured copy is drawn on top.
	 */
	public void drawOutlinedText(Graphics g, String text,
			int xpos, int ypos, int anchor, int color) {
		g.setColor(0); // black
		g.drawString(text, xpos + 1, ypos - 1, anchor);
		g.drawString(text, xpos + 1, ypos + 1, anchor);
		g.drawString(text, xpos - 1, ypos - 1, anchor);
		g.drawString(text, xpos - 1, ypos + 1, anchor);
		g.setColor(color);
		g.drawString(text, xpos, ypos, anchor);
	}

	/**
	 * Uses the first two letters of the device locale, else the Locale app property, else en; if
	 * that file's block is not valid it retries with the property or en. The block is a short
	 * count followed by that many UTF strings; on a read error the partly filled array, or null,
	 * is returned.
	 */
	public static String[] loadLocaleStrings(int blockIndex) {

		String locale = System.getProperty("microedition.locale");

		if (locale == null || locale.length() < 2) {
			locale = midlet.getAppProperty("Locale");
			if (locale == null)
				locale = "en";
		}
		else {
			locale = locale.substring(0, 2);
		}
		LevelFile lang = new LevelFile("/res/" + locale + ".loc");
		byte[] buf = lang.readBlock(blockIndex);
		if (!lang.valid) { // retry with default on missing
			locale = midlet.getAppProperty("Locale");
			if (locale == null)
				locale = "en";
			lang = new LevelFile("/res/" + locale + ".loc");
			buf = lang.readBlock(blockIndex);
		}

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		String output[] = null;
		try {
			bais = new ByteArrayInputStream(buf);
			dis = new DataInputStream(bais);
			short count = dis.readShort();
			output = new String[count];

			for (int i = 0; i < count; i++) {
				output[i] = dis.readUTF();
			}
			dis.close();
			bais.close();
		}
		catch (IOException e) {
			return output;
		}
		finally {
			lang.close();
		}
		return output;
	}

	/**
	 * Items: 0 exits, 1 resumes, 2 starts at level 0, 3 starts at a chosen level 1 to 7, 4 toggles
	 * music and 8 toggles sound effects. For items 4 and 8, value 0 means on.
	 */
	private void initMenus() {
		menuLabels = new String[9];
		menuLabels[0] = strings[5];
		menuLabels[1] = strings[1];
		menuLabels[2] = strings[2];
		menuLabels[3] = strings[9];
		menuLabels[4] = strings[7];
		menuLabels[8] = strings[8];

		menuValues = new String[9][];
		menuValues[3] = new String[7];

		for (int i = 0; i <= 6; i++) {
			menuValues[3][i] = String.valueOf(i + 1);
		}
		menuValues[4] = new String[2];
		menuValues[4][0] = strings[16];
		menuValues[4][1] = strings[17];
		menuValues[8] = menuValues[4];

		menuValueIndex = new byte[9];
		menuValueIndex[3] = (byte) (difficulty > 1 ? 1 : 0);
		menuValueIndex[4] = (byte) (musicOn ? 0 : 1);
		menuValueIndex[8] = (byte) (sfxOn ? 0 : 1);
		menuEnabled = new boolean[9];
	}

	/**
	 * Mode 0 is the title menu with New Game selected; mode 1 adds Resume and selects it.
	 */
	private void setMenuMode(int mode) {
		for (int i = 0; i < menuEnabled.length; i++) {
			menuEnabled[i] = false;
		}

		if (mode == 0) {
			menuEnabled[0] = menuEnabled[2] = menuEnabled[3] = menuEnabled[4] = menuEnabled[8] = true;
			menuSelection = 2;
		}
		else if (mode == 1) {
			menuEnabled[0] = menuEnabled[1] = menuEnabled[2] = menuEnabled[3] = menuEnabled[4] = menuEnabled[8] = true;
			menuSelection = 1;
		}
	}

	/**
	 * Reads the first record: music byte, sound byte, five int high scores and the difficulty
	 * byte. With no record or any read error, the default high scores are used.
	 */
	public void loadSettings() {
		RecordStore store = null;

		try {
			highScores = new int[5];
			store = RecordStore.openRecordStore("joerms", true);

			if (store != null && (store.getNumRecords() > 0)) {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bais = new ByteArrayInputStream(records.nextRecord());
				DataInputStream dis = new DataInputStream(bais);

				musicOn = dis.readByte() == 1;
				sfxOn = dis.readByte() == 1;

				for (int s = 0; s < 5; s++) {
					highScores[s] = dis.readInt();
				}
				difficulty = dis.readByte();
			}
			else {
				resetSettings();
			}
		}
		catch (Exception se) {
			resetSettings();
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Defaults are 5000, 4000, 3000, 2000, 1000, shown with a trailing 0.
	 */
	public void resetSettings() {
		for (int s = 0; s < 5; s++) {
			highScores[s] = 1000 * (5 - s);
		}
	}

	/**
	 * Writes the layout loadSettings reads, replacing the first record or adding one when the
	 * store is empty; failures are ignored.
	 */
	public void saveSettings() {
		RecordStore store = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(musicOn ? 1 : 0);
			dos.writeByte(sfxOn ? 1 : 0);

			for (int s = 0; s < 5; s++) {
				dos.writeInt(highScores[s]);
			}
			dos.writeByte(difficulty);
			dos.close();
			byte[] data = baos.toByteArray();
			store = RecordStore.openRecordStore("joerms", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			if (store.getNumRecords() > 0) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			}
			else {
				store.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreFullException rsfxcp) {
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Puts the score above the first lower entry and drops the last: [5000, 4000, 3000, 2000,
	 * 1000] with 3500 becomes [5000, 4000, 3500, 3000, 2000]. Returns the 1-based rank, or -1 if
	 * the score is not higher than any entry.
	 */
	public int insertScore() {
		int index = -1;

		for (int i = 0; i < 5; i++) {
			if (scoreValue > highScores[i]) {
				index = i + 1;
				int numMoved = highScores.length - (i + 1);

				if (numMoved > 0) {
					System.arraycopy(highScores, i, highScores, i + 1, numMoved);
				}
				highScores[i] = scoreValue;
				break;
			}
		}
		return index;
	}

	/**
	 * Clears the cached text, then restarts or steps the current sequence and takes its flag from
	 * the entry's high byte. When there are no more entries, sequence 3 leads to the stats screen,
	 * the stats screen adds the bonus and asks for the next level, mode 6 ends the game and any
	 * other mode returns to play. Callers must not pass screenMode -1.
	 */
	public void advanceMenu(boolean restart) {
		wrapLines = null;
		dialogText = null;
		cachedText = null;

		if (screenMode < 4 /* Values_MenuNoGame */ && levelSeqs[screenMode] != null && (restart || (subIndex + 1) < levelSeqs[screenMode].length)) {
			if (!restart) {
				subIndex++;
			}
			prevFlag = currentFlag;
			currentFlag = (short) (levelSeqs[screenMode][subIndex] & 65280);
			fxEndTime = 0;
		}
		else {
			switch (screenMode) {
			case 3 /* Values_InMedias */: // lvl end
				screenMode = 4;
				playMusic(1);
				break;
			case 4 /* Values_MenuNoGame */: // stats
				// Bonus is 500 per kill and per combo, divided by 10 to match the score's units.
				scoreValue += ((killCount * 500) + (comboCount * 500)) / 10;
				redrawFlag = true;
				nextState = 8 /* StateMachine_Await */;
				break;
			case 6:
				screenMode = -1;
				nextState = 3 /* StateMachine_Ending */;
				break;
			default:
				screenMode = -1;
				break;
			}
			subIndex = 0;
			cameraTarget.refresh();
			tileMap.refreshFrames = 4;
			fxEndTime = 0;
			currentFlag = -99;
		}
	}

	/**
	 * True for the first 500 ms after the toast appeared.
	 */
	public boolean isToastActive() {
		return (nowMillis - toastStart) < 500;
	}

	public void showToast(String text, boolean bullets) {
		toastText = text;
		toastStart = nowMillis;
		toastBullets = bullets;
		toastSide = player.orientation;
	}

	/**
	 * Lays text out only when it changes: it picks a line count for a roughly square bubble, wraps
	 * greedily at spaces and caches the lines. For w 300 and font height 12 the loop settles on 3
	 * lines, each up to 101 pixels wide. A word with no space before it is never broken.
	 */
	protected void drawSpeechBubble(Graphics graphics, int x, int y, String text, boolean hasPointer, boolean pointToRight, int pointX, int pointY) {
		int fh = currentFont.getHeight();
		if (cachedText == null || !cachedText.equals(text)) {
			int w = currentFont.stringWidth(text);
			int stop = 2;
			int lines = Math.abs((w / fh) - 1);
			// pick a line count that makes the bubble roughly square
			for (int i = Math.abs(((w / 2) / (fh * 2)) - 1); i < lines && i > 0; i = Math.abs(((w / stop) / (fh * stop)) - 1)) {
				lines = i;
				stop++;
			}
			stop--;
			wrapBreaks = new int[stop];
			int lastBlankPos = -1;
			int line = 0;
			int pos = 0;
			int lineWidth = 0;
			int maxLineWidth = w / stop + 1;
			int len = text.length();
			while (pos < len) {
				if (text.charAt(pos) == ' ') {
					lastBlankPos = pos;
					wrapBreaks[line] = lastBlankPos;
				}
				if (lineWidth > maxLineWidth && lastBlankPos >= 0) {
					if (++line >= stop) {
						++stop;
						int[] nwBrks = new int[stop];
						for (int i = 0; i < wrapBreaks.length; ++i)
							nwBrks[i] = wrapBreaks[i];
						wrapBreaks = nwBrks;
					}
					pos = lastBlankPos + 1;
					lastBlankPos = -1;
					lineWidth = 0;
					continue;
				}
				lineWidth += currentFont.substringWidth(text, pos, 1);
				pos++;
			}
			// Trims the break list to the lines used; the last break is the text end.
			if (line < stop - 1) {
				stop = line + 1;
				int[] nwBrks = new int[stop];
				System.arraycopy(wrapBreaks, 0, nwBrks, 0, stop);
				wrapBreaks = nwBrks;
			}

			wrapBreaks[stop - 1] = text.length();
			wrapHeight = stop * fh;
			wrapWidth = currentFont.substringWidth(text, 0, wrapBreaks[0]);
			for (int i = 1; i < wrapBreaks.length; ++i) {
				int breakStart = wrapBreaks[i - 1] + 1;
				int breakEnd = wrapBreaks[i] - breakStart;
				w = breakEnd == 0 ? 0 : currentFont.substringWidth(text, breakStart, breakEnd);
				if (w > wrapWidth)
					wrapWidth = w;
			}
			cachedText = text;
			wrapLines = new String[wrapBreaks.length];
			wrapLines[0] = text.substring(0, wrapBreaks[0]);
			for (int i = 1; i < wrapBreaks.length; ++i) {
				int breakStart = wrapBreaks[i - 1] + 1;
				int breakEnd = wrapBreaks[i];
				wrapLines[i] = text.substring(breakStart, breakEnd);
			}
		}
		graphics.setFont(currentFont);
		graphics.setColor(0xffffff);
		int lx = x - (wrapWidth >> 1) - 4;
		int ly = y - wrapHeight - 8;
		int lw = wrapWidth + 8;
		int lh = wrapHeight + 8;
		graphics.fillRoundRect(lx, ly, lw + 1, lh + 1, 4, 4);
		graphics.setColor(0);
		graphics.drawRoundRect(lx, ly, lw, lh, 4, 4);
		// A white line clears the border between the two pointer feet, then two black lines meet
		// at the point.
		if (hasPointer) {
			int px = 0;
			int py = 0;
			int pe = 0;
			if (!pointToRight) {
				px = lx + 8;
				py = ly + lh;
				pe = lx + 12;
			} else {
				px = lx + lw - 8;
				py = ly + lh + 1;
				pe = lx + lw - 12;
			}
			graphics.setColor(0xffffff);
			graphics.drawLine(px, py, pe, py);
			graphics.setColor(0);
			graphics.drawLine(px, py, pointX, pointY);
			graphics.drawLine(pe, py, pointX, pointY);
		}
		graphics.setColor(0);
		graphics.setFont(labelFont);
		for (int i = 0; i < wrapLines.length; ++i)
			graphics.drawString(wrapLines[i].trim(), x, y - wrapHeight - 4 + i * fh, Graphics.TOP | Graphics.HCENTER);
	}
}
