/*
 * Holds one playback request (sound id, both volumes, priority, rate and loop flag) and queues
 * itself on a SoundThread, which plays it later through that thread's SoundPool. An item flagged
 * as stop makes the thread exit instead of playing anything.
 */
package org.cocos2dx.lib.soundthread;

public class SoundItem
{
	/**
	 * When true, the thread that takes this item ends its loop instead of playing it, so set it
	 * with setIsStop before calling play.
	 */
	private boolean _isStop = false;
	private int _soundId = 0;
	/**
	 * Both volumes start at 0, so an item stays silent unless its volumes are set before the
	 * thread takes it.
	 */
	private float _leftVolumn = 0;
	private float _rightVolumn = 0;
	private int _priority = 1;
	private float _rate = 1;
	private boolean _isLoop = false;
	private SoundThread _soundThread;
	public SoundItem(int id, SoundThread thread)
	{
		_soundId = id;
		_soundThread = thread;
	}
	
	public void play()
	{
		// Only enqueues this object by reference; setters called before the thread takes it still
		// change what gets played.
		_soundThread.putSound(this);					
	}

	public boolean isStop() {
		return _isStop;
	}

	public void setIsStop(boolean stop) {
		this._isStop = stop;
	}
	public int getSoundId() {
		return _soundId;
	}

	public void setSoundId(int soundid) {
		this._soundId = soundid;
	}
	public float getLeftVolumn() {
		return _leftVolumn;
	}

	public void setLeftVolumn(float leftVolumn) {
		this._leftVolumn = leftVolumn;
	}
	public float getRightVolumn() {
		return _rightVolumn;
	}

	public void setRightVolumn(float rightVolumn) {
		this._rightVolumn = rightVolumn;
	}
	public int getPriority() {
		return _priority;
	}

	public void setPriority(int priority) {
		this._priority = priority;
	}
	public float getRate() {
		return _rate;
	}

	public void setRate(float rate) {
		this._rate = rate;
	}
	public boolean isLoop() {
		return _isLoop;
	}

	public void setIsLoop(boolean loop) {
		this._isLoop = loop;
	}
}
