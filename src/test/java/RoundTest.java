/*
 * Plays rounds one to three of a single game in four tests that run in name order, each starting
 * where the last stopped. Setup reaches the first round and waits until ready. eatEverything
 * clears running to hold the game loop, calls the canvas's runEvent with 3 for each food and 6 for
 * each pellet still present, and then restarts the loop, so rounds clear without steering.
 * waitRound waits for state 14 with the given zero-based stageNumber and currentFrame[3] at 1.
 * playing reads the sound player's array of current sound ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rounds one to three: the star roulette, clearing a round, the cutscene after round two, the bonus stage */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, true);
        Phone.startGame();
        Phone.waitFor("ready", () -> Phone.integer("gameState") == 1);
    }

    static int[] playing() throws Exception
    {
        return (int[])Phone.get(GameCanvas.soundPlayer, "playing");
    }

    /** Eats every food and pellet left, as the player does, with the game loop held */
    static void eatEverything() throws Exception
    {
        Phone.set("running", false);
        // The pause gives the loop time to stop before its fields are changed.
        Thread.sleep(200);
        int[][] foods = (int[][])Phone.get("foodStates");
        // Index 0 is skipped, and an entry whose first value is 0 is left alone.
        for (int i = 1; i < foods.length; i++)
        {
            if (foods[i][0] != 0)
            {
                Phone.call("runEvent", 3, 0, i);
            }
        }
        int[][] pellets = (int[][])Phone.get("pelletStates");
        for (int i = 1; i < pellets.length; i++)
        {
            if (pellets[i][0] != 0)
            {
                Phone.call("runEvent", 6, 0, i);
            }
        }
        Phone.set("running", true);
    }

    static void waitRound(int stage) throws Exception
    {
        Phone.waitFor("round " + (stage + 1), () -> Phone.state() == 14 && Phone.integer("stageNumber") == stage
            && Phone.ints("currentFrame")[3] == 1);
    }

    @Test
    public void step1_theStarRouletteComesAfterFifteenFoodsAndPellets() throws Exception
    {
        Phone.set("running", false);
        Thread.sleep(200);
        // With the loop held, tickBonus runs fifteen times. DOWN is then held as the loop restarts
        // so the player moves on to the star.
        for (int i = 0; i < 15; i++)
        {
            Phone.call("tickBonus");
        }
        int score = Phone.integer("score");
        Phone.canvas.keyPressed(Phone.code(Canvas.DOWN));
        Phone.set("running", true);
        Phone.waitFor("the star", () -> Phone.integer("bonusPhase") == 1);
        // Once bonusPhase is 1, the maze cell at [6][6] must carry bit 0x40.
        assertTrue((((int[][])Phone.get("mazeGrid"))[6][6] & 0x40) != 0);
        Phone.waitFor("the star eaten", () -> Phone.integer("bonusPhase") == 2);
        Phone.canvas.keyReleased(Phone.code(Canvas.DOWN));
        int paid = Phone.integer("score") - score;
        // The payout must be 200, 2000 or 5000, and slot 3 of playing must hold sound 14 or 15.
        assertTrue("paid " + paid, paid == 200 || paid == 2000 || paid == 5000);
        assertTrue(playing()[3] == 14 || playing()[3] == 15);
    }

    @Test
    public void step2_aClearedRoundFlashesAndTheNextRoundHasTheNextFood() throws Exception
    {
        eatEverything();
        Phone.waitFor("the round cleared", () -> Phone.integer("gameState") == 3);
        Phone.waitFor("the round's end jingle", () -> playing()[0] == 2);
        // (stateTicks >> 2) & 1 is 1 for four ticks out of every eight, for example ticks 4 to 7.
        // At that point the screen's middle row must hold a white pixel.
        Phone.waitFor("the flash", () -> (Phone.integer("stateTicks") >> 2 & 1) != 0);
        Thread.sleep(100);
        BufferedImage screen = Phone.screen();
        int white = 0;
        for (int x = 0; x < screen.getWidth(); x++)
        {
            white += ((screen.getRGB(x, screen.getHeight() / 2) & 0xFFFFFF) == 0xFFFFFF) ? 1 : 0;
        }
        assertTrue(white > 0);
        waitRound(1);
        assertEquals(1, Phone.integer("currentLevel"));
        // Round two must pay 20 per food, and foodStates[1][5] must be 2.
        assertEquals(20, Phone.integer("foodValue"));
        assertEquals(2, ((int[][])Phone.get("foodStates"))[1][5]);
    }

    @Test
    public void step3_theCutsceneAfterRoundTwoRunsToItsEndThenRoundThreeBegins() throws Exception
    {
        Phone.waitPlaying();
        eatEverything();
        // The cutscene is state 18 with currentFrame[3] at 1, and slot 0 of playing must hold
        // sound 4.
        Phone.waitFor("the cutscene", () -> Phone.state() == 18 && Phone.ints("currentFrame")[3] == 1);
        assertEquals(4, playing()[0]);
        int[][] actors = (int[][])Phone.get("actorSlots");
        int x = actors[0][2];
        Thread.sleep(500);
        // The array was fetched once, so this passes only if the game changes actor 0's index 2 in
        // that same array within 500 ms.
        assertTrue(actors[0][2] != x);
        assertEquals(1, actors[1][0]);
        Object[] images = (Object[])Phone.get("images");
        int[][] frames = (int[][])Phone.get("spriteFrames");
        for (int[] actor : actors)
        {
            // Each actor in use (first value not 0) must have the image for its sprite frame
            // loaded.
            assertTrue(actor[0] == 0 || images[frames[actor[1]][0]] != null);
        }
        // The star key toggles settings[1] to 1 and back to 0 mid-cutscene. The cutscene must
        // still run on to round three, with scriptPos at -1.
        Phone.press(Canvas.KEY_STAR);
        assertEquals(1, Phone.ints("settings")[1]);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(0, Phone.ints("settings")[1]);
        waitRound(2);
        assertEquals(-1, Phone.integer("scriptPos"));
    }

    @Test
    public void step4_theBonusStageCountsDownAndPaysTheRestWhenClearedInTime() throws Exception
    {
        assertEquals(1, Phone.integer("bonusStage"));
        Phone.waitPlaying();
        int[][] ghosts = (int[][])Phone.get("ghostStates");
        // Ghost 1's x must stay put while bonusCountdown falls, and superTimer must be running.
        int ghostX = ghosts[1][1];
        int countdown = Phone.integer("bonusCountdown");
        Thread.sleep(500);
        assertTrue(Phone.integer("bonusCountdown") < countdown);
        assertEquals(ghostX, ghosts[1][1]);
        assertTrue(Phone.integer("superTimer") > 0);

        eatEverything();
        // gameState 6 is when the remaining count turns into score. The test reads rest at that
        // moment, so the final score must be exactly score + rest, the countdown 0 and
        // bonusPerfect 1.
        Phone.waitFor("the count turning into score", () -> Phone.integer("gameState") == 6);
        int score = Phone.integer("score");
        int rest = Phone.integer("bonusCountdown");
        Phone.waitFor("the round cleared", () -> Phone.integer("gameState") == 3);
        assertEquals(0, Phone.integer("bonusCountdown"));
        assertEquals(score + rest, Phone.integer("score"));
        assertEquals(1, Phone.integer("bonusPerfect"));
    }
}
