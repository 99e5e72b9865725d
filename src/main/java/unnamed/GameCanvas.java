package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import app.GameController;

/**
 * the game's canvas: its data (levels, quiz questions, scores, settings, trial count), their storage in RMS, images, text and layout
 */
 public final class GameCanvas extends GameDisplay
{
	//event types
	public static final String CMD_NAVIGATE="nav";//go to a menu state
	/**
	 * The text is "game,round,practice,score", for example "2,4,0,0"; the practice flag is on only
	 * when it is "1".
	 */
	public static final String CMD_START="send";//start a level: game, round, practice flag, score
	public static final String CMD_HIGH_SCORES="scr";//the high scores
	public static final String CMD_WHEEL="flag";//the character wheel
	public static final String CMD_SAVE="save";
	//menu states
	public static final String WHEEL_STATE="wh";
	public static final String SAVE_STATE="sv";
	public static final int ROOT_ID=0;
	//soft-key labels
	public static final String SOFTKEY_MENU="Menu";
	public static final String SOFTKEY_BACK="Back";
	public static final String SOFTKEY_YES="Yes";
	public static final String SOFTKEY_NO="No";
	public static final String ALERT_NOTICE="OK";
	public static final String CMD_PAUSE="Pause";
	public static final String CMD_OK="OK";
	public static final String CMD_CANCEL="Cancel";
	public static final String CMD_DONE="Done";
	//setting keys
	public static final String KEY_SOUND="sound";
	public static final String KEY_VIBRATION="vibration";
	public static final String KEY_CHARACTER="character";
	public static final String KEY_REACHED="reached";
	public static final String KEY_BEST="best";
	//font ids of the TextRenderer
	public static final int FONT_SMALL=0;
	public static final int textFont=0;
	public static final int selectedFont=1;
	//layout: frames, text boxes and scroll bars {x,y,w,h}, bar sizes {w,h}, colours, heading frames of sheet 056
	public static int[] panelBounds={10,30,220,260};
	public static int[] panelRect={10,30,220,260};
	public static int[] frameRect={10,30,220,260};
	public static int[] menuRect={20,64,190,150};
	public static int[] scrollRect={214,64,4,150};
	public static int[] answerBoxRect={20,64,190,200};
	public static int[] answerScrollRect={214,64,4,200};
	public static int[] tableRect={20,64,190,200};
	public static int[] textScrollRect={214,70,4,76};
	public static int[] menuCursorSize={190,18};
	public static int[] answerCursorSize={190,18};
	public static int[] dialogColors={0x203070,0xFFFFFF};
	public static int[] colors={0,0xFFCC00};
	public static int[] barColors={0x3050A0};
	public static int aboutHeading=0;
	public static int helpHeading=1;
	public static int gameListHeading=2;
	public static int howToPlayHeading=3;
	public static int fhHeading=4;
	public static int levelListHeading=5;
	public static int highScoreHeading=6;
	public static int readyHeading=7;
	//rounds a level screen plays in place, by game mode
	public static byte[] maxRounds={1,1,1,1,1};
	//the campaign {game mode, round}, grouped by game in levelOrder
	public static byte[][] levels={{0,0},{0,1},{0,2},{0,3},{0,4},{1,0},{1,1},{1,2},{1,3},{1,4},{2,0},{2,1},{2,2},{2,3},{2,4},{4,0},{4,1},{4,2},{4,3},{4,4}};
	public static byte[] levelOrder={0,1,2,4};
	public static int[] levelCounts={5,5,5,5};
	public static int levelIndex;
	/**
	 * Rows are best first, as {name, score}. The score is kept as text, and saveScore parses it,
	 * so it must stay a decimal int.
	 */
	public static String[][] highScores={{"---","0"},{"---","0"},{"---","0"},{"---","0"},{"---","0"}};
	//quiz questions: below 50 in bundle -que1, the others in -que2
	private static byte[] questionIds={0,1,2,3,4,50,51,52};

