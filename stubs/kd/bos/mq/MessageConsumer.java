/* Stand-in for the host ERP platform (kd.bos): contract of an MQ message consumer. */
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
