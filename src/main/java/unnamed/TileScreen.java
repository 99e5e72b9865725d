/*
 * Runs one round of a grid puzzle level: a player walks over a four-row, sixteen-column board of
 * numbered tiles, pushes single units of those tiles to neighbouring cells, triggers slot badges,
 * and must reach the last column before the timer runs out. onKey turns arrow keys into a
 * camera-and-player step (scrollCamera then stepPlayer), a slot selection, or an aim at a tile
 * that a second key pushes through tryPushBlock. animate runs each tick: slideTowardTarget drains
 * the pixel offsets those calls queued and applies the arrival rules, round 3 replays the player's
 * steps to a following mover through a delayed queue, and the timer and end column decide failure
 * or success. drawContent paints scenery, board, moving piece and train, and its helpers also
 * advance animation counters and make several state changes, so drawing is part of the game logic.
 * resetBoard must have filled gridState before animate or any draw runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on fields inherited from LevelScreen such as round, canvas, timer, lives, score,
 * questionDone, comboComplete and loadProgress; round selects the grid template, the slot list,
 * the extra sprites and the round-specific rules throughout.
 */
public final class TileScreen extends LevelScreen
{
    /**
     * Values for the player state kept in state and set through setState; they are only ever
     * compared for equality against state, so each must differ from the others in this group.
     */
    private int STATE_IDLE                          = 0;
    private int STATE_WALK                          = 2;
    private int STATE_AIM                           = 4;
    private int STATE_SLIDE                         = 5;
    private int STATE_EXIT_IN                       = 6;
    private int STATE_EXIT_OUT                      = 7;
    private int STATE_RESULT                        = 8;
    private int STATE_FLASH                         = 9;
    private int STATE_FALL                          = 10;
    private int STATE_CLIMB                         = 11;
    private int STATE_SELECT                        = 12;
    private int STATE_SELECT_B                      = 13;
    private int STATE_PUSH                          = 14;
    private int STATE_PUSH_BACK                     = 15;
    private int STATE_HOLD                          = 17;

    /**
     * Values for mode, the round-3 follower phase. Their order matters: animate and
     * slideTowardTarget test mode > STATE_SCROLL, which holds for STATE_CLEAR (17) and STATE_FAIL
     * (18) but not for STATE_WAIT (15) or STATE_SCROLL (16).
     */
    private int STATE_WAIT                          = 15;
    private int STATE_SCROLL                        = 16;
    private int STATE_CLEAR                         = 17;
    private int STATE_FAIL                          = 18;

    /**
     * Directions run clockwise, so (facing + 2) % 4 is the opposite direction, e.g. DIR_RIGHT (1)
     * gives 3, DIR_LEFT; they also index cursorOffsetX and cursorOffsetY.
     */
    private int DIR_UP                              = 0;
    private int DIR_RIGHT                           = 1;
    private int DIR_DOWN                            = 2;
    private int DIR_LEFT                            = 3;

    /**
     * Returned by tileAt for a cell outside the grid; being negative it can never match a stored
     * tile value.
     */
    private int NO_TILE                             = -10;
    /**
     * Tile values form two groups, 1 to 3 and 4 to 6, each a stack height within its group;
     * tryPushBlock takes one unit off the source (4 falls straight to 0) and adds one to the
     * destination, and isWalkable refuses destinations already at 3 or 6.
     */
    private int TILE_EMPTY                          = 0;
    private int TILE_ONE                            = 1;
    private int TILE_TWO                            = 2;
    private int TILE_THREE                          = 3;
    private int TILE_FOUR                           = 4;
    private int TILE_FIVE                           = 5;
    private int TILE_SIX                            = 6;

    /**
     * Score added by drawBoard when a selected slot badge finishes its flash.
     */
    private int HOLD_FRAMES                         = 50;

    /**
     * Round in which finalSprite is loaded, drawn among the scenery and disposed.
     */
    private int bonusRound                          = 4;
    /**
     * Per-round timer lengths and maximum completion scores, both indexed by round. The bonus paid
     * on reaching the end is levelScores[round] * remaining / levelTimes[round]; for round 0 with
     * 150000 left that is 180 * 150000 / 300000 = 90.
     */
    private int[] levelTimes                        = {300000, 300000, 300000, 300000, 300000};
    private int[] levelScores                       = {180, 220, 220, 340, 340};

    /**
     * Slot badges per round, each {row, column, status}. Status 1 is active and can be selected, 2
     * is flashing after selection, 0 is used up; resetBoard sets every status back to 1 and
     * findSlotIndex matches only status 1.
     */
    private int[][][] slots                         = {
                                                        {{0, 4, 1}, {3, 12, 1}, {2, 6, 1}},
                                                        {{1, 4, 1}, {3, 6, 1}, {0, 11, 1}},
                                                        {{3, 3, 1}, {0, 6, 1}, {0, 12, 1}},
                                                        {{3, 3, 1}, {0, 5, 1}, {0, 11, 1}},
                                                        {{0, 6, 1}, {1, 9, 1}, {0, 11, 1}}
                                                      };

    /**
     * Per-cell phase, four rows by sixteen columns like the grids; drawBoard adds it to the shared
     * rotationIndex modulo 4 so neighbouring tiles animate out of step.
     */
    private int[][] tileRotations                   = {{0, 0, 1, 0, 2, 1, 0, 1, 2, 1, 2, 0, 1, 2, 0, 1}, 
                                                       {0, 1, 0, 2, 1, 0, 1, 2, 0, 2, 1, 2, 0, 1, 2, 0},
                                                       {0, 2, 1, 2, 0, 1, 2, 0, 1, 0, 2, 1, 2, 0, 1, 2}, 
                                                       {0, 0, 2, 0, 1, 2, 0, 1, 0, 2, 1, 0, 1, 2, 0, 1}};

    /**
     * Per-round {row, column} of the hint cell; while hintVisible a count icon is drawn there, and
     * walking onto it hides the hint and calls addJoker.
     */
    private int[][] startCells                      = {{0, 8}, {0, 5}, {0, 5}, {0, 8}, {0, 10}};

    /**
     * Set from questionDone on each reset and cleared once the hint cell is reached.
     */
    private boolean hintVisible;

    /**
     * Pixel width and height of one grid cell; stepPlayer, scrollCamera, tryPushBlock and the draw
     * code all convert cells to pixels with it.
     */
    private int[] cellSize                          = {48, 48};
    /**
     * scrollOrigin holds the lowest and highest allowed columnOffset, 0 and 15, used as limits by
     * scrollCamera; resetBoard copies origin back into it.
     */
    private int[] origin                            = {0, 15};
    private int[] scrollOrigin                      = {origin[0], origin[1]};
    
    /**
     * Pixels per step for every slide in the level: player, camera, mover, pushed piece and the
     * round-2 climb. A 48-pixel offset therefore takes 8 steps, and a remainder such as 20 goes 6,
     * 6, 6, 2.
     */
    private int slideSpeed                          = 6;
    
    /**
     * drawScenery counts frameCounter up from 0 and wraps it at this value, so code gated on
     * frameCounter == 0 runs once every 3 draws.
     */
    private int animPeriod                          = 3;
    /**
     * Number of frameCounter wraps STATE_FALL lasts in drawPlayer, 6 × 3 = 18 draws, before
     * returning to STATE_IDLE.
     */
    private int resetFrames                         = 6;
    /**
     * Draws drawBoard waits in idleTimer before stepping timerSprite through its frames; the wait
     * restarts once that sprite is back at frame 0.
     */
    private int arrowCycle                          = 10;
    
    /**
     * Round-2 goal cell; goalCell is a working copy that slideTowardTarget sets to -1, -1 once
     * reached, so the climb triggers once per reset and the trap stops being drawn.
     */
    private int[] pieceStart                        = {3, 5};
    private int[] goalCell                          = {pieceStart[0], pieceStart[1]};
    
    /**
     * Pixels per draw that climbOffset changes while the player sinks into or rises out of a
     * round-1 door.
     */
    private int climbSpeed                          = 2;
    
    /**
     * Round-3 queue tuning: the follower starts scrolling in once commandQueue holds minQueue
     * entries, a filler entry is added and the head replayed every waitFrames + 1 ticks, and
     * failLimit ticks spent in STATE_FAIL end the level.
     */
    private int minQueue                            = 6;
    private int waitFrames                          = 6;
    private int failLimit                           = 25;

    /**
     * Round-3 list of Integer directions from stepPlayer plus -1 fillers from animate. Fillers
     * keep the length steady while the player stands still, so each recorded step reaches
     * moveIndicator after about queue length × 7 ticks, making the mover retrace the player's path
     * with a delay.
     */
    private Vector commandQueue;

    /**
     * Working copy of the round's grid, indexed [row][column]; pushes change only this copy.
     */
    private int[][] gridState;
    
    /**
     * Grid templates, four rows by sixteen columns. resetBoard copies the one for the current
     * round into gridState and sets the rows of the other two to null, so only the round's own
     * template stays readable after a reset.
     */
    private int[][] gridA                           = {
                                                        {0,3,1,1,2,2,2,1,0,0,2,3,2,2,0,0},
                                                        {0,0,2,0,3,1,2,3,0,0,3,2,3,2,0,0},
                                                        {0,3,1,0,1,1,2,3,3,0,2,2,2,2,0,0},
                                                        {0,3,3,2,1,3,1,3,3,0,3,2,2,2,0,0}
                                                      };

    private int[][] gridB                           = {
                                                        {0,3,2,3,0,0,2,3,0,1,0,1,3,1,0,0},
                                                        {0,1,2,1,3,1,2,3,1,3,3,1,3,2,0,0},
                                                        {0,3,2,0,1,2,3,3,0,2,1,2,3,2,0,0},
                                                        {0,1,1,3,2,1,3,3,2,2,1,2,2,1,0,0}
                                                      };

    private int[][] gridC                           = {
                                                        {0,4,4,0,1,2,2,1,0,3,0,3,6,1,0,0},
                                                        {0,1,1,4,0,1,5,4,0,5,5,3,4,4,2,0},
                                                        {0,1,4,0,0,4,3,2,3,3,1,4,0,5,3,0},
                                                        {0,4,1,0,1,5,0,1,1,1,5,0,0,5,2,0}
                                                      };

    /**
     * Door cells. Walking onto doorA in round 1 starts the sink; doorB gives the column, and in
     * round 2 also the row, that the scripted walks in STATE_EXIT_OUT and STATE_SELECT head for.
     * Pushes onto either door are refused in round 1.
     */
    private int[] doorA                             = {0, 4};
    private int[] doorB                             = {0, 8};

    /**
     * World x positions of repeated scenery images: columnX for the three bgWave copies, pillarX
     * for pillars in ascending order so drawScenery can stop at the first one past the screen,
     * signX and signX2 as {x, y} for bgCloud and bgSun.
     */
    private int[] columnX                           = {0, 120, 240};
    private int[] pillarX                           = {-65, 47, 159, 271, 383, 495};
    private int[] signX                             = {600, 45};
    private int[] signX2                            = {712, 20};
    /**
     * Fixed y values: rowY for bgWave, rowY2 for pillars, topY for waterTile, midY for groundTile
     * and bottomY for ground; scrollCamera also uses bottomY to stop scrolling down past the
     * ground.
     */
    private int rowY                                = 73;
    private int rowY2                               = 50;
    /**
     * Start positions copied into signStart and bossPos by resetBoard, for startSign and
     * finalSprite.
     */
    private int[] startScroll                       = {795, 128};
    private int[] endScroll                         = {755, 135};
    /**
     * x of the two waterTile copies drawn each frame, 240 pixels apart.
     */
    private int[] arrowX                            = {0, 240};
    private int topY                                = 16;
    private int midY                                = 144;
    private int bottomY                             = 288;
    /**
     * Number of columns drawn past the first visible one, and the number of ground image copies
     * laid side by side.
     */
    private int visibleCols                         = 6;
    
