// Stand-in for the Nokia UI API's tone player (a device, not served by any registry): it accepts
// the tone data and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int format)
    {
    }

    public void play(int loops)
    {
    }

    public void stop()
    {
    }
}
