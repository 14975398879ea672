import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;

/**
 * An animated object flying across the panel, carrying a link and its tool tips.
 */

class FlyObject {

    AdPanel   ad;
    int       x, y;      // position
    int       w, h;
    int       dx;        // direction
    int       sx = 1;    // step
    int       f;         // frame
    int       index;     // object index in ad.objects
    int       n;         // image set index in ad.bgImages
    boolean   done = false;

    int       fontSize = 12; // tips font size
    int       offsetX, offsetY;
    int       offsetUpY, offsetDownY;
    int       align = 1;
    int       valign;

    // tool tips drawing vars
    int       tx, ty;
    int       tw, th;

    // tool tips
    boolean   tag_extend = false;
    int       hovering;
    int       this_n = -1;
    LinkRecord link;

    /**
     * A random start from 0 to 89 keeps objects from switching links on the same frame.
     */
    int       counter = (int) (Math.random() * 90);

    int       a_w, a_h;

    protected int ascent;
    FontMetrics metrics;
    int       xdelta = 20, ydelta = 30;
    int       a_x, a_y;

    FlyObject(AdPanel panel, int imageSet, int pos, int x, int y, int width, int height,
              int speed) {
        ad = panel;
        n = imageSet;
        this.index = pos;
        setPosition(x, y, width, height, speed);
    }

    void setPosition(int x, int y, int w, int h, int step) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        f = ad.nextRandom(ad.frameCounts[n]);
        sx = step;

