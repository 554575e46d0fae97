package com.calvodor.chat.interfaces;

/** 联系人信息变化的回调; registered with registerRKCloudContactCallBack. */
public interface RKCloudChatContactCallBack {
}
