// Plain stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas
// that takes the whole screen and hands the soft keys to keyPressed, with the number keys that a
// Nokia phone gives the joystick's game actions.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    // The codes MicroEmulator sends for the left and right soft keys.
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }

    // MicroEmulator's default device gives the number keys no game action.
    public int getGameAction(int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM2:
                return UP;

            case KEY_NUM4:
                return LEFT;

            case KEY_NUM5:
                return FIRE;

            case KEY_NUM6:
                return RIGHT;

            case KEY_NUM8:
                return DOWN;

            default:
                return super.getGameAction(keyCode);
        }
    }
}
