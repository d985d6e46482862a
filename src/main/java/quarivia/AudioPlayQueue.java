package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread
{

	public List l=null;

	boolean b=false;

	PhoneCore c=null;

	boolean running=false;

	AudioPlayer mp=null;

	int n=0;

	boolean flushRequested=false;

	boolean skipRequested=false;

	public AudioPlayQueue(AudioPlayer m)
	{
		mp=m;
		c=mp.core;
		l=Collections.synchronizedList(new LinkedList());
		// n is a per-instance field starting at 0, so it is always 1 here.
		n++;
		c.log(5,"EVENT, create new audio queue "+PhoneCore.intToStr(n));
	}

	public void shutdown()
	{
		try
		{
			// b is set before waking so a woken dequeue sees it and returns instead of waiting
			// again.
			b=true;
			wakeWaiters();
		}
		catch(Throwable t)
		{}
	}

	public void flush()
	{
		try
		{
			flushRequested=true;
			synchronized(l)
			{
				l.notifyAll();
			}
		}
		catch(Throwable t)
		{}
	}

	public void skip()
	{
		try
		{
			skipRequested=true;
		}
		catch(Throwable t)
		{}
	}

	public int size()
	{
		try
		{
			return l.size();
		}
		catch(Throwable t)
		{
			// On failure this reports 1, so callers treat the queue as non-empty.
			return 1;
		}
	}

	public void wakeWaiters()
	{
		try
		{
			if(l!=null)
			{
				synchronized(l)
				{
					l.notifyAll();
				}
			}
		}
		catch(Throwable t)
		{}
	}

	boolean sendPacket(DataBlock m)
	{
		try
		{
			if(mp==null || b==true)

			{
				return false;
			}

			long l;

			boolean sent=false;

			l=c.currentTimeMs();

			sent=mp.play(m.data,m.status,m.active,m.enabled,m.lastError,m.retries);

			// Logs only when one play call exceeds 800 ms; the seconds truncate, so 1500 ms shows
			// as 1.
			if((c.logLevel>3) && ((c.currentTimeMs()-l)>800))

				c.log(4,"WARNING, AudioPlayQueue send took "+PhoneCore.longToStr((c.currentTimeMs()-l)/1000)+" sec for "+PhoneCore.intToStr(m.status)+" bytes");

			return sent;

		}
		catch(Throwable t)
		{
			c.logException(3,"AudioPlayQueuePlay",t);

			return false;
		}

	}

	public boolean enqueue(DataBlock m)
	{
		if(l==null)
			return false;

		synchronized(l)
		{
			l.add(m);
			l.notifyAll();
		}

		return true;
	}

	public DataBlock dequeue()
	{
		DataBlock m,result;
			
		m=null;

		try
		{
			if(l==null)
				return null;

			synchronized(l)
			{

				// Blocks until an item arrives or b is set; after shutdown a queued item is still
				// returned, otherwise null.
				while(l!=null && l.isEmpty() && b==false)
				{
					l.wait();
				}

				if(l!=null && l.isEmpty()==false)
				{
					m=(DataBlock)l.remove(0);
				}

				result=m;

			}

			return result;
		}
		catch(Throwable t)
		{
			if(c.closing==false)
				c.logException(3,"AudioPlayQueueGetData",t);
		}

		return null;
	}

	public void run()
	{
		int phase;

		int phase2;

		try

		{

			phase=0;
			phase2=0;

			c.log(5,"EVENT, start audio playback queue");

			Bootstrap.initThread();

			
			setName("AudioPlayQueue");

			int j;

			int nInitPhase;

			int nWait;

			DataBlock sq;

			nInitPhase=0;

			c.traceStage("playerqueue1");

			j=1;

			running=true;

			nWait=0;

			while(b==false)

			{

				phase=2;

				
				try
				{
	
					phase=3;

					
	
					phase=17;
	
					if(flushRequested==true)

					
					{
						flushRequested=false;

						phase=101;

						if(l.isEmpty()==false)
						{
							phase=102;

							synchronized(l)
							{
								l.clear();
							}
						}

						if(b==true)
							break;
					}

					sq=dequeue();

					phase=18;

					// A block taken while a skip or flush is pending is dropped unplayed; a skip
					// drops exactly one block.
					if(skipRequested==true || flushRequested==true)

					{
						skipRequested=false;

					}
					
					else
					{
		

						if(sq!=null)
						{

							if(b==true)
	
								break;
		
		
							if(nInitPhase!=3 && mp!=null && mp.stream!=null)

							{
	
								// nInitPhase becomes 3 once the stream state is in 12 to 14, so
								// the trace end is recorded only once.
								if(mp.stream.state>=12 && mp.stream.state<15)

								{
	
									nInitPhase=3;

									phase=104;
	
									c.traceStageEnd("playerqueue2");

								}

							}

		

							phase=19;

							sendPacket(sq);

							j=1;

						}
					}

					phase=20;

				}

				catch(Throwable t)
				{
					c.logException(3,"AudioPlayQueuethread "+PhoneCore.intToStr(phase),t);

					// A short pause keeps a repeating failure from spinning the loop.
					if(b==false)

						PhoneCore.sleepMs(20);

				}

			}

			if(c.closing==false)

				c.log(5,"EVENT, stop audio playback queue "+PhoneCore.intToStr(n));

			this.shutdown();

		}
		catch(Throwable t)
		{
			PhoneCore.fatal("FATALCATCH: gh45fff");
		}

		running=false;

	}

}
