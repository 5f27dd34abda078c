// Stand-in for the Qonversion SDK's experiment DTO, for the app's re-declared QExperimentsAdapter (the SDK's AAR
// can't be had here). Only the member that adapter reads.
package com.qonversion.android.sdk.dto.experiments

data class QExperimentInfo(val experimentID: String)
