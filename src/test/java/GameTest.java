/*
 * Checks the title menu, the host's pause and resume, the About alert, the More info and Exit
 * entries, the key-to-event mapping in each phase, and anchored and wrapped text. Every test
 * starts from a booted device with the title menu open and any "proofs" save deleted. Frames are
 * stepped by hand with Game.tick, or with readKeys and update where Exit has torn the display
 * down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Start, pause and resume, About, More info, Exit, keys and text. */
public class GameTest {

	Game game;

	@Before
	public void setUp() throws Exception {
		game = Device.start();
		// The store is deleted only when readSave finds one, since deleteRecordStore throws when
		// no such store exists.
		if (Game.readSave() != null) {
			RecordStore.deleteRecordStore("proofs");
		}
		Game.openTitle();
	}

	/** A press and a frame. */
	void press(int action) {
		Device.press(game.getKeyCode(action));
		Game.tick(40);
	}

	/** A press and a frame that is not painted: a display that Exit tore down never paints. */
	void pressAndLeave(int action) {
		Device.press(game.getKeyCode(action));
		Game.readKeys();
		Game.update(40);
	}

	@Test
	public void theStartLoadsAndOpensTheTitleMenuWhereArrowsMove() throws Exception {
		// Clearing running and phase makes Device.start boot afresh, so the test sees the loading
		// step end.
		Game.running = false;
		Game.phase = 0;
		Device.start();
		assertFalse(Game.loading);
		assertEquals(100, Game.fadeLevel);
		assertEquals(1, Game.phase);
		assertEquals("New game", Game.getString(Game.menuTitle));
		press(Canvas.RIGHT);
		assertEquals("About", Game.getString(Game.menuTitle));
		// RIGHT then LEFT returns to the first entry, and the next LEFT wraps to the last entry,
		// Exit.
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		assertEquals("Exit", Game.getString(Game.menuTitle));
	}

	@Test
	public void minimisingPausesAndRestoringResumesAsInTheHost() throws Exception {
		Game.midlet.pauseApp();
		Device.settle();
		// While paused, 500 ms of ticks leave the icon on frame 0.
		Game.menuIcon.play();
		Game.tick(500);
		assertEquals(0, Game.menuIcon.frameIndex);
		Game.midlet.startApp();
		Device.settle();
		press(Canvas.RIGHT);
		assertEquals("About", Game.getString(Game.menuTitle));
		// Checked without settle: the paused flag is already set when pauseApp returns.
		Game.midlet.pauseApp();
		assertTrue(Game.paused);
	}

	@Test
	public void aboutShowsTheVersionFromTheManifest() {
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		Alert alert = (Alert) Game.display.getCurrent();
		assertEquals(Game.getString(97), alert.getTitle());
		assertTrue(alert.getString().startsWith(Game.getString(84) + "\n\n" + Game.getString(81)));
		assertTrue(alert.getString().contains(Game.getString(86) + "\nV1.0.0\n"));
	}

	@Test
	public void moreInfoIsOfferedOnlyWithALinkAndLeaves() {
		Game.linkAvailable = false;
		Game.openTitle();
		// Without a link the title holds three entries.
		assertEquals(3, Game.titleCount);
		Game.linkAvailable = true;
		Game.openTitle();
		// Two LEFTs from the first entry wrap to the entry just before the last, which must hold
		// item 3.
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		assertEquals(3, Game.titleItems[Game.titleIndex]);
		pressAndLeave(Canvas.FIRE);
		assertFalse(Game.running);
	}

	@Test
	public void exitLeaves() {
		press(Canvas.LEFT);
		pressAndLeave(Canvas.FIRE);
		assertFalse(Game.running);
	}

