import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;

/**
 * A sprite that moves right across the applet area, cycling animation frames, and can show a
 * speech bubble holding the text of its current link.
 */
class SpeechSprite {
	AnimationApplet applet;
	int x, y, width, height;
	int frameStep, frame, group, index;
	int speed = 1;
	boolean finished = false;
	int fontSize = 12, extraX, aboveExtraX, aboveExtraY, extraY, justify = 1,
			margin, bubbleX, bubbleY, bubbleWidth, bubbleHeight;
	boolean stayOpen = false;
	int bubbleTime;
	int selectedIndex = -1;
	LinkBubble link;
	int delay = (int) (Math.random() * 90);
	int imageWidth, imageHeight;
	protected int ascent;
	FontMetrics metrics;
	int padX = 20, padY = 30, offsetX, offsetY;

	SpeechSprite(AnimationApplet applet, int group, int index, int x, int y,
			int width, int height, int speed) {
		this.applet = applet;
		this.group = group;
		this.index = index;
		place(x, y, width, height, speed);
	}

	void place(int x, int y, int width, int height, int speed) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Start on a random frame so sprites of one group are not animated in step.
		frame = applet.randomInt(applet.frameCount[group]);
		this.speed = speed;

		// if out of bubbles, start over
		if (applet.assignedLinks < applet.linkCount)
			chooseLink(-1, false);
		else
			applet.assignedLinks = 0;

