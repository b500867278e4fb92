/*
 * Manages one shared Facebook session for the app. The public static entry points each record a
 * goal, make sure the needed permissions are granted, and then open the pickers, load photos or
 * upload. The shared instance is also the session status callback: its call method sorts each
 * state change into queued token tasks, opened tasks or a failure, and runs that work later on the
 * main thread under a shared lock. Goal listeners hear success when a token flush finds goal equal
 * to pendingGoal, and hear failure from failPendingGoal. Activity results must be passed to
 * handleActivityResult so the session sees them and the friend picker can lead on to the photo
 * picker.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.selverel.libs.IdGenerator;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Wrapper around the Facebook session: login, logout,
 * permission requests, picking and uploading photos.
 * */

public class FacebookManager implements Session.StatusCallback {
    // Request codes for the friend and photo pickers.
    public static int FRIEND_PICKER_REQUEST = IdGenerator.generateId(FacebookManager.class, 1);
    public static int PHOTO_PICKER_REQUEST = IdGenerator.generateId(FacebookManager.class, 2);

    /**
     * Created by the static initializer when the class loads; getInstance just returns it.
     */
    private static FacebookManager instance;

    public enum GoalStatus {
        failed, success
    };

    public static interface GoalListener {
        public void onGoal(Goal g, GoalStatus gs);
    };
    
    /**
     * Taken by call and by the main-thread runnables that swap and run the task lists, so a flush
     * and a session callback don't interleave. Because it is reentrant, a task that leads back
     * into call on the same thread takes the lock again instead of blocking.
     */
    ReentrantLock lock;

    public enum Goal{
        login, getPicture, getPermissions, uploadPicture, getAllUserPhotos
    };
    
    static final Permission EMAIL_PERMISSION = new Permission("email");
	static final Permission USER_PHOTOS_PERMISSION = new Permission("user_photos");
	static final Permission PUBLISH_ACTIONS_PERMISSION = new Permission("publish_actions");
	
    
	final static String TAG = FacebookManager.class.getSimpleName();
	
	/**
	 * What the session callback is waiting for right now. The permission helpers set it to
	 * getPermissions while goal keeps the user-level operation, so the two can differ. For
	 * example, goal getAllUserPhotos with pendingGoal getPermissions.
	 */
	static Goal pendingGoal;
	/**
	 * The operation most recently started through a public entry point; it is the goal that
	 * listeners are told about.
	 */
	static Goal goal;
	
	Handler mainHandler;
	ArrayList<GoalListener> listeners;
	
    ArrayList < Runnable > onOpenedTasks; // run the task if state.isOpened()
    ArrayList < Runnable > onTokenTasks; // run the task when the token is updated or the session newly opens
    /**
     * Starts as CLOSED; call compares it with the new state to tell a fresh OPENED from a repeated
     * one.
     */
    SessionState sessionState; // current session state
    
    /**
     * Builds the singleton only on the first call, with LibraryLoader.init run just before
     * construction.
     */
    static void initInstance() {
        if(instance == null) {
			LibraryLoader.init();
			instance = new FacebookManager();
        }
    }
    
    public FacebookManager(){
    	// The handler is bound to the main looper, so postToMainThread runs work there whichever
    	// thread calls it.
    	mainHandler = new Handler(Looper.getMainLooper());
    	
        onOpenedTasks = new ArrayList < Runnable >();
        onTokenTasks = new ArrayList < Runnable >();
        
        sessionState = SessionState.CLOSED;
        listeners = new ArrayList<GoalListener>();
        
        lock = new ReentrantLock();
    }
    
    static {
        // Runs when the class is first initialized, so the instance exists before any static
        // method here uses it.
        FacebookManager.initInstance();
    }
    
    public static FacebookManager getInstance(){
    	return FacebookManager.instance;
    }
    
    /**
     * Duplicates are judged by equals; an already registered gl returns false and leaves the list
     * unchanged.
     */
    public boolean addListener(GoalListener gl){
    	boolean success = false;
    	if (!listeners.contains(gl)){
    		listeners.add(gl);
    		success = true;
    	}
    	return success;
    }
    
