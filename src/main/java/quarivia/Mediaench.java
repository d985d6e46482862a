package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// --------------------- CLASS Mediaench -------------------------------

/**
* Native media engine: speex codec, aec, audio recording and playback.
*
*
* Status is 0 not even started, 1 loading, 2 loading error, 3 library is loaded, 4 library is functional (GetVersion() returned >=2)
*/
public class Mediaench extends Thread
{
	PhoneCore app = null;
	
	// ---- native methods
	
	/** Init */
	public static native int GInit(int handle, int loglevel);
	
	/** Destroy */
	public static native int GDestroy(int handle);
	
	/** Get version */
	public static native int GetVersion(int handle);	
	
	/** Init Speex Codec and AEC instance. */
	public static native int GMizuSpeexInit(int handle,int frame_size,int filter_length,int sampleRate,int channelCount,int channelCount2,float fSpeexCodecBps,int complexity,int Bitrate);

	/** Destroy Speex Codec and AEC instance */
	public static native int GMizuSpeexDestroy(int handle);

	/** Process Speex Codec and AEC. */
	public static native int GMizuSpeexProcess(int handle,byte[] mic_buf,int recOffset,byte[] out,int decOffset);
	
	/** Checks audio volume. */
	public static native int GAudioCheckVolume(int handle);		
	
	/** Inits the audio recorder. */
	public static native int GAudioRecInit(int handle,byte[] devName,int devNameLen,int iRate,int iChannels);
	
	/** Starts the audio recorder. */
	public static native int GAudioRecOpen(int handle);
	
	/** Stops audio recorder. */
	public static native int GAudioRecClose(int handle);
	
	/** Reads data from the audio recorder */
	public static native int GAudioRecRead(int handle,byte[] buffer,int iOffset,int iLen);
	
	/** Inits the playback device with a device name. */
	public static native int GAudioPlayInit(int handle,byte[] devName,int devNameLen, int iRate,int iChannels);	
	
	/** Opens the Playback device for writing. */
	public static native int GAudioPlayOpen(int handle);
	
	/** Stops Playback device for writing */
	public static native int GAudioPlayClose(int handle);
	
	/** Writes data to an opened Playback device. */
	public static native int GAudioPlayWrite(int handle,byte[] buffer,int iLen);
		
	/** Returns the number of audio packets currently in queue */
	public static native int GAudioPlayGetQueue(int handle);

	
		
	
	// ---- integration code	
	
    /** Initializes the speex codec and AEC instance. */
    public int speexInit(int handle,int frame_size,int filter_length,int sampleRate,int channelCount,int channelCount2,float fSpeexCodecBps,int complexity,int Bitrate)
    {
		if(status<3) return 0;
   		int n;
   		synchronized (lock)
   		{
	   		n=GMizuSpeexInit(handle,frame_size,filter_length,sampleRate,channelCount,channelCount2,fSpeexCodecBps,complexity,Bitrate);
		}
		return n;
    }
    
    /** Closes mizu speex codec instance [ID] within the dll */
	public int speexDestroy(int handle)
	{
		if(status<3) return 0;
   		int n;
   		synchronized (lock)
   		{
	   		n=GMizuSpeexDestroy(handle);
		}
		return n;
	}
	
	/** Processes live streams through mizu speex codec instance [ID] within the dll */
	public int speexProcess(int handle,byte[] mic_buf,int recOffset,byte[] out,int decOffset)
	{
		if(status<3) return 0;
   		int n;
   		synchronized (lock)
   		{
	   		n=GMizuSpeexProcess(handle,mic_buf,recOffset,out,decOffset);
		}
		return n;
	}
	

    /** Inits the audio recorder. Returns -7 if the library is not functional, <=0 on failure. */
    public int audioRecInit(int handle,String deviceString,int rate,int channels)
    {
		// AUDIO RECORDER
    	if(status<4) return -7;    	    
   		int n=0;
   		byte[] b=app.encodeString(deviceString);

   		synchronized (lock)
   		{
	   		n = this.GAudioRecInit(handle,b,b.length,rate,channels);
		}
		if(n<=0) app.audioRecErrors+=100;
		return n;
    }
	
	/** Starts the audio capture */
	public int audioRecOpen(int handle)
	{
		if(status<4) return 0;
   		int n=0;

   		synchronized (lock)
   		{
	   		n = this.GAudioRecOpen(handle);
		}
		if(n<=0) app.audioRecErrors+=100;
   		return n;
	}

