// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): there is
// no group server, so the user belongs to no groups known here.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

import com.hyphenate.exceptions.HyphenateException;

public class EMGroupManager {

	EMGroupManager() {
	}

	/** Nothing to load: groups are kept on the app's server. */
	public void loadAllGroups() {
	}

	public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
		return new ArrayList<EMGroup>();
	}

	public EMGroup getGroup(String groupId) {
		return null;
	}
}
