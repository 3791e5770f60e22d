/*
 * Keeps up to five name and score pairs, best first, read from the "highscores" record when made
 * and written back whole after every insert. submit either shows the table at once or opens a name
 * box; the name box's OK inserts the pending score and then shows the table. Both screens return
 * through the same back field, which submit and show set before anything is displayed. The record
 * holds count as an int, then for each entry a UTF name and an int score.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The high-score table, best first, kept as one record of a RecordStore. */
public class HighScores implements CommandListener
{
    private static final String STORE = "highscores";
    private static final int SIZE = 5;

    /**
     * names and scores are parallel arrays; only the first count slots hold entries.
     */
    private String[] names = new String[SIZE];
    private int[] scores = new int[SIZE];
    private int count;

    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private TextBox nameBox;
    private int pendingScore;
    private Displayable back;

    public HighScores()
    {
        try
        {
            DataInputStream in = GameMidlet.readRecord(STORE);

            if (in != null)
            {
                // save writes count, and insert never lets it pass SIZE, so this loop fits the
                // arrays.
                count = in.readInt();

                for (int i = 0; i < count; i++)
                {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
        }
        catch (Exception e)
        {
            // A store with no record gives a null stream and leaves an empty table, with count 0.
            e.printStackTrace();
        }
    }

    /** True when the score would earn a place in the table. */
    public boolean isHighScore(int score)
    {
        // Ties lose. If a full table ends at 100, then 100 is refused and 101 qualifies. Zero
        // never qualifies, even into an empty table.
        return score > 0 && (count < SIZE || score > scores[SIZE - 1]);
    }

    /** A qualifying score asks for a name and is stored; the table is shown, Back returns to back. */
    public void submit(int score, Displayable back)
    {
        // Set on both paths, because OK and Back in commandAction both return here.
        this.back = back;

        if (!isHighScore(score))
        {
            show(back);
            return;
        }

        // Held until OK is pressed, since the name arrives later through commandAction.
        pendingScore = score;
        nameBox = new TextBox("High score! Your name:", "", 10, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(nameBox);
    }

    /** Shows the table; its Back returns to back. */
    public void show(Displayable back)
    {
        this.back = back;
        Form table = new Form("High scores");

        for (int i = 0; i < count; i++)
        {
            // Ranks count from 1. A string appended to a Form becomes a StringItem.
            table.append((i + 1) + ". " + names[i] + "  " + scores[i] + "\n");
        }

        table.addCommand(backCommand);
        table.setCommandListener(this);
        Display.getDisplay(GameMidlet.instance).setCurrent(table);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            // The table is shown after the insert, so it already lists the new entry.
            insert(nameBox.getString(), pendingScore);
            show(back);
        }
        else if (c == backCommand)
        {
            Display.getDisplay(GameMidlet.instance).setCurrent(back);
        }
    }

    private void insert(String name, int score)
    {
        // The search starts at the first free slot, or at the last slot of a full table, which
        // gets overwritten. Example: inserting 260 into 400,300,250,200,100 starts at 4, shifts
        // 200 and then 250 down, stops at 300 and stores at 2. The result is 400,300,260,250,200,
        // and 100 drops out. An equal score goes below the existing ones.
        int place = count < SIZE ? count : SIZE - 1;

        // Lower entries move down one place; the last one drops out of a full table.
        while (place > 0 && scores[place - 1] < score)
        {
            names[place] = names[place - 1];
            scores[place] = scores[place - 1];
            place--;
        }

        names[place] = name;
        scores[place] = score;

        if (count < SIZE)
        {
            count++;
        }

        save();
    }

    private void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order must match the order the constructor reads in.
            out.writeInt(count);

            for (int i = 0; i < count; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }

            GameMidlet.writeRecord(STORE, bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
