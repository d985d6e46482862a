package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads one file through a URL connection on its own thread and keeps app.pendingUploads, a
 * comma-separated list of name then path, for retries.
 */
public class FtpUploader extends Thread
{
	// my app
	PhoneCore app=null;
	
	// action mode
	// 2 - finish the local file after a primary upload
	int mode = 3;
	
	// input parameters
	String filePath="";
	String fileName="";
	
	boolean primary = false;
	String targetUrl = "";
	boolean uploadOK = false;
	
	/**
	 * Primary upload; with mode equal to 2, the local file is finished after the upload.
	 */
	public FtpUploader(String origPath,String shortName,PhoneCore core, int mode)
	{
		try 
		{
			this.setName("FTPUp");
			
			// this is a primary upload 
			primary = true;

			// set class instances
			app = core;
			filePath = origPath;
			fileName = shortName;
			this.mode = mode;
	
			// update the last saved time for the file
			// we do this so that an active connection 
			// does not get restarted while imaging a big file
			app.lastUploadActivity = PhoneCore.currentTimeMs();
			
			// remember to send later if this fails
			if(app.ftpRetry>0)
			{
				app.pendingUploads += fileName+",";
				app.pendingUploads += filePath+",";
				app.quariVia.asynccfgsave = PhoneCore.currentTimeMs();
			}
		}
		catch (Throwable t)
		{
			app.logException(2,"FTPUpload ctor",t);
		}
	}

	/**
	 * Secondary upload to an explicit target; an empty target falls back to ftpAddress in run.
	 */
	public FtpUploader(String target, String origPath,String shortName,PhoneCore core)
	{
		try
		{
			this.setName("FTPUp2");
			primary = false;
			targetUrl = target;	
					
			// set class instances
			app = core;
			filePath = origPath;
			fileName = shortName;
	
			// update the last saved time for the file
			// we do this so that an active connection 
			// does not get restarted while imaging a big file
			app.lastUploadActivity = PhoneCore.currentTimeMs();
			
			// remember to send later if this fails
			if(app.ftpRetry>0)
			{
				app.pendingUploads += fileName+",";
				app.pendingUploads += filePath+",";
				app.quariVia.asynccfgsave = PhoneCore.currentTimeMs();
			}
		}
		catch (Throwable t)
		{
			app.logException(2,"FTPUpload ctor2",t);
		}
	}
	
	/**
	 * Secondary upload through the shared PhoneCore instance, with no explicit target.
	 */
	public FtpUploader(String origPath,String shortName)
	{
		try
		{
			this.setName("FTPUp2");
			primary = false;
					
			// set class instances
			app = PhoneCore.getInstance();
			filePath = origPath;
			fileName = shortName;
	
			// update the last saved time for the file
			// we do this so that an active connection 
			// does not get restarted while imaging a big file
			app.lastUploadActivity = PhoneCore.currentTimeMs();
			
			// remember to send later if this fails
			if(app.ftpRetry>0)
			{
				app.pendingUploads += fileName+",";
				app.pendingUploads += filePath+",";
				app.quariVia.asynccfgsave = PhoneCore.currentTimeMs();
			}
		}
		catch (Throwable t)
		{
			app.logException(2,"FTPUpload ctor3",t);
		}
	}	
	
