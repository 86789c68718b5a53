/*
 * The tests share one emulator and one canvas, c, held in static fields. startEmulator runs once
 * before all tests: it launches Joe, waits for the title, stops the game's own loader and keeps a
 * copy of the high scores as they stood at launch. After that, each tick comes from play, which
 * calls c.run once for every 35 ms it is asked for. Most tests begin with toTitle or openLevel, so
 * whatever state an earlier test left behind is replaced. openLevel also reseeds
 * RandomUtil.random, which makes spawns and enemy scripts repeat the same way in every run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Joe in MicroEmulator's headless mode and plays it through its own canvas: keys,
 * soft keys and game ticks of 35 ms, each painted by the emulator's headless display.
 */
public class JoeTest {
	/**
	 * Every helper acts on this canvas; started() sets it again after the MIDlet has been
	 * relaunched.
	 */
	static MainGameCanvas c;
	/**
	 * Taken before any test writes to the scores, since the exit test stores 7777 and the
	 * game-over tests enter new ones.
	 */
	static int[] firstScores;

	@BeforeClass
	public static void startEmulator() throws Exception {
		// The emulator runs on its own thread, so this method can go on to poll for the title
		// while it starts.
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "Joe" });
			}
		}.start();
		started();
		firstScores = (int[]) c.highScores.clone();
	}

	/** Waits for the running Joe's title, then stops its loader: the test ticks the game itself. */
	static void started() throws InterruptedException {
		// 400 polls of 50 ms give the title up to 20 s to appear.
		for (int i = 0; i < 400; i++) {
			Thread.sleep(50);
			Object m = MIDletBridge.getCurrentMIDlet();
			c = m instanceof Joe ? ((Joe) m).canvas : null;

			// The canvas must be on its title with no state change still pending before the loader
			// can be stopped.
			if (c != null && c.nextState == 0 && c.onTitle) {
				c.stopLoader();
				// The pause gives a tick that is already under way time to finish before the tests
				// start ticking the game themselves.
				Thread.sleep(100);
				c.stopMusic();
				return;
			}
		}
		fail("the title did not show");
	}

	static void play(int ms) {
		for (int t = 0; t < ms; t += 35) {
			// Each tick lowers pausedMillis by 35 before running; play(300), for example, runs 9
			// ticks (t = 0, 35, ..., 280), and play(0) runs none.
			c.pausedMillis -= 35;
			c.run();
		}
	}

	static void key(int action, int ms) {
		// The game action is turned into the device key code. With ms 0 no tick runs between press
		// and release, so only what keyPressed does at once is tested.
		int k = c.getKeyCode(action);
		c.keyPressed(k);
		play(ms);
		c.keyReleased(k);
	}

	static Vector softKeys() throws Exception {
		// The lcdui API has no way to read back the commands a Displayable holds, so the
		// emulator's private getCommands is called through reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(c);
	}

	static void soft(String label) throws Exception {
		for (Object o : softKeys()) {
			if (((Command) o).getLabel().equals(label)) {
				// The command is delivered the way the device would deliver it; GameCanvasBase
				// turns the left one into key 21 and any other into key 22.
				c.commandAction((Command) o, c);
				return;
			}
		}
		fail("no soft key " + label);
	}

	static void toTitle() {
		c.nextState = 4 /* StateMachine_Menu */;
		// A single tick lets the game act on the requested state; any music the title starts is
		// stopped at once.
		play(35);
		c.stopMusic();
	}

	/** Starts level n from the title's Level item and reads the intro through. */
	static void startLevel(int n) throws Exception {
		openLevel(n);
		skipDialog();
	}

	static void openLevel(int n) throws Exception {
		toTitle();
		// With seed 1, spawn offsets, script picks and wander goals come out the same on every
		// run.
		RandomUtil.random = new Random(1);
		// 7 is the highest value die() ever gives difficulty, and difficulty limits which levels
		// the Level item offers, so every level can be picked.
		c.difficulty = 7;
		c.menuSelection = 3;
		c.menuValueIndex[3] = (byte) n;
		soft("Select");
		play(70);
	}

	static void skipDialog() {
		// At most 20 presses; screenMode -1 is play with no dialog open and 4 is the level's stats
		// screen, as the later tests show.
		for (int i = 0; i < 20 && c.screenMode != -1 && c.screenMode != 4; i++) {
			key(Canvas.FIRE, 35);
		}
		assertTrue(c.screenMode == -1 || c.screenMode == 4);
	}

	// issue 2: build it, start it

	@Test
	public void startShowsTheTitleWithMenuAndSoftKeys() throws Exception {
		toTitle();
		assertTrue(c.onTitle && c.freePlay);
		assertEquals(0, c.levelIndex);
		assertEquals(0, c.stageIndex);
		assertEquals(0, MainGameCanvas.player.mode);
		assertEquals("New game", c.menuLabels[c.menuSelection]);
		for (int i = 10; i < 17; i++) {
			assertNotNull(MainGameCanvas.images[i]);
		}
		Vector keys = softKeys();
		// The title shows two soft keys: the BACK one, which the device puts on the left, is
		// labelled Select and the OK one is labelled Exit.
		assertEquals(2, keys.size());
		for (Object o : keys) {
			Command k = (Command) o;
			assertEquals(k.getCommandType() == Command.BACK ? "Select" : "Exit", k.getLabel());
		}
	}

	@Test
	public void attractLoopStepsEveryFourSecondsAndTheCreatureWanders() {
		toTitle();
		play(70);
		assertEquals(0, c.cutsceneStep);
		Actor creature = c.actors[1];
		assertEquals(31, creature.sprite.id);
		int x = creature.x, y = creature.y;
		assertEquals("[5000, 4000, 3000, 2000, 1000]", java.util.Arrays.toString(firstScores)); // shown with a 0 more
		// Each 4000 ms advances the attract loop by one step; after step 5, the next 8000 ms bring
		// it back to step 0.
		for (int step = 1; step <= 5; step++) {
			play(4000);
			assertEquals(step, c.cutsceneStep);
		}
		play(8000);
		assertEquals(0, c.cutsceneStep);
		assertTrue(creature.x != x || creature.y != y);
	}

	@Test
	public void menuWalksTheEnabledItemsAndOffersUnlockedLevels() {
		toTitle();
		// Moving down from New game (item 2) gives items 3, 4, 8, 0 and then 2 again, so items 1,
		// 5, 6 and 7 are never visited.
		int[] down = { 3, 4, 8, 0, 2 };
		for (int i = 0; i < down.length; i++) {
			key(Canvas.DOWN, 0);
			assertEquals(down[i], c.menuSelection);
		}
		key(Canvas.UP, 0);
		assertEquals(0, c.menuSelection);
		c.menuSelection = 3;
		// At difficulty 1 only level 0 is offered, so RIGHT stays on 0; at difficulty 2 levels 0
		// and 1 are offered, so RIGHT moves to 1 and then wraps back to 0.
		c.difficulty = 1;
		key(Canvas.RIGHT, 0);
		assertEquals(0, c.menuValueIndex[3]);
		c.difficulty = 2;
		key(Canvas.RIGHT, 0);
		assertEquals(1, c.menuValueIndex[3]);
		key(Canvas.RIGHT, 0);
		assertEquals(0, c.menuValueIndex[3]);
	}

	@Test
	public void musicAndSoundToggleWithTheirLabels() {
		toTitle();
		c.menuSelection = 4;
		boolean music = c.musicOn;
		// RIGHT and FIRE both flip the music setting; the sound item (8) is flipped with LEFT.
		key(Canvas.RIGHT, 0);
		assertEquals(!music, c.musicOn);
		key(Canvas.FIRE, 0);
		assertEquals(music, c.musicOn);
		assertEquals(music ? "On" : "Off", c.menuValues[4][c.menuValueIndex[4]]);
		c.menuSelection = 8;
		boolean sound = c.sfxOn;
		key(Canvas.LEFT, 0);
		assertEquals(!sound, c.sfxOn);
		assertEquals(sound ? "Off" : "On", c.menuValues[8][c.menuValueIndex[8]]);
		c.stopMusic();
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		toTitle();
		Object joe = MIDletBridge.getCurrentMIDlet();
		c.menuSelection = 4;
		key(Canvas.RIGHT, 0);
		boolean music = c.musicOn;
		c.difficulty = 3;
		c.highScores[0] = 7777;
		c.menuSelection = 0;
		// Select on item 0 leaves the MIDlet, and its destroyApp saves the settings before
		// notifyDestroyed.
		soft("Select");
		assertNotSame(joe, MIDletBridge.getCurrentMIDlet());

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
		assertNotSame(joe, MIDletBridge.getCurrentMIDlet());
		assertEquals(music, c.musicOn);
		assertEquals(3, c.difficulty);
		assertEquals(7777, c.highScores[0]);
		assertEquals(1, c.menuValueIndex[3]);
	}

	@Test
	public void aLocaleWithoutStringsFallsBackToEnglish() {
		// The xx-YY locale has no strings of its own, so the English table of 53 strings is
		// expected.
		System.setProperty("microedition.locale", "xx-YY");
		try {
			assertEquals("New game", MainGameCanvas.loadLocaleStrings(0)[2]);
			assertEquals(53, MainGameCanvas.loadLocaleStrings(0).length);
		}
		finally {
			System.clearProperty("microedition.locale");
		}
	}

	// issue 3: play a level

	@Test
	public void newGameShowsTheIntroThenPlaysWithTheHud() throws Exception {
		toTitle();
		c.menuSelection = 2;
		soft("Select");
		play(70);
		assertFalse(c.onTitle);
		assertEquals(0, c.levelIndex);
		assertEquals(0, c.screenMode);
		assertEquals(c.levelLines[0], c.dialogText.toString());
		key(Canvas.FIRE, 35);
		assertEquals(1, c.subIndex);
		skipDialog();
		Vector keys = softKeys();
		assertEquals(1, keys.size());
		assertEquals("Pause", ((Command) keys.elementAt(0)).getLabel());
		assertEquals(6, c.weaponUnlocks[2]); // level 0 unlocks weapon 2 only
		assertEquals(0, c.weaponUnlocks[3]);
		Image hud = Image.createImage(176, 204);
		c.redrawFlag = true;
		c.paint(hud.getGraphics());
		int[] hp = new int[1];
		// This pixel lies on the hp bar at the right of the HUD, and its colour shows whether the
		// bar is full.
		hud.getRGB(hp, 0, 1, 171, 190, 1, 1);
		assertEquals(0xe02020, hp[0] & 0xffffff); // full hp bar

		startLevel(2);
		assertEquals(2, c.levelIndex);
		assertEquals(6, c.weaponUnlocks[4]);
	}

	@Test
	public void heroWalksStopsAtWallsAndEndsAndSwitchesWeapons() throws Exception {
		startLevel(0);
		Actor p = MainGameCanvas.player;
		int x = p.x;
		key(Canvas.RIGHT, 350);
		assertTrue(p.x > x);
		key(Canvas.LEFT, 3000);
		// Dividing the screen x by 4 checks that the hero stands within 4 px of the map's left
		// edge, where move() blocks him.
		assertEquals(0, MainGameCanvas.toScreenX(p.x) / 4);
		assertEquals(0, p.orientation);
		assertEquals(0, c.stageIndex);
		int y = p.y;
		// KEY_NUM3 moves the hero into depth and to the right at the same time.
		c.keyPressed(Canvas.KEY_NUM3);
		play(350);
		c.keyReleased(Canvas.KEY_NUM3);
		assertTrue(p.y > y && MainGameCanvas.toScreenX(p.x) > 4);
		key(Canvas.UP, 2000);
		// Depth movement stops at row 7, because move() refuses any step onto a tile whose flag is
		// not 0.
		assertEquals(7, MainGameCanvas.tileRow(p.y)); // the wall begins on row 6

		c.keyPressed(Canvas.KEY_STAR);
		play(70);
		assertEquals("Kick", c.toastText);
		c.keyPressed(Canvas.KEY_STAR);
		play(70);
		assertEquals(2, c.selectedWeapon);
		assertEquals("Pistol", c.toastText);
		key(Canvas.FIRE, 35);
		// Each pistol shot uses up one of the 6 unlocks.
		assertEquals(5, c.weaponUnlocks[2]);
		// With 1 shot left, the next shot takes the count to 0, and attack() then switches back to
		// weapon 0.
		c.weaponUnlocks[2] = 1;
		play(300);
		key(Canvas.FIRE, 35);
		assertEquals(0, c.selectedWeapon); // empty: back to punching
		c.keyPressed(Canvas.KEY_POUND);
		play(300);
		assertEquals(1, c.ammoCount);
	}

	@Test
	public void enemiesSpawnInViewFightAndDie() throws Exception {
		startLevel(0);
		Actor p = MainGameCanvas.player;
		assertEquals(null, c.actors[1]);
		key(Canvas.RIGHT, 1500);
		Actor grunt = c.actors[1];
		assertEquals(1, grunt.sprite.id);
		play(2500);
		assertTrue(p.hp < 10);
		p.hp = 10;
		p.orientation = grunt.x > p.x ? 1 : 0;
		// 260 ms is longer than the 250 ms attack mode, so each FIRE press is acted on. Three hits
		// landing within 1000 ms count as one combo.
		for (int i = 0; i < 3; i++) {
			key(Canvas.FIRE, 260);
		}
		assertEquals(grunt, c.hoverActor);
		assertEquals(0, grunt.hp);
		assertEquals(1, c.comboCount);
		// 1100 ms is longer than the 1000 ms dead mode, so die() runs: killCount becomes 1 and the
		// score becomes 3 hits plus 10.
		play(1100);
		assertEquals(1, c.killCount);
		assertEquals(3 + 10, c.scoreValue);
		assertFalse(grunt.alive);

		key(Canvas.RIGHT, 1000);
		Actor shooter = c.actors[1] != null ? c.actors[1] : c.actors[2];
		assertEquals(2, shooter.sprite.id);
		p.hp = 10;
		play(4000);
		assertTrue(p.hp < 10);
		// A shooter strikes when within 176 px, so it can hurt the hero from well over 30 px away.
		assertTrue(Math.abs(MainGameCanvas.toScreenX(shooter.x - p.x)) > 30);
	}

	@Test
	public void pauseResumesWithoutCountingThePausedTime() throws Exception {
		startLevel(0);
		long t = c.nowMillis;
		soft("Pause");
		play(35);
		assertTrue(c.onTitle);
		assertEquals("Resume", c.menuLabels[c.menuSelection]);
		// This wait is real time, yet less than 300 ms of game time may pass across it.
		Thread.sleep(500);
		soft("Select");
		// The loader is stopped again after each Select, so that only the test advances the game.
		c.stopLoader();
		play(35);
		assertFalse(c.onTitle);
		assertTrue(c.nowMillis - t < 300);

		c.hideNotify();
		play(35);
		assertTrue(c.onTitle);
		c.menuSelection = 2;
		soft("Select");
		c.stopLoader();
		play(70);
		assertEquals(0, c.screenMode); // a new game's intro
	}

	@Test
	public void gameOverReturnsToTitleAndEntersTheHighScores() throws Exception {
		startLevel(0);
		c.scoreValue = c.highScores[0] + 1000;
		// With 1 hp left the hero dies from the first enemy hit, and die() then sets screenMode 6.
		MainGameCanvas.player.hp = 1;
		key(Canvas.RIGHT, 1500);
		for (int i = 0; i < 300 && c.screenMode != 6; i++) {
			play(35);
		}
		assertEquals("GAME OVER", c.dialogText.toString());
		int score = c.scoreValue;
		key(Canvas.FIRE, 35);
		play(35);
		assertTrue(c.onTitle);
		assertEquals(score, c.highScores[0]);
	}

	// issue 4: stages, dialogs, the way through

	/** Walks off the first stage's right end into the last, then waits near the boss's spot until it appears. */
	static Actor reachBoss() {
		Actor p = MainGameCanvas.player;
		// The hero is placed 30 px before the map's right end, so walking right leaves the stage.
		p.x = MainGameCanvas.scalePx(MainGameCanvas.tileMap.width - 30);
		key(Canvas.RIGHT, 700);
		assertEquals(c.stageCount - 1, c.stageIndex);
		skipDialog();
		// This spot is 40 px left of column 14, close enough to the boss's spawn spot to bring it
		// into view.
		p.x = MainGameCanvas.scalePx(14 * 20 - 40);
		for (int i = 0; i < 100 && c.bossActor == null; i++) {
			play(35);
		}
		return c.bossActor;
	}

	static void killBoss(Actor boss) {
		skipDialog();
		Actor p = MainGameCanvas.player;
		boss.hp = 1;
		p.y = boss.y;
		// 20 px to the left at the same depth, facing right, is within the punch's 30 px reach,
		// and with hp 1 a single hit kills the boss.
		p.x = boss.x - MainGameCanvas.scalePx(20);
		p.orientation = 1;
		key(Canvas.FIRE, 300);
		play(1100);
	}

	@Test
	public void stageExitsLeadToTheirEntriesAndDoors() throws Exception {
		startLevel(2);
		Actor p = MainGameCanvas.player;
		p.x = MainGameCanvas.scalePx(MainGameCanvas.tileMap.width - 30);
		key(Canvas.RIGHT, 700);
		assertEquals(1, c.stageIndex);
		assertEquals(1, MainGameCanvas.tileColumn(p.x));
		assertEquals(1, p.orientation);
		key(Canvas.LEFT, 700);
		p = MainGameCanvas.player; // stage 0 makes the hero anew
		assertEquals(0, c.stageIndex);
		assertEquals(22, MainGameCanvas.tileColumn(p.x)); // its right end, facing in
		assertEquals(0, p.orientation);
		key(Canvas.RIGHT, 700);

		// Column 8 is where this stage's door is.
		p.x = MainGameCanvas.columnToX(8);
		c.pausedMillis = 5000; // as after pauses and loads
		c.nowMillis = System.currentTimeMillis() - 5000;
		key(Canvas.UP, 1500); // the door at column 8
		assertEquals(2, c.stageIndex);
		c.paint(Image.createImage(176, 204).getGraphics()); // the game clock does not run back at the door
		assertEquals(7, MainGameCanvas.tileRow(p.y));
		assertEquals(1, c.screenMode);
		skipDialog();
		key(Canvas.UP, 700);
		assertEquals(2, c.stageIndex); // the last stage has no exits
	}

	@Test(timeout = 20000)
	public void aBlockedEntryColumnKeepsTheDepthAndAWideMapDrawsItsFrontTiles() throws Exception {
		startLevel(0);
		Actor p = MainGameCanvas.player;
		TileMap map = MainGameCanvas.tileMap;
		byte[] flags = map.flags;
		int row = MainGameCanvas.tileRow(p.y);
		p.x = MainGameCanvas.scalePx(map.width) - p.width;
		map.flags = new byte[flags.length];
		// Every tile is flagged, so the entry column is blocked on every row, yet the hero must
		// still arrive at his old depth.
		java.util.Arrays.fill(map.flags, (byte) 1);
		try {
			key(Canvas.RIGHT, 700);
		}
		finally {
			map.flags = flags;
		}
		assertEquals(1, c.stageIndex);
		assertEquals(row, MainGameCanvas.tileRow(p.y));

		// 140 columns are more than a signed byte holds. Column 130 is stored as byte -126, and
		// Renderer reads it back as -126 & 255 = 130.
		byte[] wide = new byte[3 + map.rows * 140];
		wide[1] = (byte) 140;
		wide[2] = (byte) map.rows;
		wide[3 + 2 * 140 + 130] = (byte) 0x80; // a front tile in column 130
		map.loadLayout(wide);
		c.renderer.refresh();
		c.paint(Image.createImage(176, 204).getGraphics());
	}

	@Test
	public void dialogsShowEachMessageKind() throws Exception {
		startLevel(0);
		Actor boss = reachBoss();
		assertEquals(2, c.screenMode);
		assertEquals(0x200, c.currentFlag);
		assertEquals(MainGameCanvas.toScreenX(MainGameCanvas.player.x - boss.x), c.cameraX); // the view pans to the boss
		key(Canvas.FIRE, 35);
		assertEquals("$1A", c.dialogText.toString());
		assertEquals(6, boss.mode);
		play(3100);
		assertEquals(-1, c.screenMode); // a message goes on by itself
		assertEquals(0, c.cameraX);

		openLevel(4);
		key(Canvas.FIRE, 35);
		play(35);
		assertEquals("$2L", c.dialogText.toString());
		int x = c.messageX;
		play(1000);
		assertTrue(c.messageX != x && c.screenMode == 0); // the alarm jumps around for 5 s
		play(4100);
		assertEquals(-1, c.screenMode);

		openLevel(5);
		assertEquals(2, MainGameCanvas.tileMap.tileIds[2][14]);
		key(Canvas.FIRE, 35);
		play(35);
		assertEquals("$2E", c.dialogText.toString());
		for (int row = 2; row <= 6; row++) {
			assertEquals(10, MainGameCanvas.tileMap.tileIds[row][15]); // broken wall
		}
	}

	@Test
	public void killingTheBossEndsTheLevelWithStatsAndUnlocksTheNext() throws Exception {
		startLevel(0);
		c.difficulty = 1;
		killBoss(reachBoss());
		assertEquals(3, c.screenMode);
		// die() raises difficulty to levelIndex + 2, which is 2 for level 0.
		assertEquals(2, c.difficulty);
		skipDialog();
		assertEquals(4, c.screenMode);
		// Each kill and each combo is worth 500, and a tenth of the total is added; for example, 2
		// kills and 1 combo add 150.
		int score = c.scoreValue + (c.killCount * 500 + c.comboCount * 500) / 10;
		key(Canvas.FIRE, 35);
		play(70);
		assertEquals(score, c.scoreValue);
		assertEquals(1, c.levelIndex);
		assertEquals(0, c.screenMode);
	}

	@Test
	public void finishingTheLastLevelReturnsToTitleWithTheScore() throws Exception {
		startLevel(6);
		c.scoreValue = c.highScores[0] + 1000;
		Actor boss = reachBoss();
		c.levelSeqs[3] = null; // no closing lines: straight to the stats
		killBoss(boss);
		assertEquals(4, c.screenMode);
		skipDialog();
		int score = c.scoreValue + (c.killCount * 500 + c.comboCount * 500) / 10;
		key(Canvas.FIRE, 35);
		play(140);
		assertTrue(c.onTitle);
		assertEquals(score, c.highScores[0]);
	}

	@Test
	public void levelFileReadsBlocksInAnyOrder() {
		LevelFile f = new LevelFile("/res/pr");
		// Reading block 2 and then block 0 makes seek reopen the stream, because block 0 has
		// already been passed.
		byte[] third = f.readBlock(2);
		byte[] first = f.readBlock(0);
		assertEquals(third[1], new LevelFile("/res/pr").readBlock(2)[1]);
		assertEquals(1 << 2, first[1]);
		LevelFile missing = new LevelFile("/res/none");
		assertFalse(missing.valid);
		// A resource that is absent leaves valid false, and readBlock then returns null.
		assertEquals(null, missing.readBlock(0));
	}
}
