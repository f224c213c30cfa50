import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Sets up one headless MicroEmulator device for the tests and loads the game on it once. */
final class Device {

	static Game game;

	static synchronized Game start() {
		if (game == null) {
			Headless.main(new String[] { "MainMidlet" });
			game = new Game(Display.getDisplay(new MainMidlet()));
			Game.game = game;
			Game.start();
		}
		return game;
	}

	/** New game from the title, fire on the first person: the first place, with its first frame. */
	static Game enterFirstPlace() {
		start();
		Game.selectTitle(0);
		press(game.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		Game.tick(40);
		Game.tick(40);
		return game;
	}

	/** A press and release of a key between two frames. */
	static void press(int code) {
		game.keyPressed(code);
		game.keyReleased(code);
	}
}
