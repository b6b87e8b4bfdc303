/*
 * Shows a loading animation and an animated status line while an AppletManager is built on a
 * separate thread, then swaps that manager into the applet. init reads the language and places the
 * status label. start loads the GIF, starts the Loader thread and the LivingText thread, and flips
 * the text through loading, initializing and connecting. cleanJarLoader then drops the animation
 * before the manager is shown. The threads share writter, appletManager, image and tracker, and
 * LivingText parks on its own lock whenever it is inactive. stop and destroy clear the animation
 * and forward to the manager once it exists.
 */
package com.prinofen.jar;

import com.prinofen.misc.GlobalConfig;
import com.prinofen.sysdiag.pbf.AppletManager;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;

public class JarLoader extends  Applet{

	/**
	 * Language ids index the rows of jarBundle, so their values must follow the row order there.
	 */
	final static int EN_ID = 0;
	final static int FR_ID = 1;
	final static int DE_ID = 2;
	final static int ES_ID = 3;
	final static int IT_ID = 4;
	final static int ZH_ID = 5;
	
	final static int DEFAULT_ID = 0;

	/**
	 * Message ids index the columns within each jarBundle row.
	 */
	final static int JAR_LOADING = 0;
	final static int JAR_INITIALIZING = 1;
	final static int JAR_CONNECTING = 2;
	final static int JAR_DECONNECTING = 3;
	
	/**
	 * Each row is a language and each column a JAR_ message. For example, FR_ID 1 and
	 * JAR_CONNECTING 2 select the French connecting text. The zh row repeats the English strings.
	 */
	String[][] jarBundle = {
		//en
		{
			"Sysdiag applet is loading, please wait",
			"Sysdiag applet is initializing, please wait",
			"Trying to connect to coupler, please wait",
			"Disconnected from the module"
		},
		//fr
		{
			"Applet Sysdiag en cours de chargement, veuillez patienter",
			"Applet Sysdiag en cours d'initialisation, veuillez patienter",
			"Connexion avec le coupleur en cours, veuillez patienter",
			"Déconnexion du module"
		},
		//de
		{
			"Sysdiag-Applet wird geladen, bitte warten",
			"Sysdiag-Applet wird initialisiert, bitte warten",
			"Versuche, Verbindung mit Koppler herzustellen, bitte warten",
			"Disconnected from the module"
		},
		//es
		{
			"Se está cargando el applet Sysdiag, espere unos minutos",
			"Se está inicializando el applet Sysdiag, espere unos minutos",
			"Intentando instalar el acoplador, espere unos minutos",
			"Disconnected from the module"
		},
		//it
		{
			"Applet Sysdiag in caricamento, si prega di attendere",
			"Applet Sysdiag in inizializzazione, si prega di attendere",
			"Collegamento con il modulo, si prega di attendere",
			"Disconnected from the module"
		},
		//zh (English text)
		{
			"Sysdiag applet is loading, please wait",
			"Sysdiag applet is initializing, please wait",
			"Trying to connect to coupler, please wait",
			"Disconnected from the module"
		}
	};
	
	/**
	 * Stays null until the Loader thread assigns it, and start uses that null to tell a first
	 * start from a later one.
	 */
	Applet appletManager;
	Label message;

	Image[] image;
	Image current;
	MediaTracker tracker;
	LivingText writter;
	Thread writterThread;
	boolean jarCleaned;

	/**
	 * Set by stop so that paint blanks the animation area instead of copying the buffer.
	 */
	private boolean erase = false;

	int language;

	public void init() {
	
		GlobalConfig.setLanguage(getParameter("Language"));
		setLocale(GlobalConfig.getLocale());

		// getLanguage reads the locale set just above, so setLocale must run first.
		language = getLanguage();
		tracker = new MediaTracker(this);
		image = new Image[1];

		// A null layout lets the label keep its absolute size and position until Loader switches
		// the applet to BorderLayout.
		setLayout(null); 
		setBackground(Color.white);

		message = new Label();
		message.setForeground(Color.gray);
		message.setAlignment(Label.LEFT);
		message.setFont(new Font("Arial Unicode MS",Font.PLAIN,20)); 
		message.setSize(580,30);
		message.setLocation(300,200);
		add(message);

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		paint(getGraphics());
	}

