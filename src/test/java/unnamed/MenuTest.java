package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.GameController;

public class MenuTest extends GameTest {
    @Test
    public void carouselCyclesTheTrialItemsAndShowsThePressedArrow() throws Exception {
        mainMenu();
        byte[] arrows = (byte[]) get(screen(), "arrowFlags");
        canvas.keyPressed(-4);
        waitFor(() -> arrows[1] == 1);
        canvas.keyReleased(-4);
        waitFor(() -> arrows[1] == 0);
        int[] trial = {3, 4, 5, 6, 14, 7, 1};
        for (int i = 0; i < trial.length; i++) {
            assertEquals(trial[i], action());
            press(-4);
        }
        press(-3);
        assertEquals(1, action());
    }

    private void options() throws Exception {
        mainMenu();
        select(4);
        waitForMenu("st");
        waitFor(() -> !(Boolean) get(screen(), "inputLocked"));
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        options();
        press(-5);
        press(-4);
        press(-5);
        press(-6);
        waitForMenu(MenuScreen.mainState);
        SoundManager.setEnabled(true);
        restart();
        assertFalse(new SoundManager().isEnabled());
        assertFalse(canvas.musicOn);
    }

    @Test
    public void resetAsksFirstThenClearsProgressAndBestScore() throws Exception {
        GameCanvas.levelIndex = 7;
        canvas.lastScore = 300;
        canvas.bestScore = 900;
        options();
        press(-3);
        press(-5);
        waitForMenu("ray");
        press(-7);
        waitForMenu("st");
        assertEquals(7, GameCanvas.levelIndex);
        press(-3);
        press(-5);
        waitForMenu("ray");
        press(-6);
        waitForMenu("st");
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(0, canvas.lastScore);
        assertEquals(Integer.MIN_VALUE, canvas.bestScore);
    }

    @Test
    public void helpOpensEachTopicAndGoesBack() throws Exception {
        mainMenu();
        select(5);
        String[] topics = {"gl", "htp", "fh"};
        for (int i = 0; i < topics.length; i++) {
            waitForMenu("hp");
            for (int down = 0; down < i; down++) {
                press(-2);
            }
            press(-5);
            waitForMenu(topics[i]);
            press(-7);
        }
        waitForMenu("hp");
        press(-6);
        waitForMenu(MenuScreen.mainState);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        mainMenu();
        select(6);
        waitForMenu("ab");
        assertTrue(String.join(" ", (String[]) get(screen(), "aboutLabels")).endsWith(" 1.0.0"));
    }

    @Test
    public void highScoresAreReachedThroughTheCanvas() throws Exception {
        mainMenu();
        select(3);
        waitForMenu(MenuScreen.highScoreState);
    }

    @Test
    public void buyKeepsTheTrialWhileUnpaidAndOpensTheFullVersionWhenBought() throws Exception {
        mainMenu();
        select(14);
        waitForMenu(MenuScreen.mainState);
        assertFalse(canvas.fullVersion);
        GameController.setReady(true);
        select(14);
        waitFor(() -> canvas.fullVersion);
    }

    @Test
    public void newGameInTheTrialCountsEachPlayUntilThree() throws Exception {
        mainMenu();
        select(1);
        waitForMenu("hkbp");
        assertEquals(GameCanvas.ALERT_NOTICE, screen().leftCommand);
        press(-6);
        waitForMenu("in");
        press(-5);
        waitForMenu(GameCanvas.WHEEL_STATE);
        press(-3);
        waitFor(() -> !(Boolean) get(screen(), "scrolling"));
        press(-5);
        waitFor(() -> screen() instanceof RunnerScene);
        assertEquals(2, ((LevelScreen) screen()).getStage());
        assertEquals(1, restart().trialsUsed);
        mainMenu();
        canvas.trialsUsed = 3;
        select(1);
        waitForMenu("ays");
        press(-6);
        waitForMenu("hkbp");
        assertEquals(GameCanvas.SOFTKEY_MENU, screen().leftCommand);
        press(-6);
        waitForMenu(MenuScreen.mainState);
    }

    @Test
    public void continueStartsTheSavedLevelWithItsScoreAfterARestart() throws Exception {
        GameCanvas.levelIndex = 5;
        canvas.lastScore = 120;
        canvas.save(false);
        GameCanvas.levelIndex = 0;
        restart();
        mainMenu();
        select(0);
        waitFor(() -> screen() instanceof MoleGameScreen);
        assertEquals(120, ((LevelScreen) screen()).score);
        assertEquals(5, GameCanvas.levelIndex);
    }
}
