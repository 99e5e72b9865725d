package unnamed;

/**
 * A message a screen sends its canvas: its type, its data, and the sounds to play when it is delivered.
 * Fields of encode are joined by commas, so one field is its own bytes.
 */
 public final class NetworkEvent
{
	public String type;
	public int kind;
	public String[] sounds;
	private byte[] data;

	public NetworkEvent(int kind,String type,byte[] data,String[] sounds)
	{
		this.kind=kind;
		this.type=type;
		this.data=data;
		this.sounds=sounds;
	}
	public static final NetworkEvent build(String type,byte[][] fields)
	{
		return new NetworkEvent(2,type,fields==null?null:encode(fields),null);
	}
	public static final byte[] encode(byte[][] fields)
	{
		StringBuffer buffer=new StringBuffer();
		for (int i=0; i<fields.length; i++)
		{
			buffer.append(i>0?",":"").append(new String(fields[i]));
		}
		return buffer.toString().getBytes();
	}
	public static final byte[] encodeFlag(boolean flag)
	{
		return (flag?"1":"0").getBytes();
	}
	/**
	 * @return the data as text, or null when there is none
	 */
	public final String getText()
	{
		return data==null?null:new String(data);
	}
}
