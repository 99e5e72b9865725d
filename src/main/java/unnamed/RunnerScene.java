/*
 * Runs one level of a pseudo-3D runner. The player steers sideways along the bottom of the screen
 * while cars, traps, rollers and, in round 4, a snake, bird, dog and bats start at the horizon and
 * grow through five depth stages as they approach. loadContent chooses art per round. animate
 * advances the timers and moving objects each frame and resolves collisions against playerPos.
 * drawContent then paints back to front from the same shared fields. Input arrives through onDrag
 * (steering and speed), onKey (jump and slide, which spend power) and onKeyReleased, and getResult
 * decides the outcome once distance, timer or power run out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A LevelScreen whose whole game state lives in the fields below, mostly lookup tables indexed by
 * round, depth stage, state or animation frame.
 */
public final class RunnerScene extends LevelScreen {

	/**
	 * Lives given at construction and restored by resetLevel.
	 */
	private byte startLives = 1;
	/**
	 * Widths of the five vertical strips that make up each side's block row; blockX holds their
	 * running start positions.
	 */
	private byte[] blockWidths = { 12, 37, 20, 13, 6 };
	/**
	 * Indexed [block type][column] for columns 0..3 only; paintBlocks compares a block's value
	 * with its right neighbour's to decide whether to fill a gap.
	 */
	private byte[][] blockTops = { {18, 54, 76, 89}, {21, 63, 84, 96}, {20, 54, 76, 89}, {68, 85, 95, 100} };
	/**
	 * Running sum of blockWidths: 0, 0+12=12, 12+37=49, 49+20=69, 69+13=82, so the strips sit edge
	 * to edge.
	 */
	private byte[] blockX = { 0, 12, 49, 69, 82 };
	/**
	 * Depth thresholds in screen pixels: once an object's y (divided by pixelScale) passes
	 * stageY[stage], its stage rises by one, which picks the next larger sprite cut.
	 */
	private int[] stageY = { 158, 162, 167, 179, 205 };
	/**
	 * Cloud positions; only x is randomized, at load, and y stays at 60 and 40.
	 */
	private int[][] cloudPos = { {0, 60}, {0, 40} };
	/**
	 * Every object spawns on this row, objects pushed back while the player is stopped are removed
	 * above it, and the distance HUD is laid out relative to it.
	 */
	private int horizonY = 147;
	/**
	 * [0] is the horizontal screen margin for steering and lanes, [1] the gap kept under the
	 * player sprite.
	 */
	private byte[] margin = { 0, 20 };
	/**
	 * Used during the end run-in: [0] bounds the x the player is pulled toward, [1] is how far the
	 * player rises.
	 */
	private byte[] endOffset = { 30, 50 };
	/**
	 * Two rows of five block types (0..3), row 0 for the left side and row 1 drawn mirrored on the
	 * right; adjacent entries are never equal.
	 */
	private byte[][] blockRows = new byte[2][5];
	/**
	 * Counts drag steps and wraps back to 0 after passing stepMax.
	 */
	private byte stepCount = 0;
	private byte stepMax = 2;
	/**
	 * Left and right insets that shrink the jump sprite's span when testing whether a jump cleared
	 * an obstacle or bird.
	 */
	private byte[] jumpInset = { 28, 16 };
	/**
	 * Vertical lift of the player body per actionPhase while jumping.
	 */
	private byte[] jumpOffsets = { 0, -35, -34 };
	private byte slideMargin = 10;
	/**
	 * Vertical drop of the player body per actionPhase while sliding.
	 */
	private byte[] slideOffsets = { 0, 5, 10 };
	private byte[] slideEffectPos = { 2, 52 };
	private byte[] stunPos = { 0, 35 };
	/**
	 * Pixels moved per drag event, indexed by speed; at speed 2 each step moves 10 pixels.
	 */
	private byte[] moveSteps = { 8, 9, 10, 11, 12 };
	/**
	 * Phase 0..2 of the current jump or slide; actionDir is +1 while rising into the action and -1
	 * while leaving it.
	 */
	private byte actionPhase = 0;
	private byte actionDir = 1;
	/**
	 * Player state as used by the switches: 0-2 standing in the middle, left or right lane, 3-5
	 * jumping, 6-8 sliding, 9 running left, 10 running right.
	 */
	private byte state = 0;
	/**
	 * Top-left of the player body in pixels.
	 */
	private int[] playerPos = { 0, 0 };
	private long actionTime = 0;
	private byte[][] shadowOffsets = { {-10, 11}, {-5, 8} };
	private byte[][] kidOffsets = { {-6, 20}, {-9, 25} };
	private byte[][] kidHandOffsets = { {-6, 18}, {-13, 22}, {-16, 28} };
	/**
	 * Indexed by state. Rows 0..2 hold the arm and rope points read by paintPlayerPose: state 1
	 * reads entry 2 and state 2 reads entry 3. Rows 3..5 hold a single point, the jump sprite's
	 * offset, which the hit tests also use.
	 */
	private byte[][][] armOffsets = { { {1, 39}, {41, 39} }, { {2, 38}, {43, 39}, {45, 8} }, { {-1, 39}, {41, 38}, {}, {-1, 8} }, { {-34, -12} }, { {-32, -12} }, { {-34, -12} } };

	/**
	 * Indexed by obstacle type; only types 1..3 are read, at stage 5, so entry 0 stays empty.
	 */
	private byte[][][] handOffsets = { { }, { {1, 39}, {41, 39} }, { {2, 40}, {39, 40} }, { {1, 41}, {43, 40} } };

	/**
	 * Indexed [state - 6][actionPhase][part], giving four attachment points for the slide pose at
	 * each phase.
	 */
	private byte[][][][] slideArmOffsets = { { { {1, 39}, {41, 39}, {37, 12}, {4, 12} }, { {-6, 37}, {47, 37}, {43, 12}, {-1, 12} }, { {-10, 37}, {51, 37}, {46, 12}, {-5, 12} } }, { { {2, 38}, {43, 39}, {45, 8}, {9, 8} }, { {-5, 37}, {48, 37}, {49, 12}, {5, 12} }, { {-10, 37}, {52, 37}, {52, 12}, {2, 12} } }, { { {-1, 39}, {41, 38}, {36, 8}, {-1, 8} }, { {-5, 37}, {48, 37}, {39, 12}, {-5, 12} }, { {-10, 37}, {52, 37}, {42, 12}, {-8, 12} } } };
	/**
	 * Two-frame animation toggle, flipped on each tick while running.
	 */
	private byte animFrame = 0;
	/**
	 * Flips between 0 and 1 on every tick; it is used both as a one-pixel bounce and as a frame
	 * selector.
	 */
	private byte bob = 0;
	private byte hudBlink = 0;
	/**
	 * Source x per [obstacle type][stage]. Type 0 has eight entries because stages 4 and 5
	 * alternate with bob: stage 4 uses index 4 or 6, and stage 5 uses index 5 or 7.
	 */
	private byte[][] obstacleSrcX = { {0, 3, 8, 16, 28, 60, 44, 80}, {0, 5, 16, 37, 69, 112}, {0, 5, 17, 38, 68, 109}, {0, 6, 17, 39, 73, 117} };
	/**
	 * Width per [type][stage], used for both drawing and the overlap tests.
	 */
	private byte[][] obstacleWidths = { {3, 5, 8, 12, 16, 20}, {5, 11, 21, 32, 43, 53}, {5, 12, 21, 30, 41, 50}, {6, 11, 22, 34, 44, 55} };
	/**
	 * Height per [type][stage]; an obstacle's y plus this gives the bottom edge that is tested
	 * against the player.
	 */
	private byte[][] obstacleHeights = { {3, 6, 11, 17, 28, 34}, {3, 4, 9, 15, 21, 33}, {3, 6, 9, 15, 23, 32}, {4, 4, 11, 15, 24, 32} };
	/**
	 * Base gap between spawns per speed; spawnEnemy adds a random 0..99 on top.
	 */
	private int[] spawnDelays = { 1200, 1100, 1000, 900, 800 };
	// entries: [0] depth stage, [1] side, [2] x * pixelScale, [3] y * pixelScale, [4] drift, [5] type, [6] stopped, [7] hit
	private Vector obstacles = new Vector();
	/**
	 * Per-frame advance per speed, in scaled units, multiplied by stage + 1, so nearer objects
	 * move faster.
	 */
	private byte[] speeds = { 5, 6, 7, 8, 9 };
	/**
	 * Object positions are stored multiplied by this factor so that small steps accumulate: at
	 * speed 0 and stage 0 an object moves 5 units, half a pixel, per frame.
	 */
	private byte pixelScale = 10;
	/**
	 * Time of the last spawn; spawnDelay is the randomized wait before the next one.
	 */
	private long lastSpawnTime = 0;
	private int spawnDelay = 0;
	/**
	 * The spawn roll and its range; the range is reset per round inside spawnEnemy.
	 */
	private byte spawnKind = 0;
	private byte spawnKindCount = 3;
	/**
	 * Roller source y, width and height per stage.
	 */
	private byte[] rollerSrcY = { 0, 5, 12, 25, 49, 82 };
	private byte[] rollerWidths = { 5, 8, 15, 28, 48, 71 };
	private byte[] rollerHeights = { 5, 7, 13, 24, 33, 40 };
	/**
	 * [0] insets the roller ends for the slide clearance test, and [1] is added to the roller's y
	 * for both the contact test and the choice of drawing it in front of or behind the player.
	 */
	private byte[] rollerOffset = { 8, 7 };
	private Vector rollers = new Vector();
	/**
	 * Trap source y and height per stage.
	 */
	private byte[] trapSrcY = { 0, 4, 11, 25, 45 };
	private byte[] trapHeights = { 4, 7, 14, 20, 24 };
	/**
	 * Added to the trap's bottom edge in the contact test.
	 */
	private byte trapOffsetY = -3;
	/**
	 * Active traps, each in the same five-int layout as an obstacle's first five entries.
	 */
	private Vector traps = new Vector();
	private byte[] snakeSrcY = { 0, 3, 10, 21, 36 };
	private byte[] snakeHeights = { 3, 7, 11, 15, 19 };
	/**
	 * Subtracted from the snake sprite width when it is placed and hit-tested.
	 */
	private byte snakeTrim = 13;
	/**
	 * Null when absent; otherwise the same five-int layout as a trap. A non-null snake blocks
	 * further spawning.
	 */
	private int[] snake = null;
	private int[] dog = null;
	/**
	 * Bat cut per track step: source x, width and height.
	 */
	private byte[] batSrcX = { 27, 24, 19, 10, 0 };
	private byte[] batWidths = { 1, 3, 5, 9, 10 };
	private byte[] batHeights = { 14, 20, 33, 55, 73 };
	/**
	 * Indexed by batClip: {source y, height} of the extra bat cut drawn at the last track step.
	 */
	private byte[][] batClips = { {12, 14}, {18, 8}, {0, 18} };
	/**
	 * Bird source y and height per stage.
	 */
	private byte[] birdSrcY = { 0, 2, 8, 19, 34 };
	private byte[] birdHeights = { 2, 6, 11, 15, 18 };
	private int[] bird = null;
	/**
	 * Side-animal cuts per [animal type][track step].
	 */
	private byte[][] animalSrcX = { {65, 56, 42, 23, 0}, {89, 77, 61, 38, 0}, {45, 41, 32, 19, 0}, {45, 38, 29, 16, 0} };
	private byte[][] animalWidths = { {6, 9, 14, 19, 23}, {9, 12, 16, 23, 38}, {1, 4, 9, 13, 19}, {5, 7, 9, 13, 16} };
	private byte[][] animalHeights = { {13, 19, 29, 38, 46}, {17, 23, 31, 45, 73}, {14, 22, 36, 57, 82}, {14, 28, 40, 59, 81} };
	/**
	 * Type and track step of the left ([0]) and right ([1]) side animals; a step of -1 hides that
	 * animal.
	 */
	private byte[] animalTypes = { 0, 0 };
	private byte[] animalSteps = { 0, 0 };
	private GameSprite skySprite;
	private GameSprite bgTileSprite;
	private GameSprite[] coinSprites = new GameSprite[3];
	private GameSprite bottomSprite;
	private GameSprite[] blockSprites = new GameSprite[4];
	private GameSprite[] playerSprites = new GameSprite[2];
	private GameSprite ropeSprite;
	private GameSprite slideSprite;
	private GameSprite jumpSprite;
	private GameSprite runnerSprite;
	private GameSprite wheelSprite;
	private GameSprite levelBackground;
	private GameSprite arrowSprite;
	private GameSprite shadowBlob;
	private GameSprite shadowSprite;
	private GameSprite[] obstacleSprites = new GameSprite[4];
	private GameSprite rollerSprite;
	private GameSprite trapSprite;
	private GameSprite[] waveSprites = new GameSprite[2];
	private GameSprite[] wheelFrames = new GameSprite[3];
	private GameSprite flameSprite;
	private GameSprite pointerSprite;
	private GameSprite snakeSprite;
	private GameSprite batSprite;
	private GameSprite birdSprite;
	private GameSprite birdFlapSprite;
	private GameSprite ropeHoldSprite;
	private GameSprite balloonSprite;
	private GameSprite flagSprite;
	private GameSprite stopSprite;
	private GameSprite kidSprite;
	private GameSprite kidHandSprite;
	private GameSprite gaugeSprite;
	private GameSprite gaugeMarker;
	private GameSprite[] animalSprites = new GameSprite[4];
	private GameSprite scoreDigits;
	private GameSprite scoreLabel;
	private GameSprite hudNumbers;
	private GameSprite readySprite;
	private GameSprite dogSprite;
	private GameSprite fireSprite;
	private GameSprite fireEffects;
	/**
	 * Speed-needle pivot inside pointerSprite; needleEnds holds a pair of tips for each needle
	 * position, chosen by bob to make the needle wobble.
	 */
	private byte[] needlePivot = { 28, 28 };
	private byte[][][] needleEnds = { { {8, 38}, {6, 34} }, { {6, 29}, {6, 27} }, { {8, 19}, {9, 17} }, { {14, 11}, {16, 10} }, { {23, 8}, {25, 7} }, { {33, 7}, {35, 8} }, { {42, 11}, {44, 13} } };
	/**
	 * Power-needle pivot; powerEnds holds 11 tips, indexed by power scaled to 0..10.
	 */
	private byte[] powerPivot = { 58, 36 };
	private byte[][] powerEnds = { {42, 36}, {42, 31}, {44, 26}, {47, 22}, {52, 20}, {57, 19}, {62, 19}, {67, 22}, {69, 24}, {71, 28}, {71, 31} };
	/**
	 * A flash burst is scheduled every flashDelay[0] + random(flashDelay[1]) ms.
	 */
	private int[] flashDelay = { 5000, 5000 };
	private long lastFlashTime = 0;
	private int flashInterval = 0;
	private byte flashCount = 0;
	private long lastBlinkTime = 0;
	private byte blinkDelay = 100;
	/**
	 * A burst length is random(flashRange[1]) * 2 + flashRange[0], which is odd, so each burst
	 * leaves lightState flipped from where it began.
	 */
	private byte[] flashRange = { 5, 2 };
	/**
	 * -1 or 1; at 1, paintFlames darkens the screen, and paintStop is skipped unless distance is
	 * below distanceMarks[1].
	 */
	private byte lightState = -1;
	/**
	 * Cycles 0, 1, 2 on each running tick and picks the background and effect frames.
	 */
	private byte bgFrame = 0;
	private long lastTickTime = 0;
	/**
	 * Milliseconds between ticks per speed; its length also caps speed at 4.
	 */
	private int[] tickDelays = { 300, 250, 200, 150, 100 };
	/**
	 * Counts "up" drags: speed rises only when the count passes accelSteps, that is on every sixth
	 * drag.
	 */
	private byte accelCount = 0;
	private byte accelSteps = 5;
	private byte speed = 0;
	private boolean running = false;
	private boolean jumpScored = false;
	private boolean rollerScored = false;
	private boolean birdHit = false;
	/**
	 * Level time per round in ms.
	 */
	private int[] levelTimes = { 150000, 150000, 180000, 180000, 210000 };
	/**
	 * Starting distance per round; each running tick removes one unit, and the HUD shows twice the
	 * remaining value.
	 */
	private int[] levelDistances = { 600, 600, 800, 800, 1000 };
	/**
	 * Distance thresholds: [0] (5) starts the finish art, [1] (50) ends spawning, and below [2]
	 * (25) the timer stops and the run-in begins.
	 */
	private byte[] distanceMarks = { 5, 50, 25 };
	private int distance = 0;
	/**
	 * Starting and maximum power per round; power drains one unit per running tick.
	 */
	private int[] maxPower = { 200, 200, 350, 350, 450 };
	/**
	 * Power restored by touching a trap; actionCost is charged by each jump or slide.
	 */
	private byte powerBonus = 25;
	private byte actionCost = 10;
	private int power = 0;
	private int waveDelay = 100;
	private long lastWaveTime = 0;
	/**
	 * Horizontal offsets of the two wave rows, kept within [-width, 0]; waveSteps moves them and
	 * waveDirs flips the mirroring on each wrap.
	 */
	private int[] waveOffsets = { 0, 0 };
	private byte[] waveSteps = { -1, -1 };
	private byte[] waveDirs = { 1, 1 };
	/**
	 * Head offset per poseIndex (0..7) chosen in paintPlayer.
	 */
	private byte[][] headOffsets = { {11, 3}, {13, 5}, {11, 5}, {12, -1}, {14, -1}, {10, -1}, {19, 6}, {21, 4} };
	/**
	 * Offsets per [partner index][poseIndex] for the extra figures drawn beside the player.
	 */
	private byte[][][] partnerOffsets = { { {24, 2}, {28, 2}, {24, 2}, {23, -4}, {29, -4}, {24, -4}, {30, 2}, {36, 5} }, { {26, 7}, {28, 7}, {26, 8}, {25, 0}, {28, -1}, {26, -1}, {36, 6}, {34, 10} }, { {16, 5}, {19, 4}, {16, 5}, {15, -3}, {18, -3}, {16, -3}, {26, 4}, {24, 5} }, { {4, 7}, {6, 7}, {4, 7}, {3, -1}, {2, 3}, {4, -1}, {14, 8}, {9, 5} } };
	/**
	 * Offsets per [effect index][fireSprite frame] for paintBonusRow.
	 */
	private byte[][][] bonusOffsets = { { {12, -13}, {12, -14}, {12, -13}, {12, -14} }, { {29, -14}, {29, -15}, {29, -14}, {29, -15} }, { {30, -4}, {30, 3}, {30, -1}, {30, 3} }, { {20, -9}, {20, -8}, {20, -10}, {20, -8} }, { {5, -3}, {5, 3}, {5, -1}, {5, 3} } };
	private byte[][] arrowOffsets = { {-17, -17}, {8, -16} };
	/**
	 * Finish art per [round][finishStep] for rounds 0..3; round 4 uses the gate tables instead.
	 */
	private byte[][] finishSrcX = { {65, 55, 41, 23, 0}, {68, 58, 45, 23, 0}, {60, 52, 41, 23, 0}, {63, 53, 40, 22, 0} };
	private byte[][] finishWidths = { {5, 10, 14, 18, 23}, {5, 10, 13, 22, 23}, {5, 8, 11, 18, 23}, {5, 10, 13, 18, 22} };
	private byte[][] finishHeights = { {12, 26, 38, 52, 64}, {12, 25, 38, 51, 63}, {12, 24, 37, 49, 62}, {12, 25, 38, 51, 63} };
	private byte[] gateSrcX = { 0, 11, 36 };
	private byte[] gateWidths = { 11, 25, 45 };
	private byte[] gateHeights = { 11, 24, 43 };
	private byte[][] flagOffsets = { {15, -5}, {20, 0}, {25, -5} };
	/**
	 * Five anchor points running from near the horizon toward the bottom-left; the right side
	 * mirrors them by the canvas width.
	 */
	private int[][] trackPoints = { {110, 147}, {94, 162}, {70, 180}, {45, 202}, {20, 228} };
	private byte[][] readyOffsets = { {-4, -16}, {-1, -10} };
	/**
	 * Set to 1 by paintJumpArrow once finishFrame reaches 3, which makes paintPlayer draw one more
	 * partner.
	 */
	private byte extraPartner = 0;
	/**
	 * Track step of the finish art, advanced by updateDrop.
	 */
	private byte finishStep = 0;
	/**
	 * Balloon and flag frame per side, cycled through balloonPhases values.
	 */
	private byte[] balloonFrameIdx = { 0, 0 };
	private byte balloonPhases = 3;
	/**
	 * Advances while stopped at distance 0; getResult reports a win only when it reaches
	 * finishFrames - 1.
	 */
	private byte finishFrame = 0;
	private byte finishFrames = 4;
	/**
	 * -1 while no bats are shown; otherwise the bats' track step 0..4.
	 */
	private byte batStep = -1;
	/**
	 * Cut index into batClips, stepped while the player waits at the last bat step.
	 */
	private byte batClip = 0;
	private byte batClipCount = 3;
	/**
	 * -1 when idle; otherwise counts ticks up to batWarningLength before the bats start.
	 */
	private byte batWarning = -1;
	private byte batWarningLength = 10;
	/**
	 * Set when the snake hits the player; it forces a tick every frame and is cleared by
	 * advanceLevel.
	 */
	private boolean finished = false;
	private boolean showReady = false;
	/**
	 * While true, drawContent flashes the rollers and then clears them after blinkLength ms.
	 */
	private boolean rollersBlinking = false;
	/**
	 * Toggled for every roller drawn while blinking, so the rollers show on alternate passes.
	 */
	private byte blinkPhase = -1;
	private long blinkStart = 0;
	private int blinkLength = 1000;
	/**
	 * Start of the time-penalty message, which paintScoreText shows for penaltyShowTime ms.
	 */
	private long penaltyTime = 0;
	private int penaltyShowTime = 1000;
	private String[] penaltyText = { "- ", " sec" };
	/**
	 * A combo length is randomInt(comboRange[1]) + comboRange[0] further spawns.
	 */
	private byte[] comboRange = { 5, 1 };
	private byte rollerCombo = 0;
	private byte carCombo = 0;
	private String hitSound = "505.wav";
	private String crashSound = "102.wav";
	private String music = "100.mid";
	/**
	 * Score rules: winBonus on a win, passBonus per obstacle that leaves the bottom, dodgeBonus
	 * per cleared action, and timeBonus per remaining second.
	 */
	private byte winBonus = 100;
	private byte passBonus = 5;
	private byte dodgeBonus = 20;
	private byte timeBonus = 5;
	private long lastFireTime = 0;
	private int fireDelay = 200;

