/**
 * The game loop: calls the game every period ms until halted.
 */
public class LoaderThread extends Thread {
	private final Runnable game;
	private final int period;
	private volatile boolean running = true;

	public LoaderThread(Runnable game, int period) {
		this.game = game;
		this.period = period;
		start();
	}

	/** Stops the loop after the current tick; the game may call it from inside its own tick. */
	public void halt() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			game.run();
			long wait = period - (System.currentTimeMillis() - start);

			try {
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException x) {
			}
		}
	}
}
