/*
 * Drives the applet through a PageHost the way a page and its user would, then checks what each
 * job leaves behind: frames, windows and buttons, screen pixels, recorded links and sound plays,
 * and the animation thread's state. Each test's start makes a fresh PageHost and keeps it in host,
 * and the @After method closes that host, ending its animation thread and disposing its frames.
 * Anything the animation thread produces appears only after a while, so such checks go through
 * PageHost.await, which polls every 20 ms for up to 30 seconds. Pixel checks capture the screen
 * with Robot and compare colours loosely through near.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.AWTException;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** One test a job of the applet, driven through the page host as a user would. */
public class AppletJobsTest {
	/**
	 * Only the latest host is closed after a test, so tests that start several hosts close each
	 * earlier one themselves.
	 */
	PageHost host;

	@After
	public void close() throws InterruptedException {
		host.close();
	}

	/**
	 * The given name, value pairs override PageHost's default bg1, object and tips parameters, and
	 * a null value removes one.
	 */
	coowild start(String... params) throws Exception {
		host = new PageHost(params);
		return host.start();
	}

	void press(coowild applet, Button button) {
		// Calls the listener directly on the test thread, with the button as source and its label
		// as command, so a press's effects can be asserted on the very next line.
		applet.listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	static void mouse(AnimationApplet panel, int id, int x, int y) {
		// Dispatches straight to the panel's listeners, with no modifiers and a click count of 1,
		// at panel-relative x, y.
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	/** A sprite whose link is one of the page's, within the panel's left half. */
	static SpeechSprite linkedSprite(AnimationApplet panel) throws InterruptedException {
		SpeechSprite[] found = new SpeechSprite[1];
		// Slots from 2 on hold the page's links, as AppletRulesTest shows, and a width above 10
		// leaves an area to point at. If several sprites qualify, the last one scanned wins. The
		// one-element array carries the result out of the lambda.
		PageHost.await("a sprite with a page link", () -> {
			for (SpeechSprite s : panel.objects)
				if (s.selectedIndex >= 2 && s.x >= 0 && s.x < 300 && s.width > 10)
					found[0] = s;
			return found[0] != null;
		});
		return found[0];
	}

	/** What the screen shows of the panel. */
	static BufferedImage shot(AnimationApplet panel) {
		Point at = panel.getLocationOnScreen();
		try {
			// Captured in screen coordinates, so the panel must be showing and uncovered. Pixel
			// (0, 0) of the image is the panel's top-left corner.
			return new Robot().createScreenCapture(new Rectangle(at.x, at.y, panel.getWidth(), panel.getHeight()));
		} catch (AWTException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean near(int rgb, Color c) {
		Color p = new Color(rgb);
		// Sums the channel differences. For example, (10, 10, 240) against blue gives 10 + 10 + 15
		// = 35, which is near, while orange (255, 200, 0) against red gives 200, which is not.
		return Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 60;
	}

	@Test
	public void popupFrameHasPanelAndExitButton() throws Exception {
		coowild applet = start("cw_popup", "1");
		assertEquals(new Rectangle(0, 0, 630, 430), applet.frame.getBounds());
		assertTrue(applet.frame.isVisible());
		assertEquals(new Rectangle(0, 0, 630, 420), applet.panel.getBounds());
		assertSame(applet.panel, applet.exitButton.getParent());
		assertEquals(new Rectangle(560, 360, 50, 20), applet.exitButton.getBounds());
		assertFalse(applet.openButton.isEnabled());
		// Waits for the sprites, so that Exit acts on a running panel.
		host.running();
		press(applet, applet.exitButton);
		assertFalse(applet.frame.isVisible());
		assertTrue(applet.openButton.isEnabled());
	}

	@Test
	public void exitWithoutPopupHidesFrame() throws Exception {
		coowild applet = start();
		host.running();
		press(applet, applet.exitButton);
		assertFalse(applet.frame.isVisible());
		// Without cw_popup there is no Open button, yet a frame still exists and Exit hides it.
		assertNull(applet.openButton);
	}

	@Test
	public void fullScreenWindowWhenWidthNotPositive() throws Exception {
		// A cw_screenW of 0 sizes a window from the screen. For a 1920x1080 screen the window is
		// 1925x1130, while the panel records 1920x1080.
		coowild applet = start("cw_popup", "1", "cw_screenW", "0");
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertTrue(applet.window.isVisible());
		assertEquals(new Rectangle(0, 0, screen.width + 5, screen.height + 50), applet.window.getBounds());
		assertEquals(screen.width, applet.panel.screenWidth);
		assertEquals(screen.height, applet.panel.screenHeight);
		assertTrue(applet.panel.getWidth() >= screen.width && applet.panel.getHeight() >= screen.height);
		host.running();
		press(applet, applet.exitButton);
		// Here Exit disposes the window, not just hides it.
		assertFalse(applet.window.isDisplayable());
		assertTrue(applet.openButton.isEnabled());
	}

	@Test
	public void openButtonOpensAndExitReenables() throws Exception {
		coowild applet = start("cw_popup", "1", "cw_autoOpen", "0");
		// With cw_autoOpen at 0 no panel exists until Open is pressed.
		assertNull(applet.panel);
		assertSame(applet, applet.openButton.getParent());
		assertTrue(applet.openButton.isEnabled());
		press(applet, applet.openButton);
		assertFalse(applet.openButton.isEnabled());
		assertTrue(applet.frame.isVisible());
		// The thread is taken before Exit, because stopping clears the panel's thread field, as
		// hostCallsAndStopEndTheThread checks.
		Thread thread = host.running().thread;
		press(applet, applet.exitButton);
		assertFalse(applet.frame.isVisible());
		assertTrue(applet.openButton.isEnabled());
		// Exit leaves neither the panel's thread nor its frame behind for the next Open.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertFalse(applet.frame.isDisplayable());
	}

	@Test
	public void inPagePanelFillsApplet() throws Exception {
		coowild applet = start("cw_showExit", "0");
		assertNull(applet.frame);
		assertSame(applet, applet.panel.getParent());
		// PageHost sets the applet to 400x300 only after init, so the panel reaches that size once
		// layout runs.
		PageHost.await("the panel at the applet's size", () -> applet.panel.getBounds().equals(new Rectangle(0, 0, 400, 300)));
	}

	@Test
	public void backgroundsTurnOverReflection() throws Exception {
		// cw_numObj 0 leaves no sprites over the sampled pixels. cw_bgPeriod 1 makes the turn to
		// bg2 come quickly.
		coowild applet = start("cw_popup", "1", "cw_bg2", "0|bg2.png", "cw_randomGg", "0", "cw_bgPeriod", "1",
			"cw_reflectSize", "50", "cw_numObj", "0");
		AnimationApplet panel = host.running();
		// The background takes 210 of the panel's 420 rows, and its reflection fills the rest.
		assertEquals(210, panel.backgroundHeight);
		// bg1 is blue over red: the reflection below it starts red and ends blue.
		PageHost.await("bg1 and its reflection", () -> {
			// Rows 20 and 190 fall in the image's top and bottom halves. Rows 230 and 400 fall in
			// the mirrored part below row 210, where the order is reversed.
			BufferedImage s = shot(panel);
			return near(s.getRGB(300, 20), Color.blue) && near(s.getRGB(300, 190), Color.red)
				&& near(s.getRGB(300, 230), Color.red) && near(s.getRGB(300, 400), Color.blue);
		});
		assertEquals(0, panel.currentIndex);
		PageHost.await("bg2 in turn", () -> panel.currentIndex == 1);
		PageHost.await("bg2 and its reflection", () -> {
			BufferedImage s = shot(panel);
			// bg2 is all green, so both the image and its reflection are green.
			return near(s.getRGB(300, 20), Color.green) && near(s.getRGB(300, 400), Color.green);
		});
	}

	@Test
	public void spritesFly() throws Exception {
		coowild applet = start("cw_popup", "1", "cw_numObj", "4", "cw_objSpeed", "10");
		AnimationApplet panel = host.running();
		assertEquals(4, panel.objects.length);
		// This is f1.png's width.
		assertEquals(75, panel.frameWidths[0]);
		int[] before = new int[4];
		// The first round needs some sprite from index 0 to move. The second needs one from index
		// 1 on, which only happens after the link periods run out.
		for (int first = 0; first < 2; first++) {
			// This page has no links: once the sprites' link periods run out, the sprites after the
			// first fly on as well.
			if (first == 1)
				PageHost.await("the link periods to run out", () -> Arrays.stream(panel.objects).allMatch(s -> s.delay < 0));
			for (int i = 0; i < 4; i++)
				before[i] = panel.objects[i].x;
			// This is an effectively final copy for the lambda.
			int from = first;
			PageHost.await("a sprite from " + from + " on to move", () -> {
				for (int i = from; i < 4; i++)
					if (panel.objects[i].x != before[i])
						return true;
				return false;
			});
		}
	}

	@Test
	public void movingOverSpriteShowsLinkBubble() throws Exception {
		String text = "A bubble text long enough to wrap over more than one line of the bubble";
		// Without a cw_tips image the text is drawn all the same.
		for (String tips : new String[] { "tips.png", null }) {
			// A null cw_tips removes PageHost's default tips.png, which gives the case without an
			// image.
			coowild applet = start("cw_popup", "1", "cw_numObj", "5", "cw_link1", "http://example.invalid/a|" + text,
				"cw_tipsFg", "#FF00FF", "cw_tips", tips);
			AnimationApplet panel = host.running();
			SpeechSprite sprite = linkedSprite(panel);
			assertEquals(text, sprite.getText());
			PageHost.await("the bubble's text in cw_tipsFg", () -> {
				// Moved again on every poll, because the sprite keeps flying away from the
				// pointer.
				mouse(panel, MouseEvent.MOUSE_MOVED, sprite.x + sprite.width / 2, sprite.y + sprite.height / 2);
				BufferedImage s = shot(panel);
				// Scans the whole capture for any pixel of the #FF00FF foreground.
				for (int y = 0; y < s.getHeight(); y++)
					for (int x = 0; x < s.getWidth(); x++)
						if (near(s.getRGB(x, y), Color.magenta))
							return true;
				return false;
			});
			// The long text wraps into a bubble 200 wide and taller than 50.
			assertEquals(200, sprite.bubbleWidth);
			assertTrue(sprite.bubbleHeight > 50);
			// This host is closed here, since @After closes only the last one.
			host.close();
		}
		// A panel 2800 to 3199 wide lays a wrapped bubble out too.
		start("cw_popup", "1", "cw_screenW", "2900", "cw_link1", "http://example.invalid/a|" + text);
		AnimationApplet panel = host.running();
		// Takes the first sprite directly rather than through linkedSprite.
		SpeechSprite sprite = panel.objects[0];
		PageHost.await("the wide panel's bubble", () -> {
			mouse(panel, MouseEvent.MOUSE_MOVED, sprite.x + sprite.width / 2, sprite.y + sprite.height / 2);
			return sprite.bubbleHeight > 50;
		});
		// The animation thread survived laying out the wide bubble.
		assertTrue(panel.thread.isAlive());
	}

	@Test
	public void clickOpensLinkOnceInTenSeconds() throws Exception {
		coowild applet = start("cw_popup", "1", "cw_link1", "http://example.invalid/a|A link", "cw_target", "_top");
		AnimationApplet panel = host.running();
		SpeechSprite sprite = linkedSprite(panel);
		// Clicks 2 pixels inside the sprite's top-left corner.
		mouse(panel, MouseEvent.MOUSE_CLICKED, sprite.x + 2, sprite.y + 2);
		// PageHost records each request as the URL, a space and the target.
		assertEquals(Arrays.asList("http://example.invalid/a _top"), host.shown);
		// An immediate second click on the same sprite records nothing.
		mouse(panel, MouseEvent.MOUSE_CLICKED, sprite.x + 2, sprite.y + 2);
		assertEquals(1, host.shown.size());
	}

	@Test
	public void soundsPlay() throws Exception {
		// Built directly, so the sound URLs can use this host's temporary base before start.
		host = new PageHost("cw_soundPeriod", "1");
		host.put("cw_sound1", host.base + "a.wav", "cw_sound2", host.base + "b.wav");
		host.start();
		// The URLs come back in cw_sound order. The files need not exist, because PageHost's clips
		// only count play calls.
		assertEquals(Arrays.asList(host.base + "a.wav", host.base + "b.wav"), Arrays.asList(host.clips.get(0).toString(), host.clips.get(1).toString()));
		PageHost.await("a sound played", () -> host.plays > 0);
	}

	@Test
	public void keyMoveAndClickClosePopup() throws Exception {
		String[] flags = { "cw_keyExit", "cw_mouseMoveExit", "cw_mouseClickExit" };
		for (String flag : flags) {
			// Each flag is tried alone on its own host.
			coowild applet = start("cw_popup", "1", flag, "1");
			AnimationApplet panel = host.running();
			if (flag.equals("cw_keyExit"))
				panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
			else
				mouse(panel, flag.equals("cw_mouseMoveExit") ? MouseEvent.MOUSE_MOVED : MouseEvent.MOUSE_CLICKED, 5, 5);
			// The flag is the message, so a failure names it. Dispatch runs synchronously, so the
			// popup is already disposed.
			assertFalse(flag, applet.frame.isDisplayable());
			assertTrue(flag, applet.openButton.isEnabled());
			host.close();
		}
	}

	@Test
	public void hostCallsAndStopEndTheThread() throws Exception {
		coowild applet = start();
		assertTrue(applet.getAppletInfo().startsWith("Name: "));
		// There are 13 rows of parameter info, and cw_bg1 comes first.
		assertEquals(13, applet.getParameterInfo().length);
		assertEquals("cw_bg1", applet.getParameterInfo()[0][0]);
		AnimationApplet panel = host.running();
		Thread thread = panel.thread;
		// Stopped while it sleeps between ticks, not inside a drawing call (see PageHost.close).
		PageHost.await("the thread between ticks", () -> thread.getState() == Thread.State.TIMED_WAITING);
		applet.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// Stopping clears the panel's thread field.
		assertNull(panel.thread);
		assertFalse(applet.frame.isDisplayable());
		applet.start();
		// Starting again builds a new panel, and running waits for its sprites.
		assertNotSame(panel, applet.panel);
		assertNotNull(host.running().thread);
	}
}
