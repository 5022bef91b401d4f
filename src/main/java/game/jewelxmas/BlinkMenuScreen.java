/*
 * Draws a menu backdrop: while a 1.5 s timer runs, only element 1 is drawn as it fades, and
 * afterwards every element is drawn. onLoaded appends one glow sprite per blinkPoints entry, so
 * onTick reaches sprite i as element i + 2. setAnimating turns their twinkle on or off.
 */
package game.jewelxmas;

import android.graphics.Canvas;
import android.graphics.Point;

import game.engine.BaseLayer;
import game.engine.FrameSprite;
import game.engine.GameView;
import game.engine.Scene;

public class BlinkMenuScreen extends Scene {
	
	private float fadeTime = 1.5f;
	private float wavePhase = 0;	
	
	private static final Point[] blinkPoints = new Point[] {
		new Point(52,10),
		new Point(80,25),
		new Point(97,13),
		new Point(92,43),
		new Point(23,215),
		new Point(50,183),
		new Point(11,306),
		new Point(40,234),
		new Point(96,351),
		new Point(106,330),
		new Point(52,356),
		new Point(79,426),
		new Point(11,421),
		new Point(73,196),
		new Point(27,105),
		new Point(50,122),
		new Point(43,81),
		new Point(188,64),
		new Point(134,63),
		new Point(59,265),
		new Point(70,278),	
		new Point(116,25),
		new Point(130,10),
		new Point(145,11),
		new Point(140,24),
		new Point(167,25),
		new Point(186,16),
		new Point(196,26),
		new Point(216,20),
		new Point(229,12),
		new Point(207,18),
		new Point(239,27),
		new Point(117,79)
	};
	
	public void setAnimating(boolean animate) {
		animating = animate;
		if (!animating) {
			setVisibleAll(false);
			getElement(0).setEnabled(true);			   		
		} else { 
			setVisibleAll(true);			
		}
	}
	
	private boolean animating = false;
	
	@Override
	public void onLoaded() {
		for (int i = 0; i < blinkPoints.length; ++i) {
			BaseLayer blink = new FrameSprite("blink" + i, "img/menu/blink01.png"); 			  			
			// SCREEN blending only brightens the pixels beneath.
			blink.getPaint().setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN));
			blink.setPosition(blinkPoints[i].x, blinkPoints[i].y);
			blink.setEnabled(false);
			addElement(blink);
		}
	}
	
	@Override
	public void draw(Canvas c) {
		if (fadeTime > 0) {
			c.drawColor(0);
			getElement(1).draw(c);
		} else {
			if (!GameState.isShowingHelp) {
				// Once the fade ends, element 1 is switched off unless help is showing.
				getElement(1).setEnabled(false);			
			}											
			drawAll(c);			
		} 
	}

	@Override
	public void onTick(float dt) {
		
		if (animating) {
			wavePhase += 3 * dt;
			for (int i = 0; i < blinkPoints.length; ++i) {
				// Each sprite gets its own frequency: i = 1 gives 1.8 + 13 * 0.03 = 2.19, and i =
				// 8 gives 104 % 100 = 4, so 1.92. A positive sine shows the sprite with that value
				// as its first color component.
				float phase = (float)Math.sin((wavePhase + i) * (1.8f + (i * 13 % 100) * 0.03f));
				getElement(i + 2).setEnabled(phase > 0);
				if (phase > 0) {
					getElement(i + 2).setColor(phase, 1, 1, 1);
				}				
			}				
		}
		
		fadeTime -= dt;		
		if (fadeTime >= 0) {
			// Stays 1 until fadeTime falls below 0.375, then drops linearly, so 0.1875 gives 0.5.
			getElement(1).setColor(Math.min(1, (fadeTime / 1.5f) * 4.0f), 1, 1, 1);
		}	
	}

	@Override
	public boolean onEvent(GameView.InputEvent e) {
		return false;
	}

	@Override
	public void onStart() {
	}

}
