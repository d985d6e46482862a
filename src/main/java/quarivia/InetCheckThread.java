package quarivia;

/**
 * Background thread that runs app.checkInternet(false) on an interval until the engine stops or a
 * wait is interrupted.
 */
public class InetCheckThread extends Thread
{
    // app controller
	PhoneCore app = null;
	
	// constructor
	public InetCheckThread(PhoneCore a)
	{
		app = a;
	}
	
	/* (non Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
	    try
	    {
	    	Bootstrap.init();
	    	
	        // set some params
	        setName("inetcheck");
	        app.traceStage("inetcheck1");
	        // Default interval is 60 s; with randomStartup it becomes 30 to 90 s.
	        long sleepMs=60000;
	        
	        // randomize the startup delay and the check interval
	        if (app.randomStartup)
	        {
	        	sleepMs=app.randomBetween(30000,90000);
	        	sleep(app.randomBetween(200,10000));
	        }
	        else
	        	sleep(3000);
		
	        do
	        {
	            // our engine is dead exit
	            if(app.engineStopped) return;
    
	            app.checkInternet(false);
	
	            // sleep
	        } while(waitInterval(sleepMs));
	    }
	    catch (Throwable t){};
	}
	
	// sleeps in 200 ms steps and returns early
	// when a new check is requested
	boolean waitInterval(long intervalMs)
	{
	  try
	  {
		  int stepMs = 200;      
		  // For example, 60000 ms gives 300 steps; any remainder under 200 ms is dropped.
		  int steps =  (int)(intervalMs/stepMs);
	        
		  // use a shorter sleep
		  // to notice a check request quickly
		  for(int step=0;step<steps;step++)
		  {
			  sleep(stepMs);
			  if(app.inetCheckNow) 
		      {
				  // Clearing the flag makes one request trigger only one early check.
				  app.inetCheckNow = false;
		          break;
		      }
		  }
	  }
      catch(Throwable t)
      {
      	// Returning false ends the check loop in run.
      	return false;
      }
      return true;
	}
}
