/** Name/value pair of strings. */
public class FormField
{
	/**
	 * Both fields are public and may be null; no check is made here.
	 */
	public String name;
	public String value;
	public FormField(String name,String value)
	{
		this.name=name;
		this.value=value;
	}
}
