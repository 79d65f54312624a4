/*
 * Runs a side-view battle on a 240x320 canvas. A staged loader builds allies from the party and
 * enemies from a fixed type or a random pool. Each frame, updateBattle fills action gauges and
 * walks every fighter through a step sequence: move in, strike and move back, or cast a skill.
 * paint draws the scene and applies damage while hit numbers animate. The static state byte picks
 * the mode (6 entering, 0 fighting, 1 skill list, 4 bag, 2 speech, 3 results, 5 exiting), and
 * handleInput, updateBattle and paint each switch on it. Ally HP, MP and experience live in the
 * static GameCanvas tables indexed by spriteId, so they carry over between battles, while each
 * enemy keeps its own stats array. A battle ends through settleBattle, the updateResult countdown,
 * endBattle, and then runExitStep, which frees resources one stage per frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen object owned by GameCanvas. startBattle must be called first; after that the host drives
 * updateBattle, handleInput and paint every frame.
 */
public class BattleScreen {
	int bonusLevel = 0;
	/**
	 * Current mode: 6 loading in, 0 fighting, 1 skill list, 4 bag, 2 speech lines, 3 result pages,
	 * 5 unloading. It is static, so only one battle can run at a time.
	 */
	static byte state;
	/**
	 * Written only by setState, which stores the previous mode here before switching.
	 */
	static byte lastState;
	int tutorialStep = 0;
	boolean hasSummon = false;
	byte pendingSkill = 0;
	static boolean soloBattle = false;
	/**
	 * Home x,y for up to three enemies on the left side of the screen. moveEnemyBack returns each
	 * enemy to its own row.
	 */
	static int[][] enemySlots = { { 60, 205 }, { 15, 205 }, { 105, 205 }, };
	/**
	 * Home x,y for up to three allies on the right side. The ally loop in runEnterStep indexes
	 * this by party position, so it covers three members.
	 */
	static int[][] allySlots = { { 180, 205 }, { 150, 205 }, { 210, 205 }, };
	boolean menuDone;
	boolean subMenuOpen;
	boolean itemMenuOpen;
	int skillCursor = 0;
	int itemCursor = 0;
	/**
	 * Gauge value at which a fighter becomes ready. The constructor sets it to 500.
	 */
	final int maxGauge;
	static int spareCounter;
	byte[][] skillTable;
	byte[] skillCount;
	byte kind;
	int currentSkill;
	int elapsed;
	/**
	 * Per-ally action gauge, indexed like allies. It is filled in updateBattle and zeroed when the
	 * fighter gets back home or finishes a cast.
	 */
	int[] actionGauge;
	/**
	 * Per-enemy gauge, always of length 3. It starts staggered at 0, 20 and 40 so enemies do not
	 * all become ready on the same frame.
	 */
	int[] enemyGauge;
	/**
	 * Count of allies still standing. It is decremented when an ally's HP reaches 0 in
	 * playAttackOnAllies, and checkDefeat ends the battle when it reaches 0.
	 */
	int aliveAllies;
	int aliveEnemies;
	int[] cachedArray;
	/**
	 * Number of live enemy slots used by every enemy loop. A random battle sets it to 2 or 3; a
	 * scripted battle uses whatever value it already holds.
	 */
	int enemyCount;
	/**
	 * Item handed out on victory when it is 0 or more. Random battles set it to -1 so that
	 * pickDropIndex rolls a drop instead.
	 */
	int dropItem;
	private int pendingMark;
	int phase;
	int startDelay;
	int timerTwo;
	int counter;
	int combo;
	int fixedExp;
	boolean tutorialMode;
	int enemyType;
	/**
	 * Countdown on the result screen. The values 60, 40 and 20 are the points at which
	 * updateResult swaps in the next result page.
	 */
	private int resultTimer;
	Image skillIcon1, skillIcon2, skillIcon3, skillIcon4;
	static Image fightBorder;
	Image background;
	/**
	 * Vertical screen shake. It toggles between +3 and -3 during skills and hero criticals, and is
	 * reset to 0 when the strike or cast ends.
	 */
	int shakeOffset;
	LoadingPanel pushAnim;
	/**
	 * Candidate enemy type ids for random slots. It must be filled before enter step 5 runs,
	 * because that step indexes it by a random pick.
	 */
	int[] enemyPool;
	int[] scratch;
	boolean resultShown;
	boolean isHeavy;
	boolean randomBattle;
	boolean runAway;
	boolean victory;
	boolean skipFight;
	boolean flashBlue, flashRed, flashGreen, fullBlack;
	static boolean hideHud;
	private boolean isSpecial;
	private boolean isMultiTarget;
	private boolean isDouble;
	boolean battleEnded;
	boolean autoBattle;
	/**
	 * One row per skill. The code reads column 2 as the attack kind, 3 as the double flag, 4 as
	 * the mana cost, 5 as base damage, 6 as percent growth per level and 7 as flat bonus per
	 * level.
	 */
	static short[][] skillStats;
	/**
	 * Extra reward lines queued from outside. settleBattle copies them into the last result page
	 * and empties the queue.
	 */
	static Vector messageQueue = new Vector(3);
	private String[] rewardMessages;
	private String[] victoryMessages;
	private String[] expMessages;
	String lastLabel;
	String lastHint;
	String endText;
	String mapName;
	Menu skillMenu;
	Menu itemMenu;
	Menu resultMenu;
	Fighter[] enemies;
	static Fighter[] allies;
	Fighter[] allyCopy;
	Fighter[] summons;
	/**
	 * Skill effect sprites, indexed first by ally slot (from allyIndex) and then by effect number
	 * (up to 5).
	 */
	SkillEffect[][] effects;
	LoadingPanel attackAnim;
	GameCanvas game;
	boolean needsLoad;
	Image extraImage1;
	Image extraImage2;
	Image[] iconImages;
	static Image bloodBar;
	static Image levelText;
	static Image damageDigits;
	static Image superDigits;
	static Image numFour;
	static Image numSmall;
	static Image missImage;
	static Image viewImage;
	static Image fightBoundBorder;
	LoadingPanel superAnim;
	/**
	 * Loading stage counter that runEnterStep advances by one per frame.
	 */
	int enterStep;
	int pendingBattleId;
	int exitStep;
	int scrollOffset;
	int[] allyIds;
	int frameTick;
	/**
	 * Bag scroll offset, counted in rows of five items.
	 */
	int scrollPage;
	int maxPage;
	/**
	 * x positions captured when a strike begins, so that hit numbers and miss markers stay put
	 * while the target is knocked back.
	 */
	int[][] enemyPos;
	int[][] allyPos;
	int cursorCol;
	int cursorRow;
	int gaugeMax;
	boolean skillsEnabled;

	/**
	 * Sets only defaults. Images and fighters are loaded later, step by step, by runEnterStep.
	 */
	public BattleScreen(GameCanvas game) {
		this.maxGauge = 500;
		this.skillCount = new byte[4];
		this.tutorialMode = false;
		this.shakeOffset = 0;
		this.scratch = new int[5];
		this.resultShown = false;
		this.skipFight = false;
		this.autoBattle = false;
		this.mapName = "map_smf";
		this.needsLoad = false;
		this.scrollOffset = 0;
		this.scrollPage = 0;
		this.enemyPos = new int[3][2];
		this.allyPos = new int[3][2];
		this.gaugeMax = 50;
		this.skillsEnabled = true;
		this.game = game;
	}

	/**
	 * Saves the battle id for runEnterStep and switches to the battle screen in loading mode 6.
	 * From then on, updateBattle runs one loading stage per frame while paint shows the stripe
	 * screen.
	 */
	void startBattle(int arg) {
		pendingBattleId = arg;
		game.dialog.setState(4);
		GameCanvas.overlayOn = true;
		GameCanvas.screen = 15;
		enterStep = 0;
		state = 6;
	}

	/**
	 * Performs one loading stage per call and always increments enterStep afterwards. Stages 0 and
	 * 1 do no work, so the loading screen gets a few frames before the first stage. Stage 6 sets
	 * state 0, which stops updateBattle from calling this method again.
	 */
	void runEnterStep(int arg) {
		if (enterStep != 1) {
			if (enterStep == 2) {
				isSpecial = false;
				runAway = false;
				elapsed = 0;
				resultShown = false;
				hideHud = false;
				// runExitStep clears background, so each battle loads its map image again here.
				if (background == null) {
					background = GameCanvas.loadImage(mapName, 4, null);
				}
			} else if (enterStep == 3) {
				// The tutorial panel draws its window with menuBgImage, so that image is loaded
				// ahead of time here.
				if (tutorialMode) {
					if (GameCanvas.menuBgImage == null) {
						GameCanvas.menuBgImage = GameCanvas.loadImage(
								"menubg", 4, null);
					}
					tutorialStep = 0;
				}
				if (pushAnim == null) {
					pushAnim = new LoadingPanel(0);
					pushAnim.loadSprite("push", "push", null);
				}
				if (fightBorder == null) {
					fightBorder = GameCanvas.loadImage("fightborder", 5, null);
				}
				if (superAnim == null) {
					superAnim = new LoadingPanel(0);
					superAnim.loadSprite("superattack", "superattack", null);
				}
				if (bloodBar == null) {
					bloodBar = GameCanvas.loadImage("blood", 5, null);
				}
				if (numFour == null) {
					numFour = GameCanvas.loadImage("num4", 4, null);
				}
				if (GameCanvas.itemIcons == null) {
					GameCanvas.itemIcons = GameCanvas.loadImage("item", 4, null);
				}
				if (GameCanvas.cursorImage == null) {
					GameCanvas.cursorImage = GameCanvas.loadImage(
							"propertyfocus", 4, null);
				}
				if (levelText == null) {
					levelText = GameCanvas.loadImage("lttx", 5, null);
				}

				if (damageDigits == null) {
					damageDigits = GameCanvas.loadImage("f_num", 5, null);
				}
				if (superDigits == null) {
					superDigits = GameCanvas.loadImage("f_supernum", 5, null);
				}
				if (missImage == null) {
					missImage = GameCanvas.loadImage("miss", 5, null);
				}
				if (viewImage == null) {
					viewImage = GameCanvas.loadImage("view", 5, null);
				}
				if (fightBoundBorder == null) {
					fightBoundBorder = GameCanvas.loadImage("fightboundborder",
							5, null);
				}

				if (numSmall == null) {
					numSmall = GameCanvas.loadImage("num2", 4, null);
				}
				if (skillIcon1 == null) {
					skillIcon1 = GameCanvas.loadImage("skillicon1", 5, null);
				}
				if (skillIcon2 == null) {
					skillIcon2 = GameCanvas.loadImage("skillicon2", 5, null);
				}
				if (skillIcon3 == null) {
					skillIcon3 = GameCanvas.loadImage("skillicon3", 5, null);
				}
				if (skillIcon4 == null) {
					skillIcon4 = GameCanvas.loadImage("skillicon4", 5, null);
				}

				// A fresh bag menu is built for every battle; runExitStep drops it again at the
				// end.
				GameCanvas.bagMenu = new Menu(null, null, 0, 0, 1, 1, 10);
				attackAnim = new LoadingPanel(0);
				attackAnim.loadSprite("attack", "attack", null);
			} else if (enterStep == 4) {
				// In a solo battle only the first party member fights.
				int count = soloBattle ? 1 : GameCanvas.party.size();
				this.actionGauge = new int[count];
				this.aliveAllies = count;
				this.allies = new Fighter[count];
				this.allyCopy = new Fighter[count];

				for (int i = 0; i < count; i++) {
					int typeIdx = ((Member) GameCanvas.party.elementAt(i)).memberId;
					this.allies[i] = new Fighter(typeIdx);
					this.allies[i].posX = allySlots[i][0];
					this.allies[i].posY = allySlots[i][1];
					this.allies[i].isHero = false;
					// The ally whose spriteId equals GameCanvas.eventCounter is the one controlled
					// by the player. That same id indexes the HUD bars in drawStatusBars.
					if (this.allies[i].spriteId == GameCanvas.eventCounter) {
						this.allies[i].isHero = true;
					}
				}
			} else if (enterStep == 5) {
				if (arg == 0) {
					this.dropItem = -1;
					this.enemyType = 0;
					this.randomBattle = true;

					// The remainder of a signed nextInt by 2 is -1, 0 or 1; its absolute value is
					// 0 or 1, so a random battle has 2 or 3 enemies.
					this.enemyCount = Math.abs(GameCanvas.random.nextInt() % 2) + 2;
				} else {
					// In a scripted battle the first enemy is the requested type and any other
					// slots are drawn from enemyPool. enemyCount is not changed here.
					this.randomBattle = false;
					this.enemyType = arg;
					this.startDelay = 50;
				}
				this.aliveEnemies = this.enemyCount;
				this.enemies = new Fighter[3];
				this.summons = new Fighter[3];
				for (int i = 0; i < enemyCount; i++) {
					if (i == 0 && !randomBattle) {
						this.enemies[i] = new Fighter(enemyType);
					} else {
						int pick = Math.abs(GameCanvas.random.nextInt()
								% enemyPool.length);
						this.enemies[i] = new Fighter(enemyPool[pick]);
					}
					this.enemies[i].posX = enemySlots[i][0];
					this.enemies[i].posY = enemySlots[i][1];
					// A summoner enemy gets a companion fighter whose type id is computed from
					// Fighter.actionBase and its own frameTotal. It is stored in the matching
					// summons slot and released at exit.
					if (enemies[i].summoner) {
						summons[i] = new Fighter(Fighter.actionBase
								+ enemies[i].frameTotal - 1);
					}
				}
				this.enemyGauge = new int[3];
				for (int i = 0; i < 3; i++) {
					this.enemyGauge[i] = 20 * i;
				}
			} else if (enterStep == 6) {
				game.playMusic(2);
				// Records the spriteId of each ally in slot order.
				this.allyIds = new int[allies.length];
				for (int i = 0; i < allyIds.length; i++) {
					allyIds[i] = allies[i].spriteId;
				}
				state = 0;
			}
		}
		enterStep++;
	}

	/**
	 * Turns off every full-screen flash colour and the black fill that paint checks.
	 */
	void clearFlashes() {
		flashBlue = false;
		flashGreen = false;
		flashRed = false;
		fullBlack = false;
	}

	/**
	 * Loads, only when absent, the window and arrow images used by drawWindow and the menus.
	 * releaseImages clears the same four fields.
	 */
	void loadUiImages() {
		if (GameCanvas.fontBorderImage == null) {
			GameCanvas.fontBorderImage = GameCanvas
					.loadImage("fontborder", 4, null);
		}
		if (GameCanvas.fontBackImage == null) {
			GameCanvas.fontBackImage = GameCanvas.loadImage("fontback", 4, null);
		}
		if (GameCanvas.menuBgImage == null) {
			GameCanvas.menuBgImage = GameCanvas.loadImage("menubg", 4, null);
		}
		if (GameCanvas.arrowImage == null) {
			GameCanvas.arrowImage = GameCanvas.loadImage("arrow", 4, null);
		}
	}

	// ==================== PAINT ====================

