/*
 * The first screen of the SDK's car session: the SDK's name and a line telling the driver to
 * start navigation from the phone.
 */
package com.brisavik.knsdk.carscreen

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import com.brisavik.knsdk.R

class KNIntroScreen(carContext: CarContext) : Screen(carContext) {
    override fun onGetTemplate(): Template =
        MessageTemplate.Builder(carContext.getString(R.string.kn_intro_message))
            .setTitle(carContext.getString(R.string.kn_intro_title))
            .setHeaderAction(Action.APP_ICON)
            .build()
}
