/*
 * Exercises Actor as a sprite view: made, played, drawn, advanced by time and recycled, after
 * which the next createFor of that kind returns the same object. Views with equal palettes share
 * one image slot; its count in Game.imgRefs falls to zero only when all are recycled, and then the
 * slot's image and palette are cleared. The last test checks which part groups a view shows as
 * equipment changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprite data, views, palette slots and transforms. */
public class SpriteTest {

	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	@Test
	public void aViewIsMadePlayedDrawnAndRecycled() {
		Graphics g = Image.createImage(128, 116).getGraphics();
		Actor view = Actor.createFor(8);
		view.play();
		view.drawFrame(g, 64, 60);
		byte[][] frames = Game.spriteFrames[8][0];
		assertTrue(view.getBounds()[2] > 0);
		// The first frame's time is byte frames[2][0], unsigned, times 10: a byte of 12 gives 120
		// ms; exactly that much does not advance, one more ms moves to frame 1.
		int time = (frames[2][0] & 255) * 10;
		assertTrue(!view.advanceAnim(time) && view.advanceAnim(1));
		assertEquals(1, view.frameIndex);
		view.recycle();
		assertSame(view, Actor.createFor(8));
		view.recycle();
	}

	@Test
	public void viewsWithOnePaletteShareASlotUntilBothAreRecycled() {
		short[] green = { 0xC33, 0x0A0 };
		Actor a = Actor.createActor(0, new byte[] { 1 }, green);
		Actor b = Actor.createActor(0, new byte[] { 1 }, new short[] { 0xC33, 0x0A0 });
		Actor c = Actor.createActor(0, new byte[] { 1 }, new short[] { 0xC33, 0x00A });
		// Equal colours share a slot counted twice; a different second colour gets its own slot,
		// while image 0 stays shared.
		assertEquals(a.imageSlot, b.imageSlot);
		assertTrue(a.imageSlot > 0 && c.imageSlot > 0 && c.imageSlot != a.imageSlot);
		assertEquals(2, Game.imgRefs[0][a.imageSlot]);
		assertSame(a.images[2], b.images[2]);
		assertSame(a.images[0], c.images[0]);
		int[] pixel = new int[1];
		a.images[2].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Each 4-bit channel of 0x0A0 is doubled, giving 0x00AA00.
		assertEquals(0x00AA00, pixel[0] & 0xFFFFFF);
		int slot = a.imageSlot;
		a.recycle();
		assertEquals(1, Game.imgRefs[0][slot]);
		b.recycle();
		c.recycle();
		assertEquals(0, Game.imgRefs[0][slot]);
		assertNull(Game.actorImages[0][slot]);
		assertNull(Game.slotPalettes[0][slot]);
	}

	@Test
	public void partsShowOnlyTheirEquippedGroups() {
		Actor person = Actor.createActor(0, new byte[] { 1 }, null);
		// Without equipment the parts are 0, 1, 3 and 4; equipping 1 and 2 adds group 2, and
		// clearing the equipment drops group 4.
		assertArrayEquals(new byte[] { 0, 1, 3, 4 }, person.parts);
		person.setEquipped(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, person.parts);
		person.setEquipped(null);
		assertArrayEquals(new byte[] { 0, 1, 3 }, person.parts);
		person.recycle();
		Actor bubble = Actor.createFor(17);
		assertArrayEquals(new byte[] { 0 }, bubble.parts);
		bubble.addEquipped(2);
		// Adding the same group twice lists it once.
		bubble.addEquipped(2);
		assertArrayEquals(new byte[] { 0, 2 }, bubble.parts);
		bubble.recycle();
	}
}
