/*
 * Process-wide holder for the signed-in user's data, kept in the private preferences file
 * user_logistics and mirrored into one cached UserInfo. init must supply a Context before anything
 * else. checkPreferences opens the file lazily on first use. Without a Context, the getters fall
 * back to false, -1 or null, while the setters throw. storeUserInfo writes the profile and marks
 * the user logged in, and getUserInfo and getUserId read it back into the cache.
 */
package com.melteno.shandianxia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melteno.shandianxia.mode.data.UserInfo;

/**
 * 用户的信息: (该类在内存中保持一份UserInfo)
 * 1.可以保存到本地文件
 * 2.也可以从上次保存的地方读取
 * 3.保存用户的登录及在线状态
 */
public class UserConfig {
	
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static UserConfig INSTANCE;
	
	public static final String KEY_USERID = "key_userid";
	public static final String KEY_SECRET = "key_secret";
	public static final String KEY_USER_ICON_URL = "key_user_icon_url";
	public static final String KEY_LOGIN_STATUS = "key_login_status";
	public static final String KEY_IS_USER_ONLINE = "key_is_user_online";

	public static final String KEY_USER_ID = "key_user_id";
	public static final String KEY_MOBILE = "key_mobile";
	public static final String KEY_USER_NICK = "key_user_nick";
	public static final String KEY_USER_AVATAR = "key_user_avatar";
	public static final String KEY_NEED_UPDATE_USER_ICON = "need_update_user_icon";
	public static final String KEY_USER_REAL_NAME = "key_user_real_name";
	public static final String KEY_USER_LEVEL = "key_user_level";
	public static final String KEY_USER_CARD_END_TIME = "key_user_card_end_time";
	public static final String KEY_USER_CARD = "key_user_card";
	public static final String KEY_USER_CITY = "key_user_city";
	public static final String KEY_USER_ICON_FILE_PATH = "user_icon_file_path";
	
	private static final String PREFERENCE_USER_LOGISTICS = "user_logistics";

	private UserInfo mUserInfo;
	private SharedPreferences mPreferences;
	private Context mContext;

	public static UserConfig getInstance(){
		if(INSTANCE == null) 
			INSTANCE = new UserConfig();
		return INSTANCE;
	}
	
	public void init(Context context){
		this.mContext = context;
	}
	
	/**
	 * 查看该用户是否在线
	 */
	public boolean getOnlineStatus(){
		return checkPreferences() ? mPreferences.getBoolean(KEY_IS_USER_ONLINE, false) : false;
	}
	
	/**
	 * 设置该用户的在线状态
	 */
	public void setOnlineStatus(boolean status){
		// Like the getters, this opens the preferences on first use; without init it throws.
		checkPreferences();
		mPreferences.edit().putBoolean(KEY_IS_USER_ONLINE, status).commit();
	}
	
	/**
	 * 获取用户的登录状态
	 */
	public boolean getLoginStatus(){
		return checkPreferences() ? mPreferences.getBoolean(KEY_LOGIN_STATUS, false) : false;
	}
	
	/**
	 * 设置用户的登录状态
	 */
	public void setLoginStatus(boolean status){
		checkPreferences();
		mPreferences.edit().putBoolean(KEY_LOGIN_STATUS, status).commit();
	}
	
	/**
	 * Returns the stored id, or -1 when no id is stored or there is no Context. The first call
	 * fills the whole cache through getUserInfo, and later calls refresh only the id. After
	 * removeUserInfo this therefore returns -1, even though the cached object keeps its other
	 * fields.
	 */
	public int getUserId() {
		if (checkPreferences()) {
			if (mUserInfo == null) {
				mUserInfo = getUserInfo();
			} else {
				mUserInfo.setUserId(mPreferences.getInt(KEY_USER_ID, -1));
			}
			return mUserInfo.getUserId();
		}
		return -1;
	}

	/**
	 * 保存用户头像文件地址并且告诉系统不用去更新用户的头像了
	 */
	public void saveUserIconFileName(String fileName) {
		// Marks the icon as current by clearing the need-update flag in the same commit that saves
		// the path.
		checkPreferences();
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(KEY_USER_ICON_FILE_PATH, fileName);
		editor.putBoolean(KEY_NEED_UPDATE_USER_ICON, false);
		editor.commit();
	}

