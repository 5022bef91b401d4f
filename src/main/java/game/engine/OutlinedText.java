/*
 * Splits a marked-up string into lines, each with its own color, emphasis flag and underline flag,
 * then draws those lines onto a Canvas with one shared Paint. setText fills four parallel arrays
 * of equal length, and drawLines reads them index by index, so they must always be replaced
 * together. draw can first stamp a faded outline by redrawing every line over a square grid of
 * offsets, and then draws the lines once more in their own colors. offsetX and offsetY shift every
 * pass.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

public class OutlinedText {
	public int offsetX = 0;
	public int offsetY = 0;	
	public OutlinedText() {
		getPaint().setSubpixelText(false);
		getPaint().setAntiAlias(true);
		getPaint().setTextSize(10.0f);
		getPaint().setTypeface(Typeface.DEFAULT);
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setTextAlign(Paint.Align.LEFT); 
		getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		setText("");
	}			
	/**
	 * These are parallel per-line arrays, and setText always gives all four the same length, which
	 * drawLines relies on.
	 */
	private String[] lines = null;
	private int[] colors = null;
	private boolean[] emphasized = null;
	private boolean[] underlined = null;
	
	// Draw Cache
	private Paint paint = new Paint();
	private int defaultColor = Color.WHITE;
	private int outlineColor = Color.TRANSPARENT;
	private int outlineWidth = 0;
	private float drawOffset = 0.0f;
	// End Draw Cache
	
	private void drawLines(Canvas c, float x, float y, boolean colorize)
	{
		// Lines stack downward from the baseline at y. An emphasized line does not advance the
		// position, so the next line shares its baseline. An underlined line adds a quarter-line
		// gap, so a spacing of 12 gives 3 extra pixels.
		int lineHeight = (int)getPaint().getFontSpacing();
		int offY = 0;
		for(int l = 0; l < lines.length; l++) {
			// Outline passes pass colorize false, so the outline color set by draw stays in effect
			// for every line.
			if(colorize) paint.setColor(colors[l]);
			c.drawText(lines[l], (float)(((float)offsetX)+x), (float)(((float)offsetY)+((float)offY)+y), getPaint());
			if(!emphasized[l])
				offY += lineHeight;
			if(underlined[l]) {
				offY += lineHeight/4;
			}
		}
	}
	public void draw(Canvas canvas) {
		if(outlineWidth != 0) {
			// Keeps the outline RGB and sets alpha to half the outline alpha divided by the width,
			// because the grid overlaps that often; alpha 255 with width 2 gives 127 / 2 = 63.
			paint.setColor((outlineColor & 0xFFFFFF) + ((((outlineColor >> 24) & 0xFF) >> 1) / outlineWidth << 24));
			// Covers a (2w+1) by (2w+1) square of offsets, so a width of 2 costs 25 passes over
			// all lines.
			for(int dx = -outlineWidth; dx <= outlineWidth; dx++)
				for(int dy = -outlineWidth; dy <= outlineWidth; dy++) {
					drawLines(canvas, ((float)dx+drawOffset), ((float)dy+drawOffset), false);
				}
		}
		// The fill pass then overrides this with each line's stored color inside drawLines.
		paint.setColor(defaultColor);
		drawLines(canvas, 0.0f, 0.0f, true);
	}
	public Paint getPaint() {
		return paint;
	}
	/**
	 * Sets this label's text size.
	 * */
	public void setTextSize(float value)
	{		
		getPaint().setTextSize(value);
	}
	public void setText(String value) {
		
		// Empty text gives zero-length arrays, so draw renders nothing; the constructor starts in
		// this state.
		if(value.length() == 0) {
			lines = new String[0];
			colors = new int[0];
			emphasized = new boolean[0];
			underlined = new boolean[0];
		}
		else {
			// This first pass only counts lines. Each \n or \r, whichever comes first from the
			// current position, ends one, so "\r\n" counts as two breaks.
			int lineCount = 1;
			{
				int nextOccurence1 = 0;
				int nextOccurence2 = 0;
				int previousOccurence = 0;
				
				while(nextOccurence1 != -1) {
					nextOccurence1 = value.indexOf('\n', previousOccurence);
					nextOccurence2 = value.indexOf('\r', previousOccurence);
					
					if(nextOccurence2 != -1) // \r found!
					{
						
						if((nextOccurence2 < nextOccurence1) || (nextOccurence1 == -1))
						{
							// A \r before the next \n ends the line instead.
							nextOccurence1 = nextOccurence2;
						}
					}
					if(nextOccurence1 != -1) {
						lineCount++;
						previousOccurence = nextOccurence1 + 1;
					}
				}
			}
			
			lines = new String[lineCount];
			colors = new int[lines.length];
			emphasized = new boolean[lines.length];
			underlined = new boolean[lines.length];
			colors[0] = defaultColor;
			
			if(lines.length > 0)
			{
				int nextSegPos = 0;
				int previousSegPos = 0;
				int nextSegPos2 = 0;
				int segCount = 0;
				
				while(nextSegPos != -1)
				{
					// Decode hex-color command character.
					int cleanCommandPos = 0;
					cleanCommandPos = value.indexOf('^', previousSegPos);
					// A segment starting with '^' takes the next eight hex digits as an ARGB
					// color, so "^FFFF0000Hi" gives 0xFFFF0000 and the text "Hi". Fewer digits or
					// non-hex digits make substring or parseLong throw. The mask and cast keep all
					// 32 bits, including alphas above 0x7F.
					if(cleanCommandPos == previousSegPos)
					{
						cleanCommandPos++;
						long mLong = Long.parseLong(value.substring(cleanCommandPos, cleanCommandPos+8),16);
						mLong = mLong & 0xFFFFFFFFL;
						colors[segCount] = (int)mLong;
						// Skips the caret and its eight digits.
						previousSegPos += 9;
					} else
						colors[segCount] = defaultColor;
					
					nextSegPos = value.indexOf('\n', previousSegPos);
					nextSegPos2 = value.indexOf('\r', previousSegPos);

					if(nextSegPos2 != -1) // \r found!
					{
						if((nextSegPos2 < nextSegPos) || (nextSegPos == -1)) {
							// A \r before the next \n ends the line instead.
							nextSegPos = nextSegPos2;
							// A line ended by \r is flagged underlined. So "a\r\nb" gives "a"
							// underlined, then a " " line for the empty span before \n, then "b".
							underlined[segCount] = true;
						} else {
							underlined[segCount] = false;
						}
					} else {
						underlined[segCount] = false;
					}
					

					if(nextSegPos != -1) { 
						// Empty segments become a single space, so every slot holds a non-empty
						// string.
						if(nextSegPos <= previousSegPos)
							lines[segCount] = " ";
						else
							lines[segCount] = value.substring(previousSegPos, nextSegPos);
						// Any '~' marks the line emphasized and drops its first and last
						// characters, so "~Title~" draws as "Title".
						if(lines[segCount].indexOf('~', 0) != -1) {
							emphasized[segCount] = true;
							lines[segCount] = lines[segCount].substring(1, lines[segCount].length()-1);
						} else
							emphasized[segCount] = false;
						segCount++;
						previousSegPos = nextSegPos + 1;
					} else {
						// The loop ends on this final segment. Text that ends in a break leaves a
						// trailing " " line, which matches the count from the first pass.
						if(previousSegPos != value.length()) {
							lines[segCount] = value.substring(previousSegPos, value.length());
							if(lines[segCount].indexOf('~', 0) != -1) {
								emphasized[segCount] = true;
								lines[segCount] = lines[segCount].substring(1, lines[segCount].length()-1);
							}
						} else {
							lines[segCount] = " ";
						}
					}
				}
			} 
			else lines[0] = value;
		}
	}
	
}
