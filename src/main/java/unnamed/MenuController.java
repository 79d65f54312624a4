/*
 * Builds and opens the shop menus for a GameCanvas. openShopMenu shows the first-level menu, with
 * equipment or item labels chosen by shopType. openItemMenu lists goods through buildItemList,
 * which fills GameCanvas.goodsIndex and goodsPrice in step with the labels it returns, so menu
 * entry i maps to goodsIndex[i] and goodsPrice[i]. Both methods set GameCanvas.screen to select
 * the canvas screen.
 */
package unnamed;

public class MenuController {

    Menu buyMenu = null;

    Menu selectMenu = null;

    Menu listMenu = null;

    int shopType;

    int cursor;

    int filterMode;

    GameCanvas game;

    int lastIndex;

    public MenuController(GameCanvas canvas) {
        game = canvas;
    }

    public String[] buildItemList() {
        int count = 0;
        String[] items = null;

        int start = 0;
        int end = 47;

        // shopType 0 scans ids 0 to 47 inclusive and shopType 1 scans ids 48 to 56. Any other
        // shopType scans 0 to 47 but matches nothing, so the result is null.
        if (shopType == 1) {
            start = 48;
            end = 56;
        }

        for (int i = start; i <= end; i++) {
            int price = GameCanvas.getItemStat(i, 5);

            // In filterMode 1 the price is halved by integer division, so 25 becomes 12.
            if (filterMode == 1) {
                price /= 2;
            }

            // Called for every id, before the count is checked.
            game.refreshItemCounts();

            // filterMode 0 takes every id in the range, while filterMode 1 takes only ids whose
            // itemCounts count is above 0. The test is the same for both shop types.
            if (((shopType == 0) && ((filterMode == 0) || ((filterMode == 1) && (GameCanvas.itemCounts[i] > 0))))
                    || ((shopType == 1) && ((filterMode == 0) || ((filterMode == 1) && (GameCanvas.itemCounts[i] > 0))))) {
                GameCanvas.goodsIndex[count] = ((byte) i);
                GameCanvas.goodsPrice[count] = price;

                count++;
            }
        }

        if (count > 0) {
            items = new String[count];

            for (int i = 0; i < count; i++) {
                // In filterMode 1 the label adds the itemCounts count after the × sign, ahead of the
                // price and coin suffix.
                if (filterMode == 1) {
                    items[i] = new StringBuffer().append(GameCanvas.itemNames[GameCanvas.goodsIndex[i]]).append("×").append(GameCanvas.itemCounts[GameCanvas.goodsIndex[i]]).append(" / ").append(GameCanvas.goodsPrice[i]).append("金币").toString();
                } else {
                    items[i] = new StringBuffer().append(GameCanvas.itemNames[GameCanvas.goodsIndex[i]]).append(" / ").append(GameCanvas.goodsPrice[i]).append("金币").toString();
                }
            }
        }

        // Null when nothing matched; otherwise one label per filled goodsIndex slot.
        return items;
    }

    public void openItemMenu() {
        String[] items = buildItemList();

        // With nothing to list, buyMenu is cleared, screen becomes 18 and a message dialog is
        // shown instead of a menu.
        if (items == null) {
            buyMenu = null;
            GameCanvas.screen = 18;
            game.dialog.showDialog("没有任何物品", 0, true, false);
        } else {
            selectMenu = new Menu(null, items, 0, 25, 6, 1, 150);
            selectMenu.centerHorizontally();
            selectMenu.showFrame = true;
            selectMenu.labelColor = 65280;

            GameCanvas.screen = 112;
            // Resets the purchase count and the buying flag for the new list.
            GameCanvas.buyCount = 0;
            GameCanvas.buying = false;
        }
    }

    public void openShopMenu() {
        if (shopType == 0) {
            // The labels are copied into a fresh array, so the Menu is never given GameCanvas's
            // array itself.
            String[] labels = new String[GameCanvas.buyEquipLabels.length];

            for (int i = 0; i < GameCanvas.buyEquipLabels.length; i++) {
                labels[i] = GameCanvas.buyEquipLabels[i];
            }

            buyMenu = new Menu(null, labels, 0, 40, 2, 1, 78);
            buyMenu.centerHorizontally();
            buyMenu.showFrame = true;
            GameCanvas.screen = 109;
        } else {
            String[] labels = new String[GameCanvas.buyItemLabels.length];

            for (int i = 0; i < GameCanvas.buyItemLabels.length; i++) {
                labels[i] = GameCanvas.buyItemLabels[i];
            }

            buyMenu = new Menu(null, labels, 0, 40, 2, 1, 78);
            buyMenu.centerHorizontally();
            buyMenu.showFrame = true;
            GameCanvas.screen = 109;
        }
    }
}
