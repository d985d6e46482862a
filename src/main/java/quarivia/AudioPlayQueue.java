/*
 * Buffers audio blocks and plays them in order on a consumer thread. Producers call enqueue, which
 * adds a block to a synchronized list and wakes the thread. run loops on dequeue, which waits
 * while the list is empty, and passes each block to the AudioPlayer through sendPacket. flush
 * drops the pending blocks, skip drops the next dequeued block, and shutdown sets stopping and
 * wakes the waiter so the loop ends. Every wait and notify uses the list's own monitor.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayQueue extends Thread
{

	public List blocks=null;

	boolean stopping=false;

	PhoneCore core=null;

	boolean running=false;

	AudioPlayer player=null;

	int instanceNumber=0;

	boolean flushRequested=false;

	boolean skipRequested=false;

	public AudioPlayQueue(AudioPlayer m)
	{
		player=m;
		core=player.core;
		// The wait and notifyAll calls below lock this same wrapper object, so every thread must
		// synchronize on it and not on some other lock.
		blocks=Collections.synchronizedList(new LinkedList());
		// instanceNumber is a per-instance field starting at 0, so it is always 1 here.
		instanceNumber++;
		core.log(5,"EVENT, create new audio queue "+PhoneCore.intToStr(instanceNumber));
	}

	public void shutdown()
	{
		try
		{
			// stopping is set before waking so a woken dequeue sees it and returns instead of waiting
			// again.
			stopping=true;
			wakeWaiters();
		}
		catch(Throwable t)
		{}
	}

	public void flush()
	{
		try
		{
			// A dequeue waiting on an empty list goes back to waiting after this wake-up. The flag
			// takes effect the next time the run loop checks it.
			flushRequested=true;
			synchronized(blocks)
			{
				blocks.notifyAll();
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
			return blocks.size();
		}
		catch(Throwable t)
		{
			return 1;
		}
	}

	public void wakeWaiters()
	{
		try
		{
			if(blocks!=null)
			{
				synchronized(blocks)
				{
					blocks.notifyAll();
				}
			}
		}
		catch(Throwable t)
		{}
	}

	/**
	 * Plays one block synchronously and logs a warning if playback took over 800 ms at a log level
	 * above 3. The seconds shown are truncated, so 1500 ms is logged as 1.
	 */
	boolean sendPacket(DataBlock m)
	{
		try
		{
			if(player==null || stopping==true)

			{
				return false;
			}

			long start;

			boolean sent=false;

			start=core.currentTimeMs();

			sent=player.play(m.data,m.length,m.active,m.enabled,m.lastError,m.retries);

			if((core.logLevel>3) && ((core.currentTimeMs()-start)>800))

				core.log(4,"WARNING, AudioPlayQueue send took "+PhoneCore.longToStr((core.currentTimeMs()-start)/1000)+" sec for "+PhoneCore.intToStr(m.length)+" bytes");

			return sent;

		}
		catch(Throwable t)
		{
			core.logException(3,"AudioPlayQueuePlay",t);

			return false;
		}

	}

	public boolean enqueue(DataBlock m)
	{
		if(blocks==null)
			return false;

		synchronized(blocks)
		{
			blocks.add(m);
			blocks.notifyAll();
		}

		return true;
	}

	public DataBlock dequeue()
	{
		DataBlock m;
			
		m=null;

		try
		{
			if(blocks==null)
				return null;

			synchronized(blocks)
			{

				// Blocks until an item arrives or stopping is set; after shutdown a queued item is still
				// returned, otherwise null.
				while(blocks!=null && blocks.isEmpty() && stopping==false)
				{
					blocks.wait();
				}

				if(blocks!=null && blocks.isEmpty()==false)
				{
					m=(DataBlock)blocks.remove(0);
				}

			}

			return m;
		}
		catch(Throwable t)
		{
			if(core.closing==false)
				core.logException(3,"AudioPlayQueueGetData",t);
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

			core.log(5,"EVENT, start audio playback queue");

			Bootstrap.init();

			
			setName("AudioPlayQueue");

			int j;

			int nInitPhase;

			int nWait;

			DataBlock block;

			nInitPhase=0;

			core.traceStage("playerqueue1");

			j=1;

			running=true;

			nWait=0;

			while(stopping==false)

			{

				phase=2;

				
				try
				{
	
					phase=3;

					
	
					phase=17;
	
					// Clearing here, before the next dequeue, means blocks that were queued before
					// the flush are never played.
					if(flushRequested==true)

					
					{
						flushRequested=false;

						phase=101;

						if(blocks.isEmpty()==false)
						{
							phase=102;

							synchronized(blocks)
							{
								blocks.clear();
							}
						}

						if(stopping==true)
							break;
					}

					block=dequeue();

					phase=18;

					// A pending skip or flush discards the block just dequeued instead of playing
					// it. Only skipRequested is reset here; flushRequested is handled at the top
					// of the next pass.
					if(skipRequested==true || flushRequested==true)

					{
						skipRequested=false;

					}
					
					else
					{
		

						if(block!=null)
						{

							if(stopping==true)
	
								break;
		
		
							// Ends the startup trace once, the first time the player's stream
							// reports a state from 12 to 14.
							if(nInitPhase!=3 && player!=null && player.stream!=null)

							{
	
								if(player.stream.state>=12 && player.stream.state<15)

								{
	
									nInitPhase=3;

									phase=104;
	
									core.traceStageEnd("playerqueue2");

								}

							}

		

							phase=19;

							sendPacket(block);

							j=1;

						}
					}

					phase=20;

				}

				catch(Throwable t)
				{
					core.logException(3,"AudioPlayQueuethread "+PhoneCore.intToStr(phase),t);

					// The short pause keeps a repeating error from spinning the loop.
					if(stopping==false)

						PhoneCore.sleepMs(20);

				}

			}

			if(core.closing==false)

				core.log(5,"EVENT, stop audio playback queue "+PhoneCore.intToStr(instanceNumber));

			this.shutdown();

		}
		catch(Throwable t)
		{
			PhoneCore.fatal("FATALCATCH: gh45fff");
		}

		running=false;

	}

}
