import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
            DataInputStream in = readRecord(MenuScreens.PROGRESS_STORE);

            if (in != null)
            {
                PuzzleCanvas.maxLevel = in.readByte();
                PuzzleCanvas.vibrationEnabled = in.readBoolean();
                PuzzleCanvas.soundEnabled = in.readBoolean();
                PuzzleCanvas.musicEnabled = in.readBoolean();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** The one record of the named RecordStore, or null while it has none. */
    static DataInputStream readRecord(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] record = (store.getNumRecords() > 0) ? store.getRecord(1) : null;
        store.closeRecordStore();
        return (record == null) ? null : new DataInputStream(new ByteArrayInputStream(record));
    }

    /** Stores the bytes as the one record of the named RecordStore. */
    static void writeRecord(String name, ByteArrayOutputStream bytes) throws Exception
    {
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);

        if (store.getNumRecords() > 0)
        {
            store.setRecord(1, record, 0, record.length);
        }
        else
        {
            store.addRecord(record, 0, record.length);
        }

        store.closeRecordStore();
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
