/*
 * Gathers shortcut beans in insertion order; the constructor starts an empty list.
 */
package com.selrelia.vapp.bean;

import java.util.ArrayList;

public class VappShortcutListBean {
	ArrayList<VappShortcutBean> lnks;
	
	public VappShortcutListBean(){
		lnks = new ArrayList<VappShortcutBean>();
	}

	public ArrayList<VappShortcutBean> getLnks() {
		return lnks;
	}

	/**
	 * Keeps the given list itself, so a null list makes addShortcut and getSize throw.
	 */
	public void setLnks(ArrayList<VappShortcutBean> lnks) {
		this.lnks = lnks;
	}
	
	public void addShortcut(VappShortcutBean shortCut){
		lnks.add(shortCut);
	}
	public int getSize(){
		return lnks.size();
	}
	
}
