/*
 * Keeps Friend objects in an ArrayList; add appends, so duplicates are kept.
 */
package com.ralverio.petsapp;

import java.util.ArrayList;
import java.util.List;

public class FriendList {
    private List<Friend> mFriendList;
    public FriendList(){
        mFriendList = new ArrayList<>();
    }

    public void add(Friend f){
        mFriendList.add(f);
    }
    public void remove(Friend f){
        mFriendList.remove(f);
    }
    /**
     * Returns the live backing list, so caller changes alter this FriendList.
     */
    public List<Friend> getFriendList(){
        return mFriendList;
    }
}
