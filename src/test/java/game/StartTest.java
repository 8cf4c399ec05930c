/*
 * Checks that the opening reaches main menu scene 2 with sound on and a 240 by 320 canvas.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void openingLeadsToTheMainMenu() throws Exception
	{
		GameCanvas canvas = Phone.toMainMenu();
		assertEquals(2, GameCanvas.sceneId);
		assertTrue(SoundManager.enabled);
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
	}
}
