/*
 * Connects the MIDlet lifecycle to static Game state. The constructor sets Game.midlet, which
 * every other method reads. The first startApp creates the Game canvas, shows it and starts a
 * thread on it; later calls reshow it and resume. pauseApp and destroyApp forward to the game only
 * once it exists, and static helpers exit, show an About alert and open a link.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point — creates Game (a Canvas) and manages lifecycle
public final class MainMidlet extends MIDlet
{
    public MainMidlet()
    {
        Game.midlet = this;
    }

    public final void startApp()
    {
        // A null Game.game marks the first start; otherwise this call is a resume after pauseApp.
        if (Game.game == null)
        {
            Game.game = new Game(Display.getDisplay(Game.midlet));
            Display.getDisplay(Game.midlet).setCurrent(Game.game);
            Game.gameThread = new Thread(Game.game);
            Game.gameThread.start();
        }
        else
        {
            Display.getDisplay(Game.midlet).setCurrent(Game.game);
            Game.game.showNotify();
            Game.resumeGame();
        }
    }

    public final void pauseApp()
    {
        if (Game.game != null)
            Game.game.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (Game.game != null)
            Game.stopGame();
    }

    public static void exitApp()
    {
        try
        {
            // Any exception from destroyApp or notifyDestroyed is swallowed, so callers never see
            // a failure.
            Game.midlet.destroyApp(true);
            Game.midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }

    // Build the "About" text (with the version, if known) and show it
    public static void showAbout()
    {
        String msg;

        msg = Game.getString(84);
        msg += "\n\n";
        msg += Game.getString(81);
        msg += "\n\n";

        // getAppProperty gives null when the attribute is absent, and the version block is then
        // skipped.
        String version = Game.midlet.getAppProperty("MIDlet-Version");
        if (version != null)
        {
            msg += Game.getString(86);
            msg += "\n";
            msg += "V" + version;
            msg += "\n\n";
        }

        msg += Game.getString(85);
        msg += "\n\n";
        msg += Game.getString(82);
        msg += "\n";
        msg += Game.getString(83);

        Game.showAlert(97, msg);
    }

    // Exit, then open the link URL through the platform
    public static void openLink()
    {
        if (Game.linkAvailable)
        {
            // The exit runs before platformRequest, and any exception from the request is ignored.
            exitApp();
            try
            {
                Game.midlet.platformRequest(Game.linkUrl);
            }
            catch (Exception e)
            {
            }
        }
    }
}
