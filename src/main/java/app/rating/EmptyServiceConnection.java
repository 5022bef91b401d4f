/*
 * Abstract base for ServiceConnection implementations; subclasses supply the connect and
 * disconnect callbacks.
 */
package app.rating;

import android.content.ServiceConnection;

public abstract class EmptyServiceConnection implements ServiceConnection {
	public void release(){
	    throw null;
	}
}
