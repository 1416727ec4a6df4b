/*
 * Gathers the values the rest of the program shares: build flags, Windows and Linux file and
 * registry locations, web and Agent message codes, server API paths, error codes with their texts,
 * and a few enums. Agent message codes are built as AGENT_MSG_MIN plus an offset, so each request
 * and its response sit at neighbouring numbers. The only logic is OsType.getValueByOs, which turns
 * a release string into one of the OS_* integers. Most members are static final. A block of plain
 * static fields can be reassigned at runtime and is the only shared state that can change.
 */
package com.selrelia.utils;

/**
 * Static final fields with constant initializers are compile-time constants that javac copies into
 * the classes that read them, so changing one means recompiling those readers; the plain static
 * fields further down are read at runtime instead.
 */
public class Constant {
    // 调试模式开关
    public final static boolean DEBUGMODE = false;
    // 版本号
    public final static String VERSION_STR = "2.5.6.5";

    // 日志目录
    public final static String LOG_PATH = "C:\\Users\\Public\\Documents\\mirror";
    // 本地sqlite数据库文件名
    public final static String DATABASE_APPSTORE = "appstore.db";
    // 本地H2数据库文件名
    public final static String DATABASE_APPSTORE_H2 = "appsdk";
    // 匹配空格
    public final static String REGEXSPACE = "\\s+";
    // 匹配逗号
    public final static String REGEXCOMMA = ",";
    // 循环重试次数
    public final static int TIMES_RETRY = 5;
    // 下载重试次数
    public final static int TIMES_DOWNLOAD_RETRY = 3;

    // 下载断点续传的阈值(512M)
    public final static long DOWN_RESUME_THRESHOLD = 512 * 1024 * 1024;

    // 未知操作系统系类型
    public final static int OS_TYPE_UNKNOWN = 0;
    // Windows操作系统系类型
    public final static int OS_TYPE_WINDOWS = 1;
    // Linux操作系统系类型
    public final static int OS_TYPE_LINUX = 2;

    // 哈希算法
    public final static String HASHALGO_MD5 = "md5";
    // 文件后缀：.exe
    public final static String FILE_SUFFIX_EXE = ".exe";
    // 文件后缀：.msi
    public final static String FILE_SUFFIX_MSI = ".msi";
    // 文件后缀：.zip
    public final static String FILE_SUFFIX_ZIP = ".zip";
    // 应用下载、安装、卸载队列池最大线程数
    public final static int THREAD_MAX_NUM = 20;

    // 请求类型：需要回复的请求
    public final static int WS_REQUEST_PROMISE = 100;
    // 请求类型：通知，不需要回复
    public final static int WS_REQUEST_NOTICE = 101;
    // H5发给Agent，Agent回复, 初始化配置
    public final static int WS_RESPONSE_INITIALIZE = 200;
    // H5发给Agent，Agent回复, 成功
    public final static int WS_RESPONSE_PROMISE_SUCCESS = 201;
    // H5发给Agent，Agent回复, 失败提示
    public final static int WS_RESPONSE_PROMISE_ERROR = 202;
    // H5发给Agent，Agent回复, 错误对象
    public final static int WS_RESPONSE_PROMISE_ERROR_OBJ = 203;

    // 以下是和web端通讯用的过程码
    public final static String APPSDK_STORE_PREFIX = "appsdk_store";
    /**
     * Only this prefix starts every "appsdk_store..." code in this class, so a startsWith check
     * against it matches all of them; the backup prefix matches none of them.
     */
    public final static String APPSDK_BACKUP_PREFIX = "appsdk_backup";
    /**
     * The exit code also begins with APPSDK_STORE_PREFIX, so a caller that routes on that prefix
     * has to test for exit before it takes the general branch.
     */
    public final static String APPSDK_STORE_EXIT = "appsdk_store_exit";
    // 安装应用
    public final static String APPSDK_STORE_INSTALL = "appsdk_store_install";
    // 静默安装
    public final static String APPSDK_STORE_INSTALL_SILENT = "appsdk_store_install_silent";
    // 查询是否安装，兼容10+的版本信息，粒度到小版本号
    public final static String APPSDK_STORE_QUERY_INSTALLED = "appsdk_store_query_installed";
    // 查询是否安装带解压操作，兼容10+的版本信息，粒度到小版本号
    public final static String APPSDK_STORE_QUERY_UNZIP = "appsdk_store_query_unzip";
    // 查询软件进度和安装信息
    public final static String APPSDK_STORE_AC_STATUS = "appsdk_store_query_acstatus";
    // 卸载应用
    public final static String APPSDK_STORE_UNINSTALL = "appsdk_store_uninstall";
    // 上报故障信息
    public final static String APPSDK_STORE_ERROR_REPORT = "appsdk_store_error_report";
    // 兼容拓展：查询该版本类型是否安装过，粒度到小版本号
    public final static String APPSDK_STORE_QUERY_VERSION = "appsdk_store_query_version";

