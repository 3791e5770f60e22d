/*
 * Runs a tile-grid puzzle game on a Nokia full-screen canvas. It cuts the sprite sheets once,
 * loads each level from a numbered map resource into the shared map grid, and pre-renders that
 * grid into levelImage, which drawing code then blits with the camera offset. Key presses only
 * record a game action in pendingKey; updateState reads the current gameState and advances the
 * intro fall, play, death, ready, overview, level-advance or win step. paint does a full
 * paintOverlay pass when needsRedraw is set and a per-state redraw otherwise. Gameplay edits go
 * both into map and straight into levelGraphics, so the grid and the cached image change together.
 * levelIndex trails the map on screen by one during the intro and catches up in unlockNextLevel,
 * and the main menu's first entry, Restart level, is inserted and deleted in step with that cycle.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PuzzleCanvas extends FullCanvas implements CommandListener
{
    /**
     * Indexed by map number: the intro banner reads levelNames[levelIndex + 1] for the map being
     * entered, and levelComplete wins the game once levelIndex reaches 14, the last index here.
     * The level list shows names 0 to maxLevel, so maxLevel has to stay below 15.
     */
    public static final String[] levelNames = new String[]
    {
        "Easy Peasy", "Iceland", "Lost In The Woods", "Eyes, Eyes, Baby",
        "Ratrace", "Guess Who?", "There & Back Again", "The Gauntlet",
        "Ginger Attack", "The Cauldron", "Patience", "Snowballs Galore",
        "Run, Forrest", "Good Luck!", "Merry X-mas"
    };

    // ========================================================================
    // Options & Progress
    // ========================================================================

    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    /**
     * Highest map number reached; updateIntro raises it and calls MenuScreens.saveProgress, and
     * the level list offers maps 0 through maxLevel.
     */
    public static byte maxLevel;
    /**
     * Passed to beginLevel by the constructor, so a level is loaded as soon as the canvas is
     * built.
     */
    public static byte initialLevel = 0;

    // ========================================================================
    // Tile Lookup Table
    // ========================================================================
    // Maps map tile values to the small tile frames used by the map overview.

    public static final byte[] tileLookup =
    {
        3, 1, 2, 5, 4, 6, 0, 7, 8, 9, 10, 11, 12, 13, 14, 0, 0, 0
    };

    // ========================================================================
    // Fields
    // ========================================================================

    private GameMidlet midlet;
    /**
     * updateGame compares the current Displayable with this canvas to skip ticks while a menu or
     * other screen is showing.
     */
    private Display display;

    /**
     * Values for gameState. QUIT has no case in updateState or paint, and PAUSED has no update
     * case, so nothing advances while paused.
     */
    public static final byte QUIT = -1;
    public static final byte PLAY = 1;
    public static final byte PAUSED = 2;
    public static final byte DIED = 3; // life lost
    public static final byte NEW = 4; // just started a life or level
    public static final byte INTRO = 5; // plays the "level-intro" animations
    public static final byte GO_TO_NEXT_LEVEL = 6;
    public static final byte GAME_WON = 7;
    public static final byte MAP_OVERVIEW = 8;

    public short screenWidth;
    public short screenHeight;
    /**
     * The level viewport is the full screen width and the height left above the HUD panel. loadMap
     * sets it before renderMap so setFocus can clamp against it; the half sizes are the centre the
     * camera tries to keep the player on.
     */
    public short viewWidth;
    public short viewHeight;
    public short viewX;
    public short viewY;
    public short halfViewWidth;
    public short halfViewHeight;
    public short panelX;
    public short panelY;
    public short panelWidth;
    public short panelHeight;
    /**
     * Half of a 12-pixel tile; loadMap adds it to the player's tile corner so the first camera
     * focus is the centre of the start cell.
     */
    public short mapOffsetX;
    public short mapOffsetY;
    /**
     * Grid size in cells, including the frame added around small maps; stored as bytes, so a side
     * can be at most 127 cells.
     */
    public byte mapCols;
    public byte mapRows;

    private Font font;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public Sprite[][][] walkFrames;
    /**
     * renderMap draws boardTiles[map value] and moveTile paints slot 6 as floor, so slot i must
     * hold the picture of map value i for values 0 to 14.
     */
    public Sprite[] boardTiles;
    public Sprite[] mapTiles;
    public Sprite[] exitFrames;
    public Sprite[] pickupFrames;
    public Sprite balloonTile;

    public Image gameOverImage;
    public Image readyImage;
    public Random random;
    public Image endImage;
    public Image panelImage;
    public Graphics levelGraphics;
    private List levelList;

    /**
     * Level grid indexed map[column][row]. 6 is walkable floor, 7 the player's current cell, 4 a
     * pick-up and 3 the open exit. 0 and 5 are crates that can fall or be pushed, and 15 and 16
     * are the one-way cells movePlayer handles. The border codes 7 to 14 are written only after
     * parsing.
     */
    public byte[][] map;
    public byte gameState;

    /**
     * During play this equals the number of the loaded map. From nextLevel until unlockNextLevel
     * it is one lower, which is why the banner adds 2 to it for the shown number and retryLevel
     * reloads map levelIndex.
     */
    private short levelIndex;
    private int collectedCount;
    private int totalPieces;
    private int score = 0;
    // Milliseconds an enemy takes for a step.
    public int moveDelay = 200;
    /**
     * Set to 3 by beginLevel and reduced only in loseLife.
     */
    public byte lives;

    /**
     * Pixel corner of the exit cell (cell * 12). The cell holds 6 until the last pick-up is taken,
     * then moveTile writes 3 there.
     */
    private short[] exitPosition = new short[2];

    /**
     * Start of the current timed state: DIED and GO_TO_NEXT_LEVEL wait 1500 ms, NEW 1000 ms and
     * the win screen 2000 ms from this value; scrollView reuses it for the 500 ms blink.
     */
    public long stateStartTime = 0;
    /**
     * Holds a Canvas game action, or -1 when nothing is held. It stays set until keyReleased, so
     * walking and overview scrolling repeat on every tick while a key is down.
     */
    private int pendingKey; // last game action pressed
    /**
     * Offscreen picture of the whole level at 12 pixels per cell, built by renderMap.
     * levelGraphics draws into it, so erased pick-ups and the exit animation persist between
     * frames.
     */
    public Image levelImage;
    public Vector enemies;
    public Vector crates = null;
    public Vector balloons = null;
    private byte animFrame = 0;
    private long lastAnimTime;
    private int bannerX;
    private int bannerY;
    private int bannerWidth;
    private int bannerHeight;
    public static Sound[] sounds;
    /**
     * Intro fall: scrollTargetY is the player's landing y in map pixels, and scrollStartY is the
     * camera y from renderMap, restored on landing.
     */
    public int scrollTargetY;
    public int scrollStartY;
    /**
     * Overview blink: with playerVisible false, drawMap repaints only the marker cell, and blinkOn
     * decides whether that cell gets the yellow square.
     */
    private boolean playerVisible = true;
    private boolean blinkOn = true;
    /**
     * Overview geometry at 6 pixels per cell, half of play scale; mapDrawX and mapDrawY are the
     * screen offset of the small map and move by 6 per scroll step.
     */
    private short mapPixelWidthScaled;
    private short mapPixelHeightScaled;
    private int mapDrawX;
    private int mapDrawY;
    private short playerPixelX;
    private short playerPixelY;
    /**
     * Set when score, pieces or lives change, and after leaving the overview. paintGame redraws
     * the panel only while it is true, and drawHud clears it.
     */
    private boolean hudDirty = false;
    private boolean restartPending = false;
    /**
     * Alternates between -2 and 2 during the ten landing shakes counted by pulseCount.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    public int pulseCount = 0;
    private boolean gameWon = false;
    /**
     * Requests one full paintOverlay pass; paint clears it afterwards.
     */
    private boolean needsRedraw = false;

    // ========================================================================
    // Movement & Tile Rendering Fields
    // ========================================================================

    // Player movement
    public Sprite[] playerSprites;
    /**
     * Player top-left in map pixels. A multiple of 12 on an axis means the player sits exactly on
     * a cell in that direction.
     */
    public int[] playerPos = new int[2];
    /**
     * Pixels moved per tick. It must divide 6 so the cell offset passes exactly 6, where the walk
     * frame flips, and then hits 0 at the next cell. With 2, the offset runs 10, 8, 6, 4, 2, 0
     * when moving left.
     */
    public byte moveStep = 2;

    public byte playerFrame; // current animation frame index
    public byte moveDir; // current move direction (-1=none, 1=up, 2=left, 5=right, 6=down)
    public byte playerState; // 0=normal, 1=dying

    /**
     * deathStartTime times the dying phase and also serves as the frame timer of the intro fall;
     * animStartTime spaces the dying frames 200 ms apart.
     */
    public long deathStartTime;
    public long animStartTime;

    // Level map rendering
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Screen position of the map's top-left corner: 0 or negative when the map is scrolled,
     * positive when a small map is centred. cameraRight and cameraBottom are kept as cameraX +
     * mapPixelWidth and cameraY + mapPixelHeight.
     */
    public int cameraX;
    public int cameraY;
    public int cameraRight;
    public int cameraBottom;
    /**
     * Map pixel point the camera follows; the scroll methods move it in step with the player.
     */
    public int focusX;
    public int focusY;

    // ========================================================================
    // Constructor
    // ========================================================================

    public PuzzleCanvas(GameMidlet midlet) throws Exception
    {
        // Asks for a collection before the sprite sheets are loaded.
        System.gc();
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);

        Sprite.canvas = this;

        random = new Random();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        screenWidth = (short) this.getWidth();
        screenHeight = (short) this.getHeight();

        // backCommand sits on the main menu, and commandAction treats it as a return to the game.
        MenuScreens.mainMenu.addCommand(backCommand);
        MenuScreens.mainMenu.setCommandListener(this);
        MenuScreens.optionsScreen.setCommandListener(this);
        MenuScreens.aboutScreen.setCommandListener(this);
        MenuScreens.helpScreen.setCommandListener(this);

        // set map tiles cutter
        Image mapTilesImage = Image.createImage("/resources/smalltiles.png");
        // Fifteen 6x6 overview tiles; drawMap reaches them through tileLookup, whose entries must
        // stay below 15.
        mapTiles = new Sprite[15]; //0-14
        for (byte i = 0; i < 15; i++)
        {
            mapTiles[i] = new Sprite(mapTilesImage, i, 0, (byte) 6, (byte) 6, 0, 0);
        }

        mapTilesImage = null;

        // setup tiles cutter
        Image sheetImage = Image.createImage("/resources/tiles.png");
        boardTiles = new Sprite[15];
        // normal tiles
        boardTiles[0] = new Sprite(sheetImage, 7, 2, (byte) 12, (byte) 12, 0, 0);
        boardTiles[1] = new Sprite(sheetImage, 9, 2, (byte) 12, (byte) 12, 0, 0);
        boardTiles[2] = new Sprite(sheetImage, 10, 2, (byte) 12, (byte) 12, 0, 0);
        boardTiles[3] = new Sprite(sheetImage, 11, 3, (byte) 12, (byte) 12, 0, 0); // Exit opened

        boardTiles[4] = new Sprite(sheetImage, 11, 2, (byte) 12, (byte) 12, 0, 0); // pick-up
        boardTiles[5] = new Sprite(sheetImage, 7, 1, (byte) 12, (byte) 12, 0, 0);

        boardTiles[6] = new Sprite(sheetImage, 8, 2, (byte) 12, (byte) 12, 0, 0); // background

        // level borders
        boardTiles[7] = new Sprite(sheetImage, 0, 3, (byte) 12, (byte) 12, 0, 0); // UL corner
        boardTiles[8] = new Sprite(sheetImage, 1, 3, (byte) 12, (byte) 12, 0, 0); // TOP border
        boardTiles[9] = new Sprite(sheetImage, 2, 3, (byte) 12, (byte) 12, 0, 0); // UR corner
        boardTiles[10] = new Sprite(sheetImage, 3, 3, (byte) 12, (byte) 12, 0, 0); // DL corner
        boardTiles[11] = new Sprite(sheetImage, 4, 3, (byte) 12, (byte) 12, 0, 0); // BOTTOM border
        boardTiles[12] = new Sprite(sheetImage, 5, 3, (byte) 12, (byte) 12, 0, 0); // DR corner
        boardTiles[13] = new Sprite(sheetImage, 6, 3, (byte) 12, (byte) 12, 0, 0); // LEFT border
        boardTiles[14] = new Sprite(sheetImage, 7, 3, (byte) 12, (byte) 12, 0, 0); // RIGHT border

        balloonTile = new Sprite(sheetImage, 11, 1, (byte) 12, (byte) 12, 0, 0);
        //exit
        exitFrames = new Sprite[4];
        // The first exit frame is the same Sprite as boardTiles[3], the open-exit tile.
        exitFrames[0] = boardTiles[3];
        exitFrames[1] = new Sprite(sheetImage, 8, 3, (byte) 12, (byte) 12, 0, 0);
        exitFrames[2] = new Sprite(sheetImage, 9, 3, (byte) 12, (byte) 12, 0, 0);
        exitFrames[3] = new Sprite(sheetImage, 10, 3, (byte) 12, (byte) 12, 0, 0);

        pickupFrames = new Sprite[3];
        pickupFrames[0] = new Sprite(sheetImage, 8, 1, (byte) 12, (byte) 12, 0, 0);
        pickupFrames[1] = new Sprite(sheetImage, 9, 1, (byte) 12, (byte) 12, 0, 0);
        pickupFrames[2] = new Sprite(sheetImage, 10, 1, (byte) 12, (byte) 12, 0, 0);

        walkFrames = new Sprite[2][2][];

        walkFrames[0][0] = new Sprite[3];
        walkFrames[0][0][0] = new Sprite(sheetImage, 0, 1, (byte) 12, (byte) 12, 0, 0);
        walkFrames[0][0][1] = new Sprite(sheetImage, 1, 1, (byte) 12, (byte) 12, 0, 0);
        walkFrames[0][0][2] = new Sprite(sheetImage, 2, 1, (byte) 12, (byte) 12, 0, 0);

        walkFrames[0][1] = new Sprite[4];
        walkFrames[0][1][0] = new Sprite(sheetImage, 3, 1, (byte) 12, (byte) 12, 0, 0);
        walkFrames[0][1][1] = new Sprite(sheetImage, 4, 1, (byte) 12, (byte) 12, 0, 0);
        walkFrames[0][1][2] = new Sprite(sheetImage, 5, 1, (byte) 12, (byte) 12, 0, 0);
        walkFrames[0][1][3] = new Sprite(sheetImage, 6, 1, (byte) 12, (byte) 12, 0, 0);

        walkFrames[1][0] = new Sprite[3];
        walkFrames[1][0][0] = new Sprite(sheetImage, 0, 2, (byte) 12, (byte) 12, 0, 0);
        walkFrames[1][0][1] = new Sprite(sheetImage, 1, 2, (byte) 12, (byte) 12, 0, 0);
        walkFrames[1][0][2] = new Sprite(sheetImage, 2, 2, (byte) 12, (byte) 12, 0, 0);

        walkFrames[1][1] = new Sprite[4];
        walkFrames[1][1][0] = new Sprite(sheetImage, 3, 2, (byte) 12, (byte) 12, 0, 0);
        walkFrames[1][1][1] = new Sprite(sheetImage, 4, 2, (byte) 12, (byte) 12, 0, 0);
        walkFrames[1][1][2] = new Sprite(sheetImage, 5, 2, (byte) 12, (byte) 12, 0, 0);
        walkFrames[1][1][3] = new Sprite(sheetImage, 6, 2, (byte) 12, (byte) 12, 0, 0);

        // player frames: UP 0-2, DOWN 3-5, LEFT 6-8, RIGHT 9-11
        playerSprites = new Sprite[14];
        playerSprites[0] = new Sprite(sheetImage, 0, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[1] = new Sprite(sheetImage, 1, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[2] = new Sprite(sheetImage, 2, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[3] = new Sprite(sheetImage, 3, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[4] = new Sprite(sheetImage, 4, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[5] = new Sprite(sheetImage, 5, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[6] = new Sprite(sheetImage, 6, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[7] = new Sprite(sheetImage, 7, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[8] = new Sprite(sheetImage, 8, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[9] = new Sprite(sheetImage, 9, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[10] = new Sprite(sheetImage, 10, 0, (byte) 12, (byte) 12, 0, 0);
        playerSprites[11] = new Sprite(sheetImage, 11, 0, (byte) 12, (byte) 12, 0, 0);

        //angel
        sheetImage = null;
        // Dropping the tile sheet reference before loading the next image lets the sheet be
        // collected.
        sheetImage = Image.createImage("/resources/angel.png");
        //12,13
        playerSprites[12] = new Sprite(sheetImage, 0, 0, (byte) 24, (byte) 24, 0, 0);
        playerSprites[13] = new Sprite(sheetImage, 1, 0, (byte) 24, (byte) 24, 0, 0);
        sheetImage = null;

        System.gc();

        readyImage = Image.createImage("/resources/ready.png"); // READY? message
        gameOverImage = Image.createImage("/resources/gameover.png"); // GAME OVER message
        panelImage = Image.createImage("/resources/panel.png");

        mapOffsetX = 6;
        mapOffsetY = 6;

        // panelHeight must be known before beginLevel, because loadMap derives viewHeight from it.
        panelHeight = (short) panelImage.getHeight();
        panelWidth = (short) this.panelImage.getWidth();

        System.gc();

        // Crate, Balloon and Enemy are set up before beginLevel, since loading the first map
        // already creates Enemy objects.
        Crate.init(this);
        Balloon.init(this);
        Enemy.init(this);
        beginLevel(initialLevel);
    }

    /**
     * Forces a full redraw when the canvas becomes visible again, for example on return from a
     * menu.
     */
    public void showNotify()
    {
        this.needsRedraw = true;
    }

    // ========================================================================
    // Level Management
    // ========================================================================

    public void beginLevel(int level)
    {
        // Starts a new run at map number level: lives and score reset, and levelIndex is set one
        // below so nextLevel loads that map and the banner names it. Example: level 0 gives
        // levelIndex -1, loads 0.map and shows Level 1 with levelNames[0].
        gameWon = false;
        endImage = null;
        lives = 3;
        score = 0;
        levelIndex = (short) (level - 1);

        // As after levelComplete, no restart is offered while levelIndex lags behind the map.
        if (MenuScreens.mainMenu.getString(0).equals("Restart level"))
        {
            MenuScreens.mainMenu.delete(0);
        }

        nextLevel();
        // The state timer restarts after nextLevel has loaded and rendered the map.
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * Handles commands from the menu screens and the level list. It is synchronized like
     * updateGame and updateIntro, so a menu action cannot change state in the middle of one of
     * those ticks.
     */
    public synchronized void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            // Back resumes a paused game, and the timer restart makes any timed state measure its
            // wait from the return.
            if (gameState == PAUSED)
            {
                gameState = PLAY;
            }

            stateStartTime = System.currentTimeMillis();
            Display.getDisplay(midlet).setCurrent(this);
        }
        else if (c == MenuScreens.toMenuCommand)
        {
            Display.getDisplay(midlet).setCurrent(MenuScreens.mainMenu);
        }
        else if (c == MenuScreens.applyCommand)
        {
            MenuScreens.applyOptions();
            Display.getDisplay(midlet).setCurrent(MenuScreens.mainMenu);
        }
        else if (c == List.SELECT_COMMAND)
        {
            // SELECT_COMMAND comes from either the level list or the implicit main menu, told
            // apart by the Displayable.
            if (d == levelList)
            {
                // A negative index means nothing is selected; the canvas is shown again either
                // way.
                if (levelList.getSelectedIndex() >= 0)
                {
                    beginLevel(levelList.getSelectedIndex());
                }

                Display.getDisplay(midlet).setCurrent(this);
            }
            else
            {
                // The main menu is an implicit List, so the text of the selected entry decides the
                // action.
                String option = MenuScreens.mainMenu.getString(MenuScreens.mainMenu.getSelectedIndex());
                if (option.equals("Restart level"))
                {
                    gameState = PLAY;
                    // Restart costs a life: the state is forced to PLAY so the dying animation
                    // runs, and the reload then goes through loseLife and retryLevel.
                    killPlayer();
                    Display.getDisplay(midlet).setCurrent(this);
                }
                else if (option.equals(MenuScreens.menuItems[0])) // new game
                {
                    beginLevel(0);
                    Display.getDisplay(midlet).setCurrent(this);
                }
                else if (option.equals(MenuScreens.menuItems[1])) // level selection
                {
                    // One entry per reached map, 0 through maxLevel, each with the same icon and a
                    // label of number then name; choosing entry i calls beginLevel(i).
                    String[] levels = new String[maxLevel + 1];
                    Image[] images = new Image[maxLevel + 1];

                    for (int i = 0; i < maxLevel + 1; i++)
                    {
                        images[i] = MenuScreens.levelIcon;
                        levels[i] = String.valueOf(i + 1) + "-" + levelNames[i];
                    }

                    levelList = new List("Choose Level", List.IMPLICIT,
                                         levels, images);
                    levelList.addCommand(MenuScreens.toMenuCommand);
                    levelList.setCommandListener(this);

                    Display.getDisplay(midlet).setCurrent(levelList);
                }
                else if (option.equals(MenuScreens.menuItems[2]))
                {
                    midlet.highScores.show(MenuScreens.mainMenu);
                }
                else if (option.equals(MenuScreens.menuItems[3]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuScreens.optionsScreen);
                }
                else if (option.equals(MenuScreens.menuItems[4]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuScreens.helpScreen);
                }
                else if (option.equals(MenuScreens.menuItems[5]))
                {
                    Display.getDisplay(midlet).setCurrent(MenuScreens.aboutScreen);
                }
                else if (option.equals(MenuScreens.menuItems[6])) // exit
                {
                    GameMidlet.exitGame();
                }
            }
        }
    }

    /**
     * Loads map levelIndex + 1 and sets up its intro: the player starts one tile above the view,
     * and the banner starts fully off-screen to the left, centred vertically. A load failure is
     * reported through GameMidlet.showError and gameState is left unchanged.
     */
    public void nextLevel()
    {
        try
        {
            loadMap((short) (levelIndex + 1));
            gameState = INTRO;
            // scrollStartY keeps the camera y from renderMap, which updateIntro restores on
            // landing.
            scrollStartY = this.cameraY;

            // set proper y position
            if (playerPos[1] + cameraY < halfViewHeight)
            {
                // If the landing spot would sit above the view's centre, the camera is lowered
                // during the fall to put it there. Example: halfViewHeight 50 and landing y 24
                // give cameraY 26, so the spot appears at screen y 50.
                this.cameraY = halfViewHeight - playerPos[1];
            }

            // The landing y is saved before setPlayerPos moves the player to y -cameraY - 12,
            // which is screen y -12, one tile above the view. setPlayerPos also resets the frame
            // and the move direction.
            scrollTargetY = playerPos[1];

            // set initial character Y position just above level
            this.setPlayerPos(playerPos[0], -cameraY - 12);
            // Wide enough for the longer of the two banner lines plus 10 pixels; the height holds
            // two font lines with 4 pixels each.
            bannerWidth = Math.max(font.stringWidth("Level " + (levelIndex + 2)), font.
                                   stringWidth(levelNames[levelIndex + 1])) + 10;
            bannerHeight = ((font.getHeight() + 4) * 2);
            // The banner begins just past the left edge.
            bannerX = -bannerWidth;
            bannerY = (viewHeight / 2) - (bannerHeight / 2);
            needsRedraw = true;
            repaint();
        }
        catch (Exception e)
        {
            GameMidlet.showError("Failed to load level\n" + e.toString());
            e.printStackTrace();
        }
    }

    // ========================================================================
    // Map Loading & Parsing
    // ========================================================================

    public void loadMap(short level) throws Exception
    {
        // Reads the file named after level: two ints give columns and rows, then one byte per
        // cell, column by column (x outer, y inner), with -1 turned into floor 6. A scan then
        // replaces START, EXIT and ENEMY cells with 6 while recording the player, the exit and the
        // enemies, and counts pick-ups. Finally the view is sized and the level is pre-rendered
        // around the player.
        System.gc();
        DataInputStream in = new DataInputStream(this.getClass().
            getResourceAsStream("/resources/" + level + ".map"));

        mapCols = (byte) in.readInt();
        System.out.println(mapCols);
        mapRows = (byte) in.readInt();
        System.out.println(mapRows);

        boolean draw_borders = false;
        // small maps get a border frame around the loaded data

        if (mapCols * mapRows < 250)
        {
            // Grids under 250 cells get a one-cell frame. Example: 10 x 12 = 120 cells, so the
            // grid becomes 12 x 14 and the file bytes fill columns 1 to 10 and rows 1 to 12.
            draw_borders = true;
            mapCols += 2;
            mapRows += 2;
            map = new byte[mapCols][mapRows];

            for (byte x = 1; x < mapCols - 1; x++)
            {
                for (byte y = 1; y < mapRows - 1; y++)
                {
                    map[x][y] = in.readByte();
                    if (map[x][y] == -1)
                    {
                        map[x][y] = 6;
                    }
                }
            }
        }
        else
        {
            map = new byte[mapCols][mapRows];
            for (byte x = 0; x < mapCols; x++)
            {
                for (byte y = 0; y < mapRows; y++)
                {
                    map[x][y] = in.readByte();
                    if (map[x][y] == -1)
                    {
                        map[x][y] = 6;
                    }
                }
            }
        }

        in.close();

        // Counters and object lists are reset here, so retryLevel restarts the level from its file
        // state.
        collectedCount = 0;
        pendingKey = -1;

        crates = new Vector();
        enemies = new Vector();
        balloons = new Vector();
        totalPieces = 0;
        // parse map
        for (byte y = 0; y < mapRows; y++)
        {
            for (byte x = 0; x < mapCols; x++)
            {
                // This scan runs before the border is written, so the border codes 7 and 8 cannot
                // be taken for START or ENEMY.
                if (map[x][y] == 7) // START
                {
                    this.setPlayerPos(x * 12, y * 12);
                    map[x][y] = 6;
                }
                else if (map[x][y] == 3) // EXIT
                {
                    exitPosition[0] = (short) (x * 12);
                    exitPosition[1] = (short) (y * 12);
                    map[x][y] = 6;
                }
                else if (map[x][y] == 8) // ENEMY
                {
                    // Enemies get pixel coordinates, the same units isEnemyAt compares.
                    enemies.addElement(new Enemy(x * 12, y * 12, Enemy.ALIVE));
                    map[x][y] = 6;
                }
                else if (map[x][y] == 4) //pick-up
                {
                    // Pick-ups stay in the grid and only their count is kept for the exit check.
                    // With none in the map, collectedCount >= totalPieces holds from the start, so
                    // the exit counts as open.
                    ++totalPieces;
                }
            }
        }

        // Create borders
        if (draw_borders)
        {
            // Top and bottom rows come first, then the side columns, and the corners last so they
            // overwrite the ends of those lines.
            for (byte x = 0; x < mapCols; x++)
            {
                map[x][0] = 8; // TOP border
                map[x][mapRows - 1] = 11; // BOTTOM border
            }

            for (byte y = 0; y < mapRows; y++)
            {
                map[0][y] = 13; // LEFT border
                map[mapCols - 1][y] = 14; // RIGHT border
            }

            // Corners
            map[0][0] = 7; // UL
            map[mapCols - 1][0] = 9; //UR
            map[0][mapRows - 1] = 10; // DL
            map[mapCols - 1][mapRows - 1] = 12; // DR
        }

        // The view is sized before renderMap, whose setFocus clamps against these values.
        viewWidth = screenWidth;
        viewHeight = (short) (screenHeight - panelHeight);
        viewX = 0;
        viewY = 0;

        halfViewWidth = (short) (viewWidth / 2);
        halfViewHeight = (short) (viewHeight / 2);

        panelX = viewX;
        panelY = (short) (viewY + viewHeight);

        System.gc();
        // The first focus is the centre of the player's start cell.
        renderMap(map, playerPos[0] + mapOffsetX, playerPos[1] + mapOffsetY);

        System.gc();
    }

    // ========================================================================
    // Game State Machine
    // ========================================================================

    public void updateState()
    {
        // Runs one step of the current state. The timed states compare the clock with
        // stateStartTime, and each place that enters one of them also resets that time.
        switch (gameState)
        {
            case PLAY:
                updateGame();
                break;

            case DIED:
                // After the 1500 ms death pause, retryLevel either reloads the map or ends the
                // run.
                if ((System.currentTimeMillis() - stateStartTime) >= 1500)
                {
                    retryLevel();
                }

                break;

            case NEW:
                // The READY picture stays up for 1000 ms before play starts.
                if ((System.currentTimeMillis() - stateStartTime) >= 1000)
                {
                    gameState = PLAY;
                    stateStartTime = System.currentTimeMillis();
                }

                break;

            case INTRO:
                updateIntro();
                break;

            case GO_TO_NEXT_LEVEL:
                // Entered when the intro has finished; after 1500 ms unlockNextLevel makes the new
                // map playable.
                if ((System.currentTimeMillis() - stateStartTime) >= 1500)
                {
                    unlockNextLevel();
                }

                break;

            case GAME_WON:
                updateWin();
                break;

            case MAP_OVERVIEW:
                // In the overview a held direction scrolls the small map, and FIRE returns to
                // play.
                scrollView();
                break;

            default:
                // no action needed for other states
                break;
        }
    }

    // ========================================================================
    // View / Camera Management
    // ========================================================================

    public void centerView()
    {
        // Builds the overview frame at 6 pixels per cell. playerPos / 12 * 6 snaps the marker to a
        // cell, so a player between cells is shown on the cell it left when moving right or down,
        // and on its target when moving left or up.
        mapPixelWidthScaled = (short) (6 * mapCols);
        mapPixelHeightScaled = (short) (6 * mapRows);
        playerPixelX = (short) (playerPos[0] / 12 * 6);
        playerPixelY = (short) (playerPos[1] / 12 * 6);

        // scrollX
        if (mapPixelWidthScaled <= viewWidth)
        {
            // Same clamping as setFocus: a map narrower than the view is centred, otherwise the
            // marker is centred unless that would show space past an edge. Example: view 128, map
            // 180 and marker at 150 give mapDrawX 128 - 180 = -52.
            mapDrawX = (viewWidth - mapPixelWidthScaled) / 2;
        }
        else if (playerPixelX <= halfViewWidth)
        {
            mapDrawX = 0;
        }
        else if (playerPixelX >= mapPixelWidthScaled - halfViewWidth)
        {
            mapDrawX = viewWidth - mapPixelWidthScaled;
        }
        else
        {
            mapDrawX = halfViewWidth - playerPixelX;
        }

        // scrollY
        if (mapPixelHeightScaled <= viewHeight)
        {
            mapDrawY = (viewHeight - mapPixelHeightScaled) / 2;
        }
        else if (playerPixelY <= halfViewHeight)
        {
            mapDrawY = 0;
        }
        else if (playerPixelY >= mapPixelHeightScaled - halfViewHeight)
        {
            mapDrawY = viewHeight - mapPixelHeightScaled;
        }
        else
        {
            mapDrawY = halfViewHeight - playerPixelY;
        }

        // serviceRepaints makes the first overview frame appear before this returns.
        gameState = MAP_OVERVIEW;
        repaint();
        serviceRepaints();
    }

    /**
     * One overview tick. While a direction is held, the small map moves one cell (6 pixels) per
     * tick, clamped so no edge is pulled inside the view, and each scroll restarts the blink
     * timer.
     */
    public void scrollView()
    {
        // check if user wants to resume
        if (pendingKey == Canvas.FIRE)
        {
            // hudDirty makes the next play frame repaint the panel, which the overview covered
            // with the level title.
            gameState = PLAY;
            hudDirty = true;
            pendingKey = -1;
            return;
        }

        // perform scrolling based on pressed joystick direction
        switch (pendingKey)
        {
            case UP:

                if (mapDrawY < 0)
                {
                    // UP shows more of the top, so the offset grows toward 0. Example: -8 becomes
                    // -2, and -2 becomes 4, which is clamped to 0.
                    mapDrawY += 6;

                    if (mapDrawY > 0)
                    {
                        mapDrawY = 0;
                    }

                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }

                break;

            case LEFT:
                if (mapDrawX < 0)
                {
                    mapDrawX += 6;

                    if (mapDrawX > 0)
                    {
                        mapDrawX = 0;
                    }

                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }

                break;

            case RIGHT:
                // Scrolls only while the map still reaches past the view's right edge; the lower
                // clamp is viewWidth - mapPixelWidthScaled.
                if ((mapDrawX + mapPixelWidthScaled) > viewWidth)
                {
                    mapDrawX -= 6;

                    if (mapDrawX < (viewWidth - mapPixelWidthScaled))
                    {
                        mapDrawX = viewWidth - mapPixelWidthScaled;
                    }

                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }

                break;

            case DOWN:
                if ((mapDrawY + mapPixelHeightScaled) > viewHeight)
                {
                    mapDrawY -= 6;

                    if (mapDrawY < (viewHeight - mapPixelHeightScaled))
                    {
                        mapDrawY = viewHeight - mapPixelHeightScaled;
                    }

                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }

                break;

            default:
                break;
        }

        // blink player every 500ms
        if ((System.currentTimeMillis() - stateStartTime) >= 500)
        {
            // During this one synchronous repaint playerVisible is false, so drawMap redraws only
            // the marker cell: the floor tile, then the yellow square when blinkOn is true.
            playerVisible = false;
            blinkOn = !blinkOn;
            repaint();
            serviceRepaints();
            playerVisible = true;
            stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Paints the overview. With playerVisible true it draws every cell through tileLookup, a black
     * frame around the map, and the panel with the level number and name. The marker cell is drawn
     * in both cases, so a blink needs only that one cell.
     */
    public void drawMap(Graphics g)
    {
        int cellX;
        int cellY;
        int tileIndex;

        if (playerVisible) // full redraw unless only the blinking marker changes
        {
            cellX = mapDrawX;
            g.setClip(viewX, viewY, viewWidth, viewHeight);

            for (int col = 0; col < mapCols; col++)
            {
                cellY = mapDrawY;

                for (int row = 0; row < mapRows; row++)
                {
                    // tileLookup has 18 entries, so every map value from 0 to 17 has a small tile.
                    tileIndex = tileLookup[map[col][row]];
                    mapTiles[tileIndex].draw(g, cellX, cellY);
                    cellY += 6;
                }

                cellX += 6;
            }

            g.setColor(0x000000);
            g.drawRect(mapDrawX, mapDrawY,
                       mapPixelWidthScaled - 1, mapPixelHeightScaled - 1);

            // draw hud
            g.setClip(0, 0, screenWidth, screenHeight);

            g.drawImage(panelImage, this.panelX, this.panelY, Graphics.TOP | Graphics.LEFT);
            // levelIndex + 1 is added as numbers before the string is joined, so levelIndex 0
            // prints 1 followed by the name at levelNames[0].
            g.drawString(levelIndex + 1 + " - " + levelNames[levelIndex], this.panelX + 64, this.panelY + 5,
                         Graphics.TOP | Graphics.HCENTER);
        }

        cellX = mapDrawX + playerPixelX;
        cellY = mapDrawY + playerPixelY;
        // The marker cell is first covered with the small tile for value 6, which erases the
        // previous yellow square.
        tileIndex = tileLookup[6]; // ground tile
        mapTiles[tileIndex].draw(g, cellX, cellY);

        if (blinkOn)
        {
            g.setColor(0xFFFF00);
            g.fillRect(cellX, cellY, 6, 6);
        }
    }

    /**
     * Draws the bottom panel: the pick-up tile with collected/total, the score, and a standing
     * player frame with the lives left, all at fixed offsets from panelX and panelY. The panel
     * image is anchored to the screen bottom, which matches panelY because the view fills the rest
     * of the screen.
     */
    private void drawHud(Graphics g)
    {
        g.drawImage(panelImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0x000000);

        // pieces
        boardTiles[4].draw(g, this.panelX + 3, this.panelY + 3);
        g.drawString(collectedCount + "/" + totalPieces, this.panelX + 18, this.panelY + 5,
                     Graphics.TOP | Graphics.LEFT);

        // score
        g.drawString(score + "", this.panelX + 60, this.panelY + 5,
                     Graphics.TOP | Graphics.LEFT);

        // lives
        playerSprites[3].draw(g, this.panelX + 99, this.panelY + 3);
        g.drawString(lives + "", this.panelX + 114, this.panelY + 5,
                     Graphics.TOP | Graphics.LEFT);

        hudDirty = false;
    }

    /**
     * One play tick in a fixed order: overview request, crates, balloons, player movement, then
     * enemies, and only after that the repaint and the exit check. Enemies are updated after the
     * player moves, so they receive the player's new position.
     */
    public synchronized void updateGame()
    {
        // check for real
        if (display.getCurrent() != this)
        {
            // Nothing advances while a menu or other screen is current; gameState is not changed.
            return;
        }

        // switch to the map overview if requested
        if (pendingKey == Canvas.FIRE)
        {
            // FIRE, also key 5, opens the overview. pendingKey is cleared so the same press does
            // not send scrollView straight back to play.
            gameState = MAP_OVERVIEW;
            centerView();
            pendingKey = -1;
            return;
        }

        // update crates
        for (byte i = 0; i < crates.size(); i++)
        {
            Crate crate = (Crate) crates.elementAt(i);
            crate.update();

            // kill player if crate hits him
            if (crate.hitsPlayer())
            {
                // killPlayer ignores calls while the player is already dying, so several hits in
                // one tick cost one life.
                killPlayer();
            }
        }

        // update balloons
        for (byte i = 0; i < balloons.size(); i++)
        {
            ((Balloon) balloons.elementAt(i)).update();
        }

        // handle principal hero movement
        movePlayer(pendingKey);

        // update enemies
        for (byte i = 0; i < enemies.size(); i++)
        {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            enemy.update(playerPos[0], playerPos[1]);

            if (enemy.touchesPlayer()) //kill him
            {
                killPlayer();
            }

            // Each defeated enemy is handed to defeat() and scores 10.
            if (enemy.isDefeated())
            {
                enemy.defeat();

                // get points
                score += 10;
                this.hudDirty = true;
            }
        }

        // If this tick left the play state, for example when loseLife set DIED, the repaint and
        // the exit check are skipped.
        if (gameState != PLAY)
        {
            return;
        }

        // update HUD & map
        repaint(viewX, viewY, viewWidth, viewHeight + panelHeight);
        // The repaint covers the view plus the panel so paintGame can also redraw the HUD.
        serviceRepaints();

        if (collectedCount >= totalPieces) // Level completed !
        {
            // The exit is taken only when the player is exactly on the exit cell, that is, once a
            // move has finished; 50 points are added before levelComplete.
            if ((playerPos[0] == exitPosition[0]) && (playerPos[1] == exitPosition[1]))
            {
                score += 50;
                levelComplete();
            }
        }
    }

    /**
     * Paints a play frame. The exit animation first advances inside the cached level image; then
     * the view is cleared to white and the level, enemies, player, crates and balloons are drawn
     * in that order, each shifted by the camera.
     */
    public void paintGame(Graphics g)
    {
        // Advance the exit door animation every 200ms while it's open
        if (collectedCount >= totalPieces && System.currentTimeMillis() - lastAnimTime >= 200)
        {
            // Four frames, one every 200 ms while all pieces are collected; drawing into
            // levelGraphics keeps the current frame in the cached level.
            animFrame = (byte) ((animFrame + 1) % exitFrames.length);
            exitFrames[animFrame].draw(levelGraphics, exitPosition[0], exitPosition[1]);
            lastAnimTime = System.currentTimeMillis();
        }

        // clip drawing region to level view and reset background
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0xffffff);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);

        // draw the level, then enemies, player, crates and balloons on top
        drawLevel(g, 0, 0);

        for (int i = 0; i < enemies.size(); i++)
        {
            ((Enemy) enemies.elementAt(i)).draw(g);
        }

        drawPlayer(g);

        for (int i = 0; i < crates.size(); i++)
        {
            Crate crate = (Crate) crates.elementAt(i);
            boardTiles[crate.tile].draw(g, crate.x + this.cameraX, crate.y + this.cameraY);
        }

        for (int i = 0; i < balloons.size(); i++)
        {
            Balloon balloon = (Balloon) balloons.elementAt(i);
            // Every balloon is drawn over the player's column, 12 pixels above the player minus
            // its rise, not at the cell where it was picked up.
            balloonTile.draw(g, playerPos[0] + cameraX, playerPos[1] - 12 - balloon.rise + cameraY);
        }

        // restore clip to include the HUD panel
        g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);

        // draw HUD panel only when something changed (score, lives, etc.)
        if (hudDirty)
        {
            drawHud(g);
        }
    }

    /**
     * Runs the intro in two phases. While bannerX < viewWidth the banner slides right. Then the
     * player falls 3 pixels per tick to scrollTargetY while its frame cycles, and on landing the
     * view shakes for ten ticks before the state becomes GO_TO_NEXT_LEVEL.
     */
    public synchronized void updateIntro()
    {
        // slide the level banner in from the left
        if (bannerX < viewWidth)
        {
            // The step is a quarter of the distance to the centred position, but at least 1, so
            // the banner slows near the centre and speeds up as it leaves. Example: centre 24 and
            // bannerX -80 give step 26; then -54 gives 19.
            int step = Math.abs((halfViewWidth - bannerWidth / 2 - bannerX)) / 4;
            if (step < 1)
            {
                step = 1;
            }
            bannerX += step;

            if (bannerX >= viewWidth)
            {
                // Sound 7 plays once, on the tick the banner leaves the view.
                playSound(7, 1);
            }
        }
        else // make player fall
        {
            // Once the player's screen y reaches its landing screen y under the renderMap camera,
            // the camera rises 3 pixels per tick, so the player keeps that screen position while
            // falling.
            if (playerPos[1] + cameraY >= scrollTargetY + scrollStartY) //scroll level view
            {
                cameraY -= 3;
            }

            playerPos[1] += 3;

            // Landing snaps the player to the target and restores the original camera; the
            // following ticks only count the shakes.
            if (playerPos[1] >= scrollTargetY)
            {
                playerFrame = 3;
                playerPos[1] = scrollTargetY;
                cameraY = scrollStartY;

                // screen shake animation
                if (pulseCount >= 10)
                {
                    pulseCount = 0;

                    // levelIndex is still one below the map just entered, so reaching map N with N
                    // - 1 >= maxLevel records maxLevel = N and saves it.
                    if (levelIndex >= maxLevel)
                    {
                        maxLevel = (byte) (levelIndex + 1);
                        MenuScreens.saveProgress();
                    }

                    gameState = GO_TO_NEXT_LEVEL;
                    stateStartTime = System.currentTimeMillis();
                }
                else
                {
                    // shakeX goes from 0 to -2 on the first pulse, then alternates between 2 and
                    // -2.
                    if (shakeX == 0 || shakeX == 2)
                    {
                        shakeX = -2;
                    }
                    else if (shakeX == -2)
                    {
                        shakeX = 2;
                    }

                    pulseCount++;
                }
            }
            else
            {
                // fall animation player
                if ((System.currentTimeMillis() - deathStartTime) > 150)
                {
                    // Every 150 ms the fall frame cycles 3, 6, 0, 9 and back to 3, turning the
                    // player through down, left, up and right.
                    switch (playerFrame)
                    {
                        case 0:
                            playerFrame = 9;
                            break;

                        case 3:
                            playerFrame = 6;
                            break;

                        case 6:
                            playerFrame = 0;
                            break;

                        case 9:
                            playerFrame = 3;
                            break;

                        default:
                            break;
                    }

                    deathStartTime = System.currentTimeMillis();
                }

                // Sound 8 plays on the tick before the step that lands.
                if (playerPos[1] + 3 >= scrollTargetY)
                {
                    playSound(8, 1);
                }
            }
        }

        // The repaint is serviced at once, so each intro tick shows its own frame.
        repaint();
        serviceRepaints();
    }

    /** Draws the level intro animation: map + enemies + animated character */
    public void paintIntro(Graphics g)
    {
        // Everything above the panel is cleared to white, because a small or shaken level does not
        // cover it all.
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight - panelHeight);

        // After ten pulses the level is drawn without the shake offset.
        if (pulseCount >= 10)
        {
            drawLevel(g, 0, 0);
        }
        else
        {
            drawLevel(g, shakeX, shakeY);
        }

        for (int i = 0; i < enemies.size(); i++)
        {
            ((Enemy) enemies.elementAt(i)).draw(g);
        }

        if (bannerX < viewWidth)
        {
            g.setColor(255, 255, 255);
            g.fillRect(bannerX, bannerY, bannerWidth, bannerHeight);
            g.setColor(0, 0, 0);
            g.drawString("Level " + (levelIndex + 2), bannerX + bannerWidth / 2, bannerY + 4, Graphics.TOP | Graphics.HCENTER);
            g.drawString(levelNames[levelIndex + 1], bannerX + bannerWidth / 2, bannerY + font.getHeight() + 6,
                         Graphics.TOP | Graphics.HCENTER);
            g.drawRect(bannerX, bannerY, bannerWidth, bannerHeight);
        }
        else
        {
            // The player appears only after the banner has left the view.
            playerSprites[playerFrame].draw(g, playerPos[0] + cameraX, playerPos[1] + cameraY);
        }
    }

    /**
     * Two phases. 2000 ms after GAME_WON is set, the cached level is dropped, the end image is
     * loaded and gameWon is set, so paint shows only that image. After that, any key press submits
     * the score and sets QUIT.
     */
    public void updateWin()
    {
        if (gameWon) // game won
        {
            if (pendingKey != -1)
            {
                midlet.highScores.submit(score, this);
                gameState = QUIT;
            }
        }
        else
        {
            if ((System.currentTimeMillis() - stateStartTime) >= 2000)
            {
                try
                {
                    // play ending sound
                    playSound(9, 1);

                    // free some memory
                    this.levelImage = null;
                    // The level image is released before the end image loads; once gameWon is
                    // true, paint no longer draws the level.
                    this.levelGraphics = null;

                    // show end image
                    endImage = Image.createImage("/resources/end.png");
                    gameWon = true;
                    // Clearing pendingKey means only a key pressed after the end image appears
                    // ends this screen.
                    pendingKey = -1;
                    repaint();
                    serviceRepaints();
                    stateStartTime = System.currentTimeMillis();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Full redraw after a state change: the level, the player unless in INTRO or GAME_WON, the
     * enemies and the panel. Then it adds the game-over picture, the READY picture in NEW, or a
     * centred white box of text lines, which in PAUSED is one line, Paused.
     */
    public void paintOverlay(Graphics g)
    {
        int textLineCount = 0;
        String[] textToPrint = null;

        // Full redraw of level, player, enemies and HUD (triggered by needsRedraw flag).
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        drawLevel(g, 0, 0);

        if (gameState != INTRO && gameState != GAME_WON)
        {
            drawPlayer(g);
        }

        for (byte i = 0; i < enemies.size(); i++)
        {
            ((Enemy) enemies.elementAt(i)).draw(g);
        }

        // restore full clip to draw the HUD panel at the bottom
        g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
        g.setColor(0, 0, 0);
        drawHud(g);

        // With no lives left, the game-over picture replaces any state message.
        if (lives <= 0)
        {
            // game over
            g.drawImage(gameOverImage, screenWidth / 2, viewY + halfViewHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            // display level-related state messages based on current game state
            switch (gameState)
            {
                case NEW:
                    g.drawImage(readyImage, screenWidth / 2, viewY + halfViewHeight,
                                Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case PAUSED:
                    textLineCount = 1;
                    textToPrint = new String[1];
                    textToPrint[0] = "Paused";
                    break;

                default:
                    // no message for other states
                    break;
            }
        }

        if (textLineCount > 0)
        {
            short boxWidth = 0, boxHeight = 0;

            // get box size
            for (byte i = 0; i < textLineCount; i++)
            {
                short textWidth = (short) font.stringWidth(textToPrint[i]);

                if (textWidth > boxWidth)
                {
                    boxWidth = textWidth;
                }

                // Each line adds the font height plus 2, and the width is the widest line plus 4.
                // Example: one line with a 12-pixel font gives a height of 14.
                boxHeight += font.getHeight() + 2;
            }

            boxWidth = (short) (boxWidth + 4);

            // The box is clamped just inside the screen, so the centring below never yields a
            // negative position.
            if (boxWidth >= screenWidth)
            {
                boxWidth = (short) (screenWidth - 1);
            }

            if (boxHeight >= screenHeight)
            {
                boxHeight = (short) (screenHeight - 1);
            }

            // get where to paint box
            short boxX = (boxWidth >= screenWidth) ? 0 : (short) ((screenWidth - boxWidth) / 2);
            short boxY = (boxHeight >= screenHeight) ? 0 : (short) ((screenHeight - boxHeight) / 2);

            // paint box
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(0, 0, 0);

            for (byte i = 0; i < textLineCount; i++)
            {
                // Lines step by the font height alone, 2 pixels less than the spacing used to size
                // the box.
                g.drawString(textToPrint[i], screenWidth / 2, boxY + 2 + font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
            }

            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            // Restores the view-plus-panel clip that paintOverlay set before the box.
            g.setClip(viewX, viewY, viewWidth, viewHeight + panelHeight);
        }
    }

    // ========================================================================
    // Rendering
    // ========================================================================

    public void paint(Graphics g)
    {
        // The font is set first so every drawString below uses the small bold system font.
        g.setFont(font);

        // Priority: the end image once gameWon is set, otherwise one full paintOverlay when
        // needsRedraw is set, otherwise the state's own painter. DIED, NEW and PAUSED are entered
        // with needsRedraw set, and states without a case below draw nothing in this branch.
        if (gameWon)
        {
            g.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (this.needsRedraw)
        {
            paintOverlay(g);
            needsRedraw = false;
        }
        else
        {
            // only certain states need partial redraws based on the current frame
            switch (gameState)
            {
                case INTRO:
                    paintIntro(g);
                    break;

                case PLAY:
                    paintGame(g);
                    break;

                case MAP_OVERVIEW:
                    drawMap(g);
                    break;
            }
        }
    }

    // ========================================================================
    // Input Handling
    // ========================================================================

    public void keyPressed(int keyCode)
    {
        // Number keys 2, 4, 5, 6 and 8 are mapped to game actions by hand, and star and the soft
        // keys are handled apart. Any other key goes through getGameAction, which returns 0 for a
        // key with no game action.
        switch (keyCode)
        {
            case Canvas.KEY_NUM2:
                pendingKey = Canvas.UP;
                break;

            case Canvas.KEY_NUM4:
                pendingKey = Canvas.LEFT;
                break;

            case Canvas.KEY_NUM5:
                pendingKey = Canvas.FIRE; //show level
                break;

            case Canvas.KEY_NUM6:
                pendingKey = Canvas.RIGHT;
                break;

            case Canvas.KEY_NUM8:
                pendingKey = Canvas.DOWN;
                break;

            case Canvas.KEY_STAR:

                // Star toggles pause; pause() acts only from NEW or PLAY.
                if (gameState == PAUSED)
                {
                    gameState = PLAY;
                    stateStartTime = System.currentTimeMillis();
                }
                else
                {
                    this.pause();
                }

                break;

            // Either soft key opens the main menu, and updateGame then stops while the menu is
            // current.
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY2:
                Display.getDisplay(midlet).setCurrent(MenuScreens.mainMenu);
                break;

            default:
                pendingKey = this.getGameAction(keyCode);
        }
    }

    public void keyReleased(int keyCode)
    {
        // Only releasing the key whose action is stored clears it, so a newer press survives the
        // release of an older key.
        if (this.getGameAction(keyCode) == pendingKey)
        {
            pendingKey = -1;
        }
    }

    // ========================================================================
    // Game Actions (Pause, Death, Level Complete)
    // ========================================================================

    public void pause()
    {
        // Only the ready and play states can be paused. Resuming through star or Back goes to PLAY
        // even when NEW was paused.
        if (gameState == NEW || gameState == PLAY)
        {
            gameState = PAUSED;
            needsRedraw = true;
            repaint();
            stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Called when the dying phase ends. It sets DIED and removes a life. With no lives left and a
     * score that is not a high score, the run ends at once with QUIT; otherwise updateState calls
     * retryLevel after 1500 ms.
     */
    public void loseLife()
    {
        gameState = DIED;
        lives--;

        // no lives left and no high score: end the game
        if ((lives <= 0) && (!midlet.highScores.isHighScore(this.score)))
        {
            // Deletes the first main-menu entry, the slot where unlockNextLevel inserts Restart
            // level.
            MenuScreens.mainMenu.delete(0);
            needsRedraw = true;
            repaint();
            gameState = QUIT;
        }
        else
        {
            needsRedraw = true;
            repaint();
        }

        // The timer is reset in both branches, which the DIED wait in updateState measures from.
        stateStartTime = System.currentTimeMillis();
    }

    /**
     * With lives left it reloads map levelIndex, which during play is the current map, and shows
     * READY. With no lives left, or in GAME_WON, it submits the score and ends the run.
     */
    public void retryLevel()
    {
        if ((lives <= 0) || (gameState == GAME_WON))
        {
            MenuScreens.mainMenu.delete(0);
            midlet.highScores.submit(score, this);
            gameState = QUIT;
        }
        else
        {
            // reload level map
            try
            {
                // loadMap rebuilds crates, enemies, counters and the cached image from the file,
                // so progress made inside the level is lost.
                this.loadMap(levelIndex);
                gameState = NEW;
                needsRedraw = true;
                repaint();
                stateStartTime = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Called when the player stands on the open exit. Map 14 is the last, so from there the game
     * is won; otherwise nextLevel loads levelIndex + 1, and the intro runs with levelIndex one
     * behind.
     */
    public void levelComplete()
    {
        // play level completed sound + open exit door
        playSound(5, 1);
        // Draws the first exit frame into the cached level image.
        exitFrames[0].draw(this.levelGraphics, exitPosition[0], exitPosition[1]);

        MenuScreens.mainMenu.delete(0);

        if (levelIndex >= 14)
        {
            gameState = GAME_WON;
            needsRedraw = true;
            repaint();
            stateStartTime = System.currentTimeMillis();
        }
        else
        {
            nextLevel();
        }
    }

    public void unlockNextLevel()
    {
        // Checking the first entry keeps a second Restart level from being added.
        if (!MenuScreens.mainMenu.getString(0).equals("Restart level"))
        {
            MenuScreens.mainMenu.insert(0, "Restart level", MenuScreens.restartIcon);
        }

        // From here levelIndex matches the map that the intro entered.
        levelIndex++;
        gameState = NEW;
        needsRedraw = true;
        repaint();
        stateStartTime = System.currentTimeMillis();
    }

    // ========================================================================
    // Map Movement Utilities
    // ========================================================================

    public boolean isWalkable(int col, int row)
    {
        // Walkable codes are 6, 1, 4 and 3. movePlayer tests the one-way codes 15 and 16
        // separately, and every other code blocks.
        byte tile = map[col][row];
        if (tile == 6 || tile == 1 || tile == 4 || tile == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Finishes a one-cell player move from (oldCol, oldRow) to (dir_col, dir_row). The entered
     * cell's content takes effect, the grid marks the new cell 7 and the old one 6, and dropCrates
     * then checks the cell just left.
     */
    public void moveTile(int oldCol, int oldRow, int dir_col, int dir_row)
    {
        // character movement
        byte tile_dir = map[dir_col][dir_row];

        // Tile 1 is painted over with floor in the cached image when entered; the grid cell
        // becomes 7 below.
        if (tile_dir == 1)
        {
            boardTiles[6].draw(levelGraphics, dir_col * 12, dir_row * 12);
        }
        else if (tile_dir == 4) // pick up
        {
            boardTiles[6].draw(levelGraphics, dir_col * 12, dir_row * 12);
            collectedCount++;
            // The balloon starts one row above the pick-up.
            balloons.addElement(new Balloon(dir_col, dir_row - 1));

            // Equality opens the exit exactly once, on the last pick-up: the first exit frame is
            // drawn, the animation timer restarts, and the exit cell becomes 3 so isWalkable
            // accepts it.
            if (collectedCount == totalPieces) // open exit
            {
                animFrame = 0;
                lastAnimTime = System.currentTimeMillis();
                exitFrames[animFrame].draw(levelGraphics, exitPosition[0], exitPosition[1]);
                map[exitPosition[0] / 12][exitPosition[1] / 12] = 3;
                this.playSound(2, 1);
            }
            else
            {
                this.playSound(0, 1);
            }

            score += 20;
            this.hudDirty = true;
        }

        // The old cell becomes 6 even if it held 15 or 16, so a one-way cell can be crossed only
        // once.
        map[oldCol][oldRow] = 6; //swap player's old pos
        map[dir_col][dir_row] = 7; //move player
        // CRATE MOVEMENT

        dropCrates(oldCol, oldRow);
    }

    /**
     * Called with a cell just left, by the player or a crate. At most one crate is started per
     * call. Checks run in order: above, then left, then right.
     */
    public void dropCrates(int col, int row)
    {
        // Works on crate codes 0 and 5 and floor 6. Above: a 0, or a 5 with no live enemy on it,
        // is started DOWN into the vacated cell. Left, when the left neighbour is 0 or 5: a 0
        // above-left is started RIGHT if the cell above is 6; otherwise a 0 on the left resting on
        // 0 or 5 is started RIGHT if the cell below the vacated one is 6. The right side mirrors
        // this with LEFT.
        int point_col;
        int point_row;
        // analyze neighbor tiles to see if any crates need to fall

        // check top
        point_row = row - 1;

        // row > 0 is tested first, so point_row, which is -1 on the top row, is never used as an
        // index.
        if (row > 0
            && ((map[col][point_row] == 0)
                || ((map[col][point_row] == 5) && !isEnemyAt(col * 12, point_row * 12))))
        {
            new Crate(col, point_row, DOWN);
            return;
        }

        // check left side
        point_col = col - 1;

        if ((point_col >= 0)
            && ((map[point_col][row] == 0) || (map[point_col][row] == 5)))
        {
            if ((row > 0)
                && (map[col][row - 1] == 6)
                && (map[point_col][point_row] == 0))
            {
                new Crate(point_col, point_row, RIGHT);
                return;
            }

            // Example: the player leaves (5,4); with 0 at (4,4), 5 at (4,5) and 6 at (5,5), the
            // crate at (4,4) is started RIGHT.
            if ((map[point_col][row] == 0)
                && (row < (mapRows - 1))
                && (map[col][row + 1] == 6)
                && ((map[point_col][row + 1] == 0) || (map[point_col][row + 1] == 5)))
            {
                new Crate(point_col, row, RIGHT);
                return;
            }
        }

        // check right side
        point_col = col + 1;

        // point_col < mapCols keeps the right neighbour inside the grid.
        if ((point_col < mapCols)
            && ((map[point_col][row] == 0) || (map[point_col][row] == 5)))
        {
            // Mirror of the left checks. point_row still holds row - 1, guarded by row > 0.
            if ((row > 0)
                && (map[col][row - 1] == 6)
                && (map[point_col][point_row] == 0))
            {
                new Crate(point_col, point_row, LEFT);
                return;
            }

            if ((map[point_col][row] == 0)
                && (row < (mapRows - 1))
                && (map[col][row + 1] == 6)
                && ((map[point_col][row + 1] == 0) || (map[point_col][row + 1] == 5)))
            {
                new Crate(point_col, row, LEFT);
                return;
            }
        }
    }

    public boolean isEnemyAt(int x, int y)
    {
        // Scans the enemy list in order and stops at the first match.
        for (int i = 0; i < enemies.size(); i++)
        {
            Enemy enemy = (Enemy) enemies.elementAt(i);

            // Positions are compared in pixels (cell * 12), and only live enemies count.
            if (enemy.state == Enemy.ALIVE && enemy.position[0] == x
                && enemy.position[1] == y)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Vibrates for ms milliseconds at level 50 when the option is on. Any exception from the
     * device call is ignored, so a failed vibration has no other effect.
     */
    public static void vibrate(int ms)
    {
        try
        {
            if (vibrationEnabled)
            {
                DeviceControl.startVibra(50, ms);
            }
        }
        catch (Exception e)
        {
        }
    }

    // ========================================================================
    // Sound Management
    // ========================================================================

    public static void loadSounds()
    {
        try
        {
            // Loads ten tone sounds from the numbered resources 0 to 9. Each slot has its own try,
            // so a missing or bad file leaves only that slot null while the rest still load.
            sounds = new Sound[10];

            for (int i = 0; i < 10; i++)
            {
                try
                {
                    InputStream file = GameMidlet.instance.getClass()
                        .getResourceAsStream("/resources/" + i + ".sound");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int value;

                    // The stream is copied byte by byte because the Sound constructor takes the
                    // whole data as a byte array.
                    while ((value = file.read()) != -1)
                    {
                        baos.write(value);
                    }

                    sounds[i] = new Sound(baos.toByteArray(), Sound.FORMAT_TONE);
                    baos.close();
                    file.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Slots 6 and 9 are governed by musicEnabled and every other slot by soundEnabled. Any
     * exception, such as a slot that loadSounds left null, is swallowed, so a failed sound never
     * interrupts play.
     */
    public static void playSound(int pos, int loops)
    {
        try
        {
            if (pos != 6 && pos != 9)
            {
                if (soundEnabled)
                {
                    sounds[pos].play(loops);
                }
            }
            else if (musicEnabled && sounds[pos].getState() == Sound.SOUND_STOPPED) // music only restarts when stopped
            {
                sounds[pos].play(loops);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void stopSound(int pos)
    {
        sounds[pos].stop();
    }

    // ========================================================================
    // Player Movement & Rendering
    // ========================================================================

    /** Reset player to a specific pixel position and default direction. */
    public void setPlayerPos(int x, int y)
    {
        // Used for the level start and the intro drop; it also clears the dying state and any move
        // in progress.
        playerPos[0] = x;
        playerPos[1] = y;
        playerState = 0; //state normal
        playerFrame = 3; //init frame to face user
        moveDir = -1;
    }

    /**
     * One game-tick of player movement.
     * Handles both in-progress tile-to-tile animation and new directional input.
     */
    public void movePlayer(int key)
    {
        // Runs once per play tick. In the normal state an unfinished move is stepped and the
        // method returns, so new input is read only when the player sits exactly on a cell. On
        // arrival, moveTile updates the grid, and the same tick may start the next move from key.
        // In the dying state the angel floats up and loseLife follows after 2000 ms.
        switch (playerState)
        {
            case 0: //NORMAL_STATE

                // CONTINUE PREVIOUS MOVEMENT
                switch (moveDir)
                {
                    case LEFT: //left

                        // Example: the first step left from x 24 made x 22. The next ticks see
                        // offsets 10, 8, 6, 4 and 2 and reach x 12, and the tick that sees offset
                        // 0 finishes the move.
                        int tileOffset = playerPos[0] % 12; // distance from the tile grid (0-11)

                        if (tileOffset != 0) // not reached target tile yet
                        {
                            playerPos[0] -= moveStep;
                            scrollLeft(moveStep);

                            if (tileOffset == 6) //get half animation frame
                            {
                                // Java's remainder keeps the dividend's sign, so any start frame
                                // stays within 6 to 8: 6 and 8 give 7, 7 gives 8, and 3 gives 7 +
                                // (-1) = 6.
                                playerFrame = (byte) (7 + ((playerFrame - 6) % 2));
                            }
                            return;
                        }
                        else // reached target tile
                        {
                            int col = playerPos[0] / 12;
                            int row = playerPos[1] / 12;
                            // Arriving at col from col + 1; the cell just left is passed first.
                            moveTile(col + 1, row, col, row); // new tile is player's pos
                            moveDir = -1;

                            // With no key held the player rests on this direction's standing
                            // frame; a held key is handled below in the same tick.
                            if (key == -1)
                            {
                                playerFrame = 6;
                            }
                        }

                        break;

                    case RIGHT: //right

                        tileOffset = playerPos[0] % 12; // distance from the tile grid (0-11)

                        if (tileOffset != 0) // not reached target tile yet
                        {
                            playerPos[0] += moveStep;
                            scrollRight(moveStep);

                            if (tileOffset == 6) //get half animation frame
                            {
                                playerFrame = (byte) (10 + ((playerFrame - 9) % 2));
                            }
                            return;
                        }
                        else // reached target tile
                        {
                            int col = playerPos[0] / 12;
                            int row = playerPos[1] / 12;
                            // Mirror of LEFT: arriving at col from col - 1.
                            moveTile(col - 1, row, col, row); // new tile is player's pos
                            moveDir = -1;

                            if (key == -1)
                            {
                                playerFrame = 9;
                            }
                        }

                        break;

                    case UP: //up

                        tileOffset = playerPos[1] % 12; // distance from the tile grid (0-11)

                        if (tileOffset != 0) // not reached target tile yet
                        {
                            playerPos[1] -= moveStep;
                            scrollUp(moveStep);

                            if (tileOffset == 6) // get half animation frame
                            {
                                // Up frames: 0 or 2 give 1 and 1 gives 2, so the walk alternates
                                // between 1 and 2.
                                playerFrame = (byte) ((playerFrame % 2) + 1);
                            }
                            return;
                        }
                        else // reached target tile
                        {
                            int col = playerPos[0] / 12;
                            int row = playerPos[1] / 12;
                            // Moving up, the cell left behind is the row below.
                            moveTile(col, row + 1, col, row); // new tile is player's pos
                            moveDir = -1;

                            if (key == -1) // no further moves
                            {
                                playerFrame = 0; // set immobile frame
                            }
                        }

                        break;

                    case DOWN: //down

                        tileOffset = playerPos[1] % 12; // distance from the tile grid (0-11)

                        if (tileOffset != 0) // not reached target tile yet
                        {
                            playerPos[1] += moveStep;
                            scrollDown(moveStep);

                            if (tileOffset == 6) //get half animation frame
                            {
                                playerFrame = (byte) (4 + ((playerFrame - 3) % 2));
                            }
                            return;
                        }
                        else // reached target tile
                        {
                            int col = playerPos[0] / 12;
                            int row = playerPos[1] / 12;
                            // Moving down, the cell left behind is the row above.
                            moveTile(col, row - 1, col, row); // new tile is player's pos
                            moveDir = -1;

                            if (key == -1)
                            {
                                playerFrame = 3;
                            }
                        }

                        break;

                    default:
                        break;
                }

                // ONLY ONE DIR
                switch (key) //handle input
                {
                    case LEFT: // game key LEFT (key 4)
                    {
                        // The target is the cell left of the player, who is aligned on the grid at
                        // this point.
                        int col = playerPos[0] / 12 - 1;
                        int row = playerPos[1] / 12;

                        // Tile 15 can be entered only sideways and 16 only vertically. Once left,
                        // such a cell becomes plain 6 in moveTile. If the cell cannot be entered,
                        // a crate (0, or 5 with no live enemy on it) may be pushed when the cell
                        // beyond is background 6. The crate is sent LEFT.
                        if ((col >= 0) && (isWalkable(col, row) || map[col][row] == 15))
                        {
                            // This first step takes the player off the grid, so from the next tick
                            // the unfinished-move branch above carries the move on.
                            playerPos[0] -= moveStep;

                            // The target is marked 7 as the move starts while the old cell still
                            // holds 7, so both cells read 7 until moveTile clears the old one.
                            if ((map[col][row] == 6) || (map[col][row] == 15))
                            {
                                map[col][row] = 7;
                            }

                            scrollLeft(moveStep);

                            playerFrame = (byte) (7 + ((playerFrame - 6) % 2));

                            moveDir = LEFT;
                        }
                        // check if can push a crate to her place
                        else if ((col > 0)
                                 && (map[col - 1][row] == 6)
                                 && ((map[col][row] == 0)
                                     || ((map[col][row] == 5) && !isEnemyAt(playerPos[0] - 12, playerPos[1]))))
                        {
                            // Throw wooden crate
                            new Crate(col, row, LEFT);

                            // Move player
                            playerPos[0] -= moveStep;

                            if ((map[col][row] == 6) || (map[col][row] == 15))
                            {
                                map[col][row] = 7;
                            }

                            scrollLeft(moveStep);

                            // Set walking animation frame to LEFT
                            playerFrame = (byte) (7 + ((playerFrame - 6) % 2));

                            moveDir = LEFT;
                        }
                        else if (moveDir != LEFT)
                        {
                            // reset character to no-dir mode
                            playerFrame = 6;
                        }

                        break;
                    }

                    case RIGHT: // RIGHT (game key 6)
                    {
                        int col = playerPos[0] / 12 + 1;
                        int row = playerPos[1] / 12;

                        // Mirror of LEFT. Pushing sends the crate RIGHT and needs
                        // col < mapCols - 1 so that the cell beyond exists.
                        if ((col < mapCols) && (isWalkable(col, row) || (map[col][row] == 15))) //char movement)
                        {
                            playerPos[0] += moveStep;

                            if ((map[col][row] == 6) || (map[col][row] == 15))
                            {
                                map[col][row] = 7;
                            }

                            scrollRight(moveStep);

                            playerFrame = (byte) (10 + ((playerFrame - 9) % 2));

                            moveDir = RIGHT;

                        }
                        // check if can push a crate to her place
                        else if ((col < mapCols - 1)
                                 && (map[col + 1][row] == 6)
                                 && ((map[col][row] == 0)
                                     || ((map[col][row] == 5) && !isEnemyAt(playerPos[0] + 12, playerPos[1]))))
                        {
                            // throw wooden crate
                            new Crate(col, row, RIGHT);

                            // Move player
                            playerPos[0] += moveStep;

                            if ((map[col][row] == 6) || (map[col][row] == 15))
                            {
                                map[col][row] = 7;
                            }

                            scrollRight(moveStep);

                            // set walking animation frame to RIGHT
                            playerFrame = (byte) (10 + ((playerFrame - 9) % 2));
                            // change dir to RIGHT
                            moveDir = RIGHT;
                        }
                        else if (moveDir != RIGHT)
                        {
                            // reset character to no-dir mode
                            playerFrame = 9;
                        }

                        break;
                    }

                    case UP: // UP (game key 2)
                    {
                        int col = playerPos[0] / 12;
                        int row = playerPos[1] / 12 - 1;

                        // Vertical moves push nothing; besides the walkable codes only 16 can be
                        // entered.
                        if ((row >= 0) && (isWalkable(col, row) || (map[col][row] == 16))) //char movement)
                        {
                            playerPos[1] -= moveStep;

                            if ((map[col][row] == 6) || (map[col][row] == 16))
                            {
                                map[col][row] = 7;
                            }

                            scrollUp(moveStep);

                            playerFrame = (byte) ((playerFrame % 2) + 1);

                            moveDir = UP;
                        }
                        else if (moveDir != UP)
                        {
                            // reset character to no-dir mode
                            playerFrame = 0;
                        }
                        break;
                    }

                    case DOWN: // Down (game key 8)
                    {
                        int col = playerPos[0] / 12;
                        int row = playerPos[1] / 12 + 1;

                        // row < mapRows keeps the cell below inside the grid.
                        if ((row < mapRows) && (isWalkable(col, row) || map[col][row] == 16))
                        {
                            playerPos[1] += moveStep;

                            if (map[col][row] == 6 || map[col][row] == 16)
                            {
                                map[col][row] = 7;
                            }

                            scrollDown(moveStep);

                            playerFrame = (byte) (4 + ((playerFrame - 3) % 2));

                            moveDir = DOWN;
                        }
                        else if (moveDir != DOWN)
                        {
                            // reset character to no-dir mode
                            playerFrame = 3;
                        }
                        break;
                    }

                    default: // do nothing
                    {
                        break;
                    }
                }

                break;

            case 1: //DYING_STATE

                // The dying phase lasts 2000 ms from killPlayer, then loseLife takes over.
                if ((System.currentTimeMillis() - deathStartTime) >= 2000)
                {
                    loseLife();
                    return;
                }

                if ((System.currentTimeMillis() - animStartTime) >= 200)
                {
                    // With two angel frames this alternates between 12 and 13: from 12, 12 + (1 %
                    // 2) = 13; from 13, 12 + (2 % 2) = 12.
                    playerFrame = (byte) (12 + ((playerFrame - 11) % (playerSprites.length - 12)));
                    animStartTime = System.currentTimeMillis();
                }

                // The angel rises one pixel per tick.
                --playerPos[1];

                break;
        } // end switch(movement state)
    }

    /** Draws the player sprite at its current pixel position. */
    public void drawPlayer(Graphics g)
    {
        // The camera offset turns map pixels into screen pixels.
        playerSprites[playerFrame].draw(g, playerPos[0] + this.cameraX,
                                         playerPos[1] + this.cameraY);
    }

    /** Triggers the death animation if the player isn't already dying. */
    public void killPlayer()
    {
        // Only the first call while alive acts, so repeated hits cost a single death.
        if (playerState != 1) //skip if already dying
        {
            // The 24-pixel angel frame is moved 6 pixels left so it stays centred over the
            // 12-pixel cell.
            playerPos[0] -= 6;
            playerFrame = 12;
            playerState = 1; //set death state
            deathStartTime = System.currentTimeMillis();
            animStartTime = deathStartTime;
            playSound(3, 1);
            vibrate(100);
        }
    }

    // ========================================================================
    // Level Map Rendering
    // ========================================================================

    /**
     * Pre-renders the entire level into an offscreen image so that drawing
     * during gameplay is just a single drawImage call.
     */
    public void renderMap(byte[][] map_in, int focusX, int focusY)
    {
        // The image size follows from the grid at 12 pixels per cell, so a 12 x 14 grid gives 144
        // x 168.
        mapPixelWidth = 12 * map_in.length;
        mapPixelHeight = 12 * map_in[0].length;
        // The previous image is released first, so it can be collected before the new one is
        // created.
        levelImage = null;
        levelGraphics = null;
        System.gc();
        // A new mutable image starts white, and values of 15 or more are not drawn below, so those
        // cells stay white in the cached level.
        levelImage = Image.createImage(mapPixelWidth, mapPixelHeight);
        levelGraphics = levelImage.getGraphics();

        // Compose image
        for (int x = 0, cx = 0; x < map_in.length; cx += 12, x++)
        {
            for (int y = 0, cy = 0; y < map_in[0].length; cy += 12, y++)
            {
                if (map_in[x][y] < boardTiles.length) // draw tiles
                {
                    boardTiles[6].draw(levelGraphics, cx, cy);
                    // Floor 6 is drawn under every tile, so any transparent pixels of the tile
                    // show floor.
                    boardTiles[map_in[x][y]].draw(levelGraphics, cx, cy); // paint
                }
            }
        }

        // setFocus also stores the focus that the scroll methods later move.
        setFocus(focusX, focusY);
    }

    /**
     * Centers the camera so (focusX, focusY) is in the middle of the viewport,
     * clamping to map edges as needed.
     */
    public void setFocus(int x, int y)
    {
        // Example with view width 128 (half 64) and a 240-pixel map: focus 30 gives cameraX 0;
        // focus 200 is past 240 - 64 = 176 and gives -112; focus 100 gives 64 - 100 = -36. A map
        // narrower than the view is centred instead.
        this.focusX = x;
        this.focusY = y;

        // scrollX
        if (mapPixelWidth <= viewWidth)
        {
            cameraX = (viewWidth - mapPixelWidth) / 2;
        }
        else if (focusX <= halfViewWidth)
        {
            cameraX = 0;
        }
        else if (focusX >= mapPixelWidth - halfViewWidth)
        {
            cameraX = viewWidth - mapPixelWidth;
        }
        else
        {
            cameraX = halfViewWidth - focusX;
        }

        // scrollY
        if (mapPixelHeight <= viewHeight)
        {
            cameraY = (viewHeight - mapPixelHeight) / 2;
        }
        else if (focusY <= halfViewHeight)
        {
            cameraY = 0;
        }
        else if (focusY >= mapPixelHeight - halfViewHeight)
        {
            cameraY = viewHeight - mapPixelHeight;
        }
        else
        {
            cameraY = halfViewHeight - focusY;
        }

        // Kept in step with cameraX and cameraY for scrollRight and scrollDown, which test the far
        // edge.
        cameraRight = cameraX + mapPixelWidth;
        cameraBottom = cameraY + mapPixelHeight;
    }

    // Camera scroll methods - called on every player step. The camera only
    // follows while the map is larger than the viewport in that direction.

    public void scrollLeft(int dim)
    {
        // The focus always moves with the player, even while the camera is pinned to an edge.
        focusX -= dim;

        // The camera follows only while the map's left edge is off-screen and the focus is more
        // than half a view from the map's right end; it stops at 0.
        if ((cameraX < 0) && ((mapPixelWidth - focusX) > halfViewWidth))
        {
            cameraX += dim;

            if (cameraX > 0)
            {
                cameraX = 0;
            }

            cameraRight = cameraX + mapPixelWidth;
        }
    }

    public void scrollRight(int dim)
    {
        focusX += dim;

        // The camera follows only while the map reaches past the right edge and the focus is
        // beyond the first half view; it stops at viewWidth - mapPixelWidth.
        if ((cameraRight > viewWidth) && (focusX > halfViewWidth))
        {
            cameraX -= dim;

            if (cameraX < (viewWidth - mapPixelWidth))
            {
                cameraX = viewWidth - mapPixelWidth;
            }

            cameraRight = cameraX + mapPixelWidth;
        }
    }

    public void scrollUp(int dim)
    {
        focusY -= dim;

        // Vertical mirror of scrollLeft, stopping at 0.
        if ((cameraY < 0) && ((mapPixelHeight - focusY) > halfViewHeight))
        {
            cameraY += dim;

            if (cameraY > 0)
            {
                cameraY = 0;
            }

            cameraBottom = cameraY + mapPixelHeight;
        }
    }

    public void scrollDown(int dim)
    {
        focusY += dim;

        // Vertical mirror of scrollRight, stopping at viewHeight - mapPixelHeight.
        if ((cameraBottom > viewHeight) && (focusY > halfViewHeight))
        {
            cameraY -= dim;

            if (cameraY < (viewHeight - mapPixelHeight))
            {
                cameraY = viewHeight - mapPixelHeight;
            }

            cameraBottom = cameraY + mapPixelHeight;
        }
    }

    /** Blits the pre-rendered level image to g at pixel offset (x, y) applying the camera. */
    public void drawLevel(Graphics g, int x, int y)
    {
        // x and y are extra pixel offsets, used for the intro shake; the other callers pass 0, 0.
        g.drawImage(levelImage, x + cameraX, y + cameraY,
                    Graphics.TOP | Graphics.LEFT);
    }
}
