/*
 * Lays out and draws outlined text split into pages. The two text constructors set the layout,
 * wrap the text into lines no wider than a pixel width and count the pages. drawLines then paints
 * the current page, which turnPage moves back and forth. The item constructor instead wraps a list
 * of item texts and precomputes the y of the first three items for drawSection. Every string is
 * drawn through drawOutlined, and setLayout rewrites the static fontHeight that all instances
 * share.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.GameStrings;
import game.ImageLoader;
import game.Painter;

public final class PagedText
{
	/**
	 * Wrapped lines of the whole text; stays null after the item constructor or a null text, and
	 * drawLines then draws nothing.
	 */
	private String[]	lines;
	private int			originX;
	private int			originY;
	private int			width;
	private int			lineSpacing;
	/**
	 * computePages divides by this, so it must be above zero.
	 */
	private int			linesPerPage;
	private int			pageCount;
	/**
	 * Zero-based current page; being public, it can be set without the bounds checks in turnPage.
	 */
	public int			pageIndex;
	public final static Font	smallFont	= Font.getFont(Font.FACE_SYSTEM,
													   Font.STYLE_PLAIN,
													   Font.SIZE_SMALL);
	/**
	 * Shared by all instances: each setLayout call overwrites it with that font's height, and
	 * drawLines uses it to centre card icons on a line.
	 */
	public static int fontHeight = smallFont.getHeight();
	private Font		font;
	/**
	 * Read by drawLines: 1 is right-aligned, 3 is centred within width, and 0 or any other value
	 * is left-aligned.
	 */
	private byte		align;
	private int			textOffset;

	//文字处理
	public int[]	lineYs;
	//逐行显示
	private String[][] itemLines;

	/**
	 * 创建物品文字
	 */
	public PagedText(String[] itemLines, int originX, int originY, int width, Font font, int lineSpacing)
	{
		// Text starts at x 40 and wraps at 180 pixels whatever originX and width are passed; at
		// least three items are needed, since lineYs[0] to lineYs[2] are always filled.
		this.originX = 40;
		this.originY = originY;
		this.lineSpacing = lineSpacing;
		this.font = font;
		int [] lineCountPerItem = PagedText.measureLines(itemLines, 180, this.font);

		//单项物品行数
		lineYs = new int [lineCountPerItem.length];
		lineYs[0] = originY + 30; 						//文字行一
		// An item that wraps to one line is followed by a two-line gap, a longer item by exactly
		// its own line count; with originY 100 and spacing 14, lineYs[0] is 130 and lineYs[1] is
		// 158 after a one-line item or 172 after a three-line one.
		lineYs[1] = (lineCountPerItem[0] == 1)? (lineYs[0] + (this.lineSpacing << 1)) : 				//文字行二
					(lineYs[0] + lineCountPerItem[0] * this.lineSpacing);
		lineYs[2] = (lineCountPerItem[1] == 1)? (lineYs[1] + (this.lineSpacing << 1)) :					//文字行三
					(lineYs[1] + lineCountPerItem[1] * this.lineSpacing);

		this.itemLines = new String[itemLines.length][];
		//拆解文字
		for(int i = 0; i < this.itemLines.length; i++)
		this.itemLines[i] = wrapText(itemLines[i], 180, this.font);

	}

	// 绘制物品文字
	public final void drawSection(Graphics g, int page)
	{
		g.setFont(this.font);
		// Page 2 draws every item except the last at its own row; page 3 draws items from index
		// 2 on, all starting at the first row's y. Any other page draws nothing.
		if(page == 2)
		{
			for(int i = 0; i < this.itemLines.length-1; i++)
			{
				for (int n = 0; n < this.itemLines[i].length; n++)
				{
					// Each wrapped line sits one lineSpacing below the previous one, starting 24
					// pixels above the item's precomputed y.
					this.drawOutlined(g, this.itemLines[i][n], this.originX,
									  this.lineYs[i]-24 + n * this.lineSpacing,
									  0);
				}
			}
			return;
		}
		if(page == 3)
		{
			for (int i = 2; i < this.itemLines.length; i++)
			{
				for (int n = 0; n < this.itemLines[i].length; n++)
				{
					this.drawOutlined(g, this.itemLines[i][n],
									  this.originX,
									  this.lineYs[0]-24 + n * this.lineSpacing,
									  0);
				}
			}
			return;
		}
	}

	/**
	 * 计算每个文字段落拆分后的文本行数
	 */
	private static int[] measureLines(String[] text, int textWidth, Font font)
	{
		// Wraps each text with wrapText and keeps only its line count; a null array gives null.
		if (text == null)
			return null;
		int[] measuredLines = new int[text.length];
		for (int i = 0; i < measuredLines.length; i++)
			measuredLines[i] = wrapText(text[i], textWidth, font).length;

		return measuredLines;
	}

	/**
	 * 创建物品解释文字文本
	 */
	public PagedText(String text, int originX, int originY, int width,
					 int lineSpacing, int maxLines, Font font, byte align)
	{
		// With null text, lines stays null and the page count zero, so drawLines draws nothing.
		if (text == null)
			return;

		this.setLayout(originX, originY, width, lineSpacing, maxLines, font);

		int textLen = text.length();
		int lookAhead = 0;
		int tokenStart = 0;
		String token = null;
		Vector vector = new Vector();
		// First pass cuts at each newline, '~' or '^'. A separator at the very end adds an empty
		// piece, and adjacent separators give one too, so "ab~~c" yields "ab", "" and "c".
		while (lookAhead < textLen)
		{
			token = text.substring(lookAhead, lookAhead + 1);
			if (token.equals("\n") || token.equals("~") || token.equals("^"))
			{
				vector.addElement(text.substring(tokenStart, lookAhead));
				if (lookAhead == textLen - 1)
					vector.addElement("");
				lookAhead++;
				tokenStart = lookAhead;
			}
			else if (++lookAhead >= textLen)
				vector.addElement(text.substring(tokenStart, lookAhead));
		}

		Vector vector2 = new Vector();
		String[] array = new String[vector.size()];
		vector.copyInto(array);
		// Empty pieces are kept as blank lines; the others are word-wrapped to width and may
		// become several lines.
		for (int i = 0; i < array.length; i++)
			if (array[i].length() == 0)
				vector2.addElement(array[i]);
			else
			{
				String[] wrapped = wrapText(array[i], width, this.font);
				for (int j = 0; j < wrapped.length; j++)
					vector2.addElement(wrapped[j]);
			}
		this.lines = new String[vector2.size()];
		vector2.copyInto(this.lines);
		this.computePages();
	}

	/**
	 * 切割每一个行段落
	 */
	private static String[] wrapText(String text, int lineLength, Font font)
	{
		int textLen = text.length();
		int lineWidth = 0;
		int lineBegin = 0, lineEnd = 0;
		int lastSpaceIdx = 0;
		Vector lines = new Vector();

		// Same rule as FullScreenCanvas.splitText but breaking only at spaces. For "hello world"
		// reaching the limit at 'r', the last space is at 5, so the line is "hello " and the next
		// starts at 'w'. The last character is never measured and always closes the final line.
		for (int i = lineBegin; i < textLen; i++)
		{
			boolean addLine = false;
			boolean breakLine = false;
			char c = text.charAt(i);
			if (i != textLen - 1)
			{
				if (c == ' ')
					lastSpaceIdx = i;
				lineWidth = font.substringWidth(text, lineBegin, i - lineBegin + 1);
				if (lineWidth >= lineLength)
				{
					if (c == ' ') lineEnd = i + 1;
					else
					if (lastSpaceIdx <= lineBegin) 
					{
						lineEnd = i;
						breakLine = true;
					}
					else
						lineEnd = lastSpaceIdx + 1;
					addLine = true;
				}
			}
			else
			{
				lineEnd = i + 1;
				addLine = true;
			}
			if(addLine)
			{
				String newLine = text.substring(lineBegin, lineEnd);
				if (breakLine)
					newLine += "";
				lines.addElement(newLine);
				lineBegin = lineEnd;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/**
	 * 设置物品解说页数计算
	 */
	private void computePages()
	{
		// Ceiling division: 12 lines at 5 per page give 2 full pages plus 1, so 3.
		this.pageCount = (this.lines.length / this.linesPerPage);
		if (this.lines.length % this.linesPerPage != 0)
			this.pageCount++;
		this.pageIndex = 0;
	}

	/**
	 * 设置排列
	 */
	public final void setAlignment(byte align, int originX, int originY, int width)
	{
		// Only align takes effect; the other arguments are ignored.
		this.align = align;
		textOffset = 0;
	}

	/**
	 * 绘制物品对应的字符串
	 */
	public final void drawLines(Graphics g, int width, int height)
	{
		if (this.lines == null)
		return;

		g.setFont(this.font);
		for (int i = 0; i < this.linesPerPage; i++)
		{
			// Index of the i-th line on the current page; on the last page, slots past the end are
			// skipped.
			int idx = this.linesPerPage * this.pageIndex + i;
			if (idx < this.lines.length)
			{
				int x = 0;
				switch (align)
				{
					case 0:
					default:
						x = originX;
						break;

					case 1:
						x = (originX + this.width - font.stringWidth(lines[idx]));
						break;

					case 3:
						// Shift binds after minus, so this centres: width 232 and a 100-pixel line
						// give originX plus 66.
						x = (originX + (this.width - font.
											   stringWidth(lines[idx]) >> 1));
						break;
				}

				String line = lines[idx];
				int y = originY + lineSpacing * i;
				// While the help flag is set, a line starting with one of the six card names gets
				// the matching column of an icon sheet split into six equal columns, loaded on
				// first use.
				if (GameStrings.helpVisible)
				{
					if (ImageLoader.itemsImage == null)
						ImageLoader.itemsImage = ImageLoader.loadImage("item6");
					int iconHeight = ImageLoader.itemsImage.getHeight();
					int iconWidth = ImageLoader.itemsImage.getWidth() / 6;

					// 卡片名前绘制对应图标
					if (line.length() > 4)
					{
						// Resets the clip to a 240 by 320 area so the icon is not cut by a clip
						// left from earlier drawing.
						g.setClip(0,0,240,320);
						switch (line.substring(0, 4))
						{
							case "无敌卡片":
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 0,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								// The icon takes the place of the line's first two characters, and
								// the text moves right by the icon's height.
								line = line.substring(2);
								x += iconHeight;
								break;
							case "增速卡片":
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 1,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								line = line.substring(2);
								x += iconHeight;
								break;
							case "生命卡片":
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 2,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								line = line.substring(2);
								x += iconHeight;
								break;
							case "时间卡片":
								g.setClip(0,0,240,320);
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 3,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								line = line.substring(2);
								x += iconHeight;
								break;
							case "地雷卡片":
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 4,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								line = line.substring(2);
								x += iconHeight;
								break;
							case "快速卡片":
								Painter.drawRegion(g, ImageLoader.itemsImage,
									   iconWidth * 5,
									   0,
									   iconWidth,
									   iconHeight, 0,
									   x,
									   y + fontHeight / 2,
									   Graphics.LEFT | Graphics.VCENTER);
								line = line.substring(2);
								x += iconHeight;
								break;
						}
					}
				}
				// Reset again so the outlined text is never cut by a previous clip.
				g.setClip(0,0,240,320);
				drawOutlined(g, line, x, y, 0);
			}
		}
	}

	public static void drawOutlined(Graphics g, String str, int x, int y,
									int anchor)
	{
		// Eight copies offset one pixel in every direction in the first colour, then the string in
		// place in the second, give a one-pixel outline; the second colour stays set afterwards.
		g.setColor(2763306);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(16764799);
		g.drawString(str, x, y, anchor);
	}

	public PagedText(String text, int originX, int originY, int width,
					 int lineSpacing, int linesPerPage, Font font)
	{

		// Fixed layout of x 4, width 232 and five lines per page whatever originX, width and
		// linesPerPage are passed; splitText also breaks after full stops.
		setLayout(4, originY, 232, lineSpacing, 5, font);
		this.lines = FullScreenCanvas
			.splitText(text, 232, this.font);
		this.computePages();
	}



	/**
	 * 设置布局
	 */
	private void setLayout(int originX, int originY, int width,
						   int lineSpacing, int linesPerPage, Font font)
	{
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.lineSpacing = lineSpacing;
		this.linesPerPage = linesPerPage;
		this.font = font;
		fontHeight = this.font.getHeight();
	}

	/**
	 * 物品解说 Page Turn
	 * @return 翻页决定
	 */
	public final boolean turnPage(int direction)
	{
		// Direction 1 goes back a page and 2 forward, each kept within the page range. The result
		// is true only when asked to go forward from the last page, so the caller can react to the
		// end; other values change nothing.
		switch (direction)
		{
			case 1:
				if (this.pageIndex > 0)
					this.pageIndex--;
				break;
			case 2:
				if (this.pageIndex < this.pageCount - 1)
				{
					this.pageIndex++;
				}
				else
				{
					return true;
				}
			default:
				break;
		}
		return false;
	}

	public final boolean isLastPage()
	{
		// Also true when there are no pages, as 0 is not below -1.
		if (this.pageIndex < this.pageCount - 1)
			return false;
		return true;
	}

	/**
	 * 检测是否为第一页
	 */
	public final boolean isFirstPage()
	{
		if (this.pageIndex > 0)
			return false;
		return true;
	}
}