	public void start()
	{
		// Only the first start builds the manager; later starts are forwarded to it.
		if (appletManager == null) {
			image[0] = getImage(getCodeBase(), "../images/anim1.gif");

			tracker.addImage(image[0], 0);
			 // waitForID blocks until the GIF finishes; if that fails, current stays null and
			 // paint draws no image.
			 try {tracker.waitForID(0); current = image[0];}
			 catch (Exception e) {System.out.println(" Could not load ressources : " + e);
			 }
			paint(getGraphics());

			//launch applet manager in another thread, to avoid the animation to be stopped
			Loader loader = new Loader(this);
			// writter must be assigned before loader.start, because Loader's run dereferences it
			// right after constructing the manager.
			writter = new LivingText();
			writter.setText(JAR_LOADING);
			loader.start();
			writterThread = new Thread(writter);
			writterThread.start();
			// Wakes the writer thread, which is parked in waitActive.
			writter.active(); 
		}
		else appletManager.start();

	}

	public void stop() {
		// Set before paint so that this paint already blanks the animation.
		erase = true;
		writter.stop(JarLoader.JAR_DECONNECTING); 
		paint(getGraphics());
		if (appletManager != null) appletManager.stop();
	}

	public void destroy() {
		// The interrupt ends the writer's run loop, either through waitActive returning false or
		// through the exception from sleep.
		cleanJarLoader();
		if (writterThread != null) writterThread.interrupt();
		if (appletManager != null) appletManager.destroy();
	}

	static class Loader extends Thread {

		private final JarLoader jarLoader;

	    Loader(JarLoader jarLoader) {
	    	this.jarLoader = jarLoader;
	    }

	    public void run() {

	        // Built here rather than on the applet's thread so the dotted text keeps animating
	        // meanwhile.
	        jarLoader.appletManager = new AppletManager(jarLoader);

	        //the writter loops on this state, until it is set to active
	        // modify text, set to inactive then set to active
	        jarLoader.writter.inactive(); 
	        jarLoader.writter.setText(JarLoader.JAR_INITIALIZING);
	        jarLoader.writter.active(); 

	        jarLoader.appletManager.setVisible(false);
	        jarLoader.appletManager.setLocale(jarLoader.getLocale());

	        // The status label stays added until cleanJarLoader removes it.
	        jarLoader.setLayout(new BorderLayout ());
	        jarLoader.add(jarLoader.appletManager,"Center");
    		jarLoader.appletManager.init();

            jarLoader.writter.inactive(); 
            jarLoader.writter.setText(JarLoader.JAR_CONNECTING); 
            jarLoader.writter.active(); 
            jarLoader.appletManager.setBackground(Color.white);
            jarLoader.appletManager.start();
            // stop the animation and display the AppletManager
            jarLoader.cleanJarLoader();
            jarLoader.appletManager.setVisible(true);
            jarLoader.validate();			
	        jarLoader.repaint();
	    }
	}

	 /**
	  * Repeats the current text followed by one to ten dots, blocking whenever it is inactive.
	  */
	 class LivingText implements Runnable
	 {
		 String text; 

		 public void setText(int i) { 
			 // i must be a JAR_ id below 4; the writer thread reads text without taking the lock.
			 text = jarBundle[language][i];
		}
		 private boolean _isActive = false;
		 private Object _lock = new Object();

		 public void active(){
			 synchronized(_lock) {
				 _isActive = true;
				 _lock.notifyAll();
			 }
		 }

		 public void inactive(){
			 synchronized(_lock) {
				 _isActive = false;
			 }
		 }

		 /**
		  * Returns true once active is set, or false if the thread is interrupted while waiting.
		  */
		 public boolean waitActive() {
			 synchronized(_lock) {
				 // The flag is re-checked after each wake-up, so only active() lets the loop continue;
				 // an interrupt, sent at destroy, ends it.
				 while (!_isActive) {
					 try {
						 _lock.wait();//wait(0) waits until a notify() or notifyAll()
					 } catch (InterruptedException e) { return false; }
				 }
			 }
			 return true;
		 }

