package com.cyvidor.android.commands

/**
 * The first payload byte of every entry-app command; the reply repeats it.
 */
enum class GAIASubCommandID(val rawValue: Int) {
    // Sent in the clear while the link is set up
    GetDeviceInfo(0x01),
    StartSession(0x02),

    GetCurrentProfileID(0x10),
    SelectProfile(0x11),
    GetProfileName(0x12),
    GetVisualisationData(0x13),
    DeleteProfile(0x14),
    IsGenericModeEnabled(0x15),
    EnableDisableGenericMode(0x16),
    // Sent only when a module's server asks for them
    SetProfileName(0x17),
    SetVisualisationData(0x18),

    GetANCState(0x20),
    SetANCState(0x21),
    SetANCStateTemporarily(0x22),
    RestoreANCState(0x23),

    GetKickitEnabled(0x28),
    SetKickitEnabled(0x29),
    GetKickitParams(0x2A),
    SetKickitParams(0x2B),

    GetButtonConfiguration(0x30),
    SetButtonConfiguration(0x31),
    GetDoubleButtonConfiguration(0x32),
    SetDoubleButtonConfiguration(0x33),

    GetEUAttenuation(0x38),
    SetEUAttenuation(0x39),
    GetVolume(0x3A),
    SetVolume(0x3B),
    SetPlaybackSource(0x3C),
    ReadBattery(0x3D),
    GetLanguages(0x3E),

    CalibrateMode(0x40),
    RouteDSP(0x41),
    PlayAudioPrompt(0x42),
    PlayNameAudio(0x43),
    AbortTesting(0x44),
    StartCapsense(0x45),
    StopCapsense(0x46),
    StartInsertionDetection(0x47),
    StopInsertionDetection(0x48),
    GetInsertionData(0x49),
    GetFrequencyResponseStatus(0x4A),
    GetNoiseFrequencyResponseStatus(0x4B),

    EnterDiscoverable(0x50),
    ClearPDL(0x51),
    ResetDevice(0x52),
    // Sent only when a module's server asks for it
    InstallUpgrade(0x53),

    SpeedTestToHeadsetAuthRsp(0x60),
    SpeedTestFromHeadsetAuthRsp(0x61),
    SpeedTestBidirectionalAuthRsp(0x62),
    SpeedTestToHeadsetUnauthRsp(0x63),
    SpeedTestFromHeadsetUnauthRsp(0x64),
    SpeedTestBidirectionalUnauthRsp(0x65);

    companion object {
        fun fromRaw(raw: Int): GAIASubCommandID? = values().firstOrNull { it.rawValue == raw }
    }
}
