/*
 * Builds a browser applet that wraps a Browser component with navigation buttons, an encoding
 * field, a URL field and a status label, and main can also run it standalone in its own frame.
 * User actions flow from actionPerformed into Browser calls. Browser reports back through property
 * change events, which update the status line, URL field, frame title and progress text. appFrame
 * is null when the applet is built through the no-arg constructor, so the frame-only work (icon,
 * title, window closing) is skipped then. State is saved and restored through writeExternal and
 * readExternal, which must keep the same field order.
 */
package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Properties;

import oracle.ewt.lwAWT.BufferedApplet;
import oracle.ewt.lwAWT.BufferedFrame;
import oracle.ewt.lwAWT.LWButton;
import oracle.ewt.lwAWT.LWContainer;
import oracle.ewt.lwAWT.LWLabel;
import oracle.ewt.lwAWT.lwText.LWTextField;

/* *************************  Class: ICEBrowser  ********************************
 *  ICE HTML Java Browser applet
 ********************************************************************************/

public class ICEBrowser extends BufferedApplet implements Externalizable, WindowListener,
                                           ActionListener, PropertyChangeListener {

  /**
   * Created in the constructor and never reassigned, so every handler uses it without a null
   * check.
   */
  private Browser       browser;
  /**
   * Null when there is no hosting frame; the icon, the window listener, title updates and the
   * print dialog owner all depend on it.
   */
  private BufferedFrame appFrame;
  /**
   * textURL is both input (Enter navigates) and output (it is set to each new documentBase); enc
   * sends its text to Browser.setEncoding on Enter.
   */
  private LWTextField   textURL,enc;  
  private LWLabel       status;  
  private LWContainer   controls;

  /**
   * These flags track whether the controls and status components are currently added, so the
   * setters add or remove a component only when the state really changes.
   */
  private boolean visibleControl = true;
  private boolean visibleStatus  = true;

  // start_loc is used to store the initial URL (serialization)
  private String start_loc;

  /**
   * The same Properties object is passed to every print job request, so any choices the toolkit
   * stores back in it carry over to the next print.
   */
  private Properties printProp = new Properties();


  //main - main method, creates the applet in a Frame
  public static void main(String[] args) {
    // Applets from the network run in the sandbox of BrowserSecurityManager.
    System.setSecurityManager(new BrowserSecurityManager());
    String loc = "http://www.start.example";
    BufferedFrame f = new BufferedFrame();
    // The first command-line argument, if present, replaces the default start location; the frame
    // is passed in so the applet can set its icon and title and handle closing.
    ICEBrowser applet = new ICEBrowser(args.length >=1 ? args[0] : loc,f);
    f.add(applet);
    f.setSize(400,600);
    f.setVisible(true);
  }
                              
  
  
  /**
   * Builds the applet with no start location and no frame, the form applet hosts use and the
   * public no-arg constructor Externalizable requires; readExternal supplies the location
   * afterwards.
   */
  public ICEBrowser(){
	this(null,null);
  }

  //ICEBrowser - constructor method
  public ICEBrowser(String start_loc,BufferedFrame appFrame) {
    this.start_loc = start_loc;
    this.appFrame=appFrame;

    setLayout(new BorderLayout());

    if(appFrame != null) {
      appFrame.addWindowListener( this );
    }
   

    //Load icon
    if(appFrame != null) {
      URL iconURL;
      // A '/' separator (Unix-like systems) picks the 48-pixel icon, any other the 32-pixel one; a
      // missing resource leaves the frame's default icon.
      if (File.separatorChar == '/') {
	iconURL = getClass().getResource("ibicon48.gif");
      } else {
	iconURL = getClass().getResource("ibicon32.gif");
      }
      if(iconURL != null) {
	appFrame.setIconImage(getToolkit().getImage(iconURL));
      }
    }
    
    // actionPerformed compares the action command with these exact button labels, so a renamed
    // button needs its branch changed there too.
    LWContainer inner = new LWContainer();
    inner.setLayout(new FlowLayout(FlowLayout.LEFT));
    inner.setFont( new Font("SansSerif",Font.BOLD,14) );
    LWButton b;
    b=new LWButton( "Back" );
    b.addActionListener( this );
    inner.add( b );

    b=new LWButton( "Forward" );
    b.addActionListener( this );
    inner.add( b );

    b=new LWButton( "Reload" );
    b.addActionListener( this );
    inner.add( b );

    b=new LWButton( "Stop" );
    b.addActionListener( this );
    inner.add( b );

    b=new LWButton( "Scroll" );
    b.addActionListener( this );
    inner.add( b );

    b=new LWButton( "Print" );
    b.addActionListener( this );
    inner.add( b );

    // Starts with the placeholder text "encoding"; pressing Enter sends whatever it holds to
    // Browser.setEncoding.
    enc = new LWTextField("encoding",15);
    enc.setFont( new Font("SansSerif",Font.PLAIN,12) );
    enc.addActionListener( this );
    inner.add( enc );  

    LWContainer urlPanel = new LWContainer();
    urlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    textURL = new LWTextField(80);
    textURL.addActionListener( this );
    urlPanel.add( textURL );

    controls = new LWContainer();
    controls.setLayout( new BorderLayout() );

    // set the light gray background
    controls.setBackground( Color.lightGray );

    controls.add("North",inner);
    controls.add("South",urlPanel);    

    status = new LWLabel("ICE Browser 4.03",3);

    add("North",controls);
    add("South",status);

    // The browser is created after the status label and URL field exist and gets its listener
    // before the first gotoLocation, so early property events find those components ready.
    browser = new Browser();
    browser.addPropertyChangeListener(this);
    add("Center",browser);
    setSize(300,400);

    // if a start location was given, go to it
    if ( start_loc != null) {
      browser.gotoLocation(start_loc,"_top", null);
    }

  }


  public Browser getBrowser() {
    return browser;
  }


  // init - Applet init method  
  public void init() {
  }


  // start - Applet start method
  public void start() {
  }
    

  // stop - Applet stop method
  public void stop() {
  }


  // actionPerformed - handles the control buttons and text fields
  public void actionPerformed(ActionEvent evt) {
    String command = evt.getActionCommand();
            
    // The text fields are told apart by source identity and the buttons by command string; the
    // field checks come first, so their commands are never matched against button labels.
    if ( evt.getSource() == textURL ) {
      browser.gotoLocation(textURL.getText());
      System.gc();
    }
    else if ( evt.getSource() == enc )
      browser.setEncoding(enc.getText());
    else if ( command.equals("Scroll") ) 
      browser.setScrollMode(browser.getScrollMode() ^ Document.SCROLL_SCROLLPANE);
    else if ( command.equals("Back") )
      browser.goBack();
    else if ( command.equals("Forward") )
      browser.goForward();
    else if ( command.equals("Reload") )
      browser.reload();
    else if ( command.equals("Stop") )
      browser.htmlInterrupt();
    else if ( command.equals("Print") )
      printDoc();
  }

    
  private void printDoc () {
    // Shows the platform print dialog; a null result means there is no job (for example, the
    // dialog was cancelled), and nothing is printed.
    PrintJob pj = getToolkit().getPrintJob(appFrame, "ICE Browser",printProp);
    if (pj != null) {
      browser.printDoc(pj);
      pj.end();
    }
  }

  //propertyChange
  public void propertyChange(PropertyChangeEvent evt) {
    
    // Events from any other source are ignored; the new value of each handled property is cast to
    // String.
    if ( evt.getSource() == browser ) {
      String propName = evt.getPropertyName();
      
      if ( propName.equals("statusString") ) 
	status.setText(((String)evt.getNewValue()));
      else if ( propName.equals("documentBase") )
	textURL.setText((String)evt.getNewValue());
      else if ( propName.equals("documentTitle") && appFrame != null) 
	appFrame.setTitle("ICE Browser - [" + evt.getNewValue() + "]");
      else if (propName.equals("parsingProgress")) {
	  processProgress((String)evt.getNewValue());
      }
    }
  } 

  // propValue has the form "<name> <bytesRead> <bytesTotal>"
  private void processProgress(String propValue) {
    String newStatus;
    int firstIndx = propValue.indexOf(' ');
    int lastIndx = propValue.lastIndexOf(' ');
    // With fewer than two spaces the byte counts cannot be split out, so the status is left as it
    // was. A non-numeric count makes Integer.parseInt throw NumberFormatException out of
    // propertyChange.
    if(firstIndx < 0 || (firstIndx == lastIndx)) 
      return;
    int byteRead= Integer.parseInt(propValue.substring(firstIndx+1,lastIndx));
    int byteTot = Integer.parseInt(propValue.substring(lastIndx+1));
    // Equal counts are checked first, so a report of 0 of 0 also reads as done.
    if (byteRead == byteTot) 
      newStatus="Parsing done";
    else if ( byteTot <= 0 ) {
      // A total of zero or less means the size is unknown, so only the kilobytes read are shown:
      // 5000 bytes >> 10 gives " 4K read".
      byteRead = byteRead >> 10;  // In kilo bytes.
      newStatus = new StringBuffer(" ")  .append(byteRead).append("K read").toString();
    } else {
      // Counted in long, so that a page over 21474836 bytes does not overflow. Example: 512 of
      // 2048 gives 25.
      int percent = (int) ((long) byteRead * 100 / byteTot);
        newStatus = new StringBuffer(" ").append(percent).append("% read").toString();
    }
    status.setText(newStatus);
  }
  
  public void windowClosing( WindowEvent e ){
          // Ends the whole JVM, not just this window; the listener is registered only when a frame
          // was supplied.
          System.exit(0);             
  }

  public void windowClosed( WindowEvent e ){}

  public void windowOpened( WindowEvent e ){}
  
  public void windowIconified( WindowEvent e ){}
  
  public void windowDeiconified( WindowEvent e ){}
  
  public void windowActivated( WindowEvent e ){}
  
  public void windowDeactivated( WindowEvent e ){}

  /**
   * The version is fixed; setVersion ignores its argument, so setting the version has no effect.
   */
  public String getVersion() {
    return "4.03";
  }

  public void setVersion( String s ) {
  }

  /**
   * Calling setCurrentFrame changes Browser's current frame as a side effect, and writeExternal
   * triggers it too when it saves the location.
   */
  public String getCurrentLocation() {
    // make the top frame current before getting the location
    browser.setCurrentFrame("_top");
    return browser.getCurrentLocation();
  }

  /**
   * Navigates through the one-argument gotoLocation, unlike the constructor and readExternal,
   * which name "_top" as the target.
   */
  public void setCurrentLocation (String loc) {
    browser.gotoLocation(loc);
  }

  /**
   * The label is added or removed only when the state changes, so repeated calls with the same
   * value do nothing; validate() then lays out the applet again.
   */
  public void setVisibleStatus(boolean value) {
    // turns the visibility of the
    // status line on or off
    if ( visibleStatus && !value ) {
      visibleStatus = false;
      remove(status);
      validate();
    } else if ( !visibleStatus && value ) {
      visibleStatus = true;
      add("South",status);
      validate();
    }
  }

  public boolean isVisibleStatus() {
    return visibleStatus;
  }

  /**
   * Follows the same pattern as setVisibleStatus, for the control panel; readExternal uses it to
   * restore the saved visibility.
   */
  public void setVisibleControl(boolean value) {
    // turns the visibility of the
    // control panel on or off
    if ( visibleControl && !value ) {
      visibleControl = false;
      remove(controls);
      validate();
    } else if ( !visibleControl && value ) {
      visibleControl = true;
      add("North",controls);
      validate();
    }
  }
  public boolean isVisibleControl() {
    return visibleControl;
  }

  /**
   * The write order must match readExternal: size, control visibility, location, name. An
   * IOException is logged and passed on to the caller.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    try {
      out.writeObject( getSize());
      out.writeObject( new Boolean( isVisibleControl() ));
      out.writeObject( getCurrentLocation() );
      out.writeObject( getName()  );
    } catch( IOException e ) {
	System.err.println("ICE Browser: cannot serialize");
	throw e;
    }
  }

  /**
   * Reads in the order writeExternal wrote. Any failure, including a wrong type, is logged and
   * passed on to the caller, and the steps after it are skipped.
   */
  public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
    try {
      // The size, name and control visibility are applied only after all four reads succeed.
      Dimension d = (Dimension) in.readObject();
      Boolean visControl = (Boolean) in.readObject();
      start_loc = (String) in.readObject();
      String name = (String) in.readObject();
      setSize( d );
      setName(name);
      // browser already exists here because an Externalizable object is built with its public
      // no-arg constructor before readExternal runs.
      setVisibleControl( visControl.booleanValue() );
      if (start_loc != null) {
        browser.gotoLocation(start_loc,"_top", null);
      }
      // show the bean
      setVisible(true);
    } catch( Exception e ) {
      System.err.println("ICE Browser: cannot deserialize");
      throw e;
    }
  }

}
