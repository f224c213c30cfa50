/*
 * Plays the mini-game, started from the hall desk or from a partner's work-ring action, and picks
 * throws with number keys. The tests read fields 0 and 1 of an entry as its spot and its key
 * offset from KEY_NUM1, and fire when field 2 is within 500 of field 3. They check the score, the
 * picks left, the clock and the result handed back: the player's unit stat or the partner's mood.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The mini-game, its throws, picks, score and the result handed back. */
public class MiniGameTest {

	Game game;

	@Before
	public void setUp() throws Exception {
		game = Device.enterFirstPlace();
	}

	/** In the hall, with its proof on the desk today, fire on the desk: the player walks there and starts. */
	void startAtTheDesk() {
		Game.proofPlaces[0] = true;
		Game.changePlace(0);
		Game.tick(40);
		Game.actorSel = (short) Game.find(3, 0)[0];
		Game.interact();
		// Waits up to 10 s of frames for phase 8.
		for (int i = 0; i < 100 && Game.phase != 8; i++) {
			Game.tick(100);
		}
		assertEquals(8, Game.phase);
	}

	/** Lets ms pass in frames of 50 ms, painting each. */
	void frames(int ms) {
		// Whole frames, rounded up: 50 gives 1 frame, 300 gives 6, 1000 gives 20.
		for (int t = 0; t < ms; t += 50) {
			Game.tick(50);
			game.paint(Image.createImage(128, 116).getGraphics());
		}
	}

	@Test
	public void pickingLandedThrowsScoresAndTheScoreGoesToThePlayer() {
		startAtTheDesk();
		int time = Game.timeOfDay;
		for (int f = 0; f < 600 && Game.phase == 8; f++) {
			frames(50);
			for (int i = 0; i < Game.entryCount; i++) {
				int[] e = Game.entries[i];
				// Fires only on an entry of the wanted spot, only while no pick animation plays,
				// and at most once a frame.
				if (e[0] == Game.wantedSpot && e[2] > e[3] - 500 && !Game.pickView.isPlaying()) {
					Device.press(Canvas.KEY_NUM1 + e[1]);
					break;
				}
			}
		}
		assertEquals(6, Game.phase);
		assertTrue(Game.score >= 20);
		assertEquals(Game.score, Game.unitStats[0][0]);
		// The whole game costs 25 minutes of clock.
		assertEquals(time + 25, Game.timeOfDay);
	}

	@Test
	public void usingEveryPickOfAWorkRingActionEndsItAndChangesThePartnersMood() {
		Actor partner = Game.characters[4];
		partner.arriveAt(false, -2);
		Game.tick(40);
		Game.actorSel = partner.slot;
		Game.interact();
		frames(300);
		// The key sequence the test uses to pick the work-ring action, with 1 s after each key.
		int[] keys = { Canvas.UP, Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE };
		for (int i = 0; i < keys.length; i++) {
			Device.press(game.getKeyCode(keys[i]));
			frames(1000);
		}
		assertEquals(8, Game.phase);
		int mood = partner.stats[0];
		for (int f = 0; f < 600 && Game.phase == 8; f++) {
			// Pressing 5 every frame spends the picks until none are left and the phase turns to
			// 7.
			Device.press(Canvas.KEY_NUM5);
			frames(50);
		}
		assertEquals(7, Game.phase);
		assertEquals(0, Game.picksLeft);
		// Mood rises 10 when the round score reaches 20, otherwise falls 5.
		assertEquals(mood + (Game.roundScore >= 20 ? 10 : -5), partner.stats[0]);
	}

	@Test
	public void aWrongPickCostsAndGivingUpLeavesWithNothing() {
		startAtTheDesk();
		frames(2000);
		int[] e = Game.entries[0];
		// The entry is moved to a spot other than the wanted one (3 if wanted is 2, else 2) and
		// field 2 set equal to field 3, so the pick is a wrong one: the round score drops from 10
		// to 5 and one pick is spent.
		e[0] = Game.wantedSpot == 2 ? 3 : 2;
		e[2] = e[3];
		Game.roundScore = 10;
		Device.press(Canvas.KEY_NUM1 + e[1]);
		frames(50);
		assertEquals(5, Game.roundScore);
		assertEquals(9, Game.picksLeft);
		// -7 gives up: back to phase 6, with a score of 0.
		Device.press(-7);
		frames(50);
		assertEquals(6, Game.phase);
		assertEquals(0, Game.score);
	}

	@Test
	public void aKindIsForcedAfterSevenOthers() {
		Game.startMiniGame(0);
		// After seven casts of other kinds, pickFreeSpot returns wantedSpot - 2.
		Game.castCount = 7;
		assertEquals(Game.wantedSpot - 2, Actor.pickFreeSpot());
	}

	@Test
	public void throwsRiseThenFall() {
		Game.startMiniGame(0);
		// With cast level 4 and top 30: y at 700 is above y at 0, and at 1400 it equals the top,
		// 30.
		Game.castLevel = 4;
		Game.arcTop = 30;
		int bottom = Actor.arcY(0);
		assertTrue(Actor.arcY(700) < bottom);
		assertEquals(30, Actor.arcY(1400));
		assertTrue(Game.arcVisible);
	}
}
