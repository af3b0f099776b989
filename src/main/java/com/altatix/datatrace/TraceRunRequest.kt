/*
 * Holds a trace run's request body: optional JSON script and input, both null by default.
 */
package com.altatix.datatrace

import tools.jackson.databind.JsonNode

data class TraceRunRequest(val script: JsonNode? = null, val input: JsonNode? = null)
