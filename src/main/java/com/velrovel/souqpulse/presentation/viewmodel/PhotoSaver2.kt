package com.velrovel.souqpulse.presentation.viewmodel
