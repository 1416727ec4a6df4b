/*
 * Runs a background loop that rescans desktop shortcuts every sleepSecond seconds for a bounded
 * number of rounds and sends each non-empty diff from VappService.getDiff2 to the agent. The
 * static running flag and checkTimes counter are shared by all instances. newWorker submits a
 * worker only when none is running; otherwise it resets checkTimes so the current worker polls
 * longer with the new name and version. fileAddMd5 fills in missing md5 values in the store file
 * once.
 */
package com.selrelia.vapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.service.AppSdkService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;
import com.selrelia.vapp.bean.VappShortcutBean;
import com.selrelia.vapp.bean.VappShortcutListBean;
import com.selrelia.vapp.bean.VappShortcutStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 轮询检查桌面快捷方式列表的变化，并将变化发送给代理；运行中再次触发则恢复检查次数
 */
public class VappShortcutWorker implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(VappShortcutWorker.class);

	public static ExecutorService executorService = Executors.newCachedThreadPool();
	private AppSdkService appSdkService;
	private ArrayList<String> lastLnks;
	/**
	 * Static, so every constructor call or newWorker call overwrites the name and version used by
	 * the running worker.
	 */
	private static String displayName;
	private static String displayVersion;

	private static final int initCheckTimes = 6;
	public static AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Decremented before each round: starting from 6, the loop runs 6 rounds, roughly a minute
	 * with the 10-second sleep.
	 */
	public static AtomicInteger checkTimes = new AtomicInteger(initCheckTimes);
	private int sleepSecond = 10;

	public VappShortcutWorker(AppSdkService appSdkService, ArrayList<String> lastLnks, String _displayName,
			String _displayVersion) {
		this.appSdkService = appSdkService;
		this.lastLnks = lastLnks;
		// 应用的名称与版本随快捷方式变化一起发送给代理
		displayName = _displayName;
		displayVersion = _displayVersion;
	}

	public static void fileAddMd5() {
		File file = new File(Constant.JAR_DIR_PATH + File.separator + "VappShortcuts.file");
		if (file.exists()) {
			try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {

				String line = br.readLine();
				if (line != null) {
					try {
						VappShortcutStore store = JSONObject.parseObject(line, VappShortcutStore.class);
						// md5AddFlag makes the fill-in run once per store file. An exception
						// before the write, including a null parse result or a hashing failure, is
						// logged and leaves the file unchanged.
						if (!store.getMd5AddFlag()) { // 尚未补充过md5
							ArrayList<VappShortcutBean> lnks = store.getLnks();
							for (VappShortcutBean lnk : lnks) {
								if (lnk.getMd5() == null || lnk.getMd5().isEmpty()) {
									String hashCode = HashCheck
											.getFileChecksum("md5", new File(lnk.getLnkPath()));
									lnk.setMd5(hashCode.toLowerCase());
								}
							}
							store.setMd5AddFlag(true);
							try (FileWriter writer = new FileWriter(file)) {
								writer.write(JSON.toJSONString(store));
							}
						}
					} catch (Exception e) {
						logger.warn("[vapp] json parse error: {}", e.toString());
					}
				}
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
		}
	}

	// 运行中时更新应用的名称与版本
	public static void changeDisplayNameVer(String _displayName, String _displayVersion) {
		// Ignored when no worker is running, because newWorker passes the values in anyway when it
		// starts one.
		if (running.get()) {
			displayName = _displayName;
			displayVersion = _displayVersion;
		}
	}

	public static void newWorker(AppSdkService appSdkService, ArrayList<String> lastLnks, String _displayName,
			String _displayVersion) {
		if (running.compareAndSet(false, true)) {
			executorService
					.submit(new VappShortcutWorker(appSdkService, lastLnks, _displayName, _displayVersion));
		} else {
			// Restores the running worker to six more rounds from its next decrement, instead of
			// starting a second worker.
			checkTimes.set(initCheckTimes);
			// 应用的名称与版本随快捷方式变化一起发送给代理
			displayName = _displayName;
			displayVersion = _displayVersion;
		}
	}

	@Override
	public void run() {
		logger.info("VappShortcutWorker run start");
		running.set(true);
		// run resets the counter itself, so a reset made between submit and start adds nothing.
		checkTimes.set(initCheckTimes); // 重置检查次数

		try {
			while (checkTimes.decrementAndGet() >= 0) {
				logger.info("VappShortcutWorker {}", checkTimes.get());

				ArrayList<String> newLnks = VappService.getLnks();
				// getDiff2 updates the store file while it diffs, before anything is sent.
				VappShortcutListBean lnks = VappService.getDiff2(lastLnks, newLnks, displayName,
						displayVersion);
				// The new scan becomes the baseline for the next round, so each change is reported
				// once.
				lastLnks = newLnks;
				if (!lnks.getLnks().isEmpty()) {
					appSdkService.sendToAgent(Constant.Appsdk_Virtuallapp_Shortcut_Req, lnks);
				}

				Thread.sleep(sleepSecond * 1000L);
				System.gc();
			}
		} catch (Exception e) {
			// Any exception, including interruption of the sleep, ends polling early; running is
			// still cleared below.
			logger.warn(e.toString());
		}

		running.set(false);
		// A reset by newWorker after the last decrement would be lost: it starts the next worker.
		if (checkTimes.get() == initCheckTimes && running.compareAndSet(false, true)) {
			executorService.submit(this);
		}
		logger.info("VappShortcutWorker run end");
	}

}
