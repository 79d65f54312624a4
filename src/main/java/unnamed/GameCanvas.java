/*
 * The game's canvas and loop. play() starts one thread that loads the data tables and images,
 * creates the script engine (dialog), the battle (battleScene) and the shop (menuController), runs
 * the opening script and then loops: keys, update, paint, sleep frameMillis ms. screen selects the
 * screen that is drawn and takes the keys; a script runs while ScriptEngine.state is 3 and the map
 * (18) or a finished loading screen (2) is shown, and a screen that a script opened hands control
 * back with setState(3) or restoreState() when it is done.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import m.GameMidlet;

/**
 * Besides the loop, the class holds the game's shared state in static fields and fills it from
 * comma-separated text tables under /data, including tables that Fighter, Enemy, Hero, SkillEffect
 * and BattleScreen read. Key codes become bit flags: keyState follows the keys held now, while
 * keyPending gathers presses between ticks and update copies it into keyHit, which the is...Held
 * tests read. On the map each tick moves every actor, then the player while no script runs, then
 * the camera. saveGame and loadGame write and read the progress as one record-store record whose
 * fields must stay in the same order in both methods.
 */
public class GameCanvas extends Canvas implements Runnable {
    // screens that GameCanvas opens itself
    static final int STATE_OPTION = 30;
    static final int STATE_LOAD = 31;
    static final int STATE_REVIVE = 32;

    /**
     * Each key is its own bit so several can be held at once in one int: holding up and OK gives
     * keyState 1 | 16 = 17.
     */
    static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_OK = 16, KEY_LEFT_SOFT = 32,
            KEY_RIGHT_SOFT = 64;

    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Read once when the class loads; text painting uses it as the line height, often plus a few
     * pixels of gap.
     */
    static int fontHeight = smallFont.getHeight();
    static int whiteColor = 0xFFFFFF;
    static int colorYellow = 0xFFFF00;
    static int colorRed = 0xFF0000;
    static int bgColor = 0x000000;
    static int panelX = 0;
    static int panelY = 0;
    /**
     * The same 240 by 320 size appears as literals in paint, centerCamera and the snow code, so
     * these two fields do not resize anything by themselves.
     */
    static int boxWidth = 240;
    static int boxHeight = 320;
    /**
     * Seeded with the clock when the class loads, so notice picks differ from run to run.
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * The game starts on screen 18, so update and paint go through the map path as soon as
     * configLoaded work is done.
     */
    static int screen = 18;
    /**
     * Screen that dialog, story, film and loading screens go back to when they close; closeDialog
     * and the story cases read it.
     */
    static int returnScreen = 18;
    static int screenState2;
    /**
     * Target tick length in ms: run sleeps off the rest of it, and the timed message on screen 11
     * counts its countdown down by this much per tick.
     */
    static int frameMillis = 50;
    static int tickCount;
    static int loadingTicks;
    static int loadingTextX;

    static Image arrowDownImage, arrowImage, filmImage, timerDigits, timerIcon, cursorImage, fontBackImage,
            fontBorderImage, itemIcons, snowImage, menuBgImage;
    /**
     * Keyed by resource path only, so the first load of a path decides the Image that every later
     * loadAction of that path shares.
     */
    static Hashtable imageCache = new Hashtable();

    public static MidiPlayer audioPlayer;
    static String currentMusic;
    // above 0 while music is on
    static int battleState = 1;

    // game data, filled from /data when the game starts
    static int[][] stats;
    /**
     * exps[m][0] is the experience gathered and exps[m][1] what the next level needs; stats[m]
     * above holds 11 ints per member, where 0 and 1 are current hp and mp capped by 6 and 7, and 8
     * is the level.
     */
    static long[][] exps;
    static String[] characterNames;
    static String[] itemNames;
    static String[] itemDescriptions;
    static int[] itemCounts;
    static int[][] itemStats;
    static int[][] attributes;
    static int[][] memberGrowth;
    static String[] notices;
    static String noticeText;
    /**
     * Parallel to the rows of the shop list: updateShopList reads the good's item index and its
     * price at the same selectedIndex.
     */
    static byte[] goodsIndex = new byte[64];
    static int[] goodsPrice = new int[64];
    static String[] buyEquipLabels = {"购买装备", "出售装备"};
    static String[] buyItemLabels = {"购买道具", "出售道具"};
    static int[] expRewards = new int[10];
    static int[] goldRewards = new int[10];
    static byte[] lastMoveKeys = {-1, -1};
    static byte[] itemSlots = {-1, -1};
    static int buyCount;
    static boolean buying;

    /**
     * Element 0 is always the player after newGame or enterMap, which is why the loops that look
     * for other actors start at 1 while drawing and updating start at 0.
     */
    static Vector actors = new Vector();
    static Vector actors2 = new Vector();
    static Vector slots = new Vector();
    static Vector party = new Vector();
    static Hero player;
    static int eventCounter;
    static byte heroIndex;
    static Menu bagMenu;
    static int cameraX, cameraY;

    static boolean bonusActive, exclusiveMode, chaseOn;
    static int bonusStage;
    /**
     * timeLimit is in seconds and timerStart in milliseconds; updateBonus and paintMap multiply or
     * divide by 1000 to compare them.
     */
    static long timeLimit, timerStart, pauseStart, pauseEnd;
    static String winScript, loseScript;
    /**
     * One [x, y] waypoint per row, handed to the runner in order by updateBonus.
     */
    static int[][] chaseRoute;
    static int tooCloseDistance, tooFarDistance;

    static boolean autoFire, cheatTriggered, busy, isTimerOn, isSoundReady, hideBackground, isFlying, isItemUsed,
            firstMap, gameLocked, overlayOn, configLoaded, hardMode;
    static int bagCursor, deathCount, monsterCount;
    static String awaitedActor, currentMap, statusMessage, filmCaption;
    static String[] storyLines, speechLines, messageLines;
    static int storyMode, storyPos, storyEnd;
    static ScrollText storyScroller;
    static boolean alignLeft;

    /**
     * keyState holds the keys down now; keyPending collects presses since the last tick, and
     * keyReleased never clears it, so a press and release inside one tick still reaches keyHit for
     * exactly one tick.
     */
    static int keyState, keyHit, keyPending;

    ScriptEngine dialog;
    BattleScreen battleScene;
    MenuController menuController;
    CollisionMap collision;
    LoadingPanel animation;
    Image progressImage, background, portraitImage;
    Menu messageBox, optionMenu, loadMenu, reviveMenu;
    ScrollText infoPanel;
    String[] optionLabels;
    String optionTitle, hintText, awaitedMover, nameLabel, blockingName, encounterName;
    Hero bubbleTarget;
    Object encounter;
    int bubbleTimer, textLine, charIndex, cursorDir, speechIndex, textOffset, countdown, animStep;
    boolean pageFlag, inMenu2, clearBackground;
    int fadeTarget, fadeAlpha, fadeStep;
    int gold, keyCount, goldBonusLevel, expBonusLevel, itemKinds;
    boolean[][] skillLearned;
    boolean encounterOn, mapEncounter, hitBlocker, hitTrigger, canAttack, canMove, snowOn;
    byte savedDirection;
    int minEncounterSteps, maxEncounterSteps, encounterSteps, flashTick, snowflakeCount, routeStep;
    Particle[] snowflakes;
    int savedCameraX, savedCameraY, spawnX, pending, restartX, restartY, savedPlayerX, savedPlayerY;
    Thread thread;

    public GameCanvas() {
        // Full-screen mode makes the whole 240 by 320 area the canvas that paint fills.
        setFullScreenMode(true);
    }

