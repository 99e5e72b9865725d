/*
 * Runs one level of a round-based game as a state machine. loadContent fetches texts, images and
 * an optional quiz question. tick advances timed animations and, while playing, polls the
 * subclass's getResult; onKey and onCommand carry the player through intro, ready, play, result
 * and dialog states. Every state change goes through setState, which resets the shared ListPanel
 * and sets up that state's text, sounds and start time, while render draws per state. Subclasses
 * supply getResult, animate and drawContent, and dispose releases what loadContent acquired.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.GameController;

/**
 * Base screen for a playable level; subclasses judge the round through getResult and draw the play
 * field, while this class owns timing, sounds, texts, the quiz flow and navigation after the
 * level.
 */
public abstract class LevelScreen extends GameHost {

    /**
     * Countdown opened by setTimer; it stays null when a subclass never calls setTimer, and every
     * use below checks for that.
     */
    public  Audio timer;

    public boolean practice;

    /**
     * Pairs of texts loaded in gameMode 2 only; loadContent replaces this array with one sized to
     * the current round.
     */
    public  String[][] riGrid = new String[3][2];

    /**
     * Number of rounds the level may run; CLEAR_ANIM advances round only while round is below
     * maxRounds - 1.
     */
    private byte maxRounds = 1;
    private byte gameMode = 0;
    /**
     * Zero-based round index; it is shown as round + 1 and selects the PI, KI and GR text keys.
     */
    public  byte round;
    /**
     * Current state, one of the STATE_ constants, changed only through setState.
     */
    private byte state;
    /**
     * Tries left; a loss with lives == 1 ends the level, any other loss goes to a timeout and
     * retry.
     */
    public  byte lives = 1;
    public  int score;
    /**
     * Score on entry, used to work out this level's gain and to roll score back when the level
     * restarts.
     */
    private int startScore;

    // Game Logic
    public  boolean completed = false;
    /**
     * True while the pause dialog is up; setState then keeps the panel text instead of resetting
     * it.
     */
    private boolean paused;

    // Result Codes
    public  static byte RESULT_LOSE = -1;
    public  static byte RESULT_DRAW =  0;
    public  static byte RESULT_WIN  =  1;

    // Animation
    private int animDuration = 1000;
    /**
     * Milliseconds the ZOOM_IN state shows the round label before moving on.
     */
    private int introDelay   = 1000;
    private int nextDelay    = 1000;
    /**
     * Milliseconds the timeout text stays before the retry animation starts.
     */
    private int hurryDelay   = 2500;
    /**
     * Milliseconds the win or lose image animates before the result dialog opens.
     */
    private int resultDelay  = 2000;

    /**
     * Marks that the level music has started, so later entries into PLAYING resume it instead of
     * restarting it.
     */
    private boolean introShown = false;

    /**
     * Time setState recorded on entering a timed state; tick measures each state's elapsed time
     * from here.
     */
    private long stateStartTime;

    private static final byte STATE_INTRO          = 1;
    private static final byte STATE_READY          = 2;
    private static final byte STATE_ZOOM_IN        = 3;
    private static final byte STATE_TIME_ANIM      = 4;
    private static final byte STATE_ICON_ANIM      = 5;
    private static final byte STATE_PLAYING        = 6;
    private static final byte STATE_CLEAR_ANIM     = 7;
    private static final byte STATE_TIMEOUT        = 9;
    private static final byte STATE_RETRY_TRANSITION = 10;
    private static final byte STATE_ICON_ANIM_RETRY = 11;
    private static final byte STATE_RESULT_ANIM    = 12;
    private static final byte STATE_DIALOG         = 13;
    private static final byte STATE_CONFIRM        = 14;
    private static final byte STATE_QUIZZING       = 15;
    private static final byte STATE_ANSWERING      = 16;
    private static final byte STATE_PRETEXT        = 17;

    /**
     * Last value from getResult, or RESULT_DRAW after a restart; it picks the result image, dialog
     * text and where updateState navigates.
     */
    private int outcome;

    private String titleText;
    public  String thxText;
    private String keyText;
    private String clearText;
    private String timeText;
    private String rewardText;
    public  String grText;
    public  String brText;
    public  String grTextRight;
    public  String brTextRight;
    private String qmText;
    /**
     * Text shown in the result dialog, chosen from the practice or normal win/lose texts.
     */
    private String currentText;
    private String endText;
    public  String trueText;
    public  String falseText;
    /**
     * Three text slots; this class fills none of them and only clears them in dispose.
     */
    public  String[] extraTexts = new String[3];
    public  String[] rnTexts;
    public  String[] riTexts = new String[4];
    private String levelPrefix;

    /**
     * When true, a lost level first asks through the CONFIRM dialog instead of leaving straight
     * away.
     */
    private boolean canSkip = true;

    private String levelMusic;

    /**
     * Feedback texts for the quiz: index 0 right, 1 wrong, 2 and 3 around the joker count, 4 to 6
     * around joker count and bonus points.
     */
    private String[] qmTexts = new String[7];

    private String separator  = " ";

    /**
     * Start rows of the icon strips stacked in countImage; each offset is the previous offset plus
     * the previous height, for example 16 + 17 = 33.
     */
    public byte[] rowOffsets   = new byte[]{ 0, 5, 16, 33, 54 };
    /**
     * Heights of those strips; drawCountIcon pairs entry i here with entry i of rowOffsets.
     */
    public byte[] rowHeights  = new byte[]{ 5, 11, 17, 21, 27 };


    /**
     * Screen x and y of the joker counter.
     */
    private int[] jokerPos = {160, 10};
    private String questionKey    = "STR";
    private String questionLine;
    /**
     * Quiz options after shuffling; addJokerAnswer can grow it to five entries, the fifth being
     * the joker choice at index 4.
     */
    private String[] answers = new String[4];
    private boolean hasQuestion = false;
    /**
     * Slot the correct answer was moved to by pickQuestion; it is compared with the panel's
     * selected group.
     */
    private int answerIndex;
    private int[]  timerPos  = {130, 10};
    /**
     * Answer list box as x, y, width and height.
     */
    private int[]  answerBox = {30, 190, 170, 80};
    /**
     * True while feedback on a chosen answer is shown; the next confirm key then settles the
     * question.
     */
    private boolean selecting;
    private byte questionId;
    private byte[] timerLabelOffset  = {2, 1};
    /**
     * Body frame for each intro round in gameModes 0 and 2, indexed by round.
     */
    private byte[] hintOrder  = { 3, 2, 0, 1 };
    /**
     * Joker count at level start, restored on retry, restart or loss so jokers spent in a failed
     * attempt come back.
     */
    private byte savedJokers;
    private GameSprite scoreImage;
    private GameSprite timerIcon;
    private GameSprite animSprite;
    private GameSprite resultImage;
    private GameSprite bodyImage;
    private GameSprite loadingImage;
    private GameSprite questionImage;
    public  GameSprite countImage;
    public boolean questionDone = false;
    /**
     * Seeded with the current time, so question picks and random frames differ per run.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Frame numbers in animSprite used by the intro animation timeline.
     */
    private byte frameClosed     = 0;
    private byte frameOpen       = 1;
    private byte frameHalf       = 2;
    private byte frameOpenWide   = 3;
    /**
     * Frame numbers in resultImage; the win animation uses 0 and 1, the lose animation 2 and 3.
     */
    private byte frameDim        = 0;
    private byte frameBright     = 1;
    private byte frameBrightAlt  = 2;
    private byte frameBrightest  = 3;

