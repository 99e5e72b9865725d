package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Memory round. The board shows target values, then a curtain closes and shuffles current. The
 * player must set current back to target before time runs out.
 */
public final class PuzzleScreen extends LevelScreen {
    private GameSprite background;
    private GameSprite[][] pieces;
    private GameSprite[] effects;
    private GameSprite selector;
    private GameSprite eyes;
    private GameSprite clockIcon;
    private GameSprite timerDigits;
    private GameSprite rowBackground;
    private GameSprite ballStrip;
    private boolean exitRequested = false;
    private boolean endReached = false;
    private boolean snapshotTaken = false;
    private Random random = new Random();
    private String[] soundFiles = { "601.wav", "602.wav" };
    private String musicFile = "600.mid";
    /**
     * Milliseconds, indexed by round 0..4. Row 0 is the memorize time. Row 1 is the answer time,
     * set once the curtain has closed.
     */
    private int[][] delays = { { 3000, 5000, 7000, 9000, 10000 }, { 10000, 18000, 26000, 34000, 38000 } };
    private int[] timerOffset = { 133, 2 };
    /**
     * Tens digit sits at (+13,+8) and units at (+26,+8) from timerOffset.
     */
    private byte[] digitPos = { 13, 8, 26, 8 };
    private int[] backgroundOffset = { 0, 0 };
    /**
     * [column][slot] gives {x, y} of the plain copy and {x, y} of the mirrored copy, relative to
     * the active piece. Each column needs one entry per slot, as many as its spriteIds row has.
     */
    private int[][][] handOffsets = {
            { { 20, -22, 78, -22 }, { -1, 17, 98, 17 }, { -1, 71, 98, 71 }, { -6, 111, 103, 111 }, { -21, 220, 118, 220 } },
            { { -4, -28, 55, -28 }, { -14, 11, 65, 11 }, { -24, 65, 75, 65 } },
            { { -4, -30, 55, -30 }, { -13, 67, 71, 67 }, { -13, 103, 71, 103 } },
            { { 0, -32, 59, -32 }, { -14, 61, 70, 61 }, { -23, 197, 83, 197 } } };
    private int[][] pieceOffsets = { { 40, -12 }, { 17, -18 }, { 20, -22 }, { 16, -20 } };
    /**
     * Resting position per column. In phase 3 the active column is drawn 10 px lower.
     */
    private int[][] slotPositions = { { 77, 38 }, { 54, 50 }, { 14, 50 }, { 148, 55 } };
    /**
     * [column][value index] gives the overlay position relative to the piece. Four-number entries
     * also draw a second copy at the second pair, one frame further on.
     */
    private int[][][] overlayOffsets = {
            { { 30, 6 }, { 41, 62 }, { 38, 116 }, { -5, 232, 89, 232 } },
            { { 14, 0 }, { 18, 54 } },
            { { 19, 47 }, { 20, 106 } },
            { { 18, 48 }, { 0, 203, 56, 210 } } };
    private byte margin = 5;
    private byte shakeAmount = 2;
    private byte stepSpeed = 8;
    /**
     * Top y of the upper and lower curtain strips. Both move by equal steps, so the gap above the
     * upper strip equals the gap below the lower one.
     */
    private int[] scrollY = new int[2];
    /**
     * Slot 0 is the column chooser and is used only in rounds above 0. Slot s >= 1 edits
     * current[row][s - 1].
     */
    private byte slot = 0;
    private byte row = 0;
    private byte columnCount;
    private byte phase = 0;
    private byte cursorIndex = 0;
    /**
     * Indexed by round - 1, this lists columns in cursor order. Each row's length equals that
     * round's columnCount.
     */
    private byte[][] rowOrder = { { 1, 0 }, { 2, 1, 0 }, { 2, 1, 0, 3 }, { 2, 1, 0, 3 } };
    /**
     * Indexed by round, this is the painter's order of the columns.
     */
    private byte[][] drawOrder = { { 0 }, { 1, 0 }, { 2, 1, 0 }, { 2, 3, 1, 0 }, { 2, 3, 1, 0 } };
    /**
     * Per column, the value index drawn from the 12-frame sheet of effect 1. Outside round 4 its
     * range is column*3..column*3+2, so each column owns three frames.
     */
    private byte[] fixedSlot = { 1, 1, 0, 0 };
    /**
     * Indexed by effect id: how many values a slot using that effect can take.
     */
    private byte[] maxValues = { 2, 3, 3, 2, 3, 2, 2 };
    /**
     * [column][slot] gives the effect id for slot s >= 1. Entry 0 stands for the chooser slot and
     * is only counted, so slot s maps to entry s.
     */
    private byte[][] spriteIds = { { 0, 0, 1, 2, 3 }, { 0, 4, 1 }, { 0, 1, 5 }, { 0, 1, 6 } };
    /**
     * Fixed slots start at column*3 (0, 3, 6, 9) to sit inside their range. target and current
     * must keep this layout.
     */
    private byte[][] current = { { 0, 0, 0, 0 }, { 0, 3 }, { 6, 0 }, { 9, 0 } };
    private byte[][] target = { { 0, 0, 0, 0 }, { 0, 3 }, { 6, 0 }, { 9, 0 } };
    private boolean[][] matches = { { false, false, false, false }, { false, false }, { false, false }, { false, false } };
    private byte frameCounter = 0;
    private byte stepCounter = 0;

