package ru.mivavo.fs1menu;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import ru.mivavo.awt.OffscreenBuffer;

/**************************************************************
*
* This is the main class of the program.
* 
**************************************************************/
public class MenuApplet extends Applet implements Runnable
{
  /* Version, title and home */
  static final String
    TITLE   = "FS1 Menu",
    VERSION = "1.2",
    HOME    = "http://menu-home.example/java/fs1menu.html";

  private final boolean DISPLAY_AD = true;

  /* ========================================================================
      Buttons animation support
     - this is in main app class because animation is global for all menus
  */

  /* "Animation" thread */
  private Thread animationThread;

  /* Monitor to suspend animation thread when buttons animation is stopped */
  Object animationMonitor = new Object();

  /* List of all buttons (for animation support) */
  Vector buttons = new Vector();

  /* ========================================================================
    Operation on the thread
  */
  public void run()
  {
    // This one run() serves two threads. The animation thread loops here, and the window disposer
    // skips this loop and goes to the delay below.
    while (Thread.currentThread() == animationThread) {
      while (true) {
        try {
          // Each animation step is about 30 ms apart. Nothing ends the wait on an interrupt; the
          // loop condition checks ownership again instead.
          Thread.currentThread().sleep(Animation.INTERVAL);
        } // try
        catch (InterruptedException e) { }
        // The loop stops when stop() has replaced this thread or when no button changed in the
        // last step. In the second case the thread then waits on animationMonitor until it is
        // notified or interrupted, unless a button started moving before it took the monitor.
        if (
          (Thread.currentThread() != animationThread) ||
          (!buttonsAnimation())
        ) break;
      }
      try {
        synchronized (animationMonitor) {
          if (Thread.currentThread() == animationThread && !buttonsAnimation()) animationMonitor.wait();
        } // synchronized
      } // try
      catch (InterruptedException e) { }
    } // while (Thread.currentThread() == animationThread)
    // Reached by the disposer thread, and by an animation thread that stop() has released, which
    // then just ends.
    if (Thread.currentThread() == windowDisposer)
    {
      try { Thread.currentThread().sleep(1000); } catch (InterruptedException e) {}
      // Submenus are disposed only if no window was activated during the one-second delay, because
      // windowActivated() clears windowDisposer.
      if (Thread.currentThread() == windowDisposer) disposeSubmenus();
    }
  } // run()

  /* ========================================================================
      Auto-disposing submenus
     - supported by main app class
  */

  private Thread windowDisposer;
  private Object wdLock = new Object();
  /**
   * Counts currently activated menu windows, guarded by wdLock.
   */
  private int active = 0;
  void windowActivated() { synchronized (wdLock) { active++; windowDisposer = null; } }
  void windowDeactivated() {
    synchronized (wdLock)
    {
      active--;
      // When the last window deactivates, a disposer starts that closes submenus after one second
      // unless a window is activated first.
      if (active == 0) { windowDisposer = new Thread(this); windowDisposer.start(); }
    }
  }

  /* ========================================================================
    Preferred size, -1 if not set
  */
    
  private int prefWidth = -1;
  private int prefHeight = -1;
    
  /* ========================================================================
    Buttons animation operation
  */

  /**************************************************************

    Do one step of animation for all the buttons.
    Returns if there are any buttons in the `animation mode'.
    
  **************************************************************/
  private boolean buttonsAnimation()
  {
    boolean changed = false;
    // Uses |= rather than || so every button advances one step, even after one has reported a
    // change.
    for (Enumeration e = buttons.elements(); e.hasMoreElements(); )
      changed |= ((Menu.Button)e.nextElement()).runAnimation();
    return changed;
  } // buttonsAnimation()

  /* ========================================================================
    Main class data
  */

  private OffscreenBuffer offscreen = new OffscreenBuffer(this);
  
  /* ========================================================================
    Some life
  */

  private Menu menu;
  
