/*
 * Pairs a user ID with a page ID, giving value equality, a text form such as "u_3" and a hash of
 * the joined fields.
 */
package com.qualerex.cloudroomvideosdk.model;

public class SubPage {//网页共享里面的 一个用户的一个子转页 。

    public String userID = null;
    public short pageID = 0;

    public boolean equals(Object o) {
        boolean rslt = false;
        if (o instanceof SubPage) {
            SubPage di = (SubPage) o;
            // Two null userIDs count as equal.
            rslt = (this.pageID == di.pageID && (this.userID == null ? di.userID == null : this.userID.equals(di.userID)));

        } else {
            // A non-SubPage argument falls back to Object identity equality.
            rslt = super.equals(o);
        }

        return rslt;
    }

    public String toString() {

        return userID + "_" + pageID;
    }

    @Override
    public int hashCode() {
        // Hashes userID followed by pageID as text, e.g. "u" and 3 give "u3"; a null userID hashes
        // as "null3", consistent with equals treating two nulls as equal.
        return (userID + pageID).hashCode();
    }

    private void SubPage_setUserID(String userID) {
        this.userID = userID;
    }

    private String SubPage_getUserID() {
        return userID;
    }

    private short SubPage_getPageID() {
        return pageID;
    }

    private void SubPage_setPageID(short pageID) {
        this.pageID = pageID;
    }
}