    public boolean removeListener(GoalListener gl){
    	return listeners.remove(gl);
    }
    
    public void notifyListeners(Goal g, GoalStatus gs){
    	// Walks the list by index rather than with an iterator, so a listener that removes itself
    	// inside onGoal, as the one from getPhotos does, raises no
    	// ConcurrentModificationException.
    	for (int i = 0; i < listeners.size(); i++){
    		listeners.get(i).onGoal(g, gs);
    	}
    }

    public static Session.StatusCallback getSessionCallback() {
	  // Returns the singleton itself, which receives state changes through its call method.
	  return getInstance();
    }
	
    public static void addTaskIfAbsent(List < Runnable > list, Runnable r) {
        // Uses equals, so the same Runnable object queued twice runs once per flush, while
        // separate anonymous instances are all kept.
        if (!list.contains(r))
            list.add(r);
    }
	
    public void addOpenedTask(Runnable r) {
        FacebookManager.addTaskIfAbsent(onOpenedTasks, r);
    }
    
    public void addTokenTask(Runnable r) {
        FacebookManager.addTaskIfAbsent(onTokenTasks, r);
    }
    
    @Deprecated
    private static void openSession(Activity a, Session.StatusCallback sessionCallback, Session.OpenRequest openRequest) {
        Session session = Session.getActiveSession();
        // Acts only when there is no session or it is closed; an open session is left alone. In
        // that case pendingGoal becomes login.
        if (session == null || session.isClosed()) {
            FacebookManager.pendingGoal = Goal.login;
            if (openRequest != null)
                openRequest.setCallback(sessionCallback);
            else
                Session.openActiveSession(a, true, sessionCallback);
        }
    }
    
    public static boolean isLoggedIn(){
    	Session s = Session.getActiveSession();
        // A session that is still opening counts as logged out.
        return s != null && s.isOpened();
    }
    
