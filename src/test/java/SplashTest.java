/*
 * Starts the game and, with no key pressed, times the splash phases against the wall clock. It
 * checks that screen 0 moves to splashPhase 1 after more than 4 s, then to the title menu, screen
 * 1, after more than 7 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
    @Test
    public void theLogoThenTheSecondSplashThenTheMenuComeByThemselves() {
        long started = System.currentTimeMillis();
        Game.start();
        assertEquals(0, GameCanvas.screen);
        Game.await("the second splash", () -> (Integer) Game.field(GameCanvas.class, Game.canvas, "splashPhase") == 1);
        long secondSplash = System.currentTimeMillis() - started;
        assertTrue("the logo shows about 5 s, not " + secondSplash, secondSplash > 4000);
        // The second splash still counts as screen 0; only the menu changes the screen.
        assertEquals(0, GameCanvas.screen);
        Game.await("the title menu", () -> GameCanvas.screen == 1);
        long menu = System.currentTimeMillis() - started;
        assertTrue("the menu comes after about 8 s, not " + menu, menu > 7000);
    }
}
