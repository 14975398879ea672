/*
 * Checks AnimationApplet's parameter parsing, link picking and sprite layout on a panel that is
 * never started or shown. The panel helper gives a bare coowild a PageHost stub, so PageHost's
 * default bg1, object and tips parameters lie beneath the given ones, then calls readParameters.
 * Tests then set fields by hand or seed random to reach each case deterministically.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.Test;

/** The parameter and layout rules the jobs rest on, through a panel that readParameters has set up. */
public class AppletRulesTest {

	static AnimationApplet panel(String... params) throws Exception {
		coowild applet = new coowild();
		applet.setStub(new PageHost(params));
		AnimationApplet panel = new AnimationApplet(applet);
		// The applet's getParameter delegates to its stub, the PageHost.
		panel.readParameters(applet);
		return panel;
	}

	@Test
	public void numberedParametersStopAtFirstGap() throws Exception {
		AnimationApplet panel = panel("cw_link1", "u1|a", "cw_link2", "u2|b", "cw_link4", "u4|d");
		// cw_link3 is missing, so cw_link4 is never read. The values found are joined with ^#^.
		assertEquals("u1|a^#^u2|b", panel.getNumberedParameter("cw_link", ""));
		// Without cw_sound1 the default comes back unchanged.
		assertEquals("none", panel.getNumberedParameter("cw_sound", "none"));
	}

	@Test
	public void integersAreTrimmedOrDefault() throws Exception {
		AnimationApplet panel = panel("cw_bgPeriod", " 7 ", "cw_tipsPeriod", "seven");
		assertEquals(7, panel.bgPeriod);
		// " 7 " parses after trimming, while "seven" falls back to the default 25.
		assertEquals(25, panel.tipsPeriod);
	}

	@Test
	public void coloursWithOrWithoutHash() throws Exception {
		AnimationApplet panel = panel("a", "#FF8000", "b", "00ff00", "c", "#12");
		assertEquals(new Color(255, 128, 0), panel.getColorParameter("a", Color.black));
		assertEquals(Color.green, panel.getColorParameter("b", Color.black));
		// "#12" is too short to be a colour, so the default comes back.
		assertEquals(Color.black, panel.getColorParameter("c", Color.black));
	}

	@Test
	public void reflectSizeAndSpeedClamps() throws Exception {
		AnimationApplet zero = panel("cw_reflectSize", "0", "cw_objSpeed", "0");
		// 0 is raised to 30 and 2.
		assertEquals(30, zero.reflectSize);
		assertEquals(2, zero.objSpeed);
		AnimationApplet high = panel("cw_reflectSize", "101", "cw_objSpeed", "11");
		// 101 and 11 are lowered to 70 and 7.
		assertEquals(70, high.reflectSize);
		assertEquals(7, high.objSpeed);
	}

	@Test
	public void linksFromSlotTwoStopAtOneWithoutText() throws Exception {
		AnimationApplet panel = panel("cw_link1", " http://a.invalid/ | Text A ", "cw_link2", "http://b.invalid/",
			"cw_link3", "http://c.invalid/|C");
		// Links fill slots from 2 on. cw_link2 has no text, so only one link loads, giving 2 + 1 =
		// 3. Both fields of cw_link1 are trimmed.
		assertEquals(3, panel.linkCount);
		assertEquals("http://a.invalid/", panel.links[2].url);
		assertEquals("Text A", panel.links[2].text);
	}

