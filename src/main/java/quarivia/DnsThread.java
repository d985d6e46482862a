/*
 * Resolves one host name on a background thread through PhoneCore.resolveHost and keeps
 * core.dnsThreadCount raised during the lookup; a lookup error is reported and the count still
 * goes down.
 */
package quarivia;

public class DnsThread extends Thread
{
	PhoneCore core=null;

	String host="";

	public DnsThread(PhoneCore core, String host)
	{
		setName("DNS");

		this.core=core;

		this.host=host;
	}

	public void run()
	{

		try
		{

			Bootstrap.init();

			core.dnsThreadCount++;

			try
			{
				core.resolveHost(host,false,true);

			}
			catch(Throwable t)
			{
				core.reportException(2,"DNSThread",t);

			}

			core.dnsThreadCount--;

		}
		catch(Throwable t)
		{
			PhoneCore.fatal("FATALCATCH: g4v43wrfcw");

		}

	}

}
