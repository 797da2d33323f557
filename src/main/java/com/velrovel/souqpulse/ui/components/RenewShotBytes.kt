/*
 * Converts the screenshot image into a byte array by delegating to RenewPay.jpeg.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.RenewPay

import java.awt.image.BufferedImage

internal fun shotBytes(img:BufferedImage):ByteArray = RenewPay.jpeg(img)
