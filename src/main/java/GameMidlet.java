import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: loads the saved options and progress, the sounds and the high-score table, shows
 * the game and runs its clock.
 */
public class GameMidlet extends MIDlet implements Runnable
{
    public static GameMidlet instance;

    public HighScores highScores;
    private PuzzleCanvas canvas;
    private boolean running;

    public GameMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (canvas == null)
        {
            loadProgress();
            PuzzleCanvas.loadSounds();
            highScores = new HighScores();

            try
            {
                canvas = new PuzzleCanvas(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showError("Failed to start\n" + e.toString());
                return;
            }

            // A level that failed to load has already put its error on the display.
            if (Display.getDisplay(this).getCurrent() == null)
            {
                Display.getDisplay(this).setCurrent(canvas);
            }
        }

        if (!running)
        {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp()
    {
        if (canvas != null)
        {
            canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
    }

    /** The game clock: one updateState a tick of about 50 ms. */
    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            canvas.updateState();
            long wait = 50 - (System.currentTimeMillis() - start);

            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Reads back the record that MenuScreens.saveProgress writes, if there is one. */
    private void loadProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(MenuScreens.PROGRESS_STORE, true);

            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                PuzzleCanvas.maxLevel = in.readByte();
                PuzzleCanvas.vibrationEnabled = in.readBoolean();
                PuzzleCanvas.soundEnabled = in.readBoolean();
                PuzzleCanvas.musicEnabled = in.readBoolean();
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void exitGame()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void showError(String message)
    {
        Alert alert = new Alert("Error", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(alert, MenuScreens.mainMenu);
    }
}
