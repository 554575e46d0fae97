/*
 * Consumes raw push payloads delivered through RKCloud.MessageCallBack. It parses each one into a
 * ChatPushMsg subtype, applies it to the local chat database through ChatDao, and reports the
 * changes to the listeners held by RKCloudChatMessageManagerImpl. Chat messages (MMS and GMG) are
 * buffered and inserted in batches, and each recognised event type other than GUP first flushes
 * that buffer so earlier messages are stored before the event is applied. Groups whose info is
 * missing or more than ten minutes old are collected in the manager's static mRecordGroupIds
 * during a pass, then synced and cleared once the pass ends. Last, the smallest sequence value
 * seen for each chat is saved for chats that have none stored.
 */
package com.calvodor.chat.impl;

import android.content.ContentValues;
import android.text.TextUtils;

import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.entity.CMG;
import com.calvodor.chat.entity.ChatPushMsg;
import com.calvodor.chat.entity.GMG;
import com.calvodor.chat.entity.GUP;
import com.calvodor.chat.entity.JMG;
import com.calvodor.chat.entity.LMG;
import com.calvodor.chat.entity.MCS;
import com.calvodor.chat.entity.MMS;
import com.calvodor.chat.entity.MRD;
import com.calvodor.chat.entity.MRV;
import com.calvodor.chat.entity.ODR;
import com.calvodor.chat.entity.RevokeMessage;
import com.calvodor.chat.entity.TRG;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理收到的推送消息
 */
public class MessageReceiverProcess implements RKCloud.MessageCallBack {
    /**
     * Tag for RKCloudLog calls, taken from the runtime class's simple name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * DAO that every handler here reads from and writes to.
     */
    private final ChatDao mChatDao;

    /**
     * Manager that builds message objects, holds the listeners and the thumbnail download map, and
     * performs status and unread-count updates.
     */
    private final RKCloudChatMessageManagerImpl rkCloudChatMessageManager;

    /**
     * Both collaborators are dereferenced by the handlers without null checks, so neither may be
     * null.
     */
    MessageReceiverProcess(RKCloudChatMessageManagerImpl rkCloudChatMessageManager, ChatDao mChatDao) {
        this.rkCloudChatMessageManager = rkCloudChatMessageManager;
        this.mChatDao = mChatDao;
    }

    /**
     * Null or empty batches are ignored; otherwise the strings are copied into a new list, so
     * later changes to the caller's list don't affect this pass.
     */
    @Override
    public void onMessageReceive(ArrayList<String> messageList) {
        if (null != messageList && messageList.size() > 0) {
            List<String> lists = new ArrayList<String>();
            lists.addAll(messageList);
            processReceivedMsgs(lists);
        }
    }