	/**
	 * Carries the running score in from the previous level and starts with startLives.
	 */
	public RunnerScene(String name, GameDisplay display, byte gameMode, byte round, boolean practice, int currentScore) {
		super(name, null, null, display, GameCanvas.maxRounds[0], gameMode, round, practice);
		lives = startLives;
		score = currentScore;
	}

	@Override
	public final void loadContent() {
		// The base class content loads first; everything here reads super.round, which picks
		// tables and art.
		super.loadContent();
		try {
			// The level's distance, timer and power come from the per-round tables.
			distance = levelDistances[super.round];
			setTimer(levelTimes[super.round]);
			power = maxPower[super.round];
			// Round 3 uses a plain animated background (wheelFrames plus flames) instead of sky,
			// blocks and animals.
			if(super.round != 3) {
				skySprite = ((GameCanvas) canvas).loadImage("100", ".png");
				for(int i = 0; i < cloudPos.length; i++) {
					// Random x keeps the whole cloud on screen.
					cloudPos[i][0] = randomInt(canvas.getWidth() - skySprite.width);
				}
				bgTileSprite = ((GameCanvas) canvas).loadImage("101", ".jpg");
				bottomSprite = ((GameCanvas) canvas).loadImage("102", ".png");
				for(int i = 0; i < 3; i++) {
					coinSprites[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(103 + i), ".jpg", 1, 1);
				}
				if(super.round == 2) {
					waveSprites[0] = ((GameCanvas) canvas).loadSprite("106", ".jpg", 1, 1);
					waveSprites[1] = ((GameCanvas) canvas).loadSprite("107", ".png", 1, 1);
					// One wave row, picked at random, starts a full width to the left and has its
					// step flipped to +1, so the two rows scroll in opposite directions.
					int side = randomInt(2);
					waveOffsets[side] = -waveSprites[side].width;
					waveSteps[side] *= -1;
				}
				loadProgress = 10;
				for(int i = 0; i < 4; i++) {
					blockSprites[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(110 + i), ".png", 1, 1);
				}
				// Rerolls each block until it differs from its left neighbour; scrollBlocks keeps
				// the same rule.
				for(int i = 0; i < blockRows.length; i++) {
					for(int j = 0; j < 5; j++) {
						blockRows[i][j] = (byte) randomInt(4);
						if(j > 0) {
							while(blockRows[i][j] == blockRows[i][j - 1]) {
								blockRows[i][j] = (byte) randomInt(4);
							}
						}
					}
				}
				for(int i = 0; i < 4; i++) {
					animalSprites[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(165 + i), ".png", 1, 1);
				}
				// Side animals start at random types and random track steps, so they do not appear
				// in step with each other.
				for(int i = 0; i < animalTypes.length; i++) {
					animalTypes[i] = (byte) randomInt(4);
					animalSteps[i] = (byte) randomInt(trackPoints.length);
				}
			} else {
				for(int i = 0; i < 3; i++) {
					wheelFrames[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(114 + i), ".jpg", 1, 1);
				}
				loadProgress = 10;
				flameSprite = ((GameCanvas) canvas).loadSprite("127", ".png", 1, 1);
			}
			playMusic(music);

			playSound(hitSound);
			playSound(crashSound);

			loadProgress = 30;
			playerSprites[0] = ((GameCanvas) canvas).loadSprite("120", ".png", 2, 2);
			playerSprites[1] = ((GameCanvas) canvas).loadSprite("121", ".png", 1, 1);
			// Centres the player horizontally and puts the bottom margin[1] pixels above the
			// screen's bottom edge; resetState repeats this.
			playerPos[0] = (canvas.getWidth() - playerSprites[0].width) / 2;
			playerPos[1] = canvas.getHeight() - playerSprites[0].height - margin[1];

			stopSprite = ((GameCanvas) canvas).loadSprite("134", ".png", 3, 1);

			kidSprite = ((GameCanvas) canvas).loadSprite("135", ".png", 2, 1);

			kidHandSprite = ((GameCanvas) canvas).loadSprite("136", ".png", 3, 1);

			runnerSprite = ((GameCanvas) canvas).loadSprite("150", ".png", 3, 1);
			// getCharacter picks which of the three runner frames is shown for the whole level.
			runnerSprite.setFrame(getCharacter());

			wheelSprite = ((GameCanvas) canvas).loadSprite("151", ".png", 2, 2);

			readySprite = ((GameCanvas) canvas).loadSprite("128", ".png", 2, 1);

			fireSprite = ((GameCanvas) canvas).loadSprite("157", ".png", 2, 2);

			fireEffects = ((GameCanvas) canvas).loadSprite("158", ".png", 3, 2);

			// Round 4 loads no levelBackground; paintGauge and paintFinish skip it in that round.
			switch(super.round) {
			case 0:
				levelBackground = ((GameCanvas) canvas).loadImage("152", ".png");
				break;
			case 1:
				levelBackground = ((GameCanvas) canvas).loadImage("153", ".png");
				break;
			case 2:
				levelBackground = ((GameCanvas) canvas).loadImage("154", ".png");
				break;
			case 3:
				levelBackground = ((GameCanvas) canvas).loadImage("155", ".png");
				break;
			}
			loadProgress = 50;
			ropeSprite = ((GameCanvas) canvas).loadSprite("122", ".png", 2, 1);

			slideSprite = ((GameCanvas) canvas).loadSprite("123", ".png", 2, 1);

			jumpSprite = ((GameCanvas) canvas).loadSprite("124", ".png", 2, 2);

			loadProgress = 60;
			for(int i = 0; i < 4; i++) {
				obstacleSprites[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(130 + i), ".png", 1, 1);
			}

			loadProgress = 80;
			trapSprite = ((GameCanvas) canvas).loadSprite("141", ".png", 1, 1);

			pointerSprite = ((GameCanvas) canvas).loadImage("142", ".png");

			gaugeSprite = ((GameCanvas) canvas).loadSprite("163", ".png", 1, 1);

			gaugeMarker = ((GameCanvas) canvas).loadImage("164", ".png");

			scoreDigits = ((GameCanvas) canvas).loadSprite("143", ".png", 10, 1);

			scoreLabel = ((GameCanvas) canvas).loadImage("148", ".png");

			hudNumbers = ((GameCanvas) canvas).loadImage("149", ".png");

			loadProgress = 90;
			// Round 4 swaps the jump arrow for its own snake, bat, bird, gate and balloon art.
			if (super.round != 4) {
				arrowSprite = ((GameCanvas) canvas).loadSprite("156", ".png", 4, 2);
			} else {
				shadowBlob = ((GameCanvas) canvas).loadSprite("125", ".png", 1, 3);

				snakeSprite = ((GameCanvas) canvas).loadImage("144", ".png");

				batSprite = ((GameCanvas) canvas).loadSprite("145", ".png", 1, 1);

				birdSprite = ((GameCanvas) canvas).loadSprite("146", ".png", 1, 1);

				birdFlapSprite = ((GameCanvas) canvas).loadSprite("147", ".png", 2, 1);

				ropeHoldSprite = ((GameCanvas) canvas).loadImage("160", ".png");

				balloonSprite = ((GameCanvas) canvas).loadSprite("161", ".png", 1, 3);

				flagSprite = ((GameCanvas) canvas).loadImage("162", ".png");

				dogSprite = ((GameCanvas) canvas).loadImage("137", ".png");

				for(int i = 0; i < balloonFrameIdx.length; i++) {
					balloonFrameIdx[i] = (byte) randomInt(balloonPhases);
				}
			}
			// Slide effect and rollers exist only in rounds 1, 2 and 4, matching where onKey
			// allows sliding and spawnEnemy can roll rollers.
			if((super.round != 0) && (super.round != 3)) {
				shadowSprite = ((GameCanvas) canvas).loadSprite("126", ".png", 2, 1);
				rollerSprite = ((GameCanvas) canvas).loadSprite("140", ".png", 1, 1);
			}
			loadProgress = 100;
		} catch(Exception e) {
		}
	}

