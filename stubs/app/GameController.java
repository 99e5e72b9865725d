package app;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the vendor's try-and-buy MIDlet base (package app), which can't be had.
 * It buys nothing: isReady() answers unpaid, and only a test's own call to setReady changes that.
 */
public abstract class GameController extends MIDlet
{
	private static boolean ready;

	/** true once the full version is bought */
	public boolean isReady()
	{
		return ready;
	}

	/** for tests only: the purchase state the stand-in answers */
	public static void setReady(boolean value)
	{
		ready = value;
	}

	/** the offer to buy: the stand-in buys nothing */
	public void endSession()
	{
	}

	/** the last main-menu item: leaves the game */
	public void showAbout()
	{
		notifyDestroyed();
	}
}
