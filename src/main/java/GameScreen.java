/*
 * Runs a game on a full-screen MIDP Canvas as a state machine keyed by the static screen id.
 * screenTick counts frames on timed screens and is the cursor on menus and lists. The constructor
 * starts a thread whose run loop updates the current screen, then calls repaint and
 * serviceRepaints so that paint finishes before the loop sleeps out its period. keyPressed folds
 * digit keys onto negative direction codes and dispatches per screen, and several paint branches
 * also advance screenTick or switch screens. setScreen records prevScreen, resets screenTick and
 * loads the images the target needs, while leaving a panel nulls them and calls System.gc.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Timed screens chain as follows: 0 moves to 21 after 30 painted frames, a key on 21 moves to 1, 1
 * moves to 2 after 70 frames, and 2 moves to the main menu 6 once loading reaches loadTotal. In
 * play (24) the panels 17, 18, 20, 19 and 25 form a row of tabs stepped with the -4 and -3 codes
 * in that order. Each of those panels returns to play with -7.
 */
public final class GameScreen
extends Canvas
implements Runnable {
    /**
     * Logo shown on screen 0 and, while prevScreen is 0, behind the sound prompt. The loading step
     * entered from screen 1 sets it to null.
     */
    private Image logoImage;
    /**
     * Nine logo frames. Screen 1 draws the last one whole and picks pieces from indices 0 to 7 for
     * its animation. The loading step entered from screen 1 nulls the array reference itself, so
     * only screens 0 and 1 read it.
     */
    private Image[] logoFrames = new Image[9];
    /**
     * Background art for screen 0's sound prompt and for screen 27. Loaded on entering screen 0
     * and cleared by unloadImages.
     */
    private Image handImage;
    /**
     * Current screen id. setScreen writes it from both the loop thread and the key callbacks, and
     * run, keyPressed and paint all switch on it.
     */
    private static byte screen = 0;
    /**
     * Screen that was current before the last setScreen call, starting at 6. Screens 8, 9 and 10
     * return to it with setScreen(prevScreen), which overwrites it with their own id. After
     * leaving sound settings for the menu it therefore holds 8, and the music check at the end of
     * setScreen sees that.
     */
    private static byte prevScreen = 6;
    /**
     * Reset to 0 by every setScreen. On screens 0, 1, 5, 12 and the credits, paint advances it. On
     * 14 and 15 run advances it. On menus and lists it is the selected row or page, moved by
     * keyPressed.
     */
    private static int screenTick = 0;
    /**
     * Advanced once per paint and set back to 0 when it passes 1000. Blinks, the hero's idle pose
     * and the restY countdown test it with modulo, so their spacing jumps at the wrap. keyReleased
     * also sets it to 14.
     */
    public static int frameCount = 0;
    /**
     * Used two ways. 1000 / fps gives 16, the divisor for the countdown and skill-damage checks.
     * The raw value 60 is the target length of one loop in milliseconds.
     */
    public static int fps = 60;
    /**
     * Player shared by every screen. keyPressed, setScreen and updateState choose tracks by
     * number, and hideNotify stops it.
     */
    public static final SoundPlayer sound = new SoundPlayer();
    /**
     * World that owns actors, maps, scripts and shop data. The constructor creates it and passes
     * in this canvas.
     */
    private GameWorld world;
    /**
     * Inventory stack chosen in selling mode. Each confirm press on screen 23 sets it from the
     * cursor row. It bounds the quantity arrows and is read by applyItem(0).
     */
    private Item selectedItem;
    /**
     * Static size copies kept in step with GameResources by the constructor and sizeChanged.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by hideNotify. While set, run skips all updates but still repaints, paint draws only the
     * resume box, and the next key press clears it.
     */
    private boolean paused = false;
    private Image logo;
    /**
     * Background image for help and credits, loaded when entering 6, 8, 9 or 10. It is cleared
     * when the in-game menu closes with -7.
     */
    private Image background;
    /**
     * One image per main-menu entry. Screen 6 draws menuButtons[screenTick], so the seven images
     * match the seven cursor positions handled in keyPressed.
     */
    private Image[] menuButtons = new Image[7];
    private Image menuBack;
    private Image menuLeft;
    private Image menuRight;
    private Image loadBack;
    private Image loadText;
    private Image loadBottom;
    private Image loadTop;
    public Image heroIcon;
    public Image hpBar;
    public Image mpBar;
    /**
     * Icons for the three equipment slots, drawn at buttonPositions on the stats screen and loaded
     * by setScreen(17).
     */
    private Image[] equipImages = new Image[3];
    private Image propertyFrame;
    private Image propertyFrameClip;
    private Image propertyFrameEnd;
    private Image propertyFrameChoice;
    private Image leftOrRight;
    private Image propertyFrameWord;
    private Image moneyIcon;
    private Image littleTip;
    private Image okButton;
    private Image cancelButton;
    private Image heroFront;
    /** Bottom-HUD icon, loaded when the in-game screen is entered. */
    public Image disconvertImage;
    /**
     * Sums of atkBonus over PlayerData.equipped. The next three fields sum defence, HP and MP
     * bonuses the same way. setScreen(17) recomputes all four, for example slots giving 5, 3 and 0
     * attack make 8. The stats and inventory panels add them to the per-level base values.
     */
    private static int bonusAttack = 0;
    private static int bonusArmor = 0;
    private static int bonusHp = 0;
    private static int bonusMp = 0;
    /**
     * Steps done on the loading screen 2. Zero means the release-and-load step has not run yet.
     * When it equals loadTotal, run switches to the menu and sets it back to 0.
     */
    private static int loadProgress = 0;
    /**
     * Step count of the loading bar. The loading step sets it to 20 for each listed previous
     * screen, and paint fills loadProgress * width / loadTotal pixels.
     */
    private static int loadTotal = 0;
    /**
     * Countdown stepped every 16th frame. From 5 it falls to 0, when every actor's restY is set
     * back to homeY. Then it restarts at 2, so after the first reset one happens on every third
     * check.
     */
    private int countdown = 5;
    /**
     * Map ids, compared with GameWorld.currentMapId by matchesAnyId. The first list marks
     * autosave on scene entry; the others pick music tracks 0, 1, 2 and 3, checked in that order.
     */
    private int[] autosaveMapIds = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
    private int[] track0MapIds = new int[]{70, 71, 72, 73, 74};
    private int[] track1MapIds = new int[]{0, 99, 66};
    private int[] track2MapIds = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
    private int[] track3MapIds = new int[]{21, 94, 46, 47, 48, 49, 33, 34, 35, 62, 63, 64, 65, 80, 81, 82, 83, 84, 85, 86, 87};
    /**
     * Positions and frame indices of the three logo pieces animated on screen 1. Paint sets and
     * reads them.
     */
    private int animY0;
    private int animY1;
    private int animY2;
    private int animFrame0;
    private int animFrame1;
    private int animFrame2;
    /**
     * Images currently drawn for the three logo pieces. The loading step clears them along with
     * the logo frames.
     */
    private Image animImage0 = null;
    private Image animImage1 = null;
    private Image animImage2 = null;
    private int animX0;
    private int animX1;
    private int animX2;
    /**
     * Counts frames in screen 1's middle phase. Every fifth value steps the three piece frames
     * through nextAnimFrame.
     */
    private int animTick;
    /**
     * Help text, shown six lines per page by drawHelp. The empty entry still takes a line.
     */
    private static final String[] helpLines = new String[]{"L\u01b0u \u00fd ch\u00ednh", "ph\u00edm 4 - tr\u00e1i", "ph\u00edm s\u1ed1 6: sang tr\u00e1i", "", "ph\u00edm 8 - Move Down", "s\u1ed1 5 - t\u1ea5n c\u00f4ng", "Menu:", "C\u00e1c ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 x\u00e1c \u0111\u1ecbnh", "Ph\u00edm m\u1ec1m b\u00ean ph\u1ea3i \u0111\u1ec3 tr\u1edf v\u1ec1", "C\u1ea3nh:", "Vai tr\u00f2 c\u1ee7a s\u1edf h\u1eefu tr\u00e1i m\u1ec1m giao di\u1ec7n ch\u00ednh", "M\u1ec1m b\u00ean ph\u1ea3i ph\u00edm menu h\u1ec7 th\u1ed1ng", "*, # Keys thu h\u1ed3i thu\u1ed1c", "S\u1eed d\u1ee5ng c\u00e1c ph\u00edm s\u1ed1 1,3 k\u1ef9 n\u0103ng"};
    /**
     * Help page count, recomputed on every drawHelp. Fourteen lines give (14 - 1) / 6 + 1 = 3
     * pages. It stays 0 until the help screen has been painted once.
     */
    private int helpPageCount;
    /**
     * Lines scrolled up the screen by drawCredits. The empty entry leaves a blank row.
     */
    private static final String[] creditLines = new String[]{"VH game studio...", "VH game studio..portal.example", "VH game studio.....", "", "VH game studio", "Th\u00f4ng tin:", "Vh game studio", "Chi ti\u1ebft li\u00ean h\u1ec7 support_contact"};
    /**
     * Top-left corners of the three equipment boxes on the stats screen. The index is the slot
     * that screenTick selects there.
     */
    private int[][] buttonPositions = new int[][]{{165, 58}, {165, 93}, {130, 78}};
    /**
     * Last description wrapped for the shop, stats or inventory screen. The shop draws whatever it
     * holds, so with an empty list the previous screen's text can still appear.
     */
    private String[] wrappedText;
    /**
     * Base y of the stats text block. The stats screen draws 35 px above it and the inventory
     * screen a large font height above it.
     */
    private int panelY = 170;
    /**
     * Inventory rows visible on screen 18. The clip rectangle and the scroll test in keyPressed
     * both use it.
     */
    private int visibleRows = 3;
    /**
     * Top of the visible inventory rows. drawStatsScreen and drawInventory recompute it as
     * screenHeight / 8 + smallFontHeight + 2, which gives 40 + 14 + 2 = 56 on a 320 px screen with
     * a 14 px font.
     */
    private int listTop = 10;
    /**
     * Y of inventory row 0. It drops one row height when the cursor moves below the last visible
     * row and rises when it moves above listTop.
     */
    private int listScrollY = this.listTop;
    /**
     * Selected skill row on screen 20. skillCount holds the last valid row index as found by
     * drawSkills, and the up and down keys wrap between 0 and it.
     */
    private int skillIndex = 0;
    private int skillCount = 0;
    private String taskText = "";
    private String[] tipLines;
    /**
     * Shop mode. 0 lists world.dropItemIds and spends gold. 1 lists PlayerData.inventory and adds
     * gold through applyItem(0).
     */
    private byte tradeMode;
    /**
     * Caption of the quantity dialog. Paint compares it with the mode 1 caption to decide whether
     * the dialog reads the inventory or the drop list.
     */
    private String tradeLabel = "";
    /**
     * Multiplier over 2 in shop prices. Mode 0 sets 2 so the full price shows, and mode 1 sets 1
     * so a sale pays half, rounded down. Three items priced 30 show 90 when buying and pay 45 when
     * selling.
     */
    private int tradeRatio = 1;
    /**
     * Time of the last purchase refused for lack of gold. Paint shows the refusal panel for 1000
     * ms after it.
     */
    private long lastDenyTime;
    /**
     * Shop rows visible at once. Both the clip and the scroll tests in keyPressed use it.
     */
    private int visibleItems = 6;
    /**
     * Top of the visible shop rows. The constructor moves it down by one small-font row, so it is
     * 45 plus the font height.
     */
    private int listTopY = 45;
    /**
     * Y of shop row 0, scrolled one row at a time like listScrollY.
     */
    private int listOffsetY = this.listTopY;
    /**
     * Money value that the cached goldImage was built for. paint rebuilds the image only when
     * PlayerData.gold differs from it.
     */
    private static int lastGold;
    /**
     * Money shown on the shop screen, drawn from the NumRed digit images. The -7 exit from the
     * shop sets it to null, so the next setScreen(23) builds it again.
     */
    private static Image goldImage;
    /**
     * Flag raised in useItem when the stack matches the requested kind. It is cleared again before
     * useItem returns.
     */
    private static boolean itemUsed = false;
    /**
     * Last key after folding, with the fire codes excluded. Play moves the hero toward it while
     * keyHeld is true.
     */
    private int lastKey;
    /**
     * Two-press confirmation on the inventory screen. 1 shows the use prompt, the second press
     * applies the item and sets it back to 0, and moving the cursor or changing tab clears it.
     */
    private int confirmStep = 0;
    /**
     * True from a key press other than fire until keyReleased. Run moves the hero only while it is
     * set.
     */
    private boolean keyHeld;
    /**
     * Last pointer position, or -1 after release.
     */
    private int pointerX;
    private int pointerY;

    /**
     * Size is read before and after setFullScreenMode because entering full-screen can change the
     * canvas size. Fonts, heights and anchors go into GameResources before the thread starts.
     */
    public GameScreen() {
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        this.setFullScreenMode(true);
        // At this point screen and prevScreen are both 0, so this loads the screen 0 images. It
        // also leaves prevScreen at 0, the condition under which the sound prompt draws the logo.
        this.setScreen(screen);
        this.world = new GameWorld(this);
        GameResources.screenWidth = this.getWidth();
        GameResources.screenHeight = this.getHeight();
        screenWidth = GameResources.screenWidth;
        screenHeight = GameResources.screenHeight;
        GameResources.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameResources.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // The small font height is the row height of every list and menu.
        GameResources.smallFontHeight = GameResources.smallFont.getHeight();
        GameResources.largeFontHeight = GameResources.largeFont.getHeight();
        // Changing an anchor moves everything drawn with it.
        GameResources.anchorTopLeft = Graphics.TOP | Graphics.LEFT;
        GameResources.anchorTopRight = Graphics.TOP | Graphics.RIGHT;
        GameResources.anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
        GameResources.anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
        GameResources.anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
        GameResources.anchorBaselineLeft = Graphics.BASELINE | Graphics.LEFT;
        GameResources.anchorBaselineRight = Graphics.BASELINE | Graphics.RIGHT;
        GameResources.anchorBaselineCenter = Graphics.BASELINE | Graphics.HCENTER;
        GameResources.anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
        // Moves the top of the shop list down one row and makes listOffsetY equal to listTopY, so
        // the shop opens unscrolled.
        this.listOffsetY = this.listTopY + GameResources.smallFontHeight;
        this.listTopY = this.listOffsetY;
        // Started last, because run reads world and the static screen state from its first loop.
        new Thread(this).start();
    }

    /**
     * Game loop. Each pass updates the current screen unless paused, paints synchronously, then
     * sleeps out the rest of the fps-millisecond period. It runs until an exception leaves the
     * loop.
     */
    public final void run() {
        try {
            while (true) {
                long timeStart = System.currentTimeMillis();
                if (!this.paused) {
                    // Runs on frames divisible by 16 and only once world has actors, so the
                    // countdown is not started before a map has loaded.
                    if (0 == frameCount % (1000 / fps) && null != this.world.actors) {
                        this.countdown = this.countdown < 1 ? 2 : --this.countdown;
                        if (this.countdown == 0) {
                            for (int i = 0; i < this.world.actors.length; ++i) {
                                this.world.actors[i].restY = this.world.actors[i].homeY;
                            }
                        }
                    }
                    // The label lets the hero's death sequence leave the whole screen 24 update at
                    // once, skipping the camera, actor and damage passes for that loop.
                    screenSwitch:
                    switch (screen) {
                        // paint advances screenTick on screens 0 and 1, so these thresholds count
                        // painted frames, not loop passes.
                        case 0: {
                            if (screenTick < 30) break;
                            this.setScreen((byte)21);
                            break;
                        }
                        case 1: {
                            if (screenTick < 70) break;
                            this.setScreen((byte)2);
                            break;
                        }
                        // The first pass releases what the previous screen held and loads the menu
                        // images. Later passes only count up to loadTotal. With loadTotal 20 the
                        // bar fills over 20 further passes before the menu opens.
                        case 2: {
                            if (loadProgress == 0) {
                                switch (prevScreen) {
                                    case 1: {
                                        // Coming from the logo animation, its pieces, the logo and
                                        // the nine frames are dropped. The two gc calls then free
                                        // them before the menu images load.
                                        this.animImage0 = null;
                                        this.animImage1 = null;
                                        this.animImage2 = null;
                                        if (null != this.logoImage) {
                                            this.logoImage = null;
                                        }
                                        for (int i = 0; i < this.logoFrames.length; ++i) {
                                            if (null != this.logoFrames[i]) {
                                                this.logoFrames[i] = null;
                                            }
                                        }
                                        this.logoFrames = null;
                                        System.gc();
                                        System.gc();
                                        this.loadScreenImages();
                                        loadTotal = 20;
                                        break;
                                    }
                                    // Game over (12), play (24) and the return-to-menu prompt (28)
                                    // all end a game session. Here the world releases its
                                    // resources before the menu images load.
                                    case 12: {
                                        this.world.releaseResources();
                                        this.loadScreenImages();
                                        loadTotal = 20;
                                        break;
                                    }
                                    case 24: {
                                        this.world.releaseResources();
                                        this.loadScreenImages();
                                        loadTotal = 20;
                                        break;
                                    }
                                    case 28: {
                                        this.world.releaseResources();
                                        this.loadScreenImages();
                                        loadTotal = 20;
                                    }
                                }
                                ++loadProgress;
                                break;
                            }
                            // loadProgress is set back to 0 so the next visit to screen 2 starts
                            // with the release-and-load step again.
                            if (loadProgress == loadTotal) {
                                this.setScreen((byte)6);
                                loadProgress = 0;
                                break;
                            }
                            ++loadProgress;
                            break;
                        }
                        // updateState runs one scene-loading step per loop. When the world reports
                        // its scene active, play begins and the flag is cleared for the next
                        // scene.
                        case 14: {
                            if (this.world.sceneActive) {
                                this.setScreen((byte)24);
                                this.world.sceneActive = false;
                                break;
                            }
                            this.updateState();
                            break;
                        }
                        // Scene change. After 10 loops the world's sceneName becomes the current
                        // map and loading screen 14 starts. setScreen zeroes screenTick before the
                        // increment here, so screen 14 starts at tick 1.
                        case 15: {
                            if (screenTick >= 10) {
                                GameWorld.currentMapId = this.world.sceneName;
                                this.setScreen((byte)14);
                            }
                            ++screenTick;
                            break;
                        }
                        case 24: {
                            // Hero input is taken only while the hero's deadTimer is 0. A
                            // non-zero value means the death sequence is running.
                            if (this.world.actors[0].deadTimer == 0) {
                                // Movement needs a held key and no open dialog. The hero takes one
                                // step toward lastKey and gets state 1.
                                if (this.keyHeld && !this.world.dialogActive) {
                                    this.world.moveActorStep(0, this.lastKey);
                                    this.world.actors[0].state = 1;
                                } else if (this.world.actors[0].state == 0) {
                                    // Idle hero: every 10th frame the standing action is set again
                                    // for its facing. useSkill is cleared only on this path.
                                    this.world.useSkill = false;
                                    if (frameCount % 10 == 0) {
                                        // Each of the four facing values picks its own setAnim
                                        // arguments, and any other value leaves the current
                                        // animation.
                                        switch (this.world.actors[0].facing) {
                                            case -4: {
                                                this.world.actors[0].setAnim(4, 1, 0);
                                                break;
                                            }
                                            case -3: {
                                                this.world.actors[0].setAnim(4, 0, 0);
                                                break;
                                            }
                                            case -2: {
                                                this.world.actors[0].setAnim(3, 0, 0);
                                                break;
                                            }
                                            case -1: {
                                                this.world.actors[0].setAnim(5, 0, 0);
                                            }
                                        }
                                    }
                                }
                                // A skill flagged by the world puts the hero in state 2.
                                if (this.world.useSkill) {
                                    this.world.actors[0].state = 2;
                                }
                            }
                            // Each actor with deadTimer from 1 to 69 gains one per loop. The
                            // hero's timer decides the result. Above 60 on map "0" the hero
                            // revives on map "1" with full HP and MP. Above 60 on any other map
                            // screen 12 opens. From 2 to 60 the labelled break ends this loop's
                            // update. The hero's timer starts at 1, so it reaches 61 after 60
                            // loops.
                            for (int i = 0; i < this.world.actors.length; ++i) {
                                if (this.world.actors[i].deadTimer > 0 && this.world.actors[i].deadTimer < 70) {
                                    ++this.world.actors[i].deadTimer;
                                    if (this.world.actors[0].deadTimer > 60) {
                                        if ("0".equals(GameWorld.currentMapId)) {
                                            // Revival clears the running script and dialog, runs
                                            // scene actions 1, 3 and 10, loads map "1", and places
                                            // the hero at spawn 112, 223 with the camera updated
                                            // first. The track 4 music then restarts.
                                            GameWorld.currentMapId = "1";
                                            this.world.scriptLines = null;
                                            this.world.currentScript = null;
                                            this.world.dialogActive = false;
                                            this.world.runSceneAction(1);
                                            this.world.runSceneAction(3);
                                            this.world.runSceneAction(10);
                                            this.world.loadMap(GameWorld.currentMapId);
                                            this.world.spawnX = 112;
                                            this.world.spawnY = 223;
                                            PlayerData.hp = PlayerData.maxHp[PlayerData.level];
                                            PlayerData.mp = PlayerData.maxMp[PlayerData.level];
                                            GameResources.itemUsed = true;
                                            this.world.updateCamera();
                                            this.world.moveActorTo(0, this.world.spawnX, this.world.spawnY);
                                            sound.play(4, -1);
                                            this.world.actors[i].deadTimer = 0;
                                            this.world.interactIndex = -1;
                                        } else {
                                            this.setScreen((byte)12);
                                        }
                                    } else if (this.world.actors[0].deadTimer > 1) {
                                        break screenSwitch;
                                    }
                                }
                            }
                            // The camera is updated before the grid scan, so the view rows,
                            // columns and cameraX and cameraY used below belong to this loop.
                            this.world.updateCamera();
                            // Only grid cells inside the view bounds are scanned. A non-zero cell
                            // value v stands for actors[v - 1], and actors outside these cells are
                            // not touched by this pass.
                            for (int row = this.world.viewMinRow; row < this.world.viewMaxRow; ++row) {
                                for (int col = this.world.viewMinCol; col < this.world.viewMaxCol; ++col) {
                                    if (this.world.actorGrid[row][col] != 0) {
                                        int actorIdx;
                                        // Non-hero actors are updated only within 20 px outside
                                        // the screen edges. On a 240 px wide screen that is
                                        // camera-relative x from -19 to 259. Every actor that
                                        // fails this test, and the hero itself, gets state 0
                                        // here, after the input step above has set the hero's
                                        // value.
                                        if ((actorIdx = this.world.actorGrid[row][col] - 1) != 0 && this.world.actors[actorIdx].posX - this.world.cameraX > -20 && this.world.actors[actorIdx].posX - this.world.cameraX < this.getWidth() + 20 && this.world.actors[actorIdx].posY - this.world.cameraY > -20 && this.world.actors[actorIdx].posY - this.world.cameraY < this.getHeight() + 20) {
                                            this.world.playActorMove(actorIdx);
                                            // checkHeroHit runs once for each skill of the actor
                                            // that is both active and ready, so two such skills
                                            // call it twice.
                                            for (int i = 0; null != this.world.actors[actorIdx].skills && i < this.world.actors[actorIdx].skills.length; ++i) {
                                                if (this.world.actors[actorIdx].skills[i].active && this.world.actors[actorIdx].skills[i].ready) {
                                                    this.world.checkHeroHit(actorIdx);
                                                }
                                            }
                                        } else {
                                            this.world.actors[actorIdx].state = 0;
                                        }
                                        // The hero always runs its own hit test. Other actors run
                                        // theirs only while in state 2.
                                        if (actorIdx == 0) {
                                            this.world.checkActorHit(actorIdx);
                                        } else if (this.world.actors[actorIdx].state == 2) {
                                            this.world.checkActorHit(actorIdx);
                                        }
                                    }
                                }
                            }
                            // Damage over time from the skills of non-hero actors. An active skill
                            // with cooldown above 0 loses one per loop. It hits the hero each time
                            // the remaining value is a multiple of 16, so a cooldown of 48 hits at
                            // 32, 16 and 0.
                            for (int i = 1; i < this.world.actors.length; ++i) {
                                if (null == this.world.actors[i].skills) continue;
                                for (int j = 0; j < this.world.actors[i].skills.length; ++j) {
                                    if (!this.world.actors[i].skills[j].active) continue;
                                    if (0 < this.world.actors[i].skills[j].cooldown) {
                                        --this.world.actors[i].skills[j].cooldown;
                                        if (this.world.actors[i].skills[j].ready) {
                                            this.world.actors[i].skills[j].ready = false;
                                        }
                                        if (0 != this.world.actors[i].skills[j].cooldown % (1000 / fps)) continue;
                                        this.world.setActorAnimation(0, this.world.actors[0].facing);
                                        PlayerData.hp -= this.world.actors[i].skills[j].power;
                                        this.world.actors[0].damage = this.world.actors[i].skills[j].power;
                                        this.world.actors[0].damageImage = DrawUtil.buildNumberImage(this.world.actors[0].damage, "hurtNumRed", 18, 26);
                                        this.world.actors[0].damagePos[0] = this.world.actors[0].posX;
                                        this.world.actors[0].damagePos[1] = this.world.actors[0].posY - 50;
                                        // HP at or below 0 starts the hero's death. Setting
                                        // deadTimer to 1 hands control to the death timers near
                                        // the top of this screen.
                                        if (PlayerData.hp > 0) continue;
                                        this.world.playActorMove(0, 9, 0);
                                        this.world.actors[0].deadTimer = 1;
                                        continue;
                                    }
                                    // A skill whose cooldown is already 0 is held at 0. The hero's
                                    // floating damage number is cleared each loop while any actor
                                    // has such an active skill.
                                    this.world.actors[i].skills[j].cooldown = 0;
                                    this.world.actors[0].damageImage = null;
                                    this.world.actors[0].damage = 0;
                                }
                            }
                            // Floating damage numbers follow their actor's x and rise 1 px per
                            // loop. A hero number placed 50 px above posY is cleared once it is
                            // more than 65 px above, which happens on the 16th loop.
                            for (int i = 0; i < this.world.actors.length; ++i) {
                                if (0 == this.world.actors[i].damage) continue;
                                this.world.actors[i].damagePos[0] = this.world.actors[i].posX;
                                this.world.actors[i].damagePos[1]--;
                                if (this.world.actors[i].posY - this.world.actors[i].damagePos[1] <= 65) continue;
                                this.world.actors[i].damage = 0;
                                this.world.actors[i].damageImage = null;
                            }
                        }
                    }
                }
                // serviceRepaints blocks until paint returns, so paint's changes to screenTick,
                // frameCount and the screen land before the next update.
                this.repaint();
                this.serviceRepaints();
                long timeUsed;
                // fps doubles as the loop period in milliseconds. A pass that took 20 ms sleeps
                // 40. A pass of 60 ms or more starts the next one at once.
                if ((timeUsed = System.currentTimeMillis() - timeStart) >= fps) continue;
                Thread.sleep(fps - timeUsed);
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads the main-menu images that are not already present. Calling it again after a partial
     * unload fetches only the missing ones.
     */
    private void loadScreenImages() {
        if (null == this.logo) {
            this.logo = DrawUtil.loadImage("logo");
        }
        for (int i = 0; i < this.menuButtons.length; ++i) {
            if (null != this.menuButtons[i]) continue;
            this.menuButtons[i] = DrawUtil.loadImage("menu" + i);
        }
        if (null == this.menuBack) {
            this.menuBack = DrawUtil.loadImage("menuback");
        }
        if (null == this.menuLeft) {
            this.menuLeft = DrawUtil.loadImage("menuleft");
        }
        if (null == this.menuRight) {
            this.menuRight = DrawUtil.loadImage("menuright");
        }
    }

    /**
     * Releases the hand image, the menu logo, the background and the menu images, then requests
     * garbage collection. The loading step on screen 2 reloads the menu images, but the hand image
     * only comes back through setScreen(0).
     */
    public final void unloadImages() {
        if (null != this.handImage) {
            this.handImage = null;
        }
        if (null != this.logo) {
            this.logo = null;
        }
        if (null != this.background) {
            this.background = null;
        }
        for (int i = 0; i < this.menuButtons.length; ++i) {
            if (null == this.menuButtons[i]) continue;
            this.menuButtons[i] = null;
        }
        if (null != this.menuBack) {
            this.menuBack = null;
        }
        if (null != this.menuLeft) {
            this.menuLeft = null;
        }
        if (null != this.menuRight) {
            this.menuRight = null;
        }
        System.gc();
    }

    /**
     * Every screen change passes through here. screenTick is zeroed and prevScreen takes the old
     * screen before the target's images load, so callers can rely on both right after the call.
     * Each load is skipped when the image is present, so entering a screen again costs nothing.
     */
    public final void setScreen(byte screenId) {
        screenTick = 0;
        prevScreen = screen;
        switch (screen = screenId) {
            case 0: {
                if (null == this.handImage) {
                    this.handImage = DrawUtil.loadImage("hand");
                }
                if (null == this.logoImage) {
                    this.logoImage = DrawUtil.loadImage("logo1");
                }
                for (int i = 0; i < this.logoFrames.length; ++i) {
                    if (null != this.logoFrames[i]) continue;
                    this.logoFrames[i] = DrawUtil.loadImage("logo2_" + i);
                }
                break;
            }
            // Loading-bar art. Screens 5 and 14 draw it too without loading it, and they are
            // reached only after screen 2 has loaded it. Nothing in this class releases it.
            case 2: {
                if (null == this.loadBack) {
                    this.loadBack = DrawUtil.loadImage("loadback");
                }
                if (null == this.loadText) {
                    this.loadText = DrawUtil.loadImage("loadstr");
                }
                if (null == this.loadTop) {
                    this.loadTop = DrawUtil.loadImage("loadup");
                }
                if (null == this.loadBottom) {
                    this.loadBottom = DrawUtil.loadImage("loaddown");
                }
                break;
            }
            // The background shared by the menu, sound, help and credits screens is loaded once
            // for all four.
            case 6: 
            case 8: 
            case 9: 
            case 10: {
                if (null != this.background) break;
                this.background = DrawUtil.loadImage("bg");
                break;
            }
            // Equipment bonuses are recomputed from scratch on each entry, so they reflect
            // equipment changed since the last visit. Every slot in PlayerData.equipped must hold
            // an item.
            case 17: {
                bonusAttack = 0;
                bonusArmor = 0;
                bonusHp = 0;
                bonusMp = 0;
                for (int i = 0; i < PlayerData.equipped.length; ++i) {
                    bonusAttack += PlayerData.equipped[i].atkBonus;
                    bonusArmor += PlayerData.equipped[i].defBonus;
                    bonusHp += PlayerData.equipped[i].hpBonus;
                    bonusMp += PlayerData.equipped[i].mpBonus;
                }
                for (int i = 0; i < this.equipImages.length; ++i) {
                    if (null != this.equipImages[i]) continue;
                    this.equipImages[i] = DrawUtil.loadImage("equip" + i);
                }
                if (null == this.moneyIcon) {
                    this.moneyIcon = DrawUtil.loadImage("money");
                }
                if (null == this.propertyFrame) {
                    this.propertyFrame = DrawUtil.loadImage("PropertyFrame");
                }
                if (null == this.propertyFrameClip) {
                    this.propertyFrameClip = DrawUtil.loadImage("PropertyFrameClip");
                }
                if (null == this.propertyFrameEnd) {
                    this.propertyFrameEnd = DrawUtil.loadImage("PropertyFrameEnd");
                }
                if (null == this.propertyFrameChoice) {
                    this.propertyFrameChoice = DrawUtil.loadImage("PropertyFrameChoice");
                }
                if (null == this.propertyFrameWord) {
                    this.propertyFrameWord = DrawUtil.loadImage("PropertyFrameWord");
                }
                if (null == this.heroFront) {
                    this.heroFront = DrawUtil.loadImage("Herofront");
                }
                if (null == this.okButton) {
                    this.okButton = DrawUtil.loadImage("ok");
                }
                if (null == this.cancelButton) {
                    this.cancelButton = DrawUtil.loadImage("cancle");
                }
                if (null == this.littleTip) {
                    this.littleTip = DrawUtil.loadImage("littleTip");
                }
                break;
            }
            // Shop art. The gold image is built here only when none is cached, and paint rebuilds
            // it whenever the gold amount changes.
            case 23: {
                if (null == this.moneyIcon) {
                    this.moneyIcon = DrawUtil.loadImage("money");
                }
                if (null == this.leftOrRight) {
                    this.leftOrRight = DrawUtil.loadImage("LeftOrRight");
                }
                if (null == this.okButton) {
                    this.okButton = DrawUtil.loadImage("ok");
                }
                if (null == this.cancelButton) {
                    this.cancelButton = DrawUtil.loadImage("cancle");
                }
                if (null == this.littleTip) {
                    this.littleTip = DrawUtil.loadImage("littleTip");
                }
                if (null == goldImage) {
                    goldImage = DrawUtil.buildNumberImage(PlayerData.gold, "NumRed", 8, 11);
                }
                if (null == this.propertyFrame) {
                    this.propertyFrame = DrawUtil.loadImage("PropertyFrame");
                }
                if (null == this.propertyFrameClip) {
                    this.propertyFrameClip = DrawUtil.loadImage("PropertyFrameClip");
                }
                if (null != this.propertyFrameEnd) break;
                this.propertyFrameEnd = DrawUtil.loadImage("PropertyFrameEnd");
                break;
            }
            // Images for the in-game HUD. The magic bar is stored in GameResources and the others
            // on this canvas.
            case 24: {
                if (this.disconvertImage == null) {
                    this.disconvertImage = DrawUtil.loadImage("disconvert");
                }
                if (null == GameResources.magicBarImage) {
                    GameResources.magicBarImage = DrawUtil.loadImage("magicbar");
                }
                if (null == this.heroIcon) {
                    this.heroIcon = DrawUtil.loadImage("heroIcon");
                }
                if (null == this.hpBar) {
                    this.hpBar = DrawUtil.loadImage("hp");
                }
                if (null == this.mpBar) {
                    this.mpBar = DrawUtil.loadImage("mp");
                }
                break;
            }
        }
        // Entering the main menu starts track 4, unless it comes back from sound settings, help,
        // credits or prompts 26 and 27, whose music is already playing.
        if (screen == 6) {
            if (prevScreen != 9 && prevScreen != 10 && prevScreen != 8 && prevScreen != 26 && prevScreen != 27) {
                sound.play(4, -1);
            }
        }
    }

    /**
     * Key handling for every screen. Digit keys 2, 8, 4 and 6 are
     * first folded onto -1, -2, -3 and -4, so each screen below handles both forms through the
     * negative codes.
     */
    public final void keyPressed(int key) {
        // A press while paused only resumes: the flag clears and the current track restarts, and
        // the key itself has no other effect.
        if (this.paused) {
            this.paused = false;
            sound.play(sound.currentTrack, -1);
            return;
        }
        // Key code -11 is dropped before it can change lastKey or keyHeld.
        if (key == -11) {
            return;
        }
        // Folds digit keys 2, 8, 4 and 6 onto -1, -2, -3 and -4, so KEY_NUM6 reaches the screen
        // handlers as -4. Other digit keys keep their own codes.
        switch (key) {
            case -1: 
            case KEY_NUM2: {
                key = -1;
                break;
            }
            case -2: 
            case KEY_NUM8: {
                key = -2;
                break;
            }
            case -3: 
            case KEY_NUM4: {
                key = -3;
                break;
            }
            case -4: 
            case KEY_NUM6: {
                key = -4;
            }
        }
        // KEY_NUM5 and -5 never start held movement. Every other key sets lastKey for run.
        if (key != KEY_NUM5 && key != -5) {
            this.lastKey = key;
            this.keyHeld = true;
        }
        switch (screen) {
            // First sound prompt. -5 or -6 turns sound on and -7 turns it off and stops playback,
            // and both go to the logo animation. Track 5 is then played with argument 1 after any
            // key on this screen, even one that changes nothing.
            case 21: {
                switch (key) {
                    case -5: 
                    case -6: {
                        sound.soundOn = 1;
                        this.setScreen((byte)1);
                        break;
                    }
                    case -7: {
                        sound.soundOn = 0;
                        sound.stop();
                        this.setScreen((byte)1);
                    }
                }
                sound.play(5, 1);
                return;
            }
            // Three-row shop choice with a wrapping cursor, so down from row 2 gives row 0. Row 0
            // opens the shop in mode 0 and row 1 in mode 1, both with the cursor reset to the
            // first list row. Row 2 returns to play and runs the next script.
            case 22: {
                switch (key) {
                    case -2: {
                        screenTick = screenTick + 1 > 2 ? 0 : screenTick + 1;
                        break;
                    }
                    case -1: {
                        screenTick = screenTick - 1 < 0 ? 2 : screenTick - 1;
                        break;
                    }
                    case -6: 
                    case -5: {
                        switch (screenTick) {
                            case 0: {
                                this.tradeMode = 0;
                                this.tradeLabel = "Mua";
                                this.tradeRatio = 2;
                                this.setScreen((byte)23);
                                break;
                            }
                            case 1: {
                                this.tradeMode = 1;
                                this.tradeLabel = "B\u00e1n";
                                this.tradeRatio = 1;
                                this.setScreen((byte)23);
                                break;
                            }
                            case 2: {
                                this.setScreen((byte)24);
                                this.world.runNextScript();
                            }
                        }
                        break;
                    }
                }
                return;
            }
            // Shop list. world.tradeDialogStep is the dialog stage: 0 while browsing and positive
            // while the quantity dialog is open. world.tradeQuantity holds the chosen quantity.
            case 23: {
                switch (key) {
                    // Down moves the cursor one row, stopping at the last row. When the new row
                    // falls below the last visible row the list scrolls up one row. With listTopY
                    // 59 and 14 px rows, row 6 at 143 passes 129, so the offset drops from 59 to
                    // 45.
                    case -2: {
                        this.world.tradeDialogStep = 0;
                        if (this.tradeMode == 0) {
                            if (this.world.dropItemIds.length <= 0) break;
                            if (screenTick >= this.world.dropItemIds.length - 1) {
                                screenTick = this.world.dropItemIds.length - 1;
                                break;
                            }
                            ++screenTick;
                            if (this.listOffsetY + screenTick * GameResources.smallFontHeight <= this.listTopY + (this.visibleItems - 1) * GameResources.smallFontHeight) break;
                            this.listOffsetY -= GameResources.smallFontHeight;
                            break;
                        }
                        // Selling mode walks PlayerData.inventory with the same bound and scroll
                        // rules.
                        if (PlayerData.inventory.size() <= 0) break;
                        if (screenTick >= PlayerData.inventory.size() - 1) {
                            screenTick = PlayerData.inventory.size() - 1;
                            break;
                        }
                        ++screenTick;
                        if (this.listOffsetY + screenTick * GameResources.smallFontHeight <= this.listTopY + (this.visibleItems - 1) * GameResources.smallFontHeight) break;
                        this.listOffsetY -= GameResources.smallFontHeight;
                        break;
                    }
                    // Up is the mirror case. It stops at row 0 and scrolls back down one row when
                    // the new row would sit above listTopY.
                    case -1: {
                        this.world.tradeDialogStep = 0;
                        if (this.tradeMode == 0) {
                            if (this.world.dropItemIds.length <= 0) break;
                            if (screenTick <= 0) {
                                screenTick = 0;
                                break;
                            }
                            --screenTick;
                            if (this.listOffsetY + screenTick * GameResources.smallFontHeight >= this.listTopY) break;
                            this.listOffsetY += GameResources.smallFontHeight;
                            break;
                        }
                        if (PlayerData.inventory.size() <= 0) break;
                        if (screenTick <= 0) {
                            screenTick = 0;
                            break;
                        }
                        --screenTick;
                        if (this.listOffsetY + screenTick * GameResources.smallFontHeight >= this.listTopY) break;
                        this.listOffsetY += GameResources.smallFontHeight;
                        break;
                    }
                    case -4: {
                        // Quantity changes only while the dialog is open. In mode 0 the quantity
                        // wraps through 1 to 99. In mode 1 it wraps through 1 to the stack size,
                        // so 5 plus one on a stack of 5 gives 1.
                        if (this.world.tradeDialogStep <= 0) break;
                        if (this.tradeMode == 0) {
                            this.world.tradeQuantity = this.world.tradeQuantity > 98 ? 1 : this.world.tradeQuantity + 1;
                        } else {
                            this.world.tradeQuantity = this.world.tradeQuantity > this.selectedItem.count - 1 ? 1 : this.world.tradeQuantity + 1;
                        }
                        // Holding tradeDialogStep at 2 makes the next confirm press commit.
                        this.world.tradeDialogStep = 2;
                        break;
                    }
                    case -3: {
                        // Minus wraps the other way: 1 becomes 99 in mode 0, or the full stack
                        // size in mode 1.
                        if (this.world.tradeDialogStep <= 0) break;
                        if (this.tradeMode == 0) {
                            this.world.tradeQuantity = this.world.tradeQuantity < 2 ? 99 : this.world.tradeQuantity - 1;
                        } else {
                            this.world.tradeQuantity = this.world.tradeQuantity < 2 ? this.selectedItem.count : this.world.tradeQuantity - 1;
                        }
                        this.world.tradeDialogStep = 2;
                        break;
                    }
                    case -6: 
                    case -5: {
                        // The first press opens the dialog (tradeDialogStep 1). The next press
                        // commits, and so does any press after a quantity change. With an empty
                        // drop list the buying dialog stays closed.
                        if (this.tradeMode == 0 && this.world.dropItemIds.length <= 0) break;
                        // On commit in mode 0 the gold must cover price times quantity, so three
                        // items priced 30 need 90. A purchase adds the items through
                        // changeInventory(2, …) and deducts the gold. A refusal records the time
                        // for the refusal panel. Either way the quantity goes back to 1. Mode 1
                        // sells through applyItem(0).
                        if (++this.world.tradeDialogStep >= 2) {
                            if (this.tradeMode == 0) {
                                if (PlayerData.gold >= this.world.itemTypes[this.world.dropItemIds[screenTick]].price * this.world.tradeQuantity) {
                                    this.world.changeInventory(2, this.world.dropItemIds[screenTick], this.world.tradeQuantity);
                                    PlayerData.gold -= this.world.itemTypes[this.world.dropItemIds[screenTick]].price * this.world.tradeQuantity;
                                    this.world.tradeQuantity = 1;
                                } else {
                                    this.lastDenyTime = System.currentTimeMillis();
                                    this.world.tradeQuantity = 1;
                                }
                            } else {
                                this.applyItem(0);
                            }
                            this.world.tradeDialogStep = 0;
                        }
                        // After every confirm press in mode 1, selectedItem is refreshed from the
                        // cursor row and the quantity is set to its whole stack, which is what the
                        // dialog opens with. With an empty inventory the dialog stays closed.
                        if (this.tradeMode == 0) break;
                        if (PlayerData.inventory.size() > 0) {
                            this.selectedItem = (Item)PlayerData.inventory.elementAt(screenTick);
                            this.world.tradeQuantity = this.selectedItem.count;
                            break;
                        }
                        this.world.tradeDialogStep = 0;
                        break;
                    }
                    // Leaving the shop resets the quantity, dialog and scroll, returns to play and
                    // runs the next script. It then drops the shop images and the gold image and
                    // collects.
                    case -7: {
                        this.world.tradeQuantity = 1;
                        this.world.tradeDialogStep = 0;
                        this.setScreen((byte)24);
                        this.listOffsetY = this.listTopY;
                        this.world.runNextScript();
                        this.moneyIcon = null;
                        this.leftOrRight = null;
                        this.okButton = null;
                        this.cancelButton = null;
                        this.littleTip = null;
                        goldImage = null;
                        this.propertyFrame = null;
                        this.propertyFrameClip = null;
                        this.propertyFrameEnd = null;
                        System.gc();
                    }
                }
                return;
            }
            // -6 stops the music and goes through loading screen 2. There, prevScreen 28 makes the
            // world release its resources before the menu opens. -7 goes back to play.
            case 28: {
                switch (key) {
                    case -6: {
                        sound.stop();
                        this.setScreen((byte)2);
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)24);
                    }
                }
                return;
            }
            case 18: {
                switch (key) {
                    // Inventory cursor, with the same bound-and-scroll rule as the shop but with
                    // listScrollY, listTop and three visible rows. Any cursor move cancels a
                    // pending use prompt.
                    case -2: {
                        this.confirmStep = 0;
                        if (PlayerData.inventory.size() <= 0) break;
                        if (screenTick >= PlayerData.inventory.size() - 1) {
                            screenTick = PlayerData.inventory.size() - 1;
                            break;
                        }
                        ++screenTick;
                        if (this.listScrollY + screenTick * GameResources.smallFontHeight <= this.listTop + (this.visibleRows - 1) * GameResources.smallFontHeight) break;
                        this.listScrollY -= GameResources.smallFontHeight;
                        break;
                    }
                    case -1: {
                        this.confirmStep = 0;
                        if (PlayerData.inventory.size() <= 0) break;
                        if (screenTick <= 0) {
                            screenTick = 0;
                            break;
                        }
                        --screenTick;
                        if (this.listScrollY + screenTick * GameResources.smallFontHeight >= this.listTop) break;
                        this.listScrollY += GameResources.smallFontHeight;
                        break;
                    }
                    // Right goes to the skills tab and left to the stats tab. Both cancel a
                    // pending prompt.
                    case -4: {
                        this.confirmStep = 0;
                        this.setScreen((byte)20);
                        break;
                    }
                    case -3: {
                        this.confirmStep = 0;
                        this.setScreen((byte)17);
                        break;
                    }
                    case -6: 
                    case -5: {
                        // The first press sets confirmStep to 1 and drawInventory shows the
                        // prompt. The second applies the item at the cursor with applyItem(1) and
                        // clears the step.
                        if (2 != ++this.confirmStep) break;
                        this.applyItem(1);
                        this.confirmStep = 0;
                        break;
                    }
                    case -7: {
                        // -7 closes an open prompt first. Only a press with no prompt open leaves
                        // the panel and releases its images.
                        if (this.confirmStep == 1) {
                            this.confirmStep = 0;
                            break;
                        }
                        this.setScreen((byte)24);
                        this.unloadEquipImages();
                    }
                }
                return;
            }
            case 17: {
                switch (key) {
                    // The cursor moves over the three equipment boxes and wraps at both ends.
                    case -2: {
                        screenTick = screenTick + 1 > 2 ? 0 : screenTick + 1;
                        break;
                    }
                    case -1: {
                        screenTick = screenTick - 1 < 0 ? 2 : screenTick - 1;
                        break;
                    }
                    // Right opens the inventory tab with the cursor and scroll at the top. Left
                    // does nothing because this is the first tab.
                    case -4: {
                        screenTick = 0;
                        this.listScrollY = this.listTop;
                        this.setScreen((byte)18);
                        break;
                    }
                    case -3: {
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)24);
                        this.unloadEquipImages();
                    }
                }
                return;
            }
            case 6: {
                switch (key) {
                    // Seven entries, matching menuButtons, with the cursor wrapping both ways. Row
                    // 0 starts screen 5 with newGame set, row 1 loads a save if there is one, and
                    // row 3 opens the link and quits. The others open sound settings, help,
                    // credits or prompt 26.
                    case -4: {
                        screenTick = screenTick + 1 > 6 ? 0 : screenTick + 1;
                        break;
                    }
                    case -3: {
                        screenTick = screenTick - 1 < 0 ? 6 : screenTick - 1;
                        break;
                    }
                    case -5: 
                    case -6: {
                        switch (screenTick) {
                            case 0: {
                                sound.stop();
                                this.world.newGame = true;
                                this.setScreen((byte)5);
                                break;
                            }
                            case 1: {
                                // A positive result from openSaveStore counts as a save being
                                // present, and the store is closed again at once. Without a save
                                // this row behaves like row 0.
                                boolean hasSave = this.world.openSaveStore() > 0;
                                this.world.closeSaveStore();
                                if (hasSave) {
                                    sound.stop();
                                    this.world.newGame = false;
                                    this.setScreen((byte)5);
                                    break;
                                }
                                sound.stop();
                                this.world.newGame = true;
                                this.setScreen((byte)5);
                                break;
                            }
                            case 2: {
                                this.setScreen((byte)8);
                                break;
                            }
                            case 3: {
                                GameScreen.openWebsite();
                                break;
                            }
                            case 4: {
                                this.setScreen((byte)9);
                                break;
                            }
                            case 5: {
                                this.setScreen((byte)10);
                                break;
                            }
                            case 6: {
                                this.setScreen((byte)26);
                            }
                        }
                    }
                }
                return;
            }
            case 26: {
                switch (key) {
                    // -6 moves on to the link screen 27 and -7 returns to the menu.
                    case -6: {
                        this.setScreen((byte)27);
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)6);
                    }
                }
                return;
            }
            case 27: {
                switch (key) {
                    // -6 opens the link and quits. -7 returns to the menu if 27 came from it, and
                    // quits if it came from prompt 26.
                    case -6: {
                        GameScreen.openWebsite();
                        break;
                    }
                    case -7: {
                        if (prevScreen == 6) {
                            this.setScreen((byte)6);
                            break;
                        }
                        if (prevScreen == 26) {
                            GameMIDlet.quit();
                        }
                    }
                }
                return;
            }
            case 7: 
            case 25: {
                // In-game menu, six rows drawn by drawMainMenu, with the cursor wrapping from 5 to
                // 0 and back. -7 returns to play and releases the background. From tab 25, left
                // goes to the quest tab.
                switch (key) {
                    case -7: {
                        this.setScreen((byte)24);
                        this.background = null;
                        break;
                    }
                    case -3: {
                        if (25 != screen) break;
                        this.setScreen((byte)19);
                        break;
                    }
                    case -2: {
                        screenTick = screenTick + 1 > 5 ? 0 : screenTick + 1;
                        break;
                    }
                    case -1: {
                        screenTick = screenTick - 1 < 0 ? 5 : screenTick - 1;
                        break;
                    }
                    case -6: 
                    case -5: {
                        // Row 0 resumes play. Row 1 opens sound settings, row 2 help, and row 5
                        // the return-to-menu prompt 28. Row 3 saves and shows the save hint. Row 4
                        // reloads the saved game through screen 5 only when a save exists, and
                        // otherwise does nothing.
                        switch (screenTick) {
                            case 0: {
                                this.setScreen((byte)24);
                                break;
                            }
                            case 1: {
                                this.setScreen((byte)8);
                                screenTick = 0;
                                break;
                            }
                            case 2: {
                                this.setScreen((byte)9);
                                break;
                            }
                            case 3: {
                                this.world.saveGame();
                                this.world.hintText = "H\u1ec7 th\u1ed1ng: l\u01b0u th\u00e0nh c\u00f4ng";
                                this.world.hintVisible = true;
                                this.setScreen((byte)24);
                                break;
                            }
                            case 4: {
                                boolean hasSave = this.world.openSaveStore() > 0;
                                this.world.closeSaveStore();
                                if (hasSave) {
                                    sound.stop();
                                    this.world.newGame = false;
                                    this.setScreen((byte)5);
                                }
                                break;
                            }
                            case 5: {
                                this.setScreen((byte)28);
                            }
                        }
                    }
                }
                return;
            }
            case 8: {
                switch (key) {
                    // Sound settings. -5 or -6 enables sound and restarts the current track, and
                    // -7 disables and stops it. Both return to the screen that opened the
                    // settings.
                    case -5: 
                    case -6: {
                        sound.soundOn = 1;
                        sound.play(sound.currentTrack, -1);
                        this.setScreen(prevScreen);
                        break;
                    }
                    case -7: {
                        sound.soundOn = 0;
                        sound.stop();
                        this.setScreen(prevScreen);
                    }
                }
                return;
            }
            case 9: {
                switch (key) {
                    // Help pages stop at the first and last page, and every confirm or back key
                    // returns to the screen that opened help.
                    case -4: {
                        if (screenTick >= this.helpPageCount - 1) break;
                        ++screenTick;
                        break;
                    }
                    case -3: {
                        if (screenTick <= 0) break;
                        --screenTick;
                        break;
                    }
                    case -7: 
                    case -6: 
                    case -5: {
                        screenTick = 0;
                        this.setScreen(prevScreen);
                    }
                }
                return;
            }
            case 10: {
                switch (key) {
                    case -5: 
                    case -6: 
                    case -7: {
                        this.setScreen(prevScreen);
                    }
                }
                return;
            }
            case 12: {
                switch (key) {
                    // Game over. Confirm stops the music and goes through loading screen 2, where
                    // prevScreen 12 makes the world release its resources, then to the menu. -7
                    // quits.
                    case -5: 
                    case -6: {
                        sound.stop();
                        this.setScreen((byte)2);
                        break;
                    }
                    case -7: {
                        GameMIDlet.quit();
                    }
                }
                return;
            }
            case 19: {
                switch (key) {
                    // Quest tab. Left opens the skills tab with the list reset, right opens tab 25
                    // and -7 returns to play.
                    case -3: {
                        screenTick = 0;
                        this.listScrollY = this.listTop;
                        this.setScreen((byte)20);
                        break;
                    }
                    case -4: {
                        this.setScreen((byte)25);
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)24);
                        this.unloadEquipImages();
                    }
                }
                return;
            }
            case 20: {
                switch (key) {
                    case -2: {
                        // Skill cursor wrapping from 0 to skillCount as last found by drawSkills.
                        // With skillCount 2, down from 2 gives 0 and up from 0 gives 2.
                        this.skillIndex = this.skillIndex > this.skillCount - 1 ? 0 : this.skillIndex + 1;
                        break;
                    }
                    case -1: {
                        this.skillIndex = this.skillIndex < 1 ? this.skillCount : this.skillIndex - 1;
                        break;
                    }
                    case -4: {
                        this.setScreen((byte)19);
                        break;
                    }
                    case -3: {
                        this.listScrollY = this.listTop;
                        this.setScreen((byte)18);
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)24);
                        this.unloadEquipImages();
                    }
                }
                return;
            }
            case 24: {
                // No keys work while the hero's death sequence runs. Otherwise the world sees the
                // key first, and the soft keys open the stats panel (-6) or the in-game menu (-7)
                // only when no dialog is showing.
                if (this.world.actors[0].deadTimer != 0) break;
                this.world.handleKeyAction(key);
                if (this.world.dialogActive) break;
                switch (key) {
                    case -6: {
                        this.setScreen((byte)17);
                        break;
                    }
                    case -7: {
                        this.setScreen((byte)7);
                    }
                }
                return;
            }
        }
    }

    /**
     * Draws the current screen. The logo, scene-loading, game-over and credits branches also
     * advance screenTick and may switch screens, so they run once per loop, in step with run.
     */
    public final void paint(Graphics graphics) {
        // Paused overlay: a 120 × 50 box centred on the screen with a 1 px black border and the
        // resume text. Nothing else is drawn and frameCount does not advance.
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect((GameResources.screenWidth - 120) / 2 - 1, (GameResources.screenHeight - 50) / 2 - 1, 122, 52);
            graphics.setColor(16177275);
            graphics.fillRect((GameResources.screenWidth - 120) / 2, (GameResources.screenHeight - 50) / 2, 120, 50);
            graphics.setColor(0);
            graphics.setFont(GameResources.smallFont);
            DrawUtil.drawText("Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", GameResources.screenWidth >> 1, (GameResources.screenHeight >> 1) - (GameResources.smallFontHeight >> 1), GameResources.anchorTopCenter, 0, graphics);
            return;
        }
        // After the increment frameCount runs 1 to 1000 and then wraps to 0.
        if (++frameCount > 1000) {
            frameCount = 0;
        }
        switch (screen) {
            // Both logo screens advance screenTick here, which run's 30- and 70-frame thresholds
            // depend on.
            case 0: 
            case 1: {
                switch (screen) {
                    case 0: {
                        GameScreen.clearScreen(graphics, 0);
                        graphics.drawImage(this.logoImage, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                        break;
                    }
                    case 1: {
                        GameScreen.clearScreen(graphics, 0);
                        graphics.drawImage(this.logoFrames[this.logoFrames.length - 1], GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                        // Screen 1 animation in three phases. For ticks 0 to 9 the pieces start at
                        // y 130 and drop 4 px after each frame. For ticks 10 to 39 each piece
                        // cycles frames 5, 6 and 7, stepping every fifth frame. At tick 50 the
                        // final frames 3, 2 and 4 are placed. Other ticks keep the last images.
                        if (screenTick < 10) {
                            if (screenTick == 0) {
                                this.animX0 = 45;
                                this.animX1 = 95;
                                this.animX2 = 145;
                                this.animY2 = 130;
                                this.animY1 = 130;
                                this.animY0 = 130;
                            }
                            this.animImage0 = this.logoFrames[2];
                            this.animImage1 = this.logoFrames[0];
                            this.animImage2 = this.logoFrames[1];
                        } else if (screenTick < 40) {
                            if (screenTick == 10) {
                                this.animX0 = 43;
                                this.animX1 = 94;
                                this.animX2 = 146;
                                this.animY2 = 127;
                                this.animY1 = 127;
                                this.animY0 = 127;
                                this.animFrame0 = 5;
                                this.animFrame1 = 6;
                                this.animFrame2 = 7;
                            }
                            ++this.animTick;
                            if (this.animTick % 5 == 0) {
                                this.animFrame0 = GameScreen.nextAnimFrame(this.animFrame0);
                                this.animFrame1 = GameScreen.nextAnimFrame(this.animFrame1);
                                this.animFrame2 = GameScreen.nextAnimFrame(this.animFrame2);
                            }
                            this.animImage0 = this.logoFrames[this.animFrame0];
                            this.animImage1 = this.logoFrames[this.animFrame1];
                            this.animImage2 = this.logoFrames[this.animFrame2];
                        } else if (screenTick < 60 && screenTick == 50) {
                            this.animImage0 = this.logoFrames[3];
                            this.animImage1 = this.logoFrames[2];
                            this.animImage2 = this.logoFrames[4];
                            this.animY0 = 129;
                            this.animX0 = 44;
                            this.animY1 = 128;
                            this.animX1 = 96;
                            this.animY2 = 133;
                            this.animX2 = 154;
                        }
                        // Each piece is clipped to its own 50 × 65 window from y 120, so a piece
                        // slides into view inside it. The next clearScreen resets the clip.
                        if (this.animImage0 != null && this.animImage1 != null && this.animImage2 != null) {
                            graphics.setClip(42, 120, 50, 65);
                            graphics.drawImage(this.animImage0, this.animX0, this.animY0, 0);
                            graphics.setClip(94, 120, 50, 65);
                            graphics.drawImage(this.animImage1, this.animX1, this.animY1, 0);
                            graphics.setClip(146, 120, 50, 65);
                            graphics.drawImage(this.animImage2, this.animX2, this.animY2, 0);
                            if (screenTick < 10) {
                                this.animY0 += 4;
                                this.animY1 += 4;
                                this.animY2 += 4;
                            }
                        }
                        break;
                    }
                }
                ++screenTick;
                return;
            }
            // Loading bar. The lower bar is clipped to loadProgress / loadTotal of the width, so
            // progress 5 of 20 on a 240 px screen shows 60 px.
            case 2: {
                GameScreen.clearScreen(graphics, 0);
                if (loadProgress <= 0) break;
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(GameResources.smallFont);
                graphics.drawImage(this.loadBack, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                graphics.drawImage(this.loadText, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                graphics.drawImage(this.loadBottom, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                graphics.setClip(0, 0, loadProgress * GameResources.screenWidth / loadTotal, GameResources.screenHeight);
                graphics.drawImage(this.loadTop, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                break;
            }
            // Scene setup driven by paint. handleSceneEvent gets ticks 0 to 21 while the bar fills
            // over 21 steps. At tick 22 it runs once more, then track 1 starts and screen 14 takes
            // over.
            case 5: {
                GameScreen.clearScreen(graphics, 0);
                this.world.handleSceneEvent(screenTick);
                if (screenTick <= 21) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(GameResources.smallFont);
                    graphics.drawImage(this.loadBack, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                    graphics.drawImage(this.loadText, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                    graphics.drawImage(this.loadBottom, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                    graphics.setClip(0, 0, screenTick * GameResources.screenWidth / 21, GameResources.screenHeight);
                    graphics.drawImage(this.loadTop, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                    ++screenTick;
                    return;
                }
                sound.play(1, -1);
                this.setScreen((byte)14);
                break;
            }
            // Main menu at four fifths of the screen height. On frames divisible by 3 both arrows
            // sit 1 px further out, and on other frames 1 px further in, so they pulse 2 px apart.
            // With a 200 px back image on 240 px, the left arrow alternates between x 26 and 28.
            case 6: {
                graphics.drawImage(this.logo, 0, 0, GameResources.anchorTopLeft);
                graphics.setFont(GameResources.smallFont);
                graphics.drawImage(this.menuBack, GameResources.screenWidth / 2, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                graphics.drawImage(this.menuButtons[screenTick], GameResources.screenWidth / 2, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                if (frameCount % 3 == 0) {
                    graphics.drawImage(this.menuLeft, GameResources.screenWidth / 2 - this.menuBack.getWidth() / 2 + 7 - 1, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                    graphics.drawImage(this.menuRight, GameResources.screenWidth / 2 + this.menuBack.getWidth() / 2 - 7 + 1, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                    break;
                }
                graphics.drawImage(this.menuLeft, GameResources.screenWidth / 2 - this.menuBack.getWidth() / 2 + 7 + 1, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                graphics.drawImage(this.menuRight, GameResources.screenWidth / 2 + this.menuBack.getWidth() / 2 - 7 - 1, 4 * GameResources.screenHeight / 5, GameResources.anchorCenter);
                break;
            }
            case 7: {
                this.world.renderScene(graphics);
                GameScreen.drawMainMenu(graphics);
                break;
            }
            case 8: {
                this.drawSoundScreen(graphics);
                break;
            }
            case 9: {
                this.drawHelp(graphics);
                break;
            }
            case 10: {
                this.drawCredits(graphics);
                break;
            }
            // Game over. The message is revealed one character every 8 frames. Its 8 characters
            // are all shown at screenTick 8, and the next step takes screenTick to 9, above the
            // length, so it wraps to 0.
            case 12: {
                GameResources.progress = 0;
                GameResources.itemUsed = true;
                String string = "Die r\u1ed3i!";
                GameScreen.clearScreen(graphics, 0);
                graphics.setColor(255, 255, 255);
                graphics.setFont(GameResources.smallFont);
                graphics.drawString(string.substring(0, screenTick), GameResources.screenWidth / 2, GameResources.screenHeight / 3, GameResources.anchorBaselineCenter);
                graphics.drawString("Quay l\u1ea1i menu", 0, GameResources.screenHeight, GameResources.anchorBottomLeft);
                if (frameCount % 8 != 0) break;
                ++screenTick;
                if (screenTick <= string.length()) break;
                screenTick = 0;
                break;
            }
            // Screen 14's ticks come from updateState in run. The bar fills over ticks 0 to 21.
            // Ticks 26 to 34 draw four black sectors whose sweep shrinks from 81 to 9 degrees.
            case 14: {
                if (screenTick > 25) {
                    this.world.renderScene(graphics);
                }
                GameScreen.clearScreen(graphics, 0);
                if (screenTick <= 21) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(GameResources.smallFont);
                    graphics.drawImage(this.loadBack, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                    graphics.drawImage(this.loadText, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
                    graphics.drawImage(this.loadBottom, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                    graphics.setClip(0, 0, screenTick * GameResources.screenWidth / 21, GameResources.screenHeight);
                    graphics.drawImage(this.loadTop, GameResources.screenWidth / 2, GameResources.screenHeight / 2 + this.loadBack.getHeight(), GameResources.anchorCenter);
                    break;
                }
                if (screenTick > 25 && screenTick < 35) {
                    for (int i = 0; i < 4; ++i) {
                        DrawUtil.drawArcSector(GameResources.screenWidth / 2 - 250, GameResources.screenHeight / 2 + 250, 500, 500, 90 * i, 9 * (35 - screenTick), true, 0, graphics);
                    }
                }
                break;
            }
            // Screen change. The scene is drawn under four black sectors whose sweep grows 9
            // degrees per tick, from 9 to 90, so the four together reach a full turn at tick 9.
            // After that the screen is filled with one colour until run switches to 14.
            case 15: {
                this.world.renderScene(graphics);
                if (screenTick < 10) {
                    for (int i = 0; i < 4; ++i) {
                        DrawUtil.drawArcSector(GameResources.screenWidth / 2 - 250, GameResources.screenHeight / 2 + 250, 500, 500, 90 * i, 9 * (screenTick + 1), true, 0, graphics);
                    }
                    break;
                }
                GameScreen.clearScreen(graphics, 0x100000);
                break;
            }
            case 17: {
                this.drawStatsScreen(graphics);
                break;
            }
            case 18: {
                this.drawInventory(graphics);
                break;
            }
            case 19: {
                this.drawQuest(graphics);
                break;
            }
            case 20: {
                this.drawSkills(graphics);
                break;
            }
            case 21: {
                this.drawSoundScreen(graphics);
                break;
            }
            // Three-row shop choice panel, with the highlight bar moved one row per cursor step.
            case 22: {
                DrawUtil.drawPanel((GameResources.screenWidth - GameResources.screenHeight / 4) / 2, GameResources.screenHeight / 2 - GameResources.smallFontHeight - 1, GameResources.screenHeight / 4, GameResources.smallFontHeight * 3 + 1, graphics);
                graphics.setColor(14069604);
                graphics.fillRect((GameResources.screenWidth - GameResources.screenHeight / 4) / 2 + 2, GameResources.screenHeight / 2 - GameResources.smallFontHeight + 1 + screenTick * GameResources.smallFontHeight, 76, GameResources.smallFontHeight - 2);
                graphics.setColor(13331544);
                graphics.setFont(GameResources.smallFont);
                graphics.drawString("Mua", GameResources.screenWidth / 2, GameResources.screenHeight / 2 - GameResources.smallFontHeight + 1, GameResources.anchorTopCenter);
                graphics.drawString("B\u00e1n", GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorTopCenter);
                graphics.drawString("C\u00f2n l\u1ea1i", GameResources.screenWidth / 2, GameResources.screenHeight / 2 + GameResources.smallFontHeight, GameResources.anchorTopCenter);
                break;
            }
            case 23: {
                graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                graphics.drawImage(this.moneyIcon, 1, 54 - this.moneyIcon.getHeight(), GameResources.anchorTopLeft);
                // The digit image is rebuilt only when the gold amount changes, so buying or
                // selling refreshes it on the next paint.
                if (lastGold != PlayerData.gold) {
                    lastGold = PlayerData.gold;
                    goldImage = DrawUtil.buildNumberImage(lastGold, "NumRed", 8, 11);
                }
                graphics.drawImage(goldImage, GameResources.screenWidth / 2, 60 - this.moneyIcon.getHeight() - 2, GameResources.anchorTopLeft);
                // The frame art is clipped below y 55, leaving the money row above it clear.
                graphics.setClip(0, 55, 240, 300);
                graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
                graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
                graphics.drawImage(this.propertyFrameClip, 1, 190, GameResources.anchorTopLeft);
                graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(GameResources.smallFont);
                graphics.drawImage(this.cancelButton, GameResources.screenWidth, GameResources.screenHeight - this.cancelButton.getHeight(), GameResources.anchorBottomRight);
                graphics.drawImage(this.okButton, 0, GameResources.screenHeight - this.cancelButton.getHeight(), GameResources.anchorBottomLeft);
                graphics.setColor(14069604);
                // The highlight follows the cursor in scrolled coordinates. The clip after it
                // keeps the rows inside visibleItems rows from listTopY.
                graphics.fillRect(10, this.listOffsetY + screenTick * GameResources.smallFontHeight, GameResources.screenWidth - 20, GameResources.smallFontHeight);
                graphics.setClip(10, this.listTopY, GameResources.screenWidth - 10, this.visibleItems * GameResources.smallFontHeight);
                graphics.setColor(255, 255, 255);
                if (this.tradeMode == 0) {
                    if (this.world.dropItemIds.length <= 0) {
                        graphics.drawString("Kh\u00f4ng c\u00f3 m\u1ee5c", 10, this.listTopY, GameResources.anchorTopLeft);
                    } else {
                        graphics.setColor(13331544);
                        for (int i = 0; i < this.world.dropItemIds.length; ++i) {
                            graphics.drawString(this.world.itemTypes[this.world.dropItemIds[i]].name, 10, this.listOffsetY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                            graphics.drawString(String.valueOf(this.world.itemTypes[this.world.dropItemIds[i]].price), GameResources.screenWidth - 50, this.listOffsetY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                        }
                    }
                } else if (PlayerData.inventory.size() <= 0) {
                    graphics.drawString("Kh\u00f4ng c\u00f3 m\u1ee5c", 10, this.listTopY, GameResources.anchorTopLeft);
                } else {
                    for (int i = 0; i < PlayerData.inventory.size(); ++i) {
                        Item item = (Item)PlayerData.inventory.elementAt(i);
                        graphics.setColor(13331544);
                        graphics.drawString(item.name, 10, this.listOffsetY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                        graphics.drawString("\u00d7" + item.count, GameResources.smallFont.stringWidth(item.name) + 15, this.listOffsetY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                        // Selling price column, half the item price rounded down.
                        graphics.drawString(String.valueOf(item.price / 2), GameResources.screenWidth - 50, this.listOffsetY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                    }
                }
                graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                // The cursor row's description is wrapped to the screen width minus 25 and drawn
                // from two thirds of the screen height.
                if (this.tradeMode == 0) {
                    if (this.world.dropItemIds.length > 0) {
                        this.wrappedText = DrawUtil.wrapText(this.world.itemTypes[this.world.dropItemIds[screenTick]].description, GameResources.screenWidth - 25, GameResources.smallFont);
                    }
                } else if (PlayerData.inventory.size() > 0) {
                    Item item = (Item)PlayerData.inventory.elementAt(screenTick);
                    this.wrappedText = DrawUtil.wrapText(item.description, GameResources.screenWidth - 25, GameResources.smallFont);
                }
                graphics.setColor(13331544);
                if (this.wrappedText != null) {
                    for (int i = 0; i < this.wrappedText.length; ++i) {
                        graphics.drawString(this.wrappedText[i], 10, (GameResources.screenHeight << 1) / 3 + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                    }
                }
                // Quantity dialog, open while tradeDialogStep is positive. The caption decides
                // whether name and price come from the drop list or the inventory row. The total
                // shown is quantity × price × tradeRatio / 2.
                if (this.world.tradeDialogStep > 0) {
                    graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                    graphics.setColor(13331544);
                    graphics.drawImage(this.littleTip, GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2, GameResources.anchorTopCenter);
                    graphics.drawString(this.tradeLabel, GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 2, GameResources.anchorTopCenter);
                    graphics.setClip(GameResources.screenWidth / 2 - this.littleTip.getWidth() / 2, (GameResources.screenHeight - 80) / 2, this.littleTip.getWidth(), this.littleTip.getHeight());
                    graphics.drawImage(this.propertyFrameClip, 10, (GameResources.screenHeight - 80) / 2 + 2 + GameResources.largeFontHeight / 2 - 3, GameResources.anchorTopLeft);
                    if (!this.tradeLabel.equals("B\u00e1n")) {
                        graphics.drawString(this.world.itemTypes[this.world.dropItemIds[screenTick]].name, GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 20, GameResources.anchorTopCenter);
                        graphics.drawString(String.valueOf(this.world.tradeQuantity * this.world.itemTypes[this.world.dropItemIds[screenTick]].price * this.tradeRatio / 2), GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 40, GameResources.anchorTopCenter);
                        graphics.drawString(String.valueOf(this.world.tradeQuantity), GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 60, GameResources.anchorTopCenter);
                    } else {
                        Item item = (Item)PlayerData.inventory.elementAt(screenTick);
                        graphics.drawString(item.name, GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 20, GameResources.anchorTopCenter);
                        graphics.drawString(String.valueOf(item.price * this.world.tradeQuantity / 2), GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 40, GameResources.anchorTopCenter);
                        graphics.drawString(String.valueOf(this.world.tradeQuantity), GameResources.screenWidth / 2, (GameResources.screenHeight - 80) / 2 + 60, GameResources.anchorTopCenter);
                    }
                    // On every seventh frame the two quantity arrows sit 3 px further out. Each is
                    // clipped to half of the leftOrRight image, so the left and right halves
                    // appear on opposite sides.
                    int shift = 0;
                    if (frameCount % 7 == 0) {
                        shift = 3;
                    }
                    graphics.setClip(GameResources.screenWidth / 2 - this.littleTip.getWidth() / 4 - shift, 0, this.leftOrRight.getWidth() / 2, GameResources.screenHeight);
                    graphics.drawImage(this.leftOrRight, GameResources.screenWidth / 2 - this.littleTip.getWidth() / 4 - shift, (GameResources.screenHeight - 80) / 2 + this.littleTip.getHeight() - 5, GameResources.anchorBottomLeft);
                    graphics.setClip(GameResources.screenWidth / 2 + this.littleTip.getWidth() / 4 - this.leftOrRight.getWidth() / 2 + shift, 0, this.leftOrRight.getWidth() / 2, GameResources.screenHeight);
                    graphics.drawImage(this.leftOrRight, GameResources.screenWidth / 2 + this.littleTip.getWidth() / 4 + shift, (GameResources.screenHeight - 80) / 2 + this.littleTip.getHeight() - 5, GameResources.anchorBottomRight);
                }
                // The refusal panel stays for one second after lastDenyTime.
                if (System.currentTimeMillis() - this.lastDenyTime <= 1000L) {
                    DrawUtil.drawPanel(GameResources.screenWidth / 2 - 60, GameResources.screenHeight / 2 - 30, 120, 60, graphics);
                    graphics.setFont(GameResources.smallFont);
                    DrawUtil.drawText("\u00cdt h\u01a1n so v\u1edbi", GameResources.screenWidth / 2, GameResources.screenHeight / 2 - GameResources.smallFontHeight / 2, GameResources.anchorTopCenter, 0xFFFFFF, graphics);
                }
                break;
            }
            case 24: {
                this.world.renderScene(graphics);
                break;
            }
            // Tab 25 draws the scene, the panel frame with the tab marker at x 180, and the
            // in-game menu rows on top.
            case 25: {
                this.world.renderScene(graphics);
                graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
                graphics.drawImage(this.propertyFrameChoice, 180, 35, GameResources.anchorTopLeft);
                graphics.drawImage(this.propertyFrameWord, 31, 35, GameResources.anchorTopLeft);
                graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
                graphics.setFont(GameResources.smallFont);
                GameScreen.drawMainMenu(graphics);
                break;
            }
            // Both prompts share one layout. Their centre text depends only on prevScreen.
            case 26: 
            case 28: {
                this.drawPromptScreen(graphics);
                break;
            }
            // The centre text depends on whether the menu opened this screen. The two bottom
            // labels match the -6 and -7 soft keys.
            case 27: {
                GameScreen.clearScreen(graphics, 0);
                graphics.drawImage(this.handImage, 0, 0, GameResources.anchorTopLeft);
                graphics.setFont(GameResources.smallFont);
                graphics.setColor(255, 255, 255);
                if (prevScreen == 6) {
                    graphics.drawString("M\u1ea1ng v\u00e0 tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i ti\u1ebfp t\u1ee5c kh\u00f4ng?", GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorBaselineCenter);
                } else {
                    graphics.drawString("Tr\u00f2 ch\u01a1i th\u00fa v\u1ecb h\u01a1n", GameResources.screenWidth / 2, GameResources.screenHeight / 2 - GameResources.smallFont.getHeight(), GameResources.anchorBaselineCenter);
                    graphics.drawString("Do trong c\u00e1c k\u00eanh game", GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorBaselineCenter);
                    graphics.drawString("wap.moregames.example", GameResources.screenWidth / 2, GameResources.screenHeight / 2 + GameResources.smallFont.getHeight(), GameResources.anchorBaselineCenter);
                }
                graphics.drawString("X\u00e1c nh\u1eadn", 0, GameResources.screenHeight - 5, GameResources.anchorBaselineLeft);
                graphics.drawString("B\u1eadt", GameResources.screenWidth - 5, GameResources.screenHeight - 5, GameResources.anchorBaselineRight);
                break;
            }
        }
    }

    /**
     * Advances the scene-loading sequence: runs the scene step for the
     * current tick, picks the music at tick 21 and enters play from tick 25.
     */
    private void updateState() {
        // A failing scene step is printed and skipped, so loading still reaches tick 25 and play.
        try {
            this.world.runSceneAction(screenTick);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Track chosen by map: the first matching list wins, and other maps get track 4.
        // track2MapIds holds the same ids as autosaveMapIds, so maps that autosave play track 2.
        if (screenTick == 21) {
            if (GameScreen.matchesAnyId(this.track0MapIds)) {
                sound.play(0, -1);
            } else if (GameScreen.matchesAnyId(this.track1MapIds)) {
                sound.play(1, -1);
            } else if (GameScreen.matchesAnyId(this.track2MapIds)) {
                sound.play(2, -1);
            } else if (GameScreen.matchesAnyId(this.track3MapIds)) {
                sound.play(3, -1);
            } else {
                sound.play(4, -1);
            }
        } else if (screenTick >= 25) {
            // Autosave maps save the game when their scene starts, with the same hint as a manual
            // save.
            if (GameScreen.matchesAnyId(this.autosaveMapIds)) {
                this.world.saveGame();
                this.world.hintText = "H\u1ec7 th\u1ed1ng: l\u01b0u th\u00e0nh c\u00f4ng";
                this.world.hintVisible = true;
            }
            this.setScreen((byte)24);
            return;
        }
        // One step per loop. A load begun from screen 5 runs steps from 0, and a map change
        // through screen 15 starts at 1.
        ++screenTick;
    }

    /** True when {@link GameWorld#currentMapId} matches any id in {@code ids}. */
    private static boolean matchesAnyId(int[] ids) {
        // Compares strings, so an id must equal the decimal form exactly: "21" matches 21 but
        // "021" does not.
        for (int i = 0; i < ids.length; ++i) {
            if (!GameWorld.currentMapId.equals(String.valueOf(ids[i]))) continue;
            return true;
        }
        return false;
    }

    /**
     * Resets the clip to the full screen before filling, which also clears any clip left by an
     * earlier draw.
     */
    private static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        graphics.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    }

    /**
     * Draws the logo art only while prevScreen is 0, that is on the first prompt after the logo
     * screen. The bottom labels match the -7 and -6 keys.
     */
    private void drawSoundScreen(Graphics graphics) {
        GameScreen.clearScreen(graphics, 0);
        if (this.handImage != null && prevScreen == 0 && this.logoImage != null) {
            graphics.drawImage(this.handImage, 0, 0, GameResources.anchorTopLeft);
            graphics.drawImage(this.logoImage, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorCenter);
        }
        graphics.setFont(GameResources.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.drawString("B\u1eadt \u00e2m thanh kh\u00f4ng?", GameResources.screenWidth / 2, GameResources.screenHeight / 7 * 6, GameResources.anchorBaselineCenter);
        graphics.drawString("Im", 0, GameResources.screenHeight - 5, GameResources.anchorBaselineLeft);
        graphics.drawString("b\u1eadt", GameResources.screenWidth - 5, GameResources.screenHeight - 5, GameResources.anchorBaselineRight);
    }

    /**
     * Only prevScreen 7 gives a centre message. From any other screen the centre string is empty
     * and only the soft-key labels show.
     */
    private void drawPromptScreen(Graphics graphics) {
        String string = "";
        if (prevScreen == 7) {
            string = "Cho d\u00f9 \u0111\u1ec3 tr\u1edf v\u1ec1 tr\u00ecnh \u0111\u01a1n ch\u00ednh";
        }
        GameScreen.clearScreen(graphics, 0);
        graphics.setFont(GameResources.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.drawString(string, GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorBaselineCenter);
        graphics.drawString("Im", 0, GameResources.screenHeight - 5, GameResources.anchorBaselineLeft);
        graphics.drawString("b\u1eadt", GameResources.screenWidth - 5, GameResources.screenHeight - 5, GameResources.anchorBaselineRight);
    }

    /**
     * Cycles 5 → 6 → 7 → 5, the three middle frames of screen 1's animation.
     */
    private static int nextAnimFrame(int n) {
        if (++n > 7) {
            n = 5;
        }
        return n;
    }

    /**
     * The page count is recomputed first, and an out-of-range page is wrapped with modulo, so -1
     * with 3 pages shows page 2. Lines go at 20 px spacing from y 121, and the previous and next
     * labels are hidden on the first and last page.
     */
    private void drawHelp(Graphics graphics) {
        graphics.drawImage(this.background, 0, 0, GameResources.anchorTopLeft);
        this.helpPageCount = (helpLines.length - 1) / 6 + 1;
        if (screenTick >= this.helpPageCount || screenTick < 0) {
            screenTick = (screenTick + this.helpPageCount) % this.helpPageCount;
        }
        int n = screenTick * 6;
        graphics.setFont(GameResources.smallFont);
        DrawUtil.drawText("Help", (GameResources.screenWidth >>> 1) + 1, 86 + 10, GameResources.anchorTopCenter, 0xFFFFFF, graphics);
        for (int i = 0; i < 6 && n + i < helpLines.length; ++i) {
            DrawUtil.drawText(helpLines[n + i], GameResources.screenWidth >>> 1, 35 + i * 20 + 86, GameResources.anchorTopCenter, 0xFFFFFF, graphics);
        }
        graphics.setColor(255, 255, 255);
        if (screenTick != 0) {
            graphics.drawString("Tr\u01b0\u1edbc <<", (GameResources.screenWidth >>> 1) - 1, 240, GameResources.anchorTopRight);
        }
        if (screenTick != this.helpPageCount - 1) {
            graphics.drawString(">> Next", (GameResources.screenWidth >>> 1) - 1, 240, GameResources.anchorTopLeft);
        }
    }

    /**
     * Scrolls the credits up one pixel per paint. With 8 lines, 14 px rows and a 320 px screen
     * that lasts 8 × 14 + 320 = 432 frames, then the menu opens.
     */
    private void drawCredits(Graphics graphics) {
        graphics.drawImage(this.background, 0, 0, GameResources.anchorTopLeft);
        graphics.setColor(0);
        graphics.setFont(GameResources.smallFont);
        if (++screenTick <= creditLines.length * GameResources.smallFontHeight + GameResources.screenHeight) {
            for (int i = 0; i < creditLines.length; ++i) {
                DrawUtil.drawText(creditLines[i], GameResources.screenWidth / 2, GameResources.screenHeight - screenTick + GameResources.smallFontHeight * i, GameResources.anchorTopCenter, 0xFFFFFF, graphics);
            }
        } else {
            this.setScreen((byte)6);
        }
    }

    /**
     * Six menu rows, three above and three below the centre, with the highlight on row screenTick.
     * The third and fourth rows draw empty text.
     */
    private static void drawMainMenu(Graphics graphics) {
        DrawUtil.drawPanel((GameResources.screenWidth - GameResources.screenHeight / 4) / 2 - 7, GameResources.screenHeight / 2 - 3 * GameResources.smallFontHeight, 94, GameResources.smallFontHeight * 6 + 5, graphics);
        graphics.setColor(14069604);
        graphics.fillRect((GameResources.screenWidth - GameResources.screenHeight / 4) / 2 + 2 - 7, GameResources.screenHeight / 2 - 3 * GameResources.smallFontHeight + 2 + screenTick * GameResources.smallFontHeight, 92, GameResources.smallFontHeight);
        graphics.setFont(GameResources.smallFont);
        graphics.setColor(13331544);
        graphics.drawString("Ti\u1ebfp t\u1ee5c", GameResources.screenWidth / 2, GameResources.screenHeight / 2 - (GameResources.smallFontHeight << 1), GameResources.anchorBaselineCenter);
        graphics.drawString("Set", GameResources.screenWidth / 2, GameResources.screenHeight / 2 - GameResources.smallFontHeight, GameResources.anchorBaselineCenter);
        graphics.drawString("", GameResources.screenWidth / 2, GameResources.screenHeight / 2, GameResources.anchorBaselineCenter);
        graphics.drawString("", GameResources.screenWidth / 2, GameResources.screenHeight / 2 + GameResources.smallFontHeight, GameResources.anchorBaselineCenter);
        graphics.drawString("Chi\u1ebft xu\u1ea5t b\u1ed9 nh\u1edb", GameResources.screenWidth / 2, GameResources.screenHeight / 2 + (GameResources.smallFontHeight << 1), GameResources.anchorBaselineCenter);
        graphics.drawString("Quay l\u1ea1i menu ch\u00ednh", GameResources.screenWidth / 2, GameResources.screenHeight / 2 + 3 * GameResources.smallFontHeight, GameResources.anchorBaselineCenter);
    }

    /**
     * Resets listTop and listScrollY on every paint so the inventory tab opens at the top. The
     * cursor box blinks on frames divisible by 8. Each stat is the per-level base plus the
     * equipment bonus, and the selected slot's bonuses are wrapped under the panel.
     */
    private void drawStatsScreen(Graphics graphics) {
        graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 125, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 210, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameChoice, 25, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameWord, 31, 35, GameResources.anchorTopLeft);
        graphics.setFont(GameResources.smallFont);
        this.listTop = GameResources.screenHeight / 8 + GameResources.smallFontHeight + 2;
        this.listScrollY = this.listTop;
        graphics.setColor(9789738);
        for (int i = 0; i < this.buttonPositions.length; ++i) {
            graphics.drawImage(this.equipImages[i], this.buttonPositions[i][0] + 1, this.buttonPositions[i][1] + 1, GameResources.anchorTopLeft);
            graphics.drawRect(this.buttonPositions[i][0], this.buttonPositions[i][1], this.equipImages[i].getWidth(), this.equipImages[i].getHeight());
        }
        if (frameCount % 8 == 0) {
            graphics.setColor(0);
            graphics.drawRect(this.buttonPositions[screenTick][0] - 1, this.buttonPositions[screenTick][1] - 1, this.equipImages[0].getWidth() + 2, this.equipImages[0].getHeight() + 2);
        }
        graphics.setColor(0);
        graphics.drawString("\u0110\u00e1nh gi\u00e1:" + PlayerData.level, 5, this.panelY - 35, GameResources.anchorTopLeft);
        graphics.drawString("Kinh nghi\u1ec7m:" + PlayerData.exp + "/" + PlayerData.expNeeded[PlayerData.level], 5, this.panelY - 35 + GameResources.smallFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("T\u1ea5n c\u00f4ng:" + (PlayerData.attack[PlayerData.level] + bonusAttack), 5, this.panelY - 35 + (GameResources.smallFontHeight << 1), GameResources.anchorTopLeft);
        graphics.drawString("Armor:" + (PlayerData.defense[PlayerData.level] + bonusArmor), 120, this.panelY - 35, GameResources.anchorTopLeft);
        graphics.drawString("Gi\u00e1 tr\u1ecb c\u1ee7a cu\u1ed9c s\u1ed1ng:" + PlayerData.hp + "/" + (PlayerData.maxHp[PlayerData.level] + bonusHp), 120, this.panelY - 35 + GameResources.smallFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("Mana:" + PlayerData.mp + "/" + (PlayerData.maxMp[PlayerData.level] + bonusMp), 120, this.panelY - 35 + (GameResources.smallFontHeight << 1), GameResources.anchorTopLeft);
        this.wrappedText = DrawUtil.wrapText(PlayerData.equipped[screenTick].name + ":" + "T\u1ea5n c\u00f4ng" + PlayerData.equipped[screenTick].atkBonus + "; Armor" + PlayerData.equipped[screenTick].defBonus + "; HP +" + PlayerData.equipped[screenTick].hpBonus + "; MP +" + PlayerData.equipped[screenTick].mpBonus, GameResources.screenWidth - 25, GameResources.smallFont);
        graphics.setColor(13331544);
        for (int i = 0; i < this.wrappedText.length; ++i) {
            graphics.drawString(this.wrappedText[i], 10, GameResources.smallFont.getHeight() + (GameResources.screenHeight << 1) / 3 + i * GameResources.smallFontHeight + 3 - 5, GameResources.anchorTopLeft);
        }
        this.world.actors[0].sprites[0].draw(graphics, 80, 116, 1, 2);
    }

    /**
     * HP and MP bars are clipped to half their percentage in pixels, so 30 of 120 HP gives 25 %
     * and a 12 px bar. With an empty inventory the list says so and any pending prompt is cleared
     * on each paint.
     */
    private void drawInventory(Graphics graphics) {
        graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 160 - GameResources.largeFontHeight, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 221, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameChoice, 63, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameWord, 31, 35, GameResources.anchorTopLeft);
        int hpWidth = PlayerData.hp * 100 / PlayerData.maxHp[PlayerData.level];
        int mpWidth = PlayerData.mp * 100 / PlayerData.maxMp[PlayerData.level];
        graphics.drawImage(this.heroIcon, 0, 0, GameResources.anchorTopLeft);
        graphics.setClip(27, 8, hpWidth / 2, 10);
        graphics.drawImage(this.hpBar, 27, 15, GameResources.anchorTopLeft);
        graphics.setClip(27, 19, mpWidth / 2, 10);
        graphics.drawImage(this.mpBar, 24, 22, GameResources.anchorTopLeft);
        graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        graphics.drawImage(PlayerData.levelImage, 35, 5, GameResources.anchorCenter);
        graphics.setFont(GameResources.smallFont);
        this.listTop = GameResources.screenHeight / 8 + GameResources.smallFontHeight + 2;
        graphics.setColor(14069604);
        graphics.fillRect(10, this.listScrollY + screenTick * GameResources.smallFontHeight, GameResources.screenWidth - 20, GameResources.smallFontHeight);
        graphics.setClip(10, this.listTop, GameResources.screenWidth - 10, this.visibleRows * GameResources.smallFontHeight);
        graphics.setColor(13331544);
        if (PlayerData.inventory.size() <= 0) {
            graphics.drawString("Kh\u00f4ng c\u00f3 m\u1ee5c", 10, this.listTop, GameResources.anchorTopLeft);
            this.confirmStep = 0;
        } else {
            for (int i = 0; i < PlayerData.inventory.size(); ++i) {
                Item item = (Item)PlayerData.inventory.elementAt(i);
                graphics.drawString(item.name, 10, this.listScrollY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                graphics.drawString("\u00d7" + item.count, GameResources.screenWidth - 50, this.listScrollY + i * GameResources.smallFontHeight, GameResources.anchorTopLeft);
            }
        }
        graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        graphics.setColor(0);
        graphics.drawString("Ti\u1ec1n:" + PlayerData.gold, 5, this.panelY - GameResources.largeFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("Kinh nghi\u1ec7m:" + PlayerData.exp + "/" + PlayerData.expNeeded[PlayerData.level], 5, this.panelY - GameResources.largeFontHeight + GameResources.smallFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("T\u1ea5n c\u00f4ng:" + (PlayerData.attack[PlayerData.level] + bonusAttack), 5, this.panelY - GameResources.largeFontHeight + (GameResources.smallFontHeight << 1), GameResources.anchorTopLeft);
        graphics.drawString("Armor:" + (PlayerData.defense[PlayerData.level] + bonusArmor), 120, this.panelY - GameResources.largeFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("Gi\u00e1 tr\u1ecb c\u1ee7a cu\u1ed9c s\u1ed1ng:" + PlayerData.hp + "/" + (PlayerData.maxHp[PlayerData.level] + bonusHp), 120, this.panelY - GameResources.largeFontHeight + GameResources.smallFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("Mana:" + PlayerData.mp + "/" + (PlayerData.maxMp[PlayerData.level] + bonusMp), 120, this.panelY - GameResources.largeFontHeight + (GameResources.smallFontHeight << 1), GameResources.anchorTopLeft);
        graphics.setColor(13331544);
        if (PlayerData.inventory.size() > 0) {
            Item item = (Item)PlayerData.inventory.elementAt(screenTick);
            this.wrappedText = DrawUtil.wrapText(item.description, GameResources.screenWidth - 25, GameResources.smallFont);
            for (int i = 0; i < this.wrappedText.length; ++i) {
                graphics.drawString(this.wrappedText[i], 10, GameResources.smallFont.getHeight() + (GameResources.screenHeight << 1) / 3 + i * GameResources.smallFontHeight + 3, GameResources.anchorTopLeft);
            }
        }
        // Use prompt shown after the first confirm press, with the OK and cancel buttons clipped
        // to the tip box centred at x 120.
        if (1 == this.confirmStep) {
            graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            graphics.setColor(13331544);
            graphics.drawImage(this.littleTip, 120, 110, GameResources.anchorTopCenter);
            graphics.drawString("C\u00f3 n\u00ean s\u1eed d\u1ee5ng m\u1ee5c?", 120, 122, GameResources.anchorTopCenter);
            graphics.setClip(120 - this.littleTip.getWidth() / 2, 110, this.littleTip.getWidth(), this.littleTip.getHeight());
            graphics.drawImage(this.cancelButton, 120 + this.cancelButton.getWidth() + 10, 110 + this.littleTip.getHeight() - this.cancelButton.getHeight(), GameResources.anchorBottomRight);
            graphics.drawImage(this.okButton, 120 - this.cancelButton.getWidth() - 10, 110 + this.littleTip.getHeight() - this.okButton.getHeight(), GameResources.anchorBottomLeft);
        }
    }

    /**
     * Lists each skill row with its level from y 65 plus one row and wraps the selected row's text
     * into 140 px under the description heading. skillCount is a side effect of this paint, and
     * the skill keys wrap by it.
     */
    private void drawSkills(Graphics graphics) {
        graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameChoice, 100, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameWord, 31, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 130, GameResources.anchorTopLeft);
        graphics.setFont(GameResources.smallFont);
        graphics.setColor(13331544);
        graphics.drawString("K\u1ef9 n\u0103ng:", 10, 65, GameResources.anchorTopLeft);
        graphics.drawString("K\u1ef9 n\u0103ng m\u00f4 t\u1ea3:", 10, 150, GameResources.anchorTopLeft);
        graphics.setColor(14069604);
        graphics.fillRect(20, 65 + (this.skillIndex + 1) * GameResources.smallFontHeight, GameResources.screenWidth - 20, GameResources.smallFontHeight);
        for (int i = 0; i < GameResources.skillTexts.length; ++i) {
            // The first row with a level of 0 or less ends the list, and skillCount becomes the
            // index before it. Rows 0..2 valid with row 3 empty give 2. If every row is valid,
            // skillCount is the last row. Each level must parse as an integer.
            if (Integer.parseInt(GameResources.skillTexts[i][0]) <= 0) {
                this.skillCount = i - 1;
                return;
            }
            graphics.setColor(13331544);
            graphics.drawString(GameResources.skillTexts[i][1] + "\u0110\u00e1nh gi\u00e1:" + GameResources.skillTexts[i][0], 20, 65 + (i + 1) * GameResources.smallFontHeight, GameResources.anchorTopLeft);
            if (this.skillIndex == i) {
                this.tipLines = DrawUtil.wrapText(GameResources.skillTexts[i][2], 140, GameResources.smallFont);
                for (int j = 0; j < this.tipLines.length; ++j) {
                    graphics.drawString(this.tipLines[j], 20, 150 + (j + 1) * GameResources.smallFontHeight, GameResources.anchorTopLeft);
                }
                this.tipLines = null;
            }
        }
        this.skillCount = GameResources.skillTexts.length - 1;
    }

    /**
     * Shows the current quest title and its tips wrapped to 120 px, or the no-quest line.
     */
    private void drawQuest(Graphics graphics) {
        graphics.drawImage(this.propertyFrame, 1, GameResources.screenHeight / 8 - 5, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameChoice, 140, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameWord, 31, 35, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameEnd, 1, 254, GameResources.anchorTopLeft);
        graphics.drawImage(this.propertyFrameClip, 1, 130, GameResources.anchorTopLeft);
        graphics.setFont(GameResources.smallFont);
        graphics.setColor(13331544);
        // currentQuest -1 means no current quest. Any other value indexes questTexts, where column 1
        // is the title and column 2 the tips.
        if (GameResources.currentQuest == -1) {
            this.taskText = "Kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5";
            graphics.drawString(this.taskText, 10, 65, GameResources.anchorTopLeft);
            return;
        }
        this.taskText = GameResources.questTexts[GameResources.currentQuest][2];
        graphics.drawString("New Task:", 10, 65, GameResources.anchorTopLeft);
        graphics.drawString(GameResources.questTexts[GameResources.currentQuest][1], 20, 65 + GameResources.smallFontHeight, GameResources.anchorTopLeft);
        graphics.drawString("Task Tips:", 10, 150, GameResources.anchorTopLeft);
        this.taskText = GameResources.questTexts[GameResources.currentQuest][2];
        this.tipLines = DrawUtil.wrapText(this.taskText, 120, GameResources.smallFont);
        for (int i = 0; i < this.tipLines.length; ++i) {
            graphics.drawString(this.tipLines[i], 20, 150 + (i + 1) * GameResources.smallFontHeight, GameResources.anchorTopLeft);
        }
        this.tipLines = null;
    }

    /**
     * Looks only at kind 7 stacks. Kind 0 asks for one with an HP bonus and kind 1 for one with an
     * MP bonus, and any other kind returns false.
     */
    public static boolean hasItemOfKind(int kind) {
        for (int i = 0; i < PlayerData.inventory.size(); ++i) {
            Item item = (Item)PlayerData.inventory.elementAt(i);
            if (item.kind != 7) continue;
            if (kind == 0 && item.hpBonus > 0) {
                return true;
            }
            if (1 != kind || item.mpBonus <= 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Uses the same kind rule as hasItemOfKind, one item of the first matching stack. HP and MP
     * are capped at the maxima for the current index.
     */
    public static void useItem(int kind) {
        for (int i = 0; i < PlayerData.inventory.size(); ++i) {
            Item item = (Item)PlayerData.inventory.elementAt(i);
            if (item.kind != 7) continue;
            if (kind == 0 && item.hpBonus > 0) {
                itemUsed = true;
            } else {
                if (1 != kind || item.mpBonus <= 0) continue;
                itemUsed = true;
            }
            // Applies the matched stack's bonuses, caps them at the current level's maxima and
            // removes the stack when its count reaches 0. itemUsed is cleared before returning, so
            // each call uses at most one item.
            if (!itemUsed) continue;
            PlayerData.hp += item.hpBonus;
            PlayerData.mp += item.mpBonus;
            if (PlayerData.hp > PlayerData.maxHp[PlayerData.level]) {
                PlayerData.hp = PlayerData.maxHp[PlayerData.level];
            }
            if (PlayerData.mp > PlayerData.maxMp[PlayerData.level]) {
                PlayerData.mp = PlayerData.maxMp[PlayerData.level];
            }
            --item.count;
            if (item.count <= 0 && item.kind != 8) {
                PlayerData.inventory.removeElementAt(i);
            }
            itemUsed = false;
            return;
        }
    }

    /**
     * Acts on the inventory row under the cursor. Mode 0 sells. Mode 1 uses the item, and so does
     * mode 0 for a kind 8 item.
     */
    private void applyItem(int mode) {
        if (PlayerData.inventory.size() > 0) {
            Item item = (Item)PlayerData.inventory.elementAt(screenTick);
            if (mode == 0 && this.selectedItem.kind != 8) {
                // Items with a negative price cannot be sold, and their count stays unchanged.
                // Otherwise the count falls by the quantity and gold rises by quantity × price ×
                // tradeRatio / 2, so three items priced 30 add 45.
                if (this.selectedItem.price >= 0) {
                    this.selectedItem.count -= this.world.tradeQuantity;
                    PlayerData.gold += this.world.tradeQuantity * this.selectedItem.price * this.tradeRatio / 2;
                }
            } else {
                // Kinds 1, 5 and 6 equip into slots 0, 1 and 2. The item they replace goes back to
                // the inventory through changeInventory(2, id, 1) before one is taken from the
                // stack. Kind 7 adds its HP and MP bonuses, capped at the current level's maxima.
                switch (item.kind) {
                    case 1: {
                        this.world.changeInventory(2, PlayerData.equipped[0].itemId, 1);
                        PlayerData.equipped[0] = item;
                        --item.count;
                        break;
                    }
                    case 5: {
                        this.world.changeInventory(2, PlayerData.equipped[1].itemId, 1);
                        PlayerData.equipped[1] = item;
                        --item.count;
                        break;
                    }
                    case 6: {
                        this.world.changeInventory(2, PlayerData.equipped[2].itemId, 1);
                        PlayerData.equipped[2] = item;
                        --item.count;
                        break;
                    }
                    case 7: {
                        PlayerData.hp += item.hpBonus;
                        PlayerData.mp += item.mpBonus;
                        if (PlayerData.hp > PlayerData.maxHp[PlayerData.level]) {
                            PlayerData.hp = PlayerData.maxHp[PlayerData.level];
                        }
                        if (PlayerData.mp > PlayerData.maxMp[PlayerData.level]) {
                            PlayerData.mp = PlayerData.maxMp[PlayerData.level];
                        }
                        --item.count;
                    }
                }
            }
            // Emptied stacks are removed, except kind 8. If the removed row was the last one, the
            // cursor and the inventory and shop scrolls go back to the top. Three items with the
            // cursor on the third leave two, so the cursor resets to 0.
            if (item.count <= 0 && item.kind != 8) {
                PlayerData.inventory.removeElementAt(screenTick);
                if (screenTick == PlayerData.inventory.size()) {
                    screenTick = 0;
                    this.listScrollY = this.listTop;
                    this.listOffsetY = this.listTopY;
                }
            }
        }
    }

    /**
     * Releases the panel and shop images and collects. setScreen(17) and setScreen(23) load them
     * again when needed.
     */
    private void unloadEquipImages() {
        for (int i = 0; i < this.equipImages.length; ++i) {
            this.equipImages[i] = null;
        }
        this.moneyIcon = null;
        this.propertyFrame = null;
        this.propertyFrameClip = null;
        this.propertyFrameEnd = null;
        this.propertyFrameChoice = null;
        this.propertyFrameWord = null;
        this.heroFront = null;
        this.okButton = null;
        this.cancelButton = null;
        this.littleTip = null;
        System.gc();
    }

    /**
     * Asks the platform to open the link, then quits whether or not the request succeeded.
     */
    private static void openWebsite() {
        try {
            GameMIDlet.instance.platformRequest("http://downloads.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException connectionNotFoundException) {
            connectionNotFoundException.printStackTrace();
        }
        GameMIDlet.quit();
    }

    /**
     * Releasing any key stops held movement, and frameCount jumps to 14, shifting every
     * frame-modulo timer.
     */
    protected final void keyReleased(int key) {
        this.keyHeld = false;
        frameCount = 14;
    }

    public final void showNotify() {
    }

    /**
     * Some phones report the full-screen size only once the canvas is shown. The stored size then
     * follows, so that it stays the full-screen one.
     */
    protected final void sizeChanged(int width, int height) {
        screenWidth = GameResources.screenWidth = width;
        screenHeight = GameResources.screenHeight = height;
    }

    /**
     * Losing visibility pauses the loop and stops the music. The next key press resumes both.
     */
    public final void hideNotify() {
        this.paused = true;
        sound.stop();
    }

    /**
     * Stores the press position and prints it to standard output.
     */
    protected final void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        System.out.println("px= " + this.pointerX);
        System.out.println("py= " + this.pointerY);
    }

    protected final void pointerReleased(int x, int y) {
        this.pointerX = -1;
        this.pointerY = -1;
    }
}
