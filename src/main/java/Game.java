/*
 * Runs a small MIDP game on a full-screen Canvas. A thread calls run, which calls tick roughly
 * every 40 ms. tick turns the key bitmasks into this frame's presses and per-phase event codes,
 * advances the current phase in update, and repaints through paint, which branches on the same
 * phase number. All game state is static and shared with Actor, which does much of the per-phase
 * work. Game loads its tables from text resources through the single openData/next cursor. start
 * must finish before the first tick, because it creates the font, pools and icons that update and
 * paint use. Days are kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and the game loop. Everything is static but the canvas callbacks; the game draws in
 * a 128x116 area at the canvas origin.
 */
public final class Game extends Canvas implements Runnable {

	// Life cycle
	static Game game;
	static MainMidlet midlet;
	static Thread gameThread;
	static Display display;
	/**
	 * The run loop checks this once per iteration, so after stopGame the thread ends after its
	 * current tick and sleep.
	 */
	static boolean running = true;
	static boolean paused;
	/**
	 * Set for the length of readKeys and update; a tick that arrives meanwhile skips both and only
	 * paints.
	 */
	static boolean busy;
	/**
	 * Numbers that both update and paint branch on: 1 title menu, 4 unit choice, 6 in a place, 7
	 * conversation, 8 mini-game, 10 agenda, 13 end of a day.
	 */
	static int phase;
	/**
	 * Where startMiniGame and the agenda return to: leaveMiniGame and closeScreen restore phase
	 * from it.
	 */
	static int previousPhase;
	/**
	 * Taken from the MIDlet-Info-URL property in start; openTitle offers title item 3 only when it
	 * is set.
	 */
	static boolean linkAvailable;
	static String linkUrl;
	static Random random;

	// Screen and loading
	static boolean loading;
	/**
	 * paint clears the whole canvas to black while this is set and then resets it, so any change
	 * of screen sets it to wipe leftovers.
	 */
	static boolean redrawAll = true;
	/**
	 * Loading progress from 0 to 100, raised by progress and reset only by the outermost
	 * beginLayer.
	 */
	static int fadeLevel;
	static Image fadeImage;
	/**
	 * Set by invalidate and cleared at the start of paint; tick repaints only while this or
	 * redrawAll is set.
	 */
	static boolean dirty;

