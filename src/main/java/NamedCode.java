public final class NamedCode // hold a code id along with its string name
{
	public short code;
	public String label;
	
	
	/**
	 * Stores both values as given, with no null check on name.
	 */
	public NamedCode( short code, String name )
	{
		this.code = code;
		label = name;
	}
	
	
}