    private String quizSound = "001.wav";
    public  String correctSound = "002.wav";
    private boolean sameLevel;

    /**
     * Bonus per remaining joker shown in gameMode 4 quiz feedback.
     */
    private byte jokerPoints = 100;

    public  SoundManager sounds;
    private ListPanel      panel;

    /**
     * Keys typed so far toward the current secret sequence; the four slots match the four keys in
     * each keyCodes row.
     */
    private int[] inputBuffer = {-1, -1, -1, -1};
    private int inputPos = 0;
    /**
     * Set once a full sequence matched; matching then stops until a retry, restart or dispose
     * clears it.
     */
    public boolean comboComplete = false;

    // Secret key sequence per game mode
    private int[][] keyCodes = new int[][]{
        {49, 57, -2, 57}, {-2, 55, -2, -2}, {48, 48, 48, 48}, {48, 48, 48, 48},
        {-1, 48, 48, -5}, {48, 48, 48, 48}
    };

    /**
     * Highlight frame around the answer list, taking its x and width from the canvas panel
     * rectangle.
     */
    private int[] selectorBox = { GameCanvas.panelRect[0], 175, GameCanvas.panelRect[2], 110 };



    /**
     * Takes score and startScore from the canvas's last score, so the running total carries over
     * from the previous level.
     */
    public LevelScreen(String name, String background, String titleKey, GameDisplay display, byte maxRounds, byte gameMode, byte round, boolean practice) {

        super(name, background, titleKey, display);

        this.maxRounds = maxRounds;
        this.gameMode = gameMode;
        this.round = round;
        this.practice = practice;

        score      = ((GameCanvas) canvas).lastScore;
        startScore = ((GameCanvas) canvas).lastScore;
    }

    /**
     * Loads in a fixed order: shared texts, then the bundle for this game mode, images and
     * sprites, and the optional question. Any exception ends loading, leaving later fields unset,
     * but the screen still enters STATE_INTRO.
     */
    public void loadContent() {

        ((GameCanvas) canvas).font.setFont(GameCanvas.FONT_SMALL);
        // The panel is obtained through getInstance and is used by every state for text and lists.
        panel = ListPanel.getInstance(((GameCanvas) canvas).font, canvas.getWidth());
        sounds = new SoundManager();

        Localization texts = Localization.getInstance();

        try {

            // Each load must be paired with close before the same Localization instance loads
            // another bundle.
            texts.load(((GameCanvas) canvas).bundle, "");

            levelPrefix   = texts.get("LL");
            clearText     = texts.get("CL");
            timeText      = texts.get("LT");

            // The end text is needed only on the final level, where it is shown before leaving
            // through STATE_PRETEXT.
            if (GameCanvas.levelIndex + 1 == GameCanvas.levels.length) {
                endText = texts.get("END");
            }

            texts.close();

            // Bundle suffix is one-based: gameMode 0 loads "-g1", gameMode 2 loads "-g3".
            texts.load(((GameCanvas) canvas).bundle, "-g" + ( gameMode + 1 ));

            if (gameMode == 1) {
                thxText = texts.get("THX");
            } else if (gameMode == 2) {

                // Sizes grow with the round and are capped: round 0 gives one RN text and no RI
                // rows, round 5 gives four RN texts and three RI rows.
                rnTexts = new String[Math.min(round + 1, 4)];
                riGrid = new String[Math.min(round, 3)][2];

                trueText  = texts.get("T");
                falseText = texts.get("F");

                for (int i = 0; i < rnTexts.length; i++) {
                    rnTexts[i] = texts.get("RN[" + i + "]");
                }

                for (int i = 0; i < riTexts.length; i++) {
                    riTexts[i] = texts.get("RI[0][" + i + "]");
                }

                if (round > 0) {
                    // Rows here use keys from RI[1] up, since RI[0] went into riTexts above.
                    for (int i = 0; i < riGrid.length; i++) {
                        for (int j = 0; j < riGrid[i].length; j++) {
                            riGrid[i][j] = texts.get("RI[" + (i + 1) + "][" + j + "]");
                        }
                    }
                }
            }

            titleText     = texts.get("PI[" + round + "]");
            keyText       = texts.get("KI[" + round + "]");
            rewardText    = texts.get("RC");

            // Practice and normal play keep their win/lose texts in separate fields; STATE_DIALOG
            // reads the set that matches.
            if (practice) {
                grTextRight = texts.get("GR["+round+"]");
                brTextRight = texts.get("BR");
            } else {
                grText = texts.get("GR["+round+"]");
                brText = texts.get("BR");
            }

            qmText   = texts.get("QM");

            texts.close();

            scoreImage   = ((GameCanvas)canvas).loadImage("000", ".png");
            timerIcon   = ((GameCanvas)canvas).loadImage("004", ".png");

            animSprite   = ((GameCanvas)canvas).loadSprite("057", ".png", 1, 4);
            resultImage  = ((GameCanvas)canvas).loadSprite("058", ".png", 1, 4);
            bodyImage    = ((GameCanvas)canvas).loadSprite("310", ".png", 2, 2);
            loadingImage = ((GameCanvas)canvas).loadImage("020", ".png");
            countImage   = ((GameCanvas)canvas).loadSprite("008", ".png", 1, 1);

            ((GameCanvas)canvas).menuView.cursor = ((GameCanvas)canvas).loadSprite("056", ".png", 1, 9);

            playSound(correctSound);

            // Questions appear only outside practice; pickQuestion decides whether this level gets
            // one.
            if (!practice) {
                pickQuestion();
                if (hasQuestion) {
                    playSound(quizSound);
                    questionDone = true;
                    // The feedback texts come from the shared bundle, loaded again here because
                    // the mode bundle replaced it.
                    texts.load(((GameCanvas) canvas).bundle, "");

                    for (int i = 0; i < qmTexts.length; i++) {
                        qmTexts[i] = texts.get("AQM[" + i + "]");
                    }

                    questionKey = texts.get("PQ");

                    texts.close();

                    questionImage = ((GameCanvas)canvas).loadImage("007", ".png");
                }
            }

            // Snapshot taken after loading, before any joker can be used in this level.
            savedJokers = ((GameCanvas) canvas).jokers;

        } catch (Exception ex) {
        }

        setState(STATE_INTRO);

        // sameLevel is true when the next entry in the level table has the same first column as
        // this one; on the last entry it keeps its previous value.
        if (GameCanvas.levelIndex < GameCanvas.levels.length - 1) {
            sameLevel = GameCanvas.levels[GameCanvas.levelIndex][0]
                    == GameCanvas.levels[GameCanvas.levelIndex + 1][0];
        }
    }

