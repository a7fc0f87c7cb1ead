/** This interface can be implemented by user code to receive reports
 * about page loading. To use the class, an instance of the
 * class must be provided using {@link BrowserCanvas#setListener}.
 */
public interface LoadListener
{
	/** Loading state. */
	static final int STATE_LOADING=(1<<0);
	
	/** Completion state. */
	static final int STATE_DONE=(1<<1);
	
	/** Failure state. */
	static final int STATE_FAILED=(1<<4);

	/** Cancelled state. */
	static final int STATE_CANCELLED=(1<<6);
	
	/** Reports the state of page loading.
	 * @param cause an error, or <code>null</code>
	 */
	void reportFailure(int state,int percentComplete,Throwable cause);
}
