/*
 * Draws an animated scene on a Panel: a background image on top, a mirrored and rippling
 * reflection of it below, and a set of SpeechSprite objects flying across, all composed in an
 * off-screen buffer and then copied to the screen. readParameters fills the settings and resource
 * lists from applet parameters. run then loads the first object's frames, sizes the buffers from
 * reflectSize, shows a first background and creates the sprites before looping about every 50 ms.
 * Each pass paints a frame, advances the wave phase and counts down the background, sound and
 * fly-style timers, starting a StartThread or SoundThread when one expires. transitionBackground
 * precomputes the reflection strips into transitionFrom, which paintFrame reads by waveFrame.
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

public class AnimationApplet extends Panel implements Runnable {

/**
 * The transitioning variable is true while a background transition
 * is being prepared.
 */
boolean transitioning = false;

/**
 * randomInt(5) gives 0..4, so effectMode is 0 for three of five outcomes and 1 or 2 for one each.
 * objectsPerRound runs from 3 to objectCount. With fewer than three sprites, randomInt of zero or
 * a negative returns 0, so it is still 3.
 */
void pickEffect()
	{
	effectMode = randomInt(5) - 2;
	if (effectMode < 0)
		effectMode = 0;
	pendingObjects = 0;
	if (objectCount == 3)
		objectsPerRound = 3;
	else
		objectsPerRound = 3 + randomInt(objectCount - 2);
	}

/**
 * Resolves the name against the page's document base.
 */
Image loadImage(String string)
	{
	return applet.getImage(applet.getDocumentBase(), string);
	}

public boolean mouseUp(Event evt, int x, int y)
	{
	return true;
	}

final int effectNone = 1;
/**
 * Second dimension of frameImages and frameNames.
 */
final int framesPerObject = 10;

/**
 * effectSpread and effectStack are the two layouts layoutObjects handles; effectMode 0 matches
 * neither case.
 */
final int effectSpread = 1;
final int effectStack = 2;

int activeSprite;
int lastEffect;
/**
 * Seeded from the clock, so each run gives a different scene.
 */
Random random = new Random(System.currentTimeMillis());
coowild applet;

/**
 * Set from cw_linkPeriod.
 */
protected int refreshInterval = 300;
protected int tipsPeriod = 25;
int currentBackground = -1;
AudioClip[] sounds;
int soundCount;

int screenWidth = 630;
int screenHeight = 420;
private String status = "";

/**
 * isActive reports true while this is 1; run sets it to 1.
 */
private int state = 1;
int pendingObjects;
int objectsPerRound = 3;
/**
 * A negative value means a random count: initObjects turns -5 into 1..5 sprites.
 */
int numObjOption = -5;
int objSpeed = 4;
Frame cursorComponent;
int popup;

Thread thread;
private Graphics screenGraphics;
private Graphics offscreenGraphics;
private Vector backgrounds = new Vector();
Image[][] frameImages;
String[][] frameNames;
int[] frameWidths;
int[] frameHeights;
int[] frameDelays;
int[] frameOffsets;
int[] frameCount;
int loadIndex;
int effectMode;
int flyStylePeriod = 200;
int flyStyleCounter = flyStylePeriod;		// counts down to the next fly style
int backgroundWidth;
int backgroundHeight;
int viewWidth;
int viewHeight;

private Image buffer;
Graphics bufferGraphics;

private Image transitionFrom;
private Image transitionBuffer;
/**
 * Which of the transitionSteps reflection strips paintFrame shows; run cycles it through 0..11.
 */
private int waveFrame;
private int transitionOffset;
private int transitionSteps2;
/**
 * Until true, paint shows only the loading text and paintFrame draws nothing.
 */
private boolean ready = false;

/**
 * 1 picks each next background at random; any other value steps through them in order.
 */
private int randomMode = 1;
/**
 * While false, run skips drawing and sleeps 100 ms per pass.
 */
private boolean running = true;

String tips;
Color tipsColor = Color.black;
int keyExit;
int mouseClickExit;
int mouseMoveExit;
int showExit = 1;
int showOpen = 1;
float scaleFactor = 1.0F;
Image bubbleImage;

/**
 * The number of wave frames: drawWave's phase runs over them, and transitionFrom is created one
 * view width wider than them, for the source.
 */
