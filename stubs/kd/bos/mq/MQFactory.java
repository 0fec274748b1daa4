/* Stand-in for the host ERP platform (kd.bos): in-process MQ; queues map to consumers registered in META-INF/mq-consumers.properties, messages are delivered on daemon pool threads. */
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class MQFactory {
	private static final Log log = LogFactory.getLog(MQFactory.class);
	private static final String REGISTRY = "META-INF/mq-consumers.properties";
	private static final MQFactory INSTANCE = new MQFactory();

	private final ThreadPool pool = ThreadPools.newFixedThreadPool("kd-mq-consumer", 4);
	/** queue → consumer class name, read once from every registry resource on the classpath */
	private volatile Map<String, String> registry;
	/** consumer class name → shared instance */
	private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

	private MQFactory() {
	}

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new SimplePublisher(region, queue);
	}

	private Map<String, String> registry() {
		Map<String, String> r = registry;
		if (r == null) {
			synchronized (this) {
				if (registry == null) {
					registry = loadRegistry();
				}
				r = registry;
			}
		}
		return r;
	}

	private static Map<String, String> loadRegistry() {
		Map<String, String> map = new HashMap<>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = MQFactory.class.getClassLoader();
		}
		try {
			Enumeration<URL> urls = cl.getResources(REGISTRY);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				Properties p = new Properties();
				try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					p.load(reader);
				}
				for (String queue : p.stringPropertyNames()) {
					map.put(queue.trim(), p.getProperty(queue).trim());
				}
			}
		} catch (IOException e) {
			log.error("cannot read " + REGISTRY, e);
		}
		log.info("MQ consumers registered: {}", map);
		return map;
	}

	private MessageConsumer consumer(String className) {
		return consumers.computeIfAbsent(className, name -> {
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Class<?> cls = Class.forName(name, true, cl != null ? cl : MQFactory.class.getClassLoader());
				return (MessageConsumer) cls.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalStateException("cannot create MQ consumer " + name + ": " + e, e);
			}
		});
	}

	void deliver(String region, String queue, Object message) {
		String className = registry().get(queue);
		if (className == null) {
			log.warn("MQ queue {} (region {}) has no registered consumer; message dropped: {}", queue, region, message);
			return;
		}
		MessageConsumer consumer = consumer(className);
		String messageId = UUID.randomUUID().toString();
		// Delivery is asynchronous on one of four pool threads in this same process, and there is
		// no broker. The redelivery flag passed to the consumer is always false. Ack and discard
		// below only write a debug log, so a message is never delivered again here, whether the
		// consumer acks, discards or throws.
		pool.submit(() -> {
			try {
				consumer.onMessage(message, messageId, false, ACKER);
			} catch (Throwable e) {
				log.error("MQ consumer " + className + " failed on message " + messageId, e);
			}
			return null;
		}, RequestContext.get());
	}

	private static final MessageAcker ACKER = new MessageAcker() {
		@Override
		public void ack(String messageId) {
			log.debug("MQ message {} acked", messageId);
		}

		@Override
		public void discard(String messageId) {
			log.debug("MQ message {} discarded", messageId);
		}
	};

	private final class SimplePublisher implements MessagePublisher {
		private final String region;
		private final String queue;
		private volatile boolean closed;

		SimplePublisher(String region, String queue) {
			this.region = region;
			this.queue = queue;
		}

		@Override
		public void publish(Object message) {
			if (closed) {
				throw new IllegalStateException("publisher of queue " + queue + " is closed");
			}
			deliver(region, queue, message);
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
