/*
 * Lays out and paints scrolling text panels in three modes: a plain list of lines, a numbered list
 * with a right-aligned second column, and a paged list of wrapped groups with one highlighted
 * group. One shared instance comes from getInstance. A setter stores the bounds and data and sets
 * mode, which paintItems branches on. moveSelection then shifts topIndex, or the window of visible
 * groups. The paint methods draw a frame, an optional cursor sprite, the items and a scroll bar
 * from that shared state, and reset drops the stored arrays and bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 Name:singleton ListPanel.class;
	dependencies: GameSprite;
*/
 public final class ListPanel
{
	/**
	 * Default palette: colorLight and colorDark seed the scroll bar colors and colorSelected seeds
	 * cursorColor, until setColors replaces them.
	 */
	private int colorLight=0xFFFFFF;
	private int colorDark=0;
	private int colorSelected=0xAAAAAA;
	
	/**
	  * type of list
	  */
	private byte modeList=0;
	/**
	 * type of list
	 */
	private byte modeNumbered=1;
	/**
	  * type of list
	  */
	private byte modePaged=2;
	

	/**
	 * Created by the first getInstance call and kept for the life of the class.
	 */
	private static ListPanel instance;

	//text list data
	private String[] items;
	
	/**
	 * Total lines in list modes, the rows that fit (never more than itemCount), and the first row
	 * shown, kept between 0 and itemCount-visibleCount by moveSelection.
	 */
	private int itemCount;
	private int visibleCount;
	private int topIndex;
	
	/**
	 * Text area as {x, y, width, height}; scrollBounds is the scroll bar rectangle in the same
	 * layout.
	 */
	private int[] bounds;
	private int[] scrollBounds;

	private int barBackColor=colorLight;
	private int barFillColor=colorDark;

	/**
	 * Extra pixels between rows; each row advances lineHeight+rowSpacing.
	 */
	private int rowSpacing=2;
	private boolean centerText;
	private TextRenderer textRenderer;
	/**
	 * Compared against modeList, modeNumbered and modePaged; any other value makes paintItems draw
	 * nothing.
	 */
	public byte mode;
	
	//numbered list data
	private String[][] numberedItems;
	//paged list data
	private int[] cursorBounds;
	private int cursorColor=colorSelected;
	//cursor
	public GameSprite cursor;
	private byte arrowSize=8;
	//paged list properties
	private String[][] pagedItems;
	/**
	 * Sum of wrapped lines over all groups; used as the item total for the paged scroll bar.
	 */
	private int pagedItemCount;
	/**
	 * Rows that fit in pagedBounds, capped at pagedItemCount.
	 */
	private int pageSize;
	/**
	 * firstGroup..lastGroup is the inclusive window of groups drawn, and visibleRows is their
	 * total line count, which may exceed pageSize by innerOffset.
	 */
	private int firstGroup;//first fitting
	private int[] pagedBounds;
	private int[] pagedScrollBounds;
	private int visibleRows;
	/**
	 * Index of firstGroup's first line among all wrapped lines; it drives the paged scroll bar
	 * position.
	 */
	private int firstRow;
	private int lastGroup;//last fitting
	public int selectedGroup;//selected
	/**
	  * moving forward/backward
	  */
	private int edgeMode;
	/**
	 * Rows cut off when visibleRows exceeds pageSize: with edgeMode -2 they are skipped at the top
	 * of firstGroup, with -1 at the bottom of lastGroup.
	 */
	private int innerOffset;
	private int width;

	/**
	 * {y, width, height}; paintDialog centers x from the panel width.
	 */
	public static int[] dialogBounds={59,200,92};
	/**
	 * {x, y, width, height} used by setText for its text area.
	 */
	public static int[] defaultBounds={78,70,130,76};
	/**
	 * x,y offset of the dialog sprite from the inner corner; margin is the x,y padding inside
	 * paintMenu.
	 */
	private byte[] itemOffset={6,8};
	private byte[] margin={4,5};
	/**
	 * edge flag: set on reset, updated by moveSelection (cleared when moving down)
	 */
	public boolean atEnd=true;

	private ListPanel(TextRenderer textRenderer,int width)
	{
		this.textRenderer=textRenderer;
		this.width=width;
	}
	