    /**
     * Returns 0 to max - 1. The remainder takes the sign of nextInt, so abs folds it back: -7 % 4
     * is -3, giving 3. A max of zero throws ArithmeticException.
     */
    public final int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Reloads only the win/lose texts into the field set for practice or normal play, for a level
     * that restarts.
     */
    public final void reloadResultTexts() {

        Localization texts = Localization.getInstance();

        try {

            texts.load(((GameCanvas) canvas).bundle, "-g" + (gameMode+1));

            if (practice) {
                grTextRight = texts.get("GR["+round+"]");
                brTextRight = texts.get("BR");
            } else {
                grText = texts.get("GR["+round+"]");
                brText = texts.get("BR");
            }

            texts.close();

        } catch (Exception ex) {
        }
    }

    /**
     * Chooses a question only when the canvas marks this level's group with -1. Entries whose
     * second column is 4 always get one; others get one half the time.
     */
    private void pickQuestion() {

        if (((GameCanvas) canvas).questionState[GameCanvas.levels[GameCanvas.levelIndex][0]] == -1) {
            if (GameCanvas.levels[GameCanvas.levelIndex][1] == 4 || randomInt(2) == 0) {

                // An empty pool is refilled first, so randomInt never gets a zero bound here.
                if (((GameCanvas) canvas).questionPool.size() == 0) {
                    ((GameCanvas)canvas).refillPool();
                }

                int slot = randomInt(((GameCanvas)canvas).questionPool.size());

                questionId = ((Integer)((GameCanvas) canvas).questionPool.elementAt(slot)).byteValue();
                ((GameCanvas)canvas).questionPool.removeElementAt(slot);
                hasQuestion = true;

                Localization texts = Localization.getInstance();

                try {

                    // Ids below 50 live in the first question bundle, the rest in the second.
                    if (questionId < 50) {
                        texts.load(((GameCanvas) canvas).bundle, "-que1");
                    } else {
                        texts.load(((GameCanvas) canvas).bundle, "-que2");
                    }

                    questionLine = texts.get("Q[" + questionId + "]");
                    answers = new String[4];

                    for (int i = 0; i < answers.length; i++) {
                        answers[i] = texts.get("A[" + questionId + "][" + i + "]");
                    }

                    // move the correct answer (listed first) to a random slot
                    answerIndex = randomInt(answers.length);
                    // With answerIndex 2, the correct text moves from slot 0 to slot 2 and the old
                    // slot-2 text moves to slot 0; answerIndex 0 leaves the order unchanged.
                    String tmp = answers[0];
                    answers[0] = answers[answerIndex];
                    answers[answerIndex] = tmp;

                    texts.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Remembers the file so STATE_PLAYING can start it looping (count -1) the first time play
     * begins.
     */
    public final void playMusic(String file) {
        sounds.load(file, null, true);
        levelMusic = file;
    }

    public void playSound(String file) {
        sounds.load(file, null, false);
    }

    /**
     * Stops every sound before playing the file once, so effects never overlap the music.
     */
    public void playSoundOnce(String file) {
        sounds.stopAll(false);
        sounds.play(file, 1);
    }

    public final void vibrate() {
        if (((GameCanvas) canvas).vibrationOn) {
            Display.getDisplay(canvas.app)
                    .vibrate(100);
        }
    }

    /**
     * Practice always reports character 0; otherwise the character chosen on the canvas is used.
     */
    public final int getCharacter() {
        return practice ? 0 : ((GameCanvas)canvas).character;
    }

    public final int getBaseIndex() {
        return super.baseIndex;
    }

    /**
     * Restart after a wrong quiz answer or a confirmed restart. Besides what retry does, it sets
     * questionDone from hasQuestion.
     */
    public void resetLevel() {
        ((GameCanvas) canvas).jokers = savedJokers;
        questionDone = hasQuestion;
        comboComplete = false;
        inputPos = 0;
        reloadResultTexts();
    }

    /**
     * Retry after a timeout: returns spent jokers, clears the secret-key progress and reloads the
     * result texts.
     */
    public void retry() {
        ((GameCanvas) canvas).jokers = savedJokers;
        comboComplete = false;
        inputPos = 0;
        reloadResultTexts();
    }

    /**
     * Hook run when ZOOM_IN starts any round after the first; empty here.
     */
    public void onTick() {

    }

    /**
     * Called on every tick while playing; RESULT_DRAW keeps the round going, RESULT_WIN or
     * RESULT_LOSE ends it.
     */
    public abstract byte getResult();

    /**
     * Appends the "NA" text as an extra option after the current answers; with four answers it
     * lands at index 4, which onKey treats as using a joker.
     */
    private void addJokerAnswer() {

        String[] tmp = new String[answers.length + 1];

        for (int i = 0; i < answers.length; i++) {
            tmp[i] = answers[i];
        }

        Localization texts = Localization.getInstance();

        try {
            texts.load(((GameCanvas) canvas).bundle, "");
            tmp[answers.length] = texts.get("NA");
            texts.close();
        } catch (Exception e) {
        }

        answers = tmp;
    }

    /**
     * Decides where to go once a level is settled. Practice always returns to the main menu. A win
     * with a pending question opens the quiz instead and returns without sending nextAction. Other
     * outcomes send their navigation events followed by nextAction.
     */
    private void updateState() {
        if (practice) {
            canvas.send(NetworkEvent.build(GameCanvas.CMD_NAVIGATE, 
                new byte[][]{MenuScreen.mainState.getBytes()}));
            canvas.send(super.nextAction);
            return;
        }
        if (outcome == RESULT_WIN) {

            // hasQuestion is cleared once feedback has been shown, so the second call after the
            // quiz skips this branch and scores the level.
            if (hasQuestion) {

                playSoundOnce(quizSound);
                setState(STATE_ANSWERING);

                panel.setTextItems(questionKey, GameCanvas.answerBoxRect, GameCanvas.answerScrollRect, false);

                if (((GameCanvas) canvas).jokers > 0) {
                    addJokerAnswer();
                }

                return;
            }

            ((GameCanvas) canvas).totalScore += (score - startScore);
            ((GameCanvas) canvas).lastScore  = score;
            // Without the full version the run stops after one level, sending mode-specific
            // follow-up events instead of advancing the level table.
            if (!((GameCanvas) canvas).fullVersion) {
                if (gameMode == 2) {
                    if (((GameController) ((GameDisplay) canvas).app).isReady()) {
                        ((GameCanvas) canvas).setLicensed(true);
                    }else{
                        ((GameController) ((GameDisplay) canvas).app).endSession();
                    }
                    ((GameCanvas) canvas).save(true);
                    canvas.send(NetworkEvent.build(GameCanvas.CMD_NAVIGATE, 
                        new byte[][]{MenuScreen.mainState.getBytes()}));
                    canvas.send(super.nextAction);
                } else {
                    if (gameMode == 0) {
                        ((GameCanvas) canvas).addPoints(5);
                    } else {
                        ((GameCanvas) canvas).addPoints(10);
                    }
                    // Event payload is the one-based mode, 0, the practice flag and the last
                    // score, sent as a start command.
                    byte[][] views = new byte[4][];
                    views[0]  = String.valueOf((gameMode+1)).getBytes();
                    views[1]  = String.valueOf(0).getBytes();
                    views[2]  = NetworkEvent.encodeFlag(practice);
                    views[3]  = String.valueOf(((GameCanvas) canvas).lastScore).getBytes();
                    canvas.send(new NetworkEvent(2, GameCanvas.CMD_START, NetworkEvent.encode(views), null));
                }
            } else {

                ((GameCanvas) canvas).nextLevel();

                if (GameCanvas.levelIndex < GameCanvas.levels.length) {

                    // Same payload shape as above, but filled from the two columns of the next
                    // level entry.
                    byte[][] views = new byte[4][];
                    views[0]  = String.valueOf(GameCanvas.levels[GameCanvas.levelIndex][0]).getBytes();
                    views[1]  = String.valueOf(GameCanvas.levels[GameCanvas.levelIndex][1]).getBytes();
                    views[2]  = NetworkEvent.encodeFlag(practice);
                    views[3]  = String.valueOf(((GameCanvas) canvas).lastScore).getBytes();
                    canvas.send(new NetworkEvent(2, GameCanvas.CMD_START, NetworkEvent.encode(views), null));

                } else  {

                    // The score is saved only when it beats the last, lowest entry of the high
                    // score table.
                    if (score > Integer.parseInt(GameCanvas.highScores[
                        GameCanvas.highScores.length - 1][1])) {

                        ((GameCanvas) canvas).saveScore(((GameCanvas) canvas).playerName, score);

                    }

                    ((GameCanvas) canvas).save(true);
                    // Reset so the next run starts from the first level.
                    GameCanvas.levelIndex = 0;
                    canvas.send(NetworkEvent.build(GameCanvas.CMD_HIGH_SCORES, null));
                }
            }
        } else {
            // Any outcome other than a win returns to the main menu.
            canvas.send(NetworkEvent.build(GameCanvas.CMD_NAVIGATE, 
                new byte[][]{MenuScreen.mainState.getBytes()}));
        }
        canvas.send(super.nextAction);
    }

    /**
     * Pausing sounds when the screen is hidden lets onShow resume them.
     */
    public void onHide() {
        super.onHide();
        stopSounds();
    }

    /**
     * Stops the countdown only while playing, then always pauses the sound manager.
     */
    private void stopSounds() {
        if (state != STATE_INTRO && state != STATE_READY && state != STATE_DIALOG && state != STATE_CONFIRM) {
            if (timer != null && state == STATE_PLAYING) {
                timer.stop();
            }
        }
        sounds.pause();
    }

    /**
     * Returning to a level that was being played opens the pause dialog as if the pause key had
     * been pressed, so play never resumes unseen.
     */
    public void onShow() {

        resumeSounds();

        if (state == STATE_PLAYING) {
            onCommand(-6 , GameCanvas.CMD_PAUSE);
        }
    }

    /**
     * The intro, ready, dialog and confirm states keep sound paused, so nothing resumes there.
     */
    private void resumeSounds() {
        if (state != STATE_INTRO && state != STATE_READY
            && state != STATE_DIALOG && state != STATE_CONFIRM) {

            sounds.resume();

        }
    }

    public final boolean isPlaying() {
        return !paused && state == STATE_PLAYING;
    }

    /**
     * Every state change passes here; the panel is reset unless paused, so the pause text survives
     * a state change made under it.
     */
    private void setState(byte state) {

        this.state = state;
        if (!paused) {
            panel.reset();
        }

        switch(state) {

            case STATE_INTRO: {

                switch (gameMode) {
                    case 0:
                    case 2:
                    {
                        // Round 0 shows frame 3 and round 1 frame 2, as hintOrder lists; round 4
                        // falls back to frame 3 directly.
                        if (round != 4) {
                            bodyImage.setFrame(hintOrder[round]);
                        } else {
                            bodyImage.setFrame(3);
                        }
                        break;
                    }

                    case 1:
                    case 4: {
                        // Modes 1 and 4 show one of the four body frames at random.
                        bodyImage.setFrame(randomInt(4));
                        break;
                    }

                    case 3: {
                        bodyImage.setFrame(1);
                        break;
                    }

                    default: {

                        break;
                    }
                }

                panel.setText(titleText);
                break;
            }

            case STATE_READY: {
                panel.setTextItems(keyText, GameCanvas.answerBoxRect, GameCanvas.answerScrollRect, false);
                break;
            }

            case STATE_ZOOM_IN: {
                // The first round gets no onTick call; later rounds get one as each new round
                // begins.
                if (round > 0) {
                    this.onTick();
                }
                stateStartTime = System.currentTimeMillis();
                break;
            }

            case STATE_ICON_ANIM:
            case STATE_ICON_ANIM_RETRY:
            case STATE_RESULT_ANIM:
                // Soft keys are cleared only for the result animation, since nothing can be chosen
                // until the dialog opens.
                if (state == STATE_RESULT_ANIM) {
                    setSoftKeys(null, null);
                }
                stateStartTime = System.currentTimeMillis();
                break;

            case STATE_PLAYING: {

                if (timer != null) {
                    timer.play();
                }

                // The first start stops every sound and loops the level music; later starts, such
                // as after a retry, just resume.
                if (!introShown) {
                    sounds.stopAll(true);
                    sounds.play(levelMusic, -1);
                    introShown = true;
                } else {
                    sounds.resume();
                }

                // If a pause is open, sound is stopped again at once so it stays silent until the
                // player cancels the pause.
                if (paused) {
                    stopSounds();
                }
                break;
            }
            case STATE_CLEAR_ANIM: {
                playSoundOnce(correctSound);
                if (GameCanvas.levelIndex < GameCanvas.levels.length - 1) {
                    sameLevel = GameCanvas.levels[GameCanvas.levelIndex][0]
                            == GameCanvas.levels[GameCanvas.levelIndex + 1][0];
                }
                // Stays in the level for another round while the next table entry shares this
                // level's group. With maxRounds 3, round 1 becomes 2 and waits for tick to zoom
                // in; round 2 goes to the result animation.
                if (!practice && sameLevel && round < maxRounds - 1) {
                    round++;
                    stateStartTime = System.currentTimeMillis();
                } else {
                    // The nested call sets state to STATE_RESULT_ANIM, and the start time below
                    // then times that animation.
                    setState(STATE_RESULT_ANIM);
                    stateStartTime = System.currentTimeMillis();
                }
                break;
            }
            case STATE_TIMEOUT: {

                if (timer != null) {
                    timer.stop();
                }
                // The decrement stops at zero, so lives never goes negative here.
                if (lives > 0) lives--;
                stateStartTime = System.currentTimeMillis();
                break;
            }
            case STATE_DIALOG: {
                stopSounds();
                // A lost level gets back any jokers spent during it.
                if (outcome == RESULT_LOSE) {
                    ((GameCanvas) canvas).jokers = savedJokers;
                }

                if (practice) {
                    currentText = (outcome == RESULT_WIN) ?
                            grTextRight : brTextRight;
                } else {
                    currentText = (outcome == RESULT_WIN) ?
                            grText : brText;
                }

                panel.setText(currentText);
                // Clears the pause flag so the dialog's confirm key is handled by onKey rather
                // than swallowed.
                paused = false;
                break;
            }
            case STATE_CONFIRM: {

                panel.setText(rewardText);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates the countdown for this level; drawTimer reads its label and setState starts it on
     * PLAYING.
     */
    public final void setTimer(long ms) {
        timer = Audio.open(ms);
    }

    public final void addScore(int value) {
        score += value;
    }

    /**
     * Called every frame; each timed state compares the time since stateStartTime with its delay
     * to pick a sprite frame or the next state.
     */
    public final void tick() {
        switch (state) {
            case STATE_ZOOM_IN:
                if ( System.currentTimeMillis() - stateStartTime > introDelay ) {
                    setState(STATE_TIME_ANIM);
                }
                animate();
                break;
            case STATE_TIME_ANIM:
            case STATE_RETRY_TRANSITION:
                // After 100 ms (animDuration / 10) the sprite shows the open frame and holds it
                // until a key press moves to the icon animation.
                if (
                        System.currentTimeMillis() - stateStartTime > ( animDuration / 10 )
                        ) {
                    animSprite.setFrame(frameOpen);
                } else {
                    animSprite.setFrame(frameClosed);
                }
                animate();
                break;
            case STATE_ICON_ANIM:
            case STATE_ICON_ANIM_RETRY:
                // Thresholds are checked from the largest down: under 100 ms closed, 100 to 200
                // half, 200 to 900 wide open, 900 to 1000 half, then play starts after 1000 ms.
                if (
                        System.currentTimeMillis() - stateStartTime > ( animDuration )
                        ) {
                    setState(STATE_PLAYING);
                }
                else if (
                    System.currentTimeMillis() - stateStartTime > ( animDuration * 9 / 10 )
                        ) {
                    animSprite.setFrame(frameHalf);
                }
                else if (
                    System.currentTimeMillis() - stateStartTime > ( animDuration * 2 / 10 )
                        ) {
                    animSprite.setFrame(frameOpenWide);
                }
                else if (
                    System.currentTimeMillis() - stateStartTime > ( animDuration / 10 )
                        ) {
                    animSprite.setFrame(frameHalf);
                }
                else {
                    animSprite.setFrame(frameClosed);
                }
                animate();
                break;
            case STATE_PLAYING:
                checkResult();
                break;
            case STATE_CLEAR_ANIM:
                // round was already advanced by setState, so after nextDelay the next round's
                // zoom-in starts.
                if (System.currentTimeMillis() - stateStartTime > nextDelay
                        && round < maxRounds) {
                    setState(STATE_ZOOM_IN);
                }
                animate();
                break;
            case STATE_TIMEOUT:
                if (System.currentTimeMillis() - stateStartTime > hurryDelay) {
                    // The retry transition starts before retry() restores jokers and reloads the
                    // texts.
                    setState(STATE_RETRY_TRANSITION);
                    retry();
                }
                break;
            case STATE_RESULT_ANIM: {
                // Over 2000 ms the result animation runs: under 200 ms and from 1800 to 2000 the
                // first frame of the pair, in between the second; a draw changes no frame.
                if (System.currentTimeMillis() - stateStartTime > resultDelay) {
                    setState(STATE_DIALOG);
                } else
                if (System.currentTimeMillis() - stateStartTime > (resultDelay * 9 / 10)) {
                    if (outcome == RESULT_WIN) {
                        resultImage.setFrame(frameDim);
                    } else if (outcome == RESULT_LOSE) {
                        resultImage.setFrame(frameBrightAlt);
                    }
                } else
                if (System.currentTimeMillis() - stateStartTime > (resultDelay / 10)) {
                    if (outcome == RESULT_WIN) {
                        resultImage.setFrame(frameBright);
                    } else if (outcome == RESULT_LOSE) {
                        resultImage.setFrame(frameBrightest);
                    }
                } else {
                    if (outcome == RESULT_WIN) {
                        resultImage.setFrame(frameDim);
                    } else if (outcome == RESULT_LOSE) {
                        resultImage.setFrame(frameBrightAlt);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called each tick during the timed animations and while a round is undecided, so subclasses
     * can move their content.
     */
    public abstract void animate();

    /**
     * Only a decided result stops the timer. A loss with exactly one life left ends the level with
     * the result animation; any other loss goes to the timeout, which takes a life and retries.
     * With lives 3, a loss leaves 2 and retries.
     */
    private void checkResult() {
        byte result = getResult();

        outcome = result;

        if (result == RESULT_DRAW) {
            animate();
            return;
        }

        if (timer != null) {
            timer.stop();
        }

        // Assigning the result to outcome first lets setState and render read it in the states
        // entered below.
        if (result == RESULT_LOSE) {
            if (lives == 1) {
                lives--;
                setState(STATE_RESULT_ANIM);
            } else {
                setState(STATE_TIMEOUT);
            }
        } else if (result == RESULT_WIN) {
            setState(STATE_CLEAR_ANIM);
        }
    }

    /**
     * Draws in three modes: the question intro, the quiz screen, or the normal play screen with
     * its state overlay. The pause dialog and soft-key overlay are painted last, on top.
     */
    public final void render(Graphics g) {

        if (state == STATE_ANSWERING) {

            panel.paintDefault(g, true);

            // Centres the loading image in the panel rectangle, 6 pixels below its top edge.
            loadingImage.setPosition(GameCanvas.panelRect[0]
                    + Math.abs((GameCanvas.panelRect[2] - loadingImage.width) / 2),
                    GameCanvas.panelRect[1] + 6);
            loadingImage.draw(g);

        } else if (state == STATE_QUIZZING) {

            // While feedback is shown, only the dialog with the question image is drawn.
            if (selecting) {
                panel.paintDialog(g, questionImage);
            } else {
                g.setColor(0x222424);
                g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                drawScoreBar(g);
                drawJokers(g);

                if (!paused) {

                    g.setColor(GameCanvas.colors[1]);

                    // The highlight is a one-pixel border behind the text box once the panel
                    // reports atEnd, and behind the answer list before that.
                    if (panel.atEnd) {

                        int[] pbox = ListPanel.dialogBounds;

                        g.fillRect((canvas.getWidth() - pbox[1]) / 2 - 1,
                                pbox[0] - 1,
                                pbox[1] + 2, pbox[2] + 2);
                    } else {
                        g.fillRect(selectorBox[0] - 1,
                                selectorBox[1] - 1,
                                selectorBox[2] + 2,
                                selectorBox[3] + 2);
                    }

                    // The dialog is drawn in mode 0 and the answer frame in mode 2; the panel
                    // keeps mode 2 afterwards.
                    panel.mode = 0;
                    panel.paintDialog(g, questionImage);
                    panel.mode = 2;
                    panel.paintFrame(g, selectorBox);
                }
            }

        } else {

            // Content is drawn first so the score bar, timer, jokers and score stay on top of it.
            drawContent(g);

            drawScoreBar(g);
            if (timer != null) {
                drawTimer(g);
            }

            drawJokers(g);

            drawScore(g);

            switch (state) {
                case STATE_INTRO:
                    panel.paintDialog(g, this.bodyImage);
                    break;
                case STATE_READY: {
                    panel.paintWithCursor(g, true, GameCanvas.readyHeading);
                }
                break;
                // Shows the round label centred, one-based: round 0 shows the prefix followed by
                // 1.
                case STATE_ZOOM_IN:
                    ((GameCanvas)canvas).font.drawString(
                            g,
                            levelPrefix + (round + 1),
                            (canvas.getWidth()
                                    - ((GameCanvas)canvas).font.stringWidth(
                                    levelPrefix + (round + 1))) / 2,
                            (canvas.getHeight() - ((GameCanvas)canvas).font.getLineHeight()) / 2
                    );
                    break;

                case STATE_TIME_ANIM:
                case STATE_RETRY_TRANSITION:

                    animSprite.setPosition(canvas.getWidth() / 2
                            - animSprite.width / 2,
                            canvas.getHeight() / 2
                                    - animSprite.height / 2);
                    animSprite.draw(g);
                    break;

                case STATE_ICON_ANIM:
                case STATE_ICON_ANIM_RETRY:

                    animSprite.setPosition(canvas.getWidth() / 2
                            - animSprite.width / 2,
                            canvas.getHeight() / 2
                                    - animSprite.height / 2);
                    animSprite.draw(g);
                    break;

                case STATE_CLEAR_ANIM:
                    ((GameCanvas)canvas).font.drawString(g, clearText,
                            (canvas.getWidth() - ((GameCanvas)canvas).font.stringWidth(clearText)) / 2,
                            (canvas.getHeight() - ((GameCanvas)canvas).font.getLineHeight()) / 2);
                    break;

                case STATE_TIMEOUT:
                    ((GameCanvas)canvas).font.drawString(g, timeText,
                            (canvas.getWidth() - ((GameCanvas)canvas).font.stringWidth(timeText)) / 2,
                            (canvas.getHeight() - ((GameCanvas)canvas).font.getLineHeight()) / 2);
                    break;

                case STATE_RESULT_ANIM:

                    if (outcome == RESULT_WIN) {
                        // Keeps win frames within 0 and 1, in case the lose range was left set by
                        // an earlier animation.
                        if (resultImage.frame > frameBright) {
                            resultImage.setFrame(frameDim);
                        }
                        resultImage.setPosition(canvas.getWidth() / 2 - resultImage.width / 2,
                                canvas.getHeight() / 2 - resultImage.height / 2);
                        resultImage.draw(g);
                    } else
                    if (outcome == RESULT_LOSE) {
                        // Keeps lose frames within 2 and 3, the mirror of the win clamp above.
                        if (resultImage.frame < frameBrightAlt) {
                            resultImage.setFrame(frameBrightAlt);
                        }
                        resultImage.setPosition(canvas.getWidth() / 2 - resultImage.width / 2,
                                canvas.getHeight() / 2 - resultImage.height / 2);
                        resultImage.draw(g);
                    }


                    break;

                case STATE_DIALOG:
                {
                    panel.paintDialog(g, this.bodyImage );
                    break;
                }
                case STATE_CONFIRM:
                {
                    panel.paintDialog(g, this.bodyImage );
                    break;
                }
                case STATE_PRETEXT:
                {
                    panel.paintDefault(g, true);
                    break;
                }
                default:
                    break;
            }
        }

        if (paused) {
            panel.paintDialog(g, this.bodyImage);
        }

        ((GameCanvas) canvas).drawOverlay(g, super.leftCommand, super.rightCommand);
    }

    /**
     * Shown only while the player holds at least one joker; the count text starts three quarters
     * of an icon width right of the icon.
     */
    public final void drawJokers(Graphics g) {
        if (((GameCanvas)canvas).jokers > 0) {
            drawCountIcon(g, jokerPos[0], jokerPos[1], 1);
            ((GameCanvas)canvas).font.setFont(GameCanvas.FONT_SMALL);
            ((GameCanvas)canvas).font.drawString(g, "x" + ((GameCanvas)canvas).jokers,
                    jokerPos[0] + countImage.width * 3 / 4, jokerPos[1]);
        }
    }

    /**
     * Draws only one strip of countImage: offIndex 1 clips rows 5 to 15 (offset 5, height 11).
     */
    public final void drawCountIcon(Graphics g, int x, int y, int offIndex) {
        countImage.setPosition(x,
                y);

        countImage.drawClipped(g,
                0,
                rowOffsets[offIndex],
                countImage.width,
                rowHeights[offIndex]);
    }

    /**
     * Right-aligns the score 5 pixels from the screen edge and centres it vertically in the score
     * bar.
     */
    public final void drawScore(Graphics g) {
        ((GameCanvas)canvas).font.drawString(g, Integer.toString(score),
                canvas.getWidth() - ((GameCanvas)canvas).font.stringWidth(Integer.toString(score)) - 5,
                scoreImage.height / 2 - ((GameCanvas)canvas).font.getLineHeight() / 2);
    }

    public final int getScoreBarHeight() {
        return scoreImage.height;
    }

    public final void drawScoreBar(Graphics g) {
        scoreImage.draw(g);
    }

    public abstract void drawContent(Graphics g);

    /**
     * Places the label right of the icon, shifted by timerLabelOffset (2 right, 1 down).
     */
    public void drawTimer(Graphics g)
    {
        timerIcon.setPosition(timerPos[0], timerPos[1]);
        timerIcon.draw(g);

        ((GameCanvas)canvas).font.drawString(
            g,
            timer.getLabel(),
            timerPos[0] + timerLabelOffset[0] + timerIcon.width,
            timerPos[1] + timerLabelOffset[1]
        );
    }

    // Compares the pressed key with the next key of the secret sequence
    private int matchKeys(int[] k, int[] chk) {

        // The new key is stored first, then the whole prefix typed so far is checked against the
        // sequence.
        inputBuffer[inputPos] = k[0];

        for (int i = 0; i <= inputPos; i++) {
            if (chk[i] != inputBuffer[i]) {
                // A wrong key clears all progress, and that key does not count as the start of a
                // new attempt; the return is -1.
                inputPos = 0;
                comboComplete = false;
                return -1;
            }
        }

        // The fourth matching key completes the sequence, sets comboComplete and returns 1;
        // earlier matches advance the position and return 0.
        if (inputPos == inputBuffer.length - 1) {
            inputPos = 0;
            comboComplete = true;
            return 1;
        }

        inputPos++;
        comboComplete = false;
        return 0;
    }

    /**
     * Key codes -1 and -2 scroll lists and -5 confirms. The secret sequence is checked before the
     * pause test, so only a playing, unpaused level advances it.
     */
    public void onKey(int[] k) {

        if (isPlaying() && !comboComplete) {
            matchKeys(k, keyCodes[gameMode]);
        }

        // While paused, only soft-key commands through onCommand act.
        if (paused) {
            return;
        }

        // In these panel states each key press is used here and never reaches the handling below.
        if (state == STATE_INTRO || state == STATE_DIALOG
                || state == STATE_READY||state==STATE_PRETEXT) {

            if ((k[0] == -1 || k[0] == -2)) {

                panel.moveSelection(k);
                return;

            } else if (k[0] == -5 && state != STATE_CONFIRM) {

                if (state == STATE_INTRO) {
                    // With no key instructions to show, the ready step is skipped by replaying the
                    // confirm key, which goes straight to the start animation.
                    if (keyText.length() > 0) {
                        setState(STATE_READY);
                        return;
                    }
                    setState(STATE_READY);
                    this.onKey(new int[] { -5 });

                } else if (state == STATE_READY) {
                    setSoftKeys(GameCanvas.CMD_PAUSE, null);
                    setState(STATE_TIME_ANIM);
                } else if (state == STATE_DIALOG) {

                    if (outcome == RESULT_WIN) {

                        // On the last level the end text is shown once before leaving; completed
                        // keeps it from showing again.
                        if (GameCanvas.levelIndex + 1 == GameCanvas.levels.length && !completed) {
                            setState(STATE_PRETEXT);
                            panel.setTextItems(endText, GameCanvas.answerBoxRect, GameCanvas.answerScrollRect, false);
                            return;
                        }

                        updateState();

                    } else {
                        if (canSkip) {
                            setState(STATE_CONFIRM);
                            setSoftKeys(GameCanvas.CMD_OK, GameCanvas.CMD_CANCEL);
                        } else {
                            updateState();
                        }
                    }
                } else if (state == STATE_PRETEXT) {
                    // Setting completed first makes the dialog step above fall through to
                    // updateState.
                    completed = true;
                    setState(STATE_DIALOG);
                    updateState();
                }
            }
            return;
        }

        // Any key dismisses the start animation and begins the icon animation that leads into
        // play.
        if (state == STATE_TIME_ANIM) {
            setState(STATE_ICON_ANIM);
            return;
        }

        if (state == STATE_RETRY_TRANSITION) {
            setState(STATE_ICON_ANIM_RETRY);
            return;
        }

        // Any key moves from the question intro to the question and its answer list; the list box
        // sits two pixels right of the panel's default bounds.
        if (state == STATE_ANSWERING) {

            setState(STATE_QUIZZING);

            panel.setText(questionLine);

            panel.setPagedItems(answers, answerBox, GameCanvas.answerCursorSize, new int[] {
                    ListPanel.defaultBounds[0] + ListPanel.defaultBounds[2] + 2,
                        answerBox[1],GameCanvas.answerScrollRect[2],
                            answerBox[3]}, false);
            setSoftKeys(GameCanvas.CMD_PAUSE, null);

        } else if (state == STATE_QUIZZING) {

            if (!selecting) {

                // Navigation mode depends on whether the panel has reached its end; while feedback
                // is shown, mode 0 is always used.
                if (panel.atEnd) {
                    panel.mode = 0;
                } else {
                    panel.mode = 2;
                }
                panel.moveSelection(k);

            } else {
                panel.mode = 0;
                panel.moveSelection(k);
            }



            if (k[0] == -5) {

                if (selecting) {

                    selecting = false;

                    // Index 4 is the joker option from addJokerAnswer; using it counts as a
                    // correct answer.
                    if (panel.selectedGroup == answerIndex || panel.selectedGroup == 4) {
                        ((GameCanvas) canvas).recordAnswer(GameCanvas.levels[GameCanvas.levelIndex][0],
                            questionId);
                        updateState();
                        return;
                    } else {

                        ((GameCanvas) canvas).recordAnswer(GameCanvas.levels[GameCanvas.levelIndex][0], (byte)-1);

                        // A wrong answer restarts the level from its starting score after a new
                        // question may be drawn.
                        pickQuestion();
                        setSoftKeys(null, null);
                        outcome = RESULT_DRAW;

                        score = startScore;
                        resetLevel();
                        setState(STATE_INTRO);
                        return;
                    }
                } else {

                    selecting = true;

                    String s;

                    // Builds feedback text; on a right answer in mode 4 with 3 jokers left, the
                    // bonus shown is 3 × 100 = 300.
                    if (panel.selectedGroup == answerIndex) {

                        if (gameMode == 4 && 
                            ((GameCanvas)canvas).jokers > 0) {
                            int extraPoints = ((GameCanvas)canvas).jokers * jokerPoints;
                            s = qmTexts[4] + separator + ((GameCanvas)canvas).jokers + separator
                                    + qmTexts[5]           + separator + extraPoints
                                    + separator + qmTexts[6];
                        } else {
                            s = qmTexts[0];
                        }

                    } else if (panel.selectedGroup == 4) {

                        ((GameCanvas)canvas).useJoker();

                        if (gameMode == 4
                            && ((GameCanvas)canvas).jokers > 0) {
                            int extraPoints = ((GameCanvas)canvas).jokers * jokerPoints;
                            s = qmTexts[4] + separator 
                                + ((GameCanvas)canvas).jokers 
                                + separator + qmTexts[5] + separator + extraPoints
                                + separator + qmTexts[6];
                        } else {
                            s = qmTexts[2] + separator + ((GameCanvas)canvas).jokers + separator
                                    + qmTexts[3];
                        }
                    } else {
                        s = qmTexts[1];
                    }

                    panel.setText(s);
                    // Clearing hasQuestion makes the next updateState score the level instead of
                    // reopening the quiz.
                    hasQuestion = false;
                    setSoftKeys(null, null);
                }
            }
        }
    }

    /**
     * Type -6 handles the pause and OK commands, type -7 the cancel command; onShow also calls
     * this to pause.
     */
    public void onCommand(int type, String key) {

        if (type == -6) {
            if (GameCanvas.CMD_PAUSE.equals(key)) {
                stopSounds();
                paused = true;
                panel.setText(qmText);
                setSoftKeys(GameCanvas.CMD_OK, GameCanvas.CMD_CANCEL);
            } else if (
                GameCanvas.CMD_OK.equals(key)) {
                    // OK while paused quits the level to the main menu.
                    if (paused) {
                        paused = false;
                        canvas.send(NetworkEvent.build(GameCanvas.CMD_NAVIGATE, 
                            new byte[][]{MenuScreen.mainState.getBytes()}));
                        canvas.send(super.nextAction);
                    } else
                    if (state == STATE_CONFIRM) {
                        setSoftKeys(null, null);
                        outcome = RESULT_DRAW;
                        score = startScore;
                        resetLevel();
                        setState(STATE_INTRO);
                    }
            }
        } else if (type == -7) {
            if (GameCanvas.CMD_CANCEL.equals(key)) {
                if (paused) {
                    paused = false;
                    // Cancelling a pause on the question screens restores their text and soft keys
                    // and returns before any sound or timer resumes.
                    if (state == STATE_ANSWERING) {
                        panel.setTextItems(questionKey, GameCanvas.answerBoxRect, GameCanvas.answerScrollRect, false);
                        setSoftKeys(null, GameCanvas.CMD_OK);
                        return;
                    }
                    if (state == STATE_QUIZZING) {
                        panel.setText(questionLine);
                        setSoftKeys(GameCanvas.CMD_PAUSE, null);
                        return;
                    }
                    // Gameplay states get the pause key back; panel states keep their soft keys.
                    if (state != STATE_READY && state != STATE_INTRO && state != STATE_DIALOG) {
                        setSoftKeys(GameCanvas.CMD_PAUSE, null);
                        panel.reset();
                    }
                    resumeSounds();
                    if (timer != null && state == STATE_PLAYING) {
                        timer.play();
                    }
                    if (state == STATE_CONFIRM) {
                        panel.setText(rewardText);
                    }
                } else {
                    // Cancel without a pause, as in the confirm dialog, settles the level through
                    // updateState.
                    updateState();
                }
            }
        }
    }

    /**
     * Releases sounds and sprites and nulls the fields, so the screen can't be used after this.
     */
    public void dispose() {

        sounds.releaseAll();
        sounds.dispose();
        sounds = null;

        timer = null;

        panel.reset();

        scoreImage.dispose();
        scoreImage = null;

        timerIcon.dispose();
        timerIcon = null;

        loadingImage.dispose();
        loadingImage = null;

        countImage.dispose();
        countImage = null;

        // questionImage exists only when a question was loaded outside practice, hence both
        // checks.
        if (!practice) {
            if (questionImage != null) {
                questionImage.dispose();
                questionImage = null;
            }
        }

        endText = null;

        comboComplete = false;
        inputPos = 0;

        animSprite.dispose();
        animSprite = null;

        resultImage.dispose();
        resultImage = null;

        bodyImage.dispose();
        bodyImage = null;

        rowOffsets = null;
        rowHeights = null;

        selectorBox = null;
        answerBox = null;
        jokerPos = null;

        questionKey = null;
        questionLine = null;

        quizSound = null;

        if (answers != null) {
            for (int i = 0; i < answers.length; i++) {
                answers[i] = null;
            }
            answers = null;
        }

        if (qmTexts != null) {
            for (int i = 0; i < qmTexts.length; i++) {
                qmTexts[i] = null;
            }
            qmTexts = null;
        }

        inputBuffer = null;

        if (keyCodes != null) {
            for (int i = 0; i < keyCodes.length; i++) {
                keyCodes[i] = null;
            }
            keyCodes = null;
        }

        titleText = null;
        keyText = null;
        rewardText = null;
        grText = null;
        brText = null;
        grTextRight = null;
        brTextRight = null;
        qmText = null;
        currentText = null;
        thxText = null;

        if (extraTexts != null) {
            for (int i = 0; i < extraTexts.length; i++) {
                extraTexts[i] = null;
            }
            extraTexts = null;
        }

        if (rnTexts != null) {
            for (int i = 0; i < rnTexts.length; i++) {
                rnTexts[i] = null;
            }
            rnTexts = null;
        }

        trueText = null;
        falseText = null;

        if (riTexts != null) {
            for (int i = 0; i < riTexts.length; i++) {
                riTexts[i] = null;
            }
            riTexts = null;
        }

        if (riGrid != null) {
            for (int i = 0; i < riGrid.length; i++) {
                for (int j = 0; j < riGrid[i].length; j++) {
                    riGrid[i][j] = null;
                }
                riGrid[i] = null;
            }
            riGrid = null;
        }

        if (rnTexts != null) {
            for (int i = 0; i < rnTexts.length; i++) {
                rnTexts[i] = null;
            }
            rnTexts = null;
        }

        levelPrefix = null;
        clearText = null;
        timeText = null;
        levelMusic = null;
        correctSound = null;
        timerPos = null;
        timerLabelOffset = null;
        random = null;
        hintOrder = null;

        ((GameCanvas) canvas).menuView.releaseCursor();

        setSoftKeys(null, null);
    }
}
