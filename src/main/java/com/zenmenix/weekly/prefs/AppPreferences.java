/*
 * Stores user, login, magazine and setting values in one private SharedPreferences file, behind a
 * single shared instance. getInstance must run first, because it creates the static preferences
 * and editor that every other method uses. Reads return a fixed default when a key is absent,
 * mostly an empty string or "0". String writes go through putValue, which turns null and "null"
 * into an empty string and commits at once; boolean, long and magazine writes use the editor
 * directly. pushInfo is held in memory only and is never written to the file.
 */
package com.zenmenix.weekly.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmenix.weekly.ZenmenixWeekly;
import com.zenmenix.weekly.entity.MagazinesListBean;
import com.zenmenix.weekly.entity.PushInfo;

public class AppPreferences {

    /**
     * Set in getInstance and used by every read; calling a getter before getInstance throws
     * NullPointerException.
     */
    private static SharedPreferences preferences = null;
    /**
     * One editor is reused for all writes, and each setter commits its own change.
     */
    private static SharedPreferences.Editor editor;
    private static AppPreferences preference = null;
    private static Context context;
    /**
     * Guards the creation of both preferences and the instance in getInstance.
     */
    private static Object LOCK = new Object();
    private PushInfo pushInfo;

	/**
     * Key Of Preference
     */
    private String codeKey = "code_1.0.8"; // code
    /**
     * Changing any key string here leaves the old value unreachable, so its getter returns the
     * default.
     */
    private String nickNameKey = "nick_name_1.0.8";// 昵称
    private String emailKey = "email_1.0.8";// 邮箱
    private String mobileKey = "mobile_1.0.8";// 手机号
    private String uidKey = "uid_1.0.8";// 用户唯一标识
    private String avatarKey = "avatar_1.0.8";// 用户头像
    private String typeKey = "type_1.0.8";// 登录方式
    private String weiboIdKey = "weibo_id_1.0.8";// 新浪微博id

    private String firstLoginKey = "first_login";
    private String fontSizeKey = "font_size";
    private String autoPushNewsKey = "auto_push_news";
    private String autoPushNewsIdKey = "auto_push_news_id";
    private String pushTimeKey = "push_time";
    private String wifiStateKey = "wifi_state";
    private String firstUseKey = "first_use_1.0.4";

    private String isUpdatedKey = "is_updated";

    /** The key for publication time. */
    private String publicationTimeKey = "publication_time";
    private String loginTimeKey = "login_time";
    private String deviceKey = "device";
    private String appInfoKey = "app_info";

    private String stageNumberKey = "stage_number";
    private String magazineIdKey = "magazine_id";
    private String magazineTitleKey = "magazine_title";
    private String magazinePowerKey = "magazine_power";
    private String magazineIsFreeKey = "magazine_isfree";

    private final String channelKey = "channel";;
    private String firstPageFreshTimeKey = "first_page_fresh_time";

    private final String stateKey = "state";

    /**
     * Creates the shared file and editor once, then the single instance. The file is named
     * "ZenmenixWeekly" and is private to the app.
     */
    public static AppPreferences getInstance() {

        context = ZenmenixWeekly.getInstance();

        // The outer check skips locking once the file is open, and the check inside the lock stops
        // two threads from both creating it. The same pattern then creates the single instance.
        if (preferences == null) {
            synchronized (LOCK) {
                if (preferences == null) {
                    preferences = context.getSharedPreferences("ZenmenixWeekly",
                            Context.MODE_PRIVATE);
                    editor = preferences.edit();
                }
            }
        }
        if (preference == null) {
            synchronized (LOCK) {
                if (preference == null) {
                    preference = new AppPreferences();
                }
            }
        }
        return preference;
    }

    /**
     * 消息数据
     * @return
     */
    public PushInfo getPushInfo()
    {
    	return pushInfo;
    }
    public void setPushInfo( PushInfo pushInfo)
    {
    	this.pushInfo=pushInfo;
    }
    
    /**
     * Returns an empty string for an absent key; setPref shares putValue's null handling.
     */
    protected String getPref(String key) {
        return (preferences.getString(key, ""));
    }

    protected void setPref(String key, String value) {
        putValue(key, value);
    }
    
    /**
     * Get channel
     * 
     * @return
     */
    public String getChannel() {
        return preferences.getString(channelKey, "");
    }

    /**
     * Set channel
     * 
     * @param channelName
     */
    public void setChannel(String channelName) {
    	putValue(channelKey, channelName);
    }    

    /**
     * Removes every key in the file, not just login data. Afterwards isFirstUse and isAutoPushNews
     * read true and getFontSize reads 2 again.
     */
    public void clear() {
        if (editor != null) {
            editor.clear()
                    .commit();
        }
    }

