package game;

import java.util.Random;

final class MathUtil
{
	private static final Random random = new Random();

	/**
	 * A uniform whole number between a and b, both ends included, given in either order.
	 */
	static int randomInt(int a, int b)
	{
		// abs(b - a) + 1 counts both ends. For example, randomInt(3, 2) is 2 + nextInt(2), so 2 or
		// 3.
		return Math.min(a, b) + random.nextInt(Math.abs(b - a) + 1);
	}

	/**
	 * True when the two rectangles share at least one pixel.
	 */
	static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// The comparisons are strict, so edges that only touch do not count: x 0 width 10 and x 10
		// share no pixel.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}