	/**
	 * Draws only when some rows are hidden, which also keeps itemCount-visibleCount from being
	 * zero as a divisor. The thumb height is height*visible/total, and its offset grows with
	 * topIndex. Example: height 60, 10 items, 4 visible, topIndex 3: the thumb is 24 high and its
	 * offset is 60*6/10=36, then 36*3/6=18. At topIndex 6 the offset is 36, so the thumb ends at
	 * the bottom of the bar.
	 */
	private void drawScrollBar(Graphics g, final int[] bounds, final int itemCount, final int visibleCount, final int topIndex)
	{
		if (visibleCount < itemCount)
		{
			int oldColor = g.getColor();

			g.setColor(barBackColor);
			g.fillRect(bounds[0],bounds[1],bounds[2],bounds[3]);

			g.setColor(barFillColor);
			g.fillRect(bounds[0], (bounds[1] + 
			(bounds[3] * (itemCount - visibleCount) / itemCount * topIndex / (itemCount - visibleCount))),bounds[2], (bounds[3] * visibleCount / itemCount));

			// Restores the caller's color so later drawing is unaffected.
			g.setColor(oldColor);
		}
	}


	/**
	 * Disposes the cursor sprite and clears it, so paintFrameWithCursor skips it until a new one
	 * is assigned.
	 */
	public final void releaseCursor()
	{
		if(cursor!=null)
		{
			cursor.dispose();
			cursor=null;
		}
	}