	public TextRenderer font=new TextRenderer();
	public ListPanel menuView;
	public String bundle="/lang/en";
	public String playerName="YOU";
	public int lastScore;
	public int totalScore;
	/**
	 * MIN_VALUE means no best score is stored yet; any score beats it.
	 */
	public int bestScore=Integer.MIN_VALUE;
	//jokers
	public byte jokers;
	//per game: the question answered right, or -1
	public byte[] questionState={-1,-1,-1,-1,-1};
	public Vector questionPool=new Vector();
	//vibration
	public boolean vibrationOn=true;
	//character chosen on the wheel
	public int character;
	public boolean fullVersion;
	//no saved game to continue
	public boolean licensed=true;
	public int trialsUsed;
	private Hashtable settings=new Hashtable();
	/**
	 * An id of MIN_VALUE marks a record not yet added; the first saveSettings adds one and keeps
	 * its id. The name is the RMS store name.
	 */
	private Record record=new Record(Integer.MIN_VALUE,"unnamed",null);
	private MenuScreen menu;
	private String menuState;

	/**
	 * Clip bounds and the list panel need the canvas size. load runs before the first menu is
	 * built, so the fields already hold the stored values.
	 */
	public GameCanvas(GameMidlet midlet)
	{
		super(midlet);
		GameSprite.setClipBounds(getWidth(),getHeight());
		menuView=ListPanel.getInstance(font,getWidth());
		fullVersion=((GameController)app).isReady();
		load();
		show(menu=new MenuScreen(this,null));
	}
	protected final void dispatch(NetworkEvent event)
	{
		if(CMD_NAVIGATE.equals(event.type))
		{
			navigate(event.getText());
		}
		else if(CMD_WHEEL.equals(event.type))
		{
			navigate(WHEEL_STATE);
		}
		else if(CMD_HIGH_SCORES.equals(event.type))
		{
			navigate(MenuScreen.highScoreState);
		}
		else if(CMD_START.equals(event.type))
		{
			// The text must have four comma-separated fields; the first, second and fourth must be
			// decimal.
			String[] fields=split(event.getText(),',');
			byte game=Byte.parseByte(fields[0]);
			byte round=Byte.parseByte(fields[1]);
			boolean practice=fields[2].equals("1");
			int score=Integer.parseInt(fields[3]);
			if(!practice)
			{
				// The pairs are unique, so at most one matches; with no match levelIndex keeps its
				// old value.
				for (int i=0; i<levels.length; i++)
				{
					if(levels[i][0]==game&&levels[i][1]==round)
					{
						levelIndex=i;
					}
				}
				// KEY_REACHED only grows, and a missing key reads as 0. The progress is stored
				// before the level is built.
				if(levelIndex>getSetting(KEY_REACHED,0))
				{
					putSetting(KEY_REACHED,levelIndex);
				}
				storeProgress();
			}
			GameHost level=null;
			switch(game)
			{
				case 0: level=new RunnerScene("runner",this,game,round,practice,score); break;
				case 1: level=new MoleGameScreen("mole",this,game,round,practice,score); break;
				case 2: level=new PuzzleScreen("puzzle",this,game,round,practice,score); break;
				case 4: level=new TileScreen("tile",this,game,round,practice,score); break;
				// Mode 3 or an unknown mode starts nothing, and the menu stays.
				default: return;
			}
			// A later navigate then builds a fresh MenuScreen instead of messaging the one that
			// was left.
			menu=null;
			show(level);
		}
	}
	/**
	 * a loaded menu changes its state; otherwise a menu is loaded in that state
	 */
	private void navigate(String state)
	{
		// menuState is null until the first navigate, so the first navigation builds a new menu
		// even though one is shown.
		if(menu!=null&&menuState!=null)
		{
			menu.handleMessage(NetworkEvent.build(CMD_NAVIGATE,new byte[][]{state.getBytes()}));
		}
		else
		{
			show(menu=new MenuScreen(this,state));
		}
		menuState=state;
	}
	/**
	 * Empty fields are kept: "a,,b" gives three parts, "" gives {""}, and a trailing separator
	 * gives a trailing "".
	 */
	private static String[] split(String text,char separator)
	{
		Vector parts=new Vector();
		int start=0;
		for (int end=text.indexOf(separator); end!=-1; end=text.indexOf(separator,start))
		{
			parts.addElement(text.substring(start,end));
			start=end+1;
		}
		parts.addElement(text.substring(start));
		String[] result=new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	//images: "/"+name+ext
	public final GameSprite loadImage(String name,String ext)
	{
		return GameSprite.fromBytes(read("/"+name+ext));
	}
	public final GameSprite loadSprite(String name,String ext,int cols,int rows)
	{
		return GameSprite.create(read("/"+name+ext),cols,rows);
	}
	/**
	 * Returns null when the resource is missing (the stream is then null and read throws) or when
	 * reading fails.
	 */
	private byte[] read(String path)
	{
		try
		{
			InputStream stream=getClass().getResourceAsStream(path);
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			for (int n=stream.read(buffer); n!=-1; n=stream.read(buffer))
			{
				bytes.write(buffer,0,n);
			}
			stream.close();
			return bytes.toByteArray();
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	/**
	 * the soft-key labels at the bottom corners
	 */
	public final void drawOverlay(Graphics g,String left,String right)
	{
		font.setFont(textFont);
		// The labels sit one line height plus 2 px above the bottom edge, 2 px in from each side.
		int y=getHeight()-font.getLineHeight()-2;
		if(left!=null)
		{
			font.drawString(g,left,2,y);
		}
		if(right!=null)
		{
			font.drawString(g,right,getWidth()-font.stringWidth(right)-2,y);
		}
	}

	//quiz
	public final void refillPool()
	{
		// Appends all eight ids without clearing the pool, so a partly used pool gets duplicates.
		for (int i=0; i<questionIds.length; i++)
		{
			questionPool.addElement(new Integer(questionIds[i]));
		}
	}
	public final void recordAnswer(int game,byte question)
	{
		// game indexes questionState, so it must be 0 to 4.
		questionState[game]=question;
	}
	//jokers: a pickup adds one, the quiz's extra answer spends one
	public final void addJoker()
	{
		jokers++;
	}
	public final void useJoker()
	{
		// The joker count never goes below zero.
		if(jokers>0)
		{
			jokers--;
		}
	}

	//progress
	/**
	 * the trial chain's bonus for a win
	 */
	public final void addPoints(int points)
	{
		lastScore+=points;
	}
	/**
	 * the campaign goes on to the next level
	 */
	public final void nextLevel()
	{
		levelIndex++;
	}
	/**
	 * Leaves KEY_REACHED, the best score, the high scores and the trial count as they are. Nothing
	 * is written until storeProgress runs.
	 */
	public final void resetProgress()
	{
		levelIndex=0;
		lastScore=0;
		totalScore=0;
		jokers=0;
		for (int i=0; i<questionState.length; i++)
		{
			questionState[i]=-1;
		}
		questionPool.removeAllElements();
	}
	/**
	 * level select: a level opens once the campaign has reached it
	 */
	public final boolean isUnlocked(int game,int index)
	{
		// index counts only the pairs of that game, in campaign order, because && decrements index
		// only on a match. For example, game 1 with index 2 is levels[7], which opens once
		// KEY_REACHED is at least 7. An index past the game's pairs gives false.
		for (int i=0; i<levels.length; i++)
		{
			if(levels[i][0]==game&&index--==0)
			{
				return i<=getSetting(KEY_REACHED,0);
			}
		}
		return false;
	}
	/**
	 * the purchase went through: the full version opens
	 */
	public final void setLicensed(boolean bought)
	{
		// This sets fullVersion, not licensed, and stores nothing.
		fullVersion=bought;
	}
	/**
	 * stores the progress: a finished game leaves none, so the next one starts afresh; a game that is not finished
	 * can be continued, and in the trial starting one uses a play
	 */
	public final void save(boolean finished)
	{
		// In the trial, save(false) adds one to trialsUsed and clears licensed, so a saved game
		// can be continued.
		if(finished)
		{
			resetProgress();
		}
		else if(!fullVersion)
		{
			trialsUsed++;
		}
		licensed=finished;
		storeProgress();
	}
	/**
	 * These key names must match the ones load reads.
	 */
	private void storeProgress()
	{
		putSetting("level",levelIndex);
		putSetting("last",lastScore);
		putSetting("total",totalScore);
		putSetting("jokers",jokers);
		putSetting("finished",licensed?1:0);
		putSetting("trials",trialsUsed);
		// questionState is stored as five comma-separated bytes, for example "-1,-1,3,-1,-1".
		String questions="";
		for (int i=0; i<questionState.length; i++)
		{
			questions+=(i>0?",":"")+questionState[i];
		}
		putSetting("questions",questions);
		saveSettings();
	}
	public final void saveScore(String name,int score)
	{
		// Rows below the new score move down one and the last row drops out. A tie goes below the
		// equal score because the test is strict. For example, 500,300,0,0,0 plus 400 gives
		// 500,400,300,0,0.
		int row=highScores.length-1;
		for (; row>0&&score>Integer.parseInt(highScores[row-1][1]); row--)
		{
			highScores[row]=highScores[row-1];
		}
		highScores[row]=new String[]{name,String.valueOf(score)};
		if(score>bestScore)
		{
			bestScore=score;
			// Stored as text, which getSetting parses back into an int.
			putSetting(KEY_BEST,String.valueOf(score));
		}
		saveScores();
	}
	public final void saveScores()
	{
		for (int i=0; i<highScores.length; i++)
		{
			// A name must not contain ',' or a newline, because load splits on both.
			putSetting("score"+i,highScores[i][0]+","+highScores[i][1]);
		}
		saveSettings();
	}

	//settings: KEY=value lines in one RMS record
	public final void putSetting(String key,int value)
	{
		settings.put(key,String.valueOf(value));
	}
	public final void putSetting(String key,String value)
	{
		settings.put(key,value);
	}
	private int getSetting(String key,int missing)
	{
		String value=(String)settings.get(key);
		return value==null?missing:Integer.parseInt(value);
	}
	/**
	 * The whole table is written as one record, in Hashtable order. Keys must not contain '=' and
	 * values must not contain a newline. Store failures are ignored.
	 */
	public final void saveSettings()
	{
		StringBuffer text=new StringBuffer();
		for (Enumeration e=settings.keys(); e.hasMoreElements();)
		{
			String key=(String)e.nextElement();
			text.append(key).append('=').append(settings.get(key)).append('\n');
		}
		record=new Record(record.id,record.name,text.toString().getBytes());
		try
		{
			RecordStore store=RecordStore.openRecordStore(record.name,true);
			// The first save adds the record; later saves overwrite it by id.
			if(record.id==Integer.MIN_VALUE)
			{
				record.id=store.addRecord(record.getData(),0,record.getLength());
			}
			else
			{
				store.setRecord(record.id,record.getData(),0,record.getLength());
			}
			store.closeRecordStore();
		}
		catch(Exception ex){}
	}
	/**
	 * reads the stored settings, progress and scores
	 */
	private void load()
	{
		try
		{
			RecordStore store=RecordStore.openRecordStore(record.name,true);
			if(store.getNumRecords()>0)
			{
				// Only the first enumerated record is read.
				int id=store.enumerateRecords(null,null,false).nextRecordId();
				record=new Record(id,record.name,store.getRecord(id));
			}
			store.closeRecordStore();
		}
		catch(Exception ex){}
		String[] lines=split(new String(record.getData()),'\n');
		for (int i=0; i<lines.length; i++)
		{
			int split=lines[i].indexOf('=');
			// A line without '=' or starting with it is skipped; this includes the empty last part
			// after the final '\n'.
			if(split>0)
			{
				settings.put(lines[i].substring(0,split),lines[i].substring(split+1));
			}
		}
		// Sound and vibration default to on. A missing "finished" reads as 1, meaning nothing to
		// continue.
		SoundManager.setEnabled(getSetting(KEY_SOUND,1)==1);
		vibrationOn=getSetting(KEY_VIBRATION,1)==1;
		character=getSetting(KEY_CHARACTER,0);
		bestScore=getSetting(KEY_BEST,Integer.MIN_VALUE);
		levelIndex=getSetting("level",0);
		lastScore=getSetting("last",0);
		totalScore=getSetting("total",0);
		// The value is cast to byte, so anything above 127 wraps.
		jokers=(byte)getSetting("jokers",0);
		licensed=getSetting("finished",1)==1;
		trialsUsed=getSetting("trials",0);
		if(settings.containsKey("questions"))
		{
			// The stored text must hold at least five fields.
			String[] questions=split((String)settings.get("questions"),',');
			for (int i=0; i<questionState.length; i++)
			{
				questionState[i]=Byte.parseByte(questions[i]);
			}
		}
		for (int i=0; i<highScores.length; i++)
		{
			if(settings.containsKey("score"+i))
			{
				highScores[i]=split((String)settings.get("score"+i),',');
			}
		}
	}
}
