package BeldeVik.Java.API;

/**
 * StartAPITxn parses E_InvoiceTokenExp as "yyyy-MM-dd HH:mm:ss". UserName, Password and GSTIN
 * start empty, so StartAPITxn refuses a session without login details.
 */
public class E_InvoiceAPILoginDetails {
    public String UserName = "";
    public String Password = "";
    public String GSTIN = "";
    public String AppKey;
    public String AuthToken;
    public String Sek;
    public String E_InvoiceTokenExp;
}
