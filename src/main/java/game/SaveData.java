/*
 * Keeps game data in three RMS record stores: "cjc" holds the game in progress, "player" holds a
 * byte table, and "HIGHT" holds a five-row high score table. Each save deletes its store,
 * recreates it and adds one record. Each load opens the store, creating it if absent, and reads
 * record 1. The data lives in static fields. The instance fields store, buffer and bufferPos are a
 * cursor that every method reuses, so calls on one instance must not interleave. The constructor
 * sizes playerData and loads it straight away.
 */
package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{

	public static byte[] playerData;

	public static byte hasSave = 0;
	public static byte mode;
	public static byte difficulty;
	public static int score;
	public static byte chosenIndex;

	public static byte monster;	
	public static byte mapIndex;  
	public static byte round;
	
	/**
	 * Each row holds three name codes and then a score at index 3, with rows ordered from highest
	 * score to lowest.
	 */
	static int[][] highScores = null;
	private RecordStore store;
	private byte[] buffer = null;
	/**
	 * Cursor into buffer for writeInt, or into the array passed to readInt; each save or load sets
	 * it to 0 before use.
	 */
	private int bufferPos = 0;
	
	public static void resetState()
	{
		hasSave = 0;
		chosenIndex = 13;
		mode = 0;
		difficulty = 1;
		score = 0;
		monster = 0;
		mapIndex = 0;
		round = 0;
	}
	
	public SaveData(GameCanvas canvas)
	{
		// Must be allocated before loadPlayer, which writes into it in place.
		playerData = new byte[Balance.table.length - 1];
		loadPlayer();
	}
	
	static void resetHighScores()
	{
		highScores = null;
		highScores = new int[5][4];
		for (int i = 0; i < highScores.length; i++)
		{
			highScores[i][0] = 0;
			highScores[i][1] = 0;
			highScores[i][2] = 0;
			highScores[i][3] = 0;
		}
	}
	
	public final void deleteGameRecord()
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
				store = null;
			}
			// The store must be closed before it can be deleted. If it does not exist, this throws
			// RecordStoreNotFoundException, a RecordStoreException, which is logged here, and
			// saving still goes on.
			RecordStore.deleteRecordStore("cjc");
			hasSave = 0;
			System.out.println("RMS is be del");
		}
		catch (RecordStoreException e)
		{
			System.out.println("DelRMS err:" + e);
		}
	}
	
	public final void saveGame()
	{
		try
		{
			// Deleting first makes the new record the store's first, with ID 1, which is the ID
			// loadGame reads.
			deleteGameRecord();
			store = RecordStore.openRecordStore("cjc", true);	
			buffer = null;
			bufferPos = 0;
			System.gc();
			// Layout: mode, difficulty, a 4-byte big-endian score, chosenIndex, monster, mapIndex,
			// round. That is 10 bytes, and the remaining 10 bytes are left as zero.
			buffer = new byte[20];
			buffer[bufferPos++] = mode;
			buffer[bufferPos++] = difficulty;
			writeInt(score);
			buffer[bufferPos++] = chosenIndex;
			buffer[bufferPos++] = monster;
			buffer[bufferPos++] = mapIndex; 
			buffer[bufferPos++] = round;
			store.addRecord(buffer, 0, buffer.length);
			hasSave = 1;
			store.closeRecordStore();
			store = null;
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println("save RMS err" + e);
		}
	}
	
	public final boolean loadGame()
	{
		try
		{		
			store = RecordStore.openRecordStore("cjc", true);			       
			// An empty store means there is no save, so defaults are restored and false is
			// returned.
			if (store.getNumRecords() == 0)
			{
				System.out.println("cr a RMS");
				resetState();
				store.closeRecordStore();
				store = null;
				return false;
			}			
			byte[] data = null;
			data = store.getRecord(1);
			bufferPos = 0;			
			mode = data[bufferPos++];
			difficulty = data[bufferPos++];
			// readInt moves bufferPos by 4, so chosenIndex is read from offset 6.
			score = readInt(data);
			chosenIndex = data[bufferPos++];
			monster = data[bufferPos++];			
			mapIndex = data[bufferPos++];  
			round = data[bufferPos++];	
			hasSave = 1;
			store.closeRecordStore();
			store = null;
			System.gc();			
			loadPlayer();
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Read err" + e);
		}
		return false;
	}

	public final void deletePlayerRecord()
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
				store = null;
			}
			RecordStore.deleteRecordStore("player");
			System.out.println("Del_RMS_Player");
		}
		catch (RecordStoreException e)
		{
			System.out.println("Del_RMS_Player err:" + e);
		}
	}
	/**
	 * Restores the first-run unlock table.
	 */
	public final void resetUnlocks()
	{
		deletePlayerRecord();
		loadPlayer();
	}

	//保存用户数据
	public final void saveUnlocks()
	{
		try
		{
			deletePlayerRecord();			
			store = RecordStore.openRecordStore("player", true);		
			buffer = null;
			bufferPos = 0;
			System.gc();
			// One byte longer than playerData, so the last byte of the record stays zero and
			// loadPlayer ignores it.
			buffer = new byte[playerData.length + 1];
			for (int i = 0; i < playerData.length; i++)
			{
				buffer[bufferPos++] = playerData[i];
			}				
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
			System.out.println("Save_Player err" + e);
		}
		System.gc();
	}

	//读取对象数据
	public final boolean loadPlayer()
	{
		try
		{
			store = RecordStore.openRecordStore("player", true);
			if (store.getNumRecords() == 0)
			{
				System.out.println("cr a RMS-player");
				// On first run only entry 0 is set to 1; every other entry is 0.
				for (int i = 1; i < playerData.length; i++)
				{
					playerData[i] = 0;
				}
				playerData[0] = 1;
				store.closeRecordStore();
				store = null;
				return false;
			}			
			byte[] data = store.getRecord(1);
			bufferPos = 0;	
			for (int i = 0; i < playerData.length; i++)
			{
				playerData[i] = data[bufferPos++];
			}		
			store.closeRecordStore();
			store = null;
			System.gc();
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Read_Player err" + e);
		}
		return false;
	}
	
	public final void addHighScore(int[] name, int newScore)
	{		
		loadHighScores();		
		int insertIndex = -1;
		
		//从后向前寻找记录位置
		for (int i = SaveData.highScores.length - 1; i >= 0; i--)
		{
			// Scanning upward from the last row, insertIndex ends at the highest row whose score
			// is below newScore. For scores 1000, 800, 600, 400, 200 and newScore 700, rows 4, 3
			// and 2 qualify, and row 1 (800) stops the scan, so insertIndex is 2. An equal score
			// is passed over, so newScore 600 lands at row 3, below the existing 600.
			if (newScore > SaveData.highScores[i][3])
			{
				insertIndex = i;
			}
			else if (newScore < SaveData.highScores[i][3])
			{
				break;
			}
		}		
		// Not higher than any row: the table is left unchanged and nothing is saved.
		if (insertIndex == -1)return;	
			
		// From the last row upward, each row copies the one above until insertIndex is reached, so
		// the old last row is dropped. i - 1 is never -1, because row 0 can only be reached as
		// insertIndex.
		for (int i = SaveData.highScores.length - 1; i >= 0; i--)
		{
			if (i != insertIndex)
			{
				//将该位置上的记录向后移动
				SaveData.highScores[i][0] = SaveData.highScores[i - 1][0];
				SaveData.highScores[i][1] = SaveData.highScores[i - 1][1];
				SaveData.highScores[i][2] = SaveData.highScores[i - 1][2];
				SaveData.highScores[i][3] = SaveData.highScores[i - 1][3];
			}
			else
			{
				//无法继续移动，将新纪录插入到该位置
				SaveData.highScores[i][0] = name[0];
				SaveData.highScores[i][1] = name[1];
				SaveData.highScores[i][2] = name[2];
				SaveData.highScores[i][3] = newScore;
				break;
			}
		}
		//保存新纪录到rms
		saveHighScores();
	}
	public final boolean loadHighScores()
	{
		// Reads always start from a zeroed table.
		resetHighScores();
		try
		{
			store = RecordStore.openRecordStore("HIGHT", true);		
			if (store.getNumRecords() == 0)
			{
				System.out.println("cr a RMS-ID_HIGHT");
				store.closeRecordStore();
				store = null;
				// An empty store leaves the table all zeros, so checkDefaults fills in the
				// defaults and saves them.
				checkDefaults();
				return false;
			}			
			byte[] data = null;
			data = store.getRecord(1);	
			bufferPos = 0;
			for (int i = 0; i < highScores.length; i++)
			{
				highScores[i][0] = readInt(data);
				highScores[i][1] = readInt(data);
				highScores[i][2] = readInt(data);
				highScores[i][3] = readInt(data);
			}
			store.closeRecordStore();
			store = null;
			checkDefaults();
			System.gc();
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Read_HIGHT err" + e);
		}
		return false;
	}
	
	//删除排行榜记录
	private void deleteHighScoreRecord()
	{
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
				store = null;
			}
			RecordStore.deleteRecordStore("HIGHT");
			System.out.println("Del_RMS_HIGHT");
		}
		catch (RecordStoreException e)
		{
			System.out.println("Del_RMS_HIGHT err:" + e);
		}
	}
	
	//保存排行榜到rms
	private void saveHighScores()
	{
		try
		{
			deleteHighScoreRecord();
			store = RecordStore.openRecordStore("HIGHT", true);
			buffer = null;
			bufferPos = 0;
			System.gc();
			if (highScores == null)
			{
				resetHighScores();
			}
			// 5 rows × 4 ints × 4 bytes = 80 (length << 2 << 2), plus one trailing byte, gives 81.
			buffer = new byte[(highScores.length << 2 << 2) + 1];
			for (int i = 0; i < highScores.length; i++)
			{
				writeInt(highScores[i][0]);
				writeInt(highScores[i][1]);
				writeInt(highScores[i][2]);
				writeInt(highScores[i][3]);
			}
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		}
		catch (Exception e)
		{
			System.out.println("Save_HIGHT err" + e);
		}
		System.gc();
	}
	
	private void writeInt(int data)
	{
		byte[] b = new byte[4];
		// Big-endian: for example, 1000 = 0x000003E8 is written as 00 00 03 E8.
		b[0] = (byte) (0xFF & data >> 24);
		b[1] = (byte) (0xFF & data >> 16);
		b[2] = (byte) (0xFF & data >> 8);
		b[3] = (byte) (0xFF & data);
		for (int i = 0; i < 4; i++)
		{
			buffer[bufferPos++] = b[i];
		}
	}
	
	private int readInt(byte[] data)
	{
		int d = 0;
		// Each mask removes the sign extension of a byte; 0xE8 reads as -24, which promotes to
		// 0xFFFFFFE8, and & 0xFF keeps only 0xE8. Because the masks do not overlap, + acts as a
		// bitwise OR.
		d = (0xFF000000 & data[bufferPos++] << 24)
				+ (0x00FF0000 & data[bufferPos++] << 16)
				+ (0x0000FF00 & data[bufferPos++] << 8)
				+ (0x000000FF & data[bufferPos++]);
		return d;
	}
	
	private void checkDefaults()
	{
		int i;
		boolean replace = false;
		// Six minimums and six name rows are defined, but only as many as highScores has rows
		// (five) are used.
		final int[] minScores =
		{
		    1000, 800, 600, 400, 200, 200
		};
		final int[][] defaultNames =
		{
		    {
		        1, 2, 3
		    },
		    {
		        4, 5, 6
		    },
		    {
		        7, 8, 9
		    },
		    {
		        2, 2, 2
		    },
		    {
		        3, 3, 3
		    },
		    {
		        6, 6, 6
		    },
		};
		
		// If any row is below its minimum, the whole table is replaced by the defaults. A freshly
		// zeroed table, where row 0 holds 0 < 1000, always takes this path.
		for (i = 0; i < highScores.length; i++)
		{
			if (highScores[i][3] < minScores[i])
			{
				replace = true;
				break;
			}
		}
		
		if (replace)
		{
			for (i = 0; i < highScores.length; i++)
			{
				highScores[i][0] = defaultNames[i][0];
				highScores[i][1] = defaultNames[i][1];
				highScores[i][2] = defaultNames[i][2];
				highScores[i][3] = minScores[i];
			}
			// Called after reading has finished, so resetting the shared cursor here does not
			// disturb a load.
			saveHighScores();
		}
	}
}
