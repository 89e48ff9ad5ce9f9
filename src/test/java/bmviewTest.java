import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class bmviewTest
{
	/**
	 * A pixel never painted in a fresh TYPE_INT_ARGB image reads as 0, so this marks where drawing
	 * stopped.
	 */
	private static final int TRANSPARENT = 0;

	/** init() bmview as a host does, with the sample's folder as document base and the given params. */
	private bmview start(String... params)
	{
		final Map<String, String> values = new HashMap<String, String>();
		// Params come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) values.put(params[i], params[i + 1]);
		bmview applet = new bmview();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			// Both bases are the URL of sample.ans, so a file name resolved against either one
			// lands beside it.
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() { return bmviewTest.class.getResource("/sample.ans"); }
			public String getParameter(String name) { return values.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		return applet;
	}

	private BufferedImage paint(bmview applet)
	{
		// At 1:1 a cell is 8 by 16 pixels, so 80 columns fill the 640 width.
		BufferedImage picture = new BufferedImage(640, 640, BufferedImage.TYPE_INT_ARGB);
		applet.paint(picture.createGraphics());
		return picture;
	}

	private static int rgb(int r, int g, int b)
	{
		// The colour is opaque, as getRGB reports it, e.g. rgb(170, 0, 0) is 0xffaa0000.
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * The test fails instead of hanging if parsing never ends.
	 */
	@Test(timeout = 10000)
	public void drawsBlocksShadesAndCursorMoves()
	{
		bmview applet = start("AnsiFile", "sample.ans", "DeZoomFactor", "100");
		BufferedImage picture = paint(applet);
		// 1;33: bright yellow full block
		assertEquals(rgb(255, 255, 85), picture.getRGB(4, 8));
		// 31;44: the medium shade is red on blue, one pixel on and one off
		assertEquals(rgb(170, 0, 0), picture.getRGB(40, 0));
		// The medium shade alternates colours from one pixel to the next.
		assertEquals(rgb(0, 0, 170), picture.getRGB(41, 0));
		// ESC[3C leaves a black gap, not the blue background
		assertEquals(rgb(0, 0, 0), picture.getRGB(60, 8));
		// lower half block: background above, green below
		assertEquals(rgb(0, 0, 170), picture.getRGB(80, 0));
		assertEquals(rgb(0, 170, 0), picture.getRGB(80, 15));
		// ESC[0m: grey on black
		assertEquals(rgb(170, 170, 170), picture.getRGB(116, 8));
		// second line: cyan, then ESC[A draws magenta over the first row
		assertEquals(rgb(0, 170, 170), picture.getRGB(4, 24));
		assertEquals(rgb(170, 0, 170), picture.getRGB(20, 8));
		// ESC[2B skips two black rows before the bright blue block
		assertEquals(rgb(0, 0, 0), picture.getRGB(4, 40));
		assertEquals(rgb(0, 0, 0), picture.getRGB(4, 56));
		assertEquals(rgb(85, 85, 255), picture.getRGB(4, 72));
		// the 81 column line goes on at the start of the next row
		assertEquals(rgb(0, 170, 0), picture.getRGB(636, 88));
		assertEquals(rgb(0, 170, 0), picture.getRGB(4, 104));
		assertEquals(rgb(0, 0, 0), picture.getRGB(12, 104));
		// an empty param counts as 1 (bright), a ';' at the end ends the list
		for (char c : "\033[;33m".toCharArray()) applet.feed(c);
		assertEquals(true, applet.bright);
		for (char c : "\033[0;m".toCharArray()) applet.feed(c);
		assertEquals(false, applet.bright);
		// before any SGR, blocks are grey on black
		picture = paint(start("AnsiFile", "plain.ans"));
		assertEquals(rgb(170, 170, 170), picture.getRGB(4, 8));
	}

	@Test
	public void fileLinesStopsTheRows()
	{
		BufferedImage picture = paint(start("AnsiFile", "sample.ans", "FileLines", "2"));
		assertEquals(rgb(0, 170, 170), picture.getRGB(4, 24));
		// y 32 is the top of row 2, the first row past FileLines 2.
		assertEquals(TRANSPARENT, picture.getRGB(4, 32));
		// ESC[2B jumps past the 3 rows: nothing is drawn there, and the picture ends one row below them
		bmview applet = start("AnsiFile", "sample.ans", "FileLines", "3");
		assertEquals(4, applet.row);
		picture = paint(applet);
		assertEquals(rgb(0, 0, 0), picture.getRGB(4, 3 * 16 + 8));
		assertEquals(TRANSPARENT, picture.getRGB(4, 4 * 16));
	}

	@Test
	public void sauceStatusShowsTheTitleOnABlueBar()
	{
		bmview applet = start("AnsiFile", "sample.ans", "SauceStatus", "ON");
		// The three fields are padded to 35, 20 and 20 characters with single spaces between them,
		// 77 in all.
		assertEquals(String.format("%-35s %-20s %-20s", "Blocks and shades", "bmview", "bmview"), applet.sauceTitle);
		BufferedImage picture = paint(applet);
		// x 639 is the last pixel column, so the bar runs the full width.
		assertEquals(rgb(0, 0, 170), picture.getRGB(639, 8 * 16));
		assertEquals(TRANSPARENT, picture.getRGB(639, 9 * 16));
	}

	@Test
	public void deZoomFactorShrinksThePicture()
	{
		// no DeZoomFactor: 1:1, 640 wide and 9 rows of 16 pixels high
		BufferedImage picture = paint(start("AnsiFile", "sample.ans"));
		assertEquals(rgb(0, 170, 0), picture.getRGB(636, 88));
		assertEquals(rgb(0, 0, 0), picture.getRGB(639, 9 * 16 - 1));
		assertEquals(TRANSPARENT, picture.getRGB(0, 9 * 16));
		picture = paint(start("AnsiFile", "sample.ans", "DeZoomFactor", "50"));
		assertEquals(rgb(0, 0, 0), picture.getRGB(319, 0));
		assertEquals(TRANSPARENT, picture.getRGB(320, 0));
		// below 20 is clamped to 20: 80 wide
		picture = paint(start("AnsiFile", "sample.ans", "DeZoomFactor", "10"));
		// 80 pixels wide is one pixel for each of the 80 columns.
		assertEquals(rgb(0, 0, 0), picture.getRGB(79, 0));
		assertEquals(TRANSPARENT, picture.getRGB(80, 0));
	}

	@Test
	public void missingFileLeavesNoRowsAndNoTitle()
	{
		bmview applet = start("AnsiFile", "missing.ans", "SauceStatus", "ON");
		assertEquals(0, applet.row);
		assertEquals("", applet.sauceTitle);
	}
}