	@Override
	public final void dispose() {
		// Releases sprites in the same round-based groups as loadContent, since disposing a sprite
		// never loaded would throw a NullPointerException.
		super.dispose();

		if(super.round != 3) {
			if(super.round == 2) {
				for(int i = 0; i < 2; i++) {
					waveSprites[i].dispose();
					waveSprites[i] = null;
				}
				waveSprites = null;
			}

			skySprite.dispose();
			skySprite = null;

			bgTileSprite.dispose();
			bgTileSprite = null;

			bottomSprite.dispose();
			bottomSprite = null;

			for(int i = 0; i < 3; i++) {
				coinSprites[i].dispose();
				coinSprites[i] = null;
			}
			coinSprites = null;

			for(int i = 0; i < 4; i++) {
				blockSprites[i].dispose();
				blockSprites[i] = null;
			}
			blockSprites = null;

			for(int i = 0; i < 4; i++) {
				animalSprites[i].dispose();
				animalSprites[i] = null;
			}
			animalSprites = null;
		} else {
			for(int i = 0; i < 3; i++) {
				wheelFrames[i].dispose();
				wheelFrames[i] = null;
			}
			wheelFrames = null;

			flameSprite.dispose();
			flameSprite = null;
		}

		for(int i = 0; i < 2; i++) {
			playerSprites[i].dispose();
			playerSprites[i] = null;
		}
		playerSprites = null;

		stopSprite.dispose();
		stopSprite = null;

		kidSprite.dispose();
		kidSprite = null;

		kidHandSprite.dispose();
		kidHandSprite = null;

		gaugeSprite.dispose();
		gaugeSprite = null;

		gaugeMarker.dispose();
		gaugeMarker = null;

		runnerSprite.dispose();
		runnerSprite = null;

		wheelSprite.dispose();
		wheelSprite = null;

		fireSprite.dispose();
		fireSprite = null;

		fireEffects.dispose();
		fireEffects = null;

		// In round 4 the level background was never loaded, so only the other rounds release it
		// here.
		if(super.round != 4){
			levelBackground.dispose();
			levelBackground = null;

			arrowSprite.dispose();
			arrowSprite = null;
		}

		ropeSprite.dispose();
		ropeSprite = null;

		slideSprite.dispose();
		slideSprite = null;

		jumpSprite.dispose();
		jumpSprite = null;

		for(int i = 0; i < 4; i++) {
			obstacleSprites[i].dispose();
			obstacleSprites[i] = null;
		}
		obstacleSprites = null;

		trapSprite.dispose();
		trapSprite = null;

		pointerSprite.dispose();
		pointerSprite = null;

		scoreDigits.dispose();
		scoreDigits = null;

		scoreLabel.dispose();
		scoreLabel = null;

		hudNumbers.dispose();
		hudNumbers = null;

		readySprite.dispose();
		readySprite = null;

		if(super.round == 4){
			shadowBlob.dispose();
			shadowBlob = null;

			snakeSprite.dispose();
			snakeSprite = null;

			batSprite.dispose();
			batSprite = null;

			birdSprite.dispose();
			birdSprite = null;

			birdFlapSprite.dispose();
			birdFlapSprite = null;

			ropeHoldSprite.dispose();
			ropeHoldSprite = null;

			balloonSprite.dispose();
			balloonSprite = null;

			flagSprite.dispose();
			flagSprite = null;

			dogSprite.dispose();
			dogSprite = null;
		}

		if((super.round != 0) && (super.round != 3)) {
			shadowSprite.dispose();
			shadowSprite = null;

			rollerSprite.dispose();
			rollerSprite = null;
		}

		// After the sprites are gone, the tables are dropped as well, so no method of this scene
		// may run after dispose.
		blockWidths = null;
		for(int i = 0; i < blockTops.length; i++) {
			blockTops[i] = null;
		}
		blockTops = null;
		blockX = null;
		stageY = null;
		for(int i = 0; i < blockRows.length; i++) {
			blockRows[i] = null;
		}
		blockRows = null;
		for(int i = 0; i < cloudPos.length; i++) {
			cloudPos[i] = null;
		}
		cloudPos = null;
		margin = null;
		endOffset = null;
		jumpInset = null;
		jumpOffsets = null;
		slideOffsets = null;
		slideEffectPos = null;
		stunPos = null;
		moveSteps = null;
		playerPos = null;
		for(int i = 0; i < shadowOffsets.length; i++) {
			shadowOffsets[i] = null;
		}
		shadowOffsets = null;
		for(int i = 0; i < kidOffsets.length; i++) {
			kidOffsets[i] = null;
		}
		kidOffsets = null;
		for(int i = 0; i < kidHandOffsets.length; i++) {
			kidHandOffsets[i] = null;
		}
		kidHandOffsets = null;

		for(int i = 0; i < armOffsets.length; i++) {
			for(int j = 0; j < armOffsets[i].length; j++) {
				armOffsets[i][j] = null;
			}
		}
		armOffsets = null;

		for(int i = 0; i < handOffsets.length; i++) {
			for(int j = 0; j < handOffsets[i].length; j++) {
				handOffsets[i][j] = null;
			}
		}
		handOffsets = null;

		for(int i = 0; i < slideArmOffsets.length; i++) {
			for(int j = 0; j < slideArmOffsets[i].length; j++) {
				for(int k = 0; k < slideArmOffsets[i][j].length; k++) {
					slideArmOffsets[i][j][k] = null;
				}
			}
		}
		slideArmOffsets = null;
		for(int i = 0; i < obstacleSrcX.length; i++) {
			obstacleSrcX[i] = null;
		}
		obstacleSrcX = null;
		for(int i = 0; i < obstacleWidths.length; i++) {
			obstacleWidths[i] = null;
		}
		obstacleWidths = null;
		for(int i = 0; i < obstacleHeights.length; i++) {
			obstacleHeights[i] = null;
		}
		obstacleHeights = null;
		spawnDelays = null;
		obstacles = null;
		speeds = null;
		rollerSrcY = null;
		rollerWidths = null;
		rollerHeights = null;
		rollerOffset = null;
		rollers = null;
		trapSrcY = null;
		trapHeights = null;
		traps = null;
		snakeSrcY = null;
		snakeHeights = null;
		snake = null;
		dog = null;
		batSrcX = null;
		batWidths = null;
		batHeights = null;
		for(int i = 0; i < batClips.length; i++) {
			batClips[i] = null;
		}
		batClips = null;
		birdSrcY = null;
		birdHeights = null;
		bird = null;
		for(int i = 0; i < animalSrcX.length; i++) {
			animalSrcX[i] = null;
		}
		animalSrcX = null;
		for(int i = 0; i < animalWidths.length; i++) {
			animalWidths[i] = null;
		}
		animalWidths = null;
		for(int i = 0; i < animalHeights.length; i++) {
			animalHeights[i] = null;
		}
		animalHeights = null;
		animalTypes = null;
		animalSteps = null;
		needlePivot = null;
		for(int i = 0; i < needleEnds.length; i++) {
			for(int j = 0; j < needleEnds[i].length; j++) {
				needleEnds[i][j] = null;
			}
		}
		needleEnds = null;
		powerPivot = null;
		for(int i = 0; i < powerEnds.length; i++) {
			powerEnds[i] = null;
		}
		powerEnds = null;
		flashDelay = null;
		tickDelays = null;
		levelTimes = null;
		levelDistances = null;
		distanceMarks = null;
		maxPower = null;
		waveOffsets = null;
		waveSteps = null;
		waveDirs = null;
		for(int i = 0; i < headOffsets.length; i++) {
			headOffsets[i] = null;
		}
		headOffsets = null;
		for(int i = 0; i < partnerOffsets.length; i++) {
			for(int j = 0; j < partnerOffsets[i].length; j++) {
				partnerOffsets[i][j] = null;
			}
		}
		partnerOffsets = null;
		for(int i = 0; i < bonusOffsets.length; i++) {
			for(int j = 0; j < bonusOffsets[i].length; j++) {
				bonusOffsets[i][j] = null;
			}
		}
		bonusOffsets = null;
		for(int i = 0; i < arrowOffsets.length; i++) {
			arrowOffsets[i] = null;
		}
		arrowOffsets = null;
		for(int i = 0; i < finishSrcX.length; i++) {
			finishSrcX[i] = null;
		}
		finishSrcX = null;
		for(int i = 0; i < finishWidths.length; i++) {
			finishWidths[i] = null;
		}
		finishWidths = null;
		for(int i = 0; i < finishHeights.length; i++) {
			finishHeights[i] = null;
		}
		finishHeights = null;
		gateSrcX = null;
		gateWidths = null;
		gateHeights = null;
		for(int i = 0; i < flagOffsets.length; i++) {
			flagOffsets[i] = null;
		}
		flagOffsets = null;
		for(int i = 0; i < trackPoints.length; i++) {
			trackPoints[i] = null;
		}
		trackPoints = null;
		for(int i = 0; i < readyOffsets.length; i++) {
			readyOffsets[i] = null;
		}
		readyOffsets = null;
		balloonFrameIdx = null;
		penaltyText = null;
		comboRange = null;
		hitSound = null;
		crashSound = null;
		music = null;
		System.gc();
	}

	@Override
	public final void onShow() {
		super.onShow();
	}

	@Override
	public final void onHide() {
		super.onHide();
	}

	/**
	 * Lane 0 (middle) leaves state unchanged, so callers set the middle jump state 3 before
	 * calling.
	 */
	public final void jumpInLane() {
		if(getLane() == 1) { //left
			state = 4;
			return;
		}
		if(getLane() == 2) { //right
			state = 5;
			return;
		}
	}

	/**
	 * Same lane mapping as jumpInLane, for the slide states 7 and 8; the middle lane keeps state
	 * 6.
	 */
	public final void slideInLane() {
		if(getLane() == 1) { //left
			state = 7;
			return;
		}
		if(getLane() == 2) { //right
			state = 8;
			return;
		}
	}

	/**
	 * Standing states take the requested run state. During a jump or slide the lane is re-read so
	 * the action continues in the new lane's variant. Run states 9 and 10 fall to the default and
	 * stay unchanged.
	 */
	public final void setMoveState(byte moveState) {
		switch(state) {
			case 0: //middle
			case 1: //left
			case 2: //right
				state = moveState;
				break;
			case 3: //middle jump
			case 4: //left jump
			case 5: //right jump
				jumpInLane();
				break;
			case 6: //middle slide
			case 7: //left slide
			case 8: //right slide
				slideInLane();
				break;
			default:
				break;
		}
	}

	public final void spendPower() {
		// The charge is taken only if power stays above zero: with power 10 and cost 10 nothing is
		// charged, actionPhase and actionTime keep their old values, and the state set by onKey
		// still stands.
		if(power - actionCost > 0) {
			playSoundOnce(correctSound);
			power -= actionCost;
			actionTime = System.currentTimeMillis();
			actionPhase = 0;
		}
	}

	@Override
	public final void onKey(int[] codes) {
		super.onKey(codes);
		if(isPlaying()) {
			// In round 3 after comboComplete, jump and slide keys are ignored.
			if((comboComplete) && (super.round == 3)) {
				return;
			}
			switch(codes[0]) {
				case -5:
					// Key -5 starts a jump only while running and not already jumping; state 3 is
					// set first so jumpInLane can refine it to 4 or 5.
					if((running) && (state != 3) && (state != 4) && (state != 5)) {
						state = 3;
						spendPower();
						jumpInLane();
					}
					break;
				case 48:
					// Key 48 starts a slide in rounds 1, 2 and 4, not while a jump bonus is
					// pending and not during another slide.
					if(!jumpScored) {
						if((running && (super.round != 0)) && (super.round != 3)) {
							if((state != 6) && (state != 7) && (state != 8)) {
								state = 6;
								spendPower();
								slideInLane();
							}
						}
					}
					break;
			}
		}
	}

	@Override
	public final void onKeyReleased(int[] codes) {
		if(isPlaying()){
			switch(codes[0]) {
				case -4: //right
				case -3: //left
				case -2: //down
				case -1: //up
					// Releasing any direction resets the acceleration and step counters and
					// returns a running pose to its lane pose.
					accelCount = 0;
					stepCount = 0;
					if((state == 9) || (state == 10)) {
						state = getLane();
					}
					break;
				default:
					break;
			}
		}
	}

