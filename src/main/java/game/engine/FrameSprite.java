/*
 * Draws one image, one region of an image, or one frame of an animation, using bitmaps taken from
 * GameState.imageCache or created blank. Each constructor resets the fields and then calls a
 * loader, which sets mode, width, height, the cache-backed Frame and the pivot. Afterwards bounds
 * is set to one frame's size, and setClip can later narrow it. setFrame turns a frame index into
 * cell offsets on a single sheet, or into a position in the frames list, and draw reads the result
 * through getBitmap. release hands cache keys back, after which getBitmap yields null and draw
 * does nothing.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Vector;

import game.jewelxmas.GameState;

/**
 * mode 0 is empty, 1 is a single bitmap or a sheet cut at draw time, and 2 is a list of separately
 * loaded frames. width and height hold one frame's size.
 */
public class FrameSprite extends BaseLayer {
	private int mode;
	private Frame frame;
	/**
	 * Used only in mode 2 and null otherwise, so every reader checks mode first.
	 */
	private Vector<Frame> frames;
	/**
	 * Counts the cells on the sheet in mode 1. loadFrames leaves it at 1, so in mode 2 the list
	 * size counts the frames instead.
	 */
	private int frameCount;
	private int framesPerRow;
	/**
	 * Top-left pixel of the current cell within the sheet. setFrame recomputes it and draw reads
	 * it.
	 */
	private int cellOffsetX;
	private int cellOffsetY;
	/**
	 * Kept here so setFrame can reapply the pivot to the base after each cell change.
	 */
	private float pivotX;
	private float pivotY;
	private int frameIndex;
	/**
	 * The part of one frame that a clipped draw copies. It starts as the whole frame and setClip
	 * narrows it.
	 */
	private Rect bounds;
	public boolean clipped;
	/**
	 * When true, the sheet constructor cuts separate bitmaps (mode 2), and the identity path of
	 * draw skips the cell arithmetic.
	 */
	private boolean tiled;
	
	public FrameSprite(String name,int width,int height,Config format) {
		super(name);
		clipped = false;
		tiled = false;
		mode = 0;
		frame = null;
		frames = null;
		frameCount = 1;
		framesPerRow = 1;
		cellOffsetX = 0;
		cellOffsetY = 0;
		pivotX = 0;
		pivotY = 0;
		frameIndex = 0;
		bounds = new Rect(0,0,0,0);
		// dstRect and srcRect are reused by every draw, so no Rect is allocated per frame.
		dstRect = new Rect();
		srcRect = new Rect();
		createBlank(width,height,format);
		bounds.bottom = height;
		bounds.right = width;
		// Sets the base paint's flags to 0, clearing anti-aliasing and bitmap filtering.
		paint.setFlags(0);
	}
	
	public FrameSprite(String name,String filename) {
		super(name);
		clipped = false;
		tiled = false;
		mode = 0;
		frame = null;
		frames = null;
		frameCount = 1;
		framesPerRow = 1;
		cellOffsetX = 0;
		cellOffsetY = 0;
		pivotX = 0;
		pivotY = 0;
		frameIndex = 0;
		bounds = new Rect(0,0,0,0);
		dstRect = new Rect();
		srcRect = new Rect();
		loadImage(filename,false);
		// A failed load leaves frame null, so bounds stays empty and draw skips the sprite.
		if (getBitmap()!=null) {
			bounds.bottom = getBitmap().getHeight();
			bounds.right = getBitmap().getWidth();
		}
		paint.setFlags(0);
	}
	
	public FrameSprite(String name,String filename,boolean cached) {
		super(name);
		clipped = false;
		tiled = false;
		mode = 0;
		frame = null;
		frames = null;
		frameCount = 1;
		framesPerRow = 1;
		cellOffsetX = 0;
		cellOffsetY = 0;
		pivotX = 0;
		pivotY = 0;
		frameIndex = 0;
		bounds = new Rect(0,0,0,0);
		dstRect = new Rect();
		srcRect = new Rect();
		loadImage(filename,cached);
		if (getBitmap()!=null) {
			bounds.bottom = getBitmap().getHeight();
			bounds.right = getBitmap().getWidth();
		}
		paint.setFlags(0);
	}
	
	public FrameSprite(String name,String filename,int xStart,int yStart,int width,int height,boolean cached) {
		super(name);
		clipped = false;
		tiled = false;
		mode = 0;
		frame = null;
		frames = null;
		frameCount = 1;
		framesPerRow = 1;
		cellOffsetX = 0;
		cellOffsetY = 0;
		pivotX = 0;
		pivotY = 0;
		frameIndex = 0;
		bounds = new Rect(0,0,0,0);
		dstRect = new Rect();
		srcRect = new Rect();
		loadFrame(filename,xStart,yStart,width,height,cached);
		if (getBitmap()!=null) {
			bounds.bottom = getBitmap().getHeight();
			bounds.right = getBitmap().getWidth();
		}
		paint.setFlags(0);
	}
	
