package game;

/**
 * The rules' numbers, and the state that the error screen and the key handler publish.
 */
final class Balance
{
	/**
	 * Row 0 is the player's character, rows 1-4 the four opponents. Columns: [0] carried stones
	 * that still let the character walk freely, [1] step in px, [2]..[6] the turn and stagger
	 * timers in frames, [7] the damage that ends a round.
	 */
	static final short[][] table =
	{
		{ 3, 6, 3, 10, 10, 5, 2, 50 },
		{ 3, 4, 3, 10, 10, 5, 2, 20 },
		{ 3, 4, 3, 10, 10, 5, 2, 24 },
		{ 3, 4, 3, 10, 10, 5, 2, 28 },
		{ 3, 4, 3, 10, 10, 5, 2, 30 },
	};

	static int xMargin = 20;

	/**
	 * The backdrop colour of each of the four maps.
	 */
	static final int[] colors = { 0x6fa8dc, 0x93c47d, 0xf6b26b, 0x8e7cc3 };
	static final int[] bgIndexes = { 0, 1, 2, 3 };

	/**
	 * One row per spawn level of the dodge battle: [0] seconds into the battle after which the
	 * level rises (the last row's is never reached), [1] frames between throws, then cumulative
	 * percent cut-offs for throwing 1, 2 or 3 creatures at once.
	 */
	static final short[][] thresholds =
	{
		{ 10, 30, 70, 95, 100 },
		{ 25, 20, 50, 85, 100 },
		{ 999, 12, 30, 70, 100 },
	};
	static int levelIndex = 0;

	/**
	 * Per difficulty, cumulative percent cut-offs choosing the thrown kind 0, 1 or 2.
	 */
	static final int[][] probTable = { { 45, 85 }, { 35, 70 }, { 25, 55 } };

	/**
	 * Per opponent, the seconds of the dodge battle and of the attack battle on easy.
	 */
	private static final byte[][] battleSeconds = { { 30, 60 }, { 35, 60 }, { 40, 60 }, { 45, 60 } };

	/**
	 * Base names of the five characters' sprite and image files.
	 */
	static final String[] monsterNames = { "girl", "zombieA", "zombieB", "zombieC", "zombieD" };

	/**
	 * Set when the game loop fails. gameState then holds the failing scene's id as text and
	 * errorDetail the exception's text.
	 */
	static int errorCode;
	static String errorDetail;
	static String gameState;
	/**
	 * The slot of the last key code, or -1 when the code maps to no slot.
	 */
	static byte pendingKey;
	static boolean keyChanged;
	static boolean debugMode = false;

	/**
	 * A battle's time in seconds: column 0 the dodge battle, column 2 the attack battle. Each
	 * difficulty step makes the dodge battle 5 seconds longer and the attack battle 10 shorter.
	 */
	static byte battleTime(int round, int monster, int column, int gameType, int difficulty)
	{
		// Column 0 is the dodge battle and any other column is the attack battle. The monster
		// counts from 1, so 0 would index before battleSeconds. For example, monster 4 on
		// difficulty 2 gets 45 + 10 = 55 s.
		if (column == 0)
			return (byte) (battleSeconds[monster - 1][0] + 5 * difficulty);
		// For example, monster 2 on difficulty 2 gets 60 - 20 = 40 s. Difficulties up to 2 keep
		// both results far inside a byte.
		return (byte) (battleSeconds[monster - 1][1] - 10 * difficulty);
	}

	/**
	 * The letter of a name-entry value 1-26; 0 is a blank.
	 */
	static char letter(int value)
	{
		// A value outside 0-26 throws StringIndexOutOfBoundsException.
		return " ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(value);
	}

	static boolean cheatsEnabled()
	{
		return debugMode;
	}
}