    // 创建本地程序桌面快捷方式
    public final static String APPSDK_STORE_CREATE_SHORTCUT = "appsdk_store_create_shortcut";
    // 获取本地应用映射的文件路径，小版本号
    public final static String APPSDK_STORE_LOCALAPP_GET_FILEPATH = "appsdk_store_localapp_get_filepath";
    // 静默安装本地应用，兼容10+的版本信息，粒度到小版本号
    public final static String APPSDK_STORE_LOCALAPP_INSTALL_SILENT = "appsdk_store_localapp_install_silent";
    // 查询本地应用对应sdk的安装信息
    public final static String APPSDK_STORE_LOCALAPP_QUERY_INSTALLED = "appsdk_store_localapp_query_installed";
    // 卸载本地应用
    public final static String APPSDK_STORE_LOCALAPP_UNINSTALL = "appsdk_store_localapp_uninstall";

    /**
     * Begins and ends with a backslash and has no drive, so it needs a root in front; because of
     * the trailing backslash, LOCALAPP_DEFAULT_EXE can be appended directly to name the file
     * inside the LocalApp folder.
     */
    public final static String LOCALAPP_PLUGIN_PATH = "\\ctyun\\clink\\LocalApp\\";
    /**
     * A bare file name that is meant to follow LOCALAPP_PLUGIN_PATH.
     */
    public final static String LOCALAPP_DEFAULT_EXE = "ClinkLocalApp.exe";

    //获取虚拟化应用桌面快捷方式相关信息
    public final static String APPSDK_STORE_VAPP_GET_LNKS="appsdk_store_vapp_get_lnks";

    /**
     * Each virtual-app code here begins with "appsdk_store_vapp_" and so also with
     * APPSDK_STORE_PREFIX.
     */
    public final static String APPSDK_STORE_VAPP_ADJUST_LNK="appsdk_store_vapp_adjust_lnk";

    /**
     * The string differs from APPSDK_STORE_QUERY_VERSION only by the "vapp_" segment, so an exact
     * equals comparison keeps the two apart.
     */
    public final static String APPSDK_STORE_VAPP_QUERY_VERSION="appsdk_store_vapp_query_version";

    /**
     * Likewise kept apart from APPSDK_STORE_QUERY_INSTALLED only by "vapp_".
     */
    public final static String APPSDK_STORE_VAPP_QUERY_INSTALLED="appsdk_store_vapp_query_installed";

    /**
     * Only the string value is used in comparisons; the constant name has no effect at runtime.
     */
    public final static String APPSDK_STORE_VAPP_GET_ICONS="appsdk_store_vapp_get_icons";
    //虚拟化应用安装
    public final static String APPSDK_STORE_VAPP_INSTALL="appsdk_store_vapp_install";
    //虚拟化应用卸载
    public final static String APPSDK_STORE_VAPP_UNINSTALL="appsdk_store_vapp_uninstall";

    /**
     * 和Agent通讯用
     */
    public final static int AGENT_MSG_MIN = 10000;
    // web页面发来的系统消息
    public final static int Appsdk_Server_Cmd = 10001;
    // 发送kafka
    public final static int Appsdk_Send_Kafka = AGENT_MSG_MIN + 2;
    // 获取9宫格应用请求
    public final static int Appsdk_Nine_Lnk_Req = AGENT_MSG_MIN + 3;
    // 获取9宫格应用响应
    public final static int Appsdk_Nine_Lnk_Rsp = AGENT_MSG_MIN + 4;
    // 获取工具栏应用请求
    public final static int Appsdk_Toolbar_App_Req = AGENT_MSG_MIN + 5;
    // 获取工具栏应用响应
    public final static int Appsdk_ToolBar_App_Rsp = AGENT_MSG_MIN + 6;
    // 应用卸载事件监听请求
    public final static int Appsdk_Listen_Uninstall = AGENT_MSG_MIN + 7;