  /**************************************************************

    Fill the window with life!
    
  **************************************************************/
  public void init()
  {
    setLayout(null);

    //------- Banner ---------------------------------------------------------

    Banner banner = new Banner(this);

    // Height comes from the Banner.height parameter and defaults to the preferred height, also
    // when the parameter is not a number, with a minimum of 15 pixels.
    java.awt.Dimension bannerSize = banner.getPreferredSize();
    try { bannerSize.height = Integer.parseInt(getParameter("Banner.","Banner.","height",String.valueOf(bannerSize.height))); }
    catch (NumberFormatException e) {}
    if (bannerSize.height < 15) bannerSize.height = 15;
    banner.setSize(bannerSize);
    
    // Centred horizontally and placed against the bottom edge of the applet.
    banner.setLocation(
      (getSize().width-bannerSize.width)/2,
      getSize().height-bannerSize.height
    );

    // Added before the menu, so with a null layout the banner sits above the menu in z-order.
    add(banner);

    //------- Menu root window -----------------------------------------------

    menu = new Menu(this);
    menu.setLocation(0,0);
    menu.setSize(getSize());
    add(menu);

    //------- Load menu ------------------------------------------------------

    try
    {
      menu.init("");

      //------- Start button (yes, they're alive) ----------------------------

      Animation.generateAll();
      // Only direct children of the root menu that are Menu.Button play the appear animation.
      for (int i=0; i<menu.getComponentCount(); i++)
      {
        java.awt.Component c = menu.getComponent(i);
        if (c instanceof Menu.Button) ((Menu.Button)c).appearAnimation();
      }
    } // try
    catch (Exception e) { e.printStackTrace(); }
    
    //------------------------------------------------------------------------
  } // init()

  /* ========================================================================
    Initialization support
  */

  /**************************************************************

    This method tries to getParameter prefix+tag, and if there is no such
    parameter, returns parameter prefix_compat+tag.
    
  **************************************************************/
  String getParameter(String prefix, String prefixCompat, String tag)
  {
    String val = getParameter(prefix+tag);
    if (val == null) val = getParameter(prefixCompat+tag);
    return val;
  } // getParameter()

  /**************************************************************

    Getparameter() with default value
    
  **************************************************************/
  String getParameter(String prefix, String prefixCompat, String tag, String def)
  {
    String val = getParameter(prefix,prefixCompat,tag);
    return (val==null)?def:val;
  } // getParameter()

  /* ========================================================================
    Applet specific
  */

  /**************************************************************

    Apply escape sequences to a string
    
  **************************************************************/
  static String convert(String s)
  {
    if (s == null) return null;
    int l = s.length();
    StringBuffer sb = new StringBuffer(l);
    // When no backslash remains, n is set to the length. The last segment is then copied and the
    // loop ends, so a trailing lone backslash is dropped.
    for (int i = 0, n; (n = s.indexOf('\\',i)) >= 0 || (n = l) >= 0; i = n+1)
    {
      if ((n-i)>=1) sb.append(s.substring(i,n));
      if (n >= l-1) break;
      // An unknown escape such as \x drops the backslash and keeps the x as plain text.
      switch (s.charAt(n+1))
      {
        case 't' : sb.append('\t');  n++; break;
        case 'r' : sb.append('\r');  n++; break;
        case 'n' : sb.append('\n');  n++; break;
        case 'f' : sb.append('\f');  n++; break;
        case '\\': sb.append('\\');  n++; break;
        case 'u' :
          try {
            sb.append((char)(Integer.valueOf(
              s.substring(n+1+1,n+1+4+1),16
            ).intValue()));
          } catch (Exception e) {} // substring will throw index out of bounds
          n+=5; continue;
      }
    }
    return sb.toString();
  } // convert()
  
  /**************************************************************

    Applet start method, called when the applet must start.
    It executes the animation thread.
    
  **************************************************************/
  public void start()
  {
    animationThread = new Thread(this);
    animationThread.start();
  } // start()

  /**************************************************************

    Applet stop method, called when the applet must stop.
    It stops animation thread for saving CPU resources.
    
  **************************************************************/
  public void stop()
  {
    Thread t = animationThread;
    // Cleared before the interrupt, so the thread woken from sleep or wait finds it is no longer
    // the animation thread and exits.
    animationThread = null;
    t.interrupt();
  } // stop()

