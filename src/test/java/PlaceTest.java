/*
 * Covers a new game's character choice, entering a place, where agenda characters appear, walking
 * into walls, the camera, clearing and rebuilding a place's actors, tile layering and the distance
 * fill. setUp boots, opens the title and fires once, leaving phase 4, the character choice; most
 * tests fire again to enter a place with the first character. Rows 0 to 7 of agendaTable give each
 * character's place, and rows 8 to 15 the spawner group they arrive at.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** New game, entering places, walking, slots and tiles. */
public class PlaceTest {

	Game game;

	@Before
	public void setUp() throws Exception {
		game = Device.start();
		Game.openTitle();
		enter();
	}

	void enter() {
		Device.press(game.getKeyCode(Canvas.FIRE));
		Game.tick(40);
	}

	@Test
	public void newGameShowsTheThreePlayableCharacters() {
		assertEquals(4, Game.phase);
		assertFalse(Game.loading);
		// One DOWN then fire chooses characters[1].
		Device.press(game.getKeyCode(Canvas.DOWN));
		Game.tick(40);
		enter();
		assertSame(Game.characters[1], Game.player);
		assertTrue(Game.player.controlled);
		assertNull(Game.unitViews);
	}

	@Test
	public void enteringAPlacePutsTheAgendaCharactersAtTheirSpots() {
		Device.press(game.getKeyCode(Canvas.DOWN));
		Game.tick(40);
		enter();
		assertEquals(6, Game.phase);
		// The place entered is the one in the chosen character's agenda row.
		assertEquals(Game.agendaTable[1][0], Game.currentPlace);
		assertArrival(Game.player, 0, -1);
		for (int k = 0; k < 8; k++) {
			Actor a = Game.characters[k];
			if (a == Game.player) {
				continue;
			}
			// Characters whose agenda names this place hold their slot on a kind 1 spawner of
			// their group; all others have neither a slot nor a view.
			if (Game.agendaTable[k][0] == Game.currentPlace) {
				assertSame(a, Game.actorAt(a.slot));
				assertArrival(a, 1, Game.agendaTable[8 + k][0]);
			} else {
				assertEquals(-1, a.slot);
				assertNull(a.view);
			}
		}
	}

	/** The actor stands on a spawner of that kind (and group, unless -1) of the current place. */
	void assertArrival(Actor a, int kind, int group) {
		Actor spawner = Game.actorAt(Game.slotAt(a.col, a.row));
		assertEquals(5, spawner.category);
		// The kind is read from the spawner's duration and the group from its facing.
		assertEquals(kind, spawner.duration);
		assertTrue(group == -1 || group == spawner.facing);
	}

	@Test
	public void walkingIntoAWallStopsAtTheTileEdge() {
		enter();
		Actor p = Game.player;
		assertEquals(1, p.row);
		// Holding 3 for 1 s leaves the player on row 1 with no vertical offset; holding 7 takes it
		// down, and the tile it left on row 1 is still a spawner.
		walk(Canvas.KEY_NUM3);
		assertEquals(1, p.row);
		assertEquals(0, p.offsetY);
		walk(Canvas.KEY_NUM7);
		assertTrue(p.row > 1);
		assertEquals(5, Game.actorAt(Game.slotAt(p.col, 1)).category);
		assertEquals(p.slot, Game.slotAt(p.col, p.row));
	}

	@Test
	public void theCameraFollowsThePlayerNearTheViewsEdge() {
		enter();
		Game.tick(40);
		int originY = Game.originY;
		walk(Canvas.KEY_NUM6);
		walk(Canvas.KEY_NUM8);
		walk(Canvas.KEY_NUM8);
		walk(Canvas.KEY_NUM8);
		// The origin moves up after the walk, and the player's view keeps its bottom at or above y
		// 105.
		assertTrue(Game.originY < originY);
		short[] bounds = Game.player.view.getBounds();
		assertTrue(bounds[1] + bounds[3] <= 105);
	}

	/**
	 * Held for ten frames of 100 ms, then released; a zero-length tick reads the release without
	 * moving time.
	 */
	void walk(int key) {
		game.keyPressed(key);
		for (int i = 0; i < 10; i++) {
			Game.tick(100);
		}
		game.keyReleased(key);
		Game.tick(0);
	}

	@Test
	public void leavingAPlaceKeepsOnlyTheCharacters() {
		enter();
		Actor npc = Game.characters[4];
		npc.arriveAt(false, -2);
		assertEquals(3, npc.team);
		int spawners = Game.findActors(5).length;
		Actor door = Game.actorAt(Game.findActors(2)[0]);
		// Clearing empties the actor list and frees the player's slot but keeps its view, takes
		// the character out of its team and drops the door's view.
		Actor.clearActors();
		assertEquals(0, Game.actorCount);
		assertNull(Game.firstActor());
		assertEquals(-1, Game.player.slot);
		assertNotNull(Game.player.view);
		assertEquals(-1, npc.team);
		assertNull(door.view);
		// Rebuilding the same place brings back the same number of spawners.
		Game.changePlace(Game.currentPlace);
		assertEquals(spawners, Game.findActors(5).length);
	}

	@Test
	public void tilesKeepTheirFurnitureAndSpawnersUnderWalkers() {
		enter();
		Actor p = Game.player;
		short spawner = Game.slotAt(p.col, p.row);
		// Moving the player's slot onto the next row leaves the spawner on the old tile.
		Game.updateTile(p.slot, (short) 9, (short) 9, (short) p.col, (short) (p.row + 1));
		assertEquals(spawner, Game.slotAt(p.col, p.row));
		assertEquals(p.slot, Game.slotAt(p.col, p.row + 1));
		// An update with -1 from the player's tile leaves the player's slot there.
		Game.updateTile((short) -1, (short) p.col, (short) (p.row + 1), (short) p.col, (short) (p.row + 2));
		assertEquals(p.slot, Game.slotAt(p.col, p.row + 1));
	}

	@Test
	public void distancesFlowAroundWhatBlocks() {
		enter();
		byte[][] map = new byte[10][10];
		// Filled from (1, 1) with 21: the source holds 21, its neighbour 20, and column 0, column
		// mapWidth and the chair's tile stay 0, while the tile below the chair gets a distance.
		Game.fillDistances(0, 2, 1, 1, 21, map, 0, 0, 1, 1, 0, false, false);
		assertEquals(21, map[1][1]);
		assertEquals(20, map[1][2]);
		assertEquals(0, map[0][1]);
		assertEquals(0, map[Game.mapWidth][1]);
		Actor chair = Game.actorAt(Game.findActors(0)[0]);
		assertEquals(0, map[chair.col][chair.row]);
		assertTrue(map[chair.col][chair.row + 1] > 0);
	}
}
