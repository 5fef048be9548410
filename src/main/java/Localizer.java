import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's texts in one language, read from the resource /lang_xx.txt: one "name=value" a line,
 * a name given again adds a line to a list. Bitmap-font texts use only 0-9, A-Z and " &:;<^{+!.".
 */
class Localizer
{
    /** Soft key labels: pause, back, OK, cancel, yes, no, skip, select, exit */
    String softKeyPause, softKeyBack, softKeyOk, softKeyCancel, softKeyYes, softKeyNo, softKeySkip, softKeySelect, softKeyExit;

    /** Menu items, titles and the sound option */
    String menuStart, menuSound, menuHelp, menuAbout, menuContinue, menuQuit;
    String titlePaused, titleOptions, titleSound, optionSound, optionOn, optionOff, loadingText;

    /** Sound question, exit and quit confirmations; pageLines[0] help page, [1] about page */
    String[]   soundQuestionLines, exitQuestionLines, quitQuestionLines;
    String[][] pageLines;

    /** Bitmap-font texts: round, bonus stage, points, ready, game over, bonus cleared, score */
    byte[] roundText, bonusStageText, pointsText, readyText, gameOverText, perfectText, scoreText;

    private String language;

    Localizer(String language)
    {
        this.language = language;
        Hashtable texts = read(language);
        softKeyPause = get(texts, "softKeyPause");
        softKeyBack = get(texts, "softKeyBack");
        softKeyOk = get(texts, "softKeyOk");
        softKeyCancel = get(texts, "softKeyCancel");
        softKeyYes = get(texts, "softKeyYes");
        softKeyNo = get(texts, "softKeyNo");
        softKeySkip = get(texts, "softKeySkip");
        softKeySelect = get(texts, "softKeySelect");
        softKeyExit = get(texts, "softKeyExit");
        menuStart = get(texts, "menuStart");
        menuSound = get(texts, "menuSound");
        menuHelp = get(texts, "menuHelp");
        menuAbout = get(texts, "menuAbout");
        menuContinue = get(texts, "menuContinue");
        menuQuit = get(texts, "menuQuit");
        titlePaused = get(texts, "titlePaused");
        titleOptions = get(texts, "titleOptions");
        titleSound = get(texts, "titleSound");
        optionSound = get(texts, "optionSound");
        optionOn = get(texts, "optionOn");
        optionOff = get(texts, "optionOff");
        loadingText = get(texts, "loadingText");
        soundQuestionLines = list(texts, "soundQuestionLines");
        exitQuestionLines = list(texts, "exitQuestionLines");
        quitQuestionLines = list(texts, "quitQuestionLines");
        pageLines = new String[][] { list(texts, "help"), list(texts, "about") };
        // getBytes uses the platform's default encoding. Bitmap-font texts keep to the ASCII
        // characters listed above, so each character gives one byte. A missing name gives an empty
        // array.
        roundText = get(texts, "roundText").getBytes();
        bonusStageText = get(texts, "bonusStageText").getBytes();
        pointsText = get(texts, "pointsText").getBytes();
        readyText = get(texts, "readyText").getBytes();
        gameOverText = get(texts, "gameOverText").getBytes();
        perfectText = get(texts, "perfectText").getBytes();
        scoreText = get(texts, "scoreText").getBytes();
    }

    String getLanguage()
    {
        return language;
    }

    /** The language's own name, for the language menu */
    static String languageName(String language)
    {
        // Reads and parses the whole language file again just for this one name.
        return get(read(language), "name");
    }

    /** Breaks the help and about lines at spaces so that each fits the width; %C% stays on each centred piece */
    void wrapStrings(Font font, int width)
    {
        for (int page = 0; page < pageLines.length; page++)
        {
            Vector lines = new Vector();
            for (int i = 0; i < pageLines[page].length; i++)
            {
                String line = pageLines[page][i];
                // Only a leading %C% is split off, so the width check measures the text alone and
                // every wrapped piece gets the marker back.
                String prefix = line.startsWith("%C%") ? "%C%" : "";
                wrap(font, prefix, line.substring(prefix.length()), width, lines);
            }
            // The page is replaced by its wrapped lines. A second call leaves pieces that already
            // fit unchanged.
            pageLines[page] = new String[lines.size()];
            lines.copyInto(pageLines[page]);
        }
    }

    /** Adds the line to lines in pieces broken at spaces, each fitting the width, each after the prefix */
    static void wrap(Font font, String prefix, String line, int width, Vector lines)
    {
        // Each pass cuts at the rightmost space whose left part fits, e.g. "aa bb cc" where only
        // "aa bb" fits gives "aa bb", then "cc".
        while (font.stringWidth(line) > width)
        {
            int end = line.lastIndexOf(' ');
            while (end > 0 && font.stringWidth(line.substring(0, end)) > width)
            {
                // Searching from end - 1 finds the next space to the left; lastIndexOf gives -1
                // when there is none, which ends the search.
                end = line.lastIndexOf(' ', end - 1);
            }
            // No fitting space (a single word wider than the width, or a space only at index 0):
            // the rest goes out as one line that overflows, which also ends the loop.
            if (end <= 0)
            {
                break;
            }
            lines.addElement(prefix + line.substring(0, end));
            line = line.substring(end + 1);
        }
        lines.addElement(prefix + line);
    }

    private static Hashtable read(String language)
    {
        Hashtable texts = new Hashtable();
        try
        {
            // A missing resource or a read failure lands in the catch below and leaves the table
            // empty, so every get gives "" and every list is empty.
            String all = new String(readResource("/lang_" + language + ".txt"), "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                // A trailing '\r' is dropped so CRLF files give the same values, e.g. "a=b\r\n"
                // gives "b".
                String line = all.substring(start, (end > start && all.charAt(end - 1) == '\r') ? end - 1 : end);
                int equals = line.indexOf('=');
                // Lines with no '=' or starting with '=' are skipped. Only the name is trimmed, so
                // spaces after '=' stay in the value.
                if (equals > 0)
                {
                    String name = line.substring(0, equals).trim();
                    // A repeated name appends to its Vector: get takes the first value, list takes
                    // them all in file order.
                    Vector values = (Vector)texts.get(name);
                    if (values == null)
                    {
                        values = new Vector();
                        texts.put(name, values);
                    }
                    values.addElement(line.substring(equals + 1));
                }
                // After the last line, end equals the length, so start passes it and the loop
                // ends; a final line without '\n' still counts.
                start = end + 1;
            }
        }
        catch (Exception e)
        {
        }
        return texts;
    }

    /** The whole of a resource of the suite (also the sounds' clips) */
    static byte[] readResource(String name) throws IOException
    {
        InputStream in = Localizer.class.getResourceAsStream(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;
        // The loop ends when read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) > 0)
        {
            data.write(buffer, 0, count);
        }
        in.close();
        return data.toByteArray();
    }

    private static String get(Hashtable texts, String name)
    {
        Vector values = (Vector)texts.get(name);
        // A name absent from the file gives "", so no text field is ever null.
        return (values == null) ? "" : (String)values.elementAt(0);
    }

    private static String[] list(Hashtable texts, String name)
    {
        Vector values = (Vector)texts.get(name);
        String[] lines = new String[(values == null) ? 0 : values.size()];
        if (values != null)
        {
            values.copyInto(lines);
        }
        return lines;
    }
}