private final int transitionSteps = 12;
LinkBubble[] links;
int linkCount;
/**
 * Per link, the number of sprites holding it; pickLink prefers a link whose count is 0.
 */
int[] linkUsers;
int[] linkOrder;
int assignedLinks;

/**
 * bgPeriod is the number of ticks between each
 * new background image transition.
 */
int bgPeriod = 200;
/**
 * bgCounter is the current timer for the
 * background transition.
 */
int bgCounter = bgPeriod;

Image currentImage;
StartThread switcher;
Image backImage;
Graphics backGraphics;
int currentIndex;

/**
 * soundPeriod is the period between playing each
 * new sound.
 */
int soundPeriod = 50;

/**
 * soundCounter is the current sound time
 * between each new sound.
 */
int soundCounter = soundPeriod;

/**
 * Percent of the screen height given to the reflection; with 30 and a height of 420, the
 * background gets 294 rows.
 */
int reflectSize = 30;

String target = "_blank";
int showLinkAsSwitch = 1;
SpeechSprite objects[];
int objectCount = -5;

public void transitionBackground(int index, boolean initial)
	{
	// Copies the strip on show into transitionBuffer, 5 rows down; paintFrame draws it at
	// backgroundHeight - 5, so it lines up while transitionFrom is rewritten.
	if (!initial)
		transitionBuffer.getGraphics().drawImage(transitionFrom, 0, 5, this);
	transitioning = true;
	Image image = getBackground(index).image;
	// One row taller than the view; the spare bottom row is scratch space for the row swap below.
	Image bg = applet.createImage(viewWidth, (viewHeight + 1));
	Graphics offscr = bg.getGraphics();

	int i;
	if (getBackground(index).shift == 0)
		offscr.drawImage(image, 0, 1, viewWidth, viewHeight, 0, 0, backgroundWidth, backgroundHeight, this);
	else if (getBackground(index).shift > 0)
	    {
		// The shift is clamped in the stored entry itself, so later transitions see the clamped
		// value.
		if (getBackground(index).shift > 100)
			getBackground(index).shift = 100;
		// A positive shift crops that percent from the top of the source; with 294 rows and shift
		// 20, copying starts at row 58.
		offscr.drawImage(image, 0, 1, viewWidth, viewHeight, 0, (backgroundHeight * getBackground(index).shift)/100, backgroundWidth, backgroundHeight, this);
		}
	else if (getBackground(index).shift < 0)
		{
		if (getBackground(index).shift < -100)
			getBackground(index).shift = -100;
		// A negative shift crops that percent from the bottom instead.
		offscr.drawImage(image, 0, 1, viewWidth, viewHeight, 0, 0, backgroundWidth, backgroundHeight + (backgroundHeight * getBackground(index).shift)/100, this);
		}
	// flip the rows upside down to build the reflection
	for (i = 0; i < (viewHeight >> 1); i++)
	    {
    	Thread.yield();
		// These three copies swap row i with row viewHeight - 1 - i through the spare row: i to
		// spare, mirror row to i, spare to the mirror row.
		offscr.copyArea(0, i, viewWidth, 1, 0, viewHeight - i);
		offscr.copyArea(0, viewHeight - 1 - i, viewWidth, 1, 0, -viewHeight + 1 + (i << 1));
		offscr.copyArea(0, viewHeight, viewWidth, 1, 0, -1 - i);
    	}

	if (transitionFrom == null)
		{
		// Created once and reused; the flipped image sits in the last view-width slot, and
		// drawWave writes slots 0..11 from it.
		transitionFrom = applet.createImage((transitionSteps + 1) * viewWidth, viewHeight);
		offscreenGraphics = transitionFrom.getGraphics();
		}
	offscreenGraphics.drawImage(bg, transitionSteps * viewWidth, 0, this);

	int osc = 0;
	do	{
		Thread.yield();
		drawWave(offscreenGraphics, osc, viewWidth, viewHeight);
		} while(++osc < transitionSteps);

	// Cleared only once all strips exist, so paintFrame never reads a half-built strip.
	transitioning = false;
	}

