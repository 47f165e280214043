package dk.dallaza.rko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;

import dk.dallaza.rko.helpers.Localize;

@RunWith(RkoTestRunner.class)
public class RkoApplicationTest {

    @Test
    public void manifestStartsTheApplicationWithItsTheme() {
        Application app = ApplicationProvider.getApplicationContext();
        assertTrue(app instanceof RkoApplication);
        assertEquals(R.style.RKOStyle, app.getApplicationInfo().theme);
        // RkoApplication.onCreate has initialised the helpers the activities rely on.
        assertEquals(app.getString(R.string.app_name), Localize.INSTANCE.text(R.string.app_name));
    }
}