	void paint(Graphics g) {
		// Modes 6 and 5 show only the loading screen. scrollOffset moves the bands down 3px per
		// frame and wraps at 60, which is one dark/light band pair, so seven pairs of 30px bands
		// always cover the 320px height.
		if (state == 6 || state == 5) {
			// loading screen with scrolling stripes
			scrollOffset += 3;
			if (scrollOffset > 60) {
				scrollOffset = 0;
			}
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			for (int i = 0; i < 7; i++) {
				g.setColor(0x0, 0x1a, 0x2a);
				g.fillRect(0, 60 * i - 60 + scrollOffset, 240, 30);
				g.setColor(0x0e, 0x31, 0x44);
				g.fillRect(0, 60 * i - 30 + scrollOffset, 240, 30);
			}
			g.setColor(0xff, 0xa4, 0x0f);
			String loadText = "载入中...";
			ImageDrawer.drawOutlinedString(g, loadText,
					240 - GameCanvas.smallFont.stringWidth(loadText),
					320 - GameCanvas.fontHeight - 10, 0xffa40f, 0, (byte) 2);
			return;
		}
		// A flash colour is chosen here, but it only reaches the screen when fullBlack makes the
		// next step fill the whole screen with it instead of drawing the background.
		if (flashRed) {
			g.setColor(GameCanvas.bgColor);
		} else if (flashGreen) {
			g.setColor(GameCanvas.colorRed);
		} else if (flashBlue) {
			g.setColor(GameCanvas.whiteColor);
		}
		if (fullBlack) {
			g.fillRect(0, 0, 240, 320);
		} else {
			g.drawImage(background, 0, 0 + shakeOffset, 0);
		}

		g.setFont(GameCanvas.smallFont);
		// Enemies are drawn from the last slot to the first. A dead enemy is still drawn until its
		// actionDone is set, so its death animation can finish.
		for (int i = this.enemyCount - 1; i >= 0; i--) {
			Fighter enemy = this.enemies[i];
			if ((!enemy.dead) || (!enemy.actionDone)) {
				enemy.draw(g);
				drawEnemyHp(g, i);
			}
		}
		// Allies are drawn in reverse slot order: 2,1,0 for three and 1,0 for two.
		for (int i = 0; i < allies.length; i++) {
			int index = 0;
			if (this.allies.length == 3) {
				if (i == 0) {
					index = 2;
				} else if (i == 2) {
					index = 1;
				} else if (i == 1) {
					index = 0;
				}
			} else if (this.allies.length == 2) {
				if (i == 0) {
					index = 1;
				} else if (i == 1) {
					index = 0;
				}
			} else {
				index = 0;
			}
			allies[index].draw(g);
			// The ally with spriteId 1 is drawn without an HP bar.
			if (allies[index].spriteId != 1 && !allies[index].dead) {
				drawAllyHp(g, index);
			}
			// The push prompt floats above the hero only when the hero is alive, ready and idle at
			// step 0, which is exactly when handleInput accepts an attack key.
			if (allies[index].isHero && !allies[index].dead
					&& allies[index].ready && (allies[index].step == 0)) {
				pushAnim.drawFrame(g, allies[index].posX - 5,
						allies[index].posY - 60);
				// The prompt animates only outside the skill and bag menus. The frame moves one
				// step every call and one extra step every third call, and wraps at the action's
				// frame count.
				if (((state != 4) & (state != 1))) {
					pushAnim.frame++;
					if (frameTick < 2) {
						frameTick++;
					} else {
						frameTick = 0;
						pushAnim.frame++;
					}
					short frameDelay = pushAnim.sprite.actions[pushAnim.action].count;
					if (pushAnim.frame > frameDelay - 1) {
						pushAnim.frame = 0;
					}
				}
			}
		}
		switch (state) {
		case 0:
			drawItemBar(g);
			// For enemy strikes, the first frame (effectFrame 0) rolls damage and captures the x
			// positions. Every later frame replays the hit through playAttackOnAllies.
			for (int i = 0; i < this.enemyCount; i++) {
				if ((!this.enemies[i].dead) && (this.enemies[i].showDamage)) {
					if (this.enemies[i].effectFrame == 0) {
						prepareEnemyAction(i);
						this.allyPos[this.enemies[i].getTarget()][0] = this.allies[this.enemies[i]
								.getTarget()].posX;
						this.enemyPos[i][0] = this.enemies[i].posX;
					}
					playAttackOnAllies(enemies[i], g);
				}
			}
			for (int i = 0; i < allies.length; i++) {
				if (!allies[i].dead) {

					// A casting ally draws its skill sprites every frame. Damage from the cast is
					// shown only while showDamage is set.
					if (allies[i].casting) {
						drawSkillEffects(g, allies[i], allies[i].skillId);
					}

					if (allies[i].showDamage) {
						// damageTick 0 marks the first frame of an ally's hit. Damage is rolled
						// once here, and positions are captured before the knockback moves the
						// enemy.
						if (allies[i].damageTick == 0) {
							prepareAllyAction(i);
							this.enemyPos[allies[i].getTarget()][0] = this.enemies[allies[i]
									.getTarget()].posX;
							this.allyPos[i][0] = this.allies[i].posX;
						}

						playAttackOnEnemies(allies[i], g);
					}
				}
			}
			break;
		case 3:
			if (resultMenu != null) {
				resultMenu.showFrame = true;
				resultMenu.paintAll(g);
			}
			break;
		case 4:
			drawBagPanel(g);
			break;
		case 1:
			drawSkillMenu(g);
			// Binding picker on the skill list. Cursor 0 binds the skill to the first skill slot,
			// 1 to the second, and 2 cancels (see handleInput case 1).
			if (subMenuOpen) {
				String[] options = { "绑定到1", "绑定到3", "取消" };
				drawWindow(g, 82, 120, 80, 80, true);
				g.setClip(87, 120, 70, 120);
				for (int i = 0; i < options.length; i++) {
					g.setColor(0xFFFFFF);
					if (i == skillCursor) {
						g.setColor(GameCanvas.colorYellow);
					}
					g.drawString(options[i], 120, 130 + 20 * i, Graphics.TOP | Graphics.HCENTER);
				}
			}
			break;
		default:
			break;
		}
		drawStatusBars(g);
		if (tutorialMode) {
			drawTutorialPanel(g, tutorialStep);
		}
	}

	/**
	 * Draws one of the four skill icons for values 0 to 3; any other value draws nothing.
	 */
	void drawSkillIcon(Graphics g, int idx, int x, int y) {
		switch (idx) {
		case (0):
			ImageDrawer.drawImageTransformed(g, skillIcon1, x, y, 0);
			break;
		case (1):
			ImageDrawer.drawImageTransformed(g, skillIcon2, x, y, 0);
			break;
		case (2):
			ImageDrawer.drawImageTransformed(g, skillIcon3, x, y, 0);
			break;
		case (3):
			ImageDrawer.drawImageTransformed(g, skillIcon4, x, y, 0);
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the four quick-slot boxes, 30px apart. The first two show the skills bound in
	 * lastMoveKeys and the last two the items bound in itemSlots. Each box is labelled with the
	 * fixed number 1, 3, 7 or 9.
	 */
	void drawItemBar(Graphics g) {
		final int x = 55;
		final int y = 245;
		for (int i = 0; i < 4; i++) {
			ImageDrawer.drawImageTransformed(g, fightBoundBorder, x + 30 * i, y, 0);
		}
		if (GameCanvas.lastMoveKeys[0] != -1) {
			drawSkillIcon(g, GameCanvas.lastMoveKeys[0], x + 3, y + 3);
		}
		if (GameCanvas.lastMoveKeys[1] != -1) {
			drawSkillIcon(g, GameCanvas.lastMoveKeys[1], x + 33, y + 3);
		}
		if (GameCanvas.itemSlots[0] != -1) {
			// Item ids start at 48 on a sheet of 20px icons with 6 per row. For example, id 55
			// gives offset 7, which is column 1 and row 1, so the source region starts at (20,20).
			ImageDrawer.drawTransformedRegion(g, GameCanvas.itemIcons, (GameCanvas.itemSlots[0] - 48) % 6 * 20,
					(GameCanvas.itemSlots[0] - 48) / 6 * 20, 20, 20, 0, x + 63, y + 3);

		}
		if (GameCanvas.itemSlots[1] != -1) {
			ImageDrawer.drawTransformedRegion(g, GameCanvas.itemIcons, (GameCanvas.itemSlots[1] - 48) % 6 * 20,
					(GameCanvas.itemSlots[1] - 48) / 6 * 20, 20, 20, 0, x + 93, y + 3);
		}
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				GameCanvas.drawNumber(g, numSmall, 1L, x + i * 30 + 15, y + 13, 4);
			} else if (i == 1) {
				GameCanvas.drawNumber(g, numSmall, 3L, x + i * 30 + 15, y + 13, 4);
			} else if (i == 2) {
				GameCanvas.drawNumber(g, numSmall, 7L, x + i * 30 + 15, y + 13, 4);
			} else {
				GameCanvas.drawNumber(g, numSmall, 9L, x + i * 30 + 15, y + 13, 4);
			}

		}
	}

