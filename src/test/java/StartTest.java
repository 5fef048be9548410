/*
 * Walks a fresh start from the language menu through the sound question, the splash, the main menu
 * and its Sound, Help and About pages to the exit. Eight tests run in name order, each starting on
 * the screen the last one left. Only the class setup launches the emulator; the steps use keys and
 * reflection on the canvas. The last step ends the MIDlet, so nothing can run after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way from the host's start through the main menu and its pages to the exit, in order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
    }

    @Test
    public void step1_theHostStartsTheMidletOnTheLanguageMenu() throws Exception
    {
        // The canvas must already be current, with two language names and the highlight on the
        // first.
        assertEquals(Phone.canvas, Display.getDisplay(Phone.app).getCurrent());
        assertArrayEquals(new String[] {"English", "Français"}, (String[])Phone.get("languageNames"));
        assertEquals(0, Phone.ints("languageLayout")[0]);
    }

    @Test
    public void step2_theLeftSoftKeySkipsTheSplash() throws Exception
    {
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the sound question", () -> Phone.state() == 16);
        Phone.press(-6);
        Phone.waitFor("the splash", () -> Phone.state() == 4 && Phone.ints("currentFrame")[3] == 2);
        // currentFrame[2] must still be below 20 once the splash shows. A single -6 must then
        // reach state 10 at once, with no waitFor.
        assertTrue(Phone.ints("currentFrame")[2] < 20);
        Phone.press(-6);
        assertEquals(10, Phone.state());
    }

    @Test
    public void step3_theMainMenuWrapsAndSelects() throws Exception
    {
        String[] items = (String[])Phone.get("titleMenu");
        assertArrayEquals(new String[] {"Start", "Sound", "Help", "About", "More games"}, items);
        // From item 0, UP wraps to item 4. Two DOWN presses then go to 0 and 1, and FIRE on item 1
        // opens the Sound page (state 12).
        Phone.press(Phone.code(Canvas.UP));
        assertEquals(4, Phone.ints("menuLayout")[0]);
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(1, Phone.ints("menuLayout")[0]);
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the sound option", () -> Phone.state() == 12);
    }

    @Test
    public void step4_theSoundOptionSwitchesAndCancelRestores() throws Exception
    {
        SoundControl sound = GameCanvas.soundPlayer;
        // RIGHT switches sound off at once and disables the player, and -7 must undo both. LEFT
        // also sets it off, and -6 then keeps the change.
        Phone.press(Phone.code(Canvas.RIGHT));
        assertEquals(1, Phone.ints("settings")[1]);
        assertFalse((Boolean)Phone.get(sound, "enabled"));
        Phone.press(-7);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertEquals(0, Phone.ints("settings")[1]);
        assertTrue((Boolean)Phone.get(sound, "enabled"));

        // FIRE reopens Sound because the highlight stayed on item 1.
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the sound option", () -> Phone.state() == 12);
        Phone.press(Phone.code(Canvas.LEFT));
        Phone.press(-6);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertEquals(1, Phone.ints("settings")[1]);
        assertFalse((Boolean)Phone.get(sound, "enabled"));
    }

    @Test
    public void step5_theHelpPageIsWrappedAndScrolls() throws Exception
    {
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the help page", () -> Phone.state() == 11);
        String[] lines = (String[])Phone.get("menuItems");
        Font font = ((Font[])Phone.get("fonts"))[0];
        assertTrue(lines.length > 8);
        for (String line : lines)
        {
            // Every wrapped line, with its %C% marker removed, must fit in screenWidth - 4 pixels
            // of the first font. More than eight lines leaves room to scroll.
            assertTrue(line, font.stringWidth(line.replace("%C%", "")) <= Phone.integer("screenWidth") - 4);
        }
        // The label that softKeyState[1] selects must read Back.
        assertEquals("Back", ((String[])Phone.get("softKeyLabels"))[Phone.ints("softKeyState")[1]]);

        // Holding DOWN for 600 ms must raise menuScroll, and one UP press must lower it again.
        Phone.canvas.keyPressed(Phone.code(Canvas.DOWN));
        Thread.sleep(600);
        Phone.canvas.keyReleased(Phone.code(Canvas.DOWN));
        int scrolled = Phone.integer("menuScroll");
        assertTrue(scrolled > 0);
        Phone.press(Phone.code(Canvas.UP));
        assertTrue(Phone.integer("menuScroll") < scrolled);

        Phone.press(-7);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
    }

    @Test
    public void step6_theAboutPageOpensAndGoesBack() throws Exception
    {
        // One DOWN from Help selects About (state 17), whose first line carries the %C% prefix.
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the about page", () -> Phone.state() == 17);
        assertEquals("%C%SUPER PAC-MAN", ((String[])Phone.get("menuItems"))[0]);
        Phone.press(-7);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
    }

    @Test
    public void step7_declinedExitReturnsToTheMenu() throws Exception
    {
        // -7 on the main menu asks to exit (state 8). A second -7 declines and must leave the
        // canvas current.
        Phone.press(-7);
        Phone.waitFor("the exit confirmation", () -> Phone.state() == 8);
        Phone.press(-7);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertEquals(Phone.canvas, Display.getDisplay(Phone.app).getCurrent());
    }

    @Test
    public void step8_confirmedExitEndsTheMidlet() throws Exception
    {
        Phone.press(-7);
        Phone.waitFor("the exit confirmation", () -> Phone.state() == 8);
        // -6 confirms, and a null MIDlet context shows the MIDlet has ended.
        Phone.press(-6);
        Phone.waitFor("the MIDlet's end", () -> org.microemu.MIDletBridge.getMIDletContext(Phone.app) == null);
    }
}
