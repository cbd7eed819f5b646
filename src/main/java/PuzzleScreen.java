/*
 * Runs a tile-rotation connection puzzle. setupBoard grows a random tree of exits out from the
 * centre tile, scramble turns every tile at random, and the player turns one tile at a time until
 * every tile links back to the centre. update is the clock: it steps tile animations every 100 ms,
 * runs the countdown, normal and won states, drains the score and spawns random overlay effects
 * through tick. Tiles register through addTile when they start animating, and tileList,
 * spriteQueue and removedQueue then carry them to update, paintOverlays and paintLayers. Input
 * only queues a rotation in pendingTile, and the next update applies it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends Screen
  {
  Game game;
  
  int cellWidth;
  int cellHeight;                                                     
  /**
   * Cursor cell in grid coordinates, kept within minX..maxX and minY..maxY.
   */
  int cursorX;
  int cursorY;
  /**
   * Advances once per normal-state update and sets the glow's phase in paintGlow.
   */
  int moveCount;
  int boardX;
  int boardY;
  /**
   * One of the STATE_ constants, or 0 before a board exists and after leaving the won screen.
   */
  int state;
  int score;
  /**
   * Tile the player asked to rotate, or -1; set by handleAction and consumed by the next update.
   */
  int pendingTile;
  /**
   * Tile whose rotation is still animating, or -1; while it is set, new rotations and pulses wait.
   */
  int selectedIndex;
  
  long stateStart;
  /**
   * Time the pause began, or 0 while running.
   */
  long pauseStart;
  /**
   * Time of the next random effect; 0 means none has been scheduled yet.
   */
  long nextTick;
  long lastTick;
  
  /**
   * True while the scramble's rotations play; input is then ignored except key 1000.
   */
  boolean animating;
  boolean reverseSelect;

  /**
   * Tiles whose cell background is cleared at the next paint (flag 0x80).
   */
  Vector spriteQueue = new Vector();
  /**
   * Tiles whose animation ended and whose still image is repainted (flag 0x40).
   */
  Vector removedQueue = new Vector();
  /**
   * Every tile with a running animation; stepped in update and drawn in paintOverlays.
   */
  Vector tileList = new Vector();
  
  Tile [] tiles;
 
  
  int minX;
  int maxX;
  int minY;
  int maxY;
  int tileCount;
  /**
   * Tiles reachable from the centre through matching exits at the last resetTiles; the game is won
   * when this equals tileCount.
   */
  int connectedCount;
  /**
   * Cells that fit the text area, measured in startGame and used by maxTime.
   */
  int columns;
  int rows;
  int gridWidth;
  int gridHeight;
  int lastKey;
  
  static final int STATE_COUNTDOWN = 1;
  static final int STATE_NORMAL    = 2;
  static final int STATE_WON       = 3;
    
  
  static final int CHAR_NONE       = 0;
  static final int CHAR_SPARK      = 4;
  static final int CHAR_WALLY      = 5;
  
  
  /**
   * How many tiles have each type 0..5, counted in setupBoard for findTileOfKind.
   */
  int [] tileKindCounts = new int [6];
                                                                  
 
  public PuzzleScreen ()
    {
    game = App.game;
    setTitle ("");
    setStyle (8, styles[8] + 2);
    }
  
  
  // Repaint tiles whose animation ended, then the background under newly animated ones.
  
  final void paintLayers (Graphics g, int flags)
    {
    int i;
    
    super.paintLayers (g, flags);
    
    // Each queued tile is drawn once and the queue is emptied, so a tile is repainted only after
    // it is queued again.
    if ((flags & 0x40) != 0)
      {
      for (i = 0; i < removedQueue.size(); i++)
        ((Tile)removedQueue.elementAt (i)).paint (g);
      
      removedQueue.removeAllElements();
      }
      
    if ((flags & 0x80) != 0)
      {
      for (i = 0; i < spriteQueue.size(); i++)
        {
        Tile t;
        
        t = (Tile)spriteQueue.elementAt (i);
        // Sprite 1 is drawn at the origin, so only the part inside this tile's cell shows through
        // the clip.
        g.setClip (t.x, t.y, cellWidth, cellHeight);
        drawSprite (g, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
      
      spriteQueue.removeAllElements();
      }
    
    }
  
  
  // Paint animated tiles and cursor.

  final void paintOverlays (Graphics g)
    {
    int i;
    
    // Tile.drawSprite narrows the clip for every tile, so the clip is saved and restored around
    // the loop.
    int [] clip = saveClip (g);
    
    for (i = 0; i < tileList.size(); i++)
      ((Tile)tileList.elementAt (i)).paintAnim (g);

    restoreClip (g, clip);
    
    paintGlow (g);
    super.paintOverlays (g);
    }


  final void paintBody (Graphics g)
    {
    int i;
    int [] clip;
    int inset = styles[8];
    
    // Tile positions already include the inset and title height (see setupBoard), so the origin is
    // moved back by the same amount and restored afterwards.
    g.translate (-inset, -(titleHeight + inset));
    clip = saveClip (g);
    
    for (i = 0; i < tiles.length; i++)
      tiles[i].paint (g);

    restoreClip (g, clip);
    g.translate (inset, titleHeight + inset);
    }


  final void paintScrollbar (Graphics g, int textWidth, int textHeight)
    {
    int inset = styles[8];
    // The origin goes 2 px above and left of the board, and the board size plus 4 is passed,
    // leaving a 2 px margin on each side.
    g.translate (boardX - inset - 2, boardY - (titleHeight + inset) - 2);
    super.paintScrollbar (g, gridWidth * cellWidth + 4, gridHeight * cellHeight + 4);
    g.translate (inset - boardX + 2, titleHeight + inset - boardY + 2);
    }


  // Marching border around the cursor cell.

  final void paintGlow (Graphics g)
    {
    // Hidden outside play and while the scramble runs.
    if (state != STATE_NORMAL || animating) 
      return;
    
    int [] clip = saveClip (g);
    
    int cellX = cursorX * cellWidth - 2;
    int cellY = cursorY * cellHeight - 2;
    
    int stroke = getSpriteWidth (6);
    // time is the phase 0..stroke-1 and move scales it to the vertical sprite; e.g. stroke 8,
    // strokeHeight 6, moveCount 13 gives time 5 and move 3.
    int time = moveCount % stroke;
    int strokeHeight = getSpriteHeight (7);
    int move = strokeHeight * time / stroke;
    
    g.translate (boardX + cellX, boardY + cellY);
    g.setClip (0, 0, cellWidth + 2 + getSpriteWidth (7), cellHeight + 2 + getSpriteHeight (6));

    // Each side draws two copies one stroke apart, so the dashes fill the edge as they slide: the
    // top moves right, the right side down, the bottom left and the left side up, and the border
    // circles clockwise while the clip hides the overhang.
    drawSprite (g, 6, 1 + time - stroke, 0, Graphics.TOP | Graphics.LEFT);
    drawSprite (g, 6, 1 + time, 0, Graphics.TOP | Graphics.LEFT);
    drawSprite (g, 6, (cellWidth + 2) + 1 - time, cellHeight + 2, Graphics.TOP | Graphics.RIGHT);
    drawSprite (g, 6, (cellWidth + 2) - 1 + stroke - (time - 2), cellHeight + 2, Graphics.TOP | Graphics.RIGHT);

    drawSprite (g, 7, 0, 1 - move, Graphics.TOP | Graphics.LEFT);
    drawSprite (g, 7, 0, 1 + strokeHeight - move, Graphics.TOP | Graphics.LEFT);
    drawSprite (g, 7, cellWidth + 2, (cellHeight + 2) + 1 - strokeHeight + move, Graphics.BOTTOM | Graphics.LEFT);
    drawSprite (g, 7, cellWidth + 2, (cellHeight + 2) + 1 + move, Graphics.BOTTOM | Graphics.LEFT);
    
    g.translate (-boardX - cellX, -boardY - cellY);
    
    restoreClip (g, clip);
    }

  
  // Reset state and measure the layout.
  
  final void startGame()
    {
    state = 0;
    title = "";
    updateState();
 
    // Cells are 11x9, the size Tile.drawSprite clips to; a 120 px text width, for instance, gives
    // 10 columns.
    cellHeight = 9;
    cellWidth = 11;
    columns = getTextWidth() / cellWidth;
    rows = getContentHeight() / cellHeight;
    }


  final void updateState()
    {
    // Soft keys: normal and idle gets (9, 8), won gets (42, -1), and every other case, the
    // scramble and countdown included, gets (-1, 8).
    switch (state)
      {
      case STATE_NORMAL:
        if (!animating)
          {
          setButtonsById (9, 8);
          return;
          }
        break;
        
        
      case STATE_WON:
        setButtonsById (42, -1);
        return;
        
        
      case STATE_COUNTDOWN:
        break;
        
        
      default:
      }
    
    setButtonsById (-1, 8);
    }


  final boolean handleAction (int keyCode)
    {
    // Key 1000 always gets through; any other key is dropped while tiles scramble.
    if (animating && keyCode != 1000)
      return true;

    switch (keyCode)
      {
      case Canvas.UP:
        // The cursor wraps: UP at minY jumps to maxY, and the other edges work the same way.
        if (cursorY > minY)
          cursorY--;
        else
          cursorY = maxY;
        
        break;
        
      
      case Canvas.DOWN:
        if (cursorY < maxY)
          cursorY++;
        else
          cursorY = minY;
        
        break;
        
          
      case Canvas.LEFT:
        if (cursorX > minX)
          cursorX--;
        else
          cursorX = maxX;
        
        break;
        
      
      case Canvas.RIGHT:
        if (cursorX < maxX)
          cursorX++;
        else
          cursorX = minX;
        
        break;
        
        
      case 1001:
      case Canvas.FIRE:
        switch (state)
          {
          case STATE_NORMAL:
            // One rotation at a time: ignored while one is queued or still animating.
            if (pendingTile != -1 || selectedIndex != -1 || animating)
              break;
            
            pendingTile = indexOf (cursorX, cursorY);
            // Key 1001 turns the tile the other way.
            reverseSelect = keyCode == 1001;
            break;
          
          
          case STATE_WON:
            state = 0;
            game.nextState = 17;
            break;
          }
        
        break;
        
      
      case 1000:
        // Only this key returns false; every other key returns true.
        return false;
      }

    return true;
    }
  
  
  final void addTile (Tile t)
    {
    // Called by Tile.startAnim when a tile goes from idle to animating.
    tileList.addElement (t);
    spriteQueue.addElement (t);
    markDirty (0x80);
    }
  
  
  final void update()
    {
    int i;
    
    if (pauseStart == 0)
      {
      if (App.game.elapsedTime > lastTick + 100)
        {
        lastTick = App.game.elapsedTime;
        
        if (tileList.size() > 0)
          {
          App.game.requestRepaint();
          
          for (i = 0; i < tileList.size(); i++)
            {
            Tile t;
            
            if (!(t = (Tile)tileList.elementAt (i)).advanceAnim())
              {
              onTileRemoved (t);
              // onTileRemoved may start a new animation on this same tile, which appends it again;
              // removing by position drops only the old entry, and i-- revisits the slot the next
              // element slid into.
              tileList.removeElementAt (i--);
              }
            }
          }
        }
      
      switch (state)
        {
        case STATE_COUNTDOWN:
          // After 3000 ms of countdown the board is scrambled and the score drops to half the time
          // budget.
          if (App.game.elapsedTime - stateStart > 3000)
            {
            state = STATE_NORMAL;
            scramble();
            setScore (durationFor (tileCount) / 2);
            }
          else
            setScore (durationFor (tileCount) / 2 / 3000 * (6000 - (int)(App.game.elapsedTime - stateStart)));
            
          break;
          
          
        case STATE_NORMAL:
          if (animating)
            {
            // The scramble is over once no tile animates; resetTiles marks the tiles linked to the
            // centre and select(true) animates the newly linked ones.
            if (tileList.size() == 0)
              {
              resetTiles();
     
              for (i = 0; i < tiles.length; i++)
                tiles[i].select (true);
              
              animating = false;
              updateState();
              }
            
            break;
            }
          
          // Each update costs 1 point and each rotation 100.
          setScore (score - 1);
          
          if (pendingTile >= 0)
            {
            selectedIndex = pendingTile;
            pendingTile = -1;
            tiles[selectedIndex].rotate (reverseSelect ? -1 : 1);
            // Recomputing at once starts the deselect animation of tiles that just lost their
            // link; newly linked tiles animate only when the rotation ends, in onTileRemoved.
            resetTiles();
            setScore (score - 100);
            
            if (state != STATE_WON)
              Sound.playSound (3);
            }

          if (selectedIndex == -1)
            {
            for (i = 0; i < tiles.length; i++)
              tiles[i].pulse();
            }
          
          tick();
          moveCount++;
          break;
          
          
        case STATE_WON:
          for (i = 0; i < tiles.length; i++)
            tiles[i].activate();

          tick();
          break;
        }
      }
 
    // Runs even while paused.
    super.update();
    }


  final int indexOf (int x, int y)
    {
    // Row-major: (2, 1) on a 5-wide grid is 7.
    return y * gridWidth + x;
    }


  final int findTileOfKind (int kind)
    {
    int i;
    int count = 0;
    int index;
    
    if (tileKindCounts[kind] > 0)
      {
      // Picks the nth tile of that kind at random; with 3 sparks and index 2 it returns the third
      // in scan order. Returns -1 when there are none.
      index = Screen.randomInt (tileKindCounts[kind]);
      
      for (i = 0; i < tiles.length; i++)
        if (tiles[i].type == kind)
          if (count++ == index)
            return i;
      }
    
    return -1;
    }
  
  
  // Board setup.
  
  final void setupBoard()
    {
    int i;
    int centre;
    
    gridWidth = game.boardColumns;
    gridHeight = game.boardRows;
    
    minX = 0;
    minY = 0;
    maxX = gridWidth - 1;
    maxY = gridHeight - 1;
    
    tileCount = gridWidth * gridHeight;

    // The array is reused when the size matches, because setPosition below resets every tile's
    // type, rotation, selection and animation.
    if (tiles == null || tiles.length != tileCount)
      {
      tiles = new Tile[tileCount];
            
      for (i = 0; i < tiles.length; i++)
        tiles[i] = new Tile (i);
      }
    
    centre = centerIndex();
    cursorX = centre % gridWidth;
    cursorY = centre / gridWidth;

    // The board is centred in the text area, and its positions include the inset and title height.
    boardX = styles[8] + (getTextWidth() - gridWidth * cellWidth) / 2;
    boardY = styles[8] + titleHeight + (getContentHeight() - gridHeight * cellHeight) / 2;
    
    for (i = 0; i < tiles.length; i++)
      tiles[i].setPosition (boardX + (i % gridWidth) * cellWidth, boardY + (i / gridWidth) * cellHeight);
   
    
    // Build the connection pattern from the centre.
    
    propagate (centre, centre);

    
    // Mark the centre tile.
    
    tiles[centre].type = CHAR_WALLY;
    
    
    // Count by kind.
    
    for (i = 0; i < 6; i++)
      tileKindCounts[i] = 0;
    
    i = 0;
      
    while (i < tiles.length)
      tileKindCounts[tiles[i++].type]++;
    
    random.setSeed (App.game.elapsedTime);

    stateStart = game.elapsedTime;
    animating = false;
    markDirty (2);
    
    // setPosition left every tile idle, so all three queues are cleared to match.
    tileList.removeAllElements();
    spriteQueue.removeAllElements();
    removedQueue.removeAllElements();
    
    
    // Start game.
    
    selectedIndex = -1;
    pendingTile = -1;
    pauseStart = 0;
    // 10000 per tile, e.g. 250000 for a 5x5 board.
    setScore (durationFor (tileCount));
    
  
    // With preview the solved board stays up for the countdown, and update scrambles it
    // afterwards.
    if (game.preview)
      state = STATE_COUNTDOWN;
    else
      {
      state = STATE_NORMAL;
      scramble();
      }
    
    updateState();
    }


    // Pause / resume.
  
  final void pause()
    {
    // Only the first pause is recorded; a repeated pause keeps the earlier start.
    if (pauseStart == 0)
      pauseStart = game.elapsedTime;
    }
   
   
  final void resume()
    {
    if (pauseStart > 0)
      {
      long delta;
     
      delta = (game.elapsedTime - pauseStart);
      pauseStart = 0;
     
      // Shifting by the pause length keeps the 100 ms step and the countdown from jumping; a pause
      // from 10000 to 12500 adds 2500.
      lastTick += delta;
      stateStart += delta;
      }
    }
  
  
  // Score.
  
  final void setScore (int value)
    {
    score = value;
    
    if (score < 0)
      score = 0;
    
    setTitle (App.getFormattedString (23, 1, Integer.toString (score)));
    }


  // Screen events.
  
  final void tickOverlay (Event event)
    {
    // State 0 with x on screen starts a move to a random spot; states 2 and 5 show overlay 3 at
    // the same x and y -30; other states go to the superclass.
    switch (event.state)
      {
      case 0:
        if (event.x > 0 && event.x < width())
          {
          event.startAnimation (0, randomOffset (width()), randomOffset (height()));
          return;
          }
        break;
        
      
      case 2:
      case 5:
        showOverlay (3, event.x, -30);
        return;
      }
    
    super.tickOverlay (event);
    }

  
  final void onTileRemoved (Tile t)
    {
    // The rotating tile has finished, so newly linked tiles start their select animation, input is
    // accepted again and the win is checked.
    if (t.index == selectedIndex)
      {
      int i;
  
      for (i = 0; i < tiles.length; i++)
        tiles[i].select (true);
  
      selectedIndex = -1;
  
      checkWin();
      }
    
    removedQueue.addElement (t);
    markDirty (0x40);
    }
  
  
  // Spawn some random effects. 
  
  final void tick()
    {
    // Effects come 1000 ms apart after a win; otherwise another 5000 plus randomInt(60000) is
    // added.
    if (nextTick < App.game.elapsedTime)
      {
      long newTime = App.game.elapsedTime + 1000;
      
      if (state != STATE_WON)
        newTime += 5000 + Screen.randomInt (60000);
      
      // The first call only schedules the next time and spawns nothing.
      if (nextTick != 0)
        {
        int i;
        int type;
        
        type = Screen.randomInt (3);
  
        switch (type)
          {
          case 0:
            if (!overlays[0].active)
              {
              int x;
              int y;
              int place;
              int span;
              
              x = 0;
              y = 0;
              span = 0;
              
              // Place 0 is beside a random soft key at the cursor's height, 1 just below the board
              // and 2 just above it; span is how far right the overlay's target lies.
              switch (place = Screen.randomInt (3))
                {
                case 0:
                  y = getCursorY();
                  i = Screen.randomInt (2);
  
                  // An empty soft key spawns nothing but still waits for the next tick.
                  if (buttons[i] == null)
                    {
                    nextTick = newTime;
                    return;
                    }
                  
                  if (i == 0)
                    {
                    x = 0;
                    span = 9 + getButtonWidth (0) - 4;
                    }
                  else
                    {
                    span = 9 + getButtonWidth (1);
                    x = width() - span;
                    }
                  
                  break;
                
                
                case 1:
                case 2:
                  x = boardX - 2;
                  span = gridWidth * cellWidth + Theme.colors.length + 4;
                  
                  if (place == 1)
                    {
                    y = boardY + gridHeight * cellHeight - overlays[0].height + 2;
                    }
                  else
                    {
                    y = boardY - Theme.colors.length - overlays[0].height - 2;
                    }
                  
                  break;
                }
              
              showOverlay (6, x, y);
              
              overlays[0].targetX = x + span;
              overlays[0].targetY = height();
              }
          
            break;
            
          
          case 1:
            // After a win the effect appears over a random spark tile, but only once its
            // activation has finished and while overlay 2 is not in state 100.
            if (state == STATE_WON)
              {
              int index;
              
              if ((index = findTileOfKind (CHAR_SPARK)) >= 0)
                if (tiles[index].lastAnim == 4)
                  if (overlays[2].state != 100)
                    showOverlay (100, tiles[index].x + cellWidth / 2 - 10, tiles[index].y + cellHeight / 2 - 18);
              
              break;
              }
            
            showOverlay (0, Screen.randomInt (getTextWidth()), Screen.randomInt (getContentHeight()));
            break;
            
            
          case 2:
            // chance(70) picks overlay 2, otherwise 5; y is at least a third of the content height
            // down.
            showOverlay (chance (70) ? 2 : 5, Screen.randomInt (getTextWidth()), getContentHeight() / 3 + Screen.randomInt (getContentHeight() * 2 / 3));
            break;
          }
        }
      
      nextTick = newTime;
      }
    }

  
  // Time limits and board generation.
  
  final int durationFor (int tiles)
    {
    return tiles * 10000;
    }

  
  final int maxTime()
    {
    // Budget for the largest board that fits the text area.
    return durationFor (columns * rows);
    }

  
  /**
   * Random depth-first walk: each free neighbour, in random order, is linked to the origin and
   * then walked from. The direction of sourceIndex is ORed in too, so the tile also opens back to
   * where the walk came from. A tile with no free neighbour ends as a dead end facing its source;
   * entered from the west, mask 1000 gives type 4, rotation 3, opening W.
   */
  final void propagate (int originIndex, int sourceIndex)
    {
    Tile origin = tiles[originIndex];
    int [] neighbours = freeNeighbors (originIndex, sourceIndex);
    int nextIndex;
  
    // Stopping at three exits keeps every tile's mask away from 1111, which shapes maps to -1.
    for (int i = 0; i < neighbours.length; i++)
      {
      nextIndex = neighbours[i];
      
      // Stop once this tile has three exits.
      if (origin.type == 3)
        return;
  
      // Checked again because a deeper branch may already have claimed this neighbour.
      if (nextIndex != -1)
        if (tiles[nextIndex].type == CHAR_NONE)
          {
          connect (originIndex, sourceIndex, nextIndex);
          propagate (nextIndex, originIndex);
          }
      }
  
    // A leaf links back to its source only; at the centre with no free neighbour, source equals
    // origin and the mask stays 0.
    if (origin.type == CHAR_NONE)
      connect (originIndex, sourceIndex, -1);
    }
  
  
  final int directionBetween (int originIndex, int destinationIndex)
    {
    // A diff of 1 puts the destination to the west and a diff of gridWidth one row up. The result
    // is 0 for a negative index, the same tile or a non-adjacent one. A diff of 1 across a row
    // break is not caught here, so callers check the row.
    if (destinationIndex >= 0)
      {
      int diff;
  
      if ((diff = originIndex - destinationIndex) == 1)
        return Tile.CONNECTION_W;
      
      if (diff == -1)
        return Tile.CONNECTION_E;
      
      if (diff == gridWidth)
        return Tile.CONNECTION_N;
      
      if (diff == -gridWidth)
        return Tile.CONNECTION_S;
      }
  
    return 0;
    }
  
  
  /**
   * upIndex is the tile the walk came from and downIndex the next one; either may be -1 or the
   * tile itself, which adds no exit.
   */
  final void connect (int originIndex, int upIndex, int downIndex)
    {
    Tile origin = tiles[originIndex];
    int connections = origin.openMask();
    int shape;
  
    // Shapes accumulate: the existing open mask is kept and the new exits are ORed in, then looked
    // up in Tile.shapes.
    shape = connections | directionBetween (originIndex, upIndex);
    shape = shape | directionBetween (originIndex, downIndex);
    origin.setShape (shape);
    }


  final int [] neighbors (int originIndex)
    {
    // The N, E, S, W order matches Tile.bitMasks, so entry i pairs with bitMasks[i]; entries may
    // lie off the grid or wrap rows.
    return new int []
      {
      originIndex - gridWidth, // N
      originIndex + 1,     // E
      originIndex + gridWidth, // S
      originIndex - 1      // W
      };
    }
  

  final int [] freeNeighbors (int originIndex, int sourceIndex)
    {
    int [] free;
    int [] neighbours;
    boolean [] untried;
    int count;
   
    int x;
    int y;
   
    neighbours = neighbors (originIndex);
    free = new int [] {-1, -1, -1, -1};
    untried = new boolean [] {true, true, true, true};
   
    count = 0;
   
    // Directions are drawn at random until each of the four has been tried once, which gives a
    // random order; free keeps valid neighbours in draw order, with -1 in rejected slots.
    while (true)
      {
      int pick;
     
      pick = Screen.randomInt (4);
     
      if (untried[pick])
        {
        int i;
        
        untried[pick] = false;
        i = neighbours[pick];
        
        x = i % gridWidth;
        y = i / gridWidth;
        
        // Rejects an east or west step into another row, a cell off the grid, a tile already
        // shaped, and the source. On a 5-wide grid at index 4, east is 5 on row 1; north is -1,
        // and -1 % 5 is -1 in Java, below minX.
        if (((Tile.bitMasks[pick] == Tile.CONNECTION_E || Tile.bitMasks[pick] == Tile.CONNECTION_W) && originIndex / gridWidth != y) ||
            x < minX || x > maxX || y < minY || y > maxY || tiles[i].type != CHAR_NONE || i == sourceIndex)
          neighbours[pick] = -1;
        else
          free[count] = i;

        if (++count >= 4)
          break;
        }
      }

    return free;
    }
  
  
  final void scramble()
    {
    int length;
    int i;
    int count;
    
    animating = true;
    Sound.playSound (1);
   
    for (i = 0; i < tiles.length; i++)
      tiles[i].selected = false;
   
    tiles[centerIndex()].selected = true;
    length = Tile.bitMasks.length;
    
    for (i = 0; i < tiles.length; i++)
      {
      // A count of 0 becomes a full turn of 4, which keeps the rotation but still animates, so
      // every shaped tile moves.
      if ((count = Screen.randomInt (length * 2 + 1) - length) == 0)
        count = length;
      
      tiles[i].rotate (count);
      // A random start delay staggers the tiles.
      tiles[i].setDelay (Screen.randomInt (length * 2));
      }
    }
  
  
  final int centerIndex()
    {
    // On a 5x4 grid: 2 + 1 * 5 = 7.
    return (maxX + minX) / 2 + (maxY + minY) / 2 * gridWidth;
    }
  
  
  final void resetTiles()
    {
    int i;
   
    // Each tile's selected becomes wasSelected and is cleared; the walk then marks reachable
    // tiles, and select(false) animates the ones that were linked and no longer are.
    for (i = 0; i < tiles.length; i++)
      tiles[i].commitSelect();
   
    i = centerIndex();
    connectedCount = countConnected (i, i);
   
    for (i = 0; i < tiles.length; i++)
      tiles[i].select (false);
    }
  
  
  final void checkWin()
    {
    if (connectedCount == tileCount)
      {
      state = STATE_WON;
      nextTick = App.game.elapsedTime + 1000;
      updateState();
      Sound.playSound (2);
      }
    }
  

  /**
   * Depth-first count of tiles reachable from index whose exits match on both sides; selected
   * marks visited tiles, so a loop is not counted twice. Returns 0 when index has no opening back
   * toward sourceIndex.
   */
  final int countConnected (int index, int sourceIndex)
    {
    int [] next;
    int i;
    int count;
   
    count = 0;
   
    if ((next = connectedNeighbors (index, sourceIndex)) != null)
      {
      count++;
     
      tiles[index].selected = true;
     
      for (i = 0; i < next.length; i++)
        if (next[i] >= 0 && !tiles[next[i]].selected)
          count += countConnected (next[i], index);
      }
   
    return count;
    }
  
               
  final int [] connectedNeighbors (int index, int sourceIndex)
    {
    Tile t;
    int [] neighbours;
    int connections;
    int sourceBit;
    int pos;
   
    t = tiles[index];
    connections = t.openMask();
   
    // sourceBit is 0 at the root, where index equals sourceIndex, so the root is always accepted.
    if (((sourceBit = directionBetween (index, sourceIndex)) & connections) == 0 && sourceBit != 0)
      return null;
   
    // The back-link is taken out so the walk does not return along it; the check above means the
    // bit is either set or zero.
    connections -= sourceBit;
    neighbours = neighbors (index);
   
    pos = index / gridWidth;
    
    for (int i = 0; i < neighbours.length; i++)
      {
      int index2;
     
      index2 = neighbours[i];
      
      // A neighbour is kept only if this tile opens toward it, it lies on the grid and, for east
      // or west, it is on the same row.
      if ((connections & Tile.bitMasks [i]) == 0 ||
          ((Tile.bitMasks [i] == Tile.CONNECTION_E || Tile.bitMasks [i] == Tile.CONNECTION_W) && pos != index2 / gridWidth) ||
           index2 % gridWidth < minX || index2 % gridWidth > maxX || index2 / gridWidth < minY || index2 / gridWidth > maxY)
        neighbours[i] = -1;
      }
   
    return neighbours;
    }
  }
