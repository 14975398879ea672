/*
 * Animates a panel whose upper part shows a background image and whose lower part shows a
 * mirrored, wave-distorted reflection cycling through twelve prebuilt frames, with FlyObject
 * sprites painted on top. readParameters fills the settings, background list and object image
 * names, and it must run before start2, because run reads frameCounts, bgNames, backgrounds and
 * numObjects. The run thread loads images, sizes the back buffer, shows a first background and
 * then loops every 50 ms. Each pass paints, advances frameIndex and counts down timers that switch
 * backgrounds, play sounds and pick a new flying formation. Mouse and key listeners forward input
 * to the sprites or close the host's windows.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class AdPanel extends Panel implements Runnable {
	final int STATE_ACTIVE = 1;
	final int FRAME_LIMIT = 10;

	int spareCounter;
	final int STYLE_LEFT = 1;
	final int STYLE_RIGHT = 2;
	int unusedCounter;

	Random random = new Random(System.currentTimeMillis());

	coowild host;
	private String label = "";
	private int mode = STATE_ACTIVE;

	int launchedCount;
	/**
	 * Number of sprites launched together as one formation; chooseEffect sets it between 3 and
	 * objectCount.
	 */
	int batchSize = 3;
	/**
	 * Percentage of screen height given to the reflection; run derives bgHeight from it.
	 */
	int reflectSize = 30;
	Thread thread;
	private Graphics panelGraphics;
	private Graphics bufferGraphics;
	private Vector backgrounds = new Vector();

	/**
	 * Per-object-set tables, each set holding up to FRAME_LIMIT image names; run loads only set 0.
	 */
	Image[][] bgImages;
	String[][] bgNames;
	int[] imageWidths;
	int[] imageHeights;
	int[] spareSizes;
	int[] spareOffsets;
	int[] frameCounts;
	int bgLoadIndex;
	/**
	 * 0 lets sprites move on their own; 1 and 2 select the line and chevron formations in
	 * layoutObjects.
	 */
	int effectStyle;
	int flyStylePeriod = 200;
	int flyCountdown = flyStylePeriod;
	private Image backBuffer;
	Graphics backGraphics;
	/**
	 * True while renderTransition rebuilds the frames; paintFrame then shows the frozen
	 * transitionBuffer instead.
	 */
	boolean transitioning = false;
	/**
	 * Thirteen strips wide: slots 0..11 hold the wave frames, slot 12 the undistorted mirrored
	 * source.
	 */
	private Image transitionImage;
	private Image transitionBuffer;
	private int frameIndex;
	private int spareWidth;
	private int spareY;
	private boolean ready = false;
	/**
	 * 1 picks the next background at random; any other value steps through the list in order.
	 */
	private int randomMode = 1;
	private boolean running = true;
	private final int FRAME_COUNT = 12;

	protected int linkPeriod = 300;
	protected int tipsPeriod = 25;
	int hoveringIndex = -1;
	AudioClip[] sounds;
	int soundCount;
	int screenWidth = 630;
	int screenHeight = 420;
	int objSpeed = 4;
	int popupMode;
	int showExit = 1;

	int showOpen = 1;

	float zoom = 1.0F;
	Image tipImage;
	String tipsText;
	Color tipsColor = Color.black;

	int keyExit;
	int mouseClickExit;

	int mouseMoveExit;
	int bgWidth;
	int bgHeight;
	int stripWidth;
	int stripHeight;
	LinkRecord[] links;
	int linkCount;
	int linkHits[];
	int linkOrder[];
	int sNext;
	int bgPeriod = 200;
	int bgCountdown = bgPeriod;
	Image currentBg;

	StartThread switcher;
	Image spareImage;

	Graphics spareGraphics;
	String target = "_blank";
	/**
	 * A negative count means a random count from 1 up to its magnitude, e.g. -5 gives 1..5
	 * sprites.
	 */
	int objectCount = -5;
	int numObjects = -5;
	FlyObject[] objects;

	int currentBgIndex;
	int soundPeriod = 50;
	int soundCountdown = soundPeriod;

	Frame frame;

	/**
	 * Builds the reflection frames for background index. Unless forceNew is set, the current first
	 * frame is first copied into transitionBuffer, so paintFrame has a still image to show while
	 * the frames are rebuilt.
	 */
	public void renderTransition(int index, boolean forceNew) {
		if (!forceNew) {
			Graphics bufferG = transitionBuffer.getGraphics();
			bufferG.drawImage(transitionImage, 0, 5, this);
		}
		transitioning = true;

		Image bgImage = getBackground(index).image;
		// strip = image of size: stripWidth,stripHeight+1
		Image strip = host.createImage(stripWidth, stripHeight + 1);
		Graphics stripGraphics = strip.getGraphics();
		if (getBackground(index).shift == 0) {
			// from: bgImage[0,0,bgWidth,bgHeight] to:
			// strip[0,1,stripWidth,stripHeight]
			stripGraphics.drawImage(bgImage, 0, 1, stripWidth, stripHeight, 0, 0, bgWidth, bgHeight, this);
		} else if (getBackground(index).shift > 0) {
			// The clamp is written back to the entry, so later calls see the clamped value. A
			// positive shift crops that percentage off the top of the background, e.g. 25 on
			// bgHeight 294 starts at source row 73.
			if (getBackground(index).shift > 100) {
				getBackground(index).shift = 100;
			}
			// from: bgImage[0,bgHeight * shift/100,bgWidth,bgHeight] to:
			// strip[0,1,stripWidth,stripHeight]
			stripGraphics.drawImage(bgImage, 0, 1, stripWidth, stripHeight, 0,
				bgHeight * getBackground(index).shift / 100, bgWidth, bgHeight, this);
		} else if (getBackground(index).shift < 0) {
			// A negative shift crops from the bottom instead, e.g. -25 on bgHeight 294 uses source
			// rows 0..221.
			if (getBackground(index).shift < -100) {
				getBackground(index).shift = -100;
			}
			// from: bgImage[0,0,bgWidth,bgHeight+bgHeight * shift/100] to:
			// strip[0,1,stripWidth,stripHeight]
			stripGraphics.drawImage(bgImage, 0, 1, stripWidth, stripHeight, 0, 0, bgWidth,
				bgHeight + bgHeight * getBackground(index).shift / 100, this);
		}
		// mirror the strip vertically to form the reflection
		for (int j = 0; j < stripHeight / 2; ++j) {
			Thread.yield();
			// Swaps rows j and stripHeight-1-j through the scratch row: row j goes to the scratch
			// row, the opposite row moves up to j, then the scratch row moves down, e.g. with
			// stripHeight 146, j=0 swaps rows 0 and 145.
			stripGraphics.copyArea(0, j, stripWidth, 1, 0, stripHeight - j);
			stripGraphics.copyArea(0, stripHeight - 1 - j, stripWidth, 1, 0, -stripHeight + 1 + (j << 1));
			stripGraphics.copyArea(0, stripHeight, stripWidth, 1, 0, -1 - j);
		}
		// Created on the first call only; bufferGraphics keeps its graphics for every later
		// rebuild.
		if (transitionImage == null) {
			transitionImage = host.createImage(13 * stripWidth, stripHeight);
			stripGraphics = transitionImage.getGraphics();
			bufferGraphics = stripGraphics;
		}
		// The mirrored strip goes in slot 12, which drawWave reads as the source for every frame.
		bufferGraphics.drawImage(strip, 12 * stripWidth, 0, this);
		int i = 0;
		do {
			Thread.yield();
			drawWave(bufferGraphics, i, stripWidth, stripHeight);
		} while (++i < 12);
		transitioning = false;
	}

	/**
	 * Draws the reflection slot for frameIndex at y=bgHeight, then the background over the top
	 * part, then the sprites, and finally copies the back buffer to the screen in one step. Since
	 * stripWidth equals screenWidth, drawing at x=-frameIndex*stripWidth leaves only that one slot
	 * inside the buffer.
	 */
	private void paintFrame(Graphics gParam) {
		try {
			if (!ready) {
				return;
			}
			if (transitioning) {
				// While the frames are rebuilt, the frozen copy is shown 5 pixels higher, which
				// cancels the 5-pixel offset used when it was captured.
				backGraphics.drawImage(transitionBuffer, 0, bgHeight - 5, this);
			} else {
				backGraphics.drawImage(transitionImage, -frameIndex * stripWidth, bgHeight, this);
			}
			backGraphics.drawImage(currentBg, 0, 0, this);
			for (int i = 0; i < objectCount; ++i) {
				Thread.yield();
				objects[i].paintStep(backGraphics);
			}
			gParam.drawImage(backBuffer, 0, 0, this);
		} catch (NullPointerException e) {
		}
	}

	public boolean mouseUp(Event event, int x, int y) {
		return true;
	}

	public void run() {
		ready = false;
		mode = STATE_ACTIVE;
		label = "Adware";
		frameIndex = 0;

		if (!ready) {
			repaint();
			panelGraphics = getGraphics();
			MediaTracker mt = new MediaTracker(this);
			// Only object set 0 is loaded; waitForAll blocks until each tracked image has finished
			// loading.
			for (int i = 0; i < frameCounts[0]; i++) {
				bgImages[0][i] = loadImage(bgNames[0][i]);

				mt.addImage(bgImages[0][i], i);
			}
			try {
				mt.waitForAll();
			} catch (InterruptedException ex) {
			}
			bgWidth = screenWidth;
			stripWidth = screenWidth;
			// With reflectSize 30 and screenHeight 420, bgHeight is 294 and stripHeight is 146, so
			// the strip reaches row 440 and its last 20 rows fall outside the buffer.
			bgHeight = (100 - reflectSize) * screenHeight / 100;
			stripHeight = screenHeight - bgHeight + 20;

			backBuffer = host.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();

			transitionBuffer = host.createImage(stripWidth, stripHeight);

			// nextRandom(0) returns 0, so a single background is shown; otherwise the first index
			// comes from 0..size-2.
			if (backgrounds.size() == 1) {
				showBackground(nextRandom(0), true);
			} else {
				showBackground(nextRandom(backgrounds.size() - 1), true);
			}

			if (frameCounts[0] > 0) {
				imageWidths[0] = bgImages[0][0].getWidth(this);
				imageHeights[0] = bgImages[0][0].getHeight(this);
			}
			ready = true;
		}

		// objectCount is reset from numObjects, so a negative setting is re-randomized by
		// initObjects.
		objectCount = numObjects;
		initObjects();

		requestFocus();
		repaint();
		while (true) {
			try {
				while (true) {
					// While paused the loop only polls every 100 ms, without painting or counting
					// down.
					if (!running) {
						Thread.sleep(100);
						continue;
					}
					Thread.yield();
					paintFrame(panelGraphics);

					++frameIndex;
					if (frameIndex == FRAME_COUNT) {
						frameIndex = 0;
					}
					// After bgPeriod passes (about 10 s at the defaults of 200 and 50 ms) the
					// chosen index is handed to a new StartThread, so the animation loop itself
					// does not do the rebuild.
					if (--bgCountdown < 1) {
						bgCountdown = bgPeriod;
						int index = currentBgIndex + 1;
						if (randomMode == 1) {
							index = nextRandom(backgrounds.size());
						}
						if (index > backgrounds.size() - 1) {
							index = 0;
						}
						switcher = new StartThread(this, index);
						switcher.start();
					}
					if (soundCount > 0) {
						if (--soundCountdown < 1) {
							soundCountdown = soundPeriod;
							new SoundThread(this).start();
						}
					}
					// Formations need at least three sprites, matching the minimum batchSize.
					if (objectCount > 2) {
						if (--flyCountdown < 1) {
							flyCountdown = flyStylePeriod;
							chooseEffect();
						}
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException ex) {
				host.stop();
			}
		}
	}

	void chooseEffect() {
		// nextRandom(5)-2 gives -2..2, clamped to 0, so style 0 comes up three times in five and
		// styles 1 and 2 once each. launchedCount is reset so that layoutObjects waits for a new
		// batch.
		effectStyle = nextRandom(5) - 2;
		if (effectStyle < 0) {
			effectStyle = 0;
		}
		launchedCount = 0;
		if (objectCount == 3) {
			batchSize = 3;
		} else {
			// nextRandom(objectCount-2) gives 0..objectCount-3, so batchSize ranges over
			// 3..objectCount, e.g. 3..6 for six sprites.
			batchSize = 3 + nextRandom(objectCount - 2);
		}
	}

	Image loadImage(String name) {
		return host.getImage(host.getDocumentBase(), name);
	}

	/**
	 * Returns at once until launchedCount reaches batchSize, then places up to batchSize sprites
	 * whose done flag is set, shrinking each next one by 0.3/batchSize and stepping it up by dy.
	 * zeroX forces the leader to x=0, as initObjects requests.
	 */
	void layoutObjects(boolean zeroX) {

		if (launchedCount < batchSize) {
			return;
		}

		int posX = 0;
		// For screenHeight 420 this gives posY 141..350; lower formations get a wider scale range,
		// e.g. posY 350 allows scale 0.26..1.0.
		int posY = screenHeight - nextRandom(screenHeight / 2) - screenHeight / 6;

		int dx = 20 + nextRandom(imageWidths[0]);
		int dy = 10 + nextRandom(imageHeights[0]) / 4;
		float scale = 1.0F - nextRandom(50 + 30 * posY / screenHeight) / 100.0F;
		float delta = 0.3F / batchSize;
		switch (effectStyle) {
			case 1:
				if (nextRandom(100) > 50) {
					// With a negative dx the line starts further left and later sprites step right
					// instead of left.
					dx = -dx;
					posX = batchSize * dx - nextRandom(30);
				} else {
					posX = -nextRandom(30);
				}
				if (zeroX) {
					posX = 0;
				}
				int j = 0;
				for (int i = 0; i < objectCount; i++) {
					if (j >= batchSize) {
						break;
					}
					if (objects[i].done) {
						j++;
						objects[i].w = (int) (scale * imageWidths[0]);
						objects[i].h = (int) (scale * imageHeights[0]);
						objects[i].x = posX;
						objects[i].y = posY;
						objects[i].sx = (int) (scale * objSpeed);
						scale -= delta;
						posX -= dx;
						posY -= dy;
					}
				}
				break;
			case 2:
				posX = -(batchSize * dx / 2 + nextRandom(30));
				if (zeroX) {
					posX = 0;
				}
				j = 0;
				for (int i = 0; i < objectCount; i++) {
					if (j >= batchSize) {
						break;
					}
					if (objects[i].done) {
						j++;
						objects[i].w = (int) (scale * imageWidths[0]);
						objects[i].h = (int) (scale * imageHeights[0]);
						objects[i].x = posX;
						objects[i].y = posY;
						objects[i].sx = (int) (scale * objSpeed);
						scale -= delta;
						// Steps taken while j is at most batchSize/2-1 go right and the rest go
						// left, forming a chevron.
						if (j <= batchSize / 2 - 1) {
							posX += dx;
						} else {
							posX -= dx;
						}
						posY -= dy;
					}
				}
		}
		launchedCount = 0;
	}

	/**
	 * Loads and scales a background's file to bgWidth by bgHeight once, caching it in the entry;
	 * an interrupted wait clears the cache and returns false. currentBg changes only after
	 * renderTransition, so the old background stays on screen while the frames are rebuilt.
	 */
	boolean showBackground(int index, boolean forceNew) {
		Image tempImage;
		MediaTracker tracker = new MediaTracker(this);

		ImageEntry entry = getBackground(index);
		if (entry.image == null) {
			tempImage = loadImage(entry.path);
			tracker.addImage(tempImage, 0);
			entry.image = host.createImage(bgWidth, bgHeight);
			Graphics entryGraphics = entry.image.getGraphics();
			try {
				tracker.waitForAll();
			} catch (InterruptedException ex) {
				entry.image = null;
				return false;
			}
			// from: tempImage[0,0,tempImage.getWidth(this),tempImage.getHeight(this)] to:
			// entry.image[0,0,bgWidth,bgHeight]
			entryGraphics.drawImage(tempImage, 0, 0, bgWidth, bgHeight, 0, 0, tempImage.getWidth(this),
				tempImage.getHeight(this), this);
		}
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
		renderTransition(index, forceNew);
		currentBgIndex = index;
		currentBg = entry.image;
		return true;
	}

	boolean isIdle() {
		return mode == STATE_ACTIVE;
	}

	ImageEntry getBackground(int index) {
		return (ImageEntry) backgrounds.elementAt(index);
	}

	/**
	 * Fills frame slot phase from the source in slot 12: each row j is taken from row j+k, where k
	 * is a sine offset shifted by phase*30 degrees. Rows whose source would lie above the top are
	 * copied unshifted.
	 */
	public void drawWave(Graphics g, int phase, int width, int height) {
		double d1 = 2 * Math.PI * phase / 12;
		int i = (12 - phase) * width;
		for (int j = 0; j < height; j++) {
			// height/14 is integer division; with height 146 the amplitude grows from about 1.9 px
			// at row 0 to 10 px at row 118.
			int k = (int) (height / 14 * (j + 28.0) * Math.sin(height / 14 * (height - j) / (j + 1) + d1) / height);
			if (j < -k) {
				g.copyArea(12 * width, j, width, 1, -i, 0);
				continue;
			}
			g.copyArea(12 * width, j + k, width, 1, -i, -k);
		}
	}

	public AdPanel(coowild host) {
		setLayout(null);
		this.host = host;
		addMouseMotionListener(new MouseMoveListener());
		addMouseListener(new MouseClickListener());
		addKeyListener(new KeyPressListener());
	}

	/**
	 * Starts the animation thread once; later calls do nothing while thread is set.
	 */
	void start2() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void paint(Graphics g) {
		if (ready) {
			paintFrame(g);
		} else {
			g.drawString("Loading images...", 10, 20);
			setForeground(new Color(0));
		}
	}

	void initObjects() {
		if (objectCount < 0) {
			// Example: objectCount -5 becomes 1 + nextRandom(5), that is 1..5.
			objectCount = 1 + nextRandom(-objectCount);
		}

		objects = new FlyObject[objectCount];
		chooseEffect();
		for (int i = 0; i < objectCount; i++) {
			// Each sprite gets a random scale of 0.2..1.19, a start x in (-screenWidth, 0] and a y
			// from 20 to 20+3/4 of the height.
			float scale = (20 + nextRandom(100)) / 100.0F;
			objects[i] = new FlyObject(this, 0, i, -nextRandom(screenWidth), 20 + nextRandom(3 * screenHeight / 4),
				(int) (imageWidths[0] * scale), (int) (imageHeights[0] * scale), (int) (scale * objSpeed));

			// In formation styles every sprite is parked off-screen, marked done and counted, so
			// layoutObjects(true) arranges the first batch at once.
			if (effectStyle > 0) {
				objects[i].x = -screenWidth;
				launchedCount++;
				objects[i].done = true;
			}
		}
		layoutObjects(true);
		if (tipsText != null) {
			tipImage = loadImage(tipsText);
		}
	}

	/**
	 * Gives 0..bound-1 for a positive bound and 0 for a bound of 0.
	 */
	int nextRandom(int bound) {
		return (int) (random.nextFloat() * bound);
	}

	void readParameters(Applet applet) {
		if (applet == null) {
			return;
		}
		String szParam;

		// reflectSize 0 becomes 30 and values over 100 become 70; objSpeed is clamped the same way
		// below.
		reflectSize = (szParam = applet.getParameter("cw_reflectSize")) == null ? reflectSize : parseIntOr(szParam, reflectSize);
		if (reflectSize == 0) {
			reflectSize = 30;
		} else if (reflectSize > 100) {
			reflectSize = 70;
		}

		objSpeed = (szParam = applet.getParameter("cw_objSpeed")) == null ? objSpeed : parseIntOr(szParam, objSpeed);
		if (objSpeed == 0) {
			objSpeed = 2;
		} else if (objSpeed > 10) {
			objSpeed = 7;
		}
		tipsText = applet.getParameter("cw_tips");

		bgPeriod = (szParam = applet.getParameter("cw_bgPeriod")) == null ? bgPeriod : parseIntOr(szParam, bgPeriod);

		tipsPeriod = (szParam = applet.getParameter("cw_tipsPeriod")) == null ? tipsPeriod
			: parseIntOr(szParam, tipsPeriod);
		linkPeriod = (szParam = applet.getParameter("cw_linkPeriod")) == null ? linkPeriod
			: parseIntOr(szParam, linkPeriod);
		soundPeriod = (szParam = applet.getParameter("cw_soundPeriod")) == null ? soundPeriod
			: parseIntOr(szParam, soundPeriod);
		numObjects = (szParam = applet.getParameter("cw_numObj")) == null ? numObjects : parseIntOr(szParam,
			numObjects);
		target = (szParam = applet.getParameter("cw_target")) == null ? target : szParam;
		randomMode = (szParam = applet.getParameter("cw_randomGg")) == null ? randomMode
			: parseIntOr(szParam, randomMode);
		popupMode = (szParam = applet.getParameter("cw_popup")) == null ? popupMode : parseIntOr(szParam, popupMode);
		screenWidth = (szParam = applet.getParameter("cw_screenW")) == null ? screenWidth
			: parseIntOr(szParam, screenWidth);
		screenHeight = (szParam = applet.getParameter("cw_screenH")) == null ? screenHeight
			: parseIntOr(szParam, screenHeight);
		keyExit = (szParam = applet.getParameter("cw_keyExit")) == null ? keyExit : parseIntOr(szParam, keyExit);
		mouseMoveExit = (szParam = applet.getParameter("cw_mouseMoveExit")) == null ? mouseMoveExit : parseIntOr(szParam,
			mouseMoveExit);
		mouseClickExit = (szParam = applet.getParameter("cw_mouseClickExit")) == null ? mouseClickExit : parseIntOr(
			szParam, mouseClickExit);
		showExit = (szParam = applet.getParameter("cw_showExit")) == null ? showExit : parseIntOr(szParam, showExit);

		showOpen = (szParam = applet.getParameter("cw_showOpen")) == null ? showOpen
			: parseIntOr(szParam, showOpen);
		flyStylePeriod = (szParam = applet.getParameter("cw_flyStylePeriod")) == null ? flyStylePeriod : parseIntOr(
			szParam, flyStylePeriod);
		tipsColor = getColorParam("cw_tipsFg", Color.black);

		// List parameters are read last, through the numbered cw_sound1, cw_bg1, ... parameters of
		// host.
		loadSounds(getParamList("cw_sound", ""));
		loadBackgrounds(getParamList("cw_bg", ""));
		loadLinks(getParamList("cw_link", ""));
		loadBgNames(getParamList("cw_object", ""));
	}

	boolean loadSounds(String list) {
		Vector soundPaths = split(list, "|");
		soundCount = 0;
		sounds = new AudioClip[soundPaths.size()];
		for (int i = 0; i < soundPaths.size(); ++i) {
			String path = (String) soundPaths.elementAt(i);
			try {
				// Each path must be a full URL, since no base is given; clips that fail to parse
				// leave a null slot and are not counted.
				AudioClip clip = host.getAudioClip(new URL(path));
				sounds[i] = clip;
				++soundCount;
				continue;
			} catch (MalformedURLException ex) {
				System.out.println("Failed to load sound " + path);
			}
		}
		return true;
	}

	boolean loadBackgrounds(String list) {
		// Each entry is "shift|path"; a non-numeric shift becomes -1, and the first entry with
		// fewer than two fields stops loading, keeping the ones already added.
		Vector v = split(list, "^#^");
		for (int i = 0; i < v.size(); ++i) {
			Vector v2 = split((String) v.elementAt(i), "|");
			if (v2.size() < 2) {
				System.err.println("Failed to get bg " + i);
				return false;
			}
			int slide = parseIntOr((String) v2.elementAt(0), -1);
			String imagePath = (String) v2.elementAt(1);
			backgrounds.addElement(new ImageEntry(slide, new String(imagePath)));
		}
		return true;
	}

	void loadLinks(String list) {
		if (list.trim().equals(""))
			return;
		String linksList0[] = new String[100];
		String linksList1[] = new String[100];
		StringTokenizer st = new StringTokenizer(list, "^#^", false);
		// slots 0 and 1 are reserved for the built-in links
		for (linkCount = 2; st.hasMoreTokens(); linkCount++) {
			String t = st.nextToken().trim();
			StringTokenizer st2 = new StringTokenizer(t, "|", false);
			linksList1[linkCount] = st2.nextToken().trim();
			if (!st2.hasMoreTokens()) {
				System.err.println("Parse links failed: can't get des");
				break;
			}
			linksList0[linkCount] = st2.nextToken().trim();

		}

		links = new LinkRecord[linkCount];
		linkHits = new int[linkCount];
		linkOrder = new int[linkCount];
		links[0] = new LinkRecord(randomTip(), "http://www.vendor.example");
		links[1] = new LinkRecord(randomTip(), "http://www.vendor.example");
		for (int i = 2; i < linkCount; i++) {
			links[i] = new LinkRecord(linksList0[i], linksList1[i]);
			linkOrder[i] = i;
			linkHits[i] = 0;
		}

	}

	boolean loadBgNames(String list) {
		Vector v = split(list, "^#^");
		int j = v.size();
		bgImages = new Image[j][FRAME_LIMIT];
		bgNames = new String[j][FRAME_LIMIT];
		imageWidths = new int[j];
		imageHeights = new int[j];
		spareSizes = new int[j];
		spareOffsets = new int[j];
		frameCounts = new int[j];
		for (bgLoadIndex = 0; bgLoadIndex < j; ++bgLoadIndex) {
			Vector v2 = split((String) v.elementAt(bgLoadIndex), "|");
			frameCounts[bgLoadIndex] = 0;
			// Keeps at most FRAME_LIMIT frame names per entry.
			while (frameCounts[bgLoadIndex] < v2.size() && frameCounts[bgLoadIndex] < FRAME_LIMIT) {
				bgNames[bgLoadIndex][frameCounts[bgLoadIndex]] = (String) v2.elementAt(frameCounts[bgLoadIndex]);
				frameCounts[bgLoadIndex]++;
			}
		}
		return true;
	}

	Vector split(String text, String delimiter) {
		Vector v = new Vector();
		if (text.equals("")) {
			return v;
		}
		if (text.indexOf(delimiter) < 0) {
			v.addElement(text);
			return v;
		}
		// StringTokenizer treats the delimiter as a set of characters, so "^#^" splits on every
		// '^' or '#'; empty tokens are dropped.
		StringTokenizer st = new StringTokenizer(text, delimiter, false);
		while (st.hasMoreTokens()) {
			String szToken = st.nextToken().trim();
			if (szToken.equals(""))
				continue;
			v.addElement(szToken);
		}
		return v;
	}

	/**
	 * Surrounding spaces are trimmed; any parse failure logs and returns fallback.
	 */
	int parseIntOr(String text, int fallback) {
		int j;
		try {
			j = Integer.parseInt(text.trim());
		} catch (Exception e) {
			System.err.println("Parse integer " + text + " failed.");
			j = fallback;
		}
		return j;
	}

	// joins the numbered parameters name1, name2, ... with "^#^"
	String getParamList(String name, String fallback) {
		String szRet = fallback;
		// Numbering stops at the first missing index; e.g. cw_bg1=a and cw_bg2=b give "a^#^b".
		// Without name1 the fallback is returned.
		if (host.getParameter(name + "1") != null) {
			szRet = "";
			int i = 1;
			String param;
			while ((param = host.getParameter(name + i)) != null) {
				if (i > 1) {
					szRet = szRet + "^#^";
				}
				szRet = szRet + param;
				++i;
			}
		}
		return szRet;
	}

	String randomTip() {
		int i = nextRandom(6);
		String[] tips = new String[] {
			"How can your customers find your web site and products from millions of pages on the web?"
				+ "What is the most efficient way to search for images and audio files?"
				+ "Try incredible CooHunt: hunt and send thousands of emails, navigate you into images ocean of Web, audio, Java classes,...."
				+ "Click to try CooHunt for FREE at    http://www.vendor.example/thml/app_ch.htm",

			"Have you ever talked to any of your homepage visiors to learn how they feel about your pages while they are surfing in your site?"
				+ "CooCoo Pro is the way to do it! Click to get this amazing communication machine for FRE",
			"Click to get tons of best screen savers: from insects to outer space!!",
			"Click to get tons of COOL and FREE Java applets, Beans to cool your site!!",

			"Want to install this cool fish tank on your web site for FREE? It just a click away!!",
			"Free email system for your site: Email anywhere!!" };
		return tips[i];
	}

	int generateIndex() {
		// With nextRandom(100) > 98, slot 0 is picked for about one call in a hundred.
		if (isIdle() && nextRandom(100) > 98) {
			return 0;
		}
		int j = 1;
		int k = 2;
		// Returns the first link from index 2 with no hits. Since j starts at 1, k moves only for
		// a negative hit count, so when every link has hits, 2 is returned.
		for (int i = 2; i < linkCount; i++) {
			if (linkHits[i] < j) {
				j = linkHits[i];
				k = i;
			}
			if (linkHits[i] != 0)
				continue;

			return i;
		}

		return k;
	}

	void closeWindows() {
		if (popupMode == 1) {
			// A window as wide as the screen is taken to be the full-screen one; otherwise the
			// frame is disposed.
			if (screenWidth == getToolkit().getScreenSize().width && host.window != null) {
				host.window.dispose();
			} else {
				host.frame.dispose();
			}
			if (host.openButton != null) {
				host.openButton.enable(true);
			}
		}
	}

	void handleMouseMove(MouseEvent event) {

		if (mouseMoveExit == 1) {
			closeWindows();
			return;
		}

		int i = event.getX();
		int j = event.getY();
		// Every sprite gets both the press and hover checks for the cursor position.
		for (int k = 0; k < objectCount; k++) {
			objects[k].press(i, j);
			objects[k].hover(i, j);
		}
	}

	void handleMouseClick(MouseEvent event) {
		if (mouseClickExit == 1) {
			closeWindows();
			return;
		}
		int i = event.getX();
		int j = event.getY();
		for (int k = 0; k < objectCount; k++) {
			objects[k].triggered(i, j);
		}
	}

	class MouseMoveListener extends MouseMotionAdapter {
		private final AdPanel owner;

		public void mouseMoved(MouseEvent event) {
			// Only events whose source is this panel are forwarded.
			if (event.getSource() == owner)
				owner.handleMouseMove(event);
		}

		MouseMoveListener() {
			owner = AdPanel.this;
		}
	}

	class MouseClickListener extends MouseAdapter {
		private final AdPanel owner;

		public void mouseClicked(MouseEvent event) {
			if (event.getSource() == owner)
				owner.handleMouseClick(event);
		}

		MouseClickListener() {
			owner = AdPanel.this;
		}
	}

	Color getColorParam(String name, Color fallback) {
		int offset = 0;
		String szParam;
		// Accepts "RRGGBB" with an optional leading '#', e.g. "#ff8000" gives 255,128,0; a short
		// or non-hex value returns fallback.
		if ((szParam = host.getParameter(name)) != null && !szParam.equals("")) {

			if (szParam.startsWith("#")) {
				offset = 1;
			}
			int red;
			int green;
			int blue;
			try {
				red = Integer.parseInt(szParam.substring(offset, 2 + offset), 16);
				green = Integer.parseInt(szParam.substring(2 + offset, 4 + offset), 16);
				blue = Integer.parseInt(szParam.substring(4 + offset, 6 + offset), 16);
			} catch (Exception e) {
				System.out.println("parseInt failed: szParam=" + szParam);
				return fallback;
			}
			return new Color(red, green, blue);
		}
		return fallback;
	}

	void handleKey(KeyEvent event) {

		// When keyExit is 1, any key press closes the windows.
		if (keyExit == 1)
			closeWindows();
	}

	class KeyPressListener extends KeyAdapter {
		private final AdPanel owner;

		public void keyPressed(KeyEvent event) {

			if (event.getSource() == owner) {
				owner.handleKey(event);
			}
		}

		KeyPressListener() {
			owner = AdPanel.this;
		}
	}
}