    public PuzzleScreen(String name, GameDisplay display, byte gameMode, byte round, boolean practice, int score) {
        super(name, null, null, display, GameCanvas.maxRounds[2], gameMode, round, practice);
        this.lives = 1;
        this.score = score;
    }

    public final void loadContent() {
        super.loadContent();
        // effects is 4 + columns long, which covers the highest effect id used by the loaded
        // columns: column 1 uses 4, column 2 uses 5, column 3 uses 6.
        switch (this.round) {
            case 0:
                this.pieces = new GameSprite[1][2];
                this.effects = new GameSprite[4];
                this.columnCount = 1;
                break;
            case 1:
                this.pieces = new GameSprite[2][2];
                this.effects = new GameSprite[5];
                this.columnCount = 2;
                break;
            case 2:
                this.pieces = new GameSprite[3][2];
                this.effects = new GameSprite[6];
                this.columnCount = 3;
                break;
            default:
                this.pieces = new GameSprite[4][2];
                this.effects = new GameSprite[7];
                this.columnCount = 4;
                break;
        }
        this.loadProgress = 10;
        for (int i = 0; i < this.pieces.length; i++) {
            // Column i loads its piece from "6" + (i+4)*10 and its second image from the next
            // number, e.g. "640" and "641" for column 0.
            this.pieces[i][1] = ((GameCanvas) this.canvas).loadImage(new StringBuffer().append("6").append((i + 4) * 10).toString(), ".png");
            this.pieces[i][0] = ((GameCanvas) this.canvas).loadImage(new StringBuffer().append("6").append((i + 4) * 10 + 1).toString(), ".png");
        }
        this.loadProgress = 30;
        for (int i = 0; i < this.effects.length; i++) {
            switch (i) {
                case 0:
                    this.effects[i] = ((GameCanvas) this.canvas).loadImage("603", ".png");
                    break;
                case 1:
                    this.effects[i] = ((GameCanvas) this.canvas).loadSprite("604", ".png", 3, 4);
                    break;
                case 2:
                    this.effects[i] = ((GameCanvas) this.canvas).loadSprite("605", ".png", 1, 2);
                    break;
                case 3:
                    this.effects[i] = ((GameCanvas) this.canvas).loadSprite("606", ".png", 2, 1);
                    break;
                case 4:
                    this.effects[i] = ((GameCanvas) this.canvas).loadSprite("608", ".png", 1, 2);
                    break;
                case 5:
                    this.effects[i] = ((GameCanvas) this.canvas).loadImage("607", ".png");
                    break;
                case 6:
                    this.effects[i] = ((GameCanvas) this.canvas).loadSprite("612", ".png", 2, 1);
                    break;
            }
        }
        this.loadProgress = 60;
        this.background = ((GameCanvas) this.canvas).loadSprite("600", ".jpg", 1, 1);
        this.eyes = ((GameCanvas) this.canvas).loadSprite("601", ".png", 1, 1);
        if (this.round > 0) {
            // Only rounds above 0 have a chooser, so selector stays null in round 0.
            this.selector = ((GameCanvas) this.canvas).loadSprite("602", ".png", 2, 2);
            this.slot = 0;
        } else {
            this.slot = 1;
        }
        this.clockIcon = ((GameCanvas) this.canvas).loadImage("611", ".png");
        this.loadProgress = 80;
        this.rowBackground = ((GameCanvas) this.canvas).loadImage("610", ".png");
        this.ballStrip = ((GameCanvas) this.canvas).loadSprite("609", ".png", 2, 1);
        this.loadProgress = 90;
        this.timerDigits = ((GameCanvas) this.canvas).loadSprite("613", ".png", 10, 1);
        // Must follow the loads, because reset reads ballStrip.height and, outside round 0, sets
        // the selector frame.
        reset();
        for (int i = 0; i < this.soundFiles.length; i++) {
            playSound(this.soundFiles[i]);
        }
        playMusic(this.musicFile);
        this.loadProgress = 100;
    }

