package quarivia;

public class DnsThread extends Thread
{
	PhoneCore c=null;

	String s="";

	public DnsThread(PhoneCore core, String host)
	{
		setName("DNS");

		c=core;

		s=host;
	}

	public void run()
	{

		try
		{

			Bootstrap.initThread();

			// The decrement follows the inner catch, so the count also drops after a failed
			// lookup.
			c.dnsThreadCount++;

			try
			{
				c.resolveHost(s,false,true);

			}
			catch(Throwable t)
			{
				c.reportException(2,"DNSThread",t);

			}

			c.dnsThreadCount--;

		}
		catch(Throwable t)
		{
			PhoneCore.fatal("FATALCATCH: g4v43wrfcw");

		}

	}

}