    /**
     * Screen y of grid row 0 before vertical scrolling; a row's y is rowHeight - scrollPos[1] +
     * row × 48.
     */
    private int rowHeight                           = 144;
    
    /**
     * Offsets of the upper sprite from playerPos, indexed by facing.
     */
    private int[] cursorOffsetX                     = {15, 35, 13, -7};
    private int[] cursorOffsetY                     = {-8, 5, 20, 5};
    /**
     * labelOffset places the shadow relative to bodySprite; iconOffset places a slot badge inside
     * its cell.
     */
    private int[] labelOffset                       = {1, 32};
    private int[] iconOffset                        = {16, 16};
    
    /**
     * x offset of timerSprite from its slot cell's left edge.
     */
    private int labelX                              = 22;
    
    /**
     * scrollStep is the pixels per draw a selected slot's label slides. maxClimb is the climbRange
     * at which the round-2 climb stops; rising 6 per draw from 0 it reaches 42 before the test 42
     * >= 38 passes.
     */
    private int scrollStep                          = 6;
    private int maxClimb                            = 38;
    
    /**
     * Round-3 train anchor start, copied into boxPos by resetBoard.
     */
    private int[] camStart                          = {-55, 50};

    /**
     * With boxPos still at camStart, the train body starts at x = -55 - 140 = -195 and, moving
     * pushStep (5) pixels per tick in STATE_SCROLL, reaches -55 after 28 ticks, when mode becomes
     * STATE_CLEAR.
     */
    private int camDX                               = -140;

    /**
     * Offsets of trainMid and trainEnd from the train body's position.
     */
    private int[] trainMidOffset                    = {42, -6};
    private int[] trainEndOffset                    = {78, 20};
    
    /**
     * pushStep is the pixels per tick the train slides in during STATE_SCROLL. slideFrames is the
     * amplitude of the train's vertical bob: pushOffset swings between -6 and 6, reversing when it
     * equals pushDirection × 6.
     */
    private int pushStep                            = 5;
    private int slideFrames                         = 6;
    
    /**
     * y offset of trainPic below the mover position.
     */
    private int signY                               = 5;
    
    /**
     * Placement offsets within a cell for arrowIcon and the hint count icon.
     */
    private int[] arrowOffset2                      = {22, -4};
    private int[] hintOffset                        = {2, 24};
    
    /**
     * labelDx, frameOffsets and the two bubble offsets place hintBubble, hintA and hintB relative
     * to each bgWave copy; frameOffsets is indexed by animIndex (0 to 2) so the bubble bobs.
     */
    private int labelDx                             = 2;
    
    private int[] frameOffsets                      = {8, 5, 1};
    private int[] bubbleOffset                      = {56, -4};
    private int[] bubbleOffset2                     = {65, 10};
    
    /**
     * Camera scroll in pixels. Scenery subtracts both parts; the board uses scrollPos[1] for y but
     * columnOffset plus pendingOffset[0] for x.
     */
    private int[] scrollPos                         = {0, 0};
    /**
     * Pixels the player sprite still has to travel on screen. stepPlayer adds whole cells,
     * slideTowardTarget drains it, and camera scrolling subtracts the scrolled amount so the
     * sprite keeps its place on the board.
     */
    private int[] pendingMove                       = {0, 0};
    
    /**
     * The round-3 mover's counterpart of pendingMove, filled by moveIndicator.
     */
    private int[] moverPendingMove                  = {0, 0};
    /**
     * Grid column drawn at screen x 0, changed by one at a time only in scrollCamera within the
     * scrollOrigin limits.
     */
    private int columnOffset                        = 0;

    /**
     * Player's grid cell as {row, column}; stepPlayer updates it at once, before the sprite has
     * arrived, so the game rules see the destination.
     */
    private int[] cursorCell                        = {0, 0};
    
    /**
     * Round-3 mover's grid cell; the player is caught when it equals cursorCell after the mover
     * stops.
     */
    private int[] targetCell                        = {0, 0};

    /**
     * Player sprite's screen position; {0, rowHeight} is column 0, row 0 with no scroll.
     */
    private int[] playerPos                         = {0, rowHeight};
    
    private int[] moverPos                          = {0, rowHeight};
    
    /**
     * movingTo is the screen position a pushed unit slides to and movingTo2 its current drawn
     * position; drawMovingPiece moves the second toward the first.
     */
    private int[] movingTo                          = {0, 0};
    private int[] movingTo2                         = {0, 0};
    
    /**
     * Round-3 train anchor; its x follows the mover's x steps in slideTowardTarget.
     */
    private int[] boxPos                            = {camStart[0], camStart[1]};

    /**
     * Scroll phases for the repeating scenery: scrollTileX for bgWave, scrollPhaseX for waterTile,
     * scrollPhaseY for groundTile and ground; each is wrapped by its image width so a few fixed
     * copies can scroll without end.
     */
    private int scrollTileX;
    private int scrollPhaseX;
    private int scrollPhaseY;

    /**
     * climbOffset is the depth the player has sunk into a round-1 door; climbRange is the height
     * of the round-2 climb.
     */
    private int climbOffset;
    private int climbRange;

    /**
     * Last direction pressed or walked; picks player sprites and mirroring, the slide direction of
     * a selected slot's label and which aim arrow is hidden.
     */
    private int facing;

    /**
     * Direction of the last push; drawMovingPiece steps movingTo2 along it.
     */
    private int pendingDir;
    
    /**
     * Shared animation counters, most advanced in drawBoard once per frameCounter wrap:
     * rotationIndex and rotationIndex2 run 0 to 3, blinkFrame and blinkFrame2 toggle 0 and 1,
     * flashCount climbs 0 to 3 during STATE_FLASH; animFrame runs 0 to 3, stepping every draw
     * while walking.
     */
    private int rotationIndex;
    private int rotationIndex2;
    private int animFrame;
    private int blinkFrame;
    private int flashCount;
    private int blinkFrame2;
    /**
     * resetCount counts STATE_FALL wraps up to resetFrames; flashOffset is how far the selected
     * slot's label has slid; pushOffset is the train's current bob, stepped by pushDirection.
     */
    private int resetCount;
    private int flashOffset;
    private int pushOffset;
    
    private int pushDirection                       = 1;

    /**
     * Index into slots[round] of the slot being flashed, or -1; setState(STATE_IDLE) resets it.
     */
    private int selectedSlot                        = -1;
    /**
     * Tick counters: idleTimer for timerSprite's pause, queueTimer for round-3 filler entries,
     * failTimer for ticks spent caught.
     */
    private int idleTimer;
    private int queueTimer;
    private int failTimer;

    /**
     * Grid cell being aimed at or pushed from, set by setTarget; isWalkable reads its tile to
     * apply the group rule.
     */
    private int[] targetSlot                        = {0, 0};
    
    /**
     * Destination cell of the unit being pushed; pendingTile is written there only when the slide
     * ends, so the board does not show the unit early.
     */
    private int[] movingSlot                        = {0, 0};
    
    private int pendingTile;
    
    /**
     * Camera scroll still to apply, in pixels; while either part is nonzero, slideTowardTarget
     * scrolls instead of moving the player.
     */
    private int[] pendingOffset                     = {0, 0};
    /**
     * Runs 0 to animPeriod - 1; advanced in drawScenery.
     */
    private int frameCounter;
    private int state;

    /**
     * Round-3 follower phase, one of the STATE_WAIT to STATE_FAIL values.
     */
    private int mode                                = STATE_WAIT;
    
    /**
     * Outcome flags read by getResult; finished takes precedence.
     */
    private boolean failed;
    private boolean finished;
    /**
     * Set by tryPushBlock when the pushed unit comes from group 4 to 6, which makes
     * drawMovingPiece use pipeSprite instead of tokenSprite.
     */
    private boolean isMoverTile;

    /**
     * Index 0 to 2 into frameOffsets for the hint bubble bob.
     */
    private int animIndex;

    /**
     * Working world positions of startSign and finalSprite, reset from startScroll and endScroll.
     */
    private int[] signStart                         = new int[2];
    private int[] bossPos                           = new int[2];

    /**
     * Created in loadContent; the ones loaded only for certain rounds or characters stay null
     * otherwise.
     */
    private GameSprite bgWave;
    private GameSprite bgCloud;
    private GameSprite bgSun;
    private GameSprite hintBubble;
    private GameSprite hintA;
    private GameSprite hintB;
    private GameSprite ground;
    private GameSprite waterTile;
    private GameSprite groundTile;
    private GameSprite pillarSprite;
    private GameSprite startSign;
    private GameSprite tokenSprite;
    private GameSprite arrowSprite;
    private GameSprite arrowIcon;
    private GameSprite arrowHead;
    private GameSprite doorSprite;
    private GameSprite trapSprite;
    private GameSprite bodyDown;
    private GameSprite bodyLeft;
    private GameSprite bodyRight;
    private GameSprite playerSprite;
    private GameSprite climbSprite;
    private GameSprite bodyClimb;
    private GameSprite ropeSprite;
    private GameSprite trainBody;
    private GameSprite trainMid;
    private GameSprite trainEnd;
    private GameSprite trainPic;
    private GameSprite bodySprite;
    private GameSprite shadowSprite;
    private GameSprite gearSprite;
    private GameSprite badgeSprite;
    private GameSprite timerSprite;
    private GameSprite pipeSprite;
    private GameSprite finalSprite;

    /**
     * Sound indices by use: 0 on a push, 1 on entering a round-1 door, 2 on starting the round-2
     * climb, 3 when the round-3 mover catches the player, 4 on selecting a slot.
     */
    private String[] soundNames                     = {"501.wav", "502.wav", "503.wav", "504.wav", "505.wav"};
    private String musicName                        = "500.mid";

    /**
     * Starts with one life and carries in the score earned so far.
     */
    public TileScreen( String name, GameDisplay display, byte gameMode, byte round, boolean practice, int currentScore )
    {
        super( name, null, null, display, GameCanvas.maxRounds[4], gameMode, round, practice );
        lives = 1;
        score = currentScore;
    }

