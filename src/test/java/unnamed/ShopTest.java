/*
 * Drives the merchant's shop through the emulator with key presses. It buys two of the first
 * equipment item, is refused an item it can't afford, sells one back at half price, and tries to
 * sell with nothing owned. A last test builds the goods lists directly on a MenuController.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: the shop. */
@RunWith(InEmulator.class)
public class ShopTest {
    /** Talks to the merchant and opens his shop of the given type (option 1 equipment, 2 items). */
    void openShop(int option) throws Exception {
        // Returns only once state 109 is reached, where buyMenu has focus, so the keys that follow
        // go to that menu.
        Emu.choose("商人", option);
        Emu.waitState(109);
    }

    @Test
    public void buyTwoSellOneAndBeRefusedWithTooLittleGold() throws Exception {
        GameCanvas game = Emu.newGame();
        // 100 gold covers two of item 0 (40 gold), but, as the refusal below shows, not item 47.
        game.gold = 100;
        openShop(1);
        Emu.key('5');
        Emu.waitState(112);
        Emu.key('5');
        Emu.key(Emu.RIGHT);
        Emu.key('5');
        // 100 − 60 means each of the two pieces of item 0 cost 20. The script variable money
        // follows the gold.
        assertEquals(60, game.gold);
        assertEquals(2, GameCanvas.itemCounts[0]);
        assertEquals(60, ScriptEngine.getVariableValue("money"));

        // UP on the first entry wraps to the last one, index 47 of the 48 equipment goods.
        Emu.key(Emu.UP);
        Emu.key('5');
        Emu.key('5');
        Emu.waitState(11);
        assertEquals("金钱不足", GameCanvas.messageLines[0]);
        Emu.waitState(112);
        // The refusal leaves gold and stock as they were and returns focus to the goods list on
        // the same entry.
        assertEquals(60, game.gold);
        assertEquals(0, GameCanvas.itemCounts[47]);
        assertSame(game.menuController.selectMenu, Menu.focused);
        assertEquals(47, game.menuController.selectMenu.selectedIndex);

        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitState(109);
        assertSame(game.menuController.buyMenu, Menu.focused);
        // DOWN on buyMenu picks selling. The list entry shows the count held and the sell price,
        // half of the 20 paid.
        Emu.key(Emu.DOWN);
        Emu.key('5');
        Emu.waitState(112);
        assertEquals("木剑×2 / 10金币", game.menuController.selectMenu.items[0]);
        Emu.key('5');
        Emu.key('5');
        // Selling one piece adds its 10 gold: 60 + 10 = 70.
        assertEquals(70, game.gold);
        assertEquals(1, GameCanvas.itemCounts[0]);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitMap();
    }

    @Test
    public void sellingWithNothingToSellSaysSo() throws Exception {
        Emu.newGame();
        openShop(1);
        Emu.key(Emu.DOWN);
        Emu.key('5');
        Emu.waitState(11);
        assertEquals("没有任何物品", GameCanvas.messageLines[0]);
        Emu.key('5');
        Emu.waitMap();
    }

    @Test
    public void listsCoverEachShopsGoodsAndSellAtHalfPrice() throws Exception {
        GameCanvas game = Emu.start();
        MenuController shop = new MenuController(game);
        shop.shopType = 0;
        // The equipment shop (type 0) lists all 48 equipment items, each priced at its item stat
        // 5.
        assertEquals(48, shop.buildItemList().length);
        assertEquals(GameCanvas.getItemStat(47, 5), GameCanvas.goodsPrice[47]);
        shop.shopType = 1;
        String[] items = shop.buildItemList();
        // The item shop (type 1) lists 9 goods, whose item indices start at 48.
        assertEquals(9, items.length);
        assertEquals(48, GameCanvas.goodsIndex[0]);
        // filterMode 1 lists what the player owns. With nothing owned, buildItemList returns null
        // rather than an empty array.
        shop.filterMode = 1;
        assertNull(shop.buildItemList());
        GameCanvas.itemCounts[49] = 3;
        items = shop.buildItemList();
        assertEquals(1, items.length);
        // The sell price is half of stat 5, rounded down by integer division, so item 49 sells for
        // 40.
        assertEquals(GameCanvas.getItemStat(49, 5) / 2, GameCanvas.goodsPrice[0]);
        assertEquals("大还丹×3 / 40金币", items[0]);
    }
}
