/*
 * Holds the plain data types used in e-invoice API traffic. These include the auth request and
 * reply, the generic reply envelope with its error and info lists, IRN generate and cancel
 * payloads, e-way bill requests and replies, GSTIN lookup, signature check results and the
 * per-call transaction log record. The types have public fields and no behaviour. SharedApiMethod
 * reads RespPl from reply JSON with a default Gson, which uses each field name as the JSON key, so
 * the field names and types fix the wire format. The request and reply forms of the invoice are
 * separate class trees, and some of their field types differ, so values cannot simply be assigned
 * across them.
 */
package BeldeVik.Java.API;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The outer class acts only as a namespace. Nested types declared "public class" without static
 * are inner classes, so code that creates one with new needs an E_InvoiceCommon instance. The
 * static ones can be created on their own.
 */
public class E_InvoiceCommon {
    //region Common Response/OnError methods, classes, objects
    public static class TxnResp {
        /**
         * Boxed Boolean that PostApi and GetApi unbox into a boolean, so StartAPITxn must set it;
         * a null here would throw NullPointerException before any request is sent.
         */
        public Boolean IsSuccess;
        /**
         * When the start fails, this text is passed as the outcome to SetAPITxnLogArgs.
         */
        public String TxnOutcome;
    }

    /**
     * Response format.
     */
    public static class RespPl {
        /**
         * SharedApiMethod never reads this code; success there is decided by ScanAPIResponse.
         */
        public int Status;
        /**
         * On success PostApi and GetApi AES-decrypt this string with the base64-decoded session
         * Sek and return the plain text as RespObj.
         */
        public String Data;
        /**
         * On failure this list and InfoDtls are handed to the caller unchanged; Gson leaves either
         * null when the reply has no such key.
         */
        public ArrayList<RespErrDetailsPl> ErrorDetails;
        public ArrayList<RespInfoDtlsPl> InfoDtls;
    }

    /**
     * Informational details.
     */
    public class RespInfoDtlsPl {
        /**
         * Inner class, so creating it in code needs an enclosing instance.
         */
        public String InfCd;
        /**
         * Typed Object, so Gson fills it with whatever JSON shape arrives: a string, number, map
         * or list.
         */
        public Object Desc;
    }

    /**
     * Duplicate IRN format.
     */
    public class DupIrnPl {
        /**
         * Acknowledgement date kept as text; nothing here parses or checks its format.
         */
        public String AckNo;
        public String AckDt;
        public String Irn;
    }

    /**
     * EWB error details.
     */
    public class EwbErrPl {
        /**
         * Same two fields as RespErrDetailsPl and RespErrPl, but a separate inner type, so the
         * three are not interchangeable.
         */
        public String ErrorCode;
        public String ErrorMessage;
    }

    /**
     * RespErrDetailsPl is error details.
     */
    public static class RespErrDetailsPl {
        /**
         * Static, so Gson can build it while filling the error lists of RespPl and RespAuthPl;
         * APITxnLogArgs holds the same element type.
         */
        public String ErrorCode;
        public String ErrorMessage;
    }
    //endregion

    /**
     * Authentication response success.
     */
    public static class AuthSuccessRespPl {
        public String ClientId;
        public String UserName;
        /**
         * The token and its expiry are kept as plain strings; nothing here checks when the token
         * runs out.
         */
        public String AuthToken;
        /**
         * Has the same name as the login-details Sek that PostApi and GetApi base64-decode into
         * the AES key for reply Data.
         */
        public String Sek;
        public String TokenExpiry;
    }

    /**
     * Error format.
     */
    public class RespErrPl {
        /**
         * Inner class with the same fields as RespErrDetailsPl, used where a single error rather
         * than a list is expected.
         */
        public String ErrorCode;
        public String ErrorMessage;
    }

    //region AUTH Request Method Classes
    public static class ReqPl {
        /**
         * Lower-case name, so its JSON key is "data", unlike the capitalised keys used elsewhere.
         */
        public AuthReqPl data;

