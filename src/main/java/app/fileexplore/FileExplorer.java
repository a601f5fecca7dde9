/*
 * Lists one directory into this object's own list: a ".." entry first, then folders sorted by
 * name, then files sorted by FileItem's comparator. Only entries that are both readable and
 * writable appear, and files with a blocked extension are dropped. navigateTo normalises the path,
 * loads it and records the previous path on a history stack. goBack only pops that stack, so the
 * popped path must still be loaded. itemsByPath is a cache of chosen files keyed by directory path
 * and then file name, and a listed file is marked checked when it appears in that cache.
 */
package app.fileexplore;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.explore.FileItem;

import config.AppConfig;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class FileExplorer extends DirectoryEntry
{
	/**
	 * Holds a trailing "/" whenever navigateTo sets it, and stays null until the first successful
	 * load; setCurrentPath stores any value as given.
	 */
	private String currentPath = null;
	
	private Stack<String> history = new Stack<String>();

	/**
	 * The outer key is the path passed to loadDirectory, which navigateTo always ends with "/", so
	 * cacheItem must use that same form or items are never marked checked.
	 */
	public HashMap<String, HashMap<String, FileItem>> itemsByPath = new HashMap<String, HashMap<String, FileItem>>(); 

	/**
	 * Returns false when listFiles gives null (the path is not a readable directory), and in that
	 * case the current listing is left untouched.
	 */
	private boolean loadDirectory(String path) 
	{
		FileLoader.FileTypeHelper fileLoader = FileLoader.FileTypeHelper.getInstance();
		
		File[] directoryFileList = new File(path).listFiles();
		if(directoryFileList==null)
		{
			return false;
		}
		// The list is cleared only after the listing succeeded, so a failed navigation keeps the
		// old entries visible.
		this.clear();
		
		List<DirectoryEntry> directoryItemList = new ArrayList<DirectoryEntry>();
		List<FileItem> contentItemList = new ArrayList<FileItem>();
		boolean isSuit;
		
		for (int index = 0; index < directoryFileList.length; ++index) 
		{
			File folderitem = directoryFileList[index];
			if (!folderitem.canRead() || !folderitem.canWrite()) continue;
			if (folderitem.isDirectory()) {
				DirectoryEntry entry = new DirectoryEntry();
				entry.name = folderitem.getName();
				directoryItemList.add(entry);
			} else {
				// Empty files take the else branch, which builds the same item with the same
				// filter but with size fixed to 0.
				if(folderitem.length() > 0) {
					FileItem item = new FileItem();
					item.path = folderitem.getAbsolutePath();
					item.file = folderitem;
					item.name = folderitem.getName();
					item.size = folderitem.length();
					item.fileType = fileLoader.getFileType(item.name);
					
					// Files whose extension is in the blocked list are skipped
					isSuit = true;
					// Extensions are compared ignoring case against whatever
					// FileLoader.getExtension returns, and the first match drops the file.
					if (AppConfig.UserSession.getBlockedExtensions() != null && !AppConfig.UserSession.getBlockedExtensions().isEmpty()) {
						for (String suffix: AppConfig.UserSession.getBlockedExtensions()) {
							String suffixFilter = suffix;
							String sFileSuffix = FileLoader.getExtension(item.name);
							if (sFileSuffix.equalsIgnoreCase(suffixFilter)== true) {
								isSuit = false;
								break;
							}
						}
					}
					
					if (isSuit == true) {
						if(itemsByPath.containsKey(path) && itemsByPath.get(path).containsKey(item.name)) {
							item.checked = true;
						}
						contentItemList.add(item);
					}
				} else {
					FileItem item = new FileItem();
					item.path = folderitem.getAbsolutePath();
					item.file = folderitem;
					item.name = folderitem.getName();
					item.size = 0;
					item.fileType = fileLoader.getFileType(item.name);
					isSuit = true;
					if (AppConfig.UserSession.getBlockedExtensions() != null && !AppConfig.UserSession.getBlockedExtensions().isEmpty()) {
						for (String suffix: AppConfig.UserSession.getBlockedExtensions()) {
							if (FileLoader.getExtension(item.name).equalsIgnoreCase(suffix)) {
								isSuit = false;
								break;
							}
						}
					}
					if (isSuit == true) {
						if(itemsByPath.containsKey(path) && itemsByPath.get(path).containsKey(item.name)) {
							item.checked = true;
						}
						contentItemList.add(item);
					}
				}
			}
		}
		// Folders and files are sorted apart and folders are appended first, so every folder comes
		// before every file.
		Collections.sort(directoryItemList, new DirectoryEntry());
		Collections.sort(contentItemList, new FileItem());
		
		this.addAll(directoryItemList);
		this.addAll(contentItemList);
		
		DirectoryEntry entry = new DirectoryEntry();
		entry.name = "..";
		// ".." is inserted after sorting so it always stays at index 0, even at the root "/".
		this.add(0, entry);
		
		
		return true;
	}
	
	public FileExplorer() 
	{
		
	}
	
	/**
	 * The first item cached under a name wins, and later items with the same path and name are
	 * ignored.
	 */
	public void cacheItem(String path, FileItem item) {
		if(!itemsByPath.containsKey(path)) {
			HashMap<String, FileItem> itemsList = new HashMap<String, FileItem>();
			itemsList.put(item.name, item);
			itemsByPath.put(path, itemsList);
		} else {
			HashMap<String, FileItem> itemsList = itemsByPath.get(path);
			if(!itemsList.containsKey(item.name)) {
				itemsList.put(item.name, item);
			}
		}
	}
	
	public void clearHistory() {
		this.history.clear();
	}
	
	/**
	 * Flattens every cached item across all paths; the order follows HashMap iteration and is not
	 * stable.
	 */
	public List<FileItem> getAllItems() {
		List<FileItem> itemList = new ArrayList<FileItem>();
		Iterator<String> eit = this.itemsByPath.keySet().iterator();
		String path;
		HashMap<String, FileItem> itemsList;
		while(eit.hasNext()) {
			path = eit.next();
			itemsList = this.itemsByPath.get(path);
			if(itemsList.isEmpty()) continue;
			for(String idx: itemsList.keySet()) {
				itemList.add(itemsList.get(idx));
			}
		}
		return itemList;
	}
	public String getCurrentPath() 
	{
		return currentPath;
	}

	/**
	 * Still returns true when path keys exist but their maps were emptied, because
	 * removeCachedItem never removes the path key.
	 */
	public boolean isCacheEmpty() {
		if(this.itemsByPath.isEmpty()) return true;
		Iterator<HashMap<String, FileItem>> eit = this.itemsByPath.values().iterator();
		HashMap<String, FileItem> hashmap;
		while(eit.hasNext()) {
			hashmap = eit.next();
			if(!hashmap.isEmpty()) return false;
		}
		return true;
	}
	/**
	 * Because currentPath already equals its normalised form, this re-lists the folder without
	 * pushing history; it needs a currentPath that was set earlier.
	 */
	public boolean reload() 
	{
		return navigateTo(currentPath, false);
	}

	public boolean navigateTo(String path, boolean backKey) 
	{
		// Normalising: "" becomes "/", "/sdcard" becomes "/sdcard/", and "/sdcard/" stays the
		// same; matches("/") on the last character is just an equality test.
		String fixPath = "/";
		if(path.length()!=0) {
			if(!path.substring(path.length() - 1, path.length()).matches("/")) {
				fixPath = path + "/";
			} else {
				fixPath = path;
			}
		}
		
		if (Logger.enabled) Logger.debug("FileExplore", "setPath, pathFixed=[" + fixPath + "], path=[" + path +"]");
		
		boolean rlt = this.loadDirectory(fixPath);
		if (rlt == true) {
			// With backKey true only the listing is refreshed and currentPath and history stay as
			// they are, which fits a goBack that has already set currentPath.
			if (backKey == false) {
				// Nothing is pushed on the first navigation (currentPath null) or when reloading
				// the same path, so the stack never gets repeated neighbours from reloads.
				if (this.currentPath != null && fixPath.equals(this.currentPath) == false) {
					this.history.push(this.currentPath);
				}
				
				this.currentPath = fixPath;
			}
		}
		return rlt;
	}
	
	/**
	 * Pops into currentPath and returns it, or returns null when the stack is empty; the list is
	 * not reloaded here.
	 */
	public String goBack() 
	{
		String rlt = null;
		
		if(!this.history.isEmpty()) {
			this.currentPath = this.history.pop();
			rlt = this.currentPath;
			if (Logger.enabled) Logger.debug("FileExplore", "setPath - Stack Pop, path=[" + this.currentPath + "]" + ", StackSize=[" + this.history.size() + "]");
		}
		
		return rlt;
	}
	
	/**
	 * Removes only the name and leaves an empty map under the path.
	 */
	public void removeCachedItem(String path, FileItem item) {
		if(this.itemsByPath.containsKey(path)) {
			HashMap<String, FileItem> itemsList = this.itemsByPath.get(path);
			if(itemsList.containsKey(item.name)) {
				itemsList.remove(item.name);
			}
		}
	}

	public void setCurrentPath(String currentPath) 
	{
		this.currentPath = currentPath;
	}
	
	
}
