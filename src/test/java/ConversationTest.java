/*
 * Tests of a conversation with character 4. setUp brings that character in, selects its slot and
 * calls Game.interact(). The frames helper presses a key once and then ticks in steps of 50 ms, so
 * the ring's turnState, the dialogs, the gifts and the mood bar can be checked after set times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The conversation ring, dialogs, gifts and the mood bar. */
public class ConversationTest {

	Game game;
	Actor partner;

	@Before
	public void setUp() throws Exception {
		game = Device.enterFirstPlace();
		partner = Game.characters[4];
		partner.arriveAt(false, -2);
		Game.tick(40);
		Game.actorSel = partner.slot;
		Game.interact();
	}

	void frames(int key, int ms) {
		// A key of 0 means only time passes.
		if (key != 0) {
			Device.press(key);
		}
		// The time is rounded up to whole 50 ms ticks: 300 gives 6 ticks, and 120 would give 3.
		for (int t = 0; t < ms; t += 50) {
			Game.tick(50);
		}
	}

	@Test
	public void aChatThroughTheRingRaisesTheMood() {
		assertEquals(7, Game.phase);
		assertEquals(5, partner.mode);
		frames(0, 300);
		assertEquals(6, Game.turnState);
		frames(game.getKeyCode(Canvas.FIRE), 1000);
		assertEquals(7, Game.turnState);
		assertEquals(3, Game.turnCount);
		frames(game.getKeyCode(Canvas.RIGHT), 500);
		assertEquals(1, Game.turnIndex);
		// The expected angle is written as 270 minus 120.
		assertEquals(270 - 120, Game.turnAngle);
		frames(game.getKeyCode(Canvas.FIRE), 1500);
		assertEquals(9, Game.turnState);
		assertTrue(Game.dialogOpen);
		assertEquals(Game.dialogTable[4][1], Game.menuText);
		frames(game.getKeyCode(Canvas.FIRE), 100);
		assertEquals(52, partner.stats[0]);
		// 9*60+25 is 565 minutes.
		assertEquals(9 * 60 + 25, Game.timeOfDay);
		frames(0, 4500);
		assertEquals(7, Game.turnState);
		// The bar catches up to the stat of 52 only after the 4.5 s wait.
		assertEquals(52, Game.bars[0][0]);
		frames(-7, 600);
		assertEquals(6, Game.turnState);
		frames(-7, 400);
		assertEquals(6, Game.phase);
		assertFalse(Game.conversing);
		Game.tick(40);
		assertTrue(partner.mode != 5);
	}

	@Test
	public void backEndsAConversationWithNoOneNear() {
		// The player is moved away before going back, so that the conversation ends with actorSel
		// at 0. The further 200 ms check that phase stays at 6.
		Game.player.moveTo(4, 3);
		frames(0, 300);
		frames(-7, 400);
		assertEquals(6, Game.phase);
		assertEquals(0, Game.actorSel);
		frames(0, 200);
		assertEquals(6, Game.phase);
	}

	@Test
	public void aGiftNeedsSomethingToGiveAndIsUsedUp() {
		frames(0, 300);
		frames(game.getKeyCode(Canvas.FIRE), 1000);
		frames(game.getKeyCode(Canvas.LEFT), 500);
		assertEquals(2, Game.turnIndex);
		assertEquals(217, Game.turnHint);
		// With nothing to give, FIRE leaves the ring at turnState 7.
		frames(game.getKeyCode(Canvas.FIRE), 1500);
		assertEquals(7, Game.turnState);
		Game.gifts[1] = 1;
		// Called after setting gifts[1] directly, before the gift is tried again.
		Game.updateTurnEnabled();
		frames(game.getKeyCode(Canvas.FIRE), 1500);
		frames(game.getKeyCode(Canvas.FIRE), 100);
		assertEquals(0, Game.gifts[1]);
		assertEquals(58, partner.stats[0]);
		assertEquals(7, partner.mode);
		assertEquals(3, Game.pointerView.equipped[0]);
		assertEquals(58, Game.percentOf(partner.stats));
	}
}
