/*
 * Static helpers for an Android app that read theme and display values, probe the GPU's maximum
 * texture size once through a throwaway EGL context, build and persist a per-install device ID,
 * hold a settable base URL, log the caller's stack, check installed packages, show themed error
 * dialogs and open the app's store page. The texture size and the ID are cached in static fields
 * after the first successful call. The ID helpers run in order: uuid() falls back to
 * getUniquePsuedoID() only when nothing is stored yet.
 */
package com.pellano.besticky.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.pellano.besticky.R;

import java.util.UUID;

public final class Utilities {
  
  /**
   * Used as the preferences file name, the key inside it, and the lock object in uuid().
   */
  public static final String   PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
  /**
   * Set through setUrl(); while it is null, getUrl() returns a built-in default.
   */
  public static       String   currentUrl;
  
  /**
   * Volatile so that other threads see the value once uuid() has published it.
   */
  @Nullable public static volatile String uniqueID;
  
  @SuppressWarnings("SameParameterValue")
  public static @ColorInt int getColorTheme(Context context, @AttrRes int resId)
  {
    // With resolveRefs true, references are followed, so data holds the final value, such as a
    // packed ARGB color; the boolean result of resolveAttribute is ignored.
    TypedValue result     = new TypedValue();

    context.getTheme().resolveAttribute(resId, result, true);
    
    return result.data;
  }
  