    // 沙箱的：安装或卸载webapp应用时，需要提前取到文件映射路径信息
    // 获取本地应用映射的文件路径，小版本号
    public final static int Appsdk_LocalApp_Filepath_Req = AGENT_MSG_MIN + 9;
    /**
     * Evaluates to 10010 and is the response that pairs with the request at 10009.
     */
    public final static int Appsdk_LocalApp_Filepath_Rsp = AGENT_MSG_MIN + 10;
    // Appsdk->Sandbox 发送应用安装指令
    public final static int Appsdk_LocalApp_Instapp_Req = AGENT_MSG_MIN + 11;
    // Sandbox->Appsdk，响应沙箱的安装请求
    public final static int Appsdk_LocalApp_Instapp_Rsp = AGENT_MSG_MIN + 12;
    // Appsdk->Sandbox 发送应用实际安装的信息
    public final static int Appsdk_LocalApp_Installed_Req = AGENT_MSG_MIN + 13;
    // Sandbox->Appsdk，响应沙箱的应用实际安装信息上报
    public final static int Appsdk_LocalApp_Installed_Rsp = AGENT_MSG_MIN + 14;
    // Appsdk->Sandbox 发送应用卸载指令
    public final static int Appsdk_LocalApp_Uninstall_Req = AGENT_MSG_MIN + 15;
    // Sandbox->Appsdk，响应沙箱的卸载请求
    public final static int Appsdk_LocalApp_Uninstall_Rsp = AGENT_MSG_MIN + 16;
    // Sandbox->Appsdk，查询Sandbox下发的应用
    public final static int Appsdk_LocalApp_sdkInstalledList_Req = AGENT_MSG_MIN + 17;
    // Appsdk->Sandbox，响应Sandbox应用查询请求
    public final static int Appsdk_LocalApp_sdkInstalledList_Rep = AGENT_MSG_MIN + 18;

    /**
     * 软件中心上报故障信息给Agent转发
     */
    public final static int Appsdk_Error_Report_S2A = AGENT_MSG_MIN + 19;

    /**
     * 响应软件中心上报故障信息请求
     */
    public final static int Appsdk_Error_Report_A2S = AGENT_MSG_MIN + 20;

    /**
     * Sandbox请求创建虚拟桌面快捷方式
     */
    public final static int Appsdk_Virtuallapp_Shortcut_Req = AGENT_MSG_MIN + 21;

    /**
     * Appsdk向Sandbox返回虚拟桌面快捷方式创建结果
     */
    public final static int Appsdk_Virtuallapp_Shortcut_Rsp = AGENT_MSG_MIN + 22;
    /**
     * Appsdk发送应用安装上报请求，Agent收到后不需要回复
     */
    public final static int AGENT_MSG_APP_INSTALL_REPORT_S2A = AGENT_MSG_MIN + 23;

    /**
     * Agent发送应用安装列表请求，Appsdk收到后需要Agent回复:搜索路径列表，需要按照清单中的路径列表，再次执行安装操作
     */
    public final static int AGENT_MSG_APP_INSTALL_LIST_REQ_A2S = AGENT_MSG_MIN + 24;

    /**
     * Appsdk响应应用安装列表请求：Appsdk发送对应的已安装列表，Agent再次处理执行
     */
    public final static int AGENT_MSG_APP_INSTALL_LIST_RSP_S2A = AGENT_MSG_MIN + 25;

    /**
     * sandBox->Appsdk: 向sandbox请求 应用中心 实际运行的信息
     */
    public final static int Appsdk_XC_AppManager_Req = AGENT_MSG_MIN + 26;

    /**
     * Appsdk->sandBox: 从收Appsdk返回的 应用中心 运行的信息
     */
    public final static int Appsdk_XC_AppManager_Rsp = AGENT_MSG_MIN + 27;

    /**
     * s2a:Appsdk->Agent，返回Appsdk的策略信息
     */
    public final static int Appsdk_S2A_AgentStrategy = AGENT_MSG_MIN + 28;

    /**
     * a2s:Agent->Appsdk，通知Agent接收配置策略，用于查询更新
     */
    public final static int Appsdk_A2S_AgentStrategy = AGENT_MSG_MIN + 29;

    // 安装操作成功
    public final static int INSTALL_SUCCESS = 0;
    // 安装操作失败
    public final static int INSTALL_FAILURE = 1;

    // Agent心跳断开
    public final static int WSCLIENT_AGENT_DISCONNECT = 1001;
    // Agent心跳超时断开
    public final static int WSCLIENT_AGENT_TIMEOUT = 1002;

    // 沙箱未知异常
    public final static int LOCALAPP_UNKNOWN_EXCEPTION = 2001;
    // 无黑(白)名单，未知异常
    public final static int WEBAPP_UNKNOWN_EXCEPTION = 2002;
    // 参数非法
    public final static int WEBAPP_INVALID_PARAMERERS = 2003;
    // 下载图标失败
    public final static int WEBAPP_DOWNLOAD_ICON_FAILED = 2004;
    // ico文件转换失败
    public final static int WEBAPP_ICON2ICO_FAILED = 2005;

