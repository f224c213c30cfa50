/*
 * Actor plays two roles that share one set of fields. A world actor stands on a tile (col, row)
 * with an offset of 0..9 inside it, and 5 is the tile centre. It follows byte paths and runs an
 * interaction state machine in mode. A view is a pooled sprite animation. It reads frame data from
 * Game.spriteFrames, keeps images shared through reference counts, and shows only the parts whose
 * tag is equipped. Each tick, update goes to updateScripted or updateMovement, then advanceSteps,
 * stepAlong, stepBy or nudgeOffset, and refresh, which marks the old and new screen areas dirty
 * through Game. Views come from createActor and go back through recycle. The static methods draw
 * the HUD, menus, the mini-game and the conversation ring, and all of them work on Game's static
 * state.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends ListNode {

	/**
	 * Map slot from Game.allocateSlot, or -1 while the actor has none. Category 1 actors spawn
	 * without one and get it in arriveAt, and retreat and clearActors give it back.
	 */
	public short slot;
	// Sprite type for views; world actors reuse it as their movement time accumulator
	public int typeId;
	/**
	 * Sums the amount of movement refused by unwalkable tiles. It resets to 0 on each successful
	 * tile step, and at 10 or more advanceSteps gives up and calls pickNewGoal.
	 */
	public int blockedCounter;
	/**
	 * For world actors, the path's direction codes: 0 is -x, 1 is -y, 2 is +y, 3 is +x. Category 4
	 * actors hold their pathTable script here. Views hold the current frame record, whose byte 0
	 * is the frame time in tens of milliseconds.
	 */
	public byte[] steps;
	/**
	 * Index of the path step in use. startPath sets it to -1 so that the first nextStep lands on
	 * 0.
	 */
	public int stepIndex;
	/**
	 * True while a path is being followed. nextStep clears it when the path runs out.
	 */
	public boolean moving;
	public byte variant;
	public byte category;
	/**
	 * Tile column. col and row change only through moveTo and stepBy, which also move the slot in
	 * Game's tile table.
	 */
	public byte col;
	public byte row;
	// Views reuse offsetX as the number of equipped entries
	public byte offsetX;
	/**
	 * Vertical offset inside the tile, 0..9 with 5 at the centre. clampAxis keeps it in range by
	 * stepping to a neighbour tile.
	 */
	public byte offsetY;
	/**
	 * isWalkable treats a tile as blocked when its occupant has state 2, unless the occupant is
	 * category 5. setTarget drops an occupant to 1 so a path can reach it, and mode 3 sets it back
	 * to 2.
	 */
	public byte state;
	/**
	 * Movement rate in offset units per second. walkTo sets 15, or 22 for the controlled actor,
	 * and 0 stops movement in updateMovement.
	 */
	public short speed;
	public Actor view;
	/**
	 * Selects updateScripted over plain movement in update. applyInfo sets it only for category 1.
	 */
	public boolean scripted;
	/**
	 * Direction 0..3 an interactable faces. setTarget offsets the approach tile by it, and
	 * arriveAt matches spawners on it.
	 */
	public byte facing;
	public byte anchorY;
	public byte hitWidth;
	public byte hitHeight;
	/**
	 * Reused per category. For category 2 it is the destination place, for 3 the mini-game id, and
	 * for 5 the spawner group that arriveAt selects on (0 or 1).
	 */
	public byte duration;
	/**
	 * For category 1 this indexes unitViews, routines, dialogTable and faceIcons. For category 1
	 * actors it comes from record[0] in applyInfo.
	 */
	public byte layer;
	public byte pickup;
	public boolean controlled;
	/**
	 * Place the actor is present in, or -1. assignGoals and recordTrigger compare it with
	 * Game.currentPlace.
	 */
	public byte team;
	/**
	 * stats[0] is the mood, and addMood clamps it to stats[3]..stats[4].
	 */
	public int[] stats;
	/**
	 * Milliseconds left in modes 5 and 7 for world actors. For views it is the time already spent
	 * in the current frame.
	 */
	public int timer;
	public int frameIndex;
	/**
	 * For views: x, y, width and height of the last on-screen draw. For world actors: the pointer
	 * bubble's area, invalidated when mode 7 ends.
	 */
	public short[] bounds;
	/**
	 * World actors: 0 idle, 1 walking to an interaction, 2 interaction animation, 3 apply the
	 * effect, 4 plain walk, 5 wait, 7 bubble. Views: the animation row, where frame = 4 * mode +
	 * direction.
	 */
	public int mode;
	private Actor target;
	/**
	 * -1 for nodes built by Actor(int), so makeNode makes more views.
	 */
	public int spawnIndex;
	public int direction;
	/**
	 * View flags. 4 means playing, and 8 stops playback after the last frame. 32 is set by
	 * setLoop(true). 2 is cleared on every drawFrame and makes hitTest answer 2.
	 */
	public int flags;
	/**
	 * Palette slot from Game.findImageSlot, or -1. releaseImage decrements its reference count.
	 */
	public int imageSlot;
	/**
	 * Indices into the frame's part list that refreshFrame found visible. drawFrame draws only
	 * these.
	 */
	public byte[] parts;
	/**
	 * Part tags that are switched on. The count lives in offsetX, not in the array length.
	 */
	public byte[] equipped;
	public Image[] images;

	public Actor() {
	}

	/**
	 * Pool factory for world actors.
	 */
	public ListNode newActor() {
		return new Actor();
	}

	/**
	 * Returns the view to the view pool and drops the reference, so a later call is harmless.
	 */
	private void releaseView() {
		if (view != null) {
			view.recycle();
			view = null;
		}
	}

	private void clampOffsets() {
		// Clamp both axes, stepping to walkable neighbors after wrapping
		offsetX = clampAxis(offsetX, 1, 0);
		offsetY = clampAxis(offsetY, 0, 1);
	}

	/**
	 * Each loop wraps by one tile per pass and moves only if the neighbour is walkable. For
	 * example, value -3 with dx 1 becomes 7 and steps to col - 1, or becomes 0 and stays when that
	 * tile is blocked. Value 12 becomes 2 and steps to col + 1, or becomes 9.
	 */
	private byte clampAxis(int value, int dx, int dy) {
		while (value < 0) {
			value += 10;
			if (isWalkable(col - dx, row - dy)) {
				stepBy(-dx, -dy);
			} else {
				value = 0;
				break;
			}
		}
		while (value >= 10) {
			value -= 10;
			if (isWalkable(col + dx, row + dy)) {
				stepBy(dx, dy);
			} else {
				value = 9;
				break;
			}
		}
		return (byte) value;
	}

	/**
	 * Game.targetX and targetY are reset here and stepAlong sets them to any tile that blocked
	 * this move. The cap of 5 keeps one call from moving more than half a tile.
	 */
	private void advanceSteps(int amount) {
		Game.targetX = Game.targetY = 0;
		// For example, a long frame at speed 22 can give moved 8, which is cut to 5.
		if (amount > 5) {
			amount = 5;
		}
		// Move along the current step direction by `amount` unit offsets
		int deltaX = 0;
		int deltaY = 0;
		byte step;
		// Only one of deltaX or deltaY is nonzero, so one stepAlong call does nothing. Slot 0 of
		// the result is the consumed value passed in, so amount becomes 0 and the body runs at
		// most once per call.
		while (amount != 0 && steps != null) {
			step = steps[stepIndex];
			if (step != 0) {
				if (step != 1) {
					if (step != 2) {
						if (step == 3) {
							deltaX = amount;
						}
					} else {
						deltaY = amount;
					}
				} else {
					deltaY = -amount;
				}
			} else {
				deltaX = -amount;
			}
			// The x pass passes 0 as consumed, so the y pass also ends with 0.
			int[] xStep = stepAlong(offsetX, deltaX, 1, 0, amount, 0);
			offsetX = (byte) xStep[1];
			int[] yStep = stepAlong(offsetY, deltaY, 0, 1, amount, xStep[0]);
			offsetY = (byte) yStep[1];
			amount = yStep[0];
		}
		// Checked after the move so that a whole blocked streak counts. Resetting after
		// pickNewGoal stops it firing again on the next tick.
		if (blockedCounter >= 10) {
			pickNewGoal();
			blockedCounter = 0;
		}
	}

	/**
	 * Moves one axis by delta and returns {consumed, new offset for this axis}. stepX and stepY
	 * choose the axis. It leaves the tile when the offset would go below 0 or reach 10, arriving
	 * on the far edge at 9 or 0. Otherwise it snaps to the centre 5 when passing it, which is the
	 * only place nextStep turns. Any other move goes through nudgeOffset.
	 */
	private int[] stepAlong(int offset, int delta, int stepX, int stepY, int amount, int consumed) {
		int[] result = new int[2];
		result[0] = consumed;
		result[1] = offset;
		if (delta != 0) {
			int newOffset = offset + delta;
			// For example, offset 1 with delta -3 tries the previous tile. If it is walkable the
			// actor enters it at offset 9, and if not the offset stays 1 and the blocked tile is
			// recorded.
			if (newOffset < 0) {
				if (isWalkable(col - stepX, row - stepY)) {
					stepBy(-stepX, -stepY);
					result[1] = 9;
					blockedCounter = 0;
				} else {
					// The offset is not changed on a block, so the next tick tries again until
					// blockedCounter reaches 10.
					blockedCounter += amount;
					Game.targetX = col - stepX;
					Game.targetY = row - stepY;
				}
				return result;
			}
			if (newOffset >= 10) {
				if (isWalkable(col + stepX, row + stepY)) {
					stepBy(stepX, stepY);
					result[1] = 0;
					blockedCounter = 0;
				} else {
					blockedCounter += amount;
					Game.targetX = col + stepX;
					Game.targetY = row + stepY;
				}
				return result;
			}
			// For example, offset 7 with delta -3 gives 4, which crosses 5. The actor stops at 5
			// and takes the next path step there, so corners are turned only at tile centres.
			if (offset > 5 && newOffset <= 5) {
				result[1] = 5;
				nextStep();
				return result;
			}
			if (offset < 5 && newOffset >= 5) {
				result[1] = 5;
				nextStep();
				return result;
			}
			// Neither boundary nor centre is crossed here, so the clamp inside nudgeOffset leaves
			// the tile unchanged. The offset is read back from the field that was moved.
			nudgeOffset(delta * stepX, delta * stepY);
			result[1] = offsetX * stepX + offsetY * stepY;
		}
		return result;
	}

	/**
	 * When the last step is used up, steps becomes null and moving false. Otherwise the view turns
	 * to the new direction code.
	 */
	private void nextStep() {
		stepIndex++;
		if (steps.length == stepIndex) {
			steps = null;
			moving = false;
			return;
		}
		setDirection(steps[stepIndex]);
	}

	/**
	 * Builds a direction path on a 10 by 10 grid. Game.fillDistances fills map so that values fall
	 * by one per tile away from the source, and 0 means unreached. The path is read back from the
	 * target by climbing to a neighbour with a value one higher. Steps are then put in front of it
	 * to walk to the centre of the current tile first.
	 */
	private byte[] findPath(int fromX, int fromY, int toX, int toY) {
		byte[][] map = new byte[10][10];
		// The array is fixed at 10 by 10, so both coordinates must be 0..9.
		Game.fillDistances(slot, state, fromX, fromY, 21, map, 0, 0, fromX, fromY, 0, false, false);
		// Backtrack from target to source following decreasing distances
		map[fromX][fromY] = 21;
		int x = toX;
		int y = toY;
		// Unreached target: the empty path makes nextStep stop at once, so walkTo leaves the actor
		// still.
		if (map[x][y] == 0) {
			return new byte[0];
		}
		// The source holds 21, so a target n tiles away holds 21 - n. For example, n = 2 gives 19,
		// i = 1 and a path of 2 steps, filled from the last index back.
		byte i = (byte) (20 - map[x][y]);
		byte[] path = new byte[i + 1];
		while (i >= 0 && map[x][y] != 0) {
			byte d = map[x][y];
			// Coming from x - 1 means the move was +x, which is code 3. Each branch stores the
			// move that enters the current cell and steps back toward the source.
			if (x != 0 && d == map[x - 1][y] - 1) {
				path[i] = 3;
				x--;
			} else if (x != 9 && d == map[x + 1][y] - 1) {
				path[i] = 0;
				x++;
			} else if (y != 0 && d == map[x][y - 1] - 1) {
				path[i] = 2;
				y--;
			} else if (y != 9 && d == map[x][y + 1] - 1) {
				path[i] = 1;
				y++;
			}
			i--;
		}
		// Align first step to current subpixel offset if crossing a tile boundary
		byte newDir = -1;
		// If the actor is not on the horizontal centre, find the first horizontal step. When it
		// already heads toward the centre nothing is added. Otherwise an extra step toward the
		// centre goes first, so stepAlong can snap to 5 before turning.
		if (offsetX != 5) {
			byte first = -1;
			// The loop stops on the first 3 or 0. Without one, first holds the last code read, or
			// -1 for an empty path, and the else branches choose from the offset alone.
			for (int k = 0; k < path.length && first != 3 && first != 0; k++) {
				first = path[k];
			}
			if (first == 3) {
				if (offsetX < 5) {
					newDir = 3;
				}
			} else if (first == 0) {
				if (offsetX > 5) {
					newDir = 0;
				}
			} else if (offsetX < 5) {
				newDir = 3;
			} else if (offsetX > 5) {
				newDir = 0;
			}
			// Prepending shifts every existing step up by one index.
			if (newDir != -1) {
				byte[] extended = new byte[path.length + 1];
				for (int k = 0; k < path.length; k++) {
					extended[k + 1] = path[k];
				}
				extended[0] = newDir;
				path = extended;
			}
		}
		newDir = -1;
		// The same alignment for y. It runs after the x pass, so a y correction ends up before an
		// x correction.
		if (offsetY != 5) {
			byte first = -1;
			for (int k = 0; k < path.length && first != 2 && first != 1; k++) {
				first = path[k];
			}
			if (first == 2) {
				if (offsetY < 5) {
					newDir = 2;
				}
			} else if (first == 1) {
				if (offsetY > 5) {
					newDir = 1;
				}
			} else if (offsetY < 5) {
				newDir = 2;
			} else if (offsetY > 5) {
				newDir = 1;
			}
			if (newDir != -1) {
				byte[] extended = new byte[path.length + 1];
				for (int k = 0; k < path.length; k++) {
					extended[k + 1] = path[k];
				}
				extended[0] = newDir;
				path = extended;
			}
		}
		return path;
	}

	/**
	 * Advances the view animation and any path movement. It returns true and calls refresh when
	 * anything changed.
	 */
	private boolean updateMovement(long deltaMs) {
		boolean dirty = false;
		if (view != null) {
			dirty = view.advanceAnim(deltaMs);
		}
		if (moving && speed != 0) {
			// For world actors typeId is a millisecond accumulator, and only whole units of
			// movement take time out of it. For example, at speed 15 after 100 ms: moved = 1, and
			// 66 ms are taken off, leaving 34 for the next tick.
			typeId += deltaMs;
			int moved = speed * typeId / 1000;
			typeId -= moved * 1000 / speed;
			if (moved != 0) {
				advanceSteps(moved);
				dirty = true;
			}
		}
		if (dirty) {
			refresh();
		}
		return dirty;
	}

	/**
	 * Converts the tile offset to screen space in a 24 by 12 cell. Each unit of offsetX moves 1.2
	 * px right and 0.6 px down, and each unit of offsetY moves 1.2 px left and 0.6 px down. For
	 * example, offset (5, 5) adds (12, 6), the cell centre.
	 */
	public final void render(Graphics g, int drawX, int drawY) {
		if (view != null) {
			// The view is drawn at the shifted point. drawSelection gets that shifted point when
			// there is a view and the raw point when there is not, and then adds the same shift
			// itself.
			drawX += 12 + ((12 * offsetX) / 10) - ((12 * offsetY) / 10);
			drawY += ((6 * offsetX) / 10) + ((6 * offsetY) / 10);
			view.drawFrame(g, drawX, drawY);
		}
		drawSelection(g, drawX, drawY);
	}

	/**
	 * Jumps to a tile without a walkability check. Game's tile table is updated unless variant is
	 * -1.
	 */
	public final void moveTo(int x, int y) {
		if (variant != -1) {
			Game.updateTile(slot, col, row, (short) x, (short) y);
		}
		col = (byte) x;
		row = (byte) y;
		refresh();
	}

	public final void setOffset(int x, int y) {
		offsetX = (byte) x;
		offsetY = (byte) y;
		refresh();
	}

	/**
	 * Moves by one tile. A zero step returns early so no tile update or repaint happens.
	 */
	private void stepBy(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		if (variant != -1) {
			Game.updateTile(slot, col, row, (short) (col + dx), (short) (row + dy));
		}
		col += dx;
		row += dy;
		refresh();
	}

	/**
	 * Offsets are bytes. clampOffsets then carries any overflow past 0..9 into neighbour tiles.
	 */
	private void nudgeOffset(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		offsetX += dx;
		offsetY += dy;
		clampOffsets();
		refresh();
	}

	private void setDirection(byte d) {
		if (view != null) {
			view.setSubFrame(d);
		}
		refresh();
	}

	/**
	 * The view's bounds are invalidated only when Game.hasFollowCam is true. The tile itself is
	 * always invalidated.
	 */
	public final void refresh() {
		if (view != null && Game.hasFollowCam()) {
			short[] nextBounds = view.getBounds();
			Game.invalidate(nextBounds[0], nextBounds[1], nextBounds[2], nextBounds[3]);
		}
		// The bounds used are from the last draw, so this repaints where the actor was. The tile
		// invalidation covers its new place.
		Game.invalidateTile(col, row, false);
	}

	public final void redraw() {
		Game.invalidateTile(col, row, false);
	}

	/**
	 * Table layout: info[0] is the sprite type and info[1] the variant count. Each variant is
	 * stored as a length followed by that many part tags. After the variants comes a count, then
	 * that many high and low byte pairs. The chosen variant's tags, with duplicates removed,
	 * become the view's equipped list, and the pairs become its palette.
	 */
	public final void loadSprite(short[][][] table, int variantIndex) {
		short[] info = table[category][variant];
		// First pass: sum frame lengths and remember where the chosen variant starts
		int frameSum = 0;
		int cursor = 2;
		int selectedStart = 0;
		// cursor skips each variant's entries, so after the loop it points at the palette count.
		for (int i = 0; i < info[1]; i++) {
			int idx = cursor++;
			if (variantIndex == i) {
				selectedStart = idx;
			}
			frameSum += info[idx];
			cursor += info[idx];
		}
		// Start of the palette mapping data
		int second = cursor;
		// Collect distinct palette entries (dedup by scan)
		byte[] tmp = new byte[frameSum];
		int used = 0;
		// For example, tags {3, 5, 3} give the list {3, 5}. tmp is sized by the total of all
		// variants, so it always has room.
		int p = selectedStart;
		int cnt = info[p];
		for (int i = 0; i < cnt; i++) {
			int v = info[++p];
			boolean dup = false;
			for (int k = 0; k < used; k++) {
				if (v == tmp[k]) {
					dup = true;
					break;
				}
			}
			if (!dup) {
				tmp[used++] = (byte) v;
			}
		}
		byte[] palette = new byte[used];
		System.arraycopy(tmp, 0, palette, 0, used);
		// Pack high/low byte pairs into shorts
		short[] map = new short[info[second]];
		// For example, a high byte 0x01 and low byte 0x20 pack to 0x0120. The masks keep sign bits
		// out of both halves.
		for (int i = 0; i < info[second]; i++) {
			int hi = (info[second + 1 + i * 2] << 8) & 0xFF00;
			int lo = info[second + 2 + i * 2] & 0xFF;
			map[i] = (short) (hi | lo);
		}
		if (view != null) {
			view.recycle();
		}
		// The old view is returned to the pool before the new one replaces it, so its image slot
		// count goes down.
		view = Actor.createActor(info[0], palette, map);
	}

	/**
	 * Returns 2 when the test tile (tx, ty) is beyond this actor's tile on either axis, or when
	 * there is no view. Otherwise it returns the view's hitTest result.
	 */
	public final int checkCollision(int x, int y, int w, int h, int tx, int ty) {
		if (tx <= col && ty <= row) {
			if (view != null) {
				return view.hitTest(x, y, w, h);
			}
			return 2;
		}
		return 2;
	}

	/**
	 * An empty path still works. nextStep finds stepIndex 0 equal to the length, clears steps and
	 * resets moving.
	 */
	private void startPath(int toX, int toY) {
		steps = findPath(col, row, toX, toY);
		// -1 so that nextStep moves to step 0 and turns the view toward it.
		stepIndex = -1;
		moving = true;
		nextStep();
	}

	public final void cancel() {
		releaseAll();
	}

	private void releaseAll() {
		// Return to the pool and reset path and view
		Game.actorPool.release(this);
		releaseView();
		steps = null;
		moving = false;
		speed = 0;
	}

	/**
	 * Category 1 can always act, categories 0 and below and 5 never can, and other categories can
	 * when the first actorDefs value is not -1.
	 */
	public final boolean canAct() {
		if (category <= 0) {
			return false;
		}
		if (category == 5) {
			return false;
		}
		if (category == 1) {
			return true;
		}
		if (Game.actorDefs[category][variant][0] != -1) {
			return true;
		}
		return false;
	}

	public final boolean update(long deltaMs) {
		if (scripted) {
			return updateScripted(deltaMs);
		}
		return updateMovement(deltaMs);
	}

	/**
	 * For category 4, a nonzero overlay in actorDefs[4][v][1] takes the place of the base value.
	 * resetOverlays clears every overlay.
	 */
	public final int getCost() {
		if (category <= 0) {
			return 0;
		}
		if (category == 1) {
			return 0;
		}
		// For example, a base of 10 with an overlay of 3 gives 3, and with no overlay (0) gives
		// 10.
		if (category == 4 && Game.actorDefs[4][variant][1] != 0) {
			return Game.actorDefs[4][variant][1];
		}
		return Game.actorDefs[category][variant][0];
	}

	/**
	 * Category sits in the high byte. recordTrigger counts only the low byte (the variant), while
	 * Game.lastTrigger keeps the whole key.
	 */
	private void recordUse() {
		int packed = (category << 8) + variant;
		recordTrigger(packed);
	}

	/**
	 * Copies this variant's Game.actorInfo record into fields. The meaning of each byte depends on
	 * category, so the same field holds different data per category.
	 */
	public void applyInfo() {
		byte[] record = Game.actorInfo[category][variant];
		// Category decides flags, timers, and goals
		switch (category) {
		case 0:
			if (view != null) {
				view.setAnim(record[0]);
			}
			break;
		// Characters start idle, uncontrolled and in no place, with the shared walk-input flags
		// cleared. Setting scripted sends their updates through updateScripted.
		case 1:
			layer = record[0];
			pickup = record[1];
			mode = 0;
			controlled = false;
			Game.walkAnimating = false;
			Game.moveInput = false;
			team = -1;
			timer = 0;
			target = null;
			scripted = true;
			return;
		case 2:
		case 3:
		case 4:
			facing = record[0];
			anchorY = record[1];
			hitWidth = record[2];
			hitHeight = record[3];
			if (category == 4) {
				// The script comes from Game.pathTable and is passed to Game.runScript when the
				// actor is used, so category 4 has no duration.
				steps = Game.pathTable[variant];
				return;
			}
			duration = record[4];
			return;
		// Spawners: state 1 rather than the 2 that spawn sets. isWalkable ignores category 5
		// occupants in any case.
		case 5:
			duration = record[0];
			facing = record[1];
			state = 1;
			return;
		default:
			break;
		}
	}

	/**
	 * Gets a pooled actor and sets it up from the tables. Passing -1 for either argument makes an
	 * empty actor with category and variant -1. The first spawn also creates the shared cursor and
	 * pointer views.
	 */
	public static Actor spawn(int category, int variant) {
		Actor actor = (Actor) Game.actorPool.obtain();
		short slot = -1;
		// Characters (category 1) get their slot later in arriveAt, when they enter a place.
		if (category != 1) {
			slot = Game.allocateSlot(actor);
		}
		actor.slot = slot;
		if (variant == -1 || category == -1) {
			actor.category = -1;
			actor.variant = -1;
		} else {
			actor.variant = (byte) variant;
			actor.category = (byte) category;
			// A new actor blocks its tile (see isWalkable) and is not scripted until applyInfo
			// says so.
			actor.state = 2;
			actor.scripted = false;
			if (category != 1) {
				if (Game.actorLookup[actor.category][actor.variant][0] != -1) {
					actor.loadSprite(Game.actorLookup, 0);
				}
			}
			actor.applyInfo();
		}
		// Created once and shared. The cursor starts hidden with nothing selected.
		if (Game.cursorView == null) {
			Game.cursorView = createFor(25);
			Game.cursorView.play();
			Game.cursorVisible = false;
			Game.selectedActor = null;
		}
		if (Game.pointerView == null) {
			Game.pointerView = createFor(17);
		}
		return actor;
	}

	/**
	 * Hides the cursor but keeps selectedActor. It invalidates the cursor's last area and the
	 * selected tile so both repaint without it.
	 */
	public static void resumeSelected() {
		Game.cursorVisible = false;
		short[] bounds = Game.cursorView.getBounds();
		Game.invalidate(bounds[0], bounds[1], bounds[2], bounds[3]);
		if (Game.selectedActor != null) {
			Game.invalidateTile(Game.selectedActor.col, Game.selectedActor.row, false);
		}
	}

	/**
	 * Passing null clears the selection and also hides the cursor. A non-null target does not make
	 * the cursor visible.
	 */
	public static void selectTarget(Actor target) {
		Game.selectedActor = target;
		short[] bounds = Game.cursorView.getBounds();
		Game.invalidate(bounds[0], bounds[1], bounds[2], bounds[3]);
		if (target != null) {
			Game.invalidateTile(Game.selectedActor.col, Game.selectedActor.row, false);
			return;
		}
		resumeSelected();
	}

	/**
	 * In mode 7 the pointer view is drawn at the top centre of this actor's view, and its bounds
	 * are kept so that mode 7's end can erase it. After that the cursor is drawn only on the
	 * selected actor.
	 */
	private void drawSelection(Graphics g, int x, int y) {
		if (scripted && mode == 7) {
			short[] bounds = view.getBounds();
			x = bounds[0] + (bounds[2] / 2);
			y = bounds[1];
			Game.pointerView.drawFrame(g, x, y);
			this.bounds = Game.pointerView.getBounds();
		}
		// equals is the default from Object unless ListNode overrides it, so this matches the same
		// instance.
		if (!Game.cursorVisible || Game.selectedActor == null || !equals(Game.selectedActor)) {
			return;
		}
		int drawX;
		int drawY;
		if (view != null) {
			short[] bounds = view.getBounds();
			drawX = bounds[0] + (bounds[2] / 2);
			drawY = bounds[1];
		} else {
			drawX = x + (12 + ((12 * offsetX) / 10) - ((12 * offsetY) / 10));
			drawY = y + (((6 * offsetX) / 10) + ((6 * offsetY) / 10));
		}
		Game.cursorView.drawFrame(g, drawX, drawY);
	}

	/**
	 * Clears every category 4 overlay, so getCost returns to the base values.
	 */
	public static void resetOverlays() {
		for (int i = 0; i < Game.actorDefs[4].length; i++) {
			Game.actorDefs[4][i][1] = 0;
		}
	}

	/**
	 * Rebuilds the view from variant 0 inside Game's draw or layer bracket. In phase 6 the game is
	 * paused, ticked once and fully invalidated first. Unlike reloadSprite(int), it always
	 * unpauses and invalidates the 128 by 116 screen at the end.
	 */
	private void reloadSprite() {
		if (Game.phase == 6) {
			Game.paused = true;
			Game.tick(0L);
			Game.invalidate(0, 0, 128, 116);
			refreshAll();
			Game.beginDraw();
		}
		if (Game.phase != 7) {
			Game.beginLayer();
		}
		loadSprite(Game.actorLookup, 0);
		if (Game.phase != 7) {
			Game.endLayer();
		}
		Game.endDraw();
		Game.paused = false;
		Game.invalidate(0, 0, 128, 116);
	}

	/**
	 * The controlled actor in mode 0 is driven by steer. Game.moveInput is cleared each tick, so
	 * walking only continues while steer sets it again. Other cases run movement and then mode's
	 * state machine.
	 */
	private boolean updateScripted(long deltaMs) {
		boolean dirty = false;
		if (controlled && mode == 0) {
			// deltaMs is checked so a zero tick does not count as released input. The walk
			// animation switches back to standing only on a real tick with no steer call.
			if (deltaMs != 0L && Game.walkAnimating && !Game.moveInput) {
				Game.walkAnimating = false;
				view.setMode(0);
				view.play();
				dirty = true;
			}
			view.advanceAnim(deltaMs);
			// The flag is reset at the end of this tick and is true next tick only if steer sets
			// it again.
			Game.moveInput = false;
			return dirty;
		}
		dirty = updateMovement(deltaMs);
		switch (mode) {
		// Mode 1 waits for the walk to end while no menu is open. Then it starts one-shot
		// interaction animations on both actors, stops movement and moves to mode 2.
		case 1:
			if (!Game.menuOpen) {
				if (!moving) {
					refresh();
					// The target's hitWidth is used as the animation number here.
					view.setAnim(target.hitWidth);
					if (target.view != null) {
						int frame = 1;
						// When the target's hitHeight is 1, the target's frame depends on this
						// actor's layer. For example, layer 2 gives frame 3.
						if (target.hitHeight == 1) {
							frame = 1 + layer;
						}
						target.refresh();
						target.view.setAnim(frame);
						target.view.setLoop(false);
					}
					view.setLoop(false);
					speed = 0;
					mode = 2;
				}
				Game.needsRefresh = true;
			}
			break;
		// Waits until both one-shot animations have stopped. Then the target is reset to animation
		// 0 and this actor turns away from it and stands idle.
		case 2:
			if (!view.isPlaying() && (target.view == null || !target.view.isPlaying())) {
				if (target.view != null) {
					target.refresh();
					target.view.setAnim(0);
				}
				mode = 3;
				// Turn to face the opposite way of the target
				byte nextDir = 0;
				switch (target.facing) {
				case 0:
					nextDir = 3;
					break;
				case 1:
					nextDir = 2;
					break;
				case 2:
					nextDir = 1;
					break;
				case 3:
					nextDir = 0;
					break;
				default:
					break;
				}
				refresh();
				view.setMode(0);
				setDirection(nextDir);
				view.play();
			}
			break;
		// Applies the effect once the menu is closed. Doors pass time and change place, category 3
		// starts a mini-game, and category 4 runs its script, passes time and records the use. A
		// door used by an uncontrolled actor makes it retreat.
		case 3:
			Game.moveInput = false;
			if (!Game.menuOpen) {
				mode = 0;
				if (controlled) {
					// target.anchorY is the amount passed to Game.passTime in both the door and
					// category 4 cases.
					switch (target.category) {
					case 2: {
						byte place = target.duration;
						Game.passTime(target.anchorY);
						Game.changePlace(place);
						break;
					}
					case 3:
						Game.startMiniGame(target.duration);
						break;
					case 4:
						Game.runScript(target.steps);
						Game.passTime(target.anchorY);
						target.recordUse();
						break;
					default:
						break;
					}
					refreshPanel();
				} else if (target.category == 2) {
					retreat();
				}
			}
			// Sets the category 0 occupant of this tile back to state 2, undoing the state 1 that
			// setTarget gave it.
			short s = Game.slotAt(col, row);
			Actor at;
			if (s != 0 && (at = Game.actorAt(s)).category == 0) {
				at.state = 2;
			}
			target = null;
			break;
		// A plain walk ends in standing pose once the path is finished, or once there was no path.
		case 4:
			if (!moving) {
				mode = 0;
				view.setMode(0);
				view.setLoop(true);
				speed = 0;
			}
			Game.needsRefresh = true;
			break;
		// Wait countdown. idle (waitFor(0)) returns to mode 0 on the next tick.
		case 5:
			timer -= deltaMs;
			if (timer <= 0) {
				timer = 0;
				mode = 0;
			}
			break;
		// When the bubble expires, the area saved from the pointer view is invalidated and bounds
		// is cleared, so drawSelection stops drawing it.
		case 7:
			timer -= deltaMs;
			if (timer <= 0) {
				timer = 0;
				mode = 0;
				dirty = true;
				Game.invalidate(bounds[0], bounds[1], bounds[2], bounds[3]);
				bounds = null;
			}
			break;
		default:
			break;
		}
		return dirty;
	}

	public final void lockControl() {
		controlled = true;
	}

	public final boolean isBusy() {
		return mode != 0;
	}

	public final int getName() {
		return Game.actorDefs[1][variant][0];
	}

	public final int getDefense() {
		return Game.actorDefs[1][variant][2];
	}

	public final int getPower() {
		return Game.actorDefs[1][variant][1];
	}

	/**
	 * Shows the pointer view with only the given bubble tag switched on, for 3.8 s. The bounds are
	 * saved at once so that mode 7 can erase the area even if the bubble is never drawn.
	 */
	public final void showBubble(int bubble) {
		timer = 3800;
		mode = 7;
		Game.pointerView.setEquipped(null);
		Game.pointerView.addEquipped(bubble);
		bounds = Game.pointerView.getBounds();
	}

	/**
	 * Walks to the tile in front of interactor and, if a path exists, enters mode 1 to use it. For
	 * example, an interactor at (4, 3) facing 0 is approached from (3, 3). The controlled actor
	 * ignores this while busy.
	 */
	public final void setTarget(Actor interactor) {
		if (controlled && mode != 0) {
			return;
		}
		int tx = interactor.col;
		int ty = interactor.row;
		// Facing uses the path codes: 0 and 3 shift x, 1 and 2 shift y.
		switch (interactor.facing) {
		case 0:
			tx--;
			break;
		case 1:
			ty--;
			break;
		case 2:
			ty++;
			break;
		case 3:
			tx++;
			break;
		default:
			break;
		}
		short s = Game.slotAt(tx, ty);
		Actor occupant;
		// A category 0 actor on the approach tile is set to state 1, so it no longer blocks the
		// path there.
		if (s != 0 && (occupant = Game.actorAt(s)).category == 0) {
			occupant.state = 1;
		}
		walkTo(tx, ty);
		target = interactor;
		// No path and not already on the tile: give up, and wait a random time if not controlled.
		if (steps == null && (col != tx || row != ty)) {
			pickNewGoal();
			return;
		}
		mode = 1;
		if (controlled) {
			resumeSelected();
		}
	}

	/**
	 * Ignored unless idle. Mode 4 is set even with an empty path, so the next update finds no
	 * movement and goes back to mode 0.
	 */
	public final void walkTo(int x, int y) {
		if (mode != 0) {
			return;
		}
		startPath(x, y);
		mode = 4;
		// The view must exist, because its walk row (mode 1) starts here.
		if (moving) {
			speed = 15;
			if (controlled) {
				speed = 22;
			}
			view.setMode(1);
			view.play();
		}
	}

	/**
	 * Drops any path and stands still for delay ms in mode 5. assignGoals skips the actor until
	 * the timer runs out.
	 */
	public final void waitFor(int delay) {
		timer = delay;
		speed = 0;
		mode = 5;
		stepIndex = 0;
		steps = null;
		moving = false;
	}

	/**
	 * Holds the actor in mode 5 with a timer of 999999 ms, standing. The target's view is reset to
	 * animation 0. A second call while already waiting does nothing.
	 */
	public final void stop() {
		if (mode == 5) {
			return;
		}
		mode = 5;
		timer = 999999;
		view.setMode(0);
		view.play();
		speed = 0;
		if (target == null || target.view == null) {
			return;
		}
		target.view.setAnim(0);
	}

	public final void idle() {
		waitFor(0);
	}

	/**
	 * Moves the controlled actor by raw offset units, with no path. It turns the sprite to the
	 * sign of the input and starts the walk animation once. The vertical checks run last, so a
	 * diagonal input shows the y direction.
	 */
	public final void steer(int dx, int dy) {
		if (!controlled || mode != 0) {
			return;
		}
		if (dx < 0) {
			view.setSubFrame(0);
		}
		if (dx > 0) {
			view.setSubFrame(3);
		}
		if (dy < 0) {
			view.setSubFrame(1);
		}
		if (dy > 0) {
			view.setSubFrame(2);
		}
		// nudgeOffset may carry the actor into a neighbour tile. A blocked neighbour pins the
		// offset at 0 or 9 instead.
		nudgeOffset(dx, dy);
		Game.moveInput = true;
		if (!Game.walkAnimating) {
			Game.walkAnimating = true;
			view.setMode(1);
			view.play();
		}
		refresh();
	}

	/**
	 * Like reloadSprite(), but group selects which variant's tags to load. It unpauses and does
	 * the full invalidation only in phase 6.
	 */
	public final void reloadSprite(int group) {
		if (Game.phase == 6) {
			Game.paused = true;
			Game.tick(0L);
			refreshAll();
			Game.invalidate(0, 0, 128, 116);
			Game.beginDraw();
		}
		if (Game.phase != 7) {
			Game.beginLayer();
		}
		loadSprite(Game.actorLookup, group);
		refresh();
		if (Game.phase != 7) {
			Game.endLayer();
		}
		if (Game.phase == 6) {
			Game.paused = false;
			Game.invalidate(0, 0, 128, 116);
		}
		Game.endDraw();
	}

	public final int getMood() {
		return stats[0];
	}

	/**
	 * Sets the mood directly, with no clamp to the stats[3]..stats[4] range that addMood applies.
	 */
	public final void setMood(byte amount) {
		stats[0] = amount;
	}

	/**
	 * Adds and then clamps to the range stats[3]..stats[4]. A negative amount lowers the value.
	 */
	public final void addMood(byte amount) {
		stats[0] += amount;
		if (stats[0] < stats[3]) {
			stats[0] = stats[3];
		}
		if (stats[0] > stats[4]) {
			stats[0] = stats[4];
		}
	}

	/**
	 * Frees the map slot and view so the actor is off this place but kept for later. The tile is
	 * refreshed before it is cleared so the old area repaints. The player's target and status box
	 * are then chosen again, as they may hold the freed slot.
	 */
	private void retreat() {
		// The slot is freed before the tile is cleared so that nothing else is tied to the old
		// tile.
		Game.releaseSlot(slot);
		slot = -1;
		team = -1;
		mode = 0;
		refresh();
		Game.clearTile(col, row);
		target = null;
		stepIndex = 0;
		steps = null;
		moving = false;
		view.recycle();
		view = null;
		refreshPanel();
	}

	/**
	 * With agendaSpot true it looks for a spawner with duration 1 and this facing. Otherwise it
	 * looks for duration 0 with this facing, where -2 takes any. Only a walkable spawner tile
	 * counts. When none is found the actor stays where it is, without a slot.
	 */
	public final void arriveAt(boolean agendaSpot, int facing) {
		// Find a walkable spawner matching the requested group
		int[] spawners = Game.findActors(5);
		int bestIdx = -1;
		if (spawners != null) {
			for (int i = 0; i < spawners.length && bestIdx == -1; i++) {
				boolean cond = false;
				Actor spawner = Game.actorAt(spawners[i]);
				if (agendaSpot) {
					cond = spawner.duration == 1 && spawner.facing == facing;
				} else {
					cond = spawner.duration == 0 && (facing == -2 || spawner.facing == facing);
				}
				// Even a matching spawner is skipped when its tile is blocked, for example by a
				// state 2 occupant.
				cond &= isWalkable(spawner.col, spawner.row);
				if (cond) {
					bestIdx = i;
				}
			}
		}
		if (bestIdx == -1) {
			return;
		}
		Actor spawner = Game.actorAt(spawners[bestIdx]);
		slot = Game.allocateSlot(this);
		moveTo(spawner.col, spawner.row);
		setOffset(5, 5);
		team = (byte) Game.currentPlace;
		mode = 0;
		if (view == null) {
			// A view that retreat dropped is rebuilt by reloadSprite.
			reloadSprite();
		}
		view.setMode(0);
		view.play();
		speed = 0;
		steps = null;
		refresh();
		waitFor(0);
	}

	/**
	 * The controlled actor just becomes idle. Others wait 200 to 699 ms: for example, nextInt
	 * -1234 gives -234, which becomes 234, so the wait is 434 ms. The target is dropped and the
	 * view goes back to standing.
	 */
	private void pickNewGoal() {
		if (controlled) {
			mode = 0;
		} else {
			// Java's % keeps the sign of the dividend, hence the negation below.
			int delay = Game.random.nextInt();
			delay %= 500;
			if (delay < 0) {
				delay = -delay;
			}
			waitFor(delay + 200);
		}
		target = null;
		if (view != null) {
			view.setMode(0);
			view.play();
		}
	}

	/**
	 * View constructor. The first view ever built creates the per-type tables for 31 sprite types.
	 */
	public Actor(int unused) {
		spawnIndex = -1;
		bounds = new short[4];
		if (Game.spriteGroups == null) {
			Game.spriteGroups = new byte[31][][];
			Game.spriteFrames = new byte[31][][][];
			initTables();
		}
	}

	public final ListNode newView() {
		return new Actor(0);
	}

	/**
	 * Pool factory. A node built as a world actor has spawnIndex 0, so it makes world actors, and
	 * a view (-1) makes views.
	 */
	public ListNode makeNode() {
		if (spawnIndex != -1) {
			return newActor();
		}
		return newView();
	}

	public void releaseImages() {
		images = null;
		releaseImage();
	}

	/**
	 * Takes the width and height from header bytes 2 and 3 of the current frame, read as unsigned.
	 * The position is left until the next drawFrame.
	 */
	public void updateBounds() {
		int frame = 4 * mode + direction;
		byte[] rect = Game.spriteFrames[typeId][frame][0];
		bounds[2] = (short) (rect[2] & 255);
		bounds[3] = (short) (rect[3] & 255);
	}

	/**
	 * Caches for 31 sprite types with 8 palette slots each. Slot 0 holds the images shared by all
	 * palettes.
	 */
	public static void initTables() {
		Game.actorImages = new Image[31][8][];
		Game.slotPalettes = new short[31][8][];
		Game.imgRefs = new byte[31][8];
		Game.imageCounts = new byte[31];
		Game.imageInfo = new byte[31][][];
	}

	/**
	 * typeId holds the sprite type for a view. The first spriteGroups[cat][v][0] images of each
	 * group are shared in slot 0. The rest belong to the palette slot from findImageSlot, which is
	 * reference counted through imgRefs.
	 */
	public void loadImages(byte[] variants, short[] palette) {
		byte cat = (byte) typeId;
		// The image count per type comes from Game.imageCounts, read as unsigned. images, slots,
		// alloc and keys are all indexed by the same image key.
		int count = Game.imageCounts[cat] & 255;
		images = new Image[count];
		// Finding a slot adds a reference. A matching releaseImage is needed later, or the slot's
		// images are never freed.
		int free = Game.findImageSlot(cat, palette);
		imageSlot = free;
		if (free != -1) {
			Game.imgRefs[cat][free]++;
			if (Game.actorImages[cat][free] == null) {
				Game.actorImages[cat][free] = new Image[count];
			}
		}
		if (Game.actorImages[cat][0] == null) {
			Game.actorImages[cat][0] = new Image[count];
		}
		if (Game.imageInfo[typeId] == null) {
			Game.imageInfo[cat] = new byte[count][3];
		}
		short[] slots = new short[count];
		short[] alloc = new short[count];
		short[][] keys = new short[count][4];
		for (int i = 0; i < count; i++) {
			slots[i] = -1;
			alloc[i] = -1;
		}
		// With no list, every group from 1 to the end is loaded. Group 0 is always added by the
		// extra pass at vi == variants.length.
		if (variants == null) {
			variants = new byte[Game.spriteGroups[cat].length - 1];
			for (byte k = 0; k < variants.length; k++) {
				variants[k] = (byte) (k + 1);
			}
		}
		// The final pass, where variant is 0, loads group 0, so the shared base parts are always
		// present.
		for (int vi = 0; vi <= variants.length; vi++) {
			byte variant = 0;
			if (vi != variants.length) {
				variant = variants[vi];
			}
			short key = 0;
			// A group's first key is the number of images in all earlier groups. For example,
			// groups of length 5 and 7 hold 2 and 3 images, so group 2 starts at key 5.
			for (int vv = 0; vv < variant; vv++) {
				key += (Game.spriteGroups[cat][vv].length - 1) / 2;
			}
			// A group is its shared count followed by (image, transform) pairs. g walks over the
			// pairs, so a group of length 7 yields keys for g = 1, 3 and 5.
			for (int g = 1; g < Game.spriteGroups[cat][variant].length - 1; g += 2) {
				slots[key] = key;
				alloc[key] = key;
				keys[key][0] = (short) (Game.spriteGroups[cat][variant][g] & 255);
				keys[key][1] = (short) (Game.spriteGroups[cat][variant][g + 1] & 255);
				Game.imageInfo[cat][key][0] = (byte) Game.transformOf(keys[key][1]);
				// 255 in both fields, the same value drawFrame and drawTile treat as having no
				// image.
				keys[key][2] = 255;
				keys[key][3] = 255;
				// Shared images come first; the rest belong to the palette slot
				if ((Game.spriteGroups[cat][variant][0] & 255) > (g - 1) / 2) {
					images[key] = Game.actorImages[cat][0][key];
				} else if (free != -1) {
					images[key] = Game.actorImages[cat][free][key];
				}
				key++;
			}
		}
		// Fills in the images not already cached, using the keys and palette built above.
		Game.setupImages(cat, images, slots, keys, (byte) -1, palette);
		for (int vi = 0; vi <= variants.length; vi++) {
			byte variant = 0;
			if (vi != variants.length) {
				variant = variants[vi];
			}
			short key = 0;
			for (int vv = 0; vv < variant; vv++) {
				key += (Game.spriteGroups[cat][vv].length - 1) / 2;
			}
			// Second pass: each group's shared images go back into slot 0 and the rest into the
			// palette slot, with their sizes stored for drawFrame. Sizes are stored as bytes, so
			// drawFrame reads them back with & 255.
			for (int g = 0; g < (Game.spriteGroups[cat][variant][0] & 255); g++) {
				Game.actorImages[cat][0][key] = images[key];
				if (images[key] != null) {
					Game.imageInfo[cat][key][1] = (byte) images[key].getWidth();
					Game.imageInfo[cat][key][2] = (byte) images[key].getHeight();
				}
				key++;
			}
			if (free != -1) {
				for (int g = Game.spriteGroups[cat][variant][0] & 255; g < (Game.spriteGroups[cat][variant].length - 1) / 2; g++) {
					Game.actorImages[cat][free][key] = images[key];
					if (images[key] != null) {
						Game.imageInfo[cat][key][1] = (byte) images[key].getWidth();
						Game.imageInfo[cat][key][2] = (byte) images[key].getHeight();
					}
					key++;
				}
			}
		}
	}

	/**
	 * At a count of zero the slot's images and palette are dropped, so findImageSlot can reuse the
	 * slot.
	 */
	public void releaseImage() {
		if (imageSlot != -1) {
			Game.imgRefs[typeId][imageSlot]--;
			if (Game.imgRefs[typeId][imageSlot] == 0) {
				Game.actorImages[typeId][imageSlot] = null;
				Game.slotPalettes[typeId][imageSlot] = null;
			}
		}
	}

	public static Actor createFor(int type) {
		return createActor(type, null, null);
	}

	/**
	 * Returns null for type -1, which spawn relies on for actors without a sprite. The pooled node
	 * is fully reset because it may have been used before.
	 */
	public static Actor createActor(int type, byte[] variants, short[] palette) {
		if (type == -1) {
			return null;
		}
		Actor sprite = (Actor) Game.viewPool.obtain();
		sprite.typeId = type;
		sprite.mode = 0;
		sprite.frameIndex = 0;
		sprite.timer = 0;
		sprite.direction = 0;
		sprite.flags = 0;
		// Frame data is loaded once per type and kept, so later views of the type share it.
		if (Game.spriteFrames[type] == null) {
			Game.loadSpriteFrames(type);
		}
		sprite.loadImages(variants, palette);
		int n;
		if (Game.spriteGroups[type].length == 0) {
			n = 0;
		} else {
			n = Game.spriteGroups[type].length - 1;
		}
		// One equipped entry per group other than group 0. setEquipped then copies the tags and
		// builds the first part list.
		sprite.equipped = new byte[n];
		sprite.setEquipped(variants);
		sprite.updateBounds();
		return sprite;
	}

	/**
	 * The node goes back to the pool first, then its image references are released.
	 */
	public void recycle() {
		Game.viewPool.release(this);
		releaseImages();
	}

	/**
	 * Steps through frames while the elapsed time is larger than the frame time. For example, a
	 * frame time byte of 12 is 120 ms, so dt 250 moves two frames with 10 ms left over. The frame
	 * list is [header, tag list, frames...], so it wraps when frameIndex reaches length - 2.
	 */
	public boolean advanceAnim(long dt) {
		if ((flags & 4) == 0) {
			return false;
		}
		timer += dt;
		// Frame times are stored in tens of milliseconds in byte 0 of the frame record.
		int duration = (steps[0] & 255) * 10;
		boolean moved = false;
		while (timer > duration) {
			moved = true;
			frameIndex++;
			timer -= duration;
			int frame = 4 * mode + direction;
			byte[][] data = Game.spriteFrames[typeId][frame];
			// Past the last frame: a one-shot play clears both the playing and one-shot bits (mask
			// -13), so isPlaying turns false. It still goes back to frame 0 so the first frame
			// shows.
			if (frameIndex == data.length - 2) {
				// A one-shot animation stops after its last frame
				if ((flags & 8) != 0) {
					flags &= -13;
					timer = 0;
				}
				frameIndex = 0;
			}
			steps = data[(2 + frameIndex)];
			duration = (steps[0] & 255) * 10;
		}
		return moved;
	}

	/**
	 * Draws each visible part at (x + dx, y + dy) from the frame record. The header offset is used
	 * only for the bounds and the off-screen test against the 128 by 116 screen. When off screen
	 * the old position stays in bounds.
	 */
	public void drawFrame(Graphics g, int x, int y) {
		int frame = 4 * mode + direction;
		byte[] header = Game.spriteFrames[typeId][frame][0];
		bounds[2] = (short) (header[2] & 255);
		bounds[3] = (short) (header[3] & 255);
		int nx = x + header[0];
		int ny = y + header[1];
		// Clears flag bit 2, after which hitTest uses the rectangle again.
		flags &= -3;
		// Skip drawing when entirely off screen
		if (nx + bounds[2] > 0 && ny + bounds[3] > 0 && nx < 128 && ny < 116) {
			bounds[0] = (short) nx;
			bounds[1] = (short) ny;
			// Draw all parts
			for (int i = 0; i < parts.length; i++) {
				// Each part is three bytes after byte 0 of the frame: image index (255 means
				// none), dx and dy.
				int rec = 3 * parts[i] + 1;
				int img = steps[rec] & 255;
				if (img != 255) {
					Image image = images[img];
					int transform = Game.imageInfo[typeId][img][0] & 255;
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the image's
					// top left corner.
					g.drawRegion(image, 0, 0, Game.imageInfo[typeId][img][1] & 255, Game.imageInfo[typeId][img][2] & 255,
							transform, x + steps[++rec], y + steps[++rec], 20);
				}
			}
		}
	}

	/**
	 * Returns 1 when the last drawn rectangle and the query rectangle overlap or touch, 0 when
	 * apart, and 2 while flag bit 2 is set.
	 */
	public int hitTest(int px, int py, int w, int h) {
		if ((flags & 2) != 0) {
			return 2;
		}
		int x1 = bounds[0];
		int y1 = bounds[1];
		int x2 = x1 + bounds[2];
		int y2 = y1 + bounds[3];
		int ax2 = px + w;
		int ay2 = py + h;
		// Comparisons include the edges, so rectangles that only share an edge still count as a
		// hit.
		if (x1 <= ax2 && x2 >= px && y1 <= ay2 && y2 >= py) {
			return 1;
		}
		return 0;
	}

	public short[] getBounds() {
		return bounds;
	}

	public boolean isPlaying() {
		return (flags & 4) != 0;
	}

	public void setSubFrame(int subFrame) {
		direction = (byte) subFrame;
		refreshFrame();
	}

	/**
	 * Changing the row restarts at frame 0 with zero time and rebuilds the visible part list.
	 */
	public void setMode(int mode) {
		this.mode = (byte) mode;
		frameIndex = 0;
		timer = 0;
		refreshFrame();
	}

	/**
	 * Splits an animation number into row and direction. For example, 6 gives mode 1 and direction
	 * 2.
	 */
	public void setAnim(int anim) {
		direction = (byte) (anim % 4);
		setMode(anim / 4);
		updateBounds();
	}

	/**
	 * Sets both playing and stop-after-last-frame, whatever x is. x only adds bit 32, and
	 * advanceAnim here does not read it.
	 */
	public void setLoop(boolean x) {
		flags |= 12;
		if (x) {
			flags |= 32;
		}
		frameIndex = 0;
		timer = 0;
	}

	public void loop() {
		setLoop(true);
	}

	/**
	 * Clears the one-shot bit, so the animation repeats until stopPlay or another setLoop.
	 */
	public void play() {
		flags |= 4;
		flags &= -9;
		timer = 0;
		frameIndex = 0;
	}

	public void stopPlay() {
		flags &= -5;
	}

	/**
	 * offsetX becomes the tag count. The target must be no longer than equipped, which createActor
	 * sizes by the group count.
	 */
	public void setEquipped(byte[] target) {
		if (target != null) {
			offsetX = (byte) target.length;
			for (int i = 0; i < offsetX; i++) {
				equipped[i] = target[i];
			}
		} else {
			offsetX = 0;
		}
		refreshFrame();
	}

	/**
	 * Adds a tag if it is not already on. The part list is rebuilt only when something was added.
	 */
	public void addEquipped(int id) {
		int key = id & 255;
		for (int i = 0; i < offsetX; i++) {
			if (equipped[i] == key) {
				return;
			}
		}
		equipped[offsetX] = (byte) key;
		offsetX++;
		refreshFrame();
	}

	/**
	 * The frame row depends on mode and direction, so any change to either must be followed by
	 * this call.
	 */
	public void refreshFrame() {
		// Resolve the current frame data and the visible part list
		int frame = 4 * mode + direction;
		steps = Game.spriteFrames[typeId][frame][2 + frameIndex];
		byte[] list = Game.spriteFrames[typeId][frame][1];
		int count = 0;
		byte[] temp = new byte[list.length];
		// Parts tagged 0 are always shown, others only when equipped
		for (byte j = 0; j < list.length; j++) {
			if (list[j] != 0) {
				for (int k = 0; k < offsetX; k++) {
					if (list[j] == equipped[k]) {
						temp[count++] = j;
						// Setting k to the end stops the inner loop, so a part is listed once
						// however many tags match.
						k = offsetX;
					}
				}
			} else {
				temp[count++] = j;
			}
		}
		this.parts = new byte[count];
		System.arraycopy(temp, 0, this.parts, 0, count);
	}

	/**
	 * Draws a 106 by 22 panel at x 11 with one-pixel lines at top and bottom. It uses
	 * panelColors[style] for the fill and [style + 1] for the lines. With a slot it shows that
	 * unit's icon, name and two stats. With -1 it shows the total of unitStats[*][0].
	 */
	public static void drawPanel(Graphics g, int startY, int slot, int style) {
		g.setClip(0, 0, 128, 116);
		g.setColor(Game.panelColors[style]);
		g.fillRect(11, startY, 106, 22);
		g.setColor(Game.panelColors[style + 1]);
		g.fillRect(11, startY, 106, 1);
		g.fillRect(11, startY + 22 - 1, 106, 1);
		// When Game.unitViews has not been created, the player's name is used.
		if (slot != -1) {
			Game.drawIcon(g, slot, 14, startY + 2);
			Game.drawString(g, (Game.unitViews == null ? Game.player : Game.unitViews[slot]).getName(), 36,
					startY - 1, 20);
			Game.drawString(g, 23, 36, startY + 18, 68);
			Game.drawValue(g, Game.unitStats[slot][0], 114, startY - 1, 24);
			Game.drawText(g, Game.formatTime(Game.unitStats[slot][1]), 114, startY + 18, 72);
			return;
		}
		Game.drawString(g, 93, 14, startY + 2, 20);
		int total = 0;
		for (int s = 0; s < Game.unitStats.length; s++) {
			total += Game.unitStats[s][0];
		}
		Game.drawValue(g, total, 114, startY + 18, 72);
	}

	/**
	 * Creates the three units and shows each one facing direction 2. They are stored by layer,
	 * which applyInfo took from Game.actorInfo, not by loop order.
	 */
	public static void createUnits() {
		Game.unitViews = new Actor[3];
		for (byte i = 0; i < 3; i++) {
			Actor unit = spawn(1, Game.defaultIndex[i]);
			// loadSprite is called after spawn because spawn skips loading for category 1.
			Game.unitViews[unit.layer] = unit;
			unit.loadSprite(Game.actorLookup, 0);
			unit.view.setMode(0);
			unit.view.setSubFrame(2);
			unit.view.play();
			Game.progress(10);
		}
	}

	/**
	 * Copies the active entries 0..actorCount in order into a new compact array. selectedList is
	 * made only once, sized to the first active count.
	 */
	public static void collectActive() {
		Game.activeActors = new Actor[Game.actorCount + 1];
		Game.activeCount = 0;
		for (int i = 0; i <= Game.actorCount; i++) {
			if (Game.actorActive[i]) {
				Game.activeActors[Game.activeCount] = Game.actorList[i];
				Game.activeCount++;
			}
		}
		// Later calls keep the existing list and its count.
		if (Game.selectedList == null) {
			Game.selectedList = new Actor[Game.activeCount];
			Game.selectedCount = 0;
		}
	}

	/**
	 * A tile is walkable when it is inside the map and tile[2] and tile[5] are zero. It must also
	 * not be held (tile[4]) by a non-spawner actor in state 2. Out-of-map coordinates are never
	 * walkable.
	 */
	public static boolean isWalkable(int x, int y) {
		if (x >= 0 && y >= 0 && x < Game.mapWidth && y < Game.mapHeight) {
			short[] tile = Game.tiles[y][x];
			if (tile[2] != 0) {
				return false;
			}
			Actor occupant;
			// tile[4] is an actor slot, where 0 means empty. Spawners and actors in state 1 do not
			// block.
			if (tile[4] != 0 && (occupant = Game.actorAt(tile[4])).category != 5 && occupant.state == 2) {
				return false;
			}
			if (tile[5] != 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static void track(Actor actor) {
		Game.selectedList[Game.selectedCount] = actor;
		Game.selectedCount++;
	}

	public static void releasePopup() {
		if (Game.popupView != null) {
			Game.popupView.recycle();
		}
		Game.popupView = null;
	}

	/**
	 * Counts uses by the low byte of key in triggerCounts, where -1 marks a free row. Then it
	 * rebuilds the list of characters present in the current place and tells Game.
	 */
	public static void recordTrigger(int key) {
		Game.lastTrigger = key;
		int freeIndex = -1;
		boolean notFound = true;
		// Only the low byte is counted, so for recordUse's packed key this is the variant.
		int id = key & 0xff;
		// Count how often each trigger fired, using the first free row for new ones
		for (int i = 0; i < Game.triggerCounts.length && notFound; i++) {
			if (Game.triggerCounts[i][0] == id) {
				Game.triggerCounts[i][1]++;
				notFound = false;
			}
			if (Game.triggerCounts[i][0] == -1 && freeIndex == -1) {
				freeIndex = i;
			}
		}
		// The scan stops once the id is found, so freeIndex matters only for new ids. When the
		// table has no free row a new id is not counted.
		if (notFound && freeIndex != -1) {
			Game.triggerCounts[freeIndex][0] = (byte) id;
			Game.triggerCounts[freeIndex][1] = 1;
		}
		// presentIds holds the layer of each of the 8 characters whose team is the current place.
		Game.presentCount = 0;
		for (int i = 0; i < 8; i++) {
			Actor character = Game.characters[i];
			if (character.team == Game.currentPlace) {
				Game.presentIds[Game.presentCount] = character.layer;
				Game.presentCount++;
			}
		}
		Game.updatePresence();
	}

	/**
	 * Turns this tick's key events into player movement while the player is idle and input is
	 * free. It may also open the menu or agenda, or interact. Keys 0 to 3 move on one axis and 7
	 * to 10 move on two at once, as the checks below show.
	 */
	public static void handleMovementInput(long deltaMs) {
		if (Game.player.mode == 0 && !Game.inputLocked && !Game.popupShown) {
			int dx = 0;
			int dy = 0;
			for (int i = 0; i < Game.eventCount; i++) {
				int key = Game.eventList[i];
				// A key can add to both axes, so 7 gives (-1, -1) and 10 gives (+1, +1). Several
				// held keys add up.
				if (key == 7 || key == 9 || key == 2) {
					dx--;
				}
				if (key == 7 || key == 8 || key == 0) {
					dy--;
				}
				if (key == 8 || key == 10 || key == 3) {
					dx++;
				}
				if (key == 9 || key == 10 || key == 1) {
					dy++;
				}
				if (key == 16) {
					Game.openMenu();
					break;
				}
				if (key == 30) {
					Game.pauseMusic();
					Game.previousPhase = Game.phase;
					Game.savedAgendaFlag = Game.agendaFlag;
					Game.phase = 10;
					Game.openAgenda();
					loadAgenda();
					Game.setMenu((byte) 16);
				}
				// Interacting can put the player into a busy mode, and the check after movement
				// then skips the panel refresh.
				if (key == 5) {
					Game.interact();
					Game.needsRefresh = false;
				}
			}
			if (dx != 0 || dy != 0) {
				// Move at 22 units per second, carrying the remainder over
				Game.moveAccum = (int) (Game.moveAccum + deltaMs);
				// For example, 100 ms gives distance 2, and 2 * 1000 / 22 = 90 ms is used, leaving
				// 10 for the next tick.
				int distance = 22 * Game.moveAccum / 1000;
				Game.moveAccum -= distance * 1000 / 22;
				int total = Math.abs(dx) + Math.abs(dy);
				// The distance is split between the axes. Units lost to integer division are
				// handed back as time. For example, dx = dy = 1 with distance 3 gives steps 1 and
				// 1, rest 1, and 45 ms returned to moveAccum.
				int stepX = dx * distance / total;
				int stepY = dy * distance / total;
				int rest = distance - (Math.abs(stepX) + Math.abs(stepY));
				Game.moveAccum += rest * 1000 / 22;
				Game.player.steer(stepX, stepY);
				Game.needsRefresh = true;
				short[] viewBounds = Game.player.view.getBounds();
				// When the player's view comes within about 11 to 12 px of a screen edge, the
				// camera scrolls over 1 s to the player's tile.
				boolean nearEdge = false;
				if (viewBounds[0] < 12) {
					nearEdge = true;
				}
				if (viewBounds[0] + viewBounds[2] > 116) {
					nearEdge = true;
				}
				if (viewBounds[1] < 11) {
					nearEdge = true;
				}
				if (viewBounds[1] + viewBounds[3] > 105) {
					nearEdge = true;
				}
				if (nearEdge) {
					Game.scrollTo(Game.player.col, Game.player.row, 1000L);
				}
			}
			// Busy after input, for example from an interaction: the panel is left as it is.
			if (Game.player.mode != 0) {
				return;
			}
			if (Game.needsRefresh) {
				refreshPanel();
				Game.needsRefresh = false;
			}
		}
	}

	/**
	 * Game.prepareActive runs first, only when the active list exists. Then every active actor in
	 * 0..actorCount updates once.
	 */
	public static void updateAll(long deltaMs) {
		if (Game.activeActors != null) {
			Game.prepareActive();
		}
		for (int i = 0; i <= Game.actorCount; i++) {
			if (Game.actorActive[i]) {
				Game.actorList[i].update(deltaMs);
			}
		}
	}

	/**
	 * Leaves the place. Characters keep their actor but lose slot and team, and their view is
	 * recycled unless controlled, so the player keeps their sprite. Every other actor goes back to
	 * the pool.
	 */
	public static void clearActors() {
		Actor actor = Game.firstActor();
		while (actor != null) {
			if (actor.category != -1) {
				// The slot released is Game.currentSlot, not the actor's own field.
				if (actor.category == 1) {
					Game.releaseSlot(Game.currentSlot());
					actor.slot = -1;
					actor.team = -1;
					if (!actor.controlled && actor.view != null) {
						actor.view.recycle();
						actor.view = null;
					}
				} else {
					Game.releaseSlot(Game.currentSlot());
					actor.cancel();
				}
			}
			actor = nextActor();
		}
	}

	/**
	 * Draws the conversation ring for turnState. States 0, 1 and 6 show only the first item, 2
	 * opens it, and 3 and 7 show all items around (64, 75). State 4 fans out the others, and 5, 8
	 * and 9 show only the chosen item at angle 270. Game.cos and sin results are divided by 1000
	 * as they are used.
	 */
	public static void drawTurnMenu(Graphics g) {
		boolean ring = false;
		boolean selected = false;
		switch (Game.turnState) {
		case 0:
		case 1:
		case 6:
			Game.turnViews[0].drawFrame(g, 64, 75);
			if (Game.showTurnIcon) {
				Game.turnIcon.drawFrame(g, 64, 75);
			}
			break;
		case 2:
			if (Game.turnAngle == 0) {
				Game.turnViews[0].drawFrame(g, 64, 75);
				Game.turnIcon.drawFrame(g, 64, 75);
				return;
			}
			ring = true;
			break;
		case 3:
		case 7:
			ring = true;
			break;
		case 4: {
			// Remaining items fan out towards the bottom
			int angle = Game.turnAngle;
			// Items are spaced evenly: for example, 4 items are 90 degrees apart.
			int step = 360 / Game.turnCount;
			for (int i = 1; i < Game.turnCount; i++) {
				int x = 64 + Game.turnRadiusX * Game.cos(angle) / 1000;
				int y = 75 + Game.turnRadiusY * Game.sin(angle) / 1000;
				int item = (Game.turnIndex + i) % Game.turnCount;
				Game.turnViews[item].drawFrame(g, x, y);
				Game.turnIcon.setAnim(Game.turnFrames[item]);
				Game.turnIcon.drawFrame(g, x, y);
				// The angle stops at 270, so later items stack at that spot.
				if ((angle += step) > 270) {
					angle = 270;
				}
			}
			selected = true;
			break;
		}
		case 5:
		case 8:
		case 9:
			selected = true;
			break;
		default:
			break;
		}
		if (ring) {
			int angle = Game.turnAngle;
			int step = 360 / Game.turnCount;
			for (int i = 0; i < Game.turnCount; i++) {
				int x = 64 + Game.turnRadiusX * Game.cos(angle) / 1000;
				int y = 75 + Game.turnRadiusY * Game.sin(angle) / 1000;
				Game.turnViews[i].drawFrame(g, x, y);
				Game.turnIcon.setAnim(Game.turnFrames[i]);
				Game.turnIcon.drawFrame(g, x, y);
				angle += step;
			}
		}
		// The chosen item is drawn last so it is on top.
		if (selected) {
			int x = 64 + Game.turnRadiusX * Game.cos(270) / 1000;
			int y = 75 + Game.turnRadiusY * Game.sin(270) / 1000;
			Game.turnViews[Game.turnIndex].drawFrame(g, x, y);
			Game.turnIcon.setAnim(Game.turnFrames[Game.turnIndex]);
			Game.turnIcon.drawFrame(g, x, y);
		}
		if (Game.turnHint != -1) {
			g.setClip(0, 0, 128, 116);
			Game.drawBox(g, 1, 20, 125, 16);
			Game.drawString(g, Game.turnHint, 64, 26, 3);
		}
	}

	/**
	 * Fills the floor from y 52 down, and the two walls above it, from the place's four-colour
	 * entry (0 floor, 2 left wall, 3 right wall). The centre piece's width sets the stepped edges
	 * beside it.
	 */
	public static void drawScenery(Graphics g) {
		int ground = Game.placeColors[Game.currentPlace * 4 + 0];
		int leftWall = Game.placeColors[Game.currentPlace * 4 + 2];
		int rightWall = Game.placeColors[Game.currentPlace * 4 + 3];
		g.setClip(0, 0, 128, 116);
		g.setColor(ground);
		g.fillRect(0, 52, 128, 64);
		g.setColor(leftWall);
		g.fillRect(0, 0, 64, 52);
		g.setColor(rightWall);
		g.fillRect(64, 0, 64, 52);
		short width = Game.sceneryView.getBounds()[2];
		// For example, width 48 gives margin 40, so five 10 px steps per side with heights 1 to 5.
		int margin = (128 - width) / 2;
		int left = (128 - width) / 2;
		int right = left + width;
		// Stepped wall edges beside the centre piece
		for (int i = 0; i <= margin / 10; i++) {
			int leftX = left - (i + 1) * 10;
			int rightX = right + i * 10;
			int height = i + 1;
			g.setColor(leftWall);
			g.fillRect(leftX, 52, 10, height);
			g.setColor(rightWall);
			g.fillRect(rightX, 52, 10, height);
		}
		Game.sceneryView.drawFrame(g, 64, 46);
	}

	/**
	 * Saves, returns the 8 characters to the pool, clears places and HUD and moves to phase 13.
	 * characters is set to null, so it must be loaded again before use.
	 */
	public static void endDay() {
		Game.saveDay();
		for (byte i = 0; i < 8; i++) {
			Game.characters[i].cancel();
		}
		Game.characters = null;
		Game.clearPlaces();
		Game.clearHud();
		Game.pauseMusic();
		Game.resetKeys();
		Game.phase = 13;
	}

	/**
	 * Allocates only on the first call. Later calls keep the old capacity whatever value is
	 * passed.
	 */
	public static void allocateActors(int capacity) {
		if (Game.actorList == null) {
			Game.actorCapacity = capacity;
			Game.actorList = new Actor[Game.actorCapacity];
			Game.actorActive = new boolean[Game.actorCapacity];
		}
	}

	/**
	 * Draws one map cell. def holds the top image, left count, right count, then the left column
	 * ids and the right column ids. Left and right stack down from 6 px below the top, 11 px
	 * apart, with the right column 12 px over. Decor triples follow. 255 marks an empty entry.
	 */
	public static void drawTile(int x, int y, int groupIdx, int clipX, int clipY, int clipW, int clipH, Graphics g) {
		short[] def = Game.tileGroups[groupIdx];
		// The top image is clipped to the 24 by 12 cell and to the caller's clip. The columns use
		// only the caller's clip so they can hang below the cell.
		g.setClip(x, y, 24, 12);
		g.clipRect(clipX, clipY, clipW, clipH);
		// Top piece
		if (def[0] != 255) {
			Image orig = Game.iconImages[def[0]];
			g.drawRegion(orig, 0, 0, orig.getWidth(), orig.getHeight(), Game.transformOf(Game.iconMeta[def[0]][1]), x, y,
					20);
		}
		// Columns start half a cell down. y is put back before the decor, so decor offsets are
		// from the cell's top.
		y += 6;
		short leftCount = def[1];
		g.setClip(clipX, clipY, clipW, clipH);
		// Left column
		for (int i = 0; i < leftCount; i++) {
			if (def[3 + i] != 255) {
				Image image = Game.iconImages[def[3 + i]];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						Game.transformOf(Game.iconMeta[def[3 + i]][1]), x, y + i * 11, 20);
			}
		}
		// Right column
		short rightCount = def[2];
		// The right column ids begin after the left ones.
		int rightStart = 3 + def[1];
		for (int i = 0; i < rightCount; i++) {
			if (def[rightStart + i] != 255) {
				Image image = Game.iconImages[def[rightStart + i]];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						Game.transformOf(Game.iconMeta[def[rightStart + i]][1]), x + 12, y + i * 11, 20);
			}
		}
		y -= 6;
		// Decorations as (image, dx, dy) triples
		short[] decor = Game.tileDecor[groupIdx];
		for (int i = 0; i < decor.length; i += 3) {
			if (decor[i] != 255) {
				Image image = Game.iconImages[decor[i]];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						Game.transformOf(Game.iconMeta[decor[i]][1]), x + decor[i + 1], y + decor[i + 2], 20);
			}
		}
	}

	public static void refreshAll() {
		for (int i = 0; i <= Game.actorCount; i++) {
			if (Game.actorActive[i]) {
				Game.actorList[i].refresh();
			}
		}
	}

	/**
	 * Clears a top and a bottom band, each twice the font height, with 2 px black rules. It then
	 * draws the centred label with the status icon after it, the score on the right and the picks
	 * left on the left.
	 */
	public static void drawHud(Graphics g) {
		int boxH = Game.fontHeight() * 2;
		// Clear
		g.setColor(16777215);
		g.setClip(0, 0, 128, 116);
		g.fillRect(0, 0, 128, boxH);
		g.fillRect(0, 116 - boxH - 3, 128, boxH + 3);
		// Borders
		g.setColor(0);
		g.fillRect(0, boxH, 128, 2);
		g.fillRect(0, 116 - boxH - 5, 128, 2);
		// Centered label with status icon
		int ty = 116 - boxH + boxH / 4 - 2;
		int labelWidth = Game.textWidthOf(125);
		Game.statusView.setAnim(Game.wantedSpot);
		short iconWidth = Game.statusView.getBounds()[2];
		// The label and icon are centred as a group whose width is the label plus two icon widths.
		// The icon is drawn by its centre after the label.
		Game.statusView.drawFrame(g, (128 - (labelWidth + 2 * iconWidth)) / 2 + labelWidth + iconWidth,
				ty + boxH / 2 - 2);
		Game.drawString(g, 125, (128 - (labelWidth + 2 * iconWidth)) / 2, ty, 20);
		Game.drawText(g, Game.formatBonus(Game.roundScore), 128 - Game.fontHeight() / 2, Game.fontHeight() / 2 - 2,
				24);
		Game.drawText(g, Game.formatNumber(Game.picksLeft), Game.fontHeight() / 2, Game.fontHeight() / 2 - 2, 20);
	}

	/**
	 * Draws the field, then the pick animation, the coin and the HUD last so it is on top.
	 */
	public static void drawOverlay(Graphics g) {
		Game.drawField(g);
		drawPick(g);
		if (Game.coinShown) {
			// The same grid as drawPick, 43 px per column. The coin sits 3 px lower.
			Game.coinView.drawFrame(g, 21 + Game.coinCol * 43,
					4 * Game.fontHeight() / 3 + 19 + Game.coinRow * ((116 - 4 * Game.fontHeight()) / 3) + 3);
		}
		drawHud(g);
	}

	/**
	 * Draws the agenda page off screen once per open. An image that fails to load is ignored, and
	 * the page keeps whatever it showed before.
	 */
	public static void loadAgenda() {
		try {
			Image base = Image.createImage("/AGENDA_BASE.png");
			Image pince = Image.createImage("/AGENDA_PINCE.PNG");
			if (Game.agendaImage == null) {
				Game.agendaImage = Image.createImage(128, 116);
			}
			Graphics ag = Game.agendaImage.getGraphics();
			// Background fill
			ag.setColor(0xFFFFDD);
			ag.setClip(0, 0, 128, 116);
			ag.fillRect(0, 0, 128, 116);
			Game.drawAgendaBase(ag, base);
			Game.drawTimetable(ag, base);
			drawHeader(ag, pince);
		} catch (IOException e) {
		}
	}

	/**
	 * Draws a scrolling text list: list[1] is the first line shown and list[2] the text id.
	 * Game.listTop moves down past the top arrow, so the caller sees where the text area begins.
	 */
	public static void drawPanelList(Graphics g, short[] list) {
		g.setClip(7, 0, 114, 116);
		// Text area height, never less than two lines.
		int count = 101 - Game.listTop - 2 * (Game.arrowHeight + 3);
		if (count < 2 * Game.fontHeight()) {
			count = 2 * Game.fontHeight();
		}
		// Up arrow when scrolled down
		if (list[1] != 0) {
			Game.arrowIcon.setAnim(2);
			Game.arrowIcon.drawFrame(g, 64, Game.listTop + Game.arrowHeight);
		}
		// Down arrow if not showing last item
		if (list[1] < Game.listMax) {
			Game.arrowIcon.setAnim(3);
			Game.arrowIcon.drawFrame(g, 64, count + Game.listTop + Game.arrowHeight + 6);
		}
		// This changes Game state, so calling twice without resetting listTop moves the list
		// again.
		Game.listTop += Game.arrowHeight + 3;
		g.setClip(7, Game.listTop, 114, count);
		g.setColor(11197951);
		g.fillRect(7, Game.listTop, 114, count);
		Game.drawWrapped(g, list[2], 7, Game.listTop, 114, count, list[1], 17);
	}

	/**
	 * Places the player at a spawner of group 0 (facing plan). Each uncontrolled character whose
	 * agenda for the current hour says place i goes to its agenda spot there, and every other
	 * character is marked absent.
	 */
	public static void assignAgenda(int i, int plan) {
		// The hour is counted from 9. For example, timeOfDay 690 (11:30) gives column 2, and hours
		// past the table wrap to column 0.
		int time = Game.timeOfDay / 60;
		time -= 9;
		if (time >= Game.agendaTable[0].length) {
			time = 0;
		}
		Game.player.arriveAt(false, plan);
		Game.player.team = (byte) i;
		for (byte k = 0; k < 8; k++) {
			Actor character = Game.characters[k];
			// Rows 0 to 7 give each character's place per hour, and rows 8 to 15 the spawner
			// facing it should use there.
			if (Game.agendaTable[k][time] == i && !character.controlled) {
				character.arriveAt(true, Game.agendaTable[8 + k][time]);
				character.team = (byte) i;
				Game.progress(5);
			} else {
				character.team = -1;
			}
		}
		Game.scrollTo(Game.player.col, Game.player.row, 0L);
		Game.refreshPanels();
		refreshPanel();
	}

	/**
	 * Mini-game clock. timeLeft counts up and timeBudget down, and a negative timeLeft or zero dt
	 * does nothing. It advances coin and pick animations, finishes the round when picks run out
	 * and leaves once the round is over and the budget is spent.
	 */
	public static void advanceTime(int dt) {
		if (Game.timeLeft < 0) {
			return;
		}
		if (dt == 0) {
			return;
		}
		// Both are changed before the checks below, so leaving happens on the tick the budget goes
		// negative.
		Game.timeLeft = Game.timeLeft + dt;
		Game.timeBudget = Game.timeBudget - dt;
		if (Game.coinShown) {
			Game.coinView.advanceAnim(dt);
			if (!Game.coinView.isPlaying()) {
				Game.coinView.setAnim(0);
				Game.coinShown = false;
			}
		}
		Game.updateHud();
		Game.updateMoodBar();
		Game.pickView.advanceAnim(dt);
		if (!Game.pickView.isPlaying() && Game.picksLeft <= 0) {
			Game.finishRound();
		}
		if (Game.roundOver && Game.timeBudget < 0) {
			Game.leaveMiniGame();
			return;
		}
		checkEvents();
		if (Game.timeLeft != -1) {
			// Play a sound each time a 200 unit boundary is crossed
			boolean crossed = (Game.timeLeft - dt) / 200 != Game.timeLeft / 200;
			// For example, timeLeft going from 390 to 410 crosses 400, since 390 / 200 = 1 and 410
			// / 200 = 2. randomRange(0, 5) is 0 one time in five, which gives playTrack, and
			// otherwise playAlt.
			if (crossed && !Game.roundOver) {
				if (0 == randomRange(0, 5)) {
					Game.playTrack();
				} else {
					Game.playAlt();
				}
			}
			Game.updateThrows(dt);
		}
	}

	/**
	 * Handles picks in the 3 by 3 grid. While timeLeft is between 1 and 499 the pick is reset and
	 * stopped and no input is read. Keys 12 to 20 pick a cell while no pick is playing, and key 5
	 * quits with a zero score.
	 */
	public static void checkEvents() {
		if (Game.roundOver || Game.picksLeft <= 0) {
			return;
		}
		// Input is ignored in this window, so an early press is not saved up.
		if (Game.timeLeft > 0 && Game.timeLeft < 500) {
			Game.pickView.setAnim(0);
			Game.pickView.stopPlay();
			return;
		}
		for (int i = 0; i < Game.eventCount; i++) {
			int anim = Game.eventList[i];
			if (!Game.pickView.isPlaying() && anim >= 12 && anim <= 20) {
				// Keys 12..20 select one of nine cells
				int idx = anim - 12;
				int row = idx / 3;
				int col = idx % 3;
				Game.pickCol = col;
				Game.pickRow = row;
				Game.picksLeft--;
				Game.pickView.setAnim(0);
				Game.pickView.setLoop(false);
				Game.coinShown = false;
				for (int k = 0; k < Game.entryCount; k++) {
					int[] obj = Game.entries[k];
					// For example, key 17 is idx 5, which is row 1, column 2. An entry in that
					// cell whose obj[2] + 700 exceeds obj[3] is marked in obj[6] and has obj[2]
					// moved.
					if (obj[1] == idx && obj[2] + 700 > obj[3]) {
						obj[6] = 1;
						obj[2] = obj[3] + obj[4] - 700;
					}
				}
				Game.roundScore = (byte) Math.max(Game.roundScore, 0);
				Game.scoreHits();
			} else if (anim == 5) {
				Game.roundScore = 0;
				Game.roundOver = true;
				Game.leaveMiniGame();
			}
		}
	}

	/**
	 * Starts a conversation with the actor in Game.actorSel. The ring is closed with one item at
	 * level 0 and a 200 ms timer. The cursor is hidden and the partner is frozen in stop's long
	 * wait.
	 */
	public static void resetRing() {
		Game.turnState = 0;
		Game.turnTimer = 200;
		Game.conversing = true;
		Game.turnLevel = 0;
		Game.turnIndex = 0;
		Game.turnCount = 1;
		Game.turnViews[0].setAnim(0);
		Game.turnViews[0].play();
		Game.turnIcon.setAnim(Game.turnLevel);
		Game.showTurnIcon = true;
		Game.turnHint = -1;
		resumeSelected();
		Game.needsRefresh = false;
		Actor a = Game.actorAt(Game.actorSel);
		a.stop();
		Game.resetPanels();
		Game.updateTurnEnabled();
		Game.updateMoodBar();
	}

	/**
	 * Draws a fixed dialog: title box, icon and a 115 by 40 text area. Several lines are centred
	 * in the 20 px half, for example 2 lines of font height 10 start at y 73. One line is drawn
	 * centred at y 81.
	 */
	public static void drawMenu(Graphics g) {
		g.setClip(0, 0, 128, 116);
		g.setColor(Game.menuColors[3]);
		g.fillRect(0, 0, 128, 116);
		Game.drawBox(g, 6, 31, 115, 16);
		// Icon
		g.setClip(0, 0, 128, 116);
		Game.menuIcon.drawFrame(g, 102, 31);
		// Text area
		g.setColor(Game.menuColors[0]);
		g.fillRect(6, 63, 115, 40);
		Game.drawString(g, Game.menuTitle, 64, 37, 3);
		int lineCount = Game.countLines(Game.menuText, 115);
		if (lineCount > 1) {
			// Multi-line text is centered vertically
			int ty = 63 + (20 - lineCount * Game.fontHeight() / 2);
			Game.drawWrapped(g, Game.menuText, 6, ty, 115, 20, 0, 17);
			return;
		}
		Game.drawString(g, Game.menuText, 64, 81, 3);
	}

	/**
	 * Draws unit panels 25 px apart from slots[1] until the next would start below y 79. Then it
	 * draws either the summary panel or a down arrow. Game.scrollMarker is 0 when the summary
	 * fits, and otherwise 1 + (3 - i) for the last panel index i.
	 */
	public static void drawSlots(Graphics g, short[] slots) {
		// Up arrow if not showing first slot
		if (slots[1] != 0) {
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(2);
			Game.arrowIcon.drawFrame(g, 64, Game.listTop + Game.arrowHeight);
		}
		Game.listTop += Game.arrowHeight;
		int i;
		// The loop stops at index 3 or on overflow. On overflow i stays at the last drawn panel
		// because the break comes before i++.
		for (i = slots[1]; i < 3; i++) {
			drawPanel(g, Game.listTop, i, 2);
			Game.listTop += 25;
			if (Game.listTop > 79) {
				break;
			}
		}
		int arrow;
		if (Game.listTop <= 79) {
			// Summary panel at end
			drawPanel(g, Game.listTop, -1, 4);
			arrow = 0;
		} else {
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(3);
			Game.arrowIcon.drawFrame(g, 64, Game.listTop);
			// For example, stopping after panel 1 gives 3.
			arrow = 1 + (3 - i);
		}
		Game.scrollMarker = arrow;
	}

	/**
	 * Moves Game.actorIndex on to the next non-null slot, stopping at actorCount. It returns null
	 * when the slot it stops on is empty.
	 */
	public static Actor nextActor() {
		Actor a;
		do {
			Game.actorIndex++;
		} while ((a = Game.actorList[Game.actorIndex]) == null && Game.actorIndex < Game.actorCount);
		return a;
	}

	/**
	 * Selects the nearest actor within 16 of the player and points the panel at it, or hides the
	 * cursor and shows no target. It does nothing during a conversation or outside phase 6.
	 */
	public static void refreshPanel() {
		if (Game.conversing || Game.phase != 6) {
			return;
		}
		Game.actorSel = Game.findNearby(Game.player, 16);
		int idx;
		if (Game.actorSel != 0) {
			Actor actor = Game.actorAt(Game.actorSel);
			selectTarget(actor);
			Game.refreshBoard();
			idx = Game.actorSel;
		} else {
			resumeSelected();
			idx = -1;
		}
		Game.setPanel(idx);
	}

	/**
	 * Height of a cast at time fx along its arc. The arc lasts 1400 for a quick cast and otherwise
	 * 1400 * (1 + castLevel) / 5, so castLevel 1 gives 560. The first half rises from the bottom
	 * toward the peak and the second falls from arcTop. Game.sin results are divided by 1000.
	 */
	public static int arcY(int fx) {
		int baseline = Game.baseline();
		int bottom = 116 - Game.fontHeight() - 1 - 2;
		int top = Game.arcTop;
		int peak = (bottom + top) / 2 - baseline;
		// fx over the whole arc maps to 0 to 180 degrees, so half way is 90.
		int angle = fx * 180 / (Game.quickCast ? 1400 : 1400 * (1 + Game.castLevel) / 5);
		Game.arcVisible = fx > (Game.quickCast ? 1400 : 1400 * (1 + Game.castLevel) / 5) / 3;
		if (Game.quickCast) {
			peak = Game.arcPeak;
		}
		// Rise during the first half of the arc, fall during the second
		if (fx < (Game.quickCast ? 1400 : 1400 * (1 + Game.castLevel) / 5) / 2) {
			return bottom - Math.abs(bottom - peak) * Game.sin(angle) / 1000;
		}
		return top + Math.abs(top - peak) * Game.sin(180 + angle) / 1000;
	}

	/**
	 * Two 16 by 10 clips at x 24 and x 88 cut two pieces from the same image, each drawn at its
	 * own x.
	 */
	public static void drawHeader(Graphics g, Image img) {
		g.setClip(24, 0, 16, 10);
		g.drawImage(img, 24, 0, 0);
		g.setClip(88, 0, 16, 10);
		g.drawImage(img, 88, 0, 0);
	}

	/**
	 * Draws the fade image over an orange shape that grows with fadeLevel. The image's vertical
	 * size sets how far the top edge slides. At level 100 the slide is 0, which covers the top
	 * half and the lower left quarter. At 0 the shape has no height.
	 */
	public static void drawFade(Graphics g) {
		int i = Game.fadeLevel;
		g.setColor(0x116699);
		g.setClip(0, 0, 128, 116);
		g.fillRect(0, 0, 128, 116);
		g.setColor(0xFF5500);
		// For example, a 40 px image at level 75 gives slide 10, so the top part fills from 10
		// down to the half way line.
		int slide = (100 - i) * Game.fadeImage.getHeight() / 100;
		if (slide <= Game.fadeImage.getHeight() / 2) {
			g.fillRect((128 - Game.fadeImage.getWidth()) / 2, (116 - Game.fadeImage.getHeight()) / 2 + slide,
					Game.fadeImage.getWidth(), (Game.fadeImage.getHeight() / 2) - slide + 1);
			g.fillRect((128 - Game.fadeImage.getWidth()) / 2,
					(116 - Game.fadeImage.getHeight()) / 2 + Game.fadeImage.getHeight() / 2,
					Game.fadeImage.getWidth() / 2 + 1, Game.fadeImage.getHeight() / 2);
		} else {
			g.fillRect((128 - Game.fadeImage.getWidth()) / 2, (116 - Game.fadeImage.getHeight()) / 2 + slide,
					Game.fadeImage.getWidth() / 2 + 1, Game.fadeImage.getHeight() - slide);
		}
		g.drawImage(Game.fadeImage, (128 - Game.fadeImage.getWidth()) / 2, (116 - Game.fadeImage.getHeight()) / 2, 0);
	}

	/**
	 * Offsets each tracked actor's selection by (dx, dy) using the view's last drawn rectangle.
	 * Every tracked actor must have a view.
	 */
	public static void drawSelections(int dx, int dy) {
		for (int i = 0; i < Game.selectedCount; i++) {
			short[] b = Game.selectedList[i].view.getBounds();
			Game.moveSelection(b[0], b[1], b[2], b[3], dx, dy);
		}
	}

	/**
	 * Conversation ring state machine. Each tick first invalidates every item's last bounds, then
	 * moves turnState on. Open and close use 450 ms timers from Game.advanceTurn, and state 8
	 * starts a mini-game or dialog.
	 */
	public static void updateTurn(long dt) {
		short[] bounds;
		// Invalidating before the state changes means items that move or vanish are erased from
		// their old place.
		for (int i = 0; i < Game.turnCount; i++) {
			bounds = Game.turnViews[i].getBounds();
			Game.invalidate(bounds[0], bounds[1], bounds[2], bounds[3]);
		}
		switch (Game.turnState) {
		case 0:
			Game.advanceTurn(dt);
			Game.turnCount = 1;
			if (Game.turnTimer == 0) {
				Game.turnViews[0].setAnim(0);
				Game.turnViews[0].play();
				Game.turnState = 6;
				Game.turnHint = Game.turnHints[0][Game.turnLevel];
				return;
			}
			break;
		case 1:
			Game.advanceTurn(dt);
			if (Game.turnTimer == 0) {
				Game.endTurn();
				return;
			}
			break;
		case 2:
			if (Game.turnViews[0].isPlaying()) {
				Game.turnViews[0].advanceAnim(dt);
				if (!Game.turnViews[0].isPlaying()) {
					Game.turnViews[0].setAnim(1);
					return;
				}
				break;
			}
			Game.advanceTurn(dt);
			// For example, turnTimer 225 gives half the radii and angle 135.
			Game.turnRadiusY = Game.turnTargetY * (450 - Game.turnTimer) / 450;
			Game.turnRadiusX = Game.turnTargetX * (450 - Game.turnTimer) / 450;
			Game.turnAngle = 270 * (450 - Game.turnTimer) / 450;
			if (Game.turnTimer == 0) {
				Game.turnState = 7;
				Game.turnViews[Game.turnIndex].setAnim(0);
				Game.turnViews[Game.turnIndex].play();
				if (Game.turnEnabled[Game.turnLevel][Game.turnIndex]) {
					Game.turnHint = Game.turnHints[Game.turnLevel + 1][Game.turnIndex];
					Game.updateTurnEnabled();
					return;
				}
				Game.turnHint = 217;
				return;
			}
			break;
		case 3:
			Game.advanceTurn(dt);
			Game.turnRadiusY = Game.turnTargetY * Game.turnTimer / 450;
			Game.turnRadiusX = Game.turnTargetX * Game.turnTimer / 450;
			Game.turnAngle = Game.turnStartAngle + 270 * Game.turnTimer / 450;
			if (Game.turnTimer == 0) {
				Game.turnState = 6;
				Game.turnCount = 1;
				Game.updateTurnEnabled();
				return;
			}
			break;
		case 4:
			Game.advanceTurn(dt);
			Game.turnAngle = 270 - 270 * Game.turnTimer / 450;
			if (Game.turnTimer == 0) {
				Game.turnTimer = 450;
				Game.turnHint = -1;
				Game.invalidate(1, 20, 125, 16);
				if (Game.turnLevel == 0) {
					Game.turnState = 5;
					return;
				}
				Game.turnState = 8;
				return;
			}
			break;
		case 5:
			Game.advanceTurn(dt);
			Game.turnRadiusY = Game.turnTargetY * Game.turnTimer / 450;
			Game.turnRadiusX = Game.turnTargetX * Game.turnTimer / 450;
			if (Game.turnTimer == 0) {
				Game.turnState = 8;
				Game.turnTimer = 450;
				return;
			}
			break;
		case 6:
			Game.updateClosedRing(dt);
			return;
		case 7:
			Game.updateOpenRing(dt);
			break;
		case 8:
			Game.advanceTurn(dt);
			if (Game.turnTimer == 0) {
				Actor actor = Game.actorAt(Game.actorSel);
				// The dialog comes from the partner's layer and the action at the chosen level and
				// index. The index is moved on by one before use.
				Game.dialogIndex = Game.dialogTable[actor.layer][Game.turnActions[Game.turnLevel][Game.turnIndex]];
				Game.dialogIndex++;
				int owner = 0;
				if (Game.turnLevel == 1) {
					owner = 1;
				}
				Game.turnState = 9;
				// Action kinds below 5 start the mini-game, and the rest open a dialog.
				if (Game.actionKinds[actor.layer][Game.turnActions[Game.turnLevel][Game.turnIndex]] < 5) {
					Game.clearHud();
					Game.startMiniGame(owner);
					return;
				}
				Game.giftIndex = -1;
				Game.showDialog();
				return;
			}
			break;
		case 9:
			return;
		case 10:
			Game.advanceTurn(dt);
			Game.redrawAll = true;
			if (Game.turnTimer == 0) {
				Game.updatePresence();
				Game.advanceTurn(dt);
				Game.turnRadiusY = Game.turnTargetY;
				Game.turnRadiusX = Game.turnTargetX;
				Game.turnAngle *= Game.turnIndex;
				Game.turnAngle += 270;
				Game.turnAngle %= 360;
				Game.turnState = 12;
				Game.turnViews[Game.turnIndex].setAnim(0);
				Game.turnViews[Game.turnIndex].play();
				Game.turnHint = Game.turnHints[Game.turnLevel + 1][Game.turnIndex];
				Game.updateTurnEnabled();
				Game.updateMoodBar();
				return;
			}
			break;
		case 11:
			// A zero tick is skipped, so the gift is applied once, on the first real tick.
			if (dt != 0L) {
				if (Game.giftIndex != -1) {
					Actor actor = Game.actorAt(Game.actorSel);
					actor.addMood(Game.giftMoods[Game.giftIndex]);
					actor.showBubble(Game.giftBubbles[Game.giftIndex]);
					Game.showMood = true;
				}
				Game.turnTimer = 4000;
				Game.passTime(25);
				Game.turnState = 10;
				Game.redrawAll = true;
				return;
			}
			break;
		case 12:
			Game.turnState = 7;
			return;
		default:
			break;
		}
	}

	/**
	 * style bits: 2 left, 4 right, 1 up, 8 down. Width and height are decreased first, so right
	 * and bottom arrows sit on the box's last pixel.
	 */
	public static void drawArrows(Graphics g, int style, int bx, int by, int bw, int bh) {
		bw--;
		bh--;
		// left
		if ((style & 2) != 0) {
			int x = bx;
			int y = by + (bh / 2);
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(0);
			Game.arrowIcon.drawFrame(g, x, y);
		}
		// right
		if ((style & 4) != 0) {
			int x = bx + bw;
			int y = by + (bh / 2);
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(1);
			Game.arrowIcon.drawFrame(g, x, y);
		}
		// up
		if ((style & 1) != 0) {
			int x = bx + (bw / 2);
			int y = by - 2;
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(2);
			Game.arrowIcon.drawFrame(g, x, y);
		}
		// down
		if ((style & 8) != 0) {
			int x = bx + (bw / 2);
			int y = by + bh;
			g.setClip(0, 0, 128, 116);
			Game.arrowIcon.setAnim(3);
			Game.arrowIcon.drawFrame(g, x, y);
		}
	}

	/**
	 * Draws a name, a percent and a progress bar. Rows are 4 * fontHeight / 6 + 1 high and the bar
	 * sits two rows under the text. Index -1 is the selected character with fixed colours, and
	 * others use menuColors per index.
	 */
	public static void drawBar(Graphics g, int pos, int index) {
		int by;
		// by is the text row for pos, and barY is two rows lower.
		int barY = (by = 4 + pos * (4 * Game.fontHeight() / 6 + 1)) + 2 * (4 * Game.fontHeight() / 6 + 1);
		int[] stats = index >= 0 ? Game.characterStats[index] : Game.characters[Game.selectedCharacter].stats;
		int perc = Game.percentOf(stats);
		int selColor;
		int curColor;
		int bordColor;
		if (index == -1) {
			by = 4 + (2 + Game.statsOffset + 28 - Game.fontHeight() / 2 + (4 * Game.fontHeight() / 6 + 1) * 2 + 2
					+ ((99 - (2 + Game.statsOffset + 28 - Game.fontHeight() / 2 + (4 * Game.fontHeight() / 6 + 1) * 2 + 2)
							- ((4 * Game.fontHeight() / 6 + 1) * 3 - 1) - 5) / Game.fontHeight() * Game.fontHeight() + 1));
			barY = 4 + (2 + Game.statsOffset + 28 - Game.fontHeight() / 2 + (4 * Game.fontHeight() / 6 + 1) * 2 + 2
					+ ((99 - (2 + Game.statsOffset + 28 - Game.fontHeight() / 2 + (4 * Game.fontHeight() / 6 + 1) * 2 + 2)
							- ((4 * Game.fontHeight() / 6 + 1) * 3 - 1) - 5) / Game.fontHeight() * Game.fontHeight() + 1))
					+ 2 * (4 * Game.fontHeight() / 6 + 1);
			selColor = 16777215;
			curColor = 16749340;
			bordColor = 10914412;
		} else {
			selColor = 16777215;
			curColor = Game.menuColors[8 + 3 * index];
			bordColor = Game.menuColors[9 + 3 * index];
		}
		// text
		g.setClip(14, by, 100, (4 * Game.fontHeight() / 6 + 1) * 3);
		Game.drawString(g, stats[5], 14, by, 0);
		Game.drawValue(g, perc, 113, by, 8);
		// bar
		g.setClip(14, by, 99, (4 * Game.fontHeight() / 6 + 1) * 3);
		g.setColor(selColor);
		g.fillRect(14, barY, 99, 4);
		g.setColor(curColor);
		// The fill is 97 px at 100 percent, so 50 percent gives 48 px.
		g.fillRect(15, barY, 97 * perc / 100, 4);
		g.setColor(bordColor);
		g.drawRect(14, barY, 98, 4);
	}

	/**
	 * Draws one HUD element chosen by value. 1 to 4 are corner hint icons. 5 is the alarm or the
	 * time of day, 6 the status box, and 16 and 17 the two mood bars. Only 5, 16 and 17 break out
	 * to invalidate their area, and the rest return early.
	 */
	public static void drawCounter(Graphics g, short value) {
		g.setClip(0, 0, 128, 116);
		int dirtyX;
		int dirtyY;
		int dirtyW;
		int dirtyH;
		switch (value) {
		case 1:
			if (Game.showNext) {
				Game.hintIcon.setAnim(1);
				Game.hintIcon.drawFrame(g, 125, 113);
			}
			return;
		case 2:
			if (Game.showBack) {
				Game.hintIcon.setAnim(0);
				Game.hintIcon.drawFrame(g, 1, 113);
			}
			return;
		case 3:
			if (Game.showCancel && (!Game.agendaFlag || !Game.agendaOpen)) {
				Game.hintIcon.setAnim(2);
				Game.hintIcon.drawFrame(g, 1, 113);
			}
			return;
		case 4:
			Game.hintIcon.setAnim(3);
			Game.hintIcon.drawFrame(g, 125, 113);
			return;
		case 5: {
			byte[] text = Game.clockText(0, 0);
			int time = Game.alarmTime();
			// Between 1 and 539 the same text is made again, so both branches give the same width.
			if (time > 0 && time < 540) {
				text = Game.clockText(0, 0);
			}
			int textW = Game.textWidth(text);
			int fontH = Game.fontHeight();
			int w = textW + 4 + 3 + 3;
			int h = fontH + 4 + 5 + 5;
			// Alarm countdown with clock icon
			if (time > 0 && Game.showClock || Game.clockForced && Game.showClock) {
				Game.arrowIcon.setAnim(4);
				int boxW = w + (Game.arrowIcon.getBounds()[2] + 2);
				Game.drawBox(g, 1, 1, boxW, h);
				Game.arrowIcon.drawFrame(g, 6 + Game.arrowIcon.getBounds()[2] / 2 + 1, 1 + h / 2 + 1);
				Game.drawText(g, Game.formatTime(time), 8 + Game.arrowIcon.getBounds()[2], 8, 20);
				dirtyX = 1;
				dirtyY = 1;
				dirtyW = boxW + 1;
				dirtyH = h + 1;
				break;
			}
			// Time of day
			if (time == 0 && Game.showClock || Game.clockForced && Game.showClock) {
				int hour = Game.timeOfDay / 60;
				byte[] clock = Game.timeText(0, hour, Game.timeOfDay - hour * 60);
				int boxW = Game.textWidth(Game.clockText(0, 0)) + 10 + 4 + 3 + 3;
				int boxH = fontH + 4 + 5 + 5;
				Game.drawBox(g, 1, 1, boxW, boxH);
				Game.drawText(g, clock, 6, 8, 20);
				dirtyX = 1;
				dirtyY = 1;
				dirtyW = boxW + 1;
				dirtyH = boxH + 1;
				break;
			}
			return;
		}
		case 6: {
			int percent = 0;
			int boxH = Game.lineHeight + 4 + 5 + 5;
			if (Game.statusSlot >= 0 && Game.showStatus || Game.playerStatus && Game.showStatus) {
				Actor actor = Game.playerStatus ? Game.player : Game.showTarget ? Game.actorAt(Game.statusSlot) : null;
				int contentW;
				if (!Game.showTarget && !Game.playerStatus) {
					contentW = Game.textWidthOf(Game.statusText);
				} else {
					percent = Game.percentOf(actor.stats);
					if (Game.playerStatus) {
						percent = 50;
					}
					Game.faceIcons.setAnim(actor.layer);
					contentW = !Game.showMood && !Game.playerStatus
							? Game.faceIcons.getBounds()[2] + Game.textWidthOf(actor.getName()) + 3
							: Game.faceIcons.getBounds()[2] + Game.textWidthOf(actor.getName()) + 4
									+ Game.textWidth(Game.percentText(percent));
				}
				int textW = contentW;
				int boxW = contentW + 4 + 3 + 3;
				Game.hudWidth = Math.max(Game.hudWidth, 1 + boxW);
				Game.hudHeight = Math.max(Game.hudHeight, 1 + boxH);
				// The box grows in while it opens
				if (!Game.playerStatus) {
					// statusScale is a percent, so the box grows from nothing to full size while
					// it opens. The name and mood are drawn only at 100.
					boxW = boxW * Game.statusScale / 100;
					boxH = boxH * Game.statusScale / 100;
				}
				Game.drawBox(g, 126 - boxW, 1, boxW, boxH - 1);
				if (Game.showTarget && Game.statusScale == 100 || Game.playerStatus) {
					short[] face = Game.faceIcons.getBounds();
					Game.faceIcons.drawFrame(g, 132 + face[2] / 2 - boxW, 1 + boxH / 2);
					Game.drawTextAt(g, Game.nameText(actor.getName()), 134 - boxW + face[2], 8);
					if (Game.showMood || Game.playerStatus) {
						Game.drawTextAt(g, Game.percentText(percent),
								135 - boxW + Game.textWidthOf(actor.getName()) + face[2], 8);
					}
				}
				if (!Game.showTarget && Game.statusScale == 100 && !Game.playerStatus && Game.statusText >= 0) {
					Game.drawString(g, Game.statusText, 121 - textW, 8, 0);
				}
			}
			Game.drawCounterDone((short) 6);
			return;
		}
		case 16:
		case 17: {
			int di = value - 16;
			if (Game.singleBar) {
				di = 0;
			}
			if (di < Game.barCount && Game.showBars || Game.singleBar && Game.showBars) {
				int span = 116 - (107 - (Game.barCount - 1) * 9);
				int tw = Game.textWidth(Game.toText("000"));
				if (!Game.barVisible[di] && !Game.singleBar) {
					return;
				}
				// barSlide is a percent: at 100 the bars are in place, and less pushes them down
				// toward the screen bottom.
				int offset = span * (100 - Game.barSlide) / 100;
				int shift = 0;
				if (Game.barVisible[1]) {
					shift = 1 - di;
				}
				int by = offset + 1 + 106 - shift * 9;
				if (Game.singleBar) {
					by = 106;
				}
				if (by < 116) {
					g.setColor(Game.menuColors[7 + 3 * di]);
					g.fillRect(22, by + 1, 64, 6);
					g.setColor(Game.menuColors[9 + 3 * di]);
					g.drawRect(21, by, 65, 7);
					int level = Game.barLevel(di);
					g.setColor(Game.menuColors[8 + 3 * di]);
					// The bar is 65 px at level 100, so level 50 fills 31 px.
					g.fillRect(22, by + 1, level * 65 / 100 - 1, 6);
					g.setColor(Game.menuColors[16 + 2 * di]);
					g.fillRect(22, by + 5, level * 65 / 100 - 1, 2);
					g.setColor(Game.menuColors[17 + 2 * di]);
					g.fillRect(21 + level * 65 / 100, by + 1, 1, 6);
					g.setColor(Game.menuColors[8 + 3 * di]);
					g.fillRect(88, by, tw, 8);
					g.setColor(Game.menuColors[7 + 3 * di]);
					g.fillRect(24, by + 2, level * 65 / 100 - 3, 1);
					int fontH = Game.fontHeight();
					int levelW = Game.textWidth(Game.toText(String.valueOf(level)));
					Game.drawNumber(g, level, 88 + tw / 2 - levelW / 2, by + 3 - fontH / 2 - 2);
				}
				dirtyX = 21;
				dirtyY = offset;
				dirtyW = 66 + tw + 1;
				dirtyH = 116 - offset;
				break;
			}
			return;
		}
		default:
			return;
		}
		// Reached only by the cases that break, which set all four dirty values first.
		Game.invalidate(dirtyX, dirtyY, dirtyW, dirtyH);
	}

	/**
	 * aimMode 0 and 1 never use the power colour. Mode 2 uses it for type 0, and other modes fall
	 * through with type 2 also counting. Type 2 draws a horizontal power bar and type 0 a
	 * quarter-circle needle gauge.
	 */
	public static void drawAim(Graphics g, byte type, int strength) {
		int aimColor1 = 16777215;
		int aimColor2 = 43520;
		boolean special = false;
		boolean usePower;
		// The default case comes before case 2 and falls into it, so special stays false in mode
		// 2.
		switch (Game.aimMode) {
		case 0:
		case 1:
			usePower = false;
			break;
		default:
			special = type == 2;
		case 2:
			usePower = special || type == 0;
			break;
		}
		if (usePower) {
			aimColor2 = 65306;
		}
		if (type == 2) {
			// Horizontal power gauge
			int y = 116 - Game.fontHeight() - 1 - 2 - 7 + 1;
			g.setColor(21777);
			g.setClip(69, y, 33, 8);
			g.fillRect(69, y, 32, 7);
			g.setColor(aimColor1);
			g.drawRect(69, y, 31, 6);
			g.setColor(aimColor2);
			g.fillRect(71, y + 2, strength * 28 / 100, 3);
			Game.drawString(g, 127, 85, 116 - Game.fontHeight() - 1 - 2, 17);
			return;
		}
		if (type == 0) {
			// Quarter-circle gauge with a needle between 45 and 135 degrees
			int r = 15000 / Game.cos(45);
			int radius = Math.max(r * 2 - 3, 27);
			int width = radius;
			int centerX = 64;
			int centerY = 116 - Game.fontHeight() - 1 - 2;
			if (usePower) {
				centerX -= 21;
			}
			int left = centerX - width / 2;
			int top = centerY - radius / 2;
			Game.drawString(g, 126, centerX, 116 - Game.fontHeight() - 1 - 2, 17);
			g.setClip(0, 0, 128, 116);
			g.setColor(21777);
			g.fillArc(left, top, width, radius, 45, 90);
			g.setColor(aimColor1);
			g.drawArc(left, top, width, radius, 45, 90);
			int length = (2 + width * 2) / 3;
			// The needle runs from 45 degrees at strength 0 to 135 at 100, so 50 gives 90.
			int angle = 45 + strength * 90 / 100;
			int x2 = centerX + Game.cos(angle) * length / 1000;
			int y2 = centerY - Game.sin(angle) * length / 1000;
			g.setColor(aimColor2);
			g.drawLine(centerX, centerY, x2, y2);
			if (angle <= 90) {
				g.drawLine(centerX - 1, centerY, x2 - 1, y2);
			} else {
				g.drawLine(centerX + 1, centerY, x2 + 1, y2);
			}
			int rightX = centerX + Game.cos(45) * length / 1000;
			int rightY = centerY - Game.sin(45) * length / 1000;
			int leftX = centerX + Game.cos(135) * length / 1000;
			int leftY = centerY - Game.sin(135) * length / 1000;
			g.setColor(aimColor1);
			g.drawLine(centerX, centerY, rightX, rightY);
			g.drawLine(centerX + 2, centerY - 1, rightX + 1, rightY);
			g.drawLine(centerX, centerY, leftX, leftY);
			g.drawLine(centerX - 1, centerY, leftX - 1, leftY);
			g.setColor(aimColor2);
			g.drawLine(centerX, centerY, x2, y2);
			g.setColor(aimColor1);
			g.fillRect(centerX - 1, centerY - 1, 3, 2);
		}
	}

	/**
	 * -127 finds the largest bar distance from its goal, as a percent of the bar's range. At zero
	 * it stops the bar animation, repaints the bars and moves the camera. -126 resets the bar
	 * delay, and -125 restarts the status box animation.
	 */
	public static void onEvent(byte type) {
		switch (type) {
		case -127: {
			Game.maxPercent = 0;
			for (int i = 0; i < Game.barTotal; i++) {
				if (Game.barVisible[i]) {
					int[] instance = Game.bars[i];
					int low = instance[1];
					int high = instance[2];
					int goal = instance[3];
					int current = instance[0];
					int diff = current - goal;
					// The range is kept at least 1 to avoid dividing by zero. For example, low 0,
					// high 200, current 150 and goal 100 give 25.
					int range = Math.max(1, high - low);
					Game.maxPercent = Math.max(Game.maxPercent, Math.abs(diff) * 100 / range);
				}
			}
			if (Game.maxPercent != 0) {
				return;
			}
			Game.barAnim = -1;
			int oh = 116 - (107 - (Game.barCount - 1) * 9);
			Game.invalidate(21, oh, 66 + Game.textWidth(Game.toText("000")), 116 - oh);
			Game.tick(0L);
			moveCamera();
			return;
		}
		case -126:
			Game.barDelta = 0;
			Game.barDelay = 800;
			return;
		case -125:
			Game.statusScale = 0;
			Game.statusStep = 0;
			break;
		default:
			break;
		}
	}

	public static void drawPick(Graphics g) {
		if (Game.pickView.isPlaying()) {
			Game.pickView.drawFrame(g, 21 + Game.pickCol * 43,
					4 * Game.fontHeight() / 3 + 19 + Game.pickRow * ((116 - 4 * Game.fontHeight()) / 3));
		}
	}

	/**
	 * Menu input, at most once per 250 ms. Back closes the screen before anything else. The other
	 * keys act by Game.screen: choice 17 to 19 on 16, paging on 18, and character 0 to 8 with page
	 * on 19.
	 */
	public static void checkInput() {
		boolean select = false;
		boolean back = false;
		boolean left = false;
		boolean right = false;
		boolean down = false;
		boolean up = false;
		// Debounce repeated key handling
		if (Game.inputTime - Game.lastInputTime < 250) {
			return;
		}
		for (int i = 0; i < Game.eventCount; i++) {
			switch (Game.eventList[i]) {
			case 5:
				back = true;
				break;
			case 7:
				left = true;
				break;
			case 8:
				up = true;
				break;
			case 9:
				down = true;
				break;
			case 10:
				right = true;
				break;
			case 16:
				select = true;
				break;
			default:
				break;
			}
			// Set on each event, so any event starts the 250 ms debounce again.
			Game.lastInputTime = Game.inputTime;
		}
		if (back) {
			Game.closeScreen();
			return;
		}
		switch (Game.screen) {
		case 16:
			if (left) {
				Game.menuChoice--;
			}
			if (right) {
				Game.menuChoice++;
			}
			// Clamped to 17..19 after moving, so extra presses stop at the ends.
			Game.menuChoice = (byte) Math.max(Game.menuChoice, 17);
			Game.menuChoice = (byte) Math.min(Game.menuChoice, 19);
			if (select) {
				Game.setMenu(Game.menuChoice);
				return;
			}
			break;
		case 17:
			if (right) {
				return;
			}
			break;
		case 18:
			if (left) {
				Game.scrollPage(-1);
			}
			if (right) {
				Game.scrollPage(1);
				return;
			}
			break;
		case 19: {
			int previous = Game.selectedCharacter;
			if (down) {
				Game.selectedCharacter--;
			}
			if (up) {
				Game.selectedCharacter++;
			}
			if (left) {
				Game.selectedPage--;
			}
			if (right) {
				Game.selectedPage++;
			}
			Game.selectedCharacter = Math.min(8, Game.selectedCharacter);
			Game.selectedCharacter = Math.max(0, Game.selectedCharacter);
			// Changing character resets the page.
			if (previous != Game.selectedCharacter) {
				Game.selectedPage = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns a spot 0..7 not used by any entry, with entries storing 2+spot, possibly negative.
	 * wantedSpot (a 2+spot value) is skipped once it has repeated twice. Returns -1 when all are
	 * taken, or the spot of wantedSpot after 7 casts.
	 */
	public static int pickFreeSpot() {
		if (Game.castCount >= 7) {
			return Game.wantedSpot - 2;
		}
		// Starts at a random spot and wraps around, so which spot is chosen varies between calls.
		int index = randomRange(0, 8);
		for (int k = 0; k < 8; k++) {
			boolean isFree = true;
			int spot = Math.abs((index + k) % 8);
			for (int i = 0; i < Game.entryCount; i++) {
				int[] entLocs = Game.entries[i];
				// Entries store 2 + spot with a sign, so the absolute value is compared.
				if (2 + spot == Math.abs(entLocs[0])) {
					isFree = false;
				}
			}
			if ((2 + spot != Game.wantedSpot || Game.repeatCount < 2) && isFree) {
				return spot;
			}
		}
		return -1;
	}

	/**
	 * Builds a new day world and enters phase 6 when loading or 4 otherwise. The order matters:
	 * the board and map must exist before places load, and Game.random must exist before
	 * seedPlaces and anything random later.
	 */
	public static void newGame(boolean load) {
		Game.reset();
		Game.resetKeys();
		Game.beginLayer();
		Game.resetUi();
		Game.progress(1);
		Game.setBudget(3 + Game.day);
		Game.progress(25);
		Game.progress(7);
		Game.setClock(0, 9, 0);
		Game.score = 0;
		Game.initWorld();
		Game.loadBoard();
		Game.setupMap(Game.boardWidth, Game.boardHeight);
		Game.loadPlaces();
		Game.progress(2);
		Game.random = new Random();
		Game.seedPlaces();
		Game.ended = false;
		Game.loadDay(Game.day);
		Game.progress(2);
		Game.currentPlace = -1;
		Game.loadCharacters();
		Game.progress(13);
		Game.loadAgendaData();
		Game.barFlags = 0;
		Game.loadSounds();
		Game.progress(9);
		Game.startControlled = false;
		resetOverlays();
		if (Game.menuIcon == null) {
			Game.menuIcon = createFor(14);
			Game.menuIcon.setAnim(1);
			Game.menuIcon.play();
		}
		Game.conversing = false;
		Game.clockVisible = true;
		Game.mapVisible = true;
		Game.helpVisible = false;
		Game.visitedPlaces = new boolean[8];
		Game.seenTips = new boolean[4];
		selectTarget(null);
		resumeSelected();
		int phase;
		// When loading, setting currentPlace to the saved place and then changing to the entered
		// one runs the full place change.
		if (load) {
			Game.enterPlace(Game.day);
			if (Game.startControlled) {
				Game.player.reloadSprite(1);
			}
			int temp = Game.currentPlace;
			Game.currentPlace = Game.savedPlace;
			Game.changePlace(temp);
			Game.startMusic();
			phase = 6;
		} else {
			Game.startMusic();
			phase = 4;
		}
		Game.phase = phase;
		Game.endDraw();
	}

	/**
	 * Applies a pending scroll and clears it. A move smaller than the view scrolls the buffer, and
	 * a larger one moves the camera and redraws the map. The view rectangle follows the origin. A
	 * full redraw rebuilds the map and restarts its staged drawing.
	 */
	public static void moveCamera() {
		if (Game.scrollX != 0 || Game.scrollY != 0) {
			if (!Game.fullRedraw) {
				// Small moves scroll the buffer, large ones redraw the map
				if (Math.abs(Game.scrollX) < Game.viewWidth && Math.abs(Game.scrollY) < Game.viewHeight) {
					Game.scrollBy(Game.scrollX, Game.scrollY);
				} else {
					Game.cameraX -= Game.scrollX;
					Game.cameraY -= Game.scrollY;
					Game.redrawMap();
				}
				Game.viewLeft = -Game.originX;
				Game.viewTop = -Game.originY;
				Game.viewRight = Game.viewLeft + 128;
				Game.viewBottom = Game.viewTop + 116;
			} else {
				Game.cameraX -= Game.scrollX;
				Game.cameraY -= Game.scrollY;
			}
			Game.scrollX = 0;
			Game.scrollY = 0;
		}
		if (Game.fullRedraw) {
			Game.fullRedraw = false;
			Game.rebuildMap();
			Game.redrawStage = 0;
		}
	}

	/**
	 * Returns a value in min..max-1 and needs max > min. For example, (0, 5) gives 0 to 4, because
	 * nextInt % 5 is in -4..4 and abs removes the sign.
	 */
	public static int randomRange(int min, int max) {
		return min + Math.abs(Game.random.nextInt() % (max - min));
	}

	/**
	 * Gives each idle, uncontrolled character a goal. One away from home heads for a door,
	 * preferring the door to home. One at home but absent arrives if fewer than 2 are present. One
	 * present takes a weighted routine entry and falls back to earlier entries when that one
	 * cannot be used.
	 */
	public static void assignGoals() {
		Actor bestActor = null;
		for (int i = 0; i < 8; i++) {
			Actor actor = Game.characters[i];
			if (actor.controlled || actor.isBusy()) {
				continue;
			}
			byte home = Game.ownerOf(actor.layer);
			// home comes from Game.ownerOf for the character's layer.
			if (home != Game.currentPlace && actor.team == Game.currentPlace) {
				// Away from home: head for the door leading home, else the first door
				int[] result = Game.findActors(2);
				if (result != null) {
					int j = 0;
					for (; j < result.length; j++) {
						bestActor = Game.actorAt(result[j]);
						if (home == bestActor.duration) {
							// Setting j to the length ends the loop, but j++ then makes it length
							// + 1. So j equals the length only when no door matched, and then the
							// first door is used.
							j = result.length;
						}
					}
					// With no match the loop leaves bestActor as the last door, so it is replaced
					// with the first.
					if (j == result.length) {
						bestActor = Game.actorAt(result[0]);
					}
					actor.setTarget(bestActor);
				}
			} else if (home == Game.currentPlace && actor.team != Game.currentPlace) {
				int present = 0;
				for (int j = 0; j < 8; j++) {
					if (Game.characters[j].team == Game.currentPlace) {
						present++;
					}
				}
				if (present < 2) {
					actor.arriveAt(false, -2);
				}
			} else if (actor.team == Game.currentPlace) {
				// Pick a routine entry by weighted roll, falling back to earlier entries
				int r = Game.random.nextInt() % 100;
				// Gives 0..99, since % keeps the sign of nextInt.
				if (r < 0) {
					r = -r;
				}
				int j = 0;
				int t = -1;
				while (t == -1) {
					// routines[2 * layer] holds rising thresholds. The first one at or above r
					// picks the entry, and routines[2 * layer + 1] holds the matching ids.
					if (Game.routines[2 * actor.layer][j] >= r) {
						t = j;
						continue;
					}
					j++;
				}
				boolean set = false;
				while (!set) {
					short id = Game.routines[2 * actor.layer + 1][t];
					if (id == -42) {
						// nextInt % 3 is in -2..2, so the wait is 5 to 9 seconds.
						int delay = Game.random.nextInt() % 3 + 7;
						actor.waitFor(delay * 1000);
						set = true;
					} else if (id == -41) {
						set = true;
					} else if (id == -40) {
						while (!set) {
							// Negative rolls are set to 0 rather than flipped, so row and column 0
							// come up more often. It keeps trying until a walkable tile is found.
							int worldX = Game.random.nextInt() % Game.mapWidth;
							int worldY = Game.random.nextInt() % Game.mapHeight;
							if (worldX < 0) {
								worldX = 0;
							}
							if (worldY < 0) {
								worldY = 0;
							}
							if (isWalkable(worldX, worldY)) {
								try {
									actor.walkTo(worldX, worldY);
								} catch (Exception e1) {
								}
								set = true;
							}
						}
					} else {
						int[] result2 = Game.findByKind(id);
						if (result2 != null && result2.length != 0) {
							bestActor = Game.actorAt(result2[0]);
							try {
								actor.setTarget(bestActor);
							} catch (Exception e1) {
							}
							set = true;
						}
					}
					// An id with no match moves to the previous entry. Past entry 0 the character
					// just waits.
					if (!set && --t < 0) {
						int delay = Game.random.nextInt() % 3 + 7;
						actor.waitFor(delay * 1000);
						set = true;
					}
				}
			}
		}
	}

	/**
	 * Picks a mini-game spawn point. After more than 5 tries the arc is reset and the mini-game is
	 * left. A roll of 0..11 walks the (first, size) ranges per column, and the hit gives x = 12 +
	 * (4 - column) * 25 and y = 55 + (3 - s) * 11.
	 */
	public static boolean pickSpawn() {
		Game.spawnTries++;
		if (Game.spawnTries > 5) {
			Game.arcStart = -1;
			Game.arcTop = -1;
			Game.leaveMiniGame();
			return false;
		}
		// Adding 12 to a negative remainder keeps the roll at 0..11.
		int r = Game.random.nextInt() % 12;
		if (r < 0) {
			r += 12;
		}
		// Walk the (first, size) ranges until the roll falls inside one
		int rest = r;
		int column = 0;
		int s = -1;
		while (s < 0) {
			int first = Game.spawnRanges[column][0];
			int size = Game.spawnRanges[column][1];
			if (rest < size) {
				s = first + rest;
				continue;
			}
			rest -= size;
			column++;
		}
		// For example, ranges (0, 3) then (1, 4) with r 5: 5 is past 3, so rest 2 in column 1, s =
		// 3, and the point is (87, 55).
		Game.spawnX = 12 + (4 - column) * 25;
		Game.spawnY = 55 + (3 - s) * 11;
		return true;
	}

	/**
	 * Returns the first empty cell, 0 to 8, starting from a random cell and wrapping, or -1 when
	 * all nine are taken. A cell p is read as cells[p % 3][p / 3].
	 */
	public static int pickCell() {
		int r = Math.abs(Game.random.nextInt() % 9);
		for (int q = 0; q < 9; q++) {
			int p = (r + q) % 9;
			int x = p / 3;
			int y = p % 3;
			int v = Game.cells[y][x];
			if (v == 0) {
				return p;
			}
		}
		return -1;
	}

}
