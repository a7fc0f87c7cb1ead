/** A request that is handed to its queue, if any, once it is ready.
 */
public class Request
{
	/** The queue, or <code>null</code>.
	 */
	private ListOption queue;

	/** The URL associated with the request.
	 */
	private String url;

	/** The label of the request.
	 */
	private String label;

	/** The ready state given at construction, restored by {@link #refresh}.
	 */
	private boolean cached;

	/** True if the request is ready.
	 */
	private boolean ready;

	public Request(ListOption queue,String url,String label,boolean cached)
	{
		this.queue=queue;
		setUrl(url);
		setLabel(label);
		this.cached=cached;

		// Set the initial ready state.
		setReady(cached);
	}

	/** Returns true if the request is ready.
	 */
	public boolean isReady()
	{
		return ready;
	}

	/** Assigns the ready state, and enqueues the request as needed.
	 * @param ready true if the request can proceed
	 * @see #ready
	 */
	public void setReady(boolean ready)
	{
		this.ready=ready;
		// In a single select, the entry that becomes ready clears the others.
		if (ready && queue!=null && (!queue.isMultiple()))
			queue.clearOthers(this);
	}

	/**Returns the request URL.
	 */
	public String getUrl()
	{
		return url;
	}

	/** Assigns the request URL. This does not update the label.
	 * @param url the address (cannot be <code>null</code>)
	 * @throws NullPointerException if a null URL is passed
	 */
	public void setUrl(String url)
	{
		if (url==null)
			throw new NullPointerException();
		this.url=url;
	}

	/** Returns the current label.
	 */
	public String getLabel()
	{
		return label;
	}

	/** Assigns the new label for the request.
	 * @param label the new label text (cannot be <code>null</code>)
	 * @throws NullPointerException if a null label is passed
	 */
	public void setLabel(String label)
	{
		if (label==null)
			throw new NullPointerException();
		this.label=label;
	}

	/** Restores the ready state given at construction.
	 */
	public void refresh()
	{
		// Going back to the construction state may enqueue the request again.
		setReady(cached);
	}
}
