/*
 * Lets the user pick a start time, an end time and, optionally, an alert type, and returns them as
 * the result extras start_time, end_time and selected_id. The defaults run from today's midnight
 * to the current minute, and intent extras override them; the type row appears only when the
 * intent carries selected_id. The picker dialogs change one end at a time. They reject a start
 * after the end or an end before the start, and they move the other end to keep the span within
 * seven days. The preset handlers set both calendars and confirm at once. A nested dialog lists
 * the alert types, marks the current one, and reports the chosen string resource id through a
 * listener.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.dialog.TimePickerDialog;
import com.calvilia.vehicle.utils.TimeFormatter;

import java.util.Calendar;

@InjectContentView(layout = R.layout.app_time_selector)
public class TimeSelectorApp extends BaseApp {

    @InjectView(id = R.id.tv_start_time)
    private TextView tvStartTime;
    @InjectView(id = R.id.tv_end_time)
    private TextView tvEndTime;
    @InjectView(id = R.id.tv_type)
    private TextView tvType;

    /**
     * These two calendars hold the whole selection, and onConfirm reads them directly.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    /**
     * A string resource id, or 0 when no type was given or chosen; in that case onConfirm leaves
     * selected_id out of the result.
     */
    private int mTypeStringId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        titleView.setText(getString(R.string.time_selector));
        mEndCalendar = Calendar.getInstance();
        // Seconds are zeroed so the time sits on a whole minute; milliseconds are left as they
        // are.
        mEndCalendar.set(Calendar.SECOND, 0);
        mStartCalendar = Calendar.getInstance();
        // The start copies the end, then its hour and minute are set to 0. For example, an end of
        // 14:37:00 gives a start of 00:00:00 on the same day.
        mStartCalendar.setTimeInMillis(mEndCalendar.getTimeInMillis());
        mStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mStartCalendar.set(Calendar.MINUTE, 0);
        tvStartTime.setText(TimeFormatter.formatYMDHM(mStartCalendar));
        tvEndTime.setText(TimeFormatter.formatYMDHM(mEndCalendar));

        TextView confirmView = (TextView) findViewById(R.id.head_right_text);
        confirmView.setText(R.string.dialog_bt_ok);
        confirmView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // Times from the launching intent replace those defaults; a missing extra keeps its
        // default.
        mStartCalendar.setTimeInMillis(intent.getLongExtra("start_time", mStartCalendar.getTimeInMillis()));
        tvStartTime.setText(TimeFormatter.formatYMDHM(mStartCalendar));
        mEndCalendar.setTimeInMillis(intent.getLongExtra("end_time", mEndCalendar.getTimeInMillis()));
        tvEndTime.setText(TimeFormatter.formatYMDHM(mEndCalendar));
        // getIntExtra falls back to alert_type_all only if the extra is present but not an int.
        if (intent.hasExtra("selected_id")) {
            findViewById(R.id.layout_type).setVisibility(View.VISIBLE);
            int typeId = intent.getIntExtra("selected_id", R.string.alert_type_all);
            tvType.setText(typeId);
            mTypeStringId = typeId;
        }
    }

    private void onConfirm() {
        Intent intent = new Intent();
        intent.putExtra("start_time", mStartCalendar.getTimeInMillis());
        intent.putExtra("end_time", mEndCalendar.getTimeInMillis());
        // Resource ids are nonzero, so 0 can safely mean that no type was set.
        if (mTypeStringId != 0) {
            intent.putExtra("selected_id", mTypeStringId);
        }
        setResult(RESULT_OK, intent);
        // The result is set before onBackPressed so the caller receives it when this screen
        // finishes.
        onBackPressed();
    }

    @InjectClick(id = R.id.head_right_text)
    public void actionConfirm(View v) {
        onConfirm();
    }

    @InjectClick(id = 2131165529)
    public void actionStart(View v) {
        TimePickerDialog.Builder builder = new TimePickerDialog.Builder(v.getContext());
        // The picker opens at the current start, and startListener checks the value that comes
        // back.
        TimePickerDialog dialog = builder.setMillis(mStartCalendar.getTimeInMillis()).setListener(startListener).build();
        dialog.show();
    }

    @InjectClick(id = 2131165509)
    public void actionEnd(View v) {
        TimePickerDialog.Builder builder = new TimePickerDialog.Builder(v.getContext());
        // The picker opens at the current end, and endListener checks the value that comes back.
        TimePickerDialog dialog = builder.setMillis(mEndCalendar.getTimeInMillis()).setListener(endListener).build();
        dialog.show();
    }

    @InjectClick(id = 2131165540)
    public void actionType(View v) {
        // Passes the current type so its row is shown as selected.
        new TypeDialog(this, mTypeStringId, selectListener).show();
    }

    @InjectClick(id = 2131165514)
    public void selectLastHour(View v) {
        // Fresh calendars replace both fields. The end is the current minute and the start is one
        // hour, or 3,600,000 ms, earlier; for example, 14:37:00 gives 13:37:00.
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.set(Calendar.SECOND, 0);
        mStartCalendar = Calendar.getInstance();
        mStartCalendar.setTimeInMillis(mEndCalendar.getTimeInMillis() - 60 * 60 * 1000);
        onConfirm();
    }

    @InjectClick(id = 2131165538)
    public void selectToday(View v) {
        // Gives the same range as the defaults in init: today's midnight to the current minute.
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.set(Calendar.SECOND, 0);
        mStartCalendar = Calendar.getInstance();
        mStartCalendar.setTimeInMillis(mEndCalendar.getTimeInMillis());
        mStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mStartCalendar.set(Calendar.MINUTE, 0);

        onConfirm();
    }

    @InjectClick(id = 2131165547)
    public void selectYesterday(View v) {
        mEndCalendar = Calendar.getInstance();
        // The end first becomes today's 00:00:00.
        mEndCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mEndCalendar.set(Calendar.MINUTE, 0);
        mEndCalendar.set(Calendar.SECOND, 0);
        // The start copies midnight before the end steps back a minute, so it lands on the
        // previous day's 00:00 and not on 23:59. For example, running on day 15 gives day 14 00:00
        // to day 14 23:59:00.
        mStartCalendar.setTimeInMillis(mEndCalendar.getTimeInMillis());
        mEndCalendar.add(Calendar.MINUTE, -1);
        mStartCalendar.add(Calendar.DAY_OF_MONTH, -1);

        onConfirm();
    }

    @InjectClick(id = 2131165535)
    public void selectThisWeek(View v) {
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.set(Calendar.SECOND, 0);
        // The start reuses its existing calendar and is moved to today's midnight before it steps
        // back to Monday.
        mStartCalendar.setTimeInMillis(mEndCalendar.getTimeInMillis());
        mStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mStartCalendar.set(Calendar.MINUTE, 0);
        mStartCalendar.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK runs Sunday=1..Saturday=7; step back to this week's Monday
        int offset = mStartCalendar.get(Calendar.DAY_OF_WEEK);
        // For Wednesday (4), the offset is 2; for Monday (2), it is 0; for Sunday (1), it is 6,
        // which goes back to the Monday before.
        offset = offset == 1 ? 6 : offset - 2;
        mStartCalendar.add(Calendar.DAY_OF_MONTH, -offset);
        onConfirm();
    }

    /**
     * A start later than the end shows a toast and keeps the old start. A span of more than seven
     * days (604,800,000 ms) pulls the end in: a start on day 1 at 00:00 with an end on day 10
     * moves the end to day 8 at 00:00. A span of exactly seven days is allowed.
     */
    private final TimePickerDialog.OnClickListener startListener = new TimePickerDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, long timeInMillis) {
            if (timeInMillis > mEndCalendar.getTimeInMillis()) {
                showLongToast(R.string.trace_toast_timestart_less_timeend);
            } else {
                mStartCalendar.setTimeInMillis(timeInMillis);
                tvStartTime.setText(TimeFormatter.formatYMDHM(mStartCalendar));
                if (mEndCalendar.getTimeInMillis() - timeInMillis > 7 * 24 * 60 * 60 * 1000L) {
                    showLongToast(R.string.trace_toast_time_is_out_of_range);
                    mEndCalendar.setTimeInMillis(timeInMillis + 7 * 24 * 60 * 60 * 1000L);
                    tvEndTime.setText(TimeFormatter.formatYMDHM(mEndCalendar));
                }
            }
        }
    };

    /**
     * Mirrors startListener. An end before the start is rejected, and a span of more than seven
     * days moves the start to seven days before the new end.
     */
    private final TimePickerDialog.OnClickListener endListener = new TimePickerDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, long timeInMillis) {
            if (timeInMillis < mStartCalendar.getTimeInMillis()) {
                showLongToast(R.string.trace_toast_timeend_greater_timestart);
            } else {
                mEndCalendar.setTimeInMillis(timeInMillis);
                tvEndTime.setText(TimeFormatter.formatYMDHM(mEndCalendar));
                if (timeInMillis - mStartCalendar.getTimeInMillis() > 7 * 24 * 60 * 60 * 1000L) {
                    showLongToast(R.string.trace_toast_time_is_out_of_range);
                    mStartCalendar.setTimeInMillis(timeInMillis - 7 * 24 * 60 * 60 * 1000L);
                    tvStartTime.setText(TimeFormatter.formatYMDHM(mStartCalendar));
                }
            }
        }
    };

    /**
     * Stores the chosen type's string id for onConfirm and shows that string on the type row.
     */
    TypeDialog.OnSelectListener selectListener = new TypeDialog.OnSelectListener() {
        @Override
        public void onSelect(int stringId) {
            mTypeStringId = stringId;
            tvType.setText(mTypeStringId);
        }
    };

    /**
     * A dialog whose whole content is a full-screen group that dims the screen and holds the type
     * panel.
     */
    private static class TypeDialog extends Dialog {
        interface OnSelectListener {
            void onSelect(int stringId);
        }

        public TypeDialog(Context context, int typeId, OnSelectListener listener) {
            super(context, R.style.MyDialogGuid);
            MyViewGroup view = new MyViewGroup(context, typeId, this, listener);
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            setContentView(view);
        }

        private class MyViewGroup extends RelativeLayout {

            private Dialog dialog;
            private OnSelectListener onSelectListener;

            public MyViewGroup(Context context, int typeId, Dialog dialog, OnSelectListener onSelectListener) {
                super(context);
                this.dialog = dialog;
                this.onSelectListener = onSelectListener;
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.alert_view_type, this, false);
                // Inject.init receives this group, whose methods below carry @InjectClick for the
                // panel's row ids.
                Inject.init(this, view);
                int id;
                // Maps the current type's string id to its row, and unknown ids select alert_all.
                switch (typeId) {
                    case R.string.alert_type_all:
                        id = R.id.alert_all;
                        break;
                    case R.string.alert_type_offline:
                        id = R.id.alert_offline;
                        break;
                    case R.string.alert_type_low_power:
                        id = R.id.alert_low_power;
                        break;
                    case R.string.alert_type_disconnection:
                        id = R.id.alert_disconnection;
                        break;
                    case R.string.alert_type_urgency:
                        id = R.id.alert_urgency;
                        break;
                    case R.string.alert_type_waiting:
                        id = R.id.alert_waiting;
                        break;
                    case R.string.park_overtime:
                        id = R.id.alert_park_overtime;
                        break;
                    case R.string.low_power_accumulator:
                        id = R.id.alert_accumulator;
                        break;
                    case R.string.overspeed:
                        id = R.id.alert_overspeed;
                        break;
                    case R.string.light_sensed:
                        id = R.id.alert_light_sensed;
                        break;
                    default:
                        id = R.id.alert_all;
                        break;
                }
                // Marks the current type's row selected, using the id chosen by the switch above.
                view.findViewById(id).setSelected(true);
                // The panel wraps its content, centred, and is pushed down by the header height.
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.addRule(CENTER_HORIZONTAL);
                lp.addRule(CENTER_VERTICAL);
                lp.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.head_height), 0, 0);
                // The panel scales from 0 to full size on both axes, pivoting on its horizontal
                // centre and top edge, so over 150 ms it grows down from the top middle.
                ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
                animation.setDuration(150);
                view.startAnimation(animation);
                addView(view, lp);
            }

            @InjectClick(id = R.id.alert_all)
            public void actionAll(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_all);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_offline)
            public void actionOffline(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_offline);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_low_power)
            public void actionLowPower(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_low_power);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_disconnection)
            public void actionDisconnection(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_disconnection);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_urgency)
            public void actionUrgency(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_urgency);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_waiting)
            public void actionWaiting(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.alert_type_waiting);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_park_overtime)
            public void actionParkOvertime(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.park_overtime);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_accumulator)
            public void actionAccumulator(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.low_power_accumulator);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_overspeed)
            public void actionOverspeed(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.overspeed);
                }
                dialog.dismiss();
            }

            @InjectClick(id = R.id.alert_light_sensed)
            public void actionLightSensed(View v) {
                if (onSelectListener != null) {
                    onSelectListener.onSelect(R.string.light_sensed);
                }
                dialog.dismiss();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dialog.dismiss();
                return super.onTouchEvent(event);
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Fills the whole group with black at alpha 0x80, about half opacity, before the
                // children draw, which dims the screen behind the panel.
                canvas.drawColor(0x80000000);
                super.dispatchDraw(canvas);
            }
        }
    }


}
