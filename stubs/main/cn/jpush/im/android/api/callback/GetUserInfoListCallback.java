// Stand-in for the IM library's callback that receives a list of user infos.
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

public abstract class GetUserInfoListCallback {

	public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);
}
