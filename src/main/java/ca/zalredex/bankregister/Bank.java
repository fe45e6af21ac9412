package ca.zalredex.bankregister;

/**
 * Logical storage reference.
 */
public class Bank
{
	/**
	 * Every field reads "N/A" until the loader sets it.
	 */
	public String name = na;
	public String id = na;
	public String path = na;
	public final static String na = "N/A";
	public Account[] accounts;
	
	Bank()
	{
		// package-private: created only within this package
	}

}
