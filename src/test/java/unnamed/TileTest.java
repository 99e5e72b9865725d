package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TileScreen (game mode 4) as the canvas runs it: the goal wins with the time bonus, the train catches, a replay starts afresh. */
public class TileTest extends GameTest {
    private TileScreen play(String event) throws Exception {
        return play(start(TileScreen.class, event));
    }

    /** the walk to the last column is long: start next to it, step onto it */
    private void reachGoal(TileScreen tile) throws Exception {
        set(tile, "cursorCell", new int[] {0, 14});
        press(-4);
        waitFor(() -> (Integer) get(tile, "outcome") == LevelScreen.RESULT_WIN);
    }

    @Test
    public void theLastColumnWinsWithTheTimeBonus() throws Exception {
        TileScreen tile = play("4,0,1,0");
        press(-4);
        assertEquals("a tile stands right of the start: aimed at, not walked onto", 0, ((int[]) get(tile, "cursorCell"))[1]);
        press(-3);
        reachGoal(tile);
        long remaining = tile.timer.getRemaining();
        assertTrue(remaining > 290000 && remaining < 300000);
        assertEquals(180.0 * remaining / 300000, tile.score, 1);
    }

    @Test
    public void theTrainCatchesAPlayerWhoStandsStill() throws Exception {
        TileScreen tile = play("4,3,1,0");
        waitFor(() -> (Integer) get(tile, "outcome") == LevelScreen.RESULT_LOSE);
        assertTrue("caught, not out of time", tile.timer.getRemaining() > 290000);
        assertEquals(0, tile.lives);
        waitFor(() -> levelState(tile) == 13);
    }

    @Test
    public void aWrongAnswerReplaysTheLevelFromTheStart() throws Exception {
        TileScreen tile = play("4,4,0,0");
        reachGoal(tile);
        waitFor(() -> levelState(tile) == 13);
        set(tile, "answerIndex", -1);
        for (int i = 0; i < 5; i++) {
            press(-5);
        }
        waitFor(() -> levelState(tile) == 1);
        for (int i = 0; i < 3; i++) {
            press(-5);
        }
        waitFor(tile::isPlaying);
        Thread.sleep(300);
        assertTrue("the replay is not won at once", tile.isPlaying());
        assertEquals(LevelScreen.RESULT_DRAW, tile.getResult());
        assertEquals(0, ((int[]) get(tile, "cursorCell"))[1]);
    }
}