	@Test
	public void keysGiveEventCodesPerPhase() {
		Game.phase = 6;
		// In phase 6 a held 2 and a pressed-and-released fire read as 7 and 5; the second read
		// repeats only 7, so a held key recurs on every read while a released press is reported
		// once.
		game.keyPressed(Canvas.KEY_NUM2);
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		game.keyReleased(game.getKeyCode(Canvas.FIRE));
		Game.readKeys();
		assertEvents(new int[] { 7, 5 });
		Game.readKeys();
		assertEvents(new int[] { 7 });
		game.keyReleased(Canvas.KEY_NUM2);
		// The raw code -6, pressed and released, reads as event 16.
		Device.press(-6);
		Game.readKeys();
		assertEvents(new int[] { 16 });
		// In phase 8 the held 5 and -7 read as 16 and 5 once, and the next read is empty although
		// both keys are still held.
		Game.phase = 8;
		game.keyPressed(Canvas.KEY_NUM5);
		game.keyPressed(-7);
		Game.readKeys();
		assertEvents(new int[] { 16, 5 });
		Game.readKeys();
		assertEvents(new int[0]);
		Game.phase = 10;
		// Clears the keys still held from phase 8 before the phase 10 check; the last resetKeys
		// leaves no key held for the next test.
		Game.resetKeys();
		Device.press(game.getKeyCode(Canvas.LEFT));
		Device.press(game.getKeyCode(Canvas.FIRE));
		Game.readKeys();
		assertEvents(new int[] { 7, 16 });
		Game.resetKeys();
	}

	/**
	 * Compares the event count first, then each code in order.
	 */
	void assertEvents(int[] codes) {
		assertEquals(codes.length, Game.eventCount);
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i], Game.eventList[i]);
		}
	}

	@Test
	public void textIsPlacedByItsAnchor() {
		// Anchor 3 must centre the ink on (64, 58) within 2 px across and 3 px down.
		int[] box = inkBox(3, 64, 58);
		assertTrue(Math.abs((box[0] + box[2]) / 2 - 64) <= 2);
		assertTrue(Math.abs((box[1] + box[3]) / 2 - 58) <= 3);
		// Anchor 24 must put the right edge 0 to 3 px left of x 100, with the ink below y 10.
		box = inkBox(24, 100, 10);
		assertTrue(box[2] <= 100 && box[2] >= 97 && box[1] >= 10);
		// Anchor 68 must keep the ink right of x 20, its bottom 0 to 4 px above y 50.
		box = inkBox(68, 20, 50);
		assertTrue(box[0] >= 20 && box[3] <= 50 && box[3] >= 46);
	}

	/** The box {left, top, right, bottom} of the pixels that "MW" drawn with anchor at (x, y) sets. */
	int[] inkBox(int anchor, int x, int y) {
		Image image = Image.createImage(128, 116);
		Game.drawText(image.getGraphics(), Game.toText("MW"), x, y, anchor);
		int[] rgb = new int[128 * 116];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 116);
		// Starts inverted, so every pixel that is not white widens it; if nothing is drawn it
		// stays {128, 116, -1, -1}.
		int[] box = { 128, 116, -1, -1 };
		for (int i = 0; i < rgb.length; i++) {
			// Only the colour bits are compared; a pixel index i sits at column i % 128, row i /
			// 128, so index 300 is column 44, row 2.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				box[0] = Math.min(box[0], i % 128);
				box[1] = Math.min(box[1], i / 128);
				box[2] = Math.max(box[2], i % 128);
				box[3] = Math.max(box[3], i / 128);
			}
		}
		return box;
	}

	@Test
	public void wrappedTextFitsItsWidthAndKeepsEveryWord() {
		// String 81 is wrapped to 115 px; every line must fit, and joining the lines with single
		// spaces must give the string back, so no word is lost or split.
		int lines = Game.countLines(81, 115);
		assertTrue(lines > 1);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines; i++) {
			String line = (String) Game.wrap(81, 115).elementAt(i);
			assertTrue(Game.font.stringWidth(line) <= 115);
			all.append(i == 0 ? "" : " ").append(line);
		}
		assertEquals(Game.getString(81), all.toString());
		// String 93 fits on one line.
		assertEquals(1, Game.countLines(93, 115));
	}
}