    /**
     * Calls resetBoard before any sprite exists, so resetBoard's sprite calls are guarded by null
     * checks; it then loads sprites in groups, raising loadProgress from 10 to 100. An exception
     * from any load leaves the try block, so later sprites stay null while the music and sound
     * calls after it still happen.
     */
    public final void loadContent()
    {
        super.loadContent();
        
        resetBoard();
        
        if (questionDone)
        {
            hintVisible = true;               
        }
        
        try
        {
            loadProgress = 10;
            groundTile = ((GameCanvas) canvas).loadImage("502", ".jpg");
            ground = ((GameCanvas) canvas).loadImage("503", ".jpg");
            bgWave = ((GameCanvas) canvas).loadSprite("501", ".png", 1, 2);
            bgCloud = ((GameCanvas) canvas).loadImage("505", ".png");
            bgSun = ((GameCanvas) canvas).loadImage("504", ".png");
            pillarSprite = ((GameCanvas) canvas).loadImage("506", ".png");
            waterTile = ((GameCanvas) canvas).loadImage("507", ".jpg");
            hintBubble = ((GameCanvas) canvas).loadImage("162", ".png");
            hintA = ((GameCanvas) canvas).loadSprite("216", ".png", 4, 1);
            hintB = ((GameCanvas) canvas).loadSprite("543", ".png", 2, 3);
            loadProgress = 30;
            playerSprite = ((GameCanvas) canvas).loadSprite("508", ".png", 2, 1);
            bodyDown = ((GameCanvas) canvas).loadSprite("509", ".png", 2, 1);
            bodyLeft = ((GameCanvas) canvas).loadSprite("510", ".png", 2, 1);
            bodyRight = ((GameCanvas) canvas).loadSprite("511", ".png", 3, 1);
            climbSprite = ((GameCanvas) canvas).loadSprite("525", ".png", 2, 1);
            loadProgress = 50; 
            // bodySprite depends on the chosen character; a value other than 0, 1 or 2 leaves it
            // null.
            switch(getCharacter())
            {    
                case 0:
                    bodySprite = ((GameCanvas) canvas).loadSprite("520", ".png", 4, 3);               
                    break;    
                
                case 1:
                    bodySprite = ((GameCanvas) canvas).loadSprite("538", ".png", 4, 3);               
                    break;    
                
                case 2:
                    bodySprite = ((GameCanvas) canvas).loadSprite("537", ".png", 4, 3);               
                    break;
            }
            shadowSprite = ((GameCanvas) canvas).loadSprite("521", ".png", 3, 1);
            badgeSprite = ((GameCanvas) canvas).loadSprite("524", ".png", 3, 2);
            timerSprite = ((GameCanvas) canvas).loadSprite("526", ".png", 6, 1);
            tokenSprite = ((GameCanvas) canvas).loadSprite("517", ".png", 3, 3);
            arrowSprite = ((GameCanvas) canvas).loadSprite("518", ".png", 1, 3);
            arrowIcon = ((GameCanvas) canvas).loadSprite("221", ".png", 3, 1);
            arrowHead = ((GameCanvas) canvas).loadSprite("522", ".png", 4, 3);
            loadProgress = 70;
            // Extra sprites for the current round; dispose releases them under the same round
            // tests.
            if ( round == 1 )
            {
                doorSprite = ((GameCanvas) canvas).loadSprite("523", ".png", 2, 1);
            }
            else if ( round == 2 )
            {
                trapSprite = ((GameCanvas) canvas).loadSprite("527", ".png", 2, 1);
                bodyClimb = ((GameCanvas) canvas).loadSprite("528", ".png", 2, 1);
                ropeSprite = ((GameCanvas) canvas).loadImage("530", ".png");
                switch(getCharacter())
                {
                    case 0:
                        gearSprite = ((GameCanvas) canvas).loadSprite("529", ".png", 2, 1);
                        break;
                    
                    case 1:
                        gearSprite = ((GameCanvas) canvas).loadSprite("541", ".png", 2, 1);
                        break;
                    
                    case 2:
                        gearSprite = ((GameCanvas) canvas).loadSprite("542", ".png", 2, 1);
                        break;
                }
            }
            else if ( round == 3 )
            {
                trainPic = ((GameCanvas) canvas).loadImage("531", ".png");
                trainBody = ((GameCanvas) canvas).loadImage("532", ".png");
                trainEnd = ((GameCanvas) canvas).loadSprite("534", ".png", 2, 1);
                // resetBoard ran before these sprites existed, so the train parts are placed here
                // the first time: the body camDX pixels left of the anchor, the other parts at
                // their offsets from the body.
                trainBody.setPosition(boxPos[0] + camDX, boxPos[1]);
                trainEnd.setPosition(trainBody.x + trainEndOffset[0], trainBody.y + trainEndOffset[1]);
                trainMid = ((GameCanvas) canvas).loadSprite("533", ".png", 1, 3);
                trainMid.setPosition(trainBody.x + trainMidOffset[0], trainBody.y + trainMidOffset[1]);
            }
            else if ( round == 4 || round == 5 || round == 6 || round == 7 )
            {
                pipeSprite = ((GameCanvas) canvas).loadSprite("535", ".png", 3, 3); 
                
                if ( round == bonusRound )
                {
                    finalSprite = ((GameCanvas) canvas).loadImage("539", ".png");                
                }
                else if ( round == 5 )
                {
                    ((GameCanvas) canvas).loadSprite("541", ".png", 2, 1); 
                    ((GameCanvas) canvas).loadImage("542", ".png");
                    ropeSprite = ((GameCanvas) canvas).loadImage("530", ".png");              
                }
            }
            startSign = ((GameCanvas) canvas).loadSprite("540", ".png", 2, 1); 
        } 
        catch (Exception ex) 
        {}
            
        // Requests the music, then the round's own sound where it has one, then sounds 0 and 4 for
        // every round.
        playMusic(musicName);
        if ( round == 1 )
        {
            playSound(soundNames[1]);
        }
        else if ( round == 2 )
        {
            playSound(soundNames[2]);   
        }
        else if ( round == 3 )
        {
            playSound(soundNames[3]);   
        }
        playSound(soundNames[0]);
        playSound(soundNames[4]);   
        
        loadProgress = 100;       
    }
    
    /**
     * Puts the level back to its start for the current round: player state and position, counters,
     * slot statuses, camera, round extras and a fresh copy of the grid, then restarts the timer.
     * Called by loadContent, retry and resetLevel.
     */
    private void resetBoard()
    {
        facing = DIR_RIGHT;
        
        failed = false;
        finished = false;
        state = STATE_IDLE;

        // Every slot becomes selectable again.
        for (int row = 0; row < slots[round].length; row++)
        {                              
            slots[round][row][2] = 1;
        }

        scrollPos[0] = 0;
        scrollPos[1] = 0;

        pendingMove[0] = 0;
        pendingMove[1] = 0;

        flashOffset = 0;

        pendingOffset[0] = 0;
        pendingOffset[1] = 0;

        columnOffset = 0;

        cursorCell[0] = 0;
        cursorCell[1] = 0;

        // Player returns to column 0, row 0 on screen, matching cursorCell 0, 0 and columnOffset 0
        // set above.
        playerPos[0] = 0;
        playerPos[1] = rowHeight;

        movingTo[0] = 0;
        movingTo[1] = 0;

        movingTo2[0] = 0;
        movingTo2[1] = 0;
        
        rotationIndex = 0;
        rotationIndex2 = 0;
        animFrame = 0;
        blinkFrame = 0;
        flashCount = 0;
        blinkFrame2 = 0;
        resetCount = 0;

        targetSlot[0] = 0;
        targetSlot[1] = 0;
        movingSlot[0] = 0;
        movingSlot[1] = 0;
        pendingTile = 0;
        selectedSlot = -1;
        idleTimer = 0;
        pendingDir = 0;
        signStart[0] = startScroll[0];
        signStart[1] = startScroll[1];
        bossPos[0] = endScroll[0];
        bossPos[1] = endScroll[1];  
        
        scrollOrigin[0] = origin[0];
        scrollOrigin[1] = origin[1];
        
        // After a reset the hint is shown again only if questionDone is set.
        if ( questionDone )
        {
            hintVisible = true;               
        }   
        else
        {
            hintVisible = false;
        }
        if ( round == 1 )
        {
            climbOffset = 0; 

            // Null on the first call from loadContent, which runs before the door sprite is
            // loaded.
            if ( doorSprite != null )
            {
                doorSprite.setFrame(0);                
            }
        }
        else if ( round == 2 )
        {
            climbRange = 0; 
            goalCell[0] = pieceStart[0];
            goalCell[1] = pieceStart[1];
        }
        else if ( round == 3 )
        {
            moverPendingMove[0] = 0;
            moverPendingMove[1] = 0;
            targetCell[0] = 0;
            targetCell[1] = 0;
            moverPos[0] = 0;
            moverPos[1] = rowHeight;            
            pushOffset = 0;
            pushDirection = 1;
            queueTimer = 0;
            failTimer = 0;
            mode = STATE_WAIT;
            boxPos[0] = camStart[0];
            boxPos[1] = camStart[1];
            // A new empty queue, so the follower waits for minQueue entries again.
            commandQueue = new Vector();
                      
            // Same guard as for the door: on the first call the train sprites are not loaded yet.
            if (trainBody != null)
            {
                trainBody.setPosition(boxPos[0] + camDX, boxPos[1]);
            }
            if (trainMid != null)
            {
                trainMid.setPosition(trainBody.x + trainMidOffset[0], trainBody.y + trainMidOffset[1]);
            }
            if (trainEnd != null)
            {
                trainEnd.setPosition(trainBody.x + trainEndOffset[0], trainBody.y + trainEndOffset[1]);
            }
        }
        
        // Arrays that only other rounds read are dropped here; code for those rounds must not run
        // afterwards in this screen.
        if ( round != 3 )
        {
            moverPendingMove = null;
            trainMidOffset = null;
            trainEndOffset = null;
            targetCell = null;
            moverPos = null;
            boxPos = null;
            camStart = null;
        }
        
        if ( round != 2 )
        {
            goalCell = null;
            pieceStart = null;
        }
        
        if ( round != 1 )
        {
            doorA = null;
        }
        
        // Copies row by row into gridState so the template keeps its values for later resets;
        // gridState is allocated once and reused.
        if ( round == 0 )
        {
            if (gridState == null)
            {
                gridState = new int[gridA.length][gridA[0].length];
            }
           
            for (int row = 0; row < gridA.length; row++)
            {
                System.arraycopy(gridA[row], 0, gridState[row], 0, gridA[row].length);
            }
            
            clearGrid(gridB);
            clearGrid(gridC);
        }
        else if ( round == 1 || round == 2 )
        {
            if (gridState == null)
            {
                gridState = new int[gridB.length][gridB[0].length];
            }
            
            for (int row = 0; row < gridB.length; row++)
            {
                System.arraycopy(gridB[row], 0, gridState[row], 0, gridB[row].length);
            }
            
            clearGrid(gridA);            
            clearGrid(gridC);
        }
        else if ( round == 3 )
        {
            if (gridState == null)
            {
                gridState = new int[gridA.length][gridA[0].length];
            }
            
            for (int row = 0; row < gridA.length; row++)
            {
                System.arraycopy(gridA[row], 0, gridState[row], 0, gridA[row].length);
            }
            
            clearGrid(gridB);            
            clearGrid(gridC);
        }
        else if ( round == 4 || round == 6 )
        {
            if (gridState == null)
            {
                gridState = new int[gridC.length][gridC[0].length];
            }
            
            for (int row = 0; row < gridC.length; row++)
            {
                System.arraycopy(gridC[row], 0, gridState[row], 0, gridC[row].length);
            }
            
            clearGrid(gridA);
            clearGrid(gridB);
        }
        
        // Restarts the level timer with the round's time limit.
        System.gc();
        setTimer(levelTimes[round]);
    }
    
    /**
     * Sets each row of the given array to null, leaving the outer array in place; a null array is
     * ignored.
     */
    private void clearGrid(int[][] arr)
    {
        if (arr != null)
        {
            for (int row = 0; row < arr.length; row++)
            {
                arr[row] = null;
            }
        }
    }
    