    /**
     * Get Email
     * 
     * @return
     */
    public String getEmail() {
        return preferences.getString(emailKey, "");
    }

    /**
     * Set Email
     * 
     * @param email
     */
    public void setEmail(String email) {
    	putValue(emailKey, email);
    }
    
    /**
     * Get mobile
     * 
     * @return
     */
    public String getMobile() {
        return preferences.getString(mobileKey, "");
    }

    /**
     * Set mobile
     * 
     * @param mobile
     */
    public void setMobile(String mobile) {
    	putValue(mobileKey, mobile);
    }
    
    /**
     * Get code
     * 
     * @return
     */
    public String getCode() {
        return preferences.getString(codeKey, "");
    }

    /**
     * Set code
     * 
     * @param code
     */
    public void setCode(String code) {
    	putValue(codeKey, code);
    }
    
    /**
     * Get nick name
     * 
     * @return
     */
    public String getNickName() {
        return preferences.getString(nickNameKey, "");
    }

    /**
     * Set nick name
     * 
     * @param nickName
     */
    public void setNickName(String nickName) {
    	putValue(nickNameKey, nickName);
    }
    
    /**
     * Get uid
     * 
     * @return
     */
    public String getUid() {
        return preferences.getString(uidKey, "");
    }
    
    
    /**
     * Set uid
     * 
     * @param uid
     */
    public void setUid(String uid) {
    	putValue(uidKey, uid);
    }

    /**
     * Writes empty values instead of removing keys, so the getters return the same empty string as
     * on a new install. Each setter commits separately, giving nine commits. Magazine power and
     * free flag are reset to 0, matching getMagazine's defaults.
     */
    public void clearLoginInfo()
    {
    	setUid("");
    	setEmail("");
    	setMobile("");
    	setNickName("");
    	setCode("");
    	setAvatar("");
    	setType("");
    	setWeiboId("");
    	saveMagazineInfo( "","","","", "0","0");
    }
    
    
    /**
     * Get type
     * 
     * @return
     */
    public String getType() {
        return preferences.getString(typeKey, "");
    }

    /**
     * Set type
     * 
     * @param type
     */
    public void setType(String type) {
    	putValue(typeKey, type);
    }

    /**
     * Set Weibo Id
     * 
     * @param weiboId
     */
    public void setWeiboId(String weiboId) {
    	putValue(weiboIdKey, weiboId);
    }
    
    /**
     * Get Weibo Id
     * 
     * @return
     */
    public String getWeiboId() {
        return preferences.getString(weiboIdKey, "");
    }


    /**
     * Get Avatar
     * 
     * @return
     */
    public String getAvatar() {
        return preferences.getString(avatarKey, "");
    }
    
    
    /**
     * Set Avatar
     * 
     * @param avatar
     */
    public void setAvatar(String avatar) {
    	putValue(avatarKey, avatar);
    }


    /**
     * Get FirstLogin
     * 
     * @return
     */
    public String getFirstLogin() {
        return preferences.getString(firstLoginKey, "");
    }
    
    /**
     * Set FirstLogin
     * 
     * @param firstLogin
     */
    public void setFirstLogin(String firstLogin) {
    	putValue(firstLoginKey, firstLogin);
    }

    /**
     * Get font size ，默认：2
     * 
     * @return
     */
    public String getFontSize() {
        // Font size is stored as a string, with default 2.
        return preferences.getString(fontSizeKey, "2");
    }


    /**
     * Set font size
     * 
     * @param fontSize
     */
    public void setFontSize(String fontSize) {
    	putValue(fontSizeKey, fontSize);
    }
    

    /**
     * Set auto Push News
     * 
     * @param autoPushNews
     */
    public void setAutoPushNews(boolean autoPushNews) {
        // Boolean writes bypass putValue and commit directly.
        editor.putBoolean(autoPushNewsKey, autoPushNews);
        editor.commit();
    }

    /**
     * Is Auto Push News
     * 
     * @return
     */
    public boolean isAutoPushNews() {
        // Push is on by default until it is set to false.
        return preferences.getBoolean(autoPushNewsKey, true);
    }

    /**
     * Set auto Push News Id
     * 
     * @param autoPushNewsId
     */
    public void setAutoPushNewsId(String autoPushNewsId) {
    	putValue(autoPushNewsIdKey, autoPushNewsId);
    }

    /**
     * Get auto Push News Id , 默认：0
     * 
     * @return
     */
    public String getAutoPushNewsId() {
        return preferences.getString(autoPushNewsIdKey, "0");
    }

    /**
     * is WifiState
     * 
     * @return
     */
    public boolean isWifiState() {
        // Reads true when nothing is stored under the wifi key.
        return preferences.getBoolean(wifiStateKey, true);
    }

