/*
 * Renders a text file containing ANSI escape sequences into a 640-pixel-wide, 16-colour bitmap and
 * shows it in an applet. init reads the applet parameters and loads the file with loadFile.
 * renderLines then passes every character to feed, a small state machine that either collects
 * escape-sequence parameters or draws an 8x16 cell through applyControlChar and drawGlyph. The
 * cursor (row, column), the current colours and the escape state are fields shared by all these
 * methods, so characters must be fed strictly in order. After rendering, the pixel buffer becomes
 * an image with the fixed palette from getPalette, and paint draws it scaled by the zoom
 * percentage.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class bmview extends Applet
{
	// constants
	private static final int imageWidth = 640;
	private final char TAB = '\t';
	private final char BACKSPACE = '\010';
	private final char CARRIAGE_RETURN = '\r';
	private final char LINE_FEED = '\n';
	private final char ESCAPE = '\033';
	private final char BELL = '\007';
	private final char LIGHT_SHADE = '\260';
	private final char MEDIUM_SHADE = '\261';
	private final char DARK_SHADE = '\262';
	private final char SPACE = ' ';
	private final char FULL_BLOCK = '\333';
	private final char UPPER_HALF_BLOCK = '\337';
	private final char LOWER_HALF_BLOCK = '\334';
	private final char LEFT_HALF_BLOCK = '\335';
	private final char RIGHT_HALF_BLOCK = '\336';
	/**
	 * Each pattern holds 16 bytes, one per pixel row from top to bottom; bit 128 is the leftmost
	 * pixel, and a set bit takes the foreground colour.
	 */
	byte[] patternBlank = 		{(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,
					 (byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000};
	byte[] patternLightShade =	{(byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010,
					 (byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010,(byte)0b00000000,(byte)0b10101010};
	byte[] patternMediumShade =	{(byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101,
					 (byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101,(byte)0b10101010,(byte)0b01010101};
	byte[] patternDarkShade =	{(byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101,
					 (byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101,(byte)0b11111111,(byte)0b01010101};
	byte[] patternSolid =		{(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,
					 (byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111};
	byte[] patternUpperSolid =	{(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,
					 (byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000};
	byte[] patternLowerSolid =	{(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,(byte)0b00000000,
					 (byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111,(byte)0b11111111};
	byte[] patternLeftSolid =	{(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,
					 (byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000,(byte)0b11110000};
	byte[] patternRightSolid =	{(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,
					 (byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111,(byte)0b00001111};
	private final String PARAM_ANSI_FILE = "AnsiFile";
	private final String PARAM_FILE_LINES = "FileLines";
	private final String PARAM_SAUCE_STATUS = "SauceStatus";
	private final String PARAM_DE_ZOOM_FACTOR = "DeZoomFactor";

	// variables
	Image image;
	/**
	 * 0 means plain text, 1 means ESC was just seen, and 2 means inside "ESC [" while parameters
	 * are collected.
	 */
	byte escState = 0;
	/**
	 * Digits and semicolons of the current sequence; parseParam consumes values from the front and
	 * writes the remainder back here.
	 */
	String escParams = "";
	int column = 0;
	int row = 0;
	/**
	 * One palette index per pixel, row-major with stride imageWidth; allocated in init and set to
	 * null once the image exists.
	 */
	byte[] pixels;
	byte[] glyphBits = new byte[16];
	/**
	 * Foreground and background hold palette indices 0 to 7; bright shifts only the foreground
	 * into the upper eight entries.
	 */
	byte foreground = 7;
	byte background;
	boolean bright;
	Color[] colors = new Color[16];
	IndexColorModel colorModel;
	byte[][] paletteBytes = new byte[3][16];
	Vector lines;
	String sauceTitle;
	boolean hasSauce = false;
	/**
	 * Percentage used by paint to shrink the picture; init clamps it to 20..100.
	 */
	int zoom = 100;


	public String getAppletInfo()
	{
		return "done by sam|xy - sam@mail.example\n";
	}

	private void drawGlyph()
	{
		int[] bitMasks = new int[] {128, 64, 32, 16, 8, 4, 2, 1};
		// Shifts give row*16 and column*8, the top-left pixel of the cell.
		int pixelOffsetY = row << 4;
		int pixelOffsetX = column << 3;
		int pixelGlyphX;
		int pixelGlyphY;		
		int pixelTargetCoordinate;

		// rows past the end of the picture are not drawn
		if ((pixelOffsetY + 16) * imageWidth <= pixels.length) for (pixelGlyphY=0; pixelGlyphY<16; pixelGlyphY++)
		{
			for (pixelGlyphX=0; pixelGlyphX<8; pixelGlyphX++)
			{
				// each pixel needs to be set 640 'pixel'-bytes behind the col/row offset
				pixelTargetCoordinate = ((pixelOffsetY * imageWidth) + pixelOffsetX ) + (pixelGlyphY * imageWidth) + pixelGlyphX;
				if ((glyphBits[pixelGlyphY] & bitMasks[pixelGlyphX]) == bitMasks[pixelGlyphX])
				{
					// set foreground color
					if (bright) pixels[pixelTargetCoordinate] = (byte)(foreground + 8);
					else pixels[pixelTargetCoordinate] = foreground;
				} else
				{
					// set background color
					pixels[pixelTargetCoordinate] = background;
				}
			}
		}

		// The cursor advances even when the cell was skipped, so later cells keep their positions.
		column++;
	}

	private void applyControlChar(char charInput)
	{
		switch (charInput)
		{
			case TAB:
				break;
			case BACKSPACE:
				// Steps back, blanks that cell (drawGlyph advances again), then steps back once
				// more so the cursor rests on the blanked cell.
				column--;
				glyphBits = patternBlank;
				drawGlyph();
				column--;
				break;
			case CARRIAGE_RETURN:
				// Line breaks reset the background to index 0, so cells after a break use
				// background 0 until the next SGR sets one.
				background = 0;
				column = 0;
				break;
			case LINE_FEED:
				background = 0;
				row++;
				break;
			case BELL:
				break;
			case SPACE:
				glyphBits = patternBlank;
				drawGlyph();
				break;
			case LIGHT_SHADE:
				glyphBits = patternLightShade;
				drawGlyph();
				break;
			case MEDIUM_SHADE:
				glyphBits = patternMediumShade;
				drawGlyph();
				break;
			case DARK_SHADE:
				glyphBits = patternDarkShade;
				drawGlyph();
				break;
			case FULL_BLOCK:
				glyphBits = patternSolid;
				drawGlyph();
				break;
			case UPPER_HALF_BLOCK:
				glyphBits = patternUpperSolid;
				drawGlyph();
				break;
			case LOWER_HALF_BLOCK:
				glyphBits = patternLowerSolid;
				drawGlyph();
				break;
			case LEFT_HALF_BLOCK:
				glyphBits = patternLeftSolid;
				drawGlyph();
				break;
			case RIGHT_HALF_BLOCK:
				glyphBits = patternRightSolid;
				drawGlyph();
				break;
			default: // any other char is drawn as a blank cell
				glyphBits = patternBlank;
				drawGlyph();
		}
	}

	private void resetParams()
	{
		escState = 0;
		escParams = "";
		return;
	}

	/**
	 * Returns 0 when the string is all digits; otherwise returns the index just past the first
	 * non-digit. Example: "1;31" gives 2.
	 */
	private int findParamEnd(String inputString)
	{
		boolean allDigits = true;
		int paramEnd=0;

		if (inputString != "")
		{
			while ((paramEnd < inputString.length()) && allDigits)
			{
				allDigits = Character.isDigit(inputString.charAt(paramEnd));
				paramEnd++;
			}
		}
		
		if (allDigits) paramEnd = 0;
		return paramEnd;
	}

	/**
	 * Consumes one value from the front of the parameter string and stores the rest in escParams.
	 * Example: "1;31" returns 1 and leaves "31"; the next call returns 31 and leaves "". ";31"
	 * returns 1, because the empty value before the separator counts as 1.
	 */
	private int parseParam(String inputString)
	{
		String myString = inputString;
		int result = 1; // return 1 for every empty param
		int paramEnd;
		String parsedString;

		if (myString != "")
		{
			paramEnd = findParamEnd(myString);
			if ((paramEnd == 0) && (myString != ""))
			{
				// output parsed param
				result = Integer.parseInt(myString);
				myString = ""; // reset string
			} else 
			{
				// Text before the separator; paramEnd points one past it, hence the -1.
				parsedString = myString.substring(0,paramEnd-1);
				if (myString.length() > paramEnd) myString = myString.substring(paramEnd, myString.length());
				else myString = "";

				// output parsed param
				if (paramEnd > 1) result = Integer.parseInt(parsedString);
			}
			escParams = myString;
		} 
		return result;
	}

	/**
	 * Applies every value in escParams in turn. parseParam shortens escParams on each call, and
	 * the loop re-reads it until it is empty.
	 */
	private void applySgr()
	{
		String myString = escParams;
		int intItem;
	
		if (myString.length() == 0)
		{
			// A bare "ESC [ m" is handled as value 0, a full reset.
			myString = "0";
		}
		while (myString.length() > 0)
		{
			// take the next numeric parameter
			intItem = parseParam(myString);
			switch (intItem)
			{	
				case 0:
					// standard foreground/background colors
					bright = false;
					foreground = 7;
					background = 0;
					break;
				case 1:
					// foreground color + "bright" bit
					bright = true;
					break;
				case 30:
					// the ansi color order differs from the palette order, so the codes are mapped
					foreground = 0;
					break;
				case 31:
					// Example: 31 selects palette entry 4, or 12 when bright is set.
					foreground = 4;
					break;
				case 32:
					foreground = 2;
					break;
				case 33:
					foreground = 6;
					break;
				case 34:
					foreground = 1;
					break;
				case 35:
					foreground = 5;
					break;
				case 36:
					foreground = 3;
					break;
				case 37:
					foreground = 7;
					break;
				case 40:
					background = 0;
					break;
				case 41:
					background = 4;
					break;
				case 42:
					background = 2;
					break;
				case 43:
					background = 6;
					break;
				case 44:
					background = 1;
					break;
				case 45:
					background = 5;
					break;
				case 46:
					background = 3;
					break;
				case 47:
					background = 7;
					break;
				default:
					break;
			}
			// parseParam has already removed the value just handled, so this picks up what
			// remains.
			myString = escParams;
		}
		resetParams();
		return;
	}

	/**
	 *  ansi escape character processing
	 */

	private void moveDown()
	{
		// A missing count yields 1, so "ESC [ B" moves down one row.
		int cursorSteps = parseParam(escParams);

		row = row + cursorSteps;
		if (column > 80)
		{
			column = column - 80;
			row++;
		}
		resetParams();
	}

	private void moveUp()
	{
		int cursorSteps = parseParam(escParams);
		row = row - cursorSteps;
		resetParams();
	}

	private void moveRight()
	{
		int cursorSteps = parseParam(escParams);
		// is there a risk for an escape sequence that leads to dangling the cursor over the right edge of the screen?
		column = column + cursorSteps;
		// At exactly 80 the column is kept; feed wraps it before the next drawn character.
		if (column > 80)
		{
			column = column - 80;
			row++;
		}
		resetParams();
	}

	/**
	 * Handles one character after "ESC [": the final letters A, B, C and m act and end the
	 * sequence through resetParams, digits and ';' are collected, '?' is ignored, and any other
	 * character drops the sequence.
	 */
	private void handleCsi(char charInput)
	{
		switch (charInput)
		{
			case 'A':	//A		Cursor Up     			      `<esc>[{COUNT}A'
				moveUp();
				break;
			case 'm':	// SGR		Character Attributes
				applySgr();
				break;
			case 'C':	        //C		Cursor Forward			      `<esc>[{COUNT}C'
				moveRight();
				break;
			case 'B':	//B		Cursor Down			      `<esc>[{COUNT}B'
				moveDown();
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case ';':
				// Parameters build up here until a final letter arrives.
				escParams = escParams + charInput;
				break;
			case '?':
				break;
			default:
				resetParams();
		}
	}

	/**
	 * Entry point for every character; outside a sequence, ESC starts one, TAB is dropped, and
	 * everything else is drawn at the cursor.
	 */
	public byte feed(char charInput)
	{
		byte feedResult = 0;
	
		if (escState > 0)
		{
			switch (escState)
			{
				case 1:
					if (charInput == '[')
					{
						escState = 2;
						escParams = "";
					} else
					{
						// ESC followed by anything other than '[' ends the sequence, and that
						// character is neither drawn nor acted on.
						escState = 0;
					}
					break;
				case 2:
					handleCsi(charInput);
					break;
				default:
					escState = 0;
					escParams = "";
					break;
			}
		} else
		{
			/* test for special chars */
			switch(charInput)
			{
				case ESCAPE:
					escState = 1; // start of an escape sequence
					break;
				case TAB:
					break;
				default:
					/* test for newline or screen edge */
					if (column >= 80)
					{
						column = 0;
						row++;
					}
					applyControlChar(charInput);
			}
		}
		return feedResult;
	}

	/**
	 * Returns 16 RGB triples (48 bytes), one per palette index, in the interleaved order read by
	 * the IndexColorModel in init.
	 */
	public byte[] getPalette() {
		return new byte[] {  (byte)0,    (byte)0,    (byte)0,
				     (byte)0,    (byte)0,    (byte)170,
				     (byte)0,    (byte)170,  (byte)0,
				     (byte)0,    (byte)170,  (byte)170,
				     (byte)170,  (byte)0,    (byte)0,
				     (byte)170,  (byte)0,    (byte)170,
				     (byte)170,  (byte)85,   (byte)0,
				     (byte)170,  (byte)170,  (byte)170,
				     (byte)85,   (byte)85,   (byte)85,
				     (byte)85,   (byte)85,   (byte)255,
				     (byte)85,   (byte)255,  (byte)85,
				     (byte)85,   (byte)255,  (byte)255,
				     (byte)255,  (byte)85,   (byte)85,
				     (byte)255,  (byte)85,   (byte)255,
				     (byte)255,  (byte)255,  (byte)85,
				     (byte)255,  (byte)255,  (byte)255 };
	}

	/**
	 * Reads the three fields from the 128-character record at the end of the last line when that
	 * record starts with "SAUCE". Otherwise it returns an empty string.
	 */
	private String readSauceTitle()
	{
		String tmpString = "";
		String myString;
		if (lines.isEmpty()) return tmpString;
		myString = (String)lines.lastElement();

		int stringLength = myString.length();
		if ((stringLength > 127) && (myString.substring(stringLength - 128, stringLength - 128 + 5).equals("SAUCE")))
		{
			// Fields start 7 characters into the record and are 35, 20 and 20 characters long;
			// they are joined with single spaces.
			tmpString = myString.substring(stringLength - 128 + 5 + 2, stringLength - 128 + 5 + 2 + 35)
			+ " " + myString.substring(stringLength - 128 + 5 + 2 + 35, stringLength - 128 + 5 + 2 + 35 + 20)
			+ " " + myString.substring(stringLength - 128 + 5 + 2 + 35 + 20, stringLength - 128 + 5 + 2 + 35 + 20 + 20);
		}

		return tmpString;
	}


	/**
	 * Stores each line of the file, resolved against the applet's document base. Errors are
	 * printed, and lines keeps whatever was read before the failure.
	 */
	private void loadFile(String fileName)
	{
		URL url;
		InputStream instream = null;
		BufferedReader br;
		InputStreamReader ir;
		try
		{
			lines = new Vector();
			lines.removeAllElements();
			url = new URL(getDocumentBase(), fileName);
			instream = url.openStream();
			// ISO-8859-1 maps each byte to the char of the same value (0 to 255), so the octal
			// character constants match the file's bytes.
			ir = new InputStreamReader(instream, "ISO-8859-1");
			br = new BufferedReader(ir);
			String line;
			while ((line = br.readLine()) != null)
			{
				lines.addElement(line);
			}
		}
		catch (MalformedURLException e)
		{
			System.err.println(e);
		}
		catch (IOException ioe)
		{
			System.out.println("no such file found");
		}
	}

	/**
	 * Feeds each stored line followed by CR and LF. It stops once row reaches maxLines; a line
	 * that starts earlier is still fed completely.
	 */
	private void renderLines(int maxLines)
	{
		int lineIndex = 0;
		int currentLineLength;
		int currentCharIndex;
		while ((lineIndex < lines.size()) && (row < maxLines))
		{
			currentLineLength = ((String)lines.elementAt(lineIndex)).length();
			for(currentCharIndex=0;currentCharIndex<currentLineLength;currentCharIndex++)
			{
				feed(((String)lines.elementAt(lineIndex)).charAt(currentCharIndex));
			}
			feed(CARRIAGE_RETURN);
			feed(LINE_FEED);
			lineIndex++;
		}
	}

	/**
	 * Every step depends on the AnsiFile parameter; without it nothing is allocated and image
	 * stays null.
	 */
	public void init()
	{
		int myMaxLines;
		String paramValue = getParameter(PARAM_ANSI_FILE);
		if (paramValue != null)
		{
			loadFile(paramValue);

			paramValue = getParameter(PARAM_FILE_LINES);
			if (paramValue != null) myMaxLines = Integer.parseInt(paramValue);
			else myMaxLines = 400;

			paramValue = getParameter(PARAM_SAUCE_STATUS);
			if ((paramValue != null) && (paramValue.equals("ON")))
			{
				// The extra line gives room for the row holding the SAUCE record.
				myMaxLines++;
				hasSauce = true;
			}

			paramValue = getParameter(PARAM_DE_ZOOM_FACTOR);
			if (paramValue != null)
			{
				zoom = Integer.parseInt(paramValue);
				if (zoom < 20) zoom = 20;
				if (zoom > 100) zoom = 100;
			} 

			// One spare text row beyond the limit. Example: the default 400 lines gives 401*16
			// pixel rows of 640 bytes, 4,106,240 bytes.
			pixels = new byte[imageWidth*((myMaxLines+1)<<4)];

			int v;
			for(v=0;v<imageWidth*((1+myMaxLines)<<4); v++) { pixels[v] = 0; }

			renderLines(myMaxLines);
			// Cursor moves can push row past the limit; clamping keeps the image height row*16
			// within the buffer.
			if (row > myMaxLines + 1) row = myMaxLines + 1;

			// read and display the title, if defined
			sauceTitle = readSauceTitle();
			if (hasSauce && (row > 0))
			{
				int imagePixel;
				// Fills the last rendered text row with palette index 1 so the title drawn by
				// paint sits on a plain band.
				for (imagePixel=imageWidth*((row-1)<<4);imagePixel<imageWidth*(row<<4);imagePixel++)
				{
					pixels[imagePixel] = 1;
				}
			}
			lines.removeAllElements();
			// Four bits per pixel, 16 entries, with no alpha in the palette.
			colorModel = new IndexColorModel(4, 16, this.getPalette(), 0, false);
			image = createImage(new MemoryImageSource(imageWidth, row<<4, colorModel, pixels, 0, imageWidth));
			pixels = null;
		}
	}

	public void paint(Graphics g)
	{
		// Each cell is scaled with integer division. Example: zoom 50 gives (400/100)*80 = 320
		// pixels wide, and zoom 30 gives 2*80 = 160.
		g.drawImage(image, 0, 0, (zoom<<3)/100 * 80, (zoom<<4)/100 * row, this);
		g.setColor(Color.lightGray);
		// The baseline lies 5 pixels above the bottom of the last text row, at unscaled
		// coordinates.
		if (hasSauce) g.drawString(sauceTitle, 1, (row<<4) - 5);
		return;
	}
}
