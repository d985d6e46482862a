package quarivia;

public class FtpDownloadThread extends Thread 
{
	QuariVia app = null;
	public FtpDownloadThread(QuariVia theApp)
	{
		this.app=theApp;
	}	
	@Override
	public void run()
	{
		try
		{
			quarivia.Bootstrap.init();
			this.setName("FTPDown");
			if(app.modulestatus<8) app.modulestatus=8;
			app.DoStop(1);
		}
		catch(Throwable t)
		{
		}
	}
}
