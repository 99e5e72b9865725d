package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashThenMainMenuOnAKey() throws Exception {
        waitForMenu("sp");
        GameHost splash = screen();
        press(-5);
        waitForMenu(MenuScreen.mainState);
        assertNotSame(splash, screen());
    }
}
