// Stand-in for the ShareSDK sharing framework's PlatformDb: the stored account of a platform. Nothing is ever
// authorised here, so it holds only the platform's name.
package cn.sharesdk.framework;

public class PlatformDb {
	private final String platformName;

	PlatformDb(String platformName) {
		this.platformName = platformName;
	}

	public String get(String key) {
		return null;
	}

	public String getPlatformNname() {
		return platformName;
	}

	public String getUserIcon() {
		return null;
	}

	public String getUserName() {
		return null;
	}

	public long getExpiresTime() {
		return 0L;
	}

	public String getToken() {
		return null;
	}

	public String getUserId() {
		return null;
	}
}
