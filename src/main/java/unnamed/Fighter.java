/*
 * Game character built on LoadingPanel, loaded in a way that depends on spriteId. Ids below
 * actionBase take a label, image and palette from the static tables and, above 5, read stats
 * through GameCanvas.getAttribute. Higher ids load a sprite from frameFileNames. Each tick
 * update advances frame and frameTicks for the current action, and at the end of one-shot
 * actions it sets actionDone and state flags.
 */
package unnamed;

public class Fighter extends LoadingPanel {

    int frameTotal;
    /**
     * Filled only for ids above 5: slots 0 to 4, 9 and 10 come from attributes 2 to 8, and slots 6
     * and 7 start as copies of 0 and 1.
     */
    int[] stats = new int[11];
    /**
     * First spriteId served from frameFileNames; from here on ids index that table at spriteId -
     * actionBase.
     */
    static int actionBase;
    int attackPower;
    int hpThreshold;
    int lowHpThreshold;
    int[] statBonus = new int[3];
    int[] statCaps = new int[3];
    int[] statMods = new int[3];
    int[] skillLevels = new int[7];
    boolean summoner;
    boolean dashing;
    boolean grounded;
    boolean flying;
    boolean invincible;
    boolean paused;
    /**
     * frameFiles[k] is the config list loaded with frameFileNames[k], so both tables must stay in
     * the same order.
     */
    static final String[][] frameFiles = new String[][]{{"f1_1"}, {"f4_1"}, {"f19_1"}};
    static final String[] frameFileNames = new String[]{"f1_1", "f4_1", "f19_1"};
    static String[] imageFiles;
    static String[] paletteFiles;
    static String[] labels;
    static int[] expTable;
    boolean enabled = true;
    boolean visible = true;
    int direction = 4;
    int target = -1;
    boolean alive;
    boolean stunned;
    public boolean attacking;
    public boolean attackDone;
    boolean walking;
    boolean guarding;
    boolean hurt;
    boolean defeated;
    boolean casting;
    boolean charging;
    boolean blocking;
    int restoreX;
    int restoreY;
    byte phase = 0;
    byte subPhase = 0;
    /**
     * Action and frame that action 5 hands over to when it finishes.
     */
    byte nextAction = 0,
            nextFrame = 0;
    int moveSpeed;
    boolean flipped;
    boolean waiting;
    boolean looping;
    boolean interrupted;
    boolean locked;
    /**
     * Last frame reached by action 3, rewritten on every tick of that action.
     */
    int savedFrame;
    int frameTimer = 0;
    int maxFrames;
    int attackTimer = 0;
    boolean renderBehind;
    // battle turn state that BattleScreen drives: step 0 waits, 1 moves in, 2 attacks, 3 moves
    // back, 5 casts a skill
    boolean dead;
    boolean ready;
    boolean isHero;
    int step;
    boolean movingIn;
    boolean arrived;
    boolean movingBack;
    boolean returned;
    boolean moving;
    int moveTick;
    boolean showDamage;
    int damage;
    int damageTick;
    boolean critical;
    boolean missed;
    boolean castDone;
    int castSkill;
    int skillId;
    int effectFrame;
    int effectLength;
    boolean multiTarget;
    boolean heavy;
    boolean special;
    boolean summonTriggered;
    int[] buffTurns = new int[7];
    int[] buffValues = new int[3];
    int[] bonusValues = new int[3];
    int[] buffTypes = new int[3];
    boolean buff3Active;
    boolean buff4Active;
    boolean buff5Active;
    boolean buff6Active;

    public void setTarget(int index) {
        target = index;
    }

    public int getTarget() {
        return target;
    }

    public Fighter(int index) {
        // super runs first so spriteId is set before loadSpriteData reads it.
        super(index);

        loadSpriteData();
    }

