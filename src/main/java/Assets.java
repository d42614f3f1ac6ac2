import javax.microedition.lcdui.Graphics;

/**
 * The boot screen shown while the screen state is 0: a bar that fills over ten frames.
 */
public final class Assets {
    private static int progress = 0;

    /**
     * Draws one frame of the boot screen and returns true once the bar is full.
     */
    public static boolean drawLoading(Graphics g) {
        if (progress < 10) progress++;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawRect(5, 270, 230, 10);
        g.fillRect(7, 272, progress * 226 / 10, 7);
        return progress == 10;
    }
}
