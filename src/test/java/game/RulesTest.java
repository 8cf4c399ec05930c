/*
 * Builds a fresh lane set and player before each test, so no test sees another's stones. The
 * player is the girl sprite at x 120, with chosenIndex 0 and invincibility off. Tests then call
 * MoveController and read the static GameCanvas fields it fills, such as laneIndex and
 * playerLanes.
 */
package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

import unnamed.SpriteAnimation;

/**
 * The rules the battles rest on, without the phone: the random and overlap helpers, the battle
 * clock, the creatures, and MoveController's damage, lanes and stagger.
 */
public class RulesTest
{
	private static SpriteAnimation sprite(String name) throws Exception
	{
		SpriteAnimation sprite = new SpriteAnimation();
		sprite.load(new DataInputStream(RulesTest.class.getResourceAsStream("/" + name + ".dat")));
		return sprite;
	}

	private MoveController player;

	@Before
	public void tenFreeLanes() throws Exception
	{
		// Three kinds of ten cells each, all on the chicken2 sprite. Later tests treat playerLanes
		// as ten lanes.
		Enemy[][] kinds = new Enemy[3][10];
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < 10; i++)
				kinds[k][i] = new Enemy(sprite("chicken2"));
		MoveController.initLanes(kinds[0], kinds[1], kinds[2]);
		GameCanvas.chosenIndex = 0;
		GameCanvas.invincible = false;
		player = new MoveController(sprite("girl"), (byte) 0);
		player.body.x = 120;
	}

	@Test
	public void randomIntCoversBothEndsInEitherOrder()
	{
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 2000; i++)
		{
			// The second call passes its bounds in reverse order. Shifting up by 3 maps -3 and -2
			// to seen[0] and seen[1], while down's values 2 and 3 index seen directly.
			int up = MathUtil.randomInt(-3, -2), down = MathUtil.randomInt(3, 2);
			assertTrue(up == -3 || up == -2);
			assertTrue(down == 2 || down == 3);
			seen[up + 3] = true;
			seen[down] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);
	}

	@Test
	public void rectanglesOverlapOnlyWhenTheyShareAPixel()
	{
		// The pixels (9, 9) overlap. Each rectangle covers 0-9 or 9-18, so pixel 9 is shared.
		assertTrue(MathUtil.overlaps(0, 0, 10, 10, 9, 9, 10, 10));
		assertTrue(MathUtil.overlaps(0, 0, 100, 100, 40, 40, 5, 5));
		// Touching edges share nothing: x2 < x1 + w1 is 10 < 10, which is false.
		assertFalse(MathUtil.overlaps(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(MathUtil.overlaps(0, 0, 10, 10, 0, 10, 10, 10));
	}

	@Test
	public void battleClockFollowsOpponentAndDifficulty()
	{
		// Opponent 1's dodge battle on easy lasts 30 s. Opponent 4 on difficulty 2 gets 45 + 5 * 2
		// = 55 s.
		assertEquals(30, Balance.battleTime(0, 1, 0, 0, 0));
		assertEquals(45 + 10, Balance.battleTime(0, 4, 0, 0, 2));
		// Column 2 is the attack battle: 60 s on easy, and 60 - 10 * 2 = 40 on difficulty 2. The
		// round and game type do not change the result.
		assertEquals(60, Balance.battleTime(0, 1, 2, 0, 0));
		assertEquals(40, Balance.battleTime(0, 2, 2, 2, 2));
	}

	@Test
	public void aFreshSpriteHoldsItsFirstFrameForTheFrameDuration() throws Exception
	{
		// every sequence of girl.dat is one frame of 4 ticks
		SpriteAnimation girl = sprite("girl");
		for (int tick = 1; tick < 4; tick++)
			assertFalse("tick " + tick, girl.advanceLooping());
		assertTrue(girl.advanceLooping());
	}

	@Test
	public void creatureStaysAboveTheLimitAndEmptiesItsCell() throws Exception
	{
		Enemy creature = new Enemy(sprite("chicken"));
		creature.sprite.y = 330;
		creature.clampTo(320);
		assertEquals(320, creature.sprite.y);
		creature.sprite.y = 200;
		creature.clampTo(320);
		assertEquals(200, creature.sprite.y);
		creature.vx = 3;
		creature.vy = -9;
		creature.reset();
		assertEquals(-1, creature.sprite.x);
		assertEquals(0, creature.vx);
		assertEquals(0, creature.vy);
	}

	@Test
	public void hitsAddDamageUpToTheCapAndStonesTakeALane()
	{
		// A kind-1 hit under the cap adds 4 damage and sets a cooldown of 20. It also puts a stone
		// in the player's first lane at x 0, showing sequence 8.
		assertFalse(player.takeHit(1, (byte) 0));
		assertEquals(4, player.progress);
		assertEquals(20, player.cooldown);
		assertEquals(1, GameCanvas.laneIndex[0]);
		assertEquals(0, GameCanvas.playerLanes[0][1].sprite.x);
		assertEquals(8, GameCanvas.playerLanes[0][1].sprite.sequence);
		assertEquals(1, MoveController.countActive());

		// kinds 0 and 2 add 7 and 10 but leave no creature on the head
		assertFalse(player.takeHit(0, (byte) 0));
		assertFalse(player.takeHit(2, (byte) 0));
		// 4 + 7 + 10 = 21.
		assertEquals(21, player.progress);
		assertEquals(1, MoveController.countActive());

		GameCanvas.invincible = true;
		player.takeHit(2, (byte) 0);
		assertEquals(21, player.progress);
		GameCanvas.invincible = false;

		// From 47, a kind-1 hit would reach 51. Damage stops at the cap of 50, the call returns
		// true, and no new stone is placed.
		player.progress = Balance.table[0][7] - 3;
		assertTrue(player.takeHit(1, (byte) 0));
		assertEquals(Balance.table[0][7], player.progress);
		assertEquals(1, MoveController.countActive());
	}

	@Test
	public void noFreeLaneTakesNothing()
	{
		// Resetting progress before each of ten opponent hits fills every lane.
		for (int i = 0; i < GameCanvas.playerLanes.length; i++)
		{
			player.progress = 0;
			player.takeHit(1, (byte) 1);
		}
		assertEquals(10, MoveController.countActive());
		player.cooldown = 0;
		player.progress = 0;
		// With all lanes taken, a further hit returns false and sets no cooldown.
		assertFalse(player.takeHit(1, (byte) 1));
		assertEquals(0, player.cooldown);
		// the opponent's lanes show sequence 14
		assertEquals(14, GameCanvas.playerLanes[9][1].sprite.sequence);
	}

	private void carryStones(int count)
	{
		for (int i = 0; i < count; i++)
			player.takeHit(1, (byte) 0);
		// refreshView makes the body's sequence match the stones now carried.
		player.refreshView();
	}

	@Test
	public void threeStonesStaggerThePlayerIntoAFall()
	{
		// Three stones give sequence 1. Two presses of 2 while mirrored start stagger sequence 3.
		carryStones(3);
		assertEquals(1, player.body.sequence);
		player.body.mirrored = true;
		player.handleInput((byte) 2);
		player.handleInput((byte) 2);
		assertEquals(3, player.body.sequence);
		int ticks = 0;
		// The tick caps end the loops if a stagger never ends.
		while (player.body.sequence == 3 && ticks++ < 50)
			player.tick();
		assertEquals(4, player.body.sequence);
		while (player.body.sequence == 4 && ticks++ < 100)
			player.tick();
		assertEquals(5, player.body.sequence);
	}

	@Test
	public void counterSteeringOrTheSpeedCardKeepsThePlayerUp()
	{
		carryStones(3);
		player.body.mirrored = true;
		player.handleInput((byte) 2);
		player.handleInput((byte) 2);
		while (player.body.sequence == 3)
			player.tick();
		// holding the other way through the second stagger goes back to the first
		for (int i = 0; i < 4 && player.body.sequence == 4; i++)
			player.handleInput((byte) 3);
		assertEquals(3, player.body.sequence);

		while (player.body.sequence == 3)
			player.tick();
		// With speedBoost set, 50 ticks leave the player in sequence 4 and never reach fall
		// sequence 5.
		MoveController.speedBoost = true;
		for (int i = 0; i < 50; i++)
			player.tick();
		assertEquals(4, player.body.sequence);
		MoveController.speedBoost = false;
	}

	@Test
	public void fewerThanThreeStonesEndTheStaggerStanding()
	{
		carryStones(2);
		player.body.mirrored = true;
		player.handleInput((byte) 2);
		player.handleInput((byte) 2);
		assertEquals(3, player.body.sequence);
		for (int i = 0; i < 50; i++)
			player.tick();
		// With two stones, the stagger ends back in sequence 1.
		assertEquals(1, player.body.sequence);
	}
}