    // ----应用安装错误码----//
    // 已安装(禁止强制安装)
    public final static int INSTALL_EXSIT = 5001;
    // 虚拟程序已达最大安装数
    public final static int INSTALL_VAPP_MAXNUM = 5002;
    // 获取下载链接失败
    public final static int INSTALL_GETDOWNLOADURL_FAILED = 5003;
    // 下载失败
    public final static int INSTALL_DOWNLOAD_FAILED = 5004;
    // 无安装程序
    public final static int INSTALL_NO_INSTALL_PROGRAM = 5005;
    // 安装程序启动失败
    public final static int INSTALL_START_FAILED = 5006;
    // 无DisplayName,DisplayVersion
    public final static int INSTALL_NO_DISPLAYNAME_DISPLAYVERSION = 5007;
    // 无DisplayVersion
    public final static int INSTALL_NO_DISPLAYVERSION = 5008;
    // 安装程序执行失败,无法获取到版本号
    public final static int INSTALL_EXE_FAILED = 5009;
    // 未知异常
    public final static int INSTALL_UNKNOWN = 5010;
    // 达到约定的静默重试次数
    public final static int INSTALL_REACH_FORCEINSTALL_TIMES =5011;

    // ----应用卸载错误码----//
    // 本地程序不存在
    public final static int UNINSTALL_NO_EXE = 6001;
    // 卸载程序启动失败
    public final static int UNINSTALL_START_FAILED = 6002;
    // 卸载程序返回值为0, 依然在注册表中找到了DisplayName
    public final static int UNINSTALL_EXE_EXIT_0_DISPLAYNAME_FOUND = 6003;
    // 卸载程序返回值不为0，且DisplayName存在于注册表
    public final static int UNINSTALL_EXE_EXIT_NOT_0_DISPLAYNAME_FOUND = 6004;
    // 未知异常
    public final static int UNINSTALL_UNKNOWN = 6005;

    // Console程序查询状态
    public final static int STATUS_INSTALLED = 1;
    /**
     * Pairs with STATUS_INSTALLED (1), so a status of 0 means not installed.
     */
    public final static int STATUS_UNINSTALLED = 0;

    /**
     * 1024 is the lowest port outside the reserved range below it; SERVER_PORT 9673 and
     * SERVER_MAX_PORT 9700 both fall between this and the maximum.
     */
    public final static int MIN_PORT_NUMBER = 1024;
    /**
     * 65535 is the largest value a 16-bit unsigned port number can hold, so the range is 1024 to
     * 65535 inclusive.
     */
    public final static int MAX_PORT_NUMBER = 65535;

    // 服务指令拆解枚举
    public enum ServiceType {
        /**
         * Ordinals run 0, 1, 2 in declaration order, so reordering these constants changes any
         * stored ordinal.
         */
        ENUM_SERVICE_TYPE_NONE,
        ENUM_SERVICE_TYPE_MYINSTALL,
        ENUM_SERVICE_TYPE_APPSDK
    }

    // 上报类型枚举
    public enum ReportType {
        /**
         * Ordinals 0 to 2; NONE comes first and so has ordinal 0.
         */
        ENUM_REPORT_TYPE_NONE,
        ENUM_REPORT_INSTALL_INTERCEPT,
        ENUM_REPORT_INSTALL_ACCEPT
    }

    // 程序类型枚举
    public enum ProgramType {
        /**
         * Ordinals 0 to 2, with NONE as 0.
         */
        ENUM_TYPE_NONE,
        ENUM_TYPE_EXEC_FILE,
        ENUM_TYPE_INSTALL_PACKAGE
    }

    // 当前黑白名单控制模式
    // 0表示无配置; 1表示白名单； 2表示黑名单
    public enum ControlStatus {
        /**
         * The ordinals match the comment above: 0 for none, 1 for white list, 2 for black list;
         * that holds only while this order is kept.
         */
        ENUM_CONTROL_NONE_MODE,
        ENUM_CONTROL_WHITE_MODE,
        ENUM_CONTROL_BLACK_MODE
    }

    // 代理用的相关码值
    // 请求拦截事件
    public final static int CODE_SUCCESS = 0;
    /**
     * Together with CODE_SUCCESS (0) and CODE_INVALID (-1) this gives three distinct results, so a
     * check for "not success" also catches -1.
     */
    public final static int CODE_FAILURE = 1;
    // 默认放过
    public final static int CODE_INVALID = -1;
    // 静默安装类型
    public final static int SILENT_TYPE_NULL = -1;
    /**
     * The only silent type defined besides SILENT_TYPE_NULL (-1).
     */
    public final static int SILENT_TYPE_NSIS = 1;
    // 卸载信息注册表路径
    public final static String REG_X64_UNINSTALL = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * The WOW6432Node view is where 32-bit programs on 64-bit Windows write their uninstall
     * entries, so both this key and REG_X64_UNINSTALL have to be read to see every installed
     * program.
     */
    public final static String REG_X32_UNINSTALL = "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * The Java literal "\\" is a single backslash; a full key is formed as, for example,
     * REG_X64_UNINSTALL + SEPARATOR + subkey name.
     */
    public final static String SEPARATOR = "\\";

    // openapi传递的appKey、appSecret
    public final static String OPENAPI_APIKEY = "YOUR_OPENAPI_APIKEY";
    /**
     * Sent together with OPENAPI_APIKEY; as compile-time constants, both are copied into every
     * class that reads them.
     */
    public final static String OPENAPI_APISECRET = "YOUR_OPENAPI_APISECRET";

