/*
 * Plays one sprite through a timed frame script and moves it according to its state. Each row of
 * states begins with a base sprite index (column 0), an offset to a second frame set (column 1)
 * and a frame period in ms (column 3). From column 4 come frame numbers, where -1 loops to the
 * index that follows it and -2 chains into the animation state that follows it. startAnimation
 * arms an event toward a target point. advance, gated on App.game.elapsedTime, steps the frame and
 * applies per-state motion, and render draws the event only while it is active.
 */
import javax.microedition.lcdui.Graphics;

public final class Event
{
    /**
     * Row 3 traced: every 100ms it shows frames 0 to 6 of sprite 76, then -1 jumps back to index
     * 0. A row with no -1 or -2, like the last one, deactivates after its final frame.
     */
    final static int[][] states =
    {
        {103, 9, 2, 100,0,1,2,3,4,5,-1,0},
        {103, 9, 2, 100,6,7,8,7,-1,0},
        {76, 12, 1, 100,9,8,7,8,9,10,11,10,-1,0},
        {76, 12, 1, 100,0,1,2,3,4,5,6,-1,0},
        {76, 12, 1, 100,1,6,-1,0},
        {76, 12, 1, 100,3,-1,0},
        {88, 15, 1, 100,0,1,2,3,4,5,-2,7},
        {88, 15, 1, 100,6,6,7,7,8,8,9,9,10,11,-1,0},
        {88, 15, 1, 100,6,7,8,9,8,8,7,7,6,-1,0},
        {88, 15, 1, 100,12,13,14,-1,0},
        {8,4,1,0,0,1,2,3},
    };
    /**
     * Horizontal step per frame for the two firefly states, indexed by state minus
     * EVENT_FIREFLY_RISE and then by frame position i.
     */
    final static int[][] stepsX = {{0,0,2,0,0,0,0,0,3,2},{0,2,0,0,2,0,2,0,0}};
    /**
     * Vertical step per frame, indexed by state minus 2 for the two falling states, then by frame
     * position i.
     */
    final static int[][] stepsY = {{0,1,2,0,0,1,2,0},   {-1,0,0,-1,-1,-1,0}};
    int state, width, height;
    boolean active;
    int[] anim;
    int x, y, targetX, targetY;
    int i, frame, frameOffset;
    /**
     * t is the elapsedTime of the last frame change, which addDelay can push forward. pause
     * records when a waiting frame began and is reset to 0 on every later frame.
     */
    long t, pause;

