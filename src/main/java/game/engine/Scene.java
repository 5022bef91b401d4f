/*
 * Keeps a scene's named layers twice: in a name-keyed TreeMap and in an array sorted by depth that
 * is rebuilt from the map, and runs them each frame. Layers arrive through addElement or through
 * the XML loaders, where parseElement builds at most one layer per recognised tag and the array is
 * rebuilt once after parsing. Each update advances every layer, queues an event for each TextLabel
 * that reports expiry, sends the queued events to onEvent and then calls onTick. handleEvent
 * queues widget hits from type-4 input the same way, and those wait for the next applyQueue.
 * Subclasses supply the lifecycle hooks, and release empties both collections and removes
 * scheduler tasks tied to the scene.
 */
package game.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

import game.jewelxmas.GameState;

public abstract class Scene {

	/**
	 * One stateless comparator is shared by every scene, for both sortElements and reorder.
	 */
	private static DepthComparator depthComparator = new DepthComparator();

	/**
	 * Set to true only after a loader has rebuilt the array and called onLoaded, and set back to
	 * false by release.
	 */
	protected boolean loaded = false;

	/**
	 * Fixed pool of six reusable events. queueEvent drops further entries until applyQueue empties
	 * the pool, so at most six are queued per pass.
	 */
	private GameView.InputEvent queue[] = new GameView.InputEvent[] {
		new GameView.InputEvent(),
		new GameView.InputEvent(),
		new GameView.InputEvent(),
		new GameView.InputEvent(),
		new GameView.InputEvent(),
		new GameView.InputEvent()
	};	

	/**
	 * Number of slots in queue currently holding events; it runs from 0 to 6 and is reset only by
	 * clearQueue.
	 */
	private int queueSize = 0;
	
	public boolean visible = true;

	/**
	 * Owns the layers by name; a name that is added again replaces the earlier entry.
	 */
	protected TreeMap<String, BaseLayer> elementMap = null;
	/**
	 * Derived view of elementMap in depth order; it must be rebuilt with sortElements after the
	 * map changes, and getElement indexes into it.
	 */
	protected BaseLayer[] elements = null;

	/**
	 * The map iterates in name order and Arrays.sort on objects is stable, so layers with equal
	 * equal depths stay in name order.
	 */
	private void sortElements() {
		// A new array is built on every call, so references taken from getElements before a
		// rebuild keep the old contents.
		elements = new BaseLayer[elementMap.size()];
		if (elementMap.size() > 0) {
			int i = 0;
			for (Map.Entry<String, BaseLayer> obj : elementMap.entrySet()) {
				if (i < elements.length) {
                    elements[i] = obj.getValue();
                    i++;
                }
            }
		}
		if (elements.length > 0) {
			Arrays.sort(elements, depthComparator);
		}
	}

	/**
	 * flag carries the element's index in elements. Type 8 comes from expired labels and type 9
	 * from widget hits.
	 */
	private void queueEvent(int type, int elementIndex) {
		// Once all six slots are used, the event is dropped without notice.
		if (queueSize > queue.length - 1)
			return;
		// Slots are reused objects, so only flag and type are overwritten and any other fields
		// keep values from earlier use.
		queue[queueSize].flag = elementIndex;
		queue[queueSize].type = type;
		queueSize++;
	}
	
	private void clearQueue() {
		queueSize = 0;
	}
	
