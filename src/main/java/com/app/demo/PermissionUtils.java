/*
 * Static helpers for Android runtime permissions. checkPermissions collects the permissions that
 * still need a request and asks for them in one call under the caller's request code.
 * checkSelfPermission reports whether any permission is missing, and checkSelfResult tells whether
 * every entry of a request result was granted.
 */
package com.app.demo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请Helper
 */
public class PermissionUtils {

	/**
	 * 检测权限列表都是否授权,若没有授权，就执行申请授权
	 */
	public static void checkPermissions(Activity activity,int permissRequestCode,  String... permissions) {
		List<String> needRequestPermissonList = findDeniedPermissions(activity,permissions);
		// When the list is empty no request is made, so an all-granted set causes no prompt.
		if (null != needRequestPermissonList && needRequestPermissonList.size()>0) {
			ActivityCompat.requestPermissions(activity,
					needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]),
					permissRequestCode);
		}
	}

	/**
	 * 获取权限集中需要申请权限的列表
	 * @return  需要申请的权限
	 */
	private static List<String> findDeniedPermissions(Activity activity, String[] permissions) {
		List<String> needRequestPermissonList = new ArrayList<String>();
		for (String perm : permissions) {
			// A permission is listed if it is not granted or if the rationale flag is set for it.
			if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
				needRequestPermissonList.add(perm);
			}
		}
		return needRequestPermissonList;
	}

	/**
	 * 权限检测
	 * @return 存在未授权的权限时返回true
	 */
	public static boolean checkSelfPermission(Context context,String[] permissions) {
		// Stops at the first permission that is not granted and returns true; an empty array
		// returns false.
		boolean result = false;
		for (String perm : permissions) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 检测权限检测结果是否都授予权限了
	 */
	public static boolean checkSelfResult(int[] grantResults) {
		// An empty result array returns true, since no entry fails.
		boolean result = true;
		for (final int r : grantResults){
			if (r != PackageManager.PERMISSION_GRANTED) {
				result = false;
				break;
			}
		}
		return result;
	}
}
