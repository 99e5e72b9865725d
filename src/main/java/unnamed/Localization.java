package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * singleton: the texts of one bundle, read from the resource path+suffix+".txt", one KEY=text a line
 */
 public final class Localization
{
	private static Localization instance;
	private Hashtable texts=new Hashtable();

	public static final Localization getInstance()
	{
		if(instance==null)
		{
			instance=new Localization();
		}
		return instance;
	}
	public final void load(String path,String suffix) throws IOException
	{
		InputStream stream=getClass().getResourceAsStream(path+suffix+".txt");
		if(stream==null)
		{
			throw new IOException("no bundle "+path+suffix);
		}
		InputStreamReader reader=new InputStreamReader(stream,"UTF-8");
		StringBuffer line=new StringBuffer();
		for (int c=reader.read(); c!=-1||line.length()>0; c=reader.read())
		{
			if(c==-1||c=='\n')
			{
				String text=line.toString();
				int split=text.indexOf('=');
				if(split>0)
				{
					texts.put(text.substring(0,split),text.substring(split+1));
				}
				line.setLength(0);
				if(c==-1)
				{
					break;
				}
			}
			else if(c!='\r')
			{
				line.append((char)c);
			}
		}
		reader.close();
	}
	public final String get(String key)
	{
		return (String)texts.get(key);
	}
	public final void close()
	{
		texts.clear();
	}
}
