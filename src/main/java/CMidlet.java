import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it makes the one GameCanvas current and starts its loop. The
 * game leaves through GameCanvas.quit, which calls notifyDestroyed.
 */
public final class CMidlet extends MIDlet
{
    static CMidlet instance;
    private GameCanvas canvas;

    public CMidlet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
