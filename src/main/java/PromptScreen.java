import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The main menu's fifth item: a full-screen prompt configured by the MIDlet's descriptor, per language xx:
 * NAMCO-PROMPT-MENU-xx the menu label, NAMCO-PROMPT-TEXT-xx the message, NAMCO-PROMPT-URL-xx the link
 * handed to platformRequest when the prompt is accepted. Constructor numbers: the accept and decline keys,
 * the message font's size and style, then in pixels the side margin, the space between lines and the top margin.
 */
class PromptScreen extends Canvas
{
    private MIDlet app;
    private int acceptKey;
    private int declineKey;
    private Font font;
    private int margin;
    private int lineSpacing;
    private int top;
    private String language;
    private Localizer text;

    /** 0 while waiting, 1 accepted, 2 declined */
    private int answer = 0;

    PromptScreen(MIDlet app, int acceptKey, int declineKey, int fontSize, int fontStyle,
                 int margin, int lineSpacing, int top, String language)
    {
        this.app = app;
        this.acceptKey = acceptKey;
        this.declineKey = declineKey;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
        this.margin = margin;
        this.lineSpacing = lineSpacing;
        this.top = top;
        this.language = language;
        // The soft key labels come from this language's text file.
        this.text = new Localizer(language);
        setFullScreenMode(true);
    }

    /** The menu label for the language (null: the descriptor's first language); null when there is none */
    static String getMenuLabel(MIDlet app, String language)
    {
        if (language == null)
        {
            // The descriptor's language list starts with a two-letter code, and that first
            // language is the default.
            language = app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").substring(0, 2);
        }
        // getAppProperty gives null when the descriptor lacks the key, which is how "no menu item"
        // shows.
        return app.getAppProperty("NAMCO-PROMPT-MENU-" + language);
    }

    /** Shows the prompt until it is answered, follows the link if accepted (ending the MIDlet if the phone asks), then shows the canvas again */
    void show(Canvas canvas)
    {
        Display display = Display.getDisplay(app);
        display.setCurrent(this);
        // Blocks the calling thread until keyPressed sets answer and notifies. show must not run
        // on the thread that delivers key events, or no key could ever arrive.
        synchronized (this)
        {
            // The loop guards against wakeups without an answer. Interrupts are ignored, so only a
            // key ends the wait.
            while (answer == 0)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        if (answer == 1)
        {
            try
            {
                // A failing request or a missing URL property is swallowed, and the canvas is
                // shown again.
                if (app.platformRequest(app.getAppProperty("NAMCO-PROMPT-URL-" + language)))
                {
                    app.notifyDestroyed();    // the phone opens the link only once the MIDlet has ended
                }
            }
            catch (Exception e)
            {
            }
        }
        display.setCurrent(canvas);
    }

    protected void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        Vector lines = new Vector();
        // The message is wrapped again on every paint, with the margin taken off both sides.
        Localizer.wrap(font, "", app.getAppProperty("NAMCO-PROMPT-TEXT-" + language), width - 2 * margin, lines);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String)lines.elementAt(i), margin, top + i * (font.getHeight() + lineSpacing), Graphics.TOP|Graphics.LEFT);
        }
        g.drawString(text.softKeyYes, 1, height - 1, Graphics.BOTTOM|Graphics.LEFT);
        g.drawString(text.softKeyNo, width - 1, height - 1, Graphics.BOTTOM|Graphics.RIGHT);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        if (keyCode == acceptKey || keyCode == declineKey)
        {
            // If both codes are the same key, it counts as accept.
            answer = (keyCode == acceptKey) ? 1 : 2;
            notifyAll();
        }
    }
}