private void paintFrame(Graphics screenGraphics)
    {
    try	{
	if (!ready) return;

	// During a transition the frozen copy stands in for the strips.
	if (transitioning)
		bufferGraphics.drawImage(transitionBuffer, 0, backgroundHeight - 5, this);
	else
		bufferGraphics.drawImage(transitionFrom, -waveFrame * viewWidth, backgroundHeight, this);
	// Drawn after the reflection and before the sprites, so the sprites sit on top of both.
	bufferGraphics.drawImage(currentImage, 0, 0, this);

	for (int i = 0; i < objectCount; i++)
		{
		Thread.yield();
		objects[i].drawFrame(bufferGraphics);
		}
	screenGraphics.drawImage(buffer, 0, 0, this);
	} catch (NullPointerException e) {
	    return;
	    }
    }

boolean isActive()
	{
	return state == 1;
	}

ImageEntry getBackground(int index)
	{
	return (ImageEntry)backgrounds.elementAt(index);
	}

public void drawWave(Graphics g, int osc, int width, int height)
	{
	// Phase of this strip: one full sine period across the transitionSteps strips.
	double mul = 2 * Math.PI * osc / transitionSteps;
	// copyArea from x = transitionSteps * width moved left by rest lands at x = osc * width, the
	// strip's own slot.
	int rest = (transitionSteps - osc) * width;
	int peek, y;
	for (y = 0; y < height; y++)
	{
		// With a view height of 146, height / 14 is 10, so the amplitude grows from about 1.9 rows
		// at the top to about 11.8 at the bottom; the integer term inside the sine changes fast
		// near the top.
		peek = (int)((height / 14) * (y + 28.0) * Math.sin(mul + (height / 14) * ((height - y))/(y + 1)) / height);
		// When the shifted source row would lie above the image, the row is copied unshifted.
		if (y < -peek)
			g.copyArea(transitionSteps * width, y, width, 1, -rest, 0);
		else
			g.copyArea(transitionSteps * width, y + peek, width, 1, -rest, -peek);
	    }
	}

class MouseMoveHandler extends MouseMotionAdapter
    {
    private final AnimationApplet panel;

    @Override
    public void mouseMoved(MouseEvent e)
	{
	// Only events from this panel are forwarded.
	if (e.getSource() == panel)
	    panel.handleMouseMove(e);
	}

    MouseMoveHandler()
	{
	super();
	panel = AnimationApplet.this;
	}
    }

class MouseClickHandler extends MouseAdapter
    {
    private final AnimationApplet panel;

    @Override
    public void mouseClicked(MouseEvent e)
	{
	if (e.getSource() == panel)
	    panel.handleMouseClick(e);
	}

    MouseClickHandler()
	{
	super();
	panel = AnimationApplet.this;
	}
    }

class KeyHandler extends KeyAdapter
    {
    private final AnimationApplet panel;

    @Override
    public void keyPressed(KeyEvent e)
	{
	if (e.getSource() == panel)
	    panel.handleKey(e);
	}

    KeyHandler()
	{
	super();
	panel = AnimationApplet.this;
	}
    }

public AnimationApplet(coowild applet)
	{
	super();

	// A null layout leaves sprite and buffer placement to explicit coordinates.
	setLayout(null);

	this.applet = applet;
	addMouseMotionListener(new MouseMoveHandler());
	addMouseListener(new MouseClickHandler());
	addKeyListener(new KeyHandler());
	}

/** Starts the animation thread if it is not running yet. */
void startThread()
	{
	// The field is never cleared here, so a second call does nothing.
	if (thread == null)
		{
		thread = new Thread(AnimationApplet.this);
		thread.start();
		}
	}


public void paint(Graphics g)
	{
	if (ready)
	    {
		paintFrame(g);
		}
	else
	    {
		g.setColor(Color.white);
		g.drawString("Loading images...", 10, 20);
		// Restores the tips color after the white loading text.
		g.setColor(tipsColor);
		}
	}


void initObjects()
	{
	float scale;
	// A negative count n becomes 1..|n| sprites; zero gives an empty array.
	if (objectCount < 0)
		objectCount = 1 + randomInt(-objectCount);
	objects = new SpeechSprite[objectCount];

	pickEffect();

	for (int i = 0; i < objectCount; i++)
		{
			// Scale runs from 0.20 to 1.19, and the speed is scaled with it.
			scale = (20 + randomInt(100))/100.0f;
			// frameWidths[0] must already be set, so run measures the first frame before this
			// call.
			objects[i] = new SpeechSprite(this,
				0,
				i,
				-randomInt(screenWidth),
				20 + randomInt((screenHeight * 3/4)),
				(int)(frameWidths[0] * scale),
				(int)(frameHeights[0] * scale),
				(int)(scale * objSpeed));
			// With a formation effect, every sprite is parked off screen, marked finished and
			// counted pending, so layoutObjects(true) can place them all.
			if (effectMode > 0)
			    {
			    objects[i].x = -screenWidth;
			    pendingObjects++;
			    objects[i].finished = true;
			    }
	    	}
	layoutObjects(true);
	if (tips != null) {
		bubbleImage = loadImage(tips);
	}
    }

