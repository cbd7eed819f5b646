import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardScreen extends Screen
{
  /** The game state this is working on */
  Game                  game                    = App.game;
  PuzzleScreen               board;
  /** Page header */
  Screen                header;
  Event                 label;
  /** Tells whether the first key event upon entering should be skipped */
  boolean               firstRun;
  boolean               savedFlag;
  int                   savedX;
  int                   savedY;
  int                   countdown               = 2;

  public BoardScreen()
  {
    configure(0, 1);
    header = getScreen(37);
    label = new Event(10);
  }

  final boolean handleKey(int key)
  {
    boolean result = false;

    if (firstRun)
    {
      firstRun = false;
      // The first key after entering is consumed only to clear the overlay; any key except 1000
      // becomes 0 and reports handled.
      if (result = key != 1000)
      {
        key = 0;
      }
    }

    switch (key)
    {
      case Canvas.UP:

      {
        // Width and height stay between 3 and the board's column and row counts.
        if (game.height > 3)
        {
          game.height--;
          refresh();
          result = true;
        }
      }
      break;

      case Canvas.LEFT:
      {
        if (game.width > 3)
        {
          game.width--;
          refresh();
          result = true;
        }
      }
      break;

      // 1000 restores the saved size, then falls through to case 8 to restore the saved edit mode
      // as well.
      case 1000:
      {
        game.width = savedX;
        game.height = savedY;
      }
      case 8:
      {
        game.editMode = savedFlag;
        break;
      }

      case Canvas.RIGHT:
      {
        if (game.width < board.columns)
        {
          game.width++;
          refresh();
          result = true;
        }
      }
      break;

      case Canvas.DOWN:
      {
        if (game.height < board.rows)
        {
          game.height++;
          refresh();
          result = true;
        }
      }
      break;
    }

    if (result)
    {
      invalidate(2);
    }
    return result;
  }

  final void paint(Graphics g)
  {
    board.paint(g);
  }

  final void paintLabel(Graphics gfx, int x, int y, int arrow)
  {
    label.x = x;
    label.y = y;
    label.direction = arrow;
    label.paint(gfx);
  }

  final void paintContent(Graphics g, int ox, int oy)
  {
    board.gridWidth = game.width;
    board.gridHeight = game.height;

    board.paintContent(g, ox, oy);

    int rx = board.boardX + board.gridWidth * board.cellWidth
        - g.getTranslateX() + 2;
    int ry = board.boardY + board.gridHeight * board.cellHeight
        - g.getTranslateY() + 2;

    int lw = (label.width - Theme.colors.length) / 2;
    int lh = (label.height - Theme.colors.length) / 2;

    // The coordinates are swapped between axes, so the width labels use oy and the height labels
    // use ox.
    int lx = oy / 2 - label.height;
    int ly = ox / 2 - label.width;

    // At either size limit only one arrow is drawn, so it is moved half a label to stay centred.
    if (game.width == 3)
    {
      lx = lx - label.height / 2;
    }

    if (game.width == board.columns)
    {
      lx = lx + label.height / 2;
    }

    if (game.width > 3)
    {
      paintLabel(g, rx - lw, lx, 1);
    }

    if (game.width < board.columns)
    {
      paintLabel(g, rx - lw, lx + label.height, 0);
    }

    if (game.height == 3)
    {
      ly = ly - label.width / 2;
    }

    if (game.height == board.rows)
    {
      ly = ly + label.width / 2;
    }

    if (game.height > 3)
    {
      paintLabel(g, ly, ry - lh, 2);
    }

    if (game.height < board.rows)
    {
      paintLabel(g, ly + label.width, ry - lh, 3);
    }

    if (firstRun)
    {
      int hx = (board.width() - header.width()) / 2;
      int hy = (board.height() - header.height()) / 2;

      g.translate(hx, hy);
      header.paintOverlay(g, -1);
      g.translate(-hx, -hy);
    }
  }

  final void refresh()
  {
    board.setupBoard();
    // Replays the board's last key through this screen's own key handling after rebuilding the
    // board.
    handleKey(board.lastKey);
  }

  public final void enter()
  {
    board = game.board;
    // Saves the size and edit mode so keys 1000 and 8 can bring them back; edit mode is forced on
    // while this screen is open.
    savedFlag = game.editMode;
    game.editMode = true;
    savedX = game.width;
    savedY = game.height;

    // The header overlay and first-key skip happen only on the first two entries.
    if (countdown-- > 0)
    {
      firstRun = true;
    }
    header.enter();
    refresh();
    setColor(8, board.colorTable[8]);
    invalidate(2);
  }
}
