package staticobject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users online in this process. The login code that fills the list lies outside this
 * project.
 */
public class UserState {
	private static UserState instance = new UserState();
	/**
	 * Copy-on-write, so iterators see a snapshot and never throw ConcurrentModificationException.
	 */
	private final List<UserStateOne> onlineUsers = new CopyOnWriteArrayList<UserStateOne>();

	public static UserState getInstance() {
		return instance;
	}

	/** 在线用户列表（实时） */
	public List<UserStateOne> getOnlineUsers() {
		// The live list itself; changes by callers change the online state.
		return onlineUsers;
	}

	/** 该用户不再在线 */
	public void clearUserState(String userId) {
		for (UserStateOne one : onlineUsers) {
			// Removing inside the loop is allowed because the loop runs over a snapshot. Null
			// entries are skipped, and every matching entry goes.
			if (one != null && one.getUserId().equals(userId))
				onlineUsers.remove(one);
		}
	}
}
