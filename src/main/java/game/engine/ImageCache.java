/*
 * Loads bitmaps and XML from the app's assets and keeps decoded bitmaps in one shared,
 * reference-counted map, keyed by asset path or by path plus a crop rectangle. loadBitmap and
 * loadRegion first look up an entry and retain it; otherwise they open the asset through openAsset
 * and decode it with decodeStream. decodeStream reads the whole file into a reusable buffer,
 * passes the first bytes and a key from makeKey to ByteCodec.decrypt, then hands the buffer to
 * BitmapFactory. Each load returns a CacheResult whose key is later passed to release. The bitmap
 * is dropped at a count of zero, but the entry and its size stay in the map for a later reload.
 */
package game.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import game.jewelxmas.GameState;

public class ImageCache {
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static ImageCache instance = null;
    private TreeMap<String, BitmapEntry> entries = new TreeMap<String, BitmapEntry>();
	/**
	 * Shared by every decode and allocated on first use at 1024*145 = 148480 bytes. It grows to
	 * the file size when a file is larger and never shrinks.
	 */
	private byte[] decodeBuffer = null;

	/**
	 * The count starts at 1 because the constructor retains, so a new entry already counts the
	 * caller that created it.
	 */
	private static class RefCounted {
		protected int refCount = 0;

		public RefCounted() {
			retain();
		}

		public void retain() {
			refCount++;
		}

		public int getRefCount() {
			return refCount;
		}

		public void release() {
			refCount--;
		}
		
		public void reset() {
			refCount = 0;
		}
	}

	/**
	 * Width, height and origin are set once at construction and are kept after release clears the
	 * bitmap. Lookups rely on them to size-check an entry whose bitmap is gone.
	 */
	private static class BitmapEntry extends RefCounted {
		private Bitmap bitmap;
		private int width = 0;
		private int height = 0;
		private int originX = 0;
		private int originY = 0;

		public BitmapEntry(Bitmap bitmap) {
			init(bitmap, 0, 0);
		}
		
		public BitmapEntry(Bitmap bitmap, int originX, int originY) {
			init(bitmap, originX, originY);
		}
		
		private void init(Bitmap bitmap, int originX, int originY) {
			this.bitmap = bitmap;

			if (bitmap != null) {
				this.width = bitmap.getWidth();
				this.height = bitmap.getHeight();				
			}
			
			this.originX = originX;
			this.originY = originY;
		}

		/**
		 * When the count reaches zero only the Bitmap reference is cleared. The entry stays in the
		 * map and is reloaded in place by the next loadBitmap or loadRegion.
		 */
		@Override
		public void release() {
			super.release();

			if (getRefCount() == 0) {
				setBitmap(null);
			}
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getWidth() {
			return width;
		}

		public int getOriginX() {
			return originX;
		}
		
		public int getOriginY() {
			return originY;
		}

		public void setBitmap(Bitmap bitmap) {
			if (bitmap != null) {
				this.bitmap = bitmap;
			} else {
				this.bitmap = null;
			}
		}
	}
	
	/**
	 * key is the map key the bitmap is stored under; the caller passes it back to release when
	 * done with the bitmap.
	 */
	public static class CacheResult {
		public String key;
		public Bitmap bitmap = null;
	}

	private ImageCache() { }

	public static ImageCache getInstance() {
		if (instance != null) {
			return instance;
		}
		
		instance = new ImageCache();
		return instance;
	}

	@SuppressWarnings("unused")
	private void recordSize(int width, int height) {
	}
	
