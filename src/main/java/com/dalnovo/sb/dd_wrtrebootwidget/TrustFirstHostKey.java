/*
 * Lets JSch accept and store a router's unseen host key but refuse a changed one; checkHostKey
 * must run before the session connects.
 */
package com.dalnovo.sb.dd_wrtrebootwidget;

import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;

// Answers JSch's host key questions: a router's key is kept in known_hosts the first time it is seen,
// and a key that has changed since is refused.
public class TrustFirstHostKey implements UserInfo {

	// The widget and the configure screen check the router against the same known_hosts file.
	static void checkHostKey(Context context, JSch jsch, Session session) throws JSchException {
		jsch.setKnownHosts(new File(context.getFilesDir(), "known_hosts").getPath());
		// With ask, JSch calls promptYesNo for unknown or changed keys instead of rejecting or
		// accepting them outright, and stores a key answered yes.
		session.setConfig("StrictHostKeyChecking", "ask");
		session.setUserInfo(new TrustFirstHostKey());
	}

	@Override
	public boolean promptYesNo(String message) {
		// Any other prompt gets yes, so a first-seen key is stored.
		return !message.contains("HOST IDENTIFICATION HAS CHANGED");
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptPassword(String message) {
		return false;
	}

	@Override
	public void showMessage(String message) {
	}
}