	/**
	 * Draws the bag as a 5-column grid with two visible rows, a description box, an optional
	 * scrollbar, the cursor, and then either the action picker or the member picker.
	 */
	void drawBagPanel(Graphics g) {
		int x = 120;
		int y = 145;
		drawWindow(g, x - 78, y - 65, 160, 180, true);
		GameCanvas.drawInfoBox(g, x - 58, y - 50);
		drawWindow(g, x - 68, y + 20, 140, 85, false);
		byte[] idx = GameCanvas.getUnlockedIndicesInRange();
		if (idx != null) {
			// maxPage is the last row offset the cursor may scroll to. For example, 13 items give
			// 13/5-1 = 1.
			maxPage = (idx.length / 5) - 1;
			// Up to ten items are shown starting at row scrollPage. With 13 items on page 1, 13-5
			// = 8 is not over 10, so entries 5 to 12 are drawn.
			int endIndex = idx.length - (scrollPage * 5) > 10 ? (scrollPage * 5) + 10 : idx.length;
			for (int i = (5 * scrollPage); i < endIndex; i++) {
				ImageDrawer.drawTransformedRegion(g, GameCanvas.itemIcons, (idx[i] - 48) % 6 * 20, (idx[i] - 48) / 6 * 20, 20, 20, 0,
						x - 55 + ((i - scrollPage * 5) % 5) * 23, y - 47 + ((i - scrollPage * 5) / 5) * 23);
				GameCanvas.drawNumber(g, numSmall, GameCanvas.itemCounts[idx[i]],
						x - 55 + ((i - scrollPage * 5) % 5) * 23, y - 38 + ((i - scrollPage * 5) / 5) * 23, 4);
			}
			if (game.infoPanel == null) {
				// The text box is created once from itemMenu's selection; after that, only its
				// text is replaced each frame.
				game.infoPanel = new ScrollText(GameCanvas.itemDescriptions[idx[itemMenu.selectedIndex]], 60, 60,
						GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			}
			// The grid cursor maps to a bag index by row*5 + column + scrollPage*5. Empty cells
			// and items with a zero count show a blank description.
			int slot = (cursorRow * 5) + (cursorCol) + (scrollPage * 5);
			if ((idx != null) && (slot <= (idx.length - 1)) && (GameCanvas.itemCounts[idx[slot]] > 0)) {
				game.infoPanel.setText(GameCanvas.itemDescriptions[idx[slot]], 115, 78, GameCanvas.smallFont.getHeight(), 1,
						GameCanvas.smallFont);
			} else {
				game.infoPanel.setText(" ", 115, 78, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			}
			game.infoPanel.play();
			game.infoPanel.drawLines(g, 62, y + 25, -1, 0, true);
			// The scrollbar appears only with more than ten items, which makes maxPage at least 1.
			// The thumb moves 44/maxPage pixels per row, in integer steps; for example, maxPage 2
			// moves it 22px per row.
			if (idx.length > 10) {
				g.setColor(0x996633);
				g.setClip(180, 110, 18, 65);
				g.drawRect(186, 115, 5, 48);
				g.fillRect(188, 117, 2, 44);
				int thumbY = 115 + 44 / maxPage * scrollPage;
				g.drawRect(184, thumbY, 9, 5);
				g.setColor(0xeab27f);
				g.fillRect(184, thumbY, 9, 5);
			}
		}
		ImageDrawer.drawImageTransformed(g, GameCanvas.cursorImage, x - 58 + cursorCol * 23, y - 50 + cursorRow * 23, 0);
		if (subMenuOpen) {
			if (subMenuOpen) {
				// Options map to itemCursor 0 to 3: bind to the third box, bind to the fourth box,
				// use, cancel.
				String[] options = { "绑定到7", "绑定到9", "使用", "取消" };
				drawWindow(g, 82, 120, 80, 100, true);
				g.setClip(87, 120, 70, 160);
				for (int i = 0; i < options.length; i++) {
					g.setColor(0xFFFFFF);
					if (i == itemCursor) {
						g.setColor(GameCanvas.colorYellow);
					}
					g.drawString(options[i], 120, 130 + 20 * i, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else if (itemMenuOpen) {
			// Member picker for using an item. heroIndex follows the bag menu selection, and the
			// panel shows that member's HP (stats columns 0 and 6) and MP (columns 1 and 7).
			drawWindow(g, 30, 132, 180, 175, true);
			GameCanvas.bagMenu.focusActive = true;
			GameCanvas.heroIndex = (byte) (GameCanvas.bagMenu.selectedIndex);
			GameCanvas.bagMenu.resetCursor();
			GameCanvas.bagMenu.padding = 3;
			GameCanvas.bagMenu.originX = 75;
			GameCanvas.bagMenu.originY = 147;
			GameCanvas.bagMenu.rowSpacing = -2;
			GameCanvas.bagMenu.cellWidth = 90;
			GameCanvas.bagMenu.paintNormal(g);
			int memberId = ((Member) GameCanvas.slots.elementAt(GameCanvas.heroIndex)).memberId;
			g.setClip(30, 130, 185, 178);
			g.setColor(0xFFFFFF);
			g.drawString("生命：" + GameCanvas.stats[memberId][0] + "/" + GameCanvas.stats[memberId][6], GameCanvas.panelX + 35,
					GameCanvas.panelY + 100 + 7 + GameCanvas.bagMenu.originY, 20);
			g.drawString("魔法：" + GameCanvas.stats[memberId][1] + "/" + GameCanvas.stats[memberId][7], GameCanvas.panelX + 35,
					GameCanvas.panelY + 100 + 5 + GameCanvas.bagMenu.originY + GameCanvas.smallFont.getHeight(), 20);
		}
	}

	/**
	 * Draws the skill list for the controlled ally. The description and mana cost follow the
	 * selected row through skillTable.
	 */
	void drawSkillMenu(Graphics g) {
		drawWindow(g, 120 - 78, 145 - 65, 160, 180, true);
		for (int i = 0; i < 3; i++) {
			game.drawSlotPanel(g, 58, 168 + i * 25, 128, 22);
		}

		ImageDrawer.drawImageTransformed(g, GameCanvas.arrowImage, (240 - GameCanvas.arrowImage.getHeight()) >> 1, 156, 5);
		ImageDrawer.drawImageTransformed(g, GameCanvas.arrowImage, (240 - GameCanvas.arrowImage.getHeight()) >> 1, 240, 6);
		if (skillMenu != null) {
			skillMenu.focusActive = true;
			skillMenu.originX = 70;
			skillMenu.originY = 170;
			skillMenu.padding = 3;
			skillMenu.cellHeight = 18;
			skillMenu.rowSpacing = -2;
			skillMenu.paintNormal(g);
			if (game.infoPanel == null) {
				game.infoPanel = new ScrollText(
						SkillEffect.descriptions[skillMenu.selectedIndex], 100, 90,
						GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			}
			// The menu row is mapped through this ally's skillTable row to get the global skill id
			// that SkillEffect and skillStats use.
			byte skillIdx = skillTable[activeAlly().spriteId][skillMenu.getSelectedIndex()];
			game.infoPanel.setText(SkillEffect.descriptions[skillIdx],
					120, 70, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
			game.infoPanel.play();
			game.infoPanel.drawLines(g, 59, 84, 0xedecab, 0, true);
			GameCanvas.drawOutlinedText(g, "魔耗:" + skillCost(skillIdx), 126, 240, 0, 0xFFFF00, GameCanvas.smallFont);
		}
	}

	// ==================== DRAW HELPERS ====================

	void drawEnemyHp(Graphics g, int i) {
		// Draws the enemy HP bar above the sprite. The fill is (sprite width + 10) scaled by
		// current over max HP, so a 40px sprite at 30 of 60 HP gets a 25px fill.
		Fighter enemy = this.enemies[i];
		int hpBarY = enemy.posY - (enemy.sprite.frames[0].bounds.bottom - enemy.sprite.frames[0].bounds.top) - 25;
		int hpFillWidth = (enemy.sprite.width + 10) * enemy.stats[0] / enemy.stats[6];
		g.setColor(0xffff00);
		g.setClip(enemy.posX - (enemy.sprite.width >> 1) - 6, hpBarY - 8,
				enemy.sprite.width + 12, 8);
		g.drawRoundRect(enemy.posX - (enemy.sprite.width >> 1) - 6, hpBarY - 8,
				enemy.sprite.width + 11, 5, 3, 3);
		g.setColor(0xff0000);
		g.fillRoundRect(enemy.posX - (enemy.sprite.width >> 1) - 5,
				hpBarY - 7, hpFillWidth, 4, 2, 2);
	}

	/**
	 * Works the same as drawEnemyHp, but reads HP from the shared GameCanvas.stats row for this
	 * ally.
	 */
	void drawAllyHp(Graphics g, int i) {
		Fighter ally = allies[i];
		int hpBarY = ally.posY - (ally.sprite.frames[0].bounds.bottom - ally.sprite.frames[0].bounds.top) - 25;
		int hpFillWidth = GameCanvas.stats[ally.spriteId][0] * (ally.sprite.width + 10)
				/ GameCanvas.stats[ally.spriteId][6];
		g.setColor(0xffff00);
		g.setClip(ally.posX - (ally.sprite.width >> 1) - 6, hpBarY - 8,
				ally.sprite.width + 12, 8);
		g.drawRoundRect(ally.posX - (ally.sprite.width >> 1) - 6, hpBarY - 8,
				ally.sprite.width + 11, 5, 3, 3);
		g.setColor(0xff0000);
		g.fillRoundRect(ally.posX - (ally.sprite.width >> 1) - 5, hpBarY - 7,
				hpFillWidth, 4, 2, 2);
	}

	/**
	 * Called on every paint frame while an ally's showDamage is set. It spreads the damage over
	 * the frames as damage/8 per call, draws the rising number and hit animation, and ends the
	 * show after damageTick passes 7. Enemy death is checked after each call.
	 */
	void playAttackOnEnemies(Fighter attacker, Graphics g) {
		int idx = attacker.target;
		if (attacker.casting) {
			// A cast only hits here when its kind is multi-target and not special. Each living
			// enemy then loses a share every call, and its number rises 4px per tick.
			if (!attacker.special && attacker.multiTarget) {
				for (int i = 0; i < this.enemyCount; i++) {
					if (!this.enemies[i].dead) {
						// The share is taken on every call, including the call that ends the show,
						// so ticks 0 to 8 give nine shares. For damage 50 that is 9 × 6 = 54.
						this.enemies[i].stats[0] -= attacker.damage / 8;
						if (attacker.critical) {
							GameCanvas.drawNumber(g, superDigits, attacker.damage,
									this.enemies[i].posX,
									this.enemies[i].posY - 80 - (attacker.damageTick * 4), 4);
						} else {
							GameCanvas.drawNumber(g, damageDigits, attacker.damage,
									this.enemies[i].posX,
									this.enemies[i].posY - 80 - (attacker.damageTick * 4), 4);
						}
						if (this.enemies[i].stats[0] <= 0) {
							this.enemies[i].stats[0] = 0;
							this.enemies[i].dead = true;
							this.aliveEnemies--;
							if (this.enemies[i].action != 6) {
								this.enemies[i].setAction(6);
							}
						}
					}
				}
				// All living enemies share one attack animation, so its frame counter advances
				// once for each enemy drawn.
				if (attacker.damageTick < 8) {
					for (int i = 0; i < this.enemyCount; i++) {
						short frameDelay = this.attackAnim.sprite.actions[0].count;
						if (!this.enemies[i].dead) {
							this.attackAnim.drawFrame(g, this.enemies[i].posX,
									this.enemies[i].posY - 10);
							if (this.attackAnim.frame < frameDelay - 1) {
								if (this.attackAnim.frameTicks < this.attackAnim.ticksPerFrame) {
									this.attackAnim.frameTicks += 1;
								} else {
									this.attackAnim.frameTicks = 0;
									this.attackAnim.frame += 1;
								}
							} else {
								this.attackAnim.frame = 0;
							}
						}
					}
					attacker.damageTick += 1;
				} else {
					attacker.showDamage = false;
					attacker.damageTick = 0;
				}
			}
		} else {
			if (idx != -1) {
				if (!attacker.missed) {
					this.enemies[idx].stats[0] -= attacker.damage / 8;
					if (attacker.critical) {
						GameCanvas.drawNumber(g, superDigits, attacker.damage,
								this.enemyPos[idx][0],
								this.enemies[idx].posY - 80 - (attacker.damageTick * 3), 4);
						// A hero critical adds four mirrored corner overlays, the super-attack
						// animation and screen shake. It also slows the frame time to 200ms for
						// the first three ticks and then restores it to 50ms.
						if (attacker.isHero) {
							ImageDrawer.drawImageTransformed(g, viewImage, 0, 0, 0);
							ImageDrawer.drawImageTransformed(g, viewImage, 120, 0, 2);
							ImageDrawer.drawImageTransformed(g, viewImage, 120, 160, 3);
							ImageDrawer.drawImageTransformed(g, viewImage, 0, 160, 1);
							superAnim.drawFrame(g, 100, 100);
							superAnim.frame++;
							if (superAnim.frame > superAnim.sprite.actions[0].count
									- 1) {
								superAnim.frame = 0;
							}
							shakeOffset = (shakeOffset == 3 ? -3
									: 3);
							if (attacker.damageTick < 3) {
								GameCanvas.frameMillis = 200;
							} else {
								GameCanvas.frameMillis = 50;
							}
						}
					} else {

						GameCanvas.drawNumber(g, damageDigits, attacker.damage,
								this.enemyPos[idx][0],
								this.enemies[idx].posY - 80 - (attacker.damageTick * 3), 4);
					}
				} else {
					// A miss draws the miss marker at the attacker's captured slot x. The attacker
					// is found by spriteId through allyIndex.
					int attackerIdx = allyIndex(attacker.spriteId);
					ImageDrawer.drawImageTransformed(g, missImage,
							this.allyPos[attackerIdx][0],
							attacker.posY - 80 - (attacker.damageTick * 4), 0);
				}
			}

			if (attacker.damageTick < 8) {
				if (!attacker.missed) {
					short frameDelay = this.attackAnim.sprite.actions[0].count;
					if (this.attackAnim.frame < frameDelay - 1) {
						if (!this.enemies[attacker.getTarget()].dead) {
							this.attackAnim.drawFrame(g,
									this.enemies[attacker.getTarget()].posX,
									this.enemies[attacker.getTarget()].posY - 10);
						}
						if (this.attackAnim.frameTicks < this.attackAnim.ticksPerFrame) {
							this.attackAnim.frameTicks += 1;
						} else {
							this.attackAnim.frameTicks = 0;
							this.attackAnim.frame += 1;
						}
					} else {
						this.attackAnim.frame = 0;
					}
				}
				attacker.damageTick += 1;
			} else {
				shakeOffset = 0;
				attacker.damageTick = 0;
				attacker.showDamage = false;
			}
			// Death is checked after the HP is reduced. An enemy already marked dead is forced
			// into action 6 if something else changed its action.
			if ((!this.enemies[idx].dead) && (this.enemies[idx].stats[0] <= 0)) {
				this.enemies[idx].stats[0] = 0;
				this.enemies[idx].dead = true;
				this.enemies[idx].setAction(6);
				this.aliveEnemies--;
			} else if (this.enemies[idx].dead) {
				if (this.enemies[idx].action != 6) {
					this.enemies[idx].setAction(6);
				}
			}
		}
	}

	/**
	 * Replays an enemy's hit on an ally over the frames. The HP loss is written straight into
	 * GameCanvas.stats, so it carries over after the battle. damageTick is not reset here;
	 * updateEnemyTurn resets it when the next strike begins.
	 */
	void playAttackOnAllies(Fighter attacker, Graphics g) {
		int idx = attacker.target;
		int enemyIdx;
		if (idx != -1) {
			// HP is reduced even on a miss, but prepareEnemyAction has already set a missed
			// enemy's damage to 0.
			GameCanvas.stats[this.allies[idx].spriteId][0] -= attacker.damage / 8;
			if (!attacker.missed) {
				if (attacker.critical) {
					GameCanvas.drawNumber(g, superDigits, attacker.damage,
							this.allyPos[idx][0],
							this.allies[idx].posY - 80 - (attacker.damageTick * 4), 4);
				} else {
					GameCanvas.drawNumber(g, damageDigits, attacker.damage,
							this.allyPos[idx][0],
							this.allies[idx].posY - 80 - (attacker.damageTick * 4), 4);
				}
			} else {
				enemyIdx = enemyIndex(attacker.spriteId);
				ImageDrawer.drawImageTransformed(g, missImage, this.enemyPos[enemyIdx][0],
						attacker.posY - 80 - (attacker.damageTick * 4), 0);
			}
		}
		if (attacker.damageTick < 8) {
			if (!attacker.missed) {
				short frameDelay = this.attackAnim.sprite.actions[0].count;
				if (this.attackAnim.frame < frameDelay - 1) {
					if (!this.allies[attacker.getTarget()].dead) {
						this.attackAnim.drawFrame(g,
								this.allies[attacker.getTarget()].posX,
								this.allies[attacker.getTarget()].posY - 10);
					}
					if (this.attackAnim.frameTicks < this.attackAnim.ticksPerFrame) {
						this.attackAnim.frameTicks += 1;
					} else {
						this.attackAnim.frameTicks = 0;
						this.attackAnim.frame += 1;
					}
				} else {
					this.attackAnim.frame = 0;
				}
			}
			attacker.damageTick += 1;
		} else {
			attacker.showDamage = false;
		}
		if ((!this.allies[idx].dead)
				&& (GameCanvas.stats[this.allies[idx].spriteId][0] <= 0)) {
			GameCanvas.stats[this.allies[idx].spriteId][0] = 0;
			this.allies[idx].dead = true;
			this.allies[idx].setAction(6);
			this.aliveAllies -= 1;
		} else if (this.allies[idx].dead) {
			if (this.allies[idx].action != 6) {
				this.allies[idx].setAction(6);
			}
		}
	}

	/**
	 * Draws the HUD for the controlled ally: level number, HP bar, MP bar and experience line.
	 */
	void drawStatusBars(Graphics g) {
		ImageDrawer.drawImageTransformed(g, levelText, 4, 7, 0);
		GameCanvas.drawNumber(g, numSmall, GameCanvas.stats[GameCanvas.eventCounter][8], 47, 44, 4);

		int barLen = 75;
		int barX = 55;
		int barY = 23;
		// The HP bar is 75px long and made of 8px tiles from bloodBar. For example, 40 of 100 HP
		// gives 30px, which is three full tiles and a last tile of 6px.
		int hpWidth = GameCanvas.stats[GameCanvas.eventCounter][0] * barLen / GameCanvas.stats[GameCanvas.eventCounter][6];
		int hpRest = 0;
		int hpTiles = hpWidth / 8;
		if (hpTiles * 8 < hpWidth) {
			hpRest = hpWidth - hpTiles * 8;
			hpTiles++;
		}
		for (int ii = 0; ii < hpTiles; ii++) {
			if (ii == hpTiles - 1 && hpRest > 0) {
				ImageDrawer.drawTransformedRegion(g, bloodBar, 0, 0, hpRest, 4, 0, barX + 8 * ii, barY);
			} else {
				ImageDrawer.drawTransformedRegion(g, bloodBar, 0, 0, 8, 4, 0, barX + 8 * ii, barY);
			}
		}
		// The MP bar uses the same tiling, from the second row of the sheet, with a 71px length.
		int mpWidth = GameCanvas.stats[GameCanvas.eventCounter][1] * 71 / GameCanvas.stats[GameCanvas.eventCounter][7];
		int mpTiles = mpWidth / 8;
		int mpRest = 0;
		if (mpTiles * 8 < mpWidth) {
			mpRest = mpWidth - mpTiles * 8;
			mpTiles++;
		}
		barX = 54;
		barY = 30;
		for (int ii = 0; ii < mpTiles; ii++) {
			if (ii == mpTiles - 1 && mpRest > 0) {
				ImageDrawer.drawTransformedRegion(g, bloodBar, 0, 5, mpRest, 4, 0, barX + 8 * ii, barY);
			} else {
				ImageDrawer.drawTransformedRegion(g, bloodBar, 0, 5, 8, 4, 0, barX + 8 * ii, barY);
			}
		}

		int expX = 53;
		int expY = 39;
		// Experience is scaled in thousandths before being mapped to 65px. For example, 300 of
		// 1200 gives 250, and 65*250/1000 = 16px.
		int expWidth = (int) (65L * (GameCanvas.exps[GameCanvas.eventCounter][0] * 1000L / GameCanvas.exps[GameCanvas.eventCounter][1]) / 1000L);
		g.setClip(expX, expY, 65, 8);
		g.setColor(GameCanvas.colorYellow);
		g.fillRect(expX + 1, expY, expWidth, 2);
	}

	// ==================== BATTLE LOGIC ====================

	void prepareAllyAction(int attacker) {
		// Rolls miss and critical, then sets ally.damage for the strike or cast that is about to
		// play. It returns early when the ally has no target.
		Fighter ally = this.allies[attacker];
		if (ally.getTarget() < 0) {
			return;
		}

		rollMissAlly(attacker);
		// A missed cast still goes on to deal damage; only a missed normal attack deals 0.
		if (ally.missed && (!ally.casting)) {
			ally.damage = 0;
			return;
		}
		rollCrit(attacker);
		if (ally.casting) {
			// Skill damage ignores defense. A critical doubles it.
			ally.damage = skillDamage(ally.skillId, ally.spriteId);
			if (ally.critical) {
				ally.damage += ally.damage;
			}
		} else {
			// A signed nextInt remainder gives attack at 91% to 109% and defense at 90% to 100%.
			// For example, attack 100 at 100% against defense 40 at 95% gives 100 - 38 = 62, and a
			// critical adds a third for 82.
			int attackStat = GameCanvas.stats[allies[attacker].spriteId][2] * (100 + GameCanvas.random.nextInt() % 10) / 100;
			int defendStat = enemies[ally.target].stats[3] * (95 + GameCanvas.random.nextInt() % 6) / 100;
			int damage = attackStat - defendStat;
			if (damage <= 0) {
				// When defense wins, damage becomes a random 1 to 19 instead of 0 or less.
				damage = GameCanvas.random.nextInt() % 10 + 10;
			}
			if (ally.critical) {
				damage += damage / 3;
			}
			ally.damage = damage;
		}
	}

	/**
	 * Rolls whether the enemy misses, and otherwise sets its damage against the targeted ally.
	 */
	void prepareEnemyAction(int attacker) {
		Fighter enemy = this.enemies[attacker];
		int damage = 0;
		if (enemy.getTarget() < 0) {
			return;
		}
		rollMissEnemy(attacker);
		if (enemy.missed) {
			enemy.damage = 0;
			return;
		} else {
			int defenseCheck = (GameCanvas.stats[this.allies[enemy.getTarget()].spriteId][3] * (95 + GameCanvas.random.nextInt() % 6)) / 100;
			// A target at step 2, striking at that moment, gets 25% extra defense.
			if (this.allies[enemy.getTarget()].step == 2) {
				defenseCheck += defenseCheck / 4;
			}
			damage = enemy.stats[2]
					* (100 + GameCanvas.random.nextInt() % 10) / 100
					- defenseCheck;
			if (damage <= 0) {
				damage = GameCanvas.random.nextInt() % 10 + 10;
			}
			enemy.damage = damage;
		}
	}

	/**
	 * Reads the skill's kind from column 2: 0 single target, 1 multi-target, 2 heavy and special,
	 * any higher value heavy only. It copies those flags onto the fighter so playAttackOnEnemies
	 * can choose its branch.
	 */
	void applyAttackKind(Fighter f, int skill) {
		this.isHeavy = false;
		this.isSpecial = false;
		this.isMultiTarget = false;
		this.kind = (byte) skillValue(skill, 2);
		if (this.kind < 2) {
			if (this.kind == 1) {
				this.isMultiTarget = true;
			}
		} else {
			this.isHeavy = true;
			if (this.kind == 2) {
				this.isSpecial = true;
			}
		}
		// The double flag is set only when column 3 holds 2.
		this.isDouble = skillValue(skill, 3) == 2;
		f.multiTarget = this.isMultiTarget;
		f.heavy = this.isHeavy;
		f.special = this.isSpecial;
	}

	// ==================== SKILL INFO HELPERS ====================

	static int skillValue(int action, int r) {
		return skillStats[action][r];
	}

	/**
	 * Mana cost is column 4 of the skill's row.
	 */
	int skillCost(int action) {
		return skillValue(action, 4);
	}

	/**
	 * Level 1, or a growth of 0, returns the base value. Otherwise the base is compounded by the
	 * growth percent (level - 2) times, and the flat bonus times (level - 1) is added. For
	 * example, base 100, growth 10, flat 5 at level 4 gives 100, 110, 121, then 121 + 15 = 136.
	 */
	int skillDamage(int action, int memberIdx) {
		int userLevel = GameCanvas.stats[memberIdx][8];
		if (skillValue(action, 6) == 0 || userLevel < 2) {
			return skillValue(action, 5);
		} else {
			// The compounding is done in long so repeated growth does not overflow int.
			long base = skillValue(action, 5);
			if (userLevel > 2) {
				for (int i = 0; i < userLevel - 2; i++) {
					base = base * (100 + skillValue(action, 6)) / 100L;
				}
			}
			return (int) (base + skillValue(action, 7) * (userLevel - 1));
		}
	}

	// ==================== BUFF HANDLING ====================

	void tickAllyBuffs(int idx) {
		// Runs once each time the ally's gauge fills. Slots 0 to 2 are stat boosts: when the turns
		// hit 0, the boost is removed from stats column 2, 3 or 10 and then zeroed, so later ticks
		// subtract nothing. Slots 3 to 6 only keep their active flags in step with the remaining
		// turns.
		for (int i = 0; i < 7; i++) {
			int stat = 0;
			if (i < 3) {
				if (this.allies[idx].buffTurns[i] > 0) {
					this.allies[idx].buffTurns[i] -= 1;
				}
				if (this.allies[idx].buffTurns[i] == 0) {
					stat = i == 2 ? 8 : i;
					GameCanvas.stats[this.allies[idx].spriteId][stat + 2] -= this.allies[idx].buffValues[i];
					this.allies[idx].buffValues[i] = 0;
				}
			} else {
				if (this.allies[idx].buffTurns[i] > 0) {
					this.allies[idx].buffTurns[i] -= 1;
					switch (i) {
					case 3:
						this.allies[idx].buff3Active = true;
						break;
					case 4:
						this.allies[idx].buff4Active = true;
						break;
					case 5:
						this.allies[idx].buff5Active = true;
						break;
					case 6:
						this.allies[idx].buff6Active = true;
						break;
					}
				} else {
					switch (i) {
					case 3:
						this.allies[idx].buff3Active = false;
						break;
					case 4:
						this.allies[idx].buff4Active = false;
						break;
					case 5:
						this.allies[idx].buff5Active = false;
						break;
					case 6:
						this.allies[idx].buff6Active = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Same role as tickAllyBuffs, with two differences. Slot i maps to stats column i+2. A boost
	 * is removed one tick after its count reaches 0, because removal only happens when no turns
	 * were left to decrement.
	 */
	void tickEnemyBuffs(int idx) {
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				if (this.enemies[idx].buffTurns[i] > 0) {
					this.enemies[idx].buffTurns[i] -= 1;
				} else {
					this.enemies[idx].stats[i + 2] -= this.enemies[idx].buffValues[i];
					this.enemies[idx].buffValues[i] = 0;
				}
			} else {
				if (this.enemies[idx].buffTurns[i] > 0) {
					this.enemies[idx].buffTurns[i] -= 1;
					switch (i) {
					case 3:
						this.enemies[idx].buff3Active = true;
						break;
					case 4:
						this.enemies[idx].buff4Active = true;
						break;
					case 5:
						this.enemies[idx].buff5Active = true;
						break;
					case 6:
						this.enemies[idx].buff6Active = true;
						break;
					}
				} else {
					switch (i) {
					case 3:
						this.enemies[idx].buff3Active = false;
						break;
					case 4:
						this.enemies[idx].buff4Active = false;
						break;
					case 5:
						this.enemies[idx].buff5Active = false;
						break;
					case 6:
						this.enemies[idx].buff6Active = false;
						break;
					}
				}
			}
		}
	}

	// ==================== CLEANUP ====================

	void releaseImages() {
		// Drops the shared window images and the skill list. loadUiImages must run again before
		// any window is drawn.
		GameCanvas.fontBackImage = null;
		GameCanvas.fontBorderImage = null;
		GameCanvas.menuBgImage = null;
		GameCanvas.arrowImage = null;
		skillMenu = null;
		PanelDrawer.clear();
	}

	// ==================== INPUT HANDLING ====================

	void handleInput() {
		// Routes key input by mode. Mode 0 handles the tutorial, attacks, skill keys, item keys
		// and menu opening. Modes 1 and 4 drive the skill and bag menus, mode 3 skips result
		// pages, and mode 2 advances speech lines.
		switch (state) {
		case 0:
			// While the tutorial runs, every action press moves to the next tutorial page; the
			// press after page 6 ends it. The battle itself is frozen, because updateBattle
			// returns early in tutorial mode.
			if (tutorialMode) {
				if (GameCanvas.isAnyActionHeld()) {
					if (tutorialStep < 6) {
						tutorialStep++;
					} else {
						tutorialMode = false;
						break;
					}
					String text = "";
					switch (tutorialStep) {
					case 0:
						text = "战斗教程开始，请注意观看";
						break;
					case 1:
						text = "在野外地图行走时，如果不注意避让移动的<font color='00ff00'>蓝色火苗<font/>，就会与怪物发生战斗";
						break;
					case 2:
						text = "<font color='00ffff'>普通攻击<font/>：当主角头顶出现                      请按<font color='00ff00'>[5]<font/>键或者<font color='00ff00'>[确定]<font/>键发动攻击";
						break;
					case 3:
						text = "<font color='00ffff'>技能攻击<font/>：通过<font color='00ff00'>[左软键]<font/>调出菜单绑定，<font color='00ff00'>[1][3]<font/>键使用";
						break;
					case 4:
						text = "<font color='00ffff'>道具使用<font/>：通过<font color='00ff00'>[右软键]<font/>调出菜单绑定，<font color='00ff00'>[7][9]<font/>键使用";
						break;
					case 5:
						text = "<font color='00ffff'>暴击<font/>：一定几率造成伤害加倍且无视防御。<break/><font color='00ffff'>闪避<font/>：一定几率无视伤害";
						break;
					case 6:
						text = "教程结束，下边请战胜敌人";
						break;
					}
					PanelDrawer.setText(text, 0xffffff);
				}
				return;
			}

			if (battleEnded) {
				return;
			}
			// The images are loaded before each menu opens, because the menu's paint path draws
			// windows with them.
			if (GameCanvas.isConfirmHeld()) {
				loadUiImages();
				openItemMenu();
			}
			if (GameCanvas.isFireHeld()) {
				System.out.println("asdsadsadsadsadsad");
				loadUiImages();
				openSkillMenu();
			}
			if (!autoBattle) {
				// Finds the controlled ally by spriteId. The attack and skill keys below act only
				// when it is idle at step 0, ready, in action 0 and alive.
				Fighter hero = null;
				for (int i = 0; i < allies.length; i++) {
					if (allies[i].spriteId == GameCanvas.eventCounter) {
						hero = allies[i];
					}
				}
				if (hero.step == 0 && hero.ready && hero.action == 0
						&& !hero.dead) {
					if (GameCanvas.isAnyActionHeld()) {
						// A normal attack chooses a random living enemy and starts the move-in at
						// step 1. updateAllyTurn and moveAllyIn take it from there.
						assignTarget(hero);
						hero.step += 1;
						hero.ready = false;
						hero.movingIn = true;
						hero.arrived = false;
						hero.moveTick = 0;
					}
					if (this.skillsEnabled) {

						// Key code 12 casts the skill bound to the first slot. Mana is checked and
						// deducted first, then the kind and target are set, and beginSkill loads
						// the effects and rolls damage. Step 5 marks the fighter as casting.
						if (Keys.isPressed(12, true)) {
							hero.showDamage = false;
							if (GameCanvas.lastMoveKeys[0] == -1) {
								this.game.dialog.showDialog("尚未绑定魔法", 0, true, false);
								return;
							}
							if (GameCanvas.stats[GameCanvas.eventCounter][1] < skillCost(GameCanvas.lastMoveKeys[0])) {
								this.game.dialog.showDialog("魔法值不够", 0, true, false);
								return;
							}

							GameCanvas.stats[GameCanvas.eventCounter][1] -= skillCost(GameCanvas.lastMoveKeys[0]);
							hero.castSkill = GameCanvas.lastMoveKeys[0];
							applyAttackKind(hero, hero.castSkill);
							assignTarget(hero);
							beginSkill(hero, GameCanvas.lastMoveKeys[0]);

							hero.step = 5;
							hero.casting = true;
							hero.castDone = false;
							hero.ready = false;
							hero.setAction(4);
						}
						// Key code 14 casts the second slot. Here the kind and target are applied
						// before the mana check, and showDamage is set at the start of the cast.
						if (Keys.isPressed(14, true)) {
							hero.showDamage = false;
							if (GameCanvas.lastMoveKeys[1] == -1) {
								this.game.dialog.showDialog("尚未绑定魔法", 0, true, false);
								return;
							}
							applyAttackKind(hero, GameCanvas.lastMoveKeys[1]);
							assignTarget(hero);
							if (GameCanvas.stats[GameCanvas.eventCounter][1] < skillCost(GameCanvas.lastMoveKeys[1])) {
								this.game.dialog.showDialog("魔法值不够", 0, true, false);
								return;
							}
							GameCanvas.stats[GameCanvas.eventCounter][1] -= skillCost(GameCanvas.lastMoveKeys[1]);
							hero.castSkill = GameCanvas.lastMoveKeys[1];
							hero.step = 5;
							hero.casting = true;
							hero.castDone = false;
							hero.ready = false;
							hero.showDamage = true;
							hero.setAction(4);
							beginSkill(hero, GameCanvas.lastMoveKeys[1]);
						}
					}

				}
				// Key codes 18 and 20 use the items bound to the bag's two quick boxes on the
				// controlled ally. A slot whose item has run out is unbound after the message.
				if (Keys.isPressed(18, true)) {
					if (GameCanvas.itemSlots[0] == -1) {
						this.game.dialog.showDialog("尚未绑定物品", 0, true, false);
						return;
					}
					if (this.activeAlly().dead) {
						return;
					}
					if (game.hasItemOfType(GameCanvas.itemSlots[0])) {
						game.useItem(GameCanvas.eventCounter, GameCanvas.itemSlots[0]);
					} else {
						game.dialog.showDialog("物品已经用完", 0, true, false);
						GameCanvas.itemSlots[0] = -1;
					}
				}
				if (Keys.isPressed(20, true)) {
					if (GameCanvas.itemSlots[1] == -1) {
						this.game.dialog.showDialog("尚未绑定物品", 0, true, false);
						return;
					}
					if (this.activeAlly().dead) {
						return;
					}
					if (game.hasItemOfType(GameCanvas.itemSlots[1])) {
						game.useItem(GameCanvas.eventCounter, GameCanvas.itemSlots[1]);
					} else {
						game.dialog.showDialog("物品已经用完", 0, true, false);
						GameCanvas.itemSlots[1] = -1;
					}
				}
			}
			break;
		case 1:
			if (subMenuOpen) {
				if (GameCanvas.isAnyActionHeld()) {
					// The selected menu row is turned into a global skill id before it is stored
					// in lastMoveKeys.
					byte skill = skillTable[activeAlly().spriteId][skillMenu.selectedIndex];
					switch (skillCursor) {
					case 0:
						GameCanvas.lastMoveKeys[0] = skill;
						this.game.dialog.showDialog("技能绑定成功", 0, true, false);
						break;
					case 1:
						GameCanvas.lastMoveKeys[1] = skill;
						this.game.dialog.showDialog("技能绑定成功", 0, true, false);
						break;
					}
					subMenuOpen = false;
					menuDone = true;
				}
				if (GameCanvas.isConfirmHeld()) {
					subMenuOpen = false;
					menuDone = true;
				}
				if (GameCanvas.isUpHeld()) {
					// The picker cursor wraps across its three rows, 0 to 2.
					skillCursor = skillCursor <= 0 ? 2 : skillCursor - 1;
				}
				if (GameCanvas.isDownHeld()) {
					skillCursor = skillCursor >= 2 ? 0 : skillCursor + 1;
				}
				break;
			}
			if (!subMenuOpen) {
				if (GameCanvas.isConfirmHeld()) {
					releaseImages();
					setState((byte) 0);
				}
				if (GameCanvas.isAnyActionHeld()) {
					subMenuOpen = true;
					menuDone = false;
				}
				if (skillMenu != null) {
					skillMenu.moveDown();
				}
			}
			break;
		case 3:
			// Any input on the result screen jumps the timer down to the next page checkpoint. For
			// example, 57 becomes 40, and updateResult then shows the second page.
			if (this.resultTimer > 60) {
				this.resultTimer = 60;
			} else if (this.resultTimer > 40) {
				this.resultTimer = 40;
			} else if (this.resultTimer > 20) {
				this.resultTimer = 20;
			} else if (this.resultTimer > 0) {
				this.resultTimer = 0;
			}
			break;
		case 4:
			if (subMenuOpen) {
				if (GameCanvas.isConfirmHeld()) {
					subMenuOpen = false;
					menuDone = true;
				}
				if (GameCanvas.isUpHeld()) {
					itemCursor = itemCursor <= 0 ? 3 : itemCursor - 1;
				}
				if (GameCanvas.isDownHeld()) {
					itemCursor = itemCursor >= 3 ? 0 : itemCursor + 1;
				}
				// Picker actions: 0 and 1 bind the grid item to an item box, 2 opens the member
				// picker, 3 cancels. After the switch the picker always closes, so choosing "use"
				// leaves only itemMenuOpen set.
				if (GameCanvas.isAnyActionHeld()) {
					byte item = GameCanvas.getUnlockedIndicesInRange()[cursorRow * 5 + (cursorCol) + (scrollPage * 5)];
					switch (itemCursor) {
					case 0:
						GameCanvas.itemSlots[0] = item;
						this.game.dialog.showDialog("物品绑定成功", 0, true, false);
						break;
					case 1:
						GameCanvas.itemSlots[1] = item;
						this.game.dialog.showDialog("物品绑定成功", 0, true, false);
						break;
					case 2:
						itemMenuOpen = true;
						subMenuOpen = false;
						break;
					case 3:
						subMenuOpen = false;
						menuDone = true;
						break;
					}
					subMenuOpen = false;
					menuDone = true;
				}
				break;
			}
			if (!itemMenuOpen) {
				if (GameCanvas.isConfirmHeld()) {
					releaseImages();
					setState((byte) 0);
					cursorCol = 0;
					cursorRow = 0;
					scrollPage = 0;
				}
				if (GameCanvas.isDownHeld()) {
					// Only two rows are visible. Moving down from the second row, or up from the
					// first, scrolls by one row within 0 to maxPage. Columns wrap from 0 to 4.
					if (cursorRow < 1) {
						cursorRow++;
					} else {
						if (scrollPage < maxPage) {
							scrollPage++;
						}
					}
				}
				if (GameCanvas.isUpHeld()) {
					if (cursorRow > 0) {
						cursorRow--;
					} else {
						if (scrollPage > 0) {
							scrollPage--;
						}
					}
				}
				if (GameCanvas.isRightHeld()) {
					cursorCol = (cursorCol < 4 ? cursorCol + 1 : 0);
				}
				if (GameCanvas.isLeftHeld()) {
					cursorCol = (cursorCol > 0 ? cursorCol - 1 : 4);
				}
				if (GameCanvas.isAnyActionHeld()) {
					byte[] itemIds = GameCanvas.getUnlockedIndicesInRange();
					int slot = (cursorRow * 5) + (cursorCol) + (scrollPage * 5);
					if (!((itemIds != null) && (slot <= (itemIds.length - 1)) && (GameCanvas.itemCounts[itemIds[slot]] > 0))) {
						this.game.dialog.showDialog("当前包格为空！", 0, true, false);
						return;
					}
					// Items whose stat column 2 is 8 cannot be chosen at all. Items whose value is
					// 9 are refused later, when they are used.
					if (GameCanvas.getItemStat(itemIds[slot], 2) == 8) {
						this.game.dialog.showDialog("任务物品不能使用！", 0, true, false);
						return;
					}
					subMenuOpen = true;
					itemCursor = 0;
					// Builds the member picker from the names of all slots, shown in the bag menu
					// drawn by drawBagPanel.
					String[] members = new String[GameCanvas.slots.size()];
					for (int i = 0; i < GameCanvas.slots.size(); i++) {
						members[i] = GameCanvas.characterNames[((Member) GameCanvas.slots
								.elementAt(i)).memberId];
					}
					GameCanvas.bagMenu.reset(null, members, 5, 5, 1, 1, 5, 50);
				}
			} else {
				if (GameCanvas.isConfirmHeld()) {
					itemMenuOpen = false;
					subMenuOpen = true;
				}
				GameCanvas.bagMenu.handleKeys();
				if (GameCanvas.isAnyActionHeld()) {
					int memberId = ((Member) GameCanvas.slots.elementAt(GameCanvas.heroIndex)).memberId;

					int slot = (cursorRow * 5) + (cursorCol) + (scrollPage * 5);
					byte itemId = GameCanvas.getUnlockedIndicesInRange()[slot];
					if (GameCanvas.getItemStat(itemId, 2) == 9) {
						this.game.dialog.showDialog("战斗中无法使用", 0, true, false);
						return;
					}
					// After an item is used, openBagAfterUse rebuilds the item list. If the bag is
					// now empty, it returns to battle mode.
					this.game.useItem(memberId, itemId);
					subMenuOpen = false;
					openBagAfterUse();

					this.game.dialog.showDialog(GameCanvas.characterNames[memberId]
							+ "使用了" + GameCanvas.itemNames[itemId],
							0, true, false);
				}
			}
			break;
		case 2:
			handleMenuInput();
			break;
		}
	}

	/**
	 * The absolute remainder is 0 to 99 and 0 to 20 passes, so a critical has 21 chances in 100.
	 */
	void rollCrit(int idx) {
		Fighter ally = this.allies[idx];
		ally.critical = false;
		if (Math.abs(GameCanvas.random.nextInt() % 100) <= 20) {
			System.out.println("暴击");
			ally.critical = true;
		}
	}

	/**
	 * An ally can miss only while its target enemy is walking in or back, and then with 21 chances
	 * in 100.
	 */
	void rollMissAlly(int idx) {
		Fighter ally = this.allies[idx];
		ally.missed = false;
		Fighter target = this.enemies[ally.getTarget()];
		if ((target.movingIn || target.movingBack) && Math.abs(GameCanvas.random.nextInt() % 100) <= 20) {
			System.out.println("玩家miss");
			ally.missed = true;
		}
	}

	/**
	 * An enemy can miss only while the targeted ally is walking, and then with 31 chances in 100.
	 */
	void rollMissEnemy(int idx) {
		Fighter enemy = this.enemies[idx];
		enemy.missed = false;
		Fighter target = this.allies[enemy.getTarget()];
		if ((target.movingIn || target.movingBack) && Math.abs(GameCanvas.random.nextInt() % 100) <= 30) {
			System.out.println("玩家miss");
			enemy.missed = true;
		}
	}

	// ==================== MENU MANAGEMENT ====================

	void handleMenuInput() {
		// Each press alternates two phases. The first press sets inMenu2 and a cursor direction of
		// 2 when at least two speech lines remain, otherwise 1. The second press moves two lines
		// ahead. Running past the last line returns the dialog to state 3 and the battle to mode
		// 0.
		if (GameCanvas.isAnyActionHeld()) {
			if (!game.inMenu2) {
				game.inMenu2 = true;
				if (GameCanvas.speechLines.length - game.speechIndex >= 2) {
					game.cursorDir = 2;
				} else {
					game.cursorDir = 1;
				}
			} else {
				game.inMenu2 = false;

				game.speechIndex = game.speechIndex + 2;
				game.cursorDir = 0;
				game.charIndex = 0;
				if (game.speechIndex >= GameCanvas.speechLines.length) {
					GameCanvas.screenState2 = 15;
					game.dialog.setState(3);
					setState((byte) 0);
				}
			}
		}
	}

	// ==================== STATE MANAGEMENT ====================

	void setState(byte newState) {
		// Entering the result screen starts the page timer at 60. settleBattle then lowers it to
		// match how many pages exist.
		System.out.println("战斗切换了" + newState);
		switch (newState) {
		case 3:
			this.resultTimer = 60;
			break;
		case 0:
			isSpecial = false;
			break;
		}
		lastState = state;
		state = newState;
	}

	// ==================== MISC HELPERS ====================

	private int pickDropIndex() {
		// Picks a drop by weight from stat column 14. Each item owns the range [cum, cum +
		// weight). The roll spans 0 to cum inclusive, so a roll equal to cum matches nothing and
		// returns -1. With weights 3 and 5 the ranges are [0,3) and [3,8), and 8 out of 0..8 gives
		// no drop. With no weighted items the result is -1.
		int result = -1;
		int count = 0;
		int cum = 0;
		for (int i = 0; i < game.itemKinds; i++) {
			if (GameCanvas.getItemStat(i, 14) != 0) {
				count++;
			}
		}
		int[][] weighted = new int[count][3];
		int idx = 0;
		for (int i = 0; i < game.itemKinds; i++) {
			if (GameCanvas.getItemStat(i, 14) != 0) {
				weighted[idx][0] = i;
				weighted[idx][1] = cum;
				weighted[idx][2] = cum
						+ GameCanvas.getItemStat(i, 14);
				idx++;
				cum += GameCanvas.getItemStat(i, 14);
			}
		}
		int roll = Math.abs(GameCanvas.random.nextInt() % (cum + 1));
		for (int k = 0; k < idx; k++) {
			if (roll >= weighted[k][1] && roll < weighted[k][2]) {
				result = weighted[k][0];
				break;
			}
		}
		return result;
	}

	/**
	 * Clears the dead flags. Any ally at 0 HP comes back with a fifth of its max HP.
	 */
	void resetAllies() {
		for (int i = 0; i < this.allies.length; i++) {
			this.allies[i].dead = false;
			if (GameCanvas.stats[allies[i].spriteId][0] <= 0) {
				GameCanvas.stats[allies[i].spriteId][0] = GameCanvas.stats[allies[i].spriteId][6] / 5;
			}
		}
	}

	/**
	 * Restarts the fight on the existing fighters. Each ally's buffs and bonuses are taken back
	 * off the shared stats (slots 0 and 1 from columns 2 and 3, slot 2 from column 10) before
	 * being zeroed.
	 */
	void resetBattle() {
		GameCanvas.screen = 15;
		state = 0;
		this.battleEnded = false;
		autoBattle = false;
		resultMenu = null;
		this.aliveAllies = this.allies.length;
		for (int i = 0; i < this.allies.length; i++) {
			this.allies[i].dead = false;
			this.allies[i].setAction(0);
			for (int j = 0; j < 3; j++) {
				if (j < 2) {
					GameCanvas.stats[allies[i].spriteId][j + 2] -= this.allies[i].buffValues[j];
					GameCanvas.stats[allies[i].spriteId][j + 2] -= this.allies[i].bonusValues[j];
				} else {
					GameCanvas.stats[allies[i].spriteId][10] -= this.allies[i].buffValues[j];
					GameCanvas.stats[allies[i].spriteId][10] -= this.allies[i].bonusValues[j];
				}
				this.allies[i].buffValues[j] = 0;
				this.allies[i].bonusValues[j] = 0;
				this.allies[i].buffTurns[j] = 0;
				this.allies[i].buffTypes[j] = 0;
			}
		}
		game.encounter = null;
	}

	// ==================== SKILL MANAGEMENT ====================

	void learnSkill(int memberIdx, byte skillId, boolean showMessage) {
		// skillCount holds the index of the last filled entry, so the new skill goes at count+1.
		// For example, count 2 means entries 0 to 2 are used and the skill lands at 3. When the
		// row is full, the skill is still marked learned but not stored.
		if (this.game.skillLearned[memberIdx][skillId] == false) {
			int next = this.skillCount[memberIdx] + 1;
			if (next < this.skillTable[memberIdx].length) {
				this.skillTable[memberIdx][next] = skillId;
				this.skillCount[memberIdx]++;
			}
			this.game.skillLearned[memberIdx][skillId] = true;
			if (showMessage) {
				// Several skills learned at once are joined with newlines into one status message.
				if (GameCanvas.statusMessage != null) {
					GameCanvas.statusMessage = GameCanvas.statusMessage
							+ "\n"
							+ Hero.captions[memberIdx]
							+ "领悟了新技能—" + SkillEffect.names[skillId];
				} else {
					GameCanvas.statusMessage = Hero.captions[memberIdx]
							+ "领悟了新技能—" + SkillEffect.names[skillId];
				}
			}
		}
	}

	/**
	 * Removes the skill by shifting later entries left by one from its position, then reduces
	 * skillCount. The flag in skillLearned is cleared even when the skill is not found in the row.
	 */
	void forgetSkill(int memberIdx, byte skillId) {
		if (this.game.skillLearned[memberIdx][skillId]) {
			int removeIdx = -1;
			for (int i = 0; i < this.skillTable[memberIdx].length; i++) {
				if (skillId == this.skillTable[memberIdx][i]) {
					removeIdx = i;
					break;
				}
			}
			if (removeIdx > -1) {
				for (int j = removeIdx; j < this.skillTable[memberIdx].length; j++) {
					if (j + 1 < this.skillTable[memberIdx].length) {
						if (this.skillTable[memberIdx][j] >= 0) {
							this.skillTable[memberIdx][j] = this.skillTable[memberIdx][j + 1];
						}
					}
				}
				this.skillCount[memberIdx]--;
			}
			this.game.skillLearned[memberIdx][skillId] = false;
		}
	}

	// ==================== BATTLE OUTCOME ====================

	void settleBattle() {
		// Computes the rewards and result pages, then sets the timer for updateResult. The timer
		// is 20 for one page, 40 when a level-up page exists, and 60 when queued reward lines
		// exist.
		setState((byte) 3);
		if (victory) {
			int baseExp = 0;
			if (this.fixedExp > 0) {
				baseExp = this.fixedExp;
			} else {
				for (int i = 0; i < enemyCount; i++) {
					baseExp += enemies[i].stats[9];
				}
			}
			// Experience is three fifths of the enemies' total, using integer steps. For example,
			// 47 gives 47/5 = 9 and 9*3 = 27, before the bonus multiplies it by 2 or 5.
			int exp = baseExp / 5 * 3;
			switch (game.expBonusLevel) {
			case 1:
				exp *= 2;
				break;
			case 2:
				exp *= 5;
				break;
			}
			int gold = 0;
			// Gold is half the sum of enemy stats column 10, then multiplied by the gold bonus.
			// bonusLevel 1 multiplies it by 10 more.
			for (int i = 0; i < enemyCount; i++) {
				gold += enemies[i].stats[10];
			}
			gold /= 2;
			if (game.goldBonusLevel == 1) {
				gold *= 2;
			} else if (game.goldBonusLevel == 2) {
				gold *= 5;
			}
			if (this.bonusLevel == 1) {
				gold *= 10;
			}
			this.game.dialog.addMoney(gold, false);
			int msgCount = 0;
			if (dropItem >= 0) {
				// The first page has room for the gold line, a drop line and one line per party
				// member.
				this.victoryMessages = new String[GameCanvas.party.size() + 2];
				if (GameCanvas.itemCounts[this.dropItem] < 99) {
					GameCanvas.itemCounts[this.dropItem]++;
				}
				this.victoryMessages[msgCount++] = "得到金钱：" + gold;
				this.victoryMessages[msgCount++] = "得到："
						+ GameCanvas.itemNames[this.dropItem];
			} else {
				int roll = ImageDrawer.randomRange(1, 100);
				ImageDrawer.randomRange(5, 10);
				// A roll under 100 tries a weighted drop. A stack already at 99 reports a
				// full-stack line instead of adding the item.
				if (roll < 100) {
					this.victoryMessages = new String[GameCanvas.party.size() + 2];
					this.victoryMessages[msgCount++] = "得到金钱：" + gold;
					int dropIndex = pickDropIndex();
					if (dropIndex >= 0) {

						if (GameCanvas.itemCounts[dropIndex] < 99) {
							GameCanvas.itemCounts[dropIndex]++;
							this.victoryMessages[msgCount++] = "得到："
									+ GameCanvas.itemNames[dropIndex];
						} else {
							this.victoryMessages[msgCount++] = "所得物品数量已满";
						}
					}
				} else {
					this.victoryMessages = new String[GameCanvas.party.size() + 1];
					this.victoryMessages[msgCount++] = "得到金钱：" + gold;
				}

			}
			int i;
			if (allies.length == 1) {
				this.victoryMessages[msgCount++] = "经验：+" + exp;
			} else {
				// With more than one ally, each ally's experience line goes at its own index after
				// the reward lines. A dead ally below the cap leaves its entry null, and wrapLines
				// skips nulls.
				for (i = 0; i < this.allies.length; i++) {
					if (GameCanvas.stats[this.allies[i].spriteId][8] < 50) {

						if (!this.allies[i].dead) {
							this.victoryMessages[i + msgCount] = this.allies[i].label + " " + "经验："
									+ "+" + exp;
						}
					} else {
						this.victoryMessages[i + msgCount] = this.allies[i].label + " " + "已达最高等级";
					}
				}
			}
			Vector expResults = new Vector();
			GameCanvas.statusMessage = null;
			for (i = 0; i < this.allies.length; i++) {
				// Allies who fell get no experience and are left at 10 HP and 10 MP.
				if (this.allies[i].dead) {
					int[] deadStats = GameCanvas.stats[this.allies[i].spriteId];
					deadStats[1] = 10;
					deadStats[0] = 10;
				} else {
					int idx = this.allies[i].spriteId;
					if (GameCanvas.stats[idx][8] < 50) {
						int startLevel = GameCanvas.stats[idx][8];
						// experience is added in chunks of at most 500
						for (int j = 0; j <= exp / 500; j++) {
							if (j == exp / 500) {
								GameCanvas.exps[idx][0] += exp % 500;
							} else {
								GameCanvas.exps[idx][0] += 500L;
							}
							// After each chunk, a full bar triggers a level-up. Before levelUp
							// runs, every ally's stat boosts are removed (from columns 2, 3 and
							// 10), so the new stats are not built on top of temporary boosts.
							if (GameCanvas.exps[idx][0] >= GameCanvas.exps[idx][1]) {
								for (int k = 0; k < this.allies.length; k++) {
									for (int m = 0; m < 3; m++) {
										int stat = 0;
										if (m == 2) {
											stat = 8;
										} else {
											stat = m;
										}
										GameCanvas.stats[this.allies[k].spriteId][stat + 2] -= this.allies[k].buffValues[m];
										this.allies[k].buffValues[m] = 0;
									}
								}
								this.game.levelUp(idx);
								if (GameCanvas.statusMessage != null) {
									this.game.dialog.showDialog(
											GameCanvas.statusMessage, 1000, true,
											false);
									GameCanvas.screenState2 = 15;
								}
							} else if (GameCanvas.stats[idx][0] > 1) {
								if (GameCanvas.stats[idx][0] < GameCanvas.stats[idx][6] / 2) {
									GameCanvas.stats[idx][0] += GameCanvas.stats[idx][6] * 3 / 20;
									if (GameCanvas.stats[idx][0] >= GameCanvas.stats[idx][6] / 2) {
										GameCanvas.stats[idx][0] = GameCanvas.stats[idx][6] / 2;
									}
								}
								if (GameCanvas.stats[idx][1] < GameCanvas.stats[idx][7] * 2 / 5) {
									GameCanvas.stats[idx][1] += GameCanvas.stats[idx][7] * 16 / 100;
									if (GameCanvas.stats[idx][1] >= (GameCanvas.stats[idx][7] * 2 / 5)) {
										GameCanvas.stats[idx][1] = GameCanvas.stats[idx][7] * 2 / 5;
									}
								}
							} else {
								int[] lowStats = GameCanvas.stats[idx];
								GameCanvas.stats[idx][1] = 10;
								lowStats[0] = 10;
							}
						}
						String tempText = "";
						// A level-up line is added only if the level rose; the ally's label is
						// prefixed when there are several allies.
						if (startLevel < GameCanvas.stats[idx][8]) {
							if (this.allies.length > 1) {

								tempText = this.allies[i].label + " ";
							}
							expResults.addElement(tempText + "升级至："
									+ GameCanvas.stats[idx][8]);
						}
					}
				}
			}
			this.resultTimer = 20;
			if (expResults.size() > 0) {
				this.expMessages = new String[expResults.size()];
				for (i = 0; i < expResults.size(); i++) {
					this.expMessages[i] = ((String) expResults.elementAt(i));
				}
				this.resultTimer = 40;
			}
			if (messageQueue.size() > 0) {
				this.rewardMessages = new String[messageQueue.size()];
				for (i = 0; i < messageQueue.size(); i++) {
					this.rewardMessages[i] = ((String) messageQueue.elementAt(i));
				}
				this.resultTimer = 60;
				messageQueue.removeAllElements();
			}
		} else {
			this.resultTimer = 20;
		}
	}

	void updateResult() {
		// Shows one page at each checkpoint of the countdown. With all three lists the order is
		// victory, level-ups, rewards at 60, 40 and 20. With two lists the victory page comes at
		// 40 and the level-up page at 20. A loss shows a single page at 20. At 0, endBattle runs.
		if (victory) {
			if ((this.rewardMessages != null) && (this.expMessages != null)
					&& (this.victoryMessages != null)) {
				if (this.resultTimer == 60) {
					this.resultMenu = makeMenu(this.victoryMessages);
				} else if (this.resultTimer == 40) {
					this.resultMenu = makeMenu(this.expMessages);
				} else if (this.resultTimer == 20) {
					this.resultMenu = makeMenu(this.rewardMessages);
				}
			} else if ((this.expMessages != null)
					&& (this.victoryMessages != null)) {
				if (this.resultTimer == 40) {
					this.resultMenu = makeMenu(this.victoryMessages);
				} else if (this.resultTimer == 20) {
					this.resultMenu = makeMenu(this.expMessages);
				}
			} else if (this.victoryMessages != null) {
				if (this.resultTimer == 20) {
					this.resultMenu = makeMenu(this.victoryMessages);
				}
			} else if (this.resultTimer == 20) {
				this.resultMenu = makeMenu(new String[] { "战斗胜利" });
			}
		} else if (this.resultTimer == 20) {
			this.resultMenu = makeMenu(new String[] { "战斗失败" });
		}
		if (this.resultTimer > 0) {
			this.resultTimer -= 1;
		} else {
			this.resultTimer = 0;
			endBattle();
		}
	}

	/**
	 * A win revives fallen allies and starts the exit. A loss offers the revive menu when
	 * configLoaded is set and the enemy type is neither 6 nor 29; otherwise it exits directly.
	 */
	void endBattle() {
		System.out.println("zhandoujieshu");
		if (victory) {
			resetAllies();
			finish();
		} else {
			if (GameCanvas.configLoaded
					&& (enemyType != 6)
					&& (enemyType != 29)) {
				game.showReviveMenu();
			} else {
				finish();
			}
		}
	}

	/**
	 * Switches to mode 5. paint shows the loading stripes while updateBattle runs runExitStep once
	 * per frame.
	 */
	void finish() {
		exitStep = 0;
		state = 5;
	}

	/**
	 * Tears the battle down in stages, one per frame. Stage 1 frees images, effects and fighters.
	 * Stage 2 hides the map actor that started the fight and clears the image cache. Stage 3
	 * reloads the map and music. Stage 4 picks the follow-up script and resets the counters. Stage
	 * 0 does nothing.
	 */
	void runExitStep() {
		if (exitStep == 1) {
			releaseImages();
			game.infoPanel = null;
			if (effects != null) {
				for (int i = 0; i < effects.length; i++) {
					if (effects[i] != null) {
						for (int j = 0; j < 3; j++) {
							if (effects[i][j] != null) {
								effects[i][j].release();
							}
							effects[i][j] = null;
						}
					}
					effects[i] = null;
				}
				effects = null;
			}
			lastLabel = null;
			lastHint = null;
			pushAnim = null;
			bloodBar = null;
			GameCanvas.frameMillis = 50;
			superAnim = null;
			levelText = null;
			fightBorder = null;
			numFour = null;
			numSmall = null;
			skillIcon1 = null;
			skillIcon2 = null;
			skillIcon3 = null;
			skillIcon4 = null;
			if (attackAnim != null) {
				attackAnim.release();
				attackAnim = null;
			}
			damageDigits = null;
			superDigits = null;
			missImage = null;
			viewImage = null;
			fightBoundBorder = null;
			GameCanvas.itemIcons = null;
			GameCanvas.cursorImage = null;
			if (GameCanvas.battleState > 0) {
			}
			GameCanvas.bagMenu = null;
			game.background = null;
			background = null;
			resultMenu = null;
			skillMenu = null;
			rewardMessages = null;
			expMessages = null;
			victoryMessages = null;
			lastLabel = null;
			lastHint = null;
			actionGauge = null;
			enemyGauge = null;
			cachedArray = null;
			extraImage1 = null;
			extraImage2 = null;
			iconImages = null;
			// Stat boosts are taken back off the shared stats before the fighters are released, so
			// they do not stay on the party after the battle.
			for (int i = 0; i < this.allies.length; i++) {
				for (int j = 0; j < 3; j++) {
					int stat = 0;
					if (j == 2) {
						stat = 8;
					} else {
						stat = j;
					}
					GameCanvas.stats[this.allies[i].spriteId][stat + 2] -= this.allies[i].buffValues[j];
					this.allies[i].buffValues[j] = 0;
				}
			}
			for (int i = 0; i < this.allies.length; i++) {
				this.allies[i].release();
			}
			this.allies = null;
			this.allyCopy = null;
			// Only the enemyCount used slots are released, along with any summon partners.
			for (int i = 0; i < enemyCount; i++) {
				this.enemies[i].release();
				if (enemies[i].summoner) {
					this.summons[i].release();
				}
			}
			this.enemies = null;
			this.summons = null;
		} else if (exitStep == 2) {
			if ((this.game.mapEncounter) || (this.game.hitBlocker)) {
				this.game.hitBlocker = false;
				this.game.mapEncounter = false;
				Hero actor = this.game.dialog.findSprite(this.game.encounterName);
				this.game.encounterName = null;
				// An actor of type 1 that triggered the fight becomes type 4, is hidden, has its
				// hit time recorded, and is added to actors2.
				if ((actor != null) && (actor.actorType == 1)) {
					actor.actorType = 4;
					actor.visible = false;
					actor.lastHitTime = System.currentTimeMillis();
					GameCanvas.actors2.addElement(actor);
				}
			}
			if (tutorialMode) {
				tutorialMode = false;
			}
			GameCanvas.imageCache.clear();
		} else if (exitStep == 3) {

			this.game.collision.loadMap(GameCanvas.currentMap, true);
			this.game.playMusic(1);
		} else if (exitStep == 4) {

			this.game.dialog.setState(3);
			// After a win, the battle's endText script runs if one is set. A loss in bonus stage 5
			// runs the bonus losing script instead. Any other loss that was not a run-away loads
			// the default end script.
			if (victory) {
				GameCanvas.deathCount--;
				if (endText != null) {
					this.game.dialog.loadScript(endText);
				}
			} else if ((GameCanvas.bonusActive)
					&& (GameCanvas.bonusStage == 5)) {
				this.game.dialog.loadScript(GameCanvas.loseScript);
				GameCanvas.timerDigits = null;
				GameCanvas.timerIcon = null;
			} else if (!runAway) {
				this.game.dialog.loadScript("/end.s");
			}
			endText = null;
			GameCanvas.overlayOn = false;
			autoBattle = false;
			battleEnded = false;
			this.phase = 0;
			this.pendingMark = 0;
			this.fixedExp = 0;
			this.timerTwo = 0;
			this.combo = 0;
			this.pendingMark = 0;
			this.startDelay = 0;
			this.counter = 0;
			this.aliveAllies = 0;
			this.aliveEnemies = 0;
			this.victory = false;
			GameCanvas.screen = 18;
		}
		this.exitStep += 1;
	}

	/**
	 * Returns count+1 names, because skillCount holds the last used index. A count of -1 returns
	 * null, which openSkillMenu reports as no usable skills.
	 */
	public String[] skillNames(int memberIdx) {
		byte count = this.skillCount[memberIdx];
		String[] result = null;
		if (count >= 0) {
			result = new String[count + 1];
			for (int i = 0; i < count + 1; i++) {
				result[i] = SkillEffect.names[this.skillTable[memberIdx][i]];
			}
		}
		return result;
	}

	/**
	 * Splits any line wider than 200px with GameCanvas.wrapText and drops null entries. The result
	 * can therefore be longer or shorter than the input.
	 */
	String[] wrapLines(String[] lines) {
		Vector expanded = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				if (GameCanvas.smallFont.stringWidth(lines[i]) > 200) {
					String[] parts = GameCanvas.wrapText(lines[i], 200);
					for (int j = 0; j < parts.length; j++) {
						expanded.addElement(parts[j]);
					}
				} else {
					expanded.addElement(lines[i]);
				}
			}
		}
		String[] newLines = new String[expanded.size()];
		for (int i = 0; i < expanded.size(); i++) {
			newLines[i] = ((String) expanded.elementAt(i));
		}
		return newLines;
	}

	/**
	 * Builds a framed, centred menu with one row per wrapped line and no scroll arrows, for use as
	 * a result page.
	 */
	Menu makeMenu(String[] elements) {
		String[] lines = wrapLines(elements);
		Menu menu = new Menu(null, lines, 20, 20, lines.length, 1, 140);
		menu.focus();
		menu.centerVertically();

		menu.showFrame = true;
		menu.centerHorizontally();
		menu.showScrollArrows = false;
		return menu;
	}

	// ==================== UPDATE HELPERS ====================

	void checkDefeat() {
		// Flags the end of the battle from the alive counters. If both sides reach 0 at once, the
		// enemy check has already set victory.
		if (this.aliveEnemies <= 0) {
			this.aliveEnemies = 0;
			this.battleEnded = true;
			this.victory = true;
		}
		if (this.aliveAllies <= 0) {
			this.aliveAllies = 0;
			this.battleEnded = true;
		}
	}

	/**
	 * Advances the mode that is running. In mode 0 it fills gauges and runs every fighter's turn
	 * logic. Modes 3, 5 and 6 go to the result, exit and load stages. Fighter animations update
	 * only in modes 0 and 2.
	 */
	void updateBattle() {
		switch (state) {
		case 0:
			// Once the battle has ended, settling waits for every enemy's actionDone (while an
			// ally is still alive) and for every ally's actionDone (once all allies are down), so
			// the last animations finish first.
			if (battleEnded) {
				int ready = 1;
				for (int j = 0; j < this.enemyCount; j++) {
					if ((!this.enemies[j].actionDone) && (this.aliveAllies > 0)) {
						ready = 0;
						break;
					}
				}
				for (int j = 0; j < this.allies.length; j++) {
					if ((!this.allies[j].actionDone) && (this.aliveAllies < 1)) {
						ready = 0;
						break;
					}
				}
				if (ready == 1) {
					settleBattle();
				}
				break;
			}
			if (tutorialMode) {
				return;
			}
			checkDefeat();
			for (int ii = 0; ii < this.allies.length; ii++) {
				Fighter ally = this.allies[ii];
				if (!ally.dead) {
					if ((!ally.ready) && (ally.action == 0)) {
						// The controlled ally's gauge fills at once, so its turn waits only for
						// the player. Other allies gain their speed (stats column 4) plus a small
						// random amount each idle frame.
						if (ally.isHero) {
							this.actionGauge[ii] = this.maxGauge;
							tickAllyBuffs(ii);
							ally.ready = true;
							continue;
						}
						this.actionGauge[ii] += GameCanvas.stats[this.allies[ii].spriteId][4]
								+ ImageDrawer.randomRange(0, 3);
					}
					if (this.actionGauge[ii] >= this.maxGauge) {
						this.actionGauge[ii] = this.maxGauge;
						tickAllyBuffs(ii);
						ally.ready = true;
					}
					updateAllyTurn(ii);
				}
			}
			for (int i = 0; i < this.enemyCount; i++) {
				Fighter enemy = this.enemies[i];
				// ready is cleared every frame and set again only while the gauge is full. The
				// gauge stays at the maximum until moveEnemyBack or the end of the turn resets it.
				enemy.ready = false;
				if (!enemy.dead) {
					if ((!enemy.ready) && (enemy.action == 0)) {
						this.enemyGauge[i] += enemy.stats[4]
								+ ImageDrawer.randomRange(0, 2);
					}
					if (this.enemyGauge[i] >= this.maxGauge) {
						this.enemyGauge[i] = this.maxGauge;
						tickEnemyBuffs(i);
						enemy.ready = true;
					}
					updateEnemyTurn(i);
				}
			}
			break;
		case 3:
			updateResult();
			break;
		case 5:
			runExitStep();
			break;
		case 6:
			runEnterStep(this.pendingBattleId);
			break;
		}
		// Fighter animations update on the battle screen only in modes 0 and 2.
		if (((GameCanvas.screen == 15) && (state != 3) && (state != 6)
				&& (state != 5) && ((state != 4) & (state != 1)))) {
			for (int i = 0; i < this.allies.length; i++) {
				this.allies[i].update();
			}
			for (int i = 0; i < this.enemyCount; i++) {
				this.enemies[i].update();
			}
		}
	}

	// ==================== TARGET ASSIGNMENT ====================

	void assignTarget(Fighter fighter) {
		// Picks a random living enemy by retrying the draw. The all-dead check first ends the
		// battle as a win, so at least one enemy's HP is above 0 when the loop starts.
		if (allEnemiesDead()) {
			this.battleEnded = true;
			this.victory = true;
			return;
		}
		int value;
		for (value = Math.abs(GameCanvas.random.nextInt()
				% this.enemyCount); this.enemies[value].dead; value = Math.abs(GameCanvas.random
				.nextInt() % this.enemyCount)) {
		}
		fighter.setTarget(value);
	}

	/**
	 * Checks HP in the shared stats rather than the dead flags.
	 */
	boolean allAlliesDead() {
		boolean b = true;
		for (int j = 0; j < allies.length; j++) {
			if (GameCanvas.stats[allies[j].spriteId][0] > 0) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * Checks each used enemy slot's own HP, ignoring the dead flags.
	 */
	boolean allEnemiesDead() {
		boolean b = true;
		for (int j = 0; j < this.enemyCount; j++) {
			if (this.enemies[j].stats[0] > 0) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * Picks a random living ally for an enemy. When every ally's HP is 0 it ends the battle as a
	 * loss instead.
	 */
	void assignEnemyTarget(int enemyIndex) {
		if (allAlliesDead()) {
			this.battleEnded = true;
			this.victory = false;
			return;
		}

		Fighter enemy = this.enemies[enemyIndex];
		int target;
		// ally with id 3 is skipped as a target 60% of the time
		for (target = Math.abs(GameCanvas.random.nextInt() % this.allies.length); (this.allies[target].dead)
				|| ((allies[target].spriteId == 3) && (GameCanvas.random.nextInt() % 100) < 60); target = Math
				.abs(GameCanvas.random.nextInt() % this.allies.length)) {

		}
		enemy.setTarget(target);
	}

	// ==================== SKILL ROLL ====================

	boolean rollSkillCast(int memberId) {
		// The absolute remainder is 0 to 99. Passing at or below 30 gives 31 chances in 100; the
		// ally with spriteId 3 passes at or below 60, which is 61 chances.
		int roll = Math.abs(GameCanvas.random.nextInt() % 100);
		int success = 30;
		if (memberId == 3) {
			success = 60;
		}
		if (roll <= success) {
			return true;
		}
		System.out.println("asdsadasd" + memberId);
		return false;
	}

	/**
	 * Moves one ally through its turn steps: 0 waiting, 1 walking in, 2 striking, 3 walking back,
	 * 5 casting. Then it runs that frame's movement or effect update. The controlled ally only
	 * starts a turn on its own in autoBattle; otherwise handleInput starts it.
	 */
	void updateAllyTurn(int idx) {
		Fighter ally = allies[idx];
		if ((ally.step == 0) && (ally.getTarget() == -1)) {

			assignTarget(ally);
		}
		if ((ally.step == 0) && (ally.ready)) {
			if (ally.isHero) {
				if (this.autoBattle) {
					ally.step++;
					ally.ready = false;
					ally.movingIn = true;
					ally.arrived = false;
				}
			} else if (rollSkillCast(ally.spriteId)) {
				// A helper ally picks a random entry from its skill row. A negative entry, or too
				// little mana, falls back to a normal attack.
				byte skill = skillTable[ally.spriteId][Math.abs(GameCanvas.random
						.nextInt()
						% skillTable[ally.spriteId].length)];
				if (skill < 0 || GameCanvas.stats[ally.spriteId][1] < skillCost(skill)) {
					ally.step++;
					ally.ready = false;
					ally.movingIn = true;
					ally.arrived = false;
				} else {
					ally.showDamage = true;
					GameCanvas.stats[ally.spriteId][1] -= skillCost(skill);
					ally.castSkill = skill;
					ally.skillId = skill;
					applyAttackKind(ally, ally.skillId);
					assignTarget(ally);
					beginSkill(ally, skill);
					ally.step = 5;
					ally.casting = true;
					ally.castDone = false;
					ally.ready = false;
					ally.setAction(4);
				}
			} else {
				ally.step++;
				ally.ready = false;
				ally.movingIn = true;
				ally.arrived = false;
			}
		} else if ((ally.step == 1) && (ally.arrived)) {
			ally.step++;
			ally.movingIn = false;
			ally.attacking = true;
			ally.attackDone = false;
			ally.showDamage = true;
			if (ally.summoner) {
				ally.summonTriggered = true;
			}
			ally.effectFrame = 0;
			ally.damageTick = 0;
			// The strike lasts as long as the attack animation, which is action 3.
			ally.effectLength = (ally.sprite.actions[3].count
					- 1);
			ally.showDamage = true;
			// The target flinches with action 5 and is pushed 25px. Its action, frame and x are
			// saved only when it was not already flinching, so a second hit keeps the original
			// values.
			if (this.enemies[ally.target].action != 5) // 正在受击中
			{

				this.enemies[ally.target].nextAction = this.enemies[ally.target].action;

				this.enemies[ally.target].nextFrame = this.enemies[ally.target].frame;
				this.enemies[ally.target].restoreX = this.enemies[ally.target].posX;
				this.enemies[ally.target].posX -= 25;
			}
			this.enemies[ally.target].setAction(5);
		} else if ((ally.step == 2) && (ally.attackDone)) {
			ally.step++;
			ally.attacking = false;
			ally.movingBack = true;
			ally.casting = false;
			ally.castDone = false;
			moveAllyBack(idx);
		} else if ((ally.step == 3) && (ally.returned)) {
			ally.step = 0;
			ally.movingBack = false;
			ally.ready = false;
			ally.returned = false;
			ally.target = -1;
			this.actionGauge[idx] = 0;
			if (this.aliveEnemies <= 0) {
				this.aliveEnemies = 0;
				this.battleEnded = true;
				this.victory = true;
			} else {
				assignTarget(ally);
			}
		} else if ((ally.step == 5) && (ally.castDone)) {
			System.out.println("魔法结束 待机");
			ally.step = 0;
			ally.ready = false;
			ally.target = -1;
			ally.casting = false;
			ally.castDone = false;
			this.actionGauge[idx] = 0;
			if (this.aliveEnemies <= 0) {
				this.aliveEnemies = 0;
				this.battleEnded = true;
				this.victory = true;
			} else {
				assignTarget(ally);
			}
			idleAlly(idx);
		}
		// Movement is paused while the fighter itself is flinching (action 5).
		if ((ally.movingIn) && (ally.action != 5)) {
			moveAllyIn(idx);
		} else if ((ally.movingBack) && (ally.action != 5)) {
			moveAllyBack(idx);
		} else if ((ally.attackDone) && (ally.step == 0)) {
			idleAlly(idx);
		} else if (ally.casting) {
			updateSkillEffects(ally, ally.skillId);
		} else if (ally.castDone) {

			if ((this.aliveEnemies <= 0)) {
				this.aliveEnemies = 0;
				this.battleEnded = true;
				this.victory = true;
			}
			idleAlly(idx);
		}
	}

	/**
	 * Mirrors updateAllyTurn for enemies, without skills. The target ally is pushed 25px the other
	 * way.
	 */
	void updateEnemyTurn(int idx) {
		Fighter enemy = this.enemies[idx];
		if (enemy.dead) {
			if (enemy.action != 6) {
				enemy.setAction(6);
			}
			return;
		}
		if ((enemy.step == 0) && (enemy.getTarget() == -1)) {

			assignEnemyTarget(idx);
		}
		if ((enemy.step == 0) && (enemy.ready)) {
			enemy.step++;
			enemy.ready = false;
			enemy.movingIn = true;
			enemy.arrived = false;
		} else if ((enemy.step == 1) && (enemy.arrived)) {
			enemy.step++;
			enemy.movingIn = false;
			enemy.attacking = true;
			enemy.attackDone = false;

			enemy.effectFrame = 0;
			enemy.damageTick = 0;
			// Unlike the ally version, this does not subtract 1 from the frame count.
			enemy.effectLength = (enemy.sprite.actions[3].count);
			enemy.showDamage = true;
			if (this.allies[enemy.target].action != 5) {

				this.allies[enemy.target].nextAction = this.allies[enemy.target].action;
				this.allies[enemy.target].nextFrame = this.allies[enemy.target].frame;
				this.allies[enemy.target].restoreX = this.allies[enemy.target].posX;

				this.allies[enemy.target].posX += 25;
			}
			this.allies[enemy.target].setAction(5);
		} else if ((enemy.step == 2) && (enemy.attackDone)) {
			enemy.step++;
			enemy.attacking = false;
			enemy.movingBack = true;
			moveEnemyBack(idx);
		} else if ((enemy.step == 3) && (enemy.returned)) {
			enemy.step = 0;
			enemy.movingBack = false;
			enemy.ready = false;
			enemy.returned = false;
			enemy.target = -1;
			this.enemyGauge[idx] = 0;

			if (this.aliveAllies <= 0) {
				this.aliveAllies = 0;
				this.battleEnded = true;
				this.victory = false;
			} else {
				assignEnemyTarget(idx);
			}
		}
		if ((enemy.movingIn) && (enemy.action != 5)) {
			moveEnemyIn(idx);
		} else if ((enemy.movingBack) && (enemy.action != 5)) {
			moveEnemyBack(idx);
		} else if (enemy.attackDone) {
			idleEnemy(idx);
		}
	}

	/**
	 * Steps the ally 12px left per frame towards a point 20px beyond the enemy's sprite width,
	 * snapping on the last step. For example, from 180 towards 120 it passes 168, 156, 144 and
	 * 132, then snaps to 120 and starts the attack.
	 */
	void moveAllyIn(int idx) {
		int step = 12;
		Fighter ally = this.allies[idx];
		// A summoner that is not the controlled ally attacks from where it stands.
		if ((ally.summoner) && (!ally.isHero)) {
			ally.arrived = true;
			ally.attacking = true;
			ally.startAttack();
			return;
		}
		int targetIdx = ally.getTarget();
		int targetX = this.enemies[targetIdx].posX
				+ this.enemies[targetIdx].sprite.width + 20;
		if (ally.posX > targetX + step) {
			ally.posX -= step;
			ally.moving = true;
		} else {
			ally.posX = targetX;
			ally.moving = false;
		}
		if (!ally.moving) {
			ally.arrived = true;
			ally.attacking = true;
			ally.startAttack();
		} else if (ally.action != 1) {
			ally.setAction(1);
		}
	}

	/**
	 * Mirror of moveAllyIn: the enemy walks right to stop 25px plus the ally's sprite width short
	 * of the ally.
	 */
	void moveEnemyIn(int idx) {
		int step = 12;
		Fighter enemy = this.enemies[idx];
		if (enemy.summoner) {
			enemy.arrived = true;
			enemy.attacking = true;
			enemy.startAttack();
			return;
		}
		int targetIdx = enemy.getTarget();
		int targetX = this.allies[targetIdx].posX
				- this.allies[targetIdx].sprite.width - 25;
		if (enemy.posX < targetX - step) {
			enemy.posX += step;
			enemy.moving = true;
		} else {
			enemy.posX = targetX;
			enemy.moving = false;
		}
		if (!enemy.moving) {
			enemy.arrived = true;
			enemy.attacking = true;
			enemy.startAttack();
		} else if (enemy.action != 1) {
			enemy.setAction(1);
		}
	}

	/**
	 * Walks the ally back 8px per frame to its home slot. Arrival sets returned and clears the
	 * gauge.
	 */
	void moveAllyBack(int idx) {
		int step = 8;
		Fighter ally = this.allies[idx];
		if ((ally.summoner) && (!ally.isHero)) {
			ally.returned = true;
			this.actionGauge[idx] = 0;
			return;
		}
		if (ally.posX < allySlots[idx][0] - step) {
			ally.moving = true;
			ally.posX += step;
		} else {
			ally.posX = allySlots[idx][0];
			ally.moving = false;
		}
		if (!ally.moving) {
			ally.returned = true;
			this.actionGauge[idx] = 0;
		} else if (ally.action != 2) {
			ally.setAction(2);
		}
	}

	/**
	 * Walks the enemy back 8px per frame to its home slot.
	 */
	void moveEnemyBack(int idx) {
		int step = 8;
		Fighter enemy = this.enemies[idx];
		if (enemy.summoner) {
			enemy.returned = true;
			this.enemyGauge[idx] = 0;
			return;
		}
		if (enemy.posX > enemySlots[idx][0] + step) {
			enemy.moving = true;
			enemy.posX -= step;
		} else {
			enemy.posX = enemySlots[idx][0];
			enemy.moving = false;
		}
		if (!enemy.moving) {
			enemy.returned = true;
			this.enemyGauge[idx] = 0;
		} else if (enemy.action != 2) {
			enemy.setAction(2);
		}
	}

	/**
	 * Returns the ally to the idle action, unless it is ready or flinching.
	 */
	void idleAlly(int idx) {
		Fighter ally = this.allies[idx];
		if ((ally.action != 0) && (!ally.ready) && (ally.action != 5)) {
			ally.setAction(0);
		}
	}

	void idleEnemy(int idx) {
		Fighter enemy = this.enemies[idx];
		if ((enemy.action != 0) && (!enemy.ready) && (enemy.action != 5)) {
			enemy.setAction(0);
		}
	}

	/**
	 * Returns the controlled ally, or the first slot if none is marked as the hero.
	 */
	Fighter activeAlly() {
		int index = 0;
		for (int i = 0; i < this.allies.length; i++) {
			if (this.allies[i].isHero) {
				index = i;
				break;
			}
		}
		return this.allies[index];
	}

	// ==================== SKILL MENU ====================

	void openSkillMenu() {
		// Lists the controlled ally's skills and switches to mode 1. With no skills, only a
		// message is shown.
		String[] options = skillNames(this.activeAlly().spriteId);
		if (options != null) {
			skillMenu = new Menu(null, options, 10, 0, 4, 1, 90);
			skillMenu.reset(null, options, 10, 0, 4, 1, 90, 2);
			skillMenu.focus();
			setState((byte) 1);
			skillMenu.resetCursor();
			skillMenu.showScrollArrows = true;
			skillMenu.showFrame = true;
		} else {
			this.menuDone = false;
			this.game.dialog.showDialog("无可用技能", 0, true, false);
		}
	}

	/**
	 * Resets the grid cursor and page, lists the unlocked items and switches to mode 4. An empty
	 * bag only shows a message.
	 */
	void openItemMenu() {
		cursorCol = 0;
		cursorRow = 0;
		scrollPage = 0;
		String[] options;
		byte[] items = GameCanvas.getUnlockedIndicesInRange();
		options = null;
		if (items != null) {
			options = new String[items.length];
			for (int i = 0; i < options.length; i++) {
				options[i] = GameCanvas.itemNames[items[i]];
			}
		}
		itemMenu = null;
		if (items != null) {
			itemMenu = new Menu(null, options, 10, 0, 4, 1, 90);
			itemMenu.focus();
			setState((byte) 4);
			itemMenu.resetCursor();
			itemMenu.showScrollArrows = true;
			itemMenu.showFrame = false;
		} else {
			this.menuDone = false;
			this.game.dialog.showDialog("无可用物品", 0, true, false);
		}
	}

	/**
	 * Rebuilds the item list after a use without moving the grid cursor. An empty bag closes the
	 * picker and goes back to battle mode.
	 */
	void openBagAfterUse() {
		byte[] items = GameCanvas.getUnlockedIndicesInRange();
		String[] options = null;
		if (items != null) {
			options = new String[items.length];
			for (int i = 0; i < options.length; i++) {
				options[i] = GameCanvas.itemNames[items[i]];
			}
		}
		itemMenu = null;
		if (items != null) {
			itemMenu = new Menu(null, options, 10, 0, 4, 1, 90);
			itemMenu.focus();
			setState((byte) 4);
			itemMenu.resetCursor();
			itemMenu.showScrollArrows = true;
			itemMenu.showFrame = false;
		} else {
			subMenuOpen = false;
			setState((byte) 0);
		}
	}

	// ==================== DRAWING ====================

	public static void drawWindow(Graphics g, int x, int y, int width,
			int height, boolean fill) {
		// Tiles menuBgImage inside a 3px inset and clips the last row and column. For example, a
		// 154px inner width with 32px tiles gives four full tiles and a fifth tile 26px wide.
		int fillW = width - 6;
		int fillH = height - 6;
		int fillTileW = GameCanvas.menuBgImage.getWidth();
		int fillTileH = GameCanvas.menuBgImage.getHeight();
		int fillRows = fillH / fillTileH;
		int fillExtra = 0;
		if (fillRows * fillTileH < fillH) {
			fillExtra = fillH - fillRows * fillTileH;
			fillRows++;
		}
		int fillExtraW = 0;
		int fillCols = fillW / fillTileW;
		if (fillCols * fillTileW < fillW) {
			fillExtraW = fillW - fillCols * fillTileW;
			fillCols++;
		}

		if (fill) {
			for (int fr = 0; fr < fillRows; fr++) {
				int drawH = fillTileH;
				if (fr == fillRows - 1 && fillExtra > 0) {
					drawH = fillExtra;
				}
				for (int fc = 0; fc < fillCols; fc++) {
					int drawW = fillTileW;
					if (fc == fillCols - 1 && fillExtraW > 0) {
						drawW = fillExtraW;
					}
					ImageDrawer.drawTransformedRegion(g, GameCanvas.menuBgImage, 0, 0, drawW, drawH,
							0, x + 3 + fc * fillTileW, y + 3 + fillTileH
									* fr);
				}
			}
		} else {
			// Without fill, the inside is a flat dark colour, and the clip stays set to the window
			// for the border drawing.
			g.setClip(x, y, width, height);
			g.setColor(0x37362b);
			g.fillRect(x + 3, y + 3, width - 6, height - 6);
		}

		// The side edges are 9px pieces between the top and bottom corners, with a shorter last
		// piece. For example, a height of 100 leaves 82px, which is nine pieces and a last one of
		// 1px.
		int sideRows = (height - 18) / 9;
		int sideLeftover = 0;
		if (sideRows * 9 < height - 18) {
			sideLeftover = height - 18 - sideRows * 9;
			sideRows++;
		}
		int cornerH = 9;
		int cornerW = 8;
		int srcY = 1;
		int halfW = 10;

		int topCols = (width - 20) / 8;
		int topLeftover = 0;
		if (topCols * 8 < width - 20) {
			topLeftover = width - 20 - topCols * 8;
			topCols++;
		}
		// left and right borders
		for (int r = 0; r < sideRows; r++) {
			int clipH = cornerH;
			if (r == sideRows - 1 && sideLeftover > 0) {
				clipH = sideLeftover;
				ImageDrawer.drawTransformedRegion(g, fightBorder, 88, srcY,
						6, clipH, 2, x, y + cornerH + cornerH
								* r);
				ImageDrawer.drawTransformedRegion(g, fightBorder, 88, srcY,
						6, clipH, 0, x + width - 6, y
								+ cornerH + cornerH * r);
			} else {
				ImageDrawer.drawTransformedRegion(g, fightBorder, 88, srcY,
						6, cornerH, 2, x, y + cornerH + cornerH
								* r);
				ImageDrawer.drawTransformedRegion(g, fightBorder, 88, srcY,
						6, cornerH, 0, x + width - 6, y
								+ cornerH + cornerH * r);
			}
		}

		// top/bottom borders
		for (int col = 0; col < topCols; col++) {
			int clipW = cornerW;
			if (col == topCols - 1 && topLeftover > 0) {
				clipW = topLeftover;
				ImageDrawer.drawTransformedRegion(g, fightBorder, 79, srcY, clipW, 3,
						0, x + halfW + cornerW * col, y);
				ImageDrawer.drawTransformedRegion(g, fightBorder, 79, srcY, clipW, 3,
						3, x + halfW + cornerW * col, y + height - 3);
			} else {
				ImageDrawer.drawTransformedRegion(g, fightBorder, 79, srcY, cornerW, 3,
						0, x + halfW + cornerW * col, y);
				ImageDrawer.drawTransformedRegion(g, fightBorder, 79, srcY, cornerW, 3,
						3, x + halfW + cornerW * col, y + height - 3);
			}
		}

		// corners
		ImageDrawer.drawTransformedRegion(g, fightBorder, 68, srcY, halfW, 9, 0,
				x, y);
		ImageDrawer.drawTransformedRegion(g, fightBorder, 68, srcY, halfW, 9, 2, x
				+ width - halfW, y);
		ImageDrawer.drawTransformedRegion(g, fightBorder, 68, srcY, halfW, 9, 3, x
				+ width - halfW, y + height - 9);
		ImageDrawer.drawTransformedRegion(g, fightBorder, 68, srcY, halfW, 9, 1, x,
				y + height - 9);

		// Filled windows also get the 67x15 tab from the top-left of the border sheet, drawn above
		// the top-right corner.
		if (fill) {
			ImageDrawer.drawTransformedRegion(g, fightBorder, 0, 0, 67, 15,
					0, x + width - 67 + 5, y - 15);
		}
	}

	// ==================== SKILL EFFECTS ====================

	void beginSkill(Fighter caster, int action) {
		// Starts the visuals of a cast. Damage is rolled inside loadSkillEffects.
		loadSkillEffects(caster, action);
	}

	/**
	 * Rolls the caster's damage, drops cached skill images so fresh effects are built, replaces
	 * the caster's effect set, and computes effectLength. Note that allyIdx holds a spriteId;
	 * allyIndex turns it into the slot used by effects.
	 */
	void loadSkillEffects(Fighter caster, int action) {
		prepareAllyAction(allyIndex(caster.spriteId));
		int allyIdx = caster.spriteId;
		caster.skillId = action;
		for (int i = 0; i < SkillEffect.animNames.length; i++) {
			GameCanvas.imageCache.remove("/action/" + SkillEffect.imageNames[i] + ".p");
			GameCanvas.imageCache.remove("/action/" + SkillEffect.animNames[i] + ".an");
		}
		if (effects == null) {
			effects = new SkillEffect[3][5];
		}
		if (effects != null) {
			if (effects[allyIndex(allyIdx)] != null) {
				for (int i = 0; i < effects[allyIndex(allyIdx)].length; i++) {
					if (effects[allyIndex(allyIdx)][i] != null) {
						effects[allyIndex(allyIdx)][i].release();
					}
					effects[allyIndex(allyIdx)][i] = null;
				}
			}
			effects[allyIndex(allyIdx)] = null;
		}
		// Skill 0 places five effects at fixed screen points. They start 10 frames apart, so 40 is
		// added to the length of one effect.
		if (action == 0) {
			int[][] offsets = { { 160, 220 }, { 120, 200 }, { 90, 220 },
					{ 60, 200 }, { 30, 220 } };
			if (effects[allyIndex(allyIdx)] == null) {
				effects[allyIndex(allyIdx)] = new SkillEffect[5];
			}
			for (int i = 0; i < 5; i++) {
				effects[allyIndex(allyIdx)][i] = new SkillEffect(action, 0);
				effects[allyIndex(allyIdx)][i].posX = offsets[i][0];
				effects[allyIndex(allyIdx)][i].posY = offsets[i][1];
			}
			caster.effectFrame = 0;
			caster.effectLength = 0;
			for (int i = 0; i < effects[allyIndex(allyIdx)][0].sprite.actionCount; i++) {
				caster.effectLength += effects[allyIndex(allyIdx)][0].sprite.actions[i].count - 1;
			}
			// effectLength adds (frames - 1) for every action of the first effect, plus the
			// 40-frame stagger.
			caster.effectLength += 40;
		} else {
			if (effects[allyIndex(allyIdx)] == null) {
				effects[allyIndex(allyIdx)] = new SkillEffect[5];
			}
			// Other skills put one effect on each used enemy slot. Slots past enemyCount keep
			// their default position.
			for (int i = 0; i < 3; i++) {
				effects[allyIndex(allyIdx)][i] = new SkillEffect(action, 0);
				if (i < this.enemyCount) {
					effects[allyIndex(allyIdx)][i].posX = this.enemies[i].posX;
					effects[allyIndex(allyIdx)][i].posY = this.enemies[i].posY;
				}
			}
			caster.effectFrame = 0;
			caster.effectLength = 0;
			for (int i = 0; i < effects[allyIndex(allyIdx)][0].sprite.actionCount; i++) {
				caster.effectLength += effects[allyIndex(allyIdx)][0].sprite.actions[i].count - 1;
			}
		}
	}

	/**
	 * Advances the caster's skill effects by one frame, fires the mid-point knockback, and
	 * finishes the cast once effectFrame reaches effectLength - 1.
	 */
	private void updateSkillEffects(Fighter caster, int action) {
		int allyIdx = caster.spriteId;
		int i;
		// For skill 0, effect k starts once effectFrame reaches 10k. Each effect moves through its
		// frames, then its next action, and is set to null when its last action ends. effectFrame
		// counts calls.
		if (action == 0) {
			if (effects[allyIndex(allyIdx)][0] != null) {
				if (effects[allyIndex(allyIdx)][0].frame < effects[allyIndex(allyIdx)][0].sprite.actions[effects[allyIndex(allyIdx)][0].action].count - 1) {
					effects[allyIndex(allyIdx)][0].frame++;
				} else if (effects[allyIndex(allyIdx)][0].action < effects[allyIndex(allyIdx)][0].sprite.actionCount - 1) {
					effects[allyIndex(allyIdx)][0].setAction(effects[allyIndex(allyIdx)][0].action + 1);
				} else {
					effects[allyIndex(allyIdx)][0] = null;
				}
			}
			if (caster.effectFrame >= 10) {
				if (effects[allyIndex(allyIdx)][1] != null) {
					if (effects[allyIndex(allyIdx)][1].frame < effects[allyIndex(allyIdx)][1].sprite.actions[effects[allyIndex(allyIdx)][1].action].count - 1) {
						effects[allyIndex(allyIdx)][1].frame++;
					} else if (effects[allyIndex(allyIdx)][1].action < effects[allyIndex(allyIdx)][1].sprite.actionCount - 1) {
						effects[allyIndex(allyIdx)][1].setAction(effects[allyIndex(allyIdx)][1].action + 1);
					} else {
						effects[allyIndex(allyIdx)][1] = null;
					}
				}
			}
			if (caster.effectFrame >= 20) {
				if (effects[allyIndex(allyIdx)][2] != null) {
					if (effects[allyIndex(allyIdx)][2].frame < effects[allyIndex(allyIdx)][2].sprite.actions[effects[allyIndex(allyIdx)][2].action].count - 1) {
						effects[allyIndex(allyIdx)][2].frame++;
					} else if (effects[allyIndex(allyIdx)][2].action < effects[allyIndex(allyIdx)][2].sprite.actionCount - 1) {
						effects[allyIndex(allyIdx)][2].setAction(effects[allyIndex(allyIdx)][2].action + 1);
					} else {
						effects[allyIndex(allyIdx)][2] = null;
					}
				}
			}
			if (caster.effectFrame >= 30) {
				if (effects[allyIndex(allyIdx)][3] != null) {
					if (effects[allyIndex(allyIdx)][3].frame < effects[allyIndex(allyIdx)][3].sprite.actions[effects[allyIndex(allyIdx)][3].action].count - 1) {
						effects[allyIndex(allyIdx)][3].frame++;
					} else if (effects[allyIndex(allyIdx)][3].action < effects[allyIndex(allyIdx)][3].sprite.actionCount - 1) {
						effects[allyIndex(allyIdx)][3].setAction(effects[allyIndex(allyIdx)][3].action + 1);
					} else {
						effects[allyIndex(allyIdx)][3] = null;
					}
				}
			}
			if (caster.effectFrame >= 40) {
				if (effects[allyIndex(allyIdx)][4] != null) {
					if ((effects[allyIndex(allyIdx)][4] != null)
							&& (effects[allyIndex(allyIdx)][4].frame < effects[allyIndex(allyIdx)][4].sprite.actions[effects[allyIndex(allyIdx)][4].action].count - 1)) {
						effects[allyIndex(allyIdx)][4].frame++;
					} else if (effects[allyIndex(allyIdx)][4].action < effects[allyIndex(allyIdx)][4].sprite.actionCount - 1) {
						effects[allyIndex(allyIdx)][4].setAction(effects[allyIndex(allyIdx)][4].action + 1);
					} else {
						effects[allyIndex(allyIdx)][4] = null;
					}
				}
			}
			caster.effectFrame += 1;
		} else {
			// Other skills step their effects by ticksPerFrame. effectFrame is then rebuilt from
			// the first effect's progress. For example, action counts of 5 and 7 with the effect
			// at frame 3 of action 1 give 4 + 3 = 7.
			for (int effectIdx = 0; effectIdx < 3; effectIdx++) {
				if (effects[allyIndex(allyIdx)][effectIdx].frame < effects[allyIndex(allyIdx)][effectIdx].sprite.actions[effects[allyIndex(allyIdx)][effectIdx].action].count - 1) {
					if (effects[allyIndex(allyIdx)][effectIdx].frameTicks < effects[allyIndex(allyIdx)][effectIdx].ticksPerFrame) {
						effects[allyIndex(allyIdx)][effectIdx].frameTicks += 1;
					} else {
						effects[allyIndex(allyIdx)][effectIdx].frameTicks = 0;
						effects[allyIndex(allyIdx)][effectIdx].frame += 1;
					}
				} else {
					if (effects[allyIndex(allyIdx)][effectIdx].action < effects[allyIndex(allyIdx)][effectIdx].sprite.actionCount - 1) {
						effects[allyIndex(allyIdx)][effectIdx].setAction(effects[allyIndex(allyIdx)][effectIdx].action + 1);
					}
				}
			}
			caster.effectFrame = 0;
			for (i = 0; i < effects[allyIndex(allyIdx)][0].action; i++) {
				caster.effectFrame += effects[allyIndex(allyIdx)][0].sprite.actions[i].count - 1;

			}
			caster.effectFrame += effects[allyIndex(allyIdx)][0].frame;
		}
		// halfway through the effect all living enemies are knocked back
		if (caster.effectFrame == (caster.effectLength >> 1)) {
			caster.showDamage = true;
			for (i = 0; i < this.enemyCount; i++) {
				if ((!enemies[i].dead) && (enemies[i].action != 5)) {
					System.out.println("==================================");
					enemies[i].nextAction = enemies[i].action;
					enemies[i].nextFrame = enemies[i].frame;
					enemies[i].restoreX = enemies[i].posX;
					enemies[i].posX -= 25;
					enemies[i].setAction(5);
				}
			}
		}
		if (caster.effectFrame >= caster.effectLength - 1) {
			finishSkill(caster, action);
		}
	}

	/**
	 * Ends the cast: step goes back to 0 so the ally can take another turn, and the shake and
	 * flashes are cleared.
	 */
	void finishSkill(Fighter attacker, int action) {
		attacker.castDone = true;
		attacker.casting = false;
		attacker.step = 0;
		attacker.effectFrame = 0;
		shakeOffset = 0;
		clearFlashes();
	}

	/**
	 * Turns a spriteId into its slot in allies, or -1 when no ally has that id.
	 */
	int allyIndex(int allyIdx) {
		for (int i = 0; i < this.allies.length; i++) {
			if (this.allies[i].spriteId == allyIdx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns a spriteId into its slot in enemies, or -1 when no enemy has that id.
	 */
	int enemyIndex(int enemyIdx) {
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].spriteId == enemyIdx) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws the caster's active effects and toggles the screen shake on each call. Skill 0 uses
	 * the same 10-frame stagger as updateSkillEffects; other skills draw one effect per living
	 * enemy slot.
	 */
	private void drawSkillEffects(Graphics g, Fighter caster, int type) {
		int allyIdx = caster.spriteId;
		shakeOffset = (shakeOffset == 3 ? -3 : 3);
		if (type == 0) {
			if (effects[allyIndex(allyIdx)][0] != null) {
				effects[allyIndex(allyIdx)][0].draw(g);
			}
			if (caster.effectFrame >= 10) {
				if (effects[allyIndex(allyIdx)][1] != null) {
					effects[allyIndex(allyIdx)][1].draw(g);
				}
			}
			if (caster.effectFrame >= 20) {
				if (effects[allyIndex(allyIdx)][2] != null) {
					effects[allyIndex(allyIdx)][2].draw(g);
				}
			}
			if (caster.effectFrame >= 30) {
				if (effects[allyIndex(allyIdx)][3] != null) {
					effects[allyIndex(allyIdx)][3].draw(g);
				}
			}
			if (caster.effectFrame >= 40) {
				if (effects[allyIndex(allyIdx)][4] != null) {
					effects[allyIndex(allyIdx)][4].draw(g);
				}
			}
		} else {
			for (int ii = 0; ii < enemyCount; ii++) {
				if ((enemies[ii] == null) || (enemies[ii].dead)) {
					continue;
				}
				effects[allyIndex(allyIdx)][ii].draw(g);
			}
		}
	}

	// ==================== TUTORIAL ====================

	void drawTutorialPanel(Graphics g, int step) {
		// Draws the tutorial page for step. The title depends on the step, the hint is drawn in
		// three coloured parts whose measured widths line them up, and the body text comes from
		// PanelDrawer.
		if (GameCanvas.menuBgImage == null) {
			GameCanvas.menuBgImage = GameCanvas.loadImage("menubg", 4, null);
		}
		int panelX = 0;
		int panelY = 120;
		int panelW = 240;
		drawWindow(g, panelX, panelY, panelW, 120, true);
		int lineH = g.getFont().getHeight();
		String title = "";
		switch (step) {
		case 0:
			title = "战斗引导";
			break;
		case 1:
			title = "遇敌";
			break;
		case 2:
		case 3:
		case 4:
			title = "基本指令";
			break;
		case 5:
			title = "状态";
			break;
		case 6:
			title = "教程结束";
			break;
		}
		int textMargin = 10;
		g.setClip(textMargin, panelY + 10, 130, lineH + 100);
		g.setColor(0xff0000);
		g.drawString(title, textMargin, panelY + 11, 20);
		String skipHint = "请按[5]键继续";
		int hintW = GameCanvas.smallFont.stringWidth(skipHint);
		int hintX = 240 - hintW - 25;
		int hintY = panelY + 10;
		g.setClip(hintX + 15, hintY, 140, lineH + 100);
		g.setColor(0xffff);
		g.drawString("请按", hintX + 15, hintY + 1, 20);
		int promptW = GameCanvas.smallFont.stringWidth("请按");
		g.setColor(0xffff00);
		g.drawString("[5]", hintX + promptW + 15, hintY + 1, 20);
		int promptW2 = GameCanvas.smallFont.stringWidth("[5]");
		g.setColor(0xffff);
		g.drawString("键继续", hintX + promptW + promptW2 + 15,
				hintY + 1, 20);
		PanelDrawer.drawText(g, panelX + 10, panelY + 40, panelW - 20, 110);
		switch (step) {
		case 2:
			// Page 2 shows the same push prompt that appears above the hero, animated the same
			// way.
			int animX = panelX + GameCanvas.smallFont.stringWidth("现") + 25;
			int animY = panelY + lineH + 50;
			pushAnim.drawFrame(g, animX, animY);
			if (((state != 4) & (state != 1))) {
				pushAnim.frame++;
				if (frameTick < 2) {
					frameTick++;
				} else {
					frameTick = 0;
					pushAnim.frame++;
				}
				short frameDelay = pushAnim.sprite.actions[pushAnim.action].count;
				if (pushAnim.frame > frameDelay - 1) {
					pushAnim.frame = 0;
				}
			}
			break;
		default:
			break;
		}
	}
}
