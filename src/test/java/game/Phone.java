package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone inside the test JVM and presses its keys
 * through the canvas, as the emulator does.
 */
final class Phone
{
	/**
	 * MicroEmulator's codes for the soft keys, 5 and the arrows.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean started;

	static synchronized GameCanvas start() throws Exception
	{
		// The phone starts once per JVM. Later tests reuse the running MIDlet and its static
		// state.
		if (!started)
		{
			started = true;
			// The system class loader makes the MIDlet's static fields the same ones the tests
			// read.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "game.MainMIDlet" });
		}
		waitFor(() -> MainMIDlet.instance != null && MainMIDlet.instance.gamecanvas.isShown(), 10000);
		return MainMIDlet.instance.gamecanvas;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; scene " + GameCanvas.sceneId + ", paint mode " + Painter.paintMode + ", frame " + GameCanvas.frameCounter);
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the scene to be set up and the game loop to have run two frames in it.
	 */
	static void waitScene(int scene) throws Exception
	{
		// Paint mode 2 means the opening curtains are done and input is taken.
		waitFor(() -> GameCanvas.sceneId == scene && Painter.paintMode == 2, 15000);
		int frame = GameCanvas.frameCounter;
		// A counter lower than before also counts as progress.
		waitFor(() -> GameCanvas.frameCounter - frame >= 2 || GameCanvas.frameCounter < frame, 5000);
	}

	/**
	 * A press and release, held for two frames so the game loop sees it. A soft key is taken
	 * again only more than 4 frames after its last press, so one waits longer after it.
	 */
	static void press(int keyCode) throws Exception
	{
		GameCanvas canvas = MainMIDlet.instance.gamecanvas;
		canvas.keyPressed(keyCode);
		// 170 ms spans at least two frames of the game loop.
		Thread.sleep(170);
		canvas.keyReleased(keyCode);
		Thread.sleep(keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT ? 300 : 100);
	}

	static void hold(int keyCode, long millis) throws Exception
	{
		GameCanvas canvas = MainMIDlet.instance.gamecanvas;
		canvas.keyPressed(keyCode);
		Thread.sleep(millis);
		canvas.keyReleased(keyCode);
	}

	static Object get(Object owner, String name) throws Exception
	{
		// A Class owner reads a static field, which takes a null instance.
		return field(owner, name).get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Stops the game loop's input and updates (paint mode 0) until thaw, so a test can set a
	 * battle's state between two frames.
	 */
	static void freeze() throws Exception
	{
		// Waiting for mode 2 first keeps an opening transition from being cut off.
		waitFor(() -> Painter.paintMode == 2, 5000);
		Painter.paintMode = 0;
		// Lets a frame already in progress finish before the test writes state.
		Thread.sleep(200);
	}

	static void thaw()
	{
		Painter.paintMode = 2;
	}

	/**
	 * Gives the running battle the score and one second left, and waits for the lost round's
	 * scene and its track.
	 */
	static void runOutClock(int score, int resultScene) throws Exception
	{
		freeze();
		set(GameCanvas.class, "totalScore", score);
		set(GameCanvas.class, "timeLeft", 1);
		thaw();
		waitScene(resultScene);
		// Track 5 belongs to the lost round.
		assertEquals(5, get(MainMIDlet.instance.gamecanvas.music, "currentIndex"));
	}

	/**
	 * Pages through a battle's three help pages, shown the first time each battle opens, and
	 * starts it.
	 */
	static void skipHelp() throws Exception
	{
		int type = (Byte) get(GameCanvas.class, "gameType");
		// Dodge (gameType 0) uses flags 1-2 and attack uses 3-4; scene 13 adds 1. For example,
		// attack in scene 13 checks intro4Pending.
		int flag = (type == 0 ? 1 : 3) + (GameCanvas.sceneId == 13 ? 1 : 0);
		if (!(Boolean) get(GameCanvas.class, "intro" + flag + "Pending"))
			return;
		// Two downs reach the third page; the left soft key then starts the battle.
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
	}

	/**
	 * Waits for the emulator to have taken the MIDlet down.
	 */
	static void waitForExit() throws Exception
	{
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.instance, 5000);
	}

	/**
	 * Steps right through the main menu to the item and opens it with 5.
	 */
	static void openMenuItem(int item) throws Exception
	{
		GameCanvas canvas = MainMIDlet.instance.gamecanvas;
		// The item must exist in the menu, or this loop never ends.
		while ((Byte) get(canvas, "menuIndex") != item)
			press(RIGHT);
		press(FIRE);
	}

	/**
	 * Steps down through the pause menu to the item and opens it with the left soft key.
	 */
	static void choosePauseItem(int item) throws Exception
	{
		GameCanvas canvas = MainMIDlet.instance.gamecanvas;
		while ((Byte) get(canvas, "menuIndex") != item)
			press(DOWN);
		press(LEFT_SOFT);
	}

	/**
	 * From a running battle through the pause menu's main-menu item and its confirm prompt.
	 */
	static void quitBattle() throws Exception
	{
		press(LEFT_SOFT);
		waitScene(18);
		choosePauseItem(4);
		waitScene(19);
		press(LEFT_SOFT);
		waitScene(2);
	}

	/**
	 * From the start, through the sound prompt (sound on) and the press-5 title, to the main menu;
	 * once started, the main menu that the last test left.
	 */
	static GameCanvas toMainMenu() throws Exception
	{
		boolean fresh = !started;
		GameCanvas canvas = start();
		if (fresh)
		{
			// The sound prompt waits at state 24, and the left soft key turns sound on.
			waitFor(() -> canvas.titleMenu != null && canvas.titleMenu.state == 24, 10000);
			press(LEFT_SOFT);
			waitScene(30);
			press(FIRE);
		}
		waitScene(2);
		// Keys are pressed only after the menu's scroll-in is done.
		waitFor(() -> (Boolean) get(canvas, "scrollDone"), 10000);
		return canvas;
	}
}
