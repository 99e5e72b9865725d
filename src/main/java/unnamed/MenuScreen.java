/*
 * Runs a menu screen as a state machine keyed by short strings held in currentState. tick, onKey,
 * onCommand, render, dispose and exitState each branch on that key. Transitions are sent through
 * the canvas as NetworkEvents, and handleMessage switches to the text of an incoming event through
 * changeState, which runs exitState on the old key and setupState on the new one. setupState
 * configures the shared ListPanel, the soft keys and any sprites for the new state. loadContent
 * must run before the first render, because it loads the images and localized text for the splash
 * or main family of states and then sets up the starting state. A wheel state scrolls three
 * sprites sideways, while the main and start states slide a framed icon between two positions.
 */
package unnamed;

import app.GameController;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameHost
{
	/**
	 * Index of the chosen wheel entry, from 0 to 2. It picks the titleSprite frame and the
	 * wheelLabels entry in render, and it is stored as the character when the wheel selection is
	 * confirmed.
	 */
	private int selection;
	private GameSprite[] wheelSprites;
	private GameSprite titleSprite;
	private GameSprite wheelBackdrop;
	private GameSprite footer;
	private GameSprite heading;
	/**
	 * Centre x of the three wheel slots. The spacing between them gives wheelSpan, and the outer
	 * slots anchor the wrap-around in animateWheel.
	 */
	private int[] wheelX;
	private int footerY;
	private int titleY;
	private int[] panelRect;
	/**
	 * Rectangle as x, y, width and height, filled with the first bar colour and outlined in white
	 * behind the middle wheel slot.
	 */
	private int[] highlightRect;
	private int wheelY;
	/**
	 * Screen positions of the two arrow sprites in the wheel state, first the mirrored one, then
	 * the plain one.
	 */
	private int[][] cursorPositions;
	private int textY;
	/**
	 * Current left x of each wheel sprite. setupState first sets it to wheelX[i] minus half the
	 * sprite width, and animateWheel shifts it during a scroll.
	 */
	private int[] wheelOffsets;
	/**
	 * Distance in pixels between neighbouring wheel slots. One key press scrolls every sprite by
	 * exactly this amount.
	 */
	private int wheelSpan;
	/**
	 * Pixels already moved in the current scroll. It is reset to 0 when the scroll completes.
	 */
	private int scrollOffset;
	private int scrollStep;
	/**
	 * Sign of the scroll, either +1 (offsets grow) or -1 (offsets shrink). onKey sets it from the
	 * key pressed.
	 */
	private int scrollDirection;
	private boolean scrolling;
	/**
	 * idleState and movingState are the two values animState takes. render uses animState * 4 +
	 * frameIndex as the wheel frame, so idle shows frames 0 to 3 and moving shows frames 4 to 7.
	 */
	private byte idleState;
	private byte movingState;
	private byte animState;
	/**
	 * Animation step within the current four-frame group, kept in 0..3 by a modulo in
	 * animateWheel.
	 */
	private int frameIndex;
	private String[] wheelLabels;
	private int headingY;
	/**
	 * Key of the main menu state. It is static and public so other code can navigate here, and
	 * handleMessage compares incoming text against it.
	 */
	public static String mainState = "mm";
	public static String highScoreState = "hs";
    private String splashState;
    private String instructionsState;
    private String aboutState;
    private String helpState;
    private String gameListState;
    private String howToPlayState;
    private String fhState;
    private String startState;
    private String levelState;
    private String levelSelectState;
    private String areYouSureState;
    private String resetScoresState;
    private String soundQuestionState;
    private String introState;
    private String trialOverState;
    /**
     * Message pieces for the trial-over state. setupState joins prefix, remaining count and suffix
     * when trials remain, and uses trialOverMessage on its own once three trials are used.
     */
    private String trialPrefix = "You have ";
    private String trialSuffix = " times to try the game for free.\nPlease go to Menu and click \"BUY\"  to purchase the full version of the game.";
    private String trialOverMessage = "You've used up all of your free trials.\nPlease go to Menu and click \"BUY\"  to purchase the full version of the game.";
    private String soundLabel;
    private String[] inLabels;
    private String[] aboutLabels;
    private String[] introLabels;
    private String[] helpLabels;
    private String[] helpCaptions;
    private String areYouSureText;
    private String resetScoresText;
    private String[] gameNames;
    private String levelLabel;
    /**
     * One row per menuVariant, each an ordered list of action codes. onKey switches on the code at
     * menuIndex, so a code behaves the same wherever it sits in the row. Row 1 starts with an
     * extra code 0.
     */
    private byte[][] mainMenuActions;
    /**
     * Icon frames drawn by drawSlider for each menuIndex. Every row has the same length as the
     * matching mainMenuActions row, so the same index is valid in both.
     */
    private byte[][] altMenuActions;
    /**
     * Option codes for the start state: 0 toggles sound, 1 toggles vibration and 2 opens the
     * reset-scores confirmation.
     */
    private byte[] soundOptions;
    /**
     * Base icon frames for the start-state options. updateSoundIndexes shows the id when a setting
     * is on and the id plus one when it is off.
     */
    private byte[] iconIds;
    private int[] iconFrames;
    private String currentState;
    /**
     * Holds the splash key alone. It serves as the default state and as the test for the splash
     * branch of loadContent.
     */
    private String[] stateList;
    /**
     * Row selector for the two action tables: 0 when the canvas is licensed and 1 otherwise. It is
     * recomputed each time the main state is set up.
     */
    private byte menuVariant;
    /**
     * Position in the current action row. It wraps at both ends in onKey.
     */
    private int menuIndex;
    /**
     * Position in soundOptions and iconFrames while in the start state. It is reset to 0 whenever
     * that state is entered.
     */
    private byte optionIndex;
    private int gameChoice;
    private int levelChoice;
    private ListPanel menuView;
    private SoundManager sounds;
    private GameSprite backgroundSprite;
    private GameSprite[] titleSprites;
    /**
     * Counter from 0 to 8 advanced by tick in the splash state. render uses it to blink the third
     * title sprite.
     */
    private int blinkTimer;
    private String musicFile;
    private GameSprite toggleSprite;
    private GameSprite frameSprite;
    private GameSprite iconSprite;
    private GameSprite helpSprite;
    private int frameY;
    private int[] titleYs;
    /**
     * Frame numbers, 0 or 1, for the first and second arrow sprites. A key press sets one of them,
     * and onKeyReleased clears both.
     */
    private byte[] arrowFlags;
    /**
     * Horizontal shift of the slider. It is 0 when fully shown for the main state and minus the
     * canvas width when slid out for the start state, and tick moves it in steps of 20.
     */
    private int slideOffset;
    /**
     * Set when navigating between the main and start states. It makes onKey and onCommand ignore
     * input until tick finishes the slide and clears it.
     */
    private boolean inputLocked;

    /**
     * Fills in the state keys and layout tables without loading any assets. A null initState falls
     * back to the splash key, and the action row follows the canvas licensed flag at construction
     * time.
     */
    public MenuScreen( GameDisplay target, String initState )
    {
        super( "cup", null, null, target );
        this.selection = 1;
        this.splashState = "sp";
        this.instructionsState = "in";
        this.aboutState = "ab";
        this.helpState = "hp";
        this.gameListState = "gl";
        this.howToPlayState = "htp";
        this.fhState = "fh";
        this.startState = "st";
        this.levelState = "ar";
        this.levelSelectState = "ls";
        this.areYouSureState = "ays";
        this.resetScoresState = "ray";
        this.soundQuestionState = "snf";
        this.introState = "int";
        this.trialOverState = "hkbp";
        // Defaults used unless loadContent finds the full version. Row 0 has 7 codes and row 1 has
        // the same list with code 0 added in front, for 8.
        this.mainMenuActions = new byte[][] { { 1, 3, 4, 5, 6, 14, 7 }, { 0, 1, 3, 4, 5, 6, 14, 7 } };
        this.altMenuActions = new byte[][] { { 0, 3, 4, 5, 6, 14, 7 }, { 1, 0, 3, 4, 5, 6, 14, 7 } };
        this.soundOptions = new byte[] { 0, 1, 2 };
        this.iconIds = new byte[] { 8, 10, 12, 13 };
        // Sized to soundOptions, so optionIndex indexes both arrays directly.
        this.iconFrames = new int[this.soundOptions.length];
        this.stateList = new String[] { this.splashState };
        this.musicFile = "000.mid";
        this.wheelX = new int[] { 30, 120, 210 };
        this.footerY = 75;
        this.titleY = 84;
        this.panelRect = new int[] { 22, 165, 196, 80 };
        this.highlightRect = new int[] { 95, 180, 50, 50 };
        this.wheelY = 185;
        this.cursorPositions = new int[][] { { 52, 255 }, { 180, 255 } };
        this.textY = 255;
        this.wheelOffsets = new int[3];
        // With slots at 30, 120 and 210 this is 120 - 30 = 90 pixels.
        this.wheelSpan = this.wheelX[1] - this.wheelX[0];
        this.scrollOffset = 0;
        this.scrollStep = 5;
        this.scrollDirection = 1;
        this.scrolling = false;
        this.idleState = 0;
        this.movingState = 1;
        this.animState = this.idleState;
        this.frameIndex = 0;
        this.wheelLabels = new String[3];
        this.headingY = 40;
        this.titleSprites = new GameSprite[3];
        this.frameY = 255;
        this.titleYs = new int[] { 230, 280, 255 };
        this.arrowFlags = new byte[] { 0, 0 };
        this.currentState = initState;
        if ( this.currentState == null )
        {
            this.currentState = this.stateList[0];
        }
        if ( ( ( GameCanvas )this.canvas ).licensed )
        {
            this.menuVariant = 0;
        }
        else
        {
            this.menuVariant = 1;
        }
        // Shared with the canvas, not owned. Resetting it in exitState or dispose clears the
        // canvas's list too.
        this.menuView = ( ( GameCanvas )this.canvas ).menuView;
        this.sounds = new SoundManager();
    }

    /**
     * Loads assets according to currentState and then sets up that state. The splash key loads
     * only the background, three title sprites and the sound label. The main or high-score keys
     * load all menu text, the sprites and the looping music. Any other key loads nothing here.
     * loadProgress steps toward 100 along the way.
     */
    public final void loadContent()
    {
        final Localization loc = Localization.getInstance();
        if ( ( ( GameCanvas )this.canvas ).fullVersion )
        {
            // For the full version, code 14 is dropped and code 2 is inserted after code 1, so row
            // 0 becomes 1..7 and row 1 becomes 0..7.
            this.mainMenuActions = new byte[][] { { 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 } };
            this.altMenuActions = new byte[][] { { 0, 2, 3, 4, 5, 6, 7 }, { 1, 0, 2, 3, 4, 5, 6, 7 } };
        }
        if ( this.currentState.equals( this.stateList[0] ) )
        {
            this.backgroundSprite = ( ( GameCanvas )this.canvas ).loadImage( "003", ".jpg" );
            this.loadProgress = 20;
            this.titleSprites[0] = ( ( GameCanvas )this.canvas ).loadImage( "009", ".png" );
            // Centred horizontally. For example, a 100-pixel sprite on a 240-pixel canvas lands at
            // x = (240 - 100) / 2 = 70.
            this.titleSprites[0].setPosition( ( this.canvas.getWidth() - this.titleSprites[0].width ) / 2, this.titleYs[0] );
            for ( int i = 1; i < this.titleSprites.length; ++i )
            {
                // For i = 1 and 2 this builds the names "053" and "054". Each sprite is placed at
                // its own titleYs row.
                this.titleSprites[i] = ( ( GameCanvas )this.canvas ).loadImage( new StringBuffer().append( "0" ).append( 52 + i ).toString(), ".png" );
                this.titleSprites[i].setPosition( ( this.canvas.getWidth() - this.titleSprites[i].width ) / 2, this.titleYs[i] );
            }
            this.loadProgress = 40;
            // A failed load is ignored silently, which leaves soundLabel null.
            try
            {
                loc.load( ( ( GameCanvas )this.canvas ).bundle, "-menu" );
                this.soundLabel = loc.get( "SOUND" );
                loc.close();
            }
            catch ( Exception ex ) {}
        }
        else if ( this.currentState.equals( MenuScreen.mainState ) || this.currentState.equals( MenuScreen.highScoreState ) )
        {
            try
            {
                loc.load( ( ( GameCanvas )this.canvas ).bundle, "-menu" );
                // Appends the MIDlet-Version application property to the text, then wraps it to
                // the width menuRect[2] so the ListPanel can show one line per array entry.
                this.aboutLabels = ( ( GameCanvas )this.canvas ).font.wrapText( new StringBuffer().append( loc.get( "AC" ) ).append( " " ).append( this.canvas.app.getAppProperty( "MIDlet-Version" ) ).toString(), GameCanvas.menuRect[2] );
                this.inLabels = ( ( GameCanvas )this.canvas ).font.wrapText( loc.get( "IN" ), GameCanvas.menuRect[2] );
                this.introLabels = ( ( GameCanvas )this.canvas ).font.wrapText( loc.get( "INT" ), GameCanvas.menuRect[2] );
                this.areYouSureText = loc.get( "AYS" );
                this.resetScoresText = loc.get( "RAYS" );
                // One name per entry in levelCounts, read from keys GN1, GN2 and so on. levelState
                // lists them and the index chosen becomes gameChoice.
                this.gameNames = new String[GameCanvas.levelCounts.length];
                for ( int i = 0; i < this.gameNames.length; ++i )
                {
                    this.gameNames[i] = loc.get( new StringBuffer().append( "GN" ).append( String.valueOf( i + 1 ) ).toString() );
                }
                this.levelLabel = loc.get( "R" );
                // The three wheel captions come from keys CN1 to CN3, in slot order, and render
                // picks one by selection.
                for ( int i = 0; i < this.wheelLabels.length; ++i )
                {
                    this.wheelLabels[i] = loc.get( new StringBuffer().append( "CN" ).append( String.valueOf( i + 1 ) ).toString() );
                }
                loc.close();
                this.loadProgress = 20;
                // A second bundle section for the help list and its three caption texts. The order
                // 0, 1, 2 matches the help-state branches in onKey and setupState.
                loc.load( ( ( GameCanvas )this.canvas ).bundle, "-help" );
                this.helpLabels = new String[3];
                this.helpCaptions = new String[3];
                this.helpLabels[0] = loc.get( "G" );
                this.helpLabels[1] = loc.get( "HTP" );
                this.helpLabels[2] = loc.get( "FH" );
                this.helpCaptions[0] = loc.get( "GC" );
                this.helpCaptions[1] = loc.get( "HTPC" );
                this.helpCaptions[2] = loc.get( "FHC" );
                loc.close();
                this.loadProgress = 40;
                this.backgroundSprite = ( ( GameCanvas )this.canvas ).loadImage( "003", ".jpg" );
                this.frameSprite = ( ( GameCanvas )this.canvas ).loadImage( "005", ".png" );
                this.toggleSprite = ( ( GameCanvas )this.canvas ).loadSprite( "006", ".png", 1, 2 );
                this.iconSprite = ( ( GameCanvas )this.canvas ).loadSprite( "055", ".png", 1, 15 );
                this.titleSprites[0] = ( ( GameCanvas )this.canvas ).loadImage( "009", ".png" );
                this.titleSprites[0].setPosition( ( this.canvas.getWidth() - this.titleSprites[0].width ) / 2, this.titleYs[0] );
                this.helpSprite = ( ( GameCanvas )this.canvas ).loadSprite( "059", ".png", 1, 2 );
                ( ( GameCanvas )this.canvas ).menuView.cursor = ( ( GameCanvas )this.canvas ).loadSprite( "056", ".png", 1, 9 );
            }
            catch ( Exception ex )
            {
                // Any exception is printed and loading continues, so the fields after the failing
                // step stay null.
                ex.printStackTrace();
            }
            this.loadProgress = 60;
            // Music starts only for the main and high-score entry points. onHide and onShow pause
            // and resume it, and the start-state sound toggle stops or replays it.
            this.sounds.load( this.musicFile, null, true );
            this.sounds.play( this.musicFile, -1 );
            this.loadProgress = 80;
        }
        // setupState also refreshes the icon frames, so the second call is repeated work and has
        // no new effect.
        this.setupState( this.currentState );
        this.updateSoundIndexes();
        this.loadProgress = 100;
    }


    /**
     * Prepares the ListPanel contents, the soft keys and any state-specific sprites when a state
     * is entered. The splash and sound-question keys need nothing here, and an unknown key only
     * refreshes the icon frames.
     */
    private void setupState( final String state )
    {
        this.updateSoundIndexes();
        if ( state.equals( this.soundQuestionState ) )
        {
        }
        else if ( state.equals( this.splashState ) )
        {
        }
        else if ( state.equals( MenuScreen.mainState ) )
        {
            // Recomputed on every return to main, because onKey and onCommand can call setLicensed
            // while other states are showing.
            this.menuVariant = ( byte )( ( ( GameCanvas )this.canvas ).licensed ? 0 : 1 );
        }
        else if ( state.equals( this.trialOverState ) )
        {
            String text = null;
            // With trialsUsed at 3 or more only the final message is shown, with a single soft
            // key. Otherwise the remaining count is built in, for example trialsUsed 1 gives "You
            // have 2 times to try the game for free..." with a notice soft key.
            if ( ( ( GameCanvas )this.canvas ).trialsUsed >= 3 )
            {
                text = this.trialOverMessage;
                this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
            }
            else
            {
                text = new StringBuffer().append( this.trialPrefix ).append( 3 - ( ( GameCanvas )this.canvas ).trialsUsed ).append( this.trialSuffix ).toString();
                this.setSoftKeys( GameCanvas.ALERT_NOTICE, null );
            }
            // Same box as menuRect but moved down by a quarter of the screen height minus
            // frameRect[1]. For example, a 320-pixel screen adds 80 - frameRect[1]. This lines the
            // text up with the bounds that render paints for these dialogs.
            this.menuView.setTextItems( text, new int[] { GameCanvas.menuRect[0], GameCanvas.menuRect[1] + (this.canvas.getHeight() / 4 - GameCanvas.frameRect[1]), GameCanvas.menuRect[2], GameCanvas.menuRect[3] }, GameCanvas.scrollRect, false );
        }
        else if ( state.equals( this.areYouSureState ) )
        {
            // Both confirmation dialogs use Yes and No soft keys, which onCommand reads as -6 and
            // -7.
            this.menuView.setTextItems( this.areYouSureText, new int[] { GameCanvas.menuRect[0], GameCanvas.menuRect[1] + (this.canvas.getHeight() / 4 - GameCanvas.frameRect[1]), GameCanvas.menuRect[2], GameCanvas.menuRect[3] }, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_YES, GameCanvas.SOFTKEY_NO );
        }
        else if ( state.equals( this.resetScoresState ) )
        {
            this.menuView.setTextItems( this.resetScoresText, new int[] { GameCanvas.menuRect[0], GameCanvas.menuRect[1] + (this.canvas.getHeight() / 4 - GameCanvas.frameRect[1]), GameCanvas.menuRect[2], GameCanvas.menuRect[3] }, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_YES, GameCanvas.SOFTKEY_NO );
        }
        else if ( state.equals( this.instructionsState ) )
        {
            // Centres the help sprite at headingY 40 and shows its first frame above the wrapped
            // instructions text.
            this.helpSprite.setPosition( this.canvas.getWidth() / 2 - this.helpSprite.width / 2, this.headingY );
            this.helpSprite.setFrame( 0 );
            this.menuView.setItems( this.inLabels, GameCanvas.menuRect, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( this.aboutState ) )
        {
            this.menuView.setItems( this.aboutLabels, GameCanvas.menuRect, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( this.helpState ) )
        {
            // A paged, selectable list. onKey reads selectedGroup 0, 1 or 2 from it to open one of
            // the three caption screens.
            this.menuView.setPagedItems( this.helpLabels, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( this.gameListState ) )
        {
            // The three caption screens show text only. Their second soft key returns to the help
            // list through onCommand.
            this.menuView.setTextItems( this.helpCaptions[0], GameCanvas.menuRect, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, GameCanvas.SOFTKEY_BACK );
        }
        else if ( state.equals( this.howToPlayState ) )
        {
            this.menuView.setTextItems( this.helpCaptions[1], GameCanvas.menuRect, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, GameCanvas.SOFTKEY_BACK );
        }
        else if ( state.equals( this.fhState ) )
        {
            this.menuView.setTextItems( this.helpCaptions[2], GameCanvas.menuRect, GameCanvas.scrollRect, false );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, GameCanvas.SOFTKEY_BACK );
        }
        else if ( state.equals( this.startState ) )
        {
            // The option cursor restarts on the first option each time the start state is entered.
            this.optionIndex = 0;
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( this.levelState ) )
        {
            this.menuView.setPagedItems( this.gameNames, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( this.levelSelectState ) )
        {
            // One entry per level of the chosen game, labelled with the localized level word and a
            // 1-based number, for example "<label> 3" for the third level.
            final String[] names = new String[GameCanvas.levelCounts[this.gameChoice]];
            for ( int idx = 0; idx < names.length; ++idx )
            {
                names[idx] = new StringBuffer().append( this.levelLabel ).append( " " ).append( String.valueOf( idx + 1 ) ).toString();
            }
            this.menuView.setPagedItems( names, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, GameCanvas.SOFTKEY_BACK );
        }
        else if ( state.equals( MenuScreen.highScoreState ) )
        {
            // Shows the high-score table in the tableRect area. It is painted with the high-score
            // heading in render.
            this.menuView.setNumberedItems( GameCanvas.highScores, GameCanvas.tableRect, GameCanvas.scrollRect );
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
        }
        else if ( state.equals( GameCanvas.WHEEL_STATE ) )
        {
            this.setSoftKeys( GameCanvas.SOFTKEY_MENU, null );
            this.wheelBackdrop = ( ( GameCanvas )this.canvas ).loadImage( "010", ".png" );
            this.footer = ( ( GameCanvas )this.canvas ).loadImage( "011", ".png" );
            this.heading = ( ( GameCanvas )this.canvas ).loadImage( "012", ".png" );
            this.titleSprite = ( ( GameCanvas )this.canvas ).loadSprite( "013", ".png", 1, 3 );
            this.selection = 1;
            this.wheelSprites = new GameSprite[3];
            for ( int i = 0; i < this.wheelSprites.length; ++i )
            {
                // Loads the files "014", "015" and "016". Each offset centres its sprite on its
                // slot, for example a 60-pixel sprite gives offsets 0, 90 and 180.
                this.wheelSprites[i] = ( ( GameCanvas )this.canvas ).loadSprite( new StringBuffer().append( "0" ).append( 14 + i ).toString(), ".png", 4, 2 );
                this.wheelOffsets[i] = this.wheelX[i] - this.wheelSprites[i].width / 2;
            }
        }
    }

    /**
     * Advances per-frame animation for the current state: the splash blink counter, the slider
     * movement for the start and main states, and the wheel scroll.
     */
    public final void tick()
    {
        if ( this.currentState.equals( this.splashState ) )
        {
            // The counter runs 0, 1, ..., 8 and then wraps to 0, a cycle of 9 ticks.
            ++this.blinkTimer;
            if ( this.blinkTimer > 8 )
            {
                this.blinkTimer = 0;
            }
        }
        else if ( this.currentState.equals( this.startState ) )
        {
            // slide the menu frame out to the left
            if ( this.slideOffset > -this.canvas.getWidth() )
            {
                // Moves 20 pixels per tick, so a 240-pixel screen takes 12 ticks. The clamp makes
                // the end position exact before input is unlocked.
                this.slideOffset -= 20;
                if ( this.slideOffset <= -this.canvas.getWidth() )
                {
                    this.slideOffset = -this.canvas.getWidth();
                    this.inputLocked = false;
                }
            }
        }
        else if ( this.currentState.equals( MenuScreen.mainState ) )
        {
            // slide the menu frame back in from the left
            if ( this.slideOffset < 0 )
            {
                // Mirrors the start-state slide back to 0, and also unlocks input when it lands.
                this.slideOffset += 20;
                if ( this.slideOffset >= 0 )
                {
                    this.slideOffset = 0;
                    this.inputLocked = false;
                }
            }
        }
        else if ( this.currentState.equals( GameCanvas.WHEEL_STATE ) )
        {
            this.animateWheel();
        }
    }

    /**
     * Picks the start-state icon for each option. Sound on shows frame 8 and off shows 9,
     * vibration on shows 10 and off shows 11, and the reset option always shows 12.
     */
    private void updateSoundIndexes()
    {
        this.iconFrames[0] = ( this.sounds.isEnabled() ? this.iconIds[0] : ( this.iconIds[0] + 1 ) );
        this.iconFrames[1] = ( ( ( GameCanvas )this.canvas ).vibrationOn ? this.iconIds[1] : ( this.iconIds[1] + 1 ) );
        this.iconFrames[2] = this.iconIds[2];
    }

    /**
     * Handles key codes from keys[0] for the current state. Most choices navigate by sending a
     * NetworkEvent that carries the target state key, instead of switching state here directly.
     * Input is dropped entirely while the slider is moving.
     */
    public final void onKey( final int[] keys )
    {
        if ( this.inputLocked ) return;
        if ( this.currentState.equals( this.splashState ) )
        {
            // Any key on the splash screen goes to the main menu.
            this.canvas.send( NetworkEvent.build( GameCanvas.CMD_NAVIGATE, new byte[][] { MenuScreen.mainState.getBytes() } ) );
            this.canvas.playSound( this.clickSound );
        }
        else if ( this.currentState.equals( MenuScreen.mainState ) )
        {
            // Key code -3 steps back through the action row, wrapping from 0 to the last entry.
            // For example, in a 7-entry row index 0 becomes 6. The first arrow is lit until the
            // key is released.
            if ( keys[0] == -3 )
            {
                if ( this.menuIndex > 0 )
                {
                    --this.menuIndex;
                }
                else
                {
                    this.menuIndex = this.mainMenuActions[this.menuVariant].length - 1;
                }
                this.arrowFlags[0] = 1;
                this.arrowFlags[1] = 0;
            }
            else if ( keys[0] == -4 )
            {
                // Key code -4 steps forward with the opposite wrap, so index 6 of 7 becomes 0.
                if ( this.menuIndex < this.mainMenuActions[this.menuVariant].length - 1 )
                {
                    ++this.menuIndex;
                }
                else
                {
                    this.menuIndex = 0;
                }
                this.arrowFlags[0] = 0;
                this.arrowFlags[1] = 1;
            }
            else if ( keys[0] == -5 )
            {
                // Dispatches on the action code stored at menuIndex, not on the index itself, so
                // the same code works in rows of different length.
                switch ( this.mainMenuActions[this.menuVariant][this.menuIndex] )
                {
                case 0:
                {
                    // Start request fields: game and level values from the current levels entry, a
                    // false flag and the last score, all as strings, encoded and sent as command
                    // type 2.
                    final byte[][] fields = new byte[4][0];
                    fields[0] = String.valueOf( GameCanvas.levels[GameCanvas.levelIndex][0] ).getBytes();
                    fields[1] = String.valueOf( GameCanvas.levels[GameCanvas.levelIndex][1] ).getBytes();
                    fields[2] = NetworkEvent.encodeFlag( false );
                    fields[3] = String.valueOf( ( ( GameCanvas )this.canvas ).lastScore ).getBytes();
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_START, NetworkEvent.encode( fields ), null ) );
                    this.canvas.playSound( this.clickSound );
                    break;
                }
                case 1:
                {
                    if ( !( ( GameCanvas )this.canvas ).fullVersion )
                    {
                        // When not the full version, a ready app turns the licensed flag on first,
                        // so the checks below see the updated value.
                        if ( ( ( GameController )( ( GameDisplay )this.canvas ).app ).isReady() )
                        {
                            ( ( GameCanvas )this.canvas ).setLicensed( true );
                        }
                    }
                    // Unlicensed goes to the confirmation dialog. A licensed trial goes to the
                    // trial message while fewer than 3 trials are used, otherwise the session ends
                    // and main is shown again. The full version goes to the instructions.
                    if ( !( ( GameCanvas )this.canvas ).licensed )
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.areYouSureState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    else if ( !( ( GameCanvas )this.canvas ).fullVersion )
                    {
                        if ( ( ( GameCanvas )this.canvas ).trialsUsed < 3 )
                        {
                            this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.trialOverState.getBytes(), new String[] { this.clickSound } ) );
                        }
                        else
                        {
                            ( ( GameController )( ( GameDisplay )this.canvas ).app ).endSession();
                            this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.mainState.getBytes(), new String[] { this.clickSound } ) );
                        }
                    }
                    else
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.instructionsState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    break;
                }
                case 2:
                {
                    // With only one game the game list is skipped: gameChoice is fixed at 0 and
                    // the level list opens directly.
                    if ( GameCanvas.levelCounts.length == 1 )
                    {
                        this.gameChoice = 0;
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.levelSelectState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    else
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.levelState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    break;
                }
                case 3:
                {
                    this.canvas.send( NetworkEvent.build( GameCanvas.CMD_HIGH_SCORES, null ) );
                    this.canvas.playSound( this.clickSound );
                    break;
                }
                case 4:
                {
                    // Locks input before starting the slide, so keys pressed during the
                    // 20-pixel-per-tick animation are ignored until tick clears the lock.
                    this.inputLocked = true;
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.startState.getBytes(), new String[] { this.clickSound } ) );
                    break;
                }
                case 5:
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.helpState.getBytes(), new String[] { this.clickSound } ) );
                    break;
                }
                case 6:
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.aboutState.getBytes(), new String[] { this.clickSound } ) );
                    break;
                }
                case 14:
                {
                    ( ( GameController )( ( GameDisplay )this.canvas ).app ).endSession();
                    // After the session ends, a ready app sets licensed again. Re-entering main
                    // then recomputes menuVariant from that flag.
                    if ( ( ( GameController )( ( GameDisplay )this.canvas ).app ).isReady() )
                    {
                        ( ( GameCanvas )this.canvas ).setLicensed( true );
                    }
                    this.canvas.send( NetworkEvent.build( GameCanvas.CMD_NAVIGATE, new byte[][] { this.mainState.getBytes() } ) );
                    this.canvas.playSound( this.clickSound );
                    break;
                }
                case 7:
                {
                    ( ( GameController )( ( GameDisplay )this.canvas ).app ).showAbout();
                    break;
                }
                }
            }
        }
        else if ( this.currentState.equals( this.startState ) )
        {
            if ( keys[0] == -3 )
            {
                // Wraps over the three options in both directions, for example 0 goes to 2 with
                // key code -3.
                this.optionIndex = ( byte )( ( this.optionIndex == 0 ) ? ( this.soundOptions.length - 1 ) : ( this.optionIndex - 1 ) );
            }
            else if ( keys[0] == -4 )
            {
                this.optionIndex = ( byte )( ( this.optionIndex == this.soundOptions.length - 1 ) ? 0 : ( this.optionIndex + 1 ) );
            }
            else if ( keys[0] == -5 )
            {
                // Option code 2 only opens the reset confirmation and leaves the settings
                // untouched.
                if ( this.soundOptions[this.optionIndex] == 2 )
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.resetScoresState.getBytes(), new String[] { this.clickSound } ) );
                }
                else
                {
                    if ( this.soundOptions[this.optionIndex] == 0 )
                    {
                        // Flips the shared sound setting, then reads the new value back to choose
                        // between replaying the music in a loop and stopping everything.
                        SoundManager.setEnabled( !this.sounds.isEnabled() );
                        if ( this.sounds.isEnabled() )
                        {
                            this.sounds.play( this.musicFile, -1 );
                        }
                        else
                        {
                            this.sounds.stopAll( true );
                        }
                    }
                    else if ( this.soundOptions[this.optionIndex] == 1 )
                    {
                        ( ( GameCanvas )this.canvas ).vibrationOn = !( ( GameCanvas )this.canvas ).vibrationOn;
                    }
                    ( ( GameCanvas )this.canvas ).putSetting( GameCanvas.KEY_SOUND, this.sounds.isEnabled() ? 1 : 0 );
                    ( ( GameCanvas )this.canvas ).putSetting( GameCanvas.KEY_VIBRATION, ( ( GameCanvas )this.canvas ).vibrationOn ? 1 : 0 );
                    ( ( GameCanvas )this.canvas ).saveSettings();
                }
                // Refreshes iconFrames so drawSlider shows the new on or off icon on the next
                // frame.
                this.updateSoundIndexes();
            }
        }
        else if ( this.currentState.equals( this.aboutState ) || this.currentState.equals( this.gameListState ) || this.currentState.equals( this.howToPlayState ) || this.currentState.equals( this.fhState ) || this.currentState.equals( MenuScreen.highScoreState ) )
        {
            // Pure text and table screens only scroll, and leave soft-key handling to onCommand.
            this.menuView.moveSelection( keys );
        }
        else if ( this.currentState.equals( this.helpState ) )
        {
            this.menuView.moveSelection( keys );
            if ( keys[0] == -5 )
            {
                // selectedGroup follows the order of helpLabels: 0, 1 and 2 open the matching
                // caption screens.
                if ( this.menuView.selectedGroup == 0 )
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.gameListState.getBytes(), new String[] { this.clickSound } ) );
                }
                else if ( this.menuView.selectedGroup == 1 )
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.howToPlayState.getBytes(), new String[] { this.clickSound } ) );
                }
                else if ( this.menuView.selectedGroup == 2 )
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.fhState.getBytes(), new String[] { this.clickSound } ) );
                }
            }
        }
        else if ( this.currentState.equals( this.levelState ) )
        {
            this.menuView.moveSelection( keys );
            if ( keys[0] == -5 )
            {
                // The list position becomes the game index used by the level list built in
                // setupState.
                this.gameChoice = this.menuView.selectedGroup;
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.levelSelectState.getBytes(), new String[] { this.clickSound } ) );
            }
        }
        else if ( this.currentState.equals( this.levelSelectState ) )
        {
            this.menuView.moveSelection( keys );
            if ( keys[0] == -5 )
            {
                this.levelChoice = this.menuView.selectedGroup;
                // A locked level is ignored, with no sound and no navigation.
                if ( !( ( GameCanvas )this.canvas ).isUnlocked( GameCanvas.levelOrder[this.gameChoice], this.levelChoice ) )
                {
                    return;
                }
                // sum the level counts of the games listed before the chosen one
                int offset = 0;
                // Stops at the first index whose levelOrder equals the chosen game's entry. For
                // example, with levelCounts {5, 4, 6} and that entry first found at index 2,
                // offset = 5 + 4 = 9, and levelChoice 3 gives levelIndex 12.
                for ( int idx = 0; idx < GameCanvas.levelOrder.length && GameCanvas.levelOrder[this.gameChoice] != GameCanvas.levelOrder[idx]; offset += GameCanvas.levelCounts[idx], ++idx ) {}
                final int levelIndex = offset + this.levelChoice;
                final byte[][] fields = new byte[4][0];
                fields[0] = String.valueOf( GameCanvas.levelOrder[this.gameChoice] ).getBytes();
                fields[1] = String.valueOf( GameCanvas.levels[levelIndex][1] ).getBytes();
                // Unlike the main-menu start, this request sets the flag to true and sends a score
                // of 0.
                fields[2] = NetworkEvent.encodeFlag( true );
                fields[3] = String.valueOf( 0 ).getBytes();
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_START, NetworkEvent.encode( fields ), null ) );
                this.canvas.playSound( this.clickSound );
            }
        }
        else if ( this.currentState.equals( GameCanvas.WHEEL_STATE ) )
        {
            // Keys are ignored until the current scroll finishes, so selection and wheelOffsets
            // never change in the middle of a scroll.
            if ( !this.scrolling )
            {
                // The selection is stored and persisted before the game data is saved and the
                // start request is sent. The start always uses the first levels entry and the last
                // score.
                if ( keys[0] == -5 )
                {
                    ( ( GameCanvas )this.canvas ).character = this.selection;
                    ( ( GameCanvas )this.canvas ).putSetting( GameCanvas.KEY_CHARACTER, String.valueOf( this.selection ) );
                    ( ( GameCanvas )this.canvas ).saveSettings();
                    final byte[][] fields = new byte[4][0];
                    fields[0] = String.valueOf( GameCanvas.levels[0][0] ).getBytes();
                    fields[1] = String.valueOf( GameCanvas.levels[0][1] ).getBytes();
                    fields[2] = NetworkEvent.encodeFlag( false );
                    fields[3] = String.valueOf( ( ( GameCanvas )this.canvas ).lastScore ).getBytes();
                    ( ( GameCanvas )this.canvas ).save( false );
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_START, NetworkEvent.encode( fields ), null ) );
                    this.canvas.playSound( this.clickSound );
                }
                else if ( keys[0] == -4 )
                {
                    this.arrowFlags[0] = 0;
                    this.arrowFlags[1] = 1;
                    this.scrolling = true;
                    this.scrollDirection = 1;
                    // Selection moves down with wrap (1 becomes 0, 0 becomes 2) while the sprites
                    // move toward larger offsets and are drawn mirrored.
                    this.selection = ( ( this.selection - 1 < 0 ) ? (this.wheelOffsets.length - 1) : (this.selection - 1) );
                    this.wheelSprites[0].setMirrored( true );
                    this.wheelSprites[1].setMirrored( true );
                    this.wheelSprites[2].setMirrored( true );
                    this.animState = this.movingState;
                }
                else if ( keys[0] == -3 )
                {
                    this.arrowFlags[0] = 1;
                    this.arrowFlags[1] = 0;
                    this.scrolling = true;
                    this.scrollDirection = -1;
                    // The new value is (old + 1) modulo 3, for example 2 becomes 0, while the
                    // sprites move toward smaller offsets unmirrored.
                    this.selection = ++this.selection % this.wheelOffsets.length;
                    this.wheelSprites[0].setMirrored( false );
                    this.wheelSprites[1].setMirrored( false );
                    this.wheelSprites[2].setMirrored( false );
                    this.animState = this.movingState;
                }
            }
        }
        else if ( this.currentState.equals( this.instructionsState ) )
        {
            this.menuView.moveSelection( keys );
            if ( keys[0] == -5 )
            {
                // Confirming the instructions sends the wheel command with one field, "0".
                final byte[][] fields = new byte[1][];
                fields[0] = String.valueOf( 0 ).getBytes();
                this.canvas.send( NetworkEvent.build( GameCanvas.CMD_WHEEL, fields ) );
                this.canvas.playSound( this.clickSound );
            }
        }
    }

    /**
     * Sends a command-type-1 high-scores event carrying GameCanvas.ROOT_ID as its only field, then
     * plays the click. The intro state's first soft key calls it.
     */
    public final void sendHighScore()
    {
        NetworkEvent.build( MenuScreen.highScoreState, null );
        final byte[][] fields = new byte[1][];
        fields[0] = String.valueOf( GameCanvas.ROOT_ID ).getBytes();
        this.canvas.send( new NetworkEvent( 1, GameCanvas.CMD_HIGH_SCORES, NetworkEvent.encode( fields ), null ) );
        this.canvas.playSound( this.clickSound );
    }

    public final void onDrag( final int[] keys )
    {
    }

    /**
     * Releasing key code -3 or -4 in the main or wheel state clears both arrow flags, so an arrow
     * is highlighted only while its key is held.
     */
    public final void onKeyReleased( final int[] keys )
    {
        if ( ( this.currentState.equals( MenuScreen.mainState ) || this.currentState.equals( GameCanvas.WHEEL_STATE ) ) && ( keys[0] == -3 || keys[0] == -4 ) )
        {
            this.arrowFlags[0] = 0;
            this.arrowFlags[1] = 0;
        }
    }

    /**
     * Handles soft-key commands, where index -6 and -7 name the two soft keys. States are grouped
     * as the sound question, the start state, dialogs and other single-screen states, and the
     * scrolling list states handled in the last branch.
     */
    public final void onCommand( final int index, final String label )
    {
        if ( this.inputLocked ) return;
        if ( this.currentState.equals( this.soundQuestionState ) )
        {
            // Any other index leaves the sound setting unchanged, but every command still moves on
            // to the splash screen.
            if ( index == -6 )
            {
                SoundManager.setEnabled( true );
            }
            else if ( index == -7 )
            {
                SoundManager.setEnabled( false );
            }
            this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.splashState.getBytes(), new String[] { this.clickSound } ) );
        }
        else if ( this.currentState.equals( this.startState ) )
        {
            if ( index == -6 )
            {
                // Locks input while the slider returns. The main-state branch of tick unlocks it
                // when slideOffset reaches 0.
                this.inputLocked = true;
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, MenuScreen.mainState.getBytes(), new String[] { this.clickSound } ) );
            }
        }
        else if ( !this.currentState.equals( this.aboutState ) && !this.currentState.equals( this.helpState ) && !this.currentState.equals( this.gameListState ) && !this.currentState.equals( this.howToPlayState ) && !this.currentState.equals( this.fhState ) && !this.currentState.equals( MenuScreen.highScoreState ) && !this.currentState.equals( this.levelState ) && !this.currentState.equals( this.levelSelectState ) && !this.currentState.equals( this.instructionsState ) )
        {
            // Yes saves with the true argument and resets progress, then goes to the trial message
            // if the app is not ready, or else to the instructions. No returns to main.
            if ( this.currentState.equals( this.areYouSureState ) )
            {
                if ( index == -6 )
                {
                    ( ( GameCanvas )this.canvas ).save( true );
                    ( ( GameCanvas )this.canvas ).resetProgress();
                    if ( !( ( GameController )( ( GameDisplay )this.canvas ).app ).isReady() )
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.trialOverState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    else
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.instructionsState.getBytes(), new String[] { this.clickSound } ) );
                    }
                }
                else
                {
                    this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, MenuScreen.mainState.getBytes(), new String[] { this.clickSound } ) );
                }
            }
            else if ( this.currentState.equals( this.trialOverState ) )
            {
                // Only -6 acts here. Fewer than 3 used trials continue to the instructions, and
                // otherwise a non-full version ends the session and returns to main.
                if ( index == -6 )
                {
                    if ( ( ( GameCanvas )this.canvas ).trialsUsed < 3 )
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.instructionsState.getBytes(), new String[] { this.clickSound } ) );
                        return;
                    }
                    if ( !( ( GameCanvas )this.canvas ).fullVersion )
                    {
                        ( ( GameController )( ( GameDisplay )this.canvas ).app ).endSession();
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, MenuScreen.mainState.getBytes(), new String[] { this.clickSound } ) );
                        return;
                    }
                    return;
                }
            }
            else if ( this.currentState.equals( this.resetScoresState ) )
            {
                // Yes resets progress, sets the best score to Integer.MIN_VALUE as the empty
                // marker, and persists the reached level as 0. Either answer then returns to the
                // start state.
                if ( index == -6 )
                {
                    ( ( GameCanvas )this.canvas ).resetProgress();
                    ( ( GameCanvas )this.canvas ).bestScore = Integer.MIN_VALUE;
                    ( ( GameCanvas )this.canvas ).putSetting( GameCanvas.KEY_REACHED, String.valueOf( 0 ) );
                    ( ( GameCanvas )this.canvas ).putSetting( GameCanvas.KEY_BEST, String.valueOf( ( ( GameCanvas )this.canvas ).bestScore ) );
                    ( ( GameCanvas )this.canvas ).save( true );
                }
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.startState.getBytes(), new String[] { this.clickSound } ) );
            }
            else if ( this.currentState.equals( GameCanvas.WHEEL_STATE ) )
            {
                if ( index == -6 )
                {
                    this.canvas.send( NetworkEvent.build( GameCanvas.CMD_NAVIGATE, new byte[][] { MenuScreen.mainState.getBytes() } ) );
                    this.canvas.playSound( this.clickSound );
                }
            }
            else if ( this.currentState.equals( GameCanvas.SAVE_STATE ) )
            {
                // Encodes the player name as UTF-8. The first fallback retries with the alias
                // "UTF8" and the last uses the platform default encoding, so fields[0] is always
                // set.
                final byte[][] fields = new byte[1][];
                try
                {
                    fields[0] = ( ( GameCanvas )this.canvas ).playerName.getBytes( "UTF-8" );
                }
                catch ( Exception ex )
                {
                    try
                    {
                        fields[0] = ( ( GameCanvas )this.canvas ).playerName.getBytes( "UTF8" );
                    }
                    catch ( Exception ex2 )
                    {
                        fields[0] = ( ( GameCanvas )this.canvas ).playerName.getBytes();
                    }
                }
                // -6 sends the name as a command-type-1 save event. Any other index first either
                // saves scores locally when the app is not ready or sets licensed, then sends a
                // save event built from the same field.
                if ( index == -6 )
                {
                    this.canvas.send( new NetworkEvent( 1, GameCanvas.CMD_SAVE, NetworkEvent.encode( fields ), null ) );
                    this.canvas.playSound( this.clickSound );
                }
                else
                {
                    if ( !( ( GameController )( ( GameDisplay )this.canvas ).app ).isReady() )
                    {
                        ( ( GameCanvas )this.canvas ).saveScores();
                    }
                    else
                    {
                        ( ( GameCanvas )this.canvas ).setLicensed( true );
                    }
                    this.canvas.send( NetworkEvent.build( GameCanvas.CMD_SAVE, fields ) );
                    this.canvas.playSound( this.clickSound );
                }
            }
            else if ( this.currentState.equals( this.introState ) )
            {
                // -6 goes through sendHighScore, and any other index asks for the high scores
                // without the root field.
                if ( index == -6 )
                {
                    this.sendHighScore();
                }
                else
                {
                    this.canvas.send( NetworkEvent.build( GameCanvas.CMD_HIGH_SCORES, null ) );
                    this.canvas.playSound( this.clickSound );
                }
            }
        }
        else
        {
            // In the list and text states -6 always returns to main. -7 goes back one level: from
            // the caption screens to help, and from the level list to the game list, or to main
            // when there is only one game.
            if ( index == -6 )
            {
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, MenuScreen.mainState.getBytes(), new String[] { this.clickSound } ) );
                return;
            }
            if ( !this.currentState.equals( this.gameListState ) && !this.currentState.equals( this.howToPlayState ) && !this.currentState.equals( this.fhState ) )
            {
                if ( this.currentState.equals( this.levelSelectState ) && index == -7 )
                {
                    if ( GameCanvas.levelCounts.length == 1 )
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, MenuScreen.mainState.getBytes(), new String[] { this.clickSound } ) );
                    }
                    else
                    {
                        this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.levelState.getBytes(), new String[] { this.clickSound } ) );
                    }
                }
            }
            else if ( index == -7 )
            {
                this.canvas.send( new NetworkEvent( 2, GameCanvas.CMD_NAVIGATE, this.helpState.getBytes(), new String[] { this.clickSound } ) );
            }
        }
    }

    /**
     * Moves each wheel sprite by scrollStep per tick until it has travelled exactly wheelSpan,
     * wrapping sprites that leave one side around to the other. With a span of 90 and a step of 5,
     * 17 normal steps cover 85 pixels and the 18th moves the final 5.
     */
    private void animateWheel()
    {
        if ( this.scrolling )
        {
            for ( int i = 0; i < this.wheelOffsets.length; ++i )
            {
                // wrap sprites that left the screen around to the other side
                if ( this.wheelOffsets[i] + this.wheelSprites[i].width / 2 < 0 )
                {
                    // A sprite whose centre passed left of 0 is placed as though one span right of
                    // slot 2, at the same distance it had passed slot 0. For example, width 60 and
                    // offset -35 give a centre 35 left of slot 0, so the new centre is 210 + 90 -
                    // 35 = 265 and the offset is 235.
                    this.wheelOffsets[i] = this.wheelSpan - ( this.wheelX[0] - this.wheelOffsets[i] - this.wheelSprites[i].width / 2 ) + this.wheelX[2] - this.wheelSprites[i].width / 2;
                }
                else if ( this.wheelOffsets[i] > this.canvas.getWidth() )
                {
                    // The mirror case: a sprite past the right edge comes back left of slot 0. For
                    // example, width 60 and offset 245 give a centre 65 past slot 2, so the new
                    // centre is 30 - (90 - 65) = 5 and the offset is -25.
                    this.wheelOffsets[i] = this.wheelX[0] - ( this.wheelSpan - ( this.wheelOffsets[i] + this.wheelSprites[i].width / 2 - this.wheelX[2] ) ) - this.wheelSprites[i].width / 2;
                }
                // The last step covers only the remaining distance, so the total is exactly one
                // span and the sprites end on the slots. The state is reset only after the last
                // sprite has moved.
                if ( this.scrollOffset + this.scrollStep >= this.wheelSpan )
                {
                    this.wheelOffsets[i] += this.scrollDirection * ( this.wheelSpan - this.scrollOffset );
                    if ( i == this.wheelOffsets.length - 1 )
                    {
                        this.scrolling = false;
                        this.animState = this.idleState;
                        this.scrollOffset = 0;
                        this.frameIndex = 0;
                    }
                }
                else
                {
                    // frameIndex advances once for each sprite, so it moves three steps per tick,
                    // modulo 4.
                    this.frameIndex = ++this.frameIndex % 4;
                    this.wheelOffsets[i] += this.scrollDirection * this.scrollStep;
                    if ( i == this.wheelOffsets.length - 1 )
                    {
                        // Updated only after the last sprite, so all three sprites read the same
                        // scrollOffset within a tick.
                        this.scrollOffset += this.scrollStep;
                    }
                }
            }
        }
    }

    /**
     * Draws the current state. Every state other than the sound question and the wheel shares the
     * background and first title sprite. The soft-key overlay is drawn last, over everything.
     */
    public final void render( final Graphics graphics )
    {
        final TextRenderer textRenderer = ( ( GameCanvas )this.canvas ).font;
        if ( this.currentState.equals( this.soundQuestionState ) )
        {
            // The sound question shows only its centred label, with no background.
            textRenderer.drawString( graphics, this.soundLabel, this.canvas.getWidth() / 2 - textRenderer.stringWidth( this.soundLabel ) / 2, this.canvas.getHeight() / 2 );
        }
        else if ( this.currentState.equals( GameCanvas.WHEEL_STATE ) )
        {
            this.wheelBackdrop.draw( graphics );
            this.menuView.paintFrameWithCursor( graphics, -1, GameCanvas.frameRect );
            // footer is placed at headingY and heading at footerY, and each is centred
            // horizontally.
            this.footer.setPosition( this.canvas.getWidth() / 2 - this.footer.width / 2, this.headingY );
            this.footer.draw( graphics );
            this.heading.setPosition( this.canvas.getWidth() / 2 - this.heading.width / 2, this.footerY );
            this.heading.draw( graphics );
            this.titleSprite.setFrame( this.selection );
            this.titleSprite.setPosition( ( this.canvas.getWidth() - this.titleSprite.width ) / 2, this.titleY );
            this.titleSprite.draw( graphics );
            graphics.setColor( 0 );
            // Black panel behind the wheel, with the highlight box drawn over it before the
            // sprites.
            graphics.fillRect( this.panelRect[0], this.panelRect[1], this.panelRect[2], this.panelRect[3] );
            graphics.setColor( GameCanvas.barColors[0] );
            graphics.fillRect( this.highlightRect[0], this.highlightRect[1], this.highlightRect[2], this.highlightRect[3] );
            graphics.setColor( 0xFFFFFF );
            graphics.drawRect( this.highlightRect[0], this.highlightRect[1], this.highlightRect[2], this.highlightRect[3] );
            for ( int k = 0; k < this.wheelSprites.length; ++k )
            {
                // Every wheel sprite shows the same frame, taken from the shared animation state.
                this.wheelSprites[k].setFrame( this.animState * 4 + this.frameIndex );
                this.wheelSprites[k].setPosition( this.wheelOffsets[k], this.wheelY );
                this.wheelSprites[k].draw( graphics );
            }
            this.toggleSprite.setFrame( this.arrowFlags[0] );
            this.toggleSprite.setMirrored( true );
            this.toggleSprite.setPosition( this.cursorPositions[0][0], this.cursorPositions[0][1] );
            this.toggleSprite.draw( graphics );
            this.toggleSprite.setFrame( this.arrowFlags[1] );
            this.toggleSprite.setMirrored( false );
            this.toggleSprite.setPosition( this.cursorPositions[1][0], this.cursorPositions[1][1] );
            this.toggleSprite.draw( graphics );
            ( ( GameCanvas )this.canvas ).font.drawString( graphics, this.wheelLabels[this.selection], ( this.canvas.getWidth() - ( ( GameCanvas )this.canvas ).font.stringWidth( this.wheelLabels[this.selection] ) ) / 2, this.textY );
        }
        else
        {
            this.backgroundSprite.draw( graphics );
            this.titleSprites[0].draw( graphics );
            if ( this.currentState.equals( this.splashState ) )
            {
                // the third title sprite blinks
                for ( int k = 0; k < this.titleSprites.length; ++k )
                {
                    // Title sprites 0 and 1 are always drawn. Sprite 2 is drawn while blinkTimer %
                    // 8 is at most 4, which holds for 0 to 4 and for 8, so 6 of every 9 ticks.
                    if ( k < 2 || ( k == 2 && this.blinkTimer % 8 <= 4 ) )
                    {
                        this.titleSprites[k].draw( graphics );
                    }
                }
            }
            else if ( this.currentState.equals( MenuScreen.mainState ) || this.currentState.equals( this.startState ) )
            {
                // Two copies of the slider are drawn one screen width apart. At slideOffset -100
                // on a 240-pixel screen they sit at -100 and 140. The left copy is skipped once it
                // is fully off-screen, and both copies show the icon of the current state.
                if ( this.slideOffset > -this.canvas.getWidth() )
                {
                    this.drawSlider( graphics, this.slideOffset );
                }
                this.drawSlider( graphics, this.slideOffset + this.canvas.getWidth() );
            }
            else if ( this.currentState.equals( this.instructionsState ) )
            {
                this.menuView.paintDefault( graphics, true );
                this.helpSprite.draw( graphics );
            }
            else if ( this.currentState.equals( this.aboutState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.aboutHeading );
            }
            else if ( this.currentState.equals( this.helpState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.helpHeading );
            }
            else if ( this.currentState.equals( this.gameListState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.gameListHeading );
            }
            else if ( this.currentState.equals( this.howToPlayState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.howToPlayHeading );
            }
            else if ( this.currentState.equals( this.fhState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.fhHeading );
            }
            else if ( this.currentState.equals( this.levelState ) || this.currentState.equals( this.levelSelectState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.levelListHeading );
            }
            else if ( this.currentState.equals( MenuScreen.highScoreState ) )
            {
                this.menuView.paintWithCursor( graphics, true, GameCanvas.highScoreHeading );
            }
            else if ( this.currentState.equals( this.areYouSureState ) || this.currentState.equals( this.resetScoresState ) || this.currentState.equals( this.areYouSureState ) || this.currentState.equals( this.trialOverState ) )
            {
                // Dialog bounds span the middle half of the screen height, for example y 80 and
                // height 160 on a 320-pixel screen, matching the text shift in setupState.
                this.menuView.paintBounds( graphics, new int[] { GameCanvas.frameRect[0], this.canvas.getHeight() / 4, GameCanvas.frameRect[2], this.canvas.getHeight() / 2 }, true );
            }
        }
        ( ( GameCanvas )this.canvas ).drawOverlay( graphics, this.leftCommand, this.rightCommand );
    }

    /**
     * Draws the framed menu slot shifted by offset, with its two arrows and the icon for the
     * current option or action.
     */
    private void drawSlider( final Graphics graphics, final int offset )
    {
        // Centred horizontally plus the slide offset, at the fixed frameY.
        this.frameSprite.setPosition( ( this.canvas.getWidth() - this.frameSprite.width ) / 2 + offset, this.frameY );
        this.frameSprite.draw( graphics );
        for ( int index = 0; index < 2; ++index )
        {
            this.toggleSprite.setFrame( this.arrowFlags[index] );
            this.toggleSprite.setMirrored( index == 0 );
            // The first arrow sits one arrow-width inside the left edge of the frame, and the
            // second sits two arrow-widths inside the right edge. For example, a 200-pixel frame
            // with 20-pixel arrows puts them at x + 20 and x + 160. Both are centred vertically.
            this.toggleSprite.setPosition( this.frameSprite.x + this.toggleSprite.width + index * ( this.frameSprite.width - this.toggleSprite.width * 3 ), this.frameSprite.y + ( this.frameSprite.height - this.toggleSprite.height ) / 2 );
            this.toggleSprite.draw( graphics );
        }
        if ( this.currentState.equals( this.startState ) )
        {
            // The start state shows the on or off icon of the selected option. The other state
            // uses the icon paired with the current action code.
            this.iconSprite.setFrame( this.iconFrames[this.optionIndex] );
        }
        else
        {
            this.iconSprite.setFrame( this.altMenuActions[this.menuVariant][this.menuIndex] );
        }
        this.iconSprite.setPosition( this.frameSprite.x + ( this.frameSprite.width - this.iconSprite.width ) / 2, this.frameSprite.y + ( this.frameSprite.height - this.iconSprite.height ) / 2 );
        this.iconSprite.draw( graphics );
    }

    /**
     * Compares references with ==, so an equal key held in a different String object still runs
     * exitState and setupState.
     */
    public final void changeState( final String currentState )
    {
        if ( this.currentState == currentState )
        {
            return;
        }
        this.exitState( this.currentState );
        this.currentState = currentState;
        this.setupState( this.currentState );
    }

    public final void onHide()
    {
        super.onHide();
        // Pauses the music when the screen is hidden, and onShow resumes it.
        this.sounds.pause();
    }

    public final void onShow()
    {
        this.sounds.resume();
    }

    /**
     * The event text is taken as the name of the next state.
     */
    public final void handleMessage( final NetworkEvent networkEvent )
    {
        this.changeState( networkEvent.getText() );
    }

    /**
     * Frees the assets of the current state family and then the shared resources. currentState
     * ends up null, so the state-dispatching methods must not be called on this instance
     * afterwards.
     */
    public final void dispose()
    {
        this.setSoftKeys( null, null );
        // The splash family owns the background and all three title sprites.
        if ( this.currentState.equals( this.splashState ) )
        {
            this.exitState( this.currentState );
            if ( this.backgroundSprite != null )
            {
                this.backgroundSprite.dispose();
                this.backgroundSprite = null;
            }
            for ( int idx = 0; idx < this.titleSprites.length; ++idx )
            {
                this.titleSprites[idx].dispose();
                this.titleSprites[idx] = null;
            }
            this.titleSprites = null;
        }
        else if ( this.currentState.equals( GameCanvas.WHEEL_STATE ) )
        {
            // The wheel state owns the assets loaded in its setupState branch, plus the arrow
            // sprite loaded in loadContent.
            this.wheelBackdrop.dispose();
            this.wheelBackdrop = null;
            this.footer.dispose();
            this.footer = null;
            this.heading.dispose();
            this.heading = null;
            this.titleSprite.dispose();
            this.titleSprite = null;
            for ( int idx = 0; idx < this.wheelSprites.length; ++idx )
            {
                this.wheelSprites[idx].dispose();
                this.wheelSprites[idx] = null;
            }
            this.wheelSprites = null;
            this.toggleSprite.dispose();
            this.toggleSprite = null;
            if ( this.wheelLabels != null )
            {
                for ( int idx = 0; idx < this.wheelLabels.length; ++idx )
                {
                    this.wheelLabels[idx] = null;
                }
                this.wheelLabels = null;
            }
        }
        else if ( this.currentState.equals( MenuScreen.mainState ) || this.currentState.equals( this.levelSelectState ) || this.currentState.equals( this.instructionsState ) || this.currentState.equals( this.introState ) )
        {
            // The main family frees the menu text, the slider sprites and the first title sprite,
            // and returns the cursor sprite that loadContent gave the shared ListPanel.
            this.exitState( this.currentState );
            this.soundLabel = null;
            if ( this.aboutLabels != null )
            {
                for ( int idx = 0; idx < this.aboutLabels.length; ++idx )
                {
                    this.aboutLabels[idx] = null;
                }
                this.aboutLabels = null;
            }
            if ( this.inLabels != null )
            {
                for ( int idx = 0; idx < this.inLabels.length; ++idx )
                {
                    this.inLabels[idx] = null;
                }
                this.inLabels = null;
            }
            if ( this.introLabels != null )
            {
                for ( int idx = 0; idx < this.introLabels.length; ++idx )
                {
                    this.introLabels[idx] = null;
                }
                this.introLabels = null;
            }
            this.areYouSureText = null;
            this.levelLabel = null;
            this.resetScoresText = null;
            this.wheelX = null;
            this.wheelOffsets = null;
            if ( this.helpLabels != null && this.helpCaptions != null )
            {
                for ( int idx = 0; idx < 3; ++idx )
                {
                    this.helpLabels[idx] = null;
                    this.helpCaptions[idx] = null;
                }
                this.helpLabels = null;
                this.helpCaptions = null;
            }
            if ( this.gameNames != null )
            {
                for ( int idx = 0; idx < this.gameNames.length; ++idx )
                {
                    this.gameNames[idx] = null;
                }
                this.gameNames = null;
            }
            this.backgroundSprite.dispose();
            this.backgroundSprite = null;
            this.toggleSprite.dispose();
            this.toggleSprite = null;
            this.frameSprite.dispose();
            this.frameSprite = null;
            this.iconSprite.dispose();
            this.iconSprite = null;
            this.titleSprites[0].dispose();
            this.titleSprites[0] = null;
            ( ( GameCanvas )this.canvas ).menuView.releaseCursor();
        }
        if ( this.helpSprite != null )
        {
            this.helpSprite.dispose();
            this.helpSprite = null;
        }
        // Clears the shared ListPanel and releases every sound before the sound manager reference
        // is dropped.
        this.menuView.reset();
        this.sounds.releaseAll();
        this.sounds = null;
        this.splashState = null;
        this.aboutState = null;
        this.helpState = null;
        this.gameListState = null;
        this.howToPlayState = null;
        this.fhState = null;
        this.startState = null;
        this.levelState = null;
        this.levelSelectState = null;
        this.areYouSureState = null;
        this.resetScoresState = null;
        this.soundQuestionState = null;
        for ( int idx = 0; idx < this.stateList.length; ++idx )
        {
            this.stateList[idx] = null;
        }
        this.stateList = null;
        this.musicFile = null;
        for ( int idx = 0; idx < this.mainMenuActions.length; ++idx )
        {
            this.mainMenuActions[idx] = null;
        }
        this.mainMenuActions = null;
        for ( int idx = 0; idx < this.altMenuActions.length; ++idx )
        {
            this.altMenuActions[idx] = null;
        }
        this.altMenuActions = null;
        this.soundOptions = null;
        this.iconIds = null;
        this.iconFrames = null;
        this.titleYs = null;
        this.arrowFlags = null;
        this.currentState = null;
    }

    /**
     * Clears the soft keys when leaving a state, then drops the sound label or resets the shared
     * ListPanel as the state needs, so the next setupState starts from an empty list.
     */
    private void exitState( final String s )
    {
        this.setSoftKeys( null, null );
        if ( s.equals( this.soundQuestionState ) )
        {
            this.soundLabel = null;
        }
        else if ( s.equals( this.splashState ) )
        {
        }
        else if ( s.equals( MenuScreen.mainState ) )
        {
        }
        else if ( s.equals( this.aboutState ) || s.equals( this.helpState ) || s.equals( this.gameListState ) || s.equals( this.howToPlayState ) || s.equals( this.fhState ) || s.equals( this.levelState ) || s.equals( this.levelSelectState ) || s.equals( this.areYouSureState ) || s.equals( this.instructionsState ) || s.equals( this.introState ) || s.equals( this.trialOverState ) )
        {
            this.menuView.reset();
        }
        else if ( s.equals( this.startState ) )
        {
        }
    }
}
