import javax.microedition.lcdui.Graphics;

/**
 * An enemy walking its row a tile at a time, canvas.moveDelay ms a step, over background and the
 * player's cell and turning back at anything else. A crate on its cell defeats it: the dying
 * frames play, and then it is gone.
 */
public class Enemy
{
    public static final byte ALIVE = 0;
    private static final byte DYING = 1;
    private static final byte GONE = 2;

    private static PuzzleCanvas canvas;

    public byte state;
    // pixels, map space, always on a tile
    public int[] position = new int[2];

    private int facing; // 0 left, 1 right: the first index of canvas.walkFrames
    private int frame;
    private long lastStep;
    private int playerX;
    private int playerY;

    public static void init(PuzzleCanvas puzzleCanvas)
    {
        canvas = puzzleCanvas;
    }

    public Enemy(int x, int y, byte state)
    {
        position[0] = x;
        position[1] = y;
        this.state = state;
        lastStep = System.currentTimeMillis();
    }

    public void update(int playerX, int playerY)
    {
        this.playerX = playerX;
        this.playerY = playerY;

        if (state == GONE || System.currentTimeMillis() - lastStep < canvas.moveDelay)
        {
            return;
        }

        lastStep = System.currentTimeMillis();

        if (state == DYING)
        {
            frame++;

            if (frame >= canvas.walkFrames[facing][1].length)
            {
                state = GONE;
            }

            return;
        }

        int col = position[0] / 12 + (facing == 0 ? -1 : 1);
        byte cell = canvas.map[col][position[1] / 12];

        if (cell == 6 || cell == 7)
        {
            position[0] = col * 12;
            frame = (frame + 1) % canvas.walkFrames[facing][0].length;
        }
        else
        {
            facing = 1 - facing;
        }
    }

    public boolean touchesPlayer()
    {
        return state == ALIVE && overlaps(playerX, playerY);
    }

    /** Alive with a crate on its cell, standing or moving over it. */
    public boolean isDefeated()
    {
        if (state != ALIVE)
        {
            return false;
        }

        byte cell = canvas.map[position[0] / 12][position[1] / 12];

        if (cell == 0 || cell == 5)
        {
            return true;
        }

        for (int i = 0; i < canvas.crates.size(); i++)
        {
            Crate crate = (Crate) canvas.crates.elementAt(i);

            if (overlaps(crate.x, crate.y))
            {
                return true;
            }
        }

        return false;
    }

    public void defeat()
    {
        state = DYING;
        frame = 0;
        lastStep = System.currentTimeMillis();
    }

    public void draw(Graphics g)
    {
        // walkFrames[facing][0] walks, [facing][1] dies: the state picks the row
        if (state != GONE)
        {
            canvas.walkFrames[facing][state][frame].draw(g, position[0] + canvas.cameraX,
                                                         position[1] + canvas.cameraY);
        }
    }

    private boolean overlaps(int x, int y)
    {
        return Math.abs(position[0] - x) < 12 && Math.abs(position[1] - y) < 12;
    }
}