	// side 0 checks the left edge, 1 the right edge, 2 the whole player width
	public final boolean isBlocked(int side) {
		// Both ends start at the player's left edge (side 0); side 1 moves both to the right edge,
		// and side 2 spans the whole width.
		int right = playerPos[0];
		int left = playerPos[0];
		switch(side) {
			case 1:
				right = playerPos[0] + playerSprites[0].width;
				left = playerPos[0] + playerSprites[0].width;
				break;
			case 2:
				right = playerPos[0] + playerSprites[0].width;
				break;
		}

		for(int i = 0; i < obstacles.size(); i++) {
			int[] obstacle = (int[]) obstacles.elementAt(i);
			// An obstacle's anchor x minus width*side gives its left edge: side 0 spans [x, x+w]
			// and side 1 spans [x-w, x]. It blocks when its bottom edge lies strictly inside the
			// player's height and its span overlaps [left, right].
			if((obstacle[3] / pixelScale + obstacleHeights[obstacle[5]][obstacle[0]] > playerPos[1]) && (obstacle[3] / pixelScale + obstacleHeights[obstacle[5]][obstacle[0]] < playerPos[1] + playerSprites[0].height)
					&& (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] < right) && (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * (obstacle[1] - 1) > left)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onDrag(int[] codes) {
		// Steering and speed work only while playing, with no finish, roller blink or bird hit
		// active, with either no obstacles or the player running, while distance remains above
		// distanceMarks[2] (except in round 4), and not while the bats wait at their last step
		// with batClip below 2.
		if((isPlaying()) && (!finished) && (!rollersBlinking) && (!birdHit) && ((obstacles.size() == 0) || (running)) && (distance > 0) && ((distance > distanceMarks[2]) || (super.round == 4)) && ((batStep < trackPoints.length - 1) || (batClip == 2))) {
			switch(codes[0]) {
				case -4: //right
					// Moving right needs running, no pending jump bonus and no obstacle at the
					// right edge; in round 3 after comboComplete it is always allowed.
					if(((running) && (!jumpScored) && (!isBlocked(1))) || ((comboComplete) && (super.round == 3))) {
						// At the right edge the move is refused, and a run-right pose drops back
						// to the lane pose.
						if(playerPos[0] + playerSprites[0].width + margin[0] < canvas.getWidth()) {
							stepCount++;
							if(stepCount > stepMax) {
								stepCount = 0;
							}
							// Moves by the speed's step: at speed 4, 12 pixels per drag.
							playerPos[0] += moveSteps[speed];
							setMoveState((byte) 10);
							return;
						}
						if(state == 10) {
							state = getLane();
						}
					}
					break;
				case -3: //left
					if(((running) && (!jumpScored) && (!isBlocked(0))) || ((comboComplete) && (super.round == 3))) {
						if(playerPos[0] > margin[0]) {
							stepCount++;
							if(stepCount > stepMax) {
								stepCount = 0;
							}
							playerPos[0] -= moveSteps[speed];
							setMoveState((byte) 9);
							return;
						}
						if(state == 9) {
							state = getLane();
							return;
						}
					}
					break;
				case -2: //down
					// "Down" lowers speed by one; at speed 0 it stops the run.
					if(speed > 0) {
						speed--;
					} else {
						running = false;
					}
					break;
				case -1: //up
					// "Up" always starts running, and raises speed by one on every sixth drag
					// while no obstacle overlaps the player's full width.
					running = true;
					if((speed < tickDelays.length - 1) && ((!isBlocked(2)) || ((comboComplete) && (super.round == 3)))) {
						accelCount++;
						if(accelCount > accelSteps) {
							accelCount = 0;
							speed++;
						}
					}
					break;
			}
		}
	}

	// 1 = left third, 0 = middle third, 2 = right third
	public final byte getLane() {
		// With a 240-pixel canvas and margin 0, third is 80, so a centre of 100 falls in the
		// middle lane (0) and a centre of 170 in the right lane (2).
		int center = playerPos[0] + playerSprites[0].width / 2 - margin[0];
		int third = (canvas.getWidth() - margin[0] * 2) / 3;
		if(center < third) {
			return 1;
		}
		if(center < third * 2) {
			return 0;
		}
		return 2;
	}

	@Override
	public final void handleMessage(NetworkEvent e) {
	}

	@Override
	public final void animate() {
		if(isPlaying()) {
			// A tick fires when tickDelays[speed] ms have passed, or on every frame once finished
			// is set; at speed 0 that is every 300 ms.
			if((System.currentTimeMillis() - lastTickTime > tickDelays[speed]) || (finished)) {
				lastTickTime = System.currentTimeMillis();
				// abs(bob - 1) flips 0 to 1 and 1 to 0.
				bob = (byte) Math.abs(bob - 1);
				if(running) {
					animFrame = (byte) Math.abs(animFrame - 1);
					// Distance only counts down while running, and each decrement also advances
					// the finish art through updateDrop.
					if(distance > 0) {
						distance--;
						updateDrop();
					}
					// Power drains one unit per running tick until the end run-in, except in round
					// 3 after comboComplete.
					if((distance >= distanceMarks[2]) && (power > 0) && (!finished) && ((!comboComplete) || (super.round != 3))) {
						power--;
					}
					if(super.round != 3) {
						updateAnimals();
						if (super.round == 4) {
							advanceLevel();
						}
					}
					if(bgFrame < 2) {
						bgFrame++;
					} else {
						bgFrame = 0;
					}
					scrollBlocks();
				} else {
					if((distance == 0) && (finishFrame < finishFrames - 1)) {
						finishFrame++;
					}
					if(super.round == 4) {
						if((!finished) && (batStep == trackPoints.length - 1) && (batClip < batClipCount - 1)) {
							batClip++;
						}
						if(distance < distanceMarks[0]) {
							for(int i = 0; i < balloonFrameIdx.length; i++) {
								if(balloonFrameIdx[i] < balloonPhases - 1) {
									balloonFrameIdx[i]++;
								} else {
									balloonFrameIdx[i] = 0;
								}
							}
						}
					}
				}
			}
			// Jump and slide phases are advanced every frame, not once per tick, because
			// updateAction keeps its own time.
			if((state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 7) || (state == 8)) {
				updateAction();
			}
			if(super.round == 2) {
				animateWaves();
			}
			if((!comboComplete) && (super.round == 3)) {
				if(distance > distanceMarks[1]) {
					updateFlash();
				}
			}
			if(running) {
				// New enemies come only while distance exceeds distanceMarks[1] and no snake, bat
				// or bat warning is active and nothing overlaps the player.
				if(distance > distanceMarks[1]) {
					if((snake == null) && (batStep == -1) && (batWarning == -1) && (!isBlocked(2))) {
						spawnEnemy();
					}
				} else {
					// Below distanceMarks[2] the timer stops; outside round 4 the player is locked
					// to the top speed and steered into the finish area.
					if(distance < distanceMarks[2]) {
						super.timer.stop();
						if(super.round != 4) {
							state = getLane();
							speed = (byte)(tickDelays.length - 1);
							// x is pulled left in steps of pixelScale until it is at most
							// endOffset[0] (30), and pushed right if below endOffset[0] / 2 (15);
							// for example, x = 100 drops by 10 per frame to 30.
							if(playerPos[0] > endOffset[0]) {
								playerPos[0] -= pixelScale;
							} else {
								if(playerPos[0] < endOffset[0] / 2) {
									playerPos[0] += pixelScale;
								}
							}
							// The player rises one pixel per frame until it stands endOffset[1]
							// pixels above its starting row.
							if(playerPos[1] > canvas.getHeight() - playerSprites[0].height - margin[1] - endOffset[1]) {
								playerPos[1]--;
							}
						}
					}
				}
				updateDogMotion();
				updateRollerMotion();
				updateTrapMotion();
				updateSnakeMotion();
			}
			// Obstacles update even when stopped, because updateObstacles then pushes them back
			// toward the horizon.
			updateObstacles();
			updateBirdMotion();
			animateFire();
		}
	}

	/**
	 * Takes five seconds off the timer and restarts it; with five seconds or less left the timer
	 * is set to zero and not restarted.
	 */
	public final void loseTime() {
		penaltyTime = System.currentTimeMillis();
		if((super.timer.getRemaining() - 5000L) > 0) {
			setTimer((super.timer.getRemaining() - 5000L));
			super.timer.play();
		} else {
			setTimer(0L);
		}
	}

	/**
	 * The first crash at speed above zero only drops speed to 0; a crash at speed 0 stops the run,
	 * and if rollers are present it starts the blink that clears them.
	 */
	public final void crash() {
		vibrate();
		playSoundOnce(crashSound);
		loseTime();
		showReady = true;
		if(speed > 0) {
			speed = 0;
		} else {
			animFrame = 0;
			running = false;
			if(rollers.size() > 0) {
				blinkStart = System.currentTimeMillis();
				rollersBlinking = true;
			}
		}
	}

	public final void spawnEnemy() {
		// The next delay is spawnDelays[speed] plus random 0..99, so at speed 4 spawns come 800 to
		// 899 ms apart.
		if(System.currentTimeMillis() - lastSpawnTime > spawnDelay) {
			lastSpawnTime = System.currentTimeMillis();
			spawnDelay = randomInt(100) + spawnDelays[speed];
			// Outside a combo, the spawn range grows with the round: kinds 0..4 (traps and cars)
			// for rounds 0 and 3, 0..6 adding rollers for rounds 1 and 2, and 0..10 adding the
			// bird and snake for round 4.
			if((rollerCombo == 0) && (carCombo == 0)) {
				switch(super.round) {
					case 0:
					case 3:
						spawnKindCount = 5;
						break;
					case 1:
					case 2:
						spawnKindCount = 7;
						break;
					case 4:
						spawnKindCount = 11;
						break;
				}

				spawnKind = (byte) randomInt(spawnKindCount);
				switch(spawnKind) {
					case 0:
						addTrap();
						break;
					case 1:
						addCar(true);
						// Kind 1 starts a car combo of further type-0 cars.
						carCombo = (byte)(randomInt(comboRange[1]) + comboRange[0]);
						break;
					case 2:
					case 3:
					case 4:
						addCar(false);
						break;
					case 5:
					case 6:
						// Kinds 5 and 6 start a roller combo.
						rollerCombo = (byte)(randomInt(comboRange[1]) + comboRange[0]);
						addRoller();
						break;
					case 7:
						spawnBird();
						break;
					case 8:
					case 9:
					case 10:
						spawnSnake();
						break;
				}
			} else {
				// Each combo spawn decrements the counter. With a combo of 5: 4, 3 and 2 repeat
				// the combo object, 1 gives a trap, and 0 gives a dog if questionDone is set and a
				// trap otherwise. Normal random spawning resumes at the next spawn.
				if(rollerCombo > 0) {
					rollerCombo--;
					if(rollerCombo < 1) {
						if(questionDone) {
							spawnDog();
						} else {
							addTrap();
						}
					} else {
						if(rollerCombo < 2) {
							addTrap();
						} else {
							addRoller();
						}
					}
				} else {
					if(carCombo > 0) {
						carCombo--;
						if(carCombo < 1) {
							if(questionDone) {
								spawnDog();
							} else {
								addTrap();
							}
						} else {
							if(carCombo < 2) {
								addTrap();
							} else {
								addCar(true);
							}
						}
					}
				}
			}
		}
	}

	public final void spawnBird() {
		// Only one bird at a time. Layout: [0] stage, [1] side, [2] x and [3] y scaled by
		// pixelScale, [4] drift 0 or 1, where 0 keeps it falling straight down the centre.
		if(bird == null) {
			bird = new int[5];
			bird[0] = 0;
			bird[4] = randomInt(2);
			bird[1] = randomInt(2);
			bird[2] = (pixelScale * canvas.getWidth()) / 2;
			bird[3] = pixelScale * horizonY;
		}
	}

	public final void spawnSnake() {
		// Same layout and single-instance rule as spawnBird.
		if(snake == null) {
			snake = new int[5];
			snake[0] = 0;
			snake[4] = randomInt(2);
			snake[1] = randomInt(2);
			snake[2] = (pixelScale * canvas.getWidth()) / 2;
			snake[3] = pixelScale * horizonY;
		}
	}

	public final void spawnDog() {
		// Same layout and single-instance rule as spawnBird; updateDogMotion moves it.
		if(dog == null) {
			dog = new int[5];
			dog[0] = 0;
			dog[4] = randomInt(2);
			dog[1] = randomInt(2);
			dog[2] = (pixelScale * canvas.getWidth()) / 2;
			dog[3] = pixelScale * horizonY;
		}
	}

	public final void addTrap() {
		// Traps may pile up in the list; each starts at the horizon centre with a random side and
		// drift.
		int[] trap = new int[5];
		trap[0] = 0;
		trap[4] = randomInt(2);
		trap[1] = randomInt(2);
		trap[2] = (pixelScale * canvas.getWidth()) / 2;
		trap[3] = pixelScale * horizonY;
		traps.addElement(trap);
	}

	public final void addRoller() {
		// Rollers have no drift entry; they only move down, while paintRoller and the hit test
		// extend them sideways by twice their width.
		int[] roller = new int[4];
		roller[0] = 0;
		roller[1] = randomInt(2);
		roller[2] = (pixelScale * canvas.getWidth()) / 2;
		roller[3] = pixelScale * horizonY;
		rollers.addElement(roller);
	}

	/**
	 * true gives type 0 and false a random type 1..3; entries [6] (stopped) and [7] (hit) start at
	 * 0.
	 */
	public final void addCar(boolean isRight) {
		int[] car = new int[8];
		if(isRight) {
			car[5] = 0;
		} else {
			car[5] = randomInt(3) + 1;
		}
		car[0] = 0;
		car[4] = randomInt(2);
		car[1] = randomInt(2);
		car[2] = (pixelScale * canvas.getWidth()) / 2;
		car[3] = pixelScale * horizonY;
		car[6] = 0;
		car[7] = 0;
		obstacles.addElement(car);
	}

	public final void gainBonus() {
		// The dodge bonus is paid once until jumpScored is cleared. While it stays set,
		// updateAction holds the action at phase 2, and refreshing actionTime restarts the 3000 ms
		// hold.
		if(!jumpScored) {
			jumpScored = true;
			score += dodgeBonus;
		}
		actionTime = System.currentTimeMillis();
	}

	public final void animateWaves() {
		// Every waveDelay ms each row moves by its step. A row that passes 0 jumps back to -width,
		// and one that passes -width jumps to 0, flipping waveDirs each time so paintWaveRow swaps
		// its mirroring.
		if(System.currentTimeMillis() - lastWaveTime > waveDelay) {
			lastWaveTime = System.currentTimeMillis();
			for(int i = 0; i < waveOffsets.length; i++) {
				if(waveOffsets[i] > 0) {
					waveOffsets[i] = -waveSprites[i].width;
					waveDirs[i] *= -1;
				} else {
					if(waveOffsets[i] < -waveSprites[i].width) {
						waveOffsets[i] = 0;
						waveDirs[i] *= -1;
					} else {
						waveOffsets[i] += waveSteps[i];
					}
				}
			}
		}
	}

	public final void updateFlash() {
		// Starts a new burst when the random interval has passed: every 5 to 10 seconds, 5 or 7
		// toggles.
		if(System.currentTimeMillis() - lastFlashTime > flashInterval) {
			lastFlashTime = System.currentTimeMillis();
			flashInterval = randomInt(flashDelay[1]) + flashDelay[0];
			flashCount = (byte)(randomInt(flashRange[1]) * 2 + flashRange[0]);
		}
		// Each toggle takes blinkDelay ms, so a 5-toggle burst lasts about half a second.
		if(flashCount > 0) {
			if(System.currentTimeMillis() - lastBlinkTime > blinkDelay) {
				lastBlinkTime = System.currentTimeMillis();
				flashCount--;
				lightState *= -1;
			}
		}
	}

	public final void updateAnimals() {
		for(int i = 0; i < animalSteps.length; i++) {
			// Each tick moves a visible animal one track point closer. After the last point it
			// gets a new random type and restarts at 0, or is hidden (-1) while a snake is out;
			// advanceLevel brings hidden animals back.
			if(animalSteps[i] > -1) {
				if(animalSteps[i] < trackPoints.length - 1) {
					animalSteps[i]++;
				} else {
					animalTypes[i] = (byte) randomInt(4);
					if(snake == null) {
						animalSteps[i] = 0;
					} else {
						animalSteps[i] = -1;
					}
				}
			}
		}
	}

	public final void advanceLevel() {
		// The bat sequence: batWarning counts ticks to batWarningLength, then batStep walks the
		// five track points.
		if(batStep > -1) {
			if(batStep < trackPoints.length - 1) {
				batStep++;
			} else {
				// When the snake hit set finished, the bats vanish at the last point and the side
				// animals restart.
				if(finished) {
					finished = false;
					batStep = -1;
					for(int i = 0; i < animalSteps.length; i++) {
						animalSteps[i] = 0;
					}
				} else {
					// Otherwise the player is stopped at the last point. While stopped, animate
					// advances batClip each tick, and onDrag refuses input until batClip reaches
					// 2; the next running tick then clears the bats.
					if(batClip < batClipCount - 1) {
						running = false;
						speed = 0;
					} else {
						batStep = -1;
						batClip = 0;
					}
				}
			}
		} else {
			if(batWarning > -1) {
				if(batWarning < batWarningLength) {
					batWarning++;
				} else {
					batStep = 0;
					batWarning = -1;
				}
			}
		}
	}

	public final void updateDrop() {
		// Called after each distance decrement. Below distanceMarks[0], other rounds move the
		// finish art to track point 4 and then stop the run; round 4 waits one more unit and stops
		// after the gate reaches gateSrcX.length (3), where balloons replace it.
		if(distance < distanceMarks[0]) {
			if(super.round != 4) {
				if(finishStep < trackPoints.length - 1) {
					finishStep++;
				} else {
					running = false;
					speed = 0;
				}
			} else {
				if(distance < distanceMarks[0] - 1) {
					if(finishStep < gateSrcX.length) {
						finishStep++;
					} else {
						running = false;
						speed = 0;
					}
				}
			}
		}
	}

	public final void updateBirdMotion() {
		if(bird != null) {
			// Moves (stage + 1) * speeds[speed] scaled units per frame down, and the same sideways
			// only when drift is 1.
			if(running) {
				if(bird[1] == 0) {
					bird[2] += ((bird[0] + 1) * speeds[speed]) * bird[4];
				} else {
					bird[2] -= ((bird[0] + 1) * speeds[speed]) * bird[4];
				}
				bird[3] += (bird[0] + 1) * speeds[speed];
				if((bird[0] < stageY.length - 1) && (bird[3] / pixelScale > stageY[bird[0]])) {
					bird[0]++;
				}
				// Leaving the bottom clears jumpScored so a pending jump can end.
				if(bird[3] / pixelScale >= canvas.getHeight()) {
					bird = null;
					jumpScored = false;
					return;
				}
				// Contact means the bird's bottom edge lies strictly inside the player's height
				// and the bird's span overlaps the player's width.
				if((bird[3] / pixelScale + birdHeights[bird[0]] > playerPos[1]) && (bird[3] / pixelScale + birdHeights[bird[0]] < playerPos[1] + playerSprites[0].height) && (bird[2] / pixelScale - birdSprite.width * bird[1] < playerPos[0] + playerSprites[0].width) && (bird[2] / pixelScale - birdSprite.width * (bird[1] - 1) > playerPos[0])) {
					// The bird is cleared only during a jump, with the bird inside the jump
					// sprite's span shrunk by jumpInset; any other contact crashes and marks the
					// bird hit.
					if((state != 3) && (state != 4) && (state != 5) || (bird[2] / pixelScale - birdSprite.width * bird[1] < playerPos[0] + armOffsets[state][0][0] + jumpInset[0]) || (bird[2] / pixelScale - birdSprite.width * (bird[1] - 1) > playerPos[0] + armOffsets[state][0][0] + jumpSprite.width - jumpInset[1])) {
						crash();
						birdHit = true;
						return;
					} else {
						gainBonus();
						// A cleared bird stops drifting sideways.
						bird[4] = 0;
					}
				}
			} else {
				// After a hit, while stopped, the bird flies off its side two pixels per frame and
				// is dropped once off screen.
				if(birdHit) {
					if((bird[2] / pixelScale >= 0) && (bird[2] / pixelScale <= canvas.getWidth())) {
						if(bird[1] == 0) {
							bird[2] += pixelScale * 2;
						} else {
							bird[2] -= pixelScale * 2;
						}
						return;
					} else {
						birdHit = false;
						bird = null;
					}
				}
			}
		}
	}

	public final void updateSnakeMotion() {
		if(snake != null) {
			if(snake[1] == 0) {
				snake[2] += ((snake[0] + 1) * speeds[speed]) * snake[4];
			} else {
				snake[2] -= ((snake[0] + 1) * speeds[speed]) * snake[4];
			}
			snake[3] += (snake[0] + 1) * speeds[speed];
			if((snake[0] < stageY.length - 1) && (snake[3] / pixelScale > stageY[snake[0]])) {
				snake[0]++;
			}
			if(snake[3] / pixelScale < canvas.getHeight()) {
				// Any contact outside a jump ends the snake: finished is set, the player goes to
				// state 0 and the bat warning starts. A snake leaving the screen also starts the
				// warning, so every snake is followed by bats.
				if((state != 3) && (state != 4) && (state != 5) && (snake[3] / pixelScale + snakeHeights[snake[0]] > playerPos[1]) && (snake[3] / pixelScale + snakeHeights[snake[0]] < playerPos[1] + playerSprites[0].height) && (snake[2] / pixelScale - (snakeSprite.width - snakeTrim) * snake[1] < playerPos[0] + playerSprites[0].width) && (snake[2] / pixelScale - (snakeSprite.width - snakeTrim) * (snake[1] - 1) > playerPos[0])) {
					playSoundOnce(hitSound);
					finished = true;
					state = 0;
					batWarning = 0;
					snake = null;
				}
			} else {
				batWarning = 0;
				snake = null;
			}
		}
	}

	public final void updateDogMotion() {
		if(dog != null) {
			if(dog[1] == 0) {
				dog[2] += ((dog[0] + 1) * speeds[speed]) * dog[4];
			} else {
				dog[2] -= ((dog[0] + 1) * speeds[speed]) * dog[4];
			}
			dog[3] += (dog[0] + 1) * speeds[speed];
			if((dog[0] < stageY.length - 1) && (dog[3] / pixelScale > stageY[dog[0]])) {
				dog[0]++;
			}
			if(dog[3] / pixelScale < canvas.getHeight()) {
				// Contact outside a jump calls addJoker on the canvas; the dog is removed and
				// questionDone cleared whether it is touched or leaves the screen.
				if((state != 3) && (state != 4) && (state != 5) && (dog[3] / pixelScale + rowHeights[dog[0]] > playerPos[1]) && (dog[3] / pixelScale + rowHeights[dog[0]] < playerPos[1] + playerSprites[0].height) && (dog[2] / pixelScale - countImage.width * dog[1] < playerPos[0] + playerSprites[0].width) && (dog[2] / pixelScale - countImage.width * (dog[1] - 1) > playerPos[0])) {
					playSoundOnce(hitSound);
					state = 0;
					((GameCanvas) canvas).addJoker();
					questionDone = false;
					dog = null;
				}
			} else {
				questionDone = false;
				dog = null;
			}
		}
	}

	public final void updateTrapMotion() {
		int[] trap;
		for(int i = 0; i < traps.size(); i++) {
			trap = (int[]) traps.elementAt(i);
			// Moves like the bird, and the stage rises at each stageY threshold.
			if(trap[1] == 0) {
				trap[2] += ((trap[0] + 1) * speeds[speed]) * trap[4];
			} else {
				trap[2] -= ((trap[0] + 1) * speeds[speed]) * trap[4];
			}
			trap[3] += (trap[0] + 1) * speeds[speed];
			if((trap[0] < stageY.length - 1) && (trap[3] / pixelScale > stageY[trap[0]])) {
				trap[0]++;
			}
			if(trap[3] / pixelScale < canvas.getHeight()) {
				traps.setElementAt(trap, i);
				// Touching a trap outside a jump restores powerBonus, capped at the round's
				// maximum: round 0 with power 190 gives 215, which is capped to 200.
				if((state != 3) && (state != 4) && (state != 5) && (trap[3] / pixelScale + trapHeights[trap[0]] + trapOffsetY > playerPos[1]) && (trap[3] / pixelScale + trapHeights[trap[0]] + trapOffsetY < playerPos[1] + playerSprites[0].height) && (trap[2] / pixelScale - trapSprite.width * trap[1] < playerPos[0] + playerSprites[0].width) && (trap[2] / pixelScale - trapSprite.width * (trap[1] - 1) > playerPos[0])) {
					playSoundOnce(hitSound);
					if(power + powerBonus < maxPower[super.round]) {
						power += powerBonus;
					} else {
						power = maxPower[super.round];
					}
					// The post-decrement keeps the loop index on the element that shifted into
					// this slot.
					traps.removeElementAt(i--);
				}
			} else {
				traps.removeElementAt(i--);
			}
		}
	}

	public final void updateRollerMotion() {
		int[] roller;
		for(int i = 0; i < rollers.size(); i++) {
			roller = (int[]) rollers.elementAt(i);
			// Rollers move only down. Their stage test uses stageY.length, so the stage can reach
			// 5, the last entry of the roller tables.
			roller[3] += (roller[0] + 1) * speeds[speed];
			if((roller[0] < stageY.length) && (roller[3] / pixelScale > stageY[roller[0]])) {
				roller[0]++;
			}
			if(roller[3] / pixelScale < canvas.getHeight()) {
				// The contact span is doubled because the roller is drawn as two halves: side 0
				// covers [x, x+2w] and side 1 covers [x-2w, x].
				if((roller[3] / pixelScale + rollerOffset[1] > playerPos[1]) && (roller[3] / pixelScale + rollerOffset[1] < playerPos[1] + playerSprites[0].height) && (roller[2] / pixelScale - rollerWidths[roller[0]] * roller[1] * 2 < playerPos[0] + playerSprites[0].width) && (roller[2] / pixelScale - rollerWidths[roller[0]] * (roller[1] - 1) * 2 > playerPos[0])) {
					// A slide clears the roller only if both its inset ends lie at least
					// slideMargin outside the player's width, that is, if the player sits inside
					// the gap; otherwise it crashes and the roller is removed.
					if((state != 6) && (state != 7) && (state != 8) || (roller[2] / pixelScale - rollerWidths[roller[0]] * roller[1] * 2 + rollerOffset[0] > playerPos[0] - slideMargin) || (roller[2] / pixelScale - rollerWidths[roller[0]] * (roller[1] - 1) * 2 - rollerOffset[0] < playerPos[0] + playerSprites[0].width + slideMargin)) {
						crash();
						roller = null;
					} else {
						// One dodge bonus per roller; rollerScored resets when a roller leaves the
						// bottom.
						if(!rollerScored) {
							rollerScored = true;
							score += dodgeBonus;
						}
						actionTime = System.currentTimeMillis();
					}
				}
				if(roller != null) {
					rollers.setElementAt(roller, i);
				} else {
					rollers.removeElementAt(i--);
				}
			} else {
				rollers.removeElementAt(i--);
				rollerScored = false;
			}
		}
	}

	public final void updateObstacles() {
		int[] obstacle;
		for(int i = 0; i < obstacles.size(); i++) {
			obstacle = (int[]) obstacles.elementAt(i);
			if(running) {
				// An obstacle leaving the bottom pays passBonus, clears jumpScored, and ends this
				// frame's pass over the list.
				if(obstacle[3] / pixelScale >= canvas.getHeight()) {
					score += passBonus;
					obstacles.removeElementAt(i);
					jumpScored = false;
					return;
				}
				// Contact uses the same bottom-edge and span test as isBlocked; round 3 after
				// comboComplete skips it.
				if(((!comboComplete) || (super.round != 3)) && (obstacle[3] / pixelScale + obstacleHeights[obstacle[5]][obstacle[0]] > playerPos[1]) && (obstacle[3] / pixelScale + obstacleHeights[obstacle[5]][obstacle[0]] < playerPos[1] + playerSprites[0].height) && (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] < playerPos[0] + playerSprites[0].width) && (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * (obstacle[1] - 1) > playerPos[0])) {
					// Unless a jump clears the obstacle inside the inset jump span, the first
					// contact crashes and sets the hit flag so it crashes only once. The return
					// skips moving this frame.
					if((state != 3) && (state != 4) && (state != 5) || (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] < playerPos[0] + armOffsets[state][0][0] + jumpInset[0]) || (obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * (obstacle[1] - 1) > playerPos[0] + armOffsets[state][0][0] + jumpSprite.width - jumpInset[1])) {
						if(obstacle[7] != -1) {
							crash();
							obstacle[7] = -1;
							obstacles.setElementAt(obstacle, i);
						}
						return;
					}
					gainBonus();
					// A cleared obstacle stops drifting sideways but keeps moving down.
					obstacle[6] = -1;
				}
				if(obstacle[6] == 0) {
					if(obstacle[1] == 0) {
						obstacle[2] += ((obstacle[0] + 1) * speeds[speed]) * obstacle[4];
					} else {
						obstacle[2] -= ((obstacle[0] + 1) * speeds[speed]) * obstacle[4];
					}
				}
				obstacle[3] += (obstacle[0] + 1) * speeds[speed];
				if((obstacle[0] < stageY.length) && (obstacle[3] / pixelScale > stageY[obstacle[0]])) {
					obstacle[0]++;
				}
				obstacles.setElementAt(obstacle, i);
			} else {
				// While stopped, obstacles back away at the top speed along their path in reverse,
				// step down a stage below each threshold, and are removed above the horizon.
				if(obstacle[1] == 0) {
					obstacle[2] -= ((obstacle[0] + 1) * speeds[speeds.length - 1]) * obstacle[4];
				} else {
					obstacle[2] += ((obstacle[0] + 1) * speeds[speeds.length - 1]) * obstacle[4];
				}
				obstacle[3] -= (obstacle[0] + 1) * speeds[speeds.length - 1];
				if((obstacle[0] > 0) && (obstacle[3] / pixelScale < stageY[obstacle[0] - 1])) {
					obstacle[0]--;
				}
				if(obstacle[3] / pixelScale < horizonY) {
					obstacles.removeElementAt(i);
				}
			}
		}
	}

