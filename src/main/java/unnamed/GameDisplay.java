package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * the engine canvas: runs the current screen (loading bar, keys, a tick and a repaint each frame) and delivers the events screens send
 */
 public abstract class GameDisplay extends Canvas implements Runnable
{
	public MIDlet app;
	private GameHost screen;
	private GameHost loading;
	private GameHost next;
	private Vector keys=new Vector();
	private Vector events=new Vector();
	private int heldKey;
	private boolean heldTicked;
	private SoundManager sounds=new SoundManager();
	private Thread thread;
	private int frameTime=50;

	public GameDisplay(MIDlet app)
	{
		this.app=app;
		// Full screen: no command area is shown, and the soft-key labels are drawn on the canvas.
		setFullScreenMode(true);
	}
	/**
	 * queues the event; it is delivered after the key or frame that sent it
	 */
	public final void send(NetworkEvent event)
	{
		if(event!=null)
		{
			events.addElement(event);
		}
	}
	public final void playSound(String name)
	{
		sounds.load(name,null,false);
		sounds.play(name,1);
	}
	/**
	 * the screen replaces the current one at the next frame
	 */
	public final void show(GameHost screen)
	{
		next=screen;
		if(thread==null)
		{
			thread=new Thread(this);
			thread.start();
		}
	}
	public final void stop()
	{
		// run checks this field each frame, so the loop ends after the current frame.
		thread=null;
	}
	/**
	 * what an event asks of the game
	 */
	protected abstract void dispatch(NetworkEvent event);

	public final void run()
	{
		while(thread==Thread.currentThread())
		{
			long start=System.currentTimeMillis();
			if(next!=null)
			{
				// The old screen is disposed and queued keys are dropped under the lock. paint
				// then sees no screen and draws the loading bar.
				synchronized(this)
				{
					if(screen!=null)
					{
						screen.dispose();
					}
					screen=null;
					loading=next;
					next=null;
					keys.removeAllElements();
					heldKey=0;
				}
				repaint();
				// loadContent runs outside the lock so that paint can draw its progress.
				loading.loadContent();
				synchronized(this)
				{
					screen=loading;
					loading=null;
				}
			}
			synchronized(this)
			{
				// Keys are handled one at a time, with events delivered after each. Once a key
				// asks for a new screen, the rest wait and are dropped at the switch.
				while(next==null&&!keys.isEmpty())
				{
					int[] key=(int[])keys.elementAt(0);
					keys.removeElementAt(0);
					handleKey(key[0],key[1]==1);
					deliver();
				}
				if(next==null&&heldKey!=0)
				{
					heldTicked=true;
					screen.onDrag(new int[]{heldKey});
				}
				if(next==null)
				{
					screen.tick();
				}
				deliver();
			}
			repaint();
			try
			{
				// A frame lasts 50 ms. For example, 30 ms of work leaves a 20 ms sleep, and an
				// overrun still sleeps 5 ms.
				Thread.sleep(Math.max(5,frameTime-(System.currentTimeMillis()-start)));
			}
			catch(InterruptedException ex){}
		}
	}
	private void handleKey(int code,boolean pressed)
	{
		// -6 is the left soft key and -7 the right; their releases do nothing, and they never
		// become the held key.
		if(code==-6||code==-7)
		{
			if(pressed)
			{
				screen.onCommand(code,code==-6?screen.leftCommand:screen.rightCommand);
			}
		}
		else if(pressed)
		{
			screen.onKey(new int[]{code});
			heldKey=code;
			heldTicked=false;
		}
		else
		{
			if(code==heldKey)
			{
				//a tap shorter than a frame still counts as held once
				if(!heldTicked)
				{
					screen.onDrag(new int[]{code});
				}
				heldKey=0;
			}
			screen.onKeyReleased(new int[]{code});
		}
	}
	private void deliver()
	{
		while(!events.isEmpty())
		{
			NetworkEvent event=(NetworkEvent)events.elementAt(0);
			events.removeElementAt(0);
			for (int i=0; event.sounds!=null&&i<event.sounds.length; i++)
			{
				playSound(event.sounds[i]);
			}
			dispatch(event);
		}
	}
	protected final void keyPressed(int code)
	{
		// Key callbacks only queue the key; it is handled on the game thread.
		keys.addElement(new int[]{code,1});
	}
	protected final void keyReleased(int code)
	{
		keys.addElement(new int[]{code,0});
	}
	protected final void hideNotify()
	{
		synchronized(this)
		{
			if(screen!=null)
			{
				screen.onHide();
			}
		}
	}
	protected final void showNotify()
	{
		synchronized(this)
		{
			if(screen!=null)
			{
				screen.onShow();
			}
		}
	}
	protected final void paint(Graphics g)
	{
		synchronized(this)
		{
			if(screen!=null)
			{
				screen.render(g);
				return;
			}
		}
		//loading bar
		g.setColor(0);
		g.fillRect(0,0,getWidth(),getHeight());
		// loading is copied to a local because run clears it concurrently.
		GameHost host=loading;
		if(host!=null)
		{
			g.setColor(0xFFFFFF);
			g.drawRect(20,getHeight()/2-5,getWidth()-40,10);
			// loadProgress is a percentage; for example, on a 240 px width at 50 the bar is 98 px
			// wide.
			g.fillRect(22,getHeight()/2-3,(getWidth()-44)*host.loadProgress/100,7);
		}
	}
}
