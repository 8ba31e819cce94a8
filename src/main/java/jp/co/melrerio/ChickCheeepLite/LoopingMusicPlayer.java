/*
 * Plays the given MediaPlayers in sequence in a loop. run starts a daemon Timer that every 25 ms
 * adds the wall-clock time since lastTime to elapsed. Once elapsed reaches the current track's
 * duration, read in the constructor, it starts the next player, wrapping to the first. It cancels
 * itself when the current slot is null. The first track is never started here, and the caller
 * supplies the initial lastTime.
 */
package jp.co.melrerio.ChickCheeepLite;

import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class LoopingMusicPlayer implements Runnable
{
	MediaPlayer players[];
	int index;
	int [] durations;
	int elapsed;
	long lastTime;
	Timer timer;

	public LoopingMusicPlayer( MediaPlayer [] players, long time )
	{
		this.players = players;
		lastTime = time;
		durations = new int [ players.length ];
		for( int i = 0; i < players.length; i++ )
		{
			durations[i] = players[i].getDuration();
		}
		elapsed = 0;
		index = 0;
	}

	public void run()
	{
		timer = new Timer( true );

		TimerTask task = new TimerTask()
		{
			public void run()
			{
				if ( players[index] != null )
				{
					elapsed += System.currentTimeMillis() - lastTime; 
					if ( elapsed >= durations[index] )
					{
						elapsed = 0;
						index++;
						if ( index >= players.length ) {
							index = 0;
						}
						players[index].start();
					}
					lastTime = System.currentTimeMillis(); 
				}
				else
				{
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}
		};
		timer.schedule( task, 0, 25 );
	}

}
