/*
 * Fills annotated fields and wires annotated methods by reflection on a host object, most often an
 * Activity, Fragment or Dialog. Each init overload narrows to the three-argument form: it resolves
 * a Context, runs initField, then initMethod, all inside one try. An exception in any step is
 * printed and stops the rest, so one failed field leaves later fields and all listeners unbound.
 * Views are searched under the given root View. Resources, preferences, services and extras need a
 * non-null Context, and extras also need that Context to be an Activity.
 */
package com.calvilia.vehicle.app;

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
		// The decor view is the root of the whole window, so any id in the activity's layout can
		// be found from it.
		init(activity, activity.getWindow().getDecorView());
	}

	public static void init(Object object, View view) {
		// For any other object type the context stays null, and then only @InjectView fields and
		// the annotated methods are handled.
		Context context = null;
		if (object instanceof Activity) {
			context = (Activity) object;
		} else if (object instanceof Fragment) {
			// For a fragment, getActivity() is the host activity, so @InjectExtra fields on the
			// fragment read the host activity's intent extras.
			context = ((Fragment) object).getActivity();
		} else if (object instanceof Dialog) {
			context = ((Dialog) object).getContext();
		}
		init(context, object, view);
	}

	public static void init(Context context, Object object, View view) {
		try {
			initField(context, object, view);
			initMethod(object, view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Binds annotated methods as click / long-click / item-click listeners on the views with the given ids.
	private static void initMethod(Object object, View view) {
		// getDeclaredMethods lists only methods declared on the object's own class, so annotated
		// methods inherited from a superclass are not bound.
		Method[] methods = object.getClass().getDeclaredMethods();
		if (methods != null && methods.length > 0) {
			EventListener listener = null;
			View targetView = null;
			for (Method method : methods) {
				// Lets EventListener invoke private handler methods later.
				method.setAccessible(true);
				// The chain is else-if, so a method carrying several of these annotations is bound
				// only for the first one matched, in the order click, long click, item click, item
				// long click.
				if (method.isAnnotationPresent(InjectClick.class)) {
					listener = new EventListener(object, method);
					targetView = view.findViewById(method.getAnnotation(InjectClick.class).id());
					targetView.setOnClickListener(listener);
				} else if (method.isAnnotationPresent(InjectLongClick.class)) {
					listener = new EventListener(object, method);
					targetView = view.findViewById(method.getAnnotation(InjectLongClick.class).id());
					targetView.setOnLongClickListener(listener);
				} else if (method.isAnnotationPresent(InjectItemClick.class)) {
					listener = new EventListener(object, method);
					// Item-click annotations must name an AbsListView; any other view type throws
					// ClassCastException at the cast, and init catches it, leaving every remaining
					// method unbound.
					targetView = view.findViewById(method.getAnnotation(InjectItemClick.class).id());
					((AbsListView) targetView).setOnItemClickListener(listener);
				} else if (method.isAnnotationPresent(InjectItemLongClick.class)) {
					listener = new EventListener(object, method);
					targetView = view.findViewById(method.getAnnotation(InjectItemLongClick.class).id());
					((AbsListView) targetView).setOnItemLongClickListener(listener);
				}
			}
		}
	}

	private static void initField(Context context, Object object, View view) throws IllegalAccessException,
			IllegalArgumentException, Resources.NotFoundException {
		// As with methods, only fields declared on the object's own class are seen.
		Field[] fields = object.getClass().getDeclaredFields();
		if (fields != null && fields.length > 0) {
			for (Field field : fields) {
				field.setAccessible(true);
				// View injection needs only the root view, so it runs even when no Context could
				// be resolved.
				if (field.isAnnotationPresent(InjectView.class)) {
					initView(field, object, view);
				} else if (context != null) {
					if (field.isAnnotationPresent(InjectResource.class)) {
						initResource(context, field, object);
					} else if (field.isAnnotationPresent(InjectResourceColor.class)) {
						InjectResourceColor annotation = field.getAnnotation(InjectResourceColor.class);
						field.set(object, context.getResources().getColor(annotation.value()));
					} else if (field.isAnnotationPresent(InjectResourceDimension.class)) {
						InjectResourceDimension annotation = field.getAnnotation(InjectResourceDimension.class);
						// getDimensionPixelSize yields an int, so the annotated field must accept
						// an int value or set throws IllegalArgumentException.
						field.set(object, context.getResources().getDimensionPixelSize(annotation.value()));
					} else if (field.isAnnotationPresent(InjectSharedPreferences.class)) {
						InjectSharedPreferences annotation = field.getAnnotation(InjectSharedPreferences.class);
						field.set(object, context.getSharedPreferences(annotation.name(), annotation.mode()));
					} else if (field.isAnnotationPresent(InjectSystemService.class)) {
						initService(context, field, object);
					} else if (field.isAnnotationPresent(InjectExtra.class) && context instanceof Activity) {
						initExtra(((Activity) context).getIntent().getExtras(), field, object);
					}
				}
			}
		}
	}

	private static void initExtra(Bundle bundle, Field field, Object object) throws IllegalAccessException,
			IllegalArgumentException {
		InjectExtra annotation = field.getAnnotation(InjectExtra.class);
		String name = annotation.value();
		// An empty name falls back to the field name, so a field called path with no annotation
		// value reads the extra keyed "path".
		if (name.length() == 0) {
			name = field.getName();
		}
		// A missing bundle or key leaves the field at whatever value it already had.
		if (bundle != null && bundle.containsKey(name)) {
			field.set(object, bundle.get(name));
		}
	}

	private static void initService(Context context, Field field, Object object) throws IllegalAccessException,
			IllegalArgumentException {
		// The field's declared type alone picks the service, and a type not listed here leaves the
		// field untouched.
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
		} else if ((Build.VERSION.SDK_INT >= 16) && (field.getType() == MediaRouter.class)) {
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

	private static void initResource(Context context, Field field, Object object) throws IllegalAccessException,
			IllegalArgumentException {
		InjectResource annotation = field.getAnnotation(InjectResource.class);
		// Types must match exactly, so an Integer or Boolean field matches none of the branches
		// and stays unset, while int and boolean fields are filled.
		if (field.getType() == String.class) {
			field.set(object, context.getString(annotation.value()));
		} else if (field.getType() == int.class) {
			field.set(object, context.getResources().getInteger(annotation.value()));
		} else if (field.getType() == boolean.class) {
			field.set(object, context.getResources().getBoolean(annotation.value()));
		} else if (field.getType() == Drawable.class) {
			field.set(object, context.getResources().getDrawable(annotation.value()));
		} else if (field.getType() == int[].class) {
			field.set(object, context.getResources().getIntArray(annotation.value()));
		} else if (field.getType() == String[].class) {
			field.set(object, context.getResources().getStringArray(annotation.value()));
		}
	}

	private static void initView(Field field, Object object, View view) throws IllegalAccessException,
			IllegalArgumentException {
		// findViewById returns null when the id is not under the root, and that null is stored in
		// the field.
		field.set(object, view.findViewById(field.getAnnotation(InjectView.class).id()));
	}

	/**
	 * The annotated method must take the same parameters as the callback it replaces: (View) for
	 * click and long click, and (AdapterView, View, int, long) for item callbacks. Otherwise
	 * invoke throws, the error is printed and the callback reports false.
	 */
	private static class EventListener implements View.OnClickListener, View.OnLongClickListener,
			AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		private Object object;
		private Method method;

		public EventListener(Object object, Method method) {
			this.object = object;
			this.method = method;
		}

		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				Object result = method.invoke(object, adapterView, view, position, id);
				if (result != null) {
					// The result is read through its string form, so Boolean.TRUE or the string
					// "true" consumes the long press, and any other value does not.
					return Boolean.valueOf(result.toString());
				}
				// A void handler returns null here, so it never consumes the long press.
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			try {
				method.invoke(object, adapterView, view, position, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean onLongClick(View v) {
			try {
				Object result = method.invoke(object, v);
				if (result != null) {
					// Same conversion as onItemLongClick: only a result whose string form is
					// "true" marks the long click as handled.
					return Boolean.valueOf(result.toString());
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public void onClick(View v) {
			try {
				method.invoke(object, v);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
