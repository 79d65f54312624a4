package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class ScriptEngine {
   static int state;
   Vector labels = new Vector();
   static String scriptName;
   int lineIndex;
   static String[] varNames;
   static int varCount;
   static int[] varValues;
   boolean snapshotSaved;
   static Vector scriptLines;
   String message = null;
   String textBuffer = new String("");
   GameCanvas game;
   static int lineCount = 1;
   static int currentLine = 0;
   public static boolean waiting;

   public ScriptEngine(GameCanvas game) {
      this.game = game;
      this.loadVariableNames();
   }

   // reads the names of all script variables
   void loadVariableNames() {
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
         varCount = stream.readInt();
         varNames = new String[varCount];
         varValues = new int[varCount];

         for(int i = 0; i < varCount; ++i) {
            varNames[i] = stream.readUTF();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (stream != null) {
               stream.close();
               stream = null;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   void resetVariables() {
      scriptLines = new Vector(150);

      for(int i = 0; i < varValues.length; ++i) {
         varValues[i] = 0;
      }

      state = 3;

      while(state != 5) {
         this.runNextLine();
      }

   }

   boolean loadScript(String name) {
      System.out.println("asdfa " + name);
      state = 4;
      this.lineIndex = 0;
      if (name == null) {
         return false;
      } else if (name.trim().length() <= 0) {
         return false;
      } else {
         scriptName = name;
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/script" + name));
         scriptLines.removeAllElements();

         try {
            while(true) {
               scriptLines.addElement(stream.readUTF());
            }
         } catch (EOFException e) {
         } catch (IOException e) {
            e.printStackTrace();
         }

         lineCount = scriptLines.size();
         currentLine = 0;
         GameCanvas.pickRandomNotice();

         try {
            stream.close();
            stream = null;
         } catch (IOException e) {
            e.printStackTrace();
         }

         state = 3;
         return true;
      }
   }

   // executes the next script line, or finishes the script
   final void runNextLine() {
      if (state == 3) {
         if (this.lineIndex < scriptLines.size()) {
            this.executeCommand((String)scriptLines.elementAt(this.lineIndex));
            ++this.lineIndex;
            currentLine = this.lineIndex;
         } else {
            state = 5;
            if (this.game.inMenu2) {
               this.game.battleScene.startBattle(0);
            }

            scriptLines.removeAllElements();
            ImageDrawer.printFreeMemory();
         }
      }

   }

   // the first character of a line is the command code, the rest are comma separated arguments
   final void executeCommand(String command) {
      if (command.charAt(command.length() - 1) == ':') {
         return;
      }

      System.out.println("ST：" + (int)command.charAt(0) + "[" + command.substring(1) + "]");
      switch(command.charAt(0)) {
      case '\u0000': {
         // on a false condition skip ahead to the matching end marker
         int label = this.getIntArg(command, 2);
         if (!this.evalExpression(this.getArgument(command, 1))) {
            for(int i = this.lineIndex; i < scriptLines.size(); ++i) {
               String line = (String)scriptLines.elementAt(i);
               if (label == 0 && line.compareTo(String.valueOf('\u0001')) == 0) {
                  break;
               }

               if (label > 0 && line.compareTo(String.valueOf('\u0001') + label) == 0) {
                  break;
               }

               ++this.lineIndex;
            }
         }
         break;
      }
      case '\u0002':
         this.lineIndex = scriptLines.size();
         break;
      case '\u0003': {
         String[] operators = new String[]{"+", "-", "*", "/", "%"};
         command = command.substring(1, command.length()).trim();
         int target = findVariable(splitArg(command, 1, "="));
         int equalsPos = command.indexOf('=');
         int opPos = 0;
         int op = -1;

         for(int i = 0; i < operators.length; ++i) {
            opPos = command.indexOf(operators[i]);
            if (opPos >= 0) {
               op = i;
               break;
            }
         }

         if (op >= 0) {
            String left = command.substring(equalsPos + 1, opPos).trim();
            String right = command.substring(opPos + 1, command.length()).trim();
            int leftValue = getVariableValue(left);
            if (leftValue == 0) {
               leftValue = parseInt(left);
            }

            int rightValue = getVariableValue(right);
            if (rightValue == 0) {
               rightValue = parseInt(right);
            }

            int result = 0;
            switch(op) {
            case 0:
               result = leftValue + rightValue;
               break;
            case 1:
               result = leftValue - rightValue;
               break;
            case 2:
               result = leftValue * rightValue;
               break;
            case 3:
               if (rightValue != 0) {
                  result = leftValue / rightValue;
               } else {
                  System.out.println("cmd error!");
               }
               break;
            case 4:
               result = leftValue % rightValue;
            }

            setVariable(varNames[target], result);
         } else {
            String value = command.substring(equalsPos + 1, command.length()).trim();
            if (findVariable(value) >= 0) {
               setVariable(varNames[target], getVariableValue(value));
            } else {
               setVariable(varNames[target], parseInt(value));
            }
         }

         System.out.println("--------------------------->" + getVariableValue("st"));
         break;
      }
      case '\u0004': {
         String[] names = new String[10];
         String[] directions = new String[10];
         int[] steps = new int[10];
         boolean[] flags = new boolean[10];
         int maxSteps = 0;

         int i;
         for(i = 0; i < 10; ++i) {
            names[i] = this.getArgument(command, i * 4 + 1);
            directions[i] = this.getArgument(command, i * 4 + 2);
            steps[i] = this.getIntArg(command, i * 4 + 3);
            flags[i] = this.getBoolArg(command, i * 4 + 4);
            if (names[i] == null) {
               break;
            }

            if (steps[i] > maxSteps) {
               maxSteps = steps[i];
            }

            Hero hero = this.findSprite(names[i]);
            this.moveSprite(hero, this.parseDirection(directions[i].toLowerCase()), steps[i], flags[i]);
         }

         i = 0;

         while(true) {
            if (i >= 10) {
               break;
            }

            if (steps[i] == maxSteps) {
               this.game.awaitedMover = names[i];
               break;
            }

            ++i;
         }
         break;
      }
      case '\u0005':
         this.loadScript(this.getArgument(command, 1));
         this.lineIndex = -1;
         break;
      case '\u0006':
         this.showLoadingScreen(this.getArgument(command, 1));
         break;
      case '\u0007':
         this.restoreState();
         break;
      case '\b':
         this.game.enterMap(this.getArgument(command, 1));
         break;
      case '\t':
         this.movePlayer(this.getIntArg(command, 1), this.getIntArg(command, 2), this.getArgument(command, 3).toLowerCase(), this.getIntArg(command, 4), this.getIntArg(command, 5));
         this.game.blockingName = null;
         break;
      case '\n':
         GameCanvas.player.setDirection(this.parseDirection(this.getArgument(command, 1).toLowerCase()));
         break;
      case '\u000b':
         this.createSprite(this.getArgument(command, 1), this.getIntArg(command, 2), this.parseDirection(this.getArgument(command, 3).toLowerCase()), this.getArgument(command, 4), this.getIntArg(command, 5), this.getIntArg(command, 6), this.getIntArg(command, 7), this.getBoolArg(command, 8));
         break;
      case '\f':
         this.removeSprite(this.getArgument(command, 1));
         break;
      case '\r':
         for(int i = 0; i < 10; ++i) {
            String name = this.getArgument(command, i * 2 + 1);
            String direction = this.getArgument(command, i * 2 + 2);
            if (name == null) {
               break;
            }

            Hero hero = this.findSprite(name);
            hero.setDirection(this.parseDirection(direction.toLowerCase()));
         }
         break;
      case '\u000e':
         this.game.awaitedMover = GameCanvas.player.captionText;
         this.moveSprite(GameCanvas.player, this.parseDirection(this.getArgument(command, 1).toLowerCase()), this.getIntArg(command, 2), this.getBoolArg(command, 3));
         GameCanvas.isItemUsed = this.getBoolArg(command, 4);
         break;
      case '\u000f': {
         this.game.awaitedMover = this.getArgument(command, 1);
         Hero hero = this.findSprite(this.game.awaitedMover);
         this.moveSprite(hero, this.parseDirection(this.getArgument(command, 2).toLowerCase()), this.getIntArg(command, 3), this.getBoolArg(command, 4));
         break;
      }
      case '\u0010': {
         this.game.battleScene.randomBattle = false;
         int battleId = this.getIntArg(command, 1);
         this.game.battleScene.dropItem = this.getIntArg(command, 2);
         this.game.battleScene.lastLabel = this.getArgument(command, 3);
         this.game.battleScene.lastHint = this.getArgument(command, 4);
         this.game.battleScene.endText = this.getArgument(command, 5);
         this.game.battleScene.enemyCount = this.getIntArg(command, 6);
         this.game.battleScene.fixedExp = this.getIntArg(command, 7);
         this.game.battleScene.counter = this.getIntArg(command, 8);
         this.game.battleScene.timerTwo = this.getIntArg(command, 9);
         this.game.battleScene.combo = this.getIntArg(command, 10);
         this.game.battleScene.phase = this.getIntArg(command, 11);
         if (this.game.battleScene.phase > 0) {
            int count = 0;
            boolean counting = true;

            while(counting) {
               if (this.getIntArg(command, count + 13) <= 0) {
                  counting = false;
               } else {
                  ++count;
               }
            }

            this.game.battleScene.cachedArray = new int[count];

            for(int i = 0; i < count; ++i) {
               this.game.battleScene.cachedArray[i] = this.getIntArg(command, i + 13) - 1;
            }
         }

         this.game.battleScene.startBattle(battleId);
         break;
      }
      case '\u0011':
         this.startTalk(this.getArgument(command, 1), this.getArgument(command, 2), this.getArgument(command, 3), this.getBoolArg(command, 4));
         break;
      case '\u0012':
         this.showDialog(this.getArgument(command, 1), this.getIntArg(command, 2), this.getBoolArg(command, 3), this.getBoolArg(command, 4));
         break;
      case '\u0013':
         this.setEntry(this.getIntArg(command, 1), this.getIntArg(command, 2), this.getArgument(command, 3));
         break;
      case '\u0014': {
         Hero hero = this.findSprite(this.getArgument(command, 1));
         hero.actorType = (byte)this.getIntArg(command, 2);
         break;
      }
      case '\u0015': {
         Hero hero = this.findSprite(this.getArgument(command, 1));
         hero.health = this.getIntArg(command, 2);
         if (hero.health > 0) {
            hero.dead = true;
         } else {
            hero.dead = false;
         }

         hero.attackPower = this.getIntArg(command, 3);
         break;
      }
      case '\u0016':
         this.changeKeys(this.getBoolArg(command, 1), this.getIntArg(command, 2), this.getBoolArg(command, 3));
         break;
      case '\u0017': {
         Hero hero = this.findSprite(this.getArgument(command, 1));
         hero.flipped = this.getBoolArg(command, 2);
         break;
      }
      case '\u0018':
         for(int i = 0; i < 10; ++i) {
            String name = this.getArgument(command, i * 2 + 1);
            String direction = this.getArgument(command, i * 2 + 2);
            if (name == null) {
               break;
            }

            Hero hero = this.findSprite(name);
            hero.setDirection(this.parseDirection(direction.toLowerCase()));
         }
         break;
      case '\u0019':
         this.game.battleScene.mapName = this.getArgument(command, 1);
         break;
      case '\u001b': {
         this.game.optionTitle = this.getArgument(command, 1);
         int count = 0;
         boolean counting = true;

         while(counting) {
            if (this.getArgument(command, count + 2) != null && !this.getArgument(command, count + 2).equals("")) {
               ++count;
            } else {
               counting = false;
            }
         }

         this.game.optionLabels = new String[count];

         for(int i = 0; i < count; ++i) {
            this.game.optionLabels[i] = this.getArgument(command, i + 2);
         }

         this.game.showOptionMenu();
         break;
      }
      case '\u001c':
         this.setCell((byte)this.getIntArg(command, 1), (byte)this.getIntArg(command, 2), this.getBoolArg(command, 3));
         break;
      case '\u001d': {
         int item = this.getIntArg(command, 1);
         int amount = this.getIntArg(command, 2);
         boolean notify = this.getBoolArg(command, 3);
         if (item > 0) {
            this.addItem(item, amount, notify);
         } else {
            this.addItemLimited(item, notify);
         }
         break;
      }
      case '\u001f':
         this.addMoney(this.getIntArg(command, 1), this.getBoolArg(command, 2));
         break;
      case ' ':
         this.game.menuController.shopType = this.getIntArg(command, 1);
         this.game.menuController.cursor = this.getIntArg(command, 2);
         this.game.menuController.openShopMenu();
         break;
      case '!': {
         String music = this.getArgument(command, 1);
         if (music == null) {
            this.syncMoney();
            return;
         }

         if (!music.equals(GameCanvas.currentMusic)) {
            GameCanvas.currentMusic = music;
            if (GameCanvas.battleState > 0) {
               this.game.playMusic(1);
            }
         }
         break;
      }
      case '"': {
         int duration = this.getIntArg(command, 1);
         if (duration <= 0) {
            duration = 1000;
         }

         this.showDialog("", duration, false, false);
         break;
      }
      case '#':
         this.setMember(this.getIntArg(command, 1), this.getBoolArg(command, 2));
         break;
      case '$': {
         int count = 0;
         boolean counting = true;

         while(counting) {
            if (this.getIntArg(command, count + 1) <= 0) {
               counting = false;
            } else {
               ++count;
            }
         }

         this.game.battleScene.enemyPool = new int[count];

         for(int i = 0; i < count; ++i) {
            this.game.battleScene.enemyPool[i] = this.getIntArg(command, i + 1);
         }
         break;
      }
      case '%':
         if (this.getBoolArg(command, 1)) {
            GameCanvas.player.actorType = 4;
         } else {
            GameCanvas.player.actorType = 0;
         }
         break;
      case '&':
         this.game.collision.shakeFrame = this.getIntArg(command, 1);
         this.game.canMove = true;
         break;
      case '\'':
         this.game.snowOn = this.getBoolArg(command, 1);
         if (this.game.snowOn) {
            this.game.snowflakeCount = this.getIntArg(command, 2);
            GameCanvas.monsterCount = this.getIntArg(command, 3);
            if (GameCanvas.snowImage == null) {
               GameCanvas.snowImage = GameCanvas.loadImage("snow", 1, null);
            }

            this.game.snowflakes = new Particle[this.game.snowflakeCount];

            for(int i = 0; i < this.game.snowflakeCount; ++i) {
               if (this.game.snowflakes[i] == null) {
                  this.game.snowflakes[i] = new Particle();
               }

               this.game.snowflakes[i].life = -1;
            }
         } else {
            this.game.snowflakeCount = 0;
            if (GameCanvas.snowImage != null) {
               GameCanvas.snowImage = null;
            }

            if (this.game.snowflakes != null) {
               for(int i = 0; i < this.game.snowflakes.length; ++i) {
                  this.game.snowflakes[i] = null;
               }
            }

            this.game.snowflakes = null;
         }
         break;
      case '(':
         GameCanvas.expRewards[this.getIntArg(command, 1)] = this.getIntArg(command, 2);
         break;
      case '*':
         GameCanvas.autoFire = this.getBoolArg(command, 1);
         if (!GameCanvas.autoFire) {
            GameCanvas.cheatTriggered = false;
         }
         break;
      case '+':
         this.game.keepActors(this.getIntArg(command, 1));
         break;
      case ',':
         this.levelUp(this.getIntArg(command, 1), this.getIntArg(command, 2));
         break;
      case '.':
         this.startFade(this.getIntArg(command, 1), this.getIntArg(command, 2), this.getIntArg(command, 3));
         break;
      case '/': {
         int percent = this.getIntArg(command, 1);

         for(int i = 0; i < 4; ++i) {
            GameCanvas.stats[i][0] = GameCanvas.stats[i][6] * percent / 100;
            GameCanvas.stats[i][1] = GameCanvas.stats[i][7] * percent / 100;
         }
         break;
      }
      case '0':
         ImageDrawer.randomRange(this.getIntArg(command, 1), this.getIntArg(command, 2));
         break;
      case '1':
         this.game.collision.setBlocked(this.getIntArg(command, 1), this.getIntArg(command, 2), this.getBoolArg(command, 3));
         break;
      case '3':
         this.game.showLoadMenu();
         GameCanvas.returnScreen = 18;
         break;
      case '5':
         if (GameCanvas.audioPlayer != null) {
            GameCanvas.audioPlayer.release();
            GameCanvas.audioPlayer = null;
         }
         break;
      case '6':
         this.game.loadMenuImages();
         break;
      case '7':
         this.game.flashTick = this.getIntArg(command, 1);
         this.game.canAttack = true;
         break;
      case '8':
         this.game.encounterOn = !this.getBoolArg(command, 1);
         this.game.minEncounterSteps = this.getIntArg(command, 2);
         this.game.maxEncounterSteps = this.getIntArg(command, 3);
         break;
      case '9': {
         Hero hero = this.findSprite(this.getArgument(command, 1));
         hero.setDirection(this.parseDirection(this.getArgument(command, 2).toLowerCase()));
         hero.posX = this.getIntArg(command, 3);
         hero.posY = this.getIntArg(command, 4);
         break;
      }
      case '<': {
         Hero hero = this.findSprite(this.getArgument(command, 1));
         hero.setTarget(this.getBoolArg(command, 2), this.parseDirection(this.getArgument(command, 3).toLowerCase()), this.getIntArg(command, 4));
         break;
      }
      case '=':
         GameCanvas.goldRewards[this.getIntArg(command, 1)] = this.getIntArg(command, 2);
         break;
      case '>':
         GameCanvas.firstMap = this.getBoolArg(command, 1);
         break;
      case '?':
         if (GameCanvas.isFlying) {
            this.game.setFlight(false);
         }
         break;
      case 'A':
         if (this.getIntArg(command, 1) == 1) {
            this.game.textOffset = 0;
            this.game.textLine = 0;
            this.game.charIndex = 0;
            GameCanvas.returnScreen = GameCanvas.screen;
            GameCanvas.screen = 25;
            GameCanvas.storyLines = GameCanvas.wrapText(this.getArgument(command, 2), 180);
            return;
         }

         if (this.getIntArg(command, 1) == 0) {
            GameCanvas.storyMode = 5;
            this.game.countdown = 0;
            GameCanvas.returnScreen = GameCanvas.screen;
            this.game.animStep = 0;
            this.game.clearBackground = false;
            GameCanvas.screen = 24;
            if (GameCanvas.storyMode == 0) {
               GameCanvas.storyPos = 0;
               GameCanvas.storyEnd = 180;
            } else if (GameCanvas.storyMode == 5) {
               GameCanvas.storyScroller = null;
               GameCanvas.storyScroller = new ScrollText(this.getArgument(command, 2), 200, 130, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
               GameCanvas.storyScroller.offset = 160;
            }

            waiting = true;
         }

         this.setState(4);
         break;
      case 'B':
         GameCanvas.isTimerOn = this.getBoolArg(command, 1);
         GameCanvas.isSoundReady = this.getBoolArg(command, 2);
         break;
      case 'C':
         GameCanvas.busy = this.getBoolArg(command, 1);
         break;
      case 'E':
         this.game.hintText = " ";
         break;
      case 'G': {
         String[] names = new String[10];
         int[] actions = new int[10];
         int[] repeats = new int[10];
         int[] params = new int[10];
         int longest = 0;

         for(int i = 0; i < 10; ++i) {
            names[i] = this.getArgument(command, i * 4 + 1);
            actions[i] = this.getIntArg(command, i * 4 + 2);
            repeats[i] = this.getIntArg(command, i * 4 + 3);
            params[i] = this.getIntArg(command, i * 4 + 4);
            if (names[i] == null) {
               break;
            }

            Hero hero = this.findSprite(names[i]);
            hero.startAction(actions[i], repeats[i], params[i]);
            int length = (hero.sprite.frames[hero.frame].bounds.right - hero.sprite.frames[hero.frame].bounds.left) * repeats[i];
            if (longest < length) {
               longest = length;
               GameCanvas.awaitedActor = names[i];
            }
         }

         this.setState(4);
         break;
      }
      case 'H':
         GameCanvas.stats[0][8] = 50;
         GameCanvas.stats[0][6] += 8000;
         GameCanvas.stats[0][0] += 8000;
         GameCanvas.stats[0][7] += 3000;
         GameCanvas.stats[0][1] += 3000;
         GameCanvas.stats[0][2] += 200;
         this.setCell((byte)0, (byte)26, false);
         this.setCell((byte)0, (byte)14, true);
         this.setCell((byte)0, (byte)17, true);
         this.setCell((byte)0, (byte)16, true);
         this.setCell((byte)0, (byte)26, true);
         this.setCell((byte)0, (byte)28, true);
         break;
      case 'I':
         GameCanvas.stats[0][8] = 1;
         GameCanvas.stats[0][6] -= 8000;
         GameCanvas.stats[0][0] = GameCanvas.stats[0][6];
         GameCanvas.stats[0][7] -= 3000;
         GameCanvas.stats[0][1] = GameCanvas.stats[0][7];
         GameCanvas.stats[0][2] -= 200;
         this.setCell((byte)0, (byte)14, false);
         this.setCell((byte)0, (byte)15, false);
         this.setCell((byte)0, (byte)16, false);
         this.setCell((byte)0, (byte)17, false);
         this.setCell((byte)0, (byte)28, false);
         break;
      case 'L':
         setVariable("lv", GameCanvas.stats[0][8]);
         break;
      case 'M': {
         int memberId = this.getIntArg(command, 1);
         Member member = new Member();
         member.memberId = memberId;
         GameCanvas.slots.setElementAt(member, 0);
         GameCanvas.player.spriteId = memberId;
         GameCanvas.player.captionText = Hero.captions[memberId];
         GameCanvas.player.loadSprite(Hero.frameNames[memberId], Hero.imageNames[memberId], null);
         break;
      }
      case 'P':
         BattleScreen.soloBattle = this.getBoolArg(command, 1);
         break;
      case 'Q': {
         String[] names = new String[30];

         for(int i = 0; i < names.length; ++i) {
            names[i] = this.getArgument(command, i + 1);
            if (names[i] == null) {
               break;
            }

            this.removeSprite(names[i]);
         }
         break;
      }
      case 'R':
         this.hasJoined(2);
         break;
      case 'S':
         GameCanvas.hideBackground = this.getBoolArg(command, 1);
         break;
      case 'T':
         this.game.setFlight(true);
         break;
      case 'W':
         this.restoreState();
         GameCanvas.returnScreen = GameCanvas.screen;
         GameCanvas.filmImage = GameCanvas.loadImage("film", 4, null);
         GameCanvas.screen = 26;
         GameCanvas.filmCaption = this.getArgument(command, 1);
         this.setState(4);
         break;
      case 'd': {
         this.game.battleScene.randomBattle = false;
         int battleId = this.getIntArg(command, 1);
         this.game.battleScene.lastLabel = this.getArgument(command, 2);
         this.game.battleScene.endText = this.getArgument(command, 3);
         this.game.battleScene.enemyCount = this.getIntArg(command, 4);
         this.game.battleScene.fixedExp = this.getIntArg(command, 5);
         this.game.battleScene.tutorialMode = true;
         this.game.battleScene.startBattle(battleId);
         this.addItem(50, 1, false);
         this.game.battleScene.tutorialStep = 0;
         PanelDrawer.setText("战斗教程开始，请注意观看", 16777215);
         break;
      }
      case 'f':
         GameCanvas.showNotice(this.getIntArg(command, 1));
         break;
      case 'g': {
         int stage = this.getIntArg(command, 1);
         GameCanvas.bonusStage = stage;
         GameCanvas.bonusActive = true;
         switch(stage) {
         case 1:
            if (this.getBoolArg(command, 4)) {
               GameCanvas.timeLimit = this.getIntArg(command, 2);
               GameCanvas.loseScript = this.getArgument(command, 3);
               GameCanvas.timerStart = System.currentTimeMillis();
               if (GameCanvas.timerDigits == null) {
                  GameCanvas.timerDigits = GameCanvas.loadImage("f_supernum", 5, null);
               }

               if (GameCanvas.timerIcon == null) {
                  GameCanvas.timerIcon = GameCanvas.loadImage("mao", 1, null);
               }
            } else {
               GameCanvas.bonusActive = false;
               GameCanvas.timerDigits = null;
               GameCanvas.timerIcon = null;
            }
            break;
         case 5:
            GameCanvas.timeLimit = this.getIntArg(command, 2);
            GameCanvas.winScript = this.getArgument(command, 3);
            GameCanvas.loseScript = this.getArgument(command, 4);
            GameCanvas.timerStart = System.currentTimeMillis();
            if (GameCanvas.timerDigits == null) {
               GameCanvas.timerDigits = GameCanvas.loadImage("f_supernum", 5, null);
            }

            if (GameCanvas.timerIcon == null) {
               GameCanvas.timerIcon = GameCanvas.loadImage("mao", 1, null);
            }
            break;
         case 6:
            GameCanvas.exclusiveMode = this.getBoolArg(command, 2);
            if (!GameCanvas.exclusiveMode) {
               GameCanvas.bonusStage = 0;
               GameCanvas.bonusActive = false;
            }
            break;
         case 7:
            this.findSprite(this.getArgument(command, 2)).actorType = 12;
            GameCanvas.chaseOn = true;
            GameCanvas.chaseRoute = new int[][]{{1, 50}, {3, 80}, {1, 100}, {2, 160}, {1, 180}, {2, 60}, {0, 260}};
            GameCanvas.tooCloseDistance = 60;
            GameCanvas.tooFarDistance = 200;
            GameCanvas.winScript = this.getArgument(command, 3);
            GameCanvas.loseScript = this.getArgument(command, 4);
            break;
         case 8:
            this.findSprite(this.getArgument(command, 2)).actorType = 12;
            GameCanvas.chaseOn = true;
            GameCanvas.chaseRoute = new int[][]{{1, 100}, {3, 450}, {1, 180}, {2, 100}, {0, 50}, {3, 100}, {0, 130}, {2, 210}, {1, 180}, {2, 110}, {0, 50}, {3, 110}, {0, 130}, {2, 90}, {0, 120}, {3, 120}, {1, 120}, {2, 30}, {3, 210}, {0, 120}, {2, 100}, {1, 50}, {3, 100}, {1, 80}};
            GameCanvas.tooCloseDistance = 45;
            GameCanvas.winScript = this.getArgument(command, 3);
            GameCanvas.loseScript = this.getArgument(command, 4);
            this.game.changeRole(4);
            break;
         default:
            break;
         }
         break;
      }
      case 'j':
         GameCanvas.gameLocked = true;
         GameCanvas.bagCursor = this.getIntArg(command, 1);
         if (GameCanvas.bagCursor > 0) {
            this.game.captureSnapshot();
         } else {
            this.setState(4);
         }
         break;
      default:
         break;
      }

   }

   int parseDirection(String text) {
      int direction;
      if (text.compareTo("u") != 0 && text.compareTo("0") != 0) {
         if (text.compareTo("r") != 0 && text.compareTo("1") != 0) {
            if (text.compareTo("l") != 0 && text.compareTo("2") != 0) {
               if (text.compareTo("d") != 0 && text.compareTo("3") != 0) {
                  if (text.compareTo("4") == 0) {
                     direction = 4;
                  } else if (text.compareTo("5") == 0) {
                     direction = 5;
                  } else if (text.compareTo("6") == 0) {
                     direction = 6;
                  } else if (text.compareTo("7") == 0) {
                     direction = 7;
                  } else if (text.compareTo("8") == 0) {
                     direction = 8;
                  } else {
                     direction = Integer.parseInt(text);
                  }
               } else {
                  direction = Hero.DIR_DOWN;
               }
            } else {
               direction = Hero.DIR_LEFT;
            }
         } else {
            direction = Hero.DIR_RIGHT;
         }
      } else {
         direction = Hero.DIR_UP;
      }

      return direction;
   }

   // operators: ']' means >=, '[' means <=
   final boolean evalComparison(String condition) {
      int rightValue = 0;
      String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
      int op = 0;
      int opPos = 0;

      for(int i = 0; i < operators.length; ++i) {
         opPos = condition.indexOf(operators[i]);
         if (opPos >= 0) {
            op = i;
            break;
         }
      }

      if (opPos < 0) {
         return false;
      }

      int leftValue = getVariableValue(condition.substring(0, opPos));
      String right = condition.substring(opPos + 1, condition.length());
      rightValue = getVariableValue(right);
      if (getVariableValue(right) == 0) {
         rightValue = parseInt(condition.substring(opPos + 1, condition.length()));
      }

      switch(op) {
      case 0:
         return leftValue < rightValue;
      case 1:
         return leftValue == rightValue;
      case 2:
         return leftValue > rightValue;
      case 3:
         return leftValue != rightValue;
      case 4:
         return leftValue >= rightValue;
      case 5:
         return leftValue <= rightValue;
      default:
         return true;
      }
   }

   final boolean evalExpression(String expression) {
      int andPos = expression.indexOf("&&");
      int orPos = expression.indexOf("||");
      String left = "";
      String right = "";
      if (andPos > 0) {
         left = expression.substring(0, andPos).trim();
         right = expression.substring(andPos + 2, expression.length()).trim();
      }

      if (orPos > 0) {
         left = expression.substring(0, orPos).trim();
         right = expression.substring(orPos + 2, expression.length()).trim();
      }

      if (andPos > 0) {
         return this.evalComparison(left) && this.evalComparison(right);
      } else {
         return orPos > 0 ? this.evalComparison(left) || this.evalComparison(right) : this.evalComparison(expression);
      }
   }

   static final int findVariable(String name) {
      for(int i = 0; i < varCount; ++i) {
         try {
            if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) != 0) {
               continue;
            }

            return i;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return -1;
   }

   static int getVariableValue(String name) {
      for(int i = 0; i < varCount; ++i) {
         if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return varValues[i];
         }
      }

      return 0;
   }

   final String getArgument(String command, int index) {
      try {
         command = command.substring(1, command.length()).trim();
         return command.length() <= 0 ? null : splitArg(command + ",", index, ",");
      } catch (Exception e) {
         return null;
      }
   }

   final boolean getBoolArg(String command, int index) {
      try {
         return this.getArgument(command, index).toLowerCase().compareTo("true") != 0 ? false : true;
      } catch (Exception e) {
         return false;
      }
   }

   final int getIntArg(String command, int index) {
      try {
         String argument = this.getArgument(command, index).trim();
         return findVariable(argument) >= 0 ? getVariableValue(argument) : parseInt(this.getArgument(command, index));
      } catch (Exception e) {
         return 0;
      }
   }

   static void setVariable(String name, int value) {
      varValues[findVariable(name)] = value;
   }

   void syncMoney() {
      setVariable("money", game.gold);
   }

   void setState(int newState) {
      state = newState;
   }

   // returns the index-th (1-based) field of text separated by separator
   static String splitArg(String text, int index, String separator) {
      if (index <= 0) {
         return null;
      } else {
         int start = 0;
         int end = 0;

         for(int i = 0; i < index; ++i) {
            if (i == 0) {
               start = end;
            } else {
               start = end + separator.length();
            }

            if (start >= text.length()) {
               return null;
            }

            end = text.indexOf(separator, start);
         }

         if (end == -1) {
            return text.substring(start).trim();
         } else {
            return text.substring(start, end).trim();
         }
      }
   }

   static int parseInt(String text) {
      try {
         return Integer.valueOf(text);
      } catch (Exception e) {
         return 0;
      }
   }

   void showLoadingScreen(String text) {
      if (this.game.animation == null) {
         this.game.animation = new LoadingPanel(0);
         this.game.animation.loadSprite("loading", "loading", null);
      }

      if (this.game.progressImage == null) {
         this.game.progressImage = GameCanvas.loadImage("loading_zuan", 1, null);
      }

      GameCanvas.deathCount = 0;
      if (GameCanvas.bonusActive && GameCanvas.bonusStage == 1) {
         GameCanvas.pauseStart = System.currentTimeMillis();
      }

      GameCanvas.screen = 2;
      this.game.repaintNow();
      GameCanvas.autoFire = false;
      if (GameCanvas.player != null) {
         GameCanvas.player.hitOffsetX = 1;
      }

      this.game.hintText = text;
      GameCanvas.loadingTextX = -GameCanvas.smallFont.stringWidth(text);
      GameCanvas.loadingTicks = 70;
      waiting = false;
      GameCanvas.tickCount = 0;
   }

   void restoreState() {
      this.game.animation = null;
      this.game.progressImage = null;
      if (this.snapshotSaved) {
         this.snapshotSaved = false;
         GameCanvas.cameraX = this.game.savedCameraX;
         GameCanvas.cameraY = this.game.savedCameraY;
         this.game.spawnX = this.game.restartX;
         this.game.pending = this.game.restartY;
         GameCanvas.player.posX = this.game.savedPlayerX;
         GameCanvas.player.posY = this.game.savedPlayerY;
         GameCanvas.player.direction = this.game.savedDirection;
      }

      GameCanvas.tickCount = 0;
      GameCanvas.screen = 18;
      if (GameCanvas.bonusActive && GameCanvas.bonusStage == 1) {
         GameCanvas.pauseEnd = System.currentTimeMillis();
         GameCanvas.timerStart += GameCanvas.pauseEnd - GameCanvas.pauseStart;
      }

   }

   void movePlayer(int tileX, int tileY, String direction, int offsetX, int offsetY) {
      Hero player = GameCanvas.player;
      player.posX = tileX * this.game.collision.tileWidth + offsetX;
      player.posY = tileY * this.game.collision.tileHeight + offsetY;
      player.direction = (byte)this.parseDirection(direction);
      this.game.centerCamera();
      this.game.collision.needsRender = true;
   }

   // an empty label removes the entry
   public void setEntry(int code, int count, String label) {
      boolean found = false;
      if (label == null) {
         label = "";
      }

      int i = 0;

      while(i < this.labels.size()) {
         Label entry = (Label)this.labels.elementAt(i);
         if (entry.code != code || entry.count != count) {
            ++i;
            continue;
         }

         found = true;
         if (label.length() == 0) {
            this.labels.removeElementAt(i);
         } else {
            entry.label = label;
         }
         break;
      }

      if (!found && label.length() > 0) {
         this.labels.addElement(new Label(code, count, label));
      }

   }

   public String getEntry(int code, int count) {
      for(int i = 0; i < this.labels.size(); ++i) {
         Label entry = (Label)this.labels.elementAt(i);
         if (entry.code == code && entry.count == count) {
            return entry.label;
         }
      }

      return null;
   }

   void startTalk(String name, String text, String portrait, boolean alignLeft) {
      Hero speaker;
      if (name.equals("混混")) {
         speaker = this.findSpriteById(43);
      } else {
         speaker = this.findSprite(name);
      }

      if (speaker != null && speaker.actorType == 4) {
         speaker = null;
      }

      this.game.bubbleTimer = 0;
      this.game.bubbleTarget = speaker;
      this.game.textLine = 0;
      this.game.cursorDir = 0;
      this.game.charIndex = 0;
      this.game.pageFlag = false;
      this.game.nameLabel = name;
      GameCanvas.speechLines = GameCanvas.wrapText(text, 200);
      if (portrait == null) {
         this.game.portraitImage = null;
      } else {
         this.game.portraitImage = GameCanvas.loadImage(portrait, 1, null);
      }

      GameCanvas.alignLeft = alignLeft;
      GameCanvas.screen = 10;
      this.setState(4);
   }

   void showDialog(String text, int duration, boolean showFrame, boolean clearBackground) {
      // a message shown over another one comes back to the screen that the first was shown over
      if (GameCanvas.screen != 11) {
         GameCanvas.returnScreen = GameCanvas.screen;
      }
      this.game.countdown = duration;
      this.game.animStep = 0;
      this.game.clearBackground = clearBackground;
      GameCanvas.messageLines = GameCanvas.wrapText(text, 200);
      this.game.messageBox = new Menu(null, GameCanvas.messageLines, 8, (320 - GameCanvas.messageLines.length * 17) / 2, GameCanvas.messageLines.length, 1, GameCanvas.boxWidth - 32);
      if (duration == 0) {
         this.game.messageBox.showScrollArrows = true;
      }

      this.game.messageBox.showFrame = showFrame;
      this.game.messageBox.interactive = false;
      this.game.messageBox.transparent = true;
      this.game.messageBox.focus();
      this.game.messageBox.centerVertically();
      this.game.messageBox.centerHorizontally();
      GameCanvas.screen = 11;
      waiting = true;
      this.setState(4);
   }

   void moveSprite(Hero hero, int direction, int tiles, boolean flipped) {
      hero.targetX = (byte)direction;
      hero.targetY = 0;
      hero.waitTime = tiles * this.game.collision.tileWidth / hero.speed;
      hero.moving = true;
      hero.flipped = flipped;
      this.setState(4);
   }

   void addMoney(int amount, boolean notify) {
      this.game.gold += amount;
      setVariable("money", this.game.gold);
      if (notify) {
         this.showDialog("得到：" + String.valueOf(amount) + "金币", 1000, true, false);
      }

   }

   void changeKeys(boolean gain, int amount, boolean notify) {
      if (!gain) {
         this.game.keyCount -= amount;
      } else {
         this.game.keyCount += amount;
      }

      setVariable("keyNum", this.game.keyCount);
      if (notify) {
         if (gain) {
            this.showDialog("得到：" + String.valueOf(amount) + "把钥匙", 1000, true, false);
         } else {
            this.showDialog("失去：" + String.valueOf(amount) + "把钥匙", 1000, true, false);
         }
      }

   }

   Hero createSprite(String name, int spriteId, int direction, String info, int type, int x, int y, boolean flag) {
      this.setState(4);
      Hero hero = new Hero(spriteId);
      if (direction < 4) {
         hero.direction = (byte)direction;
      } else {
         hero.setAction(direction);
         hero.direction = -1;
      }

      hero.captionText = name;
      if (info != null && !info.equals("")) {
         hero.infoText = info;
      }

      hero.posX = x;
      hero.posY = y;
      hero.actorType = (byte)type;
      if (hero.actorType == 1) {
         GameCanvas.deathCount++;
      }

      if (hero.actorType == 1 || hero.actorType == 6 || hero.actorType == 9 || hero.actorType == 10) {
         hero.originX = hero.posX;
         hero.originY = hero.posY;
      }

      if (hero.actorType == 6 || hero.actorType == 9 || hero.actorType == 10) {
         hero.width = 20;
         hero.speed = 2;
      }

      if (hero.actorType == 13 || hero.actorType == 14) {
         hero.originX = hero.posX;
         hero.originY = hero.posY;
         hero.width = 20;
         hero.speed = 2;
      }

      if (hero.actorType == 15) {
         hero.originX = hero.posX;
         hero.originY = hero.posY;
         hero.width = 50;
         hero.speed = 20;
      }

      // move the new sprite off the player's saved position
      if (this.snapshotSaved && hero.collides(this.game.savedPlayerX, this.game.savedPlayerY, GameCanvas.player.sprite.width, GameCanvas.player.sprite.height)) {
         hero.posY += this.game.collision.tileHeight;
         if (!this.game.canMove(hero)) {
            hero.posY -= this.game.collision.tileHeight * 2;
         }
         if (!this.game.canMove(hero)) {
            hero.posX += this.game.collision.tileWidth;
         }
         if (!this.game.canMove(hero)) {
            hero.posX -= this.game.collision.tileWidth * 2;
         }
      }

      GameCanvas.actors.addElement(hero);
      hero.zOrder = GameCanvas.actors.size() - 1;
      this.setState(3);
      return hero;
   }

   void removeSprite(String name) {
      this.game.hitTrigger = false;

      for(int i = 1; i < GameCanvas.actors.size(); ++i) {
         Hero hero = (Hero)GameCanvas.actors.elementAt(i);
         if (hero.captionText.equals(name)) {
            GameCanvas.actors.removeElementAt(i);

            // images stay cached while another actor still uses them
            for(int j = 0; j < GameCanvas.actors.size(); ++j) {
               Hero other = (Hero)GameCanvas.actors.elementAt(j);
               if (hero.spriteId == other.spriteId) {
                  return;
               }
            }

            GameCanvas.imageCache.remove(Hero.frameNames[hero.spriteId]);
            hero.release();
         }
      }

   }

   void setCell(byte member, byte skill, boolean learn) {
      if (learn) {
         this.game.battleScene.learnSkill(member, skill, false);
      } else {
         this.game.battleScene.forgetSkill(member, skill);
      }

   }

   void addItem(int item, int amount, boolean notify) {
      if (item >= 0 && item < GameCanvas.itemCounts.length) {
         GameCanvas.itemCounts[item] += amount;
         if (notify) {
            this.showDialog("得到：" + GameCanvas.itemNames[item], 1000, true, false);
         }
      }

   }

   void startFade(int targetAlpha, int alpha, int step) {
      this.game.fadeTarget = targetAlpha;
      this.game.fadeAlpha = alpha;
      this.game.fadeStep = step;
      GameCanvas.screen = 23;
      this.setState(4);
   }

   void addItemLimited(int item, boolean notify) {
      int index = 0;
      switch(item) {
      case -3:
         index = 0;
         break;
      case -2:
         index = 0;
         break;
      case -1:
         index = 0;
      }

      if (index >= 0 && index < GameCanvas.itemCounts.length) {
         if (GameCanvas.itemCounts[index] < 20) {
            GameCanvas.itemCounts[index]++;
         }

         if (notify) {
            this.showDialog("得到：" + GameCanvas.itemNames[index], 1000, true, false);
         }
      }

   }

   Hero findSprite(String name) {
      if (name == null) {
         return null;
      } else {
         for(int i = 0; i < GameCanvas.actors.size(); ++i) {
            if (((Hero)GameCanvas.actors.elementAt(i)).captionText.equals(name)) {
               return (Hero)GameCanvas.actors.elementAt(i);
            }
         }

         return null;
      }
   }

   Hero findSpriteById(int spriteId) {
      if (spriteId < 0) {
         return null;
      } else {
         for(int i = 0; i < GameCanvas.actors.size(); ++i) {
            if (((Hero)GameCanvas.actors.elementAt(i)).spriteId == spriteId) {
               return (Hero)GameCanvas.actors.elementAt(i);
            }
         }

         return null;
      }
   }

   boolean isInParty(int memberId) {
      boolean found = false;

      for(int i = 0; i < GameCanvas.party.size(); ++i) {
         if (((Member)GameCanvas.party.elementAt(i)).memberId == memberId) {
            found = true;
         }
      }

      return found;
   }

   boolean hasJoined(int memberId) {
      boolean found = false;

      for(int i = 0; i < GameCanvas.slots.size(); ++i) {
         if (((Member)GameCanvas.slots.elementAt(i)).memberId == memberId) {
            found = true;
         }
      }

      return found;
   }

   void setMember(int memberId, boolean join) {
      if (join) {
         Member member = new Member();
         member.memberId = memberId;
         if (!this.hasJoined(memberId)) {
            GameCanvas.slots.addElement(member);
         }

         if (GameCanvas.party.size() < 3 && !this.isInParty(memberId)) {
            GameCanvas.party.addElement(member);
         }
      } else {
         for(int i = 0; i < GameCanvas.slots.size(); ++i) {
            if (((Member)GameCanvas.slots.elementAt(i)).memberId == memberId) {
               GameCanvas.slots.removeElementAt(i);
            }
         }

         for(int i = 0; i < GameCanvas.party.size(); ++i) {
            if (((Member)GameCanvas.party.elementAt(i)).memberId == memberId) {
               GameCanvas.party.removeElementAt(i);
            }
         }
      }

   }

   void levelUp(int memberId, int times) {
      for(int i = 0; i < times; ++i) {
         this.game.levelUp(memberId);
      }

   }
}
