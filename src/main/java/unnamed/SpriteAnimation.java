/*
 * Plays a frame-based sprite animation read from a binary stream. load fills the atlas regions,
 * the per-frame part lists, the hit and draw boxes, and the sequences of frame indices with tick
 * durations, then starts sequence 0. It must run before any other method, and the public image
 * must be set before draw. Each tick the caller steps the timer with advanceLooping or
 * advanceClamped and reads the current frame's boxes through the getters. draw then builds that
 * frame from its parts at x, y.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Painter;

// sprite 动画
public final class SpriteAnimation
{
	public Image		image;
	private short[]		regions;
	private short[][]	frameParts;
	private byte[][]	hitBounds;
	private byte[][]	drawBounds;
	private short[][]	sequenceFrames;
	private short[][]	frameDurations;

	/**
	 * Ticks left on the current frame; the advance methods decrement it once per call.
	 */
	private short		frameTimer;			// count down from duration value to 0, then restarted
	/**
	 * Public; assigning it directly skips the frame and timer reset that setSequence does.
	 */
	public int			sequence;

	private int			frameIndex;			// index of the current frame in animation sequence

	/**
	 * When set, draw and the left-edge getters reflect the frame around x.
	 */
	public boolean		mirrored;
	public int 			x;
	public int			y;
	private short[]		sequenceLengths;

	private short		offsetX	= 0;
	private short		offsetY	= 0;

	public final void load(DataInputStream dis) throws IOException
	{
		// 文件头
		dis.readShort();
		dis.readShort();
		dis.readInt();
		dis.readUTF();

		// Image sheet regions
		// 被切割的不同帧画面
		this.regions = new short[dis.readShort() << 2];
		readShorts(
			dis, this.regions, 0, this.regions.length);

		// Frame parts
		// 不同帧画面组成需要几个画面部分
		this.frameParts = new short[dis.readShort()][];
		for (int i = 0; i < this.frameParts.length; i++)
		{
			// Four shorts per part: region index, flip flags (bit 0 horizontal, bit 1 vertical),
			// and x and y offsets from the sprite origin.
			this.frameParts[i] = new short[dis.readUnsignedShort() << 2];
			readShorts(
				dis, this.frameParts[i], 0,
				this.frameParts[i].length);
		}

		// Hit zones
		this.hitBounds = new byte[this.frameParts.length][4];
		this.drawBounds = new byte[this.frameParts.length][4];
		for (int i = 0; i < hitBounds.length; i++)
		{
			// Boxes arrive as two corners and are turned into x, y, width, height: corners 2, 3,
			// 10, 15 become 2, 3, 8, 12. Each value is a signed byte, so it lies in -128 to 127.
			this.hitBounds[i] = readRect(dis, 4);
			this.hitBounds[i][2] -= this.hitBounds[i][0];
			this.hitBounds[i][3] -= this.hitBounds[i][1];
		}

		// Draw zones
		for (int i = 0; i < this.drawBounds.length; i++)
		{
			this.drawBounds[i] = readRect(dis, 4);
			this.drawBounds[i][2] -= this.drawBounds[i][0];
			this.drawBounds[i][3] -= this.drawBounds[i][1];
		}

		// 单个画面合并为序列,组成完整的动画序列
		int len = dis.readUnsignedShort();

		// Each sequence lists frame indices into frameParts, each with its duration in ticks.
		this.sequenceLengths = new short[len];

		this.sequenceFrames = new short[len][];
		this.frameDurations = new short[len][];

		for (int i = 0; i < len; ++i)
		{
			int frameCount = dis.readUnsignedShort();

			this.sequenceLengths[i] = (short) frameCount;

			this.sequenceFrames[i] = new short[frameCount];
			this.frameDurations[i] = new short[frameCount];

			for (int s = 0; s < frameCount; ++s)
			{
				this.sequenceFrames[i][s] = dis.readShort();
				this.frameDurations[i][s] = dis.readShort();
			}
		}

		// Sprite is currently displaying its initial frame
		this.sequence = 0;
		// Sequence must be set first, as show reads that sequence's first duration.
		this.show();
		this.mirrored = false;

	}

	public final void show()
	{
		this.frameIndex = 0;
		this.frameTimer = this.frameDurations[this.sequence][this.frameIndex];
	}

	public final void setSequence(int seq)
	{
		// Asking for the running sequence returns early, so calling this every tick does not
		// restart the animation.
		if (this.sequence == seq)
			return;
		this.sequence = seq;
		this.frameIndex = 0;
		this.frameTimer = this.frameDurations[this.sequence][this.frameIndex];
	}

	private int currentFrame()
	{
		return (this.sequenceFrames[this.sequence][this.frameIndex]);
	}

	public final boolean advanceLooping()
	{
		// With durations 2 and 1, calls return false, false, true: the third tick wraps back to
		// frame 0.
		if (--this.frameTimer <= 0)
		{
			if (++this.frameIndex >= this.sequenceFrames[this.sequence].length)
			{
				this.frameIndex = 0;
				this.frameTimer = this.frameDurations[this.sequence][
					this.frameIndex];
				return true;
			}

			this.frameTimer = this.frameDurations[this.sequence][
				this.frameIndex];
		}
		return false;
	}

	public final boolean advanceClamped()
	{
		// Stays on the last frame; once its timer runs out, every further call returns true,
		// because the timer keeps falling below zero.
		if (--this.frameTimer <= 0)
		{
			if (this.frameIndex >= this.sequenceFrames[this.sequence].length -
				1)
				return true;

			++this.frameIndex;
			this.frameTimer = this.frameDurations[this.sequence][
				this.frameIndex];
		}
		return false;
	}

	public final int getHitLeft()
	{
		// Mirroring reflects the box around x: left 3 and width 10 become left -13.
		if (mirrored)
			return -hitBounds[currentFrame()][0] - hitBounds[currentFrame()][2];
		else
			return hitBounds[currentFrame()][0];
	}

	public final int getHitTop()
	{
		return hitBounds[currentFrame()][1];
	}

	public final int getHitWidth()
	{
		return hitBounds[currentFrame()][2];
	}

	public final int getHitHeight()
	{
		return hitBounds[currentFrame()][3];
	}

	public final int getBodyLeft()
	{
		if (mirrored)
			return -drawBounds[currentFrame()][0] - drawBounds[currentFrame()][
				2];
		else
			return drawBounds[currentFrame()][0];
	}

	public final int getBodyTop()
	{
		return drawBounds[currentFrame()][1];
	}

	public final int getBodyWidth()
	{
		return drawBounds[currentFrame()][2];
	}

	public final int getBodyHeight()
	{
		return drawBounds[currentFrame()][3];
	}

	/**
	 * Same as the draw box's left edge, but never mirrored.
	 */
	public final int getReleaseX()
	{
		return drawBounds[currentFrame()][0];
	}

	public final int getReleaseY()
	{
		return drawBounds[currentFrame()][1];
	}

	public final void draw(Graphics g)
	{
		if (this.frameIndex < 0)
			return;
		if (this.frameIndex > this.sequenceFrames[this.sequence].length)
			return;
		int baseX = x, baseY = y;

		boolean mirrored = this.mirrored;
		short frameIdx = this.sequenceFrames[this.sequence][this.frameIndex];
		short parts[] = this.frameParts[frameIdx];
		int i = 0;

		for (; i < parts.length; i+=4)
		{
			// Masks treat the stored shorts as unsigned values.
			int regionIndex = (parts[i] & 0xffff) << 2;
			final int attrField = parts[i + 1] & 0xffff;
			short srcX = this.regions[regionIndex];
			short srcY = this.regions[regionIndex + 1];
			short width = this.regions[regionIndex + 2];
			short height = this.regions[regionIndex + 3];
			// Mirroring toggles each part's own horizontal flag.
			boolean xFlip = mirrored ^ (attrField & 1) != 0;
			boolean yFlip = (attrField & 2) != 0;       //YFlip:垂直翻转
			int dx;
			// When mirrored, the part's x offset is negated.
			if(mirrored)
				dx = baseX - parts[i+2];
			else
				dx = baseX + parts[i+2];
			int dy = baseY + parts[i + 3];	//y + offset-y
			// Shifting a flipped part back by its size keeps it on the mirror-image span: with no
			// part flag, an offset of 5 and width 8 cover baseX+5 to +13 normally and baseX-13 to
			// -5 when mirrored.
			dx -= (xFlip ? width : 0);
			dy -= (yFlip ? height : 0);

			// 旋转参数
			int rotation =     !xFlip && !yFlip ? 0
							: xFlip && !yFlip ? 2
							: !xFlip && yFlip ? 1
							: 3;

			Painter.drawRegion(g, this.image, srcX, srcY, width, height,
					   rotation, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static byte[] readRect(DataInputStream dis, int bands)
	throws IOException
	{
		// Always reads exactly four bytes.
		byte rect[] = new byte[4];
		// The bands argument is not used.
		dis.readFully(rect, 0, 4);
		return (rect);
	}

	private static void readShorts(
		DataInputStream dis, short buf[], int off, int len) throws IOException
	{
		// Reads len big-endian shorts into buf starting at off.
		for (int i = 0; i < len; ++i)
			buf[off + i] = dis.readShort();
	}
}
