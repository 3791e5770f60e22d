/*
 * Drives the menus, options, saved progress, level restarts, game over and the high-score table
 * through the running canvas. Private fields and methods are reached by reflection, and screens
 * are awaited with GameDriver.shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nokia.mid.ui.FullCanvas;

public class MenuTest
{
    /**
     * Returns the private Command object itself, so the identity tests in commandAction match it.
     */
    private static Command command(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(owner);
    }

    /**
     * Shows the main menu, selects the entry with this label and fires SELECT. It then waits up to
     * about a second for the display to change and returns what is shown. If no entry has the
     * label, the previous selection stays.
     */
    private static Displayable select(String item) throws Exception
    {
        List menu = MenuScreens.mainMenu;
        GameDriver.display().setCurrent(menu);
        GameDriver.shown(menu);

        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getString(i).equals(item))
            {
                menu.setSelectedIndex(i, true);
            }
        }

        GameDriver.canvas.commandAction(List.SELECT_COMMAND, menu);

        for (int i = 0; i < 100 && GameDriver.display().getCurrent() == menu; i++)
        {
            Thread.sleep(10);
        }

        return GameDriver.display().getCurrent();
    }

    private static void back(Displayable screen) throws Exception
    {
        GameDriver.canvas.commandAction(MenuScreens.toMenuCommand, screen);
        assertSame(MenuScreens.mainMenu, GameDriver.shown(MenuScreens.mainMenu));
    }

    /**
     * Calls the private loadProgress again, so the saved record is read back as it is at start.
     */
    private static void loadProgress() throws Exception
    {
        Method load = GameMidlet.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(GameMidlet.instance);
    }

    @Test
    public void theSoftKeysOpenTheMenuAndEachItemReachesItsScreenAndBack() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // Either soft key opens the menu.
        canvas.keyPressed(FullCanvas.KEY_SOFTKEY2);
        assertSame(MenuScreens.mainMenu, GameDriver.shown(MenuScreens.mainMenu));
        GameDriver.display().setCurrent(canvas);
        canvas.keyPressed(FullCanvas.KEY_SOFTKEY1);
        assertSame(MenuScreens.mainMenu, GameDriver.shown(MenuScreens.mainMenu));

        Displayable levels = select("Choose level");
        // One entry for each level from 0 up to maxLevel.
        assertEquals(PuzzleCanvas.maxLevel + 1, ((List) levels).size());
        back(levels);
        back(select("Options"));
        assertSame(MenuScreens.optionsScreen, select("Options"));
        assertSame(MenuScreens.helpScreen, select("Help"));
        back(MenuScreens.helpScreen);
        assertSame(MenuScreens.aboutScreen, select("About"));
        back(MenuScreens.aboutScreen);

        Form table = (Form) select("High scores");
        // The table's Back is HighScores' own command, not the menu's.
        GameMidlet.instance.highScores.commandAction(command(GameMidlet.instance.highScores, "backCommand"), table);
        assertSame(MenuScreens.mainMenu, GameDriver.shown(MenuScreens.mainMenu));

        canvas.commandAction(command(canvas, "backCommand"), MenuScreens.mainMenu);
        assertSame(canvas, GameDriver.shown(canvas));
        select("New game");
        assertSame(canvas, GameDriver.shown(canvas));
        assertEquals(PuzzleCanvas.INTRO, canvas.gameState);
        // New game goes to INTRO, and levelIndex reads -1 there.
        assertEquals(-1, GameDriver.field("levelIndex"));
    }

    @Test
    public void appliedOptionsAreSavedAndReadBackAtStart() throws Exception
    {
        GameDriver.play(0);
        ChoiceGroup choices = (ChoiceGroup) MenuScreens.optionsScreen.get(0);
        // Mixed flags, so each option is checked on its own.
        choices.setSelectedFlags(new boolean[] {true, false, true});
        GameDriver.canvas.commandAction(MenuScreens.applyCommand, MenuScreens.optionsScreen);
        assertTrue(PuzzleCanvas.vibrationEnabled && !PuzzleCanvas.soundEnabled && PuzzleCanvas.musicEnabled);

        // Set opposite to the saved values, so only a read of the record can restore them.
        PuzzleCanvas.vibrationEnabled = false;
        PuzzleCanvas.musicEnabled = false;
        PuzzleCanvas.soundEnabled = true;
        loadProgress();
        assertTrue(PuzzleCanvas.vibrationEnabled && !PuzzleCanvas.soundEnabled && PuzzleCanvas.musicEnabled);
    }

    @Test
    public void aLevelReachedIsSavedAndListedForSelection() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(2);
        // Beginning level 2 raised maxLevel to 2.
        assertEquals(2, PuzzleCanvas.maxLevel);
        PuzzleCanvas.maxLevel = 0;
        loadProgress();
        assertEquals(2, PuzzleCanvas.maxLevel);

        List levels = (List) select("Choose level");
        // Three entries, for levels 0, 1 and 2.
        assertEquals(3, levels.size());
        levels.setSelectedIndex(2, true);
        canvas.commandAction(List.SELECT_COMMAND, levels);
        GameDriver.toPlay();
        assertEquals(2, GameDriver.field("levelIndex"));
    }

    @Test
    public void restartingTheLevelCostsALife() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // During play, the first menu entry reads "Restart level".
        select("Restart level");
        assertEquals(1, canvas.playerState);

        // Zeroing the start time skips the death delay, so one tick reaches DIED.
        canvas.deathStartTime = 0;
        GameDriver.tick(1);
        assertEquals(PuzzleCanvas.DIED, canvas.gameState);
        assertEquals(2, canvas.lives);
        GameDriver.toPlay();
        assertEquals(0, canvas.playerState);
        // Lives still reads 2 once play resumes, so the restart charges only the one death.
        assertEquals(2, canvas.lives);

        // a new game begun mid-play offers no restart until its intro is over
        select("New game");
        assertFalse(MenuScreens.mainMenu.getString(0).equals("Restart level"));
        GameDriver.toPlay();
        assertEquals(0, GameDriver.field("levelIndex"));
        assertEquals("Restart level", MenuScreens.mainMenu.getString(0));
    }

    @Test
    public void withTheLastLifeLostAGoodScoreAsksForANameAndNoScoreEndsTheGame() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        canvas.lives = 1;
        canvas.killPlayer();
        canvas.deathStartTime = 0;
        GameDriver.tick(1);
        // With a score of 0 the game ends without asking for a name.
        assertEquals(PuzzleCanvas.QUIT, canvas.gameState);
        assertFalse(MenuScreens.mainMenu.getString(0).equals("Restart level"));

        GameDriver.play(0);
        canvas.lives = 1;
        // Set by reflection to a score that qualifies for the table.
        GameDriver.setField("score", 1000);
        canvas.killPlayer();
        canvas.deathStartTime = 0;
        GameDriver.tick(1);
        // Skips the wait after the game ends, so the name box comes up.
        canvas.stateStartTime = 0;
        GameDriver.tick(1);
        assertEquals(PuzzleCanvas.QUIT, canvas.gameState);
        assertTrue(GameDriver.shown(TextBox.class) instanceof TextBox);
    }

    @Test
    public void qualifyingScoresAreStoredInOrderAndALowOneIsNot() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        HighScores scores = GameMidlet.instance.highScores;
        // The first five fill the table as 400,300,200,100,50. Then 40 fails because the table is
        // full and 40 is not above 50. Finally 250 pushes out 50, giving the expected table.
        int[] submitted = {300, 100, 200, 400, 50, 40, 250};
        String[] table = {"400", "300", "250", "200", "100"};

        for (int i = 0; i < submitted.length; i++)
        {
            scores.submit(submitted[i], canvas);

            if (submitted[i] == 40)
            {
                assertFalse(scores.isHighScore(40));
                assertTrue(GameDriver.shown(Form.class) instanceof Form);
                continue;
            }

            TextBox name = (TextBox) GameDriver.shown(TextBox.class);
            // Names carry their score, so each line can be matched to its place.
            name.setString("p" + submitted[i]);
            scores.commandAction(command(scores, "okCommand"), name);
            GameDriver.shown(Form.class);
        }

        // a new table reads the record store
        new HighScores().show(canvas);
        Form shown = (Form) GameDriver.shown(Form.class);

        for (int i = 0; i < table.length; i++)
        {
            String line = ((StringItem) shown.get(i)).getText();
            assertTrue(line, line.startsWith((i + 1) + ". p" + table[i]));
        }

        // Exactly five lines are shown, the table's limit.
        assertEquals(table.length, shown.size());
    }

    @Test
    public void soundAndVibrationGoToTheDeviceOnlyWhenTheOptionsAreOn() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The test reads the emulator's sound and vibration output from what it prints.
        System.setOut(new PrintStream(printed, true));

        try
        {
            PuzzleCanvas.soundEnabled = true;
            PuzzleCanvas.vibrationEnabled = true;
            canvas.killPlayer();
            assertTrue(printed.toString(), printed.toString().contains("sound play"));
            assertTrue(printed.toString(), printed.toString().contains("vibra"));

            PuzzleCanvas.soundEnabled = false;
            PuzzleCanvas.vibrationEnabled = false;
            GameDriver.play(0);
            printed.reset();
            canvas.killPlayer();
            // With both options off, a death prints nothing.
            assertEquals("", printed.toString());
        }
        finally
        {
            // Standard output is restored even when an assertion fails.
            System.setOut(out);
        }
    }
}
