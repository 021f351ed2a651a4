package BeldeVik.Java.API;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

public class Shared {
    /**
     * Writes login details of E-Invoice to local storage.
     *
     * @param _apiLogin details of E-Invoice.
     */
    public static void SaveApiLoginDetail(E_InvoiceAPILoginDetails _apiLogin) {
        // The file name is relative, so it resolves against the process working directory. Each
        // save overwrites the previous file.
        try (Writer writer = new FileWriter("E_InvoiceApiLoginDetails.json")) {
            KeepToOwner(new File("E_InvoiceApiLoginDetails.json"));
            Gson gson = new GsonBuilder().create();
            gson.toJson(_apiLogin, writer);
        } catch (Exception ex) {
            // failures are ignored
        }
    }

    /**
     * Stores configurations in local disk.
     * @param _apiSettings e-invoice settings object
     */
    public static void SaveAPISetting(E_InvoiceAPISetting _apiSettings) {
        try (Writer writer = new FileWriter("E_InvoiceApiSetting.json")) {
            KeepToOwner(new File("E_InvoiceApiSetting.json"));
            Gson gson = new GsonBuilder().create();
            gson.toJson(_apiSettings, writer);
        } catch (Exception ex) {
            // failures are ignored
        }
    }

    /**
     * Lets only the file's owner read and write it. Called once the file is open and before the
     * passwords, token and Sek are written into it.
     */
    private static void KeepToOwner(File file) {
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    /**
     * Loads API settings from local disk.
     *
     * @return e-Invoice Settings object
     */
    public static E_InvoiceAPISetting LoadAPISetting() {
        // This default is returned when the file is missing or unreadable. Gson returns null for
        // an empty file, so callers can still receive null.
        E_InvoiceAPISetting settings = new E_InvoiceAPISetting();
        Gson gson = new Gson();
        try (Reader reader = new FileReader("E_InvoiceApiSetting.json")) {
            settings = gson.fromJson(reader, E_InvoiceAPISetting.class);
        } catch (Exception ex) {
            // failures are ignored; defaults are returned
        }
        return settings;
    }

    /**
     * Loads login details of E-Invoice API from local disk.
     *
     * @return E-Invoice login details object
     */
    public static E_InvoiceAPILoginDetails LoadAPILoginDetails() {
        // The same rule as LoadAPISetting applies. A missing file gives a new default object, and
        // an empty file gives null.
        E_InvoiceAPILoginDetails loginDetails = new E_InvoiceAPILoginDetails();
        Gson gson = new Gson();
        try (Reader reader = new FileReader("E_InvoiceApiLoginDetails.json")) {
            loginDetails = gson.fromJson(reader, E_InvoiceAPILoginDetails.class);
        } catch (Exception ex) {
            // failures are ignored; defaults are returned
        }
        return loginDetails;
    }
}
