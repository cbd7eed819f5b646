import static org.junit.Assert.*;

import org.junit.Test;

public class JobsTest
{
    @Test
    public void start()
    {
        Game game = Phone.start();
        assertEquals("Menu", game.screens[Game.SCREEN_MAIN].title);
    }
}
