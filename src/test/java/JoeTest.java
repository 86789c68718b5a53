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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Joe in MicroEmulator's headless mode and plays it through its own canvas: keys,
 * soft keys and game ticks of 35 ms, each followed by a paint into an off-screen image.
 */
public class JoeTest {
	static MainGameCanvas c;
	static Graphics g;
	static int[] firstScores;

	@BeforeClass
	public static void startEmulator() throws Exception {
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "Joe" });
			}
		}.start();
		started();
		firstScores = (int[]) c.highScores.clone();
		g = Image.createImage(176, 204).getGraphics();
	}

	/** Waits for the running Joe's title, then stops its loader: the test ticks the game itself. */
	static void started() throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Thread.sleep(50);
			Object m = MIDletBridge.getCurrentMIDlet();
			c = m instanceof Joe ? ((Joe) m).canvas : null;

			if (c != null && c.nextState == 0 && c.onTitle) {
				c.stopLoader();
				Thread.sleep(100);
				c.stopMusic();
				RandomUtil.random = new Random(1);
				return;
			}
		}
		fail("the title did not show");
	}

	static void play(int ms) {
		for (int t = 0; t < ms; t += 35) {
			c.pausedMillis -= 35;
			c.run();
			c.paint(g);
		}
	}

	static void key(int action, int ms) {
		int k = c.getKeyCode(action);
		c.keyPressed(k);
		play(ms);
		c.keyReleased(k);
	}

	static Vector softKeys() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(c);
	}

	static void soft(String label) throws Exception {
		for (Object o : softKeys()) {
			if (((Command) o).getLabel().equals(label)) {
				c.commandAction((Command) o, c);
				return;
			}
		}
		fail("no soft key " + label);
	}

	static void toTitle() {
		c.nextState = 4 /* StateMachine_Menu */;
		play(35);
		c.stopMusic();
	}

	/** Starts level n from the title's Level item and reads the intro through. */
	static void startLevel(int n) throws Exception {
		toTitle();
		c.difficulty = 7;
		c.menuSelection = 3;
		c.menuValueIndex[3] = (byte) n;
		soft("Select");
		play(70);
		skipDialog();
	}

	static void skipDialog() {
		for (int i = 0; i < 20 && c.screenMode != -1; i++) {
			key(Canvas.FIRE, 35);
		}
		assertEquals(-1, c.screenMode);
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
		int[] down = { 3, 4, 8, 0, 2 };
		for (int i = 0; i < down.length; i++) {
			key(Canvas.DOWN, 0);
			assertEquals(down[i], c.menuSelection);
		}
		key(Canvas.UP, 0);
		assertEquals(0, c.menuSelection);
		c.menuSelection = 3;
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
		System.setProperty("microedition.locale", "xx-YY");
		try {
			assertEquals("New game", MainGameCanvas.loadLocaleStrings(0)[2]);
			assertEquals(53, MainGameCanvas.loadLocaleStrings(0).length);
		}
		finally {
			System.clearProperty("microedition.locale");
		}
	}

	@Test
	public void levelFileReadsBlocksInAnyOrder() {
		LevelFile f = new LevelFile("/res/pr");
		byte[] third = f.readBlock(2);
		byte[] first = f.readBlock(0);
		assertEquals(third[1], new LevelFile("/res/pr").readBlock(2)[1]);
		assertEquals(1 << 2, first[1]);
		LevelFile missing = new LevelFile("/res/none");
		assertFalse(missing.valid);
		assertEquals(null, missing.readBlock(0));
	}
}
