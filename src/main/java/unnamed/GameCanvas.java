/*
 * Runs one playable stage of a side-scrolling fighting game on a 240x320 lcdui canvas, covering
 * loading, scripted events, player and enemy combat, the in-game menu and the HUD. The int field
 * state selects what update, paint and keyPressed do; loadLevel spreads loading over successive
 * state-0 ticks, and the timed states 7, 8, 9 and 10 reuse frameCount as a counter. A stage script
 * is a flat int array read from a text resource and consumed from scriptPos. runScript consumes it
 * one command at a time, while the inline scan in update's state 2 waits until the camera reaches
 * a trigger cell and few enough enemies remain. Each updateActors call moves the actors, resolves
 * melee and skill hits, and rebuilds renderQueue sorted by row, so drawWorld paints back to front.
 * Positions are kept in map columns and half-rows and turned into pixels from originX, originY and
 * the camera array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its public update, paint, keyPressed and keyReleased are the entry points for whoever owns the
 * scene. It gives up control by storing app.createMenu() into app.scene, either from the lost
 * screen, the cleared screen or the return-to-menu confirmation.
 */
public final class GameCanvas extends BaseScene implements Screen {
    /**
     * Shared tick counter. loadLevel uses it as its step number, and states 7, 8, 9 and 10 count
     * it up or down as a timer. paint also reads it as the loading-bar width and the height of the
     * top bar and letterbox bars, so changing its range changes those drawings too.
     */
    private int frameCount;
    private byte waitAction;
    /**
     * Player state applied when a movement key starts a walk. Update's walking branch compares the
     * player's state against it to decide when to drop back to state 0.
     */
    private byte walkAction;
    private static Font font;
    /**
     * Enemies as Updatable objects. spawnEnemy puts each new one at index 0, updateActors only
     * processes indices from enemyStart upward, and drawWorld removes at most one dead enemy per
     * paint.
     */
    private Vector enemies;
    /**
     * RenderEntry list rebuilt on every updateActors call. The player entry goes in first, then
     * insertSorted keeps the list ascending by depth, so drawWorld paints higher rows before lower
     * ones.
     */
    private Vector renderQueue;
    /**
     * Scratch entry that insertSorted reads implicitly; callers fill its index, kind and depth
     * just before calling it.
     */
    private RenderEntry currentEntry;
    /**
     * camera[0] is the centre map column of the view. camera[1] is the bottom visible row counted
     * in half-rows, so the map row is camera[1] >> 1; drawTiles shows the halfViewH rows just
     * above it.
     */
    private int[] camera;
    /**
     * While true, moveX stops the camera from scrolling right past scrollLimit or more than
     * scrollMargin columns left of it; script commands -4/-6 set it and -5/-7 clear it.
     */
    private boolean scrolling;
    private boolean paused;
    /**
     * Pixel x of the camera's centre column, set to 120 (half the 240-pixel width) at load step
     * 30; every screen x is originX - camera[0]*tileWidth + tileX*tileWidth.
     */
    private int originX;
    /**
     * Pixel y of the bottom edge of the visible rows, 320 minus four tile heights. For example, a
     * 16-pixel tile height gives 256, which leaves a 64-pixel strip below the map view.
     */
    private int originY;
    /**
     * Camera column recorded when scrolling is switched on; moveX measures both scroll stops
     * against it.
     */
    private int scrollLimit;
    private int scrollMargin;
    /**
     * Half the number of visible columns, clamped so twice it never exceeds the map width; the
     * camera column stays at least this far from the left edge.
     */
    private int halfViewW;
    /**
     * Number of visible map rows, clamped to the map height; moveY and shiftCamera keep the
     * camera's bottom row at least this far down.
     */
    private int halfViewH;
    /**
     * Current stage map. Its layers array is indexed [layer][column][row]; layer 0 and 1 hold
     * drawn tiles and layer 2 holds collision values and the player start marker.
     */
    private TileMap map;
    /**
     * Collision threshold: a layer-2 value at or above it blocks every canMove and canStep test.
     */
    private int blockedTile;
    private Image tileset;
    /**
     * Held-direction latches set by key presses and read by the walking branch of update. [0] is 1
     * for up and 2 for down; [1] is 1 for right and 2 for left; 0 means none. keyReleased clears
     * both.
     */
    private int[] moveLatch;
    public Player player;
    private Image enemy0Image;
    private Image enemy1Image;
    private Image enemy2Image;
    private Image enemy3Image;
    private Image enemy4Image;
    private Image enemy5Image;
    private Image enemy6Image;
    public Image shotImage;
    private Image dialogFrame;
    private Image hlImage;
    private Image hfImage;
    private Image hbImage;
    private Image hsImage;
    private Image hpImage;
    private GameContext app;
    /**
     * Parsed stage script from readIntArray: negative values are commands, each followed by a
     * fixed number of argument values.
     */
    private int[] script;
    /**
     * Index of the next script value to interpret. Both runScript and the inline scan in update
     * advance it past a command and its arguments.
     */
    private int scriptPos;
    /**
     * Camera column the view must reach before update's state 2 resumes the script.
     */
    private int triggerX;
    /**
     * Map row, the camera's half-row value shifted right by one, that the view must reach before
     * the script resumes.
     */
    private int triggerY;
    /**
     * Index in enemies from which updateActors starts processing. spawnEnemy adds one per spawn
     * and script command -9 overwrites it; it also sets how many enemies may stay while the script
     * resumes.
     */
    private int enemyStart;
    /**
     * Recounted by each updateActors call: phase-7 enemies that found no bonus charge. Counts
     * toward the number of enemies allowed to remain while the script resumes.
     */
    private int rangeCount;
    /**
     * Recounted by each updateActors call: phase-6 enemies not released by a block. Used the same
     * way as rangeCount.
     */
    private int stallCount;
    /**
     * Charges granted by script command -12; each one consumed switches one phase-7 enemy to mode
     * 2.
     */
    private int bonusCharges;
    /**
     * Incremented when the player's box 0 touches a phase-6 enemy and spent at once to switch that
     * enemy to mode 2.
     */
    private int blockCount;
    /**
     * Portrait frame for the enemy HUD head: drawWorld shifts enemyHeadImage left by 16 pixels per
     * frame inside a 16x16 clip.
     */
    private int hudFrame;
    /**
     * Health of the last enemy hit, drawn as the enemy bar. Zero hides the bar, and values over
     * 220 and 440 select the layered colour schemes.
     */
    private int healthValue;
    /**
     * Maximum health of the last enemy hit, used as the pixel width of the enemy bar frame.
     */
    private int barWidth;
    private Image enemyHeadImage;
    /**
     * Dialog tokens from readLines, selected by index; script command -11 gives the first index
     * and the last index of each conversation.
     */
    private String[] dialogLines;
    private String dialogText;
    /**
     * Index of the first line of the current conversation; advanced by one when the conversation
     * ends.
     */
    private int dialogIndex;
    /**
     * Highest value dialogIndex + dialogOffset may reach before the next confirm press moves on in
     * the script.
     */
    private int dialogEnd;
    /**
     * How many lines past dialogIndex the current conversation has shown.
     */
    private int dialogOffset;
    private DialogBox dialogBox;
    private Image faceImage;
    private Image iceImage;
    private Image pkImage;
    private Image fireImage;
    private Image lightImage;
    /**
     * AttackEffect objects, one added per spawn, looked up with the same index as the enemy they
     * belong to in updateActors and drawWorld.
     */
    private Vector effects;
    private AttackEffect attackEffect;
    /**
     * Counts from 20 down to 0 and wraps once per drawTiles call; above 10 animated tiles show
     * their first frame and otherwise their second.
     */
    private int flickerTimer;
    /**
     * Current screen mode. 0 loads, 1 runs a scripted scene, 2 is play, 3 shows dialog, 4 is the
     * menu, 5 is paused, 6 shows the lost screen, 7 and 8 are bar transitions, 9 and 10 wrap level
     * changes, 11 to 13 are end and menu screens.
     */
    private int state;
    /**
     * State entered when the state-7 transition finishes.
     */
    private int nextState;
    /**
     * Set at the last load step so state 10 moves to play exactly once after its countdown.
     */
    private boolean returnPending;
    private Sprite fireSprite;
    private Sprite lightSprite;
    private Sprite iceSprite;
    private Sprite headSprite;
    private Image headImage;
    /**
     * While true, drawWorld paints a full-screen fill over the tiles and updateActors leaves
     * phase-5 enemies alone; setFlash turns it on with every skill cast.
     */
    private boolean flash;
    public Random random;
    private Prop prop;
    private Image propImage;
    private Vector props;
    private Image loadingImage;
    private Image menuStartImage;
    private Sprite menuAnim;
    /**
     * Selected menu item 0 to 4. Adding 5 starts that item's confirm animation (5 to 9), and paint
     * subtracts 5 again when the animation ends.
     */
    private int menuIndex;
    private Image lostImage;
    private Image continueImage;
    private Image backImage;
    /**
     * Single scripted companion sprite moved by command -15. State 1 waits until its isDone
     * reports true.
     */
    private Updatable2 npc;
    /**
     * Number of paints for which drawWorld blacks out the whole view; script command -17 sets it
     * and each paint removes one.
     */
    private int flashTicks;

    /**
     * Loads every shared image and sprite once and builds the player and empty actor lists. The
     * loadLevel call here only moves frameCount from 0 to 1, since no step matches, so real
     * loading happens later through state 0 ticks.
     */
    public GameCanvas(GameContext context) {
        this.frameCount = 0;
        this.waitAction = 0;
        this.walkAction = (byte)1;
        this.currentEntry = null;
        this.camera = new int[2];
        this.scrolling = false;
        this.paused = false;
        this.scrollLimit = 0;
        this.scrollMargin = 10;
        this.blockedTile = 10;
        this.moveLatch = new int[2];
        this.script = null;
        this.scriptPos = 0;
        this.enemyStart = 0;
        this.rangeCount = 0;
        this.stallCount = 0;
        this.bonusCharges = 0;
        this.blockCount = 0;
        this.hudFrame = 0;
        this.healthValue = 0;
        this.barWidth = 0;
        this.enemyHeadImage = null;
        this.dialogLines = null;
        this.dialogText = null;
        this.dialogIndex = 0;
        this.dialogEnd = 5;
        this.dialogOffset = 0;
        this.dialogBox = null;
        this.flickerTimer = 10;
        this.state = 0;
        this.nextState = 0;
        this.returnPending = false;
        this.flash = false;
        this.menuIndex = 0;
        this.npc = null;
        this.flashTicks = 0;
        this.app = context;
        this.random = new Random();
        this.effects = new Vector();
        this.dialogFrame = this.loadImage("/image_dialog.png");
        this.faceImage = this.loadImage("/imageFace.png");
        // The head sprite is placed on the 51-pixel strip drawWorld paints at y 119 when a skill
        // is cast.
        this.headImage = this.loadImage("/head.png");
        (this.headSprite = this.createSprite("/head.sprite", this.headImage, false)).setPosition(0, 120);
        this.fireSprite = this.createSprite("/hitFire.sprite", "/hitFire.png", false);
        this.lightSprite = this.createSprite("/hitLight.sprite", "/hitLight.png", false);
        this.iceSprite = this.createSprite("/hitIce.sprite", "/hitIce.png", false);
        this.iceImage = this.loadImage("/ice.png");
        this.pkImage = this.loadImage("/pk.png");
        this.fireImage = this.loadImage("/fire.png");
        this.lightImage = this.loadImage("/light.png");
        this.player = new Player("/manme.sprite", this.loadImage("/manme.png"), this);
        this.enemyHeadImage = this.loadImage("/image_head_enemy.png");
        this.props = new Vector();
        this.enemies = new Vector();
        this.renderQueue = new Vector();
        // Runs before the enemy images below are loaded; this is safe only because this first call
        // does no loading work.
        this.loadLevel(context.stage);
        this.loadingImage = this.loadImage("/imageLoad.png");
        this.enemy0Image = this.loadImage("/e0.png");
        this.enemy1Image = this.loadImage("/e1.png");
        this.enemy2Image = this.loadImage("/e2.png");
        this.enemy3Image = this.loadImage("/e3.png");
        this.enemy4Image = this.loadImage("/e4.png");
        this.enemy5Image = this.loadImage("/e5.png");
        this.enemy6Image = this.loadImage("/e6.png");
        this.shotImage = this.loadImage("/eh6.png");
        this.hlImage = this.loadImage("/hl.png");
        this.hfImage = this.loadImage("/hf.png");
        this.hbImage = this.loadImage("/hb.png");
        this.hsImage = this.loadImage("/hs.png");
        this.hpImage = this.loadImage("/hp.png");
        this.propImage = this.loadImage("/prop.png");
        // Starts the player on animation 0 before any level state runs.
        this.player.setAnimation((byte)0);
        this.lostImage = this.loadImage("/imageLost.png");
        this.continueImage = this.loadImage("/imageContinu.png");
        this.backImage = this.loadImage("/imageBack.png");
        this.menuStartImage = this.loadImage("/menuStart.png");
        (this.menuAnim = this.createSprite("/menuStart.sprite", this.menuStartImage, false)).setY(120);
        // The companion sprite exists for every stage but stays hidden until setNpc enables it.
        this.npc = new ScrollingSprite("/npcnv.sprite", this.loadImage("/npcnv.png"));
    }

