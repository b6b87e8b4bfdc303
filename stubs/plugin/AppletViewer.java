/*
 * Stand-in for the browser's Java plug-in, a host program that can't be had here: it gives the
 * applet its parameters, code base and images in a window, and calls init, start, stop and destroy
 * as a browser does.
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer extends Frame implements AppletStub, AppletContext {

	private final URL codeBase;
	private final Map<String, String> parameters = new HashMap<>();

	/**
	 * Params are NAME=VALUE applet parameters. The viewer is shown before init() is called, since
	 * JarLoader.init paints at once.
	 */
	public AppletViewer(Applet applet, URL codeBase, String... params) {
		this.codeBase = codeBase;
		for (String param : params) {
			int equals = param.indexOf('=');
			parameters.put(param.substring(0, equals), param.substring(equals + 1));
		}
		applet.setStub(this);
		add(applet);
		setSize(900, 500);
		setVisible(true);
	}

	/**
	 * CLASS CODEBASE [NAME=VALUE ...]; closing the window stops and destroys the applet, as leaving
	 * and closing the page does.
	 */
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String[] params = new String[args.length - 2];
		System.arraycopy(args, 2, params, 0, params.length);
		AppletViewer viewer = new AppletViewer(applet, new URL(args[1]), params);
		viewer.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
	}

	// AppletStub

	public boolean isActive() { return true; }

	public URL getDocumentBase() { return codeBase; }

	public URL getCodeBase() { return codeBase; }

	public String getParameter(String name) { return parameters.get(name); }

	public AppletContext getAppletContext() { return this; }

	public void appletResize(int width, int height) { setSize(width, height); }

	// AppletContext

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }

	public AudioClip getAudioClip(URL url) { return null; }

	public Applet getApplet(String name) { return null; }

	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }

	public void showDocument(URL url) { }

	public void showDocument(URL url, String target) { }

	public void showStatus(String status) { }

	public void setStream(String key, InputStream stream) { }

	public InputStream getStream(String key) { return null; }

	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
