/*
 * Keeps the app's per-user settings and session state in one private SharedPreferences file, with
 * a typed getter and setter for each value. A single instance is built on the first getInstance
 * call and reused. Getters read through the shared SharedPreferences object; each setter writes
 * through one Editor kept for the object's lifetime and commits at once, so the value is on disk
 * before the setter returns. Keys come from the nested enum's constant names. Getters fall back to
 * fixed defaults when a key is absent, including after clearPreferences wipes the file.
 */
package com.cyvevik.apppreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

public class AppPreferences {
    /**
     * Name of the preferences file on the device; changing it points every accessor at a new,
     * empty file, so values saved earlier would no longer be read.
     */
    private static final String SHARED_PREFERENCE_NAME = "PinMsgSharedPrefernce";
    /**
     * Holds the one instance handed out by getInstance; it stays null until the first call.
     */
    public static AppPreferences sAppPreference;
    private SharedPreferences mPreferences;
    /**
     * Editor obtained once in the constructor and reused by every setter; pending changes
     * accumulate in it until a commit writes them.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Each constant's name, via toString, is the literal key string in the file; for example,
     * userId is stored under "userId". Renaming a constant changes its key, so data saved under
     * the old name stops being read.
     */
    enum SharedPreferncesKeys {
        userId, userPin, currentScreen, verificationCode, name, number, email, countryCode, countryName, newPhoneNumber, contactBookUpdated, lastContactSyncTime,
        photo, statusPost, syncedWithServer, lastPinContactSyncTime, userRequest, saveAllPhoneNumberMethodCalled, isLoginCompleted, wifiActive, isRegistered, isRegisteredXmpp, notificationSound, passcodeStage, isPasscodeActive, passCode, loginDate, pendingUserList, groupsCount, broadcastOrGroup, lastGroupCreated, isCallBackNewGroup, isFirstGroupMsgShown, showInNearBy,user_friends
    }