    /**
     * Per-tick update while isPlaying: moves player, camera and mover first, runs the round-3
     * follower, then checks the timer before the end column, so running out of time in the same
     * tick as finishing counts as a loss.
     */
    public final void animate()
    {
        if (isPlaying())
        {
            slideTowardTarget();
            
            if (round == 3)
            {
                // Every waitFrames + 1 ticks without a player step, a -1 filler is appended;
                // stepPlayer resets queueTimer, so fillers do not pile up while the player is
                // moving.
                if (queueTimer == waitFrames)
                {
                    commandQueue.addElement(new Integer(-1));
                    queueTimer = 0;
                    
                    // Replay starts only once the train has arrived (CLEAR or FAIL); the head is
                    // removed and a real direction is passed to moveIndicator, while a filler is
                    // just dropped.
                    if (mode > STATE_SCROLL)
                    {
                        Integer action = ((Integer)commandQueue.firstElement());
                        
                        if (action != null)
                        {
                            int type = action;

                            commandQueue.removeElementAt(0);
                            
                            if (type != -1)
                            {
                                moveIndicator(type);
                            }  
                        }
                    }
                }
                else
                {
                    queueTimer++;
                }
                
                // Example: standing still, six fillers at 7 ticks each fill the queue after 42
                // ticks; each player step adds an entry directly.
                if (mode == STATE_WAIT)
                {
                    if (commandQueue.size() >= minQueue)
                    {
                        mode = STATE_SCROLL;
                    }
                }
                
                // Caught: after failLimit (25) ticks in this mode the level is lost, unless a
                // player step first returns mode to STATE_CLEAR, which resets the count on the
                // next tick.
                if (mode == STATE_FAIL)
                {
                    failTimer++;
                    
                    if (failTimer >= failLimit)
                    {
                        failed = true;
                    }
                }
                else if (mode == STATE_CLEAR)
                {
                    failTimer = 0;
                }
                else if (mode == STATE_SCROLL)
                {
                    // Slides the three train parts right by pushStep per tick, with the bob
                    // applied to y, until the body reaches the anchor x.
                    trainBody.setPosition(trainBody.x + pushStep, boxPos[1] + pushOffset);
                    trainMid.setPosition(trainMid.x + pushStep, boxPos[1] + trainMidOffset[1] + pushOffset);
                    trainEnd.setPosition(trainEnd.x + pushStep, boxPos[1] + trainEndOffset[1] + pushOffset);
                    
                    if (trainBody.x >= boxPos[0])
                    {
                        mode = STATE_CLEAR;
                    }
                }
                // Bob: pushOffset runs 0, 1 … 6, then 5 … -6, then back up, reversing each time it
                // reaches pushDirection × slideFrames.
                if (pushOffset == (pushDirection * slideFrames))
                {
                    pushDirection *= -1;
                }
                pushOffset += pushDirection;
            }
            
            // Time out ends the level as lost and skips the finish check.
            if (timer.getRemaining() <= 0)
            {
                failed = true;
                return;
            }
            
            // Finish: the player's column is the last one, 15 of 0 to 15, and the slide there has
            // ended (STATE_IDLE). The bonus scales with the time left.
            if ((cursorCell[1] >= (gridState[0].length - 1)) && (state == STATE_IDLE))
            {
                finished = true;
                addScore((int) (levelScores[round] * timer.getRemaining() / levelTimes[round]));
            }
        }
    }
    
    /**
     * Central state change that clears per-state data: entering STATE_FLASH restarts the label
     * slide, entering STATE_IDLE forgets the selected slot.
     */
    private void setState(int newState)
    {
        state = newState;
        
        if ( state == STATE_FLASH )
        {
            flashOffset = 0;
        }
        else if ( state == STATE_IDLE )
        {
            selectedSlot = -1;
        }
    }
        
    /**
     * Commits one step: cursorCell changes at once and pendingMove gains 48 pixels for
     * slideTowardTarget to drain. The scripted states keep their state, so an automatic walk
     * through this method does not turn into a plain walk. Callers call scrollCamera first so any
     * scroll is already pending.
     */
    private void stepPlayer(int direction)
    {
        if ((state != STATE_EXIT_OUT) && (state != STATE_SELECT) && (state != STATE_PUSH_BACK)
                && (state != STATE_PUSH) && (state != STATE_HOLD) )
        {
            setState(STATE_WALK);
        }
        if ( direction == DIR_UP )
        {
            pendingMove[1] -= cellSize[0];
            cursorCell[0] -= 1;
        }
        else if ( direction == DIR_RIGHT )
        {
            pendingMove[0] += cellSize[1];
            cursorCell[1] += 1;
        }
        else if ( direction == DIR_DOWN )
        {
            pendingMove[1] += cellSize[0];
            cursorCell[0] += 1;
        }
        else if ( direction == DIR_LEFT )
        {
            pendingMove[0] -= cellSize[1];
            cursorCell[1] -= 1;            
        }
        
        // Round 3 records the step for the follower and restarts the filler timer; stepping while
        // caught clears the catch.
        if (round == 3)
        {
            commandQueue.addElement(new Integer(direction));
            queueTimer = 0;
            
            if (mode == STATE_FAIL)
            {
                mode = STATE_CLEAR;
            }
        }
    }
    
    /**
     * Replays one recorded direction for the round-3 mover: its grid cell changes at once and 48
     * pixels are queued in moverPendingMove, drained in slideTowardTarget like the player's.
     */
    private void moveIndicator(int input)
    {
        if ( input == DIR_UP )
        {
            moverPendingMove[1] -= cellSize[0];
            targetCell[0] -= 1;
        }
        else if ( input == DIR_RIGHT )
        {
            moverPendingMove[0] += cellSize[1];
            targetCell[1] += 1;
        }
        else if ( input == DIR_DOWN )
        {
            moverPendingMove[1] += cellSize[0];
            targetCell[0] += 1;
        }
        else if ( input == DIR_LEFT )
        {
            moverPendingMove[0] -= cellSize[1];
            targetCell[1] -= 1;            
        }
    }
    
    /**
     * Decides whether a step also scrolls the camera, queuing the scroll in pendingOffset. Because
     * the camera slide in slideTowardTarget also reduces pendingMove, a step right with a full
     * scroll (pendingOffset[0] 48, pendingMove[0] 48) keeps the player sprite in place for 8 ticks
     * while the board moves under it.
     */
    private void scrollCamera(int direction)
    {
        if ( direction == DIR_UP )
        {
            // Scroll up only while the player's centre is above the screen middle, and never above
            // scrollPos[1] 0: with scrollPos[1] at 20 the pending -48 is cut to -20.
            if ( playerPos[1] + playerSprite.height / 2 < canvas.getHeight() / 2 )
            {
                pendingOffset[1] -= cellSize[1];
            
                if ( (scrollPos[1] + pendingOffset[1]) < 0 )
                {
                    pendingOffset[1] = -1 * scrollPos[1];
                }
            }
        }
        else if ( direction == DIR_RIGHT )
        {
            // columnOffset changes here, before the scroll slides, so a cell's x, (column -
            // columnOffset) × 48 + pendingOffset[0], stays put until pendingOffset drains.
            if ( columnOffset < scrollOrigin[1] )
            {
                if ( playerPos[0] + playerSprite.width > canvas.getWidth() / 2 )
                {
                    pendingOffset[0] += cellSize[0];
                    columnOffset += 1;
                }            
            }
        }
        else if ( direction == DIR_DOWN )
        {
            // Scroll down only when the player's lower edge is below the middle, and only as far
            // as keeps the bottom of ground (bottomY plus its height) at or below the screen's
            // bottom edge.
            if ( playerPos[1] + playerSprite.height > canvas.getHeight() / 2 )
            {
                pendingOffset[1] += cellSize[1];
            
                if ( bottomY + ground.height - scrollPos[1] - pendingOffset[1] < canvas.getHeight() )
                {
                    pendingOffset[1] = bottomY + ground.height - scrollPos[1] - canvas.getHeight();
                }
            }
        }
        else if ( direction == DIR_LEFT )
        {
            // Left scroll needs columnOffset above its lower limit and the player's centre left of
            // the screen middle.
            if ( columnOffset > scrollOrigin[0] )
            {
                if ( playerPos[0] + playerSprite.width / 2 < canvas.getWidth() / 2 )
                {
                    pendingOffset[0] -= cellSize[0];
                    columnOffset -= 1;            
                }            
            }
        }
    }
    
    /**
     * One tick of movement. In the moving states a pending camera scroll runs first and holds the
     * player still; otherwise the player moves on x before y, and when both are done the round's
     * arrival rules run. In round 3 the mover then takes its own step whatever the state.
     */
    private void slideTowardTarget()
    {
        // slide to target position on tile grid
        if ( state == STATE_WALK || state == STATE_EXIT_OUT || state == STATE_SELECT
                || state == STATE_PUSH || state == STATE_PUSH_BACK || state == STATE_HOLD )
        {
            if ( pendingOffset[0] == 0 && pendingOffset[1] == 0 )
            {            
                if ( pendingMove[0] != 0 )
                {
                    // Step toward zero by at most slideSpeed: 48 pending takes 8 ticks, -20 goes
                    // -6, -6, -6, -2.
                    int delta = pendingMove[0] > 0 ? Math.min(pendingMove[0], slideSpeed) : Math.max(pendingMove[0], -1 * slideSpeed);
                    playerPos[0] += delta;
                    pendingMove[0] -= delta;
                }
                else if ( pendingMove[1] != 0 )
                {
                    int delta = pendingMove[1] > 0 ? Math.min(pendingMove[1], slideSpeed) : Math.max(pendingMove[1], -1 * slideSpeed);
                    playerPos[1] += delta;
                    pendingMove[1] -= delta;
                }
                else 
                {
                    // Arrival: the sprite has reached cursorCell's position.
                    if ( state != STATE_IDLE )
                    {
                        // Reaching the hint cell by walking hides the hint and awards a joker
                        // once.
                        if ( hintVisible && state == STATE_WALK )
                        {
                            if ( cursorCell[0] == startCells[round][0] && cursorCell[1] == startCells[round][1] )
                            {
                                hintVisible = false;
                                ((GameCanvas) canvas).addJoker();
                            }
                        }
                        
                        if ( round == 1 )
                        {
                            // Round 1: a walk ending on doorA starts the sink (STATE_EXIT_IN, run
                            // in drawPlayer). In STATE_EXIT_OUT the player is walked right one
                            // cell at a time until column doorB[1]; the recursive call starts the
                            // new step's first slide in this same tick and, with a step now
                            // pending, does not reach this branch again.
                            if ( state == STATE_WALK && cursorCell[0] == doorA[0] && cursorCell[1] == doorA[1] )
                            {
                                setState(STATE_EXIT_IN);
                                playSoundOnce(soundNames[1]);
                            }
                            else if ( state == STATE_EXIT_OUT )
                            {
                                if ( doorB[1] > cursorCell[1] )
                                {
                                    scrollCamera(DIR_RIGHT);
                                    stepPlayer(DIR_RIGHT);
                                    slideTowardTarget();
                                }
                                else
                                {
                                    // At the exit column: face right and start rising out
                                    // (STATE_RESULT).
                                    facing = DIR_RIGHT;
                                    setState(STATE_RESULT);
                                }
                            }
                            else
                            {
                                setState(STATE_IDLE); 
                            }
                        }
                        else if ( round == 2 )
                        {
                            // Round 2: a walk ending on the goal starts the climb; the goal is
                            // moved to -1, -1 so it cannot fire again.
                            if ( state == STATE_WALK && cursorCell[0] == goalCell[0] && cursorCell[1] == goalCell[1] )
                            {
                                facing = DIR_RIGHT;
                                setState(STATE_CLIMB);
                                playSoundOnce(soundNames[2]);
                                goalCell[0] = -1;
                                goalCell[1] = -1;
                            }
                            else if ( state == STATE_SELECT )
                            {
                                // In STATE_SELECT the player is walked right to column doorB[1],
                                // then up to row doorB[0], then STATE_SELECT_B lowers it back down
                                // in drawPlayer.
                                if ( doorB[1] > cursorCell[1] )
                                {
                                    scrollCamera(DIR_RIGHT);
                                    stepPlayer(DIR_RIGHT);
                                    slideTowardTarget();
                                }
                                else
                                {
                                    if ( doorB[0] < cursorCell[0] )
                                    {
                                        scrollCamera(DIR_UP);
                                        stepPlayer(DIR_UP);
                                        slideTowardTarget();
                                    }
                                    else
                                    {
                                        facing = DIR_RIGHT;
                                        setState(STATE_SELECT_B);  
                                    }                               
                                }
                            }
                            else
                            {
                                setState(STATE_IDLE); 
                            }
                        }
                        else
                        {
                            setState(STATE_IDLE); 
                        }
                    }
                }
            }
            else 
            {
                // slide to target position on x-axis
                if ( pendingOffset[0] != 0 )
                {
                    // Camera x step: scrollPos and the three scenery phases move together, each
                    // phase wrapped by its image width. pendingMove and, in round 3,
                    // moverPendingMove shrink by the same delta so both sprites keep their place
                    // on the board while it scrolls.
                    int delta = pendingOffset[0] > 0 ? Math.min(pendingOffset[0], slideSpeed) : Math.max(pendingOffset[0], -1 * slideSpeed);
                    scrollPos[0] += delta;
                    
                     scrollPhaseX += delta;
                     if ( scrollPhaseX >= waterTile.width )
                     {
                         scrollPhaseX -= waterTile.width;
                     }
                     else if ( scrollPhaseX <= 0 )
                     {
                         scrollPhaseX += waterTile.width;
                     } 
                
                     scrollTileX += delta;
                     if ( scrollTileX >= bgWave.width )
                     {
                         scrollTileX -= bgWave.width;
                     }
                     else if ( scrollTileX <= 0 )
                     {
                         scrollTileX += bgWave.width;
                     }                   
                
                     scrollPhaseY += delta;
                     if ( scrollPhaseY >= groundTile.width )
                     {
                         scrollPhaseY -= groundTile.width;
                     }
                     else if ( scrollPhaseY <= 0 )
                     {
                         scrollPhaseY += groundTile.width;
                     }
                     
                     pendingOffset[0] -= delta;
                     pendingMove[0] -= delta;
                     
                     if (round == 3)
                     {
                         moverPendingMove[0] -= delta;
                     }
                 }
                 
                 // slide to target position on y-axis
                 if ( pendingOffset[1] != 0 )
                 {
                    // Camera y step with the same compensation; unlike the player's, x and y
                    // camera steps can both happen in one tick.
                    int delta = pendingOffset[1] > 0 ? Math.min(pendingOffset[1], slideSpeed) : Math.max(pendingOffset[1], -1 * slideSpeed);
                    scrollPos[1] += delta;
                    pendingMove[1] -= delta;
                    pendingOffset[1] -= delta;
                    
                    if (round == 3)
                    {
                        moverPendingMove[1] -= delta;
                    }
                 }
            }
        }
        
        // Round-3 mover step, x before y; boxPos follows the mover's x so the train tracks it
        // horizontally.
        if (round == 3)
        {            
            if (moverPendingMove[0] != 0)
            {
                int delta = moverPendingMove[0] > 0 ? Math.min(moverPendingMove[0], slideSpeed) : Math.max(moverPendingMove[0], -1 * slideSpeed);
                moverPos[0] += delta;
                boxPos[0] += delta;
                moverPendingMove[0] -= delta;
            }
            else if (moverPendingMove[1] != 0)
            {
                int delta = moverPendingMove[1] > 0 ? Math.min(moverPendingMove[1], slideSpeed) : Math.max(moverPendingMove[1], -1 * slideSpeed);
                moverPos[1] += delta;
                moverPendingMove[1] -= delta;
            }
            else
            {
                // Mover at rest: once the train has arrived, resting on the player's cell empties
                // the queue, switches to STATE_FAIL and plays the catch sound; the check repeats
                // each tick while both share the cell.
                if (mode > STATE_SCROLL)
                {
                    mode = STATE_CLEAR;
                    
                    if ((targetCell[0] == cursorCell[0]) && (targetCell[1] == cursorCell[1]))
                    {
                        commandQueue.removeAllElements();
                        mode = STATE_FAIL;
                        playSoundOnce(soundNames[3]);
                    }
                }
            }
        }
    }
    
