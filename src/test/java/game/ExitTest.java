/*
 * Checks that the exit item asks first. The right soft key cancels back to the menu, and fire ends
 * the MIDlet.
 */
package game;

import static game.Phone.*;
import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		toMainMenu();
		openMenuItem(6);
		waitScene(20);
		press(RIGHT_SOFT);
		waitScene(2);
		openMenuItem(6);
		waitScene(20);
		press(FIRE);
		waitForExit();
	}
}
