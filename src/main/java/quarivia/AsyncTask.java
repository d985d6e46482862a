/*
 * Runs one background job per instance on its own thread, which the constructor starts through
 * config. In run, the type code picks the job: send, HTTP API and verify jobs are handed to
 * PhoneCore, while an HTTP request or a contact check posts its answer as a notification and logs
 * at most 100 characters of it. After the switch, run calls finish, which calls the execute hook.
 * The fields request and extra must be set before config runs.
 */
package quarivia;

public class AsyncTask extends Thread

{

public static final int TYPE_PLAIN=1;
public static final int TYPE_SEND=2;
public static final int TYPE_HTTP_API=3;
public static final int TYPE_HTTP_REQUEST=4;
public static final int TYPE_CONTACT_CHECK=5;
public static final int TYPE_VERIFY=6;

	PhoneCore core=null;

	boolean finished=false;

	boolean running=false;

	int type=TYPE_PLAIN;

	String request="";

	String extra="";

	/**
	 * Calls start as its last step, so every field the job reads must already hold its value; that
	 * is why the constructors assign request and extra before calling this.
	 */
	void config(PhoneCore core, int type)

	{

		setName("MAsyncTask");

		this.core=core;

		this.type=type;

		start();

	}

	public AsyncTask(PhoneCore core, int type)
	{
		config(core,type);
	}

	public AsyncTask(PhoneCore core, int type, String req)
	{
		request=req;

		config(core,type);
	}

	public AsyncTask(PhoneCore core, int type, String req, String ext)

	{
		request=req;

		extra=ext;

		config(core,type);

	}

	public void finish()
	{
		try
		{

			// If this runs before run reaches the switch, finished makes run skip the task.
			finished=true;

			execute();

		}

		catch(Throwable t)
		{}

	}

	/**
	 * Empty hook: finish calls it and swallows any error it throws.
	 */
	public void execute()
	{}

	public void run()
	{

		try
		{
		try
		{
			running=true;

			core.registerThread("MAsyncTask");

			Bootstrap.init();

			core.log(5,"EVENT,async task start "+PhoneCore.intToStr(type));

			if(finished==false)
			{
			switch(type)
			{
			case TYPE_SEND:
				core.runSendTask(request);
				break;
			case TYPE_HTTP_API:
				core.runHttpApiTask(false);
				break;
			case TYPE_HTTP_REQUEST:
			{
				String s,logText;
				
				s=core.apiRequest(request,extra);
				// An empty API answer is replaced by a fixed error text, so the notification
				// always carries a result.
				if(s.length()<1)
					s="ERROR: no answers";

				core.sendNotification("ANSWER,RESULT:"+s+", REQUEST:"+request+",EOFANSWER");

				logText=s;

				if(logText.length()>100)
					logText=logText.substring(0,100);

				core.log(5,"EVENT,http async api req answer is "+logText);
			}
				break;
			case TYPE_CONTACT_CHECK:
			{
				String s,logText;
				
				s=core.checkContacts(request);
				if(s.length()<1)
					s="noneexists";

				core.sendNotification("SERVERCONTACTS:"+s);

				logText=s;

				if(logText.length()>100)
					logText=logText.substring(0,100);

				core.log(5,"EVENT,api req answer is "+logText);

				handleContactList(s);

			}
				break;
			case TYPE_VERIFY:
				core.runVerifyTask(request);
				break;
			default:
				break;
			}
			}

			finish();

			running=false;
		}
		catch(Throwable t)
		{
			core.reportException(2,"MAsyncTask",t);
		}
		}
		catch(Throwable t)
		{}

	}

	/**
	 * Adds to core.missingContacts each name in the comma-separated core.contacts that the server
	 * answer lacks as a ",name:" entry, skipping names already listed. For example, contacts "a,b"
	 * and answer "a:1" add "b". The list is kept in ",x,y," form so that a lookup for ",name,"
	 * matches whole names. Afterwards it may ask the connection to send command 27.
	 */
	void handleContactList(String s)
	{
		String answer="",rest="",token="";
		int n;

		try
		{
			answer=","+s+":,";	
			rest=","+core.contacts+",";
			// Reads at most 5000 tokens and stops early once only the trailing comma is left.
			for(n=0;n<5000;n++)
			{
				token=core.substringBefore(rest,",",false);	
				rest=core.substringAfter(rest,",",false);
				if(token.length()>0 && answer.indexOf(","+token+":")<0 && core.missingContacts.indexOf(","+token+",")<0)
				{
					if(core.missingContacts.length()<1)

						core.missingContacts=",";

					core.missingContacts+=token+",";
				}
				if(rest.length()<2)
					break;

			}
		}

		catch(Throwable t)
		{
			core.logException(3,"HandleContactlistExistAnswera",t);
		}
		try
		{
			if(core.sendContactsUpdate==true && core.contactsTarget.length()>1)
			{
				if(core.connectMode!=null)
				{
					core.connectMode.sendCommand(27,null,-1,"","");
				}
			}
		}

		catch(Throwable t)

		{
			core.logException(3,"HandleContactlistExistAnswerb",t);
		}
	}
}
