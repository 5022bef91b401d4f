package game.engine;

public class TimedSprite extends FrameSprite {
	
	public IndexCycler timer;
	public TimedSprite(String name, String filename, int rows, int columns,
			boolean cached, boolean tiled) {
		super(name, filename, rows, columns, cached, tiled);
		timer = new IndexCycler(getFrameCount());
	}
	
	public void setAnimation(float time,int start,int end) {
		timer.setRange(0,0xffffff);
		timer.setSpeed(time);
		timer.start(start,end);
	}
	
	@Override
	public void onUpdate(float deltaTime) {
		if (!isEnabled()) return;
		if (!timer.isStopped()) {
			timer.update(deltaTime);
			// setFrame wraps the position by the frame count, so the cycler may run past the last
			// frame.
			setFrame(timer.getPosition());
		}
	}
	
}
