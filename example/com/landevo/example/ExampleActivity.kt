/*
 * Drives the SDK as a game would: each step starts inside the previous step's callback, so init, a
 * guest login, the role push and the account screen run strictly in that order. onResume and
 * onDestroy keep the SDK's held activity current.
 */
package com.landevo.example

import android.app.Activity
import android.os.Bundle
import com.landevo.sdk.Landevo_SDK
import com.landevo.sdk.Landevo_SDKAndroid
import com.landevo.sdk.business.maodian.Landevo_MaodianSDK

/**
 * A game's part: start the SDK, init, log in as a guest, send the role, open the account screen.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before init, which reads the held activity with !! and throws without one.
        Landevo_SDKAndroid.onCreate(this)
        Landevo_SDK.init("1.0.0") { code, message, init ->
            println("init: code=$code message=$message did=${init?.did}")
            Landevo_SDK.login("guest") { loginCode, loginMessage, user ->
                println("login: code=$loginCode message=$loginMessage uid=${user?.uid}")
                Landevo_SDK.pushRoleData("role-1", "Hero", "server-1", "1")
                Landevo_MaodianSDK.showAccountView()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Landevo_SDKAndroid.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Landevo_SDKAndroid.onDestroy()
    }
}
