/*
 * A switch-list entry pairing a user id with a friend name, of which only the name is shown as
 * text.
 */
package it.zalvora.pikablink.adapters.items;

public class FriendItem extends PBSwitchItem{

	private String userId;
	private String friendName;
	
	public FriendItem(String userId, String friendName, boolean enabled) {
		this.userId = userId;
		this.friendName = friendName;
		// The starting on/off state is kept in the parent's field, not here.
		setEnabled(enabled);
	}
	
	public String getFriendName() {
		return friendName;
	}

	public String getUserId() {
		return userId;
	}
	
	@Override
	public String getText() {	
		return getFriendName();
	}

}
