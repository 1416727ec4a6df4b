/*
 * Fetches the desktop's force-install list from the store server and queues each package that is
 * neither installed nor already queued, for ForceInstallConsumer to install. The map holds the
 * queued packages under "softwareId_softwareVersionId" until their ForceInstallWorker ends.
 */
package com.selrelia.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.AppBean;
import com.selrelia.model.AppListBean;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.GetForceAppListBean;
import com.selrelia.service.AppSdkService;
import com.selrelia.service.LinuxService;
import com.selrelia.service.MetaDataService;
import com.selrelia.service.NetworkService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.EnumSoftwareExecType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run is one pass with no loop of its own, so callers decide how often it repeats; the
 * producer never takes from the queue, and only the map keeps one run from queueing what an
 * earlier run already queued.
 */
public class ForceInstallProducer {
    private final static Logger logger = LoggerFactory.getLogger(ForceInstallProducer.class);

    private AppSdkService appSdkService;
    private BlockingQueue<AppBean> queue;
    private BlockingQueue<String> queueStr;
    /**
     * Used only as a set of claimed keys: putIfAbsent claims a key, and the stored value 1 is
     * never read here.
     */
    private ConcurrentHashMap<String, Integer> map;

    public ForceInstallProducer(AppSdkService appSdkService, BlockingQueue<AppBean> queue, BlockingQueue<String> queueStr,
            ConcurrentHashMap<String, Integer> map) {
        this.appSdkService = appSdkService;
        this.queue = queue;
        this.queueStr = queueStr;
        this.map = map;
    }

    /**
     * Builds the request from the desktop metadata, asks the store server for the force-install
     * list, and puts each new package on the queue. It returns early when there is no metadata,
     * when the answer is null, or when the answer's list is null.
     */
    public void forceInstall() {
        DesktopUuid desktopUuid = MetaDataService.getMetaData();
        if (desktopUuid == null) {
            logger.error("no meta data");
            return;
        }
        // Every exec type code the enum defines is asked for, so exec type filters nothing out of
        // the list.
        List<Integer> execTypeList = new ArrayList<Integer>();
        for (EnumSoftwareExecType type : EnumSoftwareExecType.values()) {
            execTypeList.add(type.getCode());
        }
        // Both flag values are sent, so plain and zipped packages are both listed.
        List<Integer> zipFlagList = Arrays.asList(0, 1);
        GetForceAppListBean param;
        // On Linux the request also carries the OS type, version, bit width and architecture;
        // other systems use the shorter constructor.
        if (appSdkService.getCrossPlatformService().getOsType() == Constant.OS_TYPE_LINUX) {
            param = new GetForceAppListBean(desktopUuid.getUuid(), desktopUuid.getName(), LinuxService.getOsType(),
                    LinuxService.getOsVersion(), LinuxService.getOsBit(), LinuxService.getOsArch(), execTypeList, zipFlagList);
        } else {
            param = new GetForceAppListBean(desktopUuid.getUuid(), desktopUuid.getName(), execTypeList, zipFlagList);
        }
        AppListBean appListBean = NetworkService.getApiResult((JSONObject) JSON.toJSON(param),
                Constant.API_GETFORCEINSTALL, AppListBean.class, Constant.HTTP_METHOD_POST);
        if (appListBean == null || appListBean.getAppManagerAppDetailVOList() == null) {
            logger.info("no force install app");
            return;
        }
        for (AppBean appBean : appListBean.getAppManagerAppDetailVOList()) {
            // For softwareId 101 and softwareVersionId 1001 the key is "101_1001".
            String item = appBean.getSoftwareId() + "_" + appBean.getSoftwareVersionId();
            // The installed check runs first, so an installed package never takes a map entry.
            // putIfAbsent is atomic and returns non-null when the key is already there, so two
            // runs at once cannot both queue the same package.
            if (appSdkService.getDataService().isInstalled(appBean.getSoftwareId(), appBean.getSoftwareVersionId())
                    || map.putIfAbsent(item, 1) != null) {
                logger.info("skip {} {}", appBean.getDisplayName(), item);
                continue;
            }
            try {
                // put waits while the queue has no free room, so a full queue holds up the rest of
                // the list.
                queue.put(appBean);
                logger.info("queued {} {}", appBean.getDisplayName(), item);
            } catch (InterruptedException ex) {
                // The claim is dropped so that a later run can queue this package again; the loop
                // then goes on to the next package.
                map.remove(item);
                logger.error("{}", ex);
            }
        }
    }
}
