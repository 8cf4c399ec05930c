/*
 * Plays the story mode through the running MIDlet, skipping long waits by setting private fields
 * by name with the loop frozen. A round runs story pages (scene 31), the versus screen (11), the
 * dodge battle (13), a win screen (15), then the attack battle (12). Scores, music tracks and the
 * record store are checked along the way. The tests run in name order because c starts from the
 * save that b leaves.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	private static int scoreOf() throws Exception
	{
		return (Integer) get(GameCanvas.class, "totalScore");
	}

	private static byte monster() throws Exception
	{
		return (Byte) get(GameCanvas.class, "currentMonster");
	}

	/**
	 * From the opponent's story pages through the versus screen into its dodge battle.
	 */
	private static void storyToDodgeBattle() throws Exception
	{
		waitScene(31);
		press(LEFT_SOFT);
		// The versus screen accepts the left soft key only once its introState reaches 2, which
		// can take up to 10 seconds.
		waitFor(() -> GameCanvas.sceneId == 11 && (Short) get(MainMIDlet.instance.gamecanvas, "introState") == 2, 10000);
		press(LEFT_SOFT);
		waitScene(13);
	}

	/**
	 * The dodge battle's clock runs out (from two seconds left) with the player standing.
	 */
	private static void surviveDodgeBattle() throws Exception
	{
		freeze();
		set(GameCanvas.class, "timeLeft", 2);
		thaw();
		waitScene(15);
	}

	/**
	 * Waits for a creature walking in at the player, picks it up with 5 and throws it up with 5;
	 * while it flies the opponent is stopped under it, one hit short of full damage. Gives the
	 * creature's kind.
	 */
	private static int throwOntoRival() throws Exception
	{
		MoveController player = (MoveController) get(GameCanvas.class, "ownPlayer");
		// A creature in sequence 9 between x 100 and 150 is one walking in within the player's
		// reach.
		waitFor(() -> creatureAt(9, 100, 150) != null, 20000);
		press(FIRE);
		// Body sequence 9 shows the creature has been picked up.
		waitFor(() -> player.body.sequence == 9, 2000);
		press(FIRE);
		// Sequence 3 anywhere across the 240 px width marks the creature as thrown.
		waitFor(() -> creatureAt(3, 0, 240) != null, 2000);
		freeze();
		MoveController rival = (MoveController) get(GameCanvas.class, "rivalPlayer");
		// The rival is set four damage under its cap; for opponent 1, that is 20 - 4 = 16. It is
		// placed under the creature in sequence 3, so the landing hit ends the round.
		rival.progress = Balance.table[monster()][7] - 4;
		rival.body.x = creatureAt(3, 0, 240).sprite.x;
		rival.body.setSequence(3);
		thaw();
		byte[] laneRow = (byte[]) get(MainMIDlet.instance.gamecanvas, "laneRow");
		Enemy[][] grid = (Enemy[][]) get(GameCanvas.class, "enemyGrid");
		// A row whose current cell holds the flying creature gives that creature's kind, its
		// laneRow value. If no row matches, the result is -1.
		for (int i = 0; i < grid.length; i++)
			if (grid[i][laneRow[i]] == creatureAt(3, 0, 240))
				return laneRow[i];
		return -1;
	}

	private static Enemy creatureAt(int sequence, int fromX, int toX) throws Exception
	{
		Enemy[][] grid = (Enemy[][]) get(GameCanvas.class, "enemyGrid");
		byte[] laneRow = (byte[]) get(MainMIDlet.instance.gamecanvas, "laneRow");
		for (int i = 0; grid != null && i < grid.length; i++)
		{
			Enemy e = grid[i][laneRow[i]];
			// Only rows whose laneRow is a kind 0-2 are searched.
			if (laneRow[i] <= 2 && e.sprite.sequence == sequence && e.sprite.x >= fromX && e.sprite.x <= toX)
				return e;
		}
		return null;
	}

	@Test
	public void a_newGameWinsBothBattlesAndTheLastOpponentUnlocks() throws Exception
	{
		toMainMenu();
		openMenuItem(0);
		waitScene(8);
		press(FIRE);
		storyToDodgeBattle();
		assertEquals(1, monster());
		skipHelp();
		surviveDodgeBattle();
		// easy: the dodge battle's 30 seconds times 10
		assertEquals(300, scoreOf());
		// Track 4 plays on the dodge battle's win screen.
		assertEquals(4, get(MainMIDlet.instance.gamecanvas.music, "currentIndex"));

		press(LEFT_SOFT);
		waitScene(12);
		// The save exists once the attack battle has begun.
		assertEquals(1, SaveData.hasSave);
		skipHelp();
		int kind = throwOntoRival();
		waitScene(15);
		// easy: 20 a second left, and the hit's (1 + 2, 0 or 1 by kind) points
		int left = (Integer) get(GameCanvas.class, "timeLeft");
		// With 40 seconds left and a kind-0 creature, the score is 300 + 800 + 1 + 2 = 1103.
		assertEquals(300 + left * 20 + 1 + new int[] { 2, 0, 1 }[kind], scoreOf());

		press(LEFT_SOFT);
		waitScene(31);
		assertEquals(2, monster());

		// the fourth opponent
		set(GameCanvas.class, "currentMonster", (byte) 4);
		storyToDodgeBattle();
		surviveDodgeBattle();
		press(LEFT_SOFT);
		waitScene(12);
		throwOntoRival();
		waitScene(15);
		press(LEFT_SOFT);
		waitScene(16);
		// The ending (scene 16) plays track 6 and sets playerData[1] to 1. Building a new SaveData
		// reads the store again and restores that 1.
		assertEquals(6, get(MainMIDlet.instance.gamecanvas.music, "currentIndex"));
		assertEquals(1, SaveData.playerData[1]);
		assertEquals(0, SaveData.playerData[2]);
		SaveData.playerData[1] = 0;
		new SaveData(MainMIDlet.instance.gamecanvas);
		assertEquals(1, SaveData.playerData[1]);

		press(LEFT_SOFT);
		waitScene(2);
		// Finishing the story clears the save.
		assertEquals(0, SaveData.hasSave);
	}

	@Test
	public void b_continueResumesTheSavedRoundAfterTheStoreIsReadAgain() throws Exception
	{
		GameCanvas canvas = toMainMenu();
		openMenuItem(0);
		waitScene(8);
		// Two DOWN presses on scene 8 choose hard, difficulty 2.
		press(DOWN);
		press(DOWN);
		press(LEFT_SOFT);
		waitScene(31);
		press(LEFT_SOFT);
		waitFor(() -> GameCanvas.sceneId == 11 && (Short) get(canvas, "introState") == 2, 10000);
		set(GameCanvas.class, "totalScore", 1234);
		set(GameCanvas.class, "currentMonster", (byte) 3);
		press(LEFT_SOFT);
		waitScene(13);

		quitBattle();
		waitFor(() -> (Boolean) get(canvas, "scrollDone"), 10000);

		// Zeroing the static copies first means a true loadGame must have refilled them from the
		// store.
		SaveData.hasSave = 0;
		SaveData.score = 0;
		SaveData.difficulty = 0;
		SaveData.monster = 0;
		assertTrue(((SaveData) get(canvas, "saveData")).loadGame());

		// With a save, menu item 0 opens scene 5. DOWN then the left soft key continues the saved
		// round.
		openMenuItem(0);
		waitScene(5);
		press(DOWN);
		press(LEFT_SOFT);
		waitScene(13);
		assertEquals(1234, scoreOf());
		assertEquals(3, monster());
		assertEquals(2, (byte) (Byte) get(GameCanvas.class, "difficulty"));
		assertEquals(2, GameCanvas.mapIndex);

		// hard: the third opponent's round time (its 40 seconds and 10 more on hard) times 30
		skipHelp();
		surviveDodgeBattle();
		// 1234 + 50 * 30 = 2734.
		assertEquals(1234 + (40 + 10) * 30, scoreOf());
		press(RIGHT_SOFT);
		waitScene(19);
		press(LEFT_SOFT);
		waitScene(2);
	}

	@Test
	public void c_newGameOverASaveAsksFirstAndALostRoundRetriesWithItsStartingScore() throws Exception
	{
		toMainMenu();
		assertEquals(1, SaveData.hasSave);
		openMenuItem(0);
		waitScene(5);
		// Starting anew over a save asks on scene 6. The right soft key keeps the save, and the
		// left soft key deletes it before the story begins.
		press(LEFT_SOFT);
		waitScene(6);
		press(RIGHT_SOFT);
		waitScene(2);
		assertEquals(1, SaveData.hasSave);
		openMenuItem(0);
		waitScene(5);
		press(LEFT_SOFT);
		waitScene(6);
		press(LEFT_SOFT);
		waitScene(8);
		assertEquals(0, SaveData.hasSave);
		assertFalse(new SaveData(start()).loadGame());

		press(LEFT_SOFT);
		storyToDodgeBattle();
		surviveDodgeBattle();
		press(LEFT_SOFT);
		waitScene(12);
		// The attack battle is lost on the clock, leading to scene 14.
		runOutClock(999, 14);
		press(RIGHT_SOFT);
		waitScene(19);
		press(RIGHT_SOFT);
		waitScene(14);
		press(LEFT_SOFT);
		waitScene(12);
		// The retried round starts from 300, the score it had when it began.
		assertEquals(300, scoreOf());
		quitBattle();
	}

	@Test
	public void d_saveRoundTripsEveryFieldAndAMissingSaveResets() throws Exception
	{
		SaveData save = new SaveData(start());
		SaveData.mode = 12;
		SaveData.difficulty = 2;
		SaveData.score = 70000;
		SaveData.chosenIndex = 0;
		SaveData.monster = 4;
		SaveData.mapIndex = 3;
		SaveData.round = 1;
		save.saveGame();
		// resetState clears the statics, so every asserted value must come back from the store.
		SaveData.resetState();
		assertTrue(save.loadGame());
		assertEquals(1, SaveData.hasSave);
		assertEquals(12, SaveData.mode);
		assertEquals(2, SaveData.difficulty);
		assertEquals(70000, SaveData.score);
		assertEquals(0, SaveData.chosenIndex);
		assertEquals(4, SaveData.monster);
		assertEquals(3, SaveData.mapIndex);
		assertEquals(1, SaveData.round);

		save.deleteGameRecord();
		// Once the record is deleted, loading fails and resets hasSave and score to 0.
		assertFalse(save.loadGame());
		assertEquals(0, SaveData.hasSave);
		assertEquals(0, SaveData.score);
	}
}
