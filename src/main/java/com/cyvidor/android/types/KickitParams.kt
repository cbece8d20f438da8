/*
 * Bundles a DRC state, a low-pass corner and a gain into one kickit setting, together with the
 * slider's table of such settings.
 */
package com.cyvidor.android.types

data class KickitParams(val drc: DRCState, val lpf: LPFState, val kgs: KickitGainState) {
    /**
     * Each step raises at least one of the three and lowers none. For example, step 3 to 4 moves
     * DRC from Half to ThreeQuarters and the corner from 70 to 100 Hz.
     */
    companion object {
        /**
         * The immersion slider's steps, weakest first; index 3 is the default.
         */
        val MAP = listOf(
            KickitParams(DRCState.Off, LPFState.Hz70, KickitGainState.Off),
            KickitParams(DRCState.Off, LPFState.Hz70, KickitGainState.Quarter),
            KickitParams(DRCState.Quarter, LPFState.Hz70, KickitGainState.Half),
            KickitParams(DRCState.Half, LPFState.Hz70, KickitGainState.ThreeQuarters),
            KickitParams(DRCState.ThreeQuarters, LPFState.Hz100, KickitGainState.ThreeQuarters),
            KickitParams(DRCState.Full, LPFState.Hz100, KickitGainState.Full),
            KickitParams(DRCState.Full, LPFState.Hz150, KickitGainState.Full)
        )
    }
}
