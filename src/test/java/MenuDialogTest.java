/*
 * Opens main-menu entries 6, 4, 7, 5 and 8 and checks what each dialog's keys do. Bit 4 of
 * dirtyFlags, which waitForDialog waits for, is read as the dialog being open, and -7 clearing it
 * as the dialog closing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Main-menu entries and the keys of the dialogs they open.
 */
public class MenuDialogTest {
    @Test
    public void helpChangesTopicAndPages() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(6);
        Game.waitForDialog(3);
        Game.press(-4);
        assertEquals(1, Game.field("categoryIndex"));
        // From topic 1, two presses of -3 give 2: one step back to 0, then a wrap to the highest
        // topic.
        Game.press(-3);
        Game.press(-3);
        assertEquals(2, Game.field("categoryIndex"));
        Game.press(-2);
        assertEquals(1, Game.field("pageIndex"));
        // Pages do not wrap: from page 1, two presses of -1 stop at 0.
        Game.press(-1);
        Game.press(-1);
        assertEquals(0, Game.field("pageIndex"));
        Game.press(-7);
        assertEquals(0, Game.field("dirtyFlags") & 4);
    }

    @Test
    public void rankingsChangeTrackBothWays() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(4);
        Game.waitForDialog(5);
        // A step back from track 0 wraps to 5; two steps forward then pass 0 and reach 1.
        Game.press(-3);
        assertEquals(5, Game.field("rankingTrack"));
        Game.press(-4);
        Game.press(-4);
        assertEquals(1, Game.field("rankingTrack"));
        Game.press(-7);
        assertEquals(0, Game.field("dirtyFlags") & 4);
    }

    @Test
    public void aboutScrollsWithinItsLines() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(7);
        Game.waitForDialog(6);
        Game.press(-1);
        assertEquals(0, Game.field("scrollOffset"));
        int lines = Game.field("lineCount");
        Game.press(-2);
        // -2 scrolls by one line only when the text has more lines than fit on a page.
        assertEquals(lines > Game.field("linesPerPage") ? 1 : 0, Game.field("scrollOffset"));
        Game.press(-7);
    }

    @Test
    public void shopOffersPurchaseAndUpgrade() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(5);
        Game.waitForDialog(4);
        Game.press(-2);
        Game.press(-5);
        Game.waitForScene(GameData.carUpgradeScene);
    }

    @Test
    public void exitNoReturnsAndYesLeavesTheGame() throws Exception {
        Game.toMenu();
        Game.openMenuEntry(8);
        Game.waitForDialog(7);
        Game.press(-7);
        assertEquals(0, Game.field("dirtyFlags") & 4);
        // The highlight is still on entry 8, so -5 opens the exit dialog again; -6 then confirms
        // leaving.
        Game.press(-5);
        Game.waitForDialog(7);
        Game.press(-6);
        for (int i = 0; i < 30 && MIDletBridge.getCurrentMIDlet() == Game.midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(Game.field("exitRequested") == 1);
    }
}