int randomInt(int max)
    {
    // For a positive max this gives 0..max-1; 0 gives 0, and a negative max gives a value from
    // max+1 up to 0.
    return (int)(random.nextFloat() * max);
    }

void readParameters(Applet applet)
	{
 // With no applet, every setting keeps its default.
 if (applet == null)
	return;

String tmpStr = applet.getParameter("cw_reflectSize");
reflectSize = tmpStr == null ? reflectSize : parseIntOr(tmpStr, reflectSize);
// 0 and values over 100 are replaced; negative values pass through.
if (reflectSize == 0) reflectSize = 30;
if (reflectSize > 100) reflectSize = 70;

tmpStr = applet.getParameter("cw_objSpeed");
objSpeed = tmpStr == null ? objSpeed : parseIntOr(tmpStr, objSpeed);
// Same rule: 0 becomes 2, above 10 becomes 7.
if (objSpeed == 0) objSpeed = 2;
if (objSpeed > 10) objSpeed = 7;

tips = applet.getParameter("cw_tips");

tmpStr = applet.getParameter("cw_bgPeriod");
bgPeriod = tmpStr == null ? bgPeriod : parseIntOr(tmpStr, bgPeriod);

tmpStr = applet.getParameter("cw_tipsPeriod");
tipsPeriod = tmpStr == null ? tipsPeriod : parseIntOr(tmpStr, tipsPeriod);

tmpStr = applet.getParameter("cw_linkPeriod");
refreshInterval = tmpStr == null ? refreshInterval : parseIntOr(tmpStr, refreshInterval);

tmpStr = applet.getParameter("cw_soundPeriod");
soundPeriod = tmpStr == null ? soundPeriod : parseIntOr(tmpStr, soundPeriod);

tmpStr = applet.getParameter("cw_numObj");
numObjOption = tmpStr == null ? numObjOption : parseIntOr(tmpStr, numObjOption);

tmpStr = applet.getParameter("cw_target");
target = tmpStr == null ? target : tmpStr;

tmpStr = applet.getParameter("cw_randomGg");
randomMode = tmpStr == null ? randomMode : parseIntOr(tmpStr, randomMode);

tmpStr = applet.getParameter("cw_popup");
popup = tmpStr == null ? popup : parseIntOr(tmpStr, popup);

tmpStr = applet.getParameter("cw_screenW");
screenWidth = tmpStr == null ? screenWidth : parseIntOr(tmpStr, screenWidth);

tmpStr = applet.getParameter("cw_screenH");
screenHeight = tmpStr == null ? screenHeight : parseIntOr(tmpStr, screenHeight);

tmpStr = applet.getParameter("cw_keyExit");
keyExit = tmpStr == null ? keyExit : parseIntOr(tmpStr, keyExit);

tmpStr = applet.getParameter("cw_mouseMoveExit");
mouseMoveExit = tmpStr == null ? mouseMoveExit : parseIntOr(tmpStr, mouseMoveExit);

tmpStr = applet.getParameter("cw_mouseClickExit");
mouseClickExit = tmpStr == null ? mouseClickExit : parseIntOr(tmpStr, mouseClickExit);

tmpStr = applet.getParameter("cw_showExit");
showExit = tmpStr == null ? showExit : parseIntOr(tmpStr, showExit);

tmpStr = applet.getParameter("cw_showOpen");
showOpen = tmpStr == null ? showOpen : parseIntOr(tmpStr, showOpen);

tmpStr = applet.getParameter("cw_flyStylePeriod");
flyStylePeriod = tmpStr == null ? flyStylePeriod : parseIntOr(tmpStr, flyStylePeriod);

tmpStr = applet.getParameter("cw_showLinkAsSwitch");
showLinkAsSwitch = tmpStr == null ? showLinkAsSwitch : parseIntOr(tmpStr, showLinkAsSwitch);

// This and the numbered lists below read through the applet field, not through the argument.
tipsColor = getColorParameter("cw_tipsFg", Color.black);

loadSounds(getNumberedParameter("cw_sound", ""));
loadBackgrounds(getNumberedParameter("cw_bg", ""));
loadLinks(getNumberedParameter("cw_link", ""));
loadFrames(getNumberedParameter("cw_object", ""));
	}

