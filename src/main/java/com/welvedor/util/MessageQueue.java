package com.welvedor.util;

import java.util.Vector;

/**
 * A synchronized message queue.
 */
public class MessageQueue
{
	private Vector messages;

	/**
	 * Constructor
	 */
	public MessageQueue(int initialCapacity)
	{
		messages = new Vector(initialCapacity);
	}

	/**
	 * Add a message
	 */
	public synchronized void addMessage(Object message)
	{
		messages.addElement(message);
		// Wake up all waiting threads
		notifyAll();
	}

	/**
	 * Try to read a message. Return TRUE if the message is
	 * in queue, FALSE if timeout is expired
	 */
	public synchronized boolean peekMessage(Object waitedMessage, long timeout)
	{
		long now;
		long startOfRequest = System.currentTimeMillis();

		while(timeout > 0)
		{
			if (messages.contains(waitedMessage))
			{
				messages.removeElement(waitedMessage);
				return true;
			}
			try
			{
				// Release object's lock and sleep for timeout or until notify.
				wait(timeout);
				// When it wakes up, it takes the object's lock.

				// Update the timeout with new current date
				now = System.currentTimeMillis();
				timeout -= (now - startOfRequest);
				startOfRequest = now;
			} 
			catch (InterruptedException ie)
			{
				return false;
			}
		}
		// Timeout
		return false;
	}

	/**
	 * Wait for a message from another thread
	 */
	public synchronized Object waitMessage(long timeout)
	{
		if (messages.isEmpty())
		{	
			try
			{
				// Release object's lock and sleep for timeout or until notify.
				wait(timeout);
				// When it wakes up, it takes the object's lock.
			}
			catch (InterruptedException ie)
			{
				return null;
			}

			if (messages.isEmpty())
			{
				// Timeout
				return null;
			}
		}

		Object msg = messages.firstElement();
		messages.removeElement(msg);
		return msg;
	}

	public void clearMessages()
	{
		messages.clear();
	}
}
