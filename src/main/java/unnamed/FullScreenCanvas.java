/*
 * Full-screen canvas that paints nothing itself, with a static helper that wraps a string into
 * lines no wider than a pixel limit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FullScreenCanvas extends Canvas
{
	public FullScreenCanvas()
	{
		setFullScreenMode(true);
	}

	public final void paint(Graphics g)
	{}

	/**
	 * Grows a line one character at a time. Once its width reaches limitWidth, it breaks after the
	 * current space or full stop, or after the last one seen on the line, or else before the
	 * current character. The last character always closes the final line unmeasured, so an empty
	 * string gives no lines.
	 */
	public static String[] splitText(String str, int limitWidth, Font font)
	{
		int strLen = str.length();
		int current = 0;
		int relatedIndex = 0;
		int endIndex = 0;
		int lastWhite_Space_Index = 0;

		final Vector vector = new Vector();

		for(int i = relatedIndex ; i < strLen; i++)
		{
			boolean flag = false;

			char currentChar = str.charAt(i);

			if(i != strLen-1)
			{
				if(currentChar == ' '                     //默认分割
				   || currentChar == '.')
					lastWhite_Space_Index = i;

				current = font.substringWidth(str, relatedIndex
													 , i - relatedIndex + 1);
				if(current >= limitWidth)
				{
					// 计算紧跟当前所处的空格位置,确保无出界后换行
					if(currentChar == ' '
					   || currentChar == '.')
						endIndex = i + 1;
					// 没有空格存在
					else if(lastWhite_Space_Index <= relatedIndex)
						endIndex = i;
					// 存在空格
					else
						endIndex = lastWhite_Space_Index + 1;

					flag = true;
				}
			}
			// 最后一个字符,剩余部分作为一行
			else
			{
				endIndex = i + 1;
				flag = true;
			}

			if(flag)
			{
				Object section = str
					.substring(relatedIndex, endIndex);
				vector.addElement(section);
				relatedIndex = endIndex;
			}

		}
			String[] out = new String[ vector.size() ];
			vector.copyInto( out );
			return out;
	}
}
