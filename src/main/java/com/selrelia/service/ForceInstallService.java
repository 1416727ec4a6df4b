/*
 * Polls the jar directory every 20 seconds for a ForceInstall.file flag. When the flag is present,
 * it runs a ForceInstallProducer over the shared queues and map and then deletes the flag. Each
 * run call also starts one ForceInstallConsumer thread that reads the same queue and map and uses
 * its own three-thread pool. The queues, map, counters and stop flag are static, so all instances
 * in the process share them.
 */
package com.selrelia.service;

import com.selrelia.model.AppBean;
import com.selrelia.task.ForceInstallConsumer;
import com.selrelia.task.ForceInstallProducer;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceInstallService implements Runnable {
    private final static Logger logger = LoggerFactory.getLogger(ForceInstallService.class);

    private static AtomicInteger count = new AtomicInteger(0);
    /**
     * Set only by stop and read once per loop pass. Because it is static, stopping any instance
     * ends the loop of every running instance.
     */
    private static volatile boolean stopFlag = false;
    /**
     * Each queue holds at most 100 entries.
     */
    private static BlockingQueue<AppBean> queue = new ArrayBlockingQueue<AppBean>(100);
    private static BlockingQueue<String> queueStr = new ArrayBlockingQueue<String>(100);
    private static ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<String, Integer>();
    private static AtomicInteger existForceInstallFromServer = new AtomicInteger(0);

    private AppSdkService appSdkService;
    private ExecutorService executorService;

    public AppSdkService getAppSdkService() {
        return appSdkService;
    }
    public void setAppSdkService(AppSdkService appSdkService) {
        this.appSdkService = appSdkService;
    }
    public static AtomicInteger getCount() {
        return count;
    }
    public static BlockingQueue<AppBean> getQueue() {
        return queue;
    }
    public static BlockingQueue<String> getQueueStr() {
        return queueStr;
    }
    public static void setCount(AtomicInteger count) {
        ForceInstallService.count = count;
    }
    public ExecutorService getExecutorService() {
        return executorService;
    }
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ForceInstallService(AppSdkService appSdkService) {
        this.appSdkService = appSdkService;
        // This cached pool is separate from the fixed pool that run creates and hands to the
        // consumer.
        executorService = Executors.newCachedThreadPool();
    }

    public static AtomicInteger getExistForceInstallFromServer() {
        return existForceInstallFromServer;
    }

    @Override
    public void run() {
        logger.info("start");
        // This local pool hides the field of the same name, so the consumer never uses the cached
        // pool.
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        ForceInstallConsumer forceInstallConsumer = new ForceInstallConsumer(this.appSdkService, queue, executorService, map);
        Thread fInstallConsumerTh = new Thread(forceInstallConsumer);
        // The consumer thread is started once per run call, before polling begins, so it is
        // already taking from the queue when the first producer fills it.
        fInstallConsumerTh.start();
        while (!stopFlag) {
            //检查jar包目录中的ForceInstall.file标记文件 存在则执行强制安装并删除该文件
            String fileName = appSdkService.getJarDirPath() + File.separator+ "ForceInstall.file";
            File forceInstallFlag = new File(fileName);
            if (forceInstallFlag.exists()) {
                logger.info("found force install file flag");
                ForceInstallProducer forceInstallProducer = new ForceInstallProducer(this.appSdkService, queue, queueStr, map);
                // The producer runs on this polling thread, so the next flag check waits until
                // forceInstall returns.
                forceInstallProducer.forceInstall();
                // If the delete fails, the flag stays in place and the next pass, 20 seconds
                // later, runs the producer again.
                if (forceInstallFlag.delete()) {
                    logger.info("delete force install file flag succ");
                } else {
                    logger.error("delete force install file flag fail");
                }
            }

            try {
                // An interrupt during the sleep is only logged, and the loop goes on.
                Thread.sleep(20 * 1000);
            } catch (Exception ex) {
                logger.error("{}", ex);
            }
        }
        fInstallConsumerTh.interrupt();
        executorService.shutdown();
    }
    /**
     * Only the flag is set. The loop exits after its current sleep, then interrupts the consumer
     * thread and shuts down the fixed pool; installs already handed to that pool still finish.
     */
    public void stop() {
        stopFlag = true;
    }
}