    /**
     * These paths begin with "/" and carry no host, so a base address has to be put in front of
     * them; three of them share the appmarketserv/agent/appmanager prefix.
     */
    public final static String API_GETFORCEINSTALL = "/api/openApi/appmarketserv/agent/appmanager/getForceUpdateList";
    public final static String API_GETPKGDOWNLOADURL = "/api/openApi/appmarketserv/agent/appmanager/downloadUrl";
    /**
     * Unlike the others, this path sits under /api/cdserv rather than /api/openApi.
     */
    public final static String API_APPMANAGER_GETLATESTVERSION = "/api/cdserv/clientsoftware/getLatestVersion";
    public final static String API_GETINSTALLEDFROMSERVER = "/api/openApi/appmarketserv/agent/appmanager/appVersion/listInstalled";


    /**
     * These are bare file names with no directory part, so the caller decides which folder holds
     * them.
     */
    public final static String WS_CLIENT_CONNECTED_FILE = "WsClientConnected.json";
    public final static String APPSDK_TIMEOUT_FILE = "Timeout.json";
    public final static String FORCEINSTALL_FILE = "ForceInstall.file";
    public final static String REPORT_FILE = "Report.file";

    // 超时关闭线程的时间
    public final static int APPSDK_TIMEOUT = 20;
    // 重连计时器超时时间
    public final static int RECONNECT_MAX_COUNT = 60;
    // GET请求标识
    public final static int HTTP_METHOD_GET = 1;
    // POST请求标识
    public final static int HTTP_METHOD_POST = 2;
    // 强制安装信号量
    public final static int AGENT_SIGNAL_CMD_APPSDKFORCEINSTALL = 15;
    // 强制卸载信号量
    public final static int AGENT_SIGNAL_CMD_APPSDKUNINSTALL = 31;
    // 应用中心路径
    public final static String APPMANAGER_PATH = "\\ctyun\\ecloudAppManager\\ecloudAppManager.exe";
    // 应用中心黑白名单路径
    public final static String APPFILTER_INI_PATH = "\\ctyun\\clink\\Config\\AppFilter\\appfilter.ini";
    // 应用中心快捷方式路径前缀
    public final static String APPMANAGER_SHORTCUT_PATH_PRE = "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs";

    /**
     * The fields from here down are not final, so they can be reassigned at runtime and readers
     * see the current value.
     */
    public static String LOCK_FILE = "lock.file";
    public static String TAG_KB = "KB";
    /**
     * Ends with CRLF, so any text added after it starts on a new line.
     */
    public static String FAILURE_MSG_DOWNLOAD = "下载失败，请检查云电脑的网络并重试。\r\n";
    /**
     * Also ends with CRLF, for the same reason as FAILURE_MSG_DOWNLOAD.
     */
    public static String FAILURE_MAG_OTHERS = "由于未知原因导致安装失败，请重试。\r\n";
    /**
     * A plain int read at runtime; the name gives the unit as seconds.
     */
    public static int TIMEOUT_SECOND = 30;
    public static int TIME_DELAY_SECOND = 10;
    /**
     * Not final, yet OPENSTACK_URL below is built from it only once, during class initialization.
     */
    public static String OPENSTACK_PREFIX = "http://169.254.169.254";
    /**
     * Concatenated once when the class loads, so reassigning OPENSTACK_PREFIX afterwards leaves
     * this URL with the old prefix.
     */
    public static String OPENSTACK_URL = Constant.OPENSTACK_PREFIX + "/openstack/latest/meta_data.json";
    public static String CHECKSUM_FLAG = "YOUR_CHECKSUM_FLAG";
    // 服务端应答正常标志
    public static int RESPONSE_CODE_SUCCESS = 0;
    // 服务端应答需要重传标志
    public static int RESPONSE_CODE_RETRY = 5011;
    // 下载计已达最大值，强制停止下载更新
    public static int RESPONSE_CODE_OVERDOWNLOAD = 5084;
    // 下载服务繁忙
    public static int RESPONSE_CODE_SYSTEM_BUSY = 30020;

    // 控制循环的时间间隔
    public static int CONTROL_SECOND = 10;
    // 当前程序所在的文件夹路径
    public static String JAR_DIR_PATH = "";

    // 应用中心进程名
    public final static String APPMANAGER_PROCESS_NAME = "ecloudAppManager.exe";

    // sdk通讯端口
    public final static int SERVER_PORT = 9673;
    // sdk通讯服务端最大端口
    public final static int SERVER_MAX_PORT = 9700;
    // sdk日志文件夹
    public final static String LOG_DIR = "AppSdkLogs";
    // sdk本地数据缓存文件
    public final static String META_DATA_CACHE = "meta_data.json";
    // 注册表首选端口路径
    public final static String CLINK_AGENT_PORT_REG_PATH = "SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent";