        public static class AuthReqPl {
            public String UserName;
            public String Password;
            public String AppKey;
            /**
             * Primitive boolean, so it is false unless set; it is sent as false rather than left
             * out.
             */
            public boolean ForceRefreshAccessToken;
        }
    }
    //endregion

    //region Common Api Request Classes
    public static class ReqPlData {
        /**
         * Request envelope: a payload string plus an action name.
         */
        public String Data;
        public String Action;
    }
    //endregion

    //region IRN Generation Method Classes
    //region Response
    public static class RespPlGenIRN {
        /**
         * AckNo is text in this reply, while ExtractedSignedInvoiceData carries it as a long.
         */
        public String AckNo;
        public String AckDt;
        public String Irn;
        public String SignedInvoice;
        /**
         * The signed QR string; ExtractedSignedQrCode and QrCodeImage hold its decoded fields and
         * a drawable form.
         */
        public String SignedQRCode;
        public String Status;
        public RespGenIRNInvData ExtractedSignedInvoiceData;
        public RespGenIRNQrCodeData ExtractedSignedQrCode;
        /**
         * A ZXing BitMatrix holds QR modules as on/off bits, not an encoded image, so turning it
         * into a picture file is a separate step.
         */
        public BitMatrix QrCodeImage;
        public String JwtIssuer;
    }

    public static class RespGenIRNInvData {
        /**
         * A long here, so it can hold acknowledgement numbers beyond the int range.
         */
        public long AckNo;
        public String AckDt;
        public String Version;
        public String Irn;
        public TranDetails TranDtls;
        public DocDetails DocDtls;
        public SellerDetails SellerDtls;
        public BuyerDetails BuyerDtls;
        public DispatchedDetails DispDtls;
        public ShippedDetails ShipDtls;
        public ValDetails ValDtls;
        public PayDetails PayDtls;
        public ExpDetails ExpDtls;
        public RefDetails RefDtls;
        /**
         * Lists stay null when the source has no entries, so check for null before iterating.
         */
        public List<AddlDocDetails> AddlDocDtls;
        public EwbDetails EwbDtls;
        public List<ItmList> ItemList;

        /**
         * Response item row: it has an ItemNo besides SlNo, SlNo is an int, and Qty is text. In
         * the request form SlNo is text and Qty is a double.
         */
        public class ItmList {
            public int ItemNo;
            public int SlNo;
            public String PrdDesc;
            public String IsServc;
            public String HsnCd;
            public String Barcde;
            public String Qty;
            public String FreeQty;
            public String Unit;
            public double UnitPrice;
            public double TotAmt;
            public double Discount;
            public double PreTaxVal;
            public double AssAmt;
            public double GstRt;
            public double IgstAmt;
            public double CgstAmt;
            public double SgstAmt;
            public double CesRt;
            public double CesAmt;
            public double CesNonAdvlAmt;
            public double StateCesRt;
            public double StateCesAmt;
            public double StateCesNonAdvlAmt;
            public double OthChrg;
            public double TotItemVal;
            public String OrdLineRef;
            public String OrgCntry;
            public String PrdSlNo;
            /**
             * Batch details form a single object, while attributes form a list.
             */
            public BatchDetails BchDtls;
            public List<AttributeDtls> AttribDtls;

            public class BatchDetails {
                public String Nm;
                public String ExpDt;
                public String WrDt;
            }

            public class AttributeDtls {
                public String Nm;
                public String Val;
            }
        }

        public class RefDetails {
            public String InvRm;
            public DocPerdDetails DocPerdDtls;
            /**
             * A list in this reply form, but a single PrecDocument in the request form.
             */
            public List<PrecDocDetails> PrecDocDtls;
            public List<ContractDetails> ContrDtls;

            public class DocPerdDetails {
                public String InvStDt;
                public String InvEndDt;
            }

            public class PrecDocDetails {
                public String InvNo;
                public String InvDt;
                public String OthRefNo;
            }

            public class ContractDetails {
                public String RecAdvDt;
                public String RecAdvRefr;
                public String TendRefr;
                public String ContrRefr;
                public String ExtRefr;
                public String ProjRefr;
                public String PORefr;
                public String PORefDt;
            }
        }

