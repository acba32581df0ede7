/*
 * Shows a color picker in which swatch taps and the red, green and blue seek bars all write the
 * static selectedColor, and updatePickerUi or applySeekBarColor then repaint the preview from it.
 * onCreate reads the starting color and the bar_color flag from the Intent extras, wires every
 * swatch, button and bar to this activity, sets -2 as the default result and syncs the bars. OK
 * stores the color under bar_color in the default shared preferences when that flag was passed,
 * then finishes with the color as the result code. Cancel finishes with -2.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user pick a color from fixed swatches or from red, green and blue seek bars. OK returns
 * the color itself as the result code, not in an Intent, and Cancel or Back returns -2.
 */
public class ColorPickerActivity extends AppCompatActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * One bar per channel. Their progress values go straight into Color.rgb, so each is read as a
	 * 0–255 channel value.
	 */
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView colorPreview;

	/**
	 * Static, so the value survives between launches in the same process. If a new Intent lacks
	 * the color extra, the picker opens on the last color set here.
	 */
	private static int selectedColor;
	/**
	 * Also static, and reassigned only when the Intent has extras, so a launch with no extras
	 * keeps the previous launch's setting. When true, OK also writes the color to preferences.
	 */
	private static boolean barColorRequested;

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped before anything reads resources, so strings such as the
		// title come through the wrapped context.
		super.attachBaseContext(LocaleContextWrapper.wrap(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_picker);

		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			if(b.containsKey("color"))
			{
				selectedColor = b.getInt("color");
			}
			// Only the presence of the bar_color key matters; its value is never read.
			barColorRequested = b.containsKey("bar_color");
		}

		setTitle(R.string.cpTitle);

		redSeekBar = findViewById(R.id.acpSeekR);
		greenSeekBar = findViewById(R.id.acpSeekG);
		blueSeekBar = findViewById(R.id.acpSeekB);
		colorPreview = findViewById(R.id.acpColorPreview);

		redSeekBar.setOnSeekBarChangeListener(this);
		greenSeekBar.setOnSeekBarChangeListener(this);
		blueSeekBar.setOnSeekBarChangeListener(this);


		ImageView cps = findViewById(R.id.cpsBlack);
		ImageView cpRed = findViewById(R.id.cpRed);
		ImageView cpPink = findViewById(R.id.cpPink);
		ImageView cpPurple = findViewById(R.id.cpPurple);
		ImageView cpDeepPurple = findViewById(R.id.cpDeepPurple);
		ImageView cpIngigo = findViewById(R.id.cpIngigo);
		ImageView cpBlue = findViewById(R.id.cpBlue);
		ImageView cpLightBlue = findViewById(R.id.cpLightBlue);
		ImageView cpCyan = findViewById(R.id.cpCyan);
		ImageView cpTeal = findViewById(R.id.cpTeal);
		ImageView cpGreen = findViewById(R.id.cpGreen);
		ImageView cpLightGreen = findViewById(R.id.cpLightGreen);
		ImageView cpLime = findViewById(R.id.cpLime);
		ImageView cpYellow = findViewById(R.id.cpYellow);
		ImageView cpAmber = findViewById(R.id.cpAmber);
		ImageView cpOrange = findViewById(R.id.cpOrange);
		ImageView cpDeepOrange = findViewById(R.id.cpDeepOrange);
		ImageView cpBrown = findViewById(R.id.cpBrown);
		ImageView cpGray = findViewById(R.id.cpGray);
		ImageView cpBlueGray = findViewById(R.id.cpBlueGray);
		ImageView cpWight = findViewById(R.id.cpWight);

		cps.setOnClickListener(this);
		cpRed.setOnClickListener(this);
		cpPink.setOnClickListener(this);
		cpPurple.setOnClickListener(this);
		cpDeepPurple.setOnClickListener(this);
		cpIngigo.setOnClickListener(this);
		cpBlue.setOnClickListener(this);
		cpLightBlue.setOnClickListener(this);
		cpCyan.setOnClickListener(this);
		cpTeal.setOnClickListener(this);
		cpGreen.setOnClickListener(this);
		cpLightGreen.setOnClickListener(this);
		cpLime.setOnClickListener(this);
		cpYellow.setOnClickListener(this);
		cpAmber.setOnClickListener(this);
		cpOrange.setOnClickListener(this);
		cpDeepOrange.setOnClickListener(this);
		cpBrown.setOnClickListener(this);
		cpGray.setOnClickListener(this);
		cpBlueGray.setOnClickListener(this);
		cpWight.setOnClickListener(this);

		Button okBtn = findViewById(R.id.cpBtnOk);
		Button cancelBtn = findViewById(R.id.cpCancelBtn);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// This is the default result if the activity closes without OK or Cancel. It is Cancel's
		// -2, as RESULT_OK (-1) is also opaque white.
		setResult(-2);
		// Pushes the starting color into the bars and the preview so that they match selectedColor
		// before any input.
		updatePickerUi();
	}

	/**
	 * Splits selectedColor into channels by masking and dividing, which drops alpha. For
	 * 0xFF3366CC the red mask gives 0x330000, and dividing by 65536 gives 51; green is 0x6600 /
	 * 256 = 102; blue is 0xCC = 204. The masked values are non-negative, so the division acts as a
	 * right shift even though opaque colors are negative ints.
	 */
	private void updatePickerUi() 
	{
		final int curColor = selectedColor;
		redSeekBar.setProgress((curColor & 0xff0000) / 65536);
		greenSeekBar.setProgress((curColor & 0x00ff00) / 256);
		blueSeekBar.setProgress((curColor & 0x0000ff));
		colorPreview.setBackgroundColor(selectedColor);
		colorPreview.invalidate();
	}

	/**
	 * Rebuilds selectedColor from the three bars. Color.rgb always sets alpha to 0xFF, so 51, 102,
	 * 204 gives 0xFF3366CC, and any alpha from a swatch or the Intent is lost once a bar is
	 * dragged.
	 */
	private void applySeekBarColor() 
	{
		selectedColor = Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
		colorPreview.setBackgroundColor(selectedColor);
		colorPreview.invalidate();
	}

	@Override
	public void onClick(View v) 
	{
		// exit stays true unless OK or Cancel finished the activity, and update is cleared for an
		// unhandled view id. The UI is refreshed only when both hold, so a finishing activity is
		// not repainted.
		boolean exit = true;
		boolean update = true;
		switch(v.getId())
		{
		case R.id.cpCyan:
			// Each swatch only sets selectedColor from its color resource; the bars and preview
			// catch up in updatePickerUi after the switch.
			selectedColor = ContextCompat.getColor(this, R.color.cyan);
			break;
		case R.id.cpTeal:
			selectedColor = ContextCompat.getColor(this, R.color.teal);
			break;
		case R.id.cpGreen:
			selectedColor = ContextCompat.getColor(this, R.color.green);
			break;
		case R.id.cpLightGreen:
			selectedColor = ContextCompat.getColor(this, R.color.light_green);
			break;
		case R.id.cpLime:
			selectedColor = ContextCompat.getColor(this, R.color.lime);
			break;
		case R.id.cpYellow:
			selectedColor = ContextCompat.getColor(this, R.color.yellow);
			break;
		case R.id.cpAmber:
			selectedColor = ContextCompat.getColor(this, R.color.amber);
			break;
		case R.id.cpOrange:
			selectedColor = ContextCompat.getColor(this, R.color.orange);
			break;
		case R.id.cpDeepOrange:
			selectedColor = ContextCompat.getColor(this, R.color.deep_orange);
			break;
		case R.id.cpBrown:
			selectedColor = ContextCompat.getColor(this, R.color.brown);
			break;
		case R.id.cpGray:
			selectedColor = ContextCompat.getColor(this, R.color.grey);
			break;
		case R.id.cpBlueGray:
			selectedColor = ContextCompat.getColor(this, R.color.blue_grey);
			break;

		case R.id.cpPink:
			selectedColor = ContextCompat.getColor(this, R.color.pink);
			break;
		case R.id.cpPurple:
			selectedColor = ContextCompat.getColor(this, R.color.purple);
			break;
		case R.id.cpDeepPurple:
			selectedColor = ContextCompat.getColor(this, R.color.deep_purple);
			break;
		case R.id.cpIngigo:
			selectedColor = ContextCompat.getColor(this, R.color.indigo);
			break;
		case R.id.cpBlue:
			selectedColor = ContextCompat.getColor(this, R.color.blue);
			break;
		case R.id.cpLightBlue:
			selectedColor = ContextCompat.getColor(this, R.color.light_blue);
			break;
		case R.id.cpRed:
			selectedColor = ContextCompat.getColor(this, R.color.red);
			break;
		case R.id.cpWight:
			selectedColor = ContextCompat.getColor(this, R.color.white);
			break;
		case R.id.cpsBlack:
			selectedColor = ContextCompat.getColor(this, R.color.black);
			break;
		case R.id.cpBtnOk:
			if(barColorRequested)
			{
				// The choice is persisted only when the caller asked for the bar color, and apply
				// writes it asynchronously before the result is set.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("bar_color", selectedColor);
				ed.apply();
				AppUtils.saveActiveTime(prefs);
			}
			// The color itself is the result code, so the caller reads it from resultCode rather
			// than from an Intent. Opaque colors have the top alpha byte set and so arrive as
			// negative numbers.
			setResult(selectedColor);
			finish();
			exit = false;
			break;
		case R.id.cpCancelBtn:
			setResult(-2);
			finish();
			exit = false;
			break;
		default:
			update = false;
		}
		if(exit && update)
			updatePickerUi();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// The setProgress calls in updatePickerUi report fromUser false, so syncing the bars to a
		// swatch does not rebuild selectedColor and strip its alpha.
		if(fromUser)
			applySeekBarColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		// empty
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		// empty
	}

	/**
	 * Back reports -2, as Cancel does.
	 */
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		setResult(-2);
		finish();
	}
}