    // 卸载程序注册表内容
    public final static String REG_UNINSTALL_NO_REMOVE = "NoRemove";
    /**
     * NoRemove, NoModify and NoRepair are the standard value names that Windows reads in an
     * uninstall key.
     */
    public final static String REG_UNINSTALL_NO_MODIFY = "NoModify";
    public final static String REG_UNINSTALL_NO_REPAIR = "NoRepair";
    /**
     * These backup names differ from the standard three, so Windows does not act on them.
     */
    public final static String REG_UNINSTALL_NO_REMOVE_BACKUP_BY_CTYUN = "WithCtyunBackupNoRemove";
    public final static String REG_UNINSTALL_NO_MODIFY_BACKUP_BY_CTYUN = "WithCtyunBackupNoModify";
    public final static String REG_UNINSTALL_NO_REPAIR_BACKUP_BY_CTYUN = "WithCtyunBackupNoRepair";
    /**
     * A value name that is stored in the same uninstall key as the names above.
     */
    public final static String REG_UNINSTALL_FORCE_INSTALL_FLAG = "WithCtyunForceInstallFlag";
    /**
     * 0x7FFFFFFF is 2147483647, the same as Integer.MAX_VALUE and the largest positive signed
     * 32-bit number.
     */
    public final static int REG_DWORD_FLAG = 0x7FFFFFFF;
    /**
     * Holds three comma-separated fields: hive, key path and value name; splitting on REGEXCOMMA
     * gives "HKLM", the key path and "ServerPort".
     */
    public final static String REG_APPSDK_SERVER_PORT = "HKLM,SOFTWARE\\ecloudsoft\\Mirror\\AppSdk,ServerPort";
    /**
     * Same three-field layout as REG_APPSDK_SERVER_PORT, ending with the value name
     * NonUninstallable.
     */
    public final static String REG_APPSDK_NON_UNINSTALLABLE = "HKLM,SOFTWARE\\ecloudsoft\\Mirror\\AppSdk,NonUninstallable";
    /**
     * Same layout, pointing at the value International under the ClinkAgent key.
     */
    public final static String REG_CLINKAGENT_INTERNATIONAL = "HKLM,SOFTWARE\\ecloudsoft\\Mirror\\ClinkAgent,International";

    // 注册表数据类型
    public final static String REG_DATA_TYPE_DWORD = "REG_DWORD";
    /**
     * REG_SZ and REG_DWORD are the standard Windows names for string and 32-bit integer registry
     * values.
     */
    public final static String REG_DATA_TYPE_SZ = "REG_SZ";

    // 安装记录
    public final static String ARCHIVEINSTALL = "ArchiveInstall.file";
    /**
     * LocalAppInstall and DriverPackageInstall each have a second name ending in "Last", giving
     * separate current and last record files.
     */
    public final static String LOCALINSTALL = "LocalAppInstall.file";
    /**
     * The "Last" partner of LOCALINSTALL.
     */
    public final static String LOCALINSTALLLAST = "LocalAppInstallLast.file";
    /**
     * DRIVERINSTALL and DRIVERINSTALLLAST make up the same current and last pair for driver
     * packages.
     */
    public final static String DRIVERINSTALL = "DriverPackageInstall.file";
    /**
     * The "Last" partner of DRIVERINSTALL.
     */
    public final static String DRIVERINSTALLLAST = "DriverPackageInstallLast.file";
    // 本地虚拟应用快捷方式记录文件名
    public final static String VAPPSHORTCUTS = "VappShortcuts.file";
    // 按软件执行方式进行分类
    // 驱动软件设为3
    public final static int SOFTWARE_EXEC_TYPE_DRIVER = 3;
    // 快捷方式软件设为4
    public final static int SOFTWARE_EXEC_TYPE_INTERNET_SHORTCUT = 4;

    // 软件类型
    public enum SoftwareType{
        // 表示 安装包程序
        ENUM_INSTALL_PACKAGE,
        // 绿色程序
        ENUM_ARCHIVE_PACKAGE,
        // 快捷方式软件
        ENUM_SHORT_CUT
    }

    /**
     * Ordinals run from 0 to 3, so ENUM_DRIVER_TYPE has ordinal 3, the same number as
     * SOFTWARE_EXEC_TYPE_DRIVER.
     */
    public enum SoftWareExecType{
        // 表示 未知
        ENUM_NONE_TYPE,
        // 表示 应用程序
        ENUM_APPLY_TYPE,
        //表示 服务
        ENUM_SERVICE_TYPE,
        //表示 驱动
        ENUM_DRIVER_TYPE
    }

