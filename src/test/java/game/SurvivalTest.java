/*
 * Drives the game through the Phone helpers and checks survival mode and the high score table that
 * SaveData keeps. It reads and writes private fields by name with get and set. Tests run in name
 * order, and that order matters. Test a checks how the score grows across opponents. Test b checks
 * retry and name entry. Tests c and d work on the stored table and expect the defaults left over
 * from the earlier tests.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest
{
	private static int scoreOf() throws Exception
	{
		return (Integer) get(GameCanvas.class, "totalScore");
	}

	/**
	 * True once rivalPlayer exists, stands at x 120 and has a sequence of at most 1; false while
	 * no rival has been set.
	 */
	private static boolean rivalStandsInTheMiddle() throws Exception
	{
		MoveController rival = (MoveController) get(GameCanvas.class, "rivalPlayer");
		return rival != null && rival.body.x == 120 && rival.body.sequence <= 1;
	}

	/**
	 * Main menu, survival, the given map and the mode (12 attack, 13 dodge), past the help.
	 */
	private static void startSurvival(int map, int mode) throws Exception
	{
		toMainMenu();
		openMenuItem(1);
		waitScene(9);
		// The map index is the number of RIGHT presses made on scene 9 before FIRE.
		for (int i = 0; i < map; i++)
			press(RIGHT);
		press(FIRE);
		waitScene(10);
		// Only mode 13 needs DOWN before LEFT_SOFT; mode 12 is taken as it is.
		if (mode == 13)
			press(DOWN);
		press(LEFT_SOFT);
		waitScene(mode);
		skipHelp();
	}

	@Test
	public void a_beatingAnOpponentBringsTheNextWithTheScoreKept() throws Exception
	{
		startSurvival(1, 13);
		assertEquals(1, GameCanvas.mapIndex);
		// The double cast unboxes the Byte so that both sides compare as plain numbers.
		assertEquals(1, (byte) (Byte) get(GameCanvas.class, "currentMonster"));
		// timeLeft is set while the game is frozen, so the new value is in place before play goes
		// on.
		freeze();
		set(GameCanvas.class, "timeLeft", 2);
		thaw();
		// the opponent walks off and the next walks in to the middle with its own clock
		waitFor(() -> (Byte) get(GameCanvas.class, "currentMonster") == 2, 15000);
		waitFor(SurvivalTest::rivalStandsInTheMiddle, 10000);
		assertEquals(13, GameCanvas.sceneId);
		// survival plays on normal: the first opponent's 30 + 5 seconds times 10
		assertEquals(350, scoreOf());
		// normal: the second opponent's 35 + 5 seconds, running since it walked in
		int left = (Integer) get(GameCanvas.class, "timeLeft");
		// The clock starts at 40 and less than five seconds may have passed, so the value must be
		// above 35.
		assertTrue(left > 35 && left <= 40);

		freeze();
		set(GameCanvas.class, "timeLeft", 2);
		thaw();
		waitFor(() -> (Byte) get(GameCanvas.class, "currentMonster") == 3, 15000);
		// The second opponent adds (35 + 5) * 10 = 400.
		assertEquals(350 + 400, scoreOf());
		waitFor(SurvivalTest::rivalStandsInTheMiddle, 10000);
		quitBattle();
	}

	@Test
	public void b_gameOverRetriesOrTakesANameIntoTheTable() throws Exception
	{
		startSurvival(0, 12);
		for (int attempt = 0; attempt < 2; attempt++)
		{
			// On the first run-out the test retries; on the second it falls through to the table.
			runOutClock(700, 23);
			if (attempt == 0)
			{
				// retry: the battle again, with the score it began with
				press(LEFT_SOFT);
				waitScene(12);
				assertEquals(0, scoreOf());
			}
		}
		press(RIGHT_SOFT);
		waitScene(25);
		// an empty name is not taken
		press(LEFT_SOFT);
		assertEquals(25, GameCanvas.sceneId);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(UP);
		press(LEFT_SOFT);
		waitScene(26);
		// 700 goes in third, below 800 and above 600, so the old 200 row drops off the end.
		int[][] expected = { { 1, 2, 3, 1000 }, { 4, 5, 6, 800 }, { 2, 1, 26, 700 }, { 7, 8, 9, 600 }, { 2, 2, 2, 400 } };
		assertArrayEquals(expected, SaveData.highScores);
		// Clearing the table and loading it again shows the row was stored, not only held in
		// memory.
		SaveData.highScores = null;
		new SaveData(MainMIDlet.instance.gamecanvas).loadHighScores();
		assertArrayEquals(expected, SaveData.highScores);
		press(RIGHT_SOFT);
		waitScene(2);
	}

	@Test
	public void c_highScoresInsertBelowEqualsAndDropTheLastRow() throws Exception
	{
		SaveData save = new SaveData(start());
		Method delete = SaveData.class.getDeclaredMethod("deleteHighScoreRecord");
		delete.setAccessible(true);
		delete.invoke(save);
		save.addHighScore(new int[] { 3, 3, 3 }, 5000);
		assertArrayEquals(new int[] { 3, 3, 3, 5000 }, SaveData.highScores[0]);
		// After 5000 goes in first, the earlier top score of 1000 moves down to second place.
		assertEquals(1000, SaveData.highScores[1][3]);
		save.addHighScore(new int[] { 4, 4, 4 }, 800);
		// An 800 equal to one already there goes below it, at index 3.
		assertArrayEquals(new int[] { 4, 4, 4, 800 }, SaveData.highScores[3]);
		assertArrayEquals(new int[] { 7, 8, 9, 600 }, SaveData.highScores[4]);
		int[][] before = SaveData.highScores;
		// A score of 100 is below the bottom row, so the stored table stays as before.
		save.addHighScore(new int[] { 5, 5, 5 }, 100);
		save.loadHighScores();
		assertArrayEquals(before, SaveData.highScores);
	}

	@Test
	public void d_aTableUnderItsFloorIsReplacedByTheDefaults() throws Exception
	{
		SaveData save = new SaveData(start());
		SaveData.highScores = new int[][] { { 1, 1, 1, 9000 }, { 1, 1, 1, 900 }, { 1, 1, 1, 700 }, { 1, 1, 1, 500 }, { 1, 1, 1, 100 } };
		Method write = SaveData.class.getDeclaredMethod("saveHighScores");
		write.setAccessible(true);
		write.invoke(save);
		save.loadHighScores();
		assertArrayEquals(new int[][] { { 1, 2, 3, 1000 }, { 4, 5, 6, 800 }, { 7, 8, 9, 600 }, { 2, 2, 2, 400 }, { 3, 3, 3, 200 } },
			SaveData.highScores);
	}
}
