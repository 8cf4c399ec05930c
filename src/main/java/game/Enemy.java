package game;

import unnamed.SpriteAnimation;

/**
 * One thrown or carried creature: its sprite and its speed in px per frame. In the enemy grid a
 * sprite.x of -1 marks the cell as empty.
 */
final class Enemy
{
	/**
	 * Slots and kinds of the current battle's enemy grid.
	 */
	static int slotCount;
	static int typeCount;

	SpriteAnimation sprite;
	byte vx;
	byte vy;

	Enemy(SpriteAnimation sprite)
	{
		this.sprite = sprite;
	}

	void step()
	{
		sprite.advanceLooping();
	}

	/**
	 * Keeps the creature from falling below the given y.
	 */
	void clampTo(int limit)
	{
		// Only ever moves the creature up. One already above the limit keeps its y.
		if (sprite.y > limit)
			sprite.y = limit;
	}

	void reset()
	{
		// -1 is the grid's empty mark, so this frees the cell for the next throw.
		sprite.x = -1;
		vx = 0;
		vy = 0;
	}
}
