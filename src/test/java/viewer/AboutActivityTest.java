package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dam.cctvguard.viewer.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private String privacyPage(Locale locale) {
        Locale.setDefault(locale);
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.text_privacy_policy).performClick();
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void privacyLinkFollowsTheLanguage() {
        assertTrue(privacyPage(Locale.KOREA).endsWith("/ko"));
        assertTrue(privacyPage(Locale.UK).endsWith("/en"));
    }

    @Test
    public void okCloses() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
