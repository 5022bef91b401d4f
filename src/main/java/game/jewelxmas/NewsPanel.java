/*
 * Shows a one-off news panel read from a stored file. loadNews parses and validates the file, and
 * if it decodes, slides a background, text, optional image and optional link button up from the
 * bottom of a 320x480 layout. update counts down a short input lock and advances the slide. draw
 * renders the panel and carries out a pending link action once the lock runs out. onTouch handles
 * the close area and link taps; closing or following the link deletes the file and releases the
 * sprites.
 */
package game.jewelxmas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;

import game.engine.ByteCodec;
import game.engine.EasedValue;
import game.engine.FrameSprite;
import game.engine.GameView;
import game.engine.OutlinedText;

public class NewsPanel {
	private FrameSprite buttonSprite = null;
	private OutlinedText textBox = null;
	private FrameSprite background = null;
	private Bitmap image = null;
	private boolean active = false;
	private EasedValue cursor = new EasedValue();
	private String newsText = "", linkUrl = "";
	private int newsType = 0;
	private float timeLeft = 0.0f;
	private boolean linkClicked = false;
	private Paint paint = new Paint();
	
	/**
	 * Button, image and text positions are measured from the panel's top-left corner; textPadX
	 * adds to textOffsetX, which leaves room for the image.
	 */
	private int buttonOffsetX = 243;
	private int buttonOffsetY = 68;
	private int imageOffsetX = 8;
	private int imageOffsetY = 27;
	private int textPadX = 10;
	private int textPadY = 38;
	private int textOffsetX = -1;
	
	/**
	 * Resting position of the panel and how far below it the slide starts; loadNews sets these.
	 */
	private int panelX = -1, panelY = -1, bgOffset = -1;
	
	/**
	 * Drops the image and text box and releases both sprites; both callers set active to false
	 * right after, so draw and update stop touching them.
	 */
	private void release() {
		image = null;
		if (background != null) {
			background.release();
			background = null;
		}
		if (buttonSprite != null) {
			buttonSprite.release();
			buttonSprite = null;
		}
		textBox = null;
	}
	
	/**
	 * Resets the news fields, then reads only a news.dat at least 24 hours (86400000 ms) old whose
	 * last four bytes match the checksum of everything before them. Byte 5 holds the type. From
	 * byte 6 come a length-prefixed text, link and title, each with a 2-byte length and 2 bytes
	 * per char. These are followed by a 4-byte image length and that many image bytes.
	 */
	public void loadNews() {
		newsText = "";
		linkUrl = "";
		newsType = 0;
		
		// news are only read from a stored file that is at least one day old
		File newsStore = new File(GameState.mainActivity.getFilesDir(), "news.dat");
		if (!newsStore.exists()) return;
		long fileAgeMillis = System.currentTimeMillis() - newsStore.lastModified();
		if (fileAgeMillis < 86400000L) return;
		
		byte[] nd = ByteCodec.readFile("news.dat");
		if (nd == null || nd.length == 0) return;
		int checkSum = ByteCodec.checksum(nd, 0, nd.length - 4);
		int read = ByteCodec.readInt(nd, nd.length - 4);
		
		if (checkSum != read) {
			GameState.logDebug("News system: crc check error");
			return;
		}
		
		newsType = (int) nd[5];
		int textLen = ByteCodec.readShort(nd, 6);
		int offset = 8;
		char[] chars = new char[textLen];
		for (int i = 0; i < textLen; ++i) {
			chars[i] = ByteCodec.readChar(nd, offset);
			offset += 2;
		}
		if (textLen > 0)
			this.newsText = new String(chars);
		int urlLen = ByteCodec.readShort(nd, offset);
		offset += 2;
		chars = new char[urlLen];
		for (int i = 0; i < urlLen; ++i) {
			chars[i] = ByteCodec.readChar(nd, offset);
			offset += 2;
		}
		if (urlLen > 0)
			this.linkUrl = new String(chars);
		
		// the title is read but not used
		int titleLen = ByteCodec.readShort(nd, offset);
		offset += 2;
		chars = new char[titleLen];
		for (int i = 0; i < titleLen; ++i) {
			chars[i] = ByteCodec.readChar(nd, offset);
			offset += 2;
		}
		if (titleLen > 0)
			new String(chars);
		// A failed bitmap decode leaves image null; the panel still activates without it.
		int imageBytes = ByteCodec.readInt(nd, offset);
		offset += 4;
		byte[] imageData = new byte[imageBytes];
		System.arraycopy(nd, offset, imageData, 0, imageBytes);
		try {
			image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		} catch (Exception ex) {
			image = null;
		}
		active = true;
				
		textBox = new OutlinedText();
		textBox.setTextSize(14f);
		textBox.setText(newsText.replaceAll("\\r", ""));
		background = new FrameSprite("bg", "img/common/news_bg.png");
		buttonSprite = new FrameSprite("button", "img/common/btn_news.png", 1, 2, false, true);
		
		// Centers the panel horizontally and rests it 3 px above the 480 px bottom; the slide
		// starts bgOffset lower. A 300x100 background gives panelX 10, panelY 377 and a starting y
		// of 487, below the bottom edge.
		panelX = (320 - background.getWidth())/2;
		panelY = 480 - background.getHeight() - 3;
		bgOffset = background.getHeight() + 10;
		background.setPosition(panelX, panelY + bgOffset);
		background.tweenPosition(panelX, panelY, 1.0f);
		background.setEnabled(true);
		// Only type 0 gets a link button, which slides in alongside the background.
		if (newsType == 0) {
			buttonSprite.setEnabled(true);
			buttonSprite.setPosition(panelX + buttonOffsetX, panelY + buttonOffsetY + bgOffset);
			buttonSprite.tweenPosition(panelX + buttonOffsetX, panelY + buttonOffsetY, 1.0f);
		} else {
			buttonSprite.setEnabled(false);
		}
		
		textOffsetX = 0;
		if (image != null)
			textOffsetX = image.getWidth() + 8;
		// The cursor follows the same 1 s slide as the background, so text and image move with it.
		cursor.animateTo(0.0f, panelX,
				panelY + bgOffset);
		cursor.animateTo(1.0f, panelX,
				panelY);
		// Taps are ignored for the first 3 seconds.
		timeLeft = 3.0f;
		linkClicked = false;
	}
	
