/*
 * Checks the SoundControl through one round in five tests that run in name order, each continuing
 * the same game. Setup reaches the main menu with sound on and keeps the static sound player.
 * playing reads its four-slot array of current sound ids, where -1 means none. playerState reads
 * the MIDP Player state of one sound's player: STARTED while it sounds, PREFETCHED once stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game's sounds in a round: jingle, siren, frightened siren, pause, the star key and the ranks, in order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest
{
    static SoundControl sound;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, true);
        sound = GameCanvas.soundPlayer;
    }

    static int[] playing() throws Exception
    {
        return (int[])Phone.get(sound, "playing");
    }

    static int playerState(int id) throws Exception
    {
        return ((Player[])Phone.get(sound, "players"))[id].getState();
    }

    @Test
    public void step1_theFirstRoundStartsWithTheJingle() throws Exception
    {
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the round", () -> Phone.state() == 14 && Phone.ints("currentFrame")[3] == 1);
        // Sound 0 must be on slot 0 and started while gameState is still 0.
        Phone.waitFor("the jingle", () -> playing()[0] == 0);
        assertEquals(Player.STARTED, playerState(0));
        assertEquals(0, Phone.integer("gameState"));
    }

    @Test
    public void step2_theSirenLoopsInPlayAndChangesWhenGhostsAreFrightened() throws Exception
    {
        Phone.waitPlaying();
        // Sound 16 must be on slot 1 and still there a second later.
        Phone.waitFor("the siren", () -> playing()[1] == 16);
        Thread.sleep(1000);
        assertEquals(16, playing()[1]);
        assertEquals(Player.STARTED, playerState(16));

        // The same route as PlayTest: the player reaches x 29, then DOWN is held until a power
        // pellet starts frightTimer. Slot 1 must switch to 19, and sound 16's player must drop
        // back to PREFETCHED.
        Phone.waitFor("the left end of the row", () -> Phone.ints("playerState")[1] >> 12 == 29);
        Phone.canvas.keyPressed(Phone.code(Canvas.DOWN));
        Phone.waitFor("a power pellet", () -> Phone.integer("frightTimer") > 0);
        Phone.canvas.keyReleased(Phone.code(Canvas.DOWN));
        Phone.waitFor("the frightened siren", () -> playing()[1] == 19);
        assertEquals(Player.PREFETCHED, playerState(16));
    }

    @Test
    public void step3_pausingHoldsTheSoundsAndContinuingRestartsThem() throws Exception
    {
        // The current siren id is saved first because pausing must empty every slot.
        int siren = playing()[1];
        Phone.press(-7);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, playing());
        assertEquals(Player.PREFETCHED, playerState(siren));
        // FIRE picks the pause menu's highlighted item, which must return to play with a siren
        // started again.
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the game", () -> Phone.state() == 14);
        Phone.waitFor("the siren again", () -> playing()[1] != -1);
        assertEquals(Player.STARTED, playerState(playing()[1]));
    }

    @Test
    public void step4_theStarKeySwitchesAllSoundOffAndOn() throws Exception
    {
        // The star key must set settings[1] to 1 and empty every slot. A forced playSound(5, true)
        // must then leave the slots empty, and a second press must enable the player again.
        Phone.press(Canvas.KEY_STAR);
        assertEquals(1, Phone.ints("settings")[1]);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, playing());
        sound.playSound(5, true);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, playing());
        Phone.press(Canvas.KEY_STAR);
        assertEquals(0, Phone.ints("settings")[1]);
        assertTrue((Boolean)Phone.get(sound, "enabled"));
    }

    @Test
    public void step5_aHigherRankedSoundIsNotReplacedAndFalseLeavesTheSameSoundRunning() throws Exception
    {
        // The loop is held so game sounds cannot interfere. While 8 plays, playSound(6, false)
        // must leave 8 on slot 0, and 300 ms later 6 must take it. A repeated false call keeps 6's
        // start time, while true restarts it.
        Phone.set("running", false);
        Thread.sleep(200);
        sound.playSound(8, true);
        sound.playSound(6, false);
        assertEquals(8, playing()[0]);
        Thread.sleep(300);
        sound.playSound(6, false);
        assertEquals(6, playing()[0]);
        long started = ((long[])Phone.get(sound, "startTimes"))[6];
        Thread.sleep(20);
        sound.playSound(6, false);
        assertEquals(started, ((long[])Phone.get(sound, "startTimes"))[6]);
        sound.playSound(6, true);
        assertFalse(started == ((long[])Phone.get(sound, "startTimes"))[6]);
        Phone.set("running", true);
    }
}
