/*
 * Holds named scenes, one of them current, and passes update, tick, draw and touch input to it,
 * with a screen and a news panel layered on top. Scenes load from XML on demand and are swapped
 * either instantly or behind a fade on a shared overlay. A one-byte start flag is saved as 0 on
 * each load and as 1 after ten drawn frames.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

import game.engine.GameView.InputEvent;
import game.jewelxmas.GameState;
import game.jewelxmas.NewsPanel;

public class SceneManager {

	private static SceneManager instance = null;

	private Scene currentScene = null;
	private FrameSprite overlay = null; // used for scene transition effect
	private NewsPanel uiLayer = new NewsPanel();
	private boolean inputEnabled = true;
	private int frameCount = 0;
	private Map<String, Scene> scenes = new TreeMap<String, Scene>();

	public static SceneManager getInstance() {
		if(instance == null) {
			instance = new SceneManager();
		}
		return instance;
	}

	private SceneManager() {
		// The overlay covers the whole screen, filled with black at alpha 200 of 255, with the
		// loading text stamped into its bitmap once so the text sprite can be released.
		overlay = new FrameSprite("screen1",
				game.jewelxmas.GameState.screenWidth,
				game.jewelxmas.GameState.screenHeight,
				Bitmap.Config.ARGB_8888);
		overlay.getBitmap().eraseColor(Color.argb(200, 0, 0, 0));
		FrameSprite loadingText = new FrameSprite("_tmp", "img/loading/text.png");
		loadingText.setPosition(
				game.jewelxmas.GameState.screenWidth / 2 - loadingText.getWidth() / 2,
				game.jewelxmas.GameState.screenHeight / 2.46f);
		loadingText.draw(new Canvas(overlay.getBitmap()));
		loadingText.release();
		overlay.setEnabled(false);
		ByteCodec.setFps(40);
	}

	private int loadStartFlag() {
		byte[] in = new byte[1];
		in[0] = 0;
		ByteCodec.readBytes("fcastart", in);
		return in[0];
	}

	private void saveStartFlag(byte isStarted) {
		byte[] in = new byte[1];
		in[0] = isStarted;
		GameState.gameData.writeFileLength("fcastart", in, in.length);
	}

	public void update() {
		if(currentScene != null && currentScene.isLoaded()) {
			currentScene.applyQueue();
		}
	}

	public void draw(Canvas canvas) {
		if(inputEnabled && currentScene != null) {
			if(currentScene.isLoaded()) {
				currentScene.draw(canvas);
				// loadLevel resets frameCount, so the flag is written as 1 only on the tenth drawn
				// frame after each load.
				if(++frameCount == 10) {
					saveStartFlag((byte)1);
				}
			}
		}
		// Overlay, news panel and current screen are drawn after the scene, on top, even while
		// input is disabled.
		overlay.draw(canvas);
		uiLayer.draw(canvas);
		GameState.currentScreen.draw(canvas);
	}

	public Scene getScene(String name) {
		return scenes.get(name);
	}
	
	public String getCurrentSceneName() {
		// Reverse lookup by identity; an empty string means no registered scene is current.
		for(Map.Entry<String, Scene> entry : scenes.entrySet()) {
			if(entry.getValue() == currentScene) {
				return entry.getKey();
			}
		}
		return "";
	}

	public Object getSceneData(String sceneName) {
		Scene scene = getScene(sceneName);
		return scene == null ? null : scene.getUserData();
	}

	public void dispatchEvent(InputEvent event) {
		// Each event goes to exactly one receiver, in priority order: an active screen, then an
		// active news panel, then a loaded, visible scene.
		if(GameState.currentScreen.isActive()) {
			GameState.currentScreen.handleTouch(event);
		}
		else if(uiLayer.isActive()) {
			uiLayer.onTouch(event);
		}
		else if(currentScene != null && currentScene.isLoaded()) {
			if(currentScene.visible)
				currentScene.handleEvent(event);
		}
	}

	public void registerScene(String name, Scene scene) {
		// Empty names and null scenes are ignored, and the first scene registered under a name is
		// kept.
		if(name.length() == 0) return;
		if(scene == null) return;
		if(scenes.get(name) != null) return;
		scenes.put(name, scene);
	}

	public void loadLevel(String name) {
		frameCount = 0;
		saveStartFlag((byte)0);
		Scene scene = scenes.get(name);
		if(scene == null) return;
		if(!scene.isLoaded()) {
			try {
				// For example, the name menu loads xml/levels/menu.xml; a parse error is only
				// printed, which leaves the scene unloaded so update, draw and input skip it.
				scene.loadFromXml("xml/levels/" + name + ".xml");
			} 
			catch(XmlPullParserException e) {
				System.out.println("Problem while loading level: " + name);
				System.out.println(e.getMessage());
			}
		}
	}

	public void setSceneData(String sceneName, Object data) {
		if(sceneName == null) return;
		Scene scene = getScene(sceneName);
		if(scene != null) {
			scene.setUserData(data);
		}
	}

	public void onIdle(float dt) {
	}

	public void tick(float dt) {
		if(!inputEnabled) return;
		// An active screen takes the whole tick, which freezes the scene, overlay and news panel
		// until it closes.
		if(GameState.currentScreen.isActive()) {
			GameState.currentScreen.tick(dt);
			return;
		}
		if(currentScene != null && currentScene.isLoaded()) {
			currentScene.update(dt);
		}
		overlay.update(dt);
		uiLayer.update(dt);
	}

	public void switchScene(final String name) {
		final Scene scene = scenes.get(name);
		if(scene == null) return;
		// The overlay fades from transparent to opaque over 0.5 s, the swap runs when that fade
		// ends, then it fades back out over 0.5 s and is disabled after another 0.5 s.
		overlay.setEnabled(true);
		overlay.setColor(0, 0, 0, 0);
		overlay.tweenColor(1, 0, 0, 0, 0.5f);
		GameState.sceneSwitching = true;
		GameState.scheduler.addTask(this, new Runnable() {
			public void run() {
				long start = System.currentTimeMillis(); // debug
				// clearTasks runs before the fade-out task is added below, so that task survives.
				GameState.scheduler.clearTasks();
				if(currentScene != null) {
					currentScene.release();
				}
				GameState.collectGarbage();
				currentScene = scene;
				loadLevel(name);
				currentScene.onStart();
				if(name.equals("menu")) {
					uiLayer.loadNews();
				}
				long stop = System.currentTimeMillis(); // debug
				GameState.logDebug(name + " is loaded in " + (stop - start) + "ms");
				GameState.mainActivity.trackScreenSwitch(name);
				GameState.resetTimer();
				overlay.setColor(1.0f, 0, 0, 0);
				overlay.tweenColor(0, 0, 0, 0, 0.5f);
				GameState.service.get().reset();
				GameState.sceneSwitching = false;
				// Here this is the enclosing Runnable, not the manager, so the task is registered
				// under it.
				GameState.scheduler.addTask(this, new Runnable() {
					public void run() {
						overlay.setEnabled(false);
					}
				}, 0.5f);
			}
		}, 0.5f);
	}

	public void jumpToScene(String name) {
		Scene scene = scenes.get(name);
		if(scene == null) return;
		// Unlike switchScene there is no fade, garbage collection runs only when a previous scene
		// existed, and currentScene is assigned last, after onStart.
		GameState.scheduler.clearTasks();
		if(currentScene != null) {
			currentScene.release();
			GameState.collectGarbage();
		}
		loadLevel(name);
		scene.onStart();
		if(name.equals("menu")) {
			uiLayer.loadNews();
		}
		GameState.resetTimer();
		GameState.service.get().reset();
		currentScene = scene;
	}
	
	public boolean isStarted() {
		return loadStartFlag() == 1;
	}

}
