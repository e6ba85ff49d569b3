package com.jetbrains.firefox.rdp

// The results of Firefox's remote debugging protocol replies, each with the reply's own properties.
// Grips, descriptors, locations and frames stay plain JSON values: maps, lists, strings, doubles and
// booleans.

data class ListTabsResult(val tabs: List<Tab>?, val selected: Int?)

/**
 * A property missing from a reply gives null here rather than failing the read.
 */
data class Tab(val actor: String?, val url: String?, val title: String?)

data class AttachToTabResult(val threadActor: String?)

data class ThreadInterrupted(val actor: String?, val why: Any?, val frame: Any?)

data class SetBreakpointResult(val actor: String?, val actualLocation: Any?)

data class SourcesResult(val sources: List<Source>?)

data class Source(val actor: String?, val url: String?)

data class SourceResult(val source: Any?, val contentType: String?)

/**
 * Each frame stays a raw map.
 */
data class FramesResult(val frames: List<Any?>?)

data class PrototypeAndPropertiesResult(val prototype: Any?, val ownProperties: Any?)

data class PropertyResult(val descriptor: Any?)

data class PrototypeResult(val prototype: Any?)

data class Bindings(val arguments: Any?, val variables: Any?)
