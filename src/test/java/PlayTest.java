/*
 * Plays the first round with real key presses in five tests that run in name order. Each test
 * relies on where the previous one left the player, the ghosts and the doors. Setup launches the
 * shipped descriptor and reaches the main menu in the first language with sound on. The steps then
 * check the intro and ready messages by counting screen pixels, and check eating, doors, pellets
 * and the ghost release schedule by reading the canvas's fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first round played with the keys, in order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, true);
    }

    /** Pixels of the colour in the middle band of the screen, where the round's messages stand */
    static int pixels(int colour)
    {
        BufferedImage screen = Phone.screen();
        int count = 0;
        // Only rows from 35% up to 65% of the height are scanned, for example rows 112 to 207 on a
        // 320-pixel screen. The alpha byte is masked off before comparing.
        for (int y = screen.getHeight() * 35 / 100; y < screen.getHeight() * 65 / 100; y++)
        {
            for (int x = 0; x < screen.getWidth(); x++)
            {
                count += ((screen.getRGB(x, y) & 0xFFFFFF) == colour) ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * RGB values that pixels counts: the message font's colour and the first round's food colour.
     */
    static final int FONT = 0xFFFFC0, FIRST_FOOD = 0xFF2020;

    @Test
    public void step1_theRoundIntroShowsRoundFoodAndValueThenReady() throws Exception
    {
        Phone.startGame();
        // The pause lets the intro be drawn before its pixels are counted.
        Thread.sleep(300);
        assertEquals(0, Phone.integer("gameState"));
        assertEquals(0, Phone.integer("currentLevel"));
        assertEquals(10, Phone.integer("foodValue"));
        assertTrue(pixels(FONT) > 0);
        assertTrue(pixels(FIRST_FOOD) > 0);
        Phone.waitFor("ready", () -> Phone.integer("gameState") == 1);
        Thread.sleep(300);
        assertTrue(pixels(FONT) > 0);
        Phone.waitPlaying();
    }

    @Test
    public void step2_thePlayerEatsFoodAndAKeyThatOpensItsDoorsAndIsStoppedByTheWall() throws Exception
    {
        // A score of 10 is one food at foodValue 10. The test then waits for 70, which it treats
        // as the key eaten, and expects doors 5 and 6 closed and door 7 open.
        Phone.waitFor("the first food", () -> Phone.integer("score") == 10);
        Phone.waitFor("the key", () -> Phone.integer("score") == 70);
        int[][] doors = (int[][])Phone.get("doorStates");
        assertEquals(0, doors[5][0]);
        assertEquals(0, doors[6][0]);
        assertEquals(1, doors[7][0]);
        // The player runs until x >> 12 reaches 29. UP there must leave him in cell (1, 5), since
        // 29 / 18 = 1.
        Phone.waitFor("the wall", () -> Phone.ints("playerState")[1] >> 12 == 29);
        Phone.press(Phone.code(Canvas.UP));
        Thread.sleep(400);
        assertArrayEquals(new int[] {1, 5}, Phone.playerCell());
    }

    @Test
    public void step3_aPowerPelletFrightensTheGhostsOutsideTheHouse() throws Exception
    {
        // DOWN is held with keyPressed rather than press, so the player keeps moving until
        // frightTimer starts.
        Phone.canvas.keyPressed(Phone.code(Canvas.DOWN));
        Phone.waitFor("the power pellet", () -> Phone.integer("frightTimer") > 0);
        Phone.canvas.keyReleased(Phone.code(Canvas.DOWN));
        int[][] ghosts = (int[][])Phone.get("ghostStates");
        // Ghost 0 must have bit 4 of its flag word set, and ghost 3 bit 0x10.
        assertEquals(4, ghosts[0][20] & 4);
        assertEquals(0x10, ghosts[3][20] & 0x10);
    }

    @Test
    public void step4_aSuperPelletMakesThePlayerBigAndHeBreaksDoors() throws Exception
    {
        Phone.press(Phone.code(Canvas.UP));
        // After one UP press, RIGHT is held until superTimer starts. Every ghost must then carry
        // bit 8.
        Phone.canvas.keyPressed(Phone.code(Canvas.RIGHT));
        Phone.waitFor("the super pellet", () -> Phone.integer("superTimer") > 0);
        Phone.canvas.keyReleased(Phone.code(Canvas.RIGHT));
        for (int g = 0; g < 4; g++)
        {
            assertEquals(8, ((int[][])Phone.get("ghostStates"))[g][20] & 8);
        }
        Phone.canvas.keyPressed(Phone.code(Canvas.UP));
        // UP is held until doorStates[8][3] becomes 1, the value the test treats as that door
        // broken.
        Phone.waitFor("the door above (4, 8)", () -> ((int[][])Phone.get("doorStates"))[8][3] == 1);
        Phone.canvas.keyReleased(Phone.code(Canvas.UP));
    }

    @Test
    public void step5_ghostsLeaveTheHouseOnTheScheduleAndThenChase() throws Exception
    {
        int[][] ghosts = (int[][])Phone.get("ghostStates");
        Phone.waitFor("the third release", () -> Phone.integer("releaseStep") >= 3);
        // The test waits for releaseStep to reach 3, then for ghost 1's 0x30 bits to clear, then
        // for step 5. By then no ghost may have any of the 0x90 bits set.
        Phone.waitFor("ghost 1 out of the house", () -> (ghosts[1][20] & 0x30) == 0);
        Phone.waitFor("the chase", () -> Phone.integer("releaseStep") == 5);
        for (int g = 0; g < 4; g++)
        {
            assertEquals(0, ghosts[g][20] & 0x90);
        }
    }
}
