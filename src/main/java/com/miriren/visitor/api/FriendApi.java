/*
 * Sends the friend requests through BaseService: the list and the two searches are GET reads,
 * adding and deleting are POST commands, and each request uses its path as the key the listener
 * gets back.
 */
package com.miriren.visitor.api;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

/**
 * 好友列表、添加、删除和查找
 */
public class FriendApi extends BaseService {

    public FriendApi(HttpOnNextListener listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    public Subscription getFriendList() {
        return get("friend/list", "friend/list");
    }

    public Subscription addFriend(long userId) {
        return post("friend/add", "friend/add", "friendId", String.valueOf(userId));
    }

    /**
     * Deletion takes the friendship's own id (ufId), not the friend's user id that addFriend
     * sends.
     */
    public Subscription deleteFriend(long ufId) {
        return post("friend/delete", "friend/delete", "ufId", String.valueOf(ufId));
    }

    public Subscription searchByPhone(String phone) {
        return get("friend/searchByPhone", "friend/searchByPhone", "phone", phone);
    }

    public Subscription searchByRealName(String name) {
        return get("friend/searchByRealName", "friend/searchByRealName", "realName", name);
    }
}