    /** Stops the audio capture. */
    public int audioRecClose(int handle)
    {
		if(status<4) return 0;
   		int n=0;
   		synchronized (lock)
   		{
	   		n = this.GAudioRecClose(handle);
		}
		return n;
    }
    
    /** Reads a buffer from the recorder. */
	public int audioRecRead(int handle,byte[] buf, int offset, int length)
	{
	    try
	    {
			if(status<4) return 0;
			if(buf==null) return 0;
	   		int n=0;
	   		synchronized (lock)
	   		{
				n = this.GAudioRecRead(handle,buf, offset, length);
			}
			if(n>0) app.audioRecErrors=0; else app.audioRecErrors++;
	   		return n;
		}
		catch(Throwable e)
		{
			app.logError(3,"mediaench.AudioRec_Read", e);
			return 0;
		}		
	}    
	
  	/** Inits the audio player. */
    public int audioPlayInit(int handle,String deviceString,int rate,int channels)
    {
		// AUDIO PLAY
		if(status<4) return 0;
		
   		int n=0;
   		byte[] b=app.encodeString(deviceString);
   		synchronized (lock)
   		{
	   		n = this.GAudioPlayInit(handle,b,b.length,rate,channels);
		}
		if(n<=0) app.audioPlayErrors+=100;
   		return n;
    }
    
   /** Opens Playback device for writing */
    public int audioPlayOpen(int handle)
    {
		if(status<4) return 0;
   		int n=0;
   		synchronized (lock)
   		{
	   		n = this.GAudioPlayOpen(handle);
		}
		if(n<=0) app.audioPlayErrors+=100;
   		return n;
    }
    
    /** Stops playback device. */
    public int audioPlayClose(int handle)
    {
		if(status<4) return 0;
   		int n=0;
   		synchronized (lock)
   		{
	   		n = this.GAudioPlayClose(handle);
		}
		return n;
    }
	
	
	/** Writes data to the native playback queue 
	* @return the native write result, or 0 on error
	*/
    public int audioPlayWrite(int handle,byte[] buf, int iLength)
    {
	    try
	    {
			if(status<4) return 0;			
			if(iLength<0x01 || iLength>=3000)
			{
				log(5, "ERROR, audio write buffer size is "+app.intToString(iLength));
				return 0;
			}
			int n=0;	
			synchronized (lock)
			{
		   		n=this.GAudioPlayWrite(handle,buf,iLength);
			}
			if(n>0) this.app.audioPlayErrors=0; else app.audioPlayErrors++;		
	   		return n;
		}
		catch(Throwable e)
		{
			app.logError(3,"mediaench.AudioPlay_Write", e);
			return 0;
		}		
	}   
	
	/** Gets the number of audio packets in queue */
    public int audioPlayGetQueue(int handle)
    {
	    try
	    {
			if(status<4) return -1;
			int n=-1;
			synchronized (lock)
			{
		   		n=this.GAudioPlayGetQueue(handle);
			}
	   		return n;	   		
		}
		catch(Throwable e)
		{
			app.logError(3,"mediaench.AudioPlay_GetQueue", e);
			return -1;
		}		
	}
	
	//---- thread stuff
	
	static boolean stopped=false;
	static int loadState=0;
	int status=0;
	int variant=0;
	
    public Object lock = null;	
    
    private void log(int severity, String s)
    {
		if(app==null) return;
		if(severity>1 && severity>app.logLevel) return;
		if(severity>=2 || app.logLevel>5) s=s+" [mediaench]";
	    app.log(severity, s);
	}    
	
	public Mediaench(PhoneCore theApp, int iVariant, boolean autoAsyncMode)
	{	
		try
		{
			app = theApp;		
			if(variant<0) variant=0;
			variant = iVariant;		
			lock = new Object();
			if(loadState<1 && autoAsyncMode)
			{
				this.start();
			}
		}
		catch(Throwable t)
		{
			app.logError(3,"mediaench.ctor",t);
		}
	}

	static boolean isLibLoaded()
	{			
		if(loadState>=3) return true; else return false;		
	}

	static boolean isLinkHealthy()
	{			
		if(PhoneCore.linkFailures>0) return false;
		if(PhoneCore.audioRecErrors>30) return false;
		if(PhoneCore.audioPlayErrors>5) return false;
		if(PhoneCore.activeCalls<1) return false;
		if(PhoneCore.activeCalls>1) return true;
		if(loadState==4) return true; else return false;
	}