	/**
	 * 储存用户的数据
	 */
	public void storeUserInfo(UserInfo userInfo) {
		// Without a Context nothing is written and no error is raised.
		if (checkPreferences()) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(KEY_USER_ID, userInfo.getUserId());
			editor.putString(KEY_USER_NICK, userInfo.getUserNick());
			editor.putString(KEY_USER_AVATAR, userInfo.getAvatar());
			editor.putString(KEY_MOBILE, userInfo.getMobile());
			editor.putString(KEY_USER_REAL_NAME, userInfo.getRealName());
			editor.putString(KEY_USER_ICON_FILE_PATH, userInfo.getUserIconFilePath());
			editor.putString(KEY_USER_CARD, userInfo.getCard());
			editor.putString(KEY_USER_CARD_END_TIME, userInfo.getCardEndTime());
			editor.putString(KEY_USER_CITY, userInfo.getCity());
			editor.putBoolean(KEY_NEED_UPDATE_USER_ICON,
					userInfo.isNeedUpdateUserIcon());
			// Storing a profile also sets the login flag to true in the same commit.
			editor.putBoolean(KEY_LOGIN_STATUS, true);
			// 用户头像地址由图片服务器地址和服务端传来的AVATAR拼接而成，没有头像时不存
			String userIconUrl = userInfo.getAvatar() == null || userInfo.getAvatar().isEmpty() ? null : "http://imgsize.app.example/img/" + userInfo.getAvatar();
			// An absent or empty avatar stores null, which removes any earlier icon URL from the
			// preferences.
			editor.putString(KEY_USER_ICON_URL, userIconUrl);
			editor.commit();
		}
	}

	/**
	 * 移除该用户的ID
	 */
	public void removeUserInfo() {
		if (checkPreferences()) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// Only the id is removed; the login status and the other profile fields stay, and
			// getUserId then reports -1.
			editor.remove(KEY_USER_ID);
			editor.commit();
		}
	}

	/**
	 * 获取当前用户的信息
	 */
	public UserInfo getUserInfo() {
		if (checkPreferences()) {
			if (mUserInfo == null) {
				// The same UserInfo object is reused and overwritten in place, so every caller
				// holding it sees each refresh.
				mUserInfo = new UserInfo();
			}
			// Defaults for missing keys: -1 for the id, 0 for the level, false for the icon flag
			// and null for the text fields.
			mUserInfo.setUserId(mPreferences.getInt(KEY_USER_ID, -1));
			mUserInfo.setUserNick(mPreferences.getString(KEY_USER_NICK, null));
			mUserInfo.setAvatar(mPreferences.getString(KEY_USER_AVATAR, null));
			mUserInfo.setUserIconUrl(mPreferences.getString(
					KEY_USER_ICON_URL, null));
			mUserInfo.setCard(mPreferences.getString(KEY_USER_CARD, null));
			mUserInfo.setCardEndTime(mPreferences.getString(
					KEY_USER_CARD_END_TIME, null));
			mUserInfo.setRealName(mPreferences.getString(KEY_USER_REAL_NAME,
					null));
			mUserInfo.setMobile(mPreferences.getString(KEY_MOBILE, null));
			mUserInfo.setLevel(mPreferences.getInt(KEY_USER_LEVEL, 0));
			mUserInfo.setNeedUpdateUserIcon(mPreferences.getBoolean(
					KEY_NEED_UPDATE_USER_ICON, false));
			mUserInfo.setUserIconFilePath(mPreferences.getString(
					KEY_USER_ICON_FILE_PATH, null));
			mUserInfo.setCity(mPreferences.getString(KEY_USER_CITY, null));
			return mUserInfo;
		}
		return null;
	}

	/**
	 * True once a Context exists; the first call that returns true opens the preferences file and
	 * caches it in mPreferences.
	 */
	private boolean checkPreferences() {
		if (mContext == null) {
			return false;
		}
		if (mPreferences == null) {
			mPreferences = mContext.getSharedPreferences(
					PREFERENCE_USER_LOGISTICS, Context.MODE_PRIVATE);
		}
		return true;
	}
}
