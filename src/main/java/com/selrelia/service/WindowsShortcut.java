/*
 * A Windows .lnk shortcut file, read through the mslinks library; getRealFilename gives the path
 * the shortcut points at. Used only on the Windows branch (WindowsService.getLocationByLnk).
 */
package com.selrelia.service;

import java.io.File;

import mslinks.ShellLink;

public class WindowsShortcut {
    private final String realFilename;

    public WindowsShortcut(File file) throws Exception {
        realFilename = new ShellLink(file).resolveTarget();
    }

    public String getRealFilename() {
        return realFilename;
    }
}
