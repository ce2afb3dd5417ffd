/*
 * Plain holder of four public login strings, each null until set.
 */
package com.qualerex.cloudroomvideosdk.model;

public class LoginDat {
    public String nickName = null;
    public String privAcnt = null;
    public String authAcnt = null;
    public String authPswd = null;
}
