package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.ShopNetwork

/** Search the shop directory with the trimmed text of [query]. */
internal suspend fun shopPickerSearch(shopNetwork: ShopNetwork, url: String, key: String, uid: String, query: MutableState<String>): List<ShopNetwork.Shop> = shopNetwork.shops(url, key, uid, query.value.trim())

/** Send [body] (with [draftItem]) to [shop] under the sender name from [vm]; returns the resulting [ShopNetwork.Message]. */
internal suspend fun sendShopMessage(shopNetwork: ShopNetwork, url: String, key: String, uid: String, shop: ShopNetwork.Shop, body: String, draftItem: String, vm: PosViewModel): ShopNetwork.Message = shopNetwork.send(url, key, uid, shop.uid, body, draftItem, vm.netSenderName())