boolean loadSounds(String str)
	{
	String s;
	// Each entry must be an absolute URL; a malformed one is reported and leaves a null slot that
	// soundCount does not count.
	Vector vector = split(str, "^#^");
	URL url;
	soundCount = 0;
	sounds = new AudioClip[vector.size()];
	for (int i = 0; i < vector.size(); i++)
		{
		s = (String)vector.elementAt(i);
		try	{
			url = new URL(s);
			AudioClip sound = applet.getAudioClip(url);
			sounds[i] = sound;
			soundCount++;
			} catch (MalformedURLException e) {System.out.println("Failed to load sound " + s); }
		}
	return true;
	}

boolean loadBackgrounds(String str)
	{
	int i; int shift = 0;
	Vector vector1 = split(str, "^#^");
	for (i = 0; i < vector1.size(); i++)
	{
		// Each entry is "shift|path"; the image itself is loaded later by switchBackground.
		Vector vector2 = split((String)vector1.elementAt(i), "|");
		if (vector2.size() < 2) {
			System.err.println("Failed to get bg " + i);
			// Stops at the first entry without both parts; entries added before it stay.
			return false;
		}
		// A shift that is not a number becomes -1, cropping 1% from the bottom.
		shift = parseIntOr((String)vector2.elementAt(0), -1);
		String tmp = (String)vector2.elementAt(1);
		backgrounds.addElement(new ImageEntry(shift, new String(tmp)));
		}
	return true;
}

void loadLinks(String s)
	{
	// With nothing given, links stays null.
	if (s.trim().equals(""))
		return;
	StringTokenizer st, tk;
	String s1 = null;
	String urls[] = new String[100];
	String texts[] = new String[100];

	st = new StringTokenizer(s, "^#^", false);

	// Slots 0 and 1 are reserved, so parsed links start at 2. The urls and texts arrays hold
	// indexes up to 99.
	linkCount = 2;
	while (st.hasMoreTokens()) {
			s1 = st.nextToken().trim();
			// Each entry is "url|text"; an entry with no text ends parsing, and its url is not
			// counted.
			tk = new StringTokenizer(s1, "|", false);
			urls[linkCount] = tk.nextToken().trim();
			if (tk.hasMoreTokens()) {
				texts[linkCount] = tk.nextToken().trim();
				linkCount++;
				} else {
					System.err.println("Parse links failed: can't get des");
					break;
					}
		}

	links = new LinkBubble[ linkCount ];

	linkUsers = new int[ linkCount ];
	linkOrder = new int[ linkCount ];

	// The first two links are reserved
	links[0] = new LinkBubble(randomTip(), "http://www.vendor.example");
	links[1] = new LinkBubble(randomTip(), "http://www.vendor.example");
	for (int i = 2; i < linkCount; i++) {
		links[ i ] = new LinkBubble(texts[i], urls[i]);
		// linkOrder starts as the identity, and each link starts with no users.
		linkOrder[ i ] = i;
		linkUsers[ i ] = 0;
   		}
	}

boolean loadFrames(String str) {
	Vector vector;
	Vector vector1 = split(str, "^#^");
	int count = vector1.size();
	// At most 10 frames per object; loading stops there.
	frameImages = new Image[count][framesPerObject];
	frameNames = new String[count][framesPerObject];
	frameWidths = new int[count];
	frameHeights = new int[count];
	frameDelays = new int[count];
	frameOffsets = new int[count];
	frameCount = new int[count];
	// loadIndex is a field and is left equal to count; only object 0's frames are loaded as
	// images, in run.
	for (loadIndex = 0; loadIndex < count; loadIndex++) {
    	vector = split((String)vector1.elementAt(loadIndex), "|");
		frameCount[loadIndex] = 0;

		while (frameCount[loadIndex] < vector.size() && frameCount[loadIndex] < frameNames[loadIndex].length) {
	    	frameNames[loadIndex][frameCount[loadIndex]] = (String)vector.elementAt(frameCount[loadIndex]);
			frameCount[loadIndex]++;
	  		}
		}
	return true;
	}

