/*
 * A BaseLayer that draws either several lines of text split on \n or an integer held in a char
 * buffer, using the layer's Paint. setText and setNumber switch between the two modes through
 * showNumber, and the last call wins. When the layer's transform is identity, draw renders at the
 * layer's draw position; otherwise it renders at the origin under the layer matrix.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TextLabel2 extends BaseLayer {
	
	private String[] lines = null;
	private boolean showNumber = false;
	private int digitCount = 0;
	/**
	 * Reused buffer for setNumber; only the first digitCount characters are drawn.
	 */
	private char[] digits = new char[20]; 
	
	public TextLabel2(String name, String initialText)
	{
		super(name);
		
		// setText does not touch the Paint, so splitting the text before configuring the Paint is
		// harmless.
		setText(initialText);
		
		getPaint().setSubpixelText(false);
		getPaint().setAntiAlias(false);
		getPaint().setTextSize(10.0f);
		getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	public void setTypeface(Typeface typeface)
	{
		getPaint().setTypeface(typeface);
	}
	
	public void loadTypeface(String location)
	{
		String fullPath = location;
		Typeface nextTypeface = null;
		// An empty location leaves the current typeface in place; assets are looked up through the
		// game's main activity.
		if(fullPath.length() > 0)
			nextTypeface = Typeface.createFromAsset(game.jewelxmas.GameState.mainActivity.getAssets(), fullPath);
		if(nextTypeface != null)
			setTypeface(nextTypeface);
	}

	
	public void setTextSize(float value)
	{		
		getPaint().setTextSize(value);
	}
	
	public void setNumber(int value)
	{
		// The returned count bounds the range that draw reads from the buffer, and numbers are
		// drawn straight from these chars without building a String.
		digitCount = ByteCodec.intToChars(value, digits);
		showNumber = true;
	}
	
	public void setText(String value)
	{
		if(value.length() == 0)
			lines = new String[0];
		else if(value.length() == 0)
			lines = new String[0];
		else {
			// Counts only \n; this label has no \r, color or '~' markup.
			int lineCount = 1;
			{
				int nextOccurence = 0;
				int previousOccurence = 0;
				
				while(nextOccurence != -1) {
					nextOccurence = value.indexOf('\n', previousOccurence);
					
					if(nextOccurence != -1) {
						lineCount++;
						previousOccurence = nextOccurence + 1;
					}
				}
			}
			
			lines = new String[lineCount];
			
			// A single line is stored as-is. With several lines, empty spans become " " and text
			// ending in \n gets a trailing " " line.
			if(lines.length > 1)
			{
				int nextSegPos = 0;
				int previousSegPos = 0;
				int segCount = 0;
				
				while(nextSegPos != -1)
				{
					nextSegPos = value.indexOf('\n', previousSegPos);
					if(nextSegPos != -1) { 
						if(nextSegPos <= previousSegPos)
							lines[segCount] = " ";
						else
							lines[segCount] = value.substring(previousSegPos, nextSegPos);
						segCount++;
						previousSegPos = nextSegPos + 1;
					} else {
						if(previousSegPos != value.length()) {
							lines[segCount] = value.substring(previousSegPos, value.length());
						} else {
							lines[segCount] = " ";
						}
					}
				}
			} 
			else lines[0] = value;
		}
		// Setting any text switches the label back out of number mode.
		showNumber = false;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(!isEnabled()) return;
		if(isIdentity()) {
			if(!showNumber) {
				int lineHeight = (int)getPaint().getFontSpacing();
				for(int line = 0; line < lines.length; line++)
					canvas.drawText(lines[line], (float)getDrawX(), (float)getDrawY()+(float)(line * lineHeight), getPaint());
			} 
            else
            	canvas.drawText(digits, 0, digitCount, (float)getDrawX(), (float)getDrawY(), getPaint());
		}
		else {
			canvas.save();
			// setMatrix replaces the canvas matrix rather than concatenating onto it, and restore
			// brings the previous one back; lines are drawn from the local origin.
			canvas.setMatrix(getMatrix());
			if(!showNumber) {
				int lineHeight = (int)getPaint().getFontSpacing();
				for(int line = 0; line < lines.length; line++)
					canvas.drawText(lines[line], 0.0f, (float)(line * lineHeight), getPaint());
			} 
			else
				canvas.drawText(digits, 0, digitCount, 0.0f, 0.0f, getPaint());
			canvas.restore();
		}
	}
	
	/**
	 * Nothing to free, since the label holds no bitmap.
	 */
	@Override
	public void release()
	{
	}
	
	// Text labels have no backing bitmap.
	@Override
	public Bitmap getBitmap()
	{
		return null;
	}
}
