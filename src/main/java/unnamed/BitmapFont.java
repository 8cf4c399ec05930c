package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 使用位图字体
public final class BitmapFont
{
	private int	ascent; // distance from the top of the font (baseline) image to where the glyphs baseline is located
	private int	spacing; // space between each rendered character
	private int	descent;
	private int	spaceWidth; // width of the space character
	private int						glyphRectCount; // how many glyph rectangles are in this font
	private int						charCount; // how many characters are supported
	private short[][]				glyphRects; // list of glyph rectangles in the fonts image: x, y, w, h, draw offset x, draw offset y
	private char[]					charKeys; // all supported character by the font (sorted, for binary search)
	private short[][]				charGlyphIndices; // store list of rectangles making up a character
	private Image					atlas; // the font texture atlas

	protected BitmapFont() {}

	/**
	 * 创建位图字体
	 */
	public BitmapFont(DataInputStream in_file)
	{
		try
		{
			// File layout: header byte, glyph rectangles, font metrics, character table, then PNG
			// data up to the end of the stream.
			in_file.readByte(); // header byte, not used

			// read sub-image glyph rectangles in the font texture atlas
			glyphRectCount = in_file.readUnsignedByte();
			glyphRects = new short[glyphRectCount][6];
			for (int i = 0; i < glyphRectCount; i++)
			{
				glyphRects[i][0] = (short)in_file.readUnsignedByte();
				glyphRects[i][1] = (short)in_file.readUnsignedByte();
				glyphRects[i][2] = (short)in_file.readUnsignedByte();
				glyphRects[i][3] = (short)in_file.readUnsignedByte();
				// The draw offsets are read signed, unlike the rectangle bytes, so glyphs can be
				// shifted in either direction.
				glyphRects[i][4] = (short)in_file.readByte();
				glyphRects[i][5] = (short)in_file.readByte();
			}

			// global font properties
			ascent = in_file.readUnsignedByte();
			spacing = in_file.readByte();
			descent = in_file.readUnsignedByte();
			spaceWidth = in_file.readUnsignedByte();

			// unicode mapping for each character
			charCount = in_file.readUnsignedByte(); //读数量
			// findChar does a binary search, so the file must list the characters in ascending
			// order or lookups fail.
			charKeys = new char[charCount];
			charGlyphIndices = new short[charCount][];
			for (int c = 0; c < charCount; c++)
			{
				// note: charKeys must be sorted for binary search!
				charKeys[c] = in_file.readChar();                        //读取字符
				int glyphSubCount = in_file.readUnsignedByte();          //读取数量
				charGlyphIndices[c] = new short[glyphSubCount];

				for (int g = 0; g < glyphSubCount; g++)
				{
					charGlyphIndices[c][g] = (short)
											 in_file.readUnsignedByte(); //读
				}
			}

			// png image load
			// available() is relied on to give the size of the whole remaining PNG, which is read
			// in full.
			byte pngData[] = new byte[in_file.available()];
			in_file.readFully(pngData);
			atlas = Image.createImage(pngData, 0, pngData.length);

			in_file.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * 获取一个字符的宽度
	 */
	private int charWidth(char ch)
	{
		int i = 0;                                                    // 字符在charKeys中的index
		short[] glyphRect = (i = findChar(ch, 0, this.charKeys.length - 1))     //glyphRect映射对象
											   == -1 ? null
											   : this.glyphRects[
								this.charGlyphIndices[i][0]];
		// A character missing from the table measures 0, except space, which uses spaceWidth.
		if (glyphRect == null)
		{
			if (ch == ' ')
				return this.spaceWidth;
			System.out.println("Character " + ch + " not found");
			return 0;
		}
		// As in drawChar, a character built from several glyph rectangles is as wide as the widest.
		int width = glyphRect[2];
		for (int s = 1; s < this.charGlyphIndices[i].length; s++)
			width = Math.max(width, this.glyphRects[this.charGlyphIndices[i][s]][2]);
		return width;
	}

	/**
	 * 查找某个字符在this.charKeys出现的Index(二分查找)
	 */
	private int findChar(char ch, int low, int high)
	{
		while (high >= low)
		{
			int i = (low + high) / 2;
			if (this.charKeys[i] == ch)
				return i;
			if (ch < this.charKeys[i])
				high = i - 1;
			else
				low = i + 1;
		}
		return -1;
	}

	/**
	 * 渲染位图字符
	 */
	private int drawChar(Graphics g, char ch, int x, int y)
	{
		if (ch == ' ')
			return spaceWidth;
		int i = 0;
		i = findChar(ch, 0, charKeys.length - 1);
		if(i == -1)
			return 0;
		short[] glyphs = charGlyphIndices[i];

		// A character may be built from several glyph rectangles drawn at one position; the widest
		// gives its advance.
		int maxWidth = drawGlyph(g, glyphRects[glyphs[0]], x, y);
		for(int s = 1; s < glyphs.length; s++)
			maxWidth = Math.max(maxWidth, drawGlyph(g, glyphRects[glyphs[s]], x, y));

		return maxWidth;
	}

	/**
	 * 绘制某个字形在png中的区域图像
	 */
	private int drawGlyph(Graphics g, short[] glyphRect, int x, int y)
	{
		x -= glyphRect[4];
		y -= glyphRect[5];
		// The clip limits the drawn atlas to this glyph's rectangle and is left set after drawing.
		g.setClip(x, y, glyphRect[2], glyphRect[3]);
		g.drawImage(atlas, x - glyphRect[0], y - glyphRect[1], Graphics.LEFT | Graphics.TOP);
		return glyphRect[2];
	}

	// 字符串宽度(含字符间距)
	private int stringWidth(char[] chars)
	{
		// Spacing goes between characters only: three characters add two spacings.
		if (chars.length <= 0)
			return 0;
		int w = 0;
		w += charWidth(chars[0]);
		for(int i = 1; i < chars.length; i++)
		{
			w += charWidth(chars[i]);
			w += spacing;
		}
		return w;
	}

	/**
	 * 绘制字符串
	 * @return string_width
	 */
	public final int drawString(Graphics g, String word, int x, int y,
	int anchor)
	{
		char[] chars = word.toCharArray();


		// y is a baseline, so TOP shifts down by ascent and BOTTOM shifts up by descent.
		if ((anchor & Graphics.TOP) != 0)
			y += ascent;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= descent;
		else if ((anchor & Graphics.VCENTER) != 0)
			y += ascent/2;

		int strWidth = 0;
		if ((anchor & Graphics.RIGHT) != 0)
		{
			strWidth = stringWidth(chars);
			x -= strWidth;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			strWidth = stringWidth(chars);
			x -= strWidth/2;
		}

		int i = 0;
		// Left-anchored text is measured while drawing, which adds one trailing spacing; right-
		// and centre-anchored text returns the width measured beforehand.
		if(strWidth == 0)
		{
			for(; i < chars.length; i++)
			{
				strWidth += drawChar(g, chars[i], x + strWidth, y);
				strWidth += spacing;
			}
		}
		else
		{
			for(i = 0; i < chars.length; i++)
			{
				x += drawChar(g, chars[i], x, y);
				x += spacing;
			}
		}
		return strWidth;
	}

	public final int getAscent()
	{
		return ascent;
	}
}
