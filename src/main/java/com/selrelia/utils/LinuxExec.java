/*
 * Runs the argument list as a process and decodes both output streams as UTF-8: standard output is
 * read line by line on the calling thread into outputBuffer, and standard error by a thread from
 * Utility.readLinesInBackground into errorBuffer, which is joined after the process exits.
 */
package com.selrelia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxExec {

    private final static Logger logger = LoggerFactory.getLogger(LinuxExec.class);

    public static int exec(List<String> cmdList, StringBuffer outputBuffer, StringBuffer errorBuffer){
        int exitVal = 1;
        // An empty list and any Throwable both give -1; otherwise the process's own exit value is
        // returned.
        if (cmdList.size() < 1) {
            logger.error("USAGE: java LinuxExec <cmd>");
            return -1;
        }
        try {
            logger.info("exec cmd is {}", cmdList.toString());
            String[] cmdArray = cmdList.toArray(new String[cmdList.size()]);
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmdArray);
            Thread errReader = Utility.readLinesInBackground(proc.getErrorStream(), Charset.forName("UTF-8"), errorBuffer);
             // Each line is logged and appended with the platform line separator, since readLine
             // strips the original terminator.
             try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.forName("UTF-8")))) {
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
            exitVal = -1;
        }
        return exitVal;
    }

}