        // While sNext is below linkCount a new link is chosen; otherwise sNext wraps to 0 and the
        // current link stays.
        if (ad.sNext < ad.linkCount)
            setLink(-1, false);
        else
            ad.sNext = 0;
        // Random initial direction for stepping through the animation frames.
        if (ad.nextRandom(100) > 50)
            dx = 1;
        else
            dx = -1;
    }

    void paintStep(Graphics g) {
        // Nothing moves or draws until the current frame image exists.
        if (null == ad.bgImages[n][f])
            return;

        x += sx;
        // Past the right edge, effect style 0 respawns the object at a random negative x with a
        // random scale applied to size and speed. For example, if nextRandom(100) returns 50, the
        // ratio is 0.7 and a base width of 100 becomes 70. Other styles park the object off-screen
        // and mark it done.
        if (x > ad.screenWidth) {

            f = ad.nextRandom(ad.frameCounts[n]);

            if (ad.effectStyle == 0) {
                float ratio = (float) (20 + ad.nextRandom(100)) / 100;
                setPosition(-ad.nextRandom(ad.screenWidth),
                            20 + ad.nextRandom(ad.screenHeight * 3 / 4),
                            (int) (ratio * ad.imageWidths[0]),
                            (int) (ratio * ad.imageHeights[0]),
                            (int) (ratio * ad.objSpeed));
            } else {
                x = -ad.screenWidth;
                ad.launchedCount++;
                done = true;
            }
            ad.layoutObjects(false);
        }

        // dx turns back near both ends so f bounces between 0 and frames - 2 and always indexes a
        // valid frame.
        if (f > ad.frameCounts[n] - 3) {
            dx = -1;
        } else if (f < 1) {
            dx = 1;
        }
        f += dx;

        // The fixed 75x65 source rectangle is scaled to w by h.
        g.drawImage(ad.bgImages[n][f], x, y, x + w, y + h, 0, 0, 75, 65, ad);
        // hovering counts down once per paint; tips are drawn only while it is positive.
        hovering--;
        if (hovering > 0)
            paintToolTips(g);

        // With linkPeriod positive, the object switches to another link when counter runs out and
        // there are links; setLink starts a new counter.
        if (ad.linkPeriod > 0) {
            counter--;
            if (counter < 0 && ad.linkCount > 0) {
                setLink(-1, true);
            }
        }
        return;
    }

    /** Measure the tool tips once, until the metrics are reset.
     */
    void measureToken(Graphics g) {
        // The result is cached until metrics is set to null, which resetTagCounter and wrapText
        // both do.
        if (null != metrics)
            return;

        g.setFont(new Font("Dialog", Font.PLAIN, fontSize));

        if (null != ad.tipImage) {
            a_w = ad.tipImage.getWidth(ad);
            a_h = ad.tipImage.getHeight(ad);
        }
        metrics = g.getFontMetrics();
        ascent = metrics.getMaxAscent();

        int leng = getText().length();
        // to calculate a rectangle from text length and image length, linear
        xdelta = 20;
        ydelta = 30;
        tw = 200;
        a_x = w + 25;
        a_y = 0;

        // Integer division gives whole wrapped lines times line height. For example, text 480 wide
        // over 160 usable gives 3 lines; at height 15 that is 45. Adding 90 + 60 / (7 - 800 / 400)
        // for 60 characters on an 800-wide screen gives 147; from 2400 wide the divisor stays at 1.
        // Text narrower than one line gives 0 and takes the fixed 50-high box.
        th = metrics.stringWidth(getText()) / (tw - 2 * xdelta) * metrics.getHeight();
        if (th > 0) {
            th += 90 + leng / Math.max(1, 7 - ad.screenWidth / 400);
        } else {
            th = 50;
            ydelta = 10;
        }
    }

    void setLink(int i) {
        // linkHits counts how many objects show each link, so the old link is released before the
        // new one is counted.
        if (this_n > -1) {
            ad.linkHits[this_n]--; // the old link loses one user
        }

        this_n = i;
        link = ad.links[this_n];
        ad.linkHits[this_n]++;

        if (ad.linkPeriod > 0) {
            counter = ad.linkPeriod + ad.nextRandom(2 * ad.linkPeriod);
        }
    }

    boolean isContain(int x, int y) {
        return new Rectangle(this.x, this.y, w, h).inside(x, y);
    }

    boolean isContainAppendix(int x, int y) {
        return new Rectangle(tx, ty, tw, th).inside(x, y);
    }

    /** Handle click event: opens the link of this object.
     */
    boolean triggered(int x, int y) {
        boolean result = false;
        if (false == isContain(x, y))
            return result;

        if (null == link)
            return result;

        if (!link.url.equals("")) {
            // A link opens at most once every 10 seconds; the time is recorded only after
            // showDocument succeeds.
            if (System.currentTimeMillis() - link.opened >= 10 * 1000) {
                if (null != ad.frame)
                    ad.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                try {
                    URL url = new URL(link.url);
                    ad.host.getAppletContext().showDocument(url, ad.target);
                    link.opened = System.currentTimeMillis();
                    result = true;
                } catch (IOException ex) {
                    System.err.println("Failed to open " + link.url);
                } finally {
                    if (null != ad.frame)
                        ad.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
        return result;
    }

    /** Handle press event.
     */
    int press(int x, int y) {
        int result = 0;
        if (false == isContain(x, y))
            return result;

        // Only one object shows tips at a time, so the previous one is silenced.
        if (ad.hoveringIndex > -1 && ad.hoveringIndex != index) {
            ad.objects[ad.hoveringIndex].hovering = 0;
        }
        ad.hoveringIndex = index;

        // Returns 0 on a miss, 1 if tips were already showing, and 2 if tips have just been
        // started.
        if (hovering > 0) {
            result = 1;
        } else {
            resetTagCounter();
            result = 2;
        }

        return result;
    }

    /** Reset the tips display counter.
     */
    void resetTagCounter() {
        // Needs a non-null link. Adds a random bonus up to a tenth of the text length; for
        // example, 50 characters add 0 to 4.
        hovering = ad.tipsPeriod + (int) (Math.random() * link.text.length()) / 10;
        metrics = null;
    }

    String getText() {
        if (null == link)
            return "";
        return link.text;
    }

    int hover(int x, int y) {
        boolean hit = isContainAppendix(x, y);
        if (hit) {
            return 1;
        } else {
            // Leaving the tips box cuts the remaining display to 10 paints unless tag_extend is
            // set.
            if (!tag_extend && hovering > 10)
                hovering = 10; // decrease tag
            return 0;
        }
    }

    void paintToolTips(Graphics g) {
        if (getText().equals(""))
            return;

        measureToken(g);

        g.setColor(ad.tipsColor);
        // Without room above, the tip is drawn below and the image is flipped by swapping the
        // source y bounds.
        if (y - th < 0) {
            // draw down
            tx = x + a_x + offsetX;
            ty = y + a_y + offsetDownY;

            // Clamp so the box stays inside the right and bottom edges.
            if (tx > ad.screenWidth - tw)
                tx = ad.screenWidth - tw;
            if (ty > ad.screenHeight - th)
                ty = ad.screenHeight - th;
            if (null != ad.tipImage) {
                g.drawImage(ad.tipImage, tx, ty, tx + tw, ty + th, 0, a_h, a_w, 0, ad);
            }
            wrapText(g, getText(), tx + xdelta,
                     ty + ydelta,
                     tx + tw - xdelta,
                     ty + th - ydelta);
        } else {
            tx = x + a_x + offsetX;
            ty = y + a_y + offsetUpY - th;

            if (tx > ad.screenWidth - tw)
                tx = ad.screenWidth - tw;
            if (ty > ad.screenHeight - th)
                ty = ad.screenHeight - th;
            if (null != ad.tipImage) {
                g.drawImage(ad.tipImage, tx, ty, tx + tw, ty + th, 0, 0, a_w, a_h, ad);
            }
            wrapText(g, getText(), tx + xdelta,
                     ty + ydelta,
                     tx + tw - xdelta,
                     ty + th - ydelta);
        }
    }

    void wrapText(Graphics g, String text, int minX, int minY, int maxX, int maxY) {
        if (null == metrics)
            return;

        if (null == text)
            return;

        int x = minX;
        int y = minY;
        int i = 0;

        // Draw the text word by word, on a new line each time the next word
        // would pass the right margin
        while ( (y + metrics.getHeight() <= maxY) && (i != -1)
            ) {
            // Skip leading spaces before the next line.
            while (i < text.length() && text.charAt(i) == ' ') {
                i++;
                if (i >= text.length())
                    break;
            }
            int end = -1;
            String s = null;
            String s2 = null;
            // Extend the candidate one word at a time; s2 keeps the longest prefix that still
            // fits, and old_i++ steps past the found space.
            for (int old_i = i; old_i >= i; old_i++) {
                old_i = text.indexOf(' ', old_i);
                if (old_i == -1)
                    s = (text.substring(i));
                else
                    s = (text.substring(i, old_i));

                if (metrics.stringWidth(s) + x >= maxX)
                    break;
                s2 = s;
                end = old_i;
                if (old_i == -1)
                    break;
            }

            // Not even one word fits, so the line is cut at the last character that fits.
            if (null == s2) {
                // not even one word fits, break inside the word
                int w = 0;
                int sum = 0;
                int k;
                for (k = i; k < text.length(); k++) {
                    w = metrics.charWidth(text.charAt(k));
                    if (sum + w + minX < maxX)
                        sum += w;
                    else
                        break;
                }
                drawLine(g, text.substring(i, k), x, y, maxX);
                i = k;

            } else {
                drawLine(g, s2, x, y, maxX);
                // end is -1 when the rest of the text fit, which ends the outer loop.
                i = end;
            }
            y += metrics.getHeight();
        }
        // Clearing metrics makes the next paint measure again.
        metrics = null;
        return ;
    }

    protected void drawLine(Graphics g, String line, int x, int y,
                            int maxX) {
        int x2 = x;
        y += ascent;
        // align 1 draws left, 0 centres and 2 right-aligns.
        if (align != 1) {
            int width = metrics.stringWidth(line);

            if (align == 0)
                x2 = x + (maxX - x - width) / 2;
            else if (align == 2)
                x2 = maxX - width;
        }
        g.drawString(line, x2, y);
    }

    void setLink(int linkIndex, boolean redraw) {

        // A negative index lets ad.generateIndex choose the link.
        if (linkIndex < 0) {
            setLink(ad.generateIndex());
        } else {
            setLink(linkIndex);
        }
        if (redraw) {
            resetTagCounter();
        }
    }

    void setLink(LinkRecord newLink) {

        if (this_n > -1) {
            ad.linkHits[this_n]--; // the old link loses one user
        }
        link = newLink;
        // -1 keeps a later setLink(int) from releasing a usage count this link never took.
        this_n = -1;
        resetTagCounter();
    }

}
