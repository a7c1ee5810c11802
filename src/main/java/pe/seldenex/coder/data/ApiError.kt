package pe.seldenex.coder.data

/**
 * Status stays 0 unless the caller passes one; message becomes Exception.message.
 */
class ApiError(message: String, val status: Int = 0) : Exception(message)
