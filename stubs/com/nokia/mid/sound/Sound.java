// Plain stand-in for the Nokia UI API's Sound, which no package registry serves. It plays nothing
// and decodes no tones: it keeps its state and prints one line where the device would play or
// stop. A tone counts as playing for 10 ms a byte of its data, each loop.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int length;
    private long playingUntil;

    public Sound(byte[] data, int type)
    {
        length = data.length;
    }

    public void play(int loops)
    {
        playingUntil = System.currentTimeMillis() + 10L * length * loops;
        System.out.println("sound play, " + length + " bytes, " + loops + " loop(s)");
    }

    public void stop()
    {
        playingUntil = 0;
        System.out.println("sound stop");
    }

    public int getState()
    {
        return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
