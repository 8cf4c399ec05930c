package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorScreenTest
{
	@Test
	public void anExceptionInTheLoopShowsTheErrorScreenAndThreeExits() throws Exception
	{
		toMainMenu();
		openMenuItem(1);
		waitScene(9);
		// the map choice counts the map images; without them the loop throws
		ImageLoader.stageImages = null;
		press(RIGHT);
		waitScene(99);
		// The error screen keeps the failing scene's id and the exception's text.
		assertEquals("9", Balance.gameState);
		assertTrue(Balance.errorDetail.startsWith("java.lang.NullPointerException"));
		// 5 leaves the error screen up; only key 3 ends the MIDlet.
		press(FIRE);
		assertEquals(99, GameCanvas.sceneId);
		press('3');
		waitForExit();
	}
}
