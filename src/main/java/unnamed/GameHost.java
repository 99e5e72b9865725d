package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a screen the canvas runs: the menu or a level
 */
 public abstract class GameHost
{
	/**
	 * The canvas that runs this screen; the constructor sets it.
	 */
	public GameDisplay canvas;
	/**
	 * percent loaded, drawn as the loading bar while loadContent runs
	 */
	public int loadProgress;
	/**
	 * sent after the screen sends the event that leaves it
	 */
	public NetworkEvent nextAction;
	//soft-key labels
	public String leftCommand;
	public String rightCommand;
	public String clickSound;
	public int baseIndex;

	/**
	 * name, background and titleKey are not kept by this class.
	 */
	public GameHost(String name,String background,String titleKey,GameDisplay display)
	{
		this.canvas=display;
	}
	public final void setSoftKeys(String left,String right)
	{
		this.leftCommand=left;
		this.rightCommand=right;
	}
	/**
	 * Runs on the game thread outside the canvas lock, while the loading bar is drawn.
	 */
	public abstract void loadContent();
	/**
	 * each frame
	 */
	public abstract void tick();
	public abstract void render(Graphics g);
	/**
	 * key pressed, keys[0] its code
	 */
	public abstract void onKey(int[] keys);
	/**
	 * soft key -6 or -7 pressed, with its label
	 */
	public abstract void onCommand(int key,String label);
	/**
	 * key held, each frame
	 */
	public abstract void onDrag(int[] keys);
	public abstract void onKeyReleased(int[] keys);
	public abstract void handleMessage(NetworkEvent event);
	/**
	 * screen hidden
	 */
	public void onHide()
	{
	}
	/**
	 * screen shown again
	 */
	public abstract void onShow();
	public abstract void dispose();
}
