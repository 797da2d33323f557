/*
 * Decodes an image file and turns any thrown error into null, as ImageIO.read also does for
 * unrecognised formats.
 */
package com.velrovel.souqpulse.ui.components

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

internal fun loadShotImage(file:File):BufferedImage? = runCatching { ImageIO.read(file) }.getOrNull()
