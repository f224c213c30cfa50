/*
 * Boots the game through a headless MicroEmulator once per run, or again after Exit cleared
 * Game.running, then ends the midlet's own frame thread so tests drive every frame with Game.tick.
 * Each start puts the canvas back on the display and clears the busy, paused and key state, so
 * each test begins from the same input. enterFirstPlace builds on start, and settle drains the
 * display's serial queue after the screen changes.
 */
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game as the host does, once and again after Exit: a headless MicroEmulator device runs
 * MainMidlet.startApp on the tests' own classes, with the manifest's properties from game.jad. The
 * loop that startApp began is stopped, so that tests step the frames themselves with Game.tick.
 */
final class Device {

	/**
	 * Synchronized so that two callers cannot both see a stopped game and run Headless.main twice.
	 */
	static synchronized Game start() throws InterruptedException {
		if (Game.game == null || !Game.running) { // the first start, or a start after Exit
			Game.game = null;
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/test/resources/game.jad",
					"MainMidlet" });
			// Joining after stopGame waits until the loop thread has ended, so no frame of its own
			// runs while a test ticks.
			Game.stopGame();
			Game.gameThread.join();
			Game.running = true;
		}
		// A screen such as the About alert may still be current; settle then waits until the
		// switch back to the canvas has gone through.
		if (Game.display.getCurrent() != Game.game) {
			Game.display.setCurrent(Game.game);
			settle();
		}
		Game.busy = false;
		Game.paused = false;
		Game.resetKeys();
		return Game.game;
	}

	/** New game from the title, fire on the first person: the first place, with its first frame. */
	static Game enterFirstPlace() throws InterruptedException {
		start();
		Game.openTitle();
		press(Game.game.getKeyCode(Canvas.FIRE));
		Game.tick(40);
		press(Game.game.getKeyCode(Canvas.FIRE));
		Game.tick(40);
		Game.tick(40);
		return Game.game;
	}

	/** A press and release of a key between two frames. */
	static void press(int code) {
		Game.game.keyPressed(code);
		Game.game.keyReleased(code);
	}

	/** Lets the display run the events queued so far and those that they queue in turn. */
	static void settle() throws InterruptedException {
		// Two rounds: events that the first round's events queue run before the second marker is
		// reached.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Game.display.callSerially(done::countDown);
			done.await();
		}
	}
}
