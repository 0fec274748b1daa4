/* Stand-in for the host ERP platform (kd.bos): acknowledges or discards a delivered MQ message. */
package kd.bos.mq;

public interface MessageAcker {

	void ack(String messageId);

	void discard(String messageId);
}
