package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers shared by the scenes, and the paint mode: 2 while the game plays, 1 during the
 * short opening transition that start() begins.
 */
public final class Painter
{
	/**
	 * 0 stops input and updates; the tests' freeze uses it.
	 */
	static int paintMode = 2;
	private static int overlayFrames;

	/**
	 * SpriteAnimation's transforms 0-3 in MIDP's terms.
	 */
	private static final int[] transforms =
	{ Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180 };

	/**
	 * Opens the scene with black curtains that part over eight frames; play resumes after them.
	 */
	static void start()
	{
		// The count is set before the mode so the first overlay frame draws full curtains.
		overlayFrames = 8;
		paintMode = 1;
	}

	static void drawOverlay(Graphics g)
	{
		// 8 frames give two 160 px curtains that cover the 320 px screen. Each frame takes 20 px
		// off each.
		int h = overlayFrames * 20;
		fillRect(g, 0, 0, 240, h, 0x000000);
		fillRect(g, 0, 320 - h, 240, h, 0x000000);
		// fillRect leaves the clip at its own rectangle, so the full screen is restored here.
		g.setClip(0, 0, 240, 320);
		// The decrement comes after drawing, so the last drawn curtains are 20 px. Play resumes
		// after the eighth frame.
		if (--overlayFrames <= 0)
			paintMode = 2;
	}

	static void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		// The clip stays narrowed after this call. Callers that draw elsewhere reset it.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	static void fillPanel(Graphics g, int x, int y, int w, int h)
	{
		fillRect(g, x, y, w, h, 0x2a2a2a);
		g.setColor(0xffcf7f);
		// drawRect spans w + 1 px, so w - 1 keeps the border inside the filled area.
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		fillPanel(g, x, y, w, h);
		// A second border 3 px inside the first.
		g.drawRect(x + 3, y + 3, w - 7, h - 7);
	}

	/**
	 * A triangle of 10 * scale px pointing up (0), down (1), left (2) or right (3), placed by a
	 * MIDP anchor.
	 */
	static void drawArrow(Graphics g, int x, int y, byte direction, int scale, int anchor)
	{
		// The triangle is drawn from its top-left corner. RIGHT and BOTTOM shift it by a full
		// side, the centres by half, and LEFT and TOP leave it.
		int s = 10 * scale;
		if ((anchor & Graphics.RIGHT) != 0)
			x -= s;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= s / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= s;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= s / 2;
		// Panels before this call may have narrowed the clip.
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffcf7f);
		switch (direction)
		{
		case 0:
			g.fillTriangle(x, y + s, x + s, y + s, x + s / 2, y);
			break;
		case 1:
			g.fillTriangle(x, y, x + s, y, x + s / 2, y + s);
			break;
		case 2:
			g.fillTriangle(x + s, y, x + s, y + s, x, y + s / 2);
			break;
		// Any direction above 2 draws a right-pointing arrow.
		default:
			g.fillTriangle(x, y, x, y + s, x + s, y + s / 2);
			break;
		}
	}

	/**
	 * Prompt glyph rows on a panel, centred (promptY below 0) or from promptY down, then the
	 * left and right soft-key labels in the bottom corners. Any part may be null.
	 */
	static void drawMenu(Graphics g, int[][] prompt, int[] left, int[] right, int promptY)
	{
		if (prompt != null)
		{
			// Rows are 30 px tall. For example, centring 2 rows starts at y 130, and the panel
			// reaches 15 px above and below.
			int y = promptY < 0 ? 160 - prompt.length * 15 : promptY;
			fillPanel(g, 0, y - 15, 240, prompt.length * 30 + 30);
			for (int i = 0; i < prompt.length; i++)
				GameCanvas.drawSlots(g, (240 - prompt[i].length * 30) / 2, y + i * 30, prompt[i]);
		}
		if (left != null)
			GameCanvas.drawSlots(g, 0, 290, left);
		if (right != null)
			GameCanvas.drawSlots(g, 240 - right.length * 30, 290, right);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Glyph rows, 40 px apart around the middle of the screen shifted by offsetY, the selected
	 * one marked by a bouncing arrow. A single list shows only the selected row, between arrows
	 * that tell it changes with left and right.
	 */
	static void drawList(Graphics g, int frame, int selected, int[][] rows, boolean panel, int offsetY, boolean single)
	{
		int first = single ? selected : 0;
		int count = single ? 1 : rows.length;
		// Rows are 40 px apart, centred at 160 + offsetY. For example, 3 rows at offset 0 start at
		// y 100.
		int top = 160 + offsetY - count * 20;
		if (panel)
			fillPanel(g, 20, top - 10, 200, count * 40 + 20);
		for (int i = first; i < first + count; i++)
		{
			int x = (240 - rows[i].length * 30) / 2;
			int y = top + (i - first) * 40;
			GameCanvas.drawSlots(g, x, y, rows[i]);
			if (i != selected)
				continue;
			// frame % 4 makes the arrow bounce by 0-3 px. A single list mirrors it on the right at
			// 240 - x, pointing out.
			drawArrow(g, x - 4 - frame % 4, y + 15, (byte) (single ? 2 : 3), 1, Graphics.RIGHT | Graphics.VCENTER);
			if (single)
				drawArrow(g, 240 - x + 4 + frame % 4, y + 15, (byte) 3, 1, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor)
	{
		// Only transforms 0-3 exist. Any other index throws.
		g.drawRegion(image, x, y, w, h, transforms[transform], dx, dy, anchor);
	}
}
