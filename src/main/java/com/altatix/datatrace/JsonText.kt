/*
 * Reads a named JSON field as trimmed text, or empty if absent, null or non-scalar.
 */
package com.altatix.datatrace

import tools.jackson.databind.JsonNode

internal fun JsonNode.text(field: String): String =
    get(field)
        ?.takeIf { it.isValueNode && !it.isNull }
        ?.asString("")
        ?.trim()
        .orEmpty()
