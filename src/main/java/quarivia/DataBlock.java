package quarivia;

/**
 * Per-call state with raw bytes; starts enabled, inactive, with no data.
 */
public class DataBlock 
{
	// constructor
	public DataBlock()
	{
		
	}
	
	// our call
	public Call call = null;
	public int length = 0;
	public boolean active = false;
	public boolean enabled = true;
	int retries = 0;
	String lastError = null;

	// raw data
	public byte[] data=null;
	
}