  public static int dp2px(Resources resources, int dp) {
    // The float result is truncated by the cast: at density 1.5, 15dp gives 22.5, which returns
    // 22; at density 2.0, 16dp gives 32.
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.getDisplayMetrics());
  }
  
  /**
   * Zero means not yet measured, so a failed probe is retried on the next call.
   */
  public static int _maxTextureSize;
  
  @SuppressWarnings("PointlessArithmeticExpression")
  public static int getMaxTextureSize() {
    if (_maxTextureSize != 0) {
      return _maxTextureSize;
    }
    
    int[] version = new int[2];
    EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    // The major version is written to version[0] and the minor version to version[1].
    EGL14.eglInitialize(display, version, 0, version, 1);
    int[] configAttributes =
        {
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        };
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // Only the first matching config is requested, because any pbuffer-capable ES2 config can
    // answer the size query.
    EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, configs.length, numConfigs, 0);
    // Returns 0 without caching it, after terminating the display initialized above.
    if (numConfigs[0] == 0) {
      // TROUBLE! No config found.
      EGL14.eglTerminate(display);
    	return 0;
    }
    EGLConfig config = configs[0];
    int[] surfaceAttributes = {
        EGL14.EGL_WIDTH, 64,
        EGL14.EGL_HEIGHT, 64,
        EGL14.EGL_NONE
    };
    // glGetIntegerv needs a current context, so a small 64x64 offscreen surface is created only to
    // make one current.
    EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttributes, 0);
    int[] contextAttributes = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL14.EGL_NONE
    };
    EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    EGL14.eglMakeCurrent(display, surface, surface, context);


    int[] maxSize = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

    if (display != EGL14.EGL_NO_DISPLAY) {
      // The context is released before the surface and context are destroyed, and then the display
      // is terminated.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(display, surface);
      EGL14.eglDestroyContext(display, context);
      EGL14.eglTerminate(display);
    }
    return _maxTextureSize = maxSize[0];
  }
  
  // Builds an ID from build property lengths and the device serial, if readable
  public static String getUniquePsuedoID() {
    // Each property adds one digit, its length mod 10; for example, a 13-character BOARD adds 3.
    // The result is the fixed prefix followed by seven digits.
    String m_szDevIDShort = "35" +
        (Build.BOARD.length() % 10) +
        (Build.BRAND.length() % 10) +
        (Build.CPU_ABI.length() % 10) +
        (Build.DEVICE.length() % 10) +
        (Build.MANUFACTURER.length() % 10) +
        (Build.MODEL.length() % 10) +
        (Build.PRODUCT.length() % 10);

    String serial;

    try
    {
      // Build.SERIAL is read by reflection, so a missing or inaccessible field ends in the catch
      // block instead of failing.
      serial = Build.class.getField("SERIAL").get(null).toString();
      // Each int hash is widened to a long, so the upper 32 bits of each UUID half repeat that
      // hash's sign bit.
      return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
    catch (Exception e)
    {
      // Without a readable serial, the second half comes from a constant, and the ID then depends
      // only on the build-property digits.
      serial = "serial";
      return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
  }
  
  public synchronized static String uuid(Context context) {
    // The stored value is read only on the first call; later calls return the static field.
    if( uniqueID == null ) {
      synchronized (Utilities.PREF_UNIQUE_ID) {
        if( uniqueID == null ) {
          SharedPreferences sharedPrefs = context.getSharedPreferences(
              Utilities.PREF_UNIQUE_ID, Context.MODE_PRIVATE);
          uniqueID = sharedPrefs.getString(Utilities.PREF_UNIQUE_ID, null);
          if( uniqueID == null ) {
            uniqueID = getUniquePsuedoID();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(Utilities.PREF_UNIQUE_ID, uniqueID);
            // apply() writes asynchronously, and the in-memory uniqueID is already set for callers
            // in this process.
            editor.apply();
          }
        }
      }
    }
    return uniqueID;
  }
  
  public static void setUrl(@NonNull String url){
    currentUrl = url;
  }
  
  public static String getUrl(){
    return currentUrl != null ? currentUrl : "https://cdn.app.example/";
  }
  
  public static void printStackTrace(@NonNull String TAG) {
  	StringBuilder builder = new StringBuilder();
  	StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
  	// Starting at index 3 skips the frames for capturing the stack and for this method, so the log
  	// begins at the caller; each entry keeps its original index in the form [i] class:method:line.
  	for (int i = 3, endI = stackTrace.length; i < endI; i++) {
  		builder.append("\n[")
  		    .append(i)
  		    .append("] ")
  		    .append(stackTrace[i].getClassName())
  		    .append(':')
  		    .append(stackTrace[i].getMethodName())
  		    .append(':')
  		    .append(stackTrace[i].getLineNumber());
  	}
  	
  	Log.d(TAG, builder.toString());
  }
  
  public static boolean hasNavBar(@NonNull Resources resources)
  {
    // getIdentifier returns 0 when the framework has no such bool, and that case counts as no
    // navigation bar.
    int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
    return id > 0 && resources.getBoolean(id);
  }
  
  
  public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
    try {
      ApplicationInfo info = packageManager.getApplicationInfo(packagename, 0);
      if (info != null) {
        // An installed but disabled package reports false, the same as a missing one.
        return info.enabled;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package throws here; the exception is logged, and the method falls through to
      // false.
      e.printStackTrace();
    }
    return false;
  }
  
  public static void showErrorDialog(@NonNull Context context, @StringRes int errorMessage,
                                     @Nullable DialogInterface.OnClickListener onClickListener) {
		if(context == null)
			return;
		
		// All four overloads build the same themed dialog and differ only in the title source, the
		// message type and whether the caller controls cancelability.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
				R.style.AlertDialogTheme);
		alertDialogBuilder.setTitle(R.string.dialog_error_title);
		alertDialogBuilder.setMessage(errorMessage);
		// When the dialog is cancelled with back or an outside tap, it closes without calling
		// onClickListener, which runs only for the OK button.
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		alertDialogBuilder.show();
	}
  
  public static void showErrorDialog(@NonNull Context context, String errorMessage,
                                     @Nullable DialogInterface.OnClickListener onClickListener){
	  if(context == null)
		  return;
	
	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
			  R.style.AlertDialogTheme);
	  alertDialogBuilder.setTitle(R.string.dialog_error_title);
	  alertDialogBuilder.setMessage(errorMessage);
	  alertDialogBuilder.setCancelable(true);
	  alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
	  alertDialogBuilder.show();
  }
  
  public static void showErrorDialog(@NonNull Context context, String errorTitle,
                                     String errorMessage, @Nullable DialogInterface.OnClickListener onClickListener){
	  if(context == null)
		  return;
	
	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
			  R.style.AlertDialogTheme);
	  alertDialogBuilder.setTitle(errorTitle);
	  alertDialogBuilder.setMessage(errorMessage);
	  alertDialogBuilder.setCancelable(true);
	  alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
	  alertDialogBuilder.show();
  }

	public static void showErrorDialog(@NonNull Context context, @StringRes int errorMessage,
	                                   boolean cancelable,
	                                   @Nullable DialogInterface.OnClickListener onClickListener) {
		if(context == null)
			return;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,
				R.style.AlertDialogTheme);
		alertDialogBuilder.setTitle(R.string.dialog_error_title);
		alertDialogBuilder.setMessage(errorMessage);
		alertDialogBuilder.setCancelable(cancelable);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		alertDialogBuilder.show();
	}
  
  public static void goToRatePage(@NonNull Context context){
    
    if(context == null)
      return;
    
    String packageName  = context.getPackageName();
    // The store's own URI scheme is tried first and opens the store app directly when one handles
    // it.
    Intent i            = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    int flags           = Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                          Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

	  // NEW_TASK lets a non-Activity context start the intent, and NO_HISTORY keeps the store
	  // screen out of the back stack.
	  i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
	                Intent.FLAG_ACTIVITY_NEW_TASK );
	  // MULTIPLE_TASK with NEW_DOCUMENT opens the store page as its own task instead of reusing an
	  // existing one.
	  i.addFlags(flags);
	  
	  try {
		  context.startActivity(i);
	  } catch (ActivityNotFoundException e) {
		  // When no app handles the market URI, the same page is opened as a web link with only
		  // NEW_TASK set.
		  context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				  .parse("http://play.google.com/store/apps/details?id=" + packageName))
				  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	  }
  }
}
