package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import game.jewelxmas.GameState;

/**
 * Abstract base for pixel-based layers. A layer has color and transformation information
 * like position, scaling, rotation and skew, which can be set instantly, tweened or driven by generators.
 */
public abstract class BaseLayer{
	/**
	 * Indices match BLEND_MODE_NAMES. Name 16, "None", has no entry here and is handled in
	 * setBlendMode.
	 */
	private static final Xfermode[] BLEND_MODES = new Xfermode[] {
		new PorterDuffXfermode(PorterDuff.Mode.CLEAR),
		new PorterDuffXfermode(PorterDuff.Mode.SRC),				
		new PorterDuffXfermode(PorterDuff.Mode.DST),
		new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER),
		new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),				
		new PorterDuffXfermode(PorterDuff.Mode.SRC_IN),		
		new PorterDuffXfermode(PorterDuff.Mode.DST_IN),	
		new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT),
		new PorterDuffXfermode(PorterDuff.Mode.DST_OUT),				
		new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),
		new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
		new PorterDuffXfermode(PorterDuff.Mode.XOR),
		new PorterDuffXfermode(PorterDuff.Mode.DARKEN),
		new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN),
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
		new PorterDuffXfermode(PorterDuff.Mode.SCREEN)	
	};	
	public static final String[] BLEND_MODE_NAMES = {
		"Clear", "Src", "Dst", "SrcOver", "DstOver", "SrcIn", "DstIn", "SrcOut", "DstOut", "SrcATop", "DstATop",
		"Xor", "Darken","Lighten","Multiply", "Screen", "None"	
	};
	public interface PositionGenerator {
		public float[] nextPosition(float dt, float x, float y);
	}
	
	public interface AngleGenerator {
		public float[] nextAngle(float dt, float angle);
	}
		
	public interface ColorGenerator {
		public float[] nextColor(float dt, float a, float r, float g, float b);
	}
	
	/**
	 * Each track writes straight into the matching array below, so stepping a track changes the
	 * layer state directly.
	 */
	protected EasedValue rotationTrack;
	protected EasedValue positionTrack;
	protected EasedValue scaleTrack;
	protected EasedValue skewTrack;
	protected EasedValue colorTrack;
	/** Whether this layer is enabled. */
	private boolean enabled = true;
	private PositionGenerator positionGen = null;
	private AngleGenerator angleGen = null;
	private PositionGenerator scaleGen = null;
	private PositionGenerator skewGen = null;
	private ColorGenerator colorGen = null;
	private float depth = -1;
	protected boolean identity = true;
	private float[] rotation = new float[] {0};
	private float[] position = new float[] {0,0};
	private float[] scale = new float[] {1,1};
	private float[] skew = new float[] {0,0};
	private float[] color = new float[] {1,1,1,1};
	private float[] pivot = new float[] {0,0};
	
	
		
	
	protected int width = 0;
	protected int height = 0;
	private Matrix matrix = new Matrix();
	protected Paint paint = new Paint();
	private String name;
	private float prevX = 0;
	private float prevY = 0;
	private float deltaX = 0;
	private float deltaY = 0;
	private float deltaR = 0;
	private float deltaG = 0;
	private float deltaB = 0;
	private float deltaA = 0;
	private float offsetX = 0;
	private float offsetY = 0;
		
	public BaseLayer(String name) {
		this.name = name;
		matrix.reset();
		this.rotationTrack = new EasedValue(rotation);
		this.positionTrack = new EasedValue(position);
		this.scaleTrack = new EasedValue(scale);
		this.skewTrack = new EasedValue(skew);
		this.colorTrack = new EasedValue(color);
		// Pushes the default opaque white into the paint before the first draw.
		applyColor();
	}

	public abstract void release();
	
	/**
	 * Draws the layer on the passed canvas.
	 * @param canvas The canvas to draw on
	 */
	public abstract void draw(Canvas canvas);

	/**
	 * Translation is ignored, so a moved layer with no scale, rotation or skew still counts as
	 * identity.
	 */
	private boolean checkIdentity() {
		return (this.scale[0] == 1 && this.scale[1] == 1 && this.rotation[0] == 0 && this.skew[0] == 0 && this.skew[1] == 0);
	}
	/**
	 * Sets the pivot point (center of scale/rotate transformation), default is the
	 * object's origin on (0,0).
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 */
	public void setPivot(float x, float y) {
		if(pivot[0] == x && pivot[1] == y) return;
		pivot[0] = x;
		pivot[1] = y;		
		updateMatrix();
	}		
	
	
	/**
	 * Sets the layer's position instantly (without time-transition).
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 */
	public void setPosition(float x, float y) {		
		// Compares against the track value, which mirrors position. animateTo with zero duration
		// writes position immediately.
		if(positionTrack.value[0] == x && positionTrack.value[1] == y) return;
		positionTrack.animateTo(0, x, y);
		updateMatrix();
	}		
	
	/**
	 * Changes the layer's position with a transition.
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 * @param duration the transition's duration
	 */
	public void tweenPosition(float x, float y, float duration) {
		tweenPositionWithEasing(x, y, duration, 0);
	}		
	
	/**
	 * Changes the layer's position with a transition and an interpolation type.
	 * @param x the new x coordinate
	 * @param y the new y coordinate
	 * @param duration the transition's duration
	 * @param interpolation the type of interpolation, as used by {@link EasedValue#setEasing(int)}.
	 */
	public void tweenPositionWithEasing(float x, float y, float duration, int interpolation) {
		positionTrack.setEasing(interpolation);
		positionTrack.animateTo(duration, x, y);
	}		
	
	/**
	 * Sets a generator for the layer's position. Each frame, the generator will be executed and
	 * the generated position will be added to the layer's position. To stop it, use null.
	 * @param generator An object instance of a class implementing {@link PositionGenerator}, or null
	 */
	public void setPositionGenerator(Object generator) {
		// A non-generator object is logged and rejected, and any previous generator stays in
		// place.
		if(generator == null || generator instanceof PositionGenerator) {
			this.positionGen = (PositionGenerator)generator;
		} else {
			GameState.logInfo(generator.getClass().getName() + " is not allowed here as posGen!");
		}
	}
	
	/**
	 * Sets the layer's rotation instantly (without time-transition). 
	 * @param degree the new rotation angle in degrees
	 */
	public void setRotation(float degree) {		
		if(rotationTrack.value[0] == degree) return;
		rotationTrack.animateTo(0, degree);
		updateMatrix();
	}		
	
	/**
	 * Changes the layer's rotation angle with a transition.
	 * @param degree the new rotation angle in degrees
	 * @param duration the transition's duration
	 */
	public void tweenRotation(float degree, float duration) {
		tweenRotationWithEasing(degree, duration, 0);
	}		
	
	/**
	 * Changes the layer's rotation angle with a transition and an interpolation type.
	 * @param x the new rotation angle in degrees
	 * @param duration the transition's duration
	 * @param interpolation The type of interpolation, as used by {@link EasedValue#setEasing(int)}.
	 */
	public void tweenRotationWithEasing(float x, float duration, int interpolation) {
		rotationTrack.setEasing(interpolation);
		rotationTrack.animateTo(duration, x);
	}		
	
	
	/**
	 * Sets the layer's scale instantly (without time-transition). 
	 * @param scaleX the new scaling factor on the x-axis
	 * @param scaleY the new scaling factor on the y-axis 
	 */
	public void setScale(float scaleX, float scaleY) {		
		if(scaleTrack.value[0] == scaleX && scaleTrack.value[1] == scaleY) return;
		scaleTrack.animateTo(0, scaleX, scaleY);
		updateMatrix();
	}		
	
	/**
	 * Changes the layer's scale with a transition.
	 * @param scaleX the new scaling factor on the x-axis
	 * @param scaleY the new scaling factor on the y-axis 
	 * @param duration the transition's duration
	 */
	public void tweenScale(float scaleX, float scaleY, float duration) {
		tweenScaleWithEasing(scaleX, scaleY, duration, 0);
	}		
	
	/**
	 * Changes the layer's scale with a transition and a specific type of interpolation.
	 * @param scaleX the new scaling factor on the x-axis
	 * @param scaleY the new scaling factor on the y-axis 
	 * @param duration the transition's duration
	 * @param interpolation The type of interpolation, as used by {@link EasedValue#setEasing(int)}.
	 */
	public void tweenScaleWithEasing(float scaleX, float scaleY, float duration, int interpolation) {
		scaleTrack.setEasing(interpolation);
		scaleTrack.animateTo(duration, scaleX, scaleY);
	}		
	
	/**
	 * Enables or disables the layer.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the draw depth of this layer. Default is -1.
	 */
	public final void setDepth(float depth) {
		this.depth = depth;
	}
	
	/**
	 * Returns the draw depth set by {@link #setDepth(float)}, -1 by default.
	 */
	public final float getDepth() {
		return depth;
	}
		

	/**
	 * Order matters: scale about the pivot, then skew about the origin, then rotate about the
	 * pivot, then translate.
	 */
	public void updateMatrix() {
		matrix.reset();
		matrix.setScale(scale[0], scale[1], pivot[0], pivot[1]);
		matrix.postSkew(skew[0],skew[1]);
		matrix.postRotate(rotation[0],pivot[0], pivot[1]);
		matrix.postTranslate(position[0], position[1]);
		this.identity = checkIdentity();
	}

	/**
	 * Fills color components of the paint from the current color components.
	 */
	public void applyColor() {
		// Components are scaled to 0..255, truncated and clamped. For example, 1.2 becomes 306 and
		// is capped at 255, and 0.5 becomes 127.5 and truncates to 127.
		float a = color[0] * 255; int ai = (int)a; if (ai > 255) ai = 255; if (ai < 0) ai = 0;
		float r = color[1] * 255; int ri = (int)r; if (ri > 255) ri = 255; if (ri < 0) ri = 0;
		float g = color[2] * 255; int gi = (int)g; if (gi > 255) gi = 255; if (gi < 0) gi = 0;
		float b = color[3] * 255; int bi = (int)b; if (bi > 255) bi = 255; if (bi < 0) bi = 0;
		// color holds alpha, red, green and blue, in that order
		paint.setARGB(ai,ri,gi,bi);
	}

	/**
	 * Returns the layer's paint.
	 */
	public Paint getPaint() {
		return paint;
	}
	
	/**
	 * Returns the layer's transformation matrix.
	 */
	public Matrix getMatrix() {
		return matrix;
	}
		
	/**
	 * Convenience method, returns x coordinate of layer (in pixels).
	 */
	public float getX() {
		return position[0];
	}

	/**
	 * Convenience method, returns y coordinate of layer (in pixels).
	 */
	public float getY() {
		return position[1];
	}
	
	/**
	 * Convenience method, returns x coordinate of layer including effects of 
	 * position generator(in pixels).
	 */
	public float getDrawX() {
		return position[0] + this.offsetX;
	}

	/**
	 * Convenience method, returns y coordinate of layer including effects of
	 * position generator (in pixels).
	 */
	public float getDrawY() {
		return position[1] + this.offsetY;
	}
	
	/**
	 * Returns the layers's name as specified in the constructor.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns true if the color is being changed by a transition.
	 */
	public boolean isColorAnimating() {
		return colorTrack.isRunning();
	}
	
	/**
	 * Returns true if, at the last matrix update, scale was 1 and rotation and skew were 0.
	 */
	public boolean isIdentity() {
		return identity;
	}
	
	/**
	 * Returns true if the layer is enabled. If you haven't changed this property yet, the layer is enabled.
	 */
	public boolean isEnabled() {
		return enabled;		
	}

	/**
	 * Updates all time-based properties of this layer like colors, scale or rotation.
	 * @param dt time since last update
	 */
	public void update(float dt) {
		// Once any change counts as significant, the tracks after it are stepped without
		// measuring, because the matrix will be rebuilt anyway.
		boolean applied = false;
		boolean moved = false;
		offsetX = 0;
		offsetY = 0;						
		if(rotationTrack.isRunning()) {
			prevX = rotationTrack.value[0];
			rotationTrack.step(dt);								
			deltaX = prevX - rotationTrack.value[0];
			// Rotation changes of 0.05 degrees or less do not trigger a matrix rebuild.
			applied =  deltaX < -0.05 || deltaX > 0.05;
		}
		
		if(positionTrack.isRunning()) {
			if(!applied) {
				prevX = positionTrack.value[0];
				prevY = positionTrack.value[1];
				positionTrack.step(dt);									
				deltaX = prevX - positionTrack.value[0];
				deltaY = prevY - positionTrack.value[1];
				// Any move rebuilds the matrix, so a slow tween of under one pixel a frame still
				// shows.
				applied = deltaX != 0 || deltaY != 0;
			} else {
				positionTrack.step(dt);
			}
		}						
		
		if(scaleTrack.isRunning()) {
			if(!applied) {
				prevX = scaleTrack.value[0];
				prevY = scaleTrack.value[1];
				scaleTrack.step(dt);									
				deltaX = prevX - scaleTrack.value[0];
				deltaY = prevY - scaleTrack.value[1];
				// Scale needs a change above 0.0001 on either axis to count.
				applied = deltaX < -0.0001 || deltaX > 0.0001 || deltaY < -0.0001 || deltaY > 0.0001;
			} else {
				scaleTrack.step(dt);
			}
		}						
		
		if(skewTrack.isRunning()) {
			if(!applied) {
				prevX = skewTrack.value[0];
				prevY = skewTrack.value[1];
				skewTrack.step(dt);									
				deltaX = prevX - skewTrack.value[0];
				deltaY = prevY - skewTrack.value[1];
				applied = deltaX < -0.0001 || deltaX > 0.0001 || deltaY < -0.0001 || deltaY > 0.0001;
			} else {
				skewTrack.step(dt);
			}
		}						
		
		// prevX, prevY, deltaX and deltaY are reused here to hold the four old color components.
		if(colorTrack.isRunning()) {									
			prevX = colorTrack.value[0];
			prevY = colorTrack.value[1];
			deltaX = colorTrack.value[2];
			deltaY = colorTrack.value[3];
			colorTrack.step(dt);															
			deltaR = prevX - colorTrack.value[0];
			deltaG = prevY - colorTrack.value[1];
			deltaB = deltaX - colorTrack.value[2];
			deltaA = deltaY - colorTrack.value[3];
			// Any change refreshes the paint, so a slow fade of under one 0..255 step a frame still
			// shows.
			if(deltaR != 0 || deltaG != 0 || deltaB != 0 || deltaA != 0) {
				applyColor();												
			}
		}
		float[] c; 
		if(this.positionGen != null) {
			// A generator that throws is logged and removed, so one failure stops it for good.
			try {
				c = this.positionGen.nextPosition(dt, position[0], position[1]);
				if(c.length >= 2) {									
					// The position generator returns an offset that is added to the position. The
					// angle, scale and skew generators return absolute values instead.
					if(c[0] != 0 || c[1] != 0) {
						prevX = position[0];
						prevY = position[1];
						position[0] += c[0];
						position[1] += c[1];
						this.offsetX = c[0];
						this.offsetY = c[1];
						moved = true;
						applied = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.positionGen = null;
			}								
		}
		if(this.angleGen != null) {
			try {
				c = this.angleGen.nextAngle(dt, this.rotation[0]);
				if(c.length >= 1) {
					if(c[0] != this.rotation[0]) {
						this.rotation[0] = c[0];
						applied = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.angleGen = null;
			}								
		}
		if(this.scaleGen != null) {
			try {
				c = this.scaleGen.nextPosition(dt, scale[0], scale[1]);
				if(c.length >= 2) {									
					if(c[0] != scale[0] || c[1] != scale[1]) {
						scale[0] = c[0];
						scale[1] = c[1];
						applied = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.scaleGen = null;
			}								
		}
		if(this.skewGen != null) {
			try {
				c = this.skewGen.nextPosition(dt, skew[0], skew[1]);
				if(c.length >= 2) {									
					if(c[0] != skew[0] || c[1] != skew[1]) {
						skew[0] = c[0];
						skew[1] = c[1];
						applied = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.skewGen = null;
			}								
		}			
		if(this.colorGen != null) {
			try {
				c = this.colorGen.nextColor(dt, color[0], color[1], color[2], color[3]);										
				if(c.length >= 4) {
					deltaR = c[0] - color[0];
					deltaG = c[1] - color[1];
					deltaB = c[2] - color[2];
					deltaA = c[3] - color[3];
					if(deltaR < -0.003 || deltaR > 0.003 || deltaG < -0.003 || deltaG > 0.003 || deltaB < -0.003 || deltaB > 0.003 || deltaA < -0.003 || deltaA > 0.003) {
						for (int i = 0; i < 4; i++) {
							color[i] = c[i];
						}
						applyColor();									
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.colorGen = null;
			}								
		}
		// moved implies applied, so the base position is always restored whenever an offset was
		// added.
		if(applied) {			
			updateMatrix();
			if(moved) {
				// the generator offset only goes into the matrix; restore the base position
				position[0] = prevX;
				position[1] = prevY;				
			}
		}
		onUpdate(dt);		
	}
	
	
	
	/**
	 * Sets the colorization for this layer instantly. Values can range from 0 to 1.
	 */
	public void setColor(float a, float r, float g, float b) {
		// Compares against color, which colorTrack also writes to, so a running color tween can
		// make this call return early.
		if(color[0] == a && color[1] == r && color[2] == g && color[3] == b) {
			return;
		}
		colorTrack.animateTo(0, a, r, g, b);		
		applyColor();
	}
	
	/**
	 * Changes the colorization for this layer with a transition. Values can range from 0 to 1.
	 */
	public void tweenColor(float a, float r, float g, float b, float duration) {
		tweenColorWithEasing(a, r, g, b, duration, 0);
	}	
	
	/**
	 * Changes the colorization for this layer with a transition. Values can range from 0 to 1.
	 * @param interpolation The type of interpolation, as used by {@link EasedValue#setEasing(int)}.
	 */
	public void tweenColorWithEasing(float a, float r, float g, float b, float duration, int interpolation) {
		colorTrack.setEasing(interpolation);
		colorTrack.animateTo(duration, a, r, g, b);
	}
	
	/**
	 * Sets a generator for the layer's color. Each frame, the generator will be executed and
	 * the generated color will replace the current color.
	 * @param colorGenerator An object instance of a class implementing {@link ColorGenerator}, or null
	 */
	public void setColorGenerator(Object colorGenerator) {
		if(colorGenerator == null || colorGenerator instanceof ColorGenerator) {
			this.colorGen = (ColorGenerator)colorGenerator;
		} else {
			GameState.logInfo(colorGenerator.getClass().getName() + " is not allowed here as colorGen!");
		}					
	}
	
	/**
	 * Returns the width of one frame of this layer.
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Returns the height of one frame of this layer.
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Sets the blend mode for this layer, an index into {@link #BLEND_MODE_NAMES}.
	 */
	public void setBlendMode(int mode) {
		// 16 is "None": no transfer mode
		if(mode == 16) {
			paint.setXfermode(null);
		} else {
			// mode must be between 0 and 15 here. Any other value outside 0..16 throws
			// ArrayIndexOutOfBoundsException.
			paint.setXfermode(BLEND_MODES[mode]);
		}
	}
	
	/**
	 * Called at the end of each update.
	 * @param dt Time since last update
	 */
	public void onUpdate(float dt) {
		
	}
		
	/**
	 * Returns the bitmap this layer draws, or null.
	 */
	public abstract Bitmap getBitmap();
}
