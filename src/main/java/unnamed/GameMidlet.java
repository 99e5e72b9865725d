package unnamed;

import javax.microedition.lcdui.Display;

import app.GameController;

/**
 * the start: the MIDlet MicroEmulator runs; it shows the game's canvas
 */
 public final class GameMidlet extends GameController
{
	private GameCanvas canvas;

	protected final void startApp()
	{
		if(canvas==null)
		{
			canvas=new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	protected final void pauseApp()
	{
	}
	protected final void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
}
