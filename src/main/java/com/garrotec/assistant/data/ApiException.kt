package com.garrotec.assistant.data

/** 后端返回的错误：code 为错误码（如 "not_found"），message 为提示文案。 */
class ApiException(val code: String, message: String) : Exception(message)
