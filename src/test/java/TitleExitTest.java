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
        game.keyPressed(Phone.BACK);
        Phone.waitFor("the MIDlet to end", () -> App.game == null);
        assertEquals(Game.APP_EXIT, game.state);
        assertFalse(game.running);
    }
}
