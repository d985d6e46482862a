/*
 * Holds the settings and connection statistics of one server entry, whose kind is one of the SRV_
 * type codes. The statistics are saved as PhoneCore integer settings under keys built from
 * address, so loadStats and saveStats use matching keys only after address is set. nameOf and
 * isFinishedCode turn a type code into a label or a yes/no test.
 */
package quarivia;

public class ServerStatus
{
public static final int SRV_UNKNOWN=0;
public static final int SRV_MAIN_FIN=1;
public static final int SRV_BACKUP_FIN=2;
public static final int SRV_MAIN=3;
public static final int SRV_ALTIP=4;
public static final int SRV_BACKUP=5;
public static final int SRV_JPROXY_BUILTIN=6;
public static final int SRV_JPROXY_DYNAMIC=7;
public static final int SRV_MAX=8;

	boolean enabled=false;
	int type=0;

	
	int state=-3;

	String name="";
	String address="";

	byte[] _buf=null;

	int port=-1;
	
	int wait=-1;
	
	int timeout=-1;

	int interval=-1;

	
	String ip="";

	String desc="";

	int count=0;

	int spare_count=0;

	
	
	int connect_count=0;

	int working_count=0;

	int lastinfo=-1;

	int spare11=-1;

	PhoneCore core=null;

	/**
	 * Counts the instances created so far; each object keeps its own creation number in n,
	 * starting from 1.
	 */
	static int cnt=0;

	int n=0;

	public ServerStatus(PhoneCore core)
	{
		this.core=core;

		cnt++;

		n=cnt;

	}

	void loadStats()

	{
		String s;

		s="encv2_srv_"+address+"_";

		count=core.getIntSetting(s+"stat_trycount",count);

		connect_count=core.getIntSetting(s+"stat_connect",connect_count);

		working_count=core.getIntSetting(s+"stat_working",working_count);

		// Counters beyond ±40 in either direction are shrunk by integer division; for example,
		// connect 45 and working 10 become 15 and 3. The shrunk values are saved only when
		// saveStats runs later.
		if(connect_count>40 || connect_count<-40 || working_count>40 || working_count<-40)

		{
			connect_count/=3;

			working_count/=3;

		}
	}

	void saveStats()

	{
		String s;

		s="encv2_srv_"+address+"_";

		core.setIntSetting(s+"stat_trycount",count);

		core.setIntSetting(s+"stat_connect",connect_count);

		core.setIntSetting(s+"stat_working",working_count);

	}

	void resetStats()

	{
		connect_count=0;

		working_count=0;

		saveStats();

	}

	String getCurrentName()
	{
		return nameOf(-1);
	}

	/**
	 * Codes outside 1 to SRV_MAX-1, such as the -1 from getCurrentName, fall back to this entry's
	 * type. So m never selects 0 or SRV_MAX directly, and a type outside the listed codes gives
	 * SRV_INVALID.
	 */
	String nameOf(int m)
	{
		String rm="";

		int code=m;

		if(code<=0 || code>=SRV_MAX)

		{
			code=type;

		}
		switch(code)
		{
			case SRV_UNKNOWN:
				rm="SRV_UNKNOWN";
				break;
			case SRV_MAIN_FIN:
				rm="SRV_MAIN_FIN";
				break;
			case SRV_BACKUP_FIN:
				rm="SRV_BACKUP_FIN";
				break;
			case SRV_MAIN:
				rm="SRV_MAIN";
				break;
			case SRV_ALTIP:
  				rm="SRV_ALTIP";
				break;
			case SRV_BACKUP:
				rm="SRV_BACKUP";
				break;
			case SRV_JPROXY_BUILTIN:
				rm="SRV_JPROXY_BUILTIN";
				break;
			case SRV_JPROXY_DYNAMIC:
				rm="SRV_JPROXY_DYNAMIC";
				break;
			case SRV_MAX:
				rm="SRV_MAX";
				break;
			default:
				rm="SRV_INVALID";
				break;
		}
		return rm;
	}

	boolean isFinished()
	{
		return isFinishedCode(type);
	}

	/**
	 * Only the two _FIN codes count as finished.
	 */
	static boolean isFinishedCode(int m)
	{
		boolean b=false;

		if(m==SRV_MAIN_FIN || m==SRV_BACKUP_FIN)

			b=true;

		return b;
	}

}