		if (applet.randomInt(100) > 50)
			frameStep = 1;
		else
			frameStep = -1;
	}

	void drawFrame(Graphics g) {
		if (applet.frameImages[group][frame] == null)
			return;

		// Speed is the horizontal step per drawn frame; a negative speed moves left and never
		// triggers the exit check below.
		x += speed;

		if (x > applet.screenWidth) {
			frame = applet.randomInt(applet.frameCount[group]);
			if (applet.effectMode == 0) {
				// Scale factor from 0.20 to 1.19, e.g. randomInt returning 30 gives 0.5, halving
				// base size and speed.
				float size = ((float) (applet.randomInt(100) + 20) / 100f);
				place(-applet.randomInt(applet.screenWidth), (applet
						.randomInt(3 * applet.screenHeight / 4) + 20),
						(int) (size * applet.frameWidths[0]),
						(int) (size * applet.frameHeights[0]),
						(int) (size * applet.objSpeed));
			}
			else {
				// In loop mode the sprite keeps its size and restarts a full area width off the
				// left edge.
				x = -applet.screenWidth;
				applet.pendingObjects++;
				finished = true;
			}
			applet.layoutObjects(false);
		}

		// Reverse before the last two frames so frame + frameStep stays within 0 .. frameCount-1;
		// needs at least three frames per group.
		if (frame > applet.frameCount[group] - 3) {
			frameStep = -1;
		}
		else if (frame < 1) {
			frameStep = 1;
		}

		frame += frameStep;
		// Source rectangle is fixed at 75 by 65, so frame images are assumed to be that size.
		g.drawImage(applet.frameImages[group][frame], x, y, x + width, y + height, 0,
				0, 75, 65, applet);

		// bubbleTime counts down every frame; the bubble shows only while it stays positive.
		if (--bubbleTime > 0)
			drawBubble(g);

		// if budget is still valid, decrement budget now until it gets to
		// result in "time to refresh", when there are links to take.
		if ((applet.refreshInterval > 0) && (--delay < 0) && (applet.linkCount > 0))
			chooseLink(-1, (applet.showLinkAsSwitch == 1));
	}

	/**
	 * Measures the bubble once per text; metrics acts as the cache flag and is cleared whenever
	 * the text or display restarts.
	 */
	void layoutText(Graphics g) {
		if (metrics != null) {
			return;
		}

		g.setFont(new Font("Dialog", Font.PLAIN, fontSize));
		if (applet.bubbleImage != null) {
			imageWidth = applet.bubbleImage.getWidth(applet);
			imageHeight = applet.bubbleImage.getHeight(applet);
		}
		metrics = g.getFontMetrics();
		ascent = metrics.getMaxAscent();
		int len = getText().length();
		padX = 20;
		padY = 30;
		bubbleWidth = 200;
		offsetX = width + 25;
		offsetY = 0;
		// Number of full wrapped lines times line height; e.g. 400 px of text over 160 px usable
		// width gives 2 lines.
		bubbleHeight = (metrics.stringWidth(getText()) / (bubbleWidth - 2 * padX))
				* metrics.getHeight();
		if (bubbleHeight > 0) {
			// Extra room grows with text length and with screenWidth; from 2400 on the
			// divisor stays at 1.
			bubbleHeight += 90 + len / Math.max(1, 7 - applet.screenWidth / 400);
		}
		else {
			// Text fitting on one line gets a fixed small bubble with less vertical padding.
			bubbleHeight = 50;
			padY = 10;
		}
	}

	void selectLink(int index) {
		// Keeps applet.linkUsers equal to the number of sprites currently holding each link.
		if (selectedIndex > -1)
			applet.linkUsers[selectedIndex]--;
		selectedIndex = index;
		link = applet.links[index];
		applet.linkUsers[selectedIndex]++;

		if (applet.refreshInterval > 0)
			delay = applet.refreshInterval
					+ applet.randomInt(2 * (applet.refreshInterval));
	}

	boolean contains(int x, int y) {
		Rectangle r = new Rectangle(this.x, this.y, width, height);
		return r.inside(x, y);
	}

	boolean bubbleContains(int x, int y) {
		Rectangle r = new Rectangle(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
		return r.inside(x, y);
	}

	boolean openLink(int x, int y) {
		if (!contains(x, y))
			return false;
		if (link == null)
			return false;
		// A link opened less than ten seconds ago is ignored, so repeated clicks do not open it
		// again.
		if (link.url.equals("")
				|| ((System.currentTimeMillis() - link.time) < 10000))
			return false;
		else {
			if (applet.cursorComponent != null)
				applet.cursorComponent.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				URL url = new URL(link.url);
				applet.applet.getAppletContext().showDocument(url,
						applet.target);
				link.time = System.currentTimeMillis();
				return true;
			}
			catch (IOException ioe) {
				System.err.println("Failed to open " + link.url);
			}
			finally {
				if (applet.cursorComponent != null)
					applet.cursorComponent.setCursor(Cursor
							.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			return false;
		}
	}

	/**
	 * Returns 0 when the point misses the sprite, 1 when its bubble is already showing, 2 when the
	 * bubble was just started.
	 */
	int mouseOver(int x, int y) {
		if (!contains(x, y))
			return 0;
		else {
			// if another sprite's bubble is showing, hide it
			// and make this sprite the active one.
			if (applet.activeSprite > -1 && applet.activeSprite != index)
				applet.objects[applet.activeSprite].bubbleTime = 0;
			applet.activeSprite = index;

			if (bubbleTime > 0) {
				return 1;
			}
			else {
				restartDisplay();
				return 2;
			}
		}
	}

	void restartDisplay() {
		// Display time grows with text length, up to a tenth of the character count extra;
		// requires link to be non-null.
		bubbleTime = applet.tipsPeriod + (int) (Math.random() * link.text.length())
				/ 10;
		metrics = null; // size of text has changed, need to figure it out
						// again.
	}

	String getText() {
		if (link == null)
			return "";
		return link.text;
	}

	int mouseOverBubble(int x, int y) {
		if (!bubbleContains(x, y)) {
			if (!stayOpen) {
				// Leaving the bubble shortens its remaining display to at most ten frames unless
				// stayOpen is set.
				if (bubbleTime > 10) {
					bubbleTime = 10;
				}
			}
			return 0;
		}
		else {
			return 1;
		}
	}

	void drawBubble(Graphics g) {
		// if no text, short-circuit
		if (getText().equals(""))
			return;

		layoutText(g);

		g.setColor(applet.tipsColor);

		// if it won't fit above the sprite, draw it below with the image
		// flipped vertically
		if (y - bubbleHeight < 0) {
			bubbleX = x + offsetX + extraX;
			bubbleY = y + offsetY + extraY;
			if (bubbleX > applet.screenWidth - bubbleWidth)
				bubbleX = applet.screenWidth - bubbleWidth;
			if (bubbleY > applet.screenHeight - bubbleHeight)
				bubbleY = applet.screenHeight - bubbleHeight;
			if (applet.bubbleImage != null)
				g.drawImage(applet.bubbleImage, bubbleX, bubbleY, bubbleX
						+ bubbleWidth, bubbleY + bubbleHeight, 0, imageHeight,
						imageWidth, 0, applet);
			drawWrappedText(g, getText(), bubbleX + padX, bubbleY
					+ padY, bubbleX + bubbleWidth - padX, bubbleY + bubbleHeight
					- padY);
		}
		else {
			// draw above the sprite
			bubbleX = x + offsetX + extraX;
			bubbleY = y + offsetY + (aboveExtraY) - bubbleHeight;
			if (bubbleX > applet.screenWidth - bubbleWidth)
				bubbleX = applet.screenWidth - bubbleWidth;
			if (bubbleY > applet.screenHeight - bubbleHeight)
				bubbleY = applet.screenHeight - bubbleHeight;
			if (applet.bubbleImage != null)
				g.drawImage(applet.bubbleImage, bubbleX, bubbleY, bubbleX + bubbleWidth,
						bubbleY + bubbleHeight, 0, 0, imageWidth, imageHeight, applet);
			drawWrappedText(g, getText(), bubbleX + padX, bubbleY
					+ padY, bubbleX + bubbleWidth - padX, bubbleY + bubbleHeight
					- padY);
		}
	}

	void drawWrappedText(Graphics g, String text, int x, int y, int
			maxX, int maxY) {
		if (metrics == null)
			return;

		if (text != null) {
			int i = 0;
			int xx = x;
			int yy = y;

			// Stops when the next line would pass maxY or the text is used up; leftover text is
			// not drawn.
			while ((yy + metrics.getHeight() <= maxY) && (i != -1)) {
				// skip whitespace
				while ((i < text.length()) && (text.charAt(i) == ' ')) {
					i++;
					if (i >= text.length()) {
						break;
					}
				}

				int j = i;
				String word = null;
				int wordEnd = -1;

				// figure out next wrap point
				while (j >= i) {
					j = text.indexOf(' ', j);
					String newword;
					if (j == -1)
						newword = text.substring(i);
					else
						newword = text.substring(i, j);

					// if widening this word too far
					if (metrics.stringWidth(newword) + xx >= maxX) {
						break;
					}
					else {
						word = newword;
						wordEnd = j;
						if (j == -1)
							break;
					}
					j++;
				}

				// No whole word fits, so break the word by character width.
				if (word == null) {
					// the word itself is too long, needs to be chopped at
					// the wrap width as a character string.
					int k = i;
					int len = 0;
					while (k < text.length()) {
						int width = metrics.charWidth(text.charAt(k));
						if ((len + width + x) >= maxX)
							break;
						len += width;
						k++;
					}
					String newword = text.substring(i, k);

					drawTextLine(g, newword, xx, yy, maxX);
					i = k;
				}
				else {
					drawTextLine(g, word, xx, yy, maxX);
					i = wordEnd;
				}

				yy += metrics.getHeight();
			}

			// Clearing metrics makes layoutText re-measure on the next bubble draw.
			metrics = null;
		}
	}

	protected void drawTextLine(Graphics g, String line, int x, int y, int
			maxX) {
		int xx = x;
		int yy = y + ascent;
		// justify 0 centres, 1 keeps left aligned, 2 right aligns at maxX.
		if (justify != 1) {
			int len = metrics.stringWidth(line);
			if (justify == 0) {
				xx += (maxX - x - len) / 2;
			}
			else if (justify == 2) {
				xx = maxX - len;
			}
		}
		g.drawString(line, xx, yy);
	}

	void chooseLink(int index, boolean update) {
		if (index < 0)
			selectLink(applet.pickLink());
		else
			selectLink(index);

		if (update) {
			restartDisplay();
		}
	}

	void setBubble(LinkBubble linknew) {
		if (selectedIndex > -1)
			applet.linkUsers[selectedIndex]--;
		selectedIndex = -1;
		link = linknew;
		restartDisplay();
	}
}
