/*
 * Tracks `.lnk` shortcuts on the public and current-user desktops and keeps a record of them as
 * one JSON line in VappShortcuts.file under Constant.JAR_DIR_PATH. getLnks scans both desktops.
 * getDiff and getDiff2 compare a previous scan with a new one, update the record through
 * insertItem and deleteItem, and return a VappShortcutListBean of "add" and "del" actions. Each
 * change is a full read-modify-write: getShortcutStore parses the whole file, the caller edits
 * that store, and setShortcutStore rewrites the file. Before diffing, checkIfNewDesktop discards
 * the file when the desktop uuid no longer matches the stored one. Registry lookups report whether
 * this is a Vapp desktop and the maximum app count.
 */
package com.selrelia.vapp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.DesktopUuid;
import com.selrelia.model.WsRequestBean;
import com.selrelia.service.MetaDataService;
import com.selrelia.service.WindowsService;
import com.selrelia.utils.Constant;
import com.selrelia.utils.HashCheck;
import com.selrelia.vapp.bean.VappShortcutBean;
import com.selrelia.vapp.bean.VappShortcutListBean;
import com.selrelia.vapp.bean.VappShortcutStore;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VappService {
	private static final Logger logger = LoggerFactory.getLogger(VappService.class);

	/**
	 * 获取公共桌面位置
	 * 
	 * @return 公共桌面路径
	 */
	private static String getPublicHomePath() {
		// Fixed path; if the directory does not exist, getFiles adds nothing for it.
		return "C:\\Users\\Public\\Desktop";
	}

	/**
	 * 获取当前用户的桌面位置。和公共桌面类似的方式
	 * 
	 * @return 当前用户的桌面路径
	 */
	private static String getUserHomePath() {
		// On Windows, FileSystemView reports the user's Desktop folder as its home directory, so
		// this yields the desktop rather than the profile folder.
		FileSystemView fileSystemView = FileSystemView.getFileSystemView();
		File homeDirectory = fileSystemView.getHomeDirectory();
		return homeDirectory.getAbsolutePath();
	}

	/**
	 * 获取文件
	 * 
	 * @param filePath
	 *            文件路径
	 * @param fileType
	 *            文件后缀名
	 * @param list
	 *            结果文件列表
	 * @param withDir
	 *            是否包含文件夹
	 */
	private static void getFiles(String filePath, String fileType, List<String> list, boolean withDir) {
		// Appends to list rather than replacing it, so getLnks can gather several roots into one
		// list; a missing root adds nothing.
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				// Subfolders are walked only when withDir is true; getLnks passes false, so only
				// top-level shortcuts are collected.
				if (withDir) {
					getFiles(f.getAbsolutePath(), fileType, list, true);
				}
			} else if (f.isFile()) {
				String name = f.getName();
				// The suffix keeps its dot and is compared case-sensitively, e.g. "Word.lnk" gives
				// ".lnk" and matches while "A.LNK" gives ".LNK" and does not; a name without a dot
				// gives "".
				String suffixName = (name.lastIndexOf(".") == -1) ? "" : name.substring(name.lastIndexOf("."));
				if (fileType.equals(suffixName)) {
					list.add(f.getAbsolutePath());
				}

			}
		}
	}

	/**
	 * 获取虚拟机应用程序桌面的标识
	 * 
	 * @return 是否为虚拟机应用程序桌面
	 */
	public static boolean isVappDesktop() {
		boolean res = false;
		if (WindowsService.isWindows()) {
			try {
				// True only when the key exists and its Info value contains "Vapp". Any registry
				// error, including Info not being a string, is logged and gives false.
				if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\ecloudsoft\\Mirror")) {
					TreeMap<String, Object> map = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE,
							"SOFTWARE\\ecloudsoft\\Mirror");
					Object object = map.get("Info");
					if (object != null) {
						String info = (String) object;
						if (info.contains("Vapp")) {
							res = true;
						}
					}
				}
			} catch (Exception e) {
				logger.info("isVappDesktop exception: {}", e.toString());
			}
		}
		return res;
	}

	/**
	 * 从注册表获取虚拟机应用程序最大支持应用数量，默认1000，小于50时修正为50并写回注册表
	 * 
	 * @return 最大支持应用数量
	 */
	public static int getMaxAppNums() {
		// Returned unchanged when not on Windows, when the key or value is absent, or on any
		// registry error.
		int maxAppNums = 1000;
		if (WindowsService.isWindows()) {
			try {
				if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\ecloudsoft\\Mirror\\Vapp")) {
					TreeMap<String, Object> map = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE,
							"SOFTWARE\\ecloudsoft\\Mirror\\Vapp");
					Object object = map.get("maxAppNums");
					if (object != null) {
						// The value must come back as an Integer (a DWORD); any other type throws
						// before the assignment, so 1000 is kept.
						maxAppNums = (Integer) object;
						// Values below 50 are clamped, e.g. a stored 20 returns 50, and 50 is
						// written back so later reads agree.
						if (maxAppNums < 50) {
							maxAppNums = 50;
							Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE,
									"SOFTWARE\\ecloudsoft\\Mirror\\Vapp", "maxAppNums", maxAppNums);
						}
					}
				}
			} catch (Exception e) {
				logger.info("getMaxAppNums exception: {}", e.toString());
			}
		}
		logger.info("maxAppNums: {}", maxAppNums);
		return maxAppNums;
	}

	/**
	 * 获取应用程序存储对象
	 * 
	 * @return 应用程序存储文件对应的对象
	 */
	private synchronized static VappShortcutStore getShortcutStore() {
		// Returns null when the file is missing, empty, unreadable or not valid JSON; callers
		// treat null as having no stored shortcuts. Being synchronized static, it shares the class
		// lock with the other synchronized methods here.
		VappShortcutStore store = null;
		File file = new File(Constant.JAR_DIR_PATH + File.separator + "VappShortcuts.file");
		if (!file.exists()) {
			logger.error("[vapp] file not exists");
			return null;
		}
		String line;
		try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {
			// Only the first line is read, because setShortcutStore writes the whole store as a
			// single JSON line.
			line = br.readLine();
			if (line != null) {
				try {
					store = JSONObject.parseObject(line, VappShortcutStore.class);
				} catch (Exception ex) {
					logger.error(ex.getMessage());
					logger.info("[vapp] parse json failed");
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.info("[vapp] {}", JSONObject.toJSONString(store));
		return store;
	}

	/**
	 * 设置应用程序存储对象
	 * 
	 * @param shortcutStore
	 *            应用程序存储对象
	 */
	private synchronized static void setShortcutStore(VappShortcutStore shortcutStore) {
		// Overwrites the entire file with the serialized store; a null store leaves the file
		// untouched.
		logger.info("[vapp] start");
		if (shortcutStore != null) {
			try {
				File file = new File(Constant.JAR_DIR_PATH + File.separator + "VappShortcuts.file");
				// A file that cannot be created makes the method return without writing.
				if (!file.exists()) {
					if (file.createNewFile()) {
						logger.info("[vapp] create new file succ");
					} else {
						logger.error("[vapp] create new file fail");
						return;
					}
				}
				logger.info("[vapp] write file");
				try (FileWriter writer = new FileWriter(file)) {
					writer.write(JSON.toJSONString(shortcutStore));
				}
			} catch (Exception e) {
				logger.warn("[vapp] error {}", e.getMessage());
			}
		} else {
			logger.warn("[vapp] store is null");
		}
		logger.info("[vapp] end");
	}

	/**
	 * 检查是否为新桌面
	 * 
	 * @return 是否为新桌面
	 */
	private static boolean checkIfNewDesktop() {
		VappShortcutStore store;
		boolean isNewDesktop = false;
		// Unavailable metadata returns true without touching the file. A blank uuid or a missing
		// store returns false. Both diff methods ignore the result and rely only on the file
		// deletion below.
		DesktopUuid desktopUuid = MetaDataService.getMetaData();
		if (desktopUuid == null) {
			logger.warn("元数据不可用");
			return true;
		}
		String uuid = desktopUuid.getUuid();
		if (StringUtils.isNotBlank(uuid)) {
			store = getShortcutStore();
			if (store != null) {
				String storeUuid = store.getUuid();
				if (uuid.equals(storeUuid)) {
					logger.info("[vapp] same uuid {}", uuid);
				} else {
					isNewDesktop = true;
					logger.info("[vapp] uuid {}(file) to {}(wmic), new desktop!", storeUuid, uuid);
					// Deleting the file makes the next getShortcutStore return null, so insertItem
					// then starts a fresh store stamped with the current uuid.
					File file = new File(Constant.JAR_DIR_PATH + File.separator + "VappShortcuts.file");
					boolean res = file.delete();
					logger.info("[vapp] delete file return {}", res);
				}
			} else {
				logger.warn("[vapp] store is null");
			}
		} else {
			logger.warn("[vapp] uuid from wmic is null");
		}
		return isNewDesktop;
	}

	/**
	 * 获取公共桌面与当前用户桌面上现存的快捷方式列表，并按字典序排序
	 * 
	 * @return 现存的快捷方式文件的路径的列表
	 */
	public static ArrayList<String> getLnks() {
		// Public desktop paths are added first, then the user's; the sort below makes the order
		// independent of scan order.
		ArrayList<String> list = new ArrayList<String>();
		getFiles(getPublicHomePath(), ".lnk", list, false);
		getFiles(getUserHomePath(), ".lnk", list, false);
		for (String s : list) {
			System.out.println(s + " ");
		}
		// Natural String order, case-sensitive by character code.
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		return list;
	}

	/**
	 * 获取差异（没有计算md5），同时更新持久化数据
	 * 
	 * @param lastList
	 *            上次获取的快捷方式文件列表
	 * @param newList
	 *            本次获取的快捷方式文件列表
	 * @param displayName
	 *            快捷方式对应应用的展示名称
	 * @param displayVersion
	 *            快捷方式对应应用的版本信息
	 * @return 上次与本次快捷方式文件列表对比后所创建的 VappShortcutListBean 对象（包含了对应的程序的展示名称与版本信息）
	 */
	public static VappShortcutListBean getDiff(List<String> lastList, List<String> newList, String displayName,
			String displayVersion) {
		logger.info("[vapp] start");
		// Runs first so that a store left by another desktop is discarded before entries are
		// deleted or inserted.
		checkIfNewDesktop();
		VappShortcutListBean lnks = new VappShortcutListBean();
		Set<String> lastSet = new HashSet<>();
		Set<String> newSet = new HashSet<>();
		for (String s : lastList) {
			lastSet.add(s);
		}
		for (String s : newList) {
			newSet.add(s);
		}
		// Paths in the last scan but not the new one are removed from the store and reported as
		// "del", carrying only the path plus the given name and version.
		for (String s : lastSet) {
			if (!newSet.contains(s)) {
				VappShortcutBean shortcutBean = new VappShortcutBean(s);
				deleteItem(shortcutBean);
				shortcutBean.setAction("del");
				shortcutBean.setDisplayName(displayName);
				shortcutBean.setDisplayVersion(displayVersion);
				lnks.addShortcut(shortcutBean);
			}
		}
		for (String s : newSet) {
			// New paths are stored with status "show" and reported as "add"; no md5 is computed
			// here.
			if (!lastList.contains(s)) {
				VappShortcutBean shortcutBean = new VappShortcutBean(s);
				shortcutBean.setStatus("show");
				shortcutBean.setDisplayName(displayName);
				shortcutBean.setDisplayVersion(displayVersion);
				insertItem(shortcutBean);
				// The action is set after insertItem has serialized the bean, so the persisted
				// record is written without it.
				shortcutBean.setAction("add");
				lnks.addShortcut(shortcutBean);
			}
		}
		logger.info("[vapp] end, change size is {}", lnks.getSize());
		return lnks;
	}

	/**
	 * 根据md5及快捷方式的文件路径通过差异对比的方式来判断不同，并作出相应的操作，同时更新持久化数据
	 * 
	 * @param lastList
	 *            上次获取的快捷方式文件列表
	 * @param newList
	 *            本次获取的快捷方式文件列表
	 * @param displayName
	 *            快捷方式对应应用的展示名称
	 * @param displayVersion
	 *            快捷方式对应应用的版本信息
	 * @return 上次与本次快捷方式文件列表对比后所创建的 VappShortcutListBean 对象（包含了对应的程序的展示名称与版本信息）
	 */
	public static VappShortcutListBean getDiff2(List<String> lastList, List<String> newList, String displayName,
			String displayVersion) {
		logger.info("[vapp] start");
		checkIfNewDesktop();
		VappShortcutListBean lnks = new VappShortcutListBean();
		// Sets remove duplicate paths, so each path yields at most one action per loop.
		HashSet<String> lastLnkPathSet = new HashSet<>(lastList); // 上次的文件路径集合
		HashSet<String> newLnkPathSet = new HashSet<>(newList); // 本次的文件路径集合
		HashSet<String> lastNewDelSet = new HashSet<>(); // 上次有、本次没有而已删除的文件路径集合
		// 获取持久化数据
		ArrayList<VappShortcutBean> fileList = getAllItems(); // 持久化数据中文件列表数据
		HashMap<String, VappShortcutBean> fileMap = new HashMap<>(); // 持久化数据中文件路径与对应快捷方式Bean的映射
		// fileList is parsed once here, so the deleteItem and insertItem calls below rewrite the
		// file without altering this list or map.
		for (VappShortcutBean bean : fileList) {
			fileMap.put(bean.getLnkPath(), bean);
		}
		// 上次有、本次没有，肯定是删除文件，持久化、目标都要进行删除操作
		for (String s : lastLnkPathSet) {
			if (!newLnkPathSet.contains(s)) {
				VappShortcutBean shortcutBean = new VappShortcutBean(s);
				deleteItem(shortcutBean);
				shortcutBean.setAction("del");
				shortcutBean.setDisplayName(displayName);
				shortcutBean.setDisplayVersion(displayVersion);
				lnks.addShortcut(shortcutBean);
				lastNewDelSet.add(s);
			}
		}
		// 持久化有、本次没有且上面未删除的，删除持久化数据并告诉目标删除
		for (VappShortcutBean bean : fileList) {
			// Handles entries left in the store that are neither on the desktop now nor deleted
			// above. For example, with lastList [A], newList [] and store [A, B], A is deleted in
			// the first loop and B here, so each gets exactly one "del".
			if (!newLnkPathSet.contains(bean.getLnkPath()) && !lastNewDelSet.contains(bean.getLnkPath())) {
				deleteItem(bean);
				bean.setAction("del");
				lnks.addShortcut(bean);
			}
		}
		// 本次有、上次没有，作为新增写入持久化
		// 本次有、上次有、持久化有，且md5不相同，先告诉目标删除，再更新
		// 其余情况不需更新
		for (String s : newLnkPathSet) {
			boolean isChanged = false;
			VappShortcutBean bean = new VappShortcutBean(s);
			String realMd5 = "";
			try {
				// 获取真实md5
				realMd5 = HashCheck.getFileChecksum("md5", new File(s)).toLowerCase();
			} catch (Exception e) {
				logger.warn("get md5 exception: {}", e.toString());
			}
			// A path new since the last scan is stored as "show" even if the store already held
			// it, replacing that record and its status.
			if (!lastLnkPathSet.contains(s)) {
				bean.setMd5(realMd5);
				bean.setDisplayName(displayName);
				bean.setDisplayVersion(displayVersion);
				bean.setStatus("show");
				isChanged = true;
			} else {
				// Paths present in both scans but absent from the store are neither re-added nor
				// reported.
				if (fileMap.containsKey(s)) {
					bean = fileMap.get(s); // 使用之前设置好的，例如是否隐藏等
					String recordMd5 = bean.getMd5();
					if (!realMd5.equals(recordMd5)) {
						// 删除操作
						VappShortcutBean beanDel = new VappShortcutBean(bean);
						beanDel.setAction("del");
						lnks.addShortcut(beanDel);
						// 更新为新md5
						bean.setMd5(realMd5);
						bean.setDisplayName(displayName);
						bean.setDisplayVersion(displayVersion);
						isChanged = true;
					}
				}
			}
			if (isChanged) {
				// insertItem first removes every record with the same path, so an update replaces
				// rather than duplicates.
				insertItem(bean); // 新增或更新为新md5
				if ("show".equals(bean.getStatus())) { // 如果隐藏，则目标端不处理
					bean.setAction("add");
					lnks.addShortcut(bean);
				}
			}
		}
		logger.info("[vapp] end, change size is {}", lnks.getSize());
		return lnks;
	}

	/**
	 * 获取所有的数据, 从持久化数据存储中获取
	 * 
	 * @return 应用程序存储对象中的所有 VappShortcutBean 对象
	 */
	public static ArrayList<VappShortcutBean> getAllItems() {
		logger.info("[vapp] start");
		// Empty when no store exists. Otherwise it is the list of a freshly parsed store, so
		// changing it does not change the file.
		ArrayList<VappShortcutBean> list = new ArrayList<>();
		VappShortcutStore shortcutStore = getShortcutStore();
		if (shortcutStore != null) {
			list = shortcutStore.getLnks();
		}
		logger.info("[vapp] end, size is {}", list.size());
		return list;
	}

	/**
	 * 向持久化数据中插入数据，需要VappShortcutBean中包含文件路径属性
	 * 
	 * @param bean
	 *            快捷方式信息类的对象
	 */
	private synchronized static void insertItem(VappShortcutBean bean) {
		// lnkPath is the key: a null bean or blank path is ignored.
		if (bean == null || StringUtils.isBlank(bean.getLnkPath())) {
			logger.warn("[vapp] invalid param");
			return;
		}
		logger.info("[vapp] insert {}", JSONObject.toJSONString(bean));
		String lnkPath = bean.getLnkPath();
		VappShortcutStore shortcutStore = getShortcutStore();
		// With no readable store (first run, or after checkIfNewDesktop deleted the file), a new
		// one is created and stamped with the local time. If metadata is available it also gets
		// the desktop uuid that checkIfNewDesktop later compares against.
		if (shortcutStore == null) {
			logger.info("[vapp] first init");
			shortcutStore = new VappShortcutStore();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createTime = format.format(System.currentTimeMillis());
			logger.info("[vapp] createTime is {}", createTime);
			shortcutStore.setCreateTime(createTime);
			DesktopUuid desktopUuid = MetaDataService.getMetaData();
			if (desktopUuid != null) {
				String uuid = desktopUuid.getUuid();
				logger.info("uuid is {}", uuid);
				shortcutStore.setUuid(uuid);
			}
		}
		logger.info("[vapp] lnks size is {}", shortcutStore.getLnks().size());
		ArrayList<VappShortcutBean> lnks = shortcutStore.getLnks();
		// Walks backwards so remove(i) does not shift indices still to be visited. Every entry
		// with this path is removed, so duplicates collapse to the single bean added next.
		for (int i = lnks.size() - 1; i >= 0; --i) {
			VappShortcutBean shortcutBean = lnks.get(i);
			if (lnkPath.equals(shortcutBean.getLnkPath())) {
				lnks.remove(i);
				logger.info("[vapp] remove old item for same lnkPath {}", lnkPath);
			}
		}
		shortcutStore.addBean(bean);
		logger.info("[vapp] after insert: {} {}", shortcutStore.getLnks().size(), JSONObject.toJSONString(shortcutStore));
		// Rewrites the whole file with the updated store.
		setShortcutStore(shortcutStore);
		logger.info("[vapp] end");
	}

	/**
	 * 在持久化数据中删除数据，需要VappShortcutBean中包含文件路径属性
	 * 
	 * @param bean
	 *            快捷方式信息类的对象
	 */
	private synchronized static void deleteItem(VappShortcutBean bean) {
		if (bean == null || StringUtils.isBlank(bean.getLnkPath())) {
			logger.warn("[vapp] invalid param");
			return;
		}
		logger.info("[vapp] delete {}", bean.getLnkPath());
		String lnkPath = bean.getLnkPath();
		VappShortcutStore shortcutStore = getShortcutStore();
		// The file is rewritten only when at least one entry was removed; with no store or no
		// match nothing is written.
		boolean hasFound = false;
		if (shortcutStore != null) {
			logger.info("[vapp] delete item");
			ArrayList<VappShortcutBean> lnks = shortcutStore.getLnks();
			// Backwards loop for the same reason as in insertItem; all entries with this path are
			// removed.
			for (int i = lnks.size() - 1; i >= 0; --i) {
				VappShortcutBean shortcutBean = lnks.get(i);
				if (lnkPath.equals(shortcutBean.getLnkPath())) {
					lnks.remove(i);
					hasFound = true;
					logger.info("[vapp] remove item for same lnkPath {}", JSONObject.toJSONString(shortcutBean));
				}
			}
		} else {
			logger.info("[vapp] sore is null");
		}
		if (hasFound) {
			logger.info("[vapp] after delete: {} {}", shortcutStore.getLnks().size(),
					JSONObject.toJSONString(shortcutStore));
			setShortcutStore(shortcutStore);
		} else {
			logger.info("[vapp] not found");
		}
		logger.info("[vapp] end");
	}

	/**
	 * 在持久化数据中修改对应的数据，需要指定文件路径与需要修改为的目标状态
	 * 
	 * @param lnkPath
	 *            快捷方式信息类的文件路径
	 * @param status
	 *            需要设置的快捷方式文件状态
	 */
	public synchronized static void modifyItem(String lnkPath, String status) {
		if (StringUtils.isBlank(lnkPath) || StringUtils.isBlank(status)) {
			logger.warn("[vapp] invalid param");
			return;
		}
		logger.info("[vapp] start {} {}", lnkPath, status);
		VappShortcutStore shortcutStore = getShortcutStore();
		if (shortcutStore != null) {
			logger.info("[vapp] modify status");
			ArrayList<VappShortcutBean> lnks = shortcutStore.getLnks();
			// Sets the status on every entry with this path. An unmatched path changes nothing,
			// but the file is still rewritten below.
			for (int i = lnks.size() - 1; i >= 0; --i) {
				VappShortcutBean shortcutBean = lnks.get(i);
				if (lnkPath.equals(shortcutBean.getLnkPath())) {
					String oldStatus = shortcutBean.getStatus();
					shortcutBean.setStatus(status);
					logger.info("[vapp] modify status from {} to {}", oldStatus, status);
				}
			}
			logger.info("[vapp] after modify: {}", JSONObject.toJSONString(shortcutStore));
		} else {
			logger.info("[vapp] sore is null");
		}
		// With no store this passes null, and setShortcutStore only logs, writing nothing.
		setShortcutStore(shortcutStore);
		logger.info("[vapp] end");
	}

	/**
	 * 根据md5检查持久化数据中的快捷方式，md5变化的更新，文件不存在的删除
	 * 
	 * @return 需要通知目标的变化所组成的 VappShortcutListBean 对象
	 */
	public static VappShortcutListBean modifyMd5() {
		// Loops over this parsed store's list while insertItem and deleteItem reload and rewrite
		// the file separately, so those calls do not change the list being iterated.
		VappShortcutStore shortcutStore = getShortcutStore();
		VappShortcutListBean updateList = new VappShortcutListBean();
		if (shortcutStore != null) {
			ArrayList<VappShortcutBean> lnks = shortcutStore.getLnks();
			for (VappShortcutBean bean : lnks) {
				try {
					File lnkFile = new File(bean.getLnkPath());
					if (lnkFile.exists()) {
						String realMd5 = HashCheck.getFileChecksum("md5", lnkFile).toLowerCase();
						String recordMd5 = bean.getMd5();
						if (!realMd5.equals(recordMd5)) {
							// 删除操作
							VappShortcutBean beanDel = new VappShortcutBean(bean);
							beanDel.setAction("del");
							updateList.addShortcut(beanDel);
							// 更新为新md5
							bean.setMd5(realMd5);
							// insertItem replaces the stored entry by path, keeping this bean's
							// status and other fields.
							insertItem(bean);
							if ("show".equals(bean.getStatus())) { // 如果隐藏，则目标端不处理
								bean.setAction("add");
								updateList.addShortcut(bean);
							}
						}
					} else { // 文件不存在，则删除
						// A shortcut whose file is gone is removed from the store and always
						// reported as "del", even if it was hidden.
						deleteItem(bean);
						bean.setAction("del");
						updateList.addShortcut(bean);
					}
				} catch (Exception e) {
					// A failure on one bean is logged and the loop moves on to the next.
					logger.info(e.toString());
				}
			}
			logger.info("[vapp] after modifyMd5: {}", JSONObject.toJSONString(shortcutStore));
		} else {
			logger.info("[vapp] store is null");
		}
		return updateList;
	}

	/**
	 * 判断请求是否为应用商店的应用数量增加请求
	 * 
	 * @param wsRequestBean
	 *            请求对象
	 * @return 类型为100且名称以 appsdk_store 开头时为 true
	 */
	public static boolean isVappCountAdd(WsRequestBean wsRequestBean) {
		// getType() is unboxed, so the request must have a non-null type; a null name simply gives
		// false.
		return (wsRequestBean.getType().intValue() == Constant.WS_REQUEST_PROMISE) && (wsRequestBean.getName() != null
				&& wsRequestBean.getName().startsWith("appsdk_store"));
	}
}