    /**
     * Starts an attempt: strips just off the top and bottom edges, cursor on column 0, memorize
     * timer running and a new target. current is filled from target on the next playing animate
     * frame.
     */
    private void reset() {
        this.snapshotTaken = false;
        this.row = 0;
        this.phase = 0;
        this.stepCounter = 0;
        this.frameCounter = 0;
        this.scrollY[0] = -this.ballStrip.height;
        this.scrollY[1] = this.canvas.getHeight();
        if (this.round != 0) {
            for (int i = 0; i < this.columnCount; i++) {
                if (this.rowOrder[this.round - 1][i] == 0) {
                    this.cursorIndex = (byte) i;
                    break;
                }
            }
            this.slot = 0;
            this.selector.setFrame(this.row);
        } else {
            this.slot = 1;
        }
        setTimer(this.delays[0][this.round]);
        randomize(this.target);
    }

    /**
     * Compares every slot of the loaded columns and records each result for logResults. Each call
     * appends another breakdown to the result texts.
     */
    private boolean checkAnswers() {
        byte mismatches = 0;
        for (int i = 0; i < this.columnCount; i++) {
            for (int j = 0; j < this.target[i].length; j++) {
                this.matches[i][j] = this.target[i][j] == this.current[i][j];
                if (!this.matches[i][j]) {
                    mismatches = (byte) (mismatches + 1);
                }
            }
        }
        logResults();
        if (mismatches == 0) {
            return true;
        }
        return false;
    }

    public final byte getResult() {
        // DRAW means the round is still running. The result is decided in phase 3 once Done was
        // accepted or time ran out. A win adds 200 plus 10 per whole second left: 12,500 ms gives
        // 200 + 120 = 320.
        if (this.phase == 3 && (this.exitRequested || this.timer.getRemaining() <= 0)) {
            if (checkAnswers()) {
                this.score = this.score + 200 + (((int) this.timer.getRemaining()) / 1000) * 10;
                return LevelScreen.RESULT_WIN;
            }
            return LevelScreen.RESULT_LOSE;
        }
        return LevelScreen.RESULT_DRAW;
    }

