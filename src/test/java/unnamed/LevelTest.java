package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** LevelScreen's flow, on the Runner */
public class LevelTest extends GameTest {
    /** the runner crosses the finish line */
    void win(RunnerScene runner) throws Exception {
        // The key is held until the runner runs, then released once the level has ended.
        canvas.keyPressed(-1);
        waitFor(() -> (Boolean) get(runner, "running"));
        // The game thread runs each frame under the canvas lock, so changes made under it land
        // between frames.
        synchronized (canvas) {
            set(runner, "distance", 26);
            ((Vector<?>) get(runner, "obstacles")).removeAllElements();
        }
        // State 13 is the end of the level.
        waitFor(() -> levelState(runner) == 13);
        canvas.keyReleased(-1);
    }

    @Test
    public void pauseAsksToQuitCancelResumesTheTimerOkGoesToTheMenu() throws Exception {
        // "0,0,1,0" starts runner round 0 in practice.
        RunnerScene runner = play(start(RunnerScene.class, "0,0,1,0"));
        // -6 pauses; the timer stands still until -7 cancels the pause.
        press(-6);
        assertEquals(GameCanvas.CMD_OK, runner.leftCommand);
        long left = runner.timer.getRemaining();
        Thread.sleep(300);
        assertEquals(left, runner.timer.getRemaining());
        press(-7);
        assertTrue(runner.isPlaying());
        Thread.sleep(300);
        assertTrue(runner.timer.getRemaining() < left);
        // Pause, then OK goes to the main menu.
        press(-6);
        press(-6);
        waitForMenu(MenuScreen.mainState);
    }

    @Test
    public void theSecretKeysOfTheModeSetTheCombo() throws Exception {
        RunnerScene runner = play(start(RunnerScene.class, "0,0,1,0"));
        // 49 and 57 are the key codes of '1' and '9'.
        int[] keys = {49, 57, -2, 57};
        for (int i = 0; i < keys.length; i++) {
            assertFalse(runner.comboComplete);
            press(keys[i]);
        }
        assertTrue(runner.comboComplete);
    }

    @Test
    public void aLossAsksToRetryAndCancelGoesToTheMenu() throws Exception {
        // Not practice. A zero timer is a loss, then -5 leads to the retry prompt in state 14.
        RunnerScene runner = play(start(RunnerScene.class, "0,0,0,0"));
        synchronized (canvas) {
            runner.setTimer(0);
        }
        waitFor(() -> levelState(runner) == 13);
        press(-5);
        waitFor(() -> levelState(runner) == 14);
        assertEquals(GameCanvas.CMD_CANCEL, runner.rightCommand);
        press(-7);
        waitForMenu(MenuScreen.mainState);
    }

    /** the board is left as memorised and Done is taken */
    void win(PuzzleScreen puzzle) throws Exception {
        waitFor(() -> (Boolean) get(puzzle, "snapshotTaken"));
        synchronized (canvas) {
            set(puzzle, "phase", (byte) 3);
            set(puzzle, "exitRequested", true);
        }
        waitFor(() -> levelState(puzzle) == 13);
    }

    @Test
    public void theQuizReplaysTheLevelOnAWrongAnswerAndGoesOnOnTheRightOne() throws Exception {
        app.GameController.setReady(true);
        restart();
        // The full version is set by restart; "2,4" is pair 14 in the level list.
        PuzzleScreen puzzle = play(start(PuzzleScreen.class, "2,4,0,0"));
        assertEquals(14, GameCanvas.levelIndex);
        for (boolean right = false; ; right = true) {
            win(puzzle);
            assertTrue((Boolean) get(puzzle, "hasQuestion"));
            press(-5);
            waitFor(() -> levelState(puzzle) == 16);
            press(-5);
            waitFor(() -> levelState(puzzle) == 15);
            int answer = (Integer) get(puzzle, "answerIndex");
            press(-2);
            // The first -2 goes onto the answers. right moves to answer; wrong moves to the next
            // one of four.
            for (int i = 0; i < (right ? answer : (answer + 1) % 4); i++) {
                press(-2);
            }
            press(-5);
            press(-5);
            if (right) {
                break;
            }
            waitFor(() -> levelState(puzzle) == 1);
            assertEquals(-1, canvas.questionState[2]);
            assertEquals(0, puzzle.score);
            // the pool was filled for the first question and gave the second
            assertEquals(6, canvas.questionPool.size());
            play(puzzle);
        }
        next(TileScreen.class, puzzle);
        assertNotEquals(-1, canvas.questionState[2]);
    }

