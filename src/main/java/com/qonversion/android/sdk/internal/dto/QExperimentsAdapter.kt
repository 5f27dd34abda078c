/*
 * Lets Moshi carry experiments as a JSON list while the code holds them as a map keyed by
 * experiment ID.
 */
package com.qonversion.android.sdk.internal.dto

import com.qonversion.android.sdk.dto.experiments.QExperimentInfo
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class QExperimentsAdapter {

    @ToJson
    private fun toJson(experiments: Map<String, QExperimentInfo>): List<QExperimentInfo> =
        experiments.values.toList()

    /**
     * When two entries share an ID, the last one in the list wins.
     */
    @FromJson
    fun fromJson(experiments: List<QExperimentInfo>): Map<String, QExperimentInfo> =
        experiments.associateBy { it.experimentID }
}
