/*
 * Serializes sends on a TCP channel: add queues a message and starts a draining thread only if
 * none is active, and that thread sends queued messages in order until get finds the queue empty.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.util.Vector;

public class TCPMessageSender implements Runnable
{
	private boolean hasWrite , running;
	private Vector messages = new Vector();
	private TCPMessageChannel channel;
	
	public TCPMessageSender(TCPMessageChannel channel) {
		this.channel = channel;
		running = true;
	}
	
	public synchronized void add(Message message){
		messages.add(message);

		if(!hasWrite){
			hasWrite = true;
			new Thread(this).start();
		}
	}
	
	public synchronized Message get(){
		if(messages.isEmpty()){
			// Clearing the flag under the same lock as add lets the next add start a new draining
			// thread.
			hasWrite = false;
			return null;
		}else{
			return (Message)messages.remove(0);
		}
	}

	// Sends the queued messages in a separate thread until the queue is empty.
	public void run() {
		Message message;

		while(running && (message=get())!=null){
			try{
				channel.send(message);
			}catch(Exception e){}
		}
	}
	
	public void cancel(){
		running = false;
	}
}
