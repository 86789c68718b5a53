import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet.
 */
public class Joe extends MIDlet {
	MainGameCanvas canvas;

	protected void startApp() {
		// the loader starts with the canvas; after a pause the player resumes from the menu
		if (canvas == null) {
			canvas = new MainGameCanvas(this);
			canvas.startLoader();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		canvas.pauseIfActive();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stopLoader();
		canvas.stopMusic();
		canvas.saveSettings();
		notifyDestroyed();
	}
}
