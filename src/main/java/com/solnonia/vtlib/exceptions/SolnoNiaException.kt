/*
 * Defines one unchecked exception per error code, and each subclass fixes its VtErrorCode by
 * passing it to the base constructor. Callers can catch SolnoNiaException and branch on errorCode
 * instead of testing types. Because the base extends RuntimeException, none of them has to be
 * declared in a throws clause. Most constructors use @JvmOverloads, so Java callers also get a
 * message-only form with a null cause.
 */
package com.solnonia.vtlib.exceptions

import android.content.ContentValues

/**
 * Base of the app's exceptions; each carries the VtErrorCode that sync and log-in report.
 */
open class SolnoNiaException @JvmOverloads constructor(val errorCode: VtErrorCode, message: String?, cause: Throwable? = null) :
    RuntimeException(message, cause)

class AccessDeniedException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.AccessDenied, message, cause)

class AccountCreationException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.AccountCreationError, message, cause)

class BatchApplicationException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.BatchApplicationError, message, cause)

class DataAccessException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.DataAccessError, message, cause)

class InvalidOperationException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.InvalidOperation, message, cause)

class ObjectNotFoundException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.ObjectNotFound, message, cause)

class OutdatedAppException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.OutdatedAppException, message, cause)

class TransactionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.TransactionError, message, cause)

/**
 * Kept apart from VtTimeoutException because it carries TransactionTimeout, so code that switches
 * on errorCode can tell a transaction timeout from a general Timeout.
 */
class TransactionTimeoutException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.TransactionTimeout, message, cause)

class VtAuthenticationException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.AuthenticationError, message, cause)

class VtInterruptedException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.InterruptedError, message, cause)

class VtIoException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.IoError, message, cause)

class VtParseException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.ParsingException, message, cause)

class VtReportErrorException(message: String?, cause: Throwable?) :
    SolnoNiaException(VtErrorCode.ReportError, message, cause)

class VtRequestExecutionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.RequestExecutionError, message, cause)

/** The values whose insert failed travel with the exception. */
class VtSqlException(val values: ContentValues?, message: String?, cause: Throwable?) :
    SolnoNiaException(VtErrorCode.SqlError, message, cause)

class VtTimeoutException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    SolnoNiaException(VtErrorCode.Timeout, message, cause)