    @Deprecated
    public static void getPictureLegacy(final Activity a) {
        // Needs both user_photos and friends_photos. With both granted it opens the friend picker
        // at once. Otherwise it queues a token task that re-checks the permissions and calls this
        // method again, then asks for the two permissions.
        Log.d(TAG, "getPictureOld called");
        FacebookManager.goal = Goal.getPicture;
        
        boolean has_user_photos = FacebookManager.hasPermission("user_photos");
        boolean has_friend_photos = FacebookManager.hasPermission("friends_photos");
        
        Session session;
        if (has_user_photos && has_friend_photos) {
            Log.d(TAG, "starting friends activity");
            FacebookManager.pendingGoal = Goal.getPicture;
            Intent i = new Intent(a, FriendPickerActivity.class);
            i.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String) null);
            i.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
            i.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
			a.startActivityForResult(i, FRIEND_PICKER_REQUEST);
        } else {
            Log.d(TAG, "asking permissions for user_photos and friends_photos");

            FacebookManager.pendingGoal = Goal.getPermissions;
            // Runs after the next token update or fresh open. If the permissions are still missing
            // it shows an error dialog instead of retrying, which ends the loop.
            instance.addTokenTask(new Runnable() {
                @Override
                public void run() {
                    boolean has_user_photos = FacebookManager.hasPermission("user_photos");
                    boolean has_friend_photos = FacebookManager.hasPermission("friends_photos");
                    if (has_user_photos && has_friend_photos) {
                        getPictureLegacy(a);
                    } else {
                        MessageUtils.showOkDialog(a, R.string.dialogok_facebook_error_title, R.string.dialogok_facebook_photo_permission_fail);
                    }		
                }				
            });

            List<String> permissions = new ArrayList<String>(); 
            permissions.add("user_photos");
            permissions.add("friends_photos");
            session = Session.getActiveSession();
            // Any existing session gets a new-permissions request; only a missing session goes
            // through openSession.
            if (session != null) {								
                Log.d(TAG, "found active session");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(a, permissions);
                newPermissionsRequest.setCallback(FacebookManager.getInstance());
                session.requestNewReadPermissions(newPermissionsRequest);
            } else {
                Log.d(TAG, "no active session - going to open with user_photos and friends_photos permission");
                Session.OpenRequest openRequest = new Session.OpenRequest(a);
                openRequest.setPermissions(permissions);
                openRequest.setCallback(FacebookManager.getInstance());
                FacebookManager.openSession(a, instance, openRequest);
            }
        }
    }
    
    public static boolean ensurePhotoPermission(final Activity a, final Runnable thenDo){
    	// Returns true at once when user_photos is already granted and leaves thenDo unrun, so the
    	// caller does the work itself. Otherwise it returns false, queues thenDo behind the next
    	// token update and starts a read-permission request or a login.
    	boolean hasPermission = true;
    	if (!USER_PHOTOS_PERMISSION.isGranted()){
    		Log.d(TAG, "asking permissions for "+USER_PHOTOS_PERMISSION.permission);
    		hasPermission = false;
    		FacebookManager.pendingGoal = Goal.getPermissions;
            instance.addTokenTask(new Runnable() {
                @Override
                public void run() {
                	if (USER_PHOTOS_PERMISSION.isGranted() == true){
                		thenDo.run();
                	} else {
                  		MessageUtils.showOkDialog(a, R.string.dialogok_facebook_error_title, R.string.dialogok_facebook_photo_permission_fail);
                	}
                }				
            });
    			
            List<String> permissions = new ArrayList<String>(); 
            permissions.add(USER_PHOTOS_PERMISSION.permission);
            Session session = Session.getActiveSession();
            if (session != null) {		
                Log.d(TAG, "found active session");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(a, permissions);
                newPermissionsRequest.setCallback(FacebookManager.getInstance());
                session.requestNewReadPermissions(newPermissionsRequest);
            } else {
                Log.d(TAG, "no active session - going to login with "+USER_PHOTOS_PERMISSION.permission+" permission");
                Session.OpenRequest openRequest = new Session.OpenRequest(a);
                openRequest.setPermissions(permissions);
                openRequest.setCallback(FacebookManager.getInstance());
                FacebookManager.openSession(a, instance, openRequest);
            }
    	}
    	return hasPermission;
    }
    
    public static void getPhotos(final Activity a, final String userId, final PhotosListener listener){
        // Each call registers a new GoalListener. That listener passes null to listener on any
        // failure, and removes itself on failure or on a getAllUserPhotos goal. When the
        // permission is missing, the retry calls this method again, which registers another
        // listener.
        Log.d(TAG, "getPicture called");
        FacebookManager.goal = Goal.getAllUserPhotos;
        
        getInstance().addListener(new GoalListener(){
			@Override
			public void onGoal(Goal g, GoalStatus gs) {
				Log.d(TAG, "goal = "+g);
				Log.d(TAG, "status = "+gs);
				if (gs == GoalStatus.failed){
					// then we know that it failed
					listener.onPhotosLoaded(null);
					getInstance().removeListener(this);
				}
				if (g.equals(Goal.getAllUserPhotos)){
					getInstance().removeListener(this);
				}
			}        	
        });
        // True means the permission was already there and the photos are fetched now; false means
        // the retry was queued.
        if (ensurePhotoPermission(a, new Runnable(){
			@Override
			public void run() {
				getPhotos(a, userId, listener);
			}        	
        }) == true){
        	// then we are ready to perform the task
            FacebookManager.pendingGoal = Goal.getAllUserPhotos;
            Log.d(TAG, "starting GetPhotosTask");
            final FriendPhotosTask task = new FriendPhotosTask(a, userId);
            // Runs when the task completes and passes on whatever task.getSubed returns, cast to a
            // list of PhotoSource.
            task.onComplete = new Runnable(){
				@Override
				public void run() {
					// notify the listener
					listener.onPhotosLoaded((List<PhotoSource>) task.getSubed());
				}        	
            };
            task.execute();
        }
    }
    
    public static interface PhotosListener{
    	public void onPhotosLoaded(List<PhotoSource> photos);
    }

    public static boolean hasPermission(String permission) {		
        // Matches case-insensitively against the active session's granted permissions. It is false
        // whenever the user is not logged in, and no request is made.
        if (FacebookManager.isLoggedIn()) {			
            for (String permi : Session.getActiveSession().getPermissions()) {
                if (permi.equalsIgnoreCase(permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void uploadPicture(final Activity a, final Bitmap bitmap){
    	uploadPicture(a, bitmap, null);
    }
    
    public static void uploadPicture(final Activity a, final Bitmap bitmap, PermissionRequest.PermissionListener permissionListener) {    	
        // Sets goal and pendingGoal to uploadPicture. PermissionRequest then runs the upload, with
        // no message, once publish_actions is granted, or at once if it already is.
        // permissionListener may be null and only hears errors.
        FacebookManager.goal = Goal.uploadPicture;
        FacebookManager.pendingGoal = Goal.uploadPicture;
        
        Runnable task = new Runnable() {
			@Override
			public void run() {
				new PhotoUploader(bitmap, a,null).execute((Void[])null);
			}
		}; 
	
		PermissionRequest pr = new PermissionRequest(a, task, PUBLISH_ACTIONS_PERMISSION);
		pr.setListener(permissionListener);
		pr.requestPermissions();
    }

    
    
	public static void pickFriendPhoto(final Activity a) {
		pickPhoto(a, null);
	}
	
	public static void pickPhoto(final Activity a, PermissionRequest.PermissionListener permissionListener) {
		// Same pattern as uploadPicture: user_photos gates a task that opens the friend picker
		// with single selection and no title bar. Its result returns through handleActivityResult.
		FacebookManager.goal = Goal.getPicture;
		FacebookManager.pendingGoal = Goal.getPicture;
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(a, FriendPickerActivity.class);
				i.putExtra("com.facebook.widget.FriendPickerFragment.UserId", (String) null);
				i.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
				i.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", false);
				a.startActivityForResult(i, FRIEND_PICKER_REQUEST);
			}
		}; 

		PermissionRequest pr = new PermissionRequest(a, task, USER_PHOTOS_PERMISSION);
		pr.setListener(permissionListener);
		pr.requestPermissions();
	}
	
	
    public static interface LoginListener {
    	// reason will be a message explaining why the request succeeded or failed.
    	public void onResult(FacebookManager fbm, boolean success, String reason);
    }
	public static interface LogoutListener {
		// reason will be a message explaining why the request succeeded or failed.
		public void onResult(FacebookManager fbm, boolean success, String reason);
	}
	
	public static void login(final Activity a, final LoginListener listener){
		// Login is an email read-permission request. If email is already granted, the success
		// callback fires at once; otherwise it fires after a session opens with it. Errors report
		// false, and both paths tolerate a null listener.
		FacebookManager.goal = Goal.login;
		FacebookManager.pendingGoal = Goal.login;
		
		PermissionRequest.PermissionListener failureListener = new PermissionRequest.PermissionListener() {
			
			@Override
			public void onError(PermissionRequest request,
					PermissionRequest.PermissionError error) {
				if (listener != null){
					listener.onResult(getInstance(), false, "Failed to login");
				}
			}
		};
		
		Runnable successRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (listener != null){
					listener.onResult(getInstance(), true, "Logged in!");
				}				
			}
		};
		
		PermissionRequest pr = new PermissionRequest(a, successRunnable, EMAIL_PERMISSION);
		pr.setListener(failureListener);
		pr.requestPermissions();
	}
	
	public static void logout(Activity a, final LogoutListener listener){
		// Only an open session is closed and has its token cleared; otherwise nothing changes and
		// the listener gets false.
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened() && !session.isClosed()){ 
    		session.closeAndClearTokenInformation();
    		if (listener != null) { 
    			listener.onResult(getInstance(), true, "Logged out.");
    		} 
		}
        else{
        	if (listener != null) { 
        		listener.onResult(getInstance(), false, "Hasn't logged in yet.");
        	} 
        }		
	}

	@Deprecated
    public static void uploadPhoto2(final Activity a, final Bitmap pic) {    	
    	uploadPhotoWithMessage(a, pic, null);
    }
	
	@Deprecated
    public static void uploadPhotoWithMessage(final Activity a, final Bitmap pic, final String message) {
        // Checks publish_stream. When it is missing, this queues a retry of itself for after the
        // token update and asks an existing session for publish permission, or opens a new one.
        // With the permission present it uploads at once.
        Log.d(TAG, "uploadPhoto(..)");

        FacebookManager.goal = Goal.uploadPicture;
        	
        if (!FacebookManager.hasPermission("publish_stream")) {
            Log.d(TAG, "asking permissions for publish_stream");

            FacebookManager.pendingGoal = Goal.getPermissions;
            instance.addTokenTask(new Runnable() {
                @Override
                public void run() {
                    uploadPhotoWithMessage(a, pic, message);                    			
                }				
            });
            List<String> permissions = new ArrayList<String>(); 
            Session session = Session.getActiveSession();
            if (session != null) {								
                Log.d(TAG, "found active session");
                permissions.add("publish_stream");
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(a, permissions);
                newPermissionsRequest.setCallback(FacebookManager.getInstance());
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                Log.d(TAG, "no active session - going to open with public_stream permission");
                // The new session is opened with basic_info only; the queued retry then asks the
                // opened session for publish_stream.
                permissions.add("basic_info");
                Session.OpenRequest openRequest = new Session.OpenRequest(a);
                openRequest.setPermissions(permissions);
                openRequest.setCallback(FacebookManager.getInstance());
                FacebookManager.openSession(a, instance, openRequest);
            }
        } else {
            FacebookManager.pendingGoal = Goal.uploadPicture;
            new PhotoUploader(pic, a, message).execute((Void[])null);
        }		
    }

    public static void activateApp(Activity fa) {
        AppEventsLogger.activateApp(fa);
    }
    
    public static void deactivateApp(Activity fa) {
        AppEventsLogger.deactivateApp(fa);
    }

	public static boolean handleActivityResult(Activity a, int req, int result, Intent data) {
        // With no active session, nothing is handled and false comes back.
        if (Session.getActiveSession() == null) {
            return false;
        }
        boolean handled = Session.getActiveSession().onActivityResult(a, req, result, data);
        // The do/while(false) is a breakable block: break skips the picker steps and returns
        // handled as it stands.
        do {
            // During a login or permission request, a closed session means the flow ended without
            // a session, so the result is reported as unhandled.
            if (pendingGoal == Goal.login || pendingGoal == Goal.getPermissions) {
                if (Session.getActiveSession().isClosed()) {
                    // the session got closed while logging in or asking for permissions
                    handled = false;
                    break;
                }
            }
            
			if (!handled) {
				// When the friend picker returns OK, the chosen user's id becomes the photo
				// picker's data Uri; a cancelled friend picker returns false.
				if (req == FRIEND_PICKER_REQUEST) { // the profile picker returned
					if (result == Activity.RESULT_CANCELED)
						return false;
					String uid = FriendPickerActivity.selectedUser.getId();
					Intent intent = new Intent(a, PhotoPickerActivity.class);
					intent.setData(Uri.parse(uid));
					a.startActivityForResult(intent, PHOTO_PICKER_REQUEST);
				} else if (req == PHOTO_PICKER_REQUEST && result == Activity.RESULT_CANCELED) {
					// photo picker cancelled: go back to the friend picker
					pickFriendPhoto(a);
				} else 
					break;
				// Reached only after one of the two picker branches has started a new activity.
				handled = true;
			}
        } while (false);
        return handled;
	}
	
	static void runAndClear(ArrayList<Runnable> tasks) {		
        // Runs the tasks in list order by index, so tasks appended while running also run, and
        // then empties the list.
        for(int i = 0; i < tasks.size(); i++)
            tasks.get(i).run();
        tasks.clear();
	}

	
	public void postToMainThread(Runnable r) {
		// postDelayed with 1 ms queues r on the main thread even when the caller is already on it,
		// so r runs only after the current call, including call's unlock, has finished.
		mainHandler.postDelayed(r, 1);

	}
		
	public void flushTokenTasks() {
        postToMainThread(new Runnable() {
			@Override
			public void run() {
				lock.lock();

				// Swaps in a fresh list before running, so a task that queues another token task
				// leaves it waiting for the next token update instead of having it cleared by
				// runAndClear.
				ArrayList < Runnable > onTokenTasks = FacebookManager.this.onTokenTasks;
				FacebookManager.this.onTokenTasks = new ArrayList < Runnable > ();
				runAndClear(onTokenTasks);

                // Checked after the tasks have run. So a retried getPhotos, which sets pendingGoal
                // to getAllUserPhotos, makes it match goal and sends success at once.
                if(FacebookManager.goal.equals(pendingGoal))
                    notifyListeners(FacebookManager.goal, GoalStatus.success);
				lock.unlock();
			}
		});

	}
	
	public void failPendingGoal() {
		// Drops queued token tasks right away on the caller's thread, then posts the failure
		// notice to the main thread.
		onTokenTasks.clear();
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				lock.lock();

	            // Because && binds tighter than ||, this reads as (pending goal set, not login,
	            // and goal set) or goal is getAllUserPhotos. A failed login on its own therefore
	            // notifies nobody.
	            if (FacebookManager.pendingGoal != null && !FacebookManager.pendingGoal.equals(Goal.login) && FacebookManager.goal != null || FacebookManager.goal.equals(Goal.getAllUserPhotos)) {
	                FacebookManager.this.notifyListeners(FacebookManager.goal, GoalStatus.failed);
		        }
				lock.unlock();
			}
		});
	}

    public void call(final Session session, SessionState state, Exception exception) {
        
        // Exceptions are only logged; the state still drives everything below.
        if(exception != null) {
           	Log.d(TAG, "call - Exception: ");
            exception.printStackTrace();
        } 
        lock.lock();
        Log.d(TAG, "SessionState = " + state.toString());
        // A token update always flushes the token tasks. A plain OPENED flushes them only when the
        // stored state was not already OPENED; a repeated OPENED, which brings no new token, fails
        // the pending goal instead. Example: CLOSED then OPENED flushes, while a plain OPENED
        // after a stored OPENED fails.
        if(state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            flushTokenTasks();            
		} else if (state.equals(SessionState.OPENED)){
			if (sessionState.equals(SessionState.OPENED)) {
				failPendingGoal();
			} else {
				flushTokenTasks();
			}
		}
        // Every opened state, including a token update, also runs the opened tasks on the main
        // thread.
        if(state.isOpened()) {
			postToMainThread(new Runnable() {
				@Override
				public void run() {
					lock.lock();

					ArrayList < Runnable > onOpenedTasks = FacebookManager.this.onOpenedTasks;
					FacebookManager.this.onOpenedTasks = new ArrayList < Runnable > ();
					runAndClear(onOpenedTasks);
					lock.unlock();
				}
			});
        }

        
		// A closed session drops all queued work and clears the active session so the next request
		// builds a new one, then reports failure.
		if (state.isClosed()){
	        onOpenedTasks.clear();
	        onTokenTasks.clear();
	        Session.setActiveSession(null);
	        
	        failPendingGoal();
		}        
        
		lock.unlock();
        
		// Stored after unlocking. A token update is recorded as OPENED, so the next plain OPENED
		// counts as a repeat.
		sessionState = state;
		if (sessionState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			sessionState = SessionState.OPENED;
		}
    }
}
