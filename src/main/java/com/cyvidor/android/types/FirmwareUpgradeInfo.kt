/*
 * Carries one firmware upgrade's descriptive details, the firmware, persistent store and
 * filesystem versions it targets, and its languages.
 */
package com.cyvidor.android.types

import com.cyvidor.android.utils.Language
import java.util.Date

data class FirmwareUpgradeInfo(
        val name: String,
        val description: String,
        val infoURL: String,
        val createdAt: Date,
        val targetFirmwareVersion: Int,
        val targetPersistentStoreVersion: Int,
        val targetFilesystemVersion: Int,
        val languages: List<Language>
)
