/*
 * Pairs a queue name with the type code stamped on its items.
 */
package com.me.edr.core.queue;

class QueueInformation {
	String queueName;
	int queueType;

	public QueueInformation(String queueName, int queueType) {
		this.queueName = queueName;
		this.queueType = queueType;
	}
	
}