	@Test
	public void backgroundWithoutTwoFieldsStopsLoading() throws Exception {
		AnimationApplet panel = panel("cw_bg1", "x|a.png", "cw_bg2", "b.png", "cw_bg3", "5|c.png");
		// The non-numeric shift "x" becomes -1.
		assertEquals(-1, panel.getBackground(0).shift);
		assertEquals("a.png", panel.getBackground(0).path);
		try {
			// "b.png" has a single field, so loading stops after the first background and index 1
			// is out of range.
			panel.getBackground(1);
			throw new AssertionError("a second background was loaded");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void pickLinkHandsOutUnusedLinksFirst() throws Exception {
		AnimationApplet panel = panel("cw_link1", "u1|a", "cw_link2", "u2|b", "cw_link3", "u3|c");
		// Its first floats stay below 0.99, so pickLink takes no reserved slot.
		panel.random = new Random(1);
		// With no link in use yet, the first slot, 2, comes back.
		assertEquals(2, panel.pickLink());
		panel.linkUsers[2] = 1;
		// Slot 2 now has a user, so the unused slot 3 is picked.
		assertEquals(3, panel.pickLink());
		panel.linkUsers[3] = 2;
		panel.linkUsers[4] = 1;
		// Slot 3 has two users and loses to slots 2 and 4, which have one each. With this seed the
		// pick is 2.
		assertEquals(2, panel.pickLink());
	}

	@Test
	public void layoutPlacesOnlyFinishedSprites() throws Exception {
		AnimationApplet panel = panel();
		panel.frameWidths[0] = 75;
		panel.frameHeights[0] = 65;
		panel.objectCount = 4;
		panel.objects = new SpeechSprite[4];
		for (int i = 0; i < 4; i++)
			panel.objects[i] = new SpeechSprite(panel, 0, i, -100, 50, 75, 65, 4);
		panel.objects[1].finished = true;
		panel.objects[3].finished = true;
		panel.effectMode = panel.effectSpread;
		panel.objectsPerRound = 2;
		panel.pendingObjects = 1;
		// One pending sprite is short of the two a round needs, so nothing is placed.
		panel.layoutObjects(true);
		assertEquals(-100, panel.objects[1].x);
		panel.pendingObjects = 2;
		panel.layoutObjects(true);
		// With two pending, both finished sprites are placed and the pending count drops back to
		// 0. Sprite 3 goes above sprite 1.
		assertEquals(0, panel.pendingObjects);
		assertEquals(0, panel.objects[1].x);
		assertTrue(panel.objects[3].x != -100 && panel.objects[3].y < panel.objects[1].y);
		// The unfinished sprites 0 and 2 keep their positions.
		assertEquals(-100, panel.objects[0].x);
		assertEquals(-100, panel.objects[2].x);
		assertEquals(50, panel.objects[2].y);
	}

	@Test
	public void negativeCountGivesRandomCountUpToIt() throws Exception {
		AnimationApplet panel = panel("cw_numObj", "-3");
		panel.frameWidths[0] = 75;
		panel.frameHeights[0] = 65;
		// initObjects builds from objectCount, so the parsed option is copied into it.
		panel.objectCount = panel.numObjOption;
		panel.initObjects();
		// A cw_numObj of -3 gives a random count from 1 to 3.
		assertTrue(panel.objects.length >= 1 && panel.objects.length <= 3);
	}

	@Test
	public void spritesTakeOtherLinksEveryLinkPeriod() throws Exception {
		for (String show : new String[] { "1", "0" }) {
			AnimationApplet panel = panel("cw_link1", "u1|a", "cw_linkPeriod", "5", "cw_showLinkAsSwitch", show);
			panel.random = new Random(1);
			// Fills object 0's four frames with blank 75x65 images for drawFrame.
			for (int i = 0; i < 4; i++)
				panel.frameImages[0][i] = new BufferedImage(75, 65, BufferedImage.TYPE_INT_RGB);
			SpeechSprite sprite = new SpeechSprite(panel, 0, 0, 0, 50, 75, 65, 0);
			Graphics g = new BufferedImage(630, 420, BufferedImage.TYPE_INT_RGB).getGraphics();
			// The period runs out on the last of these draws, which picks a link with a new period.
			for (int i = sprite.delay; i >= 0; i--)
				sprite.drawFrame(g);
			// The new link period is at least cw_linkPeriod's 5.
			assertTrue(sprite.delay >= 5);
			// The only link, in slot 2, now has exactly one user.
			assertEquals(1, panel.linkUsers[sprite.selectedIndex]);
			// A bubble is timed only when cw_showLinkAsSwitch is 1.
			assertEquals(show.equals("1"), sprite.bubbleTime > 0);
		}
	}
}
