import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A descriptor that takes the language from the phone: the game starts in it without the language menu */
public class PhoneLanguageTest
{
    @Test
    public void thePhonesLanguageSkipsTheLanguageMenu() throws Exception
    {
        // Must be set before start, since this descriptor takes the language from the phone when
        // the MIDlet starts.
        System.setProperty("microedition.locale", "fr-FR");
        Phone.start("src/test/resources/PhoneLanguage.jad");
        // With the language known there is no language menu, so the sound question comes first.
        Phone.waitFor("the sound question", () -> Phone.state() == 16);
        assertEquals("fr", ((Localizer)Phone.get("text")).getLanguage());
        Phone.press(-6);
        Phone.waitFor("the splash", () -> Phone.state() == 4 && Phone.ints("currentFrame")[3] == 2);
        Phone.press(-6);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertArrayEquals(new String[] {"Jouer", "Son", "Aide", "À propos", " "}, (String[])Phone.get("titleMenu"));
    }
}
