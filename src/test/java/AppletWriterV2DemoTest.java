/*
 * The tests start AppletWriterV2Demo applets in shown frames, feeding them parameters through a
 * proxy stub, then paint each applet into an offscreen image and measure where pixels of a chosen
 * colour land. Because typing runs on the applet's own thread, checks poll with waitFor until the
 * image matches or ten seconds pass. Text is written with the letter I, so each typed character
 * forms its own column run, and ink's run count tells how many characters are shown. Reflection
 * reads private fields for values the pixels cannot show, and close stops and disposes every
 * applet that host made.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Plays the host: each applet sits in a shown Frame and gets init() and start(), as javaws does. */
public class AppletWriterV2DemoTest {
	/**
	 * W and H size both the applet and the snapshot image, so ink scans exactly the applet's area.
	 */
	private static final int W = 300, H = 120;
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final List<Frame> frames = new ArrayList<>();
	/**
	 * Filled by showStatus on whatever thread calls it while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> status = new CopyOnWriteArrayList<>();

	/**
	 * Parameters come as name, value pairs, so an odd count throws on params[i + 1]. The frame is
	 * shown before init and start so the applet has a live parent when it begins typing.
	 */
	private AppletWriterV2Demo host(URL codeBase, String... params){
		Map<String, String> map = new HashMap<>();
		// For example ("line1", "IIII") maps line1 to IIII, and any name left out comes back as
		// null from getParameter.
		for(int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
		Object stub = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
				switch(method.getName()){
					case "getParameter": return map.get(args[0]);
					case "getCodeBase": return codeBase;
					// Returning the proxy itself routes context calls such as showStatus through
					// this same handler.
					case "getAppletContext": return proxy;
					case "showStatus": status.add((String) args[0]); return null;
					case "isActive": return true;
					default: return null;
				}
			});
		AppletWriterV2Demo applet = new AppletWriterV2Demo();
		applet.setStub((AppletStub) stub);
		Frame frame = new Frame();
		// A null layout keeps the bounds set below, putting the applet at 0, 0 with size W by H.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, W, H);
		frame.setSize(W, H);
		frame.setVisible(true);
		// The frame is recorded before init, so close still disposes it if init or start throws.
		frames.add(frame);
		applet.init();
		applet.start();
		return applet;
	}

	@After
	public void close(){
		// Component 0 is the applet added in host, and stop ends its typing thread before the
		// frame goes.
		for(Frame frame : frames){
			((Applet) frame.getComponent(0)).stop();
			frame.dispose();
		}
	}

	/**
	 * TYPE_INT_RGB keeps pixels opaque, so getRGB compares exactly with Color.getRGB.
	 */
	private static BufferedImage shot(AppletWriterV2Demo applet){
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		applet.update(img.getGraphics());
		return img;
	}

	private static BufferedImage waitFor(AppletWriterV2Demo applet, Predicate<BufferedImage> shown) throws Exception {
		// Polls every 5 ms and returns the first snapshot the predicate accepts.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)){
			try {
				BufferedImage img = shot(applet);
				if(shown.test(img)) return img;
			}
			catch (IndexOutOfBoundsException e){
				// drawn while the typing thread moves between lines or pages
			}
		}
		throw new AssertionError("not shown in 10 s");
	}

	/** minX, minY, maxX, maxY of the pixels in colour c, and how many separate column runs they form (0: none). */
	private static int[] ink(BufferedImage img, Color c){
		// The box starts inverted, so a colour that never appears returns {W, H, -1, -1, 0}.
		// box[2] can take x directly because x only grows. Columns 3, 4 and 7 holding the colour
		// give two runs.
		int[] box = {W, H, -1, -1, 0};
		boolean before = false;
		for(int x = 0; x < W; x++){
			boolean column = false;
			for(int y = 0; y < H; y++){
				if(img.getRGB(x, y) != c.getRGB()) continue;
				column = true;
				box[0] = Math.min(box[0], x);
				box[1] = Math.min(box[1], y);
				box[2] = x;
				box[3] = Math.max(box[3], y);
			}
			if(column && !before) box[4]++;
			before = column;
		}
		return box;
	}

	/**
	 * Reads a private field by name, failing with NoSuchFieldException if the field is renamed.
	 */
	private static Object field(AppletWriterV2Demo applet, String name) throws Exception {
		Field f = AppletWriterV2Demo.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(applet);
	}

	private static void mouse(AppletWriterV2Demo applet, int id){
		// dispatchEvent delivers the event at (5, 5) at once on the calling thread.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 5, 5, 0, false));
	}

	@Test
	public void typesParameterLinesOneCharacterAtATimePageByPageAndLoops() throws Exception {
		// Page 1 holds the red and green lines, page 2 the blue one. The first red snapshot has
		// fewer than four runs, showing one character at a time; by the time green appears all
		// four red characters stand and blue has not begun. Page 2 shows blue alone, and red
		// returning without blue shows the loop back to page 1.
		AppletWriterV2Demo applet = host(null, "numberOfLines", "3", "line1", "IIII", "line2", "I", "line3", "I",
			"color1", "255,0,0", "color2", "0,255,0", "color3", "0,0,255",
			"numberOfPages", "2", "page1TotalLines", "2", "page2TotalLines", "1");
		int typed = ink(waitFor(applet, img -> ink(img, Color.RED)[4] > 0), Color.RED)[4];
		BufferedImage page1 = waitFor(applet, img -> ink(img, Color.GREEN)[4] > 0);
		assertEquals(4, ink(page1, Color.RED)[4]);
		assertTrue(typed < 4);
		assertEquals(0, ink(page1, Color.BLUE)[4]);
		BufferedImage page2 = waitFor(applet, img -> ink(img, Color.BLUE)[4] > 0);
		assertEquals(0, ink(page2, Color.RED)[4] + ink(page2, Color.GREEN)[4]);
		BufferedImage again = waitFor(applet, img -> ink(img, Color.RED)[4] > 0);
		assertEquals(0, ink(again, Color.BLUE)[4]);
	}

	@Test
	public void readsTrimmedLinesFromSourceFileAndReportsAMissingOne() throws Exception {
		// Leading blanks in the file must be dropped, so left-aligned text starts within 4 px of
		// the edge. The missing file is reported before host returns.
		File text = folder.newFile("text.txt");
		Files.write(text.toPath(), Arrays.asList("  II", "I  "));
		URL base = folder.getRoot().toURI().toURL();
		AppletWriterV2Demo applet = host(base, "sourcefile", "text.txt", "numberOfPages", "1", "page1TotalLines", "2",
			"defLineHorizAlign", "left", "color1", "255,0,0", "color2", "0,255,0");
		int[] first = ink(waitFor(applet, img -> ink(img, Color.GREEN)[4] > 0), Color.RED);
		assertEquals(2, first[4]);
		assertTrue("leading blanks trimmed", first[0] < 4);
		assertFalse(status.contains("Error opening file"));
		host(base, "sourcefile", "missing.txt", "numberOfPages", "1", "page1TotalLines", "1");
		assertTrue(status.contains("Error opening file"));
	}

	@Test
	public void drawsEachLineInItsColourSizeFontAndStyleOrTheDefaults() throws Exception {
		AppletWriterV2Demo applet = host(null, "numberOfLines", "2", "line1", "I", "line2", "I",
			"numberOfPages", "1", "page1TotalLines", "2", "bgColor", "0,0,128",
			"color1", "0,255,0", "defFgColor", "255,0,255", "size1", "40", "defFontSize", "10",
			"font1", "Monospaced", "defFont", "Serif", "style1", "font.bold", "defFontStyle", "Font.BOLD+Font.ITALIC");
		BufferedImage img = waitFor(applet, i -> ink(i, Color.MAGENTA)[4] > 0);
		assertEquals(new Color(0, 0, 128).getRGB(), img.getRGB(0, 0));
		int[] big = ink(img, Color.GREEN), small = ink(img, Color.MAGENTA);
		assertTrue(big[3] - big[1] > 2 * (small[3] - small[1]));
		assertArrayEquals(new String[] {"Monospaced", "Serif"}, (String[]) field(applet, "font_name"));
		assertArrayEquals(new int[] {Font.BOLD, Font.BOLD | Font.ITALIC}, (int[]) field(applet, "style"));
	}

	@Test
	public void alignsLinesLeftRightAndCentreWithinHPadding() throws Exception {
		// With hPadding 20 the left line starts 20 to 23 px in, the right line ends 21 to 25 px
		// from the right edge, and the centred line's midpoint lies within 3 px of 150.
		AppletWriterV2Demo applet = host(null, "numberOfLines", "3", "line1", "I", "line2", "I", "line3", "I",
			"numberOfPages", "1", "page1TotalLines", "3", "hPadding", "20",
			"hAlign1", "left", "defLineHorizAlign", "right", "hAlign3", "Center",
			"color1", "255,0,0", "color2", "0,255,0", "color3", "0,0,255", "characterSleep", "1");
		BufferedImage img = waitFor(applet, i -> ink(i, Color.BLUE)[4] > 0);
		int left = ink(img, Color.RED)[0], right = ink(img, Color.GREEN)[2];
		int[] centre = ink(img, Color.BLUE);
		assertTrue("left " + left, left >= 20 && left <= 23);
		assertTrue("right " + right, right < W - 20 && right >= W - 25);
		assertEquals(W / 2.0, (centre[0] + centre[2]) / 2.0, 3);
	}

	@Test
	public void alignsPagesTopMiddleAndBottomWithVPaddingAndLineSpacing() throws Exception {
		// Each page has one line; defPagePause 300 holds each page long enough to be caught. The
		// top line's highest pixel lies between 14 and 25, vPadding plus lineSpacing down. Bottom
		// expects 120 - 10 - 6 - 4 - 1 = 99, within 1 px.
		AppletWriterV2Demo applet = host(null, "numberOfLines", "3", "line1", "I", "line2", "I", "line3", "I",
			"numberOfPages", "3", "page1TotalLines", "1", "page2TotalLines", "1", "page3TotalLines", "1",
			"page1Valign", "top", "page2Valign", "middle", "defPageVertAlign", "bottom",
			"vPadding", "10", "lineSpacing", "4", "defPagePause", "300", "characterSleep", "1",
			"color1", "255,0,0", "color2", "0,255,0", "color3", "0,0,255");
		int[] top = ink(waitFor(applet, i -> ink(i, Color.RED)[4] > 0), Color.RED);
		int[] middle = ink(waitFor(applet, i -> ink(i, Color.GREEN)[4] > 0), Color.GREEN);
		int[] bottom = ink(waitFor(applet, i -> ink(i, Color.BLUE)[4] > 0), Color.BLUE);
		assertTrue("top " + top[1], top[1] >= 10 + 4 && top[1] < 10 + 4 + 12);
		assertEquals(H / 2.0, (middle[1] + middle[3]) / 2.0, 3);
		// the baseline sits vPadding, 6 px and one lineSpacing above the bottom edge
		assertEquals(H - 10 - 6 - 4 - 1, bottom[3], 1);
	}

	@Test
	public void holdsEachCharacterAndEachFinishedPageForItsPause() throws Exception {
		// With 800 ms per character, page 2's II still shows one run 300 ms after it appears.
		// page1Pause 0 moves straight on from page 1, while defPagePause 60000 holds finished page
		// 2, so red must not return within 1.5 s.
		AppletWriterV2Demo applet = host(null, "numberOfLines", "2", "line1", "I", "line2", "II",
			"numberOfPages", "2", "page1TotalLines", "1", "page2TotalLines", "1",
			"color1", "255,0,0", "color2", "0,255,0", "characterSleep", "800", "page1Pause", "0", "defPagePause", "60000");
		waitFor(applet, img -> ink(img, Color.GREEN)[4] > 0);
		Thread.sleep(300);
		assertEquals("still partly typed", 1, ink(shot(applet), Color.GREEN)[4]);
		waitFor(applet, img -> ink(img, Color.GREEN)[4] == 2);
		Thread.sleep(1500);
		BufferedImage held = shot(applet);
		assertEquals(2, ink(held, Color.GREEN)[4]);
		assertEquals("next page not begun", 0, ink(held, Color.RED)[4]);
	}

	@Test
	public void mouseOverFreezesTypingUnlessMousePauseIsFalse() throws Exception {
		// No colour is given, so the text is the default white.
		String[] params = {"numberOfLines", "1", "line1", "IIIII", "numberOfPages", "1", "page1TotalLines", "1",
			"characterSleep", "50", "defPagePause", "60000"};
		AppletWriterV2Demo applet = host(null, params);
		waitFor(applet, img -> ink(img, Color.WHITE)[4] > 0);
		mouse(applet, MouseEvent.MOUSE_ENTERED);
		// The 200 ms wait lets a step already under way finish before the frozen count is taken.
		Thread.sleep(200);
		int frozen = ink(shot(applet), Color.WHITE)[4];
		Thread.sleep(300);
		assertEquals(frozen, ink(shot(applet), Color.WHITE)[4]);
		assertTrue(frozen < 5);
		mouse(applet, MouseEvent.MOUSE_EXITED);
		waitFor(applet, img -> ink(img, Color.WHITE)[4] == 5);

		// Appends mousePause false to the same parameters for a second applet.
		params = Arrays.copyOf(params, params.length + 2);
		params[params.length - 2] = "mousePause";
		params[params.length - 1] = "false";
		AppletWriterV2Demo typesOn = host(null, params);
		waitFor(typesOn, img -> ink(img, Color.WHITE)[4] > 0);
		mouse(typesOn, MouseEvent.MOUSE_ENTERED);
		waitFor(typesOn, img -> ink(img, Color.WHITE)[4] == 5);
	}

	@Test
	public void startTypesOnlyWhenPagesAddUpAndStopEndsTheThread() throws Exception {
		// Two lines against page totals of one leave runner null, so no typing thread starts.
		AppletWriterV2Demo unmatched = host(null, "numberOfLines", "2", "line1", "I", "line2", "I",
			"numberOfPages", "1", "page1TotalLines", "1");
		assertNull(field(unmatched, "runner"));
		AppletWriterV2Demo applet = host(null, "numberOfLines", "1", "line1", "II",
			"numberOfPages", "1", "page1TotalLines", "1");
		waitFor(applet, img -> ink(img, Color.WHITE)[4] > 0);
		Thread first = (Thread) field(applet, "runner");
		// stop must end the thread within 2 s, and start must then make a new live one.
		applet.stop();
		first.join(2000);
		assertFalse(first.isAlive());
		applet.start();
		Thread second = (Thread) field(applet, "runner");
		assertNotSame(first, second);
		assertTrue(second.isAlive());
	}

	@Test
	public void badParametersFallBackToDefaults() throws Exception {
		AppletWriterV2Demo applet = host(null, "numberOfLines", "2", "line1", "I", "line2", "I",
			"numberOfPages", "1", "page1TotalLines", "2", "hAlign1", "left", "hAlign2", "right",
			"defFgColor", "255,0,0", "color1", "0,255", "color2", "a,b,c", "bgColor", "0,0",
			"defFontSize", "", "size1", "big", "defFontStyle", "Font.BOLD", "style1", "Font.HEAVY");
		BufferedImage img = waitFor(applet, i -> ink(i, Color.RED)[4] == 2);
		assertEquals(Color.BLACK.getRGB(), img.getRGB(0, 0));
		assertEquals(100, field(applet, "sleep"));
		assertArrayEquals(new int[] {12, 12}, (int[]) field(applet, "font_size"));
		assertArrayEquals(new int[] {Font.PLAIN, Font.BOLD}, (int[]) field(applet, "style"));
	}
}
