/*
 * Runs a timed key-response level on the LevelScreen framework. animate advances a state machine
 * that highlights one of four holes to hit with keys 1, 3, 7 or 9, reveals a hole sequence for the
 * player to repeat, or slides an arm in that must be answered with a direction key. onKey judges
 * each press against the current state, and drawContent draws the scene, that state's overlay and
 * two HUD meters. All timing comes from frameTick through isIntervalReached, so draw-side
 * intervals also depend on animate running. getResult wins once bonusScore reaches the round
 * target and loses at gauge 100 or three misses; retry and resetLevel restore play through
 * resetGame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MoleGameScreen extends LevelScreen {

    /**
     * Idle state: animate waits for one waitTimer interval and then picks the next state; a key
     * press here only changes the player's pose.
     */
    private static final int STATE_WAITING = 0;

    /**
     * One hole is highlighted and must be hit with its key before stateTimer runs out; leaving
     * with missed still true books a miss.
     */
    private static final int STATE_CLICKING = 4;

    /**
     * A hole sequence is revealed one entry every 11 ticks.
     */
    private static final int STATE_HARASS = 5;

    /**
     * The player repeats the revealed sequence key by key; the result is booked at the next
     * timeoutFrames interval.
     */
    private static final int STATE_BOSS_HARASS = 6;

    /**
     * A randomly chosen arm slides in; key -3 answers arm 0 and -4 answers arm 1, each scoring
     * once.
     */
    private static final int STATE_BOSS_HIT = 7;

    /**
     * Arm 0 slides in once the bonus is available and score reaches half the round target; key -3
     * answers it without scoring.
     */
    private static final int STATE_BOSS_INTRO = 8;

    /**
     * animPhase values passed to startAnimation; they select animFrames rows 2 and 3, whose frames
     * 4 and 5 mark a correct or a wrong answer on the selector.
     */
    private static final int ANIM_CORRECT = 2;

    private static final int ANIM_WRONG = 3;

    /**
     * Counts animate calls while playing; every periodic check in this class tests this value
     * through isIntervalReached.
     */
    private int frameTick;

    private int animTick;

    /**
     * Draws made since the last penalty; drawPlayer blinks the player until it reaches 10.
     */
    private int blinkCounter = 0;

    /**
     * Lives set by the constructor and again by resetLevel.
     */
    private byte initialStatus = 1;

    private boolean blinking = false;

    /**
     * Current state; changed through setState, apart from the direct reset in loadContent.
     */
    private int moleState = 0;

    /**
     * Ticks allowed to answer a highlighted hole: 15 in round 6, 30 in every other round.
     */
    private final int[] clickDurations = {30, 15};

    /**
     * bonusScore needed to win, indexed by round; half of it, rounded down, lets WAITING enter the
     * bonus intro.
     */
    private final int[] targetScores = {200, 300, 400, 500, 600, 700, 800, 900};

    /**
     * Points earned in this level only; unlike score, which starts from the constructor argument,
     * this decides the win and is zeroed by resetGame.
     */
    private int bonusScore = 0;

    private int stateTimer;

    /**
     * Shown by drawLives; getResult reports a loss at three.
     */
    private int missCount;

    /**
     * True while a pose chosen by showMole is held; keys -5 and -1 clear it. While true the gauge
     * rises, while false it falls.
     */
    private boolean molePending = false;

    /**
     * Latch so the warning sound plays once per stay above 80 instead of at every gauge step.
     */
    private boolean warningShown = false;

    /**
     * Danger level: moves in steps of 10, or 1 per tick in the round 7 bonus stage; 50 or more
     * clears the combo, and 100 loses.
     */
    private int gauge;

    /**
     * Grows by one every 151 ticks, so each speed-up shortens moleInterval more than the last.
     */
    private int speedFactor = 1;

    /**
     * Combo progress drawn on the second meter out of 150; key -1 caps it at 150 and switches
     * comboPhase to 1 there.
     */
    private int comboCount = 0;

    /**
     * Added to comboCount for each scored answer.
     */
    private int comboStep = 10;

    /**
     * Removed from comboCount for each booked miss.
     */
    private int comboDecay = 20;

    /**
     * Argument of each randomInt roll WAITING makes when choosing the next state.
     */
    private int randomRange = 4;

    /**
     * While revealing, the last revealed entry; while repeating, how many entries were answered
     * correctly.
     */
    private int sequenceIndex;

    private int stepDelay;

    /**
     * Logical holes (0 to 3) to reveal and then repeat; sized in loadContent to 3 in round 5 and 6
     * otherwise.
     */
    private int[] holeSequence;

    /**
     * Ticks pose 5 stays before animate returns the player to pose 4.
     */
    private int blinkDelay = 10;

    private GameSprite backgroundSprite;

    private GameSprite headerSprite;

    private GameSprite headerTextSprite;

    private GameSprite footerSprite;

    /**
     * Four sprites drawHeader places at moleSlotOffsets, all on the current frameCycle frame.
     */
    private GameSprite[] moleSprites = new GameSprite[4];

    private GameSprite groundSprite;

    private GameSprite[] frontSprites = new GameSprite[4];

    private GameSprite[] holeSprites = new GameSprite[3];

    private GameSprite[] holeTopSprites = new GameSprite[2];

    private GameSprite targetSprite;

    private GameSprite cursorSprite;

    private GameSprite sparkleSprite;

    private GameSprite selectorSprite;

    private GameSprite selectorRingSprite;

    private GameSprite[] armSprites = new GameSprite[2];

    private GameSprite livesIcon;

    private GameSprite gaugeIcon;

    private GameSprite sparkSprite;

    private GameSprite dangerBarSprite;

    private GameSprite bannerSprite;

    private GameSprite meterSprite;

    /**
     * Points by comboPhase row (0 normally, 1 after comboCount reached 150) and by column: hole
     * hit, completed sequence, arm 1, arm 0. A hole hit pays 10, or 20 in the higher row.
     */
    private int[][] scoreTable = {{10, 50, 10, 15}, {20, 80, 20, 30}};

    /**
     * Selector positions reached through slotMapping: entries 0 to 3 are the four holes, 4 and 5
     * the arm targets reached through armFrameIndex.
     */
    private int[][] slotCoords = {{57, 150}, {163, 150}, {45, 212}, {164, 212}, {50, 150}, {170, 150}};

    /**
     * One position per sequence entry, so six covers the longest sequence.
     */
    private int[][] moleSlotCoordinates = {{75, 48}, {106, 48}, {138, 48}, {75, 75}, {106, 75}, {138, 75}};

    private int[] pauseIconPos = {38, 159};

    private int[] headerPos = {0, 29};

    private int[][] footerPositions = {{29, 29}, {209, 29}};

    private int[][] moleSlotOffsets = {{163, 69}, {-20, 122}, {5, 68}, {181, 123}};

    private int[][] sparklePositions = {{20, 251}, {56, 274}, {195, 249}};

    private int[] frontXPositions = {0, 60, 100, 160};

    private int[][] holePositions = {{70, 196}, {124, 194}, {98, 169}};

    private int[][] holeTopPositions = {{83, 160}, {138, 155}};

    private int[] targetStart = {106, 129};

    /**
     * Starting positions of arm 0 and arm 1 when an arm state begins.
     */
    private int[][] armTargets = {{-20, 231}, {238, 231}};

    /**
     * Subtracted from the arm position each tick: arm 0 moves +3 in x and -4 in y, arm 1 moves -3
     * and -4, both rising towards the player.
     */
    private int[][] armOffsets = {{-3, 4}, {3, 4}};

    /**
     * Positions of the five danger bars drawGround shows as the gauge rises.
     */
    private int[][] gaugePositions = {{38, 250}, {107, 233}, {175, 239}, {141, 262}, {64, 260}};

    private int[] meterPos = {211, 209};

    private int[] meterPos2 = {224, 209};

    private int[][] sparkPositions = {{99, 114}, {120, 107}, {139, 113}};

    private int[] penaltyIconPos = {220, 35};

    private int[] bannerPos = {68, 43};

    private int[] cursorStartPos = {0, 217};

    // player position per pose and animation step
    private int[][][] slotFrameCoords = {{{86, 124}, {88, 122}, {86, 124}}, {{120, 122}, {122, 120}, {120, 122}},
            {{94, 133}, {92, 130}}, {{114, 131}, {116, 130}}, {{93, 128}, {95, 128}, {97, 128}, {95, 128}},
            {{93, 120}, {93, 120}, {93, 120}}};

    /**
     * Selector frame rows indexed by animPhase: row 0 plays once on entry, row 1 loops after it,
     * rows 2 and 3 are the correct and wrong marks.
     */
    private int[][] animFrames = {{0, 1, 2, 3}, {1, 2, 3}, {4, 4}, {5, 5}};

    /**
     * Vertical offsets, in pixels, that make the ground and front strips bob.
     */
    private int[] stripOffsets = {2, 0};

    private int[] sparkleFrames = {0, 1, 2};

    private int[] frameCycle = {0, 1, 2};

    /**
     * currentSlot values used for arm 0 and arm 1 so the selector marks the arm's target.
     */
    private int[] armFrameIndex = {4, 5};

    /**
     * Current frame of each danger bar, grown in drawScene while the gauge is high enough.
     */
    private int[] gaugeLevels = {0, 0, 0, 0, 0};

    private int[] sparkFrames = {0, 1, 2};

    /**
     * Set once the current target has paid out, so repeated correct keys score only once; cleared
     * for each new target.
     */
    private boolean hammerUsed = false;

    /**
     * Logical hole or arm target the selector marks; drawing goes through slotMapping to find the
     * screen slot.
     */
    private int currentSlot;

    private int stripIndex = 0;

    private int stripCounter = 0;

    private int animStep;

    private int animPhase;

    private int armIndex;

    /**
     * Interval passed to isIntervalReached in WAITING, not a countdown.
     */
    private int waitTimer;

    private int baseWait = 20;

    /**
     * One sprite per pose; entries 1 to 3 share entry 0's sprite.
     */
    private GameSprite[] playerSprites = new GameSprite[6];

    // sprite frame per pose, variant and animation step
    private int[][][] frameIndices = {{{2, 3, 2}, {0, 1, 0}}, {{2, 3, 2}, {0, 1, 0}}, {{0, 0}}, {{0, 0}},
            {{1, 1, 1, 1}, {1, 1, 1, 1}}, {{1, 2, 3}, {1, 2, 3}}};

    /**
     * Round 7 switch: at 1 the idle gauge climbs every tick and key '0' moves it to 2; resetGame
     * returns it to 0.
     */
    private byte bonusStage = 0;

    private int[] armPosition;

    /**
     * Maps a key's position among 1, 3, 7, 9, or an arm index 4 or 5, to the slot drawn on screen;
     * only entries 0 to 3 are reshuffled, always to distinct values.
     */
    private int[] slotMapping;

    /**
     * Selector ring frame for each logical slot, within the ring sprite's 10 frames.
     */
    private int[] slotDepths;

    private byte baseDelay;

    /**
     * Interval for gauge steps in animate; starts at baseDelay and shrinks to no less than 1.
     */
    private int moleInterval;

    /**
     * Step into the current pose's rows of slotFrameCoords and frameIndices, advanced on every
     * other frameTick value.
     */
    private int frameStep;

    /**
     * Player pose: 0 to 3 from the four keys, 4 after key -5 or a reset, 5 briefly after key -1.
     */
    private int poseIndex;

    /**
     * Row of frameIndices for the pose; poses 2 and 3 have only row 0.
     */
    private int frameVariant;

    private boolean sparkVisible;

    /**
     * While true, drawContent redraws the selector with the answer mark; flashTimer counts it down
     * in animate.
     */
    private boolean flashing;

    private int flashTimer;

    /**
     * Whether the current answer stands as wrong: entering CLICKING sets it, correct keys clear
     * it, and animate consumes it.
     */
    private boolean missed;

    /**
     * Flipped on each arm animation step; chooses between the alternating HUD meter frames.
     */
    private boolean toggleFrame;

    /**
     * Row of scoreTable: 1 once key -1 brings comboCount to 150, back to 0 on a booked miss or a
     * gauge of 50 or more.
     */
    private int comboPhase;

    /**
     * Previous hole from pickNextHole, so the same hole is never picked twice in a row.
     */
    private int lastSlot;

    /**
     * Allows one key reshuffle per stay in WAITING; set on entry, cleared by the shuffle.
     */
    private boolean needsShuffle;

    /**
     * Interval for booking the repetition result: 30 means every 31 ticks.
     */
    private int timeoutFrames;

    /**
     * Indices 0 to 3 are the per-key hit sounds, 4 the penalty and gauge warning, 5 the completed
     * sequence.
     */
    private String[] soundFiles;

    private String musicFile;

    private boolean gaugeWarning;

    /**
     * Set in loadContent when questionDone holds; lets WAITING enter the arm intro, which clears
     * it.
     */
    private boolean bonusAvailable;

    /**
     * True for the intro that consumed the bonus, until the next WAITING; enables vibration and
     * the count icon.
     */
    private boolean bonusActive;

    private int countIconValue;

    /**
     * Starts with the identity key mapping, pose 4 and moleInterval equal to baseDelay; the score
     * argument seeds the inherited total, while bonusScore, which decides the win, starts at zero.
     */
    public MoleGameScreen(final String name, final GameDisplay display, byte gameMode, byte round, final boolean practice, final int score) {
        super(name, null, null, display, GameCanvas.maxRounds[2], gameMode, round, practice);
        this.armPosition = new int[] { targetStart[0], targetStart[1] };
        this.slotMapping = new int[] { 0, 1, 2, 3, 4, 5 };
        this.slotDepths = new int[] { 1, 3, 7, 9, 4, 6 };
        this.baseDelay = 10;
        this.moleInterval = baseDelay;
        this.poseIndex = 4;
        this.frameVariant = 0;
        this.toggleFrame = false;
        this.needsShuffle = false;
        this.timeoutFrames = 30;
        this.soundFiles = new String[] { "401.wav", "402.wav", "403.wav", "404.wav", "405.wav", "301.wav" };
        this.musicFile = "400.mid";
        this.gaugeWarning = false;
        this.countIconValue = 2;
        super.lives = this.initialStatus;
        this.score = score;
    }

    /**
     * True when frameTick is a multiple of i + 1 while playing, so i = 3 fires at frameTick 0, 4,
     * 8 and so on. Only animate advances frameTick, so a check made while drawing stays true on
     * every draw while frameTick rests on a multiple.
     */
    private boolean isIntervalReached(final int i) {
        if (frameTick % (i + 1) == 0 && isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * Loads every sprite and places the fixed ones, raising loadProgress in steps of 20. An
     * exception from any load ends the sequence early but is swallowed, and progress still reaches
     * 100. It also resets the state, draws the first wait interval, sizes holeSequence and
     * preloads music and sounds.
     */
    public final void loadContent() {
        super.loadContent();
        try {
            super.loadProgress = 20;
            backgroundSprite = ((GameCanvas) canvas).loadSprite("400", ".jpg", 1, 1);
            headerSprite = ((GameCanvas) canvas).loadSprite("430", ".png", 1, 1);
            headerSprite.setPosition(pauseIconPos[0], pauseIconPos[1]);
            headerTextSprite = ((GameCanvas) canvas).loadSprite("401", ".png", 1, 1);
            headerTextSprite.setPosition(headerPos[0], headerPos[1]);
            footerSprite = ((GameCanvas) canvas).loadSprite("402", ".png", 1, 1);
            cursorSprite = ((GameCanvas) canvas).loadSprite("403", ".png", 1, 1);
            cursorSprite.setPosition(cursorStartPos[0], cursorStartPos[1]);
            frontSprites[0] = ((GameCanvas) canvas).loadSprite("411", ".png", 2, 1);
            frontSprites[1] = ((GameCanvas) canvas).loadSprite("412", ".png", 2, 2);
            frontSprites[2] = ((GameCanvas) canvas).loadSprite("413", ".png", 2, 2);
            frontSprites[3] = ((GameCanvas) canvas).loadSprite("414", ".png", 2, 1);
            for (int i = 0; i < moleSprites.length; i++) {
                moleSprites[i] = ((GameCanvas) canvas).loadSprite(Integer.toString(404 + i), ".png", 1, 3);
            }
            armSprites[0] = ((GameCanvas) canvas).loadSprite("440", ".png", 2, 1);
            armSprites[1] = ((GameCanvas) canvas).loadSprite("441", ".png", 2, 1);
            super.loadProgress = 40;
            groundSprite = ((GameCanvas) canvas).loadSprite("410", ".png", 1, 2);
            holeSprites[0] = ((GameCanvas) canvas).loadSprite("434", ".png", 2, 1);
            holeSprites[0].setPosition(holePositions[0][0], holePositions[0][1]);
            holeSprites[1] = ((GameCanvas) canvas).loadSprite("435", ".png", 2, 1);
            holeSprites[1].setPosition(holePositions[1][0], holePositions[1][1]);
            holeSprites[2] = ((GameCanvas) canvas).loadSprite("433", ".png", 3, 1);
            holeSprites[2].setPosition(holePositions[2][0], holePositions[2][1]);
            holeTopSprites[0] = ((GameCanvas) canvas).loadSprite("431", ".png", 3, 1);
            holeTopSprites[1] = ((GameCanvas) canvas).loadSprite("432", ".png", 3, 1);
            holeTopSprites[0].setPosition(holeTopPositions[0][0], holeTopPositions[0][1]);
            holeTopSprites[1].setPosition(holeTopPositions[1][0], holeTopPositions[1][1]);
            targetSprite = ((GameCanvas) canvas).loadSprite("420", ".png", 2, 1);
            targetSprite.setPosition(targetStart[0], targetStart[1]);
            super.loadProgress = 60;
            sparkleSprite = ((GameCanvas) canvas).loadSprite("415", ".png", 3, 1);
            // Only the sprites for poses 0, 4 and 5 depend on the character.
            switch (getCharacter()) {
                case 0:
                    playerSprites[5] = ((GameCanvas) canvas).loadSprite("425", ".png", 2, 2);
                    playerSprites[4] = ((GameCanvas) canvas).loadSprite("426", ".png", 2, 1);
                    playerSprites[0] = ((GameCanvas) canvas).loadSprite("421", ".png", 2, 2);
                    break;
                case 1:
                    playerSprites[5] = ((GameCanvas) canvas).loadSprite("452", ".png", 2, 2);
                    playerSprites[4] = ((GameCanvas) canvas).loadSprite("453", ".png", 2, 1);
                    playerSprites[0] = ((GameCanvas) canvas).loadSprite("451", ".png", 2, 2);
                    break;
                case 2:
                    playerSprites[5] = ((GameCanvas) canvas).loadSprite("449", ".png", 2, 2);
                    playerSprites[4] = ((GameCanvas) canvas).loadSprite("450", ".png", 2, 1);
                    playerSprites[0] = ((GameCanvas) canvas).loadSprite("448", ".png", 2, 2);
                    break;
                default:
                    break;
            }
            // the four hitting poses share one sprite
            playerSprites[1] = playerSprites[0];
            // Because the sprite is shared, each hitting pose sets its own mirroring in showMole;
            // poses 0 and 2 must undo the mirroring left by poses 1 and 3.
            playerSprites[2] = playerSprites[0];
            playerSprites[3] = playerSprites[0];
            selectorSprite = ((GameCanvas) canvas).loadSprite("436", ".png", 2, 3);
            selectorRingSprite = ((GameCanvas) canvas).loadSprite("437", ".png", 10, 1);
            super.loadProgress = 80;
            meterSprite = ((GameCanvas) canvas).loadSprite("442", ".png", 6, 1);
            livesIcon = ((GameCanvas) canvas).loadSprite("443", ".png", 2, 1);
            gaugeIcon = ((GameCanvas) canvas).loadSprite("444", ".png", 2, 1);
            sparkSprite = ((GameCanvas) canvas).loadSprite("445", ".png", 3, 1);
            bannerSprite = ((GameCanvas) canvas).loadSprite("446", ".png", 1, 1);
            dangerBarSprite = ((GameCanvas) canvas).loadSprite("447", ".png", 4, 1);
            moleState = 0;
            waitTimer = randomInt(baseWait);
            // Round 5 uses a three-entry sequence; every other round uses six, matching the six
            // moleSlotCoordinates positions.
            if (round == 5) {
                holeSequence = new int[3];
            } else {
                holeSequence = new int[6];
            }
            playMusic(musicFile);
            for (int i = 0; i < soundFiles.length; i++) {
                // Sound 5 is skipped in round 0; it plays only when a sequence is completed, and
                // WAITING never starts a sequence in round 0 because that roll requires round
                // above 0.
                if (i != 5 || round != 0) {
                    playSound(soundFiles[i]);
                }
            }
            // The bonus intro is offered only when questionDone is already set at load time.
            if (super.questionDone) {
                bonusAvailable = true;
            }
        } catch (Exception e) {
        }
        super.loadProgress = 100;
    }

    /**
     * Disposes sprites and drops table references after super.dispose, then requests garbage
     * collection. playerSprites entries are null-checked because the character switch may leave
     * some unset; entries 1 to 3 refer to entry 0's sprite.
     */
    public final void dispose() {
        super.dispose();
        cursorStartPos = null;
        slotMapping = null;
        slotDepths = null;
        armPosition = null;
        for (int i = 0; i < soundFiles.length; i++) {
            soundFiles[i] = null;
        }
        soundFiles = null;
        for (int i = 0; i < slotFrameCoords.length; i++) {
            for (int j = 0; j < slotFrameCoords[i].length; j++) {
                slotFrameCoords[i][j] = null;
            }
            slotFrameCoords[i] = null;
        }
        slotFrameCoords = null;
        for (int i = 0; i < frameIndices.length; i++) {
            for (int j = 0; j < frameIndices[i].length; j++) {
                frameIndices[i][j] = null;
            }
            frameIndices[i] = null;
        }
        frameIndices = null;
        for (int i = 0; i < playerSprites.length; i++) {
            if (playerSprites[i] != null) {
                playerSprites[i].dispose();
                playerSprites[i] = null;
            }
        }
        playerSprites = null;
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = null;
        }
        animFrames = null;
        for (int i = 0; i < holeSprites.length; i++) {
            holeSprites[i].dispose();
            holeSprites[i] = null;
        }
        holeSprites = null;
        for (int i = 0; i < armSprites.length; i++) {
            armSprites[i].dispose();
            armSprites[i] = null;
        }
        armSprites = null;
        for (int i = 0; i < holeTopSprites.length; i++) {
            holeTopSprites[i].dispose();
            holeTopSprites[i] = null;
        }
        holeTopSprites = null;
        meterSprite = null;
        for (int i = 0; i < scoreTable.length; i++) {
            scoreTable[i] = null;
        }
        scoreTable = null;
        for (int i = 0; i < slotCoords.length; i++) {
            slotCoords[i] = null;
        }
        slotCoords = null;
        for (int i = 0; i < moleSlotCoordinates.length; i++) {
            moleSlotCoordinates[i] = null;
        }
        moleSlotCoordinates = null;
        for (int i = 0; i < footerPositions.length; i++) {
            footerPositions[i] = null;
        }
        footerPositions = null;
        for (int i = 0; i < moleSlotOffsets.length; i++) {
            moleSlotOffsets[i] = null;
        }
        moleSlotOffsets = null;
        for (int i = 0; i < sparklePositions.length; i++) {
            sparklePositions[i] = null;
        }
        sparklePositions = null;
        for (int i = 0; i < holePositions.length; i++) {
            holePositions[i] = null;
        }
        holePositions = null;
        for (int i = 0; i < holeTopPositions.length; i++) {
            holeTopPositions[i] = null;
        }
        holeTopPositions = null;
        for (int i = 0; i < armTargets.length; i++) {
            armTargets[i] = null;
        }
        armTargets = null;
        for (int i = 0; i < armOffsets.length; i++) {
            armOffsets[i] = null;
        }
        armOffsets = null;
        for (int i = 0; i < gaugePositions.length; i++) {
            gaugePositions[i] = null;
        }
        gaugePositions = null;
        for (int i = 0; i < sparkPositions.length; i++) {
            sparkPositions[i] = null;
        }
        sparkPositions = null;
        pauseIconPos = null;
        headerPos = null;
        stripOffsets = null;
        sparkleFrames = null;
        frameCycle = null;
        frontXPositions = null;
        targetStart = null;
        armFrameIndex = null;
        gaugeLevels = null;
        penaltyIconPos = null;
        meterPos = null;
        meterPos2 = null;
        sparkFrames = null;
        bannerPos = null;
        backgroundSprite.dispose();
        backgroundSprite = null;
        headerSprite.dispose();
        headerSprite = null;
        headerTextSprite.dispose();
        headerTextSprite = null;
        footerSprite.dispose();
        footerSprite = null;
        cursorSprite.dispose();
        cursorSprite = null;
        for (int i = 0; i < frontSprites.length; i++) {
            frontSprites[i].dispose();
            frontSprites[i] = null;
        }
        frontSprites = null;
        for (int i = 0; i < moleSprites.length; i++) {
            moleSprites[i].dispose();
            moleSprites[i] = null;
        }
        moleSprites = null;
        groundSprite.dispose();
        groundSprite = null;
        targetSprite.dispose();
        targetSprite = null;
        sparkleSprite.dispose();
        sparkleSprite = null;
        selectorSprite.dispose();
        selectorSprite = null;
        selectorRingSprite.dispose();
        selectorRingSprite = null;
        livesIcon.dispose();
        livesIcon = null;
        gaugeIcon.dispose();
        gaugeIcon = null;
        sparkSprite.dispose();
        sparkSprite = null;
        dangerBarSprite.dispose();
        dangerBarSprite = null;
        bannerSprite.dispose();
        bannerSprite = null;
        System.gc();
    }

    public final void onShow() {
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }

    /**
     * Judges keys[0] while playing: the state block runs first, then key -5 restores pose 4 and
     * key -1 builds combo in the rounds that allow it.
     */
    public final void onKey(final int[] keys) {
        super.onKey(keys);
        if (isPlaying()) {
            // In round 7 with bonusStage 1, key '0' advances the stage and consumes the key, which
            // ends the gauge's per-tick climb in animate.
            if (keys[0] == '0' && round == 7 && bonusStage == 1) {
                bonusStage = 2;
                return;
            }
            switch (moleState) {
                case STATE_WAITING:
                    // A key only changes the pose here; mapKeyToSlot returns -1 for other keys,
                    // which showMole ignores.
                    showMole(mapKeyToSlot(keys[0]));
                    break;
                case STATE_CLICKING: {
                    // Only the four hole keys are judged; any other key leaves missed as setState
                    // left it, so an unanswered hole still counts at timeout.
                    if (keys[0] != '1' && keys[0] != '3' && keys[0] != '9' && keys[0] != '7') {
                        break;
                    }
                    final int slot = mapKeyToSlot(keys[0]);
                    showMole(slot);
                    // Both sides go through slotMapping, whose first four entries are distinct, so
                    // this matches exactly when the key's position among 1, 3, 7, 9 equals
                    // currentSlot: with currentSlot 2, only '7' is correct under any shuffle.
                    if (slot == slotMapping[currentSlot]) {
                        // Repeated correct keys replay the sound and animation but pay scoreTable
                        // column 0 only once per hole.
                        if (!hammerUsed) {
                            bonusScore += scoreTable[comboPhase][0];
                            score += scoreTable[comboPhase][0];
                            hammerUsed = true;
                        }
                        switch (keys[0]) {
                            case '1':
                                restartSound(soundFiles[0]);
                                break;
                            case '3':
                                restartSound(soundFiles[1]);
                                break;
                            case '7':
                                restartSound(soundFiles[2]);
                                break;
                            case '9':
                                restartSound(soundFiles[3]);
                                break;
                            default:
                                break;
                        }
                        comboCount += comboStep;
                        startAnimation(ANIM_CORRECT);
                        missed = false;
                        break;
                    }
                    // A wrong key sets missed, blinks the player and plays the penalty sound; the
                    // miss is booked when stateTimer expires unless a later correct key clears it.
                    missed = true;
                    triggerPenalty();
                    startAnimation(ANIM_WRONG);
                    break;
                }
                case STATE_BOSS_HARASS:
                    // Keys are judged until the whole sequence has been repeated; key -5 is left
                    // to the pose reset below.
                    if (keys[0] != -5 && sequenceIndex < holeSequence.length) {
                        handleHit(mapKeyToSlot(keys[0]));
                    }
                    break;
                case STATE_BOSS_HIT:
                    // Arm 0 pays scoreTable column 3 and arm 1 column 2, once per arm through
                    // hammerUsed; the correct mark shows either way.
                    if (keys[0] == -3 && armIndex == 0 || keys[0] == -4 && armIndex == 1) {
                        startAnimation(ANIM_CORRECT);
                        missed = false;
                        if (hammerUsed) {
                            break;
                        }
                        hammerUsed = true;
                        if (armIndex == 0) {
                            bonusScore += scoreTable[comboPhase][3];
                            score += scoreTable[comboPhase][3];
                            restartSound(correctSound);
                            comboCount += comboStep;
                            break;
                        }
                        bonusScore += scoreTable[comboPhase][2];
                        score += scoreTable[comboPhase][2];
                        restartSound(correctSound);
                        comboCount += comboStep;
                        break;
                    }
                    // Keys -5 and -1 are exempt so the pose keys stay free; any other key sets
                    // missed, and the next animate ends the arm state.
                    if (keys[0] != -5 && keys[0] != -1) {
                        missed = true;
                        triggerPenalty();
                    }
                    break;
                case STATE_BOSS_INTRO:
                    // Key -3 answers the intro arm; it pays nothing here and vibrates only when
                    // this intro consumed the bonus.
                    if (keys[0] == -3) {
                        startAnimation(ANIM_CORRECT);
                        missed = false;
                        if (bonusActive) {
                            vibrate();
                        }
                        break;
                    }
                    if (keys[0] != -5 && keys[0] != -1) {
                        missed = true;
                        triggerPenalty();
                    }
                    break;
                default:
                    break;
            }
            if (keys[0] == -5) {
                poseIndex = 4;
                molePending = false;
                return;
            }
            // Key -1 shows pose 5 but clears molePending at once, so it adds nothing to the gauge;
            // each press adds 1 to comboCount, up to 150.
            if (round > 1 && round != 5 && keys[0] == -1) {
                showMole(5);
                molePending = false;
                comboCount = comboCount + 1 < 150 ? comboCount + 1 : 150;
                if (comboCount == 150) {
                    comboPhase = 1;
                }
            }
        }
    }

    /**
     * animPhase 2 or 3 selects the animFrames row {4, 4} or {5, 5}, and flashing keeps drawContent
     * drawing the selector for 10 animate ticks.
     */
    private void startAnimation(final int i) {
        animStep = 0;
        animPhase = i;
        flashing = true;
        flashTimer = 10;
    }

    /**
     * Switches the player to pose i and restarts it at frameStep 0; poses have two to four steps,
     * so a leftover step could index past a shorter pose. Poses 0 to 3 share one sprite and each
     * sets its mirroring; pose 5 also starts the 10-tick return to pose 4. A value of -1 changes
     * nothing.
     */
    private void showMole(final int i) {
        if (i != -1) {
            poseIndex = i;
            frameVariant = 0;
            molePending = true;
            if (i == 0) {
                playerSprites[poseIndex].setMirrored(false);
            } else if (i == 1) {
                playerSprites[poseIndex].setMirrored(true);
            } else if (i == 2) {
                playerSprites[poseIndex].setMirrored(false);
            } else if (i == 3) {
                playerSprites[poseIndex].setMirrored(true);
            } else if (i == 5) {
                poseIndex = 5;
                blinkDelay = 10;
            }
            frameStep = 0;
        }
    }

    // checks one key of the remembered sequence
    private void handleHit(final int slot) {
        // A wrong key leaves sequenceIndex on the same entry and sets missed; animate then books
        // the miss and returns to WAITING at the next timeoutFrames interval.
        showMole(slot);
        if (slotMapping[holeSequence[sequenceIndex]] != slot) {
            missed = true;
            triggerPenalty();
            startAnimation(ANIM_WRONG);
            return;
        }
        // currentSlot follows the answered entry, so the correct mark flashes on that hole.
        currentSlot = holeSequence[sequenceIndex];
        startAnimation(ANIM_CORRECT);
        missed = false;
        if (sequenceIndex < holeSequence.length) {
            sequenceIndex++;
        }
    }

    /**
     * Only events of type "game" are acted on, and only by writing a log line; game state is not
     * changed.
     */
    public final void handleMessage(final NetworkEvent event) {
        if (event.type.equals("game")) {
            MessageLog.getInstance(((GameCanvas) canvas).font).log("network event received");
        }
    }

    /**
     * Runs one tick while playing: moves the idle gauge, advances frameTick and the state machine,
     * then applies the shared rules for gauge rise, speed-up, combo loss, the pose 5 timeout and
     * the flash countdown. Any exception is printed and the rest of the tick is skipped.
     */
    public final void animate() {
        if (isPlaying()) {
            try {
                if (!molePending && bonusStage == 1 && round == 7) {
                    gauge++;
                } else if (!molePending && isIntervalReached(moleInterval)) {
                    gauge = gauge - 10 < 0 ? 0 : gauge - 10;
                    if (gauge > 80) {
                        if (!warningShown) {
                            restartSound(soundFiles[4]);
                            warningShown = true;
                        }
                    } else {
                        warningShown = false;
                    }
                }
                frameTick++;
                switch (moleState) {
                    case STATE_WAITING:
                        // With waitTimer 25 the state changes at the next frameTick that is a
                        // multiple of 26, anywhere from 1 to 26 ticks after entering WAITING. Each
                        // roll below is a separate randomInt call, tried in order until one picks.
                        if (isIntervalReached(waitTimer)) {
                            // Integer half, so round 0 needs score 100 of its 200 target; score
                            // here includes the value carried in by the constructor.
                            if (bonusAvailable && score >= targetScores[round] / 2) {
                                setState(STATE_BOSS_INTRO);
                                break;
                            }
                            if (round > 0 && randomInt(randomRange) == 0) {
                                setState(STATE_HARASS);
                                break;
                            }
                            if (round >= 3 && round != 5 && randomInt(randomRange) == 1) {
                                setState(STATE_BOSS_HIT);
                                break;
                            }
                            // A shuffle only remaps the keys and stays in WAITING; as needsShuffle
                            // is now false, the next interval picks a real state.
                            if (needsShuffle && (round == 4 || round >= 6) && randomInt(randomRange) == 2) {
                                shuffleSlotMapping();
                                break;
                            }
                            setState(STATE_CLICKING);
                        }
                        break;
                    case STATE_CLICKING:
                        stateTimer--;
                        // Reaching zero with missed still true means no correct key came, so a
                        // miss is booked.
                        if (stateTimer == 0) {
                            if (missed) {
                                recordMiss();
                                missed = false;
                            }
                            setState(STATE_WAITING);
                        }
                        break;
                    case STATE_HARASS:
                        // Each entry is revealed after 11 ticks: 10 decrements, then one step. The
                        // switch at sequenceIndex == length happens before any draw, so drawMoles
                        // never reads past the sequence.
                        if (stepDelay == 0) {
                            sequenceIndex++;
                            stepDelay = 10;
                            if (sequenceIndex == holeSequence.length) {
                                setState(STATE_BOSS_HARASS);
                                break;
                            }
                            currentSlot = holeSequence[sequenceIndex];
                            break;
                        }
                        stepDelay--;
                        break;
                    case STATE_BOSS_HARASS:
                        if (missed) {
                            if (isIntervalReached(timeoutFrames)) {
                                setState(STATE_WAITING);
                                recordMiss();
                            }
                            break;
                        }
                        // A completed sequence pays scoreTable column 1 at the next timeoutFrames
                        // interval rather than on the last key.
                        if (sequenceIndex == holeSequence.length && isIntervalReached(timeoutFrames)) {
                            bonusScore += scoreTable[comboPhase][1];
                            score += scoreTable[comboPhase][1];
                            restartSound(soundFiles[5]);
                            comboCount += comboStep;
                            setState(STATE_WAITING);
                        }
                        break;
                    case STATE_BOSS_HIT:
                        // Arm 0 starts at (-20, 231) and rises 4 per tick; the state ends once it
                        // is above the player's current y. With pose 4 at step 0 (y 128) that
                        // takes 26 ticks, ending at y 127. A missed key ends it at once and clears
                        // missed without recordMiss.
                        armSprites[armIndex].setPosition(armSprites[armIndex].x - armOffsets[armIndex][0], armSprites[armIndex].y - armOffsets[armIndex][1]);
                        if (armSprites[armIndex].y < slotFrameCoords[poseIndex][frameStep][1]) {
                            setState(STATE_WAITING);
                        }
                        if (missed) {
                            missed = false;
                            setState(STATE_WAITING);
                        }
                        break;
                    case STATE_BOSS_INTRO:
                        // Same movement and exit as the arm state above, always with arm 0.
                        armSprites[armIndex].setPosition(armSprites[armIndex].x - armOffsets[armIndex][0], armSprites[armIndex].y - armOffsets[armIndex][1]);
                        if (armSprites[armIndex].y < slotFrameCoords[poseIndex][frameStep][1]) {
                            setState(STATE_WAITING);
                        }
                        if (missed) {
                            missed = false;
                            setState(STATE_WAITING);
                        }
                        break;
                    default:
                        break;
                }
                // A held pose raises the gauge 10 per moleInterval interval, except while a
                // sequence is being repeated.
                if (moleState != STATE_BOSS_HARASS && molePending && isIntervalReached(moleInterval)) {
                    gauge += 10;
                }
                // Every 151 ticks with the gauge below 100, the interval shrinks by a growing
                // step: 10 becomes 8, then 5, then 1, and stays at 1, so gauge steps then come
                // every 2 ticks.
                if (isIntervalReached(150) && gauge < 100) {
                    speedFactor++;
                    moleInterval = Math.max(1, moleInterval - speedFactor);
                }
                // At 50 or more, combo progress and the higher score row are lost on every tick.
                if (gauge >= 50) {
                    comboCount = 0;
                    comboPhase = 0;
                }
                if (poseIndex == 5) {
                    if (blinkDelay == 0) {
                        poseIndex = 4;
                    } else {
                        blinkDelay--;
                    }
                }
                if (flashing) {
                    flashing = --flashTimer != 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // gives the four keys a new order of distinct slots
    private void shuffleSlotMapping() {
        // Rejection sampling: a draw equal to any earlier pick is discarded and drawn again, so
        // index advances only on a new value. Entries 4 and 5 are never written, keeping the arm
        // targets fixed.
        needsShuffle = false;
        int[] picked = new int[4];
        int index = 0;
        while (index < picked.length) {
            picked[index] = randomInt(4);
            int collision = 0;
            for (int prev = 0; prev < index && collision == 0; prev++) {
                if (picked[index] == picked[prev]) {
                    collision = 1;
                }
            }
            if (collision == 0) {
                slotMapping[index] = picked[index];
                index++;
            }
        }
    }

    /**
     * Starts the 10-draw blink in drawPlayer and plays the same sound as the gauge warning;
     * missCount is not changed here.
     */
    private void triggerPenalty() {
        blinking = true;
        blinkCounter = 0;
        restartSound(soundFiles[4]);
    }

    /**
     * Books one miss: comboCount loses comboDecay, floored at 0, so 35 becomes 15 and 12 becomes
     * 0, and the higher score row is dropped.
     */
    private void recordMiss() {
        missCount++;
        comboCount = comboCount - comboDecay < 0 ? 0 : comboCount - comboDecay;
        comboPhase = 0;
    }

    /**
     * Enters newState and prepares its data; WAITING also resets the hole animations, allows one
     * key shuffle and draws the next wait interval of baseWait plus a random part.
     */
    private void setState(final int newState) {
        moleState = newState;
        switch (moleState) {
            case STATE_WAITING:
                waitTimer = baseWait + randomInt(baseWait);
                holeSprites[0].setFrame(0);
                holeSprites[1].setFrame(0);
                holeTopSprites[0].setFrame(0);
                holeTopSprites[1].setFrame(0);
                needsShuffle = true;
                frameStep = 0;
                // Poses 2 and 3 have only row 0 in frameIndices, so they become poses 0 and 1
                // before variant 1 is chosen; drawPlayer would otherwise read a missing row.
                if (poseIndex == 2) {
                    showMole(0);
                } else if (poseIndex == 3) {
                    showMole(1);
                }
                frameVariant = 1;
                bonusActive = false;
                return;
            case STATE_CLICKING:
                pickNextHole();
                animPhase = 0;
                // The hole is picked before the timer starts, and missed starts true so an
                // unanswered hole counts as a miss when the timer expires.
                stateTimer = clickDurations[round == 6 ? 1 : 0];
                missed = true;
                return;
            case STATE_HARASS:
                sequenceIndex = 0;
                stepDelay = 10;
                animPhase = 0;
                // Each entry comes from pickNextHole, which also moves the selector and clears
                // hammerUsed.
                shuffleHoles();
                missed = false;
                return;
            case STATE_BOSS_HARASS:
                // Restarts the index for the repetition after the reveal used it up.
                sequenceIndex = 0;
                return;
            case STATE_BOSS_HIT:
                hammerUsed = false;
                // currentSlot 4 or 5 points slotMapping and slotCoords at the arm's fixed target,
                // so drawSelector marks the spot for that arm.
                armIndex = randomInt(2);
                armSprites[armIndex].setPosition(armTargets[armIndex][0], armTargets[armIndex][1]);
                animPhase = 0;
                animStep = 0;
                currentSlot = armFrameIndex[armIndex];
                return;
            case STATE_BOSS_INTRO:
                armIndex = 0;
                // The intro is entered only while bonusAvailable holds and clears it here, so it
                // runs at most once until loadContent sets it again.
                if (bonusAvailable) {
                    bonusAvailable = false;
                    bonusActive = true;
                }
                armSprites[0].setPosition(armTargets[0][0], armTargets[0][1]);
                animPhase = 0;
                animStep = 0;
                currentSlot = armFrameIndex[0];
                break;
            default:
                break;
        }
    }

    // keys 1, 3, 7 and 9; fixed slots while a sequence is repeated in the later rounds
    private int mapKeyToSlot(final int key) {
        int slot;
        // The mapping is bypassed only while repeating a sequence in round 4 or rounds 6 and up;
        // with slotMapping {2, 0, 3, 1}, key '1' then gives slot 0 instead of slot 2.
        if (round != 4 && round < 6 || moleState != STATE_BOSS_HARASS) {
            switch (key) {
                case '1':
                    slot = slotMapping[0];
                    break;
                case '3':
                    slot = slotMapping[1];
                    break;
                case '7':
                    slot = slotMapping[2];
                    break;
                case '9':
                    slot = slotMapping[3];
                    break;
                default:
                    slot = -1;
                    break;
            }
        } else {
            switch (key) {
                case '1':
                    slot = 0;
                    break;
                case '3':
                    slot = 1;
                    break;
                case '7':
                    slot = 2;
                    break;
                case '9':
                    slot = 3;
                    break;
                default:
                    slot = -1;
                    break;
            }
        }
        return slot;
    }

    /**
     * Fills the sequence from pickNextHole and redraws any entry equal to the previous one;
     * previous starts at 0, so the first entry is never 0. currentSlot is then reset to the first
     * entry, replacing the value left by the last pick.
     */
    private void shuffleHoles() {
        int previous = 0;
        for (int index = 0; index < holeSequence.length; index++) {
            int candidate;
            for (candidate = pickNextHole(); candidate == previous; candidate = pickNextHole()) {
            }
            previous = candidate;
            holeSequence[index] = candidate;
        }
        currentSlot = holeSequence[0];
    }

    /**
     * Draws a logical hole other than the last one, clears hammerUsed for the new target and
     * centres the ring on the selector: x = slot x + selector width / 2 - ring width / 2. The ring
     * frame comes from the logical hole, not the mapped slot.
     */
    private int pickNextHole() {
        currentSlot = randomInt(4);
        while (currentSlot == lastSlot) {
            currentSlot = randomInt(4);
        }
        lastSlot = currentSlot;
        hammerUsed = false;
        selectorSprite.setPosition(slotCoords[slotMapping[currentSlot]][0], slotCoords[slotMapping[currentSlot]][1]);
        selectorRingSprite.setPosition(slotCoords[slotMapping[currentSlot]][0] + selectorSprite.width / 2 - selectorRingSprite.width / 2, slotCoords[slotMapping[currentSlot]][1] + selectorSprite.height / 2 - selectorRingSprite.height / 2);
        selectorRingSprite.setFrame(slotDepths[currentSlot]);
        return currentSlot;
    }

    /**
     * Draws the scene, then the current state's overlay and the HUD, with the answer flash on top;
     * advanceArmFrame runs last so the next frame uses the new step.
     */
    public final void drawContent(final Graphics graphics) {
        drawScene(graphics);
        animTick++;
        switch (moleState) {
            case STATE_CLICKING:
                drawSelector(graphics);
                break;
            case STATE_HARASS:
                drawBanner(graphics);
                drawMoles(graphics);
                break;
            case STATE_BOSS_HARASS:
                drawBanner(graphics);
                drawMoles(graphics);
                break;
            case STATE_BOSS_HIT:
                armSprites[armIndex].draw(graphics);
                drawSelector(graphics);
                break;
            case STATE_BOSS_INTRO:
                if (bonusActive) {
                    drawCountIcon(graphics, armSprites[0].x, armSprites[0].y, countIconValue);
                }
                drawSelector(graphics);
                break;
            default:
                break;
        }
        drawHud(graphics);
        if (flashing) {
            drawSelector(graphics);
        }
        advanceArmFrame();
    }

    /**
     * On every third frameTick value, phase 0 plays steps 0 to 3 once, then switches to phase 1.
     * At step 3 the phase becomes 1 with step 0, and the increment makes it step 1, so the loop
     * shows frames 2, 3, 1, 2 and so on; rows 2 and 3 alternate two steps. It also steps the arm
     * sprite and flips the HUD frames.
     */
    private void advanceArmFrame() {
        if (isIntervalReached(2)) {
            if (animPhase == 0 && animStep == animFrames[animPhase].length - 1) {
                animPhase = 1;
                animStep = 0;
            }
            animStep = ++animStep % animFrames[animPhase].length;
            armSprites[armIndex].nextFrame();
            toggleFrame = !toggleFrame;
        }
    }

    /**
     * Each meter alternates two frames, then frame 0 is drawn clipped to the unfilled share: with
     * a height of 60 and gauge 30 the clip height is 60 * 70 / 100 = 42. The combo meter uses 150
     * as its full scale and appears in round 2 and later except round 5, the rounds where key -1
     * adds combo.
     */
    private void drawHud(Graphics graphics) {
        meterSprite.setPosition(meterPos[0], meterPos[1]);
        if (toggleFrame) {
            meterSprite.setFrame(1);
            meterSprite.draw(graphics);
        } else {
            meterSprite.setFrame(2);
            meterSprite.draw(graphics);
        }
        meterSprite.setFrame(0);
        meterSprite.drawClipped(graphics, 0, 0, meterSprite.width, meterSprite.height * (100 - gauge) / 100);
        livesIcon.setPosition(meterPos[0], meterPos[1] + meterSprite.height);
        livesIcon.setFrame(0);
        livesIcon.draw(graphics);
        if (round >= 2 && round != 5) {
            meterSprite.setPosition(meterPos2[0], meterPos2[1]);
            if (toggleFrame) {
                meterSprite.setFrame(5);
                meterSprite.draw(graphics);
            } else {
                meterSprite.setFrame(4);
                meterSprite.draw(graphics);
            }
            meterSprite.setFrame(0);
            meterSprite.drawClipped(graphics, 0, 0, meterSprite.width, meterSprite.height * (150 - comboCount) / 150);
            livesIcon.setPosition(meterPos2[0], meterPos2[1] + meterSprite.height);
            livesIcon.setFrame(1);
            livesIcon.draw(graphics);
        }
    }

    /**
     * The sprite and its mirror image are drawn side by side to form a symmetric banner.
     */
    private void drawBanner(Graphics graphics) {
        bannerSprite.setMirrored(false);
        bannerSprite.setPosition(bannerPos[0], bannerPos[1]);
        bannerSprite.draw(graphics);
        bannerSprite.setMirrored(true);
        bannerSprite.setPosition(bannerPos[0] + bannerSprite.width, bannerPos[1]);
        bannerSprite.draw(graphics);
    }

    /**
     * While revealing, entries 0 to sequenceIndex get a selector and ring. While repeating, every
     * entry is drawn: those still to answer loop row 1, answered ones show frame 4, the current
     * one shows frame 5 after a wrong key, and only answered entries get rings.
     */
    private void drawMoles(Graphics graphics) {
        if (moleState == STATE_HARASS) {
            for (int i = 0; i <= sequenceIndex; i++) {
                selectorSprite.setPosition(moleSlotCoordinates[i][0], moleSlotCoordinates[i][1]);
                selectorSprite.setFrame(animFrames[animPhase][animStep]);
                selectorSprite.draw(graphics);
                selectorRingSprite.setFrame(slotDepths[slotMapping[holeSequence[i]]]);
                selectorRingSprite.setPosition(moleSlotCoordinates[i][0] + selectorSprite.width / 2 - selectorRingSprite.width / 2, moleSlotCoordinates[i][1] + selectorSprite.height / 2 - selectorRingSprite.height / 2);
                selectorRingSprite.draw(graphics);
            }
            return;
        }
        if (moleState == STATE_BOSS_HARASS) {
            for (int i = 0; i < holeSequence.length; i++) {
                selectorSprite.setPosition(moleSlotCoordinates[i][0], moleSlotCoordinates[i][1]);
                if (i >= sequenceIndex) {
                    selectorSprite.setFrame(animFrames[1][animStep]);
                } else {
                    selectorSprite.setFrame(animFrames[2][0]);
                }
                if (missed && i == sequenceIndex) {
                    selectorSprite.setFrame(animFrames[3][0]);
                }
                selectorSprite.draw(graphics);
            }
            for (int i = 0; i < sequenceIndex; i++) {
                selectorRingSprite.setFrame(slotDepths[slotMapping[holeSequence[i]]]);
                selectorRingSprite.setPosition(moleSlotCoordinates[i][0] + selectorSprite.width / 2 - selectorRingSprite.width / 2, moleSlotCoordinates[i][1] + selectorSprite.height / 2 - selectorRingSprite.height / 2);
                selectorRingSprite.draw(graphics);
            }
            // The '?' marks the next entry to answer and shows only on every third frameTick
            // value, so it blinks.
            if (isIntervalReached(2) && sequenceIndex < holeSequence.length) {
                ((GameCanvas) canvas).font.drawString(graphics, "?", moleSlotCoordinates[sequenceIndex][0] + selectorSprite.width / 2 - selectorRingSprite.width / 2, moleSlotCoordinates[sequenceIndex][1] + selectorSprite.height / 2 - selectorRingSprite.height / 2);
            }
        }
    }

    /**
     * Marks the mapped slot of currentSlot with the animated selector and a ring centred on it.
     */
    private void drawSelector(Graphics graphics) {
        selectorSprite.setPosition(slotCoords[slotMapping[currentSlot]][0], slotCoords[slotMapping[currentSlot]][1]);
        selectorSprite.setFrame(animFrames[animPhase][animStep]);
        selectorSprite.draw(graphics);
        selectorRingSprite.setFrame(slotDepths[currentSlot]);
        selectorRingSprite.setPosition(slotCoords[slotMapping[currentSlot]][0] + selectorSprite.width / 2 - selectorRingSprite.width / 2, slotCoords[slotMapping[currentSlot]][1] + selectorSprite.height / 2 - selectorRingSprite.height / 2);
        selectorRingSprite.draw(graphics);
    }

    /**
     * Advances ambient animations on frameTick intervals, then draws back to front: background,
     * header row, player, the sprite at pauseIconPos, holes, hole tops, combo sparks, ground and
     * miss icons.
     */
    private void drawScene(Graphics graphics) {
        backgroundSprite.draw(graphics);
        // Every fourth frameTick value the ambient strips advance; cursorSprite is drawn only
        // inside this block, so it shows on those frames only.
        if (isIntervalReached(3)) {
            stripCounter = ++stripCounter % frameCycle.length;
            stripIndex = ++stripIndex % stripOffsets.length;
            groundSprite.nextFrame();
            for (int i = 0; i < sparkleFrames.length; i++) {
                sparkleFrames[i] = ++sparkleFrames[i] % sparkleSprite.getFrameCount();
            }
            targetSprite.nextFrame();
            for (int i = 0; i < frontSprites.length; i++) {
                frontSprites[i].nextFrame();
            }
            cursorSprite.draw(graphics);
            sparkVisible = !sparkVisible;
        }
        if (isIntervalReached(1)) {
            // frameStep wraps by the current pose and variant row, e.g. 4 steps for pose 4 and 2
            // for pose 2.
            frameStep = ++frameStep % frameIndices[poseIndex][frameVariant].length;
            // Hitting poses animate the hole they face; the top holes move only while frameVariant
            // is 0, that is until WAITING sets variant 1.
            switch (poseIndex) {
                case 0:
                    if (frameVariant == 0) {
                        holeTopSprites[0].nextFrame();
                    }
                    break;
                case 1:
                    if (frameVariant == 0) {
                        holeTopSprites[1].nextFrame();
                    }
                    break;
                case 2:
                    holeSprites[0].nextFrame();
                    break;
                case 3:
                    holeSprites[1].nextFrame();
                    break;
                default:
                    break;
            }
            if (comboPhase == 1) {
                for (int i = 0; i < sparkFrames.length; i++) {
                    sparkFrames[i] = ++sparkFrames[i] % sparkSprite.getFrameCount();
                }
            }
            // Bar i grows towards the sprite's last frame while gauge is at least 15 * (i + 1) and
            // falls to frame 0 otherwise: gauge 40 grows bars 0 and 1 and resets bars 2 to 4.
            for (int i = 0; i < gaugeLevels.length; i++) {
                if (gauge / (15 * (i + 1)) > 0) {
                    if (gaugeLevels[i] < dangerBarSprite.getFrameCount() - 1) {
                        gaugeLevels[i]++;
                        if (!gaugeWarning) {
                            gaugeWarning = true;
                        }
                    }
                } else {
                    gaugeWarning = false;
                    gaugeLevels[i] = 0;
                }
            }
        }
        drawHeader(graphics);
        drawPlayer(graphics);
        headerSprite.draw(graphics);
        holeSprites[0].draw(graphics);
        holeSprites[1].draw(graphics);
        holeSprites[2].draw(graphics);
        holeTopSprites[0].draw(graphics);
        holeTopSprites[1].draw(graphics);
        if (comboPhase == 1) {
            for (int i = 0; i < sparkFrames.length; i++) {
                sparkSprite.setPosition(sparkPositions[i][0], sparkPositions[i][1]);
                sparkSprite.setFrame(sparkFrames[i]);
                sparkSprite.draw(graphics);
            }
        }
        drawGround(graphics);
        drawLives(graphics);
    }

    /**
     * After a penalty the player is drawn on even counts only, so 5 of the next 10 draws show it;
     * the 11th clears blinking and draws nothing.
     */
    private void drawPlayer(Graphics graphics) {
        if (!blinking) {
            playerSprites[poseIndex].setPosition(slotFrameCoords[poseIndex][frameStep][0], slotFrameCoords[poseIndex][frameStep][1]);
            playerSprites[poseIndex].setFrame(frameIndices[poseIndex][frameVariant][frameStep]);
            playerSprites[poseIndex].draw(graphics);
            targetSprite.draw(graphics);
            return;
        }
        if (blinkCounter >= 10) {
            blinking = false;
        } else if (blinkCounter % 2 == 0) {
            playerSprites[poseIndex].setPosition(slotFrameCoords[poseIndex][frameStep][0], slotFrameCoords[poseIndex][frameStep][1]);
            playerSprites[poseIndex].setFrame(frameIndices[poseIndex][frameVariant][frameStep]);
            playerSprites[poseIndex].draw(graphics);
            targetSprite.draw(graphics);
        }
        blinkCounter++;
    }

    /**
     * Three icons from right to left; icon i at x = 220 - width * i shows frame 1 once missCount
     * exceeds i, so two misses mark the two rightmost.
     */
    private void drawLives(Graphics graphics) {
        for (int i = 2; i >= 0; i--) {
            gaugeIcon.setPosition(penaltyIconPos[0] - gaugeIcon.width * i, penaltyIconPos[1]);
            if (missCount > i) {
                gaugeIcon.setFrame(1);
            } else {
                gaugeIcon.setFrame(0);
            }
            gaugeIcon.draw(graphics);
        }
    }

    /**
     * The ground halves and front strips sit on the canvas bottom, shifted by the current
     * stripOffsets value. Front sprites are placed after drawing, so each frame uses the previous
     * frame's offset.
     */
    private void drawGround(Graphics graphics) {
        groundSprite.setMirrored(false);
        groundSprite.setPosition(0, canvas.getHeight() - groundSprite.height + stripOffsets[stripIndex]);
        groundSprite.draw(graphics);
        groundSprite.setMirrored(true);
        groundSprite.setPosition(groundSprite.width, canvas.getHeight() - groundSprite.height + stripOffsets[stripIndex]);
        groundSprite.draw(graphics);
        if (sparkVisible) {
            for (int i = 0; i < sparklePositions.length; i++) {
                sparkleSprite.setPosition(sparklePositions[i][0], sparklePositions[i][1]);
                sparkleSprite.setFrame(sparkleFrames[i]);
                sparkleSprite.draw(graphics);
            }
        }
        for (int i = 0; i < frontSprites.length; i++) {
            frontSprites[i].draw(graphics);
            frontSprites[i].setPosition(frontXPositions[i], canvas.getHeight() - frontSprites[i].height + stripOffsets[stripIndex]);
        }
        // One bar per full 10 gauge points, up to five: gauge 35 shows bars 0 to 2.
        for (int i = 0; gauge / (10 * (i + 1)) > 0 && i < gaugeLevels.length; i++) {
            dangerBarSprite.setPosition(gaugePositions[i][0], gaugePositions[i][1]);
            dangerBarSprite.setFrame(gaugeLevels[i]);
            dangerBarSprite.draw(graphics);
        }
    }

    /**
     * Draws the header sprite with its mirror beside it, the two side pieces, and the four cycling
     * sprites on one shared frame.
     */
    private void drawHeader(Graphics graphics) {
        headerTextSprite.setMirrored(false);
        headerTextSprite.setPosition(headerPos[0], headerPos[1]);
        headerTextSprite.draw(graphics);
        headerTextSprite.setMirrored(true);
        headerTextSprite.setPosition(headerPos[0] + headerTextSprite.width, headerPos[1]);
        headerTextSprite.draw(graphics);
        footerSprite.setPosition(footerPositions[0][0], footerPositions[0][1]);
        footerSprite.draw(graphics);
        footerSprite.setPosition(footerPositions[1][0], footerPositions[1][1]);
        footerSprite.draw(graphics);
        for (int i = 0; i < moleSlotOffsets.length; i++) {
            moleSprites[i].setFrame(frameCycle[stripCounter]);
            moleSprites[i].setPosition(moleSlotOffsets[i][0], moleSlotOffsets[i][1]);
            moleSprites[i].draw(graphics);
        }
    }

    /**
     * Only loads the file into the sound manager; it plays later through restartSound.
     */
    public final void playSound(String s) {
        sounds.load(s, null, false);
    }

    /**
     * Stops every sound first, so a new effect cuts off the previous one and only one plays at a
     * time.
     */
    public final void restartSound(String s) {
        sounds.stopAll(false);
        sounds.play(s, 1);
    }

    /**
     * The win check comes first, so reaching the target wins even with a full gauge or three
     * misses; either loss puts the state back to WAITING, and any other case returns RESULT_DRAW.
     */
    public final byte getResult() {
        if (bonusScore >= targetScores[round]) {
            return LevelScreen.RESULT_WIN;
        }
        if (gauge == 100) {
            setState(STATE_WAITING);
            return LevelScreen.RESULT_LOSE;
        }
        if (missCount == 3) {
            setState(STATE_WAITING);
            return LevelScreen.RESULT_LOSE;
        }
        return LevelScreen.RESULT_DRAW;
    }

    /**
     * Returns misses, points, gauge, combo and speed to their starting values and enters WAITING;
     * poseIndex is set after setState, which may have switched the pose.
     */
    private void resetGame() {
        bonusStage = 0;
        armPosition[0] = targetStart[0];
        armPosition[1] = targetStart[1];
        hammerUsed = false;
        missCount = 0;
        bonusScore = 0;
        gauge = 0;
        comboCount = 0;
        blinkCounter = 0;
        speedFactor = 1;
        molePending = false;
        moleInterval = baseDelay;
        setState(STATE_WAITING);
        poseIndex = 4;
    }

    /**
     * Keeps the current lives; resetLevel also restores them to initialStatus.
     */
    public final void retry() {
        super.retry();
        resetGame();
    }

    public final void resetLevel() {
        super.resetLevel();
        super.lives = initialStatus;
        resetGame();
    }

    public final void onTick() {
    }

    public final void onCommand(final int command, String label) {
        super.onCommand(command, label);
    }

    public final void onDrag(final int[] keys) {
    }

    public final void onKeyReleased(final int[] keys) {
    }
}
