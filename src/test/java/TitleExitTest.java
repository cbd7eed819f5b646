import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14 from the title; it ends the MIDlet, so it runs in a JVM of its own. */
public class TitleExitTest
{
    @Test
    public void exitFromTheTitle()
    {
        Game game = Phone.start();
        assertEquals(Game.SCREEN_TITLE, game.state);
        // Back on the title exits; this needs a JVM of its own, because Phone starts App only
        // once.
        game.keyPressed(Phone.BACK);
        // The MIDlet ends inside changeState, just before state takes the exit state.
        Phone.waitFor("the MIDlet to end", () -> App.game == null && game.state == Game.APP_EXIT);
        // The game loop stops as well as the MIDlet.
        assertFalse(game.running);
    }
}
