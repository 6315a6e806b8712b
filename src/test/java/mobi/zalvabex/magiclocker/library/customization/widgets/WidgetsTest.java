/*
 * These tests drive the preference widgets that the more screen builds from its rows: colour
 * picker, colour list, number picker and font picker. Each test opens the screen with its row,
 * taps the row through HostProvider.click and works the dialog that opens. It then checks the
 * value written to current_value, always as a string, and that the type column is kept. The last
 * test checks that the font-string helpers round-trip.
 */
package mobi.zalvabex.magiclocker.library.customization.widgets;

import static mobi.zalvabex.magiclocker.library.customization.HostProvider.click;
import static mobi.zalvabex.magiclocker.library.customization.HostProvider.latestDialog;
import static mobi.zalvabex.magiclocker.library.customization.HostProvider.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.CustomizationConstants;
import mobi.zalvabex.magiclocker.library.customization.HostProvider;
import mobi.zalvabex.magiclocker.library.customization.ThemeCustomizationMoreActivity;
import mobi.zalvabex.magiclocker.library.theme.ThemeHandler;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private HostProvider host;

	@Before
	public void setUp() {
		host = new HostProvider();
	}

	/**
	 * The screen reads its rows when it opens, so any extra row has to be inserted before this
	 * call, as the alpha test does.
	 */
	private ThemeCustomizationMoreActivity openWithRow(Object... namesAndValues) {
		host.insert("more", namesAndValues);
		return open(ThemeCustomizationMoreActivity.class);
	}

	/**
	 * Down time, event time and meta state are all 0; only the action and position matter to the
	 * picker.
	 */
	private static void touch(ColorPickerView picker, int action, float x, float y) {
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Opens the picker of the row, lays it out at 600x600 and returns its dialog. */
	private static Dialog openPicker(ThemeCustomizationMoreActivity screen, String name) {
		click(screen, screen.findPreference(name));
		Dialog dialog = latestDialog();
		// The picker's bars and square are placed from its size, so it is laid out at a fixed 600
		// by 600. Every coordinate the tests compute assumes that size.
		dialog.findViewById(R.id.color_picker_view).layout(0, 0, 600, 600);
		return dialog;
	}

	@Test
	public void colorPickerAppliesTheTouchedHue() {
		ThemeCustomizationMoreActivity screen = openWithRow("name", "glow", "type", "color", "title", "Glow",
				"current_value", 0xff0000ff);
		Dialog dialog = openPicker(screen, "glow");
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);

		// the hue bar's middle is hue 180
		float density = screen.getResources().getDisplayMetrics().density;
		// At density 1 the side is 540, the hue bar's x is 575 and its middle is at y 280. The
		// starting blue has full saturation and value, so changing only the hue to 180 gives
		// 0xff00ffff.
		float side = 600 - 60 * density;
		float hueBarX = 600 - 25 * density;
		float middle = 10 * density + side / 2;
		touch(picker, MotionEvent.ACTION_DOWN, hueBarX, middle);
		touch(picker, MotionEvent.ACTION_UP, hueBarX, middle);
		assertEquals(0xff00ffff, picker.getColor());

		dialog.findViewById(R.id.apply_color).performClick();
		// Apply writes the colour as the decimal String.valueOf of the signed int and closes the
		// dialog.
		assertEquals(String.valueOf(0xff00ffff), host.value("more", "glow", "current_value"));
		assertEquals("color", host.value("more", "glow", "type"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void colorPickerTakesAlphaOnlyWhenEnabledAndCancelChangesNothing() {
		// Two rows: halo allows alpha (extra1 1), glow does not (extra1 0). Both start half
		// transparent.
		host.insert("more", "name", "halo", "type", "color", "title", "Halo", "current_value", 0x800000ff, "extra1", 1);
		ThemeCustomizationMoreActivity screen = openWithRow("name", "glow", "type", "color", "title", "Glow",
				"current_value", 0x800000ff, "extra1", 0);

		openPicker(screen, "glow").findViewById(R.id.apply_color).performClick();
		// Applying glow without touching it still stores 0xff0000ff, so a picker without alpha
		// forces the colour opaque.
		assertEquals(String.valueOf(0xff0000ff), host.value("more", "glow", "current_value"));

		Dialog dialog = openPicker(screen, "halo");
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
		assertEquals(0x800000ff, picker.getColor());
		float density = screen.getResources().getDisplayMetrics().density;
		// At density 1 the side is min(540, 530), which is 530, so the alpha bar sits at y 565.
		// Touching near its left end sets alpha to 0xff.
		float side = Math.min(600 - 30 * density - 30 * density, 600 - 50 * density - 20 * density);
		float alphaBarY = 20 * density + side + 15 * density;
		touch(picker, MotionEvent.ACTION_DOWN, 10 * density, alphaBarY);
		assertEquals(0xff0000ff, picker.getColor());
		dialog.findViewById(R.id.cancel_color).performClick();
		// Cancel closes the dialog without writing, so halo keeps 0x800000ff.
		assertEquals(String.valueOf(0x800000ff), host.value("more", "halo", "current_value"));
	}

	@Test
	public void colorListReportsThePickedColor() {
		ThemeCustomizationMoreActivity screen = openWithRow("name", "ring", "type", "color", "title", "Ring",
				"current_value", 0xffff0000, "extra2", "#ff0000; #00ff00");
		click(screen, screen.findPreference("ring"));

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(String.valueOf(0xff00ff00), host.value("more", "ring", "current_value"));
	}

	@Test
	public void numberPickerKeepsTheValueWithinItsRange() {
		ThemeCustomizationMoreActivity screen = openWithRow("name", "speed", "type", "integer", "title", "Speed",
				"current_value", 5, "extra1", 1, "extra2", 10);
		click(screen, screen.findPreference("speed"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) dialog.findViewById(R.id.timepicker_input);
		assertEquals("5", input.getText().toString());

		input.setText("10");
		dialog.findViewById(R.id.increment).performClick();
		// Increment at the maximum (extra2 10) leaves 10, and decrement from 0, below the minimum,
		// lands on the minimum 1.
		assertEquals("10", input.getText().toString());
		input.setText("0");
		dialog.findViewById(R.id.decrement).performClick();
		assertEquals("1", input.getText().toString());
		input.setText("42");
		// The typed 42 is above the range, and the value stored on OK is clamped to 10.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10", host.value("more", "speed", "current_value"));
		assertEquals("integer", host.value("more", "speed", "type"));
	}

	@Test
	public void fontPickerReportsTheChosenFontAsOneString() {
		// Theme handling runs before the screen opens; after it, the font list holds
		// DejaVuSansMono-Oblique.ttf at position 1, after the system default.
		new ThemeHandler(RuntimeEnvironment.getApplication()).handleTheme();
		ThemeCustomizationMoreActivity screen = openWithRow("name", "clockFont", "type", "font", "title", "Clock font",
				"extra1", CustomizationConstants.SYSTEM_FONT_DEFAULT + ";24;false;false", "extra2", -1, "extra3", -1);
		click(screen, screen.findPreference("clockFont"));
		Dialog dialog = latestDialog();
		ListView fonts = (ListView) dialog.findViewById(R.id.listview);
		assertEquals(CustomizationConstants.SYSTEM_FONT_DEFAULT, fonts.getAdapter().getItem(0));
		assertEquals("DejaVuSansMono-Oblique.ttf", fonts.getAdapter().getItem(1));

		fonts.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.bold).performClick();
		// Picking item 1, turning bold on and tapping add once gives size 24 + 1 = 25, stored as
		// name;25;true;false.
		dialog.findViewById(R.id.add).performClick();
		dialog.findViewById(R.id.apply_font).performClick();
		assertEquals("DejaVuSansMono-Oblique.ttf;25;true;false", host.value("more", "clockFont", "current_value"));
		assertEquals("font", host.value("more", "clockFont", "type"));
	}

	@Test
	public void fontPickerWithoutAnyFontStartsOnTheSystemDefault() {
		// No font string at all (no current_value, no extra1), only the size range 10 to 40.
		ThemeCustomizationMoreActivity screen = openWithRow("name", "dateFont", "type", "font", "title", "Date font",
				"extra2", 10, "extra3", 40);
		click(screen, screen.findPreference("dateFont"));

		latestDialog().findViewById(R.id.apply_font).performClick();
		// Only the name part is checked, because the size chosen without a starting string is not
		// fixed by this row.
		assertTrue(host.value("more", "dateFont", "current_value")
				.startsWith(CustomizationConstants.SYSTEM_FONT_DEFAULT + ";"));
	}

	@Test
	public void fontStringReadsBackAsItWasWritten() {
		CustomizationConstants.FontParameter param = new CustomizationConstants.FontParameter();
		// The name contains a space, and it still comes back whole.
		CustomizationConstants.parseFontStr(CustomizationConstants.formatFontStr("Serif Bold.ttf", 31, false, true), param);

		assertEquals("Serif Bold.ttf", param.fontName);
		assertEquals(31, param.fontSize);
		assertFalse(param.isBold);
		assertTrue(param.isItalic);
	}
}
