/*
 * Runs the whole game on one full-screen Canvas. The run loop repaints about every 76 ms, and
 * paint dispatches on screenState to one draw or update routine per screen, while setScreen
 * performs the side effects of each screen change. Nearly all state is static and shared by every
 * method: the camera, a wrap-around tile buffer, the actor pool, cutscene scripts, menus and their
 * back stack, text banks, and the 512-byte save record. Level loading is spread over many frames
 * by loadStep, which reads entries from banked resource packs through openResource, seekEntry and
 * readEntry. Key events only accumulate bits, and latchKeys turns them into a per-frame pressed
 * set after each paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable, so the same object also drives its own frame loop. Apart from the Canvas callbacks,
 * every member is static and reached without an instance.
 */
final class GameEngine extends Canvas implements Runnable {
	static FrameTable fontSprite;
	static SoundManager soundManager;
	static FrameTable progressSprite;
	/**
	 * One sprite per tile layer; the index matches the layer number used by drawTileAt and the
	 * stage tables.
	 */
	private static FrameTable[] tileSprites = new FrameTable[2];
	/**
	 * Allocated with 51 slots in initSprites. loadStep fills the slots that markUsedSprites flagged,
	 * and unloadLevel clears every slot except 0 and 2.
	 */
	public static FrameTable[] sprites;
	private static Image screenImage;
	private static Image overlayImage;
	private static Random random;
	private static Graphics graphics;
	/**
	 * Screen id that paint switches on. Setting it to 11 ends the run loop and destroys the
	 * application.
	 */
	public static int screenState;
	public static int prevScreenState;
	/**
	 * Frames since the last setScreen. paint increments it before dispatching, so a screen's first
	 * frame sees 1.
	 */
	public static int screenTimer;
	public static long frameStartTime;
	public static long frameDelta;
	public static volatile boolean paused;
	public static int cameraX;
	public static int cameraY;
	public static int targetCameraX;
	public static int targetCameraY;
	public static int cameraVelX;
	public static int cameraVelY;
	/**
	 * One-shot camera targets that updateCamera consumes and zeroes. Because zero means "none", a
	 * target of exactly 0 cannot be requested this way.
	 */
	public static int pendingCameraX;
	public static int pendingCameraY;
	/**
	 * Extra camera limits in world pixels; a value of 0 turns that side off. They are applied only
	 * while no script is running.
	 */
	public static int clampLeft;
	public static int clampRight;
	public static int clampTop;
	public static int clampBottom;
	/**
	 * Current horizontal step limit handed to dampStep; updateCamera recomputes it every frame
	 * from snapPending and floorId changes.
	 */
	public static int stepLimitX;
	/**
	 * floorId of the camera target on the previous frame, used to detect floor changes.
	 */
	public static int lastFocusFloor;
	public static boolean cameraHold;
	/**
	 * Visible world rectangle as left, top, right, bottom; the play view is 128 by 127 pixels.
	 */
	public static int[] viewRect = new int[4];
	public static boolean autoWalk;
	public static boolean edgeHit = false;
	/**
	 * Bit values for the mode argument of updateCamera; flagReset snaps the camera, and flagNoEase
	 * keeps horizontal following active while the target stands still.
	 */
	public static int flagCenter = 1;
	public static int flagReset = 2;
	public static int flagNoEase = 4;
	public static boolean snapPending = false;
	public static Actor cameraTarget;
	public static int recoilTimer;
	public static Actor focusActor;
	/**
	 * Tile writes that can be reverted, stored as pairs: the old tile value, then the cell index.
	 * 500 ints hold 250 writes.
	 */
	static int[] undoStack = new int[500];
	/**
	 * Index of the last used undoStack element; -1 means empty.
	 */
	static int undoCount = -1;
	static int shakeFrames;
	static boolean shakeAlternate;
	public static boolean confirmBoxOpen;
	private static boolean resetNoticeOpen;
	private static Image logoImage;
	static boolean promoEnabled = false;
	static boolean altPromoEnabled = false;
	private static FrameTable loadingSprite;
	private static int recordsPage = 0;
	public static int pageCount = -1;
	static int helpTopic = 0;
	/**
	 * Kind of each of the seven stages. Kind 4 and stage 0 get the auto-scroll handling in
	 * updateCamera, and kind 4 also restores a saved camera position.
	 */
	static final int[] stageKinds = {0, 4, 0, 0, 4, 2, 1};
	public static int stageIndex;
	public static int unlockedCount;
	public static boolean busyFlag;
	public static boolean skipFadeIn;
	public static byte flashFrames;
	public static boolean inputLock;
	public static boolean cheatEnabled;
	public static int[] statCounters = new int[5];
	static int itemMask;
	static boolean playerActive = true, playerHurt, interactionEnabled = true, eventFinished;
	static boolean showingItem, gameRunning = true;
	/**
	 * Score tables are indexed by characterIndex. drawResults adds baseScore, killScore per kill
	 * and per item, and one time bonus chosen by play time.
	 */
	private static final int[] baseScore = {200, 300, 500};
	private static final int[] killScore = {50, 100, 150};
	private static final int[] fastTimeBonus = {150, 200, 300};
	private static final int[] midTimeBonus = {100, 150, 200};
	private static final int[] slowTimeBonus = {50, 100, 150};
	public static boolean drawFresh = true;
	static boolean drawPending = true;
	public static int characterIndex = 0;
	public static int menuIndex = 0;
	public static int menuCursor;
	/**
	 * One row per menu (menuIndex). Each entry is a text id in bank 0 that also selects the action
	 * in handleMenuAction. Row 4 holds the character list, and loading may replace entry 29 in
	 * rows 0 and 3 with 99.
	 */
	public static int[][] menuItems = {
			{1, 3, 29, 101, 5, 4, 6, 7, 8}, {13, 14, 25, 6, 0, 8},
			{12}, {2, 1, 3, 29, 101, 5, 4, 6, 7, 8}, {30, 31, 32},
			{25, 91}, {45, 46}
	};
	/**
	 * Header text id for each menu row; -1 draws no header.
	 */
	public static int[] menuHeaderIds = {0, -1, 3, 0, 90, 4, 6};
	/**
	 * Back stack of up to eight saved screen, menu and cursor triples, used by pushMenu and
	 * popScreen; stackTop -1 means empty.
	 */
	public static int[] stackScreens = new int[8];
	public static int[] stackMenus = new int[8];
	public static int[] stackCursors = new int[8];
	public static int stackTop = -1;
	static boolean menuToLevel = false;
	static boolean soundOn = true;
	public static Actor hudActorA;
	public static Actor hudActorB;
	public static byte maxHealth = 80;
	public static int barFlashA;
	public static int barFlashB;
	public static String toastText;
	public static int toastTime;
	public static boolean hudDirty;
	public static int spareInt = 0;
	public static boolean hudDirtyItems = false;
	public static boolean hudDirtyBar = false;
	public static int followTimer;
	public static int lastTimer;
	public static int lastHealth;
	public static Actor lastHitter;
	public static Actor enemy;
	public static boolean sideFlag;
	public static int lockCounter;
	public static int freezeTimer;
	public static int checkpointX;
	public static int checkpointY;
	static boolean[] eventFlags = new boolean[256];
	public static Actor spareActorA;
	public static int barMaxWidth;
	public static int barOffset;
	public static Actor spareActorB;
	/**
	 * Three entries per stage. loadTileStep reads entries stageIndex*3 and stageIndex*3+1 as the
	 * sprite entries for the two tile layers.
	 */
	static byte[] tileSpriteEntries = {
			4, 5, -1, 0, 1, -1, 2, 3, -1, 0, 1, -1, 0, 1, -1, 2, 3, -1, 4, 5, -1
	};
	/**
	 * Same indexing as tileSpriteEntries; holds the palette selected for each tile layer.
	 */
	static byte[] tilePalettes = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0
	};
	/**
	 * Off-screen 144 by 144 tile cache, 12 by 12 tiles of 12 pixels. Each map tile has a fixed
	 * place in it, at (col % 12, row % 12).
	 */
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static boolean bufferDirty;
	/**
	 * Tile column and row range currently drawn into bufferImage; drawMap compares against it to
	 * render only newly exposed strips.
	 */
	private static int bufferLeft;
	private static int bufferTop;
	private static int bufferRight;
	private static int bufferBottom;
	public static Actor player;
	public static Actor partnerActor;
	public static int maxActors = 200;
	/**
	 * Actor pool. Slots below actorCount can be null after removeActor, so every loop over it
	 * checks for null.
	 */
	public static Actor[] actors = new Actor[maxActors];
	public static int actorCount;
	public static Actor[] drawOrder = new Actor[maxActors];
	public static int drawOrderCount;
	/**
	 * Stack of null slot indices below actorCount that addActor reuses before growing actorCount.
	 */
	public static int[] freeSlots = new int[maxActors];
	public static int freeCount = 0;
	public static int maxDeferred = 10;
	public static Actor[] deferredActors = new Actor[maxDeferred];
	public static int deferredCount;
	/**
	 * 14 bytes per save slot: state, frame, x and y as shorts, param and flags as ints, all
	 * little-endian.
	 */
	public static byte[] actorSaveData = new byte[maxActors * 14];
	public static byte[] actorSaveFlags = new byte[maxActors];
	public static int lastSlotA = -1;
	public static int lastSlotB = -1;
	private static byte[] actorRecords;
	/**
	 * Resource pack name for each stage; loadMap and loadStageData index it by stage.
	 */
	private static String[] mapFileNames = {"/3", "/4", "/5", "/6", "/7", "/8", "/9"};
	/**
	 * Set to 1 for each sprite id that some actor in the current map data needs; loadStep skips
	 * loading the rest.
	 */
	private static int[] usedSprites = new int[51];
	public static int heroSpriteBuilt = 0;
	public static int heroSkin = 0;
	public static int heroRank = 0;
	public static int fadeCounter = -1;
	private static int mapCols;
	private static int mapRows;
	public static int worldWidth;
	private static int worldHeight;
	/**
	 * Per tile layer, one image byte per map cell (255 means empty), plus attribute bytes that
	 * pack two flip bits for each of four cells.
	 */
	private static byte[][] tileImageData = new byte[2][];
	private static byte[][] tileAttrData = new byte[2][];
	private static byte[] tileMap;
	private static int tileCols;
	private static int tileRows;
	static int[] randTableUnused;
	/**
	 * Text banks by index. Bank 0 holds UI strings, 1 the credits, 2 stage titles and stories, 3
	 * the title-card lines, and 4 plus stageIndex the dialogue of each stage.
	 */
	private static String[][] textTable = new String[11][];
	private static String resourcePath;
	private static InputStream resourceStream;
	/**
	 * Number of bytes consumed from resourceStream since it was opened. seekTo relies on it
	 * because the stream can only move forward.
	 */
	private static int resourcePos;
	private static short entryCount;
	/**
	 * Start offsets of the entries in the current bank, plus one extra end offset, so an entry's
	 * length is the difference of neighbouring values.
	 */
	private static int[] entryOffsets;
	private static short bankCount;
	/**
	 * First entry index of each bank file; bank 0 is the base path and bank n is the path with "."
	 * and n appended.
	 */
	private static short[] bankFirstEntries;
	private static int bankIndex;
	private static byte[] skipBuffer;
	public static boolean unlockAllLevels = false;
	static int scrollX = 64;
	/**
	 * Cutscene scripts. scriptTracks holds each track's bytes, trackPositions the read position of
	 * each track, scriptTimers a frame counter per script (-1 idle, -2 finished, 0 or more running),
	 * and scriptIds the id used by findScript.
	 */
	public static byte[][][] scriptTracks;
	public static short[] scriptIds;
	public static short[] scriptTimers;
	public static int[][] trackPositions;
	public static boolean scriptsPaused;
	public static boolean skipScripts;
	public static int queuedScript;
	/**
	 * Argument byte counts for script opcodes 100 to 107, indexed by code minus 100.
	 */
	static final int[] opLengths = {6, 2, 2, 0, 2, 6, 2, 2};
	/**
	 * Persistent 512-byte record. Byte 3 records that a save was written, 4 the sound setting, 5
	 * the last character, 6 and 7 the unlocks of characters 1 and 2, 8+c the highest stage and
	 * 11+c the current stage of character c, 14+c its skin, and 17+c*7+s its rank per stage.
	 * Shorts start at 38 (best score), 80 (item totals) and 94 (best item count).
	 */
	static byte[] saveBuffer = new byte[512];
	static boolean resettingSave = false;
	/**
	 * pressedAcc and releasedAcc collect key events between frames; latchKeys moves them into
	 * pressedNow and releasedFrame once per frame.
	 */
	static int pressedNow;
	static int pressedAcc;
	static int extraKeys;
	/**
	 * Keys currently down; keyReleased clears bits and keyPressed sets them.
	 */
	static int heldKeys;
	static int prevHeld;
	static int repeatCount;
	static int releasedFrame;
	static int releasedAcc;
	static int lastPressed;
	static int sinceLastPress;
	static int[] comboHistory;
	/**
	 * Each row lists four consecutive pressedNow values that checkCheatCode matches; the row index
	 * is its result.
	 */
	static final int[][] comboTable = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
	private static int textScrollY;
	public static int textAreaHeight;
	public static int textAreaBottom;
	public static Image textImage;
	public static Graphics textGraphics;
	static boolean textBufferDirty;
	/**
	 * Break positions from splitLines. Line i spans characters textLineOffsets[i]+1 up to
	 * textLineOffsets[i+1].
	 */
	public static int[] textLineOffsets = new int[400];
	public static int textLineCount;
	/**
	 * Priority of each of the 30 sounds. playSound refuses a sound whose priority is above that of
	 * the playing musicTrack.
	 */
	public static final byte[] soundPriority = new byte[]{
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
	};
	/**
	 * Raw entries 0 to 29 of pack "/13", filled by loadSounds.
	 */
	public static byte[][] soundData = new byte[30][];
	public static Player currentPlayer;
	public static int pendingSound = -1;
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static int musicTrack = -1;
	public static boolean titleMusicPending = false;
	/**
	 * Last start time of sounds 18, 13 and 27, which playSound lets through at most once per three
	 * seconds.
	 */
	public static long lastLimitedSoundTime;
	private static Actor talkActor;
	/**
	 * Chooses the layout and exit rule of drawDialog. Negative values wait for a specific key, 0,
	 * 4 and 5 show one message, 1 to 3 show paged speaker lines, and 8 shows title cards.
	 */
	public static int dialogMode;
	static int confirmKey = 0;
	public static int dialogIndex;
	public static int dialogCount;
	public static String[] dialogLines = new String[15];
	/**
	 * Speaker kind of each dialog line, taken from the line's first digit in openDialog.
	 */
	public static int[] dialogKinds = new int[15];
	static int dialogScroll;
	static int dialogCharLimit;
	public static boolean dialogMore;
	/**
	 * Start time of the idle check in drawDialog's key-wait modes; 0 means not started.
	 */
	public static long idleStartTime = 0L;
	public static int idleElapsed = 0;
	public static boolean hasDialog;

	/**
	 * Seeds the shared Random with the clock and starts on screen 0, which paint turns into the
	 * logo screen through initSprites.
	 */
	GameEngine() {
		this.setFullScreenMode(true);
		paused = false;
		random = new Random(System.currentTimeMillis());
		screenState = 0;
		prevScreenState = -1;
		screenTimer = 0;
		soundManager = new SoundManager(true);
		String bloodProperty;
		// The "Has_Blood" application property is used only when it is one character long;
		// Actor.bossActive becomes true when that character is "0".
		if ((bloodProperty = GloftPP10.instance.getAppProperty("Has_Blood")) != null && bloodProperty.length() == 1) {
			Actor.bossActive = bloodProperty.startsWith("0");
		}
	}

	/**
	 * The app lost the screen. The guard makes repeated calls do nothing, and the logo screen
	 * keeps its sound state untouched.
	 */
	protected final void hideNotify() {
		drawFresh = true;
		if (paused) {
			return;
		}
		paused = true;
		drawPending = true;
		if (screenState == 1) {
			return;
		}
		pendingSound = -1;
		// Remembers the track only when the player exists and is started, so showNotify resumes
		// music only if it was really playing; -1 means nothing to resume.
		int track = musicTrack;
		if (currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
			track = -1;
		}
		stopMusic();
		pendingSound = track;
	}

	/**
	 * Undoes hideNotify. The HUD dirty flags are set first because the whole screen must be
	 * repainted after the app was hidden.
	 */
	protected final void showNotify() {
		if (!paused) {
			return;
		}
		paused = false;
		hudDirty = true;
		hudDirtyBar = true;
		hudDirtyItems = true;
		if (screenState == 1) {
			return;
		}
		drawFresh = true;
		drawPending = true;
		// Screens that count loading or timed steps by screenTimer keep their timer; the others
		// restart from their first frame.
		if (screenState != 1 && screenState != 9 && screenState != 15 && screenState != 26) {
			screenTimer = 0;
		}
		// Returning to active gameplay with no blocking script opens the pause menu (screen 14)
		// instead of resuming straight away.
		if (screenState == 8 && (!isBusy() || !busyFlag) && fadeCounter == -1) {
			menuCursor = 0;
			setScreen(14);
		}
		frameStartTime = System.currentTimeMillis();
		// The pause menu, loading and promo screens do not restart the remembered sound.
		if (pendingSound >= 0 && screenState != 14 && screenState != 9 && screenState != 7) {
			playSoundOnce(pendingSound);
		}
		// Drops keys that arrived while hidden, then waits 100 ms before the next frame.
		clearInput();
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called once per frame through repaint and serviceRepaints in run. Each screen routine both
	 * updates and draws its screen.
	 */
	public final void paint(Graphics target) {
		// fadeCounter runs 0, 1, 2 and then back to -1 over three frames; resetHeroStats starts
		// it, and keyPressed ignores gameplay keys until it is -1.
		if (fadeCounter >= 0) {
			++fadeCounter;
		}
		if (fadeCounter > 2) {
			fadeCounter = -1;
		}
		try {
			// Helpers draw through the static graphics field, so it is valid only during paint and
			// is set to null afterwards.
			graphics = target;
			Actor.screen = target;
			++screenTimer;
			switch (screenState) {
				case 0:
					initSprites();
					break;
				case 1:
					drawLogoScreen();
					break;
				case 2:
					drawMenuScreen();
					break;
				case 4:
					drawRecords();
					break;
				case 5:
					drawHelpPages();
					break;
				case 6:
				case 20:
					drawInfoScreen();
					break;
				case 7:
					drawPromo();
					break;
				case 8:
					updateGame();
					break;
				case 9:
					drawLoadingScene();
					break;
				case 12:
				case 13:
					drawRetryMenu();
					break;
				case 14:
					drawPauseMenu();
					break;
				case 15:
					drawResults();
					break;
				case 17:
					drawGameView();
					break;
				case 18:
					drawTitle();
					break;
				case 21:
					drawDialog();
					break;
				case 23:
					drawSoundPrompt();
					break;
				case 24:
					drawInfoScreen();
					break;
				case 26:
					drawLoadingScreen();
					break;
				case 27:
					drawPromoInvite();
					break;
				default:
					break;
			}
			graphics = null;
			// Runs last so the keys pressed during this frame become pressedNow for the next one.
			// If a screen routine throws, the catch skips it and the pending presses stay in
			// pressedAcc for one more frame.
			latchKeys();
		} catch (Exception ex) {
		}
	}

	/**
	 * Performs the side effects of entering screen next, then records the old screen in
	 * prevScreenState. Later checks here still see the old screenState, because the assignment
	 * happens at the end.
	 */
	public static void setScreen(int next) {
		if (next == 3 || next == 4 || next == 5 || next == 6 || next == 6 || next == 11) {
			stopMusic();
		} else if (next == 21) {
			confirmKey = 0;
		}

		if (next == 9) {
			stopMusic();
		} else if (next == 12 || next == 13) {
			stopMusic();
			playSoundOnce(9);
		} else if (next == 15) {
			stopMusic();
		} else if ((next != 8 && next != 21 || screenState != 9) && next == 8 && prevScreenState == 17) {
			next = 17;
		}

		// Scrolling-text screens get a fresh text buffer and start with the text just below the
		// visible area.
		if (next == 6 || next == 20 || next == 24) {
			createTextBuffer();
			textScrollY = textAreaBottom;
		}

		// The main menu and the final credits load text bank 1 on demand and rebuild the main
		// menu. menuIndex becomes 3 when the last character's saved stage is between 1 and 6; for
		// example, byte 5 = 1 and byte 12 = 3 select menu 3.
		if (next == 2 || next == 24) {
			scrollX = 64;
			if (textTable[1] == null) {
				try {
					openResource("/10");
					loadTextBank(1);
					closeResource();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			menuIndex = readByte(saveBuffer, 11 + readByte(saveBuffer, 5)) != 0
					&& readByte(saveBuffer, 11 + readByte(saveBuffer, 5)) < 7 ? 3 : 0;
			menuCursor = 0;
			resetMenuStack();
			// Music is stopped and the title jingle re-requested only when arriving from a screen
			// outside this list.
			switch (screenState) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 18:
				case 19:
				case 20:
				case 30:
					break;
				default:
					stopMusic();
					titleMusicPending = true;
					break;
			}
		}

		// Splices the MIDlet-Version property into the credits at the "X.X.X" marker. The result
		// replaces the cached string, so later visits find no marker and leave it unchanged.
		if (next == 6 || next == 24) {
			String credits = getText(1, 0);
			String version = GloftPP10.instance.getAppProperty("MIDlet-Version");
			int marker;
			if ((marker = credits.indexOf("X.X.X")) != -1) {
				textTable[1][0] = credits.substring(0, marker) + " " + version + credits.substring(marker + 5);
			}
		}

		// Before the promo screen, level data, the screen images and image cache 1 are released,
		// then a collection is requested.
		if (next == 7) {
			screenImage = null;
			overlayImage = null;
			unloadLevel();
			if (FrameTable.imageCache[1] != null) {
				for (int i = 0; i < FrameTable.imageCache[1].length; ++i) {
					FrameTable.imageCache[1][i] = null;
				}
			}
			System.gc();
		}

		if (next == 14 || next == 7) {
			stopMusic();
		}

		if (next == 14) {
			menuIndex = 1;
		}

		// The loading screen starts a stage, so the per-stage counters and the saved camera
		// position are cleared.
		if (next == 9) {
			resetStats();
			screenImage = null;
			overlayImage = null;
		}

		skipFadeIn = false;
		if (next == 21 || next == 13 || next == 12 || next == 17 || next == 16) {
			skipFadeIn = true;
		}

		// Leaving the pause menu for gameplay restarts the sound that hideNotify remembered.
		if (next == 8 && pendingSound >= 0 && screenState == 14) {
			playSoundAlt(pendingSound);
		}

		// Input is cleared on every screen change except when leaving the dialog screen while a
		// key in confirmKey is still held.
		if (screenState != 21 || !anyKeyHeld(confirmKey)) {
			clearInput();
		}

		screenTimer = 0;
		prevScreenState = screenState;
		screenState = next;
	}

	/**
	 * Frame loop: paints synchronously, then yields until at least 76 ms have passed since the
	 * frame started. While paused it skips painting but keeps looping.
	 */
	public final void run() {
		this.setFullScreenMode(true);
		while (screenState != 11) {
			if (!paused) {
				frameStartTime = System.currentTimeMillis();
				this.repaint();
				this.serviceRepaints();
				while (true) {
					frameDelta = System.currentTimeMillis() - frameStartTime;
					if (frameDelta < 0L || frameDelta >= 76L) {
						break;
					}
					Thread.yield();
				}
				long elapsed;
				// Play time in milliseconds accumulates into statCounters[2] only during
				// unscripted gameplay. Gaps of 3 seconds or more are not added, so a stall does
				// not count.
				if (screenState == 8 && !isBusy() && System.currentTimeMillis() > frameStartTime
						&& (elapsed = System.currentTimeMillis() - frameStartTime) < 3000L) {
					statCounters[2] = (int) (statCounters[2] + elapsed);
				}
			}
		}
		GloftPP10.instance.destroyApp(true);
	}

	private static void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Zeros the camera, or for kind-4 stages restores a position kept in Actor.saveIndex and
	 * saveCount when both are non-zero, then snaps with flagReset so the first frame shows no
	 * easing.
	 */
	private static void resetCamera() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		if (stageKinds[stageIndex] == 4 && Actor.saveIndex != 0 && Actor.saveCount != 0) {
			cameraX = Actor.saveIndex;
			cameraY = Actor.saveCount;
			targetCameraX = Actor.saveIndex;
			targetCameraY = Actor.saveCount;
		}
		cameraVelY = 0;
		cameraVelX = 0;
		cameraHold = false;
		stepLimitX = 0;
		// With flagReset, updateCamera also refreshes the hero's hit rectangle and clears
		// focusActor and the pending targets before placing the camera.
		updateCamera(flagReset);
	}

	/**
	 * Moves the camera one frame toward a target chosen from the hero's state, the focus actor's
	 * camera box, pending one-shot targets and a nearby type-38 actor. Auto-scroll stages then
	 * push the hero along, and the result is clamped, shaken and written to viewRect. The hero is
	 * always the camera target.
	 */
	private static void updateCamera(int mode) {
		boolean risingHazard = Actor.findRisingHazard();
		if ((mode & flagReset) != 0) {
			player.computeHitRect();
			focusActor = null;
			pendingCameraY = 0;
			pendingCameraX = 0;
		}

		cameraTarget = player;
		int maxStepX = 28;
		int maxStepY = 28;
		if (!cameraHold) {
			boolean lockX = false;
			boolean lockY = false;
			// Marks the states and situations in which the camera keeps following horizontally
			// even while the hero stands still.
			boolean fastFollow = !(cameraTarget.state != 28 && cameraTarget.state != 29 && cameraTarget.state != 30
					&& (Actor.focusTarget == null || Actor.focusTarget.kind != 38 || Actor.focusTarget.health <= 0
					|| !Actor.focusTarget.isOnScreen() || Actor.focusTarget.targetDistance > 90)
					&& cameraTarget.state != 42 && cameraTarget.state != 43 && cameraTarget.state != 44
					&& cameraTarget.state != 76 && cameraTarget.state != 102 && cameraTarget.state != 58
					&& cameraTarget.state != 60 && cameraTarget.state != 61 && cameraTarget.state != 108
					&& cameraTarget.state != 107 && cameraTarget.state != 62 && cameraTarget.kind != 53
					&& (cameraTarget.carrier == null || cameraTarget.carrier.kind != 22));
			// Camera mode 0 keeps the hero at the offset between the focus actor's position and
			// its camera-box corner, and locks both axes.
			if (focusActor != null && focusActor.hitBox != null) {
				switch (focusActor.limit) {
					case 0:
						targetCameraX = cameraTarget.posX - (focusActor.hitBox[2] - focusActor.posX);
						targetCameraY = cameraTarget.posY - (focusActor.hitBox[3] - focusActor.posY);
						fastFollow = true;
						lockY = true;
						lockX = true;
						break;
					// Camera mode 2 treats each axis separately: an offset of exactly 1 only locks
					// the axis, a larger offset fixes the target at that offset and locks it, and
					// a smaller one leaves the axis free.
					case 2: {
						int offsetX = focusActor.hitBox[2] - focusActor.posX;
						int offsetY = focusActor.hitBox[3] - focusActor.posY;
						if (offsetX != 1) {
							if (offsetX > 1) {
								targetCameraX = cameraTarget.posX - offsetX;
								lockX = true;
							}
						} else {
							lockX = true;
						}
						if (offsetY != 1) {
							if (offsetY <= 1) {
								break;
							}
							targetCameraY = cameraTarget.posY - offsetY;
						}
						lockY = true;
						break;
					}
					default:
						break;
				}
			}

			// When Actor.findRisingHazard finds a rising hazard, vertical following is skipped here
			// and the camera Y is pinned to that hazard further down.
			if (risingHazard) {
				lockY = true;
			}

			// On auto-scroll stages the horizontal target is not derived from the hero; the
			// auto-scroll block below turns targetCameraX into a fixed per-frame step instead.
			if ((stageKinds[stageIndex] == 4 || stageIndex == 0) && !isBusy() && (autoWalk || cameraTarget.state == 39)) {
				lockX = true;
			}

			// A pending target overrides everything else for one frame, then is cleared.
			if (pendingCameraX != 0) {
				targetCameraX = pendingCameraX;
				pendingCameraX = 0;
			} else if (!lockX) {
				if (cameraTarget == player && (cameraTarget.state == 28 || cameraTarget.state == 29 || cameraTarget.state == 30
						|| cameraTarget.state >= 83 && cameraTarget.state <= 86 || cameraTarget.state == 81
						|| cameraTarget.state == 82 || cameraTarget.state == 76 || cameraTarget.state == 102)) {
					// In these hero states the hero is kept centred; 64 is half of the 128-pixel
					// view.
					targetCameraX = cameraTarget.posX - 64;
				} else if (cameraTarget.carrier != null && cameraTarget.carrier.kind == 22) {
					// While riding a type-22 actor, the view centre leads the hero by 12 pixels in
					// the facing direction.
					targetCameraX = cameraTarget.posX - 64 + (cameraTarget.facingLeft ? -12 : 12);
				} else if (Actor.focusTarget != null && Actor.focusTarget.kind == 38 && Actor.focusTarget.health > 0
						&& Actor.focusTarget.isOnScreen() && Actor.focusTarget.targetDistance <= 90) {
					// Centres the view between the hero and a close on-screen type-38 actor with
					// the step limit halved. For example, hero x 200 and actor x 280 give target
					// 176, which puts x 240 in the middle.
					targetCameraX = (cameraTarget.posX + Actor.focusTarget.posX - 128) / 2;
					maxStepX = 14;
				} else {
					// Puts the hero 96 pixels from the left edge when facing left and 32 when
					// facing right, so the larger part of the view lies ahead.
					targetCameraX = cameraTarget.posX - (cameraTarget.facingLeft ? 96 : 32);
				}
			}

			if (pendingCameraY != 0) {
				targetCameraY = pendingCameraY;
				pendingCameraY = 0;
				// A pending vertical target taken while the hero has no vertical speed limits the
				// vertical step to 7 pixels for the next 10 frames.
				if (cameraTarget == player && cameraTarget.velocityY == 0) {
					recoilTimer = 10;
				}
			} else if (!lockY) {
				// In the air the ground flag is refreshed before choosing the vertical target, except
				// while a blocking script runs.
				if (!cameraTarget.onGround && (!isBusy() || !busyFlag)) {
					cameraTarget.updateGround();
				}

				// In the air the target depends on state: some states put the hero 63 pixels below
				// the top (mid-view), others 84, states 95 and 96 keep the attack box 48 pixels
				// inside the view, and any other state keeps the previous target.
				if (!cameraTarget.onGround && (mode & flagReset) == 0) {
					if (cameraTarget.state == 42) {
						targetCameraY = cameraTarget.posY - 63;
					} else if (cameraTarget.state != 65 && cameraTarget.state != 66 && cameraTarget.state != 10
							&& (cameraTarget.state < 5 || cameraTarget.state > 9)
							&& (cameraTarget.carrier == null || cameraTarget.carrier.kind != 22)) {
						if (cameraTarget.state >= 83 && cameraTarget.state <= 86 || cameraTarget.state == 81 || cameraTarget.state == 82) {
							targetCameraY = cameraTarget.posY - 63;
						} else if (cameraTarget == player && (cameraTarget.state == 95 || cameraTarget.state == 96)) {
							if (cameraTarget.hitBox[1] < targetCameraY + 48) {
								targetCameraY = cameraTarget.hitBox[1] - 48;
							} else if (cameraTarget.hitBox[3] > targetCameraY + 127 - 48) {
								targetCameraY = cameraTarget.hitBox[3] + 48 - 127;
							}
						}
					} else {
						targetCameraY = cameraTarget.posY - 84;
					}
				} else {
					// On the ground, and on every reset, the hero sits 90 pixels below the top of
					// the view.
					targetCameraY = cameraTarget.posY - 90;
				}
			}

			// Camera mode 1 keeps the whole 128 by 127 view inside the focus actor's bounds.
			if (focusActor != null && focusActor.bodyBox != null && focusActor.limit == 1) {
				int left = focusActor.bodyBox[0];
				int top = focusActor.bodyBox[1];
				int right = focusActor.bodyBox[2];
				int bottom = focusActor.bodyBox[3];
				if (targetCameraX < left) {
					targetCameraX = left;
				} else if (targetCameraX + 128 > right) {
					targetCameraX = right - 128;
				}
				if (targetCameraY < top) {
					targetCameraY = top;
				} else if (targetCameraY + 127 > bottom) {
					targetCameraY = bottom - 127;
				}
			}

			if (snapPending && lastFocusFloor != cameraTarget.floorId && cameraTarget.floorId < cameraX
					&& cameraTarget.floorId > cameraX + 128) {
				snapPending = false;
			}

			// A snap sets the full step limit, a floorId different from last frame's raises the
			// limit by one, and an unchanged floor resets it to half. With maxStepX 28, a steady
			// floor gives 14, and one frame of change gives 15.
			if (snapPending) {
				stepLimitX = maxStepX;
			} else if (lastFocusFloor != cameraTarget.floorId) {
				if (stepLimitX < maxStepX) {
					++stepLimitX;
				}
			} else {
				stepLimitX = maxStepX / 2;
			}

			lastFocusFloor = cameraTarget.floorId;
			// A reset places the camera on its target at once and drops all velocity and the clamp
			// rectangle.
			if ((mode & flagReset) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraVelX = 0;
				cameraVelY = 0;
				clampBottom = 0;
				clampRight = 0;
				clampTop = 0;
				clampLeft = 0;
			} else {
				// The horizontal step is 0 when the hero stands still and nothing forces
				// following. On auto-scroll stages with autoWalk or state 39 it is the raw
				// targetCameraX, which the auto-scroll block set to a fixed 2 or 4 on the previous
				// frame. Otherwise it is a damped half-distance step.
				cameraVelX = cameraTarget.velocityX == 0 && (mode & flagNoEase) == 0 && !fastFollow && !snapPending ? 0
						: stageKinds[stageIndex] != 4 && stageIndex != 0 || !autoWalk && cameraTarget.state != 39
						? dampStep(targetCameraX - cameraX, stepLimitX) : targetCameraX;
				if (recoilTimer > 0) {
					maxStepY = 7;
					--recoilTimer;
				}
				// Vertical movement is always damped, limited to 28 pixels per frame, or 7 during
				// recoil.
				cameraVelY = dampStep(targetCameraY - cameraY, maxStepY);
				cameraX += cameraVelX;
				cameraY += cameraVelY;
			}

			// The rising hazard's y minus 160 overrides both the camera and its target, so the
			// camera stays locked while findRisingHazard reports true.
			if (risingHazard) {
				cameraY = targetCameraY = Actor.current.posY - 160;
			}
		}

		// While Actor.dying is set the camera centres on the hero directly, ignoring hold and
		// damping.
		if (Actor.dying) {
			cameraX = cameraTarget.posX - 64;
			cameraY = cameraTarget.posY - 63;
		}

		// Auto-scroll: the hero is pushed back when it reaches within margin of the leading edge
		// (edgeHit). It is stopped with state 39 once it falls back to within margin of the
		// trailing edge. Stage 0 with a left-facing partner scrolls left, so the edges swap.
		if (stageKinds[stageIndex] == 4 || stageIndex == 0) {
			if (!isBusy() && autoWalk) {
				cameraTarget.computeHitRect();
				// The margin is the hero's hit width plus 10 pixels. For example, a width of 14
				// gives 24, so the hero is held at or left of cameraX + 104 when scrolling right.
				int margin = cameraTarget.bodyBox[2] - cameraTarget.bodyBox[0] + 10;
				if (partnerActor != null && partnerActor.facingLeft && stageIndex == 0) {
					if (cameraTarget.posX > cameraX && cameraTarget.posX - cameraX < margin) {
						cameraTarget.posX = cameraX + margin;
						edgeHit = true;
					} else if (cameraTarget.posX - (cameraX + 128) <= 64) {
						edgeHit = false;
						if (cameraTarget.posX >= cameraX + 128 - margin) {
							cameraTarget.setState(39);
							autoWalk = false;
						}
					}
				} else if (cameraTarget.posX > cameraX && cameraTarget.posX - cameraX > 128 - margin) {
					cameraTarget.posX = cameraX + (128 - margin);
					edgeHit = true;
				} else if (cameraTarget.posX - cameraX <= 64) {
					edgeHit = false;
					if (cameraTarget.posX - margin <= cameraX) {
						cameraTarget.setState(39);
						autoWalk = false;
					}
				}

				// The next frame's scroll step: 2 pixels, or 4 while the hero is pressed against
				// the edge or in state 2; negative when scrolling left.
				targetCameraX = partnerActor != null && partnerActor.facingLeft && stageIndex == 0 ? -2 : 2;
				if (edgeHit || cameraTarget.state == 2) {
					targetCameraX = partnerActor != null && partnerActor.facingLeft && stageIndex == 0 ? -4 : 4;
				}
			} else {
				// No auto-walk means no scroll step on these stages.
				targetCameraX = 0;
			}
		}

		// World limits for the 128 by 127 view. Velocity is zeroed on contact so the next step
		// starts fresh.
		if (cameraX < 0) {
			cameraX = 0;
			cameraVelX = 0;
		} else if (cameraX > worldWidth - 128) {
			cameraX = worldWidth - 128;
			cameraVelX = 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
			cameraVelY = 0;
		} else if (cameraY > worldHeight - 127) {
			cameraY = worldHeight - 127;
			cameraVelY = 0;
		}

		// While followTimer runs, the camera centres the hero horizontally and takes the vertical
		// target without easing.
		if (followTimer > 0) {
			cameraX = cameraTarget.posX - 64;
			cameraY = targetCameraY;
			cameraVelX = 0;
		} else if (!isBusy()) {
			// Clamp values of 0 are off. The clamps apply only outside scripts, so a cutscene can
			// show areas beyond them.
			if (clampLeft > 0 && cameraX < clampLeft) {
				cameraX = clampLeft;
				cameraVelX = 0;
			} else if (clampRight > 0 && cameraX > clampRight - 128) {
				cameraX = clampRight - 128;
				cameraVelX = 0;
			}

			if (clampTop > 0 && cameraY < clampTop) {
				cameraY = clampTop;
				cameraVelY = 0;
			} else if (clampBottom > 0 && cameraY > clampBottom - 127) {
				cameraY = clampBottom - 127;
				cameraVelY = 0;
			}
		}

		// The dialog screen freezes camera velocity.
		if (screenState == 21) {
			cameraVelX = 0;
			cameraVelY = 0;
		}

		// Shake is added after all clamping. Alternate mode flips between plus and minus the
		// amplitude each frame and does not count down. The other mode decays by one per frame
		// with the sign taken from parity, so 4 gives +4, -3, +2, -1.
		if (shakeFrames > 0) {
			if (shakeAlternate) {
				int offset = screenTimer % 2 >= 1 ? shakeFrames : -shakeFrames;
				cameraY += offset;
			} else {
				int offset = shakeFrames;
				if ((shakeFrames & 1) != 0) {
					offset = -offset;
				}
				cameraY += offset;
				--shakeFrames;
			}
		}

		// viewRect uses the shaken position, so the on-screen tests for this frame see the same
		// view that is drawn.
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 128;
		viewRect[3] = cameraY + 127;
	}

	/**
	 * Returns half the remaining distance, clamped to plus or minus limit. Distance 100 with limit
	 * 28 gives 28, distance 10 gives 5, and distance 1 gives 0, so damped movement can stop one
	 * pixel short.
	 */
	private static int dampStep(int distance, int limit) {
		int step = distance / 2;
		if (step > limit) {
			step = limit;
		} else if (step < -limit) {
			step = -limit;
		}
		return step;
	}

	/**
	 * In camera mode 1, closes the focus actor's bounds with blocking tiles of value 20, the same
	 * value tileAt reports outside the map. Each wall is two tiles thick (12-pixel tiles), and
	 * every write goes through the undo stack so clearFocusActor can restore the map.
	 */
	public static void setFocusActor(Actor actor) {
		focusActor = actor;
		if (focusActor.limit == 1) {
			int left = focusActor.bodyBox[0] / 12;
			int top = focusActor.bodyBox[1] / 12;
			int right = focusActor.bodyBox[2] / 12;
			int bottom = focusActor.bodyBox[3] / 12;
			// The non-zero checks also keep left - 1 and top - 1 from becoming negative cell
			// coordinates.
			if (left != 0 && right != 0) {
				for (int row = top; row < bottom; row++) {
					setTileWithUndo(left, row, 20);
					setTileWithUndo(left - 1, row, 20);
					setTileWithUndo(right, row, 20);
					setTileWithUndo(right + 1, row, 20);
				}
			}
			if (top != 0 && bottom != 0) {
				for (int col = left; col < right; col++) {
					setTileWithUndo(col, top, 20);
					setTileWithUndo(col, top - 1, 20);
					setTileWithUndo(col, bottom, 20);
					setTileWithUndo(col, bottom + 1, 20);
				}
			}
		}
	}

	/**
	 * Reverts the wall tiles written by setFocusActor. It must run before another mode-1 actor is
	 * set, because undo restores everything on the stack.
	 */
	public static void clearFocusActor() {
		if (focusActor.limit == 1) {
			undoTileWrites();
		}
		focusActor = null;
	}

	/**
	 * Writes a tile and pushes its old value and cell index. Indices at or past the end of the map
	 * are ignored.
	 */
	static void setTileWithUndo(int col, int row, int value) {
		int cell;
		if ((cell = col + row * mapCols) >= tileMap.length) {
			return;
		}
		// The old value is pushed before the cell so undoTileWrites can pop the cell first.
		undoStack[++undoCount] = tileMap[cell];
		undoStack[++undoCount] = cell;
		tileMap[cell] = (byte) value;
	}

	/**
	 * Pops pairs newest first, so a cell written twice ends with its original value. With one pair
	 * at indices 0 and 1, the loop reads both and leaves undoCount at -1.
	 */
	private static void undoTileWrites() {
		while (undoCount > 0) {
			int cell = undoStack[undoCount--];
			tileMap[cell] = (byte) undoStack[undoCount--];
		}
	}

	/**
	 * Permanent write with the same bounds rule as setTileWithUndo; it cannot be reverted.
	 */
	static void setTile(int col, int row, int value) {
		int cell;
		if ((cell = col + row * mapCols) >= tileMap.length) {
			return;
		}
		tileMap[cell] = (byte) value;
	}

	/**
	 * The sign of amount is dropped; updateCamera applies the shake from the next frame on.
	 */
	static void shake(int amount, boolean alternate) {
		shakeAlternate = alternate;
		shakeFrames = Math.abs(amount);
	}

	private static void drawSoftKeys(String rightLabel, String leftLabel) {
		drawSoftKeysClipped(rightLabel, leftLabel);
	}

	/**
	 * The bottom labels are drawn at y 150: the left one anchored TOP|LEFT at x 2 and the right
	 * one TOP|RIGHT at x 126. A null or empty label is skipped.
	 */
	private static void drawSoftKeysClipped(String rightLabel, String leftLabel) {
		graphics.setClip(0, 0, 128, 160);
		if (leftLabel != null && leftLabel != "") {
			fontSprite.palette = 0;
			fontSprite.drawText(graphics, leftLabel, 2, 150, 20);
		}
		if (rightLabel != null && rightLabel != "") {
			fontSprite.palette = 0;
			fontSprite.drawText(graphics, rightLabel, 126, 150, 24);
		}
	}

	/**
	 * Confirmation box over the middle of the screen; text 92 is shown for settings menu 5 and
	 * text 15 for everything else.
	 */
	private static void drawConfirmBox(int menu) {
		graphics.setClip(0, 50, 128, 60);
		graphics.setColor(0);
		graphics.fillRect(0, 50, 127, 59);
		graphics.setColor(16777215);
		graphics.drawRect(0, 50, 127, 59);
		fontSprite.palette = 0;
		int textId = menu == 5 ? 92 : 15;
		String message = getText(0, textId);
		fontSprite.drawTextLines(graphics, message, 64, 80, 3);
		drawSoftKeys(getText(0, 17), getText(0, 16));
	}

	private static void drawNotice() {
		graphics.setClip(0, 50, 128, 60);
		graphics.setColor(0);
		graphics.fillRect(0, 50, 127, 59);
		graphics.setColor(16777215);
		graphics.drawRect(0, 50, 127, 59);
		fontSprite.palette = 0;
		String message = getText(0, 93);
		fontSprite.drawTextLines(graphics, message, 64, 80, 3);
		drawSoftKeys("", getText(0, 16));
	}

	/**
	 * Logo screen. Frame 1 loads the logo image, the progress and loading sprites and the font
	 * from "/1" once. Later frames draw the logo once and advance the progress bar over 46 frames.
	 */
	private static void drawLogoScreen() throws Exception {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		if (screenTimer == 1) {
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/logo.png");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// loadingSprite serves as the "already loaded" marker, so returning to this screen
			// does not reload the sprites.
			if (loadingSprite == null) {
				openResource("/1");
				progressSprite = loadSprite(3);
				loadingSprite = loadSprite(2);
				loadingSprite.cutModules(0, 0, -1, -1);
				loadFont();
				closeResource();
			}

			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 160);
		}

		if (screenTimer > 1) {
			if (drawFresh) {
				graphics.drawImage(logoImage, 64, 80, 3);
				drawFresh = false;
			}
			graphics.fillRect(0, 105, 128, 50);
			drawProgress(screenTimer, 46);
		}

		// Frame 2 reads the save record and the sound setting (byte 4, where 0 means on). From
		// frame 46 the logo is released and the loading screen (26) follows.
		if (screenTimer == 2) {
			syncSave(false);
			soundOn = readByte(saveBuffer, 4) == 0;
		} else if (screenTimer != 3 && screenTimer != 5 && screenTimer != 8 && screenTimer != 13 && screenTimer != 14
				&& screenTimer != 15 && screenTimer >= 46) {
			logoImage = null;
			drawFresh = true;
			setScreen(26);
		}

		System.gc();
	}

	/**
	 * Loads the startup data one chunk at a time on frames 1, 40, 80 and 120 while a message is
	 * shown, then continues to screen 23.
	 */
	private static void drawLoadingScreen() throws Exception {
		graphics.setClip(0, 0, 128, 160);
		try {
			if (logoImage == null) {
				// logoImage is reused to hold module 0 of the loading sprite here.
				logoImage = loadingSprite.moduleImages[0][0];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		// All four startup text banks come from "/10" while the pack is open once.
		if (screenTimer == 1) {
			openResource("/10");
			loadTextBank(0);
			loadTextBank(3);
			loadTextBank(1);
			loadTextBank(2);
			closeResource();
		} else if (screenTimer == 40) {
			loadRandTable();
			try {
				PromoMenu.init(GloftPP10.instance, GloftPP10.display, 128, 160);
				promoEnabled = PromoMenu.isEnabled();
				altPromoEnabled = false;
				if (PromoMenu.getVariant() == 0) {
					menuItems[0][2] = 99;
					menuItems[3][3] = 99;
				}
			} catch (Exception ex) {
				promoEnabled = false;
				altPromoEnabled = false;
			}
		} else if (screenTimer == 80) {
			loadSounds();
		} else if (screenTimer == 120) {
			openResource("/2");
			sprites[2] = loadSprite(2);
			sprites[2].cutModules(0, 0, 5, -1);
			if (promoEnabled && isFlagClear(0) || altPromoEnabled && isFlagClear(2)) {
				sprites[2].cutModules(0, 15, 15, -1);
			}
			createTalkActor();
			closeResource();
		}

		// Each phase draws its message through the screen-sized textImage buffer created here;
		// releaseScreenBuffer frees it before leaving.
		if (screenTimer < 40) {
			createScreenBuffer();
			drawTextBox(graphics, getText(0, 38), 64, 133);
			graphics.drawImage(logoImage, 64, 68, 3);
			return;
		}
		if (screenTimer < 80) {
			drawTextBox(graphics, getText(0, 39), 64, 80);
			return;
		}
		if (screenTimer < 120) {
			drawTextBox(graphics, getText(0, 40), 64, 80);
			return;
		}
		releaseScreenBuffer();
		setScreen(23);
		logoImage = null;
	}

	/**
	 * Loads module 0 of palette index of sprite entry 1 in "/1" as a full-screen background, plus,
	 * on the title screen, module 0 of entry 2 as an overlay. The sprite objects are discarded and
	 * only the images are kept.
	 */
	private static void loadScreenImage(int index) {
		try {
			openResource("/1");
			loadingSprite = loadSprite(1);
			loadingSprite.cutModules(index, 0, -1, -1);
			screenImage = loadingSprite.moduleImages[index][0];
			loadingSprite = loadSprite(2);
			loadingSprite.cutModules(0, 0, -1, -1);
			if (screenState == 18) {
				overlayImage = loadingSprite.moduleImages[0][0];
			}
			loadingSprite.dispose();
			loadingSprite = null;
			closeResource();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Title screen. The background loads on the first draw, and confirming with either key of mask
	 * 65568 (the mapKey bits of codes 5 and 53) opens the main menu.
	 */
	private static void drawTitle() {
		graphics.setClip(0, 0, 128, 160);
		if (screenImage == null) {
			loadScreenImage(0);
		}

		graphics.drawImage(screenImage, 0, 0, 0);
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 64, 35, 17);
		}

		drawMenuHighlight(102, 0);
		fontSprite.palette = 2;
		// Blinks the prompt: drawn for 5 frames, hidden for 5.
		if (screenTimer % 10 < 5) {
			fontSprite.drawText(graphics, getText(0, 9), 64, 100, 17);
		}

		fontSprite.palette = 0;
		fontSprite.drawTextLines(graphics, getText(0, 42), 64, 150, 3);
		if (titleMusicPending) {
			titleMusicPending = false;
			playSoundOnce(0);
		}

		if (isKeyPressed(65568)) {
			screenImage = null;
			setScreen(2);
		}
	}

	/**
	 * Sound question: the key with bit 131072 turns all sound off and the one with bit 262144
	 * turns it on; both continue to the title screen.
	 */
	private static void drawSoundPrompt() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		fontSprite.drawWrapped(graphics, getText(0, 22), 64, 80, 98, 3);
		drawSoftKeys(getText(0, 17), getText(0, 16));
		if (isKeyPressed(131072)) {
			musicEnabled = false;
			soundEnabled = false;
			setScreen(18);
			return;
		}
		if (isKeyPressed(262144)) {
			musicEnabled = true;
			soundEnabled = true;
			setScreen(18);
			titleMusicPending = true;
		}
	}

	/**
	 * Screens 12 and 13 offer two choices: quit to the main menu, or restart the level from its
	 * checkpoint with startLevel(true).
	 */
	private static void drawRetryMenu() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		fontSprite.drawText(graphics, getText(0, 44), 64, 53, 3);
		fontSprite.drawWrapped(graphics, getText(0, 28), 64, 80, 98, 3);
		drawSoftKeys(getText(0, 17), getText(0, 16));
		if (isKeyPressed(131072)) {
			stopMusic();
			unloadLevel();
			setScreen(2);
			return;
		}
		if (isKeyPressed(262144)) {
			stopMusic();
			startLevel(true);
		}
	}

	/**
	 * Shows the saved best scores of seven stages for one character; recordsPage selects the
	 * character and its name text (30 to 32).
	 */
	private static void drawRecords() {
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(screenImage, 0, 0, 0);
		fontSprite.palette = 2;
		fontSprite.drawText(graphics, getText(0, 5), 64, 18, 17);
		fontSprite.palette = 0;
		fontSprite.drawText(graphics, getText(0, 30 + recordsPage), 64, 42, 3);
		sprites[2].drawFrame(graphics, 3, screenTimer % sprites[2].frameSize(3), 10, 37, 0, 0, 0);
		sprites[2].drawFrame(graphics, 4, screenTimer % sprites[2].frameSize(4), 118, 37, 0, 0, 0);

		// Scores are read at 38 + character*14 + stage*2, the same place drawResults writes them.
		// For example, page 1, row 3 reads offset 58.
		for (int row = 0; row < 7; ++row) {
			fontSprite.drawText(graphics, getMenuLabel(2, 0) + " " + (menuCursor + row + 1), 15, 54 + row * 12, 20);
			fontSprite.drawText(graphics, "" + readShort(saveBuffer, 38 + recordsPage * 7 * 2 + (menuCursor + row) * 2), 113,
					54 + row * 12, 24);
		}

		drawSoftKeys(getText(0, 19), "");
		if (isKeyPressed(16388)) {
			if (menuCursor > 0) {
				--menuCursor;
			}
		} else if (isKeyPressed(33024)) {
			if (menuCursor < -1) {
				++menuCursor;
			}
		} else {
			// Left and right cycle the character page through 0, 1, 2 with wrap-around.
			if (isKeyPressed(8256)) {
				recordsPage = ++recordsPage % 3;
				return;
			}

			if (isKeyPressed(4112)) {
				--recordsPage;
				if (recordsPage < 0) {
					recordsPage = 2;
				}
			} else if (isKeyPressed(131072)) {
				popScreen();
			}
		}
	}

	/**
	 * Help pages: group 0 has 11 pages starting at text 47, group 1 has 3 starting at text 76;
	 * left and right wrap through them.
	 */
	private static void drawHelpPages() {
		pageCount = helpTopic == 0 ? 11 : 3;
		String page = getText(0, (helpTopic == 0 ? 47 : 76) + menuCursor);
		graphics.setClip(0, 0, 128, 160);
		if (prevScreenState == 14) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			graphics.drawImage(screenImage, 0, 0, 0);
		}

		fontSprite.palette = 2;
		fontSprite.drawText(graphics, getText(0, 6), 64, 12, 17);
		fontSprite.palette = 0;
		int lines = fontSprite.wrapLines(page, 118);
		// The box is centred on y 80. For example, 3 wrapped lines of height 10 give top 60 and
		// height 61, and the extra 31 pixels cover the title line and borders.
		int top = 80 - (lines + 1) * fontSprite.lineHeight() / 2;
		int height = lines * fontSprite.lineHeight() + 31;
		graphics.setColor(0);
		graphics.fillRect(0, top - 5, 128, height);
		graphics.setColor(3306690);
		graphics.fillRect(0, top - 7, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top - 6, 128, 1);
		graphics.setColor(3306690);
		graphics.fillRect(0, top + 13, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top + 14, 128, 1);
		graphics.setColor(5100522);
		graphics.fillRect(0, top + height - 6, 128, 1);
		graphics.setColor(3306690);
		graphics.fillRect(0, top + height - 5, 128, 1);
		fontSprite.drawTextLines(graphics, getText(0, helpTopic == 0 ? 45 : 46), 64, top, 17);
		top += 22;
		fontSprite.drawWrapped(graphics, page, 64, top, 118, 17);
		fontSprite.drawTextLines(graphics, (menuCursor + 1) + "/" + pageCount, 64, 144, 17);
		sprites[2].drawFrame(graphics, 3, screenTimer % sprites[2].frameSize(3), 48, 142, 0, 0, 0);
		sprites[2].drawFrame(graphics, 4, screenTimer % sprites[2].frameSize(4), 80, 142, 0, 0, 0);
		drawSoftKeys(getText(0, 19), "");
		if (isKeyPressed(131072)) {
			screenTimer = 0;
			popScreen();
		} else if (isKeyPressed(4112)) {
			--menuCursor;
			if (menuCursor < 0) {
				menuCursor = pageCount - 1;
			}
		} else if (isKeyPressed(8256)) {
			++menuCursor;
			if (menuCursor >= pageCount) {
				menuCursor = 0;
			}
		}
	}

	/**
	 * Shows text 79. With promoEnabled, confirming marks save byte 0, opens the promo screen and
	 * shows a loading message (fixed text when text 98 is "RU"); otherwise it returns to the main
	 * menu.
	 */
	private static void drawPromoInvite() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		fontSprite.drawWrapped(graphics, getText(0, 79), 64, 80, 124, 3);
		drawSoftKeys("", getText(0, 18));
		if (isKeyPressed(327712)) {
			if (promoEnabled) {
				setSaveFlag(0);
				setScreen(7);
				if (getText(0, 98).equals("RU")) {
					PromoMenu.showLoading("LOADING...", 0);
					return;
				}
				PromoMenu.showLoading(getText(0, 27) + "...", 0);
				return;
			}
			setScreen(2);
		}
	}

	/**
	 * Translates this frame's key mask into the numeric codes PromoMenu.handleKey expects. When
	 * the promo menu reports it is done, the game returns to where it came from.
	 */
	private static void drawPromo() {
		int key = 0;
		if (isKeyPressed(16388)) {
			key = 21;
		} else if (isKeyPressed(33024)) {
			key = 32;
		} else if (isKeyPressed(4112)) {
			key = 23;
		} else if (isKeyPressed(8256)) {
			key = 24;
		} else if (isKeyPressed(131072)) {
			key = 26;
		} else if (isKeyPressed(327712)) {
			key = 25;
		}

		if (PromoMenu.handleKey(key)) {
			if (prevScreenState == 27) {
				setScreen(2);
				return;
			}
			playSoundOnce(0);
			popScreen();
			return;
		}
		PromoMenu.paint(graphics);
	}

	/**
	 * Pause menu. The three combos toggle level unlocking, Actor.musicOn and the cheat flag. The
	 * menu is redrawn only during the first five frames after a key press, because any press
	 * resets screenTimer.
	 */
	private static void drawPauseMenu() {
		int cheat;
		if ((cheat = checkCheatCode()) == 0) {
			unlockAllLevels = !unlockAllLevels;
		} else if (cheat == 1) {
			Actor.musicOn = !Actor.musicOn;
		} else if (cheat == 2) {
			cheatEnabled = !cheatEnabled;
		}

		if (screenTimer <= 5) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			drawMenuItems(menuIndex, 64, 39);
			if (confirmBoxOpen) {
				drawConfirmBox(menuIndex);
			}
		}

		// Resetting the timer on a key makes the next five frames repaint the menu with the new
		// cursor.
		if (anyKeyPressed()) {
			screenTimer = 0;
		}

		if (!confirmBoxOpen) {
			moveMenuCursor(menuItems[menuIndex].length);
		}

		handleMenuAction(menuIndex);
	}

	/**
	 * Collects the actors to draw, sorts them by layer, then draws bodies, attachments, health
	 * bars and the shared gauge, clipped to the play area that starts at y 33.
	 */
	private static void drawActors() {
		setClipRect(0, 33, 128, 127);
		drawOrderCount = 0;
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			// Off-screen actors are included when flag 0x10 or 0x100 is set. Types 33 to 37 are
			// never drawn here, and type 57 is hidden while Actor.bossActive is set.
			if (actors[i] != null && ((actor = actors[i]).isOnScreen() || (actor.flags2 & 0x10) != 0 || (actor.flags2 & 0x100) != 0)
					&& actor.kind != 33 && actor.kind != 34 && actor.kind != 35 && actor.kind != 36 && actor.kind != 37
					&& (!Actor.bossActive || actor.kind != 57)) {
				insertDrawOrder(actor);
			}
		}
		// Deferred actors exist only for running scripts, so they are considered only while a
		// script is active.
		if (isBusy()) {
			for (int i = 0; i < deferredCount; i++) {
				Actor actor;
				if (deferredActors[i] != null && (actor = deferredActors[i]).isOnScreen() && (actor.flags2 & 0x80) == 0) {
					insertDrawOrder(actor);
				}
			}
		}
		if ((player.flags2 & 0x80) == 0) {
			insertDrawOrder(player);
		}
		for (int i = 0; i < drawOrderCount; i++) {
			// While hasDialog is set, actors on negative layers are skipped.
			if (!hasDialog || drawOrder[i].depth > -1) {
				Actor actor = drawOrder[i];
				actor.draw();
				if (actor.attached != null && actor.attached.isOnScreen() && (actor.attached.flags2 & 0x80) == 0) {
					actor.attached.draw();
				}
			}
		}
		// Health bars are drawn in a second pass, so no actor body covers them.
		for (int i = 0; i < drawOrderCount; i++) {
			Actor actor = drawOrder[i];
			if ((actor.kind == 18 || actor.kind == 38 || actor.kind == 50 && actor.hasKey != 0 && actor.hasKey != 2)
					&& actor.sensesTarget && actor.health > 0) {
				drawHealthBar(actor);
			}
		}
		if (Actor.flashTimer > 0) {
			Actor.flashTimer--;
		}
		// The gauge sits 11 pixels above the anchor's bounds. It is centred between the hero and
		// the focus target, or on the hero's linked actor, or on the hero.
		if (Actor.accumulator > 0 && !isBusy()) {
			int centerX;
			Actor anchor;
			if (Actor.focusTarget != null) {
				centerX = (player.posX + Actor.focusTarget.posX) / 2;
				anchor = Actor.focusTarget;
			} else if (player.target != null) {
				centerX = player.target.posX;
				anchor = player.target;
			} else {
				centerX = player.posX;
				anchor = player;
			}
			int barY = anchor.bodyBox[1] - 11;
			drawMeter(graphics, centerX - cameraX, barY - cameraY, 40, Actor.accumulator, 0);
		}
	}

	// Keeps drawOrder sorted by layer; equal layers keep insertion order.
	private static void insertDrawOrder(Actor actor) {
		// Finds the first actor with a higher layer and shifts the rest one slot up; the loop has
		// no body, only its condition.
		int index;
		for (index = 0; index < drawOrderCount && drawOrder[index].depth <= actor.depth; index++) {
		}
		for (int slot = drawOrderCount; slot > index; slot--) {
			drawOrder[slot] = drawOrder[slot - 1];
		}
		drawOrder[index] = actor;
		drawOrderCount++;
	}

	/**
	 * Chooses the focus target, then updates the hero, its linked actor and attachment, followed
	 * by the pooled actors that the flag and idle rules allow.
	 */
	private static void updateActors() {
		// A type-38 focus target is kept across frames. Otherwise the nearest on-screen,
		// targetable actor of type 18, 26 or 58 is chosen within 20 pixels above to 100 below the
		// hero, and distances are recomputed before comparing.
		if (Actor.focusTarget == null || Actor.focusTarget.kind != 38) {
			Actor.focusTarget = null;
			for (int i = 0; i < actorCount; i++) {
				if (actors[i] != null && (actors[i].kind == 18 || actors[i].kind == 26 || actors[i].kind == 58)
						&& actors[i].isOnScreen() && actors[i].posY < player.posY + 100 && actors[i].posY > player.posY - 20
						&& actors[i].isTargetable()) {
					if (Actor.focusTarget != null) {
						Actor.focusTarget.updateTargetDistance();
						actors[i].updateTargetDistance();
						if (actors[i].targetDistance >= Actor.focusTarget.targetDistance) {
							continue;
						}
					}
					Actor.focusTarget = actors[i];
				}
			}
		}
		player.update();
		if (player.target != null) {
			player.target.update();
		}
		if (player.attached != null) {
			player.attached.update();
		}
		for (int i = 0; i < actorCount; i++) {
			// An actor updates when flag 0x100 is clear and it is either below idle level 2
			// without flag 0x20 or has flag 0x10. Type 58 on screen, type 9, and type 35 in state
			// 41 update regardless.
			if (actors[i] != null && (actors[i].flags2 & 0x100) == 0
					&& (actors[i].speed < 2 && (actors[i].flags2 & 0x20) == 0 || (actors[i].flags2 & 0x10) != 0)
					|| actors[i] != null && actors[i].kind == 58 && actors[i].isOnScreen()
					|| actors[i] != null && actors[i].kind == 9
					|| actors[i] != null && actors[i].kind == 35 && actors[i].state == 41) {
				actors[i].update();
				// The slot is read again after update, so an actor removed during its own update
				// is not dereferenced.
				if (actors[i] != null && actors[i].attached != null) {
					actors[i].attached.update();
				}
			}
		}
	}

	/**
	 * The actor update used while a blocking script or followTimer holds the game: only the listed
	 * types advance, with the same flag and idle rules.
	 */
	private static void updateScriptedActors() {
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actors[i]) != null && (actor.flags2 & 0x100) == 0
					&& (actor.speed < 2 && (actor.flags2 & 0x20) == 0 || (actor.flags2 & 0x10) != 0)
					&& (actor.kind == 15 || actor.kind == 22 || actor.kind == 27 || actor.kind == 49 || actor.kind == 29
					|| actor.kind == 30 || actor.kind == 34 && actor.target != null && actor.target.kind == 29
					|| actor.kind == 14 || actor.kind == 28 || actor.kind == 42)) {
				actor.update();
			}
		}
	}

	/**
	 * One gameplay frame: scripts first, then actors, the camera and drawing, and finally the
	 * pause key.
	 */
	private static void updateGame() {
		if (fadeCounter == 2) {
			playSoundOnce(1);
		}
		try {
			if (cheatEnabled && isKeyPressed(2048)) {
				Actor.dying = !Actor.dying;
			}
			inputLock = false;
			// While the hero is in state 56, every hit actor whose counter is 0 gets counter -1.
			for (int i = 0; i < actorCount; i++) {
				Actor actor;
				if ((actor = actors[i]) != null && actor.isHit() && player.state == 56 && actor.counter == 0) {
					actor.counter = -1;
				}
			}
			// Scripts run before actor updates, so their moves and state changes take effect in
			// this frame.
			if (isBusy()) {
				runScripts();
			}
			if (!busyFlag && followTimer == 0) {
				updateActors();
				Actor.updateEvents();
				Actor.frameCount++;
			} else {
				updateScriptedActors();
			}
			// Skipping runs scripts and scripted actors in a tight loop until no script is active,
			// so a whole cutscene finishes within one frame.
			if (skipScripts) {
				while (isBusy() && skipScripts) {
					runScripts();
					updateScriptedActors();
				}
				skipScripts = false;
			}
			updateCamera(flagCenter);
			drawGameView();
			// The key with bit 262144 opens the pause menu unless a blocking script holds input.
			if (isKeyPressed(262144) && !busyFlag) {
				menuCursor = 0;
				setScreen(14);
			}
		} catch (Exception ex) {
			System.out.println("--Err --- " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the map at the camera, then actors and effects. The status bar is redrawn when no
	 * blocking script runs or the HUD is dirty, and the skip label is shown during blocking
	 * scripts.
	 */
	private static void drawGameView() {
		drawMap(cameraX, cameraY);
		drawActors();
		Actor.drawEvents();
		if (!isBusy() || !busyFlag || hudDirty) {
			drawStatusBar();
			if (fadeCounter == -1 && !busyFlag && screenState != 21 && screenState != 17 && (!isBusy() || !busyFlag)) {
				sprites[2].drawSprite(graphics, 2, 12, 158, 0, 0, 0);
			}
			hudDirty = false;
		}
		if (isBusy() && busyFlag) {
			drawSoftKeysClipped(getText(0, 21), "");
		}
		if (flashFrames > 0) {
			drawFlash();
			flashFrames--;
		}
	}

	/**
	 * Red border whose thickness equals flashFrames, so a flash of 4 draws 4, 3, 2 and 1 pixels on
	 * consecutive frames.
	 */
	private static void drawFlash() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16711680);
		graphics.fillRect(0, 33, 128, flashFrames);
		graphics.fillRect(0, 160 - flashFrames, 128, flashFrames);
		graphics.fillRect(0, 33, flashFrames, 127);
		graphics.fillRect(128 - flashFrames, 33, flashFrames, 127);
	}

	static void onItemCollected() {
		hudDirty = true;
		hudDirtyItems = true;
	}

	static void clearSelection() {
		Actor.focusTarget = null;
	}

	public static void incrementStat(int index) {
		statCounters[index]++;
	}

	// Codes below 5 are statCounters indices (0 counts a kill); every code redraws the counters.
	public static void notifyEvent(int code) {
		if (code < statCounters.length) {
			incrementStat(code);
		}
		hudDirtyItems = true;
	}

	public static void setEventFlag(int index, boolean value) {
		eventFlags[index] = value;
	}

	/**
	 * Also clears the saved camera position that resetCamera would restore.
	 */
	private static void resetStats() {
		for (int i = 0; i < 5; i++) {
			statCounters[i] = 0;
		}
		Actor.saveIndex = 0;
		Actor.saveCount = 0;
	}

	/**
	 * Stage results. Frame 1 computes the score, updates the saved records and advances
	 * stageIndex. Later frames reveal the rows 10 frames apart and offer next stage or quit.
	 */
	private static void drawResults() {
		if (screenTimer == 1) {
			unloadLevel();
			// Kills and collected items both pay killScore. For example, character 0 with 10
			// kills, 4 items and 200 seconds scores 200 + 14*50 + 100 = 1000.
			int score = baseScore[characterIndex] + statCounters[0] * killScore[characterIndex]
					+ statCounters[3] * killScore[characterIndex];
			int seconds = statCounters[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180) {
				timeBonus = fastTimeBonus[characterIndex];
			} else if (seconds < 300) {
				timeBonus = midTimeBonus[characterIndex];
			} else if (seconds < 600) {
				timeBonus = slowTimeBonus[characterIndex];
			}
			int total = score + timeBonus;
			// Best score, item total, best item count, skin and rank are stored per character and
			// stage at the offsets described on saveBuffer.
			if (total > readShort(saveBuffer, 38 + characterIndex * 7 * 2 + stageIndex * 2)) {
				writeShort(saveBuffer, 38 + characterIndex * 7 * 2 + stageIndex * 2, (short) total);
			}
			writeShort(saveBuffer, 80 + stageIndex * 2, (short) Actor.itemTotal);
			int items;
			if ((items = statCounters[3]) > readShort(saveBuffer, 94 + characterIndex * 7 * 2 + stageIndex * 2)) {
				writeShort(saveBuffer, 94 + characterIndex * 7 * 2 + stageIndex * 2, (short) items);
			}
			writeByte(saveBuffer, 14 + characterIndex, heroSkin);
			writeByte(saveBuffer, 17 + characterIndex * 7 + stageIndex, heroRank);
			// From here stageIndex is the next stage, which is also saved as the current stage
			// (11+c) and, when larger, as the highest stage (8+c).
			stageIndex++;
			writeByte(saveBuffer, 5, characterIndex);
			writeByte(saveBuffer, 11 + characterIndex, stageIndex);
			if (readByte(saveBuffer, 8 + characterIndex) < stageIndex) {
				writeByte(saveBuffer, 8 + characterIndex, stageIndex);
			}
			// Finishing stage 7 with character 0 unlocks character 1 (byte 6), and finishing it
			// with character 1 unlocks character 2 (byte 7).
			if (stageIndex >= 7) {
				if (characterIndex == 0) {
					writeByte(saveBuffer, 6, 1);
				} else if (characterIndex == 1) {
					writeByte(saveBuffer, 7, 1);
				}
			}
			syncSave(true);
		}
		// The first draw only loads the background and starts the jingle (sound 10 after the last
		// stage); results appear from the next frame.
		if (screenImage == null) {
			loadScreenImage(1);
			playSoundOnce(stageIndex == 7 ? 10 : 8);
			return;
		}
		graphics.drawImage(screenImage, 0, 0, 0);
		fontSprite.palette = 2;
		fontSprite.drawText(graphics, getText(0, 80), 64, 5, 17);
		fontSprite.palette = 0;
		// Each label row appears 10 frames after the previous one.
		for (int row = 0; row < 4; row++) {
			if (screenTimer > 10 * row) {
				fontSprite.drawText(graphics, getText(0, 81 + row), 10, 30 + 12 * row, 6);
			}
		}
		int score = baseScore[characterIndex];
		int kills = statCounters[0];
		if (screenTimer > 0) {
			fontSprite.drawText(graphics, "" + kills, 118, 30, 10);
			score += kills * killScore[characterIndex];
		}
		if (screenTimer > 10) {
			int secrets = statCounters[1];
			fontSprite.drawText(graphics, "" + secrets, 118, 42, 10);
		}
		if (screenTimer > 20) {
			int items = statCounters[3];
			fontSprite.drawText(graphics, "" + items + "/" + Actor.itemTotal, 118, 54, 10);
			score += items * killScore[characterIndex];
		}
		if (screenTimer > 30) {
			int seconds = statCounters[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180) {
				timeBonus = fastTimeBonus[characterIndex];
			} else if (seconds < 300) {
				timeBonus = midTimeBonus[characterIndex];
			} else if (seconds < 600) {
				timeBonus = slowTimeBonus[characterIndex];
			}
			// Time is shown as minutes, an apostrophe, two-digit seconds and a double quote. For
			// example, 125 seconds gives 2'05".
			String time = seconds / 60 + "'";
			int remainder;
			if ((remainder = seconds % 60) < 0) {
				remainder = -remainder;
			}
			if (remainder < 10) {
				time = time + "0";
			}
			fontSprite.drawText(graphics, time + remainder + "\"", 119, 66, 10);
			score += timeBonus;
		}
		fontSprite.drawText(graphics, getText(0, 86), 10, 102, 6);
		fontSprite.drawText(graphics, "" + score, 118, 102, 10);
		if (!confirmBoxOpen) {
			if (stageIndex >= 7) {
				drawSoftKeys("", getText(0, 18));
			} else {
				drawSoftKeys(getText(0, 87), getText(0, 18));
			}
		} else {
			drawConfirmBox(-1);
		}
		// Confirm goes to the next stage's loading screen, or to the final credits after the last
		// stage. Inside the quit box it returns to the main menu instead.
		if (isKeyPressed(262144)) {
			if (!confirmBoxOpen) {
				if (stageIndex < 7) {
					stopMusic();
					setScreen(9);
					return;
				}
				setScreen(24);
				return;
			}
			confirmBoxOpen = false;
			stopMusic();
			menuCursor = 0;
			setScreen(2);
			return;
		}
		// The other key toggles the quit box, which is offered only while stages remain.
		if (isKeyPressed(131072) && stageIndex < 7) {
			confirmBoxOpen = !confirmBoxOpen;
		}
	}

	/**
	 * Progress bar: the empty strip is drawn, then the full strip clipped to current*128/total +
	 * 12 pixels, with a marker 18 pixels left of that edge. For example, 23 of 46 gives 76.
	 */
	private static void drawProgress(int current, int total) {
		if (progressSprite != null) {
			graphics.setClip(0, 136, 128, 24);
			progressSprite.drawSprite(graphics, 0, 0, 136, 0, 0, 0);
			int fill = current * 128 / total + 12;
			if (current > 0) {
				graphics.setClip(0, 136, fill, 24);
				progressSprite.drawSprite(graphics, 1, 0, 136, 0, 0, 0);
			}
			graphics.setClip(0, 0, 128, 160);
			progressSprite.drawTile(graphics, 2, fill - 18, 130, 0);
		}
		if (screenState != 1) {
			fontSprite.drawText(graphics, getText(0, 27) + "...", 64, 150, 17);
		}
	}

	/**
	 * Loading screen content. The header, title and story are redrawn only when drawFresh is set;
	 * otherwise only the bottom strip is refreshed.
	 */
	private static void drawLoadingPanel() {
		if (drawFresh) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 130, 128, 30);
		}
		if (drawFresh) {
			fontSprite.drawText(graphics, getText(0, 12) + " " + (stageIndex + 1), 6, 6, 20);
			progressSprite.drawSprite(graphics, 0, 0, 18, 0, 0, 0);
			fontSprite.drawTextLines(graphics, getText(2, stageIndex), 64, 35, 17);
			String story;
			int length;
			// Long stage texts are shown in two halves, switched after 40 frames.
			if ((length = (story = getText(2, 7 + stageIndex)).length()) > 116) {
				int split;
				// Scans forward from character 116 to the next space, so the first half never ends
				// mid-word.
				for (split = 116; split < length && story.charAt(split) != ' '; split++) {
				}
				String first = story.substring(0, split);
				String second = split + 1 <= length ? story.substring(split + 1, length) : "";
				story = first;
				if (screenTimer > 40) {
					story = second;
				}
			}
			fontSprite.drawWrapped(graphics, story, 64, stageIndex == 6 ? 95 : 87, 124, 3);
			drawFresh = false;
		}
		// Frame 41 sets drawFresh again so the second half of a long story is drawn. After frame
		// 80 the full bar and a blinking prompt are shown, and drawFresh stays set every frame.
		if (screenTimer <= 80) {
			drawProgress(screenTimer, 80);
			if (screenTimer != 41) {
				return;
			}
		} else {
			graphics.setClip(0, 136, 128, 24);
			progressSprite.drawSprite(graphics, 1, 0, 136, 0, 0, 0);
			if (screenTimer % 10 < 5) {
				fontSprite.drawText(graphics, getText(0, 9), 64, 150, 17);
			}
		}
		drawFresh = true;
	}

	/**
	 * Performs one loadStep per frame, using screenTimer as the step number. Once loading reports
	 * done, the confirm key starts the stage with no checkpoint.
	 */
	private static void drawLoadingScene() {
		drawLoadingPanel();
		// Clearing the checkpoint flag makes the new stage start from the map's own spawn data.
		if (loadStep(screenTimer) && isKeyPressed(65568)) {
			writeShort(Actor.checkpointData, 0, (short) 0);
			resetHeroStats();
			resetCamera();
			createHudActors();
			setScreen(8);
			hudDirty = true;
		}
		System.gc();
	}

	/**
	 * Main menu. The cheat combos work here too, and menu 2 moves its cursor only over unlocked
	 * stages.
	 */
	private static void drawMenuScreen() {
		int cheat;
		if ((cheat = checkCheatCode()) == 0) {
			unlockAllLevels = !unlockAllLevels;
		} else if (cheat == 1) {
			Actor.musicOn = !Actor.musicOn;
		}
		graphics.setClip(0, 0, 128, 160);
		if (screenImage == null) {
			loadScreenImage(1);
		}
		if (drawPending) {
			graphics.drawImage(screenImage, 0, 0, 0);
		}
		if (drawPending) {
			drawMenuItems(menuIndex, 64, promoEnabled && altPromoEnabled && menuIndex == 3 ? 33 : 40);
		}
		// The character list (menu 4) is redrawn only on frames with a key press; every other menu
		// redraws each frame.
		drawPending = anyKeyPressed() || menuIndex != 4;
		if (confirmBoxOpen) {
			drawConfirmBox(menuIndex);
		} else if (resetNoticeOpen) {
			drawNotice();
		} else {
			moveMenuCursor(menuIndex == 2 ? unlockedCount : menuItems[menuIndex].length);
		}
		if (titleMusicPending) {
			titleMusicPending = false;
			playSoundOnce(0);
		}
		handleMenuAction(menuIndex);
	}

	/**
	 * Saves the current screen, menu and cursor, and resets the cursor for the menu being entered.
	 * The stack holds 8 levels.
	 */
	private static void pushMenu() {
		stackTop++;
		stackScreens[stackTop] = screenState;
		stackMenus[stackTop] = menuIndex;
		stackCursors[stackTop] = menuCursor;
		menuCursor = 0;
	}

	/**
	 * Restores the saved triple by assigning screenState directly, so none of setScreen's side
	 * effects run and screenTimer keeps counting.
	 */
	private static void popScreen() {
		screenState = stackScreens[stackTop];
		menuIndex = stackMenus[stackTop];
		menuCursor = stackCursors[stackTop];
		stackTop--;
		// Returning to the stage list refreshes unlockedCount from the character's highest stage.
		if (menuIndex == 2 && unlockedCount < 7) {
			unlockedCount = readByte(saveBuffer, 8 + characterIndex) + 1;
		}
	}

	private static void resetMenuStack() {
		stackTop = -1;
	}

	/**
	 * Handles input for the menu being shown. A pending reset notice, then the open confirmation
	 * box, take precedence over normal back and select handling.
	 */
	private static void handleMenuAction(int menu) {
		// After a save reset one key dismisses the notice and the other opens the confirmation
		// box.
		if (resetNoticeOpen && !confirmBoxOpen) {
			if (isKeyPressed(262144)) {
				resetNoticeOpen = false;
				playSfx(19);
			} else if (isKeyPressed(131072)) {
				confirmBoxOpen = true;
				screenTimer = 0;
			}
		} else if (confirmBoxOpen) {
			if (isKeyPressed(131072)) {
				confirmBoxOpen = false;
				screenTimer = 0;
			} else if (isKeyPressed(262144)) {
				playSfx(19);
				confirmBoxOpen = false;
				int item = menuItems[menu][menuCursor];
				// Item 8 sets screenState to 11 directly, which ends the run loop and destroys the
				// application.
				if (item == 8) {
					stopMusic();
					screenState = 11;
				} else if (item == 14) {
					// Item 14 restarts the current level from its map data.
					startLevel(false);
				} else if (item == 0) {
					unloadLevel();
					setScreen(2);
				} else if (item == 91) {
					resetNoticeOpen = true;
					resetSave();
				} else if (item == 30 || item == 31 || item == 32) {
					// Starting a new game with a character clears that character's progress, skin,
					// ranks and best item counts; best scores at offset 38 are kept.
					pushMenu();
					writeByte(saveBuffer, 8 + characterIndex, 0);
					writeByte(saveBuffer, 11 + characterIndex, 0);
					writeByte(saveBuffer, 14 + characterIndex, 0);
					for (int stage = 0; stage < 7; stage++) {
						writeByte(saveBuffer, 17 + characterIndex * 7 + stage, 0);
						writeShort(saveBuffer, 94 + characterIndex * 7 * 2 + stage * 2, (short) 0);
					}
					syncSave(true);
					startStage(0);
				}
			}
		} else if (isKeyPressed(131072)) {
			// Back leaves the pause menu for the game, and pops menus 2, 4, 5 and 6. Returning
			// from 4 or 5 picks main menu 3 when the last character has a stage in progress.
			if (menu != 2 && menu != 6 && menu != 5 && menu != 4) {
				if (menu == 1) {
					setScreen(8);
				}
			} else {
				popScreen();
				if (menu == 5 || menu == 4) {
					if (readByte(saveBuffer, 11 + readByte(saveBuffer, 5)) != 0
							&& readByte(saveBuffer, 11 + readByte(saveBuffer, 5)) < 7) {
						menuIndex = 3;
					} else {
						menuIndex = 0;
						if (menu == 4) {
							menuCursor = 0;
						}
					}
				}
			}
		} else if (isKeyPressed(327712)) {
			// In the stage list the cursor position is the stage index.
			if (menu == 2) {
				playSfx(19);
				int stage = menuCursor;
				clearInput();
				pushMenu();
				startStage(stage);
				return;
			}
			// The selected menu entry's text id decides the action.
			switch (menuItems[menu][menuCursor]) {
				case 0:
					confirmBoxOpen = true;
					break;
				case 1:
					stopMusic();
					pushMenu();
					menuCursor = 0;
					menuIndex = 4;
					menuToLevel = false;
					break;
				case 2:
					stopMusic();
					pushMenu();
					// Continue uses the last character and its current stage from the save record.
					characterIndex = readByte(saveBuffer, 5);
					startStage(readByte(saveBuffer, 11 + characterIndex));
					break;
				case 3:
					stopMusic();
					pushMenu();
					menuCursor = 0;
					menuIndex = 4;
					menuToLevel = true;
					break;
				case 4:
					stopMusic();
					pushMenu();
					menuCursor = 0;
					menuIndex = 5;
					break;
				case 5:
					pushMenu();
					setScreen(4);
					menuCursor = 0;
					recordsPage = 0;
					break;
				case 6:
					stopMusic();
					pushMenu();
					menuCursor = 0;
					menuIndex = 6;
					break;
				case 7:
					pushMenu();
					setScreen(6);
					break;
				case 8:
					confirmBoxOpen = true;
					break;
				case 13:
					setScreen(8);
					break;
				case 14:
					confirmBoxOpen = true;
					break;
				case 25:
					// One entry toggles both sound and music; turning them off also stops playback
					// and forgets the track.
					soundEnabled = !soundEnabled;
					musicEnabled = !musicEnabled;
					screenTimer = 0;
					if (!soundEnabled) {
						stopMusic();
						musicTrack = -1;
						break;
					}
					playSfx(19);
					break;
				case 29:
				case 99:
				case 100:
					// Promo entries do nothing unless promoEnabled is set.
					if (promoEnabled) {
						pushMenu();
						setScreen(7);
						setSaveFlag(0);
						PromoMenu.showLoading(getText(0, 98).equals("RU") ? "LOADING..." : getText(0, 27) + "...", 0);
					}
					break;
				case 30:
				case 31:
				case 32:
					// The cursor row is the character index; characters 1 and 2 stay locked until
					// their unlock byte is set.
					characterIndex = menuCursor;
					if (characterIndex == 1 && readByte(saveBuffer, 6) == 0) {
						return;
					}
					if (characterIndex == 2 && readByte(saveBuffer, 7) == 0) {
						return;
					}
					// When reached from the level-select path, the stage list shows the highest
					// stage plus one, capped at 7, or all 7 with unlockAllLevels. For example,
					// byte 8+c = 3 gives 4 stages.
					if (menuToLevel) {
						if (!unlockAllLevels) {
							unlockedCount = readByte(saveBuffer, 8 + characterIndex) + 1;
							if (unlockedCount > 7) {
								unlockedCount = 7;
							}
						} else {
							unlockedCount = 7;
						}
						pushMenu();
						menuCursor = 0;
						menuIndex = 2;
						break;
					}
					// Existing progress asks for confirmation before starting over; without
					// progress stage 0 starts at once.
					if (readByte(saveBuffer, 8 + characterIndex) > 0) {
						confirmBoxOpen = true;
						break;
					}
					pushMenu();
					startStage(0);
					break;
				case 45:
				case 46:
					helpTopic = menuCursor;
					pushMenu();
					setScreen(5);
					menuCursor = 0;
					break;
				case 91:
					if (readByte(saveBuffer, 3) == 1) {
						confirmBoxOpen = true;
					}
					break;
				case 101:
					if (altPromoEnabled) {
						pushMenu();
						setScreen(7);
						PromoMenu.openAlt();
					}
					break;
				default:
					break;
			}
		}
		// Marks the whole HUD for repaint, so returning to gameplay redraws it.
		hudDirty = true;
		hudDirtyBar = true;
		hudDirtyItems = true;
	}

	/**
	 * Chooses the stage and goes to the loading screen, whose setScreen branch also resets the
	 * stats.
	 */
	private static void startStage(int stage) {
		screenImage = null;
		overlayImage = null;
		stageIndex = stage;
		stopMusic();
		setScreen(9);
	}

	private static void initSprites() throws Exception {
		sprites = new FrameTable[51];
		setScreen(1);
	}

	/**
	 * Builds the two HUD decoration actors on sprite 2, in states 7 and 2 at x 0 and 40. Type -100
	 * keeps them apart from map actor types.
	 */
	private static void createHudActors() {
		hudActorA = null;
		hudActorA = new Actor();
		hudActorA.kind = -100;
		hudActorA.frames = sprites[2];
		hudActorA.setState(7);
		hudActorA.posX = 0;
		hudActorA.posY = 0;
		hudActorB = null;
		hudActorB = new Actor();
		hudActorB.kind = -100;
		hudActorB.frames = sprites[2];
		hudActorB.setState(2);
		hudActorB.posX = 40;
		hudActorB.posY = 0;
		hudDirty = true;
	}

	/**
	 * Message box at the bottom of the screen. A positive toastTime counts down one per frame and
	 * clears the text at 0, while a negative one keeps it until it is changed.
	 */
	private static void drawToast() {
		if (toastText != null && toastTime != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 120, 128, 40);
			fontSprite.drawTextLines(graphics, toastText, 64, 122, 17);
			if (toastTime > 0) {
				toastTime--;
			}
			if (toastTime == 0) {
				toastText = null;
			}
			hudDirty = true;
		}
	}

	/**
	 * Redraws only the dirty HUD parts: the frame actor, the health bar, the toast and the item
	 * counter. It returns early when nothing is dirty and followTimer is not running.
	 */
	private static void drawStatusBar() {
		if (followTimer <= 0 && !hudDirty && !hudDirtyItems && !hudDirtyBar) {
			return;
		}
		graphics.setClip(0, 0, 128, 160);
		if (hudDirty) {
			hudActorA.posY += 0;
			hudActorA.draw(0, 0);
			hudActorA.advanceFrame();
			hudActorA.posY -= 0;
			hudDirty = false;
		}
		// The health bar is four one-pixel rows. The two flash counters draw a bar whose width
		// grows as the counter counts down; otherwise the plain bar is drawn.
		if (hudDirtyBar) {
			if (barFlashA > 0) {
				graphics.setColor(15289387);
				graphics.fillRect(29, 17, (player.health + 12 - barFlashA) * barMaxWidth / maxHealth, 1);
				graphics.setColor(16751710);
				graphics.fillRect(29, 18, (player.health + 12 - barFlashA) * barMaxWidth / maxHealth, 1);
				graphics.setColor(9188641);
				graphics.fillRect(29, 19, (player.health + 12 - barFlashA) * barMaxWidth / maxHealth, 1);
				graphics.setColor(14896935);
				graphics.fillRect(29, 20, (player.health + 12 - barFlashA) * barMaxWidth / maxHealth, 1);
				barFlashA--;
			} else if (barFlashB > 0) {
				graphics.setColor(15289387);
				graphics.fillRect(29, 17, (player.health - barFlashB) * 70 / 93, 1);
				graphics.setColor(16751710);
				graphics.fillRect(29, 18, (player.health - barFlashB) * 70 / 93, 1);
				graphics.setColor(9188641);
				graphics.fillRect(29, 19, (player.health - barFlashB) * 70 / 93, 1);
				graphics.setColor(14896935);
				graphics.fillRect(29, 20, (player.health - barFlashB) * 70 / 93, 1);
				barFlashB--;
			} else {
				if (player.blinkTimer <= 0 && barFlashA <= 0 && barFlashB <= 0) {
					hudDirty = false;
				}
				// Width is health*barMaxWidth/maxHealth, at least 1 while health is positive. For
				// example, maxHealth 80 gives barMaxWidth 55, and health 40 gives 27.
				int width = player.health <= 0 ? 0
						: player.health * barMaxWidth / maxHealth == 0 ? 1 : player.health * barMaxWidth / maxHealth;
				graphics.setColor(11919608);
				graphics.fillRect(30, 17, 53, 1);
				graphics.fillRect(29, 18, 55, 1);
				graphics.fillRect(29, 19, 55, 1);
				graphics.fillRect(30, 20, 53, 1);
				graphics.setColor(15289387);
				graphics.fillRect(30, 17, width - 2, 1);
				graphics.setColor(16751710);
				graphics.fillRect(29, 18, width, 1);
				graphics.setColor(9188641);
				graphics.fillRect(29, 19, width, 1);
				graphics.setColor(14896935);
				graphics.fillRect(30, 20, width - 2, 1);
			}
			hudDirtyBar = false;
			hudDirty = false;
		}
		drawToast();
		graphics.setClip(0, 0, 128, 160);
		if (hudDirtyItems) {
			graphics.setColor(11919608);
			graphics.fillRect(97, 13, 14, 12);
			fontSprite.palette = 3;
			fontSprite.drawText(graphics, "" + statCounters[3], 98, 16, 20);
			fontSprite.palette = 0;
		}
		if (hudDirtyItems) {
			hudDirtyItems = false;
			hudDirty = false;
		}
	}

	/**
	 * Bar geometry depends on the actor type: type 18 gets a small bar above the actor, while
	 * types 38, 50 and 60 get a bar at the bottom of the screen. Type 26 returns without drawing.
	 */
	private static void drawHealthBar(Actor actor) {
		int x = 0;
		int width = 0;
		int height = 0;
		int full = 0;
		int y = 0;
		if (actor.kind == 18) {
			width = 30;
			height = 3;
			x = actor.posX - cameraX - 15;
			full = Actor.enemyMaxHealth[actor.ammo2][characterIndex];
			y = actor.posY - 40 - cameraY;
		} else {
			if (actor.kind == 26) {
				return;
			}
			if (actor.kind == 38) {
				width = 100;
				height = 5;
				x = 14;
				full = (actor.hasKey == 0 ? Actor.groupTableA : Actor.groupTableB)[characterIndex];
				y = 135;
			} else if (actor.kind == 50) {
				width = 100;
				height = 5;
				x = 14;
				full = Actor.damageTable[characterIndex];
				y = 135;
			} else if (actor.kind == 60) {
				x = 20;
				y = 140;
				width = 180;
				height = 5;
				full = Actor.finalBossMaxHealth[characterIndex];
			}
		}
		graphics.setColor(16777215);
		graphics.drawRect(x, y, width + 1, height);
		int fill = actor.health * width / full;
		// Green above half of full health, otherwise blinking between two colours every 4 frames.
		// For example, health 30 of 60 with width 100 fills 50 pixels and blinks.
		if (actor.health > full >> 1) {
			graphics.setColor(65280);
		} else {
			graphics.setColor(screenTimer / 4 % 2 == 0 ? 8978312 : 16746632);
		}
		graphics.fillRect(x + 1, y + 1, fill, height - 1);
	}

	/**
	 * Tile sprite loading split over three calls: step 0 opens "/11" and loads both layer sprites,
	 * step 1 closes it, and step 2 cuts the modules of each layer's palette and frees the raw data.
	 */
	private static void loadTileStep(int step) throws Exception {
		if (step == 0) {
			openResource("/11");
			tileSprites[0] = loadSprite(tileSpriteEntries[stageIndex * 3 + 0]);
			tileSprites[1] = loadSprite(tileSpriteEntries[stageIndex * 3 + 1]);
		} else if (step == 1) {
			bufferDirty = true;
			closeResource();
		} else if (step == 2) {
			byte palette = tilePalettes[stageIndex * 3 + 0];
			tileSprites[0].palette = palette;
			tileSprites[0].cutModules(palette, 0, -1, -1);
			tileSprites[0].freeData();
			byte secondPalette = tilePalettes[stageIndex * 3 + 1];
			tileSprites[1].palette = secondPalette;
			tileSprites[1].cutModules(secondPalette, 0, -1, -1);
			tileSprites[1].freeData();
		}
		System.gc();
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Twelve 12-pixel tiles cover any 128 or 127 pixel window plus a partial tile on each side.
	 * Marking the buffer dirty forces a full render on the next drawMap.
	 */
	private static void createTileBuffer() {
		if (bufferImage == null) {
			bufferImage = Image.createImage(144, 144);
		}
		if (bufferGraphics == null) {
			bufferGraphics = bufferImage.getGraphics();
		}
		bufferDirty = true;
	}

	// Redraws only the tile columns and rows that scrolled into the 144x144 wrap-around buffer.
	private static void drawMap(int viewX, int viewY) {
		// Shifts a negative viewY so the integer division rounds down; for example, -5 becomes
		// -17, which gives row -1 instead of 0.
		if (viewY < 0) {
			viewY -= 12;
		}
		int firstCol = viewX / 12;
		int drawFirstCol = firstCol;
		int lastCol = (viewX + 128 - 1) / 12;
		int drawLastCol = lastCol;
		int firstRow = viewY / 12;
		int lastRow = (viewY + 127 - 1) / 12;
		if (viewY < 0) {
			viewY += 12;
		}
		if (firstCol < 0) {
			firstCol = 0;
			drawFirstCol = 0;
		} else if (firstCol > tileCols - 1) {
			firstCol = tileCols - 1;
			drawFirstCol = firstCol;
		}
		if (firstRow < 0) {
			firstRow = 0;
		} else if (firstRow > tileRows - 1) {
			firstRow = tileRows - 1;
		}
		// When the column range moved but still overlaps, only the newly exposed strip of columns
		// is rendered. For example, moving from columns 5 to 15 to columns 6 to 16 renders only
		// column 16.
		if (!bufferDirty && (firstCol != bufferLeft || lastCol != bufferRight)) {
			if (lastCol >= bufferLeft && firstCol <= bufferRight) {
				if (firstCol < bufferLeft) {
					drawFirstCol = bufferLeft;
					renderTiles(firstCol, firstRow, bufferLeft - 1, lastRow);
				} else if (lastCol > bufferRight) {
					drawLastCol = bufferRight;
					renderTiles(bufferRight + 1, firstRow, lastCol, lastRow);
				}
			} else {
				bufferDirty = true;
			}
		}
		// Row strips are limited to the old column range, so the corner cells already drawn by the
		// column strip are not rendered twice.
		if (!bufferDirty && (firstRow != bufferTop || lastRow != bufferBottom)) {
			if (lastRow >= bufferTop && firstRow <= bufferBottom) {
				if (firstRow < bufferTop) {
					renderTiles(drawFirstCol, firstRow, drawLastCol, bufferTop - 1);
				} else if (lastRow > bufferBottom) {
					renderTiles(drawFirstCol, bufferBottom + 1, drawLastCol, lastRow);
				}
			} else {
				bufferDirty = true;
			}
		}
		// A jump that leaves no overlap, or a dirty buffer, re-renders the whole visible range.
		if (bufferDirty) {
			bufferDirty = false;
			renderTiles(firstCol, firstRow, lastCol, lastRow);
		}
		bufferLeft = firstCol;
		bufferTop = firstRow;
		bufferRight = lastCol;
		bufferBottom = lastRow;
		blitBuffer(viewX, viewY);
	}

	private static void renderTiles(int left, int top, int right, int bottom) {
		bufferGraphics.setClip(0, 0, 144, 144);
		for (int row = top; row <= bottom; row++) {
			// Every tile has a fixed place in the 12 by 12 cell buffer, so scrolling only
			// overwrites the cells that left the view.
			int bufferRow = row % 12;
			for (int col = left; col <= right; col++) {
				int bufferCol = col % 12;
				drawTileAt(bufferGraphics, bufferCol * 12, bufferRow * 12, col + row * tileCols);
			}
		}
	}

	/**
	 * The view starts at (viewX % 144, viewY % 144) in the buffer and may wrap in x, in y or in
	 * both. It is copied as 1, 2 or 4 clipped pieces to the screen at y 33.
	 */
	private static void blitBuffer(int viewX, int viewY) {
		if (viewY < 0) {
			viewY = viewY % 144 + 144;
		}
		int startX = viewX % 144;
		int startY = viewY % 144;
		int endX = (viewX + 128) % 144;
		int endY = (viewY + 127) % 144;
		// Example of a horizontal wrap: viewX 140 gives startX 140 and endX 124, so 4 pixels come
		// from the buffer's right edge and 124 from its left edge, drawn at screen x 4.
		if (endX > startX) {
			if (endY > startY) {
				blitRegion(startX, startY, 128, 127, 0, 33);
			} else {
				blitRegion(startX, startY, 128, 127 - endY, 0, 33);
				blitRegion(startX, 0, 128, endY, 0, 160 - endY);
			}
		} else if (endY > startY) {
			blitRegion(startX, startY, 128 - endX, 127, 0, 33);
			blitRegion(0, startY, endX, 127, 128 - endX, 33);
		} else {
			blitRegion(startX, startY, 128 - endX, 127 - endY, 0, 33);
			blitRegion(startX, 0, 128 - endX, endY, 0, 160 - endY);
			blitRegion(0, startY, endX, 127 - endY, 128 - endX, 33);
			blitRegion(0, 0, endX, endY, 128 - endX, 160 - endY);
		}
	}

	/**
	 * Clips to the destination piece and draws the whole buffer offset so that the source point
	 * lands at the destination.
	 */
	private static void blitRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		setClipRect(dstX, dstY, width, height);
		graphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
	}

	// Draws both tile layers of a map cell, back layer first, with flip bits from the attribute table.
	private static void drawTileAt(Graphics target, int x, int y, int cell) {
		// A cell outside layer data stops the whole cell, including the other layer.
		for (int layer = 1; layer >= 0; layer--) {
			if (cell < 0 || cell >= tileImageData[layer].length) {
				return;
			}
			if ((tileImageData[layer][cell] & 0xff) != 255) {
				int flip = 0;
				int tile = tileImageData[layer][cell] & 0xff;
				int bits;
				// Attribute bytes hold four cells each, the first cell in the high bits: cell 5
				// uses byte 1 shifted right by (3-1)*2 = 4. Bit 1 and bit 2 become the flip flags
				// passed to drawTile.
				if ((bits = (tileAttrData[layer][cell >> 2] & 0xff) >> (3 - (cell & 3) << 1) & 3) != 0) {
					if ((bits & 1) != 0) {
						flip = 1;
					}
					if ((bits & 2) != 0) {
						flip |= 2;
					}
				}
				tileSprites[layer].drawTile(target, tile, x, y, flip);
			}
		}
	}

	/**
	 * Reuses a freed slot before growing the pool. When the pool is full the actor is dropped
	 * without notice.
	 */
	public static void addActor(Actor actor) {
		// -98 marks an actor with no save slot; removeActor checks it before touching
		// actorSaveFlags, and spawnActors assigns a real slot afterwards.
		actor.saveSlot = -98;
		if (freeCount > 0) {
			actors[freeSlots[--freeCount]] = actor;
			return;
		}
		if (actorCount >= maxActors) {
			return;
		}
		actors[actorCount++] = actor;
	}

	/**
	 * Releases the actor, nulls its slot and records the slot for reuse; actorCount never shrinks
	 * here.
	 */
	public static void removeActor(Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == actor) {
				// An actor with a save slot is flagged -99 so its removal is known to the save
				// data.
				if (actor.saveSlot != -98) {
					actorSaveFlags[actor.saveSlot] = -99;
				}
				actors[i].clearCache();
				actors[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	// Callers pass Actor.animCodes[kind], so this matches the kind through its sprite code.
	public static Actor findByKind(int code) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && Actor.animCodes[actors[i].kind] == code) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * The hero is checked first, so an id shared with a pooled actor resolves to the hero.
	 */
	public static Actor findActor(int id) {
		if (player != null && player.actorId == id) {
			return player;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].actorId == id) {
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * Holds up to ten actors spawned by scripts; further ones are not recorded.
	 */
	private static void addDeferred(Actor actor) {
		if (deferredCount >= maxDeferred) {
			return;
		}
		deferredActors[deferredCount++] = actor;
	}

	private static void clearDeferred() {
		for (int i = 0; i < deferredCount; i++) {
			deferredActors[i] = null;
		}
		deferredCount = 0;
	}

	private static Actor findDeferred(int id) {
		for (int i = 0; i < deferredCount; i++) {
			if (deferredActors[i] != null && deferredActors[i].actorId == id) {
				return deferredActors[i];
			}
		}
		return null;
	}

	/**
	 * Packs one actor into its 14-byte slot; posX and posY are narrowed to shorts.
	 */
	public static void saveActorState(Actor actor, int slot) {
		actorSaveData[slot * 14] = (byte) actor.state;
		actorSaveData[slot * 14 + 1] = (byte) actor.frame;
		writeShort(actorSaveData, slot * 14 + 2, (short) actor.posX);
		writeShort(actorSaveData, slot * 14 + 4, (short) actor.posY);
		writeInt(actorSaveData, slot * 14 + 6, actor.mode);
		writeInt(actorSaveData, slot * 14 + 10, actor.flags2);
	}

	private static void loadActorState(Actor actor, int slot) {
		actor.state = actorSaveData[slot * 14];
		actor.frame = actorSaveData[slot * 14 + 1];
		actor.posX = readShort(actorSaveData, slot * 14 + 2);
		actor.posY = readShort(actorSaveData, slot * 14 + 4);
		actor.mode = readInt(actorSaveData, slot * 14 + 6);
		actor.flags2 = readInt(actorSaveData, slot * 14 + 10);
	}

	/**
	 * Builds the level's actors from the map records, each a count byte followed by that many
	 * little-endian shorts. Types 0 and 53 are not pooled, and the first of them becomes the hero.
	 */
	private static void spawnActors(boolean fromSave) {
		Actor.chainCount = 0;
		byte[] source;
		int offset;
		// A checkpoint exists when its first short is non-zero. It then supplies the hero's skin
		// and rank, otherwise they come from the save record for this character and stage.
		if (fromSave && readShort(Actor.checkpointData, 0) != 0) {
			heroSkin = readByte(Actor.checkpointData, 14);
			source = Actor.checkpointData;
			offset = 15;
		} else {
			heroSkin = readByte(saveBuffer, 14 + characterIndex);
			source = saveBuffer;
			offset = 17 + characterIndex * 7 + stageIndex;
		}
		heroRank = readByte(source, offset);
		short[] params = new short[30];
		int pos = 0;
		Actor.resetStatics();
		Actor.eventCount = 0;
		// A fresh start clears the per-slot save flags; a restore keeps them so removed actors
		// stay removed.
		if (!fromSave) {
			Actor.resetEvents();
			for (int slot = 0; slot < maxActors; slot++) {
				actorSaveFlags[slot] = 0;
			}
			lastSlotA = -1;
			lastSlotB = -1;
		}
		int saveIndex = 0;
		Actor.itemTotal = 0;
		while (pos < actorRecords.length) {
			byte count = actorRecords[pos++];
			for (int k = 0; k < count; k++) {
				params[k] = (short) ((actorRecords[pos++] & 0xff) + (actorRecords[pos++] << 8));
			}
			// A record that Actor.addEvent takes as an event builds no actor.
			if (Actor.addEvent(params, fromSave)) {
				continue;
			}
			Actor actor;
			// Save slots are numbered in map order, so a restore pairs each record with the same
			// slot as long as the map data and addEvent give the same results.
			if ((actor = new Actor(count, params)).kind != 0 && actor.kind != 53) {
				actor.saveSlot = saveIndex++;
				// On restore an actor whose stored state byte is -99 is not recreated; the others
				// take back their state, frame, position, param and flags. Type 49 is not
				// restored: it is re-saved, keeping only whether its old param was non-zero.
				if (fromSave && actor.kind != 49) {
					if (actorSaveData[(saveIndex - 1) * 14] == -99) {
						continue;
					}
					loadActorState(actor, saveIndex - 1);
				} else {
					if (actor.kind == 49 && fromSave && readInt(actorSaveData, (saveIndex - 1) * 14 + 6) != 0) {
						actor.mode = 1;
						actor.flags2 |= 0x10;
					}
					saveActorState(actor, saveIndex - 1);
				}
			}
			if (actor.kind != 0 && actor.kind != 53) {
				addActor(actor);
				actors[actorCount - 1].saveSlot = saveIndex - 1;
				continue;
			}
			// Only the first unpooled actor is kept as the hero; later ones are built but
			// discarded.
			if (player == null) {
				player = actor;
			}
		}
	}

	/**
	 * Empties the pool and the hero references, and also reverts any wall tiles written through
	 * setFocusActor.
	 */
	private static void clearActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].clearCache();
				actors[i] = null;
			}
		}
		actorCount = 0;
		freeCount = 0;
		player = null;
		focusActor = null;
		toastText = null;
		undoTileWrites();
	}

	/**
	 * Loads the font sprite as entry 0 of the open pack and sets up image cache 1 with 35 entries.
	 */
	private static void loadFont() throws Exception {
		fontSprite = loadSprite(0);
		fontSprite.prepare(1);
		FrameTable.initCache(1, 35);
	}

	/**
	 * Entry 0 of the stage pack holds the actor records and entry 10 the cutscene scripts; the
	 * pack is closed before the scripts are parsed.
	 */
	private static void loadStageData(int stage) throws Exception {
		openResource(mapFileNames[stage]);
		byte[] entities = readEntry(0);
		byte[] scripts = readEntry(10);
		closeResource();
		actorRecords = entities;
		parseScripts(scripts);
	}

	private static void markUsedSprites() {
		for (int i = 0; i < 51; i++) {
			usedSprites[i] = 0;
		}
		short[] params = new short[30];
		int pos = 0;
		while (pos < actorRecords.length) {
			byte count = actorRecords[pos++];
			for (int k = 0; k < count; k++) {
				params[k] = (short) ((actorRecords[pos++] & 0xff) + (actorRecords[pos++] << 8));
			}
			// Walks the same record format as spawnActors; params[0] is the actor type, and
			// Actor.animCodes gives the sprite it needs (-1 for none).
			if (params[0] < Actor.animCodes.length && Actor.animCodes[params[0]] != -1) {
				usedSprites[Actor.animCodes[params[0]]] = 1;
			}
		}
	}

	// Performs one step of level loading per frame; returns true once everything is loaded.
	private static boolean loadStep(int step) {
		Actor.levelReady = false;
		try {
			// Step 1 also drops the credits bank and loads bank 3 plus this stage's dialogue bank.
			if (step == 1) {
				textTable[1] = null;
				openResource("/10");
				loadTextBank(3);
				loadTextBank(4 + stageIndex);
				closeResource();
				return false;
			}
			if (step == 2) {
				createTileBuffer();
				return false;
			}
			if (step == 3) {
				loadMap(stageIndex);
				return false;
			}
			// Steps 4 to 7 map to loadTileStep steps 0 to 3, and step 3 there only requests a
			// collection.
			if (step < 8) {
				loadTileStep(step - 4);
				return false;
			}
			if (step == 8) {
				loadStageData(stageIndex);
				return false;
			}
			if (step == 9) {
				openResource("/2");
				markUsedSprites();
				return false;
			}
			// Steps 10 to 60 each load at most one flagged sprite (id = step - 10) from "/2",
			// which step 9 left open. Sprite 45 is loaded only while Actor.bossActive is off, and
			// sprite 0 only once per session.
			if (step < 61) {
				int spriteId;
				if ((spriteId = step - 10) == -1 || usedSprites[spriteId] != 1) {
					return false;
				}
				if (spriteId == 45) {
					if (!Actor.bossActive) {
						sprites[spriteId] = loadSprite(spriteId);
					}
					return false;
				}
				if (spriteId != 0 || heroSpriteBuilt == 0) {
					sprites[spriteId] = loadSprite(spriteId);
				}
				// All sprites except 0, 2, 16 and 45 are prepared right after loading.
				if (spriteId != 0 && spriteId != 2 && spriteId != -1 && spriteId != 16 && spriteId != 45) {
					sprites[spriteId].prepare(0);
				}
				return false;
			}
			if (step == 61 || step == 62 || step == 63 || step == 64 || step == 65 || step == 66) {
				return false;
			}
			if (step == 67) {
				sprites[12] = loadSprite(12);
				return false;
			}
			if (step == 68) {
				closeResource();
				FrameTable.initCache(0, 60);
				return false;
			}
			if (step == 69 || step == 70) {
				return false;
			}
			// Steps 71 to 75 cut the modules that these stages need and free the raw data of the
			// listed sprites.
			if (step == 71) {
				if (sprites[0] != null && heroSpriteBuilt == 0) {
					heroSpriteBuilt = 1;
					sprites[0].cutModules(0, 0, -1, -1);
					sprites[0].freeData();
				}
				if (sprites[40] != null) {
					if (stageIndex != 0 && stageIndex != 1 && stageIndex != 4) {
						if (stageIndex != 2 && stageIndex != 5) {
							sprites[40].cutModules(0, 0, 30, -1);
						}
						return false;
					}
					sprites[40].cutModules(0, 0, -1, -1);
					sprites[40].freeData();
				}
				return false;
			}
			if (step == 72) {
				return false;
			}
			if (step == 73) {
				sprites[12].cutModules(0, 0, -1, -1);
				sprites[12].freeData();
				return false;
			}
			if (step == 74) {
				if (sprites[16] != null && stageIndex != 1 && stageIndex != 4) {
					sprites[16].cutModules(0, 0, -1, -1);
					sprites[16].freeData();
					if (!Actor.bossActive) {
						sprites[45].cutModules(0, 0, -1, -1);
						if (stageIndex == 2) {
							sprites[45].cutModules(1, 0, -1, -1);
						}
						sprites[45].freeData();
						return false;
					}
				}
				return false;
			}
			if (step == 75) {
				if (sprites[35] != null) {
					sprites[35].cutModules(0, 0, -1, -1);
					sprites[35].cutModules(1, 0, -1, -1);
					sprites[35].freeData();
				}
				return false;
			}
			if (step == 76 || step == 77) {
				return false;
			}
			// Actors are spawned last, once every sprite they reference is loaded.
			if (step == 79) {
				spawnActors(false);
				closeResource();
				return false;
			}
			if (step < 80) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Frees everything tied to the current level: actors, map, scripts, tile sprites, the image
	 * cache, the stage text banks and most sprites.
	 */
	private static void unloadLevel() {
		clearActors();
		actorRecords = null;
		spareActorB = null;
		Actor.resetStatics();
		clearScripts();
		collectGarbage();
		clearMap();
		Actor.focusTarget = null;
		focusActor = null;
		pendingCameraY = 0;
		pendingCameraX = 0;
		clampLeft = 0;
		clampRight = 0;
		clampTop = 0;
		clampBottom = 0;
		Actor.scriptFlag = false;
		Actor.scriptCounter = 0;
		Actor.scriptTimer = 0;
		tileSprites[0] = null;
		tileSprites[1] = null;
		if (FrameTable.imageCache[1] != null) {
			for (int i = 0; i < FrameTable.imageCache[1].length; i++) {
				FrameTable.imageCache[1][i] = null;
			}
		}
		if (hudActorA != null) {
			hudActorA.frames = null;
			hudActorA = null;
		}
		if (spareActorB != null) {
			spareActorB.frames = null;
			spareActorB = null;
		}
		// Sprites 0 and 2 survive: sprite 2 is used by the menus and HUD, and sprite 0 is loaded
		// only once.
		for (int i = 0; i < 51; i++) {
			if (sprites[i] != null && i != 2 && i != 0) {
				sprites[i] = null;
			}
		}
		cameraVelX = 0;
		cameraVelY = 0;
		for (int i = 0; i < maxActors; i++) {
			if (drawOrder[i] != null) {
				drawOrder[i].frames = null;
				drawOrder[i] = null;
			}
		}
		for (int bank = 4; bank < 11; bank++) {
			unloadText(bank);
		}
		if (cameraTarget != null) {
			cameraTarget.frames = null;
		}
		cameraTarget = null;
		spareActorA = null;
		followTimer = 0;
		partnerActor = null;
		FrameTable.clearCache(0);
		System.gc();
	}

	/**
	 * Starts the current stage without the loading screen. fromSave restores the hero and counters
	 * from the checkpoint when one exists; otherwise the stage starts fresh and the checkpoint is
	 * cleared.
	 */
	private static void startLevel(boolean fromSave) {
		Actor.levelReady = false;
		edgeHit = false;
		Actor.stateLocked = false;
		stopMusic();
		clearActors();
		spawnActors(fromSave);
		if (fromSave) {
			// Checkpoint layout: flag at 0, hero x at 2, y at 4, facing at 6, kills at 8, items at
			// 10, seconds at 12, then skin at 14 and rank at 15. The hero must already exist, so
			// this follows spawnActors.
			if (readShort(Actor.checkpointData, 0) != 0) {
				player.posX = readShort(Actor.checkpointData, 2);
				player.posY = readShort(Actor.checkpointData, 4);
				if (stageKinds[stageIndex] == 4) {
					cameraX = Actor.saveIndex;
					cameraY = Actor.saveCount;
				}
				player.resetPhysics();
				player.setState(0);
				player.facingLeft = readShort(Actor.checkpointData, 6) == 1;
				statCounters[0] = readShort(Actor.checkpointData, 8);
				statCounters[3] = readShort(Actor.checkpointData, 10);
				statCounters[2] = readShort(Actor.checkpointData, 12) * 1000;
			} else {
				resetStats();
			}
			// statCounters[1] counts every start made from a checkpoint.
			incrementStat(1);
		} else {
			resetStats();
			writeShort(Actor.checkpointData, 0, (short) 0);
		}
		resetHeroStats();
		if (fromSave) {
			fadeCounter = -1;
		}
		Actor.scriptFlag = false;
		Actor.scriptCounter = 0;
		Actor.scriptTimer = 0;
		clampLeft = 0;
		clampRight = 0;
		clampTop = 0;
		clampBottom = 0;
		// Scripts are rewound and the camera is snapped only after the hero has its final
		// position.
		resetScripts();
		resetCamera();
		createHudActors();
		flashFrames = 0;
		shakeFrames = 0;
		Actor.focusTarget = null;
		Actor.bossMode = false;
		focusActor = null;
		pendingCameraY = 0;
		pendingCameraX = 0;
		followTimer = 0;
		partnerActor = null;
		setScreen(8);
		Actor.loadedFromSave = fromSave;
	}

	/**
	 * Restores the hero to full health for its skin and marks the HUD for repaint. It also sets
	 * fadeCounter to 0, which starts the three-frame fade in paint.
	 */
	private static void resetHeroStats() {
		// Every three skin levels add 12 health. For example, skin 4 gives 92 maximum health, a
		// bar width of 67 and barOffset 1.
		maxHealth = (byte) (80 + 12 * (heroSkin / 3));
		barMaxWidth = maxHealth - 25;
		barOffset = heroSkin % 3;
		player.health = maxHealth;
		barFlashA = 0;
		barFlashB = 0;
		fadeCounter = 0;
		Actor.stateLocked = false;
		edgeHit = false;
		hudDirty = true;
		hudDirtyBar = true;
		hudDirtyItems = true;
		Actor.hitFlag = false;
	}

	/**
	 * Reads a layer entry, then the following entry's two shorts as the map size; each call
	 * overwrites mapCols and mapRows.
	 */
	private static byte[] readLayer(int entry) throws Exception {
		byte[] data = readEntry(entry);
		seekEntry(entry + 1);
		mapCols = readU16();
		mapRows = readU16();
		return data;
	}

	private static byte[] readChunk(int entry) throws Exception {
		return readEntry(entry);
	}

	/**
	 * The map size comes from the last layer read. Cells of -1 in the collision layer become 0,
	 * and the undo stack is emptied because it referred to the previous map.
	 */
	private static void loadMap(int stage) throws Exception {
		openResource(mapFileNames[stage]);
		tileMap = readLayer(1);
		tileImageData[0] = readLayer(4);
		tileAttrData[0] = readChunk(6);
		tileImageData[1] = readLayer(7);
		tileAttrData[1] = readChunk(9);
		worldWidth = mapCols * 12;
		tileCols = mapCols;
		tileRows = mapRows;
		worldHeight = mapRows * 12;
		closeResource();
		for (int i = 0; i < tileMap.length; i++) {
			if (tileMap[i] == -1) {
				tileMap[i] = 0;
			}
		}
		undoCount = -1;
	}

	private static void clearMap() {
		tileImageData[0] = null;
		tileImageData[1] = null;
		tileAttrData[0] = null;
		tileAttrData[1] = null;
		tileMap = null;
	}

	/**
	 * Anything outside the map, including a negative column, a row above the top, or a row past
	 * the bottom, reads as tile 20.
	 */
	public static int tileAt(int col, int row) {
		if (col >= 0 && col < mapCols && row < mapRows) {
			if (row < 0) {
				return 20;
			}
			return tileMap[col + row * mapCols];
		}
		return 20;
	}

	/**
	 * Fills randTableUnused with 256 ints from entry 0 of "/12".
	 */
	private static void loadRandTable() throws Exception {
		openResource("/12");
		seekEntry(0);
		randTableUnused = new int[256];
		for (int i = 0; i < 256; i++) {
			randTableUnused[i] = readInt32();
		}
		closeResource();
	}

	/**
	 * For high greater than low, returns a value from low up to high - 1. For example, (3, 7)
	 * gives 3 plus a remainder modulo 4. Equal bounds return high.
	 */
	public static int random(int low, int high) {
		if (high != low) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value *= -1;
			}
			return low + value % (high - low);
		}
		return high;
	}

	// Octagonal approximation of the length of (dx, dy).
	public static int distance(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int smaller = dx > dy ? dy : dx;
		// Computes max + 0.375*min using shifts. For example, (30, 40) gives 70 - 15 - 7 + 3 = 51,
		// against the exact 50.
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
	}

	/**
	 * Loads a sprite from the given entry of the open pack. If parsing fails it draws an error
	 * message and still returns the unfilled FrameTable.
	 */
	private static FrameTable loadSprite(int entry) throws Exception {
		FrameTable sprite = new FrameTable();
		try {
			sprite.load(readEntry(entry), 0);
		} catch (Exception ex) {
			graphics.setColor(0);
			graphics.fillRect(0, 220, 80, 18);
			graphics.setColor(16777215);
			graphics.drawString("Loi load Sprite", 4, 48, 24);
		}
		return sprite;
	}

	public static FrameTable getSprite(int index) {
		return sprites[index];
	}

	private static void loadTextBank(int bank) throws Exception {
		parseText(bank, readEntry(bank));
	}

	private static void unloadText(int bank) {
		clearText(bank);
	}

	/**
	 * Bank format: a 4-byte little-endian count, that many 2-byte lengths, then the string bytes.
	 */
	private static void parseText(int bank, byte[] data) {
		if (data == null) {
			return;
		}
		try {
			InputStream stream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(stream);
			DataInputStream lineInput = null;
			int count;
			short[] lengths = new short[count = input.read() & 0xff | (input.read() & 0xff) << 8
					| ((input.read() & 0xff) << 16 | (input.read() & 0xff) << 24)];
			for (int i = 0; i < count; i++) {
				lengths[i] = (short) (input.read() & 0xff | (input.read() & 0xff) << 8);
			}
			textTable[bank] = new String[count];
			for (int i = 0; i < count; i++) {
				short length;
				byte[] raw = new byte[length = lengths[i]];
				// Each string gets a 2-byte big-endian length prefix so DataInputStream.readUTF
				// can decode it as modified UTF-8.
				byte[] utf = new byte[length + 2];
				input.read(raw, 0, length);
				utf[0] = (byte) (raw.length >> 8);
				utf[1] = (byte) raw.length;
				System.arraycopy(raw, 0, utf, 2, raw.length);
				stream = new ByteArrayInputStream(utf);
				lineInput = new DataInputStream(stream);
				textTable[bank][i] = lineInput.readUTF();
			}
			input.close();
			stream.close();
			if (lineInput != null) {
				lineInput.close();
			}
		} catch (Exception ex) {
		}
	}

	private static void clearText(int bank) {
		textTable[bank] = null;
	}

	private static String getText(int bank, int index) {
		return textTable[bank][index];
	}

	/**
	 * Writers store values little-endian and return the offset just after the written bytes, so
	 * calls can be chained.
	 */
	static int writeByte(byte[] data, int offset, int value) {
		data[offset++] = (byte) value;
		return offset;
	}

	static int writeShort(byte[] data, int offset, short value) {
		data[offset++] = (byte) (value & 0xff);
		data[offset++] = (byte) (value >>> 8 & 0xff);
		return offset;
	}

	private static int writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value & 0xff);
		data[offset++] = (byte) (value >>> 8 & 0xff);
		data[offset++] = (byte) (value >>> 16 & 0xff);
		data[offset++] = (byte) (value >>> 24 & 0xff);
		return offset;
	}

	static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	/**
	 * The result is a short, so stored values above 32767 read back negative.
	 */
	private static short readShort(byte[] data, int offset) {
		return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
	}

	private static int readInt(byte[] data, int offset) {
		return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
	}

	// Resource packs are split into banks: "/name", "/name.1", "/name.2", ...
	private static void openResource(String path) throws Exception {
		// Opening the pack that is already current does nothing. Otherwise the header is read: the
		// entry count, the bank count, and each bank's first entry index, all as u16, followed by
		// bank 0's offset table.
		if (resourcePath != null && path.compareTo(resourcePath) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		resourcePath = path;
		resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
		entryCount = (short) readU16();
		bankCount = (short) readU16();
		bankFirstEntries = new short[bankCount];
		for (int i = 0; i < bankCount; i++) {
			bankFirstEntries[i] = (short) readU16();
		}
		bankIndex = 0;
		// resourcePos now counts every header byte read, so the offsets in the table are measured
		// from the start of the file.
		readBankIndex();
	}

	private static void readBankIndex() throws Exception {
		int entries;
		// The bank holds the entries between its first index and the next bank's, or the total for
		// the last bank, and one offset more is read as an end marker. For example, 12 entries
		// with banks starting at 0 and 8 give bank 1 four entries and five offsets.
		entryOffsets = new int[(entries = (bankIndex == bankCount - 1 ? entryCount : bankFirstEntries[bankIndex + 1])
				- bankFirstEntries[bankIndex]) + 1];
		for (int i = 0; i < entries + 1; i++) {
			entryOffsets[i] = readInt32();
		}
	}

	/**
	 * Closing resets the position to 0, so the next read reopens the file from its start.
	 */
	private static void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		resourcePos = 0;
		System.gc();
	}

	private static int seekEntry(int entry) throws Exception {
		int bank;
		// Picks the last bank whose first entry is not after the requested one.
		for (bank = bankCount - 1; bank >= 0 && bankFirstEntries[bank] > entry; bank--) {
		}
		// Switching to bank 0 reopens the base file and skips its header so the offset table can
		// be read again; other banks are separate files whose table starts at byte 0.
		if (bankIndex != bank) {
			bankIndex = bank;
			closeResource();
			if (bankIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
				readU16();
				readU16();
				for (int i = 0; i < bankCount; i++) {
					readU16();
				}
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + bankIndex);
			}
			readBankIndex();
		} else if (resourceStream == null) {
			if (bankIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + bankIndex);
			}
		}
		int local = entry - bankFirstEntries[bankIndex];
		int offset = entryOffsets[local];
		int length = entryOffsets[local + 1] - entryOffsets[local] - 1;
		seekTo(offset);
		// Each entry starts with one byte that is read and discarded here, so the returned length
		// is the offset difference minus 1.
		readRaw();
		return length;
	}

	/**
	 * Returns null for a negative length; otherwise reads the whole entry at the current position.
	 */
	private static byte[] readEntry(int entry) throws Exception {
		int length;
		if ((length = seekEntry(entry)) < 0) {
			return null;
		}
		byte[] data = new byte[length];
		readFully(data, 0, data.length);
		return data;
	}

	/**
	 * The stream only moves forward: a target behind the current position reopens the file and
	 * skips from 0, and a target ahead skips the difference.
	 */
	private static void seekTo(int offset) throws Exception {
		if (resourcePos == offset) {
			return;
		}
		if (resourcePos > offset) {
			closeResource();
			if (bankIndex == 0) {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			} else {
				resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath + "." + bankIndex);
			}
		} else {
			offset -= resourcePos;
		}
		skipBytes(offset);
	}

	/**
	 * Skips by reading into a shared 256-byte scratch buffer, because the position must be counted
	 * exactly.
	 */
	private static void skipBytes(int count) throws Exception {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readFully(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	/**
	 * End of stream returns -1 without advancing resourcePos.
	 */
	private static int readRaw() throws Exception {
		int value;
		if ((value = resourceStream.read()) >= 0) {
			resourcePos++;
		}
		return value;
	}

	private static int readU16() throws Exception {
		return readRaw() & 0xff | (readRaw() & 0xff) << 8;
	}

	private static int readInt32() throws Exception {
		return readRaw() & 0xff | (readRaw() & 0xff) << 8 | ((readRaw() & 0xff) << 16 | (readRaw() & 0xff) << 24);
	}

	/**
	 * Loops until the requested byte count has arrived, because read may return fewer bytes.
	 */
	private static int readFully(byte[] data, int offset, int length) throws Exception {
		int pos = offset;
		int remaining = length;
		while (remaining > 0) {
			int read = resourceStream.read(data, pos, remaining);
			remaining -= read;
			pos += read;
		}
		resourcePos += length;
		return length;
	}

	private static String getMenuLabel(int menu, int index) {
		return getText(0, menuItems[menu][index]);
	}

	/**
	 * Draws a menu's header and items. Menus 0 and 3 hide promo entries whose feature is off;
	 * hidden items neither occupy a row nor advance the highlight slot, so visible items stay
	 * packed.
	 */
	private static void drawMenuItems(int menu, int centerX, int top) {
		if (menuHeaderIds[menu] != -1) {
			fontSprite.palette = 2;
			fontSprite.drawText(graphics, getText(0, menuHeaderIds[menu]), 64, 18, 17);
		}
		fontSprite.palette = 0;
		if (menu == 2) {
			for (int row = 0; row < unlockedCount; row++) {
				int x = centerX;
				if (menuCursor == row) {
					drawMenuHighlight(top, row);
				}
				String label = getMenuLabel(menu, 0) + " " + (row + 1);
				fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
			}
		} else {
			int row = 0;
			int slot = -1;
			for (int item = 0; item < menuItems[menu].length; item++) {
				slot++;
				if (menu != 0 && menu != 3
						|| (promoEnabled || menuItems[menu][item] != 29 && menuItems[menu][item] != 99 && menuItems[menu][item] != 100)
						&& (altPromoEnabled || menuItems[menu][item] != 101)) {
					int x = centerX;
					// The highlight uses slot, the visible position, while the cursor is compared
					// with item, the index in menuItems.
					if (menuCursor == item) {
						drawMenuHighlight(top, slot);
					}
					if ((menu == 0 || menu == 3) && isFlagClear(0) && promoEnabled
							&& (menuItems[menu][item] == 29 || menuItems[menu][item] == 99 || menuItems[menu][item] == 100)) {
						fontSprite.palette = 2;
						if (screenTimer % 10 < 5) {
							sprites[2].drawSprite(graphics, 10, 108, 12 * row + top - FrameTable.iconHeight / 2, 0, 0, 0);
						}
					}
					String label = getMenuLabel(menu, item);
					fontSprite.palette = 0;
					if (menuCursor == item) {
						fontSprite.palette = 2;
					} else if (menu == 4) {
						// In the character list, a character whose unlock byte (6 + item - 1) is 0
						// gets font style 1.
						if (item > 0 && readByte(saveBuffer, 6 + item - 1) == 0) {
							fontSprite.palette = 1;
						}
					} else {
						fontSprite.palette = menuItems[menu][item] == 91 && readByte(saveBuffer, 3) == 0 ? 1 : 0;
					}
					if (menu == 5 && menuItems[menu][item] == 25) {
						fontSprite.drawText(graphics, label + ": " + getText(0, soundEnabled ? 23 : 24), x, 12 * row + top, 3);
					} else if (menu == 1 && menuItems[menu][item] == 25) {
						fontSprite.drawText(graphics, label + ": " + getText(0, soundEnabled ? 23 : 24), x, 12 * row + top, 3);
					} else if (menu != 5 && menu != 6) {
						if (menu == 4) {
							fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
						} else if (menu != 3 && menu != 0) {
							fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
						} else if (promoEnabled && (menuItems[menu][item] == 29 || menuItems[menu][item] == 99 || menuItems[menu][item] == 100)
								|| altPromoEnabled && menuItems[menu][item] == 101) {
							fontSprite.palette = menuCursor == item ? 2 : 3;
							if (altPromoEnabled && menuItems[menu][item] == 101) {
								fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
							} else {
								// Promo entries scroll horizontally inside a narrow clip.
								graphics.setClip(32, 0, 64, 160);
								// The label moves one pixel left per draw inside a 64-pixel clip
								// and restarts at x 128 after reaching 0.
								fontSprite.drawText(graphics, label, scrollX--, 12 * row + top, 3);
								graphics.setClip(0, 0, 128, 160);
								if (scrollX <= 0) {
									scrollX = 128;
								}
							}
							fontSprite.palette = 0;
						} else {
							fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
						}
					} else {
						fontSprite.drawText(graphics, label, x, 12 * row + top, 3);
					}
					row++;
				} else {
					slot--;
				}
			}
		}
		// A locked character selected in the list shows its hint text (33 + cursor - 1) under the
		// list.
		if (menu == 4 && menuCursor > 0 && readByte(saveBuffer, 6 + menuCursor - 1) == 0) {
			fontSprite.palette = 0;
			fontSprite.drawWrapped(graphics, getText(0, 33 + menuCursor - 1), 64, 110, 118, 3);
		}
		// The soft-key labels depend on the menu; locked characters and an empty reset option show
		// no select label.
		if (!confirmBoxOpen && !resetNoticeOpen) {
			if (menu == 4) {
				if (menuCursor != 0) {
					drawSoftKeys(getText(0, 19), readByte(saveBuffer, 6 + menuCursor - 1) == 0 ? "" : getText(0, 97));
					return;
				}
				drawSoftKeys(getText(0, 19), getText(0, 97));
			} else if (menu == 2) {
				drawSoftKeys(getText(0, 19), getText(0, 97));
			} else if (menu == 5) {
				if (menuCursor >= 1) {
					drawSoftKeys(getText(0, 19), menuItems[menu][menuCursor] == 91 && readByte(saveBuffer, 3) == 0 ? "" : getText(0, 97));
					return;
				}
				drawSoftKeys(getText(0, 19), getText(0, 20));
			} else {
				drawSoftKeys(menu != 1 && menu != 6 && menu != 5 ? "" : getText(0, 19), getText(0, 97));
			}
		}
	}

	/**
	 * Moves the cursor on the up and down masks; 16388 and 33024 each combine two key bits from
	 * mapKey. Menus 2 and 4 stop at both ends, and the others wrap.
	 */
	private static void moveMenuCursor(int count) {
		if (count <= 0) {
			return;
		}
		if (isKeyPressed(16388)) {
			if ((menuIndex == 2 || menuIndex == 4) && menuCursor <= 0) {
				return;
			}
			drawPending = true;
			// Adding count - 1 modulo count steps back with wrap-around; for example, with count
			// 9, cursor 0 goes to 8.
			menuCursor += count - 1;
			menuCursor %= count;
			if (menuIndex != 0 && menuIndex != 3) {
				return;
			}
			// In menus 0 and 3, hidden promo entries are skipped by one extra step in the
			// direction of travel.
			if (!altPromoEnabled && menuItems[menuIndex][menuCursor] == 101) {
				menuCursor += count - 1;
				menuCursor %= count;
			}
			if (promoEnabled || menuItems[menuIndex][menuCursor] != 29 && menuItems[menuIndex][menuCursor] != 99
					&& menuItems[menuIndex][menuCursor] != 100) {
				return;
			}
			menuCursor = menuCursor + count - 1;
		} else {
			if (!isKeyPressed(33024)) {
				return;
			}
			if (menuIndex == 2 && menuCursor >= unlockedCount - 1 || menuIndex == 4 && menuCursor >= menuItems[4].length - 1) {
				return;
			}
			drawPending = true;
			menuCursor++;
			menuCursor %= count;
			if (menuIndex != 0 && menuIndex != 3) {
				return;
			}
			if (!promoEnabled && (menuItems[menuIndex][menuCursor] == 29 || menuItems[menuIndex][menuCursor] == 99
					|| menuItems[menuIndex][menuCursor] == 100)) {
				menuCursor++;
				menuCursor %= count;
			}
			if (altPromoEnabled || menuItems[menuIndex][menuCursor] != 101) {
				return;
			}
			menuCursor = menuCursor + 1;
		}
		menuCursor %= count;
	}

	private static void drawMenuHighlight(int top, int row) {
		drawHighlightBar(top, row);
	}

	/**
	 * Highlight bar 12 pixels high, centred on the row's text line at top + 12*row, with a line
	 * just above and just below it.
	 */
	private static void drawHighlightBar(int top, int row) {
		graphics.setColor(9641502);
		graphics.fillRect(0, top + 12 * row - 6 + 1, 128, 12);
		graphics.setColor(11774007);
		graphics.drawLine(0, top + 12 * row - 6 + 1 - 1, 128, top + 12 * row - 6 + 1 - 1);
		graphics.drawLine(0, top + 12 * row - 6 + 1 + 12, 128, top + 12 * row - 6 + 1 + 12);
	}

	// Splits the cutscene blob into per-track byte arrays; the start offset of the keyframes is appended to each.
	private static void parseScripts(byte[] data) {
		// Format: a script count byte; per script a u16 id, a track count byte and two more bytes;
		// per track a kind byte, one byte, an extra u16 for kinds 2 and 3, then a u16 key count;
		// per key a u16 time, an op count byte and the ops. Parsing only walks the data to find
		// where each track ends.
		if (data == null) {
			return;
		}
		int pos = 0;
		pos++;
		short count;
		scriptTracks = new byte[count = data[0]][][];
		scriptIds = new short[count];
		trackPositions = new int[count][];
		for (int script = 0; script < count; script++) {
			scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
			pos += 2;
			byte tracks = data[pos++];
			pos += 2;
			scriptTracks[script] = new byte[tracks][];
			trackPositions[script] = new int[tracks];
			// Kind 2 keeps an actor id and kind 3 a spawn type in bytes 2 and 3 of the track;
			// runScripts reads them from there.
			for (int track = 0; track < tracks; track++) {
				int start = pos;
				byte kind = data[pos++];
				pos++;
				switch (kind) {
					case 2:
						pos += 2;
						break;
					case 3:
						pos += 2;
						break;
					default:
						break;
				}
				short keyCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				int keysStart = pos;
				for (int key = 0; key < keyCount; key++) {
					pos += 2;
					byte ops = data[pos++];
					for (int op = 0; op < ops; op++) {
						byte code;
						int base;
						int length;
						// Codes from 100 take their argument size from opLengths. Lower codes have
						// fixed sizes, and unknown lower codes have no arguments.
						if ((code = data[pos++]) >= 100) {
							base = pos;
							length = opLength(code);
						} else {
							switch (code) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41:
									pos += 2;
									pos += 2;
									continue;
								case 22:
									pos += 2;
									continue;
								case 23:
								case 24:
								case 43:
								case 44:
									pos += 4;
									continue;
								case 25:
									pos += 2;
									continue;
								case 32:
								case 42:
									pos++;
									continue;
								case 34:
								case 35:
								case 36:
									base = pos;
									// Codes 34 to 36 carry a target id and one to three argument
									// shorts. For example, code 35 gives ((1 % 3) + 1) * 2 + 2 = 6
									// bytes.
									length = ((code - 34) % 3 + 1 << 1) + 2;
									break;
								case 37:
								case 38:
								case 39:
									base = pos;
									// Codes 37 to 39 carry one to three argument shorts without a
									// target; code 37 gives 2 bytes.
									length = (code - 34) % 3 + 1 << 1;
									break;
								default:
									continue;
							}
						}
						pos = base + length;
					}
				}
				// The track's bytes are copied with two extra bytes that store the offset of its
				// first key, so resetScripts can rewind the track.
				int size = pos - start;
				scriptTracks[script][track] = new byte[size + 2];
				trackPositions[script][track] = keysStart - start;
				System.arraycopy(data, start, scriptTracks[script][track], 0, size);
				scriptTracks[script][track][size] = (byte) (trackPositions[script][track] & 0xff);
				scriptTracks[script][track][size + 1] = (byte) (trackPositions[script][track] >> 8 & 0xff);
			}
		}
		scriptTimers = new short[count];
		resetScripts();
	}

	/**
	 * Marks every script idle and puts each track's read position back at its first key, using the
	 * offset stored after the track.
	 */
	public static void resetScripts() {
		scriptsPaused = false;
		queuedScript = -1;
		if (scriptTimers != null) {
			for (int i = 0; i < scriptTimers.length; i++) {
				scriptTimers[i] = -1;
			}
		}
		if (scriptIds != null) {
			for (int script = 0; script < scriptIds.length; script++) {
				byte[][] tracks = scriptTracks[script];
				for (int track = 0; track < tracks.length; track++) {
					byte[] trackData = tracks[track];
					trackPositions[script][track] = (trackData[trackData.length - 2] & 0xff) + (trackData[trackData.length - 1] << 8 & 0xff);
				}
			}
		}
	}

	private static void clearScripts() {
		scriptTracks = null;
		scriptIds = null;
		scriptTimers = null;
		trackPositions = null;
	}

	/**
	 * Starts a script at frame 0. During a blocking script the camera is held, input is dropped
	 * and the hero's motion is zeroed.
	 */
	public static void startScript(int script) {
		if (busyFlag) {
			cameraHold = true;
			clearInput();
			player.accelX = 0;
			player.velocityX = 0;
			player.accelY = 0;
			player.velocityY = 0;
		}
		scriptTimers[script] = 0;
		// Starting a script other than the queued follow-up marks the queue -2, which makes opcode
		// 101 leave it empty.
		if (queuedScript >= 0 && script != queuedScript) {
			queuedScript = -2;
		}
		Actor.accumulator = 0;
	}

	/**
	 * Marks the script finished; the camera hold ends only when no script is still running, and
	 * spawned script actors are forgotten.
	 */
	private static void stopScript(int script) {
		boolean allDone = true;
		scriptTimers[script] = -2;
		for (int i = 0; i < scriptTimers.length; i++) {
			if (scriptTimers[i] >= 0) {
				allDone = false;
			}
		}
		if (allDone) {
			cameraHold = false;
		}
		clearDeferred();
	}

	public static int findScript(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A script is running when any timer is 0 or more. busyFlag is cleared whenever none is, or
	 * while scripts are paused.
	 */
	private static boolean isBusy() {
		if (scriptsPaused) {
			busyFlag = false;
			return false;
		}
		if (scriptTimers != null) {
			for (int i = 0; i < scriptTimers.length; i++) {
				if (scriptTimers[i] >= 0) {
					return true;
				}
			}
		}
		busyFlag = false;
		return false;
	}

	/**
	 * Advances every running script by one frame. For each track it runs the current key's ops,
	 * moves the camera or actor toward the key's target, and steps past the key once its time is
	 * reached. When all tracks end, the script stops and the queued follow-up starts.
	 */
	private static void runScripts() {
		if (scriptsPaused) {
			return;
		}
		cameraVelX = 0;
		cameraVelY = 0;
		Actor target = null;
		// The key with bit 131072 requests a skip, which updateGame performs by running scripts
		// until none remain.
		if (isKeyPressed(131072)) {
			skipScripts = true;
		}
		for (int script = 0; script < scriptIds.length; script++) {
			if (scriptTimers[script] >= 0) {
				boolean finished = true;
				byte[][] tracks = scriptTracks[script];
				// time is this frame's index; the stored counter moves on for the next call.
				short time = scriptTimers[script]++;
				for (int track = 0; track < tracks.length; track++) {
					Actor actor = null;
					byte[] trackData = tracks[track];
					if (trackPositions[script][track] < trackData.length - 2) {
						byte kind;
						// Track kind 2 drives an existing actor by id. Kind 3 drives a temporary
						// actor spawned once and found again through the id (type << 16) + (script
						// << 8) + track. Kind 1 drives the camera.
						switch (kind = trackData[0]) {
							case 2: {
								actor = findActor((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8));
								break;
							}
							case 3: {
								short spawnType;
								int deferredId;
								if ((actor = findDeferred(deferredId = ((spawnType = (short) ((trackData[2] & 0xff) + ((trackData[3] & 0xff) << 8))) << 16)
										+ (script << 8) + track)) == null) {
									player.spawn(0, spawnType, 0, 200);
									actor = Actor.spawned;
									Actor.spawned = null;
									actor.actorId = deferredId;
									actor.facingLeft = false;
									addDeferred(actor);
								}
								break;
							}
							default:
								break;
						}
						if (actor != null) {
							actor.scripted = true;
						}
						// Only the key at the track's read position is processed; its ops run
						// every frame until that key's time is reached.
						int pos = trackPositions[script][track];
						int destX = 0;
						int destY = 0;
						short moveEnd = -1;
						short keyTime = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
						pos += 2;
						byte ops = trackData[pos++];
						for (int op = 0; op < ops; op++) {
							byte code;
							if ((code = trackData[pos++]) >= 100) {
								pos += runOpcode(code, trackData, pos, time, keyTime);
							} else {
								switch (code) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										short valueX = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
										pos += 2;
										short valueY = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
										pos += 2;
										// Movement ops record a destination until their key time.
										// Code 12 treats the point as the view centre, codes 11
										// and 12 keep the camera target inside the world, and code
										// 21 with x -1 keeps the actor's x.
										if (time <= keyTime) {
											if (code == 21 && valueX == -1) {
												valueX = (short) actor.posX;
											}
											destX = valueX;
											destY = valueY;
											if (code == 12) {
												destX -= 64;
												destY -= 63;
											}
											if (code == 11 || code == 12) {
												if (destX < 0) {
													destX = 0;
												} else if (destX > worldWidth - 128) {
													destX = worldWidth - 128;
												}
												if (destY < 0) {
													destY = 0;
												} else if (destY > worldHeight - 127) {
													destY = worldHeight - 127;
												}
											}
											moveEnd = keyTime;
										}
										// A temporary actor whose first key is at time 0 is placed
										// at once instead of being moved.
										if (kind == 3 && time == 0 && keyTime == 0) {
											actor.posX = valueX;
											actor.posY = valueY;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										// State ops apply on and after their key time; code 22
										// stores a short, the others a byte read as 0 to 255.
										if (keyTime <= time) {
											int state = trackData[pos];
											if (code == 22) {
												state = (short) ((trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8));
											}
											if (state < 0) {
												state += 256;
											}
											actor.setState(state);
										}
										if (code == 22) {
											pos += 2;
											continue;
										}
										pos++;
										continue;
									case 23:
									case 43:
										// Flag ops set or clear bits taken from the argument's
										// upper part; facingLeft then mirrors flag bit 1.
										if (keyTime <= time) {
											int bits = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8)
													+ ((trackData[pos + 2] & 0xff) << 16) + ((trackData[pos + 3] & 0xff) << 24);
											actor.flags2 |= bits >> 16;
											actor.facingLeft = (actor.flags2 & 1) != 0;
										}
										pos += 4;
										continue;
									case 24:
									case 44:
										if (keyTime <= time) {
											int bits = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8)
													+ ((trackData[pos + 2] & 0xff) << 16) + ((trackData[pos + 3] & 0xff) << 24);
											actor.flags2 &= ~(bits >> 16);
											actor.facingLeft = (actor.flags2 & 1) != 0;
										}
										pos += 4;
										continue;
									case 25:
										pos += 2;
										continue;
									case 34:
									case 35:
									case 36: {
										int targetId = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8);
										pos += 2;
										target = findActor(targetId);
										break;
									}
									case 37:
									case 38:
									case 39:
										break;
									default:
										continue;
								}
								// For codes 34 to 39 the low part of the code gives 1 to 3
								// argument shorts, and the first is the event id. An event fires
								// on its exact key frame only when no target was given.
								int argCount = (code - 34) % 3 + 1;
								int eventId = -1;
								if (argCount >= 1) {
									eventId = (trackData[pos] & 0xff) + ((trackData[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 2) {
									pos += 2;
								}
								if (argCount >= 3) {
									pos += 2;
								}
								if (target != null) {
									target = null;
								} else if (keyTime == time) {
									onScriptEvent(eventId, argCount);
								}
							}
						}
						// Once the key's time is reached, the read position moves past the key.
						if (keyTime == time || keyTime < time) {
							trackPositions[script][track] = pos;
						}
						// A track whose read position reached the stored offset bytes is done; a
						// done kind-3 track removes its temporary actor.
						if (trackPositions[script][track] < trackData.length - 2) {
							finished = false;
						} else if (kind == 3) {
							removeActor(actor);
						}
						if (moveEnd >= 0) {
							if (kind == 1) {
								// Linear move over the frames left until the key: the remaining
								// distance is divided by keyTime - time + 1. For example, from 0
								// to 100 with key time 4, each of frames 0 to 4 moves 20.
								cameraVelX = (destX - cameraX) / (moveEnd - time + 1);
								cameraX += cameraVelX;
								cameraVelY = (destY - cameraY) / (moveEnd - time + 1);
								cameraY += cameraVelY;
							} else {
								actor.posX += (destX - actor.posX) / (moveEnd - time + 1);
								actor.posY += (destY - actor.posY) / (moveEnd - time + 1);
								actor.isOnScreen();
							}
						}
					}
				}
				if (finished) {
					stopScript(script);
					// A queued follow-up starts unless skipping, and the finished script's tracks
					// are rewound so it can run again.
					if (queuedScript >= 0 && !skipScripts) {
						startScript(queuedScript);
						byte[][] finishedTracks = scriptTracks[script];
						for (int track = 0; track < finishedTracks.length; track++) {
							byte[] entry = finishedTracks[track];
							trackPositions[script][track] = (entry[entry.length - 2] & 0xff) + (entry[entry.length - 1] << 8 & 0xff);
						}
					}
				}
			}
		}
	}

	/**
	 * Events with one argument do nothing; a two-argument event 3 opens screen 15.
	 */
	private static void onScriptEvent(int eventId, int argCount) {
		if (argCount == 1) {
			return;
		}
		if (argCount == 2) {
			switch (eventId) {
				case 3:
					setScreen(15);
					break;
				default:
					break;
			}
		}
	}

	private static int opLength(int code) {
		return opLengths[code - 100];
	}

	/**
	 * Runs a 100-series opcode, only on its exact key frame. It always returns the argument
	 * length, so the caller stays aligned with the track data on every frame.
	 */
	private static int runOpcode(int code, byte[] data, int pos, int time, int keyTime) {
		int length = opLength(code);
		if (time != keyTime) {
			return length;
		}
		// Every opcode except the dialog opcode restarts the idle timer used by drawDialog.
		if (105 != code) {
			idleStartTime = 0L;
		}
		switch (code) {
			case 100: {
				short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				findActor(id).moveTo(x, y);
				break;
			}
			case 101: {
				short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				// Queues a script to follow when the current one ends, unless the queue was
				// cancelled with -2, in which case it is emptied.
				if (queuedScript != -2) {
					queuedScript = findScript(id);
					break;
				}
				queuedScript = -1;
				break;
			}
			case 102: {
				short sound;
				// A negative sound id stops playback; every other id goes through the same
				// playSound path.
				if ((sound = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8))) < 0) {
					stopMusic();
					break;
				}
				if (sound < 12) {
					playSoundAlt(sound);
					break;
				}
				playSfx(sound);
				break;
			}
			case 103:
				stopMusic();
				break;
			case 104: {
				shake((short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)), true);
				break;
			}
			// Dialog opcode: mode 1 opens the title cards from bank 3, mode 3 opens speaker lines
			// that end on screen 15, other modes open speaker lines from the stage bank, and
			// negative modes then wait for a key.
			case 105: {
				short mode = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short first = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				pos += 2;
				short last = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
				// Mode 3 switches to screen 15 even while skipping; when not skipping, the dialog
				// screen replaces it below.
				if (mode == 3) {
					setScreen(15);
				}
				if (skipScripts) {
					break;
				}
				if (mode == 1) {
					if (!openDialog(8, 3, first, last)) {
						break;
					}
					skipScripts = false;
				} else if (mode == 3) {
					if (!openDialog(3, 4 + stageIndex, first, last)) {
						break;
					}
					skipScripts = false;
				} else {
					if (openDialog(2, 4 + stageIndex, first, last)) {
						skipScripts = false;
						setScreen(21);
					}
					// For a negative mode the lines are loaded as mode 2, then dialogMode is set
					// to the negative value so drawDialog waits for that mode's key.
					if (mode >= 0) {
						break;
					}
					skipScripts = false;
					dialogMode = mode;
				}
				setScreen(21);
				break;
			}
			default:
				break;
		}
		return length;
	}

	/**
	 * Clears the save record except bytes 0 and 1 and writes it with byte 3 left at 0, which later
	 * greys out the reset entry.
	 */
	private static void resetSave() {
		byte first = readByte(saveBuffer, 0);
		byte second = readByte(saveBuffer, 1);
		saveBuffer = new byte[512];
		writeByte(saveBuffer, 0, first);
		writeByte(saveBuffer, 1, second);
		writeByte(saveBuffer, 3, 0);
		unlockAllLevels = false;
		// resettingSave stops syncSave from setting byte 3 during this write.
		resettingSave = true;
		syncSave(true);
		resettingSave = false;
		soundOn = true;
	}

	/**
	 * The record store holds one 512-byte record with id 1. Writing creates it when missing,
	 * reading with no record leaves saveBuffer as it is, and any exception is ignored.
	 */
	public static void syncSave(boolean write) {
		try {
			RecordStore store = RecordStore.openRecordStore("pop.sav", true);
			// Ordinary writes also set byte 3, which marks that a save exists; writes from screens
			// 11 and 7 do not.
			if (write && !resettingSave && screenState != 11 && screenState != 7) {
				writeByte(saveBuffer, 3, 1);
			}
			if (store.getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return;
				}
				store.addRecord(saveBuffer, 0, 512);
			} else if (write) {
				store.setRecord(1, saveBuffer, 0, 512);
			} else {
				store.getRecord(1, saveBuffer, 0);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static boolean isFlagClear(int index) {
		return readByte(saveBuffer, index) == 0;
	}

	private static void setSaveFlag(int index) {
		writeByte(saveBuffer, index, 1);
		syncSave(true);
	}

	/**
	 * Maps a key code to one bit; the sign of the code is ignored. Masks used elsewhere combine
	 * these bits, for example 16388 = 16384 | 4 (codes 1 and 50), 65568 = 65536 | 32 (codes 5 and
	 * 53), and 327712 adds 262144 (code 6).
	 */
	private static int mapKey(int keyCode) {
		switch (Math.abs(keyCode)) {
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return 262144;
			case 7:
				return 131072;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	// Returns the index of the key sequence in comboTable that was just completed, or -1.
	private static int checkCheatCode() {
		// Shifts each new pressedNow value into a four-entry history and compares it with every
		// row of comboTable. After a match the history is discarded, so the same presses cannot
		// match twice.
		if (comboHistory == null) {
			comboHistory = new int[comboTable[0].length];
		}
		if (anyKeyPressed()) {
			for (int i = 0; i < comboHistory.length - 1; i++) {
				comboHistory[i] = comboHistory[i + 1];
			}
			comboHistory[comboHistory.length - 1] = pressedNow;
			for (int combo = 0; combo < comboTable.length; combo++) {
				boolean match = true;
				for (int k = 0; k < comboTable[combo].length; k++) {
					if (comboHistory[k] != comboTable[combo][k]) {
						match = false;
						break;
					}
				}
				if (match) {
					comboHistory = null;
					return combo;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves the keys collected since the last frame into pressedNow, remembers the last non-empty
	 * press for isKeyTapped, and counts how long the same held set has lasted.
	 */
	private static void latchKeys() {
		if (pressedNow != 0) {
			lastPressed = pressedNow;
			sinceLastPress = 0;
		}
		sinceLastPress++;
		// repeatCount becomes -1 when the held set changes and then rises once per frame while any
		// key is held.
		if (prevHeld != heldKeys) {
			repeatCount = -1;
		}
		if (prevHeld != 0) {
			repeatCount++;
		}
		prevHeld = heldKeys;
		pressedNow = pressedAcc;
		releasedFrame = releasedAcc;
		pressedAcc = 0;
		releasedAcc = 0;
	}

	/**
	 * Records the key's bit for the next latch. During gameplay fades with no script running,
	 * presses are ignored.
	 */
	protected final void keyPressed(int keyCode) {
		if (screenState == 8 && !isBusy() && fadeCounter != -1) {
			return;
		}
		pressedAcc |= mapKey(keyCode);
		// While the hero is in state 110 keys are not marked held, and in gameplay every pending
		// bit except 262144 is cleared, so only the pause key gets through.
		if (player != null && player.state == 110) {
			if (screenState == 8) {
				clearKeys(-262145);
			}
			return;
		}
		prevHeld |= pressedAcc;
		heldKeys |= pressedAcc;
	}

	/**
	 * A release clears every key released since the last latch from the held set.
	 */
	protected final void keyReleased(int keyCode) {
		releasedAcc |= mapKey(keyCode);
		heldKeys &= ~releasedAcc;
	}

	/**
	 * Tests prevHeld, which latchKeys copies from heldKeys each frame and keyPressed extends at
	 * once.
	 */
	public static boolean anyKeyHeld(int mask) {
		return (prevHeld & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (pressedNow & mask) != 0;
	}

	/**
	 * True for a second press of the same key set within four frames of the previous one. For
	 * example, a press on frame N and again on frame N + 2 counts.
	 */
	public static boolean isKeyTapped(int mask) {
		return (pressedNow & mask) != 0 && pressedNow == lastPressed && sinceLastPress < 5;
	}

	private static boolean anyKeyPressed() {
		return pressedNow != 0;
	}

	/**
	 * Clears every input state, including Actor's, so keys held across a screen change do not act
	 * twice.
	 */
	public static void clearInput() {
		heldKeys = 0;
		prevHeld = 0;
		pressedNow = 0;
		releasedFrame = 0;
		pressedAcc = 0;
		releasedAcc = 0;
		extraKeys = 0;
		Actor.clearFlags();
	}

	public static void clearKeys(int mask) {
		heldKeys &= ~mask;
		prevHeld &= ~mask;
		pressedNow &= ~mask;
		releasedFrame &= ~mask;
		pressedAcc &= ~mask;
		releasedAcc &= ~mask;
		extraKeys &= ~mask;
	}

	/**
	 * Scrolling text screen: credits on screens 6 and 24, the stage story on 20. The text moves up
	 * one pixel per frame, or three while a down key is held, and restarts from the bottom once it
	 * has scrolled out.
	 */
	private static void drawInfoScreen() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		String title = getText(0, 7);
		fontSprite.palette = 2;
		fontSprite.drawText(graphics, title, 64, 10, 3);
		fontSprite.palette = 0;
		graphics.setClip(0, 20, 128, textAreaHeight);
		String text = "222";
		if (screenState != 6 && screenState != 24) {
			if (screenState == 20) {
				text = getText(2, 7 + stageIndex);
			}
		} else {
			text = getText(1, 0);
		}
		// The story screen continues to loading, the final credits go to the promo screen or the
		// main menu, and back returns to the previous menu.
		boolean done = drawScrollingText(graphics, text, textScrollY, 20, textAreaHeight);
		textScrollY--;
		if (done) {
			textScrollY = textAreaBottom;
		}
		FrameTable.rangeStart = -1;
		FrameTable.rangeEnd = -1;
		fontSprite.palette = 0;
		graphics.setClip(0, 0, 128, 160);
		drawSoftKeys(screenState == 24 ? "" : getText(0, 19), screenState == 6 ? "" : getText(0, 18));
		if (isKeyPressed(262144) && screenState == 20) {
			setScreen(9);
			releaseTextBuffer();
			return;
		}
		if (isKeyPressed(327712) && screenState == 24) {
			setScreen(promoEnabled ? 27 : 2);
			releaseTextBuffer();
			return;
		}
		// Holding one of the down keys scrolls two pixels more this frame and skips the key checks
		// below.
		if (anyKeyHeld(33024)) {
			textScrollY -= 2;
			return;
		}
		if (isKeyPressed(131072) && screenState != 24) {
			popScreen();
			clearInput();
			releaseTextBuffer();
			if (screenState == 15) {
				setScreen(2);
				menuIndex = 3;
			}
		}
	}

	/**
	 * The text area is 120 pixels tall, starting at y 20, so its bottom is at 140.
	 */
	private static void createTextBuffer() {
		textAreaHeight = 120;
		textAreaBottom = 20 + textAreaHeight;
		textImage = Image.createImage(128, textAreaBottom);
		textGraphics = textImage.getGraphics();
		textBufferDirty = true;
	}

	private static void releaseTextBuffer() {
		textImage = null;
		textGraphics = null;
		System.gc();
	}

	// Renders one new line per call into a wrap-around image; returns true once the text has scrolled out.
	private static boolean drawScrollingText(Graphics target, String text, int scroll, int top, int height) {
		// The wrap height is one line more than the visible area: (120/12 + 1) * 12 = 132.
		int wrap = (textAreaHeight / 12 + 1) * 12;
		if (textBufferDirty) {
			splitLines(text);
			textBufferDirty = false;
		}
		int line;
		if ((line = (textAreaBottom - scroll) / 12) >= textLineCount + textAreaBottom / 12) {
			return true;
		}
		// Only the entering line is drawn, at slot line*12 % 132; the slot is cleared first
		// because it held an older line.
		int lineY = line * 12 % wrap;
		textGraphics.setColor(0);
		textGraphics.fillRect(0, lineY, 128, 12);
		// FrameTable.setTextRange limits drawText to that line's characters, so the whole string
		// can be passed in.
		FrameTable.setTextRange(textLineOffsets[line] + 1, textLineOffsets[line + 1]);
		fontSprite.drawText(textGraphics, text, 64, lineY + 2, 17);
		// The buffer is drawn at the scroll position modulo the wrap height, plus a second copy
		// 132 pixels lower when the first does not fill the area.
		int offset = (scroll - top) % wrap;
		target.drawImage(textImage, 0, offset + top, 20);
		if (offset + wrap < height) {
			target.drawImage(textImage, 0, offset + top + wrap, 20);
		}
		return false;
	}

	private static void createScreenBuffer() {
		textImage = Image.createImage(128, 160);
		textGraphics = textImage.getGraphics();
	}

	/**
	 * Clears the screen-sized buffer, draws the wrapped text into it and copies it to the screen.
	 */
	private static void drawTextBox(Graphics target, String text, int x, int y) {
		textGraphics.setColor(0);
		textGraphics.fillRect(0, 0, 128, 160);
		fontSprite.drawWrapped(textGraphics, text, x, y, 126, 3);
		target.drawImage(textImage, 0, 0, 0);
	}

	private static void releaseScreenBuffer() {
		textImage = null;
		textGraphics = null;
		System.gc();
	}

	// Breaks text at '^' or at the last space before 21 characters; offsets go to textLineOffsets.
	private static void splitLines(String text) {
		int count = 0;
		int run = 0;
		int length = text.length();
		int[] breaks = new int[400];
		for (int i = 0; i < textLineOffsets.length; i++) {
			textLineOffsets[i] = 0;
		}
		textLineOffsets[0] = -1;
		textLineCount = 0;
		for (int i = 0; i < length; i++) {
			// A '^' forces a break when the current line has at most 21 characters.
			if (text.charAt(i) == '^' && run <= 21) {
				breaks[count++] = i;
				textLineOffsets[count] = i;
				run = 0;
			} else {
				// Past 21 characters, the scan steps back to the last space after the previous
				// break. With no space, it breaks exactly run characters after that break.
				if ((text.charAt(i) == '^' || text.charAt(i) == ' ' || i == length - 1) && run > 21) {
					do {
						i--;
					} while (text.charAt(i) != ' ' && i > (count > 0 ? breaks[count - 1] : 0));
					if (i == (count > 0 ? breaks[count - 1] : 0)) {
						i = (count > 0 ? breaks[count - 1] : 0) + run;
					}
					breaks[count++] = i;
					textLineOffsets[count] = i;
					run = 0;
					continue;
				}
				run++;
			}
		}
		// The final line ends at the text length.
		breaks[count++] = length;
		textLineOffsets[count] = text.length();
		textLineCount = count;
	}

	private static void loadSounds() {
		try {
			openResource("/13");
			for (int i = 0; i < 30; i++) {
				soundData[i] = readEntry(i);
			}
			closeResource();
		} catch (Exception ex) {
		}
	}

	/**
	 * Plays a sound when sound is enabled. Sounds 18, 13 and 27 are limited to one start per three
	 * seconds, and sound 6 loops 100 times.
	 */
	private static void playSound(int sound, int loops) {
		if (sound >= 0 && sound < 30 && soundEnabled) {
			if (sound == 18 || sound == 13 || sound == 27) {
				if (System.currentTimeMillis() - lastLimitedSoundTime <= 3000L) {
					return;
				}
				lastLimitedSoundTime = System.currentTimeMillis();
			}
			// A sound whose priority is above the priority of the started musicTrack is not
			// played.
			if (musicTrack != -1 && soundPriority[sound] > soundPriority[musicTrack] && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
				return;
			}
			if (sound == 6) {
				loops = 100;
			}
			soundManager.play(sound, loops, false);
		}
	}

	static void playSound(int sound) {
		playSound(sound, 1);
	}

	private static void stopAllSounds() {
		soundManager.stop();
	}

	public static void playSfx(int sound) {
		playSound(sound);
	}

	private static void playSoundAlt(int sound) {
		playSound(sound);
	}

	static void playSoundOnce(int sound) {
		playSound(sound);
	}

	public static void playEffect(int sound) {
		playSound(sound);
	}

	private static void stopMusic() {
		stopAllSounds();
	}

	/**
	 * Loads the lines for dialog mode. Modes 0, 4, 5 and 7 take one line, mode 8 takes two (first
	 * and last), and the others take the range with a leading speaker digit. A first index of -1
	 * opens nothing.
	 */
	public static boolean openDialog(int mode, int bank, int first, int last) {
		if (first == -1) {
			return false;
		}
		dialogMode = mode;
		if (dialogMode >= 0) {
			if (mode != 0 && mode != 4 && mode != 5 && mode != 7) {
				if (mode == 8) {
					dialogLines[0] = getText(bank, first);
					dialogLines[1] = getText(bank, last);
				} else {
					// A reversed range is treated as a single line.
					if (last < first) {
						last = first;
					}
					dialogCount = last - first + 1;
					for (int i = 0; i < dialogCount; i++) {
						String line = getText(bank, first + i);
						// The first character is the speaker kind as a digit and the rest is the
						// trimmed line; for example, "2Hello" gives kind 2 and "Hello".
						dialogKinds[i] = line.charAt(0) - 48;
						dialogLines[i] = line.substring(1, line.length()).trim();
					}
					dialogIndex = 0;
				}
			} else {
				dialogLines[0] = getText(bank, first);
			}
		}
		dialogScroll = 0;
		dialogCharLimit = 1;
		cameraVelX = 0;
		cameraVelY = 0;
		return true;
	}

	/**
	 * Portrait actor for speaker dialogs on sprite 2; drawDialog sets its state from the speaker
	 * kind.
	 */
	private static void createTalkActor() {
		talkActor = new Actor();
		talkActor.frames = sprites[2];
		talkActor.posX = 0;
	}

	/**
	 * Filled box with a two-pixel border above and below; the side borders are drawn only when the
	 * box is narrower than the screen.
	 */
	private static void drawPanel(int x, int y, int width, int height) {
		graphics.setClip(x - 1, y - 2, width + 2, height + 4);
		graphics.setColor(2633784);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(5100522);
		graphics.drawLine(x, y - 2, x + width, y - 2);
		graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
		if (width < 128) {
			graphics.drawLine(x - 2, y, x - 2, y + height);
			graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
		}
		graphics.setColor(3306690);
		graphics.drawLine(x, y - 1, x + width, y - 1);
		graphics.drawLine(x, y + height, x + width, y + height);
		if (width < 128) {
			graphics.drawLine(x - 1, y, x - 1, y + height);
			graphics.drawLine(x + width, y, x + width, y + height);
		}
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Draws the game beneath the dialog, then handles the current dialogMode.
	 */
	private static void drawDialog() {
		graphics.setClip(0, 0, 128, 160);
		drawGameView();
		// Negative modes wait for a key; after 8 seconds without it the hero dies.
		if (dialogMode < 0) {
			if (idleStartTime == 0L) {
				idleStartTime = System.currentTimeMillis();
				idleElapsed = 0;
			} else {
				idleElapsed = (int) (System.currentTimeMillis() - idleStartTime);
				if (idleElapsed >= 8000) {
					player.setState(39);
					player.health = 0;
					setScreen(12);
					idleStartTime = 0L;
					idleElapsed = 0;
				}
			}
		} else {
			idleStartTime = 0L;
		}
		int next;
		switch (dialogMode) {
			// Each negative mode waits for one key mask, pressed or held; most return to gameplay
			// through screen 8.
			case -9:
				if (!isKeyPressed(512) && !anyKeyHeld(512)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -8:
				if (!isKeyPressed(33024) && !anyKeyHeld(33024)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -7:
				if (!isKeyPressed(128) && !anyKeyHeld(128)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -6:
				if (!isKeyPressed(8256) && !anyKeyHeld(8256)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -5:
				if (!isKeyPressed(65568) && !anyKeyHeld(65568)) {
					return;
				}
				idleElapsed = 0;
				setScreen(8);
				idleStartTime = 0L;
				return;
			case -4:
				if (!isKeyPressed(4112) && !anyKeyHeld(4112)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -3:
				if (!isKeyPressed(8) && !anyKeyHeld(8)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -2:
				if (!isKeyPressed(16388) && !anyKeyHeld(16388)) {
					return;
				}
				idleElapsed = 0;
				next = 8;
				break;
			case -1:
				if (!isKeyPressed(2) && !anyKeyHeld(2)) {
					return;
				}
				setScreen(8);
				idleElapsed = 0;
				return;
			// Single-message modes: mode 0 sizes a box at the bottom to the text, while modes 4
			// and 5 cover the screen from y -20. Mode 5 ends on screen 15 and the others on
			// gameplay.
			case 0:
			case 4:
			case 5: {
				int boxHeight = 0;
				int boxTop;
				if (dialogMode != 4 && dialogMode != 5) {
					boxHeight = fontSprite.textHeight(dialogLines[0], 128) + 10;
					boxTop = 160 - boxHeight - 2;
				} else {
					boxTop = -20;
				}
				if (dialogMode != 4 && dialogMode != 5) {
					drawPanel(0, boxTop, 128, boxHeight);
				} else {
					drawPanel(0, boxTop, 128, 160);
				}
				fontSprite.drawTextLines(graphics, dialogLines[0], 64,
						boxTop + (dialogMode != 4 && dialogMode != 5 ? boxHeight / 2 : 80), 3);
				if (!isKeyPressed(65568) && !anyKeyHeld(confirmKey)) {
					return;
				}
				next = dialogMode == 5 ? 15 : 8;
				break;
			}
			// Speaker dialogs: the portrait follows each line's speaker kind (1 to state 2, 2 to
			// 9, 3 to 10, 4 to 0), and the text shows four lines at a time.
			case 1:
			case 2:
			case 3: {
				graphics.setClip(0, 0, 128, 160);
				if (dialogKinds[dialogIndex] == 1) {
					talkActor.setState(2);
				} else if (dialogKinds[dialogIndex] == 2) {
					talkActor.setState(9);
				} else if (dialogKinds[dialogIndex] == 3) {
					talkActor.setState(10);
				} else if (dialogKinds[dialogIndex] == 4) {
					talkActor.setState(0);
				}
				drawPanel(0, 2, 128, 50);
				talkActor.posY = 2;
				talkActor.draw(0, 0);
				fontSprite.palette = dialogMore && dialogScroll > 0 ? 2 : 0;
				fontSprite.drawWrappedPage(graphics, dialogLines[dialogIndex], 30, 6, 92, dialogScroll, 4, dialogCharLimit, 20);
				drawDialogFooter();
				drawSoftKeysClipped(getText(0, 21), getText(0, 18));
				// Confirm first reveals the rest of the current page, then moves on four lines,
				// and after the last page moves to the next dialog line.
				if (isKeyPressed(327712)) {
					hudDirty = true;
					hudDirtyBar = true;
					hudDirtyItems = true;
					boolean pageDone = false;
					boolean lineDone = false;
					int visible = fontSprite.pageLength(dialogLines[dialogIndex], 92, dialogScroll, 4);
					if (dialogCharLimit < visible) {
						dialogCharLimit = visible;
					} else {
						pageDone = true;
						dialogMore = fontSprite.hasMore;
					}
					if (pageDone) {
						dialogScroll += 4;
						int lines;
						// The line is done when it fits on one page or the new scroll start is
						// past its last page. For example, 10 lines make 3 pages, so a scroll of
						// 12 ends it.
						if ((lines = fontSprite.wrapLines(dialogLines[dialogIndex], 92)) <= 4
								|| dialogScroll / 4 > (lines + 4 - 1) / 4 - 1) {
							lineDone = true;
						}
					}
					if (lineDone) {
						if (dialogIndex < dialogCount) {
							dialogIndex++;
						}
						dialogScroll = 0;
						dialogCharLimit = 1;
					}
				} else if (isKeyPressed(131072)) {
					dialogIndex = dialogCount;
					hudDirty = true;
					hudDirtyBar = true;
					hudDirtyItems = true;
					skipScripts = true;
				} else if (dialogCharLimit < fontSprite.pageLength(dialogLines[dialogIndex], 92, dialogScroll, 4)) {
					dialogCharLimit = dialogCharLimit + 3;
				}
				// After the last line mode 1 returns to gameplay (or to the main menu once
				// stageIndex is 7), mode 3 goes to screen 15 and the others to gameplay.
				if (dialogIndex == dialogCount) {
					if (dialogMode == 1) {
						if (stageIndex == 7) {
							stageIndex = 0;
							unloadLevel();
							next = 2;
							break;
						}
						next = 8;
						break;
					}
					if (dialogMode == 3) {
						next = 15;
						break;
					}
					next = 8;
					break;
				}
				return;
			}
			case 8:
				drawTitleCards();
				return;
			default:
				return;
		}
		setScreen(next);
	}

	private static void drawDialogFooter() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 140, 128, 20);
		graphics.setColor(9221549);
		graphics.fillRect(0, 140, 128, 1);
	}

	/**
	 * Outlined bar with a red fill; value is capped at length - 1 so it stays inside. Orientation
	 * 1 draws it upright, centred on y, and any other value draws it flat, centred on x.
	 */
	static void drawMeter(Graphics g, int x, int y, int length, int value, int orientation) {
		g.setClip(0, 0, 128, 160);
		if (value > length - 1) {
			value = length - 1;
		}
		if (orientation == 1) {
			g.setColor(16777215);
			g.drawRect(x, y - length / 2, 5, length);
			g.setColor(16711680);
			g.fillRect(x + 1, y + length / 2 - value, 4, value);
		} else {
			g.setColor(16777215);
			g.drawRect(x - length / 2, y, length, 5);
			g.setColor(16711680);
			g.fillRect(x - length / 2 + 1, y + 1, value, 4);
		}
	}

	static void drawGradientBar(Graphics g, int x, int y, int half, int value) {
		g.setColor(5570570);
		g.fillRect(x - half - 1, y - 1, half * 2 + 2, 9);
		for (int i = 0; i < half; i++) {
			// Draws nested rectangles, each narrower by two pixels, with the colour changing step
			// by step from the outer edge to the centre.
			g.setColor((236 + 19 * i / half << 16) + (21 + 225 * i / half << 8) + (0 + 243 * i / half));
			g.fillRect(x - half + i, y, half * 2 - i * 2, 7);
		}
		g.setColor(5582336);
		// The marker sits value/10 pixels right of the centre; for example, value 150 puts it at x
		// + 15.
		g.fillRect(x + value / 10 - 2, y - 3, 5, 13);
		g.setColor(16777098);
		g.fillRect(x + value / 10 - 1, y - 2, 3, 11);
		g.setColor(16777215);
		g.fillRect(x + value / 10 - 0, y - 1, 1, 9);
	}

	// Two title lines flash, then slide in from opposite sides.
	private static void drawTitleCards() {
		int topX = -64;
		int bottomX = 192;
		// Frames 0 to 7 flash a white band every other frame. In frames 8 to 13 the top line moves
		// 20 pixels per frame from -64 (ending at 56), then in frames 14 to 19 the bottom line
		// moves from 192 (ending at 72), and from frame 20 both lines rest at 64.
		if (dialogScroll < 8) {
			dialogScroll++;
			if (dialogScroll % 2 < 1) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 70, 128, 20);
			}
		} else if (dialogScroll < 14) {
			dialogScroll++;
			topX = -64 + (dialogScroll - 8) * 20;
		} else if (dialogScroll < 20) {
			topX = 64;
			dialogScroll++;
			bottomX = 192 - (dialogScroll - 14) * 20;
		} else {
			bottomX = 64;
			topX = 64;
		}
		fontSprite.drawTextLines(graphics, dialogLines[0], topX, 35, 3);
		fontSprite.drawTextLines(graphics, dialogLines[1], bottomX, 125, 3);
		// Any of the four keys in mask 458784 (codes 6, 7, 5 and 53) closes the cards and returns
		// to gameplay.
		if (isKeyPressed(458784)) {
			setScreen(8);
		}
	}
}
