package game;

import javax.microedition.lcdui.Graphics;

/**
 * The opening, scene 0: state counts the splash frames up to 24, where the sound prompt waits for
 * GameCanvas.handleStartInput to answer it with 25; then the canvas moves on to the title.
 */
final class TitleMenu
{
	private final GameCanvas canvas;
	int state = 0;

	TitleMenu(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	void draw(Graphics g)
	{
		// The splash counts 24 frames, then the sound prompt holds at 24. Only handleStartInput
		// moves state past 24.
		if (state < 24)
		{
			state++;
			Painter.fillRect(g, 0, 0, 240, 320, 0x000000);
			if (ImageLoader.logoImage != null)
				g.drawImage(ImageLoader.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (state == 24)
		{
			Painter.fillRect(g, 0, 0, 240, 320, 0x000000);
			Painter.drawMenu(g, GameStrings.soundPrompt, GameStrings.confirmLabel, GameStrings.cancelLabel, -1);
		}
		else
			canvas.setScene((byte) 30);
	}
}
