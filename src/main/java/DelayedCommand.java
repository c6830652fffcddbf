/**
 * Loads resources for a command on its own thread: the constructor sets state 9, registers itself
 * as GameView.transition and starts it; run loads, sets progress to 100, waits 500 ms, clears the
 * transition and may dispatch the follow-up.
 */
public final class DelayedCommand extends Thread
{
	public GameView session;
	
	public int command = -1, followUp = -1, progress = 0;
	
	
	public DelayedCommand( final GameView session, final int commandIdx, final int followUp )
	{
		super();
		GameView.setState( 9 );
		GameView.transition = this;
		this.session = session;
		command = commandIdx;
		this.followUp = followUp;
		// Started last, so run sees session and both indices already set.
		start();
	}
	
	
	public final void run()
	{
		synchronized( this )
		{
			session.loadResources( command );
			progress = 100;
			try
			{
				Thread.sleep( 500 );
			}
			catch( Exception e )
			{}
			// Cleared only after the 500 ms pause. A follow-up of -1 is skipped.
			GameView.transition = null;

			if( followUp != -1 )
			{
				HG.handleCommand( followUp, 0 );
				session.showNotify();
			}
		}
	}
	
	
}
