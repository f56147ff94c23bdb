import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the MainCanvas and Display are static so a restart after pause reuses the existing
 * game instead of building a new one.
 */
public final class GameMIDlet extends MIDlet {
	public static MainCanvas game;
	public static Display display;

	/**
	 * The first start builds the canvas and its threads. Later starts only clear paused and show
	 * the same canvas again.
	 */
	public final void startApp() {
		if (game == null) {
			display = Display.getDisplay(this);
			game = new MainCanvas(this, display);
			display.setCurrent(game);
			game.run();
		} else {
			MainCanvas.paused = false; // resumed: the frames go on
			display = Display.getDisplay(this);
			display.setCurrent(game);
		}
	}

	public final void pauseApp() {
		// Pausing is skipped while MainCanvas.pauseLock is positive.
		if (MainCanvas.pauseLock <= 0 && game != null) {
			MainCanvas.pause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null) {
			// Ends the frame thread's loop, stops the GameLoop and closes every sound player.
			MainCanvas.release();
		}
	}
}
