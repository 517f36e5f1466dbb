/*
 * Lazily loads config/conf.properties from the classpath into a singleton Properties object. From
 * it, the class derives the list of activity names stored under must_login_activity0,
 * must_login_activity1 and so on. Load failures are only printed, which leaves the properties
 * empty.
 */
package com.mm.chat.app.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigManager extends Properties {

	private static ConfigManager configManager = null;

	private ConfigManager() {
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("config/conf.properties")) {
			load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取配置实例
	public static ConfigManager getInstance() {
		if (configManager == null) {
			makeInstance();
		}
		return configManager;
	}

	private static synchronized void makeInstance() {
		// The second null check inside the synchronized method keeps a single instance when two
		// threads both pass the unsynchronized check in getInstance.
		if (configManager == null) {
			configManager = new ConfigManager();
			makeMustLoginActivity();
		}
	}

	static List<String> mustList = new ArrayList<String>();

	public List<String> getMustLoginActivity() {
		if (mustList == null || mustList.size() == 0) {
			makeMustLoginActivity();
		}
		return mustList;
	}

	private static void makeMustLoginActivity() {
		// getInstance returns the instance makeInstance has just assigned, so this call does not
		// recurse into construction.
		ConfigManager configManager = getInstance();
		int i = 0;
		// Reads consecutive keys from index 0 and stops at the first missing or empty one; with
		// keys 0, 1 and 3 present, only 0 and 1 are added.
		while (true) {
			String entity = configManager.getProperty("must_login_activity" + i);
			if (StringUtil.stringNotNull(entity)) {
				mustList.add(entity);
				i++;
			} else {
				break;
			}
		}
	}



}
