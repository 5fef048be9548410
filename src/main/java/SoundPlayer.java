/*
 * Plays each game sound through its own MMAPI Player, built from a MIDI clip read from the suite's
 * resources. GameCanvas calls init once, then initNextSound until it returns 0; playSound,
 * stopSound and the pause calls act after that. The playing array ties each of the four channels
 * to the sound id on it, and every stop goes through stopChannel so that array stays in step with
 * the players. A played-once sound counts as ended when its clip's computed length has passed
 * since start, whatever the Player reports.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The device's sounds on MMAPI: one Player a sound, MIDI clips, the rules of SoundControl */
class SoundPlayer extends SoundControl
{
    private String[] files;
    private int[] channel;
    private int[] ranks;
    private int[] playOnce;

    private byte[][] clips;
    private int[] clipMillis;
    private Player[] players;
    private long[] startTimes;
    private int nextSound;

    /** Sound id playing on each channel, -1 for none */
    private int[] playing = { -1, -1, -1, -1 };
    /** Sounds held by pause(), -1 for none */
    private int[] held = { -1, -1, -1, -1 };
    private boolean enabled = true;
    private long pausedAt;

    int getChannelCount()
    {
        return playing.length;
    }

    void init(String[] files, int[] channel, int[] ranks, int[] playOnce, Object options)
    {
        this.files = files;
        this.channel = channel;
        this.ranks = ranks;
        this.playOnce = playOnce;
        clips = new byte[files.length][];
        clipMillis = new int[files.length];
        players = new Player[files.length];
        startTimes = new long[files.length];
        // initNextSound loads from this index, so a second init starts loading from the first
        // sound again.
        nextSound = 0;
    }

    /**
     * Loads one sound a call so the caller can show progress: with 5 files, the first call returns
     * 4 and the fifth returns 0. A sound whose resource, length or player fails keeps a null clip,
     * and playSound then ignores it.
     */
    int initNextSound()
    {
        if (nextSound < files.length)
        {
            int id = nextSound++;
            try
            {
                clips[id] = Localizer.readResource(files[id]);
                clipMillis[id] = clipLength(clips[id]);
                players[id] = createPlayer(id);
            }
            catch (Exception e)
            {
                clips[id] = null;
            }
        }
        return files.length - nextSound;
    }

    void playSound(int id, boolean restart)
    {
        if (!enabled || clips[id] == null)
        {
            return;
        }
        // Each id has one channel, so a sound can only ever replace or be refused by the sound on
        // that channel.
        int ch = (channel == null) ? 0 : channel[id];
        int current = playing[ch];
        if (current == id && !restart && isPlaying(id))
        {
            return;
        }
        // A different sound still running keeps its channel only if it strictly outranks the new
        // one: ranks 3 against 2 refuses, equal ranks replace.
        if (current != id && current != -1 && isPlaying(current) && ranks[current] > ranks[id])
        {
            return;
        }
        stopChannel(ch);
        try
        {
            // A Player found closed is built again from the held clip bytes.
            if (players[id] == null || players[id].getState() == Player.CLOSED)
            {
                players[id] = createPlayer(id);
            }
            // A loop count of -1 repeats without end, so a playOnce value of 0 runs until stopped.
            players[id].setLoopCount(playOnce[id] == 0 ? -1 : 1);
            players[id].setMediaTime(0);
            players[id].start();
            // Start time feeds isPlaying, which ends a played-once sound after clipMillis.
            startTimes[id] = System.currentTimeMillis();
            playing[ch] = id;
        }
        catch (Exception e)
        {
        }
    }

    void stopSound(int id)
    {
        // Scans every channel because only the channel table records where the id is playing.
        for (int ch = 0; ch < playing.length; ch++)
        {
            if (playing[ch] == id)
            {
                stopChannel(ch);
            }
        }
    }

    void stopAll()
    {
        for (int ch = 0; ch < playing.length; ch++)
        {
            stopChannel(ch);
        }
    }

    void pause()
    {
        pausedAt = System.currentTimeMillis();
        for (int ch = 0; ch < playing.length; ch++)
        {
            // Only sounds still counted as playing are held, so a played-once sound that has run
            // its length is not started again by resume.
            held[ch] = isPlaying(playing[ch]) ? playing[ch] : -1;
            stopChannel(ch);
        }
    }