	public final void animateFire() {
		// fireSprite advances every fireDelay ms; its frame also indexes bonusOffsets.
		if(System.currentTimeMillis() - lastFireTime > fireDelay) {
			lastFireTime = System.currentTimeMillis();
			fireSprite.nextFrame();
		}
	}

	public final void scrollBlocks() {
		// Shifts both block rows one column left and appends a random type that differs from the
		// new column 3.
		for (int i = 0; i < blockRows.length; i++) {
			for (int j = 0; j < 4; j++) {
				blockRows[i][j] = blockRows[i][j + 1];
			}
			do {
				blockRows[i][4] = (byte) randomInt(4);
			}
			while (blockRows[i][4] == blockRows[i][3]);
		}
	}

	public final void updateAction() {
		// Phases change after 100 ms, and phase 2 is checked every frame. The sequence rises
		// 0→1→2, holds at 2 until 3000 ms pass with no pending bonus, falls 2→1→0, and then
		// restores the lane state and clears jumpScored.
		if((System.currentTimeMillis() - actionTime > 100) || (actionPhase == 2)) {
			switch(actionPhase) {
				case 0:
					if(actionDir == 1) {
						actionPhase += actionDir;
					} else {
						actionDir = 1;
						state = getLane();
						jumpScored = false;
					}
					break;
				case 1:
					actionTime = System.currentTimeMillis();
					actionPhase += actionDir;
					break;
				case 2:
					if((System.currentTimeMillis() - actionTime > 3000) && (!jumpScored)) {
						actionDir = -1;
						actionPhase += actionDir;
					}
			}
		}
	}

