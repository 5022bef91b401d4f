/*
 * Animates a FrameSprite by advancing an IndexCycler over time and showing its position through
 * setFrame.
 */
package game.engine;

public class TimedSprite extends FrameSprite {
	
	public IndexCycler cycler;
	public TimedSprite(String name, String filename, int framesPerRow, int frameCount,
			boolean cached, boolean tiled) {
		super(name, filename, framesPerRow, frameCount, cached, tiled);
		cycler = new IndexCycler(getFrameCount());
	}
	
	public void setAnimation(float framesPerSecond,int mode,int repeats) {
		cycler.setRange(0,0xffffff);
		cycler.setSpeed(framesPerSecond);
		cycler.start(mode,repeats);
	}
	
	@Override
	public void onUpdate(float deltaTime) {
		if (!isEnabled()) return;
		if (!cycler.isStopped()) {
			cycler.update(deltaTime);
			// setFrame wraps the cycler's position onto the available frames.
			setFrame(cycler.getPosition());
		}
	}
	
}
