/*
 * Picks the second entry on the language menu and checks French texts in the sound question,
 * splash, main menu, about page and game, then checks that the choice is stored and preselected
 * when a new canvas starts. Both steps share one started phone, and the name order fixed on the
 * class makes step1 run before step2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second language, picked on the language menu, in the screens that follow and on the next start */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
    }

    @Test
    public void step1_thePickedLanguageNamesTheScreensThatFollow() throws Exception
    {
        // One step down then fire selects the language after the first.
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the sound question", () -> Phone.state() == 16);
        Localizer text = (Localizer)Phone.get("text");
        assertEquals("fr", text.getLanguage());
        assertEquals("Activer le son ?", text.soundQuestionLines[0]);
        String[] labels = (String[])Phone.get("softKeyLabels");
        assertEquals("Oui", labels[Phone.ints("softKeyState")[0]]);
        assertEquals("Non", labels[Phone.ints("softKeyState")[1]]);
        assertEquals("Chargement...", text.loadingText);

        Phone.press(-6);
        Phone.waitFor("the splash", () -> Phone.state() == 4 && Phone.ints("currentFrame")[3] == 2);
        assertEquals("Passer", labels[Phone.ints("softKeyState")[0]]);
        Phone.press(-6);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        assertArrayEquals(new String[] {"Jouer", "Son", "Aide", "À propos", "Autres jeux"}, (String[])Phone.get("titleMenu"));
        assertEquals("Quitter", labels[Phone.ints("softKeyState")[1]]);
        // Two steps up from the first item wrap round to "À propos", the fourth of five items.
        Phone.press(Phone.code(Canvas.UP));
        Phone.press(Phone.code(Canvas.UP));
        Phone.press(Phone.code(Canvas.FIRE));
        Phone.waitFor("the about page", () -> Phone.state() == 17);
        // The about page's lines appear as menu items, and a centred line keeps its %C% mark after
        // wrapping.
        assertEquals("%C%Version 1.0.0", ((String[])Phone.get("menuItems"))[1]);
        assertTrue(((String[])Phone.get("menuItems"))[2].startsWith("Un jeu de labyrinthe"));
        assertEquals("Retour", labels[Phone.ints("softKeyState")[1]]);
        Phone.press(-7);
        Phone.waitFor("the main menu", () -> Phone.state() == 10);
        // Two steps down wrap from "À propos" back to "Jouer" before the game starts.
        Phone.press(Phone.code(Canvas.DOWN));
        Phone.press(Phone.code(Canvas.DOWN));

        Phone.startGame();
        // The round text keeps its trailing space, so the round number drawn after it is spaced
        // off.
        assertEquals("MANCHE ", new String(text.roundText));
        assertEquals("Pause", labels[Phone.ints("softKeyState")[1]]);
        Phone.press(-7);
        Phone.waitFor("the pause menu", () -> Phone.state() == 15);
        assertArrayEquals(new String[] {"Continuer", "Son", "Aide", "Abandonner"}, (String[])Phone.get("titleMenu"));
    }

    @Test
    public void step2_theNextStartPreselectsThePickedLanguage() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("REC", false);
        // Byte 20 of the first record holds the picked language's index, 1 for the second entry.
        assertEquals(1, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[20]);
        store.closeRecordStore();

        // A new GameCanvas on the same MIDlet stands for the next start; Phone.canvas is moved to
        // it so later reads see its fields.
        GameCanvas next = new GameCanvas();
        Display.getDisplay(Phone.app).setCurrent(next);
        next.start(Phone.app);
        Phone.canvas = next;
        Phone.waitFor("the language menu", () -> Phone.state() == 2 && Phone.get("languageLayout") != null);
        // The language menu opens with the stored index already selected.
        assertEquals(1, Phone.ints("languageLayout")[0]);
    }
}