	@Override
	public final void drawContent(Graphics g) {
		// Paints back to front: background, finish art, round-4 enemies, dog, traps, obstacles,
		// far rollers, the player, overlays, near rollers, waves, then the HUD.
		if(super.round != 3) {
			// In round 2 the background layers are skipped while the wave rows are still drawn on
			// top, that is, beyond distanceMarks[1].
			if((super.round == 2) && (distance > distanceMarks[1])) {
			} else {
				paintLanes(g);
			}
			paintWheels(g);
			paintBlocks(g);
			paintAnimals(g);
		} else {
			paintPhaseA(g);
		}
		if(distance < distanceMarks[0]) {
			if(super.round != 4) {
				paintFinish(g);
			} else {
				paintFinishGate(g);
			}
		}
		if(super.round == 4) {
			paintSnake(g);
			paintBatWarning(g);
			paintBats(g);
			paintBird(g);
		}
		if(dog != null) {
			drawCountIcon(g, (dog[2] / pixelScale - countImage.width * dog[1]), (dog[3] / pixelScale), dog[0]);
		}
		paintTraps(g);
		paintObstacles(g);
		if((!comboComplete) || (super.round != 3)) {
			if((super.round == 3) && (distance > distanceMarks[1])) {
				paintFlames(g);
			}
			if((lightState == -1) || (distance < distanceMarks[1])) {
				paintStop(g);
			}
		}
		if((super.round == 1) || (super.round == 2) || (super.round == 4)) {
			// Rollers whose contact line is above the player's top are drawn before the player and
			// the rest after it. While blinking, every roller is drawn in this first pass on
			// alternate passes and the list is cleared after blinkLength ms.
			if(rollers.size() > 0) {
				for(int i = 0; i < rollers.size(); i++) {
					int[] roller = (int[]) rollers.elementAt(i);
					if((roller[3] / pixelScale + rollerOffset[1] <= playerPos[1]) || (rollersBlinking)) {
						if(!rollersBlinking) {
							paintRoller(g, roller);
						} else {
							blinkPhase *= -1;
							if(blinkPhase == 1) {
								paintRoller(g, roller);
							}
							if(System.currentTimeMillis() - blinkStart > blinkLength) {
								rollers.removeAllElements();
							}
						}
					}
				}
			} else {
				rollersBlinking = false;
			}
		}
		if((comboComplete) && (super.round == 3)) {
			paintBonusSprite(g);
			paintBonusRow(g);
		} else {
			paintPlayerPose(g);
			paintPlayerOverlay(g);
			// paintPlayer runs after paintPlayerOverlay because it reads the positions that
			// paintPlayerOverlay just gave playerSprites.
			paintPlayer(g);
			if(super.round != 4) {
				paintJumpArrow(g);
			}
		}
		if(showReady) {
			paintReady(g);
		}
		if(System.currentTimeMillis() - penaltyTime < penaltyShowTime) {
			paintScoreText(g);
		}
		if(finished) {
			paintShadow(g);
		}
		if((super.round == 1) || (super.round == 2) || (super.round == 4)) {
			if(rollers.size() > 0) {
				for(int i = 0; i < rollers.size(); i++) {
					int[] roller = (int[]) rollers.elementAt(i);
					if((roller[3] / pixelScale + rollerOffset[1] > playerPos[1]) && (!rollersBlinking)) {
						paintRoller(g, roller);
					}
				}
			}
		}
		if((super.round == 2) && (distance > distanceMarks[1])) {
			paintWaveRow(g);
		}
		// The gauge blinks when power is low: with max 200 and power 50, 50 * 10 / 200 = 2, so the
		// pointer shows only on frames where bob is 0.
		if(((power * (powerEnds.length - 1)) / maxPower[super.round] > 2) || (bob == 0)) {
			paintPointer(g);
		}
		paintGauge(g);
		paintDistance(g);
	}

	public final void paintBatWarning(Graphics g) {
		// Shown on alternate ticks during the bat warning, centred at y 70.
		if((!finished) && (batWarning > -1) && (bob == 0)) {
			dogSprite.setPosition(canvas.getWidth() / 2 - dogSprite.width / 2, 70);
			dogSprite.draw(g);
		}
	}

	public final void paintJumpArrow(Graphics g) {
		// finishFrame 1 and 2 show the round's two arrow frames (round * 2 and round * 2 + 1);
		// frame 3 sets extraPartner.
		switch(finishFrame) {
			case 1:
				arrowSprite.setFrame(super.round * 2);
				arrowSprite.setPosition(playerPos[0] + arrowOffsets[0][0], playerPos[1] + arrowOffsets[0][1]);
				arrowSprite.draw(g);
				break;
			case 2:
				arrowSprite.setFrame((super.round * 2) + 1);
				arrowSprite.setPosition(playerPos[0] + arrowOffsets[1][0], playerPos[1] + arrowOffsets[1][1]);
				arrowSprite.draw(g);
				break;
			case 3:
				extraPartner = 1;
				break;
		}
	}

	/**
	 * Always shows five seconds, matching the fixed penalty taken in loseTime.
	 */
	public final void paintScoreText(Graphics g) {
		((GameCanvas) canvas).font.drawString(g, penaltyText[0] + 5 + penaltyText[1], canvas.getWidth() / 2 - ((GameCanvas) canvas).font.stringWidth(penaltyText[0] + 5 + penaltyText[1]) / 2, canvas.getHeight() / 2 - ((GameCanvas) canvas).font.getLineHeight() / 2);
	}

	/**
	 * Two passes: the first advances animFrame to 1 and the second clears showReady; readyOffsets
	 * is chosen by animFrame.
	 */
	public final void paintReady(Graphics g) {
		if(animFrame == 0) {
			animFrame = 1;
		} else {
			showReady = false;
		}
		readySprite.setPosition(playerPos[0] + readyOffsets[animFrame][0], playerPos[1] + readyOffsets[animFrame][1]);
		readySprite.draw(g);
	}

	/**
	 * Each character must be a decimal digit, since it is parsed straight into a frame index of
	 * the ten-frame digit strip.
	 */
	public final void paintDigits(Graphics g, String scoreText, int x, int y) {
		for(int i = 0; i < scoreText.length(); i++) {
			scoreDigits.setFrame(Integer.parseInt(scoreText.substring(i, i + 1)));
			scoreDigits.setPosition(x + i * scoreDigits.width, y);
			scoreDigits.draw(g);
		}
	}

	public final void paintDistance(Graphics g) {
		// The HUD shows twice the remaining distance, centred on the canvas.
		String scoreText = Integer.toString(distance * 2);
		paintDigits(g, scoreText, canvas.getWidth() / 2 - scoreDigits.width * (scoreText.length() - 1), horizonY - scoreDigits.height - hudNumbers.height * 2);
		scoreLabel.setPosition(canvas.getWidth() / 2 + scoreDigits.width, horizonY - scoreLabel.height - hudNumbers.height * 2);
		scoreLabel.draw(g);
		hudBlink = (byte) Math.abs(hudBlink - 1);
		hudNumbers.setPosition(canvas.getWidth() / 2 - hudNumbers.width / 2, horizonY - hudNumbers.height * 3 / 2 + bob);
		hudNumbers.draw(g);
	}

	public final void paintAnimals(Graphics g) {
		// The left animal is anchored with its right edge on the track point. The right one is
		// mirrored and placed at canvas width minus the point's x.
		if(animalSteps[0] > -1) {
			animalSprites[animalTypes[0]].setMirrored(false);
			animalSprites[animalTypes[0]].setPosition(trackPoints[animalSteps[0]][0] - animalWidths[animalTypes[0]][animalSteps[0]], trackPoints[animalSteps[0]][1] - animalHeights[animalTypes[0]][animalSteps[0]]);
			animalSprites[animalTypes[0]].drawClipped(g, animalSrcX[animalTypes[0]][animalSteps[0]], 0, animalWidths[animalTypes[0]][animalSteps[0]], animalHeights[animalTypes[0]][animalSteps[0]]);
		}
		if(animalSteps[1] > -1) {
			animalSprites[animalTypes[1]].setMirrored(true);
			animalSprites[animalTypes[1]].setPosition(canvas.getWidth() - trackPoints[animalSteps[1]][0], trackPoints[animalSteps[1]][1] - animalHeights[animalTypes[1]][animalSteps[1]]);
			animalSprites[animalTypes[1]].drawClipped(g, animalSrcX[animalTypes[1]][animalSteps[1]], 0, animalWidths[animalTypes[1]][animalSteps[1]], animalHeights[animalTypes[1]][animalSteps[1]]);
		}
	}

	public final void paintGauge(Graphics g) {
		g.setColor(0xFF0000);
		// The bar's length is the covered distance scaled to twice the gauge width: with 600
		// total, 300 left and a 40-pixel gauge, it is 300 * 80 / 600 = 40.
		g.fillRect(canvas.getWidth() / 2 - gaugeSprite.width, getScoreBarHeight() + 14, ((levelDistances[super.round] - distance) * gaugeSprite.width * 2) / levelDistances[super.round], 2);
		gaugeSprite.setMirrored(false);
		gaugeSprite.setPosition(canvas.getWidth() / 2 - gaugeSprite.width, getScoreBarHeight());
		gaugeSprite.draw(g);
		gaugeSprite.setMirrored(true);
		gaugeSprite.setPosition(canvas.getWidth() / 2, getScoreBarHeight());
		gaugeSprite.draw(g);
		// The marker sits at the bar's end, centred on it.
		gaugeMarker.setPosition(canvas.getWidth() / 2 - gaugeSprite.width - gaugeMarker.width / 2 + ((levelDistances[super.round] - distance) * gaugeSprite.width * 2) / levelDistances[super.round], getScoreBarHeight() + gaugeSprite.height * 2 / 3);
		gaugeMarker.draw(g);
		if(super.round != 4) {
			// Outside round 4, the top third of the largest finish cut is drawn at the gauge's
			// right end.
			levelBackground.setPosition(canvas.getWidth() / 2 + gaugeSprite.width, getScoreBarHeight() + gaugeSprite.height - finishHeights[super.round][4] / 3);
			levelBackground.drawClipped(g, finishSrcX[super.round][4], 0, finishWidths[super.round][4], finishHeights[super.round][4] / 3);
		}
	}

	public final void paintBird(Graphics g) {
		if(bird != null) {
			if(!birdHit) {
				birdSprite.setMirrored(bird[1] == 0);
				birdSprite.setPosition(bird[2] / pixelScale - birdSprite.width * bird[1], bird[3] / pixelScale);
				birdSprite.drawClipped(g, 0, birdSrcY[bird[0]], birdSprite.width, birdHeights[bird[0]]);
			} else {
				birdFlapSprite.nextFrame();
				birdFlapSprite.setMirrored(bird[1] == 0);
				birdFlapSprite.setPosition(bird[2] / pixelScale - birdSprite.width * bird[1], bird[3] / pixelScale);
				birdFlapSprite.draw(g);
			}
		}
	}

	public final void paintFinishGate(Graphics g) {
		// Gate halves are drawn at steps 0..2; at step 3 balloons and flags replace them, each
		// side using its own balloon frame.
		if(finishStep < gateSrcX.length) {
			ropeHoldSprite.setPosition(canvas.getWidth() / 2 - gateWidths[finishStep], trackPoints[finishStep][1] - gateHeights[finishStep]);
			ropeHoldSprite.drawClipped(g, gateSrcX[finishStep], 0, gateWidths[finishStep], gateHeights[finishStep]);
			ropeHoldSprite.setPosition(canvas.getWidth() / 2, trackPoints[finishStep][1] - gateHeights[finishStep]);
			ropeHoldSprite.drawClipped(g, gateSrcX[finishStep], 0, gateWidths[finishStep], gateHeights[finishStep]);
		} else {
			flagSprite.setPosition(canvas.getWidth() / 2 - balloonSprite.width + flagOffsets[balloonFrameIdx[0]][0], trackPoints[finishStep][1] - balloonSprite.height + flagOffsets[balloonFrameIdx[0]][1]);
			flagSprite.draw(g);
			flagSprite.setPosition(canvas.getWidth() / 2 + flagOffsets[balloonFrameIdx[1]][0], trackPoints[finishStep][1] - balloonSprite.height + flagOffsets[balloonFrameIdx[1]][1]);
			flagSprite.draw(g);
			balloonSprite.setFrame(balloonFrameIdx[0]);
			balloonSprite.setPosition(canvas.getWidth() / 2 - balloonSprite.width, trackPoints[finishStep][1] - balloonSprite.height);
			balloonSprite.draw(g);
			balloonSprite.setFrame(balloonFrameIdx[1]);
			balloonSprite.setPosition(canvas.getWidth() / 2, trackPoints[finishStep][1] - balloonSprite.height);
			balloonSprite.draw(g);
		}
	}

