import javax.microedition.lcdui.Canvas;

/**
 * A crate on the move: it takes the crate standing in cell (col,row) one cell in dir (the Canvas
 * codes DOWN, RIGHT, LEFT), pixel by pixel, and goes on falling while the cell below is
 * background or the player. While it moves, the level image holds background where it was, and
 * the map background or, for a pushed crate, the player; on arrival its tile goes into both.
 */
public class Crate
{
    private static final int SPEED = 3; // pixels a tick; the player walks 2

    private static PuzzleCanvas canvas;

    // pixels, map space
    public int x;
    public int y;
    // boardTiles index: the cell's code, 0 or 5
    public byte tile;

    private int dir;
    private boolean moving;
    // A pushed crate leaves its cell to the player who pushes it.
    private boolean pushed;

    public static void init(PuzzleCanvas puzzleCanvas)
    {
        canvas = puzzleCanvas;
    }

    public Crate(int col, int row, int dir)
    {
        this.dir = dir;
        x = col * 12;
        y = row * 12;
        tile = canvas.map[col][row];
        // the player who pushes it stands in the cell behind it
        pushed = dir != Canvas.DOWN && canvas.playerPos[1] == y
            && canvas.playerPos[0] == x + (dir == Canvas.LEFT ? 12 : -12);
        canvas.crates.addElement(this);
    }

    /** One tick of movement. */
    public void update()
    {
        if (!moving)
        {
            moving = true;
            canvas.map[x / 12][y / 12] = (byte) (pushed ? 7 : 6);
            canvas.boardTiles[6].draw(canvas.levelGraphics, x, y);

            if (!pushed)
            {
                // what rested on this cell may fall after it
                canvas.dropCrates(x / 12, y / 12);
            }
        }

        if (dir == Canvas.DOWN)
        {
            y += SPEED;
        }
        else
        {
            x += (dir == Canvas.RIGHT) ? SPEED : -SPEED;
        }

        if (x % 12 == 0 && y % 12 == 0)
        {
            arrive(x / 12, y / 12);
        }
    }

    private void arrive(int col, int row)
    {
        canvas.map[col][row] = tile;
        canvas.boardTiles[tile].draw(canvas.levelGraphics, x, y);

        if (row + 1 < canvas.mapRows && (canvas.map[col][row + 1] == 6 || canvas.map[col][row + 1] == 7))
        {
            // falls on from this cell
            dir = Canvas.DOWN;
            moving = false;
            pushed = false;
        }
        else
        {
            canvas.crates.removeElement(this);
        }
    }

    /** A falling crate that overlaps the player. */
    public boolean hitsPlayer()
    {
        return dir == Canvas.DOWN && Math.abs(x - canvas.playerPos[0]) < 12
            && Math.abs(y - canvas.playerPos[1]) < 12;
    }
}
