/*
 * Networks list plus audio settings, both returned together by one networks call.
 */
package uk.draranex.app.data

data class NetworkList(val networks: List<Network>, val audio: Map<String, ModeAudio>)
