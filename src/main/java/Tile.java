/*
 * Holds one board cell: a shape made of a type and a quarter-turn rotation, a screen position,
 * whether the cell links to the centre, and a running animation. openings turns a type and
 * rotation into an exit mask, and shapes does the reverse. startAnim registers the tile with the
 * puzzle screen, which calls advanceAnim each step until it returns false. paint draws the still
 * image and paintAnim the current animation frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Tile
  {
  static final int CONNECTION_N = 1;
  static final int CONNECTION_E = 2;
  static final int CONNECTION_S = 4;
  static final int CONNECTION_W = 8;

  static final int [] bitMasks =
    {
    Tile.CONNECTION_N,
    Tile.CONNECTION_E,
    Tile.CONNECTION_S,
    Tile.CONNECTION_W
    };

  /**
   * Rows are types 1..5 (row is type - 1) and columns rotations 0..3; each rotation turns the
   * exits a quarter turn clockwise, e.g. corner N|W, N|E, S|E, S|W.
   */
  static final int [] [] openings = {
    {
      Tile.CONNECTION_N | Tile.CONNECTION_W, 
      Tile.CONNECTION_N | Tile.CONNECTION_E, 
      Tile.CONNECTION_S | Tile.CONNECTION_E, 
      Tile.CONNECTION_S | Tile.CONNECTION_W
    }
    , 
    {
      Tile.CONNECTION_E | Tile.CONNECTION_W, 
      Tile.CONNECTION_N | Tile.CONNECTION_S, 
      Tile.CONNECTION_E | Tile.CONNECTION_W, 
      Tile.CONNECTION_N | Tile.CONNECTION_S
    }
    , 
    {
      Tile.CONNECTION_N | Tile.CONNECTION_E | Tile.CONNECTION_W, 
      Tile.CONNECTION_N | Tile.CONNECTION_E | Tile.CONNECTION_S, 
      Tile.CONNECTION_S | Tile.CONNECTION_E | Tile.CONNECTION_W, 
      Tile.CONNECTION_N | Tile.CONNECTION_S | Tile.CONNECTION_W
    }
    , 
    {
      Tile.CONNECTION_N, 
      Tile.CONNECTION_E, 
      Tile.CONNECTION_S, 
      Tile.CONNECTION_W
    }
    , 
    {
      Tile.CONNECTION_N, 
      Tile.CONNECTION_E, 
      Tile.CONNECTION_S, 
      Tile.CONNECTION_W
    }
    };


  /**
   * Inverse of openings, with the row comments reading W S E N left to right: 1001 is N|W and
   * gives type 1, rotation 0.
   */
  static final int [] [] shapes =
    {
    {  -1,-1 }, //0000
    { 4,0 }, //0001
    { 4,1 }, //0010
    { 1,1 }, //0011
    { 4,2 }, //0100
    { 2,1 }, //0101
    { 1,2 }, //0110
    { 3,1 }, //0111
    { 4,3 }, //1000
    { 1,0 }, //1001
    { 2,0 }, //1010
    { 3,0 }, //1011
    { 1,3 }, //1100
    { 3,3 }, //1101
    { 3,2 }, //1110
    {  -1,-1 }, //1111
    };

  public int type;
  public int rotation;
  public int index;
  public int x;
  public int y;

  /**
   * Whether the latest walk from the centre reached this tile; wasSelected keeps the value from
   * before that walk, for select to compare.
   */
  public boolean selected;
  public boolean wasSelected;

  /**
   * Index into animTable of the running animation, or -1; lastAnim keeps a finished activation (3
   * or 4) so paint shows its last frame.
   */
  int animation;
  int animStep;
  int animBase;
  int animRot;
  int animLength;
  int animDelay;
  int lastAnim;

  public Tile (int tileIndex)
    {
    index = tileIndex;
    }


  final void setPosition (int new_x, int new_y)
    {
    // Clears shape, selection and animation so setupBoard can rebuild the board.
    setState (0, 0);
    x = new_x;
    y = new_y;
    selected = true;
    animation = -1;
    lastAnim = -1;
  }


  final void rotate (int amount)
    {
    int rotBy;

    if (type == 0)
      return;

    // A negative turn updates rotation before startAnim and a positive one after, so animRot is
    // the lower rotation and the frames run from old to new. Rotation 2 with amount -1 becomes 1,
    // and the backward steps draw rotation 2, then 1.
    if ((rotBy = amount % bitMasks.length) < 0)
      rotation = (rotation + rotBy + bitMasks.length) % bitMasks.length;

    startAnim (0, amount);

    if (amount > 0)
      rotation = (rotation + rotBy) % bitMasks.length;
  }


  final void setState (int newType, int newRotation)
    {
    type = newType;
    rotation = newRotation;
  }


    /**
     * Returns the connection mask for the tile at its current rotation.
     *
     **/
  final int openMask()
    {
    // Type 0 and anything outside 1..5, such as -1, have no exits.
    if (type < 1 || type > 5)
      return 0;
    else
      return openings[type - 1][rotation];
  }


  final void setShape (int shape)
    {
    // The mask indexes shapes, giving the type and rotation whose openings match; masks 0 and 15
    // map to -1.
    setState (shapes[shape][0], shapes[shape][1]);
  }


  final void commitSelect()
    {
    wasSelected = selected;
    selected = false;
  }


  final void select (boolean all)
    {
    // Plays only a change since commitSelect, in one direction per call: select(false) animates
    // lost links and select(true) gained ones.
    if (selected != wasSelected)
    if (selected == all)
      {
      startAnim (1, selected ? 1 : -1);
      animDelay = 0;
      }
  }

