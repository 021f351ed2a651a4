/*
 * JUnit tests of Shared. They check that Shared saves settings and login details to files in the
 * working directory, that new sessions load them back, and that missing files load as empty
 * objects.
 */
package BeldeVik.Java.API;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SharedTest {
    @Test
    public void savedSettingsAndLoginDetailsComeBackInANewSession() throws Exception {
        EInvoiceSession saved = StubSession.session();
        Shared.SaveAPISetting(saved.einvoiceAPISetting);
        Shared.SaveApiLoginDetail(saved.eInvoiceAPILoginDetails);

        EInvoiceSession loaded = new EInvoiceSession();
        assertEquals(saved.einvoiceAPISetting.BaseUrl, loaded.einvoiceAPISetting.BaseUrl);
        assertEquals(saved.einvoiceAPISetting.AspPassword, loaded.einvoiceAPISetting.AspPassword);
        assertEquals(StubSession.SELLER_GSTIN, loaded.eInvoiceAPILoginDetails.GSTIN);
        assertEquals(saved.eInvoiceAPILoginDetails.Password, loaded.eInvoiceAPILoginDetails.Password);
        // The flags (true, false) load the saved settings but not the login details, whose GSTIN
        // stays empty.
        EInvoiceSession notLoaded = new EInvoiceSession(true, false);
        assertEquals(saved.einvoiceAPISetting.AuthUrl, notLoaded.einvoiceAPISetting.AuthUrl);
        assertEquals("", notLoaded.eInvoiceAPILoginDetails.GSTIN);
        // Both saved files must be readable and writable by their owner only, since they hold
        // passwords.
        for (String file : new String[]{"E_InvoiceApiSetting.json", "E_InvoiceApiLoginDetails.json"}) {
            assertEquals(file, "rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(file))));
        }
    }

    @Test
    public void missingFilesGiveEmptyObjects() {
        // Deleting both files first makes the loads take the missing-file path; the result of
        // delete is ignored, so a file that is already absent does not matter.
        new File("E_InvoiceApiSetting.json").delete();
        new File("E_InvoiceApiLoginDetails.json").delete();
        assertEquals("", Shared.LoadAPISetting().AspUserId);
        assertEquals("", Shared.LoadAPILoginDetails().UserName);
        // A fresh login-details object has a null token, unlike its text fields, which start
        // empty.
        assertNull(Shared.LoadAPILoginDetails().AuthToken);
    }
}
