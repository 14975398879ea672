import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/**
 * The tests' page host: gives the applet its parameters, a document base of plain-colour PNGs,
 * records showDocument and counts play() of its audio clips, and lays the applet out in a page.
 */
class PageHost implements AppletStub, AppletContext {
	final Map<String, String> params = new HashMap<>();
	final List<String> shown = new ArrayList<>();
	final List<URL> clips = new ArrayList<>();
	/**
	 * Volatile because the animation thread counts plays while the test thread polls them in
	 * await.
	 */
	volatile int plays;
	final URL base;
	Frame page;
	coowild applet;

	/** Writes bg1.png (blue over red), bg2.png (green), f1..f4.png (orange, 75x65) and tips.png (white). */
	PageHost(String... keyValues) throws Exception {
		File dir = Files.createTempDirectory("page").toFile();
		// deleteOnExit deletes in the reverse order of registration, so the files written
		// afterwards go first and leave the directory empty.
		dir.deleteOnExit();
		png(new File(dir, "bg1.png"), 630, 294, Color.blue, Color.red);
		png(new File(dir, "bg2.png"), 630, 294, Color.green, Color.green);
		for (int i = 1; i <= 4; i++)
			png(new File(dir, "f" + i + ".png"), 75, 65, Color.orange, Color.orange);
		png(new File(dir, "tips.png"), 200, 100, Color.white, Color.white);
		base = dir.toURI().toURL();
		// Defaults go in first so that the test's pairs can override them, or remove them with
		// null.
		put("cw_bg1", "0|bg1.png", "cw_object1", "f1.png|f2.png|f3.png|f4.png", "cw_tips", "tips.png");
		put(keyValues);
	}

	static void png(File file, int w, int h, Color top, Color bottom) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(top);
		g.fillRect(0, 0, w, h / 2);
		g.setColor(bottom);
		// The bottom part takes the odd row: at h 65 the top gets 32 rows and the bottom 33.
		g.fillRect(0, h / 2, w, h - h / 2);
		ImageIO.write(img, "png", file);
		file.deleteOnExit();
	}

	/** Sets parameters from name, value pairs; a null value removes the parameter. */
	PageHost put(String... keyValues) {
		// Expects pairs; an odd count throws ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < keyValues.length; i += 2)
			if (keyValues[i + 1] == null)
				params.remove(keyValues[i]);
			else
				params.put(keyValues[i], keyValues[i + 1]);
		return this;
	}

	/** As a page does: the applet in a frame, init, the page's layout (400x300), then start. */
	coowild start() {
		applet = new coowild();
		applet.setStub(this);
		page = new Frame("page");
		page.setLayout(null);
		page.add(applet);
		// init runs before the applet has bounds, and start runs after the page is shown.
		applet.init();
		page.setBounds(700, 500, 420, 320);
		applet.setBounds(10, 10, 400, 300);
		page.setVisible(true);
		applet.start();
		return applet;
	}

	/**
	 * Ends the animation thread and disposes the frames. The thread is interrupted, so that its own
	 * loop calls stop on itself: stop from another thread can land inside a drawing call and leave
	 * the toolkit's lock held.
	 */
	void close() throws InterruptedException {
		if (applet == null)
			return;
		// Read once, because stop clears panel.thread.
		Thread thread = applet.panel == null ? null : applet.panel.thread;
		// The interrupt is repeated until the thread ends, since one interrupt can arrive while it
		// is not sleeping.
		while (thread != null && thread.isAlive()) {
			thread.interrupt();
			thread.join(100);
		}
		if (applet.frame != null)
			applet.frame.dispose();
		if (applet.window != null)
			applet.window.dispose();
		page.dispose();
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until the current panel's animation thread has built its sprites. */
	AnimationApplet running() throws InterruptedException {
		// objects is set last, once the thread has built the sprites; until then panel may still
		// be null.
		await("the sprites", () -> applet.panel != null && applet.panel.objects != null);
		return applet.panel;
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) {
		clips.add(url);
		return new AudioClip() {
			public void play() { plays++; }
			public void loop() { }
			public void stop() { }
		};
	}

	/**
	 * The toolkit loads the image lazily, on first use.
	 */
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public java.applet.Applet getApplet(String name) { return null; }
	public Enumeration<java.applet.Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * Synchronized so that adds from different threads do not interleave in the list.
	 */
	public synchronized void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