// Split a string into chunks
Vector split(String s, String delim) {
	Vector vector = new Vector();
	// Empty input gives an empty vector.
	if (s.equals(""))
		return vector;
	// The whole delimiter must occur to split: "a#b" stays one untrimmed element, while "x^#^a#b"
	// gives x, a and b.
	if (s.indexOf(delim) < 0) {
	   	vector.addElement(s);
		return vector;
 		}
	// StringTokenizer treats delim as a set of characters, so "^#^" splits at every '^' or '#',
	// and empty pieces are dropped.
	StringTokenizer st = new StringTokenizer(s, delim, false);
	String s1;
	while(st.hasMoreTokens()) {
	   	s1 = st.nextToken().trim();
		if (!s1.equals(""))
			vector.addElement(s1);
		}
	return vector;
	}

int parseIntOr(String str, int def_Int)
	{
	int i = 0;
	try	{
		// Any failure, including a null string, returns the default.
		i = Integer.parseInt(str.trim());
		} catch (Exception e) {
		System.err.println("Parse integer " + str + " failed.");
		i = def_Int;
		}
	return i;
	}

String getNumberedParameter(String str, String def)
	{
	String s = applet.getParameter(str + "1");
	String result = "";
	if (s == null)
		return def;
	// Reads str1, str2 and so on until the first missing one, joined with "^#^"; with 1, 2 and 4
	// set, only 1 and 2 are used.
	for (int i = 1; (s = applet.getParameter(str + i)) != null; i++)
		result = result + (i > 1 ? "^#^" : "") + s;
	return result;
	}

String randomTip()
	{
	// 0..5, one index for each of the six tip strings; adjacent literals joined by + form a single
	// entry.
	int rnd = randomInt(6);
	String tip[] = {
	"How can your customers find your web site and products from millions of pages on the web?" +
	"What is the most efficient way to search for images and audio files?" +
	"Try incredible CooHunt: hunt and send thousands of emails, navigate you into images ocean of Web, audio, Java classes,...." +
	"Click to try CooHunt for FREE at    http://www.vendor.example/thml/app_ch.htm",

	"Have you ever talked to any of your homepage visiors to learn how they feel about your pages while they are surfing in your site?" +
	"CooCoo Pro is the way to do it! Click to get this amazing communication machine for FRE",

	"Click to get tons of best screen savers: from insects to outer space!!",

	"Click to get tons of COOL and FREE Java applets, Beans to cool your site!!",

	"Want to install this cool fish tank on your web site for FREE? It just a click away!!",

	"Free email system for your site: Email anywhere!!"
		};

	return tip[rnd];
	}

int pickLink()
	{
	// randomInt(100) exceeds 98 only at 99, so about one call in a hundred returns reserved link 0
	// while active.
	if (isActive() && randomInt(100) > 98) return 0;
	int min = 1;
	int minLink = 2;
	for (int i = 2; i < linkCount; i++)
		{
		if (linkUsers[i] < min)
			{
			min = linkUsers[i];
			minLink = i;
			}
		// Returns the first link no sprite holds. If every link is held, minLink stays 2.
		if (linkUsers[i] == 0)
			return i;
		}
	return minLink;
	}


void exitPage()
	{
	// A panel the size of the screen closes the window when there is one; otherwise it closes the
	// frame.
	if (screenWidth == getToolkit().getScreenSize().width && applet.window != null)
		applet.window.dispose();
		else applet.frame.dispose();

	if (applet.openButton != null)
		applet.openButton.enable(true);
	// The closed panel's thread ends with it.
	applet.stop();
	}

void handleMouseMove(MouseEvent mouseEvent)
	{
	// Mouse movement exits only in popup mode, when enabled.
	if (popup == 1 && mouseMoveExit == 1) {
		exitPage();
		return;
		}
	int x = mouseEvent.getX();
	int y = mouseEvent.getY();

	// Each sprite checks the pointer against itself and its bubble.
	for (int i = 0; i < objectCount; i++)
	    {
	    	objects[i].mouseOver(x, y);
	    	objects[i].mouseOverBubble(x, y);
	    	}
	}