	public final void paintFinish(Graphics g) {
		// The finish art disappears once the finish animation starts, except in round 3 after
		// comboComplete.
		if((finishFrame == 0) || ((comboComplete) && (super.round == 3))) {
			levelBackground.setPosition(trackPoints[finishStep][0] - finishWidths[super.round][finishStep], trackPoints[finishStep][1] - finishHeights[super.round][finishStep]);
			levelBackground.drawClipped(g, finishSrcX[super.round][finishStep], 0, finishWidths[super.round][finishStep], finishHeights[super.round][finishStep]);
		}
	}

	public final void paintPlayer(Graphics g) {
		int bodyIndex;
		int poseIndex;
		// poseIndex selects the head and partner offsets; bodyIndex selects which body sprite's
		// position they are relative to (1 only for the run poses).
		switch(state) {
			case 0: //middle
			case 6: //middle slide
				poseIndex = 0;
				bodyIndex = 0;
				break;
			case 1: //left
			case 7: //left slide
				poseIndex = 1;
				bodyIndex = 0;
				break;
			case 2: //right
			case 8: //right slide
				poseIndex = 2;
				bodyIndex = 0;
				break;
			case 3: //middle jump
				poseIndex = 3;
				bodyIndex = 0;
				break;
			case 4: //left jump
				poseIndex = 4;
				bodyIndex = 0;
				break;
			case 5: //right jump
				poseIndex = 5;
				bodyIndex = 0;
				break;
			case 9: //run left
				poseIndex = 6;
				bodyIndex = 1;
				break;
			case 10: //run right
				poseIndex = 7;
				bodyIndex = 1;
				break;
			default:
				poseIndex = 0;
				bodyIndex = 0;
				break;
		}
		runnerSprite.setPosition(playerSprites[bodyIndex].x + headOffsets[poseIndex][0], playerSprites[bodyIndex].y + headOffsets[poseIndex][1]);
		runnerSprite.draw(g);
		// round + extraPartner partners are drawn, at most four, matching the four rows of
		// partnerOffsets and the four wheelSprite frames.
		for(int i = 0; i < super.round + extraPartner; i++) {
			wheelSprite.setFrame(i);
			wheelSprite.setPosition(playerSprites[bodyIndex].x + partnerOffsets[i][poseIndex][0], playerSprites[bodyIndex].y + partnerOffsets[i][poseIndex][1]);
			wheelSprite.draw(g);
		}
	}

	public final void paintPointer(Graphics g) {
		pointerSprite.setPosition(canvas.getWidth() - pointerSprite.width, canvas.getHeight() - pointerSprite.height);
		pointerSprite.draw(g);
		g.setColor(0xFF0000);
		// The speed needle points to its last position when finished, to speed + 1 while running,
		// and to 0 while stopped; bob picks one of each pair of tips.
		if(finished) {
			g.drawLine(pointerSprite.x + needlePivot[0], pointerSprite.y + needlePivot[1], pointerSprite.x + needleEnds[needleEnds.length - 1][bob][0], pointerSprite.y + needleEnds[needleEnds.length - 1][bob][1]);
		} else {
			if(running) {
				g.drawLine(pointerSprite.x + needlePivot[0], pointerSprite.y + needlePivot[1], pointerSprite.x + needleEnds[speed + 1][bob][0], pointerSprite.y + needleEnds[speed + 1][bob][1]);
			} else {
				g.drawLine(pointerSprite.x + needlePivot[0], pointerSprite.y + needlePivot[1], pointerSprite.x + needleEnds[0][bob][0], pointerSprite.y + needleEnds[0][bob][1]);
			}
		}
		// Power is scaled to 0..10: with 350 max and 175 power, tip 175 * 10 / 350 = 5.
		g.drawLine(pointerSprite.x + powerPivot[0], pointerSprite.y + powerPivot[1], pointerSprite.x + powerEnds[power * (powerEnds.length - 1) / maxPower[super.round]][0], pointerSprite.y + powerEnds[power * (powerEnds.length - 1) / maxPower[super.round]][1]);
	}

	public final void paintBats(Graphics g) {
		// Steps 0..3 draw one bat cut. At step 4 the largest cut is drawn, plus a second cut sized
		// by batClip unless the snake hit set finished.
		switch(batStep) {
			case 0:
			case 1:
			case 2:
			case 3:
				batSprite.setPosition(trackPoints[batStep][0] - batWidths[batStep], trackPoints[batStep][1] - batHeights[batStep]);
				batSprite.drawClipped(g, batSrcX[batStep], 0, batWidths[batStep], batHeights[batStep]);
				break;
			case 4:
				batSprite.setPosition(trackPoints[4][0] - batWidths[4], trackPoints[4][1] - batHeights[4]);
				batSprite.drawClipped(g, batSrcX[4], 0, batWidths[4], batHeights[4]);
				if(!finished) {
					batSprite.setPosition(trackPoints[4][0] - batWidths[3], trackPoints[4][1] - batHeights[4] + batClips[batClip][0]);
					batSprite.drawClipped(g, batSrcX[3], batClips[batClip][0], batWidths[3], batClips[batClip][1]);
				}
				break;
		}
	}

	public final void paintSnake(Graphics g) {
		if(snake != null) {
			// The snake is placed with the same trimmed width used in its hit test.
			snakeSprite.setPosition(snake[2] / pixelScale - (snakeSprite.width - snakeTrim) * snake[1], snake[3] / pixelScale);
			snakeSprite.drawClipped(g, 0, snakeSrcY[snake[0]], snakeSprite.width, snakeHeights[snake[0]]);
		}
	}

	public final void paintTraps(Graphics g) {
		int[] trap;
		// Drawn newest first: newer traps are farther back, so older, nearer ones paint over them.
		for(int i = traps.size() - 1; i >= 0; i--) {
			trap = (int[]) traps.elementAt(i);
			trapSprite.setPosition(trap[2] / pixelScale - trapSprite.width * trap[1], trap[3] / pixelScale);
			trapSprite.drawClipped(g, 0, trapSrcY[trap[0]], trapSprite.width, trapHeights[trap[0]]);
		}
	}

	public final void paintRoller(Graphics g, int[] roller) {
		// Two mirrored halves: side 0 puts them at x and x + w, side 1 at x - w and x - 2w, so the
		// roller spans the same doubled width as its hit test.
		rollerSprite.setMirrored(roller[1] == 1);
		rollerSprite.setPosition(roller[2] / pixelScale - rollerWidths[roller[0]] * roller[1], roller[3] / pixelScale);
		rollerSprite.drawClipped(g, 0, rollerSrcY[roller[0]], rollerWidths[roller[0]], rollerHeights[roller[0]]);
		rollerSprite.setMirrored(roller[1] == 0);
		rollerSprite.setPosition(roller[2] / pixelScale + rollerWidths[roller[0]] * (1 - roller[1] * 3), roller[3] / pixelScale);
		rollerSprite.drawClipped(g, 0, rollerSrcY[roller[0]], rollerWidths[roller[0]], rollerHeights[roller[0]]);
	}