    /** 处理所有收到的PUSH消息 */
    private synchronized void processReceivedMsgs(List<String> messagesList) {
        // The method is synchronized, so deliveries on this instance run one pass at a time; this
        // early return only matters for direct calls, since onMessageReceive already filters empty
        // input.
        if (null == messagesList || messagesList.size() == 0) {
            return;
        }

        RKCloudLog.d(TAG, "processReceivedMsgs--begin");
        long startTime = System.currentTimeMillis();

        // Smallest positive sl per chat id in this pass, counted only for pushes that produced a
        // chat message; e.g. sl 7, then 5, then 9 for one chat leaves 5.
        HashMap<String, Long> mChatMinSLMap = new HashMap<String, Long>();
        // Buffer of consecutive MMS/GMG pushes, inserted together instead of one by one.
        List<ChatPushMsg> mmsList = new ArrayList<ChatPushMsg>(messagesList.size());

        for (String json : messagesList) {
            // Unparseable payloads yield null and are dropped without touching the buffer.
            ChatPushMsg pushMsg = ChatPushMsg.build(json);
            if (null == pushMsg) {
                continue;
            }
            // Only pushes that became stored chat messages feed the sl map below.
            boolean isChatMessage = false;

            String type = pushMsg.getType();
            // 打包处理普通、群组消息，提高性能
            if ("MMS".equals(type) || "GMG".equals(type)) {
                mmsList.add(pushMsg);
                isChatMessage = true;
            } else if ("JMG".equals(type)) {
                // Flushing first keeps arrival order: buffered messages are stored before the join
                // notice that follows them.
                processMoreMsgs(mmsList);
                mmsList.clear();
                processJMG((JMG) pushMsg);
                isChatMessage = true;
            } else if ("LMG".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                // Counts as a chat message only when a leave notice was saved; group removals and
                // unknown leave types return false.
                isChatMessage = processLMG((LMG) pushMsg);
            } else if ("GUP".equals(type)) {
                // GUP only queues the group for the end-of-pass sync and leaves the buffer alone,
                // since it writes nothing itself.
                GUP gup = (GUP) pushMsg;
                if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(gup.groupId)) {
                    RKCloudChatMessageManagerImpl.mRecordGroupIds.add(gup.groupId);
                }
            } else if ("MSR".equals(type)) {
                // Flush before revoking, because processMSR looks the target up in the database
                // and would miss a message still sitting in the buffer.
                processMoreMsgs(mmsList);
                mmsList.clear();
                processMSR((RevokeMessage) pushMsg);

            } else if ("CMG".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                processCMG((CMG) pushMsg);
            } else if ("MRV".equals(type)) {
                // MRV, MRD and MCS also look messages up by serial number, so buffered messages
                // must be stored first.
                processMoreMsgs(mmsList);
                mmsList.clear();
                processMRV((MRV) pushMsg);
            } else if ("MRD".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                processMRD((MRD) pushMsg);
            } else if ("MCS".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                processMCS((MCS) pushMsg);
            } else if ("TRG".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                processTRG((TRG) pushMsg);
            } else if ("ODR".equals(type)) {
                processMoreMsgs(mmsList);
                mmsList.clear();
                processODR((ODR) pushMsg);
            }

            // Pushes with an empty chat id or an sl of 0 or less are ignored here.
            if (!TextUtils.isEmpty(pushMsg.chatId) && pushMsg.sl > 0 && isChatMessage) {
                if (!mChatMinSLMap.containsKey(pushMsg.chatId)) {
                    mChatMinSLMap.put(pushMsg.chatId, pushMsg.sl);
                } else if (!(mChatMinSLMap.get(pushMsg.chatId) <= pushMsg.sl)) { // 小于最小值，更新
                    mChatMinSLMap.put(pushMsg.chatId, pushMsg.sl);
                }
            }
        }

        // Stores any messages that came after the last event.
        if (mmsList.size() > 0) {
            processMoreMsgs(mmsList);
        }

        // 最后做同步群组的处理。
        for (String groupId : RKCloudChatMessageManagerImpl.mRecordGroupIds) {
            rkCloudChatMessageManager.syncGroupInfo(groupId);
        }
        RKCloudChatMessageManagerImpl.mRecordGroupIds.clear();

        // 输出总耗时
        RKCloudLog.d(TAG, String.format("processReceivedMsgs--total time=%dms", (System.currentTimeMillis() - startTime)));

        RKCloudLog.d(TAG, "processReceivedMsgs--end");

        if (null == mChatMinSLMap || mChatMinSLMap.size() == 0) {
            return;
        }

