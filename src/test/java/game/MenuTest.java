/*
 * Drives the running MIDlet through its menus and checks the results. The checks cover sound and
 * volume, the help and about pages, the pause menu, interruptions, soft-key taps, the ranking
 * hand-off, frame-based key state, PagedText paging and BitmapFont widths. Private fields and
 * methods are read by name, so renaming them in GameCanvas or SoundManager breaks these tests.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BitmapFont;
import unnamed.PagedText;

/**
 * Tests run in name order, so the letter prefixes fix the order in which they act on the one
 * running MIDlet and its static fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	private static SoundManager music()
	{
		return MainMIDlet.instance.gamecanvas.music;
	}

	private static Player player() throws Exception
	{
		return (Player) get(music(), "player");
	}

	/**
	 * True only when SoundManager's current track is the given one and its player exists and is
	 * started.
	 */
	private static boolean playing(int track) throws Exception
	{
		return (Integer) get(music(), "currentIndex") == track && player() != null && player().getState() == Player.STARTED;
	}

	private static int volume() throws Exception
	{
		return (Integer) get(SoundManager.class, "volume");
	}

	@Test
	public void a_soundItemTogglesSoundAndItsRowAndStepsTheVolume() throws Exception
	{
		toMainMenu();
		waitFor(() -> playing(3), 5000);
		openMenuItem(2);
		// The sound row's fourth glyph becomes 72 when sound is off and 71 when it is back on.
		waitFor(() -> !SoundManager.enabled && GameStrings.mainMenuItems[2][3] == 72, 3000);
		assertFalse(player().getState() == Player.STARTED);
		// With sound off, DOWN leaves the volume at 100. Once sound is on, DOWN lowers it by 20
		// and UP raises it back.
		press(DOWN);
		assertEquals(100, volume());
		press(FIRE);
		waitFor(() -> SoundManager.enabled && GameStrings.mainMenuItems[2][3] == 71, 3000);
		waitFor(() -> playing(3), 5000);
		press(DOWN);
		assertEquals(80, volume());
		press(UP);
		assertEquals(100, volume());
	}

	@Test
	public void b_volumeStepsByTwentyBetweenTwentyAndAHundred() throws Exception
	{
		toMainMenu();
		waitFor(() -> playing(3), 5000);
		// Byte 0 lowers the volume and byte 1 raises it. Six lowering steps from 100 pass 80, 60,
		// 40 and 20, then stay at the floor of 20.
		for (int i = 0; i < 6; i++)
			music().adjustVolume((byte) 0);
		assertEquals(20, volume());
		music().adjustVolume((byte) 1);
		assertEquals(40, volume());
		// Six raising steps from 40 stop at the ceiling of 100.
		for (int i = 0; i < 6; i++)
			music().adjustVolume((byte) 1);
		assertEquals(100, volume());

		// with no player, a step still counts and the next track takes it
		music().release();
		music().adjustVolume((byte) 0);
		assertEquals(80, volume());
		music().adjustVolume((byte) 1);
		// Restarting the scene's music after release must bring track 3 back to playing.
		MainMIDlet.instance.gamecanvas.playSceneMusic();
		waitFor(() -> playing(3), 5000);
	}

	@Test
	public void c_helpAndAboutPageAndGoBack() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		openMenuItem(3);
		waitScene(3);
		assertTrue(GameStrings.helpVisible);
		// UP on the first page keeps pageIndex at 0. Two DOWN presses then reach page 2, and UP
		// steps back to page 1.
		PagedText pages = (PagedText) get(canvas, "textPages");
		press(UP);
		assertEquals(0, pages.pageIndex);
		press(DOWN);
		press(DOWN);
		assertEquals(2, pages.pageIndex);
		press(UP);
		assertEquals(1, pages.pageIndex);
		press(RIGHT_SOFT);
		waitScene(2);
		// Leaving help through the right soft key clears helpVisible.
		assertFalse(GameStrings.helpVisible);

		openMenuItem(4);
		waitScene(4);
		assertFalse(GameStrings.helpVisible);
		// The about page builds its own PagedText, whose align field is 3.
		assertEquals(3, (byte) (Byte) get(get(canvas, "textPages"), "align"));
		press(RIGHT_SOFT);
		waitScene(2);
	}

	/**
	 * Menu item 1 opens the map choice (scene 9). Fire moves on to scene 10, and fire again starts
	 * the attack battle (scene 12).
	 */
	private static void startSurvivalAttack() throws Exception
	{
		toMainMenu();
		openMenuItem(1);
		waitScene(9);
		press(FIRE);
		waitScene(10);
		press(FIRE);
		waitScene(12);
		skipHelp();
	}

	@Test
	public void d_pauseMenuContinuesRestartsAsksAndShowsHelp() throws Exception
	{
		startSurvivalAttack();
		waitFor(() -> playing(0), 5000);
		// The same ownPlayer object after resuming shows that the pause menu kept the round
		// instead of rebuilding it.
		MoveController player = (MoveController) get(GameCanvas.class, "ownPlayer");
		press(LEFT_SOFT);
		waitScene(18);
		press(RIGHT_SOFT);
		waitScene(12);
		assertSame(player, get(GameCanvas.class, "ownPlayer"));

		// help, back to the pause menu
		press(LEFT_SOFT);
		waitScene(18);
		choosePauseItem(3);
		waitScene(3);
		press(RIGHT_SOFT);
		waitScene(18);
		// main menu and exit ask first; cancel returns to the pause menu
		for (int item = 4; item <= 5; item++)
		{
			choosePauseItem(item);
			waitScene(15 + item);
			press(RIGHT_SOFT);
			waitScene(18);
			assertSame(player, get(GameCanvas.class, "ownPlayer"));
		}
		// restart builds the round anew
		choosePauseItem(1);
		waitScene(12);
		// A different ownPlayer object shows that restart rebuilt the player.
		assertNotSame(player, get(GameCanvas.class, "ownPlayer"));
		quitBattle();
	}

	@Test
	public void e_interruptionPausesAndFiveResumes() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		waitFor(() -> playing(3), 5000);
		Display display = Display.getDisplay(MainMIDlet.instance);
		// Showing another Displayable hides the canvas, which moves the game to scene 32 and stops
		// the music.
		display.setCurrent(new Form("call"));
		waitFor(() -> GameCanvas.sceneId == 32 && !playing(3), 5000);
		// the press-5 screen has no music of its own; the menu it returns to has
		display.setCurrent(canvas);
		waitFor(canvas::isShown, 5000);
		assertFalse(playing(3));
		// Fire on the press-5 screen returns to the main menu, and track 3 starts again.
		press(FIRE);
		waitScene(2);
		waitFor(() -> playing(3), 5000);

		startSurvivalAttack();
		// An interruption during a battle lands on the pause menu (scene 18). The right soft key
		// resumes the battle.
		display.setCurrent(new Form("call"));
		waitFor(() -> GameCanvas.sceneId == 18, 5000);
		display.setCurrent(canvas);
		waitFor(canvas::isShown, 5000);
		press(RIGHT_SOFT);
		waitScene(12);
		quitBattle();
	}

	@Test
	public void f_tapsInTheBottomCornersAreTheSoftKeys() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		// Moves the menu selection to item 4, the about page.
		while ((Byte) get(canvas, "menuIndex") != 4)
			press(RIGHT);
		// A tap at the bottom left acts as the left soft key and opens the selected item.
		canvas.pointerPressed(10, 310);
		canvas.pointerReleased(10, 310);
		waitScene(4);
		// A tap at the bottom middle is no soft key. After 300 ms the scene is still 4.
		canvas.pointerPressed(120, 310);
		canvas.pointerReleased(120, 310);
		Thread.sleep(300);
		assertEquals(4, GameCanvas.sceneId);
		// A tap at the bottom right acts as the right soft key and leaves the about page.
		canvas.pointerPressed(230, 300);
		canvas.pointerReleased(230, 300);
		waitScene(2);
	}

	@Test
	public void g_rankingHandOffStopsTheMusicAndRestoresTheScene() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		waitFor(() -> playing(3), 5000);
		MainMIDlet midlet = MainMIDlet.instance;
		Display display = Display.getDisplay(midlet);
		// The upload hand-off with true stops the music, moves to scene 32 and sets UD to 0. It
		// also empties the image cache, yet keeps smallText.
		midlet.changeCanvas_TOP(true, MainMIDlet.act_UpLoad);
		display.setCurrent(new Form("ranking"));
		waitFor(() -> !canvas.isShown() && GameCanvas.sceneId == 32, 5000);
		assertFalse(playing(3));
		assertEquals(0, MainMIDlet.UD);
		assertNull(ImageLoader.chickenImages);
		assertNotNull(GameCanvas.smallText);

		// Handing back with false and showing the canvas restores the menu and its music and
		// clears isCanUpLoad.
		midlet.changeCanvas_TOP(false, MainMIDlet.act_UpLoad);
		display.setCurrent(canvas);
		waitFor(() -> GameCanvas.sceneId == 2 && playing(3), 5000);
		assertFalse(MainMIDlet.isCanUpLoad);
	}

	/**
	 * Calls one of GameCanvas's private static per-slot key checks by name.
	 */
	private static boolean key(String check, int slot) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(check, int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, slot);
	}

	private static void frame(String step) throws Exception
	{
		Method m = GameCanvas.class.getDeclaredMethod(step);
		m.setAccessible(true);
		m.invoke(null);
		// The 60 ms sleep outlasts the 50 ms gap under which a new press is dropped, so the next
		// press in the test counts.
		Thread.sleep(60);
	}

	@Test
	public void h_keysArePressedForOneFrameThenHeldUntilReleased() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		freeze();
		frame("resetKeys");
		// Codes 56 and -2 both address slot 1: the press of one is ended by the release of the
		// other.
		canvas.keyPressed(56);
		assertTrue(key("pressed", 1) && key("keyDown", 1));
		frame("advanceKeys");
		assertFalse(key("pressed", 1));
		assertTrue(key("keyDown", 1));
		canvas.keyReleased(-2);
		frame("advanceKeys");
		assertFalse(key("keyDown", 1));

		// a press and release inside one frame is still seen for that frame
		canvas.keyPressed(-1);
		canvas.keyReleased(50);
		assertTrue(key("pressed", 0));
		frame("advanceKeys");
		assertFalse(key("keyDown", 0));

		// the soft keys count only in the frame they arrive, even when held
		canvas.keyPressed(-6);
		assertTrue(key("keyDown", 6));
		frame("advanceKeys");
		assertFalse(key("keyDown", 6));

		// outside the battles a press within 50 ms of the last is dropped; an unknown code
		// takes no slot
		canvas.keyPressed(-4);
		canvas.keyPressed(-3);
		assertTrue(key("pressed", 3));
		assertFalse(key("pressed", 2));
		Thread.sleep(60);
		// Code 100 maps to no slot, so pendingKey stays at -1.
		canvas.keyPressed(100);
		assertEquals(-1, Balance.pendingKey);
		frame("resetKeys");
		thaw();
	}

	@Test
	public void i_pagedTextWrapsToItsWidthAndPages() throws Exception
	{
		start();
		javax.microedition.lcdui.Font font = PagedText.smallFont;
		String first = "one two three four five six seven eight nine ten eleven twelve";
		// The text is 80 px wide with 3 lines per page. "~" starts the line "second", and the
		// closing "^" adds an empty last line.
		PagedText text = new PagedText(first + "~second^", 0, 0, 80, 12, 3, font, (byte) 0);
		String[] lines = (String[]) get(text, "lines");
		StringBuilder joined = new StringBuilder();
		int i = 0;
		for (; !lines[i].equals("second"); i++)
		{
			// Each wrapped line, trimmed, must be narrower than 80 px, and the lines must join
			// back to the original text.
			assertTrue(lines[i], font.stringWidth(lines[i].trim()) < 80);
			joined.append(lines[i]);
		}
		assertEquals(first, joined.toString());
		assertTrue(i > 2);
		// the closing separator leaves an empty last line
		assertEquals(i + 2, lines.length);
		assertEquals("", lines[i + 1]);

		// Pages round up: 8 lines give (8 + 2) / 3 = 3 pages.
		int pages = (lines.length + 2) / 3;
		assertTrue(text.isFirstPage());
		// turnPage(1) goes back and turnPage(2) goes forward. Each returns false while the page
		// can move; on the last page turnPage(2) returns true and leaves pageIndex unchanged.
		assertFalse(text.turnPage(1));
		assertEquals(0, text.pageIndex);
		for (int p = 1; p < pages; p++)
			assertFalse(text.turnPage(2));
		assertTrue(text.isLastPage());
		assertTrue(text.turnPage(2));
		assertEquals(pages - 1, text.pageIndex);
		text.turnPage(1);
		assertFalse(text.isLastPage());
	}

	@Test
	public void j_bitmapFontMeasuresAndDrawsGlyphsPastTheFirst128() throws Exception
	{
		start();
		// 130 glyph rectangles, 3 px wide but the last, 7 px; 'A' is drawn with the last
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { 0, (byte) 130 });
		for (int i = 0; i < 130; i++)
			file.write(new byte[] { 0, 0, (byte) (i == 129 ? 7 : 3), 10, 0, 0 });
		file.write(new byte[] { 10, 1, 2, 4, 1, 0, 'A', 1, (byte) 129 });
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", file);
		BitmapFont font = new BitmapFont(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));
		Graphics g = Image.createImage(240, 20).getGraphics();
		// Right-anchored, "AA" measures 15: two 7 px glyphs with one 1 px gap between them.
		assertEquals(7 + 1 + 7, font.drawString(g, "AA", 240, 0, Graphics.TOP | Graphics.RIGHT));
		// Left-anchored, the same string measures 16, since each glyph adds its own 1 px gap.
		assertEquals(2 * (7 + 1), font.drawString(g, "AA", 0, 0, Graphics.TOP | Graphics.LEFT));
	}
}
