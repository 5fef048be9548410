/*
 * Plays a game with sound switched off and lets ghost 0 catch the player once per life until the
 * game ends, then checks that no channel ever held a sound and that the final score lies in the
 * record store. A helper places the ghost on the player while the game loop is held, so each catch
 * happens on demand instead of by chance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A game with the sound off, lost life by life, whose score stays as the high score */
public class GameOverTest
{
    /** Puts ghost 0 on the player, with the game loop held, and lets it catch him */
    static void caught() throws Exception
    {
        // Holding the loop and waiting 200 ms lets it stop before the ghost's fields are changed
        // under it.
        Phone.set("running", false);
        Thread.sleep(200);
        int[] ghost = ((int[][])Phone.get("ghostStates"))[0];
        int[] player = Phone.ints("playerState");
        ghost[20] = 0;
        ghost[21] = 0;
        // Indices 1 and 2 are the position, so the ghost lands exactly on the player.
        ghost[1] = player[1];
        ghost[2] = player[2];
        Phone.set("eatingFlag", 0);
        // Running the ghost's move once makes the game check the meeting now.
        Phone.call("moveGhost", 0);
        Phone.set("running", true);
        Phone.waitFor("the player lost", () -> Phone.integer("gameState") == 4);
    }

    @Test
    public void losingTheLastLifeEndsTheGameKeepsTheHighScoreAndIsSilentWithSoundOff() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, false);
        assertFalse((Boolean)Phone.get(GameCanvas.soundPlayer, "enabled"));
        Phone.startGame();
        Phone.waitPlaying();
        Phone.waitFor("some score", () -> Phone.integer("score") >= 10);
        // With sound disabled playSound returns at once, so every channel stays -1 even with
        // points scored.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, (int[])Phone.get(GameCanvas.soundPlayer, "playing"));

        // The player starts with three lives: the first two catches leave 2 and then 1, and the
        // third ends the game.
        for (int lives = 2; lives > 0; lives--)
        {
            caught();
            final int left = lives;
            Phone.waitFor("the round again", () -> Phone.integer("lives") == left && Phone.integer("gameState") == 0);
            Phone.waitPlaying();
        }
        caught();
        Phone.waitFor("game over", () -> Phone.integer("gameState") == 5);
        int score = Phone.integer("score");
        Phone.waitFor("the main menu", () -> Phone.state() == 10);

        RecordStore store = RecordStore.openRecordStore("REC", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertTrue(score >= 10);
        // Bytes 16 to 19 of the first record hold the score as a big-endian int.
        assertEquals(score, (record[16] & 0xFF) << 24 | (record[17] & 0xFF) << 16 | (record[18] & 0xFF) << 8 | record[19] & 0xFF);
    }
}
