package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one music track at a time from a track table. Each row holds the resource path index, the
 * MIME type index and a player id. Rows whose id is 1 are never created or played.
 */
public final class SoundManager
{
	//音乐开关
	public static boolean enabled = true;
	//音乐文件
	private String[] resourcePaths = null;
	//音乐种类
	private int[][] trackTable = null;	
	//是否循环播放
	private boolean[] loopFlags = null;
	//音乐文件格式
	private static final String[] mimeTypes =
	{
	    "audio/midi",
	    "audio/amr",
	    "audio/mmf",
	    "audio/x-wav"
	};
	//声音播放器
	private Player[] players = null;
	//单一播放器
	private Player player = null;	
	private boolean singleMode = false;
	//当前播放的音乐索引
	private int currentIndex = -1;	
	//循环次数
	private int loopCount = -1;
	//音量
	private static int volume = 100;
	
	//音乐播放管理器 构造函数
	public SoundManager(String[] paths, int[][] trackTable, boolean[] flags, boolean isSingleMode)
	{
		// The arrays are kept by reference, not copied, so later changes by the caller show
		// through here.
		resourcePaths = paths;
		this.trackTable = trackTable;
		loopFlags = flags;
		//始终使用单一播放器模式
		singleMode = true;
		if (!singleMode) createPlayers();
	}

	// 创建播放器
	private void createPlayers()
	{
		try
		{
			players = new Player[trackTable.length];
			for (int i = 0; i < trackTable.length; i++)
			{				
				createPlayer(trackTable[i][0]);
			}
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}
	
	//创建音乐播放器
	private void createPlayer(int index)
	{
		InputStream is = null;
		try
		{
			//播放器 id
			int id = trackTable[index][2];
			if (id == 1)return;
					
			// Column 0 selects the file path and column 1 selects the entry in mimeTypes, so both
			// must be valid indexes.
			is = getClass().getResourceAsStream(resourcePaths[trackTable[index][0]]);
			if (is == null)return;
			
			if (!singleMode)
			{
				players[index] = Manager.createPlayer(is, mimeTypes[trackTable[index][1]]);
				players[index].realize();
				players[index].prefetch();
				VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
				vc.setLevel(volume);
			}
			else
			{
				player = Manager.createPlayer(is, mimeTypes[trackTable[index][1]]);
				player.realize();
				player.prefetch();
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(volume);
			}
			// The stream is closed only after prefetch, once the player has read what it needs. If
			// an exception is thrown first, it is closed in the catch.
			is.close();
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				if (is != null)is.close();
			}
			catch (Exception ce)
			{
				ce.printStackTrace();
			}
		}
	}
	
	// 音量调整
	public final void adjustVolume(byte direction)
	{
		if (direction == 0)
		{
			// Volume moves in steps of 20 and stays between 20 and 100. For example, 100 goes to
			// 80, 60, 40, 20 and stops at 20.
			if (volume > 20) volume -= 20;
		}
		else if (volume < 100)
		{
			volume += 20;
		}
		// With no player yet, or after a release, the next player created takes the new volume.
		if (player == null)return;
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		vc.setLevel(volume);
	}

	//根据不同的播放器进行调整	
	public final void play(int index, int count)
	{
		//如果背景不可见
		if (GameCanvas.hidden)
		{
			//记录待播放的音乐
			if (index != currentIndex)releasePlayer(currentIndex);
			currentIndex = index;
			// While the canvas is hidden the request is only recorded, so resume can
			// start it later; another track's player is released first, so resume builds this one.
			loopCount = count;	
			return;
		}
		try
		{
			//判断音乐开关
			if (!enabled)return;
			if (index == -1)return;
			if (trackTable[index][2] == 1)return;
			
			if (!singleMode)
			{				
				if (players[index] == null)return;				
				if (index != currentIndex && currentIndex != -1)stopPlayer(currentIndex);
				//跟踪到状态400时,意味着播放器当前正在回放，因此播放器无需再 启动，再次调用start()将被忽略；
				if (players[index].getState() != Player.STARTED)
				{
					//当播放器处于配置状态时，先调用播放器的prefetch()方法
					players[index].prefetch();
					//将播放器的播放位置设置成0
					if (players[index].getMediaTime() != 0L)players[index].setMediaTime(0L);
					//播放器循环次数
					players[index].setLoopCount(count);
					//调用播放器的start()方法开始播放多媒体文件
					players[index].start();
				}
			}
			else
			{
				if (player == null)
				{
					createPlayer(index);
				}
				else if (index != currentIndex && currentIndex != -1)
				{
					try
					{
						// Switching tracks releases the old single player and then builds a new
						// one for the requested index. The argument to releasePlayer only picks
						// the table row checked for id 1.
						releasePlayer(index);
						createPlayer(index);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// If createPlayer returned early (id 1 or a missing resource), player is still
				// null here and the outer catch swallows the exception.
				if (player.getState() != Player.STARTED)
				{
					player.prefetch();
					// Rewinding before start makes a replayed track begin from the start.
					if (player.getMediaTime() != 0L)player.setMediaTime(0L);
					player.setLoopCount(count);
					player.start();
				}
			}
			//记录当前播放的音乐
			currentIndex = index;
			loopCount = count;
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}
	
	//停止音乐播放
	public final void stop()
	{
		stopPlayer(currentIndex);
	}
	
	//根据不同的播放器进行停止播放
	private void stopPlayer(int index)
	{
		//如果播放器为-1，表示其播放器未被初始化
		if (index == -1)return;
		
		try
		{
			// Tracks with id 1 never got a player, so there is nothing to stop.
			if (trackTable[index][2] == 1)return;
			
			if (singleMode)
			{
				if (player == null)return;
				//只要处于started状态，就必须调用其stop()方法
				//当播放器处于prefetched状态时，不必调用stop()方法。
				if (player.getState() == Player.STARTED)
				{
					player.stop();
					//把播放器的播放位置重设成0
					player.setMediaTime(0L);
				}
			}
			else
			{
				if (players == null)return;			
				if (players[index] == null)return;
				if (players[index].getState() == Player.STARTED)
				{
					players[index].stop();
					players[index].setMediaTime(0L);
				}
			}
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}

	//释放播放器
	private void releasePlayer(int index)
	{
		try
		{
			stopPlayer(index);			
			if (!singleMode)
			{
				if (players[index] == null)return;
				//deallocate 表示释放
				players[index].deallocate();
				//表示关闭
				players[index].close();
				players[index] = null;				
			}
			else
			{
				if (player == null)return;
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}

	//根据不同的情况进行播放器的释放
	public final void release()
	{
		if (singleMode)
		{
			// In single mode, row 0 is passed only for the id check in stopPlayer; the shared
			// player is released whatever that row's id.
			releasePlayer(0);
		}
		else
		{
			for (int i = 0; i < trackTable.length; i++)releasePlayer(i);
		}
		System.gc();
	}

	//停止所有声音播放
	public final void pause()
	{
		stop();
	}

	//延迟播放 ，一秒
	public final void resume()
	{
		try
		{
			Thread.sleep(1000L);
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
		// Only tracks marked to loop are restarted after the pause. One-shot sounds stay stopped.
		if (currentIndex != -1 && loopFlags[currentIndex])play(currentIndex, loopCount);
	}
}