        public class PayDetails {
            public String Nm;
            /**
             * Named AccDet here but AcctDet in the request PayDetails, so the two map to different
             * JSON keys.
             */
            public String AccDet;
            public String Mode;
            public String FinInsBr;
            public String CrTrn;
            public String PayInstr;
            public String PayTerm;
            public String DirDr;
            /**
             * Credit days is an int, while the paid and due amounts are doubles.
             */
            public int CrDay;
            public double PaidAmt;
            public double PaymtDue;
        }

        public class ShippedDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            /**
             * Primitive int, so a missing PIN reads as 0 and any leading zeros are lost.
             */
            public int Pin;
            /**
             * Text here, while SellerDetails and BuyerDetails in this reply use an int state code.
             */
            public String Stcd;
        }

        public class ValDetails {
            public double AssVal;
            public double CgstVal;
            public double SgstVal;
            public double IgstVal;
            public double CesVal;
            public double StCesVal;
            public double Discount;
            public double OthChrg;
            public double RndOffAmt;
            /**
             * Invoice totals are stored as received; nothing here checks that they add up to the
             * item amounts.
             */
            public double TotInvVal;
            public double TotInvValFc;
        }

        public class SellerDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            /**
             * An int in this reply tree, while the request SellerDetails sends Stcd as text.
             */
            public int Stcd;
            public String Ph;
            public String Em;
        }

        public class BuyerDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            /**
             * Place of supply is kept as text, unlike this class's int Stcd.
             */
            public String Pos;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            public int Stcd;
            public String Ph;
            public String Em;
        }

        public class ExpDetails {
            public String ShipBNo;
            public String ShipBDt;
            public String CntCode;
            public String ForCur;
            /**
             * Foreign-currency amount as a double, paired with the ForCur code text.
             */
            public double InvForCur;
            public String Port;
            public String RefClm;
        }

        public class DocDetails {
            public String Typ;
            public String No;
            public String Dt;
        }

        public class TranDetails {
            public String TaxSch;
            public String SupTyp;
            public String RegRev;
            public String EcmGstin;
            /**
             * A yes/no style flag kept as text, not as a boolean.
             */
            public String IgstOnIntra;
        }

        public class DispatchedDetails {
            public String Nm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            public String Stcd;
        }

        public class AddlDocDetails {
            /**
             * Each entry is one additional document, given as a URL, a docs text and an info text.
             */
            public String Url;
            public String Docs;
            public String Info;
        }

        public class EwbDetails {
            public String TransId;
            public String TransName;
            public String TransMode;
            /**
             * An int here and in ReqPlGenEwbByIRN, but text in the request EwbDetails.
             */
            public int Distance;
            public String TransDocNo;
            public String TransDocDt;
            public String VehNo;
            public String VehType;
        }
    }

    /**
     * Fields read out of the signed QR code; the item count is text, while the invoice total is a
     * double.
     */
    public static class RespGenIRNQrCodeData {
        public String SellerGstin;
        public String BuyerGstin;
        public String DocNo;
        public String DocTyp;
        public String DocDt;
        public double TotInvVal;
        public String ItemCnt;
        public String MainHsnCode;
        public String Irn;
    }
    //endregion
    //endregion

    //region IRN Cancellation method classes
    //region Request
    public static class ReqPlCancelIRN {
        /**
         * The cancel reason and remark are both text.
         */
        public String Irn;
        public String CnlRsn;
        public String CnlRem;
    }
    //endregion

    //region Response
    public static class RespPlCancelIRN {
        /**
         * The cancel date is returned as text and is not parsed.
         */
        public String Irn;
        public String CancelDate;
    }
    //endregion
    //endregion

    //region GSP exception methods class
    public class RespGSPErr {
        /**
         * Snake_case names, so JSON keys are status_cd, error, error_cd and message.
         */
        public String status_cd;
        public GSPErr error;

        public class GSPErr {
            public String error_cd;
            public String message;
        }
    }
    //endregion

    //region E-Invoice Audit
    public static class APITxnLogArgs {
        /**
         * One record per API call, built by SetAPITxnLogArgs or ScanAPIResponse. PostApi and
         * GetApi join ErrCode and OutcomeMsg with a space to form TxnOutcome.
         */
        public int Id;
        public DateTime TxnDateTime;
        /**
         * Boxed, and compared with a primitive boolean in PostApi and GetApi, so it must not be
         * null after ScanAPIResponse.
         */
        public Boolean IsSuccess;
        public String ApiAction;
        /**
         * Starts empty: ScanAPIResponse sets no code, and callers join it before OutcomeMsg.
         */
        public String ErrCode = "";
        public String OutcomeMsg;
        public String AppUserName;
        /**
         * Returned as RespObj when StartAPITxn fails.
         */
        public String ErrInfo;
        public List<RespErrDetailsPl> ErrorDetails;
    }
    //endregion

    //region AUTH Response Classes
    public static class RespAuthPl {
        /**
         * Unlike RespPl, Data is a typed object here rather than a string.
         */
        public int Status;
        public E_InvoiceCommon.AuthSuccessRespPl Data;
        public List<E_InvoiceCommon.RespErrDetailsPl> ErrorDetails;
    }
    //endregion

    //region IRN GENERATE REQUEST METHOD CLASSES
    public static class ReqPlGenIRN {
        /**
         * Request tree for IRN generation, separate from the reply tree in RespGenIRNInvData.
         */
        public String Version;
        public TranDetails TranDtls;
        public DocDetails DocDtls;
        public ExpDetails ExpDtls;
        public SellerDetails SellerDtls;
        public BuyerDetails BuyerDtls;
        public DispatchedDetails DispDtls;
        public ShippedDetails ShipDtls;
        public ValDetails ValDtls;
        public PayDetails PayDtls;
        public RefDetails RefDtls;
        public EwbDetails EwbDtls;
        public List<AddlDocument> AddlDocDtls;
        public List<ItmList> ItemList;

        public static class TranDetails {
            public String TaxSch;
            public String SupTyp;
            public String RegRev;
            public String EcmGstin;
            public String IgstOnIntra;
        }

        public static class DocDetails {
            public String Typ;
            public String No;
            public String Dt;
        }

        public static class ExpDetails {
            public String ShipBNo;
            public String ShipBDt;
            public String CntCode;
            public String ForCur;
            public double InvForCur;
            public String Port;
            public String RefClm;
        }

        public static class SellerDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            /**
             * Text here, while the reply SellerDetails uses an int.
             */
            public String Stcd;
            public String Ph;
            public String Em;
        }

        public static class BuyerDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            public String Pos;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            public String Stcd;
            public String Ph;
            public String Em;
        }

        public static class DispatchedDetails {
            public String Nm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            public String Stcd;
        }

        public static class ShippedDetails {
            public String Gstin;
            public String LglNm;
            public String TrdNm;
            public String Addr1;
            public String Addr2;
            public String Loc;
            public int Pin;
            public String Stcd;
        }

        public static class ValDetails {
            public double AssVal;
            public double CgstVal;
            public double SgstVal;
            public double IgstVal;
            public double CesVal;
            public double StCesVal;
            public double Discount;
            public double OthChrg;
            public double RndOffAmt;
            public double TotInvVal;
            public double TotInvValFc;
        }

        public static class PayDetails {
            public String Nm;
            /**
             * Key AcctDet, which differs from AccDet in the reply PayDetails.
             */
            public String AcctDet;
            public String Mode;
            public String FinInsBr;
            public String CrTrn;
            public String PayInstr;
            public String PayTerm;
            public String DirDr;
            public int CrDay;
            public double PaidAmt;
            public double PaymtDue;
        }

        /**
         * An inner class of the static ReqPlGenIRN, so new needs a ReqPlGenIRN instance;
         * EwbDetails and AddlDocument work the same way.
         */
        public class RefDetails {
            public String InvRm;
            public DocPerdDetails DocPerdDtls;
            /**
             * A single preceding document here, while the reply form holds a list.
             */
            public PrecDocument PrecDocDtls;
            public List<Contract> ContrDtls;

            public class DocPerdDetails {
                public String InvStDt;
                public String InvEndDt;
            }

            public class PrecDocument {
                public String InvNo;
                public String InvDt;
                public String OthRefNo;
            }

            public class Contract {
                public String RecAdvDt;
                public String RecAdvRefr;
                public String TendRefr;
                public String ContrRefr;
                public String ExtRefr;
                public String ProjRefr;
                public String PORefr;
                public String PORefDt;
            }
        }

        public class EwbDetails {
            public String TransId;
            public String TransName;
            public String TransMode;
            /**
             * Distance is text in this request tree.
             */
            public String Distance;
            public String TransDocNo;
            public String TransDocDt;
            public String VehNo;
            public String VehType;
        }

        public class AddlDocument {
            public String Url;
            public String Docs;
            public String Info;
        }

        /**
         * Static, but its BatchDetails and AttributeDtls are inner classes, so they need an
         * ItmList instance.
         */
        public static class ItmList {
            public String SlNo;
            public String PrdDesc;
            public String IsServc;
            public String HsnCd;
            public BatchDetails BchDtls;
            public String Barcde;
            /**
             * Quantity is a double here but text in the reply ItmList.
             */
            public double Qty;
            public String FreeQty;
            public String Unit;
            public double UnitPrice;
            public double TotAmt;
            public double Discount;
            public double PreTaxVal;
            public double AssAmt;
            public double GstRt;
            public double IgstAmt;
            public double CgstAmt;
            public double SgstAmt;
            public double CesRt;
            public double CesAmt;
            public double CesNonAdvlAmt;
            public double StateCesRt;
            public double StateCesAmt;
            public double StateCesNonAdvlAmt;
            public double OthChrg;
            public double TotItemVal;
            public String OrdLineRef;
            public String OrgCntry;
            public String PrdSlNo;
            public List<AttributeDtls> AttribDtls;

            public class BatchDetails {
                public String Nm;
                public String ExpDt;
                public String WrDt;
            }

            public class AttributeDtls {
                public String Nm;
                public String Val;
            }
        }
    }
    //endregion

    public static class RespPlGetGSTIN {
        public String Gstin;
        public String TradeName;
        public String LegalName;
        public String AddrBnm;
        public String AddrBno;
        public String AddrFlno;
        public String AddrSt;
        public String AddrLoc;
        /**
         * The state code and PIN are ints, so absent values read as 0.
         */
        public int StateCode;
        public int AddrPncd;
        public String TxpType;
        public String Status;
        public String BlkStatus;
    }

    public static class ReqPlGenEwbByIRN {
        public String Irn;
        public String TransId;
        public String TransName;
        public String TransMode;
        /**
         * Distance is an int in this request, unlike the text Distance in ReqPlGenIRN.EwbDetails.
         */
        public int Distance;
        public String TransDocNo;
        public String TransDocDt;
        public String VehNo;
        public String VehType;
    }

    public static class RespPlGenEwbByIRN {
        public long EwbNo;
        public String EwbDt;
        public String EwbValidTill;
    }

    public static class ReqPlCancelEWB {
        /**
         * Lower-camel names, so the JSON keys are ewbNo, cancelRsnCode and cancelRmrk.
         */
        public long ewbNo;
        public int cancelRsnCode;
        public String cancelRmrk;
    }

    public static class RespPlCancelEWB {
        /**
         * The bill number comes back as text here, while other e-way bill replies carry EwbNo as a
         * long.
         */
        public String ewayBillNo;
        public String cancelDate;
    }

    public static class RespGetEWBByIRN {
        /**
         * Status and the dates are left as text, with no parsing.
         */
        public long EwbNo;
        public String Status;
        public String GenGstin;
        public String EwbDt;
        public String EwbValidTill;
    }

    public static class VerifyRespPl {
        /**
         * Primitive boolean, false unless set; the certificate dates are plain strings.
         */
        public boolean IsVerified;
        public String JwtIssuerIRP;
        public String VerifiedWithCertificateEffectiveFrom;
        public String CertificateName;
        public String CertStartDate;
        public String CertExpiryDate;
    }
}