	// Keys: logical keys 0..9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 left soft,
	// 16 right soft. Each table gives the event code of a key in one phase, -1 for none.
	static final byte[] KEYS6 = { -1, 2, 7, 0, 9, 5, 8, 1, 10, 3, 7, 10, 9, 8, 5, 16, 30 };
	static final byte[] KEYS8 = { -1, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1, -1, -1, -1, -1, -1, 5 };
	static final byte[] KEYS10 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, 9, 7, 10, 16, -1, 5 };
	/**
	 * Bit k of heldKeys is set while logical key k is down. pressedKeys gathers presses since the
	 * last readKeys. keyPresses is this frame's snapshot of them, which pressed() tests.
	 */
	static int heldKeys;
	static int pressedKeys;
	static int keyPresses;
	/**
	 * Holds at most one code per logical key, and there are 17 keys, so eventCount never passes
	 * the array's length.
	 */
	static int[] eventList = new int[17];
	static int eventCount;
	/**
	 * Stamped at the start of each tick before the keys are read.
	 */
	static long inputTime;
	static long lastInputTime;

	// Text
	static String[] strings;
	static Font font;
	static int lineHeight;
	/**
	 * String ids that the menu drawing shows as the title and body; update rewrites them each
	 * frame in the phases that use a menu.
	 */
	static int menuTitle;
	static int menuText;
	/**
	 * -1 selects no string: getString returns an empty string for ids out of range.
	 */
	static int statusText = -1;
	static int[] menuColors = { 0xFFFFFF, 0x223355, 0xDDDDEE, 0x99BBDD, 0xFFFFEE, 0x112244, 0x888888, 0xEEEEEE,
			0x3388DD, 0x224488, 0xEEEEEE, 0xDD5533, 0x882211, 0xEEEEEE, 0x44AA44, 0x226622, 0x225599, 0xAACCFF,
			0x993311, 0xFFBBAA };
	static int[] panelColors = { 0xFFFFEE, 0x886644, 0xDDEEFF, 0x335588, 0xFFEECC, 0x996633 };

	// Title menu: the actions shown (0 new game, 1 continue, 2 about, 3 more info, 4 exit)
	static int[] titleItems = new int[5];
	static int titleCount;
	static int titleIndex;

	public Game(Display d) {
		// Kept for showAlert, which returns to this canvas after the alert.
		display = d;
		// Full-screen mode lets the game use the whole display and receive the soft keys as key
		// events.
		setFullScreenMode(true);
	}

	public void run() {
		start();
		// last is read after start returns, so the first tick gets a dt near 0. Later ticks get
		// the 40 ms sleep plus the time the tick itself took.
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			tick(now - last);
			last = now;
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Loads what the title menu needs behind the loading screen, then opens the title menu. */
	static void start() {
		// With no MIDlet set, the link stays off and the title menu leaves out item 3.
		linkUrl = midlet == null ? null : midlet.getAppProperty("MIDlet-Info-URL");
		linkAvailable = linkUrl != null;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Cached once; the text routines use fontHeight for layout and the wrap logic uses font
		// widths.
		lineHeight = fontHeight();
		// Builds a 48x40 ARGB image with an opaque white frame three pixels wide and a transparent
		// inside. For example, i = 50 gives x = 2, y = 1, which is in the frame; i = 500 gives x =
		// 20, y = 10, which is inside.
		int[] logo = new int[48 * 40];
		for (int i = 0; i < logo.length; i++) {
			int x = i % 48;
			int y = i / 48;
			logo[i] = x < 3 || y < 3 || x > 44 || y > 36 ? 0xFFFFFFFF : 0;
		}
		fadeImage = Image.createRGBImage(logo, 48, 40, true);
		// The loading screen goes up before the reads. The progress steps 50, 30 and 20 add up to
		// the full 100 by endLayer.
		beginLayer();
		strings = split(readFile("/strings.txt"));
		progress(50);
		// Actor instances for the world and for views come from these pools, so they must exist
		// before the Actor.createFor calls below.
		actorPool = new Pool(new Actor());
		viewPool = new Pool(new Actor(0));
		// Fills iconMeta, iconImages and the tile groups, and remembers where the sprite types
		// start in /sprites.txt.
		loadImageTable();
		progress(30);
		arrowIcon = Actor.createFor(2);
		hintIcon = Actor.createFor(3);
		faceIcons = Actor.createFor(4);
		statusView = Actor.createFor(5);
		turnIcon = Actor.createFor(7);
		pickView = Actor.createFor(8);
		coinView = Actor.createFor(9);
		sceneryView = Actor.createFor(10);
		// Three views for the conversation ring's items, all made from the same entry as
		// createFor(6).
		turnViews = new Actor[3];
		for (int i = 0; i < 3; i++) {
			turnViews[i] = Actor.createFor(6);
		}
		// Two bars of four ints each: [0] the value shown, [1] the minimum, [2] the maximum, [3]
		// the goal that updateHud moves [0] toward.
		bars = new int[2][4];
		barVisible = new boolean[2];
		// Only bar 0 is stepped by updateHud, since its loop runs to barTotal.
		barTotal = 1;
		barCount = 1;
		menuIcon = Actor.createFor(14);
		// The title's animated icon starts playing here; update advances it every frame outside
		// phase 6.
		menuIcon.setAnim(1);
		menuIcon.play();
		progress(20);
		endLayer();
		openTitle();
	}

	/**
	 * One step: reads the keys into eventList, updates the current phase by dt ms and paints. Inside
	 * an update (Actor calls tick(0L)) or while paused it only paints.
	 */
	static void tick(long dt) {
		// While paused, input and game time stop, but a pending repaint can still go out.
		if (!paused && !busy) {
			busy = true;
			inputTime = System.currentTimeMillis();
			readKeys();
			// dt is passed unchanged, so a long stall lets update advance by the whole gap in one
			// step.
			update(dt);
			busy = false;
		}
		// Nothing is painted on frames where no invalidate or full redraw was asked for.
		if (dirty || redrawAll) {
			paintNow();
		}
	}

	static void paintNow() {
		if (game != null) {
			game.repaint();
			// serviceRepaints waits until paint has run, so the progress calls during synchronous
			// loading actually show each step.
			game.serviceRepaints();
		}
	}

	static void update(long dt) {
		switch (phase) {
		case 1:
			// Left and right move through the titleCount offered items with wraparound; the
			// strings follow the action number, 1..5 for titles and 6..10 for bodies.
			titleIndex = step(titleIndex, titleCount, 12, 13);
			menuTitle = 1 + titleItems[titleIndex];
			menuText = 6 + titleItems[titleIndex];
			if (pressed(14)) {
				selectTitle(titleItems[titleIndex]);
			}
			break;
		case 4:
			// Phase 4 reads up/down and fire through pressed, not through eventList.
			chooseUnit(dt);
			break;
		case 7:
			converse(dt);
			updateStatus(dt);
			break;
		case 8:
			Actor.advanceTime((int) dt);
			break;
		case 10:
			Actor.checkInput();
			// menuChoice counts from 17, so the first agenda screen uses title 150 and body 153.
			menuTitle = 150 + menuChoice - 17;
			menuText = 153 + menuChoice - 17;
			break;
		case 6:
			// Once a day has ended, the place stops updating; the end-of-day text is string 180 +
			// day, and the last day (day + 1 == DAYS) shows 186 instead of 185.
			if (ended) {
				Actor.endDay();
				menuTitle = 180 + day;
				menuText = day + 1 < DAYS ? 185 : 186;
				showNext = true;
				break;
			}
			// While the menu over the place is open, movement input is not handled; keys go to
			// useMenu only.
			if (menuOpen) {
				useMenu();
			} else {
				Actor.handleMovementInput(dt);
			}
			// useMenu can switch to the title, so the world and goals update only if the phase is
			// still 6.
			if (phase == 6) {
				Actor.updateAll(dt);
				Actor.assignGoals();
			}
			// pan must run before moveCamera, which consumes the scrollX/scrollY share that pan
			// adds.
			pan(dt);
			Actor.moveCamera();
			updateStatus(dt);
			if (cursorView.advanceAnim(dt)) {
				invalidate(0, 0, 128, 116);
			}
			break;
		case 13:
			nextDay();
			break;
		default:
			break;
		}
		// Outside a place every frame is repainted, except on the title, where the screen is
		// repainted only when the menu icon's animation reports a change.
		if (phase != 6 && (menuIcon.advanceAnim(dt) || phase != 1)) {
			invalidate(0, 0, 128, 116);
		}
	}

	static boolean pressed(int key) {
		// Tests bit key of this frame's presses; for example, pressed(14) is true when fire went
		// down since the previous tick.
		return (keyPresses >> key & 1) != 0;
	}

	/** Choice i of n moved back by key back and on by key next this frame, wrapping around. */
	static int step(int i, int n, int back, int next) {
		// Adding n - 1 steps back by one without going negative. For i = 0 and n = 3, back gives
		// (0 + 2) % 3 = 2. Pressing both keys cancels out: (0 + 2 + 1) % 3 = 0.
		return (i + (pressed(back) ? n - 1 : 0) + (pressed(next) ? 1 : 0)) % n;
	}

	static void openTitle() {
		titleCount = 0;
		int[] save = readSave();
		for (int i = 0; i < 5; i++) {
			// Continue (1) needs a save whose next day is still below DAYS, and more info (3)
			// needs the link. With no save and no link the items are 0, 2 and 4, and titleCount is
			// 3.
			if ((i != 1 || save != null && save[0] < DAYS) && (i != 3 || linkAvailable)) {
				titleItems[titleCount++] = i;
			}
		}
		titleIndex = 0;
		// Item 0 is always first, so the initial strings match those that update derives for
		// titleItems[0].
		menuTitle = 1;
		menuText = 6;
		phase = 1;
		invalidate(0, 0, 128, 116);
	}

	static void selectTitle(int action) {
		switch (action) {
		case 0:
			day = 0;
			Actor.newGame(false);
			break;
		case 1:
			// Continuing starts at the next day stored in the save record.
			day = readSave()[0];
			Actor.newGame(true);
			break;
		case 2:
			MainMidlet.showAbout();
			break;
		case 3:
			MainMidlet.openLink();
			break;
		case 4:
			MainMidlet.exitApp();
			break;
		default:
			break;
		}
	}

	protected void paint(Graphics g) {
		if (redrawAll) {
			// A full redraw clears the whole canvas, not just the 128x116 game area, so nothing
			// stays outside it.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			redrawAll = false;
		}
		// Cleared before drawing, so an invalidate raised while this paint runs still asks for one
		// more paint.
		dirty = false;
		// While loading, only the fade screen is drawn, whatever the phase.
		if (loading) {
			Actor.drawFade(g);
			return;
		}
		switch (phase) {
		case 1:
			Actor.drawMenu(g);
			if (titleCount > 1) {
				Actor.drawArrows(g, 6, 6, 31, 115, 16);
			}
			break;
		case 4:
			g.setColor(menuColors[3]);
			g.fillRect(0, 0, 128, 116);
			// drawSlots uses listTop and arrowHeight for layout, so they are set before the call.
			listTop = 0;
			arrowHeight = 4;
			Actor.drawSlots(g, new short[2]);
			break;
		case 6:
			drawMap(g);
			// The step is 2 after id 2 and 1 after that, so the counters drawn are 2, 4, 5 and 6.
			for (short id = 2; id < 7; id += id == 2 ? 2 : 1) {
				Actor.drawCounter(g, id);
			}
			if (menuOpen) {
				Actor.drawMenu(g);
				Actor.drawArrows(g, 6, 6, 31, 115, 16);
			}
			break;
		case 10:
			drawAgenda(g);
			break;
		case 13:
			Actor.drawMenu(g);
			// The end-of-day screen shows string 163 at the left and the score right-aligned at x
			// 121, then counter 1.
			drawString(g, 163, 6, 8, 20);
			drawValue(g, score, 121, 8, 24);
			Actor.drawCounter(g, (short) 1);
			break;
		case 7:
			drawConversation(g);
			break;
		case 8:
			Actor.drawOverlay(g);
			break;
		default:
			break;
		}
	}

	/** Marks the view dirty; the next tick repaints it, paint redrawing the whole 128x116. */
	static void invalidate(int x, int y, int w, int h) {
		dirty = true;
	}

	// Keys

	protected void keyPressed(int code) {
		int key = keyIndex(code);
		// Codes that map to no logical key are ignored.
		if (key >= 0) {
			// The press stays recorded until the next readKeys even if the key is released first,
			// so a tap shorter than a frame is not lost.
			pressedKeys |= 1 << key;
			heldKeys |= 1 << key;
		}
	}

	protected void keyReleased(int code) {
		int key = keyIndex(code);
		if (key >= 0) {
			// Release clears only the held bit; a press already recorded this frame still counts.
			heldKeys &= ~(1 << key);
		}
	}

	int keyIndex(int code) {
		// The digit keys map straight to logical keys 0..9.
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return code - KEY_NUM0;
		}
		if (code == -6 || code == -7) {
			// The two soft-key codes map as 9 - code: -6 gives 15, the left soft key, and -7 gives
			// 16, the right soft key.
			return 9 - code;
		}
		// Other keys go through the device's game action mapping; anything that is not one of the
		// five directions gives -1.
		switch (getGameAction(code)) {
		case UP:
			return 10;
		case DOWN:
			return 11;
		case LEFT:
			return 12;
		case RIGHT:
			return 13;
		case FIRE:
			return 14;
		default:
			return -1;
		}
	}

	/**
	 * Builds this frame's eventList for phases 6, 8 and 10. A code comes once per press; the
	 * movement codes (0..10 but 5) repeat every frame while their key is held, but in phase 8.
	 */
	static void readKeys() {
		// The snapshot is taken first and the gathered presses are cleared, so each press is seen
		// in exactly one frame.
		keyPresses = pressedKeys;
		pressedKeys = 0;
		eventCount = 0;
		// Only phases 6, 8 and 10 have a code table; in the others eventList stays empty and the
		// phase uses pressed instead.
		byte[] codes = phase == 6 ? KEYS6 : phase == 8 ? KEYS8 : phase == 10 ? KEYS10 : null;
		for (int k = 0; codes != null && k < codes.length; k++) {
			int code = codes[k];
			// A key whose table entry is -1 never adds an event. A held key repeats only if its
			// code is at most 10 and not 5, and never in phase 8.
			if (code >= 0 && (pressed(k) || (heldKeys >> k & 1) != 0 && phase != 8 && code <= 10 && code != 5)) {
				eventList[eventCount++] = code;
			}
		}
	}

	static void resetKeys() {
		// Clears every mask, so nothing held or pressed before a hide acts after it.
		heldKeys = 0;
		pressedKeys = 0;
		keyPresses = 0;
		eventCount = 0;
	}

	// Showing and hiding: MicroEmulator hides a canvas after showing it again while it is current
	// (startApp after a pause), so such a show leaves one hide to skip.
	static int staleHides;

	public void showNotify() {
		// If the canvas already reports itself shown here, one later hideNotify is counted as one
		// to skip.
		if (isShown()) {
			staleHides++;
		}
		// Any show unpauses and asks for a full redraw; the music is restarted only by resumeGame.
		paused = false;
		redrawAll = true;
	}

	public void hideNotify() {
		// A hide that is counted as one to skip is dropped without pausing.
		if (staleHides > 0) {
			staleHides--;
			return;
		}
		paused = true;
		// A real hide stops game time in tick, stops the music and forgets the keys.
		pauseMusic();
		resetKeys();
	}

	/** After startApp's own showNotify, which is followed by no hide. */
	static void resumeGame() {
		// Takes back one pending skip, never going below zero.
		staleHides = Math.max(0, staleHides - 1);
		paused = false;
		// Music plays only in phases 4 through 8, so the title and the agenda stay silent after a
		// resume.
		if (phase >= 4 && phase <= 8) {
			startMusic();
		}
		redrawAll = true;
	}

	static void stopGame() {
		// The thread stops at the check that follows its current tick and sleep.
		running = false;
	}

	static void showAlert(int titleId, String text) {
		Alert alert = new Alert(getString(titleId), text, null, AlertType.INFO);
		// The alert stays up until it is dismissed, and then the display returns to the game
		// canvas.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, game);
	}

	// Loading screen

	/** Shows the loading screen; nested layers (a sprite reload while a place loads) keep it. */
	static void beginLayer() {
		// Only the outermost layer turns loading on and restarts the fade at 0; nested layers only
		// repaint.
		if (layerDepth++ == 0) {
			loading = true;
			fadeLevel = 0;
		}
		paintNow();
	}

	static void progress(int amount) {
		// Capped at 100, so extra steps leave the bar full.
		fadeLevel = Math.min(100, fadeLevel + amount);
		paintNow();
	}

	static void endLayer() {
		// The depth never goes below zero, and only the last endLayer ends loading and forces a
		// full redraw.
		if (layerDepth > 0 && --layerDepth == 0) {
			loading = false;
			redrawAll = true;
		}
	}

	/** Ends a reload begun by beginDraw; without one it ends the loading screen. */
	static void endDraw() {
		// Without a pending beginDraw, the depth is forced to 1 so that this single endLayer ends
		// loading whatever the nesting was.
		if (!drawing) {
			layerDepth = 1;
			endLayer();
		}
		drawing = false;
		redrawAll = true;
	}

	static void beginDraw() {
		drawing = true;
	}

	// Data

	static byte[] readFile(String name) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			// The buffer doubles each time it fills, so the next read always has room. A 5000-byte
			// file fills 4096 bytes, grows to 8192, then reads 904 more before the end.
			byte[] buf = new byte[4096];
			int n = 0;
			for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
				n += r;
				if (n == buf.length) {
					byte[] grown = new byte[n * 2];
					System.arraycopy(buf, 0, grown, 0, n);
					buf = grown;
				}
			}
			in.close();
			byte[] data = new byte[n];
			System.arraycopy(buf, 0, data, 0, n);
			return data;
		} catch (Exception e) {
			// Any failure, including a missing resource, gives an empty array, so callers parse
			// nothing rather than fail.
			return new byte[0];
		}
	}

	/** Splits a file into its lines. */
	static String[] split(byte[] data) {
		Vector lines = new Vector();
		int start = 0;
		// Running to i == data.length ends the last line even without a newline. A file that ends
		// in a newline therefore gives a final empty line: "a\n" splits into "a" and "".
		for (int i = 0; i <= data.length; i++) {
			if (i == data.length || data[i] == '\n') {
				// A carriage return before the newline is dropped, so "a\r\nb" splits into "a" and
				// "b".
				int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
				lines.addElement(new String(data, start, end - start));
				start = i + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static int[] data;
	static int dataPos;

	/** Reads a data file of whitespace-separated integers (0x for hex) with # comments. */
	static void openData(String name) {
		byte[] file = readFile(name);
		// Each value needs at least one character and a separator, so a file of L bytes holds at
		// most L / 2 + 1 values; "1 2" has 3 bytes and 2 values.
		int[] values = new int[file.length / 2 + 1];
		int n = 0;
		for (int i = 0; i < file.length; i++) {
			if (file[i] == '#') {
				// Skips to the newline; the outer loop's i++ then steps past it.
				while (i < file.length && file[i] != '\n') {
					i++;
				}
			} else if (file[i] > ' ') {
				int start = i;
				while (i < file.length && file[i] > ' ') {
					i++;
				}
				String token = new String(file, start, i - start);
				// A token starting with 0x is read as hex, so 0x1F gives 31; any other token is
				// read as decimal, with a leading minus allowed.
				values[n++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16)
						: Integer.parseInt(token);
			}
		}
		// Trims the array to the values actually read and rewinds the shared cursor that next,
		// bytes and shorts advance.
		data = new int[n];
		System.arraycopy(values, 0, data, 0, n);
		dataPos = 0;
	}

	static int next() {
		// One cursor serves every reader; reading past the last value throws
		// ArrayIndexOutOfBoundsException.
		return data[dataPos++];
	}

	static byte[] bytes(int n) {
		byte[] row = new byte[n];
		for (int i = 0; i < n; i++) {
			// The cast keeps the low 8 bits, so a value of 200 is stored as -56.
			row[i] = (byte) next();
		}
		return row;
	}

	static short[] shorts(int n) {
		short[] row = new short[n];
		for (int i = 0; i < n; i++) {
			row[i] = (short) next();
		}
		return row;
	}

	// Text: strings by id from /strings.txt, drawn with the system font. The routines place the
	// text by the Graphics anchor bits themselves (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
	// BOTTOM 32, BASELINE 64; 0 is TOP|LEFT).

	static String getString(int id) {
		// Out-of-range ids, such as -1, don't throw.
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	static byte[] toText(String s) {
		byte[] text = new byte[s.length()];
		for (int i = 0; i < text.length; i++) {
			// Keeps only the low 8 bits of each char; fromText widens them back, so chars up to
			// 255 round-trip. For example, 233 becomes the byte -23 and then 233 again.
			text[i] = (byte) s.charAt(i);
		}
		return text;
	}

	static String fromText(byte[] text) {
		char[] chars = new char[text.length];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (text[i] & 255);
		}
		return new String(chars);
	}

	static int fontHeight() {
		return font.getHeight();
	}

	static int textWidth(byte[] text) {
		return font.stringWidth(fromText(text));
	}

	static int textWidthOf(int id) {
		return font.stringWidth(getString(id));
	}

	static void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		String s = fromText(text);
		// The anchor is applied here by hand. Anchor 17 (HCENTER|TOP) at x 64 with a 30-pixel-wide
		// text draws from x 49.
		if ((anchor & 1) != 0) {
			x -= font.stringWidth(s) / 2;
		} else if ((anchor & 8) != 0) {
			x -= font.stringWidth(s);
		}
		if ((anchor & 2) != 0) {
			y -= fontHeight() / 2;
		} else if ((anchor & 32) != 0) {
			y -= fontHeight();
		} else if ((anchor & 64) != 0) {
			y -= font.getBaselinePosition();
		}
		g.setFont(font);
		// Every text is drawn in black, whatever colour was set before.
		g.setColor(0);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawString(Graphics g, int id, int x, int y, int anchor) {
		drawText(g, toText(getString(id)), x, y, anchor);
	}

	static void drawTextAt(Graphics g, byte[] text, int x, int y) {
		drawText(g, text, x, y, 0);
	}

	static void drawValue(Graphics g, int value, int x, int y, int anchor) {
		drawText(g, toText(String.valueOf(value)), x, y, anchor);
	}

	static void drawNumber(Graphics g, int value, int x, int y) {
		drawValue(g, value, x, y, 0);
	}

	/** Breaks string id into lines no wider than width, at spaces where it can. */
	static Vector wrap(int id, int width) {
		Vector lines = new Vector();
		String s = getString(id);
		while (s.length() > 0) {
			int end = s.length();
			// Cuts back to the last space before end until the prefix fits, or one character at a
			// time when no space is left. A space at index 0 is never a cut point.
			while (font.stringWidth(s.substring(0, end)) > width) {
				int space = s.lastIndexOf(' ', end - 1);
				end = space > 0 ? space : end - 1;
			}
			// Each line takes at least one character, so a single character wider than width still
			// moves the loop on instead of looping forever.
			lines.addElement(s.substring(0, Math.max(end, 1)));
			// The trim drops the space at the cut and any leading spaces of the rest. For "aa bb"
			// with only "aa" fitting, the lines are "aa" and "bb".
			s = s.substring(Math.max(end, 1)).trim();
		}
		return lines;
	}

	static int countLines(int id, int width) {
		return wrap(id, width).size();
	}

	/**
	 * Draws string id wrapped to width w from line firstLine on, at y, as many lines as start
	 * inside the clip; the anchor places each line in the box (x, y, w, h).
	 */
	static void drawWrapped(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
		Vector lines = wrap(id, w);
		// The line x follows the horizontal bits: the box middle for HCENTER, the right edge for
		// RIGHT, else the left edge.
		int lx = (anchor & 1) != 0 ? x + w / 2 : (anchor & 8) != 0 ? x + w : x;
		// Stops at the first line that would start below the clip, so a long text costs only the
		// lines that can show.
		for (int i = firstLine; i < lines.size() && y < g.getClipY() + g.getClipHeight(); i++) {
			// Masking with 13 keeps the horizontal bits and drops the vertical ones, so each line
			// is placed from its top and lines stack downward by the font height.
			drawText(g, toText((String) lines.elementAt(i)), lx, y, anchor & 13);
			y += fontHeight();
		}
	}

	static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** Minutes as h:mm. */
	static byte[] formatTime(int t) {
		// Hours are not padded and minutes are: 545 minutes gives "9:05".
		return toText(t / 60 + ":" + twoDigits(t % 60));
	}

	static byte[] formatBonus(int v) {
		return toText("+" + v);
	}

	static byte[] formatNumber(int v) {
		return toText(String.valueOf(v));
	}

	static byte[] clockText(int hour, int minute) {
		return timeText(0, hour, minute);
	}

	/** The time of day as hh:mm; the first argument is the day offset, unused by the clock. */
	static byte[] timeText(int a, int hour, int minute) {
		// Both fields are padded to two digits, so 9 and 5 give "09:05".
		return toText(twoDigits(hour) + ":" + twoDigits(minute));
	}

	static byte[] nameText(int id) {
		return toText(getString(id));
	}

	static byte[] percentText(int pct) {
		return toText(pct + "%");
	}

	static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(menuColors[4]);
		// The outline is drawn at w - 1 by h - 1, so it lies on the filled area's last row and
		// column and not beyond.
		g.fillRect(x, y, w, h);
		g.setColor(menuColors[5]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Degrees (any int) to x1000. */
	static int cos(int deg) {
		// Rounds half up from the x1000 value, so cos(60) is 500 and cos(-90) is 0. The modulo
		// leaves negatives in range for Math.cos.
		return (int) Math.floor(Math.cos(Math.toRadians(deg % 360)) * 1000 + 0.5);
	}

	static int sin(int deg) {
		return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 1000 + 0.5);
	}

	// ---- Sprites and views
	static byte[][][] spriteGroups;
	static byte[][][][] spriteFrames;
	static Image[][][] actorImages;
	static short[][][] slotPalettes;
	static byte[][] imgRefs;
	static byte[] imageCounts;
	static byte[][][] imageInfo;
	static Actor cursorView;
	static boolean cursorVisible;
	static Actor pointerView;
	static Actor popupView;
	static Actor menuIcon;
	static Actor sceneryView;
	static Actor statusView;
	static Actor faceIcons;
	static Actor hintIcon;
	static Actor arrowIcon;
	static Actor turnIcon;
	static Actor[] turnViews;
	static Actor pickView;
	static Actor coinView;
	static Image[] iconImages;
	static short[][] iconMeta;
	static short[][] tileGroups;
	static short[][] tileDecor;

	static final byte[] TRANSFORMS = { 0, 2, 1, 3, 5, 7, 4, 6 };
	static int[] spriteData;
	static int spriteTypes;

	/**
	 * Reads the image table (iconMeta rows {colour 0xRGB, transform code, width, height}, one
	 * placeholder each in iconImages) and the tile groups from /sprites.txt; the types follow.
	 */
	static void loadImageTable() {
		openData("/sprites.txt");
		// The table starts with a row count, then four shorts per row.
		iconMeta = new short[next()][];
		iconImages = new Image[iconMeta.length];
		for (int i = 0; i < iconMeta.length; i++) {
			iconMeta[i] = shorts(4);
			// iconImages[i] is still null here, so placeholder builds a new image, which then
			// becomes the shared one for later calls without a palette.
			iconImages[i] = placeholder(i, null);
		}
		tileGroups = new short[next()][];
		tileDecor = new short[tileGroups.length][];
		for (int i = 0; i < tileGroups.length; i++) {
			// Each tile group is a length-prefixed list of shorts followed by a length-prefixed
			// list of decor shorts.
			tileGroups[i] = shorts(next());
			tileDecor[i] = shorts(next());
		}
		// The cursor now points at the first sprite type record. Later openData calls replace
		// data, so both are kept for loadSpriteFrames to return to.
		spriteData = data;
		spriteTypes = dataPos;
	}

	/** Fills the tables of sprite type, and of the types before it that are not loaded yet. */
	static void loadSpriteFrames(int type) {
		// The caller may be in the middle of reading another file, so its cursor is saved here and
		// put back at the end.
		int[] saved = data;
		int savedPos = dataPos;
		data = spriteData;
		dataPos = spriteTypes;
		// Records have no fixed length, so type t can only be found by parsing every type before
		// it; the parse restarts at type 0 on each call.
		for (int t = 0; t <= type; t++) {
			byte[][] groups = new byte[next()][];
			int count = 0;
			for (int g = 0; g < groups.length; g++) {
				groups[g] = bytes(next());
				// Each group holds pairs of bytes; the image count of a type is the total number
				// of pairs.
				count += groups[g].length / 2;
			}
			byte[][][] sets = new byte[next()][][];
			for (int s = 0; s < sets.length; s++) {
				// A -99 marker makes this set reuse an earlier set of the same type by index
				// instead of reading a new one.
				if (data[dataPos] == -99) {
					dataPos++;
					sets[s] = sets[next()];
					continue;
				}
				byte[] header = bytes(4);
				byte[] parts = bytes(next());
				// A set is [0] a 4-byte header, [1] the parts, then one row per frame of 1 + 3
				// bytes per part.
				sets[s] = new byte[2 + next()][];
				sets[s][0] = header;
				sets[s][1] = parts;
				for (int f = 2; f < sets[s].length; f++) {
					sets[s][f] = bytes(1 + 3 * parts.length);
				}
			}
			// Types parsed before are skipped when stored, so tables already loaded keep their
			// arrays.
			if (spriteFrames[t] == null) {
				spriteGroups[t] = groups;
				spriteFrames[t] = sets;
				imageCounts[t] = (byte) count;
			}
		}
		data = saved;
		dataPos = savedPos;
	}

	/**
	 * A blank image of table entry id in one flat colour. The palette holds (from, to) colour
	 * pairs that recolour it; without one the shared placeholder of the id is used.
	 */
	static Image placeholder(int id, short[] palette) {
		short[] meta = iconMeta[id];
		int c = meta[0];
		// Only calls without a palette share the cached image; any palette gives a new image.
		if (palette == null && iconImages[id] != null) {
			return iconImages[id];
		}
		// The first pair whose from colour matches wins; later pairs are not checked.
		for (int i = 0; palette != null && i + 1 < palette.length; i += 2) {
			if (palette[i] == c) {
				c = palette[i + 1];
				break;
			}
		}
		Image image = Image.createImage(meta[2], meta[3]);
		Graphics g = image.getGraphics();
		// Widens the 12-bit colour by repeating each nibble, so 0x48C becomes 0x4488CC.
		g.setColor((c & 0xF00) * 0x1100 | (c & 0xF0) * 0x110 | (c & 0xF) * 0x11);
		g.fillRect(0, 0, meta[2], meta[3]);
		return image;
	}

	static void setupImages(byte type, Image[] images, short[] slots, short[][] keys, byte flag, short[] palette) {
		for (int k = 0; k < images.length; k++) {
			// Only entries whose slot is not -1 and that still have no image get a placeholder,
			// made from the entry's first key.
			if (slots[k] != -1 && images[k] == null) {
				images[k] = placeholder(keys[k][0], palette);
			}
		}
	}

	/**
	 * A palette slot 1..7 that already holds this palette, else a free one (which takes it), else
	 * -1. slotPalettes keeps the palette of each slot.
	 */
	static int findImageSlot(byte type, short[] palette) {
		int free = -1;
		// Scans from 7 down to 1, so free ends as the lowest free slot. A slot already holding an
		// equal palette is returned as soon as the scan reaches it. Slot 0 is never used.
		for (int s = 7; s > 0; s--) {
			if (imgRefs[type][s] == 0) {
				free = s;
			} else if (samePalette(slotPalettes[type][s], palette)) {
				return s;
			}
		}
		if (free != -1) {
			// Only a new claim records the palette; the reference counts in imgRefs are not
			// changed here.
			slotPalettes[type][free] = palette;
		}
		return free;
	}

	static boolean samePalette(short[] a, short[] b) {
		// A null palette equals only null, and arrays of different length are equal only if they
		// are the same object.
		if (a == null || b == null || a.length != b.length) {
			return a == b;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/** The Sprite.TRANS_* transform of a meta code: bit 1 mirror, bit 2 flip, bit 4 turn 90. */
	static int transformOf(int code) {
		return TRANSFORMS[code & 7];
	}

	// ---- World, places and walking
	static Pool actorPool;
	static Pool viewPool;
	static short[][][] tiles;
	static int mapWidth;
	static int mapHeight;
	static int boardWidth;
	static int boardHeight;
	static int currentPlace;
	static int savedPlace;
	static int[] placeColors;
	static boolean[] visitedPlaces;
	static int targetX;
	static int targetY;
	static Actor[] actorList;
	static boolean[] actorActive;
	static int actorCapacity;
	static int actorCount;
	static int actorIndex;
	static Actor[] activeActors;
	static int activeCount;
	static Actor[] selectedList;
	static int selectedCount;
	static Actor[] characters;
	static Actor player;
	static Actor[] unitViews;
	static byte[] defaultIndex;
	static Actor selectedActor;
	static short[][][] actorLookup;
	static byte[][][] actorInfo;
	static short[][][] actorDefs;
	static byte[][] agendaTable;
	static int[][] unitStats;
	static int listTop;
	static int arrowHeight;
	static int scrollMarker;
	static boolean needsRefresh;
	static boolean fullRedraw;
	static int redrawStage;
	static int scrollX;
	static int scrollY;
	static int cameraX;
	static int cameraY;
	static int originX;
	static int originY;
	static int viewLeft;
	static int viewTop;
	static int viewRight;
	static int viewBottom;
	static int viewWidth;
	static int viewHeight;
	static boolean inputLocked;
	static boolean popupShown;
	static boolean moveInput;
	static boolean walkAnimating;
	static int moveAccum;
	static boolean startControlled;
	static boolean ended;
	static int score;

	static int[][] placeDefs;
	static boolean[] proofPlaces;
	static byte[] homes;
	static int chosen;
	static int panX;
	static int panY;
	static int panTime;
	static boolean drawing;
	static int layerDepth;

	/** The slot lists and the world tables of /world.txt. */
	static void initWorld() {
		// Room for 48 actors, so slots 1 up to the list's capacity can be filled.
		Actor.allocateActors(48);
		viewWidth = 128;
		viewHeight = 116;
		openData("/world.txt");
		actorInfo = new byte[6][][];
		actorDefs = new short[6][][];
		actorLookup = new short[6][][];
		// Reads six categories in order; each has a variant count, and each variant has three
		// length-prefixed rows: info bytes, defs and a lookup.
		for (int c = 0; c < 6; c++) {
			int n = next();
			actorInfo[c] = new byte[n][];
			actorDefs[c] = new short[n][];
			actorLookup[c] = new short[n][];
			for (int v = 0; v < n; v++) {
				actorInfo[c][v] = bytes(next());
				actorDefs[c][v] = shorts(next());
				actorLookup[c][v] = shorts(next());
			}
		}
		pathTable = new byte[next()][];
		for (int i = 0; i < pathTable.length; i++) {
			pathTable[i] = bytes(next());
		}
		// Thirty-two colours; the timetable uses entry 4 x place, so each place owns a group of
		// four.
		placeColors = new int[32];
		for (int i = 0; i < 32; i++) {
			placeColors[i] = next();
		}
		homes = bytes(8);
		routines = new short[16][];
		for (int i = 0; i < 16; i++) {
			routines[i] = shorts(next());
		}
		giftMoods = new byte[next()];
		giftBubbles = new byte[giftMoods.length];
		for (int i = 0; i < giftMoods.length; i++) {
			giftMoods[i] = (byte) next();
			giftBubbles[i] = (byte) next();
		}
		// loadRing goes on with the same cursor, so it must run last and in this order to read the
		// rest of /world.txt.
		loadRing();
	}

	/** The board is the 10x10 path grid; each place uses a part of it. */
	static void loadBoard() {
		boardWidth = 10;
		boardHeight = 10;
	}

	static void setupMap(int w, int h) {
		tiles = new short[h][w][6];
		mapWidth = w;
		mapHeight = h;
	}

	/** Each place of /places.txt: width, height, floor group, object count, then objects. */
	static void loadPlaces() {
		openData("/places.txt");
		placeDefs = new int[8][];
		for (int p = 0; p < 8; p++) {
			// The object count is the fourth value, so a place with two objects takes 4 + 4 x 2 =
			// 12 ints: width, height, floor group, count, then kind, variant, column and row for
			// each object.
			placeDefs[p] = new int[4 + 4 * data[dataPos + 3]];
			System.arraycopy(data, dataPos, placeDefs[p], 0, placeDefs[p].length);
			dataPos += placeDefs[p].length;
		}
	}

	/** Today's mini-game spots: each place's spot is there with a chance of one in two. */
	static void seedPlaces() {
		proofPlaces = new boolean[8];
		for (int p = 0; p < 8; p++) {
			proofPlaces[p] = Actor.randomRange(0, 2) == 0;
		}
	}

	static void clearPlaces() {
		Actor.clearActors();
		// The tile array always has the full board size; places only change mapWidth and
		// mapHeight.
		setupMap(boardWidth, boardHeight);
		currentPlace = -1;
	}

	static void loadCharacters() {
		characters = new Actor[8];
		for (int k = 0; k < 8; k++) {
			characters[k] = Actor.spawn(1, k);
			// stats holds [0] the mood, from the save (entry 12 + k) or 50, [3] and [4] its range
			// 0..100 as percentOf reads them, and [5] the name's string id.
			characters[k].stats = new int[] { saveData == null ? 50 : saveData[12 + k], 0, 0, 0, 100,
					characters[k].getName() };
		}
		defaultIndex = new byte[] { 0, 1, 2 };
		Actor.createUnits();
	}

	/** Leaves the current place and builds the given one, then lets the agenda fill it. */
	static void changePlace(int place) {
		// The old place is noted before currentPlace changes, and the agenda gets -2 when there
		// was no place before.
		int from = currentPlace;
		phase = 6;
		beginLayer();
		Actor.clearActors();
		int[] def = placeDefs[place];
		mapWidth = def[0];
		mapHeight = def[1];
		// The whole board is reset, not only the place's part. Row 0 and column 0 are raised walls
		// of floor group 3, every other tile takes the place's floor, and t[4] occupants are
		// cleared.
		for (int r = 0; r < boardHeight; r++) {
			for (int c = 0; c < boardWidth; c++) {
				short[] t = tiles[r][c];
				t[2] = (short) (r == 0 || c == 0 ? 1 : 0);
				t[0] = (short) (t[2] != 0 ? 3 : def[2]);
				t[4] = 0;
			}
		}
		currentPlace = place;
		for (int i = 4; i < def.length; i += 4) {
			// Objects of kind 3 appear only if the place has its mini-game spot today.
			if (def[i] != 3 || proofPlaces[place]) {
				Actor a = Actor.spawn(def[i], def[i + 1]);
				a.moveTo(def[i + 2], def[i + 3]);
				// Offsets count 10 per tile (see findNearby), so 5, 5 puts the object in the
				// middle of its tile.
				a.setOffset(5, 5);
			}
		}
		visitedPlaces[place] = true;
		fullRedraw = true;
		Actor.assignAgenda(place, from < 0 ? -2 : from);
		endLayer();
	}

	static boolean inMap(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
	}

	static short slotAt(int x, int y) {
		// Outside the map the slot reads as 0, the same as an empty tile.
		return inMap(x, y) ? tiles[y][x][4] : 0;
	}

	/** Moves an occupant: the old tile lets go only if it holds the slot, the new takes it only if empty. */
	static void updateTile(short slot, short oldX, short oldY, short newX, short newY) {
		if (slot > 0) {
			// An actor standing where another already holds the tile neither clears that tile on
			// leaving nor takes an occupied new one; slot 0 or below changes nothing.
			if (inMap(oldX, oldY) && tiles[oldY][oldX][4] == slot) {
				tiles[oldY][oldX][4] = 0;
			}
			if (inMap(newX, newY) && tiles[newY][newX][4] == 0) {
				tiles[newY][newX][4] = slot;
			}
		}
	}

	static void clearTile(int x, int y) {
		if (inMap(x, y)) {
			tiles[y][x][4] = 0;
		}
	}

	/** Breadth-first distances on map[x][y]: value at the source, one less per step, 0 unreachable. */
	static void fillDistances(int slot, int state, int x, int y, int value, byte[][] map, int ox, int oy, int srcX,
			int srcY, int n, boolean a, boolean b) {
		// Each of the 100 cells is queued at most once, because it is queued only while its map
		// value is 0, so 100 entries always suffice. Cells are packed as x * 10 + y.
		int[] queue = new int[100];
		int head = 0;
		int tail = 0;
		map[x][y] = (byte) value;
		queue[tail++] = x * 10 + y;
		while (head < tail) {
			int px = queue[head] / 10;
			int py = queue[head++] % 10;
			// A cell with value 1 or less does not spread, so a source value of 5 reaches four
			// steps out. The map must be zero everywhere else, or cells are treated as visited.
			for (int d = 0; d < 4 && map[px][py] > 1; d++) {
				int nx = px + (d == 0 ? -1 : d == 1 ? 1 : 0);
				int ny = py + (d == 2 ? -1 : d == 3 ? 1 : 0);
				if (nx >= 0 && ny >= 0 && nx < 10 && ny < 10 && map[nx][ny] == 0 && Actor.isWalkable(nx, ny)) {
					map[nx][ny] = (byte) (map[px][py] - 1);
					queue[tail++] = nx * 10 + ny;
				}
			}
		}
	}

	/** Registers the actor in the first free slot (1 and up). */
	static short allocateSlot(Actor a) {
		// Slot 0 is never handed out, so 0 can mean no actor everywhere a slot is stored.
		short slot = 1;
		while (actorList[slot] != null) {
			slot++;
		}
		actorList[slot] = a;
		actorActive[slot] = true;
		// actorCount is the highest slot in use, not the number of actors; the loops over actors
		// run from 1 to it.
		actorCount = Math.max(actorCount, slot);
		return slot;
	}

	static void releaseSlot(int slot) {
		if (slot > 0) {
			actorList[slot] = null;
			actorActive[slot] = false;
			// After a release the count falls back past trailing empty slots, so freeing slot 5 of
			// 5 with slot 4 empty leaves 3.
			while (actorCount > 0 && actorList[actorCount] == null) {
				actorCount--;
			}
		}
	}

	static Actor actorAt(int slot) {
		return actorList[slot];
	}

	static Actor firstActor() {
		// Resets the cursor that Actor.nextActor advances, so a walk over the actors must start
		// here.
		actorIndex = 0;
		return Actor.nextActor();
	}

	static short currentSlot() {
		return (short) actorIndex;
	}

	/** Sorts activeActors back to front, the order the map painter draws them in. */
	static void prepareActive() {
		for (int i = 1; i < activeCount; i++) {
			Actor a = activeActors[i];
			int j = i;
			// A stable insertion sort by depth: an actor at (2, 3) with offsets (5, 5) has depth
			// 110 and is drawn before one at (3, 3) with no offset, at 120.
			for (; j > 0 && depth(activeActors[j - 1]) > depth(a); j--) {
				activeActors[j] = activeActors[j - 1];
			}
			activeActors[j] = a;
		}
	}

	static int depth(Actor a) {
		return (a.col + a.row) * 20 + a.offsetX + a.offsetY;
	}

	/** Tiles in the order of c + r (walls raised by two column pieces), then the actors. */
	static void drawMap(Graphics g) {
		g.setClip(0, 0, 128, 116);
		g.setColor(0);
		g.fillRect(0, 0, 128, 116);
		// Walks the diagonals s = column + row. Starting r at max(0, s - mapWidth + 1) keeps the
		// column s - r inside the map.
		for (int s = 0; s < mapWidth + mapHeight - 1; s++) {
			for (int r = Math.max(0, s - mapWidth + 1); r < mapHeight && r <= s; r++) {
				short[] t = tiles[r][s - r];
				// Screen x is origin + (column - row) x 12 and y is origin + s x 6, with raised
				// tiles 22 pixels higher. For s = 3, row 1 (column 2), that is origin + 12 across
				// and origin + 18 down.
				Actor.drawTile(originX + (s - 2 * r) * 12, originY + s * 6 - (t[2] != 0 ? 22 : 0), t[0], 0, 0, 128,
						116, g);
			}
		}
		Actor.collectActive();
		prepareActive();
		for (int i = 0; i < activeCount; i++) {
			Actor a = activeActors[i];
			// Actors use the same projection as tiles and are drawn after every tile, in depth
			// order.
			a.render(g, originX + (a.col - a.row) * 12, originY + (a.col + a.row) * 6);
		}
	}

	/** The place's backdrop, the partner (with a bubble after a gift), the ring, the HUD, a dialog. */
	static void drawConversation(Graphics g) {
		Actor.drawScenery(g);
		Actor partner = actorAt(actorSel);
		partner.view.drawFrame(g, 64, 62);
		if (partner.mode == 7) {
			// The pointer goes at the top of the partner's bounds while the partner is in mode 7.
			pointerView.drawFrame(g, 64, partner.view.getBounds()[1]);
		}
		Actor.drawTurnMenu(g);
		Actor.drawCounter(g, (short) 6);
		Actor.drawCounter(g, (short) 16);
		if (dialogOpen) {
			Actor.drawMenu(g);
		}
	}

	static void invalidateTile(int x, int y, boolean b) {
		// The rectangle covers the tile and 30 pixels above it for what stands on it.
		invalidate(originX + (x - y) * 12, originY + (x + y) * 6 - 30, 24, 42);
	}

	/** In a place the camera follows the player, so moving views repaint where they were too. */
	static boolean hasFollowCam() {
		return phase == 6;
	}

	static void rebuildMap() {
		redrawAll = true;
		redrawMap();
	}

	static void redrawMap() {
		// The draw origin is the negated camera, so moving the camera right moves the map left.
		originX = -cameraX;
		originY = -cameraY;
		invalidate(0, 0, 128, 116);
	}

	static void scrollBy(int dx, int dy) {
		cameraX -= dx;
		cameraY -= dy;
		redrawMap();
	}

	/** Pans the camera over ms so that the tile's occupant stands at the middle of the view. */
	static void scrollTo(int col, int row, long ms) {
		// The goal is the shift that puts the tile at (52, 64) on screen, measured from the
		// current origin and the scroll not yet consumed.
		panX = 52 - (col - row) * 12 - originX - scrollX;
		panY = 64 - (col + row) * 6 - originY - scrollY;
		panTime = (int) ms;
		// With 0 ms the whole shift is applied at once and no pan is left to run.
		if (ms == 0) {
			scrollX += panX;
			scrollY += panY;
		}
	}

	/** This frame's part of the pan goes to scrollX/scrollY, which Actor.moveCamera consumes. */
	static void pan(long dt) {
		if (panTime > 0) {
			int step = (int) Math.min(dt, panTime);
			// Each frame moves a share of what is left in proportion to the time used. With panX
			// 100 over 400 ms and dt 40, dx is 10, leaving 90 over 360 ms. The last step uses all
			// the remaining time, so rounding never leaves a remainder.
			int dx = panX * step / panTime;
			int dy = panY * step / panTime;
			scrollX += dx;
			scrollY += dy;
			panX -= dx;
			panY -= dy;
			panTime -= step;
		}
	}

	static void moveSelection(int x, int y, int w, int h, int dx, int dy) {
		invalidate(x + dx, y + dy, w, h);
	}

	/** The HUD of a place that was just entered. */
	static void refreshPanels() {
		showBack = true;
		showCancel = true;
		showClock = clockVisible;
		// No slot is -2, so the next setPanel call always refreshes the status box.
		statusSlot = -2;
		messageTime = 0;
		hudWidth = 0;
		hudHeight = 0;
	}

	/** The unit's character beside its panel; the chosen one has an arrow. */
	static void drawIcon(Graphics g, int unit, int x, int y) {
		(unitViews == null ? player : unitViews[unit]).view.drawFrame(g, x + 9, y + 20);
		// The arrow marks only the chosen unit, and only while the unit views exist.
		if (unit == chosen && unitViews != null) {
			arrowIcon.setAnim(1);
			arrowIcon.drawFrame(g, x - 7, y + 9);
		}
	}

	/** Phase 4: up/down choose a unit, fire makes it the player and enters its first place. */
	static void chooseUnit(long dt) {
		int old = chosen;
		// Up and down move through the three units with wraparound.
		chosen = step(chosen, 3, 10, 11);
		if (old != chosen) {
			// Mode 0 for the unit that was chosen and mode 1 for the new one change how the two
			// are drawn.
			unitViews[old].view.setMode(0);
			unitViews[chosen].view.setMode(1);
		}
		for (int i = 0; i < 3; i++) {
			unitViews[i].view.advanceAnim(dt);
		}
		if (pressed(14)) {
			// The unit's variant indexes the characters, so the player is the character behind the
			// chosen unit.
			player = characters[unitViews[chosen].variant];
			player.lockControl();
			dropUnits();
			// Agenda row layer, hour 0 (9:00), gives the place the player's first day starts in.
			changePlace(agendaTable[player.layer][0]);
		}
	}

	/** Drops the world of the game before: the place, the characters and the units. */
	static void reset() {
		if (actorList != null) {
			// The actor list exists only after initWorld, so there is nothing to clear before the
			// first game.
			Actor.clearActors();
		}
		for (int i = 0; characters != null && i < 8; i++) {
			characters[i].cancel();
		}
		dropUnits();
		characters = null;
		player = null;
	}

	/** Gives the three units of the choice back to the pool. */
	static void dropUnits() {
		for (int i = 0; unitViews != null && i < 3; i++) {
			unitViews[i].cancel();
		}
		unitViews = null;
	}

	static void resetUi() {
		unitStats = new int[3][2];
		menuOpen = false;
		gifts = new byte[3];
		presentIds = new byte[8];
		triggerCounts = new byte[8][2];
		for (int i = 0; i < 8; i++) {
			// Each character's first trigger count starts at -1, not 0.
			triggerCounts[i][0] = -1;
		}
		chosen = 0;
		panTime = 0;
		scrollX = 0;
		scrollY = 0;
	}

	// ---- Life in a place
	static byte[][] pathTable;
	static short[][] routines;
	static short actorSel;
	static byte[] presentIds;
	static int presentCount;
	static int lastTrigger;
	static byte[][] triggerCounts;
	static boolean showNext;
	static boolean showBack;
	static boolean showCancel;
	static boolean showStatus;
	static boolean playerStatus;
	static boolean showTarget;
	static boolean showMood;
	static short statusSlot;
	static int statusScale;
	static int statusStep;
	static int hudWidth;
	static int hudHeight;

	static int budget;
	static byte[] gifts;
	static int messageTime;

	/**
	 * The script of a script object: pairs of op and value. 1 shows message id, 2 gives gift v, 3
	 * changes the mood of the characters here by v, 4 adds v to the score.
	 */
	static void runScript(byte[] script) {
		for (int i = 0; i + 1 < script.length; i += 2) {
			// Values are signed bytes. Message ids are read as v & 255, so -56 gives 200; gift
			// values index gifts and must be 0..2.
			int v = script[i + 1];
			switch (script[i]) {
			case 1:
				showMessage(v & 255);
				break;
			case 2:
				gifts[v]++;
				break;
			case 3:
				for (int k = 0; k < 8; k++) {
					// Only characters in the current place (team equal to currentPlace) and not
					// under player control change mood.
					if (characters[k].team == currentPlace && !characters[k].controlled) {
						characters[k].addMood((byte) v);
					}
				}
				break;
			case 4:
				score += v;
				break;
			default:
				break;
			}
		}
	}

	/** Shows string id in the status box for 2.5 s. */
	static void showMessage(int id) {
		// Slot 0 and a running messageTime make setPanel leave the box alone until the message
		// times out.
		statusSlot = 0;
		showStatus = true;
		showTarget = false;
		statusText = id;
		messageTime = 2500;
		Actor.onEvent((byte) -125);
	}

	static byte ownerOf(int layer) {
		return homes[layer];
	}

	static int[] findActors(int category) {
		return find(category, -1);
	}

	static int[] findByKind(short kind) {
		// The high byte of kind is the category and the low byte the variant, so 0x0203 finds
		// category 2, variant 3.
		return find(kind >> 8, kind & 255);
	}

	/** Slots of the actors of a category (and variant, -1 any) here; null when there are none. */
	static int[] find(int category, int variant) {
		// Sized for every slot up to actorCount; the result is trimmed to the hits.
		int[] found = new int[actorCount + 1];
		int n = 0;
		for (int i = 1; i <= actorCount; i++) {
			Actor a = actorList[i];
			if (a != null && a.category == category && (variant == -1 || a.variant == variant)) {
				found[n++] = i;
			}
		}
		if (n == 0) {
			return null;
		}
		int[] slots = new int[n];
		System.arraycopy(found, 0, slots, 0, n);
		return slots;
	}

	/** The slot of the nearest actor that can act within range units (10 a tile), 0 for none. */
	static short findNearby(Actor who, int range) {
		short best = 0;
		// Starting at range squared plus 1 lets an actor exactly at range count. With range 15, a
		// neighbour one tile over with equal offsets is 10 away: 100 < 226.
		int bestDistance = range * range + 1;
		for (int i = 1; i <= actorCount; i++) {
			Actor a = actorList[i];
			if (a != null && a != who && a.canAct()) {
				int dx = (a.col - who.col) * 10 + a.offsetX - who.offsetX;
				int dy = (a.row - who.row) * 10 + a.offsetY - who.offsetY;
				if (dx * dx + dy * dy < bestDistance) {
					bestDistance = dx * dx + dy * dy;
					best = (short) i;
				}
			}
		}
		return best;
	}

	/** Brings in the characters whose agenda puts them here at this hour. */
	static void updatePresence() {
		// Hour 0 is 9:00, so 10:30 (630 minutes) gives index 1; the loop's guard stops once the
		// hour passes the end of the table.
		int hour = timeOfDay / 60 - 9;
		for (int k = 0; k < 8 && hour < agendaTable[0].length; k++) {
			Actor a = characters[k];
			if (agendaTable[k][hour] == currentPlace && a.team != currentPlace && !a.controlled) {
				// Rows 0..7 give each character's place per hour, and rows 8..15 give the value
				// passed to arriveAt.
				a.arriveAt(true, agendaTable[8 + k][hour]);
			}
		}
	}

	/** Fire in a place: talk to the character near, or go and use the object near if the budget allows. */
	static void interact() {
		if (actorSel == 0) {
			return;
		}
		Actor target = actorAt(actorSel);
		if (target.category == 1) {
			startConversation();
		} else if (target.getCost() > budget) {
			// An object that costs more than the budget only shows message 78.
			showMessage(78);
		} else {
			player.setTarget(target);
			// The cost is taken only if setTarget left the player in mode 1.
			if (player.mode == 1) {
				budget -= target.getCost();
			}
		}
	}

	static void refreshBoard() {
		invalidate(0, 0, 128, 116);
	}

	/** The status box shows the actor in slot (a character's face and name, else its name). */
	static void setPanel(int slot) {
		cursorVisible = slot > 0;
		// While a message is timing out, or when the slot is already shown, the box does not
		// change.
		if (messageTime > 0 || slot == statusSlot) {
			return;
		}
		statusSlot = (short) slot;
		Actor a = slot > 0 ? actorAt(slot) : null;
		showStatus = a != null;
		showTarget = a != null && a.category == 1;
		// Characters show a face and name instead of text, so statusText is -1 for them; category
		// 4 takes its text from def entry 2, other categories from entry 1.
		statusText = a == null || showTarget ? -1 : actorDefs[a.category][a.variant][a.category == 4 ? 2 : 1];
		Actor.onEvent((byte) -125);
	}

	/** Repaints the status box while it grows. */
	static void drawCounterDone(short id) {
		if (statusScale < 100) {
			// The box sits at the right edge, so its repaint area runs from 127 - hudWidth.
			invalidate(127 - hudWidth, 0, hudWidth + 1, hudHeight + 1);
		}
	}

	/** The HUD of a place: the status box grows in, a message times out. */
	static void updateStatus(long dt) {
		// The box grows by half of dt each frame: at 40 ms a frame that is 20, so it is full in
		// five frames.
		statusStep = (int) dt / 2;
		statusScale = Math.min(100, statusScale + statusStep);
		// When the message time runs out, slot -2 forces refreshPanel to show whatever is under
		// the cursor again.
		if (messageTime > 0 && (messageTime -= dt) <= 0) {
			statusSlot = -2;
			Actor.refreshPanel();
		}
	}

	// ---- Conversation
	static boolean conversing;
	static boolean showTurnIcon;
	static int turnState;
	static int turnTimer;
	static int turnLevel;
	static int turnIndex;
	static int turnCount;
	static int turnAngle;
	static int turnStartAngle;
	static int turnRadiusX;
	static int turnRadiusY;
	static int turnTargetX;
	static int turnTargetY;
	static byte[] turnFrames;
	static short turnHint;
	static short[][] turnHints;
	static boolean[][] turnEnabled;
	static byte[][] turnActions;
	static byte[][] actionKinds;
	static short[][] dialogTable;
	static int dialogIndex;
	static int giftIndex;
	static byte[] giftMoods;
	static byte[] giftBubbles;
	static boolean singleBar;
	static boolean showBars;
	static int barCount;
	static int barTotal;
	static int[][] bars;
	static boolean[] barVisible;
	static int barSlide;
	static int barAnim;
	static int barDelta;
	static int barDelay;
	static int barFlags;
	static int maxPercent;

	static boolean dialogOpen;

	/** The ring tables and, per character, the kinds and dialogs of the actions, from /world.txt. */
	static void loadRing() {
		int levels = next();
		turnActions = new byte[levels][];
		turnEnabled = new boolean[levels][];
		// turnHints has one more row than there are levels: row 0 holds one hint per level for the
		// closed ring, and row l + 1 holds one hint per item of level l.
		turnHints = new short[levels + 1][];
		for (int l = 0; l < levels; l++) {
			turnActions[l] = bytes(next());
			turnEnabled[l] = new boolean[turnActions[l].length];
			turnHints[l + 1] = shorts(next());
		}
		turnHints[0] = shorts(levels);
		actionKinds = new byte[8][];
		dialogTable = new short[8][];
		for (int k = 0; k < 8; k++) {
			// Per character: the kind of each action number, and the dialog ids.
			actionKinds[k] = bytes(next());
			dialogTable[k] = shorts(next());
		}
	}

	/** Fire on a character: phase 7 with the ring closed and the character's mood bar. */
	static void startConversation() {
		phase = 7;
		turnTargetX = 44;
		turnTargetY = 26;
		// The bar starts at the partner's current mood, so updateMoodBar has no jump to animate on
		// the first frame.
		bars[0][0] = actorAt(actorSel).stats[0];
		barSlide = 0;
		Actor.resetRing();
	}

	/** Counts turnTimer down to exactly 0. */
	static void advanceTurn(long dt) {
		turnTimer = (int) Math.max(0, turnTimer - dt);
	}

	/** The closed ring: fire opens it, up/down change the ring, back ends the conversation. */
	static void updateClosedRing(long dt) {
		advanceTurn(dt);
		if (pressed(10) || pressed(11)) {
			// Up or down switches between levels 0 and 1, and the closed ring's hint follows the
			// level.
			turnLevel = 1 - turnLevel;
			turnHint = turnHints[0][turnLevel];
		}
		turnIcon.setAnim(turnLevel);
		if (pressed(14)) {
			turnCount = turnActions[turnLevel].length;
			turnFrames = turnActions[turnLevel];
			turnIndex = 0;
			// State 2 with 450 ms left starts the open ring, with item 0 first and no hint until
			// an item is chosen.
			turnTimer = 450;
			turnHint = -1;
			turnViews[0].setAnim(0);
			turnViews[0].setLoop(false);
			turnState = 2;
		} else if (pressed(16)) {
			turnTimer = 200;
			turnState = 1;
		}
	}

	/** The open ring: left/right turn it, fire takes the item at the top, back closes it. */
	static void updateOpenRing(long dt) {
		advanceTurn(dt);
		// Each item takes an equal arc; six items give 60 degrees each.
		int step = 360 / turnCount;
		if (pressed(12) || pressed(13)) {
			turnIndex = step(turnIndex, turnCount, 12, 13);
			turnHint = turnEnabled[turnLevel][turnIndex] ? turnHints[turnLevel + 1][turnIndex] : 217;
		}
		// Item i sits at 270 - i x step degrees. The difference is brought into -180..179 so the
		// ring turns the short way: target 30 from angle 350 gives (-320 % 360 + 540) % 360 - 180
		// = 40.
		int target = 270 - turnIndex * step;
		int turn = ((target - turnAngle) % 360 + 540) % 360 - 180;
		// The ring turns at most dt degrees per frame, 40 at the usual frame time.
		turnAngle += Math.max(-(int) dt, Math.min((int) dt, turn));
		// Fire takes an item only once the ring has stopped on it and the item is enabled.
		if (pressed(14) && turn == 0 && turnEnabled[turnLevel][turnIndex]) {
			turnTimer = 450;
			turnState = 4;
		} else if (pressed(16)) {
			turnStartAngle = turnAngle - 270;
			turnTimer = 450;
			turnHint = -1;
			turnState = 3;
		}
	}

	/** Phase 7 for one frame; fire closes an open dialog, which applies its gift. */
	static void converse(long dt) {
		if (turnState == 9 && dialogOpen && pressed(14)) {
			dialogOpen = false;
			// After a dialog the ring angle is set back one item's arc, for state 11 in
			// Actor.updateTurn.
			turnAngle = -360 / turnCount;
			turnState = 11;
		}
		Actor.updateTurn(dt);
		if (conversing) {
			updateMoodBar();
		}
		updateHud();
		// A conversation repaints the whole view every frame.
		invalidate(0, 0, 128, 116);
	}

	static void endTurn() {
		actorAt(actorSel).idle();
		conversing = false;
		showTurnIcon = false;
		clearHud();
		phase = 6;
		statusSlot = -2;
		Actor.refreshPanel();
		redrawAll = true;
	}

	/** Which items can be taken: a gift only with something to give, a mini-game only with budget. */
	static void updateTurnEnabled() {
		Actor partner = actorAt(actorSel);
		for (int l = 0; l < turnActions.length; l++) {
			for (int i = 0; i < turnActions[l].length; i++) {
				int kind = actionKinds[partner.layer][turnActions[l][i]];
				// Kinds below 5 need budget left, kind 5 is always open, and the other kinds need
				// at least one gift.
				turnEnabled[l][i] = kind < 5 ? budget > 0 : kind == 5 || gifts[0] + gifts[1] + gifts[2] > 0;
			}
		}
	}

	/** The dialog of the chosen action; a chat is gift 3, a gift the first one the player has. */
	static void showDialog() {
		Actor partner = actorAt(actorSel);
		menuTitle = partner.getName();
		// menuText takes dialogIndex - 1, so dialogIndex counts from 1.
		menuText = dialogIndex - 1;
		giftIndex = 3;
		if (actionKinds[partner.layer][turnActions[turnLevel][turnIndex]] == 6) {
			// Takes the first gift with a count above 0 and uses it up. updateTurnEnabled opens
			// this kind only while some gift is held.
			for (giftIndex = 0; gifts[giftIndex] == 0; giftIndex++) {
			}
			gifts[giftIndex]--;
		}
		dialogOpen = true;
	}

	/** The HUD of a conversation: the partner's status box and mood bar. */
	static void resetPanels() {
		statusSlot = actorSel;
		showStatus = true;
		showTarget = true;
		showMood = false;
		playerStatus = false;
		messageTime = 0;
		Actor.onEvent((byte) -125);
	}

	/** stats[0] in its range stats[3]..stats[4], in percent. */
	static int percentOf(int[] stats) {
		// max(1, ...) keeps an empty range from dividing by zero; a value of 75 in 0..100 gives
		// 75.
		return (stats[0] - stats[3]) * 100 / Math.max(1, stats[4] - stats[3]);
	}

	static int barLevel(int bar) {
		int[] b = bars[bar];
		return (b[0] - b[1]) * 100 / Math.max(1, b[2] - b[1]);
	}

	static void clearHud() {
		showBars = false;
		showStatus = false;
		barVisible[0] = false;
		barVisible[1] = false;
	}

	/** One frame of the bars: they slide in, wait barDelay, then move to their goals. */
	static void updateHud() {
		// The bars slide in by 10 percent a frame, so they are fully in after ten frames.
		barSlide = Math.min(100, barSlide + 10);
		if (barDelay > 0) {
			// The pause counts 40 per frame whatever dt was.
			barDelay -= 40;
		} else if (barAnim == 1) {
			for (int i = 0; i < barTotal; i++) {
				int[] b = bars[i];
				// A step is a fiftieth of the range, at least 1: a 0..100 bar moves 2 per frame
				// and crosses its whole range in 50 frames.
				barDelta = Math.max(1, (b[2] - b[1]) / 50);
				// The value moves toward its goal and stops on it, never passing it.
				b[0] = b[0] < b[3] ? Math.min(b[3], b[0] + barDelta) : Math.max(b[3], b[0] - barDelta);
			}
			Actor.onEvent((byte) -127);
		}
	}

	/** Bar 0 follows the mood of a conversation partner; a new goal is reached after a pause. */
	static void updateMoodBar() {
		Actor partner = actorAt(actorSel);
		// The bar is refreshed when the mood it is aiming at has changed or the bars are hidden;
		// only characters (category 1) have one.
		if (partner.category == 1 && (bars[0][3] != partner.stats[0] || !showBars)) {
			int[] b = bars[0];
			b[1] = partner.stats[3];
			b[2] = partner.stats[4];
			b[3] = partner.stats[0];
			showBars = true;
			barVisible[0] = true;
			// A new goal starts the animation only if the value shown differs from it.
			if (b[0] != b[3]) {
				barAnim = 1;
				Actor.onEvent((byte) -126);
			}
		}
	}

	// ---- Mini-game
	static byte[][] cells;
	static int[][] entries;
	static int entryCount;
	static int pickCol;
	static int pickRow;
	static int coinCol;
	static int coinRow;
	static boolean coinShown;
	static int picksLeft;
	static byte roundScore;
	static int wantedSpot;
	static int castCount;
	static int repeatCount;
	static int timeLeft;
	static int timeBudget;
	static boolean roundOver;
	static int aimMode;
	static boolean quickCast;
	static int castLevel;
	static int arcTop;
	static int arcPeak;
	static int arcStart;
	static boolean arcVisible;
	static byte[][] spawnRanges;
	static int spawnTries;
	static int spawnX;
	static int spawnY;

	/**
	 * The mini-game: proofs of eight kinds are thrown in arcs into the 3x3 cells; picking a cell
	 * (keys 1..9) while one lands there scores it, 10 for the kind in the HUD and -5 for another.
	 * owner 1, and a conversation partner's power, throw faster; the partner's defense gives more
	 * picks. It ends when the picks or the time run out, or on giving up.
	 */
	static void startMiniGame(int owner) {
		// Owner 0 gives castLevel 4 and owner 1 gives 2. In a conversation the partner's power
		// lowers it further, down to 0. Flight time is 1400 x (1 + castLevel) / 5: 1400 ms at
		// level 4, 840 at 2, 280 at 0.
		castLevel = 4 - 2 * owner;
		picksLeft = 10;
		if (phase == 7) {
			// A mini-game started from a conversation costs one budget point and gives 8 + 2 x
			// defense picks.
			budget--;
			castLevel = Math.max(0, castLevel + 2 - actorAt(actorSel).getPower());
			picksLeft = 8 + 2 * actorAt(actorSel).getDefense();
		}
		previousPhase = phase;
		phase = 8;
		// Eight throw records of eight ints: [0] kind (2 + spot, negated once scored), [1] cell
		// 0..8, [2] elapsed ms, [3] flight ms, [4] ms spent landed, [5] start x, [6] hit flag, [7]
		// start y.
		entries = new int[8][8];
		entryCount = 0;
		cells = new byte[3][3];
		roundScore = 0;
		timeLeft = 0;
		timeBudget = 20000;
		roundOver = false;
		// The kind wanted in the HUD uses the same 2 + spot numbering as e[0].
		wantedSpot = 2 + Actor.randomRange(0, 8);
		castCount = 0;
		repeatCount = 0;
		arcStart = 500;
		spawnRanges = new byte[][] { { 0, 3 }, { 0, 2 }, { 1, 2 }, { 0, 2 }, { 0, 3 } };
		pickView.setAnim(0);
		pickView.stopPlay();
		coinShown = false;
	}

	/** The time of the mini-game: throws fly and land, the next throw comes, the time runs out. */
	static void updateThrows(int dt) {
		// The list is walked backwards, so moving the last record into slot i never skips one; the
		// removed record goes to the end to be reused.
		for (int i = entryCount - 1; i >= 0; i--) {
			int[] e = entries[i];
			e[2] += dt;
			// A throw is removed after its flight plus 700 ms on the ground, and its cell is
			// freed: cell 5 is cells[2][1], column 5 % 3 and row 5 / 3.
			if (e[2] >= e[3] + e[4]) {
				cells[e[1] % 3][e[1] / 3] = 0;
				entries[i] = entries[--entryCount];
				entries[entryCount] = e;
			}
		}
		// Once the time budget is spent no new throws start, and those in flight finish.
		if (timeBudget <= 0) {
			roundOver = true;
		}
		arcStart -= dt;
		if (arcStart <= 0 && !roundOver) {
			// The next throw comes 600 ms plus a random extra from randomRange(0, 600) later.
			arcStart = 600 + Actor.randomRange(0, 600);
			int spot = Actor.pickFreeSpot();
			int cell = Actor.pickCell();
			// A throw needs a free spot, a cell, a free record and a spawn point; otherwise this
			// turn passes without one.
			if (spot >= 0 && cell >= 0 && entryCount < 8 && Actor.pickSpawn()) {
				spawnTries = 0;
				int[] e = entries[entryCount++];
				e[0] = 2 + spot;
				e[1] = cell;
				e[2] = 0;
				e[3] = 1400 * (1 + castLevel) / 5;
				e[4] = 700;
				e[5] = spawnX;
				e[6] = 0;
				e[7] = spawnY;
				cells[cell % 3][cell / 3] = 1;
				// repeatCount counts wanted throws in a row and castCount counts other throws in a
				// row; each resets the other.
				if (e[0] == wantedSpot) {
					repeatCount++;
					castCount = 0;
				} else {
					repeatCount = 0;
					castCount++;
				}
			}
		}
	}

	/** Scores the entries that the last pick hit; a hit of the wanted kind spins the coin there. */
	static void scoreHits() {
		for (int i = 0; i < entryCount; i++) {
			int[] e = entries[i];
			// Only records flagged as hit by the last pick and not yet scored count.
			if (e[6] == 1 && e[0] > 0) {
				if (e[0] == wantedSpot) {
					roundScore += 10;
					coinCol = e[1] % 3;
					coinRow = e[1] / 3;
					coinView.setAnim(1);
					coinView.setLoop(false);
					coinShown = true;
				} else {
					// A wrong kind costs 5 points, but the score never goes below 0.
					roundScore = (byte) Math.max(0, roundScore - 5);
				}
				// The negated kind marks the record as scored, so it is not scored again and
				// drawField no longer draws it.
				e[0] = -e[0];
			}
		}
	}

	/** No picks left: the round stops and ends as soon as the time check in advanceTime runs. */
	static void finishRound() {
		roundOver = true;
		// A negative time budget makes the next time check end the round.
		timeBudget = -1;
	}

	/** Leaves the mini-game with its score, back to the conversation or the place. */
	static void leaveMiniGame() {
		score += roundScore;
		// The unit that played gets the round's score, and its second stat grows by 25 for each
		// mini-game.
		unitStats[player.layer][0] += roundScore;
		unitStats[player.layer][1] += 25;
		phase = previousPhase;
		redrawAll = true;
		if (phase == 7) {
			// A round of 20 or more raises the partner's mood by 10; a lower round lowers it by 5.
			actorAt(actorSel).addMood((byte) (roundScore >= 20 ? 10 : -5));
			resetPanels();
			showMood = true;
			giftIndex = -1;
			turnAngle = -360 / turnCount;
			turnState = 11;
		} else {
			// Outside a conversation the mini-game takes 25 minutes of the day, which can end it.
			passTime(25);
			statusSlot = -2;
			Actor.refreshPanel();
		}
	}

	/** Cells and grid, then the throws: in flight along their arc (shown after a third), then landed. */
	static void drawField(Graphics g) {
		int fh = fontHeight();
		g.setClip(0, 0, 128, 116);
		g.setColor(menuColors[2]);
		g.fillRect(0, 0, 128, 116);
		g.setColor(menuColors[6]);
		// The HUD takes four text lines and the rest is cut into three rows: with a 12-pixel font,
		// h is (116 - 48) / 3 = 22. Columns are 43 pixels wide.
		int h = (116 - 4 * fh) / 3;
		for (int i = 1; i < 3; i++) {
			g.drawLine(i * 43, 0, i * 43, 116);
			g.drawLine(0, 4 * fh / 3 + 19 + i * h - h / 2, 128, 4 * fh / 3 + 19 + i * h - h / 2);
		}
		for (int i = 0; i < entryCount; i++) {
			int[] e = entries[i];
			int x = 21 + e[1] % 3 * 43;
			arcTop = 4 * fh / 3 + 24 + e[1] / 3 * h;
			int y = arcTop;
			// In flight, x moves linearly from the start x to the cell middle and y follows
			// Actor.arcY; once landed, the throw sits at its cell.
			if (e[2] < e[3]) {
				y = Actor.arcY(e[2]);
				x = e[5] + (x - e[5]) * e[2] / e[3];
			}
			// Scored records (negative kind) are hidden, and a throw in flight is drawn only while
			// arcVisible is set.
			if (e[0] > 0 && (arcVisible || e[2] >= e[3])) {
				statusView.setAnim(e[0]);
				statusView.drawFrame(g, x, y);
			}
		}
	}

	/** How far an arc rises above the middle of its way. */
	static int baseline() {
		return 2 * fontHeight();
	}

	// ---- Agenda and menu
	static int screen;
	static byte menuChoice;
	static int selectedCharacter;
	static int selectedPage;
	static boolean agendaFlag;
	static boolean savedAgendaFlag;
	static boolean agendaOpen;
	static Image agendaImage;
	static int listMax;
	static int[][] characterStats;
	static int statsOffset;
	static boolean menuOpen;

	static short[] notes = { 0, 0, 160 };
	static int menuItem;

	/** The agenda, opened by the right soft key in a place: its menu first. */
	static void openAgenda() {
		agendaOpen = true;
		menuChoice = 17;
		selectedCharacter = 0;
		selectedPage = 0;
		notes[1] = 0;
		// The notes can be scrolled so that their last six lines fill the page.
		listMax = countLines(160, 114) - 6;
		// Each row is value, two zeros, range minimum, range maximum and label string id: the day
		// runs 540..1080 minutes (9:00..18:00), the budget 0..3 + day, the score 0..200.
		characterStats = new int[][] { { timeOfDay, 0, 0, 540, 1080, 161 }, { budget, 0, 0, 0, 3 + day, 162 },
				{ score, 0, 0, 0, 200, 163 } };
	}

	/** Screen 16 is the agenda's menu (17 timetable, 18 notes, 19 people). */
	static void setMenu(byte screen) {
		Game.screen = screen;
		if (screen == 17) {
			agendaFlag = false;
		}
		invalidate(0, 0, 128, 116);
	}

	/** Back: from a page to the agenda's menu, from the menu back to the game. */
	static void closeScreen() {
		// Back from any page returns to the agenda's menu; only back from the menu leaves the
		// agenda.
		if (screen != 16) {
			setMenu((byte) 16);
			return;
		}
		agendaOpen = false;
		phase = previousPhase;
		redrawAll = true;
		startMusic();
	}

	/** Turns the notes by a page of 6 lines. */
	static void scrollPage(int dir) {
		// notes[1] is the first line shown, kept within 0..listMax; listMax comes from string 160,
		// the id in notes[2].
		notes[1] = (short) Math.max(0, Math.min(listMax, notes[1] + 6 * dir));
	}

	/** The agenda's paper: the base image tiled over it. */
	static void drawAgendaBase(Graphics g, Image base) {
		for (int y = 0; y < 116; y += base.getHeight()) {
			for (int x = 0; x < 128; x += base.getWidth()) {
				// Anchor 20 is TOP|LEFT, so the tiles are laid from each top-left corner to cover
				// 128x116.
				g.drawImage(base, x, y, 20);
			}
		}
	}

	/** The timetable: a row per character, a column per hour from 9:00, coloured by place. */
	static void drawTimetable(Graphics g, Image base) {
		int hour = timeOfDay / 60 - 9;
		for (int h = 0; h < agendaTable[0].length; h++) {
			if (h % 2 == 0) {
				// Hours are labelled every second column, centred over it (anchor 17).
				drawValue(g, 9 + h, 26 + h * 11, 12, 17);
			}
			for (int k = 0; k < 8; k++) {
				// Each cell takes the first colour of the group of the place where the character
				// is at that hour.
				g.setColor(placeColors[agendaTable[k][h] * 4]);
				g.fillRect(21 + h * 11, 28 + k * 11, 10, 10);
			}
		}
		for (int k = 0; k < 8; k++) {
			faceIcons.setAnim(k);
			faceIcons.drawFrame(g, 10, 33 + k * 11);
		}
		g.setColor(0);
		// The frame marks the current hour's column: at 12:00 the index is 3 and the frame starts
		// at x 53.
		g.drawRect(20 + hour * 11, 27, 11, 88);
	}

	static void loadAgendaData() {
		openData("/agenda.txt");
		int hours = next();
		// Sixteen rows of one byte per hour: rows 0..7 are each character's place, rows 8..15 the
		// value given to arriveAt.
		agendaTable = new byte[16][];
		for (int k = 0; k < 16; k++) {
			agendaTable[k] = bytes(hours);
		}
	}

	/** Phase 10: the screens of the agenda. */
	static void drawAgenda(Graphics g) {
		g.setClip(0, 0, 128, 116);
		if (screen == 16) {
			Actor.drawMenu(g);
			Actor.drawArrows(g, 6, 6, 31, 115, 16);
		} else if (screen == 17) {
			g.drawImage(agendaImage, 0, 0, 20);
		} else {
			g.setColor(menuColors[3]);
			g.fillRect(0, 0, 128, 116);
			listTop = 0;
			arrowHeight = 4;
			if (screen == 18) {
				Actor.drawPanelList(g, notes);
			} else if (selectedCharacter == 8) {
				drawString(g, 164, 64, 4, 17);
				for (int i = 0; i < 3; i++) {
					Actor.drawBar(g, 1 + 3 * i, i);
				}
			} else {
				Actor a = characters[selectedCharacter];
				drawString(g, a.getName(), 64, 4, 17);
				faceIcons.setAnim(a.layer);
				faceIcons.drawFrame(g, 64, 30);
				if (selectedPage % 2 == 0) {
					Actor.drawBar(g, 0, -1);
				} else {
					// Place names are strings 40 and up, indexed by the character's place at the
					// current hour (or at 9:00 before it).
					drawString(g, 40 + agendaTable[selectedCharacter][Math.max(0, timeOfDay / 60 - 9)], 64, 70, 17);
				}
			}
		}
		Actor.drawCounter(g, (short) 3);
	}

	/** The menu over a place: back to work, end the day, or quit to the title. */
	static void openMenu() {
		menuOpen = true;
		menuItem = 0;
	}

	static void useMenu() {
		// Left and right move through the three items with wraparound; their strings are 170..172
		// and 173..175.
		menuItem = step(menuItem, 3, 12, 13);
		menuTitle = 170 + menuItem;
		menuText = 173 + menuItem;
		// The left soft key, or fire on item 0, only closes the menu; fire on item 1 ends the day
		// and on item 2 returns to the title.
		if (pressed(15) || pressed(14) && menuItem == 0) {
			menuOpen = false;
		} else if (pressed(14)) {
			menuOpen = false;
			if (menuItem == 1) {
				ended = true;
			} else {
				pauseMusic();
				openTitle();
			}
		}
	}

	// ---- Day, save and sound
	static int timeOfDay;
	static int day;
	static boolean showClock;
	static boolean clockForced;
	static boolean clockVisible;
	static boolean mapVisible;
	static boolean helpVisible;
	static boolean[] seenTips;

	static final int DAYS = 5;
	static int[] saveData;
	static Player music;
	static Player track;
	static Player alt;
	static boolean soundLoaded;

	static void setClock(int a, int hour, int minute) {
		// Stored as minutes since midnight, the unit that passTime and the agenda use.
		timeOfDay = hour * 60 + minute;
	}

	/** The day ends at 18:00, when the player is back in a place. */
	static void passTime(int minutes) {
		timeOfDay += minutes;
		// Once set, ended stays set until cleared elsewhere; 17:50 plus 25 minutes ends the day.
		ended |= timeOfDay >= 18 * 60;
	}

	/** In the last hour, the minutes left; else 0. */
	static int alarmTime() {
		// At 17:20 this gives 40; before 17:00 it gives 0.
		return timeOfDay >= 17 * 60 ? 18 * 60 - timeOfDay : 0;
	}

	static void setBudget(int b) {
		budget = b;
	}

	/**
	 * Saves what the next day starts from in RMS record 1: next day, player, score, gifts, the
	 * units' values and times, the characters' moods.
	 */
	static void saveDay() {
		// The record layout is [0] next day, [1] player, [2] score, [3..5] gifts, [6..11] each
		// unit's two stats and [12..19] the moods, written as 20 ints (80 bytes).
		int[] v = new int[20];
		v[0] = day + 1;
		v[1] = player.layer;
		v[2] = score;
		for (int i = 0; i < 3; i++) {
			v[3 + i] = gifts[i];
			v[6 + 2 * i] = unitStats[i][0];
			v[7 + 2 * i] = unitStats[i][1];
		}
		for (int k = 0; k < 8; k++) {
			v[12 + k] = characters[k].stats[0];
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < v.length; i++) {
				out.writeInt(v[i]);
			}
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("proofs", true);
			// The first save adds the record, which becomes record 1; later saves overwrite record
			// 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** The saved record, or null when there is none. */
	static int[] readSave() {
		try {
			// Opening with create set makes an empty store when none exists.
			RecordStore store = RecordStore.openRecordStore("proofs", true);
			byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			// Without a record the stream cannot be read, and the catch returns null, as it does
			// for any short or unreadable record.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			int[] v = new int[20];
			for (int i = 0; i < v.length; i++) {
				v[i] = in.readInt();
			}
			return v;
		} catch (Exception e) {
			return null;
		}
	}

	/** The save of the day that begins, if there is one: score, gifts and units; the agenda is new. */
	static void loadDay(int day) {
		saveData = readSave();
		// Only a save whose next day equals the day being started is used; any other save leaves
		// saveData null.
		if (saveData == null || saveData[0] != day) {
			saveData = null;
		} else {
			score = saveData[2];
			for (int i = 0; i < 3; i++) {
				gifts[i] = (byte) saveData[3 + i];
				unitStats[i][0] = saveData[6 + 2 * i];
				unitStats[i][1] = saveData[7 + 2 * i];
			}
		}
		agendaFlag = true;
	}

	/** A continued day: the saved player starts at the place the agenda gives at 9:00. */
	static void enterPlace(int day) {
		dropUnits();
		// Needs the save that loadDay kept: saveData[1] is the saved player.
		player = characters[saveData[1]];
		player.lockControl();
		currentPlace = agendaTable[player.layer][0];
		savedPlace = -1;
		// Players from day 2 on start under control.
		startControlled = day >= 2;
	}

	/** Phase 13, the end of a day: fire starts the next day, or after the last one the title. */
	static void nextDay() {
		if (pressed(14)) {
			// day is raised before the test, so with DAYS 5 the days played are 0..4 and fire
			// after day 4 returns to the title.
			if (++day < DAYS) {
				Actor.newGame(true);
			} else {
				openTitle();
			}
		}
	}

	/** The music (/music.mid, looping) and two short sounds; the host plays none without audio. */
	static void loadSounds() {
		if (!soundLoaded) {
			// The flag is set first, so a failed load is not tried again.
			soundLoaded = true;
			music = player("/music.mid");
			track = player("/track.mid");
			alt = player("/alt.mid");
			try {
				// A loop count of -1 makes the music repeat without end; if the music player could
				// not be made, the failure is ignored.
				music.setLoopCount(-1);
			} catch (Exception e) {
			}
		}
	}

	static Player player(String name) {
		try {
			// Each player is realized here so that starting it later does less work; any failure
			// gives null.
			Player p = Manager.createPlayer(Game.class.getResourceAsStream(name), "audio/midi");
			p.realize();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/** Plays p from its start; the music goes on from where it stopped. */
	static void play(Player p, boolean fromStart) {
		try {
			if (fromStart) {
				// stop and rewind restart a sound from the beginning; without this, start goes on
				// from where the player stopped.
				p.stop();
				p.setMediaTime(0);
			}
			p.start();
		} catch (Exception e) {
		}
	}

	static void startMusic() {
		play(music, false);
	}

	static void pauseMusic() {
		try {
			music.stop();
		} catch (Exception e) {
		}
	}

	static void playTrack() {
		play(track, true);
	}

	static void playAlt() {
		play(alt, true);
	}
}
