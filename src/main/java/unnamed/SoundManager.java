/*
 * Keeps a table of media Players keyed by name, loaded from a classpath resource or a byte array,
 * with the MIME type taken from the name's extension. One name may be marked as the current track
 * at load time. stopAll(false) spares that track so it keeps running under other sounds, and it
 * plays at the reduced volume. The static enabled flag is shared by all instances and gates play
 * and resume.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

 public final class SoundManager
{
	private static String WAV_MIME="audio/x-wav";
	private static String MP3_MIME="audio/mp3";
	private static String MIDI_MIME="audio/midi";

	private static int fullVolume=100;
	private static int reducedVolume=80;
	private Hashtable players;
	private String currentName=null;
	private static boolean enabled=true;
	private boolean currentPaused=false;
	public SoundManager()
	{
		players=new Hashtable();
	}

	/**
	 * Null names and names already loaded are ignored. A resource name gets a leading slash if it
	 * lacks one. A failed load closes the player, and a missing resource returns silently. If
	 * track is set, the name becomes the current track.
	 */
	public final void load(final String name,byte[] data,final boolean track)
	{
		if(name!=null&&!players.containsKey(name))
		{
			ByteArrayInputStream dataStream=null;
			InputStream resourceStream=null;
			Player player=null;
			try
			{
				if(data==null)
				{
					resourceStream=getClass().getResourceAsStream(name.charAt(0)=='/'?name:"/"+name);
					if(resourceStream==null)
					{
						return;
					}							
				}
				else
				{
					dataStream=new ByteArrayInputStream(data);
				}
				player =Manager.createPlayer(data==null?resourceStream:dataStream,getMimeType(name));
				player.prefetch();
				player.realize();
				players.put(name,player);
				if(track)
				{
					currentName=name;
				}
			}
			catch(Exception ex)
			{
				if(player!=null)
				{
					player.close();
				}
				try
				{
					// Exceptions here, including the null stream on the byte-array path, are
					// swallowed.
					resourceStream.close();
				}
				catch(Exception none){}
			}
		}
	}
	/**
	 * get the MIME string according to the file extension
	 * @param fileName The name of the file
	 * @return The MIME string or null if not found
	 */
	private String getMimeType(final String fileName)
	{
		if (fileName == null)
		{
			return null;
		}
		// Takes the text after the last dot, or the whole name if there is none. Unknown
		// extensions give null, which is passed on to createPlayer.
		String ext=fileName.substring(fileName.lastIndexOf('.') + 1);
		if(ext.equals("wav"))
		{
			return WAV_MIME;
		}
		else if(ext.equals("mp3"))
		{
			return MP3_MIME;
		}
		else if(ext.equals("mid"))
		{
			return MIDI_MIME;
		}
		else if(ext.equals("midi"))
		{
			return MIDI_MIME;
		}
		return null;
	}
	/**
	 * play the sound loaded under the given name
	 * @param soundName name the sound was loaded under
	 * @param loops loop count passed to the player
	 */
	public final void play(final String soundName,final int loops)
	{
		if(enabled&&soundName!=null)
		{
			// Replaying the current track marks it as paused-able, so resume can restart it later.
			if(soundName.equals(currentName))
			{
				currentPaused=true;
			}
			// Other players are stopped and rewound first. The sound starts on its own thread,
			// where failures such as an unknown name are ignored.
			stopAll(false);			
			new Thread()
			{
				public void run()
				{
					try
					{
						Player player=(Player)players.get(soundName);
						VolumeControl vc = (VolumeControl)(player.getControl("VolumeControl"));
						if(vc != null)
						{
							vc.setLevel(currentName==null?fullVolume:(currentName.equals(soundName)?reducedVolume:fullVolume));
						}
						player.setLoopCount(loops);
						player.start();
					}
					catch(Exception ex){}
				}

			}.start();
		}
	}	
	public final void pause()
	{
		// Stops and rewinds the other players, then stops the current track without rewinding, so
		// resume continues from where it stopped.
		stopAll(false);		
		if(currentName!=null)
		{
			try
			{
				((Player)players.get(currentName)).stop();
			}
			catch(Exception ex){}
		}
	}
	/**
	  * resume current sound
	  */
	public final void resume()
	{
		if(currentName!=null&&enabled&&currentPaused)
		{
			try
			{
				Player player=(Player)players.get(currentName);
				if(player!=null)
				{
					player.start();
				}
			}
			catch(Exception ex){}
		}
	}
	/**
	 * Deallocates, closes and removes the player. An unknown name fails inside the try and changes
	 * nothing.
	 */
	public final void release(final String name)
	{
		if(name!=null)
		{
			try
			{
				Player player =(Player)players.get(name);
				player.deallocate();
				player.close();
				players.remove(name);
				if(name.equals(currentName))
				{
					currentName=null;
					currentPaused=false;
				}
			}
			catch(Exception ex){}
		}
	}
	public final void releaseAll()
	{
		stopAll(true);
		// Keys are copied out first because release removes entries from the table being
		// enumerated.
		String[] keys=new String[players.size()];
		int index=0;
		Enumeration enumeration=players.keys();
		while(enumeration.hasMoreElements())
		{
			keys[index]=(String)enumeration.nextElement();
			index++;
		}
		for (int i=0; i< keys.length; i++)
		{
			release(keys[i]);
		}
		players.clear();
	}
	public static final void setEnabled(boolean value)
	{
		enabled=value;
	}
	public final boolean isEnabled()
	{
		return enabled;
	}
	/**
	  * drop all players
	  */
	public final void dispose()
	{
		players.clear();
		players=null;
	}
	/**
	  * stop all sounds; the current track keeps playing unless all is set
	  */
	public final void stopAll(boolean all)
	{
		if(all)
		{
			currentPaused=false;
		}
		Enumeration enumeration=players.keys();
		while(enumeration.hasMoreElements())
		{
			String name=(String)enumeration.nextElement();
			try
			{
				if(all||currentName==null||!name.equals(currentName))
				{
					Player player =(Player)players.get(name);
					player.stop();
					// Rewinds to the start so the next start plays from the beginning.
					player.setMediaTime(0L);
				}
			}
			catch(Exception ex){}
		}		
	}
}
