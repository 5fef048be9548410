/*
 * Starts from the NoPrompt.jad descriptor and checks that the main menu's fifth title is a single
 * space and is skipped: UP from the first item must land on item 3, and DOWN from there on 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NoPromptTest
{
    @Test
    public void aDescriptorWithoutThePromptGivesAFourItemMenu() throws Exception
    {
        Phone.start("src/test/resources/NoPrompt.jad");
        Phone.toMainMenu(0, true);
        assertEquals(" ", ((String[])Phone.get("titleMenu"))[4]);
        Phone.press(Phone.code(Canvas.UP));
        assertEquals(3, Phone.ints("menuLayout")[0]);
        Phone.press(Phone.code(Canvas.DOWN));
        assertEquals(0, Phone.ints("menuLayout")[0]);
    }
}
