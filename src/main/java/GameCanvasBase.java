import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Canvas base: soft keys, music, sound effects and drawing helpers.
 */
public abstract class GameCanvasBase extends Canvas implements CommandListener {
	public static Joe midlet;

	public boolean musicOn = true, sfxOn = true;

	private Command leftCommand;
	private Command rightCommand;
	private Player music;

	public GameCanvasBase() {
		setCommandListener(this);
	}

	/** Shows the labels on the soft keys (the device puts BACK left, OK right); null leaves a key empty. */
	public void setSoftKeys(String left, String right) {
		// Old commands are removed first, so each side holds at most one.
		if (leftCommand != null) {
			removeCommand(leftCommand);
			leftCommand = null;
		}
		if (rightCommand != null) {
			removeCommand(rightCommand);
			rightCommand = null;
		}
		if (left != null) {
			addCommand(leftCommand = new Command(left, Command.BACK, 1));
		}
		if (right != null) {
			addCommand(rightCommand = new Command(right, Command.OK, 1));
		}
	}

	public void setSoftKey(String right) {
		setSoftKeys(null, right);
	}

	/** The game reads the left soft key as key 21, the right one as key 22. */
	public void commandAction(Command c, Displayable d) {
		// Any command other than the left one counts as the right key.
		keyPressed(c == leftCommand ? 21 : 22);
	}

	public void playMusic(int n) {
		if (!musicOn) {
			return;
		}
		// The current tune is closed first, so only one player is held.
		stopMusic();

		InputStream in = null;

		try {
			in = getClass().getResourceAsStream("/res/m" + n + ".mid");
			music = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats without end.
			music.setLoopCount(-1);
			music.start();
		}
		catch (Throwable x) {
			// a phone without sound stays silent
			if (music == null && in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	public void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	public void playEffect(int note, int ms) {
		if (sfxOn) {
			try {
				// 100 is the highest playTone volume.
				Manager.playTone(note, ms, 100);
			}
			catch (Throwable x) {
			}
		}
	}

	public void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
		// Transform 2 is Sprite.TRANS_MIRROR, which flips the image left to right.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
