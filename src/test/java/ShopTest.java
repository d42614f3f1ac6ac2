/*
 * Drives the running game through the Game helper to test the shop. Each test opens a shop scene
 * with a chosen coin balance, moves the selection with key presses, and confirms. It then reads
 * coins, unlock flags or stat levels back from game state. The refusal test edits the arrays
 * returned by Game.get directly to set up each case, and puts them back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 猪猪商城: buying a car and upgrading a stat, and the refusals.
 */
public class ShopTest {
    /**
     * An entry of 1 presses -2 once in dialog 4 before confirming, so it picks a different option
     * than entry 0. The 500 ms sleep comes before callers read state.
     */
    static void openShop(int entry, int scene, int coins) throws Exception {
        Game.toMenu();
        Game.set("coins", coins);
        Game.openMenuEntry(5);
        Game.waitForDialog(4);
        if (entry == 1) Game.press(-2);
        Game.confirmTo(scene);
        Thread.sleep(500);
    }

    @Test
    public void purchaseUnlocksAndSavesTheCar() throws Exception {
        openShop(0, GameData.carBuyScene, 100000);
        byte[] types = (byte[]) Game.get("availableTypes");
        boolean[] unlocked = (boolean[]) Game.get("unlocked");
        int card = Game.field("cardIndex");
        // Steps through cards until one shows a type not yet unlocked. If every type is unlocked,
        // this loop never ends.
        while (unlocked[types[card]]) {
            Game.press(-2);
            card = Game.field("cardIndex");
        }
        int type = types[card];
        Game.press(-5);
        Game.waitForDialog(22);
        Game.press(-5);
        Game.waitForDialog(15);
        assertTrue(unlocked[type]);
        // For example, if the price is 3000, the coins must drop from 100000 to 97000.
        assertEquals(100000 - GameData.carPrices[type], Game.field("coins"));
        // The purchase is in the save record.
        unlocked[type] = false;
        // The flag was cleared in memory first, so the next assertion passes only if loadGame
        // restores it from the save.
        Game.call("loadGame", new Class<?>[0]);
        assertTrue(((boolean[]) Game.get("unlocked"))[type]);
    }

    @Test
    public void upgradeRaisesOneLevelForItsPrice() throws Exception {
        openShop(1, GameData.carUpgradeScene, 100000);
        byte[][] levels = (byte[][]) Game.get("ownedCarLevels");
        byte[] types = (byte[]) Game.get("ownedCarTypes");
        int stat = Game.field("statIndex");
        int before = levels[0][stat];
        Game.press(-5);
        assertEquals(before + 1, ((byte[][]) Game.get("ownedCarLevels"))[0][stat]);
        // Only the first owned car, index 0, is checked.
        assertEquals(100000 - GameData.upgradePrices[types[0]], Game.field("coins"));
    }

    @Test
    public void refusalsTakeNoCoins() throws Exception {
        // Not enough coins for a car, and a car already owned.
        openShop(0, GameData.carBuyScene, 0);
        byte[] types = (byte[]) Game.get("availableTypes");
        boolean[] unlocked = (boolean[]) Game.get("unlocked");
        while (unlocked[types[Game.field("cardIndex")]]) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.waitForDialog(15);
        assertEquals(GameData.notEnoughCoinsText, Game.get("message"));
        Game.press(-5);
        // Marks the shown card as owned so the next confirm hits the already-bought refusal.
        unlocked[types[Game.field("cardIndex")]] = true;
        Game.press(-5);
        Game.waitForDialog(15);
        assertEquals(GameData.alreadyBoughtText, Game.get("message"));
        assertFalse(Game.field("coins") != 0);
        // Undoes the forced flag for the following part of the test.
        unlocked[types[Game.field("cardIndex")]] = false;
        // Not enough coins for an upgrade, then a stat at its cap.
        openShop(1, GameData.carUpgradeScene, 0);
        int stat = Game.field("statIndex");
        byte[][] levels = (byte[][]) Game.get("ownedCarLevels");
        int before = levels[0][stat];
        Game.press(-5);
        Game.waitForDialog(15);
        assertEquals(before, levels[0][stat]);
        Game.press(-5);
        byte cap = GameData.carUpgradeCaps[((byte[]) Game.get("ownedCarTypes"))[0]][stat];
        // Setting the stat to its cap and refilling coins leaves the cap as the only reason a
        // raise could be refused.
        levels[0][stat] = cap;
        Game.set("coins", 100000);
        Game.press(-5);
        assertEquals(cap, levels[0][stat]);
        assertEquals(100000, Game.field("coins"));
    }
}
