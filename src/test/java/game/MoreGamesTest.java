/*
 * Checks the more-games item. Scene 33 cancels back to the menu, and the left soft key exits after
 * the emulator has shown a message containing GameStrings.moreGamesUrl.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest
{
	@Test
	public void moreGamesRequestsThePortalAndExits() throws Exception
	{
		StringBuilder requests = new StringBuilder();
		Message.addListener((level, title, text, error) -> requests.append(text));
		toMainMenu();
		openMenuItem(5);
		waitScene(33);
		press(RIGHT_SOFT);
		waitScene(2);
		openMenuItem(5);
		waitScene(33);
		press(LEFT_SOFT);
		waitForExit();
		waitFor(() -> requests.indexOf(GameStrings.moreGamesUrl) >= 0, 5000);
	}
}