	public FrameSprite(String name,String filename,int framesPerRow,int frameCount,boolean cached,boolean tiled) {
		super(name);
		clipped = false;
		mode = 0;
		frame = null;
		frames = null;
		this.frameCount = 1;
		this.framesPerRow = 1;
		cellOffsetX = 0;
		cellOffsetY = 0;
		pivotX = 0;
		pivotY = 0;
		frameIndex = 0;
		bounds = new Rect(0,0,0,0);
		dstRect = new Rect();
		srcRect = new Rect();
		this.tiled = tiled;
		// In mode 2, loadFrames leaves the frameCount field at 1. setPivot then goes straight to
		// the base, and draw paints the current list bitmap whole.
		if (tiled)
			loadFrames(filename,framesPerRow,frameCount,cached);
		else
			loadSheet(filename,framesPerRow,frameCount,cached);
		if (getBitmap()!=null) {
			// width and height already hold one frame's size here, so bounds covers a single cell.
			bounds.bottom = this.height;
			bounds.right = this.width;
		}
		paint.setFlags(0);
	}
	
	/**
	 * The bitmap does not come from the cache, so its Frame key is empty and release hands nothing
	 * back. The loaders fall back to this method at 1x1 when the filename is empty.
	 */
	private void createBlank(int width,int height,Config config) {
		mode = 1;
		this.width = width;
		this.height = height;
		Bitmap image = Bitmap.createBitmap(width,height,config);
		frame = new Frame(image,"",0,0);
		setPivot(frame.bitmap.getWidth()/2.0f,frame.bitmap.getHeight()/2.0f);
	}
	
	/**
	 * Cuts the image into frameCount separate cached regions, row by row and left to right. Bad
	 * counts, an unknown size or an uneven grid leave the list empty. In that case width and
	 * height are never set and getBitmap returns null.
	 */
	private void loadFrames(String filename,int framesPerRow,int frameCount,boolean cached) {
		if (filename.length()==0) {
			createBlank(1,1,Config.ARGB_8888);
			return;
		}
		mode = 2;
		frames = new Vector<Frame>();
		// Load frames
		if ((framesPerRow>0)&&(frameCount>0)&&(framesPerRow<=frameCount)) {
			Point size = GameState.imageCache.getBitmapSize(filename);
			if (size!=null) {
				// Example: framesPerRow 4 and frameCount 10 on a 256x192 image give 3 image rows of
				// 64x64 frames, the last holding 2.
				int imageRows = (int)Math.ceil((double)frameCount/framesPerRow); 
				
				// Both image sides must divide evenly by the grid. For example, a 250-pixel-wide
				// image with framesPerRow 4 is refused and only logged.
				if ((size.x%framesPerRow==0)&&(size.y%imageRows==0)) {
					int frame_w = size.x/framesPerRow;
					int frame_h = size.y/imageRows;
					int current_frames = 0;
					int frame_y = 0;
					for (int i=0;i<imageRows;i++) {
						int frame_x = 0;
						for (int j=0;j<framesPerRow;j++) {
							// The last row may be short, so cells past frameCount are skipped
							// rather than loaded.
							if (current_frames<frameCount) {
								ImageCache.CacheResult result = GameState.imageCache.loadRegion(filename,frame_x,frame_y,frame_w,frame_h,cached);
								Frame f = new Frame(result.bitmap,result.key,frame_x,frame_y);
								frames.add(f);
								frame_x += frame_w;
								current_frames++;
							}
						}
						frame_y += frame_h;
					}
				}
				else {
					GameState.logDebug("Multisprite: wrong frame count (non-null reminder) with '"+filename+"'");
				}
			}
		}
		// Use the first frame's size
		if (frames.size()>0) {
			// The pivot is the first frame's center, and every region is requested at the same
			// frame_w by frame_h.
			setPivot(frames.get(0).bitmap.getWidth()/2.0f,frames.get(0).bitmap.getHeight()/2.0f);
			this.width = frames.get(0).bitmap.getWidth();
			this.height = frames.get(0).bitmap.getHeight();
		}
	}
	
	private void loadSheet(String filename,int framesPerRow,int frameCount,boolean cached) {
		loadImage(filename,cached);
		this.framesPerRow = framesPerRow;
		this.frameCount = frameCount;
		// This must run after loadImage, which resets framesPerRow and frameCount to 1 and sets
		// the full image size. Example: framesPerRow 4 and frameCount 8 on a 256x128 image give
		// 64x64 frames; a last row left short still counts, as in loadFrames.
		this.width /= framesPerRow;
		this.height /= (int)Math.ceil((double)frameCount/framesPerRow);
	}
	