    void loadSpriteData() {
        System.out.println("----:" + spriteId);
        System.out.println("----:" + actionBase);
        if (spriteId < actionBase) {
            label = labels[spriteId];

            // In hard mode ids 0 to 2 get no sprite from this path.
            if (!GameCanvas.hardMode || spriteId > 2) {
                loadSprite(imageFiles[spriteId], paletteFiles[spriteId], null);
            }

            frameTotal = GameCanvas.getAttribute(spriteId, 1);
            // summoner is true only when attribute slot 1 is positive.
            summoner = frameTotal > 0;

            if (spriteId > 5) {
                stats[0] = GameCanvas.getAttribute(spriteId, 2);
                stats[1] = GameCanvas.getAttribute(spriteId, 3);
                stats[2] = GameCanvas.getAttribute(spriteId, 4);
                stats[3] = GameCanvas.getAttribute(spriteId, 5);
                stats[4] = GameCanvas.getAttribute(spriteId, 6);
                stats[9] = GameCanvas.getAttribute(spriteId, 7);
                stats[10] = GameCanvas.getAttribute(spriteId, 8);
                stats[6] = stats[0];
                stats[7] = stats[1];
                // Integer percentages of stats[6]: a value of 200 gives hpThreshold 60 and
                // lowHpThreshold 16.
                hpThreshold = stats[6] * 30 / 100;
                lowHpThreshold = stats[6] * 8 / 100;
            }
        } else {
            sprite = GameCanvas.loadAction(frameFileNames[spriteId - actionBase],
                    frameFiles[spriteId - actionBase], null);
        }
    }

    /**
     * Advances one tick. With ticksPerFrame 2, frameTicks counts 0, 1, 2 and the frame moves on
     * the next call, so each frame lasts three calls.
     */
    void update() {
        short frameCount = sprite.actions[action].count;

        switch (action) {
            case 0:
            case 1:
            case 4:
                // Actions 0, 1 and 4 loop back to frame 0 after their last frame; action 4 drops
                // to action 0 as soon as waiting is false.
                if (action == 4 && !waiting) {
                    setAction(0);
                }

                if (frameTicks < ticksPerFrame) {
                    frameTicks++;
                } else {
                    frameTicks = 0;

                    if (frame >= frameCount - 1) {
                        frame = 0;
                    } else {
                        frame++;
                    }
                }
                break;
            case 2:
            case 6:
            case 7:
                // Actions 2, 6 and 7 play once and hold the last frame, setting actionDone on
                // every later tick.
                if (frame < frameCount - 1) {
                    if (frameTicks < ticksPerFrame) {
                        frameTicks++;
                    } else {
                        frameTicks = 0;
                        frame++;
                    }
                } else {
                    actionDone = true;
                }
                break;

            case 3:
                // Action 3 also plays once. At its last frame it clears attacking and sets
                // attackDone, defeated and phase 3, and it repeats this on each later tick.
                if (frame < frameCount - 1) {
                    if (frameTicks < ticksPerFrame) {
                        frameTicks++;
                    } else {
                        frameTicks = 0;
                        frame++;
                    }
                } else {
                    actionDone = true;
                    attackDone = true;
                    attacking = false;
                    defeated = true;
                    phase = 3;
                }
                savedFrame = frame;
                break;
            case 5:
                if (frame < frameCount - 1) {
                    if (frameTicks < ticksPerFrame) {

                        frameTicks++;
                    } else {
                        frameTicks = 0;
                        frame++;
                    }
                } else {
                    // setAction resets frame and actionDone, so both are written after this call.
                    // For nextAction 3 the frame moves two past nextFrame, clamped to the last
                    // frame: with 6 frames, nextFrame 3 and nextFrame 4 both give 5.
                    setAction(nextAction);
                    if (nextAction == 3) {
                        if (nextFrame < sprite.actions[nextAction].count - 2) {
                            frame = (byte) (nextFrame + 2);
                        } else {

                            frame = (byte) (sprite.actions[nextAction].count - 1);
                        }

                    } else {
                        frame = nextFrame;
                    }
                    posX = restoreX;
                    actionDone = true;
                }
                break;
        }
    }

    /**
     * Frees the sprite once and resets action, frame and frameTicks, leaving actionDone unchanged.
     */
    void release() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        action = 0;
        frame = 0;
        frameTicks = 0;
    }

    void startAttack() {
        // attacking stays true until action 3 reaches its last frame in update.
        attacking = true;
        setAction(3);
    }
}