    public final void animate() {
        if (isPlaying()) {
            // Copies target into current once per attempt, so the memorize phase shows the target.
            if (!this.snapshotTaken) {
                for (int i = 0; i < this.target.length; i++) {
                    for (int j = 0; j < this.target[i].length; j++) {
                        this.current[i][j] = this.target[i][j];
                    }
                }
                this.snapshotTaken = true;
            }
            // phases: 0 memorize, 1 cover and shuffle, 2 uncover, 3 answer
            switch (this.phase) {
                case 0:
                    if (this.timer.getRemaining() <= 0) {
                        this.phase = 1;
                        return;
                    }
                    return;
                case 1:
                    // After the shuffle, waits five more frames before the curtain opens and the
                    // answer time is set.
                    if (this.stepCounter != 0) {
                        this.stepCounter = (byte) (this.stepCounter + 1);
                        if (this.stepCounter > 5) {
                            this.phase = 2;
                            this.stepCounter = 0;
                            setTimer(this.delays[1][this.round]);
                            return;
                        }
                        return;
                    }
                    this.scrollY[0] += this.stepSpeed;
                    this.scrollY[1] -= this.stepSpeed;
                    // Closes until the upper strip's bottom, less margin, reaches mid-screen. With
                    // height 320, strip 40, margin 5 and step 8, starting from -40 this takes 21
                    // frames and ends at 128.
                    if (this.scrollY[0] + this.ballStrip.height - this.margin >= this.canvas.getHeight() / 2) {
                        this.stepCounter = (byte) (this.stepCounter + 1);
                        // The shuffle happens behind the closed curtain and changes only current.
                        randomize(this.current);
                        playSoundOnce(this.soundFiles[0]);
                        vibrate();
                        return;
                    }
                    return;
                case 2:
                    if (this.stepCounter != 0) {
                        this.stepCounter = (byte) (this.stepCounter + 1);
                        if (this.stepCounter > 5) {
                            this.phase = 3;
                            this.stepCounter = 0;
                            // Done is offered only from here on.
                            setSoftKeys(this.leftCommand, GameCanvas.CMD_DONE);
                            return;
                        }
                        return;
                    }
                    this.scrollY[0] -= this.stepSpeed;
                    this.scrollY[1] += this.stepSpeed;
                    // Opens until the upper strip is wholly above the screen, then waits five
                    // frames before answers are taken.
                    if (this.scrollY[0] + this.ballStrip.height < 0) {
                        this.stepCounter = (byte) (this.stepCounter + 1);
                        return;
                    }
                    return;
                case 3:
                    // Drives the shake in drawHand.
                    this.frameCounter = (byte) (this.frameCounter + 1);
                    if (!this.endReached) {
                        // The timer starts, and Done is accepted, only from the seventh frame of
                        // phase 3.
                        if (this.stepCounter > 5) {
                            this.timer.play();
                            this.endReached = true;
                            return;
                        }
                        this.stepCounter = (byte) (this.stepCounter + 1);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void resetLevel() {
        super.resetLevel();
        this.lives = 1;
        reset();
        this.exitRequested = false;
        this.endReached = false;
    }

    public final void retry() {
        super.retry();
        this.lives = 1;
        reset();
        this.exitRequested = false;
        this.endReached = false;
    }

    public final void onShow() {
        super.onShow();
    }

    public final void onHide() {
        super.onHide();
    }

    public final void onTick() {
    }

    /**
     * Fills only the loaded columns, since |nextInt() % n| lies in 0..n-1. Fixed slots get
     * column*3 plus that value (column 2 gives 6..8). In round 4 they get 0..max*4-1, so any of
     * the 12 frames.
     */
    private void randomize(byte[][] values) {
        for (int i = 0; i < this.columnCount; i++) {
            for (int j = 0; j < values[i].length; j++) {
                if (this.fixedSlot[i] == j) {
                    if (this.round == 4) {
                        values[i][j] = (byte) Math.abs(this.random.nextInt() % (this.maxValues[this.spriteIds[i][j + 1]] * 4));
                    } else {
                        values[i][j] = (byte) (i * 3 + Math.abs(this.random.nextInt() % this.maxValues[this.spriteIds[i][j + 1]]));
                    }
                } else {
                    values[i][j] = (byte) Math.abs(this.random.nextInt() % this.maxValues[this.spriteIds[i][j + 1]]);
                }
            }
        }
    }

    private void drawCurtain(Graphics graphics) {
        // Tiles each strip across the full width. The do-while draws at least one tile.
        int i = 0;
        do {
            this.ballStrip.setFrame(0);
            this.ballStrip.setPosition((i * this.ballStrip.width) + 0, this.scrollY[0]);
            this.ballStrip.draw(graphics);
            this.ballStrip.setFrame(1);
            this.ballStrip.setPosition((i * this.ballStrip.width) + 0, this.scrollY[1]);
            this.ballStrip.draw(graphics);
            i++;
        } while ((this.ballStrip.width * i) < this.canvas.getWidth());
        int band = 0;
        // Fills bands until they reach at least stepSpeed px past the screen edge, and draws none
        // while scrollY[0] + stepSpeed < 0. The two gaps are equal, so one band count serves both
        // strips.
        while (this.scrollY[0] + this.stepSpeed >= (this.rowBackground.height * band) + 0) {
            int col = 0;
            do {
                this.rowBackground.setPosition((col * this.rowBackground.width) + 0, this.scrollY[0] - ((band + 1) * this.rowBackground.height));
                this.rowBackground.draw(graphics);
                this.rowBackground.setPosition((col * this.rowBackground.width) + 0, this.scrollY[1] + this.ballStrip.height + (band * this.rowBackground.height));
                this.rowBackground.draw(graphics);
                col++;
            } while ((col * this.rowBackground.width) < this.canvas.getWidth());
            band++;
        }
    }

    public final void drawTimer(Graphics graphics) {
        if (this.phase == 3) {
            super.drawTimer(graphics);
        } else if (this.phase == 0) {
            drawClock(graphics);
        }
    }

    private void logResults() {
        String text = "";
        for (int i = 0; i < this.columnCount; i++) {
            text = new StringBuffer().append(text).append("\n \n").append(rnTexts[i]).append('\n').toString();
            for (int j = 0; j < this.matches[i].length; j++) {
                if (i == 0) {
                    text = new StringBuffer().append(text).append(riTexts[j]).append(" : ").append(this.matches[i][j] ? trueText : falseText).append('\n').toString();
                } else {
                    text = new StringBuffer().append(text).append(riGrid[i - 1][j]).append(" : ").append(this.matches[i][j] ? trueText : falseText).append('\n').toString();
                }
            }
        }
        this.grTextRight = new StringBuffer().append(this.grTextRight).append(text).toString();
        this.brText = new StringBuffer().append(this.brText).append(text).toString();
        this.brTextRight = new StringBuffer().append(this.brTextRight).append(text).toString();
        this.grText = new StringBuffer().append(this.grText).append(text).toString();
    }

    private void drawClock(Graphics graphics) {
        this.clockIcon.setPosition(this.timerOffset[0], this.timerOffset[1]);
        this.clockIcon.draw(graphics);
        // Tens come first, then units from what the tens frame leaves, because that frame is read
        // back. 26,000 ms shows 2 and 6. The 10-frame sheet covers up to 99,999 ms.
        this.timerDigits.setFrame(((int) this.timer.getRemaining()) / 10000);
        this.timerDigits.setPosition(this.digitPos[0] + this.timerOffset[0], this.digitPos[1] + this.timerOffset[1]);
        this.timerDigits.draw(graphics);
        this.timerDigits.setFrame(((int) (this.timer.getRemaining() - (this.timerDigits.frame * 10000))) / 1000);
        this.timerDigits.setPosition(this.digitPos[2] + this.timerOffset[0], this.digitPos[3] + this.timerOffset[1]);
        this.timerDigits.draw(graphics);
    }

    public final void drawContent(Graphics graphics) {
        // The background is drawn twice, the second copy mirrored and one width to the right.
        this.background.setMirrored(false);
        this.background.setPosition(this.backgroundOffset[0], this.backgroundOffset[1]);
        this.background.draw(graphics);
        this.background.setMirrored(true);
        this.background.setPosition(this.backgroundOffset[0] + this.background.width, this.backgroundOffset[1]);
        this.background.draw(graphics);
        drawBoard(graphics);
        drawClock(graphics);
        // The curtain covers the board only in phases 1 and 2.
        if (this.phase == 3 || this.phase == 0) {
            if (this.phase == 3) {
                drawHand(graphics);
                if (this.slot == 0) {
                    // The selector marks the active piece only while the chooser slot is selected.
                    this.selector.setPosition(this.pieceOffsets[this.row][0] + this.pieces[this.row][1].x, this.pieceOffsets[this.row][1] + this.pieces[this.row][1].y);
                    this.selector.draw(graphics);
                    return;
                }
                return;
            }
            return;
        }
        drawCurtain(graphics);
    }

    private void drawHand(Graphics graphics) {
        // frameCounter rises in phase 3 of animate. Every third frame the two copies reverse,
        // moving shakeAmount px in opposite directions.
        if (this.frameCounter >= 3) {
            this.shakeAmount = (byte) (this.shakeAmount * -1);
            this.frameCounter = 0;
        }
        this.eyes.setMirrored(false);
        this.eyes.setPosition((this.pieces[this.row][1].x - this.shakeAmount) + this.handOffsets[this.row][this.slot][0], this.pieces[this.row][1].y + this.handOffsets[this.row][this.slot][1]);
        this.eyes.draw(graphics);
        this.eyes.setMirrored(true);
        this.eyes.setPosition((this.pieces[this.row][1].x + this.shakeAmount) + this.handOffsets[this.row][this.slot][2], this.pieces[this.row][1].y + this.handOffsets[this.row][this.slot][3]);
        this.eyes.draw(graphics);
    }

    /**
     * For a non-fixed slot, value 0 draws nothing and value v draws frame v-1, plus frame v for a
     * four-number offset. The fixed slot draws frame v directly.
     */
    private void drawPieces(Graphics graphics, int i) {
        for (int j = 0; j < this.current[i].length; j++) {
            if (j != this.fixedSlot[i]) {
                if (this.current[i][j] != 0) {
                    this.effects[this.spriteIds[i][j + 1]].setFrame(this.current[i][j] - 1);
                    this.effects[this.spriteIds[i][j + 1]].setMirrored(false);
                    this.effects[this.spriteIds[i][j + 1]].setPosition(this.pieces[i][1].x + this.overlayOffsets[i][j][0], this.pieces[i][1].y + this.overlayOffsets[i][j][1]);
                    this.effects[this.spriteIds[i][j + 1]].draw(graphics);
                    if (this.overlayOffsets[i][j].length > 2) {
                        this.effects[this.spriteIds[i][j + 1]].setFrame(this.current[i][j]);
                        this.effects[this.spriteIds[i][j + 1]].setPosition(this.pieces[i][1].x + this.overlayOffsets[i][j][2], this.pieces[i][1].y + this.overlayOffsets[i][j][3]);
                        this.effects[this.spriteIds[i][j + 1]].draw(graphics);
                    }
                }
            } else {
                this.effects[this.spriteIds[i][j + 1]].setFrame(this.current[i][j]);
                this.effects[this.spriteIds[i][j + 1]].setPosition(this.pieces[i][1].x + this.overlayOffsets[i][j][0], this.pieces[i][1].y + this.overlayOffsets[i][j][1]);
                this.effects[this.spriteIds[i][j + 1]].draw(graphics);
            }
        }
    }

    private void drawBoard(Graphics graphics) {
        int i = 0;
        for (int j = 0; j < this.drawOrder[this.round].length; j++) {
            // In phase 3 the active column is skipped here and drawn last, 10 px lower, so it sits
            // on top.
            if (this.drawOrder[this.round][j] != this.row || this.phase != 3) {
                this.pieces[this.drawOrder[this.round][j]][1].setPosition(this.slotPositions[this.drawOrder[this.round][j]][0], this.slotPositions[this.drawOrder[this.round][j]][1]);
                this.pieces[this.drawOrder[this.round][j]][1].draw(graphics);
                drawPieces(graphics, this.drawOrder[this.round][j]);
            }
        }
        if (this.phase == 3) {
            // The column's second image goes one pixel up and left, behind the piece.
            this.pieces[this.row][i].setPosition(this.slotPositions[this.row][i] - 1, (this.slotPositions[this.row][1] + 10) - 1);
            this.pieces[this.row][i].draw(graphics);
            this.pieces[this.row][1].setPosition(this.slotPositions[this.row][i], this.slotPositions[this.row][1] + 10);
            this.pieces[this.row][1].draw(graphics);
            drawPieces(graphics, this.row);
        }
    }

    public final void onCommand(int key, String label) {
        super.onCommand(key, label);
        // Done is taken once, and only after the phase-3 timer has started. Closing the timer lets
        // getResult decide.
        if (this.phase == 3 && GameCanvas.CMD_DONE.equals(label) && this.endReached && !this.exitRequested) {
            this.exitRequested = true;
            this.timer.close();
        }
    }

    public final void onKey(int[] keys) {
        super.onKey(keys);
        if (!isPlaying()) {
            return;
        }
        if (this.phase == 3) {
            // -4 and -3 step the value or the column. -2 and -1 move the slot down and up.
            switch (keys[0]) {
                case -4:
                    adjustValue(true);
                    return;
                case -3:
                    adjustValue(false);
                    return;
                case -2:
                    moveSelection(false);
                    return;
                case -1:
                    moveSelection(true);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Moving up clamps the slot at 0, or in round 0 at 1, since that round has no chooser. Moving
     * down clamps at the column's last slot: 4 for column 0, 2 for the others. The sound plays
     * even when clamped.
     */
    private void moveSelection(boolean up) {
        if (up) {
            this.slot = (byte) (this.slot - 1);
            playSoundOnce(this.soundFiles[1]);
            if (this.round != 0) {
                if (this.slot < 0) {
                    this.slot = 0;
                    return;
                }
                return;
            } else if (this.slot == 0) {
                this.slot = 1;
                return;
            } else {
                return;
            }
        }
        this.slot = (byte) (this.slot + 1);
        playSoundOnce(this.soundFiles[1]);
        if (this.slot >= this.spriteIds[this.row].length) {
            this.slot = (byte) (this.spriteIds[this.row].length - 1);
        }
    }

    /**
     * In the chooser slot, moves the cursor along rowOrder without wrapping and makes that column
     * active. Otherwise steps current[row][slot-1] by one and wraps it in clampValue.
     */
    private void adjustValue(boolean increase) {
        int i = -1;
        if (increase) {
            i = 1;
        }
        if (this.slot == 0) {
            this.cursorIndex = (byte) (this.cursorIndex + i);
            if (this.cursorIndex < 0) {
                this.cursorIndex = 0;
            } else if (this.cursorIndex >= this.columnCount) {
                this.cursorIndex = (byte) (this.columnCount - 1);
            }
            this.row = this.rowOrder[this.round - 1][this.cursorIndex];
            this.selector.setFrame(this.row);
            return;
        }
        byte[] values = this.current[this.row];
        int index = this.slot - 1;
        values[index] = (byte) (values[index] + i);
        clampValue();
    }

    /**
     * Wraps a value stepped by adjustValue. For non-fixed slots, max goes to 0 and -1 goes to
     * max-1.
     */
    private void clampValue() {
        if (this.fixedSlot[this.row] == this.slot - 1) {
            if (this.round != 4) {
                // Outside round 4, stepping past column*3+max-1 returns to column*3.
                if (this.current[this.row][this.slot - 1] >= (this.row * 3) + this.maxValues[this.spriteIds[this.row][this.slot]]) {
                    this.current[this.row][this.slot - 1] = (byte) (this.row * 3);
                    return;
                } else if (this.current[this.row][this.slot - 1] < 0) {
                    this.current[this.row][this.slot - 1] = (byte) (((this.row * 3) + this.maxValues[this.spriteIds[this.row][this.slot]]) - 1);
                    return;
                } else {
                    return;
                }
            } else if (this.current[this.row][this.slot - 1] >= (this.maxValues[this.spriteIds[this.row][this.slot]] * this.columnCount) - 0) {
                this.current[this.row][this.slot - 1] = 0;
                return;
            } else if (this.current[this.row][this.slot - 1] < 0) {
                this.current[this.row][this.slot - 1] = (byte) ((this.maxValues[this.spriteIds[this.row][this.slot]] * this.columnCount) - 1);
                return;
            } else {
                return;
            }
        }
        if (this.current[this.row][this.slot - 1] >= this.maxValues[this.spriteIds[this.row][this.slot]]) {
            this.current[this.row][this.slot - 1] = 0;
        } else if (this.current[this.row][this.slot - 1] < 0) {
            this.current[this.row][this.slot - 1] = (byte) (this.maxValues[this.spriteIds[this.row][this.slot]] - 1);
        }
    }

    public final void onDrag(int[] keys) {
    }

    public final void dispose() {
        super.dispose();
        this.soundFiles = null;
        this.musicFile = null;
        if (this.background != null) {
            this.background.dispose();
            this.background = null;
        }
        if (this.pieces != null) {
            for (int i = 0; i < this.pieces.length; i++) {
                for (int j = 0; j < this.pieces[i].length; j++) {
                    this.pieces[i][j].dispose();
                    this.pieces[i][j] = null;
                }
                this.pieces[i] = null;
            }
            this.pieces = null;
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                this.effects[i].dispose();
                this.effects[i] = null;
            }
            this.effects = null;
        }
        // selector is null in round 0, hence the check.
        if (this.selector != null) {
            this.selector.dispose();
            this.selector = null;
        }
        if (this.eyes != null) {
            this.eyes.dispose();
            this.eyes = null;
        }
        if (this.clockIcon != null) {
            this.clockIcon.dispose();
            this.clockIcon = null;
        }
        if (this.timerDigits != null) {
            this.timerDigits.dispose();
            this.timerDigits = null;
        }
        if (this.rowBackground != null) {
            this.rowBackground.dispose();
            this.rowBackground = null;
        }
        if (this.ballStrip != null) {
            this.ballStrip.dispose();
            this.ballStrip = null;
        }
        if (this.random != null) {
            this.random = null;
        }
        for (int i = 0; i < this.matches.length; i++) {
            this.matches[i] = null;
        }
        this.matches = null;
        for (int i = 0; i < this.delays.length; i++) {
            this.delays[i] = null;
        }
        this.delays = null;
        this.timerOffset = null;
        this.digitPos = null;
        this.backgroundOffset = null;
        for (int i = 0; i < this.handOffsets.length; i++) {
            for (int j = 0; j < this.handOffsets[i].length; j++) {
                this.handOffsets[i][j] = null;
            }
            this.handOffsets[i] = null;
        }
        this.handOffsets = null;
        for (int i = 0; i < this.pieceOffsets.length; i++) {
            this.pieceOffsets[i] = null;
        }
        this.pieceOffsets = null;
        for (int i = 0; i < this.slotPositions.length; i++) {
            this.slotPositions[i] = null;
        }
        this.slotPositions = null;
        for (int i = 0; i < this.rowOrder.length; i++) {
            this.rowOrder[i] = null;
        }
        this.rowOrder = null;
        for (int i = 0; i < this.overlayOffsets.length; i++) {
            for (int j = 0; j < this.overlayOffsets[i].length; j++) {
                this.overlayOffsets[i][j] = null;
            }
            this.overlayOffsets[i] = null;
        }
        for (int i = 0; i < this.spriteIds.length; i++) {
            this.spriteIds[i] = null;
        }
        this.spriteIds = null;
        for (int i = 0; i < this.current.length; i++) {
            this.current[i] = null;
        }
        this.current = null;
        for (int i = 0; i < this.target.length; i++) {
            this.target[i] = null;
        }
        this.target = null;
        this.overlayOffsets = null;
        this.scrollY = null;
        this.fixedSlot = null;
        this.maxValues = null;
        System.gc();
    }

    public final void onKeyReleased(int[] keys) {
    }

    public final void handleMessage(NetworkEvent networkEvent) {
    }
}
