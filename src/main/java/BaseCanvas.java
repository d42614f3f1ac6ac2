import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas base of the game screen. Holds the static drawing, image and number helpers that
 * GameScreen and RoadScene share. Every image and region is anchored at its top-left corner.
 */
public abstract class BaseCanvas extends Canvas {
    private static final Random random = new Random();

    /**
     * Loads a numbered image, /&lt;id&gt;.png at the jar root.
     */
    public static Image loadImage(int id) {
        return loadImage("/" + id + ".png");
    }

    /**
     * Loads an image by path; a missing image gives null, which the drawing code skips where it
     * checks.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image with a transform: 1 flips it vertically, 2 mirrors it horizontally.
     */
    public static void drawImageFlip(Graphics g, Image img, int x, int y, int t) {
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, t);
    }

    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
        g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same, with a transform: 1 flips the region vertically (down arrows), 2 mirrors it
     * horizontally (left arrows).
     */
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int t) {
        int transform = Sprite.TRANS_NONE;
        if (t == 1) transform = Sprite.TRANS_MIRROR_ROT180;
        else if (t == 2) transform = Sprite.TRANS_MIRROR;
        g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws n characters of s from index i; the caller sets the colour.
     */
    public static void drawChars(String s, Graphics g, int i, int n, int x, int y) {
        g.drawSubstring(s, i, n, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(String s, Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Fills the quad whose two horizontal sides run from xa1 to xb1 at y1 and from xa2 to xb2 at
     * y2, in the current colour.
     */
    public static void fillTrapezoid(Graphics g, int xa1, int xb1, int y1, int xa2, int xb2, int y2) {
        g.fillTriangle(xa1, y1, xb1, y1, xb2, y2);
        g.fillTriangle(xa1, y1, xb2, y2, xa2, y2);
    }

    /**
     * Fills the quad whose two vertical sides run from yA1 to yB1 at x1 and from yA2 to yB2 at
     * x2, in the current colour.
     */
    public static void fillVerticalTrapezoid(Graphics g, int yA1, int yB1, int x1, int yA2, int yB2, int x2) {
        g.fillTriangle(x1, yA1, x1, yB1, x2, yB2);
        g.fillTriangle(x1, yA1, x2, yB2, x2, yA2);
    }

    /**
     * Size variant 0 (near) to 3 (far) of a road row, split at GameData.trackThresholds.
     */
    public static int variantOf(int row) {
        int v = 0;
        while (v < GameData.trackThresholds.length && row >= GameData.trackThresholds[v]) v++;
        return v;
    }

    /**
     * Uniform integer from lo up to, not including, hi.
     */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) return lo;
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
