/*
 * Counts elapsed ticks on a background thread that sleeps one tick length in milliseconds per pass
 * and then increments a counter, until it sees the stop flag. The counter and the flag each have
 * their own lock object.
 */
package com.quatanix.simula;

public class Clock {

	private class TickThread implements Runnable {
	
		public void run(){
		
			while(true){
			
				synchronized(_stopFlagLock){
					if(_stopFlag){
						return;
					}
				}
				try{
					// An interrupted sleep skips that pass's increment, and the loop goes back to
					// recheck the stop flag.
					Thread.sleep(_oneTick);
					
					synchronized(_currentTickLock){
					
						++_currentTick;
					}
				}
				catch(InterruptedException ie){
				}
			}
		}
	}

	private long _oneTick;
	
	private long _currentTick;
	
	private boolean _stopFlag;
	
	private Object _currentTickLock;
	
	private Object _stopFlagLock;
	
	private Thread _theThread;

	public Clock(long oneTickMills){
		
		_oneTick = oneTickMills;
		
		_currentTick = 0;
		
		_stopFlag = false;
		
		_currentTickLock = new Object();
		
		_stopFlagLock = new Object();
		
		_theThread = new Thread(new TickThread());

	}
	
	public long oneTick(){
	
		return _oneTick;
	}
	
	public void start(){
	
		synchronized(_stopFlagLock){

			// Once stop() has set the flag, start() returns without resetting the count or
			// starting the thread.
			if(_stopFlag){
				return;
			}
			
			_stopFlag = false;
		}
		
		synchronized(_currentTickLock){
		
			_currentTick = 0;
		}
		
		_theThread.start();
	}
	
	public void stop(){
	
		synchronized(_stopFlagLock){
			_stopFlag = true;
		}
	}
	
	public long ticks(){
	
		synchronized(_currentTickLock){
		
			return _currentTick;
		}
	}
	
}
