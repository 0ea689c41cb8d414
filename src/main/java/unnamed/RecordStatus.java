package unnamed;

/** The recorder's state; Flutter receives its ordinal. */
public enum RecordStatus {
    IDLE,
    RECORDING,
    PAUSED
}