	/**
	 * Loads one cached region as a single-frame mode 1 sprite, with the pivot at the region's
	 * center. If the load fails, frame stays null.
	 */
	private void loadFrame(String filename,int x1,int y1,int width,int height,boolean cached) {
		if (filename.equals("")) {
			createBlank(1,1,Config.ARGB_8888);
			return;
		}
		mode = 1;
		Bitmap image = null;
		String key = "";
		ImageCache.CacheResult result = GameState.imageCache.loadRegion(filename,x1,y1,width,height,cached);
		if (result!=null)
			if (result.bitmap!=null) {
				image = result.bitmap;
				key = result.key;
				setPivot(image.getWidth()/2.0f,image.getHeight()/2.0f);
				frame = new Frame(image,key,x1,y1);
			}
	}

	/**
	 * Loads the whole image as one frame, resets both counts to 1 and takes the image size as
	 * width and height. If the load fails, these are left untouched and frame stays null.
	 */
	private void loadImage(String filename,boolean cached) {
		if (filename.length()==0) {
			createBlank(1,1,Config.ARGB_8888);
			return;
		}
		mode = 1;
		Bitmap image = null;
		String key = "";
		ImageCache.CacheResult result = GameState.imageCache.loadBitmap(filename,cached);
		if (result!=null)
			if (result.bitmap!=null) {
				image = result.bitmap;
				key = result.key;
				setPivot(image.getWidth()/2.0f,image.getHeight()/2.0f);
				frame = new Frame(image,key,0,0);
				frameCount = 1;
				framesPerRow = 1;
				this.width = image.getWidth();
				this.height = image.getHeight();
			}
	}
	
	@Override
	public void setPivot(float x,float y) {
		// With one cell, which includes every mode 2 sprite, the pivot goes to the base directly.
		if (frameCount==1) {
			pivotX = x;
			pivotY = y;
			super.setPivot(x,y);
		} else {
			// Stores the new pivot, then setFrame hands it to the base.
			pivotX = x;
			pivotY = y;
			setFrame(frameIndex);
		}
	}
	
	public int getFrameIndex() {	
		return frameIndex;
	}
	
	/**
	 * Returns 0 in mode 0, in mode 1 before a bitmap loads or after release, and in mode 2 once
	 * release has cleared the list.
	 */
	public int getFrameCount() {	
		int count = 0;
		if (mode == 1) {
			if ((frame != null) && (frame.bitmap != null))
				count = frameCount;
		}
		if (mode == 2) {
			count = frames.size();
		}
		return count;
	}
	
	/**
	 * Passing -1 for an edge keeps its current value. Edges are then clamped to 0 and to getWidth
	 * and getHeight; for example, with a 64 by 64 size, setClip(-1,-1,100,32) gives bounds
	 * 0,0,64,32. The clip stays active until the public clipped flag is cleared.
	 */
	public void setClip(int x1,int y1,int x2,int y2) { 
		clipped = true;
		if(x1 != -1)
			bounds.left = x1;
		if(y1 != -1)
			bounds.top = y1;
		if(x2 != -1)
			bounds.right = x2;
		if(y2 != -1)
			bounds.bottom = y2;
		
		if (bounds.left<0) bounds.left = 0;
		if (bounds.top<0) bounds.top = 0;
		if (bounds.right>getWidth()) bounds.right = getWidth();
		if (bounds.bottom>getHeight()) bounds.bottom = getHeight();
	}
	
	/**
	 * In mode 1 with a single cell, the call does nothing and frameIndex is unchanged. In mode 2
	 * an index past the end wraps (7 of 3 frames gives 1), and a negative index or an empty list
	 * gives 0.
	 */
	public void setFrame(int index) {
		if (mode==1) {
			if (frameCount!=1) {
				int wrapped = index%frameCount;
				frameIndex = wrapped;
				// Example: framesPerRow 4, a 64x64 frame and index 6 select cell column 2, row 1, so
				// the offsets are 128 and 64.
				cellOffsetX = (wrapped%framesPerRow)*this.width;
				cellOffsetY = (wrapped/framesPerRow)*this.height;
				super.setPivot(pivotX,pivotY);		
			}
		}
		else if (mode==2) {
			if ((frames.size()>0)&&(index>=0)) {
				frameIndex = index%frames.size();
			} 
			else {
				frameIndex = 0;
			}
		}
	}
	
