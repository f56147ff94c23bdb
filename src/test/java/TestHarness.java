import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless host, then lets the tests drive its frames. */
public final class TestHarness {
	/**
	 * Set inside the lock before the host starts, so a second call never launches another host.
	 */
	private static boolean started;

	public static synchronized void start() throws InterruptedException {
		if (!started) {
			started = true;
			Thread host = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "GameMIDlet"});
				}
			});
			// A daemon thread, so the host's endless run cannot keep the JVM alive after the tests
			// finish.
			host.setDaemon(true);
			host.start();
			// MainCanvas may only load once the host has set up the device
			for (int i = 0; i < 200 && GameMIDlet.game == null; i++)
				Thread.sleep(50);
			// Each wait gives up after 200 × 50 ms = 10 s rather than hanging the run.
			for (int i = 0; i < 200 && (MainCanvas.titleMenu == null || MainCanvas.loading); i++)
				Thread.sleep(50);
			// the tests run the frames themselves from here on
			MainCanvas.running = false;
			// Gives the host thread time to see the cleared flag before tests call frame()
			// themselves.
			Thread.sleep(200);
		}
	}

	/** A frame with no key held, then one with the key (a MIDP key code) down; then it is released. */
	public static void press(int keyCode) {
		MainCanvas.frame();
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.frame();
		MainCanvas.instance.keyReleased(keyCode);
	}

	/** The same for a game action (Canvas.UP, FIRE, ...). */
	public static void pressAction(int action) {
		press(MainCanvas.instance.getKeyCode(action));
	}

	public static BattleMenu field() {
		return (BattleMenu) MainCanvas.screen;
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++)
			MainCanvas.frame();
	}
}