    /**
     * Stepped loader: each call raises frameCount by one and does work only at ticks 20, 23, 25,
     * 28, 30, 33 and 50, so the loading bar can be painted between steps. At tick 50 it resets
     * frameCount to 10 and enters state 10, whose countdown hands over to play.
     */
    private void loadLevel(final int stage) {
        // loadingImage is dropped at the final step, so it is loaded again for every later load.
        if (this.loadingImage == null) {
            this.loadingImage = this.loadImage("/imageLoad.png");
        }
        ++this.frameCount;
        // Tick 20 clears every per-level list and counter before the new stage's data is read.
        if (this.frameCount == 20) {
            this.player.setState((byte)0);
            this.props.removeAllElements();
            this.enemies.removeAllElements();
            this.renderQueue.removeAllElements();
            this.effects.removeAllElements();
            this.map = null;
            this.dialogLines = null;
            this.script = null;
            // The chained assignment zeroes scriptPos, both trigger coordinates, enemyStart, the
            // two enemy counters, bonusCharges, blockCount and dialogIndex in one statement.
            this.scriptPos = (this.triggerX = (this.triggerY = (this.enemyStart = (this.rangeCount = (this.stallCount = (this.bonusCharges = (this.blockCount = (this.dialogIndex = 0))))))));
            this.dialogEnd = 5;
            this.dialogOffset = 0;
            // Resetting the player's mode drops any scripted walk left from the previous stage.
            this.player.setMode(0);
        }
        else if (this.frameCount == 23) {
            // Asks for a collection after the old map and lists were released, before the new
            // stage data is allocated.
            System.gc();
        }
        else if (this.frameCount == 25) {
            // Stages 0 to 5 each pair a script, a dialog file and a map; any other stage loads
            // nothing, leaving script, dialogLines and map null.
            switch (stage) {
                case 0: {
                    this.script = this.readIntArray("/script.txt");
                    this.dialogLines = this.readLines("/dialog.txt");
                    this.loadMap("/map1");
                    break;
                }
                case 1: {
                    this.script = this.readIntArray("/script1.txt");
                    this.dialogLines = this.readLines("/dialog1.txt");
                    this.loadMap("/map2");
                    break;
                }
                case 2: {
                    this.script = this.readIntArray("/script2.txt");
                    this.dialogLines = this.readLines("/dialog2.txt");
                    this.loadMap("/map3");
                    break;
                }
                case 3: {
                    this.script = this.readIntArray("/script3.txt");
                    this.dialogLines = this.readLines("/dialog3.txt");
                    this.loadMap("/map4");
                    break;
                }
                case 4: {
                    this.script = this.readIntArray("/script4.txt");
                    this.dialogLines = this.readLines("/dialog4.txt");
                    this.loadMap("/map5");
                    break;
                }
                case 5: {
                    this.script = this.readIntArray("/script5.txt");
                    this.dialogLines = this.readLines("/dialog5.txt");
                    this.loadMap("/map6");
                    break;
                }
            }
        }
        else if (this.frameCount == 28) {
            System.gc();
        }
        else if (this.frameCount == 30) {
            // Only stages 0 to 2 reload enemy images here; the others keep the images loaded by
            // the constructor.
            switch (stage) {
                case 0: {
                    this.enemy0Image = this.loadImage("/e0.png");
                    this.enemy1Image = this.loadImage("/e1.png");
                    this.enemy2Image = this.loadImage("/e2.png");
                    this.enemy6Image = this.loadImage("/e6.png");
                    this.shotImage = this.loadImage("/eh6.png");
                    break;
                }
                case 1: {
                    this.enemy0Image = this.loadImage("/e0.png");
                    this.enemy1Image = this.loadImage("/e1.png");
                    this.enemy2Image = this.loadImage("/e2.png");
                    this.enemy3Image = this.loadImage("/e3.png");
                    break;
                }
                case 2: {
                    this.enemy0Image = this.loadImage("/e0.png");
                    this.enemy1Image = this.loadImage("/e1.png");
                    this.enemy2Image = this.loadImage("/e2.png");
                    this.enemy3Image = this.loadImage("/e3.png");
                    this.enemy4Image = this.loadImage("/e4.png");
                    this.enemy5Image = this.loadImage("/e5.png");
                    break;
                }
            }
            // loadMap, two steps earlier, computed the player's start pixels before these origins
            // were set; updateActors recomputes that position from tile coordinates on every tick.
            this.originX = 120;
            // Needs map to be non-null, so this step depends on the stage having matched a case at
            // tick 25.
            this.originY = 320 - 4 * this.map.tileHeight;
            System.gc();
        }
        else if (this.frameCount == 33) {
            System.gc();
        }
        else if (this.frameCount == 50) {
            // Restarting at 10 gives state 10 ten ticks to count down, during which the letterbox
            // bars open.
            this.frameCount = 10;
            if (this.state != 10) {
                this.state = 10;
            }
            this.loadingImage = null;
            // Only this flag lets state 10 switch to play, so a later state-10 countdown does
            // nothing unless a load has finished.
            this.returnPending = true;
            System.gc();
        }
    }

    /**
     * Stores the enemy HUD data that drawWorld reads when painting the enemy health bar.
     */
    private void setHealthBar(final int hudFrame, final int healthValue, final int barWidth) {
        this.hudFrame = hudFrame;
        this.healthValue = healthValue;
        this.barWidth = barWidth;
    }

    /**
     * Parses a script resource: every token after the first is parsed as an int, and the first
     * token is skipped. For example, "n,5,-2," yields the tokens n, 5 and -2 and returns [5, -2].
     * If readLines returns null, the length access throws.
     */
    static int[] readIntArray(final String path) {
        final String[] lines = readLines(path);
        final int[] array = new int[lines.length - 1];
        for (int i = 1; i < lines.length; ++i) {
            array[i - 1] = Integer.parseInt(lines[i]);
        }
        return array;
    }

    /**
     * Reads a whole resource byte by byte and splits it into trimmed UTF-8 tokens at each ',' or
     * ';'. Any text after the last separator is dropped, and each ';' adds an extra literal ";"
     * token. A missing resource makes getResourceAsStream return null, and the exception that
     * follows is swallowed, so the method returns null.
     */
    static String[] readLines(final String path) {
        String[] array = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final InputStream resourceAsStream = GameCanvas.class.getResourceAsStream(path);
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
            int count = 0;
            for (int i = 0; i < byteArray.length; ++i) {
                // Line breaks become spaces so they are trimmed off tokens instead of acting as
                // separators.
                if (byteArray[i] == '\r' || byteArray[i] == '\n') {
                    byteArray[i] = ' ';
                }
                if (byteArray[i] == ',') {
                    ++count;
                }
                // A ';' needs two slots, one for the token before it and one for the ";" marker.
                // For example, "a,b;c," counts 1 + 2 + 1 = 4 and becomes a, b, ";", c.
                if (byteArray[i] == ';') {
                    count += 2;
                }
            }
            array = new String[count];
            int next = 0;
            for (int j = 0; j < byteArray.length; ++j) {
                if (byteArray[j] == ',') {
                    // Decoding as UTF-8 lets dialog files hold non-ASCII text.
                    array[next++] = new String(byteArrayOutputStream.toByteArray(), "UTF-8").trim();
                    byteArrayOutputStream.reset();
                }
                else if (byteArray[j] == ';') {
                    array[next++] = new String(byteArrayOutputStream.toByteArray(), "UTF-8").trim();
                    array[next++] = ";";
                    byteArrayOutputStream.reset();
                }
                else {
                    byteArrayOutputStream.write(byteArray[j]);
                }
            }
            resourceAsStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {}
        return array;
    }