	@Override
	public void release() {
		if ((mode == 1)&&(frame!=null)) {
			frame.bitmap = null;
			// Blank frames have an empty key and own no cached bitmap. After this, getBitmap returns
			// null, so draw skips the sprite.
			if (frame.key.length()>0){
				GameState.imageCache.release(frame.key);
				frame.key = "";
			}
		}
		// Every list frame came from the cache, so each key is released before the list is
		// emptied. Afterwards getFrameCount is 0.
		if (mode == 2) {
			for (int i=0;i<frames.size();i++) {
				frames.get(i).bitmap = null;
				GameState.imageCache.release(frames.get(i).key);
			}
			frames.clear();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (!isEnabled()) return;
		Bitmap image = getBitmap();
		if (image==null) return;
		// identity is inherited from the base. When it is false, the base matrix places the sprite
		// and drawing happens at the origin in local space, and save and restore keep that matrix
		// off the rest of the canvas.
		if (!identity) {
			canvas.save();
			canvas.setMatrix(getMatrix());
			if (clipped) {
				if (frameCount > 1)
				{
					// srcRect is the source cell within the sheet and bounds is the destination.
					srcRect.left = cellOffsetX			+ bounds.left;
					srcRect.top  = cellOffsetY			+ bounds.top;
					srcRect.right = cellOffsetX + bounds.right;
					srcRect.bottom  = cellOffsetY		+ bounds.bottom;
					canvas.drawBitmap(image,srcRect,bounds,getPaint());
				}
				else
					canvas.drawBitmap(image,bounds,bounds,getPaint());
			}
			else if ((frameCount!=1) && (!tiled)){
				srcRect.left		= cellOffsetX;
				srcRect.top			= cellOffsetY;
				srcRect.right 		= cellOffsetX + this.width;
				srcRect.bottom  	= cellOffsetY + this.height;
				dstRect.left		= 0;
				dstRect.top			= 0;
				dstRect.right		= this.width;
				dstRect.bottom		= this.height;
				canvas.drawBitmap(image,srcRect,dstRect,getPaint());
			}
			else {
				// A single image or a mode 2 frame is drawn whole.
				canvas.drawBitmap(image, 0, 0,getPaint());
			}
			canvas.restore();
		}
		else {
			// bounds shifted by the draw position gives the screen rectangle. The source uses
			// bounds unshifted, offset into the current cell when the bitmap is a sheet.
			if (clipped) {
				dstRect.left	= (int)bounds.left	+ (int)getDrawX();
				dstRect.top 	= (int)bounds.top	+ (int)getDrawY();
				dstRect.right	= (int)bounds.right + (int)getDrawX();
				dstRect.bottom 	= (int)bounds.bottom+ (int)getDrawY();
				
				if ((frameCount != 1) && (!tiled)) 
				{
					srcRect.left = cellOffsetX + bounds.left;
					srcRect.top = cellOffsetY + bounds.top;
					srcRect.right = cellOffsetX + bounds.right;
					srcRect.bottom = cellOffsetY + bounds.bottom;
					canvas.drawBitmap(image,srcRect,dstRect,paint);
				}
				else
					canvas.drawBitmap(image,bounds,dstRect,paint);
				
			}
			else  if ((frameCount!=1)&&(!tiled)){
				// Example: a 64x64 cell at offsets 128,64 drawn at 10,20 clips to 10,20,74,84 and
				// places the sheet at -118,-44, so only that cell shows.
				dstRect.left 	= (int)getDrawX();
				dstRect.top 	= (int)getDrawY();
				dstRect.right 	= this.width + (int)getDrawX();
				dstRect.bottom 	= this.height + (int)getDrawY();
				canvas.save();
				canvas.clipRect(dstRect);
				canvas.drawBitmap(image,dstRect.left - cellOffsetX,dstRect.top - cellOffsetY,paint);
				canvas.restore();
			}
			else {
				canvas.drawBitmap(image, getDrawX(), getDrawY(), paint);
			}
		}
	}	
	
	/**
	 * Mode 0 and out-of-range indices yield null, which draw treats as nothing to show.
	 */
	@Override
	public Bitmap getBitmap() {
		if (mode==1) {
			if (frame!=null)
				return frame.bitmap;
		}
		if (mode==2) {
			if (frames.size()>0) {
				if ((frameIndex>=0)&&(frameIndex<frames.size()))
					return frames.get(frameIndex).bitmap;
			}
		}
		return null;
	}
	
	/**
	 * Pairs a bitmap with the image cache key that release needs to hand it back.
	 */
	private class Frame {
		public Frame(Bitmap bitmap,String key,int x2,int y2) {
			this.bitmap  = bitmap;	
			this.key     = key;
		}		
		public Bitmap bitmap = null;
		public String key = null;
	};
	
	protected Rect dstRect;
	protected Rect srcRect;
}
