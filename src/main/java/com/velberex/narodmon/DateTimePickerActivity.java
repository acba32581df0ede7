/*
 * Lets the user step a date and a time up or down and returns them. One Calendar holds the value.
 * onCreate fills it from saved state, from Intent extras or from the current time, and the tab
 * layout chooses whether the date (day, month, year) or the time (hour, minute) is shown. Each
 * arrow click goes through onClick to shiftField, which moves one Calendar field, clamps the value
 * to now and redraws. OK returns all five fields as extras with RESULT_OK, and Cancel and Back
 * return RESULT_CANCELED.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePickerActivity extends AppCompatActivity implements View.OnClickListener
{
	private TabLayout tabLayout;
	private TextView primaryText;
	private TextView secondaryText;
	private TextView yearText;
	private ImageView upButton;
	private ImageView downButton;
	/**
	 * The single source of the shown and returned value. Seconds and milliseconds stay at whatever
	 * getInstance gave.
	 */
	private Calendar calendar;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(LocaleContextWrapper.wrap(base));
	}

	/**
	 * Saves MONTH in Calendar's zero-based form, matching the restore in onCreate, which sets it
	 * back without adjustment.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("DAY", calendar.get(Calendar.DATE));
		savedInstanceState.putInt("MONTH", calendar.get(Calendar.MONTH));
		savedInstanceState.putInt("YEAR", calendar.get(Calendar.YEAR));
		savedInstanceState.putInt("HOUR", calendar.get(Calendar.HOUR_OF_DAY));
		savedInstanceState.putInt("MINUTE", calendar.get(Calendar.MINUTE));
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker);
		tabLayout = findViewById(R.id.dtpTab);

		calendar = Calendar.getInstance();
		if(savedInstanceState != null)
		{
			// Saved state takes precedence over the Intent, so a rotation keeps the user's edits.
			calendar.set(Calendar.DAY_OF_MONTH, savedInstanceState.getInt("DAY", 1));
			calendar.set(Calendar.MONTH, savedInstanceState.getInt("MONTH", 1));
			calendar.set(Calendar.YEAR, savedInstanceState.getInt("YEAR", 1970));
			calendar.set(Calendar.HOUR_OF_DAY, savedInstanceState.getInt("HOUR", 0));
			calendar.set(Calendar.MINUTE, savedInstanceState.getInt("MINUTE", 0));
		}
		else
		{
			Intent intent = getIntent();
			// With no Intent or no extras only the minute is zeroed; the date and hour stay at the
			// current time.
			if(intent == null)
			{
				calendar.set(Calendar.MINUTE, 0);
			}
			else
			{
				Bundle b = intent.getExtras();
				if(b == null)
				{
					calendar.set(Calendar.MINUTE, 0);
				}
				else
				{
					// Incoming MONTH is one-based (it is set below as iMonth - 1), unlike the
					// zero-based MONTH this activity saves and returns. For example, MONTH 3
					// becomes Calendar.MONTH 2, which is March.
					int iDay = b.getInt("DAY", 1);
					int iMonth = b.getInt("MONTH", 1);
					int iYear = b.getInt("YEAR", 1970);
					int iHour = b.getInt("HOUR", 0);
					int iMinute = b.getInt("MINUTE", 0);
					// All five at zero means the caller wants the current time, which getInstance
					// already holds. A missing key can't trigger this, because its default is
					// non-zero.
					if(iDay == 0 && iMonth == 0 && iYear == 0 && iHour == 0 && iMinute == 0)
					{
						// init current time
					}
					else
					{
						calendar.set(Calendar.DAY_OF_MONTH, iDay);
						calendar.set(Calendar.MONTH, iMonth - 1);
						calendar.set(Calendar.YEAR, iYear);
						calendar.set(Calendar.HOUR_OF_DAY, iHour);
						calendar.set(Calendar.MINUTE, iMinute);
					}
				}
			}
		}

		primaryText = findViewById(R.id.dtpText1);
		secondaryText = findViewById(R.id.dtpText2);
		yearText = findViewById(R.id.dtpText3);

		upButton = findViewById(R.id.dtpUp3);
		downButton = findViewById(R.id.dtpDown3);

		upButton.setOnClickListener(this);
		downButton.setOnClickListener(this);

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				updateDisplay();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
				updateDisplay();
			}
		});

		findViewById(R.id.dtpUp1).setOnClickListener(this);
		findViewById(R.id.dtpUp2).setOnClickListener(this);
		findViewById(R.id.dtpDown1).setOnClickListener(this);
		findViewById(R.id.dtpDown2).setOnClickListener(this);
		findViewById(R.id.dtpOk).setOnClickListener(this);
		findViewById(R.id.dtpCancel).setOnClickListener(this);

        setTitle(R.string.wpCalendarDialogTitle);
		updateDisplay();
	}

	/**
	 * Redraws for the selected tab. Position 0 shows the day, the one-based month and the year,
	 * with the third arrow pair visible. Any other position shows hour and minute and hides the
	 * year and its arrows. %02d pads to two digits, so 7 becomes "07"; the year uses %4d, which
	 * pads with spaces.
	 */
	private void updateDisplay()
	{
		if(getSelectedTab() == 0)
		{
            setTitle(R.string.wpCalendarDialogTitle);
			yearText.setVisibility(View.VISIBLE);
			upButton.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
			int iDay = calendar.get(Calendar.DAY_OF_MONTH);
			primaryText.setText(String.format(Locale.US,"%02d", iDay));
			int iMonth = calendar.get(Calendar.MONTH) + 1;
			secondaryText.setText(String.format(Locale.US,"%02d", iMonth));
			int iYear = calendar.get(Calendar.YEAR);
			yearText.setText(String.format(Locale.US, "%4d", iYear));
		}
		else
		{
            setTitle(R.string.wpTimeDialogTitle);
			yearText.setVisibility(View.GONE);
			upButton.setVisibility(View.GONE);
			downButton.setVisibility(View.GONE);
			int iHour = calendar.get(Calendar.HOUR_OF_DAY);
			primaryText.setText(String.format(Locale.US, "%02d", iHour));
			int iMinute = calendar.get(Calendar.MINUTE);
			secondaryText.setText(String.format(Locale.US,"%02d", iMinute));
		}
	}

	private int getSelectedTab()
	{
		return tabLayout.getSelectedTabPosition();
	}

	/**
	 * Maps the arrow row (1, 2 or 3) to a Calendar field for the current tab and adds ±1; any
	 * other row maps to SECOND. Calendar.add carries into larger fields, so stepping the day up
	 * from the 31st of a 31-day month moves to the 1st of the next month. After the step the value
	 * is clamped to the current time: at 14:30 with the hour on 14, Up gives 15:30, which is later
	 * than now and is reset to now.
	 */
	private void shiftField(int iField, boolean shiftUp)
	{
		int field;
		if (getSelectedTab() == 0)
		{
			switch (iField)
			{
				case 1:
					field = Calendar.DAY_OF_MONTH;
					break;
				case 2:
					field = Calendar.MONTH;
					break;
				case 3:
					field = Calendar.YEAR;
					break;
				default:
					field = Calendar.SECOND;
			}
		}
		else
		{
			switch (iField)
			{
				case 1:
					field = Calendar.HOUR_OF_DAY;
					break;
				case 2:
					field = Calendar.MINUTE;
					break;
				default:
					field = Calendar.SECOND;
			}
		}
		if (shiftUp)
			calendar.add(field, 1);
		else
		{
			calendar.add(field, -1);
		}
		// ограничение
		if(calendar.getTimeInMillis() > System.currentTimeMillis())
			calendar.setTimeInMillis(System.currentTimeMillis());
		AppUtils.vibrateTiny(this);
		updateDisplay();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.dtpUp1:
				shiftField(1, true);
				break;
			case R.id.dtpDown1:
				shiftField(1, false);
				break;
			case R.id.dtpUp2:
				shiftField(2, true);
				break;
			case R.id.dtpDown2:
				shiftField(2, false);
				break;
			case R.id.dtpUp3:
				shiftField(3, true);
				break;
			case R.id.dtpDown3:
				shiftField(3, false);
				break;
            case R.id.dtpOk:
                Intent returnInent = new Intent();
                // The result's MONTH is Calendar's zero-based value, so a March result carries 2.
                returnInent.putExtra("DAY", calendar.get(Calendar.DATE));
                returnInent.putExtra("MONTH", calendar.get(Calendar.MONTH));
                returnInent.putExtra("YEAR", calendar.get(Calendar.YEAR));
                returnInent.putExtra("HOUR", calendar.get(Calendar.HOUR_OF_DAY));
                returnInent.putExtra("MINUTE", calendar.get(Calendar.MINUTE));
                setResult(RESULT_OK, returnInent);
                finish();
			    break;
            case R.id.dtpCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super, so this finish with RESULT_CANCELED is the only exit path.
		setResult(RESULT_CANCELED);
		finish();
	}
}
