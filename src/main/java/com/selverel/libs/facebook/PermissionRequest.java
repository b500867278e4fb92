/*
 * Makes sure a set of Facebook permissions is granted before running a task. Missing read
 * permissions are sought first, then publish ones, with a login on a new session when none is
 * open. Each step's callback calls requestPermissions again, so every pass re-checks from scratch.
 * This repeats until nothing is missing and the task runs, or until a step fails and the listener
 * gets a PermissionError.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {
	public enum PermissionError {
		LOGIN,
		READ_PERMISSION_MISSING,
		PUBLISH_PERMISSION_MISSING
	}
	
	public static interface PermissionListener {
		public void onError(PermissionRequest request, PermissionError error);
	}
	
	final static String TAG = PermissionRequest.class.getSimpleName();
	Runnable task;
	List<Permission> readPermissions;
	List<Permission> publishPermissions;
	/**
	 * Both are held weakly, so the request does not keep the activity or listener alive; if one
	 * has been collected, the abort or error notice is simply skipped.
	 */
	WeakReference<Activity> activity;
	WeakReference<PermissionListener> listener;
	
	/**
	 * Sorts each permission by its publish flag; with no permissions at all, requestPermissions
	 * runs the task straight away.
	 */
	public PermissionRequest(Activity pActivity, Runnable pTask, Permission... permissions) {
		task = pTask;
		readPermissions = new ArrayList<Permission>();
		publishPermissions = new ArrayList<Permission>();
		for (Permission p:permissions) {
			if (p.publish) {
				publishPermissions.add(p);
			} else {
				readPermissions.add(p);
			}
		}
		activity = new WeakReference<Activity>(pActivity);
	}
	
	public void setListener(PermissionListener l) {
		if (l == null) {
			listener = null;
		} else {
			listener = new WeakReference<PermissionListener>(l);
		}
	}
	
	void notifyError(PermissionError error) {
		// Does nothing when no listener was set or it has been collected.
		if (listener != null) {
			PermissionListener l = listener.get();
			if (l != null) {
				l.onError(this, error);
			}
		}
	}
	
	/**
	 * Example with one missing read permission, one missing publish permission and no open
	 * session. Pass one opens a new session for read. Once it opens with the read permission, pass
	 * two asks that session for the publish permission. Once that is granted, pass three finds
	 * nothing missing and runs the task.
	 */
	public void requestPermissions() {
		
		final Activity pActivity = activity.get();
		
		// If the activity is gone, nothing runs and no listener is told.
		if (pActivity == null) {
			Log.w(TAG, "Lost activity. Aborting task.");
			return;
		}
		
		List<String> missingRead = new ArrayList<String>();
		List<String> missingPublish = new ArrayList<String>();
		
		for (Permission p:readPermissions) {
			if (p.isGranted() == false) {
				missingRead.add(p.permission);
			}
		}
		for (Permission p:publishPermissions) {
			if (p.isGranted() == false) {
				missingPublish.add(p.permission);
			}			
		}
		
		// Both missing lists are rebuilt on every pass from the current session, so permissions
		// granted in the meantime are not asked for again.
		if (missingRead.size() > 0 || missingPublish.size() > 0) {
			// We don't have all necessary permissions			
			Session activeSession = Session.getActiveSession();
			// A missing, unopened or closed session is replaced by a new one, built with the
			// application id from the app's metadata and made active.
			if (activeSession == null || !activeSession.isOpened() || activeSession.isClosed()) {
				// We need to login first
				Session newSession = new Session.Builder(pActivity)
					.setApplicationId(Utility.getMetadataApplicationId(pActivity))
					.build();
				Session.setActiveSession(newSession);
				
				// Read permissions go along with the login; any publish permissions are left for
				// the next pass.
				if (missingRead.size() > 0) {
					// Ask for read permissions along with login
					Session.OpenRequest req = new Session.OpenRequest(pActivity);
					req.setPermissions(missingRead);
					req.setCallback(new Session.StatusCallback(){
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// An exception ends the flow with LOGIN. States before opened are
							// ignored. Once the callback has acted it removes itself, so later
							// state changes don't run requestPermissions again.
							if (exception != null) {
								// Didn't get logged in
								notifyError(PermissionError.LOGIN);
								Log.d(TAG, "Failed to login");
								session.removeCallback(this);
								return;
							}
							
							if (session.isOpened()) {
								if (Permission.allGranted(missingRead)) {
									requestPermissions();
									session.removeCallback(this);
								} else {
									// Logged in but still missing the required permissions
									notifyError(PermissionError.READ_PERMISSION_MISSING);
									Log.d(TAG, "Logged in but failed to acquire read permission (we shouldn't reach here)");
									session.removeCallback(this);
								}
							}
						}
					});
					Log.d(TAG, "Going to login and ask for read permissions.");
					newSession.openForRead(req);
					return;
				} else if (missingPublish.size() > 0) {
					// Ask for publish permissions along with login
					Session.OpenRequest req = new Session.OpenRequest(pActivity);
					req.setPermissions(missingPublish);
					req.setCallback(new Session.StatusCallback(){
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							if (exception != null) {
								// Didn't get logged in
								notifyError(PermissionError.LOGIN);
								Log.d(TAG, "Failed to login");
								session.removeCallback(this);
								return;
							}
							
							if (session.isOpened()) {
								if (Permission.allGranted(missingPublish)) {
									requestPermissions();
									session.removeCallback(this);
								} else {
									// Logged in but still missing the required permissions
									notifyError(PermissionError.PUBLISH_PERMISSION_MISSING);
									Log.d(TAG, "Logged in but failed to acquire publish permission (we shouldn't reach here)");
									session.removeCallback(this);
								}
							}
						}
					});					
					Log.d(TAG, "Going to login and ask for publish permissions.");
					newSession.openForPublish(req);
					return;
				}
			} else {				
				// Already logged in. Just request additional permissions.				
				if (missingRead.size() > 0) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(pActivity, missingRead);
					newPermissionsRequest.setCallback(new Session.StatusCallback() {						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// There is no exception check here: the outcome is judged only by
							// whether every missing read permission is now granted.
							if (Permission.allGranted(missingRead)) {
								requestPermissions();
								session.removeCallback(this);
							} else {
								// Load complete but still failed to get required permissions
								notifyError(PermissionError.READ_PERMISSION_MISSING);
								Log.d(TAG, "Failed to acquire read permission");
								session.removeCallback(this);
							}
						}
					});
					Log.d(TAG, "Going to ask for read permissions.");
					activeSession.requestNewReadPermissions(newPermissionsRequest);
					return;
				} else if (missingPublish.size() > 0) {
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(pActivity, missingPublish);
					newPermissionsRequest.setCallback(new Session.StatusCallback() {						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// Same rule as the read branch, applied to the missing publish
							// permissions.
							if (Permission.allGranted(missingPublish)) {
								requestPermissions();
								session.removeCallback(this);
							} else {
								// Load complete but still failed to get required permissions
								notifyError(PermissionError.PUBLISH_PERMISSION_MISSING);
								Log.d(TAG, "Failed to acquire publish permission");
								session.removeCallback(this);
							}
						}
					});
					Log.d(TAG, "Going to ask for publish permissions.");
					activeSession.requestNewPublishPermissions(newPermissionsRequest);
					return;
				}
			}
		} else {
			// We have all the required permissions. Run the task.
			Log.d(TAG, "Got all permissions. Going to run the task.");
			task.run();
		}
	}	
}
