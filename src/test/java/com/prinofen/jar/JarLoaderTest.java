/*
 * Runs JarLoader as an applet in an AppletViewer window over a temporary folder laid out as a
 * coupler, with an applet code base folder holding diag.txt and an images folder beside it.
 * coupler() must run before diag, holdCoupler or host, since it sets the applet folder they use.
 * host constructs and inits a loader, open also starts it, and waitFor and waitCleaned poll its
 * fields until the asynchronous load reaches a state. Each viewer is kept so that closeViewers can
 * dispose its window after the test.
 */
package com.prinofen.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.TextArea;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prinofen.sysdiag.pbf.AppletManager;

import plugin.AppletViewer;

/**
 * Hosts JarLoader in the plug-in's stand-in, on a coupler's code base folder that each test writes.
 */
public class JarLoaderTest {

	/**
	 * Each test gets a fresh root folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Without disposing these frames, each test's window would stay open while later tests run.
	 */
	List<AppletViewer> viewers = new ArrayList<>();
	File applet;

	@After
	public void closeViewers() {
		for (AppletViewer viewer : viewers) viewer.dispose();
	}

	// A coupler's content: the animation beside the code base, and a code base folder.
	void coupler() throws Exception {
		File root = folder.newFolder();
		applet = new File(root, "applet");
		applet.mkdir();
		new File(root, "images").mkdir();
		Files.copy(Paths.get("stubs/coupler/images/anim1.gif"), root.toPath().resolve("images/anim1.gif"));
	}

	void diag(String text) throws Exception {
		Files.write(new File(applet, "diag.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// diag.txt as a pipe: the manager's read waits until the test answers in the coupler's place.
	Path holdCoupler() throws Exception {
		Path pipe = new File(applet, "diag.txt").toPath();
		// Opening a FIFO for reading blocks until a writer opens it, so the manager's read of
		// diag.txt waits; this needs the mkfifo command and asserts that it exits with 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		return pipe;
	}

	JarLoader host(String... params) throws Exception {
		JarLoader loader = new JarLoader();
		// The viewer sets itself as the stub and shows the window before init is called.
		viewers.add(new AppletViewer(loader, applet.toURI().toURL(), params));
		loader.init();
		return loader;
	}

	JarLoader open(String... params) throws Exception {
		JarLoader loader = host(params);
		loader.start();
		return loader;
	}

	void waitFor(JarLoader loader, int state) throws Exception {
		String text = loader.jarBundle[loader.language][state];
		// Polls at most 100 times, 50 ms apart, so about 5 seconds; the regex then wants the state
		// text quoted literally plus 1 to 10 dots, so "X..." matches for text "X" but a bare "X"
		// fails.
		for (int i = 0; i < 100 && !loader.message.getText().startsWith(text); i++) Thread.sleep(50);
		assertTrue(loader.message.getText(), loader.message.getText().matches("\\Q" + text + "\\E\\.{1,10}"));
	}

	void waitCleaned(JarLoader loader) throws Exception {
		// Same bound of about 5 seconds as waitFor.
		for (int i = 0; i < 100 && !loader.jarCleaned; i++) Thread.sleep(50);
		assertTrue(loader.jarCleaned);
	}

	// A coupler that answers at once, and the loader once it has shown the manager.
	JarLoader loaded(String... params) throws Exception {
		coupler();
		diag("Module: online");
		JarLoader loader = open(params);
		waitCleaned(loader);
		return loader;
	}

	String diagnostics(JarLoader loader) {
		// Component 0 is the TextArea that AppletManager.init adds.
		return ((TextArea) loader.appletManager.getComponent(0)).getText();
	}

	@Test
	public void opensWithAnimationAndLivingText() throws Exception {
		coupler();
		Path pipe = holdCoupler();
		JarLoader loader = open("Language=en");
		// Image.getWidth returns -1 while the width is still unknown, so 100 means the animation's
		// size is already loaded.
		assertEquals(100, loader.current.getWidth(null));
		waitFor(loader, JarLoader.JAR_CONNECTING);
		// Writing to the pipe releases the blocked read, and "ok" becomes the diagnostics text.
		Files.write(pipe, "ok".getBytes(StandardCharsets.UTF_8));
		waitCleaned(loader);
	}

	@Test
	public void languageGivesItsRowAndEnglishOtherwise() throws Exception {
		coupler();
		// null hosts with no Language parameter at all, and "xx" is an unknown code; both expect
		// the English row.
		String[] codes = {"en", "fr", "de", "es", "it", "zh", null, "xx"};
		int[] rows = {JarLoader.EN_ID, JarLoader.FR_ID, JarLoader.DE_ID, JarLoader.ES_ID, JarLoader.IT_ID,
				JarLoader.ZH_ID, JarLoader.EN_ID, JarLoader.EN_ID};
		for (int i = 0; i < codes.length; i++) {
			JarLoader loader = codes[i] == null ? host() : host("Language=" + codes[i]);
			assertEquals(codes[i], rows[i], loader.language);
		}
	}

	@Test
	public void loadsInFrenchThenShowsDiagnostics() throws Exception {
		JarLoader loader = loaded("Language=fr");
		assertEquals("Module: online", diagnostics(loader));
		assertEquals(loader, loader.appletManager.getParent());
		assertFalse(Arrays.asList(loader.getComponents()).contains(loader.message));
	}

	@Test
	public void unreachableCouplerIsReported() throws Exception {
		coupler();
		// No diag.txt is written, so opening the URL fails and the manager shows its error text.
		JarLoader loader = open();
		waitCleaned(loader);
		assertTrue(diagnostics(loader), diagnostics(loader).startsWith("Could not connect to coupler : "));
	}

	@Test
	public void leavingShowsDisconnectInChosenLanguage() throws Exception {
		JarLoader loader = loaded("Language=fr");
		boolean[] managerStopped = {false};
		// The replacement records stop, so the test sees whether loader.stop passes the stop on to
		// the manager.
		loader.appletManager = new AppletManager(loader) {
			public void stop() { managerStopped[0] = true; }
		};
		loader.stop();
		assertEquals("Déconnexion du module", loader.message.getText());
		assertTrue("the manager is stopped with the page", managerStopped[0]);
	}

	@Test
	public void comingBackShowsDiagnosticsAsTheyAreNow() throws Exception {
		JarLoader loader = loaded();
		loader.stop();
		// diag.txt changes between stop and start, and AppletManager.start reads it again each
		// time.
		diag("Module: offline");
		loader.start();
		assertEquals("Module: offline", diagnostics(loader));
	}

	@Test
	public void closingWhileLoadingReleasesTheLoader() throws Exception {
		coupler();
		Path pipe = holdCoupler();
		JarLoader loader = open();
		waitFor(loader, JarLoader.JAR_CONNECTING);
		loader.destroy();
		assertTrue(loader.jarCleaned);
		assertNull(loader.image[0]);
		assertNull(loader.tracker);
		assertFalse(Arrays.asList(loader.getComponents()).contains(loader.message));
		// Answers the pipe after the checks so that the read still waiting on it can return.
		Files.write(pipe, "ok".getBytes(StandardCharsets.UTF_8));
	}
}
