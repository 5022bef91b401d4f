/*
 * Draws a button-like sprite with a line of text on top, using a separate paint whose alpha
 * follows the sprite's. A touch starts a 0.3 s highlight that selects frame 1 and nudges the text
 * down a pixel. When onUpdate runs that timer out it sets expired, which consumeExpired reports
 * once.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import game.engine.GameView.InputEvent;
import game.jewelxmas.GameState;

public class TextLabel extends Widget {
	
	private boolean highlighted = false;
	private String text = null;
	private Paint paint2 = null;
	private Point offset = new Point(0, 0);
	/**
	 * Added to offset while highlighted, moving the text one pixel down.
	 */
	private Point pressedOffset = new Point(0, 1);
	private float highlightTimeLeft = 0;
	public boolean expired = false;
	public boolean animate = true; 
	
	public TextLabel(String name, String image, int x, int y, String text) {
		
		super(name, image, x, y);
		
		this.text = text;
		paint2 = new Paint();
		paint2.setSubpixelText(true);
		paint2.setAntiAlias(true);
        paint2.setTextSize(10f);
        paint2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        // Text starts as opaque white, size 10, serif; draw later replaces the alpha.
        setColorArgb(1, 1, 1, 1);
	}
	
	public boolean hitTest(InputEvent event) {
		if(!super.hitTest(event)) return false;
		// Only a new highlight returns true; hits during a running 0.3 s highlight are ignored.
		if(event.type == 4 && !highlighted) {
			highlighted = true;
			highlightTimeLeft = 0.3f;
			return true;
		}
		return false;
	}
	
	/**
	 * One-shot: true once per finished highlight, so callers can act on a tap after the press
	 * frame has shown.
	 */
	public boolean consumeExpired() {
		if(expired) {
			expired = false;
			return true;
		}
		return false;
	}
	
	public void setOffset(int x, int y) {
		offset.x = x;
		offset.y = y;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setTextSize(float size) {
		paint2.setTextSize(size);
	}
	
	public void draw(Canvas canvas) {
		
		if(!isEnabled()) return;
		
		// With a non-identity transform the text is drawn under the sprite's matrix at offset from
		// its origin; otherwise it is drawn at the absolute draw position plus offset.
		if(!isIdentity()) {
			
			if(getBitmap() != null) {
				if(animate) {
					if(!highlighted) {
						// Frame 0 is normal and 1 highlighted; frame 2 is used for a
						// non-interactive label only when the sheet has more than two frames.
						if(!isInteractive() && getFrameCount() > 2) {
							setFrame(2);
						}
						else {
							setFrame(0);
						}
					}
					else {
						setFrame(1);	
					}	
				}

				super.draw(canvas);
			}
		
			canvas.save();
			// setMatrix replaces the canvas matrix rather than concatenating with it, so save and
			// restore keep it from leaking into later draws.
			canvas.setMatrix(getMatrix());
			
			int parentAlpha = getPaint().getAlpha();
			if(isInteractive()) {
				if(paint2.getAlpha() != parentAlpha) {
					paint2.setAlpha(parentAlpha);
				}
			}
			else {
				// Non-interactive text gets half the sprite's alpha, e.g. 200 becomes 100; this
				// overrides any alpha set through setColorArgb or setTextColor.
				if(paint2.getAlpha() != parentAlpha / 2) {
					paint2.setAlpha(parentAlpha / 2);
				}	
			}
			
			if(text != null) {
				if(!highlighted) {
					canvas.drawText(text, offset.x, offset.y, paint2);
				}
				else {
					canvas.drawText(text, offset.x + pressedOffset.x, offset.y + pressedOffset.y, paint2);
				}
			}
			
			canvas.restore();			
		}
		else {
		
            if(getBitmap() != null) {
                if(animate) {
                    if(!highlighted) {
                        if(!isInteractive() && getFrameCount() > 2) {
                            setFrame(2);
                        }
                        else {
                            setFrame(0);
                        }
                    }
                    else {
                        setFrame(1);
                    }
                }

                super.draw(canvas);
            }

			int parentAlpha = getPaint().getAlpha();
			if(isInteractive()) {
				if(paint2.getAlpha() != parentAlpha) {
					paint2.setAlpha(parentAlpha);
				}
			}
			else {
				if(paint2.getAlpha() != parentAlpha / 2) {
					paint2.setAlpha(parentAlpha / 2);
				}	
			}
			
			if(text != null) {
				if(!highlighted) {
					canvas.drawText(text, getDrawX() + offset.x, getDrawY() + offset.y, paint2);
				}
				else {
					canvas.drawText(text, getDrawX() + offset.x + pressedOffset.x, getDrawY() + offset.y + pressedOffset.y, paint2);
				}
			}
			
		}
		
	}
	
	public void setColorArgb(float a, float r, float g, float b) {
        // Each 0..1 component is scaled to 0..255, truncated and clamped: 0.5 gives 127, 1.2 gives
        // 255, -0.1 gives 0.
        int alpha = (int)(255 * a);
        if(alpha > 255) alpha = 255;
        if(alpha < 0) alpha = 0;
        int red = (int)(255 * r);
        if(red > 255) red = 255;
        if(red < 0) red = 0;
        int green = (int)(255 * g);
        if(green > 255) green = 255;
        if(green < 0) green = 0;
        int blue = (int)(255 * b);
        if(blue > 255) blue = 255;
        if(blue < 0) blue = 0;
		paint2.setARGB(alpha, red, green, blue);
	}
	
	public void setTextColor(int color) {
		paint2.setColor(color);
	}
	
	public void setTypeface(Typeface typeface) {
		paint2.setTypeface(typeface);
	}
	
	public void loadTypeface(String path) {
        Typeface tf = null;
        // An empty path keeps the current typeface.
        if (path.length() > 0)
            tf = Typeface.createFromAsset(GameState.mainActivity.getAssets(), path);
        if (tf != null) {
            setTypeface(tf);
        }
	}
	
	public void onUpdate(float dt) {
		super.onUpdate(dt);
		// Zero means no highlight is running; e.g. with dt 0.016 the 0.3 s timer ends on the 19th
		// update.
		if(highlightTimeLeft != 0) {
			highlightTimeLeft -= dt;
			if(highlightTimeLeft <= 0) {
				highlightTimeLeft = 0;
				highlighted = false;
				expired = true;
			}	
		}
	}
	
}