	public void run()
	{
	    try
	    {
	    	
	    	uploadOK = false;
	    try{
	       Bootstrap.init();
		// get the full path
		if(filePath.length()<1)
			filePath = fileName;
		// With both path and name empty, run ends here and skips the post-upload step, so no retry
		// entry is added.
		if(filePath.length()<1)
			return;	

		app.traceStage("ftp9");
		
		// open the input file
		BufferedInputStream is = null;
		OutputStream os = null;
		InputStream rs = null;
		// ex records the last step reached and is logged with any exception to locate the failure.
		int ex = 2; 
		URL url= null;
		
		// update the last saved time for the file
		// we do this so that an active connection 
		// does not get restarted while imaging a big file
		app.lastUploadActivity = PhoneCore.currentTimeMs();
		
		try
		{
			ex = 3;
			int len;

			// for primary check other fall backs
			String target = targetUrl;
			// Target order: explicit target, then voiceRecFtpAddr for primary uploads only, then
			// ftpAddress, then the default server when featureLevel is at least 2.
			if (target.length()<1 && primary)
				target = app.voiceRecFtpAddr;
			if (target.length()<1)
				target = app.ftpAddress;
			
			// finally go to default ftp server
			if (target.length()<1 && app.featureLevel >=2)
			{
				if(primary)
				{
					String pwd = app.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
					target = "ftp://wpvoices:"+pwd+"@"+app.defaultServer+":27/FILENAME";		
				}
				else
				{
					String pwd = app.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
					target = "ftp://wpstorage:"+pwd+"@"+app.defaultServer+":27/FILENAME";
				}
			}
			
			if(fileName.length()<1)
			{
				// The name is taken after the last separator. For example, "a/b/c.wav" gives
				// "c.wav" when pathSeparator is "/".
				if(filePath.length()>0 && filePath.lastIndexOf(app.pathSeparator)  >=0)
					fileName = filePath.substring(filePath.lastIndexOf(app.pathSeparator)+1);
				else
					fileName = filePath;
			}
			ex = 4;
			
			// remote name specified
			int placeholderIndex = target.indexOf("FILENAME");
			if(placeholderIndex<0)
				placeholderIndex = target.indexOf("THEFILE");
			
			if(placeholderIndex>=0)
			{
				ex = 5;
				target = target.substring(0,placeholderIndex)+fileName+target.substring(placeholderIndex+(target.startsWith("FILENAME",placeholderIndex)?8:7));
			}
			else if(target.length()>0)
				target = target+"/"+fileName;
			else if(target.length()<1)
				target = fileName;

			// set ftp mode and type
			if(target.startsWith("ftp") && target.indexOf("type=")<1)
				target = target + ";type=i";
			
			// do not show the password
			String shownTarget = target;
			if(shownTarget.indexOf("@")>0)
				shownTarget = shownTarget.substring(
						shownTarget.indexOf("@"));
			
			app.log(app.ftpLogLevel,"EVENT, ftp upload to: "+
						shownTarget+" from file: "+
						filePath+" ("+
						fileName+")");
			
	
			ex = 6;
			is = new BufferedInputStream(
					new FileInputStream(filePath));
			
			// read 2k at a time
			byte buf[] = new byte[2048];
			
			ex = 7;
			// create the url
			url = new URL(target);
			ex = 8;
		
			if (url == null)
			{
				// give up
				app.log(2,
				"ERROR, cannot create ftp url "+fileName);
			}
			else
			{
				ex = 88;
				URLConnection conn = url.openConnection();
				ex = 9;
				if (conn == null)
				{
					// create failed
					app.log(2,
					"ERROR, cannot open ftp connection for "+
					" ftp upload to: "+
					shownTarget+" from file: "+
					filePath+" ("+
					fileName+")");
				}
				else
				{    			
	    			ex = 99;
	    			// update the last saved time for the file
					// we do this so that an active connection 
					// does not get restarted while imaging a big file
					app.lastUploadActivity = PhoneCore.currentTimeMs();
					
	    			// set some parameters
	    			ex = 99001;
	    			// Waits at most 20 s to connect and 30 s per read.
	    			conn.setConnectTimeout(20000);
	    			conn.setReadTimeout(30000);
	    			conn.setAllowUserInteraction(false);
	
	    			ex = 99002;
			        os = conn.getOutputStream();

			        ex = 99003;
			        if (os == null)
					{
				        // create failed
						app.log(2,
						"ERROR, cannot open ftp stream for "+
						" ftp upload to: "+
						shownTarget+" from file: "+
						filePath+" ("+
						fileName+")");
					}
					else
					{
						ex = 10;
		    			// update the last saved time for the file
						// we do this so that an active connection 
						// does not get restarted while imaging a big file
						app.lastUploadActivity = PhoneCore.currentTimeMs();
		    			  
						// count 
						int bytesSent = 0;
						
				        // copy to the socket
						ex = 11;
				        // Activity is refreshed after every 2 KB chunk, so long uploads stay
				        // marked active.
				        while ((len = is.read(buf)) != -1)
				        {
				        	os.write(buf, 0, len);
				        	bytesSent += len;
				        	// update the last saved time for the file
		    				// we do this so that an active connection 
		    				// does not get restarted while imaging a big file
		    				app.lastUploadActivity = PhoneCore.currentTimeMs();		        	
				        }
				        
				        ex = 12;
				        try
				        {
				        	// A flush failure is ignored; success depends only on bytesSent.
				        	os.flush();
				        }
				        catch (Throwable t){};
				        
				        // flag the upload was successful
				        if(bytesSent>0)
						{
				        	// An empty file sends 0 bytes and is treated as a failed upload.
				        	uploadOK = true;
				
				        	// mark processed for files that were delayed
				        	if(app.ftpRetry>0 && app.pendingUploads.length()>0)
							{
				        		// Removes the name and path entries queued for this file.
				        		app.pendingUploads = app.pendingUploads.replace(filePath+",","");
									
			    				app.pendingUploads = app.pendingUploads.replace(fileName+",","");
			    				app.pendingUploads = app.pendingUploads.replace(filePath+",","");
			    				app.pendingUploads = app.pendingUploads.replace(fileName+",","");
			    				app.quariVia.asynccfgsave = PhoneCore.currentTimeMs();
							}

				        	// inform of upload size
	        				app.log(app.ftpLogLevel,
				        	"EVENT, ftp upload finished successfully "+
			        		PhoneCore.intToStr(bytesSent)+" bytes for"+
			    			" ftp upload to: "+
			    			shownTarget+" from file: "+
			    			filePath+" ("+
			    			fileName+")");
						}
				        else // warn of 0 bytes transfered
				        {
	        				app.log(app.ftpLogLevel,
	        	    		"WARNING, ftp upload error no data uploaded "+
				        	PhoneCore.intToStr(bytesSent)+" bytes for"+
				    		" ftp upload to: "+
				    		shownTarget+" from file: "+
				    		filePath+" ("+
				    		fileName+")");   		
				        }
					}
				}
			}
		}
		catch (Throwable t)
		{
			app.logException(2,"ftp upload error1 ("+fileName+" "+PhoneCore.intToStr(ex)+")",t);
		}

		// Streams are closed in a separate try, so a close failure is logged at level 4 and does
		// not change uploadOK.
		try

		{
			// update the last saved time for the file
			// we don't want to restart active connection
			app.lastUploadActivity = PhoneCore.currentTimeMs();

			// close the open streams
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (rs != null)
				rs.close();
		}
		catch (Throwable t)
		{
			app.logException(4,"ftp upload error3 "+fileName,t);
		}
		
	    	
    	}catch(Throwable t)
    	{
    		app.logException(2,"ftp upload error4 "+fileName,t);
    	}

	    try
		{  	
	        // handle post upload actions
	    	// i.e. mark for later retry
	    	
	        // if primary, mode 2 and upload ok or no queue then finish the file
		    if(primary && mode==2 && (uploadOK || app.ftpRetry<1))
	        {	      
		    	// The file is finished after success, or after failure when retry is off, since
		    	// nothing would resend it.
		    	app.finishUpload(filePath);

				app.pendingFile = "";
	        }
	    	else if(uploadOK==false)
	    	{
	    		// if upload fails for 1 or more files
				// here we add the file to the list
	    		// and save immediately
			    if ((app.ftpRetry>0))
			    {
					// On failure with retry enabled, the name and path are appended to the retry
					// list.
					app.pendingUploads += fileName+",";
					app.pendingUploads += filePath+",";
	    			app.quariVia.asynccfgsave = PhoneCore.currentTimeMs();				
			    }
	    	}			
		    	
		    // update the last saved time for the file
			// we do this so that an active connection 
			// does not get restarted while imaging a big file
			app.lastUploadActivity = PhoneCore.currentTimeMs();
		    
	    	}catch(Throwable t)
	    	{
	    		app.logException(2,"ftp upload error5 "+fileName,t);
	    	}
	    	
    }
    catch (Throwable t)
    { 
    	// Last-resort catch, so no exception escapes the thread.
    	PhoneCore.logFatal("FATALCATCH: hv564ddsd");
    }
		
	}
			
}
