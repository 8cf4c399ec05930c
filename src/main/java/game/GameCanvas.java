/*
 * Runs a MIDP game on one full-screen canvas driven by a single game thread. run() loops at least
 * 80 ms per frame: it hands key input to the current scene, steps the two battle scenes (12 and
 * 13) or the title, then repaints and waits for paint() to finish; paint() draws whatever sceneId
 * selects. Scenes change through setScene, which either keeps or releases the battle objects,
 * loads images and sprites behind a loading bar, and starts the scene's music. A few transitions
 * assign sceneId directly so the battle stays drawable under a result or pause screen. Key events
 * arrive on the platform thread and are recorded per key index in keyState and keyPending, which
 * advanceKeys ages once per frame; much of the game state is held in static fields shared by the
 * drawing, update and input methods.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.PagedText;
import unnamed.SpriteAnimation;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Held statically so static helpers and shutdown can reach the MIDlet; assigned by the
	 * constructor.
	 */
	private static MainMIDlet midlet;
	/**
	 * The Graphics of the paint call in progress; the static draw helpers use it, so they only
	 * work while paint() is running.
	 */
	private static Graphics graphics;
	/**
	 * Created on first need (continue, new game, splash screen) and then kept; saveState and the
	 * score scenes use it after that point.
	 */
	private SaveData saveData = null;
	/**
	 * Created on the first paint of scene 0, which then delegates all drawing to it.
	 */
	public TitleMenu titleMenu = null;
	/**
	 * Target frame length in ms; run() sleeps the rest of each frame, so frames are at least 80 ms
	 * apart, about 12.5 per second.
	 */
	private static int frameDelay = 80;
	/**
	 * Incremented once per loop in run() and wrapped at 1999999; blinking, spawn intervals and the
	 * one-second battle tick are all derived from it.
	 */
	public static int frameCounter = 0;
	/**
	 * frameCounter at the moment the pause menu was entered; putting it back on resume keeps the
	 * battle's tick boundaries where they were.
	 */
	private static int startFrame = 0;
	/**
	 * Remaining battle time in tick units; counted down by the battle updates and drawn beside the
	 * time icon.
	 */
	private static int timeLeft = 0;
	/**
	 * Loading-bar fill from 0 to 10, stepped by animateLoading and drawn by scene 98 as tenths of
	 * the bar image.
	 */
	private byte loadingProgress = 0;
	public static boolean isLoaded = false;
	/**
	 * Created when scene 2 is first built and reused on every later visit.
	 */
	public SoundManager music = null;
	/**
	 * Indexes into musicFiles and into the rows of musicSlots; battles play mapIndex % 3, which
	 * picks one of the first three tracks.
	 */
	private static byte
		TRACK_YELLOW_BG = 0,
		TRACK_BLUE_BG = 1,
		TRACK_RED_BG = 2,
		TRACK_SPLASH = 3,
		TRACK_WIN = 4,
		TRACK_LOSE = 5,
		TRACK_WIN_ENDGAME = 6,
		TRACK_SOUND_ON = 7,
		TRACK_LOGO = 8;
	/**
	 * Resource paths of the tracks, in the same order as the TRACK_ constants.
	 */
	public String[] musicFiles =
	{ "/Yellow_BG.mid", "/Blue_BG.mid", "/Red_BG.mid", "/Splash.mid", "/win.mid", "/lose.mid",
			"/winendgame.mid", "/sound_on.mid", "/logo.mid" };
	/**
	 * One row per track, passed with musicFiles and musicLoops to the SoundManager built on the
	 * first visit to the main menu.
	 */
	public int[][] musicSlots =
	{
		{TRACK_YELLOW_BG, 0, 0},
		{TRACK_BLUE_BG, 0, 0},
		{TRACK_RED_BG, 0, 0},
		{TRACK_SPLASH, 0, 0},
		{TRACK_WIN, 0, 0},
		{TRACK_LOSE, 0, 0},
		{TRACK_WIN_ENDGAME, 0, 0},
		{TRACK_SOUND_ON, 0, 0},
		{TRACK_LOGO, 0, 0}
	};
	/**
	 * Indexed by the TRACK_ constants: the tracks that resume after a pause. Only the sound-on
	 * jingle does not.
	 */
	public boolean[] musicLoops =
	{ true, true, true, true, true, true, true, false, true };
	private static byte MODE_NONE = 0;
	private static byte MODE_CLASSIC = 1;
	private static byte MODE_RIVAL = 2;
	private static byte MODE_BLUE = 3;

	/**
	 * Toggled every 8 paints by scenes 30 and 32 to blink their prompt.
	 */
	private boolean blinkOn;
	private int blinkTimer;

	/**
	 * The player's own character: indexes monsterNames, Balance.table and the portraits, and is
	 * skipped whenever an opponent is chosen.
	 */
	public static byte chosenIndex = 0;
	/**
	 * Current opponent, counted from 1; storyTitles and storyTexts are read at currentMonster - 1.
	 */
	private static byte currentMonster = 0;
	/**
	 * totalScore accumulates during play; savedScore is its value when the battle started and is
	 * restored on retry, so points from a failed attempt are dropped.
	 */
	private static int totalScore = 0, savedScore = 0;
	/**
	 * Holds the battle scene id, 12 or 13, so setScene(gameMode) re-enters the current battle type
	 * and the drawing and update code can branch on it.
	 */
	private static byte gameMode;
	static byte mapIndex = 0;
	/**
	 * Index into difficultyItems and probTable; spawn chances, bounce speeds and points scale with
	 * it.
	 */
	private static byte difficulty = 0;
	/**
	 * 0 after main-menu item 0 (the saved-game flow), 2 after item 1 (map and mode picked by the
	 * player); result screens and opponent rotation branch on it.
	 */
	private static byte gameType = 0;
	/**
	 * Current scene number; paint, run and setScene all dispatch on it, and -1 marks shutdown.
	 */
	static byte sceneId = 0;
	/**
	 * Counts wraps of the opponent rotation in nextMonster; feeds battleTime and, outside the
	 * story type, the bonus multiplier in addScore.
	 */
	private static byte round = 0;
	/**
	 * Time units per round that game type 2 adds to or subtracts from the battle time.
	 */
	private static byte penaltyFactor = 2;
	/**
	 * One flag per (gameType, gameMode) pair: 0/12, 0/13, 2/12 and 2/13. While set, that battle
	 * shows its help overlay and its update returns at once; handleHelpInput clears it, and being
	 * static it stays cleared for the rest of the run.
	 */
	private static boolean intro1Pending = true,
			intro2Pending = true,
			intro3Pending = true,
			intro4Pending = true;

	/**
	 * Scene to return to from the resume prompt 32 or the pause menu.
	 */
	private byte savedScene = 0;

	/**
	 * Scene that help, prompts and the scoreboard go back to; setScene sets it for 19, 20, 21 and
	 * 26, and the menus set it when opening help.
	 */
	private static byte returnScene = 0;

	/**
	 * Cursor shared by the main menu, the continue list, the pause menu, the upload list and the
	 * name-entry letter position.
	 */
	private byte menuIndex;
	/**
	 * Main-menu position remembered when an item is chosen and restored when scene 2 is built
	 * again.
	 */
	private byte savedMenuIndex = 0;

	/**
	 * Main bitmap font, loaded by the first paint of scene 0 and used for timers, names and
	 * scores.
	 */
	private static BitmapFont textRenderer;
	/**
	 * Loaded on demand by loadSmallText and set back to null on most scene changes and when the
	 * battle help closes.
	 */
	public static BitmapFont smallText;

	/**
	 * Stack rows beside a fighter: row j shows playerLanes[j][laneIndex[j]], drawn only when
	 * laneIndex[j] is 1, and an entry with x -999 is hidden. Filled by MoveController.initLanes.
	 */
	public static Enemy[][] playerLanes = null;
	public static byte[] laneIndex = null;
	/**
	 * The player's fighter; the sequence number of its body sprite is the state the updates switch
	 * on.
	 */
	private static MoveController ownPlayer = null;
	private static MoveController rivalPlayer = null;
	/**
	 * Side of the rival on which the last thrown enemy was flying: 1 left, 2 right, -1 before any
	 * throw; biases the rival's turning in scene 12.
	 */
	private static byte lastDirection = -1;
	/**
	 * Per slot, one Enemy per cell; laneRow[slot] picks the live cell and sprite.x -1 marks it
	 * empty. Scene 12 has 15 slots of 6 cells (three enemy kinds, three items), scene 13 has 6
	 * slots of 3.
	 */
	private static Enemy[][] enemyGrid = null;
	/**
	 * pickupA is the dropped item or the marker of an active effect, pickupB plays the collect
	 * flash; both exist only in scene 13, and x -999 hides them.
	 */
	private SpriteAnimation pickupA = null;
	private SpriteAnimation pickupB = null;
	/**
	 * Extra demo sprite shown alone on the last help page of scene 13.
	 */
	private SpriteAnimation bonusItem = null;
	/**
	 * Five indicator sprites for scene 12: index 1 shows the boost, index 2 trails a slowed rival,
	 * indexes 3 and 4 mark the stopped clock.
	 */
	private SpriteAnimation[] effectSprites = null;
	private CanvasHelper helper;
	/**
	 * Per slot, which cell of enemyGrid is live.
	 */
	private byte[] laneRow = null;
	/**
	 * Two character portraits for the pre-battle intro and the unlock screen.
	 */
	private SpriteAnimation[] portraits;
	private static SpriteAnimation mapSprite;
	/**
	 * Only the first build of scene 2 restarts the title drop; later visits keep scrollY and
	 * scrollPhase as they were.
	 */
	private boolean firstLoad = true;
	/**
	 * Two decorative sprites that animateTitle tosses up from the bottom of the main menu.
	 */
	private Enemy[] titleCreatures;
	/**
	 * Title position, speed and phase for animateTitle: phase 0 falls and bounces, 3 holds for 10
	 * frames, 1 and 2 bob up and down.
	 */
	private int scrollY;
	private int scrollSpeed;
	private int scrollPhase;
	/**
	 * Set at the title's first landing; until then the main menu is neither drawn nor accepts
	 * input.
	 */
	private boolean scrollDone = false;
	private boolean introFlag = false;
	/**
	 * When set, scenes 2 and 18 rewrite the sound item's label cells from SoundManager.enabled on
	 * every paint.
	 */
	private boolean menuRefreshed = false;

	/**
	 * Time of the last accepted press outside the battles, for the 50 ms debounce in keyPressed.
	 */
	private static long lastKeyTime = 0;

	/**
	 * When false, both key handlers ignore every event.
	 */
	private static boolean keysEnabled = true;

	/**
	 * Frames since the last accepted distinct press, counted in advanceKeys; a repeat soft-key
	 * press within 4 frames is absorbed.
	 */
	private static int keyHoldFrames;

	/**
	 * Index of the last accepted press, or -1 after resetKeys.
	 */
	private static int lastKey = -1;

	/**
	 * Per key index: 0 idle, 1 pressed this frame, 2 held, -1 released, 3 a quick repeat of a soft
	 * key. pressed() accepts only 1 and keyDown() 1 or 2, so state 3 triggers neither.
	 */
	private static byte[] keyState = new byte[14];

	/**
	 * An event that arrived while keyState still held an unconsumed 1 or -1; advanceKeys applies
	 * it next frame, so a press and a release inside one frame are both seen.
	 */
	private static byte[] keyPending = new byte[14];

	private Thread gameThread;
	/**
	 * Sheet of 30x30 word cells, 13 per row, read by drawSlots.
	 */
	private static Image wordImage = null;

	private static Image anyKeyImage = null;

	/**
	 * Set between hideNotify and showNotify; playSceneMusic starts nothing while it is set.
	 */
	static boolean hidden = false;
	/**
	 * Once set, scene 32 stops clearing and drawing, so the last frame stays up during shutdown.
	 */
	private static boolean exiting = false;

	/**
	 * Column of each character's portrait in the 5-frame strip drawn by drawTimerBar.
	 */
	private static final int[] portraitFrames =
	{ 0, 1, 2, 3, 4 };

	private byte pendingStep = 0;
	/**
	 * Pixels each intro portrait slides per paint; at 16 the slide finishes after 8 paints.
	 */
	private byte scrollStep = 16;
	/**
	 * Intro animation step: 0 sliding in, 1 a short hold, 2 settled and accepting input.
	 */
	private short introState = -1;
	private byte timer;
	/**
	 * Three name letters for the high-score entry, each 0..26 with 0 meaning blank.
	 */
	private int[] nameLetters =
	{ 0, 0, 0 };
	/**
	 * Help pages shown over a battle whose intro flag is set; built in drawHints and released when
	 * the player confirms.
	 */
	private PagedText helpPages;
	private PagedText itemHelp;
	/**
	 * Current help page, 0 to 2; only page 2 accepts confirm.
	 */
	private static byte helpPage = 0;
	/**
	 * True when the item-help demo uses scene 12's grid cells rather than scene 13's pickups.
	 */
	private static boolean gridDemo = false;
	/**
	 * Power-up flags of scene 12; each ends 5000 ms after the start time stored beside it.
	 */
	private static boolean rivalSlowed = false;
	private static boolean clockStopped = false;
	private static boolean boostOn = false;
	private static long rivalSlowedStart = 0, clockStoppedStart = 0, boostStart = 0, speedBoostStart = 0;
	/**
	 * A life card in the blue battle removes a quarter of the first table row's total from the
	 * player's progress. The result is clamped at 0 where it is applied.
	 */
	private final static short healAmount = (short) (Balance.table[0][7] / 4);
	/**
	 * Set by the invincibility pickup in scene 13 and cleared after 5000 ms or when a round ends.
	 */
	public static boolean invincible = false;
	private static long invincibleStart = 0;
	/**
	 * Arms one volley per throw animation in scene 13: set when a throw starts and cleared once
	 * its enemies are launched.
	 */
	private boolean spawnReady = true;
	private PagedText textPages;
	private PagedText exitDialog = null;
	private boolean firstPaint = true;
	/**
	 * Set while the walking-off rival (sequence 5) is beyond either screen edge; the next draw in
	 * game type 2 then brings in the next opponent.
	 */
	private boolean rivalGone = false;

	/**
	 * Draws a row of word cells left to right, one 30-pixel step per entry. Ids are 1-based into
	 * the 13-column sheet: id 15 gives row 14 / 13 = 1 and column 14 % 13 = 1, so the sheet is
	 * shifted 30 px left and up under a 30x30 clip. Id 0 draws nothing but still takes a step,
	 * leaving a blank cell.
	 */
	public static void drawSlots(Graphics g, int x, int y, int[] slots)
	{
		for (int j = 0; j < slots.length; j++)
		{
			if (slots[j] != 0)
			{
				int k = (slots[j] - 1) / 13;
				int l = (slots[j] - 1) % 13;
				int i = l * 30;
				int m = k * 30;
				g.setClip(x, y, 30, 30);
				// Anchor 20 is TOP|LEFT; drawing the whole sheet offset by the cell's position
				// lets the clip cut out just that cell.
				g.drawImage(wordImage, x - i, y - m, 20);
			}
			x += 30;
		}
	}

	/**
	 * Loads the images needed before any scene is built; a load failure is only printed and leaves
	 * that image null.
	 */
	public GameCanvas(MainMIDlet midlet)
	{
		try
		{
			this.midlet = midlet;
			// Full-screen mode so the fixed 240x320 layout covers the whole display.
			this.setFullScreenMode(true);

			wordImage = ImageLoader.loadImage("wordbig");
			ImageLoader.cursorImage = ImageLoader.loadImage("cursor");
			anyKeyImage = ImageLoader.loadImage("anykey");
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Starts the thread that runs the frame loop in run(); the canvas must already be constructed.
	 */
	public final void startGame()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Called when the canvas is hidden: clears keys, pauses music and parks the game. A battle
	 * showing its help overlay, and every other scene, goes to the resume prompt 32 and remembers
	 * the scene; an active battle goes to the pause menu 18 instead. setScene keeps the battle
	 * objects for both of these scenes.
	 */
	protected final void hideNotify()
	{
		hidden = true;
		resetKeys();

		if (music != null) music.pause();

		switch (sceneId)
		{
		case 12:
		case 13:
			if ((intro1Pending && gameType == 0 && gameMode == 12)
				|| (intro2Pending && gameType == 0 && gameMode == 13)
				|| (intro3Pending && gameType == 2 && gameMode == 12)
				|| (intro4Pending && gameType == 2 && gameMode == 13))
			{
				if (sceneId != 32) savedScene = sceneId;
				setScene((byte) 32);
				return;
			}
			savedScene = sceneId;
			setScene((byte) 18);
			return;
		default:
			if (sceneId != 32) savedScene = sceneId;
			setScene((byte) 32);
		}
	}

	/**
	 * Music resumes only for scenes that are not pause, prompt or loading screens, since those
	 * restart their own music when left. The scoreboard stays silent when entered from name entry,
	 * where returnScene is 26.
	 */
	protected final void showNotify()
	{
		hidden = false;
		switch (sceneId)
		{
		case 18:
		case 19:
		case 20:
		case 21:
		case 32:
		case 33:
		case 34:
		case 98:
			return;
		case 26:
			if (returnScene == 26)
			{
				return;
			}
			break;
		}
		if (music != null) music.resume();
	}

	/**
	 * Draws a portrait from a 5-frame strip and a bar whose visible width shrinks as the tracked
	 * fighter's progress rises. Scene 12 tracks the rival against its character's total, scene 13
	 * the player against the player's total; it is called with 12 or 13.
	 */
	private static void drawTimerBar(byte sceneCode)
	{
		// The three images are loaded on first use and kept until something clears
		// ImageLoader.timerImages.
		if (ImageLoader.timerImages == null)
		{
			ImageLoader.timerImages = new Image[3];
			ImageLoader.timerImages[0] = ImageLoader.loadImage("w7");
			ImageLoader.timerImages[1] = ImageLoader.loadImage("w8");
			ImageLoader.timerImages[2] = ImageLoader.loadImage("w9");
			System.out.println("null == IMG.img_Timer");
		}

		MoveController owner = null;
		short total = 3;
		int frame = 0;
		switch (sceneCode)
		{
		case 12:
			owner = rivalPlayer;
			total = Balance.table[currentMonster][7];
			frame = portraitFrames[currentMonster];
			break;
		case 13:
			owner = ownPlayer;
			total = Balance.table[chosenIndex][7];
			frame = portraitFrames[0];
			break;
		default:
			break;
		}

		graphics.setClip(0, 0, ImageLoader.timerImages[2].getWidth() / 5, ImageLoader.timerImages[2].getHeight());
		// Copies portrait cell frame * width / 5 untransformed (0) to (1, 2) with anchor TOP|LEFT.
		graphics.drawRegion(ImageLoader.timerImages[2], frame * ImageLoader.timerImages[2].getWidth() / 5, 0,
				ImageLoader.timerImages[2].getWidth() / 5, ImageLoader.timerImages[2].getHeight(), 0, 1, 2, 20);

		graphics.setClip(0, 0, 240, 320);
		// Full width at progress 0 and none at progress equal to total. Example: image width 100,
		// total 40, progress 10 gives 100 - 1000 / 40 = 75 pixels.
		int barWidth = ImageLoader.timerImages[1].getWidth() - owner.progress * ImageLoader.timerImages[1].getWidth() / total;
		int barY = 5 + ImageLoader.timerImages[2].getHeight() - ImageLoader.timerImages[0].getHeight();
		graphics.drawImage(ImageLoader.timerImages[0], 0, barY, 20);
		// The clip, not a scaled draw, trims the bar image to barWidth.
		graphics.setClip(55, barY + 15, barWidth, ImageLoader.timerImages[1].getHeight());
		graphics.drawImage(ImageLoader.timerImages[1], 55, barY + 15, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the current scene. Several scenes also move state here (the intro slide, the blinking
	 * prompts, the stack animations, bringing in the next opponent), so those only progress as
	 * repaints happen. Any exception is printed and the frame stays as far as it was drawn.
	 */
	protected final void paint(Graphics g)
	{
		// Stored so the static helpers draw into this frame's Graphics.
		graphics = g;
		try
		{
		switch (sceneId)
		{
		case 0:
		{
			try
			{
				// Scene 0 loads the main font and the scene's images on its first paint, then
				// hands drawing to TitleMenu.
				if (textRenderer == null)
				{
					if (firstPaint)
					{
						firstPaint = false;
						introFlag = false;
						menuRefreshed = true;
					}

					firstPaint = false;
					textRenderer = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/text.ssf")));
					ImageLoader.loadScene(sceneId);
				}
				if (this.titleMenu == null)
				{
					this.titleMenu = new TitleMenu(this);
				}
				if (this.titleMenu != null)
				{
					this.titleMenu.draw(graphics);
				}
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
			break;
		case 1:
		{
			Painter.fillRect(graphics, 0, 0, 500, 500, 0x000000);
			Painter.drawMenu(graphics, GameStrings.soundPrompt, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
		}
			break;
		case 2:
		{
			// Main-menu item 2 toggles sound; its last cell shows the current state, 71 or 72.
			if (menuRefreshed)
			{
				if (!SoundManager.enabled)
				{
					GameStrings.mainMenuItems[2] = new int[] { 35, 36, 0, 72 };
				}
				else
				{
					GameStrings.mainMenuItems[2] = new int[] { 35, 36, 0, 71 };
				}
			}
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			// Anchor 3 is HCENTER|VCENTER; scrollY is moved by animateTitle.
			graphics.drawImage(ImageLoader.titleImage, 120, scrollY - ScreenScale.scaleY(30), 3);

			if (scrollDone)
			{
				if (ImageLoader.menuBackImage == null) ImageLoader.menuBackImage = ImageLoader.loadImage("menuBack");
				if (ImageLoader.menuBackImage != null)
				{
					// Shift binds looser than subtraction, so x is (240 - width) / 2; y leaves
					// half the image's height below it.
					graphics.drawImage(ImageLoader.menuBackImage, 240 - ImageLoader.menuBackImage.getWidth() >> 1, 320 - ImageLoader.menuBackImage.getHeight() * 3 / 2, 0x14);
				}
				this.titleCreatures[0].sprite.draw(graphics);
				this.titleCreatures[1].sprite.draw(graphics);

				int drawY = 230 - ScreenScale.scaleY(15) + 37;
				// Centres the item label: a 4-cell label is 120 wide, so startX is 60.
				int startX = (240 - (GameStrings.mainMenuItems[menuIndex].length * 30)) / 2;
				drawSlots(graphics, startX, drawY, GameStrings.mainMenuItems[menuIndex]);
				int arrowWidth = GameStrings.mainMenuItems[menuIndex].length * 30;
				drawY += 15;
				int offset = Balance.debugMode ? 8 : 4;
				// The arrows flank the label and both move outward by frameCounter % 4 pixels (8
				// in debug mode), snapping back every 4 frames.
				Painter.drawArrow(graphics, -frameCounter % offset + 120 - 2 - arrowWidth / 2, drawY, (byte) 2, 1, 10);
				Painter.drawArrow(graphics, +frameCounter % offset + 120 + 2 + arrowWidth / 2, drawY, (byte) 3, 1, 6);

				Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], null, -1);

				graphics.setClip(0, 0, 500, 500);
			}
		}
			break;
		case 3:
		case 4:
		{
			if (ImageLoader.logoImage == null) ImageLoader.logoImage = ImageLoader.loadImage("logo");
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			Painter.fillPanel(graphics, 10, 40, 220, 240);
			graphics.setClip(10, 40, 220, 240);
			textPages.drawLines(graphics, -1, -1);
			// A down arrow only on the first of several pages, an up arrow only on the last, both
			// on pages in between; a single page shows none.
			if (textPages.isFirstPage() && !textPages.isLastPage())
			{
				Painter.drawArrow(graphics, 110, 250, (byte) 1, 1, 20);
			}
			else if (textPages.isLastPage() && !textPages.isFirstPage())
			{
				Painter.drawArrow(graphics, 110, 250, (byte) 0, 1, 20);
			}
			else if (!textPages.isLastPage() || !textPages.isFirstPage())
			{
				Painter.drawArrow(graphics, 140, 250, (byte) 1, 1, 20);
				Painter.drawArrow(graphics, 100, 250, (byte) 0, 1, 20);
			}

			Painter.drawMenu(graphics, null, null, GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 5:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			Painter.drawList(graphics, frameCounter, menuIndex, GameStrings.continueMenuItems, true, 0, false);
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 6:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			Painter.drawMenu(graphics, GameStrings.newGamePrompt, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
		}
			break;
		case 8:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			Painter.drawList(graphics, frameCounter, difficulty, GameStrings.difficultyItems, true, 0, false);
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 9:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			Painter.drawList(graphics, frameCounter, mapIndex, GameStrings.mapItems, true, 60, true);
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 10:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
			// gameMode is 12 or 13, so the list index is 0 or 1.
			Painter.drawList(graphics, frameCounter, gameMode - 12, GameStrings.modeItems, true, 0, false);
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 11:
		{
			// These y values are overwritten further down before drawing; only the x positions
			// carry over between paints.
			portraits[0].y = 160 - ImageLoader.buttonImages[0].getHeight();
			portraits[1].y = portraits[0].y + ImageLoader.buttonImages[0].getHeight() + ImageLoader.boardImage.getHeight();
			// The intro advances once per paint: state 0 slides the portraits 16 px toward each
			// other until portrait 0 passes x 32, which from -80 takes 8 paints and ends at 48;
			// state 1 then holds for 9 paints while timer counts 8 down to -1; state 2 shows the
			// board and lets run() accept input.
			switch (introState)
			{
			case 0:
			{
				portraits[0].x += scrollStep;
				portraits[1].x -= scrollStep;
				if (portraits[0].x > 32)
				{
					timer = 8;
					introState = 1;
				}
				break;
			}
			case 1:
				if (--timer < 0)
					introState = 2;
				break;
			}

			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);

			final int buttonHeight = ImageLoader.buttonImages[0].getHeight();

			Painter.fillPanel(graphics, 8, 90, 224, 140);

			graphics.setClip(0, 0, 500, 500);
			// The board and side images appear only after the slide and hold are over.
			if (introState != 0 && introState != 1)
			{
				graphics.drawImage(ImageLoader.boardImage, 120, 165, 3);
				if (ImageLoader.war3LeftImage != null)
				{
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(ImageLoader.war3LeftImage, 8, 120, 20);
				}
				else
					System.err.println("IMG.WAR3 IS NULL");

				if (ImageLoader.war3RightImage != null)
				{
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(ImageLoader.war3RightImage, 120 + ImageLoader.war3RightImage.getWidth() / 2 + 5, 120, 20);
				}
				else
					System.err.println("IMG.WAR3 IS NULL");
			}

			// The result is only used to place portrait 0.
			final int btnTopY = (320 - ImageLoader.buttonImages[0].getHeight()) / 2 + 45;
			portraits[0].y = btnTopY + 62;
			final int btnBottomY = (320 - ImageLoader.buttonImages[0].getHeight()) / 2 + buttonHeight - 45;
			portraits[1].y = btnBottomY + 62;

			graphics.setClip(0, 0, 500, 500);
			portraits[0].draw(graphics);
			portraits[0].advanceLooping();

			graphics.setClip(0, 0, 500, 500);
			portraits[1].draw(graphics);
			portraits[1].advanceLooping();

			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 12:
		{
			drawRedBattle();
			drawTimerBar((byte) 12);
		}
			break;
		case 13:
		{
			drawBlueBattle();
			drawTimerBar((byte) 13);
		}
			break;
		case 14:
		{
			// Only the story type redraws the battle under the result menu; game type 2 shows the
			// logo background instead.
			if (gameType == 0)
			{
				switch (gameMode)
				{
				case 12:
				{
					// refreshBattle keeps the end animations running under the menu.
					refreshBattle();
					drawRedBattle();
				}
					break;
				case 13:
				{
					refreshBattle();
					drawBlueBattle();
				}
				default:
				}
			}
			int[][] menuIds =
			{
			{ 80, 81, 75, 82, 77, 65 } };
			switch (gameType)
			{
			case 0:
			{
				Painter.drawMenu(graphics, menuIds, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
			}
				break;
			case 2:
			{
				int[][] netIds =
				{
				{ 69, 70, 68, 29, 30, 13, 31, 91, 78 } };

				drawLogoBackground();

				// Without an upload target, or with uploading turned off, a fixed message replaces
				// the upload list.
				if (GameStrings.uploadMenuItems.length == 1 || !MainMIDlet.isCanUpLoad)
				{
					Painter.drawMenu(graphics, netIds, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
				}
				else
				{
					Painter.drawList(graphics, frameCounter, menuIndex, GameStrings.uploadMenuItems, false, 0, false);
					Painter.drawMenu(graphics, null, null, GameStrings.cancelLabel, -1);
				}
			}
				break;
			default:
			}
		}
			break;
		case 15:
		{
			switch (gameMode)
			{
			case 12:
			{
				refreshBattle();
				drawRedBattle();
			}
				break;
			case 13:
			{
				refreshBattle();
				drawBlueBattle();
			}
			default:
			}

			drawSlots(graphics, (240 - GameStrings.resultTexts[0].length * 30) / 2, 130, GameStrings.resultTexts[0]);

			// After the last opponent only the next option is shown, with no back label.
			if (allMonstersDone())
				Painter.drawMenu(graphics, null, GameStrings.nextLabel, null, -1);
			else
				Painter.drawMenu(graphics, null, GameStrings.nextLabel, GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 16:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);

			int w = ImageLoader.buttonImages[0].getWidth() + 60;
			int h = ImageLoader.buttonImages[0].getHeight() + 32;
			int x = (240 - w) / 2;
			int y = (320 - h) / 2;
			Painter.fillPanel(graphics, x, y, w, h);

			graphics.setClip(0, 0, 500, 500);

			drawSlots(graphics, (240 - GameStrings.unlockText[0].length * 30) / 2, 130, GameStrings.unlockText[0]);

			// Portraits are built here if the unlock screen is reached without the intro having
			// built them.
			if (portraits == null)
			{
				portraits = new SpriteAnimation[2];
				portraits[0] = loadSprite("Interface2", ImageLoader.interfaceImage);
				portraits[1] = loadSprite("Interface2", ImageLoader.interfaceImage);
			}
			portraits[0].setSequence(chosenIndex);
			portraits[0].x = 240 / 2;
			portraits[0].y = (320 - ImageLoader.buttonImages[0].getHeight()) / 2 + ScreenScale.scaleY(14) + ScreenScale.scaleY(30);

			int my = 160 - h / 2 - 60 - 5;
			int sx = 240 / 2 - GameStrings.unlockTitle.length * 30 / 2;
			drawSlots(graphics, sx, my, GameStrings.unlockTitle);

			Painter.drawMenu(graphics, null, GameStrings.okLabel, null, -1);
		}
			break;
		case 17:
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);

			int w = ImageLoader.buttonImages[0].getWidth() + 32;
			int h = ImageLoader.buttonImages[0].getHeight() + 32;
			int x = (240 - w) / 2;
			int y = (320 - h) / 2;
			Painter.fillPanel(graphics, x, y, w, h);

			graphics.setClip(0, 0, 500, 500);
			graphics.drawImage(ImageLoader.buttonImages[0], (240 - ImageLoader.buttonImages[0].getWidth()) / 2, (320 - ImageLoader.buttonImages[0].getHeight()) / 2, 20);

			portraits[0].setSequence(chosenIndex);
			portraits[0].x = 240 / 2;
			portraits[0].y = (320 - ImageLoader.buttonImages[0].getHeight()) / 2 + ScreenScale.scaleY(14);
			portraits[0].draw(graphics);
			portraits[0].advanceLooping();

			int sx = 240 / 2 - GameStrings.resultTexts[3].length * 30 / 2;
			int my = 160 - h / 2 - 60 - 5;
			drawSlots(graphics, sx, my, GameStrings.resultTexts[3]);
			drawSlots(graphics, sx, my + 30, GameStrings.resultTexts[4]);
			Painter.drawMenu(graphics, null, GameStrings.okLabel, null, -1);
		}
			break;
		case 18:
		{
			// Same sound-label refresh as the main menu, for the pause list's item 2.
			if (menuRefreshed)
			{
				if (!SoundManager.enabled)
				{
					GameStrings.pauseMenuItems[2] = new int[] { 35, 36, 0, 72 };
				}
				else
				{
					GameStrings.pauseMenuItems[2] = new int[] { 35, 36, 0, 71 };
				}
			}

			// The paused battle stays visible under the pause list but is not advanced.
			switch (gameMode)
			{
			case 12:
			{
				drawRedBattle();
			}
				break;
			case 13:
			{
				drawBlueBattle();
			}
				break;
			}

			Painter.drawList(graphics, frameCounter, menuIndex, GameStrings.pauseMenuItems, true, 0, false);
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 19:
		{
			drawLogoBackground();
			Painter.drawMenu(graphics, GameStrings.backToMenuPrompt, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
		}
			break;
		case 20:
		{
			drawLogoBackground();
			Painter.drawMenu(graphics, GameStrings.exitPrompt, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
		}
			break;
		case 23:
		{
			switch (gameMode)
			{
			case 12:
			{
				refreshBattle();
				drawRedBattle();
			}
				break;
			case 13:
			{
				refreshBattle();
				drawBlueBattle();
			}
			default:
			}

			Painter.drawMenu(graphics, null, GameStrings.retryLabel, GameStrings.okLabel, -1);
		}
			break;
		case 25:
		{
			drawLogoBackground();
			final int x = 120 - GameStrings.enterNameTitle.length * 30 / 2;
			final int y = 144;
			drawSlots(graphics, x, y, GameStrings.enterNameTitle);

			// Letters sit at quarter widths 60, 120 and 180, the same (menuIndex + 1) * 240 / 4
			// used for the cursor below.
			textRenderer.drawString(graphics, Balance.letter(nameLetters[0]) + "", 60, 176, 17);
			textRenderer.drawString(graphics, Balance.letter(nameLetters[1]) + "", 120, 176, 17);
			textRenderer.drawString(graphics, Balance.letter(nameLetters[2]) + "", 180, 176, 17);

			// The cursor shows on 2 of every 3 frames.
			if (frameCounter % 3 < 2)
			{
				textRenderer.drawString(graphics, "_", (menuIndex + 1) * 240 / 4, 192, 17);
			}

			// Start is offered only once some letter is non-blank, the same test run() applies
			// before saving.
			if (!(nameLetters[0] == 0 && nameLetters[1] == 0 && nameLetters[2] == 0))
				Painter.drawMenu(graphics, null, GameStrings.startLabel, null, -1);

			Painter.drawMenu(graphics, null, null, GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 26:
		{
			drawScoreboard();
		}
			break;
		case 30:
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (ImageLoader.logoImage == null) ImageLoader.logoImage = ImageLoader.loadImage("logo");

			g.drawImage(ImageLoader.logoImage, 0, 0, 0);
			// The prompt image is drawn while blinkOn is false; blinkOn flips on the ninth paint
			// and then every 8 paints.
			if (!blinkOn) graphics.drawImage(anyKeyImage, 240 - anyKeyImage.getWidth() >> 1, 215, 20);
			if (blinkTimer >= 8)
			{
				blinkTimer = 0;
				blinkOn = !blinkOn;
			}
			blinkTimer++;
		}
			break;
		case 31:
		{
			if (ImageLoader.logoImage != null) graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);

			Painter.fillPanel(graphics, 10, 40, 220, 240);
			textPages.setAlignment((byte) 0, 0, 0xffffff, 0);
			graphics.setClip(10, 40, 220, 240);
			// storyTitles is 0-based while currentMonster starts at 1.
			PagedText.drawOutlined(graphics, GameStrings.storyTitles[currentMonster - 1], (240 - GameStrings.storyTitles[currentMonster - 1].length()) / 2, 50, 17);
			textPages.drawLines(graphics, -1, -1);
			if (textPages.isFirstPage() && !textPages.isLastPage())
			{
				Painter.drawArrow(graphics, 110, 250, (byte) 1, 1, 20);
			}
			else if (textPages.isLastPage() && !textPages.isFirstPage())
			{
				Painter.drawArrow(graphics, 110, 250, (byte) 0, 1, 20);
			}
			else if (!textPages.isLastPage() || !textPages.isFirstPage())
			{
				Painter.drawArrow(graphics, 140, 250, (byte) 1, 1, 20);
				Painter.drawArrow(graphics, 100, 250, (byte) 0, 1, 20);
			}
			Painter.drawMenu(graphics, null, GameStrings.softKeyLabels[0], GameStrings.softKeyLabels[1], -1);
		}
			break;
		case 32:
		{
			// After exiting is set the screen is no longer cleared or redrawn.
			if (!exiting)
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (!blinkOn)
				{
					g.setColor(0xffffff);
					g.drawString("按中心键或5键继续", 120, 160, 17);
				}
				if (blinkTimer >= 8)
				{
					blinkTimer = 0;
					blinkOn = !blinkOn;
				}
				blinkTimer++;
			}
		}
			break;
		case 33:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			if (ImageLoader.exitImage == null) ImageLoader.exitImage = ImageLoader.loadImage("exit");
			graphics.drawImage(ImageLoader.exitImage, 120, 160, 3);
			exitDialog.drawLines(graphics, -1, -1);
			// Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT: the left label sits over the left soft
			// key (index 6, confirm) and the right one over index 5, back.
			graphics.drawString("是", 2, 318, 36);
			graphics.drawString("否", 238, 318, 40);
		}
			break;
		case 34:
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (ImageLoader.exitImage == null) ImageLoader.exitImage = ImageLoader.loadImage("exit");
			graphics.drawImage(ImageLoader.exitImage, 120, 160, 3);
			graphics.setColor(0xffffff);
			graphics.drawString("更多精彩游戏", 120, 135, 17);
			graphics.drawString("尽在游戏频道", 120, 160, 17);
			graphics.drawString("wap.portal.example", 120, 185, 17);
			graphics.drawString("确认", 2, 318, 36);
			graphics.drawString("退出", 238, 318, 40);
		}
			break;
		case 98:
		{
			if (ImageLoader.loadingImages == null)
			{
				ImageLoader.loadingImages = new Image[2];
				ImageLoader.loadingImages[0] = ImageLoader.loadImage("loading1");
				ImageLoader.loadingImages[1] = ImageLoader.loadImage("loading2");
			}

			Painter.fillRect(graphics, 0, 0, 500, 500, 0x000000);
			graphics.drawImage(ImageLoader.loadingImages[0], (240 - ImageLoader.loadingImages[0].getWidth()) / 2, (320 - ImageLoader.loadingImages[0].getHeight()) / 2, 20);

			// The clip reveals loadingProgress tenths of the bar: a 150-wide bar at progress 4
			// shows 60 pixels.
			graphics.setClip((240 - ImageLoader.loadingImages[1].getWidth()) / 2, (320 - ImageLoader.loadingImages[1].getHeight()) / 2 + 5, (ImageLoader.loadingImages[1].getWidth() * loadingProgress) / 10, 500);
			graphics.drawImage(ImageLoader.loadingImages[1], (240 - ImageLoader.loadingImages[1].getWidth()) / 2, (320 - ImageLoader.loadingImages[1].getHeight()) / 2 + 5, 20);
		}
			break;
		case 99:
		{
			// Error screen filled in by run() when a frame throws.
			Painter.fillRect(graphics, 0, 0, 240, 500, 0xff00ff);
			graphics.setColor(0);
			graphics.drawString("err1:" + Balance.errorCode, 0, 20, 20);
			graphics.drawString("err2:" + Balance.errorDetail, 0, 40, 20);
			graphics.drawString("game_state:" + Balance.gameState, 0, 80, 20);
		}
			break;
		}
		// Paint mode 1 draws an overlay on top of whatever scene was drawn.
		switch (Painter.paintMode)
		{
		case 1:
		{
			Painter.drawOverlay(graphics);
		}
			break;
		}

		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Scene 34 input: confirm (index 6 or 4) issues the platform request for the more-games link
	 * and shuts down; back (index 5) shuts down without it. sceneId -1 stops any further scene
	 * handling.
	 */
	private void exitIfUrlOpened()
	{
		try
		{
			if (pressed(6) || pressed(4))
			{
				exiting = true;
				sceneId = -1;
				midlet.platformRequest(GameStrings.moreGamesUrl);
				shutdown();
			}
			else if (pressed(5))
			{
				exiting = true;
				shutdown();
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True once the opponent index reaches playerData.length, or when it stands at length - 2
	 * while the player's own character is the last one. With 5 entries: currentMonster 5, or
	 * currentMonster 3 with chosenIndex 4.
	 */
	private static boolean allMonstersDone()
	{
		return currentMonster == SaveData.playerData.length
			|| (currentMonster == SaveData.playerData.length - 2
				&& chosenIndex == SaveData.playerData.length - 1);
	}

	/**
	 * Lists SaveData.highScores: an all-zero entry shows as dashes and a zero letter as a space.
	 * Rows start at y 112 and step 32; names are left-aligned at x 50 and scores right-aligned at
	 * 180 (anchor 24, TOP|RIGHT). The title reuses the main menu's item-2 label cells.
	 */
	private static void drawScoreboard()
	{
		drawLogoBackground();
		int x = 120 - (GameStrings.mainMenuItems[2].length * 30) / 2;
		int y = 60;
		drawSlots(graphics, x, y, GameStrings.mainMenuItems[2]);

		String name;
		String score;
		for (int i = 0; i < SaveData.highScores.length; i++)
		{
			if (SaveData.highScores[i][0] == 0 && SaveData.highScores[i][1] == 0 && SaveData.highScores[i][2] == 0)
			{
				name = "---";
				score = "-";
			}
			else
			{
				name = (SaveData.highScores[i][0] == 0 ? " " : Balance.letter(SaveData.highScores[i][0]) + "")
					+ (SaveData.highScores[i][1] == 0 ? " " : Balance.letter(SaveData.highScores[i][1]) + "")
					+ (SaveData.highScores[i][2] == 0 ? " " : Balance.letter(SaveData.highScores[i][2]) + "");
				score = SaveData.highScores[i][3] + "";
			}

			x = 50;
			y = 80 + 32 * (i + 1);
			textRenderer.drawString(graphics, name, x, y, 20);
			x = 180;
			textRenderer.drawString(graphics, score, x, y, 24);
		}

		switch (returnScene)
		{
		case 2:
			Painter.drawMenu(graphics, null, null, GameStrings.softKeyLabels[1], -1);
			break;
		case 26:
			if (GameStrings.uploadMenuItems.length == 1 || !MainMIDlet.isCanUpLoad)
			{
				Painter.drawMenu(graphics, null, null, GameStrings.okLabel, -1);
			}
			else
			{
				Painter.drawMenu(graphics, null, null, GameStrings.okLabel, -1);
			}
			break;
		default:
			Painter.drawMenu(graphics, null, null, GameStrings.softKeyLabels[1], -1);
		}
	}

	/**
	 * Back leaves to the main menu; keys are cleared on every frame here, so nothing else on this
	 * screen reacts.
	 */
	private void handleHighScoreInput()
	{
		if (pressed(5))
		{
			switch (returnScene)
			{
			case 2:
			{
				setScene((byte) 2);
			}
				break;
			default:
				setScene((byte) 2);
			}
		}

		resetKeys();
	}

	/**
	 * Draws scene 13 back to front: backdrop, rival, thrown enemies, the player (blinking while
	 * its cooldown runs), the stack beside the player, pickups, timer and help. It also advances
	 * the stack animations and, in game type 2, brings in the next opponent, so drawing is part of
	 * the update.
	 */
	private void drawBlueBattle()
	{
		if (rivalGone)
		{
			// In game type 2 the next opponent is set up as soon as the rival has walked off
			// screen.
			if (gameType == 2)
			{
				resetRound();
				ownPlayer.body.setSequence(0);
			}
		}

		drawBackdrop();
		rivalPlayer.body.draw(graphics);
		for (int j = 0; j < enemyGrid.length; j++)
		{
			// x -1 marks an empty grid cell, which is not drawn.
			if (enemyGrid[j][laneRow[j]].sprite.x != -1)
			{
				enemyGrid[j][laneRow[j]].sprite.draw(graphics);
			}
		}
		switch (gameMode)
		{
		case 12:
		{
			switch (ownPlayer.body.sequence)
			{
			case 0:
			case 7:
			{
				ownPlayer.body.mirrored = true;
			}
				break;
			default:
			{
				ownPlayer.body.mirrored = false;
			}
			}
		}
		}

		// These sequences end the round, so any running hit blink stops.
		switch (ownPlayer.body.sequence)
		{
		case 5:
		case 6:
		case 11:
		{
			ownPlayer.cooldown = 0;
		}
			break;
		}

		// While cooldown runs the player is skipped on every third frame (frameCounter % 3 == 0),
		// which gives the hit blink.
		if (ownPlayer.cooldown <= 0 || frameCounter % 3 != 0)
		{
			ownPlayer.body.draw(graphics);
		}

		for (int j = 0; j < playerLanes.length; j++)
		{
			Enemy monster = playerLanes[j][laneIndex[j]];
			// Only entries at laneIndex 1 are shown; entries at other indexes are neither animated
			// nor drawn.
			if (laneIndex[j] == 1)
			{
				if (monster.sprite.x != -999)
				{
					monster.sprite.mirrored = ownPlayer.body.mirrored;
					// Sequence 8 plays once and returns to 4; 12 plays once and then the lane is
					// reset; otherwise the entry loops and follows the player, 5 or 6 matching the
					// player's 3 or 4, else 4.
					switch (monster.sprite.sequence)
					{
					case 8:
					{
						if (monster.sprite.advanceClamped()) monster.sprite.setSequence(4);
					}
						break;
					case 12:
					{
						if (monster.sprite.advanceClamped()) MoveController.resetLane(j);
					}
						break;
					default:
					{
						monster.sprite.advanceLooping();
						switch (ownPlayer.body.sequence)
						{
						case 3:
							monster.sprite.setSequence(5);
							break;
						case 4:
							monster.sprite.setSequence(6);
							break;
						default:
							monster.sprite.setSequence(4);
							break;
						}
					}
						break;
					}
					if (monster.sprite.x != -999)
					{
						// Each later entry sits on the body anchor of the entry below and is drawn
						// only if that one is shown; the first entry sits at the player's hit-box
						// anchor.
						if (j > 0)
						{
							if (laneIndex[j - 1] == 1)
							{
								monster.sprite.x = playerLanes[j - 1][laneIndex[j - 1]].sprite.x
									+ playerLanes[j - 1][laneIndex[j - 1]].sprite.getBodyLeft();
								monster.sprite.y = playerLanes[j - 1][laneIndex[j - 1]].sprite.y
									+ playerLanes[j - 1][laneIndex[j - 1]].sprite.getBodyTop();
								monster.sprite.draw(graphics);
							}
						}
						else
						{
							monster.sprite.x = ownPlayer.body.x + ownPlayer.body.getHitLeft();
							monster.sprite.y = ownPlayer.body.y + ownPlayer.body.getHitTop();
							monster.sprite.draw(graphics);
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, 500, 500);
		if (pickupB.x != -999) pickupB.draw(graphics);
		if (pickupA.x != -999) pickupA.draw(graphics);

		// Unlike scene 12, this timer neither blinks nor switches icons.
		if (timeLeft > 0)
		{
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(ImageLoader.timeIcon, 135, 1, 20);
			textRenderer.drawString(graphics, " : " + timeLeft, 135 + ImageLoader.timeIcon.getWidth(), 11, 20);
		}
		drawHints();
	}

	/**
	 * Draws scene 12: backdrop, the rival with its stack, the grid's walking enemies and items,
	 * the player, then enemies the player carries (sequence 10) on top, the timer, effect sprites
	 * and help. Like drawBlueBattle it advances the stack animations and can bring in the next
	 * opponent.
	 */
	private void drawRedBattle()
	{
		if (rivalGone)
		{
			if (gameType == 2)
			{
				resetRound();
				ownPlayer.body.setSequence(0);
			}
		}

		drawBackdrop();
		rivalPlayer.body.draw(graphics);

		MoveController rival = rivalPlayer;
		for (int i = 0; i < playerLanes.length; i++)
		{
			Enemy laneMonster;
			if ((laneMonster = playerLanes[i][laneIndex[i]]).sprite.x != -999)
			{
				// The rival's stack takes the rival's facing; 13 loops, 14 plays once and returns
				// to 13, 15 plays once and then the lane is reset.
				laneMonster.sprite.mirrored = rival.body.mirrored;
				switch (laneMonster.sprite.sequence)
				{
				case 13:
				{
					laneMonster.sprite.advanceLooping();
				}
					break;
				case 14:
				{
					if (laneMonster.sprite.advanceClamped()) laneMonster.sprite.setSequence(13);
				}
					break;
				case 15:
				{
					if (laneMonster.sprite.advanceClamped()) MoveController.resetLane(i);
				}
					break;
				}
				if (laneMonster.sprite.x != -999)
				{
					// The first entry sits at the rival's body anchor and each later one on the
					// entry below; positions are updated even when the entry below is hidden, but
					// drawing waits for it.
					if (i == 0)
					{
						laneMonster.sprite.x = rival.body.x + rival.body.getBodyLeft();
						laneMonster.sprite.y = rival.body.y + rival.body.getBodyTop();
						laneMonster.sprite.draw(graphics);
					}
					else if (i > 0)
					{
						laneMonster.sprite.x = playerLanes[i - 1][laneIndex[i - 1]].sprite.x
							+ playerLanes[i - 1][laneIndex[i - 1]].sprite.getBodyLeft();
						laneMonster.sprite.y = playerLanes[i - 1][laneIndex[i - 1]].sprite.y
							+ playerLanes[i - 1][laneIndex[i - 1]].sprite.getBodyTop();
						if (laneIndex[i - 1] == 1) laneMonster.sprite.draw(graphics);
					}
				}
			}
		}

		for (int j = 0; j < enemyGrid.length; j++)
		{
			if (enemyGrid[j][laneRow[j]].sprite.x != -1)
			{
				// Sequence 10 is skipped here and drawn after the player so carried enemies appear
				// on top.
				switch (enemyGrid[j][laneRow[j]].sprite.sequence)
				{
				case 10:
					break;
				default:
				{
					enemyGrid[j][laneRow[j]].sprite.draw(graphics);
				}
				}
			}
		}

		ownPlayer.body.draw(graphics);
		// enemies being carried are drawn on top of the player
		for (int j = 0; j < enemyGrid.length; j++)
		{
			if (enemyGrid[j][laneRow[j]].sprite.x != -1)
			{
				switch (enemyGrid[j][laneRow[j]].sprite.sequence)
				{
				case 10:
				{
					enemyGrid[j][laneRow[j]].sprite.draw(graphics);
				}
				default:
				}
			}
		}

		// At 10 or fewer units the timer blinks on half the frames (frameCounter % 4 < 2). The
		// stopped clock swaps in a different icon.
		if (timeLeft > 0 && (timeLeft > 10 || (timeLeft <= 10 && frameCounter % 4 < 2)))
		{
			graphics.setClip(0, 0, 240, 320);
			if (clockStopped)
			{
				if (ImageLoader.timeIcon2 == null) ImageLoader.timeIcon2 = ImageLoader.loadImage("time2");
				graphics.drawImage(ImageLoader.timeIcon2, 135, 1, 20);
			}
			else
			{
				graphics.drawImage(ImageLoader.timeIcon, 135, 1, 20);
			}
			textRenderer.drawString(graphics, " : " + timeLeft, 135 + ImageLoader.timeIcon.getWidth(), 11, 20);
		}

		drawEffects();
		drawHints();
	}

	/**
	 * Shows the three-page help overlay while the current battle's intro flag is set, placing demo
	 * sprites beside the item lines on pages 1 and 2; otherwise draws the cursor image at the
	 * bottom-left corner, except on the result and pause scenes 14, 15, 18 and 23.
	 */
	private void drawHints()
	{
		if (intro1Pending && gameType == 0 && gameMode == 12 || intro2Pending && gameType == 0 && gameMode == 13 || intro3Pending && gameType == 2
			&& gameMode == 12 || intro4Pending && gameType == 2 && gameMode == 13)
		{
			// The panel grows with the line count: 7 lines with a 12-pixel font give 7 * 14 + 30 =
			// 128 pixels, centred at y 96.
			int hintLines = 7;
			if (gameMode == 13) hintLines = 8;
			final int panelHeight = hintLines * (PagedText.fontHeight + 2) + 30;
			final int panelY = (320 - panelHeight) / 2;

			// The help text is built once per showing and released by handleHelpInput when the
			// player starts.
			if (helpPages == null)
			{
				// Only scenes 12 and 13 call into here, so helpPages is set before setAlignment
				// runs.
				switch (sceneId)
				{
				case 12:
					helpPages = new PagedText(GameStrings.redModeHelp, 10, panelY + 10, 220, PagedText.fontHeight + 2, hintLines,
						PagedText.smallFont, (byte) 0);
					break;
				case 13:
					helpPages = new PagedText(GameStrings.blueModeHelp, 10, panelY + 10, 220, PagedText.fontHeight + 2, hintLines,
						PagedText.smallFont, (byte) 0);
					break;
				}

				helpPages.setAlignment((byte) 0, 0x2a2a2a, 0xffcf7f, 0);
			}

			graphics.setClip(0, 0, 600, 600);

			if (helpPage == 0)
			{
				Painter.drawPanel(graphics, -8, panelY, 256, panelHeight);
				helpPages.drawLines(graphics, -1, -1);
				Painter.drawArrow(graphics, 110, panelY + panelHeight - 25, (byte) 1, 1, 20);
			}

			else if (1 == helpPage)
			{
				// Item pages always reserve 8 lines.
				final int panelHeightHint = 8 * (PagedText.fontHeight + 2) + 30;
				final int panelYHint = (320 - panelHeightHint) / 2;
				if (itemHelp == null)
				{
					switch (sceneId)
					{
					case 12:
					{
						// Scene 12 borrows three item cells of the grid as demo sprites;
						// handleHelpInput resets those cells when play starts.
						gridDemo = true;
						itemHelp = new PagedText(GameStrings.redModeItemHelp, 40, panelYHint + 10, 180, PagedText.smallFont, PagedText.fontHeight + 2);
						enemyGrid[0][3].sprite.x = 20;
						enemyGrid[0][3].sprite.y = itemHelp.lineYs[0];
						enemyGrid[0][3].sprite.setSequence(0);
						enemyGrid[1][4].sprite.x = 20;
						enemyGrid[1][4].sprite.y = itemHelp.lineYs[1];
						enemyGrid[1][4].sprite.setSequence(1);
						enemyGrid[2][5].sprite.x = 20;
						// This cell is shown alone on page 2, so it takes the first line's y.
						enemyGrid[2][5].sprite.y = itemHelp.lineYs[0];
						enemyGrid[2][5].sprite.setSequence(2);
					}
						break;
					case 13:
					{
						gridDemo = false;
						itemHelp = new PagedText(GameStrings.blueModeItemHelp, 40, panelYHint + 10, 180, PagedText.smallFont, PagedText.fontHeight + 2);
						pickupA.x = 20;
						pickupA.y = itemHelp.lineYs[0];
						pickupA.setSequence(0);
						pickupB.x = 20;
						pickupB.y = itemHelp.lineYs[1];
						pickupB.setSequence(3);
						// bonusItem is likewise shown alone on page 2, beside the first line.
						if (bonusItem == null)
						{
							bonusItem = loadSprite("item", ImageLoader.itemImage);
							bonusItem.x = 20;
							bonusItem.y = itemHelp.lineYs[0];
							bonusItem.setSequence(5);
						}
					}
					}

					itemHelp.setAlignment((byte) 0, 0x2a2a2a, 0xffcf7f, 0);
				}

				Painter.drawPanel(graphics, -8, panelYHint, 256, panelHeightHint);
				if (gridDemo)
				{
					enemyGrid[0][3].sprite.draw(graphics);
					enemyGrid[1][4].sprite.draw(graphics);
				}
				else
				{
					pickupA.draw(graphics);
					pickupB.draw(graphics);
				}

				graphics.setClip(0, 0, 600, 600);
				// Page 1 shows section 2 of the item text, page 2 shows section 3.
				itemHelp.drawSection(graphics, 2);
				Painter.drawArrow(graphics, 110, panelYHint + panelHeightHint - 25, (byte) 1, 1, 20);
			}

			else if (2 == helpPage)
			{
				final int panelHeightHint = 8 * (PagedText.fontHeight + 2) + 30;
				final int panelYHint = (320 - panelHeightHint) / 2;
				Painter.drawPanel(graphics, -8, panelYHint, 256, panelHeightHint);
				if (gridDemo)
				{
					enemyGrid[2][5].sprite.draw(graphics);
				}
				else
				{
					bonusItem.draw(graphics);
				}
				graphics.setClip(0, 0, 600, 600);

				itemHelp.drawSection(graphics, 3);
				Painter.drawArrow(graphics, 110, panelYHint + panelHeightHint - 25, (byte) 0, 1, 20);

				Painter.drawMenu(graphics, null, GameStrings.startLabel, null, -1);
			}
		}
		else
		if (sceneId != 14 && sceneId != 15 && sceneId != 18 && sceneId != 23)
		{
			// Anchor 36 is BOTTOM|LEFT, the corner over the left soft key.
			if (ImageLoader.cursorImage != null)
			{
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(ImageLoader.cursorImage, 2, 318, 36);
			}
			else
			{
				System.out.print("IMG.cursor is null");
			}
		}
	}

	/**
	 * Fills with the current map's colour, then draws the map sprite that loadMap anchors at y
	 * 320.
	 */
	private static void drawBackdrop()
	{
		Painter.fillRect(graphics, 0, 0, 500, 500, Balance.colors[Balance.bgIndexes[mapIndex]]);
		mapSprite.draw(graphics);
	}

	/**
	 * Falls back to the battle backdrop when the logo image has been released.
	 */
	private static void drawLogoBackground()
	{
		graphics.setClip(0, 0, 500, 500);
		if (ImageLoader.logoImage != null)
		{
			graphics.drawImage(ImageLoader.logoImage, 0, 0, 20);
		}
		else
		{
			drawBackdrop();
		}
	}

	/**
	 * Draws scene 12's visible effect sprites; scene 13 has none, so it returns after setting the
	 * clip.
	 */
	private void drawEffects()
	{
		graphics.setClip(0, 0, 500, 500);

		if (effectSprites == null)
			return;

		for (int i = 0; i < effectSprites.length; ++i)
		{
			if (effectSprites[i].x != -999)
			{
				effectSprites[i].draw(graphics);
			}
		}
	}

	// true on the first frame of every second
	private boolean isTickBoundary() { return frameCounter * frameDelay / 1000 != (frameCounter - 1) * frameDelay / 1000; }

	/**
	 * One frame of scene 12: counts down the clock, runs the indicator sprites and power-up
	 * timers, moves the rival, steps the player's animation including throwing a carried enemy,
	 * then updateRival moves the grid and spawns. Nothing moves while the intro help is up, and
	 * time running out ends the round as a loss.
	 */
	private void updateRedBattle()
	{
		if ((intro1Pending && gameType == 0) || (intro3Pending && gameType == 2))
			return;

		// The countdown loses one unit per tick boundary. With frameDelay 80, frame 12 gives
		// 960/1000 = 0 and frame 13 gives 1040/1000 = 1, so the tick fires on frame 13, about
		// every 12-13 frames. The clock stands still while the rival is in sequence 5 or 2, or
		// while the clock is stopped.
		if (isTickBoundary())
			if (rivalPlayer.body.sequence != 5 && rivalPlayer.body.sequence != 2 && !clockStopped)
				if (--timeLeft == 0)
				{
					// Time running out is a loss in this scene: endRound puts the player into
					// sequence 11.
					endRound();
					return;
				}
		if (effectSprites != null)
		{
			for (int j = 0; j < effectSprites.length; j++)
			{
				// Indicator sprites loop while their effect lasts; otherwise they finish one pass
				// and hide at x -999.
				switch (effectSprites[j].sequence)
				{
				case 3:
				case 7:
				{
					if (effectSprites[j].advanceClamped()) if (rivalSlowed)
					{
						effectSprites[j].advanceLooping();
					}
					else
					{
						effectSprites[j].x = -999;
					}
				}
					break;
				case 4:
					if (effectSprites[j].advanceClamped())
					{
						if (boostOn)
						{
							effectSprites[j].advanceLooping();
						}
						else
						{
							effectSprites[j].x = -999;
						}
					}
					break;
				case 5:
				{
					if (effectSprites[j].advanceClamped()) effectSprites[j].x = -999;
				}
					break;
				case 6:
				{
					if (effectSprites[j].advanceClamped())
					{
						if (clockStopped)
						{
							effectSprites[j].advanceLooping();
						}
						else
						{
							effectSprites[j].x = -999;
						}
					}
				}
				}
			}

			// The rival's slowing, the stopped clock and the boost each last 5000 ms from pickup.
			// A start value of 0 makes the elapsed test pass at once, so each stays off until its
			// pickup sets the start time.
			if (System.currentTimeMillis() - rivalSlowedStart >= 5000)
			{
				rivalSlowedStart = 0;
				rivalSlowed = false;
			}
			else
			{
				// The slow indicator trails 20 px behind the rival, on the side opposite its
				// walking direction, and its mirrored sequence follows the facing.
				effectSprites[2].y = rivalPlayer.body.y;
				if (rivalPlayer.body.mirrored)
				{
					effectSprites[2].x = rivalPlayer.body.x + 20;
					effectSprites[2].setSequence(3);
				}
				else
				{
					effectSprites[2].x = rivalPlayer.body.x - 20;
					effectSprites[2].setSequence(7);
				}
			}

			if (System.currentTimeMillis() - clockStoppedStart >= 5000)
			{
				clockStoppedStart = 0;
				clockStopped = false;
			}

			if (System.currentTimeMillis() - boostStart >= 5000)
			{
				boostStart = 0;
				boostOn = false;
			}
		}

		// Rival states: 2 is its defeat animation, which ends in enterGameOver (the win screen); 3
		// loops; 4 walks; 5 walks off; any other state is forced to 4.
		switch (rivalPlayer.body.sequence)
		{
		case 2:
		{
			if (rivalPlayer.body.advanceClamped()) enterGameOver();
		}
			break;
		case 3:
		{
			rivalPlayer.body.advanceLooping();
		}
			break;
		case 4:
		{
			// Walk speed is 4 px per frame, or 2 while the rival is slowed.
			int curSpeed = 4;
			if (rivalSlowed) curSpeed = 2;
			rivalPlayer.body.advanceLooping();

			// A roll below 2 + difficulty turns the rival when the last thrown enemy flew on the
			// side it is walking toward, so it tends to walk away from throws: 2% per frame at
			// difficulty 0, 4% at difficulty 2.
			int dir = MathUtil.randomInt(0, 100);
			if (rivalPlayer.body.mirrored)
			{
				rivalPlayer.body.x -= curSpeed;
				// The turning edges lie 24 scaled pixels in from each side.
				if (rivalPlayer.body.x <= 0 + ScreenScale.scaleX(24) || (1 == lastDirection && dir < 2 + 1 * difficulty))
				{
					rivalPlayer.body.mirrored = false;
				}
			}
			else
			{
				rivalPlayer.body.x += curSpeed;
				if (rivalPlayer.body.x >= 240 - ScreenScale.scaleX(24) || (lastDirection == 2 && dir < 2 + 1 * difficulty))
				{
					rivalPlayer.body.mirrored = true;
				}
			}
		}
			break;
		case 5:
		{
			rivalPlayer.body.advanceLooping();
			if (rivalPlayer.body.mirrored)
			{
				rivalPlayer.body.x -= 4;
			}
			else
			{
				rivalPlayer.body.x += 4;
			}
			// Leaving the 0-240 range sets rivalGone. The next draw in the non-story game type
			// then calls resetRound to bring in the next opponent.
			if (rivalPlayer.body.x < 0 || rivalPlayer.body.x > 240)
			{
				rivalGone = true;
			}
			else
			{
				rivalGone = false;
			}
		}
			break;
		default:
			rivalPlayer.body.setSequence(4);
		}

		// Player states: 0 and 2 loop; 7 attacks once then idles; 5 and 11 play once then show the
		// losing result; 6 and 9 loop; 10 throws the carried enemy.
		switch (ownPlayer.body.sequence)
		{
		case 0:
		case 2:
		{
			ownPlayer.body.advanceLooping();
		}
			break;
		case 7:
		{
			if (ownPlayer.body.advanceClamped())
			{
				ownPlayer.body.setSequence(0);
			}
		}
			break;
		case 5:
		case 11:
		{
			// Both end in returnToStage, the losing result screen.
			if (ownPlayer.body.advanceClamped()) returnToStage();
		}
			break;
		case 6:
		{
			ownPlayer.body.advanceLooping();
		}
			break;
		case 9:
		{
			ownPlayer.body.advanceLooping();
		}
			break;
		case 10:
		{
			boolean over = false;
			if (ownPlayer.body.advanceClamped())
			{
				over = true;
				ownPlayer.body.setSequence(0);
			}

			// throw the carried enemy once the animation ends or reaches its release frame
			if (over
				|| (ownPlayer.body.getBodyLeft() < 0 && ownPlayer.body.getBodyTop() > 0))
			{
				for (int i = 0; i < enemyGrid.length; i++)
				{
					Enemy laneEnemy;
					if ((laneEnemy = enemyGrid[i][laneRow[i]]).sprite.sequence == 10)
					{
						// Only the first carried enemy found is thrown. It starts 80 scaled px
						// higher with vy -16 and no sideways speed, so it rises and falls in
						// place; updateRival then tests it against the rival.
						laneEnemy.sprite.x = ownPlayer.body.x;
						laneEnemy.sprite.y -= ScreenScale.scaleY(80);
						laneEnemy.sprite.setSequence(3);
						laneEnemy.vy = -16;
						laneEnemy.vx = 0;

						int hitDir = ownPlayer.body.x;
						// With a chance of 10 + 12 * difficulty + currentMonster percent the rival
						// turns to walk away from the player's x: difficulty 2 against opponent 3
						// gives 37%.
						if (MathUtil.randomInt(0, 100) < 10 + 12 * difficulty + currentMonster)
						{
							if (hitDir > rivalPlayer.body.x)
							{
								rivalPlayer.body.mirrored = true;
							}
							else
							{
								rivalPlayer.body.mirrored = false;
							}
						}
						break;
					}
				}
			}
		}
			break;
		}
		// Grid movement and spawning run after the fighters so they see this frame's sequences.
		updateRival();
	}

	/**
	 * One frame of scene 13: the rival throws volleys of enemies and the player has to last until
	 * the clock runs out. The clock stops during the player's end sequences 5 and 11, and reaching
	 * zero is handled like beating the rival in attemptAttack. Then enemies move, the rival's and
	 * player's states advance, and the pickups update.
	 */
	private void updateBlueBattle()
	{
		if ((intro2Pending && gameType == 0) || (intro4Pending && gameType == 2))
			return;

		if (isTickBoundary())
			if (ownPlayer.body.sequence != 5 && ownPlayer.body.sequence != 11)
			if (--timeLeft == 0)
			{
				ownPlayer.cooldown = 0;
				for (int j = 0; j < playerLanes.length; j++)
					MoveController.resetLane(j);

				// Story type: the rival plays its defeat (2), which leads to the win screen. Type
				// 2: enemies retreat and the rival walks off (5) so the next opponent can come in.
				switch (gameType)
				{
				case 0:
					addScore();
					ownPlayer.body.setSequence(6);
					rivalPlayer.body.setSequence(2);
					break;
				case 2:
					addScore();
					retreatEnemies();
					ownPlayer.body.setSequence(6);
					rivalPlayer.body.setSequence(5);
					break;
				default:
					break;
				}
			}

		updateEnemies();
		// The rival faces the player unless it is walking in or out.
		if (!(rivalPlayer.body.sequence == 4 || rivalPlayer.body.sequence == 5))
		{
			if (ownPlayer.body.x >= 120) rivalPlayer.body.mirrored = false;
			else
				rivalPlayer.body.mirrored = true;
		}

		switch (rivalPlayer.body.sequence)
		{
		case 0:
		{
			rivalPlayer.body.advanceLooping();
			// When the seconds played exceed the current level's first threshold, the spawn
			// level rises, so later throws get denser as the round drags on.
			final int gap = Balance.battleTime(round, currentMonster, 0, gameType, difficulty) - timeLeft;
			// Time played is the full battle time minus what is left; each frame it exceeds the
			// current level's first threshold, the level goes up by one.
			if (gap > Balance.thresholds[Balance.levelIndex][0]) ++Balance.levelIndex;

			// spawnTimer is reloaded from the level's second threshold after each throw, so higher
			// levels can throw more often.
			if (--rivalPlayer.spawnTimer <= 0)
			{
				rivalPlayer.body.setSequence(1);
				spawnReady = true;
			}
		}
			break;
		case 1:
		{
			boolean over = false;
			if (rivalPlayer.body.advanceClamped()) over = true;

			// spawnReady makes each throw animation release only once, at its release frame or at
			// its end.
			if (spawnReady
				&& ((rivalPlayer.body.getReleaseX() < 0
					&& rivalPlayer.body.getReleaseY() > 0) || over))
			{
				// The count is the first column i from 2 whose threshold exceeds the roll, minus
				// 1. With thresholds {.., .., 60, 90, 100} a roll of 75 fails 60 and passes 90 at
				// i = 3, giving 2 enemies; if no column passes the count stays 1.
				int throwCount = 1;
				int roll = MathUtil.randomInt(0, 100);
				for (int i = 2; i < Balance.thresholds[Balance.levelIndex].length; i++)
				{
					if (roll < Balance.thresholds[Balance.levelIndex][i])
					{
						throwCount = i - 1;
						break;
					}
				}
				// Difficulty 0 turns half of the triple throws into singles; difficulty 2 turns
				// half of the singles into triples.
				if (difficulty == 0)
				{
					if (throwCount == 3 && MathUtil.randomInt(0, 100) < 50) throwCount = 1;
				}
				else
				if (difficulty == 2)
				{
					if (throwCount == 1)
					{
						if (MathUtil.randomInt(0, 100) < 50) throwCount = 3;
					}
				}

				for (int j = 0; j < throwCount; j++)
				{
					// Each enemy takes the highest-numbered free slot.
					for (int i = enemyGrid.length - 1; i >= 0; i--)
					{
						if (isLaneFree(i))
						{
							int prob;
							// probTable holds cumulative percentages for kinds 0 and 1; rolls
							// above both give kind 2.
							if ((prob = MathUtil.randomInt(0, 100)) < Balance.probTable[difficulty][0])
							{
								laneRow[i] = 0;
							}
							else
							if (prob < Balance.probTable[difficulty][1])
							{
								laneRow[i] = 1;
							}
							else
							{
								laneRow[i] = 2;
							}

							enemyGrid[i][laneRow[i]].sprite.setSequence(1);
							enemyGrid[i][laneRow[i]].sprite.x = rivalPlayer.body.x;
							enemyGrid[i][laneRow[i]].sprite.y = rivalPlayer.body.y - ScreenScale.scaleY(10);
							// 65% of the time the sideways speed points toward the player's half
							// when the player stands more than 24 scaled px off centre, with kind
							// 2 using its own range; otherwise it is random in either direction.
							if (MathUtil.randomInt(0, 100) < 65)
							{
								if (ownPlayer.body.x > 120 + ScreenScale.scaleX(24))
								{
									enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(0, 3);
									if (laneRow[i] == 2)
										enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(3, 2);
								}
								else
								if (ownPlayer.body.x < 120 - ScreenScale.scaleX(24))
								{
									enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(-3, 0);
									if (laneRow[i] == 2)
										enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(-3, -2);
								}
								else
								{
									enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(-3, 3);
									if (laneRow[i] == 2)
									{
										if (enemyGrid[i][laneRow[i]].vx >= 0)
											enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(3, 2);
										else
											enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(-3, -2);
									}
								}
							}
							else
								enemyGrid[i][laneRow[i]].vx = (byte) MathUtil.randomInt(-3, 3);

							// Upward launch speed; updateEnemies adds 1 before each move, so a
							// launch at -10 climbs for 9 frames.
							enemyGrid[i][laneRow[i]].vy = (byte) MathUtil.randomInt(-12, -8);
							break;
						}
					}
				}
				spawnReady = false;
			}

			// Back to idle with a fresh spawn timer from the current level.
			if (over)
			{
				rivalPlayer.body.setSequence(0);
				rivalPlayer.spawnTimer = Balance.thresholds[Balance.levelIndex][1];
			}
		}
			break;
		case 2:
		{
			if (rivalPlayer.body.advanceClamped()) enterGameOver();
		}
			break;
		case 3:
		{
			rivalPlayer.body.advanceLooping();
		}
			break;
		case 4:
		{
			// The rival walks in from the right at 4 px per frame and stops at centre x 120, where
			// updateEnemies needs it before any hit counts.
			rivalPlayer.body.advanceLooping();
			rivalPlayer.body.x -= 4;
			if (rivalPlayer.body.x <= 120)
			{
				rivalPlayer.body.x = 120;
				rivalPlayer.body.setSequence(0);
			}
		}
			break;
		case 5:
		{
			rivalPlayer.body.advanceLooping();

			if (rivalPlayer.body.mirrored)
			{
				rivalPlayer.body.x -= 4;
			}
			else
			{
				rivalPlayer.body.x += 4;
			}
			if (rivalPlayer.body.x < 0 || rivalPlayer.body.x > 240)
			{
				rivalGone = true;
			}
			else rivalGone = false;
		}
			break;
		}
		if (ownPlayer.cooldown > 0)
		{
			--ownPlayer.cooldown;
		}

		// Player states: idle 0 switches to 1 once any stack slot is active and falls through to
		// animate; 5 and 11 throw the remaining stack and end in the losing result; 6 throws the
		// stack and loops.
		switch (ownPlayer.body.sequence)
		{
		case 0:
		{
			if (MoveController.countActive() > 0)
			{
				ownPlayer.body.setSequence(1);
			}
		}
		case 1:
		{
			ownPlayer.body.advanceLooping();
		}
			break;
		case 5:
		case 11:
		{
			spawnFromPlayer();
			if (ownPlayer.body.advanceClamped()) returnToStage();
		}
			break;
		case 6:
		{
			spawnFromPlayer();
			ownPlayer.body.advanceLooping();
			break;
		}
		default:
		{
			ownPlayer.body.advanceLooping();
		}
			break;
		}
		updatePickups();
	}

	/**
	 * End-of-round bonus. In the red battle it is the remaining time times 20, 30 or 50. In the
	 * blue battle it is the battle's time times 10, 20 or 30. The multiplier follows difficulty in
	 * the story type and round otherwise. For example, 12 time units left at difficulty 1 in red
	 * gives 360.
	 */
	private void addScore()
	{
		// The full battle time for this opponent, used by scene 13's bonus.
		byte battleTime = Balance.battleTime(round, currentMonster, 0, gameType, difficulty);
		int remaining = timeLeft;
		int bonus = 0;
		byte tickScale = round;
		// The story type scales by difficulty, game type 2 by round.
		if (gameType == 0) tickScale = difficulty;
		switch (sceneId)
		{
		case 12:
			switch (tickScale)
			{
			case 0:
				bonus = remaining * 20;
				break;
			case 1:
				bonus = remaining * 30;
				break;
			default:
				bonus = remaining * 50;
				break;
			}
			break;
		case 13:
			switch (tickScale)
			{
			case 0:
				// Scene 13 uses the full battle time, not what is left: a 30-unit battle at
				// multiplier index 1 gives 600.
				bonus = battleTime * 10;
				break;
			case 1:
				bonus = battleTime * 20;
				break;
			default:
				bonus = battleTime * 30;
				break;
			}
			break;
		}

		totalScore += bonus;
	}

	/**
	 * Advances a finished battle under a result or menu screen: pickups and enemies keep moving,
	 * the rival's end animations (2 once, 3 looping) and the player's (5, 6) continue, and in
	 * scene 13 the player's stack is still thrown. Player sequences 5 and 6 also clear
	 * invincibility.
	 */
	private void refreshBattle()
	{
		updatePickups();
		switch (gameMode)
		{
		case 12:
			updateRival();
			break;
		case 13:
			updateEnemies();
			break;
		}
		switch (rivalPlayer.body.sequence)
		{
		case 2:
			rivalPlayer.body.advanceClamped();
			break;
		case 3:
			rivalPlayer.body.advanceLooping();
			break;
		}
		switch (ownPlayer.body.sequence)
		{
		case 5:
			invincible = false;
			// Player sequence 5 puts the rival into its looping state 3.
			rivalPlayer.body.setSequence(3);
			ownPlayer.body.advanceClamped();
			break;
		case 6:
			invincible = false;
			ownPlayer.body.advanceLooping();
			break;
		}
		switch (gameMode)
		{
		case 13:
			switch (ownPlayer.body.sequence)
			{
			case 5:
			case 6:
			case 11:
				spawnFromPlayer();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Steps both pickups and keeps pickupA as the marker of an active invincibility (sequence 7,
	 * on the player) or speed boost (sequence 8, on the ground), ending each 5000 ms after pickup.
	 * When both are active the boost marker is set last and is the one shown.
	 */
	private void updatePickups()
	{
		// pickupA and pickupB are loaded together and only in scene 13.
		if (pickupA == null) return;
		if (pickupB.x != -999) updatePickup(pickupB);

		if (pickupA.x != -999) updatePickup(pickupA);

		// Invincibility and the speed boost each keep pickupA pinned as a visual marker and expire 5000
		// ms after pickup.
		if (invincible)
		{
			pickupA.x = ownPlayer.body.x;
			pickupA.y = ownPlayer.body.y;
			pickupA.setSequence(7);
			if (System.currentTimeMillis() >= invincibleStart + 5000)
			{
				invincible = false;
				invincibleStart = 0;
			}
		}

		if (MoveController.speedBoost)
		{
			pickupA.x = ownPlayer.body.x;
			pickupA.y = ScreenScale.groundY;
			pickupA.setSequence(8);
			if (System.currentTimeMillis() >= speedBoostStart + 5000)
			{
				MoveController.speedBoost = false;
				speedBoostStart = 0;
			}
		}
	}

	/**
	 * Hides pickupA and every effect sprite before a result screen; pickupB's collect flash is
	 * left to finish.
	 */
	private void clearPickups()
	{
		if (pickupA != null) pickupA.x = -999;
		if (effectSprites != null)
		{
			for (int j = 0; j < effectSprites.length; j++)
				effectSprites[j].x = -999;
		}
	}

	/**
	 * Advances one pickup. Sequence 2 is the collect flash, played once then hidden; 7 and 8 are
	 * effect markers that loop while their effect lasts and hide after a final pass; any other
	 * sequence is a dropped item waiting to be collected.
	 */
	private void updatePickup(SpriteAnimation item)
	{
		// Scene 12 would test the rival and scene 13 the player; only scene 13 loads pickups.
		MoveController owner = gameMode == 12 ? rivalPlayer : ownPlayer;
		switch (item.sequence)
		{
		case 2:
			if (item.advanceClamped())
			{
				item.x = -999;
			}
			break;
		case 7:
			if (invincible)
			{
				if (item.advanceClamped()) item.advanceLooping();
			}
			else if (item.advanceClamped())
			{
				item.x = -999;
			}
			break;
		case 8:
			if (MoveController.speedBoost)
			{
				if (item.advanceClamped()) item.advanceLooping();
			}
			else if (item.advanceClamped())
			{
				item.x = -999;
			}
			break;
		default:
			// On the frame the item's animation wraps, the collection test is skipped.
			if (item.advanceClamped())
			{
				item.advanceLooping();
				return;
			}
			// Only horizontal overlap counts, since both boxes span y 0..400; the item's box is 12
			// px wide, centred on its x.
			if (MathUtil.overlaps(owner.body.x + owner.body.getBodyLeft(), 0, owner.body.getBodyWidth(), 400, item.x - 6, 0, 12, 400))
			{
				if (gameMode == 13)
				{
					switch (item.sequence)
					{
					// 0 gives 5000 ms of invincibility, 3 the speed boost, and 5 lowers progress
					// by healAmount, after which pickupA switches to the flash and hides itself.
					case 0:
						invincible = true;
						invincibleStart = System.currentTimeMillis();
						break;
					case 3:
						MoveController.speedBoost = true;
						speedBoostStart = System.currentTimeMillis();
						break;
					case 5:
						owner.progress -= healAmount;
						if (owner.progress < 0)
						{
							owner.progress = 0;
						}
						pickupA.setSequence(2);
						break;
					default:
						break;
					}
				}
				// pickupB plays the collect flash where the item was.
				pickupB.x = item.x;
				pickupB.y = item.y;
				pickupB.setSequence(2);
			}
			break;
		}
	}

	/**
	 * Moves scene 13's thrown enemies: falling ones gain 1 of vy per frame and land on groundY,
	 * kind 2 first bouncing once toward the player. A hit counts only while the rival stands idle
	 * at centre, the player's cooldown is 0 and the player is not at the top; it pins the enemy on
	 * the player and calls takeHit, which can end the round. Landed enemies finish their
	 * animation, may drop a pickup, and free their slot.
	 */
	private void updateEnemies()
	{
		for (int j = 0; j < enemyGrid.length; j++)
		{
			Enemy laneEnemy;
			if ((laneEnemy = enemyGrid[j][laneRow[j]]).sprite.x != -1)
			{
				switch (laneEnemy.sprite.sequence)
				{
				case 0:
				case 1:
				case 2:
				case 3:
				{
					laneEnemy.sprite.advanceLooping();
					laneEnemy.vy++;
					laneEnemy.sprite.x += laneEnemy.vx;
					laneEnemy.sprite.y += laneEnemy.vy;
					laneEnemy.clampTo(320);
					if (laneEnemy.sprite.y > ScreenScale.groundY)
					{
						switch (laneRow[j])
						{
						// Kind 2 bounces with vx ±2 toward the player and vy -(6 + 2 *
						// difficulty), so -10 at difficulty 2.
						case 2:
						{
							if (ownPlayer.body.x > laneEnemy.sprite.x)
							{
								laneEnemy.sprite.mirrored = false;
								laneEnemy.vx = 2;
							}
							else
							{
								laneEnemy.sprite.mirrored = true;
								laneEnemy.vx = -2;
							}
							laneEnemy.vy = (byte) (-6 - (difficulty << 1));
							laneEnemy.sprite.y = ScreenScale.groundY;
							laneEnemy.sprite.setSequence(17);
						}
							break;
						default:
						{
							laneEnemy.sprite.y = ScreenScale.groundY;
							laneEnemy.sprite.setSequence(7);
						}
						}
						// A landing enemy is not tested for a hit in the same frame.
						continue;
					}
					boolean brushed = false;
					switch (ownPlayer.body.sequence)
					{
					case 5:
					case 6:
					case 11:
					{
						// No hits are taken during the player's end sequences.
						continue;
					}
					default:
					{
						if (rivalPlayer.body.sequence != 5 && rivalPlayer.body.sequence != 4
							&& rivalPlayer.body.x == 120 && ownPlayer.cooldown == 0 && !MoveController.isAtTop()
							&& MathUtil.overlaps(
								ownPlayer.body.x + ownPlayer.body.getBodyLeft(),
								ownPlayer.body.y + ownPlayer.body.getBodyTop(),
								ownPlayer.body.getBodyWidth(),
								ownPlayer.body.getBodyHeight(),
								laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
								laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
								laneEnemy.sprite.getHitWidth(),
								laneEnemy.sprite.getHitHeight()))
						{
							laneEnemy.sprite.x = ownPlayer.body.x;
							laneEnemy.sprite.y = ownPlayer.body.y + ownPlayer.body.getBodyTop();
							laneEnemy.sprite.setSequence(7);
							brushed = true;
						}
						// takeHit gets the enemy's kind and the player's character; true means the
						// round is lost.
						if (brushed && ownPlayer.takeHit(laneRow[j], chosenIndex))
							endRound();
						continue;
					}
					}
				}
				case 7:
				{
					if (laneEnemy.sprite.advanceClamped())
					{
						// Drops are not rolled on the result scenes 14 and 15, or while the player
						// is invincible. Rolls below 5 give invincibility, 5-14 the speed boost
						// and 15-19 the life card, so 80% of falls drop nothing.
						if (sceneId != 14 && sceneId != 15 && laneEnemy.sprite.y >= ScreenScale.groundY)
						{
							int itemX = laneEnemy.sprite.x;
							int itemY = laneEnemy.sprite.y;
							int dropRoll = MathUtil.randomInt(0, 100);
							// a fallen enemy may drop a pickup
							if (gameMode == 13 && !invincible)
							{
								if (dropRoll < 5)
								{
									pickupA.x = itemX;
									pickupA.y = itemY;
									pickupA.setSequence(0);
									pickupA.show();
								}
								else
								if (dropRoll < 15)
								{
									pickupA.x = itemX;
									pickupA.y = itemY;
									pickupA.setSequence(3);
									pickupA.show();
								}
								else
								if (dropRoll < 20)
								{
									pickupA.x = itemX;
									pickupA.y = itemY;
									pickupA.setSequence(5);
									pickupA.show();
								}
							}
						}
						// Clearing all three cells frees the slot for isLaneFree.
						clearLane(j);
					}
				}
					break;
				case 16:
				{
					if (laneEnemy.sprite.advanceClamped()) clearLane(j);
				}
					break;
				case 17:
				{
					if (laneEnemy.sprite.advanceClamped()) laneEnemy.sprite.setSequence(18);
				}
					break;
				case 18:
				{
					laneEnemy.sprite.advanceLooping();
					laneEnemy.vy++;
					laneEnemy.sprite.x += laneEnemy.vx;
					laneEnemy.sprite.y += laneEnemy.vy;
					if (laneEnemy.sprite.y > ScreenScale.groundY)
					{
						laneEnemy.sprite.y = ScreenScale.groundY;
						laneEnemy.sprite.setSequence(7);
					}
					if (rivalPlayer.body.sequence != 5 && rivalPlayer.body.sequence != 4
						&& rivalPlayer.body.x == 120 && ownPlayer.cooldown == 0 && !MoveController.isAtTop()
						&& MathUtil.overlaps(
							ownPlayer.body.x + ownPlayer.body.getBodyLeft(),
							ownPlayer.body.y + ownPlayer.body.getBodyTop(),
							ownPlayer.body.getBodyWidth(),
							ownPlayer.body.getBodyHeight(),
							laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
							laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
							laneEnemy.sprite.getHitWidth(),
							laneEnemy.sprite.getHitHeight()))
					{
						// A bouncing enemy that hits is moved 20 px to the side it came from and
						// finishes there.
						if (laneEnemy.sprite.x < ownPlayer.body.x)
							laneEnemy.sprite.x = ownPlayer.body.x - 20;
						else
							laneEnemy.sprite.x = ownPlayer.body.x + 20;
						laneEnemy.sprite.y = ownPlayer.body.y + ownPlayer.body.getBodyTop() / 2;
						laneEnemy.sprite.setSequence(7);
						if (ownPlayer.takeHit(laneRow[j], chosenIndex)) endRound();
					}
				}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Registers a hit on the rival with the enemy's kind. When takeHit reports the rival beaten,
	 * every stack resets, carried enemies are dropped, the bonus is added, and the rival either
	 * plays its defeat (story type) or walks off (type 2).
	 */
	private void attemptAttack(int lane)
	{
		if (rivalPlayer.takeHit(lane, currentMonster))
		{
			ownPlayer.cooldown = 0;
			for (int j = playerLanes.length - 1; j >= 0; j--)
			{
				MoveController.resetLane(j);
			}
			for (int j = 0; j < enemyGrid.length; j++)
			{
				Enemy laneEnemy;
				if ((laneEnemy = enemyGrid[j][laneRow[j]]).sprite.sequence == 10)
				{
					// x -1 empties the cell, dropping anything the player was carrying.
					laneEnemy.sprite.x = -1;
				}
			}
			switch (gameType)
			{
			case 0:
				addScore();
				ownPlayer.body.setSequence(6);
				rivalPlayer.body.setSequence(2);
				return;
			case 2:
				addScore();
				retreatEnemies();
				ownPlayer.body.setSequence(6);
				rivalPlayer.body.setSequence(5);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empties every cell of a slot, which in scene 12 includes the three item cells.
	 */
	private static void clearEnemyRow(int j)
	{
		for (int i = 0; i < enemyGrid[j].length; i++)
		{
			enemyGrid[j][i].reset();
		}
	}

	/**
	 * Empties only the three enemy cells, all that scene 13's grid has.
	 */
	private static void clearLane(int j)
	{
		enemyGrid[j][0].reset();
		enemyGrid[j][1].reset();
		enemyGrid[j][2].reset();
	}

	/**
	 * Moves scene 12's grid and spawns into it. Item cells (3 to 5) and walking enemies (sequence
	 * 9) scroll left 3 px per frame and are collected or picked up by an overlapping attack
	 * (player sequence 7). A picked-up enemy is carried (10), thrown (3) by updateRedBattle, then
	 * falls: touching the rival hits it, reaching rivalGroundY finishes it, kind 2 first hopping
	 * once toward the rival. Spawning stops during end animations.
	 */
	private void updateRival()
	{
		for (int j = 0; j < enemyGrid.length; j++)
		{
			Enemy laneEnemy = enemyGrid[j][laneRow[j]];
			if (laneRow[j] > 2)
			{
				if (laneEnemy.sprite.x != -1)
				{
					// Item sequences 3, 4 and 7 stay put; 5 is the collected animation, after
					// which the slot empties.
					switch (laneEnemy.sprite.sequence)
					{
					case 3:
					case 4:
					case 7:
						break;
					case 5:
						if (laneEnemy.sprite.advanceClamped()) clearEnemyRow(j);
						break;
					default:
					{
						laneEnemy.sprite.advanceLooping();
						laneEnemy.sprite.x -= 3;
						if (laneEnemy.sprite.x < 0) clearEnemyRow(j);
						if (ownPlayer.body.sequence == 7
							&& MathUtil.overlaps(
								ownPlayer.body.x + ownPlayer.body.getHitLeft(),
								ownPlayer.body.y + ownPlayer.body.getHitTop(),
								ownPlayer.body.getHitWidth(),
								ownPlayer.body.getHitHeight(),
								laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
								laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
								laneEnemy.sprite.getHitWidth(),
								laneEnemy.sprite.getHitHeight()))
						{
							switch (laneEnemy.sprite.sequence)
							{
							// Sequence 0 stops the clock and shows two markers near the time
							// display; 1 slows the rival; 2 halves the spawn interval. Each lasts
							// 5000 ms from now.
							case 0:
							{
								clockStopped = true;
								clockStoppedStart = System.currentTimeMillis();
								laneEnemy.sprite.setSequence(5);
								effectSprites[3].x = 135;
								effectSprites[3].y = 43;
								effectSprites[3].setSequence(6);
								effectSprites[4].x = 184;
								effectSprites[4].y = 1;
								effectSprites[4].setSequence(6);
							}
								break;
							case 1:
							{
								rivalSlowed = true;
								rivalSlowedStart = System.currentTimeMillis();
								laneEnemy.sprite.setSequence(5);
							}
								break;
							case 2:
							{
								boostOn = true;
								boostStart = System.currentTimeMillis();
								laneEnemy.sprite.setSequence(5);
								effectSprites[1].x = 230;
								effectSprites[1].y = ScreenScale.groundY;
								effectSprites[1].setSequence(4);
							}
								break;
							default:
								break;
							}
						}
					}
						break;
					}
				}
			}
			else
			{
				if (laneEnemy.sprite.x != -1)
				{
					switch (laneEnemy.sprite.sequence)
					{
					case 0:
					case 1:
					case 2:
					case 3:
					{
						laneEnemy.step();
						laneEnemy.sprite.x += laneEnemy.vx;
						laneEnemy.sprite.y += laneEnemy.vy;
						laneEnemy.vy++;
						// Records which side of the rival the enemy is flying on, for the rival's
						// turning roll.
						if (laneEnemy.sprite.x < rivalPlayer.body.x) lastDirection = 1;
						else lastDirection = 2;

						// While more than 20 scaled px above the rival's y the enemy gets extra
						// gravity on top of the usual +1: +1 for kind 0, +3 for kind 1, +2 for
						// kind 2.
						if (laneEnemy.sprite.y < rivalPlayer.body.y - ScreenScale.scaleY(20))
							switch (laneRow[j])
							{
							case 0:
								laneEnemy.vy++;
								break;
							case 1:
								laneEnemy.vy += 3;
								break;
							case 2:
								laneEnemy.vy += 2;
								break;
							}
						// The red battle's ground line is ScreenScale.rivalGroundY, where the rival
						// stands (setupRound places it there). The blue battle uses groundY for
						// the player's ground.
						if (laneEnemy.vy > 0 && laneEnemy.sprite.y >= ScreenScale.rivalGroundY)
						{
							laneEnemy.sprite.y = ScreenScale.rivalGroundY;

							if (laneRow[j] == 2) laneEnemy.sprite.setSequence(19);
							else
							if (laneRow[j] < 2) laneEnemy.sprite.setSequence(11);
						}
						else
						if (laneEnemy.vy > 0
							&& MathUtil.overlaps(
								rivalPlayer.body.x + rivalPlayer.body.getHitLeft(),
								rivalPlayer.body.y + rivalPlayer.body.getHitTop(),
								rivalPlayer.body.getHitWidth(), rivalPlayer.body.getHitHeight(),
								laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
								laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
								laneEnemy.sprite.getHitWidth(), laneEnemy.sprite.getHitHeight()))
						{
							// A falling enemy that touches the rival hits it. Points are
							// (difficulty + 1) * (1 + scoreFor(kind)): kind 0 at difficulty 1
							// gives 2 * 3 = 6.
							attemptAttack(laneRow[j]);
							totalScore += (difficulty + 1) * (1 + scoreFor(laneRow[j]));

							laneEnemy.sprite.y = rivalPlayer.body.y
								+ rivalPlayer.body.getHitTop();
							laneEnemy.sprite.setSequence(11);
						}
					}
						break;
					case 7:
					case 16:
					{
						if (laneEnemy.sprite.advanceClamped()) clearEnemyRow(j);
					}
						break;
					case 9:
					{
						laneEnemy.sprite.advanceLooping();
						laneEnemy.sprite.x -= 3;
						if (laneEnemy.sprite.x < 0)
						{
							clearEnemyRow(j);
							break;
						}
						// An attack touching a walking enemy picks it up: the enemy goes to 10 and
						// the player to 9.
						if (ownPlayer.body.sequence == 7
							&& MathUtil.overlaps(
								ownPlayer.body.x + ownPlayer.body.getHitLeft(),
								ownPlayer.body.y + ownPlayer.body.getHitTop(),
								ownPlayer.body.getHitWidth(),
								ownPlayer.body.getHitHeight(),
								laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
								laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
								laneEnemy.sprite.getHitWidth(),
								laneEnemy.sprite.getHitHeight()))
						{
							laneEnemy.sprite.setSequence(10);
							ownPlayer.body.setSequence(9);
						}
					}
						break;
					case 10:
					{
						// carried by the player
						enemyGrid[j][laneRow[j]].sprite.advanceLooping();
						// A carried enemy rides 15 px right of the player's body anchor.
						enemyGrid[j][laneRow[j]].sprite.x = ownPlayer.body.x + ownPlayer.body.getBodyLeft() + 15;
						enemyGrid[j][laneRow[j]].sprite.y = ownPlayer.body.y + ownPlayer.body.getBodyTop();
					}
						break;
					case 11:
					{
						if (laneEnemy.sprite.advanceClamped()) clearEnemyRow(j);
					}
						break;
					case 15:
					{
						if (laneEnemy.sprite.advanceLooping()) clearEnemyRow(j);
					}
						break;
					case 19:
					{
						if (laneEnemy.sprite.advanceClamped())
						{
							// After its landing animation, kind 2 hops toward the rival with vx ±2
							// and vy -6.
							if (laneEnemy.sprite.x > rivalPlayer.body.x) laneEnemy.vx = -2;
							else
								laneEnemy.vx = 2;
							laneEnemy.vy = -6;
							laneEnemy.sprite.setSequence(20);
						}
					}
						break;
					case 20:
					{
						laneEnemy.sprite.advanceLooping();
						laneEnemy.vy++;
						laneEnemy.sprite.x += laneEnemy.vx;
						laneEnemy.sprite.y += laneEnemy.vy;
						if (laneEnemy.sprite.y > ScreenScale.rivalGroundY)
						{
							laneEnemy.sprite.y = ScreenScale.rivalGroundY;
							laneEnemy.sprite.setSequence(11);
						}
						else
						if (MathUtil.overlaps(
							rivalPlayer.body.x + rivalPlayer.body.getHitLeft(),
							rivalPlayer.body.y + rivalPlayer.body.getHitTop(),
							rivalPlayer.body.getHitWidth(), rivalPlayer.body.getHitHeight(),
							laneEnemy.sprite.x + laneEnemy.sprite.getHitLeft(),
							laneEnemy.sprite.y + laneEnemy.sprite.getHitTop(),
							laneEnemy.sprite.getHitWidth(), laneEnemy.sprite.getHitHeight()))
						{
							if (laneEnemy.sprite.x < rivalPlayer.body.x)
								laneEnemy.sprite.x = rivalPlayer.body.x - 20;
							else
								laneEnemy.sprite.x = rivalPlayer.body.x + 20;
							laneEnemy.sprite.y = rivalPlayer.body.y
								+ rivalPlayer.body.getHitTop() / 2;
							laneEnemy.sprite.setSequence(7);
							attemptAttack(laneRow[j]);
							totalScore += (difficulty + 1) * (1 + scoreFor(laneRow[j]));
						}
					}
						break;
					default:
						break;
					}
				}
			}
		}

		// No spawning while the player's end sequences play or while the rival is in 2 or 3.
		switch (ownPlayer.body.sequence)
		{
		case 5:
		case 6:
		case 11:
			return;
		}

		switch (rivalPlayer.body.sequence)
		{
		case 2:
		case 3:
			return;
		}

		switch (sceneId)
		{
		case 12:
		{
			int reload = 30;
			if (boostOn)
			{
				reload = 15;
			}
			// One spawn attempt every 30 frames, about 2.4 s at 80 ms per frame, or every 15 while
			// boosted.
			if (frameCounter % reload == 0)
			{
				if (sceneId == 12)
				{
					// spawn a new enemy or item in the first free slot
					for (int j = 0; j < enemyGrid.length; j++)
					{
						if (enemyGrid[j][0].sprite.x == -1 && enemyGrid[j][1].sprite.x == -1
							&& enemyGrid[j][2].sprite.x == -1 && enemyGrid[j][3].sprite.x == -1
							&& enemyGrid[j][4].sprite.x == -1 && enemyGrid[j][5].sprite.x == -1)
						{
							// A roll below 20 makes the spawn one of the item cells 3 to 5,
							// otherwise a walking enemy of kinds 0 to 2. Each enters at x 240 on
							// groundY, and only the first fully empty slot is filled.
							if (MathUtil.randomInt(0, 100) < 20)
							{
								laneRow[j] = (byte) MathUtil.randomInt(3, 5);
							}
							else
							{
								laneRow[j] = (byte) MathUtil.randomInt(0, 2);
							}
							if (laneRow[j] > 2)
							{
								switch (laneRow[j])
								{
								// Cell 3 shows sequence 1 (slow), cell 4 sequence 0 (clock stop),
								// cell 5 sequence 2 (boost), matching the effects in the
								// collection switch above.
								case 3:
									enemyGrid[j][laneRow[j]].sprite.x = 240;
									enemyGrid[j][laneRow[j]].sprite.y = ScreenScale.groundY;
									enemyGrid[j][laneRow[j]].sprite.setSequence(1);
									return;
								case 4:
									enemyGrid[j][laneRow[j]].sprite.x = 240;
									enemyGrid[j][laneRow[j]].sprite.y = ScreenScale.groundY;
									enemyGrid[j][laneRow[j]].sprite.setSequence(0);
									return;
								case 5:
									enemyGrid[j][laneRow[j]].sprite.x = 240;
									enemyGrid[j][laneRow[j]].sprite.y = ScreenScale.groundY;
									enemyGrid[j][laneRow[j]].sprite.setSequence(2);
									return;
								default:
									return;
								}
							}

							enemyGrid[j][laneRow[j]].sprite.x = 240;
							enemyGrid[j][laneRow[j]].sprite.y = ScreenScale.groundY;
							enemyGrid[j][laneRow[j]].sprite.setSequence(9);
							return;
						}
					}
				}
			}
		}
			break;
		}
	}

	/**
	 * Extra points per kind for a hit: 2 for kind 0, 0 for kind 1, 1 for kind 2, and 0 for any
	 * other value.
	 */
	private static int scoreFor(byte lane)
	{
		int change = 0;
		switch (lane)
		{
		case 0:
			change = 2;
			break;
		case 1:
			change = 0;
			break;
		case 2:
			change = 1;
			break;
		}
		return change;
	}

	/**
	 * A slot is free when every cell in it is empty (x -1): six cells in scene 12, three
	 * otherwise.
	 */
	private static boolean isLaneFree(int row)
	{
		if (sceneId == 12) return enemyGrid[row][0].sprite.x == -1 && enemyGrid[row][1].sprite.x == -1
			&& enemyGrid[row][2].sprite.x == -1 && enemyGrid[row][3].sprite.x == -1
			&& enemyGrid[row][4].sprite.x == -1 && enemyGrid[row][5].sprite.x == -1;
		return enemyGrid[row][0].sprite.x == -1 && enemyGrid[row][1].sprite.x == -1
			&& enemyGrid[row][2].sprite.x == -1;
	}

	/**
	 * Throws the player's stack outward in scene 13. Lanes are taken in order and the loop stops
	 * at the first hidden entry. Each entry moves into the highest free grid slot as the same kind
	 * with sequence 3, vy 1 and vx 3 + 3 * lane (lane 0 gets 3, lane 2 gets 9), negated when the
	 * player is mirrored; its lane is then reset.
	 */
	private void spawnFromPlayer()
	{
		for (int j = 0; j < playerLanes.length; j++)
		{
			if (playerLanes[j][laneIndex[j]].sprite.x == -999) return;
			int lane = j;
			Enemy playerEnemy = playerLanes[lane][laneIndex[lane]];
			for (int i = enemyGrid.length - 1; i >= 0; i--)
			{
				if (isLaneFree(i))
				{
					laneRow[i] = laneIndex[lane];
					enemyGrid[i][laneRow[i]].sprite.setSequence(3);
					enemyGrid[i][laneRow[i]].sprite.x = playerEnemy.sprite.x;
					enemyGrid[i][laneRow[i]].sprite.y = playerEnemy.sprite.y;
					enemyGrid[i][laneRow[i]].vx = (byte) ((3 + (lane * 3)) * (ownPlayer.body.mirrored ? -1 : 1));

					enemyGrid[i][laneRow[i]].vy = 1;
					MoveController.resetLane(lane);
					break;
				}
			}
		}
	}

	/**
	 * Copies the progress fields into SaveData and writes the record; saveData must already exist.
	 */
	private void saveState()
	{
		SaveData.chosenIndex = chosenIndex;
		SaveData.monster = currentMonster;
		SaveData.score = totalScore;
		SaveData.mode = gameMode;
		SaveData.mapIndex = mapIndex;
		SaveData.difficulty = difficulty;
		SaveData.round = round;
		saveData.saveGame();
	}

	/**
	 * Sends scene 12's enemies off after a round: in-flight ones (0, 1, 19, 20) play 15, finishing
	 * ones (7, 11, 15) are left alone, the rest play 16; updateRival empties each slot when its
	 * animation ends. Item cells are untouched and scene 13 returns at once.
	 */
	private void retreatEnemies()
	{
		if (sceneId == 13) return;
		for (int j = 0; j < enemyGrid.length; j++)
		{
			Enemy laneEnemy = enemyGrid[j][laneRow[j]];
			if (laneRow[j] <= 2)
			{
				if (laneEnemy.sprite.x != -1)
				{
					switch (laneEnemy.sprite.sequence)
					{
					case 0:
					case 1:
					case 19:
					case 20:
					{
						laneEnemy.sprite.setSequence(15);
					}
						break;
					case 7:
					case 11:
					case 15:
						break;
					default:
						laneEnemy.sprite.setSequence(16);
						break;
					}
				}
			}
		}
	}

	/**
	 * Ends a round as a loss: scene 12 retreats enemies and resets stacks, scene 13 throws the
	 * remaining stack. Player sequence 11 plays once and leads to returnToStage, while the rival
	 * loops in 3.
	 */
	private void endRound()
	{
		switch (gameMode)
		{
		case 12:
			retreatEnemies();

			for (int j = playerLanes.length - 1; j >= 0; j--)
				MoveController.resetLane(j);
			break;
		case 13:
			spawnFromPlayer();
			break;
		}
		ownPlayer.cooldown = 0;
		ownPlayer.body.setSequence(11);
		rivalPlayer.body.setSequence(3);
	}

	/**
	 * Shows the losing result, 14 in the story type or 23 in type 2. sceneId is set directly
	 * rather than through setScene, which would release the battle these screens still draw.
	 */
	private void returnToStage()
	{
		clearPickups();
		menuIndex = 0;
		switch (gameType)
		{
		case 0:
			sceneId = 14;
			break;
		case 2:
			sceneId = 23;
			break;
		}
		music.play(TRACK_LOSE, 1);
	}

	/**
	 * Shows the win screen 15, also without setScene, so the finished battle stays drawable
	 * underneath.
	 */
	private void enterGameOver()
	{
		clearPickups();
		retreatEnemies();
		menuIndex = 0;
		ownPlayer.cooldown = 0;
		sceneId = 15;

		music.play(TRACK_WIN, 1);
	}

	/**
	 * Frame loop: while the canvas is shown and Painter.paintMode is 2, handle input for the scene
	 * (skipped while midlet.isTop_run is set), age the keys, step the title or battle, then
	 * repaint and wait for it. Any exception switches to error scene 99 with the scene and the
	 * exception recorded. When MainMIDlet.running clears, shutdown runs.
	 */
	public final void run()
	{
		Balance.errorCode = 1;
		while (MainMIDlet.running)
		{
			try
			{
				final long frameStart = System.currentTimeMillis();

				// Wraps well before the int could overflow.
				frameCounter = (frameCounter + 1) % 1999999;
				if (isShown())
				{
					switch (Painter.paintMode)
					{
					case 2:
					{
						if (!midlet.isTop_run)
						{
							switch (sceneId)
							{
							case 0:
							{
								// Scene 0 takes the sound choice only once TitleMenu reaches state
								// 24.
								if (titleMenu != null)
									if (titleMenu.state == 24) handleStartInput();
							}
								break;
							case 1:
							{
								handleStartInput();
							}
								break;
							case 2:
							{
								handleMenuInput();
							}
								break;
							case 3:
							case 4:
							{
								// Up and down turn pages; back returns to returnScene and drops
								// the text.
								if (pressed(0))
									textPages.turnPage(1);
								else
								if (pressed(1)) textPages.turnPage(2);
								else
								if (pressed(5))
								{
									GameStrings.helpVisible = false;
									ImageLoader.logoImage = null;
									textPages = null;
									setScene(returnScene);
								}
							}
								break;
							case 5:
							{
								int count = GameStrings.continueMenuItems.length;
								// Up and down wrap around: with 2 items, up from index 0 gives (0
								// + 1) % 2 = 1.
								if (pressed(0)) menuIndex = (byte) ((menuIndex + (count - 1)) % count);
								else
								if (pressed(1)) menuIndex = (byte) ((menuIndex + 1) % count);
								if (pressed(6) || pressed(4))
								{
									switch (menuIndex)
									{
									case 0:
										setScene((byte) 6);
										break;
									case 1:
									{
										// Continue restores the saved progress; a saved mode of 0
										// means none was stored, so scene 13 is used.
										chosenIndex = SaveData.chosenIndex;
										currentMonster = SaveData.monster;
										totalScore = SaveData.score;
										gameMode = SaveData.mode;

										if (gameMode == 0) gameMode = 13;
										mapIndex = SaveData.mapIndex;
										difficulty = SaveData.difficulty;
										round = SaveData.round;
										gameType = 0;
										setScene(gameMode);
									}
										break;
									}
								}
								else
								if (pressed(5))
									setScene((byte) 2);
							}
								break;
							case 6:
							{
								if (pressed(6) || pressed(4))
								{
									if (saveData == null)
										this.saveData = new SaveData(this);
									// A new game deletes the save and goes on to difficulty
									// selection.
									saveData.deleteGameRecord();
									SaveData.resetState();
									setScene((byte) 8);
								}
								else
								if (pressed(5))
									setScene((byte) 2);
							}
								break;
							case 8:
							{
								final int count = GameStrings.difficultyItems.length;
								if (pressed(0) || pressed(2)) difficulty = (byte) ((difficulty + (count - 1)) % count);
								else
								if (pressed(1) || pressed(3)) difficulty = (byte) ((difficulty + 1) % count);
								else
								if (keyDown(5))
									setScene((byte) 2);
								else
								if (keyDown(4) || keyDown(6))
									setScene((byte) 31);
							}
								break;
							case 9:
							{
								// Left and right cycle the maps over the number of stage images,
								// wrapping at both ends.
								if (pressed(2))
									mapIndex = (byte) ((mapIndex + (ImageLoader.stageImages.length - 1)) % (ImageLoader.stageImages.length));
								else
								if (pressed(3)) mapIndex = (byte) ((mapIndex + 1) % (ImageLoader.stageImages.length));
								if (keyDown(5))
									setScene((byte) 2);
								else
								if (pressed(6) || pressed(4))
									setScene((byte) 10);
							}
								break;
							case 10:
							{
								if (pressed(0) || pressed(1))
								{
									switch (gameMode)
									{
									case 12:
										gameMode = 13;
										break;
									case 13:
										gameMode = 12;
										break;
									}
								}
								else
								if (pressed(5))
									setScene((byte) 9);
								else
								if (pressed(4) || pressed(6))
								{
									System.out.println("left======================left");
									System.out.println("game_att_def ==  " + (gameMode));
									setScene(gameMode);
								}
							}
								break;
							case 11:
							{
								// Input waits until the intro animation in paint reaches state 2.
								if (introState == 2)
								{
									if (pressed(6) || pressed(4))
									{
										setScene((byte) 13);
										// Saved after setScene so the record holds the opponent
										// and map that setScene settled on.
										saveState();
									}
									else
									if (pressed(5))
										setScene((byte) 19);
								}
							}
								break;
							case 12:
							{
								// Debug keys: index 8 forces the losing sequence 5, index 9 a win.
								if (Balance.debugMode)
								{
									if (pressed(8))
									{
										ownPlayer.body.setSequence(5);
									}
									else
									if (pressed(9))
									{
										switch (gameType)
										{
										case 0:
											ownPlayer.body.setSequence(6);
											rivalPlayer.body.setSequence(2);
											break;
										case 2:
											attemptAttack(0);
											attemptAttack(0);
											attemptAttack(0);
											break;
										}
									}
								}

								// While the help overlay is up only the help keys work.
								if ((intro1Pending && gameType == 0) || (intro3Pending && gameType == 2))
								{
									handleHelpInput();
								}
								else
								{
									switch (ownPlayer.body.sequence)
									{
									case 5:
									case 6:
									case 11:
										break;
									default:
									{
										// Left and right are read as held keys, so the player
										// walks while they are down. Attack (7) and throw (10)
										// cannot be interrupted; while carrying (9) the player
										// moves without changing animation.
										if (keyDown(2))
										{
											switch (ownPlayer.body.sequence)
											{
											case 7:
											case 10:
												break;
											case 9:
												ownPlayer.body.mirrored = false;
												ownPlayer.shift((byte) 2);
												break;
											default:
												ownPlayer.body.setSequence(2);
												ownPlayer.body.mirrored = true;
												ownPlayer.shift((byte) 2);
												break;
											}
										}
										else
										if (keyDown(3))
										{
											switch (ownPlayer.body.sequence)
											{
											case 7:
											case 10:
												break;
											case 9:
												ownPlayer.body.mirrored = false;
												ownPlayer.shift((byte) 3);
												break;
											default:
												ownPlayer.body.setSequence(2);
												ownPlayer.body.mirrored = false;
												ownPlayer.shift((byte) 3);
												break;
											}
										}
										else
										if (pressed(4))
										{
											ownPlayer.body.mirrored = false;
											switch (ownPlayer.body.sequence)
											{
											// From idle the player turns toward the grid cell with
											// the smallest x distance, then attacks; while
											// carrying, fire throws.
											case 0:
											{
												// face the nearest enemy before attacking
												int nearest = 999, dist = 0;
												for (int i = 0; enemyGrid.length > i; i++)
												{
													if ((dist = Math.abs(
														enemyGrid[i][laneRow[i]].sprite.x
															- ownPlayer.body.x)) < nearest)
													{
														nearest = dist;
														if (ownPlayer.body.x > enemyGrid[i][laneRow[i]].sprite.x)
															ownPlayer.body.mirrored = true;
														else ownPlayer.body.mirrored = false;
													}
												}
												ownPlayer.body.setSequence(7);

												break;
											}
											case 9:
												ownPlayer.body.setSequence(10);
												break;
											default:
												break;
											}
										}
										else
										if (keyDown(6))
										{
											ownPlayer.cooldown = 0;
											savedScene = sceneId;
											setScene((byte) 18);
										}
										else
										{
											// With no key the player returns to idle and its
											// facing flips, unless it is in an animation that
											// finishes on its own.
											if (ownPlayer.body.sequence != 0)
											switch (ownPlayer.body.sequence)
											{
											case 5:
											case 6:
											case 7:
											case 9:
											case 10:
												break;
											default:
												ownPlayer.body.mirrored = !ownPlayer.body.mirrored;
												ownPlayer.body.setSequence(0);
												break;
											}
										}
									}
									}
								}
							}
								break;
							case 13:
							{
								if (Balance.debugMode)
								{
									if (pressed(8))
									{
										ownPlayer.body.setSequence(5);
									}
									else
									if (pressed(9))
									switch (gameType)
									{
									case 0:
										ownPlayer.body.setSequence(6);
										rivalPlayer.body.setSequence(2);
										break;
									case 2:
										rivalPlayer.body.setSequence(5);
										break;
									}
								}

								if ((intro2Pending && gameType == 0)
									|| (intro4Pending && gameType == 2))
								{
									handleHelpInput();
								}
								else
								if (keyDown(6))
								{
									ownPlayer.cooldown = 0;
									savedScene = sceneId;
									setScene((byte) 18);
								}
								else
								{
									switch (ownPlayer.body.sequence)
									{
									case 5:
									case 6:
									case 11:
										break;
									default:
									{
										if (keyDown(2))
										{
											// Below Balance.table[0][0] active stack slots the
											// player walks; at or above it
											// MoveController.handleInput takes the direction.
											if (MoveController.countActive() < Balance.table[0][0])
											{
												ownPlayer.body.mirrored = true;
												ownPlayer.body.setSequence(2);
												ownPlayer.shift((byte) 2);
											}
											else
												ownPlayer.handleInput((byte) 2);
											if (ownPlayer.body.sequence != 5
												&& ownPlayer.body.sequence != 11)
												ownPlayer.moveDir = 2;
										}
										else
										if (keyDown(3))
										{
											if (MoveController.countActive() < Balance.table[0][0])
											{
												ownPlayer.body.mirrored = false;
												ownPlayer.body.setSequence(2);
												ownPlayer.shift((byte) 3);
											}
											else
											{
												ownPlayer.handleInput((byte) 3);
											}
											if (ownPlayer.body.sequence != 5
												&& ownPlayer.body.sequence != 11)
												ownPlayer.moveDir = 3;
										}
										else
											ownPlayer.tick();
									}
									}
								}
							}
								break;
							case 14:
							{
								switch (gameType)
								{
								case 0:
									if (pressed(6) || pressed(4))
									{
										// Retry restores the score from the start of the battle
										// and rebuilds the battle.
										totalScore = savedScore;
										switch (gameMode)
										{
										case 12:
											setScene((byte) 12);
											break;
										case 13:
											setScene((byte) 13);
											break;
										}
									}
									else
									if (pressed(5))
										setScene((byte) 19);
								}
							}
								break;
							case 15:
							{
								if (pressed(6) || pressed(4))
								{
									// After the last opponent in scene 12 the first locked
									// character is unlocked and saved, the story restarts at
									// opponent 1 in scene 13, and the unlock screen follows.
									// Otherwise scene 12 moves to the next opponent's story text,
									// and scene 13 leads into scene 12 against the same opponent.
									if (gameMode == 12 && allMonstersDone())
									{
										for (int i = 0; i < SaveData.playerData.length; i++)
											if (SaveData.playerData[i] == 0)
											{
												SaveData.playerData[i] = 1;
												break;
											}
										saveData.saveUnlocks();
										currentMonster = 1;
										gameMode = 13;
										saveState();
										setScene((byte) 16);
									}
									else
									switch (gameMode)
									{
									case 12:
										nextMonster();
										setScene((byte) 31);
										break;
									case 13:
										setScene((byte) 12);
										saveState();
										break;
									}
								}
								else
								if (pressed(5) && !allMonstersDone())
									setScene((byte) 19);
							}
								break;
							case 16:
							{
								if (pressed(6) || pressed(4))
								{
									// Finishing the story clears the saved game and the round
									// count.
									round = 0;
									saveData.deleteGameRecord();
									setScene((byte) 2);
								}
							}
								break;
							case 17:
							{
								if (pressed(6) || pressed(4)) setScene((byte) 2);
							}
								break;
							case 18:
							{
								// Pause menu: back or item 0 resumes directly, restoring
								// frameCounter and sceneId; item 1 restarts the battle with its
								// starting score; 2 toggles sound; 3 opens help that returns here;
								// 4 and 5 ask about leaving.
								final byte count = (byte) GameStrings.pauseMenuItems.length;
								if (pressed(0) || pressed(2))
									menuIndex = (byte) ((menuIndex + (count - 1)) % count);
								else
								if (pressed(1) || pressed(3)) menuIndex = (byte) ((menuIndex + 1) % count);
								else
								if (pressed(5))
								{
									GameStrings.helpVisible = false;
									ImageLoader.cachedImage = null;
									System.gc();
									// Putting the frame count back keeps the battle clock's next
									// tick where it was when paused.
									frameCounter = startFrame;

									sceneId = gameMode;
									playSceneMusic();
								}
								else
								if (pressed(4) || pressed(6))
								{
									switch (menuIndex)
									{
									case 0:
										ImageLoader.cachedImage = null;
										System.gc();
										frameCounter = startFrame;
										sceneId = gameMode;
										playSceneMusic();
										break;
									case 1:
										totalScore = savedScore;
										setScene(gameMode);
										break;
									case 2:
									{
										SoundManager.enabled = !SoundManager.enabled;
										if (SoundManager.enabled)
										{
											music.play(TRACK_SOUND_ON, 1);
										}
									}
										break;
									case 3:
									{
										returnScene = 18;
										GameStrings.helpVisible = true;
										textPages = new PagedText(GameStrings.helpText, 35, 90, 170, PagedText.fontHeight + 2, 140
											/ (PagedText.fontHeight + 2), PagedText.smallFont, (byte) 0);
										textPages.setAlignment((byte) 0, 0, 0xffffff, 0);
										setScene((byte) 3);
									}
										break;
									case 4:
										setScene((byte) 19);
										break;
									case 5:
										setScene((byte) 20);
										break;
									}
								}
							}
								break;
							case 19:
							{
								if (pressed(6) || pressed(4))
									setScene((byte) 2);
								else
								if (pressed(5))
								{
									// Back returns to the previous scene directly, keeping all of
									// its state.
									stopMusic();
									sceneId = returnScene;
									playSceneMusic();
								}
							}
								break;
							case 20:
							{
								if (pressed(6) || pressed(4))
								{
									exiting = true;
									sceneId = -1;
									shutdown();
								}
								else
								if (pressed(5))
								{
									stopMusic();
									sceneId = returnScene;
									// Only the main menu restarts its music on cancel.
									switch (sceneId)
									{
									case 2:
										playSceneMusic();
										break;
									}
								}
							}
								break;
							case 21:
							{
								if (pressed(6) || pressed(4)) midlet.changeCanvas_TOP(true, 1);
								else
								if (pressed(5))
								{
									stopMusic();
									sceneId = returnScene;
								}
							}
								break;
							case 23:
							{
								// The left soft key retries; back moves on to name entry.
								if (pressed(6))
								{
									totalScore = savedScore;
									setScene(gameMode);
								}
								else
								if (pressed(5)) setScene((byte) 25);
							}
								break;
							case 25:
							{
								// Left and right move between the three letters; up and down cycle
								// 0..26 with wrap: down from 26 gives 0, up from 0 gives 26.
								if (pressed(2))
									menuIndex = (byte) ((menuIndex + (nameLetters.length - 1)) % nameLetters.length);
								else
								if (pressed(3))
									menuIndex = (byte) ((menuIndex + 1) % nameLetters.length);
								else
								if (pressed(0))
								{
									--nameLetters[menuIndex];
									if (nameLetters[menuIndex] < 0)
										nameLetters[menuIndex] = 26;
								}
								else
								if (pressed(1))
								{
									nameLetters[menuIndex] = (nameLetters[menuIndex] + 1) % 27;
								}
								else
								if ((pressed(6) || pressed(4))
									&& !(nameLetters[0] == 0 && nameLetters[1] == 0 && nameLetters[2] == 0))
								{
									// The scoreboard is entered directly with returnScene 26, so
									// it shows the OK label and showNotify keeps its music off.
									saveData.addHighScore(nameLetters, totalScore);
									menuIndex = 0;
									returnScene = 26;
									sceneId = 26;
								}
								else
								if (pressed(5))
									setScene((byte) 19);
							}
								break;
							case 26:
							{
								handleHighScoreInput();
							}
								break;
							case 30:
							{
								// Fire on the splash screen loads the saved data and opens the
								// main menu.
								if (pressed(4))
								{
									ImageLoader.logoImage = null;
									if (anyKeyImage != null) anyKeyImage = null;

									if (saveData == null) this.saveData = new SaveData(this);

									saveData.loadGame();

									setScene((byte) 2);
								}
							}
								break;
							case 31:
							{
								if (pressed(6) || pressed(4))
								{
									setScene((byte) 11);
								}
								else
								if (pressed(5))
								{
									setScene((byte) 19);
								}
								else
								if (pressed(0)) textPages.turnPage(1);
								else
								if (pressed(1)) textPages.turnPage(2);
							}
								break;
							case 32:
							{
								// Fire resumes the scene saved by hideNotify, directly, so its
								// state survives.
								if (pressed(4))
								{
									sceneId = savedScene;
									playSceneMusic();
								}
							}
								break;
							case 33:
							{
								handleExitInput();
							}
								break;
							case 34:
							{
								exitIfUrlOpened();
							}
								break;
							case 99:
							{
								if (pressed(9))
								{
									midlet.exit();
								}
							}
								break;
							default:
							}
						}

						// Keys age after input handling, so a press in state 1 is seen by exactly
						// one frame's handlers.
						advanceKeys();
						switch (sceneId)
						{
						case 2:
							animateTitle();
							break;
						case 12:
							updateRedBattle();
							break;
						case 13:
							updateBlueBattle();
							break;
						}
					}
						break;
					}
					// serviceRepaints blocks until paint has finished, so drawing and updates
					// never run at the same time.
					repaint();
					serviceRepaints();
				}
				// Frames are padded to frameDelay; time lost in a slow frame is not made up.
				final long frameElapsed = System.currentTimeMillis() - frameStart;
				if (frameElapsed < frameDelay)
					Thread.sleep(frameDelay - frameElapsed);
			}
			catch (final Exception ex)
			{
				Balance.gameState = sceneId + "";
				Balance.errorDetail = ex + "";
				sceneId = 99;
				ex.printStackTrace();
			}
		}
		shutdown();
	}

	/**
	 * Translates a key code into an index 0..13 and records the press. Outside the battles,
	 * presses within 50 ms of the last accepted one are dropped. Codes 48-57, 42 and 35 are the
	 * MIDP digit, star and pound keys; the negative codes map to the same indexes as 2, 8, 4, 6
	 * and 5, plus the two soft keys.
	 */
	public final void keyPressed(int keyCode)
	{
		if (!keysEnabled)
			return;

		switch (sceneId)
		{
		case 12:
		case 13:
			break;
		default:
			if (System.currentTimeMillis() - lastKeyTime > 50)
			{
				lastKeyTime = System.currentTimeMillis();
			}
			else return;
		}

		int index = -1;
		switch (keyCode)
		{
		// Index 5 acts as back and index 6 as confirm throughout run().
		case -7:
			index = 5;
			break;
		case -6:
			index = 6;
			break;
		case -5:
		case 53:
			index = 4;
			break;
		case -4:
		case 54:
			index = 3;
			break;
		case -3:
		case 52:
			index = 2;
			break;
		case -2:
		case 56:
			index = 1;
			break;
		case -1:
		case 50:
			index = 0;
			break;
		case 35:
			index = 13;
			break;
		case 42:
			index = 12;
			break;
		case 48:
			index = 7;
			break;
		case 49:
			index = 8;
			break;
		case 51:
			index = 9;
			break;
		case 55:
			index = 10;
			break;
		case 57:
			index = 11;
			break;
		}

		// Unknown codes still store -1 as the pending key.
		Balance.pendingKey = (byte) index;
		Balance.keyChanged = true;
		if (index >= 0)
		{
			// A second press of the same soft key within 4 frames becomes state 3, which neither
			// pressed() nor keyDown() accepts.
			if (lastKey == index && (lastKey == 5 || lastKey == 6) && keyHoldFrames <= 4)
			{
				keyState[index] = 3;
				return;
			}
			keyHoldFrames = 0;
			lastKey = index;
			// The previous release has not been consumed yet, so the press is queued for the next
			// frame.
			if (keyState[index] == -1)
			{
				keyPending[index] = 1;
				return;
			}
			keyState[index] = 1;
			keyPending[index] = 0;
		}
	}

	/**
	 * Records a release for the same key indexes. A release arriving before its press was consumed
	 * is queued, so a tap shorter than one frame still counts as a press.
	 */
	public final void keyReleased(int keyCode)
	{
		if (!keysEnabled)
			return;

		int index = -1;
		switch (keyCode)
		{
		case -7:
			index = 5;
			break;
		case -6:
			index = 6;
			break;
		case -5:
		case 53:
			index = 4;
			break;
		case -4:
		case 54:
			index = 3;
			break;
		case -3:
		case 52:
			index = 2;
			break;
		case -2:
		case 56:
			index = 1;
			break;
		case -1:
		case 50:
			index = 0;
			break;
		case 35:
			index = 13;
			break;
		case 42:
			index = 12;
			break;
		case 48:
			index = 7;
			break;
		case 49:
			index = 8;
			break;
		case 51:
			index = 9;
			break;
		case 55:
			index = 10;
			break;
		case 57:
			index = 11;
			break;
		}

		if (index >= 0)
		{
			if (keyState[index] == 1)
			{
				keyPending[index] = -1;
				return;
			}
			keyState[index] = -1;
			keyPending[index] = 0;
		}
	}

	/**
	 * Ages key states once per frame: 1 becomes 2 (held) and -1 becomes 0, unless an event is
	 * queued, which then replaces the state. Indexes 5, 6, 7, 12 and 13 are not aged but cleared
	 * every frame, so they only ever read as a single press.
	 */
	private static void advanceKeys()
	{
		++keyHoldFrames;
		for (int i = 0; i <= 13; ++i)
		{
			switch (i)
			{
			case 5:
			case 6:
			case 7:
			case 12:
			case 13:
				break;
			default:
			{
				if (keyPending[i] == 0)
				{
					if (keyState[i] == 1)
					{
						keyState[i] = 2;
						continue;
					}
					else
					if (keyState[i] == -1)
					{
						keyState[i] = 0;
						continue;
					}
					continue;
				}
				keyState[i] = keyPending[i];
				keyPending[i] = 0;
			}
			}
		}
		for (int i = 5; i <= 7; i++)
			keyState[i] = 0;
		for (int i = 12; i <= 13; i++)
			keyState[i] = 0;
	}

	/**
	 * Clears all key state; setScene calls it so the key that changed scene does not act again in
	 * the new one.
	 */
	private static void resetKeys()
	{
		keyHoldFrames = 0;
		lastKey = -1;
		for (int i = 0; i < keyState.length; i++)
		{
			keyState[i] = 0;
			keyPending[i] = 0;
		}
	}

	/**
	 * Loads the small font once; setScene and handleHelpInput set smallText back to null to
	 * release it.
	 */
	static void loadSmallText()
	{
		if (smallText != null)
			return;
		smallText = new BitmapFont(new DataInputStream(GameCanvas.class.getResourceAsStream("/text_small.ssf")));
	}

	/**
	 * Sound prompt: confirm turns sound on and back turns it off; either moves TitleMenu to state
	 * 25.
	 */
	private void handleStartInput()
	{
		if (pressed(6) || pressed(4))
		{
			SoundManager.enabled = true;
			if (titleMenu != null) titleMenu.state = 25;
			return;
		}
		else
		if (pressed(5))
		{
			SoundManager.enabled = false;
			if (titleMenu != null) titleMenu.state = 25;
		}
	}

	/**
	 * Animates the main menu: the title drops with its speed growing by 2 per frame and bounces
	 * off its rest line, keeping two thirds of its speed each time; once a landing leaves speed 3
	 * or less it holds 10 frames, then bobs 1 px per frame between two lines. While it bobs, the
	 * two creatures are tossed up from the bottom edge one at a time.
	 */
	private void animateTitle()
	{
		switch (scrollPhase)
		{
		case 0:
		{
			scrollSpeed += 2;
			scrollY += scrollSpeed;
			if (scrollY >= 160 - ScreenScale.scaleY(32) && scrollSpeed <= 3)
			{
				scrollPhase = 3;
				scrollSpeed = 10;
			}
			else
			if (scrollY >= 160 - ScreenScale.scaleY(32))
			{
				// bounce with decreasing speed
				scrollDone = true;
				// A landing at speed 9 bounces back at 6; one at speed 4 drops to 2 and ends the
				// bouncing.
				scrollSpeed = scrollSpeed * 2 / 3;
				if (scrollSpeed <= 3)
				{
					scrollPhase = 3;
					scrollSpeed = 10;
				}
				else
				{
					scrollY = 160 - ScreenScale.scaleY(32) - 1;
					scrollSpeed = -scrollSpeed;
				}
			}
		}
			break;
		case 1:
			scrollY--;
			if (scrollY <= 160 - ScreenScale.scaleY(52)) scrollPhase = 2;
			break;
		case 2:
			scrollY++;
			if (scrollY >= 160 - ScreenScale.scaleY(16)) scrollPhase = 1;
			break;
		case 3:
			if (--scrollSpeed == 0) scrollPhase = 1;
			break;
		}

		switch (scrollPhase)
		{
		case 0:
		case 3:
			break;
		default:
		{
			for (int i = 0; i < titleCreatures.length; i++)
			{
				// At most one creature is launched at a time, and only when both are off screen,
				// checked every 40 frames. Launching returns early so the new creature does not move
				// in the same frame.
				if (titleCreatures[0].sprite.x == -999 && titleCreatures[1].sprite.x == -999)
				{
					if (frameCounter % 40 == 0)
					{
						int creatureIdx = MathUtil.randomInt(0, 1);
						if (MathUtil.randomInt(0, 100) < 50)
							titleCreatures[creatureIdx].sprite.setSequence(3);
						else
							titleCreatures[creatureIdx].sprite.setSequence(2);
						titleCreatures[creatureIdx].sprite.x = MathUtil.randomInt(40, 200);
						titleCreatures[creatureIdx].sprite.y = 320;
						if (titleCreatures[creatureIdx].sprite.x < 120) titleCreatures[creatureIdx].vx = (byte) MathUtil.randomInt(0, 6);
						else
							titleCreatures[creatureIdx].vx = (byte) MathUtil.randomInt(-6, 0);
						// Gravity adds 2 before each move: launched at -20 a creature climbs 18 +
						// 16 + ... + 2 = 90 px before falling.
						titleCreatures[creatureIdx].vy = (byte) MathUtil.randomInt(-24, -12);
						return;
					}
				}
				else
				{
					titleCreatures[i].sprite.advanceLooping();
					titleCreatures[i].vy += 2;
					titleCreatures[i].sprite.y += titleCreatures[i].vy;
					titleCreatures[i].sprite.x += titleCreatures[i].vx;
					// Hidden once below the screen, which allows the next launch.
					if (titleCreatures[i].sprite.y > 320)
					{
						titleCreatures[i].sprite.x = -999;
					}
				}
			}
		}
		}
	}

	/**
	 * Loads "/name.dat" into a new SpriteAnimation and attaches the given image. A failure is
	 * printed and the sprite object is returned anyway.
	 */
	private SpriteAnimation loadSprite(String name, Image image)
	{
		String fileName = "/" + name + ".dat";
		SpriteAnimation sprite = null;
		try
		{
			sprite = new SpriteAnimation();

			final DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
			sprite.load(is);
			is.close();
			sprite.image = image;
			sprite.image.getWidth();
			sprite.image.getHeight();
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
		return sprite;
	}

	/**
	 * True on the frame of the press and while the key is held.
	 */
	private static boolean keyDown(int keyIndex)
	{
		return keyState[keyIndex] == 1 || keyState[keyIndex] == 2;
	}

	/**
	 * True only on the frame of the press.
	 */
	private static boolean pressed(int keyIndex)
	{
		return keyState[keyIndex] == 1;
	}

	/**
	 * Pages through the help: helpPage runs 0..2 and only page 2 accepts confirm. Confirming
	 * clears the matching intro flag, resets frameCounter so the first tick is a full tick away,
	 * and frees the help pages and demo sprites.
	 */
	private void handleHelpInput()
	{
		if (helpPages != null)
		{
			// Up goes back a page and down forward; helpPage stays within 0..2 while the PagedText
			// turns its own page.
			if (pressed(0))
			{
				if (helpPage > 0) --helpPage;
				helpPages.turnPage(1);

				switch (sceneId)
				{
				case 13:
				{
					// Going back to the first page in the blue battle hides the demo pickups and
					// drops the second page's text, so it is rebuilt when that page is shown
					// again.
					if (helpPage == 0)
					{
						pickupA.x = -999;
						pickupB.x = -999;
						bonusItem = null;
						itemHelp = null;
					}
				}
				}
			}
			else
			if (pressed(1))
			{
				if (helpPage < 2)
					++helpPage;
				helpPages.turnPage(2);
			}
		}

		if (helpPage == 2 && (pressed(6) || pressed(4)))
		{
			frameCounter = 0;
			switch (gameType)
			{
			case 0:
			{
				switch (gameMode)
				{
				case 12:
					helpPages.pageIndex = 0;
					intro1Pending = false;
					break;
				case 13:
					helpPages.pageIndex = 0;
					intro2Pending = false;
					break;
				}
			}
				break;
			case 2:
				switch (gameMode)
				{
				case 12:
					helpPages.pageIndex = 0;
					intro3Pending = false;
					break;
				case 13:
					helpPages.pageIndex = 0;
					intro4Pending = false;
					break;
				}
				break;
			}

			helpPage = 0;
			helpPages = null;
			itemHelp = null;
			smallText = null;
			if (pickupA != null)
				pickupA.x = -999;
			if (pickupB != null)
				pickupB.x = -999;
			bonusItem = null;
			// The red battle's demo cells go back to empty, so their slots spawn again.
			if (sceneId == 12)
			{
				enemyGrid[0][3].reset();
				enemyGrid[1][4].reset();
				enemyGrid[2][5].reset();
			}
		}

		// True once the current battle's intro flag is clear, which here means the frame it was
		// confirmed; the cached image is freed then.
		if ((!intro1Pending || gameType != 0 || gameMode != 12)
			&& (!intro2Pending || gameType != 0 || gameMode != 13)
			&& (!intro3Pending || gameType != 2 || gameMode != 12)
			&& (!intro4Pending || gameType != 2 || gameMode != 13))
		{
			ImageLoader.cachedImage = null;
			System.gc();
		}
	}

	/**
	 * Scene 33: confirm issues the platform request for the more-games link and shuts down; back
	 * returns to the main menu.
	 */
	private void handleExitInput()
	{
		try
		{
			if (pressed(4) || pressed(6))
			{
				exiting = true;
				sceneId = -1;
				midlet.platformRequest(GameStrings.moreGamesUrl);
				shutdown();
				return;
			}
			if (pressed(5))
			{
				setScene((byte) 2);
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Main-menu input, ignored until the title has landed. Left and right cycle the items, up and
	 * down call adjustVolume with 1 and 0 on the sound item, and confirm runs the item: 0 the
	 * saved-game flow in scene 13 (straight to difficulty when there is no save), 1 map selection
	 * for game type 2, 2 sound toggle, 3 help, 4 about, 5 scene 33, 6 the exit prompt.
	 */
	private void handleMenuInput()
	{
		if (!scrollDone)
			return;

		if (this.menuIndex == 2)
		{
			if (pressed(1))
			{
				if (SoundManager.enabled && music != null)
					music.adjustVolume((byte) 0);
			}
			else if (pressed(0) && SoundManager.enabled && music != null)
			{
				music.adjustVolume((byte) 1);
			}
		}

		final int count = GameStrings.mainMenuItems.length;
		if (pressed(2))
		{
			this.menuIndex = (byte) ((this.menuIndex + (count - 1)) % count);
		}
		else if (pressed(3))
		{
			this.menuIndex = (byte) ((this.menuIndex + 1) % count);
		}
		else if (pressed(6) || pressed(4))
		{
			savedMenuIndex = this.menuIndex;
			switch (this.menuIndex)
			{
			case 0:
				gameType = 0;
				gameMode = 13;
				if (SaveData.hasSave == 0)
				{
					setScene((byte) 8);
					break;
				}
				setScene((byte) 5);
				break;
			case 1:
				gameType = 2;
				setScene((byte) 9);
				break;
			case 2:
				SoundManager.enabled = !SoundManager.enabled;
				playSceneMusic();
				break;
			case 3:
				returnScene = 2;
				GameStrings.helpVisible = true;
				textPages = new PagedText(GameStrings.helpText, 35, 90, 170, PagedText.fontHeight + 2, 140 / (PagedText.fontHeight + 2), PagedText.smallFont,
						(byte) 0);
				textPages.setAlignment((byte) 0, 0x2a2a2a, 0xffcf7f, 0);
				setScene((byte) 3);
				break;
			case 4:
				returnScene = 2;
				textPages = new PagedText(GameStrings.aboutText, 35, 90, 170, PagedText.fontHeight + 2, 140 / (PagedText.fontHeight + 2), PagedText.smallFont,
						(byte) 0);
				textPages.setAlignment((byte) 3, 0x2a2a2a, 0xffcf7f, 0);
				setScene((byte) 4);
				break;
			case 5:
				setScene((byte) 33);
				break;
			case 6:
				setScene((byte) 20);
				break;
			default:
				break;
			}
		}
		// Debug keys: index 10 clears unlocks and high scores, index 11 unlocks every character;
		// either one then saves the unlocks.
		if (!Balance.cheatsEnabled())
			return;
		if (Balance.debugMode)
		{
			if (pressed(10))
			{
				if (saveData == null)
					saveData = new SaveData(this);
				saveData.resetUnlocks();
				saveData.resetHighScores();
			}
			else
			{
				if (!pressed(11))
					return;
				for (int i = 0; i < SaveData.playerData.length; i++)
				{
					SaveData.playerData[i] = 1;
				}
			}
			saveData.saveUnlocks();
		}
	}

	/**
	 * Releases the music, clears the running flag so run() stops looping, and exits the MIDlet.
	 */
	private void shutdown()
	{
		if (music != null) music.release();
		sceneId = -1;
		MainMIDlet.running = false;
		midlet.exit();
	}

	/**
	 * A touch in a 35-pixel bottom corner acts as a soft key: the left corner as code -6 (index
	 * 6), the right as -7 (index 5).
	 */
	protected final void pointerPressed(int x, int y)
	{
		if (x < 35 && y > getHeight() - 35) keyPressed(-6);
		if (x > getWidth() - 35 && y > getHeight() - 35) keyPressed(-7);
	}

	protected final void pointerReleased(int x, int y)
	{
		if (x < 35 && y > getHeight() - 35) keyReleased(-6);
		if (x > getWidth() - 35 && y > getHeight() - 35) keyReleased(-7);
	}

	/**
	 * Advances the loading bar by up to lines steps, repainting synchronously after each so it
	 * shows while loading blocks the thread. At 10 it frees the loading images, which scene 98
	 * reloads next time. The steps in setScene add up to 10 for scenes 11, 12, 13 and 16, and to
	 * 11 for scene 2, whose last step does nothing.
	 */
	private void animateLoading(int lines)
	{
		for (int i = 0; i < lines; i++)
		{
			if (loadingProgress >= 10)
			{
				ImageLoader.loadingImages = null;
				return;
			}
			loadingProgress++;
			repaint();
			serviceRepaints();
		}
		if (loadingProgress >= 10)
		{
			ImageLoader.loadingImages = null;
		}
	}

	/**
	 * Switches scene: stops music and clears keys, then either keeps the battle objects (scenes
	 * shown over, or returning to, the current state) or releases them and the image cache, builds
	 * what the new scene needs, and finally sets sceneId and starts its music. Scenes with heavy
	 * loading first switch to loading scene 98 with a nested call, so progress is drawn before
	 * sceneId becomes the target.
	 */
	public final void setScene(byte scene)
	{
		if (music != null) music.stop();

		resetKeys();

		switch (scene)
		{
		// These scenes sit over, or return to, the current state, so nothing is released.
		case 3:
		case 4:
		case 18:
		case 19:
		case 20:
		case 21:
		case 26:
		case 32:
		case 33:
		case 34:
		case 98:
			break;
		case 30:
			ImageLoader.logoImage = ImageLoader.loadImage("logo");
			break;
		default:
		{
			playerLanes = null;
			laneIndex = null;
			ownPlayer = null;
			rivalPlayer = null;
			if (playerLanes != null)
			{
				for (int y = 0; y < playerLanes.length; y++)
				{
					for (int z = 0; z < playerLanes[y].length; z++)
					{
						playerLanes[y][z] = null;
					}
				}
			}
			playerLanes = null;

			if (enemyGrid != null)
			{
				for (int y = 0; y < enemyGrid.length; y++)
				{
					for (int z = 0; z < enemyGrid[y].length; z++)
					{
						enemyGrid[y][z] = null;
					}
				}
			}
			enemyGrid = null;
			pickupA = null;
			pickupB = null;
			laneRow = null;
			portraits = null;
			mapSprite = null;
			if (titleCreatures != null)
			{
				for (int i = 0; i < titleCreatures.length; i++)
					titleCreatures[i] = null;
			}
			titleCreatures = null;
			smallText = null;
			System.gc();
			ImageLoader.clearCache();
		}
			break;
		}

		switch (scene)
		{
		case 2:
		{
			setScene((byte) 98);
			animateLoading(1);
			// The SoundManager is created once, on the first visit to the main menu.
			if (music == null) music = new SoundManager(musicFiles, musicSlots, musicLoops, true);
			animateLoading(2);
			animateLoading(1);
			menuIndex = savedMenuIndex;
			savedMenuIndex = 0;
			// Entering the main menu resets the story defaults.
			difficulty = 1;
			chosenIndex = 0;
			currentMonster = 1;
			mapIndex = 0;
			totalScore = 0;
			gameMode = 13;
			animateLoading(2);
			ImageLoader.loadScene(scene);

			animateLoading(2);
			titleCreatures = new Enemy[2];

			titleCreatures[0] = new Enemy(loadSprite(chickenName(0), ImageLoader.chickenImages[0]));
			titleCreatures[0].sprite.setSequence(3);
			titleCreatures[0].sprite.x = -999;
			titleCreatures[1] = new Enemy(loadSprite(chickenName(1), ImageLoader.chickenImages[1]));
			titleCreatures[1].sprite.setSequence(3);
			titleCreatures[1].sprite.x = -999;
			animateLoading(1);
			if (firstLoad)
			{
				firstLoad = false;
				scrollPhase = 0;
				scrollSpeed = 8;
				// The title starts above the screen and falls from speed 8.
				scrollY = -ImageLoader.titleImage.getHeight() / 2 - 48;
				Painter.start();
			}
			animateLoading(2);
			break;
		}
		case 3:
			loadSmallText();
			ImageLoader.loadScene(scene);
			break;
		case 4:
			ImageLoader.loadScene(scene);
			loadSmallText();
			break;
		case 5:
		case 6:
		case 25:
			ImageLoader.loadScene(scene);
			break;
		case 7:
			chosenIndex = 0;
			break;
		case 8:
		{
			difficulty = 0;
			ImageLoader.loadScene(scene);
			break;
		}
		case 9:
			ImageLoader.loadScene(scene);
			break;
		case 10:
			gameMode = 12;
			ImageLoader.loadScene(scene);
			break;
		case 11:
		{
			setScene((byte) 98);
			animateLoading(2);
			// Moves past the opponent if it is the player's own character.
			skipSelfMonster();
			animateLoading(2);
			ImageLoader.loadScene(scene);
			animateLoading(2);

			if (portraits == null)
			{
				portraits = new SpriteAnimation[2];
				portraits[0] = loadSprite("Interface2", ImageLoader.interfaceImage);
				portraits[1] = loadSprite("Interface2", ImageLoader.interfaceImage);
			}
			portraits[0].setSequence(chosenIndex);
			// The portraits start off screen, the player's at x -80 and the opponent's at 320, for
			// the slide in paint.
			portraits[0].x = -80;
			portraits[0].y = 160 - ImageLoader.buttonImages[0].getHeight() - 4;
			portraits[0].mirrored = true;

			portraits[1].setSequence(currentMonster);
			portraits[1].x = 320;
			portraits[1].y = 160 + ScreenScale.scaleY(textRenderer.getAscent() + 22);
			introState = 0;
			timer = -1;
			animateLoading(4);
		}
			break;
		case 12:
		{
			MainMIDlet.isCanUpLoad = true;
			skipSelfMonster();
			selectMap();

			setScene((byte) 98);
			// Spawn levels restart for each battle.
			Balance.levelIndex = 0;
			animateLoading(2);
			ImageLoader.loadScene(12);
			loadMap();
			animateLoading(2);
			setupPlayers((byte) 12);
			buildEnemyGrid(12);
			animateLoading(2);
			loadItemSprites((byte) 12);
			animateLoading(2);
			ensureHelper();
			round = 0;
			// Scene 12's time comes from battleTime with 2 as its third argument, scene 13's with
			// 0.
			timeLeft = Balance.battleTime(0, currentMonster, 2, gameType, difficulty);
			if (gameType == 2) timeLeft -= round * penaltyFactor;
			animateLoading(2);
			gameMode = 12;
			// Score at the start of the battle, restored on retry.
			savedScore = totalScore;
			Painter.start();
		}
			break;
		case 13:
		{
			MainMIDlet.isCanUpLoad = true;
			skipSelfMonster();
			selectMap();

			setScene((byte) 98);
			Balance.levelIndex = 0;
			animateLoading(1);
			ImageLoader.loadScene(13);
			animateLoading(2);
			loadMap();
			animateLoading(2);
			setupPlayers((byte) 13);
			animateLoading(2);
			buildEnemyGrid(13);
			animateLoading(2);
			loadItemSprites((byte) 13);
			ensureHelper();
			round = 0;
			frameCounter = 0;
			timeLeft = Balance.battleTime(round, currentMonster, 0, gameType, difficulty);
			if (gameType == 2) timeLeft += round * penaltyFactor;

			animateLoading(1);
			gameMode = 13;
			savedScore = totalScore;
			Painter.start();
		}
			break;
		case 16:
		{
			setScene((byte) 98);
			animateLoading(2);
			ImageLoader.loadScene(scene);
			animateLoading(4);
			animateLoading(4);
		}
			break;
		case 17:
			ImageLoader.loadScene(scene);
			break;
		case 18:
			// Remembered so the pause menu can put frameCounter back on resume.
			startFrame = frameCounter;
			menuIndex = 0;
			break;
		case 19:
		case 20:
		case 21:
			returnScene = sceneId;
			break;
		case 26:
		{
			returnScene = sceneId;
			saveData.loadHighScores();
		}
			break;
		case 31:
			setScene((byte) 98);
			loadSmallText();
			// Story text for the current opponent, 0-based like storyTitles.
			textPages = new PagedText(GameStrings.storyTexts[currentMonster - 1], 35, 90, 170, PagedText.fontHeight + 2, 140
				/ (PagedText.fontHeight + 2), PagedText.smallFont, (byte) 0);
			if (ImageLoader.logoImage == null)
				ImageLoader.logoImage = ImageLoader.loadImage("logo");
			break;
		case 33:
			exitDialog = new PagedText(GameStrings.exitText, 4, 160 - (PagedText.fontHeight << 1), 232, PagedText.fontHeight + 3, 5, PagedText.smallFont);
			exitDialog.setAlignment((byte) 3, 0x2a2a2a, 0xffcf7f, 0);
			break;
		case 98:
			if (music != null) music.stop();
			loadingProgress = 0;
			break;
		}
		System.gc();
		sceneId = scene;
		playSceneMusic();
	}

	/**
	 * Plays the scene's track: the logo jingle once on scene 0, the splash track looping on the
	 * menus, one of three background tracks by mapIndex % 3 in the battles, and the endgame track
	 * on the unlock screen. Other scenes, a hidden canvas or disabled sound stop the music.
	 */
	public final void playSceneMusic()
	{
		if (!hidden && SoundManager.enabled)
		{
			switch (sceneId)
			{
			case 0:
				if (music != null)
				{
					music.play(TRACK_LOGO, 1);
					return;
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 17:
			case 31:
				music.play(TRACK_SPLASH, -1);
				return;
			case 12:
			case 13:
				music.play(mapIndex % 3, -1);
				return;
			case 16:
				music.play(TRACK_WIN_ENDGAME, -1);
				return;
			default:
				stopMusic();
				break;
			}
			return;
		}
		stopMusic();
	}

	public final void stopMusic()
	{
		if (music != null)
		{
			music.stop();
		}
	}

	/**
	 * Creates the CanvasHelper once; later battles reuse it.
	 */
	private void ensureHelper()
	{
		if (helper == null)
			helper = new CanvasHelper(this);
	}

	/**
	 * Map sprite "map" + (mapIndex + 1), so mapIndex 0 loads "/map1.dat"; y 320 puts it at the
	 * bottom edge.
	 */
	private void loadMap()
	{
		mapSprite = loadSprite("map" + (mapIndex + 1), ImageLoader.mapImage);
		mapSprite.setSequence(0);
		mapSprite.y = 320;
	}

	/**
	 * In the story type the map follows the opponent: with five background entries mapIndex is
	 * currentMonster / 2 (opponent 3 gives 1), otherwise (currentMonster - 1) modulo their count.
	 * Game type 2 keeps the map chosen in scene 9.
	 */
	private static void selectMap()
	{
		if (gameType == 0)
		{
			switch (Balance.bgIndexes.length)
			{
			case 5:
			{
				mapIndex = (byte) (currentMonster / 2);
			}
				return;
			default:
				mapIndex = (byte) ((currentMonster - 1) % Balance.bgIndexes.length);
			}
		}
	}

	/**
	 * Sprite and image name for a fighter: id 1 is the opponent, whose name gets "2" appended; any
	 * other id is the player's character.
	 */
	public static String spriteName(int id)
	{
		String str = Balance.monsterNames[id == 1 ? currentMonster
			: chosenIndex];
		if (id == 1) str += "2";
		return str;
	}

	/**
	 * Builds ten stack entries of each enemy kind, or none when called for the current opponent,
	 * and hands them to MoveController.initLanes as kinds 0, 1 and 2.
	 */
	private void buildLaneEnemies(byte monster)
	{
		int count = 10;
		if (monster == currentMonster) count = 0;
		Enemy[] kind0 = new Enemy[count];
		Enemy[] kind1 = new Enemy[count];
		Enemy[] kind2 = new Enemy[count];

		for (int i = 0; i < kind0.length; i++)
		{
			kind0[i] = new Enemy(loadSprite(chickenName(0), ImageLoader.chickenImages[0]));
		}
		for (int i = 0; i < kind0.length; i++)
		{
			kind2[i] = new Enemy(loadSprite(chickenName(2), ImageLoader.chickenImages[2]));
		}
		for (int i = 0; i < kind0.length; i++)
		{
			kind1[i] = new Enemy(loadSprite(chickenName(1), ImageLoader.chickenImages[1]));
		}

		MoveController.initLanes(kind0, kind1, kind2);
	}

	/**
	 * Sprite names by index: 0 to 2 are the enemy kinds and 3 the items of scene 12.
	 */
	private static String chickenName(int i)
	{
		String[] nameTable = new String[] { "chicken", "chicken2", "chicken3", "chicken4" };
		return nameTable[i];
	}

	/**
	 * Creates the rival at centre on rivalGroundY in its idle state; in scene 12 with init set it
	 * also calls buildLaneEnemies for the opponent, which gets zero entries of each kind.
	 */
	private void setupRound(byte mode, boolean init)
	{
		SpriteAnimation rival = loadSprite(spriteName(1), ImageLoader.rivalImage);
		rivalPlayer = new MoveController(rival, (byte) 1);
		rivalPlayer.body.x = 120;
		rivalPlayer.body.y = ScreenScale.rivalGroundY;
		rivalPlayer.body.setSequence(0);

		if (init) switch (mode)
		{
		case 12:
			buildLaneEnemies(currentMonster);
			break;
		}
	}

	/**
	 * Creates the rival, then the player at centre on groundY. Scene 13 builds the player's stack
	 * with ten entries per kind, creates the rival again, and refreshes the player's view.
	 */
	private void setupPlayers(byte mode)
	{
		setupRound(mode, true);
		SpriteAnimation player = loadSprite(spriteName(0), ImageLoader.playerImage);
		ownPlayer = new MoveController(player, (byte) 0);
		ownPlayer.body.x = 120;
		ownPlayer.body.y = ScreenScale.groundY;
		switch (mode)
		{
		case 13:
			buildLaneEnemies(chosenIndex);
			setupRound(mode, false);
			ownPlayer.refreshView();
			break;
		}
	}

	/**
	 * Allocates the grid and laneRow from Enemy.slotCount and typeCount: 15 slots of 6 cells in
	 * scene 12, 6 slots of 3 in scene 13, with every cell empty (x -1). The three item cells of a
	 * slot are built from one loadSprite call.
	 */
	private void buildEnemyGrid(int mode)
	{
		if (mode == 12)
		{
			Enemy.slotCount = 15;
			Enemy.typeCount = 6;
		}
		else
		{
			Enemy.slotCount = 6;
			Enemy.typeCount = 3;
		}
		enemyGrid = new Enemy[Enemy.slotCount][Enemy.typeCount];
		laneRow = new byte[Enemy.slotCount];
		for (int i = 0; i < enemyGrid.length; i++)
		{
			SpriteAnimation first = loadSprite(chickenName(0), ImageLoader.chickenImages[0]);
			enemyGrid[i][0] = new Enemy(first);
			enemyGrid[i][0].sprite.x = -1;
			SpriteAnimation third = loadSprite(chickenName(2), ImageLoader.chickenImages[2]);
			enemyGrid[i][2] = new Enemy(third);
			enemyGrid[i][2].sprite.x = -1;
			SpriteAnimation second = loadSprite(chickenName(1), ImageLoader.chickenImages[1]);
			enemyGrid[i][1] = new Enemy(second);
			enemyGrid[i][1].sprite.x = -1;
			if (mode == 12)
			{
				SpriteAnimation item = loadSprite(chickenName(3), ImageLoader.itemImage);
				enemyGrid[i][3] = new Enemy(item);
				enemyGrid[i][3].sprite.x = -1;
				enemyGrid[i][4] = new Enemy(item);
				enemyGrid[i][4].sprite.x = -1;
				enemyGrid[i][5] = new Enemy(item);
				enemyGrid[i][5].sprite.x = -1;
			}
		}
	}

	/**
	 * Scene 12 gets five hidden effect sprites; scene 13 drops them and gets the two hidden
	 * pickups.
	 */
	private void loadItemSprites(byte mode)
	{
		switch (mode)
		{
		case 12:
		{
			effectSprites = new SpriteAnimation[5];
			for (int i = 0; i < effectSprites.length; i++)
			{
				effectSprites[i] = loadSprite("chicken4", ImageLoader.itemImage);
				effectSprites[i].x = -999;
			}
		}
			return;
		case 13:
			if (effectSprites != null)
			{
				effectSprites = null;
			}

			pickupA = loadSprite("item", ImageLoader.itemImage);
			pickupA.x = -999;
			pickupB = loadSprite("item", ImageLoader.itemImage);
			pickupB.x = -999;
			break;
		}
	}

	/**
	 * Brings in the next opponent in game type 2: clears scene 13's stacks, advances
	 * currentMonster, resets spawn levels, reloads the rival image by name, and starts the new
	 * rival walking in from x 240 with a fresh battle time.
	 */
	private void resetRound()
	{
		switch (gameMode)
		{
		case 13:
			for (int j = 0; j < playerLanes.length; j++)
			{
				MoveController.resetLane(j);
			}
			break;
		}
		nextMonster();
		Balance.levelIndex = 0;

		rivalPlayer = null;

		ImageLoader.rivalImage = null;
		ImageLoader.rivalImage = ImageLoader.loadImage(spriteName(1));
		System.gc();

		setupRound(gameMode, false);
		rivalPlayer.body.mirrored = true;
		rivalPlayer.body.x = 240;
		rivalPlayer.body.setSequence(4);

		switch (gameMode)
		{
		case 12:
			timeLeft = Balance.battleTime(round, currentMonster, 2, gameType, difficulty);
			break;
		case 13:
			timeLeft = Balance.battleTime(round, currentMonster, 0, gameType, difficulty);
			break;
		}
		rivalGone = false;
	}

	/**
	 * Advances to the next opponent, wrapping from playerData.length back to 1 and counting a
	 * round on each wrap, and skips the player's own character. With 5 entries and chosenIndex 2,
	 * opponent 1 goes to 3, and 5 goes to 1 with round + 1.
	 */
	private static void nextMonster()
	{
		do
		{
			currentMonster++;
			if (currentMonster > SaveData.playerData.length)
			{
				currentMonster = 1;
				round++;
			}
		}
		while (currentMonster == chosenIndex);
	}

	/**
	 * Moves one step past the player's own character; unlike nextMonster it neither wraps nor
	 * counts rounds.
	 */
	private static void skipSelfMonster()
	{
		if (currentMonster == chosenIndex)
		{
			currentMonster++;
			System.out.println("choose_moster == " + currentMonster);
		}
	}

	/**
	 * Drops the fighters, stacks, grid and fighter images so they can be collected; static so code
	 * outside the canvas can call it.
	 */
	static void releaseResources()
	{
		ownPlayer = null;
		rivalPlayer = null;

		if (playerLanes != null)
		{
			for (int y = 0; y < playerLanes.length; y++)
			{
				for (int z = 0; z < playerLanes[y].length; z++)
				{
					playerLanes[y][z] = null;
				}
			}
		}
		playerLanes = null;

		if (enemyGrid != null)
		{
			for (int y = 0; y < enemyGrid.length; y++)
			{
				for (int z = 0; z < enemyGrid[y].length; z++)
				{
					enemyGrid[y][z] = null;
				}
			}
		}
		enemyGrid = null;

		if (ImageLoader.chickenImages != null)
		{
			for (int i = 0; i < ImageLoader.chickenImages.length; i++)
			{
				ImageLoader.chickenImages[i] = null;
			}
		}
		ImageLoader.chickenImages = null;
		ImageLoader.playerImage = null;
		ImageLoader.rivalImage = null;
		System.gc();
	}

	public static void runGc()
	{
		System.gc();
	}
}
