/*
 * Plain holder for one user's id, name, URL, model, blocked state, update time and discussion id.
 * Each constructor fills a different subset of fields. Fields a constructor skips stay null or 0
 * until a setter runs, and only update time and blocked state can change later.
 */
package com.pelvelor.anar;

public class UserObject {

	private String userUrl;
	private int blocked;
	private String userName;
	private String userId;
	private String model;
	private int updatedTime;
	private String discussionId;

	public UserObject() {}
	
	public UserObject(String userId,String userUrl,String userName,String model,int updatedTime) {
		this.userId = userId;
		this.userName = userName;
		this.userUrl = userUrl;
		this.updatedTime = updatedTime;
		this.model = model;
	}
	
	/**
	 * Used when the user is tied to a discussion; model stays null here.
	 */
	public UserObject(String userId,String userUrl,String userName,int updatedTime,String discussionId) {
		this.userId = userId;
		this.userName = userName;
		this.userUrl = userUrl;
		this.updatedTime = updatedTime;
		this.discussionId = discussionId;
	}
	
	/**
	 * Sets blocked as an int, while updatedTime stays 0.
	 */
	public UserObject(int blocked , String userId , String userUrl,String userName,String model){
		this.userId = userId;
		this.userName = userName;
		this.userUrl = userUrl;
		this.blocked = blocked;
		this.model = model;
	}
	
	public UserObject(String userId,String userUrl,String userName){
		this.userId = userId;
		this.userName = userName;
		this.userUrl = userUrl;
	}

	public String getName() {
		return userName;
	}
	
	public String getModel(){
		return model;
	}

	public String getId() {
		return userId;
	}
	
	public String getUrl(){
		return userUrl;
	}
	
	public String getDiscussionId(){
		return discussionId;
	}

	public int getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		this.updatedTime = updatedTime;
	}
	
	/**
	 * Returns the raw int, not a boolean.
	 */
	public int isBlocked() {
		return blocked;
	} 

	public void setBlock(int blocked) {
		this.blocked = blocked;
	}

}
