/*
 * Wraps one Facebook permission name, records at construction whether it is a publish permission,
 * and checks grants against the active session's permission list. Matching ignores case, and when
 * FacebookManager.isLoggedIn() is false every check is false.
 */
package com.selverel.libs.facebook;

import android.text.TextUtils;

import com.facebook.Session;

import java.util.Iterator;
import java.util.List;

public class Permission { 

	public final boolean publish;
	public final String permission;

	/**
	 * Empty or null names are rejected, so permission is never null.
	 */
	public Permission(String name) { 
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Permission name must not be null or empty");
		}
		this.permission = name;
		publish = Session.isPublishPermission(name);
	} 

	public boolean isGranted() { 
		return isGranted(permission);
	} 

	public static boolean isGranted(String name) {

		if (FacebookManager.isLoggedIn()) {
			// Linear, case-insensitive scan of the granted permissions.
			Iterator<String> i = ( Session.getActiveSession() ).getPermissions().iterator();
			while (i.hasNext()) {
				if (i.next().equalsIgnoreCase(name)) return true;
			}
		}

		return false;
	}

	public static boolean allGranted(List<String> permissions) {
		boolean status = true;      
		for (String permission : permissions) {
			// isGranted runs first, so every permission is checked even after one fails; an empty
			// list yields true.
			status = isGranted(permission) && status;
		}		
		return status;
	}
}