	static boolean volumeCheckStarted=false;	
	public void checkAudioVolume()
	{
		if(volumeCheckStarted) return;
		try
		{
			volumeCheckStarted=true;		
			if(status<4) return;
			if(PhoneCore.volumeLevel<1) return;			
			this.GAudioCheckVolume(0);		
		}
		catch(Throwable t)
		{
		}
	}
	
	boolean loadLocalLibrary(String libName)
	{
	    try 
	    {		    	
	    	System.loadLibrary(libName);
	    	return true;
	    }
	    catch (Throwable e) 
	    {
	    	if(app.logLevel>3) app.logException(3, "loadlib from local", e);    	
	    }
	    return false;
	}
	
	boolean loadFromLocalPath(String libName)
	{
	    // tries the code base folder, its native subfolder, the working directory and finally the bare file name
	    try
	    {	    	    
	   		String cb;
	   		cb=app.getCodeBase();
	   		if(cb.length()>1)
	   		{
		   		if(cb.indexOf("file:")==0)
		   		{
		   			cb=cb.substring(6);
		   		}
		   		else if(cb.charAt(0)==':')
		   		{
		   		}
		   		else
		   		{
		   			// if not local...
	   				cb="";
		   		}
		   	}
		   	else cb="";
			            
		    if(cb.length()>0)
		    {	    	
	   			cb=app.normalizePath(cb,"/",app.fileSeparator,true);
				log(5,"EVENT,checking exact file path "+cb);
    			String fn;
		    	fn=cb+libName+".dll"; // for windows
		    	if(app.fileExists(fn,50000))
		    	{	    		
					try {
					    System.load(fn);
					    return true;
					 }
					 catch (Throwable e)
					 {

					 }				 
		    	}
		        fn=cb+"native"+app.fileSeparator+libName+".dll"; // for windows
		    	if(app.fileExists(fn,50000))
		    	{	    		
					try {
					    System.load(fn);
					    return true;
					 }
					 catch (Throwable e)
					 {
					 }				 
		    	}
		    }
			String workDir=app.getSystemProperty("user.dir");
			if(workDir.length()>0)
			{
				if(workDir.charAt(workDir.length()-1)!=(app.fileSeparator).charAt(0))
				{
					workDir=workDir+app.fileSeparator;
				}
			}
			
			String fp=workDir+libName+".dll";
		    
	    	if(workDir.length()>0)
	    	{
		    	if(app.fileExists(fp,50000))
		    	{
					log(6,"EVENT,checking exact file path b "+fp);	    	
					try {
					    System.load(fp);
					    return true;
					 }
					 catch (Throwable e)
					 {
					 }				 		
				}
			}
			
			log(6,"EVENT,checking exact system file path b");
			
		    	try {
					System.load(libName+".dll");
					return true;
		    	} 
				catch (Throwable e) 
				{		
				}				
	    }
	    catch (Throwable e) 
	    {
	    	if(app.logLevel>3) app.logException(3, "loadlib from local exact path", e);    	
	    }		
		return false;	    
	
	}
	
    public synchronized boolean loadLibrary()
    {
    	int progress=0;
	    try 
	    {   
	    	progress=1;
	    	if(status>=3) return true;
	    	if(status>=1) return false;	    	
	    	loadState = 1;
	    	status=1;	    		    		    	
	    	if(!app.canLoadNative())
	    	{
	    		progress=2;
				loadState = 2;
				status=2;			
				return false;
			}
	    	progress=3;
	    	String libName="mediaench";	    	
	    	if(!app.is32BitJvm()) libName="mediaenchx64";
	    	boolean loaded=false;
	    	while(true)
	    	{
				if(app.libraryUrl.length()>0)
				{		
    				progress=4;
    				log(5, "EVENT,mediaench and aec load from web "+app.libraryUrl);
    				if(!loadFromWeb(libName))
    				{
						log(5, "EVENT,mediaench and aec load from web failed. load from local...");    				
						if(!loadLocalLibrary(libName))
						{
							log(5, "EVENT,mediaench and aec load from local failed");
							loadState = 2;
							status=2;			
						}
						else
						{
    						loaded=true;    														
						}
    				}
    				else
    				{
    					loaded=true;
    				}
				}
				else			
				{
					progress=5;
					log(5, "EVENT,mediaench and aec load from system "+libName);
					if(!loadLocalLibrary(libName))
					{
						log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
						if(!loadFromLocalPath(libName))
						{
							log(5, "EVENT,mediaench and aec load from local failed. load from web...");
		    				if(!loadFromWeb(libName))
							{
								log(5, "EVENT,mediaench and aec load from web failed");
								loadState = 2;
								status=2;			
							}
							else
							{
		    					loaded=true;    								
							}
						}
						else
						{
							loaded=true;
						}
					}
					else
					{
						loaded=true;
						log(5, "EVENT,mediaench and aec load from system finished");
					}
				}				
				
				break;
			}
			progress=6;
			if(loaded)
			{
			    try 
			    {	    			    		
					progress=7;
					this.GInit(0, this.app.logLevel);
					loadState = 3;
					status=3;
					progress=8;
					int version=this.GetVersion(0);	
					if(version>=2)
					{
						progress=9;
						loadState = 4;
						status=4;
						log(5, "EVENT,mediaench v4 found "+PhoneCore.intToString(version));						
					}
			    }
			    catch (Throwable e)
			    {
			    	app.logException(3, "mediaench.initlib "+PhoneCore.intToString(progress), e);
			    }
			}		    	
	    }
	    catch (Throwable e) 
	    {
	    	app.logError(3, "mediaench.loadlib "+PhoneCore.intToString(progress), e);
	    	loadState = 2;
			status=2;
	    	return false;
	    }
	    
		if(status<=2)
		{
			return false;
		}
	    else return true;
    }

