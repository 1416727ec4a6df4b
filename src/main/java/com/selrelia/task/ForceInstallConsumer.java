/*
 * Runs forever as a single feeder that takes apps from the blocking queue and hands each one to
 * the executor as a ForceInstallWorker. It pauses 5 seconds after every submission, so installs
 * start at least 5 seconds apart. The shared map is passed on unchanged to each worker, which
 * removes the app's entry when its install finishes.
 */
package com.selrelia.task;

import com.selrelia.model.AppBean;
import com.selrelia.service.AppSdkService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 强制安装消费者线程
 *
 */
public class ForceInstallConsumer implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ForceInstallConsumer.class);
    private AppSdkService appSdkService;
    private BlockingQueue<AppBean> queue;
    private ExecutorService executorService;
    private ConcurrentHashMap<String, Integer> map;


    public ForceInstallConsumer(AppSdkService appSdkService, BlockingQueue<AppBean> queue, ExecutorService executorService, ConcurrentHashMap<String, Integer> map) {
        this.appSdkService = appSdkService;
        this.queue = queue;
        this.executorService = executorService;
        this.map = map;
    }

    public AppSdkService getAppSdkService() {
        return appSdkService;
    }

    public void setAppSdkService(AppSdkService appSdkService) {
        this.appSdkService = appSdkService;
    }

    public BlockingQueue<AppBean> getQueue() {
        return queue;
    }

    public void setQueue(BlockingQueue<AppBean> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        logger.info("force install consumer start");
        try {
            while (true) {
                // Blocks until an app is queued; an interrupt here is caught by the outer handler
                // and ends the loop for good.
                AppBean bean = queue.take();
                logger.info("force install->{}", bean.getDisplayName());
                ForceInstallWorker worker = new ForceInstallWorker(appSdkService, bean, map);
                executorService.submit(worker);

                //安装任务间隔
                try {
                    Thread.sleep(5 * 1000L);
                } catch (Exception ex) {
                    // An interrupt during the pause is logged and kept, so the next take ends the
                    // loop.
                    logger.error("{}", ex);
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }


}
