package dk.dallaza.rko;

import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;

import dk.dallaza.rko.repository.RemixLibraryRepository;

@RunWith(RkoTestRunner.class)
public class RkoApplicationTest {

    @Test
    public void manifestStartsTheApplication() {
        assertTrue(ApplicationProvider.getApplicationContext() instanceof RkoApplication);
        // RkoApplication.onCreate has initialised the repositories.
        assertTrue(!RemixLibraryRepository.INSTANCE.hasRemoteRemixes());
    }
}
