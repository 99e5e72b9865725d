package unnamed;

/**
 * Not sound: the level's countdown timer. It runs between play() and stop().
 */
 public final class Audio
{
	private long remaining;
	private long startTime;
	private boolean running;

	public static final Audio open(long ms)
	{
		Audio audio=new Audio();
		audio.remaining=ms;
		return audio;
	}
	public final void play()
	{
		if(!running)
		{
			startTime=System.currentTimeMillis();
			running=true;
		}
	}
	public final void stop()
	{
		remaining=getRemaining();
		running=false;
	}
	public final void close()
	{
		stop();
	}
	/**
	 * @return time left in ms, never below 0
	 */
	public final long getRemaining()
	{
		if(running)
		{
			return Math.max(0,remaining-(System.currentTimeMillis()-startTime));
		}
		return remaining;
	}
	/**
	 * @return time left as m:ss
	 */
	public final String getLabel()
	{
		long seconds=(getRemaining()+999)/1000;
		return seconds/60+(seconds%60<10?":0":":")+seconds%60;
	}
}