		 /**
		  * Releases the images and deactivates the loop, so the label keeps the final message i.
		  */
		 public void stop(int i) {
			 if (image != null) { 
				 for (int j=0;j < image.length;j++)
					 if (image[j] != null) {
						 tracker.removeImage(image[j]);
						 image[j].flush();
  						image[j]=null;
					 }
			 } 			 
			 inactive();
			 message.setText(jarBundle[language][i]);
		 }
		 
		 public void run()
		 {
			 String dots = ".";
			 // The thread blocks while the text is inactive, and ends when interrupted at destroy.
			 while (waitActive()){
				 message.setText(text+dots);				 
		    		   try {
						   Thread.sleep(750);  
					   }catch(java.lang.Exception e){ return; }
		    			
				 // Dots grow from one to ten over 750 ms steps, so a full cycle takes 7.5 seconds
				 // before it resets to one dot.
				 if (dots.length()==10) dots = ".";
				 else dots = dots + ".";
			 }
		 }
	 }

	/**
	 * Called from both Loader and destroy. It parks the writer, releases the images, drops the
	 * tracker and removes the label.
	 */
	protected void cleanJarLoader() {

		//Release the running panel and the loaded Panel
		if (writter != null) {writter.inactive();}
        if (image != null) { 
           for (int i=0;i < image.length;i++)
		      if (image[i] != null) {
			   	// The array index doubles as the tracker id, matching image[0], which was added
			   	// under id 0.
			   	tracker.removeImage(image[i],i);
                image[i].flush();
                image[i]=null; 
			  }
  		} 
		tracker = null; 
		remove(message); 

		jarCleaned = true;
	}
	
	//language parsing
	int getLanguage() {
  		// For example, a locale of "de" gives DE_ID 2, and an unlisted code such as "pt" falls
  		// through to EN_ID.
  		String language = getLocale().getLanguage();
		if (language == null) {
	  		return JarLoader.EN_ID; 
		}//default
		if (language.equals("en")) {
			return JarLoader.EN_ID;
		}
		else if (language.equals("fr")) {
	    	return JarLoader.FR_ID;
		}
  		else if (language.equals("de")) {
  			return JarLoader.DE_ID;
  		}
  		else if (language.equals("it")) {
  			return JarLoader.IT_ID;
  		}
  		else if (language.equals("es")) {
			return JarLoader.ES_ID;
  		}
  		else if (language.equals("zh")) {
			return JarLoader.ZH_ID;
		}
  		else {
    		return JarLoader.EN_ID;
  		}
	}

    Image offscreen;

    /**
     * Dropping the buffer makes the next paint allocate one at the new size.
     */
    public void invalidate() {
	    super.invalidate();
	    offscreen = null;
    }

    /**
     * Calls paint directly instead of the default clear-then-paint, so the screen is not blanked
     * between frames.
     */
    public void update(Graphics g) {
	    paint(g);
    }

    public void paint(Graphics g) {
	    // Read once, as the loader thread's invalidate may drop the field while this paints.
	    Image offscreen = this.offscreen;
	    if (offscreen == null)
	    	offscreen = this.offscreen = createImage(getSize().width, getSize().height);
	    Graphics offgraphics = offscreen.getGraphics();
	    // Limits drawing to the applet's current bounds inside the buffer.
	    offgraphics.setClip(0, 0, getSize().width, getSize().height);
	    super.paint(offgraphics);
	    
        if (current != null)
        	offgraphics.drawImage(current, 200, 180, this);
	    
	    // Paints over only the 100 by 100 area at the animation's position, 200,180.
	    if (erase) {
	    	g.setColor(Color.white);
	    	g.fillRect(200, 180, 100, 100);
	    }
	    else { 
	    	// Copies the finished frame in one call, so partial drawing is never shown.
	    	g.drawImage(offscreen, 0, 0, null);
	    }
	    offgraphics.dispose();
    }
	    
}
