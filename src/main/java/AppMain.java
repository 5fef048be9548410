import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it shows the game canvas and ends when the game asks */
public class AppMain extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        // The host calls startApp again after a pause. Only the first call builds and starts the
        // canvas; later calls just show it again.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(this);
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