    /**
     * Private so that instances only come from getInstance; MODE_PRIVATE keeps the file to this
     * app.
     */
    private AppPreferences(Context ctx) {
        mPreferences = ctx.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * The context is used only on the first call, when the instance is built; later calls return
     * the existing instance and ignore the argument.
     */
    public static AppPreferences getInstance(Context ctx) {
        if (sAppPreference == null) {
            sAppPreference = new AppPreferences(ctx);
        }
        return sAppPreference;
    }

    public int getGroupsCount() {
        // Returns 0 when no count has been stored yet.
        return mPreferences.getInt(SharedPreferncesKeys.groupsCount.toString(), 0);
    }

    /**
     * Stores the given value as is, which may be negative; only decrementGroupsCount clamps at
     * zero.
     */
    public void setGroupCount(int groupCount) {
        mEditor.putInt(SharedPreferncesKeys.groupsCount.toString(), groupCount);
        mEditor.commit();
    }

    /**
     * The read, add one, write sequence runs under the instance lock, so two concurrent increments
     * or decrements cannot read the same value and lose an update. At Integer.MAX_VALUE the
     * addition wraps to Integer.MIN_VALUE, as Java int arithmetic does.
     */
    public synchronized void incrementGroupsCount() {
        int gotGroupCount = getGroupsCount();
        gotGroupCount++;
        mEditor.putInt(SharedPreferncesKeys.groupsCount.toString(), gotGroupCount);
        mEditor.commit();
    }

    /**
     * Same read-modify-write under the lock, clamped at zero: a stored 3 becomes 2, while a stored
     * 0 would become -1 and is saved as 0 instead.
     */
    public synchronized void decrementGroupsCount() {
        int gotGroupCount = getGroupsCount();
        gotGroupCount--;
        if (gotGroupCount < 0) {
            gotGroupCount = 0;
        }
        mEditor.putInt(SharedPreferncesKeys.groupsCount.toString(), gotGroupCount);
        mEditor.commit();
    }

    public long getUserId() {
        // Returns 0 when no id has been stored, so an unset id reads the same as an id of 0.
        return mPreferences.getLong(SharedPreferncesKeys.userId.toString(), 0);
    }

    public void setUserId(long userId) {
        mEditor.putLong(SharedPreferncesKeys.userId.toString(), userId);
        mEditor.commit();
    }

    public int getCurrentScreen() {
        return mPreferences.getInt(SharedPreferncesKeys.currentScreen.toString(), 0);
    }

    public void setCurrentScreen(int currentScreenId) {
        mEditor.putInt(SharedPreferncesKeys.currentScreen.toString(), currentScreenId);
        mEditor.commit();
    }

    /**
     * Returns null when no PIN was stored; passing null to setUserPin removes the key under the
     * Editor contract, so this returns null again.
     */
    public String getUserPin() {
        return mPreferences.getString(SharedPreferncesKeys.userPin.toString(), null);
    }

    public void setUserPin(String userPin) {
        mEditor.putString(SharedPreferncesKeys.userPin.toString(), userPin);
        mEditor.commit();
    }

    /**
     * Reads the value stored under the verificationCode key; returns 0 when none was set.
     */
    public int getValidationCode() {
        return mPreferences.getInt(SharedPreferncesKeys.verificationCode.toString(), 0);
    }

    public void setValidationCode(int verificationCode) {
        mEditor.putInt(SharedPreferncesKeys.verificationCode.toString(), verificationCode);
        mEditor.commit();
    }

    public String getName() {
        return mPreferences.getString(SharedPreferncesKeys.name.toString(), null);
    }

    public void setName(String name) {
        mEditor.putString(SharedPreferncesKeys.name.toString(), name);
        mEditor.commit();
    }

    public String getNumber() {
        return mPreferences.getString(SharedPreferncesKeys.number.toString(), null);
    }

    public void setNumber(String number) {
        mEditor.putString(SharedPreferncesKeys.number.toString(), number);
        mEditor.commit();
    }

    public String getEmail() {
        return mPreferences.getString(SharedPreferncesKeys.email.toString(), null);
    }

    public void setEmail(String email) {
        mEditor.putString(SharedPreferncesKeys.email.toString(), email);
        mEditor.commit();
    }

    public void setCountryCode(String countryCode) {
        mEditor.putString(SharedPreferncesKeys.countryCode.toString(), countryCode);
        mEditor.commit();
    }

    public String getCountryCode() {
        return mPreferences.getString(SharedPreferncesKeys.countryCode.toString(), null);
    }

    public void setCountryName(String countryName) {
        mEditor.putString(SharedPreferncesKeys.countryName.toString(), countryName);
        mEditor.commit();
    }

    public String getCountryName() {
        return mPreferences.getString(SharedPreferncesKeys.countryName.toString(), null);
    }

    public void setNewPhoneNumber(String newPhoneNumber) {
        mEditor.putString(SharedPreferncesKeys.newPhoneNumber.toString(), newPhoneNumber);
        mEditor.commit();
    }

    public String getNewPhoneNumber() {
        return mPreferences.getString(SharedPreferncesKeys.newPhoneNumber.toString(), null);
    }

    /**
     * Writes 0 for the XMPP registration flag, then clears every key in the file and commits. The
     * clear also removes that flag, so afterwards each getter returns its default:
     * getRegisteredXMPP gives 0, isContactBookUpdated gives true and getNotificationStatus gives
     * 2.
     */
    public void clearPreferences() {
        setRegisteredXMPP(0);
        mEditor.clear().commit();
    }

    /**
     * Defaults to true, so a fresh install or a cleared file reports the contact book as updated.
     */
    public boolean isContactBookUpdated() {
        return mPreferences.getBoolean(SharedPreferncesKeys.contactBookUpdated.toString(), true);
    }

    public void setContactBookUpdated(boolean isContactBookUpdated) {
        mEditor.putBoolean(SharedPreferncesKeys.contactBookUpdated.toString(), isContactBookUpdated);
        mEditor.commit();
    }

    public void setSyncedWithServer(boolean isSyncedWithServer) {
        mEditor.putBoolean(SharedPreferncesKeys.syncedWithServer.toString(), isSyncedWithServer);
        mEditor.commit();
    }

    public boolean isSyncedWithServer() {
        return mPreferences.getBoolean(SharedPreferncesKeys.syncedWithServer.toString(), false);
    }

    public long getLastContactSyncTime() {
        // Returns 0 when no sync time has been stored; getLastPinContactSyncTime follows the same
        // rule for its own key.
        return mPreferences.getLong(SharedPreferncesKeys.lastContactSyncTime.toString(), 0);
    }

    public void setLastContactSyncTime(long value) {
        mEditor.putLong(SharedPreferncesKeys.lastContactSyncTime.toString(), value);
        mEditor.commit();
    }

    public long getLastPinContactSyncTime() {
        return mPreferences.getLong(SharedPreferncesKeys.lastPinContactSyncTime.toString(), 0);
    }

    public void setLastPinContactSyncTime(long value) {
        mEditor.putLong(SharedPreferncesKeys.lastPinContactSyncTime.toString(), value);
        mEditor.commit();
    }

    /**
     * Null is turned into an empty string before storing, so after setUserPhoto(null) the getter
     * returns "" rather than null. Null comes back only when no photo was ever stored or after
     * clearPreferences.
     */
    public void setUserPhoto(String photo) {
        if (photo == null) {
            photo = "";
        }
        mEditor.putString(SharedPreferncesKeys.photo.toString(), photo);
        mEditor.commit();
    }

    public String getUserPhoto() {
        return mPreferences.getString(SharedPreferncesKeys.photo.toString(), null);
    }

    public void setStatusPost(String statusPost) {
        mEditor.putString(SharedPreferncesKeys.statusPost.toString(), statusPost);
        mEditor.commit();
    }

    public String getStatusPost() {
        return mPreferences.getString(SharedPreferncesKeys.statusPost.toString(), null);
    }

    public void setUserRequestCount(int count) {
        mEditor.putInt(SharedPreferncesKeys.userRequest.toString(), count);
        mEditor.commit();
    }

    public int getUserRequestCount() {
        return mPreferences.getInt(SharedPreferncesKeys.userRequest.toString(), 0);
    }

    public void setSaveAllPhoneNumberMethodRunning(boolean save) {
        mEditor.putBoolean(SharedPreferncesKeys.saveAllPhoneNumberMethodCalled.toString(), save);
        mEditor.commit();
    }

    public boolean isSaveAllPhoneNumberMethodCalled() {
        return mPreferences.getBoolean(SharedPreferncesKeys.saveAllPhoneNumberMethodCalled.toString(), false);
    }

    public void setLoginCompleted(boolean loginCompleted) {
        mEditor.putBoolean(SharedPreferncesKeys.isLoginCompleted.toString(), loginCompleted);
        mEditor.commit();
    }

    public boolean isLoginCompleted() {
        return mPreferences.getBoolean(SharedPreferncesKeys.isLoginCompleted.toString(), false);
    }

    public void setWifiDownloadStatus(boolean status) {
        mEditor.putBoolean(SharedPreferncesKeys.wifiActive.toString(), status);
        mEditor.commit();
    }

        /**
         * Returns null when no friend set has ever been written; after any addFriend or
         * removeFriend call it returns a set, possibly empty. SharedPreferences requires that the
         * returned set not be modified, which is why the add and remove methods build a copy.
         */
        public Set<String> getUserFriends() {
            return mPreferences.getStringSet(SharedPreferncesKeys.user_friends.toString(), null);
        }

        /**
         * A null uid is ignored and nothing is written. Adding an id that is already present
         * leaves the contents unchanged, because it is a set, but the set is still rewritten and
         * committed.
         */
        public void addFriend(String uid) {
            if (uid != null) {
              Set<String> storedFriends= getUserFriends();
                // A fresh set, so the instance returned by getStringSet is never mutated; the
                // stored entries are copied in first, then the new id is added.
                LinkedHashSet<String> newFriendsList =new LinkedHashSet<>() ;
                if(storedFriends!=null){
                    for (String id:storedFriends){
                        newFriendsList.add(id);
                    }
                }

                newFriendsList.add(uid);
                mEditor.putStringSet(SharedPreferncesKeys.user_friends.toString(), newFriendsList);
                mEditor.commit();
            }
        }

        /**
         * A null uid is ignored. Every stored id other than uid is copied to a new set and written
         * back. If uid was absent, the contents stay the same; if nothing was stored, an empty set
         * is written, so getUserFriends then returns an empty set instead of null.
         */
        public void removeFriend(String uid) {
            if (uid != null) {
                Set<String> storedFriends= getUserFriends();
                LinkedHashSet<String> newFriendsList =new LinkedHashSet<>() ;
                if(storedFriends!=null){
                    for (String id:storedFriends) {
                        if (!id.equals(uid)) {
                            newFriendsList.add(id);
                        }
                    }
                }

                mEditor.putStringSet(SharedPreferncesKeys.user_friends.toString(), newFriendsList);
                mEditor.commit();
            }
        }


        public boolean getWifiDownloadStatus() {
        // Defaults to true when the wifiActive key was never written.
        return mPreferences.getBoolean(SharedPreferncesKeys.wifiActive.toString(), true);
    }

    public boolean isRegistered() {
        return mPreferences.getBoolean(SharedPreferncesKeys.isRegistered.toString(), false);
    }

    public void setRegistered(boolean isRegistered) {
        mEditor.putBoolean(SharedPreferncesKeys.isRegistered.toString(), isRegistered);
        mEditor.commit();
    }

    /**
     * Stored as an int rather than a boolean; returns 0 when absent, which is also what
     * clearPreferences leaves.
     */
    public int getRegisteredXMPP() {
        return mPreferences.getInt(SharedPreferncesKeys.isRegisteredXmpp.toString(), 0);
    }

    public void setRegisteredXMPP(int isRegisteredXMPP) {
        mEditor.putInt(SharedPreferncesKeys.isRegisteredXmpp.toString(), isRegisteredXMPP);
        mEditor.commit();
    }

    public int getpasscodeStage() {
        return mPreferences.getInt(SharedPreferncesKeys.passcodeStage.toString(), 0);
    }

    public void setpasscodeStage(int stage) {
        mEditor.putInt(SharedPreferncesKeys.passcodeStage.toString(), stage);
        mEditor.commit();
    }

    public int getNotificationStatus() {
        // Defaults to 2 when nothing was stored, unlike the other int getters, which default to 0.
        return (mPreferences.getInt(SharedPreferncesKeys.notificationSound.toString(), 2));
    }

    public void setNotificationStatus(int status) {
        mEditor.putInt(SharedPreferncesKeys.notificationSound.toString(), status);
        mEditor.commit();
    }

    public boolean ispasscodeActive() {
        return mPreferences.getBoolean(SharedPreferncesKeys.isPasscodeActive.toString(), false);
    }

    public void setPasscodeState(boolean isActive) {
        mEditor.putBoolean(SharedPreferncesKeys.isPasscodeActive.toString(), isActive);
        mEditor.commit();
    }

    public void setPassCode(String passCode) {
        mEditor.putString(SharedPreferncesKeys.passCode.toString(), passCode);
        mEditor.commit();
    }

    public String getPasscode() {
        // Returns null until setPassCode stores a value.
        return mPreferences.getString(SharedPreferncesKeys.passCode.toString(), null);
    }

    public void setLoginDate(String loginDate) {
        mEditor.putString(SharedPreferncesKeys.loginDate.toString(), loginDate);
        mEditor.commit();
    }

    public String getLoginDate() {
        return mPreferences.getString(SharedPreferncesKeys.loginDate.toString(), null);
    }

    public void setPendingList(String listitem) {
        mEditor.putString(SharedPreferncesKeys.pendingUserList.toString(), listitem);
        mEditor.commit();
    }

    public String getPendinglist() {
        return mPreferences.getString(SharedPreferncesKeys.pendingUserList.toString(), null);
    }

    public void setgroupOrBroacastStatus(String status) {
        mEditor.putString(SharedPreferncesKeys.broadcastOrGroup.toString(), status);
        mEditor.commit();
    }

    public String getgroupOrBroacastStatus() {
        return mPreferences.getString(SharedPreferncesKeys.broadcastOrGroup.toString(), null);
    }

    public void setlastGroupName(String groupName) {
        mEditor.putString(SharedPreferncesKeys.lastGroupCreated.toString(), groupName);
        mEditor.commit();
    }

    public String getlastGroupName() {
        return mPreferences.getString(SharedPreferncesKeys.lastGroupCreated.toString(), null);
    }

    public void setIscallBacknewGroup(boolean flag) {
        mEditor.putBoolean(SharedPreferncesKeys.isCallBackNewGroup.toString(), flag);
        mEditor.commit();
    }

    public boolean getIsCallBackNewGroup() {
        return mPreferences.getBoolean(SharedPreferncesKeys.isCallBackNewGroup.toString(), false);
    }

    public void setIsFirstGroup(boolean flag) {
        mEditor.putBoolean(SharedPreferncesKeys.isFirstGroupMsgShown.toString(), flag);
        mEditor.commit();
    }

    /**
     * Defaults to true, so the flag reads as set until setIsFirstGroup(false) is stored.
     */
    public boolean getIsFirstGroup() {
        return mPreferences.getBoolean(SharedPreferncesKeys.isFirstGroupMsgShown.toString(), true);
    }

    public void setIsNearByshow(boolean flag) {
        mEditor.putBoolean(SharedPreferncesKeys.showInNearBy.toString(), flag);
        mEditor.commit();
    }

    public boolean getIsNearByshow() {
        // Defaults to true when the showInNearBy key was never written.
        return mPreferences.getBoolean(SharedPreferncesKeys.showInNearBy.toString(), true);
    }
}