	public final void paintObstacles(Graphics g) {
		int[] obstacle;
		// Back to front, as in paintTraps.
		for(int i = obstacles.size() - 1; i >= 0; i--) {
			obstacle = (int[]) obstacles.elementAt(i);
			// Near stages add a figure: type 0 draws kidHandSprite from stage 3 on, and the other
			// types draw a kid from stage 4 on, bobbing sideways.
			if(obstacle[5] == 0) {
				if(obstacle[0] > 2) {
					kidHandSprite.setFrame(obstacle[0] - 3);
					kidHandSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + kidHandOffsets[obstacle[0] - 3][0] - bob, obstacle[3] / pixelScale + kidHandOffsets[obstacle[0] - 3][1]);
					kidHandSprite.draw(g);
				}
			} else {
				if(obstacle[0] > 3) {
					kidSprite.setFrame(obstacle[0] - 4);
					kidSprite.setMirrored(obstacle[1] == 0);
					kidSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + kidOffsets[obstacle[0] - 4][0] - bob, obstacle[3] / pixelScale + kidOffsets[obstacle[0] - 4][1]);
					kidSprite.draw(g);
				}
			}
			// At stage 5, types 1..3 also draw two slide sprites placed by handOffsets and
			// mirrored to the obstacle's side.
			if((obstacle[5] != 0) && (obstacle[0] == 5)) {
				slideSprite.setFrame(bob);
				slideSprite.setMirrored(false);
				if(obstacle[1] == 0) {
					slideSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + handOffsets[obstacle[5]][0][0], obstacle[3] / pixelScale + handOffsets[obstacle[5]][0][1]);
				} else {
					slideSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + obstacleWidths[obstacle[5]][obstacle[0]] - slideSprite.width - handOffsets[obstacle[5]][0][0], obstacle[3] / pixelScale + handOffsets[obstacle[5]][0][1]);
				}
				slideSprite.draw(g);
				slideSprite.setMirrored(true);
				if(obstacle[1] == 0) {
					slideSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + handOffsets[obstacle[5]][1][0], obstacle[3] / pixelScale + handOffsets[obstacle[5]][1][1]);
				} else {
					slideSprite.setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1] + obstacleWidths[obstacle[5]][obstacle[0]] - slideSprite.width - handOffsets[obstacle[5]][1][0], obstacle[3] / pixelScale + handOffsets[obstacle[5]][1][1]);
				}
				slideSprite.draw(g);
			}
			obstacleSprites[obstacle[5]].setMirrored(obstacle[1] == 0);
			obstacleSprites[obstacle[5]].setPosition(obstacle[2] / pixelScale - obstacleWidths[obstacle[5]][obstacle[0]] * obstacle[1], obstacle[3] / pixelScale);
			// Type 0 at stage 4 or 5 alternates between two source cuts with bob (index + 0 or +
			// 2).
			if((obstacle[5] == 0) && (obstacle[0] >= 4)) {
				obstacleSprites[obstacle[5]].drawClipped(g, obstacleSrcX[obstacle[5]][obstacle[0] + bob * 2], 0, obstacleWidths[obstacle[5]][obstacle[0]], obstacleSprites[obstacle[5]].height);
			} else {
				obstacleSprites[obstacle[5]].drawClipped(g, obstacleSrcX[obstacle[5]][obstacle[0]], 0, obstacleWidths[obstacle[5]][obstacle[0]], obstacleSprites[obstacle[5]].height);
			}
		}
	}

	public final void paintFlames(Graphics g) {
		// At lightState 1 the screen is blacked out except a strip above the player where two
		// mirrored flame sprites sit; the gap follows the run direction.
		if(lightState == 1) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.getWidth(), playerPos[1] - flameSprite.height);
			g.fillRect(0, playerPos[1], canvas.getWidth(), canvas.getHeight() - playerPos[1]);
			if(state == 9) {
				g.fillRect(0, playerPos[1] - flameSprite.height, playerPos[0] + playerSprites[1].width - flameSprite.width * 2, flameSprite.height);
				g.fillRect(playerPos[0] + playerSprites[1].width, playerPos[1] - flameSprite.height, canvas.getWidth() - playerPos[0] - playerSprites[1].width, flameSprite.height);
				flameSprite.setMirrored(false);
				flameSprite.setPosition(playerPos[0] + playerSprites[1].width - flameSprite.width * 2, playerPos[1] - flameSprite.height);
				flameSprite.draw(g);
				flameSprite.setMirrored(true);
				flameSprite.setPosition(playerPos[0] + playerSprites[1].width - flameSprite.width, playerPos[1] - flameSprite.height);
				flameSprite.draw(g);
			} else {
				if(state == 10) {
					g.fillRect(0, playerPos[1] - flameSprite.height, playerPos[0], flameSprite.height);
					g.fillRect(playerPos[0] + flameSprite.width * 2, playerPos[1] - flameSprite.height, canvas.getWidth() - playerPos[0] - flameSprite.width * 2, flameSprite.height);
					flameSprite.setMirrored(false);
					flameSprite.setPosition(playerPos[0], playerPos[1] - flameSprite.height);
					flameSprite.draw(g);
					flameSprite.setMirrored(true);
					flameSprite.setPosition(playerPos[0] + flameSprite.width, playerPos[1] - flameSprite.height);
					flameSprite.draw(g);
				} else {
					g.fillRect(0, playerPos[1] - flameSprite.height, playerPos[0] + playerSprites[0].width / 2 - flameSprite.width, flameSprite.height);
					g.fillRect(playerPos[0] + playerSprites[0].width / 2 + flameSprite.width, playerPos[1] - flameSprite.height, canvas.getWidth() - playerPos[0] - playerSprites[0].width / 2 - flameSprite.width, flameSprite.height);
					flameSprite.setMirrored(false);
					flameSprite.setPosition(playerPos[0] + playerSprites[0].width / 2 - flameSprite.width, playerPos[1] - flameSprite.height);
					flameSprite.draw(g);
					flameSprite.setMirrored(true);
					flameSprite.setPosition(playerPos[0] + playerSprites[0].width / 2, playerPos[1] - flameSprite.height);
					flameSprite.draw(g);
				}
			}
		}
	}

	/**
	 * Round 3 background: one frame drawn as two mirrored halves, animated by bgFrame.
	 */
	public final void paintPhaseA(Graphics g) {
		wheelFrames[bgFrame].setMirrored(false);
		wheelFrames[bgFrame].setPosition(0, 0);
		wheelFrames[bgFrame].draw(g);
		wheelFrames[bgFrame].setMirrored(true);
		wheelFrames[bgFrame].setPosition(canvas.getWidth() / 2, 0);
		wheelFrames[bgFrame].draw(g);
	}

	public final void paintLanes(Graphics g) {
		// Tiles are placed for whole multiples of the tile width only.
		for(int i = 0; i < canvas.getWidth() / bgTileSprite.width; i++) {
			bgTileSprite.setPosition(i * bgTileSprite.width, 0);
			bgTileSprite.draw(g);
		}
		for(int i = 0; i < cloudPos.length; i++) {
			skySprite.setPosition(cloudPos[i][0], cloudPos[i][1]);
			skySprite.draw(g);
		}
		// The bottom strip sits with its lower edge on the horizon.
		bottomSprite.setPosition(0, horizonY - bottomSprite.height);
		bottomSprite.draw(g);
	}

	public final void paintWheels(Graphics g) {
		// The ground art below the horizon, two mirrored halves cycling with bgFrame.
		coinSprites[bgFrame].setMirrored(false);
		coinSprites[bgFrame].setPosition(0, horizonY);
		coinSprites[bgFrame].draw(g);
		coinSprites[bgFrame].setMirrored(true);
		coinSprites[bgFrame].setPosition(canvas.getWidth() / 2, horizonY);
		coinSprites[bgFrame].draw(g);
	}

	public final void paintBlocks(Graphics g) {
		// For columns 0..3, if this block's top is lower than its right neighbour's, the gap
		// between the two tops is filled with grey before the block is drawn. The right row
		// mirrors positions from the canvas edge.
		for(int i = 0; i < 5; i++) {
			if(i < 4) {
				if(blockTops[blockRows[0][i]][i] > blockTops[blockRows[0][i + 1]][i]) {
					g.setColor(0x464646);
					g.fillRect(blockX[i], 195 - blockSprites[0].height + blockTops[blockRows[0][i + 1]][i], blockWidths[i], blockTops[blockRows[0][i]][i] - blockTops[blockRows[0][i + 1]][i]);
				}
			}
			blockSprites[blockRows[0][i]].setMirrored(false);
			blockSprites[blockRows[0][i]].setPosition(blockX[i], 195 - blockSprites[blockRows[0][i]].height);
			blockSprites[blockRows[0][i]].drawClipped(g, blockX[i], 0, blockWidths[i], blockSprites[blockRows[0][i]].height);
			if(i < 4) {
				if(blockTops[blockRows[1][i]][i] > blockTops[blockRows[1][i + 1]][i]) {
					g.setColor(0x464646);
					g.fillRect(canvas.getWidth() - blockX[i] - blockWidths[i], 195 - blockSprites[0].height + blockTops[blockRows[1][i + 1]][i], blockWidths[i], blockTops[blockRows[1][i]][i] - blockTops[blockRows[1][i + 1]][i]);
				}
			}
			blockSprites[blockRows[1][i]].setMirrored(true);
			blockSprites[blockRows[1][i]].setPosition(canvas.getWidth() - blockX[i] - blockWidths[i], 195 - blockSprites[blockRows[1][i]].height);
			blockSprites[blockRows[1][i]].drawClipped(g, blockX[i], 0, blockWidths[i], blockSprites[blockRows[1][i]].height);
		}
	}

	public final void paintStop(Graphics g) {
		switch(state) {
			// The marker frame follows the lane group; run states use frame 2 and
			// shadowOffsets[1], mirrored when running right.
			case 0: // middle
			case 3: // jump middle
			case 6: // slide middle
				stopSprite.setFrame(0);
				stopSprite.setMirrored(false);
				stopSprite.setPosition(playerPos[0] + shadowOffsets[0][0] - bob, playerPos[1] + shadowOffsets[0][1]);
				break;
			case 1: // left
			case 4: // jump left
			case 7: // slide left
				stopSprite.setFrame(1);
				stopSprite.setMirrored(false);
				stopSprite.setPosition(playerPos[0] + shadowOffsets[0][0] - bob, playerPos[1] + shadowOffsets[0][1]);
				break;
			case 2: // right
			case 5: // jump right
			case 8: // slide right
				stopSprite.setFrame(1);
				stopSprite.setMirrored(false);
				stopSprite.setPosition(playerPos[0] + shadowOffsets[0][0] - bob, playerPos[1] + shadowOffsets[0][1]);
				break;
			case 9: // run left
				stopSprite.setFrame(2);
				stopSprite.setMirrored(false);
				stopSprite.setPosition(playerPos[0] - playerSprites[1].width + playerSprites[0].width + shadowOffsets[1][0], playerPos[1] + shadowOffsets[1][1]);
				break;
			case 10: // run right
				stopSprite.setFrame(2);
				stopSprite.setMirrored(true);
				stopSprite.setPosition(playerPos[0] + shadowOffsets[1][0], playerPos[1] + shadowOffsets[1][1]);
				break;
		}
		stopSprite.draw(g);
	}

	public final void paintBonusSprite(Graphics g) {
		fireSprite.setPosition(playerPos[0], playerPos[1]);
		fireSprite.draw(g);
	}

	public final void paintBonusRow(Graphics g) {
		// In round 3 after comboComplete, round + 1 effects are drawn around the player, following
		// fireSprite's frame.
		for(int i = 0; i < super.round + 1; i++) {
			fireEffects.setFrame(i);
			fireEffects.setPosition(playerPos[0] + bonusOffsets[i][fireSprite.frame][0], playerPos[1] + bonusOffsets[i][fireSprite.frame][1]);
			fireEffects.draw(g);
		}
	}

	public final void paintPlayerPose(Graphics g) {
		// Standing states draw both arm sprites, and ropes on the left or right lane. Jumps draw
		// the jump sprite, which animates only at phase 2. Slides draw four parts placed for the
		// current phase.
		if((state != 0) && (state != 1) && (state != 2)) {
			if((state == 3) || (state == 4) || (state == 5)) {
				jumpSprite.setFrame(actionPhase + ((actionPhase < 2) ? 0 : animFrame));
				jumpSprite.setPosition(playerPos[0] + armOffsets[state][0][0], playerPos[1] + armOffsets[state][0][1]);
				jumpSprite.draw(g);
			} else {
				if((state == 6) || (state == 7) || (state == 8)) {
					slideSprite.setFrame(animFrame);
					slideSprite.setMirrored(false);
					slideSprite.setPosition(playerPos[0] + slideArmOffsets[state - 6][actionPhase][0][0], playerPos[1] + slideArmOffsets[state - 6][actionPhase][0][1]);
					slideSprite.draw(g);
					slideSprite.setMirrored(true);
					slideSprite.setPosition(playerPos[0] + slideArmOffsets[state - 6][actionPhase][1][0], playerPos[1] + slideArmOffsets[state - 6][actionPhase][1][1]);
					slideSprite.draw(g);
					ropeSprite.setFrame(animFrame);
					ropeSprite.setMirrored(true);
					ropeSprite.setPosition(playerPos[0] + slideArmOffsets[state - 6][actionPhase][2][0], playerPos[1] + slideArmOffsets[state - 6][actionPhase][2][1]);
					ropeSprite.draw(g);
					ropeSprite.setMirrored(false);
					ropeSprite.setPosition(playerPos[0] + slideArmOffsets[state - 6][actionPhase][3][0], playerPos[1] + slideArmOffsets[state - 6][actionPhase][3][1]);
					ropeSprite.draw(g);
				}
			}
		} else {
			slideSprite.setFrame(animFrame);
			slideSprite.setMirrored(false);
			slideSprite.setPosition(playerPos[0] + armOffsets[state][0][0], playerPos[1] + armOffsets[state][0][1]);
			slideSprite.draw(g);
			slideSprite.setMirrored(true);
			slideSprite.setPosition(playerPos[0] + armOffsets[state][1][0], playerPos[1] + armOffsets[state][1][1]);
			slideSprite.draw(g);
			if(state == 1) {
				ropeSprite.setFrame(animFrame);
				ropeSprite.setMirrored(true);
				ropeSprite.setPosition(playerPos[0] + armOffsets[state][2][0], playerPos[1] + armOffsets[state][2][1]);
				ropeSprite.draw(g);
			}
			if(state == 2) {
				ropeSprite.setFrame(animFrame);
				ropeSprite.setMirrored(false);
				ropeSprite.setPosition(playerPos[0] + armOffsets[state][3][0], playerPos[1] + armOffsets[state][3][1]);
				ropeSprite.draw(g);
			}
		}
	}

	public final void paintPlayerOverlay(Graphics g) {
		// Draws the body and leaves playerSprites positioned for paintPlayer. Jump and slide
		// states add their phase offsets, and a running slide at phase 2 adds the slide effect.
		switch(state) {
			case 0:
				playerSprites[0].setFrame(0);
				playerSprites[0].setMirrored(false);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + bob);
				playerSprites[0].draw(g);
				break;
			case 1:
			case 2:
				playerSprites[0].setFrame(1);
				playerSprites[0].setMirrored(state == 1);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + bob);
				playerSprites[0].draw(g);
				break;
			case 3:
				playerSprites[0].setFrame(2);
				playerSprites[0].setMirrored(false);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + jumpOffsets[actionPhase] + bob);
				playerSprites[0].draw(g);
				break;
			case 4:
			case 5:
				playerSprites[0].setFrame(3);
				playerSprites[0].setMirrored(state == 4);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + jumpOffsets[actionPhase] + bob);
				playerSprites[0].draw(g);
				break;
			case 6:
				playerSprites[0].setFrame(0);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + slideOffsets[actionPhase] + bob);
				playerSprites[0].draw(g);
				if((actionPhase == 2) && (running)) {
					shadowSprite.setFrame(bob);
					shadowSprite.setPosition(playerPos[0] + slideEffectPos[0], playerPos[1] + slideEffectPos[1]);
					shadowSprite.draw(g);
				}
				break;
			case 7:
			case 8:
				playerSprites[0].setFrame(1);
				playerSprites[0].setMirrored(state == 7);
				playerSprites[0].setPosition(playerPos[0], playerPos[1] + slideOffsets[actionPhase] + bob);
				playerSprites[0].draw(g);
				if((actionPhase == 2) && (running)) {
					shadowSprite.setFrame(bob);
					shadowSprite.setPosition(playerPos[0] + slideEffectPos[0], playerPos[1] + slideEffectPos[1]);
					shadowSprite.draw(g);
				}
				break;
			case 9:
				playerSprites[1].setMirrored(false);
				playerSprites[1].setPosition(playerPos[0] - playerSprites[1].width + playerSprites[0].width, playerPos[1] + bob);
				playerSprites[1].draw(g);
				break;
			case 10:
				playerSprites[1].setMirrored(true);
				playerSprites[1].setPosition(playerPos[0], playerPos[1] + bob);
				playerSprites[1].draw(g);
				break;
		}
	}

	/**
	 * Drawn only while finished, which only the round-4 snake sets, the only round that loads
	 * shadowBlob.
	 */
	public final void paintShadow(Graphics g) {
		shadowBlob.setFrame(bgFrame);
		shadowBlob.setPosition(playerPos[0] + stunPos[0], playerPos[1] + bob + stunPos[1]);
		shadowBlob.draw(g);
	}

	public final void paintWaveRow(Graphics g) {
		// Three tiles per row, alternately mirrored, cover from the row's offset (between -width
		// and 0) to three widths further right.
		waveSprites[0].setMirrored(waveDirs[0] == -1);
		waveSprites[0].setPosition(waveOffsets[0], 0);
		waveSprites[0].draw(g);
		waveSprites[0].setMirrored(waveDirs[0] == 1);
		waveSprites[0].setPosition(waveOffsets[0] + waveSprites[0].width, 0);
		waveSprites[0].draw(g);
		waveSprites[0].setMirrored(waveDirs[0] == -1);
		waveSprites[0].setPosition(waveOffsets[0] + waveSprites[0].width * 2, 0);
		waveSprites[0].draw(g);
		waveSprites[1].setMirrored(waveDirs[1] == -1);
		waveSprites[1].setPosition(waveOffsets[1], waveSprites[0].height);
		waveSprites[1].draw(g);
		waveSprites[1].setMirrored(waveDirs[1] == 1);
		waveSprites[1].setPosition(waveOffsets[1] + waveSprites[1].width, waveSprites[0].height);
		waveSprites[1].draw(g);
		waveSprites[1].setMirrored(waveDirs[1] == -1);
		waveSprites[1].setPosition(waveOffsets[1] + waveSprites[1].width * 2, waveSprites[0].height);
		waveSprites[1].draw(g);
	}

	/**
	 * Restores the level to its start for retry and resetLevel; score, lives and rollerScored are
	 * left as they are.
	 */
	public final void resetState() {
		distance = levelDistances[super.round];
		setTimer(levelTimes[super.round]);
		stepCount = 0;
		actionPhase = 0;
		actionDir = 1;
		state = 0;
		actionTime = 0;
		animFrame = 0;
		bob = 0;
		obstacles.removeAllElements();
		lastSpawnTime = 0;
		spawnDelay = 0;
		spawnKind = 0;
		spawnKindCount = 3;
		rollers.removeAllElements();
		traps.removeAllElements();
		snake = null;
		bird = null;
		dog = null;
		batWarning = -1;
		rollerCombo = 0;
		carCombo = 0;
		lastFlashTime = 0;
		flashInterval = 0;
		lightState = -1;
		bgFrame = 0;
		lastTickTime = 0;
		accelCount = 0;
		speed = 0;
		running = false;
		jumpScored = false;
		birdHit = false;
		power = maxPower[super.round];
		extraPartner = 0;
		finishStep = 0;
		finishFrame = 0;
		batClip = 0;
		showReady = false;
		rollersBlinking = false;
		for(int i = 0; i < balloonFrameIdx.length; i++) {
			balloonFrameIdx[i] = (byte) randomInt(balloonPhases);
		}
		batStep = -1;
		finished = false;
		if(super.round != 3) {
			for(int i = 0; i < animalTypes.length; i++) {
				animalTypes[i] = (byte) randomInt(4);
				animalSteps[i] = (byte) randomInt(trackPoints.length);
			}
		}
		playerPos[0] = (canvas.getWidth() - playerSprites[0].width) / 2;
		playerPos[1] = canvas.getHeight() - playerSprites[0].height - margin[1];
	}

	@Override
	public final byte getResult() {
		// A win needs distance 0 and the last finish frame. The bonus is winBonus plus five points
		// per remaining second: 40000 ms left gives 100 + 40000 * 5 / 1000 = 300.
		if((distance == 0) && (finishFrame == finishFrames - 1)) {
			score = score + winBonus + (int)(super.timer.getRemaining() * timeBonus / 1000L);
			return RESULT_WIN;
		}
		// RESULT_DRAW is returned while both time and power remain; running out of either gives
		// RESULT_LOSE.
		if((super.timer.getRemaining() != 0L) && (power != 0)) {
			return RESULT_DRAW;
		}
		return RESULT_LOSE;
	}

	@Override
	public final void retry() {
		super.retry();
		resetState();
	}

	@Override
	public final void resetLevel() {
		super.resetLevel();
		// Unlike retry, a full level reset also refills the lives.
		lives = startLives;
		resetState();
	}

	@Override
	public final void onTick() {
	}

	@Override
	public final void onCommand(int command, String text) {
		super.onCommand(command, text);
	}

}
