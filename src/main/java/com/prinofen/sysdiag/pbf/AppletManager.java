package com.prinofen.sysdiag.pbf;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.TextArea;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppletManager extends Applet {

	// The JarLoader that created this applet; it holds the stub, so the code base is asked of it.
	private final Applet loader;
	TextArea diagnostics;

	public AppletManager(Applet loader) {
		this.loader = loader;
	}

	public void init() {
		setLayout(new BorderLayout());
		diagnostics = new TextArea();
		diagnostics.setEditable(false);
		add(diagnostics, BorderLayout.CENTER);
	}

	/**
	 * Connects to the coupler, the host that served the applet, and shows its diagnostics; each
	 * start reads them anew.
	 */
	public void start() {
		try (InputStream in = new URL(loader.getCodeBase(), "diag.txt").openStream()) {
			diagnostics.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			diagnostics.setText("Could not connect to coupler : " + e);
		}
	}
}
