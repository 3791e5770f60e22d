/*
 * Selecting the menu's last item, Exit, must end the MIDlet, so MicroEmulator no longer reports
 * GameMidlet.instance as current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.start();
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());

        List menu = MenuScreens.mainMenu;
        // Exit is the last entry of menuItems.
        menu.setSelectedIndex(menu.size() - 1, true);
        canvas.commandAction(List.SELECT_COMMAND, menu);
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
