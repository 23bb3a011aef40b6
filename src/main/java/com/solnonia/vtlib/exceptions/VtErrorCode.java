/*
 * Maps named error conditions to numeric codes, from -1 up to 20100, and turns a received number
 * back into a constant through Companion.fromCode. Each constant stores its number in code at
 * construction, and fromCode compares incoming numbers against these stored values, so the numbers
 * decide lookup, not the names.
 */
package com.solnonia.vtlib.exceptions;

public enum VtErrorCode {
   UnknownError(-1),
   OutdatedAppException(300),
   XmlParsingException(400),
   ParsingException(410),
   InternalError(500),
   ServiceUnavailable(503),
   InvalidObject(1000),
   ConstraintViolation(1001),
   DataIntegrityViolation(1002),
   ForeignKeyViolation(1003),
   UniqueConstraintViolation(1004),
   InvalidProperty(1005),
   /**
    * Shares 11000 with UserNotLoggedIn, so a numeric lookup of 11000 cannot yield this constant;
    * it is reachable only by name.
    */
   InvalidOperation(11000),
   InvalidRule(1100),
   InvalidParameterValue(1101),
   InvalidParameterType(1102),
   QueryTimeout(1200),
   InvalidModule(1300),
   InvalidName(2000),
   InvalidVbusData(2001),
   ObjectNotFound(3000),
   ObjectFound(3100),
   InvalidId(4000),
   CreateError(5000),
   CreateErrorNoClassDefFound(5001),
   AccountCreationError(5010),
   MultipleObjectsFound(6000),
   ParameterRequired(7000),
   AccessDenied(8000),
   AccessDeniedLicenseExpired(8100),
   AccessDeniedNoLicense(8200),
   InvalidFunctionCall(9000),
   InvalidAccount(10000),
   UserNotLoggedIn(11000),
   UserNotFound(11001),
   UnsupportedOperation(12000),
   SessionTimeout(13000),
   AuthenticationError(13100),
   EulaNotAcceptedError(13200),
   EmailNotVerified(13300),
   DashboardOutOfDate(14000),
   CommunicationError(15000),
   IoError(15001),
   InvalidVerificationToken(16000),
   InvalidVisibilitySet(17000),
   NoValidVisibilitySet(18000),
   GeocodingError(19000),
   Timeout(19100),
   RequestExecutionError(19101),
   InterruptedError(19102),
   BatchApplicationError(19200),
   SqlError(19201),
   TransactionTimeout(19203),
   TransactionError(19204),
   DataAccessError(19205),
   ReportError(19300),
   VbusException(20000),
   RecoverableServerError(20100);

   /**
    * Single shared instance through which callers reach fromCode.
    */
   public static final VtErrorCode.Companion Companion = new VtErrorCode.Companion();
   private int defaultCode = 500;
   /**
    * Numeric value passed to the constructor and compared against incoming numbers in fromCode.
    */
   private int code;

   public final int getCode() {
      return this.code;
   }

   private VtErrorCode(int code) {
      this.code = code;
   }

   public static final class Companion {
      private Companion() {
      }

      // Unknown codes fall back to InternalError.
      public final VtErrorCode fromCode(int code) {
         // This scans in reverse declaration order and the last declared match wins. 11000 is
         // shared, so fromCode(11000) returns UserNotLoggedIn, never InvalidOperation. fromCode(-1)
         // returns UnknownError, while an unlisted number like 999 returns InternalError.
         VtErrorCode[] values = VtErrorCode.values();
         for (int i = values.length - 1; i >= 0; i--) {
            VtErrorCode errorCode = values[i];
            if (errorCode.getCode() == code) {
               return errorCode;
            }
         }

         return VtErrorCode.InternalError;
      }
   }
}