    // Runs the next script command; most commands stop after one step.
    private void runScript(final int[] array, final int start) {
        // Commands are matched in order from start; a value that matches no command is passed over
        // and the scan goes on.
        for (int i = start; i < array.length; ++i) {
            // Command -1 takes a column and a row and sets the trigger cell update waits for
            // before resuming the script.
            if (array[i] == -1) {
                this.setTriggerZone(array[i + 1], array[i + 2]);
                this.scriptPos = i + 3;
                return;
            }
            // Command -2 is a stop marker: it only moves scriptPos past itself.
            if (array[i] == -2) {
                this.scriptPos = i + 1;
                return;
            }
            if (array[i] == -3) {
                // Command -3 spawns an enemy from eleven arguments. The start and target rows are
                // doubled into half-rows, so a script row of 3 becomes 6.
                this.spawnEnemy(array[i + 1], array[i + 2], array[i + 3], array[i + 4], array[i + 5], array[i + 6] << 1, array[i + 7], array[i + 8] << 1, array[i + 9], array[i + 10], array[i + 11]);
                this.scriptPos = i + 12;
                return;
            }
            // Commands -4 and -6 both enable scrolling locks, and -5 and -7 both clear them.
            if (array[i] == -4) {
                this.setScrolling(true);
                this.scriptPos = i + 1;
                return;
            }
            if (array[i] == -5) {
                this.setScrolling(false);
                this.scriptPos = i + 1;
                return;
            }
            if (array[i] == -6) {
                this.setScrolling(true);
                this.scriptPos = i + 1;
                return;
            }
            if (array[i] == -7) {
                this.setScrolling(false);
                this.scriptPos = i + 1;
                return;
            }
            // Command -8 scripts a player walk with a mode, direction and target cell. Clearing
            // the arrived flag makes state 1 wait until the player reports arrival before running
            // the next command.
            if (array[i] == -8) {
                this.player.setMode(array[i + 1]);
                this.player.setDirection((byte)array[i + 2]);
                this.player.setTargetX(array[i + 3]);
                this.player.setTargetY(array[i + 4]);
                this.player.setArrived(false);
                this.scriptPos = i + 5;
                // Cutscene moves go through the state-7 bar transition first unless a transition
                // or cutscene is already running.
                if (this.state != 7 && this.state != 1) {
                    this.state = 7;
                    this.nextState = 1;
                }
                return;
            }
            // Command -9 sets enemyStart directly, changing which enemies updateActors processes
            // and how many may remain when the script resumes.
            if (array[i] == -9) {
                this.enemyStart = array[i + 1];
                this.scriptPos = i + 2;
                return;
            }
            if (array[i] == -10) {
                this.scriptPos = i + 1;
                return;
            }
            // Command -11 opens a conversation from the first line index to the last. The dialog
            // box is created lazily and reused for the rest of the stage.
            if (array[i] == -11) {
                if (this.dialogBox == null) {
                    this.dialogBox = new DialogBox();
                }
                this.dialogIndex = array[i + 1];
                this.dialogEnd = array[i + 2];
                // Throws if dialogLines is null or the index is past its end, so dialog indices
                // must match the stage's dialog file.
                this.dialogBox.setText(this.dialogLines[this.dialogIndex]);
                this.scriptPos = i + 3;
                if (this.state != 3) {
                    this.state = 3;
                }
                return;
            }
            // Command -12 adds one bonus charge for phase-7 enemies.
            if (array[i] == -12) {
                ++this.bonusCharges;
                this.scriptPos = i + 1;
                return;
            }
            // Command -13 adds a pickup with kind, heal, mana, column and row; the row is doubled
            // into half-rows.
            if (array[i] == -13) {
                this.addProp(array[i + 1], array[i + 2], array[i + 3], array[i + 4], array[i + 5] << 1);
                this.scriptPos = i + 6;
                return;
            }
            if (array[i] == -14) {
                this.scriptPos = i + 1;
                return;
            }
            // Command -15 moves the companion sprite with eight arguments, doubling both rows,
            // then starts the same transition as a scripted walk.
            if (array[i] == -15) {
                this.setNpc(array[i + 1], array[i + 2], array[i + 3], array[i + 4], array[i + 5], array[i + 6] << 1, array[i + 7], array[i + 8] << 1);
                this.scriptPos = i + 9;
                if (this.state != 7 && this.state != 1) {
                    this.state = 7;
                    this.nextState = 1;
                }
                return;
            }
            // Command -16 ends the stage: state 9 closes the letterbox, then advances app.stage
            // and starts loading the next stage.
            if (array[i] == -16) {
                this.scriptPos = 0;
                this.dialogIndex = 0;
                if (this.state != 9) {
                    this.state = 9;
                }
                return;
            }
            // Command -17 sets flashTicks and, unlike the others, does not return, so the scan
            // goes on with the following value.
            if (array[i] == -17) {
                this.flashTicks = array[i + 1];
                this.scriptPos = i + 1;
            }
            else {
                // Command -18 enters state 8, which counts frameCount down to zero before
                // returning to play.
                if (array[i] == -18) {
                    if (this.state != 8) {
                        this.state = 8;
                    }
                    this.scriptPos = i + 1;
                    return;
                }
                // Command -20 enters state 11, where any key press goes back to the menu;
                // scriptPos is left on the command.
                if (array[i] == -20) {
                    if (this.state != 11) {
                        this.state = 11;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only companion id 0 is handled, and other ids change nothing. A hidden value of 0 shows the
     * sprite; any other value hides it.
     */
    private void setNpc(final int npcId, final int action, final int npcState, final int hidden, final int targetX, final int targetY, final int x, final int y) {
        if (npcId == 0) {
            this.npc.startAnimation(action);
            this.npc.setState((byte)npcState);
            if (hidden == 0) {
                this.npc.setEnabled(true);
            }
            else {
                this.npc.setEnabled(false);
            }
            this.npc.setTargetX(targetX);
            this.npc.setTargetY(targetY);
            this.npc.setX(x);
            this.npc.setY(y);
            this.npc.setFacingRight(true);
        }
    }

    /**
     * Builds a pickup that uses the prop sprite, with kind selecting its animation. The row
     * arrives already in half-rows; the pickup is kept in the props list and the prop field.
     */
    private void addProp(final int kind, final int healAmount, final int manaAmount, final int tileX, final int tileY) {
        this.prop = new Prop("/prop.sprite", this.propImage, healAmount, manaAmount);
        this.prop.setAnimation((byte)kind);
        this.prop.tileX = tileX;
        this.prop.tileY = tileY;
        this.props.addElement(this.prop);
    }

    /**
     * Turning scrolling on captures the current camera column as scrollLimit; turning it off keeps
     * the old limit, which goes unused until scrolling is enabled again.
     */
    private void setScrolling(final boolean scrolling) {
        this.scrolling = scrolling;
        if (scrolling) {
            this.scrollLimit = this.camera[0];
        }
    }

    private void setTriggerZone(final int triggerX, final int triggerY) {
        this.triggerX = triggerX;
        this.triggerY = triggerY;
    }

    /**
     * Creates an enemy of type 0 to 6 with the matching sprite file and image, copies the script
     * values into it, and puts it at the front of enemies. Every call also raises enemyStart and
     * appends one AttackEffect, even for a type that matches no case.
     */
    private void spawnEnemy(final int type, final int variant, final int counter, final int mode, final int startX, final int startY, final int targetX, final int targetY, final int health, final int aggression, final int chanceRange) {
        ++this.enemyStart;
        switch (type) {
            case 0: {
                final Enemy enemy = new Enemy("/e0.sprite", this.enemy0Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                // At spawn an enemy left of the player gets setFacing(false), and one at or right
                // of the player gets true.
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                // Both branches end with the new enemy at index 0, since addElement on an empty
                // Vector also gives index 0.
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            case 1: {
                final Enemy enemy = new Enemy("/e1.sprite", this.enemy1Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            case 2: {
                final Enemy enemy = new Enemy("/e2.sprite", this.enemy2Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            case 3: {
                final Enemy enemy = new Enemy("/e3.sprite", this.enemy3Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            case 4: {
                final Enemy enemy = new Enemy("/e4.sprite", this.enemy4Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            case 5: {
                final Enemy enemy = new Enemy("/e5.sprite", this.enemy5Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (enemy.getTileX() < this.player.getTileX()) {
                    enemy.setFacing(false);
                }
                else {
                    enemy.setFacing(true);
                }
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
            // Type 6 skips the facing step at spawn, though updateActors still sets its facing
            // each tick.
            case 6: {
                final Enemy enemy = new Enemy("/e6.sprite", this.enemy6Image, this);
                enemy.setType(type);
                enemy.place(variant, startX, startY, targetX, targetY);
                enemy.setCounter(counter);
                enemy.setMode(mode);
                enemy.setHealth(health);
                enemy.setMaxHealth(health);
                enemy.setAggression(aggression);
                enemy.setChanceRange(chanceRange);
                if (this.enemies.size() <= 0) {
                    this.enemies.addElement(enemy);
                    break;
                }
                this.enemies.insertElementAt(enemy, 0);
                break;
            }
        }
        // The effect is appended after the enemy is inserted at the front, so effect and enemy
        // indices line up only as far as that ordering allows.
        this.attackEffect = new AttackEffect(this.iceImage, this.fireImage, this.pkImage, this.lightImage);
        this.effects.addElement(this.attackEffect);
    }

    /**
     * Loads the tile map and sizes the view from its tile size. For 16x16 tiles, halfViewW is (15
     * + 4) >> 1 = 9 and halfViewH is (320 - 64) / 16 = 16, each clamped to the map. The camera
     * then starts at the top-left corner of the map.
     */
    private void loadMap(final String path) {
        this.map = new TileMap(path);
        this.halfViewW = (240 / this.map.tileWidth + 4 >> 1);
        this.halfViewH = (320 - 4 * this.map.tileHeight) / this.map.tileHeight;
        if (this.halfViewW << 1 > this.map.mapWidth) {
            this.halfViewW = this.map.mapWidth >> 1;
        }
        if (this.halfViewH > this.map.mapHeight) {
            this.halfViewH = this.map.mapHeight;
        }
        // The camera starts halfViewW columns in and halfViewH rows down, stored as half-rows, so
        // the first rows and columns of the map are in view.
        this.camera[0] = this.halfViewW;
        this.camera[1] = this.halfViewH << 1;
        // Scans the collision layer for the value 9, which marks the player start. The break
        // leaves only the inner loop, so a marker found in a later column replaces an earlier one.
        for (int i = 0; i < this.map.layers[2].length; ++i) {
            for (int j = 0; j < this.map.layers[2][0].length; ++j) {
                if (this.map.layers[2][i][j] == 9) {
                    this.player.setTileX(i);
                    // The player's row is stored in half-rows, so map row j becomes j << 1.
                    this.player.setTileY(j << 1);
                    this.player.setPosition(this.originX - this.camera[0] * this.map.tileWidth + this.player.getTileX() * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (this.player.getTileY() * this.map.tileHeight >> 1) + 4);
                    break;
                }
            }
        }
        // The tileset image shares the map's path with ".png" appended.
        this.tileset = this.loadImage(path + ".png");
    }

    /**
     * Per-tick logic for the current state. States 3, 5, 6 and 13 do nothing here and wait for key
     * presses.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                this.loadLevel(this.app.stage);
                break;
            }
            case 1: {
                // In a cutscene the next command runs only once both the scripted walk and the
                // companion move have finished, so one command runs per completed move.
                if (this.player.hasArrived() && this.npc.isDone()) {
                    this.runScript(this.script, this.scriptPos);
                }
                this.updateActors();
                break;
            }
            case 2: {
                // The script resumes only when four things hold: enemies.size() is at most
                // enemyStart + rangeCount + stallCount, the camera column and row have reached the
                // trigger, and values remain past scriptPos. For example, with enemyStart 2,
                // rangeCount 1 and stallCount 0, it waits until no more than 3 enemies remain.
                if (this.enemies.size() <= this.enemyStart + this.rangeCount + this.stallCount && this.camera[0] >= this.triggerX && this.camera[1] >> 1 >= this.triggerY && this.scriptPos < this.script.length - 1) {
                    // Unlike runScript, this scan runs any number of non-blocking commands in one
                    // pass. It steps i past their arguments, because the loop adds one more, and
                    // stops at -2 or at a command that starts a move, dialog, stage end or state
                    // change.
                    for (int i = this.scriptPos; i < this.script.length; ++i) {
                        if (this.script[i] == -1) {
                            this.setTriggerZone(this.script[i + 1], this.script[i + 2]);
                            i += 2;
                        }
                        else if (this.script[i] == -2) {
                            this.scriptPos = i + 1;
                            break;
                        }
                        else if (this.script[i] == -3) {
                            this.spawnEnemy(this.script[i + 1], this.script[i + 2], this.script[i + 3], this.script[i + 4], this.script[i + 5], this.script[i + 6] << 1, this.script[i + 7], this.script[i + 8] << 1, this.script[i + 9], this.script[i + 10], this.script[i + 11]);
                            i += 11;
                        }
                        else if (this.script[i] == -4) {
                            this.setScrolling(true);
                        }
                        else if (this.script[i] == -5) {
                            this.setScrolling(false);
                        }
                        else if (this.script[i] == -6) {
                            this.setScrolling(true);
                        }
                        else if (this.script[i] == -7) {
                            this.setScrolling(false);
                        }
                        else {
                            // A scripted walk found during play switches to the state-7 transition
                            // and then to the cutscene state 1.
                            if (this.script[i] == -8) {
                                this.player.setMode(this.script[i + 1]);
                                this.player.setDirection((byte)this.script[i + 2]);
                                this.player.setTargetX(this.script[i + 3]);
                                this.player.setTargetY(this.script[i + 4]);
                                this.scriptPos = i + 5;
                                this.player.setArrived(false);
                                if (this.state != 7 && this.state != 1) {
                                    this.state = 7;
                                    this.nextState = 1;
                                    break;
                                }
                                break;
                            }
                            else if (this.script[i] == -9) {
                                this.enemyStart = this.script[i + 1];
                                ++i;
                            }
                            else if (this.script[i] == -10) {
                            }
                            else if (this.script[i] == -11) {
                                if (this.dialogBox == null) {
                                    this.dialogBox = new DialogBox();
                                }
                                this.dialogIndex = this.script[i + 1];
                                this.dialogEnd = this.script[i + 2];
                                this.dialogBox.setText(this.dialogLines[this.dialogIndex]);
                                // Here dialog first goes through the state-7 transition, whose
                                // next state is the dialog state 3.
                                if (this.state != 7 && this.state != 3) {
                                    this.state = 7;
                                    this.nextState = 3;
                                }
                                this.scriptPos = i + 3;
                                break;
                            }
                            else if (this.script[i] == -12) {
                                ++this.bonusCharges;
                            }
                            else if (this.script[i] == -13) {
                                this.addProp(this.script[i + 1], this.script[i + 2], this.script[i + 3], this.script[i + 4], this.script[i + 5] << 1);
                                i += 5;
                            }
                            else if (this.script[i] == -14) {
                                i += 4;
                            }
                            else {
                                if (this.script[i] == -15) {
                                    this.setNpc(this.script[i + 1], this.script[i + 2], this.script[i + 3], this.script[i + 4], this.script[i + 5], this.script[i + 6] << 1, this.script[i + 7], this.script[i + 8] << 1);
                                    this.scriptPos = i + 9;
                                    if (this.state != 7 && this.state != 1) {
                                        this.state = 7;
                                        this.nextState = 1;
                                        break;
                                    }
                                    break;
                                }
                                else if (this.script[i] == -16) {
                                    this.scriptPos = 0;
                                    this.dialogIndex = 0;
                                    if (this.state != 9) {
                                        this.state = 9;
                                        break;
                                    }
                                    break;
                                }
                                else if (this.script[i] == -17) {
                                    this.flashTicks = this.script[i + 1];
                                    this.scriptPos = i + 1;
                                }
                                else {
                                    // In this scan -18 also resets the player's mode, and it does
                                    // not leave the loading state 0.
                                    if (this.script[i] == -18) {
                                        if (this.state != 8 && this.state != 0) {
                                            this.state = 8;
                                        }
                                        this.scriptPos = i + 1;
                                        this.player.setMode(0);
                                        break;
                                    }
                                    if (this.script[i] == -20) {
                                        if (this.state != 11) {
                                            this.state = 11;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Player control runs only in phase 0, using keyState, the bits of keys still
                // held, for continuous movement.
                if (this.player.getPhase() == 0) {
                    switch (this.player.state) {
                        case 0: {
                            // keyState must equal a single bit exactly, so a held combination of
                            // keys starts no walk. Bit 2 latches down, bit 1 up, 8 right and 4
                            // left.
                            if (this.keyState == 2) {
                                if (this.moveLatch[0] != 2) {
                                    this.moveLatch[0] = 2;
                                }
                                this.player.setState(this.walkAction);
                                break;
                            }
                            if (this.keyState == 1) {
                                if (this.moveLatch[0] != 1) {
                                    this.moveLatch[0] = 1;
                                }
                                this.player.setState(this.walkAction);
                                break;
                            }
                            if (this.keyState == 8) {
                                // Pressing toward the other side first only turns the player
                                // around; a walk is latched only when the key matches the current
                                // facing.
                                if (this.player.facingLeft) {
                                    this.player.facingLeft = false;
                                }
                                else if (this.moveLatch[1] != 1) {
                                    this.moveLatch[1] = 1;
                                }
                                this.player.setState(this.walkAction);
                                break;
                            }
                            if (this.keyState == 4) {
                                if (!this.player.facingLeft) {
                                    this.player.facingLeft = true;
                                }
                                else if (this.moveLatch[1] != 2) {
                                    this.moveLatch[1] = 2;
                                }
                                this.player.setState(this.walkAction);
                            }
                            break;
                        }
                        // Walking state: each tick applies the latched vertical and horizontal
                        // step. Horizontal moves are limited to player screen x from 30 to 210,
                        // and with no latch on either axis the player returns to state 0.
                        case 1: {
                            if (this.moveLatch[0] == 1) {
                                this.moveY(-1);
                            }
                            else if (this.moveLatch[0] == 2) {
                                this.moveY(1);
                            }
                            else if (this.moveLatch[1] == 0 && this.player.state == this.walkAction) {
                                this.player.setState((byte)0);
                            }
                            if (this.moveLatch[1] == 1) {
                                if (this.player.getX() < 210) {
                                    this.moveX(1);
                                }
                            }
                            else if (this.moveLatch[1] == 2) {
                                if (this.player.getX() > 30) {
                                    this.moveX(-1);
                                }
                            }
                            else if (this.moveLatch[0] == 0 && this.player.state == this.walkAction) {
                                this.player.setState((byte)0);
                            }
                            break;
                        }
                        // When the player's state-4 animation finishes, play switches to the lost
                        // screen, state 6.
                        case 4: {
                            if (this.player.isFinished() && this.state != 6) {
                                this.state = 6;
                                break;
                            }
                            break;
                        }
                        // In state 14 the player is pushed away from its facing: facing right
                        // moves it left, and facing left moves it right.
                        case 14: {
                            if (!this.player.facingLeft) {
                                if (this.canMoveLeftTile()) {
                                    this.moveX(-1);
                                    break;
                                }
                            }
                            else if (this.canMoveRightTile()) {
                                this.moveX(1);
                                break;
                            }
                            break;
                        }
                    }
                }
                else if (this.player.getPhase() == 5) {
                    switch (this.player.state) {
                        case 25: {
                            if (!this.iceSprite.active) {
                                this.iceSprite.setActive(true);
                                break;
                            }
                            break;
                        }
                        case 26: {
                            if (!this.fireSprite.active) {
                                this.fireSprite.setActive(true);
                                break;
                            }
                            break;
                        }
                        case 27: {
                            if (!this.lightSprite.active) {
                                this.lightSprite.setActive(true);
                                break;
                            }
                            break;
                        }
                    }
                }
                this.updateActors();
                break;
            }
            case 4: {
                if (!this.menuAnim.active) {
                    this.menuAnim.setActive(true);
                    break;
                }
                break;
            }
            // The top bar grows 10 pixels per tick while frameCount counts up to 5, then nextState
            // takes over. frameCount stays at 5, so a following state 8 counts down from there.
            case 7: {
                if (this.frameCount < 5) {
                    ++this.frameCount;
                    break;
                }
                if (this.state != 3) {
                    this.state = this.nextState;
                    break;
                }
                break;
            }
            // Counts frameCount down to zero, which shrinks the top bar, then returns to play with
            // the player's mode reset.
            case 8: {
                if (this.frameCount > 0) {
                    --this.frameCount;
                    break;
                }
                if (this.state != 2) {
                    this.state = 2;
                    this.player.setMode(0);
                    break;
                }
                break;
            }
            // Counts to 10 while the letterbox closes, then advances app.stage and starts loading.
            // That call is the first loader tick, with frameCount going from 10 to 11.
            case 9: {
                if (this.frameCount < 10) {
                    ++this.frameCount;
                    break;
                }
                if (this.state != 0) {
                    this.state = 0;
                }
                this.app.stage++;
                this.loadLevel(this.app.stage);
                break;
            }
            // Waits for frameCount to reach zero while the letterbox opens, then enters play once
            // through returnPending.
            case 10: {
                if (this.frameCount > 0) {
                    --this.frameCount;
                    break;
                }
                if (this.returnPending && this.state != 2) {
                    this.returnPending = false;
                    this.state = 2;
                    break;
                }
                break;
            }
            case 11: {
                this.updateActors();
                break;
            }
            case 12: {
                this.updateActors();
                break;
            }
        }
        // One tick before the flash countdown ends, a collection is requested.
        if (this.flashTicks == 1) {
            System.gc();
        }
    }

    /**
     * Per-tick actor update. It moves the player, rebuilds renderQueue, and recounts rangeCount
     * and stallCount. Then it updates each enemy from enemyStart upward, resolving AI moves, hits
     * and skills, and finally queues live props and the companion.
     */
    private void updateActors() {
        this.player.update();
        // The pixel position comes from the tile position every tick, so only tile coordinates and
        // the camera need changing elsewhere. The y term uses half-rows: tileY * tileHeight >> 1,
        // plus 4.
        this.player.setPosition(this.originX - this.camera[0] * this.map.tileWidth + this.player.getTileX() * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (this.player.getTileY() * this.map.tileHeight >> 1) + 4);
        this.renderQueue.removeAllElements();
        this.currentEntry = new RenderEntry();
        // Index 100 is a fixed value for the player entry; kind codes are 0 enemy, 1 projectile, 2
        // prop, 3 player and 4 companion.
        this.currentEntry.index = 100;
        this.currentEntry.depth = this.player.getTileY();
        this.currentEntry.kind = 3;
        // Adding the player first keeps renderQueue non-empty, which insertSorted needs to place
        // any other entry.
        this.renderQueue.addElement(this.currentEntry);
        this.currentEntry = null;
        this.rangeCount = 0;
        this.stallCount = 0;
        for (int i = this.enemyStart; i < this.enemies.size(); ++i) {
            final Updatable updatable;
            if ((updatable = (Updatable) this.enemies.elementAt(i)).isAlive()) {
                // Enemies in states 13, 23, 31, 32 and 33 keep their current facing; all others
                // turn toward the player and are switched off when their animation has finished.
                switch (updatable.getState()) {
                    case 13:
                    case 23:
                    case 31:
                    case 32:
                    case 33: {
                        break;
                    }
                    default: {
                        if (updatable.getTileX() < this.player.getTileX()) {
                            updatable.setFacing(true);
                        }
                        else {
                            updatable.setFacing(false);
                        }
                        if (updatable.isFinished()) {
                            updatable.setActive(false);
                            break;
                        }
                        break;
                    }
                }
                // A shooting enemy adds a separate entry sorted by its projectile's row, so the
                // shot can be drawn in front of or behind other actors.
                if (updatable.isShooting()) {
                    (this.currentEntry = new RenderEntry()).index = i;
                    this.currentEntry.kind = 1;
                    this.currentEntry.depth = updatable.getProjectile().getTileY();
                    this.insertSorted(0);
                }
                this.currentEntry = new RenderEntry();
                this.currentEntry.index = i;
                this.currentEntry.kind = 0;
                // Only phase 0 runs AI, hit tests and skill damage. Phases 1 to 5 are just queued
                // for drawing, while phases 6 and 7 may also be released to mode 2.
                switch (updatable.getPhase()) {
                    case 0: {
                        if (!updatable.isFinished()) {
                            this.currentEntry.depth = updatable.getTileY();
                            this.insertSorted(0);
                            switch (updatable.getState()) {
                                case 3:
                                case 13: {
                                    // States 3 and 13 show effect kind 1 on each tick of the
                                    // reaction and refresh the enemy HUD bar.
                                    this.applyHit(updatable, i, 1);
                                    break;
                                }
                                // While the grab effect is ready it keeps playing effect kind 4.
                                // Once it is not, the enemy drops to state 4 if its health is zero
                                // or less, or back to state 0 otherwise.
                                case 30: {
                                    if (!((AttackEffect)this.effects.elementAt(i)).isReady()) {
                                        if (updatable.getHealth() <= 0) {
                                            updatable.setState((byte)4);
                                            break;
                                        }
                                        updatable.setState((byte)0);
                                        break;
                                    }
                                    this.applyHit(updatable, i, 4);
                                    break;
                                }
                                case 21: {
                                    this.applyHit(updatable, i, 0);
                                    // The grab is only tried while the player is in a melee state:
                                    // 2, 7 to 11, 18 to 20, 28 or 29.
                                    switch (this.player.state) {
                                        case 2:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 18:
                                        case 19:
                                        case 20:
                                        case 28:
                                        case 29: {
                                            // A grab succeeds only when the rows differ by less
                                            // than 3 half-rows, both sides have boxes, and the
                                            // player's hit-box 1 touches the enemy's box 0.
                                            if (updatable.getTileY() - this.player.getTileY() < 3 && updatable.getTileY() - this.player.getTileY() > -3 && updatable.getBoxCount() > 0 && this.player.getBoxCount() > 1 && collides(this.player, (byte)1, updatable, (byte)0)) {
                                                updatable.setState((byte)30);
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    this.applyHit(updatable, i, 2);
                                    break;
                                }
                                case 6: {
                                    this.applyHit(updatable, i, 3);
                                    break;
                                }
                                // State 28 first closes in on the player's row until within 3
                                // half-rows, then comes back inside 3 columns of the view edges,
                                // then picks a walk action, checking for player hits each tick.
                                case 28: {
                                    if (updatable.getTileY() >= this.player.getTileY() + 3) {
                                        if (this.canStepUp(updatable)) {
                                            updatable.stepY(-1);
                                        }
                                    }
                                    else if (updatable.getTileY() <= this.player.getTileY() - 3) {
                                        if (this.canStepDown(updatable)) {
                                            updatable.stepY(1);
                                        }
                                    }
                                    else if (updatable.getTileX() >= this.camera[0] + this.halfViewW - 3) {
                                        updatable.stepX(-1);
                                    }
                                    else if (updatable.getTileX() <= this.camera[0] - this.halfViewW + 3) {
                                        updatable.stepX(1);
                                    }
                                    else {
                                        updatable.setState(updatable.pickWalkAction());
                                    }
                                    this.checkAttack(updatable);
                                    break;
                                }
                                // States 33 and 35 hurt the player when the enemy's box 1 touches
                                // the player's box 0 within 3 half-rows. The hit puts the player
                                // in state 13 and also shows this enemy's health bar.
                                case 35:
                                case 33: {
                                    switch (this.player.state) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 16:
                                        case 18:
                                        case 19:
                                        case 20: {
                                            if (updatable.getTileY() - this.player.getTileY() <= 3 && updatable.getTileY() - this.player.getTileY() >= -3 && updatable.getBoxCount() > 1 && this.player.getBoxCount() > 0 && collides(this.player, (byte)0, updatable, (byte)1)) {
                                                this.player.setState((byte)13);
                                                this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                                                this.player.takeDamage(updatable.getAttack());
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // State 29 keeps the enemy at least 3 cells inside the view on
                                // both axes. With two or more boxes it stops on touching the
                                // player and otherwise closes in horizontally; with fewer it keeps
                                // 2 cells from the side edges and 1 or 2 from the row edges.
                                case 29: {
                                    if (updatable.getTileY() >= this.camera[1] - 3) {
                                        if (this.canStepUp(updatable)) {
                                            updatable.stepY(-1);
                                        }
                                    }
                                    else if (updatable.getTileY() <= this.camera[1] + 3 - this.halfViewH && this.canStepDown(updatable)) {
                                        updatable.stepY(1);
                                    }
                                    if (updatable.getTileX() <= this.camera[0] - this.halfViewW + 3) {
                                        if (this.canStepRight(updatable)) {
                                            updatable.stepX(1);
                                        }
                                    }
                                    else if (updatable.getTileX() >= this.camera[0] + this.halfViewW - 3 && this.canStepLeft(updatable)) {
                                        updatable.stepX(-1);
                                    }
                                    if (updatable.getBoxCount() >= 2) {
                                        if (this.player.getBoxCount() > 0 && collides(this.player, (byte)0, updatable, (byte)1)) {
                                            updatable.setState((byte)0);
                                        }
                                        else if (updatable.getTileX() < this.player.getTileX()) {
                                            if (this.canStepRight(updatable)) {
                                                updatable.stepX(1);
                                            }
                                        }
                                        else if (updatable.getTileX() > this.player.getTileX() && this.canStepLeft(updatable)) {
                                            updatable.stepX(-1);
                                        }
                                    }
                                    else {
                                        if (updatable.getTileX() >= this.camera[0] + this.halfViewW - 2) {
                                            if (this.canStepLeft(updatable)) {
                                                updatable.stepX(-1);
                                            }
                                        }
                                        else if (updatable.getTileX() <= this.camera[0] - this.halfViewW + 2 && this.canStepRight(updatable)) {
                                            updatable.stepX(1);
                                        }
                                        if (updatable.getTileY() >= this.camera[1] - 1) {
                                            if (this.canStepUp(updatable)) {
                                                updatable.stepY(-1);
                                            }
                                        }
                                        else if (updatable.getTileY() <= this.camera[1] - this.halfViewH + 2 && this.canStepDown(updatable)) {
                                            updatable.stepY(1);
                                        }
                                    }
                                    this.checkAttack(updatable);
                                    break;
                                }
                                // State 22 lines up with the player's row, then closes in
                                // horizontally. With two or more boxes it goes idle on contact;
                                // with fewer it stops in state 0 within 2 columns.
                                case 22: {
                                    if (updatable.getTileY() >= this.player.getTileY() + 3) {
                                        if (this.canStepUp(updatable)) {
                                            updatable.stepY(-1);
                                        }
                                    }
                                    else if (updatable.getTileY() <= this.player.getTileY() - 3) {
                                        if (this.canStepDown(updatable)) {
                                            updatable.stepY(1);
                                        }
                                    }
                                    else {
                                        updatable.setState(updatable.pickIdleAction());
                                    }
                                    if (updatable.getBoxCount() >= 2) {
                                        if (this.player.getBoxCount() > 0 && collides(this.player, (byte)0, updatable, (byte)1)) {
                                            updatable.setState(updatable.pickIdleAction());
                                        }
                                        else if (updatable.getTileX() < this.player.getTileX()) {
                                            if (this.canStepRight(updatable)) {
                                                updatable.stepX(1);
                                            }
                                        }
                                        else if (updatable.getTileX() > this.player.getTileX() && this.canStepLeft(updatable)) {
                                            updatable.stepX(-1);
                                        }
                                    }
                                    else if (updatable.getTileX() > this.player.getTileX() + 2) {
                                        if (this.canStepLeft(updatable)) {
                                            updatable.stepX(-1);
                                        }
                                    }
                                    else if (updatable.getTileX() < this.player.getTileX() - 2) {
                                        if (this.canStepRight(updatable)) {
                                            updatable.stepX(1);
                                        }
                                    }
                                    else {
                                        updatable.setState((byte)0);
                                    }
                                    this.checkAttack(updatable);
                                    break;
                                }
                                case 4: {
                                    if (updatable.isFinished()) {
                                        updatable.setActive(false);
                                        break;
                                    }
                                    break;
                                }
                                // State 14 slides the enemy one column toward the side it faces
                                // each tick while the map allows.
                                case 14: {
                                    if (updatable.isFacingLeft()) {
                                        if (this.canStepLeft(updatable)) {
                                            updatable.stepX(-1);
                                            break;
                                        }
                                        break;
                                    }
                                    if (this.canStepRight(updatable)) {
                                        updatable.stepX(1);
                                        break;
                                    }
                                    break;
                                }
                                case 0: {
                                    this.checkAttack(updatable);
                                    break;
                                }
                                case 1: {
                                    this.checkAttack(updatable);
                                    break;
                                }
                                // State 2 is an enemy strike: the enemy's box 1 touching the
                                // player's box 0 within 3 half-rows puts the player in state 3 and
                                // deals the enemy's attack. The strike can also be countered by
                                // the player's own attack.
                                case 2: {
                                    switch (this.player.state) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 16:
                                        case 18:
                                        case 19:
                                        case 20: {
                                            if (updatable.getTileY() - this.player.getTileY() < 3 && updatable.getTileY() - this.player.getTileY() > -3 && updatable.getBoxCount() > 1 && this.player.getBoxCount() > 0 && collides(this.player, (byte)0, updatable, (byte)1)) {
                                                this.player.setState((byte)3);
                                                this.player.takeDamage(updatable.getAttack());
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    this.checkAttack(updatable);
                                    break;
                                }
                            }
                            // The phase test runs after this tick's state handling, which may have
                            // changed the phase; outside a flash a phase-5 enemy is set back to
                            // mode 0.
                            if (!this.flash && updatable.getPhase() == 5) {
                                updatable.setMode(0);
                            }
                        }
                        // Skills have no range test: on the player's skill frame every phase-0
                        // enemy from enemyStart is hit, ice for 70, fire for 25 and light for 60
                        // damage.
                        switch (this.player.state) {
                            case 25: {
                                if (this.player.isSkillFrame()) {
                                    updatable.setState((byte)21);
                                    updatable.takeDamage(70);
                                }
                                break;
                            }
                            case 26: {
                                if (this.player.isSkillFrame()) {
                                    updatable.setState((byte)5);
                                    updatable.takeDamage(25);
                                }
                                break;
                            }
                            case 27: {
                                if (this.player.isSkillFrame()) {
                                    updatable.setState((byte)6);
                                    updatable.takeDamage(60);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 2: {
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 3: {
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 4: {
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 5: {
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 6: {
                        // A phase-6 enemy touched by the player's box 0 is switched to mode 2 on
                        // the same tick through blockCount; otherwise it counts toward stallCount.
                        if (this.player.getBoxCount() > 0 && updatable.getBoxCount() > 0 && collides(this.player, (byte)0, updatable, (byte)0)) {
                            ++this.blockCount;
                        }
                        if (this.blockCount > 0) {
                            --this.blockCount;
                            updatable.setMode(2);
                        }
                        else {
                            ++this.stallCount;
                        }
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                    case 7: {
                        // A phase-7 enemy spends one bonus charge to switch to mode 2; with no
                        // charge left it counts toward rangeCount.
                        if (this.bonusCharges > 0) {
                            --this.bonusCharges;
                            updatable.setMode(2);
                        }
                        else {
                            ++this.rangeCount;
                        }
                        this.currentEntry.depth = updatable.getTileY();
                        this.insertSorted(0);
                        break;
                    }
                }
                // Enemies snap to whole rows, (tileY >> 1) * tileHeight + 6, unlike the player's
                // half-row offset. With 16-pixel rows and tileY 5, an enemy gets 32 + 6 and the
                // player gets 40 + 4.
                updatable.setPosition(this.originX - this.camera[0] * this.map.tileWidth + updatable.getTileX() * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (updatable.getTileY() >> 1) * this.map.tileHeight + 6);
                updatable.update();
            }
        }
        // Inactive props are removed here; j-- keeps the loop on the element that moves into the
        // freed slot.
        for (int j = 0; j < this.props.size(); ++j) {
            final Prop prop;
            if ((prop = (Prop) this.props.elementAt(j)).active) {
                (this.currentEntry = new RenderEntry()).index = j;
                this.currentEntry.kind = 2;
                this.currentEntry.depth = prop.tileY;
                this.insertSorted(0);
            }
            else {
                this.props.removeElementAt(j--);
            }
        }
        // The companion's depth uses its y value directly, compared with the half-row depths of
        // the other entries.
        if (this.npc.isShown()) {
            (this.currentEntry = new RenderEntry()).index = 0;
            this.currentEntry.kind = 4;
            this.currentEntry.depth = this.npc.getY();
            this.insertSorted(0);
            this.npc.setPosition(this.originX - this.camera[0] * this.map.tileWidth + this.npc.getX() * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (this.npc.getY() >> 1) * this.map.tileHeight + 6);
            this.npc.update();
        }
    }

    /**
     * Starts the enemy's effect of the given kind, using the effect at the enemy's index, and
     * shows that enemy in the HUD bar.
     */
    private void applyHit(final Updatable updatable, final int index, final int kind) {
        ((AttackEffect)this.effects.elementAt(index)).trigger(kind, updatable);
        this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
    }

    /**
     * These are the player's melee moves. Each needs a row gap under 3, enough player boxes, a
     * box on the enemy, and a hit-box contact. A guarding, charging enemy blocks with action 34 and
     * takes no damage.
     */
    private void checkAttack(final Updatable updatable) {
        // Player state 9 never hits. States 2, 7, 8, 10 and 28 use reaction state 3, the others
        // 13. Damage is the player's attack times 1 (2, 7, 8, 10), 4 (11), 2 (18, 28), 3 (19, 29)
        // or 15/10 (20). States 20 and 29 need 3 player boxes instead of 2.
        switch (this.player.state) {
            case 9: {
                return;
            }
            case 2:
            case 7:
            case 8: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    // A blocked hit still refreshes the HUD bar with the enemy's unchanged health.
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)3);
                        updatable.takeDamage(this.player.getAttack());
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 10: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)3);
                        updatable.takeDamage(this.player.getAttack());
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 11: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)13);
                        updatable.takeDamage(this.player.getAttack() << 2);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 18: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)13);
                        updatable.takeDamage(this.player.getAttack() << 1);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 19: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)13);
                        updatable.takeDamage(this.player.getAttack() * 3);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 20: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 3) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)13);
                        // Integer math rounds down: an attack of 7 gives 105 / 10 = 10 damage.
                        updatable.takeDamage(this.player.getAttack() * 15 / 10);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 28: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 2) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)3);
                        updatable.takeDamage(this.player.getAttack() << 1);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
            case 29: {
                if (updatable.getTileY() >= this.player.getTileY() + 3) {
                    break;
                }
                if (updatable.getTileY() <= this.player.getTileY() - 3) {
                    break;
                }
                if (this.player.getBoxCount() < 3) {
                    break;
                }
                if (updatable.getBoxCount() <= 0) {
                    break;
                }
                if (collides(this.player, (byte)1, updatable, (byte)0)) {
                    if (updatable.isCharging() && updatable.isGuarding()) {
                        updatable.setState((byte)34);
                    }
                    else {
                        updatable.setState((byte)13);
                        updatable.takeDamage(this.player.getAttack() * 3);
                    }
                    this.setHealthBar(updatable.getPortrait(), updatable.getHealth(), updatable.getMaxHealth());
                    break;
                }
                break;
            }
        }
    }

    // Inserts the current entry into the render queue, ordered by depth.
    private void insertSorted(final int n) {
        // The new entry goes before the first entry whose depth is equal or greater, so it is
        // drawn ahead of entries on the same row. For example, [4, 8] with 6 becomes [4, 6, 8],
        // and with 10 it is appended after the last entry. On an empty queue the loop never runs
        // and the entry is dropped.
        for (int i = 0; i < this.renderQueue.size(); ++i) {
            if (this.currentEntry.depth <= ((RenderEntry) this.renderQueue.elementAt(i)).depth) {
                this.renderQueue.insertElementAt(this.currentEntry, i);
                break;
            }
            if (i == this.renderQueue.size() - 1) {
                this.renderQueue.addElement(this.currentEntry);
                break;
            }
        }
    }

    /**
     * Clears the screen each paint, then draws the view for the current state. Several states draw
     * the world, which also runs projectile hits, pickups and skill overlays, so those run at the
     * paint rate.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 5: {
                this.drawWorld(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 106, 240, 80);
                graphics.setColor(16777215);
                graphics.drawString("\u6682\u505c \u53f3\u8f6f\u952e\u8fd4\u56de", 40, 150, 0);
                break;
            }
            case 2: {
                this.drawWorld(graphics);
                break;
            }
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16174917);
                // The loading bar grows 2 pixels per loader tick from x 73; at tick 30 it is 60
                // pixels wide.
                graphics.fillRect(73, 240, this.frameCount << 1, 4);
                if (this.loadingImage != null) {
                    graphics.drawImage(this.loadingImage, 0, 0, 0);
                    break;
                }
                break;
            }
            case 1: {
                this.drawWorld(graphics);
                this.drawTopBar(graphics);
                break;
            }
            case 3: {
                this.drawWorld(graphics);
                this.drawTopBar(graphics);
                // The dialog frame sits on the bottom edge with one pixel of space below it.
                graphics.drawImage(this.dialogFrame, 0, 320 - this.dialogFrame.getHeight() - 1, 0);
                if (this.dialogBox != null) {
                    // The box advances on each paint before drawing, so the text moves at the
                    // paint rate, not the update rate.
                    this.dialogBox.advance();
                    this.dialogBox.paint(graphics);
                    break;
                }
                break;
            }
            case 9: {
                this.drawWorld(graphics);
                this.drawLetterbox(graphics);
                break;
            }
            case 10: {
                this.drawWorld(graphics);
                this.drawLetterbox(graphics);
                break;
            }
            case 4: {
                this.drawWorld(graphics);
                // Items 0 to 4 just show their highlight animation. Items 5 to 9 are confirm
                // animations that act on their last frame: 5 to 7 resume play, 8 opens the panel
                // state 12, and 9 opens the confirmation state 13.
                switch (this.menuIndex) {
                    case 0: {
                        if (this.menuAnim.getAnimation() != 0) {
                            this.menuAnim.setAnimation((byte)0);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.menuAnim.getAnimation() != 1) {
                            this.menuAnim.setAnimation((byte)1);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.menuAnim.getAnimation() != 2) {
                            this.menuAnim.setAnimation((byte)2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.menuAnim.getAnimation() != 3) {
                            this.menuAnim.setAnimation((byte)3);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.menuAnim.getAnimation() != 4) {
                            this.menuAnim.setAnimation((byte)4);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.menuAnim.getAnimation() != 5) {
                            this.menuAnim.setAnimation((byte)5);
                            break;
                        }
                        if (this.menuAnim.getFrame() == this.menuAnim.getFrameCount() - 1) {
                            if (this.state != 2) {
                                this.state = 2;
                            }
                            this.menuAnim.setActive(false);
                            // Subtracting 5 returns the index to the item that was confirmed, so
                            // reopening the menu highlights it.
                            this.menuIndex -= 5;
                        }
                        break;
                    }
                    case 6: {
                        if (this.menuAnim.getAnimation() != 6) {
                            this.menuAnim.setAnimation((byte)6);
                            break;
                        }
                        if (this.menuAnim.getFrame() == this.menuAnim.getFrameCount() - 1) {
                            if (this.state != 2) {
                                this.state = 2;
                            }
                            this.menuAnim.setActive(false);
                            this.menuIndex -= 5;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (this.menuAnim.getAnimation() != 7) {
                            this.menuAnim.setAnimation((byte)7);
                            break;
                        }
                        if (this.menuAnim.getFrame() == this.menuAnim.getFrameCount() - 1) {
                            if (this.state != 2) {
                                this.state = 2;
                            }
                            this.menuAnim.setActive(false);
                            this.menuIndex -= 5;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (this.menuAnim.getAnimation() != 8) {
                            this.menuAnim.setAnimation((byte)8);
                            break;
                        }
                        if (this.menuAnim.getFrame() == this.menuAnim.getFrameCount() - 1) {
                            if (this.state != 12) {
                                this.state = 12;
                            }
                            this.menuAnim.setActive(false);
                            this.menuIndex -= 5;
                        }
                        break;
                    }
                    case 9: {
                        if (this.menuAnim.getAnimation() != 9) {
                            this.menuAnim.setAnimation((byte)9);
                            break;
                        }
                        if (this.menuAnim.getFrame() == this.menuAnim.getFrameCount() - 1) {
                            // This case leaves menuIndex at 9 and the animation active; keyPressed
                            // in state 13 subtracts 5 on either answer.
                            this.state = 13;
                            break;
                        }
                        break;
                    }
                }
                if (this.menuAnim != null) {
                    // The menu animation advances once per paint in state 4.
                    this.menuAnim.nextFrame();
                    if (this.menuAnim.active) {
                        this.menuAnim.draw(graphics);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 6: {
                this.drawWorld(graphics);
                // The lost image is centred on x 120, half the screen width.
                graphics.drawImage(this.lostImage, 120 - this.lostImage.getWidth() / 2, 80, 0);
                graphics.drawImage(this.continueImage, 5, 240, 0);
                graphics.drawImage(this.backImage, 240 - this.backImage.getWidth() - 5, 240, 0);
                break;
            }
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.app.drawPanel(graphics);
                graphics.setColor(16777215);
                graphics.drawString("\u8fd4\u56de", 180, 290, 0);
                break;
            }
            case 13: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 65, 160, 0);
                graphics.drawString("\u662f", 5, 290, 0);
                graphics.drawString("\u5426", 219, 290, 0);
                break;
            }
            case 7: {
                this.drawWorld(graphics);
                this.drawTopBar(graphics);
                break;
            }
            case 8: {
                this.drawWorld(graphics);
                this.drawTopBar(graphics);
                break;
            }
            // Needs dialogBox to be non-null, meaning some -11 command ran earlier in the stage.
            // The box is moved and given fixed text on every paint.
            case 11: {
                this.drawWorld(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 40, 240, 100);
                graphics.setColor(16777215);
                this.dialogBox.setText("\u5df2\u901a\u5173\uff0c\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355");
                this.dialogBox.setPosition(10, 80);
                this.dialogBox.paint(graphics);
                break;
            }
        }
    }

    /**
     * Two black bars 16 pixels per count of frameCount, one from the top and one from y 280 down.
     * At 10 the top bar covers 0 to 160 and the bottom bar 120 to 320, closing the view.
     */
    private void drawLetterbox(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.frameCount << 4);
        graphics.fillRect(0, 280 - (this.frameCount << 4), 240, (this.frameCount << 4) + 40);
    }

    /**
     * Top bar 10 pixels per count of frameCount, so 50 pixels at the state-7 limit of 5.
     */
    private void drawTopBar(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, this.frameCount * 10);
    }

    /**
     * Draws tile layers 0 and 1, then every queued entry in depth order, the enemy HUD bar and the
     * skill overlays, and finally the player's panel with health, mana and skill icons. Projectile
     * hits, pickups and removing dead enemies also happen here.
     */
    private void drawWorld(final Graphics graphics) {
        this.drawTiles(graphics, (byte)0);
        this.drawTiles(graphics, (byte)1);
        graphics.setClip(0, 0, 240, 320);
        // Each paint with flashTicks above zero fills the view and counts one down, so the count
        // is measured in paints.
        if (this.flashTicks > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            --this.flashTicks;
        }
        if (this.flash) {
            if (graphics.getColor() != 0) {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 0, 240, 320);
        }
        for (int i = 0; i < this.renderQueue.size(); ++i) {
            // With only the player entry queued, the loop runs once and draws just the player.
            if (this.renderQueue.size() < 2) {
                this.player.draw(graphics);
            }
            else if (((RenderEntry) this.renderQueue.elementAt(i)).kind == 3) {
                this.player.draw(graphics);
                graphics.setColor(65280);
            }
            else if (((RenderEntry) this.renderQueue.elementAt(i)).kind == 0) {
                final Updatable updatable;
                // An enemy and the AttackEffect at the same index are drawn together, so effects
                // appear at their enemy's depth.
                if ((updatable = (Updatable) this.enemies.elementAt(((RenderEntry) this.renderQueue.elementAt(i)).index)).isAlive()) {
                    updatable.draw(graphics);
                    ((AttackEffect) this.effects.elementAt(((RenderEntry) this.renderQueue.elementAt(i)).index)).draw(graphics);
                }
            }
            else if (((RenderEntry) this.renderQueue.elementAt(i)).kind == 1) {
                final Updatable updatable = (Updatable) this.enemies.elementAt(((RenderEntry) this.renderQueue.elementAt(i)).index);
                // The projectile position follows the enemy formula: whole rows plus 6 pixels.
                updatable.getProjectile().setPosition(this.originX - this.camera[0] * this.map.tileWidth + updatable.getProjectile().getTileX() * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (updatable.getProjectile().getTileY() >> 1) * this.map.tileHeight + 6);
                updatable.getProjectile().nextFrame();
                // A projectile hits only within 3 half-rows of the player. On a hit it goes inactive
                // and deals the shooter's attack.
                if (updatable.getProjectile().getTileY() > this.player.getTileY() - 3 && updatable.getProjectile().getTileY() < this.player.getTileY() + 3 && this.player.getBoxCount() > 0 && updatable.getProjectile().getBoxCount() > 0 && overlaps(this.player, updatable.getProjectile())) {
                    updatable.getProjectile().setActive(false);
                    this.player.setState((byte)3);
                    this.player.takeDamage(updatable.getAttack());
                }
                // The projectile moves and advances its animation after the hit test, and
                // nextFrame is called twice per paint.
                updatable.getProjectile().move();
                updatable.getProjectile().nextFrame();
                updatable.getProjectile().draw(graphics);
            }
            else if (((RenderEntry) this.renderQueue.elementAt(i)).kind == 2) {
                final Prop prop = (Prop) this.props.elementAt(((RenderEntry) this.renderQueue.elementAt(i)).index);
                prop.setPosition(this.originX - this.camera[0] * this.map.tileWidth + prop.tileX * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + (prop.tileY >> 1) * this.map.tileHeight + 6);
                // A pickup is collected when it is within 2 half-rows of the player and its box
                // overlaps; it then adds its heal and mana amounts and goes inactive, and
                // updateActors removes it.
                if (prop.active && prop.tileY < this.player.getTileY() + 2 && prop.tileY > this.player.getTileY() - 2 && this.player.getBoxCount() > 0 && prop.getBoxCount() > 0 && overlaps(this.player, prop)) {
                    prop.active = false;
                    this.player.addHealth(prop.healAmount);
                    this.player.addMana(prop.manaAmount);
                }
                prop.nextFrame();
                prop.draw(graphics);
            }
            else if (((RenderEntry) this.renderQueue.elementAt(i)).kind == 4 && this.npc.isShown()) {
                this.npc.draw(graphics);
            }
        }
        // Health above 440 draws the part over 440 in a third colour over a full 220-pixel base;
        // 220 to 440 uses a second colour. For example, 300 fills 300 % 220 = 80 pixels. At 440 or
        // 220 exactly the lower scheme is used.
        if (this.healthValue > 440) {
            graphics.setClip(1, 1, 16, 16);
            graphics.drawImage(this.enemyHeadImage, 1 - 16 * this.hudFrame, 1, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(7460763);
            graphics.fillRect(18, 1, this.barWidth, 8);
            graphics.setColor(1844232);
            graphics.fillRect(18, 2, this.barWidth, 6);
            graphics.setColor(4934938);
            graphics.fillRect(19, 3, 220, 4);
            graphics.setColor(9229892);
            graphics.fillRect(19, 3, this.healthValue % 220, 4);
        }
        else if (this.healthValue > 220) {
            graphics.setClip(1, 1, 16, 16);
            graphics.drawImage(this.enemyHeadImage, 1 - 16 * this.hudFrame, 1, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(7460763);
            graphics.fillRect(18, 1, this.barWidth, 8);
            graphics.setColor(1844232);
            graphics.fillRect(18, 2, this.barWidth, 6);
            graphics.setColor(7026213);
            graphics.fillRect(19, 3, 220, 4);
            graphics.setColor(215064878);
            graphics.fillRect(19, 3, this.healthValue % 220, 4);
        }
        else if (this.healthValue > 0) {
            graphics.setClip(1, 1, 16, 16);
            graphics.drawImage(this.enemyHeadImage, 1 - 16 * this.hudFrame, 1, 0);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(7460763);
            graphics.fillRect(18, 1, this.barWidth + 2, 8);
            graphics.setColor(1844232);
            graphics.fillRect(18, 2, this.barWidth + 2, 6);
            graphics.setColor(6881292);
            graphics.fillRect(19, 3, this.barWidth, 4);
            graphics.setColor(16718619);
            graphics.fillRect(19, 3, this.healthValue, 4);
        }
        graphics.setClip(0, 0, 240, 320);
        // Scans from the end and removes only the first dead enemy found, so several dead enemies
        // take several paints to clear.
        for (int j = this.enemies.size() - 1; j >= 0; --j) {
            if (!((Updatable) this.enemies.elementAt(j)).isAlive()) {
                this.enemies.removeElementAt(j);
                break;
            }
        }
        // The first active paint only selects animation 0; later paints play it, and the last
        // frame resets the player's mode and hides the overlay. The light and ice overlays work
        // the same way.
        if (this.fireSprite.active) {
            if (this.fireSprite.getAnimation() != 0) {
                this.fireSprite.setAnimation((byte)0);
            }
            else {
                this.fireSprite.nextFrame();
                this.fireSprite.draw(graphics);
                if (this.fireSprite.getFrame() == this.fireSprite.getFrameCount() - 1) {
                    this.player.setMode(0);
                    this.fireSprite.setActive(false);
                }
            }
        }
        if (this.lightSprite.active) {
            if (this.lightSprite.getAnimation() != 0) {
                this.lightSprite.setAnimation((byte)0);
            }
            else {
                this.lightSprite.nextFrame();
                this.lightSprite.draw(graphics);
                if (this.lightSprite.getFrame() == this.lightSprite.getFrameCount() - 1) {
                    this.player.setMode(0);
                    this.lightSprite.setActive(false);
                }
            }
        }
        if (this.iceSprite.active) {
            if (this.iceSprite.getAnimation() != 0) {
                this.iceSprite.setAnimation((byte)0);
            }
            else {
                this.iceSprite.nextFrame();
                this.iceSprite.draw(graphics);
                if (this.iceSprite.getFrame() == this.iceSprite.getFrameCount() - 1) {
                    this.player.setMode(0);
                    this.iceSprite.setActive(false);
                }
            }
        }
        // The head banner tests for its last frame before advancing, so it deactivates on the
        // paint that shows that frame.
        if (this.headSprite.active) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 119, 240, 51);
            this.headSprite.draw(graphics);
            if (this.headSprite.getFrame() == this.headSprite.getFrameCount() - 1) {
                this.headSprite.setActive(false);
            }
            this.headSprite.nextFrame();
        }
        // The panel band starts 5 pixels below the top of faceImage, filling behind it, and the
        // face image is drawn over the bars afterwards.
        graphics.setColor(4657199);
        graphics.fillRect(0, 320 - this.faceImage.getHeight() + 5, 240, this.faceImage.getHeight() - 5);
        // The clip keeps the health stripes within 149 pixels, the same width scaleHealth gives
        // for a value of 100.
        graphics.setClip(64, 268, 149, 7);
        graphics.setColor(16738443);
        // Four stripes of rows 1, 1, 3 and 2 pixels build the bar, each as wide as the scaled
        // health.
        graphics.fillRect(64, 268, scaleHealth(this.player.getHealth()), 1);
        graphics.setColor(16485798);
        graphics.fillRect(64, 269, scaleHealth(this.player.getHealth()), 1);
        graphics.setColor(12981815);
        graphics.fillRect(64, 270, scaleHealth(this.player.getHealth()), 3);
        graphics.setColor(15014980);
        graphics.fillRect(64, 273, scaleHealth(this.player.getHealth()), 2);
        // The mana bar uses a 128-pixel clip matching scaleMana's full width, at y 278 below the
        // health bar.
        graphics.setClip(64, 278, 128, 7);
        graphics.setColor(3677413);
        graphics.fillRect(64, 278, scaleMana(this.player.getMana()), 1);
        graphics.setColor(8349951);
        graphics.fillRect(64, 279, scaleMana(this.player.getMana()), 1);
        graphics.setColor(2954950);
        graphics.fillRect(64, 280, scaleMana(this.player.getMana()), 3);
        graphics.setColor(3677413);
        graphics.fillRect(64, 283, scaleMana(this.player.getMana()), 2);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.faceImage, 0, 320 - this.faceImage.getHeight(), 0);
        // Each skill icon shows once mana exceeds the threshold keyPressed checks before allowing
        // that skill.
        if (this.player.getMana() > 24) {
            graphics.drawImage(this.hfImage, 83, 299, 0);
        }
        if (this.player.getMana() > 49) {
            graphics.drawImage(this.hlImage, 102, 299, 0);
        }
        if (this.player.getMana() > 99) {
            graphics.drawImage(this.hbImage, 121, 299, 0);
        }
        if (this.player.getMana() > 21) {
            graphics.drawImage(this.hsImage, 172, 299, 0);
        }
        if (this.player.getMana() > 31) {
            graphics.drawImage(this.hpImage, 191, 299, 0);
        }
    }

    /**
     * Maps health 0 to 100 onto 0 to 149 pixels; 100 gives 149.
     */
    private static int scaleHealth(final int value) {
        return scaleBar(value, 100, 149);
    }

    /**
     * Maps mana 0 to 100 onto 0 to 128 pixels; 50 gives 64.
     */
    private static int scaleMana(final int value) {
        return scaleBar(value, 100, 128);
    }

    /**
     * This scales a 0-100 value to width, with 10 fraction bits to keep precision. max is not
     * used. For example, 50 with width 149 gives (51200*149/100) >> 10 = 74.
     */
    private static int scaleBar(final int value, final int max, final int width) {
        return (value << 10) * width / 100 >> 10;
    }

    /**
     * Turning the flash on requests a collection each time; turning it off only writes the field
     * if it is set.
     */
    public final void setFlash(final boolean on) {
        if (on) {
            System.gc();
            this.flash = on;
            return;
        }
        if (this.flash) {
            this.flash = on;
        }
    }

    /**
     * Draws one tile layer for the visible rows and columns. drawWorld calls it twice per paint,
     * so flickerTimer steps twice per paint and animated tiles switch frames about every 5 paints.
     */
    private void drawTiles(final Graphics graphics, final byte layer) {
        if (this.flickerTimer == 0) {
            this.flickerTimer = 20;
        }
        else {
            --this.flickerTimer;
        }
        // Rows run from the camera's bottom map row minus halfViewH up to that row, not included.
        // Columns run from camera[0] - halfViewW to camera[0] + halfViewW, not included; camera 9
        // and halfViewW 9 give columns 0 to 17.
        for (int i = (this.camera[1] >> 1) - this.halfViewH; i < this.camera[1] >> 1; ++i) {
            for (int j = this.camera[0] - this.halfViewW; j < this.halfViewW + this.camera[0]; ++j) {
                // Negative layer values are empty cells and draw nothing.
                if (this.map.layers[layer][j][i] >= 0) {
                    final int tile = this.map.layers[layer][j][i];
                    // Each cell is clipped to one tile, and the whole tileset is drawn shifted so
                    // the wanted tile falls in the clip.
                    graphics.setClip(this.originX - this.camera[0] * this.map.tileWidth + j * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + i * this.map.tileHeight, this.map.tileWidth, this.map.tileHeight);
                    if (tile > 1000) {
                        // Animated tiles alternate between two tileset frames.
                        for (int k = 0; k < this.map.tileProps.length; ++k) {
                            // A tileProps row maps the animated id in column 3 to tileset tiles in
                            // columns 1 and 2, used for the first and second halves of the flicker
                            // cycle.
                            if (tile == this.map.tileProps[k][3]) {
                                if (this.flickerTimer > 10) {
                                    graphics.drawImage(this.tileset, this.originX - this.camera[0] * this.map.tileWidth + j * this.map.tileWidth - this.map.tileProps[k][1] % (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + i * this.map.tileHeight - this.map.tileProps[k][1] / (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileHeight, 0);
                                }
                                else {
                                    graphics.drawImage(this.tileset, this.originX - this.camera[0] * this.map.tileWidth + j * this.map.tileWidth - this.map.tileProps[k][2] % (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + i * this.map.tileHeight - this.map.tileProps[k][2] / (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileHeight, 0);
                                }
                            }
                        }
                    }
                    else if (tile >= 0) {
                        // Tile index becomes tileset column index % tilesPerRow and row index /
                        // tilesPerRow. A 160-pixel tileset of 16-pixel tiles has 10 per row, so
                        // tile 23 is column 3, row 2, drawn shifted 48 pixels left and 32 up.
                        graphics.drawImage(this.tileset, this.originX - this.camera[0] * this.map.tileWidth + j * this.map.tileWidth - tile % (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileWidth, this.originY - (this.camera[1] * this.map.tileHeight >> 1) + i * this.map.tileHeight - tile / (this.tileset.getWidth() / this.map.tileWidth) * this.map.tileHeight, 0);
                    }
                }
            }
        }
    }

    /**
     * Moves the player one column left or right. Near the map edges, or when the player is off the
     * centre column, the player steps and the camera stays; otherwise the camera moves one column
     * and the player's column is set to the camera's, keeping the player centred.
     */
    public final void moveX(final int step) {
        if (this.scrolling) {
            if (step < 0) {
                // In scrolling mode, once the camera is scrollMargin columns or more left of
                // scrollLimit it stops following left and the player may step only while its
                // column is above 2.
                if (this.camera[0] <= this.scrollLimit - this.scrollMargin) {
                    if (this.player.getTileX() > 2 && this.canMoveLeftTile()) {
                        this.player.stepX(-1);
                    }
                }
                else if (this.camera[0] <= this.halfViewW + 2) {
                    if (this.player.getTileX() <= 2) {
                        return;
                    }
                    if (this.canMoveLeftTile()) {
                        this.player.stepX(-1);
                    }
                }
                else if (this.canMoveLeftTile()) {
                    if (this.player.getTileX() > this.camera[0]) {
                        this.player.stepX(-1);
                    }
                    else {
                        --this.camera[0];
                        this.player.setTileX(this.camera[0]);
                    }
                }
            }
            else {
                if (step <= 0) {
                    return;
                }
                // In scrolling mode the camera follows right only while below scrollLimit. At or
                // past it, the player may only step right until 2 columns before the view's half
                // width.
                if (this.camera[0] < this.scrollLimit) {
                    // The camera never passes 3 columns before the right map edge. Within
                    // halfViewW + 3 of that edge the player steps and the camera stays.
                    if (this.camera[0] >= this.map.layers[2].length - 3) {
                        return;
                    }
                    if (this.camera[0] >= this.map.layers[2].length - this.halfViewW - 3) {
                        if (this.canMoveRightTile()) {
                            this.player.stepX(1);
                        }
                    }
                    else if (this.canMoveRightTile()) {
                        if (this.player.getTileX() < this.camera[0]) {
                            this.player.stepX(1);
                        }
                        else {
                            ++this.camera[0];
                            this.player.setTileX(this.camera[0]);
                        }
                    }
                }
                else if (this.player.getTileX() - this.camera[0] < this.halfViewW - 2 && this.canMoveRightTile()) {
                    this.player.stepX(1);
                }
            }
        }
        else if (step < 0) {
            // Without scrolling the camera stops at halfViewW + 2 on the left, and the player may
            // still step left while its column is above 1.
            if (this.camera[0] <= this.halfViewW + 2) {
                if (this.player.getTileX() <= 1) {
                    return;
                }
                if (this.canMoveLeftTile()) {
                    this.player.stepX(-1);
                }
            }
            else if (this.canMoveLeftTile()) {
                if (this.player.getTileX() > this.camera[0]) {
                    this.player.stepX(-1);
                }
                else {
                    --this.camera[0];
                    this.player.setTileX(this.camera[0]);
                }
            }
        }
        else if (step > 0) {
            if (this.camera[0] >= this.map.layers[2].length - 3) {
                return;
            }
            if (this.camera[0] >= this.map.layers[2].length - this.halfViewW - 3) {
                if (this.canMoveRightTile()) {
                    this.player.stepX(1);
                }
            }
            else if (this.canMoveRightTile()) {
                if (this.player.getTileX() < this.camera[0]) {
                    this.player.stepX(1);
                }
                else {
                    ++this.camera[0];
                    this.player.setTileX(this.camera[0]);
                }
            }
        }
    }

    /**
     * The player covers columns tileX - 1 and tileX, so a right move checks column tileX + 1 on
     * the player's map row, within the map width.
     */
    private boolean canMoveRightTile() {
        return this.player.getTileX() + 1 < this.map.layers[0].length && this.map.layers[2][this.player.getTileX() + 1][this.player.getTileY() >> 1] < this.blockedTile;
    }

    /**
     * A left move checks column tileX - 2, the first column left of the player's two, and needs
     * tileX above 2 so that index stays valid.
     */
    private boolean canMoveLeftTile() {
        return this.player.getTileX() > 2 && this.map.layers[2][this.player.getTileX() - 2][this.player.getTileY() >> 1] < this.blockedTile;
    }

    /**
     * A down move checks both player columns on the next map row and keeps the player above the
     * last two rows.
     */
    private boolean canMoveDownTile() {
        return this.player.getTileY() >> 1 < this.map.layers[0][0].length - 2 && this.map.layers[2][this.player.getTileX() - 1][(this.player.getTileY() >> 1) + 1] < this.blockedTile && this.map.layers[2][this.player.getTileX()][(this.player.getTileY() >> 1) + 1] < this.blockedTile;
    }

    /**
     * An up move checks both player columns on the previous map row and keeps the player below map
     * row 1.
     */
    private boolean canMoveUpTile() {
        return this.player.getTileY() >> 1 > 1 && this.map.layers[2][this.player.getTileX() - 1][(this.player.getTileY() >> 1) - 1] < this.blockedTile && this.map.layers[2][this.player.getTileX()][(this.player.getTileY() >> 1) - 1] < this.blockedTile;
    }

    /**
     * Enemy version of the right test; it requires tileX + 2 to be inside the map, one more column
     * of space than the player test.
     */
    public final boolean canStepRight(final Updatable updatable) {
        return updatable.getTileX() + 2 < this.map.layers[0].length && this.map.layers[2][updatable.getTileX() + 1][updatable.getTileY() >> 1] < this.blockedTile;
    }

    /**
     * Enemy version of the left test; the enemy needs tileX above 3, one column more margin than
     * the player.
     */
    public final boolean canStepLeft(final Updatable updatable) {
        return updatable.getTileX() > 3 && this.map.layers[2][updatable.getTileX() - 2][updatable.getTileY() >> 1] < this.blockedTile;
    }

    public final boolean canStepDown(final Updatable updatable) {
        return updatable.getTileY() >> 1 < this.map.layers[0][0].length - 2 && this.map.layers[2][updatable.getTileX() - 1][(updatable.getTileY() >> 1) + 1] < this.blockedTile && this.map.layers[2][updatable.getTileX()][(updatable.getTileY() >> 1) + 1] < this.blockedTile;
    }

    /**
     * Enemy version of the up test; the enemy must stay below map row 2, one row lower than the
     * player's limit.
     */
    public final boolean canStepUp(final Updatable updatable) {
        return updatable.getTileY() >> 1 > 2 && this.map.layers[2][updatable.getTileX() - 1][(updatable.getTileY() >> 1) - 1] < this.blockedTile && this.map.layers[2][updatable.getTileX()][(updatable.getTileY() >> 1) - 1] < this.blockedTile;
    }

    /**
     * Moves the player one step up or down. If the whole map height fits in the view, the camera
     * never moves. Otherwise the camera shifts with the player once the player gets within
     * halfViewH / 2 rows of the view's edge.
     */
    public final void moveY(final int step) {
        if (this.halfViewH >= this.map.layers[0][0].length) {
            if (step < 0) {
                if (this.canMoveUpTile()) {
                    this.player.stepY(-1);
                }
            }
            else if (step > 0 && this.canMoveDownTile()) {
                this.player.stepY(1);
            }
        }
        else if (step < 0) {
            // With the camera at the top of the map the player steps up alone.
            if (this.camera[1] >> 1 <= this.halfViewH) {
                if (this.canMoveUpTile()) {
                    this.player.stepY(-1);
                }
            }
            else if (this.canMoveUpTile()) {
                // The player steps while its map row is less than halfViewH / 2 rows above the
                // camera's bottom row. With halfViewH 16, being 8 or more rows above moves the
                // camera up with it.
                if ((this.player.getTileY() >> 1) - (this.camera[1] >> 1) > -(this.halfViewH >> 1)) {
                    this.player.stepY(-1);
                }
                else {
                    this.shiftCamera(-1);
                    this.player.stepY(-1);
                }
            }
        }
        else {
            if (step <= 0) {
                return;
            }
            // Below the bottom of the map range the camera may follow down; past it the player
            // steps down only while above the camera's bottom row.
            if (this.camera[1] >> 1 < this.map.layers[0][0].length) {
                if (this.canMoveDownTile()) {
                    if ((this.player.getTileY() >> 1) - (this.camera[1] >> 1) < -(this.halfViewH >> 1)) {
                        this.player.stepY(1);
                    }
                    else {
                        this.shiftCamera(1);
                        this.player.stepY(1);
                    }
                }
            }
            else if (this.canMoveDownTile() && this.player.getTileY() >> 1 < this.camera[1] >> 1) {
                this.player.stepY(1);
            }
        }
    }

    /**
     * Moves the camera one half-row, keeping its map row between halfViewH and the map height
     * minus one.
     */
    private void shiftCamera(final int step) {
        if (step < 0) {
            if (this.camera[1] >> 1 > this.halfViewH) {
                --this.camera[1];
            }
        }
        else if (step > 0 && this.camera[1] >> 1 < this.map.layers[0][0].length - 1) {
            ++this.camera[1];
        }
    }

    // Hit-box overlap test; shape 2 mirrors a box around the sprite's x.
    private static boolean collides(final Sprite sprite, final byte box, final Updatable updatable, final byte otherBox) {
        if (sprite.getShape() == 2) {
            if (updatable.getShape() == 2) {
                // With shape 2 a box is mirrored about the sprite's x, so its left edge is 2x -
                // min - size and its right edge 2x - min. For x 100, min 110 and size 20 it spans
                // 70 to 90.
                if (2 * sprite.getX() - sprite.getMin(box) - sprite.getSize(box) + sprite.getSize(box) < 2 * updatable.getX() - updatable.getMin(otherBox) - updatable.getSize(otherBox)) {
                    return false;
                }
                if (2 * updatable.getX() - updatable.getMin(otherBox) - updatable.getSize(otherBox) + updatable.getSize(otherBox) < 2 * sprite.getX() - sprite.getMin(box) - sprite.getSize(box)) {
                    return false;
                }
                // Vertical extents are never mirrored. All comparisons are strict, so boxes that
                // only touch at an edge still count as overlapping.
                if (sprite.getLow(box) + sprite.getExtent(box) < updatable.getLow(otherBox)) {
                    return false;
                }
                if (updatable.getLow(otherBox) + updatable.getExtent(otherBox) < sprite.getLow(box)) {
                    return false;
                }
                return true;
            }
            else {
                if (2 * sprite.getX() - sprite.getMin(box) - sprite.getSize(box) + sprite.getSize(box) < updatable.getMin(otherBox)) {
                    return false;
                }
                if (updatable.getMin(otherBox) + updatable.getSize(otherBox) < 2 * sprite.getX() - sprite.getMin(box) - sprite.getSize(box)) {
                    return false;
                }
                if (sprite.getLow(box) + sprite.getExtent(box) < updatable.getLow(otherBox)) {
                    return false;
                }
                if (updatable.getLow(otherBox) + updatable.getExtent(otherBox) < sprite.getLow(box)) {
                    return false;
                }
                return true;
            }
        }
        else if (updatable.getShape() == 2) {
            if (sprite.getMin(box) + sprite.getSize(box) < 2 * updatable.getX() - updatable.getMin(otherBox) - updatable.getSize(otherBox)) {
                return false;
            }
            if (2 * updatable.getX() - updatable.getMin(otherBox) - updatable.getSize(otherBox) + updatable.getSize(otherBox) < sprite.getMin(box)) {
                return false;
            }
            if (sprite.getLow(box) + sprite.getExtent(box) < updatable.getLow(otherBox)) {
                return false;
            }
            if (updatable.getLow(otherBox) + updatable.getExtent(otherBox) < sprite.getLow(box)) {
                return false;
            }
            return true;
        }
        else {
            if (sprite.getMin(box) + sprite.getSize(box) < updatable.getMin(otherBox)) {
                return false;
            }
            if (updatable.getMin(otherBox) + updatable.getSize(otherBox) < sprite.getMin(box)) {
                return false;
            }
            if (sprite.getLow(box) + sprite.getExtent(box) < updatable.getLow(otherBox)) {
                return false;
            }
            if (updatable.getLow(otherBox) + updatable.getExtent(otherBox) < sprite.getLow(box)) {
                return false;
            }
            return true;
        }
    }

    // Same test as collides, on hit-box 0 of both sides.
    private static boolean overlaps(final Sprite sprite, final Projectile other) {
        if (sprite.getShape() == 2) {
            if (other.getShape() == 2) {
                if (2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0) + sprite.getSize(0) < 2 * other.getX() - other.getMin(0) - other.getSize(0)) {
                    return false;
                }
                if (2 * other.getX() - other.getMin(0) - other.getSize(0) + other.getSize(0) < 2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0)) {
                    return false;
                }
            }
            else {
                if (2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0) + sprite.getSize(0) < other.getMin(0)) {
                    return false;
                }
                if (other.getMin(0) + other.getSize(0) < 2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0)) {
                    return false;
                }
            }
        }
        else if (other.getShape() == 2) {
            if (sprite.getMin(0) + sprite.getSize(0) < 2 * other.getX() - other.getMin(0) - other.getSize(0)) {
                return false;
            }
            if (2 * other.getX() - other.getMin(0) - other.getSize(0) + other.getSize(0) < sprite.getMin(0)) {
                return false;
            }
        }
        else {
            if (sprite.getMin(0) + sprite.getSize(0) < other.getMin(0)) {
                return false;
            }
            if (other.getMin(0) + other.getSize(0) < sprite.getMin(0)) {
                return false;
            }
        }
        // The vertical test is shared by all four horizontal shape cases and, like the horizontal
        // tests, counts edge contact as overlap.
        if (sprite.getLow(0) + sprite.getExtent(0) < other.getLow(0)) {
            return false;
        }
        if (other.getLow(0) + other.getExtent(0) < sprite.getLow(0)) {
            return false;
        }
        return true;
    }

    // Same test as collides, on hit-box 0 of both sides.
    private static boolean overlaps(final Sprite sprite, final Sprite other) {
        if (sprite.getShape() == 2) {
            if (other.getShape() == 2) {
                if (2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0) + sprite.getSize(0) < 2 * other.getX() - other.getMin(0) - other.getSize(0)) {
                    return false;
                }
                if (2 * other.getX() - other.getMin(0) - other.getSize(0) + other.getSize(0) < 2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0)) {
                    return false;
                }
            }
            else {
                if (2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0) + sprite.getSize(0) < other.getMin(0)) {
                    return false;
                }
                if (other.getMin(0) + other.getSize(0) < 2 * sprite.getX() - sprite.getMin(0) - sprite.getSize(0)) {
                    return false;
                }
            }
        }
        else if (other.getShape() == 2) {
            if (sprite.getMin(0) + sprite.getSize(0) < 2 * other.getX() - other.getMin(0) - other.getSize(0)) {
                return false;
            }
            if (2 * other.getX() - other.getMin(0) - other.getSize(0) + other.getSize(0) < sprite.getMin(0)) {
                return false;
            }
        }
        else {
            if (sprite.getMin(0) + sprite.getSize(0) < other.getMin(0)) {
                return false;
            }
            if (other.getMin(0) + other.getSize(0) < sprite.getMin(0)) {
                return false;
            }
        }
        if (sprite.getLow(0) + sprite.getExtent(0) < other.getLow(0)) {
            return false;
        }
        if (other.getLow(0) + other.getExtent(0) < sprite.getLow(0)) {
            return false;
        }
        return true;
    }

    /**
     * Converts the key to an action bit and ORs it into keyState, which update reads for held
     * movement, then handles the press for the current state. Loading and the timed transition
     * states ignore presses.
     */
    public final void keyPressed(final int keyCode) {
        final int action = keyToAction(keyCode);
        this.keyState |= action;
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                // Action 2048 opens the menu and action 4096 pauses, even during a cutscene.
                if (action == 2048 && this.state != 4) {
                    this.state = 4;
                }
                if (action == 4096 && this.state != 5) {
                    this.state = 5;
                    break;
                }
                break;
            }
            // In the panel screen only action 4096 does anything, returning to the menu.
            case 12: {
                switch (action) {
                    case 4096: {
                        this.state = 4;
                        break;
                    }
                }
                break;
            }
            // On the confirmation screen action 2048 leaves for a new menu scene, and action 4096
            // goes back to the in-game menu on its confirmed item.
            case 13: {
                switch (action) {
                    case 2048: {
                        this.menuAnim.setActive(false);
                        this.menuIndex -= 5;
                        this.app.scene = this.app.createMenu();
                        break;
                    }
                    case 4096: {
                        this.state = 4;
                        this.menuIndex -= 5;
                        break;
                    }
                }
                break;
            }
            case 11: {
                this.app.scene = this.app.createMenu();
                break;
            }
            case 3: {
                if (action == 262144) {
                    if (this.dialogOffset + this.dialogIndex >= this.dialogEnd) {
                        this.dialogOffset = 0;
                        ++this.dialogIndex;
                        this.runScript(this.script, this.scriptPos);
                    }
                    else {
                        ++this.dialogOffset;
                        this.dialogText = this.dialogLines[this.dialogIndex + this.dialogOffset];
                        if (this.dialogBox != null) {
                            this.dialogBox.setText(this.dialogText);
                        }
                    }
                }
                else if (action == 2048 && this.state != 4) {
                    this.state = 4;
                }
                if (action == 4096 && this.state != 5) {
                    this.state = 5;
                    break;
                }
                break;
            }
            // On the lost screen, action 2048 or 262144 restores full health and restarts the
            // stage from loading, keeping frameCount as it is; action 4096 leaves for the menu.
            case 6: {
                switch (action) {
                    case 2048:
                    case 262144: {
                        this.player.setHealth(100);
                        this.player.setDying(false);
                        this.player.setState((byte)0);
                        this.player.facingLeft = false;
                        this.scriptPos = 0;
                        this.loadLevel(this.app.stage);
                        if (this.state != 0) {
                            this.state = 0;
                            break;
                        }
                        break;
                    }
                    case 4096: {
                        this.app.scene = this.app.createMenu();
                        break;
                    }
                }
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                break;
            }
            // Action 4096 always resumes in play state 2, whichever state the pause was entered
            // from.
            case 5: {
                switch (action) {
                    case 4096: {
                        if (this.state != 2) {
                            this.state = 2;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Menu keys: action 1 moves up and 2 moves down around a ring of items 0, music, 3 and
            // 4, where the music slot is item 1 or 2 depending on app.musicOn. Confirm adds 5, and
            // action 4096 resumes play.
            case 4: {
                switch (this.menuIndex) {
                    case 0: {
                        switch (action) {
                            case 1: {
                                this.menuIndex = 4;
                                return;
                            }
                            case 2: {
                                // Moving down from item 0 lands on 1 or 2 depending on whether
                                // music is on; items 1 and 2 are music on and off.
                                if (this.app.musicOn) {
                                    this.menuIndex = 1;
                                    return;
                                }
                                this.menuIndex = 2;
                                return;
                            }
                            case 2048:
                            case 262144: {
                                this.menuIndex += 5;
                                return;
                            }
                            case 4096: {
                                this.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (action) {
                            case 1: {
                                this.menuIndex = 0;
                                return;
                            }
                            case 2: {
                                this.menuIndex = 3;
                                return;
                            }
                            case 4:
                            case 8: {
                                // Left or right on the music item turns music off and shows the
                                // off item; on that item, those keys or confirm turn it back on.
                                this.app.setMusic(false);
                                this.menuIndex = 2;
                                return;
                            }
                            case 4096: {
                                this.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (action) {
                            case 1: {
                                this.menuIndex = 0;
                                return;
                            }
                            case 2: {
                                this.menuIndex = 3;
                                return;
                            }
                            case 4:
                            case 8:
                            case 2048:
                            case 262144: {
                                this.menuIndex = 1;
                                this.app.setMusic(true);
                                return;
                            }
                            case 4096: {
                                this.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        switch (action) {
                            case 1: {
                                if (this.app.musicOn) {
                                    this.menuIndex = 1;
                                    return;
                                }
                                this.menuIndex = 2;
                                return;
                            }
                            case 2: {
                                this.menuIndex = 4;
                                return;
                            }
                            case 2048:
                            case 262144: {
                                this.menuIndex += 5;
                                return;
                            }
                            case 4096: {
                                this.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 4: {
                        switch (action) {
                            case 1: {
                                this.menuIndex = 3;
                                return;
                            }
                            case 2: {
                                this.menuIndex = 0;
                                return;
                            }
                            case 2048:
                            case 262144: {
                                this.menuIndex += 5;
                                return;
                            }
                            case 4096: {
                                this.state = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                break;
            }
            // Play input is taken only in phase 0. States 0 and 1 take moves, skills and starters,
            // and attack states 2, 7, 8, 9 and 10 chain into the next move. Menu and pause keys
            // are also read only in this phase.
            case 2: {
                if (this.player.getPhase() == 0) {
                    switch (this.player.state) {
                        case 1: {
                            if (action == 2) {
                                if (this.moveLatch[0] != 2) {
                                    this.moveLatch[0] = 2;
                                }
                            }
                            else if (action == 1) {
                                if (this.moveLatch[0] != 1) {
                                    this.moveLatch[0] = 1;
                                }
                            }
                            else if (action == 8) {
                                if (this.player.facingLeft) {
                                    this.player.facingLeft = false;
                                }
                                else if (this.moveLatch[1] != 1) {
                                    this.moveLatch[1] = 1;
                                }
                            }
                            else if (action == 4) {
                                if (!this.player.facingLeft) {
                                    this.player.facingLeft = true;
                                }
                                else if (this.moveLatch[1] != 2) {
                                    this.moveLatch[1] = 2;
                                }
                            }
                            else if (action == 32) {
                                // Action 32 starts the state-20 attack with no mana cost.
                                this.player.setState((byte)20);
                            }
                            else if (action == 64) {
                                // Skill costs: action 64 needs over 99 mana and uses 94, so 100
                                // leaves 6. Action 128 needs over 24 and uses 24, and action 256
                                // needs over 49 and uses 44.
                                if (this.player.getMana() > 99) {
                                    this.player.setState((byte)25);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-94);
                                }
                            }
                            else if (action == 128) {
                                if (this.player.getMana() > 24) {
                                    this.player.setState((byte)26);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-24);
                                }
                            }
                            else if (action == 256) {
                                if (this.player.getMana() > 49) {
                                    this.player.setState((byte)27);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-44);
                                }
                            }
                            else if (action == 262144) {
                                if (this.player.state != 2) {
                                    this.player.setState((byte)2);
                                }
                            }
                            else if (action == 512) {
                                // Action 512 needs over 21 mana and uses 20, and action 1024 needs
                                // over 31 and uses 30; neither starts a banner or flash.
                                if (this.player.getMana() > 21) {
                                    this.player.setState((byte)28);
                                    this.player.addMana(-20);
                                }
                            }
                            else if (action == 1024 && this.player.getMana() > 31) {
                                this.player.setState((byte)29);
                                this.player.addMana(-30);
                            }
                            break;
                        }
                        case 2: {
                            if (action == 262144) {
                                if (this.player.state == 2) {
                                    this.player.setState((byte)7);
                                }
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (action == 262144) {
                                // A link is accepted only once the sprite is already showing the
                                // animation of the current state.
                                if (this.player.state == 7 && this.player.getAnimation() == 7) {
                                    this.player.setState((byte)8);
                                }
                                break;
                            }
                            break;
                        }
                        case 10: {
                            if (action == 64) {
                                if (this.player.state == 10 && this.player.getAnimation() == 10) {
                                    this.player.setState((byte)11);
                                }
                                break;
                            }
                            break;
                        }
                        case 9: {
                            if (action == 262144) {
                                if (this.player.state == 9 && this.player.getAnimation() == 9) {
                                    this.player.setState((byte)10);
                                }
                                break;
                            }
                            break;
                        }
                        // From state 8, action 32 links to 9, action 262144 to 18 and action 64 to
                        // 19.
                        case 8: {
                            if (action == 32) {
                                if (this.player.state == 8 && this.player.getAnimation() == 8) {
                                    this.player.setState((byte)9);
                                }
                            }
                            else if (action == 262144) {
                                if (this.player.state == 8 && this.player.getAnimation() == 8) {
                                    this.player.setState((byte)18);
                                }
                            }
                            else if (action == 64 && this.player.state == 8 && this.player.getAnimation() == 8) {
                                this.player.setState((byte)19);
                            }
                            break;
                        }
                        case 0: {
                            if (action == 2) {
                                if (this.moveLatch[0] != 2) {
                                    this.moveLatch[0] = 2;
                                }
                            }
                            else if (action == 1) {
                                if (this.moveLatch[0] != 1) {
                                    this.moveLatch[0] = 1;
                                }
                            }
                            else if (action == 8) {
                                if (this.player.facingLeft) {
                                    this.player.facingLeft = false;
                                }
                                else if (this.moveLatch[1] != 1) {
                                    this.moveLatch[1] = 1;
                                }
                            }
                            else if (action == 4) {
                                if (!this.player.facingLeft) {
                                    this.player.facingLeft = true;
                                }
                                else if (this.moveLatch[1] != 2) {
                                    this.moveLatch[1] = 2;
                                }
                            }
                            else if (action == 32) {
                                this.player.setState((byte)20);
                            }
                            else if (action == 64) {
                                if (this.player.getMana() > 99) {
                                    this.player.setState((byte)25);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-94);
                                }
                            }
                            else if (action == 128) {
                                if (this.player.getMana() > 24) {
                                    this.player.setState((byte)26);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-24);
                                }
                            }
                            else if (action == 256) {
                                if (this.player.getMana() > 49) {
                                    this.player.setState((byte)27);
                                    this.headSprite.setActive(true);
                                    this.setFlash(true);
                                    this.player.addMana(-44);
                                }
                            }
                            else if (action == 262144) {
                                if (this.player.state != 2) {
                                    this.player.setState((byte)2);
                                }
                            }
                            else if (action == 512) {
                                if (this.player.getMana() > 21) {
                                    this.player.setState((byte)28);
                                    this.player.addMana(-20);
                                }
                            }
                            else if (action == 1024 && this.player.getMana() > 31) {
                                this.player.setState((byte)29);
                                this.player.addMana(-30);
                            }
                            break;
                        }
                    }
                    if (action == 2048 && this.state != 4) {
                        this.state = 4;
                    }
                    if (action == 4096 && this.state != 5) {
                        this.state = 5;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Clears the released bit, but clears both latches on any release. A walk stops, and update
     * re-latches it on the next tick only if keyState then holds exactly one direction bit.
     */
    public final void keyReleased(final int keyCode) {
        final int action = keyToAction(keyCode);
        this.keyState &= ~action;
        if (this.moveLatch[0] != 0) {
            this.moveLatch[0] = 0;
        }
        if (this.moveLatch[1] != 0) {
            this.moveLatch[1] = 0;
        }
    }

    /**
     * Clears every held bit, which stops update from latching movement until keys are pressed
     * again.
     */
    public final void resetKeys() {
        this.keyState = 0;
    }

    static {
        // Loads the medium plain system font once for the class.
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameCanvas.font.stringWidth("\u4e2d");
        GameCanvas.font.getHeight();
    }
}