  /**************************************************************

    Applet destroy method, called when the applet must destroy
    all the resources.
    
  **************************************************************/
  public void destroy()
  {
    removeAll();
    buttons.removeAllElements();
  } // destroy()

  /**************************************************************

    Applet update method, called to update the contents of the
    window.
    Simply passes control to the offscreen buffer.
    
  **************************************************************/
  public synchronized void update(Graphics g)
  {
    // Overridden so that painting goes through the offscreen buffer and the default background
    // clear is skipped.
    offscreen.update(g);
  } // update()

  /**************************************************************

    Applet paint method, called to paint the contents of the
    window.
    
  **************************************************************/
  public void paint(Graphics g)
  {
    enableAA(g);
    super.paint(g);
  } // paint()

  private static boolean antialias = true;
  static void enableAA(Graphics g)
  {
    if (!antialias) return;
    // Graphics2D is referenced only inside this inner class. On a VM without it, the error comes
    // from this call and is caught below.
    try { new java.lang.Object() { // trick
      void setAA(Graphics g) throws java.lang.Throwable {
        ((java.awt.Graphics2D)g).addRenderingHints(
          new java.awt.RenderingHints(
            java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
            java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON
          )
        );
      }
    }.setAA(g); }
    catch (java.lang.Throwable e) {
      System.err.println(TITLE+": "+e);
      System.err.println(TITLE+": WARNING: Your Java VM does not support text anti-aliasing.");
      // After the first failure, no further attempt is made for any Graphics object.
      antialias = false;
    }
  } // enableAA()
    
  /**************************************************************

    Directs disposing of all submenus except root (called from
    menus)

  **************************************************************/
  void disposeSubmenus()
  {
    menu.disposeSubmenus();
  } // disposeSubmenus()

  /**************************************************************

    Banner with the program title; opens the home page when
    pressed.

  **************************************************************/
  private static class Banner extends Component implements MouseListener
  {
    private final String AD_TEXT;
    private final Font AD_FONT;
    private final int INS_H;
    private final int INS_V;

    private final MenuApplet applet;
    
    Banner(MenuApplet applet)
    {
      this.applet = applet;

      AD_TEXT = TITLE;
      AD_FONT = new java.awt.Font("Helvetica",Font.BOLD,10);
      INS_H = 3;
      INS_V = 3;
      hovered = false;
      addMouseListener(this);
    } // Banner()

    private boolean hovered;
    
    public void paint(Graphics g)
    {
      g.setFont(AD_FONT);
      FontMetrics f = g.getFontMetrics();
      Dimension s = getSize();
      
      g.setColor(Color.black);
      // Draws the text nine times at offsets of -1 to +1 to give it a black outline under the
      // final coloured text.
      for (int i=-1; i<=+1; i++) for (int j=-1; j<=+1; j++)
        Menu.drawStringInRect(AD_TEXT,i,j,s.width,s.height,g,f);
      
      // Yellow while the mouse is over the banner, white otherwise.
      g.setColor(hovered?Color.yellow:Color.white);

      Menu.drawStringInRect(AD_TEXT,0,0,s.width,s.height,g,f);      
    } // paint()
    
    public Dimension getPreferredSize()
    {
      FontMetrics f = getFontMetrics(AD_FONT);
      // The text width and font height, plus 3 pixels of padding on each side.
      return new Dimension(f.stringWidth(AD_TEXT)+INS_H*2,f.getHeight()+INS_V*2);
    } // getPreferredSize()

    public void mousePressed(MouseEvent arg) {
      // Open submenus are closed before the home page is shown in a new browser window.
      applet.disposeSubmenus();
      try { applet.getAppletContext().showDocument(new URL(HOME),"_blank"); }
      catch (MalformedURLException e) {}
    }

    public void mouseEntered(MouseEvent arg) { hovered = true;  this.repaint(); }
    public void mouseExited (MouseEvent arg) { hovered = false; this.repaint(); }
    public void mouseClicked (MouseEvent arg) { }
    public void mouseReleased(MouseEvent arg) { }
  } // Banner
  
} // MenuApplet
