/*
 * Wraps one native Opus codec, either an encoder or a decoder, whose life is run on its own
 * background thread. preinit stores the PhoneCore context, picks settings from a profile and from
 * the context's overrides, and then starts the thread. run loads the native library through a
 * chain of fallbacks (system path, download cache, web download, fixed file paths), creates and
 * configures the codec, and then idles, re-creating the codec whenever encode2 or decode2 have
 * counted too many consecutive failures. Both of those return 0 until state reaches 4, so callers
 * may use the object as soon as preinit returns. Library loading is serialized on
 * context.opusLock, and the shared context.opusFailed flag stops every later instance from
 * retrying after one failure.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

public class Opus extends Thread{
	
	/**
	 * Bandwidth codes passed to encoder_set_bandwidth and compared with what encoder_get_bandwidth
	 * returns; initCodec maps bandwidthMode 0 to 4 onto these in order.
	 */
	public final static int BANDWIDTH_NARROWBAND=1101;
	public final static int BANDWIDTH_MEDIUMBAND=1102;
	public final static int BANDWIDTH_WIDEBAND=1103;
	public final static int BANDWIDTH_SUPERWIDEBAND=1104;
	public final static int BANDWIDTH_FULLBAND=1105;
	public final static int OK=0;
	/**
	 * Passed as the bandwidth when automatic selection is wanted; also stored in bandwidthMode by
	 * preinit, where it matches no initCodec case and so leaves the bandwidth automatic.
	 */
	public final static int AUTO=-1000;
    public final static int INVALID_PACKET=-4;
    public final static int MAX_PACKET_SIZE=1276;
	
	/**
	 * Native decoder handle; 0 means none, and decode2 and destroy test for 0 before use.
	 */
	private long decoder = 0;
	public int channels = 1; 
	private long reserved;
	private boolean ready = false;
	public int decodedFrames = 0;
	private byte[] buffer = null;
	private int counter = 0;
	/**
	 * Native encoder handle with the same 0-means-none rule as decoder; only one of the two is
	 * created, chosen by isEncoder.
	 */
	private long encoder = 0;
	private double frameDurationMs = 20; //not used
	private int sequence = 1;
	private int bitrate;
	private boolean verbose;
	private boolean stopping;
	private int bandwidth;
	PhoneCore context = null;
    int complexity = 10;
    int inbandFec = 0;
    boolean stopped = false;
    public boolean autoTerminate = false;
    private int state = 0; //1 created, 2 loading library, 3 library loaded, now initialising codec, 4 ready to use, 5 destroyed, -1 error
    
    public boolean isEncoder = false;
	public int sampleRate = 48000;
	public int bandwidthMode = -1; //0 narrowband, 1 mediumband, 2 wideband, 3 superwideband, 4 fullband, anything else automatic
    public int bitrateKbits = 32;
    public int dtx = 0;
    public int vbr = -1;
    public int packetLossPerc = 0;
    
	
    boolean needsReset = false; //automatically re init codec
    int resetCount = 0; //re init at most 10 times
    int errorCount = 0;
    
	// JNI functions
	public static native int encoder_get_size(int channels);
	/**
	 * Returns a native handle that initCodec treats as failed when it is 0; the handle must later
	 * be released with encoder_destroy.
	 */
	public static native long encoder_create(int Fs, int channels);
	public static native void encoder_destroy(long encoder);
	public static native int encoder_set_bitrate(long encoder,int bitrate);
	public static native int encoder_get_bitrate(long encoder);
	public static native int encoder_set_bandwidth(long encoder,int bandwidth);
	public static native int encoder_get_bandwidth(long encoder);
	public static native int encoder_set_vbr(long encoder, int vbr);
	public static native int encoder_get_vbr(long encoder);
	public static native int encoder_set_vbr_constraint(long encoder, int constraint);
	public static native int encoder_get_vbr_constraint(long encoder);
	public static native int encoder_set_complexity(long encoder, int complexity);
	public static native int encoder_set_inband_fec(long encoder, int fec);
	public static native int encoder_set_force_channels(long encoder, int channels);
	public static native int encoder_set_dtx(long encoder, int dtx);
	public static native int encoder_get_dtx(long encoder);
	public static native int encoder_set_packet_loss_perc(long encoder, int packet_loss_perc);
	public static native int encoder_set_max_bandwidth(long encoder,int bandwidth);    
	/**
	 * encode2 passes the sample count (bytes / 2) as length and MAX_PACKET_SIZE as the output
	 * limit, and treats a result below 1 as an error.
	 */
	public static native int encode(long encoder, byte[] pcmdata, int pcmoffset, int length, byte[] out, int maxDataBytes);
	
	public static native int decoder_get_size(int channels);
	public static native long decoder_create(int Fs, int channels);
	public static native void decoder_destroy(long decoder);
	/**
	 * decode2 passes frameSize as twice the sample count reported by decoder_get_nb_samples and
	 * treats the result times 2 as a byte count.
	 */
	public static native int decode(long decoder, byte[] data, int off, int len, byte[] out, int frameSize, int fec_decode);
	public static native int packet_get_bandwidth(byte[] data, int offset);
	public static native int packet_get_nb_channels(byte[] data, int offset);
	public static native int packet_get_nb_frames(byte[] data, int off, int len);
	public static native int decoder_get_nb_samples(long decoder, byte[] data, int off, int len);
	
    public Opus() {
      super();
      state=1;
    }
    
    /**
     * Loads the native library once per process if possible, then creates this object's codec, and
     * returns true only when state ends at 4. Called from run and again from retryInit, so it must
     * tolerate an existing codec handle, which initCodec destroys first.
     */
    private boolean init() {
    	try {
    	// The outer try catches an exception thrown inside the inner handler, for example when
    	// context is null and the inner catch itself fails on context.opusFailed.
    	try {
    			state = 2;
                context.log(5,"EVENT,opus thread started");

                // Once any instance has failed, this one skips loading and keeps state 2, which
                // then marks failure below.
                if (context.opusFailed) {
                	context.log(5,"WARNING,skip opus because init failed before");                	
                }
    			else
    			{    			
					// opusInitTime is set only if no load is already recorded as running;
					// afterwards it is cleared unless it holds 0 or the value 1, so 1 survives as
					// a marker.
					if (this.context.opusInitTime==0) {
	    				context.opusInitTime = PhoneCore.now();
	    			}
                    // Holding the shared lock keeps two instances from loading or copying the
                    // library files at the same time.
                    synchronized (context.opusLock) {
                        if (loadNative()) {
                        	state = 3;
                        	context.opusLoadState = 2;
						    if (initCodec()) {
					        	state=4;
		                    } 
						    else {
					        	state=-1;
		                    }
		                } else {
		                    state=-1;
		                }                    	
                    }
					if (context.opusInitTime!=0 && context.opusInitTime!=1)
                    {
                    	context.opusInitTime = 0;
                    }
    			}

   			 	// Any outcome but 4 (2 after a skip, -1 after a load or codec failure) sets the
   			 	// shared failure flag, which blocks every later instance.
   			 	if (state!=4)
   		    	{
   			 		context.log(5,"WARNING,opus init failed");
   			 		context.opusFailed = true;
   		    	}
   			 	
            	context.log(5,"EVENT,opus thread init finished");

	    		if (state!=4) return false;
	    		else return true;
                
     		} catch (Exception e) {
    			context.opusFailed = true;
    	        context.logException(3,"opus.run", e);
    	        return false;
            }
    	} catch (Exception e) {
    		PhoneCore.fatalLog("FATALCATCH: ggcr");
    		return false;
    	}
    }
    
    /**
     * Re-initialises the codec after repeated errors
     */    
    private void retryInit(){

    	// Counts attempts before the limit check, so at most 10 re-inits happen; the 11th and
    	// later requests only clear nothing and return, leaving needsReset as run reset it.
    	resetCount++;
    	if (resetCount>10) return;

    	init();
    	// The counter and flag are cleared whether or not init succeeded, so another reset needs
    	// 10 or more fresh consecutive failures.
    	errorCount=0;
    	needsReset=false;    	
    }
    
    @Override
    public void run() {
    	try {
    	try {
     		// The result is ignored here; a failed init leaves state at -1, which makes encode2
     		// and decode2 return 0.
     		init();
     		
    		try {
    			// Priority is lowered after loading, which is the heavy part, and raised again
    			// only while a reset runs.
    			setPriority(Thread.MIN_PRIORITY);
    		} catch (Exception e) {
    	     }			    
  	        
    		// With autoTerminate set, the codec is freed right after init and the loop below never
    		// runs.
    		if (autoTerminate)
    		{
            	context.log(5,"EVENT,opus thread autoterminated");
    			destroy();
    			stopped = true;            	
    		}


    		
	        
	        // Polls every 200 ms; the thread ends only when stopped becomes true, which destroy
	        // sets.
	        while (!stopped) { //keep thread alive, re init the codec on request

	    		// needsReset is set by encode2 or decode2 on the caller's thread and acted on
	    		// here, so the re-init runs off the audio path.
	    		if (needsReset)
	    		{
	    			needsReset = false;
	    			
		    		try {
		    			setPriority(Thread.NORM_PRIORITY);
		    		    } catch (Exception e) {
		    	         }			    
					retryInit();
		    		try {
		    			setPriority(Thread.MIN_PRIORITY);
		    		} catch (Exception e) {
		    	     }			    
	    		}
	    		PhoneCore.sleepMs(200);
	        }
    	} catch (Exception e) {
			context.opusFailed = true;
	        context.logException(3,"opus.run", e);
        }
     
        try {
        	context.log(5,"EVENT,opus thread terminated");
     		// A second destroy after the loop finds both handles at 0 and only logs and sets state
     		// 5.
     		destroy();
	        stopped = true;
		} catch (Exception e) {}
    	} catch (Exception e) {
    		PhoneCore.fatalLog("FATALCATCH: ggcr");
    	}
        
    }  
    
    
    
    
    /**
     * Tries to load the library from a local cache and, failing that, downloads it into the cache
     * folder and loads it; returns true on the first successful System.load. iStatus records the
     * last step reached and is logged only if an exception escapes.
     */
    boolean loadFromWeb(String loadlibname) {

    	int iStatus = 0;
    	String sDestinationFolder = "";
        try {    	
	        context.log(5,"EVENT,opus load from web starting...");

        	iStatus = 1;
	        String cPlatform = context.platformName;
	        String sFileName = loadlibname;
	        // The download name carries the platform name when one is set, else the library
	        // extension; the cached file name always uses the library extension.
	        if (cPlatform.length()>0) { sFileName += "." + cPlatform; }
	        else { sFileName += "." + context.getLibExtension(); }
	        String sFileName2 = loadlibname + "." + context.getLibExtension();
	        sDestinationFolder = context.libFolder;
	        // An empty lib folder falls back to the JVM temp directory, and a trailing separator
	        // is added so plain names can be appended.
	        if (sDestinationFolder.length() < 1) sDestinationFolder = System.getProperty("java.io.tmpdir");
	        if (sDestinationFolder.length()>0 && sDestinationFolder.charAt(sDestinationFolder.length() - 1) != context.fileSeparator.charAt(0))
	        {
	        	sDestinationFolder = sDestinationFolder + context.fileSeparator;
	        }

			// The copy index cycles 1 to 8 across calls (8 goes to 9 and then wraps to 1), so each
			// load uses the next numbered copy of the cached library.
			context.libCopyIndex++;
			if (context.libCopyIndex > 8) context.libCopyIndex = 1;
	        
	        String sFileName1 = loadlibname + PhoneCore.intToString(context.libCopyIndex) + "." + context.getLibExtension();
	        
	        context.log(5,"EVENT,opus load from web checking file cache1 " + sDestinationFolder + sFileName1);
	        // First cache: a numbered copy left by an earlier run, loaded directly if it exists
	        // and is not flagged invalid.
	        if (context.fileExists(sDestinationFolder + sFileName1, 50000)) {
				        	if (!context.isFileInvalid(sDestinationFolder + sFileName1)) {
	        					try {
	    			        		//load lib directly from file
	        						context.log(5,"EVENT,opus load from web load from file cache1 " + sDestinationFolder + sFileName1);
	                                System.load(sDestinationFolder + sFileName1);
						        	context.log(5,"EVENT,opus loaded1 from " + sDestinationFolder + sFileName1);
	                                return true;
	
	                            } 
	                            catch (Throwable exe) {
	                            	context.logError(3,"opusloadlib0 from " + sDestinationFolder + sFileName1, exe);
	                            }
				        	}
	        			}    	
	        
	        context.log(5,"EVENT,opus load from web checking file cache2 " + sDestinationFolder + sFileName2);
	        // Second cache: the plain downloaded file, copied to the numbered name and loaded from
	        // there; if the copy or that load fails, the plain file is loaded directly.
	        if (context.fileExists(sDestinationFolder + sFileName2, 50000)) {
	        	
	        			if (!context.isFileInvalid(sDestinationFolder + sFileName2)) {
				        		context.log(5,"EVENT,opus load from web copy file cache2 " + sDestinationFolder + sFileName2);
	
	        					if (context.copyFile(sDestinationFolder + sFileName2, sDestinationFolder + sFileName1)) {
	        	                    try {
				        	        	context.log(5,"EVENT,opus load from web load file cache2 " + sDestinationFolder + sFileName2);
	        		                    System.load(sDestinationFolder + sFileName1);
							        	context.log(5,"EVENT,opus loaded2 from " + sDestinationFolder + sFileName1);
	        	                    	return true;
	        	                    } 
	        	                    catch (Throwable e) {
	        	                    	context.logError(3,"loadlib1 from " + sDestinationFolder + sFileName1, e);
	        	                    }
	        					}
					        
				        		try {
				        	        	context.log(5,"EVENT,opus load from web load file cache3 " + sDestinationFolder + sFileName2);
				        		        System.load(sDestinationFolder + sFileName2);
						        	    context.log(5,"EVENT,opus loaded3 from " + sDestinationFolder + sFileName2);
				        		        return true;
				        		}
				        					
				        		catch (Throwable e) {
				        			context.logError(3,"loadlib2 from " + sDestinationFolder + sFileName2, e);
				        		}

	        			}    	
	        		}
	       
	        iStatus = 2;        	{
	        	context.log(5,"EVENT,opus load from web 3");String urlStr = "";
	        	iStatus = 510;
				            // The base URL is replaced by serverUrl when it is empty or starts
				            // with "file", since a local file base cannot serve the download.
				            urlStr = context.getBaseUrl();
					        context.log(5,"EVENT,opus load from web4  " + urlStr);
			        if (urlStr.length() < 1 || urlStr.indexOf("file") == 0) {
			        	urlStr = context.serverUrl+"/";
		            }
			        if (urlStr.length()>0 && urlStr.charAt(urlStr.length()-1) != '/') urlStr+= "/";
			        urlStr+= sFileName;        	
		        	        	        
            	iStatus = 511;

                URL url = new URL(urlStr);
                
                // Get the content
                URLConnection connection = url.openConnection();

            	iStatus = 512;

                // Connect timeout of 6 s and read timeout of 14 s bound each attempt; loadNative
                // separately rejects a whole load taking more than 10 s.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(14000);

            	iStatus = 513;
		        context.log(5,"EVENT,opus load from web5");
                
        		InputStream is = null ;
        		try {

                	iStatus = 514;
                    is = connection.getInputStream();
        		} catch (Exception e) {
        			// A failed first connection is only logged, so is stays null and the serverUrl
        			// fallback below can run.
        			context.logError(3,"loadlib from " + urlStr, e);    				
    			}


                	iStatus = 515;
					
			        // The retry against serverUrl happens only when no stream was obtained and the
			        // URL does not contain the fixed host string after its first character; an
			        // exception here escapes to the outer catch.
			        if (is==null && urlStr.indexOf("libhost.example")<1) {
			            
				        context.log(5,"EVENT,opus load from web6");
                    	iStatus = 516;
		            	is=null;
		            	url=null;
		            	connection=null;
			        	urlStr = context.serverUrl+"/" + sFileName;
		                url = new URL(urlStr);

                    	iStatus = 517;
		                
		                // Get the content
		                connection = url.openConnection();
		                connection.setConnectTimeout(6000);
		                connection.setReadTimeout(14000);

                    	iStatus = 518;
		                
                		is = connection.getInputStream();
			        }

                	iStatus = 519;
                
                if (is!=null) {

			        context.log(5,"EVENT,opus download from " + urlStr);

                	iStatus = 520;
                
        			// Read the content
                    DataInputStream data = new DataInputStream(new BufferedInputStream(is));

                context.log(5,"EVENT,opus load from web6");
		        iStatus = 3;    	
			    // The download is written to the plain cache name, which is the same file the
			    // second cache step checks on later calls.
			    File f = new File(sDestinationFolder + sFileName2 );	
		        iStatus = 4;    	

		        OutputStream out = new FileOutputStream(f);
			    boolean complete = false;
			    try {       		        iStatus = 5;    	
			    	byte[] buffer = new byte[1024];
	                int len = 0;
	                
	                // read returns -1 at end of stream, which ends the loop; each chunk of up to
	                // 1024 bytes is written as it arrives.
	                while ((len = data.read(buffer)) > 0) {
	                    out.write(buffer, 0, len);
	                }
	                complete = true;
			    }
			    finally {
                // Closing errors are ignored so that the delete of an incomplete file below still
                // runs.
                try {
                	iStatus = 6;
			            data.close();
			            is.close();
	                	iStatus = 66;
			            out.close();
                } catch (Exception e) {};
                if (!complete) f.delete(); //no partial library is left for the cache
			    }
	            
	            
	            
	            	iStatus = 7;
		    	context.log(5,"EVENT,opus load from web7 from " + sDestinationFolder + sFileName2  + " to " + sDestinationFolder + sFileName1);
		            // Loading prefers a fresh numbered copy of the download; if that copy or its
		            // load fails, the downloaded file itself is loaded.
		            if (context.copyFile(sDestinationFolder + sFileName2, sDestinationFolder + sFileName1)) {
		                try {	            	            		    		
		    		        context.log(5,"EVENT,opus load from web8");
		                    System.load(sDestinationFolder + sFileName1);
				        	context.log(5,"EVENT,opus loaded5 from " + sDestinationFolder + sFileName1);
		                  	return true;
		                } 
		                catch (Throwable e) {
		                	context.logError(3,"loadlib5 from " + sDestinationFolder + sFileName1, e);
		                }
	                }


	            try {
	    		        context.log(5,"EVENT,opus load from web9");
	            	System.load(sDestinationFolder + sFileName2);
			        context.log(5,"EVENT,opus loaded6 from " + sDestinationFolder + sFileName2);
	                return true;
	            } 
	             
	            catch (Throwable e) {
	            	context.logError(3,"opusloadlib6 from " + sDestinationFolder + sFileName2, e);
	    		    context.log(5,"EVENT,opus load from web ready");
	            }

	            iStatus = 77;    	
                	
					
                } //STREAM NULL
                else {
                	context.log(3,"WARNING,opus cannot download " + urlStr);
                }
                
	        }        

    	} catch (Exception e) {
            // Errors are logged only above log level 3, so a failed download is otherwise reported
            // just by the false result.
            if (context.logLevel>3) {
        	   context.logError(3,"loadlib from " + sDestinationFolder + " (" + PhoneCore.intToString(iStatus) +")", e);   		             		
            }
    	}	
    	return false;
	}
    

    /**
     * Loads the library from the system library path
     * @param loadlibname
     * @return
     */
    boolean loadSystemLibrary(String loadlibname) {    	
        try {
            // System.loadLibrary maps the bare name to the platform file name and searches
            // java.library.path; Throwable is caught because a missing library raises
            // UnsatisfiedLinkError, an Error.
            System.loadLibrary(loadlibname);
            return true;
        } catch (Throwable e) {
           	   if (context.logLevel > 3) context.logError(3,"loadlib from local", e);   		             		        	
        }   

    	return false;
    }    

    

    /**
     * Loads the library from a fixed list of Windows-style paths, ending with the bare file name,
     * and returns on the first success; each failed load is skipped silently.
     */
    boolean loadFromExactPath(String loadlibname) {    	
        try {
        	String x = context.getBaseUrl();
	        if (x.length()>1) { 
	        	// A "file:" base has its first 6 characters removed, for example "file:/C:/app/"
	        	// becomes "C:/app/"; a base starting with ':' is kept, and any other base is
	        	// dropped.
	        	if (x.indexOf("file:")==0) {x = x.substring(6);}
	        	else if (x.charAt(0)==':') ;//ok
	        	else {x="";}
	        }else x="";
	        
	        if (x.length()>0 ) {
	        	// Slashes are turned into the platform separator, so "C:/app/" becomes "C:\app\"
	        	// with a backslash separator.
	        	x = context.replaceString(x, "/", context.fileSeparator, true);
	                
	                context.log(5,"EVENT,checking exact file path " + x);

	            String s = x + loadlibname + ".dll";
	            
        		if (context.fileExists(s, 50000)) {
        
		        	try {
		                System.load(s);
		                
		                return true;
		            } 
		            
		            catch (Throwable exe) {
		            }    
        	
        		}

	            // Second candidate under the base folder: a "native" subfolder.
	            s = x + "native" + context.fileSeparator + loadlibname + ".dll";
	            
        		if (context.fileExists(s, 50000)) {
        
		        	try {
		                System.load(s);
		                
		                return true;
		            } 
		            
		            catch (Throwable exe) {
		            }    	
        		}

	        }

	        // Third candidate: the JVM's working directory, with a trailing separator added when
	        // missing.
	        x = context.getSystemProperty("user.dir");        	
	        if (x.length()>0 && x.charAt(x.length()-1) != context.fileSeparator.charAt(0))
	        {
	        	x = x + context.fileSeparator;
	        }

	        String s = x + loadlibname + ".dll";
	        
        	if (x.length()>0 && context.fileExists(s, 50000)) {
        
	        	try {
	                System.load(s);
	                
	                return true;
	            } 
	            
	            catch (Throwable exe) {
	            }    
	        	
        	}

	        //last chance, plain file name
	        	try {
		                System.load(loadlibname + ".dll");
		                
		                return true;
		            } 
		            
		            catch (Throwable exe) {
		            	return false;
		            }    

        
        } catch (Throwable e) {
           	   if (context.logLevel > 3) context.logError(3,"loadlib from local exact path", e);   		             		        	

        }
        return false;
    }    

    
    
    /**
     * Picks the library name and loading order, and returns true only when the library loaded
     * within 10 s.
     */
    boolean loadNative() {
        int iStatus = 0;
        try {
	        context.log(5,"EVENT,opus instance initx");
	        
	        iStatus = 1;    	
            // Checked again here because a failure recorded by another instance may occur while
            // this one waits for the load lock.
            if (context.opusFailed) {
                //skip if a previous init failed
                return false;
            }
            

            String loadlibname = "op";
            if (context.verboseLog) {
	            
		            if (context.isMac())
		 	          	context.log(5,"EVENT,ismac: yes");
		            else
		            	context.log(5,"EVENT,ismac: no");
		            if (context.opusOnMac32Bit)
		            	context.log(5,"EVENT,use32bitjnlib: yes");
		            else
		            	context.log(5,"EVENT,use32bitjnlib: no");
            }
    
            // The 64-bit name is used unless the JVM is 32-bit or the Mac 32-bit option is set on
            // a Mac; for example a 64-bit JVM on Linux gives "opx64", and a Mac with
            // opusOnMac32Bit gives "opx32".
            if (!context.is32Bit() && (!context.isMac() || !context.opusOnMac32Bit))
            	loadlibname+="x64";
            else	 
            	loadlibname+="x32";

            iStatus = 2; 	   

            long loadStart = PhoneCore.now();

            // With a web source configured, the web path is tried first and the system path is the
            // fallback; otherwise the order is system path, web, then exact paths.
            if (context.opusWebSource.length()>0 ) {
	        	context.log(5,"EVENT,opus load from web " + context.opusWebSource);
	        	if (!loadFromWeb(loadlibname))
				{
	        		if (!loadSystemLibrary(loadlibname))
					{
	        			 context.log(5,"EVENT,opus  load from web failed");
	        			 return false;
					}
				}
            }
            else
            {
            	context.log(5,"EVENT,opus load from system " + loadlibname);
            	if (!loadSystemLibrary(loadlibname)) {
	                if (!loadFromWeb(loadlibname)) {
	                	if (!loadFromExactPath(loadlibname)) {
	    	            	context.log(5,"EVENT,opus load from system finished");
	    	            	return false;
	                	}
	                }
            	}
	            }
            
            // A load taking more than 10 s counts as failure, so init sets state -1 and the shared
            // failure flag even though the library was loaded.
            if (PhoneCore.now() - loadStart > 10000)
            {
                iStatus = 3456; 	   
            	context.log(5,"WARNING,opus download took too much time to complete " + PhoneCore.longToString(PhoneCore.now()-loadStart));
            	return false;            	
            }
            
        	iStatus = 3; 	   
        	context.log(5,"EVENT,opus load ready");
            
            return true;
            

        } catch (Exception e) {
            if (context.logLevel>3) {
        	   context.logException(3, "opus Load " + PhoneCore.intToString(iStatus),e);
            }          
        }
        return false;
    }

    

    


    /**
     * Must be called once before use: it stores the context, chooses settings, and starts the
     * thread, so the codec becomes ready only asynchronously and encode2 or decode2 return 0 until
     * then.
     */
    public void preinit(PhoneCore core, boolean isencoder, int profile)
    {
    	try {
    	    context = core;
    	    isEncoder = isencoder;

		    if (isEncoder) 
		    {
		    	context.log(5,"EVENT,opus encoder preinit " + PhoneCore.intToString(profile));
		    }
		    else
		    {	
		    	context.log(5,"EVENT,opus decorder preinit " + PhoneCore.intToString(profile));
		    } 
    	    // Config
                switch (profile)
                {
                	case -109: //10kbit 8000hz
                		sampleRate = 8000;
                		complexity =  6;
                		bitrateKbits = 10;
               			bandwidthMode = 0;
               			inbandFec = 0;
                		break;
                	case -1012: //20kbit 24000hz
	                    sampleRate = 24000;
	                    complexity = 10;
	                    bitrateKbits = 20;
	                    bandwidthMode = 3;
	                    inbandFec = 1;
	                    break;
                	case -1013: //40kbit 48000hz
	                    sampleRate = 48000;
	                    complexity = 10;
	                    bitrateKbits = 40;
	                    bandwidthMode = 4;
	                    inbandFec = 1;
	                    break;
                	default: //20kbit 16000hz
	                    sampleRate = 16000;
	                    complexity = 8;
	                    bitrateKbits = 20;
	                    bandwidthMode = 2;
	                    inbandFec = 1;
	                    break;
                }       

                // The low-CPU reduction applies before the user overrides, so a configured
                // complexity replaces it; profile -109 under low-CPU mode, for example, goes from
                // 6 to 4.
                if (PhoneCore.lowCpuMode) complexity-=2;
                
	    	    //user configs
                    if (context.opusAutoBiw > 0) bandwidthMode = AUTO;
	    		    if (context.opusFec >= 0) inbandFec = context.opusFec;
				 	if (context.opusDtx >= 0) dtx = context.opusDtx;
				 	if (context.opusVbr >= 0) vbr = context.opusVbr;
	    	    	if (context.opusSampleRate >= 0) this.sampleRate = context.opusSampleRate;
	    		    if (context.opusBitrate >= 0) this.bitrateKbits = context.opusBitrate;
	    		    if (context.opusBandwidth >= 0) this.bandwidthMode = context.opusBandwidth;
	    		    if (context.opusLoss >= 0) packetLossPerc = context.opusLoss;
	    		    if (context.opusComplexity >= 0) complexity = context.opusComplexity;
    		
    		//ALL OK, GO
    	    start();
        	
        } catch (Exception e) {
			context.opusFailed = true;
	        context.logException(3,"opus.init", e);        	
        }
    }
    
    /**
     * Creates the native codec for this object's role, replacing any handle from an earlier init,
     * and applies the settings chosen in preinit; returns false when creation fails or an
     * exception is thrown.
     */
    boolean initCodec() {
        try { 	
            context.log(5,"EVENT, opus initialising");

            if	(isEncoder) {

            	if (encoder != 0) encoder_destroy(encoder); //the codec of an earlier init
            	encoder = encoder_create(sampleRate, channels);
                if (encoder == 0) return false;
                
                String sd = "auto";
                bandwidth = AUTO; 
            	// bandwidth was set to AUTO before the switch, so any mode outside 0 to 4 and -1
            	// (including the AUTO value stored by preinit) leaves the encoder on automatic
            	// bandwidth.
            	switch (bandwidthMode)
            	{
            	case 0:
            		bandwidth = BANDWIDTH_NARROWBAND;
            		sd = "NARROWBAND";
            		break;
            	case 1:
            		bandwidth = BANDWIDTH_MEDIUMBAND;
            		sd = "MEDIUMBAND";
            		break;
            	case 2:
            		bandwidth = BANDWIDTH_WIDEBAND;
            		sd = "WIDEBAND";
            		break;
            	case 3:
            		bandwidth = BANDWIDTH_SUPERWIDEBAND;
            		sd = "SUPERWIDEBAND";
            		break;
            	case 4:
            		bandwidth = BANDWIDTH_FULLBAND;
            		sd = "FULLBAND";
            		break;
            	case -1:
            		bandwidth = AUTO; //opus auto bandwidth
            		sd = "auto";
            		break;
            	}
            	
                encoder_set_bandwidth(encoder, bandwidth);
                
            	bitrate = bitrateKbits;
            	
            	// Values below 1000 are taken as kbit/s and scaled, then clamped to 500..512000
            	// bit/s; for example 20 becomes 20000, 40000 stays 40000, and 0 becomes 0 and then
            	// 500.
            	if (bitrate < 1000) bitrate *= 1000;
            	if (bitrate < 500) bitrate = 500;            		            		
            	if (bitrate > 512000) bitrate = 512000;            		            		

            	int bitratemonitoring = bitrate;
            	
            	// With automatic bandwidth level 2 or more and no configured bitrate, no bitrate
            	// is set, leaving the encoder's own choice, and the log shows -9 instead of a
            	// number.
            	if (context.opusAutoBiw>=2 && context.opusBitrate <=0){
            		bitratemonitoring = -9;
            	}
            	else encoder_set_bitrate(encoder, bitrate);

                encoder_set_complexity(encoder, complexity);
                encoder_set_inband_fec(encoder, inbandFec);
                encoder_set_packet_loss_perc(encoder, packetLossPerc);
                encoder_set_dtx(encoder, dtx);
                // The default vbr of -1 means the encoder's own VBR setting is left untouched.
                if (vbr>=0)	                encoder_set_vbr(encoder, vbr);
                
            	// The bandwidth is read back only for the log line; any value other than the five
            	// codes is shown as "AUTO".
            	int bw = encoder_get_bandwidth(encoder);
            	
            	String s = "AUTO";
            	switch (bw)
            	{
            	case BANDWIDTH_NARROWBAND:
            		s = "NARROWBAND";
            		break;
            	case BANDWIDTH_MEDIUMBAND:
            		s = "MEDIUMBAND";
            		break;
            	case BANDWIDTH_WIDEBAND:
            		s = "WIDEBAND";
            		break;
            	case BANDWIDTH_SUPERWIDEBAND:
            		s = "SUPERWIDEBAND";
            		break;
            	case BANDWIDTH_FULLBAND:
            		s = "FULLBAND";
            		break;
            	}

            	String addinfo = "";
            	if (context.verboseLog) addinfo = ", VBR: " + PhoneCore.intToString(vbr) + ", DTX: " + PhoneCore.intToString(dtx) + ", FEC: " + PhoneCore.intToString(inbandFec) + ", packetloss: " +PhoneCore.intToString(packetLossPerc) + ", complexity: " +PhoneCore.intToString(complexity) + ", bitrate: " +PhoneCore.intToString(bitratemonitoring);
            	context.log(5,"EVENT, opus encoder init with samplerate: " + PhoneCore.intToString(sampleRate) + ",bandwidth: " + sd + " " + s + ", kbits: " +PhoneCore.intToString(bitrateKbits) + addinfo);
            	return true;

            } else {

            	if (decoder != 0) decoder_destroy(decoder); //the codec of an earlier init
            	decoder = decoder_create(sampleRate, channels);
               	// A zero handle falls through to the final return false, which init turns into
               	// state -1.
               	if (decoder != 0)
               	{
            	context.log(5,"EVENT, opus decoder init with samplerate: " + PhoneCore.intToString(sampleRate) + ", channels: " + PhoneCore.intToString(channels));
               		return true;
               	}
            }
            
       } catch (Exception ee) {
           
	       context.logException(3,"opus.InitInner", ee);
    	   
       }

       return false;        	
	}
    
    /**
     * Encode a block, 2 bytes per sample (signed int16), 1 mono or 2 stereo channel.
     * @param s Array of bytes, 2 per sample
     * @param srclen Length in bytes
     * @param d Array of bytes, compressed data, at least MAX_PACKET_SIZE bytes size
     * @return Compressed data size in bytes
     */
    public int encode2(byte[] s, int srclen, byte[] d) {
        try {
            // Returns 0 without touching the error count while the codec is not ready, so a codec
            // still loading never triggers a reset.
            if (state!=4) return 0;
            if (srclen<1) { context.log(3,"ERROR,invalid opus packet length on encode " + PhoneCore.intToString(srclen)); return 0; }
        	if (encoder==0) return 0;
            // srclen is in bytes of 16-bit samples, so 640 bytes are passed as 320 samples; d must
            // hold MAX_PACKET_SIZE bytes.
            int outcount = encode(encoder, s, 0, srclen/2, d, MAX_PACKET_SIZE);
            
        	if (outcount<1) {
        		
        		errorCount++;
        		// More than 10 consecutive failures request a re-init, which run performs on the
        		// codec thread; any success resets the count.
        		if (errorCount > 10) needsReset = true;

        		context.log(5,"ERROR, opus encode error " + PhoneCore.intToString(outcount) + " for " + PhoneCore.intToString(srclen) + " bytes");
            	return 0;
        	}
            
            errorCount=0;
            return outcount;
            
        } catch (Exception e) {
            
       	   context.logException(3,"opusencode", e);
        }
        
		errorCount++;
		if (errorCount > 10) needsReset = true;

		return 0;
    }

    
    /**
     * Decode a block, result will be 1 mono or 2 stereo channel, 2 bytes per sample (signed int16).
     * @param s Array of bytes, compressed data
     * @param srclen Length in bytes for the compressed data
     * @param d Array of bytes for the decompressed data
     * @return Decompressed data size in bytes
     */
    public int decode2(byte[] s, int srclen, byte[] d, int fec) {
        // Returns the decoded size in bytes, or 0 when not ready, on bad input or on failure.
        try {
            if (state!=4) return 0;
            if (srclen<1) { context.log(3,"ERROR,invalid opus packet length on decode " + PhoneCore.intToString(srclen)); return 0; }
        	if (decoder==0) return 0;        	
            
            // The output frame size comes from the packet itself; for example a packet holding 320
            // samples gives a frameSize of 640.
            int l = 2*decoder_get_nb_samples(decoder, s, 0, srclen);
            int outcount = decode(decoder, s, 0, srclen, d, l, fec);
            
    		if (outcount>0)
			{
            	// decodedFrames counts only successful decodes made with a nonzero fec argument.
            	if (fec>0) decodedFrames++;            	
        		errorCount=0;
        		// The decoder's result is doubled into bytes, so a result of 320 returns 640
        		// bytes.
        		return outcount*2;
			}
		errorCount++;
		// Decode failures allow 15 in a row before a reset, while exceptions below use the
		// encoder's limit of 10; both share errorCount.
		if (errorCount > 15) needsReset = true;
		return 0;
          
            
        } catch (Exception e) {           	   
      	   context.logException(3,"opusdecode", e);
        }

		errorCount++;
		if (errorCount > 10) needsReset = true;
		
		return 0;
    }
	
    
    /**
     * Frees whichever native codec exists and stops the run loop; it may be called more than once,
     * and later calls only log and set state and stopped again.
     */
    public void destroy() {
        try {
    	   context.log(5,"EVENT,opus destroy");
           // Setting state 5 first makes encode2 and decode2 return 0 before the handles are
           // freed.
           state = 5;
           if (decoder!=0) {
        	   // The field is cleared before the native free, so later calls on this object see 0
        	   // rather than the freed handle.
        	   long dec = decoder;
        	   decoder=0; decoder_destroy(dec);  
        	   }
           if (encoder!=0) {
        	   long enc = encoder;
        	   encoder=0; 
        	   encoder_destroy(enc); 
        	}
    	   context.log(5,"EVENT,opus destroy finished");
           stopped = true;

        } catch (Exception e) {
      	   context.logException(5,"opus.Destroy", e);    	   
        }        
    }
}
