/*
 * Groups the labels to print under one title with shared options.
 */
package com.velrovel.souqpulse.utils

data class LabelBatch(val title: String, val labels: List<LabelContent>, val options: LabelOptions)
