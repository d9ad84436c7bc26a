/*
 * Runs a three-level side-scrolling game on a full-screen MIDP canvas. run loops about every 100
 * ms, calling tick, which advances the world through updateFrame while gameState is 12, and then
 * repaint, which draws the same fields shifted by scrollX and scrollY. The hero is in one of three
 * modes (normalMode, shieldMode, heroDead), and heroState picks the pose; each pose keeps its own
 * sprite, so the position is handed from sprite to sprite as the pose changes. keyPressed feeds
 * handleKeyAction, which changes gameState, heroState, move and facing and creates the sprites the
 * next tick reads, while keyReleased stops motion. resetStage sizes the tile layers, builds the
 * sprites and loads the level file, so it must run before the first tick or paint, and the camera
 * fields written during paint are read by the collision scans of the following tick.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
   private static final int FRAME_MS = 100;
   private static final int lpmax = 3;
   /**
    * smallFont and largeFont are the bold system faces used for the centred message screens.
    */
   private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private static final int EDGE_X = 25;
   private static final int EDGE_Y = 25;
   /**
    * Per-level world x and y where the boss stands while idle, indexed by level. The boss is
    * placed here when a stage starts and again each time an attack animation reaches its last
    * frame.
    */
   private static final int[][] bossHome = {{1638, 305}, {1580, 110}, {1608, 140}};
   /**
    * heroState codes for walking, jumping and dropping. heroState also takes 14 for flying, 15 for
    * recoil, 16 for the shield stance and 17 for a swing, written as plain numbers. gameState uses
    * 11 to 17 as plain numbers too, so the same value means different things depending on which
    * field holds it.
    */
   private static final int RUN = 11;
   private static final int JUMP = 12;
   private static final int DROP = 13;
   private static final int WIN2 = 14;
   private static final int DEAD = 15;
   private static final int HELP = 16;
   private static final int WIN1 = 17;
   private static final int INITLEV = 18;
   /**
    * move and facing use 1 and -1 for sideways motion and 0 for standing still; while flying, 10
    * and -10 mean up and down. stanceDir and swingDir use 2 and -2. The methods below assign these
    * values as literal numbers.
    */
   private static final int RUNRIGHT = 1;
   private static final int RUNLEFT = -1;
   private static final int HERORIGHT = 10;
   private static final int HEROLEFT = -10;
   private static final int RISERIGHT = 2;
   private static final int RISELEFT = -2;
   private static final int STOP = 0;
   private static final int SWITCHTIME = 5;
   private static final int PLAYERMAX = 3;
   private static final int MOVELEFT = 10;
   private static final int MOVERIGHT = 11;
   private static final int MOVEJUMP = 12;
   private static final int MOVEDOWN = 13;
   private static final int MOVEMENU = 14;
   private static final int MOVEOK = 15;
   private static final int MOVE4 = 16;
   private static final int MOVE5 = 17;
   /**
    * Per-level patrol centre for each archer, indexed [level][archer]. updateArchers turns an
    * archer left once it is more than 30 px right of its entry, and right once it is more than 10
    * px left of it.
    */
   private static final int[][] archerPatrolX = {{110, 520, 680, 336, 1474}, {144, 1416, 432, 1488, 1272}, {200, 480, 480, 694, 768, 1056}};
   /**
    * Per-level patrol centre for each foe, indexed [level][foe]. updateFoes turns a foe around
    * once it is more than 10 px from its entry on either side, so a foe sways across a 20 px band.
    */
   private static final int[][] foePatrolX = {{340, 1056, 1530}, {450, 1032, 1368}, {200, 480, 480}};
   /**
    * Edge of a square map tile in pixels, so cell (row, col) covers x from col * 24 and y from row
    * * 24. DB_SIZE holds the same number.
    */
   private static final byte T_SIZE = 24;
   private static final byte DB_SIZE = 24;

   /**
    * Handed to returnToMenu whenever play is left; resetStage sets it to 1.
    */
   private byte menuMode;
   /**
    * Tile rows in the current level: 15, 14 or 10 for levels 0, 1 and 2. resetStage sets it before
    * the layers are allocated, and every tile scan uses it as its row bound.
    */
   private byte mapRows;
   /**
    * Screen state: 12 is play, 16 the pause set by hideNotify or the left soft key, 15 the return
    * prompt, 13 the death message, 11 stage clear, 14 victory, 17 failure after the countdown, and
    * -1 after returning to the menu. paint, tick and handleKeyAction all branch on it.
    */
   private int gameState;
   int score;
   int level = 0;
   /**
    * Tiles per row in the level's tile sheet, 8 on level 0 and 7 on the others. It turns a 1-based
    * tile value into a sheet column (remainder) and a sheet row (quotient).
    */
   private int tilesPerRow;
   /**
    * Map width in tiles: 70 x 24 = 1680 = worldWidth.
    */
   private int mapColumns = 70;
   /**
    * World width in pixels, 1680, set by resetStage. The scroll clamps, the walking and flying
    * edge stops and the archers' right turn are all measured from it.
    */
   private int worldWidth;
   private ActorRenderer heroRenderer;
   private ActorRenderer markerRenderer;
   private BaseRenderer bossRenderer;
   /**
    * Live arrows, each an int[4] of x, y, direction (1 right, -1 left) and a remove flag.
    * updateArchers appends them, updateArrows moves and removes them, and drawArrows draws them.
    */
   private Vector arrows;
   /**
    * The first visible tile column and row and the camera's world position. drawBackgroundTiles
    * writes them during paint, and the collision scans and view-window tests in the following tick
    * reuse whatever the last paint left.
    */
   private int firstColumn;
   private int firstRow;
   private int viewX;
   private int viewY;
   /**
    * Per-enemy state kept in parallel arrays indexed by slot: three foes and five archers, each
    * with a renderer, a direction (1 right, -1 left) and a state value.
    */
   private BaseRenderer[] foeRenderers = new BaseRenderer[3];
   private BaseRenderer[] archerRenderers = new BaseRenderer[5];
   private int[] archerDir = new int[5];
   private int[] foeDir = new int[3];
   private int[] archerState = new int[5];
   private int[] foeState = new int[3];
   // tile layers read from the level file
   private byte[][] map;
   /**
    * map_layer and map_backtg are allocated on every level but filled only where getLevel reads
    * them. On other levels every cell stays 0, which each scan treats as no tile.
    */
   private byte[][] map_layer;
   private byte[][] map_backtg;
   private int[] levelValues = {80, 90, 100};
   private int[] levelHeights = {220, 220, 220};
   /**
    * Fly marker x positions, rows for levels 0 and 1 only, indexed [level][marker].
    */
   private int[][] flyXpos = {{870, 1080, 1440}, {430, 1080, 1248}};
   /**
    * Pickup items, each a 16 x 16 square at (itemX, itemY). itemTaken marks one as collected, and
    * resetStage replaces the marks with a fresh all-false array.
    */
   private int[] itemX = {156, 1000, 1440};
   private int[] itemY = {178, 188, 188};
   private boolean[] itemTaken = new boolean[3];
   private boolean hidden;
   private boolean hideHandled = true;
   /**
    * Translation applied to all world drawing. The camera's world x is -scrollX, so scrolling
    * right makes scrollX more negative, and scrollY works the same way downwards.
    */
   private int scrollX;
   private int scrollY;
   /**
    * World y of the top of the fly markers on levels 0 and 1, 264 and 225.
    */
   private int markerY;
   /**
    * Level 1 time limit. resetStage sets it to 300 on that level, updateFrame lowers it there, and
    * once it is below 0 the stage fails with gameState 17.
    */
   private int countdown;
   /**
    * Counted hits from walking, stance or arrow contact. updateHealth turns every five into one
    * point of health.
    */
   private byte hitCount;
   /**
    * Health points, at most 12, one bar cell each. Counted hits wear it down slowly through
    * hitCount, flying hits subtract 5 or 10 at once, and items add 10.
    */
   private byte health;
   private byte tilePhase;
   /**
    * Ticks counted by updateFrame. paint requests a garbage collection on frames where it equals
    * 100.
    */
   private byte tickCount;
   private byte timerTick;
   private byte deadTick;
   private byte hurtTick;
   /**
    * One counter shared by every shooting archer and advanced once per shooting archer per tick.
    * It decides both when an arrow fires and when an archer stops shooting, and updateArrows sets
    * it to 10 whenever an arrow ends.
    */
   private byte shotTimer;
   private byte comb;
   /**
    * archerHitTick times the hit pose and is shared by all archers. archerHits counts hits toward
    * an archer's removal, and archersRemoved counts removals on level 1 only.
    */
   private byte archerHitTick;
   private byte archersRemoved;
   /**
    * foeHitTick times a foe's hit pose and is shared by all foes, as foeHits counts hits toward a
    * removal.
    */
   private byte foeHitTick;
   private byte bossTick;
   private byte archerHits;
   private byte foeHits;
   /**
    * Boss defeats on this stage. updateBoss and updateHealth both set gameState 11 when it reaches
    * 20.
    */
   private byte bossDefeats;
   /**
    * Step counter within a jump or a drop, set to 0 when one starts and advanced once per tick by
    * updateJump or updateDrop.
    */
   private byte jumpStep;
   /**
    * Hero start position for the level, set per level by resetStage.
    */
   private int startx;
   private int starty;
   /**
    * Hero pose: RUN, JUMP, DROP, or 14 to 17 as listed with RUN. The update and draw methods
    * branch on it inside the current mode.
    */
   private int heroState;
   /**
    * Per-tick pixel step handed to the renderer when walking or flying is drawn. The update
    * methods set it to 4, -4 or 0, and a blocked edge sets it to 0.
    */
   private int stepX;
   private int stepY;
   /**
    * Sprite row used for flying up or down: 0 when flyDir is 1, and 1 when it is -1.
    */
   private int flyRow;
   /**
    * Height of a fly jump in pixels: 20 at stage start and after leaving flight, raised 5 per UP
    * press up to 40.
    */
   private int flyJump;
   /**
    * hero is the walking sprite and the one moved by jumps and drops. The other poses use their
    * own sprites (flySprite and the moving fly sprites, stanceSprite, swingSprite, hitSprite,
    * fallenSprite), and each switch copies the position, or after recoil only the x, from the
    * sprite being left, so the current pose's sprite holds the position that counts.
    */
   private AnimatedSprite hero;
   private AnimatedSprite stanceSprite;
   private AnimatedSprite swingSprite;
   private AnimatedSprite markerSprite;
   private AnimatedSprite fallenSprite;
   private AnimatedSprite zd;
   private AnimatedSprite flySideSprite;
   private AnimatedSprite flyUpSprite;
   private AnimatedSprite flySprite;
   private AnimatedSprite flyDownSprite;
   private AnimatedSprite hitSprite;
   /**
    * Boss sprites for its idle, attacking and defeated poses. bossAttackSprite and bossDownSprite
    * are built when that pose begins.
    */
   private AnimatedSprite bossSprite;
   private AnimatedSprite bossAttackSprite;
   private AnimatedSprite bossDownSprite;
   /**
    * Boss pose flags. Both updateBoss and drawBoss test bossIdle first, then bossAttacking, then
    * bossDefeated, so the first true flag wins.
    */
   private boolean bossIdle;
   private boolean bossDefeated;
   private boolean bossAttacking;
   /**
    * Archer and foe slots are set to null on removal, after their pose flags are all cleared, so
    * neither the update nor the draw loops read a removed slot again.
    */
   private AnimatedSprite[] archers = new AnimatedSprite[5];
   private AnimatedSprite[] lifeIcons = new AnimatedSprite[3];
   private AnimatedSprite[] foes = new AnimatedSprite[3];
   private AnimatedSprite[] foeHitSprites = new AnimatedSprite[3];
   private AnimatedSprite[] archerShootSprites = new AnimatedSprite[5];
   private AnimatedSprite[] archerHitSprites = new AnimatedSprite[5];
   private int[][] foeStartX = new int[][]{{340, 1056, 1530}, {450, 1032, 1368}, {280, 460, 1200}};
   private int[][] foeStartY = new int[][]{{260, 312, 310}, {275, 275, 275}, {148, 148, 148}};
   private int[][] archerStartX = new int[][]{{110, 520, 680, 336, 1474}, {144, 1416, 432, 1488, 1272}, {210, 510, 650, 780, 1000}};
   private int[][] archerStartY = new int[][]{{278, 230, 254, 254, 302}, {220, 268, 268, 268, 268}, {140, 140, 140, 140, 140}};
   private int[] archerMarks = new int[5];
   /**
    * markerTouched[i] is set when a fly jump touches marker i. Any set flag switches walking to
    * flying on the next walking tick.
    */
   private boolean[] markerTouched = new boolean[3];
   /**
    * Enemy speed toward the left, -2. Rightward movement uses its negation, +2.
    */
   protected int runspeed;
   protected int bossAttackStep;
   private int holdx;
   /**
    * Current motion, set by key presses, cleared by keyReleased in normal mode, and zeroed by any
    * collision that stops the hero.
    */
   private int move;
   private int facing;
   /**
    * Last sideways direction, 1 or -1. It picks the flying rows, and picks the still flying pose
    * when move is 0 and facing is not 10 or -10.
    */
   private int flyDir;
   /**
    * stanceDir is 2 or -2 while LEFT or RIGHT is pressed in the shield stance and 0 after release.
    * swingDir is fixed from facing when a swing starts.
    */
   private int stanceDir;
   private int swingDir;
   private int lastDir;
   private int bossDir;
   /**
    * canDrop and canJump are set by walk collision when the hero stops at a drop or a jump tile,
    * and let DOWN or UP start a drop or a jump. Sideways key presses and the end of the action
    * clear them.
    */
   private boolean canDrop;
   private boolean canJump;
   /**
    * Set on each walking tick on levels 0 and 1 to whether the hero overlaps a fly marker strip.
    * While it is true, UP starts a fly jump instead of an ordinary one.
    */
   private boolean onFly;
   /**
    * Set when a downward flight lands on a ledge tile. DOWN while standing still on one leaves
    * flying.
    */
   private boolean onLedge;
   /**
    * Set when a flying hero is hit, so recoil returns to flying and a death places the fallen
    * sprite relative to the recoil sprite.
    */
   private boolean flyHurt;
   private boolean hitLimit;
   /**
    * Level 1 boss visibility, set once five archers have been removed. Until then the boss is
    * neither drawn nor updated on that level.
    */
   private boolean bossShown;
   /**
    * Set by FIRE. The next stance tick consumes it to start a swing.
    */
   private boolean attackPending;
   private boolean normalMode;
   private boolean shieldMode;
   private boolean heroDead;
   /**
    * Per-archer pose flags: idle (patrolling), shooting, or hit. Each transition clears one and
    * sets another.
    */
   private boolean[] archerIdle;
   private boolean[] archerShooting;
   private boolean[] archerHit;
   private boolean[] foeIdle;
   private boolean[] foeHit;
   /**
    * Images loaded once by the constructor and shared across levels, except tileSheet, which
    * getLevel reloads for each level.
    */
   protected Image tileSheet;
   protected Image[] heroImages = new Image[12];
   protected Image markerImage;
   protected Image arrowImage;
   protected Image digitImage;
   protected Image[] enemyImages = new Image[10];
   protected Image[] hudImages = new Image[6];
   private MenuCanvas stateMachine;
   /**
    * The loop thread. run keeps looping only while this field still refers to the running thread.
    */
   Thread gameThread;

   public GameCanvas() {
      this.setFullScreenMode(true);

      // Loads man0..man11, ghost0..ghost9 and doju0..doju5 by index. In use, heroImages 0 is
      // walking, 1 flying still, 2 flying sideways, 5 recoil, 7 up, 8 down, 9 stance, 10 swing and
      // 11 fallen. enemyImages 0 and 1 are foe and archer, 2 the archer shot, 3 and 7 the foe and
      // archer hit poses, and 4, 5 and 9 the boss attack, idle and defeated poses. hudImages 0, 3
      // and 5 are the life icon and health cell, the bar frame and the item.
      for (int i = 0; i < this.heroImages.length; ++i) {
         this.heroImages[i] = GameMidlet.loadImage("/man" + i + ".png");
      }

      for (int i = 0; i < this.enemyImages.length; ++i) {
         this.enemyImages[i] = GameMidlet.loadImage("/ghost" + i + ".png");
      }

      for (int i = 0; i < this.hudImages.length; ++i) {
         this.hudImages[i] = GameMidlet.loadImage("/doju" + i + ".png");
      }

      this.arrowImage = GameMidlet.loadImage("/arrow.png");
      this.markerImage = GameMidlet.loadImage("/dfly0.png");
      this.digitImage = GameMidlet.loadImage("/num.png");
   }

   /**
    * Reads /<level>.txt as mapRows x mapColumns bytes per layer, row by row: map always, map_layer
    * on level 0 only, map_backtg on levels 0 and 1. That is 3 x 15 x 70 = 3150 bytes for level 0,
    * 2 x 14 x 70 = 1960 for level 1 and 700 for level 2. resetStage must size the arrays first.
    * Any read error is printed, and the unread cells stay 0, which means empty.
    */
   void getLevel() {
      try {
         // getResourceAsStream yields null for a missing file, so the first readByte throws, the
         // catch prints it, and the level keeps its empty layers.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + this.level + ".txt"));

         for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapColumns; ++col) {
               this.map[row][col] = in.readByte();
            }
         }

         if (this.level == 0) {
            for (int row = 0; row < this.mapRows; ++row) {
               for (int col = 0; col < this.mapColumns; ++col) {
                  this.map_layer[row][col] = in.readByte();
               }
            }
         }

         if (this.level == 0 || this.level == 1) {
            for (int row = 0; row < this.mapRows; ++row) {
               for (int col = 0; col < this.mapColumns; ++col) {
                  this.map_backtg[row][col] = in.readByte();
               }
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The tile sheet bj<level>.png is loaded after the try, so it is set even when reading the
      // map failed.
      this.tileSheet = GameMidlet.loadImage("/bj" + this.level + ".png");
   }

   /**
    * level must be 0..2, because every per-level table has three rows. mapRows is set before the
    * arrays are allocated, and getLevel runs last.
    */
   public void resetStage() {
      this.gameState = 12;
      this.menuMode = 1;
      // Per-level start values. Level 0 leaves scrollX as it was, and level 2 leaves markerY and
      // countdown as they were. Only level 1 sets countdown, and it is also the only level on
      // which updateFrame lowers it.
      if (this.level == 0) {
         this.startx = 10;
         this.starty = 278;
         this.tilesPerRow = 8;
         this.mapRows = 15;
         this.scrollY = -141;
         this.markerY = 264;
         this.health = 12;
         this.flyJump = 20;
      } else if (this.level == 1) {
         this.startx = 10;
         this.starty = 198;
         this.tilesPerRow = 7;
         this.scrollX = -5;
         this.scrollY = -110;
         this.mapRows = 14;
         this.markerY = 225;
         this.health = 12;
         this.flyJump = 20;
         this.countdown = 300;
      } else if (this.level == 2) {
         this.startx = 10;
         this.starty = 140;
         this.tilesPerRow = 7;
         this.scrollX = -5;
         this.scrollY = -21;
         this.mapRows = 10;
         this.health = 12;
         this.flyJump = 20;
      }

      // All three layers get the same size even when getLevel will not fill them, so each scan can
      // index any layer with the same row and column.
      this.map = new byte[this.mapRows][this.mapColumns];
      this.map_layer = new byte[this.mapRows][this.mapColumns];
      this.map_backtg = new byte[this.mapRows][this.mapColumns];
      this.runspeed = -2;
      // score and bossDefeats restart for each level, so 20 boss defeats are needed on every
      // stage.
      this.score = 0;
      this.bossDefeats = 0;
      this.worldWidth = 1680;
      this.heroState = RUN;
      // A new Vector drops any arrows left from the previous stage.
      this.arrows = new Vector();

      for (int i = 0; i < this.lifeIcons.length; ++i) {
         this.lifeIcons[i] = new AnimatedSprite(this.hudImages[0], 3, 1);
         this.lifeIcons[i].setActive(false);
         this.lifeIcons[i].setFrameIndex(0);
      }

      // The hero starts walking at (startx, starty), facing right with facing 1, while lastDir
      // starts at -1.
      this.hero = new AnimatedSprite(this.heroImages[0], 7, 2);
      this.hero.setActive(true);
      this.hero.setLoopStart(1);
      this.hero.setPosition(this.startx, this.starty);
      this.archerIdle = new boolean[5];
      this.archerShooting = new boolean[5];
      this.archerHit = new boolean[5];
      this.foeHit = new boolean[3];
      this.foeIdle = new boolean[3];
      this.lastDir = -1;
      this.facing = 1;
      this.normalMode = true;
      this.shieldMode = false;
      this.markerTouched = new boolean[3];
      this.itemTaken = new boolean[3];
      this.swingSprite = null;
      this.heroRenderer = new ActorRenderer(this);
      this.markerRenderer = new ActorRenderer(this);

      // Every archer restarts idle, facing left, at its per-level start position. The sprites are
      // rebuilt, so a slot set to null on the previous stage is filled again.
      for (int i = 0; i < this.archerRenderers.length; ++i) {
         this.archerRenderers[i] = new BaseRenderer(this);
         this.archerIdle[i] = true;
         this.archerShooting[i] = false;
         this.archerHit[i] = false;
         this.archerDir[i] = -1;
         this.archerState[i] = 0;
         this.archers[i] = new AnimatedSprite(this.enemyImages[1], 4, 2);
         this.archers[i].setActive(true);
         this.archers[i].setPosition(this.archerStartX[this.level][i], this.archerStartY[this.level][i]);
         this.archerMarks[i] = 0;
      }

      // Foes are reset the same way: idle, facing left, not hit, at their per-level start position
      // with a fresh sprite.
      for (int i = 0; i < this.foeRenderers.length; ++i) {
         this.foeRenderers[i] = new BaseRenderer(this);
         this.foeIdle[i] = true;
         this.foeHit[i] = false;
         this.foeDir[i] = -1;
         this.foeState[i] = 0;
         this.foes[i] = new AnimatedSprite(this.enemyImages[0], 4, 2);
         this.foes[i].setActive(true);
         this.foes[i].setPosition(this.foeStartX[this.level][i], this.foeStartY[this.level][i]);
      }

      // The boss starts idle at bossHome, facing left with bossDir -1, with its own renderer.
      this.bossIdle = true;
      this.bossSprite = new AnimatedSprite(this.enemyImages[5], 2, 2);
      this.bossSprite.setActive(true);
      this.bossSprite.setFrameIndex(0);
      this.bossSprite.setPosition(bossHome[this.level][0], bossHome[this.level][1]);
      this.bossDir = -1;
      this.bossRenderer = new BaseRenderer(this);
      // Life icons sit at the view's centre -10, 0 and +10, 20 px above its bottom.
      this.lifeIcons[0].setPosition(this.viewX + this.getWidth() / 2 - 10, -this.scrollY + this.getHeight() - 20);
      this.lifeIcons[1].setPosition(this.viewX + this.getWidth() / 2, -this.scrollY + this.getHeight() - 20);
      this.lifeIcons[2].setPosition(this.viewX + this.getWidth() / 2 + 10, -this.scrollY + this.getHeight() - 20);
      this.getLevel();
   }

   /**
    * Each call makes a new thread and stores it in gameThread. A thread from an earlier call sees
    * at its next loop check that it is no longer gameThread and ends, so only the newest thread
    * keeps looping.
    */
   synchronized void startLoop() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Clearing gameThread ends the loop at its next check. The thread is not interrupted, so it can
    * first finish a wait of up to 100 ms.
    */
   synchronized void stopLoop() {
      this.gameThread = null;
   }

   protected void paint(Graphics g) {
      // State 12 is play. The translate makes every following draw use world coordinates. HUD
      // pieces add viewX and viewY to stay fixed on screen.
      if (this.gameState == 12) {
         g.translate(this.scrollX, this.scrollY);
         // Each level draws the layers getLevel filled for it, except map_backtg, which only
         // collision code reads. The fly markers are drawn on levels 0 and 1 only.
         if (this.level == 0) {
            this.drawBackgroundTiles(g);
            this.drawLayerTiles(g);
            this.drawFlyMarkers(g);
         } else if (this.level == 1) {
            this.drawBackgroundTiles(g);
            this.drawFlyMarkers(g);
         } else if (this.level == 2) {
            this.drawBackgroundTiles(g);
         }

         // The code switches normalMode, shieldMode and heroDead so at most one is true.
         // heroState then picks the pose within that mode.
         if (this.normalMode) {
            if (this.heroState == RUN) {
               this.drawWalking(g);
            } else if (this.heroState == JUMP) {
               this.drawJumping(g);
            } else if (this.heroState == 14) {
               this.drawFlying(g);
            } else if (this.heroState == DROP) {
               this.drawDropping(g);
            } else if (this.heroState == 15) {
               this.drawRecoil(g);
            }
         } else if (this.shieldMode) {
            if (this.heroState == 16) {
               this.drawStance(g);
            } else if (this.heroState == 15) {
               this.drawRecoil(g);
            } else if (this.heroState == 17) {
               this.drawSwing(g);
            }
         } else if (this.heroDead) {
            this.drawFallenHero(g);
         }

         // Enemies, the boss, arrows and the health bar are drawn after the hero, so they appear
         // over it.
         this.drawArchers(g);
         this.drawFoes(g);
         // On level 1 the boss is drawn only after bossShown is set by the fifth archer removal;
         // on other levels it is always drawn.
         if (this.level == 1) {
            if (this.bossShown) {
               this.drawBoss(g);
            }
         } else {
            this.drawBoss(g);
         }

         this.drawArrows(g);
         this.drawHealthBar(g);
         // Level 1 shows the countdown as up to three digits near the bottom left of the
         // view.
         if (this.level == 1) {
            this.drawClippedNumber(g, this.digitImage, 15, this.countdown);
         }
      } else if (this.gameState == 16) {
         g.setColor(0xFF0000);
         g.setFont(this.largeFont);
         g.drawString("\u6682\u505c\uff01", 88, 75, Graphics.HCENTER | Graphics.TOP);
      } else if (this.gameState == 13) {
         this.drawDeathScreen(g);
      } else if (this.gameState == 15) {
         this.drawReturnMenuPrompt(g);
      } else if (this.gameState == 11) {
         this.drawStageClear(g);
      } else if (this.gameState == 14) {
         this.drawVictoryScreen(g);
      } else if (this.gameState == 17) {
         this.drawFailScreen(g);
      }

      // hideNotify clears hideHandled. The first paint after that turns the pause it set into state
      // 15, and hideHandled is set again so the switch happens once per hide.
      if (!this.hideHandled) {
         this.gameState = 15;
      }

      this.hideHandled = true;
      if (!this.hideHandled) {
         this.gameState = 12;
         this.repaint();
      }

      // paint requests a garbage collection on frames where tickCount is 100.
      if (this.tickCount == 100) {
         System.gc();
      }
   }

   private void drawBackgroundTiles(Graphics g) {
      if (this.scrollX < 0) {
         // viewX is the camera's world x while scrollX is negative. For example, scrollX -48
         // gives viewX 48.
         this.viewX = -this.scrollX;
      }

      if (this.scrollY < 0) {
         this.viewY = -this.scrollY;
      }

      if (this.scrollX < 0) {
         // This is the first tile column in view: viewX 48 gives column 2 (48 / 24).
         this.firstColumn = this.viewX / T_SIZE;
      }

      if (this.scrollY < 0) {
         this.firstRow = this.viewY / T_SIZE;
      }

      // The sky colour is filled from the world origin to the far corner of the view before any
      // tile, so empty cells, value 0, show it.
      g.setColor(40, 56, 144);
      g.fillRect(0, 0, this.viewX + GameMidlet.screenWidth, this.viewY + GameMidlet.screenHeight);

      // The scan starts at the first visible tile and skips cells outside a window that reaches 25
      // px left of and 15 px above the view, so partly visible tiles are still drawn. Example:
      // viewX 48 on a 176 px screen keeps column x values from 23 to 224, so the loop, starting at
      // column 2, draws columns 2 to 9.
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && this.map[row][col] > 0) {
               if (this.level == 2) {
                  // On level 2, tiles 18 and 19 swap as tilePhase cycles 0..3. The swap is written
                  // into map itself and only happens for cells currently in view, so collision
                  // code sees the same value.
                  if (this.map[row][col] == 18 && this.tilePhase == 3) {
                     this.map[row][col] = 19;
                  } else if (this.map[row][col] == 19 && this.tilePhase == 0) {
                     this.map[row][col] = 18;
                  }
               }

               // Tile values are 1-based indices into the sheet, tilesPerRow tiles per row. With 8
               // per row, value 10 is index 9: sheet column 1, row 1, source corner (24, 24).
               drawClippedImage(g, col * T_SIZE, row * T_SIZE, this.tileSheet, (this.map[row][col] - 1) % this.tilesPerRow * T_SIZE, (this.map[row][col] - 1) / this.tilesPerRow * T_SIZE, T_SIZE, T_SIZE);
            }
         }
      }
   }

   private void drawLayerTiles(Graphics g) {
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            // Uses -scrollX directly rather than viewX. The two agree while scrollX is negative.
            if (-this.scrollX - 25 <= col * T_SIZE && col * T_SIZE <= -this.scrollX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && this.map_layer[row][col] > 0) {
               // Hazard tiles 62 and 63 alternate the same way. checkLevel0Landing reads these same
               // cells, so what is drawn is what collides.
               if (this.map_layer[row][col] == 63 && this.tilePhase == 3) {
                  this.map_layer[row][col] = 62;
               } else if (this.map_layer[row][col] == 62 && this.tilePhase == 0) {
                  this.map_layer[row][col] = 63;
               }

               drawClippedImage(g, col * T_SIZE, row * T_SIZE, this.tileSheet, (this.map_layer[row][col] - 1) % this.tilesPerRow * T_SIZE, (this.map_layer[row][col] - 1) / this.tilesPerRow * T_SIZE, T_SIZE, T_SIZE);
            }
         }
      }
   }

   /**
    * Death message, shown in state 13 until the left soft key returns to the menu.
    */
   private void drawDeathScreen(Graphics g) {
      g.setColor(0xFF0000);
      g.setFont(this.largeFont);
      g.drawString("\u4f60\u6302\u4e86\uff01", 88, 75, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Prompt for state 15. The left soft key returns to the menu, and the right one resumes play.
    */
   private void drawReturnMenuPrompt(Graphics g) {
      g.setColor(0xFF0000);
      g.setFont(this.largeFont);
      g.drawString("\u60f3\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 88, 75, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * State 17 message, reached when the level 1 countdown drops below 0.
    */
   private void drawFailScreen(Graphics g) {
      g.setColor(0xFF0000);
      g.setFont(this.smallFont);
      g.drawString("\u4f60\u6ca1\u80fd\u5b8c\u6210\u4efb\u52a1\uff01", 88, 75, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Victory screen for state 14: a white background, then two lines at y 75 and y 100.
    */
   private void drawVictoryScreen(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      g.setColor(244, 100, 0);
      g.setFont(this.smallFont);
      g.drawString("\u606d\u559c\u5361\u6d1b\u5947\u6210\u529f\u7684", 88, 75, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u6551\u56de\u540c\u4f34\u5e76\u4fdd\u62a4\u4e86\u6751\u5e84\uff01", 88, 100, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Stage clear message for state 11. Any key moves on to the next level or, after level 2, to
    * state 14.
    */
   private void drawStageClear(Graphics g) {
      g.setColor(0xFF0000);
      g.setFont(this.smallFont);
      g.drawString("\u606d\u559c\u8fc7\u5173\uff01", 88, 75, Graphics.HCENTER | Graphics.TOP);
   }

   private void drawActorLeft(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawFrameBackward(g, this.zd, 0, this.stepX, this.stepY);
      } else if (this.facing == -1) {
         this.heroRenderer.drawFrameBackward(g, this.zd, 1, this.stepX, this.stepY);
      }
   }

   private void drawActorRight(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawFrameBackward(g, this.zd, 1, this.stepX, this.stepY);
      } else if (this.facing == -1) {
         this.heroRenderer.drawFrameBackward(g, this.zd, 0, this.stepX, this.stepY);
      }
   }

   /**
    * Each death path sets facing to 1 before heroDead, which selects drawFallenTop.
    */
   private void drawFallenHero(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawFallenTop(g, this.fallenSprite);
      } else if (this.facing == -1) {
         this.heroRenderer.drawFallenBottom(g, this.fallenSprite);
      }
   }

   // draws up to three digits of value from a digit strip image
   private void drawClippedNumber(Graphics g, Image image, int digitWidth, int value) {
      // The clip is saved here and restored at the end, because each digit narrows it to one
      // digitWidth x 16 slot.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Slots sit at viewX + 10, 25 and 40, 185 px below viewY. Zero and one-digit values use only
      // the first slot, and two-digit values use the first two. Example: 47 at width 15 draws the
      // strip at offsets -50 and -80, showing 4 and then 7.
      if (value == 0) {
         g.setClip(this.viewX + 10, this.viewY + 185, digitWidth, 16);
         g.drawImage(image, this.viewX + 10 - value * digitWidth, this.viewY + 185, Graphics.TOP | Graphics.LEFT);
      } else if (value / 100 == 0) {
         if (value / 10 == 0) {
            g.setClip(this.viewX + 10, this.viewY + 185, digitWidth, 16);
            g.drawImage(image, this.viewX + 10 - value * digitWidth, this.viewY + 185, Graphics.TOP | Graphics.LEFT);
         } else {
            g.setClip(this.viewX + 10, this.viewY + 185, digitWidth, 16);
            g.drawImage(image, this.viewX + 10 - value / 10 * digitWidth, this.viewY + 185, Graphics.TOP | Graphics.LEFT);
            g.setClip(this.viewX + 25, this.viewY + 185, digitWidth, 16);
            g.drawImage(image, this.viewX + (25 - value % 10 * digitWidth), this.viewY + 185, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         // Digit d sits at d * digitWidth in the strip, so shifting the strip left by that much
         // inside a one-digit clip shows only d. For 247 at width 15 the strip is drawn at viewX
         // offsets -20, -35 and -65 for the slots at 10, 25 and 40.
         g.setClip(this.viewX + 10, this.viewY + 185, digitWidth, 16);
         g.drawImage(image, this.viewX + (10 - value / 100 * digitWidth), this.viewY + 185, Graphics.TOP | Graphics.LEFT);
         g.setClip(this.viewX + 25, this.viewY + 185, digitWidth, 16);
         g.drawImage(image, this.viewX + (25 - value % 100 / 10 * digitWidth), this.viewY + 185, Graphics.TOP | Graphics.LEFT);
         g.setClip(this.viewX + 40, this.viewY + 185, digitWidth, 16);
         g.drawImage(image, this.viewX + (40 - value % 10 * digitWidth), this.viewY + 185, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws the marker pop-up sprite with row 0 and no step.
    */
   private void drawMarkerSprite(Graphics g) {
      this.markerRenderer.drawFrame(g, this.markerSprite, 0, 0, 0);
   }

   /**
    * Draws each item not yet taken as a 16 x 16 image from hudImages[5] at its world position.
    */
   private void drawCoins(Graphics g) {
      for (int i = 0; i < this.itemX.length; ++i) {
         if (!this.itemTaken[i]) {
            drawClippedImage(g, this.itemX[i], this.itemY[i], this.hudImages[5], 0, 0, 16, 16);
         }
      }
   }

   private void drawFlyMarkers(Graphics g) {
      // Draws three markers, each 16 x 48 at markerY. A flagged one draws the pop-up sprite
      // instead.
      for (int i = 0; i < 3; ++i) {
         if (this.markerTouched[i]) {
            this.drawMarkerSprite(g);
         } else {
            drawClippedImage(g, this.flyXpos[this.level][i], this.markerY, this.markerImage, 0, 0, 16, 48);
         }
      }
   }

   /**
    * While LEFT or RIGHT is pressed, stanceDir is 2 or -2 and the stance sprite's row 0 or 1 is
    * drawn. Once released, facing picks one of the two shield poses.
    */
   private void drawStance(Graphics g) {
      if (this.stanceDir == 2) {
         this.heroRenderer.drawFrameForward(g, this.stanceSprite, 0, 0, 0);
      } else if (this.stanceDir == -2) {
         this.heroRenderer.drawFrameForward(g, this.stanceSprite, 1, 0, 0);
      } else if (this.stanceDir == 0 && this.facing == 1) {
         this.heroRenderer.drawShieldTop(g, this.stanceSprite);
      } else if (this.stanceDir == 0 && this.facing == -1) {
         this.heroRenderer.drawShieldBottom(g, this.stanceSprite);
      }
   }

   /**
    * swingDir was fixed from facing when the swing started: 2 draws row 0 and -2 draws row 1.
    */
   private void drawSwing(Graphics g) {
      if (this.swingDir == 2) {
         this.heroRenderer.drawFrameForward(g, this.swingSprite, 0, 0, 0);
      } else if (this.swingDir == -2) {
         this.heroRenderer.drawFrameForward(g, this.swingSprite, 1, 0, 0);
      }
   }

   /**
    * Moving draws walking row 0 (right) or 1 (left), advanced by stepX. Standing still picks a
    * pose from facing.
    */
   private void drawWalking(Graphics g) {
      if (this.move == 1) {
         this.heroRenderer.drawFrameForward(g, this.hero, 0, this.stepX, 0);
      } else if (this.move == -1) {
         this.heroRenderer.drawFrameForward(g, this.hero, 1, this.stepX, 0);
      } else if (this.move == 0 && this.facing == 1) {
         this.heroRenderer.drawStandTop(g, this.hero);
      } else if (this.move == 0 && this.facing == -1) {
         this.heroRenderer.drawStandBottom(g, this.hero);
      }
   }

   /**
    * State 14 poses: the moving sprite for the current direction, otherwise flySprite with its row taken
    * from facing or flyDir.
    */
   private void drawFlying(Graphics g) {
      if (this.move == 10) {
         this.heroRenderer.drawFrameForward(g, this.flyUpSprite, this.flyRow, 0, this.stepY);
      } else if (this.move == -10) {
         this.heroRenderer.drawFrameForward(g, this.flyDownSprite, this.flyRow, 0, this.stepY);
      } else if (this.move == 1) {
         this.heroRenderer.drawFrameForward(g, this.flySideSprite, 0, this.stepX, 0);
      } else if (this.move == -1) {
         this.heroRenderer.drawFrameForward(g, this.flySideSprite, 1, this.stepX, 0);
      } else if (this.move == 0 && this.facing == 10) {
         this.heroRenderer.drawFrameForward(g, this.flySprite, 0, 0, 0);
      } else if (this.move == 0 && this.facing == -10) {
         this.heroRenderer.drawFrameForward(g, this.flySprite, 1, 0, 0);
      } else if (this.move == 0 && this.flyDir == 1) {
         this.heroRenderer.drawFrameForward(g, this.flySprite, 0, 0, 0);
      } else if (this.move == 0 && this.flyDir == -1) {
         this.heroRenderer.drawFrameForward(g, this.flySprite, 1, 0, 0);
      }
   }

   /**
    * Jump, recoil and drop each draw a pose picked by facing alone, 1 for one pose and -1 for the
    * other.
    */
   private void drawJumping(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawJumpTop(g, this.hero);
      } else if (this.facing == -1) {
         this.heroRenderer.drawJumpBottom(g, this.hero);
      }
   }

   private void drawRecoil(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawRecoilTop(g, this.hitSprite);
      } else if (this.facing == -1) {
         this.heroRenderer.drawRecoilBottom(g, this.hitSprite);
      }
   }

   private void drawDropping(Graphics g) {
      if (this.facing == 1) {
         this.heroRenderer.drawDropTop(g, this.hero);
      } else if (this.facing == -1) {
         this.heroRenderer.drawDropBottom(g, this.hero);
      }
   }

   /**
    * arrowImage holds two stacked 16 x 7 frames: the top one for arrows moving right, and the one
    * at y 7 for arrows moving left.
    */
   private void drawArrows(Graphics g) {
      for (int i = 0; i < this.arrows.size(); ++i) {
         int[] arrow = (int[]) this.arrows.elementAt(i);
         if (arrow[2] == 1) {
            drawClippedImage(g, arrow[0], arrow[1], this.arrowImage, 0, 0, 16, 7);
         } else if (arrow[2] == -1) {
            drawClippedImage(g, arrow[0], arrow[1], this.arrowImage, 0, 7, 16, 7);
         }
      }
   }

   /**
    * In each pose, bossDir 1 selects row 0 and -1 selects row 1. bossIdle is tested first, so a
    * true idle flag wins over the others.
    */
   private void drawBoss(Graphics g) {
      if (this.bossIdle) {
         if (this.bossDir == 1) {
            this.bossRenderer.drawAnimationAt(g, this.bossSprite, 0);
         } else if (this.bossDir == -1) {
            this.bossRenderer.drawAnimationAt(g, this.bossSprite, 1);
         }
      } else if (this.bossAttacking) {
         if (this.bossDir == 1) {
            this.bossRenderer.drawAnimationOffset(g, this.bossAttackSprite, this.bossAttackStep, 0);
         } else if (this.bossDir == -1) {
            this.bossRenderer.drawAnimationOffset(g, this.bossAttackSprite, this.bossAttackStep, 1);
         }
      } else if (this.bossDefeated) {
         if (this.bossDir == 1) {
            this.bossRenderer.drawTopBossDown(g, this.bossDownSprite);
         } else if (this.bossDir == -1) {
            this.bossRenderer.drawBottomBossDown(g, this.bossDownSprite);
         }
      }
   }

   /**
    * Idle foes are drawn only inside the view window, and hit foes wherever they are. A removed
    * foe has both flags false and is skipped, so its null sprite is never read here.
    */
   private void drawFoes(Graphics g) {
      for (int i = 0; i < this.foeRenderers.length; ++i) {
         if (this.foeIdle[i]) {
            if (this.viewX - 25 <= this.foes[i].getX() && this.foes[i].getX() <= this.viewX + GameMidlet.screenWidth) {
               if (this.foeDir[i] == 1) {
                  this.foeRenderers[i].drawAnimationMoving(g, this.foes[i], 0);
               } else if (this.foeDir[i] == -1) {
                  this.foeRenderers[i].drawAnimationMoving(g, this.foes[i], 1);
               }
            }
         } else if (this.foeHit[i]) {
            if (this.foeDir[i] == 1) {
               this.foeRenderers[i].drawTopFoeHit(g, this.foeHitSprites[i]);
            } else if (this.foeDir[i] == -1) {
               this.foeRenderers[i].drawBottomFoeHit(g, this.foeHitSprites[i]);
            }
         }
      }
   }

   /**
    * Archers work the same way, with three pose flags picking the sprite: archers,
    * archerShootSprites or archerHitSprites. A removed archer has all three flags false.
    */
   private void drawArchers(Graphics g) {
      for (int i = 0; i < this.archerRenderers.length; ++i) {
         if (this.archerIdle[i]) {
            if (this.viewX - 25 <= this.archers[i].getX() && this.archers[i].getX() <= this.viewX + GameMidlet.screenWidth) {
               if (this.archerDir[i] == 1) {
                  this.archerRenderers[i].drawAnimationMoving(g, this.archers[i], 0);
               } else if (this.archerDir[i] == -1) {
                  this.archerRenderers[i].drawAnimationMoving(g, this.archers[i], 1);
               }
            }
         } else if (this.archerShooting[i]) {
            if (this.viewX - 25 <= this.archerShootSprites[i].getX() && this.archerShootSprites[i].getX() <= this.viewX + GameMidlet.screenWidth) {
               if (this.archerDir[i] == 1) {
                  this.archerRenderers[i].drawTopArcherShot(g, this.archerShootSprites[i]);
               } else if (this.archerDir[i] == -1) {
                  this.archerRenderers[i].drawBottomArcherShot(g, this.archerShootSprites[i]);
               }
            }
         } else if (this.archerHit[i] && this.viewX - 25 <= this.archerHitSprites[i].getX() && this.archerHitSprites[i].getX() <= this.viewX + GameMidlet.screenWidth) {
            if (this.archerDir[i] == 1) {
               this.archerRenderers[i].drawTopArcherHit(g, this.archerHitSprites[i]);
            } else if (this.archerDir[i] == -1) {
               this.archerRenderers[i].drawBottomArcherHit(g, this.archerHitSprites[i]);
            }
         }
      }
   }

   private void drawHealthBar(Graphics g) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The 48 x 22 bar frame from hudImages[3] sits 5 px right of and 6 px below the view's
      // top-left corner.
      g.setClip(this.viewX + 5, this.viewY + 6, 48, 22);
      g.drawImage(this.hudImages[3], this.viewX + 5, this.viewY + 6, Graphics.TOP | Graphics.LEFT);

      // Draws one 3 px cell per point of health, starting at x + 9. The full 12 take 36 px inside
      // the 48 px frame. Zero or negative health draws no cells.
      for (int i = 0; i < this.health; ++i) {
         g.setClip(this.viewX + 9 + 3 * i, this.viewY + 7, 3, 7);
         g.drawImage(this.hudImages[0], this.viewX + 9 + 3 * i, this.viewY + 7, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Copies a width x height region starting at (srcX, srcY) of the image to (x, y). The clip
    * limits output to the target rectangle, and the image is shifted so the source corner lands
    * there. The previous clip is restored afterwards.
    */
   public static void drawClippedImage(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // true when the two rectangles touch or overlap
   protected boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int overlapX = 0;
      int overlapY = 0;
      // Edges that meet count as overlap. (0, 0, 10, 10) against (10, 0, 5, 5) gives 10 <= 10 and
      // 15 >= 0 on x, and 0 <= 10 and 5 >= 0 on y, so the result is true.
      if (x2 <= x1 + w1 && x2 + w2 >= x1) {
         ++overlapX;
      }

      if (y2 <= y1 + h1 && y2 + h2 >= y1) {
         ++overlapY;
      }

      return overlapX > 0 && overlapY > 0;
   }

   protected synchronized void keyReleased(int keyCode) {
      // Releasing any key stops movement. In state 14, flySprite first moves to where the moving sprite
      // got to, since flySprite is the pose drawn while move is 0.
      if (this.gameState == 12) {
         if (this.shieldMode) {
            if (this.facing == 1) {
               this.stanceDir = 0;
            } else if (this.facing == -1) {
               this.stanceDir = 0;
            }
         } else if (this.normalMode) {
            if (this.heroState == 14) {
               if (this.move == 10) {
                  this.flySprite.setPosition(this.flyUpSprite.getX(), this.flyUpSprite.getY());
               } else if (this.move == -10) {
                  this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
               } else if (this.move == 1) {
                  this.flySprite.setPosition(this.flySideSprite.getX(), this.flySideSprite.getY());
               } else if (this.move == -1) {
                  this.flySprite.setPosition(this.flySideSprite.getX(), this.flySideSprite.getY());
               }
            }

            // Only normal mode zeroes move; in the shield stance move is left as it was.
            this.move = 0;
         }
      }
   }

   /**
    * Only state 12 reads game actions. The other states react to the soft keys, or, in states 11
    * and 14, to any key. The key handlers and tick hold this canvas's monitor, so a key never
    * drops a sprite that a tick is using.
    */
   synchronized void handleKeyAction(int keyCode, int action) {
      if (this.gameState == 12) {
         switch (action) {
            case UP:
               if (this.normalMode) {
                  // In state 14, UP flies up. The up sprite is built once from flySprite's position and
                  // reused while it exists. flyRow is 1 when facing left (flyDir -1) and 0
                  // when facing right.
                  if (this.heroState == 14) {
                     if (this.flyUpSprite != null) {
                        if (this.flyDir == -1) {
                           this.flyRow = 1;
                        } else if (this.flyDir == 1) {
                           this.flyRow = 0;
                        }
                     } else {
                        this.flyUpSprite = new AnimatedSprite(this.heroImages[7], 3, 2);
                        this.flyUpSprite.setActive(true);
                        this.flyUpSprite.setFrameIndex(0);
                        this.flyUpSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                        if (this.flyDir == -1) {
                           this.flyRow = 1;
                        } else if (this.flyDir == 1) {
                           this.flyRow = 0;
                        }
                     }

                     this.move = 10;
                     this.facing = 10;
                     this.onLedge = false;
                     // Only the sprite for the current direction is kept. The others are dropped,
                     // so the next press in their direction rebuilds them from flySprite.
                     this.flySideSprite = null;
                     this.flyDownSprite = null;
                     break;
                  }

                  // Fly jump: each UP press adds 5 to flyJump, up to 40, and restarts the jump at
                  // step 0, even in the middle of a jump. From the start value 20, the first press
                  // makes 25 and the fourth reaches 40.
                  if (this.onFly) {
                     this.flyJump += 5;
                     if (this.flyJump > 40) {
                        this.flyJump = 40;
                     }

                     this.heroState = JUMP;
                     this.jumpStep = 0;
                     break;
                  }

                  // An ordinary jump needs canJump, which walk collision sets when the hero stops
                  // against a jump tile.
                  if (this.canJump) {
                     this.heroState = JUMP;
                     this.jumpStep = 0;
                  }
               }
               break;
            case LEFT:
               if (this.normalMode) {
                  if (this.heroState == 14) {
                     // LEFT while flying moves sideways with flySideSprite, which is created at flySprite
                     // on the first press.
                     if (this.flySideSprite != null) {
                        this.move = -1;
                        this.facing = -1;
                     } else {
                        this.flySideSprite = new AnimatedSprite(this.heroImages[2], 2, 2);
                        this.flySideSprite.setActive(true);
                        this.flySideSprite.setFrameIndex(0);
                        this.flySideSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                        this.move = -1;
                        this.facing = -1;
                        this.flyUpSprite = null;
                        this.flyDownSprite = null;
                     }

                     this.flyDir = -1;
                     break;
                  }

                  // Walking left clears the ledge flag and the jump and drop permissions, so they
                  // have to be granted again at the next tile.
                  this.move = -1;
                  this.facing = -1;
                  this.flyDir = -1;
                  this.onLedge = false;
                  this.canDrop = false;
                  this.canJump = false;
                  break;
               }

               // In shield stance LEFT only turns to face left with stanceDir -2. keyReleased sets stanceDir
               // back to 0.
               if (this.shieldMode && this.heroState == 16) {
                  this.facing = -1;
                  this.stanceDir = -2;
               }
               break;
            case RIGHT:
               if (this.normalMode) {
                  if (this.heroState == 14) {
                     if (this.flySideSprite != null) {
                        this.move = 1;
                        this.facing = 1;
                     } else {
                        this.flySideSprite = new AnimatedSprite(this.heroImages[2], 2, 2);
                        this.flySideSprite.setActive(true);
                        this.flySideSprite.setFrameIndex(0);
                        this.flySideSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                        this.move = 1;
                        this.facing = 1;
                        this.onLedge = false;
                        this.flyUpSprite = null;
                        this.flyDownSprite = null;
                     }

                     this.flyDir = 1;
                     break;
                  }

                  // Walking right clears the drop and jump permissions. onLedge is read only by
                  // DOWN while flying.
                  this.move = 1;
                  this.facing = 1;
                  this.flyDir = 1;
                  this.canDrop = false;
                  this.canJump = false;
                  break;
               }

               if (this.shieldMode && this.heroState == 16) {
                  this.facing = 1;
                  this.stanceDir = 2;
               }
               break;
            case DOWN:
               if (this.normalMode) {
                  if (this.heroState == 14) {
                     // DOWN on a ledge while standing still leaves state 14. The hero goes back to
                     // walking beside flySprite, the flying sprites are dropped, all fly markers are
                     // cleared, flyJump is reset to 20 and a flight's hurt is forgotten.
                     if (this.onLedge) {
                        if (this.move == 0) {
                           this.heroState = RUN;
                           if (this.level == 0) {
                              this.hero.setPosition(this.flySprite.getX(), this.flySprite.getY() + 4);
                           } else if (this.level == 1) {
                              // On level 1 the drop-off offset depends on height: 4 px below flySprite
                              // when flySprite.y is above 144, otherwise 12 px.
                              if (this.flySprite.getY() > 144) {
                                 this.hero.setPosition(this.flySprite.getX(), this.flySprite.getY() + 4);
                              } else {
                                 this.hero.setPosition(this.flySprite.getX(), this.flySprite.getY() + 12);
                              }
                           }

                           this.flyDownSprite = null;
                           this.flySprite = null;
                           this.flySideSprite = null;
                           this.facing = 1;
                           this.onFly = false;

                           for (int i = 0; i < this.markerTouched.length; ++i) {
                              this.markerTouched[i] = false;
                           }

                           this.flyJump = 20;
                           this.onLedge = false;
                           this.flyHurt = false;
                        }
                        break;
                     }

                     // Reuses the down sprite when it exists. Otherwise it is built below at flySprite.
                     if (this.flyDownSprite != null) {
                        this.move = -10;
                        this.facing = -10;
                        if (this.flyDir == -1) {
                           this.flyRow = 1;
                        } else if (this.flyDir == 1) {
                           this.flyRow = 0;
                        }

                        this.flySideSprite = null;
                        this.flyUpSprite = null;
                        break;
                     }

                     this.flyDownSprite = new AnimatedSprite(this.heroImages[8], 3, 2);
                     this.flyDownSprite.setActive(true);
                     this.flyDownSprite.setFrameIndex(0);
                     this.flyDownSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                     if (this.flyDir == -1) {
                        this.flyRow = 1;
                     } else if (this.flyDir == 1) {
                        this.flyRow = 0;
                     }

                     this.move = -10;
                     this.facing = -10;
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }

                  // A drop needs canDrop, set when walk collision stops the hero at a drop tile.
                  if (this.canDrop) {
                     this.heroState = DROP;
                     this.jumpStep = 0;
                  }
               }
               break;
            case FIRE:
               // FIRE works only from walking. It swaps hero for stanceSprite, placed 3 px
               // lower. attackPending makes the next tick start the attack.
               if (this.normalMode && this.heroState == RUN) {
                  this.shieldMode = true;
                  this.normalMode = false;
                  this.heroState = 16;
                  this.stanceSprite = new AnimatedSprite(this.heroImages[9], 2, 2);
                  this.stanceSprite.setActive(true);
                  this.stanceSprite.setPosition(this.hero.getX(), this.hero.getY() + 3);
                  this.attackPending = true;
               }
               break;
            default:
               break;
         }

         // This runs after the switch, so a left soft key press has already acted as FIRE above and
         // now also pauses.
         if (keyCode == GameMidlet.softKeyRight) {
            this.gameState = 15;
         } else if (keyCode == GameMidlet.softKeyLeft) {
            this.gameState = 16;
         }
      } else if (this.gameState == 16) {
         if (keyCode == GameMidlet.softKeyLeft) {
            this.gameState = 12;
            this.startLoop();
         }
      } else if (this.gameState == 13) {
         if (keyCode == GameMidlet.softKeyLeft) {
            // Progress is saved before leaving. gameState -1 then matches no branch in paint or
            // tick.
            GameMidlet.instance.saveProgress();
            GameMidlet.instance.returnToMenu(this.menuMode);
            this.stopLoop();
            this.gameState = -1;
            this.fallenSprite = null;
            this.hero = null;
         }
      } else if (this.gameState == 15) {
         if (keyCode == GameMidlet.softKeyLeft) {
            GameMidlet.instance.saveProgress();
            GameMidlet.instance.returnToMenu(this.menuMode);
            this.stopLoop();
            this.gameState = -1;
         }

         // The right soft key resumes play with a new loop thread.
         if (keyCode == GameMidlet.softKeyRight) {
            this.gameState = 12;
            this.startLoop();
         }
      } else if (this.gameState == 11) {
         // Any key on the stage clear screen: after level 2 it shows victory (state 14); otherwise
         // it loads the next level and resumes play on the running loop.
         if (this.level == 2) {
            this.gameState = 14;
         } else {
            ++this.level;
            this.resetStage();
            this.gameState = 12;
         }
      } else if (this.gameState == 14) {
         // Any key on the victory screen returns to the menu and stops the loop.
         GameMidlet.instance.returnToMenu(this.menuMode);
         this.stopLoop();
      } else if (this.gameState == 17 && keyCode == GameMidlet.softKeyLeft) {
         this.gameState = -1;
         GameMidlet.instance.returnToMenu(this.menuMode);
         this.stopLoop();
      }
   }

   protected void keyPressed(int keyCode) {
      int action = 0;
      // The left soft key is always passed on as FIRE and the right one as no action.
      // handleKeyAction also tests both key codes directly for pause and menu.
      if (keyCode == GameMidlet.softKeyLeft) {
         action = FIRE;
      } else if (keyCode != GameMidlet.softKeyRight) {
         // getGameAction gives the MIDP codes handled below: UP, LEFT, RIGHT, DOWN and FIRE.
         action = this.getGameAction(keyCode);
      }

      this.handleKeyAction(keyCode, action);
   }

   /**
    * Runs heroState DROP, the drop started by DOWN. On step 0 the hero moves 28 px forward and one
    * tile (24 px) down. Step 2 returns to walking, so the drop lasts three ticks.
    */
   protected void updateDrop() {
      if (this.jumpStep == 0) {
         if (this.facing == 1) {
            this.hero.setX(this.hero.getX() + 28);
            this.hero.setY(this.hero.getY() + T_SIZE);
         } else if (this.facing == -1) {
            this.hero.setX(this.hero.getX() - 28);
            this.hero.setY(this.hero.getY() + T_SIZE);
         }
      } else if (this.jumpStep == 2) {
         this.heroState = RUN;
         this.canDrop = false;
      }

      // Step 1 changes nothing, so the hero holds the lower spot for one tick before walking
      // resumes at step 2. canDrop is cleared after the first tick, so a second DOWN during the
      // drop does not restart it.
      ++this.jumpStep;
      if (this.canDrop) {
         this.canDrop = false;
      }
   }

   /**
    * Runs heroState JUMP. A normal jump moves 25 px forward and 24 px up on step 0 and ends at step
    * 2. A fly jump rises flyJump px on step 0 and falls the same amount at step 3, landing at the
    * starting height unless UP changed flyJump and restarted it.
    */
   protected void updateJump() {
      for (int i = 0; i < 3; ++i) {
         // onFly is tested first, so flyXpos[level] is read only while it is true; flyXpos has
         // rows for levels 0 and 1 only. The touched marker i is flagged in markerTouched[i].
         if (this.onFly && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.flyXpos[this.level][i] + 5, this.markerY, 11, 5)) {
            // Touching marker i during a fly jump builds the marker pop-up sprite at that marker
            // and flags it. The next walking tick then switches to flying.
            this.markerSprite = new AnimatedSprite(this.markerImage, 4, 1);
            this.markerSprite.setActive(true);
            this.markerSprite.setFrameIndex(0);
            this.markerSprite.setPosition(this.flyXpos[this.level][i], this.markerY);
            this.markerTouched[i] = true;
            break;
         }
      }

      // Worked case: with flyJump 20, y 278 rises to 258 on step 0 and returns to 278 on step 3.
      // An UP press after step 0 sets flyJump to 25 and step 0 again, so the hero rises to 233,
      // and step 3 brings it back down by 25, to 258.
      if (this.onFly) {
         if (this.jumpStep == 0) {
            if (this.facing == 1) {
               this.hero.setY(this.hero.getY() - this.flyJump);
               // The camera scrolls only while facing right and past mid-view (viewX + 88, half
               // of 176).
               if (this.hero.getX() >= this.viewX + 88) {
                  this.scrollX -= 4;
               }
            } else if (this.facing == -1) {
               this.hero.setY(this.hero.getY() - this.flyJump);
            }
         } else if (this.jumpStep == 3) {
            if (this.facing == 1) {
               this.hero.setY(this.hero.getY() + this.flyJump);
            } else if (this.facing == -1) {
               this.hero.setY(this.hero.getY() + this.flyJump);
            }

            this.heroState = RUN;
            this.canJump = false;
         }

         ++this.jumpStep;
      } else {
         // An ordinary jump moves the whole 25 px forward and 24 px up in one tick. The camera
         // scrolls 4 px when jumping right past mid-view, and step 1 only holds the pose.
         if (this.jumpStep == 0) {
            if (this.facing == 1) {
               this.hero.setX(this.hero.getX() + 25);
               this.hero.setY(this.hero.getY() - T_SIZE);
               if (this.hero.getX() >= this.viewX + 88) {
                  this.scrollX -= 4;
               }
            } else if (this.facing == -1) {
               this.hero.setX(this.hero.getX() - 25);
               this.hero.setY(this.hero.getY() - T_SIZE);
            }
         } else if (this.jumpStep == 2) {
            this.heroState = RUN;
            this.canJump = false;
         }

         ++this.jumpStep;
      }

      if (this.canJump) {
         this.canJump = false;
      }
   }

   /**
    * Sideways flying to the right. Precondition: flySideSprite and flySprite are non-null. A block sets
    * move 0 and parks flySprite beside the obstacle.
    */
   protected void checkRightCollision() {
      // The world is worldWidth (1680) px wide. The sprite stops once its right edge passes 1660.
      if (this.flySideSprite.getX() + this.flySideSprite.getFrameWidth() > this.worldWidth - 20) {
         this.move = 0;
         this.flyDir = 1;
         this.flySprite.setPosition(this.flySideSprite.getX(), this.flySideSprite.getY());
         this.flyUpSprite = null;
      }

      // The scan covers only cells near the view, using firstRow, firstColumn and viewX from the
      // last paint.
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            // Blocking codes are map_backtg 10, 8 and 1 and map 43 and 17. flySprite lands 25 or 28 px
            // left of the tile.
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && (this.map_backtg[row][col] > 0 || this.map[row][col] > 0)) {
               // Code 10 blocks on a 5 x 54 strip at the tile's left edge, starting 30 px above
               // it, tested against the sprite without its bottom 10 px. Example: column 20 puts
               // the strip at x 480 to 485, and a hit parks flySprite at x 452.
               if (this.map_backtg[row][col] == 10 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight() - 10, col * T_SIZE, row * T_SIZE - 30, 5, 54)) {
                  this.move = 0;
                  this.flyDir = 1;
                  this.flySprite.setPosition(col * T_SIZE - 28, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  // break leaves only the column loop. Later rows are still tested, and a later
                  // hit moves flySprite again.
                  break;
               }

               // Code 8 uses a 12 px wide strip of the same height and parks flySprite 25 px left
               // of the tile.
               if (this.map_backtg[row][col] == 8 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE - 30, 12, 54)) {
                  this.move = 0;
                  this.flyDir = 1;
                  this.flySprite.setPosition(col * T_SIZE - 25, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               // map_backtg 1 and map codes 43 and 17 block on a 12 x 30 box starting 10 px above
               // the tile, with the same parking.
               if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE - 10, 12, 30)) {
                  this.move = 0;
                  this.flyDir = 1;
                  this.flySprite.setPosition(col * T_SIZE - 25, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               if (this.map[row][col] == 43 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE - 10, 12, 30)) {
                  this.move = 0;
                  this.flyDir = 1;
                  this.flySprite.setPosition(col * T_SIZE - 25, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               if (this.map[row][col] == 17 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE - 10, 12, 30)) {
                  this.move = 0;
                  this.flyDir = 1;
                  this.flySprite.setPosition(col * T_SIZE - 25, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }
            }
         }
      }
   }

   /**
    * Sideways flying to the left, with the same preconditions as checkRightCollision. A block sets
    * move 0 and flyDir -1 and parks flySprite just right of the obstacle.
    */
   protected void checkLeftCollision() {
      // Sideways flying stops at world x 5 on the left.
      if (this.flySideSprite.getX() < 5) {
         this.move = 0;
         this.flyDir = -1;
         this.flySprite.setPosition(this.flySideSprite.getX(), this.flySideSprite.getY());
         this.flyUpSprite = null;
      }

      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            // Blocking codes are map_backtg 10, 8 and 1 and map 45 and 24. flySprite lands at col * 24 +
            // 26, 2 px past the tile's right edge.
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && (this.map_backtg[row][col] > 0 || this.map[row][col] > 0)) {
               // Codes 10 and 8 block on a 4 x 54 strip 20 px into the tile and 30 px above it.
               // Example: column 10 puts the strip at x 260 to 264, and a hit parks flySprite at
               // 266.
               if (this.map_backtg[row][col] == 10 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight() - 10, col * T_SIZE + 20, row * T_SIZE - 30, 4, 54)) {
                  this.move = 0;
                  this.flyDir = -1;
                  this.flySprite.setPosition(col * T_SIZE + 26, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               if (this.map_backtg[row][col] == 8 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight() - 10, col * T_SIZE + 20, row * T_SIZE - 30, 4, 54)) {
                  this.move = 0;
                  this.flyDir = -1;
                  this.flySprite.setPosition(col * T_SIZE + 26, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               // map_backtg 1 and map 45 use a 24 x 34 box starting 12 px into the tile and 10 px
               // above it. map 24 uses a 12 x 10 box at the tile's top.
               if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE - 10, 24, 34)) {
                  this.move = 0;
                  this.flyDir = -1;
                  this.flySprite.setPosition(col * T_SIZE + 26, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               if (this.map[row][col] == 45 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE - 10, 24, 34)) {
                  this.move = 0;
                  this.flyDir = -1;
                  this.flySprite.setPosition(col * T_SIZE + 26, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }

               if (this.map[row][col] == 24 && this.rectsOverlap(this.flySideSprite.getX(), this.flySideSprite.getY(), this.flySideSprite.getFrameWidth(), this.flySideSprite.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE, 12, 10)) {
                  this.move = 0;
                  this.flyDir = -1;
                  this.flySprite.setPosition(col * T_SIZE + 26, this.flySideSprite.getY());
                  this.flyUpSprite = null;
                  break;
               }
            }
         }
      }
   }

   /**
    * Upward flight. Precondition: flyUpSprite and flySprite are non-null. A block sets move 0 and
    * parks flySprite below it.
    */
   protected void checkCeilingCollision() {
      // Flying up stops at y 15 on every level. Only level 1 checks ceiling tiles.
      if (this.flyUpSprite.getY() < 15) {
         // Reaching the top parks flySprite at y 15 and drops the up sprite. After that,
         // updateFlying at move 0 reads only flySprite.
         this.move = 0;
         this.flySprite.setPosition(this.flyUpSprite.getX(), 15);
         this.flyUpSprite = null;
      } else if (this.level == 1) {
         for (int row = this.firstRow; row < this.mapRows; ++row) {
            for (int col = this.firstColumn; col < this.mapColumns; ++col) {
               if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && (this.map[row][col] > 0 || this.map_backtg[row][col] > 0)) {
                  // Map codes 22, 23, 24 and 17 block over the whole 24 x 24 cell. Other cells
                  // block only on map_backtg 10 (lower half) or 8 (lower-right quarter). flySprite is
                  // placed at row * 24 + 26, 2 px below the cell.
                  if (this.map[row][col] != 22 && this.map[row][col] != 23 && this.map[row][col] != 24 && this.map[row][col] != 17) {
                     if (this.map_backtg[row][col] == 10) {
                        // Example: a hit at row 3 puts flySprite at y 98 (72 + 26).
                        if (this.rectsOverlap(this.flyUpSprite.getX(), this.flyUpSprite.getY(), this.flyUpSprite.getFrameWidth(), this.flyUpSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE + 12, T_SIZE, 12)) {
                           this.move = 0;
                           this.flySprite.setPosition(this.flyUpSprite.getX(), row * T_SIZE + 26);
                           this.flySideSprite = null;
                           break;
                        }
                     } else if (this.map_backtg[row][col] == 8 && this.rectsOverlap(this.flyUpSprite.getX(), this.flyUpSprite.getY(), this.flyUpSprite.getFrameWidth(), this.flyUpSprite.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE + 12, 12, 12)) {
                        this.move = 0;
                        this.flySprite.setPosition(this.flyUpSprite.getX(), row * T_SIZE + 26);
                        this.flySideSprite = null;
                        break;
                     }
                  } else if (this.rectsOverlap(this.flyUpSprite.getX(), this.flyUpSprite.getY(), this.flyUpSprite.getFrameWidth(), this.flyUpSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                     this.move = 0;
                     this.flySprite.setPosition(this.flyUpSprite.getX(), row * T_SIZE + 26);
                     this.flyUpSprite = null;
                     // The up sprite is gone, so no later row may test it.
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Down-flight checks for level 1. Precondition: flyDownSprite and flySprite are non-null. Tiles 36, 37,
    * 38 and map_backtg 8 are landings that set onLedge, so DOWN can then leave flying. flySprite stops
    * at row * 24 - 46, above the tile.
    */
   protected void checkLevel1Landing() {
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && this.map[row][col] > 0) {
               // Tile 36 lands on its right half, 37 on the whole cell and 38 on its left half.
               // Example: landing on row 9 parks flySprite at y 170 (216 - 46).
               if (this.map[row][col] == 36) {
                  if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE, 12, T_SIZE)) {
                     this.move = 0;
                     this.flySprite.setPosition(this.flyDownSprite.getX(), row * T_SIZE - 46);
                     this.onLedge = true;
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }
               } else if (this.map[row][col] == 37) {
                  if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                     this.move = 0;
                     this.flySprite.setPosition(this.flyDownSprite.getX(), row * T_SIZE - 46);
                     this.onLedge = true;
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }
               } else if (this.map[row][col] == 38) {
                  if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, 12, T_SIZE)) {
                     this.move = 0;
                     this.flySprite.setPosition(this.flyDownSprite.getX(), row * T_SIZE - 46);
                     this.onLedge = true;
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }
               } else if (this.map_backtg[row][col] == 10) {
                  // map_backtg 10 compares only the part of the sprite from 36 px below its top
                  // with the tile's top 10 px. It stops the descent without setting onLedge, so a
                  // later DOWN flies on downward.
                  if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY() + 36, this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight() - 36, col * T_SIZE, row * T_SIZE, T_SIZE, 10)) {
                     this.move = 0;
                     this.flySprite.setPosition(this.flyDownSprite.getX(), row * T_SIZE - 46);
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }
               } else if (this.map_backtg[row][col] == 8) {
                  if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY() + 36, this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight() - 36, col * T_SIZE + 12, row * T_SIZE, 12, 10)) {
                     this.move = 0;
                     this.onLedge = true;
                     this.flySprite.setPosition(this.flyDownSprite.getX(), row * T_SIZE - 46);
                     this.flySideSprite = null;
                     this.flyUpSprite = null;
                     break;
                  }
               } else if ((this.map[row][col] == 6 || this.map[row][col] == 48) && this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                  this.move = 0;
                  this.facing = 1;
                  this.normalMode = false;
                  this.heroDead = true;
                  this.fallenSprite = new AnimatedSprite(this.heroImages[11], 1, 2);
                  this.fallenSprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY() + 30);
                  this.flySideSprite = null;
                  this.flyUpSprite = null;
                  break;
               }
            }
         }
      }
   }

   /**
    * Down-flight checks for level 0 against map_layer. Precondition: flyDownSprite and flySprite are
    * non-null.
    */
   protected void checkLevel0Landing() {
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && this.map_layer[row][col] > 0) {
               // Tiles 47, 51 and 53 land anywhere in the cell, in the last branch. 37 lands on a
               // 24 px box from 10 px into the cell and 38 on its left 4 px. Here flySprite is
               // parked where the down sprite is rather than placed above the tile.
               if (this.map_layer[row][col] != 47 && this.map_layer[row][col] != 51 && this.map_layer[row][col] != 53) {
                  if (this.map_layer[row][col] == 37) {
                     if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE + 10, row * T_SIZE, 24, T_SIZE)) {
                        this.move = 0;
                        this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                        this.onLedge = true;
                        this.flySideSprite = null;
                        this.flyUpSprite = null;
                        break;
                     }
                  } else if (this.map_layer[row][col] == 38) {
                     if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, 4, T_SIZE)) {
                        this.move = 0;
                        this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                        this.onLedge = true;
                        this.flySideSprite = null;
                        this.flyUpSprite = null;
                        break;
                     }
                  } else if (this.map_layer[row][col] == 62 || this.map_layer[row][col] == 63) {
                     // Hazard tiles 62 and 63 depend on x. Right of 1362 they stop the descent
                     // without a ledge, left of 1160 they are a ledge, and from 1160 to 1362 they
                     // kill.
                     if (this.flyDownSprite.getX() > 1362) {
                        if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                           this.move = 0;
                           this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                           this.flySideSprite = null;
                           this.flyUpSprite = null;
                           break;
                        }
                     } else if (this.flyDownSprite.getX() < 1160) {
                        if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                           this.move = 0;
                           this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                           this.onLedge = true;
                           this.flySideSprite = null;
                           this.flyUpSprite = null;
                           break;
                        }
                     } else if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                        this.move = 0;
                        this.facing = 1;
                        this.normalMode = false;
                        this.heroDead = true;
                        this.fallenSprite = new AnimatedSprite(this.heroImages[11], 1, 2);
                        this.fallenSprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY() + 30);
                        this.flySideSprite = null;
                        this.flyUpSprite = null;
                        break;
                     }
                  }
               } else if (this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
                  this.move = 0;
                  this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                  this.onLedge = true;
                  this.flySideSprite = null;
                  this.flyUpSprite = null;
                  break;
               }
            }
         }
      }
   }

   /**
    * Checks swingSprite against archers, in the direction set by swingDir. Precondition:
    * swingSprite is non-null (heroState 17). A hit swaps the archer to its hit pose 5 px lower and counts
    * toward archerHits, which all archers share.
    */
   protected void updateArcherHits() {
      if (this.swingDir == 2) {
         // Idle archers are tested at their walking sprite and shooting archers at their shot
         // sprite. Hit archers are skipped, so the same archer is not counted again on later ticks
         // of the swing.
         for (int i = 0; i < this.archerRenderers.length; ++i) {
            if (this.archerIdle[i]) {
               if (this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.archers[i].getX(), this.archers[i].getY(), this.archers[i].getFrameWidth(), this.archers[i].getFrameHeight())) {
                  this.archerHit[i] = true;
                  this.archerIdle[i] = false;
                  ++this.archerHits;
                  // archerHitTick is one counter for all archers, so a new hit restarts the timing
                  // for any archer still in its hit pose.
                  this.archerHitTick = 0;
                  this.archerHitSprites[i] = new AnimatedSprite(this.enemyImages[7], 1, 2);
                  if (this.archerDir[i] == -1) {
                     this.archerHitSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() + 5);
                  } else if (this.archerDir[i] == 1) {
                     this.archerHitSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() + 5);
                  }
               }
            } else if (this.archerShooting[i] && this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY(), this.archerShootSprites[i].getFrameWidth(), this.archerShootSprites[i].getFrameHeight())) {
               this.archerHit[i] = true;
               this.archerShooting[i] = false;
               ++this.archerHits;
               this.archerHitTick = 0;
               this.archerHitSprites[i] = new AnimatedSprite(this.enemyImages[7], 1, 2);
               if (this.archerDir[i] == -1) {
                  this.archerHitSprites[i].setPosition(this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 5);
               } else if (this.archerDir[i] == 1) {
                  this.archerHitSprites[i].setPosition(this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 5);
               }
            }
         }
      } else if (this.swingDir == -2) {
         // The left swing runs the same tests. The hit sprite goes 5 px below the archer whichever
         // way it faces.
         for (int i = 0; i < this.archerRenderers.length; ++i) {
            if (this.archerIdle[i]) {
               if (this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.archers[i].getX(), this.archers[i].getY(), this.archers[i].getFrameWidth(), this.archers[i].getFrameHeight())) {
                  this.archerHit[i] = true;
                  this.archerIdle[i] = false;
                  this.archerHitSprites[i] = new AnimatedSprite(this.enemyImages[7], 1, 2);
                  this.archerHitSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() + 5);
                  ++this.archerHits;
                  this.archerHitTick = 0;
               }
            } else if (this.archerShooting[i] && this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY(), this.archerShootSprites[i].getFrameWidth(), this.archerShootSprites[i].getFrameHeight())) {
               this.archerHit[i] = true;
               this.archerShooting[i] = false;
               ++this.archerHits;
               this.archerHitTick = 0;
               this.archerHitSprites[i] = new AnimatedSprite(this.enemyImages[7], 1, 2);
               if (this.archerDir[i] == -1) {
                  this.archerHitSprites[i].setPosition(this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 5);
               } else if (this.archerDir[i] == 1) {
                  this.archerHitSprites[i].setPosition(this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 5);
               }
            }
         }
      }
   }

   /**
    * Recoil (state 15) lasts until hurtTick passes 3, which is four calls. Then the state before
    * the hit resumes at the recoil sprite's x: flying, standing still, if flyHurt is set,
    * otherwise walking, or the shield stance.
    */
   protected void updateRecoil() {
      ++this.hurtTick;
      if (this.normalMode) {
         if (this.hurtTick > 3) {
            // flyHurt is left set here. It is cleared on leaving flight, on a walking arrow hit,
            // or on death.
            if (this.flyHurt) {
               this.heroState = 14;
               this.move = 0;
               this.flySprite.setX(this.hitSprite.getX());
               this.hitSprite = null;
               this.hurtTick = 0;
            } else if (this.facing == 1) {
               this.heroState = RUN;
               this.hero.setX(this.hitSprite.getX());
               this.hitSprite = null;
               this.hurtTick = 0;
            } else if (this.facing == -1) {
               this.heroState = RUN;
               this.hero.setX(this.hitSprite.getX());
               this.hitSprite = null;
               this.hurtTick = 0;
            }
         }
      } else if (this.shieldMode && this.hurtTick > 3) {
         // In shield mode the stance resumes at the hit sprite's x. The next stance tick with no
         // pending attack then returns to walking.
         this.heroState = 16;
         this.stanceSprite.setX(this.hitSprite.getX());
         this.hitSprite = null;
         this.hurtTick = 0;
      }
   }

   /**
    * State 14 motion. Precondition: the sprite for the current move is non-null (flySideSprite for 1
    * and -1, flyUpSprite for 10, flyDownSprite for -10), and flySprite is non-null in every case.
    */
   protected void updateFlying() {
      if (this.move == 1) {
         // stepX is the per-tick step drawn for the moving sprite. The camera scrolls 4 px only
         // once the sprite is past mid-view.
         if (this.flySideSprite.getX() < this.viewX + 88) {
            this.stepX = 4;
         }

         // Near the world's right end, x from 1592, the sprite moves without scrolling. The clamp
         // below is -(worldWidth + screenWidth), which is -1856 for a 176 px screen.
         if (this.flySideSprite.getX() >= this.worldWidth - 88) {
            this.stepX = 4;
         } else if (this.flySideSprite.getX() >= this.viewX + 88) {
            this.stepX = 4;
            this.scrollX -= 4;
            if (this.scrollX < -(this.worldWidth + GameMidlet.screenWidth)) {
               this.scrollX = -(this.worldWidth + GameMidlet.screenWidth);
            }
         }

         this.checkRightCollision();
      } else if (this.move == -1) {
         if (this.flySideSprite.getX() > this.viewX + 88) {
            this.stepX = -4;
         }

         // Within 88 px of the world's left edge the camera stays put. Further right, it scrolls
         // back 4 px once the sprite is left of mid-view.
         if (this.flySideSprite.getX() <= 88) {
            this.stepX = -4;
         } else if (this.flySideSprite.getX() <= this.viewX + 88) {
            this.stepX = -4;
            this.scrollX += 4;
         }

         // The sprite is held at x 3 with motion stopped. checkLeftCollision, whose limit is x 5,
         // then parks flySprite there.
         if (this.flySideSprite.getX() <= 3) {
            this.move = 0;
            this.stepX = 0;
            this.flySideSprite.setX(3);
         }

         this.checkLeftCollision();
      } else if (this.move == 10) {
         // Moving up, the camera scrolls 4 px once the sprite is above mid-view (viewY + 110,
         // half of 220). scrollY never goes above 0.
         if (this.flyUpSprite.getY() > this.viewY + 110) {
            this.stepY = -4;
         }

         // Within 110 px of the world's top the camera stays put.
         if (this.flyUpSprite.getY() <= 110) {
            this.stepY = -4;
         } else if (this.flyUpSprite.getY() <= this.viewY + 110) {
            this.stepY = -4;
            this.scrollY += 4;
            if (this.scrollY >= 0) {
               this.scrollY = 0;
            }
         }

         if (this.flyUpSprite.getFrameIndex() == this.flyUpSprite.getColumnCount() - 1) {
            this.flyUpSprite.setLoopStart(1);
         }

         this.checkCeilingCollision();
      } else if (this.move == -10) {
         // Moving down, the camera follows once the sprite is at or below mid-view. scrollY is
         // floored at -104 on level 1 and -140 on level 0.
         if (this.flyDownSprite.getY() >= this.viewY + 110) {
            this.scrollY -= 4;
            if (this.level == 1) {
               if (this.scrollY < -104) {
                  this.scrollY = -104;
               }
            } else if (this.level == 0 && this.scrollY < -140) {
               this.scrollY = -140;
            }
         }

         this.stepY = 4;
         if (this.flyDownSprite.getFrameIndex() == this.flyDownSprite.getColumnCount() - 1) {
            this.flyDownSprite.setLoopStart(1);
         }

         // Only levels 0 and 1 have landing checks for a descent.
         if (this.level == 0) {
            this.checkLevel0Landing();
         } else if (this.level == 1) {
            this.checkLevel1Landing();
         }
      } else if (this.move == 0) {
         // While standing still, each item under a 5 px strip starting 5 px below flySprite's top is
         // taken once. Each adds 10 health, capped at 12.
         for (int i = 0; i < this.itemX.length; ++i) {
            if (!this.itemTaken[i] && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY() + 5, this.flySprite.getFrameWidth(), 5, this.itemX[i], this.itemY[i], 16, 16)) {
               this.itemTaken[i] = true;
               // Example: health 5 plus an item makes 15, which is capped to 12.
               this.health += 10;
               if (this.health > 12) {
                  this.health = 12;
               }
            }
         }
      }

      if (this.flySprite.getFrameIndex() == this.flySprite.getColumnCount() - 1) {
         this.flySprite.setLoopStart(1);
      }
   }

   /**
    * Walking. Precondition: hero is non-null.
    */
   protected void updateWalking() {
      // Walking right past mid-view scrolls 8 px per tick. scrollX is clamped at -(worldWidth -
      // screenWidth), -1504 for a 176 px screen, so the view stops at the world's right edge.
      if (this.move == 1) {
         if (this.hero.getX() < this.viewX + 88) {
            this.stepX = 4;
         }

         if (this.hero.getX() >= this.worldWidth - 88) {
            this.stepX = 4;
         } else if (this.hero.getX() >= this.viewX + 88) {
            this.stepX = 4;
            this.scrollX -= 8;
            if (this.scrollX < -(this.worldWidth - GameMidlet.screenWidth)) {
               this.scrollX = -(this.worldWidth - GameMidlet.screenWidth);
            }
         }

         // Keeps the hero within x 3 to 1650 (worldWidth - 30).
         if (this.hero.getX() >= this.worldWidth - 30) {
            this.move = 0;
            this.stepX = 0;
            this.hero.setX(this.worldWidth - 30);
         } else if (this.hero.getX() <= 1) {
            this.move = 0;
            this.stepX = 0;
            this.hero.setX(3);
         }
      } else if (this.move == -1) {
         // Walking left scrolls 4 px per tick once the hero is left of mid-view, and scrollX is
         // kept at 0 or below, the world's left edge.
         if (this.hero.getX() > this.viewX + 88) {
            this.stepX = -4;
         }

         if (this.hero.getX() <= 88) {
            this.stepX = -4;
         }

         if (this.hero.getX() <= this.viewX + 88) {
            this.stepX = -4;
            this.scrollX += 4;
            if (this.scrollX > 0) {
               this.scrollX = 0;
            }
         }

         if (this.hero.getX() <= 3) {
            this.move = 0;
            this.stepX = 0;
            this.hero.setX(3);
         }
      }

      // onFly ends true if any marker's 8 x 48 strip, starting 5 px into the marker, touches the
      // hero, and false otherwise. Level 2 leaves it as it was.
      if (this.level == 0 || this.level == 1) {
         for (int i = 0; i < 3; ++i) {
            if (this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.flyXpos[this.level][i] + 5, this.markerY, 8, 48)) {
               this.onFly = true;
               break;
            }

            this.onFly = false;
         }
      }

      // A marker flagged during a fly jump switches to flying with a new flySprite at the hero, standing
      // still, since a walking move has no flying sprite yet. markerTouched stays set until DOWN leaves
      // flying.
      for (int i = 0; i < this.markerTouched.length; ++i) {
         if (this.markerTouched[i]) {
            this.heroState = 14;
            this.move = 0;
            this.flySprite = new AnimatedSprite(this.heroImages[1], 3, 2);
            this.flySprite.setActive(true);
            this.flySprite.setFrameIndex(0);
            this.flySprite.setPosition(this.hero.getX(), this.hero.getY());
            break;
         }
      }
   }

   /**
    * Boss cycle: idle (bossSprite), attacking (bossAttackSprite), defeated (bossDownSprite). bossTick is a byte.
    */
   protected void updateBoss() {
      ++this.bossTick;
      // Ending an attack, a defeat and a respawn each set bossTick back to 0, so those states wait
      // 11 calls before they act. Starting an attack does not reset it.
      if (this.bossTick > 10) {
         if (this.bossIdle) {
            if (this.normalMode) {
               if (this.heroState == RUN) {
                  // A hero within 20 px left of the boss, or touching it, starts an attack. bossAttackSprite
                  // appears 15 px ahead of the hero.
                  if (this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.bossSprite.getX() - 20, this.bossSprite.getY(), this.bossSprite.getFrameWidth() + 20, this.bossSprite.getFrameHeight())) {
                     this.bossAttacking = true;
                     this.bossIdle = false;
                     this.bossAttackSprite = new AnimatedSprite(this.enemyImages[4], 3, 2);
                     this.bossAttackSprite.setActive(true);
                     this.bossAttackSprite.setPosition(this.hero.getX() + 15, this.bossSprite.getY());
                  }
               } else if (this.heroState == 14 && this.move == -10 && this.rectsOverlap(this.flyDownSprite.getX(), this.flyDownSprite.getY(), this.flyDownSprite.getFrameWidth(), this.flyDownSprite.getFrameHeight(), this.bossSprite.getX(), this.bossSprite.getY(), this.bossSprite.getFrameWidth(), this.bossSprite.getFrameHeight())) {
                  this.move = 0;
                  this.flySprite.setPosition(this.flyDownSprite.getX(), this.flyDownSprite.getY());
                  this.flySideSprite = null;
                  this.flyUpSprite = null;
               }
            } else if (this.shieldMode) {
               if (this.heroState == 16) {
                  if (this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), this.bossSprite.getX() - 20, this.bossSprite.getY(), this.bossSprite.getFrameWidth() + 20, this.bossSprite.getFrameHeight())) {
                     this.bossAttacking = true;
                     this.bossIdle = false;
                     this.bossAttackSprite = new AnimatedSprite(this.enemyImages[4], 3, 2);
                     this.bossAttackSprite.setActive(true);
                     this.bossAttackSprite.setPosition(this.stanceSprite.getX() + 15, this.bossSprite.getY());
                  }
               } else if (this.heroState == 17 && this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.bossSprite.getX(), this.bossSprite.getY(), this.bossSprite.getFrameWidth(), this.bossSprite.getFrameHeight())) {
                  // A swing hit defeats the boss and adds one to bossDefeats.
                  this.bossDefeated = true;
                  this.bossIdle = false;
                  this.bossAttacking = false;
                  this.bossDownSprite = new AnimatedSprite(this.enemyImages[9], 1, 2);
                  this.bossDownSprite.setPosition(this.bossSprite.getX(), this.bossSprite.getY() + 10);
                  this.bossTick = 0;
                  ++this.bossDefeats;
               }
            }
         } else if (this.bossAttacking) {
            if (this.normalMode) {
               if (this.heroState == RUN) {
                  // While the attack sprite is out, touching it puts a walking or standing hero
                  // into recoil and counts a hit. The hit sprite is placed 5 px behind the hero.
                  if (this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.bossAttackSprite.getX(), this.bossAttackSprite.getY(), this.bossAttackSprite.getFrameWidth(), this.bossAttackSprite.getFrameHeight())) {
                     this.heroState = 15;
                     // A walking hit counts toward hitCount. A flying hit removes 10 health at once.
                     if (!this.hitLimit) {
                        ++this.hitCount;
                     }

                     this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                     if (this.facing == 1) {
                        this.hitSprite.setPosition(this.hero.getX() - 5, this.hero.getY());
                        this.facing = 1;
                     } else if (this.facing == -1) {
                        this.hitSprite.setPosition(this.hero.getX() + 5, this.hero.getY());
                        this.facing = -1;
                     }
                  }
               } else if (this.heroState == 14 && this.move == 0 && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY(), this.flySprite.getFrameWidth(), this.flySprite.getFrameHeight() - 20, this.bossAttackSprite.getX(), this.bossAttackSprite.getY() + 10, this.bossAttackSprite.getFrameWidth(), this.bossAttackSprite.getFrameHeight())) {
                  this.heroState = 15;
                  this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                  this.hitSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                  if (!this.hitLimit) {
                     this.health -= 10;
                  }

                  this.flyHurt = true;
               }
            } else if (this.shieldMode) {
               // A stance touching the attack counts a hit. The hit sprite goes 5 px behind the
               // stance when facing right, and at the stance when facing left.
               if (this.heroState == 16) {
                  if (this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), this.bossAttackSprite.getX(), this.bossAttackSprite.getY(), this.bossAttackSprite.getFrameWidth(), this.bossAttackSprite.getFrameHeight())) {
                     this.heroState = 15;
                     if (!this.hitLimit) {
                        ++this.hitCount;
                     }

                     this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                     if (this.facing == 1) {
                        this.hitSprite.setPosition(this.stanceSprite.getX() - 5, this.stanceSprite.getY());
                        this.facing = 1;
                     } else if (this.facing == -1) {
                        this.hitSprite.setPosition(this.stanceSprite.getX(), this.stanceSprite.getY());
                        this.facing = -1;
                     }
                  }
               } else if (this.heroState == 17 && this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.bossAttackSprite.getX(), this.bossAttackSprite.getY(), this.bossAttackSprite.getFrameWidth(), this.bossAttackSprite.getFrameHeight())) {
                  this.bossAttacking = false;
                  this.bossDefeated = true;
                  this.bossIdle = false;
                  this.bossDownSprite = new AnimatedSprite(this.enemyImages[9], 1, 2);
                  this.bossDownSprite.setPosition(this.bossAttackSprite.getX(), this.bossAttackSprite.getY() + 10);
                  this.bossTick = 0;
                  ++this.bossDefeats;
               }
            }

            // When the attack animation reaches its last frame, the boss returns to bossHome and
            // idles.
            if (this.bossAttackSprite.getFrameIndex() == this.bossAttackSprite.getColumnCount() - 1) {
               this.bossAttackSprite.setActive(false);
               this.bossAttacking = false;
               this.bossIdle = true;
               this.bossSprite.setPosition(bossHome[this.level][0], bossHome[this.level][1]);
               this.bossAttackSprite = null;
               this.bossTick = 0;
            }
         } else if (this.bossDefeated) {
            // After a defeat the boss comes back idle where it fell, 10 px higher. At 20 defeats
            // it stays down and the stage is cleared.
            if (this.bossDefeats == 20) {
               this.gameState = 11;
            } else {
               this.bossAttacking = false;
               this.bossIdle = true;
               this.bossSprite.setPosition(this.bossDownSprite.getX(), this.bossDownSprite.getY() - 10);
               this.bossDownSprite = null;
               this.bossTick = 0;
            }
         }
      }
   }

   /**
    * Advances each archer by its pose: patrol and decide whether to shoot, count down a shot, or
    * count down a hit.
    */
   protected void updateArchers() {
      for (int i = 0; i < this.archerRenderers.length; ++i) {
         if (this.archerIdle[i]) {
            // Only archers inside the view window, from 25 px left of it to its right edge, move
            // or react. An archer at x 0 or less is stopped.
            if (this.archers[i].getX() > this.viewX - 25 && this.archers[i].getX() < this.viewX + GameMidlet.screenWidth) {
               if (this.archers[i].getX() <= 0) {
                  this.archerRenderers[i].speedX = 0;
               } else {
                  // Archers patrol around archerPatrolX: past +30 they turn left, below -10 they turn
                  // right, and in between they keep direction. With archerPatrolX 110 they turn at 141 and
                  // 99. runspeed -2 gives speedX -2 leftward and +2 rightward.
                  if (this.archers[i].getX() > archerPatrolX[this.level][i] + 30) {
                     this.archerDir[i] = -1;
                     this.archerRenderers[i].speedX = this.runspeed;
                  } else if (this.archers[i].getX() < archerPatrolX[this.level][i] - 10) {
                     this.archerDir[i] = 1;
                     this.archerRenderers[i].speedX = -this.runspeed;
                  }

                  // The world edges override the patrol: below x 1 an archer turns right, and
                  // beyond worldWidth - 50 (1630) it turns left.
                  if (this.archers[i].getX() < 1) {
                     this.archerDir[i] = 1;
                     this.archerRenderers[i].speedX = -this.runspeed;
                  } else if (this.archers[i].getX() > this.worldWidth - 50) {
                     this.archerDir[i] = -1;
                     this.archerRenderers[i].speedX = this.runspeed;
                  }

                  if (this.normalMode) {
                     if (this.heroState == RUN) {
                        if (this.archerDir[i] == -1) {
                           // A left-facing archer shoots when the hero's box meets a zone running
                           // from 50 px left of it through its own box, and either the archer is
                           // more than 20 px inside the view's right edge or the hero is not to
                           // its right. A right-facing archer needs the hero to its right and
                           // within 50 px past its box.
                           if ((this.archers[i].getX() < this.viewX + GameMidlet.screenWidth - 20 || this.hero.getX() <= this.archers[i].getX()) && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.archers[i].getX() - 50, this.archers[i].getY(), this.archers[i].getFrameWidth() + 50, this.archers[i].getFrameHeight())) {
                              this.archerShooting[i] = true;
                              this.archerIdle[i] = false;
                              this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                              this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                           }
                        } else if (this.archerDir[i] == 1 && this.archers[i].getX() > this.viewX - 25 && this.archers[i].getX() < this.hero.getX() && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.archers[i].getX(), this.archers[i].getY(), this.archers[i].getFrameWidth() + 50, this.archers[i].getFrameHeight())) {
                           this.archerShooting[i] = true;
                           this.archerIdle[i] = false;
                           this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                           this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                        }
                     } else if (this.heroState == 14 && this.move == 0) {
                        // For a still flier the boxes are trimmed vertically, and the shot sets
                        // flyHurt so the recoil returns to flying.
                        if (this.archerDir[i] == -1) {
                           if (this.archers[i].getX() < this.viewX + GameMidlet.screenWidth - 20 && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY(), this.flySprite.getFrameWidth(), this.flySprite.getFrameHeight() - 20, this.archers[i].getX() - 50, this.archers[i].getY() + 10, this.archers[i].getFrameWidth(), this.archers[i].getFrameHeight() - 10)) {
                              this.archerShooting[i] = true;
                              this.archerIdle[i] = false;
                              this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                              this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                              this.flyHurt = true;
                           }
                        } else if (this.archerDir[i] == 1 && this.archers[i].getX() > this.viewX - 25 && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY(), this.flySprite.getFrameWidth(), this.flySprite.getFrameHeight(), this.archers[i].getX(), this.archers[i].getY() + 10, this.archers[i].getFrameWidth() + 50, this.archers[i].getFrameHeight() - 10)) {
                           this.archerShooting[i] = true;
                           this.archerIdle[i] = false;
                           this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                           this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                           this.flyHurt = true;
                        }
                     }
                  } else if (this.shieldMode && this.heroState == 16) {
                     // Against the stance, a left-facing archer shoots at a box its own size moved
                     // 50 px left, with the stance not to its right. A right-facing archer uses
                     // its box widened 50 px to the right, with the stance to its right.
                     if (this.archerDir[i] == -1) {
                        if (this.stanceSprite.getX() <= this.archers[i].getX() && this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), this.archers[i].getX() - 50, this.archers[i].getY(), this.archers[i].getFrameWidth(), this.archers[i].getFrameHeight())) {
                           this.archerShooting[i] = true;
                           this.archerIdle[i] = false;
                           this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                           this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                        }
                     } else if (this.archerDir[i] == 1 && this.stanceSprite.getX() > this.archers[i].getX() && this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), this.archers[i].getX(), this.archers[i].getY(), this.archers[i].getFrameWidth() + 50, this.archers[i].getFrameHeight())) {
                        this.archerShooting[i] = true;
                        this.archerIdle[i] = false;
                        this.archerShootSprites[i] = new AnimatedSprite(this.enemyImages[2], 1, 2);
                        this.archerShootSprites[i].setPosition(this.archers[i].getX(), this.archers[i].getY() - 4);
                     }
                  }
               }
            }
         } else if (this.archerShooting[i]) {
            // Shooting archers stand still. shotTimer is one counter for all archers, and each
            // shooting archer advances it once per tick.
            this.archerRenderers[i].speedX = 0;
            if (this.shotTimer >= 25) {
               this.shotTimer = 0;
               if (this.archerDir[i] == -1) {
                  // Arrow layout is x, y, direction, remove flag. shotTimer was just set to 0, so the
                  // flag starts at 0. The arrow leaves 10 px below the shooting sprite's top.
                  int[] arrow = new int[]{this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 10, this.archerDir[i], this.shotTimer};
                  this.arrows.addElement(arrow);
               } else {
                  int[] arrow = new int[]{this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 10, this.archerDir[i], this.shotTimer};
                  this.arrows.addElement(arrow);
               }
            }

            // Worked case with one archer: entering at 21, the count reaches 25 after four ticks.
            // The fifth tick fires, restarts at 0 and counts on to 20, when the archer goes idle.
            // Entering at 0, it reaches 20 without firing.
            ++this.shotTimer;
            if (this.shotTimer == 20) {
               this.archerShooting[i] = false;
               this.archerIdle[i] = true;
               // The walking sprite resumes where the shot sprite stood, undoing its 4 px raise,
               // and moves off at the leftward speed.
               this.archers[i].setPosition(this.archerShootSprites[i].getX(), this.archerShootSprites[i].getY() + 4);
               this.archerRenderers[i].speedX = this.runspeed;
            }
         } else if (this.archerHit[i]) {
            ++this.archerHitTick;
            // Once archerHits reaches 3, an archer in its hit pose is removed instead of
            // recovering: its hit sprite moves off-world at tick 8, and the slot is cleared at
            // tick 10, resetting archerHits. Otherwise the hit ends at tick 5 with the archer idle
            // where its hit sprite was.
            if (this.archerHits == 3) {
               if (this.archerHitTick == 8) {
                  this.archerIdle[i] = false;
                  this.archerShooting[i] = false;
                  this.archerHitSprites[i].setPosition(-50, -50);
                  // On level 1 each removal is counted, and the fifth shows the boss.
                  if (this.level == 1) {
                     ++this.archersRemoved;
                     if (this.archersRemoved == 5) {
                        this.bossShown = true;
                     }
                  }
               } else if (this.archerHitTick == 10) {
                  this.archerHit[i] = false;
                  this.archers[i] = null;
                  this.archerHitSprites[i] = null;
                  this.archerHits = 0;
                  this.archerHitTick = 0;
               }
            } else if (this.archerHitTick == 5) {
               this.archerHit[i] = false;
               this.archerIdle[i] = true;
               this.archerShooting[i] = false;
               this.archers[i].setPosition(this.archerHitSprites[i].getX(), this.archerHitSprites[i].getY());
               this.archerHitSprites[i] = null;
               this.archerHitTick = 0;
            }
         }
      }
   }

   /**
    * Foes patrol within 10 px of foePatrolX. Contact puts the hero into recoil and sets the foe moving
    * right.
    */
   protected void updateFoes() {
      for (int i = 0; i < this.foeRenderers.length; ++i) {
         if (this.foeIdle[i]) {
            if (this.foes[i].getX() > this.viewX - 25 && this.foes[i].getX() < this.viewX + GameMidlet.screenWidth) {
               if (this.foes[i].getX() > foePatrolX[this.level][i] + 10) {
                  this.foeDir[i] = -1;
                  this.foeRenderers[i].speedX = this.runspeed;
               } else if (this.foes[i].getX() < foePatrolX[this.level][i] - 10) {
                  this.foeDir[i] = 1;
                  this.foeRenderers[i].speedX = -this.runspeed;
               }

               if (this.normalMode) {
                  if (this.heroState == RUN) {
                     // Walking right into a foe counts a hit and sends the foe right. Otherwise
                     // only a hero facing left is tested, with its box shifted 5 px right, so in
                     // this check a hero standing still and facing right is not hit.
                     if (this.move == 1) {
                        if (this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.foes[i].getX(), this.foes[i].getY(), this.foes[i].getFrameWidth(), this.foes[i].getFrameHeight())) {
                           this.heroState = 15;
                           this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                           this.hitSprite.setPosition(this.hero.getX(), this.hero.getY());
                           this.foeRenderers[i].speedX = -this.runspeed;
                           if (!this.hitLimit) {
                              ++this.hitCount;
                           }
                        }
                     } else if (this.facing == -1 && this.rectsOverlap(this.hero.getX() + 5, this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), this.foes[i].getX(), this.foes[i].getY(), this.foes[i].getFrameWidth(), this.foes[i].getFrameHeight())) {
                        this.heroState = 15;
                        this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                        this.hitSprite.setPosition(this.hero.getX(), this.hero.getY());
                        if (!this.hitLimit) {
                           ++this.hitCount;
                        }
                     }
                  } else if (this.heroState == 14 && this.move == 0 && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY(), this.flySprite.getFrameWidth(), this.flySprite.getFrameHeight() - 20, this.foes[i].getX(), this.foes[i].getY() + 10, this.foes[i].getFrameWidth(), this.foes[i].getFrameHeight())) {
                     // A still flier loses 10 health at once and returns to flying after
                     // recoil.
                     this.heroState = 15;
                     this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                     this.hitSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
                     this.foeRenderers[i].speedX = -this.runspeed;
                     if (!this.hitLimit) {
                        this.health -= 10;
                     }

                     this.flyHurt = true;
                  }
               } else if (this.shieldMode) {
                  // A stance touching a foe counts a hit, sends the foe right, and places the hit
                  // sprite 5 px behind the stance.
                  if (this.heroState == 16) {
                     if (this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), this.foes[i].getX(), this.foes[i].getY(), this.foes[i].getFrameWidth(), this.foes[i].getFrameHeight())) {
                        this.heroState = 15;
                        this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                        if (this.facing == 1) {
                           this.hitSprite.setPosition(this.stanceSprite.getX() - 5, this.stanceSprite.getY());
                           this.facing = 1;
                        } else if (this.facing == -1) {
                           this.hitSprite.setPosition(this.stanceSprite.getX() + 5, this.stanceSprite.getY());
                           this.facing = -1;
                        }

                        this.foeRenderers[i].speedX = -this.runspeed;
                        if (!this.hitLimit) {
                           ++this.hitCount;
                        }
                     }
                  } else if (this.heroState == 17 && this.rectsOverlap(this.swingSprite.getX(), this.swingSprite.getY(), this.swingSprite.getFrameWidth(), this.swingSprite.getFrameHeight(), this.foes[i].getX(), this.foes[i].getY(), this.foes[i].getFrameWidth(), this.foes[i].getFrameHeight())) {
                     // A swing hit counts toward foeHits, which all foes share, and shows the
                     // foe's hit pose 5 px higher.
                     this.foeHit[i] = true;
                     this.foeIdle[i] = false;
                     ++this.foeHits;
                     this.foeHitSprites[i] = new AnimatedSprite(this.enemyImages[3], 1, 2);
                     this.foeHitSprites[i].setPosition(this.foes[i].getX(), this.foes[i].getY() - 5);
                  }
               }
            }
         } else if (this.foeHit[i]) {
            // foeHitTick is shared too. At tick 5 the third counted hit removes the foe; an
            // earlier hit returns it to patrol where its hit sprite was, 5 px lower again.
            ++this.foeHitTick;
            if (this.foeHitTick == 5) {
               if (this.foeHits == 3) {
                  this.foeHit[i] = false;
                  this.foeIdle[i] = false;
                  this.foeHitSprites[i].setPosition(-50, -50);
                  this.foes[i] = null;
                  this.foeHitSprites[i] = null;
                  this.foeHits = 0;
                  this.foeHitTick = 0;
               } else {
                  this.foeHit[i] = false;
                  this.foeIdle[i] = true;
                  this.foes[i].setPosition(this.foeHitSprites[i].getX(), this.foeHitSprites[i].getY() + 5);
                  this.foeHitSprites[i] = null;
                  this.foeHitTick = 0;
               }
            }
         }
      }
   }

   /**
    * Five counted hits (hitCount) cost one health point. hitLimit is set and consumed within this one
    * call.
    */
   protected void updateHealth() {
      // Example: the fifth counted hit turns 12 health into 11 and starts hitCount again at 0.
      if (this.hitCount >= 5) {
         this.hitLimit = true;
      }

      if (this.hitLimit) {
         --this.health;
         this.hitLimit = false;
         this.hitCount = 0;
      }

      // Death needs health <= 0 while the hero is in recoil (15) or the shield stance (16). The
      // fall pose sits 30 px below, or 40 px below the recoil sprite after a flying hit.
      if (this.health <= 0) {
         if (this.normalMode) {
            if (this.heroState == 15) {
               if (this.flyHurt) {
                  this.move = 0;
                  this.facing = 1;
                  this.normalMode = false;
                  this.shieldMode = false;
                  this.heroDead = true;
                  this.fallenSprite = new AnimatedSprite(this.heroImages[11], 1, 2);
                  this.fallenSprite.setPosition(this.hitSprite.getX(), this.hitSprite.getY() + 40);
                  this.flyHurt = false;
               } else {
                  this.move = 0;
                  this.facing = 1;
                  this.normalMode = false;
                  this.shieldMode = false;
                  this.heroDead = true;
                  this.fallenSprite = new AnimatedSprite(this.heroImages[11], 1, 2);
                  this.fallenSprite.setPosition(this.hero.getX(), this.hero.getY() + 30);
               }
            }
         } else if (this.shieldMode && this.heroState == 16) {
            this.move = 0;
            this.facing = 1;
            this.normalMode = false;
            this.shieldMode = false;
            this.heroDead = true;
            this.fallenSprite = new AnimatedSprite(this.heroImages[11], 1, 2);
            this.fallenSprite.setPosition(this.stanceSprite.getX(), this.stanceSprite.getY() + 30);
         }
      }

      // The same stage clear test as in updateBoss, run on every tick.
      if (this.bossDefeats == 20) {
         this.gameState = 11;
      }
   }

   /**
    * Stops the stance sprite at map code 1, a 2 px strip on the tile's left edge, or at map_layer
    * code 52, the whole cell. The sprite is pushed 3 px back against the current move.
    */
   protected void checkShieldWall(int row, int col) {
      if (this.map[row][col] == 1 && this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, 2, T_SIZE)
            || this.map_layer[row][col] == 52 && this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), this.stanceSprite.getFrameWidth(), this.stanceSprite.getFrameHeight(), col * T_SIZE, row * T_SIZE, T_SIZE, T_SIZE)) {
         if (this.move == 1) {
            this.stanceSprite.setX(this.stanceSprite.getX() - 3);
         }

         if (this.move == -1) {
            this.stanceSprite.setX(this.stanceSprite.getX() + 3);
         }

         this.move = 0;
      }
   }

   /**
    * On level 0, stopping at map_backtg 1 or 2 grants a jump or a drop without moving the hero. On
    * level 1, map 1 and map_layer 2 act as walls. Example for map_layer 2 at column 10: moving
    * right places the hero at x 235, and moving left at x 230.
    */
   protected void checkHeroTile(int row, int col) {
      if (this.level == 0) {
         if (this.move == 1) {
            if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE + 10, 12, 14)) {
               this.hero.setX(this.hero.getX());
               this.move = 0;
               this.canJump = true;
            } else if (this.map_backtg[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 12, 10)) {
               this.hero.setX(this.hero.getX());
               this.move = 0;
               this.canDrop = true;
            }
         } else if (this.move == -1) {
            if (this.map_backtg[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE, 12, 10)) {
               this.hero.setX(this.hero.getX());
               this.move = 0;
               this.canDrop = true;
            } else if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 10, row * T_SIZE + 10, 14, 14)) {
               this.hero.setX(this.hero.getX());
               this.move = 0;
               this.canJump = true;
            }
         }
      } else if (this.level == 1) {
         if (this.map[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 2, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(this.hero.getX() + 3);
            }

            if (this.move == -1) {
               this.hero.setX(this.hero.getX());
            }

            this.move = 0;
         } else if (this.map_layer[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 15, row * T_SIZE, 4, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(col * T_SIZE - 5);
            }

            if (this.move == -1) {
               this.hero.setX(col * T_SIZE - 10);
            }

            this.move = 0;
         }
      }
   }

   /**
    * On level 2, touching map code 51 rewrites that cell to 52, so the drawn tile changes too.
    * Codes 47, map_layer 49, map 1 and map_layer 2 stop the hero. Level 1 uses only the last two.
    */
   protected void checkHeroBlock(int row, int col) {
      if (this.level == 2) {
         if (this.map[row][col] == 51 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 10, row * T_SIZE, 5, T_SIZE)) {
            this.map[row][col] = 52;
         } else if (this.map[row][col] == 47 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 15, row * T_SIZE, 24, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(this.hero.getX());
            }

            if (this.move == -1) {
               this.hero.setX(this.hero.getX() - 10);
            }

            this.move = 0;
         } else if (this.map_layer[row][col] == 49 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 15, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(this.hero.getX());
            }

            if (this.move == -1) {
               this.hero.setX(col * T_SIZE + T_SIZE);
            }

            this.move = 0;
         } else if (this.map[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 2, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(this.hero.getX() + 3);
            }

            if (this.move == -1) {
               this.hero.setX(this.hero.getX());
            }

            this.move = 0;
         } else if (this.map_layer[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 15, row * T_SIZE, 4, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(col * T_SIZE - 5);
            }

            if (this.move == -1) {
               this.hero.setX(col * T_SIZE - 10);
            }

            this.move = 0;
         }
      } else if (this.level == 1) {
         if (this.map[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 2, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(this.hero.getX() + 3);
            }

            if (this.move == -1) {
               this.hero.setX(this.hero.getX());
            }

            this.move = 0;
         } else if (this.map_layer[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 15, row * T_SIZE, 4, T_SIZE)) {
            if (this.move == 1) {
               this.hero.setX(col * T_SIZE - 5);
            }

            if (this.move == -1) {
               this.hero.setX(col * T_SIZE - 10);
            }

            this.move = 0;
         }
      }
   }

   /**
    * Runs before updateWalking on each walking tick, so a stop here sets move 0 before the step is
    * chosen. Moving right, codes 1, 2, 3 and 10 stop the hero left of the tile; 1 grants a jump,
    * and 2 and 10 a drop. Example: code 1 at column 10 puts the hero at x 215.
    */
   protected void checkWalkCollision() {
      for (int row = this.firstRow; row < this.mapRows; ++row) {
         for (int col = this.firstColumn; col < this.mapColumns; ++col) {
            if (this.viewX - 25 <= col * T_SIZE && col * T_SIZE <= this.viewX + GameMidlet.screenWidth && this.viewY - 15 <= row * T_SIZE && row * T_SIZE <= this.viewY + GameMidlet.screenHeight && this.map_backtg[row][col] > 0) {
               if (this.move == 1) {
                  if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE + 10, 12, 14)) {
                     this.hero.setX(col * T_SIZE - 25);
                     this.move = 0;
                     this.canJump = true;
                     break;
                  }

                  if (this.map_backtg[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 5, row * T_SIZE, 10, 5)) {
                     this.hero.setX(col * T_SIZE - 29);
                     this.move = 0;
                     this.canDrop = true;
                     break;
                  }

                  if (this.map_backtg[row][col] == 3 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE, 10, 10)) {
                     this.hero.setX(col * T_SIZE - 29);
                     this.move = 0;
                     break;
                  }

                  if (this.map_backtg[row][col] == 10 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE, row * T_SIZE + 10, 10, 10)) {
                     this.hero.setX(col * T_SIZE - 29);
                     this.move = 0;
                     this.canDrop = true;
                     break;
                  }
               } else if (this.move == -1) {
                  // Moving left, code 2 places the hero at the tile's right edge with a drop, 1
                  // and 10 place it there with a jump, and 3 places it 29 px right of the tile's
                  // left edge.
                  if (this.map_backtg[row][col] == 2 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE, 12, 5)) {
                     this.hero.setX(col * T_SIZE + T_SIZE);
                     this.move = 0;
                     this.canDrop = true;
                     break;
                  }

                  if (this.map_backtg[row][col] == 1 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 10, row * T_SIZE + 10, 14, 14)) {
                     this.hero.setX(col * T_SIZE + T_SIZE);
                     this.move = 0;
                     this.canJump = true;
                     break;
                  }

                  if (this.map_backtg[row][col] == 10 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 10, row * T_SIZE + 10, 14, 14)) {
                     this.hero.setX(col * T_SIZE + T_SIZE);
                     this.move = 0;
                     this.canJump = true;
                     break;
                  }

                  if (this.map_backtg[row][col] == 3 && this.rectsOverlap(this.hero.getX(), this.hero.getY(), this.hero.getFrameWidth(), this.hero.getFrameHeight(), col * T_SIZE + 12, row * T_SIZE, 12, 10)) {
                     this.hero.setX(col * T_SIZE + 29);
                     this.move = 0;
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * One game tick, called by tick only in state 12.
    */
   protected void updateFrame() {
      ++this.tickCount;
      if (this.level == 1) {
         // Level 1 countdown: countdown drops by 1 every 6 ticks. Starting from 300 it falls below
         // 0 after about 1806 ticks, near 180 s at 100 ms per tick, and the stage fails.
         ++this.timerTick;
         if (this.timerTick > 5) {
            this.timerTick = 0;
            --this.countdown;
         }
      }

      if (this.tickCount > 200) {
         this.tickCount = 0;
      }

      // tilePhase cycles 0, 1, 2, 3 and drives the tile swaps done in paint.
      ++this.tilePhase;
      if (this.tilePhase > 3) {
         this.tilePhase = 0;
      }

      // Health is settled first, so damage from the last tick can end the game before the hero
      // moves. Then the hero pose runs, followed by archers, foes, the boss, arrows and the
      // countdown.
      this.updateHealth();
      if (this.normalMode) {
         if (this.heroState == RUN) {
            this.checkWalkCollision();
            this.updateWalking();
         } else if (this.heroState == JUMP) {
            this.updateJump();
         } else if (this.heroState == DROP) {
            this.updateDrop();
         } else if (this.heroState == 14) {
            this.updateFlying();
         } else if (this.heroState == 15) {
            this.updateRecoil();
         }
      } else if (this.shieldMode) {
         if (this.heroState == 16) {
            // One FIRE gives one swing. The attack (17) runs until swingSprite's last frame. The stance
            // tick after it rebuilds hero 3 px higher and returns to walking.
            if (this.attackPending) {
               this.heroState = 17;
               // swingSprite is built 15 px ahead of the stance when none exists, and otherwise
               // rewound to frame 0. It is dropped when the stance ends.
               if (this.swingSprite == null) {
                  this.swingSprite = new AnimatedSprite(this.heroImages[10], 3, 2);
                  this.swingSprite.setActive(true);
                  this.swingSprite.setPosition(this.stanceSprite.getX() + 15, this.stanceSprite.getY());
               } else {
                  this.swingSprite.setFrameIndex(0);
               }

               if (this.facing == -1) {
                  this.swingDir = -2;
               } else if (this.facing == 1) {
                  this.swingDir = 2;
               }

               this.attackPending = false;
            } else {
               this.normalMode = true;
               this.hero = new AnimatedSprite(this.heroImages[0], 7, 2);
               this.hero.setActive(true);
               this.hero.setPosition(this.stanceSprite.getX(), this.stanceSprite.getY() - 3);
               this.stepX = 0;
               this.heroState = RUN;
               this.stanceSprite = null;
               this.swingSprite = null;
               this.shieldMode = false;
            }
         } else if (this.heroState == 17) {
            this.updateArcherHits();
            if (this.swingSprite.getFrameIndex() == this.swingSprite.getColumnCount() - 1) {
               this.heroState = 16;
            }
         } else if (this.heroState == 15) {
            this.updateRecoil();
         }
      } else if (this.heroDead) {
         ++this.deadTick;
         if (this.deadTick > 5) {
            this.gameState = 13;
         }
      }

      this.updateArchers();
      this.updateFoes();
      if (this.level == 1) {
         if (this.bossShown) {
            this.updateBoss();
         }
      } else if (this.hero.getX() > 1480) {
         this.updateBoss();
      }

      if (!this.arrows.isEmpty()) {
         this.updateArrows();
      }

      // Only level 1 lowers countdown, so this is where a level 1 stage fails.
      if (this.countdown < 0) {
         this.gameState = 17;
      }
   }

   /**
    * Arrows move 5 px per tick. A hit on the hero, or leaving the view window, marks the arrow for
    * removal and sets shotTimer to 10.
    */
   protected void updateArrows() {
      for (int i = 0; i < this.arrows.size(); ++i) {
         int[] arrow = (int[]) this.arrows.elementAt(i);
         if (arrow[2] == 1) {
            arrow[0] += 5;
         } else if (arrow[2] == -1) {
            arrow[0] -= 5;
         }

         if (this.normalMode) {
            if (this.heroState == RUN) {
               // For arrows, the hero's box is cut to 10 px wide. A walking hit counts toward
               // hitCount and clears flyHurt, while a flying hit costs 5 health at once.
               if (this.rectsOverlap(this.hero.getX(), this.hero.getY(), 10, this.hero.getFrameHeight(), arrow[0], arrow[1], 16, 7)) {
                  arrow[3] = 1;
                  this.shotTimer = 10;
                  this.heroState = 15;
                  this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
                  this.hitSprite.setPosition(this.hero.getX(), this.hero.getY());
                  if (!this.hitLimit) {
                     ++this.hitCount;
                  }

                  this.flyHurt = false;
               }
            } else if (this.heroState == 14 && this.rectsOverlap(this.flySprite.getX(), this.flySprite.getY(), 10, this.flySprite.getFrameHeight() - 10, arrow[0], arrow[1], 16, 7)) {
               arrow[3] = 1;
               this.shotTimer = 10;
               this.heroState = 15;
               this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
               this.hitSprite.setPosition(this.flySprite.getX(), this.flySprite.getY());
               if (!this.hitLimit) {
                  // A flying hero loses 5 health per arrow.
                  this.health -= 5;
               }

               this.flyHurt = true;
            }
         } else if (this.shieldMode && this.heroState == 16 && this.rectsOverlap(this.stanceSprite.getX(), this.stanceSprite.getY(), 10, this.stanceSprite.getFrameHeight(), arrow[0], arrow[1], 16, 7)) {
            arrow[3] = 1;
            this.shotTimer = 10;
            this.heroState = 15;
            this.hitSprite = new AnimatedSprite(this.heroImages[5], 1, 2);
            if (this.facing == 1) {
               this.hitSprite.setPosition(this.stanceSprite.getX(), this.stanceSprite.getY());
               this.facing = 1;
            } else if (this.facing == -1) {
               this.hitSprite.setPosition(this.stanceSprite.getX(), this.stanceSprite.getY());
               this.facing = -1;
            }

            if (!this.hitLimit) {
               ++this.hitCount;
            }
         }

         // An arrow is dropped once it leaves the view widened by 25 px on the left and top.
         // Example: scrollX -100 on a 176 px screen keeps x from 76 to 275.
         if (-this.scrollX - 25 >= arrow[0] || arrow[0] >= -this.scrollX + GameMidlet.screenWidth || -this.scrollY - 25 >= arrow[1] || arrow[1] > -this.scrollY + GameMidlet.screenHeight) {
            arrow[3] = 1;
            this.shotTimer = 10;
         }

         if (arrow[3] == 0) {
            this.arrows.setElementAt(arrow, i);
         } else if (arrow[3] == 1) {
            // The next arrow moves into slot i, so i is taken again.
            this.arrows.removeElementAt(i--);
         }
      }
   }

   /**
    * Synchronized with the key handlers, so a key press waits for the current tick to finish.
    */
   public synchronized void tick() {
      if (this.gameState == 12) {
         this.updateFrame();
      } else if (this.gameState == 11 && this.level == 2) {
         this.gameState = 14;
      }
   }

   // frame loop, about one tick every FRAME_MS milliseconds
   public void run() {
      Thread current = Thread.currentThread();

      try {
         // The loop checks gameThread before each pass, which is how stopLoop and startLoop end
         // it.
         while (current == this.gameThread) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            long elapsed = System.currentTimeMillis() - start;
            // Each pass is given FRAME_MS (100) ms. A tick that takes 30 ms waits the remaining 70
            // ms. A tick that takes 100 ms or more only yields, so a slow device runs slower
            // instead of catching up.
            if (elapsed < FRAME_MS) {
               synchronized (this) {
                  // wait releases the canvas monitor, so key handlers can run during the pause. An
                  // interrupt ends the loop through the catch.
                  this.wait(FRAME_MS - elapsed);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (InterruptedException e) {
      }
   }

   /**
    * MIDP calls this when the canvas leaves the screen. Play is paused, and hideHandled false makes
    * the next paint switch to state 15. The loop is stopped only while this canvas is still the
    * current displayable.
    */
   protected void hideNotify() {
      this.hidden = true;
      this.hideHandled = false;
      this.gameState = 16;
      // When another screen has already taken over, the loop keeps running, and with gameState 16
      // tick does nothing.
      if (GameMidlet.display.getCurrent() == this) {
         this.stopLoop();
      }
   }
}
