/*
 * Drives one running game through the pause menu in four tests that JUnit runs in name order. Each
 * test starts where the previous one left the game, back in play (state 14), and the last ends on
 * the main menu. The class setup launches the shipped descriptor, enters the main menu in the
 * first language with sound on and starts a round. pauseMenu opens the menu with key -7, and
 * choose steps to an item, fires it and waits for the state that item should reach.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a running game and a phone interruption, in order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, true);
        Phone.startGame();
    }

    private static void pauseMenu() throws Exception
    {
        Phone.press(-7);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
    }

    private static void choose(int item, int state) throws Exception
    {
        // The highlight is stepped with DOWN from wherever it stands, so the outcome does not
        // depend on where an earlier step left it.
        while (Phone.ints("menuLayout")[0] != item)
        {
            Phone.press(Phone.code(Canvas.DOWN));
        }
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("state " + state, () -> Phone.state() == state);
    }

    @Test
    public void step1_continueGoesBackToTheGame() throws Exception
    {
        pauseMenu();
        assertArrayEquals(new String[] {"Continue", "Sound", "Help", "Quit game"}, (String[])Phone.get("titleMenu"));
        choose(0, 14);
    }

    @Test
    public void step2_soundAndHelpOpenFromThePauseMenuAndComeBack() throws Exception
    {
        pauseMenu();
        choose(1, 12);
        // The Sound page (state 12) is left with -6 and the Help page (state 11) with -7, and both
        // must return to the pause menu rather than the main menu.
        Phone.press(-6);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        choose(2, 11);
        Phone.press(-7);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        choose(0, 14);
    }

    @Test
    public void step3_aPhoneInterruptionBringsUpThePauseMenu() throws Exception
    {
        // hideNotify and then showNotify, 300 ms apart, are the calls the emulated phone makes
        // when the screen is taken away and given back. Coming back must open the pause menu.
        Phone.canvas.hideNotify();
        Thread.sleep(300);
        Phone.canvas.showNotify();
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        choose(0, 14);
    }

    @Test
    public void step4_quitGameAsksThenGoesToTheMainMenu() throws Exception
    {
        pauseMenu();
        // Quit game opens a confirmation (state 20). The first is declined with -7, which returns
        // to the pause menu. The second is accepted with -6, which must reach the main menu with
        // the canvas's stackTop back at 0.
        choose(3, 20);
        Phone.press(-7);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        choose(3, 20);
        Phone.press(-6);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertEquals(0, Phone.integer("stackTop"));
    }
}