    @Test
    public void theLevelsMenuPlaysAReachedRoundInPracticeThenGoesBackToTheMenu() throws Exception {
        app.GameController.setReady(true);
        restart();
        mainMenu();
        select(2);
        waitForMenu("ar");
        press(-5);
        waitForMenu("ls");
        // Moving down to a level not yet reached and pressing -5 stays in "ls"; -1 moves back up
        // to the reached one.
        press(-2);
        press(-5);
        assertEquals("ls", menuState());
        press(-1);
        press(-5);
        waitFor(() -> screen() instanceof RunnerScene);
        RunnerScene runner = play((RunnerScene) screen());
        assertTrue(runner.practice);
        win(runner);
        // A practice win asks no question.
        assertFalse((Boolean) get(runner, "hasQuestion"));
        press(-5);
        waitForMenu(MenuScreen.mainState);
    }

    void win(MoleGameScreen mole) throws Exception {
        set(mole, "bonusScore", ((int[]) get(mole, "targetScores"))[mole.round]);
        waitFor(() -> levelState(mole) == 13);
    }

    @Test
    public void theTrialChainsModesZeroOneTwoThenOffersToBuyAndTheGameIsOver() throws Exception {
        // save(false) uses a trial play and leaves a saved game. The fill marks each game's
        // question as answered with question 0.
        canvas.save(false);
        java.util.Arrays.fill(canvas.questionState, (byte) 0);
        RunnerScene runner = play(start(RunnerScene.class, "0,0,0,0"));
        win(runner);
        press(-5);
        MoleGameScreen mole = play(next(MoleGameScreen.class, runner));
        // The trial chain adds 5 after the runner and 10 after the mole.
        assertEquals(runner.score + 5, mole.score);
        win(mole);
        press(-5);
        PuzzleScreen puzzle = play(next(PuzzleScreen.class, mole));
        assertEquals(mole.score + 10, puzzle.score);
        win(puzzle);
        press(-5);
        waitForMenu(MenuScreen.mainState);
        assertFalse(canvas.fullVersion);
        // The end of the trial leaves no saved game and a score of 0.
        assertTrue("no saved game", canvas.licensed);
        assertEquals(0, canvas.lastScore);
    }

    @Test
    public void theCampaignCarriesTheScoreOnAndEndsWithTheHighScores() throws Exception {
        app.GameController.setReady(true);
        restart();
        java.util.Arrays.fill(canvas.questionState, (byte) 0);
        // Mole round 3 with 40 points; the next level, round 4, keeps the 40.
        MoleGameScreen mole = play(start(MoleGameScreen.class, "1,3,0,40"));
        win(mole);
        press(-5);
        MoleGameScreen next = next(MoleGameScreen.class, mole);
        assertEquals(4, next.round);
        assertEquals(40, next.score);
        // "4,4" is the last pair, index 19. Its end leads through state 17 to the high scores,
        // with 70 on top of the empty table.
        TileScreen tile = play(start(TileScreen.class, "4,4,0,70"));
        set(tile, "finished", true);
        waitFor(() -> levelState(tile) == 13);
        press(-5);
        waitFor(() -> levelState(tile) == 17);
        press(-5);
        waitForMenu(MenuScreen.highScoreState);
        assertEquals("70", GameCanvas.highScores[0][1]);
        // A finished campaign leaves nothing to continue after a restart.
        assertTrue(restart().licensed);
    }
}
