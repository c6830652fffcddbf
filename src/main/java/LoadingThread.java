public class LoadingThread extends Thread
{
	PageController host;
	int page = -1;
	int handle = -1;
	int progress = 0;
	
	public LoadingThread(PageController host, int page, int handle)
	{
		PageController.setMode(9);
		PageController.loadingThread = this;
		this.host = host;
		this.page = page;
		this.handle = handle;
		
		// Started last so run() sees host, page and handle already assigned.
		start();
	}
	
	public void run()
	{
		synchronized(this)
		{
			host.loadPage(page);
			progress = 100;
			
			// after loading sleep a minimal time so that we can harvest the progress
			try { Thread.sleep(500); } catch(Exception e) { }
			PageController.loadingThread = null;
			
			// A handle of -1 skips showing it and updating the view.
			if(handle != -1)
			{
				ScreenHelper.showHandle(handle, 0);
				host.updateView();
			}
		}
	}
}