    public Event(final int state)
    {
        reset();
        setState(state);
    }
    /* end Event */
    public final void reset()
    {
        frameOffset = 0;
        active = false;
    }
    /* end reset */
    public final void paint(Graphics g)
    {
        // These three states draw a 1px grey line from the top edge down to the sprite's centre.
        if (state == Game.EVENT_BRANCH_FALLING || state == Game.EVENT_BRANCH_FALLING_NOT_WORK
         || state == Game.EVENT_BRANCH_FALLING_PLEASE_WAIT)
        {
            g.setColor(0xC0C0C0);
            g.fillRect(x + width/2, 0, 1, y + height/2);
        } /* end if */
        Screen.drawSprite(g, anim[0] + frame, x, y, Graphics.TOP|Graphics.LEFT);
        // While a sprite-76 frame is waiting, two pixels are drawn in alternate 1.5s windows: they
        // show when (elapsedTime − pause)/1500 is even.
        if (anim[0] == 76 && pause != 0 && (App.game.elapsedTime - pause) / 1500 % 2 == 0)
        {
            g.setColor(0x203550);
            g.fillRect(x + 5, y + 6, 1, 1);
            g.fillRect(x + 7, y + 6, 1, 1);
        }
    }
    /* end paint */
    public final void render(Graphics g)
    {
        if (active) paint(g);
    }
    /* end render */
    final void setState(int state)
    {
        this.state = state;
        // EVENT_BRANCH_IDLE (100) keeps its id in this.state but reads row 0 of the table.
        if (state == Game.EVENT_BRANCH_IDLE) state = 0;
        anim = states[state];
        width = Screen.getSpriteWidth(anim[0]);
        height = Screen.getSpriteHeight(anim[0]);
    }
    /* end setState */
    public final void startAnimation(final int state,final int x,final int y)
    {
        reset();
        // Restarting the same state keeps the current frame index instead of rewinding.
        if (this.state != state)
        {
            setState(state);
            i = 0;
            frame = anim[4+i];
        } /* end if */
        targetX = x;
        targetY = y;
        active = true;
        t = 0;
        if (state == Game.EVENT_BRANCH_IDLE
         || state == Game.EVENT_PLAY_SPLASH)
        {
            // Walking states use the second frame set when the target lies to the right. For
            // example, moving from x=10 toward x=50 sets frameOffset to anim[1].
            frameOffset = (this.x < x)? anim[1] : 0;
        } /* end if */
    }
    /* end startAnimation */
    final void addDelay(final int chance, final int ms)
    {
        // When Screen.chance(chance) holds, t moves forward by ms, so the current frame is held
        // that much longer.
        if (Screen.chance(chance)) t += ms;
    }
    /* end addDelay */
    final void advance()
    {
        if (!active) return;
        // A frame changes only after more than anim[3] ms have passed since t.
        if (App.game.elapsedTime - t <= anim[3]) return;
        t = App.game.elapsedTime;
        i++;
        if (4 + i >= anim.length)
        {
            active = false;
            return;
        } /* end if */
        frame = anim[4 + i];
        if (frame == -1)
        {
            // On -1, the next entry is the loop target. i takes that value and frame is re-read
            // from the restarted position.
            i = anim[4+i+1];
            frame = anim[4+i];
        }
        else if (frame == -2) // chain to another animation
        {
            startAnimation(anim[4+i+1], targetX, targetY);
            return;
        } /* end if */
        frame += frameOffset;
        pause = 0;
        switch (state)
        {
            case Game.EVENT_PLAY_SPLASH:
            case Game.EVENT_BRANCH_IDLE:
                if (isMoving())
                {
                    frameOffset = (x < targetX)? anim[1] : 0;
                    x += stepToward(targetX - x);
                    y += stepToward(targetY - y);
                }
                else
                {
                    // Once the walk reaches its target, the idle event switches to the intro
                    // animation at that spot.
                    if (state == Game.EVENT_BRANCH_IDLE) startAnimation(Game.EVENT_BRANCH_INTRO, x, y);
                    else active = false;
                } /* end if */
                break;
            case Game.EVENT_BRANCH_INTRO:
                addDelay(20,2000); // 2s pause
                break;
            case Game.EVENT_BRANCH_FALLING_NOT_WORK:
                if (y <= targetY)
                {
                    addDelay(5,3000);
                    pause = t; // save pause moment
                    y += stepsY[state-2][i];
                }
                else
                {
                    active = false;
                } /* end if */
                break;
            case Game.EVENT_BRANCH_FALLING:
                if (y >= targetY) y += stepsY[state-2][i];
                else active = false;
                break;
            case Game.EVENT_BRANCH_BONUS:
            case Game.EVENT_BRANCH_FALLING_PLEASE_WAIT:
            case Game.EVENT_WATER_ROLL_IN:
                if (y < targetY) y += 8; // 8px/frame
                else active = false;
                break;
            case Game.EVENT_BRANCH_FALLING_BRANCH_PLEASE_WAIT:
                if (i == 4) x += 4;
                break;
            case Game.EVENT_FIREFLY_RISE:
            case Game.EVENT_FIREFLY_RETURN:
                if (i == 0 && Screen.chance(50))
                {
                    state = Game.EVENT_FIREFLY_RISE + Screen.randomInt(2);
                    anim = states[state];
                } /* end if */
                if (x < targetX)
                {
                    x += stepsX[state - Game.EVENT_FIREFLY_RISE][i];
                }
                else
                {
                    x += Theme.colors.length;
                    startAnimation(Game.EVENT_WATER_ROLL_IN, targetX, targetY);
                } /* end if */
                break;
        } /* end switch */
    }
    /* end advance */
    final int stepToward(int d)
    {
        if (d == 0) return 0;
        int v = Math.abs(d);
        int sign = d/v; // + --> 1; - --> -1
        // The step is a tenth of the distance plus one, capped at 5. For d=−23 the result is −3,
        // and for d=80 it is 5.
        v = Math.min(v/10 + 1, 5); // 5px/frame max
        return sign*v;
    }
    /* end stepToward */
    final boolean isMoving() { return !(targetX==x && targetY==y); }
    /* end isMoving */
}
/* end Event */
