/*
 * Fills annotated fields and binds annotated methods as event handlers on an Activity, Fragment,
 * Dialog or other object, by reflection over a root view. The one-argument init uses the window's
 * decor view as that root, the two-argument init derives a Context from the object's type, and the
 * three-argument init runs field injection first and method binding second inside one try block.
 * Views and handlers need only the root view, while resources, preferences, services and extras
 * also need a non-null Context. Each handler is wrapped in an EventListener that calls the method
 * back through Method.invoke.
 */
package com.calvilia.inject;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectItemLongClick;
import com.calvilia.inject.annotation.InjectLongClick;
import com.calvilia.inject.annotation.InjectResource;
import com.calvilia.inject.annotation.InjectResourceColor;
import com.calvilia.inject.annotation.InjectResourceDimension;
import com.calvilia.inject.annotation.InjectSharedPreferences;
import com.calvilia.inject.annotation.InjectSystemService;
import com.calvilia.inject.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Inject {

	public static void init(Activity activity) {
		// The decor view is the top of the window's view tree, so lookups also find views placed
		// there by setContentView.
		Inject.init(activity, activity.getWindow().getDecorView());
	}

	public static void init(Object object, View contentView) {
		// For any type other than Activity, Fragment or Dialog the context stays null, and then
		// only @InjectView fields and annotated methods are processed.
		Context context = null;
		if (object instanceof Activity) {
			context = (Activity) object;
		} else if (object instanceof Fragment) {
			context = ((Fragment) object).getActivity();
		} else if (object instanceof Dialog) {
			context = ((Dialog) object).getContext();
		}
		Inject.init(context, object, contentView);
	}

	public static void init(Context context, Object object, View contentView) {
		// Both steps share one try block, so the first exception, such as a missing view or a
		// mismatched field type, also skips every later field and every handler binding.
		try {
			initField(context, object, contentView);
			initMethod(object, contentView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initMethod(Object object, View contentView) {
		// getDeclaredMethods returns only methods declared by the object's own class, so handlers
		// declared in a superclass are not bound.
		Method[] methods = object.getClass().getDeclaredMethods();
		if (methods == null || methods.length <= 0) {
			return;
		}
		for (Method method : methods) {
			// Making the method accessible here lets private handlers be invoked later from
			// EventListener.
			method.setAccessible(true);
			// Each method gets at most one binding; if it has several of these annotations, the
			// first match in the order click, long click, item click, item long click wins.
			if (method.isAnnotationPresent(InjectClick.class)) {
				EventListener listener = new EventListener(object, method);
				View clickView = contentView.findViewById(method.getAnnotation(InjectClick.class).id());
				// findViewById returns null for an id not in the tree, and the call then throws;
				// init catches this and stops.
				clickView.setOnClickListener(listener);
			} else if (method.isAnnotationPresent(InjectLongClick.class)) {
				EventListener listener = new EventListener(object, method);
				View clickView = contentView.findViewById(method.getAnnotation(InjectLongClick.class).id());
				clickView.setOnLongClickListener(listener);
			} else if (method.isAnnotationPresent(InjectItemClick.class)) {
				EventListener listener = new EventListener(object, method);
				// The view must be an AbsListView such as a ListView or GridView, or the cast
				// throws.
				AbsListView absListView = (AbsListView) contentView.findViewById(method.getAnnotation(InjectItemClick.class).id());
				absListView.setOnItemClickListener(listener);
			} else if (method.isAnnotationPresent(InjectItemLongClick.class)) {
				EventListener listener = new EventListener(object, method);
				AbsListView absListView = (AbsListView) contentView.findViewById(method.getAnnotation(InjectItemLongClick.class).id());
				absListView.setOnItemLongClickListener(listener);
			}
		}
	}

	private static void initField(Context context, Object object, View contentView) throws IllegalAccessException, IllegalArgumentException, Resources.NotFoundException {
		// As with methods, only fields declared by the object's own class are seen.
		Field[] fields = object.getClass().getDeclaredFields();
		if (fields == null || fields.length <= 0) {
			return;
		}
		for (Field field : fields) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(InjectView.class)) {
				Inject.initView(field, object, contentView);
			} else if (context != null) {
				if (field.isAnnotationPresent(InjectResource.class)) {
					Inject.initResource(context, field, object);
				} else if (field.isAnnotationPresent(InjectResourceColor.class)) {
					InjectResourceColor injectColor = field.getAnnotation(InjectResourceColor.class);
					field.set(object, context.getResources().getColor(injectColor.value()));
				} else if (field.isAnnotationPresent(InjectResourceDimension.class)) {
					InjectResourceDimension injectDimension = field.getAnnotation(InjectResourceDimension.class);
					// getDimensionPixelSize converts the dimension to whole pixels, so the field
					// must accept an int.
					field.set(object, context.getResources().getDimensionPixelSize(injectDimension.value()));
				} else if (field.isAnnotationPresent(InjectSharedPreferences.class)) {
					InjectSharedPreferences preferences = field.getAnnotation(InjectSharedPreferences.class);
					field.set(object, context.getSharedPreferences(preferences.name(), preferences.mode()));
				} else if (field.isAnnotationPresent(InjectSystemService.class)) {
					Inject.initService(context, field, object);
				} else if (field.isAnnotationPresent(InjectExtra.class) && context instanceof Activity) {
					Inject.initExtra(((Activity) context).getIntent().getExtras(), field, object);
				}
			}
		}
	}

	private static void initExtra(Bundle bundle, Field field, Object object) throws IllegalAccessException, IllegalArgumentException {
		InjectExtra injectExtra = field.getAnnotation(InjectExtra.class);
		String keyName = injectExtra.value();
		// An empty annotation value falls back to the field's name, so a field userId with no
		// value reads the extra "userId".
		if (keyName.length() == 0) {
			keyName = field.getName();
		}
		// With no extras or no such key, the field keeps its current value.
		if (bundle == null || !bundle.containsKey(keyName)) {
			return;
		}
		// Bundle.get returns an Object; if its type does not fit the field, for example an int
		// extra into a String field, set throws IllegalArgumentException.
		field.set(object, bundle.get(keyName));
	}

	@SuppressWarnings("ResourceType")
	private static void initService(Context context, Field field, Object object) throws IllegalAccessException, IllegalArgumentException {
		// The service is chosen by the field's exact declared type; a field of any type not listed
		// here is left untouched.
		if (field.getType() == WindowManager.class) {
			field.set(object, context.getSystemService(Context.WINDOW_SERVICE));
		} else if (field.getType() == LayoutInflater.class) {
			field.set(object, context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		} else if (field.getType() == ActivityManager.class) {
			field.set(object, context.getSystemService(Context.ACTIVITY_SERVICE));
		} else if (field.getType() == PowerManager.class) {
			field.set(object, context.getSystemService(Context.POWER_SERVICE));
		} else if (field.getType() == AlarmManager.class) {
			field.set(object, context.getSystemService(Context.ALARM_SERVICE));
		} else if (field.getType() == NotificationManager.class) {
			field.set(object, context.getSystemService(Context.NOTIFICATION_SERVICE));
		} else if (field.getType() == KeyguardManager.class) {
			field.set(object, context.getSystemService(Context.KEYGUARD_SERVICE));
		} else if (field.getType() == LocationManager.class) {
			field.set(object, context.getSystemService(Context.LOCATION_SERVICE));
		} else if (field.getType() == SearchManager.class) {
			field.set(object, context.getSystemService(Context.SEARCH_SERVICE));
		} else if (field.getType() == SensorManager.class) {
			field.set(object, context.getSystemService(Context.SENSOR_SERVICE));
		} else if (Build.VERSION.SDK_INT >= 9 && field.getType() == StorageManager.class) {
			field.set(object, context.getSystemService(Context.STORAGE_SERVICE));
		} else if (field.getType() == Vibrator.class) {
			field.set(object, context.getSystemService(Context.VIBRATOR_SERVICE));
		} else if (field.getType() == ConnectivityManager.class) {
			field.set(object, context.getSystemService(Context.CONNECTIVITY_SERVICE));
		} else if (field.getType() == WifiManager.class) {
			field.set(object, context.getSystemService(Context.WIFI_SERVICE));
		} else if (field.getType() == AudioManager.class) {
			field.set(object, context.getSystemService(Context.AUDIO_SERVICE));
		} else if (Build.VERSION.SDK_INT >= 16 && field.getType() == MediaRouter.class) {
			field.set(object, context.getSystemService(Context.MEDIA_ROUTER_SERVICE));
		} else if (field.getType() == TelephonyManager.class) {
			field.set(object, context.getSystemService(Context.TELEPHONY_SERVICE));
		} else if (field.getType() == InputMethodManager.class) {
			field.set(object, context.getSystemService(Context.INPUT_METHOD_SERVICE));
		} else if (field.getType() == UiModeManager.class) {
			field.set(object, context.getSystemService(Context.UI_MODE_SERVICE));
		} else if (Build.VERSION.SDK_INT >= 9 && field.getType() == DownloadManager.class) {
			field.set(object, context.getSystemService(Context.DOWNLOAD_SERVICE));
		}
	}

	private static void initResource(Context context, Field field, Object object) throws IllegalAccessException, IllegalArgumentException {
		InjectResource injectResource = field.getAnnotation(InjectResource.class);
		// Matching is by exact type, so boxed fields such as Integer or Boolean match no branch
		// and stay unset.
		if (field.getType() == String.class) {
			field.set(object, context.getString(injectResource.value()));
		} else if (field.getType() == int.class) {
			field.set(object, context.getResources().getInteger(injectResource.value()));
		} else if (field.getType() == boolean.class) {
			field.set(object, context.getResources().getBoolean(injectResource.value()));
		} else if (field.getType() == Drawable.class) {
			field.set(object, context.getResources().getDrawable(injectResource.value()));
		} else if (field.getType() == int[].class) {
			// Here the resource id must name an integer-array resource, and on the next branch a
			// string-array resource.
			field.set(object, context.getResources().getIntArray(injectResource.value()));
		} else if (field.getType() == String[].class) {
			field.set(object, context.getResources().getStringArray(injectResource.value()));
		}
	}

	private static void initView(Field field, Object object, View contentView) throws IllegalAccessException, IllegalArgumentException {
		InjectView injectView = field.getAnnotation(InjectView.class);
		// An id missing from the tree sets the field to null, and no error is raised.
		field.set(object, contentView.findViewById(injectView.id()));
	}

	/**
	 * One instance is made per bound method; it implements all four listener interfaces, but a
	 * view only ever calls the one it was registered with.
	 */
	private static class EventListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		private Object object;
		private Method method;

		public EventListener(Object object, Method method) {
			this.object = object;
			this.method = method;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Arguments are passed in listener order, so the handler must declare
				// (AdapterView, View, int, long); the int and long are boxed for invoke and
				// unboxed to match the parameters.
				Object result = method.invoke(object, parent, view, position, id);
				// A void handler yields null and so reports the event as not consumed; otherwise
				// the result's text goes through Boolean.valueOf, so a returned Boolean.TRUE
				// becomes "true" and then true.
				return result == null ? false : Boolean.valueOf(result.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				method.invoke(object, parent, view, position, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onLongClick(View view) {
			try {
				// Click and long-click handlers must take exactly one View parameter, or invoke
				// throws and the exception is printed.
				Object result = method.invoke(object, view);
				return result == null ? false : Boolean.valueOf(result.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(object, v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