	/**
	 * Three nested fills (outer color 0, inset by 1 color 1, inset by 2 color 0) leave a 1-pixel
	 * border, centered horizontally. The items are then drawn at their own stored bounds, not
	 * relative to the dialog, and always with a scroll bar.
	 */
	public final void paintDialog(Graphics g,GameSprite sprite)
	{
		g.setColor(GameCanvas.dialogColors[0]);
		g.fillRect((width-dialogBounds[1])/2,dialogBounds[0],dialogBounds[1],dialogBounds[2]);
		//border
		g.setColor(GameCanvas.dialogColors[1]);
		g.fillRect((width-dialogBounds[1])/2+1,dialogBounds[0]+1,dialogBounds[1]-2,dialogBounds[2]-2);
		g.setColor(GameCanvas.dialogColors[0]);
		g.fillRect((width-dialogBounds[1])/2+2,dialogBounds[0]+2,dialogBounds[1]-4,dialogBounds[2]-4);
		if(sprite!=null)
		{
			sprite.setPosition((width-dialogBounds[1])/2+2+itemOffset[0],dialogBounds[0]+2+itemOffset[1]);
			sprite.draw(g);
			this.paintItems(g,true);
		}
		else
		{
			this.paintItems(g,true);
		}
	}
	/**
	 * Draws a bubble with a triangular tail under it, at a quarter or three quarters of the width.
	 * It is 50 high without a sprite. With a sprite it is the taller of sprite+2 margins and the
	 * text block, for example max(30+10, 3*(12+2)-2) = 40. The tail tip sits at x+arrowSize-2 for
	 * left and at x for right. The outline is filled in color 1, then the inner color 0 fill is
	 * inset by 2 pixels.
	 */
	public final void paintMenu(Graphics g,int[] bounds,GameSprite sprite,String[] items,boolean left)
	{
		int frameHeight=50;
		if(sprite!=null)
		{
			frameHeight=Math.max(sprite.height+margin[1]*2,items.length*(textRenderer.getLineHeight()+rowSpacing)-rowSpacing);
		}
		int x=0;
		int y2=bounds[1]+frameHeight;
		if(left)
		{
			x=bounds[0]+(bounds[2]-arrowSize)/4;
		}
		else
		{
			x=bounds[0]+(bounds[2]-arrowSize)*3/4;
		}
		int x2=0;
		int y3=y2+arrowSize;
		int x3=0 ;
		if(left)
		{
			x2=x+arrowSize;
			x3=x+arrowSize-2;
		}
		else
		{
			x2=x+arrowSize;
			x3=x;
		}
		g.setColor(GameCanvas.dialogColors[1]);
		g.fillRect(bounds[0],bounds[1],bounds[2],frameHeight);
		g.fillTriangle(x,y2,x2,y2, x3,y3);
		g.setColor(GameCanvas.dialogColors[0]);
		g.fillRect(bounds[0]+2,bounds[1]+2,bounds[2]-4,frameHeight-4);
		g.fillTriangle(x+2,y2-2,x2-2,y2-2, x3,y3-4);
		if(sprite!=null)
		{
			sprite.setPosition(bounds[0]+margin[0],bounds[1]+margin[1]);
			sprite.draw(g);
			if(items!=null)
			{
				for (int i = 0; i < items.length; i++)
				{
					// With a sprite, the text starts to the right of it after two x margins.
					textRenderer.drawString(g,items[i],bounds[0]+sprite.width+margin[0]*2,bounds[1]+margin[1]+(rowSpacing+textRenderer.getLineHeight())*i);

				}
			}
		}
		else
		{
			if(items!=null)
			{
				for (int i = 0; i < items.length; i++)
				{
					textRenderer.drawString(g,items[i],bounds[0]+margin[0]*2,bounds[1]+margin[1]+(rowSpacing+textRenderer.getLineHeight())*i);
				}		
			}
		}
	}
	/**
	 * Frame at GameCanvas.panelBounds, with no cursor (-1).
	 */
	public final void paintDefault(Graphics g,boolean scrollBar)
	{
		paintFrameWithCursor(g,-1,GameCanvas.panelBounds);
		paintItems(g,scrollBar);
	}
	/**
	 * Frame at the given bounds, with no cursor.
	 */
	public final void paintBounds(Graphics g,int[] frameBounds,boolean scrollBar)
	{
		paintFrameWithCursor(g,-1,frameBounds);
		paintItems(g,scrollBar);
	}
	/**
	 * Frame at GameCanvas.panelBounds, with the cursor sprite on the frame given by direction.
	 */
	public final void paintWithCursor(Graphics g, boolean scrollBar,int direction)
	{
		paintFrameWithCursor(g,direction,GameCanvas.panelBounds);
		paintItems(g,scrollBar);
	}
	/**
	 * Frame at the given bounds, with no cursor and always a scroll bar.
	 */
	public final void paintFrame(Graphics g,int[] frameBounds)
	{
		paintFrameWithCursor(g,-1,frameBounds);
		paintItems(g,true);
	}
	/**
	 * Fills the frame the same way paintDialog does. A direction of -1 means no cursor. Any other
	 * value selects that sprite frame and centers it horizontally, one sprite height below the
	 * frame top.
	 */
	public final void paintFrameWithCursor(Graphics g,int direction,int[] frameBounds)
	{
		g.setColor(GameCanvas.dialogColors[0]);
		g.fillRect(frameBounds[0],frameBounds[1],frameBounds[2],frameBounds[3]);
		//border
		g.setColor(GameCanvas.dialogColors[1]);
		g.fillRect(frameBounds[0]+1,frameBounds[1]+1,frameBounds[2]-2,frameBounds[3]-2);
		g.setColor(GameCanvas.dialogColors[0]);
		g.fillRect(frameBounds[0]+2,frameBounds[1]+2,frameBounds[2]-4,frameBounds[3]-4);
		if(cursor!=null)
		{
			if(direction!=-1)
			{
				cursor.setFrame(direction);
				cursor.setPosition(frameBounds[0]+(frameBounds[2]-cursor.width)/2,frameBounds[1]+cursor.height);
				cursor.draw(g);
			}
		}
	}
	/**
	 * Each mode places row r at y = top + r*(lineHeight+rowSpacing). Centered text is centered on
	 * the panel width, not on the bounds.
	 */
	private void paintItems(Graphics g,boolean scrollBar)
	{
		if(mode==modeList)
		{
			int end = topIndex + visibleCount;
			for (int i = topIndex; i < end; i++)
			{
				// Null lines are skipped, but their row is still left blank.
				if(items[i]!=null)
				{
					textRenderer.setFont(GameCanvas.textFont);
					if(centerText)
					{
						textRenderer.drawString(g,items[i],(width/2)-textRenderer.stringWidth(items[i])/2,
						bounds[1] + ((i - topIndex) * (textRenderer.getLineHeight() + rowSpacing)));
					}
					else
					{
						textRenderer.drawString(g,items[i],bounds[0],
						bounds[1] + ((i - topIndex) * (textRenderer.getLineHeight() + rowSpacing)));
					}
				}
			}
			if (scrollBar)
			{
				drawScrollBar(g, scrollBounds, itemCount, visibleCount, topIndex);
			}
		}
		else if(mode==modeNumbered)
		{
			int end = topIndex + visibleCount;
			if(numberedItems!=null)
			{
				for (int i = topIndex; i < end; i++)
				{
					// Rows are numbered from 1, and column 1 is right-aligned to the right edge of
					// bounds.
					textRenderer.drawString(g,(i+1)+". "+numberedItems[i][0],
					bounds[0], bounds[1] + (i - topIndex)		*(textRenderer.getLineHeight() + rowSpacing));
					textRenderer.drawString(g,numberedItems[i][1],bounds[0]+bounds[2]-textRenderer.stringWidth(numberedItems[i][1])	, bounds[1] + (i - topIndex)*(textRenderer.getLineHeight() + rowSpacing));
				}
			}
			
			if (scrollBar)
			{
				drawScrollBar(g, scrollBounds, itemCount, visibleCount, topIndex);
			}
		}
		else if(mode==modePaged)
		{
			int row=0;
			int start=0;
			int end=0;
			int oldColor=g.getColor();
			for (int j= firstGroup; j<= lastGroup; j++)
			{
				// Only the first group loses top rows (edgeMode -2) and only the last loses bottom
				// rows (edgeMode -1). Example: pageSize 5 and groups of 2, 2 and 3 lines give
				// visibleRows 7 and innerOffset 2, so the last group shows only its first line.
				if(j==firstGroup&&edgeMode==-2)
				{
					start=innerOffset;
					end=(pagedItems[j].length);
				}
				else if(j==lastGroup&&edgeMode==-1)
				{
					start=0;
					end=(pagedItems[j].length-innerOffset);
				}
				else
				{
					start=0;
					end=(pagedItems[j].length);
				}
				for (int i=start; i< end; i++)
				{
					if(j==selectedGroup)
					{
						g.setColor(cursorColor);
						if(centerText)
						{
							// The highlight is cursorBounds[1] high and centered vertically on the
							// text line; every line of the selected group gets one.
							g.fillRect((width/2)-cursorBounds[0]/2,
										pagedBounds[1]+row*(textRenderer.getLineHeight()+rowSpacing)-(cursorBounds[1]-textRenderer.getLineHeight())/2-1,
										cursorBounds[0],cursorBounds[1]
									);
						}
						else
						{
							g.fillRect(pagedBounds[0]-Math.abs(cursorBounds[0]-pagedBounds[2])/2,
										pagedBounds[1]+row*(textRenderer.getLineHeight()+rowSpacing)-(cursorBounds[1]-textRenderer.getLineHeight())/2-1,
										cursorBounds[0],cursorBounds[1]
									);
						}
						g.setColor(oldColor);
						textRenderer.setFont(GameCanvas.selectedFont);
					}		
					else
					{
						textRenderer.setFont(GameCanvas.textFont);
					}
					if(centerText)
					{
						textRenderer.drawString(g,pagedItems[j][i],(width/2)-textRenderer.stringWidth(pagedItems[j][i])/2,
							(pagedBounds[1]+row*(textRenderer.getLineHeight()+rowSpacing)));
					}
					else
					{
						textRenderer.drawString(g,pagedItems[j][i],pagedBounds[0],
											 (pagedBounds[1]+row*(textRenderer.getLineHeight()+rowSpacing)));
					}
					
					row++;
				}
			}
			if(scrollBar)
			{
				// When the top is clipped, the hidden rows count toward the position, so the thumb
				// tracks the first line actually shown.
				drawScrollBar(g,pagedScrollBounds,pagedItemCount,pageSize,firstRow+(edgeMode==-2?innerOffset:0));
			}
		}
	}
	
