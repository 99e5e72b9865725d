package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Mole, round 1 in practice, as the canvas runs it: a lit hole is hit with its key, 1, 3, 7 or 9. */
public class MoleTest extends GameTest {
    private static final int[] HOLE_KEYS = {'1', '3', '7', '9'};
    private static final int CLICKING = 4;
    private static final int DIALOG = 13;

    private MoleGameScreen play() throws Exception {
        return play(start(MoleGameScreen.class, "1,0,1,0"));
    }

    private int litHole(MoleGameScreen mole) throws Exception {
        waitFor(() -> (Integer) get(mole, "moleState") == CLICKING);
        return (Integer) get(mole, "currentSlot");
    }

    @Test
    public void hittingTheLitHoleUpToTheTargetWins() throws Exception {
        MoleGameScreen mole = play();
        set(mole, "bonusScore", 190); // 19 of the 20 hits round 1 asks for
        press(HOLE_KEYS[litHole(mole)]);
        waitFor(() -> (Byte) get(mole, "state") == DIALOG);
        assertEquals(10, mole.score);
        assertEquals(LevelScreen.RESULT_WIN, ((Integer) get(mole, "outcome")).byteValue());
    }

    @Test
    public void anArmScoresOnceThoughItsKeyIsPressedAgain() throws Exception {
        MoleGameScreen mole = play();
        Method attack = MoleGameScreen.class.getDeclaredMethod("setState", int.class);
        attack.setAccessible(true);
        synchronized (canvas) {
            attack.invoke(mole, 7); // an arm reaches out
        }
        int arm = (Integer) get(mole, "armIndex");
        press(arm == 0 ? -3 : -4);
        press(arm == 0 ? -3 : -4);
        assertEquals(arm == 0 ? 15 : 10, mole.score);
    }

    @Test
    public void threeMissedHolesLose() throws Exception {
        MoleGameScreen mole = play();
        for (int miss = 1; miss <= 3; miss++) {
            press(HOLE_KEYS[(litHole(mole) + 1) % 4]); // the wrong hole
            press(-5); // back to rest, so the gauge stays empty
            int misses = miss;
            waitFor(() -> (Integer) get(mole, "missCount") == misses || (Byte) get(mole, "state") == DIALOG);
        }
        waitFor(() -> (Byte) get(mole, "state") == DIALOG);
        assertEquals(0, mole.score);
        assertEquals(LevelScreen.RESULT_LOSE, ((Integer) get(mole, "outcome")).byteValue());
    }
}
