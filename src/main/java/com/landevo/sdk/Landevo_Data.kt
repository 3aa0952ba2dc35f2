/*
 * Callback type and result data that Landevo_SDK passes back to games.
 */
package com.landevo.sdk

/**
 * Answers an SDK call: code 1 is success, message is the text of the result.
 */
fun interface Landevo_SDKCallback<T> {
    /**
     * data may be null: a failed init answers with none.
     */
    fun handle(code: Int, message: String, data: T?)
}

/**
 * did is the device id init reads from the server's answer.
 */
data class Landevo_DataInit(val did: String)

data class Landevo_DataLogin(
    val uid: String,
    val sid: String,
    val nickname: String,
    val avatar: String,
    val channel: String,
    val extra: String,
)

data class Landevo_DataTransferInfo(val id: String, val pwd: String)

/**
 * reset asks the server for a new transfer password.
 */
data class Landevo_TransferInfoOptions(val roleId: String, val roleName: String, val reset: Boolean)
