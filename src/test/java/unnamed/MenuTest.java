package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.GameController;

public class MenuTest extends GameTest {
    @Test
    public void carouselCyclesTheTrialItemsAndShowsThePressedArrow() throws Exception {
        mainMenu();
        byte[] arrows = (byte[]) get(screen(), "arrowFlags");
        // arrowFlags[1] is set while -4 is held and cleared on release.
        canvas.keyPressed(-4);
        waitFor(() -> arrows[1] == 1);
        canvas.keyReleased(-4);
        waitFor(() -> arrows[1] == 0);
        // The trial carousel order. After seven moves it is back at 3, and one -3 moves back to 1.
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
        // Keys are ignored until the options menu unlocks its input.
        waitFor(() -> !(Boolean) get(screen(), "inputLocked"));
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        options();
        // Turns sound and vibration off, then goes back to the main menu.
        press(-5);
        press(-4);
        press(-5);
        press(-6);
        waitForMenu(MenuScreen.mainState);
        // The static flag is set back on, so only load can turn it off again.
        SoundManager.setEnabled(true);
        restart();
        assertFalse(new SoundManager().isEnabled());
        assertFalse(canvas.vibrationOn);
    }

    @Test
    public void resetAsksFirstThenClearsProgressAndBestScore() throws Exception {
        // Progress is set first so that reset has something to clear.
        GameCanvas.levelIndex = 7;
        canvas.lastScore = 300;
        canvas.bestScore = 900;
        options();
        // The first time -7 answers No and keeps the progress; the second time -6 answers Yes and
        // clears it.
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
        waitForMenu("hp");
        synchronized (canvas) {
            screen().render(Image.createImage(240, 320).getGraphics());
        }
        GameSprite heading = canvas.menuView.cursor;
        assertEquals(GameCanvas.panelBounds[1] + heading.height, heading.y); // inside the frame, below its top
        // The topics in list order: topic i is i moves down.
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
    public void theListPanelFitsItsFramesAndPagesToTheirLines() throws Exception {
        mainMenu();
        ListPanel panel = canvas.menuView;
        int line = canvas.font.getLineHeight();
        String[] many = new String[20];
        for (int i = 0; i < many.length; i++) {
            many[i] = "Item " + i;
        }
        synchronized (canvas) {
            // a menu frame beside a picture is as tall as its two lines
            Image image = Image.createImage(240, 320);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // A frame height of 0 is fitted to the two items.
            panel.paintMenu(g, new int[] {10, 10, 200, 0}, canvas.loadSprite("056", ".png", 1, 9), new String[] {"One", "Two"}, true);
            // With 14 px lines, for example, this is 30 px. The frame's last row is white and the
            // row below it is black.
            int height = 2 * (line + 2) - 2;
            int[] edge = new int[2];
            image.getRGB(edge, 0, 1, 10, 10 + height - 1, 1, 2);
            assertEquals(0xFFFFFF, edge[0] & 0xFFFFFF);
            assertEquals(0, edge[1] & 0xFFFFFF);

            // a new list starts at its top, though the last one was scrolled to its end
            panel.setPagedItems(many, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true);
            for (int i = 0; i < many.length; i++) {
                panel.moveSelection(new int[] {-2});
            }
            assertTrue((Integer) get(panel, "firstRow") > 0);
            panel.setPagedItems(new String[] {"One", "Two"}, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true);
            assertEquals(0, get(panel, "firstRow"));
            assertEquals(0, get(panel, "innerOffset"));

            // a new row spacing resizes the page of a paged list, smaller and back
            panel.setPagedItems(many, GameCanvas.menuRect, GameCanvas.menuCursorSize, GameCanvas.scrollRect, true);
            int[] spacings = {12, 2};
            for (int i = 0; i < spacings.length; i++) {
                panel.setRowSpacing(spacings[i]);
                // The page is the frame height over the line pitch; with 14 px lines, 150/26 gives
                // 5, then 150/16 gives 9.
                int page = GameCanvas.menuRect[3] / (line + spacings[i]);
                assertEquals(page, get(panel, "pageSize"));
                panel.paintBounds(g, GameCanvas.panelBounds, true);
                for (int down = 0; down < many.length; down++) {
                    panel.moveSelection(new int[] {-2}); // the larger page then takes in the rows above
                }
            }
        }
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        mainMenu();
        select(6);
        waitForMenu("ab");
        // The about text ends with the MIDlet version from the jad.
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
        // Action 14 is buy. Unpaid, it returns to the main menu; once paid, it opens the full
        // version.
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
        // The first trial new game shows the "hkbp" notice with OK. Then -3 moves the wheel, and
        // the wheel must stop before -5 starts the runner.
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
        assertEquals(2, ((LevelScreen) screen()).getCharacter());
        // Starting the game used one trial play, and it was stored.
        assertEquals(1, restart().trialsUsed);
        mainMenu();
        // With three plays used, a prompt comes first, and the notice then offers Menu instead of
        // OK.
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
        // The saved level 5 is mole round 0. levelIndex is cleared so that only the restart's load
        // can set it back.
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
