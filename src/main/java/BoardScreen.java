/*
 * Lets the player pick the board size: arrow keys step game.boardColumns and game.boardRows
 * between 3 and the puzzle's own columns and rows, and each step rebuilds the grid through
 * refresh. resetSelection must run on each entry, since it binds board to game.puzzle and saves
 * the size and preview flag that key 1000 and FIRE bring back. paintScrollbar draws the grid's
 * scrollbar, then arrow labels beside its right and bottom edges for each direction still allowed,
 * and the hint centered on top while the first key is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardScreen extends Screen
{
  /** The game state this is working on */
  Game                  game                    = App.game;
  /**
   * Set from game.puzzle in resetSelection; its columns and rows are the upper size limits.
   */
  PuzzleScreen               board;
  /** The hint shown over the board on the first entries */
  Screen                hint;
  /**
   * One sprite reused for all four arrows; paintLabel moves it and picks the frame before each
   * draw.
   */
  Event                 label;
  /** Tells whether the first key event upon entering should be skipped */
  boolean               firstRun;
  boolean               savedPreview;
  int                   savedColumns;
  int                   savedRows;
  /**
   * Decremented on each entry; only entries that find it still positive show the hint, so the
   * first two do.
   */
  int                   hintsLeft               = 2;

  public BoardScreen()
  {
    setButtonsById(0, 1);
    hint = makeDialog(37);
    label = new Event(10);
  }

  final boolean handleAction(int key)
  {
    boolean result = false;

    // The first key after entry is swallowed: any key but 1000 becomes 0, which matches no case,
    // yet is reported handled so the screen repaints without the hint; 1000 still goes on to
    // restore.
    if (firstRun)
    {
      firstRun = false;
      if (result = key != 1000)
      {
        key = 0;
      }
    }

    switch (key)
    {
      case Canvas.UP:

      {
        // Rows never drop below 3; at 3 the up key does nothing and returns false.
        if (game.boardRows > 3)
        {
          game.boardRows--;
          refresh();
          result = true;
        }
      }
      break;

      case Canvas.LEFT:
      {
        if (game.boardColumns > 3)
        {
          game.boardColumns--;
          refresh();
          result = true;
        }
      }
      break;

      // 1000 restores the saved size, then falls through to FIRE to restore the saved preview
      // setting as well.
      case 1000:
      {
        game.boardColumns = savedColumns;
        game.boardRows = savedRows;
      }
      case Canvas.FIRE:
      {
        game.preview = savedPreview;
        break;
      }

      case Canvas.RIGHT:
      {
        // Growth stops at the puzzle's own column count.
        if (game.boardColumns < board.columns)
        {
          game.boardColumns++;
          refresh();
          result = true;
        }
      }
      break;

      case Canvas.DOWN:
      {
        if (game.boardRows < board.rows)
        {
          game.boardRows++;
          refresh();
          result = true;
        }
      }
      break;
    }

    // FIRE and 1000 restore settings but never set result, so they return false and do not
    // repaint.
    if (result)
    {
      markDirty(2);
    }
    return result;
  }

  final void paint(Graphics g)
  {
    board.paint(g);
  }

  /**
   * Frames 0 and 1 are drawn for the column arrows, 2 and 3 for the row arrows.
   */
  final void paintLabel(Graphics gfx, int x, int y, int arrow)
  {
    label.x = x;
    label.y = y;
    label.frame = arrow;
    label.paint(gfx);
  }

  final void paintScrollbar(Graphics g, int ox, int oy)
  {
    // The grid is synced to the chosen size first, so the scrollbar and the edge coordinates below
    // use it.
    board.gridWidth = game.boardColumns;
    board.gridHeight = game.boardRows;

    board.paintScrollbar(g, ox, oy);

    // rx and ry are the grid's right and bottom edges in the current translated space, plus a
    // 2-pixel gap.
    int rx = board.boardX + board.gridWidth * board.cellWidth
        - g.getTranslateX() + 2;
    int ry = board.boardY + board.gridHeight * board.cellHeight
        - g.getTranslateY() + 2;

    int lw = (label.width - Theme.colors.length) / 2;
    int lh = (label.height - Theme.colors.length) / 2;

    // lx is the y of the column arrows and ly the x of the row arrows; two stacked arrows span
    // oy/2 - height to oy/2 + height, centered on oy/2.
    int lx = oy / 2 - label.height;
    int ly = ox / 2 - label.width;

    // With one arrow hidden the other shifts by half its size to stay centered: at 3 columns only
    // the frame 0 arrow at lx + height is drawn, and moving lx up by height/2 puts it at oy/2 -
    // height/2.
    if (game.boardColumns == 3)
    {
      lx = lx - label.height / 2;
    }

    if (game.boardColumns == board.columns)
    {
      lx = lx + label.height / 2;
    }

    if (game.boardColumns > 3)
    {
      paintLabel(g, rx - lw, lx, 1);
    }

    if (game.boardColumns < board.columns)
    {
      paintLabel(g, rx - lw, lx + label.height, 0);
    }

    if (game.boardRows == 3)
    {
      ly = ly - label.width / 2;
    }

    if (game.boardRows == board.rows)
    {
      ly = ly + label.width / 2;
    }

    if (game.boardRows > 3)
    {
      paintLabel(g, ly, ry - lh, 2);
    }

    if (game.boardRows < board.rows)
    {
      paintLabel(g, ly + label.width, ry - lh, 3);
    }

    if (firstRun)
    {
      int hx = (board.width() - hint.width()) / 2;
      int hy = (board.height() - hint.height()) / 2;

      g.translate(hx, hy);
      hint.paintLayers(g, -1);
      g.translate(-hx, -hy);
    }
  }

  /**
   * Rebuilds the board for the new size, then feeds the board's lastKey back through handleAction.
   */
  final void refresh()
  {
    board.setupBoard();
    handleAction(board.lastKey);
  }

  public final void resetSelection()
  {
    board = game.puzzle;
    // Saves the size and preview setting so keys 1000 and FIRE can bring them back; preview is
    // forced on while this screen is open.
    savedPreview = game.preview;
    game.preview = true;
    savedColumns = game.boardColumns;
    savedRows = game.boardRows;

    refresh();
    // The hint overlay and first-key skip happen only on the first two entries.
    if (hintsLeft-- > 0)
    {
      firstRun = true;
    }
    hint.resetSelection();
    setStyle(8, board.styles[8]);
    markDirty(2);
  }
}
