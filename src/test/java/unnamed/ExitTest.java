package unnamed;

import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        mainMenu();
        // Action 7 is exit; the test waits for the emulator to drop this MIDlet.
        select(7);
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet());
    }
}
