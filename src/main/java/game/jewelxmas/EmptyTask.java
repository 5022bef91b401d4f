/*
 * A Runnable whose run method does nothing when invoked.
 */
package game.jewelxmas;

class EmptyTask implements Runnable {
	
	
	@Override
	public void run() {
	}
}
