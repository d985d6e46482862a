package quarivia;

public class AsyncTask extends Thread

{

public static final int TYPE_PLAIN=1;
public static final int TYPE_SEND=2;
public static final int TYPE_HTTP_API=3;
public static final int TYPE_CONTACTS=4;
public static final int TYPE_DISCONNECT=5;
public static final int TYPE_VERIFY=6;

	PhoneCore c=null;

	boolean b=false;

	boolean running=false;

	int ntype=TYPE_PLAIN;

	String request="";

	String extra="";

	void config(PhoneCore core, int t)

	{

		setName("MAsyncTask");

		c=core;

		ntype=t;

		// Every constructor starts the thread here, so request and extra are set before config is
		// called.
		start();

	}

	public AsyncTask(PhoneCore core, int t)
	{
		config(core,t);
	}

	public AsyncTask(PhoneCore core, int t, String req)
	{
		request=req;

		config(core,t);
	}

	public AsyncTask(PhoneCore core, int t, String req, String ext)

	{
		request=req;

		extra=ext;

		config(core,t);

	}

	public void finish()
	{
		try
		{

			// If this runs before run reaches the switch, b makes run skip the task.
			b=true;

			execute();

		}

		catch(Throwable t)
		{}

	}

	public void execute()
	{}

	public void run()
	{

		try
		{
		try
		{
			running=true;

			c.registerThread("MAsyncTask");

			Bootstrap.initThread();

			c.log(5,"EVENT,async task start "+PhoneCore.intToStr(ntype));

			if(b==false)
			{
			switch(ntype)
			{
			case TYPE_SEND:
				c.runSendTask(request);
				break;
			case TYPE_HTTP_API:
				c.runHttpApiTask(false);
				break;
			case TYPE_CONTACTS:
			{
				String s,logText;
				
				s=c.apiRequest(request,extra);
				// Empty answers are replaced so the notification always carries text.
				if(s.length()<1)
					s="ERROR: no answers";

				c.sendNotification("ANSWER,RESULT:"+s+", REQUEST:"+request+",EOFANSWER");

				logText=s;

				if(logText.length()>100)
					logText=logText.substring(0,100);

				c.log(5,"EVENT,http async api req answer is "+logText);
			}
				break;
			case TYPE_DISCONNECT:
			{
				String s,logText;
				
				s=c.checkContacts(request);
				if(s.length()<1)
					s="noneexists";

				c.sendNotification("SERVERCONTACTS:"+s);

				logText=s;

				if(logText.length()>100)
					logText=logText.substring(0,100);

				c.log(5,"EVENT,api req answer is "+logText);

				handleContactList(s);

			}
				break;
			case TYPE_VERIFY:
				c.runVerifyTask(request);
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
			c.reportException(2,"MAsyncTask",t);
		}
		}
		catch(Throwable t)
		{}

	}

	void handleContactList(String s)
	{
		String answer="",rest="",token="";
		int n;

		try
		{
			// Commas around both lists make indexOf match whole tokens only, so ",ab:" never
			// matches inside ",cab:".
			answer=","+s+":,";	
			rest=","+c.contacts+",";
			// At most 5000 tokens are read; rest shorter than 2 characters means only separators
			// remain.
			for(n=0;n<5000;n++)
			{
				token=c.firstToken(rest,",",false);	
				rest=c.removeFirstToken(rest,",",false);
				if(token.length()>0 && answer.indexOf(","+token+":")<0 && c.missingContacts.indexOf(","+token+",")<0)
				{
					// The leading comma lets the ",token," duplicate test also match the first
					// entry.
					if(c.missingContacts.length()<1)

						c.missingContacts=",";

					c.missingContacts+=token+",";
				}
				if(rest.length()<2)
					break;

			}
		}

		catch(Throwable t)
		{
			c.logException(3,"HandleContactlistExistAnswera",t);
		}
		try
		{
			if(c.sendContactsUpdate==true && c.contactsTarget.length()>1)
			{
				if(c.connectMode!=null)
				{
					c.connectMode.sendCommand(27,null,-1,"","");
				}
			}
		}

		catch(Throwable t)

		{
			c.logException(3,"HandleContactlistExistAnswerb",t);
		}
	}
}