void handleMouseClick(MouseEvent mouseEvent)
	{
	if (popup == 1 && mouseClickExit == 1) {
		exitPage();
		return;
		}

	int x = mouseEvent.getX();
	int y = mouseEvent.getY();

	for (int i = 0; i < objectCount; i++)
	    {
	    	// Each sprite decides for itself whether the click falls on it.
	    	objects[i].openLink(x, y);
	    }
	}

Color getColorParameter(String s, Color color)
	{
	int i = 0;
	String s1;
	// Accepts "RRGGBB" or "#RRGGBB" in hex: "#FF8000" gives 255, 128, 0. A missing, short or bad
	// value returns the default.
	if ((s1 = applet.getParameter(s)) == null || s1.equals(""))
		return color;
	if (s1.startsWith("#"))
	   i = 1;
	try {
		int r = Integer.parseInt(s1.substring(0 + i, 2 + i), 16);
		int g = Integer.parseInt(s1.substring(2 + i, 4 + i), 16);
		int b = Integer.parseInt(s1.substring(4 + i, 6 + i), 16);
		return new Color(r, g, b);
	} catch (Exception e) {
		System.out.println("parseInt failed: szParam=" + s1);
	   return color;
		}
	}

void handleKey(KeyEvent keyEvent)
	{
	if (popup == 1 && keyExit == 1) {
		exitPage();
		return;
		}
	}

public void run()
    {
	ready = false;
    state = 1;
    status = "Adware";

	// Outside popup mode the scene takes the applet's size instead of the screenW and screenH
	// settings.
	if (popup != 1)
		{
		screenWidth = applet.size().width;
		screenHeight = applet.size().height;
		setBounds(0, 0, screenWidth, screenHeight);
		}

	int index;
	waveFrame = 0;

	if (!ready) {
	repaint();
	screenGraphics = getGraphics();
	MediaTracker tracker = new MediaTracker(this);
	// Only object 0's frames are fetched; MediaTracker blocks until they finish or fail.
	for (index = 0; index < frameCount[0]; index++) {
    	tracker.addImage(frameImages[0][index] = loadImage(frameNames[0][index]), index);
   		}
	try	{
		tracker.waitForAll();
		} catch (InterruptedException interruptedexception) {}

	    backgroundWidth = screenWidth;
	    viewWidth = screenWidth;
	    // With 630x420 and reflectSize 30: backgroundHeight = 70 * 420 / 100 = 294 and viewHeight
	    // = 420 - 294 + 20 = 146.
	    backgroundHeight = (100 - reflectSize) * screenHeight / 100;
	    viewHeight = screenHeight - backgroundHeight + 20;
   	    buffer = applet.createImage(screenWidth, screenHeight);
	        bufferGraphics = buffer.getGraphics();

	    transitionBuffer = applet.createImage(viewWidth, viewHeight);
	    // One background gives index 0; with more, randomInt(size - 1) picks 0..size-2, so with
	    // three backgrounds it picks 0 or 1.
	    if (backgrounds.size() == 1)
	    	switchBackground(randomInt(0), true);
	    else switchBackground(randomInt(backgrounds.size() - 1), true);

	    if (frameCount[0] > 0) {
	    	frameWidths[0] = frameImages[0][0].getWidth(this);
	    	frameHeights[0] = frameImages[0][0].getHeight(this);
	    	}

	ready = true;
	}
    // Done after ready is set, so each run rebuilds the sprites from the option value.
    objectCount = numObjOption;
	initObjects();

	requestFocus();
	repaint();

	int pick;
    while (true)
	try
	    {
	    if (running)
			{
			Thread.yield();
			paintFrame(screenGraphics);
			// At 50 ms per pass, one wave cycle of 12 strips takes about 600 ms plus drawing time.
			if (++waveFrame == transitionSteps)
			    waveFrame = 0;

			if (--bgCounter < 1)
			    {
			    bgCounter = bgPeriod;
				// Sequential order wraps to 0 after the last background; random order may pick the
				// current one again.
				pick = currentIndex + 1;
				if (randomMode == 1)
					pick = randomInt(backgrounds.size());
				if (pick > backgrounds.size() - 1) pick = 0;
			    // The new index goes to a new StartThread, so this loop keeps animating.
			    switcher = new StartThread(this, pick);
			    switcher.start();
			    	}
			// play the next sound
			if (soundCount > 0 && --soundCounter < 1) {
			    soundCounter = soundPeriod;
			    new SoundThread(this).start();
			    	}
			// Formation changes need more than two sprites.
			if (objectCount > 2 && --flyStyleCounter < 1) {
			    flyStyleCounter = flyStylePeriod;
			    pickEffect();
				}

			Thread.sleep(50);
			continue;
			}
	    Thread.sleep(100L);
	    } catch (InterruptedException interruptedexception1) {
			    applet.stop();
	    	}
	    }

