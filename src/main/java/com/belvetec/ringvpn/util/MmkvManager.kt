/*
 * Persists servers and subscriptions in three MMKV stores. Server configs are kept as Gson JSON
 * keyed by id; the ordered id list and the selection live in the main store, and subscriptions are
 * keyed by their id. Because the id list and the configs are written separately,
 * encodeServerConfig and removeServerViaSubid each update both to keep them in step.
 */
package com.belvetec.ringvpn.util

import com.belvetec.ringvpn.dto.ServerConfig
import com.belvetec.ringvpn.dto.SubscriptionItem
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "SERVER_LIST"

    /**
     * These are getters, so each use fetches the store from MMKV; MMKV.initialize must have run
     * before any of them.
     */
    private val mainStorage get() = MMKV.mmkvWithID("MAIN")
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG")
    private val subStorage get() = MMKV.mmkvWithID("SUB")
    private val gson = Gson()

    fun getSelectedServer(): String = mainStorage.decodeString(KEY_SELECTED_SERVER).orEmpty()

    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVER_LIST)?.let { gson.fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { gson.fromJson(it, ServerConfig::class.java) }

    // Stores the config under an id made from its content, so that a refresh keeps the id of an
    // unchanged server (and a stored choice), and appends it to the server list
    fun encodeServerConfig(config: ServerConfig): String {
        val json = gson.toJson(config)
        // Identical JSON always gives the same name-based UUID, so re-importing the same link
        // stores one entry, not two.
        val guid = UUID.nameUUIDFromBytes(json.toByteArray()).toString().replace("-", "")
        serverStorage.encode(guid, json)
        mainStorage.encode(KEY_SERVER_LIST, gson.toJson(decodeServerList().apply { if (guid !in this) add(guid) }))
        return guid
    }

    fun removeServerViaSubid(subid: String) {
        // A listed id that has no stored config stays in the list, because its null subscription
        // id never equals subid.
        val (removed, kept) = decodeServerList().partition { decodeServerConfig(it)?.subscriptionId == subid }
        removed.forEach { serverStorage.removeValueForKey(it) }
        mainStorage.encode(KEY_SERVER_LIST, gson.toJson(kept))
    }

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        subStorage.allKeys().mapNotNull { key ->
            subStorage.decodeString(key)?.let { Pair(key, gson.fromJson(it, SubscriptionItem::class.java)) }
        }
}
