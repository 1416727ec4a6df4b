/*
 * Installs one app in the background. It raises ForceInstallService's shared worker count and
 * passes a random delay to downloadAndInstall. It then removes the app's
 * "softwareId_softwareVersionId" entry from the shared map and lowers the count again.
 */
package com.selrelia.task;

import com.selrelia.model.AppBean;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.ForceInstallService;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 强制安装工作线程，用于后台强制安装应用，在线程池中执行
 *
 */
public class ForceInstallWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ForceInstallWorker.class);
    private AppSdkService appSdkService;
    private AppBean appBean;
    //record installing app，重复安装的项
    private ConcurrentHashMap<String, Integer> map;

    public ForceInstallWorker(AppSdkService appSdkService, AppBean appBean, ConcurrentHashMap<String, Integer> map) {
        this.appSdkService = appSdkService;
        this.appBean = appBean;
        this.map = map;
    }

    public AppSdkService getAppSdkService() {
        return appSdkService;
    }

    public void setAppSdkService(AppSdkService appSdkService) {
        this.appSdkService = appSdkService;
    }

    public AppBean getAppBean() {
        return appBean;
    }

    public void setAppBean(AppBean appBean) {
        this.appBean = appBean;
    }

    @Override
    public void run() {
        logger.info("start");

        //工作线程数加１
        ForceInstallService.getCount().incrementAndGet();

        //after a random 5s ~ 3min5s download and install the app
        int delay = (int) (5000 + (Math.random() * 1000) * 60 * 3);
        // The delay is 5000 ms plus up to 180000 ms, since Math.random() is in [0,1). For 0.5 it
        // is 5000 + 0.5*1000*60*3 = 95000 ms.
        appSdkService.downloadAndInstall(appBean, delay);

        //从重复安装记录中删除安装完后的记录
        String item = appBean.getSoftwareId().toString() + "_" + appBean.getSoftwareVersionId().toString();
        // The key joins the two ids with an underscore, so ids 12 and 3 give "12_3". It is removed
        // only after downloadAndInstall returns.
        map.remove(item);

        //工作线程数减1
        ForceInstallService.getCount().decrementAndGet();

        logger.info("installWorker end {}-{} {}\n", appBean.getDisplayName(), appBean.getDisplayVersion(), item);
    }

}
