/* Stand-in for the host ERP platform (kd.bos): publishes messages to one queue of the in-process MQ. */
package kd.bos.mq;

public interface MessagePublisher {

	void publish(Object message);

	void close();
}
