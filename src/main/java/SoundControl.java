/**
 * The game's sounds, as GameCanvas calls them. init(files, channel, ranks, playOnce, options) takes, per sound id:
 * files[id]    the resource holding the sound;
 * channel[id]  the channel it plays on, one sound a channel at a time (null: every sound on channel 0);
 * ranks[id]    its rank: a sound started on a channel replaces the one playing there unless that one ranks higher;
 * playOnce[id] 0 for a sound that runs until it is stopped, else it plays once.
 * playSound(id, restart): restart false leaves the same sound running instead of starting it again.
 * stopAll() stops every sound; pause() holds what is playing and resume() starts it again;
 * stopAndReset() stops every sound and forgets what was held; setEnabled(false, ..) stops every sound and
 * keeps later calls silent until setEnabled(true, ..).
 */
abstract class SoundControl
{
    /** How many sounds the device plays at once */
    abstract int getChannelCount();

    /**
     * The arrays are indexed by sound id and must have an entry for every id in files. channel is
     * indexed by id too when it is not null.
     */
    abstract void init(String[] files, int[] channel, int[] ranks, int[] playOnce, Object options);

    /** Prepares one more sound; returns how many remain */
    abstract int initNextSound();

    /**
     * With equal ranks, the newly started sound takes the channel.
     */
    abstract void playSound(int id, boolean restart);

    abstract void stopSound(int id);

    abstract void stopAll();

    abstract void pause();

    abstract void resume();

    abstract void stopAndReset();

    abstract void setEnabled(boolean enabled, Object options);
}