    /**
     * Ordinals 0 to 3, running from NONE to FORBD in declaration order.
     */
    public enum CtrolModeType{
        //表示未设置
        ENUM_MODE_NONE,
        //表示允许
        ENUM_MODE_ALLOW,
        //表示禁止
        ENUM_MODE_BLOCK,
        //表示强制
        ENUM_MODE_FORBD
    }

    //驱动安装成功返回程序码
    public final static int DRIVER_INSTALL_SUCC_CODE = 10430000;
    /**
     * Each driver code has a *_DESC text beside it; dividing a code by 100 gives its group, for
     * example 10430202 / 100 = 104302, the group for command failures.
     */
    public final static String DRIVER_INSTALL_SUCC_DESC = "安装成功";
    //安装包解压失败
    public final static int EXTRACT_FAIL_CODE = 10430100;
    /**
     * 10430100 / 100 = 104301, the extraction group, which it shares with NO_FIND_INF_CODE.
     */
    public final static String EXTRACT_FAIL_DESC = "安装包解压失败";
    //未找到安装包中的INF配置文件
    public final static int NO_FIND_INF_CODE = 10430101;
    /**
     * Second code in the 104301 group.
     */
    public final static String NO_FIND_INF_DESC = "未找到安装包中的INF配置文件";
    //cmd出其他错误
    public final static int RUN_CMD_FAIL_OTHER_CODE = 10430200;
    /**
     * 10430200 ends in 00, so it is the general "other" entry of the 104302 command group.
     */
    public final static String RUN_CMD_FAIL_OTHER_DESC = "cmd执行驱动安装失败:其它";
    //命令无效
    public final static int CMD_COMMAND_INVALID_CODE = 10430201;
    /**
     * In the 104302 group together with codes ...200, ...202 and ...203.
     */
    public final static String CMD_COMMAND_INVALID_DESC = "cmd执行驱动安装失败:命令无效";
    //作为参数传递的INF无效
    public final static int INF_FILE_INVALID_CODE = 10430202;
    /**
     * Code 10430202, third in the command group.
     */
    public final static String INF_FILE_INVALID_DESC = "cmd执行驱动安装失败:作为参数传递的INF无效";
    //拒绝访问
    public final static int ACCESS_DENIED_CODE = 10430203;
    /**
     * Code 10430203, last in the command group.
     */
    public final static String ACCESS_DENIED_DESC = "cmd执行驱动安装失败:拒绝访问";
    //安装校验错误
    public final static int VERIFY_FAIL_CODE = 10430300;
    /**
     * 10430300 / 100 = 104303, a group of its own for verification.
     */
    public final static String VERIFY_FAIL_DESC = "驱动安装校验失败";

    // 默认的本地pid记录文件名
    public final static String DEFAULT_PID_FILE = "PID.file";

    // uos, Kylin, Centos linux, nfsdesktop
    public final static String LINUX_RELEASE_VERSION_UOS = "uos";
    /**
     * Capitalisation differs between entries ("uos" and "centos" are lowercase, "Kylin" and
     * "Ubuntu" are capitalised), and String.equals is case-sensitive, so a release name has to
     * match exactly.
     */
    public final static String LINUX_RELEASE_VERSION_KYLIN= "Kylin";
    public final static String LINUX_RELEASE_VERSION_UBUNTU= "Ubuntu";
    /**
     * Separate from LINUX_RELEASE_VERSION_CENTOS, and OsType uses the short "centos", so "Centos
     * Linux" does not match any OsType.
     */
    public final static String LINUX_RELEASE_VERSION_CENTOS_FULL= "Centos Linux";
    public final static String LINUX_RELEASE_VERSION_CENTOS= "centos";
    public final static String LINUX_RELEASE_VERSION_NFSDESKTOP = "nfsdesktop";
    // linux 包管理工具 rpm, dpkg or others
    public final static String LINUX_PACKAGE_MANAGE_RPM = "rpm";
    /**
     * Named along with rpm as the two package tools.
     */
    public final static String LINUX_PACKAGE_MANAGE_DPKG = "dpkg";
    // linux包的二级目录安装路径和日志路径
    // 日志文件存放目录
    public final static String LINUX_APPSDK_LOG_PATH = "/var/log/mirror/AppSdk";
    // 云桌面安装程序默认路径
    public final static String LINUX_APPSDK_PACKAGE_PATH = "/usr/local/ctyun/clink/AppSdk/";
    // 模拟注册表的文件所在目录
    public final static String LINUX_APPSDK_APPS_PATH = "/usr/local/ctyun/clink/AppSdk/apps/";

    /**
     * Unlike the other AppSdk paths here, this one has no trailing slash, so a "/" is needed
     * before a file name is appended.
     */
    public final static String LINUX_APPSDK_CACHE_APT_PATH = "/usr/local/ctyun/clink/AppSdk/apt/archives";