	//move selection up and down
	public final void moveSelection(int[] direction)
	{
		
		// direction[0] is -1 for up and -2 for down; other values change nothing.
		if(mode==modeList||mode==modeNumbered)
		{
			if(direction[0] == -1)
			{
				if(topIndex > 0)
				{
					topIndex--;
					return;
				}
			}
			else if(direction[0] == -2)
			{
				// atEnd is cleared only when down is pressed while already at the last position.
				if(topIndex==itemCount-visibleCount)
				{
					atEnd=false;
				}
				if(topIndex < itemCount-visibleCount)
				{
					topIndex++;
					return;
				}
			}
		}
		else if(mode==modePaged)
		{
			if(direction[0] == -1)
			{
				// atEnd records whether the selection was already on group 0 before this press.
				atEnd=(selectedGroup==0);
				if(selectedGroup>firstGroup)
				{
					selectedGroup--;
					if(selectedGroup==firstGroup)
					{
						// Once the selection reaches the top of the window, trailing groups are
						// dropped while the rest still fill a page, and the overflow is clipped
						// from the bottom.
						while(visibleRows>pageSize&&(visibleRows-pagedItems[lastGroup].length)>=pageSize)
						{
							visibleRows-=pagedItems[lastGroup].length;
							lastGroup--;
						}
						edgeMode=-1;
						innerOffset=visibleRows-pageSize;
						return;
					}
				}
				else if(selectedGroup==firstGroup&&firstGroup>0)
				{
					firstGroup--;
					selectedGroup--;
					visibleRows+=pagedItems[firstGroup].length;
					firstRow-=pagedItems[firstGroup].length;
					while(visibleRows>pageSize&&(visibleRows-pagedItems[lastGroup].length)>=pageSize)
					{
						visibleRows-=pagedItems[lastGroup].length;
						lastGroup--;
					}
					edgeMode=-1;
					innerOffset=visibleRows-pageSize;
					return;
				}
			}
			else if(direction[0] == -2)
			{
				atEnd=false;
				if(selectedGroup<lastGroup)
				{
					selectedGroup++;
					// Mirror of moving up: reaching the window bottom drops leading groups from
					// the top and clips the overflow there. Example: groups of 3, 2 and 4 lines
					// with pageSize 5 start with window 0..1 and 5 rows.
					if(selectedGroup==lastGroup)
					{
						while(visibleRows>pageSize&&(visibleRows-pagedItems[firstGroup].length)>=pageSize)
						{
							visibleRows-=pagedItems[firstGroup].length;
							firstRow+=pagedItems[firstGroup].length;
							firstGroup++;
						}
						edgeMode=-2;
						innerOffset=visibleRows-pageSize;	
						return;
					}
				}
				else if(selectedGroup==lastGroup&&lastGroup<(pagedItems.length-1))
				{
					lastGroup++;
					selectedGroup++;
					visibleRows+=pagedItems[lastGroup].length;
					while(visibleRows>pageSize&&(visibleRows-pagedItems[firstGroup].length)>=pageSize)
					{
						visibleRows-=pagedItems[firstGroup].length;
						firstRow+=pagedItems[firstGroup].length;
						firstGroup++;
					}
					edgeMode=-2;
					innerOffset=visibleRows-pageSize;
				}
			}
		}
			
		
	}

//setters
	/**
	  * singleton
	  */
	public final static ListPanel getInstance(TextRenderer textRenderer,int width)
	{
		// Arguments after the first call are ignored.
		if(instance==null)
		{
			instance=new ListPanel(textRenderer,width);	
		}
		return instance;
	}
	/**
	 * Sets the scroll bar background, the scroll bar thumb and the highlight color of the selected
	 * group.
	 */
	public final void setColors(int colorBar,int colorPane,int colorSelected)
	{
		this.barBackColor=colorBar;
		this.barFillColor=colorPane;
		this.cursorColor=colorSelected;
	}
	public final void setRowSpacing(int pixels)
	{
		this.rowSpacing=pixels;
		if(bounds!=null)
		{
			// Recomputes the rows that fit with the new spacing; topIndex is left as is.
			this.visibleCount =Math.min(bounds[3] / (textRenderer.getLineHeight() + pixels),itemCount);
		}
		if(mode==modePaged)
		{
			// In paged mode the window is refitted: it grows downward, then upward, then trims
			// bottom groups that are not needed and clips the bottom.
			pageSize=Math.min(pagedBounds[3]/(textRenderer.getLineHeight()+pixels),pagedItemCount);
			//a larger page takes in the groups below, then those above
			while(visibleRows<pageSize&&lastGroup<pagedItems.length-1)
			{
				lastGroup++;
				visibleRows+=pagedItems[lastGroup].length;
			}
			while(visibleRows<pageSize)
			{
				firstGroup--;
				visibleRows+=pagedItems[firstGroup].length;
				firstRow-=pagedItems[firstGroup].length;
			}
			while(visibleRows>pageSize&&(visibleRows-pagedItems[lastGroup].length)>=pageSize)
			{
				visibleRows-=pagedItems[lastGroup].length;
				lastGroup--;
			}
			edgeMode=-1;
			innerOffset=visibleRows-pageSize;			
		}
	}
	/**
	 * Each item is wrapped to the bounds width into one group of lines. The window then fills from
	 * group 0 until the page is full. lastGroup counts one past the last group added and is then
	 * stepped back. Example: groups of 3, 2 and 4 lines with pageSize 5 stop after group 1, with
	 * visibleRows 5, innerOffset 0 and lastGroup 1.
	 */
	public final void setPagedItems(String[] items,int[] bounds,int[] cursorBounds,int[] scrollBounds,boolean centerText)
	{
		this.pagedBounds=bounds;
		this.pagedScrollBounds=scrollBounds;
		this.cursorBounds=cursorBounds;
		this.centerText=centerText;
		this.pagedItemCount=0;
		this.visibleRows=0;
		this.firstGroup=0;
		this.lastGroup=0;
		this.selectedGroup=0;
		this.firstRow=0;
		this.edgeMode=0;
		this.innerOffset=0;
		//visible page
		pageSize=bounds[3]/(textRenderer.getLineHeight()+rowSpacing);
		pagedItems=new String[items.length][];
		if(bounds!=null&&items!=null)
		{
			for (int i= 0; i< items.length; i++)
			{
				pagedItems[i]=textRenderer.wrapText(items[i],bounds[2]);
				pagedItemCount+=pagedItems[i].length;
			}
			//set visible group, fills while can
			for (int i= 0; i< items.length; i++)
			{
				if(visibleRows<pageSize)
				{
					visibleRows+=pagedItems[i].length;
					lastGroup++;
				}//page is full: the last group may be partly cut off
				if(visibleRows>=pageSize)
				{
					edgeMode=-1;
					innerOffset=visibleRows-pageSize;
					break;
				}
			}
			lastGroup--;
		}
		// Capped after the fill so that a short text still gives a valid scroll bar ratio.
		pageSize=Math.min(pageSize,pagedItemCount);
		mode=modePaged;
	}

