/*
 * Carries one meeting invitation: meeting ID, inviter account, extension text and a time in
 * seconds. It converts to and from a JSON object using the keys meetingid, srcname, extension and
 * time. It also implements Parcelable so it can travel through Android Parcels. The constructor is
 * package-private, so code outside the package gets instances from parseJson or CREATOR.
 */
package com.calvodor.multiVoice;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RKCloudMeetingInvitedInfoBean implements Parcelable {
    // 与会-日程ID
    String meetingId;
    // 发起者账号
    String srcAccount;
    // 日程附带信息
    String extension;
    // 接收或取消时间，单位秒
    long time;

    /***
     * 获取与会ID
     *
     * @return
     */
    public String getMeetingId() {
        return meetingId;
    }

    /**
     * 获取邀请者账号
     *
     * @return
     */
    public String getInvitorAccount() {
        return srcAccount;
    }

    /**
     * 获取日程附带信息
     *
     * @return
     */
    public String getExtension() {
        return extension;
    }

    /**
     * 获取邀请时间，单位秒
     *
     * @return
     */
    public long getTime() {
        return time;
    }

    /**
     * Writes the same keys that parseJson reads, so a string produced here parses back to the same
     * four fields; returns an empty string if a JSONException is thrown.
     */
    public String toJson() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("meetingid", meetingId);
            jsonObj.put("srcname", srcAccount);
            jsonObj.put("extension", extension);
            jsonObj.put("time", time);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null instead of throwing when the text is not valid JSON or lacks meetingid, srcname
     * or extension. A missing time is filled with the current time in whole seconds, because
     * integer division drops the milliseconds: 12,345 ms gives 12.
     */
    public static RKCloudMeetingInvitedInfoBean parseJson(String json) {

        try {
            JSONObject jsonObj = new JSONObject(json);
            RKCloudMeetingInvitedInfoBean obj = new RKCloudMeetingInvitedInfoBean();
            obj.meetingId = jsonObj.getString("meetingid");
            obj.srcAccount = jsonObj.getString("srcname");
            obj.extension = jsonObj.getString("extension");
            obj.time = jsonObj.has("time") ? jsonObj.getLong("time") : System.currentTimeMillis() / 1000;
            return obj;

        } catch (Exception e) {
            return null;
        }
    }

    RKCloudMeetingInvitedInfoBean() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in createFromParcel exactly (meetingId,
     * srcAccount, extension, then time), or the fields come back shifted.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meetingId);
        dest.writeString(srcAccount);
        dest.writeString(extension);
        dest.writeLong(time);
    }

    public static final Creator<RKCloudMeetingInvitedInfoBean> CREATOR = new Creator<RKCloudMeetingInvitedInfoBean>() {

        @Override
        public RKCloudMeetingInvitedInfoBean[] newArray(int size) {
            return new RKCloudMeetingInvitedInfoBean[size];
        }

        @Override
        public RKCloudMeetingInvitedInfoBean createFromParcel(Parcel source) {
            RKCloudMeetingInvitedInfoBean obj = new RKCloudMeetingInvitedInfoBean();
            obj.meetingId = source.readString();
            obj.srcAccount = source.readString();
            obj.extension = source.readString();
            obj.time = source.readLong();

            return obj;
        }
    };
}