final void setDelay (int delay)
    {
    animDelay = delay;
  }


  final void startAnim (int index, int steps)
    {
    int [] data;

    data = animTable[index];

    // An idle tile joins the puzzle's tileList; a running lower-numbered animation wins, so a
    // rotation is never replaced by a selection or a pulse.
    if (animation == -1)
      {
      App.game.puzzle.addTile (this);
      }
    else if (animation < index)
      return;

    // Rotation runs 4 frames plus 3 for each extra quarter turn, so 4 turns take 13 frames.
    animLength = data[2] + (Math.abs (steps) - 1) * data[4];

    // Restarting the same animation keeps its step, so a reversed selection continues from its
    // current frame.
    if (animation != index)
      animStep = steps > 0 ? 0 : animLength - 1;

    animation = index;

    if (steps < 0)
      animLength *= -1;

    animBase = baseOffsets[type] + data[1];
    animRot = rotation;
    // The delay is cleared here, so callers set any delay after startAnim.
    animDelay = 0;
  }


  static final int [] baseOffsets =
    {
    -1, 13, 28, 23, 5, 8
  };


  /**
   * Columns: sprite base, offset added to the type's base, frame count, step direction, and frames
   * per quarter turn; with 0xffff the rotation never changes.
   */
  static final int [] [] animTable =
    {
    { 121, 0, 4, 1, 3, }, // Rotation
    { 121, 0, 3, -1, 0xffff, }, // Selection
    { 121, -2, 3, -1, 0xffff, }, // Pulse
    { 121, -5, 2, -1, 0xffff, }, // Activation
    { 12, -baseOffsets[4], 16, 1, 0xffff, }, // Activation
  };


    /**
     * Advances this tile's animation.
     *
     * @return true while the animation is still running.
     **/
  public final boolean advanceAnim()
    {
    boolean forward;

    // The delay runs out before any step is taken.
    if (animDelay-- > 0)
      return true;

    if (animation != -1 && animLength != 0)
      {
      forward = animLength > 0;
      animStep += forward ? 1 : -1;

      // Animation 4 waits two extra calls between frames.
      if (animation == 4)
        animDelay = 2;

      if ( ! (forward && animStep < animLength) && ! (! forward && animStep >= 0))
        {
        if (animation == 4 || animation == 3)
          lastAnim = animation;

        // A pulse bounces: at its end it steps back and replays backward, then ends.
        if (animation == 2 && forward)
          {
          animStep--;
          startAnim (2, -1);
          return true;
          }
        else
          animation = -1;
        }
      else
        return true;
      }
    else
      animation = -1;

    return false;
  }


  public final void pulse()
    {
    if (selected && animation == -1)
    if (type == 3 || type == 4)
    {
      startAnim (2, 1);
      delayAnim (50, 20);
      }
  }


  public final void activate()
    {
    if (animation == -1)
    if (lastAnim == -1)
      {
      if (type == 3)
        {
        startAnim (3, 1);
        delayAnim (10, 10);
        }

      if (type == 4)
        {
        startAnim (4, 1);
        delayAnim (10, 50);
        }
      }
  }


  public final void delayAnim (int inc, int max)
    {
    animDelay = inc + Screen.randomInt (max);
  }


  public final void setDelayDirect (int delay)
    {
    animDelay = delay;
  }


  public final void paint (Graphics g)
    {
    int animNum;
    int [] d;
    int offset;

    if (lastAnim != -1)
      {
      animNum = lastAnim;
      d = animTable[animNum];
      // Last frame of the finished activation; animation 3 on type 3 gives 23 - 5 - 1 = 17.
      offset = baseOffsets[type] + d[1] + d[3] * (d[2] - 1);
      drawSprite (g, d[0], offset, rotation);
      return;
      }

    if (type != 0 && animation == -1)
      {
      int imgBase = 121;
      // Linked tiles other than type 5 use the image 2 offsets lower, which is also the last
      // selection frame.
      int dx = baseOffsets[type] + (selected && type != 5 ? -2 : 0);

      drawSprite (g, imgBase, dx, rotation);
      }
  }


  public final void paintAnim (Graphics g)
    {
    int [] a;
    int pos;

    a = animTable [animation];
    // pos / a[4] adds quarter turns during a rotation, and pos % a[4] picks the frame within one.
    pos = animStep * a[3];

    drawSprite (g, a[0], animBase + pos % a[4],
                         (animRot + pos / a[4]) % bitMasks.length);
  }


  final void drawSprite (Graphics g, int base, int offset, int frame)
    {
    g.setClip (x, y, 11, 9);

    // Four sprites per offset, one for each rotation.
    Screen.drawSprite (g, base + 4 * offset + frame, x, y, Graphics.TOP |
                                                      Graphics.LEFT);
  }
  }
