package com.velrovel.souqpulse.ui.components
