/*
 * Checks that the help screen loads the guide page for the default locale from the assets:
 * Japanese gives guide.html and US English gives guide_en.html. The locale is set before each
 * activity is built, and restoreLocale puts the saved one back after the test.
 */
package ralbevel.android.humansensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	@Test
	public void loadsTheGuideForTheLocaleFromTheAssets() throws Exception {
		Locale[] locales = {Locale.JAPAN, Locale.US};
		String[] pages = {"guide.html", "guide_en.html"};
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			Help help = Robolectric.buildActivity(Help.class).setup().get();
			String url = shadowOf(help.webView).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + pages[i], url);
			// getLastLoadedUrl shows only what was asked for, so the asset is opened to prove the
			// page exists and begins with '<'.
			try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open(pages[i])) {
				assertEquals('<', page.read());
			}
		}
	}
}
