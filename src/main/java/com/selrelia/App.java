/*
 * Finds the directory holding the running jar and creates Timeout.json there. It takes an
 * exclusive lock on a lock file in that directory, so a second copy that cannot get the lock exits
 * at once. It then sets the root and log directories as system properties, chosen by operating
 * system, configures log4j and passes the jar directory and arguments to MainService.begin. A
 * shutdown hook releases the lock when the JVM exits.
 */
package com.selrelia;

import com.selrelia.service.MainService;
import com.selrelia.utils.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.apache.log4j.BasicConfigurator;

public class App 
{
	public static void main( String[] args )
    {
    	String jarDirPath = null;
		try {
			// The code source location is the jar itself, so its parent is the directory that
			// holds it; any failure while converting to a URI leaves the value null.
			jarDirPath = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();//获取jar包所在路径
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Without a base directory none of the later paths can be built, so the program stops
		// here.
		if (jarDirPath == null) {
			return;
		}
    	
        System.out.println( "jar is in path : " + jarDirPath );
        
        // create Timeout.json
        try {
        	File jarDir = new File(jarDirPath);
    		File jsonf = new File(jarDir, "Timeout.json");
    		jsonf.createNewFile();
    		FileWriter fw = new FileWriter(jsonf);
    		fw.write("120");
    		fw.close();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
        // allow only one running instance
        if (!lockInstance(jarDirPath + File.separator + Constant.LOCK_FILE))
        	return;
        
        String logPath = "C:\\Users\\Public\\Documents\\mirror";
        String os_name = System.getProperty("os.name");
        // Only an os.name starting with "linux" in any case gets the /var/log path; every other
        // system, or a missing property, keeps the Windows public documents path.
        if(os_name != null && os_name.toLowerCase().startsWith("linux")) {
        	logPath = "/var/log/mirror/AppSdk";
        }
        // These properties are set before log4j is configured and before the service starts.
        System.setProperty("AppSdkRootPath", jarDirPath);
        System.setProperty("UserPublicDocMirror", logPath);
        
        BasicConfigurator.configure();
    	System.out.println( "Hello AppSdk!" );
    	
    	MainService mainService = new MainService();
    	try {
			mainService.begin(jarDirPath, args);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
    }
    
    /**
     * Returns true only when tryLock succeeds; a null lock means another process already holds it.
     * The file and channel stay open for the life of the process, because closing them would drop
     * the lock. Any exception counts as not locked, so main returns.
     */
    private static boolean lockInstance(final String lockFile) {
    	try {
    		final File file = new File(lockFile);
    		final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
    		final FileLock fileLock = randomAccessFile.getChannel().tryLock();
    		if (fileLock != null) {
    			Runtime.getRuntime().addShutdownHook(new Thread() {
    				@Override
    				public void run() {
    					try {
    						fileLock.release();
    						randomAccessFile.close();
    						file.delete();
    					} catch (Exception ex) {
    						ex.printStackTrace();
							System.out.println( "Unable to remove lock file." );
    					}
    				}
    			});
    			return true;
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
			System.out.println( "Unable to create and/or lock file." );
    	}
    	return false;
    }
}