void layoutObjects(boolean useTop) {
	int index;
	// Nothing moves until enough sprites have finished; run as initObjects does, every finished
	// sprite is pending.
	if (pendingObjects < objectsPerRound)
	return;
	int place = 0;
	// Example with 630x420: 420 - [0..209] - 70 gives a starting y of 141..350.
	int y = screenHeight - randomInt(screenHeight/2) - (screenHeight/6);
	int xIncr = 20 + randomInt(frameWidths[0]);
	int yIncr = 10 + randomInt(frameHeights[0])/4;
	// At y = 350 the bound is 50 + 25 = 75, so the first sprite's scale is 0.26..1.00; each later
	// one shrinks by 0.3 / objectsPerRound.
	float scale = 1 - randomInt(50 + y * 30/screenHeight)/100f;
	float scaleIncrement = 0.3f/objectsPerRound;

	switch(effectMode) {
		case effectSpread:
		// Spread out the bubbles
		int x;
		if (randomInt(100) > 50) {
		    	xIncr = -xIncr;
		    	// With the step flipped, the line starts to the left and each sprite moves right
		    	// from there.
		    	x = objectsPerRound * xIncr - randomInt(30);
			}
		else x = -randomInt(30);

		// useTop starts the formation at x = 0.
		if (useTop) x = 0;
		for (index = 0; index < objectCount && place < objectsPerRound; index++)
	    	{
		    	if (objects[index].finished)
				{
			    	place++;
		objects[index].width = (int)(frameWidths[0] * scale);
		objects[index].height = (int)(frameHeights[0] * scale);
				objects[index].x = x;
				objects[index].y = y;
				objects[index].speed = (int)(scale * objSpeed);
			scale -= scaleIncrement;
			x = x - xIncr;
			y = y - yIncr;
				}
	    		}
				break;

		// Places up to objectsPerRound / 2 - 1 step right, the rest step left; with 6 the line
		// goes right twice, then left four times.
		case effectStack:
		// Stack up the bubbles
		x = -(objectsPerRound * xIncr / 2 + randomInt(30));
		if (useTop) x = 0;
		for (index = 0; index < objectCount && place < objectsPerRound; index++)
		    {
		    if (objects[index].finished)
			{
		    place++;
			objects[index].width = (int)(frameWidths[0] * scale);
			objects[index].height = (int)(frameHeights[0] * scale);
			objects[index].x = x;
			objects[index].y = y;
			objects[index].speed = (int)(scale * objSpeed);
			scale -= scaleIncrement;
			if (place <= ((objectsPerRound/2)-1))
			    	x += xIncr;
					else x -= xIncr;
			y -= yIncr;
			    }
	    	}
				break;
		}
	// Reset even when effectMode is 0 and nothing was placed.
	pendingObjects = 0;
	}

   boolean switchBackground(int index, boolean initial) {

		MediaTracker tracker = new MediaTracker(this);

		ImageEntry background = getBackground(index);
		// The scaled image is cached in the entry, so each background is loaded and scaled once.
		if (background.image == null) {
			Image image = loadImage(background.path);
			tracker.addImage(image, 0);
			background.image = applet.createImage(backgroundWidth, backgroundHeight);
			Graphics imageGraphics = background.image.getGraphics();
			try {
				tracker.waitForAll();
			} catch (InterruptedException interruptedexception) {
				// An interrupted wait clears the cache and skips the transition, leaving the
				// current background on show.
				background.image = null;
				return false;
			}
			imageGraphics.drawImage(image, 0, 0,
			backgroundWidth, backgroundHeight,
			0, 0, image.getWidth(this),
			image.getHeight(this), this);
		}
		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();
	// currentIndex and currentImage change only after the new reflection is built, so the old top
	// image stays until then.
	transitionBackground(index, initial);
	currentIndex = index;
	currentImage = background.image;
	return true;
}
}
