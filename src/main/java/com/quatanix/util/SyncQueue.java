/*
 * Blocking queue of objects shared by threads. put appends at the tail and wakes one waiter, get
 * takes from the head and getFromEnd from the tail, each either waiting indefinitely or doing one
 * timed wait. stop() wakes all waiters, and from then on every take returns null, even while items
 * remain.
 */
package com.quatanix.util;

public class SyncQueue {

	private java.util.LinkedList _list;
	
	private Object _lock;
	
	private boolean _stop;
	
	public SyncQueue(){
	
		_list = new java.util.LinkedList();
		
		_lock = new Object();
		
		_stop = false;
	}
	
	public void put(Object data){
	
		synchronized(_lock){

			_list.add(data);
			
			if(_stop){
				return;
			}
			
			_lock.notify();
		}
	}
	
	public Object get(){
	
		Object o;
	
		synchronized(_lock){
		
			// Loops so that a wake-up with the list still empty waits again, until an item arrives
			// or stop is set.
			while(_list.size() == 0 && !_stop){
			
				try{
					_lock.wait();
				}
				catch(InterruptedException ie){
				}
			}
			
			if(_stop){
				return null;
			}

			o = _list.get(0);
		
			_list.remove(0);
		}
	
		return o;
	}
	
	public Object getFromEnd(){
	
		Object o;
	
		synchronized(_lock){
		
			while(_list.size() == 0 && !_stop){
			
				try{
					_lock.wait();
				}
				catch(InterruptedException ie){
				}
			}
			
			if(_stop){
				return null;
			}
			
			// With three items, last is 2, the most recently put.
			int last = _list.size() - 1;

			o = _list.get(last);
		
			_list.remove(last);
		}
	
		return o;
	}

	// waits at most tm milliseconds, returns null if nothing arrived
	public Object get(long tm){
	
		Object o;
	
		synchronized(_lock){
		
			// Waits only once, so a wake-up with the list still empty falls through to the null
			// return below, possibly before tm has elapsed.
			if(_list.size() == 0 && !_stop){
			
				try{
					_lock.wait(tm);
				}
				catch(InterruptedException ie){
				}
			}
			
			if(_stop){
				return null;
			}
			
			if(_list.size() == 0){
				return null;
			}

			o = _list.get(0);
		
			_list.remove(0);
		}
	
		return o;
	}
	
	public Object getFromEnd(long tm){
	
		Object o;
	
		synchronized(_lock){
		
			if(_list.size() == 0 && !_stop){
			
				try{
					_lock.wait(tm);
				}
				catch(InterruptedException ie){
				}
			}
			
			if(_stop){
				return null;
			}
			
			if(_list.size() == 0){
				return null;
			}
			
			int last = _list.size() - 1;

			o = _list.get(last);
		
			_list.remove(last);
		}
	
		return o;
	}

	public void stop(){
	
		synchronized(_lock){
		
			_stop = true;
			
			_lock.notifyAll();
		}
	}
	
	public boolean isStoped(){
	
		synchronized(_lock){

			return _stop;
		}
	}
	
	public int size(){
	
		synchronized(_lock){

			return _list.size();
		}
	}
}
