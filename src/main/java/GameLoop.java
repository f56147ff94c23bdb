public final class GameLoop implements Runnable {
	public volatile boolean running;
	private volatile boolean stopping;
	private MainCanvas game;

	private GameLoop() {
	}

	public GameLoop(MainCanvas game) {
		this.game = game;
	}

	/**
	 * Calls MainCanvas.tick about four times a second until stop clears running.
	 */
	public final void run() {
		running = true;
		while(running) {		
			MainCanvas.tick();		
			try {
				Thread.sleep(250);
			} catch(InterruptedException ie) {
			}
		}
		// Signals stop that the loop has finished.
		stopping = false;
	}

	// blocks until the loop in run() has finished
	public final void stop() {
		if (!running) return;
		stopping = true;
		running = false;
		while (stopping) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
	}
}