    /**
     * Whether cell (row, col) may receive a unit pushed from targetSlot. Round 1 refuses doors,
     * rounds 4 to 7 refuse mixing the two groups, and otherwise the cell must be empty or below
     * the top of its group: a 2 may become 3, a 3 may not.
     */
    private boolean isWalkable(int row, int col)
    {
        int tileType = gridState[row][col];
        int tileType2 = gridState[targetSlot[0]][targetSlot[1]];
        
        if ( round == 1 )
        {
            if ( (row == doorA[0] && col == doorA[1]) || (row == doorB[0] && col == doorB[1]) )
            {
                return false;
            }
        }
        
        // rounds 4 to 7: a tile of one group (1-3 or 4-6) may not go onto a tile of the other group
        if ( round == 4 || round == 5 || round == 6 || round == 7 )
        {
            // Example: a unit from a 2 onto a 5 is refused here, as is a unit from a 4 onto a 1.
            if ( ((tileType >= TILE_ONE && tileType <= TILE_THREE) && (tileType2 >= TILE_FOUR && tileType2 <= TILE_SIX))
                    || ((tileType >= TILE_FOUR && tileType <= TILE_SIX) && (tileType2 >= TILE_ONE && tileType2 <= TILE_THREE)) )
            {
                return false;
            }
        }
        
        if ( tileType == TILE_EMPTY || tileType == TILE_ONE || tileType == TILE_TWO || tileType == TILE_FOUR || tileType == TILE_FIVE )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Bounds-checked read: NO_TILE for any cell outside gridState, so onKey and tryPushBlock can
     * probe edges without index errors.
     */
    private int tileAt(int row, int col)
    {
        if ( row < 0 || col < 0 || row >= gridState.length || col >= gridState[0].length )
        {
            return NO_TILE;
        }
        return gridState[row][col];
    }
    
    /**
     * First active slot (status 1) at the cell, or -1; flashing and used slots are skipped, so
     * each slot fires once per reset.
     */
    private int findSlotIndex(int row, int col)
    {
        for (int index = 0; index < slots[round].length; index++)
        {                              
            if ( slots[round][index][0] == row && slots[round][index][1] == col && slots[round][index][2] == 1 )
            {
                return index;
            }
        }       
        return -1;
    }
    
    /**
     * Moves one unit from (row, col) to the neighbour (row2, col2) in the given direction. Outside
     * STATE_PUSH and STATE_PUSH_BACK the move is validated first, and a refusal returns to
     * STATE_IDLE facing the push direction. The source cell changes now, the destination only when
     * drawMovingPiece finishes the slide.
     */
    private void tryPushBlock(int row, int col, int row2, int col2, int direction)
    {
        pendingDir = direction;
        
        if ( state != STATE_PUSH && state != STATE_PUSH_BACK )
        {
            // Refused when either cell is off the grid or the destination is the player's own
            // cell, which is where a push toward the player would land.
            if (tileAt(row, col) == NO_TILE || tileAt(row2, col2) == NO_TILE
                    || (row2 == cursorCell[0] && col2 == cursorCell[1]))
            {
                setState(STATE_IDLE);              
                facing = pendingDir;
                return;
            }
                        
            if ( round == 1 )
            {
                if ( (row2 == doorA[0] && col2 == doorA[1]) || (row2 == doorB[0] && col2 == doorB[1]) )
                {
                    setState(STATE_IDLE);              
                    facing = pendingDir;
                    return;
                }
            }

            if ( !isWalkable(row2, col2) )
            {
                setState(STATE_IDLE);               
                facing = pendingDir;
                return;
            }            
        }
                
        playSoundOnce(soundNames[0]);
        
        if ( gridState[row][col] >= TILE_FOUR && gridState[row][col] <= TILE_SIX )
        {
            isMoverTile = true;
        }
        else
        {
            isMoverTile = false;
        }
        
        // A group 4 to 6 unit landing on an empty cell becomes 4, the base of its group; otherwise
        // the destination's value plus one, e.g. 0 to 1 or 4 to 5.
        if ( isMoverTile && gridState[row2][col2] == TILE_EMPTY )
        {
            pendingTile = TILE_FOUR;
        }
        else
        {
            pendingTile = gridState[row2][col2] + 1;
        }
        
        // Source loses one unit: 3 becomes 2, 1 becomes 0, and 4 becomes 0 since no value below 4
        // belongs to its group.
        gridState[row][col] = gridState[row][col] == TILE_FOUR ? TILE_EMPTY : gridState[row][col] - 1;
        
        movingSlot[0] = row2;
        movingSlot[1] = col2;
        // Screen positions of destination and source at the current scroll: a source at row 2,
        // column 5 with columnOffset 3 and scrollPos[1] 0 is at x (5 - 3) × 48 = 96, y 144 + 2 ×
        // 48 = 240.
        movingTo[0] = (movingSlot[1] - columnOffset) * cellSize[0];
        movingTo[1] = rowHeight - scrollPos[1] + movingSlot[0] * cellSize[1];
        movingTo2[0] = (col - columnOffset) * cellSize[0];
        movingTo2[1] = rowHeight - scrollPos[1] + row * cellSize[1];
        
        if ( state != STATE_PUSH && state != STATE_PUSH_BACK )
        {
            setState(STATE_SLIDE);   
        }    
    }
    
    /**
     * Records the aimed cell, read by the push calls in onKey, by isWalkable and by drawBoard.
     */
    private void setTarget(int row, int col)
    {
        targetSlot[0] = row;
        targetSlot[1] = col;        
    }
    
    /**
     * Paints back to front. drawScenery goes first because it advances frameCounter, which
     * drawBoard and drawPlayer test in the same frame; the moving piece is drawn over the board
     * and the train last.
     */
    public final void drawContent(Graphics g)
    {
        drawScenery(g);
        drawBoard(g);
        
        if ( state == STATE_SLIDE || state == STATE_PUSH || state == STATE_PUSH_BACK )
        {
            drawMovingPiece(g);
        }
        if ( round == 3 )
        {
            drawTrain(g);
        }
    }  
    
    /**
     * Steps the pushed unit's drawn position 6 pixels per draw toward movingTo along pendingDir,
     * clamped so it stops exactly there; the slide speed thus follows the draw rate. On arrival it
     * writes pendingTile into the grid and picks the next state.
     */
    private void drawMovingPiece(Graphics g)
    {
        if ( pendingDir == DIR_UP )
        {
            movingTo2[1] = movingTo2[1] - slideSpeed < movingTo[1] ? movingTo[1] : (movingTo2[1] - slideSpeed);
        }
        else if ( pendingDir == DIR_RIGHT )
        {
            movingTo2[0] = movingTo2[0] + slideSpeed > movingTo[0] ? movingTo[0] : (movingTo2[0] + slideSpeed);                      
        }
        else if ( pendingDir == DIR_DOWN )
        {
            movingTo2[1] = movingTo2[1] + slideSpeed > movingTo[1] ? movingTo[1] : (movingTo2[1] + slideSpeed);                      
        }
        else if ( pendingDir == DIR_LEFT )
        {
            movingTo2[0] = movingTo2[0] - slideSpeed < movingTo[0] ? movingTo[0] : (movingTo2[0] - slideSpeed);            
        }
        if ( movingTo2[0] == movingTo[0] && movingTo2[1] == movingTo[1] )
        {
            gridState[movingSlot[0]][movingSlot[1]] = pendingTile;
            
            // Vibrates when the landed value is above its group's base, that is when the unit
            // joined units already on the cell.
            if ( pendingTile != TILE_ONE && pendingTile != TILE_FOUR )
            {
                vibrate();
            }
            // Unless pushing back, a unit left on the aimed cell returns to STATE_AIM so the
            // player can push again at once; an empty cell, or STATE_PUSH, ends in STATE_IDLE.
            if ( state != STATE_PUSH_BACK )
            {
                if ( (gridState[targetSlot[0]][targetSlot[1]] != TILE_EMPTY && state != STATE_PUSH) )
                {
                    setState(STATE_AIM);
                }
                else
                {
                    setState(STATE_IDLE);
                }
            }
        }
        if ( isMoverTile )
        {
            pipeSprite.setFrame(0);
            pipeSprite.setPosition(movingTo2[0], movingTo2[1]);
            pipeSprite.draw(g);
        }
        else
        {
            tokenSprite.setFrame(0);
            tokenSprite.setPosition(movingTo2[0], movingTo2[1]);
            tokenSprite.draw(g);
        }
    }
    
    /**
     * Draws the grid row by row over the visible columns, the player inside the row it stands on
     * so later rows overlap it, then slot badges and labels, and in STATE_AIM the push arrows. It
     * also advances the shared blink and rotation counters and ends a slot's flash, so the order
     * of its effects matters.
     */
    private void drawBoard(Graphics g)
    {
        int frame = 0;
        int[] cellOrig = new int[2];
        int[] aimOrig = new int[2];
        // Starts one column left of columnOffset; e.g. columnOffset 4 draws columns 3 to 9, and
        // the end is capped at the grid width.
        int startIdx = Math.max(columnOffset - 1, 0);      
        int iconFrame = 0;
        
        for ( int x = 0; x < 4; x++ )
        {   
            for ( int y = startIdx; y < Math.min(visibleCols + startIdx + 1, gridState[0].length); y++ )
            {
                cellOrig[0] = (y - columnOffset) * cellSize[0] + pendingOffset[0];
                cellOrig[1] = rowHeight - scrollPos[1] + x * cellSize[1];
                
                if ( hintVisible && x == startCells[round][0] && y == startCells[round][1] )
                {
                    drawCountIcon(g, cellOrig[0] + hintOffset[0], cellOrig[1] + hintOffset[1], 3);
                }
                
                if ( gridState[x][y] == TILE_ONE || gridState[x][y] == TILE_TWO || gridState[x][y] == TILE_THREE 
                        || gridState[x][y] == TILE_FOUR || gridState[x][y] == TILE_FIVE || gridState[x][y] == TILE_SIX )
                {
                    if ( gridState[x][y] == TILE_ONE || gridState[x][y] == TILE_FOUR )
                    {
                        // Frame choice: rotation 0 to 3 maps to frames 0, 1, 2, 1 for values 1 and
                        // 4, to 3, 4, 5, 4 for 2 and 5, and to 6, 7, 8, 7 for 3 and 6, so each
                        // animation swings back and forth; arrowSprite's frame follows the stack
                        // height, and a value-1 tile also shows arrowIcon except at rotation 3.
                        int rotation = (tileRotations[x][y] + rotationIndex) % 4;
                        iconFrame = rotation == 3 ? -1 : rotation;
                        frame = rotation == 3 ? 1 : rotation;
                        arrowSprite.setFrame(0);
                    }
                    else if ( gridState[x][y] == TILE_TWO || gridState[x][y] == TILE_FIVE )
                    {
                        int rotation = (tileRotations[x][y] + rotationIndex) % 4;
                        frame = rotation == 3 ? 4 : 3 + rotation;
                        arrowSprite.setFrame(1);
                    }
                    else if ( gridState[x][y] == TILE_THREE || gridState[x][y] == TILE_SIX )
                    {
                        int rotation = (tileRotations[x][y] + rotationIndex) % 4;
                        frame = rotation == 3 ? 7 : 6 + rotation;
                        arrowSprite.setFrame(2);
                    }
                    
                    // remember where the aimed tile is drawn, for the direction arrows
                    if ( state == STATE_AIM && targetSlot[0] == x && targetSlot[1] == y )
                    {
                        aimOrig[0] = cellOrig[0];
                        aimOrig[1] = cellOrig[1];                  
                    }
                    
                    arrowSprite.setPosition(cellOrig[0], cellOrig[1]);
                    arrowSprite.draw(g);
                    
                    // Group 1 tiles draw with tokenSprite, group 2 with pipeSprite, both over
                    // arrowSprite.
                    if (gridState[x][y] == TILE_ONE || gridState[x][y] == TILE_TWO || gridState[x][y] == TILE_THREE)
                    {
                        tokenSprite.setFrame(frame);
                        tokenSprite.setPosition(cellOrig[0], cellOrig[1]);
                        tokenSprite.draw(g);
                        
                        if ( gridState[x][y] == TILE_ONE && iconFrame != -1 )
                        {
                            arrowIcon.setFrame(iconFrame);
                            arrowIcon.setPosition(cellOrig[0] + arrowOffset2[0], cellOrig[1] + arrowOffset2[1]);
                            arrowIcon.draw(g);
                        }
                    }
                    else
                    {
                        pipeSprite.setFrame(frame);
                        pipeSprite.setPosition(cellOrig[0], cellOrig[1]);
                        pipeSprite.draw(g);
                    }
                }
                
                if ( round == 1 )
                {
                    if ( (x == doorA[0] && y == doorA[1]) || (x == doorB[0] && y == doorB[1]) )
                    {
                        // Door centred horizontally and placed two thirds down the cell.
                        doorSprite.setPosition(cellOrig[0] + cellSize[0] / 2 - doorSprite.width / 2, cellOrig[1] + 2 * cellSize[1] / 3 - doorSprite.height / 2);                           
                        doorSprite.draw(g);
                    }
                }
                else if ( round == 2 )
                {
                    // The trap shows only while the goal cell is empty and not yet reached.
                    if ( gridState[x][y] == TILE_EMPTY )
                    {             
                        if ( x == goalCell[0] && y == goalCell[1] )
                        {
                            trapSprite.setPosition(cellOrig[0] + cellSize[0] / 2 - trapSprite.width / 2, cellOrig[1] + cellSize[1] / 2 - trapSprite.height / 2);                           
                            trapSprite.draw(g);
                        }
                    }                
                }
            }
            
            // In climb states the player is drawn after all rows instead, so it appears over the
            // whole board.
            if ( state != STATE_CLIMB && state != STATE_SELECT && state != STATE_SELECT_B )
            {
                if ( cursorCell[0] == x )
                {   
                    drawPlayer(g);
                }
            }
            
            for ( int w = 0; w < slots[round].length; w++)
            {
                if ( slots[round][w][0] == x )
                {
                    // Only slots in the drawn column range are drawn.
                    if ( slots[round][w][1] < visibleCols + startIdx + 1 && slots[round][w][1] >= startIdx )
                    {
                        cellOrig[0] = (slots[round][w][1] - columnOffset) * cellSize[0] + pendingOffset[0];
                        cellOrig[1] = rowHeight - scrollPos[1] + x * cellSize[1];
                        badgeSprite.setMirrored(false);
                        // Badge frame by status: active blinks 0 and 1, used blinks 4 and 5,
                        // flashing shows flashCount; when flashCount reaches 3 the slot is marked
                        // used, the player enters STATE_FALL and HOLD_FRAMES points are added.
                        if ( slots[round][w][2] == 1 )
                        {
                            badgeSprite.setFrame(blinkFrame);
                        }
                        else if ( slots[round][w][2] == 0 )
                        {
                            badgeSprite.setFrame(4 + blinkFrame2);                        
                        }
                        else if ( slots[round][w][2] == 2 )
                        {
                            if (facing == DIR_LEFT)
                            {
                                badgeSprite.setMirrored(true);
                            }
                            badgeSprite.setFrame(flashCount);                        
                            if ( flashCount == 3 )
                            {
                                flashCount = 0;
                                slots[round][w][2] = 0;
                                setState(STATE_FALL);
                                addScore(HOLD_FRAMES);
                            }
                        }
                        
                        badgeSprite.setPosition(cellOrig[0] + iconOffset[0], cellOrig[1] + iconOffset[1]);
                        badgeSprite.draw(g);
                        
                        if ( slots[round][w][2] == 1 || slots[round][w][2] == 2 )
                        {
                            int offsetX = 0;
                            int offsetY = 0;
                            
                            // The selected slot's label slides toward the player by flashOffset,
                            // growing 6 per draw: facing right, the slot is to the player's right
                            // and the label moves left.
                            if ( selectedSlot != -1 && w == selectedSlot )
                            {
                                if (facing == DIR_UP)
                                {
                                    offsetY = flashOffset;
                                }
                                else if (facing == DIR_RIGHT)
                                {
                                    offsetX = -1 * flashOffset;
                                }
                                else if (facing == DIR_DOWN)
                                {
                                    offsetY = -1 * flashOffset;
                                }
                                else if (facing == DIR_LEFT)
                                {
                                    offsetX = flashOffset;
                                }
                                flashOffset += scrollStep;
                            }
                            
                            timerSprite.setPosition(cellOrig[0] + labelX + offsetX, cellOrig[1] - timerSprite.height / 2 + offsetY);  
                            timerSprite.draw(g);
                        }
                    }
                }       
            } 
        }
        
        if ( state == STATE_CLIMB || state == STATE_SELECT || state == STATE_SELECT_B )
        {   
            drawPlayer(g);
        }
        
        // Once per frameCounter wrap; flashCount stops at 3 so the badge test above can see it.
        if ( frameCounter == 0 )
        {
            rotationIndex = rotationIndex + 1 == 4 ? 0 : rotationIndex + 1;
            blinkFrame = blinkFrame == 1 ? 0 : 1;
            blinkFrame2 = blinkFrame2 == 1 ? 0 : 1;
            
            if ( state == STATE_FLASH )
            {
                flashCount = flashCount == 3 ? 3 : flashCount + 1;
            }
        }
        
        // timerSprite pauses for arrowCycle draws, then steps every draw until it is back at frame
        // 0 and the pause starts again.
        if ( idleTimer >= arrowCycle )
        {
            timerSprite.nextFrame();
        
            if ( timerSprite.frame == 0 )
            {
                idleTimer = 0;            
            }
        }
        else
        {
            idleTimer++;
        }
        
        // One arrow for each neighbour of the aimed cell that is on the grid, is not on the
        // player's side (opposite facing) and passes isWalkable; facing right (1) hides the left
        // arrow since (1 + 2) % 4 = 3. With no arrow shown the aim falls back to STATE_IDLE.
        if ( state == STATE_AIM )
        {
            int count = 0;
            
            if ( targetSlot[0] != 0 && (facing + 2) % 4 != DIR_UP && isWalkable(targetSlot[0] - 1, targetSlot[1]) )
            {
                drawArrow(g, aimOrig, DIR_UP);
                count++;
            }
            if ( targetSlot[1] < gridState[0].length - 1 && (facing + 2) % 4 != DIR_RIGHT && isWalkable(targetSlot[0], targetSlot[1] + 1) )
            {
                drawArrow(g, aimOrig, DIR_RIGHT);
                count++;
            }
            if ( targetSlot[0] < gridState.length - 1 && (facing + 2) % 4 != DIR_DOWN && isWalkable(targetSlot[0] + 1, targetSlot[1]) )
            {
                drawArrow(g, aimOrig, DIR_DOWN);
                count++;
            }
            if ( targetSlot[1] > 0 && (facing + 2) % 4 != DIR_LEFT && isWalkable(targetSlot[0], targetSlot[1] - 1) )
            {
                drawArrow(g, aimOrig, DIR_LEFT);
                count++;
            }
            
            if ( frameCounter == 0 )
            {
                rotationIndex2 = rotationIndex2 + 1 == 4 ? 0 : rotationIndex2 + 1;
            }
            
            if ( count == 0 )
            {
                setState(STATE_IDLE);
            }
        }
    }   
    
    /**
     * Places arrowHead just outside the aimed cell on the given side, centred along that side;
     * frames 0 to 3 are used for up, 4 to 7 for both sideways directions (mirrored for right) and
     * 8 to 11 for down, animated by rotationIndex2.
     */
    private void drawArrow(Graphics g, int[] origin, int direction)
    {
        int px;
        int py;
        int frame = rotationIndex2;
        
        if ( direction == DIR_UP )
        {
            px = origin[0] + cellSize[0]/2 - arrowHead.width/2;
            py = origin[1] - arrowHead.height;
        }
        else if ( direction == DIR_RIGHT )
        {
            px = origin[0] + cellSize[0];
            py = origin[1] + cellSize[1]/2 - arrowHead.height/2;
            frame = 4 + rotationIndex2;
        }
        else if ( direction == DIR_DOWN )
        {
            px = origin[0] + cellSize[0]/2 - arrowHead.width/2;
            py = origin[1] + cellSize[1];
            frame = 8 + rotationIndex2;
        }
        else
        {
            px = origin[0] - arrowHead.width;
            py = origin[1] + cellSize[1]/2 - arrowHead.height/2;
            frame = 4 + rotationIndex2;
        }
        
        if (direction == DIR_RIGHT)
        {
            arrowHead.setMirrored(true);
        }
        else
        {
            arrowHead.setMirrored(false);
        }
        arrowHead.setFrame(frame);
        arrowHead.setPosition(px, py);
        arrowHead.draw(g);        
    }
    
    /**
     * trainEnd shows frame 1 while the player is caught. Once the train has arrived its parts are
     * pinned to boxPos plus their offsets each draw, with the bob added; before that animate moves
     * them.
     */
    private void drawTrain(Graphics g)
    {
        if (mode == STATE_FAIL)
        {
            trainEnd.setFrame(1);
        }
        else
        {
            trainEnd.setFrame(0);
        }
        trainMid.nextFrame();
        
        if (mode > STATE_SCROLL)
        {
            trainBody.setPosition(boxPos[0], boxPos[1] + pushOffset);
            trainMid.setPosition(boxPos[0] + trainMidOffset[0], boxPos[1]
                    + trainMidOffset[1] + pushOffset);
            trainEnd.setPosition(boxPos[0] + trainEndOffset[0], boxPos[1]
                    + trainEndOffset[1] + pushOffset);
        }
        
        trainBody.draw(g);
        trainMid.draw(g);
        trainEnd.draw(g);
    }
    
    /**
     * Chooses a lower and an upper sprite for the current state, places, mirrors and draws them,
     * then advances the state-driven animations: the walk cycle, the door sink and rise, the climb
     * up and down, and the fall after a slot flash. These state changes therefore follow the draw
     * rate.
     */
    private void drawPlayer(Graphics g)
    {
        GameSprite bottomSprite = null;
        GameSprite topSprite = null;
        int animIdx = 0;
        
        if ( state == STATE_WALK || state == STATE_PUSH_BACK )
        {
            topSprite = bodySprite;

            if ( facing == DIR_UP )
            {
                bottomSprite = bodyLeft;
                // Body frames come in three rows of getFrameCount() / 3: down, side, up. With 12
                // frames, facing up at animFrame 2 gives 2 × 4 + 2 = 10.
                animIdx = 2 * (bodySprite.getFrameCount() / 3) + animFrame;
            }
            else if ( facing == DIR_DOWN )
            {
                bottomSprite = bodyDown;
                animIdx = animFrame;
            }
            else if ( facing == DIR_RIGHT || facing == DIR_LEFT )
            {
                bottomSprite = bodyRight;
                animIdx = bodySprite.getFrameCount() / 3 + animFrame;
            }
        }
        else if ( state == STATE_FALL )
        {
            topSprite = bodySprite;
            bottomSprite = climbSprite;
        }
        else if ( state == STATE_CLIMB || state == STATE_SELECT || state == STATE_SELECT_B )
        {
            bottomSprite = bodyClimb;
            topSprite = gearSprite;
        }
        else
        {
            bottomSprite = playerSprite;
            topSprite = bodySprite;

            if ( facing == DIR_UP )
            {
                animIdx = 2 * (bodySprite.getFrameCount() / 3);
            }                
            else if ( facing == DIR_DOWN )
            {
                animIdx = 0;
            }
            else if ( facing == DIR_RIGHT || facing == DIR_LEFT )
            {
                animIdx = bodySprite.getFrameCount() / 3;
            }

            if ( facing == DIR_UP )
            {
                bottomSprite.setFrame(1);
            }
            else 
            {
                bottomSprite.setFrame(0);
            }        
        }

        if ( state != STATE_FALL && state != STATE_CLIMB && state != STATE_SELECT && state != STATE_SELECT_B )
        {
            if ( facing == DIR_RIGHT )
            {
                // Mirrored only when facing DIR_RIGHT, so left and right share frames; fall and
                // climb states keep whatever mirroring they had.
                bottomSprite.setMirrored(true);
                topSprite.setMirrored(true);
            }
            else
            {
                bottomSprite.setMirrored(false);
                topSprite.setMirrored(false);
            }
        }
        
        if ( state == STATE_CLIMB || state == STATE_SELECT || state == STATE_SELECT_B )
        {
            bottomSprite.setPosition(playerPos[0], playerPos[1] - climbRange);
            topSprite.setPosition(playerPos[0] + cursorOffsetX[facing], playerPos[1] + cursorOffsetY[facing] - climbRange);
            // The shadow is moved off screen during climbs, since the draw code below still draws
            // it.
            shadowSprite.setPosition(-20, -20);
            ropeSprite.setPosition(playerPos[0], playerPos[1] + cellSize[1]  - ropeSprite.height / 2);
        }
        else
        {
            topSprite.setFrame(animIdx);
            topSprite.setPosition(playerPos[0] + cursorOffsetX[facing], playerPos[1] + cursorOffsetY[facing]);

            shadowSprite.nextFrame();       
            // Shadow follows bodySprite, which is topSprite in these states and was just placed.
            shadowSprite.setPosition(bodySprite.x + labelOffset[0], bodySprite.y + labelOffset[1]);
            
            bottomSprite.setPosition(playerPos[0], playerPos[1]);
        }
       
        // Sinking in, climbOffset grows 2 per draw until the lower sprite has fully gone, then
        // STATE_EXIT_OUT hides the player during the scripted walk; rising in STATE_RESULT
        // reverses it and sets doorSprite to frame 1 at the end. Both sprites are shifted down by
        // climbOffset and clipped to height minus climbOffset.
        if ( state == STATE_EXIT_IN || state == STATE_RESULT )
        {
            if ( state == STATE_EXIT_IN )
            {
                climbOffset += climbSpeed;
                
                if ( climbOffset >= bottomSprite.height )
                {
                    setState(STATE_EXIT_OUT); 
                }
            }
            else
            {
                climbOffset -= climbSpeed;
                if ( climbOffset <= 0 )
                {
                    setState(STATE_IDLE);  
                    doorSprite.setFrame(1);
                }
            }
            topSprite.setPosition(topSprite.x, topSprite.y + climbOffset);
            bottomSprite.setPosition(bottomSprite.x, bottomSprite.y + climbOffset);
            // Facing down the upper sprite is drawn last so it covers the lower one; other
            // directions draw the lower sprite last.
            if ( facing == DIR_DOWN )
            {
                bottomSprite.drawClipped(g, 0, 0, bottomSprite.width, 
                        Math.max(0, bottomSprite.height - climbOffset));
                topSprite.drawClipped(g, 0, 0, topSprite.width, 
                        Math.max(0, topSprite.height - climbOffset));
            }
            else
            {
            topSprite.drawClipped(g, 0, 0, topSprite.width, 
                        Math.max(0, topSprite.height - climbOffset));
            bottomSprite.drawClipped(g, 0, 0, bottomSprite.width, 
                        Math.max(0, bottomSprite.height - climbOffset));
            }
        }
        else if ( state != STATE_EXIT_OUT )
        {
            if ( facing == DIR_DOWN )
            {
                bottomSprite.draw(g);
                shadowSprite.draw(g);
                topSprite.draw(g);
            }
            else
            {
                shadowSprite.draw(g);
                topSprite.draw(g);
                bottomSprite.draw(g);			
            }
            if ( state == STATE_CLIMB || state == STATE_SELECT || state == STATE_SELECT_B )
            {
                ropeSprite.draw(g);
            }
        }
       
        // The walk animation advances every draw; STATE_CLIMB rises 6 per draw to maxClimb then
        // enters STATE_SELECT, and STATE_SELECT_B descends to 0 then enters STATE_IDLE.
        if ( state == STATE_WALK || state == STATE_PUSH_BACK )
        {
            bottomSprite.nextFrame();
            animFrame = animFrame == 3 ? 0 : animFrame + 1;
        }
        else if ( state == STATE_CLIMB || state == STATE_SELECT || state == STATE_SELECT_B  )
        {
            bottomSprite.nextFrame();
            topSprite.nextFrame();
            if ( state == STATE_CLIMB )
            {
                if ( climbRange >= maxClimb )
                {
                    setState(STATE_SELECT);
                }
                else
                {
                    climbRange += slideSpeed;
                }
            }
            else if ( state == STATE_SELECT_B )
            {
                if ( climbRange <= 0 )
                {
                    setState(STATE_IDLE);
                }
                else
                {
                    climbRange -= slideSpeed;
                }            
            }
        }
        // The fall lasts resetFrames wraps of frameCounter, advancing climbSprite on each.
        if ( frameCounter == 0 && state == STATE_FALL )
        {            
            climbSprite.nextFrame();
            resetCount++;
            if ( resetCount >= resetFrames )
            {
                resetCount = 0;
                setState(STATE_IDLE);
            }           
        }
    }
    
    /**
     * Draws the background layers offset by scrollPos or by the wrapped phases, skipping single
     * images that lie wholly off screen. It also advances frameCounter, which paces every slow
     * animation in this screen.
     */
    private void drawScenery(Graphics g)
    {
        for ( int x = 0; x < arrowX.length; x++ )
        {
            waterTile.setPosition(arrowX[x] - scrollPhaseX, topY - scrollPos[1]);
            waterTile.draw(g);
        }

        if ( signX[0] - scrollPos[0] < canvas.getWidth() && signX[0] - scrollPos[0] + bgCloud.width > 0 )
        {
            bgCloud.setPosition(signX[0] - scrollPos[0], signX[1] - scrollPos[1]);
            bgCloud.draw(g);
        }
        
        if ( signX2[0] - scrollPos[0] < canvas.getWidth() && signX2[0] - scrollPos[0] + bgSun.width > 0 )
        {
            bgSun.setPosition(signX2[0] - scrollPos[0], signX2[1] - scrollPos[1]);
            bgSun.draw(g);
        }
        
        for ( int x = 0; x < pillarX.length; x++ )
        {
            if ( pillarX[x] - scrollPos[0] < canvas.getWidth() && pillarX[x] - scrollPos[0] + pillarSprite.width > 0 )
            {
                pillarSprite.setPosition(pillarX[x] - scrollPos[0], rowY2 - scrollPos[1]);
                pillarSprite.draw(g);            
            }
            // pillarX ascends, so once a pillar starts past the right edge the rest do too.
            if ( pillarX[x] - scrollPos[0] >= canvas.getWidth() )
            {
                break;        
            }
        }   
        
        boolean cycle = false;
        
        frameCounter++;
        if ( frameCounter == animPeriod )
        {
            frameCounter = 0;
            cycle = true;
        }
        // bgWave steps a frame once per wrap for each copy drawn; with comboComplete a hint bubble
        // is drawn over each copy.
        for ( int x = 0; x < columnX.length; x++ )
        {
            bgWave.setPosition(columnX[x] - scrollTileX, rowY - scrollPos[1]);
            bgWave.draw(g);
            
            if ( cycle )
            {
                bgWave.nextFrame();
            }
            if ( comboComplete )
            {
                hintBubble.setPosition(bgWave.x + labelDx, bgWave.y + frameOffsets[animIndex]);
                hintA.setPosition(bgWave.x + bubbleOffset[0], bgWave.y + bubbleOffset[1]);
                hintB.setPosition(bgWave.x + bubbleOffset2[0], bgWave.y + bubbleOffset2[1]);
                hintBubble.draw(g);
                hintA.draw(g);
                hintB.draw(g);
            }
        }
                
        if ( comboComplete && frameCounter == 0 )
        {
            animIndex = animIndex == 2 ? 0 : animIndex + 1;
            hintA.nextFrame();
            hintB.nextFrame();
        }
        
        // Ground rows are tiled visibleCols times, shifted by the shared phase scrollPhaseY.
        for ( int x = 0; x < visibleCols; x++ )
        {
            groundTile.setPosition(x * groundTile.width - scrollPhaseY, midY - scrollPos[1]);
            groundTile.draw(g);
            ground.setPosition(x * ground.width - scrollPhaseY, bottomY - scrollPos[1]);
            ground.draw(g);
        }
        
        if (round == 3)
        {
            // trainPic marks the mover's position once the train has arrived.
            if (mode == STATE_CLEAR || mode == STATE_FAIL)
            {
                trainPic.setPosition(moverPos[0], moverPos[1] + signY);
                trainPic.draw(g);
            }
        }
        
        // startSign is skipped when wholly off screen, like the other single images.
        if ( signStart[0] - scrollPos[0] < canvas.getWidth() && signStart[0] - scrollPos[0] + startSign.width > 0 )
        {
            startSign.setPosition(signStart[0] - scrollPos[0], signStart[1] - scrollPos[1]);
            startSign.draw(g);
            if (frameCounter == 0)
            {
                startSign.nextFrame();
            }
        }
        
        // finalSprite is drawn only in the bonus round, the one round that loads it.
        if ( round == bonusRound && bossPos[0] - scrollPos[0] < canvas.getWidth() && bossPos[0] - scrollPos[0] + finalSprite.width > 0 )
        {
            finalSprite.setPosition(bossPos[0] - scrollPos[0], bossPos[1] - scrollPos[1]);
            finalSprite.draw(g);
        }
    }

    /**
     * Drag and key release are not used; play runs through onKey.
     */
    public final void onDrag(int[] coords)
    {

    }
    
    public final void onKeyReleased(int[] coords)
    {

    }
    
    // key codes: -1 up, -4 right, -2 down, -3 left
    public final void onKey(int[] keys)
    {
        // Arrow keys act only while playing. In STATE_IDLE a key turns the player and looks at the
        // neighbouring cell: an active slot there is selected, an empty cell is walked into
        // (camera first), a tile is aimed at, and an off-grid cell does nothing beyond turning. In
        // STATE_AIM a key pushes the aimed tile that way; other states ignore keys.
        super.onKey(keys);
        
        if ( isPlaying() )
        {
            if ( state == STATE_IDLE )
            {
                if ( keys[0] == -1 )
                {
                    facing = DIR_UP;
                    int tile = tileAt(cursorCell[0] - 1, cursorCell[1]);
                    int index;
                    if ( (index = findSlotIndex(cursorCell[0] - 1, cursorCell[1])) != -1 )
                    {
                        // Marks the slot flashing (status 2); drawBoard ends the flash and marks
                        // it used.
                        slots[round][index][2] = 2;
                        selectedSlot = index;
                        setState(STATE_FLASH);
                        playSoundOnce(soundNames[4]);
                    }
                    else
                    {
                        if ( tile == TILE_EMPTY )
                        {
                            scrollCamera(DIR_UP);
                            stepPlayer(DIR_UP);
                        }
                        else if ( tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE 
                                || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR )
                        {
                            setTarget(cursorCell[0] - 1, cursorCell[1]);
                            setState(STATE_AIM);
                        }
                    }
                }
                else if ( keys[0] == -4 )
                {
                    facing = DIR_RIGHT;
                    int tile = tileAt(cursorCell[0], cursorCell[1] + 1);
                    int index;
                    if ( (index = findSlotIndex(cursorCell[0], cursorCell[1] + 1)) != -1 )
                    {
                        slots[round][index][2] = 2;
                        selectedSlot = index;
                        setState(STATE_FLASH);
                        playSoundOnce(soundNames[4]);
                    }
                    else
                    {
                        if ( tile == TILE_EMPTY )
                        {
                            scrollCamera(DIR_RIGHT);
                            stepPlayer(DIR_RIGHT);
                        }
                        else if ( tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE 
                                || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR )
                        {
                            setTarget(cursorCell[0], cursorCell[1] + 1);
                            setState(STATE_AIM);
                        }
                    }
                }
                else if ( keys[0] == -2 )
                {
                    facing = DIR_DOWN;
                    int tile = tileAt(cursorCell[0] + 1, cursorCell[1]);
                    int index;
                    if ( (index = findSlotIndex(cursorCell[0] + 1, cursorCell[1])) != -1 )
                    {
                        slots[round][index][2] = 2;
                        selectedSlot = index;
                        setState(STATE_FLASH);
                        playSoundOnce(soundNames[4]);
                    }
                    else
                    {
                        if ( tile == TILE_EMPTY )
                        {
                            scrollCamera(DIR_DOWN);
                            stepPlayer(DIR_DOWN);
                        }
                        else if ( tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE 
                                || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR )
                        {
                            setTarget(cursorCell[0] + 1, cursorCell[1]);
                            setState(STATE_AIM);
                        }
                    }
                }
                else if ( keys[0] == -3 )
                {
                    facing = DIR_LEFT;
                    int tile = tileAt(cursorCell[0], cursorCell[1] - 1);
                    int index;
                    if ( (index = findSlotIndex(cursorCell[0], cursorCell[1] - 1)) != -1 )
                    {
                        slots[round][index][2] = 2;
                        selectedSlot = index;
                        setState(STATE_FLASH);
                        playSoundOnce(soundNames[4]);
                    }
                    else
                    {
                        if ( tile == TILE_EMPTY )
                        {
                            scrollCamera(DIR_LEFT);
                            stepPlayer(DIR_LEFT);
                        }
                        else if ( tile == TILE_THREE || tile == TILE_TWO || tile == TILE_ONE 
                                || tile == TILE_SIX || tile == TILE_FIVE || tile == TILE_FOUR )
                        {
                            setTarget(cursorCell[0], cursorCell[1] - 1);
                            setState(STATE_AIM);
                        }
                    }
                }
            }
            else if ( state == STATE_AIM )
            {
                if ( keys[0] == -1 )
                {
                    // E.g. aiming at (2, 5) and pressing up calls tryPushBlock(2, 5, 1, 5,
                    // DIR_UP); a push toward the player fails because its destination is
                    // cursorCell.
                    tryPushBlock(targetSlot[0], targetSlot[1], targetSlot[0] - 1, targetSlot[1], DIR_UP);
                }
                else if ( keys[0] == -4 )
                {
                    tryPushBlock(targetSlot[0], targetSlot[1], targetSlot[0], targetSlot[1] + 1, DIR_RIGHT);
                }
                else if ( keys[0] == -3 )
                {
                    tryPushBlock(targetSlot[0], targetSlot[1], targetSlot[0], targetSlot[1] - 1, DIR_LEFT);
                }
                else if ( keys[0] == -2 )
                {
                    tryPushBlock(targetSlot[0], targetSlot[1], targetSlot[0] + 1, targetSlot[1], DIR_DOWN);
                }
            }
        }
    }  

    public final void onCommand(int type, String data)
    {
        // Commands are handled only by LevelScreen.
        super.onCommand(type, data);
    }

    /**
     * Network events are ignored in this level.
     */
    public final void handleMessage(NetworkEvent e)
    {

    }

    /**
     * finished is checked first, so a finish counts as a win even if failed is also set; neither
     * flag gives RESULT_DRAW.
     */
    public final byte getResult()
    {
        if (finished)
        {
            return LevelScreen.RESULT_WIN;
        }
        if (failed)
        {
            return LevelScreen.RESULT_LOSE;
        }
        return LevelScreen.RESULT_DRAW;
    }

    /**
     * After LevelScreen's own retry, restores one life and resets the board, grid and timer.
     */
    public final void retry()
    {
        super.retry();
       
        lives = 1;
        resetBoard();
    }

    /**
     * Same reset as retry, after LevelScreen's own level reset.
     */
    public final void resetLevel()
    {
        super.resetLevel();

        lives = 1;
        resetBoard();
    }

    public final void onTick()
    {

    }

    public final void onShow()
    {
        super.onShow();
    }

    public final void onHide()
    {
        super.onHide();
    }

    /**
     * Releases every sprite and drops references. Sprites common to all rounds are disposed
     * unconditionally, round-specific ones under the same round tests used to load them, then
     * arrays and grids are nulled, so no other method here may run afterwards.
     */
    public final void dispose()
    {
        super.dispose();

        bgWave.dispose();
        bgWave = null;
        bgCloud.dispose();
        bgCloud = null;
        bgSun.dispose();
        bgSun = null;
        hintBubble.dispose();
        hintBubble = null;
        hintA.dispose();
        hintA = null;
        hintB.dispose();
        hintB = null;
        // waterTile is the one common image checked for null before disposal.
        if ( waterTile != null )
        {
            waterTile.dispose();            
            waterTile = null;
        }
        groundTile.dispose();
        groundTile = null;
        ground.dispose();
        ground = null;
        pillarSprite.dispose();
        pillarSprite = null;
        startSign.dispose();
        startSign = null;
        tokenSprite.dispose();
        tokenSprite = null;
        arrowSprite.dispose();
        arrowSprite = null;
        arrowIcon.dispose();
        arrowIcon = null;
        arrowHead.dispose();
        arrowHead = null;
        bodyDown.dispose();
        bodyDown = null;
        bodyLeft.dispose();
        bodyLeft = null;
        bodyRight.dispose();
        bodyRight = null;
        playerSprite.dispose();
        playerSprite = null;
        climbSprite.dispose();
        climbSprite = null;
        bodySprite.dispose();
        bodySprite = null;
        shadowSprite.dispose();
        shadowSprite = null;
        badgeSprite.dispose();
        badgeSprite = null;
        timerSprite.dispose();
        timerSprite = null;
        
        if ( round == 1 )
        {
            doorSprite.dispose();
            doorSprite = null;
        }
        else if ( round == 2 )
        {
            trapSprite.dispose();
            trapSprite = null;
            bodyClimb.dispose();
            bodyClimb = null;
            ropeSprite.dispose();
            ropeSprite = null;
            gearSprite.dispose();
            gearSprite = null;
        }
        else if ( round == 3 )
        {
            trainPic.dispose();
            trainPic = null;
            trainBody.dispose();
            trainBody = null;
            trainMid.dispose();
            trainMid = null;
            trainEnd.dispose();
            trainEnd = null;
            commandQueue.removeAllElements();
            commandQueue = null;
        }
        else if ( round == 4 || round == 5 || round == 6 || round == 7 )
        {
            pipeSprite.dispose();
            pipeSprite = null;
        }
        
        if ( round == bonusRound )
        {
            finalSprite.dispose();
            finalSprite = null;      
        }
        for ( int x = 0; x < soundNames.length; x++ )
        {
            soundNames[x] = null;
        }
        soundNames = null;
        columnX = null;
        pillarX = null;
        signX = null;
        signX2 = null;
        arrowX = null;
        frameOffsets = null;
        bubbleOffset = null;
        bubbleOffset2 = null;
        cellSize = null;
        scrollOrigin = null;
        signStart = null;
        startScroll = null;
        bossPos = null;
        endScroll = null;
        cursorOffsetX = null;
        cursorOffsetY = null;
        labelOffset = null;
        scrollPos = null;
        pendingMove = null;
        cursorCell = null;
        movingTo = null;
        movingTo2 = null;
        playerPos = null;
        targetSlot = null;
        movingSlot = null;
        pendingOffset = null;
        pieceStart = null;
        goalCell = null;
        doorA = null;
        doorB = null;
        iconOffset = null;
        camStart = null;
        trainMidOffset = null;
        trainEndOffset = null;
        moverPendingMove = null;
        targetCell = null;
        moverPos = null;
        hintOffset = null;
        levelTimes = null;
        levelScores = null;
        arrowOffset2 = null;
        boxPos = null;
        musicName = null;
        origin = null;
       
        // Grids are cleared row by row, then the slot lists of every round.
        clearGrid(gridState);        
        clearGrid(gridA);            
        clearGrid(gridB);
        clearGrid(gridC);
        clearGrid(tileRotations);
        clearGrid(startCells);
        
        for (int x = 0; x < slots.length; x++)
        {
            clearGrid(slots[x]);
            slots[x] = null; 
        }
        slots = null;
        System.gc();
    }  
}