    // 系统级模拟注册表的文件所在目录
    public final static String SYS_APPSDK_APPS_PATH = "/opt/apps";
    // 自定义的系统级应用目录
    public final static String SYS_APPSDK_APPS_PATH_DEFINED = "/opt";

    // 本地应用菜单文件所在目录(一级目录下的二级目录)
    public final static String LINUX_APP_MARKET_PATH = "/usr/local/ctyun/clink/AppMarket/";

    // [REG]AppSdk
    // 安装日期，不存在则为null
    public final static String LINUX_APPSDK_REG_INSTALL_DATE = "InstallDate";
    // 安装状态，成功为1，否则为null
    public final static String LINUX_APPSDK_REG_INSTALL_STATUS = "InstallStatus";
    public final static String LINUX_APPSDK_REG_SERVER_PORT = "ServerPort";
    public final static String LINUX_APPSDK_REG_VERSION_CODE = "VersionCode";
    /**
     * A bare file name, kept separate from META_DATA_CACHE.
     */
    public final static String LINUX_APPSDK_META_DATA_FILE = "appSdk_meta_data.json";

    // [APP]CONSOLE
    public final static String LINUX_CONSOLE_META_DATA_FILE = "console_meta_data.json";

    // 已安装APP元数据信息文件
    public final static String LINUX_INSTALLIED_APP_META_DATA_FILE = "appinfo.json";

    // pid, 不存在则为null
    public final static String LINUX_APPSDK_PID_PATH = "/var/run";
    /**
     * LINUX_APPSDK_PID_PATH has no trailing slash, so joining the two needs a "/" between them.
     */
    public final static String LINUX_APPSDK_PID_FILE = "appSdk.pid";

    // 原始应用安装包的管理文件的路径(多级目录)
    public final static String LINUX_APPMANAGER_CONFIG_PATH = "/var/log/mirror/ecloudAppManager/config";
    // dpkg管理的应用程序信息的路径
    public final static String LINUX_DPKG_INFO_PATH = "/var/lib/dpkg/info/";

    // 默认桌面文件路径
    public final static String LINUX_DEFAULT_DESKTOP_FILE_PATH = "/usr/share/applications/";

    // Web端口
    public final static int AGENT_WS_PORT = 9002;

    // deb包备份目录
    public final static String BAK_DEB_DIR = "/home/ctyun/.cache/.ctyun_tmp/";

    /*
     * 枚举变量：操作系统类型
     */
    public enum OsType {
        /**
         * The numbers 31 to 35 equal OS_UOS through OS_CENTOS below, and each string equals the
         * matching LINUX_RELEASE_VERSION_* value.
         */
        ENUM_OS_UOS("uos", 31),
        ENUM_OS_KYLIN("Kylin", 32),
        ENUM_OS_NFSDESKTOP("nfsdesktop", 33),
        ENUM_OS_UBUNTU("Ubuntu", 34),
        ENUM_OS_CENTOS("centos", 35);

        /**
         * Assigned only in the constructor and only read afterwards.
         */
        private String ostype;
        /**
         * Read directly inside the enum, since no getter for it exists.
         */
        private int value;

        /**
         * Enum constructors are implicitly private, so each instance comes from the five constants
         * above.
         */
        private OsType(String os, int value){
            this.ostype = os;
            this.value = value;
        }

        public String getOstype(){
            return this.ostype;
        }

        /**
         * Returns 31 (uos) for null and for any string with no exact match; for example "Kylin"
         * gives 32, but "kylin" or "Centos Linux" gives 31.
         */
        public static int getValueByOs(String os){
            if(os == null){
                // 默认uos
                return ENUM_OS_UOS.value;
            }

            // Checks the constants in declaration order and returns at the first match; the
            // strings are all distinct, so at most one can match.
            for (OsType c : values()) {
                // Calling equals on the constant's string keeps this safe when os is null, but
                // null is already handled above.
                if (c.getOstype().equals(os)) {
                    return c.value;
                }
            }
            // 默认uos
            return ENUM_OS_UOS.value;
        }
    }

    // 操作系统类型
    public final static int OS_UOS = 31;
    /**
     * These hold the same numbers as OsType, so the int returned by getValueByOs can be compared
     * directly with them.
     */
    public final static int OS_KYLIN = 32;
    public final static int OS_NFSDESKTOP = 33;
    public final static int OS_UBUNTU = 34;
    /**
     * 35 is the highest value; it matches ENUM_OS_CENTOS.
     */
    public final static int OS_CENTOS = 35;

    // 强制安装最大重试次数
    public final static int FORCEINSTALL_MAX_TIMES = 5;
    /**
     * Belongs with FORCEINSTALL_FILE and the limit of 5 above it; that limit is a separate
     * constant from TIMES_RETRY, even though both equal 5.
     */
    public final static String FORCEINSTALL_FAILED_FILE = "ForceInstall_failed.file";

}
