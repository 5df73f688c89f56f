/*
 * Checks MessageQueue as a blocking first-in first-out queue: waitMessage returns messages in the
 * order added and null once its timeout passes on an empty queue; peekMessage takes out one
 * matching message; an add from another thread wakes a waiter; and clearMessages drops pending
 * messages.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageQueueTest
{
	@Test
	public void waitGivesMessagesInOrderThenNull()
	{
		MessageQueue queue = new MessageQueue(4);
		queue.addMessage("a");
		queue.addMessage("b");
		assertEquals("a", queue.waitMessage(100));
		assertEquals("b", queue.waitMessage(100));
		assertNull(queue.waitMessage(100));
	}

	@Test
	public void peekTakesOutOnlyTheWaitedMessage()
	{
		MessageQueue queue = new MessageQueue(4);
		queue.addMessage("a");
		queue.addMessage("b");
		assertTrue(queue.peekMessage("b", 100));
		// b is already gone, so the second peek fails while a is still first in line.
		assertFalse(queue.peekMessage("b", 100));
		assertEquals("a", queue.waitMessage(100));
	}

	@Test
	public void addFromAnotherThreadWakesTheWaiter()
	{
		final MessageQueue queue = new MessageQueue(4);
		new Thread()
		{
			public void run()
			{
				try
				{
					// The delay makes the main thread already be waiting when the add happens.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
				queue.addMessage("late");
			}
		}.start();
		long start = System.currentTimeMillis();
		assertEquals("late", queue.waitMessage(5000));
		// Well under 5000 ms shows the waiter woke on the add, not on its timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void clearEmptiesTheQueue()
	{
		MessageQueue queue = new MessageQueue(4);
		queue.addMessage("a");
		queue.clearMessages();
		assertNull(queue.waitMessage(10));
	}
}
