package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RunnerTest extends GameTest {
    /** Runner round 0 in practice, through intro, keys and go, until it plays; up is held from then on */
    RunnerScene run() throws Exception {
        RunnerScene scene = play(start(RunnerScene.class, "0,0,1,0"));
        canvas.keyPressed(-1);
        waitFor(() -> (Boolean) get(scene, "running"));
        return scene;
    }

    @Test
    public void reachingTheFinishWinsWithTheTimeBonus() throws Exception {
        RunnerScene scene = run();
        int before;
        synchronized (canvas) {
            set(scene, "distance", 26);
            ((Vector<?>) get(scene, "obstacles")).removeAllElements();
            before = scene.score;
        }
        waitFor(() -> levelState(scene) == 13);
        assertEquals(LevelScreen.RESULT_WIN, ((Integer) get(scene, "outcome")).byteValue());
        long left = scene.timer.getRemaining();
        assertTrue(left > 140000);
        assertEquals(before + 100 + (int) (left * 5 / 1000), scene.score);
    }

    @Test
    public void aCrashWithLessThanFiveSecondsLeftLosesAndTheRetryRestartsTheRun() throws Exception {
        RunnerScene scene = run();
        int before;
        synchronized (canvas) {
            scene.setTimer(4000);
            scene.timer.play();
            // a car right in front of the runner (96,250 .. 144,300), nearest row
            ((Vector<int[]>) get(scene, "obstacles")).addElement(new int[] {5, 0, 1000, 2400, 0, 1, 0, 0});
            before = scene.score;
        }
        long start = System.currentTimeMillis();
        waitFor(() -> ((Integer) get(scene, "outcome")) != 0);
        // the crash took 5 of the 4 seconds left: the round is lost at once, not when the clock runs out
        assertTrue(System.currentTimeMillis() - start < 2000);
        waitFor(() -> levelState(scene) == 13);
        canvas.keyReleased(-1);
        assertEquals(LevelScreen.RESULT_LOSE, ((Integer) get(scene, "outcome")).byteValue());
        assertEquals(0L, scene.timer.getRemaining());
        assertEquals(before, scene.score);
        press(-5);
        press(-6);
        waitFor(() -> levelState(scene) == 1);
        assertEquals(600, get(scene, "distance"));
        assertEquals(150000L, scene.timer.getRemaining());
    }
}
