/*
 * Runs a blackjack game's whole user interface on one canvas with its own thread, as a state
 * machine. The states cover intro logos, language choice, loading with a progress bar, splash, the
 * main menu, options, text pages, quit with credits, and a game state. The game state is itself a
 * second machine of numbered screens: avatar, difficulty, room, table, bar, bank and profile. Key
 * and command handlers only set flags and counters, which run() consumes each tick through
 * nextState or updateScreen. changeState and enterScreen tear down the old state and build the
 * next, publishing the new value under the same lock paint uses. Player progress is kept in paired
 * stats entries saved to a record store, strings come from a numbered language resource, and table
 * play is left to a subclass through abstract hooks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends BaseCanvas implements Runnable, CommandListener
{
  /**
   * Time the theme was last scheduled to restart. run() plays the theme once this is more than
   * 1000 ms old, then zeroes it, so 0 means nothing is pending.
   */
  public static long idleStart;
  /**
   * Funds needed to unlock each difficulty tier. Only indices 1 and 2 are checked, so tier 2 needs
   * 200000 in bank plus chips.
   */
  private final static int[] unlockFunds=new int[] {0,100000,200000};

  /**
   * Index chosen on the language screen, used as the column into fallbackStrings and passed to
   * loadBabble.
   */
  private int language;
  /**
   * Incremented once per tick inside the lock in run() and reset on every state or screen change.
   * Credits, info pages and the flash colour all time themselves from it.
   */
  public int frameCount;

  /**
   * These labels are replaced by localized commands once the language file loads. commandAction
   * compares by identity, so only the instances currently added react.
   */
  protected Command okCommand=new Command("Ok",Command.OK,1);
  protected Command backCommand=new Command("Back",Command.SCREEN,2);
  /**
   * Shown in place of Ok on the difficulty screen when the highlighted tier is locked.
   * commandAction does not test for it, so pressing it changes nothing.
   */
  private Command notOkCommand=new Command("NotOk",Command.OK,1);
  /**
   * Blank-labelled commands fill a soft key slot without an action, because commandAction ignores
   * them.
   */
  protected Command altOkCommand=new Command(" ",Command.OK,1);
  protected Command altBackCommand=new Command(" ",Command.SCREEN,2);

  private Gamelet gamelet;
  private Thread thread;
  /**
   * Current STATE_ value. It is written only inside synchronized blocks and held at STATE_NONE
   * while changeState rebuilds fields, so paintState draws nothing half built.
   */
  private int state;
  /**
   * MODE_NORMAL, MODE_PAUSE or MODE_RESTART. The value 2 also occurs briefly, when a key press in
   * pause increments MODE_PAUSE; the next paint then turns it into MODE_RESTART.
   */
  static int mode;
  /**
   * Set after each paint and cleared on every state or screen change. keyPressed ignores menu
   * movement until it is set, so a key cannot move a menu that was never drawn.
   */
  private boolean painted;

  protected boolean soundOn=true;
  protected boolean musicOn=true;

  private static final int MODE_NORMAL = 0;
  private static final int MODE_PAUSE = 1;
  private static final int MODE_RESTART = 3;

  /**
   * Order matters: run() and hideNotify compare state>=STATE_MAIN_MENU to decide whether sounds
   * must stop, and run() loops until STATE_EXIT.
   */
  private static final int STATE_NONE = 0;
  private static final int STATE_LOADING = 1;
  private static final int STATE_SPLASH = 2;
  private static final int STATE_START = 3;
  private static final int STATE_LANG = 4;
  private static final int STATE_SPLASH_LOAD = 5;
  private static final int STATE_CREDITS = 6;
  private static final int STATE_EXIT = 7;
  private static final int STATE_MAIN_MENU = 8;
  private static final int STATE_INSTRUCTIONS = 9;
  private static final int STATE_ABOUT = 10;
  private static final int STATE_OPTIONS = 11;
  private static final int STATE_GAME = 12;
  private static final int STATE_QUIT = 14;
  private static final int STATE_RESET = 15;
  private static final int STATE_LOGO = 18;
  private static final int STATE_LOGO2 = 19;

  /**
   * The low seven bits select left, right or centre alignment. Every reader masks with 0x7f so
   * TEXTALIGN_COLUMNS can be ORed in.
   */
  private static final int TEXTALIGN_LEFT = 0;
  protected static final int TEXTALIGN_RIGHT = 1;
  private static final int TEXTALIGN_CENTRE = 2;
  // Splits each line at ':' into a left and a right aligned column
  private static final int TEXTALIGN_COLUMNS = 0x80;

  /**
   * Any other value, including VALIGN_TOP, falls to the switches' default case and places text at
   * anchorY.
   */
  private static final int VALIGN_CENTRE = 2;
  private static final int VALIGN_TOP = 3;
  protected static final int VALIGN_BOTTOM = 4;

  // [0] avatar, [1] bank, [2] chips, [3] loan, [4] loan term,
  // [5..7] unlocked difficulties, [8..10] counters, [17..] items owned
  protected long[][] stats;

  /**
   * Up and down presses accumulate here from keyPressed and moveSelection until updateScreen
   * consumes and zeroes them. okPressed and backPressed are one-shot flags cleared by whoever acts
   * on them.
   */
  protected int upPresses;
  protected int downPresses;
  protected boolean okPressed;
  protected boolean backPressed;

  /**
   * Fill colour for paintBackground. A negative value skips the fill, and 0 gives black for the
   * logo states.
   */
  protected int bgColor;
  protected int normalColor;
  protected int selectedColor;

  /**
   * picture is the centred image of the current state. splashImage and splashColor are picked at
   * the end of the intro, and overlayImage is the title image. titleBox frames menu titles, and
   * scrollImage supplies the arrows drawFrame draws.
   */
  private Image picture;
  private Image splashImage;
  private int splashColor;
  private Image overlayImage;
  private Image logoImage;
  private Image titleBox;
  private Image scrollImage;

  /**
   * Used only between beginMenu and finishMenu. finishMenu copies them into lines and lineIds and
   * then drops them.
   */
  private Vector textLines;
  private Vector lineIdList;

  /**
   * Row 0 is the title and rows 1 to length-1 are selectable, with lineIds holding each row's id.
   */
  char[][] lines;
  private int[] lineIds;
  /**
   * First selectable row drawn. drawMenu recomputes visibleLines each paint from the rows that
   * fit.
   */
  private int scrollOffset;
  int selectedLine;
  private int visibleLines;
  public String title;
  /**
   * wrapBuffer holds all text added since resetWrap, wrapLength counts its characters, and
   * wrapLengths[i] gives the size of wrapped line i including its trailing whitespace and newline.
   */
  private char[] wrapBuffer;
  private int[] wrapLengths;
  private int wrapLength;
  private int wrapCount;
  /**
   * linesPerPage is how many wrapped lines fit, and scrollPos is the first one shown.
   */
  private int linesPerPage;
  private int scrollPos;
  private int textWidth;
  /**
   * Rows taken off the menu's height to leave room for the loan summary on the bank screens.
   */
  private int extraRows;
  public boolean hasTitle;
  /**
   * Flags that steer drawScrollList: scroll bar, backdrop fill, info layout and whether the info
   * text gets a frame.
   */
  private boolean showScrollBar;
  private boolean backdropOn;
  private boolean infoMode;
  private boolean infoFramed;
  /**
   * Shared layout for drawMenu, drawScrollList and drawOptions. Every screen setup overwrites them
   * after beginMenu or beginTextBox sets defaults.
   */
  public int textAlign;
  public int verticalAlign;
  public int anchorX;
  public int anchorY;

  /**
   * Intro sheet image, sliced by clips in paintTitleBar. slideOffset grows by 12 each intro tick.
   */
  private Image sheetImage;
  private int slideOffset;

  /**
   * Counts rapid up and down presses on the transfer screen. Each press restarts pressTimer at 5
   * ticks, and run() zeroes dragAccum once the timer runs out.
   */
  private int dragAccum=1;
  public int pressTimer=0;

  public static Font bodyFont, titleFont;

  /**
   * True while preloadImages still has queued images. loadTotal is the queue's starting size and
   * stays 0 until the queue is built, which keeps the loading bar from dividing by zero.
   */
  private boolean loadingImages;
  private int loadTotal;
  /**
   * Loaded first, ahead of imageNames and then the table images, in this order.
   */
  private String[] preloadNames = {"lr", "scr", "titlebox", "padlock"};
  private String[] imageNames = {"av1","av2","av3","av4","da1","da2","da3","da4",
                                 "wa1","wa2","wa3","wa4","wa5","wa6","ca1","ca2","ca3","lsh","hrd"};

  /**
   * optionText, optionEnabled and optionImages run parallel on the avatar, difficulty and room
   * screens, indexed by selectedOption.
   */
  private char[][] optionText;
  private boolean[] optionEnabled;
  private Image[] optionImages;
  private int imageX;
  private int imageY;
  private int imageAnchor;
  private int selectedOption;
  private String[] menuItems;

  /**
   * Sound handle returned by SoundPlayer.loadSound for the theme.
   */
  protected static int theme;

  /**
   * Vertical centre of the title image on the splash; starts above the screen.
   */
  private int splashY=-255;

  /**
   * Difficulty 0 to 2, indexing the price tables and roomStats columns 4 to 6.
   */
  protected int difficulty;
  /**
   * Set to difficulty*2+room chosen, so 0 to 5. It picks the "wa" image and, by parity, the room
   * label.
   */
  private int roomIndex;

  /**
   * Current numbered screen, or -1 while none. It is written under the lock so paintScreenState
   * never sees a screen mid-build.
   */
  private int screenId=-1;

  /**
   * Images loaded ahead of use are cached by their name without path or extension. loadImage looks
   * here first.
   */
  private Vector preloadQueue;
  private Hashtable imageCache;

  /**
   * Score passed to the last checkRoundEnd. Screen 6 uses it as the ceiling for a random item's
   * price.
   */
  private int lastScore;

  /**
   * One row per choice on screen 5. Columns 0 to 2 add to counters stats[8..10], column 3 is a
   * percent surcharge per difficulty step, and columns 4 to 6 are base prices per difficulty. A
   * price of -1 buys a random item instead. Row 0 at difficulty 1 costs 4500+4500*25/100 = 5625.
   */
  private final static int[][] roomStats=
  {
    {9,6,2,25,3500,4500,6000},
    {10,8,4,25,7500,8500,10000},
    {7,0,3,25,5000,6000,7500},
    {1,4,3,25,2000,3000,4500},
    {3,4,5,0,-1,-1,-1}
  };

  /**
   * Screen 5 choice labels. optionLabelsBase keeps the plain text, so prices can be appended again
   * whenever a difficulty is picked.
   */
  private String[] optionLabels;
  private String[] optionLabelsBase;
  private String[] roomNames;

  /**
   * Indexed by item, in parallel with stats[17+item]. The bank pays itemSellPrice, while screen 6
   * charges itemBuyPrice.
   */
  private final static int[] itemSellPrice=new int[] {60000,5000,160000,2000,60000,90000,10000,3000,50000,20000,10500,15000,2500,100000,35000};
  private final static int[] itemBuyPrice=new int[] {70000,6000,200000,3000,70000,100000,11000,4000,60000,30000,21000,16000,3500,200000,46000};

  /**
   * Bar prices per difficulty, charged to chips.
   */
  private final static int[] mealPrices=new int[] {50,100,150};
  private final static int[] drinkPrices=new int[] {25,35,45};
  private final static int[] tipPrices=new int[] {25,25,25};

  /**
   * Loan amounts offered by the bank, also used to build the repayment steps on screen 19.
   */
  private final static int[] bankTiers=new int[] {1000,5000,10000,50000,100000};
  private int lastTransfer;
  private int transferStep;

  /**
   * How long an info screen stays once all its text has been shown. advanceScroll counts
   * frameCount*100 against it, and credits count frameCount*50.
   */
  private int pauseMillis = 2000;

  /**
   * Whole language resource. babbleStream reads over it and is reset to the start for each lookup.
   */
  byte[] babbleData;
  byte langIndex = 0;
  protected DataInputStream babbleStream;
  /**
   * One locale only; loadBabble reads localeNames[0].
   */
  public final String[] localeNames={"en-GB"};

  /**
   * Strings 0 to 8 are served from here, so they work before the language file loads. Each row is
   * indexed by language column. Row 0 names the languages on the language menu, and rows 5 and 6
   * label that menu's commands.
   */
  final String[][] fallbackStrings =
  {
    {"English"},
    {"Game Suspended"},
    {"Press A"},
    {"Numeric Key"},
    {"Touch Screen"},
    {"Select"},
    {"Exit"},
    {"Loading..."},
    {"Version"}
  };

  /**
   * canAfford lets the subclass veto higher difficulty tiers. getTargetScore is the score at which
   * checkRoundEnd sends the player to screen 5.
   */
  protected abstract boolean canAfford(int index,long bal);
  protected abstract int getTargetScore();

  /**
   * On screen 4 the select key's meaning is left to onSelectKey, whose result becomes okPressed.
   */
  protected abstract boolean onSelectKey(int key);
  protected abstract void onLanguageLoaded();
  protected abstract void initGame();
  protected abstract void releaseGame();


  /**
   * Fonts and the arrow image must exist before any paint, and loadGame must fill stats before any
   * screen reads it. The game thread is started by the first paint, not here.
   */
  public GameScreen(Gamelet g)
  {
    mode=MODE_NORMAL;
    gamelet=g;

    loadFonts();
    System.out.println("******************************");
    System.out.println("M FONT HEIGHT "+bodyFont.getHeight());
    System.out.println("T FONT HEIGHT "+titleFont.getHeight());

    scrollImage=loadImage("scr");

    loadGame();

    changeState(STATE_LOGO);
  }


  /**
   * Commands only raise flags for the game thread. While paused or restarting, they also feed a
   * key into keyPressed, whose non-normal branch discards the flags and steps the mode towards
   * restart.
   */
  public final void commandAction(Command c,Displayable d)
  {
    if (c == okCommand)
    {
      okPressed=true;
      if (mode!=MODE_NORMAL) keyPressed(Canvas.KEY_NUM1);
    }
    else if (c == backCommand)
    {
      backPressed=true;
      if (mode!=MODE_NORMAL) keyPressed(Canvas.KEY_NUM1);
    }
  }

  /**
   * Stores the handle SoundPlayer returns for the requested theme index.
   */
  public final void setTheme(int index)
  {
    theme=SoundPlayer.loadSound("theme",index);
  }

  /**
   * Used by run() when resuming from pause. All sounds are dropped, the subclass game is released
   * and rebuilt, and the theme is reloaded from index -1.
   */
  public final void restartGame()
  {
    SoundPlayer.removeAllSounds();

    releaseGame();
    theme=-1;
    setTheme(theme);
    initGame();
  }

  public final void bindCommands()
  {
    setCommandListener(this);
  }


  /**
   * In any mode but normal, the screen is cleared to black. Pause draws fallback strings 1 to 3
   * centred one and a half lines apart. Any other mode becomes MODE_RESTART, which run() picks up
   * next tick.
   */
  public final void paint(Graphics g)
  {
    if (mode==MODE_NORMAL)
    {
      paintState(g);
      return;
    }

    g.setColor(0x000000);
    g.setClip(0,0,width,height);
    g.fillRect(0,0,width,height);

    if (mode==MODE_PAUSE)
    {
      g.setColor(0xffffff);
      g.setFont(bodyFont);
      g.drawString(getString(1),width/2,height/2-lineHeight()-lineHeight()/2,Graphics.HCENTER|Graphics.TOP);
      g.drawString(getString(2),width/2,height/2,Graphics.HCENTER|Graphics.TOP);
      g.drawString(getString(3),width/2,height/2+lineHeight()+lineHeight()/2,Graphics.HCENTER|Graphics.TOP);
      return;
    }

    mode=MODE_RESTART;
  }


  /**
   * The lock matches the one changeState uses to publish state, so the switch sees either the old
   * state or the finished new one. Commands are drawn outside it.
   */
  public final void paintState(Graphics g)
  {
    synchronized (this)
    {
      switch (state)
      {
        case STATE_LOADING:
        case STATE_SPLASH:
        case STATE_START:
        case STATE_SPLASH_LOAD:
        case STATE_CREDITS:
        case STATE_LOGO:
        case STATE_LOGO2:
          paintBackground(g,false);
          if (picture!=null)
          {
            g.drawImage(picture,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
          }

          // The loading, credits and logo states also draw the title bar or progress bar. Of
          // SPLASH and START, only SPLASH draws the sliding title image.
          if (state!=STATE_SPLASH && state!=STATE_START)
          {
            paintTitleBar(g,state);
            break;
          }

          if (state==STATE_SPLASH)
          {
            paintSplash(g);
          }
          break;

        case STATE_LANG:
          drawMenu(g,false,true,true);
          break;

        case STATE_MAIN_MENU:
          paintBackground(g,true);
          if (overlayImage!=null)
          {
            g.drawImage(overlayImage,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
          }
          drawMenu(g,false,true,false);
          break;

        case STATE_INSTRUCTIONS:
        case STATE_ABOUT:
          drawScrollList(g,-1,true,scrollPos!=0,scrollPos!=wrapCount-linesPerPage,true);
          break;

        case STATE_OPTIONS:
        case STATE_QUIT:
        case STATE_RESET:
          paintBackground(g,true);
          if (overlayImage!=null) g.drawImage(overlayImage,width/2,height/2,Graphics.HCENTER|Graphics.VCENTER);
          drawMenu(g,false,lines.length>2,false);
          break;

        case STATE_GAME:
          paintScreenState(g);
          break;
      }
    }

    g.setClip(0,0,width,height);
    paintCommands(g);

    painted=true;
    // Nothing advances until the canvas is first painted, since the thread that runs the states
    // starts here.
    if (thread==null)
    {
      thread=new Thread(this);
      thread.start();
    }
  }

  /**
   * Draws the title image centred at splashY once it has moved off its starting value.
   */
  private void paintSplash(Graphics g)
  {
    paintBackground(g,true);

    if (splashY>-255 & overlayImage!=null)
    {
      g.drawImage(overlayImage,width/2,splashY,Graphics.HCENTER|Graphics.VCENTER);
    }
  }

  /**
   * frameCount*48 is masked to 0 to 511 and folded into a 0 to 255 to 0 triangle; for frameCount
   * 7, 336 becomes 175. That value fills green and blue over full red, so the colour pulses
   * between red and white about every 11 ticks.
   */
  public final int getFlashColor()
  {
    int c;
    if ((c=frameCount*48&0x1ff)>255) c=511-c;
    return 0xffff0000|c<<8|c;
  }

  private void paintTitleBar(Graphics g,int state)
  {
    // Only the top 35 rows of the sheet image form the bar. x is where the bar is drawn, and sX is
    // its resting position.
    int w=sheetImage.getWidth();
    int x=(width-w)/2;
    int y=(height-35)/2;

    int sX=x;
    boolean sides=false;
    int bx=x;
    int bw=w;
    boolean mid=false;

    g.setFont(titleFont);

    switch (state)
    {
      // SPLASH_LOAD sets up the opening and matte and then falls into the loading bar. LOGO2 stops
      // after the setup.
      case STATE_SPLASH_LOAD:
      case STATE_LOGO2:
        sides=true;
        bx=width/2-slideOffset;
        bw=slideOffset*2;
        mid=true;
        if (state==STATE_LOGO2) break;

      case STATE_LOADING:
      {
        sides=true;
        String label;
        // The fallback "Loading..." text shows while images load; language string 18 shows
        // otherwise.
        if (!loadingImages)
        {
          label=getString(18);
        }
        else
        {
          label=fallbackStrings[7][language];
        }
        // The bar's width fits the label. filledWidth grows as the queue empties, and red takes the
        // colour from red to green. For example, with half of 40 loaded, red is 127.
        int pw=titleFont.stringWidth(" "+label+" ");
        int px=width/2-pw/2;
        int py=height-height/32-lineHeight()-lineHeight()/4;
        int ph=lineHeight()+lineHeight()/3;

        int filledWidth,red;

        if (loadTotal!=0)
        {
          // With pw 100, loadTotal 40 and 10 still queued, filledWidth is 100-25 = 75 and red is
          // 63.
          filledWidth=pw-pw*preloadQueue.size()/loadTotal;
          red=255*preloadQueue.size()/loadTotal;
        }
        else
        {
          filledWidth=0;
          red=0;
        }

        g.setColor(0xff000000);
        g.fillRect(px,py,pw,ph);

        g.setColor(0xff000000|red<<16|(255-red)<<8);
        g.fillRect(px,py,filledWidth,ph);

        g.setColor(0xff7f7f7f);
        g.drawRect(px,py,pw,ph);

        // A quarter of red lifts the label's grey from 128 to at most 191, so it is brightest
        // while most is still to load.
        int shade=red>>2;

        drawTextCentered(g,width/2,height-height/32-lineHeight(),
                         label.toCharArray(),0xff000000|(128+shade)<<16|(128+shade)<<8|(128+shade));
        break;
      }

      case STATE_CREDITS:
        // Credits reuse the wrapped-text machinery twice: once near the top, then, after
        // resetWrap, at anchorY mirrored to the bottom.
        beginTextBox(null,null);
        textWidth=width;
        textAlign=TEXTALIGN_CENTRE;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width/2;
        if (height>=128)
        {
          anchorY=height/8;
        }
        else
        {
          anchorY=height/3;
        }
        showScrollBar=false;

        wrapText("\u00a92005 Example Games, Inc.");

        drawScrollList(g,-1,false,false,false,false);

        resetWrap();

        anchorY=height-anchorY;

        wrapText("www.games.example/blackjack");

        drawScrollList(g,-1,false,false,false,false);
        break;

      case STATE_LOGO:
        // The bar starts off the right edge and moves left by 12 each tick; the narrower width
        // hides the sheet's last 10 columns.
        x=width-slideOffset;
        w-=10;
        break;
    }

    // On screens at least 128 high, credits add three centred strings and skip the bar drawing.
    if (state==STATE_CREDITS)
    {
      if (height>=128)
      {
        drawTextCentered(g,width/2,(height-lineHeight())/2-lineHeight(),
            getString(136).toCharArray(),0xffa57cb0);

        drawTextCentered(g,width/2,(height-lineHeight())/2,
            getString(157).toCharArray(),0xffffffff);

        drawTextCentered(g,width/2,(height-lineHeight())/2+lineHeight(),
            getString(158).toCharArray(),0xffffffff);
        return;
      }
    }
    else if (state!=STATE_LOADING && state!=STATE_SPLASH_LOAD)
    {
      // Draw sides
      g.setClip(x+40,y,w-40-(x-sX),35);
      g.clipRect(x+40,y,w-40-(x-sX),35);
      g.drawImage(sheetImage,sX,y,Graphics.LEFT|Graphics.TOP);

      // Draw Corner Transparent
      g.setClip(x,y,40,35);
      g.clipRect(x,y,40,35);
      // The image's left 40 columns are drawn at x, so the corner piece travels with the slide.
      g.drawImage(sheetImage,x,y,Graphics.LEFT|Graphics.TOP);

      // Only STATE_LOGO2 reaches here with sides set. Its opening is 2*slideOffset wide around the
      // centre and grows each tick, with one-pixel white edges.
      if (sides)
      {
        // Draw Bottom Sides with BG
        int bh=sheetImage.getHeight()-35;
        g.setClip(bx,y+35,bw,bh);
        g.clipRect(bx,y+35,bw,bh);
        g.drawImage(sheetImage,sX,y,Graphics.LEFT|Graphics.TOP);

        if (mid)
        {
          // Draw Matte
          g.setColor(0xffffff);
          g.fillRect(bx,y+35,1,bh);
          g.fillRect(bx+(bw-1),y+35,1,bh);
        }
      }
    }
  }

  /**
   * Moves splashY halfway to the centre, at least 1 pixel, then places it at the centre and
   * returns STATE_START, so the splash finishes in a single tick.
   */
  private int slideSplash(int newState)
  {
    // Update Splash Position
    if (splashY!=height/2)
    {
      int a=(height/2-splashY)/2;
      if (a<=0) a=1;
      splashY+=a;
    }

    splashY=height/2;

    newState=STATE_START;
    return newState;
  }

  private int updateIntro(int newState)
  {
    // Shared by both logo phases; changeState resets slideOffset to 0 on each.
    slideOffset+=12;

    switch (state)
    {
      case STATE_LOGO:
        // With width 176 and a sheet 120 wide, LOGO ends when slideOffset+12 reaches 148, after 12
        // ticks.
        if (slideOffset+12>=width/2+sheetImage.getWidth()/2)
        {
          newState=STATE_LOGO2;
        }
        break;

      case STATE_LOGO2:
        // LOGO2 ends once the opening reaches 1.5 sheet widths. The splash image is then chosen
        // here so STATE_SPLASH_LOAD can show it.
        if (slideOffset+12>=(sheetImage.getWidth()*3)/2)
        {
          try {
            splashImage=Image.createImage("/splash.png");
            splashColor=0x4e5e81;
          } catch (Exception e){}

          if (splashImage==null)
          {
            try {
              overlayImage=Image.createImage("/sp3.png");
              splashColor=0x4e8160;
            } catch (Exception e){}
            splashImage=overlayImage;
          }

          newState=STATE_LANG;
        }
        break;
    }

    return newState;
  }


  /**
   * Runs on the UI thread and only records input; all state changes happen later on the game
   * thread.
   */
  public void keyPressed(int key)
  {
    super.keyPressed(key);

    if (mode==MODE_NORMAL && isShown())
    {
      try
      {
        int action;
        // Up or down restarts the 5-tick window in which further presses on the transfer screen
        // count as held.
        if ((action=mapKeyToAction(key))==Canvas.UP || action==Canvas.DOWN) pressTimer=5;

        // Both the raw code -5 and the 5 key count as select.
        if (key==-5 || key==Canvas.KEY_NUM5)
        {
          if (screenId==4)
          {
            okPressed=onSelectKey(key);
          }
          else
            okPressed=true;
        }

        // Menu states move the highlight at once. Text pages jump a page at a time, and neither
        // counts presses.
        switch (state)
        {
          case STATE_LANG:
          case STATE_MAIN_MENU:
          case STATE_OPTIONS:
          case STATE_QUIT:
          case STATE_RESET:
            // Test if Canvas painted before processing keys
            if (painted) moveSelection(action);
            return;

          case STATE_INSTRUCTIONS:
          case STATE_ABOUT:
            // With linesPerPage 8 and wrapCount 20, DOWN goes 0, 8, then 16 clamped to 12, and UP
            // steps back by 8 to no lower than 0.
            if (action==Canvas.UP)
            {
              scrollPos-=linesPerPage;
              if (scrollPos<0) scrollPos=0;
              return;
            }
            if (action==Canvas.DOWN)
            {
              scrollPos+=linesPerPage;
              if (scrollPos+linesPerPage>wrapCount) scrollPos=wrapCount-linesPerPage;
              if (scrollPos<0) scrollPos=0;
            }
            return;

          case STATE_GAME:
            // Only screens listed by isActionKey move a menu highlight. Press counters are raised
            // in either case for updateScreen.
            if (isActionKey()) moveSelection(action);
            break;
        }

        if (action==Canvas.UP) upPresses++;
        else if (action==Canvas.DOWN) downPresses++;
      }
      catch (Exception e) {}
      return;
    }

    // Outside normal mode, or when hidden, any key drops pending input. From a shown pause it
    // moves mode to 2, which the next paint turns into a restart; otherwise it forces pause.
    okPressed=false;
    backPressed=false;
    if (mode==MODE_PAUSE && isShown()) mode++;
    else mode=MODE_PAUSE;
  }

  /**
   * Wraps the highlight between row 1 and the last row, since row 0 is the title. Screen 20 has
   * one selectable row, so there up and down become transfer presses and feed dragAccum.
   */
  private void moveSelection(int action)
  {
    switch (action)
    {
      case Canvas.UP:
        if (screenId==20)
        {
          selectedLine=lines.length-1;
          upPresses++;
          dragAccum++;
          break;
        }

        if (selectedLine>1) selectedLine--;
        else selectedLine=lines.length-1;

        // On the language menu the Ok and Back labels change to the highlighted language.
        if (state==STATE_LANG) updateCommands();
        break;

      case Canvas.DOWN:
        if (screenId==20)
        {
          selectedLine=lines.length-1;
          downPresses++;
          dragAccum++;
          break;
        }

        if (selectedLine<lines.length-1) selectedLine++;
        else selectedLine=1;

        if (state==STATE_LANG) updateCommands();
        break;
    }

    // Keeps the highlight inside the visible window: with visibleLines 4 and scrollOffset 1,
    // selecting row 6 sets scrollOffset to 3.
    if (selectedLine<scrollOffset) scrollOffset=selectedLine;
    if (selectedLine>=scrollOffset+visibleLines) scrollOffset=selectedLine-visibleLines+1;
  }

  /**
   * Changes states in a fixed order. Alternate commands come off, state drops to STATE_NONE under
   * the lock, the old state's menu or text is released, the new state is built, and it is
   * published last.
   */
  private void changeState(int newState)
  {
    int lastState=state;
    bgColor=0x4e8160;
    int lineHeight=lineHeight();

    removeCommand(altOkCommand);
    removeCommand(altBackCommand);

    synchronized (this) {state=STATE_NONE;}
    painted=false;
    frameCount = 0;

    switch (lastState)
    {
      case STATE_MAIN_MENU:
      case STATE_OPTIONS:
      case STATE_QUIT:
      case STATE_RESET:
        clearMenu();
        removeCommand(okCommand);
        removeCommand(backCommand);
        break;

      case STATE_INSTRUCTIONS:
      case STATE_ABOUT:
        removeCommand(okCommand);
        removeCommand(backCommand);
        clearText();
        break;
    }

    // Frees the released menu or text before the next state loads images.
    System.gc();

    try
    {
      // break enter skips the shared splash ending below. Only SPLASH and START leave the switch
      // with a plain break and so reach it.
      enter:
      {
        switch (newState)
        {
          case STATE_LOADING:
            bgColor=splashColor;
            break enter;

          case STATE_SPLASH:
            // The splash starts with the title image just above the top edge and passes straight
            // on to STATE_START.
            if (overlayImage==null) overlayImage=loadImage("sp3");
            splashY=-overlayImage.getHeight();
            newState=STATE_START;
            break;

          case STATE_START:
            break;

          case STATE_LANG:
            // getLanguage returns 0, which is in range, so loading starts at once with the splash
            // image. The language menu is built only for an out-of-range result.
            language=getLanguage(null);
            System.out.println("LANG S - "+language);
            if (language>=0 && language<32768)
            {
              newState=STATE_SPLASH_LOAD;
              picture=splashImage;
              bgColor=splashColor;
              System.out.println("LANG E1 - "+language);
              break enter;
            }
            bgColor=0x4e8160;
            setupScreen(newState);
            System.out.println("LANG E2 - "+language);
            break enter;

          case STATE_SPLASH_LOAD:
            picture=splashImage;
            bgColor=splashColor;
            break enter;

          case STATE_CREDITS:
            logoImage=Image.createImage("/mf0.png");
            sheetImage=Image.createImage("/mf1.png");
            bgColor=0;
            break enter;

          case STATE_MAIN_MENU:
          case STATE_QUIT:
          case STATE_RESET:
            addCommand(okCommand);
            addCommand(altBackCommand);
            setupScreen(newState);
            break enter;

          case STATE_INSTRUCTIONS:
            addCommand(altOkCommand);

            beginTextBox(getString(16),null);

            // Align in middle of page
            textAlign=TEXTALIGN_CENTRE;
            verticalAlign=VALIGN_CENTRE;
            anchorX=width/2;
            anchorY=(height-getCommandBarHeight())/2+lineHeight*130/100;

            wrapText(getString(132));
            wrapText("\n\n");
            wrapText(getString(133));
            wrapText("\n\n");
            wrapText(getString(165));
            wrapText("\n\n");
            wrapText(getString(134));
            wrapText("\n\n");
            wrapText(getString(135));

            addCommand(backCommand);
            break enter;

          case STATE_ABOUT:
            addCommand(altOkCommand);
            addCommand(backCommand);
            beginTextBox(getString(17),null);

            // Align in middle of page
            textAlign=TEXTALIGN_CENTRE;
            verticalAlign=VALIGN_CENTRE;
            anchorX=width/2;
            anchorY=(height-getCommandBarHeight())/2+lineHeight*130/100;

            wrapText("\u00a92005 Example Games, Inc.");
            wrapText("\n\n");
            wrapText("Produced by Example Studio (Northtown)");
            wrapText("\n\n");
            wrapText("Blackjack\n");
            // The version comes from the application's MIDlet-Version property.
            wrapText(getString(8)+" "+gamelet.getAppProperty("MIDlet-Version"));
            wrapText("\n\n");
            wrapText("Credits"+"\n\n"+
                     "Lead Programmer"+"\n"+
                     "Alex Sample"+"\n\n"+

                     "Design"+"\n"+
                     "Jordan Example"+"\n\n"+

                     "Graphics"+"\n"+
                     "Sam Placeholder");

            wrapText("\n\n");
            wrapText(getString(135));
            break enter;

          case STATE_OPTIONS:
            addCommand(okCommand);
            addCommand(backCommand);
            setupScreen(newState);
            break enter;

          case STATE_GAME:
            // STATE_GAME has no layout of its own; it opens the first numbered screen.
            chooseStartScreen(lastState);
            break enter;

          case STATE_LOGO:
            // Resets loading progress so the bar starts empty, and clears the title image until
            // the splash picks one.
            loadingImages=false;
            loadTotal=0;

            picture=Image.createImage("/mf0.png");
            sheetImage=Image.createImage("/mf1.png");

            overlayImage=null;
            slideOffset=0;
            bgColor=0;
            break enter;

          case STATE_LOGO2:
            slideOffset=0;
            bgColor=0;
            break enter;

          default:
            break enter;
        }

        // Splash screens end on the title image
        bgColor=0x4e8160;
        // The splash ends on the title image. Presses made during the splash are dropped so they
        // cannot select a menu row.
        picture=overlayImage;
        titleBox=loadImage("titlebox");
        okPressed=false;
        backPressed=false;
      }
    }
    catch (Exception e) {}

    synchronized (this)
    {
      state=newState;
    }
  }

  /**
   * One tick is about 100 ms. Each tick either services pause and restart, or advances the current
   * state, repaints, loads part of the image queue and applies any state change.
   */
  public final void run()
  {
    while (state!=STATE_EXIT)
    {
      long start=System.currentTimeMillis();
      int delay=100;
      int newState=0;

      if (mode!=MODE_NORMAL)
      {
        // Game and menu sounds stop when paused, and the synchronous repaint puts the pause text
        // up at once.
        if (state>=STATE_MAIN_MENU) SoundPlayer.stopAllSounds();

        repaint();
        serviceRepaints();

        // On resume the game is rebuilt. In menus the theme restarts after a second, except on a
        // game screen without an in-game menu.
        if (mode==MODE_RESTART)
        {
          restartGame();
          if (state>=STATE_MAIN_MENU)
          {
            idleStart=System.currentTimeMillis();
            if (state==STATE_GAME && !hasGameMenu()) idleStart=0;
          }
          mode=MODE_NORMAL;
        }
      }
      else
      {
        if (idleStart!=0 && System.currentTimeMillis()-idleStart>1000)
        {
          playSoundIfIdle(theme,-1);
          idleStart=0;
        }

        // Counts down the held-key window set by keyPressed; once it expires, dragAccum restarts.
        pressTimer--;
        if (pressTimer<0)
        {
          pressTimer=0;
          dragAccum=0;
        }

        // Held for the whole update so paintState never interleaves with these changes.
        synchronized (this)
        {
          frameCount++;

          switch (state)
          {
            case STATE_LOADING:
              // Waits until preloading finishes, then loads the language file and builds
              // everything that needs its strings. That includes room labels and localized
              // commands, before the subclass game starts.
              if (!loadingImages)
              {
                System.out.println("LOAD LANG FILE IN");
                loadBabble("/language",null,language);
                System.out.println("LOAD LANG FILE OUT");

                optionLabels=new String[5];
                optionLabelsBase=new String[5];
                for (int i=0;i<5;i++) optionLabels[i]=optionLabelsBase[i]=getString(63+i);

                roomNames=new String[6];
                for (int i=0;i<6;i++) roomNames[i]=getString(69+i);

                setCommandsVisible(false);
                okCommand=new Command(getString(9),Command.OK,1);
                backCommand=new Command(getString(27),Command.SCREEN,2);
                notOkCommand=new Command(getString(13),Command.OK,1);

                newState=STATE_SPLASH;
                delay=0;
                setTheme(-1);
                initGame();
                onLanguageLoaded();
                okPressed=false;
                backPressed=false;
              }
              break;

            case STATE_SPLASH:
              newState=slideSplash(0);
              delay=0;
              loadingImages=true;
              break;

            case STATE_START:
              newState=STATE_MAIN_MENU;
              delay=0;
              loadingImages=true;
              break;

            case STATE_LANG:
            case STATE_MAIN_MENU:
            case STATE_OPTIONS:
            case STATE_QUIT:
            case STATE_RESET:
              newState=nextState(0);
              break;

            case STATE_SPLASH_LOAD:
              System.out.println("STATE_SPLASH_LOAD - "+language);
              newState=STATE_LOADING;
              loadingImages=true;
              break;

            case STATE_CREDITS:
              // Credits show the logo for pauseMillis: 2000 ms is 40 ticks. The app then exits
              // after a further 3000 ms sleep.
              picture=logoImage;
              if (frameCount*50>=pauseMillis)
              {
                newState=STATE_EXIT;
                delay=3000;
                System.out.println("EXIT");
              }
              break;

            case STATE_INSTRUCTIONS:
            case STATE_ABOUT:
              if (backPressed)
              {
                backPressed=false;
                newState=STATE_MAIN_MENU;
              }
              break;

            case STATE_GAME:
              newState=updateScreen(0);
              break;

            case STATE_LOGO:
            case STATE_LOGO2:
              newState=updateIntro(0);
              delay=100;
              break;
          }
        }

        // The frame is painted before images load so the bar reflects the last slice.
        // preloadImages then spends about 16 ms per tick.
        repaint();
        serviceRepaints();

        if (loadingImages) loadingImages=preloadImages();

        // changeState runs outside the tick's lock and takes it itself to publish the new state.
        if (newState!=0) changeState(newState);

        System.gc();

        // Pauses if the canvas is no longer shown.
        if (!isShown()) hideNotify();
      }

      int elapsed;
      // Sleeps only the rest of the tick: with delay 100 and 30 ms of work it sleeps 70, and with
      // delay 0 not at all.
      if ((elapsed=(int)(System.currentTimeMillis()-start))<delay)
      {
        try
        {
          Thread.sleep(delay-elapsed);
        }
        catch (Exception e) {}
      }
    }

    // After STATE_EXIT the subclass leaves the table, sounds stop and the MIDlet is destroyed.
    onTableLeft(true);
    thread=null;
    SoundPlayer.stopAllSounds();

    if (state==STATE_EXIT)
    {
      logoImage=null;
      gamelet.destroyApp(true);
      gamelet.notifyDestroyed();
    }
  }

  /**
   * Pausing is left to paint and keyPressed. The next key press on a shown screen leads to a
   * restart.
   */
  public final void hideNotify()
  {
    mode=MODE_PAUSE;
    if (state>=STATE_MAIN_MENU) SoundPlayer.stopAllSounds();
  }

  public final void showNotify()
  {
  }

  /**
   * Draws a dark box padded 4 pixels around the given area, over a black border another 5 pixels
   * out. Arrows come from the top half of scrollImage above the box and its bottom half below it,
   * each clipped to that half.
   */
  public final void drawFrame(Graphics g,int x,int y,int w,int h,boolean top,boolean bottom)
  {
    paintArea(g,x-4,y-4,w+18,h+18);
    g.setClip(0,0,width,height);

    g.setColor(0xff000000);
    g.fillRect(x-5-4,y-5-4,w+10+8,h+10+8);

    g.setColor(0xff242703);
    g.fillRect(x-1-4,y-1-4,w+2+8,h+2+8);

    g.setColor(0xff343713);
    g.drawRect(x-1-4,y-1-4,w+2+8,h+2+8);

    if (top)
    {
      g.setClip(0,y-scrollImage.getHeight()/2,width,scrollImage.getHeight()/2);
      g.drawImage(scrollImage,x+w/2,y-scrollImage.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
    }

    if (bottom)
    {
      g.setClip(0,y+h,width,scrollImage.getHeight()/2);
      g.drawImage(scrollImage,x+w/2,y+h-scrollImage.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
    }

    g.setClip(0,0,width,height);
  }

  /**
   * Fills the whole screen only when bgColor is not negative.
   */
  private void paintBackground(Graphics g,boolean full)
  {
    if (bgColor>=0)
    {
      g.setColor(bgColor);
      g.fillRect(0,0,width,height);
    }
  }

  /**
   * Starts a menu with the title as row 0 and id -1. Layout defaults to centred, textWidth starts
   * at 0, and each added row widens it as needed.
   */
  public final void beginMenu(String title,Image image,int normalColor,int selectedColor)
  {
    textLines=new Vector();
    lineIdList=new Vector();

    addMenuLine(title,-1);

    picture=image;
    if (picture==null) bgColor=0x4e8160;

    this.normalColor=normalColor;
    this.selectedColor=selectedColor;

    textWidth=0;
    textAlign=TEXTALIGN_CENTRE;
    verticalAlign=VALIGN_CENTRE;
    anchorX=width/2;
    anchorY=height/2;

    hasTitle=title!=null;
    extraRows=0;
  }

  /**
   * textWidth only grows, so the box fits the widest row added.
   */
  public final void addMenuLine(String s,int id)
  {
    int w;
    if ((w=bodyFont.stringWidth(s))>textWidth) textWidth=w;

    textLines.addElement(s.toCharArray());
    lineIdList.addElement(new Integer(id));
  }

  /**
   * Selection and scroll start on row 1, the first row below the title.
   */
  public final void finishMenu()
  {
    lines=new char[textLines.size()][];
    textLines.copyInto(lines);
    textLines=null;

    lineIds=new int[lines.length];
    for (int i=0;i<lineIds.length;i++)
    {
      lineIds[i]=((Integer)lineIdList.elementAt(i)).intValue();
    }
    lineIdList=null;

    scrollOffset=1;
    selectedLine=1;
  }

  public final void setMenuTitle(String s)
  {
    int w;
    if ((w=bodyFont.stringWidth(s))>textWidth) textWidth=w;

    lines[0]=s.toCharArray();
  }

  /**
   * Replaces the first row with a matching id. An unknown id is ignored, and textWidth can only
   * grow.
   */
  public final void setLineById(String s,int id)
  {
    int index=-1;
    for (int i=0;i<lineIds.length && index<0;i++)
    {
      if (lineIds[i]==id) index=i;
    }

    if (index>=0)
    {
      int w;
      if ((w=bodyFont.stringWidth(s))>textWidth) textWidth=w;

      lines[index]=s.toCharArray();
    }
  }

  /**
   * Returns -32768 when the menu has no selectable rows, a value no caller's switch matches.
   */
  public final int getSelectedId()
  {
    if (lines.length>=2 && selectedLine<=lines.length-1) return lineIds[selectedLine];
    return -32768;
  }

  public final void clearMenu()
  {
    lines=null;
    lineIds=null;
    optionImages=null;
  }

  /**
   * useTitle picks the title field over row 0. The black strip is sized to titleBox when it
   * exists, and the box image is drawn over the text as its frame.
   */
  public final void drawTitle(Graphics g,boolean useTitle)
  {
    if (hasTitle)
    {
      g.setFont(titleFont);
      g.setColor(0xff000000);

      if (titleBox!=null)
      {
        g.setClip(width/2-titleBox.getWidth()/2,3,titleBox.getWidth(),titleBox.getHeight());
        g.fillRect(width/2-titleBox.getWidth()/2,3,titleBox.getWidth(),titleBox.getHeight());
      }
      else
      {
        g.fillRect(0,3,width,lineHeight()+12);
      }

      g.setColor(0xff93c4);

      if (useTitle)
      {
        drawTextCentered(g,width/2,9,title.toCharArray(),0xff93c4);
      }
      else
      {
        drawTextCentered(g,width/2,9,lines[0],0xff93c4);
      }

      if (titleBox!=null)
      {
        g.drawImage(titleBox,width/2,3,Graphics.HCENTER|Graphics.TOP);
      }
    }

    g.setClip(0,0,width,height);
    g.setFont(bodyFont);
  }

  /**
   * Returns the y just below the last drawn row. single draws only the highlighted row, framed
   * near the bottom, as a spinner.
   */
  public final int drawMenu(Graphics g,boolean single,boolean arrows,boolean background)
  {
    if (lines==null) return 0;

    int y=0;
    int lineh=lineHeight();

    try
    {
      int x;
      switch (textAlign&0x7f)
      {
        case TEXTALIGN_RIGHT:
          x=anchorX-textWidth;
          break;

        case TEXTALIGN_CENTRE:
          x=anchorX-textWidth/2;
          break;

        default:
          x=anchorX;
          break;
      }

      // Outside columns mode the box is pushed back onto the screen if its alignment would cut it
      // off.
      if ((textAlign&TEXTALIGN_COLUMNS)!=TEXTALIGN_COLUMNS)
      {
        if (x<0) x=0;
        else if (x+textWidth>width) x=width-textWidth;
      }

      if (single)
      {
        switch (verticalAlign)
        {
          case VALIGN_CENTRE:
            y=anchorY-lineh/2;
            break;

          case VALIGN_BOTTOM:
            y=anchorY-lineh;
            break;

          default:
            y=anchorY;
            break;
        }

        drawFrame(g,width/2-textWidth/2,height-lineh-lineh/2,textWidth,lineh,arrows,arrows);
        drawTextCentered(g,width/2,height-lineh-lineh/2,lines[selectedLine],selectedColor==-1?getFlashColor():selectedColor);
      }
      else
      {
        if (background) paintBackground(g,!tiled);

        if (picture!=null)
        {
          paintImageShadow(g,picture,imageX,imageY,imageAnchor);
          g.drawImage(picture,imageX,imageY,imageAnchor);
        }

        // With height 208 and a 20-pixel bar, 188/15-1 gives 11 rows, reduced by (11-5)/2 to 8.
        // extraRows then take more away, leaving at least 1.
        int rows=(height-getCommandBarHeight())/lineh-1;
        visibleLines=lines.length-1;

        if (rows>6) rows-=(rows-5)/2;

        if (extraRows>0 && (rows-=extraRows)<1) rows=1;

        drawTitle(g,false);

        if (visibleLines>0)
        {
          if (visibleLines>rows) visibleLines=rows;

          int h=visibleLines*lineh;

          switch (verticalAlign)
          {
            case VALIGN_CENTRE:
              y=anchorY-h/2;
              break;

            case VALIGN_BOTTOM:
              y=anchorY-h;
              break;

            default:
              y=anchorY;
              break;
          }

          // Arrows only appear when there is more than one selectable row.
          drawFrame(g,x,y,textWidth,h,lines.length>2?arrows:false,lines.length>2?arrows:false);

          for (int i=scrollOffset;i<scrollOffset+visibleLines;i++)
          {
            int color=i==selectedLine?(selectedColor==-1?getFlashColor():selectedColor):normalColor;

            // Columns split each row at its last colon. The left part takes the row colour, and
            // the right part is right-aligned in white, since -1 leaves all 24 colour bits set.
            if ((textAlign&TEXTALIGN_COLUMNS)==TEXTALIGN_COLUMNS)
            {
              int split;
              for (split=lines[i].length-1;split>0 && lines[i][split]!=':';split--) {}

              drawChars(g,x,y,lines[i],0,split,color,Graphics.LEFT|Graphics.TOP);
              drawChars(g,anchorX+textWidth/2,y,lines[i],split+1,lines[i].length-split-1,-1,Graphics.RIGHT|Graphics.TOP);
            }
            else
            {
              drawChars(g,x+textWidth/2,y,lines[i],0,lines[i].length,color,Graphics.HCENTER|Graphics.TOP);
            }

            y+=lineh;
          }
        }
      }
    }
    catch (Exception e) {}

    return y+lineh;
  }

  /**
   * New buffers, 256 chars and 16 lines, both grown later. With height 208 and a 20-pixel bar,
   * linesPerPage is (208-20-19-22-1)/15-1 = 8.
   */
  private void resetWrap()
  {
    int lineh=lineHeight();

    wrapBuffer=new char[256];
    wrapLengths=new int[16];

    linesPerPage=(height-getCommandBarHeight()-lineh*130/100-lineh*150/100-1)/lineHeight()-1;
    scrollPos=0;
    wrapCount=0;
    wrapLength=0;
  }

  /**
   * Default text page: left aligned 10 pixels in, starting three lines down, with the image
   * centred and a scroll bar shown.
   */
  public final void beginTextBox(String title,Image image)
  {
    resetWrap();

    this.title=title;
    picture=image;

    backdropOn=true;
    showScrollBar=true;
    infoMode=false;
    infoFramed=false;

    textAlign=TEXTALIGN_LEFT;
    anchorX=10;
    verticalAlign=VALIGN_TOP;
    anchorY=lineHeight()*3;

    setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);

    textWidth=width-anchorX*3-1;
    hasTitle=title!=null;
  }

  public final void clearText()
  {
    wrapBuffer=null;
    title=null;
    wrapLengths=null;
    picture=null;
  }

  /**
   * Appends text and re-wraps from the start of the last line. Each line takes characters until
   * textWidth is reached or a newline appears. It breaks at the last space, or drops one character
   * when there is none, then swallows following whitespace up to one newline.
   */
  public final void wrapText(String s)
  {
    char[] chars=s.toCharArray();
    int length=chars.length;

    // Re-wrap the last line together with the new text
    int pos=wrapLength;
    // The last line may be partial, so it is removed and re-measured with the new text: "Hello"
    // then " world" can end on one line.
    if (wrapCount>0)
    {
      wrapCount--;
      pos-=wrapLengths[wrapCount];
    }

    if (wrapLength+length>wrapBuffer.length)
    {
      // The buffer grows by at least 256 chars, or by the whole new text if that is longer.
      char[] grown=new char[wrapBuffer.length+(length>256?length:256)];
      System.arraycopy(wrapBuffer,0,grown,0,wrapLength);
      wrapBuffer=grown;
    }

    System.arraycopy(chars,0,wrapBuffer,wrapLength,length);
    wrapLength+=length;

    int end;
    for (;pos<wrapLength;pos=end)
    {
      end=pos;
      int w=0;
      int lastSpace=0;
      boolean newline=false;

      // A newline stops measuring without being consumed; the code below counts it into this line.
      while (!newline && w<textWidth && end<wrapLength)
      {
        char ch;
        if ((ch=wrapBuffer[end])==' ') lastSpace=end;

        if (ch=='\n')
        {
          newline=true;
          continue;
        }

        w+=bodyFont.charWidth(ch);
        end++;
      }

      if (w>=textWidth)
      {
        // A space at buffer index 0 is treated the same as no space.
        if (lastSpace!=0) end=lastSpace;
        else end--;
      }

      for (;!newline && end<wrapLength && wrapBuffer[end]<=' ';newline=wrapBuffer[end]=='\n',end++) {}

      if (newline) end++;

      if (wrapCount==wrapLengths.length)
      {
        int[] grown=new int[wrapCount+16];
        System.arraycopy(wrapLengths,0,grown,0,wrapCount);
        wrapLengths=grown;
      }

      // Each length includes trailing whitespace and newline, so drawScrollList can find every
      // line's offset by summing.
      wrapLengths[wrapCount]=end-pos;
      wrapCount++;
    }
  }

  /**
   * Paints a shadow block the size of picture, 4 pixels down and right. The anchor is converted to
   * a top-left corner first.
   */
  public final void paintImageShadow(Graphics g,Image image,int x,int y,int anchor)
  {
    if (picture!=null)
    {
      int w=picture.getWidth();
      int h=picture.getHeight();

      x+=4;
      y+=4;

      if ((anchor&Graphics.HCENTER)==Graphics.HCENTER) x-=w/2;
      else if ((anchor&Graphics.RIGHT)==Graphics.RIGHT) x-=w;

      if ((anchor&Graphics.VCENTER)==Graphics.VCENTER) y-=h/2;
      else if ((anchor&Graphics.BOTTOM)==Graphics.BOTTOM) y-=h;

      paintArea(g,x,y,w,h);
    }
  }

  /**
   * Draws wrapped lines scrollPos to last. Backdrop, image, title, frame or info band, and scroll
   * bar come first, with the block placed by verticalAlign.
   */
  private void drawScrollList(Graphics g,int color,boolean frame,boolean topArrow,boolean bottomArrow,boolean background)
  {
    int offset=0;

    int last;
    // last is the index of the final visible line: the page end or wrapCount, minus one.
    if ((last=scrollPos+linesPerPage)>wrapCount) last=wrapCount;
    last--;

    int x;
    switch (textAlign&0x7f)
    {
      case TEXTALIGN_RIGHT:
        x=anchorX-textWidth;
        break;

      case TEXTALIGN_CENTRE:
        x=anchorX-textWidth/2;
        break;

      default:
        x=anchorX;
        break;
    }

    if (background) paintBackground(g,backdropOn && !tiled);

    if (picture!=null)
    {
      int w=picture.getWidth();
      // Screen 2 puts its image in a square frame the size of its width, instead of a shadow.
      if (screenId==2)
      {
        drawFrame(g,imageX-w/2,imageY-w/2,w,w,false,false);
      }
      else
      {
        paintImageShadow(g,picture,imageX,imageY,imageAnchor);
      }
      g.drawImage(picture,imageX,imageY,imageAnchor);
    }

    if (picture!=null && backdropOn && tiled) paintBackground(g);

    int lineh=lineHeight();
    // Height of the lines actually shown, so a short final page gives a smaller box.
    int h=(last-scrollPos+1)*lineh;

    int y;
    switch (verticalAlign)
    {
      case VALIGN_CENTRE:
        y=anchorY-h/2;
        break;

      case VALIGN_BOTTOM:
        y=anchorY-h;
        break;

      default:
        y=anchorY;
        break;
    }

    drawTitle(g,true);

    // Info screens use a frame only when infoFramed. Otherwise they get a band one line taller
    // than the text, plus a down arrow when more follows.
    if (infoMode)
    {
      if (frame)
      {
        drawFrame(g,x,y,textWidth,h,false,false);
      }
      else
      {
        if (bottomArrow)
        {
          g.setClip(0,y+(h+lineh),width,scrollImage.getHeight()/2);
          g.drawImage(scrollImage,x+textWidth/2,y+(h+lineh)-scrollImage.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
        }
        paintArea(g,0,y-lineh/2,width,h+lineh);
      }
    }
    else if (frame)
    {
      drawFrame(g,x,y,textWidth,h,topArrow,bottomArrow);
    }

    if (showScrollBar)
    {
      int barW=width/32;
      int thumbH;
      int thumbY;

      // With h 120, linesPerPage 8 and wrapCount 20, the thumb is 48 high. At scrollPos 12 it
      // starts at 72, then it is shrunk by 2 and moved down 1 to sit inside the track.
      if (wrapCount<=linesPerPage)
      {
        thumbH=h;
        thumbY=0;
      }
      else
      {
        if ((thumbH=h*linesPerPage/wrapCount)<8) thumbH=8;
        thumbY=scrollPos*h/wrapCount;
      }

      thumbH-=2;
      thumbY++;

      g.setClip(x+textWidth,y+1,barW,h);
      g.setColor(0x444488);
      g.fillRect(x+textWidth,y+1,barW,h);
      g.setColor(0x8888ff);
      g.fillRect(x+textWidth,y+thumbY+1,barW,thumbH);
      g.setClip(0,0,width,height);
    }

    // Offsets are summed over every line from 0, but only lines from scrollPos are drawn, each
    // with trailing whitespace trimmed.
    for (int i=0;i<=last;i++)
    {
      if (i>=scrollPos)
      {
        int len;
        for (len=wrapLengths[i];len>0 && wrapBuffer[offset+len-1]<=' ';len--) {}

        if ((textAlign&0x7f)==TEXTALIGN_LEFT)
        {
          drawChars(g,anchorX,y,wrapBuffer,offset,len,color,Graphics.LEFT|Graphics.TOP);
        }
        else if ((textAlign&0x7f)==TEXTALIGN_CENTRE)
        {
          if ((textAlign&TEXTALIGN_COLUMNS)==TEXTALIGN_COLUMNS)
          {
            int split;
            // split ends just after the last colon in the line. The left part drops the colon, and
            // the right part is right-aligned in white.
            for (split=len;split>0 && wrapBuffer[offset+split-1]!=':';split--) {}

            drawChars(g,anchorX-textWidth/2,y,wrapBuffer,offset,split-1,color,Graphics.LEFT|Graphics.TOP);
            drawChars(g,anchorX+textWidth/2,y,wrapBuffer,offset+split,len-split,-1,Graphics.RIGHT|Graphics.TOP);
          }
          else
          {
            drawChars(g,anchorX,y,wrapBuffer,offset,len,color,Graphics.HCENTER|Graphics.TOP);
          }
        }
        else
        {
          // Right alignment draws the line centred in the box instead.
          String s="";
          for (int j=offset;j<offset+len;j++) s+=wrapBuffer[j];
          drawTextCentered(g,x+textWidth/2,y,s.toCharArray(),color);
        }

        y+=lineh;
      }

      offset+=wrapLengths[i];
    }
  }

  /**
   * Row spacing is fixed at 15 pixels whatever font was loaded.
   */
  public final int lineHeight()
  {
    return 15;
  }

  /**
   * Draws one pixel higher than y and returns the string's width in bodyFont.
   */
  public final int drawChars(Graphics g,int x,int y,char[] chars,int offset,int length,int color,int anchor)
  {
    String s="";
    for (int i=offset;i<offset+length;i++) s+=chars[i];

    int w=bodyFont.stringWidth(s);

    g.setFont(bodyFont);
    if (g!=null)
    {
      g.setColor(color);
      g.drawString(s,x,y-1,anchor);
    }

    return w;
  }

  public final void drawTextCentered(Graphics g,int x,int y,char[] chars,int color)
  {
    drawChars(g,x,y,chars,0,chars.length,color,Graphics.HCENTER|Graphics.TOP);
  }

  /**
   * Builds the queue on the first call and records its size for the loading bar, then loads a 16
   * ms slice. It returns whether images remain.
   */
  private boolean preloadImages()
  {
    if (preloadQueue==null)
    {
      preloadQueue=new Vector();

      for (int i=0;i<preloadNames.length;i++) preloadQueue.addElement(preloadNames[i]);
      for (int i=0;i<imageNames.length;i++) preloadQueue.addElement(imageNames[i]);

      String[] gameImages=BlackjackGame.tableImageNames;
      for (int i=0;i<gameImages.length;i++) preloadQueue.addElement(gameImages[i]);

      loadTotal=preloadQueue.size();
    }

    return loadQueued(16);
  }

  /**
   * Loads at least one image per call. Failed images leave the queue uncached, so loadImage tries
   * the resource again later. A millis of 0 or less loads the whole queue.
   */
  private boolean loadQueued(int millis)
  {
    if (imageCache==null) imageCache=new Hashtable();

    long deadline=System.currentTimeMillis()+millis;

    while (!preloadQueue.isEmpty())
    {
      String name=(String)preloadQueue.firstElement();
      Image image=null;

      try
      {
        image=Image.createImage("/"+name+".png");
      }
      catch (Exception e)
      {
        System.out.println("ERROR loading : /"+name+".png");
      }

      if (image!=null) imageCache.put(name,image);

      preloadQueue.removeElementAt(0);

      if (millis>0 && System.currentTimeMillis()>deadline) break;
    }

    if (preloadQueue.isEmpty()) return false;
    return true;
  }

  /**
   * Images read outside the cache are not added to it, so each call for them reads the resource
   * again.
   */
  public final Image loadImage(String name)
  {
    Image image=null;

    if (imageCache==null) imageCache=new Hashtable();

    if (imageCache.containsKey(name))
    {
      image=(Image)imageCache.get(name);
    }
    else
    {
      try
      {
        image=readImage(name);
      }
      catch (Exception e) {}
    }

    return image;
  }

  private Image readImage(String name)
  {
    Image image=null;

    // Names that start with a space or are empty load nothing.
    if (!name.startsWith(" ") && name.length()!=0)
    {
      try
      {
        image=Image.createImage("/"+name+".png");
      }
      catch (Exception e)
      {
        System.out.println("ERROR LOADIMAGE - /"+name+".png");
      }
    }

    System.gc();
    return image;
  }

  /**
   * Avatars 0 and 1 get a different name for the top level.
   */
  private final boolean isLowAvatar(long avatar)
  {
    if (avatar<2) return true;
    return false;
  }

  /**
   * Even room indices use one label and odd ones the other.
   */
  protected final String getRoomLabel()
  {
    if (roomIndex%2==0) return getString(92);
    return getString(93);
  }

  /**
   * Level is the lowest of each counter over 10 and total money over 100000, capped at 9. Counters
   * 35, 52 and 41 with 250000 give min(3,5,4,2) = 2.
   */
  private int getLevel()
  {
    int level=Math.min((int)(stats[8][0]+stats[8][1])/10,(int)(stats[9][0]+stats[9][1])/10);
    level=Math.min(level,(int)(stats[10][0]+stats[10][1])/10);
    level=Math.min(level,(int)((stats[1][0]+stats[1][1]+stats[2][0])/100000));
    return Math.min(level,9);
  }

  private String getLevelName()
  {
    String[] names=
    {
      getString(107),getString(108),getString(109),getString(110),getString(111),
      getString(112),getString(113),getString(114),getString(115),
      isLowAvatar(stats[0][0])?getString(116):getString(117)
    };
    return names[getLevel()];
  }

  /**
   * Screens narrower than 176 abbreviate: 1250000 shows as "$1.2M" and 1000 as "$1K". Wider
   * screens show "$1,250,000". Values of zero or less show as "$0".
   */
  public final String formatMoney(long value)
  {
    String s=null;
    boolean thousands=false;
    boolean millions=false;
    long fraction=0;

    // Small screens abbreviate to K and M
    if (width<176)
    {
      if (value>=1000000)
      {
        millions=true;
        fraction=10*(value%1000000)/1000000;
        value/=1000000;
      }
      else if (value>=1000)
      {
        thousands=true;
        fraction=10*(value%1000)/1000;
        value/=1000;
      }
    }

    if (value>0)
    {
      int digits=0;
      for (;value>0;value/=10)
      {
        // Digits are added from the right with a comma before every third, so 1234567 becomes
        // 1,234,567.
        if (s==null) s="";
        else if (digits%3==0) s=","+s;

        s=(char)(48+value%10)+s;
        digits++;
      }
    }
    else
    {
      s="0";
    }

    String result="$"+s;

    if (thousands || millions)
    {
      if (fraction>0)
      {
        result=result+'.';
        result=result+(char)(48+fraction);
      }

      if (thousands) result=result+"K";
      if (millions) result=result+"M";
    }

    return result;
  }

  /**
   * An open loan charges (10+difficulty*10)/7000 of itself each round, and the term drops by one.
   * At difficulty 1 a 10000 loan adds 28. Ending the term gives screen 24, reaching the target
   * gives 5, and a term of exactly 20 gives warning screen 25.
   */
  protected final int checkRoundEnd(int score,int nextScreen)
  {
    long loan=stats[3][0]+stats[3][1];
    lastScore=score;

    if (loan>0)
    {
      stats[4][1]-=1;
      stats[3][1]+=loan*(10+difficulty*10)/7000;
    }

    int term=(int)(stats[4][0]+stats[4][1]);
    int result=nextScreen;

    if (loan>0 && term<=0) result=24;
    else if (score>=getTargetScore()) result=5;
    else if (loan>0 && term==20) result=25;

    return result;
  }

  private void centerImage()
  {
    setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
  }

  private void setImageTopLeft()
  {
    // anchorY is set here too. Screen 20 then adds to it to place its menu under the image.
    anchorY=lineHeight()*200/100;
    setImagePos(width/16,anchorY,Graphics.LEFT|Graphics.TOP);
  }

  /**
   * The old screen is released by its id and input is reset before the new one is built. The new
   * id is published under the lock last.
   */
  private void enterScreen(int newScreen)
  {
    int lineh=lineHeight();

    okPressed=false;
    backPressed=false;

    int lastScreen;
    // screenId is -1 while rebuilding, so paintScreenState draws nothing.
    synchronized (this)
    {
      lastScreen=screenId;
      screenId=-1;
    }

    removeCommand(okCommand);
    removeCommand(backCommand);
    removeCommand(notOkCommand);
    removeCommand(altOkCommand);
    removeCommand(altBackCommand);

    switch (lastScreen)
    {
      case 0:
      case 1:
      case 3:
        clearOptions();
        break;

      case 2:
      case 6:
      case 7:
      case 11:
      case 13:
      case 14:
      case 15:
      case 24:
      case 25:
      case 30:
      case 35:
        // Info screens restore the default 2000 ms before the next one sets its own.
        pauseMillis=2000;
        clearInfo();
        break;

      case 4:
        onTableLeft(false);
        break;

      case 5:
      case 8:
      case 12:
        clearChoices();
        break;

      case 9:
      case 10:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 33:
      case 34:
        clearMenu();
        break;

      // The profile screen owns both choice and text buffers, so it falls into the text cleanup.
      case 36:
        clearChoices();

      case 37:
        clearText();
        break;
    }

    System.gc();

    frameCount=0;
    downPresses=0;
    upPresses=0;
    okPressed=false;

    switch (newScreen)
    {
      case 0: // Avatar select
      {
        addCommand(okCommand);
        addCommand(backCommand);

        Image[] images={loadImage("av1"),loadImage("av2"),loadImage("av3"),loadImage("av4")};
        String[] names={getString(46),getString(47),getString(48),getString(49)};
        boolean[] enabled={true,true,true,true};

        setOptions(getString(45),images,0x4e8160,names,enabled);
        setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);

        textAlign=TEXTALIGN_CENTRE;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=width/2;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      case 1: // Difficulty select
      {
        addCommand(okCommand);
        addCommand(backCommand);

        long funds=stats[1][0]+stats[1][1]+stats[2][0];

        // Tier 0 is unlocked each time the screen opens.
        stats[5][0]=1;
        for (int i=1;i<3;i++)
        {
          // Tier 0 is always enabled. Higher tiers need funds of at least unlockFunds[i] and
          // canAfford to agree.
          if (funds>=unlockFunds[i] && canAfford(i,funds)) stats[5+i][0]=1;
          else stats[5+i][0]=0;
        }

        Image[] images={loadImage("ca1"),loadImage("ca2"),loadImage("ca3")};
        String[] names={getString(51),getString(52),getString(53)};
        boolean[] enabled={stats[5][0]!=0,stats[6][0]!=0,stats[7][0]!=0};

        setOptions(getString(50),images,0x4e8160,names,enabled);
        setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=width-width/12;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      case 2:
        // Screen 2 confirms the chosen difficulty with its framed "ca" image.
        setInfoMessage(loadImage("ca"+(difficulty+1)),
                       getString(54)+"\n"+getString(51+difficulty),true);
        break;

      case 3: // Room select
      {
        addCommand(okCommand);
        addCommand(backCommand);

        // At difficulty 2 the two rooms show wa5 and wa6.
        Image[] images=
        {
          loadImage("wa"+Integer.toString(difficulty*2+1)),
          loadImage("wa"+Integer.toString(difficulty*2+2))
        };
        String[] names={getString(56+(difficulty*2+0)),getString(56+(difficulty*2+1))};
        boolean[] enabled={true,true};

        setOptions(getString(55),images,0x4e8160,names,enabled);
        setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);

        textAlign=TEXTALIGN_CENTRE;
        anchorX=width/2;
        verticalAlign=VALIGN_BOTTOM;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      case 4: // Playing
        // isExtraScreen and the previous screen tell the subclass whether it comes to a new table.
        if (isExtraScreen())
        {
          onTableEntered(lastScreen==3);
          break;
        }
        onTableEntered(lastScreen!=4);
        break;

      case 5:
        addCommand(okCommand);
        addCommand(backCommand);

        // Shows the avatar's "da" image and the room choices with prices, as labelled when the
        // difficulty was picked.
        setChoices(loadImage("da"+(stats[0][0]+1)),getString(62),optionLabels);
        backdropOn=false;
        setImageTopLeft();
        bgColor=0x4e8160;
        infoMode=false;
        infoFramed=false;

        textAlign=TEXTALIGN_CENTRE;
        anchorX=width/2;
        verticalAlign=VALIGN_BOTTOM;
        anchorY=height-1-getCommandBarHeight()-lineh*150/100;
        bgColor=0x4e8160;
        break;

      case 6: // Room payoff
      {
        int score=lastScore;
        String text=roomNames[selectedOption];

        // selectedOption is the choice from screen 5. The default text is that room's name,
        // replaced by the item message when a random item is bought.
        if (selectedOption<roomStats.length)
        {
          int price;
          int cost;

          if ((price=roomStats[selectedOption][4+difficulty])>0)
          {
            // A fixed price plus the surcharge: row 1 at difficulty 2 costs 10000+10000*50/100 =
            // 15000.
            cost=price+price*(roomStats[selectedOption][3]*difficulty)/100;
          }
          else
          {
            Random random=new Random();
            int item;

            // This keeps drawing until it finds an item whose buy price is no more than the last
            // score. That item is added to the player's items and its price is charged. A score
            // below every price buys nothing.
            cost=0;
            // First checks that some item costs no more than the score; with 4000, item 3 at 3000
            // qualifies. Only then does the random draw run, so it cannot spin forever.
            for (item=0;item<itemBuyPrice.length && itemBuyPrice[item]>score;item++);
            if (item<itemBuyPrice.length)
            {
              do
              {
                item=Math.abs(random.nextInt()%itemBuyPrice.length);
              }
              while ((cost=itemBuyPrice[item])>score);

              stats[17+item][1]+=1;
              text=getString(73)+"\n"+getString(337+item);
            }
          }

          // Every room choice raises the three counters by its row, even when no item was bought.
          stats[8][1]+=roomStats[selectedOption][0];
          stats[9][1]+=roomStats[selectedOption][1];
          stats[10][1]+=roomStats[selectedOption][2];

          stats[2][0]-=cost;
        }

        setInfoMessage(loadImage("wa"+(roomIndex+1)),text,false);
        centerImage();
        bgColor=0x4e8160;
      }
      break;

      case 7:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("wa"+(roomIndex+1)),getString(76),false);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;
        break;

      // Each option appears only when chips exceed its price, and the last row is always
      // getString(80). At difficulty 0 with 40 chips, drink and tip qualify, giving 3 rows.
      case 8: // Bar offer
      {
        addCommand(okCommand);
        addCommand(backCommand);

        int chips=(int)stats[2][0];

        int count=1;
        if (chips>drinkPrices[difficulty]) count++;
        if (chips>mealPrices[difficulty]) count++;
        if (chips>tipPrices[difficulty]) count++;

        String[] choices=new String[count];
        int q=0;

        if (chips>drinkPrices[difficulty])
        {
          q++;
          choices[0]=getString(77)+"\n"+formatMoney(drinkPrices[difficulty]);
        }
        if (chips>mealPrices[difficulty]) choices[q++]=getString(78)+"\n"+formatMoney(mealPrices[difficulty]);
        if (chips>tipPrices[difficulty]) choices[q++]=getString(79)+"\n"+formatMoney(tipPrices[difficulty]);

        choices[q]=getString(80);

        setChoices(loadImage("wa"+(roomIndex+1)),getString(76),choices);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=width-width/12;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      // Screen 18 offers two fixed lines. Screens 9 and 10 offer five distinct picks from a string
      // range chosen by screen and difficulty, with ids 0 to 4 by position.
      case 9:
      case 10:
      case 18:
      {
        addCommand(okCommand);
        addCommand(backCommand);

        String heading;
        String[] items;

        if (newScreen==18)
        {
          heading=getString(79);
          items=new String[2];
          for (int i=0;i<2;i++) items[i]=getString(129+i);
        }
        else
        {
          heading=newScreen==9?getString(77):getString(78);
          items=new String[5];

          int first;
          int last;

          if (newScreen==9)
          {
            first=277;
            last=336;
          }
          else if (difficulty==1)
          {
            first=217;
            last=246;
          }
          else if (difficulty==2)
          {
            first=247;
            last=276;
          }
          else
          {
            first=188;
            last=216;
          }

          // Pool size is last-first, so 277 to 336 gives 59 entries.
          String[] pool=new String[last-first];
          for (int i=0;i<last-first;i++) pool[i]=getString(first+i);

          // Pick distinct random entries
          Random random=new Random();
          for (int i=0;i<items.length;i++)
          {
            int pick;
            boolean taken;

            do
            {
              pick=Math.abs(random.nextInt()%pool.length);
              taken=false;
              for (int j=0;j<i;j++)
              {
                // Compares references. Each pool slot holds one string object, so this rejects
                // repeated slots, not equal text.
                if (items[j]==pool[pick]) taken=true;
              }
            }
            while (taken);

            items[i]=pool[pick];
          }
        }

        beginMenu(heading,loadImage("wa"+(roomIndex+1)),0xffa57cb0,-1);

        for (int i=0;i<items.length;i++) addMenuLine(items[i],i);

        finishMenu();

        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;
        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=width-width/12;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      case 11:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("wa"+(roomIndex+1)),getString(89),false);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;
        break;

      case 12:
      {
        addCommand(okCommand);
        addCommand(backCommand);

        String[] choices={getString(81),getString(82),getString(83),getString(84),getString(85),getString(86)};

        setChoices(loadImage("wa"+(roomIndex+1)),getString(80),choices);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=width-width/12;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      case 13:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("wa"+(roomIndex+1)),getString(87),false);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;
        break;

      case 14:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("wa"+(roomIndex+1)),getString(88),false);
        setImagePos(width/32,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.LEFT);

        bgColor=0x4e8160;
        break;

      case 15:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("lsh"),getString(118),false);
        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;
        break;

      // Without a loan, each tier is offered as a loan, with the amount as its id. Id -1 sells
      // items and id -2 repays when funds remain. With no rows, Ok becomes a blank command.
      case 16: // Bank
      {
        addCommand(okCommand);

        int loan=(int)(stats[3][0]+stats[3][1]);
        int funds=(int)(stats[1][0]+stats[1][1]+stats[2][0]);

        int items=0;
        for (int i=0;i<itemBuyPrice.length;i++) items+=(int)(stats[17+i][0]+stats[17+i][1]);

        beginMenu(getString(118),loadImage("lsh"),0xfff78000,-1);

        if (loan<=0)
        {
          for (int i=0;i<bankTiers.length;i++)
          {
            addMenuLine(getString(125)+" "+formatMoney(bankTiers[i]),bankTiers[i]);
          }
        }

        if (items>0) addMenuLine(getString(126),-1);

        if (loan>0)
        {
          extraRows=2;
          if (funds>0) addMenuLine(getString(127),-2);
        }

        finishMenu();

        if (lines.length<2)
        {
          removeCommand(okCommand);
          addCommand(altOkCommand);
        }

        addCommand(backCommand);

        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;

        textAlign=TEXTALIGN_LEFT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=10;
        anchorY=height-getCommandBarHeight()-lineh*150/100;
      }
      break;

      // Lists only owned items, using the item index as id and showing the sell price.
      case 17: // Sell items
        addCommand(okCommand);
        addCommand(backCommand);

        beginMenu(getString(126),loadImage("lsh"),0xff00bd04,-1);

        for (int i=0;i<itemBuyPrice.length;i++)
        {
          if ((int)(stats[17+i][0]+stats[17+i][1])>0)
          {
            addMenuLine(getString(337+i)+" ("+formatMoney(itemSellPrice[i])+")",i);
          }
        }

        finishMenu();

        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;
        textAlign=TEXTALIGN_LEFT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=10;
        anchorY=height-getCommandBarHeight()-lineh*150/100;

        if (stats[3][0]+stats[3][1]>0)
        {
          extraRows=3;
        }
        break;

      // Offers growing repayment steps up to the loan, capped by funds. With 12000 owed the steps
      // are 5000, 9000, 10000 and then 12000.
      case 19: // Repay loan
      {
        addCommand(okCommand);
        addCommand(backCommand);

        int loan=(int)(stats[3][0]+stats[3][1]);
        int funds=(int)(stats[1][0]+stats[1][1]+stats[2][0]);
        if (loan>funds) loan=funds;

        beginMenu(getString(127),loadImage("lsh"),0xffa57cb0,-1);

        int pay=0;
        for (int i=bankTiers.length-1;i>=0;i--)
        {
          if (loan>=bankTiers[i])
          {
            pay+=bankTiers[i]-(i>0?bankTiers[i-1]:0);
            addMenuLine(getString(128)+" "+formatMoney(pay),pay);
          }
        }

        if (pay<loan)
        {
          addMenuLine(getString(128)+" "+formatMoney(loan),loan);
        }

        finishMenu();

        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        textAlign=TEXTALIGN_LEFT;
        verticalAlign=VALIGN_BOTTOM;
        anchorX=10;
        anchorY=height-getCommandBarHeight()-lineh*150/100;

        bgColor=0x4e8160;
      }
      break;

      // The step size starts at BlackjackGame.initialMinBets for the difficulty. The one row shows
      // chips and is refreshed each tick by updateScreen.
      case 20: // Move money between bank and chips
      {
        addCommand(okCommand);
        addCommand(altBackCommand);

        lastTransfer=0;
        transferStep=BlackjackGame.initialMinBets[difficulty];

        beginMenu(getString(95),loadImage("da"+(stats[0][0]+1)),0xff96ffb1,0xff96ffb1);
        backdropOn=false;
        setImageTopLeft();

        textAlign=TEXTALIGN_COLUMNS|TEXTALIGN_CENTRE;
        textWidth=width-30-1;
        anchorX=width/2;
        verticalAlign=VALIGN_TOP;
        // The menu sits eight and a half lines below the avatar image's top.
        anchorY+=lineHeight()*700/100+lineHeight()*150/100;

        addMenuLine(getString(101)+formatMoney(stats[2][0]),1);
        finishMenu();

        selectedLine=lines.length-1;
        bgColor=0x4e8160;
      }
      break;

      // A defaulted loan is collected from bank money first, then chips, then owned items at sell
      // price until nothing is owed. If anything was collected fully, the cheapest item left is
      // marked to be taken as well.
      case 24: // Loan default
      {
        int loan=(int)(stats[3][0]+stats[3][1]);
        int bank;
        int owed;

        if ((bank=(int)(stats[1][0]+stats[1][1]))>loan)
        {
          System.out.println("BANK > LOAN "+stats[1][1]);
          stats[1][1]-=loan;
          owed=0;
        }
        else
        {
          stats[1][1]-=bank;
          owed=loan-bank;
          System.out.println("BANK < LOAN "+owed);
        }

        int remaining;
        if (stats[2][0]>owed)
        {
          System.out.println("CHIPS > LOAN "+stats[2][0]);
          stats[2][0]-=owed;
          remaining=0;
        }
        else
        {
          remaining=(int)(owed-stats[2][0]);
          stats[2][0]=0;
          System.out.println("CHIPS < LOAN "+remaining);
        }

        int taken=-1;
        int takenPrice=0;

        for (int i=0;i<itemBuyPrice.length;i++)
        {
          int count=(int)(stats[17+i][0]+stats[17+i][1]);

          if (remaining<=0)
          {
            if (count>0 && (taken<0 || itemSellPrice[i]<takenPrice))
            {
              taken=i;
              takenPrice=itemSellPrice[i];
              System.out.println("TAKE "+i+" = "+takenPrice);
            }
          }
          else
          {
            // Each sale lowers the debt. Once it reaches zero, i is set to -1 so the scan restarts
            // from item 0 and picks the cheapest remaining item.
            while (count>0 && remaining>=0)
            {
              count--;
              stats[17+i][1]-=1;
              remaining-=itemSellPrice[i];
              System.out.println("ROB "+i+" = "+itemSellPrice[i]+" / "+remaining);

              if (remaining<=0)
              {
                count=0;
                i=-1;
                remaining=0;
              }
            }
          }
        }

        // With no items, bank and chips each lose a random share. At difficulty 0 percent is 10 to
        // 29 and range becomes 30. The larger balance gets the percent from the upper half, and
        // the other gets range minus it.
        if (taken<0 && remaining==0)
        {
          int bankNow=(int)(stats[1][0]+stats[1][1]);
          Random random=new Random();

          int range=20+difficulty*10;
          int percent=10+Math.abs(random.nextInt()%range);
          range+=10;

          if (bankNow>stats[2][0])
          {
            if (percent<range/2) percent=range-percent;
          }
          else if (percent>range/2)
          {
            percent=range-percent;
          }

          if (bankNow>0)
          {
            stats[1][1]-=bankNow*percent/100;
            taken=itemBuyPrice.length;
            percent=range-percent;
            System.out.println("BANK TAKE "+bankNow*percent/100);
          }

          if (stats[2][0]>0)
          {
            stats[2][0]-=stats[2][0]*percent/100;
            taken=itemBuyPrice.length;
            System.out.println("CHIPS TAKE "+stats[2][0]*percent/100);
          }
        }

        String text;
        if (taken>=0)
        {
          System.out.println("TAKE "+taken);
          text=getString(123);

          if (taken<itemBuyPrice.length) stats[17+taken][1]-=1;
          if (remaining>0) stats[4][1]+=70;
        }
        else
        {
          // Nothing could be taken, so the avatar is cleared; when this screen ends, the player is
          // sent to the main menu.
          System.out.println("KILL "+taken);
          text=getString(124);
          stats[0][0]=-1;
        }

        setInfoMessage(loadImage("hrd"),text,false);
        setImagePos(width/2,height/2-lineHeight(),Graphics.VCENTER|Graphics.HCENTER);

        bgColor=0x4e8160;
        stats[3][1]=remaining;
        pauseMillis=4000;
      }
      break;

      case 25:
        removeCommand(backCommand);
        removeCommand(okCommand);

        setInfoMessage(loadImage("lsh"),getString(122),false);
        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;
        pauseMillis=3000;
        break;

      // Leaves the numbered screens for the main menu state.
      case 27:
        changeState(STATE_MAIN_MENU);
        break;

      case 30:
        setInfoMessage(loadImage("lsh"),getString(120),false);
        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;
        pauseMillis=4000;
        break;

      case 33: // In-game options
        addCommand(okCommand);
        addCommand(backCommand);

        beginMenu(getString(15),null,0xffa57cb0,-1);
        // The in-game options list only the sound toggle, with id 0.
        addMenuLine(getString(21)+" "+((soundOn)?getString(23):getString(24)),0);
        finishMenu();

        textAlign|=TEXTALIGN_COLUMNS;
        textWidth=width-30-1;
        bgColor=0x4e8160;
        break;

      case 34:
        addCommand(okCommand);
        addCommand(altBackCommand);

        beginMenu(getString(19),null,0xffa57cb0,-1);
        addMenuLine(getString(12),0);
        addMenuLine(getString(11),1);
        finishMenu();
        break;

      case 35:
        setInfoMessage(loadImage("lsh"),getString(120)+"\n"+getString(121),false);
        setImagePos(width-10,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.RIGHT);

        bgColor=0x4e8160;
        pauseMillis=4000;
        break;

      // Lists level name, bank, chips, the three counters, owned items and any loan, as
      // colon-split columns beside the avatar.
      case 36: // Player profile
      {
        addCommand(altOkCommand);

        beginTextBox(getString(99),loadImage("da"+(stats[0][0]+1)));
        backdropOn=false;
        setImageTopLeft();
        bgColor=0x4e8160;
        infoMode=false;
        infoFramed=false;

        textAlign=TEXTALIGN_COLUMNS|TEXTALIGN_CENTRE;
        textWidth=width-anchorX*3-1;
        anchorX=width/2;
        verticalAlign=VALIGN_TOP;
        anchorY=lineHeight()*700/100;
        // Page size is recomputed for the space below the image.
        linesPerPage=(height-anchorY-getCommandBarHeight()-lineh*150/100)/lineh;

        wrapText(getString(99)+":"+getLevelName());
        wrapText("\n\n");
        wrapText(getString(100)+formatMoney(stats[1][0]+stats[1][1]));
        wrapText("\n");
        wrapText(getString(101)+formatMoney(stats[2][0]));
        wrapText("\n");
        wrapText(getString(102)+(stats[8][0]+stats[8][1]));
        wrapText("\n");
        wrapText(getString(103)+(stats[9][0]+stats[9][1]));
        wrapText("\n");
        wrapText(getString(104)+(stats[10][0]+stats[10][1]));

        boolean listed=false;
        for (int i=0;i<itemBuyPrice.length;i++)
        {
          int count;
          if ((count=(int)(stats[17+i][0]+stats[17+i][1]))>0)
          {
            if (!listed) wrapText("\n");
            wrapText("\n");
            wrapText(getString(337+i)+":"+Integer.toString(count));
            listed=true;
          }
        }

        int loan;
        if ((loan=(int)(stats[3][0]+stats[3][1]))>0)
        {
          int term=(int)(stats[4][0]+stats[4][1]);
          wrapText("\n\n");
          wrapText(getString(105)+formatMoney(loan));
          wrapText("\n");
          wrapText(getString(106)+Integer.toString(term));
        }

        addCommand(backCommand);
      }
      break;

      case 37: // Help text
        addCommand(altOkCommand);
        bgColor=0x4e8160;
        beginTextBox(getString(91),null);

        textAlign=TEXTALIGN_CENTRE;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width/2;
        anchorY=(height-getCommandBarHeight())/2+lineh*130/100;

        // Shows strings 166 to 187 in turn, separated by blank lines.
        for (int i=0;i<=21;i++)
        {
          if (i>0) wrapText("\n\n");
          wrapText(getString(166+i));
        }

        addCommand(backCommand);
        break;
    }

    okPressed=false;
    backPressed=false;

    synchronized (this)
    {
      screenId=newScreen;
      painted=false;
    }
  }

  protected boolean isExtraScreen()
  {
    return false;
  }

  /**
   * Shows the avatar's name to the right under the image or, with no image, centred a line below.
   */
  private void drawAvatarName(Graphics g)
  {
    String name=getString(46+(int)stats[0][0]);
    int y=imageY-lineHeight()/2;
    int w=bodyFont.stringWidth(name);

    if (picture!=null)
    {
      int x=width-w-20;
      int ty=y+picture.getHeight()/2;
      drawFrame(g,x,ty,w,lineHeight(),false,false);
      g.setColor(0xff96acff);
      g.drawString(name,x,ty-1,Graphics.LEFT|Graphics.TOP);
      return;
    }

    int ty=y+lineHeight();
    drawFrame(g,width/2-w/2,ty,w,lineHeight(),false,false);
    g.setColor(0xff96acff);
    g.drawString(name,width/2,ty-1,Graphics.HCENTER|Graphics.TOP);
  }

  /**
   * Draws the current numbered screen. It must cover every id enterScreen builds, or that screen
   * shows nothing.
   */
  private void paintScreenState(Graphics g)
  {
    switch (screenId)
    {
      case 0:
        drawOptions(g,false,false);
        return;

      case 1:
        drawOptions(g,true,true);
        return;

      case 2:
      case 6:
      case 11:
      case 13:
      case 14:
      case 24:
      case 25:
      case 30:
      case 35:
        drawInfo(g);
        return;

      case 3:
        drawOptions(g,false,true);
        return;

      case 4:
        paintScreen(g);
        break;

      case 5:
      case 8:
      case 12:
        drawChoices(g);
        if (screenId==5)
        {
          drawAvatarName(g);
          return;
        }
        break;

      case 7:
      case 15:
        drawInfo(g);
        return;

      case 9:
      case 10:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 33:
      case 34:
      {
        drawMenu(g,false,true,true);

        // The transfer screen adds a bank-balance row three lines above the menu.
        if (screenId==20)
        {
          drawAvatarName(g);

          int y=anchorY-lineHeight()*300/100;
          drawFrame(g,width/2-textWidth/2,y,textWidth,lineHeight(),true,true);
          g.setColor(0xff96ffb1);
          g.drawString(getString(100),width/2-textWidth/2,y-1,Graphics.LEFT|Graphics.TOP);
          g.setColor(0xffffffff);
          g.drawString(formatMoney(stats[1][0]+stats[1][1]),width/2+textWidth/2,y-1,Graphics.RIGHT|Graphics.TOP);
          return;
        }

        // Only the bank and sell screens with an open loan show the loan and term box.
        if ((screenId!=16 && screenId!=17) || stats[3][0]+stats[3][1]<=0) break;

        // Loan summary
        int term=(int)(stats[4][0]+stats[4][1]);
        int y=lineHeight()*250/100;
        String termText=getString(106)+" "+Integer.toString(term);
        String loanText=getString(105)+" "+formatMoney(stats[3][1]);

        int w=bodyFont.stringWidth(loanText);
        int termWidth;
        if ((termWidth=bodyFont.stringWidth(termText))>w) w=termWidth;

        drawFrame(g,anchorX,y,w,lineHeight()*2,false,false);
        g.setColor(0xff96ffb1);
        g.drawString(loanText,anchorX+w/2,y-1,Graphics.HCENTER|Graphics.TOP);
        g.drawString(termText,anchorX+w/2,y-1+lineHeight(),Graphics.HCENTER|Graphics.TOP);
        return;
      }

      case 36:
      case 37:
        drawScrollList(g,-1,true,scrollPos!=0,scrollPos!=wrapCount-linesPerPage,true);
        if (screenId==36)
        {
          drawAvatarName(g);
          return;
        }
        break;
    }
  }

  protected boolean hasGameMenu()
  {
    return false;
  }

  /**
   * Lists the menu-style screens whose highlight follows up and down keys. On the table screen the
   * subclass decides through hasGameMenu.
   */
  private boolean isActionKey()
  {
    if (screenId==4) return hasGameMenu();

    if (screenId!=34 && screenId!=9 && screenId!=10 && screenId!=18 && screenId!=16
        && screenId!=17 && screenId!=19 && screenId!=20 && screenId!=31 && screenId!=33)
    {
      return false;
    }
    return true;
  }

  /**
   * Scrolls by net presses while text remains below. Once the last page is shown, it returns true
   * after frameCount*100 reaches pauseMillis, 20 ticks for 2000. frameCount counts from screen
   * entry, so time spent scrolling counts too.
   */
  private boolean advanceScroll()
  {
    if (scrollPos+linesPerPage<wrapCount)
    {
      int delta=downPresses-upPresses;
      downPresses=0;
      upPresses=0;

      scrollPos+=delta;
      if (scrollPos<=0) scrollPos=0;
      if (scrollPos>=wrapCount-linesPerPage) scrollPos=wrapCount-linesPerPage;
    }
    else if (frameCount*100>=pauseMillis)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns a new state for changeState or the value passed in. Any screen change is applied at
   * the end through enterScreen.
   */
  private int updateScreen(int newState)
  {
    int result=newState;
    int nextScreen=-1;

    switch (screenId)
    {
      case 0:
      case 1:
      case 3:
      {
        int delta=downPresses-upPresses;
        downPresses=0;
        upPresses=0;

        if (delta!=0)
        {
          int index=selectedOption+delta;
          int count=optionImages.length;

          // The index wraps both ways: with 4 options at 0 and delta -1, it becomes 3.
          for (;index<0;index+=count) {}
          selectedOption=index%count;

          // On the difficulty screen, a locked tier swaps Ok for the NotOk label.
          if (screenId==1)
          {
            // If player cant afford
            if (optionEnabled[selectedOption])
            {
              removeCommand(notOkCommand);
              addCommand(okCommand);
            }
            else
            {
              removeCommand(okCommand);
              addCommand(notOkCommand);
            }

            addCommand(backCommand);
          }
        }

        if (backPressed)
        {
          backPressed=false;
          nextScreen=27;
          break;
        }

        if (okPressed)
        {
          okPressed=false;

          switch (screenId)
          {
            case 0:
              initStats(selectedOption);
              nextScreen=1;
              break;

            case 1:
              if (optionEnabled[selectedOption])
              {
                difficulty=selectedOption;
                nextScreen=2;

                // Prices for the chosen difficulty are appended to each priced room label, such as
                // base text, a newline and "$4,500".
                for (int i=0;i<roomStats.length;i++)
                {
                  if (roomStats[i][4+difficulty]!=-1)
                  {
                    optionLabels[i]=optionLabelsBase[i]+"\n"+formatMoney(roomStats[i][4+difficulty]);
                  }
                }
              }
              break;

            case 3:
              // At difficulty 1, the second room gives roomIndex 3.
              roomIndex=difficulty*2+selectedOption;
              nextScreen=4;
              break;
          }
        }
      }
      break;

      case 2:
      case 6:
      case 7:
      case 11:
      case 13:
      case 14:
      case 15:
      case 24:
      case 25:
      case 30:
      case 35:
        if (advanceScroll())
        {
          switch (screenId)
          {
            case 2:
              nextScreen=3;
              break;

            case 6:
            case 11:
            case 13:
            case 14:
            case 30:
            case 35:
              nextScreen=4;
              break;

            case 7:
              nextScreen=8;
              break;

            case 15:
              nextScreen=16;
              break;

            case 24:
              // An avatar of -1 after a default means everything was lost, so play returns to the
              // main menu.
              if (stats[0][0]==-1)
              {
                result=STATE_MAIN_MENU;
                break;
              }
              nextScreen=4;
              break;

            case 25:
              nextScreen=4;
              break;
          }
        }
        break;

      case 4:
        // The subclass decides when the table screen changes; -1 keeps it.
        nextScreen=getNextScreen(-1);
        break;

      case 5:
      case 8:
      case 12:
      {
        if (backPressed)
        {
          backPressed=false;

          switch (screenId)
          {
            case 5:
              nextScreen=4;
              break;

            case 8:
              nextScreen=4;
              break;

            case 12:
              nextScreen=8;
              break;
          }
          break;
        }

        if (okPressed)
        {
          okPressed=false;

          // Choices are told apart by the localized text each one starts with, since their list
          // varies with available chips.
          String choice=menuItems[selectedOption];

          switch (screenId)
          {
            case 5:
              nextScreen=6;
              break;

            case 8:
              if (choice.startsWith(getString(77)))
              {
                nextScreen=9;
                break;
              }
              if (choice.startsWith(getString(78)))
              {
                nextScreen=10;
                break;
              }
              if (choice.startsWith(getString(79)))
              {
                nextScreen=18;
                break;
              }
              if (choice.startsWith(getString(80)))
              {
                nextScreen=12;
              }
              break;

            case 12:
            {
              // Each destination needs a level; the first matching prefix wins and any other
              // choice needs 9. Screen 13 grants entry and 14 refuses it.
              int required=9;
              if (choice.startsWith(getString(81))) required=1;
              else if (choice.startsWith(getString(82))) required=3;
              else if (choice.startsWith(getString(83))) required=5;
              else if (choice.startsWith(getString(84))) required=6;
              else if (choice.startsWith(getString(85))) required=8;

              if (getLevel()>=required)
              {
                nextScreen=13;
                break;
              }
              nextScreen=14;
            }
            break;
          }
          break;
        }

        // Each net press shows the next or previous choice's text.
        int delta=downPresses-upPresses;
        downPresses=0;
        upPresses=0;

        if (delta!=0)
        {
          int index=selectedOption+delta;
          int count=menuItems.length;

          for (;index<0;index+=count) {}
          selectedOption=index%count;

          updateCurrentItem();
        }
      }
      break;

      // These cases fall through: 9, 10 and 18 go back to 8, while 16, 19 and 33 go back to the
      // table. After Back is checked, every case reaches the shared Ok handling under 34.
      case 9:
      case 10:
      case 18:
        if (backPressed)
        {
          backPressed=false;
          nextScreen=8;
          break;
        }

      case 16:
      case 19:
      case 33:
        if (backPressed)
        {
          backPressed=false;
          nextScreen=4;
          break;
        }

      case 34:
        if (okPressed)
        {
          okPressed=false;

          int action=getSelectedId();

          switch (screenId)
          {
            case 9:
              // A drink costs chips and adds 1 or 2 to the lowest counter.
              raiseLowestCounter(1,3);
              stats[2][0]-=drinkPrices[difficulty];
              nextScreen=11;
              break;

            case 10:
              // A meal adds difficulty+1 or difficulty+2 to the lowest counter.
              raiseLowestCounter(difficulty+1,difficulty+3);
              stats[2][0]-=mealPrices[difficulty];
              nextScreen=11;
              break;

            case 16:
              if (action==-1)
              {
                nextScreen=17;
                break;
              }
              if (action==-2)
              {
                nextScreen=19;
                break;
              }

              // The chosen tier adds to both bank and loan and gives 70 rounds to repay. The row
              // check keeps the no-selection id -32768 out.
              if (lines.length>=2)
              {
                int value=action;
                stats[1][1]+=value;
                stats[3][1]+=value;
                stats[4][1]+=70;
                nextScreen=35;
              }
              break;

            case 18:
              raiseLowestCounter(1,3);
              stats[2][0]-=tipPrices[difficulty];
              nextScreen=11;
              break;

            case 19:
            {
              int value=action;
              // Repayment comes from the bank delta, then chips. When chips cannot cover the rest,
              // stats[1][0] is zeroed and chips are left alone.
              stats[3][1]-=value;

              if (stats[1][1]>=value)
              {
                stats[1][1]-=value;
              }
              else
              {
                int rest=(int)(value-stats[1][1]);
                stats[1][1]=0;

                if (stats[2][0]>=rest)
                {
                  stats[2][0]-=rest;
                }
                else
                {
                  stats[1][0]=0;
                }
              }

              // A fully repaid loan also zeroes the term total.
              if (stats[3][0]+stats[3][1]==0) stats[4][1]=-stats[4][0];

              nextScreen=4;
            }
            break;

            case 33:
              switch (action)
              {
                case 0:
                  soundOn=!soundOn;

                  if (!soundOn) SoundPlayer.stopAllSounds();
                  else playSoundIfIdle(theme,-1);

                  setLineById(getString(21)+" "+((soundOn)?getString(23):getString(24)),0);
                  break;

                case 1:
                  musicOn=!musicOn;
                  setLineById(getString(22)+" "+((musicOn)?getString(23):getString(24)),1);
                  break;
              }
              break;

            case 34:
              switch (action)
              {
                case 0:
                  nextScreen=4;
                  break;

                case 1:
                  result=STATE_MAIN_MENU;
                  break;
              }
              break;
          }
        }
        break;

      case 17:
        if (backPressed)
        {
          backPressed=false;
          nextScreen=16;
          break;
        }

        if (okPressed)
        {
          okPressed=false;

          // The id is the item index, so the bank gains that item's sell price and one is removed.
          int item=getSelectedId();
          stats[1][1]+=itemSellPrice[item];
          stats[17+item][1]-=1;
          nextScreen=30;

          System.out.println("SOLD "+getString(337+item)+" ("+formatMoney(itemSellPrice[item])+") "+stats[17+item][1]);
        }
        break;

      case 20:
      {
        lastTransfer=0;

        if (dragAccum<0) dragAccum=0;
        if (dragAccum>128) dragAccum=128;

        // Holding the key speeds up the transfer
        int step=dragAccum/4+1;

        if (upPresses>0)
        {
          upPresses=0;
          lastTransfer=transferStep*step;
          if (lastTransfer>stats[2][0]) lastTransfer=(int)stats[2][0];

          stats[1][1]+=lastTransfer;
          stats[2][0]-=lastTransfer;
        }

        if (downPresses>0)
        {
          downPresses=0;
          lastTransfer=transferStep*step;
          if (lastTransfer>stats[1][0]+stats[1][1]) lastTransfer=(int)(stats[1][0]+stats[1][1]);

          stats[1][1]-=lastTransfer;
          stats[2][0]+=lastTransfer;
        }

        setLineById(getString(101)+formatMoney(stats[2][0]),1);

        if (okPressed)
        {
          okPressed=false;
          nextScreen=4;
        }
      }
      break;

      case 36:
      case 37:
      {
        int delta=downPresses-upPresses;
        upPresses=0;
        downPresses=0;

        if (delta!=0)
        {
          // Pages move a whole linesPerPage per net press, clamped to the last full page and to 0.
          scrollPos+=linesPerPage*delta;
          if (scrollPos+linesPerPage>wrapCount) scrollPos=wrapCount-linesPerPage;
          if (scrollPos<0) scrollPos=0;
        }

        if (backPressed)
        {
          backPressed=false;
          nextScreen=4;
        }
      }
      break;
    }

    // The new screen is built in the same tick, before its first paint.
    if (nextScreen!=-1) enterScreen(nextScreen);

    return result;
  }

  /**
   * k falls in [min, max-1], so max must be greater than min or the modulo divides by zero. k
   * goes to the lowest of the three counters in stats[8..10].
   */
  private void raiseLowestCounter(int min, int max)
  {
    // Picks a value from min to max-1: min 1 and max 3 give 1 or 2.
    int k=Math.abs(new Random().nextInt()%(max-min))+min;

    int lowestIndex=8;

    // Ties keep the lower index, so counter 8 wins when all three are equal.
    if ((stats[8][0]+stats[8][1])>(stats[9][0]+stats[9][1])) lowestIndex=9;
    if ((stats[lowestIndex][0]+stats[lowestIndex][1])>(stats[10][0]+stats[10][1])) lowestIndex=10;

    stats[lowestIndex][1]+=k;
  }

  /**
   * A new profile starts with 5000 in the bank, a set of items that depends on the avatar, and
   * only the first difficulty tier unlocked.
   */
  private void initStats(int avatar)
  {
    stats=new long[32][];
    for (int i=0;i<32;i++) stats[i]=new long[2];

    stats[0][0]=avatar;
    stats[1][1]=5000;

    // Starting items per avatar
    switch (avatar)
    {
      case 0:
        stats[18][1]=
        stats[19][1]=
        stats[20][1]=
        stats[25][1]=1;
        break;

      case 1:
        stats[25][1]=
        stats[30][1]=
        stats[31][1]=1;
        break;

      case 2:
        stats[17][1]=
        stats[18][1]=
        stats[21][1]=
        stats[22][1]=1;
        break;

      case 3:
        stats[17][1]=
        stats[19][1]=1;
        break;
    }

    stats[5][0]=1;

    stats[6][0]=stats[7][0]=0;
  }

  /**
   * Writes each stats pair as two Longs, then sound, music and a spare false, then any subclass
   * values. Each value is preceded by a type tag and the list replaces the single record.
   */
  public final void saveGame()
  {
    Vector data=new Vector();

    for (int i=0;i<stats.length;i++)
    {
      data.addElement(new Long(stats[i][0]));
      data.addElement(new Long(stats[i][1]));
    }

    data.addElement(new Boolean(soundOn));
    data.addElement(new Boolean(musicOn));
    data.addElement(new Boolean(false));

    onSave(data);

    ByteArrayOutputStream bs=new ByteArrayOutputStream();
    DataOutputStream os=new DataOutputStream(bs);

    try
    {
      for (int i=0;i<data.size();i++)
      {
        Object o;
        // Tags 0 to 3 mark int, long, UTF string and boolean, and loadGame decodes the same tags;
        // other object types are not written.
        if ((o=data.elementAt(i)) instanceof Integer)
        {
          os.writeByte(0);
          os.writeInt(((Integer)o).intValue());
        }
        else if (o instanceof Long)
        {
          os.writeByte(1);
          os.writeLong(((Long)o).longValue());
        }
        else if (o instanceof String)
        {
          os.writeByte(2);
          os.writeUTF((String)o);
        }
        else if (o instanceof Boolean)
        {
          os.writeByte(3);
          os.writeBoolean(((Boolean)o).booleanValue());
        }
      }

      byte[] dat=bs.toByteArray();

      // The store is created if it is missing. The first save adds record 1 and later saves
      // overwrite it.
      RecordStore store=RecordStore.openRecordStore("scratchcity",true);

      try
      {
        if (store.getNumRecords()==0) store.addRecord(dat,0,dat.length);
        else store.setRecord(1,dat,0,dat.length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}
  }

  protected void onSave(Vector data)
  {
  }

  /**
   * Reads record 1 back into a list of values in saved order. Any failure leaves the list short,
   * and stats is rebuilt from zero with the avatar at -1. Missing or mistyped entries end in a
   * full reset.
   */
  public final void loadGame()
  {
    Vector data=new Vector();

    try
    {
      RecordStore store=RecordStore.openRecordStore("scratchcity",false);
      byte[] t;

      try
      {
        t=store.getRecord(1);
      }
      finally
      {
        store.closeRecordStore();
      }

      DataInputStream bs=new DataInputStream(new ByteArrayInputStream(t));
      try
      {
        while (bs.available()>0)
        {
          Object o=null;
          switch (bs.readByte())
          {
            case 0:
              o=new Integer(bs.readInt());
              break;
            case 1:
              o=new Long(bs.readLong());
              break;
            case 2:
              o=bs.readUTF();
              break;
            case 3:
              o=new Boolean(bs.readBoolean());
              break;
          }

          // An unknown tag adds null, which makes the cast below fail and resets everything.
          data.addElement(o);
        }
      }
      finally
      {
        bs.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("NO LOAD SAVE ");
    }

    int num=0;

    stats=new long[32][];
    for (int q=0;q<stats.length;q++)
    {
      stats[q]=new long[2];
      stats[q][0]=stats[q][1]=0;
    }

    // An avatar of -1 means no profile, which sends the next game start to avatar selection.
    stats[0][0]=-1;

    try
    {
      for (int q=0;q<stats.length;q++)
      {
        stats[q][0]=((Long)data.elementAt(num++)).longValue();
        stats[q][1]=((Long)data.elementAt(num++)).longValue();
      }

      soundOn=((Boolean)data.elementAt(num++)).booleanValue();
      musicOn=((Boolean)data.elementAt(num++)).booleanValue();
    }
    // Failed to load save so reset
    catch (Exception a)
    {
      System.out.println("SAVE error so reset");

      soundOn=musicOn=true;

      stats[0][0]=-1;
      for (int q=1;q<stats.length;q++)
      {
        stats[q][0]=
        stats[q][1]=0;
      }
    }

    // num points just past the two sound booleans, at the spare boolean saved by saveGame, so a
    // subclass reads its own values from the entry after it.
    onLoad(data,num+1);
  }

  protected void onLoad(Vector data,int num)
  {
  }

  protected abstract void paintScreen(Graphics g);
  protected abstract int getNextScreen(int noScreen);
  protected abstract void onTableEntered(boolean newTable);
  protected abstract void onTableLeft(boolean release);

  /**
   * Labels Ok and Back in the highlighted language. Row 0 is the title, so row n uses column n-1.
   */
  private void updateCommands()
  {
    removeCommand(okCommand);
    removeCommand(backCommand);

    okCommand=new Command(fallbackStrings[5][selectedLine-1],Command.OK,1);
    backCommand=new Command(fallbackStrings[6][selectedLine-1],Command.SCREEN,2);

    setCommandsVisible(true);

    addCommand(okCommand);
    addCommand(backCommand);
  }

  /**
   * Builds the menu for a menu state. Ids map to actions in nextState: main menu 0 to 4; options 0
   * for sound and 2 for reset, with extra ids from onOptionsMenu.
   */
  private void setupScreen(int newState)
  {
    switch (newState)
    {
      case STATE_LANG:
        beginMenu("E",null,0xffa57cb0,0xffffffff);
        for (int i=0;i<fallbackStrings[0].length;i++)
        {
          addMenuLine(fallbackStrings[0][i],i);
        }
        finishMenu();

        textAlign=TEXTALIGN_CENTRE;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width/2;
        anchorY=height/2;

        updateCommands();
        hasTitle=false;
        return;

      case STATE_MAIN_MENU:
        playSoundIfIdle(theme,-1);

        beginMenu("Blackjack",null,0xffa57cb0,0xffffffff);
        addMenuLine(getString(14),0);
        addMenuLine(getString(15),1);
        addMenuLine(getString(16),2);
        addMenuLine(getString(17),3);
        addMenuLine(getString(10),4);
        finishMenu();

        textAlign=TEXTALIGN_RIGHT;
        anchorX=width-width/8;
        // The main menu sits half a line above centre, right-aligned an eighth in from the right.
        anchorY-=lineHeight()/2;
        hasTitle=false;
        return;

      case STATE_OPTIONS:
        beginMenu(getString(15),null,0xffa57cb0,0xffffffff);
        addMenuLine(getString(21)+" "+((soundOn)?getString(23):getString(24)),0);
        addMenuLine(getString(25),2);

        onOptionsMenu(4);

        finishMenu();

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width-width/8;
        anchorY=height/2;
        return;

      case STATE_QUIT:
        beginMenu(getString(19),null,0xffa57cb0,0xffffffff);
        addMenuLine(getString(12),0);
        addMenuLine(getString(11),1);
        finishMenu();

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width-width/8;
        anchorY=height/2;
        break;

      case STATE_RESET:
        beginMenu(getString(20),null,0xffa57cb0,0xffffffff);
        addMenuLine(getString(12),0);
        addMenuLine(getString(11),1);
        finishMenu();

        textAlign=TEXTALIGN_RIGHT;
        verticalAlign=VALIGN_CENTRE;
        anchorX=width-width/8;
        anchorY=height/2;
        return;
    }
  }

  protected void onOptionsMenu(int optionId)
  {
  }

  protected void onOptionChosen(int optionId)
  {
  }

  /**
   * A missing profile starts at avatar selection, otherwise at difficulty selection.
   */
  private void chooseStartScreen(int lastState)
  {
    if (stats[0][0]==-1)
    {
      enterScreen(0);
      return;
    }
    enterScreen(1);
  }

  /**
   * Acts on the Ok and Back flags for the current menu state using the highlighted row's id, and
   * returns the next state, or the value passed in.
   */
  private int nextState(int newState)
  {
    int s=getSelectedId();

    switch (state)
    {
      case STATE_LANG:
        if (backPressed)
        {
          backPressed=false;
          newState=STATE_EXIT;
          break;
        }
        if (okPressed)
        {
          okPressed=false;
          // The chosen row's id is the language column.
          language=s;
          newState=STATE_SPLASH_LOAD;

          System.out.println("langChoice - "+language);

          removeCommand(okCommand);
          removeCommand(backCommand);
        }
        break;

      case STATE_MAIN_MENU:
        if (okPressed)
        {
          okPressed=false;

          switch (s)
          {
            case 0:
              newState=STATE_GAME;
              break;

            case 1:
              newState=STATE_OPTIONS;
              break;

            case 2:
              newState=STATE_INSTRUCTIONS;
              break;

            case 3:
              newState=STATE_ABOUT;
              break;

            case 4:
              newState=STATE_QUIT;
              break;
          }
        }
        break;

      case STATE_OPTIONS:
        if (backPressed)
        {
          backPressed=false;
          newState=STATE_MAIN_MENU;
          break;
        }
        if (okPressed)
        {
          okPressed=false;
          switch (s)
          {
            case 0:
              soundOn=!soundOn;

              if (!soundOn) SoundPlayer.stopAllSounds();
              else playSoundIfIdle(theme,-1);

              setLineById(getString(21)+" "+
                          ((soundOn)?getString(23):getString(24)),
                          0);
              break;

            case 1:
              musicOn=!musicOn;
              setLineById(getString(22)+" "+
                          ((musicOn)?getString(23):getString(24)),
                          1);
              break;

            case 2:
              newState=STATE_RESET;
              break;

            default:
              onOptionChosen(s);
              break;
          }
        }
        break;

      case STATE_QUIT:
        if (okPressed)
        {
          okPressed=false;
          switch (s)
          {
            case 0:
              newState=STATE_MAIN_MENU;
              break;

            case 1:
              SoundPlayer.stopAllSounds();
              newState=STATE_CREDITS;
              break;
          }
        }
        break;

      case STATE_RESET:
        if (okPressed)
        {
          okPressed=false;
          switch (s)
          {
            case 0:
              newState=STATE_OPTIONS;
              break;

            case 1:
              // Reset only clears the avatar. The next game start then goes to avatar selection,
              // where initStats rebuilds everything.
              stats[0][0]=-1;
              newState=STATE_OPTIONS;
              break;
          }
        }
        break;
    }

    return newState;
  }


  /**
   * Stores parallel option lists and sizes textWidth to the widest label. Selection starts at the
   * first option.
   */
  private void setOptions(String title,
                          Image[] images,
                          int bgColor,
                          String[] option,
                          boolean[] canSelect)
  {
    this.title=title;
    optionImages=images;
    optionEnabled=canSelect;

    optionText=new char[option.length][];

    textWidth=0;

    for (int i=0;i<option.length;i++)
    {
      int j;
      if ((j=bodyFont.stringWidth(option[i]))>textWidth) textWidth=j;
      optionText[i]=option[i].toCharArray();
    }

    selectedOption=0;

    setImagePos(width/2,height/2-lineHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
    hasTitle=title!=null;
  }

  private void setImagePos(int x,int y,int a)
  {
    imageX=x;
    imageY=y;
    imageAnchor=a;
  }

  /**
   * Draws the selected option's image with a matte or shadow and the title. It then shows either
   * the whole list or just the current label, with a padlock when the option is locked.
   */
  private void drawOptions(Graphics g,boolean matte,boolean options)
  {
    Image iLock=loadImage("padlock");

    bgColor=0x4e8160;
    paintBackground(g,false);

    if (optionImages[selectedOption]!=null)
    {
      int w=optionImages[selectedOption].getWidth();

      if (matte)
      {
        drawFrame(g,imageX-w/2,imageY-w/2,w,w,false,false);
      }
      else
      {
        int h=optionImages[selectedOption].getHeight();
        paintArea(g,imageX-w/2+4,imageY-h/2+4,w,h);
      }

      g.drawImage(optionImages[selectedOption],imageX,imageY,imageAnchor);
    }

    drawTitle(g,true);

    if (options)
    {
      int lineh=lineHeight();

      int rows;
      // Same row budget as drawMenu: 11 rows shrink to 8.
      if ((rows=(height-getCommandBarHeight())/lineh-1)>6) rows-=(rows-5)/2;

      int count;
      if ((count=optionText.length)>rows) count=rows;

      int by=count*lineh;

      int x;
      switch (textAlign&0x7f)
      {
        case TEXTALIGN_RIGHT:
          x=anchorX-textWidth;
          break;

        case TEXTALIGN_CENTRE:
          x=anchorX-textWidth/2;
          break;

        default:
          x=anchorX;
          break;
      }

      int y;
      switch (verticalAlign)
      {
        case VALIGN_CENTRE:
          y=anchorY-by/2;
          break;

        case VALIGN_BOTTOM:
          y=anchorY-by;
          break;

        default:
          y=anchorY;
          break;
      }

      drawFrame(g,x,y,textWidth,by,(optionText.length>1),(optionText.length>1));

      // scrollOffset is shared with the menus; at 1, this starts at option 0, since options have
      // no title row.
      for (int i=scrollOffset-1;i<scrollOffset+count-1;i++)
      {
        int color=(i==selectedOption?getFlashColor():normalColor);

        drawChars(g,x+textWidth/2,y,optionText[i],0,optionText[i].length,color,Graphics.TOP|Graphics.HCENTER);

        y+=lineh;
      }

      if (!optionEnabled[selectedOption])
      {
        int anchor;
        int lx;
        int ly;

        if (optionImages[selectedOption]!=null)
        {
          anchor=imageAnchor;
          // The padlock sits 3/7 of the image width up and left of the image anchor.
          lx=imageX-optionImages[selectedOption].getWidth()*3/7;
          ly=imageY-optionImages[selectedOption].getWidth()*3/7;
        }
        else
        {
          lx=width/2;
          ly=height-1;
          anchor=Graphics.BOTTOM|Graphics.HCENTER;
        }

        g.drawImage(iLock,lx,ly,anchor);
        return;
      }
    }
    else
    {
      int lineh=lineHeight();

      int y;
      switch (verticalAlign)
      {
        case VALIGN_CENTRE:
          y=anchorY-lineh/2;
          break;

        case VALIGN_BOTTOM:
          y=anchorY-lineh;
          break;

        default:
          y=anchorY;
          break;
      }

      int w=0;

      if (!optionEnabled[selectedOption])
      {
        char[] p=getString(44).toCharArray();

        // Frame width adds 3 pixels per character: ten characters 6 pixels wide need 90.
        for (int a=0;a<p.length;a++) w+=bodyFont.charWidth(p[a])+3;

        int frameX;
        switch (textAlign&0x7f)
        {
          case TEXTALIGN_RIGHT:
            frameX=anchorX-w;
            break;

          case TEXTALIGN_CENTRE:
            frameX=anchorX-w/2;
            break;

          default:
            frameX=anchorX;
            break;
        }

        drawFrame(g,frameX,y,w,lineh,true,true);

        g.drawImage(iLock,
                    imageX-optionImages[selectedOption].getWidth()/3,
                    imageY-optionImages[selectedOption].getHeight()/3,
                    imageAnchor);

        drawChars(g,frameX+w/2,y,
                  p,0,p.length,
                  0xffa57cb0,Graphics.TOP|Graphics.HCENTER);
        return;
      }

      for (int a=0;a<optionText[selectedOption].length;a++) w+=bodyFont.charWidth(optionText[selectedOption][a])+3;

      int frameX;
      switch (textAlign&0x7f)
      {
        case TEXTALIGN_RIGHT:
          frameX=anchorX-w;
          break;

        case TEXTALIGN_CENTRE:
          frameX=anchorX-w/2;
          break;

        default:
          frameX=anchorX;
          break;
      }

      drawFrame(g,frameX,y,w,lineh,true,true);

      drawChars(g,frameX+w/2,y,
                optionText[selectedOption],0,optionText[selectedOption].length,
                0xff92a3ff,Graphics.TOP|Graphics.HCENTER);
    }
  }

  private void clearOptions()
  {
    title=null;
    optionImages=null;
    optionText=null;
  }

  /**
   * Info text is 80% of the screen wide and ends one line above the bottom, with no title or
   * scroll bar.
   */
  private void setInfoMessage
  (
    Image image,
    String text,
    boolean framed
  )
  {
    resetWrap();
    picture=image;
    textWidth=width*80/100;
    hasTitle=false;
    showScrollBar=false;
    backdropOn=false;
    infoMode=true;
    infoFramed=framed;
    textAlign=TEXTALIGN_CENTRE;
    anchorX=width/2;
    verticalAlign=VALIGN_BOTTOM;
    anchorY=height-lineHeight();
    wrapText(text);
  }

  private void drawInfo(Graphics g)
  {
    // A down arrow shows while text remains below the page.
    drawScrollList(g,0xff93c4,infoFramed,false,(scrollPos+linesPerPage<wrapCount),true);
  }

  private void clearInfo()
  {
    picture=null;
    clearText();
  }

  /**
   * Choice text is capped at 80% of the screen width. Only the current choice is shown, wrapped,
   * with title and image set after it.
   */
  private void setChoices
  (
    Image image,
    String title,
    String[] option
  )
  {
    int lineh=lineHeight();

    menuItems=option;

    textWidth=0;

    int j;

    for (int i=0;i<option.length;i++)
    {
      if ((j=bodyFont.stringWidth(option[i]))>textWidth) textWidth=j;
    }

    if (textWidth>width*80/100) textWidth=width*80/100;

    if (title==null) hasTitle=false;
    else
    hasTitle=true;

    showScrollBar=false;
    backdropOn=true;
    infoMode=false;
    infoFramed=false;

    textAlign=TEXTALIGN_CENTRE;
    anchorX=width/2;
    verticalAlign=VALIGN_BOTTOM;
    anchorY=(height-(lineh+getCommandBarHeight()))/2+lineh*130/100;

    selectedOption=0;
    updateCurrentItem();

    this.title=title;
    picture=image;
  }

  private void updateCurrentItem()
  {
    // Replaces the wrapped text with the current choice; a price after a newline shows as a second
    // line.
    resetWrap();
    wrapText(menuItems[selectedOption]);
  }

  private void drawChoices(Graphics g)
  {
    boolean arrows=false;
    if (menuItems!=null && menuItems.length>1) arrows=true;

    drawScrollList(g,-1,true,arrows,arrows,true);
    g.setClip(0,0,width,height);
  }

  private void clearChoices()
  {
    picture=null;
    title=null;
    optionText=null;
    clearText();
  }

  protected final void playSound(int id)
  {
    // Plays once, and only when sound is on.
    if (soundOn) SoundPlayer.playSound(id,1);
  }

  protected final void playSoundIfIdle(int id, int loops)
  {
    // Also waits for normal mode, so nothing starts while paused.
    if (soundOn && mode==MODE_NORMAL) SoundPlayer.playSound(id,loops);
  }

  public final int getLanguage(String language)
  {
    // Always 0, which makes changeState skip the language menu.
    return 0;
  }

  /**
   * The resource is named by adding "." and the locale to the file name. It holds a 4-byte length
   * followed by that many bytes, read fully into babbleData.
   */
  public final void loadBabble(String babbleFileName, String locale, int langIndex)
  {
    InputStream is = null;
    try
    {
      this.langIndex = 0;
      is = Runtime.getRuntime().getClass().getResourceAsStream(babbleFileName+"."+localeNames[this.langIndex]);
      DataInputStream dis = new DataInputStream(is);
      int length = dis.readInt();
      babbleData = new byte[length];
      int offset = 0;
      while (offset<length) offset += dis.read(babbleData,offset,length-offset);
    }
    catch (IOException e)
    {
      System.out.println("ERROR: Couldn't load babble file."+e);
    }
    finally
    {
      try
      {
        if (is!=null) is.close();
      }
      catch (IOException e) {}
    }
    // A ByteArrayInputStream resets to its start, which lets getString seek from offset 0 on every
    // call.
    babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
  }

  /**
   * Ids 0 to 8 come from fallbackStrings. For higher ids, id-9 picks a 4-byte offset in a table at
   * the start, counted from just after that offset; id 12 reads the offset at byte 12. The entry's
   * first two bytes are skipped before readUTF. Errors print and return null.
   */
  public final String getString(int i)
  {
    try
    {
      if (i<=8) //test for fallback string
      {
        return fallbackStrings[i][langIndex];
      }
      else //get babble string with adjusted index
      {
        i-=9; //adjust string number to remove fallbacks
        babbleStream.reset();
        babbleStream.skip(i<<2);   //jump to string pointer
        babbleStream.skip(babbleStream.readInt());//jump to string
        babbleStream.skip(2); //we dont really need the length info here
        return babbleStream.readUTF();
      }
    }
    catch(IOException e)
    {
      System.out.println("Couldn't find word "+i+" "+e);
    }

    return null;
  }
}
