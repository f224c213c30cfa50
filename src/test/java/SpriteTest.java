import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/** Part B: sprite data, views, palette slots and transforms. */
public class SpriteTest {

	@Before
	public void setUp() {
		Device.start();
	}

	@Test
	public void everyTypeIsMadePlayedDrawnAndRecycled() {
		Graphics g = Image.createImage(128, 116).getGraphics();
		for (int type = 0; type < 31; type++) {
			Actor view = Actor.createFor(type);
			for (int set = 0; set < Game.spriteFrames[type].length; set++) {
				view.setAnim(set);
				view.play();
				view.drawFrame(g, 64, 60);
				byte[][] frames = Game.spriteFrames[type][set];
				assertTrue(view.getBounds()[2] > 0);
				int time = (frames[2][0] & 255) * 10;
				assertTrue(!view.advanceAnim(time) && view.advanceAnim(1));
				assertEquals(1 % (frames.length - 2), view.frameIndex);
				view.drawFrame(g, 64, 60);
			}
			view.recycle();
			assertSame(view, Actor.createFor(type));
			view.recycle();
		}
	}

	@Test
	public void viewsWithOnePaletteShareASlotUntilBothAreRecycled() {
		short[] green = { 0xC33, 0x0A0 };
		Actor a = Actor.createActor(0, new byte[] { 1 }, green);
		Actor b = Actor.createActor(0, new byte[] { 1 }, new short[] { 0xC33, 0x0A0 });
		Actor c = Actor.createActor(0, new byte[] { 1 }, new short[] { 0xC33, 0x00A });
		assertEquals(a.imageSlot, b.imageSlot);
		assertTrue(a.imageSlot > 0 && c.imageSlot > 0 && c.imageSlot != a.imageSlot);
		assertEquals(2, Game.imgRefs[0][a.imageSlot]);
		assertSame(a.images[2], b.images[2]);
		assertSame(a.images[0], c.images[0]);
		int[] pixel = new int[1];
		a.images[2].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x00AA00, pixel[0] & 0xFFFFFF);
		int slot = a.imageSlot;
		a.recycle();
		assertEquals(1, Game.imgRefs[0][slot]);
		b.recycle();
		c.recycle();
		assertEquals(0, Game.imgRefs[0][slot]);
		assertNull(Game.actorImages[0][slot]);
		assertNull(Game.imgBounds[0][slot]);
	}

	@Test
	public void transformCodesGiveSpriteTransforms() {
		int[] expected = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
				Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };
		for (int code = 0; code < 8; code++) {
			assertEquals(expected[code], Game.decodeWidth(code));
		}
		Actor arrow = Actor.createFor(2);
		arrow.setAnim(2);
		assertEquals(Sprite.TRANS_ROT90, Game.imageInfo[2][1][0]);
		arrow.recycle();
	}

	@Test
	public void partsShowOnlyTheirEquippedGroups() {
		Actor person = Actor.createActor(0, new byte[] { 1 }, null);
		assertArrayEquals(new byte[] { 0, 1, 3, 4 }, person.parts);
		person.setEquipped(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, person.parts);
		person.setEquipped(null);
		assertArrayEquals(new byte[] { 0, 1, 3 }, person.parts);
		person.recycle();
		Actor bubble = Actor.createFor(17);
		assertArrayEquals(new byte[] { 0 }, bubble.parts);
		bubble.addEquipped(2);
		bubble.addEquipped(2);
		assertArrayEquals(new byte[] { 0, 2 }, bubble.parts);
		bubble.recycle();
	}
}
