/*
 * Combines five NumberPicker wheels for day, month, year, hour and minute into one date-time
 * editor backed by a single Calendar, mCurrentDate. Each wheel change becomes a one-unit add on
 * that Calendar, and updateSpinners then rewrites every wheel from it, so the Calendar handles
 * month ends, leap years and carries between fields. setDate and getTimeInMillis are the way in
 * and out, setFormat hides wheels by pattern letters, and a configuration change rebuilds the
 * month names when the locale differs.
 */
package com.calvilia.vehicle.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.calvilia.vehicle.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class DateTimePicker extends FrameLayout {
    private final NumberPicker mDaySpinner;
    private final NumberPicker mMonthSpinner;
    private final NumberPicker mYearSpinner;
    private final NumberPicker mHourSpinner;
    private final NumberPicker mMinuteSpinner;

    /**
     * Inclusive bounds of the year wheel, applied in the constructor.
     */
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    /** The current locale. */
    private Locale mCurrentLocale;

    /** The current date. */
    private Calendar mCurrentDate;

    /** Short months humanized name. */
    private String[] mShortMonths;

    /** The number of the months in the current locale. */
    private int mNumberOfMonths;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs first because it fills mShortMonths, which the month wheel's names are copied from
        // below; mCurrentDate is still null here, so a fresh Calendar for the locale is made, and
        // it is replaced a few steps later.
        setCurrentLocale(Locale.getDefault());

        LayoutInflater mInflater =
                                   (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true puts the layout's views under this FrameLayout, so the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.date_time_picker, this, true);

        mDaySpinner = (NumberPicker)findViewById(R.id.day);
        mDaySpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        // All five wheels share one listener, which tells them apart by object identity.
        mDaySpinner.setOnValueChangedListener(onChangeListener);

        mMonthSpinner = (NumberPicker)findViewById(R.id.month);
        mMonthSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        mMonthSpinner.setOnValueChangedListener(onChangeListener);

        mYearSpinner = (NumberPicker)findViewById(R.id.year);
        mYearSpinner.setOnValueChangedListener(onChangeListener);

        mHourSpinner = (NumberPicker)findViewById(R.id.hour);
        mHourSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        mHourSpinner.setOnValueChangedListener(onChangeListener);

        mMinuteSpinner = (NumberPicker)findViewById(R.id.minute);
        mMinuteSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
        mMinuteSpinner.setOnValueChangedListener(onChangeListener);

        // Replaces the calendar made by setCurrentLocale with one for the default locale holding
        // the present time, so the wheels start from this moment.
        mCurrentDate = Calendar.getInstance();

        // set the min and the max year of the year spinner
        mYearSpinner.setMinValue(DEFAULT_START_YEAR);
        mYearSpinner.setMaxValue(DEFAULT_END_YEAR);

        // set the month range and names
        mMonthSpinner.setDisplayedValues(null);
        // Names are cleared before the range changes so the name array and the range never
        // disagree in length; values 0 to 11 match Calendar.MONTH's zero-based months.
        mMonthSpinner.setMinValue(0);
        mMonthSpinner.setMaxValue(11);
        // copyOfRange's end is exclusive, hence the +1, giving the 12 names for values 0 to 11.
        mMonthSpinner.setDisplayedValues(Arrays.copyOfRange(
                mShortMonths,
                mMonthSpinner.getMinValue(),
                mMonthSpinner.getMaxValue() + 1));

        // set hour and minute range
        mHourSpinner.setMaxValue(23);
        mHourSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        mMinuteSpinner.setMinValue(0);

        // update spinners to current date
        updateSpinners();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale comes from the new configuration; setCurrentLocale returns early when it
        // equals the current one, but the month names are reapplied either way.
        setCurrentLocale(newConfig.locale);
        mMonthSpinner.setDisplayedValues(Arrays.copyOfRange(
                mShortMonths,
                mMonthSpinner.getMinValue(),
                mMonthSpinner.getMaxValue() + 1));
    }

    /**
     * Turns any wheel movement into a single one-unit step on mCurrentDate instead of copying the
     * wheel value, so passing a month end carries into month and year. Examples: day 31 to 1 gives
     * step -30, counted forward, so 31 Jan becomes 1 Feb; hour 0 to 23 gives step 23, counted
     * backward, so 00:10 becomes 23:10 of the day before.
     */
    private NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // a step of +1 or a wrap from max to min counts as forward, anything else as backward
            int step = newVal - oldVal;
            if (picker == mDaySpinner) {
                if (step != 1 && step >= -1) {
                    mCurrentDate.add(Calendar.DAY_OF_MONTH, -1);
                } else {
                    mCurrentDate.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else if (picker == mMonthSpinner) {
                if (step != 1 && step >= -1) {
                    mCurrentDate.add(Calendar.MONTH, -1);
                } else {
                    mCurrentDate.add(Calendar.MONTH, 1);
                }
            } else if (picker == mYearSpinner) {
                if (step != 1 && step >= -1)
                    mCurrentDate.add(Calendar.YEAR, -1);
                else
                    mCurrentDate.add(Calendar.YEAR, 1);
            } else if (picker == mHourSpinner) {
                if (step != 1 && step >= -1)
                    mCurrentDate.add(Calendar.HOUR_OF_DAY, -1);
                else
                    mCurrentDate.add(Calendar.HOUR_OF_DAY, 1);
            } else if (picker == mMinuteSpinner) {
                if (step != 1 && step >= -1)
                    mCurrentDate.add(Calendar.MINUTE, -1);
                else
                    mCurrentDate.add(Calendar.MINUTE, 1);
            } else {
                // Only the five wheels register this listener, so any other picker is rejected.
                throw new IllegalArgumentException();
            }

            // now refresh the spinners from the date
            updateSpinners();
        }
    };

    /**
     * Copies each field of mCurrentDate onto its wheel, the day last because its range depends on
     * the date. Called from the constructor, setDate and the change listener;
     * NumberPicker.setValue does not notify the change listener, so calling this from inside the
     * listener does not loop.
     */
    private void updateSpinners() {
        // set the spinner values from the current date
        mMinuteSpinner.setValue(mCurrentDate.get(Calendar.MINUTE));
        mHourSpinner.setValue(mCurrentDate.get(Calendar.HOUR_OF_DAY));

        mMonthSpinner.setValue(mCurrentDate.get(Calendar.MONTH));

        mYearSpinner.setValue(mCurrentDate.get(Calendar.YEAR));

        // set the day range; in the first half of a month the previous month's length is used
        mDaySpinner.setMinValue(1);
        Calendar tmpDate = Calendar.getInstance();
        // A copy is moved so that mCurrentDate itself stays untouched.
        tmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        // Days 1 to 14 fit any month, and from 15 on the current month's own length is used, so
        // the day set below never exceeds the new maximum. Example: 10 March gives 28 or 29
        // (February), 20 March gives 31.
        if (mCurrentDate.get(Calendar.DATE) < 15) {
            tmpDate.add(Calendar.MONTH, -1);
            // Calendar.MONTH is zero-based while getDay expects 1 to 12, hence the +1.
            mDaySpinner.setMaxValue(getDay(tmpDate.get(Calendar.YEAR), tmpDate.get(Calendar.MONTH) +1));
        } else {
            // Here the copy still holds the current date, so this is the current month's own
            // length.
            mDaySpinner.setMaxValue(getDay(tmpDate.get(Calendar.YEAR), tmpDate.get(Calendar.MONTH) +1));
        }
        // Set after the range, so the day is clamped to the new range, not the old one.
        mDaySpinner.setValue(mCurrentDate.get(Calendar.DATE));
    }

    /** Update the current date. */
    public void setDate(long datetime) {
        // Every change to mCurrentDate is followed by a refresh so the wheels never show a stale
        // date.
        mCurrentDate.setTimeInMillis(datetime);
        updateSpinners();
    }

    public long getTimeInMillis() {
        // Reads the Calendar, not the wheels, so fields of hidden wheels still count.
        return mCurrentDate.getTimeInMillis();
    }

    /**
     * Rebuilds mCurrentDate in the new locale at the same instant and recomputes the month names;
     * returns early for an equal locale, and locale must not be null because equals is called on
     * it.
     */
    private void setCurrentLocale(Locale locale) {
        if (locale.equals(mCurrentLocale)) {
            return;
        }

        mCurrentLocale = locale;
        mCurrentDate = getCalendarForLocale(mCurrentDate, locale);
        // getActualMaximum(MONTH) is zero-based, so +1 gives the month count, 12 for a Gregorian
        // calendar.
        mNumberOfMonths = mCurrentDate.getActualMaximum(Calendar.MONTH) + 1;
        mShortMonths = new String[mNumberOfMonths];
        for (int i = 0; i < mNumberOfMonths; i++) {
            // Calendar.JANUARY is 0, so index i maps to the i-th month; LENGTH_MEDIUM gives the
            // abbreviated name.
            mShortMonths[i] = DateUtils.getMonthString(i + Calendar.JANUARY,
                                                       DateUtils.LENGTH_MEDIUM);
        }
    }

    /**
     * Returns a calendar for the locale at the old calendar's instant, or at the current time when
     * there is none yet, as on the first call from the constructor.
     */
    private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
        if (oldCalendar == null) {
            return Calendar.getInstance(locale);
        } else {
            final long currentTimeMillis = oldCalendar.getTimeInMillis();
            Calendar newCalendar = Calendar.getInstance(locale);
            newCalendar.setTimeInMillis(currentTimeMillis);
            return newCalendar;
        }
    }

    /**
     * Checks single pattern letters and is case-sensitive: "yyyy-MM-dd HH:mm" shows all five
     * spinners, and the hour shows for either 'h' or 'H'.
     */
    public void setFormat(String format) {
        // A hidden wheel still holds its field in mCurrentDate, so the date keeps that value.
        setViewVisibility(mYearSpinner, format.indexOf('y') != -1);
        setViewVisibility(mMonthSpinner, format.indexOf('M') != -1);
        setViewVisibility(mDaySpinner, format.indexOf('d') != -1);
        setViewVisibility(mHourSpinner, format.indexOf('h') != -1 || format.indexOf('H') != -1);
        setViewVisibility(mMinuteSpinner, format.indexOf('m') != -1);
    }

    private void setViewVisibility(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden wheel frees its space in the layout.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Days in month m (1 to 12) of year y by the Gregorian leap rule; any other m yields 31.
     */
    private int getDay(int y, int m) {
        switch (m) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        case 2:
            // Century years are leap only when divisible by 400, other years when divisible by 4:
            // 2000 gives 29, 1900 gives 28, 2024 gives 29.
            int n = y % 100;
            if ((n == 0 && y % 400 == 0) || (n != 0 && y % 4 == 0)) {
                return 29;
            } else {
                return 28;
            }
        default:
            return 31;
        }
    }
}
