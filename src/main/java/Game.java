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
	static boolean running = true;
	static boolean paused;
	static boolean busy;
	static int phase;
	static int previousPhase;
	static boolean linkAvailable;
	static String linkUrl;
	static Random random;

	// Screen and loading
	static boolean loading;
	static boolean redrawAll = true;
	static int fadeLevel;
	static Image fadeImage;
	static int dirtyX;
	static int dirtyY;
	static int dirtyRight;
	static int dirtyBottom;

	// Keys: logical keys 0..9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 left soft,
	// 16 right soft. Each table gives the event code of a key in one phase, -1 for none.
	static final byte[] KEYS6 = { -1, 2, 7, 0, 9, 5, 8, 1, 10, 3, 7, 10, 9, 8, 5, 16, 30 };
	static final byte[] KEYS8 = { -1, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1, -1, -1, -1, -1, -1, 5 };
	static final byte[] KEYS10 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, 9, 7, 10, 16, -1, 5 };
	static int heldKeys;
	static int pressedKeys;
	static int keyPresses;
	static int[] eventList = new int[17];
	static int eventCount;
	static long inputTime;
	static long lastInputTime;

	// Text
	static String[] strings;
	static Font font;
	static int lineHeight;
	static int menuTitle;
	static int menuText;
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
		display = d;
		setFullScreenMode(true);
	}

	public void run() {
		start();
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
		linkUrl = midlet == null ? null : midlet.getAppProperty("MIDlet-Info-URL");
		linkAvailable = linkUrl != null;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = fontHeight();
		int[] logo = new int[48 * 40];
		for (int i = 0; i < logo.length; i++) {
			int x = i % 48;
			int y = i / 48;
			logo[i] = x < 3 || y < 3 || x > 44 || y > 36 ? 0xFFFFFFFF : 0;
		}
		fadeImage = Image.createRGBImage(logo, 48, 40, true);
		beginLayer();
		strings = split(readFile("/strings.txt"));
		progress(50);
		random = new Random();
		actorPool = new Pool(new Actor());
		actorPool2 = new Pool(new Actor(0));
		loadImageTable();
		progress(30);
		arrowIcon = Actor.createFor(2);
		hintIcon = Actor.createFor(3);
		faceIcons = Actor.createFor(4);
		statusView = Actor.createFor(5);
		turnIcon = Actor.createFor(7);
		hudView = Actor.createFor(8);
		coinView = Actor.createFor(9);
		sceneryView = Actor.createFor(10);
		menuIcon = Actor.createFor(14);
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
		if (!paused && !busy) {
			busy = true;
			inputTime = System.currentTimeMillis();
			readKeys();
			update(dt);
			busy = false;
		}
		if (dirtyRight > dirtyX || redrawAll) {
			paintNow();
		}
	}

	static void paintNow() {
		if (game != null) {
			game.repaint();
			game.serviceRepaints();
		}
	}

	static void update(long dt) {
		switch (phase) {
		case 1:
			if (pressed(12)) {
				titleIndex = (titleIndex + titleCount - 1) % titleCount;
			}
			if (pressed(13)) {
				titleIndex = (titleIndex + 1) % titleCount;
			}
			menuTitle = 1 + titleItems[titleIndex];
			menuText = 6 + titleItems[titleIndex];
			if (pressed(14)) {
				selectTitle(titleItems[titleIndex]);
			}
			break;
		default:
			break;
		}
		if (phase != 6) {
			if (menuIcon != null && menuIcon.advanceAnim(dt) || phase != 1) {
				invalidate(0, 0, 128, 116);
			}
		}
	}

	static boolean pressed(int key) {
		return (keyPresses >> key & 1) != 0;
	}

	static void openTitle() {
		titleCount = 0;
		for (int i = 0; i < 5; i++) {
			if (i != 1 && (i != 3 || linkAvailable)) {
				titleItems[titleCount++] = i;
			}
		}
		titleIndex = 0;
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
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			redrawAll = false;
		}
		dirtyX = dirtyY = dirtyRight = dirtyBottom = 0;
		if (loading) {
			Actor.drawFade(g);
			return;
		}
		switch (phase) {
		case 1:
			Actor.drawMenu(g);
			if (titleCount > 1) {
				Actor.drawBar2(g, 6, 6, 31, 115, 16);
			}
			break;
		default:
			break;
		}
	}

	/** Adds the rectangle to the dirty area; the next tick repaints when it is not empty. */
	static void invalidate(int x, int y, int w, int h) {
		if (dirtyRight <= dirtyX) {
			dirtyX = x;
			dirtyY = y;
			dirtyRight = x + w;
			dirtyBottom = y + h;
			return;
		}
		dirtyX = Math.min(dirtyX, x);
		dirtyY = Math.min(dirtyY, y);
		dirtyRight = Math.max(dirtyRight, x + w);
		dirtyBottom = Math.max(dirtyBottom, y + h);
	}

	// Keys

	protected void keyPressed(int code) {
		int key = keyIndex(code);
		if (key >= 0) {
			pressedKeys |= 1 << key;
			heldKeys |= 1 << key;
		}
	}

	protected void keyReleased(int code) {
		int key = keyIndex(code);
		if (key >= 0) {
			heldKeys &= ~(1 << key);
		}
	}

	int keyIndex(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return code - KEY_NUM0;
		}
		if (code == -6 || code == -7) {
			return 9 - code;
		}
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
		keyPresses = pressedKeys;
		pressedKeys = 0;
		eventCount = 0;
		byte[] codes = phase == 6 ? KEYS6 : phase == 8 ? KEYS8 : phase == 10 ? KEYS10 : null;
		for (int k = 0; codes != null && k < codes.length; k++) {
			int code = codes[k];
			if (code >= 0 && (pressed(k) || (heldKeys >> k & 1) != 0 && phase != 8 && code <= 10 && code != 5)) {
				eventList[eventCount++] = code;
			}
		}
	}

	static void resetKeys() {
		heldKeys = 0;
		pressedKeys = 0;
		keyPresses = 0;
		eventCount = 0;
	}

	// Showing and hiding

	public void showNotify() {
		paused = false;
		redrawAll = true;
	}

	public void hideNotify() {
		paused = true;
		resetKeys();
	}

	static void resumeGame() {
		paused = false;
		redrawAll = true;
	}

	static void stopGame() {
		running = false;
	}

	static void showAlert(int titleId, String text) {
		Alert alert = new Alert(getString(titleId), text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, game);
	}

	// Loading screen

	static void beginLayer() {
		loading = true;
		fadeLevel = 0;
		paintNow();
	}

	static void progress(int amount) {
		fadeLevel = Math.min(100, fadeLevel + amount);
		paintNow();
	}

	static void endLayer() {
		loading = false;
		redrawAll = true;
	}

	static void endDraw() {
		endLayer();
	}

	static void beginDraw() {
		redrawAll = true;
	}

	// Data

	static byte[] readFile(String name) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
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
			return new byte[0];
		}
	}

	/** Splits a file into its lines. */
	static String[] split(byte[] data) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= data.length; i++) {
			if (i == data.length || data[i] == '\n') {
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
		int[] values = new int[file.length / 2 + 1];
		int n = 0;
		for (int i = 0; i < file.length; i++) {
			if (file[i] == '#') {
				while (i < file.length && file[i] != '\n') {
					i++;
				}
			} else if (file[i] > ' ') {
				int start = i;
				while (i < file.length && file[i] > ' ') {
					i++;
				}
				String token = new String(file, start, i - start);
				values[n++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16)
						: Integer.parseInt(token);
			}
		}
		data = new int[n];
		System.arraycopy(values, 0, data, 0, n);
		dataPos = 0;
	}

	static int next() {
		return data[dataPos++];
	}

	static byte[] bytes(int n) {
		byte[] row = new byte[n];
		for (int i = 0; i < n; i++) {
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
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	static byte[] toText(String s) {
		byte[] text = new byte[s.length()];
		for (int i = 0; i < text.length; i++) {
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
		drawText(g, toText(String.valueOf(value)), x, y, 0);
	}

	/** Breaks string id into lines no wider than width, at spaces where it can. */
	static Vector wrap(int id, int width) {
		Vector lines = new Vector();
		String s = getString(id);
		while (s.length() > 0) {
			int end = s.length();
			while (font.stringWidth(s.substring(0, end)) > width) {
				int space = s.lastIndexOf(' ', end - 1);
				end = space > 0 ? space : end - 1;
			}
			lines.addElement(s.substring(0, Math.max(end, 1)));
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
		int lx = (anchor & 1) != 0 ? x + w / 2 : (anchor & 8) != 0 ? x + w : x;
		for (int i = firstLine; i < lines.size() && y < g.getClipY() + g.getClipHeight(); i++) {
			drawText(g, toText((String) lines.elementAt(i)), lx, y, anchor & 13);
			y += fontHeight();
		}
	}

	static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** Minutes as h:mm. */
	static byte[] formatTime(int t) {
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
		g.fillRect(x, y, w, h);
		g.setColor(menuColors[5]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Degrees (any int) to x1000. */
	static int cos(int deg) {
		return (int) Math.floor(Math.cos(Math.toRadians(deg % 360)) * 1000 + 0.5);
	}

	static int sin(int deg) {
		return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 1000 + 0.5);
	}

	// ---- Sprites and views (part B)
	static byte[][][] actorInfoTable;
	static byte[][][][] spriteFrames;
	static Image[][][] actorImages;
	static short[][][] imgBounds;
	static byte[][] imgRefs;
	static byte[] defaultImgCount;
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
	static Actor hudView;
	static Actor coinView;
	static Image[] iconImages;
	static short[][] iconMeta;
	static short[][] actorDescs;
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
		iconMeta = new short[next()][];
		iconImages = new Image[iconMeta.length];
		for (int i = 0; i < iconMeta.length; i++) {
			iconMeta[i] = shorts(4);
			iconImages[i] = placeholder(i, null);
		}
		actorDescs = new short[next()][];
		tileDecor = new short[actorDescs.length][];
		for (int i = 0; i < actorDescs.length; i++) {
			actorDescs[i] = shorts(next());
			tileDecor[i] = shorts(next());
		}
		spriteData = data;
		spriteTypes = dataPos;
	}

	/** Fills the tables of sprite type, and of the types before it that are not loaded yet. */
	static void loadSpriteFrames(int type) {
		int[] saved = data;
		int savedPos = dataPos;
		data = spriteData;
		dataPos = spriteTypes;
		for (int t = 0; t <= type; t++) {
			byte[][] groups = new byte[next()][];
			int count = 0;
			for (int g = 0; g < groups.length; g++) {
				groups[g] = bytes(next());
				count += groups[g].length / 2;
			}
			byte[][][] sets = new byte[next()][][];
			for (int s = 0; s < sets.length; s++) {
				if (data[dataPos] == -99) {
					dataPos++;
					sets[s] = sets[next()];
					continue;
				}
				byte[] header = bytes(4);
				byte[] parts = bytes(next());
				sets[s] = new byte[2 + next()][];
				sets[s][0] = header;
				sets[s][1] = parts;
				for (int f = 2; f < sets[s].length; f++) {
					sets[s][f] = bytes(1 + 3 * parts.length);
				}
			}
			if (spriteFrames[t] == null) {
				actorInfoTable[t] = groups;
				spriteFrames[t] = sets;
				defaultImgCount[t] = (byte) count;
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
		if (palette == null && iconImages[id] != null) {
			return iconImages[id];
		}
		for (int i = 0; palette != null && i + 1 < palette.length; i += 2) {
			if (palette[i] == c) {
				c = palette[i + 1];
				break;
			}
		}
		Image image = Image.createImage(meta[2], meta[3]);
		Graphics g = image.getGraphics();
		g.setColor((c & 0xF00) * 0x1100 | (c & 0xF0) * 0x110 | (c & 0xF) * 0x11);
		g.fillRect(0, 0, meta[2], meta[3]);
		return image;
	}

	static void setupImages(byte type, Image[] images, short[] slots, short[][] keys, byte flag, short[] palette) {
		for (int k = 0; k < images.length; k++) {
			if (slots[k] != -1 && images[k] == null) {
				images[k] = placeholder(keys[k][0], palette);
			}
		}
	}

	/**
	 * A palette slot 1..7 that already holds this palette, else a free one (which takes it), else
	 * -1. imgBounds keeps the palette of each slot.
	 */
	static int findImageSlot(byte type, short[] palette) {
		int free = -1;
		for (int s = 7; s > 0; s--) {
			if (imgRefs[type][s] == 0) {
				free = s;
			} else if (samePalette(imgBounds[type][s], palette)) {
				return s;
			}
		}
		if (free != -1) {
			imgBounds[type][free] = palette;
		}
		return free;
	}

	static boolean samePalette(short[] a, short[] b) {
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
	static int decodeWidth(int code) {
		return TRANSFORMS[code & 7];
	}

	// ---- World, places and walking (part C)
	static Pool actorPool;
	static Pool actorPool2;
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
	static Actor[] actorList2;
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

	static void setupMap(int w, int h) {
	}

	static void loadBoard() {
	}

	static void initWorld() {
	}

	static void fillDistances(int slot, int state, int x, int y, int value, byte[][] map, int ox, int oy, int srcX,
			int srcY, int n, boolean a, boolean b) {
	}

	static short slotAt(int x, int y) {
		return 0;
	}

	static void updateTile(short slot, short oldX, short oldY, short newX, short newY) {
	}

	static void clearTile(int x, int y) {
	}

	static void changePlace(int place) {
	}

	static void enterPlace(int day) {
	}

	static void loadPlaces() {
	}

	static void seedPlaces() {
	}

	static void clearPlaces() {
	}

	static int[] findActors(int category) {
		return null;
	}

	static Actor firstActor() {
		return null;
	}

	static short currentSlot() {
		return 0;
	}

	static short allocateSlot(Actor a) {
		return -1;
	}

	static void releaseSlot(int slot) {
	}

	static Actor actorAt(int slot) {
		return null;
	}

	static void prepareActive() {
	}

	static void invalidateTile(int x, int y, boolean b) {
	}

	static boolean hasFollowCam() {
		return false;
	}

	static void rebuildMap() {
	}

	static void redrawMap() {
	}

	static void scrollBy(int dx, int dy) {
	}

	static void scrollTo(int col, int row, long ms) {
	}

	static void moveSelection(int x, int y, int w, int h, int dx, int dy) {
	}

	static void refreshPanels() {
	}

	static void drawIcon(Graphics g, int unit, int x, int y) {
	}

	static void reset() {
	}

	static void resetUi() {
	}

	static void loadDay(int day) {
	}

	static void loadCharacters() {
	}

	// ---- Life in a place (part D)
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

	static void runScript(byte[] script) {
	}

	static byte ownerOf(int layer) {
		return 0;
	}

	static int[] findByKind(short kind) {
		return null;
	}

	static short findNearby(Actor who, int range) {
		return 0;
	}

	static void updatePresence() {
	}

	static void interact() {
	}

	static void refreshBoard() {
	}

	static void setPanel(int slot) {
	}

	static void drawCounterDone(short id) {
	}

	// ---- Conversation (part E)
	static boolean battleFlag;
	static boolean battleMode;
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

	static void advanceTurn(long dt) {
	}

	static void advanceTurnOnly(long dt) {
	}

	static void advanceTurnFade(long dt) {
	}

	static void endTurn() {
	}

	static void refreshMenuText() {
	}

	static void showDialog() {
	}

	static void resetPanels() {
	}

	static int percentOf(int[] stats) {
		return 0;
	}

	static int barLevel(int bar) {
		return 0;
	}

	static void clearHud() {
	}

	static void updateHud() {
	}

	static void updateHud2() {
	}

	// ---- Mini-game (part F)
	static byte[][] cells;
	static int[][] entries;
	static int entryCount;
	static int pickCol;
	static int pickRow;
	static int coinCol;
	static int coinRow;
	static boolean cursorFlag;
	static int hudCount;
	static byte cameraLimit;
	static int lastSpot;
	static int castCount;
	static int repeatCount;
	static int timeLeft;
	static int timeBudget;
	static boolean gameOver;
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

	static void startAttack(int owner) {
	}

	static void finishRound() {
	}

	static void quit() {
	}

	static void tickScore(int dt) {
	}

	static void drawField(Graphics g) {
	}

	static int baseline() {
		return 0;
	}

	static void refreshAll() {
	}

	// ---- Agenda and menu (part G)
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

	static void setMenu(byte screen) {
	}

	static void openAgenda() {
	}

	static void closeScreen() {
	}

	static void scrollPage(int dir) {
	}

	static void drawAgendaBase(Graphics g, Image base) {
	}

	static void drawAgendaBase2(Graphics g, Image base) {
	}

	static void loadAgendaData() {
	}

	static void openMenu() {
	}

	// ---- Day, save and sound (part H)
	static int timeOfDay;
	static int day;
	static boolean showClock;
	static boolean clockForced;
	static boolean clockVisible;
	static boolean mapVisible;
	static boolean helpVisible;
	static boolean[] seenTips;

	static void setClock(int a, int hour, int minute) {
	}

	static void passTime(int minutes) {
	}

	static int alarmTime() {
		return 0;
	}

	static void setBudget(int b) {
	}

	static void saveRound() {
	}

	static void pauseMusic() {
	}

	static void startMusic() {
	}

	static void playTrack() {
	}

	static void playAlt() {
	}

	static void loadSounds() {
	}
}
