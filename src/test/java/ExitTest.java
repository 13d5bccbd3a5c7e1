/*
 * Checks that the title menu's exit entry shuts the MIDlet down: it must be destroyed, clear its
 * static instance, and be dropped by the emulator, which then holds no context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitOnTheTitleMenuDestroysTheMidlet() {
        Game.startAtTitle();
        MyMIDlet midlet = MyMIDlet.instance;
        assertSame(Game.canvas, Display.getDisplay(midlet).getCurrent());
        // Left from the first entry wraps round to index 5, the last one.
        Game.tap(Game.left);
        assertEquals(5, GameCanvas.menuIndex);
        Game.tap(Game.fire);
        Game.await("the MIDlet destroyed", () -> MyMIDlet.instance == null);
        // The host drops a MIDlet's context once it reports notifyDestroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