	/**
	 * Null, empty or malformed text yields the default instead of an exception; the two parsers
	 * below behave the same way.
	 */
	private float parseFloatOr(String value, float defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		else {
			try {
				return Float.parseFloat(value);
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	private long parseHexLongOr(String value, long defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		else {
			try {
				// Digits are read in base 16 with no prefix: "1A" gives 26, while "0x1A" fails and
				// yields the default.
				return Long.parseLong(value, 16);
			} catch(Exception e) {
				return defaultValue;
			}
		}
	}

	private int parseIntOr(String value, int defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		else {
			try {
				return Integer.parseInt(value);
			} catch(Exception e) {
				return defaultValue;
			}
		}
	}

	/**
	 * Both collections start empty, so update, drawAll and reorder loop zero times on a new scene.
	 */
	public Scene() {
		elementMap = new TreeMap<String, BaseLayer>();
		elements = new BaseLayer[] {};
	}
	
	public void update(float dt) {
		// All layers advance before the expiry checks, so those checks see the state left by this
		// step.
		for (int i = 0; i < elements.length; i++)
			elements[i].update(dt);
		
		if (elementMap.size() > 0) {
			for (int i = 0; i < elements.length; i++) {
				// The flag is the layer's index in elements at this moment, which changes if the
				// array is rebuilt before the event is handled.
				if (elements[i] instanceof TextLabel)
					if (((TextLabel)elements[i]).consumeExpired())
						queueEvent(8, i);
			}
			// Expiry events from this frame reach onEvent before onTick runs.
			applyQueue();
		}
		onTick(dt);
	}

	/**
	 * After sorting, depths are renumbered 0..n-1, so depth equals array index. For example,
	 * steps 2, 5 and 5.5 become 0, 1 and 2.
	 */
	public void reorder() {
		// Sorts the current array in place without rebuilding it from the map.
		if (elementMap.size() > 0) {
			Arrays.sort(elements, depthComparator);
		}
		// Because depth then equals the array index, addElement's rule of last depth + 1 puts a
		// new layer directly after the others.
		for (int i = 0; i < elements.length; i++) {
			elements[i].setDepth(i);
		}
	}

	/**
	 * Only Widget elements are touched, through their own setInteractive.
	 */
	public void setInteractive(boolean value) {
		// The instanceof check restricts the call to Widget layers.
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof Widget)
				((Widget)elements[i]).setInteractive(value);
		}
	}

	/**
	 * Calls setEnabled on every layer; the scene's own visible field stays unchanged.
	 */
	public void setVisibleAll(boolean value) {
		for (int i = 0; i < elements.length; i++) {
			elements[i].setEnabled(value);
		}
	}

	public void addElement(BaseLayer element) {
		// Layers without a name are ignored, because the map is keyed by name.
		if (element.getName() == null || element.getName().equals("")) {
			return;
		}
		// A duplicate name replaces the earlier layer in the map, and that earlier layer is not
		// released here.
		if (elementMap.get(element.getName()) != null) {
			System.out.println("Element " + element.getName() + " already exist! Replacing.");
		}
		// A depth of -1 means unset: the layer gets the last array entry's depth + 1, so a last
		// depth of 4 gives 5. On an empty array it keeps -1 and sorts first.
		if (element.getDepth() == -1.0f && elements.length > 0 && elements[elements.length -1] != null)
			element.setDepth(elements[elements.length -1].getDepth() + 1.0f);
		elementMap.put(element.getName(), element);
		// The array is rebuilt and sorted on every add, so n adds cost n sorts.
		sortElements();
	}

	/**
	 * The index is a position in depth order; an index out of range gives false.
	 */
	public boolean hasNameAt(int index, String name) {
		BaseLayer l = getElement(index);
		if (l == null)
			return false;
		else
			return l.getName().equals(name);
	}

	/**
	 * Uses a prefix match on the name, so "btn" matches "btn_play".
	 */
	public boolean startsNameAt(int index, String name) {
		BaseLayer l = getElement(index);
		if (l == null)
			return false;
		else
			return l.getName().startsWith(name);
	}

	public void applyQueue() {
		// queueSize is read again on each pass, so events that onEvent queues during this loop are
		// dispatched in the same call before the queue is cleared.
		for (int i = 0; i < queueSize; i++) {
			onEvent(queue[i]);
		}	
		clearQueue();
	}

	public void release() {
		for (int i = 0; i < elements.length; i++) {
			elements[i].release();
		}
		elementMap.clear();
		elements = new BaseLayer[] {};
		// A non-String target is used as is, so tasks whose target or owner is this scene are
		// removed.
		GameState.scheduler.removeTasks(this);
		loaded = false;
	}

	/**
	 * Paints in array order and does nothing when the canvas or the array is null.
	 */
	protected void drawAll(Canvas canvas) {
		if (canvas == null)
			return;
		if (elements == null)
			return;

		// Null slots are skipped instead of drawn.
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null)
				elements[i].draw(canvas);
		}
	}

	/**
	 * The parameter is an array index; it equals the layer depth only after reorder.
	 */
	public BaseLayer getElement(int depth) {
		if (depth >= 0 && depth < elements.length)
			return elements[depth];
		else
			return null;
	}

	/**
	 * A missing name gives null after a debug log entry, so callers must handle null.
	 */
	public BaseLayer getElementByName(String name) {
		BaseLayer v = elementMap.get(name);
		if (v == null) {
			GameState.logDebug("Element '" + name + "' not found!");
		}
		return v;
	}

	/**
	 * Returns the live array rather than a copy.
	 */
	public BaseLayer[] getElements() {
		return elements;
	}

	/**
	 * No user data by default; this getter and the setter below do nothing unless a subclass
	 * overrides them.
	 */
	public Object getUserData() {
		return null;
	}

	public void setUserData(Object data) {
	}

	public abstract void onStart();		
	public abstract void onLoaded();		
	public abstract void onTick(float dt);		
	public abstract void draw(Canvas canvas);
	public abstract boolean onEvent(GameView.InputEvent event);
	
	/**
	 * Ascending by depth. drawAll paints in array order, so deeper layers are drawn on top.
	 */
	private static class DepthComparator implements Comparator<BaseLayer> {
		@Override
			public int compare(BaseLayer sprite1, BaseLayer sprite2) {
				// Equal depths compare as 0, so the stable sort keeps the name order from the map.
				if (sprite1.getDepth() < sprite2.getDepth())
					return -1;
				else if (sprite1.getDepth() == sprite2.getDepth())
					return 0;
				else 
					return 1;
			}
	}

    public boolean handleEvent(GameView.InputEvent event) {
		// Only type-4 input is hit-tested against widgets.
		if (event.type == 4) {
            if (elementMap.size() > 0) {
                for (int i = 0; i < elements.length; i++) {
                    BaseLayer element = elements[i];
                    if (element instanceof Widget) {
                        // Every widget that reports a hit queues its own type-9 event, so
                        // overlapping widgets produce several events.
                        if (((Widget)element).hitTest(event)) {
                            queueEvent(9, i);
                        }
                    }
                }
            }
		}
        // The raw event goes to onEvent at once, while the queued hits wait for applyQueue.
        return onEvent(event);
    }

	public boolean isLoaded() {
		return loaded;
	}

	public void loadFromXml(String xml) throws XmlPullParserException {
		// Only direct children of the root are read, and nodes that are not elements, such as text
		// or comments, are skipped.
		org.w3c.dom.Document document = GameState.imageCache.parseXml(xml);
		org.w3c.dom.NodeList nodes = document.getDocumentElement().getChildNodes();
		// Counter for automatic depths; for a sprite, a text with order 10 and then a button, the
		// depths are 0, 10 and 1.
		int nextLayer = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element)
				nextLayer = parseElement((org.w3c.dom.Element)nodes.item(i), nextLayer);
		}
		// parseElement fills only the map, so the array is rebuilt here before onLoaded can use
		// it.
		sortElements();
		onLoaded();
		loaded = true;
		// Requests a garbage collection after loading; the runtime may ignore the request.
		System.gc();
	}

	public void loadFiltered(String xml, String names[]) throws XmlPullParserException {
		// Sorts the caller's array in place so binarySearch can work on it.
		Arrays.sort(names);
		org.w3c.dom.Document document = GameState.imageCache.parseXml(xml);
		org.w3c.dom.NodeList nodes = document.getDocumentElement().getChildNodes();
		int nextLayer = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				org.w3c.dom.Element element = (org.w3c.dom.Element)nodes.item(i);
				String name = element.getAttribute("name");
				// Children whose name attribute is not listed are skipped and take no automatic
				// depth.
				if (Arrays.binarySearch(names, name) >= 0)
					nextLayer = parseElement(element, nextLayer);
			}
		}
		sortElements();
        onLoaded();
		loaded = true;
		System.gc();
	}

	/**
	 * Returns the depth counter, which advances only when a layer is created without an order
	 * attribute.
	 */
	public int parseElement(org.w3c.dom.Element element, int currentLayer) throws XmlPullParserException {
		if(!element.getTagName().equals("sprite") &&
				!element.getTagName().equals("animation") &&
				!element.getTagName().equals("button") &&
				!element.getTagName().equals("text")) {
			// Other tag names are ignored and leave the counter unchanged.
			return currentLayer;
		}

		String name = element.getAttribute("name");
		String path = element.getAttribute("path");
		// Only the exact text "true" turns these flags on; a missing attribute reads as an empty
		// string.
		boolean multi = element.getAttribute("multi").equals("true");
		boolean opaque = element.getAttribute("opaque").equals("true");
		// -1 marks that no explicit depth was given.
		int order = parseIntOr(element.getAttribute("order"), -1);
		String caption = element.getAttribute("caption");
		String textAlign = element.getAttribute("text_align");

		BaseLayer s = null;

		// Without a name no layer is built, since the map needs a key.
		if (name.length() > 0) {
			// -1 marks a missing region value, and a region is used only when all four values are
			// present.
			int regionX = parseIntOr(element.getAttribute("x"), -1);
			int regionY = parseIntOr(element.getAttribute("y"), -1);
			int regionWidth = parseIntOr(element.getAttribute("w"), -1);
			int regionHeight = parseIntOr(element.getAttribute("h"), -1);
			int posX = parseIntOr(element.getAttribute("pos_x"), 0);
			int posY = parseIntOr(element.getAttribute("pos_y"), 0);
			// Frame layout is used only when both frame attributes parse.
			int framePerRow = -1, frameTotal = -1;
			if (element.hasAttribute("frames_per_line"))
				framePerRow = parseIntOr(element.getAttribute("frames_per_line"), -1);
			if (element.hasAttribute("frames_total"))
				frameTotal = parseIntOr(element.getAttribute("frames_total"), -1);
			float textSize = parseFloatOr(element.getAttribute("size"), -1);
			// Long.MAX_VALUE marks that no color was given. "FFFF0000" parses to 4294901760, and
			// the int cast keeps the low 32 bits as an ARGB value with alpha 255.
			long textColor = parseHexLongOr(element.getAttribute("color"), Long.MAX_VALUE);
			String textTypeface = element.getAttribute("font");			
            if (element.getTagName().equals("button")) {
                // A button without a path produces no layer.
                if (path.length() > 0) {
                    TextLabel button;
				    // When frame attributes are missing, the button uses one frame per row and one
				    // frame in total.
				    if (framePerRow != -1 && frameTotal != -1)
					    button = new TextLabel(name, path, framePerRow, frameTotal, caption);
				    else
					    button = new TextLabel(name, path, 1, 1, caption);
                    s = button;
                    int offsetX = parseIntOr(element.getAttribute("offset_x"), 0);
                    int offsetY = parseIntOr(element.getAttribute("offset_y"), 0);
				    if (textColor != Long.MAX_VALUE)
					    button.setTextColor((int)textColor);
				    if (textSize != -1)
				    	button.setTextSize(textSize);
                    button.setOffset(offsetX, offsetY);
				    button.loadTypeface(textTypeface);
                } 
            }
            if (element.getTagName().equals("text")) {
                TextLabel2 textLayer = new TextLabel2(name, caption);
				if (textColor != Long.MAX_VALUE) {
					// Each channel is divided by 255, so 0x80FF0000 gives alpha about 0.502, red
					// 1, green 0 and blue 0.
					int argb = (int)textColor;
					textLayer.setColor((float)Color.alpha(argb) / 255, (float)Color.red(argb) / 255, (float)Color.green(argb) / 255, (float)Color.blue(argb) / 255);
				}
				s = textLayer;
				if (textSize != -1)
				    	textLayer.setTextSize(textSize);
				textLayer.loadTypeface(textTypeface);
            }
			// An animation needs both frame attributes or it produces nothing; a sprite falls back
			// to a region and then to the whole image.
			if (element.getTagName().equals("animation") || element.getTagName().equals("sprite")) {
				if (path.length() > 0) {
					if (framePerRow != -1 && frameTotal != -1) {
                        if (element.getTagName().equals("animation"))
						    s = new TimedSprite(name, path, framePerRow, frameTotal, opaque, multi);
                        if (element.getTagName().equals("sprite"))
                            s = new FrameSprite(name, path, framePerRow, frameTotal, opaque, multi);
					} else {
                        if (element.getTagName().equals("sprite")) {
                            if (regionX != -1 && regionY != -1 && regionWidth != -1 && regionHeight != -1)
						        s = new FrameSprite(name, path, regionX, regionY, regionWidth, regionHeight, opaque);
                            else
						        s = new FrameSprite(name, path, opaque);
                        } 
                    }    
                }            
			} 
			if (s != null) {
				// Matching is case-sensitive, and any other value leaves the paint's alignment
				// unchanged.
				if (textAlign.length() > 0) {
					if (textAlign.equals("LEFT"))
						s.getPaint().setTextAlign(Paint.Align.LEFT);
					if (textAlign.equals("CENTER"))
						s.getPaint().setTextAlign(Paint.Align.CENTER);
					if (textAlign.equals("RIGHT"))
						s.getPaint().setTextAlign(Paint.Align.RIGHT);
				}
				s.setPosition(posX, posY);
				// An explicit order is used as the depth and does not advance the counter.
				if (order != -1.0f) {
					s.setDepth(order);
				} else {
					s.setDepth(currentLayer);
					currentLayer++;
				}
				// The xref value names a blend mode by its position in BLEND_MODE_NAMES.
				String blendingMode = element.getAttribute("xref");
				if (blendingMode.length() > 0) {
					int blendMode = -1;
					for (int i = 0; i < BaseLayer.BLEND_MODE_NAMES.length; i++) {
						if (blendingMode.equals(BaseLayer.BLEND_MODE_NAMES[i])) {
							blendMode = i;
							break;
						}
					}
					// Names not in the table fall back to mode 16.
					s.setBlendMode(blendMode != -1 ? blendMode : 16);
				}
				if (elementMap.get(name) != null) {
					System.out.println("Element " + name + " already exist! Replacing.");
				}
				// The array is not rebuilt here, so callers must call sortElements afterward.
				elementMap.put(name, s);
			}

		}
		return currentLayer;
	}
}
