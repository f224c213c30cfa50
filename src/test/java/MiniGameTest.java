import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Part F: the mini-game, its throws, picks, score and the result handed back. */
public class MiniGameTest {

	Game game;

	@Before
	public void setUp() {
		game = Device.enterFirstPlace();
		Game.startAttack(0);
	}

	/** Lets ms pass in frames of 50 ms, painting each. */
	void frames(int ms) {
		for (int t = 0; t < ms; t += 50) {
			Game.tick(50);
			game.paint(Image.createImage(128, 116).getGraphics());
		}
	}

	@Test
	public void pickingLandedThrowsScoresAndTheScoreGoesToThePlayer() {
		assertEquals(8, Game.phase);
		int picks = 0;
		while (Game.phase == 8 && picks < 200) {
			frames(50);
			for (int i = 0; i < Game.entryCount; i++) {
				int[] e = Game.entries[i];
				if (e[0] == Game.lastSpot && e[2] > e[3] - 500 && !Game.hudView.isPlaying()) {
					Device.press(Canvas.KEY_NUM1 + e[1]);
					picks++;
					break;
				}
			}
		}
		assertEquals(6, Game.phase);
		assertTrue(Game.score >= 20);
		assertEquals(Game.score, Game.unitStats[0][0]);
		assertEquals(9 * 60 + 25, Game.timeOfDay);
	}

	@Test
	public void aWrongPickCostsAndGivingUpLeavesWithNothing() {
		frames(2000);
		int[] e = Game.entries[0];
		e[0] = Game.lastSpot == 2 ? 3 : 2;
		e[2] = e[3];
		Game.cameraLimit = 10;
		Device.press(Canvas.KEY_NUM1 + e[1]);
		frames(50);
		assertEquals(5, Game.cameraLimit);
		assertEquals(9, Game.hudCount);
		Device.press(-7);
		frames(50);
		assertEquals(6, Game.phase);
		assertEquals(0, Game.score);
	}

	@Test
	public void aKindIsForcedAfterSevenOthersAndThrowsRiseThenFall() {
		Game.castCount = 7;
		assertEquals(Game.lastSpot - 2, Actor.pickFreeSlot());
		Game.castLevel = 4;
		Game.arcTop = 30;
		int bottom = Actor.findTargets(0);
		assertTrue(Actor.findTargets(700) < bottom);
		assertEquals(30, Actor.findTargets(1400));
		assertTrue(Game.arcVisible);
	}
}
