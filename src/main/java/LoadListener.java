/** This interface can be implemented by user code to receive reports
 * about page loading. To use the class, an instance of the
 * class must be provided using {@link BrowserCanvas#setListener}.
 */
public interface LoadListener
{
	/** Contacting the server and sending the request. */
	static final int STATE_CONTACTING=(1<<0);
	
	/** Waiting for the reply. */
	static final int STATE_WAITING=(1<<1);
	
	/** Loading the page text. */
	static final int STATE_LOADING_TEXT=(1<<4);

	/** Loading images; at 100 percent, loading is done. */
	static final int STATE_LOADING_IMAGES=(1<<6);
	
	/** Reports the state of page loading.
	 * @param cause an error, or <code>null</code>
	 */
	void reportState(int state,int percentComplete,Throwable cause);
}
