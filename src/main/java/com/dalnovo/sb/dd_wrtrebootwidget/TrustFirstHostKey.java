package com.dalnovo.sb.dd_wrtrebootwidget;

import com.jcraft.jsch.UserInfo;

// Answers JSch's host key questions: a router's key is kept in known_hosts the first time it is seen,
// and a key that has changed since is refused.
public class TrustFirstHostKey implements UserInfo {

	@Override
	public boolean promptYesNo(String message) {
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
