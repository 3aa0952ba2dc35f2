/*
 * Lists the sign-in types; their names are the strings sent to the server and stored as the login
 * channel.
 */
package com.landevo.sdk.business.login1

enum class AccountType {
    gg, fb, guest, huawei, transfer, account;

    companion object {
        /**
         * The type of that name, or null.
         */
        fun parse(name: String): AccountType? = entries.firstOrNull { it.name == name }
    }
}
