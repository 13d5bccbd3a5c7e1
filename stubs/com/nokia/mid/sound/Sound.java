/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which no registry
 * reachable here serves. It keeps the player's state, playing from play until stop, and makes no
 * sound. Only what the game uses is here.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        // Stays playing even for a finite loop count, whereas Nokia's Sound stops once its loops
        // end.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
