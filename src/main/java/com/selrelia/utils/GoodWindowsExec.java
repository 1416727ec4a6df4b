/*
 * Starts a process from the given argument list and appends each standard-output line plus the
 * platform line separator to outputBuffer, while a background thread fills errorBuffer from
 * standard error. The exit value is returned once the process ends and that thread has been
 * joined.
 */
package com.selrelia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command on Windows and collects its GBK-encoded standard output.
 */
public class GoodWindowsExec {

    private static final Logger logger = LoggerFactory.getLogger(GoodWindowsExec.class);
    
    public static int exec(List<String> cmdList, StringBuffer outputBuffer, StringBuffer errorBuffer){
        // 1 is returned both for an empty list and for any Throwable, including an interrupted
        // wait.
        int exitVal = 1;
        if (cmdList.size() < 1) {
            logger.error("USAGE: java GoodWindowsExec <cmd>");
            return 1;
        }
        try {
            String osName = System.getProperty("os.name");
            logger.info("OS is {}", osName);
            String[] cmdArray = cmdList.toArray(new String[cmdList.size()]);
            Runtime rt = Runtime.getRuntime();
            logger.info("exec cmd is {}", cmdList.toString());
            Process proc = rt.exec(cmdArray);
            // Standard error is read on its own thread while this thread reads standard output, so
            // a child writing much to either pipe does not block; joining it after waitFor makes
            // errorBuffer complete before returning.
            Thread errReader = Utility.readLinesInBackground(proc.getErrorStream(), Charset.forName("GBK"), errorBuffer);
             try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.forName("GBK")))) {
               String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("{} > {}", "OUTPUT", line);
                    String lineSep = System.getProperty("line.separator");
                    outputBuffer.append(line).append(lineSep);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            exitVal = proc.waitFor();
            errReader.join();
            proc.getOutputStream().close();
            logger.info("ExitValue: " + exitVal);
        } catch (Throwable t) {
            t.printStackTrace();
            logger.error("{}", t.getMessage());
            exitVal = 1;
        }
        return exitVal;
    }

}
