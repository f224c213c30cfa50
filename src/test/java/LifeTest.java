/*
 * Drives play inside the first place of a new game: using actors through Game.interact, the chosen
 * target and its status text, a character who leaves when away from home, and agenda arrivals as
 * time passes. The tests check clock minutes, trigger counts and the spawner each actor stands on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Using objects and doors, the nearby target, NPC routines and presence. */
public class LifeTest {

	Game game;

	@Before
	public void setUp() throws Exception {
		game = Device.enterFirstPlace();
	}

	/** Selects the first actor of that kind here and uses it as fire would, then lets 4 s pass. */
	void use(int category, int variant) {
		// The first slot that find returns for this category and variant becomes the selection.
		Game.actorSel = (short) Game.find(category, variant)[0];
		Game.interact();
		for (int i = 0; i < 40; i++) {
			Game.tick(100);
		}
	}

	@Test
	public void usingAScriptObjectRunsItsScript() {
		use(4, 2);
		assertEquals(1, Game.gifts[0]);
		// The clock reads 9 * 60 + 10 = 550.
		assertEquals(9 * 60 + 10, Game.timeOfDay);
		assertEquals(72, Game.statusText);
		// The trigger packs category above variant: (4 << 8) + 2 = 1026.
		assertEquals((4 << 8) + 2, Game.lastTrigger);
		assertEquals(2, Game.triggerCounts[0][0]);
		assertEquals(1, Game.triggerCounts[0][1]);
	}

	@Test
	public void aDoorLeadsToItsPlace() {
		use(2, 0);
		assertEquals(0, Game.currentPlace);
		assertEquals(9 * 60 + 5, Game.timeOfDay);
		Actor spawner = Game.actorAt(Game.slotAt(Game.player.col, Game.player.row));
		assertEquals(3, spawner.facing);
	}

	@Test
	public void whatCostsMoreThanTheBudgetIsRefused() {
		Game.changePlace(4);
		// With no budget the priced object is refused at once, with no frames run: status 78, and
		// the player's mode stays 0.
		Game.budget = 0;
		Game.actorSel = (short) Game.find(4, 1)[0];
		Game.interact();
		assertEquals(78, Game.statusText);
		assertEquals(0, Game.player.mode);
	}

	@Test
	public void theNearestActorThatCanActIsTheTarget() {
		Actor p = Game.player;
		Actor.refreshPanel();
		Actor door = Game.actorAt(Game.actorSel);
		assertEquals(2, door.category);
		assertTrue(Game.cursorVisible);
		assertEquals(40, Game.statusText);
		// Moved to offset (5, 9), the player gets 0 from a search within 6.
		p.setOffset(5, 9);
		assertEquals(0, Game.findNearby(p, 6));
		Actor npc = Game.characters[4];
		npc.arriveAt(true, 0);
		npc.moveTo(p.col, p.row + 1);
		npc.setOffset(5, 5);
		// Once the character stands one row below the player, a search within 16 returns its slot.
		assertEquals(npc.slot, Game.findNearby(p, 16));
	}

	@Test
	public void aCharacterAwayFromHomeWalksOut() {
		Actor npc = Game.characters[4];
		npc.arriveAt(false, -2);
		assertEquals(Game.currentPlace, npc.team);
		// At most 100 frames of 100 ms, stopping as soon as the slot is freed.
		for (int i = 0; i < 100 && npc.slot != -1; i++) {
			Game.tick(100);
		}
		assertEquals(-1, npc.slot);
		assertEquals(-1, npc.team);
		game.paint(Image.createImage(128, 116).getGraphics()); // the status box and fire let go of its slot
		Device.press(game.getKeyCode(Canvas.FIRE));
		Game.tick(40);
	}

	@Test
	public void charactersArriveWhenTheirAgendaSaysSo() {
		Game.changePlace(1);
		Actor late = Game.characters[1];
		assertFalse(late.team == 1);
		// After 120 passes and presence is recomputed, the late character belongs to place 1 and
		// stands on a spawner.
		Game.passTime(120);
		Game.updatePresence();
		assertEquals(1, late.team);
		assertEquals(5, Game.actorAt(Game.slotAt(late.col, late.row)).category);
	}
}
