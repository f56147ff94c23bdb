import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the Game and Display are static so a restart after pause reuses the existing
 * game instead of building a new one.
 */
public final class FinalFantasy extends MIDlet {
	public static Game game;
	public static Display display;

	public final void startApp() {
		if (game == null) {
			display = Display.getDisplay(this);
			game = new Game(this, display);
			display.setCurrent(game);
			game.run();
		} else {
			display = Display.getDisplay(this);
			display.setCurrent(game);
		}
	}

	public final void pauseApp() {
		// Pausing is skipped while Game.pauseLock is positive.
		if (Game.pauseLock <= 0 && game != null) {
			Game.pause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null) {
			Game.release();
		}
	}
}
