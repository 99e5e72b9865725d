package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle round 0 in practice, played with the keys: memorise, curtain, set the board, Done. */
public class PuzzleTest extends GameTest {
    /** values each item of row 0 takes: 0..n-1 */
    private static final int[] RANGE = {2, 3, 3, 2};

    /** starts the level and plays it on to the answer phase, when Done is taken */
    private PuzzleScreen answerPhase() throws Exception {
        PuzzleScreen puzzle = play(start(PuzzleScreen.class, "2,0,1,0"));
        waitFor(() -> (Byte) get(puzzle, "phase") == 3 && (Boolean) get(puzzle, "endReached"));
        return puzzle;
    }

    /** down the items, right until each shows the memorised value (the first one `miss` further), then Done */
    private void answer(PuzzleScreen puzzle, int miss) throws Exception {
        byte[] target = ((byte[][]) get(puzzle, "target"))[0];
        byte[] current = ((byte[][]) get(puzzle, "current"))[0];
        for (int i = 0; i < RANGE.length; i++) {
            if (i > 0) {
                press(-2);
            }
            int steps = ((target[i] + (i == 0 ? miss : 0) - current[i]) % RANGE[i] + RANGE[i]) % RANGE[i];
            for (int step = 0; step < steps; step++) {
                press(-4);
            }
        }
        press(-7);
        waitFor(() -> (Byte) get(puzzle, "state") == 13); // the result dialog
    }

    @Test
    public void theMemorisedBoardWinsWithTheTimeLeft() throws Exception {
        PuzzleScreen puzzle = answerPhase();
        answer(puzzle, 0);
        long left = puzzle.timer.getRemaining();
        assertEquals(LevelScreen.RESULT_WIN, (int) (Integer) get(puzzle, "outcome"));
        assertTrue("the answer timer ran: " + left, left > 0 && left < 10000);
        assertEquals(200 + left / 1000 * 10, puzzle.score);
        assertEquals("Round 1 won!\n \nRow 1\nLeft : right\nMiddle left : right\nMiddle right : right\nRight : right\n",
            get(puzzle, "currentText"));
    }

    @Test
    public void oneWrongItemLoses() throws Exception {
        PuzzleScreen puzzle = answerPhase();
        answer(puzzle, 1);
        assertEquals(LevelScreen.RESULT_LOSE, (int) (Integer) get(puzzle, "outcome"));
        assertEquals(0, puzzle.score);
        assertEquals(0, puzzle.lives);
        assertEquals("You lost this round.\n \nRow 1\nLeft : wrong\nMiddle left : right\nMiddle right : right\nRight : right\n",
            get(puzzle, "currentText"));
    }
}