	private void closeStream(InputStream is) {
		try {
			is.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Reads the whole stream into decodeBuffer and decodes from that buffer, so an
	 * inJustDecodeBounds call still reads the full file. It returns null when available() reports
	 * no bytes, a read fails, or every decode attempt fails. In that case the options' out-fields
	 * are left as the caller set them.
	 */
	private Bitmap decodeBitmap(InputStream is, Rect outPadding, BitmapFactory.Options options, final String path) {
		int dotpos = path.lastIndexOf('.');
		String ext, fileName;
		if (dotpos > -1) {
			ext = path.substring(dotpos+1);
			fileName = path.substring(0, dotpos);
		}
		else {
			ext = "";
			fileName = path;
		}
		int slashPos = fileName.lastIndexOf('/');
		// a path without a directory is keyed by the whole path, extension included
		byte[] key = makeKey(slashPos != -1 ? fileName.substring(slashPos+1) : path, ext);
		// Only the first 512 bytes, or the whole file if smaller, go through ByteCodec.decrypt;
		// the rest is read unchanged.
		final int HEADER_SIZE = 512;
		int filesize = -1;
		// Overrides whatever config the caller chose. A path with no extension decodes as RGB_565,
		// and any extension, "jpg" included, decodes as ARGB_8888.
		options.inPreferredConfig = ext.equalsIgnoreCase("") ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = null;

		try {
			// available() on the asset stream is taken as the full file size. A value of zero or
			// less skips decoding and returns null.
			filesize = is.available();
		} catch (Exception ex) {
			GameState.logError(ex);
		}		
		
		if (filesize > 0) {
			if (decodeBuffer == null) {
				decodeBuffer = new byte[1024*145];
			}
			if (filesize > decodeBuffer.length) {
				GameState.logDebug("Warning: Filesize is bigger than mDecodeBuffer: " + filesize + ". Recreating buffer.");
				decodeBuffer = new byte[filesize];
			}

			int mReadBytes = -1;
			try {
				// This first read is capped at the header size so that exactly the bytes needing
				// decoding sit at the start of the buffer.
				mReadBytes = is.read(decodeBuffer, 0, Math.min(filesize, HEADER_SIZE));
			} catch (Exception ex) {
				GameState.logError(ex);
			}
			// Only end of stream or an exception aborts here. A short header read is decoded with
			// its actual length and the loop fills in the rest.
			if (mReadBytes == -1) {
				GameState.logDebug("Error: file: '" + fileName + "'\nfailed to read.");
				return null;
			}
			boolean mReadError = false;
			int mOverallRead = 0;
			try {
				// the header of the file is stored encoded
				ByteCodec.decrypt(decodeBuffer, key, mReadBytes);
				mOverallRead += mReadBytes;
			} catch (Exception ex) {
				mReadError = true;
			}
			// A read returning 0 or -1 counts as a failure. With readFailTryAmount 2, the third
			// such read ends the load with null.
			int mErrorCount = 0;
			int readFailTryAmount = 2;
			while (mOverallRead<filesize && !mReadError) {
				try {
					mReadBytes = is.read(decodeBuffer, mOverallRead, Math.min(filesize-mOverallRead, 4096));
				} catch (Exception ex) {
					mReadBytes = -1;
				}
				if (mReadBytes > -1) {
					mOverallRead += mReadBytes;
				}
				if (mReadBytes < 1) {
					GameState.logDebug("error #" + mErrorCount + " while reading file '" + fileName + "'");
					++mErrorCount;
					if (mErrorCount > readFailTryAmount) {
						/* too many failed reads, abort */
						mReadError = true;
						break;
					}
				}
			}
			if (mReadError) {
				return null;
			}

			boolean ok = false;
			int i = 0;
			// Up to four decode attempts. Exceptions and OutOfMemoryError are caught here, so
			// callers only see null, never an error from this loop.
			while (bitmap == null && i < 4) {
				try {
					bitmap = BitmapFactory.decodeByteArray(decodeBuffer, 0, filesize, options);
					ok = true;
				}
				catch (Exception e) {
					GameState.logDebug("File " + fileName + " BitmapFactory.decodeStream exception!");
					ok = false;
				}
				catch (OutOfMemoryError e) {
					GameState.logDebug("BitmapFactory.decodeStream OutOfMemoryError!");
					// Only on the fourth attempt (i == 3) is ByteCodec.onOutOfMemory called.
					if (i > 2) {
						ByteCodec.onOutOfMemory("", new byte[] { }, 3);
					}
					ok = false;
				}

				// A bounds-only decode returns null even on success, so the loop stops on ok
				// instead of waiting for a bitmap.
				if (options.inJustDecodeBounds) {
					if (ok) {
						break;
					}
				}
				else {
					if (bitmap == null) {
						// hoping for a __GC__
						Runtime.getRuntime().gc();
						// The sleeps after failed full decodes are 100, 150, 200 and 250 ms for
						// attempts 0 to 3.
						long backOff = 100+(i*50);
						try {
							Thread.sleep(backOff);
						} catch (InterruptedException es2) {

						}
					}
				}
				++i;
			}
		}
		return bitmap;
	}
	
	/**
	 * Builds the 4-byte key from a checksum of name+ext. Bytes 1 and 2 are bits 8-15 and 0-7 of
	 * the checksum. Byte 3 is byte2/2 + byte1 and byte 4 is byte1/3 + byte2, and either one is
	 * reduced by 256 if it exceeds 127. For example, byte1 200 and byte2 100 give byte 3 = 250 -
	 * 256 = -6 and byte 4 = 166 - 256 = -90.
	 */
	public static byte[] makeKey(String name, String ext) {
		String key1 = name+ext;
		byte[] key1_bytes = key1.getBytes();
		int mSeed = ByteCodec.checksum(key1_bytes, key1_bytes.length);
		int mKey_byte_1 = (mSeed & 0xff00) >> 8;
		int mKey_byte_2 = (mSeed & 0x00ff);
		int mKey_byte_3 = (mKey_byte_2 / 2) + mKey_byte_1;
		if (mKey_byte_3 < Byte.MIN_VALUE) {
			mKey_byte_3 += 129;
			mKey_byte_3 += 127;
		}
		if (mKey_byte_3 > Byte.MAX_VALUE) {
			mKey_byte_3 -= 128;
			mKey_byte_3 -= 128;
		}
			
		int mKey_byte_4 = (mKey_byte_1 / 3) + mKey_byte_2;
		if (mKey_byte_4 < Byte.MIN_VALUE) {
			mKey_byte_4 += 129;
			mKey_byte_4 += 127;
		}
		if (mKey_byte_4 > Byte.MAX_VALUE) {
			mKey_byte_4 -= 128;
			mKey_byte_4 -= 128;
		}
		
		// The (byte) casts turn bytes 1 and 2, which lie in 0..255, into signed values, so 200 is
		// stored as -56.
		byte[] mKey = new byte[] { 
				(byte) mKey_byte_1,
				(byte) mKey_byte_2,
				(byte) mKey_byte_3,
				(byte) mKey_byte_4 
				};
		
		return mKey;
	}

	/**
	 * Assets are stored without their ".jpg" or ".png" suffix, so the suffix is removed before
	 * opening. Other suffixes, such as ".xml", are kept. Returns null, after logging, when the
	 * asset cannot be opened.
	 */
	private InputStream openAsset(String path) {
		if (path.endsWith(".jpg")) {
			path = path.replace(".jpg", "");
		}
		if (path.endsWith(".png")) {
			path = path.replace(".png", "");
		}

		final AssetManager assetMgr = GameState.mainActivity.getResources().getAssets();

		InputStream inputStream = null;
		try {
			inputStream = assetMgr.open(path);
		}
		catch (IOException ex) {
			GameState.logInfo("Error reading file: " + path);
			return null;
		}
		
		try {
			inputStream.reset();
		}
		catch (Exception e) {
		}

		return inputStream;
	}
	
	/**
	 * The stream is reset first because loadRegion decodes the same stream twice, once for bounds
	 * and once for pixels. A stream that cannot reset is passed on as it is.
	 */
	public Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options options, String path) {
		try {
			is.reset();
		} catch (Exception e) {}
		
		return decodeBitmap(is, outPadding, options, path);
	}

    public CacheResult loadRegion(String path, int origin_x, int origin_y, int width, int height, boolean usePackagedFormat) {
    	InputStream is = null;
        origin_x = (origin_x > 0) ? origin_x : 0;
        origin_y = (origin_y > 0) ? origin_y : 0;
        width = (width > 0) ? width : 0;
        height = (height > 0) ? height : 0;
		BitmapEntry bitmap = null;
		String cached_key = path + "#" + origin_x + "." + origin_y + "." + width + "." + height;
		// key used when an existing canonical entry has to be reloaded
		String reload_key = "";
		boolean cropped = true;

        // Uses the stored size of a full entry, even a released one, to clamp the request without
        // opening the file.
        if (origin_x == 0 && origin_y == 0 && entries.containsKey(path)) {
            // full bitmap retrieval has been requested, and we have the full bitmap entry.
			bitmap = entries.get(path);

            // but first check if the request is maybe stale, and adjust it to maybe okay'ish values
            if (origin_x + width > bitmap.getWidth()) {
            	width = bitmap.getWidth() - origin_x;
            }
            if (origin_y + height > bitmap.getHeight()) {
            	height = bitmap.getHeight() - origin_y;
            }
            
            cached_key = path + "#" + origin_x + "." + origin_y + "." + width + "." + height;

            // Only a request covering the whole image is served by the full entry. A released full
            // entry is reloaded into that same entry without cropping.
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            	if (bitmap.bitmap != null) {
					bitmap.retain();

					CacheResult cacheResult = new CacheResult();
					cacheResult.bitmap = bitmap.getBitmap();
					cacheResult.key = path;
					return cacheResult;
				}
            	// the entry's bitmap was released, reload it into the same entry
            	reload_key = path;
            	cropped = false;
            }
            else {
        		// discard BitmapEntry reference, we're non-canonical
            	bitmap = null;
            }
        }
        // A released cropped entry is reused as the target for the reload, keeping its key and
        // origin.
        if (bitmap == null && entries.containsKey(cached_key)) {
    		// presumably we already loaded the cropped region before?
    		bitmap = entries.get(cached_key);

    		if (bitmap.bitmap != null) {
    			bitmap.retain();

    			CacheResult cacheResult = new CacheResult();
    			cacheResult.bitmap = bitmap.getBitmap();
    			cacheResult.key = cached_key;
    			return cacheResult;
    		}
    		cropped = true;
        } else {
        	// This is the plain path when a released full entry is being reloaded. Otherwise it is
        	// empty, and the bounds step below sets the key.
        	cached_key = reload_key;
        }

		is = openAsset(path);

		if (is == null) {
			// file didn't open
			return null;
		}

        // decodeBitmap overwrites inPreferredConfig from the extension, so RGB_565 for packaged
        // assets is actually produced by the copy after decoding.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (usePackagedFormat) {
        	options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        else {
        	int dotpos = path.lastIndexOf('.');
            String ext = "";
			if (dotpos > -1) {
				ext = path.substring(dotpos+1);
			}
			if (ext.equalsIgnoreCase("jpg")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
        }

		// Only requests with no matching entry reach this step, which reads the real image size to
		// clamp the rectangle and build the final key.
		if (bitmap == null) {
			// we have a new entry. We need to decode the bounds, since the request wasn't satisfied, yet.

			// we only ask for the bitmap size now, so we can adjust
			options.inJustDecodeBounds = true;
			options.outHeight = 0;
			options.outWidth = 0;
			this.decodeStream(is, null, options, path);

			// retrieve the bounds, parse them...
			if (options.outHeight == 0 || options.outWidth == 0) {
		        GameState.logInfo("Error parsing file: " + path);	
		        closeStream(is);
		        return null;
			}

            // but first check if the request is maybe stale, and adjust it to maybe okay'ish values
            if (origin_x + width > options.outWidth) {
            	width = options.outWidth - origin_x;
            }
            if (origin_y + height > options.outHeight) {
            	height = options.outHeight - origin_y;
            }

            cached_key = path + "#" + origin_x + "." + origin_y + "." + width + "." + height;

			boolean completeBitmap = false;
            // A rectangle that turns out to be the whole image is stored under the plain path and
            // decoded without clipping.
            if (options.outWidth == width && options.outHeight == height && origin_x == 0 && origin_y == 0) {
            	cached_key = path;
            	completeBitmap = true;
            }

			// A fresh request may, after clamping, map onto a key already loaded. A live bitmap
			// under that key is shared; a released one is refilled below.
			if (entries.containsKey(cached_key)) {
				bitmap = entries.get(cached_key);
				if (bitmap.bitmap != null) {
					// okay, returning this version
					closeStream(is);
					bitmap.retain();

					CacheResult cacheResult = new CacheResult();
					cacheResult.bitmap = bitmap.getBitmap();
					cacheResult.key = cached_key;
					return cacheResult;
				}
			}

			cropped = !completeBitmap;
		}

		// okay, finally we can ask for the bitmap
		options.inJustDecodeBounds = false;

		Bitmap dummy_bitmap = null;
		Bitmap loaded_bitmap = null;

		// The cropped branch decodes the full image and clips the rectangle out with
		// Bitmap.createBitmap.
		if (cropped) {
			int i = 0;
			boolean decoded = false;
			do {
				decoded = false;
				try {
					dummy_bitmap = decodeStream(is, null, options, path);
					decoded = true;
				}
				catch (OutOfMemoryError e) {
					decoded = false;
					++i;
					// trigger GC and retry after a growing back-off
					GameState.logDebug("decodeStream OOM1");
					GameState.collectGarbage();
					if (i > 2) {
						ByteCodec.onOutOfMemory("", new byte[] { }, 3);
					}
					// Each OutOfMemoryError adds 50 ms to a 400 ms sleep, so the waits are 450 to
					// 600 ms. After the fourth error the loop ends.
					long backOff = 400+(50*i);
					try {
						Thread.sleep(backOff);
					} catch (InterruptedException es) {
						GameState.logError(es);
					}
				}

				if (decoded) {
					break;
				}
			} while (!decoded && (i>=0 && i<4));

			// A null result from any cause, including an unreadable file, is reported by closing
			// the stream and throwing OutOfMemoryError.
			if (dummy_bitmap == null) {
				closeStream(is);
				throw new OutOfMemoryError();
			}

			// clip the bitmap out
			if (dummy_bitmap != null) {
				i = 0;
				boolean created = false;
				do {
					try {
						// Clipping gets its own four tries. If all fail, loaded_bitmap stays null
						// and the method logs and returns null.
						loaded_bitmap = Bitmap.createBitmap(dummy_bitmap, origin_x, origin_y, width, height);
						created = true;
					}
					catch (OutOfMemoryError e) {
						++i;
						// trigger GC and retry after a growing back-off
						GameState.logDebug("createBitmap OOM2");
						GameState.collectGarbage();
						if (i > 2) {
							ByteCodec.onOutOfMemory("", new byte[] { }, 3);
						}
						long backOff = 400+(50*i);
						try {
							Thread.sleep(backOff);
						} catch (InterruptedException es) {
							GameState.logError(es);
						}
					}
				} while (!created && (i>=0 && i<4));

				// The clipped bitmap is converted only when packaged format is requested and it is
				// not already RGB_565.
				if (loaded_bitmap != null && usePackagedFormat && !loaded_bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
					loaded_bitmap = loaded_bitmap.copy(Bitmap.Config.RGB_565, false);
				}
			}
			else {
				loaded_bitmap = null;
			}
		}
		else {
			boolean decoded = false;
			int i = 0;
			do {
				decoded = false;
				try {
					dummy_bitmap = decodeStream(is, null, options, path);
					decoded = true;
				}
				catch (OutOfMemoryError e) {
					decoded = false;
					++i;
					// trigger GC and retry after a growing back-off
					GameState.logDebug("decodeStream OOM3");
					GameState.collectGarbage();
					if (i > 2) {
						ByteCodec.onOutOfMemory("", new byte[] { }, 3);
					}
					long backOff = 400+(50*i);
					try {
						Thread.sleep(backOff);
					} catch (InterruptedException es) {
						GameState.logError(es);
					}
				}

				if (decoded) {
					break;
				}
			} while (!decoded && (i>=0 && i<4));
			// As in the cropped branch, a null decode is thrown as OutOfMemoryError after the
			// stream is closed.
			if (dummy_bitmap == null) {
                closeStream(is);
                throw new OutOfMemoryError();
            }
			loaded_bitmap = dummy_bitmap;
			if (loaded_bitmap != null && usePackagedFormat && !loaded_bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
				loaded_bitmap = loaded_bitmap.copy(Bitmap.Config.RGB_565, false);
			}
		}

		recordSize(width, height);

		closeStream(is);

		// A reused entry has its count reset to 0 and then retained to 1. Earlier retains were
		// already cancelled by releases, since its bitmap had been cleared.
		if (loaded_bitmap != null) {
			if (bitmap != null) {
				// reuse the existing entry with a fresh reference count
				bitmap.setBitmap(loaded_bitmap);
				bitmap.reset();
				bitmap.retain();
			} else {
				bitmap = new BitmapEntry(loaded_bitmap, origin_x, origin_y);
				entries.put(cached_key, bitmap);
			}

        	CacheResult cacheResult = new CacheResult();
        	cacheResult.bitmap = bitmap.getBitmap();
        	cacheResult.key = cached_key;
    		return cacheResult;
        }
        GameState.logInfo("Error parsing file: " + path);	
        return null;
    }

    /**
     * Serves or reloads only the entry under the plain path. An entry there with a non-zero origin
     * makes the method return null.
     */
    public CacheResult loadBitmap(String path, boolean usePackagedFormat) {
        InputStream is = null;
        BitmapEntry bitmap = null;

        if (entries.containsKey(path)) {
        	bitmap = entries.get(path);

    		if (bitmap.getOriginX() > 0 || bitmap.getOriginY() > 0) {
    			// we've loaded a cropped bitmap, we should never return this one
    			return null;
    		}

    		if (bitmap.bitmap != null) {
        		bitmap.retain();

            	CacheResult cacheResult = new CacheResult();
            	cacheResult.bitmap = bitmap.getBitmap();
            	cacheResult.key = path;
        		return cacheResult;
    		}
    		// the entry's bitmap was released, reload it into the same entry
        }

		is = openAsset(path);

		if (is == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The RGB_565 chosen here is overwritten inside decodeBitmap; the copy further down gives
		// the packaged result.
		if (usePackagedFormat) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else {
			int dotpos = path.lastIndexOf('.');
			String ext = "";
			if (dotpos>-1) {
				ext = path.substring(dotpos+1);
			}
			if (ext.equalsIgnoreCase("jpg")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}
		Bitmap dummy_bitmap = null;

		boolean decoded = false;
		int i = 0;
		// Same retry scheme as loadRegion: at most four attempts with 450-600 ms sleeps. A null
		// decode ends in an OutOfMemoryError.
		do {
			decoded = false;
			try {
				dummy_bitmap = decodeStream(is, null, options, path);

				decoded = true;
			}
			catch (OutOfMemoryError e) {
				decoded = false;
				++i;
				// trigger GC and retry after a growing back-off
				GameState.logDebug("decodeStream OOM");
				GameState.collectGarbage();
				if (i > 2) {
					ByteCodec.onOutOfMemory("", new byte[] { }, 3);
				}
				long backOff = 400+(50*i);
				try {
					Thread.sleep(backOff);
				} catch (InterruptedException es) {
					GameState.logError(es);
				}
			}

			if (decoded) {
				break;
			}
		} while (!decoded && (i>=0 && i<4));

		if (dummy_bitmap == null) {
			// wasn't able to decode this. Do not try to use this bitmap then.
			GameState.logInfo("Error decoding file: " + path);
			closeStream(is);
			throw new OutOfMemoryError();
		}
		// With packaged format the decoded bitmap is always copied to RGB_565, whatever its
		// current config.
		if (dummy_bitmap != null && usePackagedFormat) {
			dummy_bitmap = dummy_bitmap.copy(Bitmap.Config.RGB_565, false);
		}
		recordSize(options.outWidth, options.outHeight);
		
		closeStream(is);

		if (dummy_bitmap == null) {
			return null;
		}

		// insert our bitmap
		if (bitmap != null) {
			// A released entry is refilled in place. Its stored width and height stay as first
			// recorded, and its count becomes 1.
			bitmap.bitmap = dummy_bitmap;
			bitmap.reset();
			bitmap.retain();
		} else {
			// canonical bitmap, insert it
			bitmap = new BitmapEntry(dummy_bitmap);
			entries.put(path, bitmap);
		}

		if (bitmap != null) {
        	CacheResult cacheResult = new CacheResult();
        	cacheResult.bitmap = bitmap.getBitmap();
        	cacheResult.key = path;
    		return cacheResult;
        }
        return null;
    }

	/**
	 * Answers from a cached full entry's stored size, even if its bitmap was released. Otherwise
	 * it runs a bounds-only decode, which still reads the whole file, and does not cache the
	 * result.
	 */
	public Point getBitmapSize(String path) {
		if (entries.containsKey(path)) {
			BitmapEntry bitmap = entries.get(path);

			// Size queries on a cropped entry under this key give null rather than the crop's
			// size.
			if (bitmap.getOriginX() <= 0 && bitmap.getOriginY() <= 0) {
				return new Point(bitmap.getWidth(), bitmap.getHeight());
			}
			// we've loaded a cropped bitmap, we should never return this one
			return null;
		}

		InputStream is = null;
		
		is = openAsset(path);

		if (is == null) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeStream(is, null, options, path);
		
		closeStream(is);

		// A file that decodeStream could not read leaves the out-fields at 0 and is reported here
		// as a parse error.
		if (options.outHeight == 0 || options.outWidth == 0) {
			GameState.logInfo("Error parsing file: " + path);
			return null;
		}
		else {
			return new Point(options.outWidth, options.outHeight);
		}
	}
	
	/**
	 * The path goes through openAsset unchanged unless it ends in ".jpg" or ".png". Returns null
	 * when the asset is missing or does not parse.
	 */
	public Document parseXml(String path) {
		InputStream stream = openAsset(path);

        if (stream == null) {
                return null;
        }

        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // never resolve external entities; parsers that don't know these features keep their defaults
        try {
                domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        DocumentBuilder builder = null;
        try {
                // If no builder can be made, builder stays null. The parse below then throws, and
                // the exception is caught and reported as a parse error.
                builder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }

        Document doc;
        try {
                doc = builder.parse(stream);
        } catch (Exception e) {
                GameState.logInfo("Error parsing xml: " + path);
                closeStream(stream);
                return null;
        }
        
        closeStream(stream);

        return doc;
	}

    /**
     * Decrements the count of the entry under the key returned in CacheResult. Keys not in the map
     * are ignored.
     */
    public void release(String assetName) {
        if (entries.containsKey(assetName)) {
			entries.get(assetName).release();
        }
    }
}
