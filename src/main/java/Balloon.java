/**
 * The balloon a pickup sends up over the player's head. paintGame draws it rise pixels above the
 * head; its course done, it leaves canvas.balloons.
 */
public class Balloon
{
    private static final int COURSE = 24; // pixels: two tiles

    private static PuzzleCanvas canvas;

    public int rise;

    public static void init(PuzzleCanvas puzzleCanvas)
    {
        canvas = puzzleCanvas;
    }

    public Balloon(int col, int row)
    {
        // paintGame places the balloon from the player, so the pickup's cell is not kept.
    }

    /** One tick: a pixel higher. */
    public void update()
    {
        rise++;

        if (rise >= COURSE)
        {
            canvas.balloons.removeElement(this);
        }
    }
}
