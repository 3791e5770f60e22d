import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The menu screens. PuzzleCanvas listens to their commands; they are made when the class is first
 * used, which is after GameMidlet has loaded the saved options, so the options screen shows them.
 */
public class MenuScreens
{
    // The record of maxLevel and the options; GameMidlet reads it back at start.
    public static final String PROGRESS_STORE = "progress";

    // In the order PuzzleCanvas.commandAction tests them.
    public static final String[] menuItems =
    {
        "New game", "Choose level", "High scores", "Options", "Help", "About", "Exit"
    };

    public static final Command toMenuCommand = new Command("Back", Command.BACK, 1);
    public static final Command applyCommand = new Command("Apply", Command.OK, 1);

    public static Image levelIcon = loadIcon("/resources/level.png");
    public static Image restartIcon = loadIcon("/resources/restart.png");

    public static List mainMenu = new List("Menu", List.IMPLICIT, menuItems, null);
    public static Form optionsScreen = new Form("Options");
    public static Form helpScreen = new Form("Help");
    public static Form aboutScreen = new Form("About");

    private static ChoiceGroup optionChoices = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE,
        new String[] { "Vibration", "Sound", "Music" }, null);

    static
    {
        optionChoices.setSelectedIndex(0, PuzzleCanvas.vibrationEnabled);
        optionChoices.setSelectedIndex(1, PuzzleCanvas.soundEnabled);
        optionChoices.setSelectedIndex(2, PuzzleCanvas.musicEnabled);
        optionsScreen.append(optionChoices);
        optionsScreen.addCommand(applyCommand);
        optionsScreen.addCommand(toMenuCommand);

        helpScreen.append("Collect every piece, then walk into the open exit. Walk with the "
                          + "joystick or 2, 4, 6, 8; walking eats soft floor. Push crates sideways; "
                          + "they fall when nothing holds them, and crush what is below. Keep away "
                          + "from the enemies, or drop a crate on them. 5 or FIRE shows the map, * "
                          + "pauses, the soft keys open this menu.");
        helpScreen.addCommand(toMenuCommand);

        aboutScreen.append("A puzzle game of crates, pieces and exits, in fifteen levels.");
        aboutScreen.addCommand(toMenuCommand);
    }

    private static Image loadIcon(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** The options screen's choices into the game, then saved. */
    public static void applyOptions()
    {
        PuzzleCanvas.vibrationEnabled = optionChoices.isSelected(0);
        PuzzleCanvas.soundEnabled = optionChoices.isSelected(1);
        PuzzleCanvas.musicEnabled = optionChoices.isSelected(2);
        saveProgress();
    }

    /** Writes maxLevel and the options as the one record of PROGRESS_STORE. */
    public static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(PuzzleCanvas.maxLevel);
            out.writeBoolean(PuzzleCanvas.vibrationEnabled);
            out.writeBoolean(PuzzleCanvas.soundEnabled);
            out.writeBoolean(PuzzleCanvas.musicEnabled);
            GameMidlet.writeRecord(PROGRESS_STORE, bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
