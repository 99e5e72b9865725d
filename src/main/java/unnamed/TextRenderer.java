package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * text in MIDP fonts; a font id (GameCanvas.textFont, selectedFont, FONT_SMALL) picks the font and its colour
 */
 public final class TextRenderer
{
	private Font[] fonts={Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL),Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL)};
	private int[] colors={0xFFFFFF,0x000000};
	private int font;

	public final void setFont(int font)
	{
		this.font=font;
	}
	/**
	 * draws the text with its top-left corner at x,y
	 */
	public final void drawString(Graphics g,String text,int x,int y)
	{
		g.setFont(fonts[font]);
		g.setColor(colors[font]);
		g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
	}
	public final int stringWidth(String text)
	{
		return fonts[font].stringWidth(text);
	}
	public final int getLineHeight()
	{
		return fonts[font].getHeight();
	}
	/**
	 * breaks the text into lines no wider than width, at spaces and at new lines
	 */
	public final String[] wrapText(String text,int width)
	{
		Vector lines=new Vector();
		int start=0;
		while(start<=text.length())
		{
			int end=text.indexOf('\n',start);
			String paragraph=text.substring(start,end==-1?text.length():end);
			String line="";
			int from=0;
			while(from<paragraph.length())
			{
				int space=paragraph.indexOf(' ',from);
				String word=paragraph.substring(from,space==-1?paragraph.length():space);
				String joined=line.length()==0?word:line+" "+word;
				if(line.length()>0&&stringWidth(joined)>width)
				{
					lines.addElement(line);
					line=word;
				}
				else
				{
					line=joined;
				}
				from=space==-1?paragraph.length():space+1;
			}
			lines.addElement(line);
			if(end==-1)
			{
				break;
			}
			start=end+1;
		}
		String[] result=new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