    /**
     * Set First Use
     * 
     * @param firstUse
     */
    public void setFirstUse(boolean firstUse) {
        editor.putBoolean(firstUseKey, firstUse);
        editor.commit();
    }

    /**
     * Is First Use
     * 
     * @return
     */
    public boolean isFirstUse() {
        return preferences.getBoolean(firstUseKey, true);
    }

    /**
     * Set Push Time
     * 
     * @param pushTime
     */
    public void setPushTime(String pushTime) {
    	putValue(pushTimeKey, pushTime);
    }

    /**
     * Get push Time , 默认：0
     * 
     * @return
     */
    public String getPushTime() {
        return preferences.getString(pushTimeKey, "0");
    }

    
    /**
     * Writes all six magazine keys in one commit, so they change together. Values go straight to
     * the editor without putValue. A null value removes its key, after which getMagazine returns
     * that field's default.
     */
    public void saveMagazineInfo(String publicationTime, String stageNumber,String magazineId, String magazineTitle, String magazinePower, String magazineIsFree)
    {
        editor.putString(publicationTimeKey, publicationTime);
        editor.putString(stageNumberKey, stageNumber);
        editor.putString(magazineIdKey, magazineId);
        editor.putString(magazineTitleKey, magazineTitle);
        editor.putString(magazinePowerKey, magazinePower);
        editor.putString(magazineIsFreeKey, magazineIsFree);
        editor.commit();
    }
    
    public MagazinesListBean getMagazine() {

    	// Defaults match clearLoginInfo: empty strings for the text fields and 0 for power and
    	// isfree.
    	MagazinesListBean bean = new MagazinesListBean();
    	bean.publication_time = preferences.getString(publicationTimeKey, "");
    	bean.stage_number = preferences.getString(stageNumberKey, "");
    	bean.id = preferences.getString(magazineIdKey, "");
    	bean.cover_title = preferences.getString(magazineTitleKey, "");
    	bean.power = preferences.getString(magazinePowerKey, "0");
    	bean.isfree = preferences.getString(magazineIsFreeKey, "0");

    	return bean;
    }    
 
    /**
     * Set public Publication Time
     * 
     * @param publicationTime
     */
    public void setPublicationTime(String publicationTime) {
    	putValue(publicationTimeKey, publicationTime);
    }

    /**
     * Get publication Time , default value is empty.
     * 
     * @return
     */
    public String getPublicationTime() {
        return preferences.getString(publicationTimeKey, "");
    }
    
    /**
     * Set login time
     * 
     * @param loginTime
     */
    public void setLoginTime(String loginTime) {
    	putValue(loginTimeKey, loginTime);
    }

    /**
     * Get login Time , 默认：0
     * 
     * @return
     */
    public String getLoginTime() {
        return preferences.getString(loginTimeKey, "0");
    }

    /**
     * Set device
     * 
     * @param device
     */
    public void setDevice(String device) {
    	putValue(deviceKey, device);
    }

    /**
     * Get device
     * 
     * @return
     */
    public String getDevice() {
        return preferences.getString(deviceKey, "");
    }
    
    /**
     * Set app info
     * 
     */
    public void setAppInfo(String info) {
    	putValue(appInfoKey, info);
    }

    /**
     * Get app info
     * @return
     */
    public String getAppInfo() {
        return preferences.getString(appInfoKey, "");
    }
    
    /**
     * Get device id
     * 
     * @return
     */
    public String getDeviceId() {
        // Uses the literal key device_id rather than a key field, so setDeviceId must use the same
        // string.
        return preferences.getString("device_id", "");
    }

    /**
     * Set device id
     * 
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
    	putValue("device_id", deviceId);
    }
    
    
    public void setFirstPageFreshTime(long time) {
    	editor.putLong(firstPageFreshTimeKey, time);
    	editor.commit();
    }
    
    public long getFirstPageFreshTime() {
        // Returns 0 when no refresh time has been saved.
        return preferences.getLong(firstPageFreshTimeKey, 0);
    }

    public void setState(String state) {
        putValue(stateKey, state);
    }

    public String getState() {
        return preferences.getString(stateKey, "");
    }

    private void putValue(String key, String value)
    {
    	// Null and the literal text null both become empty, so setEmail(null) and setEmail("null")
    	// both make getEmail return an empty string. commit writes synchronously, and its success
    	// value is ignored.
    	if( value == null || "null".equals(value))
    		value = "";
        editor.putString(key, value);
        editor.commit();    	
    }
    
    public void setUpdated(boolean updated) {
        editor.putBoolean(isUpdatedKey, updated);
        editor.commit();
    }

    public boolean isUpdated() {
        // Defaults to false, unlike the other boolean flags here, which default to true.
        return preferences.getBoolean(isUpdatedKey, false);
    }
}