        // 更新最小seqLimit
        for (String chatId : mChatMinSLMap.keySet()) {
            // Only chats whose stored sl is 0 are filled; an existing nonzero value is kept even
            // if this pass saw a smaller one.
            long minSL = mChatDao.getChatSl(chatId);
            // 空则新加
            if (0 == minSL) {
                mChatDao.updateChatSl(chatId, mChatMinSLMap.get(chatId));
            }
        }
    }

    /**
     * 处理多条普通消息或群消息
     * @param data
     *            PushMsg列表(MMS和GMG)
     */
    private void processMoreMsgs(List<ChatPushMsg> data) {

        // When the base SDK isn't initialised the buffered pushes are dropped, because callers
        // clear the buffer afterwards regardless.
        if (!rkCloudChatMessageManager.isBaseSDKInit()) {
            RKCloudLog.w(TAG, "processMoreMsgs do nothing , because sdk not init.");
            return;
        }
        if (null == data || data.size() == 0) {
            RKCloudLog.w(TAG, "processMoreMsgs do nothing , because data size was 0.");
            return;
        }

        // A lone message goes through processSingleMsg, which inserts and notifies for that one
        // message.
        if (1 == data.size()) { // 单条消息处理
            ChatPushMsg pushMsgObj = data.get(0);
            RKCloudChatBaseMessage msgObj = null;
            if ("MMS".equals(pushMsgObj.getType())) {
                msgObj = rkCloudChatMessageManager.buildReceivedMMS((MMS) pushMsgObj);
            } else if ("GMG".equals(pushMsgObj.getType())) {
                msgObj = rkCloudChatMessageManager.buildReceivedGMG((GMG) pushMsgObj);
            }
            if (null != msgObj) {
                // buildReceivedMMS and buildReceivedGMG copy the sl already, as for a batch.
                msgObj.sl = pushMsgObj.sl;
                processSingleMsg(msgObj);
            }
            return;
        }
        RKCloudLog.d(TAG, "processMoreMsgs--begin, count=" + data.size());
        // Built messages keyed by chat id, in arrival order within each chat, so the DAO can
        // insert them in one call.
        Map<String, List<RKCloudChatBaseMessage>> groupMsgs = new HashMap<String, List<RKCloudChatBaseMessage>>();

        // Distinct single-chat and group ids in first-seen order, passed to the DAO with the
        // grouped messages.
        List<String> singleChatIds = new ArrayList<String>();
        List<String> groupIds = new ArrayList<String>();

        // Image and video messages with no local thumbnail and no entry in mDownThumbMsgs; their
        // downloads start only after a successful insert.
        List<RKCloudChatBaseMessage> needDownThumbs = new ArrayList<RKCloudChatBaseMessage>();

        RKCloudChatBaseMessage msgObj = null;

        for (ChatPushMsg msg : data) {
            if ("MMS".equals(msg.getType())) {
                msgObj = rkCloudChatMessageManager.buildReceivedMMS((MMS) msg);
            } else if ("GMG".equals(msg.getType())) {
                msgObj = rkCloudChatMessageManager.buildReceivedGMG((GMG) msg);
            }

            // Messages the manager could not build are left out of the insert and the callbacks.
            if (null == msgObj) {
                continue;
            }

            // 暂存会话id
            if ("SINGLE".equals(msgObj.mChatType)) {
                if (!singleChatIds.contains(msgObj.mChatId)) {
                    singleChatIds.add(msgObj.mChatId);
                }
            } else if ("GROUP".equals(msgObj.mChatType)) {
                if (!groupIds.contains(msgObj.mChatId)) {
                    groupIds.add(msgObj.mChatId);
                }
            }

            if (!groupMsgs.containsKey(msgObj.mChatId)) {
                groupMsgs.put(msgObj.mChatId, new ArrayList<RKCloudChatBaseMessage>(data.size()));
            }
            groupMsgs.get(msgObj.mChatId).add(msgObj);

            if (!("IMAGE".equals(msgObj.getType()) || "VIDEO".equals(msgObj.getType()))) {
                continue;
            }
            if (!TextUtils.isEmpty(msgObj.mThumbPath)) {
                continue;
            }
            if (rkCloudChatMessageManager.mDownThumbMsgs.containsKey(msgObj.mMsgSerialNum)) {
                continue;
            }

            needDownThumbs.add(msgObj);
        }

        // 插入到数据库
        long realInsertMsgCount = mChatDao.batchAddChatMsgs(groupMsgs, singleChatIds, groupIds);
        RKCloudLog.d(TAG, "processMoreMsgs--realInsertMsgCount=" + realInsertMsgCount);
        if (realInsertMsgCount <= 0) {
            return;
        }

        // Every chat that received at least one built message.
        Set<String> receivedChatIds = groupMsgs.keySet();

        // 获取数据库最新的会话列表，精确回调
        Map<String, RKCloudChatBaseChat> hasExistChatObjs = mChatDao.queryChatInfosByChatIds(receivedChatIds);

        // 整理回调对象及数据
        Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> returnDatas = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();

        RKCloudChatBaseChat existChatObj;
        for (String chatId : receivedChatIds) {
            // The lookup lowercases the id with Locale.US, so it only matches if the returned map
            // is keyed by lowercase ids.
            existChatObj = hasExistChatObjs.get(chatId.toLowerCase(Locale.US));

            // 收到群消息时，若群不存在||群信息同步时间超期，先同步群信息。
            if (groupIds.contains(chatId)) {
                // Missing groups, and groups last synced at least 600000 ms (ten minutes) ago, are
                // queued; a mInfoLastSyncTime of 0 always counts as stale, since now minus 0 far
                // exceeds 600000.
                if (null == existChatObj || 600000L <= (System
                        .currentTimeMillis() - existChatObj.mInfoLastSyncTime)) {
                    if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(chatId)) {
                        RKCloudChatMessageManagerImpl.mRecordGroupIds.add(chatId);
                    }
                }
            }

            // Chats not found after the insert get no callback, and neither do groups whose
            // mInfoLastSyncTime is 0 or less.
            if (null == existChatObj) {
                continue;
            } else {
                // 迭代会话集中，去掉正在创建中的群
                if ("GROUP".equals(existChatObj.getChatType())) {
                    if (existChatObj.mInfoLastSyncTime <= 0) {
                        continue;
                    }
                }
            }

            if (null == groupMsgs.get(chatId) || groupMsgs.get(chatId).size() == 0) {

            } else {
                // For image messages the extension holds JSON: its ext field becomes the new
                // extension (empty if absent), and width and height fill in the image size. This
                // runs after the batch insert, on the objects handed to the listener.
                for (int i = 0; i < groupMsgs.get(chatId).size(); i++) {
                    if (groupMsgs.get(chatId).get(i) instanceof ImageMessage) {
                        try {
                            JSONObject jo = new JSONObject(groupMsgs.get(chatId).get(i).getExtension());
                            if (!TextUtils.isEmpty(jo.optString("ext"))) {
                                groupMsgs.get(chatId).get(i).mExtension = jo.optString("ext");
                            } else {
                                groupMsgs.get(chatId).get(i).mExtension = "";
                            }
                            // getInt throws when width or height is missing, after mExtension has
                            // already been replaced, and the exception is only printed; an
                            // extension that is not JSON fails in the constructor and leaves the
                            // message unchanged.
                            groupMsgs.get(chatId).get(i).mImageWidth = jo.getInt("width");
                            groupMsgs.get(chatId).get(i).mImageHeight = jo.getInt("height");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The callback map is keyed by the chat object itself, not by its id.
            returnDatas.put(existChatObj, groupMsgs.get(chatId));
        }

        // 开启下载缩略图
        for (RKCloudChatBaseMessage obj : needDownThumbs) {
            // Thumbnail downloads start for every queued message, including those whose chat was
            // left out of the callback.
            rkCloudChatMessageManager.realDownMediaMMS(obj, true, null);
        }

        // 批量消息通知给上层
        if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
            rkCloudChatMessageManager.mReceivedMsgListener.onReceivedMsgs(returnDatas);
        }

        RKCloudLog.d(TAG, "processMoreMsgs--end");
    }

    /** 处理加群消息 */
    private void processJMG(JMG jmg) {
        RKCloudLog.d(TAG, "processJMG--begin");

        // Builds the join notice from the invitee string split by ChatUtils; a null result skips
        // storage, sync marking and callbacks.
        RKCloudChatBaseMessage msgObj = rkCloudChatMessageManager.createJoinEventMsg(jmg.groupId, jmg.inviter, ChatUtils.splitString(jmg.invitees), jmg.time);
        if (null != msgObj) {
            msgObj.sl = jmg.sl;
            // 保存到数据库
            mChatDao.addChatMsg("GROUP", msgObj);

            RKCloudChatBaseChat existChatObj = mChatDao.queryChatBaseInfo(jmg.groupId);
            // 数据库不存在信息，或者同步时间超过规定的时间（10分钟）
            if (null != existChatObj) {
                // Same ten-minute staleness rule as the batch path; a group that is stale is
                // queued but still processed below.
                if (600000L <= (System.currentTimeMillis() - existChatObj.mInfoLastSyncTime)) {
                    if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(jmg.groupId)) {
                        RKCloudChatMessageManagerImpl.mRecordGroupIds.add(jmg.groupId);
                    }
                }

                // 群创建中的时候不做其他操作
                if (existChatObj.mInfoLastSyncTime > 0) {
                    // 更新群最新人数
                    mChatDao.updateGroupUserCount(jmg.groupId, jmg.groupUserCount);

                    // 更新群成员
                    mChatDao.addGroupUsers(jmg.groupId, ChatUtils.splitString(jmg.invitees));
                    // 群信息监听
                    if (null != rkCloudChatMessageManager.mGroupListener) {
                        // Group listeners get the generic change call, then the one with code 4,
                        // then the member-change call; processLMG uses the same sequence.
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(jmg.groupId);
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(jmg.groupId, 4);
                        rkCloudChatMessageManager.mGroupListener.onGroupUsersChanged(jmg.groupId);
                    }

                    // 消息监听
                    if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
                        rkCloudChatMessageManager.mReceivedMsgListener.onReceivedMsg(existChatObj, msgObj);
                    }
                }
            } else { // 不存在群

                // Unknown groups are only queued for sync; the notice has already been stored.
                if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(jmg.groupId)) {
                    RKCloudChatMessageManagerImpl.mRecordGroupIds.add(jmg.groupId);
                }
            }
        }
        RKCloudLog.d(TAG, "processJMG--end");
    }

    /**
     * 退群消息处理
     * 
     * @return 是否保存了一个退群提示消息，true=是；false=否。
     */
    private boolean processLMG(LMG lmg) {
        RKCloudLog.d(TAG, "processLMG--begin");

        // 被踢或者解散群
        if ((2 == lmg.leaveType && lmg.leaver.equalsIgnoreCase(RKCloud.getUserName())) || 3 == lmg.leaveType) {

            RKCloudChatMessageManagerImpl.mRecordGroupIds.remove(lmg.groupId);
            long delResult = mChatDao.clearChatAllInfos(lmg.groupId);
            // onGroupRemoved fires only when clearChatAllInfos reports more than zero removed, so
            // groups that were already absent stay silent.
            if (delResult > 0 && null != rkCloudChatMessageManager.mGroupListener) {
                rkCloudChatMessageManager.mGroupListener.onGroupRemoved(lmg.groupId, lmg.leaveType);
            }
            RKCloudLog.d(TAG, "processLMG--end, reason:kicked from group or group has been dissolved. result=" + delResult);
            return false;
        }

        // 其他成员退出群
        if (1 == lmg.leaveType || 2 == lmg.leaveType) {
            RKCloudChatBaseChat existChatObj = mChatDao.queryChatBaseInfo(lmg.groupId);
            if (null == existChatObj) { // 已经不存在群
                RKCloudChatMessageManagerImpl.mRecordGroupIds.remove(lmg.groupId);
                RKCloudLog.d(TAG, "processLMG--end, reason:group info is not exist.");
                return false;
            }

            // 创建消息体

            RKCloudChatBaseMessage msgObj = rkCloudChatMessageManager.createLeaveEventMsg(lmg.leaveType, lmg.groupId, lmg.leaver, lmg.time);
            // If no notice could be built, nothing is written and false is returned.
            if (null != msgObj) {
                msgObj.sl = lmg.sl;
            } else {
                RKCloudLog.d(TAG, "processLMG--end");
                return false;
            }
            // 保存到数据库
            mChatDao.addChatMsg("GROUP", msgObj);

            // 更新群最新人数并删除退出的成员
            mChatDao.updateGroupUserCount(lmg.groupId, lmg.groupUserCount);
            mChatDao.deleteGroupUsers(lmg.groupId, lmg.leaver);

            // For example, a last sync 700000 ms ago queues the group; 300000 ms ago does not.
            if (600000L <= (System
                    .currentTimeMillis() - existChatObj.mInfoLastSyncTime)) {
                if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(lmg.groupId)) {
                    RKCloudChatMessageManagerImpl.mRecordGroupIds.add(lmg.groupId);
                }
            }

            // 群信息监听
            if (null != rkCloudChatMessageManager.mGroupListener) {
                rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(lmg.groupId);
                rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(lmg.groupId, 4);
                rkCloudChatMessageManager.mGroupListener.onGroupUsersChanged(lmg.groupId);
            }

            // 消息监听
            if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
                rkCloudChatMessageManager.mReceivedMsgListener.onReceivedMsg(existChatObj, msgObj);
            }

            return true;

        } else {
            RKCloudLog.d(TAG, "processLMG--end");
            return false;
        }
    }

    /** 处理修改群组信息 */
    private void processCMG(CMG cmg) {
        RKCloudLog.d(TAG, "processCMG--begin");
        // 修改群名称
        RKCloudChatBaseChat existChatObj = mChatDao.queryChatBaseInfo(cmg.groupId);
        if (null != existChatObj) {// 修改
            // 群创建中的时候不做其他操作
            if (existChatObj.mInfoLastSyncTime > 0) {
                ContentValues cv = new ContentValues();
                // Only a non-empty name or description is written, so an empty value never erases
                // a stored one.
                if (!TextUtils.isEmpty(cmg.groupName)) {
                    cv.put("name", cmg.groupName);
                }

                if (!TextUtils.isEmpty(cmg.groupDescription)) {
                    cv.put("remark", cmg.groupDescription);
                }

                // -1 means no remind change; 0 is stored as 1 and any other value as 0, e.g.
                // remindStatus 2 stores 0.
                if (-1 != cmg.remindStatus) {
                    cv.put("remind_status", cmg.remindStatus == 0 ? 1 : 0);
                }

                // Called even when cv is empty, e.g. for a push that changes nothing.
                mChatDao.updateChatInfo(cmg.groupId, cv);

                // Remind status changes trigger no listener call; a name change passes code 1 and
                // a description change code 2, each after the generic call.
                if (null != rkCloudChatMessageManager.mGroupListener) {
                    if (!TextUtils.isEmpty(cmg.groupName)) {
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(cmg.groupId);
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(cmg.groupId, 1);
                    }

                    if (!TextUtils.isEmpty(cmg.groupDescription)) {
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(cmg.groupId);
                        rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(cmg.groupId, 2);
                    }
                }
            }
        } else { // 不存在群

            if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(cmg.groupId)) {
                RKCloudChatMessageManagerImpl.mRecordGroupIds.add(cmg.groupId);
            }
        }
        RKCloudLog.d(TAG, "processCMG--end");
    }

    /** 处理消息回执 */
    private void processMRV(MRV mrv) {
        RKCloudLog.d(TAG, "processMRV--begin");
        RKCloudChatBaseMessage msgObj = mChatDao.queryChatMsg(mrv.msgSerialNum);

        if (msgObj != null) {
            // A message already READED is not moved back to RECEIVE_RECEIVED, so a delivery
            // receipt handled after a read receipt does not downgrade the status.
            if (msgObj.getStatus() != RKCloudChatBaseMessage.MSG_STATUS.READED) {
                rkCloudChatMessageManager.updateChatMsgStatus(mrv.msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED, true);
            }
        }

        RKCloudLog.d(TAG, "processMRV--end");
    }

    /** 处理阅读回执 */
    private void processMRD(MRD mrd) {
        RKCloudLog.d(TAG, "processMRD--begin");
        RKCloudChatBaseMessage msgObj = mChatDao.queryChatMsg(mrd.msgSerialNum);
        if (msgObj != null) {// 数据库存在，更改数据库状态
            // Sets READED whatever the current status; unknown serial numbers are ignored.
            rkCloudChatMessageManager.updateChatMsgStatus(mrd.msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS.READED, true);
        }
        RKCloudLog.d(TAG, "processMRD--end");
    }

    /** 处理自定义回执 */
    private void processMCS(MCS mcs) {
        RKCloudLog.d(TAG, "processMCS--begin");
        RKCloudChatBaseMessage msgObj = mChatDao.queryChatMsg(mcs.msgSerialNum);
        if (msgObj != null) {
            ContentValues cv = new ContentValues();
            // The receipt value is stored in custom_receipt without any listener call.
            cv.put("custom_receipt", mcs.receiptValue);
            mChatDao.updateChatMsg(mcs.msgSerialNum, cv);
        }
        RKCloudLog.d(TAG, "processMCS--end");
    }

    /** 群转让 */
    private void processTRG(TRG trg) {
        RKCloudLog.d(TAG, "processTRG--begin");
        RKCloudChatBaseChat chatObj = mChatDao.queryChatBaseInfo(trg.groupId);
        if (chatObj != null) {
            // Unknown groups are ignored here rather than queued for sync.
            mChatDao.updateGroupCreater(trg.groupId, trg.groupCreater);
            // 群信息监听
            if (null != rkCloudChatMessageManager.mGroupListener) {
                rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(trg.groupId);
                rkCloudChatMessageManager.mGroupListener.onGroupInfoChanged(trg.groupId, 3);
            }
        }
        RKCloudLog.d(TAG, "processTRG--end");

    }

    /**
     * 处理ODR消息,通知上层刷新界面
     */
    private void processODR(ODR odr) {
        RKCloudLog.d(TAG, "processODR--begin");
        RKCloudChatBaseChat chat = mChatDao.queryChatBaseInfo(odr.chatId);
        if (chat != null) {
            // Marks the chat's messages read, then reports the first message returned by
            // queryChatMsgs(chatId, 0L, 1) through onMsgHasChanged; nothing is reported for an
            // unknown chat or an empty result.
            rkCloudChatMessageManager.updateMsgsReadedInChat(odr.chatId);
            if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
                List<RKCloudChatBaseMessage> msgs = mChatDao.queryChatMsgs(odr.chatId, 0L, 1);
                if (msgs.size() > 0) {
                    rkCloudChatMessageManager.mReceivedMsgListener.onMsgHasChanged(msgs.get(0).getMsgSerialNum());
                }
            }

        }
        RKCloudLog.d(TAG, "processODR--end");
    }

    /**
     * 处理chat消息
     * @param msgObj
     *            消息实体
     */
    private void processSingleMsg(final RKCloudChatBaseMessage msgObj) {
        RKCloudLog.d(TAG, "processSingleMsg--begin");

        // 保存到数据库
        long inserMsgCount = mChatDao.addChatMsg(msgObj.mChatType, msgObj);
        if (inserMsgCount <= 0) {
            return;
        }

        RKCloudChatBaseChat chatObj = mChatDao.queryChatBaseInfo(msgObj.getChatId());
        if ("SINGLE".equals(msgObj.mChatType)) {
            // 消息监听
            if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
                // Single-chat callbacks fire even if chatObj is null after the insert.
                rkCloudChatMessageManager.mReceivedMsgListener.onReceivedMsg(chatObj, msgObj);
            }
        } else if ("GROUP".equals(msgObj.mChatType)) {
            // 若群不存在，或者同步时间超过规定的时间（10分钟）
            if (null == chatObj) {
                // A group missing locally is queued for sync and gets no callback.
                if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(msgObj.mChatId)) {
                    RKCloudChatMessageManagerImpl.mRecordGroupIds.add(msgObj.mChatId);
                }
            } else {
                if (600000L <= (System.currentTimeMillis() - chatObj.mInfoLastSyncTime)) {
                    if (!RKCloudChatMessageManagerImpl.mRecordGroupIds.contains(msgObj.mChatId)) {
                        RKCloudChatMessageManagerImpl.mRecordGroupIds.add(msgObj.mChatId);
                    }
                }

                // The callback waits until the group has a positive sync time, i.e. is no longer
                // being created.
                if (chatObj.mInfoLastSyncTime > 0) {
                    // 消息监听
                    if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
                        rkCloudChatMessageManager.mReceivedMsgListener.onReceivedMsg(chatObj, msgObj);
                    }
                }
            }
        }

        // 开启下载
        if ("IMAGE".equals(msgObj.getType()) || "VIDEO".equals(msgObj.getType())) { // 图片消息、视频消息
            // Same download conditions as the batch path: image or video, no local thumbnail, and
            // not already in mDownThumbMsgs.
            if (TextUtils.isEmpty(msgObj.mThumbPath)) { // 缩略图本地不存在，才可以下载
                if (!rkCloudChatMessageManager.mDownThumbMsgs.containsKey(msgObj.mMsgSerialNum)) {
                    rkCloudChatMessageManager.realDownMediaMMS(msgObj, true, null);
                }
            }
        }
        RKCloudLog.d(TAG, "processSingleMsg--end");
    }

    /** 处理消息撤回 */
    private void processMSR(RevokeMessage obj) {
        // Unknown target ids are ignored without any notification.
        RKCloudChatBaseMessage msgObj = mChatDao.queryChatMsg(obj.getRevokeMsgId());
        if (null == msgObj) {
            return;
        }

        // 消息本地状态更新为已撤回并更新数据库
        msgObj.mStatus = RKCloudChatBaseMessage.MSG_STATUS.MESSAGE_REVOKE;
        // The status is set on the loaded object and written through the manager.
        rkCloudChatMessageManager.updateChatMsgStatus(msgObj.mMsgSerialNum, msgObj.mStatus, true);

        // 更新会话未读数
        rkCloudChatMessageManager.updateChatUnReadCount(msgObj.getChatId());

        // 通知界面消息修改
        if (null != rkCloudChatMessageManager.mReceivedMsgListener) {
            rkCloudChatMessageManager.mReceivedMsgListener.onMsgHasChanged(obj.getRevokeMsgId());
        }
    }
}
