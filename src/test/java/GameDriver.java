import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the game in MicroEmulator's headless launcher, as the README runs it, and drives it:
 * with the game's own clock, or with that clock stopped and the test ticking updateState itself.
 */
public class GameDriver
{
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;

    static PuzzleCanvas canvas;

    static PuzzleCanvas start() throws Exception
    {
        if (canvas == null)
        {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128",
                "128", "--appclassloader", "system", "GameMidlet"});

            for (int i = 0; i < 400 && !(display().getCurrent() instanceof PuzzleCanvas); i++)
            {
                Thread.sleep(50);
            }

            canvas = (PuzzleCanvas) display().getCurrent();
        }

        return canvas;
    }

    /** Starts the game, stops its clock and begins level, ready to play. */
    static PuzzleCanvas play(int level) throws Exception
    {
        if (canvas == null)
        {
            start();
            GameMidlet.instance.destroyApp(false);
            Thread.sleep(200);
        }

        display().setCurrent(canvas);
        shown(PuzzleCanvas.class);
        canvas.beginLevel(level);
        toPlay();
        return canvas;
    }

    static Display display()
    {
        return Display.getDisplay(GameMidlet.instance);
    }

    /** What the display shows, once it is the screen or of the class given, or after a second. */
    static Displayable shown(Object screen) throws Exception
    {
        for (int i = 0; i < 100 && display().getCurrent() != screen
                 && !(screen instanceof Class && ((Class) screen).isInstance(display().getCurrent())); i++)
        {
            Thread.sleep(10);
        }

        return display().getCurrent();
    }

    static void tick(int ticks)
    {
        for (int i = 0; i < ticks; i++)
        {
            canvas.updateState();
        }
    }

    /** Runs the intro and "ready" through to play, no waiting on the timers. */
    static void toPlay()
    {
        for (int i = 0; i < 1000 && canvas.gameState != PuzzleCanvas.PLAY; i++)
        {
            canvas.stateStartTime = 0;
            canvas.updateState();
        }
    }

    /** One tile step: the key held for one tick, then released, and the step finished. */
    static void step(int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.updateState();
        canvas.keyReleased(keyCode);

        for (int i = 0; i < 20 && (canvas.moveDir != -1 || canvas.playerPos[0] % 12 != 0
                                   || canvas.playerPos[1] % 12 != 0); i++)
        {
            canvas.updateState();
        }
    }

    static void steps(int action, int count)
    {
        for (int i = 0; i < count; i++)
        {
            step(canvas.getKeyCode(action));
        }
    }

    /** Lets moving crates come to rest. */
    static void settle()
    {
        for (int i = 0; i < 100 && canvas.crates.size() > 0; i++)
        {
            canvas.updateState();
        }
    }

    static int field(String name) throws Exception
    {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(canvas)).intValue();
    }

    static void setField(String name, int value) throws Exception
    {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(canvas, value);
    }

    static int cell(int col, int row)
    {
        return canvas.map[col][row];
    }

    /**
     * Puts a map of the .map codes in place of the level's, drawn as text a row a string: '.'
     * background, ':' soft floor, '#' wall, 'o' and 'O' crates, 'P' the player, 'M' an enemy,
     * '-' and '|' the sideways and vertical passages.
     */
    static void scene(String[] rows)
    {
        String codes = "o:#E*O.PM      -|";
        canvas.mapCols = (byte) rows[0].length();
        canvas.mapRows = (byte) rows.length;
        canvas.map = new byte[canvas.mapCols][canvas.mapRows];
        canvas.crates = new Vector();
        canvas.enemies = new Vector();
        canvas.balloons = new Vector();

        for (int x = 0; x < canvas.mapCols; x++)
        {
            for (int y = 0; y < canvas.mapRows; y++)
            {
                byte code = (byte) codes.indexOf(rows[y].charAt(x));

                if (code == 7)
                {
                    canvas.setPlayerPos(x * 12, y * 12);
                    code = 6;
                }
                else if (code == 8)
                {
                    canvas.enemies.addElement(new Enemy(x * 12, y * 12, (byte) 0));
                    code = 6;
                }

                canvas.map[x][y] = code;
            }
        }

        canvas.renderMap(canvas.map, canvas.playerPos[0] + 6, canvas.playerPos[1] + 6);
    }
}
