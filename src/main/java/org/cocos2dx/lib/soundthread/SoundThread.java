/*
 * Consumer thread that plays queued SoundItems through one SoundPool, in the order they were put.
 * Any thread may call putSound, while run takes the items one at a time and blocks while the queue
 * is empty. The loop ends on a stop item or on interruption, and after that nothing left in the
 * queue is played.
 */
package org.cocos2dx.lib.soundthread;

import android.media.SoundPool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class SoundThread extends Thread
{	
	private BlockingQueue<SoundItem> _sounds =  new LinkedBlockingDeque<SoundItem>(); 
	private SoundPool _soundPool;
	private boolean _isStop = false;
	
	public SoundThread(SoundPool soundPool)
	{		
		this._soundPool = soundPool;
	}
	
	public void unloadSound(int soundId)
	{
		this._soundPool.unload(soundId);
	}
	
	@Override
	public void run()
	{
		try
		{
			while(!_isStop)
			{				
				SoundItem soundItem = _sounds.take();
				// a stop item ends the playback loop
				if(soundItem.isStop())
				{
					_isStop = true;
					break;
				}
				// A looping item is passed a loop count of -1, which loops it without end.
				_soundPool.play(soundItem.getSoundId(), soundItem.getLeftVolumn(), soundItem.getRightVolumn(), soundItem.getPriority(), soundItem.isLoop() ? -1 : 0, soundItem.getRate());				
			} 
		}
		catch(InterruptedException e)
		{}
	}
	
	public boolean isStop() {
		return _isStop;
	}
	
	public void putSound(SoundItem soundItem)
	{
		try {
			// The deque is created without a capacity, so put does not wait for room.
			this._sounds.put(soundItem);
		} catch (InterruptedException e) {
		}
	}
	
}
