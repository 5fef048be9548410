import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
    }

    @Test
    public void theHostStartsTheMidletOnTheLanguageMenu() throws Exception
    {
        assertEquals(Phone.canvas, Display.getDisplay(Phone.app).getCurrent());
        assertArrayEquals(new String[] {"English", "Français"}, (String[])Phone.get("languageNames"));
        assertEquals(0, Phone.ints("languageLayout")[0]);
    }
}
