package staticobject;

/** One online user and the time of the user's latest activity, in milliseconds. */
public class UserStateOne {
	private String userId;
	/**
	 * Set only by the constructor; nothing here updates it.
	 */
	private long latestActivity;

	public UserStateOne(String userId, long latestActivity) {
		this.userId = userId;
		this.latestActivity = latestActivity;
	}

	public String getUserId() {
		return userId;
	}

	public long getUserIdLatestActivity() {
		return latestActivity;
	}
}