    void resume()
    {
        for (int ch = 0; ch < held.length; ch++)
        {
            if (held[ch] != -1 && enabled)
            {
                try
                {
                    // Player.stop keeps the media time, so start continues where pause left off.
                    players[held[ch]].start();
                    // Shifting the start by the pause keeps isPlaying's elapsed time free of the
                    // pause: started at 1000, paused at 3000, resumed at 8000 gives 6000, so 2000
                    // ms have played.
                    startTimes[held[ch]] += System.currentTimeMillis() - pausedAt;
                    playing[ch] = held[ch];
                }
                catch (Exception e)
                {
                }
            }
            // Cleared even when sound is disabled, so held sounds are dropped rather than kept for
            // a later resume.
            held[ch] = -1;
        }
    }

    void stopAndReset()
    {
        stopAll();
        for (int ch = 0; ch < held.length; ch++)
        {
            // With held emptied, a later resume starts nothing.
            held[ch] = -1;
        }
    }

    void setEnabled(boolean enabled, Object options)
    {
        // Enabling restarts nothing; only later playSound calls are heard.
        this.enabled = enabled;
        if (!enabled)
        {
            stopAll();
        }
    }

    private Player createPlayer(int id) throws Exception
    {
        Player player = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/midi");
        player.realize();
        player.prefetch();
        return player;
    }

    /** A sound plays while its player runs; one played once ends after its clip's length */
    private boolean isPlaying(int id)
    {
        return id != -1 && players[id] != null && players[id].getState() == Player.STARTED
            && (playOnce[id] == 0 || System.currentTimeMillis() - startTimes[id] < clipMillis[id]);
    }

    private void stopChannel(int ch)
    {
        if (playing[ch] != -1)
        {
            try
            {
                players[playing[ch]].stop();
            }
            catch (Exception e)
            {
            }
            playing[ch] = -1;
        }
    }

    /** Length in ms of a standard MIDI file: its longest track at its first tempo (120 bpm without one) */
    private static int clipLength(byte[] midi)
    {
        // Bytes 12 and 13 of the 14-byte header chunk give ticks per quarter note.
        int division = (midi[12] & 0xff) << 8 | midi[13] & 0xff;
        int tempo = 0;
        long longest = 0;
        // A one-element array lets readNumber move the read position for the caller.
        int[] pos = { 14 };
        while (pos[0] + 8 <= midi.length)
        {
            // Each chunk is an 8-byte head whose last four bytes give its length big-endian.
            int end = pos[0] + 8 + ((midi[pos[0] + 4] & 0xff) << 24 | (midi[pos[0] + 5] & 0xff) << 16
                | (midi[pos[0] + 6] & 0xff) << 8 | midi[pos[0] + 7] & 0xff);
            long ticks = 0;
            int status = 0;
            pos[0] += 8;
            while (pos[0] < end)
            {
                ticks += readNumber(midi, pos);
                // A data byte here means running status: the previous event's status byte applies
                // again.
                if ((midi[pos[0]] & 0x80) != 0)
                {
                    status = midi[pos[0]++] & 0xff;
                }
                if (status == 0xff)
                {
                    int type = midi[pos[0]++] & 0xff;
                    int length = readNumber(midi, pos);
                    // Only the first tempo met, in file order, is used for every track.
                    if (type == 0x51 && tempo == 0)
                    {
                        tempo = (midi[pos[0]] & 0xff) << 16 | (midi[pos[0] + 1] & 0xff) << 8 | midi[pos[0] + 2] & 0xff;
                    }
                    pos[0] += length;
                }
                else if (status == 0xf0 || status == 0xf7)
                {
                    pos[0] += readNumber(midi, pos);
                }
                else
                {
                    // Status 0xC0 and 0xD0 events carry one data byte; the other channel events
                    // carry two.
                    pos[0] += ((status & 0xe0) == 0xc0) ? 1 : 2;
                }
            }
            longest = Math.max(longest, ticks);
        }
        // Ticks times microseconds per quarter, over ticks per quarter, over 1000 gives ms: 960
        // ticks at division 480 with no tempo gives 960 * 500000 / 480 / 1000 = 1000.
        return (int)(longest * (tempo == 0 ? 500000 : tempo) / division / 1000);
    }

    /** Reads a MIDI variable-length number at pos[0] and moves past it */
    private static int readNumber(byte[] midi, int[] pos)
    {
        int value = 0;
        int b;
        do
        {
            // Seven bits a byte, high bit set while more follow: 0x81 0x00 reads as 128.
            b = midi[pos[0]++];
            value = value << 7 | b & 0x7f;
        }
        while ((b & 0x80) != 0);
        return value;
    }
}