    private boolean loadFromWeb(String libName)
    {
    	String cacheDir="";
    	int progress=0;
    	try
    	{
    		log(5, "EVENT,mediaench load from web starting...");
    		progress=1;
	    		
			// name of the file on the server
			String serverFileName;
			if(app.libraryVersion.length()>0) serverFileName = libName+"."+app.libraryVersion; else serverFileName = libName+"."+app.getLibExtension();
			String localBaseName = libName;
			if(serverFileName.indexOf("64")<1)
			{
				localBaseName+="x32";
			}
			// downloaded file in the cache folder
			String localFileName=localBaseName+"."+app.getLibExtension();
			
			cacheDir=app.libFolder;
	        if(cacheDir.length()<1)
	        {
	            cacheDir=System.getProperty("java.io.tmpdir");
	        }
	        if(cacheDir.length()>0)
	        {
	            if(cacheDir.charAt(cacheDir.length()-1)!=(app.fileSeparator).charAt(0))
	            {
	                cacheDir=cacheDir+app.fileSeparator;
	            }
	        }
			
			String cacheBaseName=libName;
			if(serverFileName.indexOf("64")<1)
			{
				cacheBaseName+="x32";
			}
			// build and variant specific copy in the cache folder
			String cacheFileName=cacheBaseName+app.intToString(app.buildNumber)+app.intToString(variant)+"."+app.getLibExtension();

			log(5, "EVENT,mediaench load from web checking file cache1 "+cacheDir+cacheFileName);
			if(app.fileExists(cacheDir+cacheFileName,50000) && !app.isFileLocked(cacheDir+cacheFileName) )
			{
				try
				{
					log(5, "EVENT,mediaench load from web load from file cache1 "+cacheDir+cacheFileName);
					System.load(cacheDir+cacheFileName);
					log(5, "EVENT,mediaench loaded1 from "+cacheDir+cacheFileName);
					return true;
				}
				catch(Throwable e)
				{
					app.logException(3, "loadlib0 from "+cacheDir+cacheFileName, e);  				
				}
			}
			
			log(5, "EVENT,mediaench load from web checking file cache2 "+cacheDir+localFileName);
			if(app.fileExists(cacheDir+localFileName,50000) && !app.isFileLocked(cacheDir+localFileName))
			{
				log(5, "EVENT,mediaench load from web copy file cache2 "+cacheDir+localFileName);
				if(app.copyFile(cacheDir+localFileName,cacheDir+cacheFileName))
				{				
					try
					{
						log(5, "EVENT,mediaench load from web load file cache2 "+cacheDir+localFileName);
						System.load(cacheDir+cacheFileName);
						log(5, "EVENT,mediaench loaded2 from "+cacheDir+cacheFileName);
						return true;
					}
					catch(Throwable e)
					{
						app.logException(3, "loadlib1 from "+cacheDir+cacheFileName, e);  				
					}
				}
				try
				{
					log(5, "EVENT,mediaench load from web load file cache3 "+cacheDir+localFileName);
					System.load(cacheDir+localFileName);
					log(5, "EVENT,mediaench loaded3 from "+cacheDir+localFileName);
					return true;
				}
				catch(Throwable e)
				{
						app.logException(3, "loadlib2 from "+cacheDir+localFileName, e);  				
				}
			}
			
			if(stopped) return false;
			
			progress=2;			
			log(5, "EVENT,mediaench load from web 3");
			progress=510; 
			String base=app.getCodeBase();
			log(5, "EVENT,mediaench load from web4  "+base);
			
			if((base.length()<1) || (base.indexOf("file")==0))
			{
	            base=app.serverUrl+"/";
			}
	
			if(base.length()>0)
	        {
	            if(base.charAt(base.length()-1)!='/')
	            {
	                base=base+"/";
	            }
	        }			
			String fn = base+serverFileName;
			progress=511; 			
			URL url = new URL(fn);
			URLConnection uc = url.openConnection();
			progress=512;
			uc.setConnectTimeout(6000); 
			uc.setReadTimeout(14000); 			
			
			
			progress=513;
			log(5, "EVENT,mediaench load from web5");
			
			InputStream is = null;									
			try
			{
				progress=514;
				is = uc.getInputStream();				
			}
			catch(Throwable t)
			{
				app.logException(3, "loadlib from "+fn, t);								
			}			
			
			progress=515;
			if(is==null && app.mirrorCount>0 && !stopped)
			{	
				log(5, "EVENT,mediaench load from web6");
				progress=516;
				url=null;
				uc=null;
				is=null;
				fn = app.mirrorBase+"/F";
				fn += "/"+serverFileName;					
				url = new URL(fn);
				progress=517;
				uc = url.openConnection();
				uc.setConnectTimeout(6000); 
				uc.setReadTimeout(14000);				
				progress=518;
				is = uc.getInputStream();			
			}
			
			
			progress=519;
			if(is==null)
			{
				log(3, "WARNING,cannot download "+fn);
				return false;			
			}
			log(5, "EVENT,mediaench download from "+fn);			
			progress=520;					
			// Read the download
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			
			//Write to file			
			log(5, "EVENT,mediaench load from web6");
		    progress=3;
		    File file = new File(cacheDir+localFileName);				    
		    progress=4;
		    OutputStream os = new FileOutputStream(file);
		    progress=5;
			// Write the data.
		    byte[] buffer = new byte[1024];
		    int numread = 0;
			while ((numread = dis.read(buffer)) > 0) {										  
				os.write(buffer, 0, numread);										  		
			}		
			try
			{
				progress=6;
				dis.close();									
				is.close();
				progress=66;
				os.close();
			}
			catch(Throwable t)
			{										
			}
			
			progress=7;
			log(5, "EVENT,mediaench load from web7 from "+cacheDir+localFileName+" to "+cacheDir+cacheFileName);
			if(app.copyFile(cacheDir+localFileName,cacheDir+cacheFileName))
			{
				try
				{
					log(5, "EVENT,mediaench load from web8");
					System.load(cacheDir+cacheFileName);
					log(5, "EVENT,mediaench loaded5 from "+cacheDir+cacheFileName);
					return true;
				}
				catch(Throwable t)
				{
						app.logException(3, "loadlib5 from "+cacheDir+cacheFileName, t);  				
				}				
			}
			
			try
			{
				log(5, "EVENT,mediaench load from web9");
				System.load(cacheDir+localFileName);
				log(5, "EVENT,mediaench loaded6 from "+cacheDir+localFileName);
				return true;
			}
			catch(Throwable t)
			{
					app.logException(3, "loadlib6 from "+cacheDir+localFileName, t);  				
			}			
			log(5, "EVENT,mediaench load from web ready");
			progress=77;
			
			return false;
    	}
    	catch(Throwable e)
    	{
    		if(app.logLevel>3) app.logException(3, "loadlib from "+cacheDir+" ("+PhoneCore.intToString(progress)+")", e);   		
    	}
    	return false;
    }
	
	@Override
	public void run()
	{
		try
		{
			try
			{
			app.traceStage("mediaench1");			
			log(5, "EVENT,mediaench thread start");			
			Bootstrap.init();
			loadLibrary();
			log(5, "EVENT,mediaench thread stop");
		}
		catch(Throwable t)
		{
			app.logError(3,"mediaench.run",t);
		}
		try
		{
			app.traceStage("mediaench122");
			while(!stopped)
			{
				sleep(100);
			}
		}
		catch(Throwable t)
		{
		}
		}
		catch(Throwable t)
		{
			PhoneCore.fatal("FATALCATCH: gf45t44");
		}
	}
	
	public synchronized void shutdown()
	{
		try
		{
			stopped=true;	
			if(this.isLibLoaded())
			{
				this.GDestroy(0);
			}
			loadState = 1;
			status=1;				
		}   
		catch (Throwable e) 
		{
		}	
    }
}