	/**
	 * Wraps one string into lines as wide as bounds[2] and shows it as a plain list from the top.
	 */
	public final void setTextItems(String items,int[] bounds,int[] scrollBounds,boolean centerText)
	{
		this.bounds=bounds;
		this.scrollBounds=scrollBounds;
		this.centerText=centerText;
		this.topIndex=0;
		if(bounds!=null)
		{
			this.items=textRenderer.wrapText(items,bounds[2]);
		}
		this.itemCount=this.items.length;
		this.visibleCount=Math.min(bounds[3]/(textRenderer.getLineHeight()+rowSpacing),itemCount);
		this.mode=modeList;

	}
	public final void setText(String text)
	{
		// The scroll bar sits 2 pixels right of defaultBounds, with the same y and height, and the
		// width of GameCanvas.textScrollRect.
		setTextItems(text,defaultBounds,new int[]{defaultBounds[0]+defaultBounds[2]+2,defaultBounds[1],GameCanvas.textScrollRect[2],defaultBounds[3]},false);
	}
	/**
	 * Uses the given array as the lines, unwrapped.
	 */
	public final void setItems(String[] items,int bounds[],int[] scrollBounds,boolean centerText)
	{
		this.bounds=bounds;
		this.scrollBounds=scrollBounds;
		this.centerText=centerText;
		this.items=items;
		this.topIndex=0;
		this.itemCount=this.items.length;
		this.visibleCount=Math.min(bounds[3]/(textRenderer.getLineHeight()+rowSpacing),itemCount);
		this.mode=modeList;
	}
	/**
	 * Each row is {label, value}; the value is drawn right-aligned.
	 */
	public final void setNumberedItems(String[][] items,int bounds[],int[] scrollBounds)
	{
		this.numberedItems=items;
		this.bounds=bounds;
		this.scrollBounds=scrollBounds;
		this.topIndex=0;
		this.itemCount=items.length;
		this.visibleCount=Math.min(bounds[3]/(textRenderer.getLineHeight()+rowSpacing),itemCount);
		this.mode=modeNumbered;
	}
	/**
	 * Nulls the stored arrays and bounds but keeps mode and counters, so a setter is needed again
	 * before items are painted.
	 */
	public final void reset()
	{
		if(pagedItems!=null)
		{
			for (int i= 0; i< pagedItems.length; i++)
			{
				pagedItems[i]=null;
			}
			pagedItems=null;
		}
		items=null;
		bounds=null;
		pagedBounds=null;
		scrollBounds=null;
		pagedScrollBounds=null;
		cursorBounds=null;
		atEnd=true;
		
	}
}