    public void play() {
        // A second call finds thread set and does nothing, so only one game loop ever runs.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        try {
            // The order matters: newGame reads characterNames, memberGrowth and Fighter.expTable
            // from loadData and writes into battleScene and dialog, so all three must exist first.
            loadData();
            loadMenuImages();
            dialog = new ScriptEngine(this);
            battleScene = new BattleScreen(this);
            menuController = new MenuController(this);
            configLoaded = true;
            newGame();
            dialog.loadScript("/start.s");
        } catch (Exception e) {
            // Any failure during setup ends the thread here, before the loop, so nothing is
            // updated or painted afterwards.
            e.printStackTrace();
            return;
        }
        // Runs until the midlet clears GameMidlet.instance; an exception in one tick is printed
        // and the next tick goes on.
        while (GameMidlet.instance != null) {
            long start = System.currentTimeMillis();
            try {
                update();
                repaintNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sleeps what is left of the tick, at least 5 ms: a 30 ms tick waits 20 ms, a 48 ms
            // tick would wait 2 but sleeps 5.
            long wait = frameMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    void repaintNow() {
        repaint();
        // serviceRepaints blocks until the requested paint has finished, so update and paint never
        // overlap within the loop.
        serviceRepaints();
    }

    // ==================== DATA ====================

    static String[][] readTable(String name) {
        Vector rows = new Vector();
        try {
            // The whole resource is decoded as UTF-8 before splitting, so multi-byte characters in
            // names and descriptions survive.
            String text = new String(ImageDrawer.readAllBytes("".getClass().getResourceAsStream(name)), "UTF-8");
            String[] lines = ImageDrawer.splitString(text, '\n');
            for (int i = 0; i < lines.length; i++) {
                // Trimming also drops a trailing carriage return; empty lines and lines starting
                // with '#' yield no row, so "a,b\n#x\n\n" gives the single row {a, b}.
                String line = lines[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    rows.addElement(ImageDrawer.splitString(line, ','));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a read failure the rows gathered so far are still returned, and an unreadable
        // resource gives an empty table.
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * Parses every cell from index from to the end of the row, trimmed: {"x", "y", "3", " 4"} with
     * from 2 gives {3, 4}; a cell that is not a number throws NumberFormatException out of
     * loadData.
     */
    static int[] ints(String[] row, int from) {
        int[] values = new int[row.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(row[from + i].trim());
        }
        return values;
    }

    /**
     * Each table is read in turn and its columns are spread over parallel arrays; a row shorter
     * than the columns read throws out of loadData and stops the start of the game.
     */
    static void loadData() {
        String[][] t = readTable("/data/goods.txt");
        itemNames = new String[t.length];
        itemDescriptions = new String[t.length];
        itemStats = new int[t.length][];
        for (int i = 0; i < t.length; i++) {
            itemNames[i] = t[i][0];
            itemDescriptions[i] = t[i][1];
            itemStats[i] = ints(t[i], 2);
        }
        t = readTable("/data/fighters.txt");
        // The number of fighter rows becomes the first sprite id that Fighter serves from its own
        // frameFileNames table.
        Fighter.actionBase = t.length;
        Fighter.labels = new String[t.length];
        Fighter.imageFiles = new String[t.length];
        Fighter.paletteFiles = new String[t.length];
        attributes = new int[t.length][];
        for (int i = 0; i < t.length; i++) {
            Fighter.labels[i] = t[i][0];
            Fighter.imageFiles[i] = t[i][1];
            // A cell cannot hold ',' because that separates the cells, so palette lists are
            // written with ';' and turned back into ',' here.
            Fighter.paletteFiles[i] = t[i][2].replace(';', ',');
            attributes[i] = ints(t[i], 3);
        }
        // Enemy shares the very same arrays as Fighter, so a change to one table is seen through
        // both classes.
        Enemy.names = Fighter.labels;
        Enemy.animNames = Fighter.imageFiles;
        Enemy.imageNames = Fighter.paletteFiles;
        t = readTable("/data/heroes.txt");
        Hero.frameNames = new String[t.length];
        Hero.imageNames = new String[t.length];
        Hero.captions = new String[t.length];
        Hero.widths = new byte[t.length];
        Hero.speeds = new byte[t.length];
        for (int i = 0; i < t.length; i++) {
            Hero.captions[i] = t[i][0];
            Hero.frameNames[i] = t[i][1];
            Hero.imageNames[i] = t[i][2].replace(';', ',');
            // The byte cast keeps only the low eight bits, so widths and speeds must lie between
            // -128 and 127.
            Hero.widths[i] = (byte) Integer.parseInt(t[i][3]);
            Hero.speeds[i] = (byte) Integer.parseInt(t[i][4]);
        }
        t = readTable("/data/skills.txt");
        SkillEffect.names = new String[t.length];
        SkillEffect.descriptions = new String[t.length];
        SkillEffect.animNames = new String[t.length];
        SkillEffect.imageNames = new String[t.length];
        BattleScreen.skillStats = new short[t.length][];
        for (int i = 0; i < t.length; i++) {
            SkillEffect.names[i] = t[i][0];
            SkillEffect.descriptions[i] = t[i][1];
            SkillEffect.animNames[i] = t[i][2];
            SkillEffect.imageNames[i] = t[i][3];
            // Numeric skill columns start at cell 4 and are narrowed to short, keeping only the
            // low 16 bits of each value.
            int[] v = ints(t[i], 4);
            BattleScreen.skillStats[i] = new short[v.length];
            for (int j = 0; j < v.length; j++) {
                BattleScreen.skillStats[i][j] = (short) v[j];
            }
        }
        t = readTable("/data/members.txt");
        characterNames = new String[t.length];
        memberGrowth = new int[t.length][];
        for (int i = 0; i < t.length; i++) {
            characterNames[i] = t[i][0];
            memberGrowth[i] = ints(t[i], 1);
        }
        // Only the first row of levels.txt is used: its cells form the experience table indexed by
        // level.
        Fighter.expTable = ints(readTable("/data/levels.txt")[0], 0);
        t = readTable("/data/notices.txt");
        notices = new String[t.length];
        for (int i = 0; i < t.length; i++) {
            notices[i] = t[i][0];
        }
    }

    /**
     * A new game: every member at level 1 with the skills that members.txt lists from level 1,
     * member 0 in the party and on the map, no gold and no goods.
     */
    void newGame() {
        // One row of stats, exps, learned skills and skill slots per member of members.txt; the
        // arrays are replaced, not cleared.
        int members = characterNames.length;
        stats = new int[members][11];
        exps = new long[members][2];
        skillLearned = new boolean[members][SkillEffect.names.length];
        battleScene.skillTable = new byte[members][8];
        battleScene.skillCount = new byte[members];
        for (int m = 0; m < members; m++) {
            int[] g = memberGrowth[m];
            // Current and maximum hp come from growth column 0, current and maximum mp from column
            // 1.
            stats[m][6] = stats[m][0] = g[0];
            stats[m][7] = stats[m][1] = g[1];
            stats[m][2] = g[2];
            stats[m][3] = g[3];
            stats[m][4] = g[4];
            stats[m][8] = 1;
            // Current experience starts at 0 by array default, and the amount needed is the table
            // value for level 1.
            exps[m][1] = Fighter.expTable[1];
            for (int s = 0; s < 8; s++) {
                battleScene.skillTable[m][s] = -1;
            }
            // Every skill slot is emptied with -1 before learnSkills fills the slots that
            // members.txt grants from level 1.
            battleScene.skillCount[m] = -1;
            learnSkills(m, false);
        }
        // A fresh array, so every good count starts at 0.
        itemCounts = new int[itemNames.length];
        itemKinds = itemNames.length;
        gold = 0;
        keyCount = 0;
        eventCounter = 0;
        slots.removeAllElements();
        party.removeAllElements();
        dialog.labels.removeAllElements();
        dialog.resetVariables();
        dialog.setMember(0, true);
        actors.removeAllElements();
        // The new player is the only actor and sits at index 0, which the rest of the class relies
        // on.
        player = new Hero(0);
        actors.addElement(player);
    }

    // skills that members.txt gives this member at or below its level, as skill:level pairs
    void learnSkills(int m, boolean showMessage) {
        int[] g = memberGrowth[m];
        // Pairs start at growth column 9: column 9 is a skill and 10 its level, 11 and 12 the next
        // pair; with 13 columns the loop reads two pairs and an odd last column is ignored.
        for (int i = 9; i + 1 < g.length; i += 2) {
            if (g[i + 1] <= stats[m][8]) {
                battleScene.learnSkill(m, (byte) g[i], showMessage);
            }
        }
    }

    static int getItemStat(int item, int n) {
        return itemStats[item][n];
    }

    /**
     * n counts from 1: n 1 reads attributes column 0, which is the fourth cell of the fighters.txt
     * row.
     */
    static int getAttribute(int id, int n) {
        return attributes[id][n - 1];
    }

    /**
     * Loads /<folder>/<name>, adding the .p ending to a name that has none.
     */
    static Image loadImage(String name, int folder, String palette) {
        // "arrow" in folder 4 becomes /4/arrow.p, while a name with a dot, such as "bg.png", is
        // used as given: /4/bg.png.
        String path = "/" + folder + "/" + name + (name.indexOf('.') < 0 ? ".p" : "");
        if (palette != null) {
            return ImageDrawer.loadImageWithPalette(path, "/" + folder + "/" + palette + ".p");
        }
        return ImageDrawer.loadImage(path);
    }

    /**
     * Reads /action/<name>.an; its images are /action/<image>.p, kept in imageCache under that
     * path.
     */
    static Animation loadAction(String name, String[] images, String[] palettes) {
        Animation a = new Animation();
        a.images = new Image[images.length];
        for (int i = 0; i < images.length; i++) {
            // Every piece image lives under /action and is cached by this path before the .an data
            // is read.
            String path = "/action/" + images[i] + ".p";
            Image img = (Image) imageCache.get(path);
            if (img == null) {
                // With palettes, palettes[i] is paired with images[i], so the two arrays must be
                // in the same order.
                img = palettes == null ? ImageDrawer.loadImage(path)
                        : ImageDrawer.loadImageWithPalette(path, "/action/" + palettes[i] + ".p");
                imageCache.put(path, img);
            }
            a.images[i] = img;
        }
        try {
            // Values are read big-endian as DataInputStream defines: width, height and the frame
            // count as shorts.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/action/" + name + ".an"));
            a.width = in.readShort();
            a.height = in.readShort();
            a.frames = new FrameData[in.readShort()];
            for (int i = 0; i < a.frames.length; i++) {
                // Each piece takes 8 bytes: image index short, transform byte, delay byte, then x
                // and y offsets as shorts.
                FrameData f = a.frames[i] = new FrameData(in.readShort());
                for (int j = 0; j < f.count; j++) {
                    f.pieceImages[j] = in.readShort();
                    f.pieceTransforms[j] = in.readByte();
                    f.frameDelay[j] = in.readByte();
                    f.offsetX[j] = in.readShort();
                    f.offsetY[j] = in.readShort();
                }
                // After its pieces each frame carries three rectangles of four shorts: bounds,
                // attack box and collision box, in that order.
                readRect(in, f.bounds);
                readRect(in, f.attackBox);
                readRect(in, f.collisionBox);
            }
            // Actions follow all frames; each lists per frame a frame id, a delay and an offset,
            // all shorts.
            a.actionCount = in.readShort();
            a.actions = new ActionData[a.actionCount];
            for (int i = 0; i < a.actionCount; i++) {
                ActionData d = a.actions[i] = new ActionData(in.readShort());
                for (int j = 0; j < d.count; j++) {
                    d.frameIds[j] = in.readShort();
                    d.frameDelays[j] = in.readShort();
                    d.frameOffsets[j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // A short or missing file leaves the Animation with the arrays made so far, and the
            // images are already loaded and cached.
            e.printStackTrace();
        }
        return a;
    }

    static void readRect(DataInputStream in, Rect r) throws java.io.IOException {
        // Four shorts in the order left, top, right, bottom.
        r.left = in.readShort();
        r.top = in.readShort();
        r.right = in.readShort();
        r.bottom = in.readShort();
    }

    /**
     * Breaks text into lines no wider than width pixels in smallFont; a '\n' always breaks.
     */
    static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Measures the text from start through character i; when that is wider than width and the
        // line has a character already, the line ends before i so i begins the next one.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (smallFont.substringWidth(text, start, i + 1 - start) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The rest is always added, so empty text gives one empty line and a text ending in '\n'
        // gives an empty last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void pickRandomNotice() {
        if (notices != null && notices.length > 0) {
            // The remainder of a negative nextInt is negative, so abs keeps it in 0 to length - 1:
            // -7 % 5 is -2, giving index 2.
            noticeText = notices[Math.abs(random.nextInt() % notices.length)];
        }
    }

    static void showNotice(int index) {
        noticeText = notices[index];
    }

    // ==================== KEYS ====================

    protected void keyPressed(int keyCode) {
        // Setting both words makes the key count as held and as hit in the next tick.
        int bit = keyBit(keyCode);
        keyState |= bit;
        keyPending |= bit;
        // Digit keys also set Keys.pressed from index 11 on, '0' at 11 and '3' at 14; update
        // clears these at the end of each tick.
        if (keyCode >= '0' && keyCode <= '9') {
            Keys.pressed[11 + keyCode - '0'] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        // Only the held state is cleared; a pending press stays until update takes it.
        keyState &= ~keyBit(keyCode);
    }

    int keyBit(int keyCode) {
        // The keypad digits 2, 4, 5, 6 and 8 are matched first, so they never reach getGameAction;
        // -6 and -7 map to the two soft keys.
        switch (keyCode) {
            case -6:
                return KEY_LEFT_SOFT;
            case -7:
                return KEY_RIGHT_SOFT;
            case '2':
                return KEY_UP;
            case '8':
                return KEY_DOWN;
            case '4':
                return KEY_LEFT;
            case '6':
                return KEY_RIGHT;
            case '5':
                return KEY_OK;
        }
        // Other digits give no bit, so a phone that maps them to game actions still cannot move
        // with them.
        if (keyCode >= '0' && keyCode <= '9') {
            return 0;
        }
        // getGameAction can throw for codes the device does not know; those keys then give 0.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case FIRE:
                    return KEY_OK;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Despite the names, these tests read keyHit, so each is true only in the tick after a press,
     * not for as long as the key is held; isFireHeld reads the left soft key and isConfirmHeld the
     * right one.
     */
    static boolean isUpHeld() {
        return (keyHit & KEY_UP) != 0;
    }

    static boolean isDownHeld() {
        return (keyHit & KEY_DOWN) != 0;
    }

    static boolean isLeftHeld() {
        return (keyHit & KEY_LEFT) != 0;
    }

    static boolean isRightHeld() {
        return (keyHit & KEY_RIGHT) != 0;
    }

    static boolean isAnyActionHeld() {
        return (keyHit & KEY_OK) != 0;
    }

    static boolean isFireHeld() {
        return (keyHit & KEY_LEFT_SOFT) != 0;
    }

    static boolean isConfirmHeld() {
        return (keyHit & KEY_RIGHT_SOFT) != 0;
    }

    // ==================== UPDATE ====================

    void update() {
        // Taking and clearing keyPending at the start gives every check in this tick the same set
        // of presses.
        keyHit = keyPending;
        keyPending = 0;
        tickCount++;
        ImageDrawer.tick();
        switch (screen) {
            case 2:
                if (animation != null) {
                    // The loading animation loops over the frames of its action 0, one frame per
                    // tick.
                    animation.frame = (byte) ((animation.frame + 1) % animation.sprite.actions[0].count);
                }
                // The hint slides left 3 pixels a tick from the right edge; with a 100-pixel hint
                // it starts again once loadingTextX reaches -342, the first step where it is
                // wholly off screen.
                loadingTextX -= 3;
                if (240 + loadingTextX < -smallFont.stringWidth(hintText)) {
                    loadingTextX = 0;
                }
                // The script loop below waits on the loading screen until this reaches 0.
                if (loadingTicks > 0) {
                    loadingTicks--;
                }
                break;
            case 10:
                updateScene();
                break;
            case 11:
                // A countdown in ms: 1000 closes the message after 20 ticks of 50 ms; with no
                // countdown the message waits for OK.
                if (countdown > 0) {
                    countdown -= frameMillis;
                    if (countdown <= 0) {
                        closeDialog();
                    }
                } else if (isAnyActionHeld()) {
                    closeDialog();
                }
                break;
            case 15:
                battleScene.handleInput();
                battleScene.updateBattle();
                break;
            case 18:
                updateMap();
                break;
            case 23:
                // fadeAlpha moves by fadeStep toward fadeTarget and is clamped there: from 0 to
                // 255 in steps of 20 it reaches 260 on the 13th tick and is set to 255.
                fadeAlpha += fadeStep;
                // A zero step ends the fade at once; the sign of fadeStep decides which side
                // counts as reached.
                if (fadeStep == 0 || (fadeStep > 0 ? fadeAlpha >= fadeTarget : fadeAlpha <= fadeTarget)) {
                    fadeAlpha = fadeTarget;
                    screen = 18;
                    dialog.setState(3);
                }
                break;
            case 24:
                // the story scrolls up once from below the box; OK skips it
                storyScroller.startScrolling();
                storyScroller.play();
                if (storyScroller.offset <= -storyScroller.lineHeight * (storyScroller.lines.length - 1)
                        || isAnyActionHeld()) {
                    ScriptEngine.waiting = false;
                    storyScroller = null;
                    screen = returnScreen;
                    dialog.setState(3);
                }
                break;
            case 25:
                charIndex++;
                // OK first completes the line being typed, then starts the next one; after the
                // last line the screen closes without changing the script state.
                if (isAnyActionHeld()) {
                    if (charIndex < storyLines[textLine].length()) {
                        charIndex = storyLines[textLine].length();
                    } else if (++textLine < storyLines.length) {
                        charIndex = 0;
                    } else {
                        screen = returnScreen;
                    }
                }
                break;
            case 26:
                // Counts up for the film caption, which paint types out one character a tick.
                charIndex++;
                if (isAnyActionHeld()) {
                    filmImage = null;
                    screen = returnScreen;
                    dialog.setState(3);
                }
                break;
            case 109:
                // The right soft key closes the buy menu and returns to the map; any other key
                // goes to the menu.
                if (isConfirmHeld()) {
                    menuController.buyMenu = null;
                    screen = 18;
                } else {
                    menuController.buyMenu.handleKeys();
                }
                break;
            case 112:
                updateShopList();
                break;
            case STATE_OPTION:
                optionMenu.handleKeys();
                break;
            case STATE_LOAD:
                loadMenu.handleKeys();
                break;
            case STATE_REVIVE:
                reviveMenu.handleKeys();
                break;
        }
        // Called every tick, it does its work only while a bonus stage is on and the map is shown.
        updateBonus();
        // Records whether a script was running before this tick so the save below happens only on
        // the tick a script ends.
        boolean running = ScriptEngine.state != 5;
        // Several script lines can run in one tick: the loop stops only when a line changes the
        // state or switches to a screen other than the map or a finished loading screen.
        while (ScriptEngine.state == 3 && (screen == 18 || (screen == 2 && loadingTicks <= 0))) {
            dialog.runNextLine();
        }
        // the progress is saved whenever a script has ended with the player on the map
        if (running && ScriptEngine.state == 5 && screen == 18 && collision != null) {
            saveGame();
        }
        // Digit presses are kept for one tick only.
        for (int i = 0; i < Keys.pressed.length; i++) {
            Keys.pressed[i] = false;
        }
    }

    void closeDialog() {
        // Clears the wait that the message put on the script.
        ScriptEngine.waiting = false;
        screen = returnScreen;
        messageBox = null;
        // When the message came from a battle, screen 15 goes on with its own turn and the script
        // state is left alone.
        if (screen != 15) {
            dialog.setState(3);
        }
    }

    /**
     * Dialogue: the text types out one character a tick; OK shows the whole page, then turns to
     * the next two lines, and after the last page the script goes on.
     */
    void updateScene() {
        bubbleTimer++;
        // A page is two lines: with lines of 10 and 6 characters the page is 16 characters, typed
        // one per tick.
        int pageLength = speechLines[textLine].length()
                + (textLine + 1 < speechLines.length ? speechLines[textLine + 1].length() : 0);
        // pageFlag turns true once every character of the page is shown, whether typed out or
        // skipped with OK.
        if (charIndex < pageLength) {
            charIndex++;
        } else {
            pageFlag = true;
        }
        // The first OK shows the whole page, the second turns it; after the last page the speaker
        // and portrait are dropped, the map returns and the script goes on.
        if (isAnyActionHeld()) {
            if (!pageFlag) {
                charIndex = pageLength;
                pageFlag = true;
            } else {
                textLine += 2;
                charIndex = 0;
                pageFlag = false;
                if (textLine >= speechLines.length) {
                    bubbleTarget = null;
                    portraitImage = null;
                    screen = 18;
                    dialog.setState(3);
                }
            }
        }
    }

    void updateMap() {
        // Nothing moves before the first map is loaded.
        if (collision == null) {
            return;
        }
        // The flash lasts flashTick ticks; paintMap whitens the screen on its odd values.
        if (flashTick > 0) {
            flashTick--;
        }
        if (collision.shakeFrame > 0) {
            collision.shakeFrame--;
        }
        updateSnow();
        // Every actor, the player included, goes through updateActor before any script wait is
        // checked, so a move that ends this tick releases the script in the same tick.
        for (int i = 0; i < actors.size(); i++) {
            updateActor((Hero) actors.elementAt(i));
        }
        if (ScriptEngine.state == 4) {
            // the script waits for the actor that moves longest, or acts longest
            Hero mover = dialog.findSprite(awaitedMover);
            if (awaitedMover != null && (mover == null || !mover.moving)) {
                awaitedMover = null;
                dialog.setState(3);
            }
            Hero actor = dialog.findSprite(awaitedActor);
            if (awaitedActor != null && (actor == null || !actor.hasNewAction)) {
                awaitedActor = null;
                dialog.setState(3);
            }
        }
        // The player walks only when no script is running (state 5) and busy is not set.
        if (ScriptEngine.state == 5 && !busy) {
            walkPlayer();
        }
        // Last step, so the view follows where the player ended up this tick.
        centerCamera();
    }

    void updateActor(Hero h) {
        // The first matching case wins: timed move, walk to a target, a playing action, a
        // monster's chase, else standing; in a timed move targetX holds a direction, not a
        // position.
        if (h.moving && h.waitTime > 0) {
            h.moveByDelta(h.targetX);
            h.direction = (byte) h.targetX;
            h.animateWalk(h.targetX);
            if (--h.waitTime <= 0) {
                h.moving = false;
            }
        } else if (h.hasTarget) {
            h.stepToward(h.targetX, h.targetY);
            h.animateWalk(h.targetX);
            // A walk that runs into something is given up: setTarget with false drops the target.
            if (h.blocked) {
                h.setTarget(false, h.targetX, h.targetY);
            }
        } else if (h.hasNewAction) {
            // Each frame shows ticksPerFrame + 1 ticks; when the last frame of the action has
            // played, one of its repeats is used up.
            if (h.frameTicks < h.ticksPerFrame) {
                h.frameTicks++;
            } else {
                h.frameTicks = 0;
                if (++h.frame >= h.sprite.actions[h.action].count) {
                    h.frame = 0;
                    if (--h.actionDuration <= 0) {
                        h.hasNewAction = false;
                        // After its last repeat the actor stands facing its direction, where
                        // directions 0 to 3 are also the standing actions; any other direction
                        // falls back to action 0.
                        h.setAction(h.direction < 4 ? h.direction : 0);
                    }
                }
            }
        } else if (h.actorType == 1 && h != player && ScriptEngine.state == 5) {
            // a monster goes for the player inside its range and back to its place outside it
            int dir = -1;
            // A player whose actorType is 4 is never chased or met; paintMap also does not draw
            // actors of that type.
            if (h.overlapsOriginal(player) && player.actorType != 4) {
                dir = h.directionTo(player.posX, player.posY, h.direction);
            } else if (h.isOutOfRange()) {
                dir = h.directionTo(h.originX, h.originY, h.direction);
            }
            if (dir >= 0) {
                h.moveByDelta(dir);
                h.animateWalk(dir);
            }
            if (h.overlaps(player) && player.actorType != 4) {
                startEncounter(h);
            }
        } else if (h.direction >= 0 && h.direction < 4) {
            h.animateStand(h.direction);
        }
    }

    void walkPlayer() {
        // keyState is read here, not keyHit, so the player keeps walking while a key is held; up
        // wins over down, down over left and left over right.
        int dir = -1;
        if ((keyState & KEY_UP) != 0) {
            dir = Hero.DIR_UP;
        } else if ((keyState & KEY_DOWN) != 0) {
            dir = Hero.DIR_DOWN;
        } else if ((keyState & KEY_LEFT) != 0) {
            dir = Hero.DIR_LEFT;
        } else if ((keyState & KEY_RIGHT) != 0) {
            dir = Hero.DIR_RIGHT;
        }
        if (dir >= 0) {
            // The place before the step, to put the player back if the step is refused.
            int x = player.posX, y = player.posY;
            player.direction = (byte) dir;
            if (isFlying) {
                // in flight the player passes over everything and comes out on the other side of the map
                player.moveStep(dir);
            } else {
                player.moveByDelta(dir);
            }
            // The step is undone on an unwalkable tile, or, on foot, when it would enter a person
            // with a script; flying skips only the person check.
            if (!canMove(player) || (!isFlying && meetsPerson(x, y))) {
                player.posX = x;
                player.posY = y;
            } else if (encounterOn && battleScene.enemyPool != null) {
                // a random battle comes after minEncounterSteps to maxEncounterSteps steps
                if (encounterSteps <= 0) {
                    // A fresh count is drawn on a step where it is 0, and that step does not
                    // count: drawing 3 gives the battle on the third step after.
                    encounterSteps = ImageDrawer.randomRange(minEncounterSteps, maxEncounterSteps + 1);
                } else if (--encounterSteps == 0) {
                    battleScene.startBattle(0);
                    return;
                }
            }
            // Runs even when the step was undone, so the player walks in place against a wall.
            player.animateWalk(dir);
        }
        // OK talks to the actor in front: a scripted actor turns to face the player and its script
        // starts.
        if (isAnyActionHeld()) {
            Hero h = facingActor();
            if (h != null && h.infoText != null) {
                h.setDirection(h.oppositeDirection(player.direction));
                dialog.loadScript(h.infoText);
            }
        }
        // After the step any monster touching the player starts a battle, and only the first one
        // found.
        for (int i = 1; i < actors.size(); i++) {
            Hero h = (Hero) actors.elementAt(i);
            if (h.actorType == 1 && h.overlaps(player) && player.actorType != 4) {
                startEncounter(h);
                return;
            }
        }
    }

    // whether the step from x, y takes the player onto a person with a script whom he did not stand on
    boolean meetsPerson(int x, int y) {
        // Uses the player's sprite box for both tests, once at the new place and once at the old
        // one.
        int width = player.sprite.width, height = player.sprite.height;
        for (int i = 1; i < actors.size(); i++) {
            Hero h = (Hero) actors.elementAt(i);
            // Only entering is blocked, so a player already standing on a person can still walk
            // off; monsters (actorType 1) are left to the encounter checks.
            if (h.infoText != null && h.actorType != 1 && h.collides(player.posX, player.posY, width, height)
                    && !h.collides(x, y, width, height)) {
                return true;
            }
        }
        return false;
    }

    void startEncounter(Hero monster) {
        mapEncounter = true;
        encounterName = monster.captionText;
        encounter = monster;
        battleScene.startBattle(0);
    }

    // the actor whose feet are within one tile in front of the player
    Hero facingActor() {
        int x = player.posX, y = player.posY;
        // One tile width in front of the player, in the direction it faces; the first actor in
        // list order within that distance on both axes is returned.
        int reach = collision.tileWidth;
        switch (player.direction) {
            case Hero.DIR_UP:
                y -= reach;
                break;
            case Hero.DIR_DOWN:
                y += reach;
                break;
            case Hero.DIR_LEFT:
                x -= reach;
                break;
            case Hero.DIR_RIGHT:
                x += reach;
                break;
        }
        for (int i = 1; i < actors.size(); i++) {
            Hero h = (Hero) actors.elementAt(i);
            if (h.actorType != 4 && Math.abs(h.posX - x) < reach && Math.abs(h.posY - y) < reach) {
                return h;
            }
        }
        return null;
    }

    /**
     * Whether the actor's feet stand on a walkable tile; the flying player goes anywhere.
     */
    boolean canMove(Hero h) {
        // The point tested is one pixel above the feet position.
        return (h == player && isFlying) || collision.isWalkable(h.posX, h.posY - 1);
    }

    void centerCamera() {
        // Keeps the player in the middle but the view inside the map: on a 480-pixel-wide map, x
        // 100 gives 0 and x 400 gives 240; a map narrower than the screen gives 0.
        cameraX = Math.max(0, Math.min(player.posX - 120, collision.pixelWidth - 240));
        cameraY = Math.max(0, Math.min(player.posY - 160, collision.pixelHeight - 320));
        collision.setViewPosition(cameraX, cameraY);
    }

    void updateSnow() {
        if (snowflakes == null) {
            return;
        }
        for (int i = 0; i < snowflakes.length; i++) {
            Particle p = snowflakes[i];
            // A flake that has finished returns at the top only when randomRange(0, 10) gives 0,
            // which spreads the flakes out over time.
            if (p.life < 0 && ImageDrawer.randomRange(0, 10) == 0) {
                p.life = 320;
                p.x = ImageDrawer.randomRange(0, 240);
                p.y = -10;
                p.speed = ImageDrawer.randomRange(1, 4);
            } else if (p.life >= 0) {
                // Life falls by the same amount the flake falls, so it lands about 320 pixels
                // below its start: speed 3 ends after 107 ticks at y 311.
                p.y += p.speed;
                p.x += ImageDrawer.randomRange(-1, 2);
                p.life -= p.speed;
            }
        }
    }

    // ==================== SCRIPT HOOKS ====================

    /**
     * Enters the map resource name (script command 0x08): the actors of the old map go, the view
     * is redrawn and the map's music plays.
     */
    void enterMap(String name) {
        if (collision == null) {
            // The first map creates the CollisionMap; later maps are loaded into the same object.
            collision = new CollisionMap(name, 240, 320, true);
        } else {
            collision.loadMap(name, true);
        }
        // Only the player at index 0 stays; the new map's script adds the other actors.
        actors.setSize(1);
        deathCount = 0;
        // Zero makes walkPlayer draw a new encounter count on the first step on this map.
        encounterSteps = 0;
        playMusic(1);
    }

    void keepActors(int keep) {
        // Keeps the first keep actors, the player among them, and drops the rest.
        actors.setSize(keep);
    }

    void loadMenuImages() {
        // Each image is loaded only while missing, so calling this again costs nothing.
        if (menuBgImage == null) {
            menuBgImage = loadImage("menubg", 4, null);
        }
        if (arrowDownImage == null) {
            arrowDownImage = loadImage("arrow", 4, null);
        }
        if (BattleScreen.fightBorder == null) {
            BattleScreen.fightBorder = loadImage("fightborder", 5, null);
        }
    }

    void setFlight(boolean on) {
        isFlying = on;
    }

    void changeRole(int id) {
        // Both the id and the sprite change, using the Hero tables at that id.
        player.spriteId = id;
        player.loadSprite(Hero.frameNames[id], Hero.imageNames[id], null);
    }

    void captureSnapshot() {
        dialog.snapshotSaved = true;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        // The restart point is copied from spawnX and pending, as they are now.
        restartX = spawnX;
        restartY = pending;
        savedPlayerX = player.posX;
        savedPlayerY = player.posY;
        savedDirection = player.direction;
    }

    void playMusic(int n) {
        // With music off nothing plays; asking for the map music when there is none keeps whatever
        // is playing.
        if (battleState <= 0 || (n == 1 && currentMusic == null)) {
            return;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        // n 2 plays battle.mid, any other n plays the map's track; the old player is released
        // first so two never run together.
        audioPlayer = new MidiPlayer("/music/" + (n == 2 ? "battle" : currentMusic) + ".mid", -1);
        audioPlayer.play();
    }

    void showOptionMenu() {
        // setState(4) holds the script until onMenuAction answers with the choice.
        optionMenu = centeredMenu(optionTitle, optionLabels, 120);
        dialog.setState(4);
        screen = STATE_OPTION;
    }

    void showLoadMenu() {
        loadMenu = centeredMenu(null, new String[]{"继续游戏", "新游戏", "退出游戏"}, 100);
        dialog.setState(4);
        screen = STATE_LOAD;
    }

    void showReviveMenu() {
        // Unlike the other menus, this one leaves the script state alone; the battle goes on after
        // the choice.
        reviveMenu = centeredMenu(null, new String[]{"复活继续", "认输", "退出游戏"}, 100);
        screen = STATE_REVIVE;
    }

    // a framed one-column menu in the middle of the screen with the cursor shown
    static Menu centeredMenu(String title, String[] items, int width) {
        Menu menu = new Menu(title, items, 0, 0, items.length, 1, width);
        menu.showFrame = true;
        menu.focusActive = true;
        menu.centerHorizontally();
        menu.centerVertically();
        return menu;
    }

    /**
     * Every Menu reports here: action 0 is the OK key on the entry index.
     */
    void onMenuAction(Menu menu, int action, int index) {
        if (action != 0) {
            return;
        }
        if (menu == optionMenu) {
            // The script sees the choice counting from 1: the second entry sets option to 2.
            ScriptEngine.setVariable("option", index + 1);
            optionMenu = null;
            screen = 18;
            dialog.setState(3);
        } else if (menu == loadMenu) {
            loadMenu = null;
            screen = returnScreen;
            // Entry 2 quits, entry 1 starts a new game with /new.s, entry 0 loads the saved game.
            if (index == 2) {
                GameMidlet.quit();
            } else if (index == 1) {
                newGame();
                dialog.loadScript("/new.s");
            } else if (!loadGame()) {
                // nothing saved: the script goes on, at the start of the game into a new game
                dialog.setState(3);
            }
        } else if (menu == reviveMenu) {
            reviveMenu = null;
            if (index == 2) {
                GameMidlet.quit();
            } else if (index == 1) {
                // giving up ends the battle as lost
                screen = 15;
                battleScene.finish();
            } else {
                // Entry 0 revives: the allies are restored and the battle starts over.
                battleScene.resetAllies();
                battleScene.resetBattle();
            }
        } else if (menu == menuController.buyMenu) {
            // The entry chosen becomes the filter mode: updateShopList treats 0 as buying and 1 as
            // selling.
            menuController.filterMode = index;
            menuController.openItemMenu();
        } else if (menu == menuController.selectMenu) {
            // Choosing a good switches the list into quantity mode, starting from one.
            buying = true;
            buyCount = 1;
        }
    }

    // ==================== SHOP ====================

    void updateShopList() {
        Menu list = menuController.selectMenu;
        // Outside quantity mode the right soft key goes back to the buy menu and every other key
        // moves in the list.
        if (!buying) {
            if (isConfirmHeld()) {
                menuController.buyMenu.focus();
                screen = 109;
            } else {
                list.handleKeys();
            }
            return;
        }
        // Both arrays are indexed by the list row, not by the item.
        int good = goodsIndex[list.selectedIndex];
        int price = goodsPrice[list.selectedIndex];
        // When selling the count cannot pass the goods held; with 3 held it stays between 1 and 3,
        // while buying allows up to 99.
        int max = menuController.filterMode == 1 ? itemCounts[good] : 99;
        if (isLeftHeld() && buyCount > 1) {
            buyCount--;
        }
        if (isRightHeld() && buyCount < max) {
            buyCount++;
        }
        // The right soft key leaves quantity mode without a trade.
        if (isConfirmHeld()) {
            buying = false;
        } else if (isAnyActionHeld()) {
            buying = false;
            if (menuController.filterMode == 0) {
                // Price times count must be covered: 4 at 30 costs 120, and with less gold a
                // message shows and nothing changes.
                if (gold < price * buyCount) {
                    dialog.showDialog("金钱不足", 1000, true, false);
                    // the list comes back after the message, with its cursor
                    list.focus();
                    return;
                }
                gold -= price * buyCount;
                itemCounts[good] += buyCount;
            } else {
                // Selling needs no check here, since max already kept the count within the goods
                // held.
                gold += price * buyCount;
                itemCounts[good] -= buyCount;
            }
            // After a trade the script's money value is updated and the item list reopens.
            dialog.syncMoney();
            menuController.openItemMenu();
        }
    }

    void refreshItemCounts() {
        // Clamps every good count to at most 99.
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] > 99) {
                itemCounts[i] = 99;
            }
        }
    }

    // ==================== PARTY ====================

    /**
     * Level up: the member's level rises by one, its stats grow as members.txt says, hp and mp
     * are full again, the experience still needed moves to the next level's and the skills of the
     * new level are learned.
     */
    void levelUp(int m) {
        int[] g = memberGrowth[m];
        stats[m][8]++;
        stats[m][6] += g[5];
        stats[m][7] += g[6];
        stats[m][2] += g[7];
        stats[m][3] += g[8];
        stats[m][0] = stats[m][6];
        stats[m][1] = stats[m][7];
        // Leftover experience carries over: 130 against 100 needed leaves 30.
        if (exps[m][0] >= exps[m][1]) {
            exps[m][0] -= exps[m][1];
        }
        // The index is clamped, so past the last level the last value stays the amount needed.
        exps[m][1] = Fighter.expTable[Math.min(stats[m][8], Fighter.expTable.length - 1)];
        learnSkills(m, true);
    }

    static byte[] getUnlockedIndicesInRange() {
        // Two passes from item 48 on: the first counts held goods to size the array, the second
        // fills it; with none held the result is null.
        int count = 0;
        for (int i = 48; i < itemCounts.length; i++) {
            if (itemCounts[i] > 0) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        byte[] items = new byte[count];
        count = 0;
        for (int i = 48; i < itemCounts.length; i++) {
            if (itemCounts[i] > 0) {
                items[count++] = (byte) i;
            }
        }
        return items;
    }

    boolean hasItemOfType(int item) {
        return itemCounts[item] > 0;
    }

    /**
     * Uses one of item on member m: hp and mp rise by the item's first two values, up to their
     * maximum.
     */
    void useItem(int m, int item) {
        // Example: hp 50 of 80 with an item giving 50 ends at 80, not 100.
        itemCounts[item]--;
        stats[m][0] = Math.min(stats[m][6], stats[m][0] + getItemStat(item, 0));
        stats[m][1] = Math.min(stats[m][7], stats[m][1] + getItemStat(item, 1));
    }

    // ==================== SAVED GAME ====================

    void saveGame() {
        // Any failure is printed and the record is left as it was, since it is written only at the
        // end.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fields go out in a fixed order that loadGame reads back one by one; adding or
            // moving a field means changing both methods.
            out.writeUTF(currentMap);
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(player.spriteId);
            out.writeInt(gold);
            out.writeInt(keyCount);
            out.writeInt(eventCounter);
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeInt(itemCounts[i]);
            }
            // Members are stored by id only.
            writeMembers(out, slots);
            writeMembers(out, party);
            for (int m = 0; m < stats.length; m++) {
                for (int i = 0; i < stats[m].length; i++) {
                    out.writeInt(stats[m][i]);
                }
                out.writeLong(exps[m][0]);
                out.writeLong(exps[m][1]);
                out.writeByte(battleScene.skillCount[m]);
                out.write(battleScene.skillTable[m]);
                for (int i = 0; i < skillLearned[m].length; i++) {
                    out.writeBoolean(skillLearned[m][i]);
                }
            }
            // All script variables, then the labels as code, count and text.
            for (int i = 0; i < ScriptEngine.varCount; i++) {
                out.writeInt(ScriptEngine.varValues[i]);
            }
            out.writeInt(dialog.labels.size());
            for (int i = 0; i < dialog.labels.size(); i++) {
                Label l = (Label) dialog.labels.elementAt(i);
                out.writeInt(l.code);
                out.writeInt(l.count);
                out.writeUTF(l.label);
            }
            // what the map's script set up: its actors, music, snow and random battles
            out.writeInt(actors.size() - 1);
            for (int i = 1; i < actors.size(); i++) {
                Hero h = (Hero) actors.elementAt(i);
                out.writeInt(h.spriteId);
                out.writeUTF(h.captionText);
                // A missing script is written as an empty string, which loadGame turns back into
                // null.
                out.writeUTF(h.infoText == null ? "" : h.infoText);
                out.writeByte(h.direction);
                out.writeByte(h.actorType);
                out.writeBoolean(h.flipped);
                out.writeInt(h.posX);
                out.writeInt(h.posY);
                out.writeInt(h.originX);
                out.writeInt(h.originY);
            }
            out.writeUTF(currentMusic == null ? "" : currentMusic);
            out.writeInt(snowflakes == null ? 0 : snowflakes.length);
            out.writeBoolean(encounterOn);
            out.writeInt(minEncounterSteps);
            out.writeInt(maxEncounterSteps);
            int[] pool = battleScene.enemyPool == null ? new int[0] : battleScene.enemyPool;
            out.writeInt(pool.length);
            for (int i = 0; i < pool.length; i++) {
                out.writeInt(pool[i]);
            }
            out.writeUTF(battleScene.mapName);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds record 1; every later save overwrites it, so only one game is
            // ever kept.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeMembers(DataOutputStream out, Vector members) throws java.io.IOException {
        // The count, then one member id each.
        out.writeInt(members.size());
        for (int i = 0; i < members.size(); i++) {
            out.writeInt(((Member) members.elementAt(i)).memberId);
        }
    }

    static void readMembers(DataInputStream in, Vector members) throws java.io.IOException {
        // The list is emptied first, and each member comes back as a new Member holding only its
        // id.
        members.removeAllElements();
        for (int n = in.readInt(); n > 0; n--) {
            Member member = new Member();
            member.memberId = in.readInt();
            members.addElement(member);
        }
    }

    /**
     * Restores the saved game onto its map; false when nothing was saved.
     */
    boolean loadGame() {
        try {
            // Opening with true creates an empty store when there is none, which then counts as
            // nothing saved.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Map, position and role are read first and used only after newGame, which would
            // otherwise overwrite them.
            String map = in.readUTF();
            int x = in.readInt(), y = in.readInt(), role = in.readInt();
            // Everything is reset first, so the values read next overwrite a fresh game and
            // anything not saved starts new.
            newGame();
            gold = in.readInt();
            keyCount = in.readInt();
            eventCounter = in.readInt();
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readInt();
            }
            readMembers(in, slots);
            readMembers(in, party);
            for (int m = 0; m < stats.length; m++) {
                for (int i = 0; i < stats[m].length; i++) {
                    stats[m][i] = in.readInt();
                }
                exps[m][0] = in.readLong();
                exps[m][1] = in.readLong();
                battleScene.skillCount[m] = in.readByte();
                in.readFully(battleScene.skillTable[m]);
                for (int i = 0; i < skillLearned[m].length; i++) {
                    skillLearned[m][i] = in.readBoolean();
                }
            }
            for (int i = 0; i < ScriptEngine.varCount; i++) {
                ScriptEngine.varValues[i] = in.readInt();
            }
            for (int n = in.readInt(); n > 0; n--) {
                dialog.setEntry(in.readInt(), in.readInt(), in.readUTF());
            }
            // Role 0 is the sprite newGame already gave the player.
            if (role != 0) {
                changeRole(role);
            }
            // Entering the map leaves only the player, so the saved actors are appended after it.
            enterMap(map);
            for (int n = in.readInt(); n > 0; n--) {
                Hero h = new Hero(in.readInt());
                h.captionText = in.readUTF();
                h.infoText = in.readUTF();
                if (h.infoText.length() == 0) {
                    h.infoText = null;
                }
                h.direction = in.readByte();
                h.actorType = in.readByte();
                h.flipped = in.readBoolean();
                h.posX = in.readInt();
                h.posY = in.readInt();
                h.originX = in.readInt();
                h.originY = in.readInt();
                // zOrder follows the order the actors were saved in.
                h.zOrder = actors.size();
                actors.addElement(h);
            }
            currentMusic = in.readUTF();
            if (currentMusic.length() == 0) {
                currentMusic = null;
            }
            playMusic(1);
            int snow = in.readInt();
            if (snow > 0) {
                // Snow is restored by running a script command built with the saved flake count.
                dialog.executeCommand("'true," + snow + ",0");
            }
            encounterOn = in.readBoolean();
            minEncounterSteps = in.readInt();
            maxEncounterSteps = in.readInt();
            battleScene.enemyPool = new int[in.readInt()];
            for (int i = 0; i < battleScene.enemyPool.length; i++) {
                battleScene.enemyPool[i] = in.readInt();
            }
            battleScene.mapName = in.readUTF();
            // The player position is set last, after entering the map, and the camera follows at
            // once.
            player.posX = x;
            player.posY = y;
            centerCamera();
            // State 5 and screen 18 hand control to the player on the map with no script running.
            ScriptEngine.state = 5;
            screen = 18;
            return true;
        } catch (Exception e) {
            // Fields read before the failure keep their new values.
            e.printStackTrace();
            return false;
        }
    }

    // ==================== TIMED AND CHASE STAGES ====================

    void updateBonus() {
        if (!bonusActive || screen != 18) {
            return;
        }
        // Timed stages: the limit is in seconds, so 60 ends the stage 60000 ms after timerStart;
        // stage 5 then counts as won and stage 1 as lost.
        if ((bonusStage == 1 || bonusStage == 5) && System.currentTimeMillis() - timerStart > timeLimit * 1000) {
            bonusActive = false;
            timerDigits = null;
            timerIcon = null;
            dialog.loadScript(bonusStage == 5 ? winScript : loseScript);
        }
        if ((bonusStage == 7 || bonusStage == 8) && chaseOn) {
            Hero runner = null;
            // The runner is the last actor of type 12; with none the chase does nothing this tick.
            for (int i = 1; i < actors.size(); i++) {
                Hero h = (Hero) actors.elementAt(i);
                if (h.actorType == 12) {
                    runner = h;
                }
            }
            if (runner == null) {
                return;
            }
            // Each time the runner has reached its target it gets the next waypoint; after the
            // last one the chase is won.
            if (!runner.hasTarget) {
                if (routeStep < chaseRoute.length) {
                    runner.setTarget(true, chaseRoute[routeStep][0], chaseRoute[routeStep][1]);
                    routeStep++;
                } else {
                    endChase(winScript);
                    return;
                }
            }
            // Distance is the sum of both axes: 30 across and 40 down gives 70. Coming too close
            // loses in both chase stages, falling too far behind only in stage 7.
            int distance = Math.abs(runner.posX - player.posX) + Math.abs(runner.posY - player.posY);
            if (distance < tooCloseDistance || (bonusStage == 7 && distance > tooFarDistance)) {
                endChase(loseScript);
            }
        }
    }

    void endChase(String script) {
        // Stage 8 gives the player back the role of the first member in slots.
        if (bonusStage == 8) {
            changeRole(((Member) slots.elementAt(0)).memberId);
        }
        chaseOn = false;
        bonusActive = false;
        routeStep = 0;
        dialog.loadScript(script);
    }

    // ==================== PAINT ====================

    protected void paint(Graphics g) {
        // Every paint starts from the full screen clip and the small font, since the painters
        // below change both.
        g.setClip(0, 0, 240, 320);
        g.setFont(smallFont);
        // A failing painter is printed and the frame is left as far as it got, so the loop keeps
        // running.
        try {
            switch (screen) {
                case 2:
                    paintLoading(g);
                    break;
                case 15:
                    battleScene.paint(g);
                    break;
                case 24:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    storyScroller.drawLines(g, 20, 95, whiteColor, 0, false);
                    break;
                case 25:
                    paintStoryLines(g);
                    break;
                case 26:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(filmImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    g.setColor(whiteColor);
                    g.drawSubstring(filmCaption, 0, Math.min(charIndex, filmCaption.length()), 120, 250,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                // The revive menu is drawn over the battle it belongs to.
                case STATE_REVIVE:
                    battleScene.paint(g);
                    g.setClip(0, 0, 240, 320);
                    reviveMenu.paintAll(g);
                    break;
                case 11:
                    // Behind a message: black, the battle when it came from one, or else the map.
                    if (clearBackground) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                    } else if (returnScreen == 15) {
                        battleScene.paint(g);
                    } else {
                        paintMap(g);
                    }
                    g.setClip(0, 0, 240, 320);
                    messageBox.paintAll(g);
                    break;
                default:
                    paintMap(g);
                    g.setClip(0, 0, 240, 320);
                    paintOverMap(g);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The loading animation is placed below the middle of the screen on every paint.
        if (animation != null) {
            animation.posX = 120;
            animation.posY = 200;
            animation.draw(g);
        }
        g.setClip(0, 0, 240, 320);
        if (progressImage != null) {
            g.drawImage(progressImage, 120, 220, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(whiteColor);
        if (hintText != null) {
            g.drawString(hintText, 240 + loadingTextX, 260, Graphics.TOP | Graphics.LEFT);
        }
        if (noticeText != null) {
            // The notice is wrapped again on every paint, to 220 pixels from x 10.
            String[] lines = wrapText(noticeText, 220);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 10, 20 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void paintStoryLines(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(whiteColor);
        for (int i = 0; i <= textLine && i < storyLines.length; i++) {
            // Lines before textLine are drawn whole, the current one up to charIndex characters.
            int length = i < textLine ? storyLines[i].length() : Math.min(charIndex, storyLines[i].length());
            // textOffset moves the lines up by that many rows, each fontHeight + 4 pixels high.
            g.drawSubstring(storyLines[i], 0, length, 30, 60 + (i - textOffset) * (fontHeight + 4),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    void paintMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (collision == null) {
            return;
        }
        if (!hideBackground) {
            // The background is drawn in screen space, while the actors below are shifted by the
            // camera.
            collision.paint(g, 0, 0);
        }
        // Moving the origin by the camera lets actors draw at their map positions; it is undone
        // before anything in screen space follows.
        g.translate(-cameraX, -cameraY);
        for (int i = 0; i < actors.size(); i++) {
            Hero h = (Hero) actors.elementAt(i);
            if (h.actorType != 4 && h.sprite != null) {
                h.draw(g);
            }
        }
        g.translate(cameraX, cameraY);
        g.setClip(0, 0, 240, 320);
        collision.paintObjects(g, 0, 0);
        g.setClip(0, 0, 240, 320);
        if (snowflakes != null && snowImage != null) {
            for (int i = 0; i < snowflakes.length; i++) {
                if (snowflakes[i].life >= 0) {
                    g.drawImage(snowImage, snowflakes[i].x, snowflakes[i].y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Whitens only on odd values: a flash of 6 ticks shows white at 5, 3 and 1.
        if (flashTick > 0 && (flashTick & 1) == 1) {
            g.setColor(whiteColor);
            g.fillRect(0, 0, 240, 320);
        }
        if (screen == 23) {
            // The fade is black with fadeAlpha, kept within 0 to 255, as the alpha byte of the
            // colour.
            ImageDrawer.fillAlphaRect(g, Math.max(0, Math.min(255, fadeAlpha)) << 24, 0, 0, 240, 320);
        }
        if (bonusActive && (bonusStage == 1 || bonusStage == 5) && timerDigits != null) {
            // Seconds left, shown no lower than 0 once time is up.
            long left = timeLimit - (System.currentTimeMillis() - timerStart) / 1000;
            g.setClip(0, 0, 240, 320);
            g.drawImage(timerIcon, 4, 4, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, timerDigits, Math.max(0, left), 8 + timerIcon.getWidth(), 6, 4);
        }
    }

    void paintOverMap(Graphics g) {
        switch (screen) {
            case 10:
                paintScene(g);
                break;
            case 109:
                menuController.buyMenu.paintAll(g);
                break;
            case 112:
                menuController.selectMenu.paintAll(g);
                g.setClip(0, 0, 240, 320);
                g.setColor(whiteColor);
                g.drawString("金币：" + gold, 10, 290, Graphics.TOP | Graphics.LEFT);
                if (buying) {
                    g.drawString((menuController.filterMode == 0 ? "购买数量：" : "出售数量：") + buyCount,
                            120, 290, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case STATE_OPTION:
                if (optionTitle != null) {
                    drawBox(g, 10, optionMenu.originY - fontHeight - 14, 220, fontHeight + 8, true);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(whiteColor);
                    g.drawString(optionTitle, 120, optionMenu.originY - fontHeight - 10,
                            Graphics.TOP | Graphics.HCENTER);
                }
                optionMenu.paintAll(g);
                break;
            case STATE_LOAD:
                loadMenu.paintAll(g);
                break;
        }
    }

    void paintScene(Graphics g) {
        if (bubbleTarget != null) {
            int x = bubbleTarget.posX - cameraX;
            // The bubble sits 14 pixels above the speaker and bobs one pixel: (bubbleTimer >> 2) &
            // 1 is 0 for ticks 0 to 3 and 1 for ticks 4 to 7.
            int y = bubbleTarget.posY - bubbleTarget.height - cameraY - 14 - ((bubbleTimer >> 2) & 1);
            g.setColor(whiteColor);
            g.fillRoundRect(x - 10, y, 20, 10, 6, 6);
            g.fillTriangle(x - 3, y + 9, x + 3, y + 9, x, y + 14);
        }
        int top = 230;
        drawBox(g, 4, top, 232, 86, true);
        g.setClip(0, 0, 240, 320);
        int textX = 12;
        if (portraitImage != null) {
            if (alignLeft) {
                g.drawImage(portraitImage, 4, top, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(portraitImage, 236, top, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        drawOutlinedText(g, nameLabel, textX, top + 6, 0, colorYellow, smallFont);
        g.setColor(whiteColor);
        // charIndex runs across both lines: 13 with a first line of 10 shows that line whole and 3
        // characters of the second.
        int shown = charIndex;
        for (int i = 0; i < 2 && textLine + i < speechLines.length; i++) {
            String line = speechLines[textLine + i];
            g.drawSubstring(line, 0, Math.max(0, Math.min(shown, line.length())), textX, top + 10 + (i + 1) * (fontHeight + 4),
                    Graphics.TOP | Graphics.LEFT);
            shown -= line.length();
        }
    }

    /**
     * A window: a dark translucent fill when fill is set, and a light frame.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            ImageDrawer.fillAlphaRect(g, 0xC0102040, x, y, w, h);
        }
        // The clip is one pixel larger than the box so drawRect's right and bottom edge, drawn at
        // x + w and y + h, stay visible; callers reset the clip afterwards.
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w, h);
    }

    void drawSlotPanel(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, false);
    }

    static void drawInfoBox(Graphics g, int x, int y) {
        for (int i = 0; i < 10; i++) {
            // Ten frames in two rows of five, 22 pixels wide at a 23-pixel pitch: frame 7 sits in
            // column 2 of row 1, at x + 46, y + 23.
            drawBox(g, x + (i % 5) * 23, y + (i / 5) * 23, 22, 22, false);
        }
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int color, Font font) {
        g.setFont(font);
        ImageDrawer.drawOutlinedStringDefault(g, text, x, y, color, outline);
    }

    /**
     * Draws value with the digit strip img, ten digits side by side, its left edge at x.
     */
    static void drawNumber(Graphics g, Image img, long value, int x, int y, int anchor) {
        String digits = String.valueOf(value);
        // The strip holds ten digits of equal width, so each is one tenth of the image wide.
        int w = img.getWidth() / 10;
        for (int i = 0; i < digits.length(); i++) {
            // A character that is not a digit draws nothing but still takes a slot: 305 with
            // 8-pixel digits draws digit 3, 0 and 5 at x, x + 8 and x + 16.
            int d = digits.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                ImageDrawer.drawTransformedRegion(g, img, d * w, 0, w, img.getHeight(), 0, x + i * w, y);
            }
        }
    }
}