	/**
	 * Places text and image from the cursor every frame. Once a clicked link's 0.3 s delay has run
	 * out, the panel closes and the saved userExit flag is cleared and saved. The file is then
	 * deleted and the link opened with a VIEW intent, with failures of either ignored.
	 */
	public void draw(Canvas c) {
		if (!active) return;
		background.draw(c);
		buttonSprite.draw(c);
		
		textBox.offsetX = (int) cursor.value[0] + textPadX + textOffsetX;
		textBox.offsetY = (int) cursor.value[1] + textPadY;
		textBox.draw(c);
		
		if (image != null)
			c.drawBitmap(image, cursor.value[0] + imageOffsetX, cursor.value[1] + imageOffsetY, paint);
		
		if (timeLeft > 0.0f) return;
		if (linkClicked) {
			release();
			active = false;
			GameState.gameData.getSaveData().userExit = false;
			GameState.gameData.saveGlobalData();
			try {
				GameState.mainActivity.deleteFile("news.dat");
			} catch (Exception ex) {				
			}
	    	try {
	    		Intent it = new Intent("android.intent.action.VIEW");
	    		it.setData(Uri.parse(linkUrl));
	    		GameState.mainActivity.startActivity(it);
	    	} catch (Exception ex) {				
	    	}
		}
		
	}

	/**
	 * Acts only on type 3 events, after the lock has run out and before a link is chosen. The 44
	 * px square at the panel's top-right dismisses it without opening the link.
	 */
	public void onTouch(GameView.InputEvent packet) {
		if (!active) return;
		if (timeLeft > 0.0f) return;
		
		if (linkClicked) return;
		
		if (packet.type != 3) return;
		// close area at the top right corner of the panel
		if (packet.param1 >= panelX + 272 && packet.param1 <= panelX + 272 + 44 &&
				packet.param2 >= panelY - 5 && packet.param2 <= panelY - 5 + 44) {
			try {
				GameState.mainActivity.deleteFile("news.dat");
			} catch (Exception ex) {				
			}
			release();
			active = false;
			return;
		}
		
		// Button and image taps open the link only on type 0 panels. Either hit switches the
		// button to frame 1 and starts a 0.3 s delay before draw acts.
		if (newsType != 0 || buttonSprite == null) return;
		if (packet.param1 >= panelX + buttonOffsetX &&
				packet.param1 <= panelX + buttonOffsetX + buttonSprite.getWidth() &&
				packet.param2 >= panelY + buttonOffsetY &&
				packet.param2 <= panelY + buttonOffsetY + buttonSprite.getHeight()) {
			linkClicked = true;
			timeLeft = 0.3f;
			buttonSprite.setFrame(1);
			return;
		}
		if (image != null &&
				packet.param1 >= panelX + imageOffsetX &&
				packet.param1 <= panelX + imageOffsetX + image.getWidth() &&
				packet.param2 >= panelY + imageOffsetY &&
				packet.param2 <= panelY + imageOffsetY + image.getHeight()) {
			linkClicked = true;
			buttonSprite.setFrame(1);
			timeLeft = 0.3f;
			return;
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Counts the lock down, possibly below zero, and advances sprites and cursor; draw checks
	 * timeLeft to trigger the link action.
	 */
	public void update(float frameTime) {		
		if (!active) return;
		if (timeLeft > 0.0f) timeLeft -= frameTime;
		buttonSprite.update(frameTime);
		background.update(frameTime);
		cursor.step(frameTime);
		
	}
}
