/*
 * A subscription as decodeSubscriptions returns it: a name and a URL.
 */
package com.belvetec.ringvpn.dto

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
)
