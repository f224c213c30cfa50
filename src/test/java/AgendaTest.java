/*
 * Tests of the agenda, the menu, the end of the day and Continue, driven through the shared static
 * state of Game. Each test starts from Device.enterFirstPlace() and feeds keys through press,
 * which ticks one 40 ms frame and paints it. The tests then check Game's phase, screen and
 * selection fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The agenda, the menu, the end of the day, the save and Continue. */
public class AgendaTest {

	Game game;

	@Before
	public void setUp() throws Exception {
		game = Device.enterFirstPlace();
	}

	/** A press, then a frame that is painted; the agenda's 250 ms debounce is taken as passed. */
	void press(int key) {
		Game.lastInputTime = 0;
		Device.press(key);
		Game.tick(40);
		// Each press is followed by a paint of a 128 by 116 image, so the drawing code runs as
		// well.
		game.paint(Image.createImage(128, 116).getGraphics());
	}

	@Test
	public void theAgendaOpensItsPagesAndGoesBack() {
		press(-7);
		assertEquals(10, Game.phase);
		assertEquals(16, Game.screen);
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(17, Game.screen);
		assertFalse(Game.agendaFlag);
		press(-7);
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(18, Game.screen);
		press(game.getKeyCode(Canvas.RIGHT));
		assertEquals(6, Game.notes[1]);
		press(game.getKeyCode(Canvas.LEFT));
		press(game.getKeyCode(Canvas.LEFT));
		assertEquals(0, Game.notes[1]);
		press(-7);
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.FIRE));
		// Ten presses of UP must leave the selected character at 8.
		for (int i = 0; i < 10; i++) {
			press(game.getKeyCode(Canvas.UP));
		}
		assertEquals(8, Game.selectedCharacter);
		press(-7);
		press(-7);
		assertEquals(6, Game.phase);
	}

	@Test
	public void interactionsWaitWhileTheMenuIsOpen() {
		// With the menu open, the player is sent toward the first actor that findActors(2)
		// returns. The 40 ticks of 100 ms, 4 seconds in all, must leave the place unchanged at 3.
		Game.openMenu();
		Game.player.setTarget(Game.actorAt(Game.findActors(2)[0]));
		for (int i = 0; i < 40; i++) {
			Game.tick(100);
		}
		assertEquals(3, Game.currentPlace);
		press(-6);
		assertFalse(Game.menuOpen);
		// Once the menu is closed, 3 seconds of ticks bring the player to place 0.
		for (int i = 0; i < 30; i++) {
			Game.tick(100);
		}
		assertEquals(0, Game.currentPlace);
	}

	@Test
	public void theMenuQuitsToTheTitle() {
		press(-6);
		assertTrue(Game.menuOpen);
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(1, Game.phase);
		assertFalse(Game.menuOpen);
	}

	@Test
	public void theDayEndsAtSixAndContinueStartsTheSavedDayWithTheSavedPerson() {
		Game.openTitle();
		press(game.getKeyCode(Canvas.FIRE));
		press(game.getKeyCode(Canvas.DOWN));
		press(game.getKeyCode(Canvas.DOWN));
		press(game.getKeyCode(Canvas.FIRE));
		// Score and a stat are set here so that Continue can be shown to restore them, as the last
		// two asserts check.
		Game.score = 30;
		Game.characters[5].stats[0] = 77;
		// 8*60+50 is 530 minutes, after which alarmTime reads 10. The 15 more minutes plus one
		// tick bring phase 13.
		Game.passTime(8 * 60 + 50);
		assertEquals(10, Game.alarmTime());
		Game.passTime(15);
		Game.tick(40);
		assertEquals(13, Game.phase);
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(6, Game.phase);
		assertEquals(1, Game.day);
		// Title followed straight away by FIRE starts over at day 0. Title, then RIGHT, then FIRE,
		// brings back the saved day 1.
		Game.openTitle();
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(0, Game.day);
		Game.openTitle();
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(6, Game.phase);
		assertEquals(1, Game.day);
		assertEquals(2, Game.player.layer);
		assertTrue(Game.player.controlled);
		assertEquals(30, Game.score);
		assertEquals(77, Game.characters[5].stats[0]);
	}

	@Test
	public void afterTheLastDayTheWeekIsOver() {
		// Starting on the last day, ending it must lead to text 186 and then to the title.
		Game.day = Game.DAYS - 1;
		Game.openMenu();
		press(game.getKeyCode(Canvas.RIGHT));
		press(game.getKeyCode(Canvas.FIRE));
		Game.tick(40);
		assertEquals(186, Game.menuText);
		press(game.getKeyCode(Canvas.FIRE));
		assertEquals(1, Game.phase);
		assertEquals(2, Game.titleItems[1]);
	}
}
