package com.quatanix.simula;

import com.quatanix.util.ThreadPool;

public abstract class Simulation {

	private ThreadPool _threadPool;
	
	private boolean _stopFlag;
	
	private Object _stopFlagLock;
	
	private boolean _stopedFlag;
	
	private Object _stopedFlagLock;
	
	private boolean _mainTaskRan;
	
	private Clock _clock;

	/**
	 * Runs on a pool thread. The stop flag is read only between tasks, so a produceTask call
	 * already under way still finishes and its task is posted.
	 */
	private class MainSimulationTask implements Runnable {
	
		public void run(){
		
			synchronized(_stopedFlagLock){
				_mainTaskRan = true;
			}
			
			while(true){
			
				synchronized(_stopFlagLock){
					if(_stopFlag){
						break;
					}
				}
				
				Runnable task = produceTask();
				
				_threadPool.postTaskForExecution(task);
			}
			
			synchronized(_stopedFlagLock){
				
				_stopedFlag = true;
				
				// wake up callers of waitForEndOfSimulation
				_stopedFlagLock.notifyAll();
			}
		}
	}

	public Simulation(ThreadPool threadPool, long oneTickMills){
		
		_threadPool = threadPool;
		
		// Both flags start true, so a new simulation reports not running until start().
		_stopFlag = true;
		
		_stopFlagLock = new Object();
		
		_stopedFlag = true;
		
		_stopedFlagLock = new Object();
		
		_clock = new Clock(oneTickMills);
	}
	
	public ThreadPool threadPool(){
	
		return _threadPool;
	}
	
	public Clock clock(){
	
		return _clock;
	}
	
	public void start(){
		
		synchronized(_stopFlagLock){
		
			// Calling start() while already running, or once the pool is stopped, does nothing.
			if(!_stopFlag || _threadPool.getStats().stopped){
				return;
			}
			
			_stopFlag = false;
		}

		synchronized(_stopedFlagLock){
		
			_stopedFlag = false;
		}
		
		_clock.start();
		
		_threadPool.postTaskForExecution(new MainSimulationTask());
	}
	
	public void stop(){
	
		synchronized(_stopFlagLock){
		
			_stopFlag = true;
		}
		
		_threadPool.stop();
		
		synchronized(_stopedFlagLock){
			
			// The stopped pool won't run a main task that no worker took yet, so the end is marked here.
			if(!_mainTaskRan){
				_stopedFlag = true;
				_stopedFlagLock.notifyAll();
			}
		}
		
		_clock.stop();
	}
	
	/**
	 * Blocks until the main task leaves its loop, or stop() finds it never ran, and then returns the
	 * clock's tick count.
	 * Interrupts are swallowed and the wait goes on.
	 */
	public long waitForEndOfSimulation(){
	
		synchronized(_stopedFlagLock){

			while(!_stopedFlag){

				try{

					_stopedFlagLock.wait();
				}
				catch(InterruptedException ie){
				}
			}
		}
	
		_clock.stop();

		return _clock.ticks();
	}
	
	public boolean isRunning(){
	
		synchronized(_stopedFlagLock){

			return !_stopedFlag;
		}	
	}
	
	abstract public Runnable produceTask();
}
