/*
 * Carries out software-store tasks on the local machine, sending each one to a Windows or Linux
 * helper chosen once from the os.name property at construction. Downloads are MD5-checked before
 * use. Install branches on driver, archive or ordinary setup, records each outcome in the data
 * service or archive store, and files it in one of two shared collections that callers read and
 * clear later. Shortcut creation downloads an icon, converts it to .ico on Windows, then writes a
 * .url or .desktop file. Uninstall, local-app listing and process checks dispatch by OS type the
 * same way, with other systems falling to a default such as 1, null or false.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.entity.InstallRecord;
import com.selrelia.entity.UninstallRegistry;
import com.selrelia.model.InstallReportSingleParamExtBean;
import com.selrelia.model.InstallTaskBean;
import com.selrelia.model.LocalInstalledBean;
import com.selrelia.model.StoreCommonBean;
import com.selrelia.model.UninstallTaskBean;
import com.selrelia.utils.Constant;
import com.selrelia.utils.ExtractItemsStandard;
import com.selrelia.utils.HashCheck;
import com.selrelia.utils.Utility;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossPlatformService {

    private static final Logger logger = LoggerFactory.getLogger(CrossPlatformService.class);
    /**
     * The constructor sets only the helper field that matches the detected OS and leaves the other
     * null, so the calls below first test osType.
     */
    private WindowsService windowsService;
    private LinuxService linuxService;
    /**
     * Holds one of the Constant OS type values; it stays unknown when os.name matches neither
     * platform.
     */
    private Integer osType;
    private String jarDirPath;
    private String tempDirPath;
    /**
     * Static copy of the detected OS, written by each constructor call, so it reflects the most
     * recently built instance and can be read without one through getOsType_s.
     */
    private static Integer s_osType;
    /**
     * Only stored and returned through its accessors in this class.
     */
    private Integer signalId;
    /**
     * Failure records added by install with status 0; they accumulate across install calls until
     * clearInstallFailRecordList empties the list.
     */
    private ArrayList<InstallRecord> installFailRecordList = new ArrayList<>();
    /**
     * Ext data of installs that truly succeeded, keyed "displayName_softwareId_softwareVersionId";
     * name Foo, id 7 and version id 12 give "Foo_7_12". A later success with the same key
     * overwrites the earlier value.
     */
    private ConcurrentHashMap<String, Object> installSuccExtRecordMap = new ConcurrentHashMap<>();
    /**
     * Defaults to the server port constant; this class only keeps it for its getter and setter.
     */
    int appManagerPort = Constant.SERVER_PORT;
    
    public CrossPlatformService(String jarDirPath) {
        // An os.name containing neither "Windows" nor "Linux" leaves osType unknown and both
        // helpers null.
        this.osType = Constant.OS_TYPE_UNKNOWN;
        String systemName = System.getProperty("os.name");
        logger.info("systemName: {}", systemName);
        
        if (systemName.contains("Windows")) {
            this.windowsService = new WindowsService();
            this.osType = Constant.OS_TYPE_WINDOWS;
            s_osType = Constant.OS_TYPE_WINDOWS;
        } else if (systemName.contains("Linux")) {
            this.linuxService = new LinuxService();
            this.osType = Constant.OS_TYPE_LINUX;
            s_osType = Constant.OS_TYPE_LINUX;
        }
        this.jarDirPath = jarDirPath;
        
        String tempDir = null;
        // Windows keeps downloads in a temp folder beside the jar directory, while Linux uses a
        // fixed package-archive directory. mkdirs also creates missing parents, and its result is
        // not checked.
        if (osType.equals(Constant.OS_TYPE_WINDOWS)) {
        	tempDir = this.jarDirPath + "\\temp";
        } else if (osType.equals(Constant.OS_TYPE_LINUX)) {
        	tempDir = "/usr/local/ctyun/clink/AppSdk/apt/archives";
        }
        
        File tempDirFile = new File(tempDir);
        if (!tempDirFile.exists()) {
        	tempDirFile.mkdirs();
        }
        
        this.tempDirPath = tempDir;
    }

    public static Logger getLogger() {
        return logger;
    }
    
    public Integer getOsType() {
        return osType;
    }

    public void setOsType(Integer osType) {
        this.osType = osType;
    }

    public String getJarDirPath() {
        return jarDirPath;
    }

    public void setJarDirPath(String jarDirPath) {
        this.jarDirPath = jarDirPath;
    }
    
    public String getTempDirPath() {
        return tempDirPath;
    }

    public void setTempDirPath(String tempDirPath) {
        this.tempDirPath = tempDirPath;
    }
    
    public WindowsService getWindowsService() {
        return windowsService;
    }
    
    public void setWindowsService(WindowsService windowsService) {
        this.windowsService = windowsService;
    }
    
    public LinuxService getLinuxService() {
        return linuxService;
    }

    public void setSignalId(Integer signalId){
        this.signalId = signalId;
    }

    public Integer getSignalId(){
        return signalId;
    }

    public void setLinuxService(LinuxService linuxService) {
        this.linuxService = linuxService;
    }
    
    public static Integer getOsType_s() {
        return s_osType;
    }
    
    // 获取安装失败的信息列表
    public List<InstallRecord> getInstallFailRecordList() {
        // Returns the live list rather than a copy, so later installs and any caller changes show
        // through the returned reference.
        return installFailRecordList;
    }
    
    // 获取真正安装成功的应用
    public ConcurrentHashMap<String, Object> getInstallSuccExtRecordMap() {
        // Also the live map; install adds entries and deleteInstallSuccExtRecordMap removes them
        // one key at a time.
        return installSuccExtRecordMap;
    }
    
    public void setAppManagerPort(int appManagerPort) {
        this.appManagerPort = appManagerPort;
    }
    
    public int getAppManagerPort() {
        return appManagerPort;
    }
    
    // 清空安装失败的信息
    public void clearInstallFailRecordList() {
        if(installFailRecordList != null && !installFailRecordList.isEmpty()) {
            installFailRecordList.clear();
        }
    }
    
    public void deleteInstallSuccExtRecordMap(String key) {
        // A key that is absent is simply ignored.
        if(installSuccExtRecordMap != null && installSuccExtRecordMap.containsKey(key)) {
            installSuccExtRecordMap.remove(key);
        }
    }
    
    /**
     * 下载并且验证文件
     */
    public int download(String url, String filename, String dir, String md5code)  {
		// Returns 0 when the file arrived and its MD5 matches md5code, otherwise 1. A null file
		// from the download counts as failure, and any exception during checking is logged and
		// also gives 1.
		File file = NetworkService.downloadFile(url, filename, dir);
		if(file!=null) {
			try {
				ArrayList<String> checkSumArr = new ArrayList<String>();
		    	checkSumArr.add(md5code);
		    	
		    	// The second slot starts empty, and the log lines below print it as the actual
		    	// hash once the check has run.
		    	checkSumArr.add("");
		    	if(HashCheck.isEqual("md5", file, checkSumArr)) {
		    		logger.info("hash check passed: (actual){}, (given){}", checkSumArr.get(1), md5code);
		    		return 0;
		    	}else {
		    		// A mismatch gets one more check of the same file after a one-second pause,
		    		// with no new download; only a second mismatch returns 1.
		    		Thread.sleep(1000);
		    		if(HashCheck.isEqual("md5", file, checkSumArr)) {
		    			logger.info("hash check passed: (actual){}, (given){}", checkSumArr.get(1), md5code);
		    			return 0;
		    		}else {
		    			logger.error("hash check failed: (actual){}, (given){}", checkSumArr.get(1), md5code);
		    			return 1;
		    		}
		    	}
		    	
			}catch (Exception ex) {
				logger.error("{}", ex);
				return 1;
			}
		}
		else {
			return 1;
		}
    }
    
    /**
     * Returns 0 for success or a failure code from the platform helper. isPush only matters for
     * Windows drivers, and isSilent is only logged here.
     */
    public int install(InstallTaskBean installTaskBean, DataService dataService, boolean isSilent, boolean isPush) {
        int code = 0;

        String filePath = installTaskBean.getFile();
        // A null exec type is read as 0 before it is compared with the driver type.
        int softwareExecType = (installTaskBean.getSoftwareExecType() == null
                ? 0
                : installTaskBean.getSoftwareExecType());
        Integer zipSoftwareFlag = installTaskBean.getZipSoftwareFlag();
        logger.info("DisplayName: {}, DisplayVersion: {}, isSilent: {}, softwareExecType: {}, zipSoftwareFlag: {}",
            installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion(), isSilent, softwareExecType,
            zipSoftwareFlag);
        
        File file = new File(filePath);
        if (file.exists()) {
            logger.info("osType: {}", osType);

            if (osType == Constant.OS_TYPE_WINDOWS) {
                if (softwareExecType == Constant.SOFTWARE_EXEC_TYPE_DRIVER) {
                    // Pushed driver installs run synchronously and report the helper's code.
                    // Otherwise the manual driver install starts on a new thread and 0 is returned
                    // at once, before that install finishes.
                    if(isPush) {
                        code = windowsService.installPrinterDriver(installTaskBean);
                    } else {
                        code = 0;
                        new Thread(){
                            public void run() {
                                logger.info("call installDriverManual");
                                WindowsService.installDriverManual(installTaskBean);
                            }
                        }.start();
                    }
                } else {
                    // Archive path: each exit below stores the task in the archive store with
                    // result code and ext both 0 or both 1, then returns directly. This skips the
                    // registry check and the install-record logic further down.
                    if (zipSoftwareFlag != null && zipSoftwareFlag == 1) {
                        //zipSoftwareFlag=1 解压
                        logger.info("[archive] zipSoftwareFlag=1, extract");
                        // This is the same value as filePath, whose existence was already checked
                        // above.
                        String zipPath = installTaskBean.getFile();

                        File setupFileFullPath = new File(zipPath);
                        if (!setupFileFullPath.exists()) {
                            logger.error("[archive] setup file not exist");
                            installTaskBean.setExt(new InstallReportSingleParamExtBean(1));
                            installTaskBean.setResultCode(1);
                            AppSdkService.insertArchiveBean(installTaskBean);
                            return 1;
                        }

                        //解压目标目录
                        String targetPath = installTaskBean.getTargetUnzipDirectory();
                        if (targetPath == null || targetPath.isEmpty()) {
                            logger.error("[archive] targetPath file not exist");
                            installTaskBean.setExt(new InstallReportSingleParamExtBean(1));
                            installTaskBean.setResultCode(1);
                            AppSdkService.insertArchiveBean(installTaskBean);
                            return 1;
                        }

                        String unzipFolderPath = ExtractItemsStandard.extract(installTaskBean, osType);
                        // Extraction counts as successful only when a non-empty folder path comes
                        // back and that folder exists on disk.
                        if (unzipFolderPath != null && !unzipFolderPath.isEmpty() && new File(unzipFolderPath).exists()) {
                            logger.info("[archive] decompress succ, insert");
                            installTaskBean.setUnzipFolderPath(unzipFolderPath);
                            installTaskBean.setExt(new InstallReportSingleParamExtBean(0));
                            installTaskBean.setResultCode(0);
                            AppSdkService.insertArchiveBean(installTaskBean);
                        } else {
                            logger.error("[archive] decompress fail");
                            installTaskBean.setExt(new InstallReportSingleParamExtBean(1));
                            installTaskBean.setResultCode(1);
                            AppSdkService.insertArchiveBean(installTaskBean);
                            return 1;
                        }
                        return 0;
                    }
                    else {
                        //zipSoftwareFlag=0 安装
                        logger.info("zipSoftwareFlag=0, install");

                        // For this one display name the installer is renamed to drop a leading
                        // "<softwareVersionId>_" prefix; version id 42 turns 42_setup.exe into
                        // setup.exe. A name without the prefix keeps its name. If the rename
                        // fails, install continues with the original path.
                        if("终端防护中心".equals(installTaskBean.getDisplayName())){
                            File oldFile = new File(filePath);
                            String exeDir = oldFile.getParent();
                            String exeName = oldFile.getName();
                            String prefix = Integer.toString(installTaskBean.getSoftwareVersionId()) + "_";
                            String newExeName = exeName;
                            if ( newExeName.startsWith(prefix) ) {
                                newExeName = exeName.substring(prefix.length());
                            }
                            String newFilePath = exeDir + File.separator + newExeName;
                            File newFile = new File(newFilePath);

                            if ( oldFile.renameTo(newFile)) {
                                logger.info("终端防护中心, renameTo {} succ", newFilePath);
                                filePath = newFilePath;
                                installTaskBean.setFile(newFilePath);
                            } else {
                                logger.warn("终端防护中心, renameTo {} fail", newFilePath);
                            }
                        }

                        // This return value is provisional. The registry lookup below decides
                        // success, and when the entry is found code is forced to 0 whatever the
                        // installer returned.
                        code = windowsService.install(installTaskBean);
                        logger.info("(cmd /c start /wait) return: {}", code);

                        // Success means a registry entry matching both display name and display
                        // version.
                        boolean isInstallFromReg = windowsService.isInstalled(installTaskBean.getDisplayName(),
                                installTaskBean.getDisplayVersion());
                        Date date = new Date();
                        if (isInstallFromReg) {
                            logger.info("find in reg succ");
                            code = 0;
                            
                            // 查出数据库中的installRecord
                            logger.info("installTaskBean->{}", JSONObject.toJSONString(installTaskBean));
                            // One record is kept per software id and version id pair. An existing
                            // record is updated to status 1 and keeps its creation date; otherwise
                            // a new status-1 record is inserted. Either failure returns 1 before
                            // the success map is touched.
                            InstallRecord installRecord = dataService.query(installTaskBean.getSoftwareId(), installTaskBean.getSoftwareVersionId());
                            if (installRecord != null) {
                                // 更新installRecord
                                installRecord.set(installTaskBean, installRecord.getCreateDate(), date, 1);
                                if (dataService.updateInstallRecord(installRecord)) {
                                    logger.info("update record succ");
									installSuccExtRecordMap.put(installTaskBean.getDisplayName() + "_" + installTaskBean.getSoftwareId() + "_" + installTaskBean.getSoftwareVersionId(), installTaskBean.getExt());
                                    // 删除状态为0的installRecord
                                    InstallRecord zeroRecord = dataService.query(installTaskBean.getSoftwareId(), installTaskBean.getSoftwareVersionId(), Integer.valueOf(0));
                                    if (zeroRecord != null) {
                                        boolean zeroRes = dataService.deleteInstallRecord(zeroRecord);
                                        logger.info("delete zero record return {}", zeroRes);
                                    }
                                } else {
                                    logger.error("update record failed");
                                    return 1;
                                }
                            } else {
                                // 插入installRecord
                                installRecord = new InstallRecord(installTaskBean, date, date, Integer.valueOf(1));
                                if (dataService.insertInstallRecord(installRecord) < 0) {
                                    logger.error("insert record failed");
                                    return 1;
                                } else {
                                    installSuccExtRecordMap.put(installTaskBean.getDisplayName() + "_" + installTaskBean.getSoftwareId() + "_" + installTaskBean.getSoftwareVersionId(), installTaskBean.getExt());
                                    logger.info("insert record succ");
								}
                            }
                        } else {
                            // 插入installFailRecordList中
                            InstallRecord installRecord = new InstallRecord(installTaskBean, date, date, Integer.valueOf(0));
                            installRecord.setExt(installTaskBean.getExt());
                            installFailRecordList.add(installRecord);
                            
                            logger.warn("find in reg fail");
                            logger.info("安装失败，请检查配置！DisplayName:{}, DisplayVersion:{}", installTaskBean.getDisplayName(),
                                installTaskBean.getDisplayVersion());
                        }
                    }
                }
            } else if (Constant.OS_TYPE_LINUX == osType) {
                // On Linux both install routes return 0 for success. The result is filed under the
                // same key format as on Windows: ext 0 in the success map, or the failure code as
                // ext in the failure list.
                if (zipSoftwareFlag != null && zipSoftwareFlag == 1) {
                    code = zipSoftwareInstall(installTaskBean);
                } else {
                    code = normalSoftwareInstall(installTaskBean);
                }
                String key = installTaskBean.getDisplayName() + "_" + installTaskBean.getSoftwareId() + "_" + installTaskBean.getSoftwareVersionId();
                if (code == 0) {
                    installSuccExtRecordMap.put(key, new InstallReportSingleParamExtBean(0));
                } else {
                    InstallRecord installRecord = new InstallRecord(installTaskBean, new Date(), new Date(), Integer.valueOf(0));
                    installRecord.setExt(new InstallReportSingleParamExtBean(code));
                    installFailRecordList.add(installRecord);
                }
            } else {
                logger.error("unsupport osType");
            }
        } else {
            // A missing installer file fails with 1 before any OS dispatch.
            logger.error("file->{} not found", filePath);
            code = 1;
        }
        
        logger.info("end");
        
        return code;
    }
    
    /**
     * Result codes: 0 shortcut created, 2 bad name or URL, 3 icon download failed, 4 no .ico
     * produced on Windows, 5 shortcut writer failed. Code 1 means "no error yet", and the shortcut
     * step runs only while code is still 1. Without icon details the shortcut is made with an
     * empty icon location.
     */
    public StoreCommonBean addShortCut(InstallTaskBean bean) {
        logger.info("[shortcut] start");
        int code = 1;
        String msg = "ok";

        logger.info("[shortcut] check param");
        String iconLocation = "";
        String softwareName = bean.getSoftwareName();
        String downloadUrl = bean.getIcon();
        String shortcutUrl = bean.getShortcutUrl();
        String pngName = bean.getIconName();
        if(StringUtils.isBlank(softwareName) || StringUtils.isBlank(shortcutUrl)) {
            code = 2;
            msg = "invalid parameters";
        } else if(!isSingleFileName(softwareName)) {
            code = 2;
            msg = "invalid parameters";
        } else {
            if(!StringUtils.isBlank(downloadUrl) && !StringUtils.isBlank(pngName)) {
                // The icon file is renamed after the software and keeps the downloaded extension:
                // softwareName Foo with icon name logo.png gives Foo.png.
                String extension = pngName.substring(pngName.lastIndexOf("."));
                pngName = softwareName + extension;

                logger.info("[shortcut] download {}", pngName);

                String iconsDir = getJarDirPath() + File.separator + "icons";
                 if(osType == Constant.OS_TYPE_LINUX){
                     iconsDir = "/usr/share" + File.separator + "icons";
                 }
                String pngLocation = iconsDir + File.separator + pngName;
                File pngFile = new File(pngLocation);
                // An earlier icon with the same name is deleted first, so the existence check
                // after the download reflects this download only.
                FileUtils.deleteQuietly(pngFile);

                File file = NetworkService.downloadFile(downloadUrl, pngName, iconsDir);
                if (file == null || !pngFile.exists()) {
                    code = 3;
                    msg = "download icon failed";
                } else {
                    if(osType == Constant.OS_TYPE_WINDOWS) {
                        iconLocation = iconsDir + File.separator + softwareName + ".ico";
                        File icoFile = new File(iconLocation);
                        // When the download is already .ico, pngName is softwareName plus ".ico",
                        // so pngFile and icoFile name the same path and nothing is converted.
                        if(pngName.endsWith(".ico")) {
                            logger.info("[shortcut] no need to convert");
                        } else {
                            logger.info("[shortcut] convert to ico {}", icoFile.getAbsolutePath());
                            FileUtils.deleteQuietly(icoFile);
                            try {
                                BufferedImage srcImage = ImageIO.read(pngFile);
                                // ImageIO.read returns null for formats it cannot decode. In that
                                // case no .ico is written, and the existence check below sets code
                                // 4.
                                if (srcImage != null) {
                                    // Each side is capped at 256 pixels, the largest size an ICO
                                    // entry holds, and the aspect ratio is not kept: 512x300
                                    // becomes 256x256 and 100x400 becomes 100x256.
                                    int toWidth = (srcImage.getWidth() > 256) ? 256 : srcImage.getWidth();
                                    int toHeight = (srcImage.getHeight() > 256) ? 256 : srcImage.getHeight();

                                    logger.info("[shortcut] getScaledInstance");
                                    Image scaledInstance = srcImage.getScaledInstance(toWidth, toHeight, Image.SCALE_DEFAULT);
                                    logger.info("[shortcut] Image:{}",scaledInstance.toString());
                                    // Wrapping the scaled image in ImageIcon makes it load fully
                                    // before it is drawn into an ARGB buffer that the ICO encoder
                                    // can write.
                                    ImageIcon imageIcon = new ImageIcon(scaledInstance);
                                    Image image = imageIcon.getImage();
                                    int status = imageIcon.getImageLoadStatus();
                                    logger.info("[shortcut] getImageLoadStatus {}", status);

                                    BufferedImage newBufferedImage = new BufferedImage(toWidth, toHeight, BufferedImage.TYPE_INT_ARGB);
                                    newBufferedImage.createGraphics().drawImage(image, 0, 0, null);

                                    FileOutputStream fileOutputStream = new FileOutputStream(icoFile);
                                    if (fileOutputStream != null) {
                                        ICOEncoder.write(newBufferedImage, fileOutputStream);
                                        fileOutputStream.close();
                                    }

                                    logger.info("[shortcut] {} {}x{}->{}x{} {}B",
                                            srcImage.getType(), srcImage.getWidth(), srcImage.getHeight(), toWidth,
                                            toHeight, icoFile.length());
                                }
                            } catch (IOException e) {
                                // An IOException is only logged here; the .ico existence check
                                // below decides the returned code.
                                logger.info("[shortcut] IOException: {}", e.getMessage());
                            }
                        }

                        // A downloaded .ico is the shortcut's icon itself and stays
                        if (!pngFile.equals(icoFile)) {
                            FileUtils.deleteQuietly(pngFile);
                        }

                        if(!icoFile.exists()) {
                            msg = "create shortcut failed";
                            code = 4;
                        }
                    } else {
                        // Linux uses the downloaded image as is, from the shared icons directory.
                        iconLocation = pngLocation;
                    }
                }
            } else {
                logger.info("[shortcut] no icon info");
            }

            if(code == 1) {
                logger.info("[shortcut] create url");
                String lnkPath = Utility.getUserHome();
                // Windows writes <name>.url on the user's Desktop; Linux writes <name>.desktop in
                // the home path reported by the Linux helper.
                if(osType == Constant.OS_TYPE_WINDOWS) {
                    lnkPath = Utility.getUserHome()
                        + File.separator + "Desktop"
                        + File.separator + softwareName + ".url";
                } else {
                    String userHome = linuxService.getUserHomePath();
                    lnkPath = userHome + File.separator + softwareName + ".desktop";
                }

                code = createInternetShortcut(lnkPath, shortcutUrl, iconLocation, softwareName);
                if(code == 0) {
                    logger.info("[shortcut] success");
                } else {
                    // The writer's own non-zero code survives only in the message; the returned
                    // code is 5.
                    msg = "create shortcut failed: " + code;
                    code = 5;
                }
            }
        }

        StoreCommonBean commonBean = new StoreCommonBean();
        commonBean.setCode(code);
        commonBean.setMsg(msg);

        logger.info("[shortcut] end, code: {}, msg: {}", code, msg);
        return commonBean;
    }
    
    /**
     * True only when the name has no directory part: "Foo" passes, while "a/b" fails because
     * getName returns "b".
     */
    private static boolean isSingleFileName(String name) {
        return new File(name).getName().equals(name);
    }
    
    /**
     * Returns 1 when the OS is neither Windows nor Linux.
     */
    public int createInternetShortcut(String lnkPath, String url, String iconLocation, String softwareName) {
        int code = 1;

        if(osType == Constant.OS_TYPE_WINDOWS) {
            code = windowsService.CreateInternetShortcut(lnkPath, url, iconLocation);
        } else if(osType == Constant.OS_TYPE_LINUX) {
            code = linuxService.CreateInternetShortcut(lnkPath, url, iconLocation, softwareName);
        }

        return code;
    }
    
    public int uninstall(UninstallTaskBean uninstallTaskBean) {
        // Windows uses the first non-blank of uninstall string, quiet uninstall string and modify
        // path; with none of them, 1 is returned and nothing runs. Linux passes the uninstall
        // string straight to the package helper.
        int code = 1;
        
        if (osType == Constant.OS_TYPE_WINDOWS) {
            String displayName = uninstallTaskBean.getDisplayName();
            String displayVersion = uninstallTaskBean.getDisplayVersion();
            
            String quiteUninstallString = uninstallTaskBean.getQuiteUninstallString();
            String uninstallString = uninstallTaskBean.getUninstallString();
            String modifyPath = uninstallTaskBean.getModifyPath();
            String cmdStr = null;
            if (StringUtils.isNotBlank(uninstallString)) {
                logger.info("uninstallString: {}", uninstallString);
                cmdStr = uninstallString;
            } else if (StringUtils.isNotBlank(quiteUninstallString)) {
                logger.info("quiteUninstallString: {}", quiteUninstallString);
                cmdStr = quiteUninstallString;
            } else if (StringUtils.isNotBlank(modifyPath)) {
                logger.info("modifyPath: {}", modifyPath);
                cmdStr = modifyPath;
            }
            
            if (cmdStr != null && cmdStr.length() > 0) {
                if (cmdStr.contains("\"")) {
                    if (cmdStr.startsWith("\"") && cmdStr.endsWith("\"")) {
                        String inCmdStr = cmdStr.substring(1, cmdStr.length() - 1);
                        if (!inCmdStr.contains("\"")) {
                            cmdStr = getUninstallParam(inCmdStr);
                        }
                    }
                } else {
                    cmdStr = getUninstallParam(cmdStr);
                }
                
                // start treats its first quoted argument as the window title, so the empty ""
                // stops the quoted program path from being taken as the title. /wait blocks until
                // the uninstaller exits.
                String cmdStartStr = "cmd /c start /wait \"\" " + cmdStr;
                code = windowsService.uninstall(displayName, displayVersion, cmdStartStr);
            } else {
                logger.info("cmdStr is null");
            }
        } else if (osType == Constant.OS_TYPE_LINUX) {
            code = linuxService.unInstallPackage(uninstallTaskBean.getUninstallString());
        }
        
        return code;
    }
    
    private String getUninstallParam(String inCmdStr) {
        String cmdStr = inCmdStr;
        
        int index = cmdStr.indexOf(".exe");
        if (index > 0 && index < cmdStr.length() - 4) {
            cmdStr = "\"" + cmdStr.substring(0, index + 4) + "\"" + cmdStr.substring(index + 4);
        } else {
            cmdStr = "\"" + cmdStr + "\"";
        }
        
        return cmdStr;
    }
    
    public List<LocalInstalledBean> getLocalInstalledList(DataService dataService) {
        // Windows only; other systems get null. Each registry entry becomes one bean, and software
        // ids are attached only when a stored record has the same display name and an equal
        // display version.
        if (osType == Constant.OS_TYPE_WINDOWS) {
            List<LocalInstalledBean> list = new ArrayList<>();
            List<InstallRecord> installRecordList = dataService.getAllInstallRecord();
            Map<String, InstallRecord> recordMap = new HashMap<>();
            // Records are keyed by display name alone, so when names repeat the last record in the
            // list wins.
            for (InstallRecord record : installRecordList) {
                recordMap.put(record.getDisplayName(), record);
            }
            
            List<UninstallRegistry> uninstallRegistryList = windowsService.getLocalAppRegistry();
            for (UninstallRegistry ur : uninstallRegistryList) {
                LocalInstalledBean bean = new LocalInstalledBean();
                bean.setByUninstallRegistry(ur);
                if (recordMap.containsKey(ur.getDisplayName())) {
                    InstallRecord record = recordMap.get(ur.getDisplayName());
                    if (record.getDisplayVersion().equals(ur.getDisplayVersion())) {
                        bean.setSoftwareId(record.getSoftwareId());
                        bean.setSoftwareVersionId(record.getSoftwareVersionId());
                    }
                }
                
                list.add(bean);
            }
            
            return list;
        } else if (osType == Constant.OS_TYPE_LINUX) {}
        
        return null;
    }
    
    public void refreshLocalInstalled(DataService dataService) {
        // Sorts the registry entries by display name, then hands the full list to the data
        // service; on Linux nothing is refreshed.
        if (osType == Constant.OS_TYPE_WINDOWS) {
            List<UninstallRegistry> list = windowsService.getLocalAppRegistry();
            
            // compareTo is case-sensitive, so names starting with an uppercase letter sort before
            // those starting with a lowercase one.
            Collections.sort(list, new Comparator<UninstallRegistry>() {
                @Override
                public int compare(UninstallRegistry o1, UninstallRegistry o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });
            
            dataService.updateAllUninstallRegistry(list);
        } else if (osType == Constant.OS_TYPE_LINUX) {}
    }
    
    public String getPortProcessName(int port) {
        // Only Windows resolves the owning process; other systems return null.
        if (osType == Constant.OS_TYPE_WINDOWS) {
            return windowsService.getPortProcessName(port);
        } else if (osType == Constant.OS_TYPE_LINUX) {}
        
        return null;
    }
    
    public boolean existProcess(String processName) {
        // On Linux the name is ignored and the answer is whether the agent process is running;
        // unknown systems return false.
        if (osType == Constant.OS_TYPE_WINDOWS) {
            return windowsService.existProcess(processName);
        } else if (osType == Constant.OS_TYPE_LINUX) {
            return linuxService.existAgentProcess();
        }
        
        return false;
    }

    public boolean existProcess(InstallTaskBean installTaskBean) {
        // On Linux, checks whether a package with the task's display name and version is
        // installed; every other OS gets false.
        if (osType == Constant.OS_TYPE_LINUX) {
            return linuxService.isExistPackageByNameAndVersion(installTaskBean.getDisplayName(),
                installTaskBean.getDisplayVersion());
        }

        return false;
    }

    public int getAppControlStatus() {
        logger.info("[clinkac] start");
        // Linux returns the helper's status directly and skips the closing log line; other systems
        // return the ordinal of the no-control mode.
        int acstatus = Constant.ControlStatus.ENUM_CONTROL_NONE_MODE.ordinal();

        if (osType == Constant.OS_TYPE_LINUX) {
            return linuxService.getControlStatus();
        }

        logger.info("[clinkac] return {}", acstatus);

        return acstatus;
    }


    /**
     * Linux only: installs the package file, then writes its install record, and a record failure
     * rolls the package back inside createInstallRecord. Other systems return 1. The log line
     * reports the record outcome at warn level either way.
     */
    public int normalSoftwareInstall(InstallTaskBean installTaskBean) {
        logger.info("[archive] zipSoftwareFlag=0, extract");
        int code = 0;
        if (osType == Constant.OS_TYPE_LINUX) {
            code = linuxService.installPackageWithPath(installTaskBean.getFile(), installTaskBean.getDisplayName());
            if(0 == code) {
                code = createInstallRecord(installTaskBean);
                logger.warn("create Packag->{} install record ->{}.", installTaskBean.getDisplayName(), code!=0?"failed":"succeed");
            }
            return code;
        }
        logger.error("osType:{} is not support.", osType);
        return 1;
    }

    public int createInstallRecord(InstallTaskBean installTaskBean){
        logger.info("[createInstallRecord] begin");
        int code = 0;
        Date date = new Date();
        // The record id is the current Unix time in seconds, narrowed to int.
        long nowTime = System.currentTimeMillis()/1000;
        Integer nowTimeInt = (int) nowTime;

        InstallRecord installRecord = new InstallRecord(nowTimeInt, installTaskBean.getSoftwareId(), installTaskBean.getSoftwareVersionId(), installTaskBean.getFile(),
            installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion(), installTaskBean.getExeName(),
            date, date, Integer.valueOf(1), installTaskBean.getNoRemove());
        // The forbid-remove flag is registered with the helper before the record is written.
        if(installTaskBean.getNoRemove() == LinuxService.AppRemoveFlag.ENUM_FORBID_REMOVE.ordinal()) {
            linuxService.addAppNoremoveFlagByPkgName(installTaskBean.getDisplayName(), installTaskBean.getDisplayVersion());
        }
        code = linuxService.createInstallRecord(installRecord);
        // If the record cannot be stored, the package is uninstalled by display name, and the
        // uninstall result becomes the returned code.
        if(code!=0){
            logger.warn("create Packag->{} install record failed.", installTaskBean.getDisplayName());
            code = linuxService.unInstallPackage(installTaskBean.getDisplayName());
            logger.warn("Packag->{} unInstall—>{}.", installTaskBean.getDisplayName(), code!=0?"failed":"succeed");
        }
        logger.info("[createInstallRecord] end->{}",code);
        return code;
    }

    /**
     * Linux counterpart of the Windows archive branch, with three differences: it stores the
     * archive entry only on success, sets no result code or ext, and judges success by a non-empty
     * path alone. Failures simply return 1.
     */
    public int zipSoftwareInstall(InstallTaskBean installTaskBean) {
        logger.info("[archive] zipSoftwareFlag=1, extract");
        if (osType == Constant.OS_TYPE_LINUX) {
            String zipPath = installTaskBean.getFile();
            File setupFileFullPath = new File(zipPath);
            if (!setupFileFullPath.exists()) {
                logger.error("[archive] setup file not exist");
                return 1;
            }

            //解压目标目录
            String targetPath = installTaskBean.getTargetUnzipDirectory();
            if (targetPath == null || targetPath.isEmpty()) {
                logger.error("[archive] targetPath file not exist");
                return 1;
            }

            String unzipFolderPath = ExtractItemsStandard.extract(installTaskBean, osType);
            if (unzipFolderPath != null && unzipFolderPath.length() > 0) {
                logger.info("[archive] decompress succ, insert");
                installTaskBean.setUnzipFolderPath(unzipFolderPath);
                Date date = new Date();
                // installDate is the Date's default toString text, and updateTime is its epoch
                // milliseconds.
                String installDate = date.toString();
                installTaskBean.setInstallDate(installDate);
                installTaskBean.setUpdateTime(date.getTime());
                Integer softwareExecType = installTaskBean.getSoftwareExecType();
                // A missing exec type is set to the application type's ordinal before the entry is
                // stored.
                if (softwareExecType == null) {
                    installTaskBean.setSoftwareExecType(Constant.SoftWareExecType.ENUM_APPLY_TYPE.ordinal());
                }

                AppSdkService.insertArchiveBean(installTaskBean);

                // Ownership of the extracted tree is handed recursively to a fixed user and group.
                // The command's result is only logged and does not change the returned 0.
                String cmd = String.format("chown ctyun:ctyun -R %s", unzipFolderPath);
                int rc = linuxService.execCmd(cmd);
                logger.info("exec cmd->{} {}.", cmd,0==rc?"succeed":"failed");
            } else {
                logger.error("[archive] decompress fail");
                return 1;
            }
            return 0;
        }
        logger.error("osType:{} is not support.", osType);
        return 1;
    }

}
