/*
 * Checks the main menu's fifth item and its PromptScreen, in French, across three tests that run
 * in name order. Setup enters the main menu in the second language and registers a listener that
 * collects the text of each emulator message; the link handed to the phone shows up there.
 * openPrompt steps UP to item 4, fires it and waits until a PromptScreen is the current
 * displayable. The last test swaps the host for a proxy and expects the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's fifth item and its prompt, as the shipped descriptor sets them, in order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromptTest
{
    /**
     * Stays empty until a message arrives, so the first step can prove that declining sends
     * nothing.
     */
    static final Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(1, true);
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
    }

    static PromptScreen openPrompt() throws Exception
    {
        while (Phone.ints("menuLayout")[0] != 4)
        {
            // UP reaches item 4 from the first item in one step when the menu wraps, and the loop
            // stops as soon as item 4 is highlighted.
            Phone.press(Phone.code(Canvas.UP));
        }
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the prompt", () -> Display.getDisplay(Phone.app).getCurrent() instanceof PromptScreen);
        return (PromptScreen)Display.getDisplay(Phone.app).getCurrent();
    }

    @Test
    public void step1_decliningThePromptReturnsToAWorkingMenu() throws Exception
    {
        assertEquals("Autres jeux", ((String[])Phone.get("titleMenu"))[4]);
        // Keys go straight to the prompt screen's keyPressed, not the canvas's. -7 declines, and
        // the menu must still move and stay in state 10.
        openPrompt().keyPressed(-7);
        Phone.waitFor("the menu", () -> Display.getDisplay(Phone.app).getCurrent() == Phone.canvas);
        Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(0, Phone.ints("menuLayout")[0]);
        assertEquals(10, Phone.state());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void step2_acceptingThePromptHandsTheLinkToThePhone() throws Exception
    {
        openPrompt().keyPressed(-6);
        Phone.waitFor("the menu", () -> Display.getDisplay(Phone.app).getCurrent() == Phone.canvas);
        Phone.waitFor("the link", () -> !messages.isEmpty());
        // The message is also the assertion's failure text, so a wrong link shows what was sent.
        assertTrue(messages.get(0), messages.get(0).contains("http://localhost:8080/games/fr"));
        Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(0, Phone.ints("menuLayout")[0]);
    }

    @Test
    public void step3_aPhoneThatOpensLinksOnlyAfterTheMidletEndsEndsIt() throws Exception
    {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call except platformRequest goes to the real host. Returning TRUE there is the
        // MIDP signal that the MIDlet must exit before the request can be served.
        MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("platformRequest") ? Boolean.TRUE : method.invoke(host, args)));
        openPrompt().keyPressed(-6);
        // A null MIDlet context is taken as the MIDlet having ended.
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(Phone.app) == null);
    }
}
