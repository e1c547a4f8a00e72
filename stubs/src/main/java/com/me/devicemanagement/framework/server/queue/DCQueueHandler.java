/* Stand-in for the host server's DCQueueHandler: keeps one worker thread per queue, which runs the processor mapped
 * to that queue on each item, in the order the items were added. The queue -> processor map is the classpath resource
 * edr-queues.properties (queueName=processor class), read when the first item arrives. Items live in memory. */
package com.me.devicemanagement.framework.server.queue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

    private static final Logger logger = Logger.getLogger(DCQueueHandler.class.getName());
    private static final String QUEUES_RESOURCE = "edr-queues.properties";

    private static final Map<String, ExecutorService> workers = new ConcurrentHashMap<>();
    private static final Map<String, DCQueueDataProcessor> processors = new ConcurrentHashMap<>();
    private static Properties queueProcessors;

    /**
     * Queues an item for the queue's processor. When the item carries no data, the given data text becomes its data.
     * Fails when no processor is mapped to the queue.
     */
    public static void addToQueue(String queueName, DCQueueData queueData, String dataText) throws Exception {
        if (queueData.queueData == null) {
            queueData.queueData = dataText;
        }
        ExecutorService worker = getWorker(queueName);
        DCQueueDataProcessor processor = processors.get(queueName);
        worker.execute(() -> {
            try {
                processor.processData(queueData);
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Queue " + queueName + " failed to process " + queueData, ex);
            }
        });
    }

    private static synchronized ExecutorService getWorker(String queueName) throws Exception {
        ExecutorService worker = workers.get(queueName);
        if (worker == null) {
            String className = getQueueProcessors().getProperty(queueName);
            if (className == null || className.isBlank()) {
                throw new IllegalArgumentException("No processor is mapped to queue " + queueName + " in " + QUEUES_RESOURCE);
            }
            DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(className.trim())
                    .getDeclaredConstructor().newInstance();
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "DCQueue-" + queueName);
                thread.setDaemon(true);
                return thread;
            });
            processors.put(queueName, processor);
            workers.put(queueName, worker);
        }
        return worker;
    }

    private static Properties getQueueProcessors() throws IOException {
        if (queueProcessors == null) {
            Properties properties = new Properties();
            try (InputStream in = DCQueueHandler.class.getClassLoader().getResourceAsStream(QUEUES_RESOURCE)) {
                if (in != null) {
                    properties.load(in);
                } else {
                    logger.log(Level.SEVERE, "{0} is not on the classpath", QUEUES_RESOURCE);
                }
            }
            queueProcessors = properties;
        }
        return queueProcessors;
    }
}
